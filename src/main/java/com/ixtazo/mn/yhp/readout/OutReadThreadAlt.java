/*
 * Reads frames from the shared out-frame queue, masks the card area with the native HSV routine,
 * sorts outer contours by centroid position, and queues a strip image per side once its crop stays
 * unchanged. Control runs from run() through processFrame, detectCards and trackCardSide to
 * extractCardStrip, and per-side state lives in the reference-crop and streak fields. The HSV call
 * takes one form for every service, the ROI height is cut by pointX, and the streak needed before
 * queuing depends on the service. scale must be set by configure before frames arrive.
 */
package com.ixtazo.mn.yhp.readout;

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

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutReadThreadAlt implements Runnable{

	private static Queue<Bitmap> inputQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	protected int[] blackArea = new int[4];
	private  String logTag = "截取出牌区域线程";
	private String serviceName = "";
	private boolean running = false;
	private ImageComparator bitmapMatcher = new ImageComparator();
	private int[] hsvRange = new int[7];
	private double screenHeight = 0.0;
	private double scale = 0.0;
	private float cropX = 0.0f;
	private float cropY = 0.0f;
	private float cropHeight = 0.0f;
	private float leftLimit = 0.0f;
	private float topLimit = 0.0f;
	private float widthThreshold = 0.0f;
	private float heightRatio = 0.0f;
	private double minX = 0.0;
	private double minY = 0.0;
	private double maxY = 0.0;
	private float topOffset = 0.0f;
	/**
	 * Crops at least this similar to the side's previous crop extend its streak; anything lower
	 * zeroes it.
	 */
	private double matchThreshold = 0.9999;
	private int fillColor = 15131875;
	private int cutWidth =  0;
	private int leftMargin = 1;
	/**
	 * Reference crop and consecutive-match count per side; outside trackCardSide, only
	 * processFrame resets the streaks, and only on an empty mask.
	 */
	private Bitmap leftFrame = null;
	private int leftStreak = 0;
	private Bitmap rightFrame = null;
	private int rightStreak = 0;
    private Bitmap popFrame = null;
    private int popStreak = 0;
    private boolean popEnabled = false;
	private int topMargin = 0;
	
	
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner imageCutter;
	private GameServiceBridge bitmapSender;
	
	private int orientation = 0;

	/**
	 * The service class name captured here selects the service-specific rules in trackCardSide.
	 */
	public OutReadThreadAlt(Context context, Service service) {
		
		orientation = UpdatePrefs.getOpenBlack(context);
		
		opencvUtil = new CopencvUtil();

		serviceName = ServiceStopper2.getContextSimpleName(context);
		imageCutter = new BitmapEdgeScanner();
		bitmapSender = new GameServiceBridge(context, service);

	}
	
	/**
	 * Returns a top band heightPx rows tall, or 40*scale taller when the crop is under 180*scale
	 * wide and tall enough. When the crop passes the minHeight and six-widthThreshold tests and
	 * findRightEdge finds an edge on the mask, a second band from topOffset*scale down is joined
	 * to it. At scale 2 with heightRatio 50, heightPx is 100 and the taller band is 180.
	 */
	private Bitmap extractCardStrip(Bitmap bitmap, int minHeight, int startX,
			Bitmap edgeBitmap, int cutWidth, String side) {
		Bitmap resultBitmap;
		Bitmap buffer;
		int heightPx = (int) (heightRatio * scale);
		int extraHeight = heightPx + (int) (40 * scale);
		int edgeX;
		if (bitmap.getWidth() < scale * 180
				&& extraHeight < bitmap.getHeight()) {
			buffer = imageCutter.cropRect(bitmap, 0, 0,
					bitmap.getWidth() - 2, extraHeight);
		} else {
			buffer = imageCutter.cropRect(bitmap, 0, 0,
					bitmap.getWidth() - 2, heightPx);
		}
		resultBitmap = buffer;
		if (buffer != null
				&& bitmap.getHeight() > minHeight
				&& bitmap.getWidth() > widthThreshold * scale * 6) {
			int top = (int) (topOffset * scale);
			edgeX = imageCutter.findRightEdge(edgeBitmap, startX, top);

			System.out.println("第2排：" + 1 + "," + edgeX + ","
					+ "cutW=" + cutWidth + ",top=" + top + ",imgw="
					+ bitmap.getWidth() + ",ingh=" + bitmap.getHeight());
			if (edgeX != 0 && edgeX - 1 > (int) (widthThreshold * scale)
					&& edgeX - cutWidth + 2 > 0) {
				Bitmap strip = imageCutter.cropRect(bitmap, 1,
						top, edgeX, top + heightPx);
				buffer = bitmapMatcher.concatHorizontal(buffer,
						strip);
				resultBitmap = buffer;
				bitmapSender.recycleBitmap(strip);
			}
		}
		return resultBitmap;
	}
	/**
	 * Only minX, minY and maxY are stored pre-multiplied by scale, which is why scale is set
	 * first; minY 80 at scale 2 becomes 160.
	 */
	public void configure(double scallValue, double screenHeight, float cropX, float cropY,
			float cropHeight, float heightRatio, float widthThreshold,
			float leftLimit, float topLimit, float topOffset, int[] hsvRange,
			int cutWidth, int minX, int minY, int maxY, int topMargin) {
		this.scale = scallValue;
		this.screenHeight = screenHeight;
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropHeight = cropHeight;
		this.heightRatio = heightRatio;
		this.widthThreshold = widthThreshold;
		this.leftLimit = leftLimit;
		this.topLimit = topLimit;
		this.topOffset = topOffset;
		this.hsvRange = hsvRange;
		this.cutWidth = cutWidth;
		this.minX = minX * scale;
		this.minY = minY * scale;
		this.maxY = maxY * scale;
		this.topMargin = topMargin;

		System.out.println("Thsg_ddz=virH=" + scale);
	}
	
	/**
	 * The serviceName argument ('out' from run()) shadows the field. Bitmaps and frameMat made
	 * here are freed before returning; maskMat is released by detectCards when it is non-empty.
	 */
	public void processFrame(Bitmap bitmap, float top, float bottom,
			float left, String serviceName) {
		
		Bitmap buffer = bitmap;

		if(orientation == 1){//屏幕黑框
			
			if(blackArea[0] > 0 || MyApp.valuesX[2] > 0){
				buffer = imageCutter.cropRectSafe(
						bitmap, blackArea[0], 0, blackArea[3], bitmap.getHeight());
			}
		}
		
		//裁剪出牌区域
		Bitmap cropped = imageCutter.cropByRatio(buffer, left,
				top, 0.0f, bottom);

		//转换为Mat
		Mat frameMat = MatBitmapConverter.toMat(cropped);
		Mat maskMat = new Mat();

		if (serviceName.equals("out")) {
				// 提取出牌区域HSV
				opencvUtil.jniImageOutHsvCom(frameMat.getNativeObjAddr(), maskMat.getNativeObjAddr(),
						hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
						hsvRange[4], hsvRange[5], hsvRange[6]);
		}

		// 判断为空
		if (maskMat.cols() > 0
				&& maskMat.rows() > 0) {
			
			// 检测扑克牌
			detectCards(maskMat, cropped, serviceName);

		} else {
			leftStreak = 0;
			rightStreak = 0;
			popStreak = 0;
		}

		cropped.recycle();
		if (buffer != bitmap && buffer != cropped) {
			buffer.recycle();
		}
		frameMat.release();
		
	}
	/**
	 * Scans the mask's outer contours and keeps those with area above 1300, a box over 50*scale by
	 * 65*scale, and a fit to either the centre window (minX, minY to maxY) or the bottom window
	 * (leftLimit and topLimit, times scale). Each kept box goes to trackCardSide as views into
	 * frameMat and maskMat.
	 */
	public void detectCards(Mat maskMat, Bitmap bitmap, String serviceName) {

		try {
			// 输入图片
			System.currentTimeMillis();
			
			Mat frameMat = new Mat();
			Utils.bitmapToMat(bitmap, frameMat);

			// 输出
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat heirachy = new Mat();

			// 调用findContours处理（外轮廓，简单链近似）
			Imgproc.findContours(maskMat, contours, heirachy,
					Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			int contoursCount = contours.size();

			if (contoursCount > 0) {

				int marginTop = (int) (topMargin * scale);// 裁剪上面
				int marginLeft = (int) (leftMargin * scale);
				// pointX equals marginTop, so the ROI below starts marginTop rows lower and is
				// marginTop rows shorter, keeping its bottom edge at the box's bottom; topMargin 4
				// at scale 1.5 gives 6 for both.
				int pointX = (int) (topMargin * scale);
				

				int index = 0;
				
				for (MatOfPoint contour : contours) {

					index++;
					Moments moments = Imgproc.moments(contour);
					if (moments.m00 > 1300) {
						int cx = (int) (moments.m10 / moments.m00);
						Rect boundingRect = Imgproc
								.boundingRect(contours.get(index - 1));
						
						
						if (serviceName.equals("out")) {
							if (boundingRect.width > 50 * scale
									&& boundingRect.height > 65 * scale) {
								boolean centerArea = (boundingRect.width > minX)
										&& (boundingRect.height > minY)
										&& (boundingRect.height < maxY);
								boolean bottomArea = (boundingRect.width > leftLimit * scale)
										&& (boundingRect.height > topLimit * scale);
								if (centerArea || bottomArea) {

									Rect roiRect = new Rect(boundingRect.x + marginLeft,
											boundingRect.y + marginTop, boundingRect.width - marginLeft, 
											boundingRect.height - pointX);

									Mat roiFrame = new Mat(frameMat, roiRect);
									Mat roiMask = new Mat(maskMat, roiRect);
									String cardSide;
									// Centroids right of cols/1.8 are right and left of cols/2.4
									// are left; for 540 columns those bounds are 300 and 225, so a
									// centroid at 260 falls between them and is skipped unless
									// popEnabled is set.
									if (cx > maskMat.cols() / 1.8) {
										cardSide = "right";
									} else if (cx < maskMat.cols() / 2.4) {
										cardSide = "left";
									} else if (popEnabled) {
										cardSide = "pop";
									} else {
										roiFrame.release();
										roiMask.release();
										continue;
									}

									trackCardSide(roiFrame, cardSide, roiMask);
									// 释放资源
									roiFrame.release();
									roiMask.release();
								}
							}
						}
					}
				}
			}
			frameMat.release();
			
			for (MatOfPoint contour : contours) {
				contour.release();
			}
			heirachy.release();
			maskMat.release();
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the crop with the side's previous one, updates the streak, and keeps the new crop
	 * as the reference. Only the trimmed views it creates are released here.
	 */
	public void trackCardSide(Mat frame, String cardSide, Mat roiMask) {
		boolean cutMats = false;
		// The right-side trim by cutWidth needs more than 10 columns to remain and is skipped for
		// Child_Wl services when the crop is under 90*scale wide; 120 columns with cutWidth 20
		// keep 100.
		if (cutWidth > 0 && frame.cols() - cutWidth > 10
				&& !(serviceName.contains("Child_Wl")
						&& frame.cols() < 90 * scale)) {
			
			Rect rect = new Rect(0, 0, frame.cols()
					- cutWidth, frame.rows());
			frame = new Mat(frame, rect);
			roiMask = new Mat(roiMask, rect);
			cutMats = true;
		}

		Bitmap frameBitmap = MatBitmapConverter.toBitmapRgb565(frame);
		Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(roiMask);
		if (cutMats) {
			frame.release();
			roiMask.release();
		}

		double similarity = 0D;

		if (frameBitmap.getWidth() > 10) {
			if (cardSide.equals("left")) {
				if (leftFrame == null) {
					leftStreak = 0;
				} else {
					similarity = bitmapMatcher.similarityExact(frameBitmap,leftFrame);
					if (similarity < matchThreshold) {
						leftStreak = 0;
					} else {
						leftStreak++;
					}
				}
				leftFrame = frameBitmap;
			} else if (cardSide.equals("right")) {
				if (rightFrame == null) {
					rightStreak = 0;
				} else {
					similarity = bitmapMatcher.similarityExact(frameBitmap, rightFrame);
					if (similarity < matchThreshold) {
						rightStreak = 0;
					} else {
						rightStreak++;
					}
				}
				rightFrame = frameBitmap;
			} else if (cardSide.equals("pop")) {
				if (popFrame == null) {
					popStreak = 0;
				} else {
					similarity = bitmapMatcher.similarityExact(frameBitmap, popFrame);
					if (similarity < matchThreshold) {
						popStreak = 0;
					} else {
						popStreak++;
					}
				}
				popFrame = frameBitmap;
			}
            // The first crop on a side leaves similarity at 0 and builds nothing; a strip built
            // after a weaker match sees a zero streak and is recycled.
            if (similarity > 0.80) {
                int minHeightPx = (int) ((topLimit + 5.0F) * scale);
                Bitmap composedBitmap = extractCardStrip(
                        frameBitmap, minHeightPx, fillColor,
                        maskBitmap, cutWidth, cardSide);
				// The streak must exceed this value: 0 for Child_Rmqpttmj_DdzService, so the first
				// repeat is queued, and 1 elsewhere, so two repeats are needed. Streaks of 12 or
				// more are not queued.
				int stableThreshold = serviceName.contains("Child_Rmqpttmj_DdzService") ? 0 : 1;
                if (composedBitmap != null) {
                    boolean queued = false;
                    if (cardSide.equals("left")) {
                        if (leftStreak < 12 && leftStreak > stableThreshold) {
                            queued = leftQueue.offer(composedBitmap);
                        }
                    } else if (cardSide.equals("right")) {
                        if (rightStreak < 12 && rightStreak > stableThreshold) {
                            queued = rightQueue.offer(composedBitmap);
                        }
                    } else if (cardSide.equals("pop")) {
                        if (popStreak < 12 && popStreak > stableThreshold) {
                            queued = popQueue.offer(composedBitmap);
                        }
                    }
                    if (!queued) {
                        composedBitmap.recycle();
                    }
				}
            }
			maskBitmap.recycle();
		}
	}
	
	/**
	 * The argument becomes the running flag for run(), and blackArea starts sharing the
	 * MyApp.valuesX array; the log reads index 0, so that array must not be empty.
	 */
	public void setLandscape(boolean autoEliminateLandscape) {
		this.running = autoEliminateLandscape;
		blackArea = MyApp.valuesX;
		
		Log.e(logTag, "isLandscape="+autoEliminateLandscape+",black_area="+blackArea[0]);
	}
	
	@Override
	public void run() {

		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());//给当前调用这个方法的线程命名	

		// `running` is only set by setLandscape. The loop polls the queue every 35 ms until an
		// exception outside processFrame ends it.
		try {

			while (running) {

				System.currentTimeMillis();

				Thread.sleep(35);
				
				int size = inputQueue.size();
				
				// Checking size before locking skips the lock when the queue is empty, and the
				// check is repeated under the lock. The frame stays at the head until processFrame
				// returns, and only then is it polled and recycled.
				if(size > 0){
						synchronized(inputQueue){
							if(inputQueue.size() > 0){
								//拿到队列头部数据
								Bitmap bitmap = inputQueue.peek();
								//处理
								try {
									processFrame(bitmap,cropY,cropHeight,cropX,"out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								inputQueue.poll();
								//回收
								bitmapSender.recycleBitmap(bitmap);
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
