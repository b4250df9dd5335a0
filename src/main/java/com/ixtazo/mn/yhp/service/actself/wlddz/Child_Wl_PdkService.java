/*
 * Captures frames in landscape and feeds recognizer workers through inherited queues C, H and J.
 * Orientation changes call setCapturing, which starts the capture, detector and task threads, or
 * resets the game. The capture loop measures the layout once, with a fixed hand width for
 * fifteen-card rooms. It then queues cropped frames to C before a round is active. On the first
 * active frame it clears the queues. After that it queues cropped frames to J and raw frames to H
 * and checks for game over on each frame.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.ocr.thread4.OutReadThread;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_PdkService extends B_PdkJdService {
	private  Service service;
	private volatile boolean landscape=false;
	private Thread captureThread;
	private Thread detectorThread;
	private Thread taskWorkerThread;
    private OutReadThread ocrWorker;
    private OcrThread taskWorker;
    private PdkRecognizer detector;
    /**
     * A capture thread that is still alive is reused rather than duplicated. Stopping goes through
     * resetGame. The queues are cleared in both cases.
     */
    public void setCapturing(boolean running) {

		if (running){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr"); // 启动线程
		}else{
			resetGame();
		}
		// The flags are set before the detector and task threads start below; ocrWorker stays off
		// until the capture loop enables it.
		detector.setLandscape(running);
		ocrWorker.setLandscape(false);
		taskWorker.setLandscape(running);
		if (running) {
			detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
			taskWorkerThread = WorkerThreads.startUnlessAlive(taskWorkerThread, taskWorker);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();

    }
   boolean ocrStarted=false;
   class CaptureLoop implements Runnable {
		@Override
		public void run() {

			String threadName = Thread.currentThread().getName();
			while (landscape) {
				try {
					// A 42 ms pause allows at most about 23.8 frames per second (1000 / 42),
					// before capture time is added.
					Thread.sleep(42);
					Bitmap bitmap = captureFrame(0);
					if (bitmap == null) {
						continue;
					}
					// layout not measured yet: measure it from this frame and configure the workers
					if (widthScale == 0.0||pivotX==0.0f) {
			ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Wl_PdkService", "jj","jj",service);
						// In fifteen-card rooms the measured hand width is replaced by 1100. This
						// must come before detector.configure, which reads columnCount.
						if(Child_Wl_PdkService.this.sourceKey.contains("十五张")||Child_Wl_PdkService.this.sourceKey.contains("15张")){
							columnCount=1100;
						}
						Log.e("跑得快", "TOP="+pivotX+",H="+rowCount+","+columnCount);
						detector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 2, 1);
						ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 45, 90,140,165, 1);
						// Records the measured frame size alongside the layout values logged
						// above.
						Logger.writeLog("Imgw="+bitmap.getWidth()+",ImgH= "+bitmap.getHeight());
						continue;
					}
					// Before a round is active, the OCR worker is switched off once and cropped
					// frames go to queue C. Frames are dropped when the queue is full.
					if (!active) {
						if (ocrStarted) {
							ocrWorker.setLandscape(false);
							ocrStarted = false;
						}
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) { // 最大的截图队列个数
							Bitmap cropped= ocrRecognizer.cropByRatio( bitmap, pivotY, pivotX, regionTop,  regionLeft);
							bitmapQueueC.offer(cropped);
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
					} else {
						// Within the active branch, the first frame only clears the queues and
						// marks the round ready; later frames take the second branch.
						if (!ready&&active) {
							clearQueues();
							ready=true;
							Log.e("", "找底牌" );
						} else if(ready&&active){
							if (bitmapQueueG.size() > 0) {
									bitmapQueueG.clear();
								}
							// ocrStarted is reset when the round stops being active, so each
							// active phase gets one new OCR thread.
							if (!ocrStarted) {
								ocrWorker.setLandscape(true);
								new Thread(ocrWorker).start();
								ocrStarted = true;
							}
							// Cropped frames go to J without a notify, so J's consumer must poll
							// it.
							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap cropped= ocrRecognizer.cropByRatio( bitmap, pivotY, pivotX, regionTop,  regionLeft);
								bitmapQueueJ.offer(cropped);
							}
							// Raw frames go to H, and one waiting consumer is woken under the
							// queue's monitor.
							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) { // 最大的截图队列个数
								bitmapQueueH.offer(bitmap);
								synchronized (bitmapQueueH) {
									bitmapQueueH.notify();
								}
							}	
							// Runs on every frame that reaches this branch, whether or not that
							// frame was queued.
							checkGameOver();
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
        taskWorker = new OcrThread(this, this);
        detector = new PdkRecognizer(this,this);
        ocrWorker = new OutReadThread(this,this);
        int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);

    }

    
   
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// A repeated landscape event is ignored while capture runs; any other orientation stops
		// it.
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
        // Capture is stopped only if it was running, and before the base service is destroyed.
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


}
