package com.ixtazo.mn.yhp.service.acttl.hlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.capture.CardRegionReader;
import com.ixtazo.mn.yhp.capture.PlayedCardReader;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.game.GameController;
import com.ixtazo.mn.yhp.service.parents.xins.Ddz.DdzCardTrackerService;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures frames while the device is landscape and routes each frame into one of several queues
 * according to game state; the reader threads consume those queues.
 */
public class Child_HlmjDdzSirenService extends DdzCardTrackerService {

	//截屏线程
	class HlmjDdzCaptureLoop implements Runnable {

		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			// capturing is cleared by onConfigurationChanged, so the loop exits after the frame it
			// is working on.
			while(capturing && Thread.currentThread() == captureThread){
				try {
					Thread.sleep(55);
					long now = System.currentTimeMillis();
					// 获取截屏数据缓冲
					Bitmap screenShot = captureScreen(720);
					if (screenShot != null) {
						// If the layout bean was last set up for another service, rebuild the
						// layout from this frame's size and push it to both readers. The frame is
						// then skipped so that no frame is queued under a stale layout.
						if(!layoutBean.getServiceName().equals("Child_HlmjDdzSirenService")) {
							TableLayoutConfig tableLayoutConfig = new TableLayoutConfig(screenShot.getHeight(),screenShot.getWidth(),"Child_HlmjDdzSirenService");
							layoutBean.copyFrom(tableLayoutConfig);
							sirenRecognizer.applyConfig(tableLayoutConfig);
							sirenScanner.applyConfig(tableLayoutConfig);
							continue;
						}
						// Outside a hand the scanner is switched off once and frames go to
						// bitmapQueueA. Frames beyond MAX_QUEUE_SIZE are dropped, not queued.
						if(!roundActive) {//未开始
							if(ocrActive) {
								sirenScanner.setLandscape(false);
								ocrActive = false;
							}
							if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueA.offer(screenShot);
							}
						}
						else{

							if(bottomCardsReady || !roundActive) {
								if(bottomCardsReady && roundActive){//复杂定位 开始
									bitmapQueueC.clear();
									//识屏线程
									if(!ocrActive){
										sirenScanner.setLandscape(true);
										new Thread(sirenScanner).start();
										ocrActive = true;
									}
									// The copy feeds a second queue so its consumer never shares a
									// Bitmap instance with the consumer of bitmapQueueF.
									Bitmap screenShotAppend= screenShot.copy(screenShot.getConfig(), true);
									if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueF.offer(screenShot);
									}
									if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueG.offer(screenShotAppend);
									}
									checkWin();
								}
							}
							else{//开局未结束 等待一局开始/等待轮数信息初始化
								clearPartialQueues();
								// 检测画面中部颜色
								if (cardMatcher.isColorMatch(9408399,
										screenShot.getPixel(screenShot.getWidth() / 2, (int) (screenShot.getHeight() / 1.7)), 30)) {
									onRoundBegin(true);
									continue;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueC.offer(screenShot);
								}
							}
						}
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			Log.i("",threadName+"截屏线程 stop");
		}
	}

	//识屏/识别线程
	private CardRegionReader sirenRecognizer;
	//可见牌扫描线程
	private PlayedCardReader sirenScanner;
	//活动服务
	private Service hostService = this;
	//识屏线程
	private RecognizeThread frameDispatcher;
	//是否启动ocr
	boolean ocrActive = false;
	private CardBean layoutBean;
	private GameController gameController;
	private volatile boolean capturing = false;
	private volatile Thread captureThread;
	private Thread recognizerThread;
	private Thread dispatcherThread;

	/**
	 * Each true call starts a new capture loop, which replaces any earlier one, and starts the
	 * recognizer and dispatcher threads unless they are still running; false
	 * resets the game. The scanner is always switched off here and the capture loop restarts it
	 * once a hand is ready. Queues are emptied either way.
	 */
	public void setCapturing(boolean capturing) {
		if(capturing){
			captureThread = new Thread(new HlmjDdzCaptureLoop(),"ocr");
			captureThread.start();
		}else{
			resetGame();
		}
		sirenRecognizer.setIsLandscape(capturing);
		sirenScanner.setLandscape(false);
		this.frameDispatcher.setLandscape(capturing);

		if(capturing) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, sirenRecognizer);
			dispatcherThread = WorkerThreads.startUnlessAlive(dispatcherThread, frameDispatcher);
		}
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		String debugMessage = "aaa";
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (capturing) {
				return;
			}
			capturing = true;
		} else {
			debugMessage = "bbbbb";
			capturing = false;
		}
		Log.e("aaa", debugMessage);
		setCapturing(capturing);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());

		frameDispatcher = new RecognizeThread(this,this);
		sirenRecognizer = new CardRegionReader(this,this);
		sirenScanner = new PlayedCardReader(this,this);

		int maxAvailable = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + maxAvailable);
		layoutBean = new CardBean();
		gameController = new GameController();
	}

	@Override
	public void onDestroy() {
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
}
