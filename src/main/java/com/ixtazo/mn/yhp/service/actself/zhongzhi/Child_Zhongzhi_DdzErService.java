package com.ixtazo.mn.yhp.service.actself.zhongzhi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service for this game variant. It runs only while the device is in landscape, and
 * it starts its popup reader thread only once a round is both active and ready.
 */
public class Child_Zhongzhi_DdzErService extends DdzErService {
    private DdzRecognizer frameProcessor;
    private CardCropThread screenRecognizer;
    private DdzOcrThread cardRecognizer;
    private Service service;
    /**
     * Written by onConfigurationChanged and read by the capture thread. The capture loop ends on
     * the first check that finds it false.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread cardRecognizerThread;
    /**
     * True while the popup reader started by the capture loop should be running. It is reset when
     * the round goes inactive, so the next ready round starts a fresh thread.
     */
    boolean workerStarted = false;

    /**
     * Grabs a frame about every 45 ms and routes it by round state: inactive rounds feed queue C,
     * active but not ready rounds feed G, and ready rounds feed J and H.
     */
    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Only a false running flag stops this loop. Exceptions, including an interrupted
            // sleep, are caught below and the next iteration proceeds.
            while (Child_Zhongzhi_DdzErService.this.running) {
                try {
                    Thread.sleep(45);
                    System.currentTimeMillis();
                    Bitmap frame = Child_Zhongzhi_DdzErService.this.captureFrame(612);
                    if (frame != null) {
                        // A zero widthScale or pivotX means the layout has not been derived yet.
                        // This frame is used only for setup and is never queued.
                        if (Child_Zhongzhi_DdzErService.this.widthScale == 0.0d || Child_Zhongzhi_DdzErService.this.pivotX == 0.0f) {
                            // Screen geometry not known yet: derive it from this frame and configure the recognizers
                            ServiceLayoutHelper.applyServiceLayout(frame, "Child_Zhongzhi_DdzErService", "jj", "jj", Child_Zhongzhi_DdzErService.this.service);
                            // Must come after applyServiceLayout, because both configure calls
                            // read the fields it fills in.
                            Child_Zhongzhi_DdzErService.this.frameProcessor.configure(Child_Zhongzhi_DdzErService.this.widthScale, Child_Zhongzhi_DdzErService.this.heightScale, Child_Zhongzhi_DdzErService.this.columnCount, Child_Zhongzhi_DdzErService.this.rowCount, Child_Zhongzhi_DdzErService.this.floatArrayData, 60, 1, 1);
                            Child_Zhongzhi_DdzErService.this.screenRecognizer.configure(Child_Zhongzhi_DdzErService.this.widthScale, Child_Zhongzhi_DdzErService.this.heightScale, Child_Zhongzhi_DdzErService.this.regionRight, Child_Zhongzhi_DdzErService.this.regionBottom, Child_Zhongzhi_DdzErService.this.offsetX, Child_Zhongzhi_DdzErService.this.sizeWidth, Child_Zhongzhi_DdzErService.this.sizeHeight, Child_Zhongzhi_DdzErService.this.offsetY, Child_Zhongzhi_DdzErService.this.offsetZ, Child_Zhongzhi_DdzErService.this.sizeDepth, Child_Zhongzhi_DdzErService.this.intArrayData, 30, 76, 105, 128, 1);
                        } else {
                            frame.getHeight();
                            if (!Child_Zhongzhi_DdzErService.this.active) {
                                if (Child_Zhongzhi_DdzErService.this.workerStarted) {
                                    Child_Zhongzhi_DdzErService.this.screenRecognizer.setLandscape(false);
                                    Child_Zhongzhi_DdzErService.this.workerStarted = false;
                                }
                                // Every queue is capped at BitmapHelper.MAX_QUEUE_SIZE. When a queue
                                // is full the frame is dropped instead of waiting for the
                                // consumer.
                                if (Child_Zhongzhi_DdzErService.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = Child_Zhongzhi_DdzErService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzErService.this.pivotY, Child_Zhongzhi_DdzErService.this.pivotX, Child_Zhongzhi_DdzErService.this.regionTop, Child_Zhongzhi_DdzErService.this.regionLeft);
                                    Child_Zhongzhi_DdzErService.bitmapQueueC.offer(cropped);
                                }
                            } else if (!Child_Zhongzhi_DdzErService.this.ready && Child_Zhongzhi_DdzErService.this.active) {
                                // Queues are cleared on every frame of this state, so only the
                                // newest search crop survives.
                                Child_Zhongzhi_DdzErService.this.clearQueues();
                                if (Child_Zhongzhi_DdzErService.bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // Requires floatArrayData to hold at least four values. A
                                    // shorter array throws, the catch below swallows it, and the
                                    // frame is skipped.
                                    Bitmap cropped = Child_Zhongzhi_DdzErService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzErService.this.floatArrayData[0], Child_Zhongzhi_DdzErService.this.floatArrayData[1], Child_Zhongzhi_DdzErService.this.floatArrayData[2], Child_Zhongzhi_DdzErService.this.floatArrayData[3]);
                                    Child_Zhongzhi_DdzErService.bitmapQueueG.offer(cropped);
                                }
                                Log.e("", "找底牌");
                            } else if (Child_Zhongzhi_DdzErService.this.ready && Child_Zhongzhi_DdzErService.this.active) {
                                // Bottom cards found: start the popup reader and feed the play queues
                                if (Child_Zhongzhi_DdzErService.bitmapQueueG.size() > 0) {
                                    // Search crops are stale once the round is ready.
                                    Child_Zhongzhi_DdzErService.bitmapQueueG.clear();
                                }
                                // The workerStarted guard starts the reader thread once per ready
                                // period rather than once per frame.
                                if (!Child_Zhongzhi_DdzErService.this.workerStarted) {
                                    Child_Zhongzhi_DdzErService.this.screenRecognizer.setLandscape(true);
                                    new Thread(Child_Zhongzhi_DdzErService.this.screenRecognizer).start();
                                    Child_Zhongzhi_DdzErService.this.workerStarted = true;
                                }
                                frame.copy(frame.getConfig(), true);
                                if (Child_Zhongzhi_DdzErService.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = Child_Zhongzhi_DdzErService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_DdzErService.this.pivotY, Child_Zhongzhi_DdzErService.this.pivotX, Child_Zhongzhi_DdzErService.this.regionTop, Child_Zhongzhi_DdzErService.this.regionLeft);
                                    Child_Zhongzhi_DdzErService.bitmapQueueJ.offer(cropped);
                                }
                                if (Child_Zhongzhi_DdzErService.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H receives the captured Bitmap itself, which is the same
                                    // instance J's crop was cut from.
                                    Child_Zhongzhi_DdzErService.bitmapQueueH.offer(frame);
                                }
                                Child_Zhongzhi_DdzErService.this.checkRemainingCards();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

    /**
     * A call with true starts the capture, frameProcessor and cardRecognizer threads not still
     * alive, while false calls reset(). In both cases the popup reader is told to stop, because
     * only the capture loop starts it.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        this.frameProcessor.setLandscape(capturing);
        this.screenRecognizer.setLandscape(false);
        this.cardRecognizer.setLandscape(capturing);
        if (capturing) {
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, this.frameProcessor);
            cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, this.cardRecognizer);
        }
        // These queues are cleared on both start and stop, so frames from an earlier session never
        // reach the consumers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String str;
        // The value 2 is Configuration.ORIENTATION_LANDSCAPE. Any other orientation stops capture.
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
        // running is set before this call so that the new capture thread sees true on its first
        // check.
        setCapturing(this.running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // All three recognizers must exist before any configuration change arrives, because
        // setCapturing dereferences each of them.
        super.onCreate();
        initProjection(getApplicationContext());
        this.service = this;
        this.cardRecognizer = new DdzOcrThread(this, this);
        this.frameProcessor = new DdzRecognizer(this, this);
        this.screenRecognizer = new CardCropThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }
}
