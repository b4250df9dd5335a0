package com.ixtazo.mn.yhp.service.acttl.hggame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.B_SrMkService;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 截屏服务：横屏时启动截屏线程，按牌局状态把截图分发到各识别队列
 */
public class Child_HggameMkService extends B_SrMkService{
	private CardBean frameState;
	private RecognizeThread frameWorker;
	private SpReaderThread recognizer;
	private ImageCropThread tracker;

	private Service service;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread workerThread;
	public void setActive(boolean status) {
		boolean flag = status;
		if(flag) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		this.recognizer.setLandscape(flag);
		this.tracker.setLandscape(false);
		this.frameWorker.setLandscape(flag);
		if(flag) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, this.recognizer);
			workerThread = WorkerThreads.startUnlessAlive(workerThread, this.frameWorker);
		}
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(this.running) {
				return;
			}
			this.running = true;
			Log.e("aaa", "aaa");
		} else {
			this.running = false;
			Log.e("aaa", "bbbbb");
		}
		setActive(this.running);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(this.getApplicationContext());
		service = this;
		this.frameWorker = new RecognizeThread(this, this);
		this.recognizer = new SpReaderThread(this, this);
		this.tracker = new ImageCropThread(this, this);
		int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);
		this.frameState = new CardBean();
	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			setActive(false);
		}
		super.onDestroy();
	}
	boolean tracking = false;
	class CaptureLoop implements Runnable {

		@Override
		public void run() {
			String tname = Thread.currentThread().getName();

			while (running) {
				try {
					Thread.sleep(45);
					long startMs = System.currentTimeMillis();
					Bitmap bitmap = captureBitmap(Configuration.ORIENTATION_LANDSCAPE == 2 ? 720 : 720);
					if(bitmap == null) continue;
					if(!frameState.getServiceName().equals("Child_HggameMkService")){
						TableLayoutConfig snapshotdata = new TableLayoutConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_HggameMkService");
						frameState.copyFrom(snapshotdata);
						recognizer.updateScreenInfo(snapshotdata);
						tracker.updateScreenInfo(snapshotdata);
						Logger.writeLog("Imgw=" + bitmap.getWidth() + ",ImgH= " + bitmap.getHeight());
					}else if(!isStarted) { //未开始
						if(tracking) {
							tracker.setLandscape(false);
							tracking = false;
						}
						Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), true);
						if (bitmapQueueA.size() < 20) {
							bitmapQueueA.offer(bitmap);
							synchronized (bitmapQueueA) {
								bitmapQueueA.notify();
							}
						}
						if (bitmapQueueC.size() < 20) {
							bitmapQueueC.offer(bitmapCopy);
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
					}
					else if(!isReady) { // 准备 到 发牌 中间状态
						clearPartialQueues();
						if(isBusy){ //发牌中
							isReady = true;
						}else {
							if (bitmapQueueC.size() < 20) {
								bitmapQueueC.offer(bitmap);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
						}
						Log.e("cc", "度底牌");
					}
					else if(isBusy && isStarted) {  //已发牌
						//查询出牌
						bitmapQueueC.clear();
						if(!tracking) {
							tracker.setLandscape(true);
							new Thread(tracker).start();
							tracking = true;
						}
						if (remainingCards < totalCards) {
							//查出剩余牌数
							Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), true);

							if (bitmapQueueF.size() < 20) {
								bitmapQueueF.offer(bitmap);
								synchronized (bitmapQueueF) {
									bitmapQueueF.notify();
								}
							}

							if (bitmapQueueH.size() < 20) {
								bitmapQueueH.offer(bitmapCopy);
								synchronized (bitmapQueueH) {
									bitmapQueueH.notify();
								}
							}
							//查询剩余牌
							checkWin();
						}else{
							if (bitmapQueueF.size() < 10) {
								bitmapQueueF.offer(bitmap);
								synchronized (bitmapQueueF) {
									bitmapQueueF.notify();
								}
							}
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			Log.i("", tname + "截屏线程 stop");
		}

	}

}
