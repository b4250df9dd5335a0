/*
 * Runs a screen-capture pipeline while the device is in landscape. A capture loop grabs a frame
 * every 55 ms, crops regions and feeds bounded bitmap queues inherited from B_DdzJdService, which
 * a DdzRecognizer, an ImageOcrThread and an OutCardReader consume. Orientation changes drive
 * everything through setLandscape, which starts the workers or resets them. The loop first
 * calibrates the layout and then follows the inherited active and ready flags, starting the reader
 * thread only once ready is reached.
 */
package com.ixtazo.mn.yhp.service.acttl.wx.bfddz;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.aclay.B_DdzJdService;
import com.ixtazo.mn.ocr5.DdzRecognizer;
import com.ixtazo.mn.yhp.cut.OutCardReader;
import com.ixtazo.mn.yhp.readout.ImageOcrThread;
import com.ixtazo.mn.yhp.layout.ScreenAdapter;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.util.WorkerThreads;

public class Child_WxBfDdz_Ddz2Service extends B_DdzJdService
{

	/**
	 * True once the OutCardReader thread has been launched; the capture loop clears it when active
	 * drops, so the next ready phase starts a new reader thread.
	 */
	boolean readerStarted = false;
	private OutCardReader outCardReader;
	private DdzRecognizer recognizer;
	private ImageOcrThread imageOcrThread;
	/**
	 * The capture thread's loop condition, hence volatile; clearing it ends the loop after its
	 * current pass.
	 */
	private volatile boolean landscape = false;
	private Service service;
	private Thread captureThread;
	private Thread recognizerThread;
	private Thread imageOcrWorker;

	class CaptureLoop implements Runnable
	{

		@Override
		public void run()
		{
			String name = Thread.currentThread().getName();
			while (landscape)
			{

				try
				{
					Thread.sleep(55);

					long l = System.currentTimeMillis();
					Bitmap captureFrame = captureFrame(720);

					if (captureFrame != null)
					{
						// A zero widthScale or pivotX means the layout is not calibrated yet, so
						// the else branch calibrates on this frame instead of cropping.
						if (widthScale != 0D && pivotX != 0)
						{
							if (!active)
							{
								if (readerStarted)
								{
									outCardReader.setLandscape(false);
									readerStarted = false;
								}

								// Each queue is capped at MAX_QUEUE_SIZE; when it is full the crop
								// is skipped, so the capture thread never blocks.
								if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE)
								{
									Bitmap cropRegion = ocrRecognizer.cropByRatio(captureFrame, pivotY, pivotX, regionTop, regionLeft);
									bitmapQueueC.offer(cropRegion);
									// notify must run while holding the queue's monitor, or it
									// throws IllegalMonitorStateException; it wakes one consumer
									// waiting on this queue.
									synchronized (bitmapQueueC)
									{
										bitmapQueueC.notify();
									}
								}

								continue;
							}

							// Until ready, queues are cleared and only the area given by
							// floatArrayData[0..3] goes to queue G on each pass.
							if (!ready)
							{
								//==未就绪,检测底牌区域
								clearQueues();

								if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE)
								{
									Bitmap cropRegion = ocrRecognizer.cropByRatio(captureFrame,
											floatArrayData[0], floatArrayData[1]
											, floatArrayData[2], floatArrayData[3]);

									bitmapQueueG.offer(cropRegion);
									synchronized (bitmapQueueG)
									{
										bitmapQueueG.notify();
									}
								}
								Log.e("", "找底牌");
								continue;
							}

							if (bitmapQueueG.size() > 0)
								bitmapQueueG.clear();

							if (!readerStarted)
							{
								outCardReader.setLandscape(true);
								new Thread(outCardReader).start();
								readerStarted = true;
							}

							if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE)
							{
								Bitmap cropRegion = ocrRecognizer.cropByRatio(captureFrame, pivotY, pivotX, regionTop, regionLeft);
								bitmapQueueJ.offer(cropRegion);
								synchronized (bitmapQueueJ)
								{
									bitmapQueueJ.notify();
								}
							}

							if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE)
							{
								bitmapQueueH.offer(captureFrame);
								synchronized (bitmapQueueH)
								{
									bitmapQueueH.notify();
								}
							}

							checkEndOfRound();
						} else
						{
							//==未初始化,启动初始化
							ScreenAdapter.applyLayout(captureFrame, "Child_WxBfDdz_Ddz2Service", "jj", "jj", service);

							// The recognizer and reader are configured from the inherited layout
							// fields; this repeats on every frame until widthScale and pivotX
							// become nonzero.
							recognizer.configure(widthScale, heightScale, columnCount, rowCount, floatArrayData, 65, 1, 1);
							outCardReader.configure(widthScale, heightScale, regionRight, regionBottom
									, offsetX, sizeWidth, sizeHeight
									, offsetY, offsetZ, sizeDepth,
									intArrayData, 37, 76, 105, 130, 0);

						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * The parameter shadows the field, so the capture loop stops only when the field is false,
	 * which onConfigurationChanged and onDestroy set before calling. The reader is always switched
	 * off here; only the capture loop turns it on. Queues C, H and J are emptied on every call,
	 * but G is not.
	 */
	public void setLandscape(boolean landscape)
	{
		if (landscape)
		{
			captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
		} else
		{
			reset();
		}

		recognizer.setLandscape(landscape);
		outCardReader.setLandscape(false);
		imageOcrThread.setLandscape(landscape);

		if (landscape)
		{
			recognizerThread = WorkerThreads.startUnlessAlive(recognizerThread, recognizer);
			imageOcrWorker = WorkerThreads.startUnlessAlive(imageOcrWorker, imageOcrThread);
		}

		bitmapQueueC.clear();
		bitmapQueueH.clear();
		bitmapQueueJ.clear();
	}

	/**
	 * A landscape event while already landscape returns early, so the workers are not restarted;
	 * any other orientation clears the field and tears down, even if it was already false.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		String str = "bbbbb";
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			str = "aaa";
			if (landscape)
			{
				return;
			}
			landscape = true;
		} else
			landscape = false;
		Log.e("aaa", str);
		setLandscape(landscape);
	}

	@Override
	public void onCreate()
	{

		super.onCreate();

		initProjection(getApplicationContext());

		service = this;

		imageOcrThread = new ImageOcrThread(this, this);
		recognizer = new DdzRecognizer(this, this);
		outCardReader = new OutCardReader(this, this);
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors max==" + availableProcessors);

	}

	/**
	 * Tears down only if running, clearing the field first so the capture loop exits.
	 */
	@Override
	public void onDestroy()
	{
		if (landscape) {
			landscape = false;
			setLandscape(false);
		}
		super.onDestroy();
	}

}
