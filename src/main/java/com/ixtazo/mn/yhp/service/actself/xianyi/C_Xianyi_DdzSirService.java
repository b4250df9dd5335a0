package com.ixtazo.mn.yhp.service.actself.xianyi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DdzSrService;
import com.ixtazo.mn.yhp.ocr.CardOcrSirThread;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.thread.capture.CardOutReader;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

public class C_Xianyi_DdzSirService extends B_DdzSrService {

    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameWorkerThread;
    private Thread ocrWorkerThread;
    private CardRecognizer stateHolder;
    private CardOcrSirThread ocrWorker;
    private CardOutReader cropWorker;
    private SpReaderThread frameWorker;
    boolean ocrStarted=false;
    private CardBean screenInfo;
    private Service service;

    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        frameWorker.setLandscape(capturing);;
        cropWorker.setLandscape(false);
        ocrWorker.setLandscape(capturing);
        if (capturing) {
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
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
        initDisplay(getApplicationContext());
        service=this;
        ocrWorker = new CardOcrSirThread(this,this);
        frameWorker = new SpReaderThread(this,this);
        cropWorker = new CardOutReader(this,this);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);

        screenInfo =new CardBean();
        stateHolder=new CardRecognizer();

    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            // 校正一下图片位置
            String threadTag = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(55); // 帧率
                    long start = System.currentTimeMillis();
                    Bitmap current = captureBitmap(720);
                    if (current ==  null) {
                        continue;
                    }
                    String serviceName = screenInfo.getServiceName();
                    if (!serviceName.equals("C_Xianyi_DdzSirService")) {
                        TableLayoutConfig escortMN=new TableLayoutConfig(current.getHeight(),current.getWidth(),"C_Xianyi_DdzSirService");
                        screenInfo.copyFrom(escortMN);;
                        frameWorker.updateScreenInfo(escortMN);;
                        cropWorker.loadConfig(escortMN);;
                        continue;
                    }
                    if (!isStarted) {
                        if (ocrStarted) {
                            cropWorker.setLandscape(false);
                            ocrStarted = false;
                        }
                        if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                            bitmapQueueA.offer(current);
                            synchronized (bitmapQueueA) {
                                bitmapQueueA.notify();
                            }
                        }
                    } else {
                        if(!isReady && isStarted){
                            // 清除等待图片，重新等待下一轮
                            clearPartialQueues();
                            onOpponentHidden();
                        }else if (isReady && isStarted) {
                            bitmapQueueE.clear();
                            if (!ocrStarted) {
                                cropWorker.setLandscape(true);
                                new Thread(cropWorker).start();
                                ocrStarted = true;
                            }
                            if (remainingCards<30) {
                                Bitmap current2 = current.copy(current.getConfig(), true);
                                if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueF.offer(current);

                                }
                               if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(current2);
                              }
                           }else {
                               if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                     bitmapQueueF.offer(current);
                             }
                           }
                            checkWin();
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
