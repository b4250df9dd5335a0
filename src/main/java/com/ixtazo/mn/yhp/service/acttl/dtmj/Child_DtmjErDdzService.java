/*
 * Runs screen capture for a card game while the device is in landscape. A CaptureLoop thread grabs
 * a bitmap about every 55 ms and routes it by game phase: to primaryQueue before a hand, to
 * frameQueue5 while the bottom cards are sought, and to secondaryQueue plus a copy in
 * tertiaryQueue once they are known. onConfigurationChanged sets running and calls setCapturing,
 * which raises loopGeneration so an older loop stops and a new one starts. Each new loop joins the
 * previous loop and worker threads before starting fresh capture and recognize threads, so their
 * lifetimes do not overlap.
 */
package com.ixtazo.mn.yhp.service.acttl.dtmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.mn.yhp.thread.capture2.PlayedCardsReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 斗地主服务
 */
public class Child_DtmjErDdzService extends BaseDdzService {

    /**
     * Run switch for CaptureLoop, written only by onConfigurationChanged and onDestroy; volatile
     * so the loop thread sees a change on its next check.
     */
    private volatile boolean running = false;

    /**
     * A true value starts a new CaptureLoop, which waits for the
     * previous loop and workers to end and then starts the capture and recognize workers, each on
     * its own thread. A false value resets the game. trackWorker is
     * always switched off here because CaptureLoop starts it once the bottom cards are ready. The
     * queues are emptied in both cases.
     */
    public void setCapturing(boolean capturing) {
        synchronized (this) {
            // Raising the generation under the lock makes any running CaptureLoop fail its
            // generation check, so it exits after its current pass, or starts no workers if it is
            // still joining.
            loopGeneration++;
            captureWorker.setLandscape(false);
            recognizeWorker.setLandscape(false);
        }
        if(capturing){
            // The old loopThread is handed over so the new loop can join it; a false call leaves
            // loopThread unchanged, so after on, off, on the third-generation loop still waits on
            // the first-generation thread.
            loopThread = new Thread(new CaptureLoop(loopGeneration, loopThread), "ocr");
            loopThread.start();
        }else {
            resetGame();
        }
        trackWorker.setLandscape(false);
        primaryQueue.clear();
        secondaryQueue.clear();
        tertiaryQueue.clear();
    }

    private static Queue<Bitmap> primaryQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> secondaryQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> tertiaryQueue = BitmapQueues.havespQueue;

    boolean ocrStarted = false;

    /**
     * Incremented by each setCapturing call; a CaptureLoop works only while its own generation
     * equals this value.
     */
    private volatile int loopGeneration = 0;
    private Thread loopThread;
    private Thread captureThread;
    private Thread recognizeThread;

    /**
     * 取图
     */
    class CaptureLoop implements Runnable {

        private final int generation;
        private final Thread previous;

        CaptureLoop(int generation, Thread previous) {
            this.generation = generation;
            this.previous = previous;
        }

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            try {
                // Waits for the previous loop, then the old capture and recognize threads, to
                // finish; an interrupt here returns without starting anything.
                if (previous != null) previous.join();
                if (captureThread != null) captureThread.join();
                if (recognizeThread != null) recognizeThread.join();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Child_DtmjErDdzService.this) {
                // Rechecked under the same lock setCapturing uses, so a loop made stale during the
                // joins starts no workers and its while condition also fails.
                if (generation == loopGeneration) {
                    captureWorker.setLandscape(true);
                    recognizeWorker.setLandscape(true);
                    captureThread = new Thread(captureWorker);
                    captureThread.start();
                    recognizeThread = new Thread(recognizeWorker);
                    recognizeThread.start();
                }
            }
            while (running && generation == loopGeneration) {
                try {
                    Thread.sleep(55);
                    //开始截图计时
                    long startTime7 = System.currentTimeMillis();
                    Bitmap bitmap = captureScreen(612);
                    // A null capture skips the frame; the next pass sleeps again before retrying.
                    if(bitmap == null)continue;
                    //进来肯定是横屏状态
                    if(ratioX == 0 || offsetX == 0){
                        //把长宽算出来
                        ServiceLayoutAdjuster.adjustLayout(bitmap,"Child_DtmjErDdzService","jj","jj",hostService);
                        //宽高比大于等于2时做特殊处理(兼容刘海屏)
                        if (ratioX != ratioY) {
                            // Example: a 2340x1080 frame gives about 2.17, so sampleStartY becomes
                            // 82; this runs only when ratioX differs from ratioY.
                            if ((double) bitmap.getWidth() / bitmap.getHeight() >= 2.0) {
                                sampleStartY = 82;
                            }
                        }
                        captureWorker.configure(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, sampleStartX, sampleStartY, floatParams);
                        trackWorker.setParams(ratioX, ratioY, offsetX, offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
                        // The measuring frame is not queued; if ratioX or offsetX is still zero,
                        // measuring repeats on the next frame.
                        continue;
                    }
                    //还没进入游戏状态
                    if (!handActive) {
                        // On leaving a round trackWorker is switched off once and ocrStarted
                        // reset, so the next round starts a fresh trackWorker thread.
                        if (ocrStarted) {
                            trackWorker.setLandscape(false);
                            ocrStarted = false;
                        }
                        // A frame is dropped when the queue holds MAX_QUEUE_SIZE; notify is called
                        // holding the queue's monitor so a consumer waiting on it wakes.
                        if (primaryQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            primaryQueue.offer(bitmap);
                            synchronized (primaryQueue) {
                                primaryQueue.notify();
                            }
                        }
                        continue;
                    }
                    //进入游戏状态先读底牌
                    if(handActive && !bottomCardsReady){
                        // Called on every frame while the bottom cards are sought, before the
                        // frame goes to frameQueue5.
                        clearQueuesPartial();

                        if (frameQueue5.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            frameQueue5.offer(bitmap);
                            synchronized (frameQueue5) {
                                frameQueue5.notify();
                            }
                        }
                    }
                    //已找到底牌且在游戏中
                    else if(bottomCardsReady && handActive ){

                        // ocrStarted limits trackWorker to one new thread per round.
                        if(!ocrStarted){
                            trackWorker.setLandscape(true);
                            new Thread(trackWorker).start();
                            ocrStarted = true;
                        }

                        //复制一份给另一个队列
                        Bitmap bitmap1 = bitmap.copy(bitmap.getConfig(),true);
                        if (secondaryQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            secondaryQueue.offer(bitmap);
                            synchronized (secondaryQueue) {
                                secondaryQueue.notify();
                            }
                        }
                        if (tertiaryQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            tertiaryQueue.offer(bitmap1);
                            synchronized (tertiaryQueue) {
                                tertiaryQueue.notify();
                            }
                        }
                        checkRoundEnd();
                    }
                } catch (Exception ignore) {
                    // Any exception, including an interrupt during sleep, is logged and the loop
                    // carries on. Only running = false or a newer loop ends it.
                    ignore.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeat landscape event while running returns early, so no second loop is started.
            if (running) {
                return;
            }
            running = true; //取图线程的运行开关
            Log.e("aaa", "aaa");
        } else {
            running = false;

            Log.e("aaa", "bbbbb");
        }
        // Portrait clears running, which ends the loop, and setCapturing(false) resets the game.
        setCapturing(running);
    }

    private Service hostService;
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext()); // 统一截屏初始化
        hostService = this;
        // The workers must exist before setCapturing runs, as it calls setLandscape on all three.
        recognizeWorker = new OcrThread(this, this);
        captureWorker = new SpReadThread(this, this); // 截屏线程
        trackWorker = new PlayedCardsReader(this, this);


          int availableProcessors =       Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    @Override
    public void onDestroy() {
        // Capture is stopped only if it was running, so a service that never went landscape skips
        // resetGame.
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
