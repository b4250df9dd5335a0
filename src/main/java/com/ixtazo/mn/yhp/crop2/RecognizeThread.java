package com.ixtazo.mn.yhp.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ocr5.OcrRecognizer4;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import org.opencv.imgproc.Imgproc;

import java.util.Queue;

//图片识别线程
public class RecognizeThread implements Runnable {
	
	// 线程标签
	private String threadLabel = "图片识别线程";
	
	// OCR识别引擎
	private OcrRecognizer4 engine = null;
	
	// 关联的服务名称
	private String serviceName = "";
	
	// 横竖屏标识
	private boolean running = false;
	
	// 手机类型
	private int phoneType = 0;
	
	// 各区域OCR阈值参数
	private int binaryThreshold = 160;     //边上
	private int spThreshold = 160;   //自已牌
	private int ocrMode = 0;
	private int ocrParam = 0;
	
	// 增强识别参数
	private double ocrScale   = 4.0;  //放大倍数
	private int    ocrFlag    = Imgproc.INTER_LINEAR; // 线性插值
	
	// 各类手牌识别参数
	private int charLimit = 20;
	private int rowHeight = 30;
	private int spHeight = 35;
	private int cardWidth = 35; //识别边上的宽度
	private int ocrIterations = 3;
	
	// 任务集合（自家、底牌增强、左、右、底牌）
	private static Queue<Bitmap> topQueue = BitmapQueues.topQueue;
	private static Queue<Bitmap> spPopQueue = BitmapQueues.spPopQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue  = BitmapQueues.popQueue;

	
	// 当前运行的服务
	private Service service;
	
	// 结果发送器
	private ResultDispatcher resultDispatcher;
	
	public RecognizeThread(Context context,Service _service){
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
		this.service = _service;
		String confName = "djl_new_jj";
		if (this.serviceName.contains("Child_Wl_wskService")) {
			this.charLimit = 27;
			this.rowHeight = 40;
			this.cardWidth = 35;
			this.binaryThreshold = 150;
			this.spThreshold = 145;
			this.ocrScale = 2.0;
		}else if (this.serviceName.contains("Child_Fcgg_WskService")) {
			this.charLimit = 27;
			this.rowHeight = 25;
			this.cardWidth = 20;
			this.binaryThreshold = 150;
			this.spThreshold = 120;
			this.ocrScale = 4.0;
			confName = "djl_fcgg_wsk";
		}else if (this.serviceName.contains("Child_Xymj_WskService")) {
			this.charLimit = 27;
			this.rowHeight = 40;
			this.cardWidth = 35;
			this.binaryThreshold = 150;
			this.spThreshold = 145;
			this.ocrScale = 2.0;
		}else if (this.serviceName.contains("Child_Jlkj_wskService")) {
			this.charLimit = 27;
			this.rowHeight = 40;
			this.cardWidth = 35;
			this.binaryThreshold = 150;
			this.spThreshold = 150;
			this.ocrScale = 2.0;
		}
		engine = new OcrRecognizer4(confName,context);  //模型生成
		resultDispatcher = new ResultDispatcher(context,_service);
		phoneType = PhoneTypeUtil.getPhoneType(context);
		Log.e(this.threadLabel, "当前手机为=" + phoneType + ",spbiny=" + this.spThreshold);
	}
	
	/** 底牌出牌识别，单独处理 */
	private void recognizePopCards(Bitmap bmp) {
		// 取扑克所在区域进行识别
		String cards = "";
		int spThreshNew = this.spThreshold + 5;
		if(this.serviceName.equals("Child_HggameMkService")) {
			cards = engine.recognizeSpan(bmp, "sp_nb_pop", spThreshNew, this.spHeight, 33, 0,  this.ocrScale, this.ocrFlag , this.ocrParam);
		}else {
			cards = engine.recognizeSpan(bmp, "sp_nb_pop", spThreshold, this.spHeight, 33, 0, this.ocrScale,  this.ocrFlag , this.ocrParam);
		}
		boolean isPopResult = false;
		if(this.serviceName.equals("Child_HggameMkService") && cards.length()>= 23 && bmp.getWidth() > (MyApp.scale * 690)) {
			isPopResult = true;
			// 不足27张时在前面补E
			if (cards.length() > 27) {
				cards = CardRules.fitLength(cards, 27);
			}else if(cards.length() == 26) {
				cards = "E" + cards;
			}else if(cards.length() == 25) {
				cards = "EE" + cards;
			}else if(cards.length() == 24) {
				cards = "EEE" + cards;
			}else if(cards.length() == 23) {
				cards = "EEEE" + cards;
			}
		}else if(this.serviceName.equals("Child_WzcySkService") && cards.length()>= 27) {
			if(cards.length() >= 27) {
				isPopResult = true;
			}
			
		}else if(this.serviceName.equals("Child_JxqpPyErService") && cards.length()>= 27) {
			if(cards.length() >= 27) {
				isPopResult = true;
				cards = CardRules.fitLength(cards, 27);
			}
		}else if(this.serviceName.equals("Child_WlPyErService") && cards.length()>= 27) {
			if(cards.length() >= 27) {
				isPopResult = true;
				cards = CardRules.fitLength(cards, 27);
			}
		}
		if(CardCodes.isValidSequence(cards)) {
			if (isPopResult) {
				String currResult = "self";
				// 发送自家底牌
				resultDispatcher.reportSelf(currResult, cards);
				System.out.println("双扣对家手牌："+cards);
			}
		}else {Logger.writeLog("猜测 牌值识别重复:" + cards);}
	}
	
	/** 非底牌出牌识别 single*/
	private void recognizeSide(Bitmap bmp,String part) {
		// 取扑克所在区域进行识别
		String result = engine.recognizeRegion(bmp, part, this.binaryThreshold, this.cardWidth, 40, 0,this.ocrScale,this.ocrFlag);
		if(result.length() == 0) {
			return; //出牌为空，不处理
		}
		//结果非0，检测合法
		if(CardCodes.isValidSequence(result)) {
			boolean result2 = false;
			if (this.serviceName.contains("Child_Fcgg_WskService") && (result.length()%2) != 0) {
				// 按图片宽度估算的牌数
				int x2 = (int) (bmp.getWidth() / (this.cardWidth * MyApp.scale));
				if (result.length() >= (x2-1)) {
					result2 = true;
				}
			}else {
				result2 = true;
			}
			if(result2) {
				// 按手机类型选择发送方式
				if(phoneType > 0) {  
					resultDispatcher.sendCardsNow(part, result);
				}else {
					resultDispatcher.sendCards(part, result);
				}
			}
			Log.e("多家出牌："+part,""+result);
		}else {Logger.writeLog("猜测 牌值识别重复:" + result);}
	}
	
	/** 自家手牌识别 */
	private void recognizeSelfHand(Bitmap bmp) {
		String cards = engine.recognizeSpan(bmp, "sp", this.spThreshold, this.rowHeight, this.charLimit, this.ocrIterations,  this.ocrScale, this.ocrFlag , this.ocrMode);
		boolean isOk = false;
		cards  = cards.replaceAll("[^ABCDE1-9]+", "");//去除非法字符
		if (this.serviceName.equals("Child_Wl_wskService") && cards.length() == 27) {
			isOk = true;
		}else if(this.serviceName.equals("Child_Fcgg_WskService") && cards.length() == 27) {
			isOk = true;
		}else if(this.serviceName.equals("Child_Xymj_WskService") && cards.length() == 27) {
			isOk = true;
		}else if(this.serviceName.equals("Child_Jlkj_wskService") && cards.length() == 27) {
			isOk = true;
		}
		if(CardCodes.isValidSequence(cards)) {
			if(cards.length() > 18 && cards.length() < 34 && isOk) {
				resultDispatcher.sendHandCards("self", cards);
			}
		}else {
			Logger.writeLog("猜测 牌值识别重复:" + cards);
		}
	}
	
	/** 设置屏幕横竖屏标识*/
	public void setLandscape(boolean isLandscape) {
		this.running = isLandscape;
		Log.e(this.threadLabel, "isLandscape=" + isLandscape);
	}
	
	/** 线程执行*/
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			while(running) {
				long startTime = System.currentTimeMillis();
				Thread.sleep(39);
				
				
				// 自家手牌识别
				if(topQueue.size() > 0) {
					synchronized(topQueue) {
						if(topQueue.size() > 0) {
							Bitmap bmp = topQueue.peek();
							if(bmp.getWidth() > 500) {
								recognizeSelfHand(bmp);
							}
							topQueue.poll();
						}
					}
				}
				// 底牌增强识别
				if(spPopQueue.size() > 0) {
					synchronized(spPopQueue) {
						if(spPopQueue.size() > 0) {
							Bitmap bmp = spPopQueue.peek();
							if(bmp.getWidth() > 500) {
								recognizePopCards(bmp);
							}
							spPopQueue.poll();
						}
					}
				}
				// 左边家识别
				if(leftQueue.size() > 0) {
					synchronized(leftQueue) {
						if(leftQueue.size() > 0) {
							Bitmap bmp = leftQueue.peek();
							recognizeSide(bmp,"left");
							leftQueue.poll();
						}
					}
				}
				// 右边家识别
				if(rightQueue.size() > 0) {
					synchronized(rightQueue) {
						if(rightQueue.size() > 0) {
							Bitmap bmp = rightQueue.peek();
							recognizeSide(bmp,"right");
							rightQueue.poll();
						}
					}
				}
				//底牌当成边家牌识别
				if(popQueue.size() > 0) {
					synchronized(popQueue) {
						if(popQueue.size() > 0) {
							Bitmap bmp = popQueue.peek();
							recognizeSide(bmp,"pop");
							popQueue.poll();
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
