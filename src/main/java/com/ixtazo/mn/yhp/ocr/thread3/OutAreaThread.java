package com.ixtazo.mn.yhp.ocr.thread3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.e.CardBean;
import com.ixtazo.mn.yhp.e.b.e.ServiceCardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Takes frames from outAreaQueue, crops the play area and binarizes it with HSV bounds. It then
 * finds card contours per side ("left", "right", "pop") and, once a side's image has stayed
 * unchanged for several frames, offers the assembled card image to the queue CardOcrThread reads.
 */
public class OutAreaThread implements Runnable{
	    private     static  Queue<Bitmap> outQueue=BitmapQueues.outFrameQueue;
    	 //左边开牌
	    private     static Queue<Bitmap> leftResultQueue=BitmapQueues.leftQueue;
	    private     static Queue<Bitmap> rightResultQueue=BitmapQueues.rightQueue;
	    private     static Queue<Bitmap> popResultQueue=BitmapQueues.popQueue;
	 	
	private int[] outArrBound;
	private String threadName="截取出牌区域线程";
	private String gameType="";
	private boolean landscape=false;
	private ImageComparator imageUtil=new ImageComparator();
	private CardBean config=new CardBean();
    private double virW=0;
  /*
   * 牌的比例起始截图宽高度
   */
    private float crW=0;
    private float feW=0;
    private float crH=0;
    private float feH=0;
    private float hisTime1=0;
    private float hisTime2=0;
    private float onNumberTime=0;
    private float cardSize =0;
    private float decideCount=0;
    /*
     * 牌高度
     */
    private int cardOffsetY=0;
    private int minTime=0;
    private float onNumberTime1=0;
    
/**
 * Two crops count as the same frame only when similarity is at least this value.
 */
private double similarityPass=0.9999;
    private int bg=15131875;
    
    private  int  cutPhoneRight=0;
    private Bitmap lastLeftFrame=null;
	private int leftStableCount=0;
	private Bitmap lastRightFrame=null;
	private int rightStableCount=0;
    private Bitmap lastPopFrame=null;
	private int popStableCount=0;
    /*
     * 右边是否有开牌
     */
    private  boolean  isRightOut=false;
    private int offset1=0;
    protected int[] bound = new int[4];
    private  int  openBlack=0;
   private CopencvUtil cvUtil;
   private BitmapEdgeScanner bitmapCropper;
       
	public OutAreaThread(Context context,Service service){
		  openBlack=UpdatePrefs.getOpenBlack(context);
		  cvUtil=new CopencvUtil();
		 	gameType=ServiceStopper2.getContextSimpleName(context);
		 	bitmapCropper=new BitmapEdgeScanner();
		 	if(gameType.equals("Child_TtDdzService")){
		 		
		 		bg=15461355;
		 	}
		    
	}
	/**
	 * 方法名字：mergeSecondRow<br>
	 * 功能描述：合并滑动牌图一与第二排牌型<br>
	 * @param imageSmall  第一行图
	 * @param SMALL_IMAGE_HEIGHT 牌型高度
	 * @param r 两行之间的色值
	 * @param image 用于查找第二行边界的图
	 * @param newLeft 右边切掉的宽度
	 */
	private  Bitmap mergeSecondRow(Bitmap imageSmall, int SMALL_IMAGE_HEIGHT,int r,
			Bitmap image,int newLeft) {
		// The first row is always the top cardOffsetY rows. A second row is appended only when the
		// image is taller than SMALL_IMAGE_HEIGHT and wide enough. Returns null only if that first
		// crop returned null. Exceptions are swallowed and whatever has been assembled so far is
		// returned.
		int cutRight=0;
		boolean isTwoCard=false;
		if (imageSmall.getHeight() > SMALL_IMAGE_HEIGHT
				&& imageSmall.getWidth() > onNumberTime*virW*6.0) {
			isTwoCard=true;
		} 
		Bitmap imageSmall1=bitmapCropper.cropRect(imageSmall, 0,0 , imageSmall.getWidth()-2,
				cardOffsetY);
		if(imageSmall1!=null){
		
		try {
			
			if (isTwoCard) {
				// Example: onNumberTime1 60 with virW 1.5 gives the second row starting at pixel
				// row 90.
				int t2 = (int)(onNumberTime1*virW);//第二排的起始行
    				int topLeft = bitmapCropper.findLeftEdge(image, r,t2);
				int topRight = bitmapCropper.findRightEdge(image, r,t2);
				
				if(gameType.contains("Child_TrxxylSrDdzService")){
				 if(imageSmall.getHeight()>135*virW&&gameType.contains("Child_TrxxylSrDdzService")){
					 topRight=imageSmall1.getWidth();
				 }else{
					 cutRight=newLeft;//右边切出来
				 }
				 topLeft=1;
				}else if(gameType.contains("Child_JxqpPy")){
				 cutRight=newLeft;
				 topLeft=1;
			}else if(gameType.contains("Child_Wzcy")||gameType.contains("Child_Zjyx_Wzsk")){
				topRight=imageSmall1.getWidth();
				topLeft=1;
			}else{
				cutRight=newLeft;
			}

			System.out.println("第二排："+topLeft+","+topRight+","+t2+
					",imgw="+imageSmall.getWidth()+",ingh="+imageSmall.getHeight()+",h="+cardOffsetY);
				// The edges must be found and span more than onNumberTime*virW, otherwise the
				// second row is dropped.
				if(topLeft>=0&&topRight!=0&&topRight-topLeft>(int)(onNumberTime*virW)){//防止识别错误
					// Trims cutRight from the right edge. If that would pass topLeft, only 2 px
					// are trimmed instead.
					int  newRight=topRight-cutRight+2;
					if(newRight-topLeft<0){
						topRight-=2;
					}else{
						topRight=newRight;
					}
					int bottom1=imageSmall.getHeight()-(cardOffsetY+t2);
					if(topRight-topLeft>0&&bottom1>0){//防止识别错误
						Bitmap imageSmall2= bitmapCropper.cropRect(
								imageSmall,topLeft,t2, topRight, t2+cardOffsetY);
						if(gameType.contains("Child_Zjyx_Wzsk")){
							// For this game the first row loses its bottom 6 rows before the tight
							// merge.
							imageSmall1=bitmapCropper.cropRect(imageSmall1, 0,0, imageSmall1.getWidth(), imageSmall1.getHeight()-6);
						
							imageSmall1=imageUtil.concatHorizontalAlt(imageSmall1, imageSmall2);
						}else{
							imageSmall1 = imageUtil.concatHorizontal(imageSmall1,
									imageSmall2);
						}
						
						imageUtil.recycleBitmap(imageSmall2);
					}
				}
			} else if(minTime >1){
					
					// With a single row, appends a strip from 3*virW above the row's bottom to
					// minTime below it. For example, cardOffsetY 90, virW 1.5 and minTime 12 give
					// rows 86 to 102.
					Bitmap image2 = bitmapCropper.cropRect(imageSmall, 0,cardOffsetY-(int)(3*virW), imageSmall.getWidth(),cardOffsetY+minTime );
					imageSmall1 = imageUtil.concatHorizontal(imageSmall1,
								image2);
					imageUtil.recycleBitmap(image2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		}
	
		return imageSmall1;
	}
    private void processRegion(String side,Mat out1,Mat sour1,int left,int top,int width,int height){

    	// Keeps the region strictly inside the columns. For example, 1000 columns, left 600 and
    	// width 400 becomes width 399.
    	if(left+width>=out1.cols()){
    	//防止截图越界
    	width=out1.cols()-left-1;
    }
    	Rect boundPlus = new Rect(left, top,width,height);
    	Mat out2=new Mat(out1,boundPlus);
    	Mat sour = new Mat(sour1, boundPlus);
    	findOutCards(out2, sour,side);
    	out2.release();
    	sour.release();
    
    }

    /**
     * 处理出牌区域图片
     */
	public void processOutArea(Bitmap bitmap,float top,float bottom,float left,float right,String type) {

	    long starTime = System.currentTimeMillis();
	
	    Bitmap bitmapSour =null;
	    // With openBlack on, the frame is first cut horizontally by bound before the play-area
	    // crop.
	    if(openBlack==1&&(bound[0]>0||MyApp.valuesX[2]>0)){
	    bitmapSour=bitmapCropper.cropRectSafe(bitmap, bound[0], 0, bound[3], bitmap.getHeight());
	    }else{
	    bitmapSour=bitmap;
	    }
	    Bitmap bitmapSour1=bitmapCropper.cropByRatioAlt(bitmapSour,left,top,right,bottom);
	    
	     Mat matOut = MatBitmapConverter.toMat(bitmapSour1);
	     Mat dst = new Mat(); //开牌二值图
	     
	     if(type.equals("out")){
	    	 if(gameType.contains("Child_BfGd_GdService")){
	    	 cvUtil.jniImageOutHsvCom(matOut.getNativeObjAddr(), dst.getNativeObjAddr(),
	    			 outArrBound[0],outArrBound[1],outArrBound[2], outArrBound[3], outArrBound[4], outArrBound[5], outArrBound[6], 1450);
	    	 }else if(gameType.contains("Child_Wx_BfGdService")){
	    		 cvUtil.jniImageOutHsvCom(matOut.getNativeObjAddr(), dst.getNativeObjAddr(),
		    			 outArrBound[0],outArrBound[1],outArrBound[2], outArrBound[3], outArrBound[4], outArrBound[5], outArrBound[6], 1450);
	    	 }else{
	    		 
	    		 cvUtil.jniImageOutHsvCom(matOut.getNativeObjAddr(), dst.getNativeObjAddr(),
		    			 outArrBound[0],outArrBound[1],outArrBound[2], outArrBound[3], outArrBound[4], outArrBound[5], outArrBound[6], 1450);
	    	 }
	      }
	    
	   // Regions are only searched when binarization produced an image, which happens only for
	   // type "out".
	   if(dst.cols()>0&&dst.rows()>0){  
	   int srcWidth=matOut.cols();
	   int srcHeight=matOut.rows();
	   if(config.getFrameInfo()[0]==1){
		     // Layout: [0] enables the region. [1] through [4] divide the source size to give
		     // left, top, width and height. A zero in [1] or [2] means 0, and a zero in [4] means
		     // the rest of the height. Example: width 1200 with [1]=4 and [3]=3 gives left 300 and
		     // width 400.
		     int regionLeft=config.getFrameInfo()[1]>0?(int)(srcWidth/config.getFrameInfo()[1]):0;
		     int regionTop=0;
		     if(config.getFrameInfo()[2]>0){
		     regionTop=(int)(srcHeight/config.getFrameInfo()[2]);
		     }
		     int out_width=(int)(srcWidth/config.getFrameInfo()[3]);
		  
	      processRegion("left", dst, matOut,regionLeft, regionTop, out_width,
	    		  config.getFrameInfo()[4]>0?(int)(srcHeight/config.getFrameInfo()[4]):srcHeight-regionTop);
		}
	
   if(config.getFieldInfo()[0]==1){
	    int regionLeft=config.getFieldInfo()[1]>0?(int)(srcWidth/config.getFieldInfo()[1]):0;
	    int regionTop=0;
	    if(config.getFieldInfo()[2]>0){
	     regionTop=(int)(srcHeight/config.getFieldInfo()[2]);
	    	}
	     int srcWidth2=(int)(srcWidth/config.getFieldInfo()[3]);
	processRegion("right", dst, matOut,regionLeft, regionTop, srcWidth2,
			config.getFieldInfo()[4]>0?(int)(srcHeight/config.getFieldInfo()[4]):srcHeight-regionTop);
		}
   
			if(config.getSlotInfo()[0]==1){
				     int regionLeft=config.getSlotInfo()[1]>0?(int)(srcWidth/config.getSlotInfo()[1]):0;
				     int regionTop=0;
				     if(config.getSlotInfo()[2]>0){
				     regionTop=(int)(srcHeight/config.getSlotInfo()[2]);
				     }
				     int srcWidth3=(int)(srcWidth/config.getSlotInfo()[3]);
				     processRegion("pop", dst, matOut, regionLeft, regionTop, srcWidth3,
				    		 config.getSlotInfo()[4]>0?(int)(srcHeight/config.getSlotInfo()[4]):srcHeight-regionTop);  
					}
		

	   	}
	  
	   bitmapSour1.recycle();
	   matOut.release();
	   dst.release();
	 
	}
	/*
	 * 扫描区域设置
	 */
	public void setConfig(ServiceCardConfig scanConfig){
		this.config.applyConfig(scanConfig);
		this.virW=config.getBmpInfo()[2];
	    outArrBound=config.getOutArrHsv();
	    crW=config.getOutArea()[0];
	    crH=config.getOutArea()[1];
	    feW=config.getOutArea()[2];
	    feH=config.getOutArea()[3];
	    hisTime1=config.getOutArea()[6];
	    hisTime2=config.getTwoOutArea()[1];
	    onNumberTime=config.getBaseWidth();
	    cardSize=config.getCardHeight();
	    decideCount=config.getCardScale();
	   
	    cardOffsetY=(int)(cardSize *virW);
	    minTime=(int)(decideCount*virW);
	    if(config.getPlayerInfo()[1]==1){
	    	isRightOut=true;
	    }
	    //右移牌的数量
	    cutPhoneRight=(int)(config.getCardInfo()[4]*virW);
	    offset1=config.getCardInfo()[5];
	    onNumberTime1=config.getTwoOutArea()[2];
	    
	}
    
	/**
	 * findOutCards passes the colour crop first and the binary crop third. The binary one is used
	 * only for edge finding in mergeSecondRow.
	 */
	public void  handleFrame(Mat imgToThreshold, String  side, Mat tempMat){
	//去掉右边的宽度
	if(cutPhoneRight>0&&imgToThreshold.cols() - cutPhoneRight > 10){
			Rect r1 = new Rect(0, 0, imgToThreshold.cols() - cutPhoneRight, imgToThreshold.rows());
			imgToThreshold = new Mat(imgToThreshold, r1);
	}
		Bitmap image=MatBitmapConverter.toBitmapRgb565(imgToThreshold);
	    Bitmap out=MatBitmapConverter.toBitmapRgb565(tempMat);
	    double similarity=0;
	    // Crops narrower than 13 px or shorter than one card height are ignored.
	    if (image.getWidth() > 12&&image.getHeight()>=cardOffsetY) {
			 
		        if (side.equals("left")){
					  if (lastLeftFrame == null) {
							lastLeftFrame = image;
							leftStableCount = 0;
						} else {
							// A match increments the side's count. A change stores the new image
							// as the reference and resets the count to 0.
							if (!((similarity=  imageUtil.similarityExact(
									image, lastLeftFrame)) < similarityPass)) {
								++leftStableCount;
							} else {
								lastLeftFrame = image;
								leftStableCount = 0;
							}
						}
				  }
	        if (side.equals("right")){
				if (lastRightFrame == null) {
					lastRightFrame = image;
					rightStableCount = 0;
				} else {
					if (!((similarity= imageUtil.similarityExact(
							image, lastRightFrame)) < similarityPass)) {
						++rightStableCount;
					} else {
						lastRightFrame = image;
						rightStableCount = 0;
					}
				}
				
			      }
	        
	        if (side.equals("pop")){
				if (lastPopFrame == null) {
					lastPopFrame = image;
					popStableCount = 0;
				} else {
					if (!((similarity= imageUtil.similarityExact(
							image, lastPopFrame)) < similarityPass)) {
						++popStableCount;
					} else {
						lastPopFrame = image;
						popStableCount = 0;
					}
				}
				
			      }
	            // The first frame of a side leaves similarity at 0, and a changed frame resets its
	            // count, so only matching frames reach the queues. Counts 2 to 19 are offered,
	            // meaning an unchanged play is queued up to 18 times. Repeats are filtered later
	            // by CardCodes.isValidSequence.
	            if(similarity>0.8){
				Bitmap	 imageNoSmall = null;
				// This is the height above which a second row is assumed. For example, hisTime2 40
				// with virW 1.5 gives 67.
				int TmpCutPhoneRight0=(int)((hisTime2+5.0F)*virW);
				 if(gameType.contains("Child_Wzcy")||gameType.contains("Child_Zjyx_Wzsk")){
					TmpCutPhoneRight0=(int)(hisTime2*virW);
					
				    }

					 imageNoSmall = mergeSecondRow(image,TmpCutPhoneRight0,bg,out,cutPhoneRight);
					 if(imageNoSmall!=null){
						if (side.equals("left") && leftStableCount < 20&& leftStableCount>1  ) {
							leftResultQueue.offer(imageNoSmall);
						}
						if (side.equals("right") && rightStableCount < 20&& rightStableCount>1) {
							rightResultQueue.offer(imageNoSmall);
						}
						if (side.equals("pop") && popStableCount < 20&& popStableCount>1) {
							popResultQueue.offer(imageNoSmall);
						}
					 }else{
						 System.out.println("出牌为空");
					 }
				
			}
				// image is not recycled here because it may now be the side's reference frame.
				out.recycle();
	      
	    }else{
	    	Log.e("", "w="+image.getWidth()+",h="+image.getHeight());
	    	
	    }
	    
	 }
	
	/**
	 * 找到遮罩区域中的出牌
	 */
	public void findOutCards(Mat gray, Mat sour,String side) {
		try {
			long startTime = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();//二位数字多个轮廓
			Mat hierarchy = new Mat();
			Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//只取外轮廓,压缩轮廓点
			
			if(0<contours.size()){
				Iterator<MatOfPoint> iterator = contours.iterator();
				int count=0;
				while(iterator.hasNext()){
					MatOfPoint mPoint = iterator.next();
					count++;
					Moments moments = Imgproc.moments(mPoint);
				    if(moments.m00>1300){
				    	double m01=moments.m01;
				    	double m00=moments.m00;
				    	double m10=moments.m10;
				    	double area=moments.m00;
				    }else{
				    	continue;
				    }
				    

					// count was incremented before any continue, so count-1 is the index of the
					// current contour.
					Rect bound=Imgproc.boundingRect(contours.get(count-1));
			    // Rejects boxes no larger than 50 by 65 scaled units, and boxes as wide or as tall
			    // as the whole region.
			    if(bound.width<=virW*50||bound.height<=virW*65||(bound.width>=gray.cols())||
						(bound.height>=gray.rows())){
					    	continue;
					    }
					    
				    boolean in1=bound.width>config.getOutArea()[4]*virW&&bound.height>config.getOutArea()[5]*virW;
				    boolean in2=bound.height<config.getOutArea()[7]*virW;
				    boolean in3=bound.width>hisTime1*virW&&bound.height>hisTime2*virW;
				boolean in=false;
				int t21=(int)(offset1*virW);//底牌上边框距离顶部的行数
				int border=(int)(1*virW);//抠掉边界值
				if(gameType.contains("Child_Wx_BfGdService")){
					border=0;
				}
				int width=bound.width-border;
				
				if(gameType.contains("Child_BfGdService")){
									  if((in1&&in2)||in3){
										  in=true;
									  }
									  if(in){
											// For this game, a box touching the top edge is
											// rejected except on the pop side.
											if(bound.y==0&&!side.equals("pop")){
												in=false;
											}
									  }
				}else{
					if((in1&&in2)||in3){
						  in=true;
					  }
				}

				
				if(in){
						// Fills the contour white in gray itself, so the binary crop taken below
						// is solid inside the card.
						Imgproc.drawContours(gray, contours, count-1, new Scalar(255, 255, 255),Imgproc.FILLED);
						
						// Skips t21 rows from the top and border px from the left. For example,
						// offset1 10 with virW 1.5 skips 15 rows.
						Rect r1 = new Rect(bound.x+border, bound.y+t21, width,bound.height-t21);
						Mat tempMat = new Mat(sour, r1);
						
						Mat imgToThreshold = new Mat(gray, r1);
						   
						handleFrame(tempMat, side, imgToThreshold);
						
						tempMat.release();
				}
				}
			     
			}else{
				// With no contours at all, the side's reference is cleared, so the next card image
				// starts a new stable count.
				if(side.contains("left")){
					lastLeftFrame=null;
				}else if(side.contains("right")){
					lastRightFrame=null;
				}else if(side.contains("pop")){
					lastPopFrame=null;
				}
			}
			
			
			sour.release();
			hierarchy.release();
			gray.release();
		} catch (Exception e) {
			e.printStackTrace();

		}
	
	}//end findOutCards
	
	public void setLandscape(boolean isLandscape){
		this.landscape=isLandscape;
		Log.e(threadName, "isLandscape="+isLandscape);
	}
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());//读取图片队列线程名
		Bitmap bitmap;
		try{
			while(landscape){
				long ministart=System.currentTimeMillis();
				Thread.sleep(39);
				  if(0==virW){
					  Log.e("没有获取到值","virH="+virW+","+config.getOutArea()[1]+","+config.getServiceName());
					  continue;
				  }
           
		    
				    if(outQueue.size()>0){
				    	//线程安全
				    	   synchronized (outQueue) {
				    		   if(outQueue.size()>0){
					    	 bitmap=outQueue.peek();
					    	// Arguments map as top=crH, bottom=feH, left=crW, right=feW.
					    	try {
					    		processOutArea(bitmap, crH, feH, crW, feW,"out");
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    	}
					      outQueue.poll();
					     
				    	   imageUtil.recycleBitmap(bitmap);
				    	  }
					}
				    }
			  }
		}catch(Exception ex){
			System.out.println("ReadThread："+ex);
			ex.printStackTrace();
		}
	}//end run

}
