/*
 * Runs OCR on card images: while the landscape flag is set, it wakes about every 39 ms and takes
 * the head bitmap of five shared static queues (the hand queue plus the left, right, pop and popr
 * queues). Hand images go through recognizeSp, and the other queues go through recognizeCard with
 * their label as the type. Accepted text is passed to a ServiceBridge. Each frame is peeked while
 * its queue's lock is held, then polled and recycled. setLandscape(true) must come before run, or
 * the loop exits at once.
 */
package com.ixtazo.mn.yhp.card.scan;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.ocr5.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {
	/**
	 * selfQueue is the queue SpReader fills through queueIfChanged, so it links the two threads;
	 * each queue is guarded by synchronizing on the queue object itself.
	 */
	private static Queue<Bitmap> spQueue       = BitmapQueues.selfQueue;
	private static Queue<Bitmap> spQueueAlt    = BitmapQueues.spCardAltQueue;
	
	private static Queue<Bitmap> leftQueue     = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue    = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue      = BitmapQueues.popQueue;
	private static Queue<Bitmap> popRightQueue = BitmapQueues.poprQueue;
	
	private String threadLabel = "图片识别线程";
	private CardOcr spReader = null;
	private String  serviceName   = "";
	private boolean landscape     = false;
	private int      phoneType     =  0;
	/**
	 * These values are handed straight to CardOcr calls; the constructor changes cardBinary to 150
	 * and spDilate to 20 for the named service, while spBinary stays 160.
	 */
	private int      cardBinary   	= 160;
	private int      spBinary 	  	= 160;
	private int      spFlag       = 0;
	private int      extraFlag       = 0;
	private double   ratio        = 4.0;
	private int      mode         = 1;
	private int spDilate 		  = 30;
	private int cardDilate        = 30;
	private int    spSize         = 35;
	private int    cardSize       = 35;
	private int    minCount       =  3;
	private int    blankSize      = 30;

	
	private Service        service;
	private ServiceBridge serviceCtrl;
	 
	/**
	 * 识别图片的线程
	 * @param context
	 * @param localService
	 */
	public OcrThread(Context context, Service localService) {
		// The simple name of the context chooses the tuning here and is also used in recognizeSp
		// to decide whether hand results are reported at all.
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = localService;
		if (serviceName.contains("Child_Sxlldq_LldqService")) {
			spBinary = 160;
			cardBinary = 150;
			spDilate = 20;
		}
		spReader = new CardOcr("djl_new_jj", context);
		serviceCtrl = new ServiceBridge(context, localService);
		phoneType = PhoneTypeUtil.getPhoneType(context);
		Log.e(threadLabel, "当前手机为=" + phoneType + ",spbiny=" + spBinary);
	}
    
    /** 
     * 识别手牌
     * @param src
     */
    private void recognizeSp(Bitmap src) {   
    	// Both cardDilate and spDilate are passed, together with the hand binary value; spFlag and
    	// mode stay at their field defaults unless changed elsewhere in this class.
    	String result = spReader.recognizeSpecialText(src, "sp", spBinary, cardDilate, spDilate, minCount, ratio, mode, spFlag);
        // Keeps only the letters A to E and the digits 1 to 9, so for example "A 3B-9x" becomes
        // "A3B9"; if nothing is left, no report is made.
        result = result.replaceAll("[^ABCDE1-9]+", "");
        if (result.length() > 0) {
            int  valueA = 20; 
            int  valueB = 50;
            boolean isOk   = false; 
            // Only this service ever reports. A result of 20 or more characters narrows the window
            // to [19, 21), so only exactly 20 passes: 25 fails, and 18 fails the default window
            // [20, 50).
            if (this.serviceName.contains("Child_Sxlldq_LldqService")) { 
                isOk = true;                 
                if (result.length() >= 20) {
                    valueA = 19;
                    valueB = 21;
                }
            } 
            
            // When isValidSequence returns false the text is only logged; reporting happens only
            // in the else branch.
            boolean isrepeat = CardCodes.isValidSequence(result);
            if (!isrepeat) { //如果重复了
            	Logger.writeLog("猜测 牌值识别重复:"+result);
            } else {
                if (result.length() >= valueA && result.length() < valueB) {
                    if (isOk) {
                    	serviceCtrl.reportResult("self", result);
                    } 
                }
            }
        } 
    }
    
    /** 
     * 识别牌值 
     * @param src
     * @param type
     */
    private void recognizeCard(Bitmap src, String type) {
    	// Card regions use cardBinary and cardSize with fixed arguments 40 and 0; unlike
    	// recognizeSp, the raw OCR text is not filtered before checking.
    	String result = spReader.recognizeText(src, type, cardBinary, cardSize, 40, 0, ratio, mode);

        if (result.length() > 0) {
        boolean isrepeat = CardCodes.isValidSequence(result);
        if (!isrepeat) {
        	Logger.writeLog("猜测 牌值识别重复:"+result);
        } else {
           // Both paths end in ServiceBridge.sendPair, because relayPair only forwards to it;
           // phoneType just picks the entry point.
           if (phoneType <= 0) {
        	   serviceCtrl.sendPair(type, result);
           } else {
            serviceCtrl.relayPair(type, result);
           }        
          Log.e("多家出牌：" + type, "" + result);
        }
        }
    }
 
	public void setLandscape(boolean landscape) {
		// run reads this flag once per pass, so setting it to false stops the loop after the
		// current pass.
		this.landscape = landscape;
		Log.e(threadLabel, "isLandscape=" + landscape);
	}


	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		
		try {
			while (landscape) {          
				long start = System.currentTimeMillis();
		        Thread.sleep(39);		
		        //手牌队列
				if (spQueue.size() > 0) {
					synchronized (spQueue) {
						// The size is checked again under the lock because another consumer could
						// have emptied the queue after the unlocked check.
						if (spQueue.size() > 0) {
                        Bitmap src = spQueue.peek();
						// Frames 500 pixels wide or narrower skip OCR but are still removed and
						// recycled.
						if (src.getWidth() > 500){
                            recognizeSp(src);
                        }
						// The poll happens after recognition, so the frame stays at the head while
						// OCR runs; recycling comes last, after the frame has left the queue.
						spQueue.poll();
						serviceCtrl.recycleBitmap(src);
						}
					}
				}
				
				if (leftQueue.size() > 0) {
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							Bitmap src = leftQueue.peek();
							recognizeCard(src, "left");
							leftQueue.poll();
							serviceCtrl.recycleBitmap(src);						
						}
					}
				}

				if (rightQueue.size() > 0) {
					synchronized (rightQueue) {
						if (rightQueue.size() > 0) {
							Bitmap src = rightQueue.peek();
							recognizeCard(src, "right");
							rightQueue.poll();
							serviceCtrl.recycleBitmap(src);						
						}
					}
				}		
				
				if (popQueue.size() > 0) {
					synchronized (popQueue) {
						if (popQueue.size() > 0) {
							Bitmap src = popQueue.peek();
							recognizeCard(src, "pop");
							popQueue.poll();
							serviceCtrl.recycleBitmap(src);						
						}
					}
				}
                
				if (popRightQueue.size() > 0) {
					synchronized (popRightQueue) {
						if (popRightQueue.size() > 0) {
							Bitmap src = popRightQueue.peek();
							recognizeCard(src, "popr");
							popRightQueue.poll();
							serviceCtrl.recycleBitmap(src);						
						}
					}
				}				
			}
		} catch(Exception e) {
			// The catch sits outside the while loop, so any exception from OCR or reporting ends
			// this thread, and the frame being processed stays in its queue.
			System.out.println("ThreadOcr："+ e);
			e.printStackTrace();
		}
	}
}
