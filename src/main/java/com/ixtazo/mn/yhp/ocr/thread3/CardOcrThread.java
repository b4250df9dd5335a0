/*
 * Runs a polling loop that takes bitmaps from five shared static queues, runs a CardOcrProcessor
 * region recognizer on each, and passes card strings that pass CardCodes.isValidSequence to a
 * ResultDispatcher. The constructor chooses the OCR parameters and model directory from the
 * context's simple name. The loop runs only while landscape is true, so setLandscape(true) must be
 * called before run starts, or run returns at once. For each queue, the head bitmap is peeked,
 * recognized, then polled and handed to releaseBitmap under the queue's lock, so it stays queued
 * while it is being read.
 */
package com.ixtazo.mn.yhp.ocr.thread3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ocr5.CardOcrProcessor;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class CardOcrThread implements Runnable{
	private String threadName="图片识别线程";
	private ResultDispatcher resultReporter;
	private CardOcrProcessor ocrEngine=null;
	private String gameType="";
	private boolean landscape=false;
	private int deviceType=0;
	private Service service;
	private  int sideWidth=160;
	private  int spbinyWidth=160;
	private  int specialMode=0;
    private int threshold=0;
    
    private double scale=4; 
	private int       mode=1;
	
	private int charCount=20;//显示牌的数量
	private int offsetY=30;
	private int cropTop=35;
	private int sideOffsetY=35;
	private int charSpacing=3;//牌的间距
	
	/**
	 * These static queues are shared with whatever fills them; run locks on each queue object
	 * itself, so producers must lock on the same object.
	 */
	private static  Queue<Bitmap> popQueue=BitmapQueues.selfQueue;
	private static Queue<Bitmap> centerQueue=BitmapQueues.partnerHandQueue;
	private static Queue<Bitmap> leftQueue=BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue=BitmapQueues.rightQueue;
    private     static  Queue<Bitmap> popQueue2=BitmapQueues.popQueue;
	/*
	 * 构造方法
	 */
  public CardOcrThread(Context context,Service service){
	    gameType=ServiceStopper2.getContextSimpleName(context);
	    this.service=service;
	    
	   String rootDir="jjsk";
	   // Only context names containing this substring change the defaults; every other game keeps
	   // scale 4, mode 1, 20 characters and the "jjsk" model directory.
	   if(gameType.contains("Child_Zjyx_Wzsk")) {
			  scale=1;//描绘的比例倍数
		        spbinyWidth=160;
		        sideWidth=180;//左右开牌大小
		    mode=5;
		    charCount=27;//牌的张数
		    rootDir="djl_new_zjyxdt_wzsk";
		    specialMode=1;
		    cropTop=26;
		    offsetY=35;
		    sideOffsetY=35;
	    }
	    ocrEngine=new CardOcrProcessor(rootDir,context);
	    resultReporter=new ResultDispatcher(context,service);
	  deviceType=PhoneTypeUtil.getPhoneType(context);
	  Log.e(threadName, "当前手机为="+deviceType+",spbiny="+spbinyWidth);
  	
  }
  
			private  void recognizeSelf(Bitmap bm){
				String card;
				if(gameType.equals("Child_HggameMkService")){
					 card=ocrEngine.recognizeSpacedRegion(bm, "sp_nb_pop",spbinyWidth+5, cropTop, 33, 0, scale, mode, threshold);
				} else {
					 card=ocrEngine.recognizeSpacedRegion(bm, "sp_nb_pop",spbinyWidth, cropTop, 33, 0, scale, mode, threshold);
				}
			  boolean mkFlag=false;
				// For this game, results of 23 to 26 characters are padded with leading E to
				// exactly 27 (for example, 24 characters get "EEE"), and longer ones go through
				// fitLength with 27. The width check scales 690 by MyApp.scale.
				if(gameType.equals("Child_HggameMkService")&&card.length()>=23&&bm.getWidth()>MyApp.scale*690.0){
							
								 if(card.length()>27){
										card=CardRules.fitLength(card,27);
									 }else if(card.length()==26){//不足27张时在前面补E
										 card="E"+card;
									 }else if(card.length()==25){
										 card="EE"+card;
									 }else if(card.length()==24){
										 card="EEE"+card;
									 }else if(card.length()==23){
										 card="EEEE"+card;
									 }
									 mkFlag=true;
									 
			} else if(gameType.equals("Child_WzcySkService")){
				// mkFlag is set only for the game types handled here, so other games never report
				// a self result.
				if(card.length()>=27){
					mkFlag=true;
					
				}
			}else if(gameType.equals("Child_JxqpPyErService")){
				if(card.length()>=27){
					mkFlag=true;
					 if(card.length()>=27){
								card=CardRules.fitLength(card,27);
					         }
				}
				
			} else if(gameType.equals("Child_WlPyErService")){
				if(card.length()>=27){
					mkFlag=true;
					 if(card.length()>=27){
								card=CardRules.fitLength(card,27);
					         }
				}
				
				}
			
			// Invalid strings are only logged; valid ones are reported only when mkFlag was set
			// above.
			if(CardCodes.isValidSequence(card)){
			if(mkFlag){
				resultReporter.onRecognized("self", card);
				System.out.println("双扣对家手牌："+card);
			}
			} else{
				Logger.writeLog("猜测 牌值识别重复:"+card);
			}
			}
			private  void recognizeSide(Bitmap bm,String side){
			// Side regions use sideWidth and sideOffsetY, and an empty result is dropped without
			// logging.
			String card=	ocrEngine.recognizeRegion(bm, side, sideWidth, sideOffsetY, 40, 0, scale, mode);
			    if(card.length()>0){
					 if(CardCodes.isValidSequence(card)){
						 // A positive phone type sends through sendResultMulti; zero or negative
						 // values use sendResult.
						 if(deviceType>0){
							 resultReporter.sendResultMulti(side, card);
						 }else{
							 resultReporter.sendResult(side, card);
						 }
						 Log.e("多家出牌："+side,""+card);
				 } else{
						Logger.writeLog("猜测 牌值识别重复:"+card);
					}
				 
			    }
		}
			private  void recognizeBottom(Bitmap bm){
				String card;
				card=ocrEngine.recognizeSpacedRegion(bm, "sp",spbinyWidth, offsetY, charCount, charSpacing, scale, mode,specialMode);
				// Removes every character outside A–E and 1–9, so "A1-x2" becomes "A12".
				card= card.replaceAll("[^ABCDE1-9]+", "");
			boolean mkFlag=false;
		
				// This needs the exact name and exactly 27 characters. The constructor matches
				// only a substring, so a name that set the Wzsk parameters can still fail here.
				if(gameType.equals("Child_Zjyx_WzskService")&&card.length()==27){
					mkFlag=true;
				}
				
			
			if(CardCodes.isValidSequence(card)){
				// With mkFlag requiring 27 characters, the 19–33 length bounds always hold when
				// this branch reports.
				if(card.length()>18&&card.length()<34&&mkFlag){
					resultReporter.sendHand("self", card);	
				}
				
			}else{
				Logger.writeLog("猜测 牌值识别重复:"+card);
			}
			}
	public void setLandscape(boolean isLandscape){
		this.landscape=isLandscape;
		Log.e(threadName, "isLandscape="+isLandscape);
	}
	@Override
	public void run() {
		// Renames the thread with its id so log output can be told apart from other threads.
		Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());//读取图片队列线程名
		Bitmap bitmap=null;
		try{
			while(landscape){
				long ministart=System.currentTimeMillis();
				// The 39 ms pause paces the loop; each pass handles at most one bitmap per queue.
				Thread.sleep(39);
				  
				    if(popQueue.size()>0){
				    	//线程安全
				    	   synchronized (popQueue) {
				    		   // Checked again inside the lock because the size seen outside it
				    		   // may have changed.
				    		   if(popQueue.size()>0){
					    	 bitmap=popQueue.peek();
					    	 // Bitmaps 500 px wide or narrower are not recognized but are still
					    	 // polled and released, so they never block the queue.
					    	 if(bitmap.getWidth()>500){
					    		 
					    		 recognizeBottom(bitmap);
					    	 }
					    	 popQueue.poll();
					      resultReporter.releaseBitmap(bitmap);
				    	  }
					}
				    }
				    
					    if(centerQueue.size()>0){
					    	  synchronized (centerQueue) {
					    		  if(centerQueue.size()>0){
						    			 bitmap=centerQueue.peek();
						    			 
						    			 if(bitmap.getWidth()>500){
						    				 recognizeSelf(bitmap);
						    			 }
						    			 centerQueue.poll();
						    		     resultReporter.releaseBitmap(bitmap);
						    	  }
				    			
					    		 }
					    	  }
						    
				    
					if(leftQueue.size()>0){
					 	   synchronized (leftQueue) {
					    		  if(leftQueue.size()>0){
						    			 bitmap=leftQueue.peek();
						    			 recognizeSide(bitmap,"left");
						    			 leftQueue.poll();
						    		     resultReporter.releaseBitmap(bitmap);
						    	  }
					    	  }
					   }
					    	  
				  
					
					if(rightQueue.size()>0){
					   synchronized (rightQueue) {
							       if(rightQueue.size()>0){
							    			 bitmap=rightQueue.peek();
							    			 recognizeSide(bitmap,"right");
							    			 rightQueue.poll();
							    		     resultReporter.releaseBitmap(bitmap);
							    	  }
					 		  }
					}	
					
					if(popQueue2.size()>0){
						   synchronized (popQueue2) {
								       if(popQueue2.size()>0){
								    			 bitmap=popQueue2.peek();
								    			 recognizeSide(bitmap,"pop");
								    			 popQueue2.poll();
								    		     resultReporter.releaseBitmap(bitmap);
								    	  }
						 		  }
						}
				}
		}catch(Exception ex){
			System.out.println("ThreadOcr："+ex);
			ex.printStackTrace();
		}
	}//end run

}
