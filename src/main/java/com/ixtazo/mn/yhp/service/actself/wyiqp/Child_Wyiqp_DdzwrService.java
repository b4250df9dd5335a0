package com.ixtazo.mn.yhp.service.actself.wyiqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.wuren.B_DdzWuService;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardConfig;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardLayoutBean;
import com.ixtazo.mn.yhp.crop3.OcrWorker;
import com.ixtazo.mn.yhp.crop3.RegionCropThread;
import com.ixtazo.mn.yhp.crop3.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wyiqp_DdzwrService extends B_DdzWuService {
    private OcrWorker tracker;
    private SpReadThread matcher;
    private RegionCropThread worker;
    private CardLayoutBean frameStore;
    private volatile boolean capturing = false;
    private Thread captureThread;
    private Thread matcherThread;
    private Thread trackerThread;
    boolean workerStarted = false;
    private Service service;

    public void setRunning(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        }else{
            resetGame();
        }
        matcher.setLandscape(running);
        worker.setLandscape(false);
        tracker.setLandscape(running);

        if(running){
            matcherThread = WorkerThreads.startUnlessAlive(matcherThread, matcher);
            trackerThread = WorkerThreads.startUnlessAlive(trackerThread, tracker);
        }

        frameQueueA.clear();
        frameQueueF.clear();
        frameQueueH.clear();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (capturing) {
                return;
            }
            capturing = true;
            Log.e("aaa", "aaa");
        } else {
            capturing = false;
            Log.e("aaa", "bbbbb");
        }
        setRunning(capturing);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initScreenCapture(getApplicationContext());
        service = this;

        tracker=   new OcrWorker(this,this);
        matcher = new SpReadThread(this,this);
        worker = new RegionCropThread(this,this);
        frameStore=new CardLayoutBean();

    }

    @Override
    public void onDestroy() {
        // Only in landscape: the base's reset needs the views, which a failed start never made.
        if (capturing) {
            capturing = false;
            setRunning(false);
        }
        super.onDestroy();
    }


    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (capturing) {
                try {
                    Thread.sleep(50);
                    long t_now = System.currentTimeMillis();
                    Bitmap screenBitmap = captureBitmap(720);
                    if (screenBitmap == null)continue;

                    // 布局尚未按本服务的截图尺寸生成时，先生成并分发给识别线程
                    if (!frameStore.getServiceName().equals("Child_Wyiqp_DdzwrService")){
                        CardConfig fc=new CardConfig( screenBitmap.getHeight(), screenBitmap.getWidth(),  "Child_Wyiqp_DdzwrService" );
                        frameStore.copyFrom(fc);
                        matcher.applyRegion(fc);
                        worker.setRegionConfig(fc);

                        continue;
                    }

                    if(!running){
                        if(workerStarted){
                            worker.setLandscape(false);
                            workerStarted = false;
                        }
                        if (frameQueueA.size() < 10) {
                            frameQueueA.offer(screenBitmap);
                            synchronized (frameQueueA) {frameQueueA.notify();}
                        }
                    }else{
                        if(!ready){
                            clearQueuesPartial();
                            onOpponentHandHidden();
                            continue;
                        }
                        frameQueueC.clear();
                        if(!workerStarted){
                            worker.setLandscape(true);
                            new Thread(worker).start();
                            workerStarted = true;
                        }
                        if (cardsLeft<50){
                            Bitmap copy = screenBitmap.copy(screenBitmap.getConfig(), true);
                            if (frameQueueF.size() < 10) {
                                frameQueueF.offer(screenBitmap);
                                synchronized (frameQueueF) {frameQueueF.notify();}
                            }

                            if (cardsLeft<handSize&&frameQueueH.size() < 10) {
                                frameQueueH.offer(copy);
                            }
                        }else{
                            if (frameQueueF.size() < 10) {
                                frameQueueF.offer(screenBitmap);
                                synchronized (frameQueueF) {frameQueueF.notify();}
                            }
                        }


                        checkEndOfRound();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }


}
