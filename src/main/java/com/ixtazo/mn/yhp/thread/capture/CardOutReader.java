/*
 * Runs as a polling thread that takes frames from a shared source queue, crops them to the
 * configured play area and turns them into a colour mask through a native HSV call. In up to three
 * configured regions, labelled left, right and pop, it finds card-shaped outer contours and crops
 * each match from the original frame. Each crop is compared with the previous one for its label.
 * Crops that stay stable are trimmed, may get a second row appended, and are offered to that
 * label's output queue. loadConfig must supply a non-zero scale before frames are processed, and
 * setLandscape(true) must come before run() or the loop exits at once.
 */
package com.ixtazo.mn.yhp.thread.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.service.tools.PixelScanner;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CardOutReader implements Runnable {
	/**
	 * Frames are shared with other threads through BitmapQueues; run() holds this queue's monitor
	 * from peek to poll, so the head frame stays queued until its scan finishes.
	 */
	private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
	/**
	 * The left, right and pop queues each receive crops for one region label; enqueueCard offers
	 * to them and then calls notify under the queue's own monitor.
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private CopencvUtil opencvUtil;
	private String logTag = "截取出牌区域重叠线程";
	private boolean landscape = false;
	/**
	 * Only elements 0 and 3 are read, as the horizontal crop arguments in scanOutputs when
	 * screenMode is 1.
	 */
	protected int[] cropBounds = new int[4];
	private ImageComparator imageMatcher = new ImageComparator();
	private BitmapEdgeScanner cropper;
	private GameServiceBridge outputWorker;
	private CardBean config = new CardBean();
	private int screenMode;
	private PixelScanner pixelScanner = new PixelScanner();
	private String serviceName = "";

	private double scale = 0.0;
	private float cropLeft = 0.0f;
	private float cropRight = 0.0f;
	private float cropTop = 0.0f;
	private float cropBottom = 0.0f;
	private int[] hsvRange;
	private float threshold = 0.0f;

	private float cardWidth = 0.0f;
	private float cardSpacing = 0.0f;
	private float stripHeight = 0.0f;
	private float stripGap = 0.0f;
	private int stripPixelHeight = 0;
	private int overlapPixels = 0;
	private float offsetScale = 0.0f;

	/**
	 * A similarity at or above this value counts as an unchanged crop for that label.
	 */
	private double similarityLimit = 0.9999;
	private int backgroundColor = 15131875;
	private int rightCrop = 0;
	private Bitmap lastLeft = null;
	/**
	 * Counts consecutive unchanged crops per label; a crop is queued only while its count is below
	 * 30, and all three counts reset when the mask comes back empty.
	 */
	private int leftStillCount = 0;
	private Bitmap lastRight = null;
	private int rightStillCount = 0;
	private Bitmap lastPop = null;
	private int popStillCount = 0;

	private boolean useSecondaryScan = false;
	private int yOffset = 0;

	public CardOutReader(Context context, Service service) {
		// screenMode 1 enables the extra horizontal crop in scanOutputs.
		screenMode = UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);
		cropper = new BitmapEdgeScanner();
		outputWorker = new GameServiceBridge(context, service);
		// The exact service name selects a different background colour for the edge scans in
		// cropSecondRow.
		if (serviceName.equals("Child_TtDdzService")) {
			backgroundColor = 15461355;
		}
	}

	// Crops the first row strip and, when present, appends the second row of played cards to it.
	private Bitmap cropSecondRow(Bitmap bmp, int expectedW, int bgColor, Bitmap outBmp,
			int rightCropPx) {
		int rightTrim = 0;
		// expectedW is compared with the height here, so a crop taller than the expected card size
		// and wider than six card spacings is treated as two stacked rows.
		boolean hasSecondRow = bmp.getHeight() > expectedW && bmp.getWidth() > cardSpacing * scale * 6;
		Bitmap croppedFirstRow = cropper.cropRect(bmp, 0, 0, bmp.getWidth() - 2,
				stripPixelHeight);
		if (croppedFirstRow != null) {
			try {
				if (hasSecondRow) {
					// The second row starts offsetScale design units down, scaled to pixels; its
					// right edge is found by scanning the mask bitmap outBmp along that row for
					// bgColor.
					int secondRowY = (int) (offsetScale * scale);
					int rightEdge = cropper.findRightEdge(outBmp, bgColor, secondRowY);
					int leftEdge;
					// Each service branch picks how the second row's left edge and right trim are
					// found; only the default branch scans for the left edge.
					if (serviceName.contains("Child_TrxxylSrDdzService")) {
						if (bmp.getHeight() > scale * 135 && serviceName.contains("Child_TrxxylSrDdzService")) {
							rightEdge = croppedFirstRow.getWidth();
						} else {
							rightTrim = rightCropPx;
						}
						leftEdge = 1;
					} else if (serviceName.contains("Child_JxqpPy") || serviceName.contains("Child_Hlmj")) {
						rightTrim = rightCropPx;
						leftEdge = 1;
					} else if (serviceName.contains("Child_Wzcy")) {
						rightEdge = croppedFirstRow.getWidth();
						leftEdge = 1;
					} else {
						leftEdge = cropper.findLeftEdge(outBmp, bgColor, secondRowY);
						rightTrim = rightCropPx;
					}
					System.out.println("第二排：" + leftEdge + "," + rightEdge + "," + secondRowY + ",imgw="
							+ bmp.getWidth() + ",ingh=" + bmp.getHeight() + ",h=" + stripPixelHeight);
					// If the edge scan fails or the row is no wider than one card spacing, only
					// the first row is returned.
					if (leftEdge < 0 || rightEdge == 0 || rightEdge - leftEdge <= (int) (cardSpacing * scale)) {
						return croppedFirstRow;
					}
					// Example: rightEdge 300, rightTrim 20 and leftEdge 1 give 282. If the trim
					// would pass the left edge, only 2 pixels are taken off instead.
					int trimmedRight = rightEdge - rightTrim + 2;
					if (trimmedRight - leftEdge < 0) {
						rightEdge -= 2;
					} else {
						rightEdge = trimmedRight;
					}
					// The second row is appended only if the crop still has pixels below the first
					// strip plus the row offset.
					int secondRowHeight = bmp.getHeight() - (stripPixelHeight + secondRowY);
					if (rightEdge - leftEdge > 0 && secondRowHeight > 0) {
						Bitmap secondRow = cropper.cropRect(bmp, leftEdge, secondRowY,
								rightEdge, secondRowY + stripPixelHeight);
						croppedFirstRow = imageMatcher.concatHorizontal(croppedFirstRow, secondRow);
						outputWorker.recycleBitmap(secondRow);
					}
				} else if (overlapPixels > 1) {
					// Without a second row, a band starting 3·scale above the strip's bottom is
					// appended. For example, scale 2, stripPixelHeight 100 and overlapPixels 30
					// take rows 94 to 130.
					Bitmap secondRow = cropper.cropRect(bmp, 0, stripPixelHeight - (int) (scale * 3),
							bmp.getWidth(), stripPixelHeight + overlapPixels);
					croppedFirstRow = imageMatcher.concatHorizontal(croppedFirstRow, secondRow);
					outputWorker.recycleBitmap(secondRow);
				}
			} catch (Exception e) {
				// Any failure while appending leaves croppedFirstRow as it stood, which is then
				// returned.
				e.printStackTrace();
			}
		}
		return croppedFirstRow;
	}

	private void processRegion(String side, Mat srcMat, Mat origMat, int x, int y, int w, int h) {
		try {
			// Keeps the region inside the matrix. Example: 1000 columns, x 250 and w 800 give w
			// 749.
			if (x + w >= srcMat.cols()) {
				w = srcMat.cols() - x - 1;
			}

			Rect roi = new Rect(x, y, w, h);
			// Both submatrices use the same rectangle, so contour coordinates found in the mask
			// apply directly to the original pixels.
			Mat sub = new Mat(srcMat, roi);
			Mat subOrig = new Mat(origMat, roi);
			findCardContours(sub, subOrig, side);
			sub.release();
			subOrig.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scanOutputs(Bitmap bmp, float cropTopRatio, float cropBottomRatio, float cropLeftRatio, float cropRightRatio, String captureType) {
		try {
			System.currentTimeMillis();
			// The horizontal pre-crop also applies when the app-wide value MyApp.valuesX[2] is
			// positive, even if cropBounds[0] is zero.
			if (screenMode == 1 && (cropBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
				bmp = cropper.cropRectSafe(bmp, cropBounds[0], 0, cropBounds[3], bmp.getHeight());
			}

			Bitmap cropped = cropper.cropByRatioAlt(bmp, cropLeftRatio, cropTopRatio, cropRightRatio, cropBottomRatio);
			Mat srcMat = MatBitmapConverter.toMat(cropped);
			Mat hsvMat = new Mat();
			// Only the "out" capture type builds a mask; for any other type hsvMat stays empty and
			// the else branch below runs.
			if (captureType.equals("out")) {
				if (serviceName.equals("Child_HlmjDdzSirService")) {
					opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),
							hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
							hsvRange[4], hsvRange[5], hsvRange[6], 1900);
				} else {
					opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),
							hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
							hsvRange[4], hsvRange[5], hsvRange[6]);
				}
			}
			// Each region array holds an enable flag at [0] and divisors of the frame size.
			// Example: width 1000 with [1]=4 and [3]=2 gives x 250 and width 500. A zero or
			// negative [4] makes the region run from y to the bottom.
			if (hsvMat.cols() > 0 && hsvMat.rows() > 0) {
				int w = srcMat.cols();
				int h = srcMat.rows();
				if (config.getTopRegion()[0] == 1.0f) {
					int topX = config.getTopRegion()[1] > 0.0f ? (int) (w / config.getTopRegion()[1]) : 0;
					int topY = config.getTopRegion()[2] > 0.0f ? (int) (h / config.getTopRegion()[2]) : 0;
					processRegion("left", hsvMat, srcMat, topX, topY, (int) (w / config.getTopRegion()[3]),
							config.getTopRegion()[4] > 0.0f ? (int) (h / config.getTopRegion()[4]) : h - topY);
				}
				if (config.getBottomRegion()[0] == 1.0f) {
					int botX = config.getBottomRegion()[1] > 0.0f ? (int) (w / config.getBottomRegion()[1]) : 0;
					int botY = config.getBottomRegion()[2] > 0.0f ? (int) (h / config.getBottomRegion()[2]) : 0;
					processRegion("right", hsvMat, srcMat, botX, botY, (int) (w / config.getBottomRegion()[3]),
							config.getBottomRegion()[4] > 0.0f ? (int) (h / config.getBottomRegion()[4]) : h - botY);
				}
				if (config.getLeftRegion()[0] == 1.0f) {
					int popX = config.getLeftRegion()[1] > 0.0f ? (int) (w / config.getLeftRegion()[1]) : 0;
					int popY = config.getLeftRegion()[2] > 0.0f ? (int) (h / config.getLeftRegion()[2]) : 0;
					processRegion("pop", hsvMat, srcMat, popX, popY, (int) (w / config.getLeftRegion()[3]),
							config.getLeftRegion()[4] > 0.0f ? (int) (h / config.getLeftRegion()[4]) : h - popY);
				}
			} else {
				// An empty mask breaks every unchanged run, so the next stable crop starts its
				// count from zero.
				leftStillCount = 0;
				rightStillCount = 0;
				popStillCount = 0;
			}
			// cropped is recycled here; the frame passed in is recycled by run() after polling.
			cropped.recycle();
			srcMat.release();
			hsvMat.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadConfig(TableLayoutConfig layoutData) {
		// scale comes from bmpInfo[2]; run() skips frames while it is zero, so this call must come
		// first.
		config.copyFrom(layoutData);
		scale = config.getBmpInfo()[2];
		hsvRange = config.getOutArrHsv();
		cropLeft = config.getOutArea()[0];
		cropTop = config.getOutArea()[1];
		cropRight = config.getOutArea()[2];
		cropBottom = config.getOutArea()[3];
		threshold = config.getOutArea()[6];
		cardWidth = config.getTwoOutArea()[1];
		cardSpacing = config.getCardWidth();
		stripHeight = config.getCardHeight();
		stripGap = config.getCardScale();
		// Card dimensions are held in design units and converted to pixels once, here.
		stripPixelHeight = (int) (stripHeight * scale);
		overlapPixels = (int) (stripGap * scale);
		// The flag is only ever set to true here; a later config with a different value does not
		// clear it.
		if (config.getPlayerInfo()[1] == 1) {
			useSecondaryScan = true;
		}
		rightCrop = (int) (config.getCardInfo()[4] * scale);
		// yOffset is kept unscaled and multiplied by scale in findCardContours.
		yOffset = config.getCardInfo()[5];
		offsetScale = config.getTwoOutArea()[2];
	}

	public void enqueueCard(Mat roiMat, String side, Mat destMat) {
		Bitmap destBitmap;
		// Takes rightCrop columns off the right only if more than 10 columns would remain.
		if (rightCrop > 0 && roiMat.cols() - rightCrop > 10) {
			Rect roi = new Rect(0, 0, roiMat.cols() - rightCrop, roiMat.rows());
			roiMat = new Mat(roiMat, roi);
		}
		Bitmap roiBitmap = MatBitmapConverter.toBitmapRgb565(roiMat);
		destBitmap = MatBitmapConverter.toBitmapRgb565(destMat);
		// similarity stays 0 for the first crop of a label, so that crop only becomes the
		// reference and is not queued.
		double similarity = 0.0;
		if (roiBitmap.getWidth() > 10) {
			if (side.equals("left")) {
				if (lastLeft != null) {
					similarity = imageMatcher.similarityExact(roiBitmap, lastLeft);
					if (similarity < similarityLimit) {
						lastLeft = roiBitmap;
						leftStillCount = 0;
					} else {
						leftStillCount += 1;
					}
				} else {
					lastLeft = roiBitmap;
					leftStillCount = 0;
				}
			}

			if (side.equals("right")) {
				if (lastRight != null) {
					similarity = imageMatcher.similarityExact(roiBitmap, lastRight);
					if (similarity < similarityLimit) {
						lastRight = roiBitmap;
						rightStillCount = 0;
					} else {
						rightStillCount += 1;
					}
				} else {
					lastRight = roiBitmap;
					rightStillCount = 0;
				}
			}

			if (side.equals("pop")) {
				if (lastPop != null) {
					similarity = imageMatcher.similarityExact(roiBitmap, lastPop);
					if (similarity < similarityLimit) {
						lastPop = roiBitmap;
						popStillCount = 0;
					} else {
						popStillCount += 1;
					}
				} else {
					lastPop = roiBitmap;
					popStillCount = 0;
				}
			}

			// A crop is queued when it resembles the reference: between 0.8 and 0.9999 it replaces
			// the reference with its count at 0, and at or above 0.9999 the count rises and
			// queuing stops once the count reaches 30.
			if (similarity > 0.8) {
				// Adds five design units of margin except for one service.
				int expectedW = (int) ((cardWidth + 5) * scale);
				if (serviceName.contains("Child_Wzcy")) {
					expectedW = (int) (cardWidth * scale);
				}
				Bitmap cropped = cropSecondRow(roiBitmap, expectedW, backgroundColor, destBitmap, rightCrop);
				if (cropped != null) {
					if (side.equals("left") && leftStillCount < 30) {
						// Offer comes before notify, so a consumer woken by waiting on the queue
						// finds the item already present.
						leftQueue.offer(cropped);
						synchronized (leftQueue) {
							leftQueue.notify();
						}
					}

					if (side.equals("right") && rightStillCount < 30) {
						rightQueue.offer(cropped);
						synchronized (rightQueue) {
							rightQueue.notify();
						}
					}

					if (side.equals("pop") && popStillCount < 30) {
						popQueue.offer(cropped);
						synchronized (popQueue) {
							popQueue.notify();
						}
					}
				} else {
					System.out.println("出牌为空");
				}
			}
			// destBitmap is recycled only inside this branch; roiBitmap may stay referenced as the
			// label's reference image.
			destBitmap.recycle();
		}
	}

	public void findCardContours(Mat src, Mat orig, String side) {
		try {
			System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// Only outer contours are kept, and straight segments are compressed to their
			// end points.
			Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				Iterator<MatOfPoint> iter = contours.iterator();
				int index = 0;

				while (iter.hasNext()) {
					MatOfPoint contour = iter.next();
					index++;
					double area = Imgproc.moments(contour).m00;
					// m00 is the contour area in pixels; smaller blobs are skipped before any size
					// checks.
					if (area > 1300.0) {
						Rect rect = Imgproc.boundingRect(contours.get(index - 1));
						boolean valid = false;
						if (serviceName.contains("Child_Hlmj")) {
							// For this service a box may be as tall as the whole region; for all
							// others it must be strictly shorter.
							if (rect.width > scale * 50 && rect.height > scale * 65 && rect.width < src.cols() && rect.height <= src.rows()) {
								valid = true;
							} else {
								valid = false;
							}
						} else if (rect.width > scale * 50 && rect.height > scale * 65 && rect.width < src.cols() && rect.height < src.rows()) {
							valid = true;
						} else {
							valid = false;
						}

						if (valid) {
							boolean keep = false;
							// Thresholds come from outArea entries 4, 5 and 7 in design units. For
							// the default services, a box passes with both minimum sizes and the
							// height cap, or with wideEnough alone.
							boolean tinyCard = rect.width > config.getOutArea()[4] * scale && rect.height > config.getOutArea()[5] * scale;
							boolean shortCard = rect.height < config.getOutArea()[7] * scale;
							boolean wideEnough = rect.width > src.cols() / threshold && rect.height > cardWidth * scale;
							int cropY = (int) (yOffset * scale);
							int cropX = (int) (1.0 * scale);
							// By default one scaled pixel is cut from the left and yOffset·scale
							// from the top.
							int cardW = rect.width - cropX;
							if (serviceName.contains("Child_Hlmj")) {
								keep = tinyCard;
								// Tall boxes on the right side are re-cut. If the mask pixel at
								// the box's left edge, at (y+height)/1.5, does not match 16777215,
								// scans for the first column and row move the cut inward.
								if (rect.height > scale * 104 && side.contains("right")) {
									Bitmap uprightBmp = MatBitmapConverter.toBitmapRgb565(src);
									int testPointY = (int) ((rect.y + rect.height) / 1.5);
									boolean isMatch = pixelScanner.isPixelMatch(uprightBmp, 16777215, rect.x, testPointY);
									if (!isMatch) {
										int tempX = pixelScanner.findFirstColumn(uprightBmp, testPointY);

										if (tempX > rect.x) {
											cropX = tempX - rect.x;
											cardW = rect.x + rect.width - tempX;
										}
										int tempY = pixelScanner.findFirstRow(uprightBmp, rect.x + rect.width - rightCrop);
										if (tempY > rect.y) {
											cropY = tempY - rect.y;
										}
										Log.e("RIGHTS",
												"x1=" + rect.x + ",x2=" + cropX + ",x3=" + tempX + "y1=" + rect.y
														+ ",y2=" + cropY + ",y3=" + tempY);
									}
								}
							} else if (tinyCard && shortCard || wideEnough) {
								keep = true;
							}

							if (keep) {
								// The matched contour is filled with 255 in every channel on the
								// mask, so the destination crop taken from src below is the filled
								// shape.
								Imgproc.drawContours(src, contours, index - 1, new Scalar(255.0, 255.0, 255.0), Imgproc.FILLED);
								// Example: scale 2, yOffset 5 and box (100,50,120,160) give the
								// card rect (102,60,118,150).
								Rect cardRect = new Rect(rect.x + cropX, rect.y + cropY, cardW, rect.height - cropY);
								Mat cardRoi = new Mat(orig, cardRect);
								enqueueCard(cardRoi, side, new Mat(src, cardRect));
								cardRoi.release();
							}
						}
					}
				}
			}
			// The matrices passed in are released here, after every contour has been handled.
			orig.release();
			hierarchy.release();
			src.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
		Log.e(logTag, "isLandscape=" + isLandscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// landscape is read on every pass, so setLandscape(false) ends the loop after the
			// current frame.
			while (landscape) {
				System.currentTimeMillis();
				// The sleep caps polling at roughly 25 passes per second.
				Thread.sleep(39);
				if (scale != 0.0) {
					if (sourceQueue.size() > 0) {
						synchronized (sourceQueue) {
							if (sourceQueue.size() > 0) {
								// Peek, scan and then poll, so producers never see the frame
								// removed while it is still being read.
								Bitmap polledBitmap = sourceQueue.peek();
								scanOutputs(polledBitmap, cropTop, cropBottom, cropLeft, cropRight, "out");
								sourceQueue.poll();
								outputWorker.recycleBitmap(polledBitmap);
							}
						}
					}
					continue;
				}
				// Reached only while scale is zero, which means no layout has been loaded yet.
				Log.e("没有获取到值", "virH=" + scale + ","
						+ config.getOutArea()[1] + "," + config.getServiceName());
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
