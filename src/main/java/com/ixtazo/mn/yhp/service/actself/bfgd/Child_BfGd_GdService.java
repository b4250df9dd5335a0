/*
 * Runs a screen-capture loop in landscape and sends frames to card-recognition workers according
 * to the isStarted and isReady flags. onConfigurationChanged sets running and calls setCapturing,
 * which starts a fresh capture thread or resets the game, starts the worker threads when they are
 * not alive, and empties the frame queues. The newest capture thread is stored in a field, and
 * older loops stop once they are no longer that thread. Each pass configures the shared CardBean
 * from the frame size when needed. It then feeds queue A before start, or queue F, plus a copy to
 * H below 40 remaining cards, once ready.
 */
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

public class Child_BfGd_GdService extends B_GdService {

    private Service appService;
    private RecognizeWorker resultWorker;
    private SpCardProcessor recordWorker;
    private OutAreaThread gdRecognizer;
    private CardBean frameHolder;
    /**
     * Written by the lifecycle callbacks and read by the capture loop, hence volatile; clearing it
     * ends that loop after its current pass.
     */
    private volatile boolean running =  false;
    /**
     * A capture loop continues only while it is the thread stored here, so storing a newer thread
     * retires an older loop at its next check.
     */
    private volatile Thread captureThread;
    private Thread recordThread;
    private Thread resultThread;

    /**
     * Each call with true starts another capture thread, and each worker thread not still alive.
     * False resets the game, and the loop ends because running is already false.
     */
    public void setCapturing(boolean run) {
        if (run) {
            Thread thread = new Thread(new GdGdCaptureTask(), "ocr");
            // Stored before start so the new loop's identity check passes on its first pass.
            captureThread = thread;
            thread.start();
        } else {
            resetGame();
        }
        recordWorker.setLandscape(run);
        // The recognizer always starts off; the capture loop switches it on once the game is
        // ready.
        gdRecognizer.setLandscape(false);
        resultWorker.setLandscape(run);
        if (run) {
            recordThread = WorkerThreads.startUnlessAlive(recordThread, recordWorker);
            resultThread = WorkerThreads.startUnlessAlive(resultThread, resultWorker);
        }
        // Emptied on both start and stop so stale frames never reach the workers.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();

    }
    /**
     * Touched only by capture loops; it records whether the recognizer thread runs for the current
     * ready phase.
     */
    boolean ocrStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated landscape events return early, so only one start happens per landscape period;
        // any other orientation stops capturing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Capture depends on this, so it runs before any orientation change can start the loop.
        initDisplay(getApplicationContext());
        appService = this;
        frameHolder =  new CardBean();
        recordWorker = new SpCardProcessor(this, this);
        gdRecognizer = new OutAreaThread(this, this);
        resultWorker = new RecognizeWorker(this, this);
        int maxCores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + maxCores);
    }

    @Override
    public void onDestroy() {
        // Only a running service is stopped; otherwise the game state is left untouched.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class GdGdCaptureTask implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running && captureThread == Thread.currentThread()) {
                try {
                    // A 70 ms pause caps the loop at about 14 frames per second.
                    Thread.sleep(70);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(720);
                    if(bitmap==null)continue;
                    //配置不属于当前服务时按截图尺寸重新配置
                    if (!frameHolder.getServiceName().equals("Child_BfGd_GdService")) {
                        ServiceCardConfig config = new ServiceCardConfig(bitmap.getHeight(),bitmap.getWidth(), "Child_BfGd_GdService");
                        frameHolder.applyConfig(config);
                        recordWorker.applyParams(config);
                        gdRecognizer.setConfig(config);
                        continue;
                    }
                    if (!isStarted) {//未开始
                        if (ocrStarted) {//从开到关
                            gdRecognizer.setLandscape(false);
                            ocrStarted = false;
                        }
                        // Frames are dropped once the queue holds MAX_QUEUE_SIZE; notify needs the
                        // queue's monitor and wakes one waiting consumer.
                        if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueA.offer(bitmap);
                            synchronized (bitmapQueueA) {
                                bitmapQueueA.notify();
                            }
                        }
                        continue;
                    } else if (!isReady && isStarted) {
                        // The not-ready phase lasts one frame: leftovers are cleared, isReady is
                        // set here and the frame is dropped, so the next frame takes the ready
                        // branch.
                        clearPartialQueues();
                        isReady = true;
                        continue;
                    } else if (isReady && isStarted) {
                        bitmapQueueE.clear();
                        if (!ocrStarted) {//从关到开
                            gdRecognizer.setLandscape(true);
                            // A new recognizer thread is started on each off-to-on switch.
                            Thread ocrThread = new Thread(gdRecognizer);
                            ocrThread.start();
                            ocrStarted = true;
                        }
                        // Below 40 remaining cards, F gets the frame and H a mutable copy, so the
                        // two consumers never share a bitmap; for example, 39 feeds both queues,
                        // while 40 feeds only F.
                        if (remainingCards < 40) {
                            Bitmap bitmapA = bitmap.copy(bitmap.getConfig(), true);
                            if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmapA);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                        } else {
                            if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                        }
                        // Called after every ready-phase frame, whatever the card count.
                        checkWin();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
