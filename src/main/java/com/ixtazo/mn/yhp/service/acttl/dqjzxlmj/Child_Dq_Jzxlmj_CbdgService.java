package com.ixtazo.mn.yhp.service.acttl.dqjzxlmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_CbdgService;
import com.ixtazo.mn.yhp.card.layout.CardBean;
import com.ixtazo.mn.yhp.card.layout.ServiceLayout;
import com.ixtazo.mn.yhp.vision.siren.reader.OcrThread;
import com.ixtazo.mn.yhp.vision.siren.reader.OutAreaThread;
import com.ixtazo.mn.yhp.scan.hand.reader.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Dq_Jzxlmj_CbdgService extends B_CbdgService{

    private volatile boolean running=false;
    private Thread captureThread;
    private Thread spReaderThread;
    private Thread ocrWorkerThread;

    public void setCaptureEnabled(boolean enabled) {
        if (enabled){
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CbdgCaptureLoop(), "ocr");
        }else {
            resetGame();
        }
        spReader.setLandscape(enabled);
        outAreaWorker.setLandscape(false);
        ocrWorker.setLandscape(enabled);

        if (enabled){
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, spReader);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            if (running) {
                return;
            }
            running=true;
            Log.e("aaa","aaa");
        }else {
            running=false;
            Log.e("aaa","bbbbb");
        }
        setCaptureEnabled(running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCaptureEnabled(false);
        }
        super.onDestroy();
    }

    boolean workerStarted =false;
    private OutAreaThread outAreaWorker;
    private OcrThread ocrWorker;
    private SpReader spReader;
    private Service serviceRef;
    private CardBean config;
    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());

        serviceRef=this;
        ocrWorker=new OcrThread(this,this);
        spReader=new SpReader(this,this);
        outAreaWorker=new OutAreaThread(this,this);
        int availableProcessors=Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
        config=new CardBean();

    }

    class CbdgCaptureLoop implements Runnable {
        @Override
        public void run() {
            String thName=Thread.currentThread().getName();
            while (running){
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(720);

                    if (bitmap!=null){
                        if (!config.getServiceName().equals("Child_Dq_Jzxlmj_CbdgService")){
                            ServiceLayout sl=new ServiceLayout(bitmap.getHeight(),bitmap.getWidth(),"Child_Dq_Jzxlmj_CbdgService");
                            config.setServiceLayout(sl);
                            spReader.applyConfig(sl);
                            outAreaWorker.applyParams(sl);
                            continue;
                        }

                        if (!isStarted){
                            if (workerStarted){
                                outAreaWorker.setLandscape(false);
                                workerStarted=false;
                            }
                            if (bitmapQueueA.size() < 10) {
                                bitmapQueueA.offer(bitmap);
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }
                            }
                            continue;
                        }
                        if (!isBusy){
                            clearPartialQueues();
                            onOpponentHidden();
                            continue;
                        }
                        bitmapQueueE.clear();

                        if (!workerStarted){
                            outAreaWorker.setLandscape(true);
                            new Thread(outAreaWorker).start();
                            workerStarted=true;
                        }
                        if (remainingCards<60){
                            Bitmap cropped=bitmap.copy(bitmap.getConfig(),true);
                            if (bitmapQueueF.size()< 10){
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF){
                                    bitmapQueueF.notify();
                                }
                            }
                            if (remainingCards<handLimit && bitmapQueueJ.size()<10){
                                bitmapQueueJ.offer(cropped);
                            }
                        }else {
                            if (bitmapQueueF.size()< 10){
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF){
                                    bitmapQueueF.notify();
                                }
                            }
                        }
                        checkWin();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.i("",thName+"截屏线程 stop");
        }
    }

}
