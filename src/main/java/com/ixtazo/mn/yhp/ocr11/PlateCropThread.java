/*
 * Runs as a polling worker that takes captured frames from the shared out-frame queue, finds
 * played-card regions in them and hands the crops to the left, right and middle queues. Each frame
 * passes through processFrame, which does black-border and ratio cropping and builds a JNI HSV
 * foreground mask. It then goes through detectCards, which filters external contours by area and
 * scaled size and splits them by centroid x. classifyCard trims a right strip and compares the
 * crop with the last crop for that position, and findSecondRow appends a second card row.
 * setParams must run before frames arrive, since scale, insets and cutWidth come from it, and
 * setLandscape(true) must run before run(). Per-position reference bitmaps and still counters
 * persist across frames and decide whether a crop is queued.
 */
package com.ixtazo.mn.yhp.ocr11;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 截取出牌区域线程：从截图队列读取位图，识别左、右及中间出牌区域，并放入对应队列
 */
public class PlateCropThread implements Runnable {
	/**
	 * Static aliases of the shared queues in BitmapQueues: frames are read from the first, and
	 * crops are offered to the other three.
	 */
	private static Queue<Bitmap> outBitmaps = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
	private  static Queue<Bitmap>  popBitmaps = BitmapQueues.popQueue;
	/**
	 * Black-border x range used by processFrame: index 0 is the start and index 3 the end.
	 * setLandscape replaces it with the MyApp.valuesX array itself, not a copy.
	 */
	protected  int[] blackArea=new int[4];
	private String threadTag = "截取出牌区域线程";
	private String serviceName = "";
	private boolean landscape = false;
	/** 位图比较工具 */
	private ImageComparator bitmapOps = new ImageComparator();

	/** 前景 HSV 参数 */
	private int[] hsvRange = new  int[7];

	/** 页面参照缩放值 */
	private double scaleRef = 0;
	/** 当前页面百分比缩放值 */
	private double scale = 0;
	/**
	 * Ratio crop values set by setParams and passed by run() into processFrame.
	 */
	private float cropLeft = 0;
	private float cropHeight = 0;
	private float cropTop = 0;
	/**
	 * 扑克牌角标识别参数
	 */
	private float cardMinW = 0;
	/**
	 * 扑克牌角标识别参数
	 */
	private float cardMinH = 0;
	/**
	 * Size of one card row in unscaled units, multiplied by scale for the strip height and width
	 * checks in findSecondRow.
	 */
	private float cardUnitH = 0;
	private float cardUnitW = 0;
	/**
	 * Unscaled y at which findSecondRow scans the mask for the second row's left and right edges.
	 */
	private float rowInset = 0;

	/**
	 * A similarity at or above this counts a crop as unchanged from its position's reference
	 * bitmap.
	 */
	private double matchThreshold = 0.9999;
	/**
	 * Background color handed to the edge finders when they search the mask bitmap for the second
	 * row.
	 */
	private int fillColor = 0x00E6E6E6;
	/**
	 * Width in pixels trimmed off the right of each card crop. initCutWidth sets it, and for one
	 * service classifyCard recomputes it.
	 */
	private int cutWidth = 0;
	/** 单个扑克牌边缘距离(包括牌轮廓外层和牌实际牌面距离) */
	private int leftInset = 1;

	/**
	 * Last differing crop per position and how many following crops matched it. A position stops
	 * queuing once its count reaches 20.
	 */
	private Bitmap leftRef = null;
	private int leftStillCount = 0;
	private Bitmap rightRef = null;
	private int rightStillCount = 0;
	private Bitmap popRef = null;
	private int popStillCount = 0;
	/** 中间出牌位识别开关 */
	private boolean popEnabled = false;

	/** 单个扑克牌边缘距离(包括牌轮廓外层和牌实际牌面距离) */
	private int topInset = 0;
	/**
	 * Read from UpdatePrefs in the constructor; a value of 1 turns on black-border removal in
	 * processFrame.
	 */
	private int blackAreaMode = 0;
	/** OpenCV JNI 工具（HSV 前景提取） */
	private CopencvUtil cvUtil;

	private BitmapEdgeScanner  bitmapCropper;

	/**
	 * 构造函数
	 */
	public PlateCropThread( Context mContext, Service mService) {
		blackAreaMode=UpdatePrefs.getOpenBlack(mContext);
		cvUtil = new CopencvUtil();
		// serviceName, taken from the context, selects the per-game branches throughout this
		// class.
		serviceName =ServiceStopper2.getContextSimpleName(mContext);
		 bitmapCropper=new BitmapEdgeScanner ();

	}

	/**
	 * Builds the crop to queue: the top strip of the card image, one unit row high, with the
	 * second row appended to its right when one is found. leftInBitmap is the mask image searched
	 * for the second row's edges, hwidth is the right-side trim, and centerFrame is the minimum
	 * height the image must exceed.
	 */
	private Bitmap findSecondRow(Bitmap outFrameBitmap, int centerFrame, int fillColor, Bitmap leftInBitmap, int hwidth, String string) {
		// 底部第二排筛选
		Bitmap topBitmap = bitmapCropper.cropRect(outFrameBitmap, 0, 0, outFrameBitmap.getWidth() - 2, (int) (cardUnitH * scale));
		// Two services only need the image wider than one card, and the rest need it wider than
		// six. For example, cardUnitW 40 and scale 1.5 give 60 versus 360 pixels. Otherwise only
		// the top strip is returned.
		if (topBitmap != null && (serviceName.equals("ChildPdkErService")|| serviceName.equals("Child_GgPdkService") ? outFrameBitmap.getHeight() > centerFrame && outFrameBitmap.getWidth() > cardUnitW * scale : outFrameBitmap.getHeight() > centerFrame && outFrameBitmap.getWidth() > cardUnitW * scale * 6)) {
			int topy = (int) (rowInset * scale);
			int leftX = 0;
			int rightX = 0;
			// 在轮廓位图中按各游戏规则查找第二排的左右边界
			if(serviceName.contains("Child_BflyqpDdz")||serviceName.contains("Child_BfedyDdz")){
				rightX = bitmapCropper.findRightEdgeOffset40(leftInBitmap, fillColor, topy);
				leftX=1;
			}else if(serviceName.contains("Child_bflnyxDdz")){

				if(string.equals("right")){
					leftX = bitmapCropper.findLeftEdge(leftInBitmap, fillColor, topy);
					rightX=leftInBitmap.getWidth();
				}else{
					rightX = bitmapCropper.findRightEdge(leftInBitmap, fillColor, topy);
					leftX=1;
				}
			}else if(serviceName.contains("Child_Xlsxmj_Ddz")){
				if(string.equals("right")){
					leftX = bitmapCropper.findLeftEdge(leftInBitmap, fillColor, topy);
					rightX=leftInBitmap.getWidth();
				}else{
					rightX = bitmapCropper.findRightEdge(leftInBitmap, fillColor, topy);
					leftX=0;
				}
			}else{
				leftX = bitmapCropper.findLeftEdge(leftInBitmap, fillColor, topy);
				rightX = bitmapCropper.findRightEdge(leftInBitmap, fillColor, topy);
			}

			System.out.println("第二排："+leftX+","+rightX+",cutW="+hwidth+",top="+topy+",imgw="+outFrameBitmap.getWidth()+",ingh="+outFrameBitmap.getHeight());

			// The row is used only when edges were found, it spans more than one card width, and
			// the trimmed right end stays positive.
			if (leftX >= 0 && rightX != 0 && (rightX - leftX) > (int) (cardUnitW * scale) && (rightX - hwidth + 2 > 0)) {
				int rightInFrame = (rightX);
				Bitmap rightInBitmap;
				// Width left after the right trim: for example, leftX 10, rightX 300 and hwidth 45
				// give 245.
				int cutCardW = rightInFrame - leftX - hwidth;
				int end_y = topy + (int) (cardUnitH * scale);
				// Keeps the full span for this service, when the trim would leave no more than one
				// card width minus 4, or when the right margin is not larger than leftX. Otherwise
				// the end moves to rightX - hwidth + 2, which is 257 in the example above with a
				// card width of 60.
				if (serviceName.equals("child_QqHlddzService") || !(cutCardW > cardUnitW * scale - 4) || outFrameBitmap.getWidth() - rightX <= leftX) {

					rightInBitmap = bitmapCropper.cropRect(outFrameBitmap, leftX, topy, rightX, end_y);
				} else {
					rightInBitmap = bitmapCropper.cropRect(outFrameBitmap, leftX, topy, rightX - hwidth + 2, end_y);
				}
				// The first-row strip is replaced by the merged image; only the second-row piece
				// is recycled here.
				Bitmap mergedBitmap = bitmapOps.concatHorizontal(topBitmap, rightInBitmap);
				bitmapOps.recycleBitmap(rightInBitmap);
				topBitmap = mergedBitmap;
			}
		}
		return topBitmap;
	}

	/**
	 * 各游戏角标边缘偏移量
	 */
	protected void initInsets() {
		// Insets are in unscaled units. detectCards multiplies them by scale and trims them from
		// the left and top of each card box.
		if(serviceName.equals("Child_BflyqpDdzService")||serviceName.equals("Child_BfDdzService")){
			leftInset=topInset=1 ;
		}else if(serviceName.contains("Child_Xlsxmj_Ddz")){
			leftInset=0 ;
			topInset=1 ;
		}else{
			leftInset=2 ;
			topInset=1 ;
		}
	}

	/**
	 * 初始化关键参数
	 */
	public void setParams(double scale, double scaleRef,
			float cropLeft, float cropHeight, float cropTop,
			float cardUnitH, float cardUnitW,
			float cardMinW, float cardMinH, float rowInset,
			int[] hsvRange) {
		this.scale      = scale;
		this.scaleRef   = scaleRef;
		this.cropLeft   = cropLeft;
		this.cropHeight = cropHeight;
		this.cropTop    = cropTop;
		this.cardUnitH  = cardUnitH;
		this.cardUnitW  = cardUnitW;
		this.cardMinW   = cardMinW;
		this.cardMinH   = cardMinH;
		this.rowInset   = rowInset;
		this.hsvRange   = hsvRange;
		// Insets and cutWidth depend on serviceName and the new scale, so they are recomputed
		// after the fields are set.
		initInsets();
		initCutWidth();
		System.out.println("ThsgReadT_DDZ virH="+scale);
	}

	/**
	 * 处理单帧：截取 ROI → HSV 提取前景 → 轮廓筛选
	 */
	public void processFrame(Bitmap inBitmap, float cropHeight, float cropTop, float cropLeft, String screenPosition) {
		long t0 = System.currentTimeMillis();
		// The parameters shadow the fields of the same names; run() passes the field values.
		Bitmap inMomentCrop = inBitmap;
		// 去黑边
		if((blackAreaMode ==1)&&(blackArea[0]>0||MyApp.valuesX[2]>0)){
			inMomentCrop = bitmapCropper.cropRectSafe(inBitmap, blackArea[0], 0, blackArea[3], inBitmap.getHeight());
		}
		if(serviceName.contains("Child_BfedyDdzService")){
			// For this service, trims scaleRef*135 pixels from the right, which is 135 at scaleRef
			// 1.
			inMomentCrop = bitmapCropper.cropRect(inMomentCrop, 0, 0,(int) (inMomentCrop.getWidth()-scaleRef*135),inMomentCrop.getHeight());
		}

		// 按比例裁剪 ROI
		Bitmap roiBitmap = bitmapCropper.cropByRatio(inMomentCrop, cropLeft, cropHeight, 0, cropTop);
		Mat roiMat = MatBitmapConverter.toMat(roiBitmap);

		// HSV 前景分割
		Mat fgMask = new Mat();
		// Only the "out" position fills the mask. For any other value the mask stays empty and
		// detection is skipped.
		if (screenPosition.equals("out")) {
			cvUtil.jniImageOutHsvCom(roiMat.getNativeObjAddr(), fgMask.getNativeObjAddr(),
					hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6],
					2000);
		}
		if (fgMask.cols() > 0 && fgMask.rows() > 0) {
			detectCards(fgMask, roiBitmap, screenPosition);
		}

		roiBitmap.recycle();
		roiMat.release();
	}

	/**
	 * 检测扑克牌轮廓，按轮廓中心位置分发到左、右及中间出牌区域
	 */
	public void detectCards(Mat fgMat, Bitmap roiBitmap, String position) {
		try {
			long t = System.currentTimeMillis();
			Mat rgbaMat = new Mat();
			Utils.bitmapToMat(roiBitmap, rgbaMat);
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			// ix counts loop passes, so contours.get(ix - 1) is the contour whose moments were
			// just taken.
			int ix = 0;
			Mat hierarchy = new Mat();
			Imgproc.findContours(fgMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (contours.size() > 0) {
				for (MatOfPoint contour : contours) {
					ix++;
					Moments ct2 = Imgproc.moments(contour);
					// m00 is the contour area, so shapes of 1300 pixels or less are dropped before
					// any size check.
					if (ct2.m00 > 50 * 26) {// 过滤小轮廓
						int centerX = (int)(ct2.m10 / ct2.m00);
						Rect rect = Imgproc.boundingRect(contours.get(ix - 1));
						if (position.equals("out")&&rect.width > scale * 50 && rect.height > scale * 65 // 扑克牌尺寸过滤
								) {
							boolean qualify = rect.width > cardMinW * scale
									&& rect.height > cardMinH * scale;
							// Each branch is a per-service width and height window OR'd with the
							// generic cardMinW/cardMinH check, so passing either one is enough. At
							// scale 1.5 the default window needs a width over 127.5 and a height
							// between 171 and 240.
							if ((serviceName.contains("Child_BflyqpDdzService")
									? rect.width > scale * 70 && rect.height > scale * 85
											&& rect.height < scale * 155 || qualify
									: serviceName.contains("Child_BfDdzService")
											? rect.width > scale * 60 && rect.height > scale * 75
													&& rect.height < scale * 105 || qualify
											:serviceName.contains("Child_BfedyDdz")
											?  rect.width > scale * 70 && rect.height > scale * 100 && rect.height < scale * 135 || qualify
													: serviceName.contains("Child_Xlsxmj_Ddz")
									?  rect.width > scale * 50 && rect.height > scale * 74 && rect.height < scale * 90 || qualify
									: rect.width > scale * 85 && rect.height > scale * 114 && rect.height < scale * 160
											|| qualify)) {
								int top = (int) (topInset * scale);
								int left = (int) (leftInset * scale);
								// Shrinks the box by the scaled insets. The same rect cuts both
								// the color image and the mask, so the two stay aligned.
								Rect roiRect = new Rect(rect.x + left, rect.y + top, rect.width - left, rect.height - top);
								Mat cardRoi = new Mat(rgbaMat, roiRect);
								Mat frameRoi = new Mat(fgMat, roiRect);
								String pos;
								// Centroid split: above cols()/1.8 goes right, below cols()/2.4 goes
								// left. For example, with 1000 that is above 555 and below 416.
								// The middle band is used only when popEnabled.
								if (centerX > fgMat.cols() / 1.8) {
									pos = "right";
									classifyCard(cardRoi, pos, frameRoi);
								} else if (centerX < fgMat.cols() / 2.4) {
									pos = "left";
									classifyCard(cardRoi, pos, frameRoi);
								}else if(popEnabled){
									pos = "pop";
									classifyCard(cardRoi, pos, frameRoi);
								}
								cardRoi.release();
							}
						}
					}
				}
			}
			rgbaMat.release();
			hierarchy.release();
			fgMat.release();
			bitmapOps.recycleBitmap(roiBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断本次出牌区域图片是否和前一次相同，连续不变次数达到20后不再加入出牌队列
	 */
	public void classifyCard(Mat cardRgba, String position, Mat frameRoi) {
		// 切除右侧角标区域
		if (cutWidth > 0 && cardRgba.cols() - cutWidth > 10) {
			int shouldCrop = 1;
			if (!(serviceName.contains("Child_Wl") && cardRgba.cols() < scale * 100)) {
				double subLeft;
				if (serviceName.equals("Child_XdqpDdzService")) {
					// Sets the shared cutWidth field to 20*scale for wide crops when scale equals
					// scaleRef, and to 45*scale otherwise. The value carries into later calls and
					// is also passed to findSecondRow.
					subLeft = cardRgba.cols() > scale * 400 && scale == scaleRef ? 20 : 45;
					cutWidth = (int) (scale * subLeft);
				}
			} else {
				shouldCrop = 0;
			}
			if (shouldCrop == 1) {
				// The same rect cuts the mask, so the color image and the mask stay column
				// aligned.
				Rect rect = new Rect(0, 0, cardRgba.cols() - cutWidth, cardRgba.rows());
				Mat top = new Mat(cardRgba, rect);
				frameRoi = new Mat(frameRoi, rect);
				cardRgba = top;
			}
		}
		Bitmap bmp = MatBitmapConverter.toBitmapRgb565(cardRgba);
		Bitmap frameBitmap = MatBitmapConverter.toBitmapRgb565(frameRoi);

		// Stays 0.0 when the position has no reference yet, so the first crop of each position is
		// only stored and never queued.
		double similarity = 0.0;
		if (bmp.getWidth() > 10) {
			// 先判断游戏出牌的位置图片的相识度，与前一个回合相同，那么不绘制图片（和前一个回合的图片相同），相同数据+1
			if (position.equals("left")) {
				// 计算本次绘制图片和前一个回合绘制图是否相同（是否有新牌的移动）
				if (leftRef != null) {
					similarity = bitmapOps.similarityExact(bmp, leftRef);

					// At or above the threshold the crop counts as unchanged. Below it, the crop
					// becomes the new reference and the count restarts.
					if (!(similarity < matchThreshold)) {
						leftStillCount++;
					} else {
						// 不相同的数据，更新最近相同次数=0
						leftRef = bmp;
						leftStillCount = 0;
					}
				} else {
					leftRef = bmp;
					leftStillCount = 0;
				}
			}
			if (position.equals("right")) {
				if (rightRef != null) {
					similarity = bitmapOps.similarityExact(bmp, rightRef);
					if (!(similarity < matchThreshold)) {
						rightStillCount++;
					} else {
						// 不相同的数据，更新最近相同次数=0
						rightRef = bmp;
						rightStillCount = 0;
					}
				} else {
					rightRef = bmp;
					rightStillCount = 0;
				}
			}

			if (position.equals("pop")) {
				if (popRef != null) {
					similarity = bitmapOps.similarityExact(bmp, popRef);
					if (!(similarity < matchThreshold)) {
						popStillCount++;
					} else {
						// 不相同的数据，更新最近相同次数=0
						popRef = bmp;
						popStillCount = 0;
					}
				} else {
					popRef = bmp;
					popStillCount = 0;
				}
			}

			// A crop is queued only when its similarity to the reference is above 0.8. For
			// example, 0.95 resets the count and queues the crop. 1.0 increments the count and
			// queues until it reaches 20. 0.5 only replaces the reference.
			if (similarity > 0.8) {
				// The minimum height passed is (cardMinH + 5) * scale, and the crop's own position
				// picks the edge search inside findSecondRow.
				Bitmap leftInBitmap = findSecondRow(bmp, (int) ((cardMinH + 5) * scale), fillColor, frameBitmap, cutWidth, position);

					//截取出牌位置
					if (leftInBitmap != null) {
						if (position.equals("left") && leftStillCount < 20) {
							leftBitmaps.offer(leftInBitmap);
						}

						if (position.equals("right") && rightStillCount < 20) {
							rightBitmaps.offer(leftInBitmap);
						}

						if (position.equals("pop") && popStillCount < 20) {
							popBitmaps.offer(leftInBitmap);
						}
					}else{
						System.out.println("出牌为空");
					}
				}
			frameBitmap.recycle();
		}
	}

	public void setLandscape(boolean landscape){
		// Setting false ends run() after its current pass. The method also points blackArea at the
		// shared MyApp.valuesX array.
		this.landscape=landscape;
		blackArea=MyApp.valuesX;
		Log.e(threadTag,"isLandscape="+landscape+",black_area="+ blackArea[0]);
	}
	protected void initCutWidth() {
		// The default trim is 45*scale, which is 90 at scale 2; three services use 60, 32 or 30
		// times scale instead.
		int cutWidth2=(int) (scale * 45);
		if (serviceName.contains("Child_BflyqpDdz")) {
			cutWidth2=(int) (scale * 45);//计算玩边距多少像素，过滤左边第一部分角标
		} else if (serviceName.contains("Child_bflnyxDdz")) {
			cutWidth2=(int) (scale * 60);//计算玩边距多少像素，过滤左边第一部分角标
		} else if (serviceName.equals("Child_BfDdzService")) {
			cutWidth2=(int) (scale * 32);//计算玩边距多少像素，过滤左边第一部分角标
		} else if (serviceName.contains("Child_Xlsxmj_Ddz")) {
			cutWidth2=(int) (scale * 30);//计算玩边距多少像素，过滤左边第一部分角标
		}
		cutWidth=cutWidth2;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			// The loop runs only while landscape is true, so setLandscape(true) must come before
			// run(). An exception from processFrame is printed and the frame still removed; any
			// other exception ends the thread.
			while (landscape) {
			     long t = System.currentTimeMillis();
				// Every pass waits 35 ms, whether or not a frame is waiting.
				Thread.sleep(35);
				// Size is checked outside the lock and again inside it, so an empty queue is
				// skipped without locking.
				if (outBitmaps.size() > 0) {
					synchronized (outBitmaps) {
						if (outBitmaps.size() > 0) {
							// The frame is peeked rather than polled, so it stays at the head of
							// the queue while it is processed; it is removed and recycled
							// afterwards.
							Bitmap bitmap = outBitmaps.peek();
							try {
								processFrame(bitmap, cropHeight, cropTop, cropLeft, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outBitmaps.poll();
							bitmapOps.recycleBitmap(bitmap);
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
