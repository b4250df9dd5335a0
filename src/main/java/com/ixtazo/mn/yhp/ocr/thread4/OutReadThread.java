/*
 * Detects played cards in captured frames and hands cropped card strips to the recognition queues.
 * `run` takes each frame from `outFrameQueue`. `readOuts` crops the play area and builds an HSV
 * mask with a native call. `detectCards` finds large external contours and sorts each one as left,
 * right or pop by the x of its centroid. `processRegion` compares the region with the previous
 * image for the same position and counts consecutive near-identical frames. A cropped strip is
 * queued only while that count is between 2 and 11, so a steady image is sent a bounded number of
 * times. `configure` must run before frames arrive, since scale and card sizes start at zero.
 * `setLandscape(true)` starts the loop and takes `blackArea` from `MyApp.valuesX`.
 */
package com.ixtazo.mn.yhp.ocr.thread4;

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
 * 选牌和出牌区域识别，不需要ocr识别，用点模版匹配，将比较高相似度或者相同的截图保存，交给OcrThread中进行识别
 * 
 * */
public class OutReadThread implements Runnable {

	/**
	 * Frames are read from the out-frame queue; the other three queues are outputs that
	 * `OcrThread` polls.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;

	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;

	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	/**
	 * Indices 0 and 3 give the x and extent passed to `cropRectSafe` in `readOuts`; `setLandscape`
	 * replaces this array with `MyApp.valuesX`.
	 */
	protected int[] blackArea = new int[4];

	private String logTag = "pdk2出牌区域线程";

	private String gameTag = "";

	/**
	 * 是否横屏
	 */
	private boolean landscape = false;
	private ImageComparator imageMath = new ImageComparator();
	/**
	 * hsv值
	 */
	private int[] hsvParams = new int[7];

	private double offsetScale = 0.0d;

	private CopencvUtil cvUtil;
	private double scale = 0.0d;
	private BitmapEdgeScanner imageCropper;
	private float sampleX = 0;
	private float sampleY = 0;
	private float sampleW = 0;
	private float cardHeight = 0f;
	private float cardTop = 0;
	private float cardWidth = 0f;
	private float cardGap = 0f;

	private double minArea = 0;
	private double maxY = 0;
	private double maxX = 0;
	private float minRatio = 0f;
	/**
	 * 视为相同图片的相似度阈值
	 */
	private double matchThreshold = 0.9999;
	private GameServiceBridge cardSaver;
	/**
	 * This value is passed as the `left` argument to the edge finders in `cropOutRegion`.
	 */
	private int sameCardLimit = 15131875;
	private int leftCrop = 0;
	/**
	 * 轮廓左侧裁切修正
	 */
	private int rightCrop = 1;

	public OutReadThread(Context context, Service service) {
		openBlack = UpdatePrefs.getOpenBlack(context);

		cvUtil = new CopencvUtil();
		gameTag = ServiceStopper2.getContextSimpleName(context);
		imageCropper = new BitmapEdgeScanner();
		cardSaver = new GameServiceBridge(context, service);

	}

	/**
	 * 裁切出牌区域的牌型图
	 * 
	 * @param bitmap
	 * @param minHeight
	 * @param left
	 * @param gbit
	 * @param leftCrop
	 * @param position
	 * @return
	 */
	private Bitmap cropOutRegion(Bitmap bitmap, int minHeight, int left, Bitmap gbit,
			int leftCrop, String position) {
		Bitmap result = null;
		// With cardGap 60 and scale 2, h is 120 and h40 is 200. A 300×250 region is narrower than
		// 360 and taller than 200, so the first crop keeps 200 rows; otherwise only 120 rows are
		// kept.
		int h = (int) (cardGap * scale);
		int h40 = h + (int) (40 * scale);
		if (h40 < bitmap.getHeight() && bitmap.getWidth() < 180 * scale) {

			result = imageCropper.cropRect(bitmap, 0, 0,
					bitmap.getWidth() - 2, h40);

		} else {

			result = imageCropper.cropRect(bitmap, 0, 0,
					bitmap.getWidth() - 2, h);

		}

		if (result != null) {
			// A region taller than minHeight and wider than six card widths gets a second strip
			// appended to the right of the first.
			if (bitmap.getHeight() > minHeight && bitmap.getWidth() > cardWidth
					* scale * 6) {

				// `cright` is both the margin passed to the edge finders and the top row of the
				// second strip.
				int cright = (int) (minRatio * scale);
				int dx1, dx2;

				// Each game branch picks the strip's horizontal bounds. `dx1` = 1 starts it at the
				// left edge, and `dx2` = `gbit` width runs it to the right edge.
				if (gameTag.contains("Child_Qq_PdkService")) {

					if (!position.equals("right")) {
						dx2 = imageCropper.findRightEdge(gbit, left, cright);
						dx1 = 1;
					} else {
						dx1 = imageCropper.findLeftEdge(gbit, left, cright);
						dx2 = gbit.getWidth();

					}
				} else if (gameTag.contains("Child_Wl")
						|| gameTag.contains("Child_Jxqp")
						|| gameTag.contains("Child_Xymj")) {
					dx2 = imageCropper.findRightEdge(gbit, left, cright);
					dx1 = 1;
				} else if (gameTag.contains("Child_Xlsxmj_")) {

					if (!position.equals("right")) {
						dx2 = imageCropper.findRightEdge(gbit, left, cright);
						dx1 = 1;
					} else {
						dx1 = imageCropper.findLeftEdge(gbit, left, cright);
						dx2 = gbit.getWidth();
					}
				} else if (gameTag.contains("Child_Hggame")
						|| gameTag.contains("Child_Zhongzhi_")
						|| gameTag.contains("Child_TyDdzWx_PdkService")
						|| gameTag.contains("Child_JiuleWx_PdkService")) {

					dx2 = imageCropper.findRightEdge(gbit, left, cright);
					dx1 = 1;
				} else if (gameTag.contains("Child_GegePdkwx_PdkService")) {

					dx2 = imageCropper.findRightEdgeOffset20(gbit, left,
							(int) (4 * scale));
					dx1 = 1;
				} else if (gameTag.contains("Child_hlgc_PdkService")) {
					dx2 = imageCropper.findRightEdgeOffset20(gbit, left, cright);
					dx1 = 1;
				} else if (gameTag.contains("Child_Hzmj_PdkService")) {
					if (position.equals("right")) {
						dx1 = imageCropper.findLeftEdge(gbit, left, cright);
						dx2 = gbit.getWidth();
					} else {
						dx2 = imageCropper.findRightEdge(gbit, left, cright);
						dx1 = 1;
					}
				} else {
					dx1 = imageCropper.findLeftEdge(gbit, left, cright);
					dx2 = imageCropper.findRightEdge(gbit, left, cright);

				}

				// The strip is kept only if it is wider than one scaled card width, for example
				// more than 80 px with cardWidth 40 and scale 2.
				if (dx1 >= 0 && dx2 != 0 && dx2 - dx1 > (int) (cardWidth * scale)
						&& (dx2 - leftCrop + 2) > 0) {

					// The strip spans rows `cright` to `cright` + cardGap·scale. It is appended to
					// the right of the first crop and recycled once concatenated.
					Bitmap smat = imageCropper.cropRect(bitmap, dx1, cright, dx2,
							cright + (int) (cardGap * scale));
					result = imageMath.concatHorizontal(result, smat);
					cardSaver.recycleBitmap(smat);
				}
			}
		}

		return result;
	}

	/**
	 * 设置裁切值
	 * 
	 * @param virW
	 *            压缩比
	 * @param sZoom
	 *            图片缩放
	 * @param imgX
	 *            出牌截图比例X
	 * @param imgY
	 *            出牌截图比例Y
	 * @param imgW
	 *            出牌截图比例W
	 * @param cardGap
	 *            牌间隙
	 * @param cardWidth
	 *            牌宽
	 * @param cardHeight
	 *            牌高
	 * @param cardTop
	 *            顶部文字
	 * @param cright
	 *            剪切边距
	 * @param range
	 *            选牌hsv
	 * @param offset
	 *            修正
	 * @param minArea
	 *            修正面积，最小区域
	 * @param maxY
	 *            修正高度，距地高
	 * @param maxX
	 *            修正高度，距边高度
	 * @param cropTopHeight
	 *            轮廓顶部裁切高度
	 * 
	 */
	public void configure(double virW, double sZoom, float imgX,
			float imgY, float imgW, float cardGap, float cardWidth,
			float cardHeight, float cardTop, float cright, int[] range,
			int offset, int minArea, int maxY, int maxX,
			int cropTopHeight) {

		// `virW` is the scale for every pixel size here. `minArea`, `maxY` and `maxX` are stored
		// already scaled, while card sizes and `cardAreaTop` are scaled at use.
		this.scale = virW;
		this.offsetScale = sZoom;
		sampleX = imgX;
		sampleY = imgY;
		sampleW = imgW;
		this.cardGap = cardGap;
		this.cardWidth = cardWidth;
		this.cardHeight = cardHeight;
		this.cardTop = cardTop;
		minRatio = cright;
		hsvParams = range;
		leftCrop = offset;

		// In `detectCards`, `minArea` is compared to contour width, and `maxY` and `maxX` bound
		// contour height from below and above.
		this.minArea = minArea * virW;
		this.maxY = maxY * virW;
		this.maxX = maxX * virW;

		cardAreaTop = cropTopHeight;
		System.out.println("ThsgReadT_pdks=virH=" + virW);

		if (gameTag.contains("Child_TyDdzWx_")) {
			matchThreshold = 0.91;
		} else if (gameTag.contains("Child_Pppdk_PdkService")) {
			rightCrop = 0;
		}
	}

	/**
	 *
	 * @param bitmap  截图
	 * @param simg_y  出牌截图比例Y
	 * @param simg_w  出牌截图比例W
	 * @param simg_x 出牌截图比例X
	 * @param position 区域
	 */
	public void readOuts(Bitmap bitmap, float simg_y, float simg_w, float simg_x,
			String position) {

		long start5 = System.currentTimeMillis();
		Bitmap bit = bitmap;
		// The frame is cropped horizontally first only when `openBlack` is 1 and one of the two
		// black-area values is positive.
		if (openBlack == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
			bit = imageCropper.cropRectSafe(bitmap, blackArea[0],
					0, blackArea[3], bitmap.getHeight());
		}
		Bitmap screenBitmap = imageCropper.cropByRatio(bit, simg_x, simg_y, 0,
				simg_w);

		Mat desMat = MatBitmapConverter.toMat(screenBitmap);
		Mat threshhold = new Mat();
		// Only the "out" position fills the mask; for any other position it stays empty and the
		// else branch below is skipped.
		if (position.equals("out")) {
			cvUtil.jniImageOutHsvCom(desMat.getNativeObjAddr(), threshhold.getNativeObjAddr(),
					hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3],
					hsvParams[4], hsvParams[5], hsvParams[6], 1400);

		}
		// An empty mask resets all three streaks, so the next match for each position starts
		// counting from zero.
		if (threshhold.cols() <= 0 || threshhold.rows() <= 0) {
			leftStreak = 0;
			rightStreak = 0;
			popStreak = 0;
		} else {
			detectCards(threshhold, desMat, position);
		}
		// Region Mats from `detectCards` are views into `desMat` and are used up before `desMat`
		// is released here.
		screenBitmap.recycle();
		desMat.release();
	}

	/**
	 * 区域循环，判断是否已识别
	 * 对相似图片进行判断，如果一样则放入队列，循环12次，限制相邻两次识别间隔
	 * @param bitmap
	 * @param position
	 * @param brect 即hsv处理后的desmat
	 */
	public void processRegion(Mat bitmap, String position, Mat brect) {
		// `leftCrop` removes that many columns from the right side. It does so only if more than
		// 10 remain, and not for "Child_Wl" regions narrower than 100·scale.
		if ((leftCrop > 0) && (bitmap.cols() - leftCrop) > 10
				&& !(gameTag.contains("Child_Wl") && bitmap.cols() < 100 * scale)) {
			Rect cropRect = new Rect(0, 0, bitmap.cols() - leftCrop,
					bitmap.rows());

			bitmap = new Mat(bitmap, cropRect);
			brect = new Mat(brect, cropRect);

		}

		Bitmap bitmapColor = MatBitmapConverter.toBitmapRgb565(bitmap);
		Bitmap bitmapBinary = MatBitmapConverter.toBitmapRgb565(brect);

		// For example, cardTop 135 and scale 2 give minHeight = 280.
		int minHeight = (int) ((cardTop + 5) * scale);
		// `differ` stays 0 when there is no previous image, so the first region seen at a position
		// is never cropped or queued.
		double differ = 0;
		if (bitmapColor.getWidth() > 10) {
			if (position.equals("left")) {
				if (lastLeft == null) {
					leftStreak = 0;
				} else {
					// A similarity at or above `matchThreshold` extends the streak; anything lower
					// resets it to 0.
					differ = imageMath.similarityExact(bitmapColor, lastLeft);
					if (differ < matchThreshold) {
						leftStreak = 0;
					} else {
						leftStreak++;
					}

				}
				// The color image becomes the new reference for the next frame; only the binary
				// image is recycled below.
				lastLeft = bitmapColor;

			} else if (position.equals("right")) {
				if (lastRight == null) {
					rightStreak = 0;
				} else {
					differ = imageMath.similarityExact(bitmapColor, lastRight);
					if (differ < matchThreshold) {
						rightStreak = 0;
					} else {
						rightStreak++;
					}

				}
				lastRight = bitmapColor;
			} else if (position.equals("pop")) {
				if (lastPop == null) {
					popStreak = 0;
				} else {
					differ = imageMath.similarityExact(bitmapColor, lastPop);
					if (differ < matchThreshold) {
						popStreak = 0;
					} else {
						popStreak++;
					}
				}
				lastPop = bitmapColor;
			}

			// With the default threshold of 0.9999, a region is queued from the third matching
			// frame in a row (streak 2) through the twelfth (streak 11). It is not queued again
			// until the image changes.
			if (differ > 0.8) {// 当大于0.8时
				// 裁切出牌牌型，裁图为Bitmap
				Bitmap bmp = cropOutRegion(bitmapColor, minHeight, sameCardLimit,
						bitmapBinary, leftCrop, position);
				if (bmp != null) {
					if (position.equals("left")) {
						if (leftStreak < 12 && leftStreak > 1) {
							leftQueue.offer(bmp);
						}
					} else if (position.equals("right")) {
						if (rightStreak < 12 && rightStreak > 1) {
							rightQueue.offer(bmp);
						}
					} else if (position.equals("pop")) {
						if (popStreak < 12 && popStreak > 1) {
							popQueue.offer(bmp);
						}
					}

				}
			}
			bitmapBinary.recycle();
		}
	}

	// 上一次左侧区域图
	private Bitmap lastLeft = null;
	// 左侧连续相同次数
	private int leftStreak = 0;
	private Bitmap lastRight = null;
	// 右侧连续相同次数
	private int rightStreak = 0;
	private Bitmap lastPop = null;
	// 中间连续相同次数
	private int popStreak = 0;
	private boolean popEnabled = false;
	// 匹配的上边界
	private int cardAreaTop = 0;
	private int openBlack = 0;


	/**
	 * 裁切出牌区域
	 *
	 * @param threshhold hsv处理后的出牌区域
	 * @param desMat 原图
	 * @param position 区域
	 */
	public void detectCards(Mat threshhold, Mat desMat, String position) {
		try {
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// 0: 只取外轮廓, 2: 简单链式近似
			Imgproc.findContours(threshhold, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			int contoursSize = contours.size();
			if (contoursSize > 0) {

				Moments contourMoments = null;
				// `ty` is the scaled top trim removed from each accepted contour rectangle.
				int ty = (int) (cardAreaTop * scale);
				int cright = (int) (rightCrop * scale);

				int i = 0;
				Iterator<MatOfPoint> it = contours.iterator();

				while (it.hasNext()) {

					MatOfPoint contour = it.next();
					i++;
					// 轮廓矩，m00为面积
					contourMoments = Imgproc.moments(contour);
					// Contours with area of 1300 or less are ignored.
					if (contourMoments.m00 > 1300) {
						int centerX = (int) (contourMoments.m10 / (contourMoments.m00));
						// 获取轮廓的外接矩形
						Rect r = Imgproc.boundingRect(contours.get(i - 1));

						if (position.equals("out")) {
								// A candidate must be wider than 50·scale, taller than 65·scale
								// and narrower than the whole mask.
								if(r.width>scale*50&&r.height>scale*65&&r.width<threshhold.cols()){

								boolean omatch = false;
								// A contour matches under either rule: the configured width and
								// height bounds, or the scaled card height and top sizes.
								omatch = ((r.width > minArea && r.height > this.maxY && r.height < this.maxX)
										|| (r.width > cardHeight * scale && r.height > cardTop * scale));

								if (omatch) {

									Rect cr = new Rect(r.x + cright,
											r.y + ty, r.width - cright, r.height - ty);
									Mat brect = new Mat(desMat, cr);
									Mat desMatBin = new Mat(threshhold, cr);
									double ratio = centerX;
									// For a 720-column mask, a centroid x above 400 is right and
									// below 300 is left. Positions in between are handled only
									// when `popEnabled` is true.
									if (ratio > threshhold.cols() / 1.8) {
										processRegion(brect, "right", desMatBin);
									} else if (ratio < threshhold.cols() / 2.4) {
										processRegion(brect, "left", desMatBin);
									} else if (this.popEnabled) {
										processRegion(brect, "pop", desMatBin);
									}

									brect.release();
									desMatBin.release();

								}
							}
						}
					}

				}
			}
			// The mask is released here, so callers must not use `threshhold` after `detectCards`
			// returns.
			hierarchy.release();
			threshhold.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置是否在游戏
	 * 
	 * @param isLandscape
	 */
	public void setLandscape(boolean isLandscape) {
		// `run` loops while this flag is true; setting it to false stops the loop after the
		// current pass.
		landscape = isLandscape;
		this.blackArea = MyApp.valuesX;
		Log.e(logTag, "isLandscape=" + isLandscape + ",black_area="
				+ this.blackArea[0]);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			while (landscape) {
				long start5 = System.currentTimeMillis();

				Thread.sleep(35);
				if (outQueue.size() > 0) {

					synchronized (outQueue) {

						if (outQueue.size() > 0) {

							Bitmap bitmap = outQueue.peek();

							// Errors in one frame are caught here, so that frame is still polled
							// and recycled and the loop continues.
							try {
								readOuts(bitmap, sampleY, sampleW, sampleX,
										"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();
							cardSaver.recycleBitmap(bitmap);
						}
					}

				}

			}
		} catch (Exception e) {
			// Only exceptions outside the per-frame handler, such as an interrupted sleep, end the
			// loop.
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
