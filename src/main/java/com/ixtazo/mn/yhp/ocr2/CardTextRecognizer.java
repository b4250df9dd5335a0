/*
 * Cleans up a cropped text image and runs OCR on it. recognizeText and recognizeSpText are the
 * entry points: each binarizes the bitmap through CardRecognizer, removes border and noise blobs
 * with removeBorderBlobs or removeNoiseBlobs, blanks contour boxes that fail size and position
 * rules through filterCardRegions or filterDigitRegions, then passes the result to
 * CardOcr.recognizeCardAlt and strips spaces from the returned string. Every filter finds external
 * OpenCV contours on a dilated, eroded or inverted working copy. Thresholds change with substrings
 * of the service name read once in the constructor, and many scale with MyApp.density.
 */
package com.ixtazo.mn.yhp.ocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardTextRecognizer {
	/** true 时识别前先执行 removeBorderBlobs 去除边缘杂块 */
	private boolean useOutlinePass = true;
	/**
	 * Used for blankRegion, findLeftEdge and recognizeCardAlt.
	 */
	private CardOcr bitmapProcessor;
	private CopencvUtil opencvUtil;
	/**
	 * Used only for binarize.
	 */
	private CardRecognizer bitmapScaler;
	/**
	 * Used only for cropRect in recognizeSpText.
	 */
	private BitmapEdgeScanner imageSaver;

	/**
	 * Simple name of the constructing context; every service-specific branch tests substrings of
	 * it, so while it is empty none of them match.
	 */
	private String serviceName = "";
	/**
	 * Default dilation size, used by filterDigitRegions and by the fallback branch of
	 * filterCardRegions; dilateSizeSpecial is used only for BfedyDdz with an "sp" tag.
	 */
	private double dilateSize = 2;
	private double dilateSizeSpecial = 3;
	private double baseOffset = 0;
	private Context context;

	public CardTextRecognizer(String tessPath, Context context_) {
		try {
			bitmapProcessor = new CardOcr(tessPath, context_);
			serviceName = ServiceStopper2.getContextSimpleName(context_);
			this.context = context_;
			opencvUtil = new CopencvUtil();
			bitmapScaler = new CardRecognizer();
			imageSaver = new BitmapEdgeScanner();

			// These two services skip removeBorderBlobs in recognizeText.
			if (serviceName.contains("Child_bflnyxDdzService") || serviceName.contains("Child_BflyqpDdzService")) {
				useOutlinePass = false;
			}
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			// Fields assigned after the throwing call stay null, and every service is stopped.
			ServiceStopper2.stopAllServices(context_);
		}
	}

	public Bitmap filterCardRegions(Bitmap inputBitmap, Bitmap blankedBitmap, String dataStr, double shit) {
		long start = System.currentTimeMillis();
		if (inputBitmap == null) return null;

		// Contours come from the dilated clone, and blanking is applied only to blankedBitmap, so
		// inputBitmap supplies pixels and nothing else.
		Mat originalMat = MatBitmapConverter.toMat(inputBitmap);
		Mat workMat = originalMat.clone();

		boolean isAPG = serviceName.contains("Child_BfedyDdz");
		boolean isLQXX = serviceName.contains("Child_Lqxx_PdkSpeService");

		boolean ns = serviceName.contains("Child_BfedyDdz");

		// Dilation size by case: BfedyDdz with "sp" in the tag uses 3, Lqxx uses 4.5 with "sp" and
		// 3 without, BfedyDdz without "sp" uses 4, and any other service uses 2. shit is passed
		// unchanged to the native call.
		if (isAPG && dataStr.contains("sp")) {
			opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 
					dilateSizeSpecial, shit);
		} else if (isLQXX) {
			if (!dataStr.contains("sp")) {
				opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 3, 
						shit);
			}else {
				opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 
						4.5, shit);
			}
		} else if (ns) {
			opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 
					4, shit);
		} else {
			opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 
					dilateSize, shit);
		}

		List<MatOfPoint> matOfPoints = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(workMat, matOfPoints, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Bitmap resultBitmap = blankedBitmap;
		int frameCount = 0;
		for (MatOfPoint contour : matOfPoints) {
			frameCount++;
			Imgproc.drawContours(originalMat, matOfPoints, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(contour);
			// Y of the contour centroid. If m00 is 0 the quotient is NaN or infinite, and Java's
			// int cast turns NaN into 0.
			int centroidY = (int) (moments.m01 / moments.m00);
			Rect boundingBox = Imgproc.boundingRect(matOfPoints.get(frameCount - 1));
			// Starts true, so a box is blanked unless it matches the keep rule below.
			boolean boundingRailPass = true;
			// An "sp" box is kept only if boundingBox.width >= 13, boundingBox.height >= 7, boundingBox.height
			// differs from workMat.rows(), and boundingBox.width is at most a sixth of workMat.cols(). For
			// example, it must be <= 50 when workMat.cols() is 300.
			if (dataStr.equals("sp")) {
				if (boundingBox.width >= 13 && boundingBox.height >= 7 && boundingBox.height != workMat.rows()
						&& boundingBox.width <= workMat.cols() / 6) {
					boundingRailPass = false;
				}
				if (boundingRailPass) {
					resultBitmap = bitmapProcessor.blankRegion(boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height,
							resultBitmap);
				}
			} else {
				// Non-"sp" boxes are kept when they are 7 to density*80 wide, at least 7 high, not
				// full height, start in the upper half (or the image is 12 to 14 columns wide) and
				// have centroidY at or below a quarter of the height. Example with 30 rows and 200
				// columns: a box at y 5 with centroid 12 is kept; one at y 18 is blanked.
				if (boundingBox.width >= 7 && boundingBox.width <= MyApp.density * 80 && boundingBox.height >= 7
						&& boundingBox.height != workMat.rows() && (boundingBox.y < workMat.rows() / 2 || workMat.cols() >= 12
								&& workMat.cols() <= 14) && centroidY >= workMat.rows() / 4) {
					boundingRailPass = false;
				}
				if (boundingRailPass) {
					resultBitmap = bitmapProcessor.blankRegion(boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height,
							resultBitmap);
				}
			}
		}
		// Releases the native Mats and contour points; only the bitmap survives.
		MatBitmapConverter.releaseMats(originalMat, workMat, hierarchy, matOfPoints);
		return resultBitmap;
	}

	/** 将贴边及杂点轮廓涂白；Lqxx 服务下遇到过大的边缘块时返回 null */
	public Bitmap removeBorderBlobs(Bitmap inputBitmap, String dataStr) {
		if (inputBitmap == null) return null;

		Mat originalMat = MatBitmapConverter.toMat(inputBitmap);
		Mat workMat = originalMat.clone();
		// Xl services are eroded natively; the others are turned to gray and inverted so that dark
		// strokes become the white foreground findContours traces.
		if (serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);
		} else {
			Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(workMat, workMat);
		}

		List<MatOfPoint> matOfPoints = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(workMat, matOfPoints, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Bitmap resultBitmap = inputBitmap;
		int frameCount = 0;
		for (MatOfPoint contour : matOfPoints) {
			if (inputBitmap == null) continue;
			frameCount++;
			Moments moments = Imgproc.moments(contour);
			Rect boundingBox = Imgproc.boundingRect(matOfPoints.get(frameCount - 1));

			boolean regionPass = true;

			// A box that ends at the right edge or spans the full bitmap height is always
			// whitened, whatever the other flags say.
			boolean foundEdge = ((boundingBox.x + boundingBox.width) == inputBitmap.getWidth()
					|| boundingBox.height == inputBitmap.getHeight());

			boolean foundHCropGood = false;
			boolean foundPutiao = boundingBox.x > MyApp.density * 80;
			// After the next if, foundHCropGood is true only when the box starts right of
			// density*80 and is either under 2 wide or shorter than rows/1.9 (with 38 rows, under
			// 20).
			if (boundingBox.width < 2 || boundingBox.height < workMat.rows() / 1.9) {
				foundHCropGood = true;
			}
			if (foundPutiao && foundHCropGood) {
				foundHCropGood = true;
			} else {
				foundHCropGood = false;
			}

			boolean foundCiigoodDizhun = false;

			// Marks a thin sliver in the bottom sixth: with 36 rows, y above 30 and one side under
			// density*3.
			if ((boundingBox.y > workMat.rows() / 1.2)
					&& (boundingBox.width < MyApp.density * 3 || boundingBox.height < MyApp.density * 3)) {
				foundCiigoodDizhun = true;
			}

			boolean tooSmall = false;
			if (boundingBox.width < 2 || boundingBox.height < 7 || boundingBox.width > MyApp.density * 80) {
				tooSmall = true;
			}

			// A box survives only when none of the three flags holds.
			if (!foundCiigoodDizhun && !foundHCropGood && !tooSmall) {
				regionPass = false;
			}

			// Lqxx rules only ever add blanking or abort; a null return makes recognizeText skip
			// OCR and return the empty string.
			if (serviceName.contains("Child_Lqxx_PdkSpeService")) {
				if (workMat.cols() > MyApp.density * 240) {
					// && binds tighter than ||: a box wider than density*30 aborts if it touches
					// the right edge, starts at 0, or starts strictly between a third and a half
					// of the width.
					if ((boundingBox.x + boundingBox.width == workMat.cols()
							|| boundingBox.x > (workMat.cols() / 3) && boundingBox.x < (workMat.cols() / 2) || boundingBox.x == 0)
							&& boundingBox.width > MyApp.density * 30) {
						return null;
					} else if (boundingBox.height == workMat.rows() || boundingBox.height < workMat.rows() / 1.8
							|| (boundingBox.y + boundingBox.height) == workMat.rows()) {
						regionPass = true;
					}
				} else {
					// On narrower images a full-height box aborts when wider than density*24 and
					// is whitened otherwise.
					if (boundingBox.height == workMat.rows()) {
						if (boundingBox.width > MyApp.density * 24) {
							return null;
						} else {
							regionPass = true;
						}
					}
				}

				if (boundingBox.x + boundingBox.width == workMat.cols()) {
					regionPass = true;
				}

				if ((boundingBox.y + boundingBox.height == workMat.rows()) && (boundingBox.height < MyApp.density * 8)) {
					regionPass = true;
				}
			}

			if (regionPass || foundEdge) {
				if (inputBitmap != null) {
					// frameCount - 1 is the index of the current contour, so only it is filled.
					Imgproc.drawContours(originalMat, matOfPoints, frameCount - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
				}
			}
		}

		if (resultBitmap != null) {
			// The result is a fresh ARGB_8888 bitmap made from originalMat; inputBitmap is never
			// written.
			resultBitmap = MatBitmapConverter.toBitmapArgb8888(originalMat);
		}
		MatBitmapConverter.releaseMats(originalMat, workMat, hierarchy, matOfPoints);
		return resultBitmap;
	}

	public String recognizeText(Bitmap originalSrcBitmap, String tag, int numberDenoiseFraction, int type, int gesture, int cacheTime, double shit, int fillColor) {
		String matchString = "";

		try {
			// Both sides must exceed 14 pixels; otherwise the size is logged and the empty string
			// is returned.
			int cy_right = originalSrcBitmap.getWidth();

			Bitmap srcBitmap = originalSrcBitmap;
			if (cy_right > 14) {
				if (originalSrcBitmap.getHeight() > 14) {
					int earlySkip = cy_right;

					srcBitmap = bitmapScaler.binarize(srcBitmap, numberDenoiseFraction);

					BitmapEdgeScanner.logStart(srcBitmap, "ocr_2/" + tag + "/" + srcBitmap.getWidth());

					// A null from removeBorderBlobs skips OCR, leaving matchString empty.
					if (useOutlinePass) {
						srcBitmap = removeBorderBlobs(srcBitmap, "out");
					}

					if (srcBitmap != null) {
						// fillColor picks the top strip blanked before filtering: 1 blanks 3 rows
						// over width-1, 2 blanks 1 row over the full width, 4 blanks 3 rows over
						// the full width, 3 and 5 blank nothing, and any other value blanks 2 rows
						// over width-1 and switches to filterDigitRegions.
						if (fillColor == 1) {
							earlySkip = srcBitmap.getWidth();
							srcBitmap = bitmapProcessor.blankRegion(0,  0, earlySkip - 1, 3, srcBitmap);
							srcBitmap = filterCardRegions(srcBitmap, srcBitmap, tag, shit);
						} else if (fillColor == 3) {
							srcBitmap = filterCardRegions(srcBitmap, srcBitmap, tag, shit);
						} else if (fillColor == 2) {
							earlySkip = srcBitmap.getWidth();
							srcBitmap = bitmapProcessor.blankRegion(0,  0, earlySkip, 1, srcBitmap);
							srcBitmap = filterCardRegions(srcBitmap, srcBitmap, tag, shit);
						} else if (fillColor == 4) {
							earlySkip = srcBitmap.getWidth();
							srcBitmap = bitmapProcessor.blankRegion(0,  0, earlySkip, 3, srcBitmap);
							srcBitmap = filterCardRegions(srcBitmap, srcBitmap, tag, shit);
						} else if (fillColor == 5) {
							srcBitmap = filterCardRegions(srcBitmap, srcBitmap, tag, shit);
						} else {
							earlySkip = srcBitmap.getWidth();

							srcBitmap = bitmapProcessor.blankRegion(0,  0, earlySkip - 1, 2, srcBitmap);
							srcBitmap = filterDigitRegions(srcBitmap, srcBitmap, tag, shit);
						}

						// fillColor is also passed to the recognizer, so the same value steers
						// preprocessing and OCR.
						matchString = bitmapProcessor.recognizeCardAlt(srcBitmap, tag, type, gesture, cacheTime, fillColor);
						matchString = matchString.replace(" ", "");
					}
				} else {
					Log.e("OCR", "cy_right=" + cy_right + "，w=" + originalSrcBitmap.getWidth() + "，h=" + originalSrcBitmap.getHeight());
				}
			} else {
				Log.e("OCR", "cy_right=" + cy_right + "，w=" + originalSrcBitmap.getWidth() + "，h=" + originalSrcBitmap.getHeight());
			}
			// When the size check fails, srcBitmap is still the caller's originalSrcBitmap, so the
			// caller's bitmap is recycled and must not be reused.
			srcBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return matchString;
	}

	public String recognizeSpText(Bitmap bitmap, String tag, int denoiseStrength, int type, int gesture, int cacheTime, double shit, int fillColor, int simi) {
		String matchString = "";
		try {
			Bitmap fillBitmap = null;
			// GgDdzWx services also blank a 40x2 strip at the top-right corner; every service
			// blanks the top-left one.
			if (serviceName.contains("Child_GgDdzWx_")) {
				fillBitmap = bitmapProcessor.blankRegion(0,  0, 40, 2, bitmap);
				int fillFarEnd = fillBitmap.getWidth() - 40;
				fillBitmap = bitmapProcessor.blankRegion(fillFarEnd,  0, 40, 2, fillBitmap);
			} else {
				fillBitmap = bitmapProcessor.blankRegion(0,  0, 40, 2, bitmap);
			}

			int sp_right = fillBitmap.getWidth();
			// With simi 0, the crop width comes from findLeftEdge given 100 as mTableLineColor;
			// otherwise the full width is kept.
			if (simi == 0) {
				int mTableLineColor = 100;
				sp_right = bitmapProcessor.findLeftEdge(fillBitmap, mTableLineColor);
			}

			// Needs a crop wider than 400 and an image taller than 20; otherwise only a log entry
			// is written and the empty string is returned.
			if (sp_right > 400 && fillBitmap.getHeight() > 20) {
				// Crops to the first sp_right columns, binarizes with denoiseStrength, then
				// removes noise blobs before the region filter.
				fillBitmap = removeNoiseBlobs(bitmapScaler.binarize(
						imageSaver.cropRect(fillBitmap, 0, 0, sp_right, fillBitmap.getHeight()), denoiseStrength), tag);

				// Here only fillColor 1 uses the card filter; every other value uses the digit
				// filter.
				if (fillColor == 1) {
					fillBitmap = filterCardRegions(fillBitmap, fillBitmap, tag, shit);
				} else {
					fillBitmap = filterDigitRegions(fillBitmap, fillBitmap, tag, shit);
				}

				matchString = bitmapProcessor.recognizeCardAlt(fillBitmap, tag, type, gesture, cacheTime, fillColor);

				matchString = matchString.replace(" ", "");
			} else {
				Log.e("OCR_2", "sp_right=" + sp_right + "，ImgW=" + fillBitmap.getWidth());
				Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + fillBitmap.getWidth());
			}

			// Recycles the last processed bitmap, which is the one the method itself produced.
			fillBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return matchString;
	}

	/**
	 * A box is blanked if it is thin (boundingBox.width < 4), short (boundingBox.height < workMat.rows() /
	 * 3.5), or spans the full height. Also blanked: boxes under half height with boundingBox.width <
	 * 7. With workMat.rows() = 35 that means height < 10, or height <= 16 with width < 7; the /2 is integer
	 * division.
	 */
	public Bitmap filterDigitRegions(Bitmap inputBitmap, Bitmap blankedBitmap, String dataStr, double shit) {
		long start = System.currentTimeMillis();
		if (inputBitmap == null) return null;

		Mat originalMat = MatBitmapConverter.toMat(inputBitmap);
		Mat workMat = originalMat.clone();
		// Always dilates with dilateSize, whatever the service or tag.
		opencvUtil.jniImageCardDilate(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), dilateSize, shit);


		List<MatOfPoint> matOfPoints = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(workMat, matOfPoints, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Bitmap resultBitmap = blankedBitmap;
		int frameCount = 0;
		for (MatOfPoint contour : matOfPoints) {
			frameCount++;
			Imgproc.drawContours(originalMat, matOfPoints, -1, new Scalar(0, 255, 0), 1);

			Moments moments = Imgproc.moments(contour);
			double m01 = moments.m01;
			double m00 = moments.m00;
			Rect boundingBox = Imgproc.boundingRect(matOfPoints.get(frameCount - 1));

			// Starts false: a box is kept unless one of the rules above matches, the reverse of
			// filterCardRegions.
			boolean boundingRailPass = false;
			if ((boundingBox.width < 4 || boundingBox.height < workMat.rows() / 3.5)) {
				boundingRailPass = true;
			} else if (boundingBox.height < workMat.rows() / 2 && boundingBox.width < 7) {
				boundingRailPass = true;
			} else if (boundingBox.height == workMat.rows()) {
				boundingRailPass = true;
			}

			if (boundingRailPass) {
				resultBitmap = bitmapProcessor.blankRegion(boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height,
						resultBitmap);
			}
		}
		MatBitmapConverter.releaseMats(originalMat, workMat, hierarchy, matOfPoints);
		return resultBitmap;
	}

	/**
	 * Same flags as removeBorderBlobs but with a wider right-side threshold (density*100), no
	 * abort path, and bounding-rectangle blanking instead of contour filling.
	 */
	public Bitmap removeNoiseBlobs(Bitmap inputBitmap, String dataStr) {
		if (inputBitmap == null) return null;

		Mat originalMat = MatBitmapConverter.toMat(inputBitmap);
		Mat workMat = originalMat.clone();
		if (serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(workMat.getNativeObjAddr(), workMat.getNativeObjAddr(), 1, 1);

		} else {
			Imgproc.cvtColor(workMat, workMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(workMat, workMat);
		}

		List<MatOfPoint> matOfPoints = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(workMat, matOfPoints, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Bitmap resultBitmap = inputBitmap;
		int frameCount = 0;
		for (MatOfPoint contour : matOfPoints) {
			if (resultBitmap == null) continue;
			frameCount++;
			Moments moments = Imgproc.moments(contour);
			Rect boundingBox = Imgproc.boundingRect(matOfPoints.get(frameCount - 1));

			boolean regionPass = true;

			boolean foundEdge = ((boundingBox.x + boundingBox.width) == resultBitmap.getWidth()
					|| boundingBox.height == resultBitmap.getHeight());

			boolean foundHCropGood = false;
			boolean foundPutiao = boundingBox.x > MyApp.density * 100;
			if (boundingBox.width < 2 || boundingBox.height < workMat.rows() / 1.9) {
				foundHCropGood = true;
			}

			boolean foundCiigoodDizhun = false;

			if ((boundingBox.y > workMat.rows() / 1.2)
					&& (boundingBox.width < MyApp.density * 3 || boundingBox.height < MyApp.density * 3)) {
				foundCiigoodDizhun = true;
			}

			boolean tooSmall = false;
			if (boundingBox.width < 2 || boundingBox.height < 7 || boundingBox.width > MyApp.density * 80) {
				tooSmall = true;
			}

			// foundPutiao and foundHCropGood must both hold; either alone does not blank the box.
			if (!foundCiigoodDizhun && !(foundPutiao && foundHCropGood) && !tooSmall) {
				regionPass = false;
			}

			if (serviceName.contains("Child_Lqxx_PdkSpeService")) {
				// Lqxx also blanks bottom-touching boxes shorter than density*15.
				if ((boundingBox.y + boundingBox.height) == workMat.rows() && boundingBox.height < (MyApp.density * 15)) {
					regionPass = true;
				}
			}

			if (regionPass || foundEdge) {
				if (resultBitmap != null) {
					// A mutable copy is made for every blanked box, so the input bitmap is left
					// unmodified.
					Bitmap mutableBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
					resultBitmap = bitmapProcessor.blankRegion(boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height,
							mutableBitmap);
				}
			}
		}
		MatBitmapConverter.releaseMats(originalMat, workMat, hierarchy, matOfPoints);
		return resultBitmap;
	}
}
