package com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjpdk;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 跑得快辅助服务，横屏时循环截屏并把画面分发给各处理器
 */
public class Child_Zjpdk_PdkService extends B_PdkJdService {

    private volatile boolean running = false;
    private Service service;
    private PdkRecognizer frameProcessor;
    private OutRegionReader ocrProcessor;
    private OcrThread resultProcessor;

    boolean ocrStarted = false;
    private Thread captureThread;
    private Thread frameProcessorThread;
    private Thread resultProcessorThread;

    /**
     * 横屏时启动截屏线程和处理器线程，否则重置游戏状态
     */
    public void setCapturing(boolean active) {
        if (active) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        // 识别处理器先保持停止，进入游戏后再启动
        frameProcessor.setLandscape(active);
        ocrProcessor.setLandscape(false);
        resultProcessor.setLandscape(active);
        if (active) {
            frameProcessorThread = WorkerThreads.startUnlessAlive(frameProcessorThread, frameProcessor);
            resultProcessorThread = WorkerThreads.startUnlessAlive(resultProcessorThread, resultProcessor);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    /**
     * 屏幕配置变化时触发（横竖屏切换），横屏时开始捕获
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("aaa",newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE?"aaa":"bbbbb");

        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            if (running) {
                return;
            }
            running =true;
        }else{
            running = false;
        }

        setCapturing(running);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化截屏相关参数
        initProjection(getApplicationContext());
        service = this;
        // 初始化各处理器（传递当前服务 + context）
        resultProcessor = new OcrThread(this,this);
        frameProcessor = new PdkRecognizer(this,this);
        ocrProcessor = new OutRegionReader(this,this);
        int   cpus   =   Runtime.getRuntime().availableProcessors();   
        System.out.println("availableProcessors max=="   +   cpus);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    /**
     * 循环捕获屏幕画面的线程
     * 在循环中不断获取屏幕截图，并根据当前状态（游戏进行中或等待中）将截图加入不同队列
     */
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50);
                    long current = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(684);

                    if (bitmap != null ) {
                        if (widthScale == 0 || pivotX == 0) {
                            // 尚未取得布局参数，先根据截图计算布局
                            ServiceLayoutHelper2.applyServiceLayout(bitmap,"Child_Zjpdk_PdkService", "jj", "jj",service);
                            if(sourceKey.contains("十五张")
                                    ||sourceKey.contains("15张")){
                                columnCount = 830;
                            }

                            Log.e("跑得快","TOP="+pivotX +",H="+rowCount+","+columnCount);
                            frameProcessor.configure(widthScale,heightScale,columnCount,rowCount,floatArrayData,50,0,1);
                            ocrProcessor.configure( widthScale, heightScale, regionRight, regionBottom, offsetX,
                                    offsetZ, offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,
                                    30,
                                    68,92,110,1);
                        }else {
                            bitmap.getHeight();
                            if (!active) {
                                if(ocrStarted) { // 在桌面，停掉图片识别
                                    ocrProcessor.setLandscape(false);
                                    ocrStarted = false;
                                }
                                // 等待开局的实时图片，裁剪后入队
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmap = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX,regionLeft,regionTop);
                                    bitmapQueueC.offer(bitmap);
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }

                            } else {
                                if (!ready&&active) {
                                    // 进入游戏之前清理队列
                                    clearQueues();
                                    ready = true;
                                    Log.e("","找底牌");
                                   continue;
                                }
                                // 游戏过程中，检测是否结束，并将图片加入队列
                                if (ready && active) {
                                    if(bitmapQueueG.size() > 0) {
                                        bitmapQueueG.clear();
                                    }
                                    if (!ocrStarted) {
                                        ocrProcessor.setLandscape(true);
                                        new Thread(ocrProcessor).start();
                                        ocrStarted = true;
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX,regionLeft,regionTop);
                                        bitmapQueueJ.offer(cropped);
                                    }

                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);// 存全图
                                    }
                                    checkGameOver();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("" , threadName + "截屏线程 stop");
        }
    }
}
