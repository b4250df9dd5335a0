/*
 * Runs the same style of capture pipeline for a different game service. Landscape starts a capture
 * loop plus the pdkRecognizer and ocrThread workers, while portrait or destroy clears running so
 * the loop ends. Frames are captured every 40 ms and, depending on the inherited active and ready
 * flags, are cropped into queue C, used to reset the queues, or pushed into J and H while
 * outCardDetector runs on a thread the loop starts itself. The layout comes from the first usable
 * frame, and the workers must be built in onCreate before any orientation change.
 */
package com.ixtazo.mn.yhp.service.actself.pphyzp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_pphyzp_PdkService extends B_PdkJdService {

    private PdkRecognizer pdkRecognizer;
    private OcrThread ocrThread;
    /**
     * Started by the capture loop once per active-and-ready phase rather than in setLandscape,
     * which always switches it off.
     */
    private OutRegionReader outCardDetector;

    boolean ocrStarted = false;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread pdkRecognizerThread;
    private Thread ocrWorkerThread;
    private Service service;


    /**
     * Keeps the thread references returned by WorkerThreads.startUnlessAlive, so repeated
     * landscape calls hold one handle per worker; the queues are cleared on both transitions.
     */
    public void setLandscape(boolean landscape) {

        if (landscape) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        pdkRecognizer.setLandscape(landscape);

        outCardDetector.setLandscape(false);
        ocrThread.setLandscape(landscape);

        if (landscape) {
            pdkRecognizerThread = WorkerThreads.startUnlessAlive(pdkRecognizerThread, pdkRecognizer);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, this.ocrThread);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tag = "bbbbb";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Ignores a repeated landscape event while running, keeping the current threads and
            // queued frames.
            if (running) {
                return;
            }
            running = true;
            tag = "aaa";
        } else {
            running = false;
        }
        Log.e("aaa", tag);
        //设置横竖屏OCR
        setLandscape(running);

    }

    @Override
    public void onDestroy() {
        // Clears running before the shutdown call so the capture loop leaves its while loop.
        if (running) {
            running = false;
            setLandscape(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;

        // All three workers must exist before setLandscape, which calls into each of them.
        ocrThread = new OcrThread(this,this);
        pdkRecognizer = new PdkRecognizer(this,this);
        outCardDetector = new OutRegionReader(this,this);

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+availableProcessors);
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {

                try {
                    Thread.sleep(40);
                    long startTime = System.currentTimeMillis();
                    Bitmap bitmap = captureFrame(0);

                    if (bitmap != null) {
                        //布局参数未就绪时，先按当前截图计算布局
                        if (widthScale==0||pivotX==0) {
                            // Layout fields are zero until the first non-null frame is measured
                            // here; that frame is then skipped by continue.
                            ServiceLayoutHelper2.applyServiceLayout(bitmap,"Child_pphyzp_PdkService","jj","jj",service);

                            // When sourceKey contains either fifteen-card marker, columnCount is
                            // set to 1000 before it is passed to pdkRecognizer.configure.
                            if (sourceKey.contains("十五张")||sourceKey.contains("15张")){
                                columnCount=1000;
                            }
                            Log.e("皮皮跑得快",widthScale+","+heightScale+",w="+bitmap.getWidth()+",h="+bitmap.getHeight());

                            Log.e("layout","cardWidth="+sizeWidth+",cardHeight="+sizeHeight+","+columnCount);
                            pdkRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50,0,1);

                            outCardDetector.configure(widthScale, heightScale,regionRight,regionBottom, offsetX,  offsetZ, offsetY, sizeWidth,  sizeHeight, sizeDepth, intArrayData,30, 85, 115, 160,1);
                           continue;
                        }

                        bitmap.getHeight();

                        // Outside an active round, a running outCardDetector is switched off once
                        // and only the cropped region is queued to C, followed by a notify under
                        // the queue's monitor to wake its reader.
                        if (!active) {
                            if (ocrStarted) {
                                outCardDetector.setLandscape(false);
                                ocrStarted = false;
                            }
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(cropped);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }

                        } else if (active && !ready) {

                            // The first active frame only clears the queues and sets ready; the
                            // frame itself is not queued.
                            clearQueues();
                            ready = true;
                            Log.e("", "找底牌");

                        } else if (active && ready) {

                                // Queue G is emptied on each ready frame.
                                if (bitmapQueueG.size()>0){
                                    bitmapQueueG.clear();
                                }

                                if (!ocrStarted) {
                                    outCardDetector.setLandscape(true);
                                    Thread cardOcrSurfaceThread = new Thread(outCardDetector);
                                    cardOcrSurfaceThread.start();

                                    ocrStarted = true;
                                }

                                    // This branch has no remaining check, so every ready frame is
                                    // offered cropped to J and whole to H, each dropped once its
                                    // queue reaches MAX_QUEUE_SIZE; no notify follows these
                                    // offers.
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                        Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
                                        bitmapQueueJ.offer(cropped);
                                    }
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                    }

                                // Runs after every ready frame, whichever queue accepted it.
                                checkGameOver();

                        }

                    }


                } catch (Exception e) {
                    // Exceptions end only the current pass; the loop keeps going while running is
                    // true.
                    e.printStackTrace();
                }
            }
            // Logged with the thread name once running turns false and the loop ends.
            Log.i("", name + "截屏线程 stop" );
        }
    }


}
