package com.ixtazo.mn.yhp.service.actself.bbmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.B_SrSkService;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.card.sp2.OcrThread;
import com.ixtazo.mn.yhp.card.sp2.OutAreaReader;
import com.ixtazo.mn.yhp.card.sp2.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Service that captures frames in landscape and routes them to the card reader, the out-area
 * reader and the OCR thread, based on game state.
 */
public class Child_Bbmj_SkService extends B_SrSkService {
	private OcrThread ocrThread;
	private SpCardReader spCardReader;
	private OutAreaReader outAreaReader;
	private Thread captureThread;
	private Thread spCardReaderThread;
	private Thread ocrWorkerThread;

	boolean readerStarted = false;
	private volatile boolean landscape = false;
	private Service service;
	private CardBean cardBean;

	@Override
	public void setCapturing(boolean landscape) {
		if (landscape) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureThread(), "ocr");
		}else {
			resetGame();
		}

		spCardReader.setLandscape(landscape);
		// The out-area reader is always stopped here; the capture loop starts it once `isStarted`
		// and `isBusy` are both set.
		outAreaReader.setLandscape(false);
		ocrThread.setLandscape(landscape);

		if (landscape) {
			spCardReaderThread = WorkerThreads.startUnlessAlive(spCardReaderThread, spCardReader);
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrThread);
		}
		// Queued frames are dropped on every orientation change.
		super.bitmapQueueA.clear();
		super.bitmapQueueF.clear();
		super.bitmapQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		boolean wasLandscape = landscape;
		String info = "bbbbb";
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			info = "aaa";
			landscape = true;
		}else {
			// 竖屏
			landscape = false;
		}
		Log.e("aaa", info);
		if (!landscape || !wasLandscape) {
			setCapturing(landscape);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(this.getApplicationContext());
		service = this;
		ocrThread = new OcrThread(this, this);
		spCardReader = new SpCardReader(this, this);
		outAreaReader = new OutAreaReader(this, this);

		int processors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + processors);

		cardBean = new CardBean();
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}


	class ScreenCaptureThread implements Runnable {
		@Override
		public void run() {
			String tName = Thread.currentThread().getName();

			while (landscape) {
				try {
					Thread.sleep(46);
					long id = System.currentTimeMillis();
					Bitmap bitmap = captureBitmap(720);
					if (bitmap == null)
						continue;

					// layout not built for this service yet: build it from this frame's size
					if (!cardBean.getServiceName().equals("Child_Bbmj_SkService")) {
						// The layout is built from this frame's height and width, and each reader
						// is configured from it.
						SkillLayout skillLayout = new SkillLayout(bitmap.getHeight(), bitmap.getWidth(), "Child_Bbmj_SkService");
						cardBean.applyConfig(skillLayout);
						spCardReader.applyParams(skillLayout);
						outAreaReader.setConfig(skillLayout);

						Logger.writeLogRaw("bbmj-ks");
						continue;
					}

					if (!isStarted) {
						if (readerStarted) {
							outAreaReader.setLandscape(false);
							readerStarted = false;
						}
						if (bitmapQueueA.size() < 10) {
							bitmapQueueA.offer(bitmap);
							synchronized(bitmapQueueA){
								bitmapQueueA.notify();
							}
						}

						continue;
					}

					// While not busy, each frame clears the partial queues and calls
					// `onOpponentHidden`; nothing is queued.
					if (!isBusy){
						clearPartialQueues();
						onOpponentHidden();
						continue;
					}

					// C is emptied on every busy frame.
					bitmapQueueC.clear();

					if (!readerStarted){
						outAreaReader.setLandscape(true);
						new Thread(outAreaReader).start();
						readerStarted = true;
					}

					// Below 30 remaining cards, H gets a notified copy, F gets the original
					// without a wake-up, and `checkWin` runs.
					if (remainingCards < 30) {
						Bitmap cBitmap = bitmap.copy(bitmap.getConfig(), true);
						if (bitmapQueueH.size() < 10) {
							bitmapQueueH.offer(cBitmap);
							synchronized(bitmapQueueH){
								bitmapQueueH.notify();
							}
						}

						if (bitmapQueueF.size() < 10) {
							bitmapQueueF.offer(bitmap);
						}
						checkWin();

					} else {
						// At 30 or more remaining cards, only F is fed and notified, and
						// `checkWin` is skipped.
						if (bitmapQueueF.size() < 10) {
							bitmapQueueF.offer(bitmap);
							synchronized(bitmapQueueF){
								bitmapQueueF.notify();
							}
						}
						continue;
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Log.i("", tName + "截屏线程 stop");
		}

	}

}
