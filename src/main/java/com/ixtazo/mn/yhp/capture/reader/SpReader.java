/*
 * Watches the hand-card area of queued screen frames on its own thread and queues cut hand strips
 * to the self queue. Each pass of run() processes the head of the sp-card queue with the fixed
 * flag "spcard", and the head of the tag-source queue with currentMode. processSpFrame crops and
 * thresholds the frame, and detectCardRegions finds shapes and switches currentMode between
 * "Havesp" and "spcard". For a wide hand area, processRegion and recordSpFrame use a same-image
 * count to decide whether to queue it. Counters reset whenever stateTracker reports the service as
 * not running, and applyConfig must run first because frames are skipped while scale is 0.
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

import org.opencv.android.Utils;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 *扫描手牌区域的线程
 */
public class SpReader implements Runnable {


	/**
	 * Shared frame queues; run() locks each one while it peeks, processes, polls and recycles its
	 * head.
	 */
	private static Queue<Bitmap> spSourceQueue = BitmapQueues.spCardQueue;//游戏img区域

	private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;//手牌区域
	private static Queue<Bitmap> sideQueueD = BitmapQueues.sideQueueD;
	private static Queue<Bitmap> sideQueueE = BitmapQueues.sideQueueE;
	private static Queue<Bitmap> sideQueueF = BitmapQueues.sideQueueF;
	private static Queue<Bitmap> tagSourceQueue = BitmapQueues.tagSourceQueue;//底图img区域

	/**
	 * 0 means the black-edge check has not run in the current service session; see
	 * checkBlackEdges.
	 */
	protected int blackCount = 0;

	private String threadName = "掼蛋手牌线程";
	
	/**
	 * Thresholded bitmap from the previous recordSpFrame call, compared against the next one.
	 */
	private Bitmap additionalBitmap = null;

	private int continuousCount = 0;//连续相同图的大小
	private double cardThreshold = 0.9995;// 默认相同阈值
	private String gameTag = "";//应用标志
	private boolean landscape = false;// 横屏检测线程启动开关
	
	
	private ImageComparator imageUtil = new ImageComparator();
	private CardBean screenConfig = new CardBean();
	private int offsetY = 0;

	/**
	 * The flag run() passes for tag-source frames; detectCardRegions sets it to "Havesp" or
	 * "spcard".
	 */
	private String currentMode = "Havesp";

	/**
	 * Counts shapes handled on the Havesp path; reset only while the service is not running.
	 */
	private int missCount = 0;
	
	private double scale = 0.0;  //分辨比例大小
	
	/**
	 * hasCard and spSeen carry the switch from Havesp to spcard across frames. spSeen marks a
	 * narrow shape or an empty result, and hasCard then marks a shape clearly wider than the
	 * previous one.
	 */
	private boolean hasCard = false;

	private int pendingCount = 0;

	private String lastLog = "";
	private String logMessage = "";
	private int minCardX = 0;
	private int fixedWidth = 0;
	/**
	 * Width of the last contour handled in detectCardRegions; reset to 0 when a Havesp frame has
	 * no contours.
	 */
	private int lastX = 0;
	private int leftEdge = 0;
	private int rightEdge = 0;
	private int sideFactor = 1;
	private int sideDivisor = 1;
	
	private int deviceMode = 0;//是否圆角，刘海屏, = 1是			
	/**
	 * Six HSV bounds passed to the native threshold for the Child_Hlsj_SjService tag;
	 * initThresholds picks the values by gameTag.
	 */
	private int[] blackThresholds = new int[6];
	private int sideStreak = 0;

	private boolean spSeen = false;

	private CopencvUtil copencvUtil;
	
    private BitmapEdgeScanner bitmapCropper;
	private OpenCvServiceBridge stateTracker;
	
	

	/**
	 * deviceMode from UpdatePrefs enables the black-edge check in processSpFrame. initThresholds
	 * runs last because it reads gameTag.
	 */
	public SpReader(Context context,Service service) {
		stateTracker = new OpenCvServiceBridge(context,service);	
		gameTag = ServiceStopper2.getContextSimpleName(context);
		deviceMode = UpdatePrefs.getOpenBlack(context);
		if (gameTag.equals("Child_FhMkService")) {
			sideFactor = 0;
			sideDivisor = 2;
		}
		
		copencvUtil = new CopencvUtil();
		bitmapCropper = new BitmapEdgeScanner();
		initThresholds();
	}
	
	public void initThresholds(){
		if(gameTag.equals("Child_TrxxylSrDdzService")||gameTag.equals("Child_Hlsj_SjService")){
		blackThresholds = new int[]{0,0,160,180,35,255};
		}else{
		blackThresholds = new int[]{0,0,170,180,30,255};
		}
	}

	/**
	 * Both flags run() uses, "spcard" and "Havesp", contain "sp", so those frames are cut with
	 * cropByRatio; cropByRatioAlt is only for other flags. The flag then picks the native
	 * threshold. For tags without Child_Zjyx_Wzsk, Child_Hlsj_SjService uses blackThresholds, and
	 * other tags use jniImageHsvSp with mode 1 for spcard and 2 for Havesp.
	 */
	public void processSpFrame(Bitmap bmp,float startY,float endY,float startX,float endX,String flag) {
		
		Mat src;
		long startTime = System.currentTimeMillis();
		Bitmap bitmap;
		if(flag.contains("sp")){
			bitmap = bitmapCropper.cropByRatio(bmp, startX, startY, endX, endY);
		}else{
			bitmap = bitmapCropper.cropByRatioAlt(bmp, startX, startY, endX, endY);
		}
		src = MatBitmapConverter.toMat(bitmap);

		if(deviceMode == 1){
			checkBlackEdges(src,flag);
		}

		Mat dst = new Mat();//手牌矩阵			
		if (flag.equals("spcard")) {
			if(!gameTag.contains("Child_Zjyx_Wzsk")){
			if (gameTag.contains("Child_Hlsj_SjService")) {	
				copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), 
		   		blackThresholds[0], blackThresholds[1], blackThresholds[2], 
		   		blackThresholds[3], blackThresholds[4], blackThresholds[5], 1,25000);
		   	}else{
		   		copencvUtil.jniImageHsvSp(src.getNativeObjAddr(), dst.getNativeObjAddr(),1);
		   	}
		   	
		   	}else{
		   		copencvUtil.jniImageHsvSp(src.getNativeObjAddr(), dst.getNativeObjAddr(), 1, 1);
		   	}			
		}	
		if(flag.equals("Havesp")){
		
		   	if(!gameTag.contains("Child_Zjyx_Wzsk")){
		   		if(gameTag.contains("Child_Hlsj_SjService")){
		   		copencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), 
		   		blackThresholds[0], blackThresholds[1], blackThresholds[2], 
		   		blackThresholds[3], blackThresholds[4], blackThresholds[5], 1,25000);
		   	}else{
		   		copencvUtil.jniImageHsvSp(src.getNativeObjAddr(), dst.getNativeObjAddr(),2);
		   	}
		   	}else{
		   		copencvUtil.jniImageHsvSp(src.getNativeObjAddr(), dst.getNativeObjAddr(), 1,1);
		   	}        
		}
	
		// An empty result in Havesp mode sets spSeen, the first step detectCardRegions needs
		// before switching to spcard.
		if (dst.cols() > 0 && dst.rows() > 0) {
			detectCardRegions(dst,bitmap,flag);
		}else{
			if(flag.equals("Havesp")){
				spSeen = true;
			}
		}
		
		bitmap.recycle();
		src.release();
		
	}
	
	
	/**
	 * Counts how many frames in a row the thresholded hand cut stayed at or above cardThreshold
	 * similarity. It queues the colour cut only when that count is inside a window: 1 to 11 while
	 * the service is not running, 9 to 24 while it is. For example, with the service running, a
	 * count of 9 is queued and 8 is not. The first call, with no previous bitmap, queues nothing.
	 */
	public void recordSpFrame(Bitmap rightBitmap,Bitmap compareBitmap){
		double compareHist= 0.0;	
		try{
			
				if(compareBitmap != null){
					if(additionalBitmap!= null &&(compareHist = imageUtil.similarityExact(compareBitmap, additionalBitmap)) >= cardThreshold) {
						continuousCount++;
					} else {
						continuousCount = 0;
					}
						additionalBitmap = compareBitmap;
						Log.e("手牌相似度", "compareHist="+compareHist+",num="+continuousCount+",cardcomp="+cardThreshold+",zt="+stateTracker.isServiceRunning());
						if (compareHist > 0.9) {
						int max=12;
						int min=0;
						if(stateTracker.isServiceRunning()){
							max = 25;
							min = 8;
						}
						//记录不相同的连续数大小
						  if (continuousCount < max && continuousCount > min) {
							 // Cuts narrower than minCardX*scale - 50 are dropped. When the self
							 // queue already holds more than 20 bitmaps, it is cleared and this
							 // cut is dropped too.
							 if(rightBitmap.getWidth() > (minCardX * scale-50)){//小于某个值抛弃
								if(handQueue.size() > 20){
								handQueue.clear();
								Log.e("", "已清除,"+continuousCount);
								}else{
								handQueue.offer(rightBitmap);
								Log.e("", "已添加,"+continuousCount);
								}
							 }
						} 
					} 
		}	
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	

	/**
	 * Publishes scale to MyApp.scale. leftEdge and rightEdge are updated only when playerInfo[2]
	 * is 1; otherwise they keep their earlier values.
	 */
	public void applyConfig(ServiceCardConfig config){
		screenConfig.applyConfig(config);	
		this.scale = screenConfig.getBitmapInfo()[2];//分辨比例大小
		this.minCardX = (int)screenConfig.getSpArea()[4];
		this.fixedWidth = (int)screenConfig.getSpArea()[6];
			
		if(screenConfig.getPlayerInfo()[2] == 1) {	
			this.leftEdge = (int)screenConfig.getPopArea()[4];
			this.rightEdge = (int)screenConfig.getPopArea()[6];
		}
		MyApp.scale=scale;
		Log.e("virH", scale+"");
	}

	/**
	 * In spcard mode, a shape with area over 2000 that is wider than half the mask is the hand
	 * area. If it also passes the minCardX*scale and 50*scale checks, it is cut and sent to
	 * processRegion; otherwise the mode drops back to Havesp. In Havesp mode, other shapes drive
	 * the switch to spcard. In spcard mode, shapes that are not the hand area are skipped.
	 * Releases mat and hands bmp to stateTracker.recycleBitmap at the end.
	 */
	public void detectCardRegions(Mat mat,Bitmap bmp,String name) {
		try{
			// A stopped service restarts the state machine, so the next session begins from zero
			// counts.
			if (!stateTracker.isServiceRunning()) {
				this.missCount = 0;
				this.hasCard = false;
				this.continuousCount = 0;
				this.sideStreak = 0;
			}
			long startTime = System.currentTimeMillis();
			
			Mat rgbaMat = new Mat();
			Utils.bitmapToMat(bmp, rgbaMat);			
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat opt = new Mat();
			Imgproc.findContours(mat, contours, opt, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			// counts every contour visited, not only the matching ones
			int index = 0;

			if (contours.size() > 0) {
				Iterator<MatOfPoint> contour = contours.iterator();
				while (contour.hasNext()) {
					MatOfPoint thisContour = contour.next();
					index++;
					Moments moments = Imgproc.moments(thisContour);
					if (moments.m00 > 300) {
						Rect r = Imgproc.boundingRect(contours.get(index-1));
						
						int landWidth;
						if (name.equals("spcard") && moments.m00 > 2000 && r.width > (mat.cols() / 2)) {
							if (r.width > (minCardX * scale) && r.width <= mat.cols() && r.height > (50 * scale)
									&& r.height <= mat.rows()) {
								int oh = (int)(offsetY * scale);
								// The side inset is (int)(2*scale) doubled, e.g. 6 at scale 1.5.
								// With fixedWidth set, the cut is fixedWidth*scale rows tall and
								// loses the inset on both sides. Otherwise it keeps the shape's
								// height below the top inset and loses the inset on the left only.
								int ow = (int)(2 * scale) * 2;							
								int zh = 0;
								Rect rect;
								if (fixedWidth != 0) {
									zh = (int)(this.fixedWidth * scale);
									int xw = r.width - ow * 2;									
									rect = new Rect(r.x + ow, r.y + oh, xw, zh);									
								} else {
									int xhao2 = r.height - oh;
									int xhw = r.width - ow;									
								    rect = new Rect(r.x + ow, r.y + oh, xhw, xhao2);
								}
								Mat partMat = new Mat(rgbaMat, rect);								
								Mat xMat = new Mat(mat, rect);
								processRegion(partMat,xMat,"spcard");
							}else{
								currentMode = "Havesp";
							}
						
							// While missCount is still 0, before any Havesp shape in this session,
							// a running service puts the next tag frame back in Havesp mode.
							if(missCount == 0 && stateTracker.isServiceRunning()){
							currentMode = "Havesp";
							} 
							
							landWidth=r.width;
						}else{
							if(!name.equals("Havesp")) {
								continue;
							}
							
							// With the service running, the switch to spcard takes three steps,
							// possibly across frames. A shape narrower than half the mask (or an
							// empty result) sets spSeen. A shape more than 20*scale wider than
							// lastX then sets hasCard. A shape wider than minCardX*scale then
							// switches the mode. With the service stopped, the switch is
							// immediate.
							this.missCount++;
							if (stateTracker.isServiceRunning()) {
								if (r.width < (mat.cols()/ 2)) {
									spSeen = true;
								}
								
								 if (spSeen) {
							    	if (r.width > (lastX + 20 * scale)) {
							    		hasCard = true;
							    	}
								 }
								 
								if(hasCard){
									 if (r.width > (minCardX * scale)){
									 currentMode = "spcard";
									  hasCard = false;
					    			  spSeen = false;
									 }
								 }
							}else{
								currentMode = "spcard";
								hasCard = false;
				    			 spSeen = false;
							}
							landWidth=r.width;
							
						}

						lastX = landWidth;
					}
				}
			}
			
			if(name.equals("Havesp")||name.equals("spcard")){
				// A Havesp frame without any contours restarts the width history used by the
				// hasCard step.
				if(name.equals("Havesp")&&index == 0){
					lastX = 0;
				}
			// The message is only kept in lastLog when it differs; it is not written out here.
			logMessage = "Check_SP："+",Ishavesp="+currentMode+"，SP_STA="+stateTracker.isServiceRunning();
			
			if(!logMessage.equals(lastLog)){
				lastLog = logMessage;
			}
			}

			
			rgbaMat.release();
			opt.release();
			mat.release();
			stateTracker.recycleBitmap(bmp);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	


	/**
	 * Runs the native black-edge detection once per service session, on the first sp frame while
	 * the service is running. It stores the four results in MyApp.valuesX, which OutReader reads
	 * to decide whether to cut a side border. blackCount returns to 0 whenever a frame arrives
	 * with the service stopped, so detection runs again in the next session.
	 */
	public void checkBlackEdges(Mat mat,String flag){	
		if(stateTracker.isServiceRunning()){
		if(flag.contains("sp")){
		if(blackCount == 0){
		   int[] zvalues={0,0,0,0};
		   Mat dst = new Mat();	
		   copencvUtil.jniImageBlack(mat.getNativeObjAddr(), dst.getNativeObjAddr(),zvalues);
		   Log.e("黑边检测", "x="+zvalues[0]+",w="+zvalues[1]+",x1="+zvalues[2]+",w1="+zvalues[3]+"图c="+mat.cols()+",图r="+mat.rows());
		   MyApp.valuesX=zvalues;
		   blackCount++;
		 }
		}
		}else{
		blackCount = 0;	
		}
	}

	/**
	 * Drops 40*scale columns on the right of both cuts and forwards them only when the colour cut
	 * is still wider than 700*scale; e.g. at scale 1 a 900-column cut leaves 860 and passes. The
	 * colour bitmap is what may be queued, and the thresholded one is what gets compared.
	 */
	public void processRegion(Mat partMat,Mat xMat,String name){
		int zw = (int)(40 * scale);
		Rect rect = new Rect(0,0, partMat.cols()-zw, partMat.rows());
		partMat = new Mat(partMat, rect);
		xMat = new Mat(xMat, rect);
		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(partMat);
		Bitmap snBitmap = MatBitmapConverter.toBitmapRgb565(xMat);
		Bitmap sbBitmap = bitmap;
		if(sbBitmap.getWidth() > (700*scale)&& sbBitmap != null && name.equals("spcard")){
		recordSpFrame(sbBitmap,snBitmap);
		}
	}



	// 根据修改标记设置是否允许处理
	public void setLandscape(boolean landscape) {
		// run() reads this flag before each pass, so it must be true before the thread starts.
		this.landscape = landscape;
		Log.e(threadName,"isLandscape="+landscape);
	}

	
	@Override
	public void run() {
		// Each pass has its own try, so an exception is printed and the loop goes on with the next
		// pass.
		Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
			while (landscape) {	
				
				try{
				long startTime = System.currentTimeMillis();
				Thread.sleep(35);
				if(scale != 0){
				if (spSourceQueue.size() > 0) {
			     synchronized(spSourceQueue){
			     	if(spSourceQueue.size() > 0) {
			      	Bitmap dstBMP = spSourceQueue.peek();
			      	if(dstBMP != null){
			      	try {
				     	// spArea is passed as indexes 1, 3, 0 and 2 for start y, end y, start x
				     	// and end x. The finally block removes and recycles the head even when
				     	// processing throws.
				     	processSpFrame(dstBMP, screenConfig.getSpArea()[1],screenConfig.getSpArea()[3],screenConfig.getSpArea()[0],screenConfig.getSpArea()[2],"spcard");
			      	} finally {
				      	spSourceQueue.poll();
				      	stateTracker.recycleBitmap(dstBMP);	
			      	}
			      	}else{
			    	Log.e("queue_sp", "bitmap is null");
			      	}
			     	}
			     }	
				}
			
				if (tagSourceQueue.size() > 0) {
				  synchronized (tagSourceQueue) {
					if(tagSourceQueue.size() > 0){
					Bitmap dstBMP = tagSourceQueue.peek();
					try {
						// Tag-source frames use currentMode as the flag, so the mode chosen by the
						// previous detectCardRegions call decides how this frame is thresholded
						// and read.
						processSpFrame(dstBMP, screenConfig.getSpArea()[1],screenConfig.getSpArea()[3],screenConfig.getSpArea()[0],screenConfig.getSpArea()[2],currentMode);
					} finally {
						tagSourceQueue.poll();
						stateTracker.recycleBitmap(dstBMP);
					}
					}
				  }
				}
				
				}else{
				Log.e("没有获取到值", "virH=" + scale
						+ "," + screenConfig.getOutArea()[1] + ","
						+ screenConfig.getServiceName());
			}
			
				}catch(Exception e){
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
				
			}
	}

}
