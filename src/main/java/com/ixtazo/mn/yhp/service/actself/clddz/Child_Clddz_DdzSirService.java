package com.ixtazo.mn.yhp.service.actself.clddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DdzSrService;
import com.ixtazo.mn.yhp.capture5.OcrThread;
import com.ixtazo.mn.yhp.capture5.CardRegionCutter;
import com.ixtazo.mn.yhp.capture5.SpCardReader;
import com.ixtazo.mn.yhp.card.profile.CardBean;
import com.ixtazo.mn.yhp.card.profile.ServiceProfile;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Clddz_DdzSirService extends B_DdzSrService {
	private Service service;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread ddzOcrWorkerThread;
	private Thread ddzMoveSenderThread;
	private CardBean screenInfoHolder;
	private SpCardReader ddzOcrWorker;
	private CardRegionCutter ddzCaptureWorker;
	private OcrThread ddzMoveSender;
	boolean workerStarted = false;

	public void setCapturing(boolean flag) {
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		ddzOcrWorker.setLandscape(flag);
		ddzCaptureWorker.setLandscape(false);
		ddzMoveSender.setLandscape(flag);

		if (flag) {
			ddzOcrWorkerThread = WorkerThreads.startUnlessAlive(ddzOcrWorkerThread, ddzOcrWorker);
			ddzMoveSenderThread = WorkerThreads.startUnlessAlive(ddzMoveSenderThread, ddzMoveSender);
		}

		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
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
		initDisplay(getApplicationContext());
		service = this;					
		screenInfoHolder = new CardBean();
		ddzOcrWorker = new SpCardReader(this, this);
		ddzCaptureWorker = new CardRegionCutter(this, this);
		ddzMoveSender = new OcrThread(this, this);
		// 获取当前进程可用的CPU核心数
		int processors = Runtime.getRuntime().availableProcessors();
		// 打印信息
		System.out.println("availableProcessors max==" + processors);
	}

	class CaptureLoop implements Runnable {

		@Override
		public void run() {

			String threadName = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(55);
					long currentTimeMillis = System.currentTimeMillis();
					Bitmap rawBitmap = captureBitmap(720);
					if (rawBitmap != null) {
						if (!screenInfoHolder.getServiceName()
								.equals("Child_Clddz_DdzSirService")) {
							ServiceProfile p = new ServiceProfile(
									rawBitmap.getHeight(), rawBitmap.getWidth(),
									"Child_Clddz_DdzSirService");
							screenInfoHolder.applyProfile(p);
							ddzOcrWorker.applyConfig(p);
							ddzCaptureWorker.applyProfile(p);
						} else {
							if (!isStarted) {
								if (workerStarted) {
									ddzCaptureWorker.setLandscape(false);
									workerStarted = false;
								}
								if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueA.offer(rawBitmap);
									synchronized (bitmapQueueA) {
										bitmapQueueA.notify();
									}
								}
								continue;
							}

							if (!isReady && isStarted) {
								clearPartialQueues();
								isReady = true;
								continue;
							}

							if (isReady && isStarted) {
																
								bitmapQueueE.clear();
								if (!workerStarted) {
									ddzCaptureWorker.setLandscape(true);
									new Thread(ddzCaptureWorker).start();
									workerStarted = true;
								}
								if (remainingCards > 45) {
									if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {	
										bitmapQueueF.offer(rawBitmap);
										synchronized (bitmapQueueF) {
											bitmapQueueF.notify();
										}
									}
								} else {
									Bitmap copy = rawBitmap.copy(
											rawBitmap.getConfig(), true);
									if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueF.offer(rawBitmap);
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
								}
								checkWin();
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
