/*
 * Runs screen capture for a card game while the device is in landscape. CaptureLoop grabs a bitmap
 * about every 55 ms and, by game phase, queues it in queueB before a round, in queueD while the
 * bottom cards are sought, and in queueG with a copy in queueI once they are known.
 * onConfigurationChanged toggles running and calls setCapturing, which starts the loop and the
 * capture and recognize threads through WorkerThreads.startUnlessAlive. Stopping relies on running
 * turning false, with no generation counter. The first usable frame measures the layout and
 * configures captureWorker and trackWorker.
 */
package com.ixtazo.mn.yhp.service.acttl.dtmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseLfDdzService;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 斗地主服务
 */
public class Child_DtmjLfDdzService extends  BaseLfDdzService {

    private volatile boolean running = false; //取图线程的运行开关
    /**
     * Kept so setCapturing can skip starting a thread whose previous instance is still alive.
     */
    private Thread loopThread, captureThread, recognizeThread;

    /**
     * A true value starts the CaptureLoop and the capture and recognize threads unless they are still running.
     * trackWorker stays off until the bottom cards are found. frameQueue1, 6 and 8 are emptied
     * either way.
     */
    public void setCapturing(boolean capturing) {
        if(capturing){
            // If the old loop has not yet seen running go false, no new loop is started and the
            // old one carries on.
            loopThread = WorkerThreads.startUnlessAlive(loopThread, new CaptureLoop(), "ocr");
        }else {
            resetGame();
        }
        // The same flag goes to captureWorker and recognizeWorker; trackWorker is only switched on
        // by CaptureLoop once the bottom cards are ready.
        captureWorker.setLandscape(capturing);
        trackWorker.setLandscape(false);
        recognizeWorker.setLandscape(capturing);
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, captureWorker);
            recognizeThread = WorkerThreads.startUnlessAlive(recognizeThread, recognizeWorker);
        }
        queueB.clear();
        queueG.clear();
        queueI.clear();
    }


    /**
     * Whether trackWorker has been started for the current round; read and written only on the
     * loop thread.
     */
    boolean ocrStarted = false;
    /**
     * 取图
     */
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(55);

                    //开始截图计时
                    long startTime7 = System.currentTimeMillis();

                    Bitmap bitmap = captureBitmap(0);

                    if(bitmap == null)continue;
                    //进来肯定是横屏状态
                    if (scaleX == 0 || cropLeft == 0) {
                        //把长宽算出来
                        ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_DtmjLfDdzService","jj","jj",hostService);
                        //宽高比大于等于2时做特殊处理(兼容刘海屏)
                        if (scaleX != scaleY) {
                            if ((double) bitmap.getWidth() / bitmap.getHeight() >= 2.0) {
                                // For a frame whose width/height is 2.0 or more, such as 2400x1080
                                // at about 2.22, gridRows is set to 82, and only when scaleX
                                // differs from scaleY.
                                gridRows = 82;
                            }
                        }
                        captureWorker.configure(scaleX, scaleY, cropLeft, cropTop, cropBottom, cropRight, cropScale, ratioA, ratioB, ratioE, ratioF, ratioC, ratioD, ratioG, gridCols, gridRows, floatValues);
                        trackWorker.setParams(scaleX, scaleY, cropLeft, cropTop, cropBottom, cropRight, cropScale, ratioA, ratioB, ratioE, ratioF, ratioC, ratioD, ratioG,  intValues);
                        // The measuring frame is not queued; measuring repeats while scaleX or
                        // cropLeft is still zero.
                        continue;
                    }
                    //还没进入游戏状态
                    if (!roundStarted) {
                        if (ocrStarted) {
                            trackWorker.setLandscape(false);
                            ocrStarted = false;
                        }
                        // Frames beyond MAX_QUEUE_SIZE are dropped; the notify wakes a consumer
                        // waiting on queueB's monitor.
                        if (queueB.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            queueB.offer(bitmap);
                            synchronized (queueB) {
                                queueB.notify();
                            }
                        }
                    continue;
                    }
                    //进入游戏状态但还没找到底牌
                    else if (!bottomReady && roundStarted) {

                        // Called on every frame while the bottom cards are sought.
                        clearQueuesPartial();
                        if (queueD.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            queueD.offer(bitmap);
                            synchronized (queueD) {
                                queueD.notify();
                            }
                        }
                        Log.e("","找底牌");
                    continue;
                    }
                    //已找到底牌且在游戏中
                    else if (bottomReady && roundStarted) {

                        //找到底牌后清空底牌队列
                        if(queueD.size()>0){
                            // Once the bottom cards are known, leftover bottom-card frames are
                            // discarded.
                            queueD.clear();

                        }
                        // trackWorker gets one new thread per round; ocrStarted is cleared when
                        // the round ends.
                        if(!ocrStarted){
                            trackWorker.setLandscape(true);
                            new Thread(trackWorker).start();
                            ocrStarted = true;
                        }
                        //复制一份给另一个队列
                        Bitmap bitmap1 = bitmap.copy(bitmap.getConfig(),true);
                        // queueG holds the captured bitmap and queueI a separate copy, made before
                        // either size check.
                        if (queueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            queueG.offer(bitmap);
                            synchronized (queueG) {
                                queueG.notify();
                            }
                        }
                        if (queueI.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            queueI.offer(bitmap1);
                        }
                        // Checked after each in-game frame.
                        checkEndCondition();
                    continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
    private Service hostService;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeat landscape event while running is ignored, so setCapturing(true) is not
            // called twice.
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        //根据屏幕方向启动或停止取图
        setCapturing(running);

    }



    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext()); // 统一截屏初始化
        hostService = this;
        recognizeWorker = new OcrThread(this, this);
        captureWorker = new SpReadThread(this, this); // 截屏线程
        trackWorker = new PlayedCardsReader(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        // Only a running service is stopped; setCapturing(false) resets the game and switches the
        // workers off.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    private OcrThread recognizeWorker;
    private PlayedCardsReader trackWorker;
    private SpReadThread captureWorker;

}
