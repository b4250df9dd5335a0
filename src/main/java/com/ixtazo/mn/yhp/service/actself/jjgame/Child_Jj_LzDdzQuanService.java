/*
 * Runs screen capture for a landscape game session. Orientation changes start or stop a capture
 * loop and two worker runnables, and the loop feeds cropped or whole frames into queues that
 * belong to the base service. The three workers are built once in onCreate and must exist before
 * setLandscape runs. The volatile landscape flag is the shared stop signal, and the loop ends
 * after the pass in which it goes false. Inside the loop, the inherited active and ready flags
 * pick the phase: while inactive, frames go to bitmapQueueC; while active but not ready, crops go
 * to bitmapQueueG; once ready, the out-card reader is started and frames go to bitmapQueueJ and
 * bitmapQueueH.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzLzService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.cut.OutCardReader;
import com.ixtazo.mn.yhp.ocr.recognize2.OcrRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Jj_LzDdzQuanService extends B_DdzLzService {

	private OcrRecognizer ocrWorker;
	private DdzRecognizer lzRecognizer;
	private OutCardReader cardReader;

	/**
	 * Volatile because the capture thread reads it on every pass while lifecycle callbacks on
	 * another thread write it.
	 */
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread lzRecognizerThread;
	private Thread ocrWorkerThread;
	private Service service;

	/**
	 * Only the capture loop touches this flag, so the reader thread starts once per ready phase
	 * and is stopped once when the hand goes inactive.
	 */
	boolean ocrStarted = false;
	
	/**
	 * Called on every orientation change except a repeated landscape one. Landscape starts the
	 * capture loop, recognizer and OCR threads not still alive; portrait resets the game. The out-card reader
	 * is always left stopped here because the loop starts it once a hand is active and ready.
	 */
	public void setLandscape(boolean isLand) {
		if (isLand) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new LzDdzCaptureLoop(), "ocr");
		}else{
			resetGame();
		}
		lzRecognizer.setLandscape(isLand);
		cardReader.setLandscape(false);
		ocrWorker.setLandscape(isLand);
		
		if(isLand){
			lzRecognizerThread = WorkerThreads.startUnlessAlive(lzRecognizerThread, lzRecognizer);
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
		}
		// Both transitions empty these queues so that frames taken before the change are dropped;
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
			// A repeated landscape event returns early, so threads are not restarted and queues
			// are not cleared; any other orientation value, including undefined, is handled as
			// portrait.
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
		// Teardown is needed only while in landscape: clearing the flag first ends the capture
		// loop, then setLandscape(false) resets the game and passes false to each worker.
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
		// Keeps this instance so the inner capture loop can hand it to the layout adapter.
		service = this;
		
		// The workers are built here because setLandscape uses them without null checks.
		ocrWorker = new OcrRecognizer(this, this);
		
		lzRecognizer = new DdzRecognizer(this, this);
	
		cardReader = new OutCardReader(this, this);
		
		
	       // The processor count is only printed; nothing here uses it to size threads.
	       int processors = Runtime.getRuntime().availableProcessors();
		System.out.println(("availableProcessors" +" max==" + processors));

	}

	class LzDdzCaptureLoop implements Runnable {

		@Override
		public void run() {

			String threadName = Thread.currentThread().getName();

			// Each pass sleeps 60 ms before capturing, so frames come at most about every 60 ms
			// plus capture and crop time.
			while (landscape) {
				try {
					Thread.sleep(60);
					
					long t1 = System.currentTimeMillis();
					Bitmap bitmap = captureFrame(0);
					// A null frame skips the pass, and the loop sleeps and tries again.
					if (bitmap != null) {
						// A zero widthScale or pivotX marks the layout as unmeasured. This frame
						// is used only to configure both readers and is not queued, and each later
						// frame repeats the step while either value stays zero.
						if(widthScale == 0.0 || pivotX == 0){
							// layout not measured yet: adapt to this screen and configure the readers
							ScreenAdapter.applyLayout(bitmap,"Child_Jj_LzDdzQuanService","jj","jj", service);
							lzRecognizer.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData,60, 0,1);
							
							cardReader.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 80,110,150,0);
							
						}else{
							int bottomImageTop = bitmap.getHeight();
							
							// Inactive phase: stop a running reader, then queue a crop of the
							// pivot and region rectangle.
							if(!active){
								if (ocrStarted) {
									cardReader.setLandscape(false);
									ocrStarted =false;
								}
								
							
								// The size check caps the queue at MAX_QUEUE_SIZE, and a full
								// queue drops the frame instead of blocking capture.
								if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
											pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									
									// notify must be called while holding the queue's monitor, or
									// Java throws IllegalMonitorStateException.
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							

							}else{
								// The loop never sets ready itself, so this branch repeats on each
								// pass until ready is set elsewhere.
								if(!ready && active ){
									clearQueues();
									if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  floatArrayData[0],
												floatArrayData[1], floatArrayData[2], floatArrayData[3]);
										bitmapQueueG.offer(cropped);
										
										synchronized (bitmapQueueC) {
											bitmapQueueC.notify();
										}
									}
									Log.e("", "找底牌");
								
								}else if(ready && active){
									// Crops left over from the not-ready phase are discarded once
									// ready.
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
								
									// A fresh Thread is created each time the flag was reset by an
									// inactive pass; setLandscape(true) is called before start.
									if(!ocrStarted){
										cardReader.setLandscape(true);
										new Thread(cardReader).start();
										ocrStarted = true;
									}
									
									if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap cropped =  ocrRecognizer.cropByRatio(bitmap,  pivotY,
												pivotX, regionTop, regionLeft);
										bitmapQueueJ.offer(cropped);
									}
								
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										// The whole uncropped frame goes to bitmapQueueH.
										bitmapQueueH.offer(bitmap);
										synchronized (bitmapQueueH) {
											bitmapQueueH.notify();
										}
									}
									
									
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
