/*
 * Runs a polling worker that takes screen frames from a shared queue, cuts out the played-card
 * areas of the left, right and pop regions, and puts the results on per-region queues. Before any
 * work is done, loadConfig must set a nonzero scale and setLandscape(true) must be called before
 * the thread starts. Each frame passes run → processFrame (crop and HSV mask) → cropRegion (region
 * box) → findCardBlocks (card-sized contours) → processSide (compare with the region's previous
 * bitmap) → cropSecondRow (stitch rows into one bitmap). Each region keeps its last bitmap and a
 * streak count from one frame to the next.
 */
package com.ixtazo.mn.yhp.crop2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout2.CardBean;
import com.ixtazo.card.layout2.CardLayoutProfile;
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

/**
 * 截取桌面上各家打出的牌的区域
 */
public class CardAreaCropper implements Runnable{
	/**日志输出,标签*/
	private String logTag="截取出牌区域线程";
	/**
	 * Drives service-specific behaviour: the border color chosen in the constructor and the
	 * "Child_Wl" special cases in processSide and cropSecondRow.
	 */
	private String serviceName="";//服务名称
	
	private ImageComparator frameComparer=new ImageComparator();//帧比较器，根据两个Bitmap生成相似值
	private CopencvUtil opencvUtil;//用c++调用opencv实现hsv去色
	
	//裁剪区域位置信息
	/**裁剪区域位置尺寸信息，4个一组*/
	protected int[] cropBounds = new int[4];
	private CardBean regionConfig=new CardBean();//各个卡牌区域尺寸配置信息的类
	
	//区域位置及尺寸信息
	private double scale=0;//可以用于调整各种系数的比例系数
	/**
	 * Seven HSV threshold values from the config, passed in order to the native masking call in
	 * processFrame; it stays null until loadConfig runs.
	 */
	private int[] hsvRange;
	/**
	 * cropX, cropY, cropWidth and cropHeight come from the out-area config; run passes them to
	 * processFrame as minStartCut, minCropUp, tBorderWidth and maxCropHeight.
	 */
	private float cropX=0;
	private float cropY=0;
	private float cropWidth=0;
	private float cropHeight=0;
	/**
	 * Unscaled minimum block width used by findCardBlocks; cardHeight is also used there, and
	 * cardHeight+5 (scaled) is the height a block must exceed to be cut as two rows.
	 */
	private float minBlockWidth=0;
	private float cardHeight=0;
	/**
	 * Unscaled card width: a second row must span more than minSpan*scale, and a block must be
	 * wider than 6*minSpan*scale to be split at all.
	 */
	private float minSpan=0;
	private float baseHeight=0;
	private float extraHeight=0;
	/**
	 * Pixel height of one card row (baseHeight*scale, truncated); processSide also skips bitmaps
	 * shorter than this.
	 */
	private int baseHeightPx=0;
	private int extraHeightPx=0;
	private float topOffset=0;//第二排的y坐标系数
	
	
	//重要的静态内容，各个区域Bitmap的Queue
	private static Queue<Bitmap> frameQueue=BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue=BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue=BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue=BitmapQueues.popQueue;
	/**
	 * A ratio at or above this counts as an identical frame and raises the region's streak;
	 * anything lower resets it to 0.
	 */
	private double sameFrameThreshold=0.9999;//判断是两帧是否相同的阈值，大于它时则两帧相同
	
	//各个区域的控制
	private int borderColor=15131875;//边框颜色，RGB模式
	private int rightTrim=0;//右侧需要裁剪掉的宽度
	private Bitmap lastLeft=null;//上一次的区域，比较是否相同
	/**
	 * Number of consecutive identical left bitmaps; only counts 0 to 9 let a crop be queued, so a
	 * left area that stays unchanged stops being sent after ten repeats.
	 */
	private int leftStreak=0;
	private Bitmap lastRight=null;
	private int rightStreak=0;//连续相同次数，小于10时才放入队列
	private Bitmap lastPop=null;
	private int popStreak=0;
	private BitmapEdgeScanner imageCropper;//扫描图片边缘
	
	/**侧边区域是否需要检测*/
	private boolean sideDetectEnabled = false;
	/**
	 * Kept unscaled; findCardBlocks multiplies it by scale before trimming the top of each block.
	 */
	private int verticalGap=0;//区域上边裁掉的高度
	private int orientation2=0;//方向
	
	/**
	 * Reads the orientation preference and service name once; a "Child_TtDdzService" context gets
	 * a different border color value for the second-row edge search.
	 */
	public CardAreaCropper(Context con,Service service){
		orientation2=UpdatePrefs.getOpenBlack(con);//根据方向改变裁剪区域
		
		opencvUtil=new CopencvUtil();
		serviceName=ServiceStopper2.getContextSimpleName(con);
		imageCropper=new BitmapEdgeScanner();//扫描图片边缘
		
		if(serviceName.equals("Child_TtDdzService")){
			borderColor=15461355;
		}
	}
	
	/**
	 * 裁剪出牌区域的第一行和第二行（或右侧附加的部分），并合并成一个图片，方便处理左中右及弹出
	 * @param clone 去色后的图，用于查找第二排的起止位置
	 * @param preventSplit 查找第二排起止位置时使用的颜色值
	 * @param everwidth 第二排结束位置向左移动的宽度
	 * */
	private Bitmap cropSecondRow(Bitmap bitmap, int thresholdHeight,int preventSplit,Bitmap clone,int everwidth) {
		// Two rows are tried only when the block is taller than thresholdHeight and wider than six
		// scaled card widths; otherwise the single-row branch may append the extra strip instead.
		boolean canCutSencond=bitmap.getHeight()>thresholdHeight && bitmap.getWidth()>minSpan*scale*6;
		// cropRect takes two corners, not a size. The last two columns on the right are
		// dropped.
		Bitmap topRow = imageCropper.cropRect(bitmap, 0,0, bitmap.getWidth() - 2, baseHeightPx);//去除右侧的边
		// If the first-row crop fails, null is returned and processSide queues nothing.
		if(topRow!=null){
			try {
				if(canCutSencond){//切割第二排
					int secondY=(int)(topOffset*scale);//第二排的y坐标
					int secondStartX=imageCropper.findLeftEdge(clone, preventSplit,secondY);//第二排的开始X坐标	
					int secondEndX=imageCropper.findRightEdge(clone, preventSplit,secondY);//第二排的结束X坐标
					if(serviceName.contains("Child_Wl"))
						secondStartX=1;
					
					System.out.println("第二排："+secondStartX+","+secondEndX+","+secondY+",imgw="
							+bitmap.getWidth()+",ingh="+bitmap.getHeight()+",h="+baseHeightPx);
					 
					if(secondStartX>=0 && 
							(secondEndX!=0) && secondEndX-secondStartX>(int)(minSpan*scale)){//能检测出来，且有距离
						// Pulls the row end left by everwidth-2; e.g. start 10, end 300, everwidth
						// 40 gives end 262, but everwidth 400 would give a negative span, so the
						// end only moves left by 2 (298).
						int secondw=secondEndX-everwidth+2;
						if(secondw-secondStartX<0)
							secondEndX-=2;//向左移动2px
						else
							secondEndX=secondw;
						// Height left below the second row's y plus one row height; when it is not
						// positive, the second row is dropped and only the first row is returned.
						int secondh=bitmap.getHeight()-(baseHeightPx+secondY);
						if((secondEndX-secondStartX)>0 && secondh>0){//还有距离且有第二排
							 Bitmap thickRow = imageCropper.cropRect(bitmap, secondStartX,secondY,secondEndX, 
									 baseHeightPx+secondY);
							 topRow = frameComparer.concatHorizontal(topRow,thickRow);//合并两排
							 frameComparer.recycleBitmap(thickRow);
						}
					}
				}else if(extraHeightPx>1){//单行，附加下方的部分
		             // Strip starts 3*scale above the first row's bottom and runs extraHeightPx
		             // below it, so it overlaps the first row slightly; it is appended to the
		             // right, not underneath.
		             Bitmap singleRow = imageCropper.cropRect(bitmap, 0, baseHeightPx-(int)(scale*3), bitmap.getWidth(), baseHeightPx+extraHeightPx);	                    
		             topRow = frameComparer.concatHorizontal(topRow,singleRow);
		             frameComparer.recycleBitmap(singleRow);
				}
			} catch (Exception e) {e.printStackTrace();}
		}
		// Any exception in stitching leaves topRow as just the first row, so the caller still
		// receives a bitmap.
		return topRow;
	}
	
	/**
	 * 查找卡牌区域的外轮廓，把符合尺寸的区域裁剪出来交给processSide处理
	 * @param mat 去色处理过的Mat
	 * @param matHsv 对应的原图Mat
	 * @param side 区域（left、right、pop）
	 */
	public void findCardBlocks(Mat mat, Mat matHsv, String side){
		try {
			System.currentTimeMillis();
        	List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    	Mat hierarchy=new Mat();
	    	// RETR_EXTERNAL returns only outer contours, so nested shapes inside a card block are
	    	// not handled separately.
	    	Imgproc.findContours(mat,contours, hierarchy,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if(contours.size()>0){
				int maxid=0;
				for (MatOfPoint mp:contours){
					// maxid is the index of mp plus one, so contours.get(maxid-1) is mp itself.
					maxid++;
					double area=Imgproc.moments(mp).m00;
					if(area>1300){
						Rect rect=null;
						rect = Imgproc.boundingRect(contours.get(maxid-1));
						if(rect.width>scale*50 &&  rect.height>scale*65){
							// A bounding box as wide or as tall as the whole region is skipped,
							// which drops contours that fill the region box.
							boolean notFixedPos=rect.width<mat.cols() && rect.height<mat.rows();
							if(notFixedPos){
								boolean topH=rect.width>regionConfig.getOutArea()[4]*scale;
								boolean topY=rect.height>regionConfig.getOutArea()[5]*scale;
								boolean topH2=rect.height<regionConfig.getOutArea()[7]*scale;//只有一行的
								boolean biggerThanH=rect.width>minBlockWidth*scale && rect.height>cardHeight*scale;//单行
								int tmpgap=(int)(verticalGap*scale); 
								int splitOffset=(int)(1*scale);
								int splitOffwidth=rect.width-splitOffset;
								// A block qualifies either by the out-area width/height bounds
								// with a height cap (one row) or by exceeding minBlockWidth and
								// cardHeight (scaled).
								boolean cansplit=((topH && topY && topH2) || biggerThanH)?true:false;
								if(cansplit){
									//把轮廓区域填充为白色
									Imgproc.drawContours(mat, contours, maxid-1, new Scalar(255, 255,255), Imgproc.FILLED);
									// The crop drops splitOffset pixels on the left and the scaled
									// vertical gap on top; e.g. scale 2, verticalGap 5 and a rect
									// at (100,40) sized 200x150 give (102,50) sized 198x140.
									Rect rectCrop = new Rect(rect.x+splitOffset,rect.y+tmpgap,splitOffwidth,rect.height-tmpgap);
									Mat dst=new Mat(matHsv,rectCrop);
									Mat dstSource=new Mat(mat,rectCrop);
									processSide(dst,side,dstSource);
									dst.release();
								}
							}
						}
					}			 
				}	
			}else{
				// When a region shows no contour at all, its previous bitmap is cleared, so the
				// next appearance starts a fresh streak.
				if(side.contains("left"))
					lastLeft=null;
				else if(side.contains("right"))
					lastRight=null;
				else if(side.contains("pop"))
					lastPop=null;
			}		
			// The region Mats are released here; cropRegion also calls release on the same objects
			// after this returns.
			matHsv.release();
			hierarchy.release();
			mat.release();	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 与上一帧比较，相似时裁剪出各排并放入对应区域的队列
	 * @param mat 原图的截取图
	 * @param whichSide 哪边（左右及弹出）
	 * @param dstSource 去色处理过的截取图，用于查找第二排
	 * */
	public void processSide(Mat mat, String whichSide,Mat dstSource) {
		// Right trimming is skipped only for a "Child_Wl" service whose block is narrower than
		// 85*scale; otherwise trimming needs enough width left over.
		boolean canSpan=((serviceName.contains("Child_Wl") && mat.cols()<(scale*85))?false:true);
		if(canSpan && rightTrim>0 && mat.cols()-rightTrim>minSpan*scale
				&& mat.cols()-rightTrim>scale*20){
			Rect rectCrop = new Rect(0,0,mat.cols()-rightTrim,mat.rows());//根据Rect返回Mat
			mat=new Mat(mat,rectCrop);
		}
		Bitmap bitmap=MatBitmapConverter.toBitmapArgb8888(mat);//新的Bitmap，一般是去除右侧后的图
		Bitmap everySource=MatBitmapConverter.toBitmapArgb8888(dstSource);
		// Stays at 0.01 when there is no previous bitmap or the side name is unknown, which fails
		// the >0.8 check below, so a region's first appearance is never queued.
		double ratio=0.01;//相似度
		if (bitmap.getWidth() > 12 && bitmap.getHeight() >= baseHeightPx) {
			if(whichSide.equals("left")){
				if(lastLeft != null) {
					ratio = frameComparer.similarityExact(bitmap, lastLeft);
					if (ratio<sameFrameThreshold) {//与上一次比较，不同时重置
						leftStreak=0;
					}else{
						leftStreak++;//相同时加一
					}
				}else{
					leftStreak = 0;
				}
				lastLeft = bitmap;
			}else if(whichSide.equals("right")){
				if(lastRight != null) {
					ratio = frameComparer.similarityExact(bitmap, lastRight);
					if (ratio<sameFrameThreshold) {
						rightStreak=0;
					}else{
						rightStreak++;//相同时加一
					}
				}else{
					rightStreak=0;
				}
				lastRight=bitmap;
			}else if(whichSide.equals("pop")){
				if(lastPop != null) {
					ratio = frameComparer.similarityExact(bitmap, lastPop);
					if (ratio<sameFrameThreshold) {
						popStreak=0;
					}else{
						popStreak++;//相同时加一
					}
				}else{
					popStreak=0;
				}
				lastPop=bitmap;
			}							 
			// A crop is queued only when this frame is similar to the previous one; e.g. frame 1
			// is stored only, an identical frame 2 gives streak 1 and is queued, and frame 11
			// reaches streak 10 and is held back until the image changes.
			if(ratio>0.8){//与上一帧相似时处理
				// The color passed is the borderColor field.
				// rightTrim is passed as the width that moves the second row's end left.
				Bitmap bitmap2 =cropSecondRow(bitmap,(int)((cardHeight+5)*scale),borderColor,everySource,rightTrim);
				//把合并成一个图的Bitmap加入到各个队列
				if (bitmap2 != null) {
					if(whichSide.equals("left")){
						if(leftStreak<10 && leftStreak>-1)
							leftQueue.offer(bitmap2);
					}else if(whichSide.equals("right")){
						if(rightStreak<10 && rightStreak>-1)
							rightQueue.offer(bitmap2);
					}else if(whichSide.equals("pop")){
						if(popStreak<10 && popStreak>-1)
							popQueue.offer(bitmap2);
					}
				}
			}
			everySource.recycle();
		}
	}
	
	/**
	 * 处理一帧：裁剪出牌区域，去色后分别处理左、右及弹出区域，去色结果为空时重置计数
	 * */
	public void processFrame(Bitmap bitmap,final float minCropUp,final float maxCropHeight,
			final float minStartCut,final float tBorderWidth,final String outleftright){
		System.currentTimeMillis();
		Bitmap tempBitmap2=bitmap;
		// In orientation mode 1, the frame is first cut horizontally between cropBounds[0] and
		// cropBounds[3] (corner coordinates) at full height.
		if(orientation2==1 && (cropBounds[0]>0 || MyApp.valuesX[2]>0))
			tempBitmap2=imageCropper.cropRect(bitmap,cropBounds[0], 0, cropBounds[3], bitmap.getHeight());
		Bitmap boxB=imageCropper.cropByRatioAlt(tempBitmap2,minStartCut,minCropUp,tBorderWidth,maxCropHeight);
		Mat mat=MatBitmapConverter.toMat(boxB);
		Mat gray=new Mat();//hsv去色后的矩阵	
		//去除灰色，得到白色的卡牌区域
		if(outleftright.equals("out")){
			opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(),gray.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6],1450);
		}
		// An empty mask (also the case when outleftright is not "out") skips all regions and
		// resets every streak.
		if(gray.cols()>0 && gray.rows()>0){
			int imw=mat.cols();
			int imh=mat.rows();
			if(regionConfig.getCornerArea()[0]==1){
				boolean canLeft=regionConfig.getCornerArea()[1]>0;
				boolean canLeftTop=regionConfig.getCornerArea()[2]>0;
				boolean canLeftHeight=regionConfig.getCornerArea()[4]>0;			
				// Box values are image size divided by config divisors; e.g. width 1000 with
				// divisors 4 and 2 gives x 250 and width 500, and a zero height divisor makes the
				// box run from itopy to the bottom.
				int itopx=canLeft?(int)(imw/regionConfig.getCornerArea()[1]):0;
				int itopy=canLeftTop?(int)(imh/regionConfig.getCornerArea()[2]):0;
				int l_imgw=(int)(imw/regionConfig.getCornerArea()[3]);
				int l_imgh=canLeftHeight?(int)(imh/regionConfig.getCornerArea()[4]):imh-itopy;
				cropRegion("left",gray,mat,itopx,itopy,l_imgw, l_imgh);
			}
			if(regionConfig.getTopArea()[0]==1){
				boolean canRight=regionConfig.getTopArea()[1]>0;
				boolean canRightTop=regionConfig.getTopArea()[2]>0;
				boolean canRightHeight=regionConfig.getTopArea()[4]>0;
				int itopx=canRight?(int)(imw/regionConfig.getTopArea()[1]):0;
				int itopy=canRightTop?(int)(imh/regionConfig.getTopArea()[2]):0;
				int l_imgw=(int)(imw/regionConfig.getTopArea()[3]);
				int l_imgh=canRightHeight?(int)(imh/regionConfig.getTopArea()[4]):imh-itopy;
				cropRegion("right",gray,mat,itopx,itopy,l_imgw, l_imgh);
				
			}
			if(regionConfig.getBottomArea()[0]==1){
				boolean canPop=regionConfig.getBottomArea()[1]>0;
				boolean canPopTop=regionConfig.getBottomArea()[2]>0;
				boolean canPopHeight=regionConfig.getBottomArea()[4]>0;
				int itopx=canPop?(int)(imw/regionConfig.getBottomArea()[1]):0;
				int itopy=canPopTop?(int)(imh/regionConfig.getBottomArea()[2]):0;
				int l_imgw=(int)(imw/regionConfig.getBottomArea()[3]);
				int l_imgh=canPopHeight?(int)(imh/regionConfig.getBottomArea()[4]):imh-itopy;
				cropRegion("pop",gray,mat,itopx,itopy,l_imgw, l_imgh);
			}
		}else{//gray为空
			leftStreak=0;
			rightStreak=0;
			popStreak=0;
		}
		boxB.recycle();//回收bitmap
		mat.release();
		gray.release();
	}
	
	/**
	 * 按给定的框截取区域，并查找其中的卡牌区域
	 * @param matHsv 处理过的HSV转换的Mat
	 * @param mat 由Bitmap转换的Mat
	 * @param s 截取框宽度，p 截取框高度
	 */
	private void cropRegion(String whichSide,Mat matHsv, Mat mat, int x, int y, int s,int p){
		//裁切区域超出图片时，缩小到图片内
		if(x+s>=mat.cols())
			s=(mat.cols()-x)-1;
		if(y+p>=mat.rows())
			p=(mat.rows()-y)-1;
		// Both clamps keep the box ending one pixel inside the image: with 1000 columns, x=250 and
		// s=800, s becomes 749.
		Rect item = new Rect(
				x,
				y,
				s,
				p) ;//截取框
	   // Sub-Mats share pixel data with the full mask and image, so the contour fill in
	   // findCardBlocks writes into the parent mask.
	   Mat dst=new Mat(matHsv,item);
	   Mat dstSource=new Mat(mat,item);
	   findCardBlocks(dst,dstSource,whichSide);
	   dst.release();
	   dstSource.release();
	}
	
	/**
	 * 加载裁剪部分的参数
	 * @param p 区域配置
	 * */
	public void loadConfig(CardLayoutProfile p) {
		// Every dimension read here is unscaled; the pixel fields are derived by multiplying by
		// scale, which also enables the run loop once it is nonzero.
		this.regionConfig.applyConfig(p);
		this.scale=regionConfig.getBmpInfo()[2];
		this.hsvRange=regionConfig.getOutArrHsv();
		this.cropX=regionConfig.getOutArea()[0];
		this.cropY=regionConfig.getOutArea()[1];
		this.cropWidth=regionConfig.getOutArea()[2];
		this.cropHeight=regionConfig.getOutArea()[3];
		this.minBlockWidth=regionConfig.getOutArea()[6];
		this.cardHeight=regionConfig.getTwoOutArea()[1];
		this.minSpan=regionConfig.getCardWidth();
		this.baseHeight=regionConfig.getCardHeight();
		this.extraHeight=regionConfig.getMargin();
		baseHeightPx = (int) (baseHeight*scale);
		extraHeightPx = (int) (extraHeight*scale);
		if(regionConfig.getPlayerInfo()[1]==1)
			sideDetectEnabled=true;
		// Trim width is stored already scaled, while verticalGap below stays unscaled.
		this.rightTrim=(int)(regionConfig.getCardInfo()[4]*scale);//去除右侧需要去除的部分
		this.verticalGap=regionConfig.getCardInfo()[5];
		this.topOffset=regionConfig.getTwoOutArea()[2];
	}
	
	/**为true时run循环一直运行*/
	private boolean landscape=false;
	/**
	 * 设置横屏标记
	 * @param value 是否横屏
	 */
	public void setLandscape(boolean value){
	   // run checks this flag only between iterations, so setting it false lets the current frame
	   // finish before the loop exits.
	   this.landscape=value;
 	   Log.e(logTag, "isLandscape="+value);
	 }
	
	@Override
	public void run(){
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try{
		    while(this.landscape){//start后一直运行			    			    	
		    	System.currentTimeMillis();
		       	// Polls about every 39 ms rather than blocking on the queue.
		       	Thread.sleep(39);
		       	if(scale!=0){
			       	if(frameQueue.size()>0){
							 // The size is checked again inside the lock because another thread
							 // may have emptied the queue after the first check.
							 synchronized(frameQueue){
								 if(frameQueue.size() > 0) {
								      Bitmap out = frameQueue.peek();//获取图片
								      try {
								      	processFrame(out, cropY, cropHeight, cropX, cropWidth,"out");//裁剪区域的y，高，x，宽
								      } catch (Exception e) {
								      	e.printStackTrace();
								      }
								      // The frame is removed and recycled only after processing,
								      // so it stays at the head while processFrame reads it, and a
								      // failed frame is still discarded.
								      frameQueue.poll();//去除头元素
								      frameComparer.recycleBitmap(out);
							     }
							 }	
					 }
		       	}else{
		       		Log.e("没有获取到值", "virH="+scale+","+regionConfig.getOutArea()[1]+","+regionConfig.toString());
		       	}
		      }
		}catch (Exception e) {		
		      System.out.println("ReadThread："+e);
		      e.printStackTrace();
		}
	}
}
