package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzLzService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.ocr.dispatch.OcrThread;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * While the device is in landscape, this service runs a capture loop that feeds screen frames into
 * queues for reader threads. The active and ready flags decide which queues get frames.
 */
public class Child_LzDdzqService extends B_DdzLzService {
    private DdzRecognizer lzDetector;
    private CardCropThread ddzProcessor;
    private Service service;

    /**
     * A call with true starts the capture and reader threads unless they are still alive. A call with false
     * resets the game and passes false to the readers.
     */
    public void setCapturing(boolean isRunning) {
        if (isRunning) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");
        } else {
            resetGame();
        }
        lzDetector.setLandscape(isRunning);  //串行读牌线程
        // The parallel reader is always switched off here. The capture loop starts it only when
        // both active and ready are set, and ocrActive records that.
        ddzProcessor.setLandscape(false);  //需要并行的时候才初始化线程
        cardWorker.setLandscape(isRunning);  //并行截图线程
        if (isRunning) {
            lzDetectorThread = WorkerThreads.startUnlessAlive(lzDetectorThread, lzDetector); //开启线程
            cardWorkerThread = WorkerThreads.startUnlessAlive(cardWorkerThread, cardWorker); //开启截屏线程
        }
        // The queues are emptied after the flags change, so frames queued before the switch are
        // never read.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    private OcrThread cardWorker;
    private volatile boolean capturing9 = false;//截图线程标志位
    private Thread captureThread;
    private Thread lzDetectorThread;
    private Thread cardWorkerThread;
    boolean ocrActive = false;  //并行线程是否已初始化

    /**
     * Capturing runs only in landscape. Every configuration change calls setCapturing, except one
     * that stays in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            capturing9 = false;
            Log.e("aaa", "bbbbb");
        } else {
            if (capturing9) {
                return;
            }
            capturing9 = true;
            Log.e("aaa", "aaa");
        }
        setCapturing(capturing9);
    }

    @Override
    public void onCreate() {  //服务启动
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        cardWorker = new OcrThread(this, this);
        lzDetector = new DdzRecognizer(this, this);
        ddzProcessor = new CardCropThread(this, this);
        int availableProcessors = java.lang.Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        if (capturing9) {
            capturing9 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureTask implements Runnable {//截屏线程
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // The flag is checked once per pass, so clearing it stops the loop after the current
            // frame.
            while (capturing9) {  //循环判断是否退出线程
                try {
                    // The 60 ms pause comes before every capture, so fewer than 17 frames are
                    // taken per second.
                    Thread.sleep(60);   //控制截屏速度
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(0);  //截屏方法 0是用的原图
                    if (bitmap != null) {
                        // A zero widthScale or pivotX means the layout is not set yet. This frame only
                        // computes the layout and pushes coordinates to both readers, and
                        // recognition starts on the next pass.
                        if (widthScale == 0 || pivotX == 0) {  //坐标还没初始化时先初始化，下次循环再识别
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_LzDdzqService", "jj", "jj", service);
                            lzDetector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 0, 1);
                            ddzProcessor.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 30, 80, 110, 150, 0);
                            continue;
                        }
                        bitmap.getHeight();

                    } else {
                        continue;
                    }
                    // Three phases: not active crops the region into C; active but not ready crops
                    // the bottom-card area into G; active and ready starts the parallel reader and
                    // fills J and H.
                    if (!active) {
                        if (ocrActive) {
                            // Leaving the active phase stops the parallel reader, so the next
                            // ready phase starts a new thread.
                            ddzProcessor.setLandscape(false);//并行线程结束
                            ocrActive = false;
                        }

                        // A full queue drops the frame instead of blocking the loop.
                        if (bitmapQueueC.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            continue;
                        }
                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                        bitmapQueueC.offer(cropped);
                        // notify must hold the same queue's monitor, or it throws
                        // IllegalMonitorStateException.
                        synchronized (bitmapQueueC) {
                            bitmapQueueC.notify();
                        }
                    } else if (!ready && active) {
                        clearQueues();
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap crop = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                            bitmapQueueG.offer(crop);
                            // The G frame is signalled on C's monitor, not on G's.
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                        Log.e("", "找底牌");
                    } else if (ready && active) {
                        // Once ready, leftover bottom-card crops are discarded.
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }

                        if (!ocrActive) {
                            ddzProcessor.setLandscape(true);
                            Thread detectThread = new Thread(ddzProcessor);
                            detectThread.start();
                            ocrActive = true;
                        }


                        if (bitmapQueueJ.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                        }else{
                       Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                        bitmapQueueJ.offer(cropped);
                        }

                        if (bitmapQueueH.size() >= BitmapHelper.MAX_QUEUE_SIZE) {

                        } else {
                            // H gets the whole frame, while J gets only the cropped region.
                            bitmapQueueH.offer(bitmap);
                            synchronized (bitmapQueueH) {
                                bitmapQueueH.notify();
                            }
                        }
                        checkEndOfRound();

                    }
                } catch (Exception e) {

                    // Any failure in one pass is printed, and the loop goes on with the next
                    // frame.
                    e.printStackTrace();

                }
            }
            Log.i("", threadName + "截屏线程 stop");

        }

    }


}
