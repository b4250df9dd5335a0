package com.ixtazo.mn.yhp.service.actself.bflnyx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.yhp.cardregion.ReadOutsThread;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

public class Child_bflnyxDdzErService extends DdzErService {
	
    private CardScanner detector;
    private ReadOutsThread scanWorker;
    private OcrWorker imageWorker;
    private boolean landscape = false;
    
    private Service serviceRef;
    
    // 识别线程运行标，
    boolean scanStarted = false;
	
    public void setRunning(boolean running) {
        if(running)
        new Thread(new CaptureLoop(), "ocr").start();
        else {
            this.resetGame();
        }
        detector.setLandscape(running);
        scanWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running) { 
        new Thread(detector).start();
        new Thread(imageWorker).start();

        }
        idleFrameQueue.clear();
        readyFrameQueue.clear();
        readyCopyQueue.clear();
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        String waye = "";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            waye = "aaa";
		}else{
            landscape = false;
            waye = "bbb";
		}
        Log.e("aaa", waye);
		setRunning(landscape);
	}    

    class CaptureLoop implements java.lang.Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            long begintime;
            while (landscape) {
                try {
                    Thread.sleep(50);
                    begintime = System.currentTimeMillis();
                    Bitmap bit = captureFrame(0);

                    if (null != bit) {


                        if (widthScale == 0.00 || pivotX == 0) { //刚开始截屏操作
                            ServiceLayoutHelper.applyServiceLayout(bit,
                                    "Child_bflnyxDdzErService", "jj", "jj", serviceRef);
                            detector.configure(widthScale, heightScale, pivotX,
                                    pivotY, regionTop, regionLeft, columnCount, rowCount , floatArrayData);
                            scanWorker.setParams(widthScale, heightScale, pivotX,pivotY,regionTop,regionLeft,regionRight, widthRatio,heightRatio,sizeWidth,sizeHeight, offsetX,offsetY, sizeDepth,intArrayData);

                            continue;
                        }

                        int scaleW_1600 = bit.getHeight();
                        if(!active){ // 1:发牌阶段
                            if(scanStarted){ // 如果扫描线程在运行，关闭
                                scanWorker.setLandscape(false);
                                scanStarted = false;
                            }

                            if(idleFrameQueue.size() < 20) {
                                idleFrameQueue.offer(bit);
                                synchronized(idleFrameQueue) {
                                    idleFrameQueue.notify();
                                }
                            }
                        }else if(!ready) { //2，底牌阶段
                            clearQueues();

                            if(waitingFrameQueue.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                waitingFrameQueue.offer(bit);
                                synchronized (waitingFrameQueue) {
                                    waitingFrameQueue.notify();
                                }
                            }
                        }else if(ready && active) { //3 出牌阶段
                            if (!scanStarted) {
                                scanWorker.setLandscape(true);
                                Thread scanT = new Thread(scanWorker);
                                scanT.start();
                                scanStarted = true;
                            }
                            
                            Bitmap bit6PNew = bit.copy(bit.getConfig(), true);
                            
                            if(readyFrameQueue.size() < 20) {
                                readyFrameQueue.offer(bit);
                                synchronized(readyFrameQueue) {
                                	readyFrameQueue.notify();
                                }
                            }
                            
                            if(readyCopyQueue.size() < 20) {
                                readyCopyQueue.offer(bit6PNew);
                                synchronized(readyCopyQueue) {
                                	readyCopyQueue.notify();
                                }
                            }

                            checkEndOfRound();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Log.i("", threadName + "截屏线程 stop");
        }

    }

    @Override
    public void onCreate() {
            super.onCreate();

            initProjection(getApplicationContext());
            serviceRef = Child_bflnyxDdzErService.this;
            
            
            imageWorker = new OcrWorker(this, serviceRef);
            detector = new CardScanner(this, serviceRef);
            scanWorker = new ReadOutsThread(this, serviceRef);
            

            int maxSize = Runtime.getRuntime().availableProcessors();
            System.out.println("availableProcessors max=="+maxSize);


    }
	
	
}
