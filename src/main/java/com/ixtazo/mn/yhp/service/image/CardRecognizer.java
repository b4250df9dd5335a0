package com.ixtazo.mn.yhp.service.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardRecognizer {

	public String tag = "提示";

	public int toCardValue(char ch) {// 将扑克牌的面值转换为整数
		int value = 0;
		try {
			switch (ch) {
			case 'A':
				value = 10;
				break;
			case 'B':
				value = 11;
				break;
			case 'C':
				value = 12;
				break;
			case 'D':
				value = 13;
				break;
			case 'E':
				value = 14;
				break;
			default:
				value = Integer.parseInt("" + ch);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// 将扑克牌的面值转换为整数,L为15
	public int toCardValueWithJoker(char ch) {

		int value = 0;
		try {
			switch (ch) {
			case 'A':
				value = 10;
				break;
			case 'B':
				value = 11;
				break;
			case 'C':
				value = 12;
				break;
			case 'D':
				value = 13;
				break;
			case 'E':
				value = 14;
				break;

			case 'L':
				value = 15;
				break;
			default:
				value = Integer.parseInt(ch + "");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean isColorMatch(int source, int target, int matchRange) {// 判断颜色是否匹配
		boolean match = false;
		try {
			int srcRed = Color.red(source);
			int srcGreen = Color.green(source);
			int srcBlue = Color.blue(source);
			int tarRed = Color.red(target);
			int tarGreen = Color.green(target);
			int tarBlue = Color.blue(target);
			boolean matchRed = tarRed < srcRed + matchRange && tarRed > srcRed - matchRange;
			boolean matchGreen = tarGreen < srcGreen + matchRange && tarGreen > srcGreen - matchRange;
			boolean matchBlue = tarBlue < srcBlue + matchRange && tarBlue > srcBlue - matchRange;
			if (matchRed && matchGreen && matchBlue) {
				match = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return match;
	}

	public boolean isColorInRange(int source, int target, int matchRange) {// 判断颜色是否在范围内
		try {
			int srcRed = Color.red(source);
			int srcGreen = Color.green(source);
			int srcBlue = Color.blue(source);
			int tarRed = Color.red(target);
			int tarGreen = Color.green(target);
			int tarBlue = Color.blue(target);
			boolean matchRed = tarRed < srcRed + matchRange && tarRed > srcRed - matchRange;
			boolean matchGreen = tarGreen < srcGreen + matchRange && tarGreen > srcGreen - matchRange;
			boolean matchBlue = tarBlue < srcBlue + matchRange && tarBlue > srcBlue - matchRange;
			return matchRed && matchGreen && matchBlue;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isValidCardText(String testNum) {// 判断字符串是否只包含数字字符和字母A、B、C、D、E
		Pattern pattern = Pattern.compile("[A-E0-9]*");
		Matcher cardNo = pattern.matcher(testNum);
		if (!cardNo.matches()) {
			return false;
		} else {
			return true;
		}
	}

	public String toCardLabel(char ch) {// 将扑克字符转换为实际的牌面信息
		String label = "";
		switch (ch) {
		case 'A':
			label = "10";
			break;
		case 'B':
			label = "J";
			break;
		case 'C':
			label = "Q";
			break;
		case 'D':
			label = "K";
			break;
		case 'E':
			label = "王";
			break;
		case '1':
			label = "A";
			break;
		case '2':
			label = "2";
			break;
		case '3':
			label = "3";
			break;
		case '4':
			label = "4";
			break;
		case '5':
			label = "5";
			break;
		case '6':
			label = "6";
			break;
		case '7':
			label = "7";
			break;
		case '8':
			label = "8";
			break;
		case '9':
			label = "9";
			break;

		case 'L':// 赖子
			label = "赖";
			break;
		default:
			break;
		}
		return label;
	}

	public String toCardName(char ch) {// 将扑克字符转换为实际的牌面信息
		String name = "";
		switch (ch) {
		case 'A':
			name = "10";
			break;
		case 'B':
			name = "J";
			break;
		case 'C':
			name = "Q";
			break;
		case 'D':
			name = "K";
			break;
		case 'E':
			name = "王";
			break;
		case '1':
			name = "A";
			break;
		case '2':
			name = "2";
			break;
		case '3':
			name = "3";
			break;
		case '4':
			name = "4";
			break;
		case '5':
			name = "5";
			break;
		case '6':
			name = "6";
			break;
		case '7':
			name = "7";
			break;
		case '8':
			name = "8";
			break;
		case '9':
			name = "9";
			break;

		default:
			break;
		}
		return name;
	}

	public String toCardNameAlt(char ch) {// 将扑克字符转换为实际的牌面信息,E为赖子

		String name = "";
		switch (ch) {
		case 'A':
			name = "10";
			break;
		case 'B':
			name = "J";
			break;
		case 'C':
			name = "Q";
			break;
		case 'D':
			name = "K";
			break;
		case 'E':
			name = "赖";
			break;
		case '1':
			name = "A";
			break;
		case '3':
			name = "3";
			break;
		case '4':
			name = "4";
			break;
		case '5':
			name = "5";
			break;
		case '6':
			name = "6";
			break;
		case '7':
			name = "7";
			break;
		case '8':
			name = "8";
			break;
		case '9':
			name = "9";
			break;
		case '2':
			name = "2";
			break;
		default:
			break;
		}

		return name;
	}

	public int calcSampleSize(int originSize, int targetSize) {
		if (originSize <= targetSize) {
			return 0;
		}
		int retVal = (originSize / targetSize) - 1;
		return retVal > 0 ? retVal : 1;
	}

	public Bitmap adjustBitmapColor(Bitmap bitmap, float hue, float saturation, float lum) {
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);

		Paint paint = new Paint();

		// 色相
		ColorMatrix hueMatrix = new ColorMatrix();
		hueMatrix.setRotate(0, hue);
		hueMatrix.setRotate(1, hue);
		hueMatrix.setRotate(2, hue);

		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(saturation);

		ColorMatrix lumMatrix = new ColorMatrix();
		lumMatrix.setScale(lum, lum, lum, 1);

		ColorMatrix imageMatrix = new ColorMatrix();
		imageMatrix.postConcat(hueMatrix);
		imageMatrix.postConcat(saturationMatrix);
		imageMatrix.postConcat(lumMatrix);

		paint.setColorFilter(new ColorMatrixColorFilter(imageMatrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return bitmap2;
	}

	public Bitmap binarize(Bitmap bmp, int threshold) {  // 将图像二值化,黑色以外的颜色转换为白色 
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		int size = bmpWidth * bmpHeight;
		int[] pixels = new int[size];
		bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

		for (int i = 0; i < bmpHeight; i++) {
			for (int j = 0; j < bmpWidth; j++) {
				int id = bmpWidth * i + j;
				int pixel = pixels[id];
				int alpha = pixel & 0xff000000;
				int r = (pixel & 0xff0000) >> 16;
				int g = (pixel & 0xff00) >> 8;
				int b = (pixel & 0xff);

				int gray = (r * 77 + g * 151 + b * 28) >> 8;

				if (gray <= threshold) {
					r = g = b = 0;
				} else {
					r = g = b = 255;
				}

				pixels[id] = alpha | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(pixels, bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444);
	}

	public String normalizeOcrText(String text) {// 预处理文本
		String processedText =  text.replace("E", "王").replace("D", "K").replace("C", "Q").replace("B", "J").replace("A", "10")
				.replace("1", "A").replace("A0", "10");
		return processedText;
	}

	public String parseCardText(String text, int length) {// 解析扑克牌
		if (text.length() != length && text.contains("\n")) {
			text = corrCardText(text, length);
		}
		text = buildJokerString(text);
		text = text.replaceAll("\n", "");
		text = text.replace(" ", "");
		text = text.replace("\n", "");
		text = text.replace("\\s", "");
		if (!isValidCardText(text)) {
			Log.w(tag, "错误牌值::" + text);
			text = "";
		}
		return text;
	}

	private String buildJokerString(String text) {// 含王特征的文本归为王
		if (text.contains("C") && text.contains(" ") && text.contains("E")) {
			text = "E";
		}
		if (text.contains("E77")) {
			text = "E";
		}
		return text;
	}

	private String corrCardText(String text, int length) {//修正牌值文本
		if (length == 1) {
			if (text.contains("BB") && text.contains("C")) {
				text = "EE";
			} else if (text.contains("3B") || text.contains("CB") || text.contains("BC")) {
				text = "E";
			} else if (text.equals("83")) {
				text = "";
				Log.i(tag, "83牌废弃");
			} else if (text.length() > 1) {
				if (text.contains("B")) {
					text = "E";
				} else if (text.contains("C")) {
					text = "E";
				}
			}
		}

		if (text.contains("CBB51") || text.contains("BCB") || (text.contains("BB") && text.contains("C"))) {
			text = "EE";
		}
		if (text.contains("B") && text.contains("C")) {
			text = "E";
		}
		if (text.contains("CBC")) {
			text = "E";
		}
		if (text.contains("CB")) {
			text = "E";
		}
		if (text.contains("B")) {
			text = "E";
		}
		if (text.contains("C")) {
			text = "E";
		}
		if (text.contains("BC")) {
			text = "E";
		}
		return text;
	}

	public boolean hasAllCardCounts(String text, int min3, int min4, int min5, int min6, int min7, int min8, int min9,
			int minA, int minB, int minC, int minD, int min1, int min2, int minE) {
		boolean pass1 = countAtLeast(text, "3", min3);
		boolean pass2 = countAtLeast(text, "4", min4);
		boolean pass3 = countAtLeast(text, "5", min5);
		boolean pass4 = countAtLeast(text, "6", min6);
		boolean pass5 = countAtLeast(text, "7", min7);
		boolean pass6 = countAtLeast(text, "8", min8);
		boolean pass7 = countAtLeast(text, "9", min9);
		boolean pass8 = countAtLeast(text, "A", minA);
		boolean pass9 = countAtLeast(text, "B", minB);
		boolean pass10 = countAtLeast(text, "C", minC);
		boolean pass11 = countAtLeast(text, "D", minD);
		boolean pass12 = countAtLeast(text, "1", min1);
		boolean pass13 = countAtLeast(text, "2", min2);
		boolean pass14 = countAtLeast(text, "E", minE);

		return pass1 && pass2 && pass3 && pass4 && pass5 && pass6 && pass7 && pass8 && pass9 && pass10 && pass11
				&& pass12 && pass13 && pass14;
	}

	public boolean hasMarkerCount(String baseText, String extraText, String marker, int expected) {
		boolean pass6 = false;
		if (extraText.indexOf("E") > -1) {
			pass6 = baseText.length() - baseText.replaceAll(marker, "").length() >= expected;
		}
		return pass6;
	}

	public boolean countAtLeast(String baseText, String marker, int expected) {
		boolean pass1 = baseText.length() - baseText.replaceAll(marker, "").length() >= expected;
		return pass1;
	}

	/* For the callers that hold the fourteen minimums in an array. */
	public boolean matchesCounts(String text, int[] mins) {
		return hasAllCardCounts(text, mins[0], mins[1], mins[2], mins[3], mins[4], mins[5], mins[6], mins[7],
				mins[8], mins[9], mins[10], mins[11], mins[12], mins[13]);
	}
}
