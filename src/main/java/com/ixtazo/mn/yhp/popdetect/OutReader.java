/*
 * Reads the played-card area of captured frames and feeds steady strips to the OCR worker. run
 * takes one bitmap every 30 ms from BitmapQueues.outFrameQueue. processFrame crops it and builds a
 * mask natively for key "out", and MatofpointsRect boxes the mask's external contours, keeping
 * those sized like a played-card region. checkPopFrame2 compares each candidate with the previous
 * one. For a steady picture, cropSecondRow joins an optional second row onto the first, and the
 * strip is offered to BitmapQueues.popQueue, which DealOcrWorker consumes. configure has to run
 * first, since the size limits are scaled by virtualHeight, and filter_bmp2 and popColorImageCount
 * carry state from frame to frame.
 */
package com.ixtazo.mn.yhp.popdetect;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 出牌区域读取线程
 */
public class OutReader implements Runnable
{
    
	/**
	 * Static shared queues: frames are taken from outFrameQueue and finished strips go to
	 * popQueue.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue, popQueue = BitmapQueues.popQueue;
	/**
	 * Refreshed from MyApp.valuesX, which SpCardReader.detectBlack replaces. Indices 0 and 3 go to
	 * cropRectSafe, while indices 0 and 2 only decide whether that crop happens.
	 */
	protected int[] black_area = new int[4];
	private String threadLabel = "pop2出牌区域线程";
	private String childName="";
	private boolean isLandscape = false;
	private ImageComparator imageComparator = new ImageComparator();
	/**
	 * Seven values passed in order to jniImageOutHsvCom; configure sets them.
	 */
	private int[] handHsvCorps = new int[7];
	private double virtualWidth = 0;
	private double virtualHeight = 0;
	/**
	 * Layout ratios. Each becomes a pixel size only when multiplied by virtualHeight.
	 */
	private float fymax = 0,fymin=0,fxmin=0,fymin2=0,max_fxmin1=0,fxzmin=0,fxzmax=0;
	private double siz_pop_min=0,siz_pop_max=0,max_x=0;
	private float max_fxmin2=0;
	/**
	 * Minimum similarityExact score for two consecutive candidates to count as the same picture.
	 */
	private double popThreshold = 0.9995;
	private int constant_ct=15131875;
	private int cropWidth=0;
	/**
	 * Multiplied by virtualHeight to give the pixels trimmed from the left of each candidate box.
	 */
	private int cropLeft=1;
	private Bitmap filter_bmp=null;
	private int fps_double = 0;
	private Bitmap last_bmp=null;
	private int last_count=0;
	private Bitmap filter_bmp2=null;
	/**
	 * Counts consecutive matching candidates; the first mismatch resets it to 0.
	 */
	private int popColorImageCount=0;
	private boolean outEnabled=false;
	private int cardBackScreen=0;
	private int phoneType=0;
	private CopencvUtil copencvUtil;
	private BitmapEdgeScanner bmpUtil;
	private GameServiceBridge dealOcrThread;
	public OutReader(Context context, Service service)
	{
		   // Holds the getOpenBlack flag that SpCardReader also uses for detectBlack. A value of 1
		   // enables the black_area crop in processFrame.
		   this.phoneType = UpdatePrefs.getOpenBlack(context);
		   this.copencvUtil = new CopencvUtil();
		   this.childName=ServiceStopper2.getContextSimpleName(context);
		   this.bmpUtil=new BitmapEdgeScanner();
		   this.dealOcrThread=new GameServiceBridge(context, service);
		 
	} 
	 
	 /**
	  * Builds a strip from bmp (the colour candidate), using bmp2 (its mask) to find edges. The
	  * first row is always the top fxzmax*virtualHeight pixels, at the bitmap's width minus 2. A
	  * second row is sought at y = max_fxmin2*virtualHeight only when bmp is taller than ht and
	  * wider than six times fxzmin*virtualHeight. For example, with virtualHeight 2 and fxzmin 10
	  * the width must exceed 120 px.
	  */
	 private Bitmap cropSecondRow(Bitmap bmp,int ht,int segcolor,Bitmap bmp2,int cutW,String key)
	 {//裁出出牌位图第一排，并拼接符合条件的第二排区域
		     Bitmap outPopBitmap=bmpUtil.cropRect(bmp,0,0,(int)(bmp.getWidth()-2),(int)(fxzmax*virtualHeight));
		     if(outPopBitmap!=null&&(bmp.getHeight() > ht && bmp.getWidth() > fxzmin*virtualHeight*2*3))
		     {
		    	 int top=(int)(max_fxmin2*virtualHeight);
		    	 int start_xy=0;
		    	 int end_x=0;
		    	 // In the "Child_Xmscmj_PdkEr" context, the second row runs to the mask's full
		    	 // width instead of to a detected right edge.
		    	 if(this.childName.contains("Child_Xmscmj_PdkEr"))
		    	 {
		    		start_xy=this.bmpUtil.findLeftEdge(bmp2,segcolor,top);
		    		end_x=bmp2.getWidth();
		    	 }else
		    	 {
		    	   start_xy=this.bmpUtil.findLeftEdge(bmp2,segcolor,top);
		    	   end_x=this.bmpUtil.findRightEdge(bmp2,segcolor,top);
		    	 }
				System.out.println("第二排："+start_xy+","+end_x+",cutW="+cutW+",top="+top+",imgw="+bmp.getWidth()+",ingh="+bmp.getHeight());
		    	 // The second row is dropped when the left edge is negative, the right edge is 0,
		    	 // the span is at most fxzmin*virtualHeight, or end_x is at most cutW-2. Only the
		    	 // first row is then returned.
		    	 if(start_xy<0||end_x==0||((end_x-start_xy)<=(int)(fxzmin*virtualHeight)||end_x-cutW+2<=0))
		    	 {//针对有些屏幕后面出现阻挡的情况处理
		    	 
		    	 }else
		    	 {
		    		Bitmap outBmp2=bmpUtil.cropRect(bmp,start_xy,top,end_x,top+(int)(fxzmax*virtualHeight));//第二排区域
		    		outPopBitmap=imageComparator.concatHorizontal(outPopBitmap, outBmp2);
		    		// Once joined, the second-row bitmap is recycled; only the joined result
		    		// leaves the method.
		    		this.dealOcrThread.recycleBitmap(outBmp2);
		    	 }
		     }
		     return outPopBitmap;
	 
	 }	

	/**
	 * Stores the layout for later frames. siz_pop_min, siz_pop_max and max_x are turned into
	 * pixels here; for example, 40 at virtualHeight 1.5 becomes 60.0. The other ratios are kept
	 * and scaled where they are used. cropWidth is taken as a pixel count as is.
	 */
	public void configure(double virtualHeight,double virtualWidth,float fymax1,float fymin1,float fxmax1,float fxzmax1,float fxzmin1,float fymin2_jis,float max_fxmin1,float max_fxmin2,int[] handHsvCorps,int cropWidth,int siz_pop_min,int siz_pop_max,int max_x,int cardBackScreen)
	{
		   this.virtualHeight=virtualHeight;
		   this.virtualWidth=virtualWidth;
		   this.fymax=fymax1;
		   this.fymin=fymin1;
		   // fxmax1 is stored in fxmin, which run passes to processFrame as bottom.
		   this.fxmin=fxmax1;
		   this.fxzmax=fxzmax1;
		   this.fxzmin=fxzmin1; 
		   this.fymin2=fymin2_jis;
		   this.max_fxmin1=max_fxmin1;
		   this.max_fxmin2=max_fxmin2;
	       this.handHsvCorps=handHsvCorps;
	       this.cropWidth=cropWidth;
	       this.siz_pop_min=siz_pop_min*virtualHeight;
	       this.siz_pop_max=siz_pop_max*virtualHeight;
	       this.max_x=max_x*virtualHeight;
	       this.cardBackScreen=cardBackScreen;
		   System.out.println("ThsgReadT_pdks="+"virH="+virtualHeight);
	}
	 
	 /**
	  * Passes left, top, 0.0 and bottom to cropByRatio after the optional black_area cut, so
	  * contour coordinates are relative to that crop. content_show is recycled and mat released
	  * here; run recycles bmp2 itself.
	  */
	 public void processFrame(Bitmap bmp2,float top,float bottom,float left,String key)
	 {
		 Bitmap content_show=null;
		 // The black_area columns are cropped first when the flag is 1 and either black_area[0] or
		 // black_area[2] of the shared MyApp.valuesX array is nonzero.
		 this.black_area=MyApp.valuesX;
		 if(this.phoneType == 1&&(this.black_area[0]>0||this.black_area[2]>0))
		 {
			 content_show = bmpUtil.cropRectSafe(bmp2, this.black_area[0], 0, this.black_area[3], bmp2.getHeight());//返回裁剪区域范围的位图帧显示对象	
			 content_show = bmpUtil.cropByRatio(content_show, left, top, 0.0f, bottom);
		 }else
		 {
			 content_show = bmpUtil.cropByRatio(bmp2, left, top, 0.0f, bottom);
		 }
		 Mat mat = MatBitmapConverter.toMat(content_show);
		 Mat mask = new Mat();
	   	  
	   	 // Only "out" builds a mask; for other keys mask stays empty and no contours are
	   	 // searched. The Jj variant takes no area limit; the others pass 1000 or 1400.
	   	 if(key.equals("out"))
		 {	
			 if(childName.contains("Child_Jj"))
			 {
				 copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(),handHsvCorps[0],handHsvCorps[1],handHsvCorps[2],handHsvCorps[3],handHsvCorps[4],handHsvCorps[5],handHsvCorps[6]);
			 }else if(childName.contains("Child_Xmscmj_PdkEr"))
			 {
				 copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(),handHsvCorps[0],handHsvCorps[1],handHsvCorps[2],handHsvCorps[3],handHsvCorps[4],handHsvCorps[5],handHsvCorps[6],1000);
			 }
			 else 
			{
				 copencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),mask.getNativeObjAddr(),handHsvCorps[0],handHsvCorps[1],handHsvCorps[2],handHsvCorps[3],handHsvCorps[4],handHsvCorps[5],handHsvCorps[6],1400);
		    }
		}
	   	 // MatofpointsRect calls mask.release() itself.
	   	 if(mask.cols()>0&&mask.rows()>0)
	   	 {
	   		MatofpointsRect(mask,mat,key);
	   	 }
	   	 content_show.recycle();
	   	 mat.release();
	 }
  
	 /**
	  * The cut is skipped when it would leave 10 or less, or in a Child_Wl context when mat.cols() is
	  * below virtualHeight*100. One Rect cuts both Mats so they stay aligned.
	  */
	 public void checkPopFrame2(Mat mat,String key,Mat cropSpBmp)
     {
		    if(cropWidth>0&&(mat.cols()-cropWidth)>10&&!(childName.contains("Child_Wl")&&mat.cols()<this.virtualHeight*100))
		    {
			     Rect rect6 = new Rect(0, 0, mat.cols() - cropWidth, mat.rows());
			     mat=new Mat(mat, rect6);
			     cropSpBmp=new Mat(cropSpBmp, rect6);
		     }
		 // Both views become RGB565 bitmaps: bb is the colour candidate and filter_bitmap the mask
		 // used for edge finding.
		 Bitmap bb=MatBitmapConverter.toBitmapRgb565(mat);
		 Bitmap filter_bitmap=MatBitmapConverter.toBitmapRgb565(cropSpBmp);
		 double score=0.0;
		 // Only the "pop" key scores the frame; for any other key score stays 0.0 and nothing is
		 // queued. MatofpointsRect always passes "pop".
		 if(key.equals("pop"))
		 {
			 if(filter_bmp2!=null)
			 {
				  // For the first candidate filter_bmp2 is null, so score stays 0.0 and the count
				  // is reset.
				  score=imageComparator.similarityExact(bb,filter_bmp2);//返回0~1之间的小数值，如果相等则为1
			 }
		     if(score>=popThreshold)
		     {             		
		    	 popColorImageCount++;
		     }else
		     {
		    	 popColorImageCount=0;
		     }
		     // bb is kept, not recycled, as the reference for the next candidate.
		     filter_bmp2=bb;	  
		 }
         if(score>=popThreshold)
         {//匹配一致到下一层的前一帧画面
		   // Height a candidate must exceed before a second row is tried; for example, max_fxmin1
		   // 40 at virtualHeight 2 gives 90 px.
		   int ht=(int)((this.max_fxmin1+5)*virtualHeight);
		   Bitmap popBitmap=cropSecondRow(bb,ht,15131875,filter_bitmap,cropWidth,key);
		   if(popBitmap!=null)
		   {
			 if(key.equals("pop"))
			 {
					 // Identical candidates raise the count to 1, 2, 3 and so on, and strips are
					 // queued while it is below 10. A picture that stays still is therefore sent
					 // for its 2nd to 10th consecutive frame, then not again until a mismatch
					 // resets the count.
					 if(popColorImageCount<10)
					 {
						 popQueue.offer(popBitmap);
					 }
			 }	
		   }
	     }
         // filter_bitmap was only needed for edge finding, so it is recycled; bb lives on as
         // filter_bmp2.
         filter_bitmap.recycle();
     }

	 /**
	  * Keeps contours with moments.m00 over 1200 whose box exceeds 50 by 65 times virtualHeight
	  * and is narrower than mask.cols(). They must then match one of two size profiles, isZhuo or
	  * isdown_b.
	  */
	 public void MatofpointsRect(Mat mask,Mat b_sps,String key) {//出牌区域轮廓筛选
		 try
			{
			 long time_start = System.currentTimeMillis();		 
			  List<MatOfPoint> conList = new ArrayList<MatOfPoint>(); // 创建一个新的轮廓数组
		      Mat hierachy = new Mat(); // 创建一个新的矩阵
			  Imgproc.findContours(mask, conList, hierachy, Imgproc.RETR_EXTERNAL,
				        Imgproc.CHAIN_APPROX_SIMPLE);// 处理函数 寻找轮廓
			  if (conList.size() > 0) {
			  int contourIdx=0;
	    	  Iterator<MatOfPoint> iterator_list = conList.iterator();	    	  
    	      while (iterator_list.hasNext()) {
					MatOfPoint m = iterator_list.next();
    	            contourIdx++;
					Moments moments = Imgproc.moments(m);
    	                if(moments.m00>1200)
    	                {	    	                
    	               		 double rate =moments.m10*(moments.m00/moments.m01);
							double rate1=moments.m00*(moments.m00/moments.m01);
							// contourIdx was incremented before use, so contourIdx-1 is the index
							// of m and rect3 is its bounding box.
							Rect rect3 = Imgproc.boundingRect(conList.get(contourIdx - 1));
	    	    	            if(key.equals("out")&&rect3.width>virtualHeight*50&&rect3.height>virtualHeight*65&&rect3.width<mask.cols())//这行代码限制出牌细线位图范围
								{
									boolean isZhuo=false;
									boolean isdown_b=false;
									// Either of two profiles admits the box. isZhuo compares
									// against ratios scaled here. isdown_b compares against limits
									// configure already turned into pixels, with max_x as an upper
									// height bound. For example, virtualHeight 2, fymin2 60 and
									// max_fxmin1 40 make isZhuo need a width over 120 and a height
									// over 80.
									if(rect3.width>virtualHeight*fymin2&&rect3.height>virtualHeight*max_fxmin1)
									{
		    	    	               isZhuo=true;
									}
									if(rect3.width>this.siz_pop_min&&rect3.height>this.siz_pop_max&&rect3.height<this.max_x)
									{
									   isdown_b=true;
									}
									if(isdown_b||isZhuo)
		    	    	               {
										int top_crop=(int)(cardBackScreen*virtualHeight);
										int left_crop=(int)(cropLeft*virtualHeight);
										// The box is trimmed by cardBackScreen*virtualHeight at
										// the top and cropLeft*virtualHeight at the left. The same
										// roi2 cuts both the colour Mat and the mask, so
										// checkPopFrame2 receives aligned views.
										Rect roi2 = new Rect(rect3.x+left_crop, rect3.y+top_crop, rect3.width-left_crop,rect3.height-top_crop);//去掉边框
										Mat mat = new Mat(b_sps, roi2);
									    checkPopFrame2(mat,"pop",new Mat(mask, roi2));
									    mat.release();
	    	    	                }
								}
    	            	}
					}
			  }
			    hierachy.release();
			    // mask.release() runs here on success, so the caller must not use mask afterwards.
			    mask.release();
			} catch (Exception e)
			{
				// Any exception in contour handling is printed, and that frame yields no strip.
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
		// Captures the array held by MyApp.valuesX now. A later detectBlack assigns a new array,
		// which processFrame picks up again on each frame.
		this.black_area=MyApp.valuesX;
		Log.e(threadLabel, "isLandscape="+isLandscape+",black_area="+this.black_area[0]);
	}

	@Override
	public void run() 
	{


		// The loop runs while isLandscape stays true and sleeps 30 ms per pass.
		Thread.currentThread().setName("ReadOuts_"+ Thread.currentThread().getId());
		// 此处指定线程名称,便于在异常捕获中直接定位线程所在文件位置
		try 
		{
			while (isLandscape) 
			{
				Thread.sleep(30);
				if (outQueue.size() > 0) 
				{
					Bitmap a_bmp=null;
					synchronized (outQueue) {
						if (outQueue.size() > 0)
						{

							a_bmp = outQueue.peek();
							try
							{
								// Errors inside processFrame are caught here, so the frame is
								// still polled and recycled. run passes fymin, fxmin and fymax as
								// top, bottom and left.
								processFrame(a_bmp,this.fymin,this.fxmin,this.fymax,"out");
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							outQueue.poll();
							dealOcrThread.recycleBitmap(a_bmp);
						}
						}
				}
			}
		} catch (Exception ex) {
			
			// Only an exception outside that inner catch, such as an interrupt during sleep, ends
			// the thread.
			System.out.println("ReadThread：" + ex);
			ex.printStackTrace();
		}
	}
}
