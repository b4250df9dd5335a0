package com.ixtazo.mn.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码图像处理类
 */
public class QrBitmaps {

	/**
	 * 给二维码图片添加矩形区域的Logo
	 * 
	 * @param scaleRatio
	 *            图标相对二维码的缩放比（取值0~1）
	 */
	private static Bitmap overlay(Bitmap source, Bitmap overlay,
			float scaleRatio) {
		// Returns a new bitmap the size of the source with the logo centred on it; the source is
		// only read. A null source gives null, and a null logo returns the source itself.
		if (source == null) {
			return null;
		}
		if (overlay == null) {
			return source;
		}
		// A ratio outside 0 to 1 falls back to 0.2, so the logo covers a fifth of each side.
		if (scaleRatio < 0 || scaleRatio > 1) {
			scaleRatio = 0.2f;
		}
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int overlayWidth = overlay.getWidth();
		int overlayHeight = overlay.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(sourceWidth, sourceHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(source, 0, 0, null);
		int centerX = sourceWidth / 2;
		int centerY = sourceHeight / 2;
		// Scaling about the centre and then drawing the logo centred there makes it cover
		// scaleRatio of each side, whatever its own size. Example: a 400x400 code, a 100x100 logo
		// and ratio 0.2 give scale 0.8, so the logo is drawn 80x80. Each axis scales separately,
		// so a logo of other proportions is stretched to the code's.
		canvas.scale(sourceWidth * scaleRatio / overlayWidth, sourceHeight
				* scaleRatio / overlayHeight, centerX, centerY);
		canvas.drawBitmap(overlay, centerX - overlayWidth / 2, centerY
				- overlayHeight / 2, null);
		return bitmap;
	}

	/**
	 * 在二维码图片下方添加文字
	 */
	public static Bitmap drawTextBelow(Bitmap source, String txt) {
		// 所得单行字体宽度30
		int fontSize = 30;
		// 文字与二维码的间隔
		int textGap = 20;
		// 文字距离左方边距
		int textMargin = 12;
		// 图片宽高
		int sourceWidth = source.getWidth();
		// source and txt must not be null, since both are read before the try.
		int sourceHeight = source.getHeight();
		int tQRWidth = sourceWidth;
		// 获取图片的宽度
		int tQRHeight = sourceHeight;
		// 获取图片的高度
		// 计算适合
		// 文字应该占用的行数
		int count = (sourceWidth - textMargin * 2) / fontSize;
		// count is characters per line, taking each character as fontSize pixels wide. Example: width
		// 400 gives (400-24)/30 = 12 per line, and 30 characters give 2 full lines plus 6, so 3
		// lines.
		int lineSum = txt.length() / count;
		int rule = txt.length() % count;
		if (rule != 0) {
			lineSum++;
		}
		// 计算文字高度
		int textHeight = lineSum * (fontSize + 1) + textMargin * 2;
		// Each line takes fontSize+1 pixels, plus textMargin above and below. With 3 lines that is 3*31+24 =
		// 117, so a 400-high code gives a bitmap 400+117+20 = 537 high.
		Bitmap workBitmap = Bitmap.createBitmap(tQRWidth, tQRHeight
				+ textHeight + textGap, Bitmap.Config.ARGB_8888);
		// 建立一个空的BItMap
		try {
			Canvas canvas = new Canvas(workBitmap);
			// 初始化画布绘制的图像到成新的bitmap中
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(source, 0, 0, null);
			// 创建一个画笔
			Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
			painter.setColor(Color.DKGRAY);
			painter.setTextSize(fontSize);
			// 绘制第一行文字
			int txtHeight = tQRHeight + fontSize + 15;
			// drawText places text by its baseline, so the first baseline sits fontSize+15 below the
			// code.
			for (int lineNum = 0; lineNum < lineSum; lineNum++) {
				int fromIndex = count * lineNum;
				int toIndex = count + count * lineNum;
				if (toIndex > txt.length()) {
					toIndex = txt.length();
				}
				String string = txt.substring(fromIndex, toIndex);
				canvas.drawText(string, textMargin, txtHeight, painter);
				txtHeight += (fontSize + 1);
			}
			canvas.save();
			canvas.restore();
			return workBitmap;
		} catch (Exception e) {
			e.getStackTrace();
		}
		// Any exception while drawing yields null.
		return null;
	}

	/**
	 * 在二维码图片上方添加文字
	 */
	public static Bitmap drawTextAbove(Bitmap source, String txt) {
		// 所得单行字体宽度36
		int fontSize = 36;
		// 文字与二维码的间隔
		int textGap = 20;
		// 文字距离左方边距
		int textMargin = 2;
		// 图片宽高
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int tQRWidth = sourceWidth;
		// 获取图片的宽度
		int tQRHeight = sourceHeight;
		// 获取图片的高度
		// 计算适合
		// 文字应该占用的行数
		int count = (sourceWidth - textMargin * 2) / fontSize;
		// This uses the same line rule with 36-pixel characters and a 2-pixel margin: width 400
		// fits (400-4)/36 = 11 characters per line.
		int lineSum = txt.length() / count;
		int rule = txt.length() % count;
		if (rule != 0) {
			lineSum++;
		}
		// 计算文字高度
		int textHeight = lineSum * (fontSize + 1) + textMargin * 2;
		Bitmap workBitmap = Bitmap.createBitmap(tQRWidth, tQRHeight
				+ textHeight + textGap, Bitmap.Config.ARGB_8888);
		// 建立一个空的BItMap
		try {
			Canvas canvas = new Canvas(workBitmap);
			// 初始化画布绘制的图像到成新的bitmap中
			canvas.drawColor(Color.WHITE);
			// The code is pushed down by the text block and the gap, so the text fills the top of
			// the image.
			canvas.drawBitmap(source, 0, textHeight + textGap, null);
			// 创建一个画笔
			Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
			painter.setColor(Color.BLACK);
			painter.setTextSize(fontSize);
			// 绘制第一行文字
			int txtHeight = fontSize + 15;
			// Baselines start fontSize+15 from the top.
			for (int lineNum = 0; lineNum < lineSum; lineNum++) {
				int fromIndex = count * lineNum;
				int toIndex = count + count * lineNum;
				if (toIndex > txt.length()) {
					toIndex = txt.length();
				}
				String string = txt.substring(fromIndex, toIndex);
				canvas.drawText(string, textMargin, txtHeight, painter);
				txtHeight += (fontSize + 1);
			}
			canvas.save();
			canvas.restore();
			return workBitmap;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return null;
	}

	/**
	 * 创建二维码图片
	 * 
	 * @param content
	 *            二维码中包含的文本内容
	 * @param width
	 *            生成的图片的宽
	 * @param height
	 *            生成的图片的高
	 * @param characterSet
	 *            字符转码格式设置
	 * @param errorCorrectionLevel
	 *            容错率设置
	 * @param margin
	 *            空白边距（二维码与边框的空白区域）
	 * @param codeColorPixel
	 *            二维码像素的颜色
	 * @param backgroundPixel
	 *            背景颜色
	 * @param bitmap
	 *            中间添加的logo图片
	 * @param overlay
	 *            Logo相对二维码的缩放比（取值0~1）
	 */
	public static Bitmap createQrCode(String content, int width, int height,
			String characterSet, String errorCorrectionLevel, String margin,
			int codeColorPixel, int backgroundPixel, Bitmap bitmap, float overlay) {
		Bitmap resultBitmap = null;
		// Empty content or a negative size returns null without encoding.
		if (TextUtils.isEmpty(content)) {
			return resultBitmap;
		}
		if ((width < 0) || (height < 0)) {
			return resultBitmap;
		}
		try {
			// Only non-empty hints are passed, so the encoder's defaults apply to the rest.
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			if (!TextUtils.isEmpty(characterSet)) {
				hst.put(EncodeHintType.CHARACTER_SET, characterSet);
			}
			if (!TextUtils.isEmpty(errorCorrectionLevel)) {
				hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
			}
			if (!TextUtils.isEmpty(margin)) {
				hst.put(EncodeHintType.MARGIN, margin);
			}
			BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width,
					height, hst);
			// bitMatrix.get takes x then y. Pixel (x=3, y=2) of a 100-wide code lands at 2*100+3 =
			// 203, the row-major layout that setPixels reads with stride width.
			int[] codePixels = new int[width * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					if (bitMatrix.get(j, i)) {
						codePixels[i * width + j] = codeColorPixel;
					} else {
						codePixels[i * width + j] = backgroundPixel;
					}
				}
			}
			resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			resultBitmap.setPixels(codePixels, 0, width, 0, 0, width, height);
			// 显示图标
			if (bitmap != null) {
				// The logo is scaled by the overlay argument; any ratio outside 0 to 1 becomes
				// 0.2.
				resultBitmap = overlay(resultBitmap, bitmap, overlay);
			}
		} catch (WriterException e) {
			e.printStackTrace();
			// An encoding failure returns null, since no bitmap exists yet.
			return resultBitmap;
		}
		return resultBitmap;
	}

}
