/*
 * Consumes cropped card images from four shared queues, runs the card text recognizer on each, and
 * forwards text that passes card-code and length checks to the owning service through OcrHelper.
 * PlateCropThread fills the left, right and pop queues. run loops every 35 ms only while the flag
 * set by setLandscape is true, so setLandscape(true) must come before the thread starts or the
 * thread exits at once. Each bitmap stays at the head of its queue while it is read, and is then
 * removed and recycled.
 */
package com.ixtazo.mn.yhp.ocr10;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.TessDataChecker;
import com.ixtazo.mn.util.device.PhoneTypeUtil;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.mn.yhp.ocr2.CardTextRecognizer;
import com.ixtazo.mn.ocr3.PairCodeUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.Queue;

public class OcrThread implements Runnable {

    /**
     * Static aliases of the BitmapQueues instances, so this thread reads the same queue objects
     * that PlateCropThread writes to.
     */
    private static Queue<Bitmap> queueSelf = BitmapQueues.selfQueue;   //自己

    private static Queue<Bitmap> queueLeft = BitmapQueues.leftQueue;   //左边

    private static Queue<Bitmap> queueRight = BitmapQueues.rightQueue;   //右边

    private static Queue<Bitmap> queuePop = BitmapQueues.popQueue;   //中间弹出

    private String threadName ="图片识别线程";

    private CardTextRecognizer ocrEngine = null;
    private OcrHelper selfRecognizer;
    private Service service; // 服务
    private String serviceName = "";

    private boolean running = false;
    private int handMode = 0;
    /**
     * Region width limit passed to recognizeText. The constructor raises it to 170 for Child_Lqxx,
     * and pickLimit overrides it per image for Child_BfedyDdzService.
     */
    private int widthLimit = 160;
    private int binaryLevel = 160;
    private double scale = 4.0;
    private int selfMode = 1; // 自己
    private int regionMode = 1;
    /**
     * Set to 37 for Child_Lqxx. It also serves as the per-card width unit when recognizeRegion
     * estimates how many cards an image holds.
     */
    private int charHeight = 30; // 基准字符高度
    private double confidence = 0.85;

    private double screenWidth = 0;  // MyApp.scale
    private int childMode = 0;
    private int heightOffset = 35;
    private int widthThreshold = 0;
    public OcrThread(Context context, Service service) {

        serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;

		try {
			if (serviceName.contains("Child_Lqxx_PdkSpeService")) {
				childMode=1;
				charHeight = 37;
				widthLimit = 170;

			}
			if (ocrEngine == null) {

				// The trained data has to be in place before the recognizer that loads the same
				// "djl_new_jj" name is built.
				TessDataChecker.ensureTessData("djl_new_jj", context);

				ocrEngine = new CardTextRecognizer("djl_new_jj", context);
			}
			selfRecognizer = new OcrHelper(context, service);
			handMode = PhoneTypeUtil.getPhoneType(context);
			Log.e(threadName, "当前手机为=" + handMode + ",biny=" + binaryLevel + ",ocr=djl_new_jj,"
					+ serviceName + "," + charHeight);
		} catch (Exception e) {
			// Failures are only printed. ocrEngine or selfRecognizer may then stay null, and the
			// first recognition call in run throws and ends the loop.
			e.printStackTrace();
		}
    }

	
	/**
	 * Only Child_BfedyDdzService gets a per-image limit. With widthThreshold at 0, any positive
	 * width yields 140 and a zero width yields 180. Every other service uses widthLimit.
	 */
	private int pickLimit(int bmWidth) {
        int widthLimit_x = widthLimit;
        if (serviceName.contains("Child_BfedyDdzService")) {
            widthLimit_x =  (bmWidth > widthThreshold) ? 140 : 180;
        }
        return widthLimit_x;
    }

	
	private void recognizeSelf(Bitmap bitmap) {
        if (bitmap == null) {
			return;
		}
        String text = ocrEngine.recognizeSpText(bitmap, "sp", binaryLevel, heightOffset, 20, 3, scale, selfMode, childMode);
        // The hand must be a valid card sequence of exactly 17 or 20 characters, or 18 for
        // Child_Lqxx. All of these lengths also pass sendText's more-than-10 rule.
        if (CardCodes.isValidSequence(text) && (text.length() == 17 || text.length() == 20 || (serviceName.contains("Child_Lqxx_PdkSpeService") && text.length() == 18))) {
            selfRecognizer.sendText("self", text);
        }

	}

    private void recognizeRegion(Bitmap image, String position) {
        String cardText = ocrEngine.recognizeText(
                image, position, pickLimit(image.getWidth()),
                charHeight, 20, 0, scale, regionMode);

		// Region text is kept only when it is a valid sequence of 1 to 20 characters. A single
		// character skips the Child_Lqxx checks below.
		if (cardText.length() > 0 && cardText.length() < 21 && CardCodes.isValidSequence(cardText)) {
			boolean canDeliver = true;
			if (cardText.length() < 21 && cardText.length() > 1 && serviceName.contains("Child_Lqxx_PdkSpeService")) {
				//长度为奇数时校验
				if(cardText.length()%2!=0){
					// Estimated card count from the image width. For example, width 400,
					// charHeight 37 and MyApp.scale 2.0 give 400/74, truncated to 5.
					int card_rs = (int) (image.getWidth()/(charHeight* MyApp.scale));

					// A short odd result must contain a close adjacent pair to be kept. Short
					// means under 6 characters and at least two fewer than card_rs, for example 3
					// against 5.
					if (cardText.length() < 6 && cardText.length() < card_rs-1){
						if(PairCodeUtil.hasCloseAdjacentPair(cardText)==false){
							canDeliver = false;
						};

					}
					if(cardText.length()>2 && PairCodeUtil.pairLevel(cardText)==3){//pairLevel为3时不合法
						canDeliver = false;
					};
					Log.e("猜测牌值识别出错="+cardText,"实际="+cardText.length()+"，"+card_rs);

				}

				// These width filters apply to every Child_Lqxx result of 2 to 20 characters, odd
				// or even. With MyApp.scale 2.0, a 600-pixel image is over 500 but not over 900,
				// so it needs at least 6 characters.
				if(image.getWidth()> (MyApp.scale)*450){ //图片太长 过滤
					canDeliver = canDeliver && cardText.length() >= 11;
				}else if(image.getWidth()> (MyApp.scale)*250){ //图片稍微有点长 过滤
					canDeliver = canDeliver && cardText.length() >= 6;
				}else if(image.getWidth()> (MyApp.scale)*190){ //图片稍微有点长 过滤
					canDeliver = canDeliver && cardText.length() >= 5;
				}

			}
			if (canDeliver) {
				// Both branches end in OcrHelper.deliverResult.
				if (handMode > 0) {
					selfRecognizer.postResult(position, cardText);
				} else {
					selfRecognizer.deliverResult(position, cardText);
				}
			}

		}

	}

    public void setLandscape(boolean isLandscape) {
        // run reads this flag at the top of each pass; false makes it exit at the next check.
        running = isLandscape;

        Log.e(threadName, "isLandscape=" + isLandscape);
    }
    @Override
    public void run() {
        Thread.currentThread().setName("RDeals_" + Thread.currentThread().getId());
        try {
            Bitmap sevBitmap = null;

            while (true) {
                if (!running) {
                    break;
                }
                System.currentTimeMillis();
                // Fixed 35 ms pause per pass, even when every queue is empty.
                Thread.sleep(35);

                if (screenWidth == 0) {
                    screenWidth = MyApp.scale;
                }

                //1.自己
                if(queueSelf.size()>0){
                    // Size is read without the lock to skip empty queues cheaply, then read again
                    // under the lock before peeking.
                    synchronized (queueSelf) {
                        if (queueSelf.size() > 0) {
                            sevBitmap = queueSelf.peek();

                            // Hand images 500 pixels wide or less are not read, but they are still
                            // removed and recycled.
                            if(sevBitmap.getWidth()>500) {
                                //长度过短直接pass
                                recognizeSelf(sevBitmap);
                            }
                            // Removal happens only after recognition. If recognition throws, the
                            // outer catch ends the loop with the bitmap still queued.
                            queueSelf.poll();
                            selfRecognizer.recycleBitmap(sevBitmap);//释放资源
                        }
                    }
                }
				//2.left
				if(queueLeft.size()>0){
					synchronized (queueLeft) {
						if (queueLeft.size() > 0) {
							sevBitmap = queueLeft.peek();
							recognizeRegion(sevBitmap, "left");
							queueLeft.poll();
							selfRecognizer.recycleBitmap(sevBitmap);//释放资源
						}
					}
				}
				//3.right
				if(queueRight.size()>0){
					synchronized (queueRight) {
						if (queueRight.size() > 0) {
							sevBitmap = queueRight.peek();
							recognizeRegion(sevBitmap, "right");
							queueRight.poll();
							selfRecognizer.recycleBitmap(sevBitmap);//释放资源
						}
					}
				}
				//4.pop
				if(queuePop.size()>0){
					synchronized (queuePop) {
						if (queuePop.size() > 0) {
							sevBitmap = queuePop.peek();
							recognizeRegion(sevBitmap, "pop");
							queuePop.poll();
							selfRecognizer.recycleBitmap(sevBitmap);//释放资源
						}
					}
				}
		
            }
        } catch (Exception e) {
            // An InterruptedException from sleep or any recognition error ends the loop here; the
            // thread does not resume on its own.
            System.out.println("ThreadOcr：" + e);
            e.printStackTrace();
        }

    }
}
