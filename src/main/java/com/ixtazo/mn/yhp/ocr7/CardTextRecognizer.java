/*
 * Cleans up a bitmap of a card region and reads its text by OCR, returning the result with spaces
 * removed. recognizeCardText and recognizeSpText are the entry points. Each one blanks
 * channel-specific strips, binarizes through imagePreprocessor and then erases noise contours with
 * eraseBorderNoise or eraseNoiseContours. It then passes the image through processCardContours or
 * dilateCardContours before handing it to cropper.recognizeCardAlt. Every stage is keyed on
 * channelName, which the constructor sets once and each method tests with contains, so the order
 * of each else-if chain decides which rule wins when a name matches several substrings.
 */
package com.ixtazo.mn.yhp.ocr7;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.ocr3.CardOcr;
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

/**
 * Holds helpers built once in the constructor. If that construction throws, the helpers after the
 * failing one stay null and channelName keeps its empty default.
 */
public class CardTextRecognizer {
    private CopencvUtil cvUtil;
    private CardOcr cropper;
    private CardRecognizer imagePreprocessor;
    private BitmapEdgeScanner imageCropHelper;
    /**
     * Default dilation kernel. dilateCardContours always uses it, and processCardContours uses it
     * for channels with no rule of their own.
     */
    private double dilateKernel;
    /**
     * Dilation kernel for "sp" strTypes on the channels whose processCardContours branch reads
     * this field.
     */
    private double spDilateKernel;
    private double baseOffset;
    private String channelName;
    /**
     * When false, recognizeCardText skips eraseBorderNoise after binarizing.
     */
    private boolean enableFilter;
    private Context context;
 
    public CardTextRecognizer(String tessDataPath, Context ctx)
    {
    	// The defaults are set before the try so they still hold if CardOcr or
    	// getContextSimpleName throws. With channelName left as "", every contains test fails and
    	// each method takes its default branch.
    	this.channelName = "";
        this.dilateKernel = 2.0;    
        this.spDilateKernel = 3.0;    
        this.baseOffset = 0.0;    
        this.enableFilter = true;	
    	try
    	{    	    
 	       	this.cropper = new CardOcr(tessDataPath, ctx);
   	        this.channelName = ServiceStopper2.getContextSimpleName(ctx);
   	        this.context = ctx;
   	        this.cvUtil = new CopencvUtil();
   	        this.imagePreprocessor = new CardRecognizer();
 	        this.imageCropHelper = new BitmapEdgeScanner();
 	     
 	       	// These two channels turn off the border-noise pass in recognizeCardText. No other
 	       	// channel changes enableFilter.
 	       	if(this.channelName.contains("Child_bflnyxDdzService"))
 	       	{
 	        	this.enableFilter = false;
 	        }
 	       	else if(this.channelName.contains("Child_BflyqpDdzService"))
 	       	{
 	        	this.enableFilter = false;
 	        }
 	       	
 	       	Logger.writeLog("tess init 0");   	        
	    }    	
    	catch(Exception e)
    	{
    		Logger.writeLog("tessone 初始化出错:"+e);
    		e.printStackTrace();
    		// A failed setup logs the exception and calls ServiceStopper2.stopAllServices, leaving
    		// the object only partly built.
    		ServiceStopper2.stopAllServices(ctx);//停止所有服务
    	}
    }  
    
    //轮廓提取：会侵蚀找来的符号
    public Bitmap processCardContours(Bitmap src, Bitmap dest, String strType, double x_gao)
    {
	   long lastTimeNum = System.currentTimeMillis();
	   // A null source returns null before any Mat is made. recognizeCardText relies on this
	   // through its tempBitmap_2 null check.
	   if(src == null)
	   {
		   return null;
	   }
	   // Each branch dilates dilatedMat in place, with the same native address as source and
	   // target, so srcMat keeps the undilated pixels. The first matching branch wins. A name
	   // containing "Child_BfedyDdz" with an "sp" strType gets spDilateKernel 3.0, and the same
	   // name without "sp" falls through to the later Child_BfedyDdz branch with 4.0.
	   // "Child_Qhqphn_DdzService" without "sp" reaches the default dilateKernel 2.0.
	   Mat srcMat = MatBitmapConverter.toMat(src);
	   Mat dilatedMat = srcMat.clone();
	   if( ((channelName.contains("Child_BfedyDdz")) || (channelName.contains("Child_Qhqphn_DdzService"))) && (strType.contains("sp")) )
	   {
		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.spDilateKernel, x_gao);					
	   }
	   else if ( channelName.contains("Child_Jzyl_DdzService") )
       {
		   if(!strType.contains("sp"))
		   {
		       this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.dilateKernel, x_gao);              
		   }
		   else
		   {
               // For this channel's "sp" case the fixed 6.3 replaces the caller's x_gao as the
               // last argument.
               this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.spDilateKernel, 6.3);		  				
	       }
       }
       else if (this.channelName.contains("Child_hlmjyq_"))
       {
    	   if(!strType.contains("sp"))
    	   {    	   
        	   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 6.1, x_gao);             
    	   }
    	   else
    	   {
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 9.1, x_gao);		   	   
    	   }
    	   
       }
       else if (this.channelName.contains("Child_Zhongzhi_") || this.channelName.contains("Child_Qlmj_"))
       {
		   if(!strType.contains("sp"))
		   {
               this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 3.0, x_gao);         
		   }
		   else
		   {
			   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 4.0, x_gao);		   
		   }		         
	   }		   
       else if(this.channelName.contains("Child_Jsmj_DdzService") || this.channelName.contains("Child_hnsfmj_DdzService")  || this.channelName.contains("Child_Hhddz_DdzService"))
       {
    	   if(!strType.contains("sp"))
    	   {    	   
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 5.0, x_gao);	        	
    	   }
    	   else
    	   {
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 7.0, x_gao);		   	   
    	   }		  
       }
       else if (this.channelName.contains("Child_Ywpq_DdzService"))
       {
    	   if(!strType.contains("sp"))
    	   {    	   
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 7.0, x_gao);  	        	
    	   }
    	   else
    	   {
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 14.0, x_gao);		   	   
    	   }			  
       }
       else if(this.channelName.contains("Child_Dq_CyDdzService"))
       {
    	   if(!strType.contains("sp"))
    	   {    	   
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 3.5, x_gao);		  	        	
    	   }
    	   else
    	   {
    		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 5.0, x_gao);		   	   
    	   }			  
       }
       else if (channelName.contains("Child_BfedyDdz"))
	   {
			this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), 4.0, x_gao);		     
	   }
       else
       {
		   this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.dilateKernel, x_gao);
       }
	   // Contours are found on the dilated image, so strokes that dilation joined form one
	   // contour. RETR_EXTERNAL keeps only outer contours, so holes inside a glyph are never
	   // tested.
	   List<MatOfPoint> cardContours = new ArrayList<>();
	   Mat cardHierarchy = new Mat();
	   Imgproc.findContours(dilatedMat, cardContours, cardHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
	   // resultBitmap starts as dest, and each blankRegion result replaces it, so the blanks build
	   // up across the loop. Callers pass the same bitmap as src and dest.
	   Bitmap resultBitmap = dest;
	   int cardIdx=0;
	   for (MatOfPoint contour : cardContours)
	   {
		   cardIdx++;
           Imgproc.drawContours(srcMat, cardContours, -1, new Scalar(0,255,0), 1);
 	       Moments contourMoments = Imgproc.moments(contour);
 	       double m01  = contourMoments.m01;
           double m00 = contourMoments.m00;
           // Integer part of contourMoments.m01 / contourMoments.m00, e.g. 45.0/10.0 gives 4. A zero
           // .m00 gives Infinity, which casts to Integer.MAX_VALUE. If .m01 is also zero the result is
           // NaN, which casts to 0.
           int  centroidY = (int)(m01/m00);		    			  
 		   // cardIdx-1 is the index of the current contour, so this rect bounds the same contour
 		   // whose moments were just taken.
 		   Rect rect = Imgproc.boundingRect(cardContours.get(cardIdx-1));   		       		       		       
 		   // This test is an exact equals, while the dilation branches above use contains. A
 		   // strType of "sp2" gets the "sp" kernel but the non-"sp" erase rules below.
 		   if (strType.equals("sp"))
 		   {
 			   // A contour is flagged when it is narrower than 13 or shorter than 7, spans every
 			   // row, or is wider than cols/6 in integer division. With 600 columns, anything
 			   // wider than 100 is flagged.
 			   boolean bCanBeEraser = ( rect.width < 13 || rect.height < 7 || rect.height == dilatedMat.rows() || rect.width > (dilatedMat.cols()/6));
 			   boolean bBottom = rect.y > (dilatedMat.rows()/2.3);
 			   if(bCanBeEraser)
 			   {
	           	  resultBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, resultBitmap);	 			   
 			   }
 			   // On this channel a contour with rect.height under 20*MyApp.scale (40 at scale 2) is
 			   // blanked even if the rule above did not flag it.
 			   if(this.channelName.contains("Child_JjWx_DdzService"))
 			   {
 			  	   if(rect.height < (MyApp.scale*20))
 			  	   {
 			  		  resultBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, resultBitmap);	 
 			  	   }   			   
 			   }
           }
           else
           {
        	   // && binds tighter than ||, so the rect.y term needs both rect.y >= rows/2 and a
        	   // column count outside 12 to 14. The centroidY term flags contours whose centroid
        	   // lies in the top quarter. With 40 rows, a centroidY under 10 is flagged.
        	   boolean bCanBeEraser = ( rect.width < 7 || rect.width >( MyApp.scale*80) || rect.height < 7 || rect.height == dilatedMat.rows() || rect.y >= dilatedMat.rows()/2 && (dilatedMat.cols() < 12 || dilatedMat.cols() > 14) || centroidY < (dilatedMat.rows()/4));
        	   
        	   // This channel drops the rect.width > 80*MyApp.scale term. All other terms are the
        	   // same.
        	   if(channelName.contains("Child_Dtpq_DdzService"))
        	   {
        		   bCanBeEraser = ( rect.width < 7 || rect.height < 7 || rect.height == dilatedMat.rows() || rect.y >= dilatedMat.rows()/2 && (dilatedMat.cols() < 12 || dilatedMat.cols() > 14) || centroidY < (dilatedMat.rows()/4));           	   
        	   }
        	   
 			   if(bCanBeEraser)
 			   {
 				  resultBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, resultBitmap);
           	   }
           }
 		   
	   	}
    	// Frees the native Mats and the contour list. Only the bitmap is returned.
    	MatBitmapConverter.releaseMats(srcMat, dilatedMat, cardHierarchy, cardContours);
    	return resultBitmap;
    }
    /**
     * Finds outer contours of srcBitmap and blanks those that touch the right or bottom edge or
     * match the shared or channel rules. Returns null only for a null srcBitmap.
     */
    public Bitmap eraseBorderNoise(Bitmap srcBitmap, String strType)
    {
 	   if( srcBitmap == null)
	   {
		   return null;
 	   }
	   Mat srcMat = MatBitmapConverter.toMat(srcBitmap);	   
	   Mat erodeMat =  srcMat.clone();	 
	   // Child_Xl channels erode through the native helper. Other channels convert to gray and
	   // invert, so dark marks become the nonzero foreground that findContours traces.
	   if(this.channelName.contains("Child_Xl"))
	   {
	      this.cvUtil.jniImageCardErode(erodeMat.getNativeObjAddr(), erodeMat.getNativeObjAddr(), 1.0, 1.0);	  	        	
	   }
	   else
	   {
		   Imgproc.cvtColor(erodeMat, erodeMat, Imgproc.COLOR_BGR2GRAY);
           Core.bitwise_not(erodeMat, erodeMat);
	   }	   
	   List<MatOfPoint> cardContours = new ArrayList<>();
	   Mat cardHierarchy = new Mat();
	   Imgproc.findContours(erodeMat, cardContours, cardHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
 
	   int cardIdx = 0;
	   // Blanking starts from srcBitmap itself, and each pass replaces resultBitmap, so blanks
	   // accumulate.
	   Bitmap resultBitmap = srcBitmap;
 	   for (MatOfPoint contour : cardContours)
 	   {
            if(resultBitmap != null)
            {
 	        	cardIdx++;
 	        	int h  = 0;
  		        Imgproc.moments(contour);
 	            Rect rect = Imgproc.boundingRect(cardContours.get(cardIdx-1));   	
 	            // c2 marks rects that reach the bitmap's right edge or span its full height. It
 	            // forces blanking below whatever h holds.
 	            boolean c2 = ((rect.x+rect.width) == resultBitmap.getWidth() || rect.height == resultBitmap.getHeight());
 	            // c4 needs both parts: rect.x beyond 80*MyApp.scale (160 at scale 2), and c1, e.g.
 	            // rect.height under 21.05 when erodeMat.rows() is 40.
 	            boolean c6 = (rect.x > (MyApp.scale*80));
 	            boolean c1 =  (rect.width < 2) || (rect.height < (erodeMat.rows()/1.9));
 	            boolean c4 = (c6 && c1);
 	            // c5 flags contours starting below rows/1.2 that are under 3*MyApp.scale in either
 	            // dimension. With 60 rows and scale 2, that means rect.y over 50 with a side under
 	            // 6.
 	            boolean c5 = rect.y > (erodeMat.rows()/1.2)  && ((rect.width < (MyApp.scale*3)) || (rect.height < (MyApp.scale*3)));
 	            // c0 flags slivers narrower than 2, shorter than 7, or wider than 80*MyApp.scale
 	            // (160 at scale 2).
 	            boolean c0 = (rect.width < 2) || (rect.height < 7) || (rect.width > (MyApp.scale*80));
 	            boolean c3 =  (c5 || c4 || c0);//删除黑块的判断条件   	       
           	    if(c3)
           	    {
           	    	h = 1;
 	            }  		   
  	          
           	   // Only the first matching channel branch runs. Each branch can only set h to 1, so
           	   // a contour flagged by the shared rules stays flagged.
           	   if(this.channelName.contains("Child_GgDdzWx_"))
           	   {
           		    // Only the first range is parenthesized, but both forms bound rect.x on each
           		    // side. At scale 2 the ranges are 46 to 80 and 116 to 152, exclusive.
           		    boolean c15 =(rect.x > (MyApp.scale*23) && rect.x < (MyApp.scale*40)) || (rect.x > (MyApp.scale*58)) && (rect.x < (MyApp.scale*76));
 	                // c16 flags contours that start below rows/1.4 and reach the bottom row.
 	                boolean c16 = (rect.y > (erodeMat.rows()/1.4) && (rect.y + rect.height) == erodeMat.rows());
             		if(c15)
 	        		{
 	        		   h = 1;
 	        		}
             		
                    if(h==0 && c16)
 	        		{
 	                   h = 1;
 	            	}
 	       		}                 
               else if (this.channelName.contains("Child_TtDdz2Service"))
               {
            	  // The non-short-circuit | binds tighter than &&, so the rect.x range of 16 to 28
            	  // times MyApp.scale also needs the contour to reach the bottom row. A
            	  // bottom-touching rect qualifies by being wider than 20*scale below rows/2,
            	  // wider than 24*scale below rows/2.6, or lying in that x range.
            	  boolean c17 = ( (rect.y  + rect.height) == erodeMat.rows() && ((rect.y > (erodeMat.rows()/2) && rect.width > (MyApp.scale*20))  | ((rect.y > (erodeMat.rows()/2.6) && rect.width > (MyApp.scale*24))))  |  ((rect.x  > (MyApp.scale*16)) && (rect.x < (MyApp.scale*28))));
                  if(c17)
                  {
               	     h = 1; 
                  }     
               }
               else if (this.channelName.contains("Child_Cyddz"))
               {
            	  // c18 flags narrow bottom-touching contours, under 10*MyApp.scale wide, that
            	  // start below rows/2.2.
            	  boolean c18 = ( (rect.y  + rect.height) == erodeMat.rows() && (rect.y > (erodeMat.rows()/2.2) && rect.width < (MyApp.scale*10)));
                  if(c18)
                  {
               	     h = 1; 
                  }   
               }
               else if (this.channelName.contains("Child_Rrytmj_Service"))
               {
            	  // A contour starting at column 0 is flagged on its own. Otherwise it must reach
            	  // the bottom row and be wider than 21*scale or shorter than 10*scale.
            	  boolean c19 = (rect.x == 0) | (((rect.y  + rect.height) == erodeMat.rows() && (rect.width > (MyApp.scale*21) || (rect.height < (MyApp.scale*10)))));
                  if(c19)
                  {
               	     h = 1; 
                  }   
               }
               else if (channelName.contains("Child_Dymj_DdzService"))
               {
            	   // On this channel a rect whose right end reaches erodeMat.cols() is also blanked.
            	   // Images wider than 100*MyApp.scale also lose short contours that start past
            	   // 90*MyApp.scale.
            	   boolean c20 = (rect.x > (MyApp.scale*18) && rect.x < (MyApp.scale*33)) || (rect.x > (MyApp.scale*52) && rect.x < (MyApp.scale*68)) || ((rect.x + rect.width) == erodeMat.cols());
                   if(c20)
                   {
              	       h = 1; 
                   } 
              	   else if (erodeMat.cols() > (MyApp.scale*100) && rect.x > (MyApp.scale*90))
            	   {
            		   if(rect.height < (MyApp.scale*27))
            		   {
            			   h = 1; 
            		   } 
            	   }
               }  
               else if (this.channelName.contains("Child_Ywpq_DdzService"))
               {
            	  boolean c21 = ( (rect.y  + rect.height) == erodeMat.rows() && (rect.height < erodeMat.rows()/2));
                  if(c21)
                  {
               	     h = 1; 
                  }   
               }  
               else if (this.channelName.contains("Child_hlmjyq_"))
               {
            	  boolean c22 = ((rect.height + rect.y) == erodeMat.rows());
                  if(c22)
                  {
               	     h = 1; 
                  }   
               }
               else if (this.channelName.contains("Child_Hhddz_DdzService"))
               {
            	  // c23 needs the contour to reach the bottom row and to start either between 27
            	  // and 49 times MyApp.scale or past 120 times MyApp.scale.
            	  boolean c23 = ((rect.x > (MyApp.scale*27) && rect.x < (MyApp.scale*49)) || rect.x > (MyApp.scale*120)) && ((rect.height + rect.y) == erodeMat.rows());
                  if(c23)
                  {
               	     h = 1; 
                  }   
               }
               
               // h is 0 or 1, so this blanks when a rule set h or when the rect touches an edge
               // through c2.
               if((h==1 |  c2 ) && resultBitmap != null)
               {
                   // Bitmap.copy with mutable true gives a fresh bitmap for blankRegion to work
                   // on. Its result becomes the next resultBitmap.
                   Bitmap tempBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
                   // A tall rect on this channel that ends at the right edge, taller than
                   // rows/1.5, is blanked in four pieces around a centre column wid pixels in,
                   // instead of as one block. At scale 2, wid is 40. The first piece is cols - x -
                   // 2 wide and 56 rows shorter than the rect.
                   if(this.channelName.contains("Child_Hljjxyx_DdzService") && ((rect.x+rect.width) == (srcMat.cols())) && rect.height > (erodeMat.rows()/1.5))
                   {
                       int wid = (int)(MyApp.scale*20);
                       tempBitmap = this.cropper.blankRegion(rect.x+2, rect.y, srcMat.cols() - rect.x-2,  rect.height - (int)(MyApp.scale*28), tempBitmap);
                	   tempBitmap = this.cropper.blankRegion(rect.x+wid - 3, rect.y, srcMat.cols() - rect.x - wid + 6,  rect.height/2, tempBitmap);
                	   tempBitmap = this.cropper.blankRegion(rect.x+wid - 4, rect.y + rect.height/2 - 2, 6, 5, tempBitmap);//中间空洞上
                	   tempBitmap = this.cropper.blankRegion(rect.x+wid + 1, rect.y + rect.height/2 - 3, srcMat.cols() - rect.x - wid, rect.height/2 + 5, tempBitmap);//中间空洞下
                   }
                   else
                   {
                       tempBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, tempBitmap);//普通块抠去
                   }
            	   resultBitmap = tempBitmap;
 	           }
 	        }
  		}
  		
		MatBitmapConverter.releaseMats(srcMat, erodeMat, cardHierarchy, cardContours);
		return resultBitmap;
 	}	   
	/**
	 * Blanks channel-specific strips, checks the size, binarizes with nThr_h and optionally erases
	 * border noise. bIsqh then picks a top strip to blank and a contour pass, and the result goes
	 * through recognizeCardAlt. Returns "" when the image is 14 pixels or smaller on either side,
	 * when the cleaned bitmap is null, or when any exception is caught.
	 */
	public String recognizeCardText(Bitmap srcBitmap, String strType, int nThr_h, int bWhiteChar, int bThren,int PSM, double x_gao, int bIsqh)
	{
		String retStr = "";
		try
		{
			Bitmap tempBitmap = null;		
			// Each chained blankRegion call takes the previous result. For Child_Xymj_, a 17-wide
			// strip starting 18 pixels from the right edge and 11*MyApp.scale tall is blanked.
			if(channelName.contains("Child_Xymj_"))
			{					
				tempBitmap = this.cropper.blankRegion(srcBitmap.getWidth() - 18, 0, 17, (int)(11*MyApp.scale), srcBitmap);	
			}
			else if(channelName.contains("Child_Xdqp"))
			{					
				tempBitmap = this.cropper.blankRegion(srcBitmap.getWidth() - (int)(18*MyApp.scale),  1, (int)(18*MyApp.scale), (int)(7*MyApp.scale), srcBitmap);
				tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - (int)(16*MyApp.scale), 1, (int)(16*MyApp.scale), (int)(8*MyApp.scale), tempBitmap);				
			}
			else if(channelName.contains("Child_Rrytmj_Service"))
			{					
				tempBitmap = this.cropper.blankRegion(0, 0, srcBitmap.getWidth() - 1 , 1, srcBitmap);	
			}
			else if(channelName.contains("Child_Wl_SdyService"))
			{
				tempBitmap = this.cropper.blankRegion(srcBitmap.getWidth() - (int)(16*MyApp.scale), 0, (int)(15*MyApp.scale),  (int)(7*MyApp.scale), srcBitmap);		
				tempBitmap =  this.cropper.blankRegion(tempBitmap.getWidth() - (int)(10*MyApp.scale), (int)(7*MyApp.scale), (int)(8*MyApp.scale), (int)(10*MyApp.scale), tempBitmap);					
			}
			else if(channelName.contains("Child_Wl_LfDdzService") || channelName.contains("Child_WlDdzService"))
			{
				tempBitmap = this.cropper.blankRegion(srcBitmap.getWidth() - (int)(15*MyApp.scale), 2,  (int)(15*MyApp.scale), (int)(8*MyApp.scale), srcBitmap);		    
			}
			else if(channelName.contains("Child_Jzyl_DdzService"))
			{
				// The Jzyl blank applies only to images wider than 60*MyApp.scale (120 at scale
				// 2). It covers a 10*scale-wide band from x = 22*scale down the lower half, h - 2
				// rows tall.
				if(srcBitmap.getWidth() > (60*MyApp.scale))
				{
			        int h = srcBitmap.getHeight()/2;		        
					tempBitmap = this.cropper.blankRegion((int)(22*MyApp.scale), h, (int)(10*MyApp.scale), h - 2, srcBitmap);	
				}
				else
				{
					tempBitmap = srcBitmap;
				}
			}			
			else if(channelName.contains("Child_Xkele_DdzService"))
			{
				tempBitmap = this.cropper.blankRegion(srcBitmap.getWidth() - 16 , 0, 10, 2, srcBitmap);	
				tempBitmap = this.cropper.blankRegion(0, 0, 6, 1, tempBitmap);					
			}
			else
			{
	 		   tempBitmap = srcBitmap;
			}
		
		    int cy_right = tempBitmap.getWidth();
		    // Both sides must exceed 14 pixels. Otherwise the sizes are logged and retStr stays
		    // "".
		    if(cy_right > 14 && tempBitmap.getHeight() > 14)
		    {		    		   
				if(this.channelName.contains("Child_GgDdzWx_"))
			    {
					int tempI = (int)(14* MyApp.scale);
					int dy = (int)(4* MyApp.scale);
					// The right tempI columns of the top half are blanked, then a 2-row strip at
					// dy, shifted 6 pixels further left.
					tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - tempI, 0, tempI-1, tempBitmap.getHeight()/2, tempBitmap);	

					tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - tempI - 6, dy, tempI-1, 2, tempBitmap);	
				}              
	        
				Bitmap tempBitmap_1 = this.imagePreprocessor.binarize( tempBitmap, nThr_h);	    
				// enableFilter is false only for the two channels the constructor checks.
				if(this.enableFilter)
				{
					tempBitmap_1 = eraseBorderNoise(tempBitmap_1, "out");
				}
				
				Bitmap tempBitmap_2 = tempBitmap_1;
				// A null here skips OCR, and retStr stays "".
				if(tempBitmap_2 != null)
				{
	    		    // bIsqh sets the top strip blanked before the contour pass. Value 1 blanks 3
	    		    // rows over width-1 and value 2 blanks 1 full-width row. Value 4 blanks 3
	    		    // full-width rows, and values 3 and 5 blank nothing. Any other value blanks 2
	    		    // rows over width-1 and uses dilateCardContours instead of
	    		    // processCardContours.
	    		    switch (bIsqh)
	    		    {
		    		    case 1:
	    			    {
							Bitmap tempBitmap_3 = this.cropper.blankRegion(0, 0, tempBitmap_1.getWidth() - 1 , 3, tempBitmap_1);
							tempBitmap_2 = processCardContours(tempBitmap_3, tempBitmap_3, strType, x_gao);						
	    				    break;
	    			    }    			
	    			    case 2:
	    			    {	
							Bitmap tempBitmap_3 = this.cropper.blankRegion(0, 0, tempBitmap_1.getWidth(), 1, tempBitmap_1);
							tempBitmap_2 = processCardContours(tempBitmap_3, tempBitmap_3, strType, x_gao);				
							break;
	    			    }    	    			
	    			    case 3:
	    			    {				
							tempBitmap_2 = processCardContours(tempBitmap_1, tempBitmap_1, strType, x_gao);				   
						    break;
	    			    }    		                		                                    		 				
	    			    case 4:
	    		    	{ 
							Bitmap tempBitmap_3 = this.cropper.blankRegion(0, 0, tempBitmap_1.getWidth(), 3, tempBitmap_1);
							tempBitmap_2 = processCardContours(tempBitmap_3, tempBitmap_3, strType, x_gao);								    
				            break;
	    		    	}
	    			    case 5:
	    		    	{ 				
	    	    			tempBitmap_2 = processCardContours(tempBitmap_1, tempBitmap_1, strType, x_gao);					    
				            break;
	    		    	}
	    			    default: 
	    			    {
							Bitmap tempBitmap_3 = this.cropper.blankRegion(0, 0, tempBitmap_1.getWidth() - 1 , 2, tempBitmap_1);
							tempBitmap_2 = dilateCardContours(tempBitmap_3, tempBitmap_3, strType, x_gao);				    	  
	    			    }
	    			}							
					// recognizeCardAlt also receives bIsqh, so the same code drives both
					// preprocessing and recognition.
					String  strCardHuase_temp_erode1 = this.cropper.recognizeCardAlt(tempBitmap_2, strType, bWhiteChar, bThren, PSM, bIsqh);
					strCardHuase_temp_erode1 = strCardHuase_temp_erode1.replace(" ", "");
					retStr = strCardHuase_temp_erode1;	    			
				}	
				// 回收的是处理后的图片
				tempBitmap = tempBitmap_2;
			}	    
		    else
		    {
		  	  Log.e("OCR","cy_right="+cy_right+"，w="+tempBitmap.getWidth()+"，h="+tempBitmap.getHeight());
		    }
		    // tempBitmap was pointed at the processed bitmap when that branch ran, so that bitmap
		    // is recycled. Otherwise the pre-blanked input is recycled.
		    tempBitmap.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		return retStr;
	}	
	/**
	 * Blanks thin top strips and, when isAutoScan is 0, finds a right bound sp_right from pixel
	 * scans; otherwise sp_right is the full width. Processing continues only when sp_right exceeds
	 * 400 and the height exceeds 20. The image is then cropped, binarized, cleaned by
	 * eraseNoiseContours and passed through a contour pass before recognizeCardAlt. Returns ""
	 * when that gate fails or an exception is caught.
	 */
	public String recognizeSpText(Bitmap srcBitmap, String strType, int nThr_h, int bWhiteChar, int bThren,int PSM, double x_gao, int bIsqh, int isAutoScan)
	{
		String retStr = "";
		try
		{
			Bitmap tempBitmap = null, tempBitmap_1 = null;
		    // Every branch blanks some top strip, and the else branch blanks a 70x2 top-left
		    // strip.
		    if(channelName.contains("Child_GgDdzWx_"))
		    {
	     	   tempBitmap = this.cropper.blankRegion(0, 0, 60, 2, srcBitmap);	
	    	   tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - 40, 0, 40, 2, tempBitmap);	
		    }
		    else if(channelName.contains("Child_Xymj_"))
		    {
			   tempBitmap = this.cropper.blankRegion(0, 0, 20, 2, srcBitmap);	
	           tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - 100, 0, 100, 2, tempBitmap);	    	   
		    }
		    else if(channelName.contains("Child_Kele_DdzService"))
		    {		
			   tempBitmap = this.cropper.blankRegion(0, 0, (int)(50*MyApp.scale), (int)(2*MyApp.scale), srcBitmap);	
               // findLeftEdge is called with threshold 110. A result below 110*MyApp.scale
               // triggers four more blanked regions across the top.
               int leftX = this.cropper.findLeftEdge( tempBitmap, (int) (110));
               if(leftX < (110*MyApp.scale) )             
               {
                     tempBitmap = this.cropper.blankRegion(0, 0, (int)(50*MyApp.scale), (int)(6*MyApp.scale), tempBitmap);
			         tempBitmap = this.cropper.blankRegion((int)(45*MyApp.scale), 0, (int)(160*MyApp.scale), (int)(9*MyApp.scale), tempBitmap);
                     tempBitmap = this.cropper.blankRegion((int)(50*MyApp.scale), 0, (int)(30*MyApp.scale), (int)(26*MyApp.scale), tempBitmap);
		             tempBitmap = this.cropper.blankRegion((int)(120*MyApp.scale), 0, (int)(32*MyApp.scale), (int)(26*MyApp.scale), tempBitmap);
               }		    	
			}
		    else if(channelName.contains("Child_Wl_"))
		    {
			    tempBitmap = this.cropper.blankRegion(0, 0, 40, 2, srcBitmap);				 
	            tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - 40, 0, 40, 2, tempBitmap);	
		    }
		    else if(channelName.contains("Child_Ywpq_DdzService"))
		    {
			    tempBitmap = this.cropper.blankRegion(0, 0, 300, 2, srcBitmap);
	            tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth()/2 - 40, 0, 100, 2, tempBitmap);	
		    }
		    else if(channelName.contains("Child_Y17mj_DdzService"))
		    {
			    tempBitmap = this.cropper.blankRegion(0, 0, 40, 2, srcBitmap);
	            tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - 40, 0, 20, 2, tempBitmap);	
		    }
		    else if(channelName.contains("Child_JjWx_DdzService"))
		    {
			    tempBitmap = this.cropper.blankRegion(0, 0, 50, 2, srcBitmap);	
		    }
		    else if(channelName.contains("Child_Xkele_DdzService"))
		    {
			    tempBitmap = this.cropper.blankRegion(0, 0, 70, 2, srcBitmap);	
	            tempBitmap = this.cropper.blankRegion(tempBitmap.getWidth() - 100, 0, 80, 2, tempBitmap);	    
		    }
		    else
		    {
			   tempBitmap = this.cropper.blankRegion(0, 0, 70, 2, srcBitmap);
		    }   
		    int sp_right = 0;
		    int sp_left = 0;	
		    // In manual mode the scan threshold defaults to 110, and some channels lower it to
		    // between 70 and 100.
		    if (isAutoScan == 0)
		    {				
			    int colorThreshold = 110; 
			    if(channelName.contains("Child_bflnyxDdz"))
			    {
			    	colorThreshold = 90;
			    }
			    else if(channelName.contains("Child_Xlsxmj_Ddz") || channelName.contains("Child_Qmnmgmj_Ddz"))
			    {
			    	colorThreshold = 90;
			    }	
			    else if(channelName.contains("Child_Laijj_"))
			    {
			    	colorThreshold = 100;
			    }		
			    else if(channelName.contains("Child_Rrytmj_Service"))
			    {
			    	colorThreshold = 70;
			    }				    
			    else if(channelName.contains("Child_Dymj_DdzService") || channelName.contains("Child_Jzyl_DdzService") || channelName.contains("Child_Y17mj_DdzService"))
			    {
			    	colorThreshold = 80;
			    }			    
				
	     		sp_right = this.cropper.findLeftEdge(tempBitmap, colorThreshold);
				// bFindEnd first needs sp_right under 150. JjWx then needs it under 100, and every
				// other channel keeps it only if the name contains "Child_Jj_". A channel without
				// that substring and an sp_right of 120 keeps 120, so the 400 gate below fails.
				boolean bFindEnd = sp_right < 150;
	            if(bFindEnd)
	            {
		            if(channelName.contains("Child_JjWx_DdzService"))
		            {	 
			            bFindEnd = sp_right < 100;
		            }   
		            else
		            {	       	
		            	bFindEnd = channelName.contains("Child_Jj_");
		            }
	            }			    
			    
				int sp_top = this.cropper.findTopEdge(tempBitmap, colorThreshold, 0);
			   
				// A negative top edge is clamped to row 0 before it is used as a row index.
				if(sp_top < 0)
				{
			   		sp_top = 0;
				}
			    
			    if(bFindEnd)
			    {
					// sp_left becomes 1 when the top edge is at row 3 or lower down; otherwise it
					// becomes the pre-offset sp_right. sp_right then gains 35 with a floor of 150,
					// e.g. 40 goes to 75 and then 150, before the row scan at sp_top refines it.
					sp_left = (sp_top >= 3) ? 1 : sp_right;
					sp_right += 35;
					if(sp_right < 150)//最低要150像素
					{
					    sp_right = 150;					
					}
					
				    sp_right = this.cropper.findLeftEdgeInRow(tempBitmap, colorThreshold, sp_right, sp_top);
	            }	
		    }
		    else
		    {
		    	// Auto-scan uses the full width and leaves sp_left at 0.
		    	sp_right = tempBitmap.getWidth();
		    }
		    if(sp_right > 400 && tempBitmap.getHeight() > 20)
		    {
		    	// Only an sp_left above 1 moves the crop start. The value 1 set above crops from
		    	// column 0, as the default does.
		    	if(sp_left > 1)
		    	{
		    		tempBitmap_1 = this.imagePreprocessor.binarize(this.imageCropHelper.cropRect(tempBitmap, sp_left, 0, sp_right, tempBitmap.getHeight()), nThr_h);
		    	}
		    	else
		    	{
		    		tempBitmap_1 = this.imagePreprocessor.binarize(this.imageCropHelper.cropRect(tempBitmap, 0, 0, sp_right, tempBitmap.getHeight()), nThr_h);
		    	}
				// The sp path always uses eraseNoiseContours, whatever enableFilter holds.
				tempBitmap_1 = eraseNoiseContours(tempBitmap_1, strType);
				Bitmap tempBitmap_2 = null;		
				// Only bIsqh 1 selects processCardContours. Every other value uses
				// dilateCardContours.
				if(bIsqh == 1)
				{
					tempBitmap_2 = processCardContours(tempBitmap_1, tempBitmap_1, strType, x_gao);
				}
				else
				{					
					tempBitmap_2 = dilateCardContours(tempBitmap_1, tempBitmap_1, strType, x_gao);
				}
		  		String  strSp_temp_erode = this.cropper.recognizeCardAlt(tempBitmap_2, strType, bWhiteChar, bThren, PSM, bIsqh);
		  		retStr = strSp_temp_erode.replace(" ", "");
		  		// 回收的是处理后的图片
		  		tempBitmap = tempBitmap_2;
		    }	    
		    else
		    {
		  		Log.e("OCR_2","sp_right="+sp_right+"，ImgW="+tempBitmap.getWidth());
		  		Logger.writeLog("SpcheckErr：sp_right="+sp_right+"，ImgW="+tempBitmap.getWidth());
		    }
		    // Recycles the processed bitmap when the gate passed. Otherwise it recycles the
		    // pre-blanked bitmap.
		    tempBitmap.recycle();
		}
		catch (Exception e)
		{
	  		e.printStackTrace();  	   			
  		}
	
		return retStr;
	}
  
    /**
     * Dilates with dilateKernel for every channel. It then blanks any contour with rect.width < 4,
     * rect.height < dilatedMat.rows()/3.5, rect.height equal to rows(), or rect.height < rows()/2 with rect.width < 7. E.g.
     * with rows() 70, any rect.height under 20 is blanked. Returns null only for a null srcBitmap.
     */
    public Bitmap dilateCardContours(Bitmap srcBitmap, Bitmap dstBitmap, String strType, double x_gao)
    {
	   long lastTimeNum = System.currentTimeMillis();
	   if(srcBitmap == null)
	   {
		   return null;
	   }
	   Mat srcMat = MatBitmapConverter.toMat(srcBitmap);
	   Mat dilatedMat = srcMat.clone();
       // Dilates in place with dilateKernel. The channel and strType do not change the kernel
       // here.
       this.cvUtil.jniImageCardDilate(dilatedMat.getNativeObjAddr(), dilatedMat.getNativeObjAddr(), this.dilateKernel, x_gao);
	   List<MatOfPoint> cardContours = new ArrayList<>();
	   Mat cardHierarchy = new Mat();
	   Imgproc.findContours(dilatedMat, cardContours, cardHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
	   Bitmap resultBitmap = dstBitmap;
	   int cardIdx = 0;
	   for (MatOfPoint contour : cardContours)
	   {
		   cardIdx++;
           Imgproc.drawContours(srcMat, cardContours, -1, new Scalar(0,255,0), 1);
           Moments contourMoments = Imgproc.moments(contour);
           double m01  = contourMoments.m01;
           double m00 = contourMoments.m00;	
		   Rect rect = Imgproc.boundingRect(cardContours.get(cardIdx-1));
		   boolean c0 = (rect.width < 4) ||(rect.height < (dilatedMat.rows()/3.5));
	       // With 70 rows, c1 blanks a 30-high, 6-wide contour because 30 is below 35 and 6 is
	       // below 7, even though c0 passes it.
	       boolean c1 = rect.height < (dilatedMat.rows()/2) && rect.width < 7 ;
		   boolean c2 = rect.height == (dilatedMat.rows());
           if (c0 || c1 || c2)
           {	  	 
	           resultBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, resultBitmap);
           }
 
	    }
    	MatBitmapConverter.releaseMats(srcMat, dilatedMat, cardHierarchy, cardContours);
    	return resultBitmap;
    }
    
    /**
     * Uses the same shared conditions as eraseBorderNoise, except that c6 uses a rect.x threshold
     * of 100*MyApp.scale instead of 80. The channel rules differ.
     */
    public Bitmap eraseNoiseContours(Bitmap srcBitmap, String strType)
    {
	   if( srcBitmap == null)
	   {
		   return null;
 	   }
	   Mat srcMat = MatBitmapConverter.toMat(srcBitmap);
 
	   Mat erodeMat =  srcMat.clone();	    
	   if(this.channelName.contains("Child_Xl"))
	   {
	       this.cvUtil.jniImageCardErode(erodeMat.getNativeObjAddr(), erodeMat.getNativeObjAddr(), 1.0, 1.0);
	   }
	   else 
	   {
		   Imgproc.cvtColor(erodeMat, erodeMat, Imgproc.COLOR_BGR2GRAY);
           Core.bitwise_not(erodeMat, erodeMat);
	   }
	
	   List<MatOfPoint> cardContours = new ArrayList<>();
	   Mat cardHierarchy = new Mat();
	   Imgproc.findContours(erodeMat, cardContours, cardHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
 
	   int cardIdx = 0;
	   Bitmap resultBitmap = srcBitmap;

	   for (MatOfPoint contour : cardContours)
	   {
          if(resultBitmap != null)
          {
 	           cardIdx++;
 	           int h =0;

  		       Imgproc.moments(contour);
 	           Rect rect = Imgproc.boundingRect(cardContours.get(cardIdx-1));   	
 	           boolean c2 = ((rect.x+rect.width) == resultBitmap.getWidth() || rect.height == resultBitmap.getHeight());
 	           boolean c6 = (rect.x > (MyApp.scale*100));
 	           boolean c1 =  (rect.width < 2) || (rect.height < (erodeMat.rows()/1.9));
 	           boolean c4 = ( c6 && c1);
 	           boolean c5 = rect.y > (erodeMat.rows()/1.2)  && ((rect.width < (MyApp.scale*3)) || (rect.height < (MyApp.scale*3)));
 	           boolean c0 = (rect.width < 2) || (rect.height < 7) || (rect.width > (MyApp.scale*80));
 	           boolean c3 =  (c5 || c4 || c0);
           	   // h starts from the shared rules. The Dymj and Xianyi checks below run before the
           	   // channel chain and only when h is still 0.
           	   h = (c3) ?  1 : 0;

           	   // For Child_Dymj_, h becomes 1 only for bottom-touching contours shorter than
           	   // rows/5 in integer division. With 52 rows, that means under 10.
           	   boolean c12 = (h==0) && (channelName.contains("Child_Dymj_"));
             	  if(c12)
             	  {
                       boolean c13 = rect.height + rect.y == erodeMat.rows();
             		   boolean c14 = rect.height < erodeMat.rows()/5;
             		   h = (c13 && Boolean.valueOf(c14)) ?  1 : 0;
             	   }	 
           	       // For this channel h becomes 1 for a contour starting at column 0, since a
           	       // bounding rect has positive width.
           	       boolean c28 = (h==0) && (channelName.contains("C_Xianyi_DdzService"));
            	   if(c28)
            	   {
         		      boolean c27 = (rect.x == 0) || ((rect.x + rect.width) == 0);
                      h = ( c27) ?  1 : 0;
            	   }	 
           			   	  
           	   // The first matching branch in this chain runs. Each keeps an h of 1 and adds its
           	   // own rule.
           	   if(this.channelName.contains("Child_GgDdzWx_"))
           	   {
           		   boolean c15 = (rect.x > (MyApp.scale*42) && rect.x < (MyApp.scale*57)) || (rect.x > (MyApp.scale*96)) && (rect.x < (MyApp.scale*112)) ;
            	   if(h == 1 || c15)
            	   {
            		   h = 1; 
            	   }	 
           		}
               else if (this.channelName.contains("Child_TtDdz2Service"))
               {
            	  // | binds tighter than ||, so any one of the three terms flags the contour.
            	  // Those are the two rect.x ranges, or a bottom-touching rect left of 124*scale
            	  // and taller than rows/2.
            	  boolean c17 = ( (rect.x > (MyApp.scale*30) && rect.x < (MyApp.scale*52))  | ((rect.x  > (MyApp.scale*82)  && rect.x < (MyApp.scale*110))) ||  ((rect.y  + rect.height) == erodeMat.rows() && rect.x < (MyApp.scale*124) && rect.height > (erodeMat.rows()/2))  );
            	  
            	  if(h == 1 || c17)
                  {
               	     h = 1; 
                  }     
               }		  
               else if (this.channelName.contains("Child_Cyddz"))
               {
            	  boolean c18 = ( (rect.y  + rect.height) == erodeMat.rows() && (rect.x < (MyApp.scale*160)) && rect.y > (erodeMat.rows()/2.2) && rect.width < (MyApp.scale*16));
            	  if(h == 1 || c18)
                  {
               	     h = 1; 
                  }   
               }                  
               else if (this.channelName.contains("Child_Ywpq_DdzService"))
               {
            	  // The parenthesized bottom-touching term is ORed with the height term, so any
            	  // contour under 20*MyApp.scale tall is flagged, wherever it sits.
            	  boolean c19 = ( (rect.y  + rect.height) == erodeMat.rows() && (rect.height < erodeMat.rows()/1.5)) | (rect.height < (MyApp.scale*20));
            	  if(h == 1 || c19)
                  {
               	     h = 1;                 	 
                  }   
               }     
               else if (this.channelName.contains("Child_Qhqphn_DdzService"))
               {
            	  // c20 flags bottom-touching contours taller than rows/1.5 or shorter than
            	  // 20*MyApp.scale.
            	  boolean c20 = ( (rect.y  + rect.height) == erodeMat.rows() && ((rect.height > erodeMat.rows()/1.5) ||(rect.height < (MyApp.scale*20))));
            	  if(h == 1 || c20)
                  {
               	     h = 1; 
                  }   
               } 
               else if (this.channelName.contains("Child_hlmjyq_"))
               {
            	  // c21 alone blanks any contour whose rect.y + rect.height equals erodeMat.rows(). c23
            	  // needs rect.height below 34*MyApp.scale plus one further bound. An h already set to
            	  // 1 is kept.
            	  boolean c21 = ((rect.y  + rect.height) == erodeMat.rows()),
            	   c22 =  (rect.height < (MyApp.scale*34)) ;
            	  // At scale 2, c22 means a height under 68. c23 then holds for a width over 36 or
            	  // under 12, a height under 20, or a height between 48 and 66 exclusive.
            	  boolean c23 = (c22 && ((rect.width > (MyApp.scale*18)) || (rect.width < (MyApp.scale*6)))) || (c22 && (rect.height < (MyApp.scale*10))) || (c22 && (rect.height < (MyApp.scale*33)) && (rect.height > (MyApp.scale*24)));
            	  if( c21 || c23)
                  {
               	     h = 1; 
                  } 
               }                      
               else if (this.channelName.contains("Child_Qhqphn_DdzService"))
               {
            	  boolean c29 = ( (rect.height + rect.y) == erodeMat.rows() && (rect.height < (MyApp.scale*22)));
                  if(h == 1 || c29)
                  {
               	     h = 1; 
                  }   
               }           	  
               else if (this.channelName.contains("Child_Jj_DdzService"))
               {
            	 // On this channel a contour starting at column 0 is flagged.
            	 boolean c24 = (rect.x == 0);
            	  if( h == 1 || c24)
                  {
               	     h = 1; 
                  }   
               }
               else if (this.channelName.contains("Child_Wl_LfDdzService"))
               {
            	  // On this channel any contour shorter than 20*MyApp.scale is flagged.
            	  boolean c30 = (rect.height < (MyApp.scale*20));
                  if(h == 1 || c30)
                  {
               	      h = 1; 
                  }   
               }
               else if (this.channelName.contains("Child_JjWx_DdzService"))
               {
            	   // If rect.x is below 260*MyApp.scale, a contour is blanked for rect.height under
            	   // rows()/3 or rect.y of 0. Otherwise it is blanked for rect.y between rows()/5 and
            	   // rows()/2.4, e.g. 12 to 25 when rows() is 60.
            	   boolean c25 = (rect.x == 0) || (rect.height < (MyApp.scale*18));
            	   
            	   // c25 flags contours at column 0 or shorter than 18*MyApp.scale before the
            	   // position tests below.
            	   if(c25)
            	   {
                       h = 1;
            	   }
            	   else
            	   {
            		   if(rect.x < (MyApp.scale*260))
            		   {
            			   if(rect.height < (erodeMat.rows()/3))
            			   {
            				   h = 1;                     					   
            			   }
            			   
            			   if(rect.y == 0)
            			   {
            				   h = 1;                   
            			   }
            		   }             		   
            		   else
            		   {
            			   if(rect.y > (erodeMat.rows()/5) && rect.y < (erodeMat.rows()/2.4))
            			   {
            				   h = 1;                   					   
            			   }
            		   }
            	   }
               }   
                                           
              // Edge-touching rects from c2 are blanked as well. Each blank works on a fresh
              // mutable copy, and its result becomes the next resultBitmap.
              if((h==1 |  c2 ) && resultBitmap != null)
              {
                  Bitmap tempBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);                 
            	  resultBitmap = this.cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, tempBitmap);
              }
           	    
           }

	   }

		// Frees the native Mats and contours. The bitmap with the accumulated blanks is returned.
		MatBitmapConverter.releaseMats(srcMat, erodeMat, cardHierarchy, cardContours);
		return resultBitmap;
	}	
}
