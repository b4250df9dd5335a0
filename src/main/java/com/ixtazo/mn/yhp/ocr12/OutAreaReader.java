/*
 * Runs as a background loop that takes frames from a shared source queue, crops the configured
 * play area, thresholds it with a native HSV call, and splits the binary result into up to three
 * sub-regions labelled left, right and pop. In each sub-region, external contours that pass area
 * and size tests are cut out, compared with the previous crop of that region, optionally joined
 * with a second row, and offered to the matching output queue. setConfig must run first, because
 * run skips frames while scale is zero. setLandscape(true) must be called before run starts,
 * because the loop ends once it is false. The last crop and repeat counter of each region persist
 * across frames.
 */
package com.ixtazo.mn.yhp.ocr12;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout2.CardBean;
import com.ixtazo.mn.yhp.card.layout2.CardLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Moments;
import org.opencv.imgproc.Imgproc;

public class OutAreaReader implements Runnable{

	/**
	 * These queues are static and come from BitmapQueues, so every instance consumes the same
	 * source queue and fills the same three output queues.
	 */
	private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * Seven threshold values passed to the native call in detectFromBitmap; null until setConfig
	 * runs.
	 */
	private int[] hsvRange;

	/**
	 * Starts as four zeros; detectFromBitmap reads index 0 as the x and index 3 as the width of an
	 * optional pre-crop.
	 */
	protected int[] cropBounds = new int[4];
	private String threadTag = "截取出牌区域线程";
	private String serviceName="";
	private boolean landscape=false;
	private ImageComparator helper = new ImageComparator();
	private CardBean config=new CardBean();
	
	/**
	 * Pixel scale from the layout config; multiplies every configured length, and zero marks the
	 * reader as unconfigured.
	 */
	private double scale=0;
	private float cropX=0;
	private float cropY=0;
	private float cropWidth=0;
	private float cropHeight=0;
	private float thresholdX=0;
	private float refHeight=0;
	private float minSegment=0;
	private float heightRatio=0;
	private float widthRatio=0;
	private int cutHeight=0;
	private int extraHeight=0;
	private float offsetY=0;
	/**
	 * A crop counts as a repeat of the previous one only when its similarity is at least this
	 * value.
	 */
	private double similarityThreshold=0.9999;
	private int fillColor=15131875;
	private int trimWidth=0;
	/**
	 * Last accepted crop and repeat count per region; together they decide whether a crop is
	 * queued in processSide.
	 */
	private Bitmap lastLeft=null;
	private int leftCount=0;
	private Bitmap lastRight=null;
	private int rightCount=0;
	private Bitmap lastPop=null;
	private int popCount=0;
	private boolean flipMode=false;
	private int inset=0;
	private int screenType=0;
	private BitmapEdgeScanner cropper;
	private CopencvUtil opencvUtil;
	public OutAreaReader(Context context, Service service){

		// A value of 1 enables the cropBounds pre-crop in detectFromBitmap.
		screenType=UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		
		serviceName=ServiceStopper2.getContextSimpleName(context);
		cropper=new BitmapEdgeScanner();
		// One specific service name switches the colour that mergeRow passes to the edge search.
		if(serviceName.equals("Child_TtDdzService")){
			fillColor=15461355;
		}
    }
   
    /**
     * 合并相邻两矩形，扩展剪切宽度
     * @param part1 出牌区域图片
     * @param minW 判断是否存在第二排的高度
     * @param fillColor 查找边界用的颜色
     * @param mask 二值化图片
     * @param cropR 右侧裁剪宽度
     * @param type 区域类型
     */
	private Bitmap mergeRow(Bitmap part1,int minW,int fillColor,Bitmap mask,int cropR,String type){
		// Starts from the top strip of cutHeight rows. A crop taller than minW and wider than six
		// card widths is treated as having a second row at offsetY*scale, whose horizontal edges
		// are found in the mask at that row. Otherwise, when extraHeight > 1, a lower strip is
		// appended. Exceptions leave the strip unmerged; null is returned only if the first crop
		// returns null.
		int d1,d2,d3;
		boolean isBetween = part1.getHeight() > minW
                && part1.getWidth() > minSegment * scale * 6;
		Bitmap part12 = cropper.cropRect(part1, 0, 0,
                part1.getWidth()-2, cutHeight);
		if(part12!=null){
		try{
			if(isBetween){
				 d2 = (int) (offsetY * scale);
				  if(serviceName.contains("Child_Kele_PyErService")){
					if(type.equals("right")){
						d1 = cropper.findLeftEdge(mask,fillColor,d2);
						d3 = mask.getWidth();
					}else{
						 d3 = cropper.findRightEdge(mask,fillColor,d2);
						 d1 = 1;
					}
				  }else{
					  d3 = cropper.findRightEdge(mask,fillColor,d2);
					  d1 = 1;
				  }
				 System.out.println("第二排："+d1+","+d3+","+d2+",imgw="+part1.getWidth()+",ingh="+part1.getHeight()+",h="+cutHeight);
			   	// The second row is used only when its span exceeds one card width. Its right edge
			   	// is then pulled in by cropR-2, for example d3=300 and cropR=20 give 282. If that
			   	// would pass d1, it is reduced by 2 instead.
			   	if (d1 >= 0 && d3 != 0 && d3 - d1 > (int) (minSegment * scale)) {
			   		int right=d3-cropR+2;
			   		if(right-d1<0){
			   			d3=d3-2;
			   		}else{
			   			d3=right;
			   		}
			   		//构造新的矩形内容，需验证高度未越界
	    			 int maxh=part1.getHeight()-(cutHeight+d2);
			   		// maxh > 0 keeps the second-row strip, from d2 to d2+cutHeight, inside part1.
			   		if(d3-d1>0&&maxh>0){
			   			Bitmap bt = cropper.cropRect(
	                            part1,d1,d2, d3, d2 + cutHeight);
			   			if(serviceName.contains("Child_Zjyx_Wz")){
			   				part12 = cropper.cropRect(part12,0, 0,
			   						part12.getWidth(), part12.getHeight()-6);
			   				part12 = helper.concatHorizontalAlt(part12, bt);
			   			}else{
			   				part12 = helper.concatHorizontal(part12, bt);
			   			}
	                     helper.recycleBitmap(bt);
	               }
	         }
			}else{
			  // The appended strip starts 3*scale rows above cutHeight, so it overlaps the top
			  // strip slightly, and it extends extraHeight rows below it.
			  if (extraHeight > 1) {
                 Bitmap bt = cropper.cropRect(
                         part1, 0, cutHeight - (int) (scale * 3), part1.getWidth(), cutHeight
                                 + extraHeight);
                 part12 = helper.concatHorizontal(part12, bt);
                 helper.recycleBitmap(bt);
             }

            }    
		}catch (Exception e) { 
			e.printStackTrace();
		}		
		}
		return part12;
	}

	//按边界裁剪出指定区域后识别出牌
	private void detectRegion(String type, Mat mask, Mat src, int x, int y, int width, int height){
		// Clamps the size so the rectangle stays inside src. With 400 columns, x=300 and
		// width=150, the width becomes 99.
		int w = x + width >= src.cols() ? src.cols() - x - 1 : width;
		int h = y + height >= src.rows() ? src.rows() - y - 1 : height;
		Rect rect = new Rect(x, y, w, h);
		// Both submats share data with their parents, so contour filling in detectOutCards also
		// changes resultSingle.
		Mat submat = new Mat(mask, rect);
		Mat cropimgtemp = new Mat(src, rect);
		detectOutCards(submat, cropimgtemp, type);
		submat.release();
		cropimgtemp.release();
	}
	
    /**
     * Arguments come in the order y, height, x, width, as ratios for cropByRatioAlt.
     */
    public void detectFromBitmap(Bitmap full, float y, float height, float x,
			 float width, String type) {
        //截取源图裁剪后进行二渐化，分辨出四边矩形的位置
		long st = System.currentTimeMillis();

        Bitmap ocr = full;
        if(screenType==1&& (cropBounds[0]>0||MyApp.valuesX[2]>0)){
        	ocr = cropper.cropRectSafe(full,cropBounds[0], 0, cropBounds[3], full.getHeight());
        }
        //裁剪后进行二渐化，分辨出出牌区域
        ocr= cropper.cropByRatioAlt(ocr, x,y,width,height);

        Mat mat = MatBitmapConverter.toMat(ocr);
		Mat resultSingle = new Mat();
		
		// Only type "out" is thresholded. Any other type leaves resultSingle empty, so the method
		// takes the early return below.
		if(type.equals("out")) {
			opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), resultSingle.getNativeObjAddr(),
					hsvRange[0],hsvRange[1], hsvRange[2],hsvRange[3],hsvRange[4],
					hsvRange[5], hsvRange[6],1450);
		}
		//回收图片，保证资源的高效使用
		if(resultSingle.cols()<=0 || resultSingle.rows()<=0){
				// An empty threshold result resets all three repeat counters, so the next match is
				// counted from zero.
				leftCount=0;
				rightCount=0;
				popCount=0;
				ocr.recycle();
        		mat.release();
				resultSingle.release();
				return;
		}
		int ocrWidth = mat.cols();
		int ocrHeight = mat.rows();
		//左边
		if(config.getTitleRatios()[0]==1){
			// Each ratio array holds an enable flag followed by divisors for x, y, width and
			// height. A zero divisor gives 0 for x or y, or the rest of the height. For a width of
			// 900 and ratios {1,3,0,3,0}, x=300, y=0, w=300 and h is the full height.
			int xr=config.getTitleRatios()[1]>0?(int)(ocrWidth/config.getTitleRatios()[1]):0;
			int yr=config.getTitleRatios()[2]>0?(int)(ocrHeight/config.getTitleRatios()[2]):0;
			int wr=(int)(ocrWidth/config.getTitleRatios()[3]);
			int hr=config.getTitleRatios()[4]>0?(int)(ocrHeight/config.getTitleRatios()[4]):ocrHeight-yr;
        	detectRegion("left", resultSingle, mat, xr, yr, wr, hr);
		}
    	//右边
		if(config.getIconRatios()[0]==1){
			int xr=config.getIconRatios()[1]>0?(int)(ocrWidth/config.getIconRatios()[1]):0;
			int yr=config.getIconRatios()[2]>0?(int)(ocrHeight/config.getIconRatios()[2]):0;
			int wr=(int)(ocrWidth/config.getIconRatios()[3]);
			int hr=config.getIconRatios()[4]>0?(int)(ocrHeight/config.getIconRatios()[4]):ocrHeight-yr;
        	detectRegion("right", resultSingle, mat, xr, yr, wr, hr);
		}
        //底牌
		if(config.getTextRatios()[0]==1){
			int xr=config.getTextRatios()[1]>0?(int)(ocrWidth/config.getTextRatios()[1]):0;
			int yr=config.getTextRatios()[2]>0?(int)(ocrHeight/config.getTextRatios()[2]):0;
			int wr=(int)(ocrWidth/config.getTextRatios()[3]);
			int hr=config.getTextRatios()[4]>0?(int)(ocrHeight/config.getTextRatios()[4]):ocrHeight-yr;
        	detectRegion("pop", resultSingle, mat, xr, yr, wr, hr);
		}		
		ocr.recycle();
		mat.release();
		resultSingle.release();

    }

	
	/**
	 * Must run before frames are processed. It derives all pixel sizes by multiplying config
	 * values by scale. For example, scale 1.5 and card height 80 give cutHeight 120.
	 */
	public void setConfig(CardLayoutConfig config) {
		this.config.loadConfig(config);
		this.scale=this.config.getBmpInfo()[2];
		this.hsvRange = this.config.getOutArrHsv();
		this.cropX = this.config.getOutArea()[0];
		this.cropY = this.config.getOutArea()[1];
		this.cropWidth = this.config.getOutArea()[2];
		this.cropHeight = this.config.getOutArea()[3];
		this.thresholdX = this.config.getOutArea()[6];
		this.refHeight = this.config.getTwoOutArea()[1];
		this.minSegment = this.config.getCardWidth();
		this.heightRatio = this.config.getCardHeight();
		this.widthRatio = this.config.getSideMargin();
		this.cutHeight = (int) (heightRatio * scale);
		this.extraHeight = (int) (widthRatio * scale);
		if(this.config.getPlayerInfo()[1]==1) {
			this.flipMode=true;
		}
		this.trimWidth=(int) (this.config.getCardInfo()[4] * scale);
		this.inset = this.config.getCardInfo()[5];

		this.offsetY=this.config.getTwoOutArea()[2];
	}
    
    public void processSide(Mat smallRect, String type,Mat fullOcr) {
    	//判断矩形实际宽度
   	  int cropMargin=trimWidth;
   	  // Trims trimWidth columns from the right, but only if more than 10 columns remain.
   	  if(cropMargin>0&&smallRect.cols()-trimWidth>10){//必须留点宽度给后续算法
   		Rect rect=new Rect(0,0,smallRect.cols()-trimWidth,smallRect.rows());
    	smallRect = new Mat(smallRect, rect);
   	  }
	  Bitmap bt =MatBitmapConverter.toBitmapRgb565(smallRect);
	  Bitmap mask =MatBitmapConverter.toBitmapRgb565(fullOcr);
	  
	  double simi = 0;
	  //重复率最为很重要
	  if(bt.getWidth()>12&&bt.getHeight()>=cutHeight){
		  if (type.equals("left")) {
				if (lastLeft != null) {
					simi=helper.similarityExact(bt, lastLeft);
					// A changed crop replaces the stored one and resets the count. An identical
					// one only increments the count. The first crop of a region is stored with
					// simi still 0, so it is not queued on that frame.
					if (simi < similarityThreshold ) {
						lastLeft = bt;
						leftCount=0;
					} else {
						leftCount++;
					}	
				} else {
					lastLeft = bt;
					leftCount=0;
				}
			}else if(type.equals("right")){
				if (lastRight != null) {
					simi=helper.similarityExact(bt, lastRight);
					if (simi < similarityThreshold) {
						lastRight = bt;
						rightCount=0;
					} else {
						rightCount++;
					}		
				} else {
					lastRight = bt;
					rightCount=0;
				}
			}else if(type.equals("pop")){
				if (lastPop != null) {
					simi=helper.similarityExact(bt, lastPop);
					if (simi < similarityThreshold) {
						lastPop = bt;
						popCount=0;
					} else {
						popCount++;
					}		
				} else {
					lastPop = bt;
					popCount=0;
				}
			}
			
			// This needs a stored crop with similarity above 0.8, which covers both small changes
			// and exact repeats.
			if(simi>0.8){
			        	float offY = refHeight+ 5;
			        	if(serviceName.contains("Child_Wzcy")||serviceName.contains("Child_Zjyx_Wz")){//传入参考区域高度
			        		bt = mergeRow(bt,(int) (scale * (float)refHeight), fillColor,mask,trimWidth,type);
			        	}else{//动态传入指定剪切区域高度
			        		bt = mergeRow(bt,(int) (scale * (float)offY), fillColor,mask,trimWidth,type);
			        	}
			        	if (bt != null) {
			        		int minCount=0;
			        		int popMinCount=-1;
			        		// A crop wider than 43 needs at least one repeat to be queued for left
			        		// or right, and two for pop. A narrower crop is queued from count 0.
			        		// The count must stay below 12, so an unchanged wide left crop is
			        		// queued at most 11 times, for counts 1 to 11.
			        		if (bt.getWidth() > 43) {
			        			popMinCount = 1;
			        		}else{
			        			minCount = -1;
			        		}	   		   
					 if (type.equals("left")) {
						 if(this.leftCount<12){
							 if(leftCount>minCount){
								 leftQueue.offer(bt);
							 }
						 }
					 } else if (type.equals("right")) {
						 if(this.rightCount<12){
							 if(rightCount>minCount ){
								 rightQueue.offer(bt);
							 }
						 }
					 }  else if (type.equals("pop")) {
						 if(this.popCount<12){
							 if(popCount>popMinCount ){//底牌
								 popQueue.offer(bt);
							 } 
						 }
					 } 
			        	}
			}
			mask.recycle();
		}
		
	}

	/**
	 * Closes the mask and image it receives, so callers must not use them afterwards.
	 */
	public void detectOutCards(Mat mask, Mat originImg, String type) {
		try {
			long start2 = System.currentTimeMillis();
			List<MatOfPoint> c = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(mask, c, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			int i = 0;
			// for all contours
			if (c.size() > 0) {
				for (MatOfPoint point : c) {
					i++;
					// 过滤出面积大于1300的轮廓
				
					Moments moments = Imgproc.moments(point);

					// m00 is the contour area; only contours larger than 1300 pixels go on to the
					// size tests.
					if (moments.m00 > 1300) {
						double m01 = moments.m01;
						double m00 = moments.m00;
						double m10 = moments.m10;
						double area = moments.m00;
						
						// 判定块是在指定的矩形范围内
						Rect rect = Imgproc.boundingRect(c.get(i - 1));
						
						// The bounding box must exceed 50 by 65 scaled pixels and be smaller than
						// the whole region.
						if (rect.width > (50 * scale)
								&& rect.height > (65 * scale)
								&& rect.width < mask.cols()
								&& rect.height < mask
										.rows()) {
							boolean outArear=false;
							boolean outArear1=false;
							boolean outArear2=false;
							boolean outArear3=false;
							if(rect.width>config.getOutArea()[4]*scale&&rect.height>config.getOutArea()[5]*scale){
								outArear1=true;
							}
							if(rect.height<config.getOutArea()[7]*scale){
								outArear2=true;
							}
							if(rect.width>this.thresholdX*scale&&rect.height>this.refHeight*scale){
								outArear3=true;
							}
							// A box is accepted if it is larger than outArea[4..5] and shorter
							// than outArea[7], or if it is larger than thresholdX by refHeight.
							if(outArear1&&outArear2||outArear3){
								outArear=true;
							}
							int inset= (int) (1*scale); //去除左侧边框
							int ahead=(int)(this.inset*scale);//去除头部
							Log.e("四人出牌1", "outArear="+outArear1+"，"+outArear2+"，"+outArear3);
							if (outArear) {
								// 已处理的轮廓填充为白色，防止重复捕捉
								Imgproc.drawContours(mask, c, i - 1,
										new Scalar(255, 255, 255), Imgproc.FILLED);
								// Removes 1*scale columns on the left and inset*scale rows at the
								// top before cropping.
								Rect mrect = new Rect(
										rect.x+inset,
										rect.y+ahead, rect.width-inset,
										rect.height-ahead);
								// 只截取图片相关的
								Mat cropimgtemp = new Mat(originImg, mrect);
								Mat mask_temp = new Mat(mask,mrect);
								processSide(cropimgtemp,type,mask_temp);
								cropimgtemp.release();
							}

						} // end if valid range
					}
				}
			}else{
				// When a region has no contours, its stored crop is cleared, so the next crop
				// there is treated as new.
				if (type.contains("left")) {
					this.lastLeft=null;
				} else if (type.contains("right") ) {
					this.lastRight=null;
				} else if(type.contains("pop")){
					this.lastPop=null;
				}
			}
			originImg.release();
			hierarchy.release();
			mask.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	
	/**
	 * Controls the run loop; setting it to false ends the loop after the current pass.
	 */
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		 Log.e(threadTag, "isLandscape="+this.landscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			// Handles at most one frame per pass, after a 39 ms sleep.
			while (this.landscape) {
				long start = System.currentTimeMillis();
				Thread.sleep(39);
					if (this.scale==0){
						Log.e("没有获取到值", "virH="+scale+","+config.getOutArea()[1]+","
				+config.getServiceName());
						continue;
					}
					 
					if (sourceQueue.size()>0) {
						synchronized (sourceQueue) {  
							if (sourceQueue.size()>0) {
								// The frame is peeked rather than polled, so it stays queued while
								// it is processed. It is removed and recycled afterwards even if
								// detection throws.
								Bitmap full = sourceQueue.peek();
								try{
									detectFromBitmap(full, cropY, cropHeight,cropX,
											cropWidth, "out");
								}catch (Exception e) {
									e.printStackTrace();
								}
								sourceQueue.poll();
								helper.recycleBitmap(full);
							}  
						}	
					}
				}
		} catch (Exception e2) {
			System.out.println("ReadThread：" + e2);
			e2.printStackTrace();
		} 
	}

}
