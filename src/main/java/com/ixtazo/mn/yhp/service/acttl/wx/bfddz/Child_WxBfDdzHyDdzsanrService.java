/*
 * Drives a screen-capture loop that runs while the device is in landscape. Each captured frame
 * goes to one recognition queue according to the hand state inherited from BaseDdzService.
 * onConfigurationChanged sets the volatile capturing flag and then calls setCapturing, which
 * starts the capture loop and two long-lived reader threads. The third reader, ocrTaskB, is
 * started by the loop itself once the bottom cards are ready. The readers built in onCreate must
 * exist before any setCapturing call, because setCapturing dereferences all three.
 */
package com.ixtazo.mn.yhp.service.acttl.wx.bfddz;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 横屏时启动截屏循环，按牌局状态把截图分发到各识别队列；竖屏时停止。
 */
public class Child_WxBfDdzHyDdzsanrService extends BaseDdzService {

    private PlayedCardsReader ocrTaskB;
    private OcrThread ocrTaskA;
    private SpReadThread ocrThread;
    private Service service;
    private volatile boolean capturing = false;
    
    /**
     * Records whether ocrTaskB has a thread for the current hand; only the capture thread reads or
     * writes it, so the loop starts ocrTaskB at most once per hand.
     */
    boolean ocrRunning = false;
    private Thread captureThread;
    private Thread ocrWorker;
    private Thread ocrTaskAThread;


    public Child_WxBfDdzHyDdzsanrService() {
    }

    /**
     * The parameter shadows the field and is never written back, so callers must set the capturing
     * field first; the capture loop keeps running only while that field reads true. Turning off
     * resets the game and passes false to each reader's setLandscape without starting threads, and
     * the three queues are cleared on both transitions.
     */
    public void setCapturing(boolean capturing) {

        if (capturing) {
        	captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        } else {
        	resetGame();
        }
        
        ocrThread.setLandscape(capturing);
        // ocrTaskB is switched off on every call here; only the capture loop switches it on, once
        // the bottom cards are ready.
        ocrTaskB.setLandscape(false);
        ocrTaskA.setLandscape(capturing);
        
        if (capturing) {
            ocrWorker = WorkerThreads.startUnlessAlive(ocrWorker, ocrThread);
            ocrTaskAThread = WorkerThreads.startUnlessAlive(ocrTaskAThread, ocrTaskA);
        }
        
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
        
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage= "aaa";
        
        // A landscape event while capture is already on returns early, so repeated landscape
        // events neither restart threads nor clear queues; any other orientation turns capture
        // off.
        if  ( newConfig.orientation ==    Configuration.ORIENTATION_LANDSCAPE  ) {//横屏
        	if(capturing) {
        		return;
        	}
        	capturing=true;
        }
        else{
        	capturing=false;
        	debugMessage="bbbbb";
          }
        Log.e("aaa", debugMessage );
        
        setCapturing(capturing);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        
        // 创建三个线程实例
        ocrTaskA = new OcrThread(this,this);
        
        ocrThread = new SpReadThread(this,this);
       
        
        ocrTaskB = new PlayedCardsReader(this,this);
        
        
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
    	// Clearing the flag before setCapturing(false) lets the capture loop leave its while check
    	// on the next pass; nothing happens if capture was never on.
    	if (capturing) {
    		capturing = false;
    		setCapturing(false);
    	}
    	super.onDestroy();
    }

    /**
     * Sleeps 45 ms before each capture, so frames arrive at most about every 45 ms plus capture
     * time. A null bitmap or any exception skips to the next pass without ending the loop.
     */
    class CaptureLoop implements Runnable{
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while (capturing) {
				try {
					Thread.sleep(45);
					long start = System.currentTimeMillis();
					Bitmap bitmap = captureScreen(576);
                    if (bitmap == null) {
                        continue;
                    }
					// 布局参数未就绪时，先调整布局并把参数下发给识别线程
					if (ratioX == 0 || offsetX == 0) {
						com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster.adjustLayout(bitmap, "Child_WxBfDdzHyDdzsanrService","jj","jj",service);
						ocrThread.configure(
								ratioX, ratioY, offsetX, offsetY,
								regionWidth, regionHeight,
								paddingX,
								sampleOffsetA, sampleOffsetB,sampleOffsetE,sampleOffsetF, sampleOffsetC, sampleOffsetD,sampleOffsetG,
								sampleStartX, sampleStartY,
								floatParams);
						ocrTaskB.setParams(
								ratioX, ratioY, offsetX, offsetY,
								regionWidth, regionHeight,
								paddingX,
								sampleOffsetA, sampleOffsetB,sampleOffsetE,sampleOffsetF, sampleOffsetC, sampleOffsetD,sampleOffsetG,
								intParams);

						// The frame used to adjust the layout is not queued; routing starts with
						// the next frame once ratioX and offsetX are non-zero.
						continue;
					}

					// Outside an active hand, a running ocrTaskB is told to stop and ocrRunning is
					// cleared so the next hand starts it again; frames go to frameQueue1.
					if (!handActive) {
						if (ocrRunning) {
							ocrTaskB.setLandscape(false);
							ocrRunning = false;
						}

						// Bounded by MAX_QUEUE_SIZE: a full queue drops the frame instead of stalling
						// capture. notify must hold the queue's monitor to wake a waiting
						// consumer.
						if (frameQueue1.size() < MAX_QUEUE_SIZE) {
							frameQueue1.offer(bitmap);
							synchronized(frameQueue1) {
								frameQueue1.notify();
							}
						}
						continue;
					}

					// Hand active but bottom cards not yet read: the partial queues are cleared
					// and frames go only to frameQueue5.
					if (!bottomCardsReady && handActive) {
						clearQueuesPartial();
						if (frameQueue5.size() < MAX_QUEUE_SIZE) {
							frameQueue5.offer(bitmap);
							synchronized(frameQueue5) {
								frameQueue5.notify();
							}
						}
						continue;
					} else if (bottomCardsReady && handActive) {
						if (frameQueue5.size() > 0) {
							frameQueue5.clear();
						}
						if (!ocrRunning) {
							ocrTaskB.setLandscape(true);
							new Thread(ocrTaskB).start();
							ocrRunning = true;
						}
					
						// A separate mutable copy goes to frameQueue8, so its consumer never
						// shares a bitmap with frameQueue6.
						Bitmap mutable1 = bitmap.copy(bitmap.getConfig(), true);

						if (frameQueue6.size() < MAX_QUEUE_SIZE) {
							frameQueue6.offer(bitmap);
							synchronized(frameQueue6) {
								frameQueue6.notify();
							}
						}
						if (frameQueue8.size() < MAX_QUEUE_SIZE) {
							frameQueue8.offer(mutable1);
							synchronized(frameQueue8) {
								frameQueue8.notify();
							}
						}
						checkRoundEnd();
						continue;
					}

				} catch (Exception e) { e.printStackTrace(); }
			}
			Log.i("", name + "截屏线程 stop");
		
		
		}
    
    
    }
}
