package com.ixtazo.mn.yhp.service.acttl.dqjzxlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_TsdgService;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.mn.yhp.h.h.ocr2.OcrThread;
import com.ixtazo.mn.yhp.capture6.ReadOutsThread;
import com.ixtazo.mn.yhp.ocr.card.sp.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service. A capture loop feeds frames into bounded queues, and worker threads
 * consume them. Capture runs only while the device is in landscape.
 */
public class Child_Dq_Jzxlmj_tsdg28Service extends B_TsdgService {
	
    private SpReader frameWorker ;
    private OcrThread screenWorker ;
    private ReadOutsThread frameSender;
    boolean workerStarted = false;
    private Service service;
    private CardBean sessionTracker;
    
    // 捕获线程开关标识
    private volatile boolean capturing = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread screenWorkerThread;
    
    /**
     * Each true call starts the CaptureLoop and the frameWorker and screenWorker threads, each
     * unless it is still running. The loop stops only once capturing is false, so the flag must be
     * cleared before calling this with false.
     */
    public void setCapturing(boolean flag){
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		
		frameWorker.setLandscape(flag);
		// frameSender is always switched off here; the capture loop starts it later, once a task
		// is busy.
		frameSender.setLandscape(false);
		screenWorker.setLandscape(flag);
		
		// 启动工作线程
		if (flag) {
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
			screenWorkerThread = WorkerThreads.startUnlessAlive(screenWorkerThread, screenWorker);
		}
		
		// 清空队列
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}
	
	
	////////////////////// 生命周期方法开始 /////////////////////////
	// 系统配置改变时被调用(横竖屏变化)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// 横屏模式下启动OCR线程
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(capturing) {
				return;
			}
			capturing = true;
			Log.e("aaa", "aaa");
		}else{
			capturing = false;
			Log.e("aaa", "bbbbb");
		}
		setCapturing(capturing);
	}
	
	
	// 创建服务
	@Override
	public void onCreate() {
		super.onCreate();
		
		initDisplay(getApplicationContext());
		
		service = this;
		screenWorker = new OcrThread(this,service);
		frameWorker = new SpReader(this,service);
		frameSender = new ReadOutsThread(this,service);
		
		sessionTracker = new CardBean();
		
	}

	@Override
	public void onDestroy() {
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	
	////////////////////// 生命周期方法结束 /////////////////////////
	
	
	
	
	////////////////////// 内部类开始 /////////////////////////
	
	/**
	 * 捕获屏幕的线程
	 * 
	 */
	class CaptureLoop implements Runnable {
		
		@Override
		public void run() {
			String threadname = Thread.currentThread().getName();
			while (capturing) {
				try {
					// The 50 ms pause limits capture to about 20 frames per second, fewer once
					// capture time is added.
					Thread.sleep(50);
					long start = System.currentTimeMillis();
					// 获取游戏屏幕的位图
					Bitmap bitmap = captureBitmap(720);
					if (bitmap != null) {
						
						String gameName = "Child_Dq_Jzxlmj_tsdg28Service";
						// Until the tracker reports this service's name, frames are used only for
						// layout setup and none are queued.
						if (!sessionTracker.getServiceName().equals(gameName)) {
							// 根据图片长宽配置 卡图层
							CardConfig config = new CardConfig(bitmap.getHeight(),bitmap.getWidth(),
									"Child_Dq_Jzxlmj_tsdg28Service");
							sessionTracker.applyConfig(config);
							// 配置SpReader
							frameWorker.setParams(config);
							// 配置ReadOuts
							frameSender.setRegionConfig(config);
						} else {
							if (!isStarted) {
								if(workerStarted){
									frameSender.setLandscape(false);
									workerStarted = false;
								}
								// The queue is capped at 10 frames; extra frames are dropped so
								// capture never blocks.
								if (bitmapQueueA.size() < 10) {
									bitmapQueueA.offer(bitmap);
									synchronized (bitmapQueueA) {
										bitmapQueueA.notify();
									}
								}
							} else {// 任务开始
								if (!isBusy) {
									clearPartialQueues();
									onOpponentHidden();
									
								}else{	
									bitmapQueueC.clear();
									if (!workerStarted) {
										frameSender.setLandscape(true);
										new Thread(frameSender).start();
										workerStarted = true;
									}

									if (remainingCards < 60) {
										// A mutable copy, so bitmapQueueH holds pixels separate from
										// the bitmap given to bitmapQueueF.
										Bitmap eightZhan = bitmap
												.copy(bitmap.getConfig(), true);
										if (bitmapQueueF.size() < 10) {
											bitmapQueueF.offer(bitmap);
											synchronized (bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}

										if (remainingCards < maxHandSize)

										{
											if (bitmapQueueH.size() < 10)
											{
												bitmapQueueH.offer(eightZhan);
											}
										}
									} else {

										if (bitmapQueueF.size() < 10) {
											bitmapQueueF.offer(bitmap);
											synchronized (bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}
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
			android.util.Log.i("", threadname + "截屏线程 stop");
		}
	}
	////////////////////// 内部类结束 /////////////////////////
	
		
}
