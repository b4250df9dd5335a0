/*
 * Same capture pattern for another game service. The frame layout is computed by
 * ServiceLayoutHelper2 until widthScale and pivotX are both non-zero, and those values are then
 * passed to the main and aux workers. While the inherited active flag is off, frames are cropped
 * into queue C. The first active frame clears the queues and sets ready. Later frames go to queue
 * J as a crop and to queue H whole, and checkGameOver runs after each one. Orientation toggles
 * running, and toggleCapture starts or stops the workers.
 */
package com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_ZzGnqWx_PdkService extends B_PdkJdService {
	private Service service; 
	
	private PdkRecognizer mainWorker;
	private OutRegionReader auxWorker;
	private OcrThread ocrWorker;
	/**
	 * Volatile because the capture thread reads it while lifecycle callbacks write it.
	 */
	private volatile boolean running=false;
	private Thread captureThread;
	private Thread mainWorkerThread;
	private Thread ocrWorkerThread;
	boolean threadStarted = false;
		 
	class CaptureLoop implements Runnable {
		@Override
		public void run() {
			String tagName = Thread.currentThread().getName();
			while (running) {
				try {
					Thread.sleep(50);
					long findtime = System.currentTimeMillis();
					Bitmap bitmap = captureFrame(720);
					if (bitmap == null)
						continue;
					// The layout is recomputed on every frame while either value is zero. Each
					// such frame only configures the workers and is dropped.
					if (widthScale ==0 ||pivotX==0) { 
						ServiceLayoutHelper2.applyServiceLayout(bitmap, "Child_ZzGnqWx_PdkService", "jj", "jj", service);
						
						// A sourceKey containing either fifteen-card marker forces columnCount to
						// 1070 before mainWorker.configure receives it.
						if(sourceKey.contains("十五张")  || sourceKey.contains("15张") ) { 
							columnCount=1070;
						}
						 
						Log.e("中至跑得快", "TOP="+pivotX+",H="+rowCount+","+columnCount);
						
						mainWorker.configure(widthScale, heightScale, columnCount,  rowCount, floatArrayData, 50, 0, 1);
						auxWorker.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth,sizeHeight, sizeDepth, intArrayData, 36, 85, 118, 135, 1);
						
						
						continue;
					}
					final int imagewidth = bitmap.getHeight();
					if (!active) { 
						if (threadStarted) {
							auxWorker.setLandscape(false);
							threadStarted = false;
						}
						if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							 
							// The crop uses the ratios pivotY, pivotX, regionTop and regionLeft
							// set by the layout step. A full queue C means the frame is dropped
							// without cropping.
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,  pivotY,  pivotX,  regionTop,  regionLeft);
							bitmapQueueC.offer(cropped);
							synchronized (bitmapQueueC) {
								bitmapQueueC.notify();
							}
						}
						continue;
					} else if (!ready && active) {
						clearQueues();
						ready = true; 
						Log.e("", "找底牌");
						continue;
					} else if (ready && active) {
						if(bitmapQueueG.size()>0){
							bitmapQueueG.clear();
						}
						// The aux thread is started once per ready phase; it is reset when active
						// turns false.
						if (!threadStarted) {
							auxWorker.setLandscape(true);
							new Thread(auxWorker).start();
							threadStarted = true;
						}
						
						bitmap.copy(bitmap.getConfig(), true);
						// Queue J receives the cropped region and H the full frame. Unlike queue
						// C, neither offer is followed by a notify.
						if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							Bitmap cropped = ocrRecognizer.cropByRatio(bitmap,  pivotY,  pivotX,  regionTop,  regionLeft);
							bitmapQueueJ.offer(cropped);
						}
						if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
							bitmapQueueH.offer(bitmap);
						}
						checkGameOver();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", tagName + "截屏线程 stop");
		}
	}

	public void toggleCapture(boolean on) {
		if (on) {
			// Threads start only if not already alive. Stopping calls resetGame and only clears
			// flags, it does not join the threads.
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else { 
			resetGame();
		}
		mainWorker.setLandscape(on); 
		auxWorker.setLandscape(false);
		ocrWorker.setLandscape(on); // 开始或停止文字识别线程
		// 激活各个工作线程
		if (on) {
			mainWorkerThread = WorkerThreads.startUnlessAlive(mainWorkerThread, mainWorker); // 计算线程
			ocrWorkerThread = WorkerThreads.startUnlessAlive(ocrWorkerThread, ocrWorker); // 文字识别线程
		}
		// Clearing C, H and J on every toggle means that frames from before a stop are never
		// processed after a restart.
		bitmapQueueC.clear(); // 清空待处理的信息
		bitmapQueueH.clear(); // 清空待处理的信息
		bitmapQueueJ.clear(); // 清空待处理的信息
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Ignores repeated landscape events while already running, so toggleCapture is not
			// re-entered.
			if (running) {
				return;
			}
			// 处理横屏
			running=true; 
			Log.e("aaa", "aaa");
		} else {
			// 处理竖屏
			running= false;
			Log.e("aaa", "bbbbb"); 
		}
		toggleCapture(running);
	}

	@Override
	public void onDestroy() {
		// Skips teardown when capture never started.
		if (running) {
			running = false;
			toggleCapture(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initProjection(this.getApplicationContext()); //截屏权限申请
		
		service=this;
		 
		// All three workers must exist before toggleCapture, which dereferences them
		// unconditionally.
		ocrWorker = new OcrThread(this,this);
		mainWorker = new PdkRecognizer(this,this);
		auxWorker = new OutRegionReader(this,this);
		
		int cpuNums = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + cpuNums);
	}

	 
}
