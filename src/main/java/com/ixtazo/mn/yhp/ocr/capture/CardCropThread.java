/*
 * Cuts card regions out of captured screen frames and passes the ones that stay unchanged to the
 * recognition queues. run() takes each frame from the shared outFrameQueue. cropMatBig crops the
 * play area and masks it through a native HSV filter. If the deal area shows no card, findCards
 * selects card-sized contours and hands each region to enqueueCard. enqueueCard compares the
 * region with the previous crop for that area and counts how many frames in a row it has stayed
 * the same. Only crops with a count in range go onto playQueue or selfQueue. setLayout must run
 * before frames are processed, because every crop size and threshold starts at zero.
 */
package com.ixtazo.mn.yhp.ocr.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardCropThread implements Runnable {
	/**
	 * These static queues are shared with other threads through BitmapQueues, so reads that change
	 * frameQueue are made while holding its monitor.
	 */
	private static Queue<Bitmap> frameQueue= BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> dealQueue= BitmapQueues.selfQueue;
	private static Queue<Bitmap> playQueue= BitmapQueues.playQueue;
	private String tag="截取玩家发牌与出牌线程";
	private String deviceType="";
	private BitmapEdgeScanner bitmapCropper;

	private boolean isLandscape=false; //true为横屏幕，false为竖屏幕
	private ImageComparator imgCompare =new ImageComparator();

	/**
	 * Replaced by the array passed to setLayout; its seven values are the thresholds given to the
	 * native filter for the play area.
	 */
	private int[] hsvInt =new int[7]; // hsv过滤参数
	private int[] hsvInt2	=new int[6]; // hsv过滤参数
	// 配置
	private double screenScale=0; //分辨率适配
	private double virH=0; //分辨率适配
	private float cardY=0; //发牌区域高度
	private float cardX=0;
	private float cardW=0;
	private float cardBcx=0;
	private float cpCardX=0;
	private float cpCardY=0; //出牌区域高度
	private float cpW =0;    //出牌区域宽度
	private float cardResizeW=0; // 裁切牌时，缩放的宽
	private float cardResizeH=0; // 裁切牌时，缩放的高
	private float maxCardW=0;// 滤波参数，牌的宽大于此值舍弃
	private float minCardW=0;// 滤波参数，牌的宽小于此值舍弃
	private float minCardH=0;// 滤波参数，牌的高小于此值舍弃
	/**
	 * setLayout sets these three as minPanelW, minPanelH and maxPanelH multiplied by the scale: a
	 * minimum width and an open height range for the panel filter in findCards.
	 */
	private double cardCentreX=0;
	private double cardR=0;
	private double cardb=0;
	
	private int leftWidth=0; //距离屏幕左边的宽度
	private int rightWidth=0; //距离屏幕右边的缩放值
	private int bottomHeight=0;//距离屏幕底边的缩放比值
	private int bottomHeight2=0;
	
	/**
	 * Top offset, in unscaled pixels, cut from each play-card region; setLayout overwrites the
	 * constructor's value with oBt_y.
	 */
	private int overlbt_y=0; //层叠扫描高度
	private int ignoreWidth=0;

	/**
	 * A new crop counts as unchanged only when its similarity to the previous crop is at least
	 * this value.
	 */
	private double bizt= 1-0.0001;  //默认图片相似比值
	private int ignoreColor=15131875;

	/**
	 * Pixel width cut from the right edge of each card region in enqueueCard; setLayout always
	 * derives it from the scale.
	 */
	private int ignoreColor2=0;
	/**
	 * The last crop that differed from its predecessor, one per area, used as the reference for
	 * the next comparison.
	 */
	private Bitmap bitmap2=null;
	private Bitmap bitmap2b=null;

	private CopencvUtil cvUtil= new CopencvUtil();
	private PdkServiceBridge bitmapsCapture2;
	
	
	
	public CardCropThread(Context mContext,Service captureService){
		this.deviceType= ServiceStopper2.getContextSimpleName(mContext);
		
		bitmapCropper = new BitmapEdgeScanner();//截取初始化
		bitmapsCapture2=new PdkServiceBridge(mContext,captureService);
		
		// Both branches set overlbt_y to 1; only the Child_Szmj_Pdk variants also get a one-unit
		// left offset.
		if(deviceType.contains("Child_Szmj_Pdk")){
			overlbt_y=1;
			ignoreWidth=1;
		}else{
			overlbt_y=1;
		}

	}


	/**
	 * 截取矩形区域
	 */
	private Bitmap cropOe(Bitmap bitmap ,int crop_y, String type){
		Bitmap bmpz=null;
		// Keeps the full height requested from the top-left corner but drops the two rightmost
		// columns.
		int cropWidth2=(bitmap.getWidth()-2);
		bmpz=bitmapCropper.cropRect(bitmap,0,0,cropWidth2,crop_y);
		return bmpz;
	}
	
	
	
	
	/**
	 * 做HSV处理
	 */
	private void cropMatBig(Bitmap fpBitmap){
		// The play area is masked first; the deal area is only checked when that mask is
		// non-empty.
		Bitmap bmp2 =cropArea(fpBitmap,"cp");
		Mat srcRgbMat =MatBitmapConverter.toMat(bmp2); 
		Mat imgMat = applyHsvFilter(srcRgbMat,"cp");
		// An empty mask means no play area was found, so both stability counters restart and the
		// next match must build up again.
		if(imgMat==null||(imgMat!=null&&(imgMat.cols()<=0||imgMat.rows()<=0))){
			fpStableCount=0;
			cpStableCount=0;
		}else{
			Bitmap fpBitmap2 =cropArea(fpBitmap,"fp");//取得发牌区域
			int fs=0;
			fs=checkFpFrame(fpBitmap2,"fp");
			// countFpCards returns 2 when a card shape is found in the deal area; played cards are
			// scanned only when it returns something else.
			if(fs!=2){ //有发牌不扫描
				findCards(imgMat, srcRgbMat,"cp"); //没发牌扫描
			}
			fpBitmap2.recycle();
		}
		srcRgbMat.release();
		imgMat.release();
		bmp2.recycle();
	}
	
	/**
	 * 做HSV处理
	 */
	private int checkFpFrame(Bitmap fpBitmap,String type){
		int fs=0;
		Mat srcRgbMat =MatBitmapConverter.toMat(fpBitmap);
		Mat imgMatFp = applyHsvFilter(srcRgbMat,type);
		if(imgMatFp!=null && imgMatFp.cols()>0 &&imgMatFp.rows()>0){
				fs=countFpCards(imgMatFp,type);
		}

		fpBitmap.recycle();
		srcRgbMat.release();
		imgMatFp.release();
		return fs;
	}


	/**
	 * 截取发牌或出牌区域
	 */
	public Bitmap cropArea(Bitmap bitmap, String type){
		if(type.contains("fp")){
			// The deal area passes 2.5f as the last crop argument, while the play area passes 0.
			return bitmapCropper.cropByRatio(bitmap, cardX, cardY, cardW, 2.5f);
		}
		return bitmapCropper.cropByRatio(bitmap, cpCardX, cpCardY, cpW, 0f);
	}

	
	/**
	 * 对截取的图片进行HSV过派，得到全是白色的图片
	 */
	public Mat applyHsvFilter(Mat mat, String type){
		Mat hsvMat = new Mat();

		// The deal area is filtered by a native routine driven only by the scale; the play area
		// uses the seven configured HSV thresholds.
		if(type.contains("fp")){
		cvUtil.jniImgSpSzPdks(mat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),screenScale);
		} else{
		cvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),hsvInt[0],hsvInt[1],hsvInt[2],hsvInt[3],hsvInt[4],hsvInt[5],hsvInt[6], 1400);
		}
		return hsvMat;
	}

	
	/**
	 * 加载hsv参数
	 */
	private void init_hsv(){
		deviceType.contains("Child_Wlddz_");
		hsvInt2 = new int[]{0,0,170,180,30,255};
	}
	
	
	
	public void setLayout(double qccj,double screenScale,float fpY,float fpX,float fpW ,float fpBcx,float cpX,float cpY,float cpW,
			float cH, float cW,float cardCW, float cardCH, float cardBW, int[] hsvInt,int ignoreW,int minPanelW,int minPanelH,int maxPanelH,int oBt_y,int iRw,int iBw,int iLw) {
		
		// The screenScale field takes qccj, not the screenScale argument, which goes to virH
		// instead.
		this.screenScale=qccj;

		this.virH=screenScale;
		this.cardY=fpY;// 发牌区域高度
		this.cardX=fpX;
		this.cardW=fpW;
		this.cardBcx=fpBcx;
		this.cpCardX=cpX;
		this.cpCardY=cpY;// 出牌区域高度
		this.cpW =cpW;// 出牌区域宽度
		this.cardResizeH=cH;// 裁切牌时，缩放的高
		this.cardResizeW=cW;// 裁切牌时，缩放的宽
		this.minCardW=cardCW;// 滤波参数，牌的宽小于此值舍弃
		this.minCardH=cardCH;// 滤波参数，牌的高小于此值舍弃
		this.maxCardW=cardBW;
		this.hsvInt=hsvInt;
		this.ignoreColor2=ignoreW;
		// Panel thresholds are stored already scaled by qccj, unlike minCardW and minCardH, which
		// findCards scales when it compares.
		this.cardCentreX=minPanelW*qccj;
		this.cardR=minPanelH*qccj;
		this.cardb=maxPanelH*qccj;
		this.overlbt_y=oBt_y;
		this.rightWidth=iRw;
		this.bottomHeight=iBw;
		this.leftWidth=iLw;

		System.out.println("pdkals="+"virH="+this.screenScale+"， cardHeight="+cardResizeH+"，cardWidth="+cardResizeW);
		
		
		// Overrides the ignoreW argument. For example, a scale of 1.5 gives 45 pixels, or 37 for
		// the exact name Child_Szmj_Pdk.
		ignoreColor2=(int)(this.screenScale*30);
		if(deviceType.equals("Child_Szmj_Pdk")){
			ignoreColor2=(int)(this.screenScale*25);
		}
		init_hsv();
	}


	
	/**
	 *出牌扫描
	 */
	private void findCards(Mat imgMat,Mat srcRgbMat,String type){
		try {

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// Only outer contours are kept, so symbols inside a card do not produce separate
			// regions.
			Imgproc.findContours(imgMat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			
			
			if (contours.size() > 0) {
				// 遍历所有轮廓
				Iterator<MatOfPoint> each = contours.iterator();
				int ikn=0;
				while (each.hasNext()) {
					MatOfPoint wrapper = each.next();
					ikn++;
					Moments co = Imgproc.moments(wrapper);
	
					// m00 is the contour area, so regions of 1500 pixels or less are skipped as
					// noise.
					if (co.m00 > 1500) {
						double centroidX=(int)(co.m10/co.m00); // 轮廓重心的横坐标
						
						
						// Keeps contours whose centroid lies in a narrow central band. On a
						// 720-column mask the bounds are 300 and 400.
						if (centroidX< imgMat.cols()/1.8&&centroidX>imgMat.cols()/2.4) {
							// ikn counts the contours read so far, so this index refers to the
							// same contour as wrapper.
							Rect rect2 =Imgproc.boundingRect(contours.get(ikn-1));
							if(type.contains("cp")){
								
							// A region must be wider than 50 and taller than 65 scaled pixels; at
							// scale 2 that means at least 101×131.
							if(rect2.width>screenScale*50 && rect2.height>screenScale*65){
								
								// Accepts either the panel size range or the minimum card size, so
								// both layouts pass.
								if((rect2.width>cardCentreX && rect2.height>cardR && rect2.height<cardb)
								|| (rect2.width>minCardW*screenScale && rect2.height>minCardH*screenScale)){//筛选面板
								
								// The scaled offsets trim the region's top and left edges before
								// it is cut from the unmasked RGB frame.
								int offSY=(int) (overlbt_y*screenScale);
								int offSX=(int) (ignoreWidth*screenScale);
								Rect pieceRect =new Rect(rect2.x+offSX,rect2.y+offSY,rect2.width-offSX,rect2.height-offSY);
								// The submatrix views the pixels of srcRgbMat, so it is released
								// here and srcRgbMat only later in cropMatBig.
								Mat roi = new Mat(srcRgbMat,pieceRect);
								enqueueCard(roi,"cp");
								
								roi.release();
								}
							}
								
							}
	
						}
	
					}
	
				}
	
			}
			hierarchy.release();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setLandscape(boolean isLand){
		this.isLandscape=isLand;
		Log.e(tag, "isLandscape="+isLandscape);
	}





	/**
	 *发牌扫描
	 */
	public int countFpCards(Mat imgMat, String type){
		int cards=0;
		try {
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(imgMat, contours, new Mat(), Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			
			
			if (contours.size() > 0) {
				// 遍历所有轮廓
				Iterator<MatOfPoint> each = contours.iterator();
				int ikn=0;
				while (each.hasNext()) {
					MatOfPoint wrapper = each.next();
					ikn++;
					Moments co = Imgproc.moments(wrapper);
	
					// The deal check uses a lower area bound than the play scan, at 1000 pixels.
					if (co.m00 > 1000) {
						Rect rect2 =Imgproc.boundingRect(contours.get(ikn-1));
							if(type.contains("fp")){
							// Contours touching the left border are excluded, as are contours as
							// wide as the whole mask.
							if(rect2.x>1){
								// At scale 1, a contour at x=5 that is 120 wide and 60 high sets
								// the result to 2.
								if(imgMat.cols()>rect2.width && rect2.width>screenScale*100 && rect2.height>screenScale*55 ){
									cards=2;
								}
							}

						}
	
					}
	
				}
	
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cards;
	}
	
	public void enqueueCard(Mat imgMat,String type) {
		// The trim applies only if more than 10 columns remain. With 45 to cut, a 60-column region
		// becomes 15 wide, while a 50-column region is kept whole.
		if(ignoreColor2>0 && (imgMat.cols()-ignoreColor2)>10){
			Rect rect2 =new Rect(0,0,imgMat.cols()-ignoreColor2,imgMat.rows());
			imgMat= new Mat(imgMat,rect2);
		}
		
		Bitmap dstBitmap = MatBitmapConverter.toBitmapRgb565(imgMat);
		if(dstBitmap.getWidth()>10){
			double valH=0.0d;
			if(type.contains("fp")){
				// The first crop of an area only becomes the reference; valH stays 0, so nothing
				// is queued for that frame.
				if(bitmap2!=null){
					valH =imgCompare.similarityExact(dstBitmap, bitmap2);
					// A changed crop becomes the new reference and restarts its counter at 0.
					if(valH<bizt){
						bitmap2=dstBitmap;
						fpStableCount=0;
					}else{
						fpStableCount=fpStableCount+1;
					}
				} else {bitmap2=dstBitmap; fpStableCount=0;}
			} else if(type.contains("cp")){
				if(bitmap2b!=null){
					valH =imgCompare.similarityExact(dstBitmap, bitmap2b);
					if(valH<bizt){
						bitmap2b=dstBitmap;
						cpStableCount=0;
					}else{
						cpStableCount=cpStableCount+1;
					}
				} else {bitmap2b=dstBitmap; cpStableCount=0;}
			}
			

			
			// The counter is only above 0 after a match of at least bizt, so queuing effectively
			// needs an unchanged crop. A changed crop scoring 0.9 passes this check but has a
			// count of 0 and is not queued.
			if(valH>0.8){
				  Bitmap crpBmp=null;
					 if (type.contains("fp")){
						 int bv=dstBitmap.getHeight();
						 crpBmp=cropOe(dstBitmap, bv,type);
					 } else {
						 // Play cards are cut to the configured card height, scaled. Deal cards
						 // keep their full height.
						 int bv=(int)(cardResizeH*screenScale); //底牌高度
						 crpBmp=cropOe(dstBitmap, bv, type);
					 }
					 if(crpBmp!=null){
						 if(type.equals("fp")){
							 // A deal crop is queued on its 2nd through 14th consecutive unchanged
							 // frame. A play crop is queued from the 1st through the 14th, so one
							 // unchanged crop can be queued up to 14 times.
							 if(fpStableCount<15 && fpStableCount>1){
								 dealQueue.offer(crpBmp);//发牌区域
							 }
						 } else if(type.equals("cp")){
							 if(cpStableCount<15 && cpStableCount>0){
								 playQueue.offer(crpBmp);//出牌区域
							 }
						 }
					 }
			}

		}
		
	}
	
	/**
	 * Both the frame loop and the comparison logic update these counters, and only from this
	 * thread.
	 */
	private int fpStableCount=0;
	private int cpStableCount=0;
	
	
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+ Thread.currentThread().getId());
		try {
			// setLandscape(true) must be called before the thread starts, or run returns at once.
			// Setting it to false ends the loop after the current pass.
			while(isLandscape){ //横屏时
				long startTime=System.currentTimeMillis();
			 Thread.sleep(30);
			 if(frameQueue.size()>0){
				 synchronized (frameQueue) {
					 if(frameQueue.size()>0){
						 // The frame stays at the head while it is processed and is removed only
						 // afterwards. It is removed and handed back even if cropping throws.
						 Bitmap bitmap = frameQueue.peek(); // 每次只取一个
						 try {
							 cropMatBig(bitmap);
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
						 frameQueue.poll(); // 丢弃已经处理的
						 bitmapsCapture2.recycleBitmap(bitmap);
					 }
				}
			 }
			}
		} catch(Exception e){
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}

}
