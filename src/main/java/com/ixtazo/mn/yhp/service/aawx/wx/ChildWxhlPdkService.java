package com.ixtazo.mn.yhp.service.aawx.wx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class ChildWxhlPdkService extends B_PdkJdService
{
	private OcrThread bitmapTask;
	private PdkRecognizer pdkTask;
	private OutRegionReader pollTask;
	private volatile boolean running = false;
	boolean ocrStarted = false;
	private Service service;
	private Thread captureThread;
	private Thread pdkTaskThread;
	private Thread bitmapTaskThread;

	/**
	 * True starts a capture thread plus the two workers; false resets the game. In both cases the
	 * poller is switched off and C, H and J are cleared.
	 */
	public void setCapturing(boolean running)
	{
		if(running)
		{
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkCaptureLoop(), "ocr");
		} else
		{
			this.resetGame();
		}
		pdkTask.setLandscape(running);
		pollTask.setLandscape(false);
		bitmapTask.setLandscape(running);
		
		if(running){
			pdkTaskThread = WorkerThreads.startUnlessAlive(pdkTaskThread, pdkTask);
			bitmapTaskThread = WorkerThreads.startUnlessAlive(bitmapTaskThread, bitmapTask);
		}
		
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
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
		bitmapTask = new OcrThread(this, service);
		pdkTask = new PdkRecognizer(this, service);
		pollTask = new OutRegionReader(this, service);
		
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

	class PdkCaptureLoop implements Runnable
	{
		@Override
		public void run()
		{
			String threadName = Thread.currentThread().getName();
			// Runs until running turns false, at about 20 frames a second because of the 50 ms
			// sleep; an exception only skips that frame.
			while(running)
			{
				try
				{
					Thread.sleep(50);
					long seqCode = System.currentTimeMillis();
					Bitmap bmp = captureFrame(0);
					
					if(bmp != null)
					{
						// 布局尚未测量时先按当前截图计算各区域
						if(widthScale == 0 || pivotX == 0)
						{	
							ServiceLayoutHelper2.applyServiceLayout(bmp, "ChildWxhlPdkService","jj", "jj", service);
							
							// Fifteen-card layouts widen rows to 1000; this must happen before
							// pdkTask.configure reads columnCount.
							if(sourceKey.contains("十五张") || sourceKey.contains("15张")){
							    columnCount = 1000;
							}
							
							Log.e("A跑得快", "TOP="+pivotX + ",H="+rowCount + ","+columnCount);
							
							pdkTask.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData,50,0,1);
							
							pollTask.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY,
									sizeWidth, sizeHeight, sizeDepth, intArrayData,30, 76,104,130, 1);
							
						}else{	
							
							int screenH = bmp.getHeight();
							
							// Outside a game the poll thread is told to stop and only queue C is
							// fed, up to MAX_QUEUE_SIZE frames.
							if(!active)
							{
								if(ocrStarted)// 关闭遍历线程
								{
									pollTask.setLandscape(false);
									ocrStarted = false;
								}
								
								if(bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE){
									Bitmap bmpCropped = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(bmpCropped);	
									synchronized(bitmapQueueC){
										bitmapQueueC.notify();
									}
								}
							}else{
								
								// clearQueues runs once, because ready is set straight
								// after the call.
								if(!ready && active)
								{
									clearQueues();
									
									ready = true;
									Log.e("", "找底牌");
								}else if(ready && active){
									
									// Frames left in G are discarded once the bottom cards are
									// known.
									if(bitmapQueueG.size() > 0){
										bitmapQueueG.clear();
									}
									
									if(!ocrStarted){// 开启遍历线程
										// The poller is enabled before its thread starts;
										// ocrStarted keeps it to one start until the game is left.
										pollTask.setLandscape(true);
										new Thread(pollTask).start();
										ocrStarted = true;
									}
									
									if(bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE){
										Bitmap bmpCroppedJ = ocrRecognizer.cropByRatio(bmp, pivotY, pivotX,
												regionTop, regionLeft);
										bitmapQueueJ.offer(bmpCroppedJ);
									}
									
									// H gets the full uncropped frame, J the crop; both drop
									// frames when full.
									if(bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE){
										bitmapQueueH.offer(bmp);
									}
									
									checkGameOver();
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
