package com.ixtazo.mn.yhp.service.actself.lyscmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture follows orientation. Landscape starts the capture loop plus cardScanner and scanWatcher,
 * and any other orientation stops them and resets game state.
 */
public class Child_Lyscmj_PdkService extends B_PdkJdService {

    private Service serviceSelf;

    boolean scanStarted = false;
    private OutRegionReader tableScanner;
    private LegacyOcrThread scanWatcher;
    private PdkRecognizer cardScanner;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread cardScannerThread;
    private Thread scanWatcherThread;


    /**
     * tableScanner is always switched off here and is started later by the capture loop. Queues
     * are cleared in both directions, so a restart begins empty.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            // 启动截屏线程
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        cardScanner.setLandscape(capturing);
        tableScanner.setLandscape(false);
        scanWatcher.setLandscape(capturing);
        if (capturing) {
            // 横屏时启动处理线程
            cardScannerThread = WorkerThreads.startUnlessAlive(cardScannerThread, cardScanner);
            scanWatcherThread = WorkerThreads.startUnlessAlive(scanWatcherThread, scanWatcher);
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
        // running is set first, so the loop started here does not exit at once.
        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        serviceSelf = this;

        scanWatcher = new LegacyOcrThread(this, this);
        cardScanner = new PdkRecognizer(this, this);
        tableScanner = new OutRegionReader(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();// 可用处理器数量

        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        // Only in landscape: the base's reset needs the views, which a failed start never made.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * 横屏期间每隔50毫秒截一次屏，按当前阶段裁剪后放入各队列
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmap = null;
                    bitmap = captureFrame(684);
                    if (bitmap != null) {
                        // Both widthScale and pivotX must be nonzero before frames are
                        // processed. Otherwise the frame is spent on computing the layout.
                        if (widthScale != 0 && pivotX != 0) {
                            bitmap.getHeight();
                            if (!active) {
                                if (scanStarted) {
                                    tableScanner.setLandscape(false);
                                    scanStarted = false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(bitmap);
                                    // Wakes a thread waiting on bitmapQueueC's monitor, so a
                                    // consumer need not poll for the new crop.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else if (!ready && active) {
                                // 找底牌
                                clearQueues();
                                // ready is set as soon as queues are cleared, so the next
                                // frame already enters the scanning branch.
                                ready = true;
                                Log.e("", "找底牌");
                            } else if (ready && active) {
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                // 只设置一次
                                if (!scanStarted) {
                                    tableScanner.setLandscape(true);
                                    new Thread(tableScanner).start();
                                    scanStarted = true;
                                }
                                // Below 24 remaining, J gets a crop, H gets the full frame and the
                                // game-over check runs. The continue keeps the same frame from
                                // being offered to H twice. At 24 or more, only H is fed and
                                // checkGameOver is not called.
                                if (remaining < 24) {
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                    }
                                    checkGameOver();
                                    continue;
                                }
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(bitmap);
                                }
                            }
                        } else {
                            // 尚无布局参数时，先按截图计算布局并配置处理线程
                            ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_Lyscmj_PdkService", "jj", "jj", serviceSelf);
                            // The fifteen-card mode overrides columnCount after the layout is
                            // computed and before cardScanner is configured, so the scanner
                            // receives 1150.
                            if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                                columnCount = 1150;
                            }
                            Log.e("跑得快","TOP="+pivotX+",H="+rowCount+","+columnCount);
                            // Both recognizers are configured only from this branch, right after
                            // the layout fields are filled.
                            cardScanner.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 55, 0, 1);
                            tableScanner.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 38, 75, 101, 140, 1);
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
