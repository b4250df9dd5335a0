/*
 * Detects other players' played cards in captured game frames and queues stable crops of them for
 * later reading. While the landscape flag is set, run polls the shared frame queue about every 35
 * ms. For each head frame, autoCut and cutJpgBmp crop the play region and build an HSV mask,
 * detectCard turns mask contours into card boxes sorted by horizontal position, and handleList
 * counts how many frames in a row each side's crop stays unchanged. Only crops that have held
 * still long enough are offered to the shared left, right or pop queues. setVar must supply the
 * geometry and setLandscape(true) must be called before run.
 */
package com.ixtazo.mn.ocr5;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * One instance keeps its own previous crop and repeat counter per side, so each side is judged
 * only against its own last image.
 */
public class ReadOutThread implements Runnable {
	/**
	 * setLandscape replaces this with MyApp.valuesX itself; cutJpgBmp passes index 0 and index 3
	 * as the horizontal crop bounds.
	 */
	protected int[] black_area = new int[4];// 黑边区域，横屏时用于裁切
	private String TAG = "截取出牌区域线程";
	private GameServiceBridge bitmapUtil;
	private CopencvUtil cvUtil;
	/**
	 * Shared across all instances; autoCut reads it under its monitor.
	 */
	private static Queue<Bitmap> bitmapQueueByteF = BitmapQueues.outFrameQueue; // 截图帧缓存队列
	private static Queue<Bitmap> left_queue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> right_queue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> pop_queue = BitmapQueues.popQueue;
	private String packageName = "";
	private BitmapEdgeScanner util2;
	private boolean isLandscape = false;
	private ImageComparator imageUtil = new ImageComparator();
	/**
	 * Seven thresholds handed to the native HSV filter; setVar swaps in the caller's array
	 * reference.
	 */
	private int[] hsvValues = new int[7];
	/**
	 * Scale factor applied to every pixel size; with virH = 1.5 the 50 px width minimum in
	 * detectCard becomes 75 px.
	 */
	private double virW = 0;
	private double virH = 0;
	private float cropW = 0;
	private float cropH = 0;
	private float verH = 0;
	private float jpgW = 0;
	private float jpgH = 0;
	private float cutw2 = 0;
	private float cutw3 = 0;
	private float cutv4 = 0;
	private double cm1 = 0;
	private double cm2 = 0;
	private double cm3 = 0;
	/**
	 * A crop counts as unchanged only when its similarity to the previous crop on the same side
	 * reaches this value.
	 */
	private double min = 0.9995;// 与上次图片对比的差距系数，达到系数才认为图像相同
	/**
	 * Passed unchanged to the edge scanners in cutPics.
	 */
	private int channel = 15131875;
	/**
	 * Pixels trimmed from the right of each card box in handleList; also the cut width used by
	 * cutPics.
	 */
	private int cutside = 0;
	private int cutdis = 1;
	private Bitmap old_left = null;
	private int cts = 0;
	private Bitmap old_right = null;
	private int ctt = 0;
	private Bitmap old_pop = null;
	private int ctp = 0;
	/**
	 * Only when true are boxes between the left and right bands kept as "pop"; otherwise they are
	 * dropped.
	 */
	private boolean pop = false;

	private int cut_off = 0;
	/**
	 * Loaded from preferences; 1 enables the black-border crop in cutJpgBmp.
	 */
	private int orentation = 0;//0:竖屏模式

	public ReadOutThread(Context context, Service service) {
		super();
		orentation=UpdatePrefs.getOpenBlack(context);
		this.cvUtil = new CopencvUtil();
		this.packageName = ServiceStopper2.getContextSimpleName(context);
		this.util2 = new BitmapEdgeScanner();
		this.bitmapUtil = new GameServiceBridge(context, service);
	}

	/**
	 * Returns the top band of bmp, and when bmp is tall and wide enough, a second row cut out of
	 * the same bitmap appended to its right. With jpgW = 40 and virH = 1.5 the band is 60 px high.
	 */
	private Bitmap cutPics(Bitmap bmp, int ht2, int channel, Bitmap cutbmp,
			int cw, String pt) {

		Bitmap mb = util2.cropRect(bmp, 0, 0, bmp.getWidth() - 2,
				(int) (jpgW * virH));
		if (mb != null && bmp.getHeight() > ht2 && bmp.getWidth() > jpgH * virH * 6.0) {

			int r = 0;
			int s = 1;
			// Top edge of the second row, in scaled pixels.
			int cutverh2 = (int) (cutv4 * virH);
			// Each package branch picks the second row's left bound s and right bound r from the
			// mask; s stays 1 and r stays 0 unless a branch sets them.
			if (packageName.contains("Child_Wl")) {
				r = util2.findRightEdge(cutbmp, channel, cutverh2);
			} else if (packageName.contains("Child_Jj_")
					|| packageName.contains("Child_Jxqp")
					|| packageName.contains("Child_Xymj")) {
				r = util2.findRightEdge(cutbmp, channel, cutverh2);
			} else if (packageName.contains("Child_Jzyl_DdzService")) {
				if (!pt.equals("right")) {
					r = util2.findRightEdge(cutbmp, channel, cutverh2);
				} else {
					s = util2.findLeftEdge(cutbmp, channel, cutverh2);
					r = cutbmp.getWidth();
				}
			} else if (packageName.contains("Child_Xlsxmj_")) {
				if (!pt.equals("right")) {
					r = util2.findRightEdge(cutbmp, channel, cutverh2);
				} else {
					s = util2.findLeftEdge(cutbmp, channel, cutverh2);
					r = cutbmp.getWidth();
				}
			} else if (packageName.contains("Child_Hggame")
					|| packageName.contains("Child_Zhongzhi_")
					|| packageName.contains("Child_TyDdzWx_")
					|| packageName.contains("Child_Kele_")
					|| packageName.contains("Child_JjWx_DdzService")) {
				r = util2.findRightEdge(cutbmp, channel, cutverh2);
			} else if (packageName.contains("Child_GgDdzWx_")) {
				if (!pt.equals("right")) {
					r = util2.findRightEdge(cutbmp, channel, cutverh2);
				} else {
					s = util2.findLeftEdge(cutbmp, channel, cutverh2);
					r = cutbmp.getWidth();
				}
			} else if (packageName.contains("Child_Wx_HlqmDdzService")) {
				if (pt.equals("right")) {
					s = util2.findLeftEdge(cutbmp, channel, cutverh2);
					r = cutbmp.getWidth();
				} else {
					r = util2.findRightEdge(cutbmp, channel, cutverh2);
				}
			} else if (packageName.contains("Child_Wyiqp_DdzService")
					|| packageName.contains("Child_Dymj_DdzService")
					|| packageName.contains("Child_Hhddz_DdzService")) {

				r = cutbmp.getWidth();
			} else {

				s = util2.findLeftEdge(cutbmp, channel, cutverh2);
				r = util2.findRightEdge(cutbmp, channel, cutverh2);
			}
			System.out.println("第二排：" + s + "," + r + ""
					+ ",cutW=" + cw + ",top=" + cutverh2 + ",imgw=" + bmp.getWidth()
					+ ",ingh=" + bmp.getHeight() );
			// r == 0 means no right edge was found; the span must also exceed one scaled jpgH so
			// partial cuts are skipped.
			if (s >= 0 && r != 0
					&& (r - s) > (int) (jpgH * virH)) {// 需要排除没截到的情况
				// With r = 300 and cw = 20, cutr is 282.
				int cutr = r - cw + 2;
				if (cutr > 0) {
					// 右侧还有足够余量时，按切割宽度收窄右边界
					if (!packageName.equals("Child_TyDdzWx_DdzService")
							&& !packageName.contains("Child_Wyiqp_DdzService")
							&& !packageName.contains("Child_Hhddz_DdzService")
							&& (r - s) - cw + 2 > 0
							&& bmp.getWidth() - r > jpgH * virH) {
						// Narrowed only when the packages above are excluded and more than one
						// scaled jpgH of margin remains to the right.
						r = cutr;
					}
					Bitmap fb = util2.cropRect(bmp, s, cutverh2,
							r, cutverh2
									+ (int) (jpgW * virH));
					// fb is recycled once copied into the joined strip.
					mb = imageUtil.concatHorizontal(mb, fb);
					bitmapUtil.recycleBitmap(fb);
				}
			}
		}

		return mb;
	}

	/**
	 * cm1 to cm3 are scaled by virH here (cm1 = 50 with virH = 1.5 gives 75); the other sizes stay
	 * raw and are scaled where they are used.
	 */
	public void setVar(double virH2, double virW2, float cropW2, float cropH2,
			float verh2, float jpgw2,float jpgh2,float p2,float p3,float v4, int[] deviceHsv,
			int cutvitches,int cm1,int cm2,int cm3,int pointT) {
		this.virH = virH2;
		this.virW = virW2;
		this.cropW = cropW2;
		this.cropH = cropH2;
		this.verH = verh2;
		this.jpgW = jpgw2;
		this.jpgH = jpgh2;
		this.cutw2 = p2;
		this.cutw3 = p3;
		this.cutv4 = v4;
		this.hsvValues = deviceHsv;
		this.cutside = cutvitches;
		this.cm1=cm1*virH;
		this.cm2=cm2*virH;
		this.cm3=cm3*virH;
		this.cut_off=pointT;
		System.out.println("ThsgReadT_pdks=virH=" + virH2);
	}

	public void cutJpgBmp(Bitmap fullBitmap, float cropH2, float verH2,
			float cropW2, String flag) {
		long times = System.currentTimeMillis();
		Bitmap paii;
		Bitmap picbmp = fullBitmap;
		// The black border is cut away only in mode 1, and only when an offset is known.
		if (orentation == 1
				&& (black_area[0] > 0 || MyApp.valuesX[2] > 0)) {// 加入横屏切割系数
			
			picbmp = util2.cropRectSafe(fullBitmap, black_area[0], 0,
					black_area[3], fullBitmap.getHeight());
		}
		paii = util2.cropByRatio(picbmp, cropW2, cropH2, 0, verH2);
		Mat pic = MatBitmapConverter.toMat(paii);
		Mat pui = new Mat();
		// The mask is filled only for "out"; any other flag leaves pui empty and resets the
		// counters below.
		if (flag.equals("out")) {
			if (packageName.contains("Child_Jj")
					|| packageName.contains("Child_LzDdzqService")) {
				cvUtil.jniImageOutHsvCom(pic.getNativeObjAddr(), pui
						.getNativeObjAddr(), this.hsvValues[0], this.hsvValues[1],
						this.hsvValues[2], this.hsvValues[3], this.hsvValues[4],
						this.hsvValues[5], this.hsvValues[6]);
			} else if (packageName.contains("Child_Rrytmj_Service")) {
				cvUtil.jniImageOutHsvCom(pic.getNativeObjAddr(), pui
						.getNativeObjAddr(), this.hsvValues[0], this.hsvValues[1],
						this.hsvValues[2], this.hsvValues[3], this.hsvValues[4],
						this.hsvValues[5], this.hsvValues[6], 1500);
			} else if (packageName.contains("Child_Bbzj_DdzService")) {
				cvUtil.jniImageOutHsvCom(pic.getNativeObjAddr(), pui
						.getNativeObjAddr(), this.hsvValues[0], this.hsvValues[1],
						this.hsvValues[2], this.hsvValues[3], this.hsvValues[4],
						this.hsvValues[5], this.hsvValues[6], 1500);
			} else {
				cvUtil.jniImageOutHsvCom(pic.getNativeObjAddr(), pui
						.getNativeObjAddr(), this.hsvValues[0], this.hsvValues[1],
						this.hsvValues[2], this.hsvValues[3], this.hsvValues[4],
						this.hsvValues[5], this.hsvValues[6], 1400);
			}

		} 
		// A frame with no mask breaks every side's run, so queued crops need fresh consecutive
		// stable frames.
		if (pui.cols() > 0 && pui.rows() > 0) {
			detectCard(pui, paii, flag);
		} else {// 截取不到牌，把静止计数清零
			this.cts = 0;
			this.ctt = 0;
			this.ctp = 0;
		}
		paii.recycle();
		pic.release();
		
	}

	/**
	 * Keeps contours with area above 1000 and a scaled size of at least 50 by 60. A box passes if
	 * it fits either the cm1 to cm3 limits or the cutw2 and cutw3 limits.
	 */
	public void detectCard(Mat pui, Bitmap paii, String pt) {
		Mat pik0 = new Mat();
		try {
			Rect br = null;
			Rect rec = null;
			Mat boxw, box2;
			long times2 = System.currentTimeMillis();
			Utils.bitmapToMat(paii, pik0);

			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(pui, contours, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				int ii = 0;
				Iterator<MatOfPoint> each = contours.iterator();
				while (each.hasNext()) {
					MatOfPoint wrapper = each.next();
					ii++;
					Moments moments = Imgproc.moments(wrapper);
					if (moments.m00 > 1000) {
						int centroidX = (int) (moments.m10 / moments.m00);// 轮廓重心的X坐标，用来区分左右
						// ii - 1 is the index of wrapper, so this is wrapper's own bounding box.
						br = Imgproc.boundingRect(contours.get(ii - 1));

						// 判断牌的合法性
						if (pt.equals("out") && br.width > 50.0 * virH && br.height > 60 * virH) {
							boolean wq = false;
							boolean tq = false;
							if (br.width > cm1 && br.height > cm2 && br.height < cm3) {
								wq = true;
							}
							if (br.width > cutw2 * virH && br.height > cutw3 * virH) {
								tq = true;
							}
							Log.e("wq=" + wq, "tq=" + tq);

							if (wq || tq) {
								int vlper = (int) (cut_off*virH);
								int cutsw = (int) (cutdis*virH);// 切牌宽度
								int cve1=(int) (cut_off*virH);
								if (packageName.contains("Child_Y17mj_DdzService")) {
									// For this package the box grows by one scaled pixel instead
									// of shrinking by the top inset.
									cve1=(int)(virH*-1);
								}
								rec = new Rect(br.x + cutsw, br.y + vlper,
										br.width - cutsw, br.height - cve1);

								// Both are views into pik0 and pui, so they must be used before
								// those are released below.
								box2 = new Mat(pik0, rec);
								boxw = new Mat(pui, rec);

								// 根据X坐标确定左右顺序
								String side;
								// With 900 columns, a centroid above 500 is right, one below 375
								// is left, and one between counts as pop only if enabled.
								if (centroidX > (pui.cols()/1.8)) {
									side = "right";
									// 识别右边放入右边数组
									this.handleList(box2, side, boxw);

								} else if (centroidX < (pui.cols()/2.4)) {
									side = "left";
									this.handleList(box2, side, boxw);
								}else if(pop){
									side = "pop";
									this.handleList(box2, side, boxw);
								}
								box2.release();
							}

						}
					}
				}
			}

			pik0.release();
			hierarchy.release();
			pui.release();
			bitmapUtil.recycleBitmap(paii);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts the box to bitmaps and updates that side's repeat counter. The crop is queued only
	 * while the counter is 2 to 17, so one still image is offered on up to 16 consecutive frames,
	 * starting with its second repeat.
	 */
	public void handleList(Mat box2, String pt, Mat boxw) {
		// Trims cutside only when more than 10 columns would remain.
		if (this.cutside > 0 && box2.cols() - this.cutside > 10) {
			Rect rec = new Rect(0, 0, box2.cols() - this.cutside,
					box2.rows());
			box2 = new Mat(box2, rec);
			boxw = new Mat(boxw, rec);
		}
		Bitmap bmp = MatBitmapConverter.toBitmapArgb8888(box2);
		Bitmap cutbmp = MatBitmapConverter.toBitmapArgb8888(boxw);

		double similarity = 0.0;
		if (bmp.getWidth() > 10) {
			if (pt.equals("left")) {
				if (old_left != null) {
					similarity = imageUtil.similarityExact(bmp, old_left);
					if (similarity >= min) {
						cts++;
					} else {
						cts = 0;
					}
				} else {
					cts = 0;
				}
				// The new crop becomes the reference for this side's next frame.
				old_left = bmp;
			} else if (pt.equals("right")) {
				if (old_right != null) {
					similarity = imageUtil.similarityExact(bmp, old_right);
					if (similarity >= min) {
						ctt++;
					} else {
						ctt = 0;
					}
				} else {
					ctt = 0;
				}
				old_right = bmp;
			} else if (pt.equals("pop")) {
				if (old_pop != null) {
					similarity = imageUtil.similarityExact(bmp, old_pop);
					if (similarity >= min) {
						ctp++;
					} else {
						ctp = 0;
					}
				} else {
					ctp = 0;
				}
				old_pop = bmp;
			}
			// similarity stays 0.0 when there is no previous crop, so a side's first sighting is
			// never cut.
			if (similarity > 0.8) {
				Bitmap bt = this.cutPics(bmp,(int)((cutw3+5)*virH), channel,
						cutbmp,this.cutside, pt);
				if (bt != null) {
					if (pt.equals("left")) {
						if (cts < 18 && cts > 1) {
							left_queue.offer(bt);
						}
					} else if (pt.equals("right")) {
						if (ctt < 18 && ctt > 1) {
							right_queue.offer(bt);
						}
					} else if (pt.equals("pop")) {
						if (ctp < 18 && ctp > 1) {
							pop_queue.offer(bt);
						}
					}

				}
			}

			// The mask bitmap is needed only for edge finding in cutPics; bmp is kept as the
			// side's reference.
			cutbmp.recycle();
		}

	}

	public void setLandscape(boolean landscape) {
		this.isLandscape = landscape;
		// Aliases the global array, so later changes to MyApp.valuesX are seen here.
		this.black_area = MyApp.valuesX;
		Log.e(TAG, "isLandscape=" + landscape + ",black_area="
				+ black_area[0]);
	}

	@Override
	public void run() {
		// Thread id in the name tells instances apart in logs.
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			// The loop ends only when isLandscape turns false, checked after each frame. An
			// exception outside the processing of a frame, such as an interrupt during sleep,
			// also ends the thread.
			while (isLandscape) {
				long time1 = System.currentTimeMillis();
				Thread.sleep(35);
				// The size check without the lock is only a hint; autoCut checks again while
				// holding the lock.
				if (bitmapQueueByteF.size() > 0) {// 帧队列有图才进入此判断
					this.autoCut("out");
				}
			}
		} catch (Exception es) {
			System.out.println("ReadThread：" + es);
			es.printStackTrace();
		}
	}

	/**
	 * Holds the queue's monitor for the whole frame, so other code locking the queue waits until
	 * processing ends.
	 */
	private void autoCut(String pt) {
		Bitmap fullBitmap ;
		synchronized (bitmapQueueByteF) {
			if (bitmapQueueByteF.size() > 0) {
				fullBitmap = bitmapQueueByteF.peek();
				try {
					cutJpgBmp(fullBitmap, this.cropH, this.verH, this.cropW, pt);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The head is removed and recycled even if processing threw, so a bad frame cannot
				// block the queue.
				bitmapQueueByteF.poll();
				// 回收截取帧的图片源对象
				this.bitmapUtil.recycleBitmap(fullBitmap);
			}
		}

	}

}
