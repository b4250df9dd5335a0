/*
 * Cleans a binarized card image for OCR and returns the recognized text. recognize and
 * recognizeSpRight binarize the input through CardRecognizer and run a border pass (removeBorders
 * or removeBordersAlt) that erases long lines and edge-touching contours. They then run a
 * character-box pass (filterCharBoxes or filterCharBoxesAlt) that dilates a copy, finds outer
 * contours and erases boxes that fail size tests, before recognizer.recognizeCode reads the
 * result. Every erasure goes through recognizer.clearRegion with a contour's bounding rectangle.
 * deviceModel, set once in the constructor, picks dilation sizes and extra erase rules by device
 * name.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr.tess.TesseractOcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/*
 * 去掉了边线和长线，去掉线以后，进行切割
 * 
 * 调取默认分辩方法的。
 * 
 */
public class CardOcr3
{
	private CopencvUtil opencvUtil;
	private Context context;

	private String deviceModel = "";
	/**
	 * Default dilation radius for the native dilate in both character-box passes; spDilateSize
	 * replaces it only for Child_BfedyDdz with an "sp" layout.
	 */
	private double dilateSize = 2;// 扩大单个像素
	private double spDilateSize = 3;

	private double zeroOffset=0;
	/**
	 * Cleared in the constructor for the two listed device names, which makes recognize skip
	 * removeBorders entirely.
	 */
	private boolean filterEnabled = true;

	private BitmapEdgeScanner cropUtil;
	private CardRecognizer bitmapScaler;
    private TesseractOcrEngine recognizer;
	
	/**
	 * 初始化
	 * 
	 */
	public CardOcr3(String dataPath, Context cont)
	{
		// Builds the OCR engine first; if it or any later step throws, the services are stopped
		// and fields not yet assigned stay null, with deviceModel left empty so every later name
		// check is false.
		try 
		{
			//加载字库
			recognizer = new TesseractOcrEngine(dataPath,cont);
			
			deviceModel = ServiceStopper2.getContextSimpleName(cont);
			context = cont;
			
			opencvUtil = new CopencvUtil();
			bitmapScaler=new CardRecognizer();
			cropUtil=new BitmapEdgeScanner();

			if (deviceModel.contains("Child_bflnyxDdzService") 
					|| deviceModel.contains("Child_BflyqpDdzService"))
			{
				filterEnabled  = false;
			}
			
			Logger.writeLog("tess init 0");
		} catch (Exception e1) 
		{
			Logger.writeLog("tessone 初始化出错:"+e1);
			e1.printStackTrace();
			ServiceStopper2.stopAllServices(cont);
		}
	

	}
	
	/**
	 * 对图像进行二次加强.
	 * 
	 * @param norOrSp
	 *            是否是单排结果
	 */
	public Bitmap filterCharBoxes(Bitmap mbitmaponeCut,Bitmap old0, String norOrSp,
			double topZero) 
	{
		long start = System.currentTimeMillis();

		// Returns null for null input; otherwise the dilated copy is used only to locate contours
		// while erasures go to old0, so a caller may pass the same bitmap twice, as recognize
		// does.
		if(mbitmaponeCut == null)
		{
			return null;
		}
		
        Mat mGrayOneCut = MatBitmapConverter.toMat(mbitmaponeCut);
        Mat dest = mGrayOneCut.clone();
   
		// Dilation radius by device and layout: Child_BfedyDdz with "sp" uses spDilateSize 3;
		// Child_Zhongzhi_ or Child_Qlmj_ use 3 without "sp" and 4 with it; Child_BfedyDdz without
		// "sp" uses 4; every other device uses dilateSize 2. This choice tests contains("sp"),
		// while the box test below tests equals("sp").
		boolean avtivityIsBfedy = false;
		avtivityIsBfedy = deviceModel.contains("Child_BfedyDdz");

		boolean avtivityIsZzqlmj = false;
		
		if (deviceModel.contains("Child_Zhongzhi_")
				|| deviceModel.contains("Child_Qlmj_"))
		{
			avtivityIsZzqlmj = true;
		}

		boolean avtivityBfedy = deviceModel.contains("Child_BfedyDdz");
        
   
        if(avtivityIsBfedy && norOrSp.contains("sp"))
        {
        	opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), spDilateSize, topZero);
        }
        else
        {
        	if (avtivityIsZzqlmj) {
        		if (!norOrSp.contains("sp")) {
        			opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), 3, topZero);
        		}
        		else
        		{
        			opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), 4, topZero);
        		}
        	} else {
        		if (avtivityBfedy) {

         			opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), 4, topZero);

        		
        		} else {
        			opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), dilateSize, topZero);

        		}

        	}	
        }
        
   

   
        
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat m = new Mat();

		
		// RETR_EXTERNAL keeps only outer contours, so holes inside a character are never tested or
		// erased on their own.
		Imgproc.findContours(dest, contours, m, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		
		Iterator<MatOfPoint> each1 = contours.iterator();
		int i = 0;
		Bitmap old = old0;
		
		while (each1.hasNext())
		{
			MatOfPoint wrapper = each1.next();
			// i counts iterations, so contours.get(i - 1) is the same contour as wrapper.
			i = i + 1;
			
			Imgproc.drawContours(mGrayOneCut, contours, -1, new Scalar(0,255,0),1);
			//每个点的面积
			Moments moments=Imgproc.moments(wrapper);
			//面积比例
			int centroidY=(int)(moments.m01/moments.m00);
			
			int dingzi = 0;
			int cc2=12;
			
			Rect r =Imgproc.boundingRect(contours.get(i - 1));
			
		
			// For the "sp" layout a box survives only if it is at least 13 wide and 7 tall, not
			// the full image height, and no wider than a sixth of the columns by integer division;
			// with 120 columns a 21-wide box is erased.
			if (norOrSp.equals("sp")) 
			{
				if (!(r.width >= 13 && r.height >= 7 
						&& r.height!=dest.rows()
						&& r.width <= dest.cols()
						/ 6))
				{
					dingzi = 1;
				}

				if (dingzi == 1)
				{
					old = recognizer.clearRegion(r.x, r.y,
							 r.width,r.height, old);
				}
				
			} else
			{
				
				
				// A box is kept only if every listed test holds, and failing any one marks it for
				// erasure. With a global_SCALE_RATIO of 1.5, the r.width limit is 120.
				if (!(r.width >= 7 
						&& !(r.width>(MyApp.scale*80))
						&& r.height >= 7 
						&& r.height!=dest.rows()
						&& (r.y < dest.rows()/2
								|| dest.cols()>=cc2 || dest.cols() <= cc2+2)
						&& centroidY>=dest.rows()/4
						))
				{
					dingzi = 1;
				}		
 
				if (dingzi == 1)
				{
					old = recognizer.clearRegion(r.x, r.y,
							r.width,r.height, old);
				}
   
			}
   		
		}


		// The result is old0 after all erasures, each one replacing old with what clearRegion
		// returned.
		return old;
	}


	/**
	 * 去掉边线和长线，去掉线的方法
	 */
	public Bitmap removeBorders(Bitmap mbitmaponeCut2,String norOrSp) 
	{
		// Returns null for null input; the Mat built from the bitmap only locates contours, and
		// erasures apply to a chain of bitmap copies starting from the input.
		if(mbitmaponeCut2 == null)
		{
			return null;
		}
		
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat mGrayOneCut = MatBitmapConverter.toMat(mbitmaponeCut2);
        Mat dest = mGrayOneCut.clone();
        
        
      	// Child_Xl devices get a native erode; all others are converted to one channel and
      	// inverted, so dark strokes become the nonzero pixels findContours traces.
      	if (deviceModel.contains("Child_Xl")) 
      	{
    		opencvUtil.jniImageCardErode(dest.getNativeObjAddr(), dest.getNativeObjAddr(), 1.0, 1.0);
      	}
      	else
      	{
      		Imgproc.cvtColor(dest, dest, Imgproc.COLOR_BGR2GRAY);
      		Core.bitwise_not(dest, dest);
      	}

        
		Mat m = new Mat();
    	
        Imgproc.findContours(dest, contours, m, Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);
        
        
        
        
		Iterator<MatOfPoint> each1 = contours.iterator();
		Bitmap old = mbitmaponeCut2;
		
		int i = 0;
		int dingzi = 0;
   	
		while (each1.hasNext())
		{
			MatOfPoint wrapper = each1.next();

			// Once clearRegion returns null the remaining contours are skipped and null is
			// returned; i only advances inside this check, and while old is non-null it still
			// indexes the current contour.
			if(old!=null)
			{
				i = i + 1;					
	
				Moments moments=Imgproc.moments(wrapper);
				
				
				int oldentireVertical=0;
				//整个高度线的时候
	            
				Rect r =Imgproc.boundingRect(contours.get(i - 1));

				
				// A box whose r.x+r.width equals the bitmap width, or whose r.height equals its height, is
				// erased even when every other test would keep it.
				if(r.x+r.width==old.getWidth() || r.height==old.getHeight())
				{
					oldentireVertical=1;
				}
	
				
				// bigbeizhe is only checked when r.x exceeds global_SCALE_RATIO*80, for example
				// past 160 at a ratio of 2.
				int bigbeizhe=0;
				//长线特点是：过于长，或者，竖起来
				if (r.x > (MyApp.scale*80))
				{
					// With 40 rows the limit is 40/1.9, about 21.05, so a box 21 tall past the x
					// threshold is erased, as is any box there under 2 wide.
					if(r.width<2 || r.height<(dest.rows()/1.9))
					{
						bigbeizhe=1;
					}
    				
				}
				
				//是否是里边箭头
				int xialuo=0;
				// The xialuo test applies only when r.y is above dest.rows()/1.2.
				if (r.y > (dest.rows()/1.2))
				{

					// For example, with 36 rows r.y must exceed 30, and at a ratio of 1 a box
					// there under 3 pixels wide or tall is erased.
					if(r.width<(MyApp.scale*3) || r.height<(MyApp.scale*3))
					{
						xialuo=1;
					}
					
				}			



				// General rule: erase anything flagged above, anything under 2 wide or 7 tall, or
				// anything wider than MyApp.scale*80.
				dingzi = 0;
				if(xialuo==1 || (bigbeizhe==1) || (r.width<2) || (r.height<7)
						 || (r.width > (MyApp.scale*80)) )
				{
					dingzi = 1;
				}
				
				// Device overrides only add erasures: Child_Dtmj_ZgzWrService erases a box
				// touching the bottom edge or shorter than a third of the rows, while
				// Child_Wyiqp_ZgzService needs both.
				if (deviceModel.contains("Child_Dtmj_ZgzWrService")) 
				{
					if(r.y+r.height==dest.rows() || (r.height<(dest.rows()/3)))
					{
						dingzi = 1;
					}
				}
				else if(deviceModel.contains("Child_Wyiqp_ZgzService")) 
				{
					if(r.y+r.height==dest.rows() && (r.height<(dest.rows()/3)))
					{
						dingzi = 1;
					}
				}

				if (dingzi == 1 || (oldentireVertical>0))
				{
					if(old!=null)
					{
						// clearRegion gets a fresh mutable copy of the current bitmap each time,
						// so every erased box costs one full-bitmap copy.
						Bitmap twoCopy = old.copy(old.getConfig(), true);
		            	
						old = recognizer.clearRegion(r.x, r.y,
								 r.width,r.height, twoCopy);


					}

				}
	
				
			
			}
			

		}
    	
		return old;
	}
	
	
	/**
	 * ocr入口 
	 * 
	 * @param bitmapIn 图片 
	 * @param norOrSp  String 是否是单排 
	 * @param findLeftP4 int 左向右拿字符时，前面容许的空格个数 
	 * @param findRightP int 右向左拿字符时，前面容许的空格个数
	 * @param topZero 像素值
	 * @param shaBrand 微信模式:1 原插插模式：2卡密模式：3加强版:4加强版-横向:5 中间写字 int 
	 * 
	 * @return String
	 * 
	 */
	public String recognize(Bitmap bitmapIn, String norOrSp,// 
			int ColorValue, int findLeftP4,int findRightP, int numberTopHeight, double topZero, int shaBrand) 
	{
		// Returns the recognized text with spaces removed, or an empty string when the image is
		// too small or any step throws.
		String recognizedText = "";
		
		Bitmap bitmapNoback = bitmapIn;

		try 
		{
			Bitmap bitmapOneCut;
			Bitmap old1;
			
			// 太小的图直接回收，不识别
			if(bitmapNoback.getWidth()<=14 || bitmapNoback.getHeight()<=14)
			{
				// Images of 14 pixels or less on either side are recycled here, so the caller must
				// not use bitmapIn afterwards.
				bitmapNoback.recycle();
				return "";
			}


			old1 =bitmapNoback;

			
			//图像处理
			bitmapOneCut =bitmapScaler.binarize(old1,ColorValue);

			
			int bian_length=2;	
			
			// filterEnabled is false only for the two device names checked in the constructor.
			if(filterEnabled)
			{
				bitmapOneCut = removeBorders(bitmapOneCut,"out");
			}
			
			
			//对图像进行二次加强
			if(bitmapOneCut!=null)
			{
				Bitmap old;
				
				// shaBrand picks the strip cleared at the top before the box pass: 1 clears
				// width-1 by 3 rows, 2 the full width by 1 row, 4 the full width by 3 rows, 3 and
				// 5 clear nothing, and any other value clears width-1 by bian_length 2 rows and
				// uses filterCharBoxesAlt.
				if (shaBrand == 1)
				{
					old = recognizer.clearRegion(0, 0, bitmapOneCut
						.getWidth() - 1, 3, bitmapOneCut);
					old=filterCharBoxes(old,old, norOrSp,topZero);
					
				}
				else if(shaBrand == 3)
				{
					old=filterCharBoxes(bitmapOneCut,bitmapOneCut, norOrSp,topZero);
					
				}			
				
				else if(shaBrand == 2)
				{
					old = recognizer.clearRegion(0, 0, bitmapOneCut
						.getWidth(), 1, bitmapOneCut);
					old=filterCharBoxes(old,old, norOrSp,topZero);
					
				}
				
				else if(shaBrand == 4)
				{
					old = recognizer.clearRegion(0, 0, bitmapOneCut
						.getWidth(), 3, bitmapOneCut);
					old=filterCharBoxes(old,old, norOrSp,topZero);
					
				}
				
				else if(shaBrand == 5)
				{
					old=filterCharBoxes(bitmapOneCut,bitmapOneCut, norOrSp,topZero);
					
				}			
				
				else
				{
					old = recognizer.clearRegion(0, 0, bitmapOneCut
							.getWidth() - 1, bian_length, bitmapOneCut);	
					old=filterCharBoxesAlt(old,old, norOrSp,topZero);
				}			

				recognizedText = recognizer.recognizeCode(old,norOrSp,findLeftP4,findRightP,numberTopHeight,shaBrand);
				recognizedText = recognizedText.replace(" ", "");
				// The final bitmap is recycled below; if removeBorders returned null, that recycle
				// call throws NullPointerException, the catch absorbs it and the empty text is
				// returned.
				bitmapOneCut = old;
			}
		
			bitmapOneCut.recycle();
		} 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
		 
		return recognizedText;
	}	
	
	
	/**
	 * 返回右边的王的数字
	 */
	public String recognizeSpRight(Bitmap bitmapIn, String norOrSp,// 
			int ColorValue, int findLeftP4,int findRightP, int numberTopHeight, double topZero, 
			int shaBrand,int BackColor) 
	{
		// Clears a 40 by 2 strip at the top-left, finds the edge, crops from x 0 to that edge,
		// then binarizes, runs removeBordersAlt and a box pass before recognizing.
		String recognizedText = "";
		
		try 
		{
			//去掉上下像素
			Bitmap old=recognizer.clearRegion(0, 0, 40, 2, bitmapIn);
			
			int widthl=old.getWidth();
			int heightl=old.getHeight();

			// With BackColor other than 0 the edge stays at the full width, so the crop keeps the
			// whole image.
			int new_sp_left=widthl;
			
			if(BackColor==0)
			{
				new_sp_left=recognizer.findLeftEdge(old,120);
			}
			
			
	 		
			// Only edges beyond x 500 in images taller than 20 pixels are read; otherwise the
			// values are logged and the text stays empty.
			if(new_sp_left>500 && heightl>20)
			{
				Bitmap ImgFilter=null;
						
					
					
				Bitmap bitmapSource = old;
				

				bitmapSource=cropUtil.cropRect(bitmapSource,0,0,new_sp_left, heightl);
				
				ImgFilter = bitmapScaler.binarize(bitmapSource, ColorValue);
				
				// This uses the Alt border pass, whose r.x threshold is 200 times the ratio
				// instead of 80.
				ImgFilter=removeBordersAlt(ImgFilter,norOrSp);
				
				
				//对图像进行二次加强
				if(shaBrand==1)
				{
					// shaBrand 1 uses the device-dependent filterCharBoxes; every other value uses
					// filterCharBoxesAlt with its fixed dilation.
					old=filterCharBoxes(ImgFilter,ImgFilter, norOrSp,topZero);
				}
				else
				{
					old=filterCharBoxesAlt(ImgFilter,ImgFilter, norOrSp,topZero);
				}
				

				//识别出来
				recognizedText = recognizer.recognizeCode(old,norOrSp,findLeftP4,findRightP,numberTopHeight,shaBrand);
				recognizedText = recognizedText.replace(" ", "");
	
			}
			else
			{
				Log.e("OCR","sp_right="+new_sp_left+"，ImgW="+old.getWidth());
				Logger.writeLog("SpcheckErr："+"sp_right="+new_sp_left+"，ImgW="+old.getWidth());	
			}
			
			
			// old is the filtered bitmap on the success path and the strip-cleared input
			// otherwise; either way it is recycled before returning.
			old.recycle();

				
		} 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
		 
		return recognizedText;
	}
	
	
	/**
	 * 对图像进行二次加强.
	 * 
	 * @param norOrSp
	 *            是否是单排结果
	 */
	public Bitmap filterCharBoxesAlt(Bitmap mbitmaponeCut,Bitmap old0, String norOrSp,
			double topZero) 
	{
		// Same contour walk as filterCharBoxes, but with one dilation size for every device and a
		// single height-based rule.
		long start = System.currentTimeMillis();

		if(mbitmaponeCut == null)
		{
			return null;
		}
		

        Mat mGrayOneCut = MatBitmapConverter.toMat(mbitmaponeCut);
        Mat dest = mGrayOneCut.clone();
		
		opencvUtil.jniImageCardDilate(dest.getNativeObjAddr(), dest.getNativeObjAddr(), dilateSize, topZero);

	 
        
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat m = new Mat();
		
		Imgproc.findContours(dest, contours, m, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		
		Iterator<MatOfPoint> each1 = contours.iterator();
		int i = 0;
		Bitmap old = old0;
		
		while (each1.hasNext())
		{
			MatOfPoint wrapper = each1.next();
			i = i + 1;
			
			Imgproc.drawContours(mGrayOneCut, contours, -1, new Scalar(0,255,0),1);
			//每个点的面积
			Moments moments=Imgproc.moments(wrapper);
			double m01=moments.m01;
			double m00=moments.m00;
			
			int dingzi = 0;
			
			Rect r =Imgproc.boundingRect(contours.get(i - 1));
			

			// A box is erased if it fails the r.width/r.height size test, if it is under half of dest.rows()
			// in r.height and under 7 in r.width, or if its r.height equals dest.rows().
			if (!(r.width >= 4 && r.height >= dest.rows()/3.5)
					|| (r.height < (dest.rows()/2)
							&& r.width < 7)
					|| (r.height == dest.rows())
				)

			{
				// With 35 rows the height floor is 10 and the half-height is 17, so a box 12 tall
				// and 5 wide is erased, while one 12 tall and 8 wide is kept.
				dingzi = 1;
			}

			if (dingzi == 1)
			{

				old = recognizer.clearRegion(r.x, r.y,
						 r.width,r.height, old);
    
			}

		}
		
		return old;
	}

	
	
	/**
	 * 去掉边线和长线，去掉线的方法
	 */
	public Bitmap removeBordersAlt(Bitmap mbitmaponeCut2,String norOrSp) 
	{
		// Same border pass as removeBorders, except the long-line test starts past MyApp.scale*200
		// and the device overrides differ.
		if(mbitmaponeCut2 == null)
		{
			return null;
		}
		
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat mGrayOneCut = MatBitmapConverter.toMat(mbitmaponeCut2);
        Mat dest = mGrayOneCut.clone();
        
      	if (deviceModel.contains("Child_Xl")) 
      	{
    		opencvUtil.jniImageCardErode(dest.getNativeObjAddr(), dest.getNativeObjAddr(), 1.0, 1.0);
      	}
      	else
      	{
      		Imgproc.cvtColor(dest, dest, Imgproc.COLOR_BGR2GRAY);
      		Core.bitwise_not(dest, dest);
      	}
        
        
		Mat m = new Mat();
		
        
        
		
		Imgproc.findContours(dest, contours, m, Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);
		
		
		
		Iterator<MatOfPoint> each1 = contours.iterator();
		Bitmap old = mbitmaponeCut2;
		
		int i = 0;
		int dingzi = 0;
   	
		while (each1.hasNext())
		{
			MatOfPoint wrapper = each1.next();

			if(old!=null)
			{
				i = i + 1;					
	
				Moments moments=Imgproc.moments(wrapper);
				
	
				int oldentireVertical=0;

	            
				Rect r =Imgproc.boundingRect(contours.get(i - 1));

				
				if(r.x+r.width==old.getWidth() || r.height==old.getHeight())
				{
					oldentireVertical=1;
				}
	
				
				int bigbeizhe=0;
				//长线特点是：过于长，或者，竖起来
				if (r.x > (MyApp.scale*200))
				{

					if(r.width<2 || r.height<(dest.rows()/1.9))
					{
						bigbeizhe=1;
					}
    				
				}
				
				//是否是里边箭头
				int xialuo=0;
				if (r.y > (dest.rows()/1.2))
				{

					if(r.width<(MyApp.scale*3) || r.height<(MyApp.scale*3))
					{
						xialuo=1;
					}
					
				}			



				dingzi = 0;
				if(xialuo==1 || (bigbeizhe==1) || (r.width<2) || (r.height<7)
						 || (r.width > (MyApp.scale*80)) )
				{
	
					dingzi = 1;
				}
				
				if (deviceModel.contains("Child_GgDdaWx_DdaService")) 
				{
					// With 44 rows and a ratio of 1, boxes 21 to 37 pixels tall are erased for
					// this device.
					if((r.height>dest.rows()/2.2 && r.height<(MyApp.scale*38)))
					{
						dingzi = 1;
					}
				}
				else if(deviceModel.contains("Child_Wyiqp_ZgzService")) 
				{
					// For Child_Wyiqp_ZgzService a box touching the bottom edge is erased when
					// taller than rows/1.8, for example over 20 with 36 rows.
					if(r.height+r.y==dest.rows() && r.height>(dest.rows()/1.8))
					{
						dingzi = 1;
					}
				}
 
				if (dingzi == 1 || ( (oldentireVertical>0)))
				{

					if(old!=null)
					{
					
						Bitmap twoCopy = old.copy(old.getConfig(), true);
		            	
						old = recognizer.clearRegion(r.x, r.y,
								 r.width,r.height, twoCopy);


					}

				}
				
			
			}
			

		}
    	
		// As in removeBorders, the input bitmap itself is returned when no box is erased.
		return old;
	}

}
