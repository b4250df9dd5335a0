/*
 * Runs a polling loop that takes bitmaps from three shared queues, recognizes card text in them
 * and forwards valid results through a PdkServiceBridge. Hand bitmaps go through mainOcrParse,
 * while play and deal bitmaps go through ocrCpParse tagged "left" or "pop". Each entry is peeked,
 * parsed, then polled and recycled while that queue's lock is held. The loop runs only while
 * isLandscape is true, so setLandscape(true) must come before run.
 */
package com.ixtazo.mn.yhp.ocr.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
	private String tag="无王识别线程";
	/**
	 * Static and shared through BitmapQueues, so other threads fill these queues; run synchronizes
	 * on each one before touching its head.
	 */
	private static Queue<Bitmap> handQueue= BitmapQueues.selfQueue;
	private static Queue<Bitmap> playQueue= BitmapQueues.playQueue;
	private static Queue<Bitmap> dealQueue= BitmapQueues.popQueue;
	private CardTextRecognizer tesseract=null;
	private String phoneType="";
	
	private boolean isLandscape=false; //true为横屏幕，false为竖屏幕
	private int mobileType=0;
	
	// 配置
	private int cardIgnoreColor=160; //默认过滤阀值
	private int rzmi=160;
	private double sizeAdjust=2; //默认适配
	private int range=1; //默认分割
	private int gzbz= (int) 43; //默认里面的牌大小
	private double ocrGd=0.85;
	private double qccj=0;
	private int angle=0;
	private int cpHeight=35;

	private Service service;
	private PdkServiceBridge bitmaps;
	
	public OcrThread (Context mcContext,Service cps){
		this.phoneType= ServiceStopper2.getContextSimpleName(mcContext);
		this.service=cps;
		// If building the recognizer or bridge throws, the exception is only printed and those
		// fields stay null.
		try {
			if(phoneType.contains("Child_Szmj_Pdk")){
				cardIgnoreColor=160;
				rzmi=150;
			}
			tesseract=new CardTextRecognizer("djl_new_jj",mcContext);
			bitmaps=new PdkServiceBridge(mcContext,cps);
			mobileType=PhoneTypeUtil.getPhoneType(mcContext);
			Log.e(tag, "当前手机为="+mobileType+",biny="+cardIgnoreColor+",ocr="+"djl_new_jj"+"," + phoneType+","+gzbz);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ocr主分析
	 * 
	 */
	private void mainOcrParse(Bitmap bm){
		if(bm!=null){
			String mainRsultStr=tesseract.recognizeWithWidth(bm,"sp",cardIgnoreColor,cpHeight,16,3,sizeAdjust,range,angle);
			// Accepts only valid sequences of 13, 15 or 16 characters; a 14-character result is
			// logged below but not sent.
			if(CardCodes.isValidSequence(mainRsultStr)&&(mainRsultStr.length()==15||mainRsultStr.length()==16||mainRsultStr.length()==13)){
				bitmaps.sendPdkResult("self",mainRsultStr);
				Log.e("手牌传递2", "result="+mainRsultStr);
				}
				Log.e("手牌传递3", "result="+mainRsultStr);
			
		}
	}

	/**
	 * ocr出牌分析
	 * 
	 */
	private void ocrCpParse(Bitmap bm,String type){
		int rMb=rzmi;
		int bz=gzbz;
			// Uses rzmi as the threshold, which the constructor lowers to 150 for "Child_Szmj_Pdk"
			// contexts, unlike the hand path's cardIgnoreColor.
			String rsultStr=tesseract.recognize(bm,type,rMb,bz,20,0,sizeAdjust,range);

			// Accepts valid results of 1 to 16 characters.
			if(rsultStr.length()>0 && rsultStr.length()<17
				&& CardCodes.isValidSequence(rsultStr) ){
				if(rsultStr.length()<17){
				// A positive phone type from PhoneTypeUtil selects forwardPlay; zero or negative
				// selects dispatchPlay.
				if(mobileType>0){
					bitmaps.forwardPlay(type, rsultStr);
				} else {
					bitmaps.dispatchPlay(type, rsultStr);
				}
			}
		}
		
	}
	
	public void setLandscape(boolean isLand){
		this.isLandscape=isLand;
		Log.e(tag, "isLandscape="+isLandscape);
	}
	


	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_"+ Thread.currentThread().getId());
		try {
			 while(isLandscape){
				 long startTime=System.currentTimeMillis();
				 Thread.sleep(35);
				 // Captured once from MyApp.scale on the first pass while still zero.
				 if(qccj==0){
					 qccj=MyApp.scale;
				 }
				 
				

				 
				 if(handQueue.size()>0 ){
					 synchronized (handQueue) {
						 // Re-checked under the lock, since the unlocked size check may be stale.
						 if(handQueue.size()>0){
						 Bitmap bm=handQueue.peek();
						 if(bm.getWidth()>500){
							 mainOcrParse(bm);//本家牌
						 }
						 // Removed only after parsing, so the bitmap stays at the head during OCR;
						 // bitmaps 500 pixels wide or less are removed and recycled unparsed.
						 handQueue.poll();
						 bitmaps.recycleBitmap(bm);
						 }
						}
			 	 }
				 

				 //出牌
				 if(playQueue.size()>0 ){
					 synchronized (playQueue) {
						 if(playQueue.size()>0){
						 Bitmap bm=playQueue.peek();
						 ocrCpParse(bm,"left");
						 playQueue.poll();
						 bitmaps.recycleBitmap(bm);
						 }
						}
				 }
				 
				 if(dealQueue.size()>0 ){
					 synchronized (dealQueue) {
						 if(dealQueue.size()>0){
						 Bitmap bm=dealQueue.peek();
						 ocrCpParse(bm,"pop");
						 dealQueue.poll();
						 bitmaps.recycleBitmap(bm);
						 }
						}
				 }
			 
			}
			} catch(Exception e){
				// Any exception, including an interrupt during the sleep, ends the loop for good.
				System.out.println("ThreadOcr："+e);
				e.printStackTrace();
			}

	}


	
}
