/*
 * Finds the played-card regions in captured frames and queues crops of them for OCR once they hold
 * still. run takes each frame from BitmapQueues.outFrameQueue, and cropRegions splits it into a
 * left and a right strip. sweepCmp builds an HSV mask of each strip, findWhitePoint picks large
 * contours from that mask, and cutAndCompare compares each contour crop with the previous crop for
 * the same side. While a region stays unchanged, OutCutLogo trims it and the result goes to
 * leftQueue or rightQueue. setsService2 and setLandscape(true) must both run before run starts:
 * the scaled thresholds start at zero, and the loop exits at once while isLandscape is false.
 */
package com.ixtazo.mn.yhp.ocr.readout;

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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutsReader implements Runnable {

	private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;


	/**
	 * These are consumer queues shared through BitmapQueues. OcrRecognizer reads them while
	 * holding each queue's own lock.
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private CopencvUtil util2;
	private BitmapEdgeScanner cropper;
	/**
	 * setLandscape replaces this array with a reference to MyApp.valuesX, so later changes to that
	 * array are seen here.
	 */
	protected int[] black_area = new int[4];
	private String TAG = "截取出牌区域线程";
	private String serviceName = "";
	private boolean isLandscape = false;
	private GameServiceBridge myUtil;
	private ImageComparator compareV2 = new ImageComparator();
	private int[] num_hsv = new int[7];
	private double hsvW = 0;
	private double differH = 0;
	private float ts = 0;
	private float ds = 0;
	private float dxs = 0;
	private float ls = 0;
	private float qs = 0;
	private float sl = 0;
	private float ms = 0;
	private float nq = 0;
	private double dx = 0;
	private double yq = 0;
	private double dh = 0;
	/**
	 * Similarity needed to count a crop as unchanged from the previous frame. Anything below it
	 * resets that side's counter.
	 */
	private double srcX = 0.9999;
	private int edgeColor = 15131875;
	private int cutW = 0;
	private int xzt = 0;

	private int dxx = 1;
	/**
	 * For each side, the last crop seen and how many frames in a row it has matched. cutAndCompare
	 * updates both and enqueues a crop only while the counter is between 1 and 11.
	 */
	private Bitmap b_l = null;
	private int c_l = 0;
	private Bitmap b_r = null;
	private int c_r = 0;
	private Bitmap b_p = null;
	private int c_p = 0;

	private boolean isopens = false;
	private int type=0;

	public OutsReader(Context context, Service service) {
		type=UpdatePrefs.getOpenBlack(context);
		util2 = new CopencvUtil();
		serviceName = ServiceStopper2.getContextSimpleName(context);
		cropper = new BitmapEdgeScanner();
		myUtil = new GameServiceBridge(context, service);
	}

	/**
	 * Keeps the top cutH rows of the region, or cutH2 rows if the region is narrow and tall
	 * enough. Wide, tall regions are treated as two rows of cards: the second row is found by
	 * scanning hsvMask for color at row top_xz, cropped, and joined to the first row with
	 * concatHorizontal. The result is returned as one image for OCR.
	 */
	private Bitmap OutCutLogo(Bitmap region, int minHeight, int color, Bitmap hsvMask,
			int cutWidth, String side) {

		int cutH = (int) (ls * differH);
		int cutH2 = cutH + (int) (40 * differH);

		Bitmap b1;
		// Example: with differH 1.0 and ls 50, cutH is 50 and cutH2 is 90. A region 150 wide and
		// 120 tall therefore keeps 90 rows.
		if (region.getWidth() < 160 * differH && cutH2 < region.getHeight()) {
			if (serviceName.contains("Child_Gmmj_DdzService")
					&& (region.getWidth() > 145 * differH && region.getWidth() < 165
							* differH) && region.getHeight() > 124 * differH) {
				b1 = cropper
						.cropRect(region, 0, 0, region.getWidth() - 2, cutH2 + (int) (6 * differH));
			} else {
				b1 = cropper.cropRect(region, 0, 0, region.getWidth() - 2, cutH2);
			}
		} else {
			b1 = cropper.cropRect(region, 0, 0, region.getWidth() - 2, cutH);
		}

		if (b1 != null && region.getHeight() > minHeight && region.getWidth() > qs * differH * 6) {
			// second row of cards
			int top_xz = (int) (nq * differH);
			int right = cropper.findRightEdge(hsvMask, color, top_xz);
			System.out
					.println("第2排：1," + right + "," + "cutW=" + cutWidth
							+ "," + "top=" + top_xz + ",imgw="
							+ region.getWidth() + ",ingh=" + region.getHeight());

			// The second row is taken only if an edge was found beyond qs*differH and the edge
			// still lies inside the width left after cutWidth. Otherwise b1 is returned with one
			// row.
			if (right != 0 && right - 1 > (int) (qs * differH) && right - cutWidth + 2 > 0) {
				Bitmap b2 = cropper.cropRect(region, 1, top_xz, right, top_xz + cutH);
				b1 = compareV2.concatHorizontal(b1, b2);
				myUtil.recycleBitmap(b2);
			}
		}
		return b1;
	}

	/**
	 * Stores layout thresholds for the current screen. dx, yq and dh are multiplied by df_w here,
	 * while the other values are multiplied by differH where they are used. Example: dx 60 with
	 * df_w 1.5 is stored as 90.
	 */
	public void setsService2(double df_w, double xscx, float ts,float ds, float dxs, float ls, float qs,  float sl, float ms,float nq, int[] num_hsv,
			int cutW, int dx, int yq, int dh, int xzt) {
		this.differH = df_w;
		this.hsvW = xscx;
		this.ts = ts;
		this.ds = ds;
		this.dxs = dxs;
		this.ls = ls;
		this.qs = qs;
		this.sl = sl;
		this.ms = ms;
		this.nq = nq;
		this.num_hsv = num_hsv;
		this.cutW = cutW;
		this.dx = dx * df_w;
		this.yq = yq * df_w;
		this.dh = dh * df_w;
		this.xzt=xzt;
		System.out.println("Thsg_ddz=virH=" + df_w);
	}

	public void sweepCmp(int left, int top, int right, int bottom, Mat m,
			String side) {
		// Clamps the width so the ROI stays inside m. Example: on 1000 columns, left 526 with
		// width 474 reaches 1000, so the width becomes 473.
		int ll = right + left >= m.cols() ? m.cols() - left -1
				: right;
		Mat lanecolor = new Mat();
		Rect l = new Rect(left, top, ll, bottom);
		Mat m1 = new Mat(m, l);

		if (side.contains("left")) {
			util2.jniImageOutHsvCom(m1.getNativeObjAddr(), lanecolor.getNativeObjAddr(), num_hsv[0],
					num_hsv[1], num_hsv[2], num_hsv[3], num_hsv[4], num_hsv[5],
					num_hsv[6]);
		} else {
			util2.jniImageOutHsvCom(m1.getNativeObjAddr(), lanecolor.getNativeObjAddr(), num_hsv[0],
					num_hsv[1], num_hsv[2], num_hsv[3], num_hsv[4], num_hsv[5],
					num_hsv[6]);

		}

		// An empty mask means no cards in this strip. The side's counter and c_p are reset, so the
		// next crop must match again before anything is enqueued.
		if (lanecolor.cols() <= 0 || lanecolor.rows() <= 0) {
			if (side.contains("left")) {
				c_l = 0;
			} else {
				c_r = 0;
			}
			c_p = 0;
		} else {
			findWhitePoint(lanecolor, m1, side);
		}
		m1.release();
		lanecolor.release();
	}

	/**
	 * The qs2, qs3 and nq arguments go straight to cropByRatio. run passes ts as nq.
	 */
	public void cropRegions(Bitmap bm4,float qs2,float qs3,float nq,String outType) {
		long beginTime = System.currentTimeMillis();

		    Bitmap b=bm4;
		    // When type is 1 and a black border is recorded, the border is cut off before the
		    // ratio crop.
		    if(type==1){
		        if(black_area[0]>0||MyApp.valuesX[2]>0){
		    	b=cropper.cropRectSafe(bm4, black_area[0],0, black_area[3], bm4.getHeight());

		        }
		    }
		Bitmap tempbm = cropper.cropByRatio(b, nq, qs2, 0, qs3);
		Mat bm = MatBitmapConverter.toMat((tempbm));

		// The strips overlap nowhere, and a gap is left in the middle. Example: with 1000 columns,
		// w1 is 476 and w2 is 526, so the right strip covers columns 526 to 999.
		int w1 = (int) ((bm.cols()) / (2.1));
		int w2 = (int) ((bm.cols()) / (1.9));

		sweepCmp(0, 0, w1, bm.rows(), bm, "left");
		sweepCmp(w2, 0, bm.cols() - w2, bm.rows(), bm, "right");


		tempbm.recycle();
		bm.release();
	}

	/**
	 * Trims cutW columns from the right of both the image and its mask, but only if more than 10
	 * columns would remain. It then updates the stability counter for the named side.
	 */
	public void cutAndCompare(Mat m1, String name, Mat hsv_dst) {

		if (cutW > 0 && m1.cols() - cutW > 10) {
			Rect l = new Rect(0, 0, m1.cols() - cutW, m1.rows());

			Mat m = new Mat(m1, l);
			hsv_dst = new Mat(hsv_dst, l);
			m1 = m;
		}

		Bitmap bcom = MatBitmapConverter.toBitmapRgb565(m1);
		Bitmap bsm = MatBitmapConverter.toBitmapRgb565(hsv_dst);

		double compare = 0.0;
		// Crops 10 or fewer pixels wide are ignored entirely. They leave the stored frame and the
		// counter untouched.
		if (bcom.getWidth() > 10) {
			if (name.equals("left")) {
				if (b_l == null) {
					c_l = 0;
				} else {
					compare = compareV2.similarityExact(bcom, b_l);
					if (compare < srcX) {
						c_l = 0;
					} else {
						c_l = c_l + 1;
					}
				}
				// The new crop becomes the reference for the next frame, whether it matched or
				// not.
				b_l = bcom;

			} else if (name.equals("right")) {
				if (b_r == null) {
					c_r = 0;
				} else {
					compare = compareV2.similarityExact(bcom, b_r);
					if (compare < srcX) {
						c_r = 0;
					} else {
						c_r = c_r + 1;
					}
				}
				b_r = bcom;
			} else if (name.equals("pop")) {
				if (b_p == null) {
					c_p = 0;
				} else {
					compare = compareV2.similarityExact(bcom, b_p);
					if (compare < srcX) {
						c_p = 0;
					} else {
						c_p = c_p + 1;
					}
				}
				b_p = bcom;
			}


			// compare stays 0.0 on the first frame of a side, so nothing is cropped then. In
			// practice the counter is above 0 only after a match of at least srcX. A region that
			// stays still therefore yields one crop per frame for counters 1 through 11, then
			// stops until it changes.
			if (compare > 0.8) {
				Bitmap cropped = OutCutLogo(bcom, (int) ((ms + 5.0F) * differH), 15131875,
						bsm, cutW, name);

				if (cropped != null) {
					if (name.equals("left")) {
						if (c_l < 12 && c_l > 0) {
							leftQueue.offer(cropped);
						}
					} else if (name.equals("right")) {
						if (c_r < 12 && c_r > 0) {
							rightQueue.offer(cropped);
						}
					} else if (name.equals("pop")) {
						if (c_p < 12 && c_p > 0) {
							popQueue.offer(cropped);
						}
					}

				}
			}

			bsm.recycle();
		}

	}

	/**
	 * Scans external contours of the mask and forwards each big card-shaped one to cutAndCompare,
	 * together with the matching ROIs of the source and the mask. It releases srm, hierarchy and
	 * dst when done. Any exception is printed and swallowed.
	 */
	public void findWhitePoint(Mat dst, Mat srm, String name) {
		try {
			long beginTime = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();

			Imgproc.findContours(dst, contours, hierarchy,
					Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE
			);
			if (contours.size() > 0) {
				int h = (int) (xzt * differH);
				int w = (int) (dxx * differH);
				int su = (int) (xzt * differH);
				int j = 0;
				for (MatOfPoint contour : contours) {
					j += 1;
					Moments moments = Imgproc.moments(contour);

					// m00 is the contour area, so blobs of 1300 pixels or fewer are skipped.
					if (moments.m00 > 1300) {
						double m10 = moments.m10;
						double area = moments.m00;
						Rect rect2 = Imgproc.boundingRect(contours.get(j - 1));
						if (rect2.width > 50 * differH && rect2.height > 65 * differH) {

							// A box passes if it fits the dx/yq/dh window, or if it exceeds the
							// sl/ms minimums.
							boolean condition1 = rect2.width > dx
									&& rect2.height > yq && rect2.height < dh;
							boolean condition2 = rect2.width > (sl * differH)
									&& rect2.height > (ms * differH);
							if (condition1 || condition2) {
								// Shifts the box right by dxx*differH and down by xzt*differH and
								// shrinks it by the same amounts. This keeps the box inside the
								// contour's bounding rect.
								Rect l = new Rect(rect2.x + w, rect2.y + h, rect2.width - w, rect2.height - su);

								Mat m = new Mat(srm, l);
								cutAndCompare(m, name, new Mat(dst, l));

								m.release();
							}

						}
					}
				}
			}

			srm.release();
			hierarchy.release();
			dst.release();



		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Also refreshes black_area. Passing false ends run after its current iteration.
	 */
	public void setLandscape(boolean b) {
		isLandscape = b;
        black_area=MyApp.valuesX;
		Log.e(TAG, "isLandscape=" + isLandscape + ",black_area=" + black_area[0]);

	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

		try {
			// Each pass sleeps 35 ms and then handles at most one frame.
			while (isLandscape) {

				long beginTime = System.currentTimeMillis();
				Thread.sleep(35);

				if (outQueue.size() > 0) {
					synchronized (outQueue) {
						// Re-checked under the lock. The frame stays at the head while it is
						// processed and is removed and recycled only afterwards, also when
						// cropRegions throws.
						if (outQueue.size() > 0) {
							// The frame is left at the head until processing finishes. It is
							// polled and recycled even when cropRegions throws.
							Bitmap bm4 = outQueue.peek();
						
							try {
								cropRegions(bm4,ds,dxs,ts,"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();
							myUtil.recycleBitmap(bm4);
							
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
