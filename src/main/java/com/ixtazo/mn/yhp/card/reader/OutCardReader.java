/*
 * Runs a polling thread that takes screenshots of the played-card area from a shared queue, crops
 * away black borders and a ratio region, turns each one into a binary mask through a native HSV
 * threshold, and scans the mask's external contours. Contours that are large enough are sorted by
 * centroid X into a left, right or pop region. Each region is compared with the last changed image
 * for the same side. After it has stayed nearly identical for a few frames, a composite of its
 * first row plus an optional second row is offered to that side's output queue. setParams must run
 * before frames arrive, because most size limits are multiplied by virH, and setLandscape(true)
 * must be called before run, or the loop ends at once.
 */
package com.ixtazo.mn.yhp.card.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class OutCardReader implements Runnable{


	// 待检测的出牌区域截图
	private static Queue<Bitmap>			outQueue			= BitmapQueues.outFrameQueue;
	// 左侧出牌结果
	private static Queue<Bitmap>			leftQueue			= BitmapQueues.leftQueue;
	// 右侧出牌结果
	private static Queue<Bitmap>			rightQueue			= BitmapQueues.rightQueue;
	// 弹出牌结果
	private static Queue<Bitmap>			popQueue			= BitmapQueues.popQueue;
	/**
	 * Crop bounds for the black border: index 0 is the left x and index 3 the right x passed to
	 * cropRect; after setLandscape this refers to the same array as MyApp.valuesX.
	 */
	protected  int[]  black_area=new int[4];

	private String logTag = "截取出牌区域线程";
	// 当前游戏名
	private String gameName = "";
	// 是否是横屏状态
	private boolean isLandscape = false;
	
	/**
	 * Used both for frame-to-frame similarity and for joining the two card rows side by side.
	 */
	private ImageComparator matcher = new ImageComparator();
	/**
	 * Seven threshold values passed in order to jniImageOutHsvCom; replaced by setParams.
	 */
	private int[] hsvRange = new int[7];
	private double virW=0;
	private double virH=0;
	private float Xs=0;
	private float Xz=0;
	private float QY0=0;
	
	private float Xk=0;
	private float Xxk=0;
	private float bc=0;
	private float k_bc=0;
	private double minRectWidth=0;
	private double minRectHeight=0;
	private double maxRectHeight=0;
	private float secondRowY=0;
	// 判断画面静止的相似度阈值
	private double CHECK_hvk0=0.9999;
	private int turnCol=15131875;
	private int CUT_PY=0;
	/**
	 * Multiplied by virH, this gives the x inset applied to every accepted card rectangle in
	 * detectCards.
	 */
	private int QY_SY=1;//裁剪区域偏移
	/**
	 * For each side, the last image that differed from its predecessor and how many later frames
	 * matched it; processOutCard offers a result only while the count is 2 to 19.
	 */
	private Bitmap lastLeftBit=null;
	private int leftStaticCount=0;
	private Bitmap lastRightBit=null;
	private int rightStaticCount=0;
	private Bitmap lastPopBit=null;
	private int popStaticCount=0;
	private  boolean prcur=false;
	/**
	 * Top inset in virH units, applied to every accepted card rectangle.
	 */
	private int KCUT_PY=0;
	private  int  screen_state=0;
	private  CopencvUtil cvUtil;
	private BitmapEdgeScanner cutter;
	private ServiceBridge frameSaver;
	
	/**
	 * Reads the black-border setting and the context name once; gameName then selects per-game
	 * branches everywhere in this class.
	 */
	public OutCardReader(Context con,Service s){
		screen_state=UpdatePrefs.getOpenBlack(con);	
		cvUtil = new CopencvUtil();
		gameName = ServiceStopper2.getContextSimpleName(con);
		cutter = new BitmapEdgeScanner();
		frameSaver = new ServiceBridge(con, s);	
	}
	
	// 截取第一排出牌，并在第二排找到有效区域时横向拼接
	private Bitmap compositBitmap(Bitmap src, int P_HSV, int turn_col,
			Bitmap dest, int juli,String card_js) {
		
		// The first row is the top k_bc*virH pixels of src, minus its two rightmost columns; for
		// example, with virH 2 and k_bc 60 it is 120 rows high. dest is the mask bitmap in which
		// the second row's edges are searched.
		Bitmap compoBit = cutter.cropRect(src,0,0,src.getWidth()-2, (int)(k_bc * virH));
		// A second row is looked for only when src is taller than P_HSV and wider than six card
		// widths (bc*virH*6).
		if(compoBit!=null)
		if (src.getHeight() > P_HSV && src.getWidth()  > (bc * virH * 6.0)) {
			// right stays 0 when no edge search runs, and that value later means no second row; SK
			// is the y of the second row.
			int left = 1,right = 0,SK=(int) (secondRowY * virH);
			if (gameName.contains("Child_Wl") || gameName.contains("Child_Jxqp")|| gameName.contains("Child_Xymj")) {
				 right=cutter.findRightEdge(dest,turn_col,SK);
			} else if(gameName.contains("Child_Xlsxmj_")){
				// For the "right" side in this branch, only the left edge is searched and the row
				// runs to the full width of dest.
				if(!card_js.equals("right")){
					 right=cutter.findRightEdge(dest,turn_col,SK);
				}else {
					 left=cutter.findLeftEdge(dest,turn_col,SK);
					 right=dest.getWidth();
				}
			}else if (gameName.contains("Child_Hggame") || gameName.contains("Child_Zhongzhi_") || gameName.contains("Child_TyDdzWx_")
					 || gameName.contains("Child_Kele_") || gameName.contains("Child_JjWx_DdzService")) {
				 right=cutter.findRightEdge(dest,turn_col,SK);
			} else if (gameName.contains("Child_GgDdzWx_") ){
				if(!card_js.equals("right")){
					 right=cutter.findRightEdge(dest,turn_col,SK);
				}else {
					 left=cutter.findLeftEdge(dest,turn_col,SK);
					 right=dest.getWidth();
				}
			}else {
				  left=cutter.findLeftEdge(dest,turn_col,SK);
				  right=cutter.findRightEdge(dest,turn_col,SK);
			}
			
			System.out.println("第二排："+left+","+right+",cutW="+juli+",top="+SK+",imgw="+src.getWidth()+",ingh="+src.getHeight());
			// The second row is appended only with a non-negative left, a found right edge, and a
			// span wider than one card width bc*virH.
			if(left>=0)
			if (right != 0) {
				int yx = right - left;
				if (yx > (int)(bc * virH)) 
				{
					// Pulls the right edge in by juli minus 2; for example, right 500 and juli 20
					// give 482.
					int cutRight = right-juli + 2;
					if(cutRight>0){
						int bottom = SK + (int) (k_bc * virH);
						// The shortened edge is used only if the trimmed span stays positive and
						// more than one card width of src lies right of the found edge.
						if(!gameName.equals("Child_TyDdzWx_DdzService")&&yx-juli + 2>0 &&src.getWidth()-right>(bc * virH)){
							right=cutRight;
						}
						   
						Bitmap secondRow=cutter.cropRect(src, left, SK, right, bottom);
						Bitmap composBitmap = matcher.concatHorizontal(compoBit,secondRow);// 横向拼接两张图
						// secondRow is recycled here, so the result must not keep a reference to it.
						frameSaver.recycleBitmap(secondRow);
						compoBit=composBitmap;
					}
				}
			}
		}

		// Returns the first-row crop alone when no second row qualifies, and null when the first
		// crop failed.
		return compoBit;
	}

	/**
	 * Parameter names differ from the fields they fill (x0 goes to Xs, y0 to Xz, KPX to QY0).
	 * Values are in virH units, and the three rectangle limits are converted to pixels here; for
	 * example, vrH 1.5 and minW 40 give minRectWidth 60.
	 */
	public void setParams(double vrH, double vrW,float x0,float y0,float KPX,float kgx,float outkhwx,float kcutw,float kcutw2,float Rcutw,int[] qed,int juli,int minW,int minY,int maxY,int insetY) {
		virH=vrH;
		virW=vrW;
		Xs=x0;
		Xz=y0;
		QY0=KPX;
		k_bc=kgx;
		bc=outkhwx;
		Xk=kcutw;
		Xxk=kcutw2;
		secondRowY=Rcutw;
		hsvRange = qed;
		CUT_PY=juli;
		minRectWidth=minW*vrH;
		minRectHeight=minY*vrH;
		maxRectHeight=maxY*vrH;
		KCUT_PY=insetY;
		System.out.println("ThsgReadT_pdks="+"virH="+vrH);
	}

	/***
	 * 处理一帧
	 */
	public void processOutFrame(Bitmap dminiBitmap, float y0,float vw,float x0,String scan) {
		long time_1 = System.currentTimeMillis();
		// 1.裁掉黑边
		if(screen_state==1&&(black_area[0]>0||MyApp.valuesX[2]>0)){ 
			dminiBitmap = cutter.cropRect(dminiBitmap,black_area[0],0, black_area[3],dminiBitmap.getHeight());
		}
		dminiBitmap = cutter.cropByRatio(dminiBitmap, x0, y0, vw, 0.0F);
		Mat ycbcr = MatBitmapConverter.toMat(dminiBitmap);
		// 3.转换图片到目标色彩空间HSV
		Mat hsv = new Mat();
		// Only the "out" scan builds a mask; for any other value hsv stays empty and the else
		// branch below runs. Names containing Child_Jj use the seven-argument overload, and the
		// others pass an extra 1400.
		if(scan.equals("out")){
			if(gameName.contains("Child_Jj")){
				cvUtil.jniImageOutHsvCom(ycbcr.getNativeObjAddr(), hsv.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6] );//jj
			}else{
				cvUtil.jniImageOutHsvCom(ycbcr.getNativeObjAddr(), hsv.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6],1400);
			}
		}
		// With an empty mask, all three sides are signalled through frameSaver and their
		// still-counts restart from zero.
		if (hsv.cols() > 0 && hsv.rows() > 0) {// 考虑到溢出 即任何边的大小为 0
			detectCards(hsv, dminiBitmap,scan);
		} else {
			// 左出
			frameSaver.sendMessage("left");
			// 右出
			frameSaver.sendMessage("right");
			// 弹处
			frameSaver.sendMessage("pop");
			leftStaticCount=0;
			rightStaticCount=0;
			popStaticCount=0;
		}

		dminiBitmap.recycle();
		ycbcr.release();
	}

	/** 检测出牌区域的轮廓，按中心位置分为左、右、弹出三类 */
	public void detectCards(Mat matx_hsv, Bitmap dPic,String scan) {
		// Exceptions are caught here, so a failure on one frame does not reach processOutFrame.
		try {
		// 3.获得二值化图像
		Mat hsv = matx_hsv;
		long time_1 = System.currentTimeMillis();
		Mat bindPic1 = new Mat();
		// bindPic1 is the colour image the same size as the mask, so one rectangle cuts matching
		// regions from both.
		Utils.bitmapToMat(dPic, bindPic1);// 注意dPic不能为null
		// 开始检测
		List<MatOfPoint> contours = new ArrayList<>();
		Mat hierachy = new Mat();
		// 检测外轮廓
		Imgproc.findContours(hsv, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		if (contours.size() > 0) {
			int contourIndex=0;
			for (MatOfPoint matOfPoint : contours) {
				contourIndex++;
				Moments moments = Imgproc.moments(matOfPoint);
				// Contours with area 1300 px or less are skipped; this limit is not scaled by
				// virH. The centroid X is m10/m00.
				if (moments.m00 > 1300) {
					// 轮廓中心的X坐标
					int centroidX=(int)(moments.m10 / moments.m00);
					// contourIndex - 1 is the index of the current loop element, so this is the same
					// contour as matOfPoint.
					MatOfPoint matOfPoint1 =contours.get(contourIndex-1);
					Rect rect = Imgproc.boundingRect(matOfPoint1);
					// A box must be wider than 50 and taller than 65 virH units, then fit either
					// the configured height window (samex_y) or exceed the Xk by Xxk minimum
					// (samex_k).
					if (scan.equals("out") && rect.width > virH * 50.0 && rect.height > virH * 65.0) {
						boolean samex_y = rect.width > minRectWidth && rect.height > minRectHeight && rect.height < maxRectHeight;
						boolean samex_k = rect.width > Xk * virH && rect.height > Xxk * virH;
						Log.e("wq=" + samex_y, "tq=" + samex_k);
						if (samex_y || samex_k) {
							int insetY = (int) (KCUT_PY * virH);
							int insetX = (int) (QY_SY * virH);
							// Moves the origin by the insets and shrinks width and height by the
							// same amounts, so the right and bottom edges stay put; for example, x
							// 100, width 80 and insetX 2 give x 102, width 78, right edge still
							// 180.
							Rect cutRect = new Rect(rect.x + insetX, rect.y + insetY, rect.width - insetX, rect.height - insetY);
							Mat tmpMatx0 = new Mat(bindPic1, cutRect);
							Mat tmpPic = new Mat(hsv, cutRect);
							// Splits by contour centre. For hsv.cols() of 1080, right is above 600
							// and left below 450. Centres in between go to pop only when prcur is
							// set.
							if (centroidX > hsv.cols() / 1.8) {
								processOutCard(tmpMatx0, "right", tmpPic);
							} else if (centroidX < hsv.cols() / 2.4) {
								processOutCard(tmpMatx0, "left", tmpPic);
							} else if (prcur) {
								processOutCard(tmpMatx0, "pop", tmpPic);
							}
							tmpMatx0.release();
						}
					}
				}
			}
		}
		
		// 释放资源
		bindPic1.release();
		hierachy.release();
		hsv.release();
		// dPic is recycled through frameSaver here once the contours are handled.
		frameSaver.recycleBitmap(dPic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 判断一侧出牌是否静止，静止后拼接出牌图并放入对应队列 */
	public void processOutCard(Mat outMat, String side, Mat outHsv) {
		// The right-side trim of CUT_PY pixels runs only when CUT_PY is positive and more than 10
		// columns would remain.
		if (CUT_PY > 0 && outMat.cols() - CUT_PY > 10) {
			boolean cut;
			// For names containing Child_Wl, regions narrower than 100 virH units are left
			// untrimmed.
			if (gameName.contains("Child_Wl") && outMat.cols() < virH * 100.0) {
				cut = false;
			} else if (gameName.contains("Child_Xdqp_Ddz") && outMat.cols() > bc * 10.0F * virH) {
				// The trim runs only when the width is within 8 px of a whole number of card
				// widths; for example, with cardW 40, 405 columns give 405 % 400 = 5 and are
				// trimmed, while 410 give 10 and are not.
				int cardW = (int) (bc * virH);
				int fullW = cardW * (outMat.cols() / cardW);
				cut = outMat.cols() % fullW <= 8;
			} else {
				cut = true;
			}
			if (cut) {
				Rect rect = new Rect(0, 0, outMat.cols() - CUT_PY, outMat.rows());
				// The colour and mask Mats are cut with the same rectangle, so they stay aligned.
				Mat cutMat = new Mat(outMat, rect);
				outHsv = new Mat(outHsv, rect);
				outMat = cutMat;
			}
		}
		Bitmap outBit = MatBitmapConverter.toBitmapArgb8888(outMat);
		Bitmap hsvBit = MatBitmapConverter.toBitmapArgb8888(outHsv);
		double similar = 0.0;
		// Regions 10 px wide or narrower are ignored entirely.
		if (outBit.getWidth() > 10) {
			if (side.equals("left")) {
				if (lastLeftBit != null) {
					// The stored image is replaced only when the frame differs (similarity below
					// CHECK_hvk0); otherwise the count rises. A side's first frame leaves similar
					// at 0, so nothing is queued for it.
					similar = matcher.similarityExact(outBit, lastLeftBit);
					if (similar < CHECK_hvk0) {
						lastLeftBit = outBit;
						leftStaticCount = 0;
					} else {
						leftStaticCount++;
					}
				} else {
					lastLeftBit = outBit;
					leftStaticCount = 0;
				}
			} else if (side.equals("right")) {
				if (lastRightBit != null) {
					similar = matcher.similarityExact(outBit, lastRightBit);
					if (similar < CHECK_hvk0) {
						lastRightBit = outBit;
						rightStaticCount = 0;
					} else {
						rightStaticCount++;
					}
				} else {
					lastRightBit = outBit;
					rightStaticCount = 0;
				}
			} else if (side.equals("pop")) {
				if (lastPopBit != null) {
					similar = matcher.similarityExact(outBit, lastPopBit);
					if (similar < CHECK_hvk0) {
						lastPopBit = outBit;
						popStaticCount = 0;
					} else {
						popStaticCount++;
					}
				} else {
					lastPopBit = outBit;
					popStaticCount = 0;
				}
			}
			// A changed frame resets its count to 0, so in practice a composite is queued only for
			// frames at or above CHECK_hvk0.
			if (similar > 0.8) {
				Bitmap compoBit = compositBitmap(outBit, (int) ((Xxk + 5.0F) * virH), 15131875, hsvBit, CUT_PY, side);
				if (compoBit != null) {
					if (side.equals("left")) {
						// The third identical frame brings the count to 2, so one still region is
						// offered at most 18 times (counts 2 to 19).
						if (leftStaticCount < 20 && leftStaticCount > 1) {
							leftQueue.offer(compoBit);
						}
					} else if (side.equals("right")) {
						if (rightStaticCount < 20 && rightStaticCount > 1) {
							rightQueue.offer(compoBit);
						}
					} else if (side.equals("pop") && popStaticCount < 20 && popStaticCount > 1) {
						popQueue.offer(compoBit);
					}
				}
			}
			// Only hsvBit is recycled, because outBit may now be held as the side's last image.
			hsvBit.recycle();
		}
	}

	/**
	 * black_area now shares the MyApp.valuesX array.
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		black_area=MyApp.valuesX;
		Log.e(logTag, "isLandscape="+isLandscape+",black_area="+black_area[0]);

	}

	@Override
	public void run() {
		// isLandscape is checked on each pass; the loop wakes every 35 ms.
		Thread.currentThread().setName("ReadOuts_"
				+ Thread.currentThread().getId());
		// An exception from processOutFrame is printed and the frame still removed; any other
		// exception ends this thread.
		try {
			while (isLandscape) {
				long statime = System.currentTimeMillis();
				long time = 35;
				Thread.sleep(time);
				if (outQueue.size() > 0) {
					synchronized (outQueue) {
						if (outQueue.size() > 0) {

							// The frame is peeked, processed and only then polled, so it stays at
							// the head of the queue while outQueue is locked; the size is checked
							// again inside the lock.
							Bitmap bitmap = outQueue.peek();
							try {
								// Argument order maps Xz to y0, QY0 to vw and Xs to x0.
								processOutFrame(bitmap,Xz,QY0,Xs,"out");
							} catch (Exception e) {
								e.printStackTrace();
							}
							outQueue.poll();

							frameSaver.recycleBitmap(bitmap);
						}

					}
				}
				
			}

		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}

	
}
