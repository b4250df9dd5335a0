/*
 * Runs a background screen-capture loop while the device is in landscape, feeding cropped and
 * whole frames into the inherited bitmap queues and switching the detector, recognizer and
 * touchController workers on and off. onConfigurationChanged sets the capturing21 flag and calls
 * setCapturing, which either starts a new CaptureLoop and the worker threads or resets the game;
 * onDestroy stops capture the same way. Each loop is tied to a generation number, so a newer loop
 * makes older ones exit. On each frame the loop first loads the layout once, then routes the frame
 * by the inherited active and ready flags.
 */
package com.ixtazo.mn.yhp.service.actself.xlsxmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.HandCardDetector;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.OutCardCutter;
import com.ixtazo.mn.yhp.ocr9.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xlsxmj_PdkService extends B_PdkJdService {
    /**
     * Only the capture loop reads and writes this; it is true while the recognizer has been
     * switched on and given its own thread, so that happens once per active stretch rather than on
     * every frame.
     */
    boolean recognizerStarted=false;
    /**
     * Volatile because lifecycle callbacks write it on the main thread while each CaptureLoop
     * reads it on its own thread; clearing it ends the loop after its current frame.
     */
    private volatile boolean capturing21 = false ; //裁屏线程标志
    private Service service;
    private OcrThread touchController ;
    private HandCardDetector detector ;
    private OutCardCutter recognizer ;
    /**
     * A CaptureLoop copies this when it is constructed and keeps running only while the two values
     * match, so after a quick landscape-portrait-landscape sequence the earlier loop exits at its
     * next check instead of running beside the new one.
     */
    private volatile int captureGeneration;
    private Thread detectorThread;
    private Thread touchThread;

    /**
     * Each call with true starts a new CaptureLoop, which replaces any earlier one, and starts the
     * detector and touchController threads unless they are still running.
     * The caller sets capturing21 first so the new loop does not exit at once.
     */
    public void setCapturing(boolean capturing) {
        // 创建并启动一个新线程来执行 CaptureLoop
        if (capturing){
            // Incremented before the CaptureLoop is constructed, so the loop's generation field
            // picks up the new value.
            captureGeneration++;
            new Thread(new CaptureLoop(), "ocr").start();
        }else{
            // Stopping does not end the loop here; it exits by itself once it sees capturing21 is
            // false.
            resetGame();
        }

        this.detector.setLandscape(capturing);
        // The recognizer is always parked here. The capture loop switches it on only once both
        // active and ready are true.
        this.recognizer.setLandscape(false);
        this.touchController.setLandscape(capturing);

        if (capturing == true){
            // The returned thread is stored so the next call can check whether the worker from an
            // earlier start is still alive.
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, this.detector);
            touchThread = WorkerThreads.startUnlessAlive(touchThread, this.touchController);

        }

        // Emptied on both start and stop, so frames queued before the switch are dropped.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A repeated landscape event while capture is already on returns early, so no extra loop
        // or worker threads are started.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.capturing21) {
                return;
            }
            this.capturing21  = true ;
            Log.e("aaa","aaa"   );
        } else {
            this.capturing21  = false ;
            Log.e("aaa","bbbbb"   );
        }
        // Runs in both directions: true starts capture, false resets the game and parks the
        // detector and touchController.
        setCapturing(capturing21);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        //全局数据初始化
        initProjection(getApplicationContext());
        this.service = Child_Xlsxmj_PdkService.this;
        // The three workers must exist before setCapturing runs, because it calls setLandscape on
        // each of them without a null check.
        touchController = new OcrThread(this, this);
        detector = new HandCardDetector(this, this);
        recognizer = new OutCardCutter(this, this);

        // 获取可用的处理器数量
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);

    }

    @Override
    public void onDestroy() {
        // setCapturing(false) runs only when capture is on, so destroying an idle service skips
        // resetGame.
        if (capturing21) {
            capturing21 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

//============================================================== 核心逻辑 ================================================================
//============================================================== 核心逻辑 ================================================================
//============================================================== 核心逻辑 ================================================================

    // 截屏的线程，每次循环处理一帧数据
    class CaptureLoop implements Runnable {
        /**
         * Set once at construction, on the thread that called setCapturing, right after
         * captureGeneration was incremented.
         */
        private final int generation = captureGeneration;

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            //循环点
            while (capturing21 && generation == captureGeneration) {
                try {
                    // The 55 ms pause comes before each capture, so even null frames and layout
                    // passes wait; this caps the loop at about 18 iterations per second (1000 /
                    // 55), fewer once capture and cropping time are added.
                    Thread.sleep(55);

                    long beginTime;
                    beginTime = System.currentTimeMillis();

                    Bitmap screen = captureFrame(720);

                    // A missing frame is skipped and retried after the next pause.
                    if (screen == null) {
                        continue;
                    }

                    Log.e("\u68c0\u6d4b\u56fe\u9ad8",""+screen.getHeight()   );

                    // 布局数据还没加载时，先应用布局并配置识别线程
                    if (widthScale == 0 || pivotX == 0) {
                        // Both workers are configured from the same fields right after the layout
                        // is applied, and this frame is then dropped; if either value is still
                        // zero afterwards, the next frame repeats this step.
                        ServiceLayoutHelper2.applyServiceLayout(screen, "Child_Xlsxmj_PdkService"  , "jj"  , "jj" , service);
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
                            // Resetting the flag lets the next active and ready stretch switch the
                            // recognizer on again and give it a fresh thread.
                            recognizerStarted  = false;

                        }

                        // At BitmapHelper.MAX_QUEUE_SIZE the crop is skipped, so frames are
                        // dropped rather than the queue growing without bound.
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueC.offer(cropped);
                        }


                    }else if (ready == false &&  active == true  ) {
                        //在这帧，刚刚检测到底牌
                        clearQueues();
                        // The flag is set right after the call, so clearQueues runs on a
                        // single frame.
                        ready = true;
                        Log.e("" , "找底牌" ) ;

                    } else if ( ready == true &&  active == true  ){
                        //清上轮的抓牌
                        if (bitmapQueueG.size() > 0) {
                            // Emptied on every active and ready frame, not only the first one.
                            bitmapQueueG.clear();
                        }

                        if (recognizerStarted == false){

                            recognizer.setLandscape(true);
                            // A new Thread is created each time, since recognizerStarted is
                            // cleared after every inactive stretch.
                            new Thread(recognizer).start();
                            recognizerStarted  = true;

                        }

                        Bitmap copy = screen.copy(screen.getConfig(), true);

                        // 抓拍导入出牌信息
                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(screen, pivotY, pivotX, regionTop, regionLeft);
                            bitmapQueueJ.offer(cropped);

                        }

                        // 抓拍导入整轮信息
                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            // Queue H receives the captured bitmap itself, while queue J above
                            // receives a crop of it.
                            bitmapQueueH.offer(screen);
                        }


                        // Called after both queues are fed, on every active and ready frame.
                        checkGameOver();
                    }


                } catch (Exception e) {
                    // Any exception, for example from cropping, is logged and the loop goes on
                    // with the next frame; only the flag or generation check ends it.
                    e.printStackTrace();
                }
            }
            Log.i(""   , threadName + "截屏线程 stop" );
        }

    }
}
