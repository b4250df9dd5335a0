package com.ixtazo.mn.yhp.ocr.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;

/**
 * 识别一块截图中的牌字符：按阈值二值化，去掉顶部偏移的行，交给 Tesseract（mn.ocr3.CardOcr）识别
 */
public class OcrEngine {
	private CardOcr tessHelper;
	private CardRecognizer preprocessor = new CardRecognizer();

	public OcrEngine(String language, Context context) {
		tessHelper = new CardOcr(language, context);
	}

	/**
	 * @param mode 区域标识（sp、left、right、pop…）
	 * @param threshold 二值化阈值
	 * @param binMode 为1时先二值化
	 * @param offsetY 顶部去掉的行数
	 * @return 只含牌字符的识别结果，图片太小时为空
	 */
	public String recognize(Bitmap bitmap, String mode, int threshold, int binMode, int offsetY) {
		if (bitmap == null || bitmap.getWidth() <= 14 || bitmap.getHeight() <= 14) {
			return "";
		}
		Bitmap work = binMode == 1 ? preprocessor.binarize(bitmap, threshold) : bitmap;
		if (offsetY > 0 && offsetY < work.getHeight()) {
			Bitmap blanked = tessHelper.blankRegion(0, 0, work.getWidth(), offsetY, work);
			if (work != bitmap) {
				work.recycle();
			}
			work = blanked;
		}
		String text = tessHelper.recognize(work, mode).replaceAll("[^A-Z1-9]+", "");
		if (work != bitmap) {
			work.recycle();
		}
		return text;
	}
}
