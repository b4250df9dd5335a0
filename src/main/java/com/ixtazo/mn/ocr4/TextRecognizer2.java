/*
 * Reads text from regions of card images. Each entry point binarizes a bitmap, removes noise blobs
 * found as OpenCV contours, and passes the result to CardOcr for recognition with spaces stripped.
 * recognizeField handles single fields and recognizeSpaced handles wider spaced rows; both then
 * pick one of two speck cleaners by a numeric mode. The engine name taken from the context in the
 * constructor is matched by substring throughout to choose dilation sizes and extra fill rules, so
 * the object must be built before any method is used. Blob removers fill contours in a Mat and
 * return a new ARGB bitmap, while speck cleaners blank bounding rectangles in the bitmap passed as
 * oldbm.
 */
package com.ixtazo.mn.ocr4;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class TextRecognizer2 {
	 
	/**
	 * Simple name of the context's class, set in the constructor; substring tests on it select
	 * engine-specific behaviour, and it stays empty if the lookup throws.
	 */
	private String engineType="";
	private Context context;
	/**
	 * Used for edge searches, region blanking and the final recognition call.
	 */
	private CardOcr cropper;
    private CardRecognizer borderRemover;
    private BitmapEdgeScanner imageSlicer;
    private CopencvUtil opencvUtil;
    // 膨胀系数
    private double dilateSize = 2, bfDilateSize = 3;
    
    private double zeroOffset = 0.0;
    //是否要去除多余的边框
    private boolean useBorderTrim = true;
    /**
     * If any step throws, the error is logged and all services are stopped through
     * ServiceStopper2; fields assigned after the failing step stay null.
     */
    public TextRecognizer2(String cardTypePath,Context ctx) {
    	try {
			cropper = new CardOcr(cardTypePath,ctx);
			engineType=ServiceStopper2.getContextSimpleName(ctx);
			context=ctx;
			opencvUtil = new CopencvUtil();
	    	borderRemover = new CardRecognizer();
	    	imageSlicer = new BitmapEdgeScanner();
	    	// Child_Xl engines skip removeSmallBlobs in recognizeField.
	    	if(engineType.contains("Child_Xl")){
				useBorderTrim=false;
			}
    		Logger.writeLog("tess init 0");

		} catch (Exception e) {

			Logger.writeLog("tess 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(ctx);
		}
	}

    /**
     * 识别指定位置的文字
     */ 
    public String recognizeRegion(Bitmap card, String cardType, int x, int y,
			int width, int height) {
    	String recoStr="";
        // Delegates to cropper.recognizeCardAlt with the region unchanged; spaces in its result
        // are removed before returning.
        recoStr= cropper.recognizeCardAlt(card, cardType, x, y, width, height);
        
		return recoStr.replace(" ", "");
    }
    
    /**
     * 识别指定位置的文字
     */
    public String recognizeField(Bitmap bm,String cardType,int threshold,int x,int y,int fontType,double right,int quType) {
    	// Stays empty when the image is too small or any step throws, since exceptions are caught
    	// and only printed.
    	String resultText = "";
    	try {
    	     // 准备图片
    		int sRight=bm.getWidth();
    		Bitmap temp = bm;
    		// For Child_Zjyx_Wz engines, finds a light edge along the middle row using threshold
    		// and crops with that column as the left coordinate.
    		if(engineType.contains("Child_Zjyx_Wz")){
    			int startLeft=cropper.findLightEdgeInRow(bm,threshold, bm.getHeight()/2 );
    			temp=imageSlicer.cropRect(bm, startLeft, 0, sRight, bm.getHeight());
    		}
    		
    		// The width test uses the uncropped width sRight, while the height comes from temp;
    		// both must exceed 14 pixels.
    		if(sRight>14&&temp.getHeight()>14){
    			Bitmap grayBm = borderRemover.binarize(temp, threshold);
    			if(useBorderTrim){
    				// removeSmallBlobs is given the type "out", so its non-"sp" size rules apply.
    				grayBm = removeSmallBlobs(grayBm,"out");
    			}
    			// quType picks the cleanup: 1, 3 and 5 run cleanSpecks on the binarized image; 4
    			// first blanks a full-width band of height 3 at the origin; any other value blanks
    			// a band of width minus one by height 2 and uses cleanNoiseDots instead.
    			if(quType==1||quType==3){
    				temp=cleanSpecks(grayBm,grayBm, cardType,right);
    				
    			}else if(quType==4){
        	    	Bitmap m = cropper.blankRegion(0, 0, grayBm.getWidth(), 3, grayBm);
        	    	temp=cleanSpecks(m,m, cardType,right);	
    			}else if(quType==5){
    				temp=cleanSpecks(grayBm,grayBm, cardType,right);
    			}else{
        	    	Bitmap m = cropper.blankRegion(0, 0, grayBm.getWidth()-1, 2, grayBm);
        	    	temp=cleanNoiseDots(m,m, cardType,right);
    			}
    			// Passes x, y, fontType and quType as the four position arguments of
    			// recognizeRegion, that is its x, y, width and height.
    			resultText = recognizeRegion(temp, cardType, x, y, fontType, quType).replace(" ", "");
    			}else{
    				Log.e("OCR", "s_right="+sRight+"，w="+temp.getWidth()+"，h="+temp.getHeight());
    			}
				// temp is recycled on both branches; when no crop or cleanup replaced it, temp is
				// still the caller's bm.
				temp.recycle();
    		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultText;
    	
    }

    /**
     * 识别指定位置的文字
     *bina二值化参数阈值

     */
    public String recognizeSpaced(Bitmap bm,String cardType,int bina,int x,int spnum,int fontType,double right,int quType2,int sleft) {
    	String spstr="";
    	Log.e("Py","bina="+bina+",spnum="+spnum);
    	 try {
    		 // Blanks a 40-by-2 region at the origin of bm first; all later steps start from this
    		 // result.
    		 Bitmap	 fill0 = cropper.blankRegion(0, 0, 40,2, bm);	
    		    //寻找右边界，颜色阈值设为120
    	    	int sp_right = sleft==0? cropper.findLeftEdge(fill0, 120):fill0.getWidth();
    	    	 // Rows 400 pixels wide or less, or 20 high or less, are not recognized; the sizes
    	    	 // are logged and an empty string returned. For example sp_right 400 fails and 401
    	    	 // passes.
    	    	 if(sp_right>400&&fill0.getHeight()>20){
    	    		 Bitmap grayBm = imageSlicer.cropRect(fill0, 0, 0, sp_right, fill0.getHeight());
    	    		 Bitmap grayBm2 = borderRemover.binarize(grayBm, bina);		
    	    		 // removeBorderBlobs gets cardType as its type, so a cardType containing
    	    		 // "sp_nb_pop" selects its smaller size thresholds.
    	    		 Bitmap grayBm3 =removeBorderBlobs(grayBm2,cardType);
    	    		 if(quType2==1){
    	    			 fill0 = cleanSpecks(grayBm3,grayBm3, cardType,right);
    	    			
    	    		 }else{
    	    			 fill0 = cleanNoiseDots(grayBm3,grayBm3,cardType,right);
    	    		 }
    	    		 // spnum is passed in recognizeRegion's y position, and fontType and quType2
    	    		 // as its width and height.
    	    		 spstr=recognizeRegion(fill0, cardType, x, spnum, fontType, quType2).replace(" ", "");					 
    	    	 }else{
    				Log.e("OCR", "sp_right="+sp_right+"，ImgW="+fill0.getWidth());
    				Logger.writeLog("SpcheckErr："+"sp_right="+sp_right+"，ImgW="+fill0.getWidth());
    			}
    	    	 // Recycles the final image; on the small-image branch this is the bitmap blanked
    	    	 // in the first step.
    	    	 fill0.recycle();
    		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spstr;
    	
    }
    
    //处理边框少点的二值化图片
    public Bitmap cleanSpecks(Bitmap ibm ,Bitmap oldbm,String tSrctype,double right) {
    	long Mtime= System.currentTimeMillis();
        if (ibm == null) {
            return null;
        }

        Bitmap bitmap = ibm;

        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat black_board = mat.clone();
        boolean isServieceCNMJ = engineType.contains("Child_Cnmj_PyErService");
        
        // Source and destination share one native address, so dilation happens in place on
        // black_board and mat is left unchanged. The size is 3 (bfDilateSize) for
        // Child_BfGdService, 5 or 3 for Child_Cnmj_PyErService depending on whether tSrctype
        // contains "sp", and dilateSize of 2 otherwise.
        if(engineType.contains("Child_BfGdService")){
        	 opencvUtil.jniImageCardDilate(black_board.getNativeObjAddr(),black_board.getNativeObjAddr(), bfDilateSize, right);
        }else{
        	
	        if (isServieceCNMJ) {
	        	if(tSrctype.contains("sp")){
	        		opencvUtil.jniImageCardDilate(black_board.getNativeObjAddr(),black_board.getNativeObjAddr(), 5, right);
	        	}else{
	        		opencvUtil.jniImageCardDilate(black_board.getNativeObjAddr(),black_board.getNativeObjAddr(), 3, right);
	        	}
	            
	        } else {
	    	   opencvUtil.jniImageCardDilate(black_board.getNativeObjAddr(),black_board.getNativeObjAddr(), dilateSize, right);
	       
	        }
        }

        List<MatOfPoint> MatOfPointlists = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(black_board, MatOfPointlists, hierarchy, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);
        int contoursSeen = 0;
        
        // Blanked rectangles accumulate: each blankRegion call receives the bitmap returned by the
        // previous one, starting from oldbm.
        Bitmap cropimgs2 = oldbm;
        //遍历每一个轮廓，把符合条件的轮廓区域填充掉
        for (MatOfPoint MatOfPointlist : MatOfPointlists) {
            contoursSeen++;

            Imgproc.drawContours(mat, MatOfPointlists, -1,
                    new Scalar(0, 255, 0), 1);
            Moments moments = Imgproc.moments(MatOfPointlist);
            // Centroid row m01/m00 truncated to int. If m00 is 0 the quotient is not finite, and a
            // NaN casts to 0, which meets the l_wh_rate rule below.
            int l_wh_rate = (int)(( moments.m01)/ moments.m00);
            // contoursSeen is incremented at the top of the loop, so get(contoursSeen - 1) is always the contour
            // being iterated; keep the increment first if the loop changes.
            Rect Rect2 = Imgproc.boundingRect(MatOfPointlists.get(contoursSeen - 1));

            // Exact match on "sp" here, unlike the contains test used for dilation, so types such
            // as "sp_nb_pop" follow the else rules.
            if(tSrctype.equals("sp")){
                boolean isAdd = false;
                // For "sp", a contour is blanked when narrower than 13, shorter than 7, full
                // height, or wider than a sixth of the width; with 600 columns, anything over 100
                // pixels wide is blanked.
                if (Rect2.width < 13 || Rect2.height < 7
                        || Rect2.height == black_board.rows()
                        || Rect2.width > black_board.cols() /6
                ) {
                    isAdd = true;
                }
            	if(isAdd){
            		
            		cropimgs2 = cropper.blankRegion(Rect2.x, Rect2.y, Rect2.width,
            				Rect2.height,cropimgs2);
            		
            	}
            	
            }else{
            	 boolean isAdd = false;
                 // Otherwise a contour is blanked when under 7 wide or high, full height, starting
                 // at or below mid-height unless the image is 12 to 14 columns wide, or with its
                 // centroid above a quarter of the height. With 40 rows, a centroid above row 10
                 // or a top at row 20 or lower is blanked.
                 if (Rect2.width < 7 || Rect2.height < 7
                         || Rect2.height == black_board.rows()
                         || ((Rect2.y >= black_board.rows() / 2)
         				&& (black_board.cols() < 12 || black_board.cols() > 14))
                         || l_wh_rate < black_board.rows()/4
                 ) {
                     isAdd = true;
                 }
                 if(isAdd){
                 	
                 	cropimgs2 = cropper.blankRegion(Rect2.x, Rect2.y, Rect2.width,
                 			Rect2.height,cropimgs2);
                 }
            }
        }
        MatBitmapConverter.releaseMats(mat, black_board, hierarchy, MatOfPointlists);
        return cropimgs2;
	}
	
    
  //处理边框多点的二值化图片
    public Bitmap cleanNoiseDots(Bitmap ibm,Bitmap oldbm, String cardtype,double right){
    	long Mtime= System.currentTimeMillis();
        if (ibm == null) {
            return null;
        }
        
        Bitmap bitmap = ibm;
        
        Mat mat = MatBitmapConverter.toMat(bitmap); 
        Mat dst = mat.clone();
       // 膨胀，填补空白处
       opencvUtil.jniImageCardDilate(dst.getNativeObjAddr(), dst.getNativeObjAddr(), dilateSize,
               right);

        List<MatOfPoint> MatOfPointlists = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(dst, MatOfPointlists, hierarchy, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);
        int contoursSeen = 0;
        Bitmap cropimgs2 = oldbm;
        
        //遍历每一个轮廓，把符合条件的轮廓区域填充掉
        for (MatOfPoint MatOfPointlist : MatOfPointlists) {
            contoursSeen++;

            Imgproc.drawContours(mat, MatOfPointlists, -1,
                    new Scalar(0, 255, 0), 1);
            
            Moments moments = Imgproc.moments(MatOfPointlist);
            double l_wh_rate = ( moments.m01)/ moments.m00;
            
            
            Rect Rect2 = Imgproc.boundingRect(MatOfPointlists.get(contoursSeen - 1));
            
            // Filled when width < 4 or height < dst.rows()/3.5; e.g. with dst.rows() = 35, any contour
            // under 10 px high is filled.
            boolean isPointWH = Rect2.width >= 4 && !(Rect2.height < dst.rows() / 3.5) ? false : true;
            // With 40 rows, isPointWH already covers heights up to 11, and this adds contours 12
            // to 19 high when they are under 7 wide.
            boolean isPointHeight = Rect2.height < dst.rows() / 2 && Rect2.width < 7;
            boolean isFullHeight = Rect2.height == dst.rows();
            boolean isAdd = false;
            //所有轮廓
            if (isPointWH || isPointHeight || isFullHeight) {
                
                isAdd = true;
            }
            if (isAdd) {
            	cropimgs2 = cropper.blankRegion(Rect2.x, Rect2.y, Rect2.width,
            			Rect2.height,cropimgs2);
            }
        }

        MatBitmapConverter.releaseMats(mat, dst, hierarchy, MatOfPointlists);
        return cropimgs2;

	}
    
    /**
     * Finds external contours on a prepared copy of ibm and fills those matching the size or
     * border rules in ibm's Mat via BorderCleaner.fillContour. It then returns that Mat as a new
     * ARGB_8888 bitmap. ibm is not recycled here, and null returns null.
     */
    public Bitmap removeSmallBlobs(Bitmap ibm,String type){
    	long Mtime= System.currentTimeMillis();
    	if(ibm==null){
    		return null;
    	}
    	Bitmap bitmap = ibm;
        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat src = mat.clone();
        // cut aliases src, so the erosion or inversion below changes only the copy, while fills go
        // to mat.
        Mat cut = src;
        if(engineType.contains("Child_Xl")){
        	 
        	opencvUtil.jniImageCardErode(cut.getNativeObjAddr(), cut.getNativeObjAddr(),1,1);
        	 
        }else{
        	  // Other engines convert to gray and invert, so dark text becomes nonzero, which
        	  // findContours treats as foreground.
        	  Imgproc.cvtColor(cut, cut, Imgproc.COLOR_BGR2GRAY);
 	         Core.bitwise_not(cut, cut);
        }
       
       List<MatOfPoint> MatOfPointlists = new ArrayList<MatOfPoint>();
       Mat hierarchy = new Mat();
       Imgproc.findContours(cut, MatOfPointlists, hierarchy, Imgproc.RETR_EXTERNAL,
               Imgproc.CHAIN_APPROX_SIMPLE); 
       int contoursSeen = 0;
       
       //遍历每一个轮廓，把符合条件的轮廓区域填充掉
       for (MatOfPoint MatOfPointlist : MatOfPointlists) {
           contoursSeen++;
                
                Moments moments = Imgproc.moments(MatOfPointlist);
                Rect Rect2 = Imgproc.boundingRect(MatOfPointlists.get(contoursSeen - 1));
               boolean isAdd=false;
               // For types containing "sp", a blob is filled when under 4 high, when under 2 wide
               // and under half the height, or when wider than 80 times MyApp.scale.
               // Engine-specific rules do not apply on this branch.
               if(type.contains("sp")){
            	   isAdd = (Rect2.width < 2 && Rect2.height <cut.rows()/2||Rect2.height<4)||Rect2.width>MyApp.scale*80;
               }else{
                   // Otherwise the width limit is 50 times MyApp.scale; with scale 1, a
                   // 60-pixel-wide blob is filled.
                   isAdd = Rect2.width < 2 || Rect2.height < 4||Rect2.width>MyApp.scale*50;
                   if(Rect2.width<2||Rect2.height<3){
                	   isAdd=true;
                   }
                   
                // Kele engines also fill blobs touching the top row.
                if(engineType.contains("Child_Kele_PyErService")){
                	if (isAdd||Rect2.y==0) {
                		isAdd=true;
                	}else{
                    	isAdd=false;
                    }
                }else if(engineType.contains("Child_Xkele_PyEr")){
                	// For Xkele the base size rules are replaced: wide blobs are filled, and small
                	// blobs only when their top lies between rows()/4.1 and rows()/2.2.
                	isAdd=Rect2.width>50*MyApp.scale;
                	if((!isAdd&&Rect2.width<10*MyApp.scale&&Rect2.height<15*MyApp.scale)){
                		// With 44 rows the band is about 10.7 to 20, so a small blob whose top is
                		// at rows 11 to 19 is filled.
                		if(Rect2.y>cut.rows()/4.1&&Rect2.y<cut.rows()/2.2){
                			isAdd=true;
                		}else{
                			isAdd=false;
                		}
                		
                    }
                }
               
               }
                
                // Touching the right edge, spanning the full height, or starting below rows()/1.3
                // counts as border noise and is always filled.
                boolean wordIsNearBorder = Rect2.x
                        + Rect2.width == bitmap.getWidth() || Rect2.height == bitmap.getHeight()||Rect2.y > cut.rows()/1.3;
                
               if(isAdd||wordIsNearBorder){
            		BorderCleaner.fillContour(mat,
                    		MatOfPointlists,  contoursSeen - 1);
               }
       }
       
   	if(ibm!=null){
   		// Converts mat, where the fills were drawn, rather than the inverted copy, so the output
   		// keeps the input's pixels apart from the filled contours.
   		bitmap = MatBitmapConverter.toBitmapArgb8888(mat);
		
	   }
	MatBitmapConverter.releaseMats(mat, src, hierarchy, MatOfPointlists);
	return bitmap;
   }
    
    /**
     * Same preparation and fill scheme as removeSmallBlobs, used by recognizeSpaced. It fills
     * blobs touching the right edge or spanning the full height, small blobs far right or near the
     * bottom, and blobs outside type-dependent size bounds. Returns a new ARGB_8888 bitmap, or
     * null for null input.
     */
    public Bitmap removeBorderBlobs(Bitmap ibm,String type){
        if(ibm==null){
            return null;
        }
        Bitmap bitmap = ibm;
        Mat mat = MatBitmapConverter.toMat(bitmap);
        Mat src = mat.clone();
        Mat cut = src;
        if(engineType.contains("Child_Xl")){
           
           opencvUtil.jniImageCardErode(cut.getNativeObjAddr(), cut.getNativeObjAddr(),1,1);
           
        }else{
           Imgproc.cvtColor(cut, cut, Imgproc.COLOR_BGR2GRAY);
             Core.bitwise_not(cut, cut);
        }
        
       List<MatOfPoint> MatOfPointlists = new ArrayList<MatOfPoint>();
       Mat hierarchy = new Mat();
       Imgproc.findContours(cut, MatOfPointlists, hierarchy, Imgproc.RETR_EXTERNAL,
               Imgproc.CHAIN_APPROX_SIMPLE); 
       int contoursSeen = 0;
       
       //遍历每一个轮廓，把符合条件的轮廓区域填充掉
       for (MatOfPoint MatOfPointlist : MatOfPointlists) {
           if(ibm!=null){
            contoursSeen++;
               
                Moments moments = Imgproc.moments(MatOfPointlist);
                Rect Rect2 = Imgproc.boundingRect(MatOfPointlists.get(contoursSeen - 1));
               boolean isAdd=false;
               boolean wordIsNearBorder = Rect2.x
                       + Rect2.width == bitmap.getWidth() || Rect2.height == bitmap.getHeight();
               // Far right means starting beyond 100 times MyApp.scale, where thin or short blobs
               // are filled; with scale 1 and 42 rows, a blob at x 150 under 15 high is filled.
               boolean isFarRight = Rect2.x>MyApp.scale*100&&(Rect2.width<2||Rect2.height<cut.rows()/2.8);
               // Small blobs starting below rows()/1.2 are filled as bottom noise.
               boolean isNearBottom = Rect2.y>cut.rows()/1.2&&(Rect2.width<MyApp.scale*3||Rect2.height<MyApp.scale*3);

                   if(type.contains("sp_nb_pop")){
                       // "sp_nb_pop" types fill only blobs under 2 wide, under 3 high, or wider
                       // than 80 times MyApp.scale; Kele engines raise the minimums to 4 and 8.
                       isAdd =  Rect2.width < 2 || Rect2.height < 3||Rect2.width>80*MyApp.scale;
                       if (engineType.contains("Child_Kele_PyErService")) {
							isAdd = Rect2.width < 4 || Rect2.height < 8||Rect2.width>80*MyApp.scale;
						} 
                   }else{
	                   // Other types use a minimum height of 5; Kele then applies its extra rules
	                   // only to blobs that passed these.
	                   isAdd = Rect2.width < 2 || Rect2.height < 5||Rect2.width>80*MyApp.scale;
	                   if(!isAdd){
							if(engineType.contains("Child_Kele_PyErService")){  
								// Kele adds scale-based minimums, top-touching half-height blobs,
								// and blobs under a sixth of rows().
								if(Rect2.width<8*MyApp.scale||Rect2.height<10*MyApp.scale){
									isAdd=true;
								}
								if(Rect2.y==0&&
										Rect2.height<cut.rows()/2){
									isAdd=true;
								
								}
								if(Rect2.height<cut.rows()/6){
									isAdd=true;
								}
							}
                }
                   
                   }
                    if(engineType.contains("Child_Kele_PyErService")){
                        if(cut.cols()-Rect2.x<100*MyApp.scale&&Rect2.width>MyApp.scale*50){
                        	// 靠右的宽轮廓不做额外处理
                    }
                }
            	
               if(isAdd||isFarRight||isNearBottom||wordIsNearBorder){
            		BorderCleaner.fillContour(mat,
                    		MatOfPointlists,  contoursSeen - 1);
               }
           }
       }
       
   	if(ibm!=null){
   		bitmap = MatBitmapConverter.toBitmapArgb8888(mat);
		
	   }
	MatBitmapConverter.releaseMats(mat, src, hierarchy, MatOfPointlists);
	return bitmap;
   }
    


}
