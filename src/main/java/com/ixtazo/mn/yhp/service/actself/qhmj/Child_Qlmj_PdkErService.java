/*
 * Captures screen frames in landscape and feeds cropped regions to recognizer threads through the
 * base class's bitmap queues. onConfigurationChanged sets the volatile running flag and calls
 * setCapturing, which starts the loop plus the PdkRecognizer and OcrThread threads, or resets on
 * portrait. The loop configures both readers from one frame and then branches on the base's active
 * and ready flags. Seat crops go to C while inactive. On activation the queues are cleared once
 * and ready is set. After that, crops go to J and whole frames to H, with listenerTask started
 * once.
 */
package com.ixtazo.mn.yhp.service.actself.qhmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for the two-player 跑得快 layout. It uses OutRegionReader as its listener thread.
 */
public class Child_Qlmj_PdkErService extends DdzJdService {

    private PdkRecognizer worker;

    private OutRegionReader listenerTask;

    private OcrThread captureTask;
  
    private Service service;
    /**
     * Read by the capture loop's thread and written by configuration changes; volatile so a
     * portrait change ends the loop after its current pass.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread captureTaskThread;
    /** listenerTask 线程是否已启动 */
    boolean workerStarted = false;

	public void setCapturing(final boolean isLandscape) {
		if (isLandscape) {
			// A landscape call starts the loop and each thread only if it is not still alive.
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkErCaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		worker.setLandscape(isLandscape);
		// Always switched off here; the capture loop's ready branch is the only place that starts
		// it.
		listenerTask.setLandscape(false);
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
			// A repeated landscape event while running returns early, so setCapturing is not
			// called again.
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
		captureTask = new OcrThread(this, this);
		worker = new PdkRecognizer(this, this);
		listenerTask = new OutRegionReader(this, this);
		int maxProcessors = Runtime.getRuntime().availableProcessors();
		
		System.out.println("availableProcessors max=="+maxProcessors);
	}

	@Override
	public void onDestroy() {
		// Only in landscape: the base's reset needs the views, which a failed start never made.
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	/**
	 * 截屏循环，横屏时运行
	 */
	class PdkErCaptureLoop implements Runnable {

		@Override
		public void run() {
			final String id = Thread.currentThread().getName();
			while (running) {
				try {
					// Sleeping first limits capture to one frame per 50 ms; the catch below keeps
					// one failing frame from ending the loop.
					Thread.sleep(50);
					System.currentTimeMillis();

					final Bitmap wholeScreen = captureFrame(684);
					if (wholeScreen == null) {
						continue;
					}
					
					
									
					/**
					 * 布局matrix，构造ocr识别器
					 * （初始化 宽、高比例、x、y坐标和范围）
					 */
					if (widthScale == 0 || pivotX == 0) {		
						ServiceLayoutHelper2.applyServiceLayout(wholeScreen,
								"Child_Qlmj_PdkErService", "jj", "jj", service);

						// When sourceKey contains 十五张 or 15张, columnCount is overridden to 1090
						// before being passed to the worker.
						if (sourceKey.contains("十五张")
								|| sourceKey.contains("15张")) {
							columnCount = 1090;
						}
						Log.e("情怀跑得快", "TOP=" + pivotX+",H="+rowCount+","+columnCount);
						worker.configure(widthScale, heightScale, columnCount,
								rowCount, floatArrayData, 40, 0, 1);
						listenerTask.configure(widthScale, heightScale,
								regionRight, regionBottom, offsetX, offsetZ,
								offsetY, sizeWidth, sizeHeight, sizeDepth,
								intArrayData, 20, 72, 90, 116, 1);
						// The layout frame is not queued; this block repeats on each frame while
						// widthScale or pivotX is still zero.
						continue;
					}
					
					
					wholeScreen.getHeight();

					if (!active) { // 非活动状态
						if (workerStarted == true) {
							listenerTask.setLandscape(false);
							workerStarted = false;
						}
						// At MAX_QUEUE_SIZE the crop is skipped, so a slow consumer never holds up
						// the loop.
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							final Bitmap seatImg = ocrRecognizer
									.cropByRatio(wholeScreen, pivotY, pivotX,
											regionTop, regionLeft);
							bitmapQueueC.offer(seatImg);
							// notify requires holding the queue's monitor, otherwise Java throws
							// IllegalMonitorStateException.
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
					} else if (!ready && active) {
						clearQueues();
		
						// Setting ready after clearing sends the next frame to the ready branch,
						// so the queues are cleared only once per activation.
						ready = true;
						Log.e("", "找底牌");
					} else if (ready && active) {
						if (bitmapQueueG.size() > 0) {
							bitmapQueueG.clear();
						}
						// Starts a new listenerTask thread once per active period; the inactive
						// branch resets workerStarted for the next period.
						if (workerStarted == false) {
							listenerTask.setLandscape(true);
							new Thread(listenerTask).start();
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
							// The whole frame goes to queue H without a notify; only queue C is
							// notified in this loop.
							bitmapQueueH.offer(wholeScreen);
						}
						checkAutoEnd();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", id + "截屏线程 stop");
		}
	}
}
