/*
 * Captures the screen about every 50 ms while the service is in landscape and routes each frame to
 * workers that run on their own threads. onConfigurationChanged sets running7 and calls
 * setRunning, which starts the capture, dispatch and frame threads and empties the queues. The
 * first frame is used only to build a CardConfig and pass it to the recognizer and the workers.
 * After that, frames go to frameQueueA while the game flag running is false. Once ready is set,
 * they go to frameQueueF and frameQueueH, and controlWorker is started.
 */
package com.ixtazo.mn.yhp.service.actself.dtqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_ZgzoneService;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardBean;
import com.ixtazo.mn.yhp.game.board.cardmodel.config.CardConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.card.ocr4.OcrThread;
import com.ixtazo.mn.yhp.card.ocr4.ReadOutThread;
import com.ixtazo.mn.yhp.card.ocr4.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service that, in landscape, feeds frames to the OCR and read-out workers through
 * frameQueueA, frameQueueF and frameQueueH.
 */
public class Child_Dtpq_ZgzService extends B_ZgzoneService {
	// 控制变量
	private volatile boolean running7 = false;
	private Thread captureThread;
	private Thread dispatchWorkerThread;
	private Thread frameWorkerThread;
	/**
	 * Only the capture loop changes workerStarted, so the loop starts controlWorker once and stops
	 * it again when the game ends.
	 */
	boolean workerStarted = false;
	// 宿主服务
	private Service hostService;

	// 图像处理器
	private CardBean recognizer;

	// 工作线程
	private SpCardReader dispatchWorker;
	private ReadOutThread controlWorker;
	private OcrThread frameWorker;

	// 启动长跑线程
	public void setRunning(boolean capturing) {
		// A call with true starts the capture thread and workers not still alive. The queues are
		// emptied on every call.
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ZgzCaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		dispatchWorker.setLandscape(capturing);
		// controlWorker is switched off here, whatever the argument. Only the capture loop
		// switches it back on, after ready is set.
		controlWorker.setLandscape(false);
		frameWorker.setLandscape(capturing);

		if (capturing) {
			dispatchWorkerThread = WorkerThreads.startUnlessAlive(dispatchWorkerThread, dispatchWorker);
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
		}

		frameQueueA.clear();
		frameQueueF.clear();
		frameQueueH.clear();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Further landscape events while already running return here, so no second capture
			// thread is started and the queues are not cleared again.
			if (running7) {
				return;
			}

			running7 = true;
			Log.e("aaa", "aaa");
		} else {
			running7 = false;
			Log.e("aaa", "bbbbb");
		}
		setRunning(running7);
	}

	@Override
	public void onDestroy() {
		// The running7 check means resetGame runs only when capture was on.
		if (running7) {
			running7 = false;
			setRunning(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initScreenCapture(getApplicationContext());
		hostService = this;
		recognizer = new CardBean();

		dispatchWorker = new SpCardReader(this, hostService);

		controlWorker = new ReadOutThread(this, hostService);

		frameWorker = new OcrThread(this, hostService);

		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	class ZgzCaptureLoop implements Runnable {
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (running7) {
				try {
					// The 50 ms sleep limits capture to at most about 20 frames a second.
					Thread.sleep(50);
					System.currentTimeMillis();
					Bitmap frame = captureBitmap(720);
					if (frame == null) {
						continue;
					}

					// 首帧按截图尺寸加载配置
					if (!recognizer.getServiceName().contains(Child_Dtpq_ZgzService.this.getClass().getSimpleName())) {
						CardConfig conf = new CardConfig(frame.getHeight(), frame.getWidth(), Child_Dtpq_ZgzService.this.getClass().getSimpleName());
						recognizer.applyConfig(conf);
						dispatchWorker.loadParams(conf);
						controlWorker.applyParams(conf);
						// The frame that loads the config is not queued.
						continue;
					}

					// 未进入游戏时
					if (running == false) {
						if (workerStarted) {
							controlWorker.setLandscape(false);
							workerStarted = false;
						}
						// When the queue is full, the frame is dropped, so frameQueueA stays at or
						// below MAX_QUEUE_SIZE.
						if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							frameQueueA.offer(frame);
							synchronized (frameQueueA) {
								frameQueueA.notify();
							}
						}
						continue;
					}

					// 跑游戏之前先适配游戏
					if ( ready== false && running ) {
						// On the first game frame, the queues are only cleared and ready is set.
						// That frame is dropped and queuing starts with the next one.
						clearQueuesPartial();
						ready = true;
						continue;
					}

					// 游戏中断或未适配后不继续跑游戏
					if ( ready == false || !running) {
						continue;
					}

					// 跑游戏
					frameQueueE.clear();
					if (workerStarted == false) {
						controlWorker.setLandscape(true);
						// A new thread is made for controlWorker each time workerStarted is false.
						// Calling setLandscape(false) at the stop point is what ends the previous
						// run.
						new Thread(controlWorker).start();
						workerStarted = true;
					}

					// The copy goes to frameQueueH and the original to frameQueueF, so the two never
					// share one bitmap.
					Bitmap frameCopy = frame.copy(frame.getConfig(), true);
					// 一直在处理，来不急抓不要放太多
					if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
						frameQueueF.offer(frame);
						synchronized (frameQueueF) {
							frameQueueF.notify();
						}
					}
					// frameQueueH gets no notify.
					if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
						frameQueueH.offer(frameCopy);
					}

					// The end-of-round check runs after every game frame, even when both queues
					// were full.
					checkEndOfRound();
				} catch (Exception e1) {
					e1.printStackTrace();

				}
			}
			Log.i("", threadName + "截屏线程 stop");
		}
	}

}
