package com.ixtazo.mn.yhp.service.actself.wyiqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.LegacyOcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 跑得快服务
 */
public class Child_Wyiqp_PdkService extends B_PdkJdService {

    private LegacyOcrThread ocrWorker;
    private OutRegionReader cropWorker;
    private PdkRecognizer frameWorker;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread ocrWorkerThread;
    boolean ocrStarted=false;
    private Service service;

    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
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
        ocrWorker = new LegacyOcrThread(this,this);
        frameWorker = new PdkRecognizer(this,this);
        cropWorker = new OutRegionReader(this,this);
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
                    Thread.sleep(45); // 帧率
                    long start = System.currentTimeMillis();
                    Bitmap current = captureFrame(0);
                    if (current ==  null) {
                        continue;
                    }
                    if(widthScale==0||pivotX == 0) {
                        ServiceLayoutHelper2.applyServiceLayout(current, "Child_Wyiqp_PdkService", "jj", "jj", service);
                        if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {
                            columnCount = 920;
                        }
                        Log.e("跑得快", "TOP=" + pivotX +",H="+rowCount + "," +columnCount);
                        frameWorker.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
                        cropWorker.configure(widthScale, heightScale, regionRight,regionBottom,
                                offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,22,60,90,106,1);

                        Logger.writeLog("Imgw="+ current.getWidth()+",ImgH= "+ current.getHeight());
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
                        if(!ready && active){
                            // 清除等待图片，重新等待下一轮
                            clearQueues();
                            ready =true;
                            Log.e("","找底牌");
                        }else if (ready && active) {

                            if (bitmapQueueG.size()>0) {
                                bitmapQueueG.clear();
                            }

                            if (!ocrStarted) {
                                cropWorker.setLandscape(true);;
                                new Thread(cropWorker).start();
                                ocrStarted = true;
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap cropped = ocrRecognizer.cropByRatio(current, pivotY, pivotX,regionTop, regionLeft);
                                bitmapQueueJ.offer(cropped);
                            }


                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(current);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                            checkGameOver();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i("", threadTag + "截屏线程 stop");
        }

    }



}
