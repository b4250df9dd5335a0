package com.ixtazo.mn.yhp.service.actself.dtqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * <Pre>
 * Title: 斗地主壳
 * 落牌
 * 底牌识别
 * </Pre>
 */
public class Child_Dtpq_DdzService extends B_DdzJdService {

	// 控制变量
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread dispatchWorkerThread;
	private Thread frameWorkerThread;
	boolean workerStarted = false;
	// 宿主服务
	private Service hostService;

	// 工作线程
	private DdzRecognizer dispatchWorker;
	private CardCropThread controlWorker;
	private DdzOcrThread frameWorker;

	/**
	 * A call with true starts the capture thread and workers not still alive. The control worker is left
	 * for the capture loop to start. The queues are cleared on every call.
	 */
	public void setCapturing(boolean capturing) {
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
		} else {
			reset();
		}
		dispatchWorker.setLandscape(capturing);
		controlWorker.setLandscape(false);
		frameWorker.setLandscape(capturing);

		if (capturing) {
			dispatchWorkerThread = WorkerThreads.startUnlessAlive(dispatchWorkerThread, dispatchWorker);
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
		}

		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initProjection(getApplicationContext());
		hostService = this;

		// initCapture runs first because the workers are built after the capture setup.
		frameWorker = new DdzOcrThread(this, hostService);
		dispatchWorker = new DdzRecognizer(this, hostService);

		controlWorker = new CardCropThread(this, hostService);

		int MaxRunningThread = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + MaxRunningThread);
	}

	class DdzCaptureLoop implements Runnable {
		public void run() {
			Thread.currentThread().getName();
			while (running) {
				try {
					// A 45 ms pause allows about 22 frames per second. Frames are requested with
					// the argument 720.
					Thread.sleep(45);
					System.currentTimeMillis();
					Bitmap frame = captureFrame(720);
					if (frame == null)
						continue;

					// 参数未配置时先按服务布局初始化
					if (widthScale == 0 || pivotX == 0) {
						// This branch repeats on every frame until both widthScale and pivotX are
						// non-zero.
						ServiceLayoutHelper.applyServiceLayout(frame , "Child_Dtpq_DdzService", "jj", "jj", hostService);

						dispatchWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
						controlWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX,
								sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData,
								34, 58, 88, 105, 0);
						continue;
					}

					// While not active, the control worker is stopped and only the cropped area
					// goes to bitmapQueueC.
					if (!active) {
						if (workerStarted) {
							controlWorker.setLandscape(false);
							workerStarted = false;
						}

						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							Bitmap cropFrame = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
							bitmapQueueC.offer(cropFrame);
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
						continue;
					}

					String msg = "";
					// Until the bottom cards are found, the other queues are cleared on every
					// frame. The floatArrayData region is passed as left, top, right, bottom.
					if (!ready) {
						clearQueues();
						if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							Bitmap cropFrame = ocrRecognizer.cropByRatio(frame, floatArrayData[0], floatArrayData[1], floatArrayData[2],
									floatArrayData[3]);
							bitmapQueueG.offer(cropFrame);
							synchronized (bitmapQueueG) {
								bitmapQueueG.notify();
							}
						}
						msg = "找底牌";

						Log.e("", msg);
						continue;
					}
					// Once the bottom cards are found, any bottom frames still queued are dropped.
					if (bitmapQueueG.size() > 0)
						bitmapQueueG.clear();

					if (!workerStarted) {
						controlWorker.setLandscape(true);
						new Thread(controlWorker).start();
						workerStarted = true;
					}

					// bitmapQueueJ and bitmapQueueH get no notify, unlike bitmapQueueC and bitmapQueueG.
					if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
						Bitmap cropFrame = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
						bitmapQueueJ.offer(cropFrame);
					}

					if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
						bitmapQueueH.offer(frame);
					}

					checkEndOfRound();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

}
