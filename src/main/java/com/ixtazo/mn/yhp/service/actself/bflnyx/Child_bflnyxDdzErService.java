package com.ixtazo.mn.yhp.service.actself.bflnyx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzErService;
import com.ixtazo.mn.yhp.cutout.ReadOutsTask;
import com.ixtazo.mn.yhp.ocr11.CardScanner;
import com.ixtazo.mn.yhp.ocr11.OcrWorker;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_bflnyxDdzErService extends DdzErService {
	
    private CardScanner detector;
    private ReadOutsTask scanWorker;
    private OcrWorker imageWorker;
    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread imageWorkerThread;
    
    private Service serviceRef;
    
    // 识别线程运行标，
    boolean scanStarted = false;
	
    public void setCapturing(boolean running) {
        if(running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            this.resetGame();
        }
        detector.setLandscape(running);
        scanWorker.setLandscape(false);
        imageWorker.setLandscape(running);

        if (running) { 
        detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
        imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);

        }
        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        String debugMessage = "";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                return;
            }
            landscape = true;
            debugMessage = "aaa";
		}else{
            landscape = false;
            debugMessage = "bbb";
		}
        Log.e("aaa", debugMessage);
		setCapturing(landscape);
	}    

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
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
                            scanWorker.setParams(widthScale, heightScale, pivotX,pivotY,regionTop,regionLeft,regionRight, regionBottom,offsetX,offsetZ,offsetY, sizeWidth,sizeHeight, sizeDepth,intArrayData);

                            continue;
                        }

                        int scaleW_1600 = bit.getHeight();
                        if(!active){ // 1:发牌阶段
                            if(scanStarted){ // 如果扫描线程在运行，关闭
                                scanWorker.setLandscape(false);
                                scanStarted = false;
                            }

                            if(bitmapQueueC.size() < 20) {
                                bitmapQueueC.offer(bit);
                                synchronized(bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        }else if(!ready) { //2，底牌阶段
                            clearQueues();

                            if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueG.offer(bit);
                                synchronized (bitmapQueueG) {
                                    bitmapQueueG.notify();
                                }
                            }
                        }else if(ready && active) { //3 出牌阶段
                            if (!scanStarted) {
                                scanWorker.setLandscape(true);
                                Thread scanT = new Thread(scanWorker);
                                scanT.start();
                                scanStarted = true;
                            }
                            
                            Bitmap frameCopy = bit.copy(bit.getConfig(), true);
                            
                            if(bitmapQueueH.size() < 20) {
                                bitmapQueueH.offer(bit);
                                synchronized(bitmapQueueH) {
                                	bitmapQueueH.notify();
                                }
                            }
                            
                            if(bitmapQueueJ.size() < 20) {
                                bitmapQueueJ.offer(frameCopy);
                                synchronized(bitmapQueueJ) {
                                	bitmapQueueJ.notify();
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
            scanWorker = new ReadOutsTask(this, serviceRef);
            

            int maxSize = Runtime.getRuntime().availableProcessors();
            System.out.println("availableProcessors max=="+maxSize);


    }
	
	
}
