package com.ixtazo.mn.yhp.service.actself.nbgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.parents.now.sk.BaseSkService;
import com.ixtazo.mn.yhp.thread.crop.HandRecognizeThread;
import com.ixtazo.mn.yhp.thread.crop.OutReadThread;
import com.ixtazo.mn.yhp.thread.crop.SpCardScanner;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * This service captures every 48 ms while the screen is landscape, using its own queue names and
 * the gameStarted, dealtFlag and popPending flags.
 */
public class Child_NbMkService extends BaseSkService {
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
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new NbCaptureLoop(), "ocr");
		} else {
			resetGame();
		}

		worker.setLandscape(capturing);
		// sender stays off here and is started by the capture loop only after dealing.
		sender.setLandscape(false);
		recognizer.setLandscape(capturing);

		if (capturing) {
			workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		}

		// pendingQueue is not cleared here. It is emptied later by the capture loop once
		// popPending and gameStarted are set.
		clearBitmaps.clear();
		queueF.clear();
		queueH.clear();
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

	class NbCaptureLoop implements Runnable {
		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadName = currentThread.getName();
			while (capturing) {
				try {
					Thread.sleep(48);
					long begin = System.currentTimeMillis();

					Bitmap startbp = captureBitmap(720);// 取截屏图

					if (startbp != null) {
						if (!processorId.getServiceName().equals("Child_NbMkService")) {
							// This branch runs while processorId's service name differs from this
							// class. The frame is used for layout only.
							TableLayoutConfig configt = new TableLayoutConfig(startbp.getHeight(), startbp.getWidth(), "Child_NbMkService");
							processorId.copyFrom(configt);
							// 重置 各识别worker
							worker.applyScreenConfig(configt);
							sender.loadConfig(configt);
						} else {
							if (!gameStarted)
							{
								if (ocrStarted) {
									sender.setLandscape(false);
									ocrStarted = false;
								}
								// Before the game starts, each frame goes to clearBitmaps and a
								// separate copy goes to pendingQueue, so the two queues never
								// share a Bitmap.
								Bitmap frameCopy = startbp.copy(startbp.getConfig(), true);
								// Queues are capped at 20, and frames beyond the cap are dropped.
								if (clearBitmaps.size() < 20) {
									clearBitmaps.offer(startbp);
									synchronized (clearBitmaps)
									{
										clearBitmaps.notify();
									}
								}

								if (pendingQueue.size() < 20) {
									pendingQueue.offer(frameCopy);
									synchronized (pendingQueue)
									{
										pendingQueue.notify();
									}
								}
							} else if (!dealtFlag)// 测底牌
							{
								clearBitmapQueues();

								// pendingQueue is fed until popPending turns true. That frame then
								// only sets dealtFlag and is dropped.
								if (!popPending) {
									if (pendingQueue.size() < 20) {
										pendingQueue.offer(startbp);
										synchronized (pendingQueue)
										{
											pendingQueue.notify();
										}
									}

								} else {
									dealtFlag = true;
								}
								Log.e("cc", "度底牌");
							} else if (popPending && gameStarted)
							{
								// pendingQueue is emptied on every pass after dealing so it no
								// longer fills up.
								pendingQueue.clear();

								if (!ocrStarted) {
									sender.setLandscape(true);
									new Thread(sender).start();
									ocrStarted = true;
								}

								// Below 30 remaining cards, queueH also gets its own copy and
								// the end check runs. Otherwise only queueF is fed.
								if (cardsLeft < 30) {

									Bitmap frameCopy = startbp.copy(startbp.getConfig(), true);
									if (queueF.size() < 20) {
										queueF.offer(startbp);
										synchronized (queueF)
										{
											queueF.notify();
										}

									}

									if (queueH.size() < 20) {
										queueH.offer(frameCopy);
										synchronized (queueH)
										{
											queueH.notify();
										}
									}

									checkGameEnd();

								} else {
									if (queueF.size() < 20) {
										queueF.offer(startbp);
										synchronized (queueF)
										{
											queueF.notify();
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
