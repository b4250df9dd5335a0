/*
 * Runs a landscape-only screen-capture loop for a card game that grabs a frame every 60 ms and
 * feeds cropped or whole bitmaps into shared queues for three recognizer workers. Orientation
 * changes set the volatile running flag and then call setCapturing, which either starts the loop
 * and worker threads or resets, and in both cases clears queues C, H and J. The loop picks its
 * phase from inherited flags. Before active it feeds bitmapQueueC, while active but not ready it
 * feeds bitmapQueueG, and once ready it starts the card-crop worker and feeds bitmapQueueJ and
 * bitmapQueueH. Until widthScale and pivotX are both nonzero, each frame goes to layout setup and
 * worker configuration instead.
 */
package com.ixtazo.mn.yhp.service.actself.ttddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_TtDdz2Service extends  B_DdzJdService {
    /**
     * Records whether the card-crop worker has been switched on for the current ready phase. Only
     * the capture loop thread reads or writes it.
     */
    boolean captureStarted = false;
    /**
     * The main thread writes this from the orientation and destroy callbacks while the capture
     * loop polls it. Being volatile, a false write ends the loop at its next check.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread ocrWorkerThread;
    private Thread imageProcessorThread;
    private DdzRecognizer ocrWorker;
    private CardCropThread cardRecognizer;
    private DdzOcrThread imageProcessor;

    private  Service ownerService;

    /**
     * Starts or stops a capture round. The loop thread exits at once unless running is already
     * true, so callers set running before calling this. A true call starts only the threads that are
     * not still alive.
     */
    public void setCapturing(boolean capturing) {
        if (capturing) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenCaptureLoop(), "ocr");

        } else {
            reset();

        }

        // The card-crop worker is switched off on every call here. Only the capture loop switches
        // it back on, when the ready phase begins.
        ocrWorker.setLandscape(capturing);
        cardRecognizer.setLandscape(false);
        imageProcessor.setLandscape(capturing);

        if (capturing) {
            // Worker threads are started only on a true call. A false call starts and interrupts
            // nothing, acting only through reset and the setLandscape calls above.
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, this.ocrWorker);
            imageProcessorThread = WorkerThreads.startUnlessAlive(imageProcessorThread, this.imageProcessor);

        }


        // Clearing on both start and stop drops any frames queued before this call.
        this.bitmapQueueC.clear();
        this.bitmapQueueH.clear();
        this.bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String debugMessage;
        // Determine layout orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A landscape event while already running returns early, so repeated landscape changes
            // neither restart the round nor clear its queues.
            if (this.running) {
                return;
            }
            this.running = true;
            debugMessage = "aaa";
        } else {
            // Leaving landscape sets running false before setCapturing(false), so the loop exits
            // once it finishes its current iteration.
            this.running = false;
            debugMessage = "bbbbb";
        }

        // Log current state.
        android.util.Log.e("aaa", debugMessage);

        // Toggle capture based on orientation.
        boolean captureState = this.running;
        setCapturing(captureState);
    }

    @Override
    public void onDestroy() {
        // Only a running round is stopped. The flag is cleared before the reset so the loop ends
        // at its next check.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }



    /**
     * Producer loop that sleeps 60 ms, captures a frame at 648, routes it by phase, and repeats
     * while running is true.
     */
    class ScreenCaptureLoop implements Runnable{
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (running){
                // Each iteration has its own try, so an exception from capture, cropping or a
                // worker call is printed and the next frame is still processed.
                try {
                    Thread.sleep(60);

                    long time = System.currentTimeMillis();

                    Bitmap bitmap = captureFrame(648);

                    if(null != bitmap){

                        // Nonzero widthScale and pivotX mark the layout as set up. While either is
                        // zero, the frame takes the configuration branch below.
                        if ((widthScale != 0) && (pivotX != 0)) {
                          int  mHeighpixels = bitmap.getHeight();

                            //处理发牌
                            if (!active) {
                                // Going back to the dealing phase switches the card-crop worker
                                // off once, so the next ready phase starts it afresh.
                                if (captureStarted) {
                                    cardRecognizer.setLandscape(false);
                                    captureStarted = false;
                                }

                                // A full queue drops the new frame instead of blocking, which caps
                                // each queue at MAX_QUEUE_SIZE bitmaps.
                                if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    Bitmap localBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                    bitmapQueueC.offer(localBitmap);
                                    // notify must run while holding the queue's monitor, or Java
                                    // throws IllegalMonitorStateException. It wakes one thread
                                    // waiting on that queue object.
                                    synchronized (bitmapQueueC) {
                                        bitmapQueueC.notify();
                                    }
                                }
                            }else {

                                //发完牌处理-开始找底牌 等待阶段 直到ready状态 开始往下走


                                if (!ready) {
                                    // clearQueues runs on every frame of this waiting phase, not
                                    // just once on entering it.
                                    clearQueues();

                                    if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        // This crop takes the four floatArrayData values where the
                                        // other phases pass pivotY, pivotX, regionTop and
                                        // regionLeft.
                                        Bitmap localBitmap = ocrRecognizer.cropByRatio(bitmap, floatArrayData[0], floatArrayData[1],floatArrayData[2],floatArrayData[3]);
                                        bitmapQueueG.offer(localBitmap);
                                        synchronized (bitmapQueueG) {
                                            bitmapQueueG.notify();
                                        }
                                    }

                                    Log.e("", "找底牌");



                                }else {

                                        if(bitmapQueueG.size() > 0){
                                            // Bottom-card crops left over from the waiting phase
                                            // are discarded once ready turns true.
                                            bitmapQueueG.clear();
                                        }

                                        // Each new ready phase switches the card-crop worker on
                                        // and starts a fresh Thread on the same cardRecognizer
                                        // runnable.
                                        if (!captureStarted) {
                                            cardRecognizer.setLandscape(true);
                                            new Thread(cardRecognizer).start();
                                            captureStarted = true;
                                        }

                                        Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);
                                        // The cropped frame goes to bitmapQueueJ without a notify,
                                        // unlike C and G. bitmapQueueH below receives the full
                                        // uncropped frame.
                                        if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            Bitmap localBitmap = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX,regionTop,regionLeft);
                                            bitmapQueueJ.offer(localBitmap);
                                        }

                                        if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueH.offer(bitmap);
                                        }
                                        // checkEndOfRound runs on every ready frame, whether or
                                        // not either queue accepted it.
                                        checkEndOfRound();

                                }

                            }



                        }else {
                            // The frame goes to layout setup, then two workers are configured from
                            // inherited fields. This repeats every frame until widthScale and
                            // pivotX are nonzero.
                            ServiceLayoutHelper.applyServiceLayout(bitmap,"Child_TtDdz2Service","jj","jj",ownerService);
                            ocrWorker.configure(widthScale, heightScale,columnCount, rowCount, floatArrayData,60,1,1);
                            cardRecognizer.configure(widthScale, heightScale, regionRight, regionBottom,offsetX,offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth,intArrayData,30,58,76,120,1);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i("",threadName+"截屏线程 stop");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // setCapturing dereferences all three workers, so they are built here, before any
        // configuration change can reach it.
        initProjection(getApplicationContext());
        ownerService = this;
        this.imageProcessor = new DdzOcrThread(this,this);
        this.ocrWorker = new DdzRecognizer(this,this);
        this.cardRecognizer = new CardCropThread(this,this);


        // The processor count is only printed and nothing else uses it.
        int cpuNums = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+ cpuNums);
    }

}
