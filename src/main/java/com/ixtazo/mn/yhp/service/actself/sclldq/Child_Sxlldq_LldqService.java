/*
 * Captures the full screen every 40 ms while the device is in landscape and passes frames to
 * bounded queues read by worker threads. When sceneInfo's service name does not contain this
 * class's simple name, the frame is used only to build an SxlldqCardLayout from its size and load
 * it into sceneInfo, lldqRecognizer and ocrHelper2. Outside a game, frames go to frameQueueA. In a
 * game and ready, they go to frameQueueF, with a copy in frameQueueH while remainingCards is below
 * 40. onConfigurationChanged drives setRunning, which starts the threads or resets the game.
 */
package com.ixtazo.mn.yhp.service.actself.sclldq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_LldqService;
import com.ixtazo.mn.yhp.e.b.h.sxlldq.CardLayoutAlt;
import com.ixtazo.mn.yhp.e.b.h.sxlldq.SxlldqCardLayout;
import com.ixtazo.mn.yhp.card.scan.CardScanner;
import com.ixtazo.mn.yhp.card.scan.OcrThread;
import com.ixtazo.mn.yhp.card.scan.OutputRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Sxlldq_LldqService extends B_LldqService {

	private Service service;
	private OcrThread frameTracker;
	private CardScanner lldqRecognizer;
	private OutputRegionReader ocrHelper2;
	private CardLayoutAlt sceneInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		// The capture thread is not started here; setRunning starts it after a landscape change.
		initScreenCapture(getApplicationContext());

		service = this;

		sceneInfo = new CardLayoutAlt();
		lldqRecognizer = new CardScanner(this, this);
		ocrHelper2 = new OutputRegionReader(this, this);
		frameTracker = new OcrThread(this, this);

		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setRunning(false);
		}
		super.onDestroy();
	}

	class CaptureLoop implements Runnable {

		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			// The loop stops once landscape turns false, after the current iteration.
			while (landscape) {

				try {
					Thread.sleep(40);
					System.currentTimeMillis();
					Bitmap screenBitmap = captureBitmap(720);

					if (screenBitmap != null) {

						// layout not yet built for this service: build it from the frame size first
						if (!sceneInfo.getServiceName().contains(Child_Sxlldq_LldqService.class.getSimpleName())) {
							// Height is passed before width, and continue skips queueing for this
							// frame; the next iteration still sleeps first.
							SxlldqCardLayout sxlldqCardLayout = new SxlldqCardLayout(screenBitmap.getHeight(), screenBitmap.getWidth(), "Child_Sxlldq_LldqService");
							sceneInfo.applyConfig(sxlldqCardLayout);
							lldqRecognizer.loadParams(sxlldqCardLayout);
							ocrHelper2.loadSettings(sxlldqCardLayout);
							continue;
						}

						// Leaving play stops the ocrHelper2 thread and clears ocrStarted, so the
						// next ready stretch starts a new one.
						if (!running) {
							if (ocrStarted) {
								ocrHelper2.setLandscape(false);
								ocrStarted = false;
							}
							// The full frame is queued uncropped, and it is dropped when the queue
							// already holds MAX_QUEUE_SIZE entries.
							if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								frameQueueA.offer(screenBitmap);
								synchronized (frameQueueA) {
									frameQueueA.notify();
								}
							}
						} else {
							// The first in-game frame only runs clearQueuesPartial, and queuing begins with
							// the following frame.
							if (!ready && running) {
								clearQueuesPartial();
								ready = true;
							} else if (ready && running) {
								// frameQueueE is emptied on every in-game frame.
								frameQueueE.clear();
								if (!ocrStarted) {
									ocrHelper2.setLandscape(true);
									new Thread(ocrHelper2).start();
									ocrStarted = true;
								}

								// While remainingCards is below 40, each frame also gets a mutable
								// copy for frameQueueH, which is never notified here.
								if (remainingCards < 40) {
									// The copy is made before frameQueueH's size check, so it is
									// created even when that queue is full.
									Bitmap bitmapCopy = screenBitmap.copy(screenBitmap.getConfig(), true);
									if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueueF.offer(screenBitmap);
										synchronized (frameQueueF) {
											frameQueueF.notify();
										}
									}

									if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueueH.offer(bitmapCopy);
									}
								} else {
									if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueueF.offer(screenBitmap);
										synchronized (frameQueueF) {
											frameQueueF.notify();
										}
									}
								}

								checkEndOfRound();
							}
						}


					}
				} catch (Exception e) {
					// A failure in capture or queueing is printed, and the loop goes on with the
					// next frame.
					e.printStackTrace();
				}
			}
			// Logged once, after the loop ends because landscape turned false.
			Log.i("", name + "截屏线程 stop");
		}
	}

	boolean ocrStarted = false;
	/**
	 * volatile because the capture thread polls it while configuration changes set it from another
	 * thread.
	 */
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread trackerThread;

	/**
	 * Turning off calls resetGame() but does not join the capture thread, which exits when it next
	 * reads landscape as false.
	 */
	public void setRunning(boolean run) {
		if (run) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		lldqRecognizer.setLandscape(run);
		// ocrHelper2 is always switched off here; only the capture loop turns it on, once ready.
		ocrHelper2.setLandscape(false);
		frameTracker.setLandscape(run);

		if (run) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, lldqRecognizer);
			trackerThread = WorkerThreads.startUnlessAlive(trackerThread, frameTracker);
		}

		// frameQueueE is not cleared here.
		frameQueueA.clear();
		frameQueueF.clear();
		frameQueueH.clear();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape change returns early so threads are not started twice; any
			// other orientation always calls setRunning(false).
			if (landscape) {
				return;
			}
			landscape = true;
			Log.e("aaa", "aaa");
		} else {
			landscape = false;
			Log.e("aaa", "bbbbb");
		}
		setRunning(landscape);
	}

}
