/*
 * Captures screen frames while in landscape and passes cropped regions to recognizer threads
 * through the base class's bitmap queues. onConfigurationChanged sets the volatile running flag
 * and calls setCapturing, which starts the loop plus the DdzRecognizer and DdzOcrThread threads,
 * or resets on portrait. After configuring both readers from one frame, the loop branches on the
 * base's active and ready flags. Inactive frames feed seat crops to queue C. The not-yet-ready
 * state feeds a fixed region to G. Ready frames feed J and H and start the CardCropThread once.
 */
package com.ixtazo.mn.yhp.service.actself.qhmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Qlmj_DdzService extends B_DdzJdService {

	private CardCropThread helper;

	private DdzOcrThread captureTask;

	private DdzRecognizer worker;
	/** helper 线程是否已启动 */
	boolean workerStarted = false;
	private Service service;
	/**
	 * Volatile because the capture loop thread reads it while configuration changes write it;
	 * clearing it stops the loop after the current pass.
	 */
	private volatile boolean running;
	private Thread captureThread;
	private Thread workerThread;
	private Thread captureTaskThread;
	
	public void setCapturing(final boolean isLandscape) {
		if (isLandscape) {
			// A landscape call starts the loop and each thread only if it is not still alive.
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
		} else {
			reset();
		}
		worker.setLandscape(isLandscape);
		// The helper is always switched off here; only the capture loop's ready branch turns it
		// on.
		helper.setLandscape(false);
		captureTask.setLandscape(isLandscape);
		if (isLandscape) {
			workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
			captureTaskThread = WorkerThreads.startUnlessAlive(captureTaskThread, captureTask);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}
	
	/**
	 * 旋转监听
	 */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // An already-running service ignores a repeated landscape event, so setCapturing never
            // doubles up.
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "" + "bbbbb");
        }
		setCapturing(running);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// setCapturing dereferences the three objects built here, so it must not run before this
		// method.
		initProjection(getApplicationContext());
		service = this;
		captureTask = new DdzOcrThread(this, this);
		worker = new DdzRecognizer(this, this);
		helper = new CardCropThread(this, this);
		int maxProcessors = Runtime.getRuntime().availableProcessors();
		
		System.out.println("availableProcessors max=="+maxProcessors);
	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}





	/**
	 * 截屏循环，横屏时运行
	 */
	class DdzCaptureLoop implements Runnable {

		@Override
		public void run() {
			final String id = Thread.currentThread().getName();
			while (running) {
				try {
					// Sleeping at the top caps the loop at one frame per 60 ms; the catch below
					// keeps the loop alive through a failing frame.
					Thread.sleep(60);
					System.currentTimeMillis();
					final Bitmap wholeScreen = captureFrame(612);
					if (wholeScreen == null) {
						continue;
					}

					/**
					 * 布局matrix，构造ocr识别器
					 * （初始化 宽、高比例、x、y坐标和范围）
					 */
					if (widthScale == 0 || pivotX == 0) {	
						ServiceLayoutHelper.applyServiceLayout(wholeScreen,
								"Child_Qlmj_DdzService", "jj", "jj", service
						);
						worker.configure(widthScale, heightScale, columnCount, rowCount,
								floatArrayData, 60, 1, 1);
						helper.configure(widthScale, heightScale, regionRight,
								regionBottom, offsetX, sizeWidth, sizeHeight,
								offsetY, offsetZ, sizeDepth, intArrayData, 28,
								65, 85, 105, 1);
						// This frame only drives layout and is not queued; the block repeats while
						// widthScale or pivotX is zero.
						continue;
					}
					
					
					wholeScreen.getHeight();

					if (!active) { // 非活动状态
						if (workerStarted == true) {
							helper.setLandscape(false);
							workerStarted = false;
						}

						// A full queue skips the crop rather than waiting on the consumer.
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							final Bitmap seatImg = ocrRecognizer.cropByRatio(
									wholeScreen, pivotY, pivotX, regionTop, regionLeft);
							bitmapQueueC.offer(seatImg);
							// notify must hold the queue's monitor, or Java throws
							// IllegalMonitorStateException.
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}

					} else if (!ready && active) { 
						// Unlike the other branches, this one does not set ready, so it runs again
						// on every frame until ready is set elsewhere; each pass clears the queues
						// first.
						clearQueues();
						if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							// The four floatArrayData entries give the crop region here, instead
							// of the pivot and region fields used for seats.
							final Bitmap cardsImg = ocrRecognizer.cropByRatio(
									wholeScreen,
									floatArrayData[0],
									floatArrayData[1],
									floatArrayData[2],
									floatArrayData[3]);
							bitmapQueueG.offer(cardsImg);
							synchronized (bitmapQueueG) {
								bitmapQueueG.notify();
							}
						}
						Log.e("", "找底牌");
					} else if (ready && active) { 
						if (bitmapQueueG.size() > 0) {
							bitmapQueueG.clear();
						}
						// The helper thread is started once per active period; the inactive branch
						// resets workerStarted so a later period starts a new one.
						if (workerStarted == false) {
							helper.setLandscape(true);
							new Thread(helper).start();
							workerStarted = true;
						}
						
						wholeScreen.copy(wholeScreen.getConfig(), true);
						if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							final Bitmap ocrSelf = ocrRecognizer.cropByRatio(
									wholeScreen, pivotY, pivotX, regionTop,
									regionLeft);

							bitmapQueueJ.offer(ocrSelf);
						}

						if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							// Queue H receives the whole frame without a notify, unlike queues C
							// and G.
							bitmapQueueH.offer(wholeScreen);
						}
						checkEndOfRound();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", id + "截屏线程 stop");
		}
	}






}
