/*
 * Takes screen bitmaps from shared static queues, masks each one with a native HSV threshold and
 * finds large outer contours in the mask. In "Havesp" mode it only tracks, through spState,
 * whether a wide strip has appeared. In "spcard" mode it crops two bands from the frame, joins
 * them side by side and queues the result when consecutive mask crops stay similar. run loops only
 * while isLandscape is true and waits until loadCameraConfig sets a nonzero scale. spState from
 * one pass becomes the mode of the next haveSp-queue pass, so the two queue passes share state
 * through this object's fields.
 */
package com.ixtazo.mn.yhp.spcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.e.CardBean;
import com.ixtazo.mn.yhp.e.b.e.ServiceCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Range;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardThread implements Runnable {

	/**
	 * Bound once in the static initializer to BitmapQueues fields; recentBitmaps and pendingQueue
	 * both refer to selfQueue.
	 */
	private static Queue<Bitmap> spCardQueue;
	private static Queue<Bitmap> recentBitmaps;

	private static Queue<Bitmap> pendingQueue;
	private static Queue<Bitmap>  reserveQueue;
	private static Queue<Bitmap>  frameQueue;
	private static Queue<Bitmap> haveSpQueue;

	/**
	 * Makes black-edge detection run once per ready period; checkBlackEdge sets it back to 0
	 * whenever the game is not ready.
	 */
	protected int blackEdgeCount = 0;

	private String logTag="截取手牌线程";

	/**
	 * Previous mask bitmap and the number of consecutive compared pairs whose similarity reached
	 * similarityThreshold.
	 */
	private Bitmap lastBitmap = null;
	private int stableFrames = 0;

	private double similarityThreshold = 0.9999;

	private String deviceModel = "";

	private boolean isLandscape = false;

	private ImageComparator bitmapComparator;

	private ServiceBridge spStatusMonitor;
	private CardBean cameraConfigReader;

	/**
	 * Vertical crop offset in unscaled pixels, multiplied by scale before use.
	 */
	private int offsetY = 0;
	/**
	 * Mode passed to processFrame for the next haveSpQueue frame: "Havesp" or "spcard".
	 */
	private String spState = "Havesp";
	private int detectCount = 0;

	/**
	 * Both stay 0 until loadCameraConfig, and run skips all work while scale is 0.
	 */
	private double scale = 0;
	private double densityRatio = 0;
	/**
	 * Set when a contour grows wider than the previous one by more than 20*scale; cleared once
	 * spState switches to "spcard".
	 */
	private boolean pendingSpCard = false;
	private int spareCounter = 0;
	private String lastCheckText="";
	private String currentCheckText="";

	/**
	 * Unscaled sizes from getSpArea()[4] and [6]; each use multiplies them by scale.
	 */
	private int cardMinWidth = 0;
	private int cardHeight = 0;

	private int lastCardWidth = 0;
	private int altMinWidth = 0;
	private int altHeight = 0;
	private int modeFactor = 1;
	private int screenMode = 0;
	private int[] hsvRange;
	private int minBlobHeight = 0;
	private int blobLimit=100;
	private CopencvUtil opencvHelper;
	private BitmapEdgeScanner frameRecorder;

	static {
		spCardQueue = BitmapQueues.dipaiQueue;
		recentBitmaps = BitmapQueues.selfQueue;
		pendingQueue = BitmapQueues.selfQueue;
	    reserveQueue = BitmapQueues.reserveQueue;
		 frameQueue = BitmapQueues.outFrameQueue;
		haveSpQueue = BitmapQueues.havespQueue;
	}

	/**
	 * deviceModel must be assigned before applyDeviceConfig, because that method picks its
	 * thresholds by model name.
	 */
	public SpCardThread(Context context,Service service) {
		this.hsvRange = new int[6];
		this.bitmapComparator = new ImageComparator();
		this.cameraConfigReader = new CardBean();
		this.opencvHelper = new CopencvUtil();
		this.frameRecorder = new BitmapEdgeScanner();
		spStatusMonitor =new ServiceBridge(context,service);
		this.deviceModel = ServiceStopper2.getContextSimpleName(context);
		this.screenMode= UpdatePrefs.getOpenBlack(context);
		if (this.deviceModel.equals("Child_Lyfjqp_GutianService")) {
			this.offsetY = 2;
			this.modeFactor = 2;
		}
		applyDeviceConfig();
	}

	// Places the two images side by side, each vertically centred in the result
	public Mat concatImages(Mat mat, Mat mat2) throws Exception {
		if (mat.type() != mat2.type()) {
			throw new Exception("concat:两个图像数据的类型不同！");
		}
		double i = mat.size().width;
		Size j = mat.size();
		double i2 = mat2.size().width;
		Size j2 = mat2.size();

		// The result is as tall as the taller input and as wide as both together; for 100x40 and
		// 80x60 (width x height) it is 180x60, and the shorter image starts (60-40)/2 = 10 rows
		// down.
		Mat zeros = Mat.zeros((int) (j.height > j2.height ? mat.size() : mat2.size()).height, (int) (i + i2), mat.type());
		// Spare rows above the first image; when the difference is odd, integer division leaves
		// the extra row below it.
		int i3 = (int) (zeros.colRange(new Range(0, mat.cols())).size().height - mat.rows());
		Mat b = zeros.colRange(new Range(0, mat.cols())).rowRange(i3 / 2, mat.rows() + (i3 / 2));
		int i4 = (int) (zeros.colRange(new Range(mat.cols(), zeros.cols())).size().height - mat2.rows());
		Mat b2 = zeros.colRange(new Range(mat.cols(), zeros.cols())).rowRange(i4 / 2, mat2.rows() + (i4 / 2));
		mat.copyTo(b);
		mat2.copyTo(b2);
		return zeros;
	}


	/**
	 * minBlobHeight keeps its default of 0 unless the model matches, so the height checks in
	 * detectSpCards then accept any height above 0.
	 */
	public void applyDeviceConfig() {

		// The six values are passed in this order to jniImageOutHsvCom.
		hsvRange = deviceModel.equals("Child_TrxxylSrDdzService")? new int[]{0, 0, 160, 180, 35, 255} : new int[]{0, 0, 175, 180, 30, 255};

		if (deviceModel.contains("Child_Lyfjqp_GutianService")) {
			minBlobHeight = 140;
			blobLimit = 180;
		}
	}
	//通过匹配hsv 截取出手牌图像
	public void processFrame(Bitmap bitmap, float CamRatio, float offsetX, float cropH, float v, String mode) {
		System.currentTimeMillis();
		Mat frameMat = MatBitmapConverter.toMat(bitmap);
		// screenMode comes from UpdatePrefs.getOpenBlack, and only the value 1 enables black-edge
		// detection.
		if(screenMode == 1){
			checkBlackEdge(frameMat, mode);
		}

		Mat outputMat = new Mat();
		// Both modes make the same native call; any other mode string leaves outputMat empty, so
		// detectSpCards is skipped.
		if (mode.equals("spcard")) {
			this.opencvHelper.jniImageOutHsvCom(frameMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], 2, 25000);
		} else if (mode.equals("Havesp")) {
			this.opencvHelper.jniImageOutHsvCom(frameMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], 2, 25000);
		}
		if (outputMat.cols() > 0 && outputMat.rows() > 0) {
			detectSpCards(outputMat, frameMat, mode);
		}

		// Frees only the native matrices; the caller recycles the Bitmap itself.
		frameMat.release();
		outputMat.release();
	}

	/**
	 * currentBitmap is the mask crop used for comparison, and croppedBitmap is what gets queued.
	 * On the first call hash stays 0, so nothing is queued.
	 */
	public void saveSimilarFrame(Bitmap croppedBitmap, Bitmap currentBitmap) {
		try {
			double hash=0;
			double minWidth = 0;
			if (currentBitmap != null) {
				if (lastBitmap == null) {
					lastBitmap = currentBitmap;
					stableFrames = 0;
				} else {
					hash = bitmapComparator.similarityExact(currentBitmap, lastBitmap);
					lastBitmap = currentBitmap;
					if (hash < similarityThreshold) {
						stableFrames = 0;
					} else {
						stableFrames = stableFrames + 1;
					}
				}
				// Example: cardMinWidth 300, scale 1, densityRatio 1 gives 300*1.7-50 = 460
				// pixels.
				minWidth = cardMinWidth
						* scale
						* densityRatio * 1.7 - 50.0;
				// Queues only frames that changed little (above 0.9) and have not yet stayed
				// unchanged for 6 or more consecutive comparisons.
				if (hash > 0.9 && stableFrames < 6 && croppedBitmap.getWidth() > minWidth) {
					// With more than 20 entries the queue is emptied and the current crop is
					// dropped rather than added.
					if (recentBitmaps.size() > 20) {
						recentBitmaps.clear();
						Log.e("", "已清除," + stableFrames);
					} else {
						recentBitmaps.offer(croppedBitmap);
						Log.e("", "已添加," + stableFrames);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run before run can do any work. MyApp.scale shares the scale with other code, and the
	 * alternate area sizes are read only when getPlayerInfo()[2] is 1.
	 */
	public void loadCameraConfig(ServiceCardConfig config) {
		this.cameraConfigReader.applyConfig(config);
		this.densityRatio = this.cameraConfigReader.getBmpInfo()[3];
		this.scale = this.cameraConfigReader.getBmpInfo()[2];

		this.cardMinWidth = (int) this.cameraConfigReader.getSpArea()[4];
		this.cardHeight = (int) this.cameraConfigReader.getSpArea()[6];
		if (this.cameraConfigReader.getPlayerInfo()[2] == 1) {
			this.altMinWidth = (int) this.cameraConfigReader.getPopArea()[4];
			this.altHeight = (int) this.cameraConfigReader.getPopArea()[6];
		}
		MyApp.scale=this.scale;
		Log.e("virH", "" + this.scale);
	}

	public void checkBlackEdge(Mat mat, String mode) {
		if (spStatusMonitor.isGameReady()) {
			if (mode.contains("sp") && this.blackEdgeCount == 0) {
				int[] xw = {0, 0, 0, 0};
				Mat outMat= new Mat();
				// The native call fills xw with four values, logged as x, w, x1 and w1, which are
				// then published through MyApp.valuesX.
				opencvHelper.jniImageBlack(mat.getNativeObjAddr(), outMat.getNativeObjAddr(), xw);
				Log.e("黑边检测", "x=" + xw[0] + ",w=" + xw[1] + ",x1=" + xw[2] + ",w1=" + xw[3]
						+ "图c=" + mat.cols() + ",图r=" + mat.rows());
				MyApp.valuesX = xw;
				blackEdgeCount += 1;
			}
		} else {
			blackEdgeCount = 0;
		}
	}

	/**
	 * mat is the binary mask and mat2 is the full frame; both must be the same size, because crop
	 * rectangles from the mask are applied to the frame.
	 */
	public void detectSpCards(Mat mat, Mat mat2, String mode) {
		Mat outMat;
		try {
			int contoursNum = 0;
			// While the game is not ready, detection counters and pending state are reset, so a
			// new detection starts from zero.
			if (!spStatusMonitor.isGameReady()) {
				detectCount = 0;
				pendingSpCard = false;
				stableFrames = 0;
			}
			System.currentTimeMillis();
			List<MatOfPoint> arrayList = new ArrayList<>();
			outMat = new Mat();

			// RETR_EXTERNAL and CHAIN_APPROX_SIMPLE: only outer contours,
			// with compressed points.
			Imgproc.findContours(mat, arrayList, outMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (arrayList.size() > 0) {
				for (MatOfPoint matOfPoint : arrayList) {
					contoursNum += 1;
					Moments moments = Imgproc.moments(matOfPoint);
					// Contours with area of 300 or less are skipped without updating
					// lastCardWidth.
					if (moments.m00 > 300.0d) {

						// contoursNum - 1 is the index of the contour being iterated.
						Rect contoursBounds = Imgproc.boundingRect(arrayList.get(contoursNum - 1));

						if (mode.equals("spcard") && moments.m00 > 2000d
								&& contoursBounds.width > mat.cols() / 2 && contoursBounds.height > minBlobHeight * scale) {

							int maxWidth = mat.cols();
							if (deviceModel.equals("Child_Lyfjqp_GutianService")) {
								// For this model the width is capped at 1200*scale*densityRatio
								// instead of the mask width.
								maxWidth = (int) (scale * 1200.0 * densityRatio);
							}
							if (contoursBounds.width > cardMinWidth * scale && contoursBounds.width <= maxWidth
									&& contoursBounds.height > scale * 50 && contoursBounds.height <= mat.rows()) {

								// Example with scale 1.5, offsetY 2, cardHeight 40: i6=3,
								// i7=(int)3.0*2=6, i8=(int)136.5=136, i9=60, i10=22. With
								// densityRatio 1.2, i8 becomes (int)(136*1.2*0.98)=159.
								int i6 = (int) (offsetY * scale);
								int i7 = (int) (scale * 2d) * 2;
								int i8 = (int) (scale * 91d);
								int i9 = (int) (cardHeight * scale);
								if (densityRatio != 1d) {
									i8 = (int) (i8 * densityRatio * 0.98);
								}
								int i10 = (int) (scale * 15.0);

								if (cardHeight != 0) {

									// Two bands of height i9, the second shifted i8 rows lower. If
									// either falls outside mat2, the Mat constructor throws and
									// the outer catch abandons the remaining contours.
									Rect spBounds = new Rect(contoursBounds.x + i7, contoursBounds.y + i6,
											(contoursBounds.width - (i7 * 2)) - i10, i9);
									Mat spCardGray = new Mat(mat2, spBounds);

									Rect spBounds2 = new Rect(contoursBounds.x + i7, (contoursBounds.y + i6) + i8,
											(contoursBounds.width - (i7 * 2)) - i10, i9);

									Mat M1 = new Mat(mat2, spBounds2);

									// The lower band is placed on the left and the upper band on
									// the right.
									Mat spFrameMat = concatImages(M1, spCardGray);
									Mat spMaskMat = new Mat(mat, spBounds);
									checkSpFrame(spFrameMat, spMaskMat, "spcard");
									spMaskMat.release();
									spFrameMat.release();
									M1.release();
									spCardGray.release();

								}
							} else {
								spState = "Havesp";
							}
							// When the game is ready and no "Havesp" match has been counted yet,
							// spState returns to "Havesp".
							if (!(detectCount != 0 || !spStatusMonitor.isGameReady())) {
								spState = "Havesp";
							}
						} else if (!mode.equals("Havesp") || !(contoursBounds.width > scale * 200d)
								|| !(contoursBounds.height > minBlobHeight * scale)) {
							continue;
						}else {
							// Havesp branch: when the game is ready, a switch to "spcard" needs a
							// growth step first, then a width above cardMinWidth*scale. When it is
							// not ready, the switch is immediate.
							detectCount++;
							if (spStatusMonitor.isGameReady()) {
								if (contoursBounds.width > lastCardWidth + scale * 20d) {
									pendingSpCard = true;
								}
								if (pendingSpCard && contoursBounds.width > cardMinWidth * scale) {
									spState = "spcard";
									pendingSpCard = false;
								}
							} else {
								spState = "spcard";
								pendingSpCard = false;
							}
						}
						// Reached only by contours that entered the spcard branch or matched the
						// Havesp test.
						lastCardWidth = contoursBounds.width;
					}
				}
			}

			if (mode.equals("Havesp") || mode.equals("spcard")) {
				// An empty Havesp frame resets the width, so the next strip that appears counts as
				// growth.
				if (mode.equals("Havesp") && contoursNum == 0) {
					lastCardWidth = 0;
				}
				currentCheckText = ("Check_SP：,Ishavesp=" + spState + "，SP_STA=" + spStatusMonitor.isGameReady());
				if (!currentCheckText.equals(lastCheckText)) {
					lastCheckText = currentCheckText;
				}
			}
			outMat.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setLandscape(boolean p1) {
		this.isLandscape = p1;
		Log.e(logTag, "isLandscape=" + p1);
	}

	public void checkSpFrame(Mat mat, Mat mat2, String mode) {
		// Trims 40*scale columns from the right edge, which belongs to the upper band; the joined
		// image must be wider than that.
		Rect p1 = new Rect(0, 0, mat.cols() - (int) (scale * 40.0), mat.rows());
		Mat croppedMat = new Mat(mat, p1);
		Bitmap croppedBitmap = MatBitmapConverter.toBitmapRgb565(croppedMat);
		Bitmap currentBitmap = MatBitmapConverter.toBitmapRgb565(mat2);
		// The 1.7 factor matches the joined image holding two bands side by side.
		if (croppedBitmap != null
				&& croppedBitmap.getWidth() > cardMinWidth * scale * 1.7 && mode.equals("spcard")) {
			saveSimilarFrame(croppedBitmap, currentBitmap);
		}
	}

	@Override
	public void run() {
		String threadIDName = "Tm_sp_";
		// Each worker gets a distinct name from the prefix plus its thread id.
		Thread.currentThread().setName(threadIDName + Thread.currentThread().getId());
		Bitmap bmpSpCard;
		// setLandscape(true) must be called before the thread starts, or run returns at once;
		// setting it to false ends the loop after the current pass.
		while (this.isLandscape) {
			try {
				System.currentTimeMillis();
				// Polls about every 38 ms, since the queues are checked rather than waited on.
				Thread.sleep(38);
				if (this.scale == 0) {
					Log.e("没有获取到值", "virH=" + this.scale + "," + this.cameraConfigReader.getOutArea()[1]
							+ "," + this.cameraConfigReader.toString());
				} else {
					if (this.spCardQueue.size() > 0) {
						synchronized (this.spCardQueue) {
							// The size is checked again under the lock, because another thread may
							// have emptied the queue after the first check.
							if (this.spCardQueue.size() > 0) {
								bmpSpCard = this.spCardQueue.peek();
								if (bmpSpCard != null) {
									try {
										processFrame(bmpSpCard, this.cameraConfigReader.getSpArea()[1],
												this.cameraConfigReader.getSpArea()[3], this.cameraConfigReader.getSpArea()[0],
												this.cameraConfigReader.getSpArea()[2],"spcard");
									} finally {
										// Polling and recycling in finally removes the frame even
										// when processing throws, so a bad frame cannot block the
										// queue.
										this.spCardQueue.poll();
										spStatusMonitor.recycleBitmap(bmpSpCard);
									}

								} else {
									Log.e("queue_sp", "bitmap is null");
								}
							}
						}
					}
					if (this.haveSpQueue.size() > 0) {
						synchronized (this.haveSpQueue) {
							if (this.haveSpQueue.size() > 0) {
								bmpSpCard = this.haveSpQueue.peek();
								try {
									processFrame(bmpSpCard, this.cameraConfigReader.getSpArea()[1],
											this.cameraConfigReader.getSpArea()[3], this.cameraConfigReader.getSpArea()[0],
											this.cameraConfigReader.getSpArea()[2], spState);
								} finally {
									this.haveSpQueue.poll();
									spStatusMonitor.recycleBitmap(bmpSpCard);
								}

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
}
