/*
 * Runs a screen capture loop while the device is in landscape, passing each frame to reader
 * objects through static bitmap queues shared with the base class. onConfigurationChanged sets the
 * volatile running flag and calls setRunning, which starts the capture loop and the spReader and
 * ocrWorker threads, or resets the game, then empties queues A, F and H. The loop builds a card
 * layout from the first frame's size and shares it with cardLayout, spReader and outReadThread,
 * then uses the inherited isStarted and isBusy flags to pick a queue. outReadThread gets its own
 * thread, launched by the loop once per busy phase.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_Ddzv2Service;
import com.ixtazo.mn.yhp.h.h.ocr.OcrWorker;
import com.ixtazo.mn.yhp.h.h.ocr.OutReadThread;
import com.ixtazo.mn.yhp.h.h.ocr.SpReader;
import com.ixtazo.mn.yhp.cardlayout.child.CardLayoutBean;
import com.ixtazo.mn.yhp.cardlayout.child.ChildCardConfig;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_DdzSirService extends B_Ddzv2Service {
    /**
     * Written by the rotation and destroy callbacks and read by the capture loop each pass, hence
     * volatile; false ends the loop.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread spReaderThread;
    private Thread ocrWorkerThread;
    /**
     * Only the capture loop uses it, to launch at most one outReadThread thread per busy phase.
     */
    boolean threadStarted = false;
    private Service mService;
    private CardLayoutBean cardLayout;
    private OcrWorker ocrWorker;
    private OutReadThread outReadThread;
    private SpReader spReader;

    public void setRunning(boolean status) {
        boolean enabled;
        if (status) {
            // The previous capture thread reference is handed back to the helper and its result
            // stored for the next call.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
            enabled = status;
        } else {
            resetGame();
            enabled = status;
        }
        this.spReader.setLandscape(enabled);
        // outReadThread is turned off on both start and stop; only the capture loop switches it
        // on, in the busy phase.
        this.outReadThread.setLandscape(false);
        this.ocrWorker.setLandscape(status);
        if (status) {
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, this.spReader);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, this.ocrWorker);
        }
        // Emptying A, F and H on start and stop keeps old frames out of a new session; C is
        // cleared by the capture loop in the busy phase.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A further landscape event while running returns early, so threads are not started twice;
        // leaving landscape sets running false and calls setRunning(false).
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            Log.e("aaa", "aaa");
        } else {
            this.running = false;
            Log.e("aaa", "bbbbb");
        }
        setRunning(this.running);
    }

    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override // java.lang.Runnable
        public void run() {
            String name = Thread.currentThread().getName();
            while (Child_Wl_DdzSirService.this.running) {
                try {
                    Thread.sleep(50L);
                    long t = System.currentTimeMillis();
                    // Frames come from captureBitmap(720) after a 50 ms sleep, so at most about 20
                    // a second; null frames are skipped.
                    Bitmap bitmap = Child_Wl_DdzSirService.this.captureBitmap(720);
                    if (bitmap != null) {
                        // cardLayout names this service only after applyConfig has run on a frame,
                        // so the first frame sets up the layout and queues nothing.
                        if (Child_Wl_DdzSirService.this.cardLayout.getServiceName().equals("Child_Wl_DdzSirService")) {
                            // Not started: full frames to A; started but not busy: queues trimmed
                            // and onOpponentHidden called; otherwise frames to F and possibly H.
                            if (!Child_Wl_DdzSirService.this.isStarted) {
                                if (Child_Wl_DdzSirService.this.threadStarted) {
                                    Child_Wl_DdzSirService.this.outReadThread.setLandscape(false);
                                    Child_Wl_DdzSirService.this.threadStarted = false;
                                }
                                // Queues here are capped at 10 entries; a frame arriving at a full
                                // queue is dropped instead of waited on.
                                if (Child_Wl_DdzSirService.bitmapQueueA.size() < 10) {
                                    Child_Wl_DdzSirService.bitmapQueueA.offer(bitmap);
                                    // notify needs the queue's monitor held, else Java throws
                                    // IllegalMonitorStateException; it wakes one thread waiting on
                                    // queue A.
                                    synchronized (Child_Wl_DdzSirService.bitmapQueueA) {
                                        Child_Wl_DdzSirService.bitmapQueueA.notify();
                                    }
                                }
                            } else if (!Child_Wl_DdzSirService.this.isBusy) {
                                Child_Wl_DdzSirService.this.clearPartialQueues();
                                Child_Wl_DdzSirService.this.onOpponentHidden();
                            } else {
                                Child_Wl_DdzSirService.bitmapQueueC.clear();
                                if (!Child_Wl_DdzSirService.this.threadStarted) {
                                    Child_Wl_DdzSirService.this.outReadThread.setLandscape(true);
                                    new Thread(Child_Wl_DdzSirService.this.outReadThread).start();
                                    Child_Wl_DdzSirService.this.threadStarted = true;
                                }
                                // A mutable copy is taken before the original goes to F, so H
                                // receives a separate bitmap; the copy is made on every busy
                                // frame, even when H does not take it.
                                Bitmap tmpBitmap1 = bitmap.copy(bitmap.getConfig(), true);
                                if (Child_Wl_DdzSirService.bitmapQueueF.size() < 10) {
                                    Child_Wl_DdzSirService.bitmapQueueF.offer(bitmap);
                                    synchronized (Child_Wl_DdzSirService.bitmapQueueF) {
                                        Child_Wl_DdzSirService.bitmapQueueF.notify();
                                    }
                                }
                                // H gets frames, without a notify, only while cardsLeft is below
                                // maxHandSize, and checkWin runs under the same condition.
                                if (Child_Wl_DdzSirService.this.cardsLeft < Child_Wl_DdzSirService.this.maxHandSize) {
                                    if (Child_Wl_DdzSirService.bitmapQueueH.size() < 10) {
                                        Child_Wl_DdzSirService.bitmapQueueH.offer(tmpBitmap1);
                                    }
                                    Child_Wl_DdzSirService.this.checkWin();
                                }
                            }
                        } else {
                            // Screen size not applied yet: build the layout for this frame size
                            ChildCardConfig cardConfig = new ChildCardConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_Wl_DdzSirService");
                            // The same config object goes to the layout and both readers so all
                            // use one set of regions for this frame size.
                            Child_Wl_DdzSirService.this.cardLayout.applyConfig(cardConfig);
                            Child_Wl_DdzSirService.this.spReader.applyConfig(cardConfig);
                            Child_Wl_DdzSirService.this.outReadThread.updateConfig(cardConfig);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Display setup runs first; readers must exist before any rotation event since setRunning
        // calls them directly.
        initDisplay(getApplicationContext());
        this.mService = this;
        this.ocrWorker = new OcrWorker(this, this);
        this.spReader = new SpReader(this, this);
        this.outReadThread = new OutReadThread(this, this);
        int physicalProcessorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + physicalProcessorCount);
        // Built last in onCreate; the capture loop reads it on every frame, so it must exist
        // before capture starts.
        this.cardLayout = new CardLayoutBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setRunning(false);
        }
        super.onDestroy();
    }
}
