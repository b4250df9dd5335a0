/*
 * Runs screen capture for a card game while the device is in landscape. CaptureLoop grabs a bitmap
 * about every 55 ms and, by game phase, queues it in frameQueueB before the player's cards are
 * ready, then, after one transition frame, in frameQueueG with a copy in frameQueueI.
 * onConfigurationChanged toggles running and calls setCapturing, which starts the loop and worker
 * threads through WorkerThreads.startUnlessAlive or, on false, calls resetAll. The first usable
 * frame measures the layout and configures captureWorker and trackWorker, and every queue here is
 * capped at a literal 30.
 */
package com.ixtazo.mn.yhp.service.acttl.dtmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.readout.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 跑得快服务
 */
public class Child_DtmjPdkService extends CardRecognitionService {

    /**
     * Loop run switch, set only in onConfigurationChanged and onDestroy; volatile so CaptureLoop
     * sees the change.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread recognizeWorkerThread;
    private boolean ready = false;



    /**
     * A true value starts the capture loop and the capture and recognize threads not still alive.
     * Unlike the other services, trackWorker is switched on here too, and no queues are cleared.
     */
    public void setCapturing(boolean capturing) {
        if(capturing){
            // A loop still alive from before is kept rather than replaced.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else {
            resetAll();
        }
        captureWorker.setLandscape(capturing);
        // trackWorker is switched on along with the other two here, though CaptureLoop starts its
        // thread only once a round is in play.
        trackWorker.setLandscape(capturing);
        recognizeWorker.setLandscape(capturing);
        if (capturing) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeWorker);
        }

    }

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
                    if(widthScale == 0 || virtualHeight == 0){
                        //把长宽算出来
                        ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_DtmjPdkService","jj","jj",hostService);
                        //宽高比大于等于2时做特殊处理(兼容刘海屏)
                        if (widthScale != heightScale) {
                            if ((double) bitmap.getWidth() / bitmap.getHeight() >= 2.0) {
                                // Example: 2400x1080 gives about 2.22, so cropTop becomes 84; this
                                // is only checked when widthScale differs from heightScale.
                                cropTop = 84;
                            }
                        }
                        captureWorker.configure(widthScale, heightScale, virtualHeight, virtualWidth, regionWidth, regionX, regionHeight, leftRegionX, leftRegionY, rightRegionY, cropWidth, regionY, rightRegionX, cropHeight, cropLeft, cropTop, scanWeights);
                        trackWorker.setParams(widthScale, heightScale, virtualHeight, virtualWidth, regionWidth, regionX, regionHeight, leftRegionX, leftRegionY, rightRegionY, cropWidth, regionY, rightRegionX, cropHeight, scanPoints);
                        // The measuring frame is not queued; measuring repeats while widthScale or
                        // virtualHeight is zero.
                        continue;
                    }
                    //还没进入游戏状态
                    if (!selfCardReady) {
                        // Outside a round trackWorker is switched off once, so the next round
                        // starts a new thread for it.
                        if(ocrStarted){
                            trackWorker.setLandscape(false);
                            ocrStarted= false;
                        }
                        // At 30 queued frames further frames are dropped; notify wakes a consumer
                        // waiting on frameQueueB.
                        if (frameQueueB.size() < 30) {
                            frameQueueB.offer(bitmap);
                            synchronized (frameQueueB) {
                                frameQueueB.notify();
                            }
                        }
                        continue;
                    }
                    //首次进入游戏状态,标记后清空部分队列
                    else if (!leftPlayerActive) {
                        // The first ready frame seen while leftPlayerActive is false only sets the
                        // flag and clears queues; it is not queued, so queuing starts on the next
                        // frame.
                        leftPlayerActive = true;
                        clearPartialQueues();
                    continue;
                    }

                    else if (leftPlayerActive && selfCardReady) {
                        // Starts trackWorker at most once per round.
                        if(!ocrStarted){
                            trackWorker.setLandscape(true);
                            new Thread(trackWorker).start();
                            ocrStarted = true;
                        }
                        //复制一份给另一个队列
                        Bitmap bitmap1 = bitmap.copy(bitmap.getConfig(),true);
                        // frameQueueG takes the captured bitmap and frameQueueI its copy, each
                        // only while it holds fewer than 30 entries.
                        if (frameQueueG.size() < 30) {
                            frameQueueG.offer(bitmap);
                            synchronized (frameQueueG) {
                                frameQueueG.notify();
                            }
                        }
                        if (frameQueueI.size() < 30) {
                            frameQueueI.offer(bitmap1);
                            synchronized (frameQueueI){
                                frameQueueI.notify();
                            }
                        }
                        // Checked after each in-game frame.
                        checkGameEnd();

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

            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        // Landscape sets running and starts capture; any other orientation clears running so
        // CaptureLoop exits, and setCapturing(false) resets state.
        setCapturing(running);

    }

    @Override
    public void onDestroy() {
        // setCapturing(false) runs only if capture was active.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext()); // 统一截屏初始化
        // The workers must exist before setCapturing runs, since it calls setLandscape on each.
        captureWorker = new SpReadThread(this, this); // 截屏线程
        trackWorker = new PlayedCardsReader(this, this);
        hostService = this;
        recognizeWorker = new OcrThread(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }
    private OcrThread recognizeWorker;
    private PlayedCardsReader trackWorker;
    private SpReadThread captureWorker;

}
