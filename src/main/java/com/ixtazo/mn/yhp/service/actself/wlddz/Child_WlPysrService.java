/*
 * Runs a landscape screen-capture loop that scales frames to a 720-pixel target height, configures
 * layout once, and routes frames by round phase. Before a round, frames go to queue A. While
 * popHandled is false, each frame only clears other queues and is dropped. After popHandled,
 * frames feed queues F and H for the crop and recognize workers. Orientation changes set the
 * volatile landscape flag and call setLandscape, which starts or resets the threads. onCreate must
 * first build the workers and cardBean.
 */
package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.xins.Py.BasePyMpService;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WlPysrService extends BasePyMpService {


    private Service service;
    /**
     * Polled by the capture thread as its loop condition and written from the main thread.
     */
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread spReaderWorkerThread;
    private Thread recognizeWorkerThread;

    private ImageCropThread imageCropThread;
    private RecognizeThread recognizeThread;
    private SpReaderThread spReaderThread;

    /**
     * Landscape starts the capture, SpReader and Recognize threads unless they are alive; portrait
     * resets state. The crop worker's flag is forced false on every call and is turned on only by
     * the capture loop.
     */
    public void setLandscape(boolean isLandscape) {
        if (isLandscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetState();
        }
        spReaderThread.setLandscape(isLandscape);
        imageCropThread.setLandscape(false);
        recognizeThread.setLandscape(isLandscape);
        if (isLandscape) {
            spReaderWorkerThread = WorkerThreads.startUnlessAlive(spReaderWorkerThread, spReaderThread);
            recognizeWorkerThread = WorkerThreads.startUnlessAlive(recognizeWorkerThread, recognizeThread);
        }
        // Clears A, F and H so no frames from the previous orientation stay queued.
        queueA.clear();
        queueF.clear();
        queueH.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A second landscape event returns early. Every portrait event calls setLandscape(false),
        // even when already portrait.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                return;
            }
            landscape = true;
            Log.e("aaa", "aaa");
        } else {
            landscape = false;
            Log.e("aaa", "bbbbb");
        }
        setLandscape(landscape);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupProjection(getApplicationContext());
        service = this;
        recognizeThread = new RecognizeThread(this, this);
        spReaderThread = new SpReaderThread(this, this);
        imageCropThread = new ImageCropThread(this, this);
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
        // Built fresh here, so the capture loop's service-name check triggers layout setup for
        // this service.
        cardBean = new CardBean();

    }

    @Override
    public void onDestroy() {
        // Clearing the flag before setLandscape(false) makes the capture loop stop on its next
        // check.
        if (landscape) {
            landscape = false;
            setLandscape(false);
        }
        super.onDestroy();
    }

    boolean readStarted = false;
    /**
     * 服务的所有信息，包含宽，高等
     */
    private CardBean cardBean;

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (landscape) {
                // Exceptions, an interrupt in the 50 ms sleep among them, are caught per pass, so
                // only landscape going false ends the loop.
                try {
                    int sleepMillis = 50;
                    Thread.sleep(sleepMillis);
                    // Queues cap at 20 frames, and frames beyond that are dropped rather than
                    // waited on.
                    int maxQueued = 20;
                    long capTimeStart = System.currentTimeMillis();
                    //获取截屏图片    1
                    Bitmap bitmap = captureBitmap(0);
                    if (bitmap == null) {
                        continue;
                    }
                    //处理图片
                    int targetHeight = 720;
                    double scale = BitmapHelper.getScaleHeight(bitmap, targetHeight);
                    // Layout setup and all queues use this scaled bitmap, never the raw capture.
                    Bitmap bitmapBase = BitmapHelper.scaleBitmap(bitmap, scale);
                    /** 判断服务信息是否匹配*/
                    if (!cardBean.getServiceName().equals("Child_WlPysrService")) {
                        //初始化宽高
                        TableLayoutConfig tableLayoutConfig = new TableLayoutConfig(bitmapBase.getHeight(), bitmapBase.getWidth(), "Child_WlPysrService");
                        // The config built from the scaled size is copied into cardBean and pushed
                        // to SpReader and the crop worker. The frame is then skipped, and setup
                        // repeats on every pass until cardBean reports this class's name.
                        cardBean.copyFrom(tableLayoutConfig);
                        //更新各线程的信息
                        spReaderThread.updateScreenInfo(tableLayoutConfig);
                        imageCropThread.updateScreenInfo(tableLayoutConfig);
                        continue;
                    }
                    // With no round started, frames go to queue A, and a crop worker from the last
                    // round is switched off.
                    if (!roundStarted) {
                        if (readStarted) {
                            imageCropThread.setLandscape(false);
                            readStarted = false;
                        }
                        //存入图片  3
                        if (queueA.size() < maxQueued) {
                            queueA.offer(bitmapBase);
                            synchronized (queueA) {
                                queueA.notify();
                            }
                        }
                        continue;
                    } else {
                        // Until popHandled, every frame clears both other queue groups and is
                        // discarded. That branch continues, so checkRoundEnd is skipped.
                        if (!popHandled) {
                            //清理其他任务
                            clearQueuesB();
                            clearQueuesC();
                            continue;
                        } else if (popHandled && roundStarted) {
                            // Queue B is emptied on every frame in this phase.
                            queueB.clear();
                            // The crop worker gets one new thread per round; readStarted resets
                            // once the round ends.
                            if (!readStarted) {
                                imageCropThread.setLandscape(true);
                                new Thread(imageCropThread).start();
                                readStarted = true;
                            }
                            // F holds the frame and H a mutable copy, so their consumers never
                            // share a Bitmap.
                            Bitmap bitmapNext = bitmapBase.copy(bitmapBase.getConfig(), true);
                            if (queueF.size() < maxQueued) {
                                queueF.offer(bitmapBase);
                                synchronized (queueF) {
                                    queueF.notify();
                                }
                            }
                            if (queueH.size() < maxQueued) {
                                queueH.offer(bitmapNext);
                                synchronized (queueH) {
                                    queueH.notify();
                                }
                            }
                        }
                        // Reached only after the popHandled branch.
                        checkRoundEnd();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String stopMessage = threadName + "截屏线程 stop";
            Log.i("", stopMessage);
        }
    }
}
