/*
 * Captures the screen while in landscape and feeds the frames to SpCardReader, FpReadThread,
 * ContourThread and OcrThread through shared queues held in BitmapQueues. Entering landscape sets
 * running and starts the capture loop and three workers. Leaving landscape clears running and
 * resets the game. In both cases the crop, source and copy queues are emptied. The loop reads
 * isRunning and isReady from B_Gdy2Service. Before isRunning it queues a cropped region. Between
 * isRunning and isReady it clears queues and marks the game started. After isReady it feeds full
 * frames and copies while ContourThread runs.
 */
package com.ixtazo.mn.yhp.service.actself.jjgame;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.one.gdy.B_Gdy2Service;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.h.k.reader.FpReadThread;
import com.ixtazo.mn.yhp.recognize.thread.ContourThread;
import com.ixtazo.mn.yhp.recognize.thread.OcrThread;
import com.ixtazo.mn.yhp.screen.WlddzGdyLayout;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_GdyService extends B_Gdy2Service {
    // LaySanSpeService has no lettered queues: the shared ones this child feeds (C the hand crop, G the bottom cards, H the round's frames, J the hand copy)
    private static final java.util.Queue<Bitmap> cropQueue = BitmapQueues.spCardQueue, bottomQueue = BitmapQueues.dipaiQueue,
            sourceQueue = BitmapQueues.outFrameQueue, copyQueue = BitmapQueues.havespQueue;

    /**
     * Set once contourThread is started for the current round and cleared when isRunning goes
     * false.
     */
    boolean processing = false;
    /**
     * Volatile loop flag for CaptureLoop, written from lifecycle callbacks on another thread.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread detectWorkerThread;
    private Thread ocrWorkerThread;
    private Thread playerReaderThread;
    private Service owner;
    private SpCardReader detectWorker;

    private ContourThread contourThread;

    private OcrThread ocrThread;
    private FpReadThread playerReader;



    /**
     * contourThread always gets false here; its thread is started only by CaptureLoop once isReady
     * and isRunning both hold. The other three workers are started only after their flag is set.
     * bottomQueue is not cleared here; CaptureLoop empties it in its last stage.
     */
    public void setCapturing(boolean isXianShi){

        if(isXianShi){
            // The stored handle is passed back on the next call, so the existing capture thread is
            // handed to the helper instead of being forgotten.
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
        }else{
            resetGame();
        }
        detectWorker.setLandscape(isXianShi);
        contourThread.setLandscape(false);
        ocrThread.setLandscape(isXianShi);
        playerReader.setLandscape(isXianShi);
        if (isXianShi) {
            detectWorkerThread = WorkerThreads.startUnlessAlive(detectWorkerThread, detectWorker);
            ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrThread);
            playerReaderThread = WorkerThreads.startUnlessAlive(playerReaderThread, playerReader);
        }

        cropQueue.clear();
        sourceQueue.clear();
        copyQueue.clear();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isXianShi;
        if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            // A repeated landscape event while capture is on does nothing.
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
        // Projection is initialised before the workers are built, because captureBitmap in the
        // loop needs it.
        initProjection(getApplicationContext());
        owner = this;
        ocrThread = new OcrThread(this,this);
        detectWorker = new SpCardReader(this,this);
        contourThread = new ContourThread(this,this);
        playerReader = new FpReadThread(this,this);
        int i = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+i);
    }

    @Override
    public void onDestroy() {
        // Clears running so the loop ends, then resets the game and empties the shared queues.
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

            // Each pass waits 50 ms, so there are at most 20 captures per second; an exception is
            // printed and the next pass continues.
            while(running){
                try {
                    Thread.sleep(50);
                    Bitmap screen = captureBitmap(720);
                    if(screen != null){
                        // Calibration gate: while heightRatio or cropLeft is zero, every frame
                        // goes to the layout branch and nothing is queued.
                        if (heightRatio != 0 && cropLeft != 0) {
                            if (!isRunning) {
                                if (processing) {
                                    contourThread.setLandscape(false);
                                    processing = false;
                                }

                                // 限制队列大小
                                if (cropQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    // The crop is only computed when the queue has room; a full
                                    // queue drops the frame without cropping it.
                                    Bitmap crop = bitmapCropper.cropByRatio(screen, cropTop, cropLeft, topRatio, cropRight);
                                    cropQueue.offer(crop);
                                    synchronized (cropQueue) {
                                        cropQueue.notify();
                                    }
                                }



                            } else {
                                // While isRunning holds and isReady does not, every frame clears
                                // the queues and calls setGameStarted(true) again; none of these
                                // frames is queued.
                                if (!isReady && isRunning) {
                                    clearQueues();
                                    setGameStarted(true);
                                    Log.e("","找底牌");
                                } else{
                                    if (isReady && isRunning) {
                                        // Bottom-card frames left from the earlier stage are
                                        // dropped once the round is ready.
                                        if(bottomQueue.size()>0){
                                            bottomQueue.clear();
                                        }
                                        // contourThread gets a new Thread only once per round,
                                        // guarded by processing.
                                        if (!processing) {
                                            contourThread.setLandscape(true);
                                            new Thread(contourThread).start();
                                            processing = true;
                                        }
                                        // The copy goes to copyQueue and the original to
                                        // sourceQueue, so the two queues never share a Bitmap.
                                        Bitmap frameCopy = screen.copy(screen.getConfig(), true);

                                        // 限制队列大小
                                        if (copyQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            copyQueue.offer(frameCopy);
                                            synchronized (copyQueue) {
                                                copyQueue.notify();
                                            }
                                        }

                                        if (sourceQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                            sourceQueue.offer(screen);
                                            synchronized (sourceQueue) {
                                                sourceQueue.notify();
                                            }
                                        }
                                        checkEndOfRound();
                                    }
                                }
                            }
                        } else{

                            // The layout is adjusted from this frame, then the current ratio and
                            // offset fields are pushed into detectWorker, playerReader and
                            // contourThread; this repeats until the gate above opens.
                            WlddzGdyLayout.applyLayout(screen,"Child_GdyService","jj","jj",owner);

                            detectWorker.configure(heightRatio, widthRatio, sampleWidth,sampleHeight,
                                    lineWeights, 20,  1,1);


                            playerReader.configure(heightRatio, widthRatio,
                                    cropLeft, cropTop, topRatio,
                                    cropRight,leftRatio/1.6f,3.25f,1.72f,
                                    topOffset, bottomOffset, leftOffset, rightOffset,
                                    scanRatio,lineIndexes,30,100,135,160,2,1,1,sampleHeight);


                            contourThread.setParameters(heightRatio, widthRatio,
                                    leftRatio, rightRatio, bottomRatio,
                                    topOffset, bottomOffset, leftOffset, rightOffset,
                                    scanRatio,lineIndexes,20,60,80,110,3);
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
