package com.ixtazo.mn.yhp.service.acttl.hggameb;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.ocr.layout.LayoutParamsConfigurator;
import com.ixtazo.mn.yhp.ocr.layout.OcrRecognitionThread;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_HggameDdzErA1Service extends DdzErService {
    private DdzRecognizer frameProcessor;     //扑克识别

    private CardCropThread ocrHelper;              //识别弹窗
    private OcrRecognitionThread captureHelper;   //识别图片
    private Service appService;
    private volatile boolean running = false;
    boolean processing = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread captureHelperThread;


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


        bitmapQueueC.clear();
        bitmapQueueH.clear();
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
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        appService = this;
        captureHelper = new OcrRecognitionThread(this, this);//识别桌面图牌

        frameProcessor = new DdzRecognizer(this, this);
        ocrHelper = new CardCropThread(this, this);   //识别弹窗
        int processeCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processeCount);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            toggleCapture(false);
        }
        super.onDestroy();
    }


    class FrameCaptureTask implements Runnable {


        @Override
        public void run() {
            String currentName = Thread.currentThread().getName();

            while (running) {
                try {
                    Thread.sleep(50);

                    long ctime = System.currentTimeMillis(); //当前时间

                    Bitmap originalBitmap = captureFrame(720);//原始图片

                    if (originalBitmap == null) continue;


                    if (widthScale != 0 && pivotX != 0) {

                        int currentHeight = originalBitmap.getHeight();
                        if (!active) {            //未发牌，裁剪出发牌区域。进入截屏队列。线程
                            if (processing) {   //未启动识别。则关闭识别弹窗
                                ocrHelper.setLandscape(false);
                                processing = false;
                            }
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                Bitmap frameCropped = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(frameCropped); //放入到队列中
                            }
                        } else {
                            if (!ready) {           //等待底牌滑出消失。进入截屏队列。线程
                                if (active) {
                                    //底牌滑出，准备截屏,查找底牌消失情况。本人出牌意味着底牌应该消失掉
                                    requestBottomCards();
                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        //准备识别不牌。截屏
                                        Bitmap frameCropped = ocrRecognizer.cropByRatio(originalBitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                        bitmapQueueG.offer(frameCropped);
                                    }
                                    Log.e("", "找底牌");
                                }
                            } else {                // 底牌滑出。准备识别手牌。截图领牌区域。进入截屏队列
                                if (ready && active) {
                                    if (bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();

                                    }
                                    if (!processing) {
                                        //启动识别弹窗
                                        ocrHelper.setLandscape(true);
                                        new Thread(ocrHelper).start();
                                        processing = true;
                                    }
                                    Bitmap originalBitmapCopy = originalBitmap.copy(originalBitmap.getConfig(), true);
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap frameCropped = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);//裁剪图片
                                        bitmapQueueJ.offer(frameCropped); //放入到队列中
                                    }

                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(originalBitmap);//原始图片
                                    }

                                    checkRemainingCards();
                                }
                            }

                        }
                    } else {
                        LayoutParamsConfigurator.applyLayoutParams(originalBitmap, "Child_HggameDdzErA1Service", "jj", "jj", appService);
                        frameProcessor.configure(
                                widthScale,
                                heightScale,
                                columnCount,
                                rowCount,
                                floatArrayData,
                                10,
                                1,
                                1);
                        ocrHelper.configure(
                                widthScale,
                                heightScale,
                                regionRight,
                                regionBottom,
                                offsetX,
                                sizeWidth,
                                sizeHeight,
                                offsetY,
                                offsetZ,
                                sizeDepth,
                                intArrayData,
                                20,75,114,136,
                                1);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.i("", currentName + "截屏线程 stop");
        }
    }

}
