package com.ixtazo.mn.yhp.service.acttl.dtmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Dou dizhu capture service. Frames go to frameQueue1 before a hand starts, to frameQueue5 while
 * bottom cards are pending, and to frameQueue6 and frameQueue8 afterwards.
 */
public class Child_DtmjDdzService extends BaseDdzService {
	
	
    private SpReadThread frameWorker ;
    private OcrThread screenWorker ;
    private PlayedCardsReader frameSender;
    boolean workerStarted = false;
    private Service service;
    
    // 捕获线程开关标识
    private volatile boolean capturing = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread screenWorkerThread;
    
    /**
     * A true call starts the capture loop and two worker threads if not still alive. The loop ends only
     * when capturing is false.
     */
    public void setCapturing(boolean flag){
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		
		frameWorker.setLandscape(flag);
		frameSender.setLandscape(false);
		screenWorker.setLandscape(flag);
		
		// 启动工作线程
		if (flag) {
			frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
			screenWorkerThread = WorkerThreads.startUnlessAlive(screenWorkerThread, screenWorker);
		}
		
		// 清空队列
		frameQueue1.clear();
		frameQueue6.clear();
		frameQueue8 .clear();
		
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

	@Override
	public void onDestroy() {
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	
	
	// 创建服务
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		screenWorker = new OcrThread(this,service);
		frameWorker = new SpReadThread(this,service);
		frameSender = new PlayedCardsReader(this,service);
		
		
		
		int max=Runtime.getRuntime().availableProcessors();

		System.out.println("availableProcessors max=="+max);
		
	}
	
	
	
	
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
					// 60 ms between captures, which is about 16 frames per second at most.
					Thread.sleep(60);
					long start = System.currentTimeMillis();
					// 获取游戏屏幕的位图
					Bitmap bitmap = captureScreen(0);
					if (bitmap != null) {
						
						// A zero ratioX or offsetX means the layout is not set yet. Such frames
						// only drive layout setup and are not queued.
						if (ratioX==0||offsetX==0) {
						
							ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_DtmjDdzService","jj", "jj", service);

							if(ratioX!=ratioY){
													
								double ratio = (double)bitmap.getWidth()/(double)bitmap.getHeight();
								
									
								// Long screens get a different sample end row; for example,
								// 2340x1080 gives a ratio of 2.17, so sampleStartY becomes 82.
								if (ratio>=2) {
									sampleStartY=82;//结束 截图哪里(长屏)
								}
							}
								
							// Both workers must get the same layout values, or their sample
							// regions would differ.
							frameWorker.configure(ratioX, ratioY, offsetX, offsetY,
									regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF,
									sampleOffsetC, sampleOffsetD,sampleOffsetG,sampleStartX, sampleStartY, floatParams);

							frameSender.setParams(ratioX, ratioY, offsetX, offsetY,
									regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF,
									sampleOffsetC, sampleOffsetD,sampleOffsetG,
									intParams);
						}else{
							if (!handActive) {
								if(workerStarted){
									frameSender.setLandscape(false);
									workerStarted = false;
								}
								// Frames beyond MAX_QUEUE_SIZE are dropped rather than waited on.
								if (frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									frameQueue1.offer(bitmap);
									synchronized (frameQueue1) {
										frameQueue1.notify();
									}
								}
							} else {
								
								if (!bottomCardsReady&&handActive) {
									// 游戏状态为“等待地主摸牌”时
									clearQueuesPartial();
									if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueue5.offer(bitmap);
										synchronized (frameQueue5) {
											frameQueue5.notify();
										}
									}
								} else if (bottomCardsReady&&handActive) {
									
									// Leftover frames from the bottom-card stage are discarded
									// once the bottom cards are ready.
									if (frameQueue5.size()>0) {
										frameQueue5.clear();
									}
									// 游戏状态为“地主摸牌完毕”时
									if (!workerStarted) {
										frameSender.setLandscape(true);
										new Thread(frameSender).start();
										workerStarted = true;
									}
		
									// frameQueue8 gets its own mutable copy, so it does not share
									// pixels with the frame in frameQueue6.
									Bitmap mat8 = bitmap.copy(bitmap.getConfig(), true);
									if (frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueue6.offer(bitmap);
									}
									if (frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										frameQueue8.offer(mat8);
									}
									checkRoundEnd();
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
