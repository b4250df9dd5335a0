/*
 * Captures card-game frames in landscape and sends them through bounded queues to a reader, an OCR
 * worker and a played-cards thread. Orientation changes call setRunning, which starts or stops
 * capture using the same volatile landscape flag. On its first frame CaptureLoop builds a
 * XianyiCardConfig from the frame size and gives it to frameAnalyzer, detector and screenWorker.
 * After that, the inherited isStarted, isBusy and remainingCards values decide which queue each
 * frame goes to. After most offers the loop wakes one waiting thread through the queue's monitor.
 */
package com.ixtazo.mn.yhp.service.acttl.lhdzd;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DaZhadanService;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardConfig;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardLayoutBean;
import com.ixtazo.mn.yhp.card.sp.OcrWorker;
import com.ixtazo.mn.yhp.card.sp.ReadOutsThread;
import com.ixtazo.mn.yhp.card.sp.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Lhdzd_DzdService extends B_DaZhadanService {
    /**
     * Only CaptureLoop uses this. It makes sure screenWorker is switched on and given a new thread
     * once per hand, and switched off once when the hand ends.
     */
    boolean capturing = false;
    private SpCardReader detector;
    /**
     * Holds the layout built from the first frame. Its service name tells CaptureLoop whether that
     * layout already exists.
     */
    private XianyiCardLayoutBean frameAnalyzer;
    private OcrWorker imageProcessor;
    private ReadOutsThread screenWorker;
    private Service service;
    /**
     * Volatile because the main thread writes it and CaptureLoop reads it as its loop condition.
     */
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread imageProcessorThread;

    public Child_Lhdzd_DzdService() {
    }

    /**
     * Passing false calls resetGame and switches the workers off. The capture thread ends by
     * itself because callers clear landscape before calling.
     */
    public void setRunning(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        detector.setLandscape(running);
        // Switched off in both directions; CaptureLoop switches screenWorker on once a hand is in
        // play.
        screenWorker.setLandscape(false);
        imageProcessor.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, imageProcessor);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String msg;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Repeated landscape events return early and start nothing twice. A non-landscape
            // event always stops and resets, even when capture is already off.
            if (landscape) {
                return;
            }
            landscape = true;
            msg = "aaa";
        } else {
            landscape = false;
            msg = "bbbbb";
        }
        Log.e("aaa", msg);
        setRunning(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service = this;
        imageProcessor = new OcrWorker(this, this);
        detector = new SpCardReader(this, this);
        screenWorker = new ReadOutsThread(this, this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cores);
        frameAnalyzer = new XianyiCardLayoutBean();
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            // Runs only if capture is on, so destroying the service while in portrait skips a
            // second reset.
            setRunning(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    // A 46 ms sleep each pass limits the loop to about 21 frames a second.
                    Thread.sleep(46L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(720);
                    if (bitmap != null) {
                        // Layout not built for this service yet: build it from the frame size
                        if (!frameAnalyzer.getServiceName().equals("Child_Lhdzd_DzdService")) {
                            XianyiCardConfig config = new XianyiCardConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_Lhdzd_DzdService");
                            frameAnalyzer.applyConfig(config);
                            detector.applyParams(config);
                            screenWorker.setConfig(config);
                            // The measuring frame itself is not queued.
                            continue;
                        }
                        if (!isStarted) {
                            if (capturing) {
                                screenWorker.setLandscape(false);
                                capturing = false;
                            }
                            // At most 10 frames wait in each queue; a frame that finds its queue
                            // full is dropped.
                            if (bitmapQueueA.size() < 10) {
                                bitmapQueueA.offer(bitmap);
                                // notify is called while holding the queue's lock, as Java
                                // requires, and wakes one thread waiting on that queue.
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }
                            continue;
                        }
                        // During a hand, a frame taken while isBusy is false clears some queues,
                        // calls onOpponentHidden, and is not queued.
                        if (!isBusy) {
                            clearPartialQueues();
                            onOpponentHidden();
                            continue;
                        }
                        // bitmapQueueE is emptied on every frame once the hand is in play.
                        bitmapQueueE.clear();
                        if (!capturing) {
                            screenWorker.setLandscape(true);
                            new Thread(screenWorker).start();
                            capturing = true;
                        }
                        // Below 30 remaining cards the frame goes to two queues: a mutable copy to
                        // bitmapQueueJ, which is notified, and the original to bitmapQueueF, which
                        // is not.
                        if (remainingCards < 30) {
                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                            if (bitmapQueueJ.size() < 10) {
                                bitmapQueueJ.offer(copy);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
                            }
                            if (bitmapQueueF.size() < 10) {
                                bitmapQueueF.offer(bitmap);
                            }
                            checkWin();
                            continue;
                        }
                        // With 30 or more remaining cards only bitmapQueueF gets the frame, and it
                        // is notified.
                        if (bitmapQueueF.size() < 10) {
                            bitmapQueueF.offer(bitmap);
                            synchronized (bitmapQueueF) {
                                bitmapQueueF.notify();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
