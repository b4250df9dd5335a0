package com.ixtazo.mn.yhp.service.actself.zjyxdt;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.aclay.siren.B_SrMkService;
import com.ixtazo.mn.yhp.card.sp2.RegionCropper;
import com.ixtazo.mn.yhp.card.sp2.OcrThread;
import com.ixtazo.mn.yhp.card.sp2.SpCardReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * Capture-side service: while landscape, grabs frames and routes each one into the inherited
 * queues according to the round flags isStarted and isBusy.
 */
public class Child_Zjyx_LsskService extends B_SrMkService{
	private OcrThread matcher;
	private SpCardReader recognizer;
	 private RegionCropper detector;
	 private  CardBean analyzer;
	boolean workerStarted = false;
	private Service service;
	private volatile boolean landscape=false;
	private volatile Thread captureThread;
	private Thread recognizerThread;
	private Thread matcherThread;
	/**
	 * Landscape starts the capture loop, replacing any earlier one, and both OCR workers unless
	 * they are still running; portrait resets the game. Every call empties the queues.
	 */
	public void applyOrientation(boolean isLand)
	{
		 if(isLand){
         	 //开启截屏线程
         	captureThread = new Thread(new CaptureLoop(), "ocr");
         	captureThread.start();
         } else {
			 resetGame();

		 }
		// 设置 OCR 实例方向
		recognizer.setLandscape(isLand);
		 // The detector always starts stopped here; CaptureLoop enables and starts it only once
		 // the round becomes busy.
		 detector.setLandscape(false);
		matcher.setLandscape(isLand);
		 		//判断横竖屏开启子线程
		if(isLand) {
			
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			
			matcherThread = WorkerThreads.startUnlessAlive(matcherThread, matcher);
		}
		// Emptied on every orientation change, so no frame captured before the change stays
		// queued.
		bitmapQueueA.clear();
		bitmapQueueF.clear();
		bitmapQueueH.clear();
		
	
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String TAG="aaa";
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscape) {
				return;
			}
			//横屏
			landscape=true;
			Log.e(TAG, "aaa");
		
		} else {
			//竖屏
			landscape=false;
			Log.e(TAG, "bbbbb");
			
		}
		// The capture loop checks landscape on each pass, so switching to portrait ends it after
		// its current iteration.
		applyOrientation(landscape);
		
	}
	@Override
	public void onCreate() {
        super.onCreate();
        initDisplay(getApplicationContext());//初始化截屏类
        service=this;
        matcher = new OcrThread(this, this);
        recognizer = new SpCardReader(this, this);
        detector = new RegionCropper(this, this);

        int procNum = Runtime.getRuntime().availableProcessors(); // 实际线程数
        System.out.println("availableProcessors max==" + procNum);

        analyzer = new CardBean();

    }//onCreate
	@Override
	public void onDestroy() {
		if (landscape) {
			landscape = false;
			applyOrientation(false);
		}
		super.onDestroy();
	}

	
	
	/**
	 * Polls about every 50 ms plus capture time. An exception in one frame is printed and the loop
	 * goes on to the next frame.
	 */
	class CaptureLoop implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();

            while (landscape && Thread.currentThread() == captureThread) {
                try {
                    Thread.sleep(50);
                    long start=System.currentTimeMillis();
                    Bitmap bitmap=captureBitmap(720);
					if(bitmap!=null)
                    {
						// The first frame after a layout mismatch only sizes the layout from its
						// height and width and is then dropped. Only later frames are queued.
						if(!analyzer.getServiceName().equals("Child_Zjyx_LsskService"))
						{
							SkillLayout layout=new SkillLayout(bitmap.getHeight(),bitmap.getWidth(),"Child_Zjyx_LsskService");
							analyzer.applyConfig(layout);
							recognizer.applyParams(layout);
							detector.applyConfig(layout);
							continue;
						}
						// Before the round starts, a running detector is switched off so it can be
						// started again in the next busy phase.
						if(!isStarted)
						{
							if(workerStarted) {
								detector.setLandscape(false);
								workerStarted = false;
							}
							// At 10 queued frames new ones are dropped, so capture never blocks.
							if(bitmapQueueA.size()<10) {
								bitmapQueueA.offer(bitmap);
								synchronized (bitmapQueueA) {
									bitmapQueueA.notify();
								}
							}
						}else{

							if(!isBusy)
							{
								clearPartialQueues();
								if(bitmapQueueC.size()<10)
								{
									bitmapQueueC.offer(bitmap);
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}

							}
							else{

								// Queue C only feeds the not-busy phase, so frames left in it are
								// discarded.
								bitmapQueueC.clear();

								if (!workerStarted) {
									detector.setLandscape(true);
									new Thread(detector).start();
									workerStarted = true;
								}

								// F gets the frame and H a mutable copy, so the two queues never
								// hold the same Bitmap object.
								if (remainingCards < totalCards) {
										Bitmap bitmapClone = bitmap.copy(bitmap.getConfig(), true);
										if (bitmapQueueF.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueF.offer(bitmap);
										}
										if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
											bitmapQueueH.offer(bitmapClone);
										}
										checkWin();
								}else{
									if(bitmapQueueF.size()<BitmapHelper.MAX_QUEUE_SIZE)
									{
										bitmapQueueF.offer(bitmap);
									}
								}
							}
						}
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("",  threadName+"截屏线程 stop");
        }
    }

}
