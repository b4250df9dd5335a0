/*
 * Polls five shared bitmap queues in a loop, recognises card text in each image with a
 * template-based recognizer and passes accepted strings to a GameOcrBridge. The constructor picks
 * recognition sizes, a threshold and a template set from the service name. Self images go through
 * recognizeSelf, left, right and pop images through recognizeSide, and fp images through
 * recognizeFp. Each bitmap is peeked, processed, then polled and recycled while its queue's lock
 * is held, so producers must synchronize on the same queue objects. The loop only runs while
 * running is true, and only setLandscape sets it, so setLandscape(true) must come before run.
 */
package com.ixtazo.mn.yhp.outreader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.aclay.helper.RuleValidator;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr7.TextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
	private String logTag = "图片识别线程";
	private TextRecognizer engine = null;
	private String serviceName = "";
	/**
	 * Read at the top of every loop pass. Setting it false stops the loop after the current pass.
	 */
	private boolean running = false;
	private BitmapEdgeScanner segmenter = new BitmapEdgeScanner();

	private GameOcrBridge bridge;

	private Service service;

	private int deviceType = 0;

	/**
	 * Recognition parameters. The constructor may override ocrWidth, binnaryLevel and
	 * ocrMaxHeight; the others keep these values.
	 */
	private int ocrWidth = 160;
	private int binnaryLevel = 160;

	private double sharpen = 4.0;
	private int removeEdge = 1;
	private int ocrModel = 1;
	private int ocrMaxHeight = 30;
	private double sameLevel = 0.85;
	private double sampleSize = 0.0;
	private int blankIntervalThis = 0;
	private int blankIntervalSpace = 35;

	/**
	 * Never changed from 0 here, so in chooseWidth any positive strip width selects 140.
	 */
	private int widthLimit = 0;

	/**
	 * Static references to the shared queues, so every instance drains the same bitmaps.
	 */
	private static Queue<Bitmap> selfBitmaps = BitmapQueues.selfQueue;
	private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popBitmaps = BitmapQueues.popQueue;
	private static Queue<Bitmap> fpBitmaps = BitmapQueues.fpCardQueue;

	public OcrThread(Context c, Service s) {
		serviceName = ServiceStopper2.getContextSimpleName(c);
		service = s;
		String templatPath = "djl_new_jj";
		try {
			// The contains checks run in order. "Child_Wlddz_Gdy" covers the GdyService, GdySir
			// and GdyWu variants, and "Child_Bfgdywx_Gdy" covers both Bfgdywx services.
			// Child_JJ_GdyService matches none, so it keeps the defaults and "djl_new_jj".
			if (serviceName.contains("Child_Wlddz_Gdy")) {
				ocrMaxHeight = 35;
				ocrWidth = 145;
			} else if (serviceName.contains("Child_Bfgdywx_Gdy")) {
				ocrMaxHeight = 24;
				binnaryLevel = 170;
				ocrWidth = 190;
			} else if (serviceName.contains("Child_GdyService")) {
				ocrMaxHeight = 28;
				binnaryLevel = 170;
				ocrWidth = 160;
				templatPath = "djl_jj_gdy";
			}

			engine = new TextRecognizer(templatPath, c);
			bridge = new GameOcrBridge(c, s);
			deviceType = PhoneTypeUtil.getPhoneType(c);
			Log.e(logTag, "当前手机为=" + deviceType + ",biny=" + binnaryLevel + ",ocr="
					+ templatPath + "," + serviceName + "," + ocrMaxHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a name containing Child_BfedyDdzService changes the width: 140 if the strip is wider
	 * than widthLimit, otherwise 180.
	 */
	private int chooseWidth(int addWidth) {
		int targetWidth = this.ocrWidth;
		if (serviceName.contains("Child_BfedyDdzService")) {
			if (addWidth > widthLimit) {
				targetWidth = 140;
			} else {
				targetWidth = 180;
			}
		}

		return targetWidth;
	}

	/**
	 * Only 5 or 6 character strings that pass CardCodes.isValidSequence are forwarded; everything
	 * else is discarded.
	 */
	private void recognizeSelf(Bitmap path) {
		Boolean handler = false;
		if (path != null) {
			String value = "";
			value = engine.recognizeSpecialText(path, "sp", this.binnaryLevel,
					this.blankIntervalSpace, 20, 3, this.sharpen,
					this.removeEdge, this.blankIntervalThis);
			if ((value.length() == 5 || value.length() == 6)
					&& CardCodes.isValidSequence(value)) {
				handler = true;
			}
			if (handler) {
				bridge.sendResult("self", value);
			}
		}
	}

	/**
	 * The bitmap is not recycled here. run does that after this returns.
	 */
	private void recognizeSide(Bitmap value, String threadName) {
		// 1-based slot that is replaced with "E" further down, 0 for none
		int index = 0;
		Bitmap said = value;
		// Tall images (over 80*scale) carry extra rows below the card row. When the bridge reports
		// a count above 0, a bottom-left colour edge picks a 1-based slot 45*scale wide. For
		// example, with scale 1 and edge 100, i=3, since 100 > 90 and 100 <= 135. An edge beyond
		// 450*scale leaves index 0. The image is then cropped to its top 52*scale rows.
		if (this.serviceName.contains("Child_Wlddz_GdyService")) {
			if (value.getHeight() > (80 * MyApp.scale)) {
				if (bridge.getRemaining() > 0) {
					int edge = this.segmenter.findBottomLeftEdge(value, 13532440, 1);
					if (edge > 0) {
						for (int i = 1; i <= 10; i++) {
							if (edge <= (45 * MyApp.scale * i)) {
								index = i;
								break;
							}
						}
					}
				}

				said = segmenter.cropRect(value, 0, 0, value.getWidth() - 2,
						(int) (52 * MyApp.scale));

			} else {
				index = 0;
			}
		} else if (this.serviceName.contains("Child_Wlddz_GdySirService")) {
			if (value.getHeight() > (80 * MyApp.scale)) {
				if (bridge.getRemaining() > 0) {
					int edge = this.segmenter.findBottomLeftEdge(value, 13532440, 1);
					if (edge > 0) {
						for (int i = 1; i <= 10; i++) {
							if (edge <= (45 * MyApp.scale * i)) {
								index = i;
								break;
							}
						}
					}
				}

				said = segmenter.cropRect(value, 0, 0, value.getWidth() - 2,
						(int) (52 * MyApp.scale));

			} else {
				index = 0;
			}
		}
		String s = engine.recognizeText(said, threadName,
				this.chooseWidth(said.getWidth()), this.ocrMaxHeight, 20, 0,
				this.sharpen, this.ocrModel);
		// Despite its name, this holds the strip width, which is used as the card count bound.
		int height = said.getWidth();

		// Accepts 1 to 20 characters that also pass CardCodes.isValidSequence.
		if (s.length() > 0 && s.length() < 21 && CardCodes.isValidSequence(s)) {
			Boolean isHandle = true;
			String ss = s;
			int ns = s.length();
			// how many cards fit into the strip width
			int ocrsss = (int) (height / (ocrMaxHeight * MyApp.scale));

			if (ns > ocrsss) {
				isHandle = false;
			}

			boolean hgt = true;
			// For the two Bfgdywx services, exactly one empty slot means a card the recognizer
			// missed. With 5 slots and "3456", a positive bridge count gives "E3456" and skips
			// validateRepeatedE; a count of 0 discards the result.
			if ((serviceName.contains("Child_Bfgdywx_GdyService") || serviceName.contains("Child_Bfgdywx_Gdy22Service"))
					&& ocrsss > ss.length() && ocrsss - ss.length() == 1) {
				if(bridge.getRemaining()>0){
					ss = "E" + ss;
					hgt = false;
				}else{
					isHandle = false;
					hgt = true;
				}
			}


			Log.e("猜测牌值=" + ss,
					"实际=" + ss.length() + "，" + said.getWidth() + "，"
							+ (ocrMaxHeight * MyApp.scale) + "，" + ocrsss);

			if (isHandle) {
				if (hgt) {
					ss = RuleValidator.validateRepeatedE(ss);
				}
				if (!ss.isEmpty()) {
					// Replaces the character at the detected slot. Index 3 turns "34567" into
					// "34E67". An index past the end leaves the string unchanged.
					if (index > 0 && index <= ss.length()) {
						StringBuilder toBuilder = new StringBuilder(ss);
						toBuilder.replace(index - 1, index, "E");
						ss = toBuilder.toString();
					}
				}

				// A lone "E" carries no recognised card, so it is dropped.
				if (ss.length() == 1 && ss.contains("E"))
					ss = "";
				if (ss.length() > 0) {
					if (deviceType > 0) {
						bridge.sendForward(threadName, ss);
					} else {
						bridge.sendSecond(threadName, ss);
					}

				}
			}
		}
	}

	/**
	 * Any non-empty result is sent as a choice under the "self" label, with no sequence
	 * validation.
	 */
	private void recognizeFp(Bitmap path) {
		if (path != null) {
			String value = "";
			value = engine.recognizeFp(path, "spfp", this.binnaryLevel,
					this.blankIntervalSpace, 20, 3, this.sharpen,
					this.removeEdge, this.blankIntervalThis);
			if (value.length() > 0) {
				bridge.sendChoice("self", value);
			}
		}
	}


	public void setLandscape(boolean islandscape) {
		this.running = islandscape;
		Log.e(logTag, "isLandscape=" + islandscape);
	}

	@Override
	public void run() {
		// Each thread that runs this is renamed with its own id.
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			while (this.running) {
				System.currentTimeMillis();
				Thread.sleep(35);

				// sampleSize is filled once from MyApp.scale, on the first pass.
				if (this.sampleSize == 0.0) {
					this.sampleSize = MyApp.scale;
				}
				if (selfBitmaps.size() > 0) {
					// Size is checked again inside the lock because another thread may have
					// drained the queue in between. Peek keeps the bitmap queued while it is
					// recognised; poll and recycle follow only afterwards.
					synchronized (selfBitmaps) {
						if (selfBitmaps.size() > 0) {
							Bitmap value = selfBitmaps.peek();
							// Self images must be between 240 and 820 pixels wide, both exclusive.
							// Others are still polled and recycled, but never recognised.
							if(value.getWidth()>240&&value.getWidth()<820){
								recognizeSelf(value);
							}
							selfBitmaps.poll();
							bridge.recycleBitmap(value);
						}
					}
				}
				if (leftBitmaps.size() > 0) {
					synchronized (leftBitmaps) {
						if (leftBitmaps.size() > 0) {
							Bitmap value = leftBitmaps.peek();
							recognizeSide(value, "left");
							leftBitmaps.poll();
							bridge.recycleBitmap(value);
						}
					}
				}
				if (rightBitmaps.size() > 0) {
					synchronized (rightBitmaps) {
						if (rightBitmaps.size() > 0) {
							Bitmap value = rightBitmaps.peek();
							recognizeSide(value, "right");
							rightBitmaps.poll();
							bridge.recycleBitmap(value);
						}
					}
				}
				if (popBitmaps.size() > 0) {
					synchronized (popBitmaps) {
						if (popBitmaps.size() > 0) {
							Bitmap value = popBitmaps.peek();
							// For the Bfgdywx services, pop images are labelled "left", so
							// downstream they look like left-side cards.
							recognizeSide(value,
									(serviceName.contains("Child_Bfgdywx_GdyService") || serviceName.contains("Child_Bfgdywx_Gdy22Service"))
											? "left" : "pop");
							popBitmaps.poll();
							bridge.recycleBitmap(value);
						}
					}
				}
				if (fpBitmaps.size() > 0) {
					synchronized (fpBitmaps) {
						if (fpBitmaps.size() > 0) {
							Bitmap value = fpBitmaps.peek();
							recognizeFp(value);
							fpBitmaps.poll();
							bridge.recycleBitmap(value);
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
