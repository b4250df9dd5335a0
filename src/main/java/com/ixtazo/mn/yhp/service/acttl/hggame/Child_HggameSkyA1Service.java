package com.ixtazo.mn.yhp.service.acttl.hggame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.siren.B_SrSkyService;
import com.ixtazo.card.print.CardPrintBean;
import com.ixtazo.card.print.CardPrintProfile;
import com.ixtazo.mn.yhp.capture7.OutCardReader;
import com.ixtazo.mn.yhp.capture7.SpCardReader;
import com.ixtazo.mn.yhp.recognize.worker.hggame.RecognizeThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HggameSkyA1Service extends B_SrSkyService {
    boolean processing = false;
    private Service appService;
    private SpCardReader frameProcessor;     //扑克识别

    private OutCardReader ocrHelper;              //识别弹窗
    private RecognizeThread captureHelper;   //识别图片

    private volatile boolean running = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread captureHelperThread;

    private CardPrintBean screenState = new CardPrintBean();


    public void toggleCapture(boolean on) {
        if (on) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new FrameCaptureTask(), "ocr"); //启动ocr
        } else {
            resetGame();
        }
        frameProcessor.setLandscape(on); //启动扑克识别
        ocrHelper.setLandscape(false);  //关闭弹窗识别
        captureHelper.setLandscape(on); //启动图片识别


        if (on) {
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, frameProcessor); //扑克识别
            captureHelperThread = WorkerThreads.startUnlessAlive(captureHelperThread, captureHelper); //启动图片识别

        }


        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueJ.clear();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            Log.e("aaa", "aaa");
        } else {
            running = false;
            Log.e("aaa", "bbbbb");
        }
        toggleCapture(running);

    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            toggleCapture(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());
        appService = this;
        captureHelper = new RecognizeThread(this, this);//识别桌面图牌

        frameProcessor = new SpCardReader(this, this);
        ocrHelper = new OutCardReader(this, this);   //识别弹窗
        int processeCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processeCount);
    }


    class FrameCaptureTask implements Runnable {


        @Override
        public void run() {
            String currentName = Thread.currentThread().getName();

            while (running) {
                try {
                    Thread.sleep(40);

                    long ctime = System.currentTimeMillis(); //当前时间

                    Bitmap originalBitmap = captureBitmap(720);//原始图片

                    if (originalBitmap == null) continue;


                    if (!screenState.getServiceName().equals("Child_HggameSkyA1Service")) {
                        CardPrintProfile playAreaConfig = new CardPrintProfile(originalBitmap.getHeight(), originalBitmap.getWidth(), "Child_HggameSkyA1Service");
                        screenState.applyConfig(playAreaConfig);  //应用游戏区域配置
                        frameProcessor.applyGeometry(playAreaConfig);

                        ocrHelper.applyConfig(playAreaConfig);
                        Logger.writeLog("Imgw=" + originalBitmap.getWidth() + ",ImgH= " + originalBitmap.getHeight());
                    } else {
                        if (!isStarted) {
                            //桌上没有牌
                            if (processing) {   //未启动识别。则关闭识别弹窗
                                ocrHelper.setLandscape(false);
                                processing = false;
                            }
                            if (bitmapQueueA.size() < 20) {
                                bitmapQueueA.offer(originalBitmap); //放入到队列中
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify(); //通知已经放入队列中
                                }
                            }
                        } else {
                            if (!isBusy) {
                                clearPartialQueues(); //修改游牌标记
                                onOpponentHidden();
                            } else { //下家牌位于桌面上，准备截屏，识别弹窗。
                                if (isBusy && isStarted) {
                                    bitmapQueueE.clear();
                                    if (!processing) {
                                        //启动识别弹窗
                                        ocrHelper.setLandscape(true);
                                        new Thread(ocrHelper).start();
                                        processing = true;
                                    }
                                    if (remainingCards < 50) {
                                        Bitmap bitmapCopy = originalBitmap.copy(originalBitmap.getConfig(), true);

                                        //带回扑克，准备识别点数
                                        if (bitmapQueueF.size() < 20) {
                                            bitmapQueueF.offer(originalBitmap);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }
                                        //准备识别弹窗。截屏
                                        if (bitmapQueueJ.size() < 20) {
                                            bitmapQueueJ.offer(bitmapCopy);
                                            synchronized (bitmapQueueJ) {
                                                bitmapQueueJ.notify();
                                            }
                                        }
                                        checkWin();
                                    } else {
                                        if (bitmapQueueF.size() < 10) {
                                            bitmapQueueF.offer(originalBitmap);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }

                                    }

                                }
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.i("", currentName + "截屏线程 stop");
        }
    }

}
