/*
 * Runs a polling loop that takes screen bitmaps from three shared queues, crops a configured
 * region from each, binarizes it through a native HSV call and looks for large outer contours to
 * decide whether a hand strip is present. The status string passed along ("spcard", "Havesp" or
 * "dipai") selects the crop method, the HSV mode and the branch of detectCards that runs.
 * detectCards moves spState between "Havesp" and "spcard" as contour widths change from frame to
 * frame. When a large enough spcard contour is found, a top strip and a lower strip are cut,
 * joined, trimmed and passed to enqueueIfChanged, which offers the colour result to selfQueue only
 * while the binary view has not stalled. applyConfig must supply the scale factors before any
 * frame is processed, and setLandscape(true) must come before run.
 */
package com.ixtazo.mn.yhp.cardsp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.engine.base.config.model.ConfigData;
import com.ixtazo.mn.yhp.engine.base.config.model.OcrRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardReader  implements Runnable {

	/**
	 * These queues are shared with producer threads. Each one is locked on itself while its head
	 * frame is read, processed and removed.
	 */
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> recentQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;

	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
	private static Queue<Bitmap> pendingQueue = BitmapQueues.pendingFrames;
	private static Queue<Bitmap> topQueue = BitmapQueues.topFrames;


	protected int spHitCount = 0; //用于黑边识别

	private String TAG= "截取手牌与王炸区域线程";

	/**
	 * Binary bitmap from the last call to enqueueIfChanged, kept as the reference for the next
	 * similarity check.
	 */
	private Bitmap lastBitmap = null;
	/**
	 * Count of consecutive compared frames that matched the previous one at sameFrameSimilarity or
	 * higher. It is reset to 0 on a change and whenever recognition is off.
	 */
	private int einlass_zhi_his = 0;

	private double sameFrameSimilarity = 0.999;//相似度不低于此值时视为画面未变化
	
	private ImageComparator dZoom = new ImageComparator();
	private OcrRecognizer mSetting = new OcrRecognizer();
	
	private CopencvUtil mControlOpencv = new CopencvUtil();

	private BitmapEdgeScanner mCuttingControl = new BitmapEdgeScanner();
	
	private ResultDispatcher is;

	/**
	 * Vertical scale from the config. It stays 0.0 until applyConfig runs. Pixel thresholds in
	 * this class are design sizes multiplied by it.
	 */
	private double virH = 0.0 ;

	private boolean isLandscape = false;
	
	private String serviceName = "";

	/**
	 * Second step of the Havesp-to-spcard switch: the contour grew by more than 20*virH after
	 * having been narrow.
	 */
	private boolean spHaveXz = false;


	/**
	 * Minimum hand width in design pixels, read from spArea[4]. detectCards scales it by virH, but
	 * enqueueIfChanged uses it unscaled, minus 50.
	 */
	private int umasMinbreite=0;

	private int dipaiCount=0;

	private String checkLog="";
	private String lastCheckLog="";


	/**
	 * Count of wide Havesp contours seen in this recognition session. While it is 0, a recognizing
	 * spcard frame forces spState back to Havesp.
	 */
	private int spHis=0;


	/**
	 * Status applied to the hand area of frames from dipaiQueue and topQueue. detectCards switches
	 * it between "Havesp" and "spcard".
	 */
	private String spState = "Havesp";

	/**
	 * Width of the last large contour, compared with the next one to detect the hand widening.
	 */
	private int lastWidth = 0;
	
	private double virW = 0.0 ;

	private int spHieXst=0;

	private int spCheckCount=0;
	
	/**
	 * First step of the switch to spcard. It is set when a Havesp contour is narrower than half
	 * the crop, or when the Havesp binary result is empty.
	 */
	private boolean Ishaveoved = false;
	
	private int firstPs = 0;
	
	private int padiberech = 0;
	
	/**
	 * Height in design pixels of each strip cut in detectCards, read from spArea[6]. A value of 0
	 * turns the cut off.
	 */
	private int umasPa = 0;
	
	/**
	 * Field initializers run while virH is still 0.0, so this field and rongouPa both start at 0
	 * until applyConfig recomputes them.
	 */
	private int rongouTa=(int) (this.virH * 80.0);

	private int rongouPa=(int) (this.virH * 1300.0 * this.virW);
	
	private int ftType = 1;
	
	private int hsvType = 1;
	
	private int moOpenBlack = 0;//为1时进行黑边检测
	
	/**
	 * initHsvRange fills this with one of two six-value sets, chosen by service name.
	 */
	private int[] hsvRece = new int[6];
	
	/**
	 * Builds the dispatcher and reads the service name and the black-edge flag. initHsvRange is
	 * called last because its choice depends on serviceName.
	 */
	public SpCardReader(Context context, Service is2){
		this.is = new ResultDispatcher(context, is2); 
		
		serviceName = ServiceStopper2.getContextSimpleName(context);
		
		this.moOpenBlack = UpdatePrefs.getOpenBlack(context);
		
		// Only this service changes ftType and hsvType from their default of 1.
		if(serviceName.equals("Child_FhMkService")){
			
			this.ftType = 0;
			
			this.hsvType = 2;
			
		}
		
		
		
		initHsvRange();
	
	}
	
	
	
	/**
	 * Chooses the set by an exact match on the service name. Every other name gets the second set.
	 */
	public void initHsvRange(){
		
		
		if(serviceName.equals("Child_TrxxylSrDdzService")){
			
			int[] bbh = {0,0,160,180,35,255};
			
			this.hsvRece = bbh;
			
		}else{
			
			int[] aah = {0,0,170,180,30,255};
			
			this.hsvRece = aah;
		}
		
	}
	

	
	/**
	 * 以一定的频率，从消息队列中获取bitmap控件
	 * */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
		
		// isLandscape is checked once per pass. Calling setLandscape(false) ends the loop after
		// the current pass, and if the flag is false when run begins, the loop never starts.
		while(this.isLandscape) {
			
			try {
				
				System.currentTimeMillis();
								
				// Each pass handles at most one frame from each of the three queues.
				Thread.sleep(30);
				
				// Until applyConfig sets virH, frames stay in the queues rather than being
				// dropped.
				if(this.virH != 0.0){
					
					if(spCardQueue.size() > 0 ){

						// The size is checked again under the lock because another thread may
						// drain the queue between the first check and taking the lock.
						synchronized(spCardQueue){

							if(spCardQueue.size() > 0 ){

								Bitmap bitmap = spCardQueue.peek();

								if(bitmap != null){
									try {

										// Area indices [1] and [3] go in as top and bottom, and [0] and [2]
										// as left and right. processFrame passes them to the cutter as
										// area[0], area[1], area[2], area[3].
										this.processFrame(bitmap,mSetting.getSpArea()[1],mSetting.getSpArea()[3],mSetting.getSpArea()[0],mSetting.getSpArea()[2],"spcard");

										// The frame is polled only after processing. If processFrame
										// throws, the finally still polls it.
									} finally {
										spCardQueue.poll();
										this.is.recycleBitmap(bitmap);
									}


								}else{

									Log.e("queue_sp","bitmap is null");

								}

							}

						}

					}
					if(dipaiQueue.size() > 0 ){

						synchronized(dipaiQueue){

							if(dipaiQueue.size() > 0 ){

								Bitmap bitmap = dipaiQueue.peek();

								try {
									// The same frame is read twice: first the dipai area, which
									// may call enableLandscape, then the hand area under the
									// current spState. processFrame recycles only its own crop, so
									// the source bitmap stays usable for the second call.
									this.processFrame(bitmap,mSetting.getDipaiArea()[1],mSetting.getDipaiArea()[3],mSetting.getDipaiArea()[0],mSetting.getDipaiArea()[2],"dipai");

									this.processFrame(bitmap,mSetting.getSpArea()[1],mSetting.getSpArea()[3],mSetting.getSpArea()[0],

											mSetting.getSpArea()[2],this.spState);
								} finally {
									dipaiQueue.poll();
									this.is.recycleBitmap(bitmap);
								}



							}

						}

					}

					if(topQueue.size() > 0 ){


						synchronized(topQueue){

							if(topQueue.size() > 0 ){

								Bitmap bitmap = topQueue.peek();

								try {
									// Top frames are read only in the hand area, using whatever
									// state earlier frames left in spState.
									this.processFrame(bitmap, mSetting.getSpArea()[1], mSetting.getSpArea()[3],mSetting.getSpArea()[0],

											mSetting.getSpArea()[2],this.spState);
								} finally {
									topQueue.poll();
									this.is.recycleBitmap(bitmap);
								}



							}

						}

					}

				}	else{Log.e("没有获取到值","virH="+virH+","+mSetting.getRegionParams()[1]+","+mSetting.getTag());}
				
				
			}catch (Exception e) {
				
				// An exception from any queue ends only the current pass, and the loop continues
				// with the next one.
				System.out.println("ReadThread："+e);
				
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	/**
	 * Statuses that contain "sp" use cropByRatio, and "dipai" uses cropByRatioAlt. HSV mode 1
	 * serves "spcard", mode 2 serves "Havesp", and "dipai" uses the overload without a mode. Any
	 * other status leaves dstsp empty. An empty result under "Havesp" sets Ishaveoved.
	 */
	public void processFrame(Bitmap bitmap,float top,float bottom,
			float left,
			float right,
			String Status
			){//裁剪识别区域，按类型进行HSV二值化后识别轮廓
		System.currentTimeMillis();
		
		Bitmap reBitmap = null;
		
		if(Status.contains("sp")){
			
			reBitmap = this.mCuttingControl.cropByRatio(bitmap, left, top, right, bottom);

		}else{
			reBitmap = this.mCuttingControl.cropByRatioAlt(bitmap, left, top, right, bottom);
		}

		Mat srcsp= MatBitmapConverter.toMat(reBitmap);
		
		if(this.moOpenBlack == 1){
			
			this.detectBlackEdges(srcsp,Status);
			
		}
		
		
		Mat dstsp = new Mat();
		
		if(Status.equals("spcard")) {
			
			this.mControlOpencv.jniImageHsvSp(srcsp.getNativeObjAddr(), dstsp.getNativeObjAddr(), 1);
			
		} else if(Status.equals("Havesp")){
			
			this.mControlOpencv.jniImageHsvSp(srcsp.getNativeObjAddr(), dstsp.getNativeObjAddr(), 2);
			
		}else if(Status.equals("dipai")){
			this.mControlOpencv.jniImageHsvSp(srcsp.getNativeObjAddr(), dstsp.getNativeObjAddr());
		}
		
		if(dstsp.cols() > 0 && dstsp.rows() > 0){

			 detectCards(dstsp,reBitmap,Status);	
			
		}else{
			
			if(Status.equals("Havesp")){
				
				this.Ishaveoved = true;
				
			}
			
		}
		
		// The crop is recycled whether or not contours were searched. The caller's source bitmap
		// is left to the caller.
		reBitmap.recycle();
		
		srcsp.release();
	}
		
	
	/**
	 * 与上一帧的二值图比较相似度，相似且连续未变化次数少于6时放入队列
	 */
	public void enqueueIfChanged(Bitmap newFrame,Bitmap newKHis){

		// Trace: the first call only stores the reference and leaves sj at 0.0, so nothing is
		// offered. A later frame with sj 0.95 resets the count to 0 and is offered. Identical
		// frames after it raise the count to 1 through 5 and are still offered, but the sixth and
		// later repeats are not. A frame with sj at or below 0.9 is never offered. newFrame is the
		// colour bitmap; newKHis is the binary one used only for comparison.
		double sj = 0.0;
		
		try{
			if(newKHis!=null){
			
				if(this.lastBitmap == null){
					
					this.lastBitmap = newKHis;
					

					this.einlass_zhi_his = 0;
					
				}else{
					
						sj = this.dZoom.similarityExact(newKHis, this.lastBitmap);
						
						this.lastBitmap = newKHis;

							
					// A frame counts as unchanged when sj is at least 0.999.
					if(!(sj < this.sameFrameSimilarity)){
						
						this.einlass_zhi_his = this.einlass_zhi_his + 1;
						
					}else{
						
						this.einlass_zhi_his = 0;
					}
										
				}
				
				if(sj > 0.9&& this.einlass_zhi_his < 6 && newFrame.getWidth() > (this.umasMinbreite- 50)){
					
					String CHECKTD = "";
					
					// Once the queue holds more than 20 frames, it is emptied entirely and the
					// current frame is dropped rather than added.
					if(recentQueue.size() > 20){
						
						recentQueue.clear();
						
						CHECKTD = "已清除," + this.einlass_zhi_his;
						
					}else{
						
						recentQueue.offer(newFrame);
						
						CHECKTD = "已添加," + this.einlass_zhi_his;
						
					}
					
					Log.e("", CHECKTD);
					
				}

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化关键参数
	 * @param settings ：配置数据
	 * @param hHoehe ：底部区域相对手牌顶部的偏移，按virH缩放
	 */
	public void applyConfig(ConfigData settings,int hHoehe){
		
		// virW comes from scaleInfo[3] and virH from scaleInfo[2]. psArea is read only when
		// flags[2] is 1; otherwise firstPs and padiberech keep their earlier values.
		mSetting.setConfig(settings);
		
		this.virW = mSetting.getScaleInfo()[3];
		
		this.virH = this.mSetting.getScaleInfo()[2];
		
		this.umasMinbreite = (int) this.mSetting.getSpArea()[4];
		
		this.umasPa = (int) this.mSetting.getSpArea()[6];
		
		if(this.mSetting.getFlags()[2] == 1){
			
			this.firstPs = (int) this.mSetting.getPsArea()[4];
			
			this.padiberech = (int) this.mSetting.getPsArea()[6];
			
		}
		
		// Example: hHoehe 200 and virH 0.5 give rongouTa 100, the gap from a contour's top to its
		// lower strip. rongouPa, the upper bound on hand width, is 0.5*1300*1.0 = 650 with virW
		// 1.0, or 500 for the two Dlgj services.
		this.rongouTa = (int) (hHoehe * this.virH);
		
		this.rongouPa = serviceName.contains("Child_Dlgj_gjjdService")
						|| serviceName.contains("Child_Dlgj_gjfourService")
										? (int) (this.virH * 1000.0 * this.virW) : (int) (this.virH * 1300.0 * this.virW);
		
		MyApp.scale = this.virH;
		
		Log.e("virH",  "" + this.virH);
	}
	
	/**
	 * 识别方法<br/>
	 * @param sp:二值处理结果
	 * @param holo：彩图，分割用
	 * @param Status:识别类型
	 */
	public void detectCards(Mat sp,Bitmap holo,String Status){

		try {
			
			// When the dispatcher is not recognizing, the session counters and flags are cleared,
			// so each session starts the width switch from scratch.
			if(!this.is.isRecognizing()){
				
				this.spCheckCount = 0;
							
				this.spHaveXz = false;
				
				this.einlass_zhi_his = 0;
				
				this.spHis = 0;

			}
			
			
			System.currentTimeMillis();

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

			Mat topSource = new Mat();

			Mat temp = new Mat();

			Utils.bitmapToMat(holo, topSource); //获取彩图


			// Only outer contours are kept, so shapes nested inside a card are ignored.
			Imgproc.findContours(sp, contours, temp, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			
			int i = 0;
			
			int minWidth2 = 0;
			
			if (contours.size() > 0) {

				for (MatOfPoint point : contours) {

					// i counts every contour visited, small ones included. That makes
					// contours.get(i - 1) the current contour, and i stays 0 only when no contours
					// were found.
					i++;

					Moments moments = Imgproc.moments(point);

					// Contours with an area of 3000 or less are skipped and do not update
					// lastWidth.
					if(moments.m00 > 3000){

						Rect sa = Imgproc.boundingRect(contours.get(i - 1));

						// A spcard contour as wide as the whole crop falls to the else branch,
						// where it is skipped because its status is not Havesp.
						if(Status.equals("spcard") && sa.width < sp.cols()){

							if(!(moments.m00 > 2000) || sa.width <= sp.cols() / 2){
								continue;
							}

							// Example with virH 0.5: a box 650 pixels wide, or one only 60 pixels
							// tall, is rejected here.
							if(!(sa.height > this.virH * 120) || sa.width >= this.rongouPa){

								Log.e("检测手牌", "w=" + sa.width + ",h=" + sa.height);

								continue;
							}

							// A box that passes the earlier checks but fails this size test sends
							// spState back to Havesp.
							if(sa.width > this.umasMinbreite * this.virH
									&& sa.width <= sp.cols()
									&& sa.height > this.virH * 50
									&& sa.height <= sp.rows()
									){

								Bitmap ggg2 = MatBitmapConverter.toBitmapRgb565(sp);

								int getColor = this.mCuttingControl.findTopEdgeUp(ggg2, 0xffffff, sp.cols() / 2);

								Log.e("getTopColor",getColor + "");

								// With umasPa at 0, no strips are cut, but the state updates below
								// still run.
								if(this.umasPa != 0){

									// Example: umasPa 300 and virH 0.5 give strips 150 pixels
									// high.
									int pcga =  (int) (this.umasPa * this.virH);

									Rect topRect = new Rect(

										sa.x + 0,

										sa.y + 0,

										sa.width - 0,

										pcga

									);

									Rect sc;

									// Example: with 300 rows, sa.y 50, rongouTa 100 and pcga 150,
									// pka is 300, which reaches the bottom. The lower strip then
									// starts at 300-150-1 = 149 instead of 150.
									int pka = sa.y + 0 + this.rongouTa + pcga;

									//底部区域超出图像时贴底截取
									if(pka >= sp.rows()){

										sc = new Rect(

												sa.x + 0,

												sp.rows() - pcga - 1,

												sa.width - 0,

												pcga
												);

									}else{

										sc = new Rect(

												sa.x + 0,

												sa.y + 0 + this.rongouTa,

												sa.width - 0,

												pcga
												);

									}

									/**
									 * 切割顶部与底部区域
									 * */

									Mat topVibor = new Mat(topSource,topRect);

									Mat topVibor2 = new Mat(sp,topRect);

									Mat VBot = new Mat(topSource,sc);

									Mat VBot2 = new Mat(sp,sc);

									// The colour strips and the binary strips are joined in the
									// same way so processSplitRegions can cut both with one Rect.
									// The two joined results therefore need matching sizes.
									Mat newGF2 = this.dZoom.concatAligned(
											  topVibor, 
											  VBot);

									Mat xck = this.dZoom.concatAligned(topVibor2, VBot2);

									this.processSplitRegions(newGF2, xck,"spcard");

									topVibor.release();

									topVibor2.release();

									VBot.release();

									VBot2.release();

									newGF2.release();

									xck.release();

								}

							}else{

								this.spState = "Havesp";

							}

							// While recognizing, spState stays at Havesp until a wide Havesp
							// contour has been counted in this session.
							if(this.spHis == 0 && is.isRecognizing()){

								 this.spState = "Havesp";
							 }

							minWidth2 = sa.width;

						}else{

							// This branch skips the contour for every case except a Havesp contour
							// wider than 200*virH.
							if(!Status.equals("Havesp") || !(sa.width > this.virH * 200)){

								if(Status.equals("dipai")){

									// Example with virH 0.5: a dipai box at least 12.5 wide and 17
									// high calls enableLandscape. dipaiCount rises for every large
									// dipai contour, whether it is in range or not.
									if(sa.width >= this.virH * 25 
							   		   && sa.width < sp.cols() 
							   		   && sa.height >= this.virH * 34 
							   		   && sa.height <= sp.rows()){

										this.dipaiCount = this.dipaiCount + 1;

										this.is.enableLandscape();

										continue;
									}

									this.dipaiCount = this.dipaiCount + 1;
								}

								continue;
							}

							// While recognizing, three steps must happen in order. The width first
							// drops below half the crop, then grows by more than 20*virH over
							// lastWidth, and finally exceeds umasMinbreite*virH with a height
							// above 120*virH. Only then does spState become spcard and both flags
							// clear. When not recognizing, the switch happens at once.
							spHis = spHis + 1;

							if(this.is.isRecognizing()){
								//宽度先变窄再变宽，且达到手牌尺寸时切换为spcard
								  if(sa.width < sp.cols() / 2){

									  this.Ishaveoved = true;

								  }

								  if(this.Ishaveoved && sa.width >  this.lastWidth + this.virH * 20){

									  this.spHaveXz = true;

								  }

								 if(this.spHaveXz && sa.width > this.umasMinbreite * this.virH
									&& sa.height > this.virH * 120){

									this.spState = "spcard";

									this.spHaveXz = false;

									this.Ishaveoved = false;

								 }

							}else{

								this.spState = "spcard";

								this.spHaveXz = false;

								this.Ishaveoved = false;
							}

							minWidth2 = sa.width;
						}

						this.lastWidth = minWidth2;
					}
					  
				}
				
			}
			
			if(Status.equals("Havesp") || Status.equals("spcard")){
				
				// A Havesp frame with no contours at all resets lastWidth, so the next widening is
				// measured from 0.
				if(Status.equals("Havesp") && i == 0)
					this.lastWidth = 0;

				// checkLog is rebuilt for every hand-area frame, and lastCheckLog follows it only
				// when it changes.
				this.checkLog = "Check_SP："
								+ ",Ishavesp=" + this.spState
								+ "，SP_STA=" + this.is.isRecognizing();
							
				if(!this.lastCheckLog.equals(this.checkLog)){
										
					
					this.lastCheckLog = this.checkLog;
				}
				
			}
			
			// The binary Mat is released here, so callers must not use it after detectCards
			// returns.
			temp.release();

			topSource.release();
			
			sp.release();
			
			this.is.recycleBitmap(holo);
			
		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}

   /**
    * While recognizing, runs native black-edge detection on the first hand-area frame only and
    * stores its four result values in MyApp.valuesX. spHitCount blocks repeats until recognition
    * stops, and then resets to 0 so the next session measures again. Dipai frames never trigger
    * it.
    */
   public void detectBlackEdges(Mat srcsp,String Status)
   {

    if(this.is.isRecognizing())
    {//开启状态

        if(Status.contains("sp"))
        {

            if(this.spHitCount == 0)
            {//一次有效

                int aa[] = new int[]{0,0,0,0};

                Mat resp = new Mat();

                this.mControlOpencv.jniImageBlack(srcsp.getNativeObjAddr(),resp.getNativeObjAddr(),aa);

                Log.e("黑边检测", "x=" + aa[0] + ",w=" + aa[1] + ",x1=" + aa[2] + ",w1=" + aa[3] + "图c=" + srcsp.cols() + ",图r=" + srcsp.rows());

                MyApp.valuesX = aa;

                this.spHitCount = this.spHitCount + 1;

            }


        }

    }else
    {

        this.spHitCount = 0;

    }

}

	/*裁掉右侧边缘，宽度足够时与上一帧比较后入队*/
	public void processSplitRegions(Mat newJPG,Mat newKHis,String s){

		// Example: 1800 columns with virH 1.0 keep 1760 columns. The same Rect is then applied to
		// the binary Mat.
		int SheMa = newJPG.cols() - (int)(40 * this.virH);
				
		Rect rcs = new Rect(
								0,
								
								0,
								
								SheMa,
								
								newJPG.rows()
								);
		
		Mat newPointa = new Mat(newJPG,rcs);
	
		Mat newKHis2 = new Mat(newKHis,rcs);
		
		Bitmap KTproc = MatBitmapConverter.toBitmapRgb565(newPointa);

		Bitmap KTproc2 = MatBitmapConverter.toBitmapRgb565(newKHis2);

		// The width threshold is 1560*virH, or 1440*virH for the gjfour service; with virH 1.0,
		// the 1760-wide result above passes. Only spcard results are compared and queued.
		int minWidth = (int)(1560 * this.virH);
	    int minWidth2=minWidth;
        if(serviceName.contains("Child_Dlgj_gjfourService")){
            minWidth2 = (int)(1440 * this.virH);
        }

		if(KTproc.getWidth() > minWidth2 && KTproc != null && s.equals("spcard")){

			this.enqueueIfChanged(KTproc,KTproc2);
			
		}
		
	}

	/**
	 * The run loop reads this flag at the start of each pass.
	 */
	public void setLandscape(boolean b) {
		
		this.isLandscape = b;
		
		Log.e(this.TAG, "isLandscape=" + b);
		
	}

}
