/*
 * Takes screen frames from the shared out-frame queue, isolates the played-card area and feeds
 * card crops to the left, right and pop queues that OcrThread drains. While landscape is true, run
 * polls outQueue every 35 ms and passes each frame to processRegion. processRegion crops the frame
 * by the black-border and ratio settings, builds a colour mask through the native HSV call and
 * hands it to detectCards. detectCards keeps large enough contours and routes each one by its
 * centroid x to handleRegion. handleRegion counts how many consecutive frames show the same crop,
 * and uses cutSecondRow to join the first and second rows before queuing. configure must be called
 * first, since every size test is scaled by virtualHeight, and setLandscape(true) must come before
 * run or the loop ends at once.
 */
package com.ixtazo.mn.yhp.recognition2;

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

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRegionThread implements Runnable {

	/**
	 * These static queues are the shared BitmapQueues objects, so this class and OcrThread read
	 * and write the very same queues; run locks outQueue while it works on its head.
	 */
	private static java.util.Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	private static java.util.Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static java.util.Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static java.util.Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * Horizontal black-border bounds; processRegion reads entries 0 and 3, and setLandscape points
	 * this field at MyApp.valuesX itself, so later changes to that array show up here.
	 */
	protected int[] blackArea = new int[4];
	private String logTag = "截取出牌区域线程";
	private String childName = "";
	private boolean landscape = false;
	private ImageComparator imageHelper = new ImageComparator();

	/**
	 * Seven HSV bounds passed in order to the native mask call; configure replaces the array and
	 * indices 0 to 6 are read, so it must hold at least seven values.
	 */
	private int[] hsvRanges = new int[7];
	private double screenScale = 0.0;
	private double virtualHeight = 0.0;
	private float cutX = 0.0f;
	private float cutY = 0.0f;
	private float cutWidth = 0.0f;
	private float cutHeight = 0.0f;
	private float sideOffset = 0.0f;
	private float minSideWidth = 0.0f;
	private float topOffset = 0.0f;
	private double minX = 0.0;
	private double minY = 0.0;
	private double maxY = 0.0;
	private float rowHeight = 0.0f;
	/**
	 * handleRegion counts a crop as a repeat only when its similarity to the previous crop of the
	 * same zone is at least this value.
	 */
	private double matchThreshold = 0.9999;
	/**
	 * Passed to the edge finders in cutSecondRow as the colour argument when they search the mask
	 * bitmap.
	 */
	private int fillColor = 15131875;
	private int screenType = 0;
	private int trimWidth = 0;
	private int borderPadding = 1;
	/**
	 * Last crop seen per zone and the number of consecutive near-identical crops after it;
	 * processRegion resets all three counts when the mask comes out empty.
	 */
	private Bitmap lastLeft = null;
	private int leftCount = 0;
	private Bitmap lastRight = null;
	private int rightCount = 0;
	private Bitmap lastPop = null;
	private int popCount = 0;
	/**
	 * Crops centred in the middle band are handled as pop only when this is true.
	 */
	private boolean hasPop = false;
	/**
	 * Taken from configure's rowOffset; scaled by virtualHeight, it shrinks each detected
	 * rectangle at top and bottom.
	 */
	private int padding = 0;

	private CopencvUtil nativeUtil;
	private BitmapEdgeScanner imageCutter;

	private GameServiceBridge resultSaver;

	/**
	 * screenType 1 turns on the black-border crop in processRegion, and childName, the context's
	 * simple name, selects the per-profile branches in every method.
	 */
	public CardRegionThread(Context context, Service service) {
		screenType = UpdatePrefs.getOpenBlack(context);
		nativeUtil = new CopencvUtil();
		this.childName = ServiceStopper2.getContextSimpleName(context);
		this.imageCutter = new BitmapEdgeScanner();
		this.resultSaver = new GameServiceBridge(context, service);
	}

	/**
	 * 截取第二排图片
	 * 
	 * @param bitmap
	 * @param skipH
	 *            第一排的最小高度
	 * @param color
	 * @param bitmap2
	 *            作为左与右的参考图片
	 * @param trim_w
	 *            右边裁剪的宽度
	 * @param position
	 */
	private Bitmap cutSecondRow(Bitmap bitmap, int skipH, int color,
			Bitmap bitmap2, int trim_w, String position) {
		// 裁剪第一层
		Bitmap first = imageCutter.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2,
				(int) (this.topOffset * this.virtualHeight));
		// The result is null only when the first-band crop fails; otherwise it is either the first
		// band alone or the first band with the second-row strip joined to its right.
		Bitmap second = null;

		if (first != null) {
			// A second row is looked for only when the crop is taller than skipH, which
			// handleRegion sets to (sideOffset + 5) * virtualHeight, and wider than six minimum
			// side widths; with virtualHeight 2 and minSideWidth 20 the width must exceed 240.
			if (bitmap.getHeight() > skipH && bitmap.getWidth() > (this.minSideWidth * this.virtualHeight * 6)) {// 第一排出牌高

				// rowHeight holds the cutHeight argument given to configure; this is the row at
				// which edges are searched in the mask and at which the second strip starts.
				int top = (int) (this.rowHeight * this.virtualHeight);
				int left = 0;
				int right = 0;

				// These profiles fix the left edge at 1 and search only the right edge; two
				// profiles further down do the same except for the right zone, where the left edge
				// is searched and the right edge is the mask's full width; all others search both
				// edges.
				if (this.childName.contains("Child_Wl")
						|| this.childName.contains("Child_Jxqp")
						|| this.childName.contains("Child_Xymj")) {
					left = 1;
					right = this.imageCutter.findRightEdge(bitmap2, color, top);
				} else if (childName.contains("Child_Xlsxmj_")) {
					if (!position.equals("right")) {
						left = 1;
						right = this.imageCutter.findRightEdge(bitmap2, color, top);
					} else {
						left = this.imageCutter.findLeftEdge(bitmap2, color, top);
						right = bitmap2.getWidth();
					}
				} else if (childName.contains("Child_Hggame")
						|| childName.contains("Child_Zhongzhi_")
						|| childName.contains("Child_TyDdzWx_")
						|| childName.contains("Child_Kele_")
						|| childName.contains("Child_JjWx_DdzService")) {
					left = 1;
					right = this.imageCutter.findRightEdge(bitmap2, color, top);
				} else if (this.childName.contains("Child_GgDdzWx_")) {
					if (!position.equals("right")) {
						left = 1;
						right = this.imageCutter.findRightEdge(bitmap2, color, top);
					} else {
						left = this.imageCutter.findLeftEdge(bitmap2, color, top);
						right = bitmap2.getWidth();
					}
				} else {
					left = this.imageCutter.findLeftEdge(bitmap2, color, top);
					right = this.imageCutter.findRightEdge(bitmap2, color, top);
				}
				
				System.out.println("第二排：" + left + "," + right + ",cutW=" + trim_w
						+ ",top=" + top + ",imgw=" + bitmap.getWidth()
						+ ",ingh=" + bitmap.getHeight());

				// A left of 0 or more, a non-zero right and a strip wider than minSideWidth *
				// virtualHeight are all needed; failing any of these, the first band is returned
				// alone.
				if (left >= 0 && right != 0) {
					int w = right - left;
					if (w > (int) (this.minSideWidth * this.virtualHeight)) {

						// rr pulls the right edge in by trim_w minus 2; with right 300 and trim_w
						// 40, rr is 262.
						int rr = right - trim_w + 2;
						if (rr > 0) {
							// The second strip is as tall as the first band and starts at top;
							// with virtualHeight 2, topOffset 40 and rowHeight 60, sideH is 80 and
							// sideBottom is 120 + 80 = 200.
							int sideH = (int) (this.topOffset 
									* this.virtualHeight);
							int sideBottom = top + sideH;

							Bitmap temp = null;

							if (this.childName.equals("Child_TyDdzWx_DdzService")) {
								temp = this.imageCutter.cropRect(bitmap, left,
										top, right, sideBottom);
							} else {
								// 矫正右边
								if (w - trim_w + 2 > 0) {// 大于0
									// The trimmed edge rr is used only when more than minSideWidth
									// * virtualHeight columns lie to the right of right in the
									// source; otherwise right is kept.
									if (bitmap.getWidth() - right > (this.minSideWidth * this.virtualHeight)) {
										temp = this.imageCutter.cropRect(bitmap, left,
												top, rr, sideBottom);
									} else {
										temp = this.imageCutter.cropRect(bitmap, left,
												top, right, sideBottom);
									}
								} else {
									temp = this.imageCutter.cropRect(bitmap, left,
											top, right, sideBottom);
								}
							}
							
							second = this.imageHelper.concatHorizontal(first, temp);

							this.resultSaver.recycleBitmap(temp);
						} else {
							second = first;
						}
					} else {
						second = first;
					}
				} else {
					second = first;
				}
			} else {
				second = first;
			}
		}
		

		return second;
	}

	public void configure(double virtualHeight, double scale, float minX, float minY,
			float maxY, float topOffset, float minSideWidth, float rowHeight,
			float sideOffset, float cutHeight, int[] hsvRanges, int trimWidth,
			int borderWidth, int depth, int minHeight, int rowOffset) {
		// The fields do not follow the argument names. The minX, minY and maxY arguments become
		// cutX, cutY and cutWidth, which run passes to processRegion as startX, startY and endY.
		// cutHeight and rowHeight are swapped. The double fields minX, minY and maxY come from
		// borderWidth, depth and minHeight times virtualHeight.
		this.virtualHeight = virtualHeight;
		this.screenScale = scale;
		this.cutX = minX;
		this.cutY = minY;
		this.cutWidth = maxY;
		this.topOffset = topOffset;
		this.minSideWidth = minSideWidth;
		this.cutHeight = rowHeight;
		this.sideOffset = sideOffset;
		this.rowHeight = cutHeight;
		this.hsvRanges = hsvRanges;
		this.trimWidth = trimWidth;
		this.minX = borderWidth * virtualHeight;
		this.minY = depth * virtualHeight;
		this.maxY = minHeight * virtualHeight;
		this.padding = rowOffset;
		System.out.println("ThsgReadT_pdks=virH=" + this.virtualHeight);
	}

	/**
	 * 截取四个方向的图片，区域为x,y,w,h
	 * 
	 * @param bitmap
	 * @param startY
	 *            开始y坐标比率
	 * @param endY
	 *            结束y坐标比率
	 * @param startX
	 *            开始x坐标
	 * @param position
	 *            输出到队列，以区分左右出
	 */
	public void processRegion(Bitmap bitmap, float startY, float endY, float startX,
			String position) {
		System.currentTimeMillis();
		Bitmap outBitmap = bitmap;

		// With screenType 1, the frame is first cut horizontally to the black-border bounds when
		// blackArea[0] or MyApp.valuesX[2] is positive.
		if (this.screenType == 1) {
			if (blackArea[0] > 0 || MyApp.valuesX[2] > 0) {
				outBitmap = imageCutter.cropRectSafe(bitmap, blackArea[0], 0, 
					blackArea[3], bitmap.getHeight());
			}
		}

		// 分区域
		outBitmap = imageCutter.cropByRatio(outBitmap, startX, startY, 0,
				endY);

		Mat mat = MatBitmapConverter.toMat(outBitmap);
		Mat into = new Mat();

		// Only the "out" position builds a mask; for any other position into stays empty, so the
		// counts are reset and no detection runs.
		if (position.equals("out")) {
			// 截取出渐变色周围的颜色区间
			if (this.childName.contains("Child_Jj")) {
				// Child_Jj profiles use the seven-bound form; the other branches pass an extra
				// 1450 or 1400.
				nativeUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), into.getNativeObjAddr(),
						hsvRanges[0],
						hsvRanges[1], hsvRanges[2],
						hsvRanges[3], hsvRanges[4],
						hsvRanges[5], hsvRanges[6]);
			} else if (this.childName.contains("Child_Xymj_DdzLfService")) {
				nativeUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), into.getNativeObjAddr(),
						hsvRanges[0], hsvRanges[1], hsvRanges[2], hsvRanges[3],
						hsvRanges[4], hsvRanges[5], hsvRanges[6], 1450);
			} else {
				nativeUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), into.getNativeObjAddr(), hsvRanges[0],
						hsvRanges[1], hsvRanges[2], hsvRanges[3], hsvRanges[4],
						hsvRanges[5], hsvRanges[6], 1400);
			}

		}

		// An empty mask means nothing matched this frame, so all three repeat counts restart and
		// the next matching crop of each zone starts from zero.
		if (into.cols() > 0 && into.rows() > 0) {
			detectCards(into, outBitmap, position);
		} else {
			this.leftCount = 0;
			this.rightCount = 0;
			this.popCount = 0;
		}

		outBitmap.recycle();
		mat.release();
	}

	public void detectCards(Mat mat, Bitmap bitmap, String position) {
		// Outlines external contours of the mask. For each contour with area above 1300 it tests
		// the bounding box against the size rules, shrinks it by the padding and routes it by
		// centroid. The mask, the bitmap and the working Mats are released at the end; any
		// exception is printed and ends the pass.
		try {
			System.currentTimeMillis();
			// 矩形
			Rect rec = null;
			Mat mask = mat;

			Mat outTemp = new Mat();
			// outTemp is the colour copy of the frame; each crop from it goes to handleRegion
			// together with the same region of the mask.
			Utils.bitmapToMat(bitmap, outTemp);
			Mat hierarchy = new Mat();

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (contours.size() > 0) {
				boolean wq = false;
				boolean tq = false;
				boolean outArear = true;
				int z = 0;
				int cux = 0, cuw = 0;
				for (MatOfPoint mtp : contours) {
					z++;
					Moments moments = Imgproc.moments(mtp);
					// Only contours whose m00 exceeds 1300 are considered.
					if (moments.m00 > 1300) {
						// cux, the centroid x from m10 / m00, decides the zone further down.
						cux = (int) (moments.m10 / moments.m00);// 中心点x
						cuw = (int) moments.m01;
						int caw = (int) moments.m00;
						// z counts contours from 1, so z - 1 indexes the contour of this pass.
						rec = Imgproc.boundingRect(contours.get(z - 1));
						if (position.equals("out")) {
							// 判断矩形大小
							if (rec.width > (this.virtualHeight * 50)
									&& rec.height > (this.virtualHeight * 65)) {
								// wq needs a width above minX and a height strictly between minY
								// and maxY; tq needs a width above cutHeight * virtualHeight and a
								// height above sideOffset * virtualHeight; either one is enough to
								// keep the box.
								if (rec.width > this.minX && rec.height > this.minY
										&& rec.height < this.maxY) {
									wq = true;
								} else {
									wq = false;
								}
								if (rec.width > (this.cutHeight * this.virtualHeight)
										&& rec.height > (this.sideOffset 
										* this.virtualHeight)) {
									tq = true;
								} else {
									tq = false;
								}

								if (wq || tq) {
									outArear = true;
								} else {
									outArear = false;
								}

								Log.e("wq=" + wq, "tq=" + tq);
								if (outArear) {

									if (this.childName.contains("Child_Wl_LfDdzService")) {
										if (rec.width < this.virtualHeight * 150) {
											// With mat.cols() 1000, narrow regions centred between
											// about 312 and 666 are dropped for this profile.
											if ((cux > (mat.cols() / 3.2) 
													&& cux < (mat.cols()/1.8))
													|| ((cux < (mat.cols() / 1.5) 
															&& cux > (mat.cols()/ 2.2)))) {
												outArear = false;
											}
										}
										Log.e("2_outArear=" + outArear, "cx="
									   + cux + ",w=" + mat.cols());
									}

									if (outArear) {
										// The box moves right by borderPadding and down by
										// padding, each times virtualHeight, and loses that much
										// width and height; with virtualHeight 2 and padding 5, a
										// 200 by 300 box at (10, 20) becomes 198 by 290 at (12,
										// 30).
										int top = (int) (this.padding 
												* this.virtualHeight);
										
										int space = (int) (this.borderPadding
												* this.virtualHeight);
										int bottom = (int) (this.padding 
												* this.virtualHeight);
										
										rec = new Rect(rec.x + space, 
												rec.y + top, rec.width - space, rec.height - bottom);

										// mdi and mdj use the same rectangle, one on the colour
										// frame and one on the mask, so the two crops stay
										// aligned.
										Mat mdi = new Mat(outTemp, rec);
										Mat mdj = new Mat(mat, rec);

										// With mat.cols() 1000, a centroid above 555 goes to right
										// and one below 416 goes to left. The middle band is used
										// only when hasPop is set.
										if (cux > (mat.cols() / 1.8)) {
											handleRegion(mdi, "right", 
													mdj);
										} else if (cux < (mat.cols() / 2.4)) {
											handleRegion(mdi, "left", mdj);
										} else {
											if (hasPop) {
												handleRegion(mdi, "pop",mdj);
											}
										}

										mdi.release();
									}
								}
							}
						}
					}
				}
			}

			outTemp.release();
			hierarchy.release();
			mat.release();
			this.resultSaver.recycleBitmap(bitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Trims trimWidth px from the right of both mats when more than 10 px would remain. Child_Wl
	 * and Child_Xymj are trimmed only when rf.cols() is at least 100 * virtualHeight.
	 */
	public void handleRegion(Mat outTemp, String hotZone, Mat Radio) {
		// rf and Radio are cut with the same rectangle so the colour crop and the mask crop stay
		// aligned for cutSecondRow.
		Mat rf = outTemp;
		// 裁剪图像上右边宽度区域，Child_Wl 与 Child_Xymj 的小区域不裁剪
		if (this.trimWidth > 0 && rf.cols() - this.trimWidth > 10
				&& (!this.childName.contains("Child_Wl")
						&& !this.childName.contains("Child_Xymj")
						|| !(rf.cols() < (this.virtualHeight * 100)))) {
			Rect rect = new Rect(0, 0, rf.cols() - this.trimWidth, rf.rows());
			Mat rfd = new Mat(rf, rect);
			Radio = new Mat(Radio, rect);
			rf = rfd;
		}

		Bitmap d = null;
		Bitmap a = null;
		// Mat 转 Bitmap
		d = MatBitmapConverter.toBitmapRgb565(rf);
		a = MatBitmapConverter.toBitmapRgb565(Radio);
		// Crops 10 pixels wide or less are skipped, leaving the counts and last crops unchanged.
		if (d.getWidth() > 10) {
			// 判断图片是否重叠区域
			double skl = 0.0;
			if (hotZone.equals("left")) {
				if (this.lastLeft == null) {
					this.leftCount = 0;
				} else {
					skl = this.imageHelper.similarityExact(d, this.lastLeft);
					if (skl < this.matchThreshold) {
						this.leftCount = 0;
					} else {
						this.leftCount++;
					}
				}
				this.lastLeft = d;
			} else if (hotZone.equals("right")) {
				if (this.lastRight == null) {
					this.rightCount = 0;
				} else {
					skl = this.imageHelper.similarityExact(d, this.lastRight);
					if (skl < this.matchThreshold) {
						this.rightCount = 0;
					} else {
						this.rightCount++;
					}
				}
				this.lastRight = d;
			} else if (hotZone.equals("pop")) {
				if (this.lastPop == null) {
					this.popCount = 0;
				} else {
					skl = this.imageHelper.similarityExact(d, this.lastPop);
					if (skl < this.matchThreshold) {
						this.popCount = 0;
					} else {
						this.popCount++;
					}
				}
				this.lastPop = d;
			}

			int skipHeight = 0;
			// Only a crop more than 0.8 similar to the previous one is cut into rows. Queuing then
			// needs a count from 2 to 11, so a steady region is offered from its third matching
			// frame through its twelfth, ten times in all. A crop that differs by more than
			// matchThreshold restarts the count at 0.
			if (skl > 0.8) {
				// Minimum crop height for a second row; with sideOffset 30 and virtualHeight 2 it
				// is (30 + 5) * 2 = 70.
				skipHeight = (int) ((this.sideOffset + 5) * this.virtualHeight);
				Bitmap sideBitmap = cutSecondRow(d, skipHeight, fillColor, a,
						trimWidth, hotZone);

				if (sideBitmap != null) {
					if (hotZone.equals("left")) {
						if (this.leftCount < 12) {
							if (this.leftCount > 1) {
								leftQueue.offer(sideBitmap);
							}
						}

					} else if (hotZone.equals("right")) {
						if (this.rightCount < 12) {
							if (this.rightCount > 1) {
								rightQueue.offer(sideBitmap);
						
							}
						}
					} else if (hotZone.equals("pop")) {
						if (this.popCount < 12) {
							if (this.popCount > 1) {
								popQueue.offer(sideBitmap);
							}
						}
					}
				}
				
			}
			
			a.recycle();
		}
	}

	/**
	 * Starts or stops run's loop: true must be set before run begins, and false ends it after the
	 * current pass; blackArea is pointed at MyApp.valuesX, not copied.
	 */
	public void setLandscape(boolean isLandscape) {
		this.landscape = isLandscape;
		this.blackArea = MyApp.valuesX;
		Log.e(this.logTag, "isLandscape=" + isLandscape + ",black_area="
				+ this.blackArea[0]);
	}

	@Override
	public void run() {
		Thread.currentThread().setName(
				"ReadOuts_" + String.valueOf(Thread.currentThread().getId()));
		// 截取出牌区域
		try {
			Bitmap outBitmap = null;
			// Each pass peeks one frame, processes it, then polls and recycles it under the lock.
			// An exception from processRegion is printed; any other exception ends the loop.
			while (this.landscape) {
				System.currentTimeMillis();
				// An interrupt during the sleep throws and leaves the loop through the outer
				// catch.
				Thread.sleep(35);

				if (outQueue.size() > 0) {
					synchronized (outQueue) {
						if (outQueue.size() > 0) {
							// The frame is peeked, not polled, so it stays at the head of the
							// queue while processRegion works, and the lock is held that whole
							// time.
							outBitmap = outQueue.peek();
							// 处理牌区域
							try {
								processRegion(outBitmap, this.cutY,
										this.cutWidth, this.cutX, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();
							this.resultSaver.recycleBitmap(outBitmap);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("ReadThread：" + ex);
			ex.printStackTrace();
		}
	}
	
}
