package com.ixtazo.mn.yhp.service.actself.xianyi;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_DaZhadanService;
import com.ixtazo.mn.yhp.card.sp.OcrWorker;
import com.ixtazo.mn.yhp.card.sp.ReadOutsThread;
import com.ixtazo.mn.yhp.card.sp.SpCardReader;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardConfig;
import com.ixtazo.mn.yhp.cardlayout.xianyi.XianyiCardLayoutBean;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures the screen only while landscape, and routes each frame into bitmapQueueC, bitmapQueueJ or
 * bitmapQueueH for the reader threads depending on the round state.
 */
public class C_Xianyi_Dzd27Service extends B_DaZhadanService {
    private Service service;
    private OcrWorker ocrWorker;
    private SpCardReader spCardReader;
    private ReadOutsThread readOutsThread;
    private XianyiCardLayoutBean layoutBean;
    boolean ocrStarted = false;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread spCardReaderThread;
    private Thread ocrWorkerThread;

    /**
     * 开始/停止截屏线程
     */
    public void setLandscape(boolean enter) {
        // Entering landscape starts the capture loop unless it is still alive. The loop checks landscape before
        // every frame, so leaving landscape ends it after the frame in progress.
        if (enter) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        spCardReader.setLandscape(enter);
        // readOutsThread is always switched off here. The capture loop turns it on only once a
        // round becomes busy.
        readOutsThread.setLandscape(false);
        ocrWorker.setLandscape(enter);
        if (enter) {
            spCardReaderThread = WorkerThreads.startUnlessAlive(spCardReaderThread, spCardReader);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);

        }
        // Queues are cleared on both entry and exit, so frames from the previous orientation never
        // reach the readers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        // landscape is assigned before this call so the new capture loop sees true on its first
        // check.
        setLandscape(landscape);
    }

    @Override
    public void onDestroy() {
        if (landscape) {
            landscape = false;
            setLandscape(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // 在Service的onCreate()方法中初始化屏幕显示参数
        initDisplay(getApplicationContext());

        service = this;
        ocrWorker = new OcrWorker(this, this);

        spCardReader = new SpCardReader(this, this);
        readOutsThread = new ReadOutsThread(this, this);

        int num = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + num);

        layoutBean = new XianyiCardLayoutBean();

    }

    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (landscape) {
                try {
                    Thread.sleep(46);

                    System.currentTimeMillis();
                    Bitmap frame = captureBitmap(720);
                    if (frame != null) {
                        // Until layoutBean carries this class's name, each frame only builds a
                        // config from its height and width and hands it to the layout, reader and
                        // out thread. That frame is not queued.
                        if (!layoutBean.getServiceName().equals(C_Xianyi_Dzd27Service.class.getSimpleName())) {
                            XianyiCardConfig copy = new XianyiCardConfig(frame.getHeight(), frame.getWidth(), C_Xianyi_Dzd27Service.class.getSimpleName());
                            layoutBean.applyConfig(copy);
                            spCardReader.applyParams(copy);
                            readOutsThread.setConfig(copy);
                        } else {
                            if (!isStarted) { //不在运行中
                                if (ocrStarted) {
                                    readOutsThread.setLandscape(false);
                                    ocrStarted = false;
                                }
                                // Every queue is capped at 10 frames. Extra frames are dropped so
                                // the capture loop never waits on the readers.
                                if (bitmapQueueC.size() < 10) {
                                    bitmapQueueC.offer(frame);
                                    // Readers wait on the queue's monitor, so each offer is
                                    // followed by a notify.
                                    synchronized (bitmapQueueC) { // 只有在收到通知时，线程的循环才会往下执行
                                        bitmapQueueC.notify();
                                    }
                                }

                            } else { //在运行中
                                if (!isBusy) {
                                    clearPartialQueues();
                                    onOpponentHidden();
                                } else {
                                    bitmapQueueE.clear();
                                    // ocrStarted keeps readOutsThread to one start per busy
                                    // stretch. It is cleared once isStarted goes false.
                                    if (!ocrStarted) {
                                        readOutsThread.setLandscape(true);
                                        new Thread(readOutsThread).start();
                                        ocrStarted = true;
                                    }
                                    // Below 30 remaining cards, bitmapQueueJ gets a mutable copy so
                                    // it never shares a Bitmap with bitmapQueueH. bitmapQueueH gets
                                    // the frame without a notify.
                                    if (remainingCards < 30) {
                                        Bitmap copy = frame.copy(frame.getConfig(), true);
                                        if (bitmapQueueJ.size() < 10) {
                                            bitmapQueueJ.offer(copy);
                                            synchronized (bitmapQueueJ) { // 只有在收到通知时，线程的循环才会往下执行
                                                bitmapQueueJ.notify();
                                            }
                                        }
                                        if (bitmapQueueH.size() < 10) {
                                            bitmapQueueH.offer(frame);
                                        }
                                        checkWin();
                                    } else {
                                        if (bitmapQueueH.size() < 10) {
                                            bitmapQueueH.offer(frame);
                                            synchronized (bitmapQueueH) { // 只有在收到通知时，线程的循环才会往下执行
                                                bitmapQueueH.notify();
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    }


                } catch (Exception e) {
                    // A failing frame is only printed, and the loop goes on with the next capture.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
