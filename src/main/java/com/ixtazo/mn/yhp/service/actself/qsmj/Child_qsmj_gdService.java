package com.ixtazo.mn.yhp.service.actself.qsmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_GdService;
import com.ixtazo.mn.yhp.card.layout.config.gd.CardBean;
import com.ixtazo.mn.yhp.card.layout.config.gd.CardLayoutConfig;
import com.ixtazo.mn.yhp.card.ocr2.OcrThread;
import com.ixtazo.mn.yhp.card.ocr2.OutAreaReader;
import com.ixtazo.mn.yhp.card.ocr2.SpReaderThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_qsmj_gdService extends B_GdService {
	private Service service;
	private CardBean cardBean;
	private SpReaderThread spReader;
	private OutAreaReader outAreaReader;
	private OcrThread ocrThread;
	private volatile boolean landscape = false;
	boolean outReaderStarted = false;
	private volatile Thread captureThread;
	private Thread spThread;
	private Thread ocrReaderThread;

	// Starts or stops the capture loop and the reader threads, then clears the frame queues
	public void setCapturing(boolean start) {
		if (start) {
			// The loop runs only while landscape is true and it is the current capture thread, so
			// the flag must be set before this call, as onConfigurationChanged does.
			captureThread = new Thread(new CaptureLoop(), "ocr");
			captureThread.start();
		}else{
			captureThread = null;
			resetGame();
		}
		spReader.setLandscape(start);
		// The out-area reader is stopped on both paths. The capture loop starts it later, and only
		// after the bottom cards have been handled.
		outAreaReader.setLandscape(false);
		ocrThread.setLandscape(start);
		if (start) {
			spThread = WorkerThreads.startUnlessAlive(spThread, spReader);
			ocrReaderThread = WorkerThreads.startUnlessAlive(ocrReaderThread, ocrThread);
		}
		// Queues are emptied after the readers are started or stopped, so frames from an earlier
		// session never reach them.
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String tag ;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscape) {
				return;
			}
			landscape = true;
			tag = "aaa";
		}else{
			landscape = false;
			tag = "bbbbb";
		}
		Log.e("aaa", tag);
		// Capture runs only in landscape. Turning to portrait stops it, and the loop ends at its
		// next check.
		setCapturing(landscape);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDisplay(getApplicationContext());
		service = this;
		cardBean = new CardBean();
		spReader = new SpReaderThread(this, this);
		outAreaReader = new OutAreaReader(this, this);
		ocrThread = new OcrThread(this,this);
		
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
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while (landscape && captureThread == Thread.currentThread()) {
				try {
					// A 50 ms pause between captures caps the loop at about 20 frames per second,
					// fewer once capture time is added.
					Thread.sleep(50);
					
					Bitmap src = captureBitmap(720);
					if (src != null) {
						// While the card bean's name differs, each frame only builds the layout
						// from its size and is not queued.
						if(!cardBean.getServiceName().equals("Child_qsmj_gdService")){
							CardLayoutConfig config = new CardLayoutConfig(src.getHeight(), src.getWidth(), "Child_qsmj_gdService");
							cardBean.applyConfig(config);
							spReader.setLayout(config);
							outAreaReader.applyConfig(config);
						}else{
							if (!isStarted) {
								// 截图准备
								if (outReaderStarted) {
									outAreaReader.setLandscape(false);
									outReaderStarted = false;
								}
								// At MAX_QUEUE_SIZE the frame is dropped rather than queued. The
								// notify wakes a reader waiting on the queue's monitor.
								if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueA.offer(src);
									synchronized (bitmapQueueA) {
										bitmapQueueA.notify();
									}
								}
							}else{
								//暂停到找底牌
								if(!isReady&&isStarted){
									clearPartialQueues();
									// The flag keeps clearPartialQueues to a single call per round.
									isReady = true;
								}
								else if(isReady&&isStarted){//提牌和看底牌
									bitmapQueueE.clear();
									if (!outReaderStarted) {
										outAreaReader.setLandscape(true);
										new Thread(outAreaReader).start();
										outReaderStarted = true;
									}
									// For the first 50 frames, a mutable copy also goes to
									// bitmapQueueH. Each queue is capped on its own, so one may take
									// the frame while the other drops it.
									if (remainingCards<50) {										
										Bitmap copy = src.copy(src.getConfig(), true);
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(src);
											synchronized (bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}
										if (bitmapQueueH.size()<BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(copy);
										}
										
									}else {
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(src);
											synchronized (bitmapQueueF) {
												bitmapQueueF.notify();
											}
										}
									}
									checkWin();
								}
							}
						}
					}
				} catch (Exception e) {
					// An exception skips only this frame; the loop goes on while landscape holds.
					e.printStackTrace();
				}
			}
			Log.i("", name + "截屏线程 stop");
		}
	}
}
