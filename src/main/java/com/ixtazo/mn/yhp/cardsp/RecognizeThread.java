/*
 * Drains the own-hand queue and the five played-card queues, turns each bitmap into a card string
 * with a Tesseract-based recognizer, and forwards valid strings through ResultDispatcher. run()
 * sleeps 30 ms per pass, takes at most one bitmap from each queue per pass, and recycles each
 * bitmap after handling it. The constructor picks the recognition model name and crop sizes from
 * the host service's class name.
 */
package com.ixtazo.mn.yhp.cardsp;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.cards.CardFormatter;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr4.TessOcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class RecognizeThread implements Runnable {
	/**
	 * Both fields refer to the same BitmapQueues.selfQueue object; run() uses selfQueue.
	 */
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> selfBitmapQueue = BitmapQueues.selfQueue;
	
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue; 
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	private static Queue<Bitmap> popLeftQueue = BitmapQueues.popLeftQueue;
	private static Queue<Bitmap> popRightQueue = BitmapQueues.popRightQueue;
		
	private String tag = "图片识别线程";
	private TessOcrEngine recognizer = null;
	private Service service;
	private String deviceModel ="";
	private boolean landscape = false;
	private int phoneType = 0;
	/**
	 * These values are defaults, overridden in the constructor for the services it recognises; any
	 * other service keeps them with model "jjsk".
	 */
	private int cardWidth  = 160;
	
	private int spbiny  = 160,extraOffset = 0,spareB = 0;
	private double bh = 4.0;
	private int bhNum = 1; //截取图片尺寸放大比例
	private int spCardWidthS = 20,spCardHeightS = 30,spareA= 35;
	private int spTop = 35,spRange = 3;
	private ResultDispatcher dispatcher;

	public RecognizeThread(Context context,Service service) {
		deviceModel = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		String textline = "jjsk";
		if(deviceModel.contains("Child_BfDdzsrService")) {
			textline = "djl_new_bf_ddzsr";
			spCardWidthS = 33;spCardHeightS = 30;spTop = 35;
			spbiny = 100;cardWidth = 140;
			bh = 3.0;
		}else if(deviceModel.contains("Child_Dlgj_gjjdService")){
			spbiny = 130;cardWidth = 125;
			spCardWidthS = 36;spTop = 20;
			textline = "djl_duole_gj";
			// The cardWidth of 125 set above only holds when MyApp.scale is above 1; otherwise it
			// becomes 150.
			if(MyApp.scale>1) {
				cardWidth = 125;
			}else {
				cardWidth = 150;
			}
		}else if(deviceModel.contains("Child_Dlgj_gjfourService")){
			spbiny = 130;cardWidth = 125;
			spCardWidthS = 36;spTop = 20;
			if(MyApp.scale>1) {
				cardWidth = 125;
			}else {
				cardWidth = 150;
			}
			textline = "djl_duole_gj";
		}else if(deviceModel.contains("Child_Dlgj_gjsixService")){
			spbiny = 130;cardWidth = 125;
			spCardWidthS = 51;spTop = 20;
			if(MyApp.scale>1) {
				cardWidth = 125;
			}else {
				cardWidth = 150;
			}
			textline = "djl_duole_gj";
		}
		
		recognizer = new TessOcrEngine(textline,context);
		dispatcher = new ResultDispatcher(context, service);
		phoneType = PhoneTypeUtil.getPhoneType(context);
		Log.e(tag, "当前手机为="+phoneType+",spbiny="+spbiny);
	}
	
	/**
	 * 我的扑克
	 * @param selfBitmap
	 */
	private void recognizeSelf(Bitmap selfBitmap) {
		boolean isNormal = false;
		int dl = 30; int dh = 50;
		// Everything except A to E and 1 to 9 is stripped from the recognised text before the
		// checks.
		String selfResult = recognizer.recognizeSpecial(selfBitmap, "sp", spbiny, spCardHeightS, spCardWidthS, spRange, bh, bhNum, extraOffset);
		selfResult = selfResult.replaceAll("[^ABCDE1-9]+","");
		if(selfResult.length() > 0) {
			// Each service has a length window; for example, gjjd needs at least 33 characters to
			// set isNormal, but dispatch then requires 34 to 36. Any other service never
			// dispatches.
			if(deviceModel.equals("Child_Dlgj_gjjdService") && selfResult.length()>=33) {
				dl = 34; dh = 37;
				isNormal = true;
			}else if(deviceModel.equals("Child_Dlgj_gjfourService") && selfResult.length()>=30) {
				dl = 30; dh = 36;
				isNormal = true;
			}else if(deviceModel.equals("Child_Dlgj_gjsixService") && selfResult.length()>=50) {
				dl = 50; dh = 53;
				isNormal = true;
			}	
			Log.e("够级识别", selfResult+", cd="+selfResult.length());
			boolean flag = CardCodes.isValidSequence(selfResult);
			if(flag) {
				if(selfResult.length()>=dl && selfResult.length()<dh && isNormal) {
					dispatcher.dispatchResult("self", selfResult);
				}
			}else {
				Logger.writeLog("猜测 牌值识别重复:"+selfResult);
			}
		}
	}
	
	/**
	 * 其它扑克
	 * @param outBitmap
	 * @param outCards
	 */
	private void recognizeRegion(Bitmap outBitmap,String outCards) {
		// recognizeText is called with the per-service cardWidth and spTop, plus fixed values 40
		// and 0.
		String backCards = recognizer.recognizeText(outBitmap, outCards, cardWidth, spTop, 40, 0, bh,bhNum);
		if(backCards.length() >0) {
			boolean flag = CardCodes.isValidSequence(backCards);
			if(flag) {
				// Only results longer than one character are formatted.
				if(backCards.length()>1) {
					backCards = CardFormatter.format(backCards);
				}
				// Both branches end in sendPlayedCards, because relayPlayedCards forwards
				// unchanged.
				if(phoneType > 0) {
					dispatcher.relayPlayedCards(outCards, backCards);
				}else {
					dispatcher.sendPlayedCards(outCards, backCards);
				}
			}else {
				Logger.writeLog("猜测 牌值识别重复:"+backCards);
			}
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag, "isLandscape="+landscape);
	}
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_"+ Thread.currentThread().getId());
		try {
			while(landscape) {
				long aa = System.currentTimeMillis();
				Thread.sleep(30);
				// Queues are served in a fixed order: self, left, right, pop, pop_left, pop_right,
				// each under its own lock with peek, process and then poll.
				if(selfQueue.size()>0) {
					synchronized (selfQueue) {
						if(selfQueue.size()>0) {
							Bitmap bitmap = selfQueue.peek();
							int bw = bitmap.getWidth(); 
							// Own-hand bitmaps 1000 pixels wide or narrower are not recognised,
							// but they are still removed and recycled.
							if(bw>1000) {
								recognizeSelf(bitmap);
							}
							selfQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
				if(leftQueue.size()>0) {
					synchronized (leftQueue) {
						if(leftQueue.size()>0) {
							Bitmap bitmap = leftQueue.peek();
							recognizeRegion(bitmap,"left");
							leftQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
				if(rightQueue.size()>0) {
					synchronized (rightQueue) {
						if(rightQueue.size()>0) {
							Bitmap bitmap = rightQueue.peek();
							recognizeRegion(bitmap,"right");
							rightQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
				if(popQueue.size()>0) {
					synchronized (popQueue) {
						if(popQueue.size()>0) {
							Bitmap bitmap = popQueue.peek();
							recognizeRegion(bitmap,"pop");
							popQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
				if(popLeftQueue.size()>0) {
					synchronized (popLeftQueue) {
						if(popLeftQueue.size()>0) {
							Bitmap bitmap = popLeftQueue.peek();
							recognizeRegion(bitmap,"pop_left");
							popLeftQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
				if(popRightQueue.size()>0) {
					synchronized (popRightQueue) {
						if(popRightQueue.size()>0) {
							Bitmap bitmap = popRightQueue.peek();
							recognizeRegion(bitmap,"pop_right");
							popRightQueue.poll();
							dispatcher.recycleBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ThreadOcr："+ e);
			e.printStackTrace();
		}
	}
}
