package com.ixtazo.mn.yhp.service.actself.xianyi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.ReadOutThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class C_Xianyi_DdzService extends B_DdzJdService {

    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread ocrWorkerThread;
    private DdzOcrThread ocrWorker;
    private ReadOutThread cropWorker;
    private DdzRecognizer frameWorker;
    boolean ocrStarted=false;
    private Service service;

    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            reset();
        }
        frameWorker.setLandscape(capturing);
        cropWorker.setLandscape(false);
        ocrWorker.setLandscape(capturing);
        if (capturing) {
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String code;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            code = "aaa";
        } else {
            running = false;
            code = "bbbbb";
        }
        Log.e("aaa", code);
        setCapturing(running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service=this;
        ocrWorker = new DdzOcrThread(this,this);
        frameWorker = new DdzRecognizer(this,this);
        cropWorker = new ReadOutThread(this,this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            // 校正一下图片位置
            String threadTag = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50); // 帧率
                    long start = System.currentTimeMillis();
                    Bitmap current = captureFrame(720);
                    if (current ==  null) {
                        continue;
                    }
                    if(widthScale==0||pivotX == 0) {
                        ServiceLayoutHelper.applyServiceLayout(current,"C_Xianyi_DdzService","jj","jj",service);
                        frameWorker.configure(widthScale, heightScale, columnCount, rowCount,floatArrayData, 50, 1, 1);
                        cropWorker.setVar(widthScale, heightScale, regionRight,regionBottom, offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,30,65,85,110,0);
                        continue;
                    }
                    if (!active) {
                        if (ocrStarted) {
                            cropWorker.setLandscape(false);
                            ocrStarted = false;
                        }
                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            Bitmap cropped = ocrRecognizer.cropByRatio(current, pivotY, pivotX,regionTop, regionLeft);
                            bitmapQueueC.offer(cropped);
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                    } else {
                        if(!ready){
                            // 清除等待图片，重新等待下一轮
                            clearQueues();
                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(current, floatArrayData[0], floatArrayData[1],floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(cropped);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                            Log.e("","找底牌");
                        }else  {
                            if (bitmapQueueG.size()>0){
                                bitmapQueueG.clear();
                            }

                            if (!ocrStarted) {
                                cropWorker.setLandscape(true);
                                new Thread(cropWorker).start();
                                ocrStarted = true;
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(current, pivotY, pivotX,regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
                            }
                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(current);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                            checkEndOfRound();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }



}
