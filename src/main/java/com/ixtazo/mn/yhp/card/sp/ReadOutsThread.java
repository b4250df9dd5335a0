/*
 * Reads captured frames from a shared queue on a polling loop and finds the played-card areas in
 * them. For each frame it crops the configured area and makes a binary mask with a native HSV
 * threshold. It then splits the mask into up to three configured regions, tagged left, right and
 * pop. Each region's outer contours are filtered by area and scaled size, and every match is cut
 * from both mask and colour image. Each cut is compared with the previous cut for its tag, and
 * repeated ones are merged into a strip and offered to that tag's queue. setConfig must run first,
 * since while virH is zero the loop only logs, and setLandscape(true) must precede run() or the
 * loop exits at once.
 */
package com.ixtazo.mn.yhp.card.sp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardConfig;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardLayoutBean;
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

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class ReadOutsThread implements Runnable {
	/**
	 * Shared with other threads through BitmapQueues: frames are consumed from this one, and
	 * merged strips go to the three queues below.
	 */
	private static Queue<Bitmap> frameQueue=BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue= BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue=BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue= BitmapQueues.popQueue;
	private int[] hsvRange;
	/**
	 * Only indexes 0 and 3 are read, as the left and right x bounds of the horizontal crop when
	 * screenType is 1.
	 */
	protected int[] cropBounds=new int[4];
	private String      tag="截取出牌区域线程";
	private String 		processName="";
	private boolean landscape=false;
	private ImageComparator comparer=new ImageComparator();
	private XianyiCardLayoutBean regionConfig=new XianyiCardLayoutBean();
	/**
	 * Scale factor that multiplies every configured size before it is used as pixels; zero means
	 * setConfig has not supplied one yet.
	 */
	private double virH =0;
	private float virX =0 , virW =0 , virY =0 , virV =0 , outW =0 , outOffsetY =0 , outMinW =0 ,  stakeH=0;
	private float stakeExtra=0;
	private int stakeOffsetY=0;
	private float outOffsetX=0;
	/**
	 * A similarity at or above this counts as the same slice repeating; anything lower resets that
	 * tag's repeat count.
	 */
	private double imgMaxV=0.9999;
	private int bgHori =0xE6E4E3;
	/**
	 * Strip height in pixels (stakeH*virH), also the minimum slice height accepted by
	 * processFrame.
	 */
	private int y=0;
	/**
	 * Per tag: the last accepted slice and how many consecutive slices matched it.
	 */
	private Bitmap left1=null;int leftSame=0;
	private Bitmap right1=null;int rightSame=0;
	private Bitmap pop1=null;int popSame=0;
	private boolean FLAG_ENABLE=false;
	private int topOffset=0;
	private int stakeOffsetX=0;
	private CopencvUtil nativeUtil;
	private int screenType=0;

	private BitmapEdgeScanner cropper;

	public ReadOutsThread(Context context, Service service) {
		screenType= UpdatePrefs.getOpenBlack(context);
		nativeUtil=new CopencvUtil();
		processName = ServiceStopper2.getContextSimpleName(context);
		cropper=new BitmapEdgeScanner();
		if(processName.equals("Child_TtDdzService")){
			bgHori =0xEBEBEB;
		}
	}

	//合并跟牌区域的bitmap
	private Bitmap mergeStrip(Bitmap bmp,int i,int edgeColor , Bitmap bmp2 ,int offsetXStart){
		boolean flag2=false;

		// Two-row layout is assumed only when the slice is taller than i and wider than six card
		// widths, e.g. virH 2 and outMinW 30 need width over 360.
		if(bmp.getHeight()>i && bmp.getWidth()>outMinW *virH*6){
			flag2=true;
		}
		// First row: the top y rows, dropping the last two columns.
		Bitmap tmp1=cropper.cropRect(bmp,0,0,bmp.getWidth()-2,y);
		//开始按照正常排序，跟牌分两个排序
		if(tmp1!=null){
			try {
				if(flag2) {
					int tempY=(int) (outOffsetX*virH);
					//第二排牌
					int st=cropper.findLeftEdge(bmp2,edgeColor, tempY);
					int end=cropper.findRightEdge(bmp2,  edgeColor, tempY);
					//设置第二个扫描区域
					if(processName.contains("Child_Wl")){
						st =1;
					}
					System.out.println("第二排："+st+","+end+","+tempY+",imgw="+bmp.getWidth()+",ingh="+bmp.getHeight()+",h="+y);

					// The second row is used only if both edges were found and they span more than
					// one card width.
					if(st>=0 && end!=0 && end-st>(int)(outMinW*virH)){
						// Pulls the right edge in by offsetXStart-2, e.g. end 300, offsetXStart 20
						// gives 282; if that would pass st, only 2 columns are taken off.
						if(end-offsetXStart+2>=st){
							end=end-offsetXStart+2;
						}else {
							end-=2;
						}
						//扫描下一个区域

						int outH2 =(int) (bmp.getHeight() - (y+ tempY));
						if(end-st>0 && outH2>0){
							// The second row is cut at the same height y and appended to the
							// right, so both rows end up in one horizontal strip.
							Bitmap tmp2 =cropper.cropRect(bmp , st, tempY,end,tempY+y);
							tmp1=comparer.concatHorizontal(tmp1, tmp2);
							comparer.recycleBitmap(tmp2);
						}
					}
				}else{
					// Single-row case: when stakeOffsetY exceeds 1, a band from 3*virH above y
					// down to y+stakeOffsetY is appended.
					if(stakeOffsetY>1){
						Bitmap tmp2=cropper.cropRect(bmp,0, y-(int)(virH*3),bmp.getWidth(),y+stakeOffsetY);
						tmp1=comparer.concatHorizontal(tmp1, tmp2);
						comparer.recycleBitmap(tmp2);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tmp1;
	}

	/***
	 * 截取一个区域并扫描
	 * @param tag   表示是哪个区域
	 */
	private void processRegion(String tag,Mat mat,Mat mat2,int x,int y,int width ,int height){

		int w2=x+width;
		try {
			// When the rect would reach mat.cols(), it is made one column narrower.
			if(w2>=mat.cols()){
				width--;
			}
			// The same rect is used on mask and colour image so their pixels line up; a rect
			// outside the mat throws and the region is skipped.
			Rect rect = new Rect(x ,y ,  width ,  height);
			Mat subMat = new Mat(mat, rect);
			Mat subMat2 = new Mat(mat2, rect);
			scanContours(subMat,subMat2,tag);
			//处理完牌之后释放掉资源
			subMat.release();
			subMat2.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/*** 调度方法：截取出牌区域，提取出牌后按左、右、pop区域分别扫描
	 * */
	public void processOutput(Bitmap bitmap2, float startY, float heightH, float startAct,float actWidth, String tag){
		long t=System.currentTimeMillis();
		Bitmap bitmap =bitmap2;
		if(screenType==1){
			if(cropBounds[0]>0 || MyApp.valuesX[2]>0){
				bitmap=cropper.cropRect(bitmap2,cropBounds[0], 0,cropBounds[3], bitmap2.getHeight());
			}
		}
		// run() passes virX, virY, virW and virV here as start, size and width values.
		Bitmap cropped=cropper.cropByRatioAlt(bitmap, startAct, startY, actWidth, heightH);
		Mat mat = MatBitmapConverter.toMat(cropped);

		Mat mat3 = new Mat();
		//提取出牌
		if(tag.equals("out")){
			if(processName.contains("Child_Hlmj_SkService")){
				nativeUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat3.getNativeObjAddr(), hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],
						hsvRange[4],hsvRange[5],hsvRange[6], 1450);
			}else {
				nativeUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat3.getNativeObjAddr(), hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],
						hsvRange[4],hsvRange[5],hsvRange[6], 1450);

			}
		}
		if(mat3.cols()>0 && mat3.rows()>0){
			//截取，分别放入左中右队列 left center right
			int matWi=mat.cols();
			int matHi=mat.rows();
			int xx;
			int yy;
			int ww;
			int hh;
			// Area arrays: [0]==1 enables the region, [1] and [2] divide the mat size to get the x
			// and y offsets (0 means the edge), [3] divides the width, and [4] divides the height
			// (0 means the rest below yy). E.g. width 900 with [1]=3 gives xx=300.
			if(regionConfig.getPlayerArea()[0]==1){
				if(regionConfig.getPlayerArea()[1]>0){xx=(int)(matWi/regionConfig.getPlayerArea()[1]);}
				else{xx=0;}
				if(regionConfig.getPlayerArea()[2]>0){yy=(int)(matHi/regionConfig.getPlayerArea()[2]);}
				else{yy=0;}
				ww=(int)(matWi/ regionConfig.getPlayerArea()[3]);
				if(regionConfig.getPlayerArea()[4]>0){hh=(int)(matHi/ regionConfig.getPlayerArea()[4]);}
				else{hh=(int)(matHi-yy);}
				// The mask goes first because processRegion scans the contours of its first mat.
				processRegion("left",mat3,mat,xx,yy,ww,hh);
			}
			if(regionConfig.getCardArea()[0]==1){
				if(regionConfig.getCardArea()[1]>0){xx=(int)(matWi/regionConfig.getCardArea()[1]);}
				else{xx=0;}
				if(regionConfig.getCardArea()[2]>0){yy=(int)(matHi/regionConfig.getCardArea()[2]);}
				else{yy=0;}
				ww=(int)(matWi/ regionConfig.getCardArea()[3]);
				if(regionConfig.getCardArea()[4]>0){hh=(int)(matHi/ regionConfig.getCardArea()[4]);}
				else{hh=(int)(matHi-yy);}
				processRegion("right",mat3,mat,xx,yy,ww,hh);
			}
			if(regionConfig.getBmpArea()[0]==1){
				if(regionConfig.getBmpArea()[1]>0){xx=(int)(matWi/regionConfig.getBmpArea()[1]);}
				else{xx=0;}
				if(regionConfig.getBmpArea()[2]>0){yy=(int)(matHi/regionConfig.getBmpArea()[2]);}
				else{yy=0;}
				ww=(int)(matWi/ regionConfig.getBmpArea()[3]);
				if(regionConfig.getBmpArea()[4]>0){hh=(int)(matHi/ regionConfig.getBmpArea()[4]);}
				else{hh=(int)(matHi-yy);}
				processRegion("pop",mat3,mat,xx,yy,ww,hh);
			}

		}else{
			//当轮训方法为空时，之前的切片全部不要了，重新开始截取
			leftSame =0;rightSame =0;popSame =0;
		}
		cropped.recycle();
		mat.release();
		mat3.release();
	}
	//获取参数设置
	public void setConfig(XianyiCardConfig bean){
		regionConfig.applyConfig(bean);
		virH = regionConfig.getBmpInfo()[2];
		hsvRange=regionConfig.getOutArrHsv();
		virX = regionConfig.getOutArea()[0];// start 0
		virY = regionConfig.getOutArea()[1];// start 1
		virW = regionConfig.getOutArea()[2];// width 2
		virV = regionConfig.getOutArea()[3];// height 3
		outW = regionConfig.getOutArea()[6];
		outOffsetY = regionConfig.getTwoOutArea()[1];
		stakeH = regionConfig.getCardHeight();
		outMinW = regionConfig.getCardWidth();
		stakeExtra = regionConfig.getScale();
		// Pixel sizes are derived once here, so a new virH only takes effect through another
		// setConfig call. E.g. stakeH 40 with virH 1.5 gives y=60.
		y=(int)(stakeH *virH);
		stakeOffsetY =(int)( stakeExtra *virH);
		if(regionConfig.getPlayerInfo()[1]==1){FLAG_ENABLE=true;}
		stakeOffsetX= (int)(regionConfig.getCardInfo()[4] *virH) ;
		// Kept unscaled here and multiplied by virH in scanContours.
		topOffset =(int)(  regionConfig.getCardInfo()[5] );
		outOffsetX = regionConfig.getTwoOutArea()[2];
	}

	/* 处理一张出牌切片：src=原图切片，tag=左中右标识，dst=二值图切片
	* 与上一张比较相似度，连续相似时拼接后放入对应队列 */
	public void processFrame(Mat src, String tag ,Mat dst){
		boolean widthFlag=true;
		if(processName.contains("Child_Wl")){
			// For processes whose name contains Child_Wl, slices narrower than 85*virH skip the
			// right-edge trim.
			if(src.cols() < virH *85){
				widthFlag=false;
			}
		}
		if(widthFlag) {
			//压到边缘的处理
			if (stakeOffsetX > 0) {
				// The trim of stakeOffsetX columns is applied only if the rest stays wider than
				// one card and than 20*virH.
				if (src.cols() - stakeOffsetX > outMinW * virH && src.cols() - stakeOffsetX > virH * 20) {
					// 剪切下来
					Rect rect = new Rect(0, 0, src.cols() - stakeOffsetX, src.rows());
					Mat subMat = new Mat(src, rect);
					src = subMat;
				}
			}
		}
		// bmp1 is kept as the previous slice for its tag, so only bmp2 is recycled below.
		Bitmap bmp1 = MatBitmapConverter.toBitmapRgb565(src);
		Bitmap bmp2 = MatBitmapConverter.toBitmapRgb565(dst);
		// 看是否相等
		double k = 0.01;
		// 帧太小的话，则不放入队列
		if (bmp1.getWidth() > 12 && bmp1.getHeight() >= y) {
			if (tag.equals("left")) {
				if (left1 != null) {
					//old=left, new =bmp1
					k = comparer.similarityExact(bmp1, left1);

					// With imgMaxV at 0.9999, only near-identical slices increase the count.
					if (k < imgMaxV) {//出牌的不相似,重置
						leftSame = 0;
					} else {//出牌的相似的
						leftSame++;
					}
				} else {
					leftSame = 0;
				}
				left1 = bmp1;
			} else if (tag.equals("right")) {
				if (right1 != null) {
					k = comparer.similarityExact(bmp1, right1);
					if (k < imgMaxV) {
						rightSame = 0;
					} else {
						rightSame++;
					}
				} else {
					rightSame = 0;
				}
				right1 = bmp1;
			} else if (tag.equals("pop")) {
				if (pop1 != null) {
					k = comparer.similarityExact(bmp1, pop1);
					if (k < imgMaxV) {
						popSame = 0;
					} else {
						popSame++;
					}
				} else {
					popSame = 0;
				}
				pop1 = bmp1;
			}
			// A strip is queued only while the repeat count is 1 to 11. A steady slice is
			// therefore offered on eleven consecutive frames, then not again until a differing
			// slice resets the count.
			if (k > 0.8) {
				//计算高度位置
				int hh=(int) ((outOffsetY + 5) *virH);
				Bitmap merged = mergeStrip(bmp1, hh, bgHori, bmp2,  stakeOffsetX);
				if (merged != null) {
					if (tag.equals("left")) {
						if (leftSame < 12&& leftSame>0) {
							leftQueue.offer(merged);
						}
					} else if (tag.equals("right")) {
						if (rightSame < 12&& rightSame>0) {
							rightQueue.offer(merged);
						}
					} else if (tag.equals("pop")) {
						if (popSame < 12&& popSame>0) {
							popQueue.offer(merged);
						}
					}
				}
			}
			bmp2.recycle();
		}
	}
	/**
	 * 扫描出牌区域  ， 过滤条件--- 面积、高度、宽度、矩形位置判断
	 * */
	public void scanContours(Mat src,Mat dst,String tag) {
		try {
			long t=System.currentTimeMillis();
			List<MatOfPoint> listContours = new ArrayList<MatOfPoint>();
			Mat hiera = new Mat();
			// Only outer contours are kept, so shapes nested inside a card are not scanned
			// separately.
			Imgproc.findContours(src, listContours, hiera,
					Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (listContours.size() > 0) {
				Iterator<MatOfPoint> iterator = listContours.iterator();
				int index = 0;
				while (iterator.hasNext()) {
					MatOfPoint bean = iterator.next();
					index++;
					Moments rect = Imgproc.moments(bean);
					// 轮廓至少约1300px的面积
					if (rect.m00 > 1300) {
						double x = rect.m10;
						double y = rect.m00;
						// index was already advanced, so index-1 is the current contour.
						Rect r = Imgproc.boundingRect(listContours.get(index-1));
						if( r.width>virH*50 && r.height>virH*65) {
							// A box as large as the whole region is rejected.
							if (r.width<src.cols() && r.height<src.rows()) {
								boolean b = r.width > regionConfig.getOutArea()[4] * virH && r.height > regionConfig.getOutArea()[5] * virH;
								boolean b2 = r.height < regionConfig.getOutArea()[7] * virH;
								boolean b4 = r.width > outW * virH && r.height > outOffsetY * virH;
								int startY=(int) (topOffset * virH);//截取材质的y1
								int xx=(int) (virH*1);int ww=r.width-xx;
								// Accepted if it lies within the outArea size window ([4],[5] as
								// minimums, [7] as a height cap) or if it exceeds the outW by
								// outOffsetY size.
								boolean resultt= (b && b2) || b4;
								if(resultt ){
									//用白色填充该轮廓
									Imgproc.drawContours(src, listContours, index-1, new Scalar(255, 255, 255), Imgproc.FILLED);
									// Drops virH columns on the left and topOffset*virH rows on
									// top. E.g. virH 2 and topOffset 10 start 2 px right and 20 px
									// lower.
									Rect r2 = new Rect(r.x+xx ,r.y+startY,  ww ,  r.height-startY);
									Mat subMat = new Mat(dst, r2);
									Mat subMat2 = new Mat(src, r2);
									//这里最终收集到的是匹配的矩形
									processFrame(subMat ,tag ,subMat2);
									subMat.release();
								}
							}
						}
					}
				}
			}else{
				//假如没有轮廓，那么就重置上一张图
				if(tag.contains("left")){
					left1 =null;
				}else if(tag.contains("right")){
					right1 = null;
				}else if(tag.contains("pop")){
					pop1 = null;
				}
			}
			dst.release();
			hiera.release();
			src.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------线程开始----------------------------------------

	/***
	 * 设置横屏标志，同时控制线程循环
	 */
	public void setLandscape(boolean l) {
		// false makes run() exit after its current pass.
		landscape = l;
		Log.e(tag,"isLandscape="+l);
	}
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		long t=0;
		try {
			while (landscape) {
				t=System.currentTimeMillis();
				// The 39 ms sleep caps polling at roughly 25 frames per second.
				Thread.sleep(39);
				if(virH!=0){
					if (frameQueue.size() > 0) {
						synchronized (frameQueue) {
							// Size is checked again under the lock, because other threads share
							// this queue.
							if(frameQueue.size()>0){
								// The frame stays at the head while it is processed, then is
								// polled and recycled even if processing threw.
								Bitmap bmp = frameQueue.peek();//取第一个
								try {
									processOutput( bmp,  virY,  virV,  virX ,  virW, "out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								frameQueue.poll();
								comparer.recycleBitmap(bmp);
							}
						}
					}
				}else{
					Log.e("没有获取到值","virH="+virH+","+regionConfig.getOutArea()[1]+","+regionConfig.getServiceName());
				}
			}
		} catch (Exception e) {
			// An interrupt during sleep lands here and ends the loop.
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}

}
