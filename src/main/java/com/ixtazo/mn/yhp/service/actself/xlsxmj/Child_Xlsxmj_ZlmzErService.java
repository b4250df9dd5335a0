/*
 * Runs the same landscape-driven capture pipeline, with OutCardCutter as the per-round worker
 * started on its own thread. Orientation changes drive setCapturing, which starts the capture
 * loop, captureWorker and overlayWorker and clears the frame queues. The loop computes the layout
 * from the first usable frame and passes it to captureWorker and scanWorker. It then routes crops
 * by the inherited active and ready flags. When active but not yet ready, the loop only clears the
 * queues and sets ready itself, so the very next frame enters the per-round branch.
 */
package com.ixtazo.mn.yhp.service.actself.xlsxmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_ZlmzJdService;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.screen.OverlayLayoutXlsxmjZlmz;
import com.ixtazo.mn.yhp.ocr9.OcrThread;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.HandCardDetector;
import com.ixtazo.mn.yhp.h.f.ae.cardscan.OutCardCutter;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xlsxmj_ZlmzErService extends B_ZlmzJdService {
    private Service service;
    private OutCardCutter scanWorker;
    private HandCardDetector captureWorker;
    private OcrThread overlayWorker;
    boolean threadStarted = false;
    /**
     * Written by lifecycle callbacks on the main thread and polled by CaptureLoop, hence volatile;
     * false ends the loop after its current pass.
     */
    private volatile boolean capturing = false;
    private Thread captureLoopThread;
    private Thread captureWorkerThread;
    private Thread overlayWorkerThread;

    /* 通过更新工作旗标,停止或启动工作线程 */
    public void setCapturing(boolean isCapturing) {
        if (isCapturing) {
            // The returned handle is stored so the next start call can pass it back in.
            captureLoopThread = WorkerThreads.startUnlessAlive(captureLoopThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }
        /* 更新线程的工作旗标:工作、停止 */
        captureWorker.setLandscape(isCapturing);
        // scanWorker is always off after this call, whichever way capture is switched; only the
        // capture loop turns it on for a round.
        scanWorker.setLandscape(false);
        overlayWorker.setLandscape(isCapturing);
        // 启动两个工作线程
        if (isCapturing) {
            captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
            overlayWorkerThread = WorkerThreads.startUnlessAlive(overlayWorkerThread, overlayWorker);
        }
        // The queue G is not cleared here; the loop clears it itself when a round begins.
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // An extra landscape event while capturing changes nothing and skips setCapturing.
            if (capturing) {
                return;
            }
            capturing = true;
            Log.e("aaa", "aaa");
        } else {
            capturing = false;
            Log.e("aaa", "bbbbb");
        }
        setCapturing(capturing);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(this.getApplicationContext());
        service = this;
        overlayWorker = new OcrThread(this, this);
        captureWorker = new HandCardDetector(this, this);
        scanWorker = new OutCardCutter(this, this);

        int max = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + max);
    }

    @Override
    public void onDestroy() {
        // capturing is cleared before setCapturing(false) so the loop sees the stop before
        // resetGame runs.
        if (capturing) {
            capturing = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (capturing) {
                try {
                    Thread.sleep(55);
                    long currentTimeMillis = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(720);
                    if (bitmap != null) {
                        // Logs each frame's height on every pass.
                        Log.e("检测图高", bitmap.getHeight() + "");
                        // Layout stays unset while widthScale or pivotX is zero. Each such frame
                        // reruns applyLayout and re-sends the values to captureWorker.configure
                        // and scanWorker.applyConfig, which take their arguments in different
                        // orders.
                        if (widthScale == 0.0 || pivotX == (float) 0.0) {
                            // 尚无布局参数时,先由截图计算布局
                            OverlayLayoutXlsxmjZlmz.applyLayout(bitmap, "Child_Xlsxmj_ZlmzErService", "jj", "jj"
                                    , service);
                            captureWorker.configure(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight,
                                    regionBottom, offsetX, sizeWidth, sizeHeight, offsetY, offsetZ, sizeDepth, columnCount,
                                    rowCount, floatArrayData);
                            scanWorker.applyConfig(widthScale, heightScale, pivotX, pivotY, regionTop, regionLeft, regionRight,
                                    regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth, intArrayData);
                            //画框分析
                        } else {
                            if (!active) {
                                if (threadStarted) {
                                    // A round has ended: scanWorker is switched off, and
                                    // threadStarted is reset so the next round starts a new
                                    // scanWorker thread.
                                    scanWorker.setLandscape(false);
                                    threadStarted = false;
                                }

                                // A crop is added only below MAX_QUEUE_SIZE, and a frame that
                                // finds the queue full is discarded.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    //底牌
                                    Bitmap pickedUp = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueC.offer(pickedUp);
                                }
                            } else if (!ready && active) {
                                // This state lasts a single frame. The queues are cleared and
                                // ready is set here, so the next frame takes the active-and-ready
                                // path.
                                clearQueues();
                                ready = true;
                                Log.e("", "找底牌");
                            } else if (ready && active) {
                                //每轮只执行一次
                                if (bitmapQueueG.size() > 0) {
                                    // G holds nothing useful once the round is ready and is
                                    // emptied before the per-round work.
                                    bitmapQueueG.clear();
                                }
                                // Guarded by threadStarted, so a new Thread runs scanWorker once
                                // per round rather than on every frame.
                                if (!threadStarted) {
                                    scanWorker.setLandscape(true);
                                    //识别牌
                                    new Thread(scanWorker).start();
                                    threadStarted = true;
                                }
                                bitmap.copy(bitmap.getConfig(), true);
                                //视角
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                    bitmapQueueJ.offer(cropped);
                                }
                                //识别牌
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // H takes the full frame, while J above takes only the region
                                    // cut with pivotY, pivotX, regionTop and regionLeft.
                                    bitmapQueueH.offer(bitmap);
                                }
                                // Runs on every frame in the ready-and-active state.
                                checkGameOver();
                            }
                        }
                    }
                } catch (Exception e4) {
                    // Failures in capture or cropping are printed and the loop continues with the
                    // next frame.
                    e4.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }
}
