package com.ixtazo.mn.yhp.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout2.CardBean;
import com.ixtazo.card.layout2.CardLayoutProfile;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.ocr.activity.app.MyApp;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * 手牌截取线程：从截屏线程放入的开局前截图和对局中的副本截图里截出自家手牌，放进 RecognizeThread
 * 读取的手牌队列。
 */
public class SpCardDetectThread implements Runnable {

	private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
	private static Queue<Bitmap> topQueue = BitmapQueues.topQueue;

	private String tag = "截取手牌线程";
	private boolean landscape = false;
	private double virH = 0;
	private int spWidth = 0;
	private int spHeight = 0;

	private CardBean screenParams = new CardBean();
	private CopencvUtil cvUtil = new CopencvUtil();
	private BitmapEdgeScanner imageCropper = new BitmapEdgeScanner();
	private ResultDispatcher resultDispatcher;

	public SpCardDetectThread(Context context, Service service) {
		resultDispatcher = new ResultDispatcher(context, service);
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag, "isLandscape=" + landscape);
	}

	/**
	 * virH is the layout scale; run() skips every frame while it is still 0.
	 */
	public void updateRegion(CardLayoutProfile profile) {
		screenParams.applyConfig(profile);
		virH = screenParams.getBmpInfo()[2];
		spWidth = (int) screenParams.getSpArea()[4];
		spHeight = (int) screenParams.getSpArea()[6];
		// the OCR's contour filters read the layout scale from MyApp, as the other hand readers publish it
		MyApp.scale = virH;
	}

	/**
	 * Crops area (x0, y0, x1, y1 as ratios) out of the frame, finds the widest light strip of
	 * cards in it and offers that strip to queue. A queue holding more than 20 crops is emptied
	 * and the crop dropped.
	 */
	private void cropHand(Bitmap bitmap, float[] area, int minWidth, int stripHeight, int mode,
			Queue<Bitmap> queue) {
		Bitmap cut = imageCropper.cropByRatio(bitmap, area[0], area[1], area[2], area[3]);
		if (cut == null) {
			return;
		}
		Mat src = MatBitmapConverter.toMat(cut);
		Mat mask = new Mat();
		cvUtil.jniImageHsvSp(src.getNativeObjAddr(), mask.getNativeObjAddr(), mode);
		Rect best = null;
		if (mask.cols() > 0 && mask.rows() > 0) {
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			for (MatOfPoint contour : contours) {
				if (Imgproc.contourArea(contour) <= 2000) {
					continue;
				}
				Rect r = Imgproc.boundingRect(contour);
				if (r.width > virH * minWidth && r.width > mask.cols() / 2 && r.height > virH * 40
						&& (best == null || r.width > best.width)) {
					best = r;
				}
			}
			hierarchy.release();
		}
		if (best != null) {
			int xShift = 2 * (int) (virH * 2);
			int height = stripHeight != 0 ? Math.min((int) (stripHeight * virH), best.height) : best.height;
			Rect rect = new Rect(best.x + xShift, best.y, best.width - xShift * 2, height);
			Bitmap bmp = MatBitmapConverter.toBitmapRgb565(new Mat(src, rect));
			if (queue.size() <= 20) {
				queue.offer(bmp);
			} else {
				queue.clear();
				bmp.recycle();
			}
		}
		mask.release();
		src.release();
		cut.recycle();
	}

	private Bitmap take(Queue<Bitmap> queue) {
		synchronized (queue) {
			return queue.poll();
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSp_" + Thread.currentThread().getId());
		while (landscape) {
			try {
				Thread.sleep(38);
				if (virH == 0) {
					continue;
				}
				Bitmap bitmap = take(spcardQueue);
				if (bitmap != null) {
					cropHand(bitmap, screenParams.getSpArea(), spWidth, spHeight, 1, topQueue);
					resultDispatcher.recycleBitmap(bitmap);
				}
				bitmap = take(havespQueue);
				if (bitmap != null) {
					cropHand(bitmap, screenParams.getSpArea(), spWidth, spHeight, 1, topQueue);
					resultDispatcher.recycleBitmap(bitmap);
				}
			} catch (Exception e) {
				Log.e(tag, "" + e);
				e.printStackTrace();
			}
		}
	}
}
