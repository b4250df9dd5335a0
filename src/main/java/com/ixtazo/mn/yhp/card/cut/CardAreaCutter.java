package com.ixtazo.mn.yhp.card.cut;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Consumes "out" frames. Each frame is split into pop, left and right regions, contours in each
 * are cut to card crops, and a region's crop is queued only while it has repeated for a short run
 * of frames.
 */
public class CardAreaCutter implements Runnable {
	/**
	 * Shared with other threads. run() holds this queue's lock while it processes a frame.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	protected int[] blackArea = new int[4];
	private String cutThreadName = "截取出牌区域线程";
	private String deviceModel = "";
	private boolean landscape = false;

	private ImageComparator imageMatcher = new ImageComparator();
	private int[] hsvRange = new int[7];
	private double frameScale = 0.0D;
	private double scale = 0.0D;
	private float cropLeft = 0.0F;
	private float cropTop = 0.0F;
	private float cropRight = 0.0F;
	private float minWidthRatio = 0.0F;
	private float cardHeight = 0.0F;
	private float minWidth = 0.0F;
	private float cropHeight = 0.0F;
	private double minCardWidth = 0.0D;
	private double minCardHeight = 0.0D;
	private double maxCardHeight = 0.0D;
	private float topOffset = 0.0F;
	/**
	 * Two crops count as the same frame only at similarity 0.9999 or above, so nearly any change
	 * resets a streak.
	 */
	private double similarityThreshold = 0.9999D;
	private int fillColor = 15131875;
	private int cutWidth = 0;

	private int paddingX = 1;
	/**
	 * Each region keeps its last crop and a count of consecutive matching crops. A crop is queued
	 * only while that count is 1 to 11.
	 */
	private Bitmap lastLeftFrame = null;
	private int leftStreak = 0;
	private Bitmap lastRightFrame = null;
	private int rightStreak = 0;
	private Bitmap lastPopFrame = null;
	private int popStreak = 0;

	private boolean cddModel = false;
	private int cardOffset = 0;
	private int mode = 0;

	private CopencvUtil opencv;
	private BitmapEdgeScanner imageCropper;
	private GameServiceBridge frameSender;

	public CardAreaCutter(Context context,Service service) {
		mode = UpdatePrefs.getOpenBlack(context);
		this.opencv = new CopencvUtil();
		this.deviceModel = ServiceStopper2.getContextSimpleName(context);
		this.imageCropper = new BitmapEdgeScanner();
		this.frameSender = new GameServiceBridge(context,service);
		if (this.deviceModel.contains("Child_Wl_Cdd")) {
			this.cddModel = true;
		}

	}

	/**
	 * Starts from a top band of cropHeight*scale. When the source is taller than threshold and
	 * wider than 6*minWidth*scale, a second piece found by edge search is joined onto it
	 * horizontally. If the first crop is null, null is returned.
	 */
	private Bitmap cutSecondRow(Bitmap sourceFrame, int threshold, int searchStartX, Bitmap bitmapFrame, int cutWidth,
			String type) {
		Bitmap resultBitmap = this.imageCropper.cropRect(sourceFrame, 0, 0, sourceFrame.getWidth() - 2,
				(int) (this.cropHeight * this.scale));
		if (resultBitmap != null) {
			int mathScaleHH = (sourceFrame.getHeight() > threshold && sourceFrame.getWidth() > this.minWidth * this.scale * 6.0D)
					? 1
					: 0;
			// Models containing this marker never get the second piece.
			if (this.deviceModel.contains("Child_Wl_CtService")) {
				mathScaleHH = 0;
			}

			if (mathScaleHH != 0) {
				int baseTop = (int) (this.topOffset * this.scale);
				int leftX;
				int rightX;
				// For "Child_Wl" models the left edge is fixed at 1 and only the right edge is
				// searched.
				if (this.deviceModel.contains("Child_Wl")) {
					rightX = this.imageCropper.findRightEdge(bitmapFrame, searchStartX, baseTop);
					leftX = 1;
				} else {
					leftX = this.imageCropper.findLeftEdge(bitmapFrame, searchStartX, baseTop);
					rightX = this.imageCropper.findRightEdge(bitmapFrame, searchStartX, baseTop);
				}

				System.out.println(
						"第二排：" + leftX + "," + rightX + ",cutW=" + cutWidth + ",top=" + baseTop + ",imgw="
								+ sourceFrame.getWidth() + ",ingh=" + sourceFrame.getHeight());
				// The second piece needs a span wider than minWidth*scale and rightX + 2 above
				// cutWidth. For example, minWidth 30 at scale 2 needs rightX - leftX > 60.
				if (leftX >= 0 && rightX != 0 && rightX - leftX > (int) (this.minWidth * this.scale)
						&& rightX - cutWidth + 2 > 0) {
					int bottomY = baseTop + (int) (this.cropHeight * this.scale);
					Bitmap firstRow = this.imageCropper.cropRect(sourceFrame, leftX, baseTop,
							rightX, bottomY);
					resultBitmap = this.imageMatcher.concatHorizontal(resultBitmap, firstRow);
					// Only the appended piece is released here. resultBitmap holds the joined
					// image.
					this.frameSender.recycleBitmap(firstRow);
				}
			}
		}

		return resultBitmap;
	}

	/**
	 * The three card-size limits are stored already multiplied by scaleFactor; for example, 40 at
	 * scale 1.5 becomes 60. The other lengths stay raw and are multiplied by scale where they are
	 * used.
	 */
	public void configure(double scaleFactor, double frameScale, float cropLeft, float cropTop,
			float cropRight, float cropHeight, float minWidth, float minWidthRatio,
			float cardHeight, float topOffset, int[] hsvRange, int cutWidth, int minCardWidth, int minCardHeight, int cardHeight1,int cardOffset) {
		this.scale = scaleFactor;
		this.frameScale = frameScale;
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.cropRight = cropRight;
		this.cropHeight = cropHeight;
		this.minWidthRatio = minWidthRatio;
		this.cardHeight = cardHeight;
		this.minWidth = minWidth;
		this.topOffset = topOffset;
		this.hsvRange = hsvRange;
		this.cutWidth = cutWidth;

		this.minCardWidth = minCardWidth * scaleFactor;
		this.minCardHeight = minCardHeight * scaleFactor;
		this.maxCardHeight = cardHeight1 * scaleFactor;
		this.cardOffset = cardOffset;
		System.out.println("ThsgReadT_pdks=virH=" + scaleFactor);
	}

	/**
	 * The same rect is cut from both mats so contour positions found in um line up with bmpFrame.
	 */
	public void processRegion(int x, int y, int width, int height, Mat um, Mat bmpFrame, String type) {
		Rect rect = new Rect(x, y, width, height);
		Mat roi1 = new Mat(bmpFrame, rect);
		Mat roi2 = new Mat(um, rect);
		processContours(roi2, roi1, type);
		roi1.release();
		roi2.release();
	}

	public void processFrame(Bitmap sourceFrame, float cropTop, float cropHeight, float cropLeft, String type) {
		try {
			System.currentTimeMillis();
			Bitmap resizedBitmap = sourceFrame;
			// In mode 1 the frame is first cut using blackArea[0] and blackArea[3], before the
			// ratio crop.
			if (this.mode == 1
					&& (this.blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
				resizedBitmap = this.imageCropper.cropRectSafe(sourceFrame, this.blackArea[0], 0, this.blackArea[3],
						sourceFrame.getHeight());
			}

			Bitmap roiBitmap = this.imageCropper.cropByRatio(resizedBitmap, cropLeft,
					cropTop, 0.0F, cropHeight);
			Mat bmpFrame = MatBitmapConverter.toMat(roiBitmap);
			Mat um = new Mat();
			// Only "out" runs the HSV step. run() always passes "out".
			if (type.equals("out")) {
				this.opencv.jniImageOutHsvCom(bmpFrame.getNativeObjAddr(), um.getNativeObjAddr(),
						this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4],
						this.hsvRange[5], this.hsvRange[6], 1400);
			}

			if (um.cols() > 0 && um.rows() > 0) {
				// Region sizes derive from bmpFrame.cols() and bmpFrame.rows(). For values 900 and 600:
				// pop is x=200, w=500, h=375; left is y=200, w=473, h=400; right is x=428, y=200,
				// w=461, h=400. All three stay inside the frame.
				int leftRegionTopY = (int) (bmpFrame.rows() / 3.0F);
				int rightRegionLeftX = (int) (bmpFrame.cols() / 2.1F);
				int rightRegionTopY = (int) (bmpFrame.rows() / 3.0F);
				int popRegionLeftX = (int) (bmpFrame.cols() / 4.5D);
				int popRegionHeight = (int) (bmpFrame.rows() / 1.6F);
				this.processRegion(popRegionLeftX, 0, (int) (bmpFrame.cols() / 1.8F), popRegionHeight,
						um, bmpFrame, "pop");
				this.processRegion(0, leftRegionTopY, (int) (bmpFrame.cols() / 1.9F),
						bmpFrame.rows() - leftRegionTopY, um, bmpFrame, "left");
				this.processRegion(rightRegionLeftX, rightRegionTopY,
						(int) (bmpFrame.cols() / 1.95D), bmpFrame.rows() - rightRegionTopY, um,
						bmpFrame, "right");
			} else {
				// With no result, every streak restarts, so the next match counts from zero.
				this.leftStreak = 0;
				this.rightStreak = 0;
				this.popStreak = 0;
			}

			// Only the ratio crop is released here. The queued source frame is released by run().
			roiBitmap.recycle();
			bmpFrame.release();
			um.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * If um.cols() exceeds cutWidth by more than 10, cutWidth is taken off its first size. For
	 * "Child_Wl" crops below 80*scale, 18*scale is taken off instead, and only when above
	 * 70*scale.
	 */
	public void processCard(Mat um, String type, Mat bmpFrame) {
		double innerSimilarity = 0.0D;
		if (this.cutWidth > 0) {
			if (um.cols() - this.cutWidth <= 10) {
				;
			} else {
				boolean nextCase = true;
				Rect rect;
				if (this.deviceModel.contains("Child_Wl") && um.cols() < this.scale * 80.0D) {
					if (um.cols() > this.scale * 70.0D) {
						rect = new Rect(0, 0, um.cols() - (int) (this.scale * 18.0D), um.rows());
						um = new Mat(um, rect);
						bmpFrame = new Mat(bmpFrame, rect);
					}

					nextCase = false;
				}

				if (nextCase) {
					rect = new Rect(0, 0, um.cols() - this.cutWidth, um.rows());
					um = new Mat(um, rect);
					bmpFrame = new Mat(bmpFrame, rect);
				}
			}
		}

		Bitmap resultBitmap = MatBitmapConverter.toBitmapRgb565(um);
		Bitmap fillBitmap = MatBitmapConverter.toBitmapRgb565(bmpFrame);

		// Crops 10 wide or less are dropped without touching any streak.
		if (resultBitmap.getWidth() > 10) {
			// count how many consecutive frames of a region stayed unchanged
			if (type.equals("left")) {
				if (this.lastLeftFrame == null) {
					this.leftStreak = 0;
				} else {
					innerSimilarity = this.imageMatcher.similarityExact(resultBitmap, this.lastLeftFrame);
					if (innerSimilarity < this.similarityThreshold) {
						this.leftStreak = 0;
					} else {
						++this.leftStreak;
					}
				}

				// The new crop becomes the comparison base even when the streak was reset.
				this.lastLeftFrame = resultBitmap;
			} else if (type.equals("right")) {
				if (this.lastRightFrame == null) {
					this.rightStreak = 0;
				} else {
					innerSimilarity = this.imageMatcher.similarityExact(resultBitmap, this.lastRightFrame);
					if (innerSimilarity < this.similarityThreshold) {
						this.rightStreak = 0;
					} else {
						++this.rightStreak;
					}
				}

				this.lastRightFrame = resultBitmap;
			} else if (type.equals("pop")) {
				if (this.lastPopFrame == null) {
					this.popStreak = 0;
				} else {
					innerSimilarity = this.imageMatcher.similarityExact(resultBitmap, this.lastPopFrame);
					if (innerSimilarity < this.similarityThreshold) {
						this.popStreak = 0;
					} else {
						++this.popStreak;
					}
				}

				this.lastPopFrame = resultBitmap;
			}

			// A region's first crop has similarity 0 and is never sent. Queueing also needs a
			// streak of 1 to 11, so a crop goes out on the 1st through 11th repeat and then stops
			// until the region changes.
			if (innerSimilarity > 0.8D) {
				// The height threshold is (cardHeight + 5) * scale; for example, cardHeight 60 at
				// scale 2 gives 130.
				Bitmap processedFrame = this.cutSecondRow(resultBitmap, (int) ((this.cardHeight + 5.0F) * this.scale),
						15131875, fillBitmap, this.cutWidth, type);
				if (processedFrame != null) {
					if (type.equals("left")) {
						if (this.leftStreak < 12 && this.leftStreak > 0) {
							leftQueue.offer(processedFrame);
						}
					} else if (type.equals("right")) {
						if (this.rightStreak < 12 && this.rightStreak > 0) {
							rightQueue.offer(processedFrame);
						}
					} else if (type.equals("pop")) {
						if (this.popStreak < 12 && this.popStreak > 0) {
							popQueue.offer(processedFrame);
						}
					}
				} else {
					System.out.println("出牌为空");
				}
			}

			fillBitmap.recycle();
		}

	}


	/**
	 * Contours with contourData.m00 above 1300 whose rect also exceeds 50*scale and 65*scale are
	 * checked against two size windows. Those passing either window are cut and handed to
	 * processCard. Both input mats are released at the end.
	 */
	public void processContours(Mat c_mat, Mat mat, String d_type) {
		try {
			System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(c_mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			boolean tmp_flag;
			int ii;
			double contourArea11;
			double cup_min_w2;
			if (contours.size() > 0) {

				int it_index = 0;
				Iterator<MatOfPoint> it = contours.iterator();

				while(it.hasNext()) {
					MatOfPoint c = it.next();
					tmp_flag = true;
					// it_index runs one ahead, so contours.get(it_index - 1) is the contour just
					// read.
					++it_index;
					ii = 1;
					Moments contourData = Imgproc.moments(c);
					contourArea11 = contourData.m00;
					cup_min_w2 = contourData.m10;
					contourArea11 = contourData.m01;
					cup_min_w2 = contourData.m00;
					// skip contours with a small area
					if (cup_min_w2 > 1300.0D) {
						cup_min_w2 = Imgproc.boundingRect(contours.get(it_index - 1)).width;
						contourArea11 = Imgproc.boundingRect(contours.get(it_index - 1)).height;
						if (cup_min_w2 > this.scale * 50.0D && contourArea11 > this.scale * 65.0D) {
							double minSize = this.minCardWidth;
							double minHeight = this.minCardHeight;
							double maxHeight = this.maxCardHeight;
							ii = Imgproc.boundingRect(contours.get(it_index - 1)).width > minSize && Imgproc.boundingRect(contours.get(it_index - 1)).height > minHeight && Imgproc.boundingRect(contours.get(it_index - 1)).height < maxHeight ? 1 : 0;
							tmp_flag = Imgproc.boundingRect(contours.get(it_index - 1)).width > this.minWidthRatio * this.scale && Imgproc.boundingRect(contours.get(it_index - 1)).height > this.cardHeight * this.scale;
							// A contour is kept if either window matches.
							if (ii == 0 && !tmp_flag) {
								continue;
							}

							// The cut moves the rect's b by cardOffset*scale and its a by
							// paddingX*scale, and shortens d by the same offset. For example,
							// cardOffset 10 at scale 2 moves b by 20 and shortens d by 20.
							int cutCy = (int) (cardOffset*this.scale);
							int cutCx = (int) (this.paddingX * this.scale);
							int cutHeight = (int) (cardOffset * this.scale);
							cutHeight = (int) (Imgproc.boundingRect(contours.get(it_index - 1)).height - cutHeight);

							// For "Child_Wl_" models with a card-height match, the height is fixed
							// to cropHeight*scale. Rects at b == 0 then start at d - 126*scale,
							// but only if that value is not negative.
							if(tmp_flag && this.deviceModel.contains("Child_Wl_")) {
								cutHeight = (int) (this.scale * cropHeight);
								if(Imgproc.boundingRect(contours.get(it_index - 1)).y == 0) {
									int shiftedTop = Imgproc.boundingRect(contours.get(it_index - 1)).height - (int) (this.scale * 126.0);
									if (shiftedTop >= 0)
										cutCy = shiftedTop;
								}
							}


							Rect rect = new Rect(Imgproc.boundingRect(contours.get(it_index - 1)).x + cutCx,
									Imgproc.boundingRect(contours.get(it_index - 1)).y + cutCy,
									Imgproc.boundingRect(contours.get(it_index - 1)).width - cutCx,
									cutHeight);
							// The crop of mat goes in as processCard's first argument, so
							// similarity and queued images come from mat.
							Mat mat02 = new Mat(mat, rect);
							Mat mat022 = new Mat(c_mat, rect);
							processCard(mat02, d_type, mat022);
							mat02.release();
							mat022.release();
						}
					}
				}
			}
			c_mat.release();
			mat.release();
			hierarchy.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * blackArea becomes the very array MyApp.valuesX, so later writes there are seen here. run()
	 * keeps looping only while landscape is true.
	 */
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		this.blackArea = MyApp.valuesX;
		Log.e(cutThreadName, "isLandscape=" + landscape + ",black_area=" + this.blackArea[0]);
	}



	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

		try {
			// The flag is checked about every 30 ms. If run() starts before setLandscape(true), it
			// returns at once.
			while(this.landscape) {
				System.currentTimeMillis();
				Thread.sleep(30L);
				if (outQueue.size() > 0) {
					synchronized(outQueue) {
						if (outQueue.size() > 0) {
							// The frame is peeked, processed, then polled and released, all under
							// the lock, so it stays queued while in use.
							Bitmap bitmap = outQueue.peek();
							this.processFrame(bitmap, this.cropTop, this.cropRight, this.cropLeft, "out");
							outQueue.poll();
							this.frameSender.recycleBitmap(bitmap);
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
