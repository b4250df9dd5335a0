package com.ixtazo.mn.yhp.service.acttl.xl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;
import com.ixtazo.mn.yhp.thread.readout.OcrThread;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.readout.OutCardReader;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Runs screen capture only while the device is in landscape and routes each frame to a recognizer
 * queue based on game-state flags inherited from CardRecognitionService.
 */
public class Child_XlPdkService extends CardRecognitionService {

    private Service ownerService;
    private volatile boolean running = false;
    boolean ocrActive = false;
    private OutCardReader resultRecognizer;
    private  OcrThread screenWorker;
    private  SpReadThread cardRecognizer;
    private boolean paused = false;
    private Thread captureThread;
    private Thread cardRecognizerThread;
    private Thread screenWorkerThread;
    
    /**
     * A call with true starts the capture loop and both workers if not still alive.
     * resultRecognizer is started later, by the loop, once the own hand is ready.
     */
    public void setCapturing(boolean started) {
        if (started) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkCaptureLoop(), "ocr");
        } else {
            resetAll();
        }
        cardRecognizer.setLandscape(started);
        resultRecognizer.setLandscape(started);
        screenWorker.setLandscape(started);
        if (started) {
            cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, cardRecognizer);
            screenWorkerThread = WorkerThreads.startUnlessAlive(screenWorkerThread, screenWorker);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running mirrors the orientation. The capture loop checks it on each pass, so leaving
        // landscape ends the loop within one iteration.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa","aaa");
        } else {
            running = false;
            Log.e("aaa","bbbbb");
        }
        setCapturing(running);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        cardRecognizer = new SpReadThread(this,this);
        resultRecognizer = new OutCardReader(this,this);
        ownerService = this;
        screenWorker = new OcrThread(this,this);

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * Grabs a frame about every 25 ms. Until layout geometry exists, frames are used to compute it
     * rather than being queued.
     */
    class PdkCaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(25L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(648);
                    if (bitmap != null) {
                        // A zero widthScale or virtualHeight means the layout is not measured yet.
                        // The else branch measures it and passes the geometry to both recognizers.
                        if (widthScale != 0 && virtualHeight != 0) {
                            if (!selfCardReady) {
                                // Stops a result recognizer left running from the previous round,
                                // so the next ready hand starts a fresh one.
                                if (ocrActive) {
                                    resultRecognizer.setLandscape(false);
                                    ocrActive = false;
                                }
                                // Frames beyond 30 queued are dropped rather than waited on. The
                                // notify wakes a consumer blocked on this queue's monitor.
                                if (frameQueueB.size() < 30) {
                                    frameQueueB.offer(bitmap);

                                    synchronized (frameQueueB) {
                                        frameQueueB.notify();
                                    }
                                }
                            } else {

                                // The first frame after the hand is ready only clears the partial
                                // queues, and that frame is discarded.
                                if (!leftPlayerActive) {
                                    leftPlayerActive = true;
                                    clearPartialQueues();
                                } else if (leftPlayerActive && selfCardReady) {
                                    if (!ocrActive) {
                                        resultRecognizer.setLandscape(true);
                                        new Thread(resultRecognizer).start();
                                        ocrActive = true;
                                    }
                                    // A mutable copy gives frameQueueG and frameQueueI separate
                                    // Bitmap objects. The copy is made even when both queues are
                                    // full.
                                    Bitmap secondBitmap = bitmap.copy(bitmap.getConfig(), true);

                                    // Unlike frameQueueB, these two offers send no notify.
                                    if (frameQueueG.size() < 30) {
                                        frameQueueG.offer(bitmap);
                                    }
                                    if (frameQueueI.size() < 30) {
                                        frameQueueI.offer(secondBitmap);
                                    }

                                    checkGameEnd();//NOSONAR
                                }
                            }
                        } else {
                            ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_XlPdkService","jj","jj",ownerService);
                            cardRecognizer.configure(widthScale,heightScale,virtualHeight,virtualWidth, regionY,regionX, regionWidth, regionHeight, leftRegionX,rightRegionY, cropWidth,leftRegionY, rightRegionX,cropHeight,cropLeft,cropTop,scanWeights
                            );
                            resultRecognizer.setDetectParams(widthScale,heightScale,virtualHeight,virtualWidth, regionY,regionX, regionWidth, regionHeight, leftRegionX,rightRegionY, cropWidth,leftRegionY, rightRegionX,cropHeight,scanPoints
                            );
                        }
                    }
                } catch (Exception e) {
                    // An exception drops only the current frame. The loop keeps running while
                    // running is true.
                    e.printStackTrace();   //NOSONAR
                }
            }
            Log.i("",name+"截屏线程 stop");
        }
    }

}
