/*
 * Runs a polling loop that turns queued screenshot bitmaps into card-code strings and hands them
 * to a ResultRouter. Each pass sleeps sleepMs, then takes at most one bitmap from each of four
 * shared queues: the self-hand queue, then the left, right and pop queues, which OutAreaThread
 * fills. The constructor picks the OCR model and thresholds from the service's simple name.
 * setLandscape(true) must be called before run starts, because the loop only runs while that flag
 * is set. For the two Douqi services, the count of template matches is added to the front of the
 * result as "L" characters.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.capture.TemplateMatchHelper;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr.engine.OcrEngine;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

import org.opencv.core.Mat;

public class OcrThread implements Runnable{
	private static Queue<Bitmap> selfQueue=BitmapQueues.selfQueue;
	private static Queue<Bitmap>  leftQueue=BitmapQueues.leftQueue;
	private static Queue<Bitmap>  rightQueue=BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue=BitmapQueues.popQueue;
	
	private String tag="无王识别线程";
	private OcrEngine ocrEngine=null;
	private ResultRouter resultSender;
	private String gameName="";
	private boolean landscape=false;
	private Context context;
	private Service service;
	private int phoneType=0;
	/**
	 * The hand goes through recognizeSelf, which passes binThreshold to ocrEngine.recognize. The
	 * left, right and pop areas get boxWidth in the same argument position. Both services that
	 * contain "Child_Dq_" lower these values to 150 and 145.
	 */
	private int boxWidth=160,binThreshold=160;//黑白调整阈值
	private double scaleFactor=2.0;
	private int binMode=1;
	private int ocrThreshold=43;//识别阈值
	private double matchThreshold=0.85;
	private double lastScale=0;
	private int cropX=0,sleepMs=35,offsetY=0;
	private Mat selfTemplate=null,leftTemplate=null,outTemplate=null;
	private boolean isDouqi=false;//是否为斗棋模式
	/**
	 * Any exception during setup is only printed. Fields assigned after the failing step keep
	 * their defaults, so ocrEngine or resultSender can stay null.
	 */
	public OcrThread(Context context,Service service){
		gameName = ServiceStopper2.getContextSimpleName(context);
		this.service=service;
		this.context=context;
		String ocr="djl_new_jj";
		try{
			isDouqi=gameName.contains("Child_Dq_xtqfService")||gameName.contains("Child_Dq_Jzxlmj_xtqfService");
			if(gameName.contains("Child_Dq_xtqfService")){
				ocr="djl_douqi";
				boxWidth=150;
				binThreshold=145;
				offsetY=10;
			}else if(gameName.contains("Child_Dq_Jzxlmj_xtqfService")){
				ocr="djl_new_jj";
				boxWidth=150;
				binThreshold=145;
				offsetY=10;
			}
			ocrEngine=new OcrEngine(ocr,context);
			resultSender=new ResultRouter(context,service);
			phoneType=PhoneTypeUtil.getPhoneType(context);
			Log.e(tag,"当前手机为="+phoneType+",biny="+binThreshold+",ocr="+ocr+","+gameName+","+ocrThreshold);
		}catch(Exception ec){
			ec.printStackTrace();
		}
	}

	/**
	 * For any game other than the two Douqi services, this returns an empty Mat.
	 */
	private Mat loadSelfTemplate(String gameName){
		Mat self=new Mat();
		if(gameName.contains("Child_Dq_xtqfService")){
			self=TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,"dq/xtqf/qf_sp_lai.png");
		}else if(gameName.contains("Child_Dq_Jzxlmj_xtqfService")){
			self=TemplateMatchHelper.loadScaledTemplate(MyApp.scale, context,"dq_jzxlmj/xtqf/qf_sp_lai.png");
		}
		return self;
	}
	//是否超过指定宽度
	public boolean isOverSize(int width,int spit,int maxCard){
		// Estimates how many cards fit in the bitmap as width / (spit * MyApp.scale), truncated to
		// an int. For example, width 480, spit 24 and scale 2 give 10, so a maxCard of 8 returns
		// true. With a scale of 0, the double division gives infinity, which casts to
		// Integer.MAX_VALUE, so the result is true for any positive width.
		int cardW=(int)(width/(spit* MyApp.scale));
		return cardW>maxCard;
	}
	private Mat loadOutTemplate(String gameName){
		Mat self=new Mat();
		if(gameName.contains("Child_Dq_xtqfService")){
			self=TemplateMatchHelper.loadScaledTemplate(MyApp .scale,context,"dq/xtqf/qf_out_lai.png");
		}else if(gameName.contains("Child_Dq_Jzxlmj_xtqfService")){
			self=TemplateMatchHelper.loadScaledTemplate(MyApp .scale,context,"dq_jzxlmj/xtqf/qf_out_lai.png");
		}
		return self;
	}
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag,"isLandscape="+landscape);
	}

	/**
	 * The hand string is checked with CardCodes.isValidSequence before any prefix is added. It is
	 * delivered as "self" only when its final length is 27 or 28. For example, 25 recognized
	 * characters plus two lai-zi matches give "LL" plus the 25 characters, which is 27, so it is
	 * sent.
	 */
	private void recognizeSelf(Bitmap bitmap) {
		if(bitmap!=null){
			String result = ocrEngine.recognize(bitmap, "sp", binThreshold, binMode, 0);
			if(CardCodes.isValidSequence(result)){
				if (isDouqi) {//斗棋模式下识别赖子
					if (result.length() > 23 && result.length() < 28) {
						// The template is loaded once MyApp.scale is positive and then kept for
						// later frames.
						if(MyApp.scale>0&&selfTemplate==null){
							selfTemplate=loadSelfTemplate(gameName);
						}
						String laizi="";
						// Only match counts from 1 to 4 add a prefix. A count of 0, or more than
						// 4, leaves the result unchanged.
						int laiCount=TemplateMatchHelper.countSequentialMatches(selfTemplate,bitmap,"SP_E1");
						if(laiCount==1){
							laizi="L";
						}else if(laiCount==2){
							laizi="LL";
						}else if(laiCount==3){
							laizi="LLL";
						}else if(laiCount==4){
							laizi="LLLL";
						}
						result=laizi+result;
						Logger.writeLog("斗棋赖子len="+result.length()+","+result+","+laizi);
						Log.e("斗棋赖子="+result.length(),result+","+laizi);
					}
				}
				if (result.length() == 27|| result.length() == 28){
					resultSender.deliverResult("self", result);
						Log.e("手牌传递2", "result=" + result);
				} else {
					if (result.length() == 26 || result.length() == 27 || result.length() == 28) {
					}
				}
			}
			Log.e("手牌传递3", "result=" + result);
		}
	}
	//打牌传递
	private void recognizeArea(Bitmap bitmap, String location) {
		// The lai-zi check runs only when the bitmap is wide enough for more cards than the OCR
		// returned, as judged by isOverSize with 24 as the divisor. The out-card template is
		// loaded on first use, regardless of MyApp.scale.
		String result = ocrEngine.recognize(bitmap, location, boxWidth, binMode, offsetY);
		if(result.length()>1&&isDouqi) {//斗棋模式下识别赖子
			if (isOverSize(bitmap.getWidth(),24,result.length())) {
				String laizi = "";
				if(outTemplate==null){
					outTemplate=loadOutTemplate(gameName);
				}
				int laiCount = TemplateMatchHelper.countSequentialMatches(outTemplate, bitmap, "OUT_E1");
				if (laiCount == 1) {
					laizi = "L";
				} else if (laiCount == 2) {
					laizi = "LL";
				} else if (laiCount == 3) {
					laizi = "LLL";
				} else if (laiCount == 4) {
					laizi = "LLLL";
				}
				result = laizi + result;
				Log.e("斗棋赖子T=" + result.length(), result + "," + laizi);
			}
		}
		// Only strings of 1 to 16 characters that pass the sequence check are sent. A positive
		// phoneType routes them through forwardCommand instead of deliverCommand.
		if ((result.length() > 0)&&(result.length() < 17)&&CardCodes.isValidSequence(result)) {
			boolean errCard=false;
			if (result.length() >= 17) {
				errCard=true;
			}
			if (errCard == false) {
				if(phoneType>0) {
					resultSender.forwardCommand(location, result);
				}else {
					resultSender.deliverCommand(location, result);
				}
			}
		}
	}
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
		try {
			// An InterruptedException from the sleep, or an exception outside the per-bitmap try
			// blocks, is caught below and ends the loop for good.
			while(landscape){
				long startTx=System.currentTimeMillis();
				Thread.sleep(sleepMs);
				if(lastScale==0){
					lastScale= MyApp.scale;
				}
				if(selfQueue.size() > 0){
					synchronized (selfQueue) {
						if(selfQueue.size() > 0) {
							Bitmap bitmap=selfQueue.peek();
							// Hand bitmaps 500 pixels wide or narrower are not recognized, but
							// they are still polled and recycled.
							if(bitmap.getWidth()>500){
								try { recognizeSelf(bitmap); } catch (Exception e) { e.printStackTrace(); }
							}
							// The bitmap stays at the head of the queue until recognition returns.
							// An exception is logged, and the bitmap is still polled and recycled.
							selfQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}
				if(leftQueue.size() > 0){
					synchronized (leftQueue) {
						if(leftQueue.size() > 0) {
							Bitmap bitmap=leftQueue.peek();
							try { recognizeArea(bitmap,"left"); } catch (Exception e) { e.printStackTrace(); }
							leftQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}

				if(rightQueue.size() > 0){
					synchronized (rightQueue) {
							if(rightQueue.size() > 0) {
								Bitmap bitmap=rightQueue.peek();
								try { recognizeArea(bitmap,"right"); } catch (Exception e) { e.printStackTrace(); }
								rightQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}
				if(popQueue.size() > 0){
					synchronized (popQueue) {
						if(popQueue.size() > 0) {
							Bitmap bitmap=popQueue.peek();
							try { recognizeArea(bitmap,"pop"); } catch (Exception e) { e.printStackTrace(); }
							popQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
		System.out.println("ThreadOcr：" + e);
		e.printStackTrace();

		}
	}
}
