package com.ixtazo.mn.yhp.thread.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable
{
	private String threadName = "图片识别线程";
	private CardOcr cardOcr = null;
	private String serviceName = "";
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> opponentQueue = BitmapQueues.partnerHandQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;//区域识别队列
	private GameServiceBridge gameBridge;
	
	private boolean landscape = false;
	private int phoneType = 0;
	
	private int spWidth = 160;
	private int spBiny = 160;
	private int popWidth = 160;
	
	private int spOffsetY = 0;
	private int popOffsetY = 0;
	
	private double scale = 4;
	
	private int dilateSize = 1,cardHeight = 20,spHeight = 30,popHeight=35,popHeightAlt = 35,extraDilate = 3;
	
	private Service service;
	
	
	public OcrThread(Context context, Service s){
		serviceName = ServiceStopper2.getContextSimpleName(context);
		service = s;
		
		String cardTemplate = "jjsk";
		
		if(serviceName.equals("Child_NbmjgNbMkService") || serviceName.equals("Child_NbmjgNbskService")) {
			scale = 1.0;
			spBiny = 165;
			spWidth = 140;
			popWidth = 165;
			dilateSize = 2;
			cardHeight = 27;
			spOffsetY = 0;
			popOffsetY = 0;
			popHeight = 26;
			
			spHeight = 35;
			popHeightAlt = 25;
			cardTemplate = "djl_new_wxnbmjg";
		}else if(serviceName.equals("Child_LymjFhSkfkbMkService")) {
			scale = 1.0;
			spBiny = 175;
			spWidth = 155;
			popWidth = 175;
			dilateSize = 2;
			cardHeight = 27;
			spOffsetY = 0;
			popOffsetY = 0;
			popHeight = 26;
			
			spHeight = 35;
			popHeightAlt = 25;
			cardTemplate = "djl_new_nbmjgfhbwx";
		}else if(serviceName.equals("Child_NbmjgNbFhbMkService") || serviceName.equals("Child_NbmjgNbFhbSkService")) {
			scale = 1.0;
			spBiny = 170;
			spWidth = 160;
			popWidth = 175;
			dilateSize = 2;
			cardHeight = 27;
			spOffsetY = 0;
			popOffsetY = 0;
			popHeight = 26;
			
			spHeight = 35;
			popHeightAlt = 25;
			cardTemplate = "djl_new_nbmjgfhbwx";
		}

		cardOcr = new CardOcr(cardTemplate,context);//识别手牌
		
		gameBridge = new GameServiceBridge(context, service);
		phoneType = PhoneTypeUtil.getPhoneType(context);
        Log.e(threadName,"当前手机为="+phoneType+",spbiny="+spBiny);
	}

	private void recognizeSpPop(Bitmap input) {
		
		String inputString = cardOcr.recognizeSp(input,"sp_nb_pop",spBiny,popHeight,cardHeight,0,scale,dilateSize,popOffsetY);
	
		boolean flag = false;
		
		//不足27位时在前面用E补齐
		if( (		serviceName.equals("Child_NbmjgNbMkService") || 
					serviceName.equals("Child_NbmjgNbFhbMkService")) && 
					inputString.length() >= 23) {
			flag = true;
			if(inputString.length() == 26 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "E" + inputString;
			}else if(inputString.length() == 25 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EE" + inputString;
			}else if(inputString.length() == 24 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EEE" + inputString;
			}else if(inputString.length() == 23 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EEEE" + inputString;
			}
			
		}else if(serviceName.equals("Child_LymjFhSkfkbMkService") && inputString.length() >= 23) {
			flag = true;
			if(inputString.length() == 26 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "E" + inputString;
			}else if(inputString.length() == 25 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EE" + inputString;
			}else if(inputString.length() == 24 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EEE" + inputString;
			}else if(inputString.length() == 23 && input.getWidth() > 750.0 * MyApp.scale) {
				inputString = "EEEE" + inputString;
			}
			
		}
	
		if(CardCodes.isValidSequence(inputString)){
			if(flag) {
				gameBridge.forwardCard("self", inputString);
				System.out.println("双扣对家手牌："+inputString);
			}
			
		}else{
			Logger.writeLog("猜测 牌值识别重复:" + inputString);

		}

	}

	private void recognizeCards(Bitmap input,String index) {
		String inputString = cardOcr.recognize(input,index,spWidth,popHeightAlt,40,0,scale,dilateSize);
		if(inputString.length() > 0) {
			if(CardCodes.isValidSequence(inputString)){
				if(phoneType > 0){
					gameBridge.playCardDirect(index,inputString);
				} else {
					gameBridge.playCard(index,inputString);
				}

			}else{
				Logger.writeLog("猜测 牌值识别重复:" + inputString);
			}
			
		}

	}
	private void recognizeSpHand(Bitmap input) {

		String inputString = cardOcr.recognizeSp(input,"sp",spBiny,spHeight,cardHeight,extraDilate,scale,dilateSize,spOffsetY );
	
		inputString = inputString.replaceAll("[^ABCDE1-9]+", "");
		boolean flag = false;
		
		if( (		serviceName.equals("Child_NbmjgNbFhbMkService") 
					)   &&
			inputString.length() >= 27 &&
					input.getWidth() > 950.0 * MyApp.scale) {
			flag = true;
		}else if(	
					(	serviceName.equals("Child_NbmjgNbFhbSkService")) && 
					inputString.length() >= 27 && input.getWidth() > 950.0 * MyApp.scale){
			flag = true;
		}else if(	
				(	serviceName.equals("Child_NbmjgNbMkService")
				)   && 
				inputString.length() >= 27 && input.getWidth() > 1065.0 * MyApp.scale){
			flag = true;
		}else if(	
				(	serviceName.equals("Child_NbmjgNbskService")
				)   && 
				inputString.length() >= 27 && input.getWidth() > 1065.0 * MyApp.scale){
			flag = true;
		}else if(	
				(	serviceName.equals("Child_LymjFhSkfkbMkService")
				)   && 
				inputString.length() >= 27 && input.getWidth() > 1065.0 * MyApp.scale){
			flag = true;
		}
		
		
		if(CardCodes.isValidSequence(inputString)){
			if(inputString.length() > 18 && inputString.length() < 34){
				if(flag) {
					gameBridge.sendCard("self", inputString);
				}
				
			}
		}else{
			Logger.writeLog("猜测 牌值识别重复:" + inputString);
		}

	}

	public void setLandscape(boolean isLandscape){
		landscape = isLandscape;
        Log.e(threadName, "isLandscape=" + isLandscape);
	}
	@Override
	public void run()
	{
		Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());

		try{
			while (landscape) {
		long tsLong = System.currentTimeMillis();
				Thread.sleep(30);
				if(selfQueue.size() > 0){
					synchronized (selfQueue){
						if(selfQueue.size() > 0){
							Bitmap b = selfQueue.peek();
							if(b.getWidth() > 500){
								recognizeSpHand(b);
							}
							
							selfQueue.poll();
							
							gameBridge.recycleBitmap(b);
						}
					}

				}
				if(opponentQueue.size() > 0){
					synchronized (opponentQueue){
						if(opponentQueue.size() > 0){
							Bitmap b = opponentQueue.peek();
							if(b.getWidth() > 500){
								recognizeSpPop(b);
							}
							opponentQueue.poll();
							
							gameBridge.recycleBitmap(b);
						}
					}

				}
				if(leftQueue.size() > 0){
					synchronized (leftQueue){
						if(leftQueue.size() > 0){
							Bitmap b = leftQueue.peek();
							recognizeCards(b,"left" );
							leftQueue.poll();
							
							gameBridge.recycleBitmap(b);
						}
					}

				}
				if(rightQueue.size() > 0){
					synchronized (rightQueue){
						if(rightQueue.size() > 0){
							Bitmap b = rightQueue.peek();
							recognizeCards(b,"right" );
							rightQueue.poll();
							
							gameBridge.recycleBitmap(b);
						}
					}

				}
				if(popQueue.size() > 0){
					synchronized (popQueue){
						if(popQueue.size() > 0){
							Bitmap b = popQueue.peek();
							recognizeCards(b,"pop" );
							popQueue.poll();
							
							gameBridge.recycleBitmap(b);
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
