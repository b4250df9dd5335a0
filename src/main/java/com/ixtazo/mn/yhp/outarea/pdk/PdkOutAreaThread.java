/*
 * Polls captured frames from the shared out-frame queue, crops them to the play area, and builds
 * an HSV colour mask with a native call. Each card-sized contour in the whole mask is assigned to
 * the left, right or own-play output by its box position and centroid. Each region keeps its
 * previous crop and a repeat counter across frames. A merged crop is offered to that region's
 * queue while the region stays nearly unchanged, up to 11 times in a row. Call setParameters and
 * setLandscape(true) before starting run.
 */
package com.ixtazo.mn.yhp.outarea.pdk;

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

public class PdkOutAreaThread implements Runnable{

	private static Queue<Bitmap> outFrames = BitmapQueues.outFrameQueue;//从游戏出来的帧数据队列
	private static Queue<Bitmap> leftFrames = BitmapQueues.leftQueue;//左 桌面的出牌
	private static Queue<Bitmap> rightFrames = BitmapQueues.rightQueue;//右 桌面的出牌
	private static Queue<Bitmap> popFrames = BitmapQueues.popQueue;//玩家自己的出牌
	
	/**
	 * setLandscape replaces this array with MyApp.valuesX itself; indexes 0 and 3 bound the border
	 * crop.
	 */
	protected int[] blackArea = new int[4];//黑边区域
	
	private String logTag = "pdk2出牌区域线程";
	private String channelTag = "";//类名的前缀 TyPdkYw,TyDdzWy 
	private boolean landscape = false;
	private ImageComparator matcher = new ImageComparator();
	
	private int[] hsvRange = new int[7];
	private double ratioY = 0;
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
	 * A crop counts as a repeat only at or above this similarity. setParameters lowers it to 0.91
	 * for Child_TyDdzWx_ channels, so smaller changes no longer reset the count.
	 */
	private double similarityThreshold = 0.9999;
	
	private int backgroundColor = 0xe6e4e3 ;//背景填充为同一种颜色
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner bitmapCropper;
	private GameServiceBridge recycler;
	private int cutLeft = 0;
	private int cutPadding = 1;
	
	/**
	 * Previous crop and repeat count for each region; a count rises on each near-identical crop
	 * and returns to 0 on any change or on a frame with no mask.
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
	 * Read at construction; only the value 1 enables the black-border crop.
	 */
	private int orientation = 0;//黑边裁剪开关
	
	public PdkOutAreaThread(Context mContext,Service mService){
		orientation = UpdatePrefs.getOpenBlack(mContext);
		opencvUtil = new CopencvUtil();
		channelTag = ServiceStopper2.getContextSimpleName(mContext);
		bitmapCropper = new BitmapEdgeScanner();
		recycler = new GameServiceBridge(mContext,mService);
	}

	
	/**
	 * Keeps the top cutHeight*scale rows, minus two columns; crops narrower than 180*scale that
	 * are tall enough keep 40*scale more rows. A qualifying crop then gets a second-row strip from
	 * column 1 to the mask edge found at row cutTop*scale. Example with scale 1, cutHeight 60 and
	 * cutTop 70: a 400x150 crop keeps 60 rows, followed by the strip from rows 70..130.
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
	    boolean mergeSecondRow = image.getHeight() > heightThreshold && image.getWidth() > minCutWidth*scale*6;  
	    
	    if (mergeSecondRow) {  
	        int top = (int) (this.cutTop * scale);  
	        int rightEdge = this.bitmapCropper.findRightEdge(maskBitmap, colorValue, top);  
	        // The strip is added only if an edge was found, it spans more than minCutWidth*scale
	        // from column 1, and the edge lies beyond cutLeftValue - 2.
	        if (rightEdge != 0 && rightEdge - 1 > (int) (minCutWidth * scale) && rightEdge - cutLeftValue + 2 > 0) {
	            Bitmap croppedBottom = this.bitmapCropper.cropRect(image, 1, top, rightEdge, top + (int) (this.cutHeight * this.scale));
	            merged = this.matcher.concatHorizontal(merged, croppedBottom);
	            this.recycler.recycleBitmap(croppedBottom);    
	        }
	    }
	    return merged;
	}  
	
	/**
	 * Must run before frames arrive, since every size test uses scale, which is 0 until set.
	 * areaLeft, areaTop and areaBottom are stored prescaled; hsvRange is kept by reference.
	 */
	public void setParameters(double scale,double ratioY,float offsetX,float topOffset,float bottomOffset,float cutHeight,float minCutWidth,float minWidthRatio, float cardHeight,float cutTop,int[] hsvRange,int cutLeft,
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
		if(channelTag.contains("Child_TyDdzWx_")){
			this.similarityThreshold = 0.91;
		}
	}
	
	//按比例裁剪画面，提取出牌区域后查找牌
	public void processFrame(Bitmap originalBitmap,float topOffset, float heightRatio, float xRatioOut,String pStr) {
		long startTime = System.currentTimeMillis();
		
		Bitmap cropped = originalBitmap;
		// The border crop applies only when the switch is 1 and a border is set. There is no
		// exception handling here; run catches any exception and still dequeues the frame.
		if(orientation == 1 && (blackArea[0]>0 || MyApp.valuesX[2] >0)){
			cropped = bitmapCropper.cropRectSafe(cropped, blackArea[0], 0, blackArea[3],cropped.getHeight());  
		}
		cropped = bitmapCropper.cropByRatio(cropped, xRatioOut, topOffset, 0f, heightRatio);

		Mat currentMat = MatBitmapConverter.toMat(cropped);   
		Mat mat = new Mat();
		if(pStr.equals("out")){
			opencvUtil.jniImageOutHsvCom(currentMat.getNativeObjAddr(), mat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1400);  
		}

		// An empty mask means no cards, so all regions restart their counts.
		if (mat.cols() > 0 && mat.rows() > 0) {  
			detectCards(mat, currentMat,pStr);   //区分左右
		} else {  
			leftCount = 0;
			rightCount = 0;
			popCount = 0;
		}
		cropped.recycle();  
		currentMat.release();
	}
	
	public void classifyRegion(Mat mat,String pStr,Mat bwMat) {  //区分左右 
		Mat srcMat = mat;
		// Drops cutLeft columns from the right side when at least 11 would remain; the colour and
		// mask use the same rectangle.
		if(cutLeft > 0 && (mat.cols()-cutLeft)>10){//cut剪切左边  
			Rect cutRect = new Rect(0, 0, mat.cols()-cutLeft, mat.rows());
			Mat cutMat = new Mat(mat, cutRect);
			bwMat = new Mat(bwMat, cutRect);
			mat = cutMat;
		}  

		Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(mat);  
		Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(bwMat);  
		// The cut views are released after conversion; the untrimmed views belong to detectCards.
		if (mat != srcMat) {
			mat.release();
			bwMat.release();
		}
		// Remains 0 on a region's first crop, so nothing is emitted until a later crop can be
		// compared.
		double minSimilarity = 0;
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
			  
			// Output needs similarity above 0.8 and a count from 1 to 11. Identical crops are
			// emitted on their 2nd to 12th consecutive sighting, then suppressed until the region
			// changes.
			if (minSimilarity > 0.8) {  //两个图片相似度
				int secondHeightThreshold = (int) ((cardHeight+5) * this.scale);
				Bitmap mergedBitmap = mergeCardImage(bitmap, secondHeightThreshold, backgroundColor, maskBitmap,this.cutLeft,pStr);   
				if (mergedBitmap != null) {  
					if(pStr.equals("left")){
						if (leftCount < 12 && leftCount>0) {
							leftFrames.offer(mergedBitmap);
						}
					}else if(pStr.equals("right")){
						if (rightCount < 12 && rightCount>0) {
							rightFrames.offer(mergedBitmap);
						}
					}else if(pStr.equals("pop")){
						if (popCount < 12 && popCount>0) {
							popFrames.offer(mergedBitmap);
						}
					}
					
				}   
			}   
			maskBitmap.recycle();
		}
	}
	
	/**
	 * Finds outer contours in the whole mask, for the "out" tag only. A contour must cover more
	 * than 1300 pixels, exceed 50x65 scaled, be narrower than the frame, and match the card size
	 * or the area band. Each crop drops cutTopOffset*scale rows at the top and cutPadding*scale
	 * columns at the left.
	 */
	public void detectCards(Mat mat, Mat currentMat,String cStr) {  
		try { 
			long begin = System.currentTimeMillis();  
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();  
				
			Mat hierarchy = new Mat();     
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {   
				int adjusted = (int) (cutTopOffset * this.scale);  
	            int cutPadding = (int) (this.cutPadding * this.scale);
	            
				int rangeIdx = 0; 
				for (MatOfPoint contour : contours) { 

					rangeIdx++;
					Moments contourMoments = Imgproc.moments(contour);
					if (contourMoments.m00 <= 1300)//面积太小的丢弃
					{ 
						continue; 
					} 

					// Centroid x from the image moments, used below to tell left, own and right
					// apart.
					int midX = (int) (contourMoments.m10 / contourMoments.m00);//轮廓重心的x坐标
					Rect rect = Imgproc.boundingRect(contours.get(rangeIdx-1)); 
					if(cStr.equals("out") && (rect.width > (50*this.scale) && rect.height > (65*this.scale) && rect.width < mat.cols())){ 
						
						boolean flag = rect.width > this.minWidthRatio * this.scale && rect.height > this.cardHeight * this.scale;  
						boolean flag2 = (rect.width > this.areaLeft && rect.height > this.areaTop && rect.height < this.areaBottom);
						if(!(flag2 || flag)){
							continue;
						}
							
						int left = rect.x; int top = rect.y;  
						int width = rect.width - cutPadding; 
						int height = rect.height - adjusted;  

						Rect cutRect = new Rect(left + cutPadding,  top + adjusted,width, height); 
						Mat cutMat = new Mat(currentMat, cutRect);
						Mat maskMat = new Mat(mat, cutRect);
	
						// Boxes starting below the top third go right when the centroid is past
						// cols/1.8 and left when it is before cols/2.4. Boxes starting within
						// 15*scale of the top go to own play only between those bounds. Example at
						// 900 columns: right is past 500, left is before 375, and anything else is
						// dropped.
						if(rect.y > mat.rows()/3){
							if(midX> (mat.cols()/1.8)){  
								classifyRegion(cutMat,"right",maskMat);
							}else if(midX < (mat.cols()/2.4)){
								classifyRegion(cutMat,"left",maskMat);
							}
						}else if(rect.y < 15*scale){
							if(midX < (mat.cols()/1.8) && midX>(mat.cols()/2.4) ){
								classifyRegion(cutMat,"pop",maskMat);
							} 
						}
						cutMat.release();
						maskMat.release();
					}
				}
			}
			hierarchy.release();
			mat.release(); 
		} catch (Exception e) {  
			e.printStackTrace();  
		}
	}

	//是否横屏
	public void setLandscape(boolean isLandscape) {
		// Sets the flag that run loops on; set it true before starting run, and false to stop
		// after the current pass.
		landscape = isLandscape;
		this.blackArea = MyApp.valuesX;
		Log.e(logTag, "isLandscape="+isLandscape+",black_area="+blackArea[0]);
	}

	
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try{
			while(landscape){
				long time = System.currentTimeMillis();
				// Polls about every 35 ms.
				Thread.sleep(35); 
				if(outFrames.size() > 0){
					// The size is checked again under the lock. The frame is processed while still
					// queued, then removed and recycled even if processing threw.
					synchronized (outFrames){
						if(outFrames.size() > 0){
							Bitmap bitmap = outFrames.peek();
							try {
								this.processFrame(bitmap,this.topOffset, this.bottomOffset, this.offsetX,"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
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
