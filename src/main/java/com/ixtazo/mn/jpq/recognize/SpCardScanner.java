/*
 * Scans captured screen frames for a special card band and passes cropped card strips on to a
 * recognition queue. run() drains two shared input queues. Frames from spcardQueue are always
 * scanned with the "spcard" flag. Frames from bobQueue are scanned with the current state flag
 * and, while the bridge is not running, also with "BOB". scanBitmap crops a frame by ratio and
 * builds a colour mask; detectCards finds contours in that mask and either reports a side through
 * the bridge, moves currentState between "Havesp" and "spcard", or hands a sub-image to
 * saveCardBitmap, which queues it for the next stage.
 */
package com.ixtazo.mn.jpq.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.jpq.layout.CardSpBean;
import com.ixtazo.mn.jpq.layout.SpecialVal;
import com.ixtazo.mn.jpq.vision.BitmapProcessor;
import com.ixtazo.mn.jpq.vision.CvImageProcessor;
import com.ixtazo.mn.jpq.vision.DdzServiceBridge;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * An instance keeps the layout fields and the detection state from frame to frame. run() stops by
 * itself once both input queues are empty, so the caller has to set running again and resubmit it
 * when new frames arrive.
 */
public class SpCardScanner implements Runnable {
    private String threadName = "手牌线程";
    private String appName = "";
    /**
     * Read on each pass of run(). setRunning sets it, and run() clears it when both input queues
     * are empty at the top of a pass.
     */
    private boolean running = false;
    private Service service;
    
    // 使用 BitmapProcessor 进行图片处理
    private BitmapProcessor imageProcessor;
    private CvImageProcessor matBuilder;
    /**
     * Input queue whose frames are always scanned with the "spcard" flag and the full card-area
     * width.
     */
    private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
    /**
     * Output queue: saveCardBitmap offers each accepted strip here and wakes one waiting consumer.
     */
    private static Queue<Bitmap> cardQueue = BitmapQueues.cardQueue;
    /**
     * Second input queue. Its frames get the state-dependent scan and, when the bridge is not
     * running, the "BOB" scan as well.
     */
    private static Queue<Bitmap> bobQueue = BitmapQueues.havespQueue;
    private String gameKey = "";
    /**
     * Replaced by the layout arrays in loadLayout. Both arrays go to processHsv together with the
     * scan flag.
     */
    private int[] hsvSpCard = new int[6];
    private int[] hsvDealCard = new int[2];
	protected SpecialVal ocrTask;

    private float cardAreaTop = 0.f;
    private float cardAreaLeft = 0.f;
    private float cardAreaWidth = 0.f;
    private float cardAreaHeight = 0.f;
    private float dpAreaWidth = 0.f;
    private float dpAreaLeft = 0.f;
    private float dpAreaRight = 0.f;
    private float cutRight = 0.f;
    private DdzServiceBridge sceneState;
    private double screenRatio = 1.0;
    /**
     * Flag used for bobQueue frames. Only "Havesp" and "spcard" are ever assigned, and detectCards
     * switches between them.
     */
    private String currentState = "Havesp";
    /**
     * Base insets in layout pixels. detectCards multiplies them by scaleW before it cuts a strip
     * out of a detected box.
     */
    private int spGapX = 2;
    private int spGapY = 2;
    /**
     * Width of the last qualifying box, used to spot a widening of the band. It is reset to 0 when
     * a "Havesp" scan finds no contours.
     */
    private int prevCardWidth = 0;
    private int stableCount = 0;

    private boolean widthJumped = false;
    /**
     * Counts boxes seen in "Havesp" mode. Any frame with contours resets it to 0 while the bridge
     * is not ready.
     */
    private int missCount = 0;

    private String prevLogText = "", logText = "";
    
    private float threshold2 = 0.f;
    /**
     * Crop ratios for the "BOB" scan. loadLayout rescales only the left one.
     */
    private float bobOffsetTop = 6.6f;
    private float bobOffsetLeft = 5.8f;
    private float bobOffsetRight = 2f;

    protected CardSpBean config = new CardSpBean();
	/**
	 * Scale factor taken from MyApp.valueP. Every pixel limit in detectCards and saveCardBitmap is
	 * a base value times scaleW; at 1.5 the 580 minimum strip width becomes 870.
	 */
	protected float scaleW = 0;
	protected float scaleH = 0;

    /**
     * 构造函数
     * @param serv 主服务
     */
    public SpCardScanner(Context contextx, Service serv, String str) {
        this.appName = ServiceStopper2.getContextSimpleName(contextx);
        this.service = serv;
        this.gameKey = str;
        // 初始化 CvImageProcessor 和 BitmapProcessor
        imageProcessor = new BitmapProcessor();
        matBuilder = new CvImageProcessor();
        sceneState = new DdzServiceBridge(contextx,serv);
    }

    /**
     * Copies the scale factors from MyApp and the layout values from config into fields, using
     * fixed indices: getSpArea() holds top, width, left and height at 0 to 3. config must be
     * filled first, as run() does through loadFrom.
     */
    public void loadLayout() {
    	scaleW = MyApp.valueP;
    	scaleH = MyApp.valueQ;
    	threshold2 = MyApp.valueR;
    	
    	// Recomputed from the base 5.8 on every call, so repeated loads do not compound. With
    	// valueR 1.2 the offset becomes 6.96.
    	bobOffsetLeft = threshold2*5.8f;
    	
        cardAreaTop = config.getSpArea()[0];
        cardAreaWidth = config.getSpArea()[1];
        cardAreaLeft = config.getSpArea()[2];
        cardAreaHeight = config.getSpArea()[3];

        dpAreaLeft = config.getAreaSize()[0];
        dpAreaRight = config.getAreaSize()[1];
        dpAreaWidth = config.getAreaSize()[2];

        cutRight = config.getRightCut();
        
        hsvSpCard = config.getSpAreaHsv();
        hsvDealCard = config.getSpAreaHsvDeal();
    }

    /**
     * 截屏，开始特殊牌识别
     */
    public void scanBitmap(Bitmap srcBmp, float h1, float h2, float w1, float w2, String flagk) {
    	long startTime = System.currentTimeMillis();
        // The crop becomes a mask built from the layout HSV ranges, and only a non-empty mask
        // reaches detectCards. Exceptions are caught and printed, so one bad frame does not end
        // the run() loop.
        try {
            // 按比例裁剪图像
            Bitmap croppedBmp=imageProcessor.cropByRatio(srcBmp, w1, h1, w2, h2);
            // 处理图像
            Mat processedMat = matBuilder.processHsv(croppedBmp, flagk, hsvSpCard, hsvDealCard);
            
            // 检测卡牌
            if (processedMat != null && processedMat.cols() > 0 && processedMat.rows() > 0) {
                // detectCards releases this mask Mat and also passes the crop to
                // imageProcessor.recycleBitmap.
                detectCards(processedMat, croppedBmp, flagk);
            }
            croppedBmp.recycle();
          
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测卡牌，根据flag区分处理方式
     */
    public void detectCards(Mat mat, Bitmap colorBmp, String flag) {
        try {
        	Mat coloredMat = new Mat();
            // The colour Mat comes from the same crop as the mask, so contour coordinates index
            // straight into coloredMat when a strip is cut out.
            Utils.bitmapToMat(colorBmp, coloredMat);
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            
            // RETR_EXTERNAL keeps only outer contours, so a band with printed symbols inside it
            // counts as one shape.
            Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
                                 
            if (contours.size() > 0) {
            	// Frames that arrive while the bridge is not ready reset missCount. After the
            	// bridge becomes ready, the spcard branch then forces "Havesp" until a "Havesp"
            	// box has been counted.
            	if (!sceneState.isServiceReady()) {
                    missCount = 0;
                }
                int contourIdx = 0;
                for (MatOfPoint matPoint : contours) {
                    // contourIdx is incremented first, so contourIdx - 1 is the index of matPoint,
                    // and after the loop it equals the number of contours.
                    contourIdx++;
                    // m00 is the contour area in pixels. The area limits below are fixed and are
                    // not multiplied by scaleW.
                    Moments contourMoments = Imgproc.moments(matPoint);
                    // 按轮廓面积过滤
                    if (contourMoments.m00 > 1000) {
                        Rect boundRect = Imgproc.boundingRect(contours.get(contourIdx - 1));
                        // Needs an area over 1380 and a box larger than 60 by 40 scaled pixels,
                        // and reports the half of the mask that holds the box. With 1000 mask
                        // columns, a box at x 600 reports "right" and one at x 400 reports "left".
                        if (flag.equals("BOB") && contourMoments.m00 > 1380) {
                            if (boundRect.width > scaleW * 60 && boundRect.height > scaleW * 40) {
                                if (boundRect.x > mat.cols() / 2) {
                                    sceneState.sendText("right", "EE");
                                } else {
                                    sceneState.sendText("left", "EE");
                                }
                            }
                        } else if (flag.equals("spcard") && boundRect.width > mat.cols() / 2 && contourMoments.m00 > 3000) {
                            // The box has to span more than half the mask width with an area over
                            // 3000, a width in (dpAreaRight, dpAreaWidth] and a height in (57,
                            // mask rows], the limits scaled by scaleW. With scaleW 1, dpAreaRight
                            // 700 and dpAreaWidth 900, a 750-wide box passes.
                            boolean isWithinCardWidth = (boundRect.width > dpAreaRight * scaleW && boundRect.width <= dpAreaWidth * scaleW);
                            boolean isWithinCardHeight = (boundRect.height > scaleW * 57 && boundRect.height <= mat.rows());
                            if (isWithinCardWidth && isWithinCardHeight) {
                                // spGapX sets the vertical inset and spGapY the horizontal one. At
                                // scaleW 1.5 both become 3, so the strip starts 6 px right of and
                                // 3 px below the box corner.
                                int offsetX2 = (int) (spGapX * scaleW);
                                int offsetY2 = (int) (spGapY * scaleW);
                                Rect cropRect = null;
                                // A non-zero dpAreaLeft fixes the strip height at dpAreaLeft *
                                // scaleW and trims 4 * offsetY2 from the width. Otherwise the
                                // strip keeps the box height minus offsetX2 and loses 2 * offsetY2
                                // of width.
                                if (dpAreaLeft != 0) {
                                    cropRect = new Rect(boundRect.x + offsetY2 * 2, boundRect.y + offsetX2, boundRect.width - offsetY2 * 4, (int) (dpAreaLeft * scaleW));
                                } else {
                                    cropRect = new Rect(boundRect.x + offsetY2 * 2, boundRect.y + offsetX2, boundRect.width - offsetY2 * 2, boundRect.height - offsetX2);
                                }
                                // A Mat built from a Rect shares pixels with coloredMat, so
                                // saveCardBitmap converts it before coloredMat is released at the
                                // end of this method.
                                Mat subMatColor = new Mat(coloredMat, cropRect);
                                saveCardBitmap(subMatColor, "spcard");
                                // 检测到特殊牌
                            } else {
                                // A wide box that fails the size test sends the state back to
                                // "Havesp".
                                currentState = "Havesp";
                            }
                            // Even after a valid strip, a zero missCount with a ready bridge
                            // returns the state to "Havesp", so the next bobQueue frame looks for
                            // a new widening.
                            if (missCount == 0 && sceneState.isServiceReady()) {
                                currentState = "Havesp";
                            }
                            prevCardWidth = boundRect.width;
                        } else if (flag.equals("Havesp") && boundRect.width > scaleW * 60) {
                            // Only boxes wider than 60 * scaleW are counted here.
                            missCount++;
                            if (sceneState.isServiceReady()) {
                                // A jump of more than 20 * scaleW over the previous width arms
                                // widthJumped. The switch to "spcard" waits until the width also
                                // passes the dpAreaRight limit. When the bridge is not ready, the
                                // switch happens at once.
                                if (boundRect.width > prevCardWidth + scaleW * 20) {
                                    widthJumped = true;
                                }
                                if (widthJumped && boundRect.width > dpAreaRight * scaleW) {
                                    currentState = "spcard";
                                    widthJumped = false;
                                }
                            } else {
                                currentState = "spcard";
                                widthJumped = false;
                            }
                            // When several boxes qualify in one frame, the last one in contour
                            // order sets the width that the next frame compares against.
                            prevCardWidth = boundRect.width;
                        }
                    }
                }
                // logText is rebuilt for both state flags and is copied into prevLogText only when
                // it changes.
                if (flag.equals("Havesp") || flag.equals("spcard")) {
                    if (flag.equals("Havesp") && contourIdx == 0) {
                        prevCardWidth = 0;
                    }
                    logText = "Check_SP：," + "Ishavesp=" + currentState + "，SP_STA=" + sceneState.isServiceReady();
                    if (!logText.equals(prevLogText)) {
                        prevLogText = logText;
                    }
                }
            } else if (flag.equals("Havesp")) {
                // With no contours the width is cleared, so the next box that passes the 60 *
                // scaleW test also arms widthJumped.
                prevCardWidth = 0;
            }
            // Releases the caller's mask as well, so scanBitmap must not use processedMat after
            // detectCards returns.
            coloredMat.release();
            hierarchy.release();
            mat.release();
            imageProcessor.recycleBitmap(colorBmp);
          
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 裁剪右侧，并保存特殊牌位图
     */
    public void saveCardBitmap(Mat mRgb, String flag) {
        try {
            // 裁剪右侧
            Rect cropRect = new Rect(0, 0, mRgb.cols() - (int) (cutRight * scaleW), mRgb.rows());
            Mat subMat = new Mat(mRgb, cropRect);
            Bitmap saveBmp = MatBitmapConverter.toBitmapRgb565(subMat);
            if (saveBmp != null && saveBmp.getWidth() > scaleW * 580) {
                // Strips no wider than 580 * scaleW are dropped. The lock below is taken only
                // because notify must be called while holding the queue's monitor.
                cardQueue.offer(saveBmp);
                synchronized (cardQueue) {
                    // 唤醒线程
                    cardQueue.notify();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRunning(boolean set) {
		running = set;
	}

    /**
     * 线程处理方法
     */
    @Override
    public void run() {
        while (running) {
            try {
            	// The loop ends as soon as both input queues are empty at the top of a pass; it
            	// does not wait for new frames.
            	if (spcardQueue.size()==0 && bobQueue.size()==0 )
            		setRunning(false);

                if (!running) break;
                long start = System.currentTimeMillis();
                                
                // Each pass handles at most one frame from each queue, after a 35 ms pause.
                Thread.sleep(35);

                if (spcardQueue.size() > 0) {
                    synchronized (spcardQueue) {
                        // The size is checked again under the lock, so peek cannot return null if
                        // the frame was removed between the first check and the lock.
                        if (spcardQueue.size() > 0) {
                            // 获取原始位图
                            Bitmap spbitmap = spcardQueue.peek();
                           
                            // The layout loads lazily from the first frame's size, while index 2,
                            // which becomes cardAreaLeft, is still 0.
                            if (config.getSpArea()[2]==0) {
                            	ocrTask=new SpecialVal(spbitmap.getHeight(), spbitmap.getWidth(),gameKey);
                           	    config.loadFrom(ocrTask);
                            	loadLayout();	
							}                            
                                                       
                            // Passed as h1 = cardAreaLeft, h2 = cardAreaHeight, w1 = cardAreaTop
                            // and w2 = cardAreaWidth. scanBitmap hands them to cropByRatio in the
                            // order w1, h1, w2, h2.
                            scanBitmap(spbitmap, cardAreaLeft, cardAreaHeight, cardAreaTop, cardAreaWidth, "spcard");
                            // Using peek and then poll keeps the frame in the queue until its scan
                            // ends. It is recycled only after removal.
                            spcardQueue.poll();
                            //原BITMAP回池
                            imageProcessor.recycleBitmap(spbitmap);
                           
                        }
                    }
                }
               
                if (bobQueue.size() > 0) {
                    synchronized (bobQueue) {
                        if (bobQueue.size() > 0) {
                            // 获取原始位图
                            Bitmap spbitmap = bobQueue.peek();                           
                           
                            // The "BOB" pass uses the bob offsets with w2 = 0 and runs only while
                            // the bridge reports not running. The state pass always follows on the
                            // same bitmap.
                            if (!sceneState.isRunning()) {
                          	  scanBitmap(spbitmap,bobOffsetTop,bobOffsetRight,bobOffsetLeft,0,"BOB");
							}
                            // Unlike the spcardQueue pass, this one uses w2 = 0 and the current
                            // state flag, so the same frame can either move the state or yield a
                            // strip.
                            scanBitmap(spbitmap, cardAreaLeft, cardAreaHeight, cardAreaTop, 0,currentState);
                            bobQueue.poll();
                            // 原BITMAP回池
                            imageProcessor.recycleBitmap(spbitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
