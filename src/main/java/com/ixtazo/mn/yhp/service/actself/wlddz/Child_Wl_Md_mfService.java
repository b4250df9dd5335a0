/*
 * Captures frames in landscape and routes them to recognizer workers through inherited queues A,
 * C, F and H. setRunning(true) replaces captureThread with a new thread. A loop keeps running only
 * while it is the thread stored there, so older loops exit. The phases are similar to the plain
 * variant, but when the game is started and not busy, frames are queued to C (up to 20) after
 * onOpponentHidden. When busy, C is cleared and frames go to F and H. onCreate must run first,
 * because the workers and frameInfo are built there.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_Md_MFService;
import com.ixtazo.mn.yhp.h.h.popspread.PopSpReadTask;
import com.ixtazo.mn.yhp.vision.siren.reader.OcrThread;
import com.ixtazo.mn.yhp.crop.OutCardReader;
import com.ixtazo.mn.yhp.card.layout.config.md.CardBeanMd;
import com.ixtazo.mn.yhp.card.layout.config.md.CardLayoutMd;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_Md_mfService extends B_Md_MFService {
	private  Service service;
	private volatile boolean landscape=false;
	/**
	 * Volatile because setRunning writes it on the main thread and each capture loop compares
	 * itself against it every iteration.
	 */
	private volatile Thread captureThread;
	private Thread detectorThread;
	private Thread taskThread;
	private PopSpReadTask detector;
    private OcrThread taskWorker;
    private OutCardReader ocrWorker;
    private CardBeanMd frameInfo;

	public Child_Wl_Md_mfService() {

	}
   

    
    public void setRunning(boolean running) {
		if (running){
			// The thread is stored before start(), so the new loop sees itself in captureThread on
			// its first check and does not exit at once.
			captureThread = new Thread(new CaptureLoop(), "ocr");
			captureThread.start(); // 启动线程
		}else{
			// Nulling it makes every running loop fail the identity check and stop.
			captureThread = null;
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
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (landscape && Thread.currentThread() == captureThread) {
				try {
					Thread.sleep(50);
					Bitmap bitmap = captureBitmap(720);
					if (bitmap == null) {
						continue;
					}
					// frame layout belongs to another service: rebuild it for this one
					if (!frameInfo.getServiceName().equals("Child_Wl_Md_mfService")) {
						CardLayoutMd frameInfo1 = new CardLayoutMd(bitmap.getHeight(), bitmap.getWidth(), "Child_Wl_Md_mfService");
						frameInfo.applyConfig(frameInfo1);
						detector.applyVirParams(frameInfo1);
						ocrWorker.applyConfig(frameInfo1);
						continue;
					}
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
						
						// When not busy, after onOpponentHidden the raw frame also goes to queue
						// C, which has a larger limit of 20, and then the rest of the loop is
						// skipped.
						if (!isBusy) {
							onOpponentHidden();
							if (bitmapQueueC.size() < 20) {
								bitmapQueueC.offer(bitmap);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
							continue;
						} 
						

						// Once busy, C is emptied so that frames left over from the idle phase are
						// not consumed.
						bitmapQueueC.clear();
						if (!ocrStarted) {
							ocrWorker.setLandscape(true);
							new Thread(ocrWorker).start();
							ocrStarted = true;
						}
						// The copy is taken before the original goes to F, so queue H receives its
						// own mutable bitmap.
						Bitmap manipulated= bitmap.copy(bitmap.getConfig(), true);
						if (bitmapQueueF.size() < 10) { // 最大的截图队列个数
							bitmapQueueF.offer(bitmap);
							synchronized (bitmapQueueF) {
								bitmapQueueF.notify();
							}
							
						} 
						
					
						// Out-card frames and the end check stop once cardsLeft reaches
						// timeoutSeconds.
						if(cardsLeft < timeoutSeconds){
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
        // Display setup and the workers must exist before onConfigurationChanged can call
        // setRunning.
        initDisplay(getApplicationContext());
        service=this;
        taskWorker = new OcrThread(this, this);
        detector = new PopSpReadTask(this,this);
        ocrWorker = new OutCardReader(this,this);
        int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);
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
        super.onConfigurationChanged(newConfig);
		// A repeated landscape event is ignored while capture runs; any other orientation stops
		// it.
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
