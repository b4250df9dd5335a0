/*
 * Runs a screen-capture loop that, while the device is in landscape, grabs a frame about every 50
 * ms and routes it into bounded bitmap queues read by the worker objects. Orientation changes set
 * running16, and toggleCapture uses it to start or stop the capture, main and OCR threads. The
 * first frame configures the recognizer and workers from the frame size. After that, frames go to
 * queue A while the inherited running flag is off, and to queues F and G once running is on and
 * ready has been set.
 */
package com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.card.layout.preset.first.CardBean;
import com.ixtazo.mn.yhp.card.layout.preset.first.ServiceCardConfig;
import com.ixtazo.mn.yhp.aclay.threes.B_DspService;
import com.ixtazo.mn.yhp.capture8.OcrWorker;
import com.ixtazo.mn.yhp.capture8.SpCardReader;
import com.ixtazo.mn.yhp.handcard.OutRegionThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_ZzGnqWx_DspService extends B_DspService {
	 
	
	private SpCardReader mainWorker;
	private OutRegionThread auxWorker;
	private OcrWorker ocrWorker;
	private CardBean recognizer;
	private Service service;
	boolean threadStarted = false;
	/**
	 * Volatile because onConfigurationChanged and onDestroy write it and CaptureLoop reads it on
	 * its own thread; clearing it ends the loop after the current pass.
	 */
	private volatile boolean running16 =false;
	private Thread captureThread;
	private Thread mainWorkerThread;
	private Thread ocrWorkerThread;
	
	class CaptureLoop implements Runnable  {
		@Override
		public void run() {
			String tagName = Thread.currentThread().getName();
			while (running16) {
				try {
					 Thread.sleep(50);
					 
					long findtime=System.currentTimeMillis();
					Bitmap bitmap = captureScreen(720);
					if (bitmap == null)
						continue;
					// Each frame is only a setup frame until the recognizer reports this service's
					// name. That frame passes its height and width to the recognizer and workers
					// and is then dropped.
					if (!recognizer.getServiceName().equals("Child_ZzGnqWx_DspService")) {
						ServiceCardConfig  info = new ServiceCardConfig(
								bitmap.getHeight(), bitmap.getWidth(),
								"Child_ZzGnqWx_DspService");
						recognizer.fillFrom(info);
						mainWorker.applyRecognitionParams(info,88);
						auxWorker.loadConfig(recognizer);
						continue;
					}
					// Three phases: not running sends frames to A; the first running frame flushes
					// every queue, sets ready and is dropped; later running frames go to F/G.
					if ( !running) {
						if (threadStarted) {
							auxWorker.setLandscape(false);
							threadStarted = false;
						}
						// When a queue is full the frame is dropped rather than blocking capture.
						// The notify under the queue's monitor wakes a consumer waiting on it.
						if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							bitmapQueueA.offer(bitmap);
							synchronized (bitmapQueueA) {
								bitmapQueueA.notify();
							}
						}
						continue;
					} else if (!ready && running) {
						clearAllQueues();
						ready = true;
						continue;
					} else if (ready && running) {
						bitmapQueueC.clear();
						
						// threadStarted gives the aux worker one thread per ready phase, and is
						// reset when running turns off so the next phase starts a new one.
						if (!threadStarted) {
							auxWorker.setLandscape(true);
							new Thread(auxWorker).start();
							threadStarted = true;
						}
						// While state is below remainingCount, each frame goes to both F and G. G
						// gets a mutable copy so that its consumer does not share the Bitmap sent
						// to F.
						if (state < remainingCount) { 
							Bitmap mycopy = bitmap.copy(bitmap.getConfig(),true);
							if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueF.offer(bitmap);
								synchronized (bitmapQueueF) {
									bitmapQueueF.notify();
								}
							}
							if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueG.offer(mycopy);
								synchronized (bitmapQueueG) {
									bitmapQueueG.notify();
								}
							}
						}else{
							if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) { 
								bitmapQueueF.offer(bitmap);
								synchronized (bitmapQueueF) {
									bitmapQueueF.notify();
								}
							}
						}
						checkEndOfRound();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", tagName + "截屏线程 stop");
		}
	}

	/**
	 * On true, each thread starts only if it is not already alive, so repeated calls add no
	 * duplicates. On false, resetGame runs and the workers are stopped only through flags. Both
	 * paths clear A, F and G so that stale frames are not processed.
	 */
	public  void toggleCapture(boolean on) {
		if (on) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new  CaptureLoop(),"ocr");
		} else {
			 
			resetGame();
		}
		mainWorker.setLandscape(on);
		auxWorker.setLandscape(false);
		ocrWorker.setRunning(on);
		if (on) {
			mainWorkerThread = WorkerThreads.startUnlessAlive(mainWorkerThread, mainWorker);
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
		}
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear(); 
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape event while capture is already running returns early, so
			// toggleCapture is not called again.
			if (running16) {
				return;
			}
			// 处理横屏
			running16=true; 
			Log.e("aaa", "aaa");
		} else {
			// 处理竖屏
			running16= false;
			Log.e("aaa", "bbbbb"); 
		}
		toggleCapture(running16); 
	}

	@Override
	public void onDestroy() {
		// Stops only if capture was started, so a service that never went landscape skips
		// resetGame.
		if (running16) {
			running16 = false;
			toggleCapture(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initProjection(this.getApplicationContext());  //获取截屏权限
		
		service=this;  

		// The workers are created here, so toggleCapture must not run before onCreate has assigned
		// them.
		recognizer = new CardBean();
		mainWorker = new SpCardReader(this,this);
		auxWorker = new OutRegionThread(this,this);
		ocrWorker = new OcrWorker(this, this);
	 
		int cpuNums = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + cpuNums);
	}

}
