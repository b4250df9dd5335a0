/*
 * Finds played-card strips in captured screen frames and puts them on three result queues: left,
 * right and pop. run loops while isLandscape is true and passes each frame from rawFrames to
 * processFrame, which crops the play area and builds a colour mask through a native HSV call.
 * scanContours keeps the large mask contours of card-strip size and sorts them by the x of their
 * centroid. checkCardStrip keeps a last bitmap and a repeat count per side and queues a strip only
 * after it has repeated; processSecondRow appends a second card row found on the mask.
 * setLandscape(true) must come before run, or the loop exits at once, and configure must come
 * before any frame, since most pixel thresholds are scaled by virH.
 */
package com.ixtazo.mn.yhp.cut;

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

public class OutCardReader implements Runnable{
	
	// 截图帧队列，以及左、右、弹出三个出牌结果队列
	private static Queue<Bitmap> rawFrames = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftCards = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightCards = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popCards = BitmapQueues.popQueue;
	
	/**
	 * Black-border bounds. setLandscape replaces this with the MyApp.valuesX array itself;
	 * processFrame reads index 0 as the x offset and index 3 as a crop bound.
	 */
	protected int[] blackArea = new int[4];
	//日志标签
	private String threadName = "截取出牌区域线程";
	private String gameName="";
	//为true时识别线程持续运行
	private boolean isLandscape = false;
	//图像相似度比较
	private ImageComparator imageMatcher = new ImageComparator();
	//出牌颜色检测参数
	private int[] colorParams=new int[7];
	/**
	 * virH turns configured layout values into pixels. Most sizes, offsets and thresholds below
	 * are multiplied by it, so a value of 0 makes them all 0.
	 */
	private double virH=0,hScale=0;
	private float virX= 0, virY= 0, virW= 0,hand_card_h = 0, hand_card_w = 0,hand_bg_y= 0,hand_bg_h= 0,hand_bg_card_offset =0;
	private double land_hand_x_left = 0, land_hand_x_right = 0;
	private int mLandOutCutWidth = 0,out_cut_margin = 1;
	private Bitmap lastLeftOutCard=null;
	/**
	 * Consecutive frames whose left strip matched the previous one at matchVal or more. It resets
	 * to 0 on a mismatch, on the first strip and when processFrame gets an empty mask. The right
	 * and pop counts follow the same rule.
	 */
	private int leftBeforCount=0;
	private Bitmap lastRightOutCard=null;
	private int rightBeforCount=0;
	private Bitmap lastPopOutCard=null;
	private int popBeforCount=0;
	/**
	 * Strips must match at this level or above to raise a repeat count. Anything lower resets the
	 * count.
	 */
	private double matchVal = 0.9999;
	/**
	 * Background colour passed to the edge scans in processSecondRow.
	 */
	private int bgColor=0x00e6e4e3;
	
	// 提取图片工具类
	private BitmapEdgeScanner bitmapCropper;
	//释放上一次截图内存
	private GameServiceBridge bitmapRecycler;
	
	/**
	 * Raw vertical offset. It is multiplied by virH to shift each contour box down and shorten it
	 * by the same amount.
	 */
	private int hand_cut_offsetY = 0;
	private CopencvUtil cvUtil;
	
	
	
	public OutCardReader(Context service,Service runService) {
		// Only the value 1 turns on the black-border crop in processFrame.
		screen_phone=UpdatePrefs.getOpenBlack(service);
		cvUtil = new CopencvUtil();
		gameName = ServiceStopper2.getContextSimpleName(service); 
		bitmapCropper = new BitmapEdgeScanner();
		bitmapRecycler = new GameServiceBridge(service,runService);
		
	}
	private int screen_phone = 0;
	/**
	 * Builds the output image for a strip. It takes a top band of afterBitmap as the first row
	 * and, when the strip is tall and wide enough, finds a second row's horizontal edges on the
	 * mask bitmap src and joins that row to the right of the first. It returns null only if the
	 * first crop fails.
	 */
	private Bitmap processSecondRow(Bitmap afterBitmap,int firstRowHeight,int bgColor,Bitmap src,int tmpcutWidth,String flag) {
		int left=0,right=0;
		
		// Example: with virH 1.5 and hand_card_h 60, y is 90 and screen_h is 90 + 60 = 150.
		int y=(int)(hand_card_h*virH),screen_h=(int)(hand_card_h*virH)+(int)(40*virH);
		// 第一排截图，第二排截取成功时拼接在其后
		Bitmap rowBitmap;
		// Strips narrower than 180 scaled pixels keep a band 40 scaled pixels taller. This is
		// because no second row is looked for unless the width exceeds six card widths.
		if( afterBitmap.getWidth()<virH*180){
			rowBitmap = bitmapCropper.cropRect(afterBitmap, 
					0, 0, afterBitmap.getWidth()-2, screen_h);
		}else{
			rowBitmap = bitmapCropper.cropRect(afterBitmap, 
					0, 0, afterBitmap.getWidth()-2, y);
		}
		// The second row is only looked for when the strip is taller than firstRowHeight and wider
		// than six card widths. Edges are scanned at the row given by hand_bg_card_offset.
		if(rowBitmap!=null&&(afterBitmap.getHeight()>firstRowHeight&&afterBitmap.getWidth()>hand_card_w*virH*6)){
			int top = (int)(hand_bg_card_offset * virH);
			
			// For these game names the second row is taken to start at x = 1, so only its right
			// edge is scanned. For the next name, the right side instead scans only the left edge
			// and runs to the full width.
			if (gameName.contains("Child_Wl") || gameName.contains("Child_Jj_")
					|| gameName.contains("Child_Jxqp") || gameName.contains("Child_Xymj")
					|| gameName.contains("Child_Hggame") || gameName.contains("Child_Zhongzhi_")
					|| gameName.contains("Child_Kele_") || gameName.contains("Child_JjWx_DdzService")) {
					left=1;
					right = bitmapCropper.findRightEdge(src, bgColor,top);
			}else if (gameName.contains("Child_WxBfDdz_Ddz")) {
				if (!flag.equals("right")) {
					left=1;
					right = bitmapCropper.findRightEdge(src, bgColor,top);
				}else {
					left = bitmapCropper.findLeftEdge(src, bgColor, top);
					right=src.getWidth();
				}
			}  else {
				left = bitmapCropper.findLeftEdge(src, bgColor, top);
				right = bitmapCropper.findRightEdge(src, bgColor,top);
			}
			
			System.out.println("第二排："+left+","+right+",cutW="+tmpcutWidth+",top="+top+",imgw="+afterBitmap.getWidth()+",ingh="+afterBitmap.getHeight());
			// The edges are accepted only if the span exceeds one card width and right stays past
			// the trimmed cut width. Otherwise the first row is returned alone.
			if(left>=0&&right!=0&&right-left>(int)(hand_card_w*virH)&&(right-tmpcutWidth+2)>0){
				
				Bitmap item2 = null;
				
				// The second row loses tmpcutWidth - 2 columns on the right. This happens only
				// outside the three listed games, when the span can afford it and more than one
				// card width lies right of the edge.
				if(!gameName.equals("Child_TyDdzWx_DdzService")
						&&!gameName.contains("Child_Wyiqp_DdzService")&&!gameName.contains("Child_Hhddz_DdzService")
						&&(right-left)-tmpcutWidth+2>0&&afterBitmap.getWidth()-right>hand_card_w*virH){
					
					item2 = bitmapCropper.cropRect(afterBitmap, left, top,
							right-tmpcutWidth+2, top+(int)(hand_card_h*virH));
				}else{
					item2 = bitmapCropper.cropRect(afterBitmap, left, top,right, top+(int)(hand_card_h*virH));
				}
				
				// The cropped row is appended to the right of the first row and then handed back
				// for recycling.
				rowBitmap = imageMatcher.concatHorizontal(rowBitmap, item2);
				//释放上一次截图内存
				bitmapRecycler.recycleBitmap(item2);
				
			}
		}
		return rowBitmap;
		
		
	}
	
	/**
	 * Stores layout values in raw units. handl, handr and hndmax are scaled by hs here, while the
	 * other sizes are scaled by virH where they are used.
	 */
	public void configure(double hs,double sy,float x,float y,float w,float hd,float wd,
			float hbg,float hbgh,float boff,int[] coParams,int cutW,int handl,int handr,int hndmax,int cut_offy) {
		
		virH = hs;
		hScale = sy;
		virX=x;
		virY=y;
		virW=w;
		hand_card_h=hd;
		hand_card_w=wd;
		hand_bg_y=hbg;
		hand_bg_h=hbgh;
		hand_bg_card_offset=boff;
		colorParams = coParams;
		mLandOutCutWidth = cutW;
		// Despite the x in its name, land_hand_x_left is compared with contour width and
		// land_hand_x_right with contour height in scanContours.
		land_hand_x_left = handl*hs;
		land_hand_x_right = handr*hs;
		hand_card_max_w = hndmax*hs; 
		hand_cut_offsetY = cut_offy;
		System.out.println("Thsg_ddz="+"virH="+hs);
	}
	double hand_card_max_w =0; 
	/**
	 * 识别出牌区域
	 */
	public void processFrame( Bitmap bitmap,float y,float w, float x,String flag) {
		long fromTime = System.currentTimeMillis();
		int offsetX = 0; 
		// With screen_phone 1 and a border present, the frame is first cut horizontally, starting
		// at blackArea[0].
		if (screen_phone==1) {
			if(blackArea[0]>0||MyApp.valuesX[2]>0){
				 offsetX = blackArea[0];
				bitmap = bitmapCropper.cropRectSafe(
						bitmap, offsetX, 0, blackArea[3], bitmap.getHeight());
			}
			
		}
		
		
		// x, y and w come from configure's virX, virY and virW, given as ratios of the frame.
		Bitmap afterBitmap = bitmapCropper
				.cropByRatio(bitmap, x,y, 0, w);
		
		org.opencv.core.Mat result = new Mat();
		org.opencv.core.Mat src = MatBitmapConverter.toMat(afterBitmap);
		// The mask is filled only for the "out" flag. For these game names the call gets no final
		// 1400 argument.
		if(flag.equals("out")){
			if(gameName.contains("Child_Jj")||gameName.contains("Child_LzDdzqService"))
				cvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), result.getNativeObjAddr(), colorParams[0], colorParams[1], colorParams[2], colorParams[3], colorParams[4], colorParams[5], colorParams[6]);
			else
			cvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), result.getNativeObjAddr(), colorParams[0], colorParams[1], colorParams[2], colorParams[3], colorParams[4], colorParams[5], colorParams[6],1400);
		}
		// An empty mask means no strips in this frame, so all three repeat counts restart.
		if (result.cols()>0&&result.rows()>0) {
			scanContours(result, afterBitmap,flag);
		}else{
			leftBeforCount=0;
			rightBeforCount=0;
			popBeforCount = 0;
		}
		afterBitmap.recycle();
		src.release();
		
		
	}
	/**
	 * Finds outer contours on the mask and checks the large ones against the size rules. Each one
	 * that passes is cut from both the RGBA frame and the mask and handed to checkCardStrip.
	 * Exceptions are printed and swallowed.
	 */
	public void scanContours(org.opencv.core.Mat result,Bitmap originalBitmap,String flag) {
		try {
			long fromTime = System.currentTimeMillis();
			Mat src = new Mat();
			Utils.bitmapToMat(originalBitmap, src);
			
			List<MatOfPoint> contours= new ArrayList<>();
	    	Mat hierarchy=new Mat();
	    	
	    	// 只检索最外层轮廓，并且只保存轮廓的拐点
	    	Imgproc.findContours(result, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
	    	
	    	
	    	int index    = 0;
	    	// 包络矩形
	    	Rect rect2 = null;
	    	
	    	
	    	if (contours.size()>0) {
	    		for (MatOfPoint contour: contours){
	    			index++;
	    			Moments moments = Imgproc.moments(contour);
	    			// m00 is the contour area, so small specks below 1300 pixels are skipped.
	    			if (moments.m00>1300) {
	    				// 轮廓重心的横坐标
	    				int ratio = (int)(moments.m10/moments.m00);
	    				rect2 = Imgproc.boundingRect(contours.get(index -1));
	    				
	    				boolean c3 = false;
	    				if (flag.equals("out")) {
	    	    			// A box must exceed 50 by 65 scaled pixels. It must then match either
	    	    			// the configured hand size limits (wq) or the scaled background size
	    	    			// (tq).
	    	    			if(rect2.width>50*virH&&rect2.height>65*virH) {
	    	    				
		    	    			boolean wq = (rect2.width>land_hand_x_left&&rect2.height>land_hand_x_right)&&(rect2.height<hand_card_max_w);
		    	    			boolean tq = (rect2.width>hand_bg_y*virH&&rect2.height>hand_bg_h*virH);
		    	    			c3 = (wq||tq);
		    	    			Log.e("wq="+wq, "tq="+tq);
					    		}
	    				}
	    				if (c3) {
	    					int off_y = (int)(hand_cut_offsetY*virH);

			    			int margin_tmp = (int)(out_cut_margin*virH);
			    			int tmp_off_y =(int)(hand_cut_offsetY*virH);
	    		    		// The box is shifted right by the margin and down by the offset, and
	    		    		// shrunk by those same amounts, so it ends where the original box
	    		    		// ended.
	    		    		Rect area2 = new Rect(rect2.x+margin_tmp, rect2.y+off_y, rect2.width-margin_tmp, rect2.height - tmp_off_y);
	    		    		Mat item2 = new Mat(src, area2 );
	    		    		Mat re1 = new Mat(result, area2 );
	    		    		// Example: with a 1000-column mask, a centroid x above 555 counts as
	    		    		// right and one below about 416 as left. Between those it counts as
	    		    		// pop only when flag_x is set.
	    		    		if (ratio>result.cols()/1.8) {
	    		    			checkCardStrip(item2,"right",re1);
	    		    		}else if(ratio<result.cols()/2.4){
	    		    			checkCardStrip(item2,"left",re1);
	    		    		}else if(flag_x){
	    		    			 checkCardStrip(item2, "pop", re1);
	    		    		}
	    		    		item2.release();
	        	    	}
	    				
					}
					
	    		}
			}
    		src.release();
	    	hierarchy.release();
	    	result.release();
			bitmapRecycler.recycleBitmap(originalBitmap);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Trims mLandOutCutWidth columns from the right of both the strip and its mask, unless that
	 * leaves 10 or fewer columns or the Wl rule applies. It then converts both to RGB565 and
	 * updates the repeat state for the given side. A strip is queued only while that side's count
	 * is between 1 and 14.
	 */
	public void checkCardStrip(Mat src,String what,Mat result) {
		if(mLandOutCutWidth>0&&src.cols()-mLandOutCutWidth>10
				&&!(gameName.contains("Child_Wl")&&src.cols()<100*virH)){
			    Rect cutArea = new Rect(0, 0, src.cols() - mLandOutCutWidth, src.rows());
				Mat item2 = new Mat(src,cutArea);
				result = new Mat(result, cutArea);
				src = item2;
		}
		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(src);
		Bitmap resultBitmap = MatBitmapConverter.toBitmapRgb565(result);
		double similar = 0;
		// Strips 10 pixels wide or less leave all state untouched.
		if(bitmap.getWidth()>10)
		{
			if(what.equals("left")){
				if(lastLeftOutCard==null){
	    			leftBeforCount=0;
				}else{
					
					// The first strip on a side leaves similar at 0, so it is stored but never
					// queued.
					similar = imageMatcher.similarityExact(bitmap,lastLeftOutCard);
					if(similar <matchVal){
						leftBeforCount = 0;
					}else{
						leftBeforCount++;
					}
				}
				lastLeftOutCard=bitmap;
			}else if(what.equals("right")){
				if(lastRightOutCard==null){
					rightBeforCount=0;
				}else{
					similar = imageMatcher.similarityExact(bitmap,lastRightOutCard);
					if(similar <matchVal){
						rightBeforCount = 0;
					}else{
						rightBeforCount++;
					}
				}
				lastRightOutCard=bitmap;
			}else if(what.equals("pop")){
				if(lastPopOutCard==null){
					popBeforCount=0;
				}else{
					similar = imageMatcher.similarityExact(bitmap,lastPopOutCard);
					if(similar <matchVal){
						popBeforCount = 0;
					}else{
						popBeforCount++;
					}
				}
				lastPopOutCard=bitmap;
			}
			// A count above 0 already requires similar of at least matchVal, so the 0.8 test only
			// matters for which frames build the second row.
			if (similar>0.8) {
				
				bitmap = processSecondRow(bitmap,(int)((hand_bg_h+5)*virH),bgColor ,resultBitmap,mLandOutCutWidth,what);
				if(bitmap!=null)
				{
					if(what.equals("left")){
						// Example: identical left strips on frames 1 to 16 give counts 0 to 15.
						// Frames 2 to 15 are queued and frame 16 is not, until a mismatch resets
						// the count.
						if(leftBeforCount<15&&leftBeforCount>0){
							leftCards.offer(bitmap);
						}
					}else if(what.equals("right")){
						if(rightBeforCount<15&&rightBeforCount>0)
							rightCards.offer(bitmap);
					}else if (what.equals("pop")) {
						if(popBeforCount<15&&popBeforCount>0){
							popCards.offer(bitmap);
						}
					}
					
				}
			}
			resultBitmap.recycle();
		}
	}
	
	
	/**
	 * Besides setting the loop flag, this rebinds blackArea to the shared MyApp.valuesX array.
	 */
	public void setLandscape(boolean isLandscape) {
    	this.isLandscape = isLandscape;
    	blackArea = MyApp.valuesX;
    	Log.e(threadName,"isLandscape="+isLandscape+",black_area="+blackArea[0]);
    }
	private boolean flag_x = false;
	@Override
	public void run() {
		//当前线程重命名
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
	        // The loop runs while isLandscape is true, checked about every 35 ms. An exception
	        // from processFrame is printed and the frame still removed; any other exception ends
	        // the thread. Each frame is peeked, processed and only then polled and
	        // recycled, all under the lock on rawFrames, so it stays in the queue until processing
	        // is done.
	        while (isLandscape) {
	        	long fromTime = System.currentTimeMillis();
	        	Thread.sleep(35);
	        	
	        	//要识别出墩牌的截图队列
				if (rawFrames.size() > 0)
				{
					//同步锁
					synchronized(rawFrames)
					{
						//再次判断
		                if (rawFrames.size() > 0)
		                {
		                	//取出截图对象，但不从队列中移除
		                	Bitmap src = rawFrames.peek();
		                	//识别出墩牌,左右牌分别加入队列
		                	try {
		                		processFrame(src, virY, virW, virX, "out");
		                	} catch (Exception e) {
		                		e.printStackTrace();
		                	}
		                	//移除取出的截图对象
		                    rawFrames.poll();
		                    //释放上一次截图内存
							bitmapRecycler.recycleBitmap(src);
						}
					}
				}
	        	
	        }
	    } catch (Exception e) {
	        System.out.println("ReadThread："+e);
	        e.printStackTrace();
	    }
	}

	
	
}
