/*
 * Captures screen frames while the device is in landscape and hands them to recognizer workers
 * through inherited bitmap queues. onConfigurationChanged sets landscape and calls setCapturing,
 * which starts the capture loop and the detector and task worker threads, or resets the game.
 * CaptureLoop first measures the layout from a frame, then sends cropped frames to queue C before
 * a round is active, and cropped and raw frames to queues H and J once it is active and ready.
 * onCreate must run before any orientation change because setCapturing dereferences the workers it
 * builds.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzLfService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.recognition2.CardRegionThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_LfDdzService extends B_DdzLfService {
	private  Service service;
	/**
	 * Written on the main thread and read by the capture loop as its run condition, so it is
	 * volatile; clearing it ends the loop after the current iteration.
	 */
	private volatile boolean landscape=false;
	private Thread captureThread;
	private Thread detectorThread;
	private Thread taskWorkerThread;
    private CardRegionThread ocrWorker;
    private DdzOcrThread taskWorker;
    private DdzRecognizer detector;
    /**
     * Tracks whether ocrWorker has been switched on and given a thread for the current active
     * phase; only the capture loop reads or changes it.
     */
    boolean ocrStarted=false;
    
    /**
     * Starts capture only if the previous capture thread is no longer alive. Stopping goes through
     * resetGame instead. Either way the stale frames are dropped from the three queues.
     */
    public void setCapturing(boolean running) {

		if (running){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 启动线程
		}else{
			resetGame();
		}
		// The landscape flags are set before the worker threads below are started, so each thread
		// begins with the flag already in its final state.
		detector.setLandscape(running);
		// ocrWorker stays off here in both directions; the capture loop switches it on and gives
		// it a thread only once the round is active and ready.
		ocrWorker.setLandscape(false);
		taskWorker.setLandscape(running);
		if (running) {
			detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
			taskWorkerThread = WorkerThreads.startUnlessAlive(taskWorkerThread, taskWorker);
		}
		bitmapQueueC.clear();
		bitmapQueueJ.clear();
		bitmapQueueH.clear();
    }
    
    class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (landscape) {
				try {
					// A 60 ms pause caps capture at about 16 frames per second (1000 / 60 ≈ 16.7),
					// before capture time is added.
					Thread.sleep(60);
					Bitmap bitmap = captureFrame(0);
					if (bitmap == null) {
						continue;
					}
					// layout not measured yet: measure it from this frame and configure the workers
					if (widthScale == 0.0||pivotX==0.0f) {
						ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Wl_LfDdzService", "jj","jj",service);
						detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 70, 1, 1);
						ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 48, 100,140,160, 1);
						continue;
					}
 				
					// Before a round is active, the OCR worker is switched off once and cropped
					// frames go to queue C. When the queue is full, frames are dropped rather than
					// blocking.
					if (!active) {
						if (ocrStarted) {
							ocrWorker.setLandscape(false);
							ocrStarted = false;
						}
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) { // 最大的截图队列个数
							Bitmap cropped= ocrRecognizer.cropByRatio( bitmap, pivotY, pivotX, regionTop,  regionLeft);
							bitmapQueueC.offer(cropped);
							// notify needs the queue's monitor and wakes one thread waiting on it.
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
					} else {
						// The first active frame only requests the bottom cards and marks the
						// round ready; that frame is not queued.
						if (!ready) {
							requestBottomCards();
							ready = true;
							Log.e("", "找底牌" );
						} else {
							if (bitmapQueueG.size() > 0) {
								bitmapQueueG.clear();
							}
							// A new thread is created per active phase, because ocrStarted is
							// reset whenever the round stops being active.
							if (!ocrStarted) {
								ocrWorker.setLandscape(true);
								new Thread(ocrWorker).start();
								ocrStarted = true;
							}
							if (bitmapQueueH.size()< BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap  cropped = ocrRecognizer.cropByRatio( bitmap, pivotY, pivotX, regionTop,  regionLeft);
								bitmapQueueH.offer(cropped);
								synchronized (bitmapQueueH) {
									bitmapQueueH.notify();
								}
							}
							
					// Queue J gets the uncropped frame and is not notified, so its consumer must
					// poll it.
					if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) { // 最大的截图队列个数
								bitmapQueueJ.offer(bitmap);
							} 
							// check finished
							checkEndOfRound();
						}
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("",threadName+"截屏线程 stop");
		}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service=this;
        taskWorker = new DdzOcrThread(this, this);
        detector = new DdzRecognizer(this,this);
        ocrWorker = new CardRegionThread(this,this);
        int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);

    }

    
   
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// A repeated landscape event is ignored while capture is running, so no second start
		// happens. Any other orientation stops capture.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//切换到横屏
			if (landscape) {
				return;
			}
			landscape=true;
		}else{
			landscape=false;
		}
		Log.e("aaa", landscape?"aaa":"bbbbb");
		setCapturing(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

}
