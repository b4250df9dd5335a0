/*
 * Drives a landscape-only capture pipeline. Orientation changes start or stop a ScreenLoop thread
 * plus two worker threads, and the loop grabs a frame every frameDelay ms and routes it into the
 * inherited bitmap queues. The first usable frame only fills the layout fields and configures the
 * recognizer and the out-region reader. Later frames go cropped to queue C before a hand is
 * active, and to queues J (cropped) and H (full) once it is ready. The volatile landscape flag is
 * the shared stop signal, so it is set before setCapturing(true) and cleared before
 * setCapturing(false).
 */
package com.ixtazo.mn.yhp.service.actself.qmnmgmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Qmnmgmj_PdkService extends B_PdkJdService {
    private Service service;
    private OcrThread imageWorker;
    private OutRegionReader clickWorker;
    private PdkRecognizer worker;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread workerThread;
    private Thread imageWorkerThread;
    /**
     * 截屏间隔(毫秒)、截屏缩放高度，与识别线程的参数（PdkRecognizer 的 crop/top/left，
     * OutRegionReader 的 rL/rR/rT/rD）：同族的子类换上自己游戏的值
     */
    protected int frameDelay = 65, captureHeight = 720;
    /**
     * handCrop supplies the last three arguments of worker.configure, and outBounds the four
     * values before the trailing 1 in clickWorker.configure; both are read only on a
     * layout-initialising frame, so a change takes effect only while widthScale or pivotX is still
     * zero.
     */
    protected int[] handCrop = {58, 1, 1}, outBounds = {40, 65, 90, 115};
    boolean clickerRunning = false;
    public void setCapturing(boolean running) {
        if (running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenLoop(), "ocr"); //截屏识别牌线程
        } else {
            resetGame();
        }

        worker  .setLandscape(running);

        // The out-region reader is switched off here even when running is true; only ScreenLoop
        // switches it on, and only once active and ready both hold.
        clickWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running){
            workerThread = WorkerThreads.startUnlessAlive(workerThread, worker);

            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//设置为横屏
            if (landscape) {
                return;
            }

            landscape = true;
            Log.e("aaa", "aaa");
        } else {//设置为竖屏
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        // landscape is assigned before this call, so when it is true the new ScreenLoop finds it
        // set on its first while check instead of exiting at once.
        setCapturing(landscape);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());

        service=this;

        imageWorker = new OcrThread(this,this);

        worker=new PdkRecognizer(this,this);

        clickWorker =new OutRegionReader(this,this);
        //获取cpu核心数量
        int number = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + number);
    }

    @Override
    public void onDestroy() {
        // Only in landscape: the base's reset needs the views, which a failed start never made.
        if (landscape) {
            landscape = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class ScreenLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(frameDelay);
                    long starttime = System.currentTimeMillis();

                    Bitmap bmp = captureFrame(captureHeight);
                    if (bmp == null)
                        continue;
                    // Either field still zero means the layout is unset; the frame is then used
                    // only for configuration and dropped by continue, and if the fields stay zero
                    // this branch repeats on every frame.
                    if (widthScale==0||pivotX==0){//首次截图时初始化布局参数
                        ServiceLayoutHelper2.applyServiceLayout(bmp,Child_Qmnmgmj_PdkService.this.getClass().getSimpleName(),"jj","jj",service);
                        worker     .configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, handCrop[0],handCrop[1], handCrop[2]);
                        clickWorker.configure(widthScale, heightScale,  regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData, outBounds[0],outBounds[1],outBounds[2], outBounds[3],1);
                        continue;
                    }
                    int h = bmp.getHeight();

                    if (!active) {
                        if (clickerRunning){
                            clickWorker.setLandscape(false);
                            clickerRunning=false;
                        }

                        if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                            Bitmap crop =ocrRecognizer.cropByRatio(bmp,pivotY,pivotX,regionTop,regionLeft);
                            bitmapQueueC.offer(crop);
                            // notify needs the queue's monitor, so the synchronized block is
                            // required; it wakes one thread waiting on bitmapQueueC.
                            synchronized (bitmapQueueC) {
                                bitmapQueueC.notify();
                            }
                        }
                    } else {
                        // This whole else already means active is true, so the two tests reduce to
                        // ready being false or true: the first active frame clears the queues,
                        // sets ready and is otherwise discarded, and every later frame is routed
                        // below.
                        if (!ready&&active) {
                            clearQueues();
                            ready=true;
                            Log.e("","找底牌");
                        }else
                        if (ready&&active) {

                            if (bitmapQueueG.size() > 0){
                                bitmapQueueG.clear();
                            }

                            if (!clickerRunning){
                                clickWorker.setLandscape(true);
                                new Thread(clickWorker).start();
                                clickerRunning=true;
                            }

                            // Each ready frame feeds two consumers, a crop into J and the
                            // uncropped bitmap into H, each skipped independently when its queue
                            // is at MAX_QUEUE_SIZE.
                            if (bitmapQueueJ.size()<BitmapHelper.MAX_QUEUE_SIZE){
                                Bitmap cropped = ocrRecognizer.cropByRatio(bmp,pivotY,pivotX,regionTop,regionLeft);
                                bitmapQueueJ .offer(cropped);
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bmp);

                            }
                            checkGameOver();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }

}
