package com.ixtazo.mn.yhp.service.actself.xlhnphz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures the screen only while landscape, sets up both workers from the first usable frame, then
 * routes frames into bitmapQueueC, bitmapQueueJ and bitmapQueueH by round state.
 */
public class Child_Xlhnphz_PdkErService extends DdzJdService {
    private Service service;
    private PdkRecognizer cardOcrWorker;
    private OcrThread ocrThread;
    private OutRegionReader cardMatchWorker;

    /**
     * 开始/停止截屏线程
     */
    public void setLandscape(boolean enter) {
        if (enter) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        cardOcrWorker.setLandscape(enter);
        // cardMatchWorker is always switched off here. The capture loop starts it once active and
        // ready are both true.
        cardMatchWorker.setLandscape(false);
        ocrThread.setLandscape(enter);
        if (enter) {
            cardOcrWorkerThread = WorkerThreads.startUnlessAlive(cardOcrWorkerThread, cardOcrWorker);
            ocrThreadThread = WorkerThreads.startUnlessAlive(ocrThreadThread, ocrThread);
        }
        // Queues are cleared on both entry and exit, so no frame from the previous orientation
        // reaches the workers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread cardOcrWorkerThread;
    private Thread ocrThreadThread;
    boolean ocrStarted = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        // landscape is assigned before this call so the new capture loop sees true on its first
        // check.
        setLandscape(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setLandscape(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // 在Service的onCreate()方法中初始化屏幕显示参数
        initProjection(getApplicationContext());

        service = this;
        ocrThread = new OcrThread(this, this);
        cardOcrWorker = new PdkRecognizer(this, this);
        cardMatchWorker = new OutRegionReader(this, this);

        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);


    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(45);

                    System.currentTimeMillis();

                    Bitmap frame = captureFrame(720);
                    if (frame != null) {

                        // A zero widthScale or pivotX means no layout yet. This frame only sets up
                        // the layout and both workers and is not queued.
                        if (widthScale == 0.0 || pivotX == 0.0f) {
                            ServiceLayoutHelper2.applyServiceLayout(frame, Child_Xlhnphz_PdkErService.class.getSimpleName(), "jj", "jj", service);
                            // For fifteen-card variants, named by 十五张 or 15张 in sourceKey,
                            // columnCount is replaced before cardOcrWorker receives it.
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1090;
                            }
                            cardOcrWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 1, 1);
                            cardMatchWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 50, 95, 120, 145, 1);
                            // Logs the frame size used for the layout, once per layout attempt.
                            Logger.writeLog("Imgw=" + frame.getWidth() + ",ImgH= " + frame.getHeight());
                        } else {
                            if (!active) { //不在运行中
                                if (ocrStarted) {
                                    cardMatchWorker.setLandscape(false);
                                    ocrStarted = false;
                                }
                                // bitmapQueueC receives the output of ocrRecognizer.cropByRatio, capped at
                                // MAX_QUEUE_SIZE. The notify wakes the worker waiting on this
                                // queue.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap ocrFrame = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(ocrFrame);
                                    synchronized (bitmapQueueC) { // 只有在收到通知时，线程的循环才会往下执行
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else { //在运行中
                                // The first active frame only clears the queues and sets ready.
                                // Queuing starts with the next frame.
                                if (!ready && active) { // 找底牌
                                    clearQueues();
                                    ready = true;
                                    Log.e("", "找底牌");
                                } else if (ready && active) {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    // ocrStarted keeps cardMatchWorker to one start per active
                                    // stretch. It is cleared once active goes false.
                                    if (!ocrStarted) {
                                        cardMatchWorker.setLandscape(true);
                                        new Thread(cardMatchWorker).start();
                                        ocrStarted = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap copy = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(copy);
                                    }
                                    // bitmapQueueH is notified here while bitmapQueueJ is not, so only
                                    // the bitmapQueueH consumer wakes per frame.
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(frame);
                                        synchronized (bitmapQueueH) { // 只有在收到通知时，线程的循环才会往下执行
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    checkAutoEnd();
                                }
                            }
                        }

                    }


                } catch (Exception e) {
                    // A failing frame is only printed, and capturing goes on while landscape
                    // holds.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
