/*
 * Reads the central played-card area from screen frames and sends cropped card images to per-side
 * queues. run() takes frames from a shared queue. disPicRecognition() crops the frame and builds
 * an HSV mask with native code. getOutValues() finds card contours in that mask and sorts them by
 * position to processCard(). processCard() sends an image to the left, right or pop queue only
 * after the same crop has been seen on consecutive frames. setisLandscape() must supply the scale
 * parameters, and setLandscape(true) must be called before run(), since the loop only runs while
 * that flag is true.
 */
package com.ixtazo.vision.cardcut;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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

public class CardOutReader implements Runnable {
	/**
	 * Static queues shared with other threads: frames are read from que, and results go to
	 * leftQue, rightQue and popQue.
	 */
	private static Queue<Bitmap> que = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQue = BitmapQueues.popQueue;
	protected int[] black_area = new int[4];
	private String tag = "截取出牌区域线程";
	private String type = "";
	private boolean isLandscape = false;
	private ImageComparator imageCompare = new ImageComparator();
	private int[] hsvRange = new int[7];
	private double virtualHeight = 0;
	private double virtualWidth = 0;
	private float gamecx = 0;
	private float gamecy = 0;
	private float gameh = 0;
	private float ddzOutBiLi = 0;
	private float ddzGameCarkH = 0;
	private float ddzOutRest = 0;
	private float ddzCutOutH = 0;
	private double ddzCutOutBiLi = 0;
	private double ddzCutOutLine1 = 0;
	private double ddzCutOutLine2 = 0;
	private float ddzCutOutBody = 0;
	/**
	 * processCard counts a frame as unchanged only when its similarity to the previous crop on the
	 * same side reaches this value.
	 */
	private double cutSimilarDegree = 0.9999;// 出牌相似度要求
	private int cutBeginX_color = 15131875;
	private int getRight = 0;
	private int getMoveX = 1;
	private Bitmap leftLastBitmap = null;
	private int leftCutCount = 0;
	private Bitmap rightLastBitmap = null;
	private int rightCutCount = 0;
	private Bitmap popLastBitmap = null;
	private int popCutCount = 0;
	/**
	 * While false, contours whose centroid falls in the middle band are dropped rather than
	 * treated as pop.
	 */
	private boolean ddzflagPop = false;
	private int ddzCutOutEdge = 0;
	private int orientation = 0;
	private CopencvUtil opencvUtil;
	private com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner bitmapCutter;
	private com.ixtazo.capture.thread.GameServiceBridge recycler;

	public CardOutReader(Context c, Service mainServer) {
		this.orientation = UpdatePrefs.getOpenBlack(c);
		this.opencvUtil = new CopencvUtil();
		this.type = com.ixtazo.cardscan.service.ServiceStopper2.getContextSimpleName(c);
		this.bitmapCutter = new com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner();
		this.recycler = new com.ixtazo.capture.thread.GameServiceBridge(c, mainServer);
	}

	// 截取上部一排，找到第二排左右边界后横向拼接第二排
	private Bitmap xy2(Bitmap source, int bili, int x0, Bitmap hsvMask, int getRight, String label) {
		// The first row is a top strip of height ddzCutOutH * virtualHeight; it is returned alone
		// whenever no second row can be added.
		Bitmap back = this.bitmapCutter.cropRect(source, 0, 0, source.getWidth() - 2,
				(int) (this.ddzCutOutH * this.virtualHeight));
		if (back == null) {
			return back;
		}
		// A second row is looked for only when the crop is taller than bili and wider than six
		// times ddzOutRest * virtualHeight.
		if (!((source.getHeight() <= bili)
				|| (source.getWidth() <= this.ddzOutRest * this.virtualHeight * 6))) {
			// Row of hsvMask scanned for the second row's edges; the game type picks the
			// edge-finding calls, and some types fix one side to 1 or to the mask width.
			int top = (int) (this.ddzCutOutBody * this.virtualHeight);
			int r;
			int y1;
			if (this.type.contains("Child_Wl") || this.type.contains("Child_Jxqp")
					|| this.type.contains("Child_Xymj")) {
				y1 = this.bitmapCutter.findRightEdge(hsvMask, x0, top);
				r = 1;
			} else if (this.type.contains("Child_Xlsxmj_")) {
				if (!label.equals("right")) {
					y1 = this.bitmapCutter.findRightEdge(hsvMask, x0, top);
					r = 1;
				} else {
					r = this.bitmapCutter.findLeftEdge(hsvMask, x0, top);
					y1 = hsvMask.getWidth();
				}
			} else if (this.type.contains("Child_Hggame") || this.type.contains("Child_Zhongzhi_")
					|| this.type.contains("Child_TyDdzWx_") || this.type.contains("Child_Kele_")
					|| this.type.contains("Child_JjWx_DdzService")) {
				y1 = this.bitmapCutter.findRightEdge(hsvMask, x0, top);
				r = 1;
			} else if (this.type.contains("Child_GgDdzWx_")) {
				if (!label.equals("right")) {
					y1 = this.bitmapCutter.findRightEdge(hsvMask, x0, top);
					r = 1;
				} else {
					r = this.bitmapCutter.findLeftEdge(hsvMask, x0, top);
					y1 = hsvMask.getWidth();
				}
			} else {
				r = this.bitmapCutter.findLeftEdge(hsvMask, x0, top);
				y1 = this.bitmapCutter.findRightEdge(hsvMask, x0, top);
			}
			System.out.println("第二排：" + r + "," + y1 + ",cutW=" + getRight + ",top=" + top + ",imgw="
					+ source.getWidth() + ",ingh=" + source.getHeight());
			// The second row is used only when both edges were found, its width exceeds ddzOutRest
			// * virtualHeight, and trimming getRight still leaves a positive end.
			if (!(r < 0 || y1 == 0) && (y1 - r) > (int) (this.ddzOutRest * this.virtualHeight)
					&& (y1 - getRight + 2) > 0) {
				int y111 = y1 - getRight + 2;
				Bitmap back2;
				if (this.type.equals("Child_TyDdzWx_DdzService")) {
					back2 = this.bitmapCutter.cropRect(source, r, top, y1,
							top + (int) (this.ddzCutOutH * this.virtualHeight));
				} else {
					// Trims the right end by getRight minus 2, e.g. y1 = 300 and getRight = 20
					// give 282, but only if enough width stays to the right of y1.
					if ((y1 - r - getRight + 2) > 0 && (source.getWidth() - y1) > this.ddzOutRest * this.virtualHeight) {
						back2 = this.bitmapCutter.cropRect(source, r, top, y111,
								top + (int) (this.ddzCutOutH * this.virtualHeight));
					} else {
						back2 = this.bitmapCutter.cropRect(source, r, top, y1,
								top + (int) (this.ddzCutOutH * this.virtualHeight));
					}
				}
				// The second row is joined to the right of the first strip, and back2 is handed to
				// the recycler after joining.
				Bitmap xs = this.imageCompare.concatHorizontal(back, back2);
				this.recycler.recycleBitmap(back2);
				return xs;
			} else {
				return back;
			}
		} else
			return back;
	}

	/**
	 * 转化比例参数
	 */
	public void setisLandscape(double SampleH, double SampleW, float gamecx, float gamecy, float gameh,
			float ddzCutOutH, float ddzCutOutRest, float ddzOutBiLi, float ddzGameCarkH, float ddzCutOutBody,
			int[] hsvRange, int getRight, int ddzCutOutBiLi, int ddzCutOutLine1, int ddzCutOutLine2,
			int ddzCutOutEdge) {
		this.virtualHeight = SampleH;
		this.virtualWidth = SampleW;
		this.gamecx = gamecx;
		this.gamecy = gamecy;
		this.gameh = gameh;
		this.ddzCutOutH = ddzCutOutH;
		this.ddzOutRest = ddzCutOutRest;
		this.ddzOutBiLi = ddzOutBiLi;
		this.ddzGameCarkH = ddzGameCarkH;
		this.ddzCutOutBody = ddzCutOutBody;
		this.hsvRange = hsvRange;
		this.getRight = getRight;
		// Only these three integer parameters are scaled here; the others are stored raw and
		// multiplied by virtualHeight where used. For example, ddzCutOutLine1 = 80 with
		// virtualHeight 1.5 becomes 120 px.
		this.ddzCutOutBiLi = (double) (ddzCutOutBiLi * this.virtualHeight);
		this.ddzCutOutLine1 = (double) (ddzCutOutLine1 * this.virtualHeight);
		this.ddzCutOutLine2 = (double) (ddzCutOutLine2 * this.virtualHeight);
		this.ddzCutOutEdge = ddzCutOutEdge;
		System.out.println("ThsgReadT_pdks=virH=" + virtualHeight);
	}

	/**
	 * 记牌器识别
	 */
	public void disPicRecognition(Bitmap tem, float gamecy, float gameh, float gamecx, String game_cat) {
		long start = System.currentTimeMillis();
		Bitmap blackBg = null;
		// In orientation 1, the columns from black_area[0] to black_area[3] are cut out first, to
		// remove the black border read in setLandscape.
		if ((this.orientation == 1) && ((black_area[0] > 0) || (MyApp.valuesX[2] > 0))) {
			blackBg = this.bitmapCutter.cropRectSafe(tem, black_area[0], 0, black_area[3], tem.getHeight());
		} else {
			blackBg = tem;
		}
		Bitmap after = this.bitmapCutter.cropByRatio(blackBg, gamecx, gamecy, 0F, gameh);
		Mat mat = MatBitmapConverter.toMat(after);
		Mat hsv = new Mat();
		// The native mask is built only for "out"; for any other category hsv stays empty and the
		// else branch below runs.
		if (game_cat.equals("out")) {// 抠图
			if (this.type.contains("Child_Rrytmj_Service")) {
				opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), hsv.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2],
						hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1200);
			} else {
				opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), hsv.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2],
						hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1400);
			}
		}
		if (hsv.cols() > 0 && hsv.rows() > 0) {
			getOutValues(hsv, after, game_cat);
		} else {
			// 如果都没有，要把前一次的计数也初始化掉
			leftCutCount = 0;
			rightCutCount = 0;
			popCutCount = 0;
		}

		after.recycle();
		mat.release();
	}

	/**
	 * 在抠图结果中查找出牌轮廓，按位置分为左、右和 pop 处理
	 * 
	 * @param mat
	 * @param after
	 * @param game_cat
	 */
	public void getOutValues(Mat mat, Bitmap after, String game_cat) {
		try {
			long caozuo = System.currentTimeMillis();

			Mat m2 = new Mat();
			Utils.bitmapToMat(after, m2);

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// Only outer contours are taken, so the shapes inside a card do not become separate
			// candidates.
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (contours.size() > 0) {
				int number = 0;
				for (MatOfPoint contour : contours) {
					number++;
					Moments ct = Imgproc.moments(contour);
					// m00 is the contour area, and centroidX = m10 / m00 is its horizontal centre
					// used below to pick the side.
					if (ct.m00 > 1300) {
						int centroidX = (int) (ct.m10 / ct.m00);
						double m01 = ct.m01;
						double singleArea = ct.m00;
						// number - 1 is the index of the current contour, so rect bounds the same
						// contour as ct.
						Rect rect = Imgproc.boundingRect(contours.get(number - 1));

						if (game_cat.equals("out")) {// 中部出牌
							// Contours narrower than 50 * virtualHeight or shorter than 65 *
							// virtualHeight are skipped.
							if (rect.width > (this.virtualHeight * 50) && rect.height > (this.virtualHeight * 65)) {
								boolean isWuQiu = false, isTongQue = false;
								if (rect.width > this.ddzCutOutBiLi) {
									isWuQiu = true;
								}
								// The height must lie strictly between the two scaled limits;
								// together with the width test this forms the first of the two
								// accepted shapes.
								if (rect.height > this.ddzCutOutLine1 && rect.height < this.ddzCutOutLine2) {
									isTongQue = true;
								}
								boolean isSingle = false;// true就是单张
								if ((rect.width > (this.ddzOutBiLi * this.virtualHeight))
										&& rect.height > (this.ddzGameCarkH * this.virtualHeight)) {
									isSingle = true;
								}

								// right is cut from the top of the box, and gap from its left;
								// with virtualHeight 1 and getMoveX 1, gap is 2.
								int right = (int) (this.ddzCutOutEdge * this.virtualHeight);
								int gap = (int) (this.virtualHeight * this.getMoveX) + 1;

								if (this.type.contains("Child_Rrytmj_Service")) {
									// For this type, the row 6 px above the box bottom is searched
									// from rect.x to (rect.x + rect.width) / 2 for the colour
									// 16777215. The search runs only when the box starts in the
									// left half of the mask, and a positive hit widens gap by its
									// distance from rect.x.
									int searchy = rect.y + rect.height - 6;
									int searchF = rect.x;
									int searchE = (rect.x + rect.width) / 2;
									Bitmap hsvBitmap = MatBitmapConverter.toBitmapRgb565(mat);
									if(rect.x<(mat.cols()/2)){//这里，应该要分左右的
									int middleball=this.bitmapCutter.findColorInRow(hsvBitmap, 16777215, searchF, searchy,searchE);
									if(middleball>0){
										gap = gap+ (middleball-rect.x);
									}
									}

								}

								boolean wqOK = isTongQue && isWuQiu;
								boolean tqOK = isSingle;
								Log.e("wq=" + wqOK, "tq=" + tqOK);
								if (wqOK || tqOK) {

									// The crop moves right by gap - 1 and narrows by the same
									// amount, so its right edge matches the contour box. It also
									// starts right pixels lower and loses right pixels of height.
									Rect recti = new Rect(rect.x + gap - 1, rect.y + right, rect.width - gap + 1,
											rect.height - right);
									// dst2 and gtb are views of the same region in the colour
									// image and in the mask, so processCard receives aligned
									// crops.
									Mat dst2 = new Mat(m2, recti);
									Mat gtb = new Mat(mat, recti);
									// The centroid x picks the side. With mat.cols() of 1080, values
									// above 600 go right, below 450 go left, and values in between
									// are handled only while ddzflagPop is set.
									if (centroidX > mat.cols() / 1.8) {// 右出
										processCard(dst2, "right", gtb);
									} else if (centroidX < mat.cols() / 2.4) {// 左出
										processCard(dst2, "left", gtb);
									} else {// pop动画
										if (ddzflagPop) {
											processCard(dst2, "pop", gtb);
										}
									}
									dst2.release();
								}
							}
						}
					}
				}
			}
			m2.release();
			hierarchy.release();
			// The mask passed in is released here, and disPicRecognition releases its own
			// converted frame mat after this returns.
			mat.release();
			recycler.recycleBitmap(after);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processCard(Mat dst2, String label, Mat hsvMask) {
		// Cuts getRight columns from the right of both crops when more than 10 columns remain,
		// e.g. 200 columns with getRight 30 leave 170.
		if (this.getRight > 0 && (dst2.cols() - this.getRight) > 10) {
			Rect recti = new Rect(0, 0, dst2.cols() - this.getRight, dst2.rows());
			hsvMask = new Mat(hsvMask, recti);
			dst2 = new Mat(dst2, recti);
		}
		Bitmap cardBitmap = MatBitmapConverter.toBitmapRgb565(dst2);
		Bitmap hsvMaskBitmap = MatBitmapConverter.toBitmapRgb565(hsvMask);
		double degree = 0;
		if (cardBitmap.getWidth() > 10) {
			if (label.equals("left")) {
				// Each side keeps its own last crop and its own run count. The count rises by one
				// per frame at or above cutSimilarDegree and drops to 0 on a change or on the
				// first crop.
				if (leftLastBitmap == null) {// 排除开始没有这张图的情况
					leftCutCount = 0;
				} else {// 如果以前有这张图，则判断是否相同
					degree = this.imageCompare.similarityExact(cardBitmap, leftLastBitmap);
					if (degree < cutSimilarDegree) {
						leftCutCount = 0;
					} else {
						leftCutCount = leftCutCount + 1;
					}
				}
				leftLastBitmap = cardBitmap;
			} else if (label.equals("right")) {
				if (rightLastBitmap == null) {// 排除开始没有这张图的情况
					rightCutCount = 0;
				} else {// 如果以前有这张图，则判断是否相同
					degree = this.imageCompare.similarityExact(cardBitmap, rightLastBitmap);
					if (degree < cutSimilarDegree) {
						rightCutCount = 0;
					} else {
						rightCutCount = rightCutCount + 1;
					}
				}
				rightLastBitmap = cardBitmap;
			} else if (label.equals("pop")) {
				if (popLastBitmap == null) {// 排除开始没有这张图的情况
					popCutCount = 0;
				} else {// 如果以前有这张图，则判断是否相同
					degree = this.imageCompare.similarityExact(cardBitmap, popLastBitmap);
					if (degree < cutSimilarDegree) {
						popCutCount = 0;
					} else {
						popCutCount = popCutCount + 1;
					}
				}
				popLastBitmap = cardBitmap;
			}
			// degree stays 0 when there was no previous crop, so nothing is queued for a side's
			// first frame.
			if (degree > 0.80) {// 存在的相似度
				Bitmap cut = xy2(cardBitmap, (int) ((5 + this.ddzGameCarkH) * this.virtualHeight), 15131875,
						hsvMaskBitmap, this.getRight, label);

				if (cut != null) {
					Queue<Bitmap> target;
					if (label.equals("left")) {
						// Because a changed frame resets the count to 0, only frames that match
						// their predecessor are offered. This happens for run counts 1 to 14,
						// after which the same image stops being queued.
						if (leftCutCount < 15 && leftCutCount > 0) {
							target = leftQue;
							target.offer(cut);
						}
					} else if (label.equals("right")) {
						if (rightCutCount < 15 && rightCutCount > 0) {
							target = rightQue;
							target.offer(cut);
						}
					} else if (label.equals("pop")) {
						if (popCutCount < 15 && popCutCount > 0) {
							target = popQue;
							target.offer(cut);
						}
					}
				}
			}
			// Only the mask bitmap is freed here; cardBitmap is kept as the side's last crop for
			// the next comparison.
			hsvMaskBitmap.recycle();
		}
	}

	/**
	 * 设置运行标志，并读取黑边区域
	 * 
	 * @param isLandscape
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		// black_area now refers to the MyApp.valuesX array itself rather than a copy, so later
		// changes to it show here.
		this.black_area = MyApp.valuesX;
		Log.e(tag, "isLandscape=" + isLandscape + ",black_area=" + this.black_area[0]);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// The flag is checked once per pass, so clearing it through setLandscape(false) stops
			// the thread after the current frame.
			while (isLandscape) {
				long s = System.currentTimeMillis();
				Thread.sleep(35);
				if (que.size() > 0) {
					// The size is checked again under the lock, since another thread may have
					// emptied the queue after the first check.
					synchronized (que) {
						if (que.size() > 0) {
							// The frame is peeked and polled only after processing, so it stays at
							// the head of the queue while it is being read. It is recycled even if
							// recognition throws.
							Bitmap frame = que.peek();
							try {
								disPicRecognition(frame, this.gamecy, this.gameh, this.gamecx, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							que.poll();
							recycler.recycleBitmap(frame);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
