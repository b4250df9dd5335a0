/*
 * Runs a screen-capture loop that feeds recognition workers while the device is in landscape.
 * Orientation changes set the volatile running flag and call toggleCapture, which starts the
 * capture, recognition and click threads, or calls resetGame to stop. ScreenCaptureTask uses its
 * first usable frame to configure both workers from the layout. After that it routes frames by the
 * inherited active and ready flags: before active, cropped frames go to bitmapQueueC; the first
 * active frame clears the queues; later, cropped frames go to bitmapQueueJ, full frames go to
 * bitmapQueueH, and the swipe dispatcher runs on its own thread.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.xcx.kxpdk;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_KxpdkWx_PdkService extends B_PdkJdService {

	private Service service;
	private OutRegionReader swipeDispatcher;
	private OcrThread clickDispatcher;
	private PdkRecognizer recognitionWorker;
	/**
	 * Volatile because onConfigurationChanged and onDestroy set it on the main thread while the
	 * capture thread polls it, and the loop ends once it reads false.
	 */
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread recognitionWorkerThread;
	private Thread clickDispatcherThread;

	public void toggleCapture(boolean start) {

		if (start) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureTask(), "ocr");
		} else {
			resetGame();
		}
		recognitionWorker.setLandscape(start);
		// The swipe dispatcher is always switched off here; only the capture loop switches it on,
		// once active and ready are both set.
		swipeDispatcher.setLandscape(false);
		clickDispatcher.setLandscape(start);

		if (start) {
			recognitionWorkerThread = WorkerThreads.startUnlessAlive(recognitionWorkerThread, recognitionWorker);
			clickDispatcherThread = WorkerThreads.startUnlessAlive(clickDispatcherThread, clickDispatcher);
		}

		// Clear old data
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape event returns early so nothing is started twice; any other
			// orientation stops capture.
			if (running) {
				return;
			}
			running = true;
			Log.e("aaa", "aaa");
		} else {
			running = false;
			Log.e("aaa", "bbbbb");
		}

		toggleCapture(running);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initProjection(getApplicationContext());

		service = this;

		clickDispatcher = new OcrThread(this, this);
		recognitionWorker = new PdkRecognizer(this, this);
		swipeDispatcher = new OutRegionReader(this, this);

		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		// Stopping only while running avoids calling resetGame when capture never started.
		if (running) {
			running = false;
			toggleCapture(false);
		}
		super.onDestroy();
	}

	/**
	 * Read and written by the capture loop so the swipe thread starts once per active phase and is
	 * switched off when active clears.
	 */
	boolean swipeStarted = false;

	// Main process
	class ScreenCaptureTask implements Runnable {
		@Override
		public void run() {
			String tName = Thread.currentThread().getName();
			while (running) {
				try {
					// The 50 ms pause caps polling at about 20 frames per second.
					Thread.sleep(50);

					long startTime = System.currentTimeMillis();

					Bitmap screen = captureFrame(0);

					if (screen != null) {
						// A zero widthScale or pivotX means the layout is not yet known, so this
						// frame only configures the workers and is never queued.
						if (widthScale == 0 || pivotX == 0) {

							ServiceLayoutHelper2.applyServiceLayout(screen, "Child_KxpdkWx_PdkService", "jj", "jj",
									service);
							// When sourceKey mentions fifteen cards, columnCount drops by 80, so
							// 400 becomes 320 before it reaches the recognizer.
							if (sourceKey.contains("十五张") || sourceKey.contains("15张"))
								columnCount = columnCount - 80;

							recognitionWorker.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData, 50, 0, 1);

							swipeDispatcher.configure(widthScale, heightScale,
									regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight,
									sizeDepth, intArrayData, 25, 70, 100, 136, 1);
						}

						else {
							int screenMaxY = screen.getHeight();
							if (!active) {

								if (swipeStarted) {
									swipeDispatcher.setLandscape(false);
									swipeStarted = false;
								}

								// Once a queue holds MAX_QUEUE_SIZE frames, new frames are
								// dropped, which bounds memory when a worker falls behind.
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									screen = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop, regionLeft);

									bitmapQueueC.offer(screen);

									// notify must hold the queue's monitor; it wakes one thread
									// waiting on bitmapQueueC.
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							} else {
								if (!ready) {
									if (active) {

										// The first active frame only clears the queues and sets
										// ready, so earlier frames are discarded and queuing
										// resumes on the next frame.
										clearQueues();
										ready = true;
										Log.e("", "找底牌");
									}

								} else {
									if (active) {

										if (bitmapQueueG.size() > 0) {

											bitmapQueueG.clear();

										}

										if (!swipeStarted) {
											swipeDispatcher.setLandscape(true);
											new Thread(swipeDispatcher).start();
											swipeStarted = true;
										}

										if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											Bitmap cropped = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop,
													regionLeft);
											bitmapQueueJ.offer(cropped);
										}

										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(screen);
										}

										checkGameOver();
									}
								}
							}

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.i("", tName + "截屏线程 stop");
		}

	}

}
