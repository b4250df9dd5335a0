/*
 * Drains the four shared bitmap queues, reads card text from each bitmap and passes valid results
 * on through CardRecognizer. The left, right and pop queues are the ones CardRegionThread fills.
 * The constructor picks a recognition model name and crop sizes from the context's simple name.
 * Every 35 ms while running is true, run takes at most one bitmap from each queue, recognises it,
 * removes it and recycles it. setLandscape(true) must be called before run starts.
 */
package com.ixtazo.mn.yhp.recognition2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr11.CardRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.ocr7.CardTextRecognizer2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

public class OcrThread implements Runnable {

	/**
	 * The same static queue objects CardRegionThread uses; run locks each one while it works on
	 * its head.
	 */
	private static java.util.Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
	private static java.util.Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static java.util.Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static java.util.Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	private String threadName = "图片识别线程";
	private CardTextRecognizer2 recognizer = null;
	private String childName = "";
	private boolean running = false;
	private int deviceType = 0;

	/**
	 * Defaults for the crop size, scale and modes passed to the recognizer; the constructor
	 * overrides some of them per profile.
	 */
	private int cropWidth = 160;
	private int cropHeight = 160;// 裁剪高度
	private double scaleFactor = 4.0;
	private int ocrMode = 1;
	private int ocrFlag = 1;
	private int cropTop = 30;// 裁剪开始y坐标
	private double threshold = 0.85;
	private double screenScale = 0.0;

	private int offset = 0;
	private int cropStart = 35;// 裁剪开始坐标
	private int zeroOffset = 0;

	private CardRecognizer ocrSender;
	private Service service;

	public OcrThread(Context context, Service service) {
		this.childName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		String ocrName = "djl_new_jj";
		// Only the first name fragment that matches sets its values; an exception while building
		// the recognizers is printed and may leave recognizer or ocrSender null.
		try {
			if (childName.contains("Child_Qmnmgmj_")) {
				ocrMode = 2;
				ocrName = "djl_new_zjyxdt";
			} else if (childName.contains("Child_Zhongzhi_DdzEr")) {
				ocrName = "djl_new_zhongzhi_jiujiang";
			} else if (childName.contains("Child_TyDdzWx_")) {
				scaleFactor = 2.0;
				ocrName = "djl_new_wx";
			} else if (childName.contains("Child_Kele_")) {
				cropHeight = 140;
				cropWidth = 150;
			} else if (childName.contains("Child_GgDdzWx_")) {
				cropWidth = 150;
				cropHeight = 150;
			} else if (childName.contains("Child_Laijj_")) {
				cropWidth = 90;
				cropHeight = 90;
				ocrFlag = 2;
				scaleFactor = 2.0;
				ocrName = "djl_new_laijiju";
			} else if (childName.contains("Child_Qlmj_")) {
				scaleFactor = 3.0;
			} else if (childName.contains("Child_Xmscmj_")) {
				cropWidth = 200;
				cropHeight = 170;
				ocrMode = 2;
				ocrName = "djl_xmscmj";
			} else if (childName.contains("Child_Xdqp")) {
				cropHeight = 150;
				cropWidth = 150;
				scaleFactor = 3.0;
				ocrMode = 1;
				ocrName = "djl_xdqp";
			}

			this.recognizer = new CardTextRecognizer2(ocrName, context);
			ocrSender = new com.ixtazo.mn.yhp.ocr11.CardRecognizer(context, service);
			this.deviceType = PhoneTypeUtil.getPhoneType(context);
			Log.e(threadName, "当前手机为=" + deviceType + ",biny=" + cropHeight + ",ocr=" + ocrName + "," + this.childName + ","+cropTop);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 按图片宽度选择裁剪宽度
	private int chooseCutWidth(int ow) {
		// Only Child_BfedyDdzService varies the width: a width above zeroOffset gives 140,
		// otherwise 180, so with zeroOffset at 0 any positive width gives 140.
		int wz = cropWidth;
		if (this.childName.contains("Child_BfedyDdzService")) {
			if (ow > this.zeroOffset) {
				wz = 140;
			} else {
				wz = 180;
			}
		}
		return wz;
	}

	private void recognizeSelf(Bitmap bitmap) {
		Boolean good = false;
		if (bitmap != null) {
			// The hand is read with cropHeight, cropStart and the profile's scale and mode; only a
			// text of 16 or 20 characters that CardCodes accepts is sent as "self", and any other
			// text is dropped.
			String cardText = recognizer.recognizeSpecialText(bitmap, "sp",
					cropHeight, cropStart, 20, 3, scaleFactor, ocrMode, offset);
			if ((cardText.length() == 16 || cardText.length() == 20)) {
				if (CardCodes.isValidSequence(cardText)) {
					good = true;
				}
			}
			if (good) {
				// 保留正确的ocr，丢弃错误的
				this.ocrSender.dispatchResult("self", cardText);
			}
		}
	}

	private void recognizeSide(Bitmap bitmap, String position) {
		String cardText = recognizer.recognizeText(bitmap, position,
				chooseCutWidth(bitmap.getWidth()), this.cropTop, 20, 0, scaleFactor, ocrFlag);
		// Texts of 1 to 20 characters that CardCodes accepts are sent on. For a bitmap narrower
		// than 50 times MyApp.scale, a text holding both D and B becomes "E"; with scale 2 that
		// applies below 100 pixels.
		if (cardText.length() > 0 && cardText.length() < 21) {
			if (CardCodes.isValidSequence(cardText)) {
				
				if (bitmap.getWidth() < MyApp.scale * 50) {
					if (cardText.contains("D") && cardText.contains("B")) {
						cardText = "E";
					}
				}
				boolean good = cardText.length() < 21;
				if (good) {
					// A positive device type sends through forwardData, any other through
					// dispatchData.
					if (deviceType > 0) {
						this.ocrSender.forwardData(position, cardText);
					} else {
						this.ocrSender.dispatchData(position, cardText);
					}
				}
			}
		}
	}

	public void setLandscape(boolean isLandscape) {
		this.running = isLandscape;
		Log.e(threadName, "isLandscape=" + isLandscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName(
				"RDeals_" + String.valueOf(Thread.currentThread().getId()));
		// 识别牌的信息
		try {
			// Each pass handles at most one bitmap per queue, in the order self, left, right, pop.
			// The recognition calls have no try of their own, so an exception there ends the loop
			// and leaves that bitmap at the head of its queue.
			while (running) {
				System.currentTimeMillis();
				Thread.sleep(35);
				
				if (screenScale == 0.0) {
					screenScale = MyApp.scale;
				}

				// 识别玩家手牌
				if (selfQueue.size() > 0) {
					synchronized (selfQueue) {
						if (selfQueue.size() > 0) {
							Bitmap bitmap = selfQueue.peek();
							
							// Hand bitmaps 500 pixels wide or less are removed and recycled
							// without recognition.
							if (bitmap.getWidth() > 500) {
								//区分手牌
								recognizeSelf(bitmap);
							}
							selfQueue.poll();
							this.ocrSender.recycleBitmap(bitmap);
						}
					}
				}

				// 识别左侧
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							Bitmap bitmap = leftQueue.peek();
							recognizeSide(bitmap, "left");
							leftQueue.poll();
							this.ocrSender.recycleBitmap(bitmap);
						}
					}
				}

				// 识别右侧
				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							Bitmap bitmap = rightQueue.peek();
							recognizeSide(bitmap, "right");
							rightQueue.poll();
							this.ocrSender.recycleBitmap(bitmap);
						}
					}
				}

				// 识别出牌
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							Bitmap bitmap = popQueue.peek();
							recognizeSide(bitmap, "pop");
							popQueue.poll();
							this.ocrSender.recycleBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("ThreadOcr：" + ex);
			ex.printStackTrace();
		}
	}

}
