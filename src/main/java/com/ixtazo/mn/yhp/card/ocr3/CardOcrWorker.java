/*
 * Runs a polling loop that drains four shared bitmap queues (the player's own hand frames, plus
 * left, right and pop frames), reads each image into a card string with an OCR recognizer, and
 * passes checked results to a GameServiceBridge. The constructor picks crop margins, thresholds,
 * resize ratio and model path from the context's simple name. Of these, recognizeCardImage later
 * rewrites only minCardWidth, once per image. Templates used to count "E" cards load lazily on
 * first need. The loop runs only while landscape is true, so setLandscape(true) must come before
 * the thread starts, and setLandscape(false) ends it.
 */
package com.ixtazo.mn.yhp.card.ocr3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.mn.yhp.card.sp2.GameServiceBridge;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.ocr5.OcrRecognizer3;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

import org.opencv.core.Mat;

public class CardOcrWorker implements Runnable {
	/**
	 * 理牌图片主队列
	 */
	private static Queue<Bitmap> dealQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> recognizeQueue = BitmapQueues.resultFrames;
	/**
	 * 左边图片队列
	 */
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	/**
	 * 右边图片队列
	 */
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	/**
	 * Frames from this queue are read with seat position "pop".
	 */
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private String logTag = "图片识别线程";
	private OcrRecognizer3 ocrEngine = null;
	private String deviceModel = "";
	private boolean landscape = false;
	private int seatIndex = 0;
	/**
	 * Starting minimum width passed to recognizeLine; the per-device branches below and the
	 * per-image switch in recognizeCardImage both overwrite it.
	 */
	private int minCardWidth = 160;
	/**
	 * Passed to recognizeSpecialLine for own-hand images only, and logged at construction.
	 */
	private int spBinY = 160;
	private int offset = 0;
	private int padding = 0;
	private double resizeRatio = 4.00;
	private int mode = 1;
	private int cropTop =  30;
	private int cropBottom  = 30;
	private int cropLeft = 35;
	private int cropRight = 35;


	private int kernelSize = 3;
	private Mat template1 = null;
	private Mat template2 = null;
	private Mat template3 = null ;
	private Service serviceRef;
	private Context contextRef;
	private BitmapEdgeScanner imageCropper =new BitmapEdgeScanner();
	private TemplateMatcher textRecognizer ;
	private GameServiceBridge resultSink;
	public CardOcrWorker(Context context , Service service) {
		super();
		textRecognizer = new TemplateMatcher(context);
		deviceModel = ServiceStopper2.getContextSimpleName(context);
		serviceRef = service ;
		contextRef = context;
		String modelPath = "djl_new_jj";
		// The first two branches match by substring, but the third needs the exact name, so a
		// longer name containing "Child_FhSkService" keeps the defaults.
		if (deviceModel.contains("Child_Bbmj_SkService")) {
			cropTop =  27;
			cropBottom  = 40;
			cropRight = 35;
			minCardWidth = 180;
			spBinY = 190;
			modelPath = "djl_dz_bbmj_sk3";
		} else if (deviceModel.contains("Child_Bbzj_SkService")) {
			modelPath = "djl_dz_bbmj_sk3";
			cropTop =  27;
			cropBottom  = 40;
			cropRight = 35;
			minCardWidth = 175;
			spBinY = 180;
		}   else if (deviceModel.equals("Child_FhSkService")) {
			resizeRatio = 1.00;
			minCardWidth = 160;
			spBinY = 160;
			mode = 2;
			cropTop =  27;
			modelPath = "nbsk";
		}

		// Created after the branches so that it receives the chosen modelPath.
		ocrEngine = new OcrRecognizer3(modelPath, context);
		resultSink = new GameServiceBridge(context, service);
		// A value above zero routes side results to submitCards; zero or less routes them to
		// submitOtherCards.
		seatIndex = PhoneTypeUtil.getPhoneType(context);
		Log.e(logTag, "当前手机为=" + seatIndex + ",spbiny=" + spBinY);
	}

	/**
	 * Loads each template once, only while it is still null, for Bbzj and FhSk names; for any
	 * other device all three stay null.
	 */
	private void loadTemplates() {
		if(deviceModel.contains("Child_Bbzj_")) {
			if (template1 == null) {
				template1  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"bbzj/out_e1.png");
			}
			if (template2 == null) {
				template2  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"bbzj/out_e2.png");
			}
			if (template3 == null) {
				template3  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"bbzj/out_e3.png");
			}
		} else if(deviceModel.contains("Child_FhSkService")) {
			if (template1 == null) {
				template1  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"nbgame/sk/out_e1.png");
			}
			if (template2 == null) {
				template2  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"nbgame/sk/out_e2.png");
			}
			if (template3 == null) {
				template3  = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, contextRef,"nbgame/sk/out_e2.png");
			}
		}
	}
	/**
	 * Reads the own-hand strip and strips every character except A to E and 1 to 9, so "A1-2 E3"
	 * becomes "A12E3". A result is submitted only when the device is one of the three named
	 * services, exactly 27 characters remain, and CardCodes accepts the sequence.
	 */
	private void recognizeSpCard(Bitmap sourceBitmap) {
		String result =ocrEngine.recognizeSpecialLine(sourceBitmap, "sp", spBinY ,
				cropBottom , cropTop,kernelSize,resizeRatio,mode,offset) ;
		String reText = result.replaceAll("[^ABCDE1-9]+" ,"");

		boolean isTrue =false;
		if(deviceModel.equals("Child_Bbmj_SkService")&&reText.length()==27) {
			isTrue=true;
		}else if(deviceModel.equals("Child_Bbzj_SkService")&&reText.length()==27) {
			isTrue=true;
		}else if(deviceModel.equals("Child_FhSkService")&&reText.length()==27) {
			isTrue=true;
		}

		// Sequences CardCodes rejects are logged; accepted ones of the wrong length are dropped
		// without a log.
		if(CardCodes.isValidSequence(reText)) {
			if(reText.length()>18&&reText.length()<34&&isTrue){
				resultSink.submitSelfCards("self", reText);
			}
		}else{
			Logger.writeLog("猜测 牌值识别重复:" + reText);
		}
	}
	/**
	 * Reads one side or pop image for the given seat and submits it when CardCodes accepts the OCR
	 * text.
	 */
	private void recognizeCardImage(Bitmap sourceBitmap, String seatPosition) {
		String right2 = "";
		String result;
		if (deviceModel.contains("Child_Bbmj_SkService") || deviceModel.contains("Child_Bbzj_Sk")) {
			// With scale 2, images wider than 450 px use 160, others 175. The value persists into
			// later calls.
			if (sourceBitmap.getWidth() > MyApp.scale * 225) {
				minCardWidth = 160;
			} else {
				minCardWidth = 175;
			}
		}
		// With scale 2 the limits are 140 px high and 300 px wide, or 120 and 200 for FhSk.
		int cutHeight = (int) (MyApp.scale * 70);
		int cutWidth = (int) (MyApp.scale * 150);
		if (deviceModel.contains("Child_FhSkService")) {
			cutHeight = (int) (MyApp.scale * 60);
			cutWidth = (int) (MyApp.scale * 100);
		}
		// Tall images lose their bottom 40*scale px before OCR. Narrow ones are also run through
		// the template matcher on the full image, and its text is appended after the OCR text.
		if (sourceBitmap.getHeight() > cutHeight) {
			int  lowerHeight = (int) (MyApp.scale * 40);
			Bitmap higherBitmap  = imageCropper.cropRect(sourceBitmap,0,0,sourceBitmap.getWidth(),
					sourceBitmap.getHeight()-lowerHeight);

			result = ocrEngine.recognizeLine(higherBitmap, seatPosition, minCardWidth,
					cropRight , 20,0,resizeRatio,mode) ;
			if (sourceBitmap.getWidth() < cutWidth) {
				right2 = textRecognizer.matchTemplates(sourceBitmap, right2);
			}
		}else {
			result = ocrEngine.recognizeLine(sourceBitmap, seatPosition, minCardWidth,
					cropRight , 20 ,0,resizeRatio,mode) ;
		}

		// Bbzj 按模板匹配结果在前面补上 E
		if(deviceModel.contains("Child_Bbzj_")) {
			// Only Bbzj names get E cards counted from templates and prepended.
			result = addEPrefix(sourceBitmap, result);
		}
		if (result.length()>0) {
			if(CardCodes.isValidSequence(result)) {
				// Only the OCR part is validated; the template text is appended afterwards.
				String reText = result+right2;
					if (seatIndex > 0) {
						resultSink.submitCards(seatPosition, reText);
					} else {
						resultSink.submitOtherCards(seatPosition, reText);
					}
					Log.e("多家出牌：" + seatPosition, "" + reText);
			} else{
					Logger.writeLog("猜测 牌值识别重复:" +result );
			}
		}
	}
	/**
	 * Works only while the bridge reports cards remaining. It counts edge matches of a template
	 * pair and prepends one "E" per match, so 3 gives "EEE" + result. A count of zero or above 4
	 * leaves the result unchanged.
	 */
	private String addEPrefix(Bitmap sourceBitmap, String result) {
		if (resultSink.getRemainingCount() > 0) {
			loadTemplates() ;
			int matchCount = 0;
			Mat template = null;
			Mat pairTemplate = null;
			if(deviceModel.contains("Child_Bbzj_")) {
				template = template1;
				pairTemplate = template3;
				matchCount  = TemplateMatchHelper.countEdgeMatches(template, pairTemplate, sourceBitmap);

			} else if(deviceModel.contains("Child_FhSkService")) {
				template = template1;
				pairTemplate = template2;
				matchCount  = TemplateMatchHelper.countEdgeMatches(template, pairTemplate, sourceBitmap);
			}
			if(matchCount>0) {
				String logText = "";
				if(matchCount==1) {
					logText = "E";
				}else if(matchCount==2) {
					logText = "EE";
				}else if(matchCount==3) {
					logText = "EEE";
				}else if(matchCount==4) {
					logText = "EEEE";
				}
				result = logText + result;
			}
		}
		return result;
	}

	/*
	 * 设置横向
	 */
	public void setLandscape(boolean landscape) {
		// run reads this flag at the top of each pass, so clearing it stops the loop after the
		// current pass.
		this.landscape = landscape;
		Log.e(logTag, "isLandscape=" + this.landscape);

	}

	/**
	 * 将传入图片进行识别
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
		try {
			while (landscape) {
				long endTime = System.currentTimeMillis();
				// Each pass waits 39 ms, then handles at most one frame from each queue.
				Thread.sleep(39);
				// Size is checked outside the lock to skip empty queues cheaply, then rechecked
				// inside it. The frame stays at the head until recognition returns, and only then
				// is it polled and recycled.
				if (dealQueue.size() > 0) {
					synchronized (dealQueue) {
						if (dealQueue.size() > 0) {
							final Bitmap subBitmap = dealQueue.peek();

							// Own-hand frames 500 px wide or narrower are not read but are still
							// polled and recycled.
							if(subBitmap.getWidth()>500){
								recognizeSpCard(subBitmap);
							}
							dealQueue.poll();
							resultSink.recycleBitmap(subBitmap);

						}
					}
				}
				if (leftQueue.size() > 0) {
					// 启动左图片识别
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							final Bitmap subBitmap = leftQueue.peek();
							recognizeCardImage(subBitmap, "left");
							leftQueue.poll();
							resultSink.recycleBitmap(subBitmap) ;

						}
					}
				}
				if (rightQueue.size() > 0) {
					// 启动右图片识别
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							final Bitmap subBitmap = rightQueue.peek();
							recognizeCardImage(subBitmap, "right");
							rightQueue.poll();
							resultSink.recycleBitmap(subBitmap) ;

						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							final Bitmap subBitmap = popQueue.peek();
							recognizeCardImage(subBitmap, "pop");
							popQueue.poll();
							resultSink.recycleBitmap(subBitmap);
						}
					}
				}
			}

		} catch (Exception e) {
			// The catch sits outside the while, so any exception ends the thread for good, and the
			// frame being read is neither polled nor recycled.
			System.out.println("ThreadOcr：" + e);
			e.printStackTrace();
		}
	}
	
}
