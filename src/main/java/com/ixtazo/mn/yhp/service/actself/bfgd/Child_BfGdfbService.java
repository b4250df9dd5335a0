package com.ixtazo.mn.yhp.service.actself.bfgd;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_GdService;
import com.ixtazo.mn.yhp.e.b.e.CardBean;
import com.ixtazo.mn.yhp.e.b.e.ServiceCardConfig;
import com.ixtazo.mn.yhp.ocr.thread3.OutAreaThread;
import com.ixtazo.mn.yhp.ocr.thread3.RecognizeWorker;
import com.ixtazo.mn.yhp.ocr.thread3.SpCardProcessor;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/*
 * Captures the screen while the device is in landscape and feeds the frames
 * to the recognition workers.
 */
public class Child_BfGdfbService extends B_GdService {
    boolean pending = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread spCardProcessorThread;
    private Thread recognizeWorkerThread;
    private Service service;
    private CardBean cardBean;
    private OutAreaThread outAreaThread;
    private SpCardProcessor spCardProcessor;
    private RecognizeWorker recognizeWorker;

    /**
     * Starts or stops one capture session. On true, the "ocr" capture thread starts before the
     * workers are flagged and started. On false, the game state is reset. Either way, the three
     * frame queues are emptied so the next session begins with no queued frames.
     */
    public void setLandscape(boolean flag) {

        if (flag) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        spCardProcessor.setLandscape(flag);
        outAreaThread.setLandscape(false);

        recognizeWorker.setLandscape(flag);
        if (flag) {
            spCardProcessorThread = WorkerThreads.startUnlessAlive(spCardProcessorThread, spCardProcessor);
            recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeWorker);
        }


        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        String tag = "";
        // running must be set before setLandscape is called, because the capture loop uses it as
        // its loop condition and exits once it reads false.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            tag = "aaa";
        } else {
            running = false;
            tag = "bbbbb";
        }
        Log.e("aaa", tag);
        setLandscape(running);


    }


    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());

        service = this;
        cardBean = new CardBean();
        spCardProcessor = new SpCardProcessor(this, this);
        outAreaThread = new OutAreaThread(this, this);
        recognizeWorker = new RecognizeWorker(this, this);


        int count = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + count);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setLandscape(false);
        }
        super.onDestroy();
    }


    /**
     * Runs while running is true, one frame about every 70 ms plus capture time. Each frame moves
     * a state machine: configure screen size, feed queue A before start, clear on start, then feed
     * the in-game queues.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(70);
                    long startTime = System.currentTimeMillis();

                    Bitmap originalBitmap = captureBitmap(720);


                    if (originalBitmap == null)
                        continue;
                    // first frame for this service: configure the workers with the screen size
                    if (!cardBean.getServiceName().equals("Child_BfGdfbService")) {
                        // The config takes height before width. The frame that triggers
                        // configuration is not queued.
                        ServiceCardConfig config = new ServiceCardConfig(originalBitmap.getHeight(), originalBitmap.getWidth(), "Child_BfGdfbService");
                        cardBean.applyConfig(config);
                        spCardProcessor.applyParams(config);
                        outAreaThread.setConfig(config);
                        continue;
                    }

                    if (!isStarted) {

                        // pending records that outAreaThread was started for the current game.
                        // Switching it off here lets the next game start it again.
                        if (pending) {
                            outAreaThread.setLandscape(false);
                            pending = false;
                        }

                        // When the queue is full the frame is dropped, so a slow consumer cannot
                        // make memory grow. Notifying under the queue's monitor wakes a consumer
                        // waiting on it.
                        if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueA.offer(originalBitmap);
                            synchronized (bitmapQueueA) {
                                bitmapQueueA.notify();
                            }
                        }
                        continue;
                    }

                    // The first frame after start only clears the partial queues and marks the
                    // service ready. That frame is not queued.
                    if (!isReady && isStarted) {


                        clearPartialQueues();


                        isReady = true;
                        continue;
                    }

                    if (isReady && isStarted) {


                        bitmapQueueE.clear();


                        if (!pending) {
                            outAreaThread.setLandscape(true);
                            new Thread(outAreaThread).start();
                            pending = true;
                        }


                        // Below 40 remaining cards each frame goes to both F and H. H gets its own
                        // mutable copy, so the two consumers never share one Bitmap.
                        if (remainingCards < 40) {
                            Bitmap bitmapCopy = originalBitmap.copy(originalBitmap.getConfig(), true);

                            if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueF.offer(originalBitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmapCopy);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                        } else {
                            if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueF.offer(originalBitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                        }


                        // Runs once for every in-game frame.
                        checkWin();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
