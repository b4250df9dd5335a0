package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Landscape-only capture service. It feeds separate queues before the game starts, while the cards
 * are hidden, and after they are revealed.
 */
public class Child_XymjDdzService extends B_DdzJdService {

    private SpReadThread cardRecognizer;
    private Service ownerService;
    private OcrThread screenWorker;
    private PlayedCardsReader resultRecognizer;


    private volatile boolean running = false;

    private boolean captureStarted = false;
    private boolean ocrActive = false;
    private Thread captureThread;
    private Thread cardRecognizerThread;
    private Thread resultRecognizerThread;
    private Thread screenWorkerThread;
    /**
     * The queues are emptied first so frames from a previous session are not processed. With true,
     * all four threads start at once; with false, reset() runs.
     */
    public void setCapturing(boolean capturing) {
        clearQueues();

        bitmapQueueG.clear();
        cardRecognizer.setLandscape(capturing);
        resultRecognizer.setLandscape(capturing);
        screenWorker.setLandscape(capturing);
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "Ocr");
            cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, cardRecognizer);
            resultRecognizerThread = WorkerThreads.startUnlessAlive(resultRecognizerThread, resultRecognizer);
            screenWorkerThread = WorkerThreads.startUnlessAlive(screenWorkerThread, screenWorker);
        } else {
            reset();
        }
        // Both flags end up equal to capturing, whatever their earlier values.
        captureStarted = capturing;
        ocrActive =capturing;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running is the only stop signal for DdzCaptureLoop, so leaving landscape ends it after
        // the current pass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa","aaa");
        } else {
            running = false;
            Log.e("aaa","bbbbb");
        }
        setCapturing(running);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        ownerService = this;
        screenWorker = new OcrThread(this,this);
        cardRecognizer = new SpReadThread(this,this);

        resultRecognizer = new PlayedCardsReader(this,this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class DdzCaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    // A 55 ms pause caps capture at about 18 frames per second (1000 / 55), before
                    // counting capture time.
                    Thread.sleep(55L);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(576);
                    if (bitmap != null) {
                        // Zero scale values mean the layout is unmeasured. Those frames go to
                        // layout adjustment and to both recognizers' parameters instead.
                        if (widthScale != 0 && pivotX != 0) {
                            bitmap.getHeight();
                            // Frames 100 px wide or narrower are ignored.
                            if (bitmap.getWidth() > 100) {
                                if (!active) {
                                    // Capped at 20; extra frames are dropped, not blocked on.
                                    if (bitmapQueueC.size() < 20) {
                                        bitmapQueueC.offer(bitmap);
                                        synchronized (bitmapQueueC) {
                                            bitmapQueueC.notify();
                                        }
                                    }
                                } else {
                                    if (!ready) {
                                        // While the game runs with cards hidden, the other queues
                                        // are cleared on every frame, so only bitmapQueueG holds
                                        // work.
                                        clearQueues();
                                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueG.offer(bitmap);
                                            synchronized (bitmapQueueG) {
                                                bitmapQueueG.notify();
                                            }
                                        }
                                    } else {
                                        if (ready && active) {
                                            // Frames left from the hidden-card phase are discarded
                                            // once the cards are revealed.
                                            bitmapQueueG.clear();

                                            // The copy lets bitmapQueueH and bitmapQueueJ consumers
                                            // each own a separate Bitmap.
                                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                                            if (bitmapQueueH.size() < 20) {
                                                bitmapQueueH.offer(bitmap);
                                                synchronized (bitmapQueueH) {
                                                    bitmapQueueH.notify();
                                                }
                                            }
                                            if (bitmapQueueJ.size() < 20) {
                                                bitmapQueueJ.offer(copy);
                                                synchronized (bitmapQueueJ) {
                                                    bitmapQueueJ.notify();
                                                }
                                            }
                                            checkEndOfRound();//NOSONAR
                                        }
                                    }
                                }
                            }
                        } else {
                            ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_XymjDdzService","jj","jj",ownerService);
                            // Both calls take long positional int lists in different orders, so
                            // arguments must match each callee's parameter order exactly.
                            cardRecognizer.configure(widthScale,heightScale, pivotX,pivotY,regionTop,regionLeft,regionRight,regionBottom,offsetX,sizeWidth,sizeHeight,offsetY,offsetZ,sizeDepth,columnCount,rowCount,floatArrayData);
                            resultRecognizer.setParams(widthScale,heightScale, pivotX,pivotY,regionTop,regionLeft,regionRight,regionBottom,offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData);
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
