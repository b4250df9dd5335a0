/*
 * Takes captured frames from a shared queue, cuts out a configured play area and runs a native
 * colour filter on it to build a mask. Up to four sub-regions (left, right, pop, popr) are cropped
 * from that mask. In each region, outer contours are filtered by area and by size limits scaled by
 * virH. Each accepted box is cut from the frame and compared with the previous image of that
 * region. An image that stays the same across consecutive frames may be extended with its second
 * row and is then offered to that region's output queue. setRegionConfig must run first, because
 * run skips frames while virH is 0, and the loop only keeps going while setLandscape(true) is in
 * effect.
 */
package com.ixtazo.mn.yhp.crop3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardConfig;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardLayoutBean;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class RegionCropThread implements Runnable {

	private CopencvUtil opencvUtil;
    /**
     * These queues are static and come from BitmapQueues, so every instance of this class reads
     * from and writes to the same queues as any other code that uses BitmapQueues.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue, leftQueue = BitmapQueues.leftQueue, rightQueue = BitmapQueues.rightQueue,
    		popQueue = BitmapQueues.popQueue,poprQueue = BitmapQueues.poprQueue;
    private BitmapEdgeScanner cropper;

    /**
     * HSV filter parameters from the region config. processOutFrame reads indexes 0 to 6, so
     * setRegionConfig must have stored an array of at least seven values before the first "out"
     * frame is handled.
     */
    private int[] hsvParams;
    /**
     * Indexes 0 and 3 give the left and right values for the extra crop that processOutFrame
     * applies in screen mode 1. This code only reads the array and never writes it.
     */
    protected int[] cropBounds = new int[4];

    private String threadName = "截取出牌区域线程";
    private String serviceName = "";

    private boolean isLandscape = false;
    private ImageComparator bitmapOps = new ImageComparator();
    private CardLayoutBean regionConfig = new CardLayoutBean();
    /**
     * Scale unit copied from the config's bitmap info. Every percentage-style value is multiplied
     * by virH to get pixels, and while it is 0 the run loop processes nothing.
     */
    private double virH = 0;

    private float outAreaLeftPct = 0, outAreaRightPct = 0, outAreaTopPct = 0, outAreaBottomPct = 0;
    private float outAreaMinW = 0, outAreaMaxY = 0;
    private float minRowWidthPct = 0;
    private float secondLineStartPct = 0, twoRowCutPct = 0, twoRowGapPct = 0;
    private int cutPxY = 0, offsetPxY = 0;

    private int yOffset = 0;
    /**
     * Two images of the same region count as unchanged only when similarityExact returns at least
     * this value.
     */
    private double str_threshold = 0.9999;
    /**
     * Background colour passed to cropSecondRow as the colour that findRightEdge compares against.
     * The constructor replaces it for one service.
     */
    private int onThatHSV = 15131875;

    private Bitmap imgHandSecond = null;
    /**
     * Each region has a pair of fields: the last image seen and the number of consecutive frames
     * in which that image stayed above str_threshold. collectCandidate uses the count to decide
     * when to queue an image.
     */
    private int stringSameCountLeft = 0;
    private Bitmap imgCardSecond = null;
    private int stringSameCountRight = 0;
    private Bitmap imgOwner = null;
    private int stringSameCountOwner = 0;
    private Bitmap imgOwnerright = null;
    private int stringSameCountOwnerr = 0;

    private boolean lowerLimitFlag = false;

    private int agBuf = 0;
    private int screenMode = 0;
    
    
    public RegionCropThread(Context cx, Service service) {
    	// Screen mode 1 turns on the extra horizontal crop in processOutFrame, which uses
    	// cropBounds.
    	screenMode = UpdatePrefs.getOpenBlack(cx);//获取屏幕模式,窄屏裁剪
    	opencvUtil = new CopencvUtil();
    	serviceName = ServiceStopper2.getContextSimpleName(cx);
        cropper = new BitmapEdgeScanner();
        if(serviceName.equals("Child_TtDdzService"))//该服务使用的颜色
        {
        	onThatHSV = 15461355;
        }
    }
    
    
	/**
	 * Builds the image that is queued. If tmp is taller than limitY and wider than seven card
	 * widths, it is treated as two rows: the first cutPxY rows are kept and the second row is
	 * appended to their right. A narrow image (under 50 * virH wide) is also cut to cutPxY rows.
	 * Any other image keeps its full size minus a 2 px border. Returns null only when
	 * cropper.cropRect does.
	 */
	private Bitmap cropSecondRow(Bitmap tmp, int limitY, int bgColor,Bitmap edgeBitmap,int tmpCutInt) {
        boolean isHup = false;
        int rightCut = 0;
        if (tmp.getHeight() > limitY && tmp.getWidth() > minRowWidthPct * virH * 7) {
            isHup = true;
        }
        Bitmap tmpBmp=null;
        if (tmp.getWidth() < virH * 50 || isHup) {
            tmpBmp = cropper.cropRect(tmp, 0, 0,
                    tmp.getWidth() - 2, cutPxY);
        } else {
        	tmpBmp = cropper.cropRect(tmp, 0, 0,
                    tmp.getWidth() - 2, tmp.getHeight() - 2);
        }
        // 截取第二排牌并拼接到第一排后
        if(tmpBmp!=null&&isHup){
        	try {
        		Bitmap top=null;
        		// Top of the second row, in pixels. For example, twoRowGapPct 90 with virH 1 gives
        		// a second row starting at y = 90.
        		int crop_px_y = (int) (twoRowGapPct * virH);
        		int rightLine;
				if(serviceName.contains("Child_Wyiqp_DdzwrService")) {
					rightLine = tmp.getWidth();
				} else {
					// The right end of the second row is found by scanning the contour bitmap for
					// bgColor at the second row's y, and is then pulled left by tmpCutInt. For the
					// named service, the full width is used instead and nothing is subtracted.
					rightLine = cropper.findRightEdge(edgeBitmap, bgColor, crop_px_y);
					rightCut = tmpCutInt;
				}
				
		        System.out.println("第二排：1,"+rightLine+","+crop_px_y+",imgw="+tmp.getWidth()+",ingh="+tmp.getHeight()+",h="+cutPxY);
				// A right edge of 0, or one no wider than a single card width, means there is no
				// usable second row, and the single-row crop is returned unchanged.
				if(rightLine!=0&&rightLine-1>(int) (minRowWidthPct * virH))
				{
					int cutLine = rightLine - rightCut;
		            // If subtracting the cut would drop the edge below 1, the code takes 2 px off
		            // the found edge instead. For example, edge 40 with cut 60 gives 38.
		            if (cutLine - 1 < 0) {
		            	rightLine = rightLine - 2;
		            } else {
		            	rightLine = cutLine;
		            }
		            // Checks that the image really extends below the second row. For example,
		            // height 200, cutPxY 80 and a gap of 90 give 30, so the crop goes ahead.
		            int inHeight = tmp.getHeight() - (cutPxY + crop_px_y);
		            if (rightLine - 1 > 0 && inHeight > 0) {
		                // Crops the second row, from x = 1 and y = crop_px_y down to crop_px_y +
		                // cutPxY, with the right and bottom passed in the same form as the
		                // first-row crop. The result has the same height as the first row, so the
		                // horizontal join lines up.
		                top = cropper.cropRect(tmp, 1,
		                		crop_px_y,
		                		rightLine ,
		                        crop_px_y + cutPxY);
						tmpBmp = bitmapOps.concatHorizontal(tmpBmp, top);
						bitmapOps.recycleBitmap(top);
					} 
				} 
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return tmpBmp;
    }
	
	/**
	 * 按给定区域截取src与dst，
	 * 并对截取结果扫描轮廓
	 * @param idStr 区域标识
	 * @param src 用于查找轮廓的图
	 * @param dst 原图
	 * @param x 区域左边
	 * @param y 区域上边
	 * @param width 区域宽度
	 * @param height 区域高度
	 */
	private void cropRect(String idStr,Mat src,
						  Mat dst, int x, int y, int width, int height) {
		//防止 越界
		if(x+width>=src.cols()){
			// Clips the width so that the rectangle ends at column cols-1. For example, x 100 and
			// width 600 on a 650-column mask become width 549. Only the width is clipped; the
			// height is used as given.
			width=src.cols()-x-1;
		}
        Rect rectCrop=new Rect(x, y, width, height);
        // Both sub-Mats share one rectangle, so a contour found in the mask maps to the same
        // pixels in the colour image.
        Mat dstCut = new Mat (dst, rectCrop);
        Mat srcCut = new Mat (src, rectCrop);
        scanContours(srcCut, dstCut,idStr);
        srcCut.release();
        dstCut.release();
    }
	
	
	public void processOutFrame(final Bitmap bmpSrc,final float y,final float cutY,
								final float x,final float cutX, final String outOwnerStr) {
		try {
			
			long time1=System.currentTimeMillis();
			Bitmap newBitmap= bmpSrc;
			//将全面屏变为正常分辨比例--根据不同手机变化
			if(screenMode==1&&(cropBounds[0]>0||MyApp.valuesX[2]>0)){
				newBitmap = cropper.cropByRatioAlt(bmpSrc,cropBounds[0],0,cropBounds[3], bmpSrc.getHeight());
			}
		    // 先裁剪距顶部和左边一定距离作为整个图像的新起点，后期分析的相对距离均以此为准
			Bitmap croppedBitmap = cropper.cropByRatioAlt(newBitmap, x, y, cutX, cutY);
			Mat imgHSV = MatBitmapConverter.toMat(croppedBitmap);

				Mat dst = new Mat();
				
				// dst is filled only for the "out" tag. With any other tag it stays empty, and the
				// else branch below resets all four counters.
				if(outOwnerStr.equals("out")) {
					if(serviceName.contains("Child_Wyiqp_DdzwrService")) {//该服务使用单独的颜色过滤
						opencvUtil.jniImageOutHsvCom(imgHSV.getNativeObjAddr(), dst.getNativeObjAddr(),
		                        hsvParams[0], hsvParams[1], hsvParams[2],
		                        hsvParams[3], hsvParams[4], hsvParams[5],
		                        hsvParams[6], 1600);
					} else {
						opencvUtil.jniImageOutHsvCom(imgHSV.getNativeObjAddr(), dst.getNativeObjAddr(),
		                        hsvParams[0], hsvParams[1], hsvParams[2],
		                        hsvParams[3], hsvParams[4], hsvParams[5],
		                        hsvParams[6], 1600);
					}
				}
				
		        //图像合法
		        if (dst.cols() > 0 && dst.rows() > 0) {
		            int imgWidth = imgHSV.cols();
		            int imgHeight = imgHSV.rows();

                	//左玩家
                	if (regionConfig.getPlayerArea()[0] == 1) {
                		int lx = 0;
                		int ly = 0;
                		int lcutX = 0;
                		int lcutY = 0;
                		if ( regionConfig.getPlayerArea()[1] > 0) {
                        	lx = (int) (imgWidth / regionConfig.getPlayerArea()[1]);
                        }
                		if ( regionConfig.getPlayerArea()[2] > 0) {
                        	ly = (int) (imgHeight / regionConfig.getPlayerArea()[2]);
                        }
                		lcutX = (int) (imgWidth / regionConfig.getPlayerArea()[3]);
                        if (regionConfig.getPlayerArea()[4] > 0) {
                    		lcutY = (int) (imgHeight / regionConfig.getPlayerArea()[4]);
                    	} else {
                    		lcutY = imgHeight - ly;
                    	}
                        // The filtered mask is the contour source and imgHSV is the image the
                        // region is cut from. The tag passed here chooses which counter and queue
                        // collectCandidate uses.
                        cropRect("left",dst, imgHSV,lx, ly, lcutX,lcutY);
                    }
                	//右玩家
                	if (regionConfig.getCardArea()[0] == 1) {
                		int rx = 0;
                		int ry = 0;
                		int rcutX = 0;
                		int rcutY = 0;
                		if ( regionConfig.getCardArea()[1] > 0) {
                    		rx = (int) (imgWidth / regionConfig.getCardArea()[1]);
                    	}
                		if ( regionConfig.getCardArea()[2] > 0) {
                        	ry = (int) (imgHeight / regionConfig.getCardArea()[2]);
                        }
                		rcutX = (int) (imgWidth / regionConfig.getCardArea()[3]);
                        if (regionConfig.getCardArea()[4] > 0) {
                    		rcutY = (int) (imgHeight / regionConfig.getCardArea()[4]);
                    	} else {
                    		rcutY = imgHeight - ry;
                    	}
                        cropRect("right",dst, imgHSV,rx, ry, rcutX,rcutY);
                    }
                	//pop区域
                	if (regionConfig.getHandArea()[0] == 1) {
                		int px = 0;
                		int py = 0;
                		int pcutX = 0;
                		int pcutY = 0;
                		if ( regionConfig.getHandArea()[1] > 0) {
                    		px = (int) (imgWidth / regionConfig.getHandArea()[1]);
                    	}
                		if ( regionConfig.getHandArea()[2] > 0) {
                        	py = (int) (imgHeight / regionConfig.getHandArea()[2]);
                        }
                		pcutX = (int) (imgWidth / regionConfig.getHandArea()[3]);
                        if (regionConfig.getHandArea()[4] > 0) {
                    		pcutY = (int) (imgHeight / regionConfig.getHandArea()[4]);
                    	} else {
                    		pcutY = imgHeight - py;
                    	}
                        cropRect("pop",dst, imgHSV,px, py, pcutX,pcutY);
                    }
                	//popr区域
                	if (regionConfig.getTableArea()[0] == 1) {
                		int px = 0;
                		int py = 0;
                		int pcutX = 0;
                		int pcutY = 0;
                		if ( regionConfig.getTableArea()[1] > 0) {
                    		px = (int) (imgWidth / regionConfig.getTableArea()[1]);
                    	}
                		if ( regionConfig.getTableArea()[2] > 0) {
                        	py = (int) (imgHeight / regionConfig.getTableArea()[2]);
                        }
                		pcutX = (int) (imgWidth / regionConfig.getTableArea()[3]);
                        if (regionConfig.getTableArea()[4] > 0) {
                    		pcutY = (int) (imgHeight / regionConfig.getTableArea()[4]);
                    	} else {
                    		pcutY = imgHeight - py;
                    	}
                        cropRect("popr",dst, imgHSV,px, py, pcutX,pcutY);
                    }
		        } else {
		        	//无有效图像时重置计数
		        	stringSameCountLeft = 0;
		        	stringSameCountRight = 0;
		        	stringSameCountOwner = 0;
		        	stringSameCountOwnerr = 0;
		        }
		        croppedBitmap.recycle();
		        imgHSV.release();
		        dst.release();
	    }
		catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    
    
	public void setRegionConfig(CardConfig regionBean) {
		// Copies the bean's fields into the local regionConfig, so that the arrays read by
		// processOutFrame and scanContours come from the local copy.
		this.regionConfig.copyFrom(regionBean);
		this.virH = regionConfig.getBmpInfo()[2];
		this.hsvParams = regionConfig.getOutArrHsv();
		//保存出牌区域左，上，右，下的位置
		this.outAreaLeftPct = regionConfig.getOutArea()[0];
		this.outAreaTopPct = regionConfig.getOutArea()[1];
		this.outAreaRightPct = regionConfig.getOutArea()[2];
		this.outAreaBottomPct = regionConfig.getOutArea()[3];
		this.outAreaMinW = regionConfig.getOutArea()[6];
		this.outAreaMaxY = regionConfig.getTwoOutArea()[1];
        this.minRowWidthPct = regionConfig.getCardWidth();
        this.secondLineStartPct = regionConfig.getCardHeight();
        this.twoRowCutPct = regionConfig.getCardScale();
        // Converts the card height into the pixel height of one row. cropSecondRow uses this as
        // the height of the first row and of the appended second row.
        this.cutPxY = (int) (secondLineStartPct * virH);
        this.offsetPxY = (int) (twoRowCutPct * virH);
        if(regionConfig.getPlayerInfo()[1]==1){
        	lowerLimitFlag=true;
        }
        // Pixels trimmed from the right of each candidate in collectCandidate. The same value is
        // also subtracted from the second row's right edge.
        this.yOffset = (int) (regionConfig.getCardInfo()[4] * virH);
        this.agBuf = regionConfig.getCardInfo()[5];
        this.twoRowGapPct = regionConfig.getTwoOutArea()[2];
    }
    
    /**
     * 记录相同区域图，
     * 与上一次的图比较并统计连续相同的次数
     * @param inputImg 截取出的区域图
     * @param outOwnerStr 区域标识
     * @param initSrc 查找轮廓用的区域图
     */
	public void collectCandidate(Mat inputImg, String outOwnerStr, Mat initSrc)
	{
        Mat imgCut = inputImg;
       	// Trims only when more than 10 columns would remain. A narrower image is compared
       	// untrimmed.
       	if(yOffset> 0 && imgCut.cols()-yOffset > 10) {
       		//去掉右侧yOffset宽度
       		Rect rectGen = new Rect(0, 0, imgCut.cols() - yOffset, imgCut.rows());
       		imgCut = new Mat(imgCut, rectGen);
       	}
       	// Both images are converted to RGB565 bitmaps. tmp becomes the stored previous image for
       	// its region, so it is not recycled here. initTmp is only used for edge finding and is
       	// recycled at the end of the method.
       	Bitmap tmp = MatBitmapConverter.toBitmapRgb565(imgCut);
       	Bitmap initTmp = MatBitmapConverter.toBitmapRgb565(initSrc);
        double imgSimilarity=0;
		// Images 10 px wide or narrower are dropped without touching the counters.
		if(tmp.getWidth()>10){
            if(outOwnerStr.equals("left")){
     			// With no previous image the counter starts at 0 and the similarity stays 0, so
     			// the first image of a region is never queued.
     			if(imgHandSecond!=null){
     				imgSimilarity = bitmapOps.similarityExact(tmp,imgHandSecond);
     				//取前一个，确定后一个是否有区别
     				if(imgSimilarity<str_threshold){
     					stringSameCountLeft=0;
     				}else{
            			stringSameCountLeft++;
     				}
     			} else {
         			stringSameCountLeft=0;
     			}
 	        	imgHandSecond= tmp;
            } else if(outOwnerStr.equals("right")){
            	if(imgCardSecond!=null){
            		imgSimilarity = bitmapOps.similarityExact(tmp,imgCardSecond);
     				if(imgSimilarity<str_threshold){
     					stringSameCountRight=0;
     				}else{
            			stringSameCountRight++;
     				}
     			} else {
     				stringSameCountRight=0;
     			}
            	imgCardSecond = tmp;
 	        } else if(outOwnerStr.equals("pop")){
				if(imgOwner !=null){
					imgSimilarity = bitmapOps.similarityExact(tmp, imgOwner);
					if(imgSimilarity<str_threshold){
						stringSameCountOwner=0;
					}else{
						stringSameCountOwner++;
					}
				} else {
					stringSameCountOwner=0;
				}
				imgOwner = tmp;
			}
            if(outOwnerStr.equals("popr")){
				if(imgOwnerright !=null){
					imgSimilarity = bitmapOps.similarityExact(tmp, imgOwnerright);
					if(imgSimilarity<str_threshold){
						stringSameCountOwnerr=0;
					}else{
						stringSameCountOwnerr++;
					}
				} else {
					stringSameCountOwnerr=0;
				}
				imgOwnerright = tmp;
			}
         	//裁剪出第二排牌
			if (imgSimilarity > 0.8) {
            	int tmpCutInt = yOffset;
				// Height limit for the two-row case: outAreaMaxY plus 5, scaled to pixels.
				int lower = (int)((this.outAreaMaxY + 5) * virH);
				Bitmap src90 = cropSecondRow(tmp, lower, onThatHSV,initTmp,tmpCutInt);
				
				if (src90 != null) {
					if(outOwnerStr.equals("left")){
						if(stringSameCountLeft<10&&stringSameCountLeft>1){
							leftQueue.offer(src90);
                		}
					} else if(outOwnerStr.equals("right")){
						if(stringSameCountRight<10&&stringSameCountRight>1){
                			rightQueue.offer(src90);
                		}
					} else if(outOwnerStr.equals("pop")){
						if(stringSameCountOwner<10&&stringSameCountOwner>1){
                			popQueue.offer(src90);
						}
					} else if(outOwnerStr.equals("popr")){
						if(stringSameCountOwnerr<10&&stringSameCountOwnerr>1){
							poprQueue.offer(src90);
						}
					}
	        	}
        	}
			initTmp.recycle();
		}
	}
	
    /**
     * 查找轮廓并截取符合条件的区域
     * @param imgSrc 用于查找轮廓的图
     * @param imgOut 原图
     * @param outOwnerStr 区域标识
     */
    public void scanContours(Mat imgSrc, Mat imgOut, String outOwnerStr) {
        try {
        	long time1=System.currentTimeMillis();
            //返回的轮廓像素点数据
            List<MatOfPoint> contoursPos = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(imgSrc, contoursPos, hierarchy, Imgproc.RETR_EXTERNAL
                    , Imgproc.CHAIN_APPROX_SIMPLE);

            int rectNum =0;
            if (contoursPos.size() > 0) {
        		boolean hasEdge = false;
                for (MatOfPoint mMatOfPointTmp : contoursPos) {
                	rectNum=rectNum + 1;
					Moments moments =Imgproc.moments(mMatOfPointTmp);
                    // m00 is the contour area. Areas of 1300 or less are skipped before the
                    // bounding box is computed.
                    if (moments.m00 > 1300) { //过滤面积过小的轮廓
                        Rect rectTmp=Imgproc.boundingRect(contoursPos.get(rectNum-1));
                        //先去掉碎片，再判断手牌，
                        if (rectTmp.width>virH*50&&rectTmp.height>virH*65
                        		&&rectTmp.width<imgSrc.cols()&&rectTmp.height<=imgSrc.rows()) {
                            // A box is accepted when it lies between the out-area minimum size
                            // (indexes 4 and 5) and the maximum height (index 7), or when it is
                            // wider than outAreaMinW and taller than outAreaMaxY. The second test
                            // is the two-row case.
                            hasEdge = rectTmp.width > regionConfig.getOutArea()[4] * virH
                            		&& rectTmp.height > regionConfig.getOutArea()[5] * virH;
                            boolean hasEdge2 = rectTmp.height < regionConfig.getOutArea()[7] * virH;
                             //限制左边界边,并且为第二排
                            boolean hasEdge3 = rectTmp.width > outAreaMinW * virH
                                    && rectTmp.height > outAreaMaxY * virH;
                            int offsetYPx = (int) (agBuf * virH);
                            int shiftX = (int) (1 * virH);
                            int newX = rectTmp.width - shiftX;

                            if ((hasEdge&&hasEdge2) || hasEdge3) {
                                //将该轮廓填为白色
                                Imgproc.drawContours(imgSrc, contoursPos, rectNum-1, new Scalar(255, 255, 255), Imgproc.FILLED);

                                // Shrinks the box by one virH on the left and by agBuf * virH at
                                // the top. This keeps the box inside the image, because the width
                                // and height drop by the same amounts.
                                rectTmp.x = rectTmp.x+shiftX;
                                rectTmp.y = rectTmp.y+offsetYPx ;
								rectTmp.width = newX;
                                rectTmp.height = rectTmp.height-offsetYPx;
                                
                                Rect rectCrop=rectTmp;
                                Mat imgOutCut = new Mat (imgOut, rectCrop);
                                Mat tmpImg = new Mat (imgSrc, rectCrop);
								//不截图，存储图像
                               collectCandidate(imgOutCut, outOwnerStr,tmpImg);
                               imgOutCut.release();
                            } 
                        }
                    }
                }
			}
			// Both Mats received from cropRect are released here as well as in cropRect, once
			// every contour has been handled.
			imgOut.release();
            hierarchy.release();

            imgSrc.release();
        }
         catch (Exception e) {
			    e.printStackTrace();
     	}
    }
    
    /**
     *  该线程运行
     * @param isLandscape 是否横屏
     */
    public void setLandscape(boolean isLandscape) {
        // Setting this to false ends the run loop after the current iteration. run exits
        // immediately if it is still false when it starts.
        this.isLandscape = isLandscape;
        Log.e(threadName,"isLandscape="+this.isLandscape);
    }

    
    
    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts" + "_" + Thread.currentThread().getId());
        try {
            while (isLandscape) {
            	long start=System.currentTimeMillis();
                // Polls about every 39 ms, and the sleep happens even when the queue is empty.
                Thread.sleep(39L);
                if (virH != 0) {
                    if (outQueue.size() > 0) {
                        // The size is checked again under the lock, because another holder of the
                        // same queue may have removed the frame between the first check and taking
                        // the lock.
                        synchronized (outQueue) {
                            if (outQueue.size() > 0) {
                            	// The frame is peeked, processed, and only then polled and
                            	// recycled, so it stays at the head of the queue while
                            	// processOutFrame is running. Processing runs while holding the
                            	// queue's lock, so other code that locks the same queue waits
                            	// until it finishes. The four outArea values are passed in the
                            	// order top, bottom, left, right, matching processOutFrame's y,
                            	// cutY, x, cutX.
                            	Bitmap bmpFrame = outQueue.peek();
                                processOutFrame(bmpFrame, outAreaTopPct, outAreaBottomPct, outAreaLeftPct, outAreaRightPct, "out");
                                outQueue.poll();
                                bitmapOps.recycleBitmap(bmpFrame);
                            }
                        }
                    }
                } else {
                	// virH is still 0 because setRegionConfig has not supplied a scale, so frames
                	// are left in the queue and only logged.
                	Log.e("没有获取到值", "virH=" + virH + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }

            }
    	} catch (Exception e) {
			System.out.println("ReadThread："+e);
		    e.printStackTrace();
        }
    }  
    
}
