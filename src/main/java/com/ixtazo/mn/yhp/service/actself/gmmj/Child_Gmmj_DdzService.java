package com.ixtazo.mn.yhp.service.actself.gmmj;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.ocr.readout.OutsReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

//-----------------------------------------------------------------------------------------------------------------
//截屏服务：控制OCR/定时截屏
//-----------------------------------------------------------------------------------------------------------------
public class Child_Gmmj_DdzService extends B_DdzJdService {

	private volatile boolean capturing6 = false;

	private volatile Thread captureThread;
	private Thread cardThread;
	private Thread frameThread;
	
	private Service service;

	private ImageOcrThread frameWorker;
	private DdzRecognizer cardWorker;
	
	
	boolean bidding = false; //是否已经启动了叫分线程

	private OutsReader bidWorker;

	
	/**
	 * 截屏循环
	 */
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			while (capturing6 && Thread.currentThread() == captureThread) {
				try {
					
					// 控制截屏频率
					Thread.sleep(50);
					System.currentTimeMillis();
					
					final Bitmap bitmap = captureFrame(720);
					
					// 获取失败时跳过
					if (bitmap == null) {
						continue;
					}
					
					if (widthScale!=0 && pivotX!=0) {
					
					if (!active) {
						
						if(bidding){
							// 停止叫分线程
							bidWorker.setLandscape(false);
							bidding = false;
						}
						
						// 队列未满时才加入新图
						if(bitmapQueueC.size()<BitmapHelper.MAX_QUEUE_SIZE){
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,pivotY,pivotX,regionTop,regionLeft);
							bitmapQueueC.offer(cropped);
							synchronized(bitmapQueueC){
								bitmapQueueC.notify(); //唤醒图片队列线程
							}
						}
						
					}
					else if (!ready && active) {
						//发牌中，找底牌
						
						clearQueues();
						
						if(bitmapQueueG.size()<BitmapHelper.MAX_QUEUE_SIZE){
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,floatArrayData[0],floatArrayData[1],floatArrayData[2],floatArrayData[3]);
							bitmapQueueG.offer(cropped);
							synchronized(bitmapQueueG){
								bitmapQueueG.notify(); //发送信号
							}
						}
						Log.e("","找底牌");
						
					}else if (ready && active) {
						if(bitmapQueueG.size()>0){bitmapQueueG.clear();}
						
						if(!bidding){
							bidWorker.setLandscape(true) ;
							new Thread(bidWorker).start();
							bidding = true;
						}
						
						if(bitmapQueueJ.size()<BitmapHelper.MAX_QUEUE_SIZE){
							
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap, pivotY, pivotX, regionTop, regionLeft);
							bitmapQueueJ.offer(cropped);	
							
							synchronized(bitmapQueueJ){
								bitmapQueueJ.notify(); //发送信号
							}
							
						}
						
						if(bitmapQueueH.size()<BitmapHelper.MAX_QUEUE_SIZE){
							bitmapQueueH.offer(bitmap);
							synchronized(bitmapQueueH){
								bitmapQueueH.notify(); //发送信号
							}
							
						}
						
						checkEndOfRound();
	
					}
					
					
					
					} else {
						// 自动识别需要的参数
						ScreenAdapter.applyLayout(bitmap, "Child_Gmmj_DdzService", "jj", "jj",service);
						
							cardWorker.configure(widthScale, heightScale, columnCount, rowCount, 
									floatArrayData ,62, 1,1);
							bidWorker.setsService2(widthScale, heightScale, regionRight, regionBottom, 
									offsetX, sizeWidth,sizeHeight,
									offsetY,offsetZ,sizeDepth, intArrayData ,51, 80,110,135,1);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("",threadName + "截屏线程 stop");
		}
	}

	
	@Override
	public void setCapturing(boolean capturing) {

		if (capturing) {
			// 启动图像捕获
			if (captureThread == null) {
				captureThread = new Thread(new CaptureLoop(), "ocr");
				captureThread.start();
			}
		}else{
			captureThread = null;
			reset();
		}
		
		cardWorker.setLandscape(capturing);
		bidWorker.setLandscape(false);
		frameWorker.setLandscape(capturing);
		if(capturing){
			cardThread = WorkerThreads.startUnlessAlive(cardThread, cardWorker);
			frameThread = WorkerThreads.startUnlessAlive(frameThread, frameWorker);
		}
		
		
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
		
	}
	
	
	
		@Override
		public void onConfigurationChanged(Configuration configuration) {
			super.onConfigurationChanged(configuration);
			String debugMessage;
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (capturing6) {
					return;
				}
				capturing6=true;
				debugMessage="aaa";
			}else{
				capturing6=false;
				debugMessage="bbbbb";
			}
			Log.e("aaa", debugMessage);
			
			setCapturing(capturing6);
		}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		initProjection(getApplicationContext());
		
		service = this;
		
		frameWorker = new ImageOcrThread(this, this);
		cardWorker = new DdzRecognizer(this, this);
		bidWorker = new OutsReader(this, this);
		
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max=="+availableProcessors);
	}

	@Override
	public void onDestroy() {
		if (capturing6) {
			capturing6 = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	
	
}
