/*
 * Runs a background loop that takes captured frames from a shared queue, finds played-card regions
 * in each, and queues stable card images for the left, right or middle seat. run() polls
 * outFrameQueue while landscape is set. outCardsSplit crops each frame and builds a colour mask,
 * and matSplit picks card-sized contours from that mask. handleSide sorts each contour by side,
 * counts how long its image has stayed the same, and joins a second card row via outSecond before
 * queuing. All size thresholds scale with virH, which is 0 until applyConfig sets it.
 */
package com.ixtazo.mn.yhp.h.f.ae.cardscan;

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

public class OutCardCutter implements Runnable {

	/**
	 * Indexes 0 and 3 bound the horizontal crop in outCardsSplit; setLandscape replaces this array
	 * with MyApp.valuesX itself.
	 */
	protected int []blackAreas=new int[4];
	private String lable="截取出牌区域线程";
	/**
	 * Shared with the capture side; run() synchronizes on it and polls a frame only after
	 * processing it.
	 */
	private static Queue<Bitmap> frameQueue = BitmapQueues.outFrameQueue;

	private String app_name="";
	private boolean landscape = false;
	private ImageComparator imgUtil = new ImageComparator();
 	private CopencvUtil cvUtil;
	private BitmapEdgeScanner imageCropper;
	private GameServiceBridge bitmapRecycler;
	private int[] hsv=new int[7];
	private double rate=0;
	private double virH=0;
	private float handW=0;
	private float handH=0;
	private float handY_pdks=0;
	private float handX_pdks=0;
	private float cutLeft_pdks=0;
	private float cutTop_pdks=0;
	private float cutRight_pdks=0;
	private float cutHeight_pdks=0;
	private float cutMinWidth_pdks=0;
	private float cardRadio_pdks=0;
	private float cardRadioDown_pdks=0;
	//向上截图到出牌区域 
	private float imgUpCutY=0;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * An image counts as unchanged only when its similarity to the side's previous image reaches
	 * this value; anything lower resets that side's counter.
	 */
	private double similarRatio=0.9999;
	
	
	private int backColor=15131875;

	
	/**
	 * Width cut from the right of each card crop and passed to outSecond as yCut; stays 0 unless
	 * applyConfig matches a listed app.
	 */
	private int cutWidth120pdks=0;
	//出牌框左边裁掉的宽度，按virH换算
	private int yCut20=1;
	private Bitmap leftPrevBmp = null;
	/**
	 * Consecutive repeats of the left image; handleSide queues left output only while this is
	 * between 2 and 19. channel13right and channel13pop do the same for their sides.
	 */
	private int channel13 = 0;

	private int channel13right = 0;
	
	private Bitmap rightPrevBmp = null;
 
	private Bitmap popPrevBmp = null;
	  
	private int channel13pop = 0;
	//是否截取中间位置的出牌
	private boolean popEnabled=false;
	//出牌框顶部裁掉的高度，按virH换算
	private int cardTopTrim=0;
	private int screen_mode=0;

	public OutCardCutter(Context con,Service service) {
		screen_mode = UpdatePrefs.getOpenBlack(con);

		cvUtil = new CopencvUtil();
		app_name=ServiceStopper2.getContextSimpleName(con);

		imageCropper=new BitmapEdgeScanner();
		bitmapRecycler=new GameServiceBridge(con,  service);
		
		if (app_name.contains("Child_Wl")){
			cardTopTrim=3;
		}else if (app_name.contains("Child_Xlsxmj_WakengService")) {
			this.cardTopTrim=0;
		}else if (app_name.contains("Child_Xlsxmj_")) {
			cardTopTrim=1;
		}else{
			cardTopTrim=3;
		}

	}

	/**
	 * Joins two card rows into one image: the top strip of the crop, cutHeight_pdks*virH tall,
	 * and, when the crop is large enough, a second strip at imgUpCutY*virH whose edges are scanned
	 * on the mask bitmap src. If no second strip is found, the first strip is returned alone.
	 */
	private    Bitmap outSecond( Bitmap img_out_inrange, int rightWidth,int backColor,Bitmap src,int yCut,String channel){
		Bitmap out_1=imageCropper.cropRect(img_out_inrange, 0, 0, img_out_inrange.getWidth()-2, (int)(cutHeight_pdks*virH));
	 
		if(out_1!=null){

			int plx1=0,plx2=0;
			// rightWidth is (cardRadioDown_pdks+5)*virH, so a second row is sought only in crops
			// taller than that and wider than six minimum widths.
			if (img_out_inrange.getHeight()>rightWidth && img_out_inrange.getWidth()> (cutMinWidth_pdks*virH)*6){
				int width=0;
 
				int y = (int)(imgUpCutY*virH);
				// These apps start the row at column 1 and scan only the right edge; Child_Xlsxmj_
				// right crops instead keep full width and scan only the left edge.
				if (app_name.contains("Child_Wl") == true ||   app_name.contains("Child_Jxqp") == true || app_name.contains("Child_Xymj") == true  ) {
					plx2=imageCropper.findRightEdge(src, backColor,y);
					plx1=1;
				}else if (app_name.contains("Child_Xlsxmj_") ) {
					if (channel.equals("right")) {
						plx2= src.getWidth(); 
						plx1=imageCropper.findLeftEdge(src, backColor,y);
					}else{
						plx1=1;
						plx2=imageCropper.findRightEdge(src, backColor,y);
					}
				}else{
					plx1=imageCropper.findLeftEdge(src, backColor,y);
					plx2=imageCropper.findRightEdge(src, backColor,y);					
				}

				System.out.println("第二排："+plx1+","+plx2+",cutW="+yCut+",top="+y+",imgw="+img_out_inrange.getWidth()+",ingh="+img_out_inrange.getHeight());
				
				// A right edge of 0 is treated as not found.
				if (plx1 >= 0 && plx2 != 0) {
					width=plx2-plx1;
					if (width> (int)(cutMinWidth_pdks*virH)) {
						// Example: yCut 111 (74*virH at virH 1.5) and plx2 400 give right 291;
						// with yCut 0 it gives plx2+2.
						int right=plx2-yCut+2;
						if (right > 0) {
							//右边留有足够空白时才把右边界收回到right
							if (app_name.equals("child_QqHlddzService") == false && width-yCut+2 > 0) {
 						 		int locr3=img_out_inrange.getWidth()-plx2;
								// plx2 is pulled back only when more than the minimum card width
								// lies to its right.
								if(locr3>cutMinWidth_pdks*virH){ 
									plx2=right;
								}
							}

							Bitmap out_2 = imageCropper.cropRect(img_out_inrange, plx1, y, plx2, y+(int)(cutHeight_pdks*virH));
							
							out_1=imgUtil.concatHorizontal( out_1, out_2);
							bitmapRecycler.recycleBitmap(out_2);
						}
					}
				}
			}
		}
		return out_1;
	}
	
	//按缩放比例virH换算后续截取出牌区域用到的参数
	public void applyConfig(double virH,double rate,float handW,float handH,float HandY,float handX,float
			pdks_cutLeft,float pdks_cutTop,float pdks_cutRight,float pdks_cutHeight,float pdks_CutMinWidth,float	cardRadio,float cardRadioDown,float imgUpCutY1, int[] hsv1){
		
		this.rate=rate;
		this.virH=virH;
		this.handW=handW;
		this.handH=handH;
		this.handY_pdks=HandY;
		this.handX_pdks=handX;
		this.cutLeft_pdks=pdks_cutLeft;
		this.cutTop_pdks=pdks_cutTop;
		this.cutRight_pdks=pdks_cutRight;
		this.cutHeight_pdks=pdks_cutHeight;
		this.cutMinWidth_pdks=pdks_CutMinWidth;
		
		this.cardRadio_pdks=cardRadio;
		this.cardRadioDown_pdks=cardRadioDown;
		this.imgUpCutY=imgUpCutY1;
		
		this.hsv=hsv1;
		
		System.out.println("ThsgReadT_pdks=virH="+virH);

		// Unlisted apps keep cutWidth120pdks at 0, which turns off the right-side cut in
		// handleSide.
		if (app_name.contains("Child_Wl")|| app_name.contains("Child_Xymj")|| app_name.contains("Child_Jxqp")) {
			cutWidth120pdks=(int)(74*virH);
		}else if (app_name.contains("Child_Xlsxmj_WakengService")) {
			cutWidth120pdks=(int)(30*virH);
 		}
	}

	public void outCardsSplit(Bitmap img_out_inrange,final float pdks_cutTop,final float pdks_cutRight,final float pdks_cutLeft,String channel){
  
		 long st_pdks = System.currentTimeMillis();

		Bitmap outcard=img_out_inrange;
		// In screen mode 1 the frame is first narrowed to the columns bounded by blackAreas[0] and
		// blackAreas[3].
		if (screen_mode==1&&( blackAreas[0]>0 ||  MyApp.valuesX[2]>0)   ) {
			outcard=imageCropper.cropRectSafe(img_out_inrange, blackAreas[0], 0, blackAreas[3], img_out_inrange.getHeight());
		}
			Bitmap img_out_inrange_cropped=imageCropper.cropByRatio(outcard, pdks_cutLeft, pdks_cutTop, 0, pdks_cutRight);


		Mat imgSrc = MatBitmapConverter.toMat(img_out_inrange_cropped);
		Mat img_contour_in = new Mat();
		
		// Only the out channel builds a mask; for any other channel img_contour_in stays empty and
		// matSplit is skipped.
		if(channel.equals("out")){
			if (app_name.contains("Child_Xlsxmj_")) {
				cvUtil.jniImageOutHsvCom(imgSrc.getNativeObjAddr(), img_contour_in.getNativeObjAddr(), hsv[0],hsv[1],hsv[2],hsv[3],hsv[4],hsv[5],hsv[6],1400);
			}else{
				cvUtil.jniImageOutHsvCom(imgSrc.getNativeObjAddr(), img_contour_in.getNativeObjAddr(), hsv[0],hsv[1],hsv[2],hsv[3],hsv[4],hsv[5],hsv[6]);

			}
		}
		if(  img_contour_in.cols() > 0 && img_contour_in.rows() > 0){
			matSplit(img_contour_in,img_out_inrange_cropped,channel);//其中包含recycleBitmap img_out_inrange
		}
		img_out_inrange_cropped.recycle();
		imgSrc.release();
	}

public void matSplit(Mat img_contour_in,Bitmap img_out_inrange,String channel){
 
try {
	long st_pdks = System.currentTimeMillis();
    Mat   img_out=new Mat();
	Utils.bitmapToMat(img_out_inrange, img_out);
	 
    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
    Mat hierarchy = new Mat();
 
	// 只取外轮廓, 简单链逼近
	Imgproc.findContours(img_contour_in, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
 
	int index=0;
	if  (contours.size()>0){
		for (MatOfPoint c : contours) {
			index++;
			Moments  moments = Imgproc.moments(c);
			// Contours of area 1300 or less are skipped, which also keeps m00 from being zero in
			// the division below.
			if (moments.m00<= 1300) continue;
			int x1=(int) (moments.m10 / moments.m00);
			double y1=moments.m01;
			double area=moments.m00;
			// index counts from 1 on each pass, so index-1 is the position of c.
			Rect recontour = Imgproc.boundingRect(contours.get(index-1));
			   
			if (channel.equals("out")&& recontour.width>50*virH&&recontour.height>65*virH)
			{
				// A contour also matches when it exceeds the configured card size, whatever the
				// app-specific range.
				boolean  outcardRegGame=recontour.width>cardRadio_pdks*virH&&recontour.height>cardRadioDown_pdks*virH;
				boolean matched;
				if (  app_name.contains("Child_Wl")) {
					// Example at virH 1.5: Child_Wl needs width above 142.5 and height between 195
					// and 240.
					matched=(recontour.width>95*virH&&recontour.height>130*virH&&recontour.height<160*virH)||outcardRegGame;
				}else if( app_name.contains("Child_Xymj")|| app_name.contains("Child_Jxqp")){
					matched=(recontour.width>100*virH&&recontour.height>130*virH&&recontour.height<165*virH)||outcardRegGame;
				}else if  (  app_name.contains("Child_Xlsxmj_")) {
					matched=(recontour.width>50*virH&&recontour.height>74*virH&&recontour.height<90*virH)||outcardRegGame;
				}else{
					matched=(recontour.width>85*virH&&recontour.height>114*virH&&recontour.height<160*virH)||outcardRegGame;
				}

				if (matched) {
					int topCut=(int) (cardTopTrim*virH);
					int outWbut=(int) (yCut20*virH);
					// Trims yCut20*virH from the left and cardTopTrim*virH from the top (1 and 4
					// pixels at virH 1.5, trim 3); the colour image and mask share this rectangle
					// so they stay aligned.
					Rect cropRcl = new Rect(recontour.x +outWbut , recontour.y +topCut, recontour.width - outWbut, recontour.height -topCut);
					Mat cropedImg= new Mat(img_out, cropRcl );
					Mat cropedImg2= new Mat(img_contour_in, cropRcl );

					//按轮廓重心的横坐标区分左右和中间的出牌
					double centerX=x1;
					// Contours are sorted by centroid against cols(). With cols() = 1000, a centroid
					// above 555 goes right and one below 416 goes left. Anything between goes to
					// pop only when popEnabled is set, and is otherwise dropped.
					if(centerX > img_contour_in.cols()/1.8)
					{
						handleSide( cropedImg,"right",cropedImg2  );
					}else if(centerX < img_contour_in.cols()/2.4)
					{
						handleSide( cropedImg,"left",cropedImg2  );
					}else if (popEnabled)
					{
						handleSide( cropedImg,"pop",cropedImg2  );
					}
					cropedImg.release();
				}
			}
		}
	}
		
	img_out.release();
	hierarchy.release();  
	img_contour_in.release();
	bitmapRecycler.recycleBitmap(img_out_inrange);	

} catch (Exception e) {
	e.printStackTrace();
}
  
}
	  
	/**
	 * Example for one side: the first image is stored with counter 0 and similarity 0; each
	 * identical frame raises the counter, and output is offered at counters 2 through 19, so a
	 * steady image is queued at most 18 times.
	 */
	public void handleSide( Mat croped_img,String channel ,Mat co) {
		if (cutWidth120pdks>0 &&  croped_img.cols()-cutWidth120pdks>10){ 
			// Child_Wl crops narrower than 100*virH keep their full width.
			if(app_name.contains("Child_Wl") &&croped_img.cols()<100*virH){
				
			}else{
					Rect cropRcl2 = new Rect(0, 0,croped_img.cols()-cutWidth120pdks,croped_img.rows());

				croped_img= new Mat(croped_img, cropRcl2 );
				co= new Mat(co, cropRcl2 );
			}
			
		}
		
		Bitmap bmpih = MatBitmapConverter.toBitmapArgb8888(croped_img); 

		Bitmap bmpGray = MatBitmapConverter.toBitmapArgb8888(co);
		double simi=0;
		
		Bitmap  bmp1h = null;
		// Crops 10 pixels wide or less are ignored.
		if (bmpih.getWidth()>10){
			
			if (channel.equals("left")) {
	            if (leftPrevBmp != null) {  
	                simi = imgUtil.similarityExact(bmpih, leftPrevBmp);  
	                if (simi < similarRatio) {   
	                	leftPrevBmp = bmpih;

						channel13 = 0;

	                }else{//本张牌和前面的牌一样
	                	channel13++;
	                }  
	            } else {  
	                
	            	leftPrevBmp = bmpih;  

					channel13 = 0;

	            }  
			}
			if (channel.equals("right")) {
	            if (rightPrevBmp != null) {  
	                simi = imgUtil.similarityExact(bmpih, rightPrevBmp);  
	                if (simi < similarRatio) {  
	  
	                	rightPrevBmp = bmpih;

						channel13right = 0;

	                }else{
	                	channel13right++;
	                }  
	            } else {  
	                 

	            	rightPrevBmp = bmpih;  

					channel13right = 0;

	            }  
			}

			if (channel.equals("pop")) {
	            if (popPrevBmp != null) {  
	                simi = imgUtil.similarityExact(bmpih, popPrevBmp);  
	  
	                if (simi < similarRatio) {  
	                	popPrevBmp = bmpih;

						channel13pop = 0;

	                }else{
	                	channel13pop++;
	                }  
	            } else {  
	    
	            	popPrevBmp = bmpih;

					channel13pop = 0;

	            }  
				
				
			}
			
			 
			// simi stays 0 on a side's first image; a changed image above 0.8 still runs
			// outSecond, but its counter of 0 keeps it out of the queue.
			if (simi>0.8		) {
				int rightWidth=(int) ((cardRadioDown_pdks + 5)*virH);
				bmp1h = outSecond( bmpih, rightWidth,backColor,bmpGray,cutWidth120pdks,channel);
				if( bmp1h!=null)
				{
	 				if (channel.equals("left")) {
	 						if (channel13<20&&channel13>1) {
	 							leftQueue.offer(bmp1h);
	 						}
	 				}
					if  (channel.equals("right"))  {

						if (channel13right<20&&channel13right>1) {
	 						rightQueue.offer(bmp1h);
	 					}
					}
					if (channel.equals("pop")) {
						if (channel13pop<20&&channel13pop>1) {
							 
	 						popQueue.offer(bmp1h);
	 					}
					}
					
				}			else{System.out.println("出牌为空"  		);}
			}
			bmpGray.recycle();

	          
		}
	}
	public void setLandscape(boolean isLandscap) {
		this.landscape = isLandscap;
			 blackAreas=MyApp.valuesX;

		 Log.e(lable,"isLandscape="+isLandscap+",black_area="+blackAreas[0]);
		 

	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			// setLandscape(true) must come before run(), or the loop exits at once; setting it
			// false ends the loop after the current pass.
			while (landscape) {
					long t = System.currentTimeMillis();
		
				 
				Thread.sleep(35);
						  
				if (frameQueue.size() > 0) 
				{
					synchronized (frameQueue) {
						if (frameQueue.size() > 0) {

						  
							// The frame is peeked rather than removed, and is polled and recycled
							// after outCardsSplit even if that throws.
							Bitmap f = frameQueue.peek();
							try {
								outCardsSplit(f,cutTop_pdks,cutRight_pdks,cutLeft_pdks,"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
					 		frameQueue.poll();bitmapRecycler.recycleBitmap(f);
						
					 	}
					}
				 }

				}
		} catch (Exception e) { System.out.println("ReadThread："+e ); e.printStackTrace();}
	}

}
