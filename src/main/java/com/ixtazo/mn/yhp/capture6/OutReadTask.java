/*
 * Runs as a worker loop that takes camera or screen frames from a shared static queue and cuts out
 * the regions where played cards appear. Each frame is cropped by the configured ratios, and a
 * native HSV call turns it into a mask. Up to three sub-regions (left, right, pop) are then
 * searched for large contours. Each accepted contour crop is compared with the previous crop of
 * its region, and it is offered to that region's output queue only while it keeps repeating.
 * applyConfig must run first, since run skips frames while scale is 0, and setLandscape(true) must
 * be called before run or the loop exits at once.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutReadTask implements Runnable {
	/**
	 * These queues are shared with other threads; run holds the allImages lock while it peeks,
	 * processes and polls one frame.
	 */
	private static Queue<Bitmap> allImages = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> topQueue = BitmapQueues.popQueue;

	private CopencvUtil copencv_Util;
	private BitmapEdgeScanner SplitBitmap;
	private int[] arrhsv; // hsv
	protected int region[] = new int[4];
	private String TAG = "截取出牌区域线程";
	/**
	 * run loops only while this is true; it is set only through setLandscape.
	 */
	private boolean searchOut = false;
	private ImageComparator imgOps = new ImageComparator();
	private CardBean cardbean = new CardBean();

	private double scale = 0; // 分辨率和定位服务识别图缩放比例
	private float left = 0, right = 0, top = 0, bottom = 0, zuobiao = 0, zuobiaoTwo = 0;
	private float maxheight = 0, minwidth = 0, everycardwidth = 0;
	private int szh = 0;
	private int sz = 0;

	/**
	 * A similarity at or above this counts a crop as unchanged from the previous crop of the same
	 * region.
	 */
	private double samepoint = 0.9999;
	/**
	 * Passed as dugezh to cropSecondRow and on to the edge scanners; the constructor replaces it
	 * for one service name.
	 */
	private int keyvalue = 0xE6E4E3;

	private String servicename = "";

	/**
	 * leftduizhi is the scaled width trimmed from the right of each crop and passed as lz_w;
	 * duizhibz, once scaled, is the top offset cut from each contour box; xstodysz equal to 1
	 * enables the horizontal pre-crop in searchImage.
	 */
	private int leftduizhi = 0, xstodysz = 0, duizhibz = 0;

	public OutReadTask(Context context, Service svr) {
		xstodysz = UpdatePrefs.getOpenBlack(context);

		copencv_Util = new CopencvUtil();
		servicename = ServiceStopper2.getContextSimpleName(context);
		SplitBitmap = new BitmapEdgeScanner();
		if (servicename.equals("Child_TtDdzService")) {
			keyvalue = 0xEBEBEB;
		}
	}

	/**
	 * Always starts from the top sz rows as the first row. When the image counts as two rows, the
	 * second row's x range is found in chengshi from row fhleft and its band is appended;
	 * otherwise a strip just below the first row is appended. On invalid edges or an exception,
	 * the first row (or whatever was joined so far) is returned. Example: minwidth 30 at scale 2
	 * needs a width above 360 for the two-row path.
	 */
	private Bitmap cropSecondRow(Bitmap bitmap, int minHeight, int dugezh, Bitmap chengshi, int lz_w) {
		// Taller than minHeight and wider than six cards is treated as two rows, with the second row
		// appended to the right of the first.
		boolean leftsp = bitmap.getHeight() > minHeight && bitmap.getWidth() > minwidth * scale * 6;
		Bitmap shangpaichengshi = null;
		Bitmap hy = SplitBitmap.cropRect(bitmap, 0, 0, bitmap.getWidth() - 2, sz);
		if (hy != null) {
			try {
				if (leftsp) {// second row: append its cropped part to the right

					int fhleft = (int) (zhengfagnfangshi * scale);
					int x2 = SplitBitmap.findLeftEdge(chengshi, dugezh, fhleft);
					int x2w = SplitBitmap.findRightEdge(chengshi, dugezh, fhleft);
					if (servicename.contains("Child_Wl")) {
						x2 = 1;
					}
					System.out.println("第二排：" + x2 + "," + x2w + "," + fhleft + ",imgw=" + bitmap.getWidth() + ",ingh="
							+ bitmap.getHeight() + ",h=" + sz);
					if (x2 < 0 || x2w == 0 || x2w - x2 <= (int) (minwidth * scale)) {
						return hy;
					}

					// Pulls the right edge in by lz_w minus 2. Example: x2 10, x2w 100, lz_w 20
					// gives 82. If that would fall left of x2, only 2 pixels are taken off.
					int trimmedRight = x2w - lz_w + 2;
					if (trimmedRight - x2 < 0) {
						x2w -= 2;
					} else {
						x2w = trimmedRight;
					}

					// Serves only as a guard that rows remain below the second band's start plus
					// sz; the crop itself uses fhleft to fhleft + sz.
					int zhsz2 = bitmap.getHeight() - (sz + fhleft);
					if (x2w - x2 <= 0 || zhsz2 <= 0) {
						return hy;
					} else {
						shangpaichengshi = SplitBitmap.cropRect(bitmap, x2, fhleft, x2w, fhleft + sz);
					}
					hy = imgOps.concatHorizontal(hy, shangpaichengshi);
					imgOps.recycleBitmap(shangpaichengshi);
				} else {

					// The strip starts 3 * scale rows above the first row's bottom, so it overlaps
					// slightly; with sz 60 and scale 2 it spans rows 54 to 60 + szh.
					int duoyusz = sz - (int) (scale * 3);
					if (szh <= 1) {
						return hy;
					}
					shangpaichengshi = SplitBitmap.cropRect(bitmap, 0, duoyusz, bitmap.getWidth(), sz + szh);
					hy = imgOps.concatHorizontal(hy, shangpaichengshi);

					imgOps.recycleBitmap(shangpaichengshi);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hy;
	}

	/**
	 * Clamps the rectangle so it ends one pixel inside dimage, then makes views of both the colour
	 * image and the mask at the same rectangle and hands them to detectOuts. Example: 500 columns,
	 * x 400, width 150 gives width 99.
	 */
	private void searchCard(String pd, Mat yuanImage, Mat dimage, int x, int y, int width, int height) {
		try {
			Mat lrimage1;
			int fx = x + width;
			if (fx >= dimage.cols()) {
				width = dimage.cols() - x - 1;
			}
			if (y + height >= dimage.rows()) {
				height = dimage.rows() - y - 1;
			}
			lrimage1 = new Mat(dimage, new Rect(x, y, width, height));
			Mat yuanImage2 = new Mat(yuanImage, new Rect(x, y, width, height));
			detectOuts(yuanImage2, lrimage1, pd);
			yuanImage2.release();
			lrimage1.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the "out" mode fills the mask; in any other mode yuanImage stays empty and the counters
	 * are reset. Each sub-region whose config flag [0] is 1 is placed by dividing the image size
	 * by its divisors. Example: 600 columns with [1] = 3 and [3] = 2 gives x 200 and width 300. A
	 * zero divisor for x or y gives 0, and a zero [4] gives the remaining height.
	 */
	public void searchImage(Bitmap bitmapTemp, float top, float bottom, float left, float right, String c) {
		long d1 = System.currentTimeMillis();
		Bitmap bmp1 = null;
		if (xstodysz == 1 && (region[0] > 0 || MyApp.valuesX[2] > 0)) {
			bmp1 = SplitBitmap.cropRectSafe(bitmapTemp, region[0], 0, region[3], bitmapTemp.getHeight());
		} else {
			bmp1 = bitmapTemp;
		}

		Bitmap outputArea = SplitBitmap.cropByRatioAlt(bmp1, left, top, right, bottom);
		Mat dimage = MatBitmapConverter.toMat(outputArea);
		Mat yuanImage = new Mat();
		if (c.equals("out")) {
			if (!servicename.contains("Child_Dydg_dgsrService") && !servicename.contains("Child_Dq_TsdgService") && !servicename.contains("Child_DouqiWx_Cydg")) {
				copencv_Util.jniImageOutHsvCom(dimage.getNativeObjAddr(), yuanImage.getNativeObjAddr(), arrhsv[0], arrhsv[1], arrhsv[2], arrhsv[3], arrhsv[4], arrhsv[5], arrhsv[6], 1450);
			} else {
				copencv_Util.jniImageOutHsvCom(dimage.getNativeObjAddr(), yuanImage.getNativeObjAddr(), arrhsv[0], arrhsv[1], arrhsv[2], arrhsv[3], arrhsv[4], arrhsv[5], arrhsv[6], 1450);
			}

		}

		if (yuanImage.cols() > 0 && yuanImage.rows() > 0) {
			if (cardbean.getRatios()[0] == 1) {
				int fx = cardbean.getRatios()[1] > 0 ? (int) (dimage.cols() / cardbean.getRatios()[1]) : 0;
				int y = cardbean.getRatios()[2] > 0 ? (int) (dimage.rows() / cardbean.getRatios()[2]) : 0;
				int w = (int) (dimage.cols() / cardbean.getRatios()[3]);
				int h = cardbean.getRatios()[4] > 0 ? (int) (dimage.rows() / cardbean.getRatios()[4]) : dimage.rows() - y;
				searchCard("left", yuanImage, dimage, fx, y, w, h);
			}
			if (cardbean.getSubRatios()[0] == 1) {
				int fx = cardbean.getSubRatios()[1] > 0 ? (int) (dimage.cols() / cardbean.getSubRatios()[1]) : 0;
				int y = cardbean.getSubRatios()[2] > 0 ? (int) (dimage.rows() / cardbean.getSubRatios()[2]) : 0;
				int w = (int) (dimage.cols() / cardbean.getSubRatios()[3]);
				int h = cardbean.getSubRatios()[4] > 0 ? (int) (dimage.rows() / cardbean.getSubRatios()[4]) : dimage.rows() - y;
				searchCard("right", yuanImage, dimage, fx, y, w, h);
			}

			if (cardbean.getBlockInfo()[0] == 1) {
				int fx = cardbean.getBlockInfo()[1] > 0 ? (int) (dimage.cols() / cardbean.getBlockInfo()[1]) : 0;
				int y = cardbean.getBlockInfo()[2] > 0 ? (int) (dimage.rows() / cardbean.getBlockInfo()[2]) : 0;
				int w = (int) (dimage.cols() / cardbean.getBlockInfo()[3]);
				int h = cardbean.getBlockInfo()[4] > 0 ? (int) (dimage.rows() / cardbean.getBlockInfo()[4]) : dimage.rows() - y;
				searchCard("pop", yuanImage, dimage, fx, y, w, h);
			}

		} else {

			// With an empty mask every repeat count restarts, so nothing is offered until a crop
			// repeats again.
			lefttupian = 0;
			righttupian = 0;
			midtupian = 0;
		}
		outputArea.recycle();
		dimage.release();
		yuanImage.release();
	}

	/**
	 * Copies the config and derives the scaled sizes used everywhere else; until this sets a
	 * non-zero scale, run ignores every frame.
	 */
	public void applyConfig(CardConfig bean) {
		cardbean.applyConfig(bean);
		scale = cardbean.getBmpInfo()[2];// 缩放比例
		arrhsv = cardbean.getOutArrHsv();// hsv
		left = cardbean.getOutArea()[0];
		top = cardbean.getOutArea()[1];
		right = cardbean.getOutArea()[2];
		bottom = cardbean.getOutArea()[3];

		zuobiao = cardbean.getOutArea()[6];
		zuobiaoTwo = cardbean.getTwoOutArea()[1];
		maxheight = cardbean.getCardHeight();
		minwidth = cardbean.getCardWidth();
		everycardwidth = cardbean.getScaleFactor();
		// For example, a card height of 40 at scale 1.5 gives sz 60, the row height used in
		// cropSecondRow and matchImage.
		sz = (int) (maxheight * scale);
		szh = (int) (everycardwidth * scale);
		if (cardbean.getPlayerInfo()[1] == 1) {
			playerFlag = true;
		}
		leftduizhi = (int) (cardbean.getCardInfo()[4] * scale);
		duizhibz = cardbean.getCardInfo()[5];
		zhengfagnfangshi = cardbean.getTwoOutArea()[2];
	}

	/**
	 * Per-region state: the last crop kept and how many consecutive crops matched it at samepoint
	 * or better.
	 */
	private int lefttupian = 0, righttupian = 0, midtupian = 0;
	private Bitmap left1 = null;
	private Bitmap right1 = null;
	private Bitmap mid1 = null;

	/**
	 * Trims leftduizhi off the right only when what remains is wider than one card and than 20 *
	 * scale, then converts the crop and its mask to RGB565. Crops narrower than 13 pixels or
	 * shorter than sz leave the region's state untouched.
	 */
	public void matchImage(Mat xinimage, String ps, Mat dy) {

		Mat cropped = xinimage;
		boolean goon = true;

		// Child_Wl keeps narrow images uncropped
		if (servicename.contains("Child_Wl") && cropped.cols() < (scale * 85)) {
			goon = false;
		}

		if (goon && leftduizhi > 0 && cropped.cols() - leftduizhi > minwidth * scale && cropped.cols() - leftduizhi > (scale * 20)) {
			Rect rect = new Rect(0, 0, cropped.cols() - leftduizhi, cropped.rows());
			cropped = new Mat(xinimage, rect);
		}
		Bitmap bytes = MatBitmapConverter.toBitmapRgb565(cropped);
		Bitmap dyimg = MatBitmapConverter.toBitmapRgb565(dy);

		// Keeping 0.01 when there is no previous crop stops the first crop of a run from being
		// offered.
		double xsd = 0.01;
		if (bytes.getWidth() > 12 && bytes.getHeight() >= sz) {

			if (ps.equals("left")) {
				Bitmap lastImg = this.left1;
				this.left1 = bytes;
				if (lastImg == null || (xsd = imgOps.similarityExact(bytes, lastImg)) < samepoint) {
					this.lefttupian = 0;
				} else {
					this.lefttupian += 1;
				}

			} else if (ps.equals("right")) {
				Bitmap lastImg = this.right1;
				this.right1 = bytes;
				if (lastImg == null || (xsd = imgOps.similarityExact(bytes, lastImg)) < samepoint) {
					this.righttupian = 0;
				} else {
					this.righttupian += 1;
				}
			} else if (ps.equals("pop")) {
				Bitmap lastImg = this.mid1;
				this.mid1 = bytes;
				if (lastImg == null || (xsd = imgOps.similarityExact(bytes, lastImg)) < samepoint) {
					this.midtupian = 0;
				} else {
					this.midtupian += 1;
				}
			}

			// Queues only on counts 1 to 11. Example: the same cards held for 14 frames: frame 1
			// has no previous crop, frames 2 to 12 (counts 1 to 11) are offered, and from frame 13
			// on nothing is offered until the crop changes.
			if (xsd > 0.80) {
				Bitmap wbyte = cropSecondRow(bytes, (int) ((zuobiaoTwo + 5) * scale), keyvalue, dyimg, leftduizhi);

				if (wbyte != null) {
					if (ps.equals("left")) {
						if (lefttupian < 12 && lefttupian > 0) {
							leftQueue.offer(wbyte);
						}
					} else if (ps.equals("right")) {
						if (righttupian < 12 && righttupian > 0) {
							rightQueue.offer(wbyte);
						}
					} else if (ps.equals("pop")) {
						if (midtupian < 12 && midtupian > 0) {
							topQueue.offer(wbyte);
						}
					}
				}
			}

			dyimg.recycle();
		}

	}

	/**
	 * Finds the outer contours of the mask and keeps those with area above 1300 whose box is at
	 * least 50 * scale wide and 65 * scale tall but smaller than the mask. Each one that passes
	 * the size tests is cut out with an inset and passed to matchImage. When the mask has no
	 * contours, the region's last crop is cleared so the next match starts a fresh run.
	 */
	public void detectOuts(Mat yuanImage, Mat m, String pd) {
		try {
			long d1 = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat v = new Mat();
			Imgproc.findContours(yuanImage, contours, v, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				int i = 0;
				// 遍历所有轮廓

				for (MatOfPoint contour : contours) {
					i++;
					Moments moments = Imgproc.moments(contour);
					if (moments.m00 <= 1300) {
						continue;
					}
					double ratio = moments.m10;
					double area = moments.m00;


					// i counts loop iterations, so i - 1 indexes the current contour.
					Rect rect = Imgproc.boundingRect(contours.get(i - 1));

					if (rect.width <= scale * 50 || rect.height <= scale * 65 || rect.width > yuanImage.cols() || rect.height >= yuanImage.rows()) {
						continue;
					}

					boolean zuosh = rect.width > cardbean.getOutArea()[4] * scale && rect.height > cardbean.getOutArea()[5] * scale;
					boolean youshang = false;
					if (rect.height < cardbean.getOutArea()[7] * scale) {
						youshang = true;
					}

					boolean zheshang = rect.width > (zuobiao * scale) && rect.height > (zuobiaoTwo * scale);

					int yshift = (int) (duizhibz * scale);
					int w = (int) (1 * scale);

					// a narrow region touching the side edge does not pass the size test
					if (rect.width < 180 * scale) {
						if (pd.contains("pop")) {
							if (rect.x == 0 || rect.x + rect.width == yuanImage.cols()) {

								zuosh = false;
							}

						} else if (pd.contains("right")) {
							if (rect.x == 0) {
								zuosh = false;
							}
						} else if (pd.contains("left")) {
							if (rect.x + rect.width == yuanImage.cols()) {
								zuosh = false;
							}
						}

					}
					// && binds before ||, so zheshang alone is enough. Otherwise both zuosh and
					// youshang are needed; for example, a wide box that is too tall fails.
					boolean isBig = zuosh && youshang || zheshang;
					if (!isBig) {
						continue;
					}
					// Filling the contour white before the views are made means the mask crop
					// passed as dy is white over the whole contour.
					Imgproc.drawContours(yuanImage, contours, i - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
					int sx = rect.x + w;
					int sy = rect.y + yshift;
					// The box is shifted right by one scaled pixel and down by yshift, with width
					// and height reduced by the same amounts so it stays inside the box.
					int sw = rect.width - w;
					int sh = rect.height - yshift;
					Rect rect1 = new Rect(sx, sy, sw, sh);
					Mat lrimage = new Mat(m, rect1);
					Mat yuanImage2 = new Mat(yuanImage, rect1);

					matchImage(lrimage, pd, yuanImage2);
					lrimage.release();
				}
			} else {

				if (pd.contains("left")) {
					left1 = null;
				} else if (pd.contains("right")) {
					right1 = null;
				} else if (pd.contains("pop")) {
					mid1 = null;

				}
			}
			m.release();
			v.release();
			yuanImage.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing false ends run the next time the loop condition is checked.
	 */
	public void setLandscape(boolean isLandscape) {
		this.searchOut = isLandscape;
		Log.e(TAG, "isLandscape="+isLandscape);
	}

	private float zhengfagnfangshi = 0;
	private boolean playerFlag = false;

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
		try {
			// About every 39 ms, a cheap unlocked size check is followed by a recheck under the
			// lock. The frame is peeked, processed, then polled and recycled, so it stays queued
			// while it is in use. A failed search still removes it, and an interrupt during sleep
			// ends the loop through the outer catch.
			while (searchOut) {
				long start = System.currentTimeMillis();
				Thread.sleep(39);
				if (scale == 0 || allImages.size() <= 0) {
					continue;
				}
				synchronized (allImages) {
					if (allImages.size() <= 0) {
						continue;
					}
					Bitmap bitmapTemp = allImages.peek();

					try {
						searchImage(bitmapTemp, top, bottom, left, right, "out");
					} catch (Exception e) {
						e.printStackTrace();
					}
					allImages.poll();
					imgOps.recycleBitmap(bitmapTemp);
				}
			}
		} catch (Exception ex) {
			System.out.println("ReadThread：" + ex);
			ex.printStackTrace();
		}
	}
}
