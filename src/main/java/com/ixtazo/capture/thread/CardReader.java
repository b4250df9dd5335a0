/*
 * Runs a background loop that takes screenshot bitmaps from three shared queues, crops regions
 * given as ratios, filters them through native HSV routines and finds outer contours to locate the
 * hand-card strip and the "dipai" area. configure must run before run so that virH, SpXLimit and
 * the region ratios are set, and setLandscape(true) must be called first, because run only loops
 * while isLandscape is true. Hand contours are cropped and pushed as RGB565 bitmaps onto
 * thumbQueue. "Havesp" contours drive a state machine (state1, state2, lastSpCardWidth) that
 * switches isSp, and isSp chooses the mode for the next hand read. Per-service thresholds are
 * picked from the context's simple name.
 */
package com.ixtazo.capture.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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

public class CardReader implements Runnable{
	
	/**
	 * These queues are static and come from BitmapQueues, so every CardReader shares them; run
	 * locks each queue while it reads and polls the head.
	 */
	private static Queue<Bitmap> cardQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> thumbQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue=BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> haveSpQueue=BitmapQueues.havespQueue;

	private String logTag = "截取手牌与王炸区域线程";
	private boolean isLandscape;
	private String serviceName="";
    private ImageComparator imageComparator = new ImageComparator();

	/**
	 * Six values passed in order to the native HSV filter; setHSVRange picks them by service name.
	 */
	private int[] hsvArray=new int[6];

	
	/**
	 * virH scales every pixel constant below; with virH 1.5, the minimum hand height virH*57
	 * becomes 85.5 px.
	 */
	private double virW=0.0;
	private double virH=0.0;
	private float SP_TOP=0;
	private float SP_LEFT=0;
	private float SP_BOTTOM=0;
	private float SP_RIGHT=0;
	private float DP_LEFT=0;
	private float DP_RIGHT=0;
	private float DP_TOP=0;
	private float DP_BOTTOM=0;
	private float HC_TOP=0;
	private float HC_BOTTOM=0;
	private float HC_LEFT=0;
	private float HC_RIGHT=0;
	private int SpXLimit=0;
	private int cardOffset=0;
	/**
	 * Indices 0 to 3 are the left, top, right and bottom crop ratios used in run; indices 4 and 5
	 * are the minimum width and height, which are multiplied by virH in findContours.
	 */
	private float[] dipaiCircle={0,0,0,0,0,0};
	private double ScalFactor=1;
	private int frameIndex=0;
    private Bitmap tempCardBitmap;
    private GameServiceBridge mN6;
    private CopencvUtil cu;
    /**
     * Mode used to read the hand area from dipaiQueue and haveSpQueue frames; it starts at
     * "Havesp" and findContours switches it.
     */
    private String isSp="Havesp";
	private int spCount=0;
	private int checkCount=0;
	/**
	 * spWidth feeds the vertical offset and spHeight feeds the horizontal offset when the hand
	 * rectangle is trimmed.
	 */
	private int spWidth=2;
	private int spHeight=2;
	private int lastSpCardWidth=0;
	/**
	 * Counts "Havesp" contours; it is reset when checkState is false, and while it is zero a
	 * spcard pass with checkState true forces isSp back to "Havesp".
	 */
	private int countLimit=0;
	private boolean state2=false;
	private int inum=0;
	private boolean state1=false;
    private String isSpDs="";
    private String SP_Check="";
	private int MinCountLimit=1;
    private int skip=0;
    

	private BitmapEdgeScanner mBitmapREDUCEGRAY;
	/**
	 * Per-service overrides are applied before setHSVRange, so the HSV range and offsets are fixed
	 * for this instance's lifetime.
	 */
	public CardReader(Context context,Service service){
    	this.mN6 = new GameServiceBridge(context,service);
    	this.serviceName=ServiceStopper2.getContextSimpleName(context);
    	cu=new CopencvUtil();
    	mBitmapREDUCEGRAY = new BitmapEdgeScanner();

    	if(serviceName.equals("Child_TyDdzService")){
    		spWidth=4;
    	}else if(serviceName.equals("Child_GgDdzService")){
    		spWidth=3;
    		spHeight=3;
    	}else if(serviceName.equals("child_QqHlddzService")){
    		MinCountLimit=2;
    	}
    	setHSVRange();
    }

	//设置HSV范围
	public void setHSVRange(){
		// The first matching branch wins; most branches use contains, so any name holding a listed
		// fragment gets that range, and all other names get the final default array.
		if(serviceName.equals("child_QqHlddzService"))
    		hsvArray=new int[]{0,0,175,180,15,255};
    	else if(serviceName.contains("Child_GgDdz"))
    		hsvArray=new int[]{0,0,170,180,35,255};
    	else if(serviceName.contains("Child_GgPdk"))
    		hsvArray=new int[]{0,0,210,180,35,255};
    	else if(serviceName.contains("Child_TcyPdk"))
    		hsvArray=new int[]{0,0,150,180,25,255};
    	else if(serviceName.contains("ChildSdDdzService"))
    		hsvArray=new int[]{0,0,180,180,20,250};
    	else if(serviceName.contains("ChildPdk"))
    		hsvArray=new int[]{0,0,150,180,20,255};

    	else if(serviceName.contains("Child_WlDdz"))
    		hsvArray=new int[]{0,0,170,180,30,255};
    	else
    		hsvArray=new int[]{0,0,178,150,20,255};
	}
	
	/**
	 * The parameter order differs from the field order (dpbottom comes after hcright), so callers
	 * must match this signature. SpXLimit is turned into pixels and truncated, e.g. 600 with virH
	 * 1.5 gives 900.
	 */
	public void configure(double virH,double virW,float sptop,float spleft,float spbottom,float spright,float dplefft,float dpright,float dptop, float hctop,float hcright,float dpbottom,float hcleft,float hcbottom,int SpXLimit,int cardOffset,float[] dipaiCircle){
		this.virH=virH;
		this.virW=virW;
		this.SP_TOP=sptop;
		this.SP_LEFT=spleft;
		this.SP_BOTTOM=spbottom;
		this.SP_RIGHT=spright;
		this.DP_LEFT=dplefft;
		this.DP_RIGHT=dpright;
		this.DP_TOP=dptop;
		this.HC_TOP=hctop;
		this.HC_RIGHT=hcright;
		this.DP_BOTTOM=dpbottom;
		this.HC_LEFT=hcleft;
		this.HC_BOTTOM=hcbottom;
		this.SpXLimit=(int)(SpXLimit*virH);
		this.cardOffset=cardOffset;
		this.dipaiCircle=dipaiCircle;
		MyApp.scale=virH;
		System.out.println(logTag+",virH="+virH+"，spTop="+sptop);
	}

	
	/**
	 * Crops by ratio, runs the native filter in mode 1 for "spcard" or mode 2 for "Havesp", adds a
	 * numeric argument for certain service names, and hands non-empty output to findContours. Any
	 * exception is printed, so a bad frame is skipped.
	 */
	public void recognizeRegion(Bitmap tempCardBitmap,float top,float bottom,float left,float right,String type){
        long currentTimeMillis = System.currentTimeMillis();

		Bitmap tempBitmap=null;
    	try{
    		tempBitmap=mBitmapREDUCEGRAY.cropByRatio(tempCardBitmap,left,top,right,bottom);
    		if(tempBitmap!=null){
    			
    			Mat srcImg = MatBitmapConverter.toMat(tempBitmap);

    			Mat distImg = new Mat();
    			

    			
    			 if (type.equals("spcard")){
    			 	 if(serviceName.equals("Child_JjDdzService")||serviceName.equals("Child_JjgameDdzService")||serviceName.equals("ChildHlDdzService")||serviceName.equals("ChildErDdzService"))
	    			 	cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],1,25000);
    			 	 else if(serviceName.equals("ChildSdDdzService")||serviceName.equals("ChildLzDdzService")||serviceName.equals("ChildPdkService")||serviceName.equals("ChildPdkErService"))
    			 		cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],1,15000);
    			 	 else
    			 		cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],1);
				 }
				 else if(type.equals("Havesp")){
					 if(serviceName.equals("Child_JjDdzService")||serviceName.equals("Child_JjgameDdzService")||serviceName.equals("ChildHlDdzService")||serviceName.equals("ChildErDdzService"))
						 cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],2,25000);
					 else if(serviceName.equals("ChildSdDdzService")||serviceName.equals("ChildLzDdzService")||serviceName.equals("ChildPdkService")||serviceName.equals("ChildPdkErService"))
						 cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],2,15000);
					 else
						 cu.jniImageOutHsvCom(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr(), hsvArray[0] , hsvArray[1], hsvArray[2], hsvArray[3], hsvArray[4], hsvArray[5],2);
				 }
				 else if (type.equals("dipai")){
					 cu.jniImageHsvSp(srcImg.getNativeObjAddr(), distImg.getNativeObjAddr());
				 }
    			 
    			// An empty filter result sets state1, which lets a later wide "Havesp" contour set
    			// state2.
    			if(distImg.cols()>0&&distImg.rows()>0){
    				findContours(distImg,tempBitmap,type);
    			}else{
    				state1=true;
    			}
    			 srcImg.release();
    		}
    		tempBitmap.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void setLandscape(boolean isLandscape){
    	
    	this.isLandscape = isLandscape;
    	Log.e(logTag,"isLandscape="+isLandscape);
    }
    
    /**
     * Works on OR_img, the unfiltered crop, so hand cut-outs keep their original colours while
     * distImg only decides where to cut.
     */
    public void findContours(Mat distImg,Bitmap tempBitmap,String type){
    	//轮廓提取
    	Mat OR_img = null;
    	try {
    		 long currentTimeMillis = System.currentTimeMillis();
    		
    		 OR_img = new Mat();
    		 Utils.bitmapToMat(tempBitmap, OR_img);

    		 List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
    		 Mat hierarchy = new Mat();   		

			 // RETR_EXTERNAL keeps only outer contours, so shapes inside the card strip do not
			 // produce extra rectangles.
			 Imgproc.findContours(distImg, contours, hierarchy,Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);
			 if(contours.size()>0){
				 if(!mN6.checkState()){
					 countLimit=0;
				 }
    		 int i = 0;
    		 for (MatOfPoint rect:contours){


				Moments rect1=Imgproc.moments(rect);
				 i++;
    			 // m00 is the contour area; areas of 300 or less are ignored, and a hand contour
    			 // also needs an area over 2200 and a width over half the crop.
    			 if(rect1.m00>300){
    				 Rect Rect1 = Imgproc.boundingRect(contours.get(i-1));
    				 if (type.equals("spcard")) {
						if(rect1.m00>2200&&Rect1.width>distImg.cols()/2){
    				 	 // With virH 1 and the default offsets, H_offset is 2 and W_offset is 4;
    				 	 // with cardOffset 0, a 1000x120 box at (10,20) becomes (14,22,996,118).
    				 	 // With cardOffset 100, it becomes 992 wide and 100 high.
    				 	 if(Rect1.width>SpXLimit&&Rect1.width<=distImg.cols()&&Rect1.height>virH*57&&Rect1.height<=distImg.rows()){
									int H_offset=(int)(spWidth*virH);
									int W_offset=(int)(spHeight*virH)*2;
									//手牌区域调整
									Rect HandRect;
									if(cardOffset!=0) {
										HandRect=new Rect(Rect1.x+W_offset,Rect1.y + H_offset,Rect1.width-W_offset*2,(int)(cardOffset * virH));
									}else {
										HandRect = new Rect(Rect1.x + W_offset, Rect1.y + H_offset, Rect1.width - W_offset, Rect1.height - H_offset);
									}
														
	    					// This submat shares OR_img's memory, so it is released right after
	    					// enqueueFrame has copied it into a bitmap.
	    					Mat handMat=new Mat(OR_img,HandRect);
	    					enqueueFrame(handMat,"spcard");
	    					handMat.release();
                                
       					 }else{
    						 //不在限制区域内，防止误截取
    						 isSp="Havesp";
    					 }
       					  if(countLimit==0&&mN6.checkState()){
       						  isSp="Havesp";
              			  }
                           		
       					 lastSpCardWidth=Rect1.width;
    				 }
					}
    				 
    				 else if(type.equals("Havesp")){
						 // A contour narrower than half the crop sets state1; a contour then wider
						 // than lastSpCardWidth + 30*virH sets state2; with state2 set, a width
						 // over SpXLimit switches the mode to "spcard". When checkState is false,
						 // the mode switches at once.
						 countLimit++;
						 if(mN6.checkState()){
							 if(Rect1.width<distImg.cols()/2)
								 state1=true;
							 if(state1&&Rect1.width>lastSpCardWidth+virH*30){
								 state2=true;
							 }
							 //宽度超过限制值时切换为截取手牌
							 if(state2&&(Rect1.width>SpXLimit)){
								isSp="spcard";
								state2=false;
								state1=false;
							 }
						 }else {
							 isSp="spcard";
							 state2=false;
							 state1=false;

						 }
	    				lastSpCardWidth=Rect1.width;
    				 }

    				 
    				 else if(type.equals("dipai")){
    					 //识别到地牌
    					 if(Rect1.width>=dipaiCircle[4]*virH&&Rect1.width<distImg.cols()&&Rect1.height>=dipaiCircle[5]*virH&&Rect1.height<=distImg.rows()){
    						 // inum counts every dipai contour, but only one whose size fits calls
    						 // enableService.
    						 inum++;
    						 mN6.enableService();
    						 
    					 }else{
    						 inum++;
    					 }
    				 }
				}
				}
    		 	 if(type.equals("Havesp")||type.equals("spcard")){
					 if(type.equals("Havesp")&&i==0){
						 lastSpCardWidth=0;
					 }
    			 // The status text is rebuilt on every hand pass, and isSpDs keeps the latest text
    			 // whenever it changes.
    			 SP_Check="Check_SP："+",Ishavesp="+isSp+"，SP_STA="+mN6.checkState();

    	    		if(!SP_Check.equals(isSpDs)) {
    	    			isSpDs=SP_Check;
					}
    			 }
                    
			 }
    		 // Frees native memory; distImg was allocated by recognizeRegion but is released here.
    		 OR_img.release();
    		 hierarchy.release();
    		 distImg.release();
    		 mN6.recycleBitmap(tempBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    
    /**
     * For names containing "Child_Wl", a count from countColorPixels between 0 and 29 dispatches
     * 2, and any other count dispatches 1.
     */
    public void enqueueFrame(Mat frame,String type){
    	try {
			Mat tempMat=frame;
			if(serviceName.contains("Child_Wl")){
				Bitmap bitmap=MatBitmapConverter.toBitmapRgb565(tempMat);
				int count=mBitmapREDUCEGRAY.countColorPixels(bitmap, 0x9c2021, 3);
				if(count<30&&count>=0){
					mN6.dispatchInt(2);
				}else{
					mN6.dispatchInt(1);
				}
			}
			Mat HMat;
			// Trims the right edge; with virH 1 and SpXLimit 900, a 1000-wide frame (over 980) is
			// cut to 954 columns.
			if(serviceName.contains("child_QqHlddzService")||tempMat.cols()>SpXLimit+80*virH){
				Rect WDpRect=new Rect(0,0,tempMat.cols()-(int)(46.0*virH),tempMat.rows());
				HMat=new Mat(tempMat,WDpRect);
			}else if(serviceName.contains("Child_WxTtDdzService")){
				Rect WDpRect=new Rect(0,0,tempMat.cols()-(int)(96.0*virH),tempMat.rows());
				HMat=new Mat(tempMat,WDpRect);
			}else if(serviceName.contains("Child_WxJjDdzService")){
				Rect WDpRect=new Rect(0,0,tempMat.cols()-(int)(66.0*virH),tempMat.rows());
				HMat=new Mat(tempMat,WDpRect);
			}else{
				HMat=tempMat;
			}
			Bitmap bitmap=MatBitmapConverter.toBitmapRgb565(HMat);
			// HMat is released only when it is a separate submat, because tempMat belongs to the
			// caller.
			if(HMat!=tempMat){
				HMat.release();
			}
			
			
			 // Frames narrower than SpXLimit - 200*virH are dropped. If more than 20 thumbnails
			 // are already waiting, both queues are cleared and this bitmap is not queued.
			 if(bitmap!=null&&bitmap.getWidth()>(SpXLimit-200*virH)){
				 if (thumbQueue.size() > 20) {
					 cardQueue.clear();
					 thumbQueue.clear();
				} else {
					 thumbQueue.offer(bitmap);
				}
			 }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    
	@Override
	public void run() {
		// Runs until setLandscape(false); the flag is only checked at the top of each pass.
		Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
        while(isLandscape){
        	try {
				long currentTimeMillis = System.currentTimeMillis();
				// The 35 ms pause limits the loop to about 28 passes per second.
				Thread.sleep(35);
                //依次处理各队列中的截图

                if(cardQueue.size()>0){
                    synchronized (cardQueue){
                        if(cardQueue.size()>0){
                            // Size is checked again under the lock; the bitmap stays at the head
                            // until it has been processed, and is then polled and recycled.
                            Bitmap cardBitmap=cardQueue.peek();
                            recognizeRegion(cardBitmap,SP_TOP,SP_BOTTOM,SP_LEFT,0,"spcard");
                            cardQueue.poll();
                            mN6.recycleBitmap(cardBitmap);
                        }
                    }
                }

                if (dipaiQueue.size()>0){
                	synchronized(dipaiQueue){
                        if(dipaiQueue.size()>0){
                        	Bitmap DipaiBitmap=dipaiQueue.peek();
                            // Each dipai frame is read twice: first the dipai region, then the
                            // hand area in the current isSp mode.
                            recognizeRegion(DipaiBitmap,dipaiCircle[1],dipaiCircle[3],dipaiCircle[0],dipaiCircle[2],"dipai");
                            recognizeRegion(DipaiBitmap,SP_TOP,SP_BOTTOM,SP_LEFT,0,isSp);
                            dipaiQueue.poll();
                            mN6.recycleBitmap(DipaiBitmap);
                        }
                    }
                }

				if (haveSpQueue.size()>0){
					synchronized(haveSpQueue){
						if(haveSpQueue.size()>0){
							Bitmap DipaiBitmap=haveSpQueue.peek();
							recognizeRegion(DipaiBitmap,SP_TOP,SP_BOTTOM,SP_LEFT,0,isSp);
							haveSpQueue.poll();
							mN6.recycleBitmap(DipaiBitmap);
						}
					}
				}
     
            }catch (Exception e1){
                // Errors are printed and the loop continues, so one failing frame does not stop
                // the thread.
                System.out.println("ReadThread："+e1);
                e1.printStackTrace();
            }
        }
	}

	
}
