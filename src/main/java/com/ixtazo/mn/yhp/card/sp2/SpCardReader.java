/*
 * Polls two shared screenshot queues, crops the hand area using ratios from the applied layout,
 * turns the crop into a mask through native HSV code, and finds external contours to judge whether
 * the player's hand strip is shown and how wide it is. cardState flips between "Havesp" and
 * "spcard" and chooses how crop-queue frames are processed. Only "spcard" contours are cut out and
 * compared with the previous mask, and frames that pass are offered to selfQueue, which
 * CardOcrWorker drains. applyParams must run first: until scale is nonzero the loop only logs. It
 * also publishes scale to MyApp for other readers.
 */
package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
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

public class SpCardReader implements Runnable{
	/**
	 * 主队列
	 */
	private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;

	/**
	 * Output queue of compareFrames. Once it holds more than 20 frames it is emptied rather than
	 * added to.
	 */
	private static Queue<Bitmap> frameQueue = BitmapQueues.selfQueue;

	private static Queue<Bitmap> pendingQueue = BitmapQueues.pendingFrames;

	private static Queue<Bitmap> capturedQueue = BitmapQueues.capturedFrames;

	private static Queue<Bitmap> resultQueue = BitmapQueues.resultFrames;

	/**
	 * 截图队列（原图）
	 */
	private static Queue<Bitmap> cropQueue = BitmapQueues.cropFrames;
	/**
	 * Zero means black-border detection is still due. It goes back to zero whenever the bridge
	 * reports not ready.
	 */
	protected int blackFrameCount = 0;
	private String logTag = "掼蛋手牌线程";
	/**
	 * Mask bitmap of the previous "spcard" candidate, used for the similarity check.
	 */
	private Bitmap lastFrame = null;
	/**
	 * Number of consecutive comparisons with similarity at or above sameFrameThreshold.
	 */
	private int stableFrameCount = 0;
	private double sameFrameThreshold = 0.9999;
	private String deviceType = "";
	private boolean landscape = false;
	private int cropMode = 1;
	private int cropStep = 1;
	private int screenMode;
	/**
	 * 图片比较工具类
	 */
	private ImageComparator bitmapComparator = new ImageComparator();
	private CardBean cardParams = new CardBean();//截图比较位置
	private int spCount = 0;
	/**
	 * Action used for crop-queue frames; detectCards switches it between "Havesp" and "spcard".
	 */
	private String cardState = "Havesp";//Havesp，spcard
	private int havespCount = 0;

	/**
	 * Zero until applyParams runs; run skips all work while it is zero.
	 */
	private double scale = 0;
	/**
	 * Set when a "Havesp" contour widens by more than 20*scale; cleared once the width passes
	 * cardWidth*scale.
	 */
	private boolean spCardPending = false;
	private int pendingCount = 0;
	private String lastCheckText = "";
	private String checkText = "";
	private int cardWidth = 0;
	private int cardHeight = 0;
	/**
	 * Width of the last matching contour, used to detect the strip widening; reset when a "Havesp"
	 * frame has no contours.
	 */
	private int lastCardWidth=0;
	private int cropLeft = 0;
	private int cropTop = 0;
	private int[] hsvRange = new int[6];
	private int noSpFrames = 0;
	private CopencvUtil nativeImageUtil = new CopencvUtil();
	/**
	 * 图片截图工具类
	 */
	private BitmapEdgeScanner imageCropper =new BitmapEdgeScanner();
	private GameServiceBridge cardOcrWorker;
	public SpCardReader(Context context , Service service) {
		super();
		cardOcrWorker = new GameServiceBridge(context, service);
		deviceType = ServiceStopper2.getContextSimpleName(context);
		//判断是否是黑边图片，是需要额外的处理
		screenMode = UpdatePrefs.getOpenBlack(context);

		if (deviceType.equals("Child_FhMkService")) {
			cropStep = 2;cropMode = 0;
		}
		loadHsvRange();

	}

	public void loadHsvRange() {

		if (deviceType.equals("Child_TrxxylSrDdzService")) {
			hsvRange = new int[] {0,0, 160, 180, 35,  255};
		} else {
			hsvRange = new int[] {0,0, 170, 180, 30,  255};
		}
	}

	/**
	 * Actions containing "sp" crop with cropByRatio, all others with cropByRatioAlt, passing
	 * width, left, top and right in that order. The native jniImageHsvSp variant depends on action
	 * and device. For any action other than "spcard" or "Havesp", dest_mat stays empty and
	 * detectCards is skipped.
	 */
	public void cropAndProcess(Bitmap source_bitmap, float left_percent, float right_percent, float width_percent,
			float top_percent, String action) {
		long endTime = System.currentTimeMillis();
		Bitmap dest_bitmap =null;
		if(action.contains("sp")) {
			dest_bitmap=imageCropper.cropByRatio(source_bitmap,width_percent,left_percent,top_percent,right_percent);
		}else {
			dest_bitmap=imageCropper.cropByRatioAlt(source_bitmap,width_percent,left_percent,top_percent,right_percent);
		}
		Mat source_Mat = MatBitmapConverter.toMat(dest_bitmap);
		//判断是否有黑边
		if (screenMode == 1) {
			detectBlackBorder(source_Mat,action);
		}
		Mat dest_mat = new Mat();
		if (action.equals("spcard")) {
			if (!deviceType.contains("Child_Hlmj")) {

				if(deviceType.contains("Child_Zjyx_Wzsk")||deviceType.contains("Child_Zjsk_SkhService")) {
					nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 1, 1);
				}else {
					nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 1);
				}
			} else {
				nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 1, 1, 60000);
			}

		} else if(action.equals("Havesp")) {
			if (!deviceType.contains("Child_Hlmj")) {
				if(deviceType.contains("Child_Zjyx_Wzsk")) {
					nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 1, 1);
				}else {
					nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 2);
				}
			}  else {
				nativeImageUtil.jniImageHsvSp(source_Mat.getNativeObjAddr(), dest_mat.getNativeObjAddr(), 1, 1, 60000);
			}
		}
		// detectCards releases dest_mat; this method releases only source_Mat.
		if (dest_mat.cols() > 0 && dest_mat.rows() > 0) {

			detectCards(dest_mat, dest_bitmap,action) ;
		}
		dest_bitmap.recycle();
		source_Mat.release();
	}
	/**
	 * The first argument is the colour crop and the second its mask. The first call only stores
	 * the mask. After that, similarity 0.95 resets the stable count to 0 and, being above 0.9,
	 * queues the colour crop if it is wide enough. Six or more identical frames in a row stop
	 * queuing until the image changes.
	 */
	public void compareFrames(Bitmap bitmap, Bitmap bitmap2) {
		if(bitmap2==null) {return;}
		try {
			double equal = 0.0;
			if (lastFrame == null) {
				lastFrame = bitmap2;
				stableFrameCount = 0;
			} else {
				equal = bitmapComparator.similarityExact(bitmap2, lastFrame);
				lastFrame = bitmap2;
				if (equal < sameFrameThreshold) {
					stableFrameCount = 0;
				} else {
					stableFrameCount++;
				}
				// The width limit is cardWidth*scale - 50, so cardWidth 600 at scale 1.5 needs
				// more than 850 px.
				if (equal > 0.9 && stableFrameCount < 6 && bitmap.getWidth() > cardWidth * scale - 50) {
						if (frameQueue.size() > 20) {
							frameQueue.clear();
							Log.e("" , "已清除"+","+stableFrameCount);
						} else {
							frameQueue.offer(bitmap);
							Log.e("" , "已添加"+","+stableFrameCount);
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 应用新配置
	 */
	public  void applyParams(SkillLayout params) {
		cardParams.applyConfig(params);
		scale = cardParams.getBitmapInfo()[2];
		cardWidth = (int) cardParams.getSpArea()[4];
		cardHeight = (int) cardParams.getSpArea()[6];
		if(cardParams.getPlayerInfo()[2]==1) {
			cropLeft = (int) cardParams.getPopArea()[4];
			cropTop = (int) cardParams.getPopArea()[6];
		}
		MyApp.scale = scale;
		Log.e("virH",""+scale);
	}
	/**
	 * Examines each external contour with area above 300 in the mask, either cutting out the hand
	 * strip ("spcard") or tracking strip width to decide when to switch to "spcard" ("Havesp").
	 */
	public void detectCards(Mat srcMat,Bitmap dest_bitmap,String action) {
		try {

			// While the bridge is not ready, the counters and pending flag restart, so the next
			// frames are judged from scratch.
			if(cardOcrWorker.isServiceReady() == false){
				havespCount = 0;
				spCardPending = false;
				stableFrameCount = 0;
				noSpFrames = 0;
			}
			
		long endTime = System.currentTimeMillis();
		Mat sourceMat = new Mat();
		Utils.bitmapToMat(dest_bitmap, sourceMat);
		List<MatOfPoint> contours = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(srcMat, contours, hierarchy,
				Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);
		int size = contours.size();
		if (size > 0) {
			int yPadding = (int) (spCount * scale);
			// With scale 1.5, (int)3.0 * 2 gives 6. FhSk uses 0, and the three listed device
			// families use 1.
			int xPadding = (int) (2 * scale) * 2;
			if ( deviceType.contains("Child_FhSkService")) {
				xPadding = 0;
			}else if (deviceType.contains("Child_Wx_BfGdService")
					||deviceType.contains("Child_Bbmj_SkService")
					||deviceType.contains("Child_Bbzj_")) {
				xPadding = 1;
			}
			int  aa=0;
			for (MatOfPoint contour : contours) {
				aa++;
				org.opencv.imgproc.Moments buildingRect = Imgproc.moments(contour);
				if (buildingRect.m00 > 300) {
					// aa-1 is the index of the current contour, so this is its own bounding box.
					Rect rect = Imgproc.boundingRect(contours.get(aa-1));
					boolean isGdwx = false;
					// On WlGdwx, contours touching the top edge are only logged.
					if(deviceType.contains("Child_WlGdwxService")&&(rect.y==0)) {
						isGdwx = false;
					}else {
						isGdwx =  true;
					}
					if (isGdwx) {

						// Needs area above 2000 and a width of more than half the mask.
						if (action.equals("spcard")&&buildingRect.m00>2000
								&&rect.width>srcMat.cols()/2) {
									
							// The strip must fit inside the mask, be wider than cardWidth*scale
							// and be taller than 50*scale. The cut height is cardHeight*scale when
							// set, otherwise the contour height minus yPadding.
							if (rect.width>cardWidth*scale&&rect.width<=srcMat.cols()&&rect.height>scale*50
									&&rect.height<=srcMat.rows()) {
								Rect subArea;
								if (cardHeight!=0) {
									subArea = new Rect(rect.x+xPadding,
											rect.y+yPadding, rect.width-xPadding*2, (int)(cardHeight*scale));
								}else {
									subArea = new Rect(rect.x+xPadding,
											rect.y+yPadding, rect.width-xPadding,
											rect.height-yPadding);
								}
								
								Mat mat2Display = new Mat(sourceMat, subArea);
								Mat sub = new Mat(srcMat, subArea);
								cropCandidate(mat2Display, sub, "spcard");
							} else {
								cardState =  "Havesp";
							}
							// With no "Havesp" contour seen since the last reset, a ready bridge
							// sends the state back to "Havesp".
							if (havespCount == 0&&cardOcrWorker.isServiceReady()) {
								cardState = "Havesp";
							}
							lastCardWidth=rect.width;
						} else if(action.equals("Havesp")&&rect.width>scale*200) {
							havespCount ++;
							if(cardOcrWorker.isServiceReady()){
								if(lastCardWidth + 20*scale<rect.width ){
									spCardPending = true;
								}
								if (spCardPending) {
									if(rect.width>cardWidth*scale){
										cardState = "spcard";
										spCardPending = false;
									}
								}
							}else{
								 cardState = "spcard";
								spCardPending = false;
							 }

							lastCardWidth=rect.width;
						}
					} else {
						Log.i(logTag, "宽：" + rect.width + "，高：" + rect.height + "，Y：" + rect.y );
					}
					
				}
			}
		}
		if (action.equals("Havesp")||action.equals("spcard")) {
			// An empty "Havesp" frame clears the width, so the strip's next appearance counts as
			// widening.
			if(action.equals("Havesp")&&size==0) {
				lastCardWidth=0;
			}
			checkText = "Check_SP："
					+ ","
					+ "Ishavesp" + "=" + cardState + "，"
					+ "SP_STA=" + cardOcrWorker.isServiceReady();
			if (!checkText.equals(lastCheckText)) {
				lastCheckText = checkText;

			}
		}
		sourceMat.release();
		hierarchy.release();
		// srcMat is the caller's dest_mat; it is released here.
		srcMat.release();
		cardOcrWorker.recycleBitmap(dest_bitmap) ;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 检测截图黑边，结果记录到 MyApp
	 */
	public void detectBlackBorder(Mat dest_mat,String action) {
		//判断是否是黑边图片，是需要额外的处理
		if (cardOcrWorker.isServiceReady()) {
			if (action.contains("sp")&&blackFrameCount == 0) {
				int[] coordinate = new int[]{0,0,0,0};
				Mat blackMat = new Mat();
				nativeImageUtil.jniImageBlack(dest_mat.getNativeObjAddr(),blackMat.getNativeObjAddr(),coordinate);
				Log.e("黑边检测", "x="+coordinate[0] +",w="+coordinate[1] + ",x1="+coordinate[2]+",w1=" + coordinate[3]
						+ "图c=" + dest_mat.cols() + ",图r=" + dest_mat.rows() );
				MyApp.valuesX= coordinate;
				blackFrameCount++;
			}
			
		}else {
			// 初始化后需重新检测
			blackFrameCount = 0;
		}
	}
	public void cropCandidate(Mat destU, Mat destMat,String action) {
		Rect rectNew;
		Mat cloneNew, cloneNew2;
		// Trims 40*scale columns from the right of both mats with the same rectangle, so the
		// colour and mask crops stay aligned.
		rectNew = new Rect(0, 0, destU.cols() - (int) (scale * 40), destU.rows());
		cloneNew = new Mat(destU, rectNew);
		cloneNew2 = new Mat(destMat, rectNew);
		Bitmap bitmap=MatBitmapConverter.toBitmapRgb565(cloneNew) ;
		Bitmap bitmap2=MatBitmapConverter.toBitmapRgb565(cloneNew2) ;
		// Only crops wider than 550*scale reach the comparison.
		if (bitmap.getWidth() > scale * 550&&bitmap!=null) {
			if (action.equals("spcard")) { 
				compareFrames(bitmap,bitmap2);
			} 
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(logTag, "isLandscape=" + this.landscape);

	}
	/*
	 * 开始线程运行
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_"+Thread.currentThread().getId());
		while (landscape) {
			try {
				long endTime = System.currentTimeMillis();
				// Each pass waits 38 ms, then handles at most one frame per queue.
				Thread.sleep(38);
				if (scale != 0) {
						if (spQueue.size() > 0) {
							synchronized (spQueue) {
								if (spQueue.size() > 0) {
									// The frame stays at the head until processing returns. If
									// processing throws, the frame is still polled and recycled.
									final Bitmap bitmap = spQueue.peek();
									if (bitmap != null) {
										try {
											// Hand-queue frames are always processed as "spcard",
											// whatever cardState holds.
											cropAndProcess(bitmap, cardParams.getSpArea()[1],
													cardParams.getSpArea()[3], cardParams.getSpArea()[0],
													cardParams.getSpArea()[2], "spcard");
										} finally {
											spQueue.poll();
											cardOcrWorker.recycleBitmap(bitmap);
										}
									}else{
										Log.e("queue_sp", "bitmap is null");
									}
								}
								
								
							}
						}
					
					// 裁剪图片队列
					if (cropQueue.size() > 0) {
						synchronized (cropQueue) {
							if (cropQueue.size() > 0) {
								final Bitmap bitmap = cropQueue.peek();
								try {
									// Crop-queue frames use the current cardState, so the same
									// crop is searched for a growing strip or cut out, depending
									// on the state.
									cropAndProcess(bitmap, cardParams.getSpArea()[1],
											cardParams.getSpArea()[3], cardParams.getSpArea()[0],
											cardParams.getSpArea()[2], cardState);
								} finally {
									cropQueue.poll();
									cardOcrWorker.recycleBitmap(bitmap);
								}
							}
						}

					}
				} else {
					Log.e("没有获取到值", "virH="  + scale + "," + cardParams.getOutArea()[1]+","+cardParams.getServiceName());
				}

			} catch (Exception e) {
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}
	
}
