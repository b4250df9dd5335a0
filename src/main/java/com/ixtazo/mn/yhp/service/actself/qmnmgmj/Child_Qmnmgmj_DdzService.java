package com.ixtazo.mn.yhp.service.actself.qmnmgmj;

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

public class Child_Qmnmgmj_DdzService extends B_DdzJdService {

	private DdzOcrThread capturer;
	private DdzRecognizer processor;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread processorThread;
	private Thread capturerThread;

	public void setCapturing(boolean isStart) {
		if (isStart) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenLoop(), "ocr");
		} else {
			reset();
		}
		processor.setLandscape(isStart);
		detector.setLandscape(false);
		capturer.setLandscape(isStart);
		if (isStart) {
			processorThread = WorkerThreads.startUnlessAlive(processorThread, processor);
			capturerThread = WorkerThreads.startUnlessAlive(capturerThread, capturer);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	private CardCropThread detector;
	private Service service;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (running) {
				return;
			}
			running = true;
			String debugMessage = "aaa";
			Log.e("aaa", debugMessage);
		} else {
			running = false;
			String debugMessage = "bbbbb";
			Log.e("aaa", debugMessage);
		}
		setCapturing(running);
	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	class ScreenLoop implements Runnable {
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(65);
					System.currentTimeMillis();
					Bitmap bitmap = captureFrame(612);
					if (null == bitmap) {
					} else {
						if (widthScale == 0 || pivotX == 0) {
							ServiceLayoutHelper.applyServiceLayout(bitmap,
									"Child_Qmnmgmj_DdzService", "jj", "jj", service);
							processor.configure(widthScale, heightScale,	columnCount, rowCount, floatArrayData, 66, 3, 1);
							detector.configure(widthScale, heightScale,	regionRight, regionBottom, offsetX,	offsetZ, offsetY, sizeWidth, sizeHeight,sizeDepth, intArrayData, 40, 88, 125, 140, 2);
						} else {
							bitmap.getHeight();
							if (!active) {
								if (started4) {
									detector.setLandscape(false);
									started4 = false;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap bitmap2 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(bitmap2);
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							} else if (!ready && active) {
								clearQueues();
								if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap bitmap2 = ocrRecognizer.cropByRatio(bitmap,	floatArrayData[0], floatArrayData[1], floatArrayData[2],	floatArrayData[3]);
									bitmapQueueG.offer(bitmap2);
									synchronized (bitmapQueueG) {
										bitmapQueueG.notify();
									}
								}
								Log.e("", "找底牌");
							} else if (ready && active) {
								if (bitmapQueueG.size() > 0)
									bitmapQueueG.clear();
								if (!started4) {
									detector.setLandscape(true);
									new Thread(detector).start();
									started4 = true;
								}
								bitmap.copy(bitmap.getConfig(), true);
								if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap bitmap2 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueJ.offer(bitmap2);
								}

								// the uncropped screenshot goes to the display queue
								if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueH.offer(bitmap);
								}
								checkEndOfRound();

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

	boolean started4 = false;

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		capturer = new DdzOcrThread(this, this);
		processor = new DdzRecognizer(this, this);
		detector = new CardCropThread(this, this);
		int numCores = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + numCores);
	}
}
