package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.cardcut.CardAreaCutter;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Jj_DdzService extends B_DdzJdService {


    private Service hostService;
    private DdzRecognizer frameWorker;
    private CardAreaCutter tapWorker;
    private DdzOcrThread detectWorker;
    boolean workerStarted = false;
    private volatile boolean isRunning1 = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread detectWorkerThread;

    public void setCapturing(boolean value) {
        if(value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureThread(),"ocr");
        }
        else reset();
        this.frameWorker.setLandscape(value);
        this.tapWorker.setLandscape(false);
        this.detectWorker.setLandscape(value);
        if(value){
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, this.frameWorker);
            detectWorkerThread = WorkerThreads.startUnlessAlive(detectWorkerThread, this.detectWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //orientation: 值变为 1，isRunning1 变为 false，如果是横屏，值变为 2，isRunning1 变为 true
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isRunning1) {
                return;
            }
            isRunning1=true;
            Log.e("aaa","aaa");
        }else{
            Log.e("aaa","bbbbb");
            isRunning1=false;
        }
        setCapturing(isRunning1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        hostService=this;
        detectWorker = new DdzOcrThread(this, this);
        frameWorker = new DdzRecognizer(this, this);
        tapWorker = new CardAreaCutter(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);//非多核设备返回1
    }

    @Override
    public void onDestroy() {
        if (isRunning1) {
            isRunning1 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    class ScreenCaptureThread implements Runnable{
        @Override
        public void run() {
            Thread.currentThread().getName();
            while (isRunning1){
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(0);
                    if(frame!=null){
                        if(widthScale==0.0||pivotX==0){
                            //采用动态计算的坐标值
                            ServiceLayoutHelper.applyServiceLayout(frame,"Child_Jj_DdzService","jj","jj",hostService);
                            try {
                                if (UpdatePrefs.getOpenBlack(appContext) == 1) {
                                    if (frame.getWidth() < 1125 && frame.getWidth() > 1105) {
                                        pivotX = 1.44F;
                                        columnCount = 1010;
                                    }
                                    Logger.writeLog("w=" + frame.getWidth() + ",m1=" + columnCount);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            frameWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60,1,1);
                            tapWorker.configure(widthScale, heightScale, regionRight,  regionBottom,  offsetX,  offsetZ,  offsetY,  sizeWidth,  sizeHeight,  sizeDepth, intArrayData, 32, 78, 110, 150,1);
                        }
                        else {
                            int h=frame.getHeight();
                            if(!active){
                                if(workerStarted){
                                    tapWorker.setLandscape( false);
                                    workerStarted=false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(cropped);
                                    synchronized (bitmapQueueC){
                                        bitmapQueueC.notify();
                                    }
                                }
                            }else{
                                if(!ready){
                                    clearQueues();
                                    if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                        Bitmap cropped = ocrRecognizer.cropByRatio(frame, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(cropped);
                                        synchronized (bitmapQueueG){
                                            bitmapQueueG.notify();
                                        }
                                    }
                                    Log.e("","找底牌");
                                }else {
                                    if(bitmapQueueG.size()>0)bitmapQueueG.clear();
                                    if(!workerStarted){
                                        tapWorker.setLandscape( true);
                                        new Thread(tapWorker).start();
                                        workerStarted=true;
                                    }
                                    if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                        synchronized (bitmapQueueJ){
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                        bitmapQueueH.offer(frame);
                                    }
                                    checkEndOfRound();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
