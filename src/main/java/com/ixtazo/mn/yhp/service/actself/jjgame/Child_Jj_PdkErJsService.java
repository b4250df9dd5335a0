/*
 * Runs screen capture for a landscape game session. Orientation changes start or stop a capture
 * loop and two worker runnables, and the loop feeds frames into queues that belong to the base
 * service. The workers are built once in onCreate and must exist before setLandscape runs. The
 * volatile landscape flag is the shared stop signal. Inside the loop, the inherited active and
 * ready flags pick the phase: while inactive, crops go to bitmapQueueC; the first active pass
 * clears the queues and sets ready itself; ready passes start the capture task and fill
 * bitmapQueueJ and bitmapQueueH.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkErJsService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Jj_PdkErJsService extends B_PdkErJsService   {

	
	private LegacyOcrThread ocrThread;
	private PdkRecognizer recognizer;
	private OutRegionReader captureTask;

	/**
	 * Volatile because the capture thread polls it while lifecycle callbacks on another thread
	 * change it.
	 */
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread ocrWorkerThread;
	private Service service;

	/**
	 * Only the capture loop touches this flag, so the capture task thread starts once per ready
	 * phase.
	 */
	boolean ocrStarted = false;
	
	/**
	 * Called on every orientation change except a repeated landscape one. Landscape starts the
	 * capture loop, recognizer and OCR threads not still alive; portrait resets state. The capture task is
	 * always left stopped here because the loop starts it once a hand is active and ready.
	 */
	public void setLandscape(boolean isLand) {
		if (isLand) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkErJsCaptureLoop(), "ocr");
		}else{
			resetGame();
		}
		recognizer.setLandscape(isLand);
		captureTask.setLandscape(false);
		ocrThread.setLandscape(isLand);
		
		if(isLand){
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrThread);
		}
		// Both transitions drop queued frames; bitmapQueueG is left alone here.
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String debugMessage=null;
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			// A repeated landscape event returns without restarting anything; any other
			// orientation value is handled as portrait.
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
		// Clearing the flag first ends the capture loop before setLandscape(false) resets state
		// and passes false to each worker.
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
		
		// Built here because setLandscape uses all three without null checks.
		ocrThread = new LegacyOcrThread(this, this);
		
		recognizer = new PdkRecognizer(this, this);
	
		captureTask = new OutRegionReader(this, this);
		
		
	       // Printed only; not used to size anything.
	       int processors = Runtime.getRuntime().availableProcessors();
		System.out.println(("availableProcessors" +" max==" + processors));

	}

	class PdkErJsCaptureLoop implements Runnable {

		@Override
		public void run() {

			String threadName = Thread.currentThread().getName();

			while (landscape) {
				try {
					// This loop sleeps 35 ms per pass, which is shorter than the 60 ms used by the
					// sibling services.
					Thread.sleep(35);
					
					long t1 = System.currentTimeMillis();
					Bitmap bitmap = captureFrame(0);
					if (bitmap != null) {
						// While widthScale or pivotX is zero, each frame is spent on layout and
						// configuration and none is queued.
						if(widthScale == 0.0 || pivotX == 0){
							// layout not measured yet: adapt to this screen and configure the readers
							ServiceLayoutHelper2.applyServiceLayout(bitmap,"Child_Jj_PdkErJsService","jj","jj", service);
							recognizer.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData,40, 1,1);
							
							captureTask.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 28, 80,118,150,1);
							
						}else{
							// Inactive phase: stop a running capture task, then queue a crop of
							// the pivot and region rectangle and wake a waiter.
							if(!active){
								if (ocrStarted) {
									captureTask.setLandscape(false);
									ocrStarted =false;
								}
								
							
								// A full queue drops the frame instead of blocking capture.
								if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
											pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							

							}else{
								// Unlike the sibling services, nothing is cropped into
								// bitmapQueueG: the queues are cleared and ready is set, so this
								// phase lasts exactly one pass and the next active pass takes the
								// ready branch.
								if(!ready && active ){
									clearQueues();
									ready =true;
									Log.e("", "找底牌");
								
								}else if(ready && active){
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
								
									// The task gets a new Thread after each inactive pass has
									// reset the flag, and its landscape flag is set before start.
									if(!ocrStarted){
										captureTask.setLandscape(true);
										new Thread(captureTask).start();
										ocrStarted = true;
									}
									
									if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
												pivotX, regionTop, regionLeft);
										bitmapQueueJ.offer(cropped);
									}
								
									// The uncropped frame goes to bitmapQueueH, and a waiter on
									// that queue's monitor is woken.
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH.offer(bitmap);
										synchronized (bitmapQueueH) {
											bitmapQueueH.notify();
										}
									}
									
									
									// Runs on every ready pass, after the queues are fed.
									checkAllCardsPlayed();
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
