package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.one.gdy.B_Gdy2Service;
import com.ixtazo.mn.yhp.screen.WlddzGdyLayout;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.h.k.reader.FpReadThread;
import com.ixtazo.mn.yhp.recognize.thread.ContourThread;
import com.ixtazo.mn.yhp.recognize.thread.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_JJ_GdyService  extends B_Gdy2Service {
    // LaySanSpeService has no lettered queues: the shared ones this child feeds (O the hand copy, J)
    private static final java.util.Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue, bitmapQueueE = BitmapQueues.dipaiQueue,
            bitmapQueueF = BitmapQueues.outFrameQueue, bitmapQueueO = BitmapQueues.havespQueue;

    private OcrThread tapWorker;
    private FpReadThread swipeWorker;
    private SpCardReader frameWorker;
    private ContourThread detectWorker;
    private Service hostService;
    boolean workerStarted=false;

    private volatile boolean isRunning1 = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread tapWorkerThread;
    private Thread swipeWorkerThread;
    //停止截屏或者开始截屏
    public void setCapturing(boolean value) {
        if(value) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureThread(),"ocr");
        } else resetGame();
        this.frameWorker.setLandscape(value);
        this.detectWorker.setLandscape(false);
        this.tapWorker.setLandscape(value);
        this.swipeWorker.setLandscape(value);
        if(value) {
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, this.frameWorker);
            tapWorkerThread = WorkerThreads.startUnlessAlive(tapWorkerThread, this.tapWorker);
            swipeWorkerThread = WorkerThreads.startUnlessAlive(swipeWorkerThread, this.swipeWorker);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueF.clear();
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
        frameWorker = new SpCardReader(this, this);
        detectWorker = new ContourThread(this, this);
        swipeWorker = new FpReadThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);//非多核设备返回1
    }


    class ScreenCaptureThread implements Runnable{
        @Override
        public void run() {
            Bitmap bitmap_screen = null;
            String threadName=Thread.currentThread().getName();
            while (isRunning1){
                try {
                    Thread.sleep(50);

                    bitmap_screen = captureBitmap(720);
                    if(bitmap_screen!=null){
                        if(heightRatio==0.0||cropLeft==0){
                            //采用动态计算的坐标值
                            WlddzGdyLayout.applyLayout(bitmap_screen,"Child_JJ_GdyService","jj","jj",hostService);
                            frameWorker.configure(heightRatio, widthRatio,sampleWidth, sampleHeight,lineWeights,20,1,1);
                            swipeWorker.configure(heightRatio, widthRatio,  cropLeft,  cropTop,  topRatio,  cropRight,leftRatio/1.6f,3.25f, 1.72f,
                                    topOffset, bottomOffset, leftOffset,  rightOffset,  scanRatio,lineIndexes,30,70,85,120,2,1,1,sampleHeight);
                            detectWorker.setParameters(heightRatio, widthRatio,leftRatio,rightRatio, bottomRatio, topOffset, bottomOffset,leftOffset,  rightOffset, scanRatio, lineIndexes, 30, 60, 88, 110,5);
                        }
                        else {
                            if(!isRunning){
                                if(workerStarted){
                                    detectWorker.setLandscape( false);
                                    workerStarted=false;
                                }
                                if(bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = bitmapCropper.cropByRatio(bitmap_screen, cropTop,cropLeft,topRatio,cropRight);
                                    bitmapQueueA.offer(cropped);
                                    synchronized (bitmapQueueA){
                                        bitmapQueueA.notify();
                                    }
                                }
                            }else{
                                if (!isReady&&isRunning) {
                                    clearQueues();
                                    setGameStarted(true);
                                    Log.e("","找底牌");
                                } else if(isReady&&isRunning){
                                    if(bitmapQueueE.size() > 0)bitmapQueueE.clear();
                                    if(!workerStarted){
                                        detectWorker.setLandscape( true);
                                        new Thread(detectWorker).start();
                                        workerStarted=true;
                                    }
                                    Bitmap frameCopy = bitmap_screen.copy(bitmap_screen.getConfig(), true);
                                    if(bitmapQueueO.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueO.offer(frameCopy);
                                        synchronized (bitmapQueueO){
                                            bitmapQueueO.notify();
                                        }
                                    }
                                    if(bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE){
                                        bitmapQueueF.offer(bitmap_screen);
                                        synchronized (bitmapQueueF){
                                            bitmapQueueF.notify();
                                        }
                                    }
                                    resetState();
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
