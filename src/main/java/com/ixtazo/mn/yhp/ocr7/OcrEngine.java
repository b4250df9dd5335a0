/*
 * Cleans up a card-region bitmap and reads text from it. recognize and recognizeSpecial binarize
 * the image, erase connected components whose bounding boxes fail size or position tests, then
 * pass the result to recognizeCardAlt with spaces stripped. Each erase pass finds external
 * contours on a processed copy and blanks every rejected box through blankRegion. Thresholds and
 * dilation sizes depend on childTag, the simple name of the constructing Context, which is fixed
 * at construction.
 */
package com.ixtazo.mn.yhp.ocr7;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OcrEngine {
	private CardOcr bitmapHelper;
	private String childTag = "";
	private CopencvUtil cvUtil;
	/**
	 * Dilation sizes for jniImageCardDilate: dilateSize is the default and is always used by
	 * filterSmallBoxes, and sparseDilateSize applies to sparse tags when mode contains "sp".
	 */
	private double dilateSize = 2, sparseDilateSize = 3, offset = 0;
	private CardRecognizer preprocessor;
	private BitmapEdgeScanner cropper;
	/**
	 * When false, recognize skips the eraseBoxes pass; only the constructor clears it, for one
	 * service tag.
	 */
	private boolean postProcess = true;
	private Context context;

	/**
	 * Builds the helpers and derives childTag from the context; any exception during setup is
	 * logged and stops all services, leaving later fields null or at their defaults.
	 */
	public OcrEngine(String v, Context context) {
		super();
		try {
			bitmapHelper = new CardOcr(v, context);
			childTag = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			cvUtil = new CopencvUtil();
			preprocessor = new CardRecognizer();
			cropper = new BitmapEdgeScanner();
			if (childTag.contains("Child_bflnyxDdzService"))
				postProcess = false;
			Logger.writeLog("tess init 0");
		} catch (Exception ex) {
			Logger.writeLog("tessone 初始化出错:" + ex);
			ex.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 * Finds blobs on a dilated copy of rotated and blanks the rejected boxes on bm, returning the
	 * updated bitmap; every caller in this class passes the same bitmap for both. Returns null
	 * only when rotated is null.
	 */
	public Bitmap filterBoxes(Bitmap rotated, Bitmap bm, String mode,
			double novice) {
		System.currentTimeMillis();
		if (rotated == null) {
			return null;
		}
		Mat source = MatBitmapConverter.toMat(rotated);
		Mat mask = source.clone();

		// The dilation size depends on tag and mode: a Child_BfedyDdz tag uses 3 when mode
		// contains "sp" and 4 otherwise, Child_Hggame uses 5, and other tags use 2, so nearby
		// strokes join into fewer external contours.
		int sparseFlag = (childTag.contains("Child_Gg") || childTag
				.contains("Child_BfedyDdz")) ? 1 : 0;
		boolean isDdz = childTag.contains("Child_BfedyDdz");
		boolean isHg2 = childTag.contains("Child_Hggame");
		if (sparseFlag != 0 && mode.contains("sp")) {
			cvUtil.jniImageCardDilate(mask.getNativeObjAddr(),
					mask.getNativeObjAddr(), sparseDilateSize, novice);
		} else {
			if (isDdz) {
				cvUtil.jniImageCardDilate(mask.getNativeObjAddr(), mask.getNativeObjAddr(),
						4, novice);
			} else {
				if (isHg2) {
					cvUtil.jniImageCardDilate(mask.getNativeObjAddr(),
							mask.getNativeObjAddr(), 5, novice);
					Log.e("HG", "HS");
				} else {
					cvUtil.jniImageCardDilate(mask.getNativeObjAddr(),
							mask.getNativeObjAddr(), dilateSize, novice);
				}
			}
		}

		List<MatOfPoint> contours1 = new ArrayList<MatOfPoint>();

		// RETR_EXTERNAL, CHAIN_APPROX_SIMPLE
		Imgproc.findContours(mask, contours1, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Iterator<MatOfPoint> it = contours1.iterator();
		Bitmap tempBmp = bm;

		while (it.hasNext()) {
			MatOfPoint contour = it.next();
			i++;

			Scalar color = new Scalar(0, 255, 0);
			Imgproc.drawContours(source, contours1, -1, color, 1);
			Moments moments = Imgproc.moments(contour);

			Double m01 = moments.m01;
			Double m00 = moments.m00;
			// If moments.m00 is 0, the division gives infinity or NaN. The int cast then yields
			// Integer.MAX_VALUE or 0.
			int centroidY = (int) (m01.doubleValue() / m00.doubleValue());
			// contours1.get(i - 1) is the contour the iterator just returned, because i counts
			// iterations from 1.
			Rect rect2 = Imgproc.boundingRect(contours1.get(i - 1));

			// Only an exact "sp" mode takes this path, while the dilation choice above only needs
			// mode to contain "sp". With mask.cols() = 300, boxes wider than 50 are erased here.
			if (mode.equals("sp")) {
				boolean isNtb;
				isNtb = (rect2.width < 13 || rect2.height < 7
						|| rect2.height == mask.rows() || rect2.width > mask
						.cols() / 6);

				// 不合要求的轮廓在位图上抹去
				if (isNtb) {
					tempBmp = bitmapHelper.blankRegion(rect2.x, rect2.y,
							rect2.width, rect2.height, tempBmp);
				}
				continue;
			}

			boolean isXmLb;

			// A box is erased if it is too thin, too short, wider than 80 scaled pixels, full
			// height, or centred in the top quarter, or if it starts in the lower half unless the
			// image is 12 to 14 columns wide. For example, with 40 rows a box with centroid y 8 is
			// erased because 8 < 10.
			isXmLb = (rect2.width < 7 || rect2.width > (MyApp.scale * 80.0) || rect2.height < 7 || rect2.height == mask.rows())
					|| (rect2.y >= mask.rows() / 2
							&& (mask.cols() < 12 || mask
							.cols() > 14))
					|| centroidY < mask.rows() / 4;
			if (isXmLb) {
				tempBmp = bitmapHelper.blankRegion(rect2.x, rect2.y,
						rect2.width, rect2.height, tempBmp);

			}

		}

		return tempBmp;
	}

	/**
	 * Returns bm with rejected boxes blanked; each blank is applied to a fresh mutable copy from
	 * Bitmap.copy, so bm itself is never passed to blankRegion.
	 */
	public Bitmap eraseBoxes(Bitmap bm, String mode) {

		if (bm == null) {
			return null;
		}
		Mat source = MatBitmapConverter.toMat(bm);
		Mat mask = source.clone();
		if (childTag.contains("Child_Xl")) {
			cvUtil.jniImageCardErode(mask.getNativeObjAddr(), mask
					.getNativeObjAddr(), 1, 1);
		} else {
			// Grayscale then invert, so dark ink on a light background becomes the bright
			// foreground that findContours traces.
			Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mask, mask);
		}
		List<MatOfPoint> contours1 = new ArrayList<MatOfPoint>();

		// RETR_EXTERNAL, CHAIN_APPROX_SIMPLE
		Imgproc.findContours(mask, contours1, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Iterator<MatOfPoint> it = contours1.iterator();
		Bitmap tempBmp = bm;
		// The loop also stops if blankRegion returns null; the non-short-circuit & still evaluates
		// both sides.
		while (it.hasNext() & tempBmp != null) {
			MatOfPoint contour = it.next();

			i++;
			Imgproc.moments(contour);

			Rect rect2 = Imgproc.boundingRect(contours1.get(i - 1));

			// 轮廓贴到位图右边或与位图等高
			boolean isTprk = (rect2.x + rect2.width == tempBmp.getWidth() || rect2.height == tempBmp
					.getHeight());
			boolean isXmLb = (rect2.width < 2) || rect2.height < 7
					|| rect2.width > MyApp.scale * 80.0;

			// For example, with mask.rows() = 34, any rect2.height below 20 counts.
			boolean tpFlag = rect2.width < 2 || rect2.height < mask.rows() / 1.7;
			// hPoint catches small specks near the bottom, for example y of 34 or more when rows
			// is 40.
			boolean hPoint = rect2.y > mask.rows() / 1.2
					&& (rect2.width < MyApp.scale * 3.0 || rect2.height < MyApp.scale * 3.0);
			// Marks contours whose rect2.y + rect2.height reaches exactly mask.rows().
			boolean downFlag = (rect2.y + rect2.height == mask.rows());

			if (childTag.contains("Child_HggameDdz"))
			{
				// For the HggameDdz tag, boxes shorter than 24 scaled pixels or at least 20 scaled
				// pixels wide are also erased.
				downFlag = (downFlag || rect2.height < MyApp.scale * 24.0 || rect2.width >= MyApp.scale * 20.0);
			}

			if (tpFlag || hPoint || isXmLb || downFlag) {
				isXmLb = true;
			}
			if (isXmLb || isTprk) {
				Bitmap ded = tempBmp.copy(tempBmp.getConfig(), true);
				tempBmp = bitmapHelper.blankRegion(rect2.x, rect2.y,
						rect2.width, rect2.height, ded);
			}

		}
		return tempBmp;
	}

	/**
	 * Returns the recognised text with spaces removed, or an empty string when either dimension is
	 * 14 pixels or less, when a step yields null, or when any exception is thrown.
	 */
	public String recognize(Bitmap p, String mode, int Threshold,
			int limitMosaic, int verifyFlag, int checkRightFlag,
			double novice, int isOutPut) {
		String rt = "";
		try {

			int s_right = p.getWidth();
			Bitmap p1;
			// Images this small skip all processing, and p1 is then p itself, so the recycle below
			// recycles the caller's bitmap.
			if (s_right <= 14 || p.getHeight() <= 14) {
				Log.e("OCR", "s_right=" + s_right + "，w=" + p.getWidth()
						+ "，h=" + p.getHeight());
				p1 = p;
			} else {
				p1 = preprocessor.binarize(p, Threshold);
				if (postProcess)
					p1 = eraseBoxes(p1, "out");
				if (p1 != null) {
					// isOutPut picks the cleanup: 1 and 4 blank the top three rows before
					// filterBoxes, 2 blanks the top row, 3 and 5 filter directly, and any other
					// value blanks the top two rows and uses filterSmallBoxes. The same value is
					// also forwarded to recognizeCardAlt.
					if (isOutPut == 1) {
						Bitmap p2 = bitmapHelper
								.blankRegion(0, 0, p1.getWidth() - 1, 3,
										p1);
						p2 = filterBoxes(p2, p2, mode, novice);
						p1 = p2;

					} else if (isOutPut == 2) {
						Bitmap p2 = bitmapHelper.blankRegion(0, 0, p1.getWidth(),
								1, p1);
						p1 = filterBoxes(p2, p2, mode, novice);
					} else {
						if (isOutPut == 3) {
							p1 = filterBoxes(p1, p1, mode, novice);
						} else {
							if (isOutPut == 4) {

								Bitmap p2 = bitmapHelper.blankRegion(0, 0,
										p1.getWidth(), 3, p1);
								p1 =  filterBoxes(p2, p2, mode,
										novice);
							}else if (isOutPut == 5) {
								p1 = filterBoxes(p1, p1, mode,
										novice);
							}else {
								Bitmap p2 = bitmapHelper.blankRegion(0, 0, p1.getWidth() - 1, 2,
										p1);
								p1 = filterSmallBoxes(p2, p2, mode,
										novice);
							}
						}
					}

					rt = bitmapHelper.recognizeCardAlt(p1, mode,
							limitMosaic, verifyFlag, checkRightFlag,
							isOutPut)
							.replace(" ", "");
				}
			}
			// If eraseBoxes returned null, this call throws and the catch leaves rt empty.
			p1.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * Blanks a 40 by 2 strip at the top left and picks a right limit. If the limit exceeds 400 and
	 * the height exceeds 20, it crops, binarizes, erases noise boxes and recognises; otherwise it
	 * only logs and returns an empty string. p is reassigned at each step, so the final recycle
	 * hits the last bitmap produced.
	 */
	public String recognizeSpecial(Bitmap p, String mode, int Threshold,
			int limitMosaic, int verifyFlag, int checkRightFlag, double novice,
			int replaceFlag, int useNewFlag) {
		String rt = "";
		try {
			int sp_right;
			p = bitmapHelper.blankRegion(0, 0, 40, 2, p);
			// With useNewFlag 0 the limit comes from findLeftEdge, using 90 for Child_Hggame tags
			// and 120 otherwise; any other value keeps the full width.
			if (useNewFlag == 0) {
				if (childTag.contains("Child_Hggame")) {
					sp_right = bitmapHelper.findLeftEdge(p, 90);
				} else {
					sp_right = bitmapHelper.findLeftEdge(p, 120);
				}
			} else {
				sp_right = p.getWidth();
			}
			if (sp_right <= 400 || p.getHeight() <= 20) {
				Log.e("TessCV_12", "sp_right=" + sp_right + "，ImgW=" + p.getWidth());
				Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + p.getWidth());
			} else {

				p = cropper
						.cropRect(p, 0, 0, sp_right, p.getHeight());

				p = preprocessor.binarize(p, Threshold);

				p = eraseNoiseBoxes(p, mode);

				// replaceFlag 1 uses the contour-position filter and other values use the
				// small-box filter; the flag is also forwarded to recognizeCardAlt.
				if (replaceFlag == 1) {
					p = filterBoxes(p, p, mode, novice);
				} else {
					p = filterSmallBoxes(p, p, mode, novice);
				}

				rt = bitmapHelper.recognizeCardAlt(p, mode,
						limitMosaic, verifyFlag, checkRightFlag, replaceFlag)
						.replace(" ", "");
			}
			p.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * Like filterBoxes but always dilates by dilateSize and judges boxes by size alone: thinner
	 * than 4, shorter than rows/3.5, both shorter than half the height and narrower than 7, or
	 * full height.
	 */
	public Bitmap filterSmallBoxes(Bitmap rotated, Bitmap bm, String mode,
			double novice) {
		System.currentTimeMillis();
		if (rotated == null) {
			return null;
		}
		Mat matImg = MatBitmapConverter.toMat(rotated);
		Mat copyImg = matImg.clone();

		cvUtil.jniImageCardDilate(copyImg.getNativeObjAddr(),
				copyImg.getNativeObjAddr(), dilateSize, novice);

		List<MatOfPoint> contours1 = new ArrayList<MatOfPoint>();

		// RETR_EXTERNAL, CHAIN_APPROX_SIMPLE
		Imgproc.findContours(copyImg, contours1, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Iterator<MatOfPoint> it = contours1.iterator();
		Bitmap tempBmp = bm;

		while (it.hasNext()) {
			MatOfPoint contour = it.next();
			i++;

			Scalar color = new Scalar(0, 255, 0);
			Imgproc.drawContours(matImg, contours1, -1, color, 1);
			Imgproc.moments(contour);

			Rect rect2 = Imgproc.boundingRect(contours1.get(i - 1));

			// For example, with copyImg.rows() = 35, any rect2.height below 10 counts.
			boolean isXmLb = (rect2.width < 4 || rect2.height < copyImg
					.rows() / 3.5);
			// For example, with 35 rows a box 5 wide and 15 high is erased because 15 < 17 and 5 <
			// 7.
			boolean txiaxian = (rect2.height < copyImg.rows() /2 &&
					rect2.width < 7);

			boolean isFull = (rect2.height == copyImg.rows());

			if (isXmLb || txiaxian || isFull) {
				isXmLb = true;
			}
			if (isXmLb) {
				tempBmp = bitmapHelper.blankRegion(rect2.x, rect2.y,
						rect2.width, rect2.height, tempBmp);
			}

		}

		return tempBmp;
	}

	/**
	 * Runs the same tests as eraseBoxes, except the height cutoff is rows/1.6, so with 32 rows
	 * boxes under 20 high are erased. Instead of widening downFlag, Child_HggameDdz applies extra
	 * shape checks to boxes that would otherwise be kept.
	 */
	public Bitmap eraseNoiseBoxes(Bitmap bm, String mode) {

		if (bm == null) {
			return null;
		}
		Mat source = MatBitmapConverter.toMat(bm);
		Mat mask = source.clone();
		if (childTag.contains("Child_Xl")) {
			cvUtil.jniImageCardErode(mask.getNativeObjAddr(), mask
					.getNativeObjAddr(), 1, 1);
		} else {

			Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mask, mask);

		}
		List<MatOfPoint> contours1 = new ArrayList<MatOfPoint>();

		// RETR_EXTERNAL, CHAIN_APPROX_SIMPLE
		Imgproc.findContours(mask, contours1, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Iterator<MatOfPoint> it = contours1.iterator();
		Bitmap tempBmp = bm;
		while (it.hasNext() & tempBmp != null) {
			MatOfPoint contour = it.next();

			i++;
			Imgproc.moments(contour);

			Rect rect2 = Imgproc.boundingRect(contours1.get(i - 1));

			// 轮廓贴到位图右边或与位图等高
			boolean isTprk = (rect2.x + rect2.width == tempBmp.getWidth() || rect2.height == tempBmp
					.getHeight());
			boolean isXmLb = (rect2.width < 2) || rect2.height < 7
					|| rect2.width > MyApp.scale * 80.0;

			boolean tpFlag = rect2.width < 2 || rect2.height < mask
					.rows() / 1.6;
			boolean hPoint = rect2.y > mask .rows() / 1.2
					&& (rect2.width < MyApp.scale * 3.0 || rect2.height < MyApp.scale * 3.0);
			boolean downFlag = (rect2.y + rect2.height == mask .rows());

			if (tpFlag || hPoint || isXmLb || downFlag) {
				isXmLb = true;
			}

			// Only for contours still kept that start before rect2.x = 92.
			if (childTag.contains("Child_HggameDdz") && !isXmLb && rect2.x < 92)
			{
				// Kept boxes shorter than 34 scaled pixels are erased; taller boxes wider than 30
				// scaled pixels are erased when their height is under 1.18 times their width.
				isXmLb = rect2.height < MyApp.scale * 34.0;

				if (!isXmLb) {
					if (rect2.width > MyApp.scale * 30.0) {
						float heightToWidth = (float) (rect2.height) / rect2.width;
						// For example, rect2.width = 40 and rect2.height = 44 give 1.1, so the contour is
						// erased.
						isXmLb = (heightToWidth < 1.18 ? true : false);
						String KK = "HG have e, w=" + rect2.width + ",h=" + rect2.height
								+ ",s=" + heightToWidth;
						Log.e("HG=", "" + KK);
						Logger.writeLog(KK);
					}
				}
			}

			if (isXmLb || isTprk) {
				Bitmap ded = tempBmp.copy(tempBmp.getConfig(), true);
				tempBmp = bitmapHelper.blankRegion(rect2.x, rect2.y,
						rect2.width, rect2.height, ded);
			}

		}
		return tempBmp;
	}

}
