package com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi;

import java.util.Queue;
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

/**
 * Screen-reading service for this layout. While landscape it captures frames and routes them by
 * game and play state.
 */
public class Child_DouqiWx_Cydg1Service extends B_CbdgService {
    private static final Queue<Bitmap> idleQueue = bitmapQueueA;
    private static final Queue<Bitmap> biddingQueue = bitmapQueueC;
    private static final Queue<Bitmap> frameQueue = bitmapQueueF;
    private static final Queue<Bitmap> handQueue = bitmapQueueH;

    /**
     * True while the capture loop has outReadTask running. It ensures the task is started only
     * once per playing round.
     */
    boolean outReadStarted = false;
    private OcrWorker ocrWorker;
    private SpReader spReader;
    private OutReadTask outReadTask;
    private boolean running = false;
    private CardBean cardBean;
    private Service service;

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
                                if(idleQueue.size() < 10){//队列

                                    idleQueue.offer(bitmap);
                                    synchronized (idleQueue){
                                        idleQueue.notify();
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
                                biddingQueue.clear();
                                if(!outReadStarted){//未启动
                                    outReadTask.setLandscape(true);//启动
                                    new Thread(outReadTask).start();
                                    outReadStarted = true;
                                }
                                if(remainingCards < 60){
                                    // The mutable copy goes to handQueue, so it does not share a
                                    // bitmap with the one in frameQueue.
                                    Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
                                    if(frameQueue.size() < 10){
                                        frameQueue.offer(bitmap);
                                        synchronized (frameQueue){
                                            frameQueue.notify();
                                        }
                                    }
                                    if(remainingCards < handLimit ){
                                        if(handQueue.size() < 10){
                                            handQueue.offer(newBitmap);
                                        }
                                    }
                                }else {
                                    if(frameQueue.size() < 10){
                                        frameQueue.offer(bitmap);
                                        synchronized (frameQueue){
                                            frameQueue.notify();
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
     * Landscape starts the capture loop, spReader and ocrWorker. outReadTask is always disabled
     * here; the loop starts it during play. The queues are cleared either way.
     */
    public void applyOrientation(boolean landscape) {
        if (landscape) {
            new Thread(new Cydg1CaptureLoop(), "ocr").start();
        } else {
            resetGame();
        }
        spReader.setLandscape(landscape);
        outReadTask.setLandscape(false);
        ocrWorker.setLandscape(landscape);
        if (landscape) {
            new Thread(spReader).start();
            new Thread(ocrWorker).start();
        }
        //清空对列
        idleQueue.clear();
        frameQueue.clear();
        handQueue.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // running is set before applyOrientation so a new loop can enter its while condition.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
}
