/*
 * Reads the hand-card and bottom-card areas of captured frames and decides when a hand strip goes
 * to OCR. run polls three shared queues every 35 ms. spCardQueue frames use key "spcard",
 * dipaiQueue frames are checked with "dipai" and then with the current is_havesp, and havespQueue
 * frames use is_havesp. ocrTempImage2 builds a mask natively, and MatofpointsRect walks its
 * external contours. Bottom-card boxes enable OCR through ServiceRelay, "Havesp" watches for the
 * hand strip to appear and switches is_havesp to "spcard", and "spcard" crops the hand box, which
 * cropAndUpdate and putHandQueue pass to BitmapQueues.selfQueue for DealOcrWorker. configure
 * publishes virtualHeight as MyApp.scale, and detectBlack publishes MyApp.valuesX.
 */
package com.ixtazo.mn.yhp.recognition;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardReader implements Runnable{
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
	/**
	 * selfQueue is the output queue here; putHandQueue offers hand strips into it.
	 */
	private static Queue<Bitmap> cardFrameQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
	/**
	 * 0 means detectBlack may run on the next "sp" key. It is set to 1 after one run and cleared
	 * when OCR stops.
	 */
	protected int blackCount=0;
	private String threadLabel = "手牌与底牌区域线程";
	private Bitmap filter_bmp2=null;
	private int fps_double = 0;
    private String childName="";
    private boolean isLandscape = false;
	private ImageComparator imageComparator = new ImageComparator();
	private int[] hsvHand = new int[6];
	private double virtualWidth = 0;
	private double virtualHeight = 0;
	private int spLeftX = 0;
	private int handCropHeight=0;
	/**
	 * Indices 4 and 5, multiplied by virtualHeight, give the minimum width and height of a
	 * bottom-card box.
	 */
	private float[] handHsvCorps = new float[] {0,0,0,0,0,0};
	/**
	 * Minimum similarityExact score for two consecutive hand masks to count as unchanged.
	 */
	private double spThreshold = 0.9999;
	private int fg_game_over=0;
	/**
	 * Key used for dipai and havesp frames; MatofpointsRect moves it between "Havesp" and
	 * "spcard".
	 */
	private String is_havesp="Havesp";
	private int spcardCropTop=0;
	private int spcardCropLeft=0;
	/**
	 * Width of the last matched hand contour. It is 0 after an empty mask or after a "Havesp" pass
	 * with no contours.
	 */
	private int spcardW_bak=0;
	/**
	 * Counts "Havesp" contours seen; it is reset to 0 when OCR is not running.
	 */
	private int jc_spW=0;
	private boolean jc_spcardStarted = false;
	private int permissionGranted=0;
	private String check_str_old = "";
	private String check_str = "";
	private int is_black=0;
	private int cardMultiWidth=0;
	private boolean haveSpcardIsRecord=false;
	private CopencvUtil copencvUtil = new CopencvUtil();
	private BitmapEdgeScanner bmpUtil = new BitmapEdgeScanner();
	private ServiceRelay dealOcrThread;
	
	   public SpCardReader(Context context, Service service)
	   {
		   dealOcrThread=new ServiceRelay(context, service);
		   this.childName=ServiceStopper2.getContextSimpleName(context);
		   // A value of 1 makes ocrTempImage2 call detectBlack on every frame.
		   this.is_black = UpdatePrefs.getOpenBlack(context);
		   loadHandHsvParams();
	   }
	   /**
	    * The six values are passed in order as the HSV arguments of jniImageOutHsvCom. Which set
	    * applies depends only on the context class name.
	    */
	   public void loadHandHsvParams() {
		   if(childName.contains("Child_Laijj_"))
			 {
				 hsvHand = new int[] {0, 0, 170, 180, 30, 255};
			 }else
			 {
				 hsvHand = new int[] {0, 0, 178, 150, 20, 255};
			 }
	   }

	public void configure(double virtualHeight,double virtualWidth,int spLeftX,int handCropHeight,float[] handHsvCorps,int cropMultiWidth,int spcardCropTop,int spcardCropLeft)
	{
	    this.virtualHeight=virtualHeight;
	    this.virtualWidth=virtualWidth;
		// spLeftX becomes pixels now; for example, 300 at virtualHeight 1.5 becomes 450. The crop
		// values stay ratios and are scaled in MatofpointsRect and cropAndUpdate.
		this.spLeftX=(int)(spLeftX*virtualHeight);
		this.handCropHeight=handCropHeight;
		this.handHsvCorps=handHsvCorps;
		this.cardMultiWidth=cropMultiWidth;
		this.spcardCropTop=spcardCropTop;
		this.spcardCropLeft=spcardCropLeft;
		System.out.println(threadLabel+",virH="+virtualHeight+"，virW="+virtualWidth);
		// DealOcrWorker copies this value into its own virtualHeight.
		MyApp.scale=virtualHeight;

	}


	/**
	 * Scores the mask bitmap dizp2 against the previous one. It offers bmp2 to selfQueue if the
	 * score is over 0.90, fewer than 10 consecutive scores have reached spThreshold, and bmp2 is
	 * wider than spLeftX-80. The first call has no previous mask and offers nothing. A score of
	 * 0.95 is offered but resets fps_double to 0, since it stays below 0.9999.
	 */
	public void putHandQueue(Bitmap bmp2,Bitmap dizp2){
		double score=0.0;
		try {
			if(dizp2!=null) {
			if (filter_bmp2 != null) {
				score = imageComparator.similarityExact(dizp2, filter_bmp2);
			}
			if (score >= spThreshold) {
				fps_double++;
			} else {
				fps_double = 0;
			}
			filter_bmp2 = dizp2;
			if (score > 0.90&&fps_double < 10&&bmp2.getWidth() > spLeftX-80) {//比较放行到下一层的前一帧画面
					// With more than 20 bitmaps waiting, the queue is emptied and this frame is
					// not offered either.
					if (cardFrameQueue.size() > 20) {
						cardFrameQueue.clear();// 如果队列里所存放的位图数量大于20，则清空队列
						fps_double= 0;
					} else {
						cardFrameQueue.offer(bmp2);
						Log.e("", "已添加");
					}
				
			}
		}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 /**
	  * "spcard" and "Havesp" use the same HSV values with a different area mode (1 vs 2) and limit
	  * (25000 vs 20000). Any other key leaves mask empty.
	  */
	 public void ocrTempImage2(Bitmap bmphd,String key)
	 {
		 long time_start = System.currentTimeMillis();
			try
			{
				 Mat mat = MatBitmapConverter.toMat(bmphd);
				   // Runs before the mask is built, and only when is_black is 1.
				   if(is_black==1)
				   {
					    detectBlack(mat,key);  
				   }
				 Mat mask = new Mat();
				 if(key.equals("spcard"))
				 {
					 int excludeTextArea=1;
					 int[] hsvs2=new int[]{hsvHand[0],hsvHand[1],hsvHand[2],hsvHand[3],hsvHand[4],hsvHand[5]};
					 copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(),hsvs2[0],hsvs2[1],hsvs2[2],hsvs2[3],hsvs2[4],hsvs2[5],excludeTextArea,25000);
				 }else if(key.equals("Havesp"))
				 {
					 int area_ROI=2;
					 int[] hsvs2=new int[]{hsvHand[0],hsvHand[1],hsvHand[2],hsvHand[3],hsvHand[4],hsvHand[5]};
				     copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(),hsvs2[0],hsvs2[1],hsvs2[2],hsvs2[3],hsvs2[4],hsvs2[5],area_ROI,20000);
				 }else if(key.equals("dipai")) {
				     // "dipai" uses a separate native mask call that takes none of the hand HSV
				     // values.
				     copencvUtil.jniImageHsvSp(mat.getNativeObjAddr(), mask.getNativeObjAddr());
				 }		  
				// An empty mask counts as no hand: for "Havesp" it arms haveSpcardIsRecord, and
				// the width memory and match run are cleared.
				if(mask.cols()<=0||mask.rows()<=0)
				{
					if(key.equals("Havesp"))
					{
						haveSpcardIsRecord=true;
					}
					spcardW_bak=0;
					fps_double=0;
				}else
				{
					MatofpointsRect(mask,bmphd,key);
				}
				mat.release();	
				mask.release();				 
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		
	 }
	 
	 /**
	  * Converts b_sps into frame_sp so crops come from the colour frame at the same coordinates as
	  * mask. When ServiceRelay reports OCR off, the "Havesp" counters are reset before any contour
	  * is read.
	  */
	 public void MatofpointsRect(Mat mask,Bitmap b_sps,String key) {//这里key为spcard、Havesp和dipai三种情况
		 try
			{	
			 if(!dealOcrThread.isOcrRunning())
				{
					jc_spW=0;	
					jc_spcardStarted=false;
					fps_double=0;
				}
		 long time_start = System.currentTimeMillis();	
		 Mat frame_sp = new Mat();//创建一个新的OpenCV图片
		 Utils.bitmapToMat(b_sps, frame_sp);//这行代码转换位图给画框函数用
		  List<MatOfPoint> conList = new ArrayList<MatOfPoint>(); // 创建一个新的轮廓数组
	      Mat hierachy = new Mat(); // 创建一个新的矩阵	       
		  Imgproc.findContours(mask, conList, hierachy, Imgproc.RETR_EXTERNAL,
			        Imgproc.CHAIN_APPROX_SIMPLE);// 处理函数 寻找轮廓
		  int contourIdx=0;
		  if (conList.size() > 0) {
	    	    Iterator<MatOfPoint> iterator_list = conList.iterator();
	    	     while (iterator_list.hasNext()) {
	    	            MatOfPoint m = iterator_list.next();

	    	            contourIdx++;
      	            
	    	            Moments moments = Imgproc.moments(m);
	    	               // Contours with moments.m00 of 300 or less are ignored for every key;
	    	               // "spcard" also needs more than 3000.
	    	               if(moments.m00>300)
	    	                {
										    	 // contourIdx-1 is the index of m, so rect5 is its
										    	 // bounding box.
										    	 Rect rect5 = Imgproc.boundingRect(conList.get(contourIdx - 1));
												  if(key.equals("dipai"))
	    	                        {//识别4个底牌
												// A box at least handHsvCorps[4]*virtualHeight wide
												// and handHsvCorps[5]*virtualHeight high, within the
												// mask, turns OCR on and adds to permissionGranted.
												// For example, 30 and 40 at virtualHeight 2 need 60
												// by 80 px.
												if (rect5.width >= handHsvCorps[4] * virtualHeight && rect5.width < mask.cols() && rect5.height >= handHsvCorps[5] * virtualHeight && rect5.height <= mask.rows()) //底牌高度框范围
												{
													permissionGranted++;
													dealOcrThread.enableOcr();//打开开关
												}
	    	                        }
											 else if(key.equals("spcard")&&moments.m00>3000)
											{//识别所有手牌
   												 // The hand box must be wider than half the mask and
   												 // narrower than the mask. It must also be wider than
   												 // spLeftX and taller than 50*virtualHeight to be
   												 // cropped.
   												 if(rect5.width> mask.cols()/2&&rect5.width<mask.cols()) {//手牌显示的超右侧区域
													if (rect5.width > spLeftX && rect5.width <= mask.cols()&&rect5.height > virtualHeight*50&&rect5.height <= mask.rows()) //手牌大小高度限定范围
													{//对手牌出现的区域框进行ocr识别
														int top_crops=(int)(spcardCropTop*virtualHeight);
														int left_crops=(int)(spcardCropLeft*virtualHeight);
														Rect roi2=null;
														// With a handCropHeight set, the box gets a fixed
														// height of handCropHeight*virtualHeight and loses
														// 4*left_crops of width. Otherwise it loses
														// 2*left_crops of width and top_crops of height. In
														// both cases x shifts by 2*left_crops; for example,
														// left_crops 3 gives x+6 and a width reduced by 12
														// or 6.
														if(this.handCropHeight!=0)
														{
															roi2 = new Rect(rect5.x + 2*left_crops, rect5.y + top_crops, rect5.width - 2*left_crops*2, (int)(this.handCropHeight*virtualHeight));
														}else
														{
															roi2 = new Rect(rect5.x + 2*left_crops, rect5.y + top_crops, rect5.width - 2*left_crops, rect5.height - top_crops);
														}
														Mat mat_sp2 = new Mat(frame_sp, roi2);
														Mat mat_sp = new Mat(mask, roi2);
														cropAndUpdate(mat_sp2, mat_sp, "spcard");
													} else {
														// A box in the width band that is too small falls
														// back to "Havesp".
														is_havesp = "Havesp";
													}
													// While OCR runs and no "Havesp" contour has been
													// counted yet, the reader returns to "Havesp".
													if (dealOcrThread.isOcrRunning()) {
														if(jc_spW==0) {
															is_havesp = "Havesp";
														}
													}
													spcardW_bak=rect5.width;
												}
											}else if(key.equals("Havesp"))
											{//第一步识别有手牌还是没有手牌判断
	    	    	                	 // While OCR runs, a box narrower than half the mask arms
	    	    	                	 // haveSpcardIsRecord. After that, a box wider than
	    	    	                	 // spcardW_bak+30*virtualHeight starts tracking, and once
	    	    	                	 // a started box exceeds spLeftX the key switches to
	    	    	                	 // "spcard" and both flags clear. For example,
	    	    	                	 // virtualHeight 2 and spcardW_bak 100 need more than 160
	    	    	                	 // px to start. With OCR off, the key switches to "spcard"
	    	    	                	 // at once.
	    	    	                	 jc_spW++;
	    	    	                	 if(dealOcrThread.isOcrRunning())
	    	    	                     {
											 if(rect5.width<mask.cols()/2)
											 {//点数判断区域左侧没有出现牌面时，打开开局选牌开关
												 haveSpcardIsRecord=true;
											 }
	    	    	                            if(haveSpcardIsRecord&&rect5.width>spcardW_bak+virtualHeight*30)
	    	    	                            {	    	    	                                 
	    	    	                                 jc_spcardStarted = true;
	    	    	                            }
	    	    	                            if(jc_spcardStarted) {
	    	    	                            	if(rect5.width>spLeftX)
	    	    	                            	{//手牌弹出后关闭开关
		    	    	                            	is_havesp = "spcard";
		    	    	                            	jc_spcardStarted = false;
		    	    	                            	haveSpcardIsRecord=false;
	    	    	                            	}
	    	    	                            }
	    	    	                     }else
	    	    	                     {
	    	    	                       is_havesp="spcard";
	    	    	                       jc_spcardStarted = false;
	    	    	                  }
											 spcardW_bak=rect5.width;
										}

								} 
	    	        }
  	            
    	}
		  // contourIdx counts every contour, including those with m00 of 300 or less, so it is 0
		  // only when none were found.
		  if(key.equals("Havesp")||key.equals("spcard")) {
			  if(key.equals("Havesp")) {
				  if (contourIdx == 0) {
					  spcardW_bak = 0;
					  fps_double = 0;
				  }
			  }
			  // Status text for the hand state; check_str_old takes it only when it changes.
			  check_str = "Check_SP：,Ishavesp=" + is_havesp + "，SP_STA=" + dealOcrThread.isOcrRunning() + "，spcardW_bak=" + spcardW_bak + ",gameover=" + fg_game_over + "，jc_spW=" + jc_spW + "\n";
		if (check_str_old.equals(check_str)) {
		} else {
		  check_str_old = check_str;
		}
		  }
		 frame_sp.release();
		 hierachy.release();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	 }
	 /**
	  * Runs only while OCR is on and key contains "sp", which holds for both "spcard" and
	  * "Havesp". The native call fills a new four-element array that replaces MyApp.valuesX for
	  * OutReader. blackCount then blocks further runs until OCR stops and clears it.
	  */
	 public void detectBlack(Mat mat,String key)
	 {

		 if(dealOcrThread.isOcrRunning()) {
			 if(key.contains("sp")) {
				 if (blackCount != 0) {
					 return;
				 }
				 int[] sp_area = {0, 0, 0, 0};
				 Mat extractBlack = new Mat();
				 copencvUtil.jniImageBlack(mat.getNativeObjAddr(), extractBlack.getNativeObjAddr(), sp_area);
				 MyApp.valuesX = sp_area;
				 blackCount++;
			 }
		 }else {
			 blackCount=0;
		 }
	 }

	 /**
	  * When cardMultiWidth is positive, cardMultiWidth*virtualHeight pixels are cut from the right
	  * of both Mats with one Rect, so they stay aligned; for example, 20 at virtualHeight 1.5
	  * removes 30. card becomes the queued bitmap, and crop the mask compared in putHandQueue.
	  */
	 public void cropAndUpdate(Mat card,Mat crop,String key)
	 {
		 try
		 {	 
			 if(cardMultiWidth>0) {
				 Rect rect3 = new Rect(0, 0, card.cols() - (int) (cardMultiWidth * virtualHeight), card.rows());			 
				 Mat m2=new Mat(card, rect3);
				 Mat m=new Mat(crop, rect3);
				 crop=m;card=m2;	 
			 }
			 Bitmap Crop_Bitmap=MatBitmapConverter.toBitmapRgb565(card);
			 Bitmap Crop_Bitmap2=MatBitmapConverter.toBitmapRgb565(crop);			 
			 putHandQueue(Crop_Bitmap,Crop_Bitmap2);
			 
			} catch (Exception e)
			{
				e.printStackTrace();
			}		 
		 
	 }
	 /**
		 * 设置此监视器的所在位置
		 * 
		 * @param isLandscape
		 *            所在位置,true为横向,false为纵向
		 */
		public void setLandscape(boolean isLandscape) {
			this.isLandscape = isLandscape;
			Log.e(threadLabel, "isLandscape="+isLandscape);
		}

		@Override
		public void run() 
		{


			// The try sits inside the loop, so an exception, including an interrupt during sleep,
			// only ends that pass. The loop stops when isLandscape turns false.
			Thread.currentThread().setName("ReadSps_"+ Thread.currentThread().getId());
			// 此处指定线程名称,便于在异常捕获中直接定位线程所在文件位置
			while (isLandscape) 
			{

				try 
				{	long time_starts=System.currentTimeMillis();
					Thread.sleep(35);

					if (spCardQueue.size() > 0) {
						Bitmap a_bmp=null;
						synchronized (spCardQueue) {
							if (spCardQueue.size() > 0) {
								a_bmp = spCardQueue.peek();
								ocrTempImage2(a_bmp,"spcard");
								spCardQueue.poll();
								dealOcrThread.recycleBitmap(a_bmp);
							}
						}
							
					}
					if (dipaiQueue.size() > 0) {
						Bitmap a_bmp=null;
						synchronized (dipaiQueue) {

							if (dipaiQueue.size() > 0) {
								a_bmp = dipaiQueue.peek();
								// "dipai" runs first, so OCR enabled by a bottom-card box already
								// counts when the same bitmap is checked with is_havesp.
								ocrTempImage2(a_bmp,"dipai");
								ocrTempImage2(a_bmp,is_havesp);
								dipaiQueue.poll();
								dealOcrThread.recycleBitmap(a_bmp);
							}
						}
						
					}
					if (havespQueue.size() > 0) {
						Bitmap a_bmp=null;
					   synchronized (havespQueue) {

						if (havespQueue.size() > 0) {
							a_bmp = havespQueue.peek();
							 ocrTempImage2(a_bmp,is_havesp);
							havespQueue.poll();
							dealOcrThread.recycleBitmap(a_bmp);
						}
					  }
							
					   }
				} catch (Exception ex) {

					System.out.println("ReadThread：" + ex);
					ex.printStackTrace();
				}
			}
		}
}
