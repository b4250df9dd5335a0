/*
 * While the device is landscape, grabs a frame about every 50 ms and sorts crops into the base
 * class's bitmap queues by the active and ready flags. After most offers it notifies the queue's
 * monitor, waking a consumer thread waiting on it. Orientation events drive setCapturing, which
 * starts the capture loop plus the frame and template worker threads, or resets them. The
 * OutReadThread worker is only given a thread by the loop once ready holds. onCreate must build
 * the workers before any orientation event arrives.
 */
package com.ixtazo.mn.yhp.service.adz.sjzmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.cut.read.OcrRecognizeThread;
import com.ixtazo.mn.yhp.cut.read.OutReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 横屏时循环截屏, 把裁剪后的图片交给识别线程并唤醒等待的队列
 **/
public class Child_Sjzmj_DdzService extends B_DdzJdService {

	/**
	 * Keeps capturing until landscape is false. This runnable only reads and writes fields of the
	 * outer service.
	 */
	class ScreenCaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();

			while (landscape) {
				try {
					Thread.sleep(50);
					// A null frame is skipped, and the next capture follows after the sleep.
					Bitmap fullscreen = captureFrame(720);

					if (fullscreen != null) {
						// Layout not yet measured: this frame only computes the layout and
						// configures both workers, and nothing is queued.
						if (widthScale == 0 || pivotX == 0) {

							// 计算界面布局参数
							ServiceLayoutHelper.applyServiceLayout(fullscreen,
									"Child_Sjzmj_DdzService", "jj", "jj", service);

							// This runs after applyServiceLayout, so for frames of height 720 or
							// 1080 and width 1280 or 1920 these fixed values replace what the
							// layout set. Any mix matches, for example 1920 wide by 720 high.
							if ((fullscreen.getHeight()==720 || fullscreen.getHeight()==1080) && (fullscreen.getWidth()==1280 || fullscreen.getWidth()==1920)) {
								pivotX = 1.358f;
								rowCount = 67;
							}
							// 计算抽牌参数
							frameWorker.configure(widthScale, heightScale,
									columnCount, rowCount, floatArrayData,
									60, 1, 1);
							// 识别字符的参数
							ocrWorker.configure(widthScale,
									heightScale, regionRight,
									regionBottom, offsetX, sizeWidth,
									sizeHeight, offsetY, offsetZ,
									sizeDepth, intArrayData,
									40, 70, 98, 135, 2);

						} else {
							int height = fullscreen.getHeight();
							// Not active: if the worker loop was running it gets
							// setLandscape(false) once, then the region is cropped into queue C.
							if (!active) {
								if (ocrRunning) {
									ocrWorker.setLandscape(false);
									ocrRunning = false;
								}
								// 抽未结束
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap c64x64 = ocrRecognizer.cropByRatio(fullscreen,
											pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(c64x64);
									// notify needs the monitor of the queue it is called on, hence
									// the synchronized block. It wakes at most one thread waiting
									// on queue C.
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							} else if (!ready) {

								// 抽第一张牌
								clearQueues();
								if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap firstCard = ocrRecognizer
											.cropByRatio(fullscreen, floatArrayData[0],
													floatArrayData[1],
													floatArrayData[2],
													floatArrayData[3]);
									bitmapQueueG.offer(firstCard);
									synchronized (bitmapQueueG) {
										bitmapQueueG.notify();
									}
								}
								Log.e("", "找底牌");
							} else {
								// Once ready, queue G is emptied of leftover first-card crops.
								if (bitmapQueueG.size() > 0) {
									bitmapQueueG.clear();
								}
								// ocrRunning keeps a second thread from being started. Only the
								// not-active branch clears it again.
								if (!ocrRunning) {
									ocrWorker.setLandscape(true);
									// ok, let's start it!
									new Thread(ocrWorker).start();
									ocrRunning = true;
								}
								// Queue J gets a crop of the same region as queue C, and unlike
								// queues C, G and H it gets no notify.
								if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap c40x40 = ocrRecognizer.cropByRatio(fullscreen,
											pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueJ.offer(c40x40);
								}
								if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									// Queue H gets the full frame uncropped.
									bitmapQueueH.offer(fullscreen);
									synchronized (bitmapQueueH) {
										bitmapQueueH.notify();
									}
								}

								// 检测单局是否已经结束
								checkEndOfRound();
							}
						}
					}
				} catch (Exception e) {
					// Exceptions are only printed, so the loop goes on to the next frame.
					e.printStackTrace();
				}
			}
			Log.i("", name + "截屏线程 stop");
		}
	}

	boolean ocrRunning = false;
	/**
	 * volatile because the main thread clears it while the capture thread polls it as its loop
	 * condition.
	 */
	private volatile boolean landscape = false;
	private DdzRecognizer frameWorker;
	private OutReadThread ocrWorker;
	private OcrRecognizeThread templateWorker;

	private Service service;
	private Thread captureThread;
	private Thread frameWorkerThread;
	private Thread templateWorkerThread;

	public Child_Sjzmj_DdzService() {
	}

	/**
	 * Needs onCreate to have run first, because it uses the worker fields. A call with true
	 * starts the capture thread if not still alive.
	 */
	public void setCapturing(boolean isLan) {

		// ok, let's go!
		if (isLan) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureLoop(), "ocr");
		} else {
			reset();
		}

		frameWorker.setLandscape(isLan);
		// The OutReadThread worker is always switched off here and turned on only by the capture
		// loop.
		ocrWorker.setLandscape(false);
		templateWorker.setLandscape(isLan);

		if (isLan) {
			// ok, let's start it!
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);

			templateWorkerThread = WorkerThreads.startUnlessAlive(templateWorkerThread, templateWorker);

			// no, we should initialize OCR worker only when it's time to do so!
		}

		// Queue G is left alone here; the loop's active branches manage it.
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			// Repeated landscape events return early so that the threads are not set up again.
			if (landscape) {
				return;
			}
			landscape = true;
			Log.e("aaa", "aaa");
		} else {
			// Portrait clears the flag before setCapturing(false), so the capture loop exits after
			// its current pass.
			landscape = false;
			Log.e("aaa", "bbbbb");
		}
		setCapturing(landscape);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		templateWorker = new OcrRecognizeThread(
				this, this);
		frameWorker = new DdzRecognizer(this, this);

		// setCapturing calls all three workers, so they must be created here first.
		ocrWorker = new OutReadThread(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		// Teardown only runs if capture is active.
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
}
