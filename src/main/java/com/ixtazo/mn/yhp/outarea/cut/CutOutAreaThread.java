/*
 * Polls captured game frames from the shared out-frame queue, cuts each one to the configured play
 * area, and builds a colour mask with a native HSV call. The mask and colour frame are split into
 * three overlapping regions: own play, left and right. In each region, card-sized outer contours
 * are cropped and compared with that region's previous crop. A crop is merged with any second card
 * row and offered to the region's output queue only while it stays nearly unchanged over
 * consecutive frames. Each region's last bitmap and repeat counter persist between frames.
 * Construct the object, call setLayout, then call setLandscape(true) before starting run.
 */
package com.ixtazo.mn.yhp.outarea.cut;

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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CutOutAreaThread implements Runnable{

	/**
	 * Shared static queues: frames are read from outFrames, and accepted crops go to one of the
	 * three per-region queues. run locks outFrames while taking a frame from it.
	 */
	private static Queue<Bitmap> outFrames = BitmapQueues.outFrameQueue;//从游戏出来的帧数据队列
	private static Queue<Bitmap> leftFrames = BitmapQueues.leftQueue;//左 桌面的出牌
	private static Queue<Bitmap> rightFrames = BitmapQueues.rightQueue;//右 桌面的出牌
	private static Queue<Bitmap> popFrames = BitmapQueues.popQueue;//玩家自己的出牌
	
	/**
	 * setLandscape replaces this array with MyApp.valuesX itself, so later changes to that array
	 * are seen here. Indexes 0 and 3 bound the border crop in processFrame.
	 */
	protected int[] blackArea = new int[4];//黑边区域
	
	private String logTag = "截取出牌区域线程";
	private String channelTag = "";//类名的前缀 TyPdkYw,TyDdzWy 
	private boolean landscape = false;
	private ImageComparator matcher = new ImageComparator();
	
	/**
	 * Seven values passed straight to the native HSV mask call; setLayout stores the caller's
	 * array itself, not a copy.
	 */
	private int[] hsvRange = new int[7];
	private double ratioY = 0;
	/**
	 * Every pixel length below is multiplied by this at the point of use, except areaLeft, areaTop
	 * and areaBottom, which setLayout stores already scaled.
	 */
	private double scale = 0;//缩放比例因子
	private float offsetX = 0;//剪切x轴偏移量
	private float topOffset = 0;//扫描区域上部距离
	private float bottomOffset = 0;//扫描区域底部距离 裁剪图片底部位置
	private float minWidthRatio = 0;//桌面上的牌 最小的宽度
	private float cardHeight = 0;//牌的标准高度
	private float minCutWidth = 0;//第二排最小宽度
	private float cutHeight = 0;//跟单牌的高度截图比例
	private double areaLeft = 0;
	private double areaTop = 0;
	private double areaBottom = 0;
	private float cutTop = 0;
	/**
	 * A crop counts as unchanged only when its similarity to the previous crop of the same region
	 * reaches this value.
	 */
	private double similarityThreshold = 0.9999;
	
	/**
	 * Colour passed to the mask edge scans in mergeCardImage.
	 */
	private int backgroundColor = 0xe6e4e3 ;//背景填充为同一种颜色
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner bitmapCropper;
	private GameServiceBridge recycler;
	private int cutLeft = 0;
	private int cutPadding = 1;
	
	/**
	 * Previous crop and repeat count for each region; a count rises by one for each near-identical
	 * crop and drops to 0 on any change.
	 */
	private Bitmap lastLeftFrame = null;
	private int leftCount = 0;
	private Bitmap lastRightFrame = null;
	private int rightCount = 0;
	private Bitmap lastPopFrame = null;
	private int popCount = 0;

	private boolean cddMode = false;
	private int cutTopOffset = 0;//剪切顶部偏移量 
	/**
	 * Read once at construction; only the value 1 enables the black-border crop.
	 */
	private int orientation = 0;//黑边裁剪开关
	
	/**
	 * A crop is offered only when its region count is above minCount and below maxCount. With 0
	 * and 12, an unchanged region is emitted on its 2nd through 12th consecutive sighting. With
	 * minCount -1, a crop whose count was just reset to 0 also passes, provided its similarity was
	 * above 0.8.
	 */
	private int minCount = 0;
	private int maxCount = 12;
	/**
	 * The channel tag is taken from the context's simple name and selects the substring-based
	 * variants used throughout. The Feiy tag lowers minCount so that count 0 is also emitted.
	 */
	public CutOutAreaThread(Context mContext,Service mService){
		orientation = UpdatePrefs.getOpenBlack(mContext);
		opencvUtil = new CopencvUtil();
		channelTag = ServiceStopper2.getContextSimpleName(mContext);
		bitmapCropper = new BitmapEdgeScanner();
		recycler = new GameServiceBridge(mContext,mService);
		if(channelTag.contains("Child_Wl_Cdd")){
			cddMode = true;
		}
		if(channelTag.contains("Child_FeiyDdz_Pdk")){//计数为0时也输出
			minCount = -1; 
		}
	}

	
	/**
	 * Builds the output image for one crop: the top cutHeight*scale rows, two columns narrower
	 * than the crop. Narrow crops under 180*scale that are tall enough keep 40*scale more rows.
	 * Tall, wide crops then get a second-row strip appended to the right. Example with scale 1 and
	 * cutHeight 60: a 150x120 crop keeps 100 rows, a 300x120 crop keeps 60. Returns null if the
	 * first crop fails.
	 */
	private Bitmap mergeCardImage(Bitmap image, int heightThreshold, int colorValue, Bitmap maskBitmap, int cutLeftValue,String pStr) {  
	    int cutHeight = (int) (this.cutHeight * this.scale);
	    int extendedHeight = cutHeight + (int) (40 * this.scale);
	    
	    Bitmap merged = null;
		if(extendedHeight < image.getHeight() && image.getWidth() < 180 * this.scale){
			merged = bitmapCropper.cropRect(image, 0, 0, image.getWidth() - 2, extendedHeight);
		}else{
			merged = bitmapCropper.cropRect(image, 0, 0, image.getWidth() - 2, cutHeight);
		}
	    
	    if (merged == null) return null;  
	    // A second row is looked for only when the crop is taller than heightThreshold and wider
	    // than six times the scaled minimum second-row width.
	    boolean mergeSecondRow = image.getHeight() > heightThreshold && image.getWidth() > minCutWidth*scale*6;  
	    
	    if(channelTag.contains("Child_Wl_CtService")){
	    	mergeSecondRow = false;
	    } 
	    
	    if (mergeSecondRow) {  
	       
	       int top = (int) (this.cutTop * this.scale);
	       int rightEdge=0,leftEdge=0;
	       
	       // Child_Wl channels take the second row from column 1 and scan the mask only for its
	       // right edge; other channels scan for both edges at row cutTop*scale.
	       if(channelTag.contains("Child_Wl")){
				rightEdge = this.bitmapCropper.findRightEdge(maskBitmap, colorValue, top); 
				leftEdge = 1;
				
			}else{
				leftEdge = this.bitmapCropper.findLeftEdge(maskBitmap, colorValue, top);
				rightEdge = this.bitmapCropper.findRightEdge(maskBitmap, colorValue, top); 
			}
			System.out.println("第二排："+leftEdge+","+rightEdge+",cutW="+cutLeftValue+",top="+top+",imgw="+image.getWidth()+",ingh="+image.getHeight());
	        // The strip is kept only if both edges were found, it is wider than minCutWidth*scale,
	        // and its right edge lies beyond cutLeftValue - 2.
	        if (leftEdge >= 0 && rightEdge != 0 && rightEdge - leftEdge > (int) (minCutWidth * scale) && rightEdge - cutLeftValue + 2 > 0) {
	            Bitmap croppedBottom = this.bitmapCropper.cropRect(image, leftEdge, top, rightEdge, top + (int) (this.cutHeight * this.scale));
	            merged = this.matcher.concatHorizontal(merged, croppedBottom);
	            // Only the merged result is kept; the strip is recycled here.
	            this.recycler.recycleBitmap(croppedBottom);   
	        }
	    } 
	    return merged;
	}  
	
	/**
	 * Must run before the first frame, since every threshold and crop size is zero until scale is
	 * set. areaLeft, areaTop and areaBottom are scaled here; the other values are scaled where
	 * they are used.
	 */
	public void setLayout(double scale,double ratioY,float offsetX,float topOffset,float bottomOffset,float cutHeight,float minCutWidth,float minWidthRatio, float cardHeight,float cutTop,int[] hsvRange,int cutLeft,
			int areaLeft,int areaTop,int areaBottom,int cutTopOffset){
		this.scale = scale;
		this.ratioY = ratioY;
		this.offsetX = offsetX;
		this.topOffset = topOffset;
		this.bottomOffset = bottomOffset;
		this.cutHeight = cutHeight;
		this.minCutWidth = minCutWidth;
		this.minWidthRatio = minWidthRatio;
		this.cardHeight = cardHeight;
		this.cutTop = cutTop;
		this.hsvRange = hsvRange;
		this.cutLeft = cutLeft;
		this.areaLeft = areaLeft * scale;
		this.areaTop = areaTop*scale;
		this.areaBottom = areaBottom*scale;
		this.cutTopOffset = cutTopOffset;
		System.out.println("ThsgReadT_pdks=virH="+scale);
	}
	
	
	/**
	 * Sub-matrices share pixels with their parents. A region running past mat.cols() is narrowed so
	 * it ends one column short.
	 */
	public void processSubRegion(int peekX, int peekY, int peekW, int peekH,Mat mat, Mat currentMat,String pStr) {
		// Example: with 900 columns, x 428 and width 480, the width becomes 471, so the region
		// stops at column 898.
		if(peekX + peekW > mat.cols()){
			peekW = mat.cols() - peekX - 1;
		}

		Rect tmpRect = new Rect(peekX, peekY, peekW, peekH);
		// The colour and mask views use the same rectangle, so detectCards can crop both at the
		// same coordinates.
		Mat subMat = new Mat(currentMat, tmpRect);
		
		Mat subMat1 = new Mat(mat, tmpRect);
		
		this.detectCards(subMat1, subMat,pStr);
		
		subMat.release();
		subMat1.release();
	}
	
	//按比例裁剪画面，分出牌、左、右三个区域查找牌
	public void processFrame(Bitmap originalBitmap,float topOffset, float heightRatio, float xRatioOut,String pStr) {
		// The border crop applies only when the switch is 1 and a border width is set; the ratio
		// crop then keeps the play area. Any exception is printed and the frame is skipped, and
		// run still removes it from the queue.
		try{
			long startTime = System.currentTimeMillis();
			
			Bitmap cropped = originalBitmap;
			if(orientation == 1 && (blackArea[0]>0 || MyApp.valuesX[2] >0)){ 
				cropped = bitmapCropper.cropRectSafe(cropped, blackArea[0], 0, blackArea[3],cropped.getHeight());   
			}
			cropped = bitmapCropper.cropByRatio(cropped, xRatioOut, topOffset, 0f, heightRatio);

			Mat currentMat = MatBitmapConverter.toMat(cropped);   

			
			Mat mat = new Mat();
			// The mask is built only for the "out" tag; any other tag leaves mat empty, which
			// resets all three counts below.
			if(pStr.equals("out")){
				opencvUtil.jniImageOutHsvCom(currentMat.getNativeObjAddr(), mat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1400);  
			}
	
			if (mat.cols() > 0 && mat.rows() > 0) {
				// Regions are fractions of the frame. For a 900x300 frame: own play covers x
				// 200..700 over the top 187 rows, left covers x 0..473 over rows 100..300, and
				// right covers x 428..899 over rows 100..300. Left and right overlap in the
				// middle, and own play overlaps both.
				int leftY = (int) (currentMat.rows()/3f);
				int rightX = (int) (currentMat.cols()/2.1f);
				int rightY = (int) (currentMat.rows()/3f);
				
				int popX = (int) (currentMat.cols()/4.5);
				int popW = (int) (currentMat.cols()/1.8f);
				int popH = (int)(currentMat.rows()/1.6f);
				this.processSubRegion(popX, 0, popW, popH, mat, currentMat,"pop");//出自己牌的区域
				this.processSubRegion(0, leftY, (int) (currentMat.cols()/1.9f), currentMat.rows()-leftY, mat, currentMat,"left");//左侧区域 
				this.processSubRegion(rightX, rightY, currentMat.cols()-rightX-1, currentMat.rows()-rightY, mat, currentMat,"right");//右侧区域
				
			} else {  
				// With no mask there are no cards this frame, so every region restarts its repeat
				// count.
				leftCount = 0;
				rightCount = 0;
				popCount = 0;
			}
			cropped.recycle();  
			currentMat.release();
			mat.release();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the crop with the previous crop of the same region, and the resulting count decides
	 * whether the merged image reaches the output queue.
	 */
	public void classifyRegion(Mat mat,String pStr,Mat bwMat) {
		Mat srcMat = mat;

		// Cuts cutLeft columns off the right side of the crop when at least 11 columns would
		// remain. Narrow Child_Wl crops under 80*scale skip that cut instead; they lose 18*scale
		// columns from the right only when wider than 70*scale.
		if(cutLeft > 0 && (mat.cols()-cutLeft)>10){//cut剪切左边  

			Mat cutMat = mat;  
			Mat cutBwMat = bwMat;
			int flag = 1;
			if(channelTag.contains("Child_Wl") && mat.cols()< (80 * scale)){//窄区域不剪左边
				if(mat.cols()> (70 * scale)){//剪掉右侧18的宽度
					cutMat = new Mat(mat, new Rect(0, 0, mat.cols()-(int)(18*scale), mat.rows()));
					cutBwMat = new Mat(bwMat, new Rect(0, 0, mat.cols()-(int)(18*scale), mat.rows()));
				}
				flag = 0;
			}
			if(flag == 1){
				mat = new Mat(cutMat, new Rect(0, 0, cutMat.cols()-cutLeft, cutMat.rows()));
				bwMat = new Mat(cutBwMat, new Rect(0, 0, cutMat.cols()-cutLeft, cutMat.rows()));  
			}else{
				mat = cutMat;
				bwMat = cutBwMat;
			}

		}  
		
		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(mat);  
		Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(bwMat); 
		// The cut views are released once copied to bitmaps; the untrimmed views are released by
		// detectCards.
		if (mat != srcMat) {
			mat.release();
			bwMat.release();
		}
		// Stays 0 on a region's first crop, so nothing is emitted until a second crop can be
		// compared.
		double minSimilarity = 0;
			// Crops 10 pixels wide or less are ignored and leave the region's state unchanged.
			if(bitmap.getWidth()>10){   
				
				if(pStr.equals("left")){			
					if (this.lastLeftFrame == null) { 				
						leftCount = 0;  //相当于在这里初始化
					} else {							
						minSimilarity = matcher.similarityExact(bitmap, this.lastLeftFrame);   
						if (minSimilarity < this.similarityThreshold) {  
							leftCount = 0;    
						} else {  
							leftCount++;   
						}  
					}
					this.lastLeftFrame = bitmap; 
				}else if(pStr.equals("right")){	
					if (this.lastRightFrame == null) { 				
						rightCount = 0;  //相当于在这里初始化 
					} else {							
						minSimilarity = matcher.similarityExact(bitmap, this.lastRightFrame);   
						if (minSimilarity < this.similarityThreshold) {  
							rightCount = 0;    
						} else {  
							rightCount++;   
						}  
					}
					this.lastRightFrame = bitmap; 
				}else if(pStr.equals("pop")){
					if (this.lastPopFrame == null) {
						popCount = 0;  //相当于在这里初始化
					} else {
						minSimilarity = matcher.similarityExact(bitmap, this.lastPopFrame);
						if (minSimilarity < this.similarityThreshold) {
							popCount = 0;
						} else {
							popCount++;
						}
					}
					this.lastPopFrame = bitmap;
				}
				  
				// Output needs similarity above 0.8. A crop between 0.8 and the repeat threshold
				// has just reset its count to 0, so with the default minCount it is merged but not
				// offered.
				if (minSimilarity > 0.8) {  //两个图片相似度
					// Crops taller than one card height plus 5, scaled, are checked for a second
					// row.
					int secondHeightThreshold = (int) ((cardHeight+5) * this.scale);
					Bitmap mergedBitmap = mergeCardImage(bitmap, secondHeightThreshold, backgroundColor, maskBitmap,this.cutLeft,pStr);
					if (mergedBitmap != null) {  
						if(pStr.equals("left")){
							if (leftCount < maxCount && leftCount>minCount) {
								leftFrames.offer(mergedBitmap);
							}
						}else if(pStr.equals("right")){
							if (rightCount < maxCount && rightCount>minCount) {
								rightFrames.offer(mergedBitmap);
							}
						}else if(pStr.equals("pop")){
								if (popCount < maxCount && popCount>minCount) {
									popFrames.offer(mergedBitmap);
								}
						}
						
					}   
				}   
				
			
			maskBitmap.recycle();
		}
	}
	
	/**
	 * Finds outer contours in the region mask and crops the colour and mask at each card-sized
	 * one. A contour must cover more than 1300 pixels and exceed 50x65 scaled. It must also match
	 * either the card size (minWidthRatio by cardHeight) or the area band (wider than areaLeft,
	 * height between areaTop and areaBottom). Any exception is printed and ends only this region.
	 */
	public void detectCards(Mat mat, Mat currentMat,String cStr) {  
		try { 
			long begin = System.currentTimeMillis();  
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();  
				
			Mat hierarchy = new Mat();     
			//只检索最外面的轮廓，并压缩轮廓点
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (contours.size() > 0) {
				int adjusted = (int) (cutTopOffset * this.scale);

	            // This local shadows the field: the crop starts cutPadding*scale columns right of
	            // the box and is narrowed by the same amount.
	            int cutPadding = (int) (this.cutPadding * this.scale);
	            
	            int cutTopAfter = (int) (cutTopOffset * this.scale);
				int rangeIdx = 0; 
				
				for (MatOfPoint contour : contours) {

					rangeIdx++;
					Moments contourMoments = Imgproc.moments(contour);
					if (contourMoments.m00 <= 1300)//面积太小的丢弃
					{ 
						continue; 
					} 

					Rect rect = Imgproc.boundingRect(contours.get(rangeIdx-1));

					if(rect.width > (50*this.scale) && rect.height > (65*this.scale)){
						
						boolean flag = rect.width > this.minWidthRatio * this.scale && rect.height > this.cardHeight * this.scale;  
						boolean flag2 = (rect.width > this.areaLeft && rect.height > this.areaTop && rect.height < this.areaBottom);
						if(!(flag2 || flag)){
							continue;
						}
	
						int left = rect.x; int top = rect.y;  
						int width = rect.width - cutPadding; 
						int height = rect.height - cutTopAfter;  
						adjusted = cutTopAfter;
						// Child_Wl_ channels crop exactly one card height when the box matches the
						// card size, except on the PdkSir channel outside the own area. A box
						// touching the top starts rect.height - 126*scale down, e.g. 54 rows for
						// height 180 at scale 1; shorter boxes keep cutTopOffset.
						if(flag && (!channelTag.contains("Child_Wl_PdkSirService") || cStr.contains("pop")) && channelTag.contains("Child_Wl_")){
							//按单牌高度截取，贴顶时重新计算顶部偏移
							height = (int) (this.cutHeight * this.scale);
							if(rect.y == 0){
								int topShift = rect.height - (int) (126 * this.scale);
								if(topShift >= 0){
									// adjusted is reset for each contour, so this shift
									// applies to this contour only.
									adjusted = topShift;
								}
							}
						}
						
						// If the offset plus height reaches past the region, the Mat constructor
						// throws and the catch below stops this region.
						Rect cutRect = new Rect(left + cutPadding,  top + adjusted,width, height);
						
						Mat cutMat = new Mat(currentMat, cutRect); 
						Mat maskMat = new Mat(mat, cutRect); 

						classifyRegion(cutMat,cStr,maskMat);
						cutMat.release();
						maskMat.release();
					}
				}
			}
			currentMat.release();
			hierarchy.release();
			mat.release(); 
		} catch (Exception e) {  
			e.printStackTrace();  
		}
	}

	//是否横屏
	public void setLandscape(boolean isLandscape) {
		// Sets the flag that run loops on, so it must be true before run starts; setting it false
		// ends the loop after the current pass.
		landscape = isLandscape;
		this.blackArea = MyApp.valuesX;
		Log.e(logTag, "isLandscape="+isLandscape+",black_area="+blackArea[0]);
	}

	
	@Override
	public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try{
			// Polls about every 30 ms and reads landscape once per pass.
			while(landscape){
				
				long time = System.currentTimeMillis();
				
				Thread.sleep(30);

				if(outFrames.size() > 0){ 
					// The size is checked again under the lock. The frame is peeked and processed
					// while still queued, then removed and recycled.
					synchronized (outFrames){ 
						if(outFrames.size() > 0){
							Bitmap bitmap = outFrames.peek();
							this.processFrame(bitmap,this.topOffset, this.bottomOffset, this.offsetX,"out");
							
							outFrames.poll();
							recycler.recycleBitmap(bitmap);
						}
						
					}

				}
				
			}
		}catch(Exception e){
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}
	
}
