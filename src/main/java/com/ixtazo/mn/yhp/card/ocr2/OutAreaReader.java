/*
 * Pulls captured screen frames from a shared queue, separates played-card regions with a native
 * HSV filter and OpenCV contour search, and pushes steady card strips to per-area queues. run
 * polls outFrameQueue once applyConfig has set the scale factor basejl. processOutFrame crops each
 * frame, builds the mask and splits it into up to three configured areas. findOutCards keeps large
 * contours and hands each crop to getImg, which compares it with the last crop kept for that area.
 * A crop is queued only after it has repeated, once mergeSecondRow has joined its second row onto
 * the first.
 */
package com.ixtazo.mn.yhp.card.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.gd.CardBean;
import com.ixtazo.mn.yhp.card.layout.config.gd.CardLayoutConfig;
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

public class OutAreaReader implements Runnable {
	/**
	 * These are static, so every instance shares them: frames are read from outFrameQueue, and
	 * results go to leftQueue, rightQueue or popQueue by area label.
	 */
	private static Queue<Bitmap> bitmapQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> lOutCardQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rOutCardQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> outCardQueue = BitmapQueues.popQueue;

	private CopencvUtil opencvUtil;
	/**
	 * Horizontal pre-crop applied when open is 1: index 0 is the left x and index 3 the width.
	 * This class only reads it.
	 */
	protected int [] cropRange = new int[4];
	private int  [] hsvRange  ;
	private String logTag="截取出牌区域线程";
	private String contextSimpleName = "";
	private boolean isLandscape = false;
	private ImageComparator compareBitmap = new ImageComparator();
	private CardBean outAreaConfig = new CardBean();
	/**
	 * Scale factor from bmpInfo[2] that turns every config size into pixels. run skips all frames
	 * while it is 0, so applyConfig must be called first.
	 */
	private double basejl
	 = 0;
	private float x0 = 0;
	private float y0 = 0;
	private float x1 = 0;
	private float cutX = 0;		
	private float cutY = 0;	
	private float cutW = 0;
	private float cutH = 0;
	
	private float unit1 = 0;//第一排单元高度
	private float unit2 = 0;//第二排单元高度
	private int intUnit1 = 0;			
	private int intUnit2 = 0;
	private float minY = 0;
	/**
	 * A crop whose similarity to the stored reference reaches this value counts as a repeat;
	 * anything lower replaces the reference.
	 */
	private double SSIM_SIMILARITY = 0.9999;
	private  int BACKGROUND = 15131875;
	/**
	 * Right-side trim in pixels, cardInfo[4] times basejl. getImg cuts it off each crop when more
	 * than 10 columns would remain.
	 */
	private int plus;
	/**
	 * Reference bitmap and repeat counter exist once per area: 1 is left, 2 is right, 3 is pop.
	 */
	private Bitmap sc1Bmp = null; //上一张比较的图片
	private int sameTimes1 = 0; //相同图片次数

	private Bitmap sc2Bmp = null; //上一张比较的图片
	private int sameTimes2 = 0; //相同图片次数

	private Bitmap sc3Bmp = null; //上一张比较的图片
	private int sameTimes3 = 0; //相同图片次数

	private boolean wait = false;//是否识别
	private int topInset = 0;
	private BitmapEdgeScanner cropper;
	private int open=0;

	/**
	 * Reads the open flag from stored preferences and swaps BACKGROUND for one service name;
	 * BACKGROUND is later passed to mergeSecondRow.
	 */
	public OutAreaReader(Context context, Service service){
		open = UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		contextSimpleName = ServiceStopper2.getContextSimpleName(context);
		cropper = new BitmapEdgeScanner();

		if(contextSimpleName.equals("Child_TtDdzService"))
			BACKGROUND=15461355;
	}
	
	/**
	 * Returns the top intUnit1 rows of the crop, with a second card row cropped and appended to
	 * the right of them, so two stacked rows become one strip. Returns null only if the first crop
	 * fails.
	 */
	private Bitmap mergeSecondRow(Bitmap ssbmp,int x00,int unit0,Bitmap outCardCombin,int plus){

		boolean complex = false;
		// The second-row search runs only if the crop is taller than x00 ((minY+5)*basejl) and
		// wider than six card widths.
		if(ssbmp.getHeight()>x00 && ssbmp.getWidth()>cutX*basejl*6) //第二阶段
			complex = true;

		Bitmap ssbmp2 = cropper.cropRect(ssbmp, 0, 0, ssbmp.getWidth()-2, intUnit1);

		if (ssbmp2 == null)
			return null;
		int left;
		try {

		   if(complex){
			   // This local y0 (cutY*basejl, the second row's top) hides the field y0. The edges
			   // are searched on the mask bitmap at that row.
			   int y0 = ((int) (cutY*basejl));
			   left = cropper.findLeftEdge(outCardCombin,unit0, y0);
			   int right = cropper.findRightEdge(outCardCombin,unit0, y0);

			   // For these service names the found left or right edge is overridden. Setting plus
			   // here changes only the parameter, which then gives newRight = right + 2.
			   if (contextSimpleName.contains("Child_TrxxylSrDdzService")) {
				   left = 1;
				   if (ssbmp.getHeight() > basejl * 135 && contextSimpleName.contains("Child_TrxxylSrDdzService")) {
					   right = ssbmp2.getWidth();
					   plus = 0;
				   }
				   
			   }else  if(contextSimpleName.contains("Child_JxqpPy")){
				   left = 1;

			   }else if(contextSimpleName.contains("Child_Wzcy") || contextSimpleName.contains("Child_Zjyx_Wzsk")){
				   left = 1;
				   right = ssbmp2.getWidth();
				   plus = 0;
			   }

			   System.out.println("第二排："+left+","+right+","+y0+",imgw="+ssbmp.getWidth()+",ingh="+ssbmp.getHeight()+",h="+intUnit1);
			   // If no usable edges are found, or the span is no wider than one card, only the
			   // first row is returned.
			   if(left<0 || right == 0 || right-left<=(int)(cutX*basejl))
				   return ssbmp2;
				// With right 300 and plus 20, newRight is 282. If trimming would put it left of
				// left, right is only reduced by 2.
				int newRight = right-plus+2;
				if(newRight - left < 0)
					right-=2;
				else
					right = newRight;

			   // The merge needs intUnit1 + y0 to fit inside the crop height.
			   int ingh = ssbmp.getHeight()-(intUnit1+y0);

				if(right - left > 0 && ingh > 0 ){
					Bitmap cropBmp = cropper.cropRect(ssbmp,  left, y0, right, y0 + intUnit1);

					// For this service, 6 rows are cut from the bottom of the first row and the
					// alternate concatenation is used.
					if(contextSimpleName.contains("Child_Zjyx_Wzsk")) {
						ssbmp2 = cropper.cropRect(ssbmp2,  0, 0, ssbmp2.getWidth(), ssbmp2.getHeight()-6);
						ssbmp2 = compareBitmap.concatHorizontalAlt(ssbmp2,cropBmp);

					}else 	
						ssbmp2 = compareBitmap.concatHorizontal(ssbmp2,cropBmp);
							
					compareBitmap.recycleBitmap(cropBmp);
				}
		   }else if(intUnit2 > 1){
				// Without the wide-layout case, the band starts basejl*3 rows above the first
				// row's bottom and runs to intUnit1+intUnit2. It is appended at full width.
				Bitmap cropBmp = cropper.cropRect(ssbmp,  0, intUnit1 - (int)(basejl*3), ssbmp.getWidth(), intUnit1+intUnit2);

				ssbmp2 = compareBitmap.concatHorizontal(ssbmp2,cropBmp);
				compareBitmap.recycleBitmap(cropBmp);
		   }
		} catch (Exception e) {
			// After a failure, whatever ssbmp2 holds is returned, which may be the first row
			// alone.
			e.printStackTrace();
		}
		return ssbmp2;
	}
	
	/**
	 * outCards is the filtered mask and outCardCombin the matching colour region, both the same
	 * size. Both are released here, so callers must not use them afterwards.
	 */
	public void findOutCards(Mat outCards, Mat outCardCombin, String position){
		try {
			long time1 = System.currentTimeMillis();
				
			List<MatOfPoint> outContours = new ArrayList<MatOfPoint>();	
			Mat hierarchy = new Mat();	
			// RETR_EXTERNAL keeps only outer contours, so shapes inside a card do not count as
			// cards.
			Imgproc.findContours(outCards, outContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if(outContours.size()>0){
				int _row = 0;
				Iterator<MatOfPoint> it = outContours.iterator();
				while(it.hasNext()){
					MatOfPoint contour = it.next();
					// _row is incremented before use, so _row - 1 is the index of the current
					// contour.
					_row++;
					Moments cp = Imgproc.moments(contour);
					// m00 is the contour area; contours of 1300 or less are skipped.
					if(cp.m00 > 1300){
						double cx = cp.m01;
						double cy = cp.m00;
						double radius = cp.m10;
						double area = cp.m00;
						Rect rect = Imgproc.boundingRect(outContours.get(_row - 1));
						// With basejl 2, a box must be over 100 wide and 130 tall, and strictly
						// smaller than the mask in both directions.
						if (rect.width >  basejl * 50 && rect.height > basejl * 65 && rect.width < outCards.cols() && rect.height < outCards.rows()) {

							// The thresholds come from outArea[4], [5] and [7], x1 and minY, each
							// scaled by basejl.
							boolean position1 = (rect.width > outAreaConfig.getOutArea()[4] * basejl)
									&& (rect.height > outAreaConfig.getOutArea()[5] * basejl);
							boolean position2 = (rect.height < outAreaConfig.getOutArea()[7] * basejl);
							boolean position3 = (rect.width > x1 * basejl)&& (rect.height >  minY*basejl );

							 int  dv = (int) (this.topInset*basejl);
							 int  pl = (int) (basejl*1);

							if(contextSimpleName.contains("Child_Wx_BfGdService"))
								pl = 0;
							else if(contextSimpleName.contains("Child_qsmj_gdService"))
								pl = -1;
							int x = rect.width-pl;
							boolean found;
							if(contextSimpleName.contains("Child_BfGdService")){
								// && binds tighter than ||, so this is (position1 and position2)
								// or position3.
								found = position1&&position2||position3;
								// For this service, a box touching the top edge is rejected unless
								// the area is pop.
								if(found && rect.y==0 && !position.equals("pop"))
									found = false;
							}else{
								Log.e("四人出牌","outArear="+position1+"，"+position2+"，"+position3);
								found = position1&&position2||position3;
							}
							
							if(found){
									// 填充轮廓线
									Imgproc.drawContours(outCards, outContours, _row -1, new Scalar(255  , 255 , 255), Imgproc.FILLED);
									
									// With basejl 2, topInset 5 and pl 2, box (100,40,200,150) becomes
									// (102,50,198,140). With pl -1 it starts one pixel further
									// left and is one pixel wider.
									Rect roi =  new Rect(rect.x+pl, rect.y+dv, x, rect.height-dv);
									Mat cardMat = new Mat(outCardCombin,roi);
									Mat maskMat= new Mat(outCards, roi);
									// cardMat is cut from the colour frame and maskMat from the
									// mask, which was filled white just above.
									getImg(cardMat,position,maskMat);
									cardMat.release();
							 }
						}
						
					}
				}
			}else	{
				// With no contours, the area's reference is dropped, so the next crop is stored
				// fresh and its count restarts.
				if(position.contains("left")){
					sc1Bmp = null;
				}else if(position.contains("right")){
					sc2Bmp = null;
				}else if(position.contains("pop")){
					sc3Bmp = null;
				}
			}
			// The caller releases these Mats again afterwards.
			outCardCombin.release();
			hierarchy.release();
			outCards.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * roi is the colour crop and color the mask crop. pos picks which reference and counter to
	 * update; labels other than left, right or pop update none.
	 */
	public void getImg(Mat roi,String pos,Mat color){
		// Trims plus columns from the right only when more than 10 columns would remain.
		if(plus > 0 && roi.cols() - plus > 10){
			Rect cut =  new Rect(0, 0, roi.cols() - plus, roi.rows());
			roi = new Mat(roi,cut);
		}
		Bitmap ssbmp = MatBitmapConverter.toBitmapRgb565(roi);
		Bitmap outCardCombin = MatBitmapConverter.toBitmapRgb565(color);
		double sc = 0;
		// Crops 12 pixels wide or less, or shorter than one row, are ignored, and so is their mask
		// bitmap.
		if(ssbmp.getWidth() > 12 && ssbmp.getHeight() >= intUnit1 ){
			if(pos.equals("left")){
				if(sc1Bmp != null){
					sc = compareBitmap.similarityExact(ssbmp, sc1Bmp);
					// A near-identical crop keeps the old reference and bumps the counter.
					// Otherwise the new crop becomes the reference and the count resets.
					if(sc < SSIM_SIMILARITY){
						sc1Bmp = ssbmp;
						sameTimes1 = 0;
					}else{
						sameTimes1++;
					}
				}else{
					sc1Bmp = ssbmp;
					sameTimes1 = 0;
				}
			}
			if(pos.equals("right")){
				if(sc2Bmp != null){
					sc = compareBitmap.similarityExact(ssbmp, sc2Bmp);
					if(sc < SSIM_SIMILARITY){
						sc2Bmp = ssbmp;
						sameTimes2 = 0;
					}else{
						sameTimes2++;
					}
				}else{
					sc2Bmp = ssbmp;
					sameTimes2 = 0;
				}
			}
			if(pos.equals("pop")){
				if(sc3Bmp != null){
					sc = compareBitmap.similarityExact(ssbmp, sc3Bmp);
					if(sc < SSIM_SIMILARITY){
						sc3Bmp = ssbmp;
						sameTimes3 = 0;
					}else{
						sameTimes3++;
					}
				}else{
					sc3Bmp = ssbmp;
					sameTimes3 = 0;
				}
			}
			
			// sc stays 0 when there was no reference. A crop that is the same as its reference on
			// three frames in a row reaches count 2 and is queued; it keeps being queued through
			// count 14, then stops.
			if (sc > 0.8) {
				//保存出牌
				ssbmp =  mergeSecondRow(ssbmp,(int)((minY+5)*basejl),BACKGROUND, outCardCombin,plus);
				if (ssbmp != null) {
					if (pos.equals("left") && sameTimes1 <15&& sameTimes1 >1) {
						lOutCardQueue.offer(ssbmp);
					} else if (pos.equals("right") && sameTimes2 <15&& sameTimes2 >1) {
						rOutCardQueue.offer(ssbmp);
					} else if (pos.equals("pop") && sameTimes3 <15&& sameTimes3 >1) {
						outCardQueue.offer(ssbmp);
					}
				}
			}
			// The mask bitmap is recycled only inside the size gate.
			outCardCombin.recycle();
		}
	}
	
	/**
	 * y0, y1, x0 and x1 are passed as x0, y0, x1, y1 ratios to cropByRatioAlt. The capture bitmap
	 * is recycled at the end.
	 */
	public void processOutFrame(Bitmap capBitmap2, float y0, float y1, float x0, float x1, String position) {

		long time1 = System.currentTimeMillis();

		// The pre-crop also runs when MyApp.valuesX[2] is positive, even if cropRange[0] is 0.
		if (open == 1 && (cropRange[0] > 0 || MyApp.valuesX[2] > 0)) {
			int w = cropRange[3];
			capBitmap2 = cropper.cropRectSafe(capBitmap2, cropRange[0], 0, w, capBitmap2.getHeight());
		}

		capBitmap2 = cropper.cropByRatioAlt(capBitmap2, x0, y0, x1, y1);
		Mat mat4 = MatBitmapConverter.toMat(capBitmap2);
		Mat colorMat2 = new Mat();
		// Only the "out" label runs the native filter; any other label leaves colorMat2 empty,
		// which takes the reset branch below.
		if(position.equals("out")){
		    opencvUtil.jniImageOutHsvCom(mat4.getNativeObjAddr(), colorMat2.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6],1450);
		}

		if (colorMat2.cols() > 0 && colorMat2.rows() > 0) {
			int jw = mat4.cols();
			int jh = mat4.rows();

			if (outAreaConfig.getFrameArea()[0] == 1.0f) {
				//保存牌图区域
				Mat outCardCombin;
				int ny0 = 0;
				int nx0 = 0;
				// Each area value is a divisor of the frame size. With a width of 1000 and a value
				// of 4, jx0 is 250; a value of 0 or less means 0.
				int jx0 =outAreaConfig.getFrameArea()[1] > 0 ? ((int) (jw / outAreaConfig.getFrameArea()[1])) : 0;
				int jy0 = outAreaConfig.getFrameArea()[2] > 0 ? ((int) (jh / outAreaConfig.getFrameArea()[2])) : 0;
				int jw2 = (int) (jw / outAreaConfig.getFrameArea()[3]);
				int jh2 = outAreaConfig.getFrameArea()[4] > 0 ? ((int) (jh / outAreaConfig.getFrameArea()[4])) : jh - jy0;
				
				// The box is clamped to the frame. With 1000 columns, jx0 250 and jw2 1000, the
				// width becomes 749.
				if (jx0 + jw2 >= mat4.cols()) {
					nx0 = mat4.cols() - jx0 - 1;
				} else {
					nx0 = jw2;
				}
				if (jy0 + jh2 >= mat4.rows()) {
					ny0 = mat4.rows() - jy0 - 1;
				} else {
					ny0 = jh2;
				}
				Rect img = new Rect(jx0, jy0, nx0, ny0);
				outCardCombin = new Mat(colorMat2, img);
				Mat outColorCombin = new Mat(mat4,img);
				// frameArea is labelled left, upperArea right and lowerArea pop, and each is
				// searched on its own.
				findOutCards(outCardCombin,outColorCombin,"left");
				
				outCardCombin.release();
				outColorCombin.release();
			}
			if (outAreaConfig.getUpperArea()[0] == 1.0f) {
				int ny0 = 0;
				int nx0 = 0;
				int jx0 =outAreaConfig.getUpperArea()[1] > 0 ? ((int) (jw / outAreaConfig.getUpperArea()[1])) : 0;
				int jy0 = outAreaConfig.getUpperArea()[2] > 0 ? ((int) (jh / outAreaConfig.getUpperArea()[2])) : 0;
				int jw2 = (int) (jw / outAreaConfig.getUpperArea()[3]);
				int jh2 = outAreaConfig.getUpperArea()[4] > 0 ? ((int) (jh / outAreaConfig.getUpperArea()[4])) : jh - jy0;
				
				if (jx0 + jw2 >= mat4.cols()) {
					nx0 = mat4.cols() - jx0 - 1;
				} else {
					nx0 = jw2;
				}
				if (jy0 + jh2 >= mat4.rows()) {
					ny0 = mat4.rows() - jy0 - 1;
				} else {
					ny0 = jh2;
				}
				Rect img = new Rect(jx0, jy0, nx0, ny0);
				Mat outCardCombin = new Mat(colorMat2, img);
				Mat outColorCombin = new Mat(mat4,img);
				
				findOutCards(outCardCombin,outColorCombin,"right");
				outCardCombin.release();
				outColorCombin.release();
			}
			if (outAreaConfig.getLowerArea()[0] == 1.0f) {
				//保存牌图区域
				Mat outCardCombin;
				int ny0 = 0;
				int nx0 = 0;
				int jx0 =outAreaConfig.getLowerArea()[1] > 0 ? ((int) (jw / outAreaConfig.getLowerArea()[1])) : 0;
				int jy0 = outAreaConfig.getLowerArea()[2] > 0 ? ((int) (jh / outAreaConfig.getLowerArea()[2])) : 0;
				
				int jw2 = (int) (jw / outAreaConfig.getLowerArea()[3]);
				int jh2 = outAreaConfig.getLowerArea()[4] > 0 ? ((int) (jh / outAreaConfig.getLowerArea()[4])) : jh - jy0;
				if (jx0 + jw2 >= mat4.cols()) {
					nx0 = mat4.cols() - jx0 - 1;
				} else {
					nx0 = jw2;
				}
				if (jy0 + jh2 >= mat4.rows()) {
					ny0 = mat4.rows() - jy0 - 1;
				} else {
					ny0 = jh2;
				}
				Rect img = new Rect(jx0, jy0, nx0, ny0);
				outCardCombin = new Mat(colorMat2, img);
				Mat outColorCombin = new Mat(mat4,img);
				findOutCards(outCardCombin,outColorCombin,"pop");
				outCardCombin.release();
				outColorCombin.release();
			}
		}else{//背景为空
			// An empty mask resets every counter, so nothing is queued until repeats build up
			// again.
			sameTimes1 = 0;
			sameTimes2 = 0;
			sameTimes3 = 0;
		}
		capBitmap2.recycle();
		mat4.release();
		colorMat2.release();
	}

	
	/**
	 * Copies layout values into fields, and scales intUnit1, intUnit2 and plus to pixels with
	 * basejl. hsvRange stays null until this runs.
	 */
	public void applyConfig(CardLayoutConfig config) {
		outAreaConfig.applyConfig(config);
		basejl= outAreaConfig.getBmpInfo()[2];
		this.hsvRange = outAreaConfig.getOutArrHsv();
		this.x0 = outAreaConfig.getOutArea()[0];
		this.y0 = outAreaConfig.getOutArea()[1];
		this.cutW = outAreaConfig.getOutArea()[2];
		this.cutH = outAreaConfig.getOutArea()[3];
		this.x1 = outAreaConfig.getOutArea()[6];
		this.minY = outAreaConfig.getTwoOutArea()[1];
		this.cutX = outAreaConfig.getCardWidth();
		this.unit1 = outAreaConfig.getCardHeight();//第一排单元高度
		this.unit2 = outAreaConfig.getCardPadding();//第二排单元高度
		this.intUnit1 = (int) (unit1*basejl);			
		this.intUnit2 = (int) (unit2*basejl);
		if(outAreaConfig.getPlayerInfo()[1] == 1)
			wait = true;
		// topInset is kept unscaled here; findOutCards multiplies it by basejl when insetting each
		// box.
		this.plus = (int) (outAreaConfig.getCardInfo()[4]*basejl);
		this.topInset = outAreaConfig.getCardInfo()[5];
		this.cutY = outAreaConfig.getTwoOutArea()[2];	
	}
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		Log.e(logTag,"isLandscape="+isLandscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// The loop runs only while isLandscape is true, so setLandscape(true) must come before
			// start, and setLandscape(false) ends it.
			while (isLandscape) {
				long time1 = System.currentTimeMillis();
				Thread.sleep(39);
				Bitmap capBitmap;
				// Frames wait in the queue until basejl is non-zero.
				if (basejl!=0 &&  bitmapQueue.size()>0) {
					synchronized (bitmapQueue) {
						if (bitmapQueue.size()>0) {
							// The frame is peeked, processed and only then polled, all under the
							// queue lock, so it stays at the head while it is in use.
							capBitmap = bitmapQueue.peek();
								try {
									processOutFrame(capBitmap, y0,cutH,x0,cutW,"out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								bitmapQueue.poll();
								compareBitmap.recycleBitmap(capBitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}
}
