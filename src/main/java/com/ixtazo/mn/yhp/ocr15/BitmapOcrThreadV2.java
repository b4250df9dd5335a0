/*
 * Runs the same polling design over five shared queues, using OcrEngineAlt and reporting through
 * GameServiceBridge. Self hands must reach a minimum length, and side and pop reads must be 1 to
 * 20 characters. Self-pop bitmaps get binarized OCR and length fitting before dispatch as mark
 * text. setLandscape(true) must precede run, and each bitmap is processed, polled and recycled
 * while the thread holds its queue's lock.
 */
package com.ixtazo.mn.yhp.ocr15;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ocr.config.OcrModelSelector;
import com.ixtazo.mn.yhp.ocr.recognize3.OcrEngineAlt;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * 图片OCR线程
 */
public class BitmapOcrThreadV2 implements Runnable {
	
		// 五个队列 轮询出卡牌
		private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
		private static Queue<Bitmap> selfPopQueue = BitmapQueues.selfPopQueue;
		private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
		private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
		private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

		
		private String logTag = "图片识别线程";
		private OcrEngineAlt ocrEngine = null;
		private String gameName = "";
		private boolean landscape = false;//是否横屏
		private int phoneType = 0;
		private int maxRetry = 30;
		private double screenScale = 0;
		/**
		 * Minimum length for a self-hand read to be reported, with no upper bound.
		 */
		private int selfCardLength = 27;
		/**
		 * Self-pop reads of at least this length are passed to CardRules.fitLength with this
		 * target.
		 */
		private int popCardLength = 27;
		private Context context;
		private Service service;
		//OCR 结果分发处理
		private GameServiceBridge resultReporter;

		/**
		 * Unlike BitmapOcrThread, it builds the engine without calling TessDataChecker first; an
		 * exception leaves resultReporter null.
		 */
		public BitmapOcrThreadV2(final Context context,Service service) {
			this.gameName = ServiceStopper2.getContextSimpleName(context);
			this.service = service;
			this.context = context;
			String lang = OcrModelSelector.selectXdqpModel(gameName);
			try {
				if(ocrEngine==null){
					ocrEngine = new OcrEngineAlt(lang, context);
				}
				resultReporter = new GameServiceBridge(context, service);
				phoneType = PhoneTypeUtil.getPhoneType(context);
				Log.e(logTag, "当前手机为="+phoneType+",ocr="+lang+","+gameName+","+maxRetry);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * 识别自己手牌
		 * @param bitmap
		 */
		private void recognizeSelf(Bitmap bitmap){
			if(bitmap!=null){
				try {
					String origin = this.ocrEngine.recognizeFiltered(bitmap, "sp");
					// With the default 27, a valid read of 30 characters is reported, while one of
					// 26 is dropped.
					Boolean openVs = origin.length()>=selfCardLength &&  CardCodes.isValidSequence(origin);
					if(openVs){
						resultReporter.dispatchPlayText("self", origin);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * 识别其他玩家手牌
		 * @param bitmap
		 */
		private void recognizeSide(Bitmap bitmap,String direct){
			try {
				String origin = "";
				// Side bitmaps are read whole, with no cropping and no template suffix.
				origin = this.ocrEngine.recognizeInverted(bitmap, direct);
				boolean isOpen = origin.length()>0 && origin.length()<21 && CardCodes.isValidSequence(origin);
				if(isOpen){
					if(origin.length()<21){
						// A positive phoneType forwards the text; 0 dispatches it with a key.
						if(phoneType>0){
							resultReporter.forwardPlayText(direct, origin);
						}else{
							resultReporter.dispatchPlayTextWithKey(direct, origin);
						}
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		private void recognizePop(Bitmap bitmap){
			if(bitmap!=null){
				try {
					String origin = this.ocrEngine.recognizeBinarized(bitmap, "popsp");
					// For example, a 29-character read goes through fitLength with 27, while a 25-
					// or 26-character read skips fitting.
					if(origin.length()>=this.popCardLength){
						origin = CardRules.fitLength(origin, this.popCardLength);
					}
					// Reads of at least 25 characters are dispatched; shorter valid reads are
					// dropped without a log entry.
					Boolean openVs = origin.length()>=25;
					if(CardCodes.isValidSequence(origin)){
						if(openVs){
							resultReporter.dispatchMkText("self", origin);
						}
					}else{
						Logger.writeLog("猜测 牌值识别重复:"+origin);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		public void setLandscape(boolean landscape) {
			this.landscape = landscape;
			Log.e(logTag, "isLandscape="+landscape);
		}

		@Override
		public void run() {
			Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
			try {
				while (landscape) {
					System.currentTimeMillis();
					Thread.sleep(35);
					if(screenScale==0){
						screenScale = MyApp.scale;
					}
					if(selfQueue.size() > 0) {//自己
						synchronized(selfQueue) {
							if(selfQueue.size() > 0) {
								Bitmap bm = selfQueue.peek();
								// Self bitmaps 500 px wide or narrower are polled and recycled
								// without OCR.
								if (bm.getWidth()>500){
									this.recognizeSelf(bm);
								}
								selfQueue.poll();
								resultReporter.recycleBitmap(bm);
							}
						}
					}
					//自己
					if(selfPopQueue.size() > 0) {
						synchronized(selfPopQueue) {
							if(selfPopQueue.size() > 0) {
								Bitmap bm = selfPopQueue.peek();
								if (bm.getWidth()>500){
									this.recognizePop(bm);
								}
								selfPopQueue.poll();
								resultReporter.recycleBitmap(bm);
							}
						}
					}
					//左
					if(leftQueue.size() > 0) {
						synchronized(leftQueue) {
							if(leftQueue.size() > 0) {
								Bitmap bm = leftQueue.peek();
								// recognizeSide catches its own exceptions, so the poll and
								// recycle below always follow.
								this.recognizeSide(bm,"left");
								leftQueue.poll();
								resultReporter.recycleBitmap(bm);
								
							}
						}
					}
					//右
					if(rightQueue.size() > 0) {
						synchronized(rightQueue) {
							if(rightQueue.size() > 0) {
								Bitmap bm = rightQueue.peek();
								this.recognizeSide(bm,"right");
								rightQueue.poll();
								resultReporter.recycleBitmap(bm);
							}
						}
					}
					//公共牌
					if(popQueue.size() > 0) {
						synchronized(popQueue) {
							if(popQueue.size() > 0) {
								Bitmap bm = popQueue.peek();
								this.recognizeSide(bm,"pop");
								popQueue.poll();
								resultReporter.recycleBitmap(bm);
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
