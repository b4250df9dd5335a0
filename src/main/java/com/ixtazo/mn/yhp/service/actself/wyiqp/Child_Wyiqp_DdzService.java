package com.ixtazo.mn.yhp.service.actself.wyiqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wyiqp_DdzService extends B_DdzJdService {
    private DdzOcrThread worker;
    private CardCropThread tracker;
    private DdzRecognizer recognizer;
    private volatile boolean capturing = false;
    boolean workerStarted = false;
    private Service service;
    private Thread captureThread, recognizerThread, workerThread;

    public void setCapturing(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else{
            reset();
        }
        recognizer.setLandscape(running);
        tracker.setLandscape(false);
        worker.setLandscape(running);

        if(running){
            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (capturing) {
                return;
            }
            capturing = true;
            Log.e("aaa", "aaa");
        } else {
            capturing = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(capturing);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        worker=   new DdzOcrThread(this,this);
        recognizer = new DdzRecognizer(this,this);
        tracker= new CardCropThread(this,this);

        int cores = Runtime.getRuntime().availableProcessors();//获取cpu核心数
        System.out.println("availableProcessors max==" + cores);

    }

    @Override
    public void onDestroy() {
        if (capturing) {
            capturing = false;
            setCapturing(false);
        }
        super.onDestroy();
    }



    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (capturing) {
                try {
                    Thread.sleep(60);
                    long t_now = System.currentTimeMillis();
                    Bitmap screenBitmap = captureFrame(612);
                    if (screenBitmap == null)continue;
                    if (widthScale != 0 && pivotX != 0) {
                        Bitmap cropped;
                        if(!active){
                            if(workerStarted){
                                tracker.setLandscape(false);
                                workerStarted = false;
                            }
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                cropped = ocrRecognizer.cropByRatio(screenBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                                synchronized (bitmapQueueC) {bitmapQueueC.notify();}
                            }
                        }else{
                            if(!ready){
                                clearQueues();

                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                cropped = ocrRecognizer.cropByRatio(screenBitmap, floatArrayData[0], floatArrayData[1] , floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(cropped);
                                synchronized (bitmapQueueG) {bitmapQueueG.notify();}
                                }
                                Log.e("","找底牌");
                                continue;
                            }
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }
                            if(!workerStarted){
                                tracker.setLandscape(true);
                                new Thread(tracker).start();
                                workerStarted = true;
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                cropped = ocrRecognizer.cropByRatio(screenBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                                synchronized (bitmapQueueJ) {bitmapQueueJ.notify();}
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(screenBitmap);
                                synchronized (bitmapQueueH) { bitmapQueueH.notify();}
                            }
                            checkEndOfRound();
                        }
                    } else {
                        // 比例尚未算出时，先按截图计算布局，再配置各识别线程
                        ServiceLayoutHelper.applyServiceLayout(screenBitmap,"Child_Wyiqp_DdzService","jj","jj",service);
                        recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
                        tracker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, 20, 60, 90, 106, 1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


}
