/*
 * Screen-capture service that, while the device is in landscape, grabs a frame about every 55 ms
 * and hands it to card-reading workers. Rotating to landscape starts the capture loop and the
 * HandCardReader and OcrThread workers. Rotating away stops the loop, resets the game and clears
 * each reader's landscape flag. Early frames are spent on layout setup until the inherited layout
 * fields are non-zero. Later frames go to bitmapQueueC while the game is inactive. Once it is
 * active, they go to bitmapQueueH and, as a mutable copy, to bitmapQueueJ.
 */
package com.ixtazo.mn.yhp.service.actself.bflyqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.capture2.OutReadThread;
import com.ixtazo.mn.yhp.capture2.HandCardReader;
import com.ixtazo.mn.yhp.capture2.OcrThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BflyqpPdkErService extends DdzJdService {
    private HandCardReader imageProcessor;//扑克读取


    private OutReadThread imageSender;//出的扑克读取

    private OcrThread frameReader;

    private Service service;
    /**
     * True while an OutReadThread run started by the capture loop is meant to be live. It is
     * touched only from the capture thread, so a worker is started once per active game.
     */
    boolean running = false;
    private volatile boolean capturing2 = false;//是否是横板
    private Thread captureThread;
    private Thread imageProcessorThread;
    private Thread frameReaderThread;
    private boolean paused = false;

    /**
     * Does not change capturing2 itself: callers set the flag first, because the capture loop only
     * runs while it is true. With false, the loop exits at its next check.
     */
    public void setCapturing(boolean capturing) {//是否启用/关闭（横屏启用，竖屏关闭）
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();//重置
        }

        imageProcessor.setLandscape(capturing);//是否开启横屏


        imageSender.setLandscape(capturing);


        frameReader.setLandscape(capturing);


        if (capturing) {
            // startUnlessAlive reuses the thread while it is alive, so repeated landscape events
            // do not spawn duplicate readers. imageSender is not started here; the capture loop
            // starts it when a game becomes active.
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, imageProcessor);

            frameReaderThread = WorkerThreads.startUnlessAlive(frameReaderThread, frameReader);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while already capturing returns early and restarts
            // nothing.
            if (capturing2) {
                return;
            }
            capturing2 = true;
            Log.e("aaa", "aaa");
        } else {
            capturing2 = false;
            Log.e("aaa", "bbbbb");
        }

        setCapturing(capturing2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Projection must be set up before any capture, since the loop's captureFrame depends on
        // it.
        initProjection(getApplicationContext());
        imageProcessor = new HandCardReader(this, Child_BflyqpPdkErService.this);//横屏扑克

        imageSender = new OutReadThread(this, Child_BflyqpPdkErService.this);//出扑克读取

        service = this;

        frameReader = new OcrThread(this, Child_BflyqpPdkErService.this);


        int cpuCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cpuCount);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes the capture loop exit, then setCapturing(false) resets the
        // game and turns the readers off.
        if (capturing2) {
            capturing2 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            while (capturing2) {
                try {
                    // The 55 ms pause caps the loop at roughly 18 frames per second, fewer once
                    // capture time is added.
                    Thread.sleep(55);
                    long start = System.currentTimeMillis();

                    Bitmap screen = captureFrame(0);//获取图片

                    // A null frame skips the iteration but the loop keeps polling.
                    if (screen == null) {
                        continue;
                    }

                    // Either value still zero means the layout is not set up yet. The frame is
                    // spent on layout and reader configuration, and this repeats each frame until
                    // both are non-zero.
                    if (widthScale == 0 || pivotX == 0) {

                        ServiceLayoutHelper2.applyServiceLayout(screen, "Child_BflyqpPdkErService",  "jj", "jj", service);
                        imageProcessor.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                        imageSender.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                    } else {

                        int height = screen.getHeight();
                        if (!active) {//是否开始游戏
                            //未开始时停止出牌读取
                            if (running) {
                                imageSender.setLandscape(false);
                                running = false;
                            }
                            // Each queue holds at most 20 frames: at size 20 the frame is dropped
                            // rather than blocking. notify wakes one consumer waiting on the
                            // queue's monitor.
                            if (bitmapQueueC.size() < 20) {//扑克图片序列
                                bitmapQueueC.offer(screen);

                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else {//已经开始
                            // The first active frame only marks ready and empties the queues, so
                            // frames from before the game do not reach the in-game readers; that
                            // frame itself is discarded.
                            if (!ready) {//第一次开始
                                ready = true;
                                clearQueues();
                            } else if (ready && active) {
                                // A fresh thread is created each time a game goes active. The
                                // previous run was given setLandscape(false) when the game went
                                // inactive.
                                if (!running) {
                                    imageSender.setLandscape(true);
                                    new Thread(imageSender).start();
                                    running = true;
                                }
                                // The copy is made before the size checks, so it exists even when
                                // bitmapQueueJ is full and the copy is not queued.
                                Bitmap clone = screen.copy(screen.getConfig(), true);

                                if (bitmapQueueH.size() < 20) {//图片序列
                                    bitmapQueueH.offer(screen);
                                    synchronized (bitmapQueueH) {
                                        bitmapQueueH.notify();
                                    }
                                }
                                if (bitmapQueueJ.size() < 20) {//图片副本序列
                                    bitmapQueueJ.offer(clone);
                                    synchronized (bitmapQueueJ) {
                                        bitmapQueueJ.notify();
                                    }
                                }
                                // Runs on every active frame after both queues have been fed.
                                checkAutoEnd();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception only prints its trace, so one bad frame does not end the loop.
                    e.printStackTrace();
                }
            }
            Log.i("", thread.getName() + "截屏线程 stop");
        }
    }

}
