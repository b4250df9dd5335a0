package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.onesiren.B_AsService;
import com.ixtazo.mn.yhp.card.detect2.CardReadThread;
import com.ixtazo.mn.yhp.card.detect2.CardDetector;
import com.ixtazo.mn.yhp.card.detect2.SelfOcrThread;
import com.ixtazo.mn.yhp.cardlayout.CardLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_AsService extends B_AsService {

	private CardReadThread ocrWorker;
	private CardDetector cardWorker;
	private SelfOcrThread captureWorker;

	private Service hostService;

    boolean ocrRunning = false;
	private volatile boolean running = false;
	private volatile Thread loopThread;
	private Thread cardThread;
	private Thread captureThread;

	public void setCapturing(boolean flag) {
		if (flag) {
			loopThread = new Thread(new CaptureLoop(), "ocr");
			loopThread.start();
		} else {
			resetGame();
		}
		cardWorker.setLandscape(flag);
		ocrWorker.setLandscape(false);
		captureWorker.setLandscape(flag);
		
	      if(flag){
	    	  	
					cardThread = WorkerThreads.startUnlessAlive(cardThread, cardWorker);
					captureThread = WorkerThreads.startUnlessAlive(captureThread, captureWorker);
	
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
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		hostService = this;
		captureWorker = new SelfOcrThread(this, this);
		cardWorker = new CardDetector(this, this);
		ocrWorker = new CardReadThread(this, this);
		// 取可用内核
		int cpus = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + cpus);

	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String tag = Thread.currentThread().getName();
			while (running && Thread.currentThread() == loopThread) {
				try {
					Thread.sleep(40);
					Bitmap bb = captureFrame(0);// 去核心类调用，获取Bitmap
					if (bb != null) {// 不为空就处理图片

						if (widthScale == 0 || pivotX == 0) {

							CardLayoutHelper.applyLayout(bb, 
									"Child_Wl_AsService",
									"jj"
									,"jj"
									, hostService);

							cardWorker.cardheight(widthScale, heightScale, columnCount, rowCount, floatArrayData, 54, 2, 1);
							ocrWorker.configure(widthScale, heightScale,regionRight, regionBottom, offsetX, sizeWidth, sizeHeight,offsetY,offsetZ, sizeDepth,
									intArrayData, 36, 80, 110, 125,  2);

						} else {

							if (!active) {
								// 叫地主阶段
								if (ocrRunning) {
									ocrWorker.setLandscape(false);
									ocrRunning = false;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bb = ocrRecognizer.cropByRatio(bb,pivotY,pivotX,regionTop, regionLeft);// 抢地主时进行过滤
									bitmapQueueC.offer(bb);
									
									synchronized (bitmapQueueC) {
										// 唤醒抓图截屏队列
										bitmapQueueC.notify();
									}
								}

							} else {
								if (!ready && active) {
									// 只复制一次
									clearQueues();
									ready = true;
									Logger.writeLog(" a3_get_dp=" );
									
									Log.e("", "找底牌"
											);
									continue;
								}

								else if (ready && active) {
									if (bitmapQueueG.size() > 0)
										bitmapQueueG.clear();
									if (!ocrRunning) {
										ocrWorker.setLandscape(true);
										new Thread(ocrWorker).start();
										ocrRunning = true;
									}

									if (pendingCount < 30) {
										if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											Bitmap cropped = ocrRecognizer.cropByRatio(bb,pivotY,pivotX,regionTop, regionLeft);
											bitmapQueueJ.offer(cropped);

										}
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE)
											bitmapQueueH.offer(bb);
									} else {
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(bb);
											synchronized (bitmapQueueH) {
												// 唤醒抓图截屏队列
												bitmapQueueH.notify();
											}
										}
									}
								}

								checkEndOfRound();
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", tag + "截屏线程 stop");
		}
	}


}
