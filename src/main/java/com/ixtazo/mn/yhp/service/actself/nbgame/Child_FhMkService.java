package com.ixtazo.mn.yhp.service.actself.nbgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_SrMkService;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.crop.HandRecognizeThread;
import com.ixtazo.mn.yhp.thread.crop.OutReadThread;
import com.ixtazo.mn.yhp.thread.crop.SpCardScanner;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * This service captures a frame every 45 ms while the screen is landscape and feeds the queues
 * according to the isStarted, isReady and isBusy flags.
 */
public class Child_FhMkService extends B_SrMkService {
	private volatile boolean capturing = false;
	private Thread captureThread;
	private Thread workerThread;
	private Thread recognizerThread;
	boolean ocrStarted = false;
	private CardBean processorId;
	private Service service;

	private HandRecognizeThread recognizer;
	private SpCardScanner worker;
	private OutReadThread sender;

	public void setCapturing(boolean capturing) {
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new MkCaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		worker.setLandscape(capturing);
		// sender stays off here and is started by the capture loop only in the busy phase.
		sender.setLandscape(false);
		recognizer.setLandscape(capturing);

		if (capturing) {
			workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		}

		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		String logMsg;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (capturing) {
				return;
			}
			capturing = true;
			logMsg = "aaa";
		} else {
			capturing = false;
			logMsg = "bbbbb";
		}

		Log.e("aaa", logMsg);
		setCapturing(capturing);
	}

	@Override
	public void onDestroy() {
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(getApplicationContext());
		service = this;
		
		recognizer = new HandRecognizeThread(this, this);
		worker = new SpCardScanner(this, this);
		sender = new OutReadThread(this, this);

		int processors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + processors);

		processorId = new CardBean();
	}

	/**
	 * 说明：自定义各个线程，让其独立工作
	 */
	class MkCaptureLoop implements Runnable {
		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadName = currentThread.getName();
			while (capturing) {
				try {
					Thread.sleep(45);
					long begin = System.currentTimeMillis();

					Bitmap startbp = captureBitmap(0);// 取截屏图

					if (startbp != null) {
						// Every later stage, including the layout, works on this scaled frame
						// rather than the raw capture.
						Bitmap startbp2 = BitmapHelper.scaleBitmap(startbp, BitmapHelper.getScaleHeight(startbp, 720));

						// 根据分辨率重置坐标
						if (!processorId.getServiceName().equals("Child_FhMkService")) {
							// This branch runs while processorId's service name differs from this
							// class. The frame used here only sets up the layout and is not
							// queued.
							TableLayoutConfig configt = new TableLayoutConfig(startbp2.getHeight(), startbp2.getWidth(), "Child_FhMkService");
							processorId.copyFrom(configt);
							// 重置 各识别worker
							worker.applyScreenConfig(configt);
							sender.loadConfig(configt);
						} else {

							if (!isStarted)
							{
								if (ocrStarted) {
									sender.setLandscape(false);
									ocrStarted = false;
								}
								Bitmap frameCopy = startbp2.copy(startbp2.getConfig(), true);
								// Queues are capped at 20, and frames beyond the cap are dropped.
								if (bitmapQueueA.size() < 20) {
									bitmapQueueA.offer(startbp2);
									synchronized (bitmapQueueA)
									{
										bitmapQueueA.notify();
									}
								}
							} else if (!isReady)// 测底牌
							{
								// Frames go to C until isBusy turns true. That frame then only
								// sets isReady and is dropped.
								clearPartialQueues();
								if (!isBusy)
								{
									if (bitmapQueueC.size() < 20) {
										bitmapQueueC.offer(startbp2);
										synchronized (bitmapQueueC)
										{
											bitmapQueueC.notify();
										}
									}
								} else {
									isReady = true;
								}
								Log.e("cc", "度底牌");
							} else if (isBusy && isStarted)
							{
								bitmapQueueC.clear();

								if (!ocrStarted) {
									sender.setLandscape(true);
									new Thread(sender).start();
									ocrStarted = true;
								}

								int nowcs = remainingCards;

								// Below 30 remaining cards, H also gets a frame and the win check
								// runs. Otherwise only F is fed.
								if (nowcs < 30) {
										// H gets its own mutable copy, so H and F never hold the
										// same Bitmap.
										Bitmap frameCopy = startbp2.copy(startbp2.getConfig(), true);
										if (bitmapQueueF.size() < 20) {
											bitmapQueueF.offer(startbp2);
											synchronized (bitmapQueueF)
											{
												bitmapQueueF.notify();
											}

										}

										if (bitmapQueueH.size() < 20) {
											bitmapQueueH.offer(frameCopy);
											synchronized (bitmapQueueH)
											{
												bitmapQueueH.notify();
											}
										}

										checkWin();
								} else {
									if (bitmapQueueF.size() < 20) {
										bitmapQueueF.offer(startbp2);
										synchronized (bitmapQueueF)
										{
											bitmapQueueF.notify();
										}
									}
								}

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


}
