package com.ixtazo.mn.yhp.service.aawx.wx.xcx.datouddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.PanelOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-reading service for this layout. While the device is landscape it runs a capture loop and
 * feeds frames to the recognizer threads; which queue gets a frame depends on the active state.
 */
public class Child_DatouDdz_DdzService extends B_DdzJdService {

    /**
     * Tracks whether the capture loop has started cardCropThread, so the thread is started only
     * once per own active turn.
     */
    boolean ocrStarted = false;
    private DdzRecognizer ddzRecognizer;
    private CardCropThread cardCropThread;
    /**
     * Set by onConfigurationChanged. The capture loop runs while this is true and exits after its
     * current pass once it turns false.
     */
    private volatile boolean running = false;
    private PanelOcrThread panelOcrThread;
    private Service service;
    private Thread captureThread;
    private Thread ddzRecognizerThread;
    private Thread panelOcrWorker;

    class DdzCaptureLoop implements Runnable {
        /**
         * 循环截屏，按叫分状态把画面分发到各识别队列；区域未初始化时先做布局配置
         */
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    // A 55 ms pause caps capture at about 18 frames per second (1000 / 55).
                    Thread.sleep(55);
                    long getImgTime = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap != null) {
                        // A zero widthScale or pivotX means the layout has not been applied yet.
                        // That frame goes to the setup branch instead of any queue.
                        if (widthScale != 0 && pivotX != 0) {
                            if (!active) {//不在叫分
                                if (ocrStarted) {//已经开启线程
                                    // Leaving the active state stops the crop thread. Clearing
                                    // the flag lets the next own turn start a fresh one.
                                    cardCropThread.setLandscape(false);//停止线程。
                                    ocrStarted = false;//修改状态
                                }
                                // When a queue is full the frame is dropped rather than queued, so
                                // slow consumers cannot make memory grow.
                                if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){//判断尺寸
                                    Bitmap fullBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(fullBitmap);
                                    // notify must be called while holding the queue's monitor, or
                                    // it throws IllegalMonitorStateException.
                                    synchronized (bitmapQueueC){
                                        bitmapQueueC.notify();
                                    }
                                }
                            } else {
                                if (!ready) {//不是我叫分
                                    clearQueues();
                                    if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){//判断尺寸
                                        Bitmap fullBitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(fullBitmap);
                                        synchronized (bitmapQueueG){
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("", "找底牌");
                                } else {//我在叫分
                                    // Frames of bottom cards left over from others' turns are
                                    // dropped once it is our turn to bid.
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!ocrStarted) {//未开启线程
                                        // The flag is set before the thread starts, so the thread
                                        // sees it enabled from its first pass.
                                        cardCropThread.setLandscape(true);
                                        new Thread(cardCropThread).start();
                                        ocrStarted = true;
                                    }
                                    if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){//判断尺寸
                                        Bitmap fullBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(fullBitmap);
                                        synchronized (bitmapQueueJ){
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){//判断尺寸
                                        // This queue gets the uncropped frame itself. bitmapQueueJ
                                        // gets a cropped bitmap instead.
                                        bitmapQueueH.offer(bitmap);
                                        synchronized (bitmapQueueH){
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    checkEndOfRound();
                                }
                            }
                        } else {//等待初始化
                            // Layout is derived from this frame, which is then used only for
                            // configuration. Later passes use the configured areas.
                            ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_DatouDdz_DdzService", "jj", "jj", service);
                            ddzRecognizer.configure(
                                    widthScale, heightScale,
                                    columnCount, rowCount,
                                    floatArrayData, 55, 1, 1
                            );
                            cardCropThread.configure(
                                    widthScale, heightScale,
                                    regionRight,regionBottom,
                                    offsetX, sizeWidth,sizeHeight ,
                                    offsetY ,offsetZ,
                                    sizeDepth,intArrayData,
                                    30,66,95,120,0
                            );
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Landscape starts the capture loop and the recognizer threads. The crop thread is always
     * disabled here, because only the capture loop starts it, on our active turn. The queues are
     * cleared in both directions.
     */
    public void applyOrientation(boolean landscape) {
        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
        } else {
            reset();
        }
        ddzRecognizer.setLandscape(landscape);
        cardCropThread.setLandscape(false);
        panelOcrThread.setLandscape(landscape);
        if (landscape) {
            ddzRecognizerThread = WorkerThreads.startUnlessAlive(ddzRecognizerThread, ddzRecognizer);
            panelOcrWorker = WorkerThreads.startUnlessAlive(panelOcrWorker, panelOcrThread);
        }
        //清空对列
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running is set before applyOrientation. This lets a new loop enter its while condition,
        // or makes an old loop stop.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa","aaa");
        } else {
            running = false;
            Log.e("aaa","bbbbb");
        }
        applyOrientation(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        panelOcrThread = new PanelOcrThread(this, this);
        ddzRecognizer = new DdzRecognizer(this, this);
        cardCropThread = new CardCropThread(this, this);

        int numberOfCores = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+numberOfCores);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            applyOrientation(false);
        }
        super.onDestroy();
    }
}
