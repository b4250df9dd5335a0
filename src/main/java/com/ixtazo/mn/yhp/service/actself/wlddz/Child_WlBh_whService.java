package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_BaohuangwhService;
import com.ixtazo.mn.yhp.cardmodel.CardBean;
import com.ixtazo.mn.yhp.cardmodel.CardConfig;
import com.ixtazo.mn.yhp.capture9.ControlWorker;
import com.ixtazo.mn.yhp.capture9.OutRegionReader;
import com.ixtazo.mn.yhp.capture9.SpDetector;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service: frames are polled every 50 ms and routed to the detector and
 * reader threads by round state.
 */
public class Child_WlBh_whService extends B_BaohuangwhService{

	private volatile boolean running12 =false;
	private Thread captureThread;
	private Thread recognizeWorkerThread;
	private Thread controlWorkerThread;
	
	private SpDetector recognizeWorker;
	private OutRegionReader tapWorker;
	
	boolean tapping =false;
	
	private ControlWorker controlWorker;
	private Service service;
	private CardBean frameStore;
	
	
	/**
	 * A call with true starts the capture and worker threads unless they are still alive, so
	 * repeated true calls run no duplicate loops.
	 */
	public void setCapturing(boolean capturing) {
		  if (capturing) {
	            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 开始捕捉
	        }else{
				resetGame();
	        }
		  recognizeWorker.setLandscape(capturing);
		  // setLandscape(false) here stops the reader; the capture loop turns it on again once the
		  // round is ready.
		  tapWorker.setLandscape(false);
		  controlWorker.setLandscape(capturing);
          if (capturing) {
              recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeWorker); // 识别线程
              controlWorkerThread = WorkerThreads.startUnlessAlive(controlWorkerThread, controlWorker); // 线程工作者
              }
	        // Pending frames are dropped on every toggle so no stale frames are processed.
	        frameQueueA.clear();
			frameQueueF.clear();
			frameQueueH.clear();
		}

	
	// 检查屏幕方向切换
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// running12 is the flag the capture loop polls; leaving landscape ends it.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			if (running12) {
				return;
			}
			running12 = true;
			Log.e("aaa", "aaa");
		} else {
			Log.e("aaa", "bbbbb");
			running12 =  false;
		}
		setCapturing(running12);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initScreenCapture(getApplicationContext());
		
		service=this;
		
		frameStore =new CardBean();
		
		recognizeWorker =new SpDetector(this, this);
		
		tapWorker  	 =new OutRegionReader(this, this);
		
	    controlWorker =new ControlWorker(this, this);
	    

		final int maximumPoolSize = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + maximumPoolSize);
	}

	@Override
	public void onDestroy() {
		if (running12) {
			running12 = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	
	class CaptureLoop implements Runnable {
		
		@Override
		public void run() {
			final String name = Thread.currentThread().getName();
			
			// 无限循环截图
			while (running12) {
				try {
					Thread.sleep(50L);
					
					long time = System.currentTimeMillis();
					  // captureBitmap gets 720 here, and the frame is used without the extra
					  // rescale step.
					  Bitmap bitmap = captureBitmap(720);
					  if(bitmap!=null){
		
							  // The layout is built from the first frame's dimensions and the
							  // frame is then skipped.
							  if(!frameStore.getServiceName().equals("Child_WlBh_whService")){
								CardConfig cc =new CardConfig(
										bitmap.getHeight(),bitmap.getWidth(), "Child_WlBh_whService");
								frameStore.applyConfig(cc);
								recognizeWorker.updateParams(cc);
								tapWorker.setParams(cc);
								continue;	
							}
							  
					
							if(!running){
								//代表未开始
								if(tapping){
									tapWorker.setLandscape(false);
									tapping =false;
								}
								if (frameQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
			                            frameQueueA.offer(bitmap);
			                            synchronized (frameQueueA) {
			                            	frameQueueA.notify();
			                            }
			                    }
									
							}else{
								// The first ready frame only runs clearQueuesPartial and is not queued.
								if(!ready && running){
									clearQueuesPartial();
	
									ready =true;
								}else if(ready && running){
									frameQueueE.clear();
									
									if(!tapping){
										
										tapWorker.setLandscape(true);
										new Thread(tapWorker).start();
										tapping =true;
									}
									
									// The copy is made only while remainingCards is below defaultSize,
									// and result frames are queued before the crop queue is fed.
									if(remainingCards < defaultSize){
									Bitmap frameCopy =bitmap.copy(bitmap.getConfig(), true);
									if (frameQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											frameQueueH.offer(frameCopy);
											synchronized (frameQueueH) {
												frameQueueH.notify();
											}
										}
										checkEndOfRound();
									}	
									
									
									// The crop queue gets every in-round frame whatever the card
									// count.
									if(frameQueueF.size()< BitmapHelper.MAX_QUEUE_SIZE){
										frameQueueF.offer(bitmap);
										synchronized (frameQueueF) {
											frameQueueF.notify();
										}
									}
									
								
								}
							}
					
					  }
				} catch (Exception e) {
					e.printStackTrace();
				}
				 	
			}

			Log.i("", name + "截屏线程 stop");
		}
	}
}
