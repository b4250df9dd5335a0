/*
 * Runs a polling loop that takes at most one bitmap per pass from each of four shared queues, runs
 * the native text recognizer on it and hands accepted strings to ServiceBridge, then recycles the
 * bitmap. Hand crops come from selfQueue, which CardDetector fills, and go through recycleSp;
 * left, right and pop crops go through recognizeText, which also rejects strings longer than the
 * image can hold. setLandscape(true) must be called before run, and recognizer parameters are
 * fixed in the constructor by service name.
 */
package com.ixtazo.mn.yhp.cardreader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.ocr6.CardTextRecognizer;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/**OCR识别线程*/
public class OcrThread implements Runnable{
	/**手牌识别列表*/
	private static Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;//手牌识别列表(识别队列)
	/**左侧识别列表*/
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;//左侧识别列表(识别队列)
	/**右侧识别列表*/
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;//右侧识别列表(识别队列)
	/**弹出识别列表*/
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;//弹出识别列表(识别队列)
	private Service service;//父级服务类
	private String TAG="图片识别线程";//日志标签
	private CardTextRecognizer ocrJni =null;//OCR识别器
	private String serviceName="";//服务名称
	private boolean isLandscape=false;//是否横屏
	private int phoneXh= 0;//手机型号
	private int wid_size=160;
	private int biny2= 160;
	private double scaleW = 4;
	private int cardOcr = 1;
	private int ocr_qy = 1;
	private int LikeSize = 30;
	private double cList = 0.85;
	private double phoneS = 0;
	private int add_xw = 0;
	private int spLine = 35;
	private int cutsize = 0;
	
	/**与父级服务通讯*/
	private ServiceBridge bridge;
	
	/**初始化*/
	public OcrThread(Context context, Service pServer){
		serviceName=ServiceStopper2.getContextSimpleName(context);//获取当前服务名称
		service=pServer;
		try{
			// Names containing Child_Wl get a 35 px per-card width and a width parameter of 140,
			// set before the recognizer is built.
			if(serviceName.contains("Child_Wl"))
				LikeSize = 35;//底牌阀值
			if(serviceName.contains("Child_Wl"))
				wid_size=140;
			ocrJni =new CardTextRecognizer("djl_new_jj",context);//OCR识别器
			bridge=new ServiceBridge(context, service);
			phoneXh = PhoneTypeUtil.getPhoneType(context);
			Log.e(TAG, "当前手机为="+phoneXh+",biny="+biny2+",ocr=djl_new_jj,"+serviceName+","+LikeSize);
		}catch(Exception vex){
			vex.printStackTrace();
		}
	}
	
	/**按图片宽度取识别参数*/
	private int getCustomerType(int width) {
		// cutsize is 0, so for Child_BfedyDdzService any positive width picks 140; all other
		// services use wid_size.
		int sacr=wid_size;
		if(serviceName.contains("Child_BfedyDdzService")){
			if(width>cutsize)
				sacr=140;
			else
				sacr=180;
		}
		return sacr;
	}

	private void recycleSp(Bitmap b) {
		Boolean ysData = false;//判断是否识别到字符串
		if(b!=null){
			String rnrn=ocrJni.recognizeWithWidth(b,"sp",biny2,spLine,20,3,scaleW,cardOcr,add_xw);
			// A string counts only if CardCodes.isValidSequence accepts it; the bridge then passes
			// it on only when it is longer than 10 characters.
			ysData = CardCodes.isValidSequence(rnrn);
			if(ysData)
				bridge.reportSpResult("self",rnrn);//发送给父级
		}
	}
	
	private void recognizeText(Bitmap b, String type) {
		Boolean ysData = false;//判断是否识别到字符串
		String rnrn=ocrJni.recognize(b,type,getCustomerType(b.getWidth()),LikeSize,20,0,scaleW,ocr_qy);
		// Accepted strings are 1 to 20 characters long and valid card codes.
		if(rnrn.length()>0 && rnrn.length()<21 && CardCodes.isValidSequence(rnrn)){
			if(rnrn.length()<21)
				ysData = true;

			// Example: width 300, LikeSize 30 and scale 1.5 give 6.67, so up to 6 characters pass.
			// A scale of 0 makes the bound infinite, so nothing is rejected here.
			if(rnrn.length() > (b.getWidth()/(LikeSize*MyApp.scale))){ //字符数超过图片可容纳的牌数则视为识别错误
				Log.e("猜测牌值识别出错="+rnrn,"实际="+rnrn.length()+"，"+b.getWidth()/(LikeSize*MyApp.scale));
				ysData = false;
			}
				
			if(ysData){
				// forwardResult calls reportResult, so both branches deliver the same data.
				if(phoneXh>0)
					bridge.forwardResult(type, rnrn);
				else
					bridge.reportResult(type, rnrn);
			}
		}
	}
	
	public void setLandscape(boolean status) {
		isLandscape=status;
		Log.e(TAG,"isLandscape="+status);
	}
	
	
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			// The outer try ends this thread on interruption; other exceptions are caught on each pass.
			while(isLandscape) {
				try {
				System.currentTimeMillis();
				Thread.sleep(35);

				// phoneS stays 0 until MyApp.scale is non-zero, then keeps that value.
				if(phoneS==0)
					phoneS = MyApp.scale;

				if(selfQueue.size() > 0){
					synchronized(selfQueue){
						if(selfQueue.size() > 0){
							Bitmap b = selfQueue.poll();
							// Hand crops 500 px wide or less are recycled without recognition.
							if(b.getWidth() > 500)
							recycleSp(b);
							bridge.recycleBitmap(b);
						}
					}
				}

				if(leftQueue.size() > 0){
					synchronized(leftQueue){
						if(leftQueue.size() > 0){
							Bitmap b = leftQueue.poll();
							recognizeText(b,"left");
							bridge.recycleBitmap(b);
						}
					}
				}

				if(rightQueue.size() > 0){
					synchronized(rightQueue){
						if(rightQueue.size() > 0){
							Bitmap b = rightQueue.poll();
							recognizeText(b,"right");
							bridge.recycleBitmap(b);
						}
					}
				}

				if(popQueue.size() > 0){
					synchronized(popQueue){
						if(popQueue.size() > 0){
							Bitmap b = popQueue.poll();
							recognizeText(b,"pop");
							bridge.recycleBitmap(b);
						}
					}
				}

				} catch (InterruptedException iex) {
					throw iex;
				} catch (Exception vex) {
					System.out.println("ThreadOcr："+vex);
					vex.printStackTrace();
				}
			}

		} catch (Exception vex) {
			System.out.println("ThreadOcr："+vex);
			vex.printStackTrace();
		}
		
		
		
	}
	
	
}
