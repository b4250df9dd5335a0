/*
 * Takes full screen frames from a shared queue, cuts out the regions where cards are played, and
 * hands each card image to a per-region queue for recognition. run() polls every 30 ms and passes
 * each frame to processRegion. processRegion crops it by the configured ratios and builds an HSV
 * mask through a native call. It then cuts up to five configured sub-regions, and findContours
 * keeps the card-sized shapes in each one. handleCrop compares each card crop with that region's
 * previous crop and decides whether to offer a bitmap. loadConfig must run first, because run()
 * does no work while scale is 0.
 */
package com.ixtazo.mn.yhp.cardsp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.engine.base.config.model.ConfigData;
import com.ixtazo.mn.yhp.engine.base.config.model.OcrRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * 截取出牌区域子线程
 */
public class CropThread implements Runnable {
	/**
	 * These queues are shared through BitmapQueues with other threads. run() consumes the first
	 * one, and handleCrop offers to the other five by region name, which RecognizeThread then
	 * drains.
	 */
	private static Queue<Bitmap> selfCropQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftCropQueue = BitmapQueues.leftQueue; 
	private static Queue<Bitmap> rightCropQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popCropQueue = BitmapQueues.popQueue;
	private static Queue<Bitmap> popLeftCropQueue = BitmapQueues.popLeftQueue;
	private static Queue<Bitmap> popRightCropQueue = BitmapQueues.popRightQueue;
	
	private String tag = "截取出牌区域线程";
	private String deviceModel ="";
	private boolean landscape = false;
	private BitmapEdgeScanner imageProcessor;
	private CopencvUtil opencvUtil;
	private ImageComparator comparer = new ImageComparator();
	private OcrRecognizer regionConfig = new OcrRecognizer();
	
	private double scale = 0;
	private float regionX=0,regionW=0,regionY=0,regionH=0,extraRatio=0;
	private float cardLeftRatio=0,spareV=0,cropHeightRatio=0,spareX=0;
	private int cropHeightPx=0,spareZ=0;
	private float spareA = 0;
	/**
	 * A crop at or above this similarity counts as unchanged and advances its region's repeat
	 * counter; anything below resets the counter to 0.
	 */
	private double similarityThreshold = 0.9999; //两张图片间的相似度
	private int[] hsvParams;
	/**
	 * cropRight is a pixel width trimmed from the right side of each card crop in handleCrop,
	 * computed in loadConfig as a ratio times scale.
	 */
	private int colorKey = 15131875,cropRight = 0; // 空卡牌识别皮肤色 ，截取图片需要去掉右侧牌间距区域 
	/**
	 * Last card crop seen per region, used as the reference for the next crop of the same region;
	 * null until that region produces its first crop.
	 */
	private Bitmap prevLeft = null,prevRight = null,prevPop = null;
	private Bitmap prevPopRight = null,prevPopLeft = null;
	/**
	 * Repeat counters per region; a crop is only offered while its counter is between 0 and 8.
	 */
	private int leftCount = 0,rightCount = 0,popCount = 0;
	private int popRightCount = 0,popLeftCount = 0;
	private boolean hasSecondPass = false;
	private int verticalGap = 0;
	private int isBlack= 0;
	
	/**
	 * isBlack comes from stored preferences and enables the horizontal pre-crop in processRegion;
	 * deviceModel later selects which native HSV routine is used.
	 */
	public CropThread(Context context,Service service) {
		isBlack = UpdatePrefs.getOpenBlack(context);
		this.opencvUtil = new CopencvUtil();
		deviceModel = ServiceStopper2.getContextSimpleName(context);
		this.imageProcessor = new BitmapEdgeScanner();
		if(deviceModel.equals("Child_TtDdzService")) {
			colorKey = 15461355;
		}
	}
	
	/**
	 * 按截取高度裁剪图片，其余参数未使用
	 * @param outBitmap
	 * return 剪切后的图片
	 */
	private Bitmap cropBottom(Bitmap outBitmap,int cutWidth,int colorKey,Bitmap bm2,int cropRight) {
		// Keeps the top cropHeightPx rows and drops the last two columns; for example, a 200x300
		// bitmap with cropHeightPx 120 yields the 198x120 block at the origin.
		return imageProcessor.cropRect(outBitmap, 0, 0, outBitmap.getWidth()-2, cropHeightPx);
	}
	
	/**
	 * 截取指定区域后查找出牌轮廓
	 */
	private void cutMatImage(String arrType,Mat mask,Mat image,int x,int y,int width,int height){
		// The rectangle must lie inside both Mats, or the OpenCV submatrix constructor throws. No
		// try catches it here; run() prints it and drops the frame.
		Rect	boundRect = new Rect(x,y,width,height);//整牌区域,代表一张扑克
	    // These submatrices share pixel data with mask and image, so the contour search works on
	    // the region without copying it.
	    Mat	pMask = new Mat(mask,boundRect);
	    Mat	imageCrop = new Mat(image,boundRect);
	    findContours(pMask,imageCrop,arrType);
		pMask.release(); imageCrop.release();
	}
	
	/**
	 * 正式开始处理识别
	 * @param srcBitmap 截取的原图
	 * @param top
	 * @param bottom
	 * @param left
	 * @param right
	 * @param type
	 */
	public void processRegion(Bitmap srcBitmap, float top, float bottom, float left, float right, String type) {
		long a = System.currentTimeMillis();
		Bitmap srcBitmap5  = srcBitmap;
		// With the black option on, the frame is first narrowed to cropRect[3] pixels wide
		// starting at x = cropRect[0], keeping full height, before the ratio crop.
		if(isBlack==1 &&(cropRect[0] > 0 || MyApp.valuesX[2] >0)) {
			srcBitmap5 = imageProcessor.cropRect(srcBitmap,cropRect[0],0,cropRect[3],srcBitmap.getHeight());
		}
		// run() passes regionY, regionH, regionX, regionW as top, bottom, left, right, so these
		// are the ratio bounds taken from loadConfig.
		Bitmap outBitmap = imageProcessor.cropByRatio(srcBitmap5, left, top, right, bottom);
		Mat imgMat = MatBitmapConverter.toMat(outBitmap);
		Mat matHsv = new Mat();
		// The native call fills matHsv with a mask. The Zhadan variant takes only hsvParams[6];
		// the other variant takes all seven values.
		if(type.equals("out")) {
			if(deviceModel.contains("Child_Zhongzhi_ZhadanService")) {
				opencvUtil.jniImageOutHsvZhadan(imgMat.getNativeObjAddr(), matHsv.getNativeObjAddr(), hsvParams[6],1600);
			}else {
				opencvUtil.jniImageOutHsvCom(imgMat.getNativeObjAddr(), matHsv.getNativeObjAddr(), hsvParams[0],hsvParams[1],hsvParams[2],hsvParams[3],hsvParams[4],hsvParams[5],hsvParams[6],1600);
			}
		}
		// An empty mask resets every region's counter, so the next crop in any region is treated
		// as new.
		if(matHsv.cols()>0 && matHsv.rows()>0) {
			int imgW = imgMat.cols();
			int imgH = imgMat.rows();
			// Index 0 enables the region, and indices 1 to 4 divide the frame size; for example,
			// imgW 1200 with [1]=4 and [3]=3 gives x 300 and width 400, and a missing divisor for
			// x or y gives 0.
			if(regionConfig.getLeftRegion()[0] == 1) {
				int aa = regionConfig.getLeftRegion()[1]>0?(int)(imgW/regionConfig.getLeftRegion()[1]):0;
				int bb = regionConfig.getLeftRegion()[2]>0?(int)(imgH/regionConfig.getLeftRegion()[2]):0;
				int ww = (int)(imgW / regionConfig.getLeftRegion()[3]);
				// If no height divisor is set, the region runs from bb to the bottom of the frame.
				int hh = regionConfig.getLeftRegion()[4]>0?(int)(imgH / regionConfig.getLeftRegion()[4]):imgH-bb;
				cutMatImage("left",matHsv,imgMat,aa,bb,ww,hh);
			}
			if(regionConfig.getRightRegion()[0] == 1) {
				int aa = regionConfig.getRightRegion()[1]>0?(int)(imgW/regionConfig.getRightRegion()[1]):0;
				int bb = regionConfig.getRightRegion()[2]>0?(int)(imgH/regionConfig.getRightRegion()[2]):0;
				int ww = (int)(imgW / regionConfig.getRightRegion()[3]);
				int hh = regionConfig.getRightRegion()[4]>0?(int)(imgH / regionConfig.getRightRegion()[4]):imgH-bb;
				cutMatImage("right",matHsv,imgMat,aa,bb,ww,hh);
			}
			if(regionConfig.getPopRegion()[0] == 1) {
				int aa = regionConfig.getPopRegion()[1]>0?(int)(imgW/regionConfig.getPopRegion()[1]):0;
				int bb = regionConfig.getPopRegion()[2]>0?(int)(imgH/regionConfig.getPopRegion()[2]):0;
				int ww = (int)(imgW / regionConfig.getPopRegion()[3]);
				int hh = regionConfig.getPopRegion()[4]>0?(int)(imgH / regionConfig.getPopRegion()[4]):imgH-bb;
				cutMatImage("pop",matHsv,imgMat,aa,bb,ww,hh);
			}
			if(regionConfig.getPopLeftRegion()[0] == 1) {
				int aa = regionConfig.getPopLeftRegion()[1]>0?(int)(imgW/regionConfig.getPopLeftRegion()[1]):0;
				int bb = regionConfig.getPopLeftRegion()[2]>0?(int)(imgH/regionConfig.getPopLeftRegion()[2]):0;
				int ww = (int)(imgW / regionConfig.getPopLeftRegion()[3]);
				int hh = regionConfig.getPopLeftRegion()[4]>0?(int)(imgH / regionConfig.getPopLeftRegion()[4]):imgH-bb;
				cutMatImage("pop_left",matHsv,imgMat,aa,bb,ww,hh);
			}
			if(regionConfig.getPopRightRegion()[0] == 1) {
				int aa = regionConfig.getPopRightRegion()[1]>0?(int)(imgW/regionConfig.getPopRightRegion()[1]):0;
				int bb = regionConfig.getPopRightRegion()[2]>0?(int)(imgH/regionConfig.getPopRightRegion()[2]):0;
				int ww = (int)(imgW / regionConfig.getPopRightRegion()[3]);
				int hh = regionConfig.getPopRightRegion()[4]>0?(int)(imgH / regionConfig.getPopRightRegion()[4]):imgH-bb;
				cutMatImage("pop_right",matHsv,imgMat,aa,bb,ww,hh);
			}
		}else {
			leftCount = 0;rightCount=0;popCount=0;popRightCount = 0;popLeftCount=0;	
		}
		// Only the derived bitmap and Mats are freed here; run() recycles the source frame after
		// this returns.
		outBitmap.recycle();
		imgMat.release();
		matHsv.release();
	}
	
	/**
	 * 加载HSV参数配置信息
	 */
	protected int[] cropRect = new int[4];
	/**
	 * Pixel sizes are a ratio times scale, truncated; for example, cropHeightRatio 80 with scale
	 * 1.5 gives cropHeightPx 120.
	 */
	public void loadConfig(ConfigData configData) {
		regionConfig.setConfig(configData);
		scale = regionConfig.getScaleInfo()[2];
		hsvParams = regionConfig.getHsvParams();
		regionX = regionConfig.getRegionParams()[0];
		regionY = regionConfig.getRegionParams()[1];
		regionW = regionConfig.getRegionParams()[2];
		regionH = regionConfig.getRegionParams()[3];
		extraRatio = regionConfig.getRegionParams()[6];
		cardLeftRatio = regionConfig.getCardParams()[1];
		spareX = regionConfig.getSecondaryRatio();
		cropHeightRatio = regionConfig.getCropHeightRatio();
		cropHeightPx = (int)(cropHeightRatio*scale);
		spareZ = (int)(spareX*scale);
		// hasSecondPass is only ever set to true here; a later loadConfig with the flag off leaves
		// it true.
		if(regionConfig.getFlags()[1]==1) {
			hasSecondPass = true;
		}
		cropRight = (int)(regionConfig.getCropParams()[4]*scale);
		verticalGap = regionConfig.getCropParams()[5];
		spareA = regionConfig.getCardParams()[2];
	}
	
	
	/**
	 * An unknown type name changes nothing.
	 */
	public void resetCount(String type) {
		if(type.equals("left")) {
			leftCount = 0;
		}else if(type.equals("right")) {
			rightCount = 0;
		}else if(type.equals("pop")) {
			popCount = 0;
		}else if(type.equals("pop_left")) {
			popLeftCount = 0;
		}else if(type.equals("pop_right")) {
			popRightCount = 0;
		}
	}
	
	/**
	 * 图片相似度检测，判断未识别出有效牌值
	 * @param image
	 * @param type
	 * @param mask
	 */
	public void handleCrop(Mat image,String type,Mat mask) {
		// The trim only applies if more than 10 columns would remain; for example, 200 columns
		// with cropRight 30 leave a 170-wide crop.
		if(cropRight > 0) {
			if((image.cols()-cropRight)>10) {
				Rect rect = new Rect(0, 0, image.cols()-cropRight, image.rows());
		    	image = new Mat(image,rect);
			}
		}
		Bitmap cutBitmap = MatBitmapConverter.toBitmapArgb8888(image);
		Bitmap srcBitmap5 = MatBitmapConverter.toBitmapArgb8888(mask);
		// similarity stays 0 when a region has no previous crop, so the first crop of a region is
		// never offered.
		double similarity = 0;
		if(cutBitmap.getWidth()>10) {
			if(type.equals("left")) {
				if(prevLeft==null) {
					leftCount = 0;
				}else {
					similarity = comparer.similarityExact(cutBitmap,prevLeft);
					if(similarity < similarityThreshold) {
						leftCount = 0;
					}else {
						leftCount++;
					}
				}
				// The current crop becomes the reference for the next one, whether or not it gets
				// offered.
				prevLeft = cutBitmap;
			}else if(type.equals("right")) {
				if(prevRight==null) {
					rightCount = 0;
				}else {
					similarity = comparer.similarityExact(cutBitmap,prevRight);
					if(similarity < similarityThreshold) {
						rightCount = 0;
					}else {
						rightCount++;
					}
				}
				prevRight = cutBitmap;
			}else {
				if(type.equals("pop")) {
					if(prevPop==null) {
						popCount = 0;
					}else {
						similarity = comparer.similarityExact(cutBitmap,prevPop);
						if(similarity < similarityThreshold) {
							popCount = 0;
						}else {
							popCount++;
						}
					}
					prevPop = cutBitmap;
				}else if(type.equals("pop_right")) {
					if(prevPopRight==null) {
						popRightCount = 0;
					}else {
						similarity = comparer.similarityExact(cutBitmap,prevPopRight);
						if(similarity < similarityThreshold) {
							popRightCount = 0;
						}else {
							popRightCount++;
						}
					}
					prevPopRight = cutBitmap;
				}else if(type.equals("pop_left")) {
					if(prevPopLeft==null) {
						popLeftCount = 0;
					}else {
						similarity = comparer.similarityExact(cutBitmap,prevPopLeft);
						if(similarity < similarityThreshold) {
							popLeftCount = 0;
						}else {
							popLeftCount++;
						}
					}
					prevPopLeft = cutBitmap;
				}
			}
			// Example: a crop with similarity 0.95 resets the count to 0 and is offered. The next
			// identical crops raise the count from 1 to 8 and are offered, and from count 9 on
			// they are skipped. A crop at 0.8 or below resets the count and is not offered.
			if(similarity > 0.8) {
				Bitmap bitmap = cropBottom(cutBitmap, (int)((cardLeftRatio + 5)*scale),15131875,srcBitmap5,cropRight);
				if(bitmap != null) {
					if(type.equals("left")) {
						if(leftCount < 9 && leftCount > -1) {
							leftCropQueue.offer(bitmap);
						}
					}else if(type.equals("right")) {
						if(rightCount < 9 && rightCount > -1) {
							rightCropQueue.offer(bitmap);
						}
					}else if(type.equals("pop")) {
						if(popCount < 9 && popCount > -1) {
							popCropQueue.offer(bitmap);
						}
					}else if(type.equals("pop_left")) {
						if(popLeftCount < 9 && popLeftCount > -1) {
							popLeftCropQueue.offer(bitmap);
						}
					}else if(type.equals("pop_right")) {
						if(popRightCount < 9 && popRightCount > -1) {
							popRightCropQueue.offer(bitmap);
						}
					}
				}
			}
			// The mask bitmap is only recycled when the crop passed the width check.
			srcBitmap5.recycle();
		}
	}
	
	/**
	 * 找图上出牌轮廓
	 * @param mask
	 * @param image
	 * @param type
	 */
	public void findContours(Mat mask,Mat image,String type) {
		try{
			long a = System.currentTimeMillis();
			List<MatOfPoint> objects = new ArrayList<MatOfPoint>();
			Mat tempMat = new Mat();
		    // RETR_EXTERNAL keeps only outer contours, so shapes nested inside a card are not
		    // counted separately.
		    Imgproc.findContours(mask, objects, tempMat,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//Mat.src,检测轮廓,Mat.end, CV_RETR_EXTERNAL,Method
		    if(objects.size()>0) {
		    	Iterator<MatOfPoint> gg = objects.iterator();
		    	int count = 0;
		    	while(gg.hasNext()) {
		    		MatOfPoint pcd = gg.next();
		    		count++;
		    		double area = Imgproc.moments(pcd).m00;
		    		// m00 of the contour moments is its area in pixels; a smaller contour resets
		    		// the region's counter, and this happens per contour even after a card was
		    		// found.
		    		if(area > 1300) {//超出这个面积代表有扑克
		    			Rect rect = Imgproc.boundingRect(objects.get(count-1));
		    			// The box must exceed 50 by 66 pixels times scale, and must be strictly
		    			// smaller than the region in both dimensions.
		    			if(rect.width>scale*50 && rect.height>scale*66 && rect.width<mask.cols() && rect.height< mask.rows()) {
		    				boolean isUpRect = rect.width>regionConfig.getRegionParams()[4]*scale && rect.height>regionConfig.getRegionParams()[5]*scale;
		    				boolean isBottomRect = rect.height < regionConfig.getRegionParams()[7]*scale;
		    				boolean isLeftRect = rect.width > extraRatio*scale && rect.height > cardLeftRatio*scale;
		    				int pianyi = (int)(verticalGap * scale );
		    				int ss = (int)(1*scale);
		    				int wa = rect.width - ss;
		    				// A contour qualifies if it is above the configured minimum size and
		    				// below the maximum height, or if it exceeds the alternative
		    				// width/height pair.
		    				boolean isFour = (isUpRect && isBottomRect) || isLeftRect;
		    				if(isFour) {
		    					// Example: with scale 2 and verticalGap 5, ss is 2 and pianyi is
		    					// 10, so the box (100,40,120,150) becomes (102,50,118,140).
		    					Rect	boundRect = new Rect(rect.x+ss,rect.y+pianyi,wa,(rect.height-pianyi));//整牌区域,代表一张扑克
		    				    Mat imageCrop = new Mat(image,boundRect);
		    				    handleCrop(imageCrop,type, new Mat(mask,boundRect));
		    				    imageCrop.release();
		    				}
		    			}
		    		}else {
		    			resetCount(type);
		    		}
		    	}
		    }else {
		    	resetCount(type);
		    }
			tempMat.release();
			// image and mask are the submatrices created in cutMatImage.
			image.release();
			mask.release();	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * run() loops only while this is true, so it must be set before the thread starts; setting it
	 * false stops the loop after the current pass.
	 */
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag, "isLandscape="+landscape);
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+ Thread.currentThread().getId());
		try {
			while(landscape) {
				long aa = System.currentTimeMillis();
				Thread.sleep(30);
				// scale is only set by loadConfig, so until that runs, each pass only logs.
				if(scale != 0) {
					if(selfCropQueue.size()>0) {
						synchronized (selfCropQueue) {
							if(selfCropQueue.size()>0) {
								// The frame is peeked, processed and only then polled, all under
								// the queue's lock. An exception inside processRegion is caught so
								// that the frame is still removed and recycled.
								Bitmap bitmap = selfCropQueue.peek();
								try{
									processRegion(bitmap, regionY, regionH, regionX, regionW,"out"); 
								}catch(Exception e) {
									e.printStackTrace();
								}
								selfCropQueue.poll();
								comparer.recycleBitmap(bitmap);
							}
						}
					}
				}else {
					Log.e("没有获取到值", "virH="+scale+","+regionConfig.getRegionParams()[1]+","+regionConfig.getSummary());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}
}
