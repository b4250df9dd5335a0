/*
 * Runs a landscape-driven screen-capture loop, with its layout applied through
 * OverlayLayoutXlsxmjSandai. The capturing22 flag, set in onConfigurationChanged, both triggers
 * setCapturing and keeps CaptureLoop running; clearing it stops the loop after its current frame.
 * setCapturing passes the stored captureThread to WorkerThreads.startUnlessAlive, so a new loop
 * starts only when the stored one is no longer alive. Active and ready frames put crops in queue H
 * and whole frames in queue J, the reverse of Child_Xlsxmj_PdkService.
 */
package com.ixtazo.mn.yhp.service.actself.xlsxmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_SandaiService;
import com.ixtazo.mn.yhp.screen.OverlayLayoutXlsxmjSandai;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.HandCardDetector;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.OutCardCutter;
import com.ixtazo.mn.yhp.ocr9.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xlsxmj_SandaiService extends B_SandaiService {
    boolean recognizerStarted=false;
    /**
     * Volatile because lifecycle callbacks write it on the main thread while CaptureLoop reads it
     * on its own thread.
     */
    private volatile boolean capturing22 = false ; //裁屏线程标志
    private Thread captureThread;
    private Thread detectorThread;
    private Thread touchControllerThread;
    private Service service;
    private OcrThread touchController ;
    private HandCardDetector detector ;
    private OutCardCutter recognizer ;

    public void setCapturing(boolean capturing) {
        // 创建并启动一个新线程来执行 CaptureLoop
        if (capturing){
            // If an earlier loop is still inside its current frame, it sees capturing22 is true
            // again and carries on, so no second loop runs.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else{
            resetGame();
        }

        this.detector.setLandscape(capturing);
        // Parked on every call; the capture loop switches it on only once active and ready are
        // both true.
        this.recognizer.setLandscape(false);
        this.touchController.setLandscape(capturing);

        if (capturing == true){
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, this.detector);
            touchControllerThread = WorkerThreads.startUnlessAlive(touchControllerThread, this.touchController);

        }

        // Emptied on both start and stop, so frames queued before the switch are dropped.
        bitmapQueueC.clear();
        bitmapQueueJ.clear();
        bitmapQueueH.clear();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Already capturing: return, so a repeated landscape event starts nothing new.
            if (this.capturing22) {
                return;
            }
            this.capturing22  = true ;
            Log.e("aaa","aaa"   );
        } else {
            this.capturing22  = false ;
            Log.e("aaa","bbbbb"   );
        }
        setCapturing(capturing22);
    }

    @Override
    public void onDestroy() {
        // Stops the loop and parks the three workers directly without calling setCapturing, so
        // resetGame is not run and the queues are left as they are.
        this.capturing22 = false;
        this.detector.setLandscape(false);
        this.recognizer.setLandscape(false);
        this.touchController.setLandscape(false);
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        //全局数据初始化
        initProjection(getApplicationContext());
        this.service = Child_Xlsxmj_SandaiService.this;
        // Created here because setCapturing calls setLandscape on all three without null checks,
        // so it must not run before onCreate.
        touchController = new OcrThread(this, this);
        detector = new HandCardDetector(this, this);
        recognizer = new OutCardCutter(this, this);

        // 获取可用的处理器数量
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);

    }

//============================================================== 核心逻辑 ================================================================
//============================================================== 核心逻辑 ================================================================
//============================================================== 核心逻辑 ================================================================

    // 截屏的线程，每次循环处理一帧数据
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            //循环点
            while (capturing22) {
                try {
                    // This caps the loop at about 18 iterations per second (1000 / 55), fewer once
                    // capture and cropping time are included.
                    Thread.sleep(55);

                    long beginTime;
                    beginTime = System.currentTimeMillis();

                    Bitmap screen = captureFrame(720);

                    if (screen == null) {
                        continue;
                    }

                    // 布局数据还没加载时，先应用布局并配置识别线程
                    if (widthScale == 0 || pivotX == 0) {
                        // The frame is used only to load the layout; both workers are then
                        // configured from the fields it sets, and the frame is dropped.
                        OverlayLayoutXlsxmjSandai.applyLayout(screen, "Child_Xlsxmj_SandaiService"  , "jj"  , "jj" , service);

                        detector.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight ,offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                        recognizer.applyConfig(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight ,offsetY, offsetZ, sizeDepth, intArrayData);

                        continue;
                    }

                    // The three branches cover every combination of active and ready, so each
                    // frame takes exactly one of them.
                    if (active == false   ){
                        if (recognizerStarted == true){
                            //已经开始出牌的，就应该停止
                            recognizer.setLandscape(false);
                            recognizerStarted  = false;

                        }

                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(cropped);
                        }


                    }else if (ready == false &&  active == true  ) {
                        //在这帧，刚刚检测到底牌
                        clearQueues();
                        // This loop never sets ready itself; until it becomes true, this branch
                        // runs again on every frame and clears the queues each time.
                        setGameStarted(true);
                        Log.e("" , "找底牌" ) ;


                    } else if ( ready == true &&  active == true  ){
                        //清上轮的抓牌
                        if (bitmapQueueG.size() > 0) {
                            bitmapQueueG.clear();
                        }

                        if (recognizerStarted == false){

                            recognizer.setLandscape(true);
                            // A fresh thread is created each time, since recognizerStarted is
                            // cleared after every inactive stretch.
                            new Thread(recognizer).start();
                            recognizerStarted  = true;

                        }

                        Bitmap copy = screen.copy(screen.getConfig(), true);

                        // 抓拍导入出牌信息
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop, regionLeft);
                            // Skipped when the queue is full, so frames are dropped rather than
                            // queued without bound.
                            bitmapQueueH.offer(cropped);

                        }

                        // 抓拍导入整轮信息
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            // Queue J receives the captured bitmap itself, while queue H above
                            // receives a crop of it.
                            bitmapQueueJ.offer(screen);
                        }


                        checkEndOfRound();
                    }


                } catch (Exception e) {
                    // Exceptions are logged and the loop continues; only clearing capturing22 ends
                    // it.
                    e.printStackTrace();
                }
            }
            Log.i(""   , threadName + "截屏线程 stop" );
        }

    }
}
