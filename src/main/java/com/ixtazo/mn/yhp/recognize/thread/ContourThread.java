package com.ixtazo.mn.yhp.recognize.thread;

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
 * ContourThread - 轮廓检测后台线程
 * 
 * 该线程负责从截屏Bitmap队列中取出图片，
 * 通过轮廓检测找出出牌区域并裁剪，放入识别队列。
 */
public class ContourThread implements Runnable {

	/**
	 * These field names differ from the shared queues they hold. rightQueue is outQueue, the
	 * screenshots coming in. popQueue is the shared rightQueue and fpQueue is the shared popQueue,
	 * which OcrThread reads as "right" and "pop".
	 */
	private static Queue<Bitmap> rightQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;
	private static Queue<Bitmap> popQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;
	private static Queue<Bitmap> fpQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;
	
	protected int[] blackArea = new int[4];
	private String threadName = "截取出牌区域线程";
	private String serviceName = "";
	private boolean landscape = false;
	private BitmapEdgeScanner cropper;
	private ImageComparator comparator=new ImageComparator();
	private GameServiceBridge sink;
	private int[] hsvRange=new int[7];
	private double maxRatio=0.0;
	private double virtualHeight=0.0;
	private float fieldLeft=0.0F;
	private float fieldTop=0.0F;
	private float fieldRight=0.0F;
	private float plateHeight=0.0F;
	private float plateWidth=0.0F;
	private float sideWidth=0.0F;
	private float popWidth=0.0F;
	private double leftLimit=0.0;
	private double rightLimit=0.0;
	private double popLimit=0.0;
	private float cropOffset=0.0F;
	private double similarityThreshold=0.9999;
	private int backgroundColor=0xe6e4e3;
	private int blackLeft=0;
	private int outHeight=1;
	private Bitmap lastLeftBitmap=null;
	private int leftStreak=0;
	private Bitmap lastRightBitmap=null;
	private int rightStreak=0;
	private Bitmap lastPopBitmap=null;
	private int popStreak=0;
	private boolean popEnabled=false;
	private int margin=0;
	private CopencvUtil opencvUtil;
	private int deviceType=0;

	public ContourThread(Context context, Service service) {
		deviceType=UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);
		cropper=new BitmapEdgeScanner();
		sink=new GameServiceBridge(context, service);
	}

	private Bitmap cropPlate(Bitmap srcBitmap,int wideHeight,int colorCode,Bitmap exactBmp,int keepW,String type) {
		// Sizes here are units times virtualHeight. For example, plateHeight 40 at 2.0 gives 80
		// px.
		int height=(int) (plateHeight*virtualHeight);
		if (serviceName.contains("Child_GdyService")) {
			// Gdy plates shorter than 90 units or taller than wideHeight are cut 5 units shorter.
			if (srcBitmap.getHeight() < virtualHeight * 90.0 || srcBitmap.getHeight() > wideHeight) {
				height = (int) ((plateHeight - 5.0f)* virtualHeight);
			}
		} 
		//尺寸较大时，额外截取一块区域拼接到右侧
		boolean isWide=false;
		// A plate is wide when it is taller than wideHeight and wider than six plate widths. Other
		// plates get 20 extra units of height and no appended strip.
		if (srcBitmap.getHeight() > wideHeight && srcBitmap.getWidth() > plateWidth*virtualHeight*6) {
			isWide=true;
		}else{
			height+=(int) (virtualHeight * 20.0);
		}
		Bitmap bitmap;
		if(isWide){
			bitmap=cropper.cropRect(srcBitmap, 0, 0, srcBitmap.getWidth() - 2, height);
		}else{
			bitmap=cropper.cropRect(srcBitmap, 0, 0, srcBitmap.getWidth() - 2, height);
		}
		if (bitmap != null) {
			if (isWide) {
				int keepRight=(int) (cropOffset*virtualHeight);
				int startLeft=0;
				int endRight=0;
				if (serviceName.contains("Child_Wl")) {
					startLeft = 1;
					endRight = cropper.findRightEdge(exactBmp, colorCode, keepRight);
				} else if (serviceName.contains("Child_Jxqp")) {
					startLeft = 1;
					endRight = cropper.findRightEdge(exactBmp, colorCode, keepRight);
				}else if (serviceName.contains("Child_Xymj")) {
					startLeft = 1;
					endRight = cropper.findRightEdge(exactBmp, colorCode, keepRight);
				} else if (serviceName.contains("Child_GdyService")) {
					startLeft = 1;
					endRight = cropper.findRightEdge(exactBmp, colorCode, keepRight);
				} else {
					startLeft = cropper.findLeftEdge(exactBmp, colorCode, keepRight);
					endRight = cropper.findRightEdge(exactBmp, colorCode, keepRight);
				}
				// The strip from exactBmp is appended only when its edges span more than one plate
				// width and endRight - keepW + 2 is positive.
				if (startLeft >= 0 && endRight != 0 && endRight - startLeft > (int) (plateWidth * virtualHeight)) {
					if ((endRight - keepW + 2) > 0) {
						int extraHeight = (int) (plateHeight * virtualHeight);
						int bottom = keepRight + extraHeight;
						Bitmap backBitmap = cropper.cropRect(srcBitmap, startLeft, keepRight, endRight, bottom);
						bitmap = comparator.concatHorizontal(bitmap, backBitmap);
						// backBitmap is recycled right after concatenation, so the concatenated
						// result must not depend on its pixels.
						sink.recycleBitmap(backBitmap);
						backBitmap = null;
					}
				}
			}
		}
		return bitmap;
	}

	public void setParameters(double drivertop,double realByVirtualH,float fZbyryt,float fZbytop, float fZbyrst, float fKByrst, float fKByryjj,float fKByty,float fKByryzg,float ScpY, int[] HSV_COLOR, int BLACKLEFT,int limitSj,int limitZg,int limitPop,int marginR) {
		virtualHeight=drivertop;
		maxRatio=realByVirtualH;
		fieldLeft=fZbyryt;
		fieldTop=fZbytop;
		fieldRight=fZbyrst;
		plateHeight=fKByrst;
		plateWidth=fKByryjj;
		sideWidth=fKByty;
		popWidth=fKByryzg;
		cropOffset=ScpY;
		hsvRange = HSV_COLOR;
		blackLeft=BLACKLEFT;
		// Limits arrive in units and are stored in pixels by multiplying by drivertop.
		leftLimit=limitSj*drivertop;
		rightLimit=limitZg*drivertop;
		popLimit=limitPop*drivertop;
		margin=marginR;
		System.out.println("ThsgReadT_pdks=virH="+drivertop);
		if (serviceName.contains("Child_Wlddz_GdyService")) {
			popEnabled=false;
		}
		if (serviceName.contains("Child_GdyService")) {
			// With outHeight 0, findPlates does not trim the contour's left edge.
			outHeight = 0;
		}
	}
	
	public void processOutBitmap(Bitmap srcBitmap,float startY,float stopY,float startX,String cType) {
		long startTime = System.currentTimeMillis();
		// 首先裁剪出需要的区域
		Bitmap tempBitmap = srcBitmap;
		// deviceType comes from UpdatePrefs.getOpenBlack. Only the value 1 trims the black area
		// before the ratio crop.
		if (deviceType == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
			tempBitmap = cropper.cropRectSafe(srcBitmap, blackArea[0], 0, blackArea[3], srcBitmap.getHeight());
		}
		Bitmap bitmap= cropper.cropByRatio(tempBitmap, startX, startY, 0.0f, stopY);
		// 其次 调用jni 转换出黑白
		Mat src = MatBitmapConverter.toMat(bitmap);
		Mat dst = new Mat();
		if (cType.equals("out")) {
			if (serviceName.contains("Child_Jj")) {
				opencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],hsvRange[4], hsvRange[5], hsvRange[6]);
			} else {
				opencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],hsvRange[4], hsvRange[5], hsvRange[6], 1400);
			}
		}
		// Only "out" fills dst. An empty mask resets all three stability streaks.
		if (dst.cols() > 0 && dst.rows() > 0) {
			findPlates(dst, bitmap , cType);
		} else {
			leftStreak = rightStreak = popStreak = 0;
		}
		// 回收资源
		bitmap.recycle();
		bitmap = null;
		src.release();
	}

	public void findPlates(Mat dst,Bitmap srcBitmap,String cType) {
		try{
			Mat src1 = new Mat();
			Utils.bitmapToMat(srcBitmap, src1);
			List<MatOfPoint> contours=new ArrayList<>();
			Mat hierarchy=new Mat();
			Imgproc.findContours(dst,contours,hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			
			if (contours.size() > 0) {
				int raPY= (int) (margin*virtualHeight);
				int real=(int)(outHeight*virtualHeight);
				int raPX=(int)(margin*virtualHeight);
				int count=0;
				for (MatOfPoint contour : contours) {
					count++;
					//计算轮廓矩
					Moments moments = Imgproc.moments(contour);
					//面积大于1300，提取轮廓
					if (moments.m00 > 1300) {
						// 轮廓重心的横坐标
						double scale =(int)(moments.m10 / moments.m00);
						double Size = dst.cols();
						Rect ima=Imgproc.boundingRect(contours.get(count-1));
						if (cType.equals("out")) {
							// A box must exceed 50 by 65 units. It must then fit either the limit
							// box (width over leftLimit, height between rightLimit and popLimit)
							// or exceed the side and pop unit sizes.
							if (ima.width>virtualHeight*50&&ima.height>virtualHeight*65) {
								boolean b1=false;
								if(ima.width>leftLimit&&ima.height>rightLimit&&ima.height<popLimit){
									b1=true;
								}
								boolean b2=false;
								if(ima.width>sideWidth*virtualHeight&&ima.height>popWidth*virtualHeight){
									b2=true;
								}
								
								if (b1||b2) {
									// The ROI moves right by outHeight units and down by margin
									// units, and shrinks by the same amounts. For example, margin
									// 3 at 2.0 moves y by 6 and cuts the height by 6.
									Rect rect = new Rect(ima.x+real, ima.y+raPY, ima.width-real, ima.height-raPX);
									//提取ROI区域
									Mat mRgba = new Mat(src1, rect);
									Mat binBmp = new Mat(dst, rect);
									// The centroid x (m10/m00) is compared with the mask width.
									// With width 1000, above 555 is right and below 416 is left.
									// The band between goes to pop only when popEnabled is set.
									if (scale > Size / 1.8) {
										handlePlate(mRgba, "right", binBmp);
									} else if (scale < Size / 2.4) {
										handlePlate(mRgba, "left", binBmp);
									} else {
										if (popEnabled) {
											handlePlate(mRgba, "pop", binBmp);
										}
									}
									mRgba.release();
								}
							}
						}
					}
				}
			}
			src1.release();
			hierarchy.release();
			dst.release();
			sink.recycleBitmap(srcBitmap);
		}catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	
	public void handlePlate(Mat mRgba, String cTYpe, Mat dst) {
		Mat tempMat=mRgba;
		Mat tempDst=dst;
		if (blackLeft > 0) {
			// The blackLeft strip is cut from the right side only when more than 10 columns would
			// remain.
			if (mRgba.cols() - blackLeft > 10) {
				Rect rect = new Rect(0, 0, mRgba.cols() - blackLeft, mRgba.rows());
				tempMat = new Mat(tempMat, rect);
				tempDst = new Mat(tempDst, rect);
			}
		}
		//保存到队列
		Bitmap spareBmp=MatBitmapConverter.toBitmapRgb565(tempDst);
		Bitmap tempbitmap = MatBitmapConverter.toBitmapRgb565(tempMat);	
		double offsetRatio=0.0;
		if (tempbitmap.getWidth() > 10) {
			if(cTYpe.equals("left")){
				// similarityExact runs only when a previous bitmap exists. The streak counts
				// consecutive frames at 0.9999 similarity or more, and any change resets it.
				if(lastLeftBitmap==null||(offsetRatio=comparator.similarityExact(tempbitmap, lastLeftBitmap))<similarityThreshold){
					leftStreak=0;
				}else{
					leftStreak++;
				}
				lastLeftBitmap=tempbitmap;
			}else if(cTYpe.equals("right")){
				if(lastRightBitmap==null||(offsetRatio=comparator.similarityExact(tempbitmap, lastRightBitmap))<similarityThreshold){
					rightStreak=0;
				}else{
					rightStreak++;
				}
				lastRightBitmap=tempbitmap;
			}else if(cTYpe.equals("pop")){
				if(lastPopBitmap==null||(offsetRatio=comparator.similarityExact(tempbitmap, lastPopBitmap))<similarityThreshold){
					popStreak=0;
				}else{
					popStreak++;
				}
				lastPopBitmap=tempbitmap;
			}
			
			// offsetRatio stays 0 when there was no earlier frame, so a new plate is never queued.
			// Below 0.9999 the streak is 0 anyway.
			if(offsetRatio>0.8){
				Queue<Bitmap> objQueue = null;
				// 裁剪，
				int wideHeight=(int) (popWidth*virtualHeight);
				Bitmap mCutBmp = cropPlate(tempbitmap, wideHeight, backgroundColor, spareBmp,blackLeft,cTYpe);
				if (mCutBmp != null) {
					if(cTYpe.equals("left")){
						// A plate is queued while its streak is 2 to 13. That is the third to the
						// fourteenth identical frame, at most 12 copies.
						if(leftStreak<14&&leftStreak>1){
							objQueue=leftQueue;
							objQueue.offer(mCutBmp);
						}
					}else if(cTYpe.equals("right")){
						if(rightStreak<14&&rightStreak>1){
							objQueue=popQueue;
							objQueue.offer(mCutBmp);
						}
					}else if(cTYpe.equals("pop")){
						if(popStreak<14&&popStreak>1){
							objQueue=fpQueue;
							objQueue.offer(mCutBmp);
						}
					}
				}
			}
			spareBmp.recycle();
			spareBmp = null;	
		}
	}
	
	public void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
		blackArea=MyApp.valuesX;
		Log.e(threadName, "isLandscape="+landscape+",black_area="+blackArea[0]);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		// 主要是识别出单个出牌区域的牌
		try {
			while (landscape) {
				// 休眠35毫秒
				long ica_currentTime = System.currentTimeMillis();
				Thread.sleep(35);
				//处理截屏队列
				if(rightQueue.size()>0){
					Bitmap bitmap = null;
					synchronized (rightQueue) {
						// The screenshot stays at the head while it is processed and is polled
						// afterwards under the lock, also when processOutBitmap throws.
						if (rightQueue.size() > 0) {
							bitmap = rightQueue.peek();
							try{
								processOutBitmap(bitmap, fieldTop,fieldRight,fieldLeft,"out");
							}catch (Exception e) {
								e.printStackTrace();
							}
							rightQueue.poll();
							sink.recycleBitmap(bitmap);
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
