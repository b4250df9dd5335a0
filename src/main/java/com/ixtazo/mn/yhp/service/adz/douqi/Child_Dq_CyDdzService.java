package com.ixtazo.mn.yhp.service.adz.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.ocr.ddz.reader.DdzClickThread;
import com.ixtazo.mn.yhp.ocr.ddz.reader.DdzDetectThread;
import com.ixtazo.mn.yhp.ocr.ddz.reader.DdzPlayThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

public class Child_Dq_CyDdzService extends B_DdzJdService {

	private boolean running = false;

	private Service hostService;

	private DdzDetectThread detectTask;
	private DdzPlayThread playTask;
	private DdzClickThread clickTask;
	boolean playStarted = false;

	class CaptureLoop implements Runnable {
		@Override
		public void run() {

			String name = Thread.currentThread().getName();

			while (running) {

				try {

					Thread.sleep(60);

					long start = System.currentTimeMillis();

					Bitmap bitmap = captureScaledScreen(612);
					if (bitmap == null) {

						continue;
					}

					// once the table layout is located, frames are cropped to the known regions
					if (layoutX != 0.0 && handTop != 0.0f) {
						if (!gameStarted) {
							if (playStarted) {
								playTask.setLandscape(false);
								playStarted = false;
							}

							if (waitQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap bwbitmap = bitmapCropper.crop(bitmap, handLeft, handTop, handWidth, handHeight);

								waitQueue.offer(bwbitmap);
								synchronized (waitQueue) {
									waitQueue.notify();
								}
							}
						} else if (!bottomCardsFound) {

							checkBottomCards();
							if (bottomQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap bwbitmap = bitmapCropper.crop(bitmap, bottomCardRect[0], bottomCardRect[1],
										bottomCardRect[2], bottomCardRect[3]);

								bottomQueue.offer(bwbitmap);
								synchronized (bottomQueue) {
									bottomQueue.notify();
								}

							}
							Log.e("", "找底牌");

						} else {

							if (bottomQueue.size() > 0) {
								bottomQueue.clear();
							}
							if (!playStarted) {
								playTask.setLandscape(true);
								new Thread(playTask).start();
								playStarted = true;
							}

							if (handQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap clonebitmap = bitmapCropper.crop(bitmap, handLeft, handTop, handWidth, handHeight);
								handQueue.offer(clonebitmap);
								synchronized (handQueue) {
									handQueue.notify();
								}

							}

							if (outCardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {

								outCardQueue.offer(bitmap);
								synchronized (outCardQueue) {
									outCardQueue.notify();
								}

							}

							checkEndOfRound();

						}

					} else {

						ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Dq_CyDdzService", "jj","jj",
								hostService);

						detectTask.configure(layoutX, layoutY, bottomAreaX, bottomAreaY, bottomCardRect,60, 1, 1);

						playTask.configure(layoutX, layoutY, leftOutX, leftOutY, leftOutWidth, selfOutX, selfOutY,
								rightOutX, rightOutY, selfOutWidth, outCardGap, 20, 70, 95, 115, 1);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initCapture(getApplicationContext());
		hostService = this;

		clickTask = new DdzClickThread(this, this);
		detectTask = new DdzDetectThread(this, this);
		playTask = new DdzPlayThread(this, this);

		int num = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + num);

	}

	public void setCapturing(boolean enabled) {

		if (enabled) {
			new Thread(new CaptureLoop(), "ocr").start();
		} else {
			reset();
		}

		detectTask.setLandscape(enabled);
		playTask.setLandscape(false);
		clickTask.setLandscape(enabled);
		if (enabled) {

			new Thread(detectTask).start();
			new Thread(clickTask).start();

		}
		waitQueue.clear();
		outCardQueue.clear();
		handQueue.clear();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
			running = true;
			Log.e("aaa", "aaa");

		} else {
			running = false;
			Log.e("aaa", "bbbbb");

		}
		setCapturing(running);
	}

}
