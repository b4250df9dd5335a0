package com.ixtazo.mn.yhp.service.acttl.xdqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures at size 648 every 60 ms. Each frame either sets up the layout or goes to frameQueue1,
 * frameQueue5 or frameQueue6/frameQueue8, depending on handActive and bottomCardsReady.
 */
public class Child_XdqpDdzService extends BaseDdzService{
	
	private Service service;
	private OcrThread captureWorker;
	private SpReadThread analyzer;
	private PlayedCardsReader ocrWorker;

	private volatile boolean landscape = false;
	boolean ocrBusy = false;
	private Thread captureThread;
	private Thread analyzerThread;
	private Thread captureWorkerThread;

	class ScreenshotLoop implements Runnable {

		@Override
		public void run() {
	    	Bitmap image = null;
	    	
	    	String name = Thread.currentThread().getName();
	    	
			while (landscape) {
				try {
					Thread.sleep(60);
					long beginTime = System.currentTimeMillis();
					// 截取
					image = captureScreen(648);
					// 如果是横屏模式,就开启捕获
					// --------处理--------
					if (image != null) {
						
						
						//尚未适配坐标参数
						if(ratioX==0 || offsetX == 0){
							
							// Layout setup repeats on every frame while ratioX or offsetX is still
							// 0. The frame used for it is not queued.
							ServiceLayoutAdjuster.adjustLayout(image, "Child_XdqpDdzService", "jj", "jj", service);
							//把坐标参数传给各线程
							analyzer.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, sampleStartX, sampleStartY, floatParams);
							
							// The same ratio and offset values go to both workers, so both crop
							// from one layout.
							ocrWorker.setParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
							
						} else if(handActive==false){

							// When no hand is active, ocrWorker is stopped. ocrBusy is reset so a
							// new thread starts on the next hand.
							if(ocrBusy){
								ocrWorker.setLandscape(false);
								ocrBusy=false;
							}
							/*
							 * 不在游戏中，把图片放进空闲队列
							 */
                			//小于才会添加这张图
                			if(frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE ){
                				frameQueue1.offer(image);
                				//通知等待的线程
								synchronized (frameQueue1) {
									frameQueue1.notify();
								}
                			}
						} else if(bottomCardsReady == false && handActive==true  ){
							// Runs on every frame until bottomCardsReady turns true.
							clearQueuesPartial();
							if(frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE){
								frameQueue5.offer(image);
								//通知等待的线程
								synchronized (frameQueue5) {
									frameQueue5.notify();
								}
							}
						} else if(bottomCardsReady==true && handActive==true ){
							
							// Leftover frameQueue5 frames are dropped once the bottom cards are
							// ready.
							if(frameQueue5.size() >0){
								frameQueue5.clear();
							}
							
							//开启线程
							if(!ocrBusy){
								ocrWorker.setLandscape(true);
								new Thread(ocrWorker).start();
								ocrBusy=true;
                			}
							
							// frameQueue6 gets the original frame and frameQueue8 gets this separate
							// copy.
							Bitmap copyBitmap = image.copy(image.getConfig(), true);
							
							if(frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE){
								frameQueue6.offer(image);
								
								//通知等待的线程
								synchronized (frameQueue6) {
									frameQueue6.notify();
								}
							}
							
							if(frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE){
								frameQueue8.offer(copyBitmap);
								
								synchronized (frameQueue8) {
									frameQueue8.notify();
								}
							}
							
							//检测本局是否结束
	                		checkRoundEnd();
						}
						// Runs after every captured frame, whichever branch was taken.
						clearCardQueues();
					}
                
				} catch (Exception ex) {
                    ex.printStackTrace();
		        }
		      
			}
			
			Log.i("", name +"截屏线程 stop");
		}
	    
	}

	/**
	 * 这个只会被调用一次
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		
		service = this;
		captureWorker = new OcrThread(service, this);
		analyzer = new SpReadThread(service, this);
		ocrWorker = new PlayedCardsReader(service, this);
		int cpuNums = Runtime.getRuntime().availableProcessors();
	    System.out.println("availableProcessors max==" + cpuNums);
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			startCapture(false);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    String debugMessage = null;
	    
	    // 2 is Configuration.ORIENTATION_LANDSCAPE. Any other value stops capture.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	debugMessage = "aaa";
	    	if (landscape) {
	    		return;
	    	}
	    	landscape = true;
	    } else {
	    	debugMessage = "bbbbb";
	    	landscape = false;
	    }
	    Log.e("aaa", debugMessage);
	    
	    startCapture(landscape);
		
	}

	public void startCapture(boolean start){
		
		/*
		 * 弄一个截屏线程
		 */
		if (start) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenshotLoop(), "ocr");
		} else resetGame();
		
		/*
		 * 核心启动
		 */
		analyzer.setLandscape(start);
		// ocrWorker is always stopped here. Only ScreenshotLoop starts it once a hand is ready.
		ocrWorker.setLandscape(false);
		
		/*
		 * 都去初始化一下
		 */
	    captureWorker.setLandscape(start);
	     /*
		  * 引擎启动
		  */
		if (start) {
			analyzerThread = WorkerThreads.startUnlessAlive(analyzerThread, analyzer);
			captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
		}
		
		/*
		 * 清空缓存区
		 */
		frameQueue1.clear();
		frameQueue6.clear();
		frameQueue8.clear();
	}

	public void clearCardQueues() {

	}
}
