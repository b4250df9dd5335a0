package com.ixtazo.mn.yhp.service.acttl.xymj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Xymj_PdkErService extends DdzJdService {
	
	private PdkRecognizer frameDetector;
	boolean taskStarted = false;
	private OcrThread ocrEngine3;
	private OutRegionReader scanTask;
	private Service hostService;
	private volatile boolean landscape = false;
	private Thread captureThread;
	private Thread frameDetectorThread;
	private Thread ocrEngine3Thread;
	
	class PdkErCaptureLoop implements Runnable {
		@Override
		public void run() {
				String name = Thread.currentThread().getName();
		        
			while (landscape) {
				try {
		            
					Thread.sleep(50L);				
					System.currentTimeMillis();
			            Bitmap localBitmap = captureFrame(612);
					if (localBitmap != null) {
						// Layout not measured yet: measure it from this frame and configure the workers
						if (widthScale == 0.0 || pivotX == 0) {
							ServiceLayoutHelper2.applyServiceLayout(localBitmap, "Child_Xymj_PdkErService", "jj", "jj",
									hostService);
							if(sourceKey.contains("十五张")||sourceKey.contains("15张"))
							columnCount=900;
							frameDetector.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 50, 0, 1);
							scanTask.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight,
									sizeDepth, intArrayData,50, 100, 145,160, 1);
							

							continue;
						}
						localBitmap.getHeight();
						
						
						if (!active) {
							//从游戏模式回到等待模式
							if(taskStarted){
								scanTask.setLandscape(false);
								taskStarted=false;
							}
							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap localBitmap1 = ocrRecognizer.cropByRatio(localBitmap, pivotY, pivotX, regionTop,
										regionLeft);
								bitmapQueueC.offer(localBitmap1);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							} 
							continue;
						}
						if (!ready && active) {
							clearQueues();
							ready=true;
							Log.e("", "找底牌");
							continue;
						}
						if (ready && active) {
							if(bitmapQueueG.size()>0){
								bitmapQueueG.clear();
							}
							if(!taskStarted){
								
								scanTask.setLandscape(true);
								new Thread(scanTask).start();
								taskStarted=true;
								
								
							}
							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								
								Bitmap localBitmap1 = ocrRecognizer.cropByRatio(localBitmap, pivotY, pivotX, regionTop,
										regionLeft);
								
								bitmapQueueJ.offer(localBitmap1);
							} 
							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueH.offer(localBitmap);	
							}
							checkAutoEnd();
							continue;
						}
					}
				} catch (Exception localException2) {
					localException2.printStackTrace();
				}
			}
			Log.i("", name + "截屏线程 stop");
		}

	}

	public void setCapture(boolean landscape) {
		
		if (landscape) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkErCaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		frameDetector.setLandscape(landscape);
		scanTask.setLandscape(false);
		ocrEngine3.setLandscape(landscape);
		if (landscape) {
			frameDetectorThread = WorkerThreads.startUnlessAlive(frameDetectorThread, frameDetector);
			ocrEngine3Thread = WorkerThreads.startUnlessAlive(ocrEngine3Thread, ocrEngine3);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String str;
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscape) {
				return;
			}
			landscape = true;
			str = "aaa";
		} else {
			landscape = false;
			str = "bbbbb";
		}
		Log.e("aaa",str);
		setCapture(landscape);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initProjection(getApplicationContext());

		hostService=this;
		ocrEngine3 = new OcrThread(this,this);
		frameDetector = new PdkRecognizer(this, this);
		scanTask = new OutRegionReader(this,this);
		
		int availableProcessors=Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max=="+availableProcessors);
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			setCapture(false);
		}
		super.onDestroy();
	}
}
