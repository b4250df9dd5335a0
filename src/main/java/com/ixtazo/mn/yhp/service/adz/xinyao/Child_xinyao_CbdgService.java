package com.ixtazo.mn.yhp.service.adz.xinyao;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_CbdgService;
import com.ixtazo.mn.yhp.card.layout.CardBean;
import com.ixtazo.mn.yhp.card.layout.ServiceLayout;
import com.ixtazo.mn.yhp.vision.siren.reader.OcrThread;
import com.ixtazo.mn.yhp.vision.siren.reader.OutAreaThread;
import com.ixtazo.mn.yhp.scan.hand.reader.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for this layout. A capture thread feeds screenshots into bitmap queues, and
 * reader threads consume them. Switching to landscape starts the pipeline; any other orientation
 * stops it.
 */
public class Child_xinyao_CbdgService extends B_CbdgService {

    private SpReader frameProcessor;
    private OutAreaThread cardProcessor;
    private OcrThread frameWorker;
    private Service service;

    private volatile boolean capturing = false;
    private CardBean frameSink;

    boolean processorRunning = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread frameWorkerThread;

    /**
     * Call only after onCreate, because the three readers are built there. The capture loop checks
     * the field capturing, not this parameter, so set that field before calling with true, as
     * onConfigurationChanged does. A call with true starts the three threads if not still alive.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        frameProcessor.setLandscape(capturing);
        // The card processor is switched off in both cases. The capture loop starts it only once a
        // game is started and busy.
        cardProcessor.setLandscape(false);
        frameWorker.setLandscape(capturing);
        if (capturing) {
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, frameProcessor);
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
        }
        // Cleared on both start and stop, so frames from an earlier session are never read.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage = "bbbbb";
        // Only landscape turns capture on. Portrait and undefined orientations turn it off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (capturing) {
                return;
            }
            capturing = true;
            debugMessage = "aaa";
        } else {
            capturing = false;
        }
        Log.e("aaa", debugMessage);
        setCapturing(capturing);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service = this;


        frameWorker = new OcrThread(this, this);
        frameProcessor = new SpReader(this, this);
        cardProcessor = new OutAreaThread(this, this);
        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
        // frameSink starts without this service's layout, so the first captured frame builds one.
        frameSink = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (capturing) {
            capturing = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    /**
     * Takes one frame about every 45 ms while capturing is true. An exception is printed and the
     * loop goes on, so one bad frame does not end capture. A null frame is skipped.
     */
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (capturing) {
                try {
                    Thread.sleep(45);
                    System.currentTimeMillis();


                    Bitmap bitmap = captureBitmap(720);

                    if (bitmap != null) {
                        if (!frameSink.getServiceName().equals("Child_xinyao_CbdgService")) {
                            // layout not set up for this service yet: build it from the frame size
                            ServiceLayout layout = new ServiceLayout(bitmap.getHeight(), bitmap.getWidth(), "Child_xinyao_CbdgService");
                            frameSink.setServiceLayout(layout);
                            frameProcessor.applyConfig(layout);
                            cardProcessor.applyParams(layout);
                        } else {
                            if (!isStarted) {
                                // processorRunning makes sure only one card processor thread runs
                                // per busy period. It is reset here so the next busy period starts
                                // a new one.
                                if (processorRunning) {
                                    cardProcessor.setLandscape(false);
                                    processorRunning = false;
                                }
                                // Each queue holds at most 10 frames. Extra frames are dropped
                                // instead of blocking capture. notify must run while holding the
                                // queue's monitor, or it throws IllegalMonitorStateException.
                                if (bitmapQueueA.size() < 10) {
                                    bitmapQueueA.offer(bitmap);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // Started but not busy: partial queues are emptied and
                                // onOpponentHandHidden runs for every such frame.
                                if (!isBusy) {
                                    clearPartialQueues();
                                    onOpponentHidden();
                                } else {
                                    bitmapQueueC.clear();

                                    if (!processorRunning) {
                                        cardProcessor.setLandscape(true);
                                        new Thread(cardProcessor).start();
                                        processorRunning = true;
                                    }


                                    // Below 50 remaining cards, queue H gets a mutable copy while
                                    // queue F gets the original, so the two consumers never share
                                    // one Bitmap. H is fed only below handLimit, and nothing
                                    // notifies it.
                                    if (remainingCards < 50) {
                                        Bitmap bitmapH = bitmap.copy(bitmap.getConfig(), true);
                                        if (bitmapQueueF.size() < 10) {
                                            bitmapQueueF.offer(bitmap);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                        if (remainingCards < handLimit) {
                                            if (bitmapQueueH.size() < 10) {
                                                bitmapQueueH.offer(bitmapH);
                                            }
                                        }

                                    } else {
                                        if (bitmapQueueF.size() < 10) {
                                            bitmapQueueF.offer(bitmap);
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

                    e.printStackTrace();
                }
            }
            // Reached only after capturing turns false.
            Log.i("", name + "截屏线程 stop");
        }
    }


}
