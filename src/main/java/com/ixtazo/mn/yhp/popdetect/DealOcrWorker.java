/*
 * Runs an OCR loop over two shared bitmap queues: hand-area frames from BitmapQueues.selfQueue and
 * played-card frames from BitmapQueues.popQueue. Each pass sleeps 32 ms and takes at most one
 * frame from each queue under that queue's lock. It recognizes the frame's text with
 * CardTextRecognizer and, when CardCodes accepts the string, hands it to PdkServiceBridge. The
 * constructor picks the OCR data set and thresholds from the context's simple name.
 * setLandscape(true) has to be called before run, because the loop ends as soon as isLandscape is
 * false.
 */
package com.ixtazo.mn.yhp.popdetect;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class DealOcrWorker implements Runnable{
	/**
	 * Static references to the shared queues. SpCardReader offers into selfQueue and OutReader
	 * into popQueue, so every worker reads the same frames.
	 */
	private static Queue<Bitmap> cardQueue = BitmapQueues.selfQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String threadLabel = "无王识别线程";
    private CardTextRecognizer ocrUtil=null;
    private String childName="";
    private boolean isLandscape = false;
    private int phoneType = 0;
    private int handleHighThreshold=160;
    private int biny=160;
    private double tessBean=2.0;
    private int engBean=1;
    private int ht_pop=43;
    private double checkBean_pop=0.85;	
	private double virtualHeight = 0;
	private int ocrHigh=0;
	private int ht_happy=35;
	private Service service;
	private PdkServiceBridge dealSpCard;
	public DealOcrWorker(Context context,Service service){
    	this.childName=ServiceStopper2.getContextSimpleName(context);
    	this.service = service;
    	// The default is data set "djl_new_jj" with both thresholds at 160. The first context name
    	// that matches overrides them; for example "Child_Zhongzhi_" gives 140 and 140. An
    	// exception here is only printed, which can leave ocrUtil or dealSpCard unset for later
    	// calls.
    	String data_path="djl_new_jj";
		try
		{		
			if(childName.contains("Child_Zhongzhi_"))
	    	{
				data_path="djl_new_zhongzhi_pdk";
				biny=140;
				handleHighThreshold=140;
	    	}else if(childName.contains("Child_Xmscmj_PdkEr"))
	    	{
	    		engBean=2;
	    		handleHighThreshold=200;
	    		biny=170;
	    		data_path="djl_xmscmj";
	    	}
	    	ocrUtil = new CardTextRecognizer(data_path, context);
	    	dealSpCard=new PdkServiceBridge(context, service);
	    	phoneType = PhoneTypeUtil.getPhoneType(context);
	    	Log.e(threadLabel,"当前手机为="+phoneType+",biny="+biny+",ocr="+data_path+","+childName+","+ht_pop);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	 /**
	  * Recognizes the hand strip with key "sp", biny and ht_happy (35). Only strings CardCodes
	  * accepts with length 13, 15 or 16 are sent as "self"; for example, a valid 14-character
	  * result is only logged. A null bitmap is skipped.
	  */
	 private void ocrTempImage2(Bitmap bmps)//手牌区域处理
	 {	
		 if(bmps!=null)
	     {
			 String check_happy = ocrUtil.recognizeWithWidth(bmps,"sp",  biny,ht_happy,16,3,tessBean,engBean,ocrHigh);		
		     if(CardCodes.isValidSequence(check_happy))
		     {    	    			    
		    	 if(check_happy.length()==15||check_happy.length()==16||check_happy.length()==13)
	    		{
		    		 dealSpCard.sendPdkResult("self",check_happy);
		    		 Log.e("手牌传递2", "result="+check_happy);
	    		}
		    }
		    
		    
		    Log.e("手牌传递3", "result="+check_happy);
	    }
		 
	 }
	 /**
	  * Recognizes a played-card strip using handleHighThreshold and ht_pop (43). A result of 1 to
	  * 16 characters that CardCodes accepts is forwarded under namekey. Empty or longer results
	  * are dropped.
	  */
	 private void ocrTempImage3(Bitmap bmps,String namekey)
	 {
		 String result = ocrUtil.recognize(bmps,namekey,   handleHighThreshold, ht_pop,20,0,tessBean,engBean);
		 if(result.length()>0&&result.length()<17)
		 {
			if(CardCodes.isValidSequence(result))
			{
				boolean isofVaild=false;
				if(result.length()<17)
				{
					isofVaild=true;
				}
				if(isofVaild) {
					// This applies only in the "Child_Zhongzhi_Sr_Pdk" and "Child_Zhongzhi_Jx_Pdk"
					// contexts. There, a 5-character result from a bitmap 241 to 259 px wide goes
					// through CardCodes.normalize first.
					if ((childName.contains("Child_Zhongzhi_Sr_Pdk")||childName.contains("Child_Zhongzhi_Jx_Pdk"))&&result.length() == 5&&bmps.getWidth()>240&&bmps.getWidth()<260) {
						result = CardCodes.normalize(result);
					}
					// phoneType above 0 routes the result to forwardPlay; 0 or below routes it to
					// dispatchPlay.
					if(phoneType>0)
					{
						dealSpCard.forwardPlay(namekey,result);
					}else
					{
						dealSpCard.dispatchPlay(namekey,result);
					}
				}
			}			 
		 }

	 }	
	/**
	 * 设置此监视器的所在位置
	 * 
	 * @param isLandscape
	 *            所在位置,true为横向,false为纵向
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		Log.e(threadLabel, "isLandscape="+isLandscape);
	}	 

	@Override
	public void run() {

		// 此处指定线程名称,便于在异常捕获中直接定位线程所在文件位置
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try 
		{
			// isLandscape is read once per pass, so setLandscape(false) stops the loop after the
			// current frames finish.
			while (isLandscape) 
			{	long time_start = System.currentTimeMillis();
				Thread.sleep(32);
				// virtualHeight copies MyApp.scale on every pass until that value is nonzero.
				// SpCardReader.configure sets it.
				if(virtualHeight==0){
					this.virtualHeight=MyApp.scale;
				}

				// The size check outside the lock avoids locking an empty queue. It is repeated
				// inside because another consumer may poll in between.
				if (cardQueue.size() > 0) {
					synchronized (cardQueue) {
						if (cardQueue.size() > 0) {
							// The frame is peeked, processed and only then polled, so it stays
							// queued while OCR runs. It is recycled in every case, including
							// frames 500 px wide or narrower, which skip OCR.
							Bitmap averageBitmap=cardQueue.peek();
							if(averageBitmap.getWidth() > 500) {
								ocrTempImage2(averageBitmap);
							}
							cardQueue.poll();
							dealSpCard.recycleBitmap(averageBitmap);
						}
					}
				}
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {							
							Bitmap popBitmap=popQueue.peek();
							ocrTempImage3(popBitmap,"pop");
							popQueue.poll();
							dealSpCard.recycleBitmap(popBitmap);
						}
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			// Any exception, including an interrupt during sleep, ends the loop and the thread.
			System.out.println("ThreadOcr：" + ex);
			ex.printStackTrace();
		}
	}
}
