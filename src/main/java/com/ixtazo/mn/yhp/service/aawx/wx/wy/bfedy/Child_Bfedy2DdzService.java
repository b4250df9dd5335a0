/*
 * Runs a screen-capture loop that, while captureStarted is true, grabs a frame about every 40 ms
 * and hands it to worker threads through the inherited bitmap queues. setCapturing and orientation
 * changes both end in applyRunState, which either starts the loop, scanner and OCR worker or calls
 * resetGame, and then empties queues A, F and H. The first usable frame only works out the screen
 * layout and passes it to the scanner and card reader. Later frames are routed by roundInProgress
 * and bottomCardsReady: queue A outside a round, queue E before the bottom cards are ready, and
 * queues F and H after that.
 */
package com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.shu.B_DdzJd_ShuService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.ocr11.CardOutReader;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.overlay.spe.WindowHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bfedy2DdzService extends B_DdzJd_ShuService {
    private CardScanner captureWorker;
    private CardOutReader cardWorker;
    private OcrWorker ocrWorker;
    private Service serviceContext;
    private WindowHelper displayHelper;
    private ServiceLayoutHelper imageUtil;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread ocrWorkerThread;
    /**
     * Only a change of value acts. Switching on calls pauseRecognizer and switching off calls
     * resumeRecognizer, and applyRunState follows either way. Repeating the current value does
     * nothing, so a second true from here never launches a second loop.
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
     * In both cases the queues are emptied at the end, so no frame from the previous run stays
     * queued.
     */
    public void applyRunState(boolean isRunning) {
        if(isRunning) {
            // Each true call starts a new capture loop, scanner thread and OCR thread. The capture
            // loop ends once captureStarted is false.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        }else {
            resetGame();
        }
        // The scanner and OCR flags are set before their threads are started below. The card
        // reader is always left off here, because only the capture loop switches it on, once
        // bottom cards are ready.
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
        // mode is 0 for landscape and 1 for portrait, and it goes only to
        // displayHelper.adjustForOrientation. debugMessage only changes the log text.
        int mode = 1;
        String debugMessage="bbbbb";
        // Landscape stops capture and portrait starts it. This sets captureStarted directly, bypassing
        // setCapturing's change check and its pause/resume calls; threads start only when capture
        // was not already running.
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
        // Example: portrait while already capturing gives wasStarted and captureStarted both true,
        // so nothing runs. Landscape always calls applyRunState(false), even if capture was
        // already off, which calls resetGame again.
        if (!captureStarted || !wasStarted) {
            applyRunState(captureStarted);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayHelper = new WindowHelper(this);
        // The small overlay is shown only when the helper reports nothing showing; otherwise an
        // error is logged and creation continues.
        if(!displayHelper.isShowing()) {
            displayHelper.showSmall(this);
        }else {
            Log.e("","出错");
        }
        initScreenCapture(getApplicationContext());
        serviceContext = this;
        // The workers are built with the service passed for both arguments. None runs until
        // applyRunState(true), or until the loop starts the card reader.
        ocrWorker = new OcrWorker(this,this);
        captureWorker = new  CardScanner(this, this);
        cardWorker = new CardOutReader(this,this);
        int cores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+cores);
        imageUtil = new ServiceLayoutHelper();
        // Nothing is captured until setCapturing(true) or a portrait configuration change.
        captureStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets a running capture loop leave its while condition after its
        // current pass. The overlay windows are hidden afterwards.
        captureStarted = false;
        displayHelper.hideBig(this);
        displayHelper.hideSmall(this);
    }

    /**
     * The loop sets this when it starts a card-reader thread for a round, and clears it once no
     * round is in progress.
     */
    boolean threadStarted = false;
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while(captureStarted){
                try{
                    Thread.sleep(40);
                    long startTime = System.currentTimeMillis();
                    Bitmap  bmp = captureScreen(720);
                    if (bmp != null) {
                        // A zero widthScale or leftMargin means the layout is not known yet, so
                        // this frame computes it instead of being queued.
                        if(widthScale==0||leftMargin==0){
                            ServiceLayoutHelper.applyServiceLayout(bmp,"Child_Bfedy2DdzService",
                                    "jj","jj",serviceContext);

                            // screens of 2:1 and wider use a larger card scale
                            if((double)bmp.getWidth()/bmp.getHeight()>=2){
                                // Example: a 2400 by 1080 frame gives about 2.22, so leftMargin
                                // becomes 1.43 and cardScaleX becomes 44.
                                leftMargin = 1.43f;
                                cardScaleX  =44;
                            }else{
                                // Example: a 1920 by 1080 frame gives about 1.78. This sets
                                // cardScaleX to 36 and leaves leftMargin as the layout call left
                                // it. If that is still zero, the next frame comes back here.
                                cardScaleX  = 36;

                            }
                            Log.e("获取到值2","virH="+widthScale+",cardHeight="+cardScaleX);
                            // Both workers get the values after the aspect-ratio override, so they
                            // see the final leftMargin and cardScaleX.
                            captureWorker.configure(widthScale, heightScale,
                                    leftMargin, topMargin, bottomMargin,
                                    rightMargin, gridColumns, gridRows, floatValues);
                            cardWorker.setParameters(widthScale, heightScale,
                                    cardWidth, cardHeight,cardGapX,cardOffsetX,cardScaleX,cardGapY,cardOffsetY,cardScaleY,intValues);
                        } else  {
                            Log.e("获取到值","virH="+widthScale+",cardHeight="+cardScaleX);

                            if (!roundInProgress) {
                                // The round has ended, so the card reader is switched off and the
                                // flag cleared, letting the next round start a new reader thread.
                                if (threadStarted) {
                                    cardWorker.setLandscape(false);
                                    threadStarted = false;
                                }
                                Bitmap bmp2 = bmp.copy(bmp.getConfig(), true);
                                // Each queue is capped at 20 frames, and a frame is dropped rather
                                // than waited on when it is full. notify requires the queue's
                                // monitor and wakes one thread waiting on it.
                                if (bitmapQueueA.size() < 20) {
                                    bitmapQueueA.offer(bmp);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }
                            } else {
                                // While a round runs without bottom cards, every frame calls
                                // clearCaptureQueues and then goes to queue E. The flag is read
                                // again after the clear.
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
                                        // threadStarted keeps this to one card-reader thread per
                                        // round, while clearTempQueues still runs on every frame.
                                        if (!threadStarted) {
                                            cardWorker.setLandscape(true);
                                            new Thread(cardWorker).start();
                                            threadStarted = true;
                                        }
                                        // F gets the captured bitmap and H gets a separate mutable
                                        // copy, so the two queues never hold the same bitmap. Each
                                        // cap is checked on its own, so one queue may take the
                                        // frame while the other drops it.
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
                                        checkEndOfDeal();

                                    }
                                }
                            }
                        }


                    }

                }catch (Exception e){
                        // Any failure, interruption included, only skips this frame; the loop
                        // stops only when captureStarted becomes false.
                        e.printStackTrace();
                }

            }
            Log.i("",threadName+"截屏线程 stop") ;
        }
    }
}
