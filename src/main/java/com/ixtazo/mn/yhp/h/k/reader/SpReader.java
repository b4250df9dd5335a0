/*
 * Finds the player's hand in captured frames and decides when a hand frame is worth sending to
 * OCR. run takes frames from three shared queues and crops the configured hand or dipai area.
 * recognizeRegion turns the area into a mask with native HSV routines and detectCards measures its
 * outer contours. Those widths drive a small state in mode, switching between "Havesp" and
 * "spcard". In spcard mode, a wide enough block is cropped by cropPair, and queueIfChanged puts
 * steady frames into selfQueue for OcrThread. loadParams must set a non-zero scale first. State
 * carries across frames and is reset whenever the bridge reports the hand as inactive.
 */
package com.ixtazo.mn.yhp.h.k.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.e.b.h.hlbymj.CardLayout;
import com.ixtazo.mn.yhp.e.b.h.hlbymj.HlbymjCardLayout;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class SpReader implements Runnable {
	private static Queue<Bitmap> spQueue     = BitmapQueues.spCardQueue;
	private static Queue<Bitmap> cardQueue   = BitmapQueues.selfQueue;
	private static Queue<Bitmap> dipaiQueue  = BitmapQueues.dipaiQueue;
	private static Queue<Bitmap> popQueue    = BitmapQueues.popFrameQueue;

	protected int    blackCount  = 0;
	private String   logTag    = "截取手牌与王炸区域线程";
	private Bitmap   prevFrame = null;
	private int      sameFrames        = 0;
	/**
	 * A similarity at or above this counts as an unchanged frame in queueIfChanged.
	 */
	private double   similarityThreshold       = 0.999;
	private String   serviceName      = "";
	private boolean  landscape        = false;

	private ImageComparator  matcher    = new ImageComparator();
	private CardLayout       params     = new CardLayout();
	private ServiceBridge serviceBridge;
	private int    offset     = 0;
	/**
	 * Starts in "Havesp"; detectCards moves it to "spcard" once a wide hand block is seen, and
	 * back again when a block is too small.
	 */
	private String mode       = "Havesp";
	private int    changeCount    = 0;
	private double scale      = 0;
	private boolean wideSeen       = false; 

	private int    dipaiCount    = 0;
	private String lastStatus = "";
	private String status     = "";
	private int    spWidthBase  = 0;
	private int    cropHeight = 0;
	private int    lastWidth  = 0;
	private int    altWidth   = 0;
	private int    altHeight  = 0;
	private int    phaseA       = 1;
	private int    phaseB       = 1;
	 private int    blackEdgeEnabled = 0;
	 private int[] hsvRange       = new int[6];
	
	private int idleCount = 0;
    
    private CopencvUtil cvUtil = new CopencvUtil();
    private BitmapEdgeScanner imageCropper = new BitmapEdgeScanner();  
    
    public SpReader(Context oc, Service dkService) {
        serviceBridge = new ServiceBridge(oc, dkService);      
        serviceName = ServiceStopper2.getContextSimpleName(oc);
        
        // A value of 1 turns on the one-off black-edge check in recognizeRegion.
        blackEdgeEnabled = UpdatePrefs.getOpenBlack(oc);
        
        if (serviceName.equals("Child_FhMkService")) {
        	phaseA = 0;
            phaseB = 2;
        }              
       setHsvRange();
    }

    /**
     * The six values are passed in this order to jniImageOutHsvCom. The named service uses 185
     * and 25 in the third and fifth slots instead of 180 and 30.
     */
    public void setHsvRange() {
        // The six values are passed in this order to jniImageOutHsvCom; the named service uses 185
        // and 25 in the third and fifth slots instead of 180 and 30.
        hsvRange = serviceName.equals("Child_GgDdaWx_DdaService") 
            ? new int[] { 0, 0, 185, 180, 25, 255 } 
            : new int[] { 0, 0, 180, 180, 30, 255 };
    }
    
    public void  recognizeRegion(Bitmap src, float yMin, float yMax, float xMin, float xMax, String type) {
    	long start = System.currentTimeMillis();
    	Bitmap roi = null;
    	
    	// "Havesp" also contains "sp", so only "dipai" regions use cropByRatioAlt.
    	if(type.contains("sp")){
    		roi = imageCropper.cropByRatio(src, xMin, yMin, xMax, yMax);
    	}else{
    		roi = imageCropper.cropByRatioAlt(src, xMin, yMin, xMax, yMax);
    	}   
        // The bounds are passed in x, y order, so callers send area indexes 1 and 3 as the y
        // limits and 0 and 2 as the x limits.
        Mat sourceMat = MatBitmapConverter.toMat(roi); //将Bitmap转成mat对象

        //判断当前区域屏幕边缘位置是否有黑边  
        if(blackEdgeEnabled == 1){
        	checkBlackEdge(sourceMat, type);
        }
        
        Mat mat3 = new Mat();
        // The spcard and Havesp masks use the same HSV range but different last two arguments; any
        // other type leaves mat3 empty, and detection is skipped.
        if (type.equals("spcard")) {      	
            cvUtil.jniImageOutHsvCom(
                sourceMat.getNativeObjAddr(), mat3.getNativeObjAddr(), 
                hsvRange[0], hsvRange[1], hsvRange[2], 
                hsvRange[3], hsvRange[4], hsvRange[5], 
                1, 5000
            );
        } else if (type.equals("Havesp")) {
            cvUtil.jniImageOutHsvCom(
                sourceMat.getNativeObjAddr(), mat3.getNativeObjAddr(), 
                hsvRange[0], hsvRange[1], hsvRange[2], 
                hsvRange[3], hsvRange[4], hsvRange[5], 
                2, 3000
            );
        } else if (type.equals("dipai")) {
            cvUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), mat3.getNativeObjAddr());
        }
      
      if (mat3.cols() > 0 && mat3.rows() > 0) {          
            // detectCards releases mat3 and recycles roi in its finally block; the recycle below
            // then has no further effect.
            detectCards(mat3, roi, type);
        }
        
        roi.recycle();
        sourceMat.release();
    }
    
    public void queueIfChanged(Bitmap frame, Bitmap bitmap) {
        try {   	
            double sim = 0.0;
            if (bitmap != null) {
                // On the first call there is no earlier mask, sim stays 0.0, and nothing is
                // queued.
                if (prevFrame == null) {
                    prevFrame = bitmap;
                    sameFrames = 0;
                } else {
                    sim = matcher.similarityExact(bitmap, prevFrame);
                    // The mask is compared with the previous mask, not the full frame, so only
                    // changes inside the hand block matter.
                    prevFrame = bitmap;

                    if (sim < similarityThreshold) {
                        sameFrames = 0;
                    } else {
                        sameFrames++;
                    }
                }

                // A frame is queued when it resembles the previous one but has not been steady too
                // long. A change below 0.999 resets the count to 0, so up to five more
                // near-identical frames follow. With spWidthBase 400 and scale 1.5, the frame must
                // be wider than 550 pixels.
                if (sim > 0.9 && sameFrames < 6) {
                    if (frame.getWidth() > spWidthBase * scale - 50) {
                    	String status;
                        // More than 10 waiting frames clears the whole queue, and the current
                        // frame is dropped rather than added.
                        if (cardQueue.size() > 10) {
                            cardQueue.clear();
                             status = "已清除,";
                        } else {
                            cardQueue.offer(frame); //将本帧图片放入手牌队列
                            status = "已添加,";
                        }
                        Log.e("", status + sameFrames);
                    }
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void loadParams(HlbymjCardLayout loadLoc) {
        params.applyConfig(loadLoc);
     
        // Index 2 of the bitmap info becomes the scale for every pixel threshold; the same value
        // is also written to the global MyApp.scale.
        scale = params.getBmpInfo()[2];
        spWidthBase = (int) params.getSpArea()[4];
        cropHeight = (int) params.getSpArea()[6];
        
        // The pop area sizes are read only when the third player flag is 1.
        if (params.getPlayerInfo()[2] == 1) {
            altWidth = (int) params.getPopArea()[4];
            altHeight = (int) params.getPopArea()[6];
        }
        
        MyApp.scale = scale;
        Log.e("virH-dda", scale + "," + spWidthBase);
    }
    
    
	 /**
     * 检测手牌区域的轮廓,更新手牌状态
     * 
     * @param mat  颜色过滤后的区域
     * @param src   区域的截图
     * @param type  区域类型
     */
    public void detectCards(Mat mat, Bitmap src, String type) {
        Mat convertedMat = new Mat();
        Mat hierarchy = new Mat();
        try {
        	// While the hand is inactive, the counters and flags are cleared on every call, so
        	// width tracking starts fresh when it becomes active.
        	if(!serviceBridge.isSpActive()){  //手牌的活动状态
        		changeCount = 0;
        		wideSeen     = false;
        		sameFrames    = 0;
        		idleCount    = 0;
        	}

        	long r = System.currentTimeMillis();
			Utils.bitmapToMat(src, convertedMat);//将Bitmap转成mat对象
			// 轮廓容器
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

			// 层次容器Container
			// RETR_EXTERNAL keeps only outer contours, so each card block yields one shape rather
			// than one per card detail.
			Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
					Imgproc.CHAIN_APPROX_SIMPLE);
			// iCount ends as the contour count and also indexes the current contour, so
			// contours.get(iCount - 1) is mop itself.
			int iCount = 0;
			if (contours.size() > 0) {
				for (MatOfPoint mop : contours) {
					iCount++;
					Moments moments = Imgproc.moments(mop); // 轮廓矩, m00为面积
					// Contours with an area of 300 or less are ignored by every region type.
					if (moments.m00 > 300) {
						Rect rect2 = Imgproc.boundingRect(contours.get(iCount - 1)); // 矩形
						   //将当前区域是spcard的 ,计算出当前层手牌拾取区域的面积
						if (type.equals("spcard") && moments.m00 > 2000 && rect2.width < mat.cols() / 1.5) {
							if (rect2.width < mat.cols()) {
			                        // With scale 1.5 and spWidthBase 300, the block must be wider
			                        // than 450 and taller than 75 pixels to be cropped; anything
			                        // smaller sends mode back to Havesp.
			                        if (rect2.width > spWidthBase * scale  
			                            && rect2.width <= mat.cols()
			                            && rect2.height > scale * 50 
			                            && rect2.height <= mat.rows()) {
			                            // offset is never reassigned, so the crop starts at the
			                            // block's top edge and is cropHeight * scale tall.
			                            int sOffset = (int) (offset * scale);
			                            
			                            if (cropHeight != 0) {
			                                // The rectangle must fit inside both mats. If it does
			                                // not, the submat throws and the outer catch skips the
			                                // rest of this frame; the finally block still releases.
			                                Rect rct = new Rect(
			                                    rect2.x + 0,
			                                    rect2.y + sOffset,
			                                    rect2.width - 0,
			                                    (int) (cropHeight * scale)
			                                );
			                                
			                                cropPair(new Mat(convertedMat, rct), new Mat(mat, rct), "spcard");
			                            }
			                        } else {
			                            mode = "Havesp";
			                        }

			                        // Without any width change since the hand became active, the
			                        // state goes back to Havesp even after a crop.
			                        if (changeCount == 0 
			                            && serviceBridge.isSpActive()) {
			                            mode = "Havesp";
			                        }
			                        lastWidth = rect2.width;
			                        
							} else {
								Log.e("检测手牌", "w=" + rect2.width + ",h=" + rect2.height);
							}
						} else if (type.equals("Havesp")) { 

							/*** 宽度变化时计数 **/
							if (lastWidth != rect2.width) {
								// Width changes are counted here and read by the spcard branch.
								++changeCount;
							}
							
	 //判断手牌状态
	 if (serviceBridge.isSpActive()) {
		 // A jump wider than 160 * scale over the last width marks a possible new hand. With scale
		 // 1, lastWidth 200 and spWidthBase 300, a width of 420 sets wideSeen and, since 420 >
		 // 300, switches to spcard.
		 if (rect2.width > lastWidth + scale * 160){
			 wideSeen =true;
		 }
		 //判断是否有手牌
		 if (wideSeen && rect2.width > scale * spWidthBase) {
			 mode = "spcard";
			 wideSeen    = false;
		 }
	 } else {
		 // While the hand is inactive, any block that passes the area filter switches straight to
		 // spcard.
		 mode        = "spcard";
		 wideSeen = false;
	 }

	 lastWidth = rect2.width; 

						} else if(type.equals("dipai")){
		                     // Both branches count the block, but only one of at least 25 by 34
		                     // scaled pixels that fits inside the mask calls the bridge.
		                     if (rect2.width >= scale * 25 && rect2.width < mat.cols() 
		                            && rect2.height >= scale * 34
		                            && rect2.height <= mat.rows()) {	                        	 
				    			 ++dipaiCount;
				    				serviceBridge.activateSp();
				    		
					}else{
				    				++dipaiCount;
					}
						}
						
			 }
			}
        }
			
			if (type.equals("Havesp") || type.equals("spcard")) {
				// With no contours, the Havesp width resets to 0, so the next block is measured as
				// a jump from zero.
				if (type.equals("Havesp") && iCount == 0) {
					lastWidth = 0;
				}

				status = "Check_SP：," + "Ishavesp=" + mode + "，SP_STA=" + serviceBridge.isSpActive();
				if (!status.equals(lastStatus)) {
					lastStatus = status;
				}
			}
			
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The caller's mask and src bitmap are released here in every case, so callers must
            // not use them after this call returns.
            convertedMat.release();
            hierarchy.release();
            mat.release();
            serviceBridge.recycleBitmap(src);
        }
    }

    /**
     * 判断当前区域屏幕边缘位置是否有手机黑边
     *         
     */
    public void checkBlackEdge(Mat mat, String type) {       
    	 //手牌活动时只检测一次黑边
        if (serviceBridge.isSpActive()) {
            // This runs once per active period: blackCount blocks repeats, and it returns to 0
            // when the hand is inactive, so the next active period checks again.
            if (type.contains("sp") 
                && blackCount == 0) {
                int[] result = { 0, 0, 0, 0 };
                Mat dst = new Mat();
                cvUtil.jniImageBlack(mat.getNativeObjAddr(), dst.getNativeObjAddr(), result);

                Log.e(
                    "黑边检测", 
                    "x=" + result[0] + ",w=" + result[1] + 
                    ",x1=" + result[2] + ",w1=" + result[3] + 
                    "图c=" + mat.cols() + ",图r=" + mat.rows()
                );
                
                // The four edge values are shared through MyApp for use outside this thread.
                MyApp.valuesX = result;
                blackCount++;
            }
        } else {
            blackCount = 0;
        }
    }
    
    public void cropPair(Mat captureMat, Mat roiMat, String type) {
        // This trims 40 * scale pixels from the right of both mats, for example 60 pixels at scale
        // 1.5, and keeps the full height.
        Rect cropRect = new Rect(0, 0, captureMat.cols() - (int) (scale * 40), captureMat.rows());
        Mat captureMat1 = new Mat(captureMat, cropRect);
        Mat roiMat1 = new Mat(roiMat, cropRect);
        //得到两个伪bitmap本屏,与手牌区域
        Bitmap captureBitmap = MatBitmapConverter.toBitmapRgb565(captureMat1);
        Bitmap roiBitmap = MatBitmapConverter.toBitmapRgb565(roiMat1);
        //当截取的宽大于350 且需要判断两个的区别可以放入手牌队列了
        if (captureBitmap.getWidth() > 350) {
            if (captureBitmap != null) {
                if (type.equals("spcard")) {
                    queueIfChanged(captureBitmap, roiBitmap);
                }
            }
        }
    }
    
    public void setLandscape(boolean b) {
        this.landscape = b;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        
        while (landscape) {
            try {
                long start = System.currentTimeMillis();
                // Unlike OcrThread, exceptions are caught inside the loop, so a failing frame does
                // not stop the thread.
                Thread.sleep(38);
                
                // Until loadParams sets a scale, no frames are taken and the queues keep growing.
                if (scale != 0) {
                    Bitmap poll;
                    
                    // The frame is peeked and kept in the queue while the lock is held. It is
                    // polled and recycled only after recognition finishes or throws.
                    if (spQueue.size() > 0) {
                            synchronized (spQueue) {
                                if (spQueue.size() > 0) {                  	
                                   poll = spQueue.peek();
        							if (poll != null) {
									try {
									recognizeRegion(poll,params.getSpArea()[1], params.getSpArea()[3], params.getSpArea()[0], params.getSpArea()[2],"spcard");  //手牌的区域
							
									} finally {
									// Because of the finally block, a frame is removed and
									// recycled even when recognition throws.
									spQueue.poll();
									serviceBridge.recycleBitmap(poll);       										
									}
        			        	} else {
        								Log.e("queue_sp", "bitmap is null");
									}
						           }
					           }
					   }
                    
                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {
                            if (dipaiQueue.size() > 0) {
                            	poll = dipaiQueue.peek();
							
							try {
							// Each dipai frame is checked twice: first the dipai area, which may
							// activate the hand, then the hand area using the current mode.
							recognizeRegion(poll, params.getDpArea()[1], params.getDpArea()[3], params.getDpArea()[0], params.getDpArea()[2], "dipai");
							recognizeRegion(poll, params.getSpArea()[1], params.getSpArea()[3], params.getSpArea()[0], params.getSpArea()[2], mode);
									
							} finally {
									dipaiQueue.poll();
									serviceBridge.recycleBitmap(poll);
							}
                            }
                        }
                    }
                    
                    if (popQueue.size() > 0) {
                        synchronized (popQueue) {
                            if (popQueue.size() > 0) {
                            	poll = popQueue.peek();
                            
									try {
									// Pop frames are checked only in the hand area, with whichever
									// mode earlier frames left.
									recognizeRegion(poll, params.getSpArea()[1], params.getSpArea()[3], params.getSpArea()[0], params.getSpArea()[2], mode);

									} finally {
									popQueue.poll();
									serviceBridge.recycleBitmap(poll);
									}
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + scale + "," + params.getOutArea()[1] + "," + params.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
