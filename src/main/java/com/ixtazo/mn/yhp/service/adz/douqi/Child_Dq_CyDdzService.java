package com.ixtazo.mn.yhp.service.adz.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dq_CyDdzService extends B_DdzJdService {

	private volatile boolean running = false;

	private Service hostService;

	private DdzRecognizer detectTask;
	private CardCropThread playTask;
	private DdzOcrThread clickTask;
	boolean playStarted = false;
	private Thread captureThread;
	private Thread detectTaskThread;
	private Thread clickTaskThread;

	class CaptureLoop implements Runnable {
		@Override
		public void run() {

			String name = Thread.currentThread().getName();

			while (running) {

				try {

					Thread.sleep(60);

					long start = System.currentTimeMillis();

					Bitmap bitmap = captureFrame(612);
					if (bitmap == null) {

						continue;
					}

					// once the table layout is located, frames are cropped to the known regions
					if (widthScale != 0.0 && pivotX != 0.0f) {
						if (!active) {
							if (playStarted) {
								playTask.setLandscape(false);
								playStarted = false;
							}

							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap bwbitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);

								bitmapQueueC.offer(bwbitmap);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
						} else if (!ready) {

							clearQueues();
							if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap bwbitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1],
										floatArrayData[2], floatArrayData[3]);

								bitmapQueueG.offer(bwbitmap);
								synchronized (bitmapQueueG) {
									bitmapQueueG.notify();
								}

							}
							Log.e("", "找底牌");

						} else {

							if (bitmapQueueG.size() > 0) {
								bitmapQueueG.clear();
							}
							if (!playStarted) {
								playTask.setLandscape(true);
								new Thread(playTask).start();
								playStarted = true;
							}

							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap clonebitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
								bitmapQueueJ.offer(clonebitmap);
								synchronized (bitmapQueueJ) {
									bitmapQueueJ.notify();
								}

							}

							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {

								bitmapQueueH.offer(bitmap);
								synchronized (bitmapQueueH) {
									bitmapQueueH.notify();
								}

							}

							checkEndOfRound();

						}

					} else {

						ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Dq_CyDdzService", "jj","jj",
								hostService);

						detectTask.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData,60, 1, 1);

						playTask.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight,
								offsetY, offsetZ, sizeDepth, intArrayData, 20, 70, 95, 115, 1);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		hostService = this;

		clickTask = new DdzOcrThread(this, this);
		detectTask = new DdzRecognizer(this, this);
		playTask = new CardCropThread(this, this);

		int num = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + num);

	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	public void setCapturing(boolean enabled) {

		if (enabled) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			reset();
		}

		detectTask.setLandscape(enabled);
		playTask.setLandscape(false);
		clickTask.setLandscape(enabled);
		if (enabled) {

			detectTaskThread = WorkerThreads.startUnlessAlive(detectTaskThread, detectTask);
			clickTaskThread = WorkerThreads.startUnlessAlive(clickTaskThread, clickTask);

		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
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

}
