package com.ixtazo.mn.jpq.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.jpq.layout.DpBean;
import com.ixtazo.mn.jpq.layout.GameAreaConfig;
import com.ixtazo.mn.jpq.vision.BitmapProcessor;
import com.ixtazo.mn.jpq.vision.CvImageProcessor;
import com.ixtazo.mn.jpq.vision.DdzServiceBridge;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Reads frames from BitmapQueues.dipaiQueue and builds the layout from the first frame. It calls
 * enableRecognition for each contour whose bounding box fits the size bounds.
 */
public class BottomCardThread implements Runnable {
	private static Queue<Bitmap> bottomCardQueue = BitmapQueues.dipaiQueue;

	private String threadName = "底牌线程";
	// 运行状态
	private boolean running = false;
	private String serviceName = "";
	private Service service;
	private DdzServiceBridge resultSender;

	private BitmapProcessor bitmapRecycler = new BitmapProcessor();
	private CvImageProcessor matProcessor = new CvImageProcessor();
	protected GameAreaConfig cardDetector;
	private String modelName = "";
	public BottomCardThread(Context context, Service service,String modelName) {

		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		this.modelName=modelName;
		resultSender = new DdzServiceBridge(context, service);
	
	}

	private int cardCount = 0;
	private float leftx = 0;
	private float rightx = 0;
	private float topy = 0;
	private float bottomy = 0;
	private float h = 0;
	private float w = 0;
	private float space = 0;

	protected float scaleX = 0;
	protected float scaleY = 0;

	/**
	 * Must run after cardTracker.loadFrom, because until then getDpArea and getAreaSize return
	 * their defaults. w and h are stored unscaled and are multiplied by scaleX where they are
	 * compared.
	 */
	public void loadConfig() {
		scaleX = MyApp.valueP;
		scaleY = MyApp.valueQ;

		rightx=cardTracker.getDpArea()[0];
		topy  =cardTracker.getDpArea()[1];
		leftx =cardTracker.getDpArea()[2];
		bottomy=cardTracker.getDpArea()[3];
		
		dpPointHsv=cardTracker.getDpAreaHsv();
		dpPointHsvScaleSize=cardTracker.getDpAreaHsvDeal();
		
		w=cardTracker.getAreaSize()[0];
		h=cardTracker.getAreaSize()[1];
		space=cardTracker.getAreaSize()[2];
	}

	// 底牌裁剪集合
	protected DpBean cardTracker = new DpBean();

	/**
	 * --底牌区域--
	 * 图片裁剪
	 * @param bitmapold
	 * @param leftx
	 * @param topy
	 * @param rightx
	 * @param bottomy
	 * @param type
	 */
	public void processCrop(Bitmap bitmapold, float leftx, float topy, float rightx, float bottomy, String type) {
		long time = System.currentTimeMillis();
		try {
			
			// The parameter names do not match the fields run passes in. With run's arguments,
			// cropByRatio receives getDpArea()[0], [2], [1], [3] in that order.
			Bitmap bitmap = bitmapRecycler.cropByRatio(bitmapold, rightx, leftx, bottomy, topy);
			Mat mat = matProcessor.processHsv(bitmap, type, dpPointHsv, dpPointHsvScaleSize);
			if (mat != null && mat.cols() > 0 && mat.rows() > 0 ) {
				
				detectCards(mat, bitmap, type);

			}

			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * --底牌区域--
	 * 计算牌的数量
	 * @param mat
	 * @param bitmap
	 * @param type
	 */
	public void detectCards(Mat mat, Bitmap bitmap, String type) {
		try {
			long time = System.currentTimeMillis();
			Mat img_source = new Mat();
			Utils.bitmapToMat(bitmap, img_source);

			List<MatOfPoint> cnts = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();

			Imgproc.findContours(mat, cnts, hierarchy,Imgproc.RETR_EXTERNAL  , Imgproc.CHAIN_APPROX_SIMPLE);

			int cnt = 0;
			int Number = cnts.size();
			if (Number > 0) {
				for (MatOfPoint matOfPoint : cnts) {
					cnt++;
					double area = Imgproc.moments(matOfPoint).m00;

					// Contours with area 300 or less are ignored.
					if (area > 300) {
						// cnt counts from 1, so cnt - 1 is the index of the contour being looped
						// over.
						Rect boundingRect = Imgproc.boundingRect(cnts.get(cnt - 1));
						if (type.equals("dipai")) {
							

							// Both size bounds are scaled by scaleX. cardCount goes up for every
							// contour over the area limit, whether or not it fits. Only a fit
							// calls enableRecognition.
							if (boundingRect.width >= w *scaleX
									&& boundingRect.width < mat.cols() && boundingRect.height >= h*scaleX
									&& boundingRect.height <= mat.rows()) {

								cardCount++;
								resultSender.enableRecognition();
							} else {
								cardCount++;
							}
						}
					}

				}
			}

			// 释放内存
			img_source.release();
			hierarchy.release();
			mat.release();
			bitmapRecycler.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initializers run before the constructor body wherever they are declared. So these
	 * arrays exist before loadConfig replaces them.
	 */
	private int[] dpPointHsv = new int[6];
	private int[] dpPointHsvScaleSize = new int[2];

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			try {

				// As in OcrResultThread, the loop ends when the queue is empty and must be started
				// again.
				if (bottomCardQueue.size() == 0) {
					setRunning(false);
				}
				if (running) {
					long time1 = System.currentTimeMillis();
					// 处理图片
					Thread.sleep(35);

					if (bottomCardQueue.size() > 0) {
						synchronized (bottomCardQueue) {
							if (bottomCardQueue.size() > 0) {
								Bitmap bitmap = bottomCardQueue.peek();

								// A zero in getDpArea()[3] means the layout is not built yet. It
								// is built once from the first frame's height and width, and later
								// frames of another size reuse it.
								if (cardTracker.getDpArea()[3] == 0) {
									cardDetector  = new GameAreaConfig(bitmap.getHeight(),bitmap.getWidth(),modelName);
									cardTracker.loadFrom(cardDetector);
									loadConfig();
								}		

								processCrop(bitmap, leftx, bottomy, rightx, topy, "dipai");
								bottomCardQueue.poll();
								bitmapRecycler.recycleBitmap(bitmap);
							}

						}
					}

				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
