/*
 * Recognizes card images on a worker loop: every 35 ms, while `running` is true, it checks four
 * shared bitmap queues. One queue holds the player's own hand and the other three hold the left,
 * right and pop played-card regions. Each bitmap is handled while its queue is locked: it is
 * peeked, recognized, then polled and recycled through `cardSender`, so it stays at the head until
 * recognition ends. Text that passes `CardCodes.isValidSequence` and a length check goes to
 * `cardSender`. `setLandscape(true)` must be called before `run`, or the loop exits at once. The
 * constructor picks the OCR model and thresholds from the context's simple name.
 */
package com.ixtazo.mn.yhp.ocr.thread4;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {

	/**
	 * The queues are static references taken from `BitmapQueues`, so every instance polls the same
	 * queues that `OutReadThread` fills.
	 */
	private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;

	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;

	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private String threadTag = "无王识别线程";

	private TemplateMatcher textRecognizer;
	private OcrEngine ocrEngine = null;

	private PdkServiceBridge cardSender;

	private String gameTag = "";

	private boolean running = false;

	private int phoneType = 0;
	private int ocrThreshold = 160;
	private int binThreshold = 160;

	private double scale = 2.0;
	private int modeFlag = 1;
	private int blockSize = 43;
	private double matchRatio = 0.85;
	private Service service;
	private double screenScale = 0;
	private int offsetX = 0;
	private int idleDelay = 35;
	private int offsetY = 0;
	private BitmapEdgeScanner imageCropper = new BitmapEdgeScanner();

	public OcrThread(Context context, Service service) {
		textRecognizer = new TemplateMatcher(context);
		gameTag = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		// This default model is replaced only when the name contains "Child_Xlhnphz_", which also
		// sets `modeFlag` to 2 and `binThreshold` to 150.
		String model = "djl_new_jj";
		try {
			if (gameTag.contains("Child_Xlhnphz_")) {
				modeFlag = 2;
				binThreshold = 150;
				model = "djl_new_zjyxdt";
			} else if (gameTag.contains("Child_Wl_")) {
				binThreshold = 155;
				ocrThreshold = 155;
			}

			ocrEngine = new OcrEngine(model, context);
			cardSender = new PdkServiceBridge(context, service);
			phoneType = PhoneTypeUtil.getPhoneType(context);
			Log.e(threadTag, "当前手机为=" + phoneType + ",biny=" + binThreshold + ","
					+ "ocr=" + model + "," + gameTag + "," + blockSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void recognizeHand(Bitmap bitmap) {
		if (bitmap != null) {
			// The hand is read with `binThreshold` under the "sp" position, while played regions
			// use `ocrThreshold`.
			String text = ocrEngine.recognize(bitmap, "sp", binThreshold, 0, 0);
			boolean valid = CardCodes.isValidSequence(text);
			// Only valid strings of length 13, 15 or 16 are sent; any other result is just logged.
			if (valid && (text.length() == 15 || text.length() == 16
					|| text.length() == 13)) {
				cardSender.sendPdkResult("self", text);
				Log.e("手牌传递2", "result=" + text);
			}
			Log.e("手牌传递3", "result=" + text);
		}
	}

	/**
	 * 出牌具体识别
	 * 
	 * @param bitmap
	 * @param position
	 */
	private void recognizeRegion(Bitmap bitmap, String position) {
		double w = MyApp.scale;
		String text = "";
		String text2 = "";
		double w180 = 180 * w;
		double h70 = 70 * w;
		Bitmap bit = bitmap;
		// With scale 2, a region narrower than 360 px and taller than 140 px has its bottom 80 px
		// cut before OCR. The template matcher still sees the full bitmap, and its text is
		// appended to the OCR text.
		if (bitmap.getWidth() < w180 && bitmap.getHeight() > h70) {

			int h40 = (int) (40 * w);
			bit = imageCropper.cropRect(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight() - h40);
			text2 = textRecognizer.matchTemplates(bitmap, "");
		}

		text = ocrEngine.recognize(bit, position, ocrThreshold,
				0, offsetY);
		// The result must be 1 to 16 characters long; the inner length test repeats this bound.
		if (text.length() > 0 && text.length() < 17) {
			boolean loorf = CardCodes.isValidSequence(text);
			if (loorf) {
				loorf = text.length() < 17;
				if (loorf) {
					text = text + text2;
					// A positive phone type routes the result through `forwardPlay`; zero or
					// negative uses `dispatchPlay`.
					if (phoneType > 0) {
						cardSender.forwardPlay(position, text);
					} else {
						cardSender.dispatchPlay(position, text);
					}
				}
			}
		}
	}

	/**
	 * 设置是否在游戏
	 * 
	 * @param isLandscape
	 */
	public void setLandscape(boolean isLandscape) {
		// `run` reads this flag once per pass, so setting it to false ends the loop after the
		// current pass.
		running = isLandscape;
		Log.e(threadTag, "isLandscape=" + isLandscape);
	}

	@Override
	public void run() {

		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

		try {

			while (running) {
				long start3 = System.currentTimeMillis();

				Thread.sleep(35);
				// `MyApp.scale` is copied on each pass until a nonzero value is seen, then kept.
				if (screenScale == 0) {
					screenScale = MyApp.scale;
				}

				// The size check outside the lock skips empty queues cheaply; it is repeated
				// inside the lock because the queue can change in between.
				if (handQueue.size() > 0) {
					synchronized (handQueue) {
						if (handQueue.size() > 0) {
							Bitmap bitmap = handQueue.peek();
							// Hand bitmaps 500 px wide or narrower are not recognized, but they
							// are still removed and recycled.
							if (bitmap.getWidth() > 500) {
								recognizeHand(bitmap);
							}
							handQueue.poll();
							cardSender.recycleBitmap(bitmap);
						}
					}
				}
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							Bitmap bitmap = leftQueue.peek();
							recognizeRegion(bitmap, "left");
							leftQueue.poll();
							cardSender.recycleBitmap(bitmap);
						}
					}
				}
				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							Bitmap bitmap = rightQueue.peek();
							recognizeRegion(bitmap, "right");
							rightQueue.poll();
							cardSender.recycleBitmap(bitmap);
						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							Bitmap bitmap = popQueue.peek();
							recognizeRegion(bitmap, "pop");
							popQueue.poll();
							cardSender.recycleBitmap(bitmap);
						}
					}
				}

			}
		} catch (Exception e) {
			System.out.println("ThreadOcr：" + e);
			e.printStackTrace();
		}
	}

}
