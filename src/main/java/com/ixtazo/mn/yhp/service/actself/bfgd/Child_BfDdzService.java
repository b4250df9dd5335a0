/*
 * Runs a screen-capture loop while the device is in landscape and sends each frame to
 * card-recognition workers according to the game flags. onConfigurationChanged sets the running
 * flag and calls setCapturing, which starts or stops the capture thread and the worker threads and
 * empties the frame queues. The capture loop first makes sure the region parameters are set. It
 * then puts frames on queue C while active is false, on queue G while active but not ready, and on
 * queues H and J once both flags are set. After each accepted offer it wakes one consumer waiting
 * on that queue.
 */
package com.ixtazo.mn.yhp.service.actself.bfgd;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.ocr11.PlateCropThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BfDdzService extends B_DdzJdService {

    private Service appService;
    private OcrWorker screenWorker;
    private CardScanner detectWorker;
    private PlateCropThread ocrEngine2;
    /**
     * Written by the lifecycle callbacks and read by the capture loop on another thread, hence
     * volatile; clearing it ends that loop after its current pass.
     */
    private volatile boolean running =  false;
    /**
     * A capture loop keeps going only while it is the thread stored here, so storing a newer
     * thread retires an older loop at its next check.
     */
    private volatile Thread captureThread;
    private Thread detectThread;
    private Thread screenThread;

    /**
     * Each call with true starts a capture thread, and the two worker threads unless they are alive.
     * False resets the game state, and the loop ends because running is already false; onDestroy
     * calls it only while running is true.
     */
    public void setCapturing(boolean run) {
        if (run) {
            Thread thread = new Thread(new DdzCaptureTask(), "ocr");
            // Stored before start so the new loop's identity check already passes on its first
            // pass.
            captureThread = thread;
            thread.start();
        } else {
            reset();
        }
        detectWorker.setLandscape(run);
        // The OCR engine is always switched off here; the capture loop switches it on when the
        // game becomes ready.
        ocrEngine2.setLandscape(false);
        screenWorker.setLandscape(run);
        if (run) {
            detectThread = WorkerThreads.startUnlessAlive(detectThread, detectWorker);
            screenThread = WorkerThreads.startUnlessAlive(screenThread, screenWorker);
        }
        // Emptied on both start and stop so frames from an earlier session never reach the
        // workers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }
    /**
     * Only the capture loop reads and writes this; it records whether the OCR engine thread has
     * been started for the current ready phase.
     */
    boolean ocrStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A landscape change while already running returns early, so repeated landscape events
        // never start a second capture thread; any other orientation stops capturing.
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
        // Capture depends on this, so it runs before any orientation change can call
        // setCapturing(true).
        initProjection(getApplicationContext());
        appService = this;
        screenWorker = new OcrWorker(this, this);
        detectWorker = new CardScanner(this, this);
        ocrEngine2 = new PlateCropThread(this, this);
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

    class DdzCaptureTask implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running && captureThread == Thread.currentThread()) {
                try {
                    // A 30 ms pause before each capture caps the loop at about 33 frames per
                    // second even when capture is instant.
                    Thread.sleep(30);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    // A failed capture just moves on to the next pass.
                    if(bitmap==null)continue;
                    // Both values nonzero means the layout is in place; while either is zero, each
                    // frame is used only to apply the layout and pass its parameters to the two
                    // workers, and is then dropped.
                    if (widthScale != 0 && pivotX != 0) {
                        bitmap.getHeight();
                    } else {
                        //区域参数未就绪时先按截图配置各线程
                        com.ixtazo.mn.yhp.screen.ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_BfDdzService", "jj", "jj", appService);
                        detectWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, columnCount, rowCount, floatArrayData);
                        ocrEngine2.setParams(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                        continue;
                    }
                    if (!active) {//未开始
                        if (ocrStarted) {//从开到关
                            ocrEngine2.setLandscape(false);
                            ocrStarted = false;
                        }
                        // Frames are dropped once a queue holds MAX_QUEUE_SIZE, so a slow consumer
                        // costs frames rather than memory; notify must be called while holding the
                        // queue's monitor.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueC.offer(bitmap);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        continue;
                    } else if (!ready && active) {
                        // Leftover frames are cleared on every pass while the game is active but
                        // not ready.
                        clearQueues();
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueG.offer(bitmap);
                            synchronized (bitmapQueueG) {
                                bitmapQueueG.notify();
                            }
                        }
                        continue;
                    } else if (ready && active) {
                        bitmapQueueG.clear();
                        if (!ocrStarted) {//从关到开
                            ocrEngine2.setLandscape(true);
                            // A new OCR thread is started on each switch from off to on; switching
                            // off only calls setLandscape(false) on the engine.
                            Thread ocrThread = new Thread(ocrEngine2);
                            ocrThread.start();
                            ocrStarted = true;
                        }
                        // Queues H and J each get their own bitmap; copy with true returns a
                        // mutable copy, so one consumer can change its frame without touching the
                        // other's.
                        Bitmap bitmapA = bitmap.copy(bitmap.getConfig(), true);
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueH.offer(bitmap);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();
                            }
                        }
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueJ.offer(bitmapA);
                            synchronized (bitmapQueueJ) {
                                bitmapQueueJ.notify();
                            }
                        }
                        // Runs after every ready-phase frame, whether or not either queue accepted
                        // it.
                        checkEndOfRound();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
