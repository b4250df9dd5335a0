/*
 * Runs screen capture for a landscape-only recognition service: each orientation change starts or
 * stops capturing, which launches the capture loop plus the recognizer and OCR workers and clears
 * the frame queues. The loop grabs a frame every 50 ms. While widthScale or pivotX is zero it only
 * applies the layout and configures both readers. After that, the base-class flags active and
 * ready choose the phase: cropped frames go to bitmapQueueC, then the queues are cleared once,
 * then the out-region reader starts and frames go to bitmapQueueJ and bitmapQueueH until
 * checkGameOver. The loop ends once landscape turns false.
 */
package com.ixtazo.mn.yhp.service.actself.qspdk;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_qspdk_PdkService extends B_PdkJdService {
	private Service service;
	private PdkRecognizer recognizer;
	private OutRegionReader outReader;
	private OcrThread ocrThread;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread ocrRunThread;
	
	
	private volatile boolean landscape = false;
	boolean outReaderStarted = false;

	// Starts or stops the capture loop and the reader threads, then clears the frame queues
	public void setCapturing(boolean start) {
		if (start) {
			// The loop tests only landscape, so callers must set the flag before starting, as
			// onConfigurationChanged does.
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkCaptureLoop(), "ocr");
		}else{
			// No thread is stopped here; the capture loop exits on its own because every caller
			// clears landscape before this call.
			resetGame();
		}
		recognizer.setLandscape(start);
		// The out-region reader is always turned off here; only the capture loop turns it back on,
		// once per ready phase.
		outReader.setLandscape(false);
		ocrThread.setLandscape(start);
		if (start) {
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			ocrRunThread = WorkerThreads.startUnlessAlive(ocrRunThread, ocrThread);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String tag ;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape event returns early, so capturing is never started twice; a
			// non-landscape event always stops it, even when already stopped.
			if (landscape) {
				return;
			}
			landscape = true;
			tag = "aaa";
		}else{
			landscape = false;
			tag = "bbbbb";
		}
		Log.e("aaa", tag);
		setCapturing(landscape);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(getApplicationContext());
		service = this;
		ocrThread = new OcrThread(this,this);
		recognizer = new PdkRecognizer(this, this);
		outReader = new OutRegionReader(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);
	}

	@Override
	public void onDestroy() {
		// Stops capturing only if it is running; clearing the flag first lets the capture loop
		// exit.
		if (landscape) {
			landscape = false;
			setCapturing(false);
		}
		super.onDestroy();
	}


	// Captures frames while in landscape and hands them to the recognition queues
	class PdkCaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while (landscape) {
				try {
					Thread.sleep(50);
					long frameStart = System.currentTimeMillis();
					Bitmap src = captureFrame(684);
					if (src!=null) {
						// A zero widthScale or pivotX means the layout is not applied yet. This frame
						// is used only to apply it and configure both readers, and is not queued.
						if (widthScale==0||pivotX==0) {
							ServiceLayoutHelper2.applyServiceLayout(src, "Child_qspdk_PdkService", "jj", "jj", service);
				    		// A source key naming the fifteen-card variant overrides columnCount
				    		// before the recognizer is configured below.
				    		if (sourceKey.contains("十五张")||sourceKey.contains("15张")) {
								columnCount = 1150;
							}
				    		Log.e("跑得快", "TOP="+pivotX+",H="+rowCount+","+columnCount);
				    		recognizer.configure(widthScale, heightScale,columnCount,rowCount,floatArrayData,55,0,1);
				    		outReader.configure(widthScale, heightScale, regionRight, regionBottom, offsetX, offsetZ, offsetY, sizeWidth,sizeHeight, sizeDepth,intArrayData,38,80,120,140,1);
						}else{
							int height = src.getHeight();
							if (!active) {//准备阶段
								// 截图准备
								if (outReaderStarted) {
									outReader.setLandscape(false);
									outReaderStarted = false;
								}
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {//直接区域识别
									Bitmap cropped = ocrRecognizer.cropByRatio(src, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropped);
									synchronized (bitmapQueueC) {
										bitmapQueueC.notify();
									}
								}
							}else{
								//暂停到找底牌
								if(!ready&&active){
									clearQueues();
									// The flag keeps clearQueues to a single call per round.
									ready = true;
									Log.e("", "找底牌");
								}
								else if(ready&&active){//提牌和看底牌
									if (bitmapQueueG.size()>0) {
										bitmapQueueG.clear();
									}
									if (!outReaderStarted) {//看底牌
										outReader.setLandscape(true);
										// A new thread is started for each ready phase;
										// outReaderStarted keeps it to one start until the round
										// returns to the preparation phase.
										new Thread(outReader).start();
										outReaderStarted = true;
									}
									// The cropped area goes to bitmapQueueJ and the full frame to
									// bitmapQueueH. Neither queue is notified here, unlike the
									// ready queue.
									if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										Bitmap cropped = ocrRecognizer.cropByRatio(src, pivotY, pivotX, regionTop, regionLeft);
										bitmapQueueJ.offer(cropped);
									}
									if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
										bitmapQueueH.offer(src);
									}
									checkGameOver();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("", name + "截屏线程 stop");
		}
	}
}
