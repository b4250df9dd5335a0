/*
 * Crops the played-card area out of frames from outFrameQueue and sorts the cards into three
 * positions. run wakes every 30 ms while landscape is true and passes each frame to processFrame.
 * processFrame can trim the black border, crops the frame by ratio and makes an HSV mask, then
 * splits it into overlapping "pop", "left" and "right" regions. For each region, scanContours
 * crops the contours that are big enough, and processCard compares each crop with the last crop of
 * the same region to keep a streak count. Steady crops are built by findSecondRow and offered to
 * the left, right or pop queue. Streaks, last crops and black-area bounds are fields that persist
 * across frames.
 */
package com.ixtazo.mn.yhp.cardreader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutCardReader implements Runnable {

	private static Queue<Bitmap> outFrames = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftFrames = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightFrames = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popFrames = BitmapQueues.popQueue;

	/**
	 * Copied from MyApp.valuesX in setLandscape; index 0 is the left x and index 3 the width
	 * passed to cropRectSafe.
	 */
	protected int[] blackArea = new int[4];


	private String tag = "截取出牌区域线程";
	private String config = "";

	private boolean landscape = false;
	private ImageComparator matcher = new ImageComparator();
	private int[] hsvRange = new int[7];
	private double virtualW = 0;
	private double scale = 0;
	private float cropRatio = 0;
	private float cropStartX = 0;
	private float cropStartY = 0;
	private float topMargin = 0;
	private float cardHeight = 0;
	private float cardWidthLimit = 0;
	private float cutHeight = 0;
	private double minLeftX = 0;
	private double minRightX = 0;
	private double maxRightX = 0;
	private float topY = 0;

	private double matchThreshold = 0.9999;
	/**
	 * Colour value that findLeftEdge and findRightEdge use when they search the mask.
	 */
	private int bgColor = 15131875;

	private int cutWidth = 0;
	/**
	 * A fixed left inset of one unit, scaled in scanContours.
	 */
	private int offsetX = 1;

	private Bitmap lastLeft = null;
	private int leftStreak = 0;

	private Bitmap lastRight = null;
	private int rightStreak = 0;

	private Bitmap lastPop = null;
	private int popStreak = 0;
	private boolean isChildWl = false;
	private int offset = 0;
	private CopencvUtil cvUtil;
	private int screenDensity = 0;
	private BitmapEdgeScanner cropper;
	private GameServiceBridge sender;

	public OutCardReader(Context context, Service servic) {
		screenDensity = UpdatePrefs.getOpenBlack(context);
		cvUtil = new CopencvUtil();
		config = ServiceStopper2.getContextSimpleName(context);
		cropper = new BitmapEdgeScanner();
		sender = new GameServiceBridge(context, servic);
		if (config.contains("Child_Wl_Cdd")) {
			isChildWl = true;
		}
	}

	// Crops the first row of cards and, when a second row is found below it, appends that row beside it.
	private Bitmap findSecondRow(Bitmap source, int cardH, int bgColor, Bitmap hsvImage, int maxRight, String pos) {
		// The first row is cutHeight × scale tall and trims 2 pixels from the right. A second row
		// is added only when the crop is taller than cardH and wider than 6 card widths, the
		// config is not excluded, and the edges found from topY × scale enclose more than one card
		// width.
		int width = source.getWidth();
		int height = source.getHeight();

		int bottomY = (int) (cutHeight * scale);

		Bitmap result = cropper.cropRect(source, 0, 0, width - 2, bottomY);

		if (result != null) {
			boolean valid = height > cardH && width > cardWidthLimit * scale * 6;

			if (!config.contains("Child_Wl_CtService")) {

				if (valid) {
					int startY = (int) (topY * scale);
					int left = 1;
					int right = 0;
					// For this config, left stays at 1 and only the right edge is searched.
					if (config.contains("Child_Wl")) {
						right = cropper.findRightEdge(hsvImage, bgColor, startY);
					} else {
						left = cropper.findLeftEdge(hsvImage, bgColor, startY);
						right = cropper.findRightEdge(hsvImage, bgColor, startY);
					}
					
					System.out.println("第二排：" + left + "," + right + ",cutW=" + maxRight + ",top=" + startY + ",imgw="
							+ width + ",ingh=" + height);
					if (left >= 0 && right != 0) {
						boolean widthValid = (right - left) > (int) (cardWidthLimit * scale);

						// Needs the right edge to reach at least maxRight minus 2.
						boolean rightValid = (right - maxRight + 2) > 0;

						if (widthValid && rightValid) {
							int posTop = startY;

							int posBot = posTop + (int) (cutHeight * scale);
							Bitmap added = cropper.cropRect(source, left, posTop, right, posBot);
							// The second row is joined beside the first, and the separate crop is
							// then recycled.
							result = matcher.concatHorizontal(result, added);
							sender.recycleBitmap(added);
						}
					}
				}

			}

		}

		return result;
	}

	public void setCaptureParams(double scale, double virtualW, float cropRatio, float cropStartX, float cropStartY,
			float cutHeight, float cardWidthLimit, float topMargin, float cardHeight, float topY, int[] hsvRange,
			int cutWidth, int minLeftXUnits, int minRightXUnits, int maxRightXUnits, int offset) {
		this.scale = scale;
		this.virtualW = virtualW;
		this.cropRatio = cropRatio;
		this.cropStartX = cropStartX;
		this.cropStartY = cropStartY;
		this.cutHeight = cutHeight;
		this.cardWidthLimit = cardWidthLimit;
		this.topMargin = topMargin;
		this.cardHeight = cardHeight;
		this.topY = topY;
		this.hsvRange = hsvRange;
		this.cutWidth = cutWidth;
		// These three limits are stored in pixels, as units times scale.
		this.minLeftX = minLeftXUnits * scale;
		this.minRightX = minRightXUnits * scale;
		this.maxRightX = maxRightXUnits * scale;
		this.offset = offset;
		System.out.println("ThsgReadT_pdks=" + "virH=" + scale);
	}

	public void processRegion(int x, int y, int w, int h, Mat hsv, Mat bgr, String label) {
		Rect regionRect = new Rect(x, y, w, h);
		Mat bgrCrop = new Mat(bgr, regionRect);
		Mat hsvCrop = new Mat(hsv, regionRect);
		scanContours(hsvCrop, bgrCrop, label);

		bgrCrop.release();
		hsvCrop.release();
	}

	/**
	 * run passes cropStartX as top, cropStartY as bottom and cropRatio as left.
	 */
	public void processFrame(Bitmap mainRegion, float top, float bottom, float left, String label) {
		try {
			long time = System.currentTimeMillis();
			Bitmap resized = mainRegion;
			if (screenDensity == 1) {
				// Border trimming happens only in black mode, and only when this reader or the
				// shared values show a border.
				if (blackArea[0] > 0 || MyApp.valuesX[2] > 0) {
					resized = cropper.cropRectSafe(mainRegion, blackArea[0], 0, blackArea[3], mainRegion.getHeight());
				} 
			}

			Bitmap mainCody = cropper.cropByRatio(resized, left, top, 0, bottom);

			Mat src = MatBitmapConverter.toMat(mainCody);
			Mat hsv = new Mat();
			// Only the "out" label makes a mask; for any other label the mask stays empty and the
			// streaks reset.
			if (label.equals("out")) {
				cvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), hsv.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
						hsvRange[4], hsvRange[5], hsvRange[6], 1400);
			}
			if (hsv.cols() > 0 && hsv.rows() > 0) {

				// For a 1000×600 source: left is (0,200,526,400), right is (476,200,512,400) and
				// pop is (222,0,555,375), so the regions overlap.
				Rect leftRect = new Rect(0, (int) (src.rows() / 3f), (int) (src.cols() / 1.9f),
						src.rows() - (int) (src.rows() / 3f));

				Rect rightRect = new Rect((int) (src.cols() / 2.1f), (int) (src.rows() / 3f), (int) (src.cols() / 1.95),
						src.rows() - (int) (src.rows() / 3f));

				Rect popRect = new Rect((int) (src.cols() / 4.5), 0, (int) (src.cols() / 1.8f), (int) (src.rows() / 1.6f));

				processRegion(popRect.x, popRect.y, popRect.width, popRect.height, hsv, src, "pop");
				processRegion(leftRect.x, leftRect.y, leftRect.width, leftRect.height, hsv, src, "left");
				processRegion(rightRect.x, rightRect.y, rightRect.width, rightRect.height, hsv, src, "right");

			}else {
				leftStreak=0;
				rightStreak=0;
				popStreak=0;
			}

			// The converted crop is recycled here; the input bitmap is recycled by run.
			mainCody.recycle();
			src.release();
			hsv.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * When cutWidth is set and the crop is more than 10 pixels wider than it, cutWidth is taken
	 * off the right. For configs with "Child_Wl" and crops narrower than 80 × scale, 18 × scale is
	 * trimmed instead, and only above 70 × scale; with scale 1, a width of 75 becomes 57.
	 */
	public void processCard(Mat bgr, String label, Mat hsv) {
		Mat croppedBgr = bgr;
		Mat croppedHsv = hsv;
		if (cutWidth > 0 && (bgr.cols() - cutWidth) > 10) {
			boolean isSmallSp = false;
			if (config.contains("Child_Wl") && bgr.cols() < (80 * scale)) {
				if (bgr.cols() > (70 * scale)) {
					Rect rect = new Rect(0, 0, bgr.cols() - (int) (18 * scale), bgr.rows());
					croppedBgr = new Mat(bgr, rect);
					croppedHsv = new Mat(hsv, rect);
				}
				isSmallSp = false;
			} else {
				isSmallSp = true;
			}
			if (isSmallSp) {
				Rect rect = new Rect(0, 0, croppedBgr.cols() - cutWidth, croppedBgr.rows());
				croppedBgr = new Mat(croppedBgr, rect);
				croppedHsv = new Mat(croppedHsv, rect);
			}
		}

		Bitmap bgrCardBitmap = MatBitmapConverter.toBitmapRgb565(croppedBgr);
		Bitmap hsvCardBitmap = MatBitmapConverter.toBitmapRgb565(croppedHsv);
		double similarity = 0;
		// Crops 10 pixels wide or less are skipped, and they leave the streaks unchanged.
		if (bgrCardBitmap.getWidth() > 10) {

			if (label.equals("left")) {

				if (lastLeft == null) {
					leftStreak = 0;
				} else {
					similarity = matcher.similarityExact(bgrCardBitmap, lastLeft);
					if (similarity < matchThreshold) {
						leftStreak = 0;
					} else {
						leftStreak++;
					}
				}
				// The new crop is kept as the reference for the next frame of this region, so it
				// is not recycled.
				lastLeft = bgrCardBitmap;
			} else if (label.equals("right")) {
				if (lastRight == null) {
					rightStreak = 0;
				} else {
					similarity = matcher.similarityExact(bgrCardBitmap, lastRight);
					if (similarity < matchThreshold) {
						rightStreak = 0;
					} else {
						rightStreak++;
					}
				}

				lastRight = bgrCardBitmap;

			} else if (label.equals("pop")) {
				if (lastPop == null) {
					popStreak = 0;
				} else {
					similarity = matcher.similarityExact(bgrCardBitmap, lastPop);
					if (similarity < matchThreshold) {
						popStreak = 0;
					} else {
						popStreak++;
					}
				}
				lastPop = bgrCardBitmap;
			}

			// The first crop of a region scores 0, so it is never queued.
			if (similarity > 0.8) {
				Bitmap result = findSecondRow(bgrCardBitmap, (int) ((cardHeight + 5) * scale), bgColor, hsvCardBitmap,
						cutWidth, label);
				if (result != null) {
					if (label.equals("left")) {
						// Only streaks from 1 to 11 queue a frame, so a region that stays
						// unchanged for 12 or more frames stops being queued.
						if (leftStreak < 12 && leftStreak > 0) {
							leftFrames.offer(result);
						}
					} else if (label.equals("right")) {
						if (rightStreak < 12 && rightStreak > 0) {
							rightFrames.offer(result);
						}
					} else if (label.equals("pop")) {
						if (popStreak < 12 && popStreak > 0) {
							popFrames.offer(result);
						}
					}
				} else {
					System.out.println("出牌为空");
				}
			}

			hsvCardBitmap.recycle();
		}
	}

	/**
	 * Keeps outer contours with an area above 1300 and a box larger than 50 × 65 scaled pixels. A
	 * box passes either the min/max limits from setCaptureParams or the topMargin and cardHeight
	 * test.
	 */
	public void scanContours(Mat hsv, Mat bgr, String label) {
		try {
			long time = System.currentTimeMillis();

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(hsv, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			int index = 0;
			if (contours.size() > 0) {
				for (MatOfPoint c : contours) {
					index++;

					Moments moments = Imgproc.moments(c);

					if (moments.m00 > 1300) {
						Rect rect = Imgproc.boundingRect(contours.get(index - 1));
						if (rect.width > 50 * scale && rect.height > 65 * scale) {

							boolean cx = rect.width > minLeftX && rect.height > minRightX &&
									(rect.height < maxRightX);

							boolean lx = rect.width > topMargin * scale && rect.height > cardHeight * scale;

							boolean valid = (cx || lx);

							if (valid) {
								int offsetTop = (int) (offset * scale);
								int offsetLeft = (int) (offsetX * scale);
								// The offset moves the top down and also cuts the same amount from
								// the height, so the crop stays inside the box.
								int cutBot = (int) (offset * scale);
								int height2 = rect.height - cutBot;

								// For lx matches under configs with "Child_Wl_", the height is
								// fixed at cutHeight × scale. A box that touches the top starts
								// 126 × scale above its bottom; with scale 1 and a height of 200,
								// offsetTop is 74.
								if (lx && config.contains("Child_Wl_")) {
									height2 = (int) (cutHeight * scale);
									if (rect.y == 0) {
										int yk = rect.height - (int) (126 * scale);
										if (yk >= 0) {
											offsetTop = yk;

										}
									}
								}

								Rect cardBgr = new Rect(rect.x + offsetLeft, rect.y + offsetTop,
										rect.width - offsetLeft, height2);
								Mat bgrCard = new Mat(bgr, cardBgr);
								Mat hsvCard = new Mat(hsv, cardBgr);
								processCard(bgrCard, label, hsvCard);
								bgrCard.release();
								hsvCard.release();
							}
						}
					}
				}
			}

			bgr.release();
			hierarchy.release();
			hsv.release();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This copies the reference to MyApp.valuesX, so the values must be measured before this call.
	 */
	public void setLandscape(boolean v) {
		landscape = v;
		blackArea = MyApp.valuesX;
		Log.e(tag, "isLandscape=" + v + ",black_area=" + blackArea[0]);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		// The try wraps the whole loop, so any exception ends this thread's polling, whereas
		// HandCardReader catches inside its loop.
		try {
			while (landscape) {
				long rt = System.currentTimeMillis();
				Thread.sleep(30);

				if (outFrames.size() > 0) {
					synchronized (outFrames) {
						if (outFrames.size() > 0) {
							Bitmap bitmap = outFrames.peek();
							processFrame(bitmap, cropStartX, cropStartY, cropRatio, "out");
							outFrames.poll();
							sender.recycleBitmap(bitmap);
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
