package com.ixtazo.mn.yhp.service.acttl.wzcysk;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.parents.xins.Sk.BaseSk27NewService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures the screen only while landscape. Each frame is scaled with
 * BitmapHelper.getScaleHeight(image, 720), then sent to cardQueue before a game or to
 * mainQueue/copyQueue during one.
 */
public class Child_WzcyHkService extends BaseSk27NewService {

    private Service service;
    private RecognizeThread captureWorker;
    private SpReaderThread analyzer;
    private ImageCropThread ocrWorker;
    private CardBean frameStore;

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
	    	
			// Ends only when landscape turns false. An exception or an interrupted sleep is logged
			// by the catch below and the loop carries on.
			while (landscape) {
				try {
					// With a 40 ms pause, at most about 25 frames per second are captured, plus
					// the capture time.
					Thread.sleep(40);
					long currentCapture = System.currentTimeMillis();
					image = captureBitmap(0);
					// 如果是横屏模式,就开启捕获
					// --------处理--------
					if (image != null) {
                        // The layout config below is built from this scaled frame, so every worker
                        // gets coordinates that match scaled frames, not the raw capture.
                        Bitmap scaleBm = BitmapHelper.scaleBitmap(image, BitmapHelper.getScaleHeight(image, 720));
	                	
						// 布局配置不是本服务的，就按当前图片尺寸重新适配
	                	if(!frameStore.getServiceName().equals("Child_WzcyHkService")){
	                		// A config stored for another service is rebuilt from this frame's
	                		// size and given to both workers. The frame itself is dropped.
	                		TableLayoutConfig tableLayoutConfig = new TableLayoutConfig(scaleBm.getHeight(),scaleBm.getWidth(),"Child_WzcyHkService");
	                		frameStore.copyFrom(tableLayoutConfig);
	                		analyzer.updateScreenInfo(tableLayoutConfig);
							ocrWorker.updateScreenInfo(tableLayoutConfig);
						}else {
							//判断是初始状态还是在游戏中
							if(handReceived ==false ){
								
								// When the game ends, ocrWorker is told to stop. Resetting ocrBusy
								// lets the next game start a new ocrWorker thread.
								if(ocrBusy){
									ocrWorker.setLandscape(false);
									ocrBusy=false;
								}
								
								/*
	                			 * 不在游戏中，把图片放进初始队列
	                			 */
	                			//小于才会添加这张图
	                			if(cardQueue.size() < 20){
	                				// At 20 frames the new frame is dropped rather than waiting.
	                				// The notify must hold the queue's monitor, or it throws
	                				// IllegalMonitorStateException.
	                				cardQueue.offer(scaleBm);
	                				//通知等待的线程
									synchronized (cardQueue) {
										cardQueue.notify();
									}
	                			}
	                			continue;
	                		}
	                		
							/*
							 * 是否准备就绪
							 */
	                	  if(opponentReceived == false){
	                		//如果没有准备就绪坐标等参数
	                		clearPartialQueues();
							// The frame that triggers preparation is not queued.
							markOpponentHidden();
	                		continue;
	                	}
	                	  
	                	if(opponentReceived && handReceived==true){
	                		
	                		queue2.clear();
	                		
	                		// ocrBusy makes sure only one ocrWorker thread is started per game.
	                		if(!ocrBusy){
	                			ocrWorker.setLandscape(true);
	                			new Thread(ocrWorker).start();
	                    		ocrBusy=true;
	                    		}
	                		
	                		// The copy gives copyQueue's consumer its own mutable bitmap, separate
	                		// from the one in mainQueue. The copy is made even if copyQueue is
	                		// full.
	                		Bitmap copyBitmap = scaleBm.copy(scaleBm.getConfig(), true);
	                			
	                			//检测到游戏还在进行中的时候
	                			// 判断是否小于设置的最大图片
	                		if(mainQueue.size() < 20){
	                		mainQueue.offer(scaleBm);
	                		synchronized (mainQueue) {
								mainQueue.notify();
							}
	                		}
	                			 
	                		if(copyQueue.size() < 20){
	                			copyQueue.offer(copyBitmap);
	                			//通知等待的线程
								synchronized (copyQueue) {
									copyQueue.notify();
								}
	                		}
	                			
	                		checkAutoGameOver();
	                	}
	                }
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
		captureWorker = new RecognizeThread(service, this);
		analyzer = new SpReaderThread(service, this);
		ocrWorker = new ImageCropThread(service, this);
		
		int cpuNums = Runtime.getRuntime().availableProcessors();
	    System.out.println("availableProcessors max==" + cpuNums);
	    
	    frameStore = new CardBean();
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
	    
	    // 2 is Configuration.ORIENTATION_LANDSCAPE. Every other value, including undefined, stops
	    // capture.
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
	    
	  // A call with true starts the capture thread only if not alive; a repeated landscape returns above.
	  startCapture(landscape);
		
	}

	/**
	 * Flags are set before the worker threads start, so their loops see the new state. ocrWorker
	 * is always turned off here and only ScreenshotLoop starts it again.
	 */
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
		cardQueue.clear();
		mainQueue.clear();
		copyQueue.clear();
	}

}
