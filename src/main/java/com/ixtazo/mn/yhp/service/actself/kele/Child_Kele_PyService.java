/*
 * Captures the screen while the device is in landscape and feeds whole frames to reader threads
 * for a card game that counts remaining cards. Orientation changes drive setCapturing, which
 * starts or resets the capture thread, screen worker and swipe worker and empties queues A, F and
 * H. CaptureTask rebuilds the shared CardBean layout whenever it was made for another service. It
 * then routes frames by the inherited isStarted, isReady and isBusy flags to queue A, C, or F and
 * H, and it starts the tap worker once per game.
 */
package com.ixtazo.mn.yhp.service.actself.kele;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_SrSkService;
import com.ixtazo.mn.yhp.card.layout2.CardBean;
import com.ixtazo.mn.yhp.card.layout2.CardLayoutConfig;
import com.ixtazo.mn.yhp.ocr.thread.DjlOcrThread;
import com.ixtazo.mn.yhp.ocr12.OutAreaReader;
import com.ixtazo.mn.yhp.ocr12.SpReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Kele_PyService extends B_SrSkService {
	private volatile boolean capturing = false;
	private Thread captureThread;
	private Thread screenWorkerThread;
	private Thread swipeWorkerThread;
	private SpReader screenWorker;
	private DjlOcrThread swipeWorker;
	private OutAreaReader tapWorker;
	private Service serviceRef;
	/**
	 * Layout config tagged with the service it was built for. A name other than this service's
	 * forces a rebuild from the next frame.
	 */
	private CardBean tracker;
	boolean tapStarted = false;

	public void setCapturing(boolean flag) {
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");
		} else {
			// Game state is reset through the inherited resetGame. The capture thread stops on its
			// own once capturing is false.
			resetGame();
		}

		screenWorker.setLandscape(flag);
		// The tap worker stays off on both paths until the capture loop reaches the in-game state.
		tapWorker.setLandscape(false);
		swipeWorker.setLandscape(flag);
		if (flag) {
			screenWorkerThread = WorkerThreads.startUnlessAlive(screenWorkerThread, screenWorker);
			swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker);
		}
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Repeated landscape callbacks return early, and any other orientation always stops
			// capture.
			if (capturing) {
				return;
			}
			capturing = true;
			Log.e("aaa", "aaa");
		} else {
			capturing = false;
			Log.e("aaa", "bbbbb");
		}
		setCapturing(capturing);
	}

	@Override
	public void onDestroy() {
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	class CaptureTask implements Runnable {
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (capturing) {
				try {
					// An interrupt during this sleep is caught and printed, so only the capturing
					// flag ends the loop.
					Thread.sleep(55L);
					Bitmap capture = captureBitmap(720);
					if (capture != null) {
						// Layout still belongs to another service: rebuild it from this frame's size
						if (!tracker.getServiceName(). equals("Child_Kele_PyService")) {
							// The config is built from this frame's height and width. The frame
							// itself is not queued.
							CardLayoutConfig config = new CardLayoutConfig(capture. getHeight(), capture.getWidth(),
									"Child_Kele_PyService");
							tracker.loadConfig(config);
							screenWorker.updateRegions(config);
							tapWorker.setConfig(config);
						} else {
							if (!isStarted) {
								// When the game is not started, a tap worker left from the last
								// game is switched off once.
								if (tapStarted) {
									tapWorker.setLandscape(false);
									tapStarted = false;
							    }
								if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueA.offer(capture);
									synchronized (bitmapQueueA) {
										bitmapQueueA.notify();
									}
								}
							}
							else {
								// Until ready, clearPartialQueues runs on every frame. An idle
								// reader gets the frame in queue C, while a busy one flips isReady
								// so the next frame takes the in-game branch.
								if(!isReady) {
									clearPartialQueues();
									if (!isBusy) {
										if (bitmapQueueC. size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueC.offer(capture);
											synchronized (bitmapQueueC) {
												bitmapQueueC.notify();
											}
										}
										// Jumps to the next pass, so checkWin does not run for
										// frames queued while waiting.
										continue;
									}else {
										isReady = true;
									}
								}else {
									// Frames from the waiting stage are dropped once play is under
									// way.
									bitmapQueueE.clear();
									bitmapQueueC.clear();
									if (!tapStarted) {
										tapWorker.setLandscape(true);
										new Thread(tapWorker).start();
										tapStarted = true;
									}
									Bitmap copy = null;
									// Under 24 remaining cards, F gets the original and H a
									// separate copy, so the two readers do not share one Bitmap.
									// At 24 or more only F receives the frame.
									if(remainingCards <24) {
										copy = capture.copy(capture.getConfig(), true);
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(capture);
											synchronized (bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(copy);
											synchronized (bitmapQueueH) {
												bitmapQueueH.notify();
											}
										}
									}else {
										if(bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF. offer(capture);
											synchronized(bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}
									}
								}
								// Also runs for the frame that set isReady while the reader was
								// busy.
								checkWin();
							}
						}
					}

					} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached only after capturing turns false.
			Log.i("", threadName + "截屏线程 stop");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(getApplicationContext());
		serviceRef = this;
		tracker = new CardBean();
		screenWorker = new SpReader(this, this);
		tapWorker = new OutAreaReader(this, this);
		// Nothing is started here. setCapturing(true) starts the screen and swipe workers, and the
		// capture loop starts the tap worker.
		swipeWorker = new DjlOcrThread(this, this);

		int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max=="+max);
	}
}
