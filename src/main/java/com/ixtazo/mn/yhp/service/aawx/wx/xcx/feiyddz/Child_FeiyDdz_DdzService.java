package com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.readout.CardProcessor;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.readout.OutReadThreadAlt;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

/**
 *斗地主
 */
public class Child_FeiyDdz_DdzService extends B_DdzJdService {
    private Service service;
    private CardProcessor resultWorker;
    private OutReadThreadAlt templateWorker;
    private ImageOcrThread recognitionWorker;
    private boolean landscape = false;
    boolean workerStarted = false;

    public  void  switchCapture(boolean  enable){//手动更改  方向
        if(enable){
            new Thread(new DdzCaptureTask(), "ocr").start();
        }else{
            reset();
        }

        resultWorker.setRunning(enable);
        templateWorker.setRunning(false);
        recognitionWorker.setRunning(enable);

        if (enable) {
            new Thread(resultWorker).start();
            new Thread(recognitionWorker).start();
        }
        idleQueue.clear();
        frameQueue.clear();
        counterQueue.clear();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == 2) {//横竖屏判断
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }

        switchCapture(landscape);

    }
    @Override
    public void onCreate() {
        super.onCreate();
        initialize(getApplicationContext());
        service = this;//全局赋值;
        recognitionWorker = new ImageOcrThread(this, this);
        resultWorker = new CardProcessor(this, this);
        templateWorker = new OutReadThreadAlt(this, this);
        int processorCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+processorCount);
    }

    class DdzCaptureTask implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (true) {
                if (landscape) {
                    try {
                        Thread.sleep(60);
                        long startTime = System.currentTimeMillis();
                        Bitmap image = captureScreen(0);
                        if (image != null) {
                            if (scaleX != 0.0&&areaTop!= 0.0f) {

                                if (!gameStarted) {
                                    if (workerStarted) {
                                        templateWorker.setRunning(false);
                                        workerStarted = false;
                                    }
                                    ///抓牌数据
                                    if (idleQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap bitMap = bitmapCropper.crop(image, areaLeft, areaTop, areaRight, areaBottom);
                                        idleQueue.offer(bitMap);
                                        synchronized (idleQueue) {
                                            idleQueue.notify();
                                        }
                                    }
                                } else {
                                    //找底牌
                                    if(!bottomCardsFound&&gameStarted){
                                        findBottomCards();//开始找地主牌
                                        //地主牌
                                        if (bottomCardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap bitMap = bitmapCropper.crop(image, bottomCardArea[0],  bottomCardArea[1],  bottomCardArea[2],  bottomCardArea[3] );
                                            bottomCardQueue.offer(bitMap);
                                        }
                                        Log.e("","找底牌");
                                    }else if(bottomCardsFound&&gameStarted) {
                                        if (bottomCardQueue.size() > 0) {
                                            bottomCardQueue.clear();
                                        }

                                        if (!workerStarted ) {
                                            templateWorker.setRunning(true);
                                            new Thread(templateWorker).start();
                                            workerStarted = true;
                                        }

                                        //识别记牌器数据
                                        if (counterQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap bitMap = bitmapCropper.crop(image,areaLeft, areaTop, areaRight, areaBottom);
                                            counterQueue.offer(bitMap);
                                            synchronized (counterQueue) {
                                                counterQueue.notify();
                                            }
                                        }

                                        if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            frameQueue.offer(image);
                                            synchronized (frameQueue) {
                                                frameQueue.notify();
                                            }
                                        }
                                        //每一局结束
                                        checkEndOfRound();

                                    }
                                }

                            } else {
                                //屏幕适配
                                ScreenAdapter.adapt(image,"Child_FeiyDdz_DdzService","jj","jj",service);
                                resultWorker.setLayout(scaleX, scaleY, recordStart, recordEnd, bottomCardArea, 70,2,2);//记牌器
                                templateWorker.setLayout(scaleX, scaleY, handLeft, handTop, handRight, outLeft, outTop, handBottom, handGap, outRight, outBottom, 48, 100, 145, 165,2);///抓牌相关

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            Log.i("", threadName + "截屏线程 stop");


        }
    }

}
