/*
 * A screen-capture service for a card game. While the device is in landscape, a worker loop grabs
 * a frame roughly every 50 ms and derives the screen layout from the first usable frame. It then
 * configures the recognizer and detector from that layout. After that, cropped frames go into
 * shared queues: bitmapQueueC before the active phase, and bitmapQueueJ plus full frames in
 * bitmapQueueH once a round is ready. Orientation changes and onDestroy start or stop everything
 * through setCapturing, with the volatile running flag as the loop's stop signal.
 */
package com.ixtazo.mn.yhp.service.actself.bjdmjq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bjdmjq_PdkService extends B_PdkJdService {

	private PdkRecognizer recognizer;
	private OutRegionReader detector;
	private OcrThread screenshotter;
	/**
	 * Volatile because the main thread writes it in onConfigurationChanged and onDestroy while the
	 * capture thread reads it.
	 */
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread screenshotterThread;
	private Service service;
	/**
	 * Records that the detector was switched on and started for the current active phase, so it
	 * starts only once and is switched off when active becomes false.
	 */
	boolean capturing5 = false;
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String tag = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(50);
					long systemCurrentTimeMillis = System
							.currentTimeMillis();
					Bitmap captureFrame = captureFrame(0);
					if (captureFrame != null) {
						// A zero widthScale or pivotX means no layout has been derived yet, so
						// this frame is used only for layout and configuration, not queued.
						if (widthScale == 0 || pivotX == 0) {
							// Layout not known yet: derive it from this frame
							ServiceLayoutHelper2.applyServiceLayout(
									captureFrame, "Child_Bjdmjq_PdkService", "jj", "jj", service);
							// The fifteen-card variant overrides columnCount before both configure
							// calls read it.
							if (sourceKey.contains("十五张")
									|| sourceKey.contains("15张")) {
								columnCount = 1010;
							}
							Log.e("跑得快", "TOP=" + pivotX + ",H=" + rowCount
									+ "," + columnCount);
							recognizer.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData, 50, 0,
									1);
							detector.configure(widthScale, heightScale,
									regionRight, regionBottom, offsetX,
									offsetZ, offsetY, sizeWidth, sizeHeight,
									sizeDepth, intArrayData, 30, 78, 105, 126,
									1);

						} else if (widthScale != 0 && pivotX != 0) {
							int height = captureFrame.getHeight();
							if (!active) {
								if (capturing5) {
									detector.setLandscape(false);
									capturing5 = false;
								}
								// A full queue drops the frame instead of blocking the capture
								// loop.
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap bitmapForOCR = ocrRecognizer.cropByRatio(
											captureFrame, pivotY, pivotX,
											regionTop, regionLeft);
									boolean offer = bitmapQueueC
											.offer(bitmapForOCR);
									// notify must hold the queue's monitor, and it wakes one
									// thread waiting on it.
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							} else {

								// On the first frame after active turns on, the loop clears the
								// queues of stale frames and sets ready; that frame itself is not
								// queued.
								if (!ready && active) {
									clearQueues();
									ready = true;
									Log.e("", "找底牌");

								} else if (ready && active) {
									// bitmapQueueG is emptied on every ready frame.
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
									if (!capturing5) {
										detector.setLandscape(true);
										
										new Thread(detector).start();
										capturing5 = true;
									}
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap bitmapForOCR = ocrRecognizer.cropByRatio(
												captureFrame, pivotY, pivotX,
												regionTop, regionLeft);
										boolean offer = bitmapQueueJ
												.offer(bitmapForOCR);
										synchronized (bitmapQueueJ) {
											bitmapQueueJ.notify();
										}
									}

									// The uncropped frame is queued without a notify.
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										boolean offer = bitmapQueueH
												.offer(captureFrame);
									}

									// 判断游戏时候结束
									checkGameOver();
								}

							}
						}
					}
				} catch (Exception e) {
					// A failure skips only this iteration; the loop continues while running is
					// true.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		screenshotter = new OcrThread(this, this);
		recognizer = new PdkRecognizer(this, this);
		detector = new OutRegionReader(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeated landscape events while already running return early, so worker threads are not
		// restarted. Any other orientation stops capture.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
			if (running) {
				return;
			}
			running = true;
			Log.e("aaa", "aaa");
		} else {
			running = false;
			Log.e("aaa", "bbbbb");
		}
		setCapturing(running);
	}

	@Override
	public void onDestroy() {
		// Guarded so a service that never started capturing skips resetGame.
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	/**
	 * The parameter shadows the field. Start-up launches the capture, recognizer and screenshotter
	 * threads, while stopping calls resetGame. In both cases the detector is switched off and the
	 * three queues are cleared.
	 */
	public void setCapturing(boolean running) {
		if (running) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		recognizer.setLandscape(running);
		// Always false here; the capture loop turns the detector on once a round is ready.
		detector.setLandscape(false);
		screenshotter.setLandscape(running);

		if (running) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			screenshotterThread = WorkerThreads.startUnlessAlive(screenshotterThread, screenshotter);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();

	}
}
