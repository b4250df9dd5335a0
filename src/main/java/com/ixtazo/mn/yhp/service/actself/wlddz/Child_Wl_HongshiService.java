package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_HongshiKuaiService;
import com.ixtazo.mn.yhp.cutout.CardAreaCutThread;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.HandCardDetector;
import com.ixtazo.mn.yhp.ocr9.OcrThread;
import com.ixtazo.mn.yhp.screen.HongshiLayout;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures screen frames in landscape, works out the layout once, then feeds queues read by the
 * recognizer, tracker and frame sender threads.
 */
public class Child_Wl_HongshiService extends B_HongshiKuaiService {

	private CardAreaCutThread frameSender;
	private OcrThread tracker;
	private Service service;
	private HandCardDetector recognizer;
	private volatile boolean running = false;
	boolean threadStarted = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread trackerThread;

	/**
	 * Landscape starts a capture loop, recognizer thread and tracker thread unless one is still alive;
	 * portrait resets the game. Queues C, H and J are cleared either way, so no stale frame is
	 * read.
	 */
	public void setCapturing(boolean landscape) {
		if (landscape) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		recognizer.setLandscape(landscape);
		// The frame sender always starts switched off; the capture loop switches it on once a hand
		// is ready.
		frameSender.setLandscape(false);
		tracker.setLandscape(landscape);

		if (landscape) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			trackerThread = WorkerThreads.startUnlessAlive(trackerThread, tracker);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String str = "";
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (running) {
				return;
			}
			// running is set before setCapturing, so the new loop passes its first check; portrait
			// ends it at the next check.
			running = true;
			str = "aaa";
		} else {
			running = false;
			str = "bbbbb";
		}
		Log.e("aaa", str);
		setCapturing(running);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		tracker = new OcrThread(this, this);
		recognizer = new HandCardDetector(this, this);
		frameSender = new CardAreaCutThread(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);

	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	/**
	 * Polls about every 40 ms plus capture time. Exceptions are printed and the loop goes on.
	 */
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String tname = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(40);

					System.currentTimeMillis();

					Bitmap raw = captureFrame(720);
					if (raw == null) {
						continue;
					}


					Bitmap bitmap = null;
					// 尚未取得布局参数：由当前帧计算并下发给识别线程
					if (widthScale == 0 || pivotX == 0) {
						// Zero width scale or pivot means no layout yet; this frame only computes
						// and hands it out, repeating until both are set.
						HongshiLayout.applyLayout(raw, "Child_Wl_HongshiService","jj","jj",service);
						recognizer.configure(widthScale, heightScale, pivotX,
								pivotY,regionTop,regionLeft,regionRight,regionBottom, offsetX, sizeWidth,sizeHeight,offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
						frameSender.configure(widthScale, heightScale, pivotX,
								pivotY,regionTop,regionLeft,regionRight,regionBottom, offsetX, offsetZ, offsetY, sizeWidth,sizeHeight, sizeDepth, intArrayData);
						continue;
					}
					if (!active) {
						// Leaving the active phase switches off a running frame sender once, so it
						// restarts on the next ready hand.
						if (threadStarted) {
							frameSender.setLandscape(false);
							threadStarted = false;
						}
						// Each queue is capped at MAX_QUEUE_SIZE; frames past the cap are dropped
						// without a wake-up.
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							bitmap =ocrRecognizer.cropByRatio(raw,pivotY,pivotX,regionTop,regionLeft);

							bitmapQueueC.offer(bitmap);
							// Wakes one waiting consumer after each offer; notify must hold the
							// queue's monitor or it throws IllegalMonitorStateException.
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}

					} else {
						if (!ready && active) {
							// 找底牌
							clearQueues();
							// Asks for the hand once and skips this frame, since the queues were
							// just emptied.
							setGameStarted(true);
							Log.e("", "找底牌");
							continue;
						} else if (ready && active) {

							if (bitmapQueueG.size() > 0) {
								bitmapQueueG.clear();
							}
							// threadStarted keeps to one frame sender thread per active phase.
							if (!threadStarted) {
								frameSender.setLandscape(true);
								new Thread(frameSender).start();
								threadStarted = true;
							}
							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmap =ocrRecognizer.cropByRatio(raw,pivotY,pivotX,regionTop,regionLeft);

								bitmapQueueJ.offer(bitmap);
								synchronized (bitmapQueueJ) {
									bitmapQueueJ.notify();
								}
							}

							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								// H receives the full frame, J the crop of the same frame.
								bitmapQueueH.offer(raw);

								synchronized (bitmapQueueH) {
									bitmapQueueH.notify();
								}
							}


							checkEndOfRound();



						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.i("", tname + "截屏线程 stop");
		}
	}
}
