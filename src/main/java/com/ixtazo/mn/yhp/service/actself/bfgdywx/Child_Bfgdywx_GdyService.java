package com.ixtazo.mn.yhp.service.actself.bfgdywx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.one.gdy.B_GdySpeService;
import com.ixtazo.mn.yhp.h.k.reader.FpReadThread;
import com.ixtazo.mn.yhp.recognition.SpCardReader;
import com.ixtazo.mn.yhp.outreader.OcrThread;
import com.ixtazo.mn.yhp.screen.WlddzGdyLayout;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Bfgdywx_GdyService extends B_GdySpeService {
    private SpCardReader detector;
    
    private Service serviceRef;
    private FpReadThread scanWorker;

    private OcrThread imageWorker;

    // 扫描线程运行标，
    boolean scanStarted = false;

    private volatile boolean landscape = false;
    private Thread captureThread;
    private Thread detectorThread;
    private Thread imageWorkerThread;
    private Thread scanWorkerThread;

    public void setCapturing(boolean running) {
        if(running) {
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
        } else {
            this.resetAll();
        }
        detector.setLandscape(running);
        imageWorker.setLandscape(running);
        scanWorker.setLandscape(running);
        if (running) {
            detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
            imageWorkerThread = WorkerThreads.startUnlessAlive(imageWorkerThread, imageWorker);
            scanWorkerThread = WorkerThreads.startUnlessAlive(scanWorkerThread, scanWorker);
        }

        bitmapQueueC.clear();
        bitmapQueueH.clear();
        bitmapQueueJ.clear();
    }
    
    /**
     * 拿屏幕方向来判断是否为全屏游戏
     */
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
            debugMessage = "bbbbb";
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
					Bitmap bit = captureFrame(648);

					if (null != bit) {
						if (widthScale == 0.00 || pivotX == 0) { // 刚开始截屏操作
							WlddzGdyLayout.applyLayout(bit,
									"Child_Bfgdywx_GdyService", "jj", "jj",
									serviceRef);
							detector.configure(widthScale, heightScale, columnCount,
									rowCount, floatArrayData, 40, 1, 1);
							scanWorker.configure(widthScale, heightScale, pivotX,
									pivotY, regionTop, regionLeft,
									regionRight / 1.6f, 4.2f, 2.22f, sizeWidth,
									sizeHeight, offsetX, offsetY, sizeDepth,
									intArrayData, 20, 72, 102, 125, 3, 1, 1,
									rowCount);
							continue;
						}

                        int scaleW_1600 = bit.getHeight();
                        if(!active){ // 第1步：仍在发牌阶段
                            if(scanStarted){ // 如果扫描线程在运行，关闭
                                scanWorker.setLandscape(false);
                                scanStarted = false;
                            }

                            if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bit = ocrRecognizer.cropByRatio(bit, pivotY, pivotX, regionTop, regionLeft);

                                bitmapQueueC.offer(bit);
                            }
                        }else if(!ready && active) { // 第2步，底牌阶段
                            clearQueues();

                            resetIfReady(true);
                            Log.e("", "底牌");
                        }else if(ready && active) { // 第3步，出牌阶段
                            if (bitmapQueueG.size() > 0) {
                                bitmapQueueG.clear();
                            }

                            if(!scanStarted) {
                                scanWorker.setLandscape(true);
                                Thread scanT = new Thread(scanWorker);
                                scanT.start();
                                scanStarted = true;
                            }

                            if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueH.offer(bit);
                                synchronized(bitmapQueueH) {
                                    bitmapQueueH.notify();
                                }
                            }

                            checkFinished();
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


            serviceRef = Child_Bfgdywx_GdyService.this;
            imageWorker = new OcrThread(this, serviceRef);
            detector = new SpCardReader(this, serviceRef);
            scanWorker = new FpReadThread(this, serviceRef);


            int maxSize = Runtime.getRuntime().availableProcessors();
            System.out.println("availableProcessors max=="+maxSize);


    }       
}
