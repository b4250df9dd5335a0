package com.ixtazo.mn.yhp.service.actself.youlemj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_QfErService;
import com.ixtazo.mn.yhp.recognition2.CardRegionThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.screen.OverlayLayoutYoulemjXlmj;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Youlemj_QfErService extends B_QfErService {

	boolean ocrRunning = false;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread screenTaskThread;
	private Thread touchTaskThread;


	 public void setCapturing(boolean run) {
		if (run) {
		 	captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		}else {
			resetGame();
		}

		screenTask.setLandscape(run);
		ocrTask.setLandscape(false);
		touchTask.setLandscape(run);
		if (run) {

			screenTaskThread = WorkerThreads.startUnlessAlive(screenTaskThread, screenTask);
			touchTaskThread = WorkerThreads.startUnlessAlive(touchTaskThread, touchTask);
		}

		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

    // OCR任务
     private CardRegionThread ocrTask;
	private DdzRecognizer screenTask;
	// 触屏任务
	private DdzOcrThread touchTask;

    private Service hostService;

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (running) {
					return;
				}
				running = true;
				Log.e("aaa", "aaa");
			} else {
				running = false;
				Log.e("aaa", "bbbbb");
			}

			setCapturing(running);
		}

		@Override
		public void onDestroy() {
			if (running) {
				running = false;
				setCapturing(false);
			}
			super.onDestroy();
		}

		@Override
		public void onCreate() {
			super.onCreate();
			initProjection(getApplicationContext());
			hostService = this;
			screenTask = new DdzRecognizer(this,this);
			touchTask = new DdzOcrThread(this, this);
			ocrTask = new CardRegionThread(this, this);

			int cpuNumbers = Runtime.getRuntime().availableProcessors();  //获得可用的cpu核数
			System.out.println("availableProcessors max=="+cpuNumbers);

		}
		 
		 
	 /**
     * 截图线程
     */
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
        	
            String name = Thread.currentThread().getName();
            while (running) {
                try {
                    Thread.sleep(40);
                    long t1 = System.currentTimeMillis();
                    // 截屏截图
                    Bitmap image1 = captureFrame(684);
                    if (image1 != null) {
                    	// 尚未取得布局参数时先初始化布局
                    	if (widthScale == 0 || pivotX == 0) {
							OverlayLayoutYoulemjXlmj.applyLayout(image1, "Child_Youlemj_QfErService", "jj",
									"jj", hostService);
								screenTask.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 60,
										1, 1);
								//OCR线程初始化 注意纵向变横屏的x y
								ocrTask.configure(widthScale, heightScale,regionRight, regionBottom, offsetX,sizeHeight, sizeWidth,sizeDepth, offsetY, offsetZ, intArrayData,20, 70,100,125,1);
                    	}
                    	else {
						image1.getHeight();
						if (!active) {
                            if (ocrRunning) {
								ocrTask.setLandscape(false);
								ocrRunning = false;
							}
							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap cropped = ocrRecognizer.cropByRatio(image1, pivotY, pivotX, regionTop, regionLeft);
								bitmapQueueC.offer(cropped);
								synchronized (bitmapQueueC) {
									// 发送通知
									bitmapQueueC.notify();
								}

							}
						} else if (!ready) {
							ready = true;
							clearQueues();
						} else if (ready && active) {
							if (!ocrRunning) {
								ocrTask.setLandscape(true);
								new Thread(ocrTask).start();
								ocrRunning = true;
							}
							Bitmap copyData = image1.copy(image1.getConfig(), true);
							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								copyData = ocrRecognizer.cropByRatio(image1, pivotY, pivotX, regionTop, regionLeft);
								bitmapQueueJ.offer(copyData);
							}
							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueH.offer(image1);
							}
							//游戏结束检查
							 checkEndOfRound();
						}
                    	}
                    	if (!active)
						{
							Log.i("", name + "截屏线程 run times: " + active);
						}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", name + "截屏线程 stop");
        }
    }

}
