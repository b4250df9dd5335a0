/*
 * Runs the same queue-draining loop as BbzjOcrThread, but with TextRecognizer2, more per-game
 * presets and an extra pass over popHandQueue whose results go to submitResultHand. The
 * constructor picks layout values and a model name from the context's simple class name, and run()
 * loops only while isLandscape is true, so setLandscape(true) must come before the thread starts.
 * Each pass peeks at one bitmap per queue under that queue's lock, recognizes it, then polls and
 * recycles it. Any exception ends the loop for good, unlike in BbzjOcrThread.
 */
package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr5.TextRecognizer2;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 游戏工具类 - 图片识别线程
 */
public class OcrThread implements Runnable {

	/**
	 * Static references to the shared BitmapQueues fields; this loop is one consumer of them.
	 */
	private static Queue<android.graphics.Bitmap> handQueue = BitmapQueues.selfQueue;
	private static Queue<android.graphics.Bitmap> popHandQueue = BitmapQueues.popHandQueue;
	private static Queue<android.graphics.Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<android.graphics.Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<android.graphics.Bitmap> popQueue = BitmapQueues.popQueue;

	private String tag = "图片识别线程";

	private String gameName = "";
	private boolean isLandscape = false;
	private int playerSeat =0;

	private int cardWidth = 160 ,spBiny = 160 ,offsetX = 0,offsetY = 0;
	private double scale = 4.0 ;
	private int recognizeMode = 1 , cardCount = 30 ;
	private int handTop = 30,popTop = 35,sideTop = 35 ,threshold = 3;

	private TextRecognizer2 recognizer = null;

	private Service gameService ;
	private GameServiceBridge bridge;

	public OcrThread(Context context,Service gameService) {
		super();
		this.gameName = ServiceStopper2.getContextSimpleName(context);

		this.gameService = gameService ;
		String lang = "djl_new_jj";
		// The branches test with contains, so the first match wins; any name containing
		// "Child_Wl_" takes the first preset. Child_yhl_SkService keeps the default model name.
		if (gameName.contains("Child_Wl_")) {
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 150 ;
			spBiny = 140 ;
			scale = 2.0 ;
			lang = "djl_wl_sk" ;
		}else if (gameName.contains("Child_Zjsk_SkhService")) {
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 170 ;
			spBiny = 130 ;
			lang = "djl_new_ttddz" ;
		}else if (gameName.contains("Child_yhl_SkService")) {
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 170 ;
			spBiny = 155 ;
		}else if (gameName.contains("Child_Bbmj_SkService")) {
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 180 ;
			spBiny = 190 ;
			lang = "djl_dz_bbmj_sk3" ;
		}else if (gameName.contains("Child_Hlmj_SkService")) {
			cardCount = 27 ;
			lang = "djl_new_hlmj3" ;
			spBiny = 88 ;
			cardWidth = 140 ;
			scale = 5 ;
		}else if (gameName.contains("Child_Bbzj_SkService")) {
			lang = "djl_dz_bbmj_sk3" ;
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 180 ;
			spBiny = 180 ;
		}
		recognizer = new TextRecognizer2(lang,context);

		bridge = new GameServiceBridge(context,gameService) ;

		playerSeat = PhoneTypeUtil.getPhoneType(context) ;
		Log.e(tag,"当前手机为="+playerSeat+",spbiny="+spBiny);
	}

	public void setLandscape(boolean landscape) {
		this.isLandscape = landscape;
		Log.e(tag,"isLandscape="+landscape);
	}

	//自己手牌识别
	private void recognizeHand(android.graphics.Bitmap src) {
		String l = recognizer.recognizeSpaced(src, "sp", spBiny, handTop, cardCount, threshold, scale , recognizeMode,offsetX);
		// Only A–E and 1–9 survive this filter, so spaces and stray characters do not count toward
		// the 27-code check below.
		l = l.replaceAll("[^ABCDE1-9]+", "");
		boolean isCard = false ;
		// Only these six exact names can submit a self hand, and only with exactly 27 codes.
		if (gameName.equals("Child_Wl_SkhService") && l.length() == 27) {
			isCard = true;
		} else if (gameName.equals("Child_Zjsk_SkhService") && l.length() == 27) {
			isCard = true ;
		}else if (gameName.equals("Child_yhl_SkService") && l.length() == 27) {
			isCard = true ;
		}else if (gameName.equals("Child_Bbmj_SkService") && l.length() == 27) {
			isCard = true ;
		}else if (gameName.equals("Child_Bbzj_SkService") && l.length() == 27) {
			isCard = true ;
		}else if (gameName.equals("Child_Hlmj_SkService") && l.length() == 27) {
			isCard = true ;
		}

		if (CardCodes.isValidSequence(l)) {
			if (l.length() > 18 && l.length() < 34 && isCard) {
				bridge.submitSelfCards("self", l) ;
			}
		}else {
			com.ixtazo.mn.util.log.Logger.writeLog("猜测 牌值识别重复:" + l);
		}
	}
	//说牌识别
	private void recognizePopCards(android.graphics.Bitmap src) {
		String l ;
		// Child_Zjyx_WzmkService uses its own row offset, card count and a fixed scale of 4.0
		// instead of the presets.
		if (gameName.equals("Child_Zjyx_WzmkService")) {
			l = recognizer.recognizeSpaced(src, "sp_nb_pop", spBiny+5, popTop, 30, 0, 4.0, recognizeMode ,offsetY);
		}else {
			l = recognizer.recognizeSpaced(src, "sp_nb_pop", spBiny, popTop, 33, 0, scale, recognizeMode ,offsetY);
		}

		boolean isCard = false ;
		//只取牌尾部
		if (gameName.equals("Child_Wl_SkhService")) {
			if (l.length() >= 27) {
				isCard = true;
				if (l.length() > 27) {
					StringBuilder builder = new StringBuilder(l);
					int excess = l.length() - 27;
					if (excess > 0) {
						builder.replace(0, excess, "");
						l = builder.toString();
					}
				}
			}
		}

		if (CardCodes.isValidSequence(l)) {
			if (isCard) {
				bridge.submitResultHand("self", l) ;
			}
		}else {
			com.ixtazo.mn.util.log.Logger.writeLog("猜测 牌值识别重复:" + l);
		}
	}

	//识别侧边手牌
	private void recognizeSideHand(android.graphics.Bitmap src, String cardPos) {
		if (gameName.contains("Child_Bbmj_SkService") || gameName.contains("Child_Bbzj_Sk")) {
			// The width thresholds scale with density. At density 2.0, a 70 px capture (under 80)
			// uses 200, a 120 px one (under 130) uses 190, a 460 px one (over 450) uses 160, and
			// anything in between uses 180.
			if (src.getWidth() < MyApp.density * 40.0) {
				cardWidth = 200;
			} else if (src.getWidth() < MyApp.density * 65.0) {
				cardWidth = 190;
			} else if (src.getWidth() > MyApp.density * 225.0) {
				cardWidth = 160;
			} else {
				cardWidth = 180;
			}
		}

		// No E codes are prepended here, unlike in BbzjOcrThread.
		String l = recognizer.recognizeSingle(src, cardPos, cardWidth, sideTop, 40, 0, scale , recognizeMode);
		if (l.length() > 0) {
			if (CardCodes.isValidSequence(l)) {
				if (playerSeat > 0) {
					bridge.submitCards(cardPos, l) ;
				}else {
					bridge.submitOtherCards(cardPos, l) ;
				}
				Log.e("多家出牌："+cardPos,""+l);
			}else{
				com.ixtazo.mn.util.log.Logger.writeLog("猜测 牌值识别重复:" + l);
			}
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		Bitmap src ;
		// The try wraps the whole loop, so an exception from any recognition ends this thread. The
		// bitmap being recognized then stays at the head of its queue.
		try {
			while (isLandscape) {
				long s = System.currentTimeMillis();
				Thread.sleep(39);

				if (handQueue.size() > 0) {
					synchronized (handQueue) {
						if (handQueue.size() > 0) {
							// peek leaves the bitmap in the queue during recognition. It is
							// removed and recycled only afterwards, inside the same lock, so other
							// code synchronizing on this queue waits until recognition is done.
							src = handQueue.peek();
							if (src.getWidth() > 500) {
								recognizeHand(src);
							}
							handQueue.poll();
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				if (popHandQueue.size() > 0) {
					synchronized (popHandQueue) {
						if (popHandQueue.size() > 0) {
							src = popHandQueue.peek();
							// Pop-hand captures follow the same more-than-500 px width rule as the
							// self hand, and narrower ones are still polled and recycled.
							if (src.getWidth() > 500) {
								recognizePopCards(src);
							}
							popHandQueue.poll();
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							src = leftQueue.peek();
							recognizeSideHand(src, "left");
							leftQueue.poll();
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							src = rightQueue.peek();
							recognizeSideHand(src, "right");
							rightQueue.poll();
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							src = popQueue.peek();
							recognizeSideHand(src, "pop");
							popQueue.poll();
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ThreadOcr："+e);
			e.printStackTrace();
		}
	}
}
