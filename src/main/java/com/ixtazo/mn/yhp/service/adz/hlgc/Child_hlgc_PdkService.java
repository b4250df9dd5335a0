package com.ixtazo.mn.yhp.service.adz.hlgc;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_hlgc_PdkService extends B_PdkJdService {

	private volatile boolean running = false;
	private OcrThread processor ;
	private PdkRecognizer detector ;
	private OutRegionReader sender;
	private Service service;
	boolean detectorStarted = false;
	private Thread captureThread;
	private Thread detectorThread;
	private Thread processorThread;


	public void setCapturing(boolean running) {
		if (running) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
		} else {
			resetGame();
		}
		detector.setLandscape(running);
		sender.setLandscape(false);
		processor.setLandscape(running);
		if (running) {
			detectorThread = WorkerThreads.startUnlessAlive(detectorThread, detector);
			processorThread = WorkerThreads.startUnlessAlive(processorThread, processor);
		}

		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String info;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (running) {
				return;
			}
			running = true;
			info="aaa";
		} else {
			running = false;
			info="bbbbb";
		}
		Log.e("aaa",info);
		setCapturing(running);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// 初始化屏幕
		initProjection(getApplicationContext());
		service=this;

		processor = new OcrThread(this,this);
		detector = new PdkRecognizer(this,this);
		sender = new OutRegionReader(this,this);
		int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max=="+max);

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
			String tname=Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(50);

					long tm = System.currentTimeMillis();
					Bitmap bmp = captureFrame(0);
					if (bmp!=null) {

						// 布局参数未加载时先按截图加载
						if (widthScale==0 || pivotX == 0) {
							ServiceLayoutHelper2.applyServiceLayout(bmp, "Child_hlgc_PdkService", "jj", "jj", service);
							if(sourceKey.contains("十五张")||sourceKey.contains("15张")){
								columnCount =920;
							}
							Log.e("跑得快","TOP="+pivotX + ",H="+rowCount+","+columnCount);
							detector.configure(widthScale, heightScale,columnCount, rowCount, floatArrayData, 30, 2,1);
							sender.configure(widthScale, heightScale,regionRight, regionBottom, offsetX, offsetZ,offsetY,
									sizeWidth, sizeHeight, sizeDepth, intArrayData,40, 95, 125,155,2);
							Logger.writeLog("Imgw="+bmp.getWidth()+",ImgH= "+bmp.getHeight());
							continue;
						}

						if (!active) {
							if (detectorStarted) {
								sender.setLandscape(false);
								detectorStarted = false;
							}
							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE ) {
								Bitmap targetBMP = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
								bitmapQueueC.offer(targetBMP);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
						} else {
							if (!ready && active) {
								clearQueues();
								ready = true;
								Log.e("",  "找底牌");
							} else {
								if (ready && active) {
									int pyC =bitmapQueueG.size();
									if (pyC>0)bitmapQueueG.clear();
									if (!detectorStarted) {
										sender.setLandscape(true);
										new Thread(sender).start();
										detectorStarted = true;
									}
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap targetBMP = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
										bitmapQueueJ.offer(targetBMP);
									}
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH.offer(bmp);
									}
									checkGameOver();

								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.i("",tname + "截屏线程 stop");

		}
	}

}
