/*
 * Pulls captured frames from a shared queue, cuts out the played-card areas at the left, right and
 * top middle of the table, and queues card images that have stopped changing. run takes each
 * frame, and processImageOut crops it and builds a mask through native code. It then splits the
 * frame into three regions and calls processRegion for each, which hands the region to
 * findContourLevel3. That method keeps card-sized contours and passes each one to processCardArea.
 * processCardArea compares the crop with the previous crop for the same region, joins its two card
 * rows with cropSecondRow and offers the result to that region's output queue. setParams must
 * supply the scale and size values first, and run only loops while setLandscape(true) is in
 * effect.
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

/**
 * 截取左右出牌
 * 多尺寸共用
 * 微乐，江西，西游，通用
 */
public class ReadOutsTask implements Runnable {

	/**
	 * Input frames shared through BitmapQueues; run removes them one at a time.
	 */
	private static Queue<Bitmap> g_ksCutL = BitmapQueues.outFrameQueue;
	/**
	 * Output queues for the left, right and pop regions; processCardArea only offers crops whose
	 * repeat count is between 2 and 19.
	 */
	private static Queue<Bitmap> outsL = BitmapQueues.leftQueue;
	private static Queue<Bitmap> outsR = BitmapQueues.rightQueue;
	private static Queue<Bitmap> outsP = BitmapQueues.popQueue;
	/**
	 * Replaced in setLandscape by MyApp.valuesX; indexes 0 and 3 serve as the left and right crop
	 * bounds in processImageOut.
	 */
	protected int[] blackArea = new int[4];//黑色区域
	private String TAG ="截取出牌区域线程";
	private String MyGName = "";
	private boolean isLandscape = false;
	private ImageComparator mIC = new ImageComparator();

	private BitmapEdgeScanner edger;
	private int[] ints_kspsOut = new int[7];
	private double virHightPx = 0;
	private double virH =0;
	private float h_tpW=0,  h_tpH=0,  h_tpW2=0,  h_tpW1Out=0,  cutLW=0,  cutleft=0,  cutXT=0,  pixW=0,  pixHOut=0,  pixH=0,  h_gh1=0,  pixWOut=0;
	/**
	 * A similarityExact result at or above this counts as the same image as the last crop;
	 * anything below it is treated as a new image.
	 */
	private double simVal = 0.9999;

	private int colorLValue = 0xe6e4e3;
	/**
	 * Width trimmed from the right of each card crop and passed to cropSecondRow; setParams sets
	 * it only for some names, otherwise it stays 0.
	 */
	private int cutW = 0;
	/**
	 * virX and virY, scaled by virH, are cut from the left and top of each bounding box in
	 * findContourLevel3.
	 */
	private int virX = 1;
	private GameServiceBridge gsb;

	/**
	 * The last crop and repeat count for each region: a count resets to 0 when the crop changes
	 * and grows by one on each matching frame.
	 */
	private Bitmap lastbitmapL = null;
	private int sameL_k = 0;
	private Bitmap lastbitmapR= null;
	private int sameR_k = 0;
	private Bitmap lastbitmapP= null;
	private int sameP_k = 0;


	private boolean ready = false;
	private int virY = 0;
	private int screenType = 0;



	private CopencvUtil cvUtil;
	public ReadOutsTask(Context c, Service k) {
		// A value of 1 turns on the black-border crop in processImageOut.
		this.screenType = UpdatePrefs.getOpenBlack(c);

		cvUtil = new CopencvUtil();
		MyGName = ServiceStopper2.getContextSimpleName(c);
		edger = new BitmapEdgeScanner();

		gsb = new GameServiceBridge(c,k);

		if(MyGName.contains("Child_Wl")||MyGName.contains("Child_Wl_hmg") ){//微乐斗地主
			virY = 3;//微乐上下挤压

		}else if(MyGName.contains("Child_Xlsxmj_Wakeng") ){
			virY = 0;
		}
		else if(MyGName.contains("Child_Xlsxmj_") ){//西来岁寒麻将
			virY = 1;//西来上下挤压一个像素

		}
		else{
			virY = 3;
		}
	}

	/**
	 * 切出第一排牌，再在源图中找出第二排牌的左右边界，截取后横向拼接。
	 * @param minH 图片需超过的最小高度
	 * @param cutWidth 右侧需要裁去的宽度
	 */
	private  Bitmap cropSecondRow(Bitmap bitmap_o ,int minH,int bgColor,Bitmap bitmap_source,int cutWidth,String from) {
		Bitmap g_img_k = null;
		Bitmap g_img_k1 = null;
		// The first row is the full width less 2 px and h_gh1*virH high; it is returned alone if
		// the second row is not found.
		g_img_k = edger.cropRect(bitmap_o, 0, 0, bitmap_o.getWidth() - 2, (int) (h_gh1 * virH));
		// The second row is searched for only when the crop is taller than minH and wider than six
		// scaled pixH.
		if (g_img_k != null&&bitmap_o.getHeight() >minH&&bitmap_o.getWidth() > pixH * virH * 6) {
			// The second row starts pixWOut*virH down, and the mask bitmap is scanned at that row
			// for the background colour's edges.
			int tpy =  (int) (pixWOut * virH) ;
			int k1 = 1,k2=0;

			if (MyGName.contains("Child_Wl") || MyGName.contains("Child_Jxqp")|| MyGName.contains("Child_Xymj")) {
				k2 = edger.findRightEdge(bitmap_source,bgColor,tpy);
				k1 = 1;
			}else if (MyGName.contains("Child_Xlsxmj_")) {
				if(from.equals("right")){
					k1 = edger.findLeftEdge(bitmap_source, bgColor, tpy);
					k2 = bitmap_source.getWidth();
				}else{
					k2 = edger.findRightEdge(bitmap_source,bgColor,tpy);
					k1 = 1;
				}
			} else{
				k1 = edger.findLeftEdge(bitmap_source,bgColor,tpy);
				k2 = edger.findRightEdge(bitmap_source,bgColor,tpy);
			}
			System.out.println("第二排："+k1+","+k2+",cutW="+cutWidth+",top="+tpy+",imgw="+bitmap_o.getWidth()+",ingh="+bitmap_o.getHeight());
			if (k1 >= 0 && k2 != 0) {
				int kWidGui =  k2 - k1;
				if (kWidGui > (int) (pixH * virH) ) {
					// Example: k1=1, k2=300, cutWidth=74 gives k3=228; if the image is 500 wide
					// and 200 exceeds pixH*virH, the crop's right edge becomes 228.
					int k3 = k2 - cutWidth + 2;
					if(k3 > 0){
						int k4;
						if(MyGName.equals("child_QqHlddzService")
								|| (kWidGui - cutWidth +2 <=0)
								|| !(bitmap_o.getWidth() - k2 > pixH * virH)
								) {
							// With any of these conditions the found right edge k2 is kept; k4 is
							// the row's bottom, one scaled row height below tpy.
							k4 =  tpy + (int) (h_gh1 * virH);
						}else{
							k4 = tpy + (int) (h_gh1 * virH);
							k2 = k3;
						}
						g_img_k1 = edger.cropRect( bitmap_o,k1, tpy,k2, k4);
						// The second row is appended to the right of the first, and its own bitmap
						// is recycled after joining.
						g_img_k = mIC.concatHorizontal(g_img_k, g_img_k1) ;
						gsb.recycleBitmap(g_img_k1);
					}

				}
			}

		}
		return g_img_k;

	}





	//处理参数设置
	public void setParams(double va_X,double va_Y,float xpX1, float xpY1 ,float xpWidth,float xpWidth1,float xpWidth2,
						  float xpHeihgt ,float xpHeihgtOut ,float xpHeihgt2,float assH,float assW,float assH2,float assW2,int[] kspsArr)
	{
		// virH is the scale factor multiplied into every pixel size used in this class.
		this.virH = va_X;
		this.virHightPx = va_Y;
		this.h_tpW = xpX1;
		this.h_tpH = xpY1;
		this.h_tpW1Out = xpWidth;
		this.h_tpW2 = xpWidth1;
		this.cutLW = xpWidth2;
		this.cutleft = xpHeihgt;
		this.cutXT = xpHeihgtOut;
		this.h_gh1 = xpHeihgt2;
		this.pixH = assH;
		this.pixW = assW;
		this.pixHOut = assH2;
		this.pixWOut = assW2;
		this.ints_kspsOut = kspsArr;
		System.out.println("ThsgReadT_pdks="+"virH="+this.virH
				);

		// Example: virH=1.5 gives cutW=111 here, or 45 for the Wakeng name; any other name keeps
		// the previous cutW, which starts at 0.
		if(MyGName.contains("Child_Wl")||MyGName.contains("Child_Xymj")|| MyGName.contains("Child_Jxqp")){
			cutW = (int)(virH *  74 );
		}else if(MyGName.contains("Child_Xlsxmj_Wakeng") ){
			cutW = (int)(virH *  30 );
		}

	}





	/**
	 * 截取一个区域后查找其中满足条件的轮廓
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param hsvImg_out
	 * @param rgbaOuts
	 * @param from value:（left，right，pop）
	 */
	public void processRegion(int x, int y, int width, int height, Mat hsvImg_out, Mat rgbaOuts, String from) {
		// Keeps the region inside the mask: with 900 columns, x=450 and width=450, the width
		// becomes 449.
		if (x + width >= hsvImg_out.cols()) {
			width = hsvImg_out.cols() - x - 1;
		}
		Rect my_roi = new Rect(x, y, width, height);
		Mat mRgba = new Mat(rgbaOuts, my_roi);
		Mat maskR = new Mat(hsvImg_out, my_roi);
		findContourLevel3(maskR, mRgba, from);
		mRgba.release();
		maskR.release();
	}

	//开始处理截帧得到的图片
	public void processImageOut(Bitmap g_img_line, float top, float right, float left, String _from) {
		// With screenType 1, columns outside blackArea[0]..blackArea[3] are cut away before the
		// ratio crop.
		Bitmap g_img_src = screenType == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)
				? edger.cropRect(g_img_line, blackArea[0], 0, blackArea[3], g_img_line.getHeight())
				: g_img_line;
		Bitmap g_img_cut = edger.cropByRatio(g_img_src, left, top, right, 0F);
		Mat rgbaOuts = MatBitmapConverter.toMat(g_img_cut);
		Mat hsvImg_out = new Mat();

		// Only "out" fills the mask; for any other value the mask stays empty and no region is
		// searched.
		if(_from.equals("out")) {
			if (MyGName.contains("Child_Xlsxmj_")) {
				cvUtil.jniImageOutHsvCom(rgbaOuts.getNativeObjAddr(),hsvImg_out.getNativeObjAddr(),
						ints_kspsOut[0],ints_kspsOut[1],ints_kspsOut[2],
						ints_kspsOut[3],ints_kspsOut[4],ints_kspsOut[5],
						ints_kspsOut[6],1400);	}

			else{
				cvUtil.jniImageOutHsvCom(rgbaOuts.getNativeObjAddr(),hsvImg_out.getNativeObjAddr(),
						ints_kspsOut[0],ints_kspsOut[1],ints_kspsOut[2],
						ints_kspsOut[3],ints_kspsOut[4],ints_kspsOut[5],
						ints_kspsOut[6]);
			}
		}
		if (hsvImg_out.cols() > 0 && hsvImg_out.rows() > 0) {



			// For a 900x540 crop, pop covers x 300..800 and y 0..200, while left and right each
			// take half the width from y 180 down.
			processRegion(rgbaOuts.cols() / 3, 0, (int)(rgbaOuts.cols()/1.8f), (int)(rgbaOuts.rows() / 2.7F), hsvImg_out, rgbaOuts, "pop");
			processRegion(0, (int) ( rgbaOuts.rows() / 3F),rgbaOuts.cols() /2, rgbaOuts.rows() - (int) ( rgbaOuts.rows() / 3F), hsvImg_out,
					rgbaOuts, "left");
			processRegion(rgbaOuts.cols() / 2, (int) ( rgbaOuts.rows() / 3F),rgbaOuts.cols() /2, rgbaOuts.rows() - (int) ( rgbaOuts.rows() / 3F),hsvImg_out,
					rgbaOuts, "right");
		}
		g_img_cut.recycle();
		rgbaOuts.release();
		hsvImg_out.release();
	}

	/**
	 * 与上一帧比对，截取出牌区域后放入对应的队列
	 */
	public void processCardArea(Mat g_img_line, String _from,Mat hsvImg_out) {
		// The minimum height for looking up a second row, e.g. pixHOut=100 and virH=1.5 give 157.
		int heightAssec = (int) ((pixHOut+ 5) * virH) ;
		int width = g_img_line.cols();
		int height = g_img_line.rows();
		// Trimming needs more than 10 px left over; for Child_Wl the crop must also be at least
		// 100*virH wide.
		if(cutW > 0 && (width - cutW) > 10 && (!MyGName.contains("Child_Wl") || width >= virH*100)) {
			Rect my_roi = new Rect(0,0,width - cutW,height);
			Mat dstMat = new Mat(g_img_line, my_roi);
			hsvImg_out = new Mat(hsvImg_out, my_roi);
			g_img_line = dstMat;
		}
		Bitmap g_img_o = MatBitmapConverter.toBitmapArgb8888(g_img_line);
		Bitmap gray_l = MatBitmapConverter.toBitmapArgb8888(hsvImg_out);
		double rateK = 0;
		// Crops 10 px wide or less are skipped entirely.
		if(g_img_o.getWidth() > 10) {
			if (_from.equals("left")) {
				if (lastbitmapL != null) {
					rateK = mIC.similarityExact(g_img_o,
							lastbitmapL);
					if (rateK < simVal) {
						lastbitmapL = g_img_o;
						sameL_k = 0;
					} else
						sameL_k++;
				} else {
					lastbitmapL = g_img_o;
					sameL_k = 0;
				}
			}
			if (_from.equals("right")) {
				if (lastbitmapR != null) {
					rateK = mIC.similarityExact(g_img_o,
							lastbitmapR);
					if (rateK < simVal) {
						lastbitmapR = g_img_o;
						sameR_k = 0;
					} else
						sameR_k++;
				} else {
					lastbitmapR = g_img_o;
					sameR_k = 0;
				}
			}
			if (_from.equals("pop")) {
				if (lastbitmapP != null) {
					rateK = mIC.similarityExact(g_img_o,
							lastbitmapP);
					if (rateK < simVal) {
						lastbitmapP = g_img_o;
						sameP_k = 0;
					} else
						sameP_k++;
				} else {
					lastbitmapP = g_img_o;
					sameP_k = 0;
				}
			}

			// rateK stays 0 for a region's first crop, so that crop is never queued.
			if(rateK>0.8) {
				Bitmap g_img_k = cropSecondRow(g_img_o, heightAssec, 0xe6e4e3, gray_l,cutW,_from);
				if (g_img_k != null) {
					// After a change, the third matching frame brings the count to 2, so one still
					// image can be queued at most 18 times.
					if (_from.equals("left") && sameL_k < 20 && sameL_k > 1) {
						outsL.offer(g_img_k);

					}
					if (_from.equals("right") && sameR_k < 20 && sameR_k > 1) {
						outsR.offer(g_img_k);
					}
					if (_from.equals("pop") && sameP_k < 20 && sameP_k > 1) {
						outsP.offer(g_img_k);
					}


				} else {
					System.out.println("出牌为空");
				}
			}
			gray_l.recycle();

		}
	}

	/**
	 * 在线程中查找满足的最小矩形框。
	 * @param mThreshold 二值化后的图片轮廓图。
	 * @param matFromOut 待截取的矩形区域
	 * @param from
	 */
	public void findContourLevel3(Mat mThreshold, Mat matFromOut, String from) {
		try {

			List<MatOfPoint> mContours = new ArrayList<MatOfPoint>();
			Mat mHierarchy = new Mat();
			// Only outer contours are taken, so marks inside a card do not form candidates of
			// their own.
			Imgproc.findContours(mThreshold,mContours, mHierarchy, Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);// 查找轮廓
			if (mContours.size() > 0) {
				int contourIdx =0;

				for (MatOfPoint matOfPoint : mContours) {
					// contourIdx runs one ahead, so contourIdx - 1 indexes the current contour.
					contourIdx++;
					Moments kMoments = Imgproc.moments(matOfPoint);

					// m00 is the contour area; areas of 1300 px or less are ignored.
					if(kMoments.m00 > 1300) {
						Rect boundRect = Imgproc.boundingRect(mContours.get(contourIdx - 1));// 计算轮廓的边界矩形边界框

						// A general minimum size, then a height window for each name; e.g. with
						// virH=1, Child_Wl needs a width above 95 and a height from 131 to 159,
						// unless isHand holds.
						if (boundRect.width > virH * 50 && boundRect.height > virH * 65) {
							boolean isHand = (boundRect.width > pixW * virH && boundRect.height > pixHOut * virH);
							boolean isOut;

							if (MyGName.contains("Child_Wl"))
								isOut = (boundRect.width > virH * 95 && boundRect.height > virH * 130 && boundRect.height < virH * 160) || isHand;

							else if (MyGName.contains("Child_Xymj")|| MyGName.contains("Child_Jxqp"))
								isOut = (boundRect.width > virH * 100 && boundRect.height > virH * 130 && boundRect.height < virH * 165) || isHand;

							else if (MyGName.contains("Child_Xlsxmj_"))
								isOut = (boundRect.width > virH * 50 && boundRect.height > virH * 74 && boundRect.height < virH * 90) || isHand;

							else
								isOut = (boundRect.width > virH * 85 && boundRect.height > virH * 114 && boundRect.height < virH * 160) || isHand;


							if (isOut) {
								// Trims the border lines from the left and top so they do not
								// enter the comparison.
								Rect my_roi = new Rect(boundRect.x + (int)(virX*virH),boundRect.y + (int)(virY*virH),
										boundRect.width-(int)(virX*virH),boundRect.height-(int)(virY*virH));
								Mat hsvMat_out = new Mat(mThreshold, my_roi);
								Mat rgbaMat_out = new Mat(matFromOut, my_roi);
								processCardArea(rgbaMat_out, from, hsvMat_out);

								rgbaMat_out.release();//回收旧的图片。
								hsvMat_out.release();//回收旧的图片。


							}
						}

					}
				}
			}
			matFromOut.release();
			mHierarchy.release();
			mThreshold.release();


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 设置是否为横屏，同时读取黑边区域。
	 *
	 * @param isLandscape
	 */
	public void setLandscape(boolean isLandscape) {
		// blackArea now refers to the same array as MyApp.valuesX.
		this.isLandscape = isLandscape;		blackArea =   MyApp.valuesX;

		Log.e(TAG, "isLandscape="+isLandscape+",black_area="+blackArea[0]);
	}

	/**
	 * 在线程中不断取出截帧图片并处理出牌区域。
	 */
	@Override
	public  void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
		// If the flag is false when run starts, the method returns at once; clearing it ends the
		// loop after the current pass.
		while(isLandscape){
			// At most one frame is handled per 35 ms pause; an interrupt leaves the loop through
			// the outer catch.
			Thread.sleep(35);

			if(g_ksCutL.size() > 0) {// 队列中有数据，立即处理
				// Holding the queue's lock from peek to poll keeps other code that locks the same
				// queue from removing the head in between.
				synchronized(g_ksCutL){
				if (g_ksCutL.size() > 0) {
					Bitmap b1 = g_ksCutL.peek();
					try {
						processImageOut(b1, cutleft, cutXT, cutLW, "out");
					}catch(Exception e){
						e.printStackTrace();
					}

					// The head is removed only after processing. A failure in processImageOut
					// is printed and the head still removed.
					g_ksCutL.poll();// 处理完再移出队首
					gsb.recycleBitmap(b1);//回收旧的图片。
				}}


			}
		}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}
}
