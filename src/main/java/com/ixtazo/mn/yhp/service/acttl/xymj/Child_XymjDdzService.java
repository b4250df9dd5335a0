package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.capture.cards.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.capture2.SpReadThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;

/**
 * Landscape-only capture service. It feeds separate queues before the game starts, while the cards
 * are hidden, and after they are revealed.
 */
public class Child_XymjDdzService extends B_DdzJdService {

    private SpReadThread cardRecognizer;
    private Service ownerService;
    private OcrThread screenWorker;
    private PlayedCardsReader resultRecognizer;


    private boolean running = false;

    private boolean captureStarted = false;
    private boolean ocrActive = false;
    /**
     * The queues are emptied first so frames from a previous session are not processed. With true,
     * all four threads start at once; with false, reset() runs.
     */
    public void setCapturing(boolean capturing) {
        clearQueues();

        idleQueue.clear();
        cardRecognizer.setLandscape(capturing);
        resultRecognizer.setLandscape(capturing);
        screenWorker.setLandscape(capturing);
        if (capturing) {
            new Thread(new DdzCaptureLoop(), "Ocr").start();
            new Thread(cardRecognizer).start();
            new Thread(resultRecognizer).start();
            new Thread(screenWorker).start();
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
                        if (widthScale != 0 && virtualHeight != 0) {
                            bitmap.getHeight();
                            // Frames 100 px wide or narrower are ignored.
                            if (bitmap.getWidth() > 100) {
                                if (!gameStarted) {
                                    // Capped at 20; extra frames are dropped, not blocked on.
                                    if (pendingQueue.size() < 20) {
                                        pendingQueue.offer(bitmap);
                                        synchronized (pendingQueue) {
                                            pendingQueue.notify();
                                        }
                                    }
                                } else {
                                    if (!cardsRevealed) {
                                        // While the game runs with cards hidden, the other queues
                                        // are cleared on every frame, so only idleQueue holds
                                        // work.
                                        clearQueues();
                                        if (idleQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            idleQueue.offer(bitmap);
                                            synchronized (idleQueue) {
                                                idleQueue.notify();
                                            }
                                        }
                                    } else {
                                        if (cardsRevealed && gameStarted) {
                                            // Frames left from the hidden-card phase are discarded
                                            // once the cards are revealed.
                                            idleQueue.clear();

                                            // The copy lets frameQueue and copyQueue consumers
                                            // each own a separate Bitmap.
                                            Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                                            if (frameQueue.size() < 20) {
                                                frameQueue.offer(bitmap);
                                                synchronized (frameQueue) {
                                                    frameQueue.notify();
                                                }
                                            }
                                            if (copyQueue.size() < 20) {
                                                copyQueue.offer(copy);
                                                synchronized (copyQueue) {
                                                    copyQueue.notify();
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
                            cardRecognizer.configure(widthScale,heightScale, virtualHeight,regionX,regionWidth,regionY,regionHeight,cropLeft,cropTop,cropWidth,cropHeight,leftRegionX,leftRegionY,screenWidth,screenHeight,displayScale,scanPoints);
                            resultRecognizer.setParams(widthScale,heightScale, virtualHeight,regionX,regionWidth,regionY,regionHeight,cropLeft,cropTop,cropWidth,cropHeight,leftRegionX,leftRegionY,screenWidth,scanWeights);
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
