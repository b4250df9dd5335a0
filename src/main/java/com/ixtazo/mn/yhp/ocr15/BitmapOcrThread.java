/*
 * Runs a polling loop that, while the landscape flag is true, takes the head bitmap of each shared
 * queue (self, left, right, pop), OCRs it and sends valid card text to OcrServiceDispatcher. Each
 * bitmap is peeked, processed, then polled and recycled, all while the thread holds that queue's
 * lock. The constructor builds the engine and reporter, and setLandscape(true) must be called
 * before run starts, or the loop exits at once.
 */
package com.ixtazo.mn.yhp.ocr15;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.config.OcrModelSelector;
import com.ixtazo.mn.yhp.ocr.recognize3.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.readout.OcrServiceDispatcher;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class BitmapOcrThread implements Runnable{
	
		// 四个队列 轮询出卡牌
		private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
		/**
		 * These static fields alias the shared BitmapQueues instances, so every thread instance
		 * drains the same queues.
		 */
		private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
		private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
		private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

		
		private String logTag = "图片识别线程";
		private OcrEngine ocrEngine = null;
		private String gameName = "";
		/**
		 * Loop condition for run: it is checked before each pass, and the thread ends once it
		 * reads false.
		 */
		private boolean landscape = false;//是否横屏
		private BitmapEdgeScanner bitmapCropper = new BitmapEdgeScanner();
		private int phoneType = 0;
		private int maxRetry = 30;
		/**
		 * Copied from MyApp.scale on the first loop pass, while it is still 0.
		 */
		private double screenScale = 0;
		/**
		 * Its template-match text is appended to side results only for narrow, tall bitmaps.
		 */
		private TemplateMatcher subRecognizer;
		private Context context;
		private Service service;
		// 识别结果对象
		private OcrServiceDispatcher resultReporter;

		/**
		 * Picks the model from the game name, makes sure its data exists, then builds the engine.
		 * Any exception is printed and leaves the fields after it unset; for example,
		 * resultReporter stays null if the engine fails.
		 */
		public BitmapOcrThread(final Context context,Service service) {
			this.subRecognizer = new TemplateMatcher(context);
			this.gameName = ServiceStopper2.getContextSimpleName(context);
			this.service = service;
			this.context = context;
			String lang = OcrModelSelector.selectWxModel(gameName);
			try {
				if(ocrEngine==null){
					TessDataChecker.ensureTessData(lang, context);
					ocrEngine = new OcrEngine(lang, context);
				}
				resultReporter = new OcrServiceDispatcher(context, service);
				// A positive value routes side results through forwardResult; 0 uses
				// sendCardDetail.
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
				String origin = this.ocrEngine.recognize(bitmap, "sp");
				// Only 17- or 20-character reads that pass isValidSequence are reported; for
				// example, a 19-character read is dropped silently.
				Boolean openVs = (origin.length()==17 || origin.length()==20) && CardCodes.isValidSequence(origin);
				if(openVs){
					resultReporter.dispatchResult("self", origin);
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
				String mkText = "";
				Bitmap self=null;
				// The height limit is 70 times the scale, or 65 for Qyyl games; with a scale of
				// 1.5 this gives 105 px.
				int plateHeight = (int)((gameName.contains("Child_Qyyl_DdzService")?65:70)*MyApp.scale);
				// For a narrow and tall bitmap, the bottom 40*scale pixels are cut off before OCR;
				// with scale 1, a 150x100 bitmap is read as 150x60. The full bitmap is
				// template-matched, and mkText stays empty on the other branch.
				if(bitmap.getWidth()<(180*MyApp.scale) && bitmap.getHeight()>plateHeight){
					int cutValue = (int)(40*MyApp.scale);
					self = bitmapCropper.cropRect(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()-cutValue);
					origin = this.ocrEngine.recognizeWithDebugDump(self, direct);
					mkText = subRecognizer.matchTemplates(bitmap, "");
				}else{
					origin = this.ocrEngine.recognizeWithDebugDump(bitmap, direct);
				}
				// Accepts 1 to 20 characters that form a valid sequence.
				boolean isOpen = origin.length()>0 && origin.length()<21 && CardCodes.isValidSequence(origin);
				if(isOpen){
					// A bitmap narrower than 50*scale whose text holds both D and B is reported as
					// the single code "E".
					if(bitmap.getWidth()<50*MyApp.scale && origin.contains("D")&&origin.contains("B")){
						origin = "E";
					}
					if(origin.length()<21){
						// mkText is appended after the length check, so the reported text can
						// exceed 20 characters.
						origin = origin + mkText;
						if(phoneType>0){
							resultReporter.forwardResult(direct, origin);
						}else{
							resultReporter.sendCardDetail(direct, origin);
						}
					}
				}	
				// Only the cropped copy is recycled here; the queued original is recycled by run
				// through the reporter.
				if(self!=null){
					self.recycle();
				}
			} catch (Exception e) {
				// Exceptions are swallowed so that run still polls and recycles the bitmap.
				e.printStackTrace();
			}
		}

		
		/**
		 * Same as recognizeSelf but accepts 16 or 20 characters; run uses it only for
		 * Wl_LfDdzService games.
		 */
		private void recognizeSelfV2(Bitmap bitmap){
			if(bitmap!=null){
				String origin = this.ocrEngine.recognize(bitmap, "sp");
				Boolean openVs = (origin.length()==16 || origin.length()==20) && CardCodes.isValidSequence(origin);
				if(openVs){
					resultReporter.dispatchResult("self", origin);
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
					// Each pass handles at most one bitmap per queue, so one queue is drained at
					// under about 28 bitmaps a second.
					Thread.sleep(35);
					if(screenScale==0){
						screenScale = MyApp.scale;
					}
					// Size is checked once without the lock and again inside it, because another
					// thread may empty the queue in between.
					if(selfQueue.size() > 0) {//自己
						synchronized(selfQueue) {
							if(selfQueue.size() > 0) {
								// The bitmap stays at the head while it is processed and is
								// removed only after recognition.
								Bitmap bm = selfQueue.peek();
								// Self bitmaps 500 px wide or narrower are still polled and
								// recycled, but never OCRed.
								if (bm.getWidth()>500){
									try {
										if(gameName.contains("Child_Wl_LfDdzService")){
											this.recognizeSelfV2(bm);
										}else{
											this.recognizeSelf(bm);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								selfQueue.poll();
								resultReporter.recycleBitmap(bm);
							}
						}
					}
					//左
					if(leftQueue.size() > 0) {
						synchronized(leftQueue) {
							if(leftQueue.size() > 0) {
								Bitmap bm = leftQueue.peek();
								// recognizeSide catches its own exceptions, so the poll and the
								// recycle after it still run.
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
