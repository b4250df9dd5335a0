/*
 * Runs a polling thread over three shared screenshot queues (hand, bottom cards and a third
 * region), turns each frame into a mask through native threshold calls, and scans its external
 * contours. A string state, cardState, switches between "Havesp" and "spcard" based on contour
 * widths and frameSaver.isServiceReady(). It decides how frames from the dipai and havesp queues
 * are handled. In "spcard" mode a wide enough hand contour is cropped and compared with the
 * previous crop, and crops that look still are offered to the pending queue. When the black-border
 * setting is on, the first hand frame after the service becomes ready records border values into
 * MyApp.valuesX, which OutCardReader reads.
 */
package com.ixtazo.mn.yhp.card.reader;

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
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardReader implements Runnable{

	// 黑边检测次数
	protected  int black_check_conut = 0;
	// 手牌区域截图
	private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
	// 静止后的手牌图
	private static Queue<Bitmap> pendingQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
	
	private String logTag = "手牌与底牌区域线程";
	/**
	 * Mask image of the previous hand crop and the number of consecutive near-identical
	 * comparisons.
	 */
	private Bitmap lastMaxBit = null;
	private int staticCount = 0;
	private String gameName = "";
	// 是否是横屏状态
	private boolean isLandscape = false;
	private ImageComparator matcher = new ImageComparator();
	private int[] hsvRange = new int[6];
	private double virW=0;
	private double virH=0;
	/**
	 * Minimum hand width in pixels, computed from vx*vrH in setParams.
	 */
	private int queID=0;
	/**
	 * A nonzero value selects the two-row hand crop and sets its height in virH units.
	 */
	private int ch_h=0;
	/**
	 * Indices 4 and 5 hold the minimum bottom-card width and height in virH units.
	 */
	private float[] CHECK_SP=new float[6];
	// 判断画面静止的相似度阈值
	private double CHECK_Same=0.9999;
	private  int game_over=0;
	private  String cardState="Havesp";
	private int KCUT_PX0=0;
	private int CHECK_KY=0;

	/**
	 * Width of the last hand contour, used to spot the hand growing again in the Havesp state.
	 */
	private int spcardW_bak=0;

	/**
	 * Counts Havesp contours; it is reset while the service is not ready.
	 */
	private int jc_spW=0;
	private  boolean atsp=false;

	private  int dipaiW=0;
	private  String lastLogText="";
	private  String logText="";
	
	private  int  screen_state=0;
	private int KCUT_PY0=0;
	/**
	 * Set when a narrow contour or an empty Havesp mask is seen; with atsp, it gates the switch
	 * back to "spcard".
	 */
	private  boolean sp_state=false;
	private  CopencvUtil cvUtil;
	private BitmapEdgeScanner cutter;
	protected ServiceBridge frameSaver;

	public SpCardReader(Context con,Service s) {
		frameSaver = new ServiceBridge(con, s);		
		
		cvUtil = new CopencvUtil();		
		gameName = ServiceStopper2.getContextSimpleName(con);
		screen_state=UpdatePrefs.getOpenBlack(con);		
		cutter = new BitmapEdgeScanner();
		loadHsvRange();
	}

	/**
	 * Six thresholds passed in order to jniImageOutHsvCom, chosen by the context name.
	 */
	public void loadHsvRange() {
		if (gameName.contains("Child_Laijj_")) {
			hsvRange = new int[] { 0, 0, 170, 180, 30, 255 };
		}else
			hsvRange = new int[] { 0, 0, 178,150, 20, 255 };
	}
	
	/**
	 * Also sets the global MyApp.scale. Parameter mapping: KPY to ch_h, KPX to CHECK_SP, kcutw to
	 * KCUT_PY0, count to KCUT_PX0, count1 to CHECK_KY.
	 */
	public void setParams(double vrH, double vrW,int vx,int KPY,float[]  KPX,int kcutw, int count,int count1) {
		MyApp.scale=vrH;
		virH = vrH;//宽高度
		virW = vrW;
		queID = (int) (vx * vrH);// 中间值
		ch_h = KPY;
		CHECK_SP = KPX;
		KCUT_PY0=kcutw;
		KCUT_PX0=count;
		
		CHECK_KY = count1;
		System.out.println(logTag + ",virH=" + vrH+"，virW="+vrW);
	}
	/***
	 * 比较两帧手牌图，画面静止时把手牌图放入待处理队列
	 */
	public void checkSameFrame(Bitmap miniBitmap,Bitmap dBmax) {
		// Only the mask bitmaps are compared, and lastMaxBit is replaced on every call, so each
		// frame is compared with the one just before. The first frame leaves size at 0 and queues
		// nothing.
		double size = 0;
		try {
			if (dBmax != null) {
				if (lastMaxBit == null) {
					lastMaxBit = dBmax;
					staticCount = 0;
				} else {
					size = matcher.similarityExact(dBmax, lastMaxBit);
					lastMaxBit = dBmax;
					if (size < CHECK_Same) {
						this.staticCount = 0;
					} else {
						this.staticCount++;
					}
				}
				// A hand crop is queued when similarity is above 0.90, fewer than 8 still frames
				// have passed, and it is wider than queID minus 80 virH units; for example, virH 1
				// and queID 600 need a width above 520.
				if (size > 0.90&& staticCount < 8&& miniBitmap.getWidth() > queID-(virH *80)) {
					String msg;
					// With more than 10 pending images and a still count above 1, the queue is
					// emptied instead of being added to.
					if (pendingQueue.size() > 10&& staticCount > 1) {
						pendingQueue.clear();
						msg="已清除,"+staticCount;

					} else {
						pendingQueue.offer(miniBitmap);
						msg="已添加";
					}
					Log.e("",msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 处理一帧
	 */
	public void processFrame(Bitmap dminiBitmap,String cutTag) {
		long time_1 = System.currentTimeMillis();
		try {
			// 内存中生成图片
			Mat ycbcr = MatBitmapConverter.toMat(dminiBitmap);
			// Border values are measured only when the black-border setting is 1.
			if(screen_state==1)
				updateBlackArea(ycbcr,cutTag);
			
			// 3.转换图片到目标色彩空间HSV
			Mat hsv = new Mat();
			// Each tag uses its own native threshold; for any other tag hsv stays empty.
			if(cutTag.equals("spcard")){
				cvUtil.jniImageOutHsvCom(ycbcr.getNativeObjAddr(), hsv.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],1,25000);
			}else if(cutTag.equals("Havesp")){
				  cvUtil.jniImageOutHsvCom(ycbcr.getNativeObjAddr(),hsv.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],2,20000);
			}else if(cutTag.equals("dipai")){
				  if(gameName.contains("Child_JjWx_DdzService"))
					  cvUtil.jniImageHsvSp(ycbcr.getNativeObjAddr(),hsv.getNativeObjAddr());
					else 
				      cvUtil.jniImageHsvSp(ycbcr.getNativeObjAddr(),hsv.getNativeObjAddr());
			}
				
				if (hsv.cols() > 0 && hsv.rows() > 0) {// 考虑到溢出 即任何边的大小为 0
					detectCards(hsv,dminiBitmap,cutTag);
				}else if(cutTag.equals("Havesp")){//吧突然没图
					sp_state=true;
				}
			ycbcr.release();
			hsv.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
     * 检测手牌、底牌区域的轮廓
     * @param matx_hsv 二值化后的图片
     * @param dPic 原图
     * @param cutTag 检测类型
     */
    public void detectCards(Mat matx_hsv, Bitmap dPic,String cutTag) {
    	try {
		
		// While the service is not ready, the hand-tracking state is reset for every frame.
		if(!frameSaver.isServiceReady())
		{
			jc_spW=0;
			atsp=false;
			staticCount=0;
		}
		// 3.获得二值化图像
		Mat hsv = matx_hsv;
		long time_1 = System.currentTimeMillis();
		Mat bindPic1 = new Mat();
		Utils.bitmapToMat(dPic, bindPic1);// 注意dPic不能为null
		// 开始检测
		List<MatOfPoint> contours = new ArrayList<>();
		Mat hierachy = new Mat();
		// 检测外轮廓
		Imgproc.findContours(hsv, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE); 
		int contourIndex=0;
		if (contours.size() > 0) {
			for (MatOfPoint matOfPoint : contours) {
				contourIndex++;
				Moments moments = Imgproc.moments(matOfPoint);			
				// Contours with area 300 px or less are skipped.
				if(moments.m00 > 300){
							   Rect rect = Imgproc.boundingRect(contours.get(contourIndex-1));
							   if(cutTag.equals("dipai")){
								if (gameName.contains("Child_JjWx_DdzService")) {
									if(!(rect.width>=CHECK_SP[4]*virH)||rect.width>hsv.cols()
											||!(rect.height>=CHECK_SP[5]*virH)||rect.height>hsv.rows())
										continue;
								} else {
									// Size limits for a bottom-card contour. The Child_JjWx_
									// variant also accepts a width equal to hsv.cols().
									if(!(rect.width>=CHECK_SP[4]*virH)||rect.width>=hsv.cols()
											||!(rect.height>=CHECK_SP[5]*virH)||rect.height>hsv.rows())
										continue;
								}
								// A bottom-card contour that fits the size limits is counted and
								// activates the service.
								dipaiW++;
								frameSaver.activateService();
							   }else if(cutTag.equals("spcard")&&moments.m00 > 3000
						    		 &&rect.width > hsv.cols()/2&&rect.width < hsv.cols()){
		    				   // The hand crop needs a contour wider than queID and taller than 50
		    				   // virH units; failing that, cardState returns to Havesp.
		    				   if(rect.width > queID
		    					  &&rect.width <= hsv.cols()&&rect.height > virH*50.0
		    					  &&rect.height <= hsv.rows())
		    				   {
		    						// The x inset is doubled: with KCUT_PX0 3 and virH 1, KX_BT is
		    						// 6, so a box at x 10 with width 700 becomes x 16 with width
		    						// 688 in the two-row crop (both sides cut) or width 694 in the
		    						// one-row crop.
		    						int KY_BT=(int) (CHECK_KY*virH);
		    						int KX_BT=(int) (KCUT_PX0*virH)*2;
			    					Rect rz=ch_h!=0
			    							?new Rect(rect.x+KX_BT,rect.y+KY_BT,rect.width-KX_BT*2,(int)(ch_h*virH))// 二排
			    							:new Rect(rect.x+KX_BT,rect.y+KY_BT,rect.width-KX_BT,rect.height-KY_BT);//一排
			    					checkkhjd(new Mat(bindPic1, rz ), hsv, "spcard");
									Log.e("手牌检测2", "w1="+rect.width+",w2="+queID);
			    				} else {
									Log.e("手牌检测1", "w1="+rect.width+",w2="+queID);
									cardState="Havesp";
								}
							    // While the service is ready and no Havesp contour has been seen
							    // yet, hand frames keep the state at Havesp.
							    if(frameSaver.isServiceReady()&&jc_spW==0)
									cardState="Havesp";
							    spcardW_bak=rect.width;
							   }else if(cutTag.equals("Havesp")){
		                           // Havesp moves back to spcard after a narrow contour (below
		                           // half the width) sets sp_state, a contour more than 30 virH
		                           // units wider than the last sets atsp, and one wider than queID
		                           // completes the switch. When the service is not ready, the
		                           // switch happens at once.
		                           jc_spW++;
		                        	if ( frameSaver.isServiceReady()) {
		                        		if (rect.width < hsv.cols()/2) {
		    								sp_state=true;//中前
										}
		                        		if(sp_state&&rect.width>(spcardW_bak+virH*30))
		                        			atsp=true;
		                        		if(atsp&&rect.width > queID){
		                        			cardState="spcard";
		                        			atsp=false;
		                        			sp_state=false;
		                        		}
									} else {
		    							cardState="spcard";
		    							atsp=false;
									}
		                        	spcardW_bak=rect.width;
							}
				}
			}
		}
		if(cutTag.equals("Havesp")||cutTag.equals("spcard")){
			// contourIndex stays 0 only when no contours were found, so an empty Havesp frame
			// clears the saved width and the still count.
			if(cutTag.equals("Havesp")&&contourIndex==0){
				spcardW_bak=0;
				staticCount=0;
			}
			 logText="Check_SP："+",Ishavesp="+cardState+"，SP_STA="+frameSaver.isServiceReady()
					 				+"，spcardW_bak="+spcardW_bak+",gameover="+game_over
					 +"，jc_spW="+jc_spW+"\n";
			 if(!logText.equals(lastLogText)){ 
				lastLogText=logText;}
		}	
		
		
		// 释放资源
		bindPic1.release();
		hierachy.release();
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
    // 服务就绪后首次检测手牌时记录黑边区域，服务未就绪时重置计数
    public   void updateBlackArea(Mat mat,String type) {
    	// Measures once per ready period, only for tags containing "sp" (spcard or Havesp); while
    	// the service is not ready, the counter is reset so the next ready period measures again.
    	if(frameSaver.isServiceReady()){
    		if (!type.contains("sp")||black_check_conut!=0) {
			   return;
		    }		
    		int[] valuesX0 = { 0,0,0,0 };
	        Mat hsvWinMat = new Mat();
			cvUtil.jniImageBlack(mat.getNativeObjAddr(),hsvWinMat.getNativeObjAddr(), valuesX0);
			MyApp.valuesX=valuesX0;
			black_check_conut++;
		} else {
			black_check_conut=0;
		}
	}
    /** 裁掉右侧边距后判断手牌画面是否静止 */
    public void checkkhjd(Mat mat, Mat hsvMat, String cutTag) {
    	try {
    		// Removes KCUT_PY0*virH columns on the right from both the colour and mask Mats, so
    		// the two stay aligned before comparison.
    		if (KCUT_PY0 > 0) {
    			Rect rect = new Rect(0, 0, mat.cols() - (int) (KCUT_PY0 * virH), mat.rows());
    			Mat cutMat = new Mat(mat, rect);
    			hsvMat = new Mat(hsvMat, rect);
    			mat = cutMat;
    		}
    		checkSameFrame(MatBitmapConverter.toBitmapArgb8888(mat), MatBitmapConverter.toBitmapArgb8888(hsvMat));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * run only loops while this is true, so it must be set before the thread starts.
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		Log.e(logTag, "isLandscape=" + isLandscape);

	}

	/**
	 * Every 35 ms, the three queues are served in turn, each under its own lock and peeked before
	 * it is polled. A bottom-card frame is processed twice: as dipai, then in the current
	 * cardState. Exceptions are caught on each pass, so one bad frame does not end the loop.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_"
				+ Thread.currentThread().getId());
		while (isLandscape) {
			try {
				long statime = System.currentTimeMillis();
				long time = 35;
				Thread.sleep(time);
                if(spcardQueue.size()>0){
					synchronized (spcardQueue) {
						if(spcardQueue.size()>0){
							Bitmap bitmap=spcardQueue.peek();
						    processFrame(bitmap,"spcard");
						    spcardQueue.poll();
						    frameSaver.recycleBitmap(bitmap);
						}
							 
					}
				}
				
                if(dipaiQueue.size()>0){
  					synchronized (dipaiQueue) {
  						if(dipaiQueue.size()>0){
  							Bitmap bitmap=dipaiQueue.peek();
  				            processFrame(bitmap,"dipai");
  							processFrame(bitmap,cardState);
  						    dipaiQueue.poll();
  						    frameSaver.recycleBitmap(bitmap);
  						}
  							 
  					}
  				}
                if(havespQueue.size()>0){
  					synchronized (havespQueue) {
  						if(havespQueue.size()>0){
  							Bitmap bitmap=havespQueue.peek();
  				            processFrame(bitmap,cardState);
  						    havespQueue.poll();
  						    frameSaver.recycleBitmap(bitmap);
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
