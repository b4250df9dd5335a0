/*
 * Polls shared queues of screen-capture bitmaps on a worker loop, turns each image into a
 * card-code string with OcrRecognizer3, and passes accepted strings to a GameServiceBridge, which
 * forwards them to the game service. The constructor picks recognizer parameters and a model name
 * from the context's simple class name. run() loops only while isLandscape is true, so
 * setLandscape(true) must be called before the thread starts. Each pass takes at most one bitmap
 * from each of the self, left, right and pop queues under that queue's lock and recycles it after
 * recognition. For Child_Bbzj_ names, side images also get leading E codes counted by template
 * matching.
 */
package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr5.OcrRecognizer3;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

import org.opencv.core.Mat;

/**
 * 游戏工具类 - 图片识别线程
 */
public class BbzjOcrThread implements Runnable {

	/**
	 * These are static references to BitmapQueues fields, so every instance and every producer
	 * share the same queues; popHandQueue is never read by this class's loop.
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

	/**
	 * Layout values passed straight to the recognizer; the constructor overrides them per game,
	 * and recognizeSideHand rewrites cardWidth for each image, so the last value carries over to
	 * the next call.
	 */
	private int cardWidth = 160 ,spBiny = 160 ,offsetX = 0,offsetY = 0;
	private double scale = 4.0 ;
	private int recognizeMode = 1 , cardCount = 30 ;
	private int handTop = 30,popTop = 35,sideTop = 35 ,threshold = 3;

	//bbzj/out_e*.png 模板
	private Mat bb1 = null;
	/**
	 * The templates are loaded lazily on the first side image that needs them and are then cached
	 * for the life of the instance.
	 */
	private Mat bb2 = null;
	private Mat bb3 = null;

	private OcrRecognizer3 recognizer = null;

	private Service gameService ;
	private Context context ;
	private GameServiceBridge bridge;

	public BbzjOcrThread(Context context,Service gameService) {
		super();
		this.gameName = ServiceStopper2.getContextSimpleName(context);

		this.gameService = gameService ;
		this.context = context ;
		// The default model name and parameters apply when gameName matches no branch; the first
		// two branches test with contains, the third needs an exact match.
		String lang = "djl_new_jj";
		if (gameName.contains("Child_Bbmj_SkService")) {
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 180 ;
			spBiny = 190 ;
			lang = "djl_dz_bbmj_sk3" ;
		}else if (gameName.contains("Child_Bbzj_SkService")) {
			lang = "djl_dz_bbmj_sk3" ;
			cardCount = 27 ;
			handTop = 40 ;
			sideTop = 35 ;
			cardWidth = 175 ;
			spBiny = 180 ;
		}else if (gameName.equals("Child_FhSkService")) {
			scale = 1.0 ;
			cardWidth = 160 ;
			spBiny = 160 ;
			recognizeMode = 2 ;
			cardCount = 27 ;
			lang = "nbsk" ;
		}

		// The recognizer is built after the branch so that it receives the chosen model name.
		recognizer = new OcrRecognizer3(lang,context);

		bridge = new GameServiceBridge(context,gameService) ;

		// playerSeat picks submitCards or submitOtherCards in recognizeSideHand; both end in the
		// bridge's submitOtherCards.
		playerSeat = PhoneTypeUtil.getPhoneType(context) ;
		Log.e(tag,"当前手机为="+playerSeat+",spbiny="+spBiny);
	}

	public void setLandscape(boolean landscape) {
		this.isLandscape = landscape;
		Log.e(tag,"isLandscape="+landscape);
	}

	//自己手牌识别
	private void recognizeHand(android.graphics.Bitmap src) {
		String l = recognizer.recognizeSpecialLine(src, "sp", spBiny, handTop, cardCount, threshold, scale , recognizeMode,offsetX);
		// Everything except A–E and 1–9 is stripped, so "A1 2x0" becomes "A12", and the length
		// checks below count codes only after this filter.
		l = l.replaceAll("[^ABCDE1-9]+", "");
		// A read is marked as a hand only when it has exactly 27 codes and the name is one of the
		// three listed; any other game name never submits from here.
		boolean isCard = false ;
		if (gameName.equals("Child_Bbmj_SkService") && l.length() == 27) {
			isCard = true;
		}else if (gameName.equals("Child_Bbzj_SkService") && l.length() == 27) {
			isCard = true ;
		}else if (gameName.equals("Child_FhSkService") && l.length() == 27) {
			isCard = true ;
		}

		// Strings rejected by CardCodes.isValidSequence are logged instead of submitted; valid
		// strings that fail the length checks are dropped without a log entry.
		if (CardCodes.isValidSequence(l)) {
			if (l.length() > 18 && l.length() < 34 && isCard) {
				bridge.submitSelfCards("self", l) ;
			}
		}else {
			com.ixtazo.mn.util.log.Logger.writeLog("猜测 牌值识别重复:" + l);
		}
	}

	//识别侧边手牌
	private void recognizeSideHand(android.graphics.Bitmap src, String cardPos) {
		if (gameName.contains("Child_Bbmj_SkService") || gameName.contains("Child_Bbzj_Sk")) {
			// Card width follows the capture width in density-scaled units: at density 3.0, a 700
			// px image exceeds 675 and uses 160, while a 500 px image uses 175.
			if (src.getWidth() > MyApp.density * 225.0) {
				cardWidth = 160;
			} else {
				cardWidth = 175;
			}
		}

		String l = recognizer.recognizeLine(src, cardPos, cardWidth, sideTop, 40, 0, scale , recognizeMode);

		// E codes are prepended only while the bridge reports a positive remaining count, which
		// comes from the game service's getRemainingCount.
		if (gameName.contains("Child_Bbzj_") && bridge.getRemainingCount() > 0) {
			if (bb1 == null) {
				bb1 = TemplateMatchHelper.loadScaledTemplate(MyApp.density,context,"bbzj/out_e1.png");
			}
			if (bb2 == null) {
				bb2 = TemplateMatchHelper.loadScaledTemplate(MyApp.density,context,"bbzj/out_e2.png");
			}
			if (bb3 == null) {
				bb3 = TemplateMatchHelper.loadScaledTemplate(MyApp.density,context,"bbzj/out_e3.png");
			}
			// The number of template matches becomes that many leading E codes; 2 matches with
			// "39A" give "EE39A", while 0 or more than 4 matches add nothing.
			int counts = TemplateMatchHelper.countEdgeMatches(bb1, bb3, src);
			String temp = "";
			if (counts == 1) {
				temp = "E";
			}else if (counts == 2) {
				temp = "EE";
			}else if (counts == 3) {
				temp = "EEE";
			}else if (counts == 4) {
				temp = "EEEE";
			}
			l = temp + l;
		}

		if (l.length() > 0) {
			if (CardCodes.isValidSequence(l)) {
				// Both branches reach the same bridge code, because submitCards delegates to
				// submitOtherCards; cardPos ("left", "right" or "pop") becomes the account
				// argument.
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
		// The flag is checked once per pass, so setLandscape(false) stops the loop after the
		// current pass, and run returns at once if the flag was never set.
		while (isLandscape) {
			try {
				long s = System.currentTimeMillis();
				// The 39 ms sleep paces the loop so that empty queues do not spin the CPU.
				Thread.sleep(39);

				//识别自己
				if (handQueue.size() > 0) {
					// Size is checked outside the lock to skip locking when the queue is empty,
					// and checked again inside because another consumer may have taken the last
					// element.
					synchronized (handQueue) {
						if (handQueue.size() > 0) {
							src = handQueue.poll();
							// Captures 500 px wide or narrower are skipped without recognition but
							// are still recycled.
							if (src.getWidth() > 500) {
								recognizeHand(src);
							}
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				//左边
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							src = leftQueue.poll();
							recognizeSideHand(src, "left");
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				//右边
				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							src = rightQueue.poll();
							recognizeSideHand(src, "right");
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							src = popQueue.poll();
							recognizeSideHand(src, "pop");
							//释放图片
							bridge.recycleBitmap(src);
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt restores the thread's interrupt flag and ends the loop; any other
				// exception is printed and the loop continues with the next pass.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
				System.out.println("ThreadOcr："+e);
				e.printStackTrace();
			}
		}
	}
}
