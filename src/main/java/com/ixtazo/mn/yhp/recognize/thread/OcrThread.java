package com.ixtazo.mn.yhp.recognize.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.mn.yhp.aclay.helper.RuleValidator;
import com.ixtazo.mn.yhp.template.TemplateMatcher;
import com.ixtazo.mn.yhp.ocr7.TextRecognizer;
import com.ixtazo.mn.yhp.outreader.GameOcrBridge;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;

import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * OcrThread - 图片文字识别后台线程
 * 
 * 该线程负责从Bitmap队列中取出裁剪后的图片，
 * 调用OCR引擎进行文字识别，并将识别结果发送出去。
 */
public class OcrThread implements Runnable {

	/**
	 * These are shared static queues. ContourThread fills leftQueue, rightQueue and popQueue. Each
	 * head is processed here while its own queue's lock is held.
	 */
	private static Queue<Bitmap> selfQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.selfQueue;
	private static Queue<Bitmap> leftQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.popQueue;
	private static Queue<Bitmap> fpQueue=com.ixtazo.mn.yhp.thread.util.BitmapQueues.fpCardQueue;
	
	private String threadName = "图片识别线程";
	private TextRecognizer ocrEngine=null;
	private String serviceName = "";
	private boolean landscape = false;
	private Service serviceInstance;
	private BitmapEdgeScanner cropper=new BitmapEdgeScanner();
	private GameOcrBridge resultSender;//结果回调 方法
	private Context appContext;
	private TemplateMatcher screenInfo;
	private int deviceType = 0;//手机类型
	private int ocrWidth = 160;
	private int binaryThreshold=160;
	private double scaleFactor=4.0;
	private int dilateSize=1;
	private int passCount=1;
	private int charHeight=30;
	private double matchScore=0.85;
	private double minHeight=0.0;
	private int blackRatio=0;
	private int binaryOffset=35;
	private int lastThreshold=0;
	
	public OcrThread(Context context,Service service) {
		serviceName = ServiceStopper2.getContextSimpleName(context);
		serviceInstance = service;
		appContext = context;
		screenInfo=new TemplateMatcher(context);
		String ocrName="djl_new_jj";
		// One catch covers every step. If TextRecognizer fails, ocrEngine and resultSender stay
		// null and deviceType stays 0.
		try{
			// Both Gdy variants use a smaller character height, a higher threshold, a narrower
			// width value and their own model name.
			if(serviceName.contains("Child_GdyService")||serviceName.contains("Child_JJ_GdyService")){
				charHeight=28;
				binaryThreshold=170;
				ocrWidth=150;
				ocrName="djl_jj_gdy";
			}
			ocrEngine = new TextRecognizer(ocrName,context);
			resultSender=new GameOcrBridge(context, service);
			deviceType=PhoneTypeUtil.getPhoneType(context);
			Log.e(threadName, "当前手机为="+deviceType+",biny="+binaryThreshold+",ocr="+ocrName+","+serviceName+","+charHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int thresholdFor(int width) {
		int t = ocrWidth;
		if (serviceName.contains("Child_BfedyDdzService")) {
			// lastThreshold is never changed in this class, so any positive width selects 140.
			t = width > lastThreshold ? 140 : 180;
		}
		return t;
	}

	private void recognizeSelf(Bitmap bitmap) {
		if(bitmap==null)return;
		// A read counts only if it is 5 or 6 characters long and passes CardRules.
		String content = ocrEngine.recognizeSpecialText(bitmap, "sp", binaryThreshold, binaryOffset, 20, 3, scaleFactor, dilateSize,blackRatio);
		Boolean isVaild = false;
		if ((content.length() == 5 || content.length() == 6) && com.ixtazo.card.layout.CardCodes.isValidSequence(content)) {
			isVaild = true;
		}
		if (isVaild) {
			resultSender.sendResult("self",content);
		}
	}

	private void recognizeSide(Bitmap cropped, String side) {
		// For example, screenScale 2.0 trims 40 px from the bottom.
		int bottomCrop = (int) (MyApp.scale * 20.0);
		Bitmap bitmap = cropper.cropRect(cropped, 0, 0, cropped.getWidth() - 2, cropped.getHeight() - bottomCrop);
		String out = ocrEngine.recognizeText(bitmap, side, thresholdFor(bitmap.getWidth()), charHeight, 20, 0, scaleFactor, passCount);
		String pop = "";
		boolean isVaild = false;
		// Narrow, tall plates (under 100 and over 54 scale units) also get the color template
		// result appended before sending.
		if (cropped.getWidth() < (MyApp.scale * 100.0) && cropped.getHeight() > (MyApp.scale) * 54.0) {
			pop = screenInfo.matchTemplatesColor(cropped, "");
			if (out.length() > 0 && out.length() < 21 && com.ixtazo.card.layout.CardCodes.isValidSequence(out)) {
				isVaild = out.length() < 21;
				// A plate holds at most width/(charHeight*screenScale) cards. For example, 600 px
				// with 30 and 2.0 gives 10, so an 11-character read is dropped.
				if (out.length() > (int) (bitmap.getWidth() / (charHeight * MyApp.scale))) {
					isVaild = false;
				}
			}
		} else {
			if (out.length() > 0 && out.length() < 21 && com.ixtazo.card.layout.CardCodes.isValidSequence(out)) {
				isVaild = out.length() < 21;
				if (out.length() > (int) (bitmap.getWidth() / (charHeight * MyApp.scale))) {
					isVaild = false;
				}
			}
		}
		if (isVaild) {
			String objOut = RuleValidator.validateTripleRule(out);
			// A lone "E" left after the triple rule carries no cards and is not sent.
			if (objOut.length() == 1 && objOut.contains("E")) {
				objOut = "";
			}
			if (objOut.length() > 0) {
				objOut = markEliminated(cropped, objOut)+pop;
				if (deviceType > 0) {
					resultSender.sendForward(side, objOut);
				} else {
					resultSender.sendSecond(side, objOut);
				}
			}
		}
		bitmap.recycle();
		bitmap = null;
	}

	private Mat templateMat=null;
	// 在模板匹配到的位置上把对应的牌替换为"E"
	private String markEliminated(Bitmap bitmap, String card) {
		// Turns the card at each template match position into "E", but only while getRemaining()
		// is positive. The index is x/(charHeight*screenScale): x 130 with 30 and 2.0 gives index
		// 2. An index equal to the length appends "E", and a larger one is
		// skipped.
		StringBuilder sb = new StringBuilder(card);
		int remaining = resultSender.getRemaining();
		if (remaining > 0) {
			// The template is loaded on first use and kept for the life of this instance.
			if (templateMat == null) {
				if (serviceName.contains("Child_JJ_GdyService")) {
					templateMat = com.ixtazo.mn.yhp.capture.TemplateMatchHelper.loadScaledTemplate(MyApp.scale, appContext, "jj/gdy2/put_lai.png");
				} else {
					templateMat = com.ixtazo.mn.yhp.capture.TemplateMatchHelper.loadScaledTemplate(MyApp.scale, appContext, "jj/lai.png");
				}
			}
			List<Point> locations = com.ixtazo.mn.yhp.capture.TemplateMatchHelper.findMatches(templateMat, bitmap, "OUT_E1");
			int count = locations.size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					int index = (int) (locations.get(i).x / (charHeight * MyApp.scale));
					if (index <= sb.length()) {
						sb.replace(index, index + 1, "E");
					}
				}
				return sb.toString();
			} else {
				return sb.toString();
			}
		} else {
			return sb.toString();
		}
	}

	private void recognizeFalsePositive(Bitmap bitmap) {
		if(bitmap==null)return;
		String content = ocrEngine.recognizeFp(bitmap, "spfp", binaryThreshold, binaryOffset, 20, 3, scaleFactor, dilateSize,blackRatio);
		if (content.length() > 0) {
			resultSender.sendChoice("self",content);
		}
	}
	
	public void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
		Log.e(threadName, "isLandscape="+landscape);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
		try {
			// The loop runs only while landscape is true, so clearing it ends run after the
			// current pass. An interruption also ends it, because that catch is outside the loop.
			while (landscape) {
				long ica_currentTime = System.currentTimeMillis();
				Thread.sleep(35);
				// minHeight is set from screenScale once, on the first pass.
				if(minHeight==0.0){
					minHeight=MyApp.scale;
				}
				
				if (selfQueue.size() > 0) {
					Bitmap bitmap = null; 
					synchronized (selfQueue) {
						if (selfQueue.size() > 0) {
							// The head stays queued while it is recognized and is polled only
							// afterwards, even if recognition throws.
							bitmap = selfQueue.peek();
							// Self bitmaps narrower than 241 px or wider than 819 px are skipped
							// unread, but still polled and recycled.
							try {
								if (bitmap.getWidth() > 240 && bitmap.getWidth() < 820) {
									recognizeSelf(bitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							selfQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}

				if (leftQueue.size() > 0) {
					Bitmap bitmap = null; 
					synchronized (leftQueue) {
						if (leftQueue.size() > 0) {
							bitmap = leftQueue.peek();
							try {
								recognizeSide(bitmap, "left");
							} catch (Exception e) {
								e.printStackTrace();
							}
							leftQueue.poll();
							resultSender.recycleBitmap(bitmap);
						}
					}
				}
				if (rightQueue.size() > 0) {
					Bitmap bitmap = null; 
					 synchronized (rightQueue) {
						 if (rightQueue.size() > 0) {
							 bitmap = rightQueue.peek();
							 try {
								 recognizeSide(bitmap, "right");
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
							 rightQueue.poll();
							 resultSender.recycleBitmap(bitmap);
						 }
					}
				}
				
				if (popQueue.size() > 0) {
					Bitmap bitmap = null; 
					 synchronized (popQueue) {
						 if (popQueue.size() > 0) {
							 bitmap = popQueue.peek();
							 try {
								 recognizeSide(bitmap, "pop");
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
							 popQueue.poll();
							 resultSender.recycleBitmap(bitmap);
						 }
					}
				}
				

				if (fpQueue.size() > 0) {
					Bitmap bitmap = null; 
					 synchronized (fpQueue) {
						 if (fpQueue.size() > 0) {
							 bitmap = fpQueue.peek();
							 try {
								 recognizeFalsePositive(bitmap);
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
							 fpQueue.poll();
							 resultSender.recycleBitmap(bitmap);
						 }
					}
				}
				
			}

		} catch (Exception ex) {
			System.out.println("ThreadOcr：" + ex);
			ex.printStackTrace();
		}
	}
	
}
