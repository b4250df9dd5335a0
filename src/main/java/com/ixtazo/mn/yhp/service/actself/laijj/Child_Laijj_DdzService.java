package com.ixtazo.mn.yhp.service.actself.laijj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture follows screen orientation. Turning to landscape starts the capture loop and the
 * recognizer threads, and any other orientation stops them.
 */
public class Child_Laijj_DdzService extends B_DdzJdService {

    boolean scanStarted = false;
    private CardCropThread tableRecognizer;
    private Service serviceSelf;
    private DdzRecognizer cardRecognizer;
    private DdzOcrThread cardWatcher;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread cardRecognizerThread;
    private Thread cardWatcherThread;


    /**
     * True starts a capture thread unless one is alive. It loops only while running is true, so
     * running must already be set. The table recognizer is left off here because the capture loop
     * enables it once bottom cards are found. All three queues are emptied either way, so a
     * restarted thread never sees frames from the last session.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            // 启动截屏线程
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }
        cardRecognizer.setLandscape(capturing);
        tableRecognizer.setLandscape(false);
        cardWatcher.setLandscape(capturing);
        if (capturing) {
            // 横屏时启动处理线程
            cardRecognizerThread = WorkerThreads.startUnlessAlive(cardRecognizerThread, cardRecognizer);
            cardWatcherThread = WorkerThreads.startUnlessAlive(cardWatcherThread, cardWatcher);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
        } else {
            running = false;
        }
        Log.e("aaa", running == true ? "aaa" : "bbbbb");
        // running is assigned first, so the CaptureLoop started by setCapturing sees true and does
        // not exit at once.
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        serviceSelf = this;
        cardWatcher = new DdzOcrThread(this, this);
        cardRecognizer = new DdzRecognizer(this, this);
        tableRecognizer = new CardCropThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();// 可用处理器数量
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

    /**
     * 横屏期间每隔60毫秒截一次屏，按当前阶段裁剪后放入各队列
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(60);
                    System.currentTimeMillis();
                    Bitmap bitmap = null;
                    bitmap = captureFrame(612);
                    if (bitmap != null) {
                        // A zero widthScale or pivotX means no layout yet. This frame is used
                        // only to compute the layout and configure both recognizers, and is then
                        // dropped.
                        if (widthScale == 0 || pivotX == 0) {
                            // 尚无布局参数时，先按截图计算布局并配置处理线程
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Laijj_DdzService", "jj", "jj", serviceSelf);
                            cardRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 0, 1);
                            tableRecognizer.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 75, 105, 134, 0);
                            continue;
                        }
                        bitmap.getHeight();
                        // Outside the bottom phase, a table scan left on from an earlier round is
                        // switched off before frames go to queue C.
                        if (!active) {
                            if (scanStarted) {
                                tableRecognizer.setLandscape(false);
                                scanStarted = false;
                            }
                            // Every queue is capped at MAX_QUEUE_SIZE, and a frame that finds its
                            // queue full is dropped so the capture loop never blocks.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(bitmap);
                            }
                        } else if (!ready && active) {
                            // 找底牌
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(bitmap);
                            }
                            Log.e("", "找底牌");
                        } else if (ready && active) {
                            // Once bottom cards are found, frames still waiting in G are no longer
                            // needed.
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            // 只设置一次
                            if (!scanStarted) {
                                tableRecognizer.setLandscape(true);
                                new Thread(tableRecognizer).start();
                                scanStarted = true;
                            }
                            // Queue J gets a cropped copy only while remaining is below 24. H
                            // always gets the full frame, which is why the crop goes into a
                            // separate variable.
                            if (remaining < 24) {
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(cropped);
                                }
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                            }
                            checkEndOfRound();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
