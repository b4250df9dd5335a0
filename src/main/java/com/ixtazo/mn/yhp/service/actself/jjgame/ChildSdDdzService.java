/*
 * Runs a landscape-only screen capture loop for BaseSdDdzService and routes frames between
 * CardReader, CardRegionThread and OcrThread through the inherited bitmap queues.
 * onConfigurationChanged toggles running and calls setCapturing, which starts or resets the
 * workers and always empties queues A, F and G. The capture loop reads roundStarted and
 * waitingRound. Before the round, frames go to A. After roundStarted and before waitingRound,
 * frames go to C. Once both are set, frames go to F and G while the recognizer runs.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.parents.now.ddzsan.BaseSdDdzService;
import com.ixtazo.capture.thread.CardRegionThread;
import com.ixtazo.capture.thread.CardReader;
import com.ixtazo.capture.thread.OcrThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildSdDdzService extends BaseSdDdzService {

    /**
     * Tracks whether resultRecognizer has been started in the current round; it is cleared when
     * roundStarted goes false.
     */
    boolean processing = false;

    /**
     * Volatile so a false from a lifecycle callback ends CaptureLoop on its next check.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread imageDetectorThread;
    private Thread ocrHelperThread;
    private CardReader imageDetector;

    private CardRegionThread resultRecognizer;
    private Service owner;

    private OcrThread ocrHelper;

    /**
     * resultRecognizer always gets false here, whichever way capture turns, because its thread is
     * started only by CaptureLoop when the round reaches its last stage. Queues A, F and G are
     * emptied on both paths, so a restart never sees frames from before; C and the other queues
     * are left as they are.
     */
    public void setCapturing(boolean isXianShi){

        if(isXianShi){
            // The returned thread is kept and passed back next time, so the helper receives the
            // existing capture thread.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        }else{
            resetGame();
        }
        imageDetector.setLandscape(isXianShi);
        resultRecognizer.setLandscape(false);
        ocrHelper.setLandscape(isXianShi);

        if (isXianShi) {
            imageDetectorThread = WorkerThreads.startUnlessAlive(imageDetectorThread, imageDetector);
            ocrHelperThread = WorkerThreads.startUnlessAlive(ocrHelperThread, ocrHelper);
        }
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueG.clear();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isXianShi;
        if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            // Ignores landscape events that arrive while capture is already running.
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
        // Projection setup comes first; captureScreen in the loop depends on it.
        initProjection(getApplicationContext());
        owner = this;

        ocrHelper = new OcrThread(this,this);
        imageDetector = new CardReader(this,this);

        resultRecognizer = new CardRegionThread(this,this);

        int i = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+i);
    }

    @Override
    public void onDestroy() {
        // running is cleared before setCapturing(false), so the loop stops and the game and queues
        // are reset.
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

            // Sleeps 45 ms per pass, at most about 22 frames per second; exceptions are printed
            // and capture carries on.
            while(running){
                try {
                    Thread.sleep(45);

                    long start = System.currentTimeMillis();
                    Bitmap screen = captureScreen();
                    if(screen != null){

                        // While scaleX or cropX is zero, frames only drive calibration in the else
                        // branch; no queue is fed.
                        if(scaleX !=0 && cropX != 0){

                            int height = screen.getHeight();
                            // Before the round starts, any running recognizer is switched off and
                            // frames feed queue A.
                            if (!roundStarted) {

                                if (processing) {
                                    resultRecognizer.setLandscape(false);
                                    processing = false;
                                }

                                // 限制队列大小
                                if (bitmapQueueA.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // Frames beyond MAX_QUEUE_SIZE are dropped; notify wakes a
                                    // consumer blocked on this queue's monitor.
                                    bitmapQueueA.offer(screen);
                                    synchronized (bitmapQueueA) {
                                        bitmapQueueA.notify();
                                    }
                                }

                            } else {

                                // Between roundStarted and waitingRound, the other queues are
                                // cleared and the frame goes to C on every pass, not just once.
                                if (!waitingRound) {
                                    clearQueues();

                                    // 限制队列大小
                                    if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueC.offer(screen);
                                        synchronized (bitmapQueueC) {
                                            bitmapQueueC.notify();
                                        }
                                    }
                                }else {


                                    if (waitingRound && roundStarted) {

                                        // C is emptied as soon as the last stage begins, so frames
                                        // from the previous stage are not processed late.
                                        bitmapQueueC.clear();

                                        // The recognizer thread is started once, guarded by
                                        // processing.
                                        if (!processing) {
                                            resultRecognizer.setLandscape(true);
                                            new Thread(resultRecognizer).start();
                                            processing = true;
                                        }

                                        // F gets the captured frame and G a separate mutable copy,
                                        // so neither consumer shares a Bitmap with the other.
                                        Bitmap frameCopy = screen.copy(screen.getConfig(), true);

                                        // 限制队列大小
                                        if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueF.offer(screen);
                                            synchronized (bitmapQueueF) {
                                                bitmapQueueF.notify();
                                            }
                                        }

                                        if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            bitmapQueueG.offer(frameCopy);
                                            synchronized (bitmapQueueG) {
                                                bitmapQueueG.notify();
                                            }
                                        }
                                        checkGameEnd();

                                    }
                                }
                            }
                        }else {

                            // Calibration: the layout is adjusted from this frame, then CardReader
                            // gets leftColMap and the recognizer gets leftRowMap along with the
                            // shared geometry fields.
                            ServiceLayoutAdjuster.adjustLayout(screen,"ChildSdDdzService","jj","jj",owner);

                            imageDetector.configure(scaleX, scaleY, cropX, cropY, cropH, cropW, offsetX, offsetY, sceneX, sceneH,sceneR,
                                    sceneY,sceneW,sceneB,scaleMode, scaleFlag,leftColMap);


                            resultRecognizer.setDetectParams(scaleX, scaleY, cropX, cropY,
                                    cropH, cropW, offsetX, offsetY, sceneX, sceneH,sceneR,
                                    sceneY,sceneW,sceneB,leftRowMap);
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
