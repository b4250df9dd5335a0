/*
 * Captures frames in landscape on its own thread and distributes them to the detector, reader and
 * control worker built in onCreate, through bounded queues. Orientation events set or clear the
 * landscape flag before calling setCapturing, and the loop runs only while that flag holds. A
 * frame is first used to size a CardConfig for this class. Later frames are routed by running and
 * ready, with the reader thread started from the loop.
 */
package com.ixtazo.mn.yhp.service.actself.dlbh;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangwhService;
import com.ixtazo.mn.yhp.cardmodel.CardBean;
import com.ixtazo.mn.yhp.cardmodel.CardConfig;
import com.ixtazo.mn.yhp.capture9.ControlWorker;
import com.ixtazo.mn.yhp.capture9.OutRegionReader;
import com.ixtazo.mn.yhp.capture9.SpDetector;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Same capture flow as the other Baohuang services, with defaultSize as the end-phase bound and
 * checkRoundEnd as the end check.
 */
public class Child_Dlbh_whbhService extends B_BaohuangwhService {

	private Service service;
	private SpDetector worker;
	private OutRegionReader recognizer;
	private ControlWorker sender;
	private CardBean matcher;
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread workerThread;
	private Thread senderThread;
	boolean ocrStarted = false;

	/**
	 * When true is passed, landscape must already be set. The reader is kept off until the loop
	 * has seen ready, and A, F and H are cleared in both directions.
	 */
	public void setCapturing(boolean capturing) {// 截屏启停
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");

		} else {

			resetGame();// 重置状态
		}
		worker.setLandscape(capturing); // 检测线程

		recognizer.setLandscape(false);
		sender.setLandscape(capturing);

		if (capturing) {

			workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);

			senderThread = WorkerThreads.startUnlessAlive(senderThread, sender);
		}

		// 清空队
		frameQueueA.clear();
		frameQueueF.clear();
		frameQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String text = "bbbbb";
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape event returns here, so the workers are not reset or restarted.
			if (landscape) {
				return;
			}
			landscape = true;
			text = "aaa";

		} else {
			landscape = false;

		}
		Log.e("aaa", text);

		this.setCapturing(landscape);
	}

	@Override
	public void onDestroy() {
		// Stopping only happens if capture was on; clearing the flag ends the loop after its pass.
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// setCapturing relies on these workers existing before the first orientation event.
		initScreenCapture(getApplicationContext());
		service = this;
		matcher = new CardBean();
		worker = new SpDetector(this, this);
		recognizer = new OutRegionReader(this, this);
		sender = new ControlWorker(this, this);

		int max = Runtime.getRuntime().availableProcessors();// 获取可用核心
		System.out.println("availableProcessors max==" + max);
	}

	class CaptureLoop implements Runnable {// 截屏线程
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();

			while (landscape) {
				try {
					// The pause runs on every pass, including those that skip, so a missing frame
					// is retried after 50 ms.
					Thread.sleep(50);
					final long currentTime = System.currentTimeMillis();
					Bitmap fullFrame = captureBitmap(720);// 截屏

					// ========== 基础检查 ==========
					if (fullFrame == null)
						continue;
					// The frame's height and width size the CardConfig handed to the matcher,
					// detector and reader. That frame is then dropped, and this repeats until the
					// matcher reports this class name.
					if (!matcher.getServiceName().equals("Child_Dlbh_whbhService")) {
						CardConfig config = new CardConfig(fullFrame.getHeight(), fullFrame.getWidth(), "Child_Dlbh_whbhService");

						matcher.applyConfig(config);
						worker.updateParams(config);
						recognizer.setParams(config);

						continue;
					}

					// ========== 阶段1: 等待启动信号 ==========

					if (!running) {
						// Flags off a reader left running from a previous round.
						if (ocrStarted) {
							recognizer.setLandscape(false);
							ocrStarted = false;
						}
						if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {

							frameQueueA.offer(fullFrame);// 截图
							synchronized (frameQueueA) {
								frameQueueA.notify();
							}
						}
						continue;
					}

					// ========== 阶段2: 等待初始化 ==========
					if (!ready && running) {

						// running already holds here, so this is the first running frame: queues
						// are partly cleared, ready is set and nothing is queued.
						clearQueuesPartial();// 清理队列
						ready = true;
					} else if (ready && running) {// ========== 阶段3: 游戏运行中 ==========

						// E is emptied on every running pass.
						frameQueueE.clear();// 清理队列

						// 启动检测器(首次进入游戏阶段时)
						if (!ocrStarted) {

							recognizer.setLandscape(true);
							new Thread(recognizer).start();
							ocrStarted = true;

						}
						// The copy is taken before the original enters F, so H holds a bitmap
						// separate from F's.
						Bitmap frameCopy = fullFrame.copy(fullFrame.getConfig(), true);

						if (frameQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							frameQueueF.offer(fullFrame);
							synchronized (frameQueueF) {
								frameQueueF.notify();
							}
						}

						// ========== 检查是否需要进入结束阶段 ==========
						if (remainingCards < defaultSize) {
							// Below defaultSize, the copy goes to H without notify. checkRoundEnd runs
							// even when H was full.
							if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								frameQueueH.offer(frameCopy);
							}
							checkEndOfRound();

						}
					}
				} catch (Exception e) {
					// Failures are printed and capture continues until landscape clears.
					e.printStackTrace();
				}
			}
			Log.i("", threadName + "截屏线程 stop");
		}
	}
}
