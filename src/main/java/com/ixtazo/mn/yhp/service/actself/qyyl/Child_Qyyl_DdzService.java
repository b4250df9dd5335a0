package com.ixtazo.mn.yhp.service.actself.qyyl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.readout.ddz.thread.CardRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThreadAlt;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

public class Child_Qyyl_DdzService extends B_DdzJdService {
	private Service service;
	private CardRecognizer recognizer;
	private OutReadThreadAlt outReader;
	private ImageOcrThread ocrThread;
	private boolean landscape = false;
	boolean outReaderStarted = false;

	// Starts or stops the capture loop and the reader threads, then clears the frame queues
	public void setCapturing(boolean start) {
		if (start) {
			// The loop runs only while landscape is true, so the flag must already be set, as
			// onConfigurationChanged does.
			new Thread(new DdzCaptureLoop(), "ocr").start();
		} else {
			stopCapture();
		}
		recognizer.setRunning(start);
		// The out reader is stopped on both paths; the loop restarts it only once the bottom cards
		// are located.
		outReader.setRunning(false);
		ocrThread.setRunning(start);
		if (start) {
			new Thread(recognizer).start();
			new Thread(ocrThread).start();
		}
		readyQueue.clear();
		fullFrameQueue.clear();
		copyQueue.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String tag;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
		initialize(getApplicationContext());
		service = this;
		ocrThread = new ImageOcrThread(this, this);
		recognizer = new CardRecognizer(this, this);
		outReader = new OutReadThreadAlt(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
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
					Bitmap src = grabScreen(720);
					if (src != null) {
						// Zero ratioX or areaTop means the layout is not applied yet, so this
						// frame only configures the layout and both readers.
						if (ratioX == 0 || areaTop == 0) {// 配置初始化
							ScreenAdapter.applyLayout(src,
									"Child_Qyyl_DdzService", "jj", "jj", service);
							recognizer.configure(ratioX, ratioY, handAreaY, handAreaHeight, bottomCardArea, 60, 1, 1);// 识别配置
							outReader.configure(ratioX, ratioY, outLeftX, outLeftY, outRightX, outRightY, outSelfX, outSelfY, outAreaWidth, outAreaHeight, outAreas, 36, 80, 108,
									128, 1);// 识别配置
						} else {
							if (!roundStarted) {// 准备阶段
								// 截图准备
								if (outReaderStarted) {
									outReader.setRunning(false);
									outReaderStarted = false;
								}
								if (readyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {// 直接区域识别
									Bitmap cropped = cropper.crop(src, areaLeft, areaTop, areaWidth, areaHeight);
									readyQueue.offer(cropped);
									synchronized (readyQueue) {
										readyQueue.notify();
									}
								}
							} else {
								// 暂停到找底牌
								if (!bottomCardsLocated && roundStarted) {
									// bottomCardsLocated is not set in this branch. Each frame
									// repeats the search and queues a crop of bottomCardArea, read
									// as left, top, width and height, until the flag is set.
									locateBottomCards();
									if (bottomFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap cropped = cropper.crop(src, bottomCardArea[0], bottomCardArea[1], bottomCardArea[2],bottomCardArea[3]);
										bottomFrameQueue.offer(cropped);
									}
									Log.e("", "找底牌");
								} else if (bottomCardsLocated && roundStarted) {
									// Once the cards are located, leftover bottom-card crops are
									// discarded.
									if (bottomFrameQueue.size() > 0) {
										bottomFrameQueue.clear();
									}
									if (!outReaderStarted) {// 看底牌
										outReader.setRunning(true);
										new Thread(outReader).start();
										outReaderStarted = true;
									}
									if (copyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										// copyQueue gets a mutable copy and fullFrameQueue the
										// original, so the two consumers never hold the same
										// bitmap.
										Bitmap copy = src.copy(src.getConfig(),true);
										copyQueue.offer(copy);
										synchronized (copyQueue) {
											copyQueue.notify();
										}
									}
									if (fullFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										fullFrameQueue.offer(src);
										synchronized (fullFrameQueue) {
											fullFrameQueue.notify();
										}
									}
									onFrameCaptured();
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
