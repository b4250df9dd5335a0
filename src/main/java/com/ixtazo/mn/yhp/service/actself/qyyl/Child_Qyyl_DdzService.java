package com.ixtazo.mn.yhp.service.actself.qyyl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThreadAlt;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Qyyl_DdzService extends B_DdzJdService {
	private Service service;
	private DdzRecognizer recognizer;
	private OutReadThreadAlt outReader;
	private ImageOcrThread ocrThread;
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread ocrThreadThread;
	boolean outReaderStarted = false;

	// Starts or stops the capture loop and the reader threads, then clears the frame queues
	public void setCapturing(boolean start) {
		if (start) {
			// The loop runs only while landscape is true, so the flag must already be set, as
			// onConfigurationChanged does.
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
		} else {
			reset();
		}
		recognizer.setLandscape(start);
		// The out reader is stopped on both paths; the loop restarts it only once the bottom cards
		// are located.
		outReader.setLandscape(false);
		ocrThread.setLandscape(start);
		if (start) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			ocrThreadThread = WorkerThreads.startUnlessAlive(ocrThreadThread, ocrThread);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String tag;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscape) {
				return;
			}
			landscape = true;
			tag = "aaa";
		} else {
			landscape = false;
			tag = "bbbbb";
		}
		Log.e("aaa", tag);
		setCapturing(landscape);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		ocrThread = new ImageOcrThread(this, this);
		recognizer = new DdzRecognizer(this, this);
		outReader = new OutReadThreadAlt(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	// Captures frames while in landscape and hands them to the recognition queues
	class DdzCaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while (landscape) {
				try {
					// A 60 ms pause caps capture at about 16 frames per second.
					Thread.sleep(60);
					long frameStart = System.currentTimeMillis();
					Bitmap src = captureFrame(720);
					if (src != null) {
						// Zero widthScale or pivotX means the layout is not applied yet, so this
						// frame only configures the layout and both readers.
						if (widthScale == 0 || pivotX == 0) {// 配置初始化
							ScreenAdapter.applyLayout(src,
									"Child_Qyyl_DdzService", "jj", "jj", service);
							recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);// 识别配置
							outReader.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 36, 80, 108,
									128, 1);// 识别配置
						} else {
							if (!roundStarted) {// 准备阶段
								// 截图准备
								if (outReaderStarted) {
									outReader.setLandscape(false);
									outReaderStarted = false;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {// 直接区域识别
									Bitmap cropped = ocrRecognizer.cropByRatio(src, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							} else {
								// 暂停到找底牌
								if (!ready && roundStarted) {
									// ready is not set in this branch. Each frame
									// repeats the search and queues a crop of floatArrayData, read
									// as left, top, width and height, until the flag is set.
									clearQueues();
									if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap cropped = ocrRecognizer.cropByRatio(src, floatArrayData[0], floatArrayData[1], floatArrayData[2],floatArrayData[3]);
										bitmapQueueG.offer(cropped);
									}
									Log.e("", "找底牌");
								} else if (ready && roundStarted) {
									// Once the cards are located, leftover bottom-card crops are
									// discarded.
									if (bitmapQueueG.size() > 0) {
										bitmapQueueG.clear();
									}
									if (!outReaderStarted) {// 看底牌
										outReader.setLandscape(true);
										new Thread(outReader).start();
										outReaderStarted = true;
									}
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										// bitmapQueueJ gets a mutable copy and bitmapQueueH the
										// original, so the two consumers never hold the same
										// bitmap.
										Bitmap copy = src.copy(src.getConfig(),true);
										bitmapQueueJ.offer(copy);
										synchronized (bitmapQueueJ) {
											bitmapQueueJ.notify();
										}
									}
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH.offer(src);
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
					// An exception skips only this frame; the loop continues while landscape
					// holds.
					e.printStackTrace();
				}
			}
			Log.i("", name + "截屏线程 stop");
		}
	}
}
