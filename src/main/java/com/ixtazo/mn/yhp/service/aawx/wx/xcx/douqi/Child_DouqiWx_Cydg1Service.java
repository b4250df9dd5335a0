package com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_CbdgService;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
import com.ixtazo.mn.yhp.capture6.OcrWorker;
import com.ixtazo.mn.yhp.capture6.OutReadTask;
import com.ixtazo.mn.yhp.ocr.card.sp.SpReader;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-reading service for this layout. While landscape it captures frames and routes them by
 * game and play state.
 */
public class Child_DouqiWx_Cydg1Service extends B_CbdgService {

    /**
     * True while the capture loop has outReadTask running. It ensures the task is started only
     * once per playing round.
     */
    boolean outReadStarted = false;
    private OcrWorker ocrWorker;
    private SpReader spReader;
    private OutReadTask outReadTask;
    private volatile boolean running = false;
    private CardBean cardBean;
    private Service service;
    private Thread captureThread;
    private Thread spReaderThread;
    private Thread ocrWorkerThread;

    class Cydg1CaptureLoop implements Runnable {
        /**
         * 循环截屏，按对局状态把画面分发到各识别队列；配置与当前服务不符时先按截图尺寸重新配置
         */
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    // A 50 ms pause caps capture at 20 frames per second.
                    Thread.sleep(50L);
                    long getImgTime = System.currentTimeMillis();
                    Bitmap bitmap = captureBitmap(720);
                    if (bitmap != null) {
                        // The config is rebuilt from the frame's size whenever cardBean names
                        // another service, as a new CardBean may. Height is passed before width.
                        // The frame itself is not dispatched.
                        if (!cardBean.getServiceName().equals("Child_DouqiWx_Cydg1Service")) {
                            CardConfig cardConfig = new CardConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_DouqiWx_Cydg1Service");
                            cardBean.applyConfig(cardConfig);
                            spReader.setParams(cardConfig);
                            outReadTask.applyConfig(cardConfig);
                        } else {
                            if(!isStarted){
                                if (outReadStarted){//已经开启
                                    outReadTask.setLandscape(false);//停止线程！
                                    outReadStarted = false;//修改状态
                                }
                                // Frames are dropped once 10 are waiting.
                                if(bitmapQueueA.size() < 10){//队列

                                    bitmapQueueA.offer(bitmap);
                                    synchronized (bitmapQueueA){
                                        bitmapQueueA.notify();
                                    }
                                }
                                // Outside a game, only the idle queue is fed. The pause at the
                                // loop top still applies.
                                continue;
                            }
                            if(!isBusy){//不在出牌回合
                                clearPartialQueues();
                                onOpponentHidden();
                            } else {//在出牌回合
                                // Once play starts, leftover bidding frames are discarded.
                                bitmapQueueC.clear();
                                if(!outReadStarted){//未启动
                                    outReadTask.setLandscape(true);//启动
                                    new Thread(outReadTask).start();
                                    outReadStarted = true;
                                }
                                if(remainingCards < 60){
                                    // The mutable copy goes to bitmapQueueH, so it does not share a
                                    // bitmap with the one in bitmapQueueF.
                                    Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
                                    if(bitmapQueueF.size() < 10){
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF){
                                            bitmapQueueF.notify();
                                        }
                                    }
                                    if(remainingCards < handLimit ){
                                        if(bitmapQueueH.size() < 10){
                                            bitmapQueueH.offer(newBitmap);
                                        }
                                    }
                                }else {
                                    if(bitmapQueueF.size() < 10){
                                        bitmapQueueF.offer(bitmap);
                                        synchronized (bitmapQueueF){
                                            bitmapQueueF.notify();
                                        }
                                    }
                                }
                                checkWin();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached only after running turns false.
            Log.i("", threadName + "截屏线程 stop");
        }
    }

    /**
     * Landscape starts the capture loop, spReader and ocrWorker unless their threads are still
     * alive. outReadTask is always disabled here; the loop starts it during play. The queues are
     * cleared either way.
     */
    public void applyOrientation(boolean landscape) {
        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new Cydg1CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        spReader.setLandscape(landscape);
        outReadTask.setLandscape(false);
        ocrWorker.setLandscape(landscape);
        if (landscape) {
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, spReader);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }
        //清空对列
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running is set before applyOrientation so a new loop can enter its while condition.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa","aaa");
        } else {
            running = false;
            Log.e("aaa","bbbbb");
        }
        applyOrientation(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        service = this;
        ocrWorker = new OcrWorker(this,this);
        spReader = new SpReader(this,this);
        outReadTask = new OutReadTask(this,this);
        cardBean = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            applyOrientation(false);
        }
        super.onDestroy();
    }
}
