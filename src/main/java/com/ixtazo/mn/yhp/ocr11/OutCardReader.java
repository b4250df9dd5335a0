/*
 * Reads screen frames from a shared queue, finds played cards in them and passes stable card
 * images to left, right and pop output queues. run polls the frame queue, and processFrame crops
 * each frame and builds an HSV mask through a native call. detectCards keeps card-sized contours
 * and sorts them by side, and collectFrame compares each crop with the last one for that side.
 * cropSecondRow may then append a second row of cards before the crop is queued. configure must
 * run before the thread starts, because every pixel threshold is scaled by virtualHeight, and
 * setLandscape(true) must be called or run exits at once.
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

public class OutCardReader implements Runnable {

	/**
	 * Input queue, filled elsewhere; run takes its head only after processFrame returns and then
	 * recycles it.
	 */
	private static Queue<Bitmap> frameQueue = BitmapQueues.outFrameQueue;// 声明一个存放图片的容器
	/**
	 * Output queues shared through BitmapQueues; collectFrame offers crops here only after
	 * repeated matching frames.
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	/**
	 * setLandscape replaces this with MyApp.valuesX itself, so it shares that array rather than
	 * copying it; processFrame keeps the horizontal span between index 0 and index 3.
	 */
	protected int[] blackArea = new int[4]; //截取黑屏
	protected String threadName = "截取出牌区域线程";

	private String serviceName = "";
	/**
	 * Controls the run loop; setting it to false stops the thread after the current iteration.
	 */
	private boolean landscape = false; //是否开启

	// 成员变量
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner imageCropper;
	private ImageComparator comparator = new ImageComparator();

	// HSV参数 - 用于整体图像处理
	private int[] hsvParams = new int[7];

	/**
	 * 各游戏换算坐标
	 */
	private double virtualWidth = 0;
	private double virtualHeight = 0;
	private float cropX = 0; //去掉左右的宽度
	private float cropY = 0; //去掉上面的高度
	private float cropWidth = 0; //取出白色牌，左右空白的
	private float minWidth = 0; //出牌区域最小宽度，控制最小值
	private float minHeight = 0; //出牌区域最小高度，控制最小值
	private float cardWidth = 0; //一张牌的宽度
	private float cardHeight = 0; //一张牌的高度
	private float topOffset = 0; //去掉多上面的高度，防止点数、花色控制
	/**
	 * collectFrame treats a crop scoring at or above this as a repeat of the previous one for that
	 * side.
	 */
	private double similarThreshold = 0.9999; //相似度
	private int defaultSpan = 15131875;

	private int cutWidth = 0; //截取前面多少宽度，

	private int sideOffset = 1; //左右一侧切一像素
	/**
	 * For each side, the last distinct crop and how many near-identical crops have followed it;
	 * these persist across frames.
	 */
	private Bitmap leftFrame = null;
	private int leftRepeat = 0;
	private Bitmap rightFrame = null;
	private int rightRepeat = 0;
	private Bitmap popFrame = null;
	private int popRepeat = 0;
	private boolean popEnabled = false;

	private int verticalInset = 0; //上下一侧切一像素

	private int screenMode = 0; //是否开启截取黑屏区域

	/**
	 * 构造函数
	 */
	public OutCardReader(Context context, Service service) {
		// A value of 1 turns on the black-area crop in processFrame.
		screenMode = UpdatePrefs.getOpenBlack(context);
		opencvUtil = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);

		// 初始化工具类
		imageCropper = new BitmapEdgeScanner();
	}

	/**
	 * 检查第二排
	 */
	private Bitmap cropSecondRow(Bitmap bit, int sencond_area2,
								 int anchor_xy, Bitmap bitmap2, int top_cut_offset, String row) {
		int right = 0, left = -1;
		// The first row is a strip across the top, one card height tall; null here makes the whole
		// method return null.
		Bitmap flater = imageCropper.cropRect(bit, 0, 0, bit.getWidth() - 2, (int) (cardHeight * virtualHeight));
		//判断第二排区域是否存在
		if (flater != null) {
			// For the two services compared below the strip only needs one card width; every other
			// service needs six. For example, with cardWidth 40 and virtualHeight 1.5 that is more
			// than 360 columns.
			boolean expression = false;
			//需要图片大小大于指定长度
			if (!serviceName.equals("ChildPdkErService") && !serviceName.equals("Child_GgPdkService"))
				//至少有6张牌的宽度
				expression = bit.getHeight() > sencond_area2 && bit.getWidth() > cardWidth * virtualHeight * 6;
			else
				expression = bit.getHeight() > sencond_area2 && bit.getWidth() > cardWidth * virtualHeight;
			if (expression) {
				//裁剪第二排区域
				int top = (int) (topOffset * virtualHeight);
				if (serviceName.contains("Child_BflyqpDdz") || serviceName.contains("Child_BfedyDdz") || serviceName.contains("Child_Bfly_") || serviceName.contains("Child_Bfedy2")) {
					// Edges are searched in the HSV bitmap at row top; which edge finders are used
					// depends on the service, and a left value of 1 means the left side is taken
					// as fixed.
					right = imageCropper.findRightEdgeOffset40(bitmap2, anchor_xy, top);
					left = 1;
				} else if (serviceName.contains("Child_bflnyxDdz")) {
					if (!row.equals("right")) {
						right = imageCropper.findRightEdge(bitmap2, anchor_xy, top);
						left = 1;
					} else {
						left = imageCropper.findLeftEdge(bitmap2, anchor_xy, top);
						right = bitmap2.getWidth();
					}
				} else {
					left = imageCropper.findLeftEdge(bitmap2, anchor_xy, top);
					right = imageCropper.findRightEdge(bitmap2, anchor_xy, top);
				}
				System.out.println("第二排：" + left + "," + right + ",cutW=" + top_cut_offset + ",top=" + top + ",imgw=" + bit.getWidth() + ",ingh=" + bit.getHeight());

				if (left >= 0 && right != 0) {
					int space = right - left;
					// A second row exists only if the found span is wider than one card.
					if (space > (int) (cardWidth * (virtualHeight))) {

						int cutRight = right - top_cut_offset;
						if (cutRight + 2 > 0) {
							Bitmap secondRow;
							// The right edge is pulled in by top_cut_offset only when the span
							// stays wider than about one card after the trim and more space is
							// left to the right than to the left; otherwise the full span is kept.
							if (!serviceName.equals("child_QqHlddzService") && space - top_cut_offset > cardWidth * (virtualHeight) - 4
									&& (bit.getWidth() - right) > left) {

								secondRow = imageCropper.cropRect(bit, left, top, cutRight + 2, top + (int) (cardHeight * virtualHeight));
							} else {

								secondRow = imageCropper.cropRect(bit, left, top, right, top + (int) (cardHeight * virtualHeight));
							}
							// The second row is joined to the right of the first strip, so a
							// caller gets one wide image.
							flater = comparator.concatHorizontal(flater, secondRow);
							comparator.recycleBitmap(secondRow);
						}
					}
				}
			}
		}


		return flater;
	}

	protected void initOffsets() {
		// verticalInset is 1 in every case; only the horizontal inset depends on the service.
		if (serviceName.equals("Child_BflyqpDdzService") || serviceName.equals("Child_BfDdzService")) {
			verticalInset = 1; //上下-1个像素
			sideOffset = 1;
		} else {
			verticalInset = 1; //上下-1个像素
			sideOffset = 2;
		}
	}

	/**
	 * 初始化投屏识别参数
	 *
	 * @param og_screenW
	 * @param og_screenH
	 * @param minX
	 * @param topOffsetProportion
	 * @param cardHeight
	 * @param h_chuPai
	 * @param w_chuPai
	 * @param pdkWidth
	 * @param pdkHeigth
	 * @param cardTopOffset
	 */
	public void configure(double og_screenW, double og_screenH, float minX, float topOffsetProportion,
						  float cardHeight, float h_chuPai, float w_chuPai, float pdkWidth,
						  float pdkHeigth, float cardTopOffset, int[] edgeParams) {
		// virtualHeight receives og_screenW and is the scale factor used in nearly every pixel
		// threshold in this class.
		this.virtualHeight = og_screenW;
		this.virtualWidth = og_screenH;
		this.cropX = minX;
		this.cropY = topOffsetProportion;
		// The field order does not follow the parameter names: cropWidth takes cardHeight,
		// cardHeight takes h_chuPai and cardWidth takes w_chuPai.
		this.cropWidth = cardHeight;
		this.cardHeight = h_chuPai;
		this.cardWidth = w_chuPai;
		this.minWidth = pdkWidth;
		this.minHeight = pdkHeigth;
		this.topOffset = cardTopOffset;
		this.hsvParams = edgeParams;
		// Both helpers read serviceName and virtualHeight, so they must run after the assignments
		// above; computeCutWidth would give 0 if virtualHeight were still 0.
		initOffsets();
		computeCutWidth();
		System.out.println("Th_ddz_cp_spe virH=" + og_screenW + ",cardHeight=" + h_chuPai);

	}

	public void processFrame(Bitmap bitmap, float top_area, float sencond_area, float minx, String leftRight) {
		long startTime = System.currentTimeMillis();
		if (screenMode == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
			bitmap = imageCropper.cropRectSafe(bitmap, blackArea[0], 0, blackArea[3], bitmap.getHeight());
		}


		if (serviceName.contains("Child_BfedyDdzService")) {
			// Trims a fixed right margin scaled by virtualWidth, for example 135 × 2.0 = 270
			// columns.
			bitmap = imageCropper.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - virtualWidth * 135), bitmap.getHeight());
		} else if (serviceName.contains("Child_Bfly_DdzService")) {
			bitmap = imageCropper.cropRect(bitmap, 0, 0, (int) (bitmap.getWidth() - virtualWidth * 130), bitmap.getHeight());
		}
		Bitmap outBit = imageCropper.cropByRatio(bitmap, minx, top_area, 0, sencond_area);
		Mat src = MatBitmapConverter.toMat(outBit);
		Mat hsv = new Mat();

		// Only the out mode fills hsv; for any other mode hsv stays empty and detectCards is
		// skipped.
		if (leftRight.equals("out")) {  //出牌区域
			// 调用HSV处理
			opencvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), hsv.getNativeObjAddr(),
					hsvParams[0], hsvParams[1], hsvParams[2],
					hsvParams[3], hsvParams[4], hsvParams[5], hsvParams[6], 2000);
		}

		// detectCards releases hsv and recycles outBit itself.
		if (hsv.cols() > 0 && hsv.rows() > 0) {
			detectCards(hsv, outBit, leftRight);
		}
		outBit.recycle();
		src.release();
	}

	public void detectCards(Mat hsv, Bitmap bitmap, String leftRight) {
		try {
			long startTime = System.currentTimeMillis();

			Mat rgb = new Mat();
			Utils.bitmapToMat(bitmap, rgb);

			// 轮廓检测
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();

			// RETR_EXTERNAL keeps only outer contours, so the symbols inside a card do not count
			// as separate contours.
			Imgproc.findContours(hsv, contours, hierarchy,
					Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			// 处理每个轮廓
			if (contours.size() > 0) {
				int count = 0;
				for (MatOfPoint contour : contours) {
					count++;
					Moments moments = Imgproc.moments(contour);
					// m00 is the contour area in pixels; smaller blobs are treated as noise.
					if (moments.m00 > 1300) {

						// The contour centroid x is used below to pick left, right or pop.
						int centroidX = (int) (moments.m10 / moments.m00);
						double m01 = moments.m01;
						double m00 = moments.m00;

						// count is one ahead of the current index, so this is the bounding box of
						// the current contour.
						Rect rect = Imgproc.boundingRect(contours.get(count - 1));
						if (leftRight.equals("out")) {  //出牌区域
							// A first, coarse size gate; a box passes the next step if it fits the
							// service's own window or exceeds the configured minWidth and
							// minHeight.
							if (rect.width > virtualHeight * 50.0 && rect.height > virtualHeight * 65.0) {

								boolean expression = rect.width > virtualHeight * minWidth && rect.height > virtualHeight * minHeight;
								if (serviceName.contains("Child_BflyqpDdzService")) {
									expression = (rect.width > virtualHeight * 70.0 && rect.height > virtualHeight * 85.0	&& rect.height < virtualHeight * 155.0) || expression;
								} else if (serviceName.contains("Child_BfDdzService")) {
									expression = (rect.width > virtualHeight * 60.0 && rect.height > virtualHeight * 75.0	&& rect.height < virtualHeight * 105.0) || expression;
								} else if (serviceName.contains("Child_BfedyDdz")) {
									expression = (rect.width > virtualHeight * 70.0 && rect.height > virtualHeight * 100.0	&& rect.height < virtualHeight * 140.0) || expression;
								} else if (serviceName.contains("Child_BfedyEdyService")) {
									expression = (rect.width > virtualHeight * 80.0 && rect.height > virtualHeight * 110.0	&& rect.height < virtualHeight * 142.0) || expression;
								} else if (serviceName.contains("Child_Bfedy2Ddz")) {
									expression = (rect.width > virtualHeight * 70.0 && rect.height > virtualHeight * 100.0	&& rect.height < virtualHeight * 140.0) || expression;
								} else if (serviceName.contains("Child_Bfly_")) {
									expression = (rect.width > virtualHeight * 70.0 && rect.height > virtualHeight * 100.0	&& rect.height < virtualHeight * 140.0) || expression;
								} else {
									// For example, with virtualHeight 1.5 the default window needs
									// a width above 127.5 and a height between 171 and 240.
									expression = (rect.width > virtualHeight * 85.0 && rect.height > virtualHeight * 114.0	&& rect.height < virtualHeight * 160.0) || expression;
								}
								if (expression) {
									int hcut = (int) (verticalInset * virtualHeight);
									int wcut = (int) (sideOffset * virtualHeight);
									// Only the left and top edges are trimmed, because the width
									// and height shrink by the same amount as the origin moves;
									// with sideOffset 2 and virtualHeight 2 the box moves 4
									// columns right and loses 4 columns.
									Rect cardRect = new Rect(rect.x + wcut,
											rect.y + hcut,
											rect.width - wcut, rect.height - hcut);
									Mat outCard = new Mat(rgb, cardRect);
									Mat mat = new Mat(hsv, cardRect);
									int maxWidth = (int) (cardWidth * 5.0F * virtualHeight);

									String direction;
									// Side is chosen by centroid position. With 900 columns,
									// centroidX>500 is right, centroidX<375 is left, and anything between is
									// pop, used only when popEnabled.
									if (centroidX > hsv.cols() / 1.8) {
										// For this one service, a box narrower than five cards
										// that touches the top edge is dropped.
										expression = serviceName.contains("Child_Bfly_DdzService") && rect.width < maxWidth && rect.y == 0;
										if (!expression) {
											direction = "right";
											collectFrame(outCard, direction, mat);
										}
									} else if (centroidX < hsv.cols() / 2.4) {
										expression = serviceName.contains("Child_Bfly_DdzService") && rect.width < maxWidth && rect.y == 0;
										if (!expression) {
											direction = "left";
											collectFrame(outCard, direction, mat);
										}
									} else {
										if (popEnabled) {
											direction = "pop";
											collectFrame(outCard, direction, mat);
										}
									}

									outCard.release();
								}
							}
						}

					}
				}

			}

			rgb.release();
			hierarchy.release();
			hsv.release();
			comparator.recycleBitmap(bitmap);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public void collectFrame(Mat outCard, String s, Mat outHsv) {

		int w = outCard.cols();
		// Cuts cutWidth columns off the right, but only when more than 10 columns would remain;
		// for example, with cutWidth 90 a 300-column card keeps 210.
		if (cutWidth > 0 && w - cutWidth > 10) {
			boolean expression = serviceName.contains("Child_Wl") && outCard.cols() < virtualHeight * 100;
			if (!expression) {
				if (serviceName.equals("Child_XdqpDdzService")) {
					int id = (outCard.cols() > virtualHeight * 400 && virtualHeight == virtualWidth) ? 20 : 45;
					// This assigns the field, so the new width also applies to later calls and to
					// the top_cut_offset passed to cropSecondRow.
					cutWidth = (int) (id * virtualHeight);
				}
				Rect rect = new Rect(0, 0, w - cutWidth, outCard.rows());
				outCard = new Mat(outCard, rect);
				outHsv = new Mat(outHsv, rect);
			}
		}

		Bitmap result = MatBitmapConverter.toBitmapRgb565(outCard);
		Bitmap mat = MatBitmapConverter.toBitmapRgb565(outHsv);
		// similar stays 0 when a side has no reference yet, so the first crop for a side is stored
		// but never queued.
		double similar = 0;
		if (result.getWidth() > 10) {
			if (s.equals("left")) {
				if (leftFrame != null) {
					similar = comparator.similarityExact(result, leftFrame);
					// A crop below the threshold becomes the new reference and its count restarts
					// at 0; a match increases the count.
					if (similar < similarThreshold) {
						leftFrame = result;
						leftRepeat = 0;
					} else {
						leftRepeat += 1;
					}
				} else {
					leftFrame = result;
					leftRepeat = 0;
				}
			}
			if (s.equals("right")) {
				if (rightFrame != null) {
					similar = comparator.similarityExact(result, rightFrame);
					if (similar < similarThreshold) {
						rightFrame = result;
						rightRepeat = 0;
					} else {
						rightRepeat += 1;
					}
				} else {
					rightFrame = result;
					rightRepeat = 0;
				}
			}
			if (s.equals("pop")) {
				if (popFrame != null) {
					similar = comparator.similarityExact(result, popFrame);
					if (similar < similarThreshold) {
						popFrame = result;
						popRepeat = 0;
					} else {
						popRepeat += 1;				
					}
				} else {
					popFrame = result;
					popRepeat = 0;
				}
			}

			if (similar > 0.8) {
				// defaultSpan is passed as the anchor argument for the edge searches.
				result = cropSecondRow(result, (int) ((minHeight + 5) * virtualHeight), defaultSpan, mat, cutWidth, s);

				if (result != null) {		
					// A crop is queued only while its count is between 2 and 19. The third
					// identical crop in a row is the first one queued, and up to 18 copies follow
					// before the side goes quiet until the image changes.
					if (s.equals("left") && leftRepeat < 20 && leftRepeat > 1) {
						leftQueue.offer(result);
					}
					if (s.equals("right") && rightRepeat < 20 && rightRepeat > 1) {
						rightQueue.offer(result);
					}
					if (s.equals("pop") && popRepeat < 20 && popRepeat > 1) {
						popQueue.offer(result);
					}
				} else {
					System.out.println("出牌为空");
				}
			}
			mat.recycle();
		}
	}

	protected void computeCutWidth() {
		// The default is 45 units; with virtualHeight 1.5 that gives 67 columns, and the value for
		// the Child_bflnyxDdz match gives 90.
		double cut_width = 45;
		if (serviceName.contains("Child_BflyqpDdz")) {
			cut_width = 45;
		} else if (serviceName.contains("Child_bflnyxDdz")) {
			cut_width = 60;
		} else if (serviceName.equals("Child_BfDdzService")) {
			cut_width = 32;
		} else if (serviceName.contains("Child_Bfedy2")) {
			cut_width = 40;
		}
		this.cutWidth = (int) (cut_width * virtualHeight);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

		try {
			while (landscape) {

				long st = System.currentTimeMillis();
				// The 35 ms pause keeps the loop from spinning while the queue is empty.
				Thread.sleep(35);

				if (frameQueue.size() > 0) {
					synchronized (frameQueue) {
						if (frameQueue.size() > 0) {
							// peek is used rather than poll, so the bitmap stays queued while it
							// is processed and is removed and recycled only afterwards, even if
							// processFrame throws.
							Bitmap values = frameQueue.peek();						
							try {
								processFrame(values, this.cropY, cropWidth, cropX, "out");
							} catch (RuntimeException frameEx) {
								frameEx.printStackTrace();
							}
							frameQueue.poll();
							comparator.recycleBitmap(values);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("ReadThread：" + ex);
			ex.printStackTrace();
		}

	}

	public void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
		// This call also reloads blackArea, so it should be made after the app has filled
		// MyApp.valuesX.
		blackArea = MyApp.valuesX;
		Log.e(threadName, "isLandscape=" + isLandscape + ",black_area=" + blackArea[0]);

	}

}
