package com.ixtazo.mn.yhp.thread.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.ocr.CardOcr;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class RecognizeThread implements Runnable{
	private String logTag="图片识别线程";
	private  CardOcr recognizer = null;
	private String serviceName = "";
	private boolean landscape = false;
	private Service ownerService;
	
	private GameServiceBridge resultSender;
	
	private int playerSeat =0;

	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
  
    private static Queue<Bitmap> popQueue =BitmapQueues.popQueue;
	 // 获取自己的手牌
    private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue; 
    // 获取自己的手牌  经过pop处理裁剪的牌
    private static Queue<Bitmap> selfPopQueue = BitmapQueues.selfPopQueue;
    
    
	private int sideThreshold=160,selfThreshold=160,spbiny=30;
	private int spbiny3=35,spbiny2=35;
	
	private int mode=3;
	private int mode2=0;
	public RecognizeThread(Context context, Service parentService)
	{
		serviceName = ServiceStopper2.getContextSimpleName(context);
		ownerService = parentService;

		// 识别模型名称，按游戏服务选择
		String mModelName ="jjsk";
		
		if (serviceName.equals("Child_WzcySkService") || serviceName.equals("Child_WzcyHkService")) {
			spbiny=spbiny2=35;
			selfThreshold = sideThreshold = 155;
			ocrScale = 1.0;
			ocrLevel = 5;
			selfMaxCards=27;
			mModelName="djl_wzcy";
			mode2=1;
			spbiny3=26;
		} else if (serviceName.equals("Child_TrxxylSrDdzService")) {
			spbiny2=35;
			ocrScale = 3.0 ;
			spbiny=30;
			selfThreshold=91;
			sideThreshold = 160;
			ocrLevel = 3;
			selfMaxCards=33;
			mode2=1;
			mModelName="djl_trxxyl";
		}else if (serviceName.equals("Child_HggameSkService")) {
			spbiny=39;
			spbiny2=35;
			selfThreshold = sideThreshold = 125;
			ocrLevel = 0;
			selfMaxCards=33;
			mode2=0;
			mModelName="djl_hggame";
		}else if (serviceName.equals("Child_HggameMkService")) {
			spbiny=39;
			spbiny2=35;
			selfThreshold = sideThreshold = 125;
			ocrLevel = 0;
			selfMaxCards=33;
			hggameflag=1;
			mode2=0;
			spbiny3=24;
			mModelName="djl_hggame";
		}else if (serviceName.contains("Child_WxBfDdzHyDdzsirService")) {
			selfMaxCards=27;
			mode=0;
			mModelName="djl_bfddzfwx";
			spbiny=43;
		}else if (serviceName.contains("Child_WxBfDdzHyDdzsirenService")) {
			selfMaxCards=33;
			mode=0;
			mModelName="djl_bfddzfwx";
			spbiny=40;
		}else if (serviceName.contains("Child_Jxqp")||(serviceName.contains("Child_Wl")&&!serviceName.contains("Child_Hlmj"))) {
			mModelName="djl_new_jj";
			ocrLevel = 4;
			selfMaxCards=27;
			spbiny=spbiny2=35;
		}else if (serviceName.contains("Child_Hlmj")) {
			sideThreshold=140;
			selfThreshold = 110;
			mModelName="djl_new_hlmj3";
			ocrScale = 5.0;
			spbiny=35;
			spbiny2=24;
			selfMaxCards=33;
		}

		recognizer = new CardOcr(mModelName,context);
		resultSender = new GameServiceBridge(context, parentService);
		
		playerSeat=PhoneTypeUtil.getPhoneType(context);
		
		android.util.Log.e(logTag, "当前手机为="+playerSeat+",spbiny="+selfThreshold);
	 
	}
	
	private int selfMaxCards=20;
	private int hggameflag=0;
	private double ocrScale =4.0;
	private int ocrLevel = 1;
	
	private  boolean okv(String nr, int w,int l) {
			if (nr.length() == 3) {
				if (w > MyApp.scale * 100) {
					return false;
				}
			}
			return true;
	}
	
	private void recognizeSelfHand(Bitmap bmp) {
	 
		String raw = recognizer.recognizeSpecial(bmp, "sp",selfThreshold,  spbiny, selfMaxCards,mode,ocrScale,ocrLevel,mode2);
		
		String nr=raw.replaceAll("[^ABCDE1-9]+", "");
		boolean flag=false;
		
		if(serviceName.equals("Child_HggameSkService")&&nr.length() >=23&&bmp.getWidth()>MyApp.scale*1100)
		{
				if(nr.length()>= 23)
				{
					nr = CardRules.fitLength(nr, 27);
				}
				else
				{
					if (nr.length() == 26) {
						nr = "E" + nr;
					}
					else if (nr.length() == 25) {
						nr = "EE" + nr;
					}
				}
				flag=nr.length()>26;
		}
		else if (serviceName.equals("Child_HggameMkService")&&nr.length() >=23&&bmp.getWidth()>MyApp.scale*1100)
		{
				if(nr.length()>= 23)
				{
					nr = CardRules.fitLength(nr, 27);
				}
				
				flag=nr.length()>26;
		}
		else if(serviceName.equals("Child_WxBfDdzHyDdzsirService")&&nr.length() >=19)
		{
			flag=true;
		}
		else if (serviceName.equals("Child_WxBfDdzHyDdzsirenService")&&(nr.length() ==25||nr.length() ==33)) 
		{
			flag=true;
		}
		else if (serviceName.equals("Child_TrxxylSrDdzService")) {
				flag=(nr.length()==25||nr.length()==33)&&raw.length()==nr.length();
		}
		else if (serviceName.equals("Child_WzcySkService")&&nr.length() ==27) 
		{
			flag=true;
		}
		else if (serviceName.equals("Child_WzcyHkService")&&nr.length() ==27) 
		{
			flag=true;
		}
		else if (serviceName.equals("Child_JxqpPysrService")&&nr.length() ==27) 
		{
			flag=true;
		}
		else if (serviceName.equals("Child_JxqpPyErService")&&nr.length() ==27) 
		{
			flag=true;
		}
		else if (serviceName.contains("Child_WlPy")&&nr.length() ==27) 
		{
			flag=true;
		}
		else if (serviceName.contains("Child_HlmjDdzSi")&&(nr.length() ==25||nr.length() ==33)) 
		{
			flag=true;
		}

		boolean ff= CardCodes.isValidSequence(nr);
		if (ff)
		{	
			if(nr.length()> 18&&nr.length()<34&&flag)
			{	
				 resultSender.dispatchPlayText("self", nr);
			 
			}
		}
		else
		{
			Logger.writeLog("猜测 牌值识别重复:" + nr);
		}
	}
	
	private void recognizePopHand(Bitmap bmp) {
		boolean shouldSend;
		
		String nr = recognizer.recognizeSpecial(bmp, "sp_nb_pop", selfThreshold,  spbiny3, 33,0,ocrScale,ocrLevel,hggameflag);
		
		if (serviceName.equals("Child_HggameMkService")&&nr.length() >=23&&bmp.getWidth()>MyApp.scale*690)
		{
				if(nr.length()>27)
				{
					nr = CardRules.fitLength(nr, 27);
				}		
				else
				{
					if (nr.length() == 26) {
						nr = "E" + nr;
					}
					else if (nr.length() == 25) {
						nr = "EE" + nr;
					}
					else if (nr.length() == 24) {
						nr = "EEE" + nr;
					}
					else if (nr.length() == 23) {
						nr = "EEEE" + nr;
					}
				}
				
				shouldSend=true;
		}
		else if (((serviceName.equals("Child_WzcySkService")&&nr.length() >=27)||(serviceName.equals("Child_JxqpPyErService")&&nr.length() >=25)||(serviceName.equals("Child_WlPyErService")&&nr.length() >=25)))
		{
			shouldSend = true;
		}
		else
		{
			shouldSend=false;
		}
		if (nr.length() >= 27) {
			nr = CardRules.fitLength(nr, 27);
		}
		boolean ff = CardCodes.isValidSequence(nr);
		if (ff)
		{	
			if (shouldSend) 
			{
				resultSender.dispatchMkText("self", nr);
				System.out.println("双扣对家手牌："+nr);
			}
		}
		else
		{
			Logger.writeLog("猜测 牌值识别重复:" + nr);
		}
	}
	private void recognizeSideHand(Bitmap bmp, String pos) {

		// 图片识别
		/**
		 * 贤贤贤斗地主缩放
		 */
		if (serviceName.equals("Child_TrxxylSrDdzService")) {
			sideThreshold=MyApp.scale==1.0?155:160;
		}
		  
		String nr = recognizer.recognize(bmp, pos, sideThreshold, spbiny2, 40,0,ocrScale,ocrLevel);
	 
		if (serviceName.equals("Child_TrxxylSrDdzService")) {
			if(resultSender.hasExtraFlag()){
				nr=okv(nr, bmp.getWidth(),27)?nr:"";
				if(nr.length()==2&&nr.contains("E"))
				{
					nr="EE";
				 
				}
			}
			else
			{
				Log.e("", "地主未出牌");
			}
		}
		if (nr.length() > 0) {
			// 发送识别结果
			boolean ff = CardCodes.isValidSequence(nr);
			if (ff) {
				
				/**
				 * 多家联动
				 */
				if(playerSeat>0){
					resultSender.forwardPlayText(pos, nr);
				}else{
					resultSender.dispatchPlayTextWithKey(pos, nr);	
				}
				
				Log.e("多家出牌："+pos, nr+"");
			}
			else
			{
				Logger.writeLog("猜测 牌值识别重复:" + nr);
			}
		}
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;

		android.util.Log.e(logTag, "isLandscape="+landscape);
	}

	@Override
	public void run(){		
		Thread.currentThread().setName("RDeals" + "_" + Thread.currentThread().getId());
 	 
		 
		try {
			while (landscape) {
				
		 
				long startTime = System.currentTimeMillis();
				Thread.sleep(39);
				
				
				if(selfQueue.size()>0)
				{ 	
				synchronized (selfQueue) 
				{
					
					if(selfQueue.size()>0)
					{
						Bitmap bmp = selfQueue.peek();
					 
						if (bmp.getWidth() > 500) {
							recognizeSelfHand(bmp);
						}
						selfQueue.poll();
						resultSender.recycleBitmap(bmp);
					}
				}
				}
				if(selfPopQueue.size()>0)
				{
					synchronized (selfPopQueue) {
						if(selfPopQueue.size()>0)
						{
						 
							Bitmap bmp = selfPopQueue.peek();
							if (bmp.getWidth() > 500) {
								recognizePopHand(bmp);
							}
							selfPopQueue.poll();
							resultSender.recycleBitmap(bmp);
						}
					}
				}
				// 队列
				if(leftQueue.size()>0)
				{
				synchronized (leftQueue) {
					if(leftQueue.size()>0)
					{
					 
							Bitmap bmp = leftQueue.peek();
							recognizeSideHand(bmp, "left");
						
						leftQueue.poll();
						resultSender.recycleBitmap(bmp);
					}
					}
				}
				if(rightQueue.size()>0)
				{
				synchronized (rightQueue) {
					if(rightQueue.size()>0)
					{					 
						Bitmap bmp = rightQueue.peek();
						recognizeSideHand(bmp, "right");	
						rightQueue.poll();
						resultSender.recycleBitmap(bmp);
					}
					}
				}
				if(popQueue.size()>0)
				{
					synchronized (popQueue) {
						if(popQueue.size()>0)
						{ 
							Bitmap popBitmap = popQueue.peek();
							recognizeSideHand(popBitmap, "pop");	
							popQueue.poll();
							resultSender.recycleBitmap(popBitmap);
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
