package com.ixtazo.mn.yhp.service.acttl.jxqp;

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

/**
 * Screen-capture service. Frames are scaled before use, and a bottom-card stage sits between round
 * start and hand reading.
 */
public class Child_JxqpPyErService extends BasePyMpService {

    private volatile boolean running18 = false;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread decoderThread;
    private SpReaderThread captureWorker;
    private ImageCropThread recognizer2;
    private RecognizeThread decoder;
    private CardBean activeTracker;
    private Service serviceRef;
    boolean recognizing = false;

    /**
     * Starts the capture loop, then the workers. The recognizer stays off until the loop finds the
     * hand ready. A call with true starts only threads not still alive.
     */
    public void setRunning(boolean flag) {
        if (flag) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetState();
        }

        captureWorker.setLandscape(flag);
        recognizer2.setLandscape(false);
        decoder.setLandscape(flag);

        if (flag) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            decoderThread = WorkerThreads.startUnlessAlive(decoderThread, decoder);
        }

        // Emptied on both start and stop, so stale frames never reach the workers.
        queueA.clear();
        queueF.clear();
        queueH.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape runs capture. Other orientations end the loop at its next check of
        // running18.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("aaa", "aaa");
            if (running18) {
                return;
            }
            running18 = true;
        } else {
            Log.e("aaa", "bbbbb");
            running18 = false;
        }
        setRunning(running18);
    }

    @Override
    public void onDestroy() {
        if (running18) {
            running18 = false;
            setRunning(false);
        }
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.setupProjection(getApplicationContext());
        serviceRef = this;
        decoder = new RecognizeThread(this, this);
        captureWorker = new SpReaderThread(this, this);
        recognizer2 = new ImageCropThread(this, this);
        int tc = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + tc);
        activeTracker = new CardBean();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (true) {
                if (!running18) {
                    break;
                }
                try {
                    // A 50 ms pause caps capture at about 20 frames a second.
                    Thread.sleep(50);
                    System.currentTimeMillis();

                    Bitmap original = captureBitmap(0);

                    if (original != null) {
                        // All later work, including the layout, uses this scaled frame. Region
                        // coordinates therefore refer to the scaled image, not the raw capture.
                        Bitmap bitmap = BitmapHelper.scaleBitmap(original, BitmapHelper.getScaleHeight(original, 720));

                        // The calibration frame goes to the layout only and is not queued.
                        if (!activeTracker.getServiceName().equals("Child_JxqpPyErService")) {
                            TableLayoutConfig layout = new TableLayoutConfig(bitmap.getHeight(), bitmap.getWidth(),"Child_JxqpPyErService");
                            activeTracker.copyFrom(layout);
                            captureWorker.updateScreenInfo(layout);
                            recognizer2.updateScreenInfo(layout);
                        } else {

                            if (!roundStarted) {
                                // 牌局未开始，检测游戏开始标识
                                if (recognizing) {
                                    recognizer2.setLandscape(false);
                                    recognizing = false;
                                }
                                // Up to 20 frames are buffered. Extra frames are dropped rather
                                // than blocking capture.
                                if (queueA.size() < 20) {
                                    queueA.offer(bitmap);
                                    // notify must hold the queue's monitor, or it throws
                                    // IllegalMonitorStateException.
                                    synchronized (queueA) {
                                        queueA.notify();
                                    }
                                }
                            } else if (!ready) {
                                clearQueuesB();

                                if (!popHandled) {
                                    if (queueC.size() < 20) {
                                        queueC.offer(bitmap);
                                        synchronized (queueC) {
                                            queueC.notify();
                                        }
                                    }
                                } else {
                                    ready = true;
                                }
                                Log.e("cc", "度底牌");
                            } else if (popHandled && roundStarted) {
                                clearQueuesC();
                                // 抓取手牌
                                if (!recognizing) {
                                    recognizer2.setLandscape(true);
                                    new Thread(recognizer2).start();
                                    recognizing = true;
                                }
                                // Under 40 remaining, frames go to both queues. Otherwise only
                                // queueF gets them and no copy is made.
                                if (remainingCards < 40) {
                                    // Each queue gets its own mutable bitmap.
                                    Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), true);

                                    if (queueF.size() < 20) {
                                        queueF.offer(bitmap);
                                        synchronized (queueF) {
                                            queueF.notify();
                                        }
                                    }

                                    if (queueH.size() < 20) {
                                        queueH.offer(copyBitmap);
                                        synchronized (queueH) {
                                            queueH.notify();
                                        }
                                    }
                                } else {
                                    if (queueF.size() < 20) {
                                        queueF.offer(bitmap);
                                        synchronized (queueF) {
                                            queueF.notify();
                                        }
                                    }
                                }

                                // Runs after queuing on every frame of the hand.
                                checkRoundEnd();
                            }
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
