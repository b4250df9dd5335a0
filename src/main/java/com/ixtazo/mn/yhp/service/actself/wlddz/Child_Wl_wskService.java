package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout2.CardBean;
import com.ixtazo.card.layout2.CardLayoutProfile;
import com.ixtazo.mn.yhp.crop2.PlayAreaCropper;
import com.ixtazo.mn.yhp.crop2.RecognizeThread;
import com.ixtazo.mn.yhp.crop2.SpCardDetectThread;
import com.ixtazo.mn.yhp.service.parents.xins.Sk.BaseSk27NewService;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_wskService extends BaseSk27NewService {

    private SpCardDetectThread tableWorker;
    private RecognizeThread boardWorker;
    private PlayAreaCropper recognizer;
    boolean capturing = false;
    private CardBean stateHolder;
    private volatile boolean running = false;
    private Thread captureThread;
    private Thread tableWorkerThread;
    private Thread boardWorkerThread;
    private Service serviceRef;

    /**
     * A call with true starts the capture thread and table and board workers not still alive;
     * every call with false goes through stopCapture instead.
     */
    public void applyRunState(boolean isActive) {

        if (isActive) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            resetGame();
        }

        tableWorker.setLandscape(isActive);
        // The recognizer always starts switched off here; the capture loop starts its thread only
        // once the layout is both configured and initialized.
        recognizer.setLandscape(false);
        boardWorker.setLandscape(isActive);

        if (isActive) {
            tableWorkerThread = WorkerThreads.startUnlessAlive(tableWorkerThread, tableWorker);
            boardWorkerThread = WorkerThreads.startUnlessAlive(boardWorkerThread, boardWorker);
        }

        // The queues are emptied on each orientation switch, so frames taken in the previous
        // orientation never reach a worker.
        cardQueue.clear();
        mainQueue.clear();
        copyQueue.clear();
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String str;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. running must be set before
        // applyRunState, because the capture loop only runs while it reads true.
        if (configuration.orientation== Configuration.ORIENTATION_LANDSCAPE) {
            if (running) {
                return;
            }
            running=true;
            str="aaa";
        }else{
            running=false;
            str="bbbbb";
        }
        Log.e("aaa",str);
        applyRunState(running);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            applyRunState(false);
        }
        super.onDestroy();
    }



    @Override
    public void onCreate() {
        super.onCreate();
        initProjection(getApplicationContext());
        serviceRef = this;
        boardWorker=new RecognizeThread(this,this);
        tableWorker=new SpCardDetectThread(this,this);
        recognizer=new PlayAreaCropper(this,this);
        int processors =  Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + processors );

        stateHolder = new CardBean();
    }


    // Grabs a frame every 50 ms while in landscape and feeds the worker queues.
    class CaptureLoop implements Runnable {

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(50);
                    System.currentTimeMillis();
                    Bitmap frame = captureBitmap(0);
                    if (frame == null)
                        continue;
                    // Until the state holder carries this service name, each frame only builds a
                    // layout profile from its height and width and passes it to the holder, table
                    // worker and recognizer. Nothing is queued during this step.
                    if (!stateHolder.getServiceName().equals("Child_Wl_wskService")) {
                        CardLayoutProfile info = new CardLayoutProfile( frame.getHeight(), frame.getWidth(),   "Child_Wl_wskService");
                        stateHolder.applyConfig(info);
                        tableWorker.updateRegion(info);
                        recognizer.applyConfig(info);
                        continue;
                    }

                    if (!handReceived) {
                        if (capturing) {recognizer.setLandscape(false);capturing = false;}
                        // Queue J holds at most 20 frames. When it is full, the frame is dropped
                        // so the capture loop never blocks.
                        if (cardQueue.size() < 20) {
                            cardQueue.offer(frame);
                            synchronized (cardQueue) {cardQueue.notify();}
                        }
                        continue;
                    }

                    if (!opponentReceived) {
                        clearPartialQueues();
                        markOpponentHidden();
                        continue;
                    }

                    if (!(opponentReceived && handReceived)) {
                        continue;
                    }

                    queue2.clear();
                    // capturing makes sure the recognizer thread starts once per configured
                    // period; the unconfigured branch clears the flag again.
                    if(!capturing){recognizer.setLandscape(true);new Thread(recognizer).start();capturing=true;}
                    // Queue O gets the original frame and queue Q gets a mutable copy, so those
                    // two consumers never share one Bitmap object.
                    Bitmap frame2 = frame.copy(frame.getConfig(), true);
                    if (mainQueue.size() < 20) {
                        mainQueue.offer(frame);
                        synchronized (mainQueue) {mainQueue.notify();}
                    }

                    if (copyQueue.size() < 20) {copyQueue.offer(frame2);
                        synchronized (copyQueue) {copyQueue.notify();}
                    }
                    checkAutoGameOver();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }

    }
}
