/*
 * Runs a screen-capture loop while the device is landscape and routes frames to recognition queues
 * by the round state inherited from DdzCardTrackerService. On each frame it first checks that
 * frameSaver's layout carries this class's simple name, rebuilding it from the frame size and
 * pushing it to screenThread and ocrTaskB if not. During dealing, the loop can call onRoundBegin
 * instead of queueing, depending on lastRecord. onConfigurationChanged sets the capturing flag and
 * calls setCapturing, which starts the loop, screenThread and ocrTaskA; ocrTaskB starts from the
 * loop after bottom cards are ready.
 */
package com.ixtazo.mn.yhp.service.acttl.wx.bfddz;

import static com.ixtazo.mn.yhp.service.constants.BitmapHelper.MAX_QUEUE_SIZE;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.mn.yhp.service.parents.xins.Ddz.DdzCardTrackerService;
import com.ixtazo.mn.yhp.thread.capture.ImageCropThread;
import com.ixtazo.mn.yhp.thread.capture.RecognizeThread;
import com.ixtazo.mn.yhp.thread.capture.SpReaderThread;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WxBfDdzHyDdzsirenService extends DdzCardTrackerService {
	private Service service;
	private volatile boolean capturing = false;
	/**
	 * Layout most recently handed to the readers; created in onCreate and compared by service name
	 * on every frame.
	 */
	private CardBean frameSaver;
	private RecognizeThread ocrTaskA;
	private SpReaderThread screenThread;
	private ImageCropThread ocrTaskB;
	
	/**
	 * Whether ocrTaskB has a thread in the current round; used only on the capture thread.
	 */
	boolean ocrRunning = false;
	private Thread captureThread;
	private Thread screenWorker;
	private Thread ocrTaskAThread;
	
	/**
	 * The parameter shadows the field, so the caller must set the capturing field first; the loop
	 * keeps running only while that field is true. Stopping calls resetGame, every reader receives
	 * the new landscape value except ocrTaskB, which gets false, and the three queues are cleared
	 * on each call.
	 */
	public void setCapturing(boolean capturing) {
		
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(),"ocr");
		} else {
			resetGame();
		}
		
		screenThread.setLandscape(capturing);
		ocrTaskB.setLandscape(false);
		ocrTaskA.setLandscape(capturing);
		
		if (capturing) {
			screenWorker = WorkerThreads.startUnlessAlive(screenWorker, screenThread);
			ocrTaskAThread = WorkerThreads.startUnlessAlive(ocrTaskAThread, ocrTaskA);
		}
		
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueG.clear();
		
		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String debugMessage= "aaa";
		
		// A landscape event while capture is already on returns early; any other orientation turns
		// capture off.
		if  ( newConfig.orientation ==    Configuration.ORIENTATION_LANDSCAPE  ) {//横屏
			if(capturing) {
				return;
			}
			capturing=true;
		}
		else{
			capturing=false;
			debugMessage="bbbbb";
		}
		
		
		Log.e("aaa", debugMessage );
		
		setCapturing(capturing);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		// 创建三个线程实例
		ocrTaskA = new RecognizeThread(this,this);
		screenThread = new SpReaderThread(this,this);
		ocrTaskB = new ImageCropThread(this,this);
		
		
		
		
		int max = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + max);
		
		frameSaver =new CardBean();
		
	}

	@Override
	public void onDestroy() {
		// Clearing the flag first lets the capture loop stop at its next while check; nothing
		// happens if capture was never on.
		if (capturing) {
			capturing = false;
			setCapturing(false);
		}
		super.onDestroy();
	}
	
	
	class CaptureLoop implements Runnable{
		
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			// Sleeps 45 ms before each capture; a null bitmap or any exception moves on to the
			// next pass instead of ending the loop.
			while (capturing) {
				try {
					Thread.sleep(45);
					long start = System.currentTimeMillis();
					Bitmap bitmap = captureScreen(720);
					if (bitmap == null) {
						
						continue;
					}
					// 布局信息不属于本服务时，按当前截图尺寸重建并下发
					boolean reset=false;
					// Checked on every frame, so a layout built under another service name is
					// replaced before any frame of this service is queued.
					if(!frameSaver.getServiceName().equals(Child_WxBfDdzHyDdzsirenService.class.getSimpleName())){
						reset=true;
					}
					
					if(reset){
						
						TableLayoutConfig frameSaver1=new TableLayoutConfig(bitmap.getHeight(), bitmap.getWidth(),Child_WxBfDdzHyDdzsirenService.class.getSimpleName());
						
						
						
						frameSaver.copyFrom(frameSaver1);
						
						
						screenThread.updateScreenInfo(frameSaver1);
						ocrTaskB.updateScreenInfo(frameSaver1);
						
						
						// The frame that triggered the layout rebuild is not routed.
						continue;
					}
					
					
					
					// No active round: a started ocrTaskB is told to stop and ocrRunning cleared
					// so the next round starts it again; frames go to bitmapQueueA.
					if (!roundActive) {
						
						
						if (ocrRunning) {
							ocrTaskB.setLandscape(false);
							ocrRunning = false;
						}
						
						
						
						
						
						// Capped at MAX_QUEUE_SIZE; extra frames are dropped. notify must hold the
						// queue's monitor to wake a waiting consumer.
						if (bitmapQueueA.size() < MAX_QUEUE_SIZE) {
							
							
							
							
							
							bitmapQueueA.offer(bitmap);
							synchronized(bitmapQueueA) {
								bitmapQueueA.notify();
							}
							
							
						}
						
						
						
						continue;
					}
					
					if (!bottomCardsReady && roundActive) {
						// The partial queues are cleared before the lastRecord check, so they are
						// emptied even when the frame then goes to onRoundBegin.
						clearPartialQueues();
						
						// When lastRecord is exactly 33 characters long, the round-begin handler
						// runs and this frame is not queued for deal recognition.
						if(lastRecord.length() == 33){
							onRoundBegin(true);
							continue;
						}
						
						
						if (bitmapQueueC.size() < MAX_QUEUE_SIZE) {
							
							bitmapQueueC.offer(bitmap);
							synchronized(bitmapQueueC) {
								bitmapQueueC.notify();
							}
							
							
							
						}
						continue;
					} else if (bottomCardsReady && roundActive) {
						
						
						// Bottom cards ready: dealing frames still waiting in bitmapQueueC are
						// dropped.
						bitmapQueueC.clear();
						
						
						if (!ocrRunning) {
							ocrTaskB.setLandscape(true);
							new Thread(ocrTaskB).start();
							ocrRunning = true;
						}
						
						// The mutable copy goes to bitmapQueueG, while bitmapQueueF gets the
						// original bitmap.
						Bitmap mutable1 = bitmap.copy(bitmap.getConfig(), true);
						
						
						if (bitmapQueueF.size() < MAX_QUEUE_SIZE) {
							
							
							bitmapQueueF.offer(bitmap);
							synchronized(bitmapQueueF) {
								bitmapQueueF.notify();
							}
							
						}
						
						if (bitmapQueueG.size() < MAX_QUEUE_SIZE) {
							bitmapQueueG.offer(mutable1);
							synchronized(bitmapQueueG) {
								bitmapQueueG.notify();
							}
							
							
						}
						// Runs after each routed frame in this state, whether or not either queue
						// had room.
						checkWin();
						continue;
					}
					
				} catch (Exception e) { e.printStackTrace(); }
			}
			Log.i("", name + "截屏线程 stop");
			
			
		}
		
	}
}
