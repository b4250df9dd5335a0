/*
 * Runs a screen-capture loop while the device is in landscape and routes each frame to recognizer
 * workers according to the phase flags of BasePdkErService. Orientation changes drive it all:
 * entering landscape sets running and starts the loop and the CardScanner and OcrThread workers,
 * while leaving landscape clears running and resets game state. Frames move through the inherited
 * bitmap queues, and each offer is followed by a notify on that queue's monitor. The capture loop
 * shares the running, processing, handReady and handDone flags with the rest of the service.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.card.BasePdkErService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.mn.yhp.thread.crop2.CardScanner;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildPdkErService extends BasePdkErService {



    /**
     * Set when CaptureLoop starts resultRecognizer for the current hand and cleared when handReady
     * drops, so the recognizer thread is started once per hand.
     */
    boolean processing = false;

    private OcrThread ocrHelper;
    /**
     * Condition of CaptureLoop's loop; volatile so the capture thread sees a false written by
     * onConfigurationChanged or onDestroy and exits at its next check.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread imageDetectorThread;
    private Thread ocrHelperThread;

    private CardScanner imageDetector;

    private CardRegionThread resultRecognizer;

    private boolean paused = false;


    private Service owner;


    /**
     * Turning on starts the capture loop and the two long-running workers. Turning off resets game
     * state and passes false to each worker; no thread is joined or interrupted here.
     * resultRecognizer only gets its flag here, because CaptureLoop starts its thread once a hand
     * is ready.
     */
    public void setCapturing(boolean isXianShi){

        if(isXianShi){
            // Keeps the handle that WorkerThreads.startUnlessAlive returns, so the next call
            // passes it back instead of losing track of the running thread.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        }else{
            resetGameState();
        }
        imageDetector.setLandscape(isXianShi);
        resultRecognizer.setLandscape(isXianShi);
        ocrHelper.setLandscape(isXianShi);

        // The workers receive their landscape flag above, before their threads are started here.
        if (isXianShi) {
            imageDetectorThread = WorkerThreads.startUnlessAlive(imageDetectorThread, imageDetector);
            ocrHelperThread = WorkerThreads.startUnlessAlive(ocrHelperThread, ocrHelper);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isXianShi;
        // A repeated landscape event while running returns early, so nothing is started or
        // configured twice; any other orientation stops capture.
        if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            isXianShi =true;
            running = true;
            Log.e("aaa","aaa");
        } else {
            isXianShi =false;
            running=false;
            Log.e("aaa","bbbbb");

        }
        setCapturing(isXianShi);

    }

    @Override
    public void onDestroy() {
        // Clearing running makes CaptureLoop leave its loop at its next check; setCapturing(false)
        // then resets game state.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initScreenCapture(getApplicationContext());
        imageDetector = new CardScanner(this,this);
        resultRecognizer = new CardRegionThread(this,this);
        owner = this;
        ocrHelper = new OcrThread(this,this);

        int i = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+i);
    }


    //真正的工作线程
    class CaptureLoop implements Runnable{

        public void run() {
            String name = Thread.currentThread().getName();

            // Each pass sleeps 45 ms, so there are at most about 22 captures per second; an
            // exception is printed and the loop continues with the next frame.
            while(running){
                try {
                    Thread.sleep(45);
                    long start = System.currentTimeMillis();
                    Bitmap screen = captureScreenBitmap(0);
                    if(screen != null){

                        // While screenScaleX or cropX is still zero, every frame goes to the
                        // layout branch below; frames are queued only after both are set.
                        if(screenScaleX !=0 && cropX != 0) {
                            int height = screen.getHeight();
                            if (!handReady) {
                                if (processing) {
                                    resultRecognizer.setLandscape(false);
                                    processing = false;
                                }
                                // 限制队列大小
                                if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // Frames are only offered below MAX_QUEUE_SIZE, so a slow
                                    // consumer makes capture drop frames instead of growing
                                    // memory; the notify under the queue's lock wakes a consumer
                                    // waiting on it.
                                    bitmapQueueA.offer(screen);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // The first frame after handReady turns true only sets handDone
                                // and clears the partial queues; that frame itself is not queued,
                                // so older frames never reach the next phase.
                                if (!handDone) {
                                    handDone = true;
                                    clearPartialQueues();
                                } else {
                                    if (handDone && handReady) {
                                        if (!processing) {
                                            resultRecognizer.setLandscape(true);
                                            new Thread(resultRecognizer).start();
                                            processing = true;
                                        }
                                        // F gets the captured bitmap and H a mutable copy, so the
                                        // two consumers never share one Bitmap object.
                                        Bitmap frameCopy = screen.copy(screen.getConfig(), true);
                                        // 限制队列大小
                                        if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueF.offer(screen);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }

                                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueH.offer(frameCopy);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        checkGameOverCondition();

                                    }
                                }
                            }
                        }else {
                            // This is the calibration path: the layout is adjusted from this
                            // frame, and then the current calibration fields are pushed into both
                            // detectors on every pass until the check above succeeds.
                            ServiceLayoutAdjuster.adjustLayout(screen,"ChildPdkErService","jj","jj",owner);

                            imageDetector.configure(screenScaleX,screenScaleY,cropX,cropY,cropHeight,cropWidth,cutLeft,cutTop,cutRight, cardSpacing,
                                    rowSpacing, cutBottom, cutSpacing,rowOffset,regionWidthPx,regionHeightPx, scanRegionScales);

                            resultRecognizer.setDetectParams(screenScaleX,screenScaleY,cropX,cropY,cropHeight,cropWidth,cutLeft,cutTop,cutRight, cardSpacing,
                                    rowSpacing, cutBottom, cutSpacing,rowOffset, scanRegionOffsets);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("",name+"截屏线程 stop");
        }
    }
}
