/*
 * Runs a landscape screen-capture loop that scales each frame to a 720-pixel target height,
 * configures the layout once, and then routes frames through phases of a round. Before a round
 * starts, frames go to queue A. Once a round has started and before ready, frames go to queue C.
 * After ready, frames go to queues F and H for the crop and recognize workers.
 * onConfigurationChanged flips the volatile landscape flag and calls setLandscape. That call
 * starts the capture, SpReader and Recognize threads or resets state, and it empties queues A, F
 * and H each time. onCreate builds the workers and cardBean and must run before any of this.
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

public class Child_WlPyErService extends BasePyMpService {



    /**
     * The capture thread's loop condition, written from the main thread.
     */
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread spReaderWorkerThread;
    private Thread recognizeWorkerThread;
    private ImageCropThread imageCropThread;
    private RecognizeThread recognizeThread;
    private SpReaderThread spReaderThread;
    private Service service;

    /**
     * The crop worker's flag is set false on every call; only the capture loop turns it on, once a
     * round is ready. Queues are cleared after the workers are flagged, whichever way the
     * orientation went.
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
        queueA.clear();
        queueF.clear();
        queueH.clear();
    }

    /**
     * Repeated landscape events return early. Portrait always reaches setLandscape(false), even
     * when already portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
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
        // Projection is set up before the workers that use this service are constructed.
        setupProjection(getApplicationContext());
        service = this;
        recognizeThread = new RecognizeThread(this, this);
        spReaderThread = new SpReaderThread(this, this);
        imageCropThread = new ImageCropThread(this, this);
        int processors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors);
        // A fresh bean each time the service is created, so the capture loop's name check forces a
        // layout setup for this service.
        cardBean = new CardBean();
    }

    @Override
    public void onDestroy() {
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
                try {
                    // Any exception, including an interrupt during this sleep, is caught per pass.
                    // Only the landscape flag ends the loop.
                    int sleepMillis = 50;
                    Thread.sleep(sleepMillis);
                    // Queues here cap at 20 frames; a full queue drops the frame instead of
                    // blocking.
                    int maxQueued = 20;
                    long capTimeStart = System.currentTimeMillis();
                    //获取截屏图片    1
                    Bitmap bitmap = captureBitmap(0);
                    if (bitmap == null) {
                        continue;
                    }
                    //处理图片
                    int targetHeight = 720;
                    // All later steps, including layout setup, use the scaled bitmap's dimensions,
                    // not the raw capture size.
                    double scale = BitmapHelper.getScaleHeight(bitmap, targetHeight);
                    Bitmap bitmapBase = BitmapHelper.scaleBitmap(bitmap, scale);
                    /** 判断服务信息是否匹配*/
                    if (!cardBean.getServiceName().equals("Child_WlPyErService")) {
                        //初始化宽高
                        TableLayoutConfig tableLayoutConfig = new TableLayoutConfig(bitmapBase.getHeight(), bitmapBase.getWidth(), "Child_WlPyErService");
                        // The layout built from the scaled height and width is copied into
                        // cardBean and sent to SpReader and the crop worker. The frame is skipped,
                        // and this repeats on every pass until cardBean reports this class's name.
                        cardBean.copyFrom(tableLayoutConfig);
                        //更新各线程的信息
                        spReaderThread.updateScreenInfo(tableLayoutConfig);
                        imageCropThread.updateScreenInfo(tableLayoutConfig);
                        continue;
                    }
                    // Before a round starts, frames go to queue A, and a crop worker still running
                    // from the previous round is switched off.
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
                        // Before ready, clearQueuesB runs on every frame and frames go to queue C
                        // until popHandled is true. The frame that sees popHandled only sets ready
                        // and is dropped. This branch continues, so checkRoundEnd is skipped.
                        if (!ready) {
                            //清理其他任务
                            clearQueuesB();
                            if (!popHandled) {
                                if (queueC.size() < maxQueued) {
                                    queueC.offer(bitmapBase);
                                    synchronized (queueC) {
                                        queueC.notify();
                                    }
                                }
                            } else {
                                ready = true;
                            }
                            Log.e("cc", "度底牌");
                            continue;
                        } else if (ready && roundStarted) {
                            // clearQueuesC runs on every ready frame, not just the first.
                            clearQueuesC();

                            // A new crop thread is started once per round; readStarted goes false
                            // again when the round ends.
                            if (!readStarted) {
                                imageCropThread.setLandscape(true);
                                new Thread(imageCropThread).start();
                                readStarted = true;
                            }
                            // F gets the frame and H a mutable copy, so the two consumers never
                            // share one Bitmap.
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
                        // Reached only from the ready branch, because the not-ready branch always
                        // continues.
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
