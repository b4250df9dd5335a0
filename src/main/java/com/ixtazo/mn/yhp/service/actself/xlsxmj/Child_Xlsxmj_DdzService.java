package com.ixtazo.mn.yhp.service.actself.xlsxmj;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.ocr11.PlateCropThread;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Same lifecycle as the other landscape-bound services. Here, though, queue C takes full frames,
 * and active-but-not-ready frames go to queue G.
 */
public class Child_Xlsxmj_DdzService extends B_DdzJdService {
    private Service hostService;
    private OcrWorker tertiaryWorker;
    private CardScanner primaryWorker;
    private PlateCropThread secondaryWorker;
    private volatile boolean running = false;
    private volatile int captureGeneration = 0;
    private Thread primaryThread;
    private Thread tertiaryThread;
    boolean workerStarted = false;

    /**
     * Each true call starts new capture and worker threads. Only real state changes should reach
     * it.
     */
    public void setCapturing(boolean enabled) {
        if (enabled) {
            captureGeneration++;
            (new Thread(new CaptureLoop(), "ocr")).start();
        } else {
            this.reset();
        }

        this.primaryWorker.setLandscape(enabled);
        // The secondary worker is left to the capture loop, which starts it once both active and
        // ready hold.
        this.secondaryWorker.setLandscape(false);
        this.tertiaryWorker.setLandscape(enabled);
        if (enabled) {
            primaryThread = WorkerThreads.startUnlessAlive(primaryThread, this.primaryWorker);
            tertiaryThread = WorkerThreads.startUnlessAlive(tertiaryThread, this.tertiaryWorker);
        }

        // Emptied on start and on stop, so stale frames never carry over.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String message;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. running has to be set first, because it is the
        // capture loop's condition.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            message = "aaa";
        } else {
            this.running = false;
            message = "bbbbb";
        }

        Log.e("aaa", message);
        this.setCapturing(this.running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initProjection(this.getApplicationContext());
        this.hostService = this;
        this.tertiaryWorker = new OcrWorker(this, this);
        this.primaryWorker = new CardScanner(this, this);
        this.secondaryWorker = new PlateCropThread(this, this);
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

    // Captures frames while in landscape and feeds them to the recognition queues
    class CaptureLoop implements Runnable {
        private final int generation = captureGeneration;

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running && generation == captureGeneration) {
                try {
                    // A 50 ms pause limits capture to about 20 frames per second.
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(720);
                    if (frame != null) {
                        if (widthScale != 0.0D && pivotX != 0.0F) {
                            frame.getHeight();
                            if (!active) {
                                if (workerStarted) {
                                    secondaryWorker.setLandscape(false);
                                    workerStarted = false;
                                }
                                // A full queue drops the frame instead of blocking the capture
                                // thread.
                                if (bitmapQueueC.size() < MAX_QUEUE_SIZE) {
                                    bitmapQueueC.offer(frame);
                                    // notify needs the queue's monitor held, otherwise it throws
                                    // IllegalMonitorStateException.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                                continue;
                            } else if (ready || !active) {
                                if (ready && active) {
                                    bitmapQueueG.clear();
                                    if (!workerStarted) {
                                        secondaryWorker.setLandscape(true);
                                        new Thread(secondaryWorker).start();
                                        workerStarted = true;
                                    }
                                    // The mutable copy gives J a bitmap separate from the one
                                    // placed in H. It is made even when J is full.
                                    Bitmap bitmap2 = frame.copy(frame.getConfig(), true);
                                    if (bitmapQueueH.size() < MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(frame);
                                    }
                                    if (bitmapQueueJ.size() < MAX_QUEUE_SIZE) {
                                        bitmapQueueJ.offer(bitmap2);
                                    }
                                    checkEndOfRound();
                                }
                            } else {
                                // Nothing here sets ready. So each active frame before then clears
                                // the queues and leaves only itself in G.
                                clearQueues();
                                if (bitmapQueueG.size() < MAX_QUEUE_SIZE) {
                                    bitmapQueueG.offer(frame);
                                }
                            }
                            continue;
                        }
                        // Runs only while widthScale or pivotX is still zero. Layout values are
                        // pushed to both workers from this frame.
                        ServiceLayoutHelper.applyServiceLayout(frame, "Child_Xlsxmj_DdzService", "jj", "jj",hostService);
                        primaryWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, columnCount, rowCount, floatArrayData);
                        secondaryWorker.setParams(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                    }
                } catch (Exception e) {
                    // A failure skips just this frame, and capture continues.
                    e.printStackTrace();
                }

            }

            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
