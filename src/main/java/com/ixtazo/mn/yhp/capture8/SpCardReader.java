/*
 * Runs as a background loop that reads bitmaps from shared queues, crops the hand-card or
 * base-card region, masks it by colour through native OpenCV helpers and classifies the outer
 * contours it finds. An "sp"-type mask whose contour is wide enough is cropped, and consecutive
 * near-identical crops are pushed onto cardQueue. "Havesp" contours that grow wider switch spState
 * to "spcard". Qualifying "dipai" contours reset the CardBridge tracker. applyRecognitionParams
 * must run before run() does any work, and setLandscape(true) must come before run() starts, or
 * the loop exits at once.
 */
package com.ixtazo.mn.yhp.capture8;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.preset.first.CardBean;
import com.ixtazo.mn.yhp.card.layout.preset.first.ServiceCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 截取手牌与王炸区域线程
 */
public class SpCardReader implements Runnable {

	/**
	 * Static queues shared by every instance; run() consumes spQueue, dipaiQueue and handQueue,
	 * and cacheSimilarFrame writes accepted frames to cardQueue.
	 */
	private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> cardQueue = BitmapQueues.cardQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue;
	private static Queue<Bitmap> spareQueue = BitmapQueues.spareQueue;
	private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;

	/**
	 * Limits black-edge detection to once while the tracker stays ready; checkBlackEdge resets it
	 * to 0 when the tracker is not ready.
	 */
	protected int blackCheckCount = 0;

	private String logTag = "截取手牌与王炸区域线程";
	// 上一次有停顿的牌帧
	private Bitmap lastFrame = null;
	// 本次原帧是否已入队
	private boolean frameQueued = false;
	// 连续相似帧次数
	private int sameFrameCount = 0;
	// 连续Mat对比相似度值
	private double similarityThreshold = 0.999;
	// 唯一服别名
	private String serviceName = "";

	/**
	 * run() loops only while this is true, so setLandscape(false) ends the thread after the
	 * current iteration.
	 */
	private boolean landscape = false;

	private ImageComparator similarityChecker = new ImageComparator();

	private CardBean recognitionParams = new CardBean();
	
	// 截取偏移
	private int cropOffset = 0;

	// 是否有手牌
	private String spState = "Havesp";
	/**
	 * Counts wide "Havesp" contours; it is reset when the tracker is not ready, and a value of 0
	 * while ready sends spState back to "Havesp".
	 */
	private int cardCount = 0;

	// 缩放比例、高度比例
	private double scaleRatio = 0, heightRatio = 0;
	// 手牌变宽后等待确认标识
	private boolean  spPending = false;
	// 底牌计数
	private int dipaiCount = 0;

	private String lastLog = "", statusLog = "";
	/**
	 * cardMinWidth is in unscaled units: detectCards multiplies it by scaleRatio, while
	 * cacheSimilarFrame compares it raw minus 50.
	 */
	private int cardMinWidth = 0, 
				fixedCardWidth = 0, 
				lastCardWidth = 0,
				secondOffsetX = 0, 
				secondOffsetY = 0,
				minCardFlag = 1,
				defaultFlag = 1,
				displayMode = 0;
	
	/**
	 * Layout is {h_min,s_min,v_min,h_max,s_max,v_max}; only the jniImageOutHsvCom path reads it.
	 */
	private int[] hsvThresholds = new int[6];

	private int frameCounter = 0;
	private CardBridge spStateTracker;
	/**
	 * These initializers run while scaleRatio is still 0, so both start at 0 until
	 * applyRecognitionParams recomputes them.
	 */
	private int topOffset = (int) (80 * scaleRatio);

	private int cardHeightLimit = (int) (1300 * scaleRatio * heightRatio);
	private boolean mFlag = false;

	private CopencvUtil opencvUtil = new CopencvUtil();
	private BitmapEdgeScanner regionCropper = new BitmapEdgeScanner();

	/**
	 * A displayMode of 1 from preferences turns on black-edge checks in processCrop.
	 */
	public SpCardReader(Context context, Service service) {
		spStateTracker = new CardBridge(context, service);
		serviceName = ServiceStopper2.getContextSimpleName(context);
		displayMode = UpdatePrefs.getOpenBlack(context);

		if (serviceName.equals("Child_FhMkService")) {
			this.minCardFlag = 0;
			this.defaultFlag = 2;
		}

		updateThresholds();
	}

	/**
	 * The first service is matched with equals, the second with contains; any other service gets
	 * the default V minimum of 170.
	 */
	public void updateThresholds() {
		if (this.serviceName.equals("Child_TrxxylSrDdzService")) {
			// {h_min,s_min,v_min,h_max,s_max,v_max}
			this.hsvThresholds = new int[] { 0, 0, 160, 180, 35, 255 };
		} else if (this.serviceName.contains("Child_ZzGnqWx_DspService")) {
			this.hsvThresholds = new int[] { 0, 0, 150, 180, 30, 255 };
		} else {
			this.hsvThresholds = new int[] { 0, 0, 170, 180, 30, 255 };
		}
	}

	/**
	 * @param originalBitmap
	 * @param top
	 *            y1
	 * @param bottom
	 *            y2
	 * @param left
	 *            x1
	 * @param right
	 *            x2
	 * @param areaType
	 *            参数有spcard、Havesp、dipai
	 */
	public void processCrop(Bitmap originalBitmap, float top, float bottom, float left, float right, String areaType) {
		long startTime = System.currentTimeMillis();

		Bitmap cropped;
		// "sp" matches both "spcard" and "Havesp", so only "dipai" uses the alternate cropper.
		if (areaType.contains("sp")) {
			cropped = regionCropper.cropByRatio(originalBitmap, left, top, right, bottom);
		} else {
			cropped = regionCropper.cropByRatioAlt(originalBitmap, left, top, right, bottom);
		}

		org.opencv.core.Mat srcMat = MatBitmapConverter.toMat(cropped);

		if (displayMode == 1)
			checkBlackEdge(srcMat, areaType);

		// 定义HSV空间的Mat
		org.opencv.core.Mat hsvMat = new org.opencv.core.Mat();

		// Mode 1 is used for "spcard" and mode 2 for "Havesp"; "dipai" uses the overload with no
		// mode argument.
		if (areaType.equals("spcard")) {
			if (!this.serviceName.contains("Child_ZzGnqWx_DspService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1);
			} else {
				opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvThresholds[0], hsvThresholds[1], hsvThresholds[2], hsvThresholds[3], hsvThresholds[4], hsvThresholds[5], 2, 5000);
			}
		} else if (areaType.equals("Havesp")) {
			if (!this.serviceName.contains("Child_ZzGnqWx_DspService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 2);
			} else {
				opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), hsvThresholds[0], hsvThresholds[1], hsvThresholds[2], hsvThresholds[3], hsvThresholds[4], hsvThresholds[5], 2, 5000);
			}
		} else if (areaType.equals("dipai")) {
			opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), hsvMat.getNativeObjAddr());
		}

		// 超过溢出区域已经没有图
		if (hsvMat.cols() > 0 && hsvMat.rows() > 0)
			detectCards(hsvMat, cropped, areaType);
		else if (areaType.equals("Havesp"))
			this.mFlag = true;

		// On its normal path detectCards has already released the HSV Mat, so only the crop and
		// its source Mat are freed here.
		cropped.recycle();
		srcMat.release();
	}

	/**
	 * 缓存起始牌帧
	 * 
	 * @param rawFrame
	 * @param sameCardFrame
	 */
	public void cacheSimilarFrame(Bitmap rawFrame, Bitmap sameCardFrame) {

		// Counts how many times in a row the mask crop matches the previous one. For example, each
		// repeat at similarity 0.9995 raises sameFrameCount to 1, 2 and so on; repeats 1 to 5 are
		// queued and the 6th onward is skipped until a change resets the count. The very first
		// frame scores 0.0 and is never queued.
		try {

			double currentSimilarity = 0.0D;

			if (sameCardFrame != null) {

				if (lastFrame == null) {

					// lastFrame now owns this bitmap, which is why cropAndCompare skips recycling
					// it.
					lastFrame = sameCardFrame;
					sameFrameCount = 0;

				} else {

					currentSimilarity = similarityChecker.similarityExact(sameCardFrame, lastFrame);

					// The previous reference frame is recycled only after it has been compared.
					lastFrame.recycle();
					lastFrame = sameCardFrame;

					if (currentSimilarity < similarityThreshold) {
						sameFrameCount = 0;
					} else {
						sameFrameCount++;
					}
				}

				if (currentSimilarity > 0.9 && sameFrameCount < 6 && rawFrame.getWidth() > cardMinWidth - 50) {

					String msg;

					// When more than 20 frames are waiting, the backlog is cleared and this frame
					// is dropped; frameQueued stays false, so the caller recycles it.
					if (cardQueue.size() > 20) {

						cardQueue.clear();
						msg = "已清除";
					} else {

						cardQueue.offer(rawFrame);
						frameQueued = true;
						msg = "已添加";

					}

					Log.e("", msg + "," + sameFrameCount);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;

		Log.e(logTag, "isLandscape=" + landscape);
	}

	/**
	 * 从统一配置中解析各区域数据
	 * 
	 * @param detectionConfig
	 * @param extraOffset
	 */
	public void applyRecognitionParams(ServiceCardConfig detectionConfig, int extraOffset) {

		// bmpInfo[2] is the scale base and bmpInfo[3] the height ratio; popArea offsets are read
		// only when playerInfo[2] is 1.
		this.recognitionParams.fillFrom(detectionConfig);

		heightRatio = this.recognitionParams.getBmpInfo()[3];// 高比例
		scaleRatio = this.recognitionParams.getBmpInfo()[2];// 当前换算基准
		// 手牌最小宽度阈值
		cardMinWidth = (int) this.recognitionParams.getSpArea()[4];
		fixedCardWidth = (int) this.recognitionParams.getSpArea()[6];
		if (this.recognitionParams.getPlayerInfo()[2] == 1) {
			secondOffsetX = (int) this.recognitionParams.getPopArea()[4];
			secondOffsetY = (int) this.recognitionParams.getPopArea()[6];
		}
		// 做截取区域偏移
		topOffset = (int) (extraOffset * scaleRatio);

		if (serviceName.contains("Child_Fzssd_ThsService")) {
			// Both branches give 1250 scaled by both ratios.
			cardHeightLimit = (int) (1250 * scaleRatio * heightRatio);
		} else {
			cardHeightLimit = (int) (1250 * scaleRatio * heightRatio);
		} 

		// Publishes the scale through the static MyApp.scale for other code to read.
		MyApp.scale = scaleRatio;
		Log.e("virH", "" + scaleRatio);
	}

	/**
	 * 复杂背景识别手牌及单张牌
	 * 
	 * @param grayMat
	 *            HSV空间的Mat
	 * @param sourceBitmap
	 *            原bitmap
	 * @param areaType
	 *            control区域各种标示
	 */
	public void detectCards(org.opencv.core.Mat grayMat, Bitmap sourceBitmap, String areaType) {

		try {
			// When the tracker is not ready, the width-tracking and frame counters start over.
			if (!spStateTracker.isCardReady()) {// 回归初始化

				this.cardCount = 0;
				this.spPending = false;
				this.sameFrameCount = 0;
				this.frameCounter = 0;
			}

			long verticalZeroTermimal = System.currentTimeMillis();

			// 创建Mat对象
			org.opencv.core.Mat colorMat = new org.opencv.core.Mat();

			Utils.bitmapToMat(sourceBitmap, colorMat);

			// 寻找边缘
			List<MatOfPoint> contourList = new ArrayList<MatOfPoint>();

			org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();

			// RETR_EXTERNAL keeps only outer contours of the mask, so nested shapes inside a card
			// area are ignored.
			Imgproc.findContours(grayMat, contourList, hierarchy,
					Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			int contourCount = 0;

			// 判断是否识别到边界线
			if (contourList.size() > 0) {
				// contourCount is the 1-based index of the current contour, used by
				// get(contourCount - 1); after the loop it equals the list size.
				for (MatOfPoint matrixOfPoint : contourList) {
					contourCount++;
					// 计算轮廓矩
					Moments moments = Imgproc.moments(matrixOfPoint);
					// 面积筛选大于3000
					if (moments.m00 > 3000) {
						// Only contours with an area over 3000 get here, so the later m00 > 2000
						// test always holds.
						Rect azuobiao = Imgproc.boundingRect(contourList.get(contourCount - 1));

						// Width must exceed cols/1.7; for a 1700-pixel-wide crop that means more
						// than 1000 pixels.
						if (areaType.equals("spcard")&& (moments.m00 > 2000 && azuobiao.width > grayMat.cols() / 1.7)) {

							if (azuobiao.width > cardMinWidth * scaleRatio
									&& azuobiao.width <= grayMat.cols() 
									&& azuobiao.height > 45 * scaleRatio
									&& azuobiao.height <= grayMat.rows()) {

								// cropOffset is 0 in this class, so dif is 0 and the crop starts
								// at the contour top.
								int dif = (int) (cropOffset * scaleRatio);

								// The int cast comes before the doubling: scale 1.5 gives 3*2=6
								// and scale 0.7 gives 1*2=2.
								int inset = (int) (scaleRatio * 2) * 2;

								if (serviceName.contains("Child_ZzGnqWx_DspService")) {
									inset = 1;
								}
								
								Rect azuobiao1;

								// With a fixed width set, the height becomes fixedCardWidth*scale
								// and both sides are trimmed by inset; otherwise only the left
								// side is trimmed.
								if (fixedCardWidth != 0) {

									azuobiao1 = new Rect(azuobiao.x + inset, azuobiao.y + dif, azuobiao.width - inset * 2, (int)(fixedCardWidth*scaleRatio));

								} else {

									azuobiao1 = new Rect(azuobiao.x + inset, azuobiao.y + dif, azuobiao.width - inset, azuobiao.height - dif);

								}

								// The submats share data with colorMat and grayMat; cropAndCompare
								// releases them.
								cropAndCompare(new Mat(colorMat, azuobiao1), new Mat(grayMat, azuobiao1), "spcard");

							} else {
								spState = "Havesp";
							}

							// A ready tracker with no wide "Havesp" contour counted reverts the
							// state to "Havesp".
							if (cardCount == 0 && spStateTracker.isCardReady()) {
								spState = "Havesp";
							}
							lastCardWidth = azuobiao.width;
						} else if (areaType.equals("Havesp") && azuobiao.width > (200 * scaleRatio)) {

							// While ready, growth beyond lastCardWidth+20*scale arms spPending.
							// For example, at scale 1 with a last width of 600, a width of 625
							// arms it, and with cardMinWidth 500 the state switches to "spcard".
							// While not ready, the state switches at once.
							cardCount++;

							if (spStateTracker.isCardReady()) {
								if (azuobiao.width > (lastCardWidth + 20 * scaleRatio))
									spPending = true;
								if (spPending && azuobiao.width > cardMinWidth * scaleRatio) {
									spState = "spcard";
									spPending = false;
								}

							} else {
								spPending = false;
								spState = "spcard";
							}

							lastCardWidth = azuobiao.width;

						} else if (areaType.equals("dipai")) {

							// Every qualifying "dipai" contour increments dipaiCount; the tracker
							// is reset only when width is at least 25*scale and height is at least
							// 34*scale, both within the Mat.
							if (azuobiao.width >= 25 * scaleRatio && azuobiao.width < grayMat.cols()) {

								if (azuobiao.height >= 34 * scaleRatio && azuobiao.height <= grayMat.rows()) {
									dipaiCount++;
									spStateTracker.reset();
								}else {
									dipaiCount++;
								}
							}else {
	
								dipaiCount++;
							}
						}
					}
				}
			}

			if (areaType.equals("Havesp") || areaType.equals("spcard")) {
				// No contours in a "Havesp" pass resets lastCardWidth, so the next widening is
				// measured from 0.
				if (areaType.equals("Havesp") && contourCount == 0)
					lastCardWidth = 0;

				statusLog = "Check_SP：,Ishavesp=" + spState + "，SP_STA=" + spStateTracker.isCardReady();

				// lastLog keeps only the most recent distinct status string.
				if (!statusLog.equals(lastLog)) {
					lastLog = statusLog;
				}
			}

			colorMat.release();

			hierarchy.release();

			grayMat.release();

			// The source bitmap is handed to the tracker to recycle, not recycled here.
			spStateTracker.recycleBitmap(sourceBitmap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 黑边检测
	 * 
	 * @param srcMat
	 * @param type
	 */
	public void checkBlackEdge(Mat srcMat, String type) {

		if (spStateTracker.isCardReady()) {

			// The native call fills xValue with four values, which are logged and stored in
			// MyApp.valuesX for other code.
			if (type.contains("sp") && blackCheckCount == 0) {
				int[] xValue = new int[] { 0, 0, 0, 0 };
				// 创建Mat对象
				Mat dstMat = new Mat();

				opencvUtil.jniImageBlack(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), xValue);

				Log.e("黑边检测",
						"x=" + xValue[0] + ",w=" + xValue[1] + ",x1=" + xValue[2] + ",w1=" + xValue[3] + "图c="
								+ srcMat.cols() + ",图r=" + srcMat.rows());

				MyApp.valuesX = xValue;

				blackCheckCount++;
			}

		} else {

			blackCheckCount = 0;
		}

	}

	// 目标、模板
	public void cropAndCompare(Mat colorCropMat, Mat grayCropMat, String areaType) {

		// 去掉右侧一段后再比对
		Rect rect2 = new Rect(0, 0, colorCropMat.cols() - (int) (scaleRatio * 40), colorCropMat.rows());

		// Both crops lose the rightmost 40*scale pixels before comparison; at scale 1.5 that is 60
		// pixels.
		Mat matA = new Mat(colorCropMat, rect2);
		Mat matB = new Mat(grayCropMat, rect2);

		Bitmap targetBmp = MatBitmapConverter.toBitmapArgb8888(matA);
		Bitmap tempBmp = MatBitmapConverter.toBitmapArgb8888(matB);

		// Cleared before each comparison; if cacheSimilarFrame queues targetBmp, cardQueue owns it
		// and it must not be recycled below.
		frameQueued = false;
		// Crops 800 pixels wide or narrower are never compared or queued.
		if (targetBmp.getWidth() > 800) {

			if(targetBmp!=null && areaType.equals("spcard"))
				cacheSimilarFrame(targetBmp, tempBmp);
		}
		// tempBmp survives only when cacheSimilarFrame made it the new lastFrame.
		if (lastFrame != tempBmp)
			tempBmp.recycle();
		if (!frameQueued)
			targetBmp.recycle();
		matA.release();
		matB.release();
		colorCropMat.release();
		grayCropMat.release();
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		while (landscape) {

			try {

				long start = System.currentTimeMillis();

				Thread.sleep(30);

				// A scale of 0 means no usable parameters yet, so the iteration only logs.
				if (scaleRatio == 0.0)
					Log.e("没有获取到值", "virH=" + scaleRatio + "," + recognitionParams.getOutArea()[1] + ","
							+ recognitionParams.getServiceName());
				else {

					// Size is checked again inside the lock; peek plus poll in finally removes the
					// bitmap even if processing throws. spArea holds left, top, right, bottom at
					// indexes 0 to 3.
					if (spQueue.size() > 0)
						synchronized (spQueue) {
							if (spQueue.size() > 0) {
								Bitmap tempBitmap = spQueue.peek();
								if (tempBitmap != null) {
									try {
										processCrop(tempBitmap, recognitionParams.getSpArea()[1],
												recognitionParams.getSpArea()[3],
												recognitionParams.getSpArea()[0],
												recognitionParams.getSpArea()[2], "spcard");
									} finally {
										spQueue.poll();
										spStateTracker.recycleBitmap(tempBitmap);
									}
								} else {
									Log.e("queue_sp", "bitmap is null");
								}
							}
						}

					// Each base-card frame is processed twice: first the dipai region, then the
					// hand region under the current spState.
					if (dipaiQueue.size() > 0)
						synchronized (dipaiQueue) {
							if (dipaiQueue.size() > 0) {
								Bitmap tempBitmap = dipaiQueue.peek();

								try {
									processCrop(tempBitmap, recognitionParams.getDpArea()[1],
											recognitionParams.getDpArea()[3],
											recognitionParams.getDpArea()[0],
											recognitionParams.getDpArea()[2], "dipai");

									processCrop(tempBitmap, recognitionParams.getSpArea()[1],
											recognitionParams.getSpArea()[3],
											recognitionParams.getSpArea()[0],
											recognitionParams.getSpArea()[2], spState);
								} finally {
									dipaiQueue.poll();
									spStateTracker.recycleBitmap(tempBitmap);
								}

							}
						}

					// Hand frames are cropped with the current spState, so earlier passes decide
					// whether this is a width check or a card capture.
					if (handQueue.size() > 0)
						synchronized (handQueue) {
							if (handQueue.size() > 0) {
								Bitmap tempBitmap = handQueue.peek();
								try {
									processCrop(tempBitmap, recognitionParams.getSpArea()[1],
											recognitionParams.getSpArea()[3],
											recognitionParams.getSpArea()[0],
											recognitionParams.getSpArea()[2], spState);
								} finally {
									handQueue.poll();
									spStateTracker.recycleBitmap(tempBitmap);
								}

							}
						}

				}

			} catch (Exception e) {
				// Exceptions are printed and the loop carries on with the next iteration.
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}
}
