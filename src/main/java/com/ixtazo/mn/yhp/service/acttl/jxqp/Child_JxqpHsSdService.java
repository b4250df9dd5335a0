package com.ixtazo.mn.yhp.service.acttl.jxqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.onesiren.B_HongshiKuaiService;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.recognition.CardReadThread;
import com.ixtazo.mn.yhp.thread.recognition.TileOcrThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Screen-capture service for one table layout. A capture loop feeds frames to worker threads, and
 * the game state from the parent class decides which queue each frame goes to.
 */
public class Child_JxqpHsSdService extends B_HongshiKuaiService {

    private volatile boolean running = false;
    private ImageCropThread recognizer;
    private TileOcrThread decoder;
    private CardReadThread captureWorker;
    private CardBean activeTracker;
    private Service serviceRef;
    boolean recognizing = false;
    private Thread captureThread;
    private Thread captureWorkerThread;
    private Thread decoderThread;


    /**
     * Starts or stops the pipeline. On true, the capture loop is started first and then the two
     * workers. A call with true starts only threads not still alive.
     */
    public void setCapturing(boolean flag) {
        if (flag) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        captureWorker.setLandscape(flag);
        // The recognizer stays off whatever the flag is. The capture loop starts it once the hand
        // is ready.
        recognizer.setLandscape(false);
        decoder.setLandscape(flag);

        if (flag) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            decoderThread = WorkerThreads.startUnlessAlive(decoderThread, decoder);
        }

        // Emptied on both start and stop, so frames from an earlier session never reach the
        // workers.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape runs capture. Any other orientation ends the loop at its next check of
        // running.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("aaa", "aaa");
            if (running) {
                return;
            }
            running = true;
        } else {
            Log.e("aaa", "bbbbb");
            running = false;
        }
        setCapturing(running);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The projection is set up before the workers, which are given this service, are built.
        this.initProjection(getApplicationContext());
        serviceRef = this;
        decoder = new TileOcrThread(this, this);
        captureWorker = new CardReadThread(this, this);
        recognizer = new ImageCropThread(this, this);
        int tc = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + tc);
        activeTracker = new CardBean();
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
     * Handles one frame per pass. It ends only when running turns false. Exceptions, including an
     * interrupt during sleep, are printed and the loop carries on.
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (true) {
                if (!running) {
                    break;
                }
                try {
                    // A 50 ms pause caps capture at about 20 frames a second.
                    Thread.sleep(50);
                    System.currentTimeMillis();

                    Bitmap bitmap = captureFrame(720);

                    if (bitmap != null) {
                        // Layout not yet set up for this service: build it from the frame size
                        if (!activeTracker.getServiceName().equals("Child_JxqpHsSdService")) {
                            TableLayoutConfig layout = new TableLayoutConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_JxqpHsSdService");
                            activeTracker.copyFrom(layout);
                            captureWorker.applyRegionConfig(layout);
                            recognizer.updateScreenInfo(layout);
                            // The calibration frame is not queued, so recognition starts from the
                            // next frame.
                            continue;
                        }

                        if (!active) {
                            // 牌局未开始，检测游戏开始标识
                            if (recognizing) {
                                recognizer.setLandscape(false);
                                recognizing = false;
                            }
                            // A full queue drops the frame instead of blocking, so capture never
                            // waits on a slow worker.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueC.offer(bitmap);
                                // notify must hold the queue's monitor, or it throws
                                // IllegalMonitorStateException.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else if (!ready && active) {
                            clearQueues();
                            setGameStarted(true);
                        } else if (ready && active) {
                            bitmapQueueG.clear();
                            // 抓取手牌
                            if (!recognizing) {
                                recognizer.setLandscape(true);
                                new Thread(recognizer).start();
                                recognizing = true;
                            }

                            // The two queues get separate bitmaps, and the copy is mutable, so one
                            // consumer's changes are not seen by the other.
                            Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), true);

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bitmap);
                                synchronized (bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueJ.offer(copyBitmap);
                                synchronized (bitmapQueueJ) {
                                    bitmapQueueJ.notify();
                                }
                            }

                            // Runs after queuing on every frame of a hand.
                            checkEndOfRound();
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
