/*
 * Runs OCR on the card images queued by the capture threads and sends valid results through
 * OcrServiceDispatcher. Each loop pass takes at most one bitmap from each of selfQueue, leftQueue,
 * rightQueue and popQueue, always holding that queue's lock. It processes the bitmap, then removes
 * and recycles it. Hand images go through recognizeWide, with length rules that depend on the
 * service. Played-card images go through recognizeSegment, and a suit code from template matching
 * may be appended. The constructor picks the asset folder and OCR data from the service name.
 */
package com.ixtazo.mn.yhp.ocr.recognize2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.ocr.card.image.CardTextRecognizer;
import com.ixtazo.mn.yhp.readout.OcrServiceDispatcher;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.Queue;

import org.opencv.core.Mat;

public class OcrRecognizer implements Runnable {
	private static Queue<Bitmap> self = BitmapQueues.selfQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	/**
	 * Static, so every instance uses the prefix set by the most recently constructed one.
	 */
	private static String server = "jj/";
	private String TAG = "图片识别线程";
	private CardTextRecognizer ocr = null;
	private String serviceName = "";
	private boolean isLandscape = false;
	private OcrServiceDispatcher msgUtil;
	private BitmapEdgeScanner cropper = new BitmapEdgeScanner();
	private int isMha = 0;
	private int scx = 160;
	private int cj = 160;
	private double hutsg = 4;
	private int image_alpha = 1;
	private int brightness = 1;
	private int dl = 30;
	private double min_distance = 0.85;
	private double js = 0;
	private int floor_level = 0;
	private int fg = 35;
	private int sleep = 0;
	private Service sView;
	private Context context;

	private Mat mh = null;
	private Mat fk = null;
	private Mat ht = null;
	private Mat rt = null;
	private Mat lai = null;

	public OcrRecognizer(Context context, Service service) {
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.sView = service;
		this.context = context;
		String file_name = "djl_new_jj";
		try {
			// The service name selects the template folder. Only the WxBf service also uses a
			// different OCR data file.
			if (serviceName.contains("Child_Wl_")) {
				server = "wl/";
			} else if (serviceName.contains("Child_WxBfDdz_DdzService")) {
				server = "wx/xcx_bf/";
				file_name = "djl_bfddzwx";
				scx = 160;
				cj = 160;
			} else {
				server = "jj/";
			}


			if (ocr == null) {
				// Makes sure the OCR data file exists before CardTextRecognizer loads it.
				TessDataChecker.ensureTessData(file_name, context);
				ocr = new CardTextRecognizer(file_name, context);
			}
			msgUtil = new OcrServiceDispatcher(context, service);
			isMha = PhoneTypeUtil.getPhoneType(context);
			Log.e(TAG, "当前手机为=" + isMha + ",biny=" + cj + ",ocr=" + file_name + "," + serviceName + ","
					+ dl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts a hand reading only if it has 17 or 20 characters and passes
	 * CardCodes.isValidSequence. Readings of any other length are dropped without notice.
	 */
	private void recognizeSp(Bitmap m) {
		Boolean l = false;
		if (m != null) {
			String card_a = ocr.recognizeWide(m, "sp", cj, fg, 20, 3, hutsg,
					image_alpha, floor_level);
			if (card_a.length() == 17 || card_a.length() == 20) {
				l = CardCodes.isValidSequence(card_a);
			}
			if (l) {
				msgUtil.dispatchResult("self", card_a);
			}

		}
	}

	/**
	 * Same as recognizeSp, but the accepted lengths are 16 or 20.
	 */
	private void recognizeWl(Bitmap m) {
		Boolean l = false;
		if (m != null) {
			String card_a = ocr.recognizeWide(m, "sp", cj, fg, 20, 3, hutsg,
					image_alpha, floor_level);
			if (card_a.length() == 16 || card_a.length() == 20) {
				l = CardCodes.isValidSequence(card_a);
			}

			if (l) {

				msgUtil.dispatchResult("self", card_a);
			}
		}
	}

	/**
	 * If the crop is narrow (under 180*scale) and tall (over 80*scale), the bottom 40*scale rows
	 * are cut off before OCR. The whole image is then passed to detectSuits. Example: at scale
	 * 1.0, a 150x100 crop is read as 150x60, and its suit code is appended.
	 */
	private void recognize(Bitmap bitmap, String name) {
		try {

			Bitmap m = null;
			String card_a;
			String w;
			if (bitmap.getWidth() < 180 * MyApp.scale && bitmap.getHeight() > (80 * MyApp.scale)) {
				int to = (int) (40 * MyApp.scale);

				m = cropper.cropRect(bitmap, 0, 0, bitmap.getWidth(), (bitmap.getHeight() - to));
				card_a = ocr.recognizeSegment(m, name, scx, dl, 20,
						0, hutsg, brightness);
				w = detectSuits(bitmap, "");
			} else {
				card_a = ocr.recognizeSegment(bitmap, name, scx, dl, 20,
						0, hutsg, brightness);
				w = "";
			}

			// Results must be 1..20 characters and pass CardCodes.isValidSequence to be sent.
			if (card_a.length() > 0 && card_a.length() < 21 && CardCodes.isValidSequence(card_a)) {
				// Below 50*scale wide, a reading containing both D and B becomes the single code
				// E.
				if (bitmap.getWidth() < 50 * MyApp.scale) {
					if (card_a.contains("D") && card_a.contains("B")) {
						card_a = "E";
					}
				}
				if (card_a.length() < 21) {
					String result = card_a + w;
					// The phone type chosen in the constructor decides which dispatcher method
					// sends the result.
					if (isMha > 0) {
						msgUtil.forwardResult(name, result);
					} else {
						msgUtil.sendCardDetail(name, result);
					}
				}
			}
			if (m != null) {

				m.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the five templates once and keeps them in fields for later calls. The result starts as
	 * "-" and gains one letter per matched template, in the order R, T, Y, P, V. R replaces the
	 * dash instead of following it. Examples: only the second template matching gives "-T", the
	 * third and first matching give "RY", and no match gives "-".
	 */
	private String detectSuits(Bitmap bit, String str) {
		String a = "-";
		if (mh == null) {
			mh = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,
					server + "hs_mh.png");
		}
		if (ht == null) {
			ht = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,
					server + "hs_ht.png");
		}
		if (rt == null) {
			rt = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,
					server + "hs_rt.png");
		}
		if (fk == null) {
			fk = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,
					server + "hs_fk.png");
		}

		if (lai == null) {
			lai = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,
					server + "out_lai.png");

		}

		Mat bitmapToMat = MatBitmapConverter.toMat(bit);

		Mat result_pm = new Mat();

		int x = CopencvUtil.imgtemp3(bitmapToMat.getNativeObjAddr(), mh.getNativeObjAddr(), result_pm.getNativeObjAddr(),
				101, 0);
		int x2 = CopencvUtil.imgtemp3(bitmapToMat.getNativeObjAddr(), ht.getNativeObjAddr(), result_pm.getNativeObjAddr(),
				102, 0);
		int x3 = CopencvUtil.imgtemp3(bitmapToMat.getNativeObjAddr(), rt.getNativeObjAddr(), result_pm.getNativeObjAddr(),
				103, 0);
		int x4 = CopencvUtil.imgtemp3(bitmapToMat.getNativeObjAddr(), fk.getNativeObjAddr(), result_pm.getNativeObjAddr(),
				104, 0);
		int x2x = CopencvUtil.imgtemp3(bitmapToMat.getNativeObjAddr(), lai.getNativeObjAddr(),
				result_pm.getNativeObjAddr(), 999, 0);
		if (x3 > 0) {
			a = "R";
		}
		if (x2 > 0) {
			a = a + "T";
		}
		if (x > 0) {
			a = a + "Y";
		}
		if (x4 > 0) {
			a = a + "P";
		}
		if (x2x > 0) {
			a = a + "V";
		}
		bitmapToMat.release();
		result_pm.release();
		Log.e("花色：", "" + a);

		return a;

	}

	public void setLandscape(boolean b) {
		isLandscape = b;
		Log.e(TAG, "isLandscape=" + isLandscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());

		try {
			while (isLandscape) {

				long beginTime = System.currentTimeMillis();
				Thread.sleep(35);


				if (js == 0) {

					js = MyApp.scale;
				}

				// The check is repeated under the lock because other threads share this queue.
				if (self.size() > 0) {
					synchronized (self) {
						if (self.size() > 0) {
							Bitmap m = self.peek();
							int hei =500;
							// Hand images 500 pixels wide or less are discarded without OCR.
							if (m.getWidth() > hei) {
								if (serviceName.contains("Child_Wl_LfDdzService")) {
									recognizeWl(m);
								} else {
									recognizeSp(m);
								}
							}

							self.poll();
							msgUtil.recycleBitmap(m);


						}
					}
				}

				// Left, right and pop are handled the same way. The name passed on tells the
				// dispatcher which seat the cards belong to.
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							Bitmap a = leftQueue.peek();
							recognize(a, "left");
							leftQueue.poll();
							msgUtil.recycleBitmap(a);

						}
					}
				}
				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							Bitmap a = rightQueue.peek();
							recognize(a, "right");
							rightQueue.poll();
							msgUtil.recycleBitmap(a);
						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							Bitmap a = popQueue.peek();
							recognize(a, "pop");
							popQueue.poll();
							msgUtil.recycleBitmap(a);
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
