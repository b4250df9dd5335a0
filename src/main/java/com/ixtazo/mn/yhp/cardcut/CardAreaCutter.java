/*
 * Runs as a worker thread that takes screen frames from a shared queue, isolates the played-card
 * areas and hands cropped card images to left, right and middle queues. Each frame passes through
 * processFrame, which crops borders and runs a native HSV filter to get a mask. findCardRegions
 * then finds mask contours and sorts them by horizontal position. queueSegment trims each region
 * and compares it with the previous image for that region, counting repeated frames. cropRowResult
 * joins a second card row onto the first before a region is queued. configure and setLandscape
 * must be called before run, since run loops only while the landscape flag is true.
 */
package com.ixtazo.mn.yhp.cardcut;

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

import org.opencv.android.Utils;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 截取出牌区域线程
 */
public class CardAreaCutter implements Runnable {
	
	/**
	 * These queues are static and shared through BitmapQueues with other threads; the frame queue
	 * is locked while a frame is processed.
	 */
	private static Queue<Bitmap> frameQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	
	/**
	 * Indices 0 and 3 are used as the left and right x bounds when cropping black borders;
	 * setLandscape replaces this array with MyApp.valuesX itself, so later changes to that array
	 * show here.
	 */
	protected int[] blackArea = new int[4];
	private String logTag = "截取出牌区域线程";
	/**当前游戏服务类名*/
	private String gameName = "";

	private boolean landscape = false;
	/**定义图片像素匹配查询对象*/
	private ImageComparator imageMatcher = new ImageComparator();
	/**
	 * Seven values passed unchanged to the native HSV mask call.
	 */
	private int[] outHsvParams = new int[7];
	private double baseValue = 0.0;
	private double scale = 0.0;//结合分辨率计算后值
	private float cropLeft = 0.0f;
	private float cropTop = 0.0f;
	private float cropRight = 0.0f;
	private float leftEdge = 0.0f;
	private float rightEdge = 0.0f;
	private float cardWidth = 0.0f;
	private float rowOffset = 0.0f;
	private double leftLimit = 0.0;
	private double midLimit = 0.0;
	private double rightLimit = 0.0;
	private float cropHeight = 0.0f;
	/**
	 * Two region images count as repeats only at or above this similarity.
	 */
	private double similarityThreshold = 0.9999;//图片相似度阀值
	/**
	 * Colour passed to the edge scanner when it searches the mask for the second card row.
	 */
	private int fillColor = 15131875;
	
	//入队前从右侧裁掉的宽度
	private int trimWidth = 0;
	
	/**
	 * Left inset in unscaled pixels; it is multiplied by scale before cropping a region.
	 */
	private int offsetX = 1;
	private Bitmap lastLeft = null;
	/**
	 * Number of consecutive near-identical frames for the left region; lastLeft holds the image it
	 * is compared with. The right and pop pairs below work the same way.
	 */
	private int leftCount = 0;
	private Bitmap lastRight = null;
	private int rightCount = 0;
	private Bitmap lastPop = null;
	private int popCount = 0;
	
	private boolean popEnabled = false;//是否截取中间区域
	private int marginY = 0;//默认为零
	
	private BitmapEdgeScanner cropper;
	private int orientation = 0;
	private CopencvUtil hsvUtil;
	/**辅助回收图片*/
	private GameServiceBridge recycler;
	
	public CardAreaCutter(Context context , Service service){
		orientation = UpdatePrefs.getOpenBlack(context);
		
		hsvUtil = new CopencvUtil();
		
		gameName = ServiceStopper2.getContextSimpleName(context);
		
		cropper = new BitmapEdgeScanner();
		recycler = new GameServiceBridge(context,service);
	}
	
	private Bitmap cropRowResult(Bitmap inputBitmap, int startX, int clr, 
				Bitmap bitmapB , int cutW, String pos) {
		// The first row is always the top rowOffset*scale pixels; it is returned alone unless a
		// wide enough second row is found.
		Bitmap imageFirst = cropper.cropRect(inputBitmap, 0, 0, inputBitmap.getWidth()-2, (int) (rowOffset*scale));
		//第一排有剩余牌张，并且由多排牌、图片越长
		if(imageFirst != null && inputBitmap.getHeight() > startX && inputBitmap.getWidth() > cardWidth*scale*6){
			int posY = (int) (cropHeight*scale);
			int left = 1;
			int right = 0;
			// For these game names the left edge stays at 1 and only the right edge is searched.
			if(gameName.contains("Child_Qmnmgmj_Ddz2Service") || gameName.contains("Child_Jj_")){
				right = cropper.findRightEdge(bitmapB, clr , posY);
			}else{
				left = cropper.findLeftEdge(bitmapB, clr, posY);
				right = cropper.findRightEdge(bitmapB, clr , posY);
			}
			//查找左右边缘
			System.out.println("第二排："+left+","+right+",cutW="+cutW+",top="+posY+",imgw="+inputBitmap.getWidth()+",ingh="+inputBitmap.getHeight());
			// A right edge of 0 means no edge was found, so no second row is added.
			if(left >= 0 && right != 0){
				int rightDiff = right - left;
				if(rightDiff > (int) (cardWidth*scale)){
					// Example: right 500 and cutW 30 give 472; the trimmed right is used only when
					// the row is wider than cutW-2, more than one card width remains to the
					// image's right, and the game is not the excluded one.
					int cutRight = right - cutW + 2;
					if(cutRight > 0){
						int posY2 = posY + (int) (rowOffset*scale);
						right = rightDiff - cutW + 2 > 0 && inputBitmap.getWidth()-right > cardWidth*scale 
								&& !gameName.equals("Child_TyDdzWx_DdzService")
								? cutRight : right ;
						Bitmap imageSecond = cropper.cropRect(inputBitmap, left, posY, right, posY2);
						// The second row is appended to the right of the first, so a two-row
						// display becomes one strip.
						imageFirst = imageMatcher.concatHorizontal(imageFirst, imageSecond);
						//回收图片
						recycler.recycleBitmap(imageSecond);
					}
					
				}
			}
		}
		return imageFirst;
	}

	public void configure(double calcScale,double baseValue,float cropLeft, 
			float cropTop, float cropRight, float rowHeight, float cardWidth, 
			float leftEdge, float rightEdge, float cropHeight,
			int[] hsvParams,int trimWidth,int leftLimit,int midLimit,int rightLimit,int margin){
		// Only the three limits are scaled here; the other sizes are stored raw and multiplied by
		// scale where used.
		this.scale = calcScale;
		this.baseValue = baseValue;
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.cropRight = cropRight;
		this.rowOffset = rowHeight;
		this.cardWidth = cardWidth;
		this.leftEdge = leftEdge;
		this.rightEdge = rightEdge;
		this.cropHeight = cropHeight;
		this.outHsvParams = hsvParams;
		this.trimWidth = trimWidth;
		this.leftLimit = leftLimit*calcScale;
		this.midLimit = midLimit*calcScale;
		this.rightLimit = rightLimit*calcScale;
		this.marginY = margin;
		
		System.out.println("ThsgReadT_pdks="+"virH="+calcScale);
	}
	
	/**
	 * 处理一帧画面数据
	 * @param frameBitmap
	 * @param top
	 * @param bottom
	 * @param frameLeft
	 * @param pos
	 */
	public void processFrame(Bitmap frameBitmap,float top,float bottom,
								float frameLeft, String pos){
		long time1 = System.currentTimeMillis();
		//裁剪掉黑边区域
		if(orientation == 1 && (blackArea[0] >0 || MyApp.valuesX[2] >0 )){
			Bitmap frameBitmap0 = cropper.cropRectSafe(frameBitmap,blackArea[0],
					0,blackArea[3],frameBitmap.getHeight());
			frameBitmap = frameBitmap0;
		}
		//裁剪剩下的图像
		Bitmap cropBitmap = cropper.cropByRatio(frameBitmap,frameLeft,top,0,bottom);
		//将图片数据转换为可处理Mat对象
		Mat inputMat = MatBitmapConverter.toMat(cropBitmap);
		//创建输出对象矩阵
		Mat out = new Mat();
		// The mask is produced only for "out"; for any other pos it stays empty and the repeat
		// counts are reset below.
		if(pos.equals("out")){
			if(gameName.contains("Child_Jj")){
				hsvUtil.jniImageOutHsvCom(inputMat.getNativeObjAddr(), out.getNativeObjAddr(), outHsvParams[0], outHsvParams[1], outHsvParams[2], 
						outHsvParams[3], outHsvParams[4], outHsvParams[5], outHsvParams[6]);
			}else{
				hsvUtil.jniImageOutHsvCom(inputMat.getNativeObjAddr(), out.getNativeObjAddr(), outHsvParams[0], outHsvParams[1], outHsvParams[2], outHsvParams[3], 
						outHsvParams[4], outHsvParams[5], outHsvParams[6] , 1400);
			}
		
		}
		
		//出牌图片中是否存在有效区域
		if(out.cols() > 0 && out.rows() > 0){
			
			findCardRegions(out , cropBitmap,pos);

		}else{
			// Without a mask, every region loses its repeat run, so the next match starts counting
			// again from zero.
			leftCount = 0;rightCount = 0;popCount = 0;
		}
		//回收帧内存
		cropBitmap.recycle();
		
		//使用完后要将Mat图像释放
		inputMat.release();
	}
	
	/**
	 * 从出牌过程截图中查找多个轮廓
	 * @param inputMat
	 * @param inputBitmap
	 * @param pos
	 */
	public void findCardRegions(Mat inputMat , Bitmap inputBitmap,String pos){
		
		try{
			long time1 = System.currentTimeMillis();
			//将Bitmap转换为Mat对象
			Mat inputBitmap2 = new Mat();
			// The colour image is kept alongside the mask so regions can be cut from both with the
			// same rectangle.
			Utils.bitmapToMat(inputBitmap, inputBitmap2);
			
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			//轮廓模式RETR_EXTERNAL,近似方法CHAIN_APPROX_SIMPLE
			Imgproc.findContours(inputMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				// i is incremented before the area check, so contours.get(i - 1) stays the contour
				// being examined even after skipped ones.
				int i = 0;
				for(MatOfPoint contour_mat : contours){
					i++;
					Moments moments = Imgproc.moments(contour_mat);
					// m00 is the contour area; areas up to 1300 pixels are treated as noise.
					double _area = moments.m00;
					//排除出牌噪点
					if(_area <= 1300){
						continue;
					}
					//轮廓重心横坐标
					int posX = (int)( moments.m10/ moments.m00);
					Rect boundary_rect =Imgproc.boundingRect(contours.get(i - 1));
					
					if(pos.equals("out") && boundary_rect.width > scale*50 && boundary_rect.height > scale*65){
						// Per the code, leftLimit bounds the width while midLimit and rightLimit
						// bound the height; isRight instead uses the scaled leftEdge and rightEdge
						// as minimum width and height.
						boolean isLeft = (boundary_rect.width > leftLimit && boundary_rect.height > midLimit && boundary_rect.height < rightLimit) ;
						boolean isRight = (boundary_rect.width > leftEdge*scale && boundary_rect.height > rightEdge*scale);
						// For this game a narrower region, between 50 scaled pixels and leftLimit
						// wide, can also count as left when its height is in range.
						if(gameName.contains("Child_Wx_HlqmDdzService") && !isLeft && boundary_rect.height > midLimit && boundary_rect.height < rightLimit){
							isLeft = boundary_rect.width > 50*scale && boundary_rect.width < leftLimit;
						}
						Log.e("wq="+isLeft, "tq="+isRight);
						
						//只截大于一张牌大小的区域  
						if(isLeft || isRight){
							int top = (int) (marginY*scale);
							int left = (int) (offsetX*scale);
							int bottom = (int) (marginY*scale);
							boolean isCutShow = true;
							if(isRight && gameName.contains("Child_GgDdzWx_")){
								// For this game a right-sized region wider than 1/1.85 of the mask
								// is kept only if its centroid lies right of 1/1.8, and then loses
								// 25 scaled pixels at the bottom.
								if(boundary_rect.width > inputMat.cols()/1.85){
									if(posX > inputMat.cols()/1.8){
										isCutShow = true;
										bottom = (int) (25*scale);
									}else{
										isCutShow = false;
									}
									
								}
							}
							
							if(isCutShow){
								Rect boundary_rect2 = new Rect(boundary_rect.x + left, 
									boundary_rect.y +top, boundary_rect.width-left, boundary_rect.height-bottom);

								// Both Mats are views into their source images, not copies.
								Mat mat = new Mat(inputBitmap2 , boundary_rect2);
								Mat mat2 = new Mat(inputMat , boundary_rect2);
								// Example for a 720-wide mask: centroid above 400 is right, below
								// 300 is left, and between goes to pop only when popEnabled is
								// set.
								if(posX > inputMat.cols()/1.8){
									String qx = "right";
									queueSegment(mat , qx,mat2);
								}else if(posX < inputMat.cols()/2.4){
									String qx = "left";
									queueSegment(mat , qx,mat2);
								}else{
									if(popEnabled){
										String qx = "pop";
										queueSegment(mat, qx,mat2);
									}
										
								}
		
								mat.release();
							}
						}
					}
				}
			}
			inputBitmap2.release();
			hierarchy.release();
			inputMat.release();
			
			recycler.recycleBitmap(inputBitmap);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void queueSegment(Mat boundary_rect2 , String qx,Mat mat2){
		//存入队列之前先将右侧多余部分去掉
		boolean isRemove = true;
		// Trimming happens only when more than 10 columns would remain.
		if( trimWidth > 0 && boundary_rect2.cols()-trimWidth > 10){
			if(gameName.contains("Child_Wl") && boundary_rect2.cols() < scale*100){
				isRemove = false;
			}else if(gameName.contains("Child_Xdqp_Ddz") && boundary_rect2.cols() > cardWidth*10*scale){
				int stepWidth = (int) (cardWidth*scale);
				// Example: step 40 and width 437 give 400; 437 % 400 = 37 exceeds 8, so no trim is
				// done.
				int lastWidth = stepWidth*(boundary_rect2.cols()/stepWidth);
				
				if(boundary_rect2.cols() % lastWidth > 8){
					isRemove = false;
				}else{
					isRemove = true;
				}
			}
			if(isRemove){
				Rect boundary_rect22 = new Rect(0,0, boundary_rect2.cols() - trimWidth , boundary_rect2.rows());
				boundary_rect2 = new Mat(boundary_rect2 , boundary_rect22);
				
				mat2 = new Mat(mat2 , boundary_rect22);
			}
		}else if(gameName.contains("Child_Wx_HlqmDdzService") && boundary_rect2.cols() < leftLimit && boundary_rect2.cols() > (int) (cardWidth*scale)+2){
			//红领巾会把左方的牌重叠取出来
			Rect boundary_rect22 = new Rect(0,0, (int) (cardWidth*scale) +2, boundary_rect2.rows());
			boundary_rect2 = new Mat(boundary_rect2 , boundary_rect22);
			
			mat2 = new Mat(mat2 , boundary_rect22);
		}

		
		Bitmap bitmap2 = MatBitmapConverter.toBitmapRgb565(boundary_rect2);
		Bitmap bitmapB = MatBitmapConverter.toBitmapRgb565(mat2);
		//与上一张截图的相似度
		double result = 0.0;
		// Images 10 pixels wide or less are not compared or queued.
		if(bitmap2.getWidth() > 10){
			if(qx.equals("left")){
				// The first image for a region has no predecessor, so result stays 0 and nothing
				// is queued this frame.
				if(lastLeft == null){leftCount = 0;
				}else{
					result = imageMatcher.similarityExact(bitmap2, lastLeft);

					if(result < similarityThreshold){
						leftCount = 0;
					}else{
						leftCount++;
					}

				}
				// Each region's reference image is replaced every frame, so counts measure
				// consecutive repeats.
				lastLeft = bitmap2;				
			}else if(qx.equals("right")){
				if(lastRight == null){rightCount = 0;
				}else{
					result = imageMatcher.similarityExact(bitmap2, lastRight);
					if(result < similarityThreshold){
						rightCount = 0;
					}else{
						rightCount++;
					}
				}
				lastRight = bitmap2;
				
			}else if(qx.equals("pop")){
				if(lastPop == null){popCount = 0;
				}else{
					result = imageMatcher.similarityExact(bitmap2, lastPop);
					if(result < similarityThreshold){
						popCount = 0;
					}else{
						popCount++;
					}

				}
				lastPop = bitmap2;
			}
			//与上一张相似时处理
			if(result > 0.8){
				//处理第二排牌张
				Bitmap fillBitmap = cropRowResult(bitmap2, (int) ((rightEdge+5)*scale), fillColor, 
						bitmapB, trimWidth,qx);
				if(fillBitmap != null){
					if(qx.equals("left")){
						// With identical frames, the count reaches 1 on the second frame and 14 on
						// the fifteenth; only those frames are queued, so a static card image
						// stops being sent after that.
						if(leftCount < 15 && leftCount > 0){
							leftQueue.offer(fillBitmap);
						}
					}else if(qx.equals("right")){
						
						if(rightCount < 15 && rightCount > 0){
							rightQueue.offer(fillBitmap);
						}
					}else if(qx.equals("pop")){
						if(popCount < 15 && popCount > 0){
							popQueue.offer(fillBitmap);
						}
					}
					
				}
				
				
			}
			//释放资源
			bitmapB.recycle();
			
							
		} 
		
	}

	public void setLandscape(boolean subject) {
		this.landscape = subject;
		blackArea = MyApp.valuesX;
		Log.e(logTag,"isLandscape="+subject+",black_area="+blackArea[0]);
	}

	@Override
	public void run() {
		// The thread name includes its id, so several cutter threads can be told apart.
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		Bitmap frameBitmap;
		long time1 = 0;
		try{
			
			while(landscape){
				time1 = System.currentTimeMillis();
				
				// The 35 ms sleep sets the polling rate; the landscape flag is checked once per
				// pass, so clearing it stops the loop.
				Thread.sleep(35);
				
				if(frameQueue.size() > 0){
					synchronized (frameQueue) {
						if(frameQueue.size() > 0){
							// The frame is peeked, not removed, so it stays at the head of the
							// queue until processing is done, and the lock keeps other threads
							// from taking it meanwhile.
							frameBitmap = frameQueue.peek();
							try{
								processFrame(frameBitmap, cropTop, cropRight , cropLeft, "out");
							}catch(Exception e){
								e.printStackTrace();
							}
							// The frame is removed and recycled even if processing threw.
							frameQueue.poll();
							//回收图片
							recycler.recycleBitmap(frameBitmap);
						}
					}
				}
			}
			
		}catch(Exception e){
			// An exception here, including an interrupt during sleep, ends the loop for good.
			System.out.println("ReadThread："+e);
			e.printStackTrace();
			
		}
			
	}
	
	
}
