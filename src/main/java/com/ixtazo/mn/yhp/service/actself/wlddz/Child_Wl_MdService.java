/*
 * Captures 720-argument frames in landscape and routes them to recognizer workers through
 * inherited queues A, F and H. Each call to setRunning(true) starts a new capture thread. A
 * generation counter retires older loops so that only the newest one runs. Each loop first
 * rebuilds the frame layout for this service when frameInfo names another service. It then queues
 * frames by game phase: raw frames to A before start, and both raw and copied frames to F and H
 * while busy. onCreate builds the workers and frameInfo that setRunning and the loop rely on.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_MdService;
import com.ixtazo.mn.yhp.vision.siren.reader.OcrThread;
import com.ixtazo.mn.yhp.crop.OutCardReader;
import com.ixtazo.mn.yhp.crop.SpReadTask;
import com.ixtazo.mn.yhp.card.layout.config.md.CardBeanMd;
import com.ixtazo.mn.yhp.card.layout.config.md.CardLayoutMd;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_MdService extends B_MdService {
	private  Service service;
	private volatile boolean landscape=false;
	/**
	 * Each new CaptureLoop increments this counter, and a loop runs only while its own number
	 * matches. For example, the first loop gets gen 1; a later setRunning(true) creates gen 2, so
	 * loop 1 sees 1 != 2 and exits after its current sleep.
	 */
	private volatile int captureGen;
	private Thread detectorThread;
	private Thread taskThread;
	private SpReadTask detector;
    private OcrThread taskWorker;
    private OutCardReader ocrWorker;
    private CardBeanMd frameInfo;
	public Child_Wl_MdService() {

	}
   

    
    /**
     * A fresh capture thread is started on every call; the generation check makes earlier loops
     * stop instead of running alongside it.
     */
    public void setRunning(boolean running) {
		if (running){
			new Thread(new CaptureLoop(), "ocr").start(); // 启动线程
		}else{
			resetGame();
		}
		detector.setLandscape(running);
		ocrWorker.setLandscape(false);
		taskWorker.setLandscape(running);
		if (running) {
			detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
			taskThread = WorkerThreads.startUnlessAlive(taskThread, taskWorker);
		}
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
    }
    boolean ocrStarted=false;
    class CaptureLoop implements Runnable {
		/**
		 * The field initializer runs when the loop is constructed in setRunning, on the calling
		 * thread, before the capture thread starts.
		 */
		private final int gen = ++captureGen;
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (landscape && gen == captureGen) {
				try {
					Thread.sleep(50);
					Bitmap bitmap = captureBitmap(720);
					if (bitmap == null) {
						continue;
					}
					// frame layout belongs to another service: rebuild it for this one
					if (!frameInfo.getServiceName().equals("Child_Wl_MdService")) {
						CardLayoutMd frameInfo1 = new CardLayoutMd(bitmap.getHeight(), bitmap.getWidth(), "Child_Wl_MdService");
						frameInfo.applyConfig(frameInfo1);
						detector.applyVirParams(frameInfo1);
						ocrWorker.applyConfig(frameInfo1);
						continue;
					}
					// Before the game starts, the OCR worker is switched off once and raw frames
					// go to queue A, up to 10.
					if (!isStarted) {
						if (ocrStarted) {
							ocrWorker.setLandscape(false);
							ocrStarted = false;
						}
						if (bitmapQueueA.size() < 10) { // 最大的截图队列个数
							bitmapQueueA.offer(bitmap);
							synchronized (bitmapQueueA) {
								bitmapQueueA.notify();
							}
						}
					} else {
						// When not busy, onOpponentHidden runs and the frame is discarded.
						if (!isBusy) {
							onOpponentHidden();
							continue;
						} 
						
						// Queue C is emptied on every busy frame, so nothing accumulates there in
						// this phase.
						bitmapQueueC.clear();
						if (!ocrStarted) {
							ocrWorker.setLandscape(true);
							new Thread(ocrWorker).start();
							ocrStarted = true;
						}
						// The mutable copy is made before the original is queued to F, so the
						// out-card queue H holds a separate bitmap from the one F's consumer
						// reads.
						Bitmap manipulated= bitmap.copy(bitmap.getConfig(), true);
						if (bitmapQueueF.size() < 10) { // 最大的截图队列个数
							bitmapQueueF.offer(bitmap);
							synchronized (bitmapQueueF) {
								bitmapQueueF.notify();
							}
						} 
						// Out-card frames and the win check stop once cardsRemaining reaches
						// handHeight.
						if(cardsRemaining < handHeight){
							if (bitmapQueueH.size() < 10) {
								bitmapQueueH.offer(manipulated);
							}
							checkWin();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("",threadName+"截屏线程 stop");
		}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service=this;
        taskWorker = new OcrThread(this, this);
        detector = new SpReadTask(this,this);
        ocrWorker = new OutCardReader(this,this);
        int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);
		// Built here so the loop's first service-name check has an object to query.
		frameInfo = new CardBeanMd();
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setRunning(false);
        }
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Same toggle as the other services: repeated landscape events are ignored, and other
        // orientations stop capture.
        super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//切换到横屏
			if (landscape) {
				return;
			}
			landscape=true;
		}else{
			landscape=false;
		}
		Log.e("aaa", landscape?"aaa":"bbbbb");
		setRunning(landscape);
    }
 
}
