/*
 * Runs a polling loop that takes screenshots from shared static queues, crops fractional regions
 * from them, turns each crop into a binary mask with native calls, and reads the outer contours
 * for size and position. run() drains four queues each cycle and calls processSpRegion, which
 * crops, optionally recolors and checks for black borders, picks a threshold variant by region
 * type and service name, then passes the mask to detectCards. detectCards updates spState,
 * popoutState and counters, and sends hand or played-card crops to dispatchImage, which trims them
 * and feeds cardQueue (through cacheCardFrame) or popOutQueue. setLandscape(true) must precede
 * run() or the loop exits at once, and updateScreenInfo must set a nonzero scale before any frame
 * is processed.
 */
package com.ixtazo.mn.yhp.capture7;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ColorRowScanner;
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

public class SpFrameProcessor implements Runnable {

	/**
	 * Its isReady() gates resets: while it reports false, detectCards clears the hand counters and
	 * popoutState, and detectBlackBorder rearms its one-shot check.
	 */
	private GameServiceBridge spStateTracker;

	/**
	 * Static queues are shared with the producers through BitmapQueues; run() locks each queue
	 * while it peeks, processes and polls, so the head is removed only after processing.
	 */
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;// 取手牌/底牌区域队列
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;// 手牌队列
	private static Queue<Bitmap> popSpQueue = BitmapQueues.popSpQueue;// 出牌区域队列
	private static Queue<Bitmap> popOutQueue = BitmapQueues.popQueue;// 保存出牌队列
	private static Queue<Bitmap> cardQueue = BitmapQueues.cardQueue;// 保存原始手牌队列
	private static Queue<Bitmap> bobQueue = BitmapQueues.havespQueue;// 找桌面底牌队列

	/**
	 * A value of 0 means the black-border check is still due; it becomes 1 after one check and
	 * returns to 0 when the tracker is not ready.
	 */
	protected int blackCheckCount = 0;

	private String logTag = "截取手牌与王炸区域线程";
	private Bitmap lastFrame = null;// 上一帧手牌图
	private int sameFrameCount = 0;// 相同识别图片计数器
	/**
	 * A similarity at or above this value counts a frame as a repeat of the previous one in
	 * cacheCardFrame.
	 */
	private double similarityThreshold = 0.9999;

	private String serviceName = "";

	private boolean landscape = false;
	private CardRecognizer bitmapFilter = new CardRecognizer();
	private ImageComparator similarityChecker = new ImageComparator();
	private CardBean spSettings = new CardBean();

	/**
	 * Top crop depth for the hand box, in unscaled units multiplied by scale; it is set to 4 only
	 * on the recolor branch and is never reset.
	 */
	private int yOffset = 0;
	/**
	 * Region type used for the hand-area pass on the dipai and BOB queues; "Havesp" only tests for
	 * a hand, while "spcard" crops and dispatches it.
	 */
	private String spState = "Havesp";
	private int spCount = 0;// 手牌区域截取次数
	private double scale = 0;
	private boolean cardPending = false;// 手牌识别完成状态
	private int skipCount = 0;
	private String lastCheckState = "";
	private String checkMessage = "";
	/**
	 * Widths below are unscaled layout values and are multiplied by scale wherever they are
	 * compared with pixel sizes.
	 */
	private int cardWidthBase = 0;
	private int cardCropWidth = 0;
	private int lastCardWidth = 0;
	private int popSpWidth = 0;
	private int popSpCropWidth = 0;
	/**
	 * Top and side crop, in pixels, for the played-card box: 1 and 1 by default, 0 and 2 for one
	 * service.
	 */
	private int cropModeX = 1;
	private int cropModeY = 1;
	private int screenMode = 0;

	private int[] hsvRange = new int[6];
	/**
	 * 0 until a popout contour is seen, then 1 or 2 depending on its vertical position; run() uses
	 * it to choose the region for one service.
	 */
	private int popoutState = 0;// 王炸翻转状态
	private float screenWidthRef = 0;

	private ColorRowScanner colorBoundFinder = new ColorRowScanner();

	private BitmapEdgeScanner bitmapCropper = new BitmapEdgeScanner();

	private CopencvUtil opencvUtil = new CopencvUtil();

	// 构造函数
	public SpFrameProcessor(Context mContext, Service service) {
		this.spStateTracker = new GameServiceBridge(mContext, service);
		this.serviceName = ServiceStopper2.getContextSimpleName(mContext);
		// A stored value of 1 turns on detectBlackBorder for the hand regions in processSpRegion.
		this.screenMode = UpdatePrefs.getOpenBlack(mContext);
		if (serviceName.equals("Child_FhMkService")) {
			this.cropModeX = 0;
			this.cropModeY = 2;
		}
		initHsvRange();
	}

	/**
	 * 初始化手牌参数，每个游戏不一样
	 */
	public void initHsvRange() {

		// Only the band passed as the third and fifth values differs between the two services.
		if (serviceName.equals("Child_TrxxylSrDdzService")) {
			hsvRange = new int[] { 0, 0, 160, 180, 35, 255 };
		} else {
			hsvRange = new int[] { 0, 0, 170, 180, 30, 255 };
		}
	}

	/**
	 * 读取手牌区域
	 *
	 * @param srcBitmap  原始截图
	 * @param top        顶部比例
	 * @param bottom     底部比例
	 * @param left       左边比例
	 * @param right      右边比例
	 * @param regionType 区域类型，如手牌、底牌、出牌
	 */
	public void processSpRegion(Bitmap srcBitmap, float top, float bottom, float left, float right, String regionType) {

		System.currentTimeMillis();
		Bitmap afterBitmap;
		// 手牌区剪裁
		if (regionType.contains("sp")) {
			afterBitmap = bitmapCropper.cropByRatio(srcBitmap, left, top, right, bottom);
		} else {
			afterBitmap = bitmapCropper.cropByRatioAlt(srcBitmap, left, top, right, bottom);
		}
		Mat srcMat = new Mat();
		if (serviceName.contains("Child_HlmjDdzSirService") && regionType.contains("sp")) {
			// 图片调色
			srcMat = MatBitmapConverter.toMat(bitmapFilter.adjustBitmapColor(afterBitmap, 1f, 7f, 3f));
			yOffset = 4;
		} else {
			srcMat = MatBitmapConverter.toMat(afterBitmap);
		}
		if (screenMode == 1) {
			detectBlackBorder(srcMat, regionType);
		}
		Mat gray = new Mat();
		// The native call writes the mask into gray through the native addresses; a region type
		// matching no branch leaves gray empty, and the size check below then skips detection.
		if (regionType.equals("BOB")) {
			opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
		} else if (regionType.equals("spcard")) {
			if (serviceName.equals("Child_WzcySkService") || serviceName.equals("Child_WzcyHkService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 1);
			} else {
				if (serviceName.contains("Child_HlmjDdz")) {
					opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2, 11, 40000);
				} else {
					if (serviceName.equals("Child_HggameSkService") || serviceName.equals("Child_HggameMkService")
							|| serviceName.contains("Child_Hggame")) {
						opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 2);
					} else if (serviceName.equals("Child_TrxxylSrDdzService")) {
						opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 2);
					} else {
						opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1);
					}
				}
			}
		} else if (regionType.equals("popSp")) {
			if (serviceName.equals("Child_WzcySkService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2, 1);
			} else if (serviceName.equals("Child_HggameMkService") || serviceName.contains("Child_Hggame")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 2);
			} else {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2);
			}
		} else if (regionType.equals("popout")) {
			opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
		} else if (regionType.equals("Havesp")) {
			if (serviceName.equals("Child_WzcySkService") || serviceName.equals("Child_WzcyHkService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2, 1);
			} else {
				if (serviceName.equals("Child_HlmjDdzSirService")) {
					opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2, 1, 60000);
				} else {
					if (serviceName.equals("Child_TrxxylSrDdzService") || serviceName.equals("Child_HggameSkService")
							|| serviceName.equals("Child_HggameMkService") || serviceName.contains("Child_Hggame")) {
						opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 2);
					} else {
						opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr(), 2);
					}
				}
			}
		} else if (regionType.equals("dipai")) {
			if (serviceName.equals("Child_TrxxylSrDdzService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
			} else if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
			} else if (serviceName.contains("Child_Hlmj")) {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
			} else {
				opencvUtil.jniImageHsvSp(srcMat.getNativeObjAddr(), gray.getNativeObjAddr());
			}
		}
		// detectCards runs only when gray.cols() and gray.rows() are both positive.
		if (gray.cols() > 0 && gray.rows() > 0) {
			detectCards(gray, afterBitmap, regionType);
		}
		// detectCards works on its own Mat copy of the crop and releases the mask itself, so only
		// the crop and its source Mat are freed here.
		afterBitmap.recycle();
		srcMat.release();
	}

	/**
	 * 手牌图片缓存，跳过连续重复的帧
	 *
	 * @param screenshot 手牌区域图
	 * @param target     用于比较相似度的图
	 */
	public void cacheCardFrame(Bitmap screenshot, Bitmap target) {

		// The first frame only seeds lastFrame; similarity stays 0, so it is never queued.
		double similarity = 0;
		try {
			if (target != null) {
				if (lastFrame == null) {
					lastFrame = target;
					sameFrameCount = 0;
				} else {
					// 重复图片检测
					similarity = similarityChecker.similarityExact(target, lastFrame);
					lastFrame = target;
					// Example: six identical frames in a row raise the counter to 1 through 6, and
					// the sixth repeat is dropped by the check below; a frame scoring 0.95 resets
					// the counter to 0 and is kept.
					if (similarity < similarityThreshold) {
						sameFrameCount = 0;
					} else {
						sameFrameCount++;
					}
				}
				// 相似度大于0.9且连续相同次数小于6时保留
				if (similarity > 0.9 && sameFrameCount < 6 && screenshot.getWidth() > cardWidthBase - 50) {
					// Once the queue holds more than 20 frames it is emptied, and the current
					// frame is not added on that call.
					if (cardQueue.size() > 20) {
						cardQueue.clear();
						Log.e("", "已清除," + sameFrameCount);
					} else {
						cardQueue.offer(screenshot);
						Log.e("", "已添加," + sameFrameCount);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateScreenInfo(TableLayoutConfig bean) {
		// The layout arrays are read by fixed index: bmpInfo[2] gives scale, bmpInfo[1] the width
		// reference, and spArea[4] and spArea[6] the base width and crop height.
		spSettings.copyFrom(bean);
		scale = spSettings.getBmpInfo()[2];
		cardWidthBase = (int) spSettings.getSpArea()[4];
		cardCropWidth = (int) spSettings.getSpArea()[6];
		// The played-card widths are refreshed only when playerInfo[2] is 1; otherwise they keep
		// their earlier values.
		if (spSettings.getPlayerInfo()[2] == 1) {
			popSpWidth = (int) spSettings.getPopArea()[4];
			popSpCropWidth = (int) spSettings.getPopArea()[6];
		}
		screenWidthRef = spSettings.getBmpInfo()[1];
		// Scale is also published through the static MyApp.scale for other readers.
		MyApp.scale = scale;
		Log.e("virH", scale + "");
	}

	// 检测手牌、底牌函数
	public void detectCards(Mat binary, Bitmap afterBitmap, String regionType) {
		try {
			// Clearing these while not ready makes the next ready period start its hand detection
			// from scratch.
			if (!spStateTracker.isReady()) {
				spCount = 0;
				cardPending = false;// 手牌识别完成状态
				sameFrameCount = 0;
				popoutState = 0;
			}
			System.currentTimeMillis();
			Mat srcMat = new Mat();
			// A color copy of the crop is made so that rectangles found on the mask can be cut
			// from the color image at the same coordinates.
			Utils.bitmapToMat(afterBitmap, srcMat);

			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				// bc counts the contours visited, so bc - 1 always indexes the contour held in
				// matOfPoint.
				int bc = 0;
				for (MatOfPoint matOfPoint : contours) {// 按区域循环轮廓
					bc++;
					Moments moments = Imgproc.moments(matOfPoint);// 轮廓矩
					// m00 is the contour's area; anything of 300 pixels or less is ignored.
					if (moments.m00 > 300) {
						Rect sitx = Imgproc.boundingRect(contours.get(bc - 1));// 区域边框

						if (regionType.equals("BOB")) {
							if (moments.m00 > 1380) {
								// Example with scale 1.5: a box must exceed 90 by 60 pixels; in an
								// 800-column mask a box at x = 500 reports the right side.
								if (sitx.width > scale * 60 && sitx.height > scale * 40) {
									// The side is chosen by comparing the box's x with half of
									// binary.cols().
									if (sitx.x > binary.cols() / 2) {
										spStateTracker.sendOtherCards("right", "EE");
									} else {
										spStateTracker.sendOtherCards("left", "EE");
									}
								}
								// Any large BOB contour skips the other region branches, whether
								// or not it passed the size test.
								continue;
							}
						}

						// Only a contour wider than half the mask is treated as the hand row.
						if (regionType.equals("spcard") && moments.m00 > 2000) {
							if (sitx.width > binary.cols() / 2) {
								if (sitx.width > cardWidthBase * scale && sitx.width <= binary.cols()
										&& sitx.height > scale * 50 && sitx.height <= binary.rows()) {
									int arg6 = (int) (yOffset * scale);// 上边裁剪深度
									// Example with scale 1.5: (int) 3.0 gives 3, doubled to 6, so
									// the box is shifted 6 pixels right and narrowed by 12 when a
									// crop height is set.
									int margef = (int) (2 * scale) * 2;// 手牌左右边界
									Rect sp = null;
									if (cardCropWidth != 0) {
										sp = new Rect(sitx.x + margef, sitx.y + arg6, sitx.width - margef * 2,
												(int) (cardCropWidth * scale));// 只识别牌高度
									} else {
										sp = new Rect(sitx.x + margef, sitx.y + arg6, sitx.width - margef, sitx.height - arg6);
									}
									// 取原图手牌区域
									Mat mat2 = new Mat(srcMat, sp);
									// 取二值图手牌区域
									Mat mat3 = new Mat(binary, sp);
									dispatchImage(mat2, mat3, "spcard");
								} else {
									// A box that fails the size window sends the next hand pass
									// back to the presence check.
									spState = "Havesp";
								}
								// spCount is raised only by Havesp contours and is cleared when
								// the tracker is not ready, so a zero count keeps the state at
								// presence check.
								if (spCount == 0 && spStateTracker.isReady()) {
									spState = "Havesp";
								}
								lastCardWidth = sitx.width;
							}
						} else if (regionType.equals("Havesp") && sitx.width > scale * 200) {
							spCount++;
							if (spStateTracker.isReady()) {
								// Example with scale 1.0: the last width 600 and a new width 650
								// set cardPending; with cardWidthBase 620 the state then switches
								// to spcard.
								if (sitx.width > lastCardWidth + scale * 20) {
									cardPending = true;
								}
								if (cardPending && sitx.width > cardWidthBase * scale) {
									spState = "spcard";
									cardPending = false;
								}
							} else {
								spState = "spcard";
								cardPending = false;
							}
							lastCardWidth = sitx.width;
						} else if (regionType.equals("dipai")) {
							if (serviceName.equals("Child_TrxxylSrDdzService")) {
								if (sitx.width > scale * 30 && sitx.width < scale * 50) {
									if (sitx.height > scale * 28 && sitx.height < scale * 50) {
										Rect sp = new Rect(sitx.x, sitx.y, sitx.width, sitx.height);
										// 取原图区域
										Mat mat2 = new Mat(srcMat, sp);
										// Contours touching the top or left edge of the crop are
										// skipped.
										if (sitx.x == 0 || sitx.y == 0) {
											continue;
										}
										// Each service below has its own size window; a match
										// calls release() on the tracker, and skipCount records
										// the contours seen.
										spStateTracker.release();
									}
								}
							} else if (serviceName.equals("Child_HlmjDdzSirService")) {
								if (sitx.width >= scale * 40 && sitx.width < binary.cols()) {
									if (sitx.height >= scale * 70) {
										skipCount++;
										spStateTracker.release();
									}
								}
							} else if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
								if (sitx.width > scale * 40 && sitx.width < scale * 65) {
									if (sitx.height > scale * 40 && sitx.height < scale * 60) {
										// 区域靠左、靠右、靠上或靠下时才处理
										boolean lf_Z = sitx.x < scale * 25 && sitx.y < binary.cols() / 2.75
												&& sitx.y > binary.rows() / 4.5;
										boolean rf_Y = sitx.x > binary.cols() - scale * 100
												&& sitx.y < binary.cols() / 2.75 && sitx.y > binary.rows() / 4.5;
										boolean tp_L = sitx.y < scale * 20
												&& sitx.x > binary.cols() / 1.45
												&& sitx.x < binary.cols() / 1.13;
										boolean bp_N = sitx.y > binary.rows() - scale * 100 && sitx.x < scale * 25;
										Rect sp = new Rect(sitx.x, sitx.y, sitx.width, sitx.height);
										Mat mat2 = new Mat(srcMat, sp);// 手牌区域
										if (lf_Z || rf_Y || tp_L || bp_N) {
											spStateTracker.release();
										}
									}
								}
							} else {
								if (sitx.width >= scale * 25
										&& sitx.width < binary.cols()
										&& sitx.height >= scale * 34
										&& sitx.height <= binary.rows()) {
									skipCount++;
									spStateTracker.release();
								} else {
									skipCount++;
								}
							}
						} else if (regionType.equals("popSp") && sitx.width > spSettings.getPopArea()[4]) {
							if (sitx.width > popSpWidth * scale && sitx.width <= binary.cols()
									&& sitx.height > scale * 40 && sitx.height <= binary.rows()) {
								int arg2 = cropModeX;// 上边裁剪深度
								int arg3 = cropModeY;// 左右裁剪宽度
								int arg4 = (int) (popSpCropWidth * scale);// 裁剪对象高度
								int margef = (int) (spSettings.getCardWidth() * scale);// 牌宽度

								int arg2Y = sitx.y;
								if (serviceName.equals("Child_WlPyErService")) {
									// The mask is scanned for a white row from the middle column
									// down from the box top, and a found row moves the crop start
									// one row below it.
									Bitmap myBitmap = MatBitmapConverter.toBitmapRgb565(binary);
									// 像素值：0xRRGGBB
									int white = 0xFFFFFF;
									int colorRRow = colorBoundFinder.findColorRow(myBitmap, white, myBitmap.getWidth() / 2,
											arg2Y, myBitmap.getHeight());
									if (colorRRow > arg2Y) {
										arg2Y = colorRRow + 1;
									}
								}
								// Boxes wider than scale*1050 get a fixed crop height of scale*49.
								if (serviceName.equals("Child_JxqpPyErService") && sitx.width > scale * 1050) {
									arg4 = (int) (scale * 49);
								}
								if (serviceName.equals("Child_WxDdzYlService")) {
									// 上下两行拼接成一张图
									if (sitx.width > popSpWidth && sitx.height > arg4 * 2) {
										int mf = 0;
										if (sitx.x > binary.cols() / 2) {
											mf = margef;
										}
										Rect topRect = new Rect(sitx.x + arg3, arg2Y,
												sitx.width - (arg3 * 2), arg4);
										Rect floorRect = new Rect(sitx.x + arg3 + mf, arg2Y + arg4,
												sitx.width - (arg3 * 2) - margef, arg4);
										Mat tops = new Mat(srcMat, topRect);
										Mat floor = new Mat(srcMat, floorRect);
										Mat srDst = new Mat();
										opencvUtil.jniImageCutT(tops.getNativeObjAddr(), floor.getNativeObjAddr(), srDst.getNativeObjAddr());
										dispatchImage(srDst, srDst, "popSp");
									}
								} else {
									Mat mat2 = null;
									// A nonzero crop height gives a fixed-height strip; otherwise
									// the strip runs from the top crop to the box bottom.
									if (popSpCropWidth != 0) {
										Rect sp = new Rect(sitx.x + arg3, arg2Y + arg2, sitx.width - (arg3 * 2), arg4);
										// 取原图出牌区域
										mat2 = new Mat(srcMat, sp);
									} else {
										Rect sp = new Rect(sitx.x + arg3, arg2Y + arg2, sitx.width - (arg3), sitx.height - arg2);
										mat2 = new Mat(srcMat, sp);
									}
									// The same color crop is passed as both images, so the
									// similarity image equals the queued one.
									dispatchImage(mat2, mat2, "popSp");
								}
							}
						} else if (regionType.equals("popout")) {
							if (sitx.width > scale * 15 && sitx.height > scale * 30
									&& sitx.width < scale * 45 && sitx.height < scale * 50) {
								// A small box within scale*30 of the top sets state 2; lower boxes
								// set state 1.
								if (sitx.y < scale * 30) {
									popoutState = 2;
								} else {
									popoutState = 1;
								}
							}
						}
					}
				}
				if (regionType.equals("Havesp") || regionType.equals("spcard")) {
					if (regionType.equals("Havesp") && bc == 0) {
						lastCardWidth = 0;
					}
					checkMessage = "Check_SP：" + ",Ishavesp=" + spState + "，SP_STA=" + spStateTracker.isReady();
					if (!checkMessage.equals(lastCheckState)) {
						lastCheckState = checkMessage;
					}
				}
			} else if (regionType.equals("Havesp")) {
				lastCardWidth = 0;
			}
			srcMat.release();
			hierarchy.release();
			// The mask passed in by processSpRegion is released here, not by the caller.
			binary.release();
			spStateTracker.recycleBitmap(afterBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void detectBlackBorder(Mat srcMat, String regionType) {
		if (spStateTracker.isReady()) {
			// Runs once per ready period and only for the "spcard" and "Havesp" region types; the
			// native call fills the four values logged below.
			if (regionType.contains("sp") && blackCheckCount == 0) {
				int[] array = { 0, 0, 0, 0 };
				Mat blackMat = new Mat();
				opencvUtil.jniImageBlack(srcMat.getNativeObjAddr(), blackMat.getNativeObjAddr(), array);
				Log.e("黑边检测", "x=" + array[0] + ",w=" + array[1] + ",x1=" + array[2] + ",w1=" + array[3]
						+ "图c=" + srcMat.cols() + ",图r=" + srcMat.rows());
				// The four values are published through the static MyApp.valuesX for other
				// readers.
				MyApp.valuesX = array;
				blackCheckCount++;
			}
		} else {
			blackCheckCount = 0;
		}
	}

	// 截取后分发图片
	public void dispatchImage(Mat binarySprites, Mat binary, String regionType) {
		Mat srDst = null;
		if (serviceName.contains("Child_TrxxylSrDdzService")) {
			// 裁减右侧多余像素
			int margef = (int) (scale * 74);
			// Trims scale*74 pixels from the right edge of the crop.
			Rect cropRect = new Rect(0, 0, binarySprites.cols() - margef, binarySprites.rows());
			Mat tops = new Mat(binarySprites, cropRect);
			srDst = tops;
		} else if (serviceName.contains("Child_Wzcy")) {
			int margef = 60;
			// Example with scale 1: a width reference of 1604 falls in the range, so 83 pixels are
			// trimmed instead of 60.
			if (screenWidthRef >= scale * 1601 && screenWidthRef < scale * 1607) {
				margef = 83;
			}
			Rect cropRect = new Rect(0, 0, binarySprites.cols() - (int) (margef * scale), binarySprites.rows());
			srDst = new Mat(binarySprites, cropRect);
		} else {
			srDst = binarySprites;
		}
		Bitmap srcBitmap = MatBitmapConverter.toBitmapRgb565(srDst);

		// Both images are converted to RGB565; the trimmed crop is queued, and the second is used
		// only for the similarity check.
		Bitmap popBitmap = MatBitmapConverter.toBitmapRgb565(binary);

		// Only crops wider than scale*550 are forwarded.
		if (srcBitmap.getWidth() > scale * 550 && srcBitmap != null) {
			if (regionType.equals("spcard")) {
				cacheCardFrame(srcBitmap, popBitmap);
			} else if (regionType.equals("popSp")) {
				popOutQueue.offer(srcBitmap);
			}
		}

	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(logTag, "isLandscape=" + landscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		// Each cycle sleeps 38 ms and then drains at most one bitmap from each queue.
		while (landscape) {
			try {
				System.currentTimeMillis();
				Thread.sleep(12 * 3 + 2);
				// Zero means updateScreenInfo has not yet supplied a usable scale, so the queues
				// are left untouched.
				if (scale != 0) {
					if (spCardQueue.size() > 0) {
						synchronized (spCardQueue) {
							if (spCardQueue.size() > 0) {
								Bitmap bitmap = spCardQueue.peek();
								if (bitmap != null) {
									try {
										// The area arrays hold left, top, right and bottom at
										// indices 0 to 3 and are reordered here to match
										// processSpRegion's parameters.
										float arg1 = spSettings.getSpArea()[0];
										float arg2 = spSettings.getSpArea()[1];
										float arg3 = spSettings.getSpArea()[2];
										float arg4 = spSettings.getSpArea()[3];
										processSpRegion(bitmap, arg2, arg4, arg1, arg3, "spcard");
									} finally {
										// Polling in finally removes the head even when processing
										// throws, so one bad frame cannot block the queue.
										spCardQueue.poll();
										spStateTracker.recycleBitmap(bitmap);
									}
								} else {
									Log.e("queue_sp", "bitmap is null");
								}
							}
						}
					}
					if (popSpQueue.size() > 0) {
						synchronized (popSpQueue) {
							if (popSpQueue.size() > 0) {
								Bitmap bitmap = popSpQueue.peek();
								float arg1 = spSettings.getPopArea()[0];
								float arg2 = spSettings.getPopArea()[1];
								float arg3 = spSettings.getPopArea()[2];
								float arg4 = spSettings.getPopArea()[3];
								String state = "popSp";
								if (serviceName.contains("Child_WlPyErService")) {
									// For one service the region alternates: while popoutState is
									// 0, fixed ratios and the "popout" type search for the marker;
									// once a state is found, the played-card region is used, with
									// crop height 46 for state 2.
									if (popoutState == 0) {
										arg2 = 4f;
										arg4 = 1.6f;
										arg1 = 8.5f;
										arg3 = 8.5f;
										state = "popout";
									} else {
										if (popoutState == 2) {
											popSpCropWidth = 46;
										} else {
											popSpCropWidth = (int) spSettings.getPopArea()[6];
										}
										arg2 = spSettings.getPopArea()[1];
										arg4 = spSettings.getPopArea()[3];
										arg1 = spSettings.getPopArea()[0];
										arg3 = spSettings.getPopArea()[2];
										state = "popSp";
									}
								}
								processSpRegion(bitmap, arg2, arg4, arg1, arg3, state);
								popSpQueue.poll();
								spStateTracker.recycleBitmap(bitmap);
							}
						}
					}

					if (dipaiQueue.size() > 0) {
						synchronized (dipaiQueue) {
							if (dipaiQueue.size() > 0) {
								Bitmap bitmap = dipaiQueue.peek();
								try {
									// One bitmap is processed twice: first the dipai area, then
									// the hand area with the current spState.
									processSpRegion(bitmap, spSettings.getDpArea()[1], spSettings.getDpArea()[3],
											spSettings.getDpArea()[0], spSettings.getDpArea()[2], "dipai");
									processSpRegion(bitmap, spSettings.getSpArea()[1], spSettings.getSpArea()[3],
											spSettings.getSpArea()[0], spSettings.getSpArea()[2], spState);
								} finally {
									dipaiQueue.poll();
									spStateTracker.recycleBitmap(bitmap);
								}
							}
						}
					}
					if (bobQueue.size() > 0) {
						synchronized (bobQueue) {
							if (bobQueue.size() > 0) {
								Bitmap bitmap = bobQueue.peek();

								try {
									// The BOB pass runs only when the tracker is not enabled and
									// cardInfo[1] is 1; the hand pass always follows.
									if (!spStateTracker.isEnabled() && spSettings.getCardInfo()[1] == 1) {
										processSpRegion(bitmap, spSettings.getOutArea()[1], spSettings.getOutArea()[3],
												spSettings.getOutArea()[0], spSettings.getOutArea()[2], "BOB");
									}
									processSpRegion(bitmap, spSettings.getSpArea()[1], spSettings.getSpArea()[3],
											spSettings.getSpArea()[0], spSettings.getSpArea()[2], spState);
								} finally {
									bobQueue.poll();
									spStateTracker.recycleBitmap(bitmap);
								}
							}
						}
					}
				} else {
					Log.e("没有获取到值",
							"virH=" + scale + "," + spSettings.getOutArea()[1] + "," + spSettings.getServiceName());
				}
			} catch (Exception e) {
				System.out.println("ReadThread：" + e);
				e.printStackTrace();
			}
		}
	}
}
