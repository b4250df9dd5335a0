package com.ixtazo.mn.yhp.service.actself.hlmjyq;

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

public class Child_hlmjyq_DdzService extends B_DdzJdService {
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread touchWorkerThread;

    private DdzRecognizer captureWorker;
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }

        captureWorker.setLandscape(capturing);
        actionWorker.setLandscape(false);
        touchWorker.setLandscape(capturing);

        if (capturing) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            touchWorkerThread = WorkerThreads.startUnlessAlive(touchWorkerThread, touchWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (landscape && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.e("aaa", landscape ? "aaa" : "bbbbb");
        setCapturing(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    private Service service;
    private CardCropThread actionWorker;
    private DdzOcrThread touchWorker;
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service=this;
        touchWorker = new DdzOcrThread(this, this);
        captureWorker = new DdzRecognizer(this, this);
        actionWorker = new CardCropThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    boolean capturing8=false;

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String capturingstr = Thread.currentThread().getName();
            while (landscape) {
                try {

                    Thread.sleep(60);
                    long st=System.currentTimeMillis();
                    Bitmap screenBitmap = captureFrame(720);

                    if (screenBitmap == null) {
                        continue;
                    }
                    if(widthScale==0.0||pivotX==0.0F){// 布局未适配时先适配并配置识别线程
                        ServiceLayoutHelper.applyServiceLayout(screenBitmap,"Child_hlmjyq_DdzService","jj","jj",service);

                        if(screenWidth==1280||screenWidth==1920){
                            columnCount=980;
                        }
                        captureWorker.configure(widthScale,heightScale,columnCount,rowCount,floatArrayData,60, 1,1);
                        actionWorker.configure(widthScale,heightScale,regionRight,regionBottom,offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,34,58,88,105,1);

                        continue;
                    }
                    int height = screenBitmap.getHeight();

                    if (!active) {
                        if (capturing8) {
                            actionWorker.setLandscape(false);
                            capturing8 = false;
                        }

                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(cropped);

                            synchronized (bitmapQueueC) { bitmapQueueC.notify();}
                        }
                        continue;
                    }
                    if (!ready) {//找底牌
                        clearQueues();
                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap crop = ocrRecognizer.cropByRatio(screenBitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                            bitmapQueueG.offer(crop);

                            synchronized (bitmapQueueG) { bitmapQueueG.notify();}
                        }
                        Log.e("","找底牌");
                        continue;
                    }
                    if (bitmapQueueG.size() > 0) {
                        bitmapQueueG.clear();
                    }
                    if (!capturing8) {//这是地主开始出牌的标志
                        actionWorker.setLandscape(true);
                        new Thread(actionWorker).start();
                        capturing8 = true;
                    }
                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        Bitmap cropped = ocrRecognizer.cropByRatio(screenBitmap, pivotY, pivotX, regionTop, regionLeft);
                        bitmapQueueJ.offer(cropped);
                    }
                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        bitmapQueueH.offer(screenBitmap);
                    }
                    checkEndOfRound();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
