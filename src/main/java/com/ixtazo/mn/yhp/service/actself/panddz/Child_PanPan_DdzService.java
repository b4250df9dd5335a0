/*
 * Runs a landscape-only screen-capture pipeline. When the device turns landscape, a capture loop
 * grabs a frame about every 45 ms and routes it into bitmap queues read by the recognizer, panel
 * and card-crop runnables. When it turns portrait or the service is destroyed, the volatile
 * running flag stops the loop and the workers are switched off. onCreate must build the three
 * workers before any orientation change, because setLandscape calls into them. Each frame's path
 * depends on the inherited active and ready flags, and the layout is computed from the first
 * usable frame.
 */
package com.ixtazo.mn.yhp.service.actself.panddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.PanelOcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_PanPan_DdzService extends B_DdzJdService {

    /**
     * Started on its own thread by the capture loop, not by setLandscape, so it only runs while a
     * round is both active and ready.
     */
    private CardCropThread cardCropThread;
    private DdzRecognizer ddzRecognizer;
    private PanelOcrThread panelOcrThread;
    /**
     * Whether cardCropThread has been switched on for the current active phase; read and written
     * only inside the capture loop.
     */
    boolean ocrStarted = false;

    /**
     * Volatile so the capture loop sees a portrait change or destroy and leaves its while loop
     * after the current pass.
     */
    private volatile boolean running = false;
    private Service service;
    private Thread captureThread;
    private Thread ocrThread;
    private Thread panelThread;

    /**
     * Turns the pipeline on or off, but always switches cardCropThread off and leaves starting it
     * to the capture loop. Each worker thread reference is passed through
     * WorkerThreads.startUnlessAlive and the returned thread is stored, so repeated landscape
     * calls keep one handle per worker. The three queues are cleared on both transitions so
     * earlier frames are not processed.
     */
    public void setLandscape(boolean landscape) {

        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            // The portrait path resets state instead of starting threads; the loop itself stops
            // through running, which the caller has already cleared.
            reset();
        }

        ddzRecognizer.setLandscape(landscape);
        cardCropThread.setLandscape(false);
        panelOcrThread.setLandscape(landscape);

        if (landscape) {
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, ddzRecognizer);
            panelThread = WorkerThreads.startUnlessAlive(panelThread, panelOcrThread);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tag = "bbbbb";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A second landscape event while already running returns early, so workers are not
            // reconfigured and queues are not cleared mid-session.
            if (running) {
                return;
            }
            running = true;
            tag = "aaa";
        } else {
            running = false;
        }
        Log.e("aaa", tag);
        //设置横竖屏OCR
        setLandscape(running);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());

        service = this;

        // Workers are created once per service and must exist before setLandscape runs, since it
        // calls into all three without null checks.
        panelOcrThread = new PanelOcrThread(this,this);
        ddzRecognizer = new DdzRecognizer(this,this);
        cardCropThread = new CardCropThread(this,this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);

    }

    @Override
    public void onDestroy() {
        // Only a running pipeline is shut down; clearing running first lets the capture loop exit,
        // then setLandscape(false) resets state and switches the workers off.
        if (running) {
            running = false;
            setLandscape(false);
        }
        super.onDestroy();
    }


    class CaptureLoop implements Runnable{
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {

                try {
                    // A fixed 45 ms pause per pass caps capture at about 22 frames a second, and
                    // fewer once capture time is added.
                    Thread.sleep(45);

                    long startTime = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);

                    if (bitmap != null) {
                        //布局参数未就绪时，先按当前截图计算布局
                        if (widthScale==0||pivotX==0) {
                            // The layout fields start at zero, so the first non-null frame sizes
                            // the layout and configures both recognizers; that frame is then
                            // dropped by continue, and this branch repeats until widthScale and
                            // pivotX are non-zero.
                            ServiceLayoutHelper.applyServiceLayout(bitmap,"Child_PanPan_DdzService","jj","jj",service);
                            ddzRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 30,1,1);
                            cardCropThread.configure(widthScale, heightScale,regionRight,regionBottom,offsetX,offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 20,
                                                     55, 80, 105,0);
                            continue;
                        }
                        
                        
                        // Outside an active round only the cropped region goes to queue C, and a
                        // card crop thread left on from the previous round is switched off once.
                        if (!active) {
                            if (ocrStarted) {
                                cardCropThread.setLandscape(false);
                                ocrStarted = false;
                            }
                            // Frames are dropped rather than queued once C holds MAX_QUEUE_SIZE
                            // items, which bounds memory when the reader falls behind.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                                // notify must be called while holding the queue's monitor,
                                // otherwise Java throws IllegalMonitorStateException; a thread
                                // waiting on bitmapQueueC wakes to take the frame.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }

                        } else {
                            // The first active frame only clears the queues and marks ready, so no
                            // pre-round frames carry into the round; the frame itself is not
                            // queued.
                            if (ready == false) {
                                clearQueues();
                                ready = true;
                                Log.e("", "找底牌");
                            } else {

                                // Queue G is emptied on every ready frame, so it does not
                                // accumulate during the round.
                                if (bitmapQueueG.size()>0){
                                    bitmapQueueG.clear();
                                }
                                // The card crop runnable gets a new Thread once per active phase;
                                // ocrStarted blocks a second start until the inactive branch
                                // resets it.
                                if (!ocrStarted) {
                                    cardCropThread.setLandscape(true);
                                    Thread cardOcrSurfaceThread = new Thread(cardCropThread);
                                    cardOcrSurfaceThread.start();

                                    ocrStarted = true;
                                }

                              // While remaining is below 24, each frame goes cropped into J and
                              // whole into H, so remaining 23 feeds both queues; at 24 or more
                              // only H receives the frame.
                              if (remaining < 24) {
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                        //裁剪后加入J队列
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                        //唤醒等待J队列的线程
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    //将截图加入H队列
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                        //唤醒等待H队列的线程
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }
                                } else {//将截图加入H队列
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                        //唤醒等待H队列的线程
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }
                                }
                                // Runs after every ready frame, whichever queues accepted it.
                                checkEndOfRound();

                            }
                        }

                    }


                } catch (Exception e) {
                    // An exception ends only the current pass; the loop continues while running
                    // stays true.
                    e.printStackTrace();
                }
            }
        }
    }


}
