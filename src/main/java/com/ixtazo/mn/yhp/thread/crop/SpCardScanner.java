/*
 * Polls four shared bitmap queues in a loop and crops each frame to a screen area given as ratios.
 * A native HSV routine turns the crop into a mask, and the code finds outer contours whose
 * bounding boxes are tested against sizes scaled by virH. A matching contour can yield a trimmed
 * card strip, which is converted to RGB565 and offered to an output queue. It can instead fire a
 * side or service action on the bridge, or switch spState, which picks the type of the next
 * hand-area scan. applyScreenConfig must run first, since run skips all work while virH is 0, and
 * run only loops while landscape is true.
 */
package com.ixtazo.mn.yhp.thread.crop;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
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
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpCardScanner implements Runnable {
	private ImageComparator sharedState;
	/**
	 * Hand-area input frames; each is scanned as "spcard", then polled and recycled in run.
	 */
	private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
	/**
	 * Output for hand crops; enqueueCrop lets it grow to about 20 entries before clearing it.
	 */
	private static Queue<Bitmap> spcardOutQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> popSpQueue = BitmapQueues.popSpQueue;
	private static Queue<Bitmap> popSpOutQueue = BitmapQueues.partnerHandQueue;
	
	private static Queue<Bitmap> bobQueue = BitmapQueues.havespQueue;

	/**
	 * Type used for the hand-area scan of dipai and havesp frames; findCardRegions switches it
	 * between "Havesp" and "spcard".
	 */
	private String spState = "Havesp";
	/**
	 * Counts wide Havesp contours; reset to 0 when a frame with contours starts while checkState
	 * is false.
	 */
	private int spHaveNum = 0;
	private int popSpWidth;
	/**
	 * Width of the last hand contour; a Havesp box must exceed it by more than 20 * virH to set
	 * spOff.
	 */
	private int cardWidth;
	private int dipaiNum = 0;
	private String eqStr = "";
	private String checkStr = "";
	private int spHeightNum = 0;
	/**
	 * Only read here, so the vertical offset virH * virHNum2 of the spcard crop is 0.
	 */
	private int virHNum2 = 0;
	private int cardWidth1 = 0;
	private int leftStart = 1;
	private boolean landscape = false;
	private String tag = "截取手牌与王炸区域线程";
	private CopencvUtil cvUtil;
	private BitmapEdgeScanner imageCropper;

	private CardBean screenParams;

	private int popSpLstNum;

	/**
	 * Latch set when a Havesp box widens; cleared when spState turns to "spcard".
	 */
	private boolean spOff = false;

	/**
	 * Scale factor from bmpInfo[2]; every pixel threshold is multiplied by it, and it is 0 until
	 * applyScreenConfig runs.
	 */
	private double virH;

	private GameServiceBridge gameActions;

	private int top = 1;

	private String servicename = "";

	/**
	 * The service's simple name sets the popSp crop offsets: Child_FhMkService gets leftStart 0
	 * and top 2, Child_NbMkService gets leftStart 0, and any other keeps 1 and 1.
	 */
	public SpCardScanner(Context conText, Service service) {
		gameActions = new GameServiceBridge(conText, service);
		this.servicename = ServiceStopper2.getContextSimpleName(conText);
		this.cvUtil = new CopencvUtil();
		this.sharedState = new ImageComparator();
		this.screenParams = new CardBean();
		this.imageCropper = new BitmapEdgeScanner();
		if (servicename.equals("Child_FhMkService")) {
			leftStart = 0;
			top = 2;
		} else if (servicename.equals("Child_NbMkService")) {
			leftStart = 0;
		}
	}

	/**
	 * Types containing "sp" are cut with cropByRatio, BOB and dipai with cropByRatioAlt. The
	 * native HSV call takes mode 1 for spcard, mode 2 for popSp and Havesp, and no mode for BOB
	 * and dipai.
	 */
	public void detectCards(Bitmap bitmap, float yStart, float yEnd,
			float xStart, float xEnd, String type) {

		Bitmap cropped;
		System.currentTimeMillis();
		if (type.contains("sp")) {
			cropped = imageCropper.cropByRatio(bitmap, xStart, yStart, xEnd, yEnd);
		} else {
			cropped = imageCropper.cropByRatioAlt(bitmap, xStart, yStart, xEnd, yEnd);
		}
		Mat mat = MatBitmapConverter.toMat(cropped);
		Mat mat1 = new Mat();
		
		if (type.equals("BOB")) {
			cvUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
		} else if (type.equals("spcard")) {
			cvUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 1);
		} else if (type.equals("popSp") || type.equals("Havesp")) {
			cvUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr(), 2);
		} else if (type.equals("dipai")) {
			cvUtil.jniImageHsvSp(mat.getNativeObjAddr(), mat1.getNativeObjAddr());
			Log.e("TAG", "找底牌");
		}

		// Any other type leaves mat1 empty, so no contour search happens.
		if (mat1.cols() > 0 && mat1.rows() > 0) {
			// 通过匹配找到的区域查找主牌的区域，并且将牌区域截取出来
			findCardRegions(mat1, cropped, type);
		}

		cropped.recycle();
		mat.release();
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag, "isLandscape=" + landscape);
	}

	/**
	 * Partner-area values load only when playerInfo[2] is 1; otherwise popSpWidth and popSpLstNum
	 * keep their earlier values.
	 */
	public void applyScreenConfig(TableLayoutConfig setting) {

		screenParams.copyFrom(setting);
		virH = screenParams.getBmpInfo()[2];
		// 手牌xy方向冗余坐标
		cardWidth1 = ((int) screenParams.getSpArea()[4]);
		spHeightNum = ((int) screenParams.getSpArea()[6]);
		if (screenParams.getPlayerInfo()[2] == 1) {
			popSpWidth = ((int) screenParams.getPopArea()[4]);
			popSpLstNum = ((int) screenParams.getPopArea()[6]);
		}
		MyApp.scale = virH;
		Log.e("virH", "" + virH);
	}

	/**
	 * The contour area is the moment m00, and contours of 300 or less are ignored. The counter a
	 * follows the loop, so a - 1 is the index of the current contour.
	 */
	public void findCardRegions(Mat mat2, Bitmap src, String type) {

		try {
			System.currentTimeMillis();

			Mat src2 = new Mat();

			Utils.bitmapToMat(src, src2);
			// 创建用于存储轮廓的 MatOfPoint 列表
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			// 创建一个矩阵用于存储轮廓的层级信息
			Mat hierarchy = new Mat();
			// 查找轮廓
			Imgproc.findContours(mat2, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				boolean opt = gameActions.checkState();
				if (!opt) {
					spHaveNum = 0;
				}

				int a = 0;
				// 遍历每一个轮廓
				for (MatOfPoint matPo : contours) {
					// 计算轮廓面积
					a++;
					Moments contourRect_K = Imgproc.moments(matPo);

					double contourArea = contourRect_K.m00;
					if (contourArea > 300) {
						// 获取边界矩形
						Rect boundingRect = Imgproc.boundingRect(contours.get(a - 1));
						// For a BOB box, with virH 1.5 and an 800-column mask, the box needs width
						// above 90 and height above 60. An x of 500 is past the midpoint of 400,
						// so "right" is sent.
						if (type.equals("BOB") && contourArea > 1380) {

							if (boundingRect.width > virH * 60 && boundingRect.height > virH * 40) {

								if (boundingRect.x > mat2.cols() / 2) {
									gameActions.dispatchDealText("right", "EE");
								} else {
									gameActions.dispatchDealText("left", "EE");
								}
							}
						} else {
							// A hand box needs area above 2000 and must span more than half the
							// mask. It is cropped only if it is also wider than cardWidth1 * virH
							// and taller than 50 * virH.
							if (type.equals("spcard") && contourArea > 2000 && boundingRect.width > mat2.cols() / 2) {
								if (boundingRect.width > virH * cardWidth1
										&& boundingRect.width <= mat2.cols() && boundingRect.height > virH * 50
										&& boundingRect.height <= mat2.rows()) {
									int nx = (int) (virH * virHNum2);
									// With virH 1.5 this is 2 * (int) 3.0 = 6, so the crop starts
									// 6 px in from the left edge.
									int xShift = 2 * (int) (virH * 2);

									Rect rect = null;
									// A set spHeightNum fixes the crop height at spHeightNum *
									// virH and trims xShift from both sides; otherwise only the
									// left is trimmed and the full height is kept.
									if (spHeightNum != 0) {
										rect = new Rect(boundingRect.x + xShift, boundingRect.y + nx,
												boundingRect.width - xShift * 2, (int) (spHeightNum * virH));
									} else {
										rect = new Rect(boundingRect.x + xShift, boundingRect.y + nx,
												boundingRect.width - xShift, boundingRect.height - nx);
									}
									Mat mat = new Mat(src2, rect);
									enqueueCrop(mat, "spcard");
								} else {
									spState = "Havesp";
								}

								// While the bridge reports the state and no Havesp box was
								// counted, the next scan goes back to "Havesp".
								if (spHaveNum == 0 && gameActions.checkState()) {
									spState = "Havesp";
								}
								cardWidth = boundingRect.width;
							} else {
								// Wide Havesp boxes are counted. When checkState is true, spState
								// turns to "spcard" once a widening has latched spOff and the box
								// exceeds cardWidth1 * virH; for example, cardWidth 400 at virH
								// 1.5 needs a width above 430 to latch. When checkState is false,
								// it switches at once.
								if (type.equals("Havesp") && boundingRect.width > virH * 60) {
									spHaveNum++;
									if (gameActions.checkState()) {
										if (boundingRect.width > cardWidth + (virH * 20)) {
											spOff = true;
										}
										if (spOff) {
											if (boundingRect.width > virH * cardWidth1) {
												spState = "spcard";
												spOff = false;
											}
										}
									} else {
										spState = "spcard";
										spOff = false;
									}

									cardWidth = boundingRect.width;
								} else {
									// 通过边框图像获取底牌
									if (type.equals("dipai")) {
										// Every dipai contour above 300 increments dipaiNum, but
										// only a box within these scaled bounds enables the
										// service.
										if (boundingRect.width >= virH * 25 && boundingRect.width < mat2.cols()
												&& boundingRect.height >= virH * 34 && boundingRect.height <= mat2.rows()) {
											dipaiNum++;
											gameActions.enableService();
											Log.e("获取底牌", "getdp=" + dipaiNum + "，" + "w=" + virH * 25 + "，" + "h="
													+ virH * 35);
										} else {
											dipaiNum++;
										}
									} else {
										// Partner boxes must pass both the raw popArea[4] width
										// and popSpWidth * virH, and fit inside the mask.
										if (type.equals("popSp") && boundingRect.width > screenParams.getPopArea()[4]
												&& boundingRect.width > popSpWidth * virH
												&& boundingRect.width <= mat2.cols() && boundingRect.height > virH * 40
												&& boundingRect.height <= mat2.rows()) {

											// top insets both sides and leftStart offsets the top
											// edge, despite the names; yShift is one row's height
											// and xShift one card's width.
											int nx = top;
											int y = leftStart;
											int yShift = (int) (popSpLstNum * virH);
											int xShift = (int) (screenParams.getCardWidth() * virH);
											// For Child_WxDdzYlService the box must hold two rows
											// of yShift. The second row is one card narrower and
											// shifts right by a card when the box lies in the
											// right half. Both rows go to jniImageCutT, and its
											// output mat_3 is queued.
											if (servicename.equals("Child_WxDdzYlService")) {
												if (boundingRect.width > popSpWidth
														&& boundingRect.height > yShift * 2) {
													int i = 0;
													if (boundingRect.x > mat2.cols() / 2) {
														i = xShift;
													}
													Rect rect1 = new Rect(boundingRect.x + nx, boundingRect.y,
															boundingRect.width - nx * 2, yShift);
													Rect rect2 = new Rect(boundingRect.x + nx + i,
															boundingRect.y + yShift,
															boundingRect.width - 2 * nx - xShift, yShift);
													Mat mat_1 = new Mat(src2, rect1);
													Mat mat_2 = new Mat(src2, rect2);
													Mat mat_3 = new Mat();
													cvUtil.jniImageCutT(mat_1.getNativeObjAddr(), mat_2.getNativeObjAddr(), mat_3.getNativeObjAddr());
													enqueueCrop(mat_3, "popSp");
												}
											} else {
												Rect rect = null;
												// With popSpLstNum set, the height is one row;
												// otherwise it is the box height minus the top
												// offset.
												if (popSpLstNum != 0) {
													rect = new Rect(boundingRect.x + nx, boundingRect.y + y,
															boundingRect.width - nx * 2, (int) (yShift));
												} else {
													rect = new Rect(boundingRect.x + nx, boundingRect.y + y,
															boundingRect.width - nx, boundingRect.height - y);
												}
												Mat mat = new Mat(src2, rect);
												enqueueCrop(mat, "popSp");
											}
										}
									}

								}
							}
						}
					}
				}

				if (type.equals("Havesp") || type.equals("spcard")) {
					if (type.equals("Havesp") && a == 0) {
						cardWidth = 0;
					}
					// The status string is rebuilt every hand scan, and eqStr is only overwritten
					// when it changes.
					checkStr = "Check_SP：," + "Ishavesp=" + spState + "，SP_STA=" + gameActions.checkState();

					if (!checkStr.equals(eqStr)) {

						eqStr = checkStr;
					}
				}
			} else if (type.equals("Havesp")) {
				// A Havesp frame with no contours resets the width, so the next widening test
				// compares against 0.
				cardWidth = 0;
			}
			src2.release();
			hierarchy.release();
			mat2.release();
			gameActions.recycleBitmap(src);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 按类型把截取的牌区域放入对应队列
	public void enqueueCrop(Mat mat, String type) {
		Mat mat2 = null;
		// Trims 46 * virH columns off the right for that service name or for wide crops. Example:
		// virH 1 and cardWidth1 600 give a limit of 680, so a 700-wide crop keeps 654 columns.
		if (servicename.contains("child_QqHlddzService") || mat.cols() > (cardWidth1 + 80) * virH) {
			// 裁掉右侧区域
			int sideWidth = (int) (virH * 46);
			int leftWidth = mat.cols() - sideWidth;
			Rect rect = new Rect(0, 0, leftWidth, mat.rows());
			mat2 = new Mat(mat, rect);
		} else {
			mat2 = mat;
		}

		Bitmap bmp = MatBitmapConverter.toBitmapRgb565(mat2);

		// Only crops wider than 550 * virH are queued: spcard to the self queue while it holds at
		// most 20, popSp to the partner queue. Other types are dropped.
		if (bmp.getWidth() > virH * 550) {
			if (bmp != null) {
				Queue<Bitmap> queue = null;
				if (type.equals("spcard")) {
					if (spcardOutQueue.size() <= 20) {
						queue = spcardOutQueue;
					} else {
						// On overflow, both the hand input and output queues are emptied and this
						// crop is discarded.
						spcardQueue.clear();
						spcardOutQueue.clear();
						return;
					}
				} else if (type.equals("popSp")) {
					queue = popSpOutQueue;
				} else {
					return;
				}
				queue.offer(bmp);
			}
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());

		// landscape is checked each pass, so setLandscape(false) ends the thread after the current
		// pass.
		while (landscape) {
			try {
				System.currentTimeMillis();
				Thread.sleep(38);
				if (virH != 0) {

					Bitmap bitmap;
					// Size is checked again under the lock. Each frame is peeked, then polled and
					// recycled in finally, so a failing detection still removes it.
					if (spcardQueue.size() > 0) {
						synchronized (spcardQueue) {
							if (spcardQueue.size() > 0) {
								bitmap = spcardQueue.peek();
								if (bitmap != null) {
									try {
										// Area arrays pass indices 1 and 3 to the y parameters and
										// 0 and 2 to the x parameters.
										detectCards(bitmap, screenParams.getSpArea()[1], screenParams.getSpArea()[3],
												screenParams.getSpArea()[0], screenParams.getSpArea()[2], "spcard");
									} finally {
										spcardQueue.poll();
										gameActions.recycleBitmap(bitmap);
									}
								}else{
									Log.e("queue_sp", "bitmap is null");
								}
							}
						}
					}
					if (popSpQueue.size() > 0) {
						synchronized (popSpQueue) {
							if (popSpQueue.size() > 0) {
								bitmap = popSpQueue.peek();
								try {
									detectCards(bitmap, screenParams.getPopArea()[1], screenParams.getPopArea()[3],
											screenParams.getPopArea()[0], screenParams.getPopArea()[2], "popSp");
								} finally {
									popSpQueue.poll();
									gameActions.recycleBitmap(bitmap);
								}
							}
						}
					}

					if (dipaiQueue.size() > 0) {
						synchronized (dipaiQueue) {
							if (dipaiQueue.size() > 0) {

								bitmap = dipaiQueue.peek();
								try {
									// A dipai frame is scanned twice: the bottom-card area, then
									// the hand area with the current spState.
									detectCards(bitmap, screenParams.getDpArea()[1], screenParams.getDpArea()[3],
											screenParams.getDpArea()[0], screenParams.getDpArea()[2], "dipai");
									detectCards(bitmap, screenParams.getSpArea()[1], screenParams.getSpArea()[3],
											screenParams.getSpArea()[0], screenParams.getSpArea()[2], spState);
								} finally {
									dipaiQueue.poll();
									gameActions.recycleBitmap(bitmap);
								}

							}
						}
					}

					// 获取BOB队列，以通过BOB文字获取出牌区域
					if (bobQueue.size() > 0) {
						synchronized (bobQueue) {
							if (bobQueue.size() > 0) {
								bitmap = bobQueue.peek();
								try {
									// The out-area BOB scan runs only while the bridge is not
									// ready and cardInfo[1] is 1; the hand area is scanned either
									// way.
									if (!gameActions.isReady() && screenParams.getCardInfo()[1] == 1) {
										detectCards(bitmap, screenParams.getOutArea()[1], screenParams.getOutArea()[3],
												screenParams.getOutArea()[0], screenParams.getOutArea()[2], "BOB");
									}
									detectCards(bitmap, screenParams.getSpArea()[1], screenParams.getSpArea()[3],
											screenParams.getSpArea()[0], screenParams.getSpArea()[2], spState);
								} finally {
									bobQueue.poll();
									gameActions.recycleBitmap(bitmap);
								}
								
							}
						}
					}
				} else {
					// Without a configured scale, the pass only logs and sleeps again.
					Log.e("没有获取到值", "virH=" + virH + "," + screenParams.getOutArea()[1] + ","
							+ screenParams.getServiceName());

				}
			} catch (Exception e) {
				// Exceptions are printed and the loop keeps running.
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}
}
