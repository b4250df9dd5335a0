package com.ixtazo.mn.yhp.service.actself.baxixx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.onesiren.B_PdkSir_16Service;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.yhp.outarea.pdk.PdkOutAreaThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Service that, while the screen is landscape, captures frames on its own thread and feeds them
 * into bitmap queues read by the recognizer, OCR and out-area threads.
 */
public class Child_Baxixx_PdkService extends B_PdkSir_16Service {

	private OcrThread ocrThread;
	private PdkRecognizer pdkRecognizer;
	private PdkOutAreaThread outAreaThread;
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread pdkRecognizerThread;
	private Thread ocrWorkerThread;
	boolean outAreaRunning = false;
	private Service service;

	public void setLandscape(boolean landscape) {
		// The capture loop checks the field `landscape`, not this parameter, so the field must
		// already be true or the new thread exits at once.
		if (landscape) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureThread(), "ocr");
		}else {
			resetRound();
		}

		pdkRecognizer.setLandscape(landscape);
		// The out-area thread is always switched off here; the capture loop starts it once both
		// `ready` and `active` are set.
		outAreaThread.setLandscape(false);
		ocrThread.setLandscape(landscape);
		
		if (landscape) {
			pdkRecognizerThread = WorkerThreads.startUnlessAlive(pdkRecognizerThread, pdkRecognizer);
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrThread);
		}
		
		// Queued frames are dropped on every orientation change, in either direction.
		super.bitmapQueueC.clear();
		super.bitmapQueueH.clear();
		super.bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		boolean wasLandscape = landscape;
		String info = "bbbbb";
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			info = "aaa";
			landscape = true;
		}else {
			// 竖屏
			landscape = false;
		}
		Log.e("aaa", info);
		if (!landscape || !wasLandscape) {
			setLandscape(landscape);
		}
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setLandscape(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(this.getApplicationContext());
		service = this;
		ocrThread = new OcrThread(this, this);
		pdkRecognizer = new PdkRecognizer(this, this);
		outAreaThread = new PdkOutAreaThread(this, this);

		int processors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + processors);
	}


	class ScreenCaptureThread implements Runnable {
		@Override
		public void run() {
			String tName = Thread.currentThread().getName();

			while (landscape) {
				try {
					// A 42 ms pause gives roughly 24 captures per second.
					Thread.sleep(42);
					Bitmap bitmap = captureFrame(0);
					if (bitmap == null)
						continue;

					// Until the layout yields non-zero `widthScale` and `pivotX`, every frame is
					// used to read the layout and none is queued.
					if (widthScale == 0 || pivotX == 0) {
						// layout not known yet: read it from this frame and configure the readers
						ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Baxixx_PdkService", "jj", "jj", service);

						// The 15-card variant overrides `columnCount` to 1070, so this must come
						// before `configure`.
						if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
							columnCount = 1070;
						}
						Log.e("跑得快", "TOP="+pivotX+",H="+rowCount+","+columnCount);
						pdkRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData,
								50, 1, 1);

						outAreaThread.setParameters(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth,
								sizeHeight, offsetY, offsetZ, sizeDepth,
								intArrayData, 30, 75, 105, 130, 1);

						Logger.writeLog("Imgw=" + bitmap.getWidth() + ",ImgH= " + bitmap.getHeight());
						continue;
					}
					if (!active) {
						if (outAreaRunning) {
							outAreaThread.setLandscape(false);
							outAreaRunning = false;
						}
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							bitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
							bitmapQueueC.offer(bitmap);
							// `notify` needs the queue's monitor held; it wakes a thread waiting
							// on this queue.
							synchronized(bitmapQueueC){
								bitmapQueueC.notify();
							}
						}
						continue;
					}

					// The first active frame only clears the queues and is then discarded.
					if (!ready && active){
						clearQueues();
						ready = true;
						Log.e("", "找底牌");
						continue;
					}

					if (ready && active) {
						if (bitmapQueueG.size() > 0) {
							bitmapQueueG.clear();
						}

						if (!outAreaRunning) {
							outAreaThread.setLandscape(true);
							new Thread(outAreaThread).start();
							outAreaRunning = true;
						}

						if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							// J gets a cropped frame without a wake-up; H gets the full frame and
							// is notified.
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
							bitmapQueueJ.offer(cropped);
						}

						if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							bitmapQueueH.offer(bitmap);
							synchronized(bitmapQueueH){
								bitmapQueueH.notify();
							}
						}

						checkGameOver();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Log.i("", tName + "截屏线程 stop");
		}

	}

}
