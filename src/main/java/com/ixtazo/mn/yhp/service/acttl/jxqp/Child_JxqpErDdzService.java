/*
 * Runs a 50 ms screen-capture loop for a card-game service while the device is landscape and
 * routes each frame into capped queues by hand and round state. The recognizer, scanner and
 * dispatcher workers read those queues. It captures with argument 0 and keeps its own run state in
 * capturing27. While ratioX or offsetX is zero, each frame is used only to compute the layout,
 * which is then copied into the recognizer and scanner. onCreate must build the workers before
 * orientation changes reach setCapturing, which starts the loop and workers or resets the game.
 */
package com.ixtazo.mn.yhp.service.acttl.jxqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_JxqpErDdzService extends BaseDdzService {

	class JxqpErDdzCaptureLoop implements Runnable {

		@Override
		public void run() {
			String currentThreadName = Thread.currentThread().getName();
			// The loop runs while capturing27 holds and checks it only between passes. Exceptions
			// are printed and capture keeps going.
			while(capturing27){
				try {
					Thread.sleep(50);
					long now = System.currentTimeMillis();
					// 获取截屏数据缓冲
					Bitmap SCR = captureScreen(0);
					if (SCR != null) {
						// A zero in either field means the layout is not set yet. The frame is
						// used for layout and skipped, and this repeats on each frame until both
						// fields are non-zero.
						if(ratioX == 0 ||  offsetX == 0){//初始化 or 变化后再次初始化
							ServiceLayoutAdjuster.adjustLayout(SCR,"Child_JxqpErDdzService","jj","jj",hostService);
							recognizer.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, sampleStartX, sampleStartY, floatParams);
							scanner.setParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
							continue;
						}
						int h = SCR.getHeight();
						// When no hand is active, a running scanner is turned off once and frames
						// go to frameQueue1, up to BitmapHelper.MAX_QUEUE_SIZE, each followed by a
						// notify on that queue.
						if (!handActive) {// 未开始
							if(ocrActive)
							{
								scanner.setLandscape(false);
								ocrActive=false;
							}
							if (frameQueue1.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								frameQueue1.offer(SCR);
								synchronized (frameQueue1) {
									frameQueue1.notify();
								}
							}
						} else {
							// handActive is already true in this branch, so only missing round
							// data keeps frames in frameQueue5.
							if(!bottomCardsReady){//等待一轮牌信息初始化
								// clearQueuesPartial runs on every frame while round data is
								// missing. Frames queue in frameQueue5, where a reader waiting on
								// it is woken.
								clearQueuesPartial();
								if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									frameQueue5.offer(SCR);
									synchronized (frameQueue5) {
										frameQueue5.notify();
									}
								}
							}
							else if(bottomCardsReady && handActive){//进行中
								// The scanner thread starts once per active round. It starts again
								// only after the not-started branch clears ocrActive.
								if(!ocrActive)
								{
									scanner.setLandscape(true);
									new Thread(scanner).start();
									ocrActive=true;
								}
								// The mutable copy goes to frameQueue8, so the readers of
								// frameQueue6 and frameQueue8 never hold the same Bitmap.
								Bitmap CardsNomberCutBitmap = SCR.copy(SCR.getConfig(),true);
								if (frameQueue6.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									frameQueue6.offer(SCR);
									synchronized (frameQueue6) {
										frameQueue6.notify();
									}
								}
								// No notify follows this offer, so a consumer waiting on
								// frameQueue8 is not woken by it.
								if (frameQueue8.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									frameQueue8.offer(CardsNomberCutBitmap);
								}
								// checkRoundEnd is called after each frame of a running round,
								// even when both queues were full and the frame was dropped.
								checkRoundEnd();
							}

						}
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			Log.i("",currentThreadName+"截屏线程 stop"); 
		}
	}
	
	//识屏/识别线程
	private SpReadThread recognizer;
	//可见牌扫描线程
	private PlayedCardsReader scanner;
	//活动服务
	private Service hostService = this;
	
	//识屏线程
	private OcrThread frameDispatcher;
	private volatile boolean capturing27 = false;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread frameDispatcherThread;

	/**
	 * A true value starts the capture loop and both worker threads through WorkerThreads, keeping
	 * the returned threads. A false value resets the game. The scanner is always turned off here
	 * and is restarted by the loop, and the three main frame queues are emptied.
	 */
	public void setCapturing(boolean capt) {
		if(capt){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new JxqpErDdzCaptureLoop(),"ocr");
		}else{
			resetGame();
		}
		recognizer.setLandscape(capt);
		scanner.setLandscape(false);
		frameDispatcher.setLandscape(capt);

		if(capt) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			frameDispatcherThread = WorkerThreads.startUnlessAlive(frameDispatcherThread, frameDispatcher);
		}
		frameQueue1.clear();
		frameQueue6.clear();
		frameQueue8.clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		String debugMessage = "aaa";
		// Returning here stops a repeated landscape event from starting a second capture loop. Any
		// orientation other than landscape turns capture off.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && capturing27) return;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) capturing27 = true;
		else {
			debugMessage = "bbbbb";
			capturing27 = false;
		}
		Log.e("aaa", debugMessage);
		setCapturing(capturing27);
	}


	//是否启动ocr
	boolean ocrActive = false;
	/**
	 * The three workers are built here, before any orientation change can reach setCapturing,
	 * which calls them directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		frameDispatcher = new OcrThread(this,this);
		recognizer = new SpReadThread(this,this);
		scanner = new PlayedCardsReader(this,this);
		
		int maxAvailable = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + maxAvailable);
	}

	@Override
	public void onDestroy() {
		// When capture is on, the flag is cleared first so the loop ends, and the game is then
		// reset. Otherwise only the superclass cleanup runs.
		if (capturing27) {
			capturing27 = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
}
