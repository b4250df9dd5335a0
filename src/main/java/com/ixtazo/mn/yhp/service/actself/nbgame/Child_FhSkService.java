package com.ixtazo.mn.yhp.service.actself.nbgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_SrSkService;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.card.sp2.RegionCropper;
import com.ixtazo.mn.yhp.card.ocr3.CardOcrWorker;
import com.ixtazo.mn.yhp.card.sp2.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * This service grabs a frame every 50 ms while the screen is landscape and routes it according to
 * the isStarted and isBusy flags.
 */
public class Child_FhSkService extends B_SrSkService {
	private volatile boolean capturing = false;
	private Thread captureThread;
	private Thread workerThread;
	private Thread recognizerThread;
	boolean ocrStarted = false;
	private CardBean processorId;
	private Service service;

	private CardOcrWorker recognizer;
	private SpCardReader worker;
	private RegionCropper sender;

	public void setCapturing(boolean capturing) {
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new SkCaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		worker.setLandscape(capturing);
		// sender stays off here and is started by the capture loop once isBusy is set.
		sender.setLandscape(false);
		recognizer.setLandscape(capturing);

		if (capturing) {
			workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		}

		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		String logMsg;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (capturing) {
				return;
			}
			capturing = true;
			logMsg = "aaa";
		} else {
			capturing = false;
			logMsg = "bbbbb";
		}

		Log.e("aaa", logMsg);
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

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(getApplicationContext());
		service = this;

		recognizer = new CardOcrWorker(this, this);
		worker = new SpCardReader(this, this);
		sender = new RegionCropper(this, this);

		int processors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + processors);

		processorId = new CardBean();
	}

	/**
	 * 说明：自定义各个线程，让其独立工作
	 */
	class SkCaptureLoop implements Runnable {
		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadName = currentThread.getName();
			while (capturing) {
				try {
					Thread.sleep(50);
					long begin = System.currentTimeMillis();

					Bitmap startbp = captureBitmap(720);// 取截屏图

					if (startbp != null) {
						// 根据分辨率重置坐标
						if (!processorId.getServiceName().equals("Child_FhSkService")) {
							// This branch runs while processorId's service name differs from this
							// class. The frame is used for layout only.
							SkillLayout config = new SkillLayout(startbp.getHeight(), startbp.getWidth(), "Child_FhSkService");
							processorId.applyConfig(config);
							// 重置 各识别worker
							worker.applyParams(config);
							sender.applyConfig(config);
						} else {
							if (!isStarted)
							{
								if (ocrStarted) {
									sender.setLandscape(false);
									ocrStarted = false;
								}

								// Queues are capped at 10, and frames beyond the cap are dropped.
								if (bitmapQueueA.size() < 10) {
									bitmapQueueA.offer(startbp);
									synchronized (bitmapQueueA)
									{
										bitmapQueueA.notify();
									}
								}
							} else if (!isBusy)// 测底牌
							{
								// After the start and before busy, every frame clears the partial
								// queues and calls onOpponentHidden. No frame is queued in this
								// phase.
								clearPartialQueues();
								onOpponentHidden();
							} else {
								// E is emptied on every busy pass so it never accumulates.
								bitmapQueueE.clear();
								if (!ocrStarted) {
									sender.setLandscape(true);
									new Thread(sender).start();
									ocrStarted = true;
								}
								
								// H gets a separate copy so that it never shares a Bitmap with F.
								Bitmap frameCopy = startbp.copy(startbp.getConfig(), true);
								if (bitmapQueueF.size() < 10) {
									bitmapQueueF.offer(startbp);
									synchronized (bitmapQueueF)
									{
										bitmapQueueF.notify();
									}
								}
								// H is fed and the win check runs only when remainingCards is
								// below maxCards.
								if (remainingCards < maxCards) {
									if (bitmapQueueH.size() < 10) {
										bitmapQueueH.offer(frameCopy);
									}
									checkWin();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", threadName + "截屏线程 stop");
		}
	}
}
