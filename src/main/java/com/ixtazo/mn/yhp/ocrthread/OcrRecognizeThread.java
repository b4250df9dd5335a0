package com.ixtazo.mn.yhp.ocrthread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.aclay.helper.RuleValidator;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.outreader.GameOcrBridge;
import com.ixtazo.mn.yhp.ocr7.TextRecognizer;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

/** 遍历调用所有Queue<Bitmap>的元素的图片识别线程 **/
public class OcrRecognizeThread  implements Runnable {
	// 正面图片列队
	private static Queue<Bitmap>  frontQueue=BitmapQueues.selfQueue;
	// 左侧图片列队
	private static Queue<Bitmap>  leftQueue=BitmapQueues.leftQueue;
	// 右侧图片列队
	private static Queue<Bitmap>  rightQueue=BitmapQueues.rightQueue;
	// 上侧图片列队
	private static Queue<Bitmap>  popQueue=BitmapQueues.popQueue;
	//指纹图片列队
	private static Queue<Bitmap>  secondQueue=BitmapQueues.secondQueue;
	private static Queue<Bitmap>  poprQueue=BitmapQueues.poprQueue;
	// 服务类
	private Service service;
	// 线程名称
	private String threadName="图片识别线程";
	// OCR引擎
	private TextRecognizer ocrEngine=null;
	// 当前服务名称
	private String configName="";
	// 循环标记
	private boolean running = false;
	// 图片算法工具方法
	private BitmapEdgeScanner imageTool = new BitmapEdgeScanner();
	// 游戏识别结果接收器
	private GameOcrBridge resultReporter;
	// 手机型号
	private int phoneType=0;
	// 出牌识别的默认阈值
	private int cropHeight=160;
	// 正面和指纹识别的二值化值
	private int cropWidth=160;
	private double scale=4;
	private int colorMode=1;
	private int ocrMode=1;
	private int charHeight=30;
	private double threshold=0.85;
	//当前缩放比例
	private double screenScale=0;
	private int zeroOffset=0;
	private int cutWidth = 35;
	private int scanMode = 0;
	public OcrRecognizeThread(Context context,Service importService){
		this.configName=ServiceStopper2.getContextSimpleName(context);
		this.service=importService;
		String global="djl_new_jj";
		try {
			// contains() matches prefixes, so this first branch also catches
			// "Child_Wlddz_GdySirService" and "Child_Wlddz_GdyWuService".
			if (configName.contains("Child_Wlddz_Gdy")){
				charHeight=35;
				this.cropHeight = 145;
			}else if (this.configName.contains("Child_Bfgdywx_Gdy")) {
				charHeight = 24;
				this.cropWidth = 170;
				this.cropHeight = 190;
			} else if (this.configName.contains("Child_GdyService")) {
				charHeight = 28;
				this.cropWidth = 170;
				this.cropHeight=160;
				// Only this branch switches the model name passed to TextRecognizer; every other
				// config uses "djl_new_jj".
				global="djl_jj_gdy";
			}
			this.ocrEngine = new TextRecognizer(global, context);
			this.resultReporter = new GameOcrBridge(context,service);
			this.phoneType=PhoneTypeUtil.getPhoneType(context);
			Log.e(threadName, "当前手机为="+phoneType +",biny="+cropWidth+",ocr="+global+","+configName+","+charHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private int pickThreshold(int imgWidth){
		int th = cropHeight;
		if(configName.contains("Child_BfedyDdzService")) {
			// With scanMode at 0, any width above zero gives 140; 180 is returned only for a width
			// of 0.
			return imgWidth > scanMode ? 140 : 180;
		}
		return th;
	}
	//识别和合并正面图片
	private void recognizeAndReport(Bitmap img) {
		// Only labels of 5 or 6 characters that pass CardCodes.isValidSequence are sent; a null image is
		// ignored.
		Boolean isValid = false;
		if (img != null) {
			String label = this.ocrEngine.recognizeSpecialText(img, "sp",
					this.cropWidth,  this.cutWidth, 20, 3, this.scale, this.colorMode,this.zeroOffset);
			if ((label.length() == 5 || label.length() == 6) && CardCodes.isValidSequence(label))isValid = true;
				if (isValid) {
						this.resultReporter.sendResult("self", label);
				}
		}
	}

	//识别并发送走牌图像
	private void recognizeRegion(Bitmap img, String type) {
		int cutIndex=0;
		if (this.configName.contains("Child_Wlddz_GdySirService")) {
			// Images taller than 70*screenScale are cut down to the top 52*screenScale rows, after
			// the edge scan has seen the full image.
			if(img.getHeight() > MyApp.scale * 70){
				if(resultReporter.getRemaining() > 0){
					int pix=imageTool.findBottomLeftEdge(img, 13532440, 1);
					if(pix > 0){
						// cutIndex is the first i for which pix <= 45*screenScale*i; e.g.
						// screenScale 2 and pix 80 gives 80 <= 90, so
						// cutIndex is 1.
						for(int i=1;i<=10;i++){
							if(pix <= (45*MyApp.scale*i)){
										cutIndex=i;
										break;
							}
						}
					}
				}
				img = imageTool.cropRect(img, 0, 0, img.getWidth() - 2, (int)(52 * MyApp.scale));
			}
		}else if(this.configName.contains("Child_Wlddz_GdyWuService")) {
			if (img.getHeight() > MyApp.scale * 70){
				if(resultReporter.getRemaining() > 0){
					int pix=imageTool.findBottomLeftEdge(img, 13532440, 1);
					if(pix > 0){
						for(int i=1;i<=10;i++){
							if(pix <= (45*MyApp.scale*i)){
										cutIndex=i;
										break;
							}
						}
					}
				}
				img = imageTool.cropRect(img, 0, 0, img.getWidth() - 2, (int)(52 * MyApp.scale));
			}
		}
		int threshold=pickThreshold(img.getWidth());
		String info = this.ocrEngine.recognizeText(img, type, threshold,this.charHeight, 20, 0, this.scale, this.ocrMode);
		if ((info.length() > 0) && (info.length() < 21) && CardCodes.isValidSequence(info)) {
			Boolean accepted = false;
			if (info.length() < 21) {
				accepted = true;
			}
			// E.g. width 600, charHeight 30, screenScale 2 gives 10, so 11 or more characters are
			// rejected; with screenScale 0 the double is infinite and the cast gives
			// Integer.MAX_VALUE.
			int maxCardCount = (int) (((double) img.getWidth()) / (this.charHeight * MyApp.scale));
			if (info.length() > maxCardCount) {
						accepted = false;
			}
			if (accepted) {
				String tmpString = RuleValidator.validateRepeatedE(info);
				// 被截断的那一张牌标记为E
				if(tmpString.length() > 0 && cutIndex>0 && cutIndex <=tmpString.length()){
					StringBuilder s = new StringBuilder(tmpString);
					s.replace(cutIndex-1,cutIndex,"E");
					tmpString=s.toString();
				}
				// A lone "E" carries no readable card, so nothing is sent.
				if(tmpString.length()==1 && tmpString.contains("E"))tmpString="";
				if (tmpString.length() > 0){
					// phoneType above 0 routes to sendForward, otherwise to sendSecond.
					if (this.phoneType > 0){
						resultReporter.sendForward(type, tmpString);
					}else{
						resultReporter.sendSecond(type, tmpString);
					}
				}
			}
		}
	}
	//识别并发送指纹图片
	private void recognizeFingerprint(Bitmap img) {
		if (img != null) {
			String info = this.ocrEngine.recognizeFp(img, "spfp",this.cropWidth,  this.cutWidth, 20, 3, this.scale, this.colorMode,this.zeroOffset);
			if (info.length() > 0) {
					resultReporter.sendChoice("self", info);
			}
		}
	}
	// 是否横屏
	public void setLandscape(boolean oritation) {
		// This must be set true before run starts, or run exits at once; false stops it after the
		// current pass.
		this.running = oritation;
		Log.e(this.threadName, "isLandscape=" + oritation);
	}
	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_"+Thread.currentThread().getId());
		try {
				while (running) {
					long currentTime=System.currentTimeMillis();
						// Each pass takes at most one bitmap from each queue.
						Thread.sleep(35);
						if(screenScale==0){
							screenScale=MyApp.scale;
						}
						Bitmap playerLeft=null;
						//1.1。检测是否有正面图片，有则识别并回收图片。
						if(frontQueue.size()>0){
							synchronized (frontQueue) {
								// The size is checked again under the lock because another thread
								// may drain the queue between the first check and the lock.
								if(frontQueue.size()>0){
									playerLeft=frontQueue.peek();
									// Only widths 241 to 819 are recognized; others are still
									// removed and recycled.
									if(playerLeft.getWidth() > 240 && playerLeft.getWidth() < 820){
										this.recognizeAndReport(playerLeft);
									}
									frontQueue.poll();
									resultReporter.recycleBitmap(playerLeft);
								}
							}
						}
						//1.2。检测是否有左牌图片，有则识别。
						if(leftQueue.size()>0){
							synchronized (leftQueue) {
								if(leftQueue.size()>0){
									playerLeft=leftQueue.peek();
									this.recognizeRegion(playerLeft, "left");
									// Region bitmaps are not recycled here; the same Bitmap may
									// still be held by RegionCutThread as its last frame for
									// comparison.
									leftQueue.poll();
								}
							}
						}
						//1.3。检测是否有右牌图片，有则识别。
						if(rightQueue.size()>0){
							synchronized (rightQueue) {
								if(rightQueue.size()>0){
									playerLeft=rightQueue.peek();
								this.recognizeRegion(playerLeft, "right");
									rightQueue.poll();
								}
							}
						}
						//1.4。检测是否有上牌图片，有则识别。
						if(popQueue.size()>0){
							synchronized (popQueue) {
								if(popQueue.size()>0){
									playerLeft=popQueue.peek();
									this.recognizeRegion(playerLeft,"pop");
									popQueue.poll();
								}
							}
						}
						//1.5。检测是否有右上牌图片，有则识别。
						if(poprQueue.size()>0){
							synchronized (poprQueue) {
								if(poprQueue.size()>0){
									playerLeft=poprQueue.peek();
									this.recognizeRegion(playerLeft,"popr");
									poprQueue.poll();
								}
							}
						}
						//2.检测是否有指纹图片，有则识别并回收图片。
						if(secondQueue.size()>0){
							synchronized (secondQueue) {
								if(secondQueue.size()>0){
									playerLeft=secondQueue.peek();
									this.recognizeFingerprint(playerLeft);
									secondQueue.poll();
									resultReporter.recycleBitmap(playerLeft);
								}
							}
						}
					}
				}catch (Exception e) {
				// Any exception ends the while loop, so the thread stops until started again.
				System.out.println("ThreadOcr："+e);
				e.printStackTrace();
			}
	}
}
