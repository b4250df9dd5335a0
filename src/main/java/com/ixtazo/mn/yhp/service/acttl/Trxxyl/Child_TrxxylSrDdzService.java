package com.ixtazo.mn.yhp.service.acttl.Trxxyl;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.xins.Ddz.DdzCardTrackerService;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_TrxxylSrDdzService extends DdzCardTrackerService {


    private RecognizeThread processor;

    private SpReaderThread scanner;
    boolean detecting = false;

    private Service service;


    private ImageCropThread watcher;

    private CardBean state;


    private volatile boolean running = false;

    private Thread scheduler;

    private Thread scannerThread;

    private Thread recognizerThread;


    public void resetRoundState() {

        // Only logs queue sizes. Frames skipped by continue never reach it.
        System.out.println("出牌1=" + bitmapQueueG.size() + "，出牌2=" + bitmapQueueF.size() + "，手牌1=" + bitmapQueueA.size() + "，手牌2=" + bitmapQueueB.size() + "，左家=" + bitmapQueueJ.size() + "，右家=" + bitmapQueueL.size());

    }

    /**
     * ScreenCaptureLoop checks the field running, not p, so running must be set before calling
     * this.
     */
    public void setCapturing(boolean p) {
        if (p) {
            scheduler = WorkerThreads.startUnlessAlive(scheduler, new ScreenCaptureLoop(), "ocr");
        } else {

            resetGame();

        }
        scanner.setLandscape(p);
        // The watcher is stopped on every switch and is started only during the player's own turn.
        watcher.setLandscape(false);
        processor.setLandscape(p);
        if (p) {

            scannerThread = WorkerThreads.startUnlessAlive(scannerThread, scanner);

            recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, processor);

        }

        // Queues A, F and G are emptied on every switch; C is not.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueG.clear();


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
        setCapturing(running);


    }


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        processor = new RecognizeThread(this, this);
        scanner = new SpReaderThread(this, this);
        watcher = new ImageCropThread(this, this);


        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
        state = new CardBean();
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    class ScreenCaptureLoop implements Runnable {

        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running) {
                try {
                    // Sleeping 48 ms caps capture at about 20 frames per second, plus capture
                    // time.
                    Thread.sleep(48L);

                    long startTime = System.currentTimeMillis();
                    Bitmap originalBitmap = captureScreen(-1);


                    if (originalBitmap == null) continue;

                    // A service name that does not match means the layout was not built for this
                    // service. The first frame only builds it from its own height and width.
                    if (!state.getServiceName().equals("Child_TrxxylSrDdzService")) {

                        //尚未按本服务配置时，按当前画面尺寸重新配置
                        TableLayoutConfig config = new TableLayoutConfig(originalBitmap.getHeight(), originalBitmap.getWidth(), "Child_TrxxylSrDdzService");


                        // The config is copied into state before the workers get it, so the next
                        // frame passes this check.
                        state.copyFrom(config);


                        scanner.updateScreenInfo(config);
                        watcher.updateScreenInfo(config);


                    } else {
                        if (!roundActive) {
                            if (detecting) {
                                watcher.setLandscape(false);
                                detecting = false;
                            }
                            // When a queue is full the frame is dropped rather than blocking
                            // capture.
                            if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueA.offer(originalBitmap);
                                // notify needs the queue's monitor and wakes a consumer waiting on
                                // that same queue.
                                synchronized (bitmapQueueA) {
                                    bitmapQueueA.notify();
                                }

                            }


                        } else {
                            if (!selfTurn && roundActive) {
                                // On another player's turn only C is fed.
                                clearPartialQueues();
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueC.offer(originalBitmap);
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }


                            } else if (selfTurn && roundActive) {


                                bitmapQueueC.clear();


                                // The detecting flag keeps a second watcher thread from starting
                                // until the round ends.
                                if (!detecting) {

                                    watcher.setLandscape(true);
                                    Thread detectThread = new Thread(watcher);
                                    detectThread.start();
                                    detecting = true;
                                }

                                // F and G each get their own bitmap, so their consumers never
                                // share one frame object.
                                Bitmap watchBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
                                if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueF.offer(originalBitmap);
                                    synchronized (bitmapQueueF) {
                                        bitmapQueueF.notify();
                                    }
                                }
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueG.offer(watchBitmap);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }

                                checkWin();


                            }
                        }

                    }

                    resetRoundState();


                } catch (Exception e) {
                    // Any exception only skips this frame; the loop ends only when running is
                    // false.
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
