package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_WaKenService;
import com.ixtazo.mn.yhp.card.ocr.CardReadThread;
import com.ixtazo.mn.yhp.card.ocr.OcrThread;
import com.ixtazo.mn.yhp.card.ocr.OutRegionReader;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WlWakenService extends B_WaKenService {


   private CardReadThread ocrWorker;
   private OutRegionReader cardWorker;
   private OcrThread captureWorker;
   private Service hostService;
   
    boolean ocrRunning = false;
	private volatile boolean running = false;
	private Thread captureThread;
	private Thread ocrWorkerThread;
	private Thread captureWorkerThread;
	
	public void setCapturing(boolean flag) {
		if(flag){
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
		}else{
			resetGame();
		}
		ocrWorker.setLandscape(flag);
		cardWorker.setLandscape(false);
		captureWorker.setLandscape(flag);
			if(flag){
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker);
			captureWorkerThread = WorkerThreads.startUnlessAlive(captureWorkerThread, captureWorker);
			}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}
		
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);//竖向为1,横向为2
				if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
					if(running){
						return;
					}
					running = true;
					Log.e("aaa", "aaa");
				}else {
					running = false;
					Log.e("aaa", "bbbbb");
				}
				setCapturing(running);
			}

   
    @Override
    public void onCreate() {
        super.onCreate();
		initProjection(getApplicationContext());
        hostService=this;
		captureWorker = new OcrThread(this,this);
	    ocrWorker = new CardReadThread(this,this);
		cardWorker = new OutRegionReader(this,this);
		// 取最大可用内核
        int cpus = Runtime.getRuntime().availableProcessors();
        System.out.println("availableProcessors max=="+cpus);


    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
    
    
 
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String tag = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(55); // 单位毫秒
					long t = System.currentTimeMillis();
					Bitmap bitmap1 = captureFrame(0);
					if (bitmap1 != null) {
						if(widthScale == 0 || pivotX == 0){
							// 必要尺寸配置
							ServiceLayoutAdjuster.adjustLayout(bitmap1, "Child_WlWakenService",
									"jj",
									"jj",
									hostService);
							
							ocrWorker.applyConfig(widthScale,heightScale,pivotX, pivotY, regionTop,regionLeft,regionRight, regionBottom, offsetX, sizeWidth, sizeHeight,offsetY,offsetZ, sizeDepth, columnCount,rowCount, floatArrayData);
							cardWorker.configure(widthScale,heightScale,pivotX, pivotY, regionTop,regionLeft,regionRight, regionBottom, offsetX, offsetZ, offsetY,sizeWidth,sizeHeight, sizeDepth, intArrayData);

						}else {
							
							if (!active) {
							// 叫地主阶段
							if (ocrRunning) {
								cardWorker.setLandscape(false);
								ocrRunning = false;
							}
							
							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueC.offer(bitmap1);
							    synchronized(bitmapQueueC){
					                // 唤醒抓图截屏队列
					                bitmapQueueC.notify();
                              }
						  }
			                
						} else  {
							
							if (!ready && active){
								// 只复制一次
								clearQueues();
								if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueG.offer(bitmap1);
								    synchronized(bitmapQueueG){
						                // 唤醒抓图截屏队列
						                bitmapQueueG.notify();
	                              }
	                          }


								Log.e("", "找底牌");
							}
							else if (ready && active) {
								if (bitmapQueueG.size()> 0) bitmapQueueG.clear();
								if (!ocrRunning) {
									cardWorker.setLandscape(true);
									new Thread(cardWorker).start();
									ocrRunning = true;
								}
								Bitmap copyBitmap = bitmap1.copy(
										bitmap1.getConfig(),
										true);

								if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
									bitmapQueueH.offer(bitmap1);
								    synchronized(bitmapQueueH){
						                // 唤醒抓图截屏队列
						                bitmapQueueH.notify();
                                  }
                              }
             
			                if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap  outBitmap = copyBitmap;
			                	bitmapQueueJ.offer(outBitmap);
							    synchronized(bitmapQueueJ){
					                // 唤醒抓图截屏队列
					                bitmapQueueJ.notify();
                              }
	                      }
							}
							checkEndOfRound();
						}
					   }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", tag + "截屏线程 stop");
		}
	}





}
