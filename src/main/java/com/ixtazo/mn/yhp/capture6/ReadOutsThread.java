/*
 * Runs a polling loop that takes captured frames from a shared queue, cuts up to three configured
 * sub-regions (left, right, pop) out of each frame, finds large coloured blobs in them and pushes
 * cropped images of those blobs onto per-side output queues. Data flows from run to
 * processOutFrame (ratio crop and native HSV threshold), then cropRegion, detectRegions (contour
 * filtering), processSideFrame (stability check) and trimSecondRow (row stitching).
 * setRegionConfig must be called first, because it fills the scale, HSV range and size limits that
 * every later step reads, and run skips frames while scale is zero. Per-side state (last bitmap
 * and match streak) persists between frames, so an image is emitted only after it has repeated.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.detect.ContourScanner;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class ReadOutsThread implements Runnable {
	/**
	 * Shared with other threads through BitmapQueues; run locks on this queue while it takes a
	 * frame.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;

	/**
	 * Output queues for the left and right regions; processSideFrame offers stitched images to
	 * them.
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;

	/**
	 * Output queue for the pop region, filled the same way as the side queues.
	 */
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	/**
	 * Used only when orientation is 1: element 0 and element 3 are passed to cropRect as the
	 * horizontal limits of the pre-crop.
	 */
	protected int[] cropBounds = new int[4];

	/**
	 * Set by setRegionConfig; processOutFrame reads its first seven entries, so it must be filled
	 * before any frame is processed.
	 */
	private int[] hsvRange;
	private String logTag = "截取出牌区域线程";
	private String serviceName = "";
	/**
	 * Also the loop condition of run: the thread works only while this is true.
	 */
	private boolean landscape = false;
	private ImageComparator comparer = new ImageComparator();
	private CopencvUtil nativeUtil;

	private CardBean regionConfig = new CardBean();

	/**
	 * Pixels per config unit; every size limit taken from the config is multiplied by it. It stays
	 * 0 until setRegionConfig runs.
	 */
	private double scale = 0;
	private float cropX = 0, cropY = 0, cropWidth = 0, cropHeight = 0,
			rightLimit = 0, topLimit = 0, minWidth = 0, lineUnit = 0, extraUnit = 0;
	/**
	 * Row heights in pixels, for example a card height of 60 at scale 1.5 gives lineHeight 90.
	 */
	private int lineHeight = 0, extraHeight = 0;
	private float rowShift = 0;

	/**
	 * Similarity a region needs to count as unchanged from the previous frame.
	 */
	private double matchThreshold = 0.9999;
	/**
	 * Passed to trimSecondRow as the overlay colour for edge scanning; the constructor replaces it
	 * for one service.
	 */
	private int bgColor = 15131875;
	private int skipWidth = 0;

	/**
	 * Last bitmap seen per side and the count of consecutive frames matching it; processSideFrame
	 * uses the count to gate output.
	 */
	private Bitmap lastLeft=null;
	private int leftStreak=0;
	private Bitmap lastRight=null;
	private int rightStreak=0;
	private Bitmap lastPop=null;
	private int popStreak=0;
	private BitmapEdgeScanner cropper;


	private boolean twoRow = false;

	/**
	 * Config value that, scaled, shifts each accepted box downward in detectRegions.
	 */
	private int yOffset = 0;

	/**
	 * Read from preferences; the value 1 enables the horizontal pre-crop in processOutFrame.
	 */
	private int orientation = 0;

	public ReadOutsThread(Context context, Service service) {
		orientation = UpdatePrefs.getOpenBlack(context);
		nativeUtil = new CopencvUtil();

		serviceName = ServiceStopper2.getContextSimpleName(context);
		cropper = new BitmapEdgeScanner();
		if (serviceName.equals("Child_TtDdzService")) {
			bgColor = 15461355;
		}
	}

	/**
	 * Returns the first-row strip of firstImg with a second strip appended to its right. When the
	 * image is taller than firstRectH and wider than six card widths, the second strip is the
	 * second row, bounded by the edges where sideImg departs from overlayColor at rowTopOffset.
	 * Otherwise, when extraHeight exceeds 1, the band below the first row is appended. Returns
	 * null only if the first crop is null; an exception keeps whatever was stitched so far.
	 */
	private Bitmap trimSecondRow(Bitmap firstImg, int firstRectH, int overlayColor, Bitmap sideImg, int trailOffset) {
		boolean dualRow = false;
		if (firstImg.getHeight() > firstRectH) {
			if (firstImg.getWidth() > (minWidth * scale) * 6) {
				dualRow = true;
			}
		}
		Bitmap highlighted = cropper.cropRect(firstImg, 0, 0, firstImg.getWidth() - 2, lineHeight);
		if (highlighted != null) {
			try {
				if (dualRow) {

					// Vertical start of the second row, scaled from the config's two-row offset.
					int rowTopOffset = (int) (rowShift * scale);
					int contentStart = cropper.findLeftEdge(sideImg, overlayColor, rowTopOffset);
					int contentEnd = cropper.findRightEdge(sideImg, overlayColor, rowTopOffset);

					// For these services the left edge is fixed at 1 instead of scanned.
					if(serviceName.contains("Child_Wl")){
						contentStart=1;
					}
					System.out.println("第二排：" + contentStart + "," + contentEnd + "," + rowTopOffset + ",imgw=" + firstImg.getWidth() + ",ingh=" + firstImg.getHeight() + ",h=" + lineHeight);
					// Needs a found left edge, a nonzero right edge and a span wider than one
					// card; for example minWidth 40 at scale 1.5 requires more than 60 pixels.
					if (contentStart >= 0 && contentEnd != 0 && contentEnd - contentStart > (int) (minWidth * scale)) {
						int endCrop = contentEnd -trailOffset + 2;
						// If the trim pushes the end before the start, fall back to a 2-pixel
						// trim. For example contentStart 50, contentEnd 60 and trailOffset 30 give
						// endCrop 32, so endCrop becomes 58.
						if (endCrop - contentStart < 0) {
							endCrop = contentEnd - 2;
						}
						// The second row is appended only while the image extends below lineHeight
						// + rowTopOffset.
						int remainH = firstImg.getHeight() - (lineHeight + rowTopOffset);
						if (endCrop - contentStart > 0 && remainH > 0) {
							Bitmap secondRow = cropper.cropRect(firstImg, contentStart, rowTopOffset, endCrop, rowTopOffset + lineHeight);

							highlighted = comparer.concatHorizontal(highlighted, secondRow);
							// The concatenation replaces highlighted, and the separate strip is
							// recycled.
							comparer.recycleBitmap(secondRow);
						}
					}
				} else if (extraHeight > 1) {
					// Starts 3*scale pixels above the end of the first row and reaches extraHeight
					// below it.
					Bitmap padded = cropper.cropRect(firstImg, 0, lineHeight - (int) (scale * 3), firstImg.getWidth(), lineHeight + extraHeight);
					highlighted = comparer.concatHorizontal(highlighted, padded);
					comparer.recycleBitmap(padded);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return highlighted;
	}

	/**
	 * Clamps the rectangle to binarySrc and applies it to both mats. For example, with 400
	 * columns, startX 300 and cropW 150, endX is 450, so cropW becomes 99. detectRegions receives
	 * the colorSrc view first, and both views are released afterward.
	 */
	private void cropRegion(String direction, Mat colorSrc, Mat binarySrc, int startX, int startY, int cropW, int cropH) {
		int endX = startX + cropW;
		int endY = startY + cropH;
		try {
			// Handle boundary cases
			if (endX >= binarySrc.cols()) {
				cropW = binarySrc.cols() - startX - 1;
			}
			if (endY >= binarySrc.rows()) {
				cropH = binarySrc.rows() - startY - 1;
			}

			Rect cropRect = new Rect(startX, startY, cropW, cropH);
			Mat colorRoi = new Mat(colorSrc, cropRect);
			Mat binaryRoi = new Mat(binarySrc, cropRect);

			detectRegions(colorRoi, binaryRoi, direction);
			colorRoi.release();
			binaryRoi.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one frame: an optional horizontal pre-crop, a ratio crop, HSV thresholding into
	 * srcBinaryMat, then a scan of each enabled region. The four crop values are ratios for
	 * cropByRatioAlt; run supplies them from the config's out area.
	 */
	public void processOutFrame(Bitmap rawBitmap, float cropTop, float cropBottom, float cropLeft, float cropRight, String roiType) {
		System.currentTimeMillis();

		Bitmap currentBitmap = rawBitmap;
		// MyApp.valuesX is app-wide state; either value above zero triggers the pre-crop.
		if (orientation == 1 && (cropBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
			currentBitmap = cropper.cropRect(rawBitmap,
					cropBounds[0],
					0,
					cropBounds[3],
					rawBitmap.getHeight());
		}

		// Crop bitmap to ROI region
		Bitmap cropped = cropper.cropByRatioAlt(currentBitmap,
				cropLeft,
				cropTop,
				cropRight,
				cropBottom);
		Mat srcColorMat = MatBitmapConverter.toMat(cropped);
		Mat srcBinaryMat = new Mat();

		// Apply HSV threshold to detect colored pixels
		if (roiType.equals("out")) {
			if (serviceName.contains("Child_Dydg_dgsrService")
					|| serviceName.contains("Child_Dq_TsdgService")
					|| serviceName.contains("Child_DouqiWx_Cydg")
					|| serviceName.contains("Child_Dq_xtqfService")
					|| serviceName.contains("Child_Dq_Jzxlmj_tsdg28Service")) {
				nativeUtil.jniImageOutHsvCom(srcColorMat.getNativeObjAddr(), srcBinaryMat.getNativeObjAddr(),
						hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1450);
			} else {
				nativeUtil.jniImageOutHsvCom(srcColorMat.getNativeObjAddr(), srcBinaryMat.getNativeObjAddr(),
						hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1450);
			}
		}

		boolean detected = false;

		if (srcBinaryMat.cols() > 0 && srcBinaryMat.rows() > 0) {
			detected = true;
			int imgW = srcColorMat.cols();
			int imgH = srcColorMat.rows();

			// Each region array holds an enable flag at index 0 and divisors of the frame size at
			// indexes 1 to 4. A zero divisor gives x or y 0, or a height reaching the bottom. For
			// example imgW 900, imgH 600 and {1,3,0,2,0} give x 300, y 0, width 450 and height
			// 600.
			if (regionConfig.getRatios()[0] == 1) {
				int cropX = regionConfig.getRatios()[1] > 0 ? (int) (imgW / regionConfig.getRatios()[1]) : 0;
				int cropY = regionConfig.getRatios()[2] > 0 ? (int) (imgH / regionConfig.getRatios()[2]) : 0;
				int cropW = (int) (imgW / regionConfig.getRatios()[3]);
				int cropH = regionConfig.getRatios()[4] > 0 ? (int) (imgH / regionConfig.getRatios()[4]) : imgH - cropY;
				// The mask is passed as colorSrc, so contours are found on the mask while the
				// colour frame becomes the binarySrc view.
				cropRegion("left", srcBinaryMat, srcColorMat, cropX, cropY, cropW, cropH);
			}
			if (regionConfig.getSubRatios()[0] == 1) {
				int cropX = regionConfig.getSubRatios()[1] > 0 ? (int) (imgW / regionConfig.getSubRatios()[1]) : 0;
				int cropY = regionConfig.getSubRatios()[2] > 0 ? (int) (imgH / regionConfig.getSubRatios()[2]) : 0;
				int cropW = (int) (imgW / regionConfig.getSubRatios()[3]);
				int cropH = regionConfig.getSubRatios()[4] > 0 ? (int) (imgH / regionConfig.getSubRatios()[4]) : imgH - cropY;
				cropRegion("right", srcBinaryMat, srcColorMat, cropX, cropY, cropW, cropH);
			}
			if (regionConfig.getBlockInfo()[0] == 1) {
				int cropX = regionConfig.getBlockInfo()[1] > 0 ? (int) (imgW / regionConfig.getBlockInfo()[1]) : 0;
				int cropY = regionConfig.getBlockInfo()[2] > 0 ? (int) (imgH / regionConfig.getBlockInfo()[2]) : 0;
				int cropW = (int) (imgW / regionConfig.getBlockInfo()[3]);
				int cropH = regionConfig.getBlockInfo()[4] > 0 ? (int) (imgH / regionConfig.getBlockInfo()[4]) : imgH - cropY;
				cropRegion("pop", srcBinaryMat, srcColorMat, cropX, cropY, cropW, cropH);
			}
		}
		// With no mask all three streaks restart, so a region must repeat again before output
		// resumes.
		if (!detected) {
			leftStreak=0;
			rightStreak=0;
			popStreak=0;
		}

		// rawBitmap itself is recycled by run after this returns.
		cropped.recycle();
		srcColorMat.release();
		srcBinaryMat.release();
	}

	/**
	 * Copies config into regionConfig and caches the derived pixel values; until this runs, scale
	 * stays 0 and run ignores the queue.
	 */
	public void setRegionConfig(CardConfig config) {
		regionConfig.applyConfig(config);

		scale = regionConfig.getBmpInfo()[2];
		hsvRange = regionConfig.getOutArrHsv();

		cropX = regionConfig.getOutArea()[0];
		cropY = regionConfig.getOutArea()[1];
		cropWidth = regionConfig.getOutArea()[2];
		cropHeight = regionConfig.getOutArea()[3];
		rightLimit = regionConfig.getOutArea()[6];
		topLimit = regionConfig.getTwoOutArea()[1];

		lineUnit = regionConfig.getCardHeight();
		minWidth = regionConfig.getCardWidth();
		extraUnit = regionConfig.getScaleFactor();
		lineHeight = (int) (lineUnit * scale);
		extraHeight = (int) (extraUnit * scale);
		if (regionConfig.getPlayerInfo()[1] == 1) twoRow = true;
		// Right-hand columns trimmed from each region in processSideFrame and from the second row
		// in trimSecondRow.
		skipWidth = (int) (regionConfig.getCardInfo()[4] * scale);
		yOffset = regionConfig.getCardInfo()[5];

		rowShift = regionConfig.getTwoOutArea()[2];
	}

	/**
	 * Decides whether a region is stable enough to emit. A match at or above matchThreshold
	 * increments the side's streak; a weaker match, or no previous bitmap, resets it to 0. The new
	 * bitmap then becomes the previous one. Output happens only when similarity exceeds 0.8 and
	 * the streak is between 1 and 11, so a first appearance is held back and a region unchanged
	 * for 12 or more frames stops being sent.
	 */
	public void processSideFrame(Mat regionMat, String side, Mat matCrop) {
		boolean allowLogging=true;
		// For these services a region narrower than 85*scale keeps its full width.
		if (serviceName.contains("Child_Wl")){
			if(regionMat.cols()<85*scale){
				allowLogging =false;
			}
		}
		if(allowLogging) {
			if (skipWidth > 0) {
				// For example 300 columns, skipWidth 30 and minWidth*scale 60: 270 exceeds both 60
				// and 20*scale, so only the left 270 columns remain.
				if (regionMat.cols() - skipWidth > minWidth * scale && regionMat.cols() - skipWidth > 20 * scale) {
					Rect rect = new Rect(0, 0, regionMat.cols() - skipWidth, regionMat.rows());
					regionMat = new Mat(regionMat, rect);
				}
			}
		}
		Bitmap bitmap = MatBitmapConverter.toBitmapArgb8888(regionMat);
		Bitmap matBitmap = MatBitmapConverter.toBitmapArgb8888(matCrop);
		// Regions 12 pixels wide or less, or shorter than one row, are ignored without touching
		// the streaks.
		if (bitmap.getWidth() > 12 && bitmap.getHeight() >= lineHeight) {
			// Stays 0.01 when there is no previous bitmap, which fails the 0.8 test below.
			double matchRes=0.01;
			if (side.equals("left")) {
				if(lastLeft!=null) {
					matchRes=comparer.similarityExact(bitmap, lastLeft);
					if(matchRes>=matchThreshold){
						leftStreak++;
					}
					else{
						leftStreak=0;
					}
				}else{
					leftStreak=0;
				}

				// Stored even when nothing is emitted, so the next frame compares against this
				// one.
				lastLeft=bitmap;
			}
			else if (side.equals("right")) {
				if(lastRight!=null) {
					matchRes = comparer.similarityExact(bitmap, lastRight);
					if(matchRes>=matchThreshold){
						rightStreak++;
					}
					else{
						rightStreak=0;
					}
				}else{
					rightStreak=0;
				}
				lastRight=bitmap;
			}
			else if (side.equals("pop")) {
				if(lastPop!=null) {
					matchRes = comparer.similarityExact(bitmap, lastPop);
					if(matchRes>=matchThreshold){
						popStreak++;
					}
					else{
						popStreak=0;
					}
				}else{
					popStreak=0;
				}
				lastPop=bitmap;
			}
			if(matchRes>0.8){
				// The overlay colour and trailing trim passed here are bgColor and
				// skipWidth; trimSecondRow trims the right end of the second row by skipWidth
				// minus 2 pixels.
				Bitmap trimmed = trimSecondRow(bitmap, (int) ((topLimit+5.0f) * scale), bgColor, matBitmap, skipWidth);
				if (trimmed != null) {
					if (side.equals("left")) {
						// The second identical frame gives streak 1 and is queued; the twelfth
						// consecutive match gives 12 and is dropped.
						if(leftStreak<12&&leftStreak>0){
							leftQueue.offer(trimmed);
						}
					}
					else if (side.equals("right")) {
						if(rightStreak<12&&rightStreak>0){
							rightQueue.offer(trimmed);
						}
					}
					else if (side.equals("pop")) {
						if(popStreak<12&&popStreak>0){
							popQueue.offer(trimmed);
						}
					}
				}
			}
			matBitmap.recycle();
		}
	}

	/**
	 * Keeps outer contours with area above 1300 and a box larger than 50 by 65 scaled pixels but
	 * smaller than the region, then applies the config size rules. Each accepted contour is filled
	 * white, and an inset crop of both mats goes to processSideFrame. Both input mats are released
	 * at the end.
	 */
	public void detectRegions(Mat colorRegion, Mat binaryRegion, String direction) {
		try {
			System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// Runs on the first argument, which processOutFrame arranges to be the HSV mask.
			Imgproc.findContours(colorRegion, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				// index counts the contours already read, so idx is the current contour's
				// position.
				int index = 0;
				Iterator<MatOfPoint> iterator = contours.iterator();
				while (iterator.hasNext()) {
					MatOfPoint matOfPoint = iterator.next();
					index++;
					Moments moment = Imgproc.moments(matOfPoint);
					double nY = moment.m00;
					if (nY > 1300.0) {
						int idx= index -1;
						MatOfPoint c=contours.get(idx);
						// Bounding box of the contour
						Rect rect = Imgproc.boundingRect(c);
						if (rect.width > 50 * scale && rect.height > 65 * scale && rect.width < colorRegion.cols() && rect.height < colorRegion.rows()) {
							boolean correct = true;
							// A box passes if it exceeds the outArea[4] and [5] minimums while
							// staying below the outArea[7] height, or if it exceeds rightLimit by
							// topLimit.
							boolean r2c = rect.width > regionConfig.getOutArea()[4] * scale && rect.height > regionConfig.getOutArea()[5] * scale;

							boolean r5c = rect.height < regionConfig.getOutArea()[7] * scale;
							boolean r4c = rect.width > rightLimit * scale && rect.height > topLimit * scale;
							int extraYOffset = (int) (yOffset * scale);
							int lhalf = (int) (1 * scale);
							int llw = rect.width - lhalf;
							if (rect.y == 0 && (rect.width > scale * 240&&!direction.contains("pop"))) {// a wide region at the top edge: recompute the vertical offset
								int llc = ContourScanner.measureRegion(colorRegion, rect, direction);
								// Only a measured offset of 1 to 19 pixels replaces the configured
								// one.
								if(llc>0&&llc<20) {
									extraYOffset = llc;
								}
							}
							if ((r2c && r5c) || r4c) {

							} else {
								correct = false;
							}

							if (correct) {
								if (direction.contains("left")) {
									// Rejects a narrow left-side box that starts in the right half
									// and reaches within 5 pixels of the right edge.
									Boolean bl = Boolean.valueOf(rect.width + rect.x >= (colorRegion.cols() - 5) && rect.x > (colorRegion.cols() / 2) && rect.width < 200 * scale);
									if (bl) {
										Log.e("左家出牌=", "区域交叠");
										Logger.writeLog("左家出牌-区域交叠");
										correct = false;
									}
								}
							}

							if (correct) {
								// The region is a view into the frame mask, so this white fill
								// also lands in the full mask that later regions of the same frame
								// are cut from.
								Imgproc.drawContours(colorRegion, contours, idx, new Scalar(255, 255, 255), Imgproc.FILLED);
								// For example at scale 2, a box at x 10 with width 100 becomes x
								// 12 and width 98. The top moves down by extraYOffset and the
								// height shrinks by the same amount, keeping the bottom fixed.
								Rect tRect = new Rect(rect.x + lhalf, rect.y + extraYOffset, llw, rect.height - extraYOffset);

								Mat subBinaryRoi = new Mat(binaryRegion, tRect);
								Mat subColorRoi = new Mat(colorRegion, tRect);
								processSideFrame(subBinaryRoi, direction, subColorRoi);
								subBinaryRoi.release();
							}
						}
					}
				}
			} else {
				// With no contours the side's previous bitmap is cleared, so the next detection
				// starts a fresh streak at 0.
				if(direction.contains("left"))lastLeft=null;
				else if(direction.contains("right"))lastRight=null;
				else if(direction.contains("pop"))lastPop=null;
			}
			binaryRegion.release();
			hierarchy.release();
			colorRegion.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting false ends run's loop after its current pass; run returns at once if this is false
	 * when it starts.
	 */
	public void setLandscape(boolean flag) {
		landscape = flag;
		Log.e(logTag, "isLandscape=" + landscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			while (landscape) {
				System.currentTimeMillis();
				// Polls about every 39 ms.
				Thread.sleep(39);
				if (scale == 0) {
					continue;
				}
				if (outQueue.size() > 0) {
					synchronized (outQueue) {
						if (outQueue.size() > 0) {
							// The frame is peeked, processed and only then polled, so it stays at
							// the head while the lock is held; it is removed and recycled even if
							// processing throws.
							Bitmap bitmap = outQueue.peek();
							try {
								processOutFrame(bitmap, cropY, cropHeight, cropX, cropWidth, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}

							outQueue.poll();

							comparer.recycleBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}

}
