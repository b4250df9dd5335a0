package com.ixtazo.mn.jpq.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.jpq.vision.BitmapProcessor;
import com.ixtazo.mn.jpq.vision.DdzServiceBridge;
import com.ixtazo.mn.jpq.vision.TessRecognizer;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**
 * Consumer of the five shared queues. OutCardThread offers to the left, right and pop queues. Each
 * pass takes at most one bitmap from each queue, recognizes it, then recycles it.
 */
public class OcrResultThread implements Runnable{
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;

	private static Queue<Bitmap> bottomQueue =  BitmapQueues.dipaiQueue;
	
	private static Queue<Bitmap> rightQueue =  BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue =  BitmapQueues.popQueue;
	private static Queue<Bitmap> leftQueue =  BitmapQueues.leftQueue;
	
	private String threadName="图片识别线程";
	//运行状态
	private boolean running=false;
	private String serviceName="";
	private Service service;
	private DdzServiceBridge resultSender;
	private int phoneType;
	private TessRecognizer ocrEngine;
	private BitmapProcessor bitmapRecycler = new BitmapProcessor();
	//二值化值
	private int binaryThreshold =160;
	private int scanOffset=43;
	private String ocrModelName="djl_new_jj";
	public OcrResultThread(Context context,Service service) {
		
		serviceName=ServiceStopper2.getContextSimpleName(context);
		this.service=service;
		ocrEngine=new TessRecognizer(ocrModelName,context);
		resultSender=new DdzServiceBridge(context,service);
		phoneType=PhoneTypeUtil.getPhoneType(context);
		
		Log.e(threadName,"当前手机为="+phoneType+",biny="+binaryThreshold+",ocr="+ocrModelName+","+serviceName+","+scanOffset);
		
	}
	
	/**
	 * Only results of 11 to 20 characters are sent; shorter or longer text is dropped. For
	 * Child_TtDdzService the text first goes through TextSimilarity.toCards, and an empty result
	 * sends nothing.
	 */
	private void recognizeSelf(Bitmap bitmap) {
		if(bitmap!=null) {
			String phoneNumber= ocrEngine.recognizeCard(bitmap,"sp",binaryThreshold,20,3,1);
			
			if(phoneNumber.length()>10 && phoneNumber.length()<21) {
				if(serviceName.equals("Child_TtDdzService")) {
					if(phoneNumber.length()>1) {
					 phoneNumber =TextSimilarity.toCards(phoneNumber);
					}
				}
				if(phoneNumber.length()==0)
					return ;
					resultSender.sendResult("self",phoneNumber);
				
			
			}
		}
	}
	
	//底部图片只出队回收，不做识别
	private void handleBottom(Bitmap bitmap) {
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	@Override
	public void run() {
		while (running) {
			try {
				
				
				// The loop ends once all five queues are empty. Anything offered afterwards waits
				// until setRunning(true) is called and run starts again.
				if(selfQueue.size()==0 && bottomQueue.size()==0    && leftQueue.size()==0 && popQueue.size()==0 && rightQueue.size()==0)
				{
					setRunning(false);
				}
				if(running) {
				long time1 = System.currentTimeMillis();
				//处理图片
				Thread.sleep(35);
				if(selfQueue.size()>0) {
					synchronized(selfQueue)
				    {
				    	// The queue is checked again under the lock, because the outer size check
				    	// was made without it.
				    	if(selfQueue.size()>0) {
				    		// The bitmap is peeked, processed, then polled, so it stays at the
				    		// head while it is recognized. It is polled and recycled even when
				    		// recognition throws. It must not be touched after recycleBitmap.
				    		Bitmap bitmap =selfQueue.peek();
							try {
								recognizeSelf(bitmap);
							} finally {
								selfQueue.poll();
								bitmapRecycler.recycleBitmap(bitmap);
							}
				    	}
				    
					}	
				}
				
				if(bottomQueue.size()>0) {
					synchronized(bottomQueue)
				    {
				    	if(bottomQueue.size()>0) {
				    		Bitmap bitmap =bottomQueue.peek();
				    		handleBottom(bitmap);
				    		bottomQueue.poll();
				    		bitmapRecycler.recycleBitmap(bitmap);
				    		
				    	}
				    	
				    
					}
				}
				if(leftQueue.size()>0) {
					synchronized(leftQueue)
				    {
				    	if(leftQueue.size()>0) {
				    		Bitmap bitmap =leftQueue.peek();
				    		try {
				    			recognizeSide(bitmap,"left");
				    		} finally {
				    			leftQueue.poll();
				    			bitmapRecycler.recycleBitmap(bitmap);
				    		}
				    		
				    	}
				    	
				    
					}
				}
				if(rightQueue.size()>0) {
					synchronized(rightQueue)
				    {
				    	if(rightQueue.size()>0) {
				    		
				    		Bitmap bitmap =rightQueue.peek();
							
							try {
								recognizeSide(bitmap,"right");
							} finally {
								rightQueue.poll();
								bitmapRecycler.recycleBitmap(bitmap);
							}
				    	}
				    	
				    
					}
				}
				if(popQueue.size()>0) {
					synchronized(popQueue)
				    {
				    	if(popQueue.size()>0) {
				    		
							Bitmap bitmap =popQueue.peek();
							try {
								recognizeSide(bitmap,"pop");
							} finally {
								popQueue.poll();
								bitmapRecycler.recycleBitmap(bitmap);
							}
				    	}
				    	
				    
					}
				}
			
			}else {
				break;
			}
			}catch(Exception e) {
				e.printStackTrace();
			}
		
		}
		
	}
	
	/**
	 * Side results are accepted at 1 to 16 characters. A phoneType above 0 chooses forwardMessage,
	 * otherwise dispatchMessage is used.
	 */
	private void recognizeSide(Bitmap bitmap,String xy) {
				String result=ocrEngine.recognizeCard(bitmap,"out",binaryThreshold,20,3,1);
				if(result.length()>0 && result.length()<17) {
					if(phoneType>0) {
						resultSender.forwardMessage(xy,result);
					}
					else {
						resultSender.dispatchMessage(xy,result);
					}
					
				}
	}
}
