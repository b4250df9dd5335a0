package com.ixtazo.mn.yhp.service.actself.xianyi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures the screen only while landscape. Until the layout is known it configures both readers,
 * then feeds frames into bitmapQueueC, bitmapQueueJ and bitmapQueueH.
 */
public class C_Xianyi_PdkService extends B_PdkJdService {
    private Service service;
    private PdkRecognizer pdkRecognizer;
    private OutRegionReader outRegionReader;
    private OcrThread ocrThread;

    /**
     * 开始/停止截屏线程
     */
    public void setLandscape(boolean enter) {
        if (enter) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        pdkRecognizer.setLandscape(enter);
        // outRegionReader is always switched off here. The capture loop starts it only once active
        // and ready are both true.
        outRegionReader.setLandscape(false);
        ocrThread.setLandscape(enter);
        if (enter) {
            pdkRecognizerThread = WorkerThreads.startUnlessAlive(pdkRecognizerThread, pdkRecognizer);
            ocrThreadThread = WorkerThreads.startUnlessAlive(ocrThreadThread, ocrThread);
        }
        // Queues are cleared on both entry and exit, so frames from the previous orientation never
        // reach the readers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread pdkRecognizerThread;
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
        // landscape is assigned before this call so the new capture loop does not exit on its
        // first check.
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
        pdkRecognizer = new PdkRecognizer(this, this);
        outRegionReader = new OutRegionReader(this, this);

        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);


    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(50);

                    System.currentTimeMillis();

                    Bitmap frame = captureFrame(0);
                    if (frame != null) {

                        // A zero widthScale or pivotX means no layout yet. applyServiceLayout
                        // derives it from this frame, then both readers are configured, and the
                        // frame itself is not queued.
                        if (widthScale == 0.0 || pivotX == 0.0f) {
                            ServiceLayoutHelper2.applyServiceLayout(frame, C_Xianyi_PdkService.class.getSimpleName(), "jj", "jj", service);
                            // For fifteen-card variants, named by 十五张 or 15张 in sourceKey,
                            // columnCount is replaced before pdkRecognizer receives it.
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1000;
                            }
                            Log.e("A跑得快", "TOP=" + pivotX + ",H=" + rowCount + "," + columnCount);
                            pdkRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
                            outRegionReader.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 65, 95, 115, 1);
                        } else {
                            frame.getHeight();
                            if (!active) { //不在运行中
                                if (ocrStarted) {
                                    outRegionReader.setLandscape(false);
                                    ocrStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // bitmapQueueC receives the output of ocrRecognizer.cropByRatio, not the
                                    // raw frame. Only this queue is notified here.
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
                                    // bitmapQueueG is emptied on every ready frame, so it never
                                    // carries entries across frames.
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!ocrStarted) {
                                        outRegionReader.setLandscape(true);
                                        new Thread(outRegionReader).start();
                                        ocrStarted = true;
                                    }
                                    // bitmapQueueJ gets the output of ocrRecognizer.cropByRatio and bitmapQueueH
                                    // the raw frame, both capped at MAX_QUEUE_SIZE and neither
                                    // notified.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap copy = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(copy);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(frame);
                                    }
                                    checkGameOver();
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
