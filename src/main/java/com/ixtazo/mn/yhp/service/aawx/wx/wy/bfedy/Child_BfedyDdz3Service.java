/*
 * Captures the screen about every 40 ms while captureStarted is true and feeds the frames to a
 * scanner, an OCR worker and a card reader through the inherited bitmap queues. setCapturing and
 * orientation changes lead to applyRunState, which starts the loop and workers or calls resetGame,
 * then empties queues A, F and H. The first frame with no layout known is passed to
 * ServiceLayoutConfigurer.configureLayout, and the resulting shared fields are pushed into the
 * scanner and the card reader. After that, roundInProgress and bottomCardsReady send frames to
 * queue A, queue E, or queues F and H, and the loop starts the card reader once per round.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzJd_ShuService;
import com.ixtazo.card.layout.service.ServiceLayoutConfigurer;
import com.ixtazo.mn.yhp.ocr11.CardOutReader;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BfedyDdz3Service extends B_DdzJd_ShuService {
    private CardScanner captureWorker;
    private CardOutReader cardWorker;
    private OcrWorker ocrWorker;
    private Service serviceContext;
    private WindowHelper displayHelper;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread ocrWorkerThread;
    /**
     * Acts only when the value changes. Turning on pauses the recognizer and turning off resumes
     * it, before applyRunState runs. A repeated value is ignored, so this path never starts a
     * second loop.
     */
    public void setCapturing(Boolean rung) {
        if (captureStarted != 	rung) {
            captureStarted = 	rung;
            if (captureStarted) {
                pauseRecognizer();
            }else {
                resumeRecognizer();
            }
            applyRunState(captureStarted);
        }
    }
    /**
     * The queues are cleared after the threads are started or the game is reset. Queue E is not
     * among them.
     */
    public void applyRunState(boolean isRunning) {
        if(isRunning) {
            // Each true call starts a new capture loop, scanner thread and OCR thread. The capture
            // loop ends once captureStarted is false.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop3(),"ocr");
        }else {
            resetGame();
        }
        // The flags are set before the worker threads are started below. The card reader stays off
        // until the loop reaches a round with bottom cards ready.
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
        // mode 0 means landscape and 1 means portrait, and only adjustForOrientation reads it.
        int mode = 1;
        String debugMessage="bbbbb";
        // Landscape stops capture and portrait starts it. A portrait change while capture is
        // already running starts no extra threads.
        boolean wasStarted = captureStarted;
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

        // Example: landscape while capture is already off still calls applyRunState(false), so
        // resetGame runs again. Portrait with capture off gives wasStarted false, so the loop and
        // workers start.
        if (!wasStarted || !captureStarted) {
            applyRunState(captureStarted);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayHelper = new WindowHelper(this);
        // If an overlay is already showing, only an error is logged and setup goes on.
        if(!displayHelper.isShowing()) {
            displayHelper.showSmall(this);
        }else {
            Log.e("","出错");
        }
        initScreenCapture(getApplicationContext());
        serviceContext = this;
        // The workers are only constructed here. Their threads start in applyRunState(true), or in
        // the capture loop for the card reader.
        ocrWorker = new OcrWorker(this,this);
        captureWorker = new  CardScanner(this, this);
        cardWorker = new CardOutReader(this,this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+cores);
        // Nothing is captured until setCapturing(true) or a portrait configuration change.
        captureStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes a running capture loop exit its while condition on its next
        // check.
        captureStarted = false;
        displayHelper.hideBig(this);
        displayHelper.hideSmall(this);
    }

    /**
     * Records whether the loop has started a card-reader thread for the current round. It is set
     * on start and cleared when no round is in progress.
     */
    boolean threadStarted = false;
    class CaptureLoop3 implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while(captureStarted){
                try{
                    // The sleep comes before each capture, so frames arrive at least 40 ms apart.
                    // A null capture skips the rest of the pass.
                    Thread.sleep(40);
                    long startTime = System.currentTimeMillis();
                    Bitmap  bmp = captureScreen(720);
                    if (bmp != null) {
                        // Either value being zero means the layout is unknown. This frame sets it
                        // up instead of being queued, and if either value stays zero the next
                        // frame does the same.
                        if(widthScale==0||leftMargin==0){
                            ServiceLayoutConfigurer.configureLayout(bmp,"Child_BfedyDdz3Service","jj","jj",serviceContext);
                            // Both workers are configured right after the layout call, using the
                            // shared fields as it left them.
                            captureWorker.configure(widthScale, heightScale,
                                    leftMargin, topMargin, bottomMargin,
                                    rightMargin, gridColumns, gridRows, floatValues);
                            cardWorker.setParameters(widthScale, heightScale,
                                    cardWidth, cardHeight,cardGapX,cardOffsetX,cardScaleX,cardGapY,cardOffsetY,cardScaleY,intValues);
                        } else  {

                            if (!roundInProgress) {
                                // The round is over, so the reader is switched off and the flag is
                                // reset for the next round.
                                if (threadStarted) {
                                    cardWorker.setLandscape(false);
                                    threadStarted = false;
                                }

                                // Each queue is capped at 20 frames, and a frame is dropped when
                                // the queue is full. notify runs inside the monitor, as Java
                                // requires, and wakes one waiting thread.
                                if (bitmapQueueA.size() < 20) {
                                    bitmapQueueA.offer(bmp);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // Before bottom cards are ready, each frame calls
                                // clearCaptureQueues and is then offered to queue E.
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
                                        // Only the first such frame of a round starts a reader
                                        // thread, while clearTempQueues runs on every frame.
                                        if (!threadStarted) {
                                            cardWorker.setLandscape(true);
                                            new Thread(cardWorker).start();
                                            threadStarted = true;
                                        }
                                        // F and H get separate bitmaps, the original and a mutable
                                        // copy. A full queue drops only its own frame.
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
                                        // Called after every frame queued while both flags are
                                        // true.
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
