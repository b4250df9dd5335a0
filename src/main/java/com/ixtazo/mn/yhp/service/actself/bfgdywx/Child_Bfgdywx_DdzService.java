package com.ixtazo.mn.yhp.service.actself.bfgdywx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.cut.read.CardAreaThread;
import com.ixtazo.mn.yhp.cut.read.OcrRecognizeThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/*
 * Captures the screen while the device is in landscape and feeds cropped
 * frames to the recognition workers.
 */
public class Child_Bfgdywx_DdzService extends B_DdzJdService {
    boolean pending = false;
    private volatile boolean running = false;
    private Service service;
    private OcrRecognizeThread ocrRecognizeThread;
    private DdzRecognizer ddzRecognizer;
    private CardAreaThread cardAreaThread;
    private volatile DdzCaptureLoop captureLoop;
    private Thread ddzThread;
    private Thread ocrThread;

    /**
     * Starts or stops one capture session. On true, the capture thread starts before ddzRecognizer
     * and ocrRecognizeThread are flagged and started unless still alive. On false, reset runs. Queues C, H and J are
     * emptied either way.
     */
    public void setLandscape(boolean flag) {

        if (flag) {
            captureLoop = new DdzCaptureLoop();
            new Thread(captureLoop, "ocr").start();
        } else {
            reset();
        }

        ddzRecognizer.setLandscape(flag);
        cardAreaThread.setLandscape(false);

        ocrRecognizeThread.setLandscape(flag);
        if (flag) {
            ddzThread = WorkerThreads.startUnlessAlive(ddzThread, ddzRecognizer);
            ocrThread = WorkerThreads.startUnlessAlive(ocrThread, ocrRecognizeThread);
        }


        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String tag = "";
        // running must be set before setLandscape, because DdzCaptureLoop exits once it reads
        // false.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running = true;
            tag = "aaa";
        } else {
            running = false;
            tag = "bbbbb";
        }
        Log.e("aaa", tag);


        setLandscape(running);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        service = this;
        ocrRecognizeThread = new OcrRecognizeThread(this, this);
        ddzRecognizer = new DdzRecognizer(this, this);
        cardAreaThread=new CardAreaThread(this,this);
        int count = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + count);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setLandscape(false);
        }
        super.onDestroy();
    }



    /**
     * Runs while running is true and it is the current loop, one frame about every 60 ms plus capture time. Until the layout
     * is measured, frames go to the layout branch. After that they feed the queues for the current
     * round state.
     */
    class DdzCaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            while (running && captureLoop == this) {
                try {
                    Thread.sleep(60);
                    long startTime = System.currentTimeMillis();
                    Bitmap originalBitmap = captureFrame(648);
                    if (originalBitmap == null)
                        continue;

                    // widthScale and pivotX stay zero until the layout is applied, so a zero in
                    // either sends the frame to the measuring branch.
                    if (widthScale != 0 && pivotX != 0) {
                        int height = originalBitmap.getHeight();

                        if (!active) {

                            if (pending) {
                                cardAreaThread.setLandscape(false);
                                pending = false;
                            }

                            // Capacity is checked before cropping, so a full queue costs no crop.
                            // Queues here are filled without notify.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap bitmap = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueC.offer(bitmap);
                            }
                            continue;

                        }

                        // Until ready, every frame clears the queues and queues into G a crop of
                        // the region held in floatArrayData[0..3].
                        if (!ready && active) {

                            clearQueues();

                            if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap bitmap = ocrRecognizer.cropByRatio(originalBitmap, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                                bitmapQueueG.offer(bitmap);
                            }

                            Log.e("", "找底牌");

                            continue;
                        }

                        if (ready && active) {


                            // Crops left in G from the not-ready phase are discarded once ready.
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }

                            // pending limits cardAreaThread to one start per active round. It is
                            // cleared when the round goes inactive.
                            if (!pending) {
                                cardAreaThread.setLandscape(true);
                                new Thread(cardAreaThread).start();
                                pending = true;
                            }

                            Bitmap bitmapCopy = originalBitmap.copy(originalBitmap.getConfig(), true);
                            // J receives the cropped card region and H receives the full frame.
                            if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                Bitmap bitmap = ocrRecognizer.cropByRatio(originalBitmap, pivotY, pivotX, regionTop, regionLeft);
                                bitmapQueueJ.offer(bitmap);
                            }

                            if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {

                                bitmapQueueH.offer(originalBitmap);
                            }


                            checkEndOfRound();


                        }
                    } else {
                        // layout not measured yet: derive it from this frame and pass it to the workers
                        Bitmap bitmap = originalBitmap;

                        // This call fills widthScale, pivotX and the other layout fields from the
                        // frame. The two worker calls below read those fields, so they must come
                        // after it.
                        ServiceLayoutHelper.applyServiceLayout(bitmap, "Child_Bfgdywx_DdzService", "jj", "jj", service);
                        ddzRecognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60, 1, 1);
                        cardAreaThread.setParams(widthScale, heightScale,regionRight,regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth,intArrayData ,35,72,100,125,1);

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", threadName + "截屏线程 stop");
        }
    }


}
