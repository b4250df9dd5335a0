package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_WaKenSdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.card.ocr.CardReadThread;
import com.ixtazo.mn.yhp.card.ocr.OcrThread;
import com.ixtazo.mn.yhp.card.ocr.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_WakenSdService extends B_WaKenSdService {
	
    private OutRegionReader ocrTask;
    private CardReadThread frameSender;	
    private OcrThread recognizer;
	private Service service;
	
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread frameSenderThread;
	private Thread recognizerThread;
	boolean capturing15 = false;
	
	/**
	 * The parameter shadows the field. CaptureLoop reads the field, so the field must already be
	 * true or the new loop exits at once. Each call with true starts fresh threads.
	 */
	public void setCapturing(boolean running) {
		if (running) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		frameSender.setLandscape(running);
		// ocrTask stays off here; the capture loop starts it once the game is ready.
		ocrTask.setLandscape(false);
		recognizer.setLandscape(running);
		if (running) {
			frameSenderThread = WorkerThreads.startUnlessAlive(frameSenderThread, frameSender);
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		}
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape && running) {
            return;
        }
		// Set before setCapturing so the new capture thread keeps looping.
		running = landscape;
        Log.e("aaa", landscape?"aaa":"bbbbb");
        setCapturing(landscape);
    }

    @Override
    public void onCreate() {		
        super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		// These workers must exist before setCapturing, which uses them unconditionally.
		recognizer = new OcrThread(this,this);
		frameSender = new CardReadThread(this,this);
		ocrTask = new OutRegionReader(this, this);
        int MAX_THREADS = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max==" + MAX_THREADS);
    }

    @Override
    public void onDestroy() {
        if (running) {
            running = false;
            setCapturing(false);
        }
        super.onDestroy();
    }

    class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    // 55 ms per pass caps capture near 18 frames per second.
                    Thread.sleep(55);
                    System.currentTimeMillis();
                    Bitmap origin = captureFrame(0);
                    if (origin != null) {
						// Until the layout is known, a frame only builds the layout and configures
						// both readers, then is skipped. After that, whole uncropped frames go to
						// every queue.
						if ( widthScale==0||pivotX==0){
							ServiceLayoutAdjuster.adjustLayout(origin,"Child_Wl_WakenSdService","jj","jj",service);
		                    frameSender.applyConfig(widthScale,heightScale,pivotX,pivotY,regionTop,regionLeft,
													regionRight,regionBottom, offsetX, sizeWidth,sizeHeight,offsetY,offsetZ,sizeDepth,columnCount, rowCount, 
													floatArrayData);
		                    ocrTask.configure(widthScale,heightScale,pivotX,pivotY,regionTop,regionLeft,
													regionRight,regionBottom, offsetX, offsetZ,offsetY,sizeWidth,sizeHeight,sizeDepth, 
													intArrayData);
		                    continue ;
						}
                        if (!active) {
                            if (capturing15) {
                                ocrTask.setLandscape(false);
                                capturing15 = false;
                            }
                            // A full queue drops the frame rather than blocking the loop.
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueC.offer(origin);
                                // notify requires the queue's monitor, or it throws
                                // IllegalMonitorStateException.
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else {
                            // ready is not set here, so every active pass before ready clears the
                            // queues and sends its frame to queue G.
                            if (!ready && active) {
                                clearQueues();
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueG.offer(origin);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }
                                Log.e("", "找底牌");
                                continue;
                            }
                            if (ready && active) {
                                // Once ready, frames still left in queue G are discarded.
                                if (bitmapQueueG.size() > 0) {
                                    bitmapQueueG.clear();
                                }
                                // capturing15 keeps ocrTask to one started thread per ready phase.
                                if (!capturing15) {
                                    ocrTask.setLandscape(true);
                                    new Thread(ocrTask).start();
                                    capturing15 = true;
                                }
                                // Queue J gets a separate mutable copy, so H and J never share a
                                // bitmap.
                                Bitmap frameCopy = origin.copy(origin.getConfig(), true);
                                if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueH.offer(origin);
                                    synchronized (bitmapQueueH) {
                                        bitmapQueueH.notify();
                                    }
                                }
                                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueJ.offer(frameCopy);
                                    synchronized (bitmapQueueJ) {
                                        bitmapQueueJ.notify();
                                    }
                                }
                                checkEndOfRound();
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends only this pass; the loop runs until the field turns false.
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }
}
