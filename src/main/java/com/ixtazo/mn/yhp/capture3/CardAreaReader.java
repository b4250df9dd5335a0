/*
 * Takes full-screen frames from a shared queue on a background thread, cuts out the played-card
 * area, and passes repeated card images to left, right and pop output queues. run loops while
 * isLand is true, peeks a frame and passes it to processFrame. processFrame trims black borders
 * and a window, builds an HSV mask through the native helper, and splits it into left and right
 * halves for processRegion. detectBlobs keeps contour boxes within the size limits. processColumn
 * trims each box, counts how often it matches the last image of its side, and queues the image
 * that cropSecondRow builds. setParams and setLandscape(true) must be called before run, since
 * isLand starts false and virH starts at zero.
 */
package com.ixtazo.mn.yhp.capture3;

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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 出牌区域
 * 图片形式
 */
public class CardAreaReader implements Runnable {

	/**
	 * Input frames shared through BitmapQueues; run locks on this queue and removes a frame only
	 * after it has been processed.
	 */
	private static Queue<Bitmap> mQueue= BitmapQueues.outFrameQueue;
	/**
	 * processColumn offers finished bitmaps to one of these three queues, chosen by the side flag.
	 */
	private static Queue<Bitmap> qLeftCopy= BitmapQueues.leftQueue;
	private static Queue<Bitmap> qRightCopy= BitmapQueues.rightQueue;
	private static Queue<Bitmap> qPopTipCopy= BitmapQueues.popQueue;
	
	private CopencvUtil openCVUtil;
	private BitmapEdgeScanner iv;
	private GameServiceBridge rb;
	
	 /**
	  * Index 0 is the left crop x and index 3 the crop width in processFrame; setLandscape
	  * replaces the array with MyApp.valuesX, so both names then refer to the same array.
	  */
	 protected  int [] blackArea=new int[4];
	 
		private String logName="截取出牌区域线程";
		/**
		 * Simple name of the context; substring checks on it choose the native call variant, the
		 * edge-search branch and the column trim.
		 */
		private String imgF="";

		/**
		 * virH scales every pixel threshold below; until setParams runs it is 0, so every
		 * virH-based limit is 0.
		 */
		private double virH = 0.0, virW = 0.0;

		private float togZoomInX = 0;

		private float savedKSF = 0;

		private float togZoomInY = 0;

		private float upDelY = 0;

		private float bottomDelY = 0;
		
		private float leftDelX = 0;
		private float cuTaop = 0;
		//第二排顶部偏移
		private float rowTopY = 0;
		private boolean isLand=false;
		private ImageComparator bt=new ImageComparator();
		private int[] hsvs=new int[7];
		//轮廓的最小宽高与最大高度
		private double minCropWidth=0;
		private double minCropHeight=0;
		private double maxCropHeight=0;

		/**
		 * A similarity at or above this counts as a repeat of the previous image for that side.
		 */
		private double likeBe=0.9999;

		/**
		 * Multiplied by virH to give the left inset in detectBlobs.
		 */
		private int leftRightRatio=1;

		private int cutC=15131875;

		//右侧裁掉的宽度
		private int wsgCutX=0;

		private boolean isRightCopy=false;
		private int insDel=0;
		private int screenSize=0;
	public CardAreaReader(Context cxt,Service service) {
		// A value of 1 turns on the black-border crop in processFrame.
		screenSize=UpdatePrefs.getOpenBlack(cxt);
	
		openCVUtil=new CopencvUtil();
		imgF = ServiceStopper2.getContextSimpleName(cxt);
		iv=new BitmapEdgeScanner();
		rb=new GameServiceBridge(cxt,service);
	}

	//设置裁剪参数
	public void setParams(double zShui, double z, float fD, float leftX1, float rightX1,float shm,float shp,float leftRightDistance,float maxLeftWid
			,float minP,int[] hsv,int insetX222,int maxH2, int maxH1,int maxH,int h1) {
		// The parameter names do not match their use: run() passes leftX1 to processFrame as cutTop0,
		// rightX1 as cutH and fD as lrPercent.
		virH=zShui;
		virW=z;
		this.togZoomInX=fD;
		this.savedKSF=leftX1;
		this.togZoomInY=rightX1;
		this.upDelY=shm;
		this.bottomDelY=shp;

		this.leftDelX=leftRightDistance;
		this.cuTaop=maxLeftWid;
		this.rowTopY=minP;

		hsvs=hsv;

		this.wsgCutX=insetX222;
		// Size limits are scaled by zShui, which is also stored as virH; for example, maxH2 = 60
		// and zShui = 1.5 give minCropWidth = 90.
		this.minCropWidth=maxH2*zShui;
		this.minCropHeight=maxH1*zShui;
		this.maxCropHeight=maxH*zShui;
		this.insDel=h1;
		System.out.println("ThsgReadT_pdks="+"virH="+virH);
	}

	//处理图像像素
	/**
	 *
	 * @param screenImg 拿到全屏的图，就地裁剪
	 * @param cutTop0 要剪多少的垂直高度,是预留空余距离
	 * @param cutH 裁剪窗口高度
	 * @param lrPercent 左右裁剪比例
	 * @param s 区域类型
	 */
	public void processFrame(Bitmap screenImg,float cutTop0,float cutH,float lrPercent,String s) {
		long t1=System.currentTimeMillis();

			Bitmap originalImg = null;

			// The border crop is used only when screenSize is 1 and either blackArea[0] or
			// MyApp.valuesX[2] is positive; it keeps the full height.
			if(screenSize==1&&(blackArea[0]>0||MyApp.valuesX[2]>0)) {
				//检测到是全面屏，才裁剪，否则读取整个屏幕图片
				originalImg =iv.cropRectSafe(screenImg, blackArea[0], 0, blackArea[3], screenImg.getHeight());

			}else {
				
				originalImg=screenImg;	
			}
			// The mask and both halves are built from this window, which is recycled at the end.
			Bitmap  rightWithCutX0 = iv.cropByRatio(originalImg, lrPercent, cutTop0, 0, cutH);

			//转为opencv对象
			Mat srcBgTemp = MatBitmapConverter.toMat(rightWithCutX0);
			Mat srcOhlcTemp = new Mat();
			// Only the "out" type fills srcOhlcTemp; for any other type the mask stays empty and
			// the counters are reset below.
			if(s.equals("out")) {//出牌区
				if( imgF.contains("Child_Jj")||imgF.contains("Child_LzDdzqService")) {
					openCVUtil.jniImageOutHsvCom(srcBgTemp.getNativeObjAddr(), srcOhlcTemp.getNativeObjAddr(), hsvs[0], hsvs[1], hsvs[2], hsvs[3], hsvs[4], hsvs[5], hsvs[6]);	
				}else if( imgF.contains("Child_Rrytmj_Service")) {
					openCVUtil.jniImageOutHsvCom(srcBgTemp.getNativeObjAddr(), srcOhlcTemp.getNativeObjAddr(), hsvs[0], hsvs[1], hsvs[2], hsvs[3], hsvs[4], hsvs[5], hsvs[6],1500);	
				}else if(imgF.contains("Child_Bbzj_DdzService") ) {
					openCVUtil.jniImageOutHsvCom(srcBgTemp.getNativeObjAddr(), srcOhlcTemp.getNativeObjAddr(), hsvs[0], hsvs[1], hsvs[2], hsvs[3], hsvs[4], hsvs[5], hsvs[6],1500);	
				}else {
					openCVUtil.jniImageOutHsvCom(srcBgTemp.getNativeObjAddr(), srcOhlcTemp.getNativeObjAddr(), hsvs[0], hsvs[1], hsvs[2], hsvs[3], hsvs[4], hsvs[5], hsvs[6],1400);	
				}
			}
			// An empty mask resets all three repeat counters, so a later match has to build its
			// count up again before anything is queued.
			if(srcOhlcTemp.cols()<=0 || srcOhlcTemp.rows()<=0) {
				//重置重复计数
				leftImgSEqual=0;
				rightImgRepeat=0;
				popUpImgRepeat=0;
			}else {
				// The left half covers columns 0 to cols/2 - 1 and the right half starts at sM;
				// for example, cols = 801 gives sM = 400 and widths of 400 and 400.
				int sM=srcBgTemp.cols()/2;
				processRegion(0, 0, srcBgTemp.cols()/2, srcBgTemp.rows(), srcOhlcTemp, srcBgTemp,"left");
				//===============右边区域===============
				processRegion(sM, 0, (srcBgTemp.cols()-sM-1), srcBgTemp.rows(), srcOhlcTemp, srcBgTemp,"right");
			}
			// Released only after both halves are done, because the region submats share these
			// buffers.
			rightWithCutX0.recycle();
			srcBgTemp.release();
			srcOhlcTemp.release();
	}
	public  void processRegion(int x, int y, int width, int height,  Mat srcOhlcTemp,
			Mat srcBgTemp ,String side) {
		// x is the Rect's left offset and y its top. realW is clamped so that
		// x + realW stays below srcOhlcTemp.cols(). For example, with cols() = 800 and x =
		// 400, a width of 400 becomes 399.
		int realW=(x+width >= srcOhlcTemp.cols())?srcOhlcTemp.cols()-x-1:width;
		Rect rec =new Rect( x, y, realW, height);
		//这里是截取原图
		Mat croped3 = new Mat(srcOhlcTemp, rec);
		Mat croped2 = new Mat(srcBgTemp, rec);
	
		detectBlobs(croped3,croped2,side);
		croped2.release();
		croped3.release();	
	}

	//在Mat中识别黑色，表示 存在图片轮廓
	public  void detectBlobs(Mat input,   Mat rawMat ,String flag) {
		
		try {
			long t1 = System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

			Mat hierarchy = new Mat();
			//查找外轮廓，参数分别为源图像，轮廓，层级，模式（外轮廓），方法（简单链式近似）
			Imgproc.findContours(input, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if(contours.size()>0){
				for (MatOfPoint matOfPoint : contours) {
					Moments moments =
							Imgproc.moments(matOfPoint);

					//==========代码用于过滤一些乱七八糟的轮廓=======

					if(moments.m00>1300) {

						double x=moments.m10;
						double y=moments.m00;
						double w=moments.m01;
						double h=moments.m00;

						Rect	rect0 =Imgproc.boundingRect(( matOfPoint));
						// A box must be larger than 50*virH by 65*virH; with virH = 1.5 that means
						// wider than 75 and taller than 97.5.
						boolean hasLe=rect0.width>virH*50&&rect0.height>virH*65;

						if(hasLe) {
							boolean  isBiggerThanMin=(rect0.width>minCropWidth && rect0.height>minCropHeight && rect0.height< maxCropHeight);

							boolean  isBiggerThanTiaoxing=(rect0.width>leftDelX*virH && rect0.height> cuTaop*virH);
							Log.e("wq="+isBiggerThanMin, "tq="+isBiggerThanTiaoxing);

							// A box is accepted if it fits the setParams size window or if it
							// exceeds the leftDelX and cuTaop thresholds.
							if(isBiggerThanMin || isBiggerThanTiaoxing) {
								//去除边框左右上下距离
								int insetY0=(int)(insDel*virH);
								int insetX0=(int)(leftRightRatio*virH);
								int insetY1=(int)(insDel*virH);
								// The same amount is added to the offset and taken from the size,
								// so only the left and top edges move; with virH = 2 and insDel =
								// 3, y grows by 6, height drops by 6, and the bottom edge stays
								// where it was.
								rect0=new Rect(rect0.x+insetX0,rect0.y+insetY0,rect0.width-insetX0,rect0.height-insetY1);

								// t comes from the colour image and mr from the mask;
								// processColumn trims both with one Rect.
								Mat t=new Mat(rawMat, rect0);
								Mat mr=new Mat(input, rect0);
								//==================核心三处============
								
								processColumn(t, flag,mr);
								t.release();
							}
						}
					}
				}
			}
			// These Mats are released only on the normal path; an exception skips straight to the
			// catch.
			rawMat.release();
			hierarchy.release();
			input.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLandscape(boolean b) {
		// The run loop checks this flag, so it must be true before the thread starts, and setting
		// it false ends the loop after the current frame.
		isLand=b;
		blackArea=MyApp.valuesX;
		Log.e(logName, "isLandscape="+isLand+",black_area="+blackArea[0]);
	}
	/**------------------左右两侧变量------------------*/
	//单帧比较
private Bitmap  leftImgSaved= null;//保存左图
/**
 * These count consecutive near-identical images for each side and are compared against the limits
 * of 1 and 18 in processColumn.
 */
private int leftImgSEqual=0;

private Bitmap  rightImgSaved= null;
private int rightImgRepeat=0;

private Bitmap  popUpImgSaved= null;
private int popUpImgRepeat=0;
/**------------------左右两侧变量------------------*/
	/**
	 * 截取出牌区域的第一排，并拼接第二排的牌
	 * @param cardArea 出牌区域
	 * @param topDelY	最小高度，出牌区域不高于此值时不拼接
	 * @param bgColor  背景色
	 * @param b		HSV过滤后的图，用于查找左右边界
	 * @param cutX  右侧裁剪宽度
	 * @param flag  区域：left、right或pop
	 * @return 拼接后的图
	 */
	private Bitmap cropSecondRow(Bitmap cardArea, int topDelY,int bgColor, Bitmap b,int cutX,String flag) {
		// The first row is the band with top 0 and upDelY*virH as its last argument; if no second
		// row qualifies, this band is returned alone.
		Bitmap rightWithCutX1=iv.cropRect(cardArea,0,0,cardArea.getWidth()-2,(int)(upDelY*virH));


		if (rightWithCutX1 != null) {
			//共同拿到这版牌的左右 基准点坐标
			boolean hjSaved= cardArea.getHeight()>topDelY && cardArea.getWidth()>bottomDelY*virH*6.0;
			if (hjSaved) {

				int cuTaopD=(int)(rowTopY*virH);

				int leftX;
				int leftRightRatio2;
			
				// The context name decides which edges are searched; leftX = 1 means only the
				// right edge is searched, and some names use the left edge with the full width for
				// the "right" side.
				if(imgF.contains("Child_Wl")||imgF.contains("Child_Jj_")||imgF.contains("Child_Jxqp")||imgF.contains("Child_Xymj") ) {
					leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
					leftX=1;
				}else if(imgF.contains("Child_Xlsxmj_") ){
					if(flag.equals("right")) {
						leftX=iv.findLeftEdge(b, bgColor, cuTaopD);
						leftRightRatio2=b.getWidth();
					}else {
						leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
						leftX=1;
					}
				}else if(imgF.contains("Child_Hggame")||imgF.contains("Child_Zhongzhi_")||imgF.contains("Child_TyDdzWx_")||imgF.contains("Child_Kele_")  ) {
					leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
					leftX=1;
				}else if(imgF.contains("Child_JjWx_DdzService") ) {
					leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
					leftX=1;
				}else if(imgF.contains("Child_GgDdzWx_")) {
					if(flag.equals("right")) {
						leftX=iv.findLeftEdge(b, bgColor, cuTaopD);
						leftRightRatio2=b.getWidth();
					}else {
						leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
						leftX=1;
					}
				}
				
				else if(imgF.contains("Child_Wx_HlqmDdzService")){
					if(flag.equals("right")) {
						leftX=iv.findLeftEdge(b, bgColor, cuTaopD);
						leftRightRatio2=b.getWidth();
					}else {
						leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
						leftX=1;
					}
				}
				else if(imgF.contains("Child_Wyiqp_DdzService")||imgF.contains("Child_Dymj_DdzService")){
					//这里全部取整
					leftX=1;
					leftRightRatio2=b.getWidth();
				}else{
					
					leftX=iv.findLeftEdge(b, bgColor, cuTaopD);
					//右边坐标
					leftRightRatio2=iv.findRightEdge(b, bgColor, cuTaopD);
				}

				System.out.println("第二排："+leftX+","+leftRightRatio2+",cutW="+cutX+",top="+cuTaopD+",imgw="+cardArea.getWidth()+",ingh="+cardArea.getHeight());
				// A negative leftX or a right edge of 0 means no usable row was found.
				if(leftX>=0&&leftRightRatio2!=0){
				//有效坐标
				int zhi=leftRightRatio2-leftX;
				int zhk=(int)(bottomDelY*virH);
				// The span must exceed bottomDelY*virH; for example, leftX 10 and right edge 300
				// give 290, which is more than 30.
				if(zhi>zhk){
					// The right trim removes cutX - 2 columns; a right edge of 300 and cutX = 40
					// give 262.
					int cutRight=leftRightRatio2-cutX+2;
					if(cutRight>0) {
					int bottom=cuTaopD+(int)(upDelY*virH);
					Bitmap b1;
					// The untrimmed right edge is used for the listed names, or when trimming
					// would leave nothing, or when the edge lies within bottomDelY*virH of the
					// image's right side.
					if( imgF.equals("Child_TyDdzWx_DdzService") || imgF.contains("Child_Wyiqp_DdzService")|| 
							(   zhi-cutX+2<=0  || (cardArea.getWidth()-leftRightRatio2<=bottomDelY*virH) )      ){
						b1 = iv.cropRect(cardArea,
								leftX, cuTaopD,
								leftRightRatio2, bottom	);
					}else{

						b1 = iv.cropRect(cardArea,
								leftX, cuTaopD,
								cutRight, bottom	);
					}
					// The second row is joined to the right of the first row, and b1 is recycled
					// once it has been copied in.
					rightWithCutX1 = bt.concatHorizontal(rightWithCutX1, b1);
					rb.recycleBitmap(b1);
					}
				}

				}
			}
			
		}
		return rightWithCutX1;
	}


	public void processColumn(Mat croped,  String flag, Mat color1) {

		
		//裁剪右边不要的图像
		if(wsgCutX>0&&croped.cols()-wsgCutX>10) {

			boolean  reTag=true;
			if( imgF.contains("Child_Wl") && croped.cols()<virH*100) {
				reTag=false;
			}else 	if( imgF.contains("Child_Xdqp_Ddz") && croped.cols()>bottomDelY*10.0F*virH) {
				int xx=(int)(bottomDelY*virH);
				int widTemp=xx*(croped.cols()/xx);
				reTag=croped.cols()%widTemp<=8;
			}
			if(reTag) {

				Rect  rec = new Rect(0, 0, croped.cols()-wsgCutX, croped.rows());
				Mat myTemp= new Mat(croped, rec);
				Mat myTemp2 = new Mat(color1, rec);
				croped=myTemp;
				color1=myTemp2;
			}
		}else if( imgF.contains("Child_Wx_HlqmDdzService") && croped.cols()<minCropWidth && croped.cols()>(int)(bottomDelY*virH)+2) {
			Rect rec = new Rect(0, 0, (int)(bottomDelY*virH)+2, croped.rows());
			Mat myTemp= new Mat(croped, rec);
			Mat myTemp2 = new Mat(color1, rec);
			croped=myTemp;
			color1=myTemp2;
		}
		Bitmap  rightWithCutX0 = MatBitmapConverter.toBitmapRgb565(croped);
		// Used as topDelY in cropSecondRow; for example, cuTaop = 60 and virH = 1.5 give 97.
		int cutTop=(int)((cuTaop+5.0F)*virH);
		Bitmap  rightWithCutX = MatBitmapConverter.toBitmapRgb565(color1);
		double similarityT=0;
		// Images 10 pixels wide or narrower are neither compared nor queued, and the counters are
		// left as they were.
		if(rightWithCutX0.getWidth()>10) {
			if(flag.equals("left")) {
				
				if(leftImgSaved==null) {
					leftImgSEqual=0;
				}else {
					similarityT=bt.similarityExact(rightWithCutX0, leftImgSaved);
					// The first image has nothing to compare with, so similarityT stays 0 and no
					// second row is built for it.
					if(similarityT<likeBe) {
					leftImgSEqual=0;
				}else {
					//相同自加
					leftImgSEqual++;
				} 
				}
				//记录上次图像
				leftImgSaved=rightWithCutX0;
			}else if(flag.equals("right")){
				if(rightImgSaved==null) {
					rightImgRepeat=0;
				}else {
				similarityT=bt.similarityExact(rightWithCutX0, rightImgSaved);
				if(similarityT<likeBe) {
					rightImgRepeat=0;
				}else {
					rightImgRepeat++;
				}
				}
				
				rightImgSaved=rightWithCutX0;			
			}else if(flag.equals("pop")) {
				//弹窗图片，过滤重复检测
				if(popUpImgSaved==null) {
					popUpImgRepeat=0;
				}else {
					similarityT=bt.similarityExact(rightWithCutX0, popUpImgSaved);
					if(similarityT<likeBe) {
						popUpImgRepeat=0;
					}else {
						popUpImgRepeat++;
					}
				}
				popUpImgSaved=rightWithCutX0;
			}
			// A similarity between 0.8 and likeBe has already reset the counter to 0, so the queue
			// check fails; images are queued from the 3rd through the 18th consecutive match
			// (counts 2 to 17).
			if(similarityT>0.8) {
				//第二排
				Bitmap secondRow=cropSecondRow(rightWithCutX0, cutTop, 15131875,rightWithCutX,wsgCutX ,flag);
				if(secondRow!=null) {
				if(flag.equals("left")) {				

					if(leftImgSEqual<18&&leftImgSEqual>1) {
						qLeftCopy.offer(secondRow);
					}
				}else if(flag.equals("right")){
					if(rightImgRepeat<18&&rightImgRepeat>1) {
						qRightCopy.offer(secondRow);
					}
				}else if(flag.equals("pop")) {
					if(popUpImgRepeat<18&&popUpImgRepeat>1) {
						qPopTipCopy.offer(secondRow);
					}
					}
				}
			}
			// Only the mask bitmap is recycled here; rightWithCutX0 is kept as the saved image.
			rightWithCutX.recycle();
		}	
	}


	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts"+ "_" + Thread.currentThread().getId());

		try {

			while(isLand) {
			long t1=System.currentTimeMillis();
				// The size is checked again inside the lock. The frame stays at the head of the
				// queue until processFrame returns, and is then removed and recycled.
				Thread.sleep(35);
				if(mQueue.size()>0) {
					synchronized (mQueue) {
						if(mQueue.size()>0) {
							Bitmap b=mQueue.peek();
							try {
								processFrame(b,savedKSF,togZoomInY,togZoomInX,"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The frame is removed and recycled even if processFrame threw, so one
							// bad frame cannot block the queue.
							mQueue.poll();
							rb.recycleBitmap(b);
							b=null;
						}
					}
				

				}
			}
		}catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();

		}
	}
}
