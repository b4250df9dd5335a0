/*
 * Same capture pipeline as the other service, built on B_PdkJdService. Landscape orientation
 * starts a 55 ms capture loop plus the hand-card and OCR workers, and any other orientation resets
 * the game and turns the readers off. Until the inherited layout fields are filled in, each frame
 * is used for layout setup and reader configuration. After that, frames go to bitmapQueueC while
 * no game is active. During a game the original goes to bitmapQueueH, a mutable copy goes to
 * bitmapQueueJ, and checkGameOver runs.
 */
package com.ixtazo.mn.yhp.service.actself.bflyqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.capture2.HandCardReader;
import com.ixtazo.mn.yhp.capture2.OcrThread;
import com.ixtazo.mn.yhp.capture2.OutReadThread;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_BflyqpPdkService extends B_PdkJdService {
    private HandCardReader imageProcessor;//扑克读取
    private OutReadThread frameEncoder;//出的扑克读取


    private OcrThread frameReader;
    private Service service;
    /**
     * Tracks whether the capture loop has started frameEncoder for the current game. It is read
     * and written only on the capture thread.
     */
    boolean running = false;


    private volatile boolean capturing3 = false;//是否是横板
    private Thread captureThread;
    private Thread imageProcessorThread;
    private Thread frameReaderThread;
    private boolean paused = false;

    /**
     * capturing3 is set by callers before this runs. Passing false relies on the already-cleared
     * flag to end the loop; this method does not stop it.
     */
    public void setCapturing(boolean capturing) {//是否启用/关闭（横屏启用，竖屏关闭）
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {

            // On stop, the game state is reset before the readers lose their landscape flag.
            resetGame();//重置
        }

        imageProcessor.setLandscape(capturing);//是否开启横屏

        frameEncoder.setLandscape(capturing);

        frameReader.setLandscape(capturing);

        if (capturing) {
            // Threads still alive are kept, so calling with true twice starts each worker only
            // once. frameEncoder waits for a game to start in the capture loop.
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, imageProcessor);
            frameReaderThread = WorkerThreads.startUnlessAlive(frameReaderThread, frameReader);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Already capturing: a second landscape notice is ignored so no threads are restarted.
            if (capturing3) {
                return;
            }
            capturing3 = true;
            Log.e("aaa", "aaa");
        } else {
            capturing3 = false;
            Log.e("aaa", "bbbbb");
        }

        setCapturing(capturing3);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the capture loop so captureFrame has a projection to read from.
        initProjection(getApplicationContext());
        imageProcessor = new HandCardReader(this, Child_BflyqpPdkService.this);//横屏扑克
        frameEncoder = new OutReadThread(this, Child_BflyqpPdkService.this);//出扑克读取

        service = this;
        frameReader = new OcrThread(this, Child_BflyqpPdkService.this);

        int cpuCount = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + cpuCount);
    }

    @Override
    public void onDestroy() {
        // Only a running capture is torn down, and the flag drops before setCapturing(false) so
        // the loop ends.
        if (capturing3) {
            capturing3 = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            while (capturing3) {
                try {
                    // About 18 polls per second at most, since capture time adds to the 55 ms
                    // sleep.
                    Thread.sleep(55);
                    long start = System.currentTimeMillis();
                    Bitmap screen = captureFrame(0);//获取图片

                    if (screen == null) {
                        continue;
                    }
                    // A zero widthScale or pivotX means layout is unset. Both readers get the
                    // current layout values, and frames are not queued until the check passes.
                    if (widthScale == 0 || pivotX == 0) {

                        ServiceLayoutHelper2.applyServiceLayout(screen, "Child_BflyqpPdkService", "jj", "jj", service);
                        imageProcessor.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount, rowCount, floatArrayData);
                        frameEncoder.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                    } else {

                        int height = screen.getHeight();
                        // Before the game, an earlier frameEncoder run is told
                        // setLandscape(false). Frames then go to bitmapQueueC, up to 20 queued;
                        // further frames are dropped.
                        if (!active) {//是否开始游戏
                            //未开始时停止出牌读取
                            if (running) {
                                frameEncoder.setLandscape(false);
                                running = false;
                            }
                            if (bitmapQueueC.size() < 20) {//扑克图片序列
                                bitmapQueueC.offer(screen);

                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else {//已经开始
                            // The first active frame is used only to mark ready and clear the
                            // queues of pre-game frames.
                            if (!ready) {//第一次开始
                                ready = true;
                                clearQueues();

                            } else if (ready && active) {
                                // Starts a new frameEncoder thread once per game; running stays
                                // true until the game goes inactive.
                                if (!running) {
                                    frameEncoder.setLandscape(true);
                                    new Thread(frameEncoder).start();
                                    running = true;
                                }
                                // The copy is always made, even when bitmapQueueJ already holds 20
                                // and the copy goes unused.
                                Bitmap clone = screen.copy(screen.getConfig(), true);

                                if (bitmapQueueH.size() < 20) {//提交图片序列
                                    // offer happens outside the lock, and only the notify that
                                    // wakes a waiting reader is synchronized on the queue.
                                    bitmapQueueH.offer(screen);
                                    synchronized (bitmapQueueH) {
                                        bitmapQueueH.notify();
                                    }
                                }
                                if (bitmapQueueJ.size() < 20) {//提交副本序列

                                    bitmapQueueJ.offer(clone);
                                    synchronized (bitmapQueueJ) {
                                        bitmapQueueJ.notify();
                                    }
                                }
                                checkGameOver();//检测是否结束
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are printed and the loop carries on with the next frame.
                    e.printStackTrace();
                }
            }
            Log.i("", thread.getName() + "截屏线程 stop");
        }
    }
}
