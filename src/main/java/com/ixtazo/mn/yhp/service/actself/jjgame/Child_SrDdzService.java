package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.parents.xins.Ddz.DdzCardTrackerService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.crop.CardRecognizer;
import com.ixtazo.mn.yhp.thread.crop.HandRecognizeThread;
import com.ixtazo.mn.yhp.thread.crop.RegionReadThread;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * While in landscape, this service captures frames and routes them by roundActive and selfTurn.
 * Frames go to G only once 40 or fewer cards are left.
 */
public class Child_SrDdzService extends DdzCardTrackerService {
    private CardRecognizer detector;
    private RegionReadThread processor;
    private HandRecognizeThread frameWorker;
    private Service service;
    private CardBean sceneChecker;
    private volatile boolean capturing = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread frameWorkerThread;

    /**
     * A true call starts the capture thread and reader threads unless they are still alive. A false call
     * resets the game.
     */
    public void setRunning(boolean isRunning) {
        if (isRunning) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");
        } else {
            resetGame();
        }
        detector.setLandscape(isRunning);
        // processor is started only inside the capture loop, during the player's own turn.
        processor.setLandscape(false);
        frameWorker.setLandscape(isRunning);
        if (isRunning) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector); //开启线程
            frameWorkerThread = WorkerThreads.startUnlessAlive(frameWorkerThread, frameWorker); //开启截屏线程
        }

        // Queued frames from before the switch are dropped.
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueG.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            capturing = false;
            Log.e("aaa", "bbbbb");
        } else {
            if (capturing) {
                return;
            }
            capturing = true;
            Log.e("aaa", "aaa");
        }
        setRunning(capturing);
    }

    @Override
    public void onCreate() {  //服务启动
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        sceneChecker = new CardBean();
        detector = new CardRecognizer(this, this);
        processor = new RegionReadThread(this, this);
        frameWorker = new HandRecognizeThread(this, this);
        int availableProcessors = java.lang.Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + availableProcessors);
    }

    @Override
    public void onDestroy() {
        if (capturing) {
            capturing = false;
            setRunning(false);
        }
        super.onDestroy();
    }

    boolean processorActive = false;

    class CaptureTask implements Runnable {//截屏线程
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (capturing) {
                try {
                    // With a 30 ms pause before each capture, at most about 33 frames are taken
                    // per second.
                    Thread.sleep(30);
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = captureScreen(720);  //截屏方法
                    if (bitmap != null) {
                        // Until copyFrom sets this service's name, each frame only builds the
                        // layout from its size and is then skipped.
                        if (!sceneChecker.getServiceName().equals("Child_SrDdzService")) {
                            TableLayoutConfig config = new TableLayoutConfig(bitmap.getHeight(), bitmap.getWidth(), "Child_SrDdzService");
                            sceneChecker.copyFrom(config);
                            detector.applyConfig(config);
                            processor.setData(config);
                            continue;
                        }

                    } else {
                        continue;
                    }

                    // Outside a round, frames go to A and the processor is stopped. On other
                    // players' turns they go to C. On the player's own turn they go to F, and to G
                    // as well.
                    if (!roundActive) {
                        if (processorActive) {
                            processor.setLandscape(false);//并行线程结束
                            processorActive = false;
                        }
                        // A full queue drops the frame without waiting.
                        if (bitmapQueueA.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            continue;
                        }
                        bitmapQueueA.offer(bitmap);
                        synchronized (bitmapQueueA) {
                            bitmapQueueA.notify();
                        }
                    } else if (!selfTurn && roundActive) {
                        clearPartialQueues();
                        if (bitmapQueueC.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            continue;
                        }
                        bitmapQueueC.offer(bitmap);
                        synchronized (bitmapQueueC) {
                            bitmapQueueC.notify();
                        }
                    } else if (selfTurn && roundActive) {

                        // C is emptied so frames from the other players' turns are not read after
                        // the turn changes.
                        bitmapQueueC.clear();

                        if (!processorActive) {
                            processor.setLandscape(true);
                            Thread detectThread = new Thread(processor);
                            detectThread.start();
                            processorActive = true;
                        }
                        // With more than 40 cards left only F is fed. For example, at 40 the frame
                        // is copied and goes to both F and G.
                        if (cardsLeft > 40) {
                            if (bitmapQueueF.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            } else {
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                        } else {
                            // The copy gives G its own bitmap, separate from the one in F.
                            Bitmap frameCopy = bitmap.copy(bitmap.getConfig(), true);
                            if (bitmapQueueF.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            } else {
                                bitmapQueueF.offer(bitmap);
                                synchronized (bitmapQueueF) {
                                    bitmapQueueF.notify();
                                }
                            }
                            if (bitmapQueueG.size() >= BitmapHelper.MAX_QUEUE_SIZE) {
                            } else {
                                bitmapQueueG.offer(frameCopy);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }

                        }

                        // checkWin runs once per frame during the player's own turn.
                        checkWin();
                    }
                } catch (Exception e1) {
                    // A failure in one pass is printed, and the loop goes on with the next frame.
                    e1.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
