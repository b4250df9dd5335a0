package com.ixtazo.mn.yhp.service.actself.bjdwx;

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

public class Child_Bjdwx_PdkService extends B_PdkJdService {
	private Service service;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread pdkCaptureWorkerThread;
	private Thread pdkOcrWorkerThread;
	private PdkRecognizer pdkCaptureWorker;
	private OutRegionReader pdkMoveSender;
	private OcrThread pdkOcrWorker;
	boolean workerStarted = false;

	public void setCapturing(boolean flag) {
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
		} else {
			resetGame();
		}

		pdkCaptureWorker.setLandscape(flag);
		pdkMoveSender.setLandscape(false);
		pdkOcrWorker.setLandscape(flag);

		if (flag) {
			pdkCaptureWorkerThread = WorkerThreads.startUnlessAlive(pdkCaptureWorkerThread, pdkCaptureWorker);
			pdkOcrWorkerThread = WorkerThreads.startUnlessAlive(pdkOcrWorkerThread, pdkOcrWorker);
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
			running =true;
			Log.e("aaa","aaa");
		} else {
			running =false;
			Log.e("aaa","bbbbb");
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
		service = this;
		pdkOcrWorker = new OcrThread(this, this);
		pdkCaptureWorker = new PdkRecognizer(this, this);
		pdkMoveSender = new OutRegionReader(this, this);
		// 获取当前进程可用的CPU核心数
		int processors = Runtime.getRuntime().availableProcessors();
		// 打印信息
		System.out.println("availableProcessors max==" + processors);
	}

	class CaptureLoop implements Runnable {

		@Override
		public void run() {

			Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(50);
					long currentTimeMillis = System.currentTimeMillis();
					Bitmap rawBitmap = captureFrame(0);
					if (rawBitmap != null) {
						if (widthScale == 0 || pivotX == 0) {
							ServiceLayoutHelper2.applyServiceLayout(rawBitmap, "Child_Bjdwx_PdkService", "jj", "jj", service);
							if (sourceKey.contains("十五张")||sourceKey.contains("15张")) {
								columnCount = 1100;
							}
							Log.e("跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);
							pdkCaptureWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
							pdkMoveSender.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 75, 90, 130, 1);
						} else {
							int height = rawBitmap.getHeight();
							if (!active) {

								if (workerStarted) {
									pdkMoveSender.setLandscape(false);
									workerStarted = false;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap cropped = ocrRecognizer.cropByRatio(rawBitmap, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
								continue;
							}
							if (!ready && active) {
								clearQueues();
								ready = true;
								Log.e("", "找底牌");
								continue;
							}
							if (ready && active) {

								if (bitmapQueueG.size() > 0) {
									bitmapQueueG.clear();
								}

								if (!workerStarted) {
									pdkMoveSender.setLandscape(true);
									new Thread(pdkMoveSender).start();
									workerStarted = true;
								}

								if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap cropped=ocrRecognizer.cropByRatio(rawBitmap, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueJ.offer(cropped); 
								}

								if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {	
									bitmapQueueH.offer(rawBitmap);
								}
								checkGameOver();
							}
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
