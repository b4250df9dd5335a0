package com.ixtazo.mn.yhp.service.aawx.wx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.ocr2.OcrWorker;
import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutAdjuster;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.readout.OutReadThread;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildWxhlDdzService extends B_DdzJdService
{
	private Service service;
	private OcrWorker taskRunner;
	private DdzRecognizer ocrTask;
	private OutReadThread screenWatcher;
	private volatile boolean running = false;
	boolean ocrStarted = false;
	private Thread captureThread;
	private Thread ocrTaskThread;
	private Thread taskRunnerThread;

	/**
	 * True starts a capture thread plus the two workers; false resets state. In both cases the
	 * watcher is switched off and frames waiting in C, H and J are dropped.
	 */
	public void setCapturing(boolean running)
	{
		if(running)
		{
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new DdzCaptureLoop(), "ocr");
		} else
		{
			reset();
		}
		this.ocrTask.setLandscape(running);
		this.screenWatcher.setLandscape(false);
		this.taskRunner.setLandscape(running);
		if(running){
			ocrTaskThread = WorkerThreads.startUnlessAlive(ocrTaskThread, this.ocrTask);
			taskRunnerThread = WorkerThreads.startUnlessAlive(taskRunnerThread, this.taskRunner);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape starts capture and any other orientation stops it, so capture only runs in
		// landscape.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if(running)
			{
				return;
			}
			running = true;
			Log.e("aaa", "aaa");
		} else
		{
			running = false;
			Log.e("aaa", "bbbbb");
		}
		this.setCapturing(running);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		initProjection(getApplicationContext());
		this.service = this;
		taskRunner = new OcrWorker(this, service);
		ocrTask = new DdzRecognizer(this, service);
		screenWatcher = new OutReadThread(this, service);
		
		int processors = Runtime.getRuntime().availableProcessors();
	    System.out.println("availableProcessors max=="+processors);
	}

	@Override
	public void onDestroy()
	{
		running = false;
		this.setCapturing(false);
		super.onDestroy();
	}

	class DdzCaptureLoop implements Runnable
	{
		@Override
		public void run()
		{
			String threadName = Thread.currentThread().getName();
			
			// Runs until running turns false; the 50 ms sleep limits capture to about 20 frames a
			// second.
			while(running)
			{
				// An exception in one pass is printed and the loop goes on with the next frame.
				try
				{
					Thread.sleep(50);
					long seqCode = System.currentTimeMillis();
					
					Bitmap bmp = captureFrame(720); 
					
					if(bmp != null)
					{
						// 布局尚未测量时先按当前截图计算各区域
						if(widthScale == 0 || pivotX == 0)
						{
							ServiceLayoutAdjuster.adjustLayout(bmp, "ChildWxhlDdzService", "wx",
									"wx", service);
							
							ocrTask.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData,70, 2, 2);
							
							screenWatcher.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, sizeWidth,
									sizeHeight, offsetY, offsetZ, sizeDepth, intArrayData,35,75,100,160,1);
							
						}else{
							
							int screenHeight = bmp.getHeight();
							
							// Outside a game the watcher thread is told to stop and only queue C
							// is fed.
							if(!active)// 没进入游戏
							{
								if(ocrStarted)// 关闭遍历线程
								{
									screenWatcher.setLandscape(false);
									ocrStarted = false;
								}
								
								// Once a queue holds MAX_QUEUE_SIZE (15) frames, new frames are
								// dropped, not queued.
								if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap bmpCropped = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(bmpCropped);
									// notify needs the queue's monitor; it wakes a consumer after
									// the offer.
									synchronized(bitmapQueueC){
										bitmapQueueC.notify();
									}
								}
							}else{
								
								// Until the bottom cards are found, each frame calls
								// clearQueues and feeds the floatArrayData crop to queue G.
								if(!ready)
								{
									clearQueues();
									
								 	if(bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap _bmpCropped = ocrRecognizer.cropByRatio(bmp,
												floatArrayData[0], floatArrayData[1], floatArrayData[2],
												floatArrayData[3]);
																				
										bitmapQueueG.offer(_bmpCropped);
										synchronized(bitmapQueueG){
											bitmapQueueG.notify();
										}
									}
								 	Log.e("", "找底牌");
									
								}else if(ready && active){
									
									if(!ocrStarted){// 开启遍历线程
										// The watcher is enabled before its thread starts;
										// ocrStarted keeps it to one start until the game is left.
										screenWatcher.setLandscape(true);	
										new Thread(screenWatcher).start();
										ocrStarted = true;
									}
									
									if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
										
										Bitmap _bmpCroppedJ = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX,
												regionTop, regionLeft);
										
										bitmapQueueJ.offer(_bmpCroppedJ);
									}
									Bitmap cbmp = bmp.copy(bmp.getConfig(), true);
									if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){
										// H gets the full uncropped frame, while J gets the crop.
										bitmapQueueH.offer(bmp);
										synchronized(bitmapQueueH){
											bitmapQueueH.notify();
										}
									}
									
									// Runs on every in-game frame after the bottom cards are
									// found.
									checkEndOfRound();
								}
							}
						}						
					}
				} catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			Log.i("", threadName + "截屏线程 stop");
		}
	}
}
