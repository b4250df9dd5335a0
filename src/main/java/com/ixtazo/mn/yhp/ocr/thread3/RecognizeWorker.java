/*
 * Runs as a background loop that pulls screenshot crops from the five static queues in
 * BitmapQueues, reads card characters from each crop with OcrRecognizer, filters the text and
 * passes it to a ResultDispatcher. The constructor picks the OCR model file and the numeric
 * recognition parameters by matching substrings of the owning service's simple name. The
 * per-service checks in the recognize methods use exact names instead. Each crop is read while its
 * queue's monitor is held, then removed and recycled. setLandscape(true) must be called before
 * run(), because running starts false and the loop would end at once.
 */
package com.ixtazo.mn.yhp.ocr.thread3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ocr5.OcrRecognizer;

import java.util.Queue;

public class RecognizeWorker implements Runnable{


	// 手牌、对家手牌、左边玩家、右边玩家、地主牌
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue; 	
	/**
	 * These fields and selfQueue above alias the queues held in BitmapQueues, so every worker in
	 * the process reads the same queues that other code fills.
	 */
	private static Queue<Bitmap> pairQueue = BitmapQueues.pairQueue; 	
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue; 	
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue; 	
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue; 	

	private String logTag = "图片识别线程";

	/**
	 * Built in the constructor after the model file name has been chosen, so it always loads the
	 * model that the service-name branches selected.
	 */
	private OcrRecognizer engine = null;
	private String serviceName ="";
	/**
	 * Gates the run loop, and is set only through setLandscape.
	 */
	private boolean running = false;
	private Service service;

	private ResultDispatcher resultSink;





	/**
	 * Filled from PhoneTypeUtil in the constructor. Any value above zero sends side results
	 * through sendResultMulti instead of sendResult.
	 */
	private int phoneType = 0;




	/**
	 * ocrWidth is the width argument for recognizeLine on side crops, while ocrBinary is the third
	 * argument to the spaced recognizers for hand crops.
	 */
	private int ocrWidth = 160;
	private int ocrBinary = 160;
	private int mode = 0;
	private int scanMode = 0;

	/**
	 * Both scale and level go to every engine call, and keep these defaults unless a constructor
	 * branch overrides them.
	 */
	private double scale = 4.0;
	private int level = 1;

	// 字符数、单个高度、单个宽度、剪切高度
	private int  charLimit = 20 ;
	private int  cellHeight = 30 ;
	private int  cellWidth = 35 ;
	private int  outputHeight = 35 ;
	private int  channelCount = 3 ;// 遍历的通道数


	/**
	 * The service name read here also drives the later equals checks in recognizeSelf and
	 * recognizeOpponent.
	 */
	public RecognizeWorker(Context context,Service service){


		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;

		// This default model and the field defaults stay in effect when no branch below matches.
		String ocrFile = "jjsk";
		// Order matters here, because "Child_Bf" is also a substring of this name. Testing it
		// second keeps Child_BfGd_GdService on this branch, while Child_BfGdService and
		// Child_BfGdfbService fall into the next one.
		if(serviceName.contains("Child_BfGd_GdService")){
			ocrFile = "djl_new_bf_gd4";
			    this.charLimit = 27;
				this.cellHeight = 35;
				this.outputHeight = 20 ;// 截图高度
				this.ocrWidth = 150 ;
				this.scale = 2.0;// mat 放大

 		}else if(serviceName.contains("Child_Bf")){
			ocrFile = "djl_new_wx";
			    this.charLimit = 27;
				this.cellHeight = 35;
				this.outputHeight = 20 ;// 截图高度
				this.ocrWidth = 150 ;
				this.scale = 2.0;// mat 放大

		}else if(serviceName.contains("Child_Zjyx_Wzsk")){
			ocrFile = "djl_wzcy";
			this.scale = 1.0;
			this.ocrBinary = 155;
			this.ocrWidth = 155;

			this.level = 5 ;
			this.charLimit = 27 ;
			this.mode = 1 ;
			this.cellHeight = 35 ;
			this.outputHeight = 35 ;
			this.cellWidth = 26 ;

		}else if(serviceName.contains("Child_Wx_BfGd")){
			ocrFile = "djl_new_wx";
			this.scale = 2.0;
			this.ocrWidth = 150;

			this.charLimit = 27 ;
			this.cellHeight= 35 ;
			this.outputHeight = 20 ;
			 
		}else if(serviceName.contains("Child_WlGdwxService")){
		    ocrFile = "djl_new_jj";
			this.ocrBinary = 150;
			this.ocrWidth = 150;
			this.charLimit = 27;
		}


		this.engine = new OcrRecognizer(ocrFile,context);


		this.resultSink = new ResultDispatcher(context,service);

		phoneType = PhoneTypeUtil.getPhoneType(context);
		Log.e(logTag, "当前手机为="+phoneType+",spbiny="+ocrBinary);


	}

	// 识别自己的牌
	private void recognizeSelf(Bitmap iBitmap){
		// Child_BfGdService is matched exactly, but Child_BfGdfbService only by substring. Both
		// use the indexed variant with the extra 27 argument.
		String cardText;
		if(serviceName.equals("Child_BfGdService") || serviceName.contains("Child_BfGdfbService")){
			cardText = engine.recognizeSpacedIndexed( iBitmap, "sp", ocrBinary, cellHeight,charLimit, channelCount, scale, level, mode,27);
		}else{
			cardText = engine.recognizeSpaced( iBitmap, "sp", ocrBinary, cellHeight,charLimit, channelCount, scale, level, mode);
		}

		// F is turned into E before cleaning so it survives the filter, which drops everything
		// outside A–E and 1–9. For example, "12F A3x" becomes "12E A3x" and then "12EA3".
		cardText = cardText.replaceAll("F","E");
		cardText = cardText.replaceAll("[^ABCDE1-9]+", "");// 清洗

		// Only the six listed services can send, and each only when exactly 27 characters remain.
		// Any other service name leaves sendOut false.
		boolean sendOut = false ;
		if(serviceName.equals("Child_BfGdService")){
			if(cardText.length() == 27) sendOut = true;
		}else if(serviceName.equals("Child_Zjyx_WzskService")){
			if(cardText.length() == 27) sendOut = true;
		}else if(serviceName.equals("Child_Wx_BfGdService")){
			if(cardText.length() == 27) sendOut = true;
		}else if(serviceName.equals("Child_WlGdwxService")){
			if(cardText.length() == 27) sendOut = true;
		}else if(serviceName.equals("Child_BfGdfbService") ){
			if(cardText.length() == 27) sendOut = true;
		}else if(serviceName.equals("Child_BfGd_GdService") ){
			if(cardText.length() == 27) sendOut = true;
		}


		// A valid text still needs a length from 19 to 33, which the required 27 meets. Invalid
		// texts are only logged.
		if(CardCodes.isValidSequence(cardText)){
			if(cardText.length()>18 && cardText.length()<34){
				if(sendOut)
				    resultSink.sendHand("self",cardText);
			}
		}else {
			Logger.writeLog("猜测 牌值识别重复:"+cardText);
		}

	}

	// 识别出牌
	private void recognizeSide(Bitmap inBitmap,String inpos){

		String tempText ;

		// The fixed 40 and 0 are passed the same way for every side position.
		tempText = engine.recognizeLine( inBitmap, inpos, ocrWidth, outputHeight, 40, 0, scale, level);

		// Only this service maps F to E. Side text gets no character cleaning, so the validity
		// check below sees the raw OCR output.
		if(serviceName.equals("Child_BfGd_GdService")){
			tempText = tempText.replaceAll("F","E");
		}

		// Empty results are dropped without logging.
		if(tempText.length()>0){ 		
			 if(CardCodes.isValidSequence(tempText)){		
				if(phoneType>0)
					resultSink.sendResultMulti(inpos, tempText);
				else 
				    resultSink.sendResult(inpos, tempText);	
				Log.e("多家出牌："+inpos, tempText+"");
			    }else {
					Logger.writeLog("猜测 牌值识别重复:"+tempText);
				}
			
		}

	}

	// 识别对家手牌
	private void recognizeOpponent(Bitmap iBitmap){
		String cardText ;
		// Uses a copy so the shared threshold stays unchanged. For Child_HggameMkService the
		// default 160 becomes 165, since no constructor branch changes ocrBinary for that name.
		int ocrBinaryPop = ocrBinary;
		if(serviceName.equals("Child_HggameMkService")){
			ocrBinaryPop = ocrBinaryPop+5;					
		}

		// Unlike the hand read, this call passes cellWidth, a fixed 33, a channel count of 0 and
		// scanMode.
		cardText = engine.recognizeSpaced( iBitmap, "sp_nb_pop", ocrBinaryPop, cellWidth,33, 0, scale, level,scanMode);
		

		boolean sendOut = false ;
		// A result is accepted only with at least 23 characters and a crop wider than
		// MyApp.scale*690. Longer texts are cut to 27 with fitLength, and texts of 23–26
		// characters are left-padded with E to reach 27. For example, 25 characters get "EE" in
		// front.
		if(serviceName.equals("Child_HggameMkService")){
			if(cardText.length()>=23 && iBitmap.getWidth()>MyApp.scale*690) {

				if(cardText.length()>27){
					cardText = CardRules.fitLength(cardText, 27);				
				}else {
					if(cardText.length()==26) 
						cardText = "E"+cardText;
					else if(cardText.length()==25) 
						cardText = "EE"+cardText;
					else if(cardText.length()==24) 
						cardText = "EEE"+cardText;
					else if(cardText.length()==23) 
						cardText = "EEEE"+cardText;
				}
				sendOut = true;
			}
		}else if(serviceName.equals("Child_WzcySkService") ){

			// This service accepts 27 or more characters and does not trim them.
			if(cardText.length()>=27 ) {
				sendOut = true;
			}
		}else if(serviceName.equals("Child_JxqpPyErService") ){

			if(cardText.length()>=27 ) {
				sendOut = true;

				if(cardText.length()>=27)
				    cardText = CardRules.fitLength(cardText, 27);// 裁剪
			}
		}else if(serviceName.equals("Child_WlPyErService") ){

			if(cardText.length()>=27 ) {
				sendOut = true;

				if(cardText.length()>=27)
				    cardText = CardRules.fitLength(cardText, 27);// 裁剪
			}
		}
		
		// The validity check runs even when sendOut is false, so bad reads are logged for every
		// service.
		if(CardCodes.isValidSequence(cardText)){
			if(sendOut){
				resultSink.onRecognized("self",cardText);
				System.out.println("双扣对家手牌："+ cardText);
			}
		}else {
			Logger.writeLog("猜测 牌值识别重复:"+cardText);
		}
	}

	/**
	 * Turning this off stops run() after its current pass.
	 */
	public void setLandscape(boolean isLandscape){
		running = isLandscape;

		Log.e(logTag, "isLandscape="+isLandscape);
	}



	@Override
	public void run() {
        // Thread names include the thread id, so several workers can be told apart in logs.
        Thread.currentThread().setName("RDeals_"+ Thread.currentThread().getId());
        try {

        	// Each pass sleeps about 39 ms and then takes at most one crop from each queue, in the
        	// order self, pair, left, right, pop.
        	while(running){
  			     System.currentTimeMillis();
        		 Thread.sleep(39);
                 // 手牌宽度超过500才识别                                       	
        		  if(selfQueue.size()>0 ){
                    	// The size check outside the lock is a cheap pre-test. It is repeated
                    	// inside because another thread may empty the queue in between.
                    	synchronized(selfQueue){
                        	 if(selfQueue.size()>0 ){
		                        Bitmap iBitmap = selfQueue.peek()	;
		                        // Crops 500 px wide or narrower are not read, but they are still
		                        // removed and recycled.
		                        if( iBitmap.getWidth()>500){
		                        	recognizeSelf(iBitmap);	                        
		                        }
								selfQueue.poll();
								// The bitmap is recycled here and must not be touched after this
								// point.
								resultSink.releaseBitmap(iBitmap);
                        	 }
                    	}
        		  }
                 // 对家手牌
        		  if(pairQueue.size()>0 ){
                    	synchronized(pairQueue){
                        	 if(pairQueue.size()>0 ){
		                        Bitmap iBitmap = pairQueue.peek()	;
		                        if( iBitmap.getWidth()>500){
		                        	recognizeOpponent(iBitmap);
		                        }
		                        pairQueue.poll();
								resultSink.releaseBitmap(iBitmap);
                        	 }
                    	}
        		  }
                 // 左边玩家
        		 if(leftQueue.size()>0 ){
                    	synchronized(leftQueue){
                        	 if(leftQueue.size()>0 ){
 	                            Bitmap iBitmap = leftQueue.peek()	;
 	                            // Side crops have no width filter, unlike the hand queues.
 	                            recognizeSide(iBitmap,"left");
   			                        leftQueue.poll();
								resultSink.releaseBitmap(iBitmap);
                        	 }
                    	}
       		      }
	                 // 下家
        		 if(rightQueue.size()>0 ){
                    	synchronized(rightQueue){
                        	 if(rightQueue.size()>0 ){
                        		 Bitmap iBitmap = rightQueue.peek()	;
                        		 recognizeSide(iBitmap,"right");
                        		 rightQueue.poll();
								resultSink.releaseBitmap(iBitmap);
                        	 }
                    	}
        		 }
                 // 底牌
        		 if(popQueue.size()>0 ){
                    	synchronized(popQueue){
                        	 if(popQueue.size()>0 ){
 	                            Bitmap iBitmap = popQueue.peek()	;
 	                            recognizeSide(iBitmap,"pop");
 			                    popQueue.poll();
								resultSink.releaseBitmap(iBitmap);
                        	 }
                    	}
                    	
        		 }

        	}


        }catch (Exception ee){
			// Any exception leaves the while loop, so this worker stops and the loop is not
			// resumed here.
			System.out.println("ThreadOcr："+ee);
			ee.printStackTrace();
			
		}

	}

}
