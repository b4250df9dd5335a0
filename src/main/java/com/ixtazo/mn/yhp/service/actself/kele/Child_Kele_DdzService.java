/*
 * Captures the screen while the device is in landscape and feeds frames to recognition workers.
 * Orientation callbacks set the volatile capturing11 flag and call setCapturing, which starts the
 * capture thread, recognizer and swipe worker or resets state, and empties queues C, H and J.
 * CaptureTask measures the layout from the first usable frame. After that it sends cropped frames
 * to queue C while inactive, to G until ready, and to J and H during a round, and it starts the
 * tap worker once per round.
 */
package com.ixtazo.mn.yhp.service.actself.kele;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Kele_DdzService extends B_DdzJdService {
	private DdzOcrThread swipeWorker;
	private DdzRecognizer recognizer;
	private CardCropThread tapWorker;

	private Service serviceRef;
	private volatile boolean capturing11 = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread swipeWorkerThread;
	boolean clickStarted  = false;

	/**
	 * Starting keeps any capture, recognizer or swipe thread still alive, and stopping calls the
	 * inherited reset. The tap worker is switched off here on both paths and is only turned on by
	 * the capture loop once a round is ready.
	 */
	public void setCapturing(boolean flag) {
		if (flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");
		} else {
			reset();
		}

		recognizer.setLandscape(flag);
		tapWorker.setLandscape(false);
		swipeWorker.setLandscape(flag);
		if (flag) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, swipeWorker);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		    	// A repeated landscape callback returns early so no thread is started twice. Any
		    	// other orientation always stops and resets.
		    	if(capturing11){
		    		return;
		    	}
		    	capturing11 = true;
		        Log.e("aaa","aaa");
		    }else{
		    	capturing11 = false;
		    	 Log.e("aaa","bbbbb");
		    }
		    setCapturing(capturing11);
	}

	@Override
	public void onDestroy() {
		// Workers are stopped before the base class tears the service down, and only when capture
		// is running.
		if (capturing11) {
			capturing11 = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	class CaptureTask implements Runnable {
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (capturing11) {
				try {
					// Polls every 45 ms. Because the sleep is inside the try, an interrupt is
					// printed and the loop keeps going while capturing11 is true.
					Thread.sleep(45L);
					long start = System.currentTimeMillis();
					Bitmap capture = captureFrame(0);
					if (capture != null) {
						// If either value is zero, the layout is unmeasured and the frame is used
						// to measure it instead of being queued.
						if (widthScale != 0 && pivotX != 0) {
							int captureHeight = capture.getHeight();

							if (!active) {
								// Switching the tap worker off when the round ends and clearing
								// the flag lets the next ready state start a new worker thread.
								if (clickStarted) {
									tapWorker.setLandscape(false);
									clickStarted= false;
							    }
								// When the queue is at MAX_QUEUE_SIZE the frame is dropped, so the
								// loop never waits on a consumer.
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX,regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
								}
							}
							//active true;
							else {
								if(!ready) {
									// Until the round is ready, the in-round queues are emptied on
									// every frame. Crops for G use the four floatArrayData values.
									clearQueues();
									if (bitmapQueueG. size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap cropped = ocrRecognizer.cropByRatio(capture,floatArrayData[0],floatArrayData[1],floatArrayData[2],floatArrayData[3]);
										bitmapQueueG.offer(cropped);
									}
									Log.e("","找底牌");
								}else {
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
									// The flag keeps this to one new tap-worker thread per round.
									if (!clickStarted) {
										tapWorker.setLandscape(true);
										new Thread(tapWorker).start();
										clickStarted = true;
									}
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap cropped = ocrRecognizer.cropByRatio(capture, pivotY, pivotX,regionTop, regionLeft);
										bitmapQueueJ.offer(cropped);
									}
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH.offer(capture);
									}
									// Runs on every ready frame, whether or not the queues
									// accepted it.
									checkEndOfRound();
								}
							}
						} else {
							// Layout not measured yet: derive it from this frame and configure the workers
							ServiceLayoutHelper.applyServiceLayout(capture, Child_Kele_DdzService.this.getClass().getSimpleName(),"jj","jj",serviceRef);
							// getSimpleName gives the runtime class name, so a subclass would
							// apply its own name here.
							recognizer.configure(widthScale, heightScale,columnCount, rowCount, floatArrayData,
									60, 1, 1);
							tapWorker.configure(widthScale, heightScale,
									regionRight, regionBottom,
									offsetX, sizeWidth, sizeHeight,
									offsetY, offsetZ, sizeDepth,
									intArrayData,
									35, 82,115, 140, 1);

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached only after capturing11 turns false.
			Log.i("", threadName + "截屏线程 stop");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The workers are only built here. setCapturing and the capture loop start their threads.
		initProjection(getApplicationContext());
		serviceRef = this;
		swipeWorker = new DdzOcrThread(this, this);
		recognizer = new DdzRecognizer(this, this);
		tapWorker = new CardCropThread(this, this);

		int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max=="+max);
	}
}
