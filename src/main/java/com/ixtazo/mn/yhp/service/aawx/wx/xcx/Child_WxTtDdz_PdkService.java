package com.ixtazo.mn.yhp.service.aawx.wx.xcx;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_PdkJdService;
import com.ixtazo.mn.yhp.screen.ServiceLayoutHelper2;
import com.ixtazo.mn.ocr.thread.OcrThread;
import com.ixtazo.mn.ocr.thread.PdkRecognizer;
import com.ixtazo.mn.ocr.thread.OutRegionReader;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WxTtDdz_PdkService extends B_PdkJdService {
	private Service service;
	private OutRegionReader tableTask;
	private PdkRecognizer analyzeTask;
	private OcrThread captureTask;
	private volatile boolean ocrActive = false;
	private Thread captureThread;
	private Thread analyzeTaskThread;
	private Thread captureTaskThread;

	public void setCapturing(boolean capturing) {
		if (capturing) {
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new PdkCaptureLoop(), "ocr");
		} else {
			resetGame();
		}
		analyzeTask.setLandscape(capturing);
		tableTask.setLandscape(false);
		captureTask.setLandscape(capturing);
		if (capturing) {
			analyzeTaskThread = WorkerThreads.startUnlessAlive(analyzeTaskThread, analyzeTask);
			captureTaskThread = WorkerThreads.startUnlessAlive(captureTaskThread, captureTask);
		}
		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String msg;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			msg = "aaa";
			if (ocrActive) {
				return;
			}
			ocrActive = true;
		} else {
			msg = "bbbbb";
			ocrActive = false;
		}
		Log.e("aaa", msg);

		setCapturing(ocrActive);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		initProjection(this.getApplicationContext());

		service = this;
		captureTask = new OcrThread(this, this);
		analyzeTask = new PdkRecognizer(this, this);
		tableTask = new OutRegionReader(this, this);
		int cores = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + cores);

	}

	@Override
	public void onDestroy() {
		if (ocrActive) {
			ocrActive = false;
			setCapturing(false);
		}
		super.onDestroy();
	}

	boolean taskStarted = false;

	class PdkCaptureLoop implements Runnable {
		@Override
		public void run() {
			String name = Thread.currentThread().getName();
			while (ocrActive) {
				try {
					Thread.sleep(50);
					long start = System.currentTimeMillis();
					Bitmap originalImage = captureFrame(684);
					if (originalImage != null) {
						// 布局尚未确定时先根据截图计算
						if (widthScale == 0.0 || pivotX == 0.0f) {
							ServiceLayoutHelper2.applyServiceLayout(
									originalImage,
									"Child_WxTtDdz_PdkService", "jj", "jj",
									service);
							if (widthScale == heightScale) {

							} else {
								int width = originalImage.getWidth();
								int height = originalImage.getHeight();
							}
							// 调整用的
							if (sourceKey.contains("十五张")
									|| sourceKey.contains("15张")) {
								columnCount = 930;
							}
							Log.e("中至跑得快", "TOP=" + pivotX + ",H="
									+ rowCount + "," + columnCount);
							analyzeTask
									.configure(
											widthScale,
											heightScale,
											columnCount,
											rowCount,
											floatArrayData,
											50,
											0,
											1);
							tableTask
									.configure(
											widthScale,
											heightScale,
											regionRight,
											regionBottom,
											offsetX,
											sizeWidth,
											sizeHeight,
											offsetY,
											offsetZ,
											sizeDepth,
											intArrayData,
											48,
											70,
											100,
											120,
											1);
							continue;
						}

						originalImage.getHeight();

						if (!active) {

							if (taskStarted) {
								tableTask.setLandscape(false);
								taskStarted = false;
							}

							if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap croppedImage = ocrRecognizer.cropByRatio(
										originalImage, pivotY, pivotX, regionLeft,
										regionLeft);
								bitmapQueueC.offer(croppedImage);
								synchronized (bitmapQueueC) {
									bitmapQueueC.notify();
								}
							}
							continue;
						}

						if (!ready && active) {
							// Step 3:清理缓存
							clearQueues();
							ready = true;
							Log.e("", "找底牌");
							continue;
						}

						if (ready && active) {
							if (bitmapQueueG.size() > 0) {
								bitmapQueueG.clear();
							}
							if (!taskStarted) {
								tableTask.setLandscape(true);
								new Thread(tableTask).start();
								taskStarted = true;
							}

							originalImage.copy(originalImage.getConfig(), true);

							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								Bitmap croppedImage = ocrRecognizer
										.cropByRatio(originalImage, pivotY, pivotX,
												regionLeft, regionLeft);
								bitmapQueueJ.offer(croppedImage);
							}

							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
								bitmapQueueH.offer(originalImage);
							}

							// 验证是否结束
							checkGameOver();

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
