/*
 * Cuts card images out of captured game frames on a worker thread. run polls the shared input
 * frame queue every 35 ms while the landscape flag is set. processFrame trims the black border and
 * a ratio-based area, builds an HSV mask through a native call, and hands three overlapping
 * sub-regions (pop, left, right) to detectCards. Each card-sized contour box is cropped and passed
 * to matchAndQueue, which compares it with the last crop kept for that region; once the crop has
 * repeated unchanged a few times, it offers the first row, joined with any second row from
 * cutSecondRow, to that region's output queue. configure must set scale and the ratios before run
 * does useful work.
 */
package com.ixtazo.mn.yhp.cutout;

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
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Per-region state (last differing crop and repeat counter for pop, left and right) lives in
 * instance fields that processFrame and matchAndQueue read and write without locking.
 */
public class CardAreaCutThread implements Runnable {

	
	/**
	 * Static aliases of the queues in BitmapQueues: frames are taken from outFrameQueue and
	 * finished crops go to the left, right and pop queues, so every instance shares them.
	 */
	private static Queue<Bitmap> inputFrameQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;

     /**
      * Black border bounds in pixels; processFrame uses index 0 as the left x and index 3 as the
      * right x of the kept area. setLandscape replaces this array with MyApp.valuesX.
      */
     protected int[] blackArea = new int[4]; 
    private String TAG = "截取出牌区域线程";
    private String deviceName = "";
    private boolean isLandscape = false;

    private   ImageComparator imageOps = new ImageComparator();

    /**
     * Seven HSV thresholds from configure, passed in order to the native mask builder in
     * processFrame.
     */
    private int[] hsvRange = new int[7];
    private double frameRatio = 0.00;
    private double scale = 0.00;
    private float offsetLeft = 0.00f;
    private float offsetTop = 0.00f;
    private float regionWidth = 0.00f;
    private float regionHeight = 0.00f;
    private float cutWidthRatio = 0.00f;
    private float cropOffsetX = 0.00f;
    private float cropOffsetY = 0.00f;
    private float minBlobWidth = 0.00f;
    private float rowGap = 0.00f;
    private float minRowWidth = 0.00f;
    private float rowHeight = 0.00f;
    private float topMargin = 0.00f;
    /**
     * A crop counts as unchanged from the previous one of its region only when similarityExact
     * reaches this value.
     */
    private double similarityThreshold = 0.9999;
    /**
     * Colour handed to the edge scanners in cutSecondRow together with the mask bitmap.
     */
    private int backgroundColor = 15131875;
    /**
     * Width in pixels trimmed from the right of each card crop in matchAndQueue and taken off the
     * second-row end in cutSecondRow; configure sets it per device, else it keeps its starting
     * value 0.
     */
    private int cutOffset = 0;
    /**
     * Left inset in unscaled pixels; detectCards multiplies it by scale and drops that many
     * columns from the left of each box.
     */
    private int padding = 1;

    /**
     * Last left crop that differed from its predecessor; sameLeftCount counts the later left crops
     * that matched it and is reset to 0 on a change. Right and pop use the same scheme with their
     * own fields.
     */
    private Bitmap lastLeftFrame = null;
    private  int sameLeftCount=0;
    private int sameRightCount=0;

    private Bitmap lastRightFrame = null;
    private Bitmap lastPopFrame = null;private CopencvUtil opencvUtil;
    private  int samePopCount=0;
    private  BitmapEdgeScanner  bitmapCropper ;
    private GameServiceBridge bitmapPool;
    private boolean isReady=false;


    /**
     * Top inset in unscaled pixels, set per device in the constructor; detectCards drops
     * topPadding*scale rows from the top of each box.
     */
    private int topPadding=0;
    
    /**
     * 1 when the black border setting is on; only then does processFrame trim the border.
     */
    private int screenMode=0;
    /**
     * Reads the black border setting and the device name from the activity context and creates the
     * native OpenCV helper, the edge scanner and the bitmap pool; the Service is passed only to
     * the bitmap pool.
     */
    public CardAreaCutThread(Context ActivityContext,Service ctx) {
   	 screenMode = UpdatePrefs.getOpenBlack(ActivityContext);  //是否启用电子黑边

        opencvUtil=new CopencvUtil();
      this.deviceName  = ServiceStopper2.getContextSimpleName(ActivityContext);
  	  	 bitmapCropper  = new BitmapEdgeScanner();
       bitmapPool = new GameServiceBridge(ActivityContext,ctx);

       
       // The checks run from the more specific name to the less specific: a name with Child_Wl_
       // also contains Child_Wl, and Child_Xlsxmj_Wakeng also contains Child_Xlsxmj_, so swapping
       // the order would give those names the other padding.
       if(deviceName.contains("Child_Wl_")){
   	    	topPadding=1;
   	    }else if(deviceName.contains("Child_Wl")){
   	    	topPadding=3;
   	    }else if(deviceName.contains("Child_Xlsxmj_Wakeng")){
   	    	topPadding=0;
	      }else if(deviceName.contains("Child_Xlsxmj_")){
		    	topPadding=1;
		    }else{
		    	topPadding=3;
		    }
    }
    
    
	/**
	 * Returns the top card row of capturedBitmap, joined horizontally with a second row found
	 * lower down when the crop is tall and wide enough, or null when the first-row crop is null.
	 * maskBitmap is the mask of the same area and is scanned at height topMargin*scale for the
	 * ends of the second row.
	 */
	private Bitmap cutSecondRow(Bitmap capturedBitmap, int scaledRowHeight, int backgroundColor, Bitmap maskBitmap, int cutOffset,String position) {
		
		
			// First row spans the full width minus 2 columns and rowHeight*scale rows from the
			// top, e.g. 30 * 1.5 = 45 rows.
			Bitmap firstRow = bitmapCropper.cropRect(capturedBitmap, 0, 0, capturedBitmap.getWidth() - 2, (int) (rowHeight * scale));
		
			if (firstRow == null) {
			    return firstRow;
			}
			 // A second row is looked for only when the crop is taller than the height
			 // matchAndQueue passes, (rowGap+5)*scale, and wider than six minimum row widths.
			 boolean hasEnoughHeight   = capturedBitmap.getHeight() > scaledRowHeight;
			 boolean hasEnoughWidth = capturedBitmap.getWidth() > minRowWidth * scale * 6.0;
			 
		     // 判断是否需要处理多行扑克
			    if (hasEnoughHeight && hasEnoughWidth) {
			    	
			    	  int scanY = (int) (topMargin * scale);
			          int leftX = -1;
			          int rightX = -1;
			          
			          
			        // Names holding Child_Wl, Child_Jxqp or Child_Xymj take leftX = 1 and search
			        // only the right edge; Child_Xlsxmj_ searches one edge, with the right region
			        // fixing its right end at the mask width; all other names search both edges.
			        if (!(deviceName.contains("Child_Wl")) && !deviceName.contains("Child_Jxqp") && !deviceName.contains("Child_Xymj")) {
			        	// 根据方位和设备类型选择扫描方式
                        if (deviceName.contains("Child_Xlsxmj_")) {
                        	
                        	      if(!position.equals("right")){
                          // 查找右侧边缘
                          rightX = bitmapCropper.findRightEdge( maskBitmap, backgroundColor, scanY);
                           leftX = 1;
                        	}else{
                             // 查找左侧边缘
                             leftX = bitmapCropper.findLeftEdge(maskBitmap, backgroundColor, scanY);
                             rightX=maskBitmap.getWidth();
                        	}
                        } else {
                            // 查找左侧边缘
                            leftX = bitmapCropper.findLeftEdge(maskBitmap, backgroundColor, scanY);
                            // 查找右侧边缘
                             rightX = bitmapCropper.findRightEdge(maskBitmap, backgroundColor, scanY);
                            
                        }
                    } else {
                        // 不检查左边缘，起始位置默认为1
                             rightX = bitmapCropper.findRightEdge( maskBitmap, backgroundColor, scanY);

                            leftX = 1;
                    }
			        System.out.println("第二排："+leftX+","+rightX+",cutW="+cutOffset+",top="+scanY+",imgw="+capturedBitmap.getWidth()+",ingh="+capturedBitmap.getHeight());
			          
			        // 检查找到的边界是否有效
	                    if (leftX >= 0 && rightX != 0) {
	                        // A negative leftX or a rightX of 0 skips the second row. Example with
	                        // scale 1, cutOffset 45, leftX 1 and rightX 300: cardsWidth 299 must
	                        // exceed minRowWidth, and cutEndX = 300 - 45 + 2 = 257.
	                        int cardsWidth = rightX - leftX;
	                        // 检查宽度是否满足最小要求
	                        if (cardsWidth > (int) (minRowWidth * scale)) {
	                            int cutEndX = rightX - cutOffset + 2;
	                            // 检查裁剪后是否还有有效宽度
	                            if (cutEndX > 0) {
	                                // Columns right of the found edge; the cutOffset trim applies
	                                // only when this gap also exceeds minRowWidth*scale. With a
	                                // 400-wide crop and rightX 300 the gap is 100.
	                                int remainWidth = capturedBitmap.getWidth() - rightX;
	                                Bitmap secondRow;
	                                // 特殊处理QQ欢乐斗地主
	                                if (deviceName.equals("child_QqHlddzService")) {
	                                    // Only this exact lower-case name keeps the full
	                                    // leftX..rightX span without any cutOffset trim.
	                                    secondRow = bitmapCropper.cropRect(capturedBitmap, leftX, scanY, rightX, scanY + (int) (rowHeight * scale));
	                                } else {
	                                	 // 检查裁剪后是否还有足够宽度
	                                    boolean canCutMore = cardsWidth - cutOffset + 2 > 0;
	                                    boolean hasRemainWidth = remainWidth > minRowWidth * scale;
	                                    // 根据条件选择合适的裁剪方式
                                        if (canCutMore && hasRemainWidth) {
                                            // The second row ends at cutEndX, dropping cutOffset-2
                                            // columns of the found span; the other branch keeps
                                            // the span up to rightX.
                                            secondRow = bitmapCropper.cropRect(capturedBitmap, leftX, scanY, cutEndX, scanY + (int) (rowHeight * scale));
                                        } else {
                                            secondRow = bitmapCropper.cropRect(capturedBitmap, leftX, scanY, rightX, scanY + (int) (rowHeight * scale));
                                        }
	                                }
	                                // 合并第一排和第二排
	                                Bitmap combinedBitmap = imageOps.concatHorizontal(firstRow, secondRow);
	                                // The second-row piece goes back to the pool once it has been
	                                // copied into the joined bitmap.
	                                bitmapPool.recycleBitmap(secondRow);
	                                return combinedBitmap;
	                            }
	                        }
	                    }
	                
			    }
			    
			    // Falls back to the first row alone whenever a second-row check fails.
			    return firstRow;
	    }
	//    方法设置参数，（无返回值）
    public void configure(
        double r1,  //缩放比例
        double screenScale,
        float offsetLeft,
        float offsetTop,
        float regionWidth,
        float regionHeight,
        float cutWidthRatio,  //截图宽度比率
        float cropOffsetX,  //截图左边偏移量
        float cropOffsetY, //截图上部偏移量
        float rowHeight,  //裁剪行的高度比率
        float minRowWidth,    //裁剪行最小宽度
        float minBlobWidth,//轮廓区域最小宽度
        float rowGap, //轮廓区域最小高度比率
        float topMargin,//每行上边界比率，用于计算每行左右边界的检测位置
        int[] hsvRange  //HSV阈值
    ) {
        // scale (r1) multiplies every pixel threshold used in detection, so it must be set before
        // frames arrive.
        this.scale = r1;
        this.frameRatio = screenScale;
        this.offsetLeft = offsetLeft;
        this.offsetTop = offsetTop;
        this.regionHeight = regionWidth;
        this.regionWidth = regionHeight;
        this.cutWidthRatio = cutWidthRatio;
        this.cropOffsetX = cropOffsetX;
        this.cropOffsetY = cropOffsetY;
        this.rowHeight = rowHeight;
        this.minRowWidth = minRowWidth;
        this.minBlobWidth = minBlobWidth;
        this.rowGap = rowGap;
        this.topMargin = topMargin;
        this.hsvRange = hsvRange;
        System.out.println("ThsgReadT_pdks="+"virH="+r1);
        
        double scaleFactor=0;

        // cutOffset is the base width times r1, truncated: 45 * 1.5 = 67.5 gives 67. Child_Xymj_Hs
        // is tested before the plain Child_Xymj case it also matches; names matching none keep the
        // previous cutOffset.
        if (deviceName.contains("Child_Wl_")) {
        	 cutOffset =  ((int) (scaleFactor=45 * r1));
		   } else if (deviceName.contains("Child_Xymj_Hs")) {
			   cutOffset =  ((int) (scaleFactor=44 * r1));
		   } else if (deviceName.contains("Child_Xymj")||deviceName.contains("Child_Jxqp")) {
			   cutOffset =  ((int) (scaleFactor=74 * r1));
		   } else if (deviceName.contains("Child_Xlsxmj_Wakeng")) { 
			   cutOffset =  ((int) (scaleFactor=30 * r1));
		   }
        
    }

    // 在指定区域内截取掩码和彩色图像后检测牌
    public void detectRegion(int x, int y, int width, int height, Mat maskMat, Mat colorMat, String pos) {
        // The rect must lie inside both Mats, which need the same size so the two views cover the
        // same pixels; the views share data with their parents, so no pixels are copied.
        Rect roi = new Rect(x, y, width, height);
        Mat colorRegion = new Mat(colorMat, roi);
        Mat maskRegion = new Mat(maskMat, roi);
        detectCards(maskRegion, colorRegion, pos);
        colorRegion.release();
        maskRegion.release();
    }
    
		
	/**
	 * Finds outer contours in the mask. For each blob of more than 1300 pixels whose bounding box
	 * passes the size checks, it crops the same box from colour and mask and passes both to
	 * matchAndQueue. It releases maskMat and colorMat itself; an exception is printed and skips
	 * the releases after it.
	 */
	public void detectCards(Mat maskMat,Mat colorMat,String pos) {
		try{
		 final long _start = System.currentTimeMillis();
		// 存储所有检测到的轮廓
            List<MatOfPoint> contoursList = new ArrayList<MatOfPoint>();
            Mat hierarchy = new Mat();
            // 设置轮廓检测的参数：外部轮廓且只保留末端点
            int retrs = Imgproc.RETR_EXTERNAL;
            int cv_chain_apprs = Imgproc.CHAIN_APPROX_SIMPLE;
            // 检测轮廓
            Imgproc.findContours(maskMat, contoursList, hierarchy, retrs, cv_chain_apprs);
        if(contoursList.size()>0){
        	
			int i0=0; 
			for(MatOfPoint  cttt:contoursList){
				i0=i0+1;
				
			     final Moments moments=Imgproc.moments(cttt);

			double f1=  moments.m00;
			
			// m00 of a contour's moments is its enclosed area, so blobs up to 1300 square pixels
			// are ignored regardless of scale.
			if(f1>1300){
				
	            final double a=moments.m10;
	            final double b=moments.m00;
	            final double c=moments.m01;
	            final double d=moments.m00;
	            
				// i0 counts from 1, so get(i0-1) is the current contour.
				Rect box=Imgproc.boundingRect( contoursList.get(i0-1) );
				// 检查区域是否足够大，避免处理太小的区域
                    if (box.width > scale * 50.0d && box.height > 65.0d * scale) {
                        // 检查区域是否满足最小要求
                        boolean hasMinSize = box.width > minBlobWidth * scale && box.height > rowGap * scale;
                        // 检查区域大小是否在有效范围内
                        boolean inSizeRange;
                        // Device-specific card size windows. A box passes if it fits its window or
                        // if it exceeds minBlobWidth wide and rowGap high (both scaled), so the
                        // window is one of two routes rather than a limit. At scale 1 on
                        // Child_Xlsxmj_, a 60x80 box fits because 50 < 60 and 74 < 80 < 90.
                        if (deviceName.contains("Child_Wl_")) {
                            inSizeRange = box.width > (80.0d * scale) && box.height > (110.0d * scale) && box.height < (140.0d * scale);
                        } else if (deviceName.contains("Child_Xymj_Hs")) {
                            inSizeRange = box.width > (80.0d * scale) && box.height > (110.0d * scale) && box.height < (135.0d * scale);
                        } else if (deviceName.contains("Child_Xymj") || deviceName.contains("Child_Jxqp")) { 
                            inSizeRange = box.width > (100.0d * scale) && box.height > (130.0d * scale) && box.height < (165.0d * scale);
                        } else if (deviceName.contains("Child_Xlsxmj_")) {
                            inSizeRange = box.width > (50.0d * scale) && box.height > (74.0d * scale) && box.height < (90.0d * scale);
                        } else {
                            inSizeRange = box.width > (85.0d * scale) && box.height > (114.0d * scale) && box.height < (160.0d * scale);
                        }
                        
                        
                          if( inSizeRange || hasMinSize ){
                        // Example with scale 2 and topPadding 3: top 6 and pad 2 turn box
                        // (10,20,120,150) into roi (12,26,118,144); only the left and top edges
                        // move, so the roi stays inside the box.
                        int top= (int) (topPadding*scale );
                        int pad= (int) (padding*scale );
                        Rect roi =new Rect( box.x+pad, box.y+top, 
                        		box.width-pad, box.height- top );
                		// 采用opencv的submat属性裁剪
                		 final Mat colors=new Mat(colorMat,roi);
                		 final Mat cropped_mask=new Mat(maskMat,roi);

                		 matchAndQueue(colors,pos,cropped_mask);
                		 colors.release();
                		 cropped_mask.release();
                          }
                  }
			  }
    		
		}     
        
        }
        
        // These releases act on the Mats the caller passed in; detectRegion releases its views
        // again afterwards.
        colorMat.release();
        hierarchy.release();
        maskMat.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
         
		
	}
        
        
        /**
         * Cuts the card area out of one captured frame and runs detection on three sub-regions of
         * it. The intermediate crop is recycled at the end, and run hands the original frame back
         * to the pool.
         */
        public void processFrame( final Bitmap captureFrame,float cropOffsetX,float cropOffsetY ,float cutWidthRatio,String pos) {
        final long _start = System.currentTimeMillis();
        /**
		 * 黑边剔除
		 */
	 Bitmap cropped=captureFrame;
	 if(screenMode==1){
		 // Keeps columns blackArea[0]..blackArea[3] when a left border is known or
		 // MyApp.valuesX[2] is set.
		 if(   blackArea[0]>0||MyApp.valuesX[2]>0 ){
      	 cropped = bitmapCropper.cropRectSafe(captureFrame,
   				(int)blackArea[0], 0,
   				(int)blackArea[3], captureFrame.getHeight());
   			}
	 }
		 
	 // Keeps the part given by cutWidthRatio and the X/Y offsets; all region coordinates below
	 // refer to this crop.
	 cropped = 
				bitmapCropper.cropByRatio(cropped, cutWidthRatio, cropOffsetX,0,cropOffsetY);
		 
           Mat matf=null;
           matf = MatBitmapConverter.toMat(cropped);
            
            Mat maskMat =new Mat();
            // The mask is built only for position "out", which run passes; for any other value
            // maskMat stays empty and the size check below skips detection.
            if(pos.equals("out")){ 
                opencvUtil.jniImageOutHsvCom( matf.getNativeObjAddr(),
                		maskMat.getNativeObjAddr(),
              		 hsvRange[0],hsvRange[1],
              		hsvRange[2],hsvRange[3],
                           hsvRange[4],hsvRange[5],
            		 hsvRange[6],
            		 1400);
             }
               // 检查掩码是否有效（宽高都大于0）
            if(maskMat.cols()>0&&maskMat.rows()>0){
                // The regions overlap. For a 1080x720 crop, pop is x 180, width 600 and height 493
                // from the top; left is (0, 205, 540, 515) and right is (540, 205, 540, 515), both
                // starting at rows/3.5.
                int leftTop = (int) (matf.rows() / 3.5f);
                int rightLeft = matf.cols() / 2;
                int rightTop = (int) (matf.rows() / 3.5f);
                // 依次检测出牌区、左侧和右侧区域
                detectRegion(matf.cols() / 6, 0, (int) (matf.cols() / 1.8f), (int) (matf.rows() / 1.46f), maskMat, matf, "pop");
                detectRegion(0, leftTop, matf.cols() / 2, matf.rows() - leftTop, maskMat, matf, "left");
                detectRegion(rightLeft, rightTop, matf.cols() / 2, matf.rows() - rightTop, maskMat, matf, "right");
            }

            //释放堆内存
            cropped.recycle();
            matf.release();
            maskMat.release();
    }

    /**
     * Turns the run loop on or off and refreshes blackArea. Assigning MyApp.valuesX shares that
     * array, so later writes to it reach processFrame without another call.
     */
    public void setLandscape(boolean islandscapes) {
        this.isLandscape = islandscapes;
        this.blackArea = MyApp.valuesX;//获取最新的屏幕黑边信息，进行更新
        Log.e(TAG, "isLandscape=" + this.isLandscape+",black_area="+this.blackArea[0]);
    }



	 /**
	  * Converts one card crop to RGB565 bitmaps, tracks how long the crop for pos has stayed
	  * unchanged, and queues its rows while that streak is 2 to 19. cutOffset columns are trimmed
	  * from the right only if more than 10 remain, e.g. 120 - 67 keeps 53 columns.
	  */
	 public void matchAndQueue( final Mat colors,String pos,Mat cropped_mask) {
		 Bitmap bitmap2;
		 Bitmap maskBitmap;
		
		    // 裁掉右侧宽度为cutOffset的区域
		    if( cutOffset  > 0  &&  ( colors.cols()-cutOffset )>10 ) {
		    	Rect roi =new Rect( 0, 0, 
		    		colors.cols()-cutOffset, colors.rows() );
				 final Mat colors0=new Mat(colors,roi);
			      
				 final Mat cropped_mask0=new Mat(cropped_mask,roi);
				 
				 bitmap2 = MatBitmapConverter.toBitmapRgb565(colors0);
				 maskBitmap = MatBitmapConverter.toBitmapRgb565(cropped_mask0); 
			 }else{
				 bitmap2=MatBitmapConverter.toBitmapRgb565(colors);
				 maskBitmap = MatBitmapConverter.toBitmapRgb565(cropped_mask);
				 
		    } 

            // percent stays 0 on the first crop of a region, so no row is cut until a second crop
            // can be compared.
            boolean isDifferent = false;
            double percent = 0;

		    // Crops 10 columns wide or less skip comparison and queuing.
		    if(bitmap2.getWidth()>10){
            
          	  // A crop below similarityThreshold replaces the stored crop and resets the count; a
          	  // matching crop raises the count and leaves the stored crop in place.
          	  if(pos.equals("left")){
          	 if(lastLeftFrame!=null){
				percent = imageOps.similarityExact(bitmap2, lastLeftFrame);
				if (percent < similarityThreshold) {
                    isDifferent = true;
			     }
				if (isDifferent) {
					lastLeftFrame = bitmap2;
					sameLeftCount=0;
				   }else{
					   sameLeftCount=(sameLeftCount+1);
					  
				   }
                 }
          	 else{
                  lastLeftFrame = bitmap2;
       			  sameLeftCount=0;
            	  }
         }
          	  
          	  if(pos.equals("right")){
          	  if(lastRightFrame!=null){
				percent = imageOps.similarityExact(bitmap2, lastRightFrame);
				if (percent < (similarityThreshold)) {
                    isDifferent = true;
				}
				if (isDifferent) {
					lastRightFrame = bitmap2;
					sameRightCount=0;
				  }else{
					  sameRightCount=(sameRightCount+1);
						  
				  }
			}else{
				lastRightFrame = bitmap2;
				sameRightCount=0;
			}
			
         }
          	  
          	  
          	 if(pos.equals("pop")){
           	  if(lastPopFrame!=null){
 				percent = imageOps.similarityExact(bitmap2, lastPopFrame);
 				if (percent < (similarityThreshold)) {
                    isDifferent = true;
			     }
 				if (isDifferent) {
 					lastPopFrame = bitmap2;
 					samePopCount=0;
 				   }else{
 					  samePopCount=(samePopCount+1);
 						 
 				   }
			 }else{
				 lastPopFrame = bitmap2;
				 samePopCount=0;
			 }
			
          	 }

            //剪切第2排（如果存在）
          if(percent>0.8){
        	  // percent > 0.8 holds only after a comparison. A changed crop can pass with count 0,
        	  // so it is cut but not queued. For a repeated crop A: the first A gets count 0, the
        	  // second count 1, and the third count 2 and is queued. Queuing continues through
        	  // count 19 and stops from count 20.
        	  Bitmap row2 =  cutSecondRow(bitmap2,(int) (( rowGap+5) * scale), backgroundColor, maskBitmap, cutOffset, pos);
            if(row2==null){
            	System.out.println("出牌为空");
            }else{
              if (  pos.equals("left") &&(sameLeftCount<20&&sameLeftCount>1 )) {
                 leftQueue.offer( row2  );
            } 
            
            if (  pos.equals("right")  &&(sameRightCount<20&&sameRightCount>1)) {
                 rightQueue.offer( row2);
            } 
            if (  pos.equals("pop")  &&(samePopCount<20&&samePopCount>1)) {
                 popQueue.offer( row2);
            } 
            
         }
          
          } 
          
          // Only the mask bitmap is released here, since bitmap2 may now be held as its region's
          // last frame.
          maskBitmap.recycle();
		}

          }
        

    @Override
    public void run() {
        // Names the thread with its id for logs.
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // The loop only runs while isLandscape is true, so setLandscape(true) has to be called
            // before run() starts or the thread exits at once. An exception from processFrame is
            // printed and the frame still removed; any other exception ends the loop for good.
            while (isLandscape) {
                final long _start = System.currentTimeMillis();
                Thread.sleep(35);

                // Size is checked outside the lock to skip locking on an empty queue, and again
                // inside because the shared queue can change in between.
                if(inputFrameQueue.size() > 0){
                    synchronized (inputFrameQueue){
                    if(inputFrameQueue.size() > 0){
                     // The head is peeked and polled only after processing, and the lock is held
                     // through processFrame, so other code synchronized on this queue waits until
                     // the frame is done.
                     Bitmap inFrame = inputFrameQueue.peek();
                     try{
                         processFrame(inFrame,cropOffsetX,cropOffsetY,cutWidthRatio,"out");
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                     inputFrameQueue.poll(); //移除队列中的头一个元素

                    // The frame goes back to the pool after it has left the queue.
                    bitmapPool.recycleBitmap(inFrame);
                  }
             }
            }
        }
    } catch (Exception e) {
          System.out.println("ReadThread：" + e);
          e.printStackTrace();
      }
    }



}
