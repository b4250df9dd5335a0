/*
 * Runs screen capture for a landscape game session. Orientation changes start or stop a capture
 * loop and two worker runnables, and the loop feeds cropped or whole frames into queues inherited
 * from the base service. The workers are built once in onCreate, before setLandscape can use them.
 * The volatile landscape flag is the shared stop signal. Inside the loop, the inherited active and
 * ready flags pick the phase: while inactive, crops go to bitmapQueueC; while active but not
 * ready, crops go to bitmapQueueG; once ready, the out reader is started and frames go to
 * bitmapQueueJ and bitmapQueueH, with a wake-up on each.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_JjgameDdzService extends B_DdzJdService {

	
	private ImageOcrThread imageOcrThread;
	private DdzRecognizer cardProcessor;
	private OutReadThread outReader;

	/**
	 * Volatile because the capture thread polls it while lifecycle callbacks on another thread
	 * change it.
	 */
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread cardProcessorThread;
	private Thread imageOcrWorkerThread;
	private Service service;

	/**
	 * Only the capture loop touches this flag, so the out reader starts once per ready phase and
	 * is stopped once when the hand goes inactive.
	 */
	boolean ocrStarted = false;
	
	/**
	 * Called on every orientation change except a repeated landscape one. Landscape starts the
	 * capture loop, processor and OCR threads not still alive; portrait resets state. The out reader is always
	 * left stopped here because the loop starts it once a hand is active and ready.
	 */
	public void setLandscape(boolean isLand) {
		if (isLand) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzJdCaptureLoop(), "ocr");
		}else{
			reset();
		}
		cardProcessor.setLandscape(isLand);
		outReader.setLandscape(false);
		imageOcrThread.setLandscape(isLand);
		
		if(isLand){
			cardProcessorThread = WorkerThreads.startUnlessAlive(cardProcessorThread, cardProcessor);
			imageOcrWorkerThread = WorkerThreads.startUnlessAlive(imageOcrWorkerThread, imageOcrThread);
		}
		// Frames queued under the previous orientation are dropped on both transitions;
		// bitmapQueueG is not cleared here.
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String debugMessage=null;
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			// A repeated landscape event returns early without restarting threads or clearing
			// queues; any other orientation value counts as portrait.
			if(landscape){
				return;
			}
			landscape = true;
			debugMessage="aaa";
		}else{
			landscape = false;
			debugMessage="bbbbb";
		}
		Log.e("aaa", debugMessage);
		setLandscape(landscape);
	}

	@Override
	public void onDestroy() {
		// Clearing the flag first ends the capture loop, then setLandscape(false) calls reset and
		// passes false to each worker.
		if (landscape) {
			landscape = false;
			setLandscape(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		
		// Built here because setLandscape dereferences all three without null checks.
		imageOcrThread = new ImageOcrThread(this, this);
		
		cardProcessor = new DdzRecognizer(this, this);
	
		outReader = new OutReadThread(this, this);
		
		
	       // Printed only; nothing uses the count.
	       int processors = Runtime.getRuntime().availableProcessors();
		System.out.println(("availableProcessors" +" max==" + processors));

	}

	class DdzJdCaptureLoop implements Runnable {

		@Override
		public void run() {

			String threadName = Thread.currentThread().getName();

			while (landscape) {
				try {
					// A 60 ms sleep per pass limits capture to at most about one frame every 60 ms
					// plus processing time.
					Thread.sleep(60);
					
					long t1 = System.currentTimeMillis();
					Bitmap bitmap = captureFrame(0);
					// A null frame skips the pass and the loop retries after the next sleep.
					if (bitmap != null) {
						// While widthScale or pivotX is zero, each frame only drives layout and
						// configuration of both readers and is not queued.
						if(widthScale == 0.0 || pivotX == 0){
							// layout not measured yet: adapt to this screen and configure the readers
							ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_JjgameDdzService","jj","jj", service);
							cardProcessor.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData,70, 2,2);
							
							outReader.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 80,110,160,3);
							
						}else{
							int bottomImageTop = bitmap.getHeight();
							
							// Inactive phase: stop a running out reader, then queue a pivot and
							// region crop and wake a waiter on bitmapQueueC.
							if(!active){
								if (ocrStarted) {
									outReader.setLandscape(false);
									ocrStarted =false;
								}
								
							
								// The queue is capped at MAX_QUEUE_SIZE, and a full queue drops
								// the frame instead of blocking capture.
								if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
											pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							

							}else{
								// ready is not set by this loop, so each active pass clears the
								// queues and crops the first four floatArrayData values into
								// bitmapQueueG until ready is set elsewhere. No waiter is notified
								// for that queue.
								if(!ready && active ){
									clearQueues();
									if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  floatArrayData[0],
												floatArrayData[1], floatArrayData[2], floatArrayData[3]);
										bitmapQueueG.offer(cropped);
									}
									Log.e("", "找底牌");
								
								}else if(ready && active){
									// Crops left from the not-ready phase are discarded once
									// ready.
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
								
									// A new Thread is created after each inactive pass has reset
									// the flag, and setLandscape(true) is called before start.
									if(!ocrStarted){
										outReader.setLandscape(true);
										new Thread(outReader).start();
										ocrStarted = true;
									}
									
									if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
												pivotX, regionTop, regionLeft);
										bitmapQueueJ.offer(cropped);
										// Unlike the sibling services, this loop also wakes a
										// waiter on bitmapQueueJ after offering the crop.
										synchronized (bitmapQueueJ) {
											bitmapQueueJ.notify();
										}
									}
								
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										// The full uncropped frame goes to bitmapQueueH.
										bitmapQueueH.offer(bitmap);
										synchronized (bitmapQueueH) {
											bitmapQueueH.notify();
										}
									}
									
									
									// Runs on every ready pass, after both queues are fed.
									checkEndOfRound();
								}
							}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.i("", threadName + "截屏线程 stop");
		}

	}

}
