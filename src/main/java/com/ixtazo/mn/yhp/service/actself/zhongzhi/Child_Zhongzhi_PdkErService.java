package com.ixtazo.mn.yhp.service.actself.zhongzhi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.popdetect.OutAreaReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture service for the Pdk variant. After the shared layout step it adjusts the hand-row
 * geometry for the screen's aspect ratio and the card-count mode.
 */
public class Child_Zhongzhi_PdkErService extends DdzJdService {
    private LegacyOcrThread cardRecognizer;
    private PdkRecognizer frameProcessor;
    private Service service;
    private OutAreaReader screenRecognizer;
    /**
     * Set only by onConfigurationChanged. The capture loop stops on the first check that finds it
     * false.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread cardRecognizerThread;
    /**
     * True while the popup reader started by the capture loop should run. It is cleared when the
     * round goes inactive.
     */
    boolean workerStarted = false;

    /**
     * Grabs a frame about every 40 ms. In this variant the active but not ready state lasts a
     * single frame, because ready is set immediately.
     */
    class CaptureLoop implements Runnable {
        CaptureLoop() {
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Exceptions, including an interrupted sleep, are caught per iteration. Only
            // running=false ends the loop.
            while (Child_Zhongzhi_PdkErService.this.running) {
                try {
                    Thread.sleep(40);
                    System.currentTimeMillis();
                    Bitmap frame = Child_Zhongzhi_PdkErService.this.captureFrame(612);
                    if (frame != null) {
                        Bitmap cropped;
                        // A zero widthScale or pivotX means the layout is unknown. This frame is
                        // used only for setup.
                        if (Child_Zhongzhi_PdkErService.this.widthScale == 0.0d || Child_Zhongzhi_PdkErService.this.pivotX == 0.0f) {
                            // Screen geometry not known yet: derive it from this frame and configure the recognizers
                            ServiceLayoutHelper2.applyServiceLayout(frame, "Child_Zhongzhi_PdkErService", "jj", "jj", Child_Zhongzhi_PdkErService.this.service);
                            double aspectRatio = (double) frame.getWidth() / frame.getHeight();
                            // Hand row position and height depend on the screen aspect ratio
                            if (Child_Zhongzhi_PdkErService.this.widthScale != Child_Zhongzhi_PdkErService.this.heightScale) {
                                if (aspectRatio < 2.0d) {
                                    Child_Zhongzhi_PdkErService.this.pivotX = 1.5f;
                                    Child_Zhongzhi_PdkErService.this.rowCount = 70;
                                } else if (aspectRatio == 2.0d) {
                                    Child_Zhongzhi_PdkErService.this.pivotX = 1.53f;
                                    Child_Zhongzhi_PdkErService.this.rowCount = 77;
                                } else if (aspectRatio > 2.0d) {
                                    Child_Zhongzhi_PdkErService.this.pivotX = 1.57f;
                                    Child_Zhongzhi_PdkErService.this.rowCount = 80;
                                } else {
                                    Child_Zhongzhi_PdkErService.this.pivotX = 1.57f;
                                    Child_Zhongzhi_PdkErService.this.rowCount = 80;
                                }
                            }
                            // Either spelling of the fifteen-card mode in sourceKey selects column
                            // count 1160.
                            if (Child_Zhongzhi_PdkErService.this.sourceKey.contains("十五张") || Child_Zhongzhi_PdkErService.this.sourceKey.contains("15张")) {
                                Child_Zhongzhi_PdkErService.this.columnCount = 1160;
                            }
                            // This check runs after the card-count check, so a wide screen
                            // overrides it. For example, 2340x1080 is about 2.17, giving 1276 even
                            // in fifteen-card mode.
                            if (aspectRatio > 2.12d) {
                                Child_Zhongzhi_PdkErService.this.columnCount = 1276;
                            }
                            Log.e("中至跑得快", "TOP=" + Child_Zhongzhi_PdkErService.this.pivotX + ",H=" + Child_Zhongzhi_PdkErService.this.rowCount + "," + Child_Zhongzhi_PdkErService.this.columnCount);
                            // Must come after all the overrides above, because it reads
                            // pivotX-independent fields plus rowCount and columnCount as they
                            // stand now.
                            Child_Zhongzhi_PdkErService.this.frameProcessor.configure(Child_Zhongzhi_PdkErService.this.widthScale, Child_Zhongzhi_PdkErService.this.heightScale, Child_Zhongzhi_PdkErService.this.columnCount, Child_Zhongzhi_PdkErService.this.rowCount, Child_Zhongzhi_PdkErService.this.floatArrayData, 50, 1, 1);
                            Child_Zhongzhi_PdkErService.this.screenRecognizer.configure(Child_Zhongzhi_PdkErService.this.widthScale, Child_Zhongzhi_PdkErService.this.heightScale, Child_Zhongzhi_PdkErService.this.regionRight, Child_Zhongzhi_PdkErService.this.regionBottom, Child_Zhongzhi_PdkErService.this.offsetX, Child_Zhongzhi_PdkErService.this.sizeWidth, Child_Zhongzhi_PdkErService.this.sizeHeight, Child_Zhongzhi_PdkErService.this.offsetY, Child_Zhongzhi_PdkErService.this.offsetZ, Child_Zhongzhi_PdkErService.this.sizeDepth, Child_Zhongzhi_PdkErService.this.intArrayData, 30, 80, 108, 130, 0, -1);
                        } else {
                            frame.getHeight();
                            if (!Child_Zhongzhi_PdkErService.this.active) {
                                if (Child_Zhongzhi_PdkErService.this.workerStarted) {
                                    Child_Zhongzhi_PdkErService.this.screenRecognizer.setLandscape(false);
                                    Child_Zhongzhi_PdkErService.this.workerStarted = false;
                                }
                                // When the queue is already at BitmapHelper.MAX_QUEUE_SIZE the frame
                                // is dropped rather than blocking.
                                if (Child_Zhongzhi_PdkErService.bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    cropped = Child_Zhongzhi_PdkErService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_PdkErService.this.pivotY, Child_Zhongzhi_PdkErService.this.pivotX, Child_Zhongzhi_PdkErService.this.regionTop, Child_Zhongzhi_PdkErService.this.regionLeft);
                                    Child_Zhongzhi_PdkErService.bitmapQueueC.offer(cropped);
                                    // notify requires the queue's monitor, and it wakes one
                                    // consumer waiting on this queue object.
                                    synchronized (Child_Zhongzhi_PdkErService.bitmapQueueC) {
                                        Child_Zhongzhi_PdkErService.bitmapQueueC.notify();
                                    }
                                }
                            } else if (!Child_Zhongzhi_PdkErService.this.ready && Child_Zhongzhi_PdkErService.this.active) {
                                // Queues are cleared, then ready is set at once. Queue G is
                                // therefore never fed in this variant, and the next frame goes
                                // straight to the ready branch.
                                Child_Zhongzhi_PdkErService.this.clearQueues();
                                Child_Zhongzhi_PdkErService.this.ready = true;
                                Log.e("", "找底牌");
                            } else if (Child_Zhongzhi_PdkErService.this.ready && Child_Zhongzhi_PdkErService.this.active) {
                                if (Child_Zhongzhi_PdkErService.bitmapQueueG.size() > 0) {
                                    Child_Zhongzhi_PdkErService.bitmapQueueG.clear();
                                }
                                // The reader thread starts once per ready period. Without this
                                // guard every frame would spawn a thread.
                                if (!Child_Zhongzhi_PdkErService.this.workerStarted) {
                                    Child_Zhongzhi_PdkErService.this.screenRecognizer.setLandscape(true);
                                    new Thread(Child_Zhongzhi_PdkErService.this.screenRecognizer).start();
                                    Child_Zhongzhi_PdkErService.this.workerStarted = true;
                                }
                                if (Child_Zhongzhi_PdkErService.bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    cropped = Child_Zhongzhi_PdkErService.this.ocrRecognizer.cropByRatio(frame, Child_Zhongzhi_PdkErService.this.pivotY, Child_Zhongzhi_PdkErService.this.pivotX, Child_Zhongzhi_PdkErService.this.regionTop, Child_Zhongzhi_PdkErService.this.regionLeft);
                                    Child_Zhongzhi_PdkErService.bitmapQueueJ.offer(cropped);
                                }
                                if (Child_Zhongzhi_PdkErService.bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H receives the captured Bitmap itself, the same instance J's
                                    // crop was taken from.
                                    Child_Zhongzhi_PdkErService.bitmapQueueH.offer(frame);
                                }
                                Child_Zhongzhi_PdkErService.this.checkAutoEnd();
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
     * true starts the capture, frameProcessor and cardRecognizer threads not still alive, and false
     * calls resetGame(). The popup reader is always told to stop, because only the capture loop
     * starts it.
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
        // These queues are cleared on both start and stop, so no frame from a previous session
        // reaches the consumers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String str;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Any other orientation stops capture.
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
        // running is assigned before this call so the new capture thread sees true on its first
        // loop check.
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
        // The recognizers created below must exist before any configuration change, because
        // setCapturing dereferences all three.
        super.onCreate();
        initProjection(getApplicationContext());
        this.service = this;
        this.cardRecognizer = new LegacyOcrThread(this, this);
        this.frameProcessor = new PdkRecognizer(this, this);
        this.screenRecognizer = new OutAreaReader(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }
}
