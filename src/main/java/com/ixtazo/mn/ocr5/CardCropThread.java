/*
 * Turns full-screen captures into cropped images of the cards played on the left, right and centre
 * of a game table, and hands each stable crop to a matching output queue. run() takes frames from
 * a shared source queue and passes each to processFrame(). processFrame() trims black bars, crops
 * the table band and builds a native HSV mask. detectCards() finds large contours in that mask and
 * sorts them by centroid into left, right or pop, and handleRegion() forwards a region only once
 * it has stayed unchanged across several frames. configure() and setLandscape() must run first,
 * because the crop geometry and the loop flag start at zero and false.
 */
package com.ixtazo.mn.ocr5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Meant to run on its own thread. Only run() touches the static queues, under the source queue's
 * lock; the other members are used from that one thread.
 */
public class CardCropThread implements Runnable{

	/**
	 * These are the same Queue objects held by BitmapQueues, so items offered here are seen by
	 * whichever code drains those queues.
	 */
	private static Queue<Bitmap> leftSourceQueue = BitmapQueues.outFrameQueue;//原始队列
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;//出牌队列
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

	private CopencvUtil openCvUtil;

	/**
	 * Read as x offset [0] and width [3] of the area without black bars; setLandscape() swaps in
	 * MyApp.valuesX itself, not a copy.
	 */
	protected int[] blackArea = new int[4];
	
	private BitmapEdgeScanner bitmapCropper;
	private GameServiceBridge bitmapRecycler;
	private String logTag = "截取出牌区域线程";
	private String gameName = "";
	private boolean isLandscape = false;
	private ImageComparator bitmapUtil = new ImageComparator();

	private int[] hsvRanges = new int[7];//jni检测hsv 
	private double baseRatio = 0;
	private double scale = 0;//缩放比率
	private float cropX = 0;//截取x坐标
	private float cropY = 0;//截取y坐标
	private float cropHeight = 0;//截取出牌区域的高度
	private float sideThreshold = 0;//判断是否包含切割牌的宽度阈值
	private float edgeOffset = 0;//判断是否包含切割牌的高度阈值
	private float cardWidth = 0;//牌的宽度
	private float cardHeight = 0;//牌的高度
	private double maxLeftX = 0;//设置的最大长度
	private double minY = 0;//可疑点最小高度
	private double maxY = 0;//可疑点最大高度
	private float topOffset = 0;//第二排截取的顶部偏移
	/**
	 * A region counts as unchanged only at 0.9999 similarity or above, so almost any pixel change
	 * resets its streak.
	 */
	private double matchThreshold = 0.9999;
	private int fillColor = 15131875;

	private int cutWidth = 0;//大牌截取宽度
	private int padding = 1;//可疑点水平方向修正
	private Bitmap lastLeftFrame = null;
	/**
	 * Each streak counts back-to-back frames that matched the previous crop of that region;
	 * handleRegion() queues only at counts 2 to 14.
	 */
	private int leftStreak = 0; // 判断左侧牌的当前连续匹配次数
	private Bitmap lastRightFrame = null;
	private int rightStreak = 0; // 判断右侧牌的当前连续匹配次数
	private Bitmap lastPopFrame = null;
	private int popStreak = 0; // 判断中间弹窗牌的当前连续匹配次数
	private boolean popEnabled = false;//弹窗牌检测状态
	private int verticalPadding = 0;//扫描点时允许的误差
	private int orientation = 0;//为1时裁掉黑边

	/**
	 * Reads the black-bar setting and the current game name once; neither changes for the life of
	 * the instance.
	 */
	public CardCropThread(Context con, Service leftImageAreaService) {
		this.orientation = UpdatePrefs.getOpenBlack(con);
        this.openCvUtil = new CopencvUtil();
        this.gameName = ServiceStopper2.getContextSimpleName(con);//当前投影程序
		this.bitmapCropper = new BitmapEdgeScanner();
		this.bitmapRecycler = new GameServiceBridge(con, leftImageAreaService);
	}

	/**
	 * 统一判断区域截取边界。
	 */
	public void configure(double scale, double baseRatio, float cropX, float cropY, float cropHeight, float cardHeight,
			float cardWidth, float sideThreshold, float edgeOffset, float topOffset, int[] hsvRanges,
			int cutWidth,int maxLeftX,int minY,int maxY,int verticalPadding){
		// Only maxLeftX, minY and maxY are multiplied by scale here. The other lengths are stored
		// raw and scaled where they are used, e.g. maxLeftX 300 at scale 1.5 becomes 450, while
		// cardWidth stays raw.
		this.scale = scale;
		this.baseRatio = baseRatio;
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropHeight = cropHeight;
		this.cardHeight = cardHeight;
		this.cardWidth = cardWidth;
		this.sideThreshold = sideThreshold;
		this.edgeOffset = edgeOffset;
		this.topOffset = topOffset;
		this.hsvRanges = hsvRanges;
		this.cutWidth = cutWidth;
		this.maxLeftX = maxLeftX * scale;
		this.minY = minY * scale;
		this.maxY = maxY * scale;
		this.verticalPadding = verticalPadding;

		System.out.println("Thsg_ddz=virH=" + scale);
	}

	/**
	 * 截图或图片处理
	 * @param im  原始图片.
	 * @param left_right  区域类型
	 */
	public void processFrame(Bitmap im, float cropY, float cropHeight, float cropX, String left_right) {
		long star = System.currentTimeMillis();
		Bitmap im2;
		// Black bars are cut only in mode 1, and only when an offset or MyApp.valuesX[2] is set;
		// the full image height is always kept.
		if(orientation ==1) {
			if(blackArea[0]>0 ||MyApp.valuesX[2]>0) {
				im2 = bitmapCropper.cropRectSafe(im, blackArea[0],0,blackArea[3],im.getHeight());//x,y,width,height 截取原始图片
			}else {
				im2 = im;
			}
			
		}else {
			im2 = im;
		}
		
		// 按比例裁剪
		Bitmap cp = this.bitmapCropper.cropByRatio(im2, cropX,cropY,0,cropHeight);

		//裁剪区域
		Mat src_mat = MatBitmapConverter.toMat(cp);
		// Filled by the native call only for the "out" label; for any other label it stays empty
		// and the else branch below resets the streaks.
		Mat hsv_mat = new Mat();
		
		if(left_right.equals("out")) {
			// The last native argument depends on the game name: 1500 for three names, 1400 by
			// default, and none for the first two names.
			if(gameName.contains("Child_Jj")||gameName.contains("Child_LzDdzqService")) {
				openCvUtil.jniImageOutHsvCom(src_mat.getNativeObjAddr(), hsv_mat.getNativeObjAddr(),hsvRanges[0],hsvRanges[1],hsvRanges[2],
						hsvRanges[3],hsvRanges[4],hsvRanges[5],hsvRanges[6]);
			}else if(gameName.contains("Child_Rrytmj_Service")) {
				openCvUtil.jniImageOutHsvCom(src_mat.getNativeObjAddr(), hsv_mat.getNativeObjAddr(),hsvRanges[0],hsvRanges[1],hsvRanges[2],
						hsvRanges[3],hsvRanges[4],hsvRanges[5],hsvRanges[6],1500);
			}else if(gameName.contains("Child_Bbzj_DdzService")) {
				openCvUtil.jniImageOutHsvCom(src_mat.getNativeObjAddr(), hsv_mat.getNativeObjAddr(),hsvRanges[0],hsvRanges[1],hsvRanges[2],
						hsvRanges[3],hsvRanges[4],hsvRanges[5],hsvRanges[6],1500);
			}else if(gameName.contains("Child_Kdd_DdzService")) {
				openCvUtil.jniImageOutHsvCom(src_mat.getNativeObjAddr(), hsv_mat.getNativeObjAddr(),hsvRanges[0],hsvRanges[1],hsvRanges[2],
						hsvRanges[3],hsvRanges[4],hsvRanges[5],hsvRanges[6],1500);
			}else{//默认切割高度1400
				openCvUtil.jniImageOutHsvCom(src_mat.getNativeObjAddr(), hsv_mat.getNativeObjAddr(),hsvRanges[0],hsvRanges[1],hsvRanges[2],
						hsvRanges[3],hsvRanges[4],hsvRanges[5],hsvRanges[6],1400);
				
			}
		}
		
		// A missing mask resets all three streaks, so a blank frame breaks every stable run.
		if(hsv_mat.cols()>0 && hsv_mat.rows()>0) {
			detectCards(hsv_mat, cp, left_right);//通用遍历
		}else {
			leftStreak = 0;
			rightStreak=0;// 判断右侧牌的当前连续匹配次数
			popStreak=0;// 判断中间弹窗牌的当前连续匹配次数
		}

		// hsv_mat is not released here; detectCards() releases it as grayImage when it is called.
		cp.recycle();
		src_mat.release();
	}
	
	// 按轮廓重心区分方向
	public void detectCards(Mat grayImage, Bitmap rgbImage, String left_right){
		try {
			long star = System.currentTimeMillis();
			Mat rgbMat = new Mat();
			Utils.bitmapToMat(rgbImage, rgbMat);
			// 提取轮廓
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// RETR_EXTERNAL keeps outer outlines only, so nested shapes inside a card group do not
			// give extra regions.
			Imgproc.findContours(grayImage, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			// 提取大面积形状
			if(contours.size() > 0) {	
				int index = 0;
				boolean is_jccg = false;
				for (MatOfPoint contour : contours) {
					index++;

					Moments moment = Imgproc.moments(contour);
					// m00 is the contour area; anything of 1300 pixels or less is ignored, and the
					// centroid x is m10 divided by m00.
					if (moment.m00 > 1300) {
						// 根据重心的X值确定牌的属性
						int x = (int)(moment.m10 / moment.m00);
						// index has already been incremented, so index - 1 is the contour of this
						// iteration.
						Rect boundRect = Imgproc.boundingRect(contours.get(index - 1));
						
				        boolean shenglv = false;
						if(left_right.equals("out")) {
							// At scale 2, a box must be wider than 100 and taller than 130 pixels
							// to be kept.
							if( !(boundRect.width > 50*scale && boundRect.height > 65*scale)) {//宽高太小就抛弃
								continue;
							}
							// Two ways to qualify: wide with a height inside the minY to maxY
							// band, or larger than the scaled sideThreshold and edgeOffset.
							if(boundRect.width>maxLeftX && boundRect.height>minY && boundRect.height<maxY) {
								shenglv = true;
							}
							is_jccg = false;
							if (boundRect.width > sideThreshold*scale && boundRect.height > edgeOffset*scale) {
								is_jccg = true;
							}

							if(gameName.contains("Child_Wx_HlqmDdzService")) {
								if(!shenglv && boundRect.height>minY && boundRect.height<maxY) {
									if(boundRect.width>50*scale && boundRect.width<maxLeftX){
										shenglv = true;
									}
								}
							}
							
							Log.e("wq="+shenglv, "tq="+is_jccg);
							// Boxes that match neither test are skipped; any label other than
							// "out" skips every box.
							if(!shenglv && !is_jccg) {
								continue;
							}
						}else {
							continue;
						}
						

						// The rect below moves the left edge in by wid and keeps the right edge.
						// It moves the top down by hei and the bottom by hei minus bottom, so with
						// the default equal values the bottom stays where it was.
						int hei = (int) (verticalPadding*scale);
						int wid = (int) (padding*scale);
						int bottom = (int) (verticalPadding*scale);
						boolean is_end = true;
						// A contour wider than about 54% of the image counts only when its
						// centroid lies to the right, and then its bottom is pulled up to 25
						// pixels at scale 1.
						if (is_jccg && gameName.contains("Child_GgDdzWx_") && boundRect.width > grayImage.cols()/1.85) {
							int cpw = grayImage.cols();
							if (x > cpw/1.8) {// right 大于
								bottom = (int) (25*scale);//符合方向就收紧
							}else {//不是的就丢掉
								is_end = false;
							}
						}

						if(is_end) {
							Rect rect2 = new Rect(boundRect.x + wid, boundRect.y + hei, boundRect.width - wid, boundRect.height - bottom);		
							Mat rgba_mat = new Mat(rgbMat, rect2);
							Mat bin_mat = new Mat(grayImage, rect2);
							// With a mask 1000 pixels wide, a centroid x above 555 means right and
							// below 416 means left. The band in between is sent as pop only when
							// popEnabled is set.
							if (x > grayImage.cols()/1.8) {// right 大于
								handleRegion(rgba_mat, "right", bin_mat);
							} else if (x < grayImage.cols()/2.4){// 小于
								handleRegion(rgba_mat, "left", bin_mat);
							}else if (popEnabled) {
								handleRegion(rgba_mat, "pop", bin_mat);
							}
							rgba_mat.release();
						}
					}
				}
			}
			rgbMat.release();
			hierarchy.release();
			grayImage.release();
			//释放图片
			bitmapRecycler.recycleBitmap(rgbImage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void handleRegion(Mat mat, String left_or_right, Mat binnary) {
		// Removes cutWidth columns from the right, but only when more than 10 columns would
		// remain.
		if(cutWidth>0 && (mat.cols()-cutWidth)>10) {
			boolean iscanQie = true;
			if(gameName.contains("Child_Wl")) {
				if(mat.cols()<100*scale) iscanQie = false;
			}
			if(iscanQie && gameName.contains("Child_Xdqp_Ddz")) {
				// Example: card width 40 and 450 columns give modNum 440 and a remainder of 10,
				// above 8, so no trim is made.
				if(mat.cols()>cardWidth*10*scale) {
					int cw = (int) (cardWidth*scale);
					int modNum = cw*(mat.cols()/cw);
					if(mat.cols()%modNum>8) iscanQie = false;
				}
			}
			if(iscanQie) {
				Rect rect2 = new Rect(0, 0, mat.cols() - cutWidth, mat.rows());    	
				mat = new Mat(mat, rect2);
				binnary = new Mat(binnary, rect2);
			}
		}else if(gameName.contains("Child_Wx_HlqmDdzService") && mat.cols()<maxLeftX && mat.cols()>(int) (cardWidth * scale)+2) {
			Rect rect2 = new Rect(0, 0, (int) (cardWidth * scale)+2, mat.rows());
			mat = new Mat(mat, rect2);
			binnary = new Mat(binnary, rect2);
		}
		
		int COL = 15131875;

		// pengpai is kept as the last frame for its region, so it is not recycled here, while po
		// is.
		Bitmap pengpai = MatBitmapConverter.toBitmapRgb565(mat);
		Bitmap po = MatBitmapConverter.toBitmapRgb565( binnary);

		
		double tq = 0;
		if(pengpai.getWidth() > 10) {
			// tq stays 0 when no previous frame exists, so the first crop of a run is never
			// queued; the stored frame is replaced every time.
			if (left_or_right.equals("left")) {
				if(lastLeftFrame == null) {
					leftStreak = 0;//新的开始
				}else{
					tq = bitmapUtil.similarityExact(pengpai, lastLeftFrame);
					if(tq < matchThreshold){//更新不连续状态
						leftStreak = 0;
					}else {
						leftStreak++;//对上了,累计匹配次数
					}
				}
				lastLeftFrame = pengpai;//切换为新的
			} else if (left_or_right.equals("right")) {
				if(lastRightFrame == null) {
					rightStreak = 0;//新的开始
				}else{
					tq = bitmapUtil.similarityExact(pengpai, lastRightFrame);
					if(tq <matchThreshold){//更新不连续状态
						rightStreak = 0;
					}else {
						rightStreak++;//对上了,累计匹配次数
					}
				}
				lastRightFrame = pengpai;//切换为新的
			}else if (left_or_right.equals("pop")) {
				if(lastPopFrame == null) {
					popStreak = 0;//新的开始
				}else{
					tq = bitmapUtil.similarityExact(pengpai, lastPopFrame);
					if(tq <matchThreshold){//更新不连续状态
						popStreak = 0;
					}else {
						popStreak++;//对上了,累计匹配次数
					}
				}
				lastPopFrame = pengpai;//切换为新的
			}
			
			// Example of a region unchanged from one frame to the next: its streak is 0 on first
			// sight and 1 on the next frame, then each frame with streaks 2 through 14 is queued,
			// which makes 13 copies.
			if(tq>0.80d) {//相似度足够高时才截取
				// The height threshold is 5 plus edgeOffset, scaled; cutWidth is passed as
				// maxLeft.
				Bitmap cr = this.cropSecondRow(pengpai, (int) ((5.0f + this.edgeOffset) * scale), COL, po, cutWidth,left_or_right);
				Queue<Bitmap> ju1 = null;
				if(cr != null) {
					if (left_or_right.equals("left")) {
						if(leftStreak<15 && leftStreak>1) {
							ju1 = leftQueue;
							ju1.offer(cr);
						}
					} else if (left_or_right.equals("right")) {
						if(rightStreak<15 && rightStreak>1) {
							ju1 = rightQueue;
							ju1.offer(cr);
						}
					}else if (left_or_right.equals("pop")) {
						if(popStreak<15 && popStreak>1) {
							ju1 = popQueue;
							ju1.offer(cr);
						}
					}
					
				}
			}
			po.recycle();
		}
	}    
    /**
     * Always returns at least the first row, which is the full width minus 2 and one scaled card
     * high. A second strip is appended only when the image is taller than blackThreshold and wider
     * than six cards.
     */
    private Bitmap cropSecondRow(Bitmap sc, int blackThreshold, int background, Bitmap binImage, int maxLeft, String leftOrRight) {
    	
    	//先截取第一排，需要时再拼接第二排
    	Bitmap firstRow = this.bitmapCropper.cropRect(sc, 0, 0, sc.getWidth()-2, (int)(this.cardHeight*scale));//从0,0开始截取，宽度-2，高度为一张牌
        Bitmap bigPanel = null;
        if (firstRow != null && sc.getHeight() > blackThreshold && sc.getWidth() > this.cardWidth*scale*6) {
            // Edges are searched in the mask row at the scaled topOffset. The game name decides
            // whether the left edge, the right edge or both are found, or whether the image edges
            // are used.
            int edgeX = 0, edgeY = (int)(topOffset*scale);
            int startUsing = 0;
            
            if(gameName.contains("Child_Wl") ||gameName.contains("Child_Jj_") 
            		|| gameName.contains("Child_Jxqp")
            		|| gameName.contains("Child_Xymj") ) {
                edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
                startUsing = 1;
    		}else if(gameName.contains("Child_Jzyl_DdzService")){
    			if(!leftOrRight.equals("right")) {//左侧
                    edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
                    startUsing = 1;
    			}else{//右侧向左
                    startUsing = this.bitmapCropper.findLeftEdge(binImage, background, edgeY);
                    edgeX = binImage.getWidth();
    			}
    		}
    		else if(gameName.contains("Child_Xlsxmj_")){
    			if(!leftOrRight.equals("right")) {//左侧
                    edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
                    startUsing = 1;
    			}else{//右侧向左
                    startUsing = this.bitmapCropper.findLeftEdge(binImage, background, edgeY);
                    edgeX = binImage.getWidth();
    			}
    		}
    		else if(gameName.contains("Child_Hggame") || gameName.contains("Child_Zhongzhi_") 
    				|| gameName.contains("Child_TyDdzWx_")||gameName.contains("Child_Kele_")
    				|| gameName.contains("Child_JjWx_DdzService")) {
                    edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);//左侧向右
                    startUsing = 1;
    		}else if(gameName.contains("Child_GgDdzWx_")){
    			if(!leftOrRight.equals("right")) {//左侧
                    edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
                    startUsing = 1;
    			}else{//右侧向左
                    startUsing = this.bitmapCropper.findLeftEdge(binImage, background, edgeY);
                    edgeX = binImage.getWidth();
    			}
    		}else if(gameName.contains("Child_Wx_HlqmDdzService") || gameName.contains("Child_DatouDdz_DdzService")) {
    			if(!leftOrRight.equals("right")) {//左侧
                    edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
                    startUsing = 1;
    			}else{//右侧向左
                    startUsing = this.bitmapCropper.findLeftEdge(binImage, background, edgeY);
                    edgeX = binImage.getWidth();
    			}
    		}else if(gameName.contains("Child_Wyiqp_DdzService") || gameName.contains("Child_Dymj_DdzService") || gameName.contains("Child_Hhddz_DdzService")) {
    			edgeX =binImage.getWidth();
                startUsing = 1;
    		}else {
                startUsing = this.bitmapCropper.findLeftEdge(binImage, background, edgeY);
                edgeX = this.bitmapCropper.findRightEdge(binImage, background, edgeY);
    		}
            System.out.println("第二排："+startUsing +","+edgeX +",cutW="+maxLeft+",top="+edgeY+",imgw="+sc.getWidth()+",ingh="+sc.getHeight());
            
            // The first row alone is returned when no edge is found or the span between the edges
            // is no wider than one card.
            if(startUsing<0 || edgeX ==0)  {//没有找到边界
            		return firstRow;
            }else if((edgeX -startUsing) > (int)(this.cardWidth * scale)){
            	// 宽度超过一张牌，继续截取第二排
            }else {
            	return firstRow;
            }
            
            // Example: edgeX 500 and maxLeft 120 give a strip width of 382.
            int dppw = edgeX-maxLeft+2;
            if(dppw>0) {
            	// The strip is cropped from the top offset down; its height is the top offset plus
            	// one scaled card height.
            	int pwh =edgeY + (int)(cardHeight * scale);
        		if(!gameName.equals("Child_TyDdzWx_DdzService") && !gameName.contains("Child_Wyiqp_DdzService") && !gameName.contains("Child_Hhddz_DdzService") &&(edgeX-startUsing-maxLeft+2)>0 && (sc.getWidth() - edgeX)>this.cardWidth * scale) {
        			bigPanel = this.bitmapCropper.cropRect(sc, startUsing, edgeY, dppw, pwh);
				}else {
	                bigPanel = this.bitmapCropper.cropRect(sc, startUsing, edgeY, edgeX, pwh);
				}
                // The strip is joined to the right of the first row, and only the strip is then
                // recycled.
                Bitmap panel = bitmapUtil.concatHorizontal(firstRow, bigPanel);
                bitmapRecycler.recycleBitmap(bigPanel);
                return  panel;
            }
		}
        return firstRow;
    } 
    
    
    /**
     * Must be called before run(), because the loop runs only while this flag is true; clearing it
     * lets the loop end after its current pass.
     */
    public void setLandscape(boolean b) {
		this.isLandscape = b;
		this.blackArea = MyApp.valuesX;
		Log.e(this.logTag, "isLandscape="+b+",black_area="+this.blackArea[0]);
	}
    
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			// Each pass sleeps 35 ms and handles at most one frame.
			while (this.isLandscape) {
				long starttime = System.currentTimeMillis();
				Thread.sleep(35);
				Queue<Bitmap> sourceQueue = leftSourceQueue;
				if(sourceQueue.size()>0) {
					// The frame stays at the head of the queue while it is processed. It is
					// removed and recycled afterwards, even if processFrame threw.
					synchronized (sourceQueue) {
					int sz = sourceQueue.size();
					if(sz>0) {
						Bitmap v = sourceQueue.peek();
						try {
							this.processFrame(v, this.cropY, this.cropHeight, this.cropX, "out");
						} catch (Exception e) {
							e.printStackTrace();
						}
						sourceQueue.poll();
						this.bitmapRecycler.recycleBitmap(v);//释放原始空间
					}}
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" +e);
			e.printStackTrace();
		}
	}
    
}
