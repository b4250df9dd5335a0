package com.ixtazo.mn.yhp.service.actself.xmscmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xmscmj_DdzService extends B_DdzJdService {

    private Service selfService;


    private DdzRecognizer screenTask;



    private DdzOcrThread touchTask;

    private CardCropThread tapTask;

    public Child_Xmscmj_DdzService() {
    }

    // Capture runs only while the device is in landscape.
    private volatile boolean running = false;

    boolean clickStarted = false;

    private Thread captureThread;
    private Thread screenThread;
    private Thread touchThread;

    public void setCapturing(boolean started) {
        if(started) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(),"ocr");
        }
        else
            reset();

        screenTask.setLandscape(started);


        tapTask.setLandscape(false);
        touchTask.setLandscape(started);

        if (started) {
            screenThread = WorkerThreads.startUnlessAlive(screenThread, screenTask);
            touchThread = WorkerThreads.startUnlessAlive(touchThread, touchTask);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            if (running){
                return;
            }
            running=true;
            Log.e("aaa","aaa");

        }else{
            running=false;
            Log.e("aaa","bbbbb");
        }
        setCapturing(running);

    }




    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        selfService = this;
        touchTask = new DdzOcrThread(this, this);
        screenTask = new DdzRecognizer(this, this);
        tapTask = new CardCropThread(this, this);

        int core = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + core);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class DdzCaptureLoop implements Runnable {

        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    Thread.sleep( 60);
                    long startAt = System.currentTimeMillis();
                    Bitmap	bit = captureFrame( 720);
                    if (null != bit) {


                        // Screen layout not known yet: detect it from this frame and configure the workers.
                        if (widthScale == 0 || pivotX == 0) {

                            ServiceLayoutHelper.applyServiceLayout(bit,"Child_Xmscmj_DdzService","jj","jj",selfService);
                            screenTask.configure(widthScale,heightScale,columnCount,rowCount,floatArrayData,40,1,1);
                            tapTask.configure(widthScale,heightScale,regionRight,regionBottom,offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,20,56,76,88,0);
                            continue;
                        }

                        int suit = bit.getHeight();

                        if (!active) {
                            if (clickStarted) {
                                tapTask.setLandscape(false);
                                clickStarted = false;
                            }

                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(bit, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                            }
                            continue;
                        }
                        else if (!ready&&active) {

                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(bit, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(cropped);
                            }


                            String advice = "找底牌";
                            Log.e("", advice);
                            continue;
                        }else if (ready&&active) {

                            if(bitmapQueueG.size() > 0){bitmapQueueG.clear();}
                            if (!clickStarted) {
                                tapTask.setLandscape(true);

                                new Thread(tapTask).start();
                                clickStarted = true;
                            }
                            bit.copy(bit.getConfig(), true);
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(bit, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bit);
                            }
                            checkEndOfRound();
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            Log.i("",threadName + "截屏线程 stop");


        }

    }


}
