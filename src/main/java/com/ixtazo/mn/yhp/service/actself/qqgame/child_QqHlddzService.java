/*
 * Screen frames captured at height 612 every 50 ms in landscape are sorted into four inherited
 * frame queues for the recognizer, the OCR worker and the card-area reader. setRunning starts or
 * resets the pipeline on orientation changes, and the volatile landscape flag is what keeps
 * ScreenLoop alive. The first frame with ratioX or offsetX still zero only applies the screen
 * layout and configures the two readers. Later frames go to queue 1 before handActive, to queue 5
 * until bottomCardsReady, and then to queues 6 and 8 as original and copy.
 */
package com.ixtazo.mn.yhp.service.actself.qqgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.CardAreaReadThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseDdzService;
import com.ixtazo.mn.ocr2.OcrWorker;
import com.ixtazo.mn.util.WorkerThreads;

public class child_QqHlddzService extends BaseDdzService {
    private Service service;
    private OcrWorker imageWorker;
    private CardAreaReadThread clickWorker;
    private DdzRecognizer worker;

    private volatile boolean landscape = false;
    /**
     * Read and written only by ScreenLoop; stops a second card-area thread from being started on
     * later ready frames.
     */
    boolean clickerRunning = false;
    private Thread screenThread;
    private Thread workerThread;
    private Thread imageThread;
    public void setRunning(boolean running) {
        if (running) {
            screenThread = WorkerThreads.startUnlessAlive(screenThread, new ScreenLoop(), "ocr"); //截屏识别牌线程
        } else {
            resetGame();
        }

        worker      .setLandscape(running);

        clickWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running){
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);

            imageThread = WorkerThreads.startUnlessAlive(imageThread, imageWorker);
        }

        // All four queues are emptied on both start and stop, so no frame from a previous session
        // reaches a worker.
        frameQueue1.clear();
        frameQueue6.clear();
        frameQueue8.clear();
        frameQueue5.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//设置为横屏
            if (landscape) {
                return;
            }

            landscape = true;
            Log.e("aaa", "aaa");
        } else {//设置为竖屏
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        // The flag is already updated, so a started ScreenLoop finds landscape true on its first
        // check.
        setRunning(landscape);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());

        service=this;

        imageWorker = new OcrWorker(this,this);

        worker=new DdzRecognizer(this,this);

        clickWorker =new CardAreaReadThread(this,this);
        //获取cpu核心数量
        int number = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + number);
    }

    @Override
    public void onDestroy() {
        // Only a landscape service has a live loop; clearing the flag here is what ends it, since
        // setRunning(false) does not.
        if (landscape) {
            landscape = false;
            setRunning(false);
        }
        super.onDestroy();
    }

    class ScreenLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(50);
                    long starttime = System.currentTimeMillis();

                    Bitmap bmp1 = captureScreen(612);
                    if (bmp1 == null)
                        continue;
                    // If either field remains zero after applyLayout, this branch repeats on every
                    // frame and nothing is queued.
                    if (ratioX ==0||offsetX==0){//首次截图时初始化布局参数
                        ScreenAdapter.applyLayout(bmp1,"child_QqHlddzService","jj","jj",service);
                        worker     .configure(ratioX,ratioY,sampleStartX,sampleStartY, floatParams, 70,2, 2);

                        clickWorker.setParams(ratioX, ratioY, offsetX,offsetY, regionWidth, regionHeight, paddingX, sampleOffsetA, sampleOffsetB, sampleOffsetE, sampleOffsetF, sampleOffsetC, sampleOffsetD, sampleOffsetG, intParams);
                        continue;
                    }
                    int h = bmp1.getHeight();

                    if (!handActive) {
                        if (clickerRunning){
                            clickWorker.setLandscape(false);
                            clickerRunning=false;
                        }

                        // Queues here hold at most 20 frames; a frame arriving while 20 are
                        // waiting is dropped.
                        if (frameQueue1.size() < 20) {

                            frameQueue1.offer(bmp1);

                            synchronized (frameQueue1) {
                                frameQueue1.notify();
                            }
                        }
                    } else {
                        // Until bottomCardsReady, the queues are partly cleared on each frame and
                        // the frame goes to queue 5 only; the continue skips the ready-hand
                        // routing.
                        if (!bottomCardsReady) {
                                clearQueuesPartial();
                                if (frameQueue5.size() < 20) {

                                    frameQueue5.offer(bmp1);

                                    synchronized (frameQueue5) {
                                        frameQueue5.notify();
                                    }
                                }
                                continue;

                        } else if (bottomCardsReady&&handActive){
                            frameQueue5.clear();
                            if (!clickerRunning){
                                clickWorker.setLandscape(true);
                                new Thread(clickWorker).start();
                                clickerRunning=true;
                            }



                            // The copy is mutable and separate, so queues 6 and 8 never share one
                            // Bitmap.
                            Bitmap bm2 = bmp1.copy(bmp1.getConfig(),true);

                            if (frameQueue6.size() < 20) {

                                frameQueue6.offer(bmp1);

                                synchronized (frameQueue6) {
                                    frameQueue6.notify();
                                }
                            }

                            if (frameQueue8.size() < 20) {
                                frameQueue8.offer(bm2);
                                synchronized (frameQueue8) {
                                    frameQueue8.notify();
                                }
                            }
                           checkRoundEnd();
                        }
                    }
                } catch (Exception e) {
                    // An exception drops only this frame; capture resumes while landscape holds.
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
