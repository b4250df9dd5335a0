package com.ixtazo.mn.yhp.service.actself.zjyxdt;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.e.b.e.CardBeanAlt;
import com.ixtazo.mn.yhp.e.b.e.WzmkCardConfig;
import com.ixtazo.mn.yhp.aclay.siren.B_SrMkService;
import com.ixtazo.mn.yhp.ocr.deal.DealOcrThread;
import com.ixtazo.mn.yhp.ocr.deal.OutDetectThread;
import com.ixtazo.mn.yhp.ocr.deal.SpReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service with three phases (not started, started but not ready, ready) chosen from
 * inherited flags; each phase feeds different queues.
 */
public class Child_Zjyx_WzmkService extends B_SrMkService {

	private SpReader detector;
	private OutDetectThread matcher;	
	    private DealOcrThread recognizer;
		private Service service;
		boolean workerStarted = false;
		private volatile boolean landscape=false;
		private Thread captureThread;
		private Thread detectorThread;
		private Thread recognizerThread;
		private CardBeanAlt analyzer;
		/**
		 * Landscape starts capture, detector and recognizer; portrait resets the game. The matcher
		 * always starts off here and is started in the ready phase.
		 */
		public void applyOrientation(boolean isLand)
		{
			 if(isLand){
				 captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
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
		public void onDestroy() {
			if (landscape) {
				landscape = false;
				applyOrientation(false);
			}
			super.onDestroy();
		}
		@Override
		public void onCreate() {
	        super.onCreate();
	        initDisplay(getApplicationContext());
	        service=this;
	        analyzer = new CardBeanAlt();
			detector = new SpReader(this, this);
			matcher = new OutDetectThread(this, this);
			recognizer = new DealOcrThread(this, this);

	        int procNum = Runtime.getRuntime().availableProcessors(); // 实际线程数
	        System.out.println("availableProcessors max==" + procNum);
	        

	        
	    }//onCreate

		
		
		class CaptureLoop implements Runnable {
	        @Override
	        public void run() {
	            String threadName = Thread.currentThread().getName();
	      
	            while (landscape) {
	                try {
						Thread.sleep(55);
	                	long start=System.currentTimeMillis();
	                	 // 3. 获取屏幕截图
	         		    Bitmap screenshot = captureBitmap(720);
	         		   
	         		    if(screenshot!=null)
	         		   {
	         		    // On a layout mismatch the frame only configures analyzer, detector and
	         		    // matcher; the else branch means it is never queued.
	         		    if(!analyzer.getServiceName().equals("Child_Zjyx_WzmkService"))
						{
							WzmkCardConfig layout = new WzmkCardConfig(screenshot.getHeight(), screenshot.getWidth(), "Child_Zjyx_WzmkService");
							analyzer.applyConfig(layout);
							detector.applyConfig(layout);
							matcher.applyConfig(layout);
						}else{
							// Not started: the matcher is switched off, and frames go to A without
							// waking any waiter.
							if(!isStarted)
							{
								if(workerStarted) {
									matcher.setLandscape(false);
									workerStarted=false;
								}
								//准备期
								if(bitmapQueueA.size()<BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueA.offer(screenshot);
								}

							}else if(!isReady)
							{
								// Runs on every frame of this phase. Once isBusy is seen, isReady
								// latches true and that frame is dropped.
								clearPartialQueues();
								if(isBusy)
								{
									isReady=true;
								}else{
									if(bitmapQueueC.size()<BitmapHelper.MAX_QUEUE_SIZE)
									{
										bitmapQueueC.offer(screenshot);
									}
								}
							}else{
								// E is cleared on every ready frame.
								bitmapQueueE.clear();
								if (!workerStarted) {
									matcher.setLandscape(true);
									new Thread(matcher).start();
									workerStarted = true;
								}
								// F gets the frame and H a mutable copy, so the two queues never
								// share one Bitmap object.
								if (remainingCards < totalCards) {
										Bitmap bitmapClone = screenshot.copy(screenshot.getConfig(), true);
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(screenshot);
										}
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(bitmapClone);
										}
										checkWin();
								}else{
									if(bitmapQueueF.size()<BitmapHelper.MAX_QUEUE_SIZE)
									{
										bitmapQueueF.offer(screenshot);
									}
								}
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
