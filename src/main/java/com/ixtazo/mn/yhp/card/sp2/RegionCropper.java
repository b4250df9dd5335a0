/*
 * Polls a shared frame queue, crops each frame to a configured area and binarizes it with a native
 * HSV call. It then cuts up to three configured sub-regions (left, right, pop) and keeps the
 * external contours that pass area and size tests. Each accepted slice is compared with the
 * previous slice of the same region. A slice is queued to that region's output queue only when it
 * is at least 0.9999 similar on the second through eleventh consecutive repeat. applyConfig must
 * supply a nonzero scale before frames are processed, and setLandscape(true) must precede run,
 * because the loop exits once landscape is false.
 */
package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * 区域识别线程
 * */
public class RegionCropper implements Runnable {
	/**
	 * Static queues come from BitmapQueues: outBitmaps is the input read by run, and the other
	 * three receive merged slices from handleSlice.
	 */
	private static Queue<Bitmap> outBitmaps = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popBitmaps = BitmapQueues.popQueue;
	/**
	 * Read only by processFrame when orientation is 1: index 0 is the left x for cropRect and
	 * index 3 its third argument; it starts as zeros.
	 */
	protected int[] cropArea = new int[4];

	private String logTag = "截取出牌区域线程";

	private String gameName = "";
	private boolean landscape = false;
	private ImageComparator imageMatcher = new ImageComparator();
	private int[] hsvRange;
	private CardBean regionConfig = new CardBean(); // 区域配置
	private double scale = 0;
	private float cropX = 0, cropY = 0, cropWidth = 0, cropHeight = 0;
	private float rangeLimit = 0, headHeight = 0, lineWidth = 0,
			lineHeightUnit = 0, gapUnit = 0;
	private int lineHeight = 0, gapPx = 0;
	private float offsetUnit = 0;
	/**
	 * A slice counts as a repeat when similarityExact returns at least this value.
	 */
	private double similarThreshold = 0.9999;
	/**
	 * Passed to mergeSecondRow as the colour its edge scans look for; the constructor switches it
	 * for one service name.
	 */
	private int bgColor = 0xE6E4E3;

	/**
	 * Pixel width derived in applyConfig; handleSlice trims it from the right of wide slices, and
	 * mergeSecondRow uses it to shorten the second row.
	 */
	private int trimWidth = 0;
	/**
	 * Each region keeps its last slice and a count of consecutive repeats; detectContours nulls
	 * the last slice when a region has no contours, and processFrame zeros all streaks when
	 * binarization yields an empty Mat.
	 */
	private Bitmap lastLeft = null;
	private int leftStreak = 0;

	private Bitmap lastRight = null;
	private int rightStreak = 0;

	private Bitmap lastPop = null;
	private int popStreak = 0;
	private boolean extraColumn = false;
	private int topOffset = 0;
	private int orientation = 0;
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner bitmapUtil;

	public RegionCropper(Context context, Service service) {
		// orientation comes from stored preferences and gameName from the service context, so both
		// are fixed for the lifetime of the instance.
		this.orientation = UpdatePrefs.getOpenBlack(context);
		this.opencvUtil = new CopencvUtil();
		this.gameName = ServiceStopper2.getContextSimpleName(context);
		this.bitmapUtil = new BitmapEdgeScanner();
		if (this.gameName.equals("Child_TtDdzService")) {
			this.bgColor = 0xEBEBEB;
		}
	}

	/**
	 * 合并右边剪切的数据到左边
	 */
	private Bitmap mergeSecondRow(Bitmap src, int heigth, int color, Bitmap src2,
			int x) {
		// Second-row handling applies only when the slice is taller than heigth and wider than six
		// card widths.
		boolean secondFlag = false;
		if (src.getHeight() > heigth
				&& src.getWidth() > this.lineWidth * this.scale * 6) {
			secondFlag = true;
		}
		// 矩形框
		Bitmap src3 = bitmapUtil.cropRect(src, 0, 0, src.getWidth() - 2,
				this.lineHeight);
		Bitmap src4 = null;
		int cutw = 0, cuth = 0;
		if (src3 != null) {
			try {
				if (secondFlag) {// 有第二排的情况
					// The second row starts offsetUnit*scale rows down, and its left and right
					// ends are found by scanning src2 for the background colour at that row.
					cuth = (int) (this.offsetUnit * this.scale);
					int s2 = bitmapUtil.findLeftEdge(src2, color, cuth);
					int e2 = bitmapUtil.findRightEdge(src2, color, cuth);
					if (gameName.contains("Child_Wl"))
						s2 = 1; // 统一第二排合并
					System.out.println("第二排：" + s2 + "," + e2 + "," + cuth
							+ ",imgw=" + src.getWidth() + ",ingh="
							+ src.getHeight() + ",h=" + this.lineHeight);
					if (s2 >= 0 && e2 != 0) {
						cutw = e2 - s2;
						if (cutw > (int) (this.lineWidth * this.scale)) {
							// Shortens the row end by x−2 pixels, or by only 2 if that would pass
							// s2; e.g. s2=10, e2=300, x=40 gives end=262 and cutw=252.
							int end = e2 - x + 2;
							if (end - s2 < 0)
								e2 -= 2;
							else
								e2 = end;
							cutw = e2 - s2;
							int hd = src.getHeight() - (cuth + this.lineHeight);// 剩余高度
							// The crop is taken only when a positive width remains and there is
							// height left below the second row.
							if (cutw > 0 && hd > 0) {
								src4 = bitmapUtil.cropRect(src, s2, cuth, e2, cuth + this.lineHeight);
								src3 = imageMatcher.concatHorizontal(src3, src4);
								imageMatcher.recycleBitmap(src4);
							}
						}
					}
				} else {
					// With a gap of at most one pixel there is nothing to append, so only the
					// first-row strip is returned.
					if (this.gapPx <= 1)
						return src3;
					// 不存在第二排
					cutw = (int) (3 * this.scale);
					src4 = bitmapUtil.cropRect(src, 0, this.lineHeight - cutw, src
							.getWidth(), this.lineHeight + this.gapPx);
					src3 = imageMatcher.concatHorizontal(src3, src4);
					imageMatcher.recycleBitmap(src4);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return src3;
	}

	/**
	 * 截取子区域并检测轮廓
	 */
	private void processRegion(String pos, Mat outputMat, Mat srcMat, int x,
			int y, int width, int height) {
		// Narrowing by one pixel keeps the rectangle inside outputMat whenever it would reach the
		// right edge as measured by cols(), so the submatrix constructor does not get a region past
		// the border.
		if (x + width >= outputMat.cols()) {// 防止宽度溢出
			width--;
		}
		// Both submatrices use the same rectangle, so the binary mask and the colour image stay
		// pixel-aligned for detectContours.
		Rect rect = new Rect(x, y, width, height);
		Mat submat1 = new Mat(outputMat, rect);// 新的Mat对象创建，此时只是对outputMat的数据引用
		Mat submat2 = new Mat(srcMat, rect);// 新的Mat对象创建
		// 边缘检测
		detectContours(submat1, submat2, pos);
		submat1.release();
		submat2.release();
	}

	/**
	 * The run loop passes width, height, x, y here, and cropByRatio receives them in the order x,
	 * w, h, y.
	 */
	public void processFrame(Bitmap orgImage, float w1, float h1, float x1,
			float y1, String posname) {
		long time = System.currentTimeMillis();
		if (orientation == 1) {
			if (cropArea[0] > 0 || MyApp.valuesX[2] > 0) { // 重新裁剪
				// 矩形框
				orgImage = bitmapUtil.cropRect(orgImage, this.cropArea[0], 0,
						this.cropArea[3], orgImage.getHeight());
			}
		}
		// 矩形框
		orgImage = bitmapUtil.cropByRatio(orgImage, x1, w1, h1, y1);
		Mat srcMat = MatBitmapConverter.toMat(orgImage);
		Mat outputMat = new Mat();
		// Only the "out" position binarizes; any other name leaves outputMat empty, so the else
		// branch below resets all streaks.
		if (posname.equals("out")) {
			// 图像二值化
			if (gameName.contains("Child_Hlmj_SkService")) {
				this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), outputMat.getNativeObjAddr(),
						hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
						hsvRange[4], hsvRange[5], hsvRange[6], 1450);
			} else {
				this.opencvUtil.jniImageOutHsvCom(srcMat.getNativeObjAddr(), outputMat.getNativeObjAddr(),
						hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3],
						hsvRange[4], hsvRange[5], hsvRange[6], 1450);
			}
		}
		if (outputMat.cols() > 0 && outputMat.rows() > 0) {
			int outw = srcMat.cols(), outh = srcMat.rows();
			// 切割左边区域
			if (regionConfig.getCardFrame()[0] == 1) {
				int x2 = 0, y2 = 0, w = 0, h = 0;
				if (regionConfig.getCardFrame()[1] > 0)
					x2 = (int) (outw / regionConfig.getCardFrame()[1]);
				if (regionConfig.getCardFrame()[2] > 0)
					y2 = (int) (outh / regionConfig.getCardFrame()[2]);
				w = (int) (outw / regionConfig.getCardFrame()[3]);
				if (regionConfig.getCardFrame()[4] > 0)
					h = (int) (outh / regionConfig.getCardFrame()[4]);
				else
					h = outh - y2;
				processRegion("left", outputMat, srcMat, x2, y2, w, h);
			}
			// 切割右边区域
			if (regionConfig.getCardShade()[0] == 1) {
				int x2 = 0, y2 = 0, w = 0, h = 0;
				if (regionConfig.getCardShade()[1] > 0)
					x2 = (int) (outw / regionConfig.getCardShade()[1]);
				if (regionConfig.getCardShade()[2] > 0)
					y2 = (int) (outh / regionConfig.getCardShade()[2]);
				w = (int) (outw / regionConfig.getCardShade()[3]);
				if (regionConfig.getCardShade()[4] > 0)
					h = (int) (outh / regionConfig.getCardShade()[4]);
				else
					h = outh - y2;
				processRegion("right", outputMat, srcMat, x2, y2, w, h);
			}
			// 切割弹窗区域
			if (regionConfig.getCardCorner()[0] == 1) {
				int x2 = 0, y2 = 0, w = 0, h = 0;
				if (regionConfig.getCardCorner()[1] > 0)
					x2 = (int) (outw / regionConfig.getCardCorner()[1]);
				if (regionConfig.getCardCorner()[2] > 0)
					y2 = (int) (outh / regionConfig.getCardCorner()[2]);
				w = (int) (outw / regionConfig.getCardCorner()[3]);
				if (regionConfig.getCardCorner()[4] > 0)
					h = (int) (outh / regionConfig.getCardCorner()[4]);
				else
					h = outh - y2;
				processRegion("pop", outputMat, srcMat, x2, y2, w, h);
			}
		} else {
			leftStreak = 0;
			rightStreak = 0;
			popStreak = 0;
		}
		// Frees the cropped frame and both Mats; run recycles the original queued bitmap on its
		// own.
		orgImage.recycle();
		srcMat.release();
		outputMat.release();
	}

	public void applyConfig(SkillLayout cardRegion) {
		regionConfig.applyConfig(cardRegion);
		this.scale = regionConfig.getBitmapInfo()[2];
		this.hsvRange = regionConfig.getOutArrHsv();
		this.cropX = regionConfig.getOutArea()[0];
		this.cropWidth = regionConfig.getOutArea()[1];
		this.cropY = regionConfig.getOutArea()[2];
		this.cropHeight = regionConfig.getOutArea()[3];
		this.rangeLimit = regionConfig.getOutArea()[6];
		this.headHeight = regionConfig.getTwoOutArea()[1];
		this.lineHeightUnit = regionConfig.getCardHeight();
		this.lineWidth = regionConfig.getCardWidth();
		this.gapUnit = regionConfig.getRatio();
		// Pixel sizes are unit values times scale, truncated; e.g. card height 30 at scale 1.5
		// gives 45.
		this.lineHeight = (int) (this.lineHeightUnit * this.scale);
		this.gapPx = (int) (this.gapUnit * this.scale);
		if (regionConfig.getPlayerInfo()[1] == 1) {
			this.extraColumn = true;
		}
		this.trimWidth = (int) (regionConfig.getCardInfo()[4] * scale);
		// Stored unscaled; detectContours multiplies it by scale to get the rows skipped at the
		// top of each slice.
		this.topOffset = regionConfig.getCardInfo()[5];
		this.offsetUnit = regionConfig.getTwoOutArea()[2];
	}

	/**
	 * 获取轮廓并按大小过滤，截取指定物体大小的区域图像
	 */
	public void detectContours(Mat outputMat1, Mat outputMat2, String pos) {
		// 寻找轮廓的函数
		try {
			long time = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(outputMat1, contours, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			int cropx = 0, cury = 0, curw = 0, curh = 0;
			// Rows skipped at the top of every cut slice; the white-edge scan below can push it
			// further down.
			cury = (int) (this.topOffset * this.scale);// 排除顶部干扰
			cropx = (int) (1 * this.scale);
			if (gameName.contains("Child_Bbzj_Sk"))
				cropx = 0;
			if (contours.size() > 0) {
				int i = 0;
				for (MatOfPoint point : contours) {
					i++;
					// 此处删选获取指定面积的值
					if (Imgproc.moments(point).m00 > 1300) {
						// 根据轮廓形状去拟合，也就是找一个几乎封闭包围该轮廓的矩形
						Rect rect = Imgproc.boundingRect(contours.get(i - 1));
						// 确定目标图像大小
						if (rect.width <= this.scale * 50
								|| rect.height <= 65 * this.scale
								|| rect.width >= outputMat1.cols()
								|| rect.height >= outputMat1.rows())
							continue;
						curw = rect.width;
						curh = rect.height;
						// A box is accepted when it is both big enough and low enough, or large on
						// both axes. For example, at scale 2 with limits 60, 40 and 100, it needs
						// width >120 and 80< height <200.
						boolean sizeOk = curw > this.regionConfig.getOutArea()[4] * this.scale
								&& curh > this.regionConfig.getOutArea()[5] * this.scale;
						boolean lowOk = curh < this.regionConfig.getOutArea()[7] * this.scale;
						boolean largeOk = curw > this.rangeLimit * this.scale
								&& curh > this.headHeight * this.scale;
						int sliceWidth = curw - cropx;
						boolean accept = true;
						if (gameName.contains("Child_Wl_")) {
							if (rect.y == 0) {
								if (pos.contains("pop")) {
									if (rect.x == 0 && pos.contains("right")
											|| pos.contains("left") && rect.x + rect.width == outputMat1.cols()) {
										lowOk = false;
									}
								} else if (curw > this.scale * 220) {
									Bitmap src = MatBitmapConverter.toBitmapRgb565(outputMat1);
									int ry = rect.x + cropx * 2, ux = 0;
									// 右边得另外处理
									if (pos.contains("right"))
										ry = rect.x + rect.width - (2 * cropx);
									ux = bitmapUtil.findTopColorEdge(src, 0xFFFFFF, ry); // 查找白色部分
									if (ux > 0) {
										cury += ux;
										lowOk = true;
									}
									if (curw > this.scale * 400) {
										if (pos.contains("right"))
											cropx = rect.width + rect.x - (int) (400 * this.scale);
										sliceWidth = (int) (400 * this.scale);
									}
								} else {
									accept = false;
								}
							} else if (pos.contains("pop")) {
								if (rect.width < this.scale * 300) {
									if (rect.x == 0 || rect.x + rect.width == outputMat1.cols())
										lowOk = false;
								} else if (rect.y + rect.height == outputMat1.rows() && !lowOk && !largeOk) {
									lowOk = true;
								}
							}
						}
						if ((sizeOk && lowOk || largeOk) && accept) {
							// 绘制轮廓，在原图用白色填充轮廓
							Imgproc.drawContours(outputMat1, contours, i - 1,
									new Scalar(255, 255, 255), Imgproc.FILLED);
							// The slice shifts right by cropx and down by cury, and loses cury
							// rows of height.
							Rect rect2 = new Rect(rect.x + cropx, rect.y + cury,
									sliceWidth, curh - cury);
							Mat submat2 = new Mat(outputMat2, rect2);// 新的Mat对象创建
							Mat submat1 = new Mat(outputMat1, rect2);// 新的Mat对象创建
							handleSlice(submat2, pos, submat1); // 对切割后的图片进行处理
							submat2.release();
						}
					}
				}
			} else {
				if (pos.contains("left")) {
					// Clearing the last slice makes the next slice start a new streak at zero.
					this.lastLeft = null;
				} else if (pos.contains("right")) {
					this.lastRight = null;
				} else if (pos.contains("pop")) {
					this.lastPop = null;
				}
			}
			outputMat2.release(); // 清除不需要的过程数据
			hierarchy.release();
			outputMat1.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断前后两次获取的图片一致性
	public void handleSlice(Mat outputMat, String pos, Mat outputMat2) {
		if (this.gameName.contains("Child_Wl") && outputMat.cols() < this.scale * 85) {
		} else {
			// Trims trimWidth columns only when the remainder is wider than one card and than
			// 20*scale; e.g. 300 cols, trim 40, card width 50, scale 2 leaves 260.
			if (this.trimWidth > 0
					&& (outputMat.cols() - this.trimWidth) > this.lineWidth
							* this.scale
					&& (outputMat.cols() - this.trimWidth) > this.scale * 20) {
				Rect rect = new Rect(0, 0, outputMat.cols() - this.trimWidth,
						outputMat.rows());
				outputMat = new Mat(outputMat, rect);// 新的Mat对象创建
			}
		}
		Bitmap src = MatBitmapConverter.toBitmapRgb565(outputMat);
		Bitmap src2 = MatBitmapConverter.toBitmapRgb565(outputMat2);
		// 判断相似度
		double r = 0.01;
		// Too-small slices return before comparison, so the stored slice and streak stay
		// unchanged.
		if (src.getWidth() <= 12 || src.getHeight() < this.lineHeight)
			return;
		if (pos.equals("left")) {
			// The streak grows when similarity reaches the threshold; otherwise it resets, and the
			// current slice becomes the new reference either way.
			if (this.lastLeft != null
					&& !((r = this.imageMatcher.similarityExact(src, this.lastLeft)) < this.similarThreshold)) {
				this.leftStreak++;
			} else {
				this.leftStreak = 0;
			}
			this.lastLeft = src;
		} else if (pos.equals("right")) {
			if (this.lastRight != null
					&& !((r = this.imageMatcher.similarityExact(src, this.lastRight)) < this.similarThreshold)) {
				this.rightStreak++;
			} else {
				this.rightStreak = 0;
			}
			this.lastRight = src;
		} else if (pos.equals("pop")) {
			if (this.lastPop != null
					&& !((r = this.imageMatcher.similarityExact(src, this.lastPop)) < this.similarThreshold)) {
				this.popStreak++;
			} else {
				this.popStreak = 0;
			}
			this.lastPop = src;
		}
		// 相似度足够时合并并入队
		if (r > 0.80) {
			Bitmap src3 = this.mergeSecondRow(src,
					(int) ((this.headHeight + 5) * this.scale), this.bgColor,
					src2, this.trimWidth);
			if (src3 != null) {
				if (pos.equals("left")) {
					// The window 2..11 queues a slice on the second through eleventh consecutive
					// repeat and stops while it stays unchanged longer.
					if (this.leftStreak < 12 && this.leftStreak > 1)
						this.leftBitmaps.offer(src3);
				} else if (pos.equals("right")) {
					if (this.rightStreak < 12 && this.rightStreak > 1)
						this.rightBitmaps.offer(src3);
				} else if (pos.equals("pop")) {
					if (this.popStreak < 12 && this.popStreak > 1)
						this.popBitmaps.offer(src3);
				}
			}
		}
		// Only the mask bitmap is recycled, because src is kept as the region's last slice.
		src2.recycle();
	}

	public void setLandscape(boolean b) {
		// The run loop checks this flag on each pass, so setting it false stops the thread after
		// the current pass.
		this.landscape = b;
		Log.e(this.logTag, "isLandscape=" + b);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			long time = 0;
			while (this.landscape) {
				time = System.currentTimeMillis();
				// Waits 39 ms between polls whether or not a frame is queued.
				Thread.sleep(13*3);
				// Frames are left queued until applyConfig sets a nonzero scale.
				if (this.scale == 0) {
					Log.e("没有获取到值", "virH=" + this.scale + ","
							+ this.regionConfig.getOutArea()[1] + "," + this.regionConfig.getServiceName());
					continue;
				}
				if (outBitmaps.size() > 0) {
					// Checks the size again under the lock, then peeks so the frame stays at the
					// head while it is processed. It is polled and recycled even if processFrame
					// throws.
					synchronized (outBitmaps) {
						if (outBitmaps.size() > 0) {
							Bitmap orgBitmap = outBitmaps.peek();
							try {
								processFrame(orgBitmap, this.cropWidth, this.cropHeight,
										this.cropX, this.cropY, "out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outBitmaps.poll();
							imageMatcher.recycleBitmap(orgBitmap);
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
