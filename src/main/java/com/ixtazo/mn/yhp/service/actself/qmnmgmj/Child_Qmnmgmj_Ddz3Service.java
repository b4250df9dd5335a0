package com.ixtazo.mn.yhp.service.actself.qmnmgmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThreadAlt;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Qmnmgmj_Ddz3Service extends B_DdzJdService {

	private ImageOcrThread capturer;
	private DdzRecognizer processor;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread processorThread;
	private Thread capturerThread;
	private OutReadThreadAlt detector;
	private Service service;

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
					Thread.sleep(60);
					System.currentTimeMillis();
					Bitmap bitmap = captureFrame(0);
					if (null == bitmap) {
					} else {
						if (widthScale == 0 || pivotX == 0) {
							ScreenAdapter.applyLayout(bitmap,
									"Child_Qmnmgmj_Ddz3Service", "jj", "jj", service);
							processor.configure(widthScale, heightScale,
									columnCount, rowCount, floatArrayData, 60, 2, 2);
							detector.configure(widthScale, heightScale,
									regionRight, regionBottom, offsetX,
									sizeWidth, sizeHeight, offsetY, offsetZ,
									sizeDepth, intArrayData, 45, 85, 125, 145, 2);
						} else {
							if (!active) {
								if (started3) {
									detector.setLandscape(false);
									started3 = false;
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
								}
								Log.e("", "找底牌");
							} else if (ready && active) {
								if (bitmapQueueG.size() > 0)
									bitmapQueueG.clear();
								if (!started3) {
									detector.setLandscape(true);
									new Thread(detector).start();
									started3 = true;
								}
								if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									Bitmap bitmap2 = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueJ.offer(bitmap2);
									synchronized (bitmapQueueJ) {
										bitmapQueueJ.notify();
									}
								}
								// the uncropped screenshot goes to the display queue
								if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueH.offer(bitmap);
									synchronized (bitmapQueueH) {
										bitmapQueueH.notify();
									}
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

	boolean started3 = false;

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		capturer = new ImageOcrThread(this, this);
		processor = new DdzRecognizer(this, this);
		detector = new OutReadThreadAlt(this, this);
		int numCores = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + numCores);
	}
}
