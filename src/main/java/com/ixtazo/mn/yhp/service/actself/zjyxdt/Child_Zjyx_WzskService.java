package com.ixtazo.mn.yhp.service.actself.zjyxdt;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.e.b.e.CardBean;
import com.ixtazo.mn.yhp.e.b.e.ServiceCardConfig;
import com.ixtazo.mn.yhp.aclay.siren.B_SrSkService;
import com.ixtazo.mn.yhp.ocr.thread3.CardOcrThread;
import com.ixtazo.mn.yhp.ocr.thread3.OutAreaThread;
import com.ixtazo.mn.yhp.ocr.thread3.SpCardProcessor;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service with three phases read from inherited flags. The not-ready phase queues nothing
 * and only calls prepareTurn.
 */
public class Child_Zjyx_WzskService extends B_SrSkService {
	private SpCardProcessor detector;
	private OutAreaThread matcher;
	    private CardOcrThread recognizer;
		private Service service;
		boolean workerStarted = false;
		private volatile boolean landscape=false;
		private volatile Thread captureThread;
		private Thread detectorThread;
		private Thread recognizerThread;
		private CardBean analyzer;
		/**
		 * Landscape starts capture, detector and recognizer; portrait calls resetRound. The
		 * matcher always starts off and is started in the ready phase.
		 */
		public void applyOrientation(boolean isLand)
		{
			 if(isLand){
				 captureThread = new Thread(new CaptureLoop(), "ocr");
				 captureThread.start();
             } else {
				 resetGame();
			 }
			 detector.setLandscape(isLand);
			 matcher.setLandscape(false);
			recognizer.setLandscape(isLand);
			 		//判断横竖屏开启子线程
			if(isLand) {
				detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
				recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			}
			
			// Emptied on every orientation change, so no frame from before the change stays
			// queued.
			bitmapQueueA.clear();
			bitmapQueueF.clear();
			bitmapQueueH.clear();
			
		
		}
		
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			String TAG="aaa";
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (landscape) {
					return;
				}
				//横屏
				landscape=true;
				Log.e(TAG, "aaa");
			
			} else {
				//竖屏
				landscape=false;
				Log.e(TAG, "bbbbb");
				
			}
			applyOrientation(landscape);
			
		}
		@Override
		public void onCreate() {
	        super.onCreate();
	        initDisplay(getApplicationContext());
	        service=this;
	        analyzer = new CardBean();

			detector = new SpCardProcessor(this, this);
			matcher = new OutAreaThread(this, this);
			recognizer = new CardOcrThread(this, this);

	        int procNum = Runtime.getRuntime().availableProcessors(); // 实际线程数
	        System.out.println("availableProcessors max==" + procNum);
	        

	        
	    }//onCreate
		@Override
		public void onDestroy() {
			if (landscape) {
				landscape = false;
				applyOrientation(false);
			}
			super.onDestroy();
		}
		


		
		
		class CaptureLoop implements Runnable {
	        @Override
	        public void run() {
	            String threadName = Thread.currentThread().getName();
	      
	            while (landscape && captureThread == Thread.currentThread()) {
	                try {
						Thread.sleep(55);
						if (captureThread != Thread.currentThread()) break;
	                	long start=System.currentTimeMillis();
	                	 // 3. 获取屏幕截图
	         		    Bitmap screenshot = captureBitmap(720);
	         		   
	         		    if(screenshot!=null)
	         		   {
							// A layout mismatch uses the frame only to size the config for
							// analyzer, detector and matcher; that frame is not queued.
							if(!analyzer.getServiceName().equals("Child_Zjyx_WzskService"))
							{
								ServiceCardConfig layout = new ServiceCardConfig(screenshot.getHeight(), screenshot.getWidth(), "Child_Zjyx_WzskService");
								analyzer.applyConfig(layout);
								detector.applyParams(layout);
								matcher.setConfig(layout);
							}else{
								if(!isStarted)
								{
									// Switching the matcher off here lets the next ready phase
									// start a new thread.
									if(workerStarted) {
										matcher.setLandscape(false);
										workerStarted=false;
									}
									if(bitmapQueueA.size()<BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueA.offer(screenshot);
									}
								}else if(!isReady){
									// Runs on every frame until isReady is set; none of these
									// frames are queued.
									clearPartialQueues();
									prepareTurn(true);
								}else{
									bitmapQueueE.clear();
									if(!workerStarted){
										matcher.setLandscape(true);
										new Thread(matcher).start();
										workerStarted=true;
									}
									// Compared against maxCards here. F gets the frame and H its
									// copy, so the queues never share one object.
									if(remainingCards<maxCards) {
										Bitmap bitmapClone = screenshot.copy(screenshot.getConfig(), true);
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(screenshot);
										}
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(bitmapClone);
										}
									}else{
										if(bitmapQueueF.size()<BitmapHelper.MAX_QUEUE_SIZE)
										{
											bitmapQueueF.offer(screenshot);
										}
									}
									// Unlike the other services, checkWin runs on every ready
									// frame, whatever the card count.
									checkWin();
								}
							}
					   }

	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            Log.i("",  threadName+"截屏线程 stop");
	        }
	    }

	}
