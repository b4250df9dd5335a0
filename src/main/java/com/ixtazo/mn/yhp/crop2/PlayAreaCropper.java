/*
 * Takes captured frames from a shared input queue, finds card-like regions in them and passes the
 * region images to output queues once they stop changing. run() polls the input queue about every
 * 39 ms and hands each head bitmap to processFrame, which crops it, builds an HSV mask through
 * native code and splits the mask into up to three configured regions named left, right and pop.
 * processContours keeps the outer contours that pass size rules scaled by virH and cuts the
 * matching rectangle out of both image and mask. trackSideFrame counts how many consecutive frames
 * each region's cut stays nearly identical, and it queues the cut, sometimes with a second card
 * row appended, while the count is between 2 and 11. applyConfig must run before any frame is
 * used, because run skips frames while virH is zero, and setLandscape(true) must come before run
 * or the loop ends at once.
 */
package com.ixtazo.mn.yhp.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout2.CardBean;
import com.ixtazo.card.layout2.CardLayoutProfile;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Each region keeps a pair of fields, the previous cut and its stable-frame counter:
 * lastBitmap/timeI for left, lastBitmapR/timeIR for right and lastBitmapP/timeIP for pop.
 */
public class PlayAreaCropper implements Runnable{ 
	private CopencvUtil nativeUtil;
	/**
	 * Shared with other code through BitmapQueues: outQueue is the input, and the other three
	 * receive stable region images.
	 */
	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	private BitmapEdgeScanner bitmapCropper;
	/**
	 * Only indices 0 and 3 are read here, as the horizontal bounds given to cropRectSafe when side
	 * is 1.
	 */
	protected int[] cropBounds = new int[4];
	private int[] hsvRange;
	private String TAG = "截取出牌区域线程";
	private String causeStr = "";
	private boolean isLandscape = false;
	private ImageComparator imageComparer = new ImageComparator();
	private CardBean sp = new CardBean();
	/**
	 * Scale factor from the profile's bmpInfo[2]; every pixel threshold below is a profile value
	 * times virH.
	 */
	private double virH = 0;
	private float outX = 0f;
	private float outW = 0f;
	private float outY = 0;
	private float outH = 0;
	private float minW = 0;
	private float heightLimit = 0;
	private float virBX = 0;
	private int cardH = 0;
	private int cardX = 0;
	private float sW = 0f;
	private float outBW = 0f;
	private float outBY = 0f;
	/**
	 * A region counts as unchanged only when similarityExact with its previous cut is at least
	 * this value.
	 */
	private double simi = 0.9999;
	private int backColor = 0x00e6e4e3;
	private int rMargin = 0;
	private Bitmap lastBitmap = null;
	private int timeI = 0;
	
	private Bitmap lastBitmapR = null;
	private int timeIR = 0;
	
	private Bitmap lastBitmapP = null;
	private int timeIP = 0;
	private boolean isPlayStatus = false;
	private int cardYMargin = 0;
	private int side = 0;
	/**
	 * causeStr holds the context's simple name, and the per-service branches throughout compare
	 * against it.
	 */
	public PlayAreaCropper(Context context,Service svs) {
		this.side = UpdatePrefs.getOpenBlack(context);

		this.nativeUtil = new CopencvUtil();
		this.causeStr = ServiceStopper2.getContextSimpleName(context);
		this.bitmapCropper = new BitmapEdgeScanner();
		if(causeStr.equals("Child_TtDdzService")){
			this.backColor = 	0x00ebebeb;
		}
	}
	//截取第一排，足够高时拼接第二排，否则拼接下方额外区域
	private Bitmap cropSecondRow(Bitmap source,int h2,int bgColor,Bitmap maskBitmap,int rightMargin){
		// A second row is tried only for images taller than h2 and wider than six card widths;
		// with sW=40 and virH=2 the width must exceed 480.
		boolean isTwo = (source.getHeight() > h2)&&(source.getWidth() > sW * virH * 6.0);
		// The first row is always the top cardH pixel rows, leaving out the last two columns.
		Bitmap bitmap = bitmapCropper.cropRect(source, 0, 0, source.getWidth()-2, cardH);
		if(bitmap!=null){
			try {
				if(isTwo){
					int y = (int) (virBX * virH);
					int paiShuX1 = bitmapCropper.findLeftEdge(maskBitmap, bgColor, y);
					int paiShuX2 = bitmapCropper.findRightEdge(maskBitmap, bgColor, y);
					if(causeStr.contains("Child_Wl"))paiShuX1 = 1;
					System.out.println("第二排："+paiShuX1+","+paiShuX2+","+y+",imgw="+source.getWidth()+",ingh="+source.getHeight()+",h="+cardH);
					// Both edges must have been found, the left one non-negative and the right one
					// non-zero, and the span must be wider than one card.
					if(paiShuX1 >= 0&&paiShuX2!= 0){
						if(paiShuX2-paiShuX1 > (int)(sW * virH)){
							// Trims the right edge by rightMargin minus 2 unless the span would go
							// negative, in which case it trims only 2; x1=10, x2=100,
							// rightMargin=20 gives x2=82.
							if(paiShuX2 - rightMargin+2 - paiShuX1<0){
								paiShuX2 = paiShuX2 - 2;
							}else {
								paiShuX2 = paiShuX2 - rightMargin + 2;
							}
							int restHeight = source.getHeight() - (cardH + y);
							if(paiShuX2 - paiShuX1>0&&restHeight >0){
								Bitmap secondRow = bitmapCropper.cropRect(source, paiShuX1,y,paiShuX2, y + cardH);
								// concatHorizontal puts the second row to the right of the first;
								// the piece is recycled once it has been merged.
								bitmap = imageComparer.concatHorizontal(bitmap, secondRow);
								imageComparer.recycleBitmap(secondRow);
							}
						}				
					}
				}else {
					// Without a second row, a full-width strip from 3*virH above cardH down to
					// cardH+cardX is appended; with virH=2, cardH=100 and cardX=20 that is rows 94
					// to 120.
					if(cardX > 1){
						Bitmap secondRow = bitmapCropper.cropRect(source, 0, cardH - (int)(virH*3.0), source.getWidth(), cardH + cardX);
						bitmap = imageComparer.concatHorizontal(bitmap, secondRow);
						imageComparer.recycleBitmap(secondRow);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
		
	}
	public void processFrame(Bitmap sourceBitmap,float top,float bottom,float left,float right,String type) {
		long starTime = System.currentTimeMillis();
		// When side is 1 and a bound is positive, the frame is first cut to the column range in
		// cropBounds.
		Bitmap sourceBitmap3 = (side == 1 && (this.cropBounds[0] > 0 || MyApp.valuesX[2] > 0))
				? bitmapCropper.cropRectSafe(sourceBitmap, this.cropBounds[0], 0, this.cropBounds[3], sourceBitmap.getHeight())
				: sourceBitmap;
		Bitmap bitmap2 = bitmapCropper.cropByRatioAlt(sourceBitmap3, left, top, right,bottom);
		Mat mtInput = MatBitmapConverter.toMat(bitmap2);
		Mat mtOutput = new Mat();
		// Only the "out" type fills mtOutput; any other type leaves it empty, which takes the
		// counter-reset branch below.
		if(type.equals("out")){
			if(causeStr.contains("Child_Jlkj_wskService")){
				nativeUtil.jniImageOutHsvCom(mtInput.getNativeObjAddr(),mtOutput.getNativeObjAddr(), hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6],1450);
			}else {
				nativeUtil.jniImageOutHsvCom(mtInput.getNativeObjAddr(),mtOutput.getNativeObjAddr(), hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6],1450);
			}	
		}
		if(mtOutput.cols()>0&&mtOutput.rows()>0){
			int cols = mtInput.cols();
			int rows = mtInput.rows();
			//区域参数：[0]启用，[1]起点X除数，[2]起点Y除数，[3]宽度除数，[4]高度除数
			if(sp.getCornerArea()[0] == 1.0F){
				int startX = sp.getCornerArea()[1] > 0.0F ? (int)(cols/sp.getCornerArea()[1]) : 0;
				int startY;
				if(sp.getCornerArea()[2] > 0.0F){
					startY = (int)(rows/sp.getCornerArea()[2]);
				}else {
					startY = 0;
				}
				processROI("left", mtOutput, mtInput, startX, startY, (int)(cols/sp.getCornerArea()[3]), sp.getCornerArea()[4] > 0.0F ? (int)(rows/sp.getCornerArea()[4]) : rows - startY);
			}
			if(sp.getTopArea()[0] == 1.0F){
				int startX = sp.getTopArea()[1] > 0.0F ? (int)(cols/sp.getTopArea()[1]) : 0;
				int startY;
				if(sp.getTopArea()[2] > 0.0F){
					startY = (int)(rows/sp.getTopArea()[2]);
				}else {
					startY = 0;
				}
				processROI("right", mtOutput, mtInput, startX, startY, (int)(cols/sp.getTopArea()[3]), sp.getTopArea()[4] > 0.0F ? (int)(rows/sp.getTopArea()[4]) : rows - startY);
			}
			if(sp.getBottomArea()[0] == 1.0F){
				int startX = sp.getBottomArea()[1] > 0.0F ? (int)(cols/sp.getBottomArea()[1]) : 0;
				int startY;
				if(sp.getBottomArea()[2] > 0.0F){
					startY = (int)(rows/sp.getBottomArea()[2]);
				}else {
					startY = 0;
				}
				processROI("pop", mtOutput, mtInput, startX, startY, (int)(cols/sp.getBottomArea()[3]), sp.getBottomArea()[4] > 0.0F ? (int)(rows/sp.getBottomArea()[4]) : rows - startY);
			}
		}else {
			// An empty mask resets all three stable counters, so counting starts over on the next
			// usable frame.
			this.timeI = 0;
			this.timeIR = 0;
			this.timeIP = 0;
		}
		bitmap2.recycle();
		mtInput.release();
		mtOutput.release();
	}
	private void processROI(String type, Mat mat, Mat maskMat,int x,int y,int filterWidth,int filterHeight){
		// Clamps the rectangle to one pixel inside the edge; cols=900, x=300 and width=700 give
		// width 599.
		if(x + filterWidth>=maskMat.cols()){  //宽度超出右边界
	        filterWidth= maskMat.cols() - x - 1;
	    }
	    if (y + filterHeight>=maskMat.rows()) {  //高度超出下边界
	        filterHeight=maskMat.rows() - y - 1;
	    }
	    Rect roi = new Rect(x,y,filterWidth,filterHeight); 
	    // Both submatrices share pixels with their parents, so the contour filling in
	    // processContours draws into mtOutput.
	    Mat mt = new Mat(mat, roi);			
	    Mat maskRoi = new Mat(maskMat, roi);
	    processContours(mt, maskRoi, type);
	    mt.release();
	    maskRoi.release();
	}
	
	/**
	 * Copies profile values into fields and converts sizes to pixels; cardHeight 50 at virH 2
	 * gives cardH 100.
	 */
	public void applyConfig(CardLayoutProfile appParams) {
		this.sp.applyConfig(appParams);
		this.virH = this.sp.getBmpInfo()[2];
		this.hsvRange = this.sp.getOutArrHsv();
		this.outX = this.sp.getOutArea()[0];
		this.outY = this.sp.getOutArea()[1];
		this.outW = this.sp.getOutArea()[2];
		this.outH = this.sp.getOutArea()[3];
		this.minW = this.sp.getOutArea()[6];
		this.heightLimit = this.sp.getTwoOutArea()[1];
		this.outBY = this.sp.getCardHeight();
		this.sW = this.sp.getCardWidth();
		this.outBW = this.sp.getMargin();
		this.cardH = (int)(this.outBY*this.virH);
		this.cardX = (int)(this.outBW*this.virH);
		if(this.sp.getPlayerInfo()[1]==1){
			this.isPlayStatus = true;
		}
		this.rMargin = (int)(this.sp.getCardInfo()[4]*virH);
		this.cardYMargin = this.sp.getCardInfo()[5];
		this.virBX = this.sp.getTwoOutArea()[2];
	}
	//比较与上一帧的相似度，稳定若干帧后将截图放入对应队列
	public void trackSideFrame(Mat scaledMat,String type,Mat otherMat) {
		// Narrow images in Child_Wl services skip the right-margin trim.
		boolean isWlWeb = causeStr.contains("Child_Wl")&&scaledMat.cols()<virH*85.0;
		// rMargin columns are cut off the right only when what remains is still wider than one
		// card and wider than 20*virH.
		if(!isWlWeb&&rMargin>0&&(scaledMat.cols() - rMargin > this.sW * virH)&&(scaledMat.cols() - rMargin > virH*20.0)){
			Rect rect = new Rect(0,0,scaledMat.cols() - rMargin,scaledMat.rows());
			scaledMat = new Mat(scaledMat,rect);
		}
		Bitmap outBitmap= MatBitmapConverter.toBitmapRgb565(scaledMat);
		Bitmap maxBitmap= MatBitmapConverter.toBitmapRgb565(otherMat);
		// Starts below simi, so when a region has no previous cut nothing is queued in this call.
		double simP  = 0.01;	
		if(outBitmap.getWidth()>12&&outBitmap.getHeight()>=this.cardH){
			if(type.equals("left")){	
				// The assignment inside the condition updates simP only when a previous cut
				// exists; a similar frame increments the counter and a changed one resets it.
				if(lastBitmap!=null&&!((simP = this.imageComparer.similarityExact(outBitmap, lastBitmap))<this.simi)){
					timeI++;
				}else{
					timeI = 0;
				}
				// The uncropped cut is kept as the reference for the next frame, so it is not
				// recycled here.
				lastBitmap = outBitmap;
			}else if(type.equals("right")){
				if(lastBitmapR!=null&&!((simP = this.imageComparer.similarityExact(outBitmap, lastBitmapR))<this.simi)){
					timeIR++;
				}else{
					timeIR = 0;
				}
				lastBitmapR = outBitmap;
			}else if(type.equals("pop")){
				if(lastBitmapP!=null&&!((simP = this.imageComparer.similarityExact(outBitmap, lastBitmapP))<this.simi)){
					timeIP++;
				}else{
					timeIP = 0;
				}
				lastBitmapP = outBitmap;
			}
			int h2 = (int)((this.heightLimit+5)*virH);
			// Trace: the first frame sets the counter to 0, a similar second frame raises it to 1
			// and nothing is queued, and frames 3 to 12 reach 2 to 11 and are queued, so one
			// stable stretch yields at most ten copies.
			if(simP>=this.simi){
				// maxBitmap, the mask cut, is the image searched for the second-row edges.
				outBitmap = this.cropSecondRow(outBitmap,h2,0x00e6e4e3,maxBitmap,this.rMargin);
				if(outBitmap!=null){
					if(type.equals("left")){
						if(timeI<12&&timeI >1){
							leftQueue.offer(outBitmap);					
						}
					}else if(type.equals("right")){
						if(timeIR<12&&timeIR >1){
							rightQueue.offer(outBitmap);
						}
					}else if(type.equals("pop")){
						if(timeIP<12&&timeIP >1){
							popQueue.offer(outBitmap);
						}
					}
				}
			}
		}
		// Only the mask bitmap is released here; outBitmap lives on as the region's previous cut.
		maxBitmap.recycle();
	}
	public void processContours(Mat mat,Mat maskMat,String type) {
		try {
			long starTime = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// Only outer contours of the mask are found, so nested shapes inside a card do not
			// count on their own.
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		    if(contours.size()>0){
		    	// Offsets that push the cut's left and top edges inward; Child_Jlkj_wskService
		    	// uses -1 and 0 instead.
		    	int minOffsetY = (int)(cardYMargin*virH);
		    	int minOffsetX = (int)(virH*1.0);	
		    	if(this.causeStr.contains("Child_Jlkj_wskService")){
		    		minOffsetY = -1;
		    		minOffsetX = 0;
		    	}
		    	int item = 0;
		  		for (MatOfPoint image : contours) {
					item++;
					// m00 is the contour's area in pixels.
					double area = Imgproc.moments(image).m00;
					if(area>1300){ 
						Rect boundRect2 = Imgproc.boundingRect(contours.get(item-1));
						// The bounding box must be larger than 50x65 scaled pixels but smaller
						// than the region itself in both dimensions.
						if (boundRect2.width>virH*50&&boundRect2.height>virH*65
								&&boundRect2.width<mat.cols()&&boundRect2.height<mat.rows()){
							boolean rule1 = boundRect2.width>this.sp.getOutArea()[4]*virH&&boundRect2.height>this.sp.getOutArea()[5]*virH;
							boolean rule11 = boundRect2.height<this.sp.getOutArea()[7]*virH;
							boolean rule2 = boundRect2.width>(minW*virH)&&(boundRect2.height>heightLimit*virH);
							int cropWidth = boundRect2.width - minOffsetX;
							// A box passes either by the outArea width and height minimums with
							// the [7] height cap, or by minW and heightLimit.
							boolean matched = (rule1&&rule11)||rule2;
							boolean allowed;
							// For Child_Wl_wskService, a box touching the region's top row is
							// accepted only when wider than 200*virH.
							if(this.causeStr.contains("Child_Wl_wskService")&&boundRect2.y==0){
								if(boundRect2.width>virH*200){
									Bitmap outBitmap= MatBitmapConverter.toBitmapRgb565(mat);
									Log.e("getTopColor",""+bitmapCropper.findTopEdgeUp(outBitmap, backColor,0));
									allowed = true;
								}else {
									allowed = false;
								}
							}else {
								allowed = true;
							}
							if(matched&&allowed){
								Imgproc.drawContours(mat, contours, item-1, new Scalar(255,255,255), Imgproc.FILLED);
								// Moves the left and top edges in by the offsets while keeping the
								// right and bottom edges in place; a negative Y offset moves the
								// top up, but not above row 0.
								int top = Math.max(0, boundRect2.y+minOffsetY);
								// The image cut goes to trackSideFrame as the frame to track, and
								// the mask cut goes as the edge-search image.
								Rect rect = new Rect(boundRect2.x+minOffsetX,top,cropWidth,boundRect2.y+boundRect2.height - top);
								Mat dstMat = new Mat(maskMat, rect);	
								trackSideFrame(dstMat,type,new Mat(mat, rect));								
								dstMat.release();
							}
						}
					}
				}
		    }else if(type.contains("left")){
		    	lastBitmap = null;
		    }else if(type.contains("right")){
		    	lastBitmapR = null;
		    }else if(type.contains("pop")){
		    	lastBitmapP = null;
		    } 
		    hierarchy.release();
		    mat.release();
		}  catch (Exception e) {
		    	e.printStackTrace();
		}
	}
	/**
	 * Controls run's loop, and setting it to false ends the loop after the current pass.
	 */
	public void setLandscape(boolean value){
		isLandscape = value;
		Log.e(this.TAG,"isLandscape="+value);
	}

	@Override
	public void run() {

		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			while(this.isLandscape) {
				long starTime = System.currentTimeMillis();
				// The sleep caps the loop at roughly 25 passes a second.
				Thread.sleep(39);
				if(this.virH!=0){
					
					if(outQueue.size()>0){
						// The size is checked again under the queue's lock, and the lock is held
						// while the frame is processed; the head is polled and recycled only after
						// processFrame, even when it throws.
						synchronized (outQueue) {
							if(outQueue.size()>0){
								Bitmap bitmap = outQueue.peek();
								try {
									this.processFrame(bitmap, this.outY ,this.outH ,this.outX  ,this.outW  ,"out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								outQueue.poll();		
								this.imageComparer.recycleBitmap(bitmap);					
							}
						}
					}											
				}else {
					// Reached while applyConfig has not yet set a non-zero virH; frames stay
					// queued meanwhile.
					Log.e("没有获取到值", "virH="+this.virH+","+this.sp.getOutArea()[1]+","+this.sp.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();	
		}
	}
}
