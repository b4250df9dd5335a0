/*
 * Runs a polling loop that takes captured bitmaps from five shared queues and reads card values
 * from them by OCR. The constructor picks the trained data and the crop geometry from the owning
 * service's name. Hand images become a filtered string that is sent as the player's hand once its
 * length fits that game. The left, right and pop images become play strings sent with their
 * position. Each bitmap is recycled once it has been handled. The loop runs only while landscape
 * is true, so setLandscape(true) must be called before run starts.
 */
package com.ixtazo.mn.yhp.capture5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr5.OcrProcessor;

import java.util.Queue;

/**
 * OCR文字识别（线程方法)
 *
 */
public class OcrThread implements Runnable
{
	private CardDispatcher dispatcher;
	
	private Service service;
	private String serviceName = "";
	
	private boolean landscape = false;
	private String threadName = "图片识别线程";
	
	/**
	 * Static references to the queues in BitmapQueues, so every instance reads from the same
	 * queues as their producers and locks on them.
	 */
	private static Queue<Bitmap> selfHandQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> selfPlayQueue = BitmapQueues.selfPlayBitmaps;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
	
	private OcrProcessor engine = null;
	private int phoneType = 0;
	
	/**
	 * Passed as the last argument when reading the hand, just as threshold is passed for the
	 * player's own play.
	 */
	private int offset = 0;
	/**自己出牌识别阈值*/
	private int threshold = 0;
	/**扫描网格间距*/
	private int mGridSpace = 20;
	/**手牌区域高度*/
	private int mBottomHeight = 30;
	/**自己出牌区域高度*/
	private int mFourHeight = 35;
	/**左右出牌区域高度*/
	private int mSideHeight = 35;
	
	/**
	 * cardWidth sizes only the side and pop reads; cardHeight sizes the hand and own-play reads.
	 */
	private int cardWidth = 160;
	private int cardHeight =160;
    /**缩放比例*/
    private double scale = 4;
    /**颜色通道模式*/
    private int mode = 1;
    /**扫描行数*/
    private int minCount = 3;
	
	public OcrThread(Context context, Service service)
	{
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;
		
		//定义使用的离线库名称
		String traineddata = "jjsk";
		// Matches by substring, unlike the exact equals used later. Unmatched services keep "jjsk"
		// and the field defaults, and Taoshang changes only the grid spacing.
		if (serviceName.contains("Child_BfDdzsrService")) {
			traineddata = "djl_new_bf_ddzsr";
			mGridSpace = 33;
			mBottomHeight = 30;
			mSideHeight = 35;
			cardHeight = 100;
			cardWidth = 140;
			scale = 3;
		}else if (serviceName.contains("Child_Zhongzhi_TaoshangService")) {
			traineddata = "djl_new_zhongzhi_ts";
			mGridSpace = 27;
		}else if (serviceName.contains("Child_Clddz_DdzSirService")) {
			traineddata = "djl_clddz";
			mGridSpace = 33;
			mBottomHeight = 33;
			mSideHeight = 35;
			cardHeight = 140;
			cardWidth = 140;
			scale = 4;
			mode = 2;
		}
		
		engine = new OcrProcessor(traineddata, context);
		dispatcher = new CardDispatcher(context, service);
		
		phoneType = PhoneTypeUtil.getPhoneType(context);
		Log.e(threadName, "当前手机为=" + phoneType + ",spbiny=" + cardHeight);
	}

	/**
	 * 识别自己的出牌状态
	 * @param popBitmap
	 */
	private void recognizeSelfPop(Bitmap popBitmap){
		String since = "";
		// Only this service name gets five extra pixels of height.
		if (serviceName.equals("Child_HggameMkService")) {
			since = engine.recognizeTextWithCheck(popBitmap, "sp_nb_pop", cardHeight + 5, mFourHeight, 33, 0, scale, mode, threshold);
		}else{
			since = engine.recognizeTextWithCheck(popBitmap, "sp_nb_pop", cardHeight, mFourHeight, 33, 0, scale, mode, threshold);
		}
		boolean isDoublePop = false;	//双扣判断
		// A result is sent only for this service with 27 or more characters; in every other case a
		// valid string is dropped.
		if (serviceName.equals("Child_WlPyErService") && since.length() >= 27)
			isDoublePop = true;
		
		if(CardCodes.isValidSequence(since)){
			//识别结果
			if(isDoublePop){
				dispatcher.onStatus("self", since);
				System.out.println("双扣对家手牌：" + since);
			}
		}else{
			Logger.writeLog("猜测 牌值识别重复:"+since);
		}
	}
	
	/**
	 * 左出牌、右出牌
	 * @param bmp
	 */
	private void recognizeSide(Bitmap bmp, String type){
		// type serves both as the engine's region key and as the seat label sent to the
		// dispatcher.
		String since = engine.recognizeText(bmp, type, cardWidth, mSideHeight, 40, 0, scale, mode);
		if(since.length() > 0){
			if(CardCodes.isValidSequence(since)){
				//识别结果
				if(phoneType > 0)
					dispatcher.forwardPlayCards(type, since);
				else
					dispatcher.sendPlayCards(type, since);
				
				Log.e("多家出牌："+type, "" + since);
			}else{
				Logger.writeLog("猜测 牌值识别重复:"+since);
			}
		}
	}

	/**
	 * 识别自己的手牌
	 * @param handBitmap
	 */
	private void recognizeSelfHand(Bitmap handBitmap){
		String result = engine.recognizeTextWithCheck(handBitmap, "sp", cardHeight, mBottomHeight, mGridSpace, minCount, scale, mode, offset);
		//过滤非牌值字符
		result = result.replaceAll("[^ABCDE1-9]+","");
		// Minimum lengths per game: BfDdzsr and Clddz need at least 25, Taoshang exactly 27. With
		// the 19–33 window below, a 26-character Taoshang read is dropped and a 30-character
		// BfDdzsr read is sent.
		boolean flagHand = false;
		if (serviceName.equals("Child_BfDdzsrService") && result.length() >= 25) {
			flagHand = true;
		}else if (serviceName.equals("Child_Zhongzhi_TaoshangService") && result.length() == 27) {
			flagHand = true;
		}else if (serviceName.equals("Child_Clddz_DdzSirService") && result.length() >= 25) {
			flagHand = true;
		}
		if(CardCodes.isValidSequence(result)){
			//识别结果
			if(result.length() > 18 && result.length() < 34
					&& flagHand){
				dispatcher.sendHandCards("self", result);
			}
		}else{
			Logger.writeLog("猜测 牌值识别重复:"+result);
		}
	}
	
	/**
	 * Setting false ends run after its current pass; the thread cannot restart the loop.
	 */
	public void setLandscape(boolean isLandscape){
		landscape = isLandscape;
		Log.e(threadName, "isLandscape=" + landscape);
	}
	
	
	@Override
	public void run()
	{
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			// If landscape is false when run starts, the method returns at once.
			while(landscape){
				Thread.sleep(39L);
				// The size is checked without the lock to skip empty queues cheaply and checked
				// again under the lock before peeking.
				if(selfHandQueue.size() > 0){
					synchronized (selfHandQueue) {
						if(selfHandQueue.size() > 0){
							// Peeked rather than polled, so the bitmap stays at the head while it
							// is read and is removed and recycled only afterwards, all under the
							// queue's lock.
							Bitmap selfHand = selfHandQueue.peek();
							// Bitmaps 500 pixels wide or narrower are removed and recycled without
							// being read.
							if(selfHand.getWidth() > 500)
								recognizeSelfHand(selfHand);
							selfHandQueue.poll();
							dispatcher.recycleBitmap(selfHand);
						}
					}
				}
				if(selfPlayQueue.size() > 0){
					synchronized (selfPlayQueue) {
						if(selfPlayQueue.size() > 0){
							Bitmap selfHand = selfPlayQueue.peek();
							if(selfHand.getWidth() > 500)
								recognizeSelfPop(selfHand);
							selfPlayQueue.poll();
							dispatcher.recycleBitmap(selfHand);
						}
					}
				}
				// The side queues have no width check; each pass takes at most one bitmap from
				// each of the five queues, in a fixed order.
				if(leftQueue.size() > 0){
					synchronized (leftQueue) {
						if(leftQueue.size() > 0){
							Bitmap bm = leftQueue.peek();
							recognizeSide(bm, "left");
							leftQueue.poll();
							dispatcher.recycleBitmap(bm);
						}
					}
				}
				if(rightQueue.size() > 0){
					synchronized (rightQueue) {
						if(rightQueue.size() > 0){
							Bitmap bm = rightQueue.peek();
							recognizeSide(bm, "right");
							rightQueue.poll();
							dispatcher.recycleBitmap(bm);
						}
					}
				}
				if(popQueue.size() > 0){
					synchronized (popQueue) {
						if(popQueue.size() > 0){
							Bitmap bm = popQueue.peek();
							recognizeSide(bm, "pop");
							popQueue.poll();
							dispatcher.recycleBitmap(bm);
						}
					}
				}
			}
			
		} catch (Exception ex) {
			// Any exception, including an interrupt during sleep, ends the loop for good.
			System.out.println("ThreadOcr：" + ex);
			ex.printStackTrace();
		}
	}
}
