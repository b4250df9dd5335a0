/*
 * Captures landscape frames every 50 ms at height 720 and hands them to three worker threads
 * through the inherited queues A, F and H. Orientation events toggle the volatile landscape flag
 * and call setRunning, which starts ScreenLoop and two worker threads or resets the game. Until
 * cardLayout reports this service's name, each frame only builds a ChildCardConfig from its size
 * and pushes it to the layout, the worker and the out-reader. After that, frames go to A before
 * start, and to F and H during a busy turn, with H fed only while cardsLeft is below maxHandSize.
 */
package com.ixtazo.mn.yhp.service.actself.qqgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_Ddzv2Service;
import com.ixtazo.mn.yhp.cardlayout.child.CardLayoutBean;
import com.ixtazo.mn.yhp.cardlayout.child.ChildCardConfig;
import com.ixtazo.mn.yhp.h.h.ocr.OcrWorker;
import com.ixtazo.mn.yhp.h.h.ocr.OutReadThread;
import com.ixtazo.mn.yhp.h.h.ocr.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_QqHlddzYlService extends B_Ddzv2Service {
    private Service service;
    private OcrWorker imageWorker;
    private OutReadThread clickWorker;
    private SpReader worker;
    private CardLayoutBean cardLayout;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread imageWorkerThread;
    /**
     * Only ScreenLoop reads or writes this; it prevents a second out-reader thread from being
     * started on consecutive busy frames.
     */
    boolean clickerRunning = false;
    public void setRunning(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenLoop(), "ocr"); //截屏识别牌线程
        } else {
            resetGame();
        }

        worker      .setLandscape(running);

        // Switched off even when running is true; only ScreenLoop turns the out-reader on, on the
        // first busy frame after start.
        clickWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running){
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);

            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);
        }

        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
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
        // landscape is set before this call, so a newly started ScreenLoop passes its first while
        // check.
        setRunning(landscape);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service=this;

        imageWorker =new OcrWorker(this,this);

        worker=new SpReader (this,this);

        clickWorker =new OutReadThread(this,this);
        //获取cpu核心数量
        int number = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + number);
        cardLayout = new CardLayoutBean();
    }

    @Override
    public void onDestroy() {
        // Clearing landscape first is what stops ScreenLoop, because setRunning(false) never
        // changes the flag.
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

                    Bitmap bmp1 = captureBitmap(720);
                    if (bmp1 == null)
                        continue;

                    //布局尚未按本服务配置时，先按截图尺寸配置
                    if (!cardLayout.getServiceName().equals("Child_QqHlddzYlService")){
                        ChildCardConfig child = new ChildCardConfig(bmp1.getHeight(),bmp1.getWidth(),"Child_QqHlddzYlService");
                        cardLayout.applyConfig(   child);

                        worker     .applyConfig(child);

                        clickWorker.updateConfig(child);
                        continue;
                    }

                    if (!isStarted) {//如果开局前 就需要停
                        if (clickerRunning){
                            clickWorker.setLandscape(false);
                            clickerRunning=false;
                        }

                        // Capped at 10: when ten frames are already waiting, the eleventh is
                        // dropped instead of blocking capture.
                        if (bitmapQueueA.size() < 10) {

                            bitmapQueueA.offer(bmp1);

                            synchronized (bitmapQueueA) {
                                bitmapQueueA.notify();
                            }
                        }
                    } else {

                        // While started but not busy, the queues are partly cleared,
                        // onOpponentHidden runs and the frame is discarded.
                        if (!isBusy) {
                                clearPartialQueues();
                                onOpponentHidden();
                                continue;

                        } else{
                            bitmapQueueC.clear();
                            if (!clickerRunning){
                                clickWorker.setLandscape(true);
                                new Thread(clickWorker).start();
                                clickerRunning=true;
                            }



                            // A mutable copy goes to H, so queues F and H never hold the same
                            // Bitmap object.
                            Bitmap bm2 = bmp1.copy(bmp1.getConfig(),true);

                            if (bitmapQueueF.size() < 10) {

                                bitmapQueueF.offer(bmp1);

                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }

                            // H is fed, and checkWin called, only while cardsLeft is below
                            // maxHandSize; otherwise the frame reaches F alone.
                            if (cardsLeft<maxHandSize){
                                if (bitmapQueueH.size() < 10) {
                                    bitmapQueueH.offer(bm2);

                                }
                                checkWin();
                            }




                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
