package com.ixtazo.mn.yhp.service.actself.hlmjyq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.capture3.DdzActionWorker;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;

public class Child_hlmjyq_DdzService extends B_DdzJdService {
    private boolean landscape = false;

    private DdzRecognizer captureWorker;
    public void setCapturing(boolean capturing) {
        if (capturing) {
            new Thread(new CaptureLoop(), "ocr").start();
        } else {
            reset();
        }

        captureWorker.setLandscape(capturing);
        actionWorker.setLandscape(false);
        touchWorker.setLandscape(capturing);

        if (capturing) {
            new Thread(captureWorker).start();
            new Thread(touchWorker).start();
        }
        frameQueue.clear();
        fullFrameQueue.clear();
        handFrameQueue.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.e("aaa", landscape ? "aaa" : "bbbbb");
        setCapturing(landscape);
    }

    private Service service;
    private DdzActionWorker actionWorker;
    private DdzOcrThread touchWorker;
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service=this;
        touchWorker = new DdzOcrThread(this, this);
        captureWorker = new DdzRecognizer(this, this);
        actionWorker = new DdzActionWorker(this, this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    boolean capturing8=false;

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String capturingstr = Thread.currentThread().getName();
            while (landscape) {
                try {

                    Thread.sleep(60);
                    long st=System.currentTimeMillis();
                    Bitmap screenBitmap = captureBitmap(720);

                    if (screenBitmap == null) {
                        continue;
                    }
                    if(widthScale==0.0||cropY==0.0F){// 布局未适配时先适配并配置识别线程
                        ServiceLayoutHelper.applyServiceLayout(screenBitmap,"Child_hlmjyq_DdzService","jj","jj",service);

                        if(screenWidth==1280||screenWidth==1920){
                            scanHeight=980;
                        }
                        captureWorker.setParams(widthScale,heightScale,scanHeight,scanWidth,bottomCardRegion,60, 1,1);
                        actionWorker.setParams(widthScale,heightScale,actionX,actionY,actionWidth,leftX,leftY,rightX,rightY,cardWidth,cardHeight,34,58,88,105,1);

                        continue;
                    }
                    int height = screenBitmap.getHeight();

                    if (!set) {
                        if (capturing8) {
                            actionWorker.setLandscape(false);
                            capturing8 = false;
                        }

                        if (frameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap shareen = bitmapCropper.crop(screenBitmap, cropX, cropY, cropWidth, cropHeight);
                            frameQueue.offer(shareen);

                            synchronized (frameQueue) { frameQueue.notify();}
                        }
                        continue;
                    }
                    if (!capturing4) {//找底牌
                        scanBottomCards();
                        if (bottomCardQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap shareen4 = bitmapCropper.crop(screenBitmap, bottomCardRegion[0], bottomCardRegion[1], bottomCardRegion[2], bottomCardRegion[3]);
                            bottomCardQueue.offer(shareen4);

                            synchronized (bottomCardQueue) { bottomCardQueue.notify();}
                        }
                        Log.e("","找底牌");
                        continue;
                    }
                    if (bottomCardQueue.size() > 0) {
                        bottomCardQueue.clear();
                    }
                    if (!capturing8) {//这是地主开始出牌的标志
                        actionWorker.setLandscape(true);
                        new Thread(actionWorker).start();
                        capturing8 = true;
                    }
                    if (handFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        Bitmap shareen = bitmapCropper.crop(screenBitmap, cropX, cropY, cropWidth, cropHeight);
                        handFrameQueue.offer(shareen);
                    }
                    if (fullFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                        fullFrameQueue.offer(screenBitmap);
                    }
                    checkGameOver();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
