package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_GzService;
import com.ixtazo.mn.yhp.screen.GzLayout;
import com.ixtazo.mn.yhp.cardscan3.CardAreaThread;
import com.ixtazo.mn.yhp.cardscan3.SpCardDetector;
import com.ixtazo.mn.yhp.cardscan3.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_GzService extends B_GzService {
    private SpCardDetector detectWorker;
    private OcrThread tapWorker;
    private CardAreaThread swipeWorker;
    private Service hostService;
    boolean workerStarted=false;

    private volatile boolean isRunning1 = false;
    private Thread captureThread;
    private Thread detectWorkerThread;
    private Thread tapWorkerThread;

    public void setCapturing(boolean value) {
        if(value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new Child_GzService.ScreenCaptureThread(),"ocr");
        } else resetGame();
        this.detectWorker.setLandscape(value);
        this.swipeWorker.setLandscape(false);
        this.tapWorker.setLandscape(value);
        if(value) {
            detectWorkerThread = WorkerThreads.startUnlessAlive(detectWorkerThread, this.detectWorker);
            tapWorkerThread = WorkerThreads.startUnlessAlive(tapWorkerThread, this.tapWorker);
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
    public void onDestroy() {
        if (isRunning1) {
            isRunning1 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());

        hostService=this;
        tapWorker = new OcrThread(this, this);
        detectWorker = new SpCardDetector(this, this);
        swipeWorker = new CardAreaThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);//非多核设备返回1
    }


    class ScreenCaptureThread implements Runnable{
        @Override
        public void run() {
            String threadName=Thread.currentThread().getName();
            while (isRunning1){
                try {
                    Thread.sleep(40);
                    System.currentTimeMillis();
                    Bitmap frame = captureFrame(612);
                    if(frame!=null){
                        if(widthScale==0.0||pivotX==0){
                            //采用动态计算的坐标值
                            GzLayout.applyLayout(frame,"Child_GzService","jj","jj",hostService);
                            detectWorker.configure(widthScale, heightScale,columnCount, rowCount, floatArrayData, 30, 2,1);
                            swipeWorker.setParams(widthScale, heightScale,  regionRight,  regionBottom,  offsetX,  offsetZ,  offsetY,  sizeWidth,  sizeHeight, sizeDepth,
                                    intArrayData, 35, 70, 110, 130,1);
                        }else {
                            if(!capturing){
                                if(workerStarted){
                                    swipeWorker.setLandscape( false);
                                    workerStarted=false;
                                }
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    frame = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(frame);
                                }
                            }else{
                                if(!ready){
                                    clearQueues();
                                    ready=true;
                                    Log.e("","找底牌");
                                }else {
                                    if(bitmapQueueG.size()>0)bitmapQueueG.clear();
                                    if(!workerStarted){
                                        swipeWorker.setLandscape( true);
                                        new Thread(swipeWorker).start();
                                        workerStarted=true;
                                    }

                                    if(remainingCards < cardsPerHand) {
                                        if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap cropped = ocrRecognizer.cropByRatio(frame, pivotY, pivotX, regionTop, regionLeft);
                                            bitmapQueueJ.offer(cropped);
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

            Log.i("",threadName+"截屏线程 stop");
        }
    }

}
