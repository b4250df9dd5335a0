/*
 * Captures frames while the screen is in landscape and splits them between bounded queues for a
 * card reader, a worker and a region cropper. The first frame builds a SkillLayout from the
 * frame's height and width and pushes it to the scene holder, the reader and the cropper. After
 * that, the inherited isStarted and isBusy flags decide where each frame goes. Every start creates
 * a new capture thread, and a loop keeps running only while it is the current captureThread and
 * running is true.
 */
package com.ixtazo.mn.yhp.service.actself.bbzj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_SrSkService;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.card.sp2.BbzjOcrThread;
import com.ixtazo.mn.yhp.card.sp2.RegionCropper;
import com.ixtazo.mn.yhp.card.sp2.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bbzj_SkService extends B_SrSkService {

    private volatile boolean running = false;
    /**
     * Volatile because every loop compares itself with this field to decide whether it is still
     * current.
     */
    private volatile Thread captureThread;
    private Thread detectorThread;
    private Thread workerThread;
    private Service service;
    private BbzjOcrThread worker;
    private SpCardReader detector;
    private RegionCropper tracker;
    boolean trackerStarted = false;
    /**
     * Its service name tells whether a layout has been built for this service yet.
     */
    private CardBean sceneHolder;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String debugMessage;
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            debugMessage = "aaa";
        } else {
            running = false;
            debugMessage = "bbbbb";
        }
        Log.e("aaa", debugMessage);
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service = this;
        worker = new BbzjOcrThread(this, this);
        detector = new SpCardReader(this, this);
        tracker = new RegionCropper(this, this);
        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);
        sceneHolder = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    public void setCapturing(boolean capturing) {
        // Each call with true starts a new capture thread, which replaces the previous one and
        // runs only while running is true.
        if (capturing) {
            captureThread = new Thread(new CaptureLoop(), "ocr");
            captureThread.start();
        } else {
            resetGame();
        }
        // The tracker is always switched off here; only the busy branch of the loop turns it on.
        detector.setLandscape(capturing);
        tracker.setLandscape(false);
        worker.setLandscape(capturing);
        if (capturing) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
        }
        // Queues A, F and H are emptied on both start and stop.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // When a newer capture thread replaces this one, this loop stops at its next check,
            // even though running stays true.
            while (running && Thread.currentThread() == captureThread) {
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmapS = captureBitmap(720);
                    if (bitmapS == null)
                        continue;
                    // first frame for this service: build the layout from the screen size
                    if (!sceneHolder.getServiceName().equals("Child_Bbzj_SkService")) {
                        SkillLayout regionLayout = new SkillLayout(bitmapS.getHeight(), bitmapS.getWidth(), "Child_Bbzj_SkService");
                        sceneHolder.applyConfig(regionLayout);
                        detector.applyParams(regionLayout);
                        // The frame used to build the layout is discarded, and regular processing
                        // starts with the next frame.
                        tracker.applyConfig(regionLayout);continue;
                    }
                    // Before the game starts, whole frames go to bitmapQueueA, up to 10, and the
                    // tracker is switched off.
                    if (!isStarted) {
                        if (trackerStarted) {
                            tracker.setLandscape(false);
                            trackerStarted = false;
                        }
                        if (bitmapQueueA.size() < 10) {
                            bitmapQueueA.offer(bitmapS);
                            synchronized (bitmapQueueA) {
                                bitmapQueueA.notify();
                            }
                        }
                    } else {
                        // Once started but not busy, partial queues are cleared and
                        // onOpponentHidden runs on every such frame.
                        if (!isBusy) {
                            clearPartialQueues();
                            onOpponentHidden();
                        } else {
                            // bitmapQueueC is emptied on every frame once setup is done.
                            bitmapQueueC.clear();
                            if (!trackerStarted) {
                                tracker.setLandscape(true);
                                new Thread(tracker).start();
                                trackerStarted = true;
                            }
                            // This is a mutable copy, so bitmapQueueH and bitmapQueueF never hold the
                            // same Bitmap. It is made on every frame, even when neither queue
                            // takes it.
                            final Bitmap bitmapX = bitmapS.copy(bitmapS.getConfig(), true);
                            // The original frame goes to bitmapQueueF, and the copy goes to
                            // bitmapQueueH.
                            if (bitmapQueueF.size() < 10) {
                                bitmapQueueF.offer(bitmapS);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                            // The copy is queued and checkWin runs only while remainingCards is
                            // below maxCards.
                            if (remainingCards < maxCards) {
                                if (bitmapQueueH.size() < 10) {
                                    bitmapQueueH.offer(bitmapX);
                                }
                                checkWin();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Exceptions are caught per pass, so only running or a thread change ends the
                    // loop.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
