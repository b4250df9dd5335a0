package com.ixtazo.mn.yhp.service.acttl.xdqp;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper;
import com.ixtazo.mn.ocr5.CardCropThread;
import com.ixtazo.mn.ocr5.DdzOcrThread;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Captures at size 648 every 60 ms. Most queues get a cropped region rather than the full frame.
 * bitmapQueueH gets the full frame.
 */
public class Child_Xdqp_DdzjinService extends B_DdzJdService{

	private Service service;
	private DdzRecognizer captureWorker;
	private DdzOcrThread analyzer;
	private CardCropThread ocrWorker;

	private volatile boolean landscape = false;
	boolean ocrBusy = false;
	private Thread captureThread;
	private Thread captureWorkerThread;
	private Thread analyzerThread;

	class ScreenshotLoop implements Runnable {

		@Override
		public void run() {
	    	Bitmap image = null;
	    	
	    	String name = Thread.currentThread().getName();
	    	
			while (landscape) {
				try {
					Thread.sleep(60);
					long beginTime = System.currentTimeMillis();
					// 截取
					image = captureFrame(648);
					// 如果是横屏模式,就开启捕获
					// --------处理--------
					if (image != null) {
						
						
						//尚未适配坐标参数
						if(widthScale==0 || pivotX == 0){
							
							// Layout setup repeats on every frame while widthScale or pivotX is 0.
							// That frame is not queued.
							ServiceLayoutHelper.applyServiceLayout(image, "Child_Xdqp_DdzjinService", "jj", "jj", service);
							//把坐标参数传给各线程
							captureWorker.configure(widthScale, heightScale, columnCount,rowCount,floatArrayData,60,1,1);
							
							ocrWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth, sizeHeight, sizeDepth,intArrayData,30,75,105,128,1);
							
						} else {
							
							int scaleSize = image.getHeight();
							
							//判断是否是初始状态的图片
							if(active==false){
								// Before the table is ready, ocrWorker is stopped. ocrBusy is
								// reset so the next game starts a new thread.
								if(ocrBusy){
									ocrWorker.setLandscape(false);
									ocrBusy=false;
								}
								
							/*
                			 * 不在游戏中，把裁剪后的图片放进空闲队列
                			 */
                			
                			if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
                				// The crop happens only when there is room, so a full queue costs
                				// no cropping. No notify is sent for bitmapQueueC.
                				Bitmap cropBitmap = ocrRecognizer.cropByRatio(image, pivotY, pivotX, regionTop, regionLeft);
                				bitmapQueueC.offer(cropBitmap);
                			}
							
						} else if(ready==false && active==true){
							
							// Runs on every frame until ready turns true.
							clearQueues();
							
							if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
                				// floatArrayData needs at least four entries. Otherwise the
                				// exception is caught below and the frame is skipped.
                				Bitmap cropBitmap = ocrRecognizer.cropByRatio(image, floatArrayData[0], floatArrayData[1], floatArrayData[2], floatArrayData[3]);
                				bitmapQueueG.offer(cropBitmap);
                			}
							Log.e("","找底牌");
							
						}
						
						else if(ready==true && active==true){
							
							/*
							 * 是否在游戏中
							 */
							Bitmap copyBitmap=null;
							
							if(bitmapQueueG.size() > 0){
								bitmapQueueG.clear();
							}
							
							if(!ocrBusy){
								ocrWorker.setLandscape(true);
								new Thread(ocrWorker).start();
								ocrBusy=true;
                			}
							
                			copyBitmap = image.copy(image.getConfig(), true);
                			
                			if(bitmapQueueJ.size()<BitmapHelper.MAX_QUEUE_SIZE){
                				// The crop comes from the original image, not from copyBitmap.
                				Bitmap cropCopy = ocrRecognizer.cropByRatio(image, pivotY, pivotX, regionTop, regionLeft);
                				
                				bitmapQueueJ.offer(cropCopy);
                			}
                			
                			if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){
                				// bitmapQueueH gets the full, uncropped frame, the same one the crop
                				// above was taken from.
                				bitmapQueueH.offer(image);
                			}
							
							//检测本局是否结束
	                		checkEndOfRound();
						}

					}
				}
                
				} catch (Exception ex) {
                    ex.printStackTrace();
		        }
		      
			}
			
			Log.i("", name +"截屏线程 stop");
		}
	    
	}

	/**
	 * 这个只会被调用一次
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		
		service = this;
		analyzer = new DdzOcrThread(service, this);
		captureWorker = new DdzRecognizer(service, this);
		ocrWorker = new CardCropThread(service, this);

		int cpuNums = Runtime.getRuntime().availableProcessors();
	    System.out.println("availableProcessors max==" + cpuNums);
	}

	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			startCapture(false);
		}
		super.onDestroy();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    String debugMessage = null;
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	debugMessage = "aaa";
	    	if (landscape) {
	    		return;
	    	}
	    	landscape = true;
	    } else {
	    	debugMessage = "bbbbb";
	    	landscape = false;
	    }
	    Log.e("aaa", debugMessage);
	    
	    startCapture(landscape);
		
	}

	public void startCapture(boolean start){
		
		/*
		 * 弄一个截屏线程
		 */
		if (start) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new ScreenshotLoop(), "ocr");
		} else reset();
		
		/*
		 * 核心启动
		 */
		captureWorker.setLandscape(start);
		// ocrWorker is started only by ScreenshotLoop once the bottom cards are found.
		ocrWorker.setLandscape(false);
		analyzer.setLandscape(start);
	     /*
		  * 引擎启动
		  */
		if (start) {
			captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
			analyzerThread = WorkerThreads.startUnlessAlive(analyzerThread, analyzer);

		}
		
		/*
		 * 清空缓存区
		 */
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();

	}

}
