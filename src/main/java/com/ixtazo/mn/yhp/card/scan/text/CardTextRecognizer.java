/*
 * Cleans binarized card images and runs OCR on them. recognizeText and recognizeSpecialText each
 * binarize the input and pass it through cutEdges. They then pass it through splitCards or
 * splitCardsAlt, chosen by cutType, and hand the result to the CardOcr engine, stripping spaces
 * from the returned text. The three cleaning methods share one scheme: trace external contours on
 * a processed copy, then use blankRegion to blank each bounding box that is too small, too wide,
 * ends at the right border or spans the full height. Several branches depend on substrings of the
 * device model name, which the constructor reads once.
 */
package com.ixtazo.mn.yhp.card.scan.text;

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

public class CardTextRecognizer {
	private CardOcr ocrEngine;
	/**
	 * Filled from the context in the constructor. It stays empty if an earlier step throws, and
	 * then every device-specific branch is skipped.
	 */
	private String deviceModel = "";
	private Context context;
	private CopencvUtil opencv;
	private double dilateKernel = 2.0D;
	/**
	 * Larger dilation kernel. Only splitCards uses it, and only when the model contains Child_Gg
	 * and the card type contains sp.
	 */
	private double dilateKernelSp = 3.0D;
	private CardRecognizer imageProcessor;
	private BitmapEdgeScanner cropper;
	private double borderSize = 0.0D;
	private boolean isDebug = false;
	/**
	 * Minimum box width and height, in units of MyApp.scale. A contour below either one is blanked
	 * as noise.
	 */
	private double minWidthFactor = 2.0D;
	private double minHeightFactor = 22.0D;

	public CardTextRecognizer(String dataPath, Context context) {
		try {

			this.ocrEngine = new CardOcr(dataPath, context);
			this.deviceModel = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			this.opencv = new CopencvUtil();
			this.imageProcessor = new CardRecognizer();
			this.cropper = new BitmapEdgeScanner();
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}

	}

	/**
	 * Returns bitmap with the rejected regions blanked. binGrayBitmap only supplies the contours
	 * and the size used for the edge test, and every caller in this class passes the same image
	 * for both.
	 */
	public Bitmap splitCards(Bitmap binGrayBitmap, Bitmap bitmap, String cardType, double dilateMax) {
		System.currentTimeMillis();
		if (binGrayBitmap == null) {
			return null;
		} else {
			Mat processMat = MatBitmapConverter.toMat(binGrayBitmap);

			// Dilation works on a clone so that nearby strokes merge into one contour while
			// processMat keeps the undilated image.
			Mat clonedMat = processMat.clone();
			if (this.deviceModel.contains("Child_Gg") && cardType.contains("sp")) {
				this.opencv.jniImageCardDilate(clonedMat.getNativeObjAddr(), clonedMat.getNativeObjAddr(), this.dilateKernelSp, dilateMax);
			} else {
				this.opencv.jniImageCardDilate(clonedMat.getNativeObjAddr(), clonedMat.getNativeObjAddr(), this.dilateKernel, dilateMax);
			}

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			// RETR_EXTERNAL keeps only outer outlines, so holes inside characters are not blanked
			// as separate boxes.
			Imgproc.findContours(clonedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			Iterator<MatOfPoint> iterator = contours.iterator();
			Bitmap resultBitmap = bitmap;
			int index = 0;

			while (iterator.hasNext()) {
				MatOfPoint contour = iterator.next();
				++index;
				Imgproc.drawContours(processMat, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
				Moments contourData = Imgproc.moments(contour);
				double moment = contourData.m01;
				double area = contourData.m00;
				int contourIndex = index - 1;
				Rect boundingRect = Imgproc.boundingRect(contours.get(contourIndex));
				// With MyApp.scale at 1.5, a box counts as noise if it is narrower than 3, shorter
				// than 33 or wider than 105 pixels. So a 20 by 40 box survives and a 20 by 30 box
				// is blanked.
				boolean isTooSmall = boundingRect.width < this.minWidthFactor * MyApp.scale
						|| boundingRect.height < this.minHeightFactor * MyApp.scale
						|| boundingRect.width > MyApp.scale * 70.0D;

				// A box that ends exactly at the right border, or is as tall as the whole image,
				// is blanked as a frame remnant.
				boolean isTouchingEdge = boundingRect.x + boundingRect.width == binGrayBitmap.getWidth()
						|| boundingRect.height == binGrayBitmap.getHeight();
				if (isTooSmall || isTouchingEdge) {
					// Each blank feeds the next iteration, so every rejected box ends up on the
					// one returned bitmap.
					resultBitmap = this.ocrEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width,
							boundingRect.height, resultBitmap);
				}
			}

			MatBitmapConverter.releaseMats(processMat, clonedMat, hierarchy, contours);
			return resultBitmap;
		}
	}

	public Bitmap cutEdges(Bitmap sourceBitmap, String mode) {
		if (sourceBitmap == null) {
			return null;
		} else {
			// The test below multiplies these thresholds by scale again. With scale 1.5, a box is
			// blanked if it is narrower than 4.5, shorter than 49.5 or wider than 97.5 pixels.
			double widthThreshold = this.minWidthFactor * MyApp.scale;
			double heightThreshold = this.minHeightFactor * MyApp.scale;

			Mat processMat = MatBitmapConverter.toMat(sourceBitmap);

			Mat clonedMat = processMat.clone();
			// On Child_Xl models the image is eroded. On other models it is converted to gray and
			// inverted, so dark strokes become the non-zero foreground that findContours traces.
			if (this.deviceModel.contains("Child_Xl")) {
				this.opencv.jniImageCardErode(clonedMat.getNativeObjAddr(), clonedMat.getNativeObjAddr(), 1.0D, 1.0D);
			} else {
				Imgproc.cvtColor(clonedMat, clonedMat, Imgproc.COLOR_BGR2GRAY);
				Core.bitwise_not(clonedMat, clonedMat);
			}

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();

			Imgproc.findContours(clonedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			Iterator<MatOfPoint> iterator = contours.iterator();
			Bitmap currentBitmap = sourceBitmap;
			int index = 0;

			while (iterator.hasNext()) {
				MatOfPoint contour = iterator.next();
				++index;
				int contourIndex = index - 1;
				Rect boundingRect = Imgproc.boundingRect(contours.get(contourIndex));
				boolean isTooSmall = boundingRect.width < MyApp.scale * widthThreshold
						|| boundingRect.height < MyApp.scale * heightThreshold
						|| boundingRect.width > MyApp.scale * 65.0D;

				boolean isTouchingEdge = boundingRect.x + boundingRect.width == currentBitmap.getWidth()
						|| boundingRect.height == currentBitmap.getHeight();
				if (isTooSmall || isTouchingEdge) {
					// A mutable copy is taken before each blank, so sourceBitmap itself is never
					// passed to blankRegion.
					Bitmap mutableBitmap = currentBitmap.copy(currentBitmap.getConfig(), true);
					currentBitmap = this.ocrEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width,
							boundingRect.height, mutableBitmap);
				}
			}

			MatBitmapConverter.releaseMats(processMat, clonedMat, hierarchy, contours);
			return currentBitmap;
		}
	}

	/**
	 * Returns the OCR text without spaces. It returns an empty string when the input is 14 pixels
	 * or less in either dimension, or when any step throws.
	 */
	public String recognizeText(Bitmap cardCut, String s_cardType, int binThreshold, int csType, int ksType,
			int rowCount, double dilateMax, int cutType) {
		String recognitionResult = "";

		try {
			int imageWidth = cardCut.getWidth();
			Bitmap working_Bitmap = cardCut;

			// On these models a 40 by 2 strip at the top-right corner is blanked before the size
			// check.
			if (this.deviceModel.contains("Child_Xymj")
					|| this.deviceModel.contains("Child_Wl")) {
				working_Bitmap = this.ocrEngine.blankRegion(cardCut.getWidth() - 40, 0, 40, 2,
						cardCut);
			}

			if (imageWidth > 14 && working_Bitmap.getHeight() > 14) {
                Bitmap binAdaptive1 = this.imageProcessor.binarize(working_Bitmap, binThreshold);
                Bitmap cut_Bitmap_filter = this.cutEdges(binAdaptive1, "out");
                Bitmap cardCounts;
                // cutType picks which top strip to clear and which splitter to use. Values 0 and
                // 2, and any unlisted value, clear two rows and use splitCardsAlt. Values 1 and 4
                // clear three rows and use splitCards. Values 3 and 5 go straight to splitCards.
                switch (cutType) {
                    case 0:
                    case 2:
                    default:
                        cardCounts = ocrEngine.blankRegion(0, 0, cut_Bitmap_filter.getWidth() - 1, 2,
                                cut_Bitmap_filter);
                        cardCounts = splitCardsAlt(cardCounts, cardCounts, s_cardType, dilateMax);
                        break;
                    case 1:
                        Bitmap m2_cac = ocrEngine.blankRegion(0, 0, cut_Bitmap_filter.getWidth() - 1, 3,
                                cut_Bitmap_filter);
                        cardCounts = splitCards(m2_cac, m2_cac, s_cardType, dilateMax);
                        break;
                    case 3:
                        cardCounts = splitCards(cut_Bitmap_filter, cut_Bitmap_filter, s_cardType, dilateMax);
                        break;
                    case 5:
                        cardCounts = splitCards(cut_Bitmap_filter, cut_Bitmap_filter, s_cardType, dilateMax);
                        break;
                    case 4:
                        cardCounts = ocrEngine.blankRegion(0, 0, cut_Bitmap_filter.getWidth(), 3, cut_Bitmap_filter);
                        cardCounts = splitCards(cardCounts, cardCounts, s_cardType, dilateMax);
                        break;
                }
                working_Bitmap = cardCounts;

				// The splitter output goes to recognizeCardAlt together with all the tuning
				// arguments, and every space is removed from the text it returns.
				recognitionResult = this.ocrEngine.recognizeCardAlt(cardCounts, s_cardType, csType, ksType,
						rowCount, cutType).replace(" ", "");
			} else {
				Log.e("OCR", "s_right=" + imageWidth + "，w=" + working_Bitmap.getWidth() + "，h="
						+ working_Bitmap.getHeight());
			}

			// Recycles the last bitmap in the chain. When the size check fails and no
			// model-specific blank was applied, this is cardCut itself, so callers must not use
			// cardCut afterwards.
			working_Bitmap.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return recognitionResult;
	}

	/**
	 * Variant for wide frames. The usable width is the full width, or, when modeType is 0, the
	 * edge that findLeftEdge returns for 110. Recognition runs only if that width exceeds 400 and
	 * the height exceeds 20.
	 */
	public String recognizeSpecialText(Bitmap sourceFrame, String s_cardType, int binThreshold, int csType, int ksType,
			int rowCount, double dilateMax, int cutType, int modeType) {
		String recognitionResult = "";

		try {
			// A 40 by 2 strip at the top-left corner is cleared before the width is measured.
			Bitmap workingFrame = this.ocrEngine.blankRegion(0, 0, 40, 2, sourceFrame);
			int eroDilCopyRight = workingFrame.getWidth();
			if (modeType == 0) {
				eroDilCopyRight = this.ocrEngine.findLeftEdge(workingFrame, 110);
			}

			if (eroDilCopyRight > 400 && workingFrame.getHeight() > 20) {
				// Keeps only the part from the left border up to the measured width.
				Bitmap cropFrame = this.cropper.cropRect(workingFrame, 0, 0, eroDilCopyRight,
						workingFrame.getHeight());

                Bitmap binAdaptive1 = this.imageProcessor.binarize(cropFrame, binThreshold);
                Bitmap cut_Bitmap_filter = this.cutEdges(binAdaptive1, s_cardType);
                Bitmap cardFrame;
                // Here only cutType 1 uses splitCards, and every other value uses splitCardsAlt;
                // no top strip is cleared first.
                if (cutType == 1) {
                    cardFrame = splitCards(cut_Bitmap_filter, cut_Bitmap_filter, s_cardType, dilateMax);
                } else {
                    cardFrame = splitCardsAlt(cut_Bitmap_filter, cut_Bitmap_filter, s_cardType, dilateMax);
                }
                workingFrame = cardFrame;

				recognitionResult = this.ocrEngine.recognizeCardAlt(cardFrame, s_cardType, csType, ksType,
						rowCount, cutType).replace(" ", "");
			} else {
				// The rejection is written to both logcat and the app log, and the empty result is
				// returned.
				Log.e("OCR", "sp_right=" + eroDilCopyRight + "，ImgW=" + workingFrame.getWidth());
				Logger.writeLog("SpcheckErr：sp_right=" + eroDilCopyRight + "，ImgW=" + workingFrame.getWidth());
			}

			// The recycled bitmap is either the splitter output or the frame returned by the first
			// blankRegion call.
			workingFrame.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recognitionResult;
	}

	/**
	 * Applies the same contour filter as splitCards, but always dilates with dilateKernel whatever
	 * the device model or card type.
	 */
	public Bitmap splitCardsAlt(Bitmap binGrayBitmap, Bitmap bitmap, String cardType, double dilateMax) {
		System.currentTimeMillis();
		if (binGrayBitmap == null) {
			return null;
		} else {
			Mat processMat = MatBitmapConverter.toMat(binGrayBitmap);

			Mat clonedMat = processMat.clone();
			this.opencv.jniImageCardDilate(clonedMat.getNativeObjAddr(), clonedMat.getNativeObjAddr(), this.dilateKernel,
					dilateMax);

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(clonedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			Iterator<MatOfPoint> iterator = contours.iterator();
			Bitmap resultBitmap = bitmap;
			int index = 0;

			while (iterator.hasNext()) {
				MatOfPoint contour = iterator.next();
				++index;
				Imgproc.drawContours(processMat, contours, -1, new Scalar(0.0D, 255.0D, 0.0D), 1);
				Moments contourData = Imgproc.moments(contour);
				double moment = contourData.m01;
				double area = contourData.m00;
				int contourIndex = index - 1;
				Rect boundingRect = Imgproc.boundingRect(contours.get(contourIndex));
				boolean isTooSmall = boundingRect.width < this.minWidthFactor * MyApp.scale
						|| boundingRect.height < this.minHeightFactor * MyApp.scale
						|| boundingRect.width > MyApp.scale * 70.0D;

				boolean isTouchingEdge = boundingRect.x + boundingRect.width == binGrayBitmap.getWidth()
						|| boundingRect.height == binGrayBitmap.getHeight();
				if (isTooSmall || isTouchingEdge) {
					resultBitmap = this.ocrEngine.blankRegion(boundingRect.x, boundingRect.y, boundingRect.width,
							boundingRect.height, resultBitmap);
				}
			}

			// Releases the native OpenCV memory here instead of leaving it for garbage collection.
			MatBitmapConverter.releaseMats(processMat, clonedMat, hierarchy, contours);
			return resultBitmap;
		}
	}

}
