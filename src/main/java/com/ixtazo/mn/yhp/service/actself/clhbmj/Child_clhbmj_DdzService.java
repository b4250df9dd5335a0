/*
 * Captures screen frames while the device is landscape and hands them to recognizer worker queues.
 * onCreate builds the three workers, onConfigurationChanged sets the volatile running flag and
 * calls setCapturing, and onDestroy stops capture before the base class shuts down. The capture
 * loop uses its first usable frame to configure the workers. It then routes each frame by the
 * inherited active and ready flags: crops go to queue C between rounds, and during a round crops
 * go to J and full frames to H. Every queue is capped at BitmapHelper.MAX_QUEUE_SIZE, and a frame
 * is dropped when its queue is full.
 */
package com.ixtazo.mn.yhp.service.actself.clhbmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.PanelOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_clhbmj_DdzService   extends B_DdzJdService {

	private Service service;

	private DdzRecognizer handRecognizer;
	private CardCropThread cardDetector;
	private PanelOcrThread taskRunner;

	/**
	 * Only the capture loop reads or writes this flag. It records that the card detector thread
	 * was started for the current active period, so the thread is launched once and is switched
	 * off when active turns false.
	 */
	boolean  captureStarted = false;
	/**
	 * Volatile because lifecycle callbacks write it on the main thread while the capture loop
	 * polls it on each pass. Setting it false ends the loop after the current pass.
	 */
	private volatile boolean  running = false;
	private Thread captureThread;
	private Thread handRecognizerThread;
	private Thread taskRunnerThread;
		 
	/**
	 * Landscape starts the capture loop, recognizer and panel threads that are not still alive. The card detector is
	 * always switched off here and is started later by the loop once a round is active. Queues are
	 * emptied either way so frames from before the rotation are never processed.
	 */
	public void setCapturing(boolean landscape) {
		if(landscape){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		}else{
			reset();
		}
		handRecognizer.setLandscape(landscape);
		cardDetector.setLandscape(false);
		taskRunner.setLandscape(landscape);
		
		if(landscape){
			handRecognizerThread = WorkerThreads.startUnlessAlive(handRecognizerThread, handRecognizer);
			taskRunnerThread = WorkerThreads.startUnlessAlive(taskRunnerThread, taskRunner);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
		
	} 


	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		String message ;
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
			 // A repeated landscape event while already running returns here, so threads are not
			 // started twice and queued frames are not cleared.
			 if(running){
				return;
			 }
			 running= true;
			message  = "aaa";
		}else{
			 running = false ;
			message  = "bbbbb";
		}
		android.util.Log.e("aaa", message);
		setCapturing(running);
	}

	@Override
	public void onDestroy() {
		// A running service is stopped by clearing the flag first, so the capture loop exits, and
		// then by calling setCapturing(false).
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	


	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(   getApplicationContext() );
		 service = this;
		taskRunner = new PanelOcrThread(   this, this );
		handRecognizer = new DdzRecognizer(   this, this );
		cardDetector = new CardCropThread(   this, this );
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println(  "availableProcessors max=="+availableProcessors );
		
	}
	

	class CaptureLoop implements Runnable {  
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while(running){
				try {
					// The 45 ms pause plus capture time keeps the loop below about 22 frames per
					// second.
					Thread.sleep(45);
					
					System.currentTimeMillis();
					
					Bitmap bitmap = captureFrame( 720 );
					
					if(bitmap !=null) {
					// While either value is zero, the frame is used only to compute the layout and
					// configure the workers and is not queued. Later passes check the values
					// again.
					if(   widthScale ==0 ||pivotX ==0) {
						// layout not known yet: derive it from this frame and configure the recognizers
						ServiceLayoutHelper.applyServiceLayout(bitmap,  "Child_clhbmj_DdzService" ,"jj","jj", service);
						
						int threshold ;
						int row ;
						// A frame 1280 pixels wide gets threshold 90 and row 125, and sizeHeight
						// is forced to 40. Any other width gets 100 and 145 and leaves sizeHeight
						// unchanged.
						if(bitmap.getWidth()==1280) {
							threshold = 90 ;
							row = 125 ;
							sizeHeight = 40.0f;
						}else {
							threshold = 100 ;
							row = 145 ;
						}
						handRecognizer.configure(widthScale, heightScale, 
								columnCount, rowCount, floatArrayData,  66,  1,  1);
								 
							cardDetector.configure(widthScale, heightScale, 
									regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData,
									60,  threshold,  row, 165,  2 );
					}else {
						
						// Between rounds, the detector started during the last active period is
						// switched off once, and a cropped frame goes to queue C.
						if(  !active) {
							if(captureStarted) {
								cardDetector.setLandscape(   false);
								captureStarted = false;
							}
							if(bitmapQueueC.size()  < BitmapHelper.MAX_QUEUE_SIZE){
								
								Bitmap cropped   = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX, regionTop,  regionLeft  );
								bitmapQueueC.offer(cropped);
								// notify must be called while holding the same queue's monitor, or
								// Java throws IllegalMonitorStateException. The call wakes a
								// worker waiting on that queue.
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
							
						}else {
							
							// The first active frame only clears the queues and sets ready, so it
							// is not queued.
							if(!ready) {
								
								clearQueues();
								ready = true;
								Log.e("", "找底牌");
								
							}else {
								
								if(bitmapQueueG .size() > 0){
									bitmapQueueG.clear();
								}
								
								if(!captureStarted){  
									cardDetector.setLandscape(   true);
						 			new Thread(cardDetector).start();
						 			captureStarted = true;
								}
									
								
								
								// Below 24 remaining, each frame feeds both the cropped queue J
								// and the full-frame queue H. At 24 or above, only H is fed.
								if(remaining < 24 ){
									if(bitmapQueueJ.size()  < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped   = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX, regionTop, regionLeft  );
										bitmapQueueJ.offer(cropped);
										synchronized (bitmapQueueJ) {
											bitmapQueueJ.notify();
										}
									}	
									 
									if(bitmapQueueH .size() < BitmapHelper.MAX_QUEUE_SIZE){
										bitmapQueueH.offer(bitmap );
										
										synchronized (bitmapQueueH) {
											bitmapQueueH.notify();
										 
										}
									}
									
								}else {
									if(bitmapQueueH .size() < BitmapHelper.MAX_QUEUE_SIZE){
										bitmapQueueH.offer(bitmap );
										synchronized (bitmapQueueH) {
								 			bitmapQueueH.notify();
										}
									}

								}
								
							    
								checkEndOfRound();
							}
						}
					}
					}
					
					
				} catch (Exception e) {
					// The exception is printed and the loop keeps running, so a single failed
					// frame does not stop capture.
					e.printStackTrace();
				}
			}
			
		}
	} 

}
