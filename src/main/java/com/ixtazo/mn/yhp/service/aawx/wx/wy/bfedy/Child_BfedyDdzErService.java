/*
 * Captures the screen about every 50 ms while captureStarted is true and passes each frame to a
 * scanner, an OCR worker and a ReadOutsTask through the bitmap queues of the base class.
 * setCapturing and orientation changes both lead to applyRunState, which starts the loop and
 * workers or calls resetGame, then clears queues A, F and H. The first frame with no layout known
 * sets the layout and configures the scanner and reader. Later frames are routed by
 * roundInProgress and bottomCardsReady to queue A, queue E, or queues F and H, and the reader
 * thread is started once per round.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzEr_ShuService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.cutout.ReadOutsTask;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service built on B_DdzEr_ShuService, with a ReadOutsTask that also takes the
 * layout margins.
 */
public class Child_BfedyDdzErService extends B_DdzEr_ShuService {
    private CardScanner captureWorker;
    private ReadOutsTask cardWorker;
    private OcrWorker ocrWorker;
    private Service serviceContext;
    private WindowHelper displayHelper;
    private ServiceLayoutHelper imageUtil;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread ocrWorkerThread;
    public void setCapturing(Boolean rung) {
        // The old value is read before the update so the check below can tell a repeated true
        // apart. Example: false followed by false still calls applyRunState(false), which calls
        // resetGame again and clears the queues.
        boolean wasCapturing = captureStarted;
        if (captureStarted != 	rung) {
            captureStarted = 	rung;
            if (captureStarted) {
                // A change to true pauses the engine and a change to false resumes it. A repeated
                // value calls neither.
                pauseEngine();
            }else {
                resumeEngine();
            }
        }
        // This runs on every call except a repeated true, which would start another capture loop
        // and another set of workers.
        if (!(wasCapturing && captureStarted)) {
            applyRunState(captureStarted);
        }
    }
    /**
     * Whichever branch runs, the queues are cleared at the end. Queue E is left alone here.
     */
    public void applyRunState(boolean isRunning) {
        if(isRunning) {
            // Each true call starts a new capture loop, scanner thread and OCR thread. The capture
            // loop ends once captureStarted is false.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoopEr(),"ocr");
        }else {
            resetGame();
        }
        // The flags are set before the worker threads are started below. The reader is set off
        // here and is switched on only by the capture loop.
        captureWorker.setLandscape(isRunning);
        cardWorker.setLandscape(false);
        ocrWorker.setLandscape(isRunning);
        if(isRunning) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }
        this.bitmapQueueA.clear();
        this.bitmapQueueF.clear();
        this.bitmapQueueH.clear();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mode is 0 for landscape and 1 for portrait, and is used only by adjustForOrientation.
        int mode = 1;
        String debugMessage="bbbbb";
        // Landscape stops capture and portrait starts it. Setting captureStarted directly skips
        // setCapturing; a portrait change while already capturing starts no further threads.
        boolean wasCapturing = captureStarted;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //当前为横屏
            mode = 0;
            captureStarted = false;
            debugMessage="aaa";
        }else {
            //当前为竖屏
            mode = 1;
            captureStarted = true;
        }
        Log.e("aaa",debugMessage);
        displayHelper.adjustForOrientation(mode);

        // Example: landscape always calls applyRunState(false), even if capture was already off.
        // Portrait after landscape starts the loop and workers.
        if (!(wasCapturing && captureStarted)) {
            applyRunState(captureStarted);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayHelper = new WindowHelper(this);
        // When something is already showing, an error is logged instead and setup continues.
        if(!displayHelper.isShowing()) {
            displayHelper.showSmall(this);
        }else {
            Log.e("","出错");
        }
        initScreenCapture(getApplicationContext());
        serviceContext = this;
        // The three workers take the service for both arguments. Their threads start only in
        // applyRunState(true), or in the capture loop for the reader.
        ocrWorker = new OcrWorker(this,this);
        captureWorker = new  CardScanner(this, this);
        cardWorker = new ReadOutsTask(this,this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+cores);
        imageUtil = new ServiceLayoutHelper();
        // Nothing is captured until setCapturing(true) or a portrait configuration change.
        captureStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets a running loop exit at its next check of the while condition.
        captureStarted = false;
        displayHelper.hideBig(this);
        displayHelper.hideSmall(this);
    }

    /**
     * The loop sets this when it starts a reader thread in a round, and clears it when no round is
     * in progress.
     */
    boolean threadStarted = false;
    class CaptureLoopEr implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while(captureStarted){
                try{
                    // The wait comes first, so frames are at least 50 ms apart. An exception or
                    // null frame only skips that pass.
                    Thread.sleep(50);
                    long startTime = System.currentTimeMillis();
                    Bitmap  bmp = captureScreen(720);
                    if (bmp != null) {
                        // Either value being zero means the layout is unknown. This frame builds
                        // it instead of being queued, and any later frame repeats this while
                        // either value stays zero.
                        if(widthScale==0||leftMargin==0){
                            ServiceLayoutHelper.applyServiceLayout(bmp,"Child_BfedyDdzErService",
                                    "jj","jj",serviceContext);
                            captureWorker.configure(widthScale, heightScale,
                                    leftMargin, topMargin, bottomMargin,
                                    rightMargin, gridColumns, gridRows, floatValues);
                            // The reader gets the four margins as well as the card sizes, gaps,
                            // offsets and scales, all read after the layout call.
                            cardWorker.setParams(widthScale, heightScale,leftMargin,topMargin,bottomMargin,rightMargin,
                                    cardWidth, cardHeight,cardGapX,cardOffsetX,cardGapY,cardOffsetY,cardScaleX,cardScaleY,intValues);
                        } else  {

                            if (!roundInProgress) {
                                // With the round over, the reader is switched off and the flag
                                // reset, so the next round starts a fresh reader thread.
                                if (threadStarted) {
                                    cardWorker.setLandscape(false);
                                    threadStarted = false;
                                }
                                Bitmap bmp2 = bmp.copy(bmp.getConfig(), true);
                                // A full queue holds at most 20 frames and drops new ones rather
                                // than blocking. The synchronized block gives notify the monitor
                                // it needs to wake one waiting thread.
                                if (bitmapQueueA.size() < 20) {
                                    bitmapQueueA.offer(bmp);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // Before the bottom cards are ready, every frame calls
                                // clearCaptureQueues and then goes to queue E if it has room.
                                if (!bottomCardsReady) {
                                    clearCaptureQueues();
                                    if (!bottomCardsReady) {
                                        if (bitmapQueueE.size() < 20) {
                                            bitmapQueueE.offer(bmp);
                                            synchronized (bitmapQueueE) {
                                                bitmapQueueE.notify();
                                            }
                                        }
                                    }
                                    Log.e("cc", "度底牌");
                                } else {
                                    if (bottomCardsReady && roundInProgress) {
                                        clearTempQueues();
                                        // threadStarted limits this to one reader thread per
                                        // round, while clearTempQueues runs on each frame.
                                        if (!threadStarted) {
                                            cardWorker.setLandscape(true);
                                            new Thread(cardWorker).start();
                                            threadStarted = true;
                                        }
                                        // The copy means F and H never hold the same bitmap. Each
                                        // queue's cap is checked separately.
                                        Bitmap copy = bmp.copy(bmp.getConfig(), true);
                                        if (bitmapQueueF.size() < 20) {
                                            bitmapQueueF.offer(bmp);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                        if (bitmapQueueH.size() < 20) {
                                            bitmapQueueH.offer(copy);
                                            synchronized (bitmapQueueH) {
                                                bitmapQueueH.notify();
                                            }
                                        }
                                        // Runs after each frame queued while both flags are true.
                                        checkEndOfDeal();

                                    }
                                }
                            }
                        }


                    }

                }catch (Exception e){
                        // A failure, interruption included, skips only this frame; only captureStarted
                        // becoming false ends the loop.
                        e.printStackTrace();
                }

            }
            Log.i("",threadName+"截屏线程 stop") ;
        }
    }
}
