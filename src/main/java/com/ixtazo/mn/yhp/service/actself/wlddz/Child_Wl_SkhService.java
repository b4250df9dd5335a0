package com.ixtazo.mn.yhp.service.actself.wlddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.siren.B_SkqbService;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
import com.ixtazo.mn.yhp.card.sp2.OcrThread;
import com.ixtazo.mn.yhp.card.sp2.RegionCropper;
import com.ixtazo.mn.yhp.card.sp2.SpCardReader;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_Wl_SkhService extends B_SkqbService {
	
	private RegionCropper ocrTask;
	private CardBean frameParser;
	private OcrThread recognizer;
	private SpCardReader frameSender;
	private Service service;
	boolean capturing = false;
	private volatile boolean running13 = false;
	private volatile Thread captureThread;
	private Thread senderThread;
	private Thread recognizerThread;

	
	 /**
	  * The parameter shadows running13, which CaptureLoop reads. onConfigurationChanged sets
	  * running13 first; otherwise the loop exits at once. Each call with true starts a capture
	  * loop that replaces any earlier one, and starts reader threads only when none is alive.
	  */
	 public void setRunning(boolean running) {
		if (running) {
			captureThread = new Thread(new CaptureLoop(), "ocr");
			captureThread.start();
		} else {
			resetGame();
		}

		frameSender.setLandscape(running);
		// ocrTask stays off here; the capture loop starts it once a game is busy.
		ocrTask.setLandscape(false);
		recognizer.setLandscape(running);

		if (running) {
			senderThread = WorkerThreads.startUnlessAlive(senderThread, frameSender);
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
		}
		// 清空3条队列
        bitmapQueueA.clear();
        bitmapQueueF.clear();
        bitmapQueueH.clear();
	}

	 /**
	 * 监听屏幕方向改变
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape && running13) {
			return;
		}
		running13 = landscape;
		Log.e("aaa", landscape?"aaa":"bbbbb");
		setRunning(landscape);
	}
	
	 @Override
	    public void onCreate() {		
	        super.onCreate();
			initDisplay(getApplicationContext());
			service = this;
			// All workers must exist before setRunning, which calls them unconditionally.
			recognizer = new OcrThread(this,this);
			frameSender = new SpCardReader(this,this);
			ocrTask = new RegionCropper(this, this);
	        int MAX_THREADS = Runtime.getRuntime().availableProcessors();
	        System.out.println("availableProcessors max==" + MAX_THREADS);
			frameParser = new CardBean();// 初始化参数
	}

	@Override
	public void onDestroy() {
		if (running13) {
			running13 = false;
			setRunning(false);
		}
		super.onDestroy();
	}

	class CaptureLoop implements Runnable {
		@Override
	    public void run() {
	        String name = Thread.currentThread().getName();
	        while (running13 && captureThread == Thread.currentThread()) {
	            try {
	                // 50 ms per pass caps capture near 20 frames per second.
	                Thread.sleep(50);
	                System.currentTimeMillis();
	                Bitmap origin = captureBitmap(720);

	                if (origin != null) {	                	
						// Until frameParser reports this service's name, each frame only rebuilds
						// the layout from its height and width and is then skipped.
						if (!frameParser.getServiceName().equals("Child_Wl_SkhService")){//初始化布局和服务名
		                    SkillLayout skillLayout = new SkillLayout(origin.getHeight(),origin.getWidth(),"Child_Wl_SkhService");
							frameParser.applyConfig(skillLayout);
		                    frameSender.applyParams(skillLayout);
		                    ocrTask.applyConfig(skillLayout);
							continue ;
		               }
						
	                    if (!isStarted) {
	                        if (capturing) {
	                        	ocrTask.setLandscape(false);
	                            capturing = false;
	                        }
	                        // Queues are capped at 10; a full queue drops the frame instead of
	                        // blocking.
	                        if (bitmapQueueA.size() < 10) {
	                            bitmapQueueA.offer(origin);
	                            // notify requires the queue's monitor, or it throws
	                            // IllegalMonitorStateException.
	                            synchronized (bitmapQueueA) {
	                                bitmapQueueA.notify();
	                            }
	                        }
	                    } else {
	                        // While started but not busy, every pass runs these two calls and
	                        // queues no frame.
	                        if (!isBusy) {
	                            clearPartialQueues();
	                            onOpponentHidden();
	                        } else {
	                            bitmapQueueC.clear();
	                            // capturing keeps ocrTask to one started thread per busy phase.
	                            if (!capturing) {
	                                ocrTask.setLandscape(true);
	                                new Thread(ocrTask).start();
	                                capturing = true;
	                            }
	                            
	                            // Queue H gets a separate mutable copy, so it never shares a
	                            // bitmap with queue F.
	                            Bitmap frameCopy = origin.copy(origin.getConfig(), true);
	                            if (bitmapQueueF.size() < 10) {
	                                bitmapQueueF.offer(origin);
	                                synchronized (bitmapQueueF) {
	                                    bitmapQueueF.notify();
	                                }
	                            }
	                            // Queue H and the game-over check are used only while
	                            // remainingCards is below cardLimit.
	                            if (remainingCards < cardLimit) {
	                                if (bitmapQueueH.size() < 10) {
									bitmapQueueH.offer(frameCopy);                	
	                                }
	                                checkWin();
	                            }
							}
	                    }
	                }
	            } catch (Exception e) {
	                // An exception ends only this pass; the loop runs until running13 turns false
	                // or a newer capture loop replaces it.
	                e.printStackTrace();
	            }
	        }
	        Log.i("", name + "截屏线程 stop");
	    }
		
	}
}
