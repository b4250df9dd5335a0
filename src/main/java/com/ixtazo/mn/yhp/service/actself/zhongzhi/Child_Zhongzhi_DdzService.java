package com.ixtazo.mn.yhp.service.actself.zhongzhi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for this game variant that uses CardCropThread as its per-round worker. It wakes
 * queue consumers explicitly after each offer.
 */
public class Child_Zhongzhi_DdzService extends B_DdzJdService {
    private DdzOcrThread cardRecognizer;
    private DdzRecognizer frameProcessor;
    private Service service;
    private CardCropThread screenRecognizer;
    /**
     * Tracks whether the crop worker thread has been started for the current ready period. It is
     * cleared when the round goes inactive so that a later round restarts it.
     */
    boolean workerStarted = false;
    /**
     * Set only by onConfigurationChanged. The capture loop exits on the first check that finds it
     * false.
     */
    private volatile boolean running = false;
    private volatile Thread captureThread;
    private Thread frameProcessorThread;
    private Thread cardRecognizerThread;

    /**
     * Grabs a frame about every 60 ms. Inactive rounds go to queue C, active rounds without bottom
     * cards go to G, and ready rounds go to J and H.
     */
    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override
        public void run() {
            Thread.currentThread().getName();
            // Exceptions are swallowed per iteration, including an interrupted sleep, so only
            // running=false or a newer capture loop ends the thread.
            while (Child_Zhongzhi_DdzService.this.running && Thread.currentThread() == Child_Zhongzhi_DdzService.this.captureThread) {
                try {
                    Thread.sleep(60);
                    System.currentTimeMillis();
                    Bitmap frame = Child_Zhongzhi_DdzService.this.captureFrame(612);
                    if (frame != null) {
                        Bitmap cropped;
                        // A zero widthScale or pivotX means the layout is still unknown. The frame
                        // is spent on setup and not queued.
                        if (Child_Zhongzhi_DdzService.this.widthScale == 0.0d || Child_Zhongzhi_DdzService.this.pivotX == 0.0f) {
                            // Screen geometry not known yet: derive it from this frame and configure the recognizers
                            ServiceLayoutHelper.applyServiceLayout(frame, "Child_Zhongzhi_DdzService", "jj", "jj", Child_Zhongzhi_DdzService.this.service);
                            // Depends on applyServiceLayout having filled the geometry fields
                            // first.
                            Child_Zhongzhi_DdzService.this.frameProcessor.configure(Child_Zhongzhi_DdzService.this.widthScale, Child_Zhongzhi_DdzService.this.heightScale, Child_Zhongzhi_DdzService.this.columnCount, Child_Zhongzhi_DdzService.this.rowCount, Child_Zhongzhi_DdzService.this.floatArrayData, 60, 1, 1);
                            Child_Zhongzhi_DdzService.this.screenRecognizer.configure(Child_Zhongzhi_DdzService.this.widthScale, Child_Zhongzhi_DdzService.this.heightScale, Child_Zhongzhi_DdzService.this.regionRight, Child_Zhongzhi_DdzService.this.regionBottom, Child_Zhongzhi_DdzService.this.offsetX, Child_Zhongzhi_DdzService.this.sizeWidth, Child_Zhongzhi_DdzService.this.sizeHeight, Child_Zhongzhi_DdzService.this.offsetY, Child_Zhongzhi_DdzService.this.offsetZ, Child_Zhongzhi_DdzService.this.sizeDepth, Child_Zhongzhi_DdzService.this.intArrayData, 30, 76, 105, 128, 1);
                        } else {
                            frame.getHeight();
                            if (!Child_Zhongzhi_DdzService.this.active) {
                                if (Child_Zhongzhi_DdzService.this.workerStarted) {
                                    Child_Zhongzhi_DdzService.this.screenRecognizer.setLandscape(false);
                                    Child_Zhongzhi_DdzService.this.workerStarted = false;
                                }
                                // When the queue is full the frame is dropped, so capture never
                                // blocks on a slow consumer.
                                if (Child_Zhongzhi_DdzService.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    cropped = Child_Zhongzhi_DdzService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzService.this.pivotY, Child_Zhongzhi_DdzService.this.pivotX, Child_Zhongzhi_DdzService.this.regionTop, Child_Zhongzhi_DdzService.this.regionLeft);
                                    Child_Zhongzhi_DdzService.bitmapQueueC.offer(cropped);
                                    // notify needs the queue's monitor held, otherwise it throws
                                    // IllegalMonitorStateException. It wakes one thread waiting on
                                    // this queue object.
                                    synchronized (Child_Zhongzhi_DdzService.bitmapQueueC) {
                                        Child_Zhongzhi_DdzService.bitmapQueueC.notify();
                                    }
                                }
                            } else if (!Child_Zhongzhi_DdzService.this.ready) {
                                // The queues are emptied on every frame while searching, so stale
                                // crops do not pile up.
                                Child_Zhongzhi_DdzService.this.clearQueues();
                                if (Child_Zhongzhi_DdzService.bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // The search region comes from floatArrayData[0..3]. A shorter
                                    // array throws and the frame is skipped by the catch below.
                                    cropped = Child_Zhongzhi_DdzService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzService.this.floatArrayData[0], Child_Zhongzhi_DdzService.this.floatArrayData[1], Child_Zhongzhi_DdzService.this.floatArrayData[2], Child_Zhongzhi_DdzService.this.floatArrayData[3]);
                                    Child_Zhongzhi_DdzService.bitmapQueueG.offer(cropped);
                                    synchronized (Child_Zhongzhi_DdzService.bitmapQueueG) {
                                        Child_Zhongzhi_DdzService.bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                            } else {
                                // Bottom cards found: start the crop worker and feed the play queues
                                if (Child_Zhongzhi_DdzService.bitmapQueueG.size() > 0) {
                                    // Leftover search crops are discarded once the round is ready.
                                    Child_Zhongzhi_DdzService.bitmapQueueG.clear();
                                }
                                // Starts the crop worker once per ready period. Without this guard
                                // a new thread would start on every frame.
                                if (!Child_Zhongzhi_DdzService.this.workerStarted) {
                                    Child_Zhongzhi_DdzService.this.screenRecognizer.setLandscape(true);
                                    new Thread(Child_Zhongzhi_DdzService.this.screenRecognizer).start();
                                    Child_Zhongzhi_DdzService.this.workerStarted = true;
                                }
                                if (Child_Zhongzhi_DdzService.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    cropped = Child_Zhongzhi_DdzService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzService.this.pivotY, Child_Zhongzhi_DdzService.this.pivotX, Child_Zhongzhi_DdzService.this.regionTop, Child_Zhongzhi_DdzService.this.regionLeft);
                                    Child_Zhongzhi_DdzService.bitmapQueueJ.offer(cropped);
                                }
                                if (Child_Zhongzhi_DdzService.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H gets the full captured Bitmap, the same instance J's crop
                                    // was taken from.
                                    Child_Zhongzhi_DdzService.bitmapQueueH.offer(frame);
                                }
                                Child_Zhongzhi_DdzService.this.checkEndOfRound();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * true starts new capture, frameProcessor and cardRecognizer threads on every call, and false
     * calls reset(). The crop worker is always told to stop here, because only the capture loop
     * starts it.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            Thread thread = new Thread(new CaptureLoop(), "ocr");
            this.captureThread = thread;
            thread.start();
        } else {
            reset();
        }
        this.frameProcessor.setLandscape(capturing);
        this.screenRecognizer.setLandscape(false);
        this.cardRecognizer.setLandscape(capturing);
        if (capturing) {
            this.frameProcessorThread = WorkerThreads.startUnlessAlive(this.frameProcessorThread, this.frameProcessor);
            this.cardRecognizerThread = WorkerThreads.startUnlessAlive(this.cardRecognizerThread, this.cardRecognizer);
        }
        // Clearing on both start and stop keeps frames from an earlier session away from
        // consumers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String str;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Leaving landscape stops capture.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.running) {
                return;
            }
            this.running = true;
            str = "aaa";
        } else {
            this.running = false;
            str = "bbbbb";
        }
        Log.e("aaa", str);
        setCapturing(this.running);
    }

    @Override
    public void onCreate() {
        // The recognizers are created here and must exist before setCapturing runs, which happens
        // on the first configuration change.
        super.onCreate();
        initProjection(getApplicationContext());
        this.service = this;
        this.cardRecognizer = new DdzOcrThread(this, this);
        this.frameProcessor = new DdzRecognizer(this, this);
        this.screenRecognizer = new CardCropThread(this, this);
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
}
