package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzLfService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.recognition2.CardRegionThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service. Frames are region-processed before reaching bitmapQueueC and
 * bitmapQueueH.
 */
public class Child_Xymj_DdzLfService extends B_DdzLfService {

    private Service ownerService;
    private volatile boolean running = false;
    boolean ocrActive = false;
    private CardRegionThread screenWorker;
    private DdzRecognizer cardRecognizer;
    private DdzOcrThread resultRecognizer;
    private Thread captureThread;
    private Thread cardRecognizerThread;
    private Thread resultRecognizerThread;

    /**
     * screenWorker is switched off here. The capture loop starts it only once the cards are
     * revealed. The queues are cleared after the workers start.
     */
    public void setCapturing(boolean started) {
        if (started) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzLfCaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        cardRecognizer.setLandscape(started);
        // Always false here, whatever started is, because screenWorker's lifecycle follows
        // ocrActive inside the loop.
        screenWorker.setLandscape(false);
        resultRecognizer.setLandscape(started);

        if (started) {
            cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, cardRecognizer);
            resultRecognizerThread = WorkerThreads.startUnlessAlive(resultRecognizerThread, resultRecognizer);
        }
        bitmapQueueC.clear();
        bitmapQueueJ.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        initProjection(getApplicationContext());
        ownerService = this;
        resultRecognizer = new DdzOcrThread(this, this);
        cardRecognizer = new DdzRecognizer(this, this);
        screenWorker = new CardRegionThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class DdzLfCaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(55L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap != null) {
                        if (widthScale != 0 && pivotX != 0) {
                            bitmap.getHeight();
                            // ocrActive is reset before the game starts, so screenWorker is
                            // restarted once per round.
                            if (!active) {
                                if (ocrActive) {
                                    screenWorker.setLandscape(false);
                                    ocrActive = false;
                                }
                                // processRegion runs only when there is room, so full-queue frames
                                // skip that work.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap processed =  ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(processed);

                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                // Until the cards are revealed, every frame clears the main queues
                                // and feeds bitmapQueueG only.
                                if (!ready) {
                                    clearQueues();
                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueG.offer(bitmap);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("","找底牌");
                                } else {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!ocrActive) {
                                        screenWorker.setLandscape(true);
                                        new Thread(screenWorker).start();
                                        ocrActive = true;
                                    }
                                    // bitmapQueueH receives what processRegion returns, and
                                    // bitmapQueueJ receives the original frame object. Neither offer
                                    // sends a notify.
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                        Bitmap processed =  ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueH.offer(processed);
                                    }

                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueJ.offer(bitmap);
                                    }
                                    checkEndOfRound();
                                }
                            }
                        } else {
                            ServiceLayoutHelper.applyServiceLayout(bitmap,"Child_Xymj_DdzLfService","jj","jj",ownerService);
                            // Geometry must already be set by the layout helper above, since these
                            // calls read the fields it fills.
                            cardRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
                            screenWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 58, 100, 140, 160, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();   //NOSONAR
                }
            }
            Log.i("",name+"截屏线程 stop");
        }
    }

}
