package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.crop2.CardRegionThread;
import com.ixtazo.mn.yhp.thread.crop2.CardScanner;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_JjDdzService extends B_DdzJdService {


    private Service hostService;
    private CardScanner frameWorker;
    private CardRegionThread tapWorker;
    private OcrThread detectWorker;
    private volatile boolean isRunning1 = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread detectWorkerThread;
    boolean workerStarted = false;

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
        detectWorker = new OcrThread(this, this);
        frameWorker = new CardScanner(this, this);
        tapWorker = new CardRegionThread(this, this);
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


    /** Measures the layout from the first frame; a child whose layout ServiceLayoutAdjuster keeps overrides it. */
    protected void measureLayout(Bitmap frame) {
        ServiceLayoutHelper.applyServiceLayout(frame,"Child_JjDdzService","jj","jj",hostService);
    }

    class ScreenCaptureThread implements Runnable{
        @Override
        public void run() {
            String threadName=Thread.currentThread().getName();
            while (isRunning1){
                try {
                    Thread.sleep(38);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(0);

                    if(frame!=null){
                        if(widthScale==0.0||pivotX==0){
                            //采用动态计算的坐标值
                            measureLayout(frame);
                            frameWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom,
                                    offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                            tapWorker.setPram(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom,
                                    offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                        }
                        else {
                            int h=frame.getHeight();
                            if(!active){
                                if(workerStarted){
                                    tapWorker.setLandscape( false);
                                    workerStarted=false;
                                }
                                if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueC.offer(frame);
                                    synchronized (bitmapQueueC){
                                        bitmapQueueC.notify();
                                    }
                                }
                            }else{
                                if(!ready){
                                    clearQueues();
                                    if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                        bitmapQueueG.offer(frame);
                                        synchronized (bitmapQueueG){
                                            bitmapQueueG.notify();
                                        }
                                    }
                                }else {
                                    if(bitmapQueueG.size()>0)bitmapQueueG.clear();
                                    if(!workerStarted){
                                        tapWorker.setLandscape( true);
                                        new Thread(tapWorker).start();
                                        workerStarted=true;
                                    }
                                    Bitmap frameCopy=frame.copy(frame.getConfig(), true);
                                    if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                        bitmapQueueH.offer(frame);
                                        synchronized (bitmapQueueH){
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueJ.offer(frameCopy);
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

          Log.i("",threadName+"截屏线程 stop");
        }
    }

}
