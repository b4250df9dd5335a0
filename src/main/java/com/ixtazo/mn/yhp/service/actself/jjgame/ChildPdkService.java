/*
 * Captures the screen in a loop while the device is in landscape and hands frames to the
 * SpReadThread, CardRegionThread and OcrThread workers based on the phase flags of
 * CardRecognitionService. An orientation change to landscape sets running and starts the loop and
 * two of the workers. Any other orientation clears running and calls resetAll. The loop moves
 * through three stages: calibration while widthScale or virtualHeight is zero, then the
 * frameQueueB stage until selfCardReady, then the stage that feeds frameQueueG and frameQueueI
 * once leftPlayerActive is set.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.card.CardRecognitionService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.yhp.thread.readout.SpReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildPdkService extends CardRecognitionService {



    /**
     * Marks that regionThread has been started for the current round; CaptureLoop sets it on start
     * and clears it when selfCardReady goes false.
     */
    boolean processing = false;

    private OcrThread ocrHelper;
    /**
     * Read by the capture thread and written by lifecycle callbacks, so it is volatile; a false
     * ends CaptureLoop.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread spReaderThread;
    private Thread ocrHelperThread;

    private CardRegionThread regionThread;

    private boolean paused = false;


    private Service owner;
    private SpReadThread spReader;

    /**
     * On true, the capture loop and the spReader and ocrHelper threads are started after their
     * landscape flag is set. On false, the service state is reset through resetAll and the workers
     * are given false. regionThread's thread is never started here; CaptureLoop starts it.
     */
    public void setCapturing(boolean isXianShi){

        if(isXianShi){
            // The stored handle is handed back on the next call, so repeated landscape events do
            // not lose the existing capture thread.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        }else{
            resetAll();
        }
        spReader.setLandscape(isXianShi);
        regionThread.setLandscape(isXianShi);
        ocrHelper.setLandscape(isXianShi);

        if (isXianShi) {
            spReaderThread = WorkerThreads.startUnlessAlive(spReaderThread, spReader);
            ocrHelperThread = WorkerThreads.startUnlessAlive(ocrHelperThread, ocrHelper);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isXianShi;
        if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            // While capture is already on, another landscape event is ignored.
            if (running) {
                return;
            }
            isXianShi =true;
            running = true;
            Log.e("aaa","aaa");
        } else {
            isXianShi =false;
            running=false;
            Log.e("aaa","bbbbb");

        }
        setCapturing(isXianShi);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Projection is set up before any worker exists; captureBitmap in CaptureLoop relies on
        // it.
        initProjection(getApplicationContext());
        spReader = new SpReadThread(this,this);
        regionThread = new CardRegionThread(this,this);
        owner = this;
        ocrHelper = new OcrThread(this,this);
        int i = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+i);
    }

    @Override
    public void onDestroy() {
        // Stopping only matters if capture was on: running goes false first so the loop ends, then
        // state is reset before the base class is destroyed.
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }


    //真正的工作线程
    class CaptureLoop implements Runnable{

        public void run() {
            String name = Thread.currentThread().getName();

            // Polls every 45 ms; a failure in one pass is printed and does not stop capture.
            while(running){
                try {
                    Thread.sleep(45);
                    long start = System.currentTimeMillis();
                    Bitmap screen = captureBitmap(0);
                    if(screen != null){
                        // Calibration gate: until widthScale and virtualHeight are both non-zero,
                        // frames are used to adjust the layout and configure the workers instead
                        // of being queued.
                        if(widthScale !=0 && virtualHeight != 0) {
                            int height = screen.getHeight();
                            // Before selfCardReady, frames go only to frameQueueB, and a
                            // regionThread still flagged from the last round is turned off.
                            if (!selfCardReady) {
                                if (processing) {
                                    regionThread.setLandscape(false);
                                    processing = false;
                                }
                                // 限制队列大小
                                if (frameQueueB.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // Offered only under MAX_QUEUE_SIZE; the notify inside the
                                    // queue's lock wakes a consumer that waits on frameQueueB.
                                    frameQueueB.offer(screen);
                                    synchronized (frameQueueB) {
                                        frameQueueB.notify();
                                    }
                                }
                            } else {
                                // The first ready frame only sets leftPlayerActive and clears the
                                // partial queues, so that frame is dropped and the next frame
                                // starts the full stage.
                                if (!leftPlayerActive) {
                                    leftPlayerActive = true;
                                    clearPartialQueues();
                                } else {
                                    if (leftPlayerActive && selfCardReady) {
                                        // regionThread gets a new Thread once per round, guarded
                                        // by processing.
                                        if (!processing) {
                                            regionThread.setLandscape(true);
                                            new Thread(regionThread).start();
                                            processing = true;
                                        }
                                        // A copy is made for frameQueueI so it and frameQueueG
                                        // each hold their own Bitmap.
                                        Bitmap frameCopy = screen.copy(screen.getConfig(), true);
                                        // 限制队列大小
                                        if (frameQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            frameQueueG.offer(screen);
                                            synchronized (frameQueueG) {
                                                frameQueueG.notify();
                                            }
                                        }

                                        if (frameQueueI.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            frameQueueI.offer(frameCopy);
                                            synchronized (frameQueueI) {
                                                frameQueueI.notify();
                                            }
                                        }
                                        // The end-of-round check runs once per queued frame in
                                        // this stage.
                                        checkGameEnd();

                                    }
                                }
                            }
                        }else {
                            // The layout is adjusted from this frame, then the inherited geometry
                            // fields are passed to spReader and regionThread; this repeats every
                            // frame until the gate above opens.
                            ServiceLayoutAdjuster.adjustLayout(screen,"ChildPdkService","jj","jj",owner);

                            spReader.configure(widthScale,heightScale,virtualHeight,virtualWidth,regionY,regionX,regionWidth,regionHeight,
                                    leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX,
                                    cropHeight ,cropLeft, cropTop, scanWeights);

                            regionThread.setDetectParams(widthScale,heightScale,virtualHeight,virtualWidth,regionY,regionX,regionWidth,regionHeight,
                                    leftRegionX, rightRegionY, cropWidth, leftRegionY, rightRegionX,
                                    cropHeight , scanPoints);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("",name+"截屏线程 stop");
        }
    }
}
