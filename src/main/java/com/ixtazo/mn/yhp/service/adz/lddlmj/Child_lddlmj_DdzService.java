/*
 * Captures the screen about every 60 ms while the device is landscape and feeds cropped regions
 * into bitmap queues for the recognition workers. Which queue a frame goes to depends on the base
 * class's active and ready flags. onCreate builds the three workers, and must run before anything
 * else. onConfigurationChanged flips the volatile landscape flag and calls setCapturing, which
 * either starts the capture loop and two worker threads or resets them. The card-area worker only
 * gets a thread from inside the loop, once ready is set.
 */
package com.ixtazo.mn.yhp.service.adz.lddlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.cut.read.CardAreaThread;
import com.ixtazo.mn.yhp.cut.read.OcrRecognizeThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/** 横屏时循环截屏, 把裁剪后的图片交给识别线程 */
public class Child_lddlmj_DdzService extends B_DdzJdService {

	/**
	 * Runs on the "ocr" thread and keeps going until landscape turns false. A new instance is
	 * passed to each start, and the loop holds no state of its own.
	 */
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();

			// landscape is only read here at the top of each pass, so after a switch to portrait
			// the current frame is finished before the thread exits.
			while (landscape) {
				try {
					Thread.sleep(60);
					long time = System.currentTimeMillis();
					// A null frame skips the whole pass and the loop simply tries again after the
					// next sleep.
					Bitmap fullscreen = captureFrame(612);
					if (fullscreen != null) {
						// A zero widthScale or pivotX means the layout has not been computed yet.
						// This frame is spent measuring the layout and configuring both workers,
						// and no crop is queued.
						if (widthScale == 0 || pivotX == 0) {
							// 计算界面布局参数
							ServiceLayoutHelper.applyServiceLayout(fullscreen,
									"Child_lddlmj_DdzService", "jj", "jj", service);
							// 计算抽牌参数
							frameWorker.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData, 60, 1, 1);
							// 识别字符的参数
							ocrWorker.setParams(widthScale, heightScale,
									regionRight, regionBottom, offsetX,
									offsetZ, offsetY, sizeWidth, sizeHeight,
									sizeDepth, intArrayData, 38, 70, 100, 115,
									1);
						} else {
							int height = fullscreen.getHeight();
							// Not active: the card-area worker is switched off once, and the
							// region is cropped into queue C.
							if (!active) {
								if (ocrRunning) {
									ocrWorker.setLandscape(false);
									ocrRunning = false;
								}
								// 抽未结束
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									// Each queue is only fed while it is below MAX_QUEUE_SIZE, so
									// frames are dropped rather than piling up when a consumer
									// falls behind.
									Bitmap c64x64 = ocrRecognizer.cropByRatio(fullscreen, pivotY, pivotX,
											regionTop, regionLeft);
									bitmapQueueC.offer(c64x64);
								}
							} else {
								// Active but not ready: the queues are cleared on every pass, and
								// only the four-value region from floatArrayData is cropped into
								// queue G.
								if (!ready && active) {// 抽第一张牌
									clearQueues();
									if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap g128x128 = ocrRecognizer.cropByRatio(
												fullscreen, floatArrayData[0],
												floatArrayData[1], floatArrayData[2],
												floatArrayData[3]);
										bitmapQueueG.offer(g128x128);
									}
									Log.e("", "找底牌");
								} else if (ready && active) {
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
									// ocrRunning guards against starting a second thread for the
									// same worker. It is set back to false only by the not-active
									// branch above.
									if (!ocrRunning) {
										ocrWorker.setLandscape(true);
										// ok, let's start it!
										new Thread(ocrWorker).start();
										ocrRunning = true;
									}
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap j80x40 = ocrRecognizer.cropByRatio(
												fullscreen, pivotY, pivotX,
												regionTop, regionLeft);
										bitmapQueueJ.offer(j80x40);
									}
									// Queue H receives the whole uncropped frame, not a crop.
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH
												.offer(fullscreen);
									}
									// 检测单局是否已经结束
									checkEndOfRound();
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception is only printed, so one bad frame does not end capture.
					e.printStackTrace();
				}
			}

			Log.i("", name + "截屏线程 stop");
		}
	}

	private Service service;
	/**
	 * Written only by the capture thread, to remember that it started the card-area worker.
	 */
	boolean ocrRunning = false;

	/**
	 * volatile because the main thread writes this flag while the capture thread reads it as its
	 * loop condition.
	 */
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread frameWorkerThread;
	private Thread templateWorkerThread;

	public Child_lddlmj_DdzService() {
	}

	/**
	 * Needs onCreate to have run first, because it uses the worker fields. A call with true
	 * starts the capture thread if not still alive.
	 */
	public void setCapturing(boolean isLan) {

		// ok, let's go!
		if (isLan) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			reset();
		}

		frameWorker.setLandscape(isLan);
		// The card-area worker is always switched off here; the capture loop turns it on later,
		// once ready holds.
		ocrWorker.setLandscape(false);
		templateWorker.setLandscape(isLan);

		if (isLan) {
			// ok, let's start it!
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);

			templateWorkerThread = WorkerThreads.startUnlessAlive(templateWorkerThread, templateWorker);

			// no, we should initialize OCR worker only when it's time to do so!
		}

		// Queue G is not cleared here; the loop clears it itself in the active branches.
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			// A repeated landscape event returns early, so the capture loop and the workers are
			// not set up twice.
			if (landscape) {
				return;
			}
			landscape = true;
			Log.e("aaa", "aaa");
		} else {
			landscape = false;
			Log.e("aaa", "bbbbb");
		}
		setCapturing(landscape);
	}
	private DdzRecognizer frameWorker;
	private CardAreaThread ocrWorker;
	private OcrRecognizeThread templateWorker;
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		// All three workers must exist before setCapturing runs, since it calls them without null
		// checks.
		templateWorker = new OcrRecognizeThread(this, this);
		frameWorker = new DdzRecognizer(this, this);

		ocrWorker = new CardAreaThread(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		// Capture is only torn down if it is running, so that reset does not run twice on destroy.
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

}
