/*
 * Runs a polling loop that takes screen-crop bitmaps from five shared queues and turns each into a
 * card string with CardTextRecognizer2. Strings that CardCodes accepts are handed to
 * CardOcrHelper, which relays them to the host service. For the Child_Wyiqp_DdzwrService host,
 * template matches against scaled asset images add "L" characters, either as a prefix or in place
 * of recognised characters. Crop sizes and template scale come from MyApp.scale, which
 * SpCardWorker.applyConfig sets. setLandscape(true) must be called before run, or the loop exits
 * at once.
 */
package com.ixtazo.mn.yhp.crop3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr5.CardTextRecognizer2;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class OcrWorker implements Runnable {

	/**
	 * This is the same selfQueue that SpCardWorker offers hand strips to; this worker recycles
	 * each strip after reading it.
	 */
	private static Queue<Bitmap> cardQueue  = BitmapQueues.selfQueue;
	private static Queue<Bitmap> auxQueue   = BitmapQueues.auxQueue;

	private static Queue<Bitmap> leftQueue  = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;

	private static Queue<Bitmap> popQueue   = BitmapQueues.popQueue;
	private static Queue<Bitmap> poprQueue  = BitmapQueues.poprQueue;

	private String tag = "图片识别线程";
	private Context context;
	private Service service;
	private boolean isLandscape;
	private CardTextRecognizer2 mCardTextRecognizer = null;
	private String service_name = "";
	private BitmapEdgeScanner bitmapEdgeScanner;
	private CardOcrHelper jniTools;
	private int temp = 0;
	private int phone_select = 0;
	/**
	 * kp1_num and sp_kp1_num are the binarization values passed to the recogniser for side images
	 * and hand images respectively; the Wyiqp host lowers both to 155.
	 */
	private int kp1_num = 160;
	private int sp_kp1_num = 160;
	private int skip=0;
	private double virH = 4;
	private int virW = 1;
	private int kp1_int = 30;
	private int kp2_int = 30;
	private int kp4_int = 35;
	private int kp5_int = 35;
	private int kp3_int = 3;
	private int num = 30;
	private Mat kpm = null; 		//手牌模板
	private Mat kp1m = null; 		//手牌模板
	private Mat kp2m = null; 		//癞子牌模板
	private Mat kp4m = null; 		//弹出牌模板
	private Mat kp5m = null; 		//弹出牌模板

	public OcrWorker(Context c,Service s) {
		this.service_name = ServiceStopper2.getContextSimpleName(c);
		this.service = s;
		this.context = c;
		if (service_name.contains("Child_Wyiqp_DdzwrService")) {		//dd的二值化数值特殊
			sp_kp1_num = 155;
			kp1_num = 155;
			kp1_int = 26;
		}

		mCardTextRecognizer = new CardTextRecognizer2("djl_new_jj", c);
		jniTools = new CardOcrHelper(c,s);
		phone_select = PhoneTypeUtil.getPhoneType(c);
		bitmapEdgeScanner = new BitmapEdgeScanner();

		Log.e(tag,"当前手机为="+phone_select+",spbiny="+sp_kp1_num);
	}

	private void recognizeSp(Bitmap b) {
		String str = mCardTextRecognizer.recognizeSpaced(b, "sp",
				sp_kp1_num,kp2_int,kp1_int,kp3_int,virH,virW, temp);
		// Keeps only A to E and 1 to 9, so for example "3 4A x" becomes "34A" before the length
		// checks.
		str = str.replaceAll("[^ABCDE1-9]+", "");
		if (str.length()>0) {
			int stf1 = 0;
			int size = 0,size1 = 0;

			// The accepted hand lengths depend on the host: 21 or 26 for Wyiqp, 20 or 50
			// otherwise. They are counted after sp_int has added any "L" prefix.
			if (this.service_name.contains("Child_Wyiqp_DdzwrService")) {
				size = 21; size1 = 26;
			}else {
				size = 20; size1 = 50;
			}
			if (CardCodes.isValidSequence(str)){
				str = sp_int(str,b);
				if (str.length() >= 20) {
					stf1 = 1;
				}
				// Example: a 19-character Wyiqp hand with two template matches becomes "LL" plus
				// 19 characters, 21 in all, and is sent; the same hand with no match stays at 19
				// and is dropped.
				if (str.length() == size || str.length() == size1){
					if (stf1 == 1){
						jniTools.sendCards("self",str);
					}
				}
			}else {
				Logger.writeLog("猜测 牌值识别重复:" + str);
			}
		}
	}

	private void recognizeSide(Bitmap b, String which) {
		Bitmap bb_bitmap = b;
		// Tall side crops (over 80 units at the current scale) are read from a top band of 52
		// units only; at scale 2 a 170-pixel-high bitmap is cut to a band 104 pixels high.
		if (bb_bitmap.getHeight()>(MyApp.scale*80)){
			int hh = (int)(MyApp.scale*52);
			bb_bitmap = bitmapEdgeScanner.cropRect(bb_bitmap, 0, 0, bb_bitmap.getWidth() - 1,hh);
		}

		String str = mCardTextRecognizer.recognizeText(bb_bitmap, which, kp1_num,kp5_int, 20, 0, virH, virW);

		if (str.length() > 0) {

			if (CardCodes.isValidSequence(str)){				//牌值不重复
				// The height test uses the uncropped b, so "L" marking only runs for frames that
				// were cropped above. Text containing "E" goes to outCard_int with the cropped
				// bitmap; other text goes to sideCard_int with the full one.
				if (b.getHeight()>(MyApp.scale*80)) {
					if (!str.contains("E")){
						str = sideCard_int(str,b);
					}else{
						str = outCard_int(str,bb_bitmap);
					}
				}
				// Both branches end in sendResult, since forwardResult only delegates to it.
				if (phone_select > 0) {
					jniTools.forwardResult(which, str);
				}else{
					jniTools.sendResult(which, str);
				}
			}else {
				Logger.writeLog("猜测 牌值识别重复:" + str);
			}
		}
	}

	/**
	 * For the Wyiqp host and raw hand strings of 17 to 25 characters, prefixes one "L" per
	 * template match, from 1 to 4. Templates are loaded once, when MyApp.scale is positive, and
	 * cached in kpm and kp1m.
	 */
	public String sp_int(String str,Bitmap bb) {				//普通手牌癞子牌处理
		if (service_name.contains("Child_Wyiqp_DdzwrService")) {
			if (str.length()>16 && str.length()<26) {
				if (MyApp.scale>0) {
					if (kpm==null) {
						kpm = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"wyiqp/ddzwu/sp_ting_2.png");
					}
					if (kp1m==null) {
						kp1m = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"wyiqp/ddzwu/sp_ting_3.png");
					}
				}
				String lai_tag = "";
				int sp_len1 = TemplateMatchHelper.countMatches(kpm, bb,"SP_E1");
				if (sp_len1==1) { lai_tag="L";
				}else if(sp_len1==2) { lai_tag="LL";
				}else if(sp_len1==3) { lai_tag="LLL";
				}else if(sp_len1==4) { lai_tag="LLLL";}

				// The second template is tried only when the first gave 0 or more than 4 matches.
				// The == test works because lai_tag only ever holds string literals, which are
				// interned.
				if (lai_tag=="") {
					sp_len1 = TemplateMatchHelper.countMatches(kp1m, bb,"SP_E2");
					if (sp_len1==1) { lai_tag="L";
					}else if(sp_len1==2) { lai_tag="LL";
					}else if(sp_len1==3) { lai_tag="LLL";
					}else if(sp_len1==4) { lai_tag="LLLL";}
				}
				str = lai_tag+str;
			}
		}
		return str;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		Log.e(tag,"isLandscape="+isLandscape);
	}

	/**
	 * Converts the width into a count of card slots of flat_num units each and compares it with
	 * the string length. Example: width 600, flat_num 28 and scale 2 give 600/56 = 10.7, truncated
	 * to 10, so a length of 8 returns true.
	 */
	public boolean isOutLength(int bordWidth, int flat_num, int lenght) {
		int chang = (int)(bordWidth / (flat_num*MyApp.scale));
		if (chang > lenght) {
			return true;
		}else {
			return false;
		}
	}

	public String outCard_int(String str,Bitmap bb) {		//癞子弹出牌处理
		if (service_name.contains("Child_Wyiqp_DdzwrService")) {
			if (isOutLength(bb.getWidth(),28,str.length())) {
				int card_len = 0;
				String card_ting = "",card_ting2 = ""; 			//模板匹配结果
				if (kp4m==null) {
					kp4m = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"wyiqp/ddzwu/out_ting_3.png");
				}
				if (kp5m==null) {
					kp5m = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"wyiqp/ddzwu/out_ting.png");
				}

				card_len = TemplateMatchHelper.countMatches(kp4m, bb,"OUT_E1");
				if (card_len==1) { card_ting="L";
				}else if(card_len==2) { card_ting="LL";
				}else if(card_len==3) { card_ting="LLL";
				}else if(card_len==4) { card_ting="LLLL";}

				// kp5m is checked only when kp4m gave no count from 1 to 4, so at most one of
				// card_ting and card_ting2 is non-empty.
				if (card_ting=="") {
					card_len = TemplateMatchHelper.countMatches(kp5m, bb,"OUT_E1");
					if (card_len==1) { card_ting2="L";
					}else if(card_len==2) { card_ting2="LL";
					}else if(card_len==3) { card_ting2="LLL";
					}else if(card_len==4) { card_ting2="LLLL";}
				}
				str = card_ting+card_ting2+str;
			}
		}
		
		return str;
	}

	/**
	 * Each match of the out_lai template is mapped to a card index from its x position and that
	 * character becomes "L". Matches past the end of the string are appended as trailing "L"s.
	 */
	public String sideCard_int(String str,Bitmap bb) {	//侧边癞子牌处理
		StringBuilder sb = new StringBuilder(str);

		if ((this.service_name.contains("Child_Wyiqp_DdzwrService")) && str.length()>1) {
			String sp_len3="";
			if (kp2m==null) {
				kp2m = TemplateMatchHelper.loadScaledTemplate(MyApp.scale,context,"wyiqp/ddzwu/out_lai.png");
			}
			List<Point> matchValueList = TemplateMatchHelper.findMatches(kp2m, bb,"OUT_E1");
			int len1 = matchValueList.size();
			int ppx = 0;
			if (len1>0) {
				for (int j = 0; j < len1; j++) {
					Point maxValueLa = matchValueList.get(j);
					// 按匹配位置换算出对应的牌序号
					ppx = (int)(maxValueLa.x / (31*MyApp.scale));
					if (ppx>=str.length()) sp_len3=sp_len3+"L";
					else sb.replace(ppx,(ppx+1),"L");
				}
			}
			str = sb.toString()+sp_len3;
		}
		return str;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			while (isLandscape) {
				long ss = System.currentTimeMillis();
				Thread.sleep(39);
				if (cardQueue.size() > 0) {
					synchronized(cardQueue) {
						if (cardQueue.size() > 0) {
							// Peeked rather than polled, so the bitmap stays at the head while it
							// is recognised; it is removed and recycled only afterwards. Hand
							// strips 500 pixels wide or narrower are discarded unread.
							Bitmap bitmap = cardQueue.peek();
							if (bitmap.getWidth()>500) {
								recognizeSp(bitmap);
							}
							cardQueue.poll();
							jniTools.recycleBitmap(bitmap);
						}
					}
				}

				if (leftQueue.size() > 0) {
					synchronized(leftQueue) {
						if (leftQueue.size() > 0) {
							Bitmap bitmap = leftQueue.peek();
							recognizeSide(bitmap,"left");
							leftQueue.poll();
							jniTools.recycleBitmap(bitmap);
						}
					}
				}

				if (rightQueue.size() > 0) {
					synchronized(rightQueue) {
						if (rightQueue.size() > 0) {
							Bitmap bitmap = rightQueue.peek();
							recognizeSide(bitmap,"right");
							rightQueue.poll();
							jniTools.recycleBitmap(bitmap);
						}
					}
				}

				if (popQueue.size() > 0) {
					synchronized(popQueue) {
						if (popQueue.size() > 0) {
							Bitmap bitmap = popQueue.peek();
							recognizeSide(bitmap,"pop");
							popQueue.poll();
							jniTools.recycleBitmap(bitmap);
						}
					}
				}

				if (poprQueue.size() > 0) {
					synchronized(poprQueue) {
						if (poprQueue.size() > 0) {
							Bitmap bitmap = poprQueue.peek();
							recognizeSide(bitmap,"popr");
							poprQueue.poll();
							jniTools.recycleBitmap(bitmap);
						}
					}
				}

			}
		} catch (Exception e) {
			// The try encloses the whole loop, so any exception from recognition ends run() and
			// the thread.
			System.out.println("ThreadOcr：" + e);
			e.printStackTrace();
		}

	}

}
