/*
 * Polls the shared hand, left, right and pop queues in BitmapQueues, reads each crop with
 * OcrRecognizer and hands valid text to a GameServiceBridge, in the same way as the thread3
 * worker. For Child_Hggame services, the OCR text is extended with "E" characters counted by
 * template matching against E1 and E2 images. The templates are loaded lazily at MyApp.scale and
 * cached in fields. Narrow, tall side crops also get a TemplateMatcher reading of their full
 * image, which is appended after the validated text. setLandscape(true) must be called before
 * run(), or the loop exits immediately.
 */
package com.ixtazo.mn.yhp.recognize.worker.hggame;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.capture7.GameServiceBridge;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.mn.yhp.ocr5.OcrRecognizer;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.template.TemplateMatcher;

import java.util.Queue;

import org.opencv.core.Mat;

public class RecognizeThread implements Runnable{

	
	// 手牌、对家手牌、左边玩家、右边玩家、地主牌
	private static Queue<Bitmap> selfQueue = BitmapQueues.cardQueue; 	
	private static Queue<Bitmap> pairQueue = BitmapQueues.pairQueue; 	
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue; 	
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue; 	
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue; 	
	
	private String logTag = "图片识别线程";
 
	private OcrRecognizer ocrEngine = null;
	private String serviceName ="";
	private boolean running = false;
	private Service service;
	
	/**
	 * Kept so templates can be loaded later, on first use, from the recognize methods.
	 */
	private Context context;


	private GameServiceBridge resultSink;
	
	
	private int phoneType = 0;

	private int ocrWidth = 160;
	private int ocrBinary = 160;
	private int mode = 0;
	private int scanMode = 0;

	private double scale = 4.0;
	private int level = 1; 
	
	// 字符数、单个高度、单个宽度、剪切高度
	private int  charLimit = 30 ;
	/**
	 * The default character limit here is 30, unlike the other worker's 20, and only the
	 * Child_Hggame branch raises it.
	 */
	private int  cellHeight = 30 ;
	private int  cellWidth = 35 ;
	private int  outputHeight = 35 ;
	private int  channelCount = 3 ;// 遍历的通道数   
	
	/**
	 * Each template stays null until first needed, and is then loaded once at MyApp.scale and
	 * reused for the life of this instance.
	 */
	private Mat spTemplate1 = null ;// E1	 
	private Mat spTemplate2 = null ;// E2	 
	private Mat outTemplate1 = null ;// E1 out
	private Mat outTemplate2 = null ;// E2 out
	

	/**
	 * Reads extra text from narrow, tall side crops, and that text is appended to the sent result.
	 */
	private TemplateMatcher textReader;
	
	// 剪切图片
	private BitmapEdgeScanner cropper = new BitmapEdgeScanner();

	public RecognizeThread(Context context,Service service){


		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = service;		
		this.context = context;
		// This model is used unless the service name contains "Child_Hggame".
		String ocrFile = "djl_new_jj";

		this.textReader = new TemplateMatcher(context);
	    
	    if(serviceName.contains("Child_Hggame")){// 欢乐厅
			this.scale = 4.0;
			this.ocrBinary = 130;
			this.ocrWidth = 130;
			this.level = 0;
			this.charLimit = 33 ;
			this.mode = 0 ;
			ocrFile = "djl_hggame";
			
			this.cellHeight = 39 ;
			this.outputHeight = 35 ;
	    }
 

		this.ocrEngine = new OcrRecognizer(ocrFile,context);
		

		
		this.resultSink = new GameServiceBridge(context,service);
		
		phoneType = PhoneTypeUtil.getPhoneType(context);		
		Log.e(logTag, "当前手机为="+phoneType+",spbiny="+ocrBinary);
	}
	


	// 识别自己的牌
	private void recognizeSelf(Bitmap iBitmap){				
		  String cardText = ocrEngine.recognizeSpaced( iBitmap, "sp", ocrBinary, cellHeight, 
				  								    charLimit, channelCount, scale, level, mode);
		  
		  // There is no F-to-E mapping here, so any F is removed by this filter.
		  cardText = cardText.replaceAll("[^ABCDE1-9]+", "");
		  
		  // The E templates are only consulted for Child_Hggame services, and only when more than
		  // 20 characters survived cleaning.
		  if( serviceName.contains("Child_Hggame") && cardText.length() > 20) { 
	 
				   // Templates load only once MyApp.scale is positive. Names containing
				   // "A1Service" get the jpg pair and other Child_Hggame names get the png pair.
				   if(MyApp.scale > 0 && this.spTemplate1 == null){// 按屏幕比例加载模板

					   if(serviceName.contains("Child_Hggame") && serviceName.contains("A1Service")){
					       this.spTemplate1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_sp_e1.jpg");
					       this.spTemplate2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_sp_e2.jpg");
				       }else{
					       this.spTemplate1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sp_mb_t_e1.png");
					       this.spTemplate2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sp_mb_t_e2.png");
				       }
				   }
	 
					    int e1Num = TemplateMatchHelper.countMatches(this.spTemplate1 ,iBitmap,"SP_E1");
					    int e2Num = TemplateMatchHelper.countMatches(this.spTemplate2 ,iBitmap,"SP_E2");
	 

					    // Builds the prefix from the counts. One E1 match gives "E", two give
					    // "EE", and E2 matches append one or two more. Counts other than 1 or 2
					    // add nothing, so e1Num=2 and e2Num=1 give "EEE".
					    String hgEs ="";
					    if(e1Num == 1){
					    	hgEs = "E";
					    }
					    
					    if(e1Num == 2){
					    	hgEs = "EE";
					    }
					    
					    if(e2Num == 1){
					    	hgEs = hgEs+"E";
					    }
					    
					    if(e2Num == 2){
					    	hgEs = hgEs+"EE";
					    }
					   
					    cardText = hgEs + cardText;
					    
					    Log.e("哈狗="+cardText.length(), cardText+","+hgEs);
					    // Texts of 26 characters are written to the log file together with width
					    // and match counts.
					    if(cardText.length() == 26 ){
							Logger.writeLog("哈狗猜测:"+cardText+",w="+iBitmap.getWidth()+",e1="+e1Num+",e2="+e2Num); 
						}
		  }


	    boolean sendOut = false ;
		if(serviceName.contains("Child_Hggame")){// 欢乐厅
			// In crops at least MyApp.scale*1015 wide, 24 characters get one E and 23 get two.
			// Both cases end at 25, and the 24 check runs first, so its result is not padded
			// again.
			if(iBitmap.getWidth()>=MyApp.scale*1015){
				 if(cardText.length() == 24)
					 cardText = "E" + cardText;
				 if(cardText.length() == 23)
					 cardText = "EE" + cardText;
			}
			// Only texts of 25 or 33 characters are sent, and any other service never sends from
			// here.
			if(cardText.length() == 25 || cardText.length() == 33){
				sendOut = true;
			}
 		}
		

		if(CardCodes.isValidSequence(cardText)){				
			 if(cardText.length()>18 && cardText.length()<34){
				 if(sendOut)
					 resultSink.dispatchResult("self", cardText);
				}						
		}else {
	 		Logger.writeLog("猜测 牌值识别重复:"+cardText);	 		 	 						
		}

		
	}

	// 识别出牌
	private void recognizeSide(Bitmap inBitmap,String inpos){
		
		// This catch only skips the current crop, while an exception in recognizeSelf reaches run
		// and ends the loop.
		try {
		        
			String floorText = "";
			   // Crops narrower than MyApp.scale*180 and taller than MyApp.scale*70 lose their
			   // bottom MyApp.scale*40 px before OCR, while matchTemplates reads the uncropped
			   // image. With scale 2, that means width under 360, height over 140 and 80 px cut.
			   // run still recycles the original bitmap it holds.
			   if(inBitmap.getWidth()<MyApp.scale*180&&inBitmap.getHeight()>MyApp.scale*70){
				   int hg = (int)(MyApp.scale*40);
				   Bitmap tmpBitmap = cropper.cropRect(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight()-hg);;
			       floorText = textReader. matchTemplates(inBitmap, "");					
			       inBitmap = tmpBitmap;
				}
				
				String tempText = ocrEngine.recognizeLine(inBitmap, inpos, ocrWidth, outputHeight, 40, 0, scale, level);
			
				
				  // E counting for side crops also requires getRemainingCount() on the bridge to
				  // be above zero.
				  if(serviceName.contains("Child_Hggame") && resultSink.getRemainingCount() > 0 ){ 
					   // Each template is loaded only while null, so the first branch that runs
					   // fixes the templates for this instance.
					   if(serviceName.contains("Child_HggameSkA1Service")
							||serviceName.contains("Child_HggameMkA1Service")
									||serviceName.contains("Child_HggameSkyA1Service")){

						   if(outTemplate1 == null)
							   this.outTemplate1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_out_e1.jpg");
						   if(outTemplate2 == null)
							   this.outTemplate2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_sk_out_e2.jpg");
					   }else if(serviceName.contains("Child_HggameLbA1Service")){
						   if(this.outTemplate1 == null)
							   this.outTemplate1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_lb_out_e1.jpg");
						   if(outTemplate2 == null)
							   this.outTemplate2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_lb_out_e2.jpg");
					   }else {
						   if(outTemplate1 == null)
						       this.outTemplate1 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_out_mb_t_e1.png");
						   if(outTemplate2 == null)
						       this.outTemplate2 = TemplateMatchHelper.loadScaledTemplate(MyApp.scale, this.context, "hg/hg_out_mb_t_e2.png");
					   }
					   
					    int e1Num = TemplateMatchHelper.countMatches(this.outTemplate1 ,inBitmap,"OUT_E1");
					    int e2Num = TemplateMatchHelper.countMatches(this.outTemplate2 ,inBitmap,"OUT_E2");
 					   

					    // The prefix is built exactly as in recognizeSelf.
					    String hgEs ="";// E1、E2有多少个
					    if(e1Num == 1){
					    	hgEs = "E";
					    }					    
					    if(e1Num == 2){
					    	hgEs = "EE";
					    }
					    
					    if(e2Num == 1){
					    	hgEs = hgEs+"E";
					    }
					    
					    if(e2Num == 2){
					    	hgEs = hgEs+"EE";
					    }
					   
					    tempText = hgEs + tempText;
					    Log.e("哈狗E",tempText+"");
				  }
	 			

				if(tempText.length()>0){
					   					 
	 				if(CardCodes.isValidSequence(tempText)){				
	 					// Only the OCR part is validated, and the floor text is appended
	 					// afterwards.
	 					String curString = tempText+floorText ;

	 					if(phoneType>0)
	 						resultSink.sendRoundCards(inpos, curString);
	 					else 
	 	 					resultSink.sendCardsTo(inpos, curString);	 	
	 					
						Log.e("多家出牌："+inpos, curString+"");
				    }else {
						Logger.writeLog("猜测 牌值识别重复:"+tempText);				
					}
				}
	 			
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * run() checks this flag once per pass.
	 */
	public void setLandscape(boolean isLandscape){
		running = isLandscape;
			
		Log.e(logTag, "isLandscape="+isLandscape);
	}

 
 
	@Override	
	public void run() {  
            Thread.currentThread().setName("RDeals_"+ Thread.currentThread().getId());
	        try {	          
 	  
	        	// Each pass takes at most one crop from each of the hand, left, right and pop
	        	// queues, in that order.
	        	while(running){	        		
	  			     System.currentTimeMillis();
	        		 Thread.sleep(39);
                     // 手牌宽度超过500才识别                                       	
	        		  if(selfQueue.size()>0 ){
	                    	synchronized(selfQueue){
	                        	 if(selfQueue.size()>0 ){
			                        Bitmap iBitmap = selfQueue.peek()	;
			                        // Hand crops 500 px wide or narrower are skipped, but they are
			                        // still removed and recycled.
			                        if( iBitmap.getWidth()>500){
			                        	recognizeSelf(iBitmap);	                        
			                        }
									selfQueue.poll();
									// The bitmap is recycled here, after recognition and removal
									// from the queue.
									resultSink.recycleBitmap(iBitmap);
	                        	 }
	                    	}
	        		  }
                      // 左边玩家
	        		 if(leftQueue.size()>0 ){
	                    	synchronized(leftQueue){
	                        	 if(leftQueue.size()>0 ){
	 	                            Bitmap iBitmap = leftQueue.peek()	;
									recognizeSide(iBitmap,"left");	                        
   			                        leftQueue.poll();
									resultSink.recycleBitmap(iBitmap);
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
									resultSink.recycleBitmap(iBitmap);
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
									resultSink.recycleBitmap(iBitmap);
	                        	 }
	                    	}
	                    	
	        		 }
	        			        		
	  
	        	}          	
 	        	
	        }catch (Exception ee){
				// An exception ends the loop and this thread's work.
				System.out.println("ThreadOcr："+ee);
				ee.printStackTrace();
				
			}
       
	}

	 
}
