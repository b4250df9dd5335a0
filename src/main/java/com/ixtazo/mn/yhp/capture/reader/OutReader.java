/*
 * Reads the played-card areas from queued screen frames on its own thread and sends cropped card
 * strips to the left, right and pop queues. run() takes the head of the shared out-frame queue.
 * processFrame crops it by the out-area ratios and runs the native HSV threshold on it. Each
 * enabled region then goes through cropRegion and scanContours to checkCardChange. checkCardChange
 * keeps the last bitmap and a same-image streak per region, and queues a strip built by
 * cropAndMerge only while the region has not stayed identical for too long. applyConfig must run
 * first, since run() skips frames while scale is 0.
 */
package com.ixtazo.mn.yhp.capture.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardlayout.config.CardBean;
import com.ixtazo.cardlayout.config.ServiceCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 *扫描出牌区域
 */
public class OutReader implements Runnable {

	/**
	 * Read by processFrame when screenMode is 1: index 0 is the x to crop from, and index 3 is
	 * passed as the third argument of cropRectSafe.
	 */
	protected int[] cropBounds = new int[4];

	private boolean useSplit;

	private int topOffset;

	private String threadName = "截取出牌区域线程";
	private String serviceName = "";
	private boolean landscape = false;
	
	/**
	 * Shared with whatever fills the frame queue; run() locks on this queue while it peeks,
	 * processes and polls, so a frame stays at the head until it has been handled.
	 */
	private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;

	/**
	 * Output queues, one per region name, filled by checkCardChange.
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private ImageComparator imageUtil = new ImageComparator();
	private CardBean screenConfig = new CardBean();

	private double scale = 0.0; //分辨比例大小
	
	private float roiLeft = 0, roiTop = 0;//出牌左，上比例坐标
	private float roiRight = 0, roiBottom = 0;//出牌区域右，下比例大小
	private float minWidth = 0,offsetY = 0;//出牌大小横向阈值,纵向阈值
	private float innerRatio = 0,blockWidth = 0,blockHeight = 0;//匹配块比例大小
	/**
	 * Pixel sizes derived in applyConfig from blockWidth and blockHeight times scale. cellHeight
	 * is the height of the top band that cropAndMerge keeps and the minimum bitmap height that
	 * checkCardChange accepts.
	 */
	private int cellHeight = 0,cellGap = 0;

	private int[] hsvParams;
	private OpenCvServiceBridge stateTracker;
	private CopencvUtil copencvUtil;

	private float spacing = 0f; //排间距
	private double sameThreshold = 0.9999;//匹配相同阈值
	private int bgColor = 0xE6E4E3;

	private int rightMargin=0;

	/**
	 * Previous bitmap and unchanged-frame count per region. Each count rises by one for a frame at
	 * or above sameThreshold and drops to 0 otherwise. processFrame zeroes all three when a
	 * frame's thresholded result comes back empty.
	 */
	private Bitmap lastLeft = null;
	private int leftStreak = 0;

	private Bitmap lastRight = null;
	private int rightStreak = 0;

	private Bitmap lastPop = null;
	private int popStreak = 0;
	private int screenMode = 0;
	
    private BitmapEdgeScanner bitmapCropper;

	/**
	 * screenMode from UpdatePrefs decides whether processFrame trims a side border first;
	 * serviceName is matched here and again in processFrame.
	 */
	public OutReader(Context context,Service service) {
		screenMode = UpdatePrefs.getOpenBlack(context);
		stateTracker = new OpenCvServiceBridge(context,service);
		copencvUtil = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);
		bitmapCropper = new BitmapEdgeScanner();

		 if (serviceName.equals("Child_TtDdzService")) {
		 	bgColor = 0xEBEBEB;
		 }

	}


	/**
	 * Builds the queued strip from src alone: the top band of cellHeight rows without the last two
	 * columns. When cellGap is above 1, a second band starting scale*3 rows above cellHeight is
	 * joined to it with concatHorizontal. Returns null when the first crop returns null. A failure
	 * while joining is printed, and the first band is returned on its own.
	 */
	private Bitmap cropAndMerge(Bitmap src, int width, int color, Bitmap orig,int num){
		Bitmap newBitmap = null;
		newBitmap = bitmapCropper.cropRect(src, 0, 0, src.getWidth() - 2, cellHeight);
		if(newBitmap != null){
			try{
				if(cellGap > 1){
					Bitmap bitmap=bitmapCropper.cropRect(src, 0, cellHeight-(int)(scale*3), src.getWidth(), cellHeight+cellGap);
					newBitmap = imageUtil.concatHorizontal(newBitmap,bitmap);
					imageUtil.recycleBitmap(bitmap);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return newBitmap;
	}


	 /**
	  * Makes views of the same rectangle in the thresholded frame (sourceMat) and the colour frame
	  * (dstMat), so scanContours can find shapes in one and cut the matching colour pixels from
	  * the other. The rectangle must lie inside both mats or the Mat constructor throws.
	  */
	 private void cropRegion(String resName,Mat sourceMat,Mat dstMat,int x,int y,int sW,int sH){
    	Rect rect = new Rect(x, y, sW,sH);			
	    Mat partMat = new Mat(sourceMat, rect);
	    Mat dMat = new Mat(dstMat, rect);
	    scanContours(partMat,dMat,resName);
	    partMat.release();
	    dMat.release();
    }
    
	
	/**
	 * Cuts one frame to the out area and scans up to three configured regions of it. The ratio
	 * parameters are named against how run() passes them: cropByRatioAlt receives roiLeft,
	 * roiRight, roiTop and roiBottom, in that order.
	 */
	public void processFrame(Bitmap bmp,float heightA,float heightB,float widthA,float widthB,String flag) {
		long startTime = System.currentTimeMillis();
		Bitmap bmpc=bmp;
		// With screenMode 1, a side border is cut first when either cropBounds[0] or
		// MyApp.valuesX[2] is above 0; SpReader's black-edge check writes MyApp.valuesX.
		if(screenMode == 1&&(cropBounds[0] > 0||MyApp.valuesX[2] > 0)){
			bmpc = bitmapCropper.cropRectSafe(bmp,cropBounds[0],0,cropBounds[3],bmp.getHeight());	
		}
		Bitmap bitmap = bitmapCropper.cropByRatioAlt(bmpc, widthA, heightA, widthB, heightB);
		Mat src = MatBitmapConverter.toMat(bitmap);
		Mat dst = new Mat();	
		
		// Every service-name branch makes the same native HSV call with hsvParams[0..6] and 1450.
		// Any other flag leaves dst empty, which takes the else branch below.
		if (flag.equals("out")){
			if (serviceName.contains("Child_Wl_sj")) {
				copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2],
						hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1450);
			} else if (serviceName.contains("Child_SjService")) {
				copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2],
						hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1450);
			} else if (serviceName.contains("Child_Hlsj_SjService")) {
				copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2],
						hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1450);
			} else {
				copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2],
						hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 1450);
			}
		}
		// An empty result means no card area was found, so each region is reported to stateTracker
		// and the streaks restart.
		if (dst.cols() > 0 && dst.rows() > 0) {
			int sW = src.cols();
			int sH = src.rows();

			// Each enabled region's rectangle comes from divisors of the frame size: x = sW / [1],
			// y = sH / [2], width = sW / [3], and height = sH / [4], or the rest of the height
			// below y when [4] is not above 0. For example, with sW 1000, sH 400, [1]=4, [2]=0,
			// [3]=5 and [4]=0, the rectangle is x 250, y 0, width 200, height 400.
			if (screenConfig.getCardFrame()[0]==1) {
				int tik = screenConfig.getCardFrame()[1] > 0 ? (int)(sW / screenConfig.getCardFrame()[1]) : 0;
				int tok = screenConfig.getCardFrame()[2] > 0 ? (int)(sH / screenConfig.getCardFrame()[2]) : 0;
				int twk = (int)(sW / screenConfig.getCardFrame()[3]);
				int hik = screenConfig.getCardFrame()[4] > 0 ? (int)(sH / screenConfig.getCardFrame()[4]) : sH - tok;
				cropRegion("left",dst,src, tik, tok, twk, hik);
			}
			if (screenConfig.getCardShade()[0]==1) {
				int flip = screenConfig.getCardShade()[1] > 0 ? (int)(sW / screenConfig.getCardShade()[1]) : 0;
				int flipTok = screenConfig.getCardShade()[2] > 0 ? (int)(sH / screenConfig.getCardShade()[2]) : 0;
				int dakX = (int)(sW / screenConfig.getCardShade()[3]);
				int suk = screenConfig.getCardShade()[4] > 0 ? (int)(sH / screenConfig.getCardShade()[4]) : sH - flipTok;
				cropRegion("right",dst,src, flip, flipTok, dakX, suk);
			}
			if (screenConfig.getCardCorner()[0]==1) {
				int leak = screenConfig.getCardCorner()[1] > 0 ? (int)(sW / screenConfig.getCardCorner()[1]) : 0;
				int jul = screenConfig.getCardCorner()[2] > 0 ? (int)(sH / screenConfig.getCardCorner()[2]) : 0;
				int zu = (int)(sW / screenConfig.getCardCorner()[3]);
				int ghK = screenConfig.getCardCorner()[4] > 0 ? (int)(sH / screenConfig.getCardCorner()[4]) : sH - jul;	
			    cropRegion("pop",dst,src, leak, jul, zu, ghK);
			}
		}else{		
			stateTracker.sendSelfCard("left");
			stateTracker.sendSelfCard("right");
			stateTracker.sendSelfCard("pop");
			this.leftStreak = this.rightStreak = this.popStreak = 0;
		}
		
		bitmap.recycle();
		src.release();
		dst.release();
		
	}
	
	
	//获取App配置
	public void applyConfig(ServiceCardConfig config){
		// Must be called before frames are processed, because run() skips every frame while scale
		// is 0. Sizes from the config are multiplied by scale and truncated; for example,
		// blockWidth 60 at scale 1.5 gives cellHeight 90.
		screenConfig.applyConfig(config);		
		
		this.scale = screenConfig.getBitmapInfo()[2];
		this.hsvParams = screenConfig.getOutArrHsv();
		this.roiLeft = screenConfig.getOutArea()[0];
		this.roiRight = screenConfig.getOutArea()[1];
		this.roiTop = screenConfig.getOutArea()[2];
		this.roiBottom = screenConfig.getOutArea()[3];
		this.minWidth = screenConfig.getOutArea()[6];
		this.offsetY = screenConfig.getTwoOutArea()[1];
		innerRatio = screenConfig.getCardWidth();
		blockWidth = screenConfig.getCardHeight();
		blockHeight = screenConfig.getRatio();
		cellHeight = (int)(blockWidth * scale);
		cellGap = (int)(blockHeight * scale);
		// useSplit is only ever set to true here, so a later config with playerInfo[1] other than
		// 1 leaves it as it was.
		if(screenConfig.getPlayerInfo()[1] == 1) {
			useSplit = true;
		}
		
		this.rightMargin = (int)(scale  * screenConfig.getCardInfo()[4]);//==offsetBottom 裁减到点
		this.topOffset = screenConfig.getCardInfo()[5]; //裁减上边距大小
		this.spacing = screenConfig.getTwoOutArea()[2]; //排间距大小
		
	}
	


	/**
	 * Takes the colour cut (sourceMat) and the thresholded cut (zoomMat) of one found card area,
	 * decides whether the region changed since its last frame, and queues a strip if so. The right
	 * rightMargin columns are trimmed only when the remaining width exceeds both innerRatio*scale
	 * and 20*scale. For example, at scale 1 with 300 columns, rightMargin 40 and innerRatio 100,
	 * 260 columns are kept.
	 */
	public void checkCardChange(Mat sourceMat,String typeName,Mat zoomMat){
		
		int offsetRight = (int)(innerRatio * scale);

		if(rightMargin > 0 && sourceMat.cols() - rightMargin > offsetRight){
			if(sourceMat.cols() - rightMargin > 20*scale){
				Rect rect = new Rect(0, 0, sourceMat.cols() - rightMargin, sourceMat.rows());
				sourceMat = new Mat(sourceMat, rect);
			}
		}

		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(sourceMat);
		Bitmap zoomBitmap = MatBitmapConverter.toBitmapRgb565(zoomMat);
		// Starts below the 0.8 gate, so the first frame of a region, with no previous bitmap, is
		// stored but not queued.
		double compareHist = 0.01;
		// Cuts 12 pixels wide or narrower, or shorter than cellHeight, are neither compared nor
		// stored.
		if (bitmap.getWidth() > 12 && bitmap.getHeight() >= cellHeight) {
			if (typeName.equals("left")) {
				if (lastLeft != null && (compareHist= imageUtil.similarityExact(bitmap, lastLeft))>= sameThreshold) {
					leftStreak++;
				} else {
					leftStreak = 0;
				}
				// The new bitmap becomes the reference that the next frame of this region is
				// compared against.
				lastLeft = bitmap;
			} else if (typeName.equals("right")) {
				if (lastRight != null && (compareHist= imageUtil.similarityExact(bitmap, lastRight)) >= sameThreshold) {
					rightStreak++;
				} else {
					rightStreak = 0;
				}
				lastRight = bitmap;
			} else if (typeName.equals("pop")) {
				if (lastPop != null && (compareHist= imageUtil.similarityExact(bitmap, lastPop)) >= sameThreshold) {
					popStreak++;
				} else {
					popStreak = 0;
				}
				lastPop = bitmap;
			}
		
			// Queues only when the cut is close to the previous one and the streak is below 8.
			// After a region's first frame, seven identical frames (streak 1 to 7) are queued and
			// the next identical one is dropped. Queuing resumes once the region changes or the
			// thresholded frame goes empty.
			if (compareHist > 0.8) {
				Bitmap newBitmap = cropAndMerge(bitmap,(int)((offsetY+5) * scale),0xE6E4E3,zoomBitmap,rightMargin);
				if(newBitmap != null){
					if (typeName.equals("left")) {
						if (leftStreak < 8 && leftStreak > -1) {
							leftQueue.offer(newBitmap);
						}
					} else if (typeName.equals("right")) {
						if (rightStreak < 8 && rightStreak > -1) {
							rightQueue.offer(newBitmap);
						}
					} else if (typeName.equals("pop")) {
						if (popStreak < 8 && popStreak > -1) {
							popQueue.offer(newBitmap);
						}
					}
				}
			}
			zoomBitmap.recycle();
		}
	}
	
	

	/**
	 * Finds outer contours in the thresholded cut (sourceMat). For each large shape that fits the
	 * out-area size rules, it passes the matching colour cut from zoomMat to checkCardChange. Both
	 * given mats are released at the end, so callers must not use them afterwards; exceptions are
	 * printed and swallowed.
	 */
	public void scanContours(Mat sourceMat,Mat zoomMat,String typeName) {	
		try{
			long startTime = System.currentTimeMillis();

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat opt = new Mat();
			Imgproc.findContours(sourceMat, contours, opt, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (contours.size() > 0) {

				int i = 0;
				Iterator<MatOfPoint> contour = contours.iterator();
				while (contour.hasNext()) {
					MatOfPoint thisContour = contour.next();
					i++;
					Moments moments = Imgproc.moments(thisContour);
					// An area (m00) above 1300 filters out specks; contours.get(i-1) is the same
					// contour as thisContour.
					if (moments.m00 > 1300) {
						Rect r = Imgproc.boundingRect(contours.get(i-1));
						// A candidate must be wider than 50*scale, taller than 65*scale, and
						// strictly smaller than the cut in both sizes. It must then meet either
						// the outArea[4], [5] and [7] bounds or the minWidth and offsetY bounds,
						// all multiplied by scale.
						boolean scanOutArea = r.width > scale * 50 && r.height > scale * 65 
								&& r.width < sourceMat.cols() && r.height < sourceMat.rows();
						if(scanOutArea){
							boolean leftArea = r.width > scaled(screenConfig.getOutArea()[4]) && r.height > scaled(screenConfig.getOutArea()[5]);
							boolean rightArea = r.height < scaled(screenConfig.getOutArea()[7]);
							boolean propArea = r.width > scaled(minWidth) && r.height > scaled(offsetY);
							scanOutArea = (leftArea && rightArea) || propArea;
							if(scanOutArea){
								// The rectangle drops topOffset*scale rows from the top and scale
								// columns from the left; for example, topOffset 10 at scale 2 cuts
								// 20 rows and 2 columns.
								int oTp = (int)(topOffset * scale); //上框裁减大小
								int oR = (int)(1 * scale); //右框裁减大小
								int zW = (r.width - oR);
								Rect rect = new Rect(r.x + oR, r.y + oTp, zW, r.height - oTp);
								Mat partMat = new Mat(zoomMat, rect);
								Mat cMat = new Mat(sourceMat, rect);
								checkCardChange(partMat,typeName,cMat);
								partMat.release();
							}
						}
					}
				}
			}
			zoomMat.release();
			opt.release();
			sourceMat.release();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	private double scaled(float value){
		return scale * value;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(threadName,"isLandscape="+landscape);
	}

	@Override
	public void run() {
		// Needs setLandscape(true) before it starts, or the loop exits at once.
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());	
		try{
			// Checked once per pass, so setLandscape(false) ends the loop after the current frame.
			// An exception from processFrame is printed and the frame still removed; any other
			// exception ends the thread.
			while (landscape) {
				long startTime = System.currentTimeMillis();
				Thread.sleep(25);
				// Until applyConfig sets scale, each pass only logs the missing value.
				if(scale != 0){
				if (sourceQueue.size() > 0) {
					// The size is checked again under the lock. The head is polled and recycled
					// only after processFrame returns, so it stays in place while it is processed.
					synchronized (sourceQueue) {
						if (sourceQueue.size() > 0) {
							Bitmap dstBMP = sourceQueue.peek();
							try{
								processFrame(dstBMP, roiRight,roiBottom,roiLeft, this.roiTop,"out");
							}catch(Exception e){
								e.printStackTrace();
							}
							sourceQueue.poll();
							imageUtil.recycleBitmap(dstBMP);						
						}
					
					}
				}
				}else{
					Log.e("没有获取到值", "virH=" + scale
							+ "," + screenConfig.getOutArea()[1] + ","
							+ screenConfig.getServiceName());
				}		
			}

		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}

	}

}
