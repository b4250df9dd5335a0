/*
 * Captures screen frames every 60 ms while the device is landscape and routes them to recognizer
 * worker queues. onCreate builds the workers, onConfigurationChanged and onDestroy switch the
 * volatile running flag and call setCapturing, and setCapturing starts or stops the threads and
 * clears the queues. The capture loop first configures the landlord recognizer and detector from a
 * frame. Between rounds it then feeds cropped frames to queue C. Before ready it feeds queue G,
 * and once ready it starts the detector and feeds queues J and H.
 */
package com.ixtazo.mn.yhp.service.actself.cyddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Cyddz_DdzService extends B_DdzJdService{
  
	
	private Service service;
	
	private DdzOcrThread cardRecognizer; 
	 
	private DdzRecognizer landlordRecognizer;
	private CardCropThread landlordDetector;
	
	boolean captureStarted = false;
	/**
	 * Volatile because lifecycle callbacks write it on the main thread while the capture loop
	 * reads it on each pass. Setting it false makes the loop exit after its current pass.
	 */
	private volatile boolean running =false ;  
	private Thread captureThread;
	private Thread landlordRecognizerThread;
	private Thread cardRecognizerThread;
 
	 

	/**
	 * Landscape starts the capture loop and recognizer threads that are not still alive. The landlord detector is
	 * always switched off here and is started by the loop once a round is active. Queues are
	 * emptied either way.
	 */
	public void setCapturing(boolean landscape) {
		if(landscape){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CyddzCaptureLoop(   ), "ocr");
		}else{
			reset();
		}
		landlordRecognizer.setLandscape(landscape);
		landlordDetector.setLandscape(false);
		cardRecognizer.setLandscape(landscape);
		
		if(landscape){
			landlordRecognizerThread = WorkerThreads.startUnlessAlive(landlordRecognizerThread, landlordRecognizer);
		 
			cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, cardRecognizer);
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
			 // A repeated landscape event while running returns here, so threads are not restarted
			 // and the queues keep their frames.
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
		// Clearing the flag before setCapturing(false) lets the capture loop finish while the
		// workers are switched off.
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
		 
		cardRecognizer   = new DdzOcrThread(   this, this );
		landlordRecognizer = new DdzRecognizer(   this, this );
		landlordDetector = new CardCropThread(   this, this );
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println(  "availableProcessors max=="+availableProcessors );
		
	}
	

	class CyddzCaptureLoop implements Runnable {  
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while(running){
				try {
					Thread.sleep(   60);
					
					System.currentTimeMillis();
					
					Bitmap bitmap = captureFrame(  648);
					
					if(bitmap !=null) {
					// While either value is zero, the frame only drives layout setup and worker
					// configuration. Frames start being queued on a later pass, once both values
					// are non-zero.
					if(   widthScale ==0 ||pivotX ==0) {
						// layout not known yet: derive it from this frame and configure the recognizers
						ServiceLayoutHelper.applyServiceLayout(bitmap,  "Child_Cyddz_DdzService" ,"jj","jj" , service);
						
						landlordRecognizer.configure(widthScale, heightScale, 
								columnCount, rowCount, floatArrayData,  60,  1,  1);
						
						landlordDetector.configure(widthScale, heightScale, 
								regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, 
								offsetY, offsetZ, sizeDepth, intArrayData , 26 ,  60 ,  78 ,  120, 1 );
								 
					}else {
						
						final int height = bitmap.getHeight();
						// Between rounds, a detector started earlier is switched off once, and a
						// cropped frame goes to queue C with a notify.
						if( !  active) {
							if(captureStarted) {
								landlordDetector.setLandscape(   false);
								captureStarted = false;
							}
							if(bitmapQueueC.size()  < BitmapHelper.MAX_QUEUE_SIZE){
									
								Bitmap cropped   = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX, regionTop,  regionLeft  );
								bitmapQueueC.offer(cropped);
								// notify must be called inside synchronized on the same queue
								// object, or Java throws IllegalMonitorStateException.
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
							
						}else {
							
							// While ready is false, every active frame clears the queues and sends
							// queue G a crop taken from the first four floatArrayData values. This
							// method never sets ready itself.
							if(!ready) {
								
								clearQueues();
								if(bitmapQueueG .size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap cropped   = ocrRecognizer.cropByRatio(bitmap,  floatArrayData[0],floatArrayData[1], floatArrayData[2], floatArrayData[3] );
									bitmapQueueG.offer(cropped);
									synchronized (bitmapQueueG) {
										bitmapQueueG.notify();
									}
								}
								
								
								
								
								
								
								Log.e("", "找底牌");
								
							}else {
								
								// Once ready, any G crops still waiting are discarded.
								if(bitmapQueueG .size() > 0){
									bitmapQueueG.clear();
								}
								
								// The detector thread is started once per active period.
								// captureStarted is reset in the between-rounds branch.
								if(!captureStarted){  
									landlordDetector.setLandscape(   true);
						 			new Thread(landlordDetector).start();
						 			captureStarted = true;
								}
									
								

								Bitmap  frameCopy   = bitmap.copy(bitmap.getConfig(), true);
								// Each ready frame offers a crop to J and the full frame to H,
								// each only when that queue is below MAX_QUEUE_SIZE.
								if(bitmapQueueJ.size()  < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap cropped   = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX, regionTop, regionLeft  );
									bitmapQueueJ.offer(cropped);
								}	
								 
								if(bitmapQueueH .size() < BitmapHelper.MAX_QUEUE_SIZE){
									bitmapQueueH.offer(bitmap );
								} 	
								
								
								
								checkEndOfRound(); 
							}
						}
					 
						
					}
					}
					
					
				} catch (final Exception e) {
					// The exception is printed and the loop continues, so one bad frame does not
					// end capture.
					e.printStackTrace();
				}
			}
			// Reached only after running turns false and the loop ends.
			Log.i("", name+"截屏线程 stop");
		}
	} 

}
