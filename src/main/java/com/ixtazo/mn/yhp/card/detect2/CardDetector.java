/*
 * Runs a polling loop that takes screen-region bitmaps from three shared queues, masks them with
 * native HSV filters and finds card-area contours with OpenCV. Each contour either marks the
 * bottom-card area and calls the forwarder's activate, yields a cropped hand image, or drives a
 * width-based state machine that switches isHavesp between "Havesp" and "spcard". Hand crops must
 * pass a frame-stability check in onFrame before they are offered to BitmapQueues.selfQueue, which
 * OcrThread reads. cardheight and setLandscape(true) must be called before run; otherwise the
 * scaled thresholds stay 0 and the loop ends at once.
 */
package com.ixtazo.mn.yhp.card.detect2;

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
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**手牌与底牌区域检测线程*/
public class CardDetector implements Runnable{
	/**手牌区域队列*/
	private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
	/**切割后的手牌图片(发送给识别队列)*/
	private static Queue<Bitmap> frameQueue = BitmapQueues.selfQueue;
	/**底牌区域队列*/
	private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
	/**发牌比较队列*/
	private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
	/**
	 * Counts black-border scans in the current ready period; updateBlackBorder scans only while it
	 * is 0 and resets it whenever the service is not ready.
	 */
	protected int blackFrames = 0;
	private String TAG="手牌与底牌区域线程";//日志标签
	private Bitmap lastFrame=null;//比较相似度图片
	/**
	 * Reset on any change below siLevel, and in findCardRegions when the service is not ready or a
	 * Havesp frame has no contours; onFrame stops queueing once it reaches 8.
	 */
	private int sameFrameCount=0;//连续相似的帧数
	private String serviceName="";//服务名称
	private boolean isLandscape=false;//是否横屏
	private ImageComparator comparer =new ImageComparator();//比较图片相似度
	/**
	 * Lower and upper HSV bounds, passed in this order to the native filter; chosen by loadIds
	 * from the service name.
	 */
	private int[] sHsv =new int[6];//HSV阀值
	/**
	 * Scale factor for every pixel threshold and offset; it stays 0 until cardheight runs, which
	 * makes those thresholds and offsets 0.
	 */
	private double virH = 0;//基准缩放高度
	private double virW = 0;//基准缩放宽度
	private int CardWS = 0;//手牌宽度阀值
	private int CutW = 0;//手牌切割高度
	/**
	 * Only indices 4 and 5 are read here, as the minimum bottom-card width and height before
	 * scaling by virH.
	 */
	private float[] thresh = {0F,0F,0F,0F,0F,0F};//检测阀值
	private double siLevel=0.9999;//相似度阀值
	private int gameOver = 0;//是否结束游戏
	/**
	 * Holds "Havesp" or "spcard"; run passes it as the detection type for the bottom-card and
	 * Havesp queues, so it selects the branch findCardRegions takes.
	 */
	private String isHavesp = "Havesp";//当前检测模式
	private int top1 = 0;//手牌上边偏移
	private int right1 = 0;//手牌左右偏移
	/**
	 * Width of the last matched contour; a later Havesp contour wider than this by 30*virH sets
	 * SP_STA.
	 */
	private int spcardW_bak = 0;//上张手牌宽度
	/**
	 * While this is still 0 and the service is ready, a spcard frame forces the mode back to
	 * Havesp.
	 */
	private int jc_spW = 0;//检测发牌次数
	private boolean SP_STA = false;//发牌宽度是否增加
	private int judge_dipai = 0;//判断是否底牌
	private String last_str = "";//上次数据 比较是否与本次相同 如果不同再赋值
	private String now_str = "";//本次数据 比较是否与last_str相同 如果不同再赋值
	private int blacksize = 0;//是否检测黑边
	private int cutRight = 0;//右侧裁剪宽度
	/**
	 * Set by an empty Havesp mask or a contour narrower than half the mask; it must be set before
	 * width growth can set SP_STA.
	 */
	private boolean handtwo = false;//手牌区域是否变窄
		
	/**OpenCv识别类*/
	private CopencvUtil opencvUtil=new CopencvUtil();
	private BitmapEdgeScanner log=new BitmapEdgeScanner();
	private OcrResultForwarder child;

	/**初始化*/
	public CardDetector(Context context, Service pServer){
		child=new OcrResultForwarder(context, pServer);
		serviceName=ServiceStopper2.getContextSimpleName(context);//获取当前服务名称
		blacksize = UpdatePrefs.getOpenBlack(context);
		// Must follow the serviceName assignment, because loadIds picks thresholds by that name.
		loadIds();//初始化HSV值

	}

	/**
	 * Matches by substring and the first match wins; every other name gets the last set.
	 */
	public void loadIds() {
		if(serviceName.contains("Child_Laijj_")){
			sHsv=new int[]{0,0,170,180,30,255};
		}else if(serviceName.contains("Child_Wl_AsService")){
			sHsv=new int[]{0,0,230,180,20,255};
		}else{
			sHsv=new int[]{0,0,178,170,20,255};
		}
	}
	
	/**参数赋值，父级服务运行需要传入手机的分辨率参数*/
	public void cardheight(double valueO,double baseScreKeyLenX,int baseScreKeyLenY,int baseCardSize,float[] thresh,int YanH,int lefT,int RigHt){
		virW = baseScreKeyLenX;//基准缩放宽度
		virH = valueO;//同步手机基准缩放大小
		// Example: baseScreKeyLenY 600 and valueO 1.5 give a minimum hand width of 900 px.
		CardWS = (int) (baseScreKeyLenY*valueO);//系统加载手牌阀值
		CutW = baseCardSize;//手牌切割高度
		this.thresh = thresh;//设置手牌的阀值
		cutRight = YanH;//右侧裁剪宽度
		this.top1=lefT;//手牌上边偏移
		this.right1=RigHt;//手牌左右偏移
		System.out.println(TAG+",virH="+valueO+"，virW="+baseScreKeyLenX);
		// Shared with OcrThread, which divides by it when checking the length of recognized
		// strings.
		MyApp.scale = valueO;
	}

	/**检测手牌参数类型*/
	public void detect(Bitmap send, String CType) {
		System.currentTimeMillis();
		try {
			Mat newMat = MatBitmapConverter.toMat(send);//转成Mat
			if(blacksize==1)
				updateBlackBorder(newMat, CType);
			// The mask stays empty for any type other than the three handled, so it falls to the
			// else branch.
			Mat resMat = new Mat();

			if (CType.equals("spcard")) {//手牌检测
				opencvUtil.jniImageOutHsvCom(newMat.getNativeObjAddr(),resMat.getNativeObjAddr(),sHsv[0],sHsv[1],sHsv[2],sHsv[3],sHsv[4],sHsv[5],1,25000);
			}else
			if(CType.equals("Havesp")){//比较发排
				opencvUtil.jniImageOutHsvCom(newMat.getNativeObjAddr(),resMat.getNativeObjAddr(),sHsv[0],sHsv[1],sHsv[2],sHsv[3],sHsv[4],sHsv[5],2,20000);
			}else
			if (CType.equals("dipai")) {  //检测底牌
				if(serviceName.contains("Child_JjWx_DdzService"))
				{
					opencvUtil.jniImageHsvSp(newMat.getNativeObjAddr(),resMat.getNativeObjAddr());
				}else{
					opencvUtil.jniImageHsvSp(newMat.getNativeObjAddr(),resMat.getNativeObjAddr());
				}
			}

			// An empty mask in Havesp mode sets handtwo, so the next wider contour can count as
			// growth.
			if (resMat.cols() > 0 && resMat.rows() > 0) {//结果非空时查找子区域
				findCardRegions(resMat, send, CType);
			} else {
				if(CType.equals("Havesp"))
					handtwo=true;
			}

			newMat.release();
			resMat.release();
		} catch (Exception vex) {
			vex.printStackTrace();
		}
	}

	/**向手牌查找子体类型*/
	public void findCardRegions(Mat resMat,Bitmap send,String CType) {
		try {
			int CutOut = 300;//低于此面积将被忽略
			int retloop=0;//轮询次数
			// A service that is not ready clears the deal-tracking state and the stable-frame run,
			// so each ready period starts fresh.
			if(!child.isServiceReady()){
				jc_spW = 0;
				SP_STA = false;
				sameFrameCount=0;
			}

			System.currentTimeMillis();

			Mat newMat=new Mat();
			// Colour copy of the source; the hand crop is cut from this, while contours come from
			// the mask.
			Utils.bitmapToMat(send, newMat);

			//存放找到的图形
			List<MatOfPoint> receivedList = new ArrayList<MatOfPoint>();
			Mat receivedMat = new Mat();
			//寻找图形的边框形状和图形的层次关系，只需提取轮廓返回，对每一个轮廓点存储(CV_CHAIN_APPROX_SIMPLE)后并返回参数
			Imgproc.findContours(resMat, receivedList, receivedMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			if (receivedList.size() > 0) {
				retloop=0;//轮询次数
				Iterator<MatOfPoint> iterator = receivedList.iterator();
				while (iterator.hasNext()) {
					MatOfPoint array = iterator.next();
					retloop++;//轮询次数

					// m00 of the moments is the contour's enclosed area; contours of 300 or less
					// are skipped.
					double area = Imgproc.moments(array).m00;//轮廓面积
					if (area > CutOut) {
						Rect boundRect = Imgproc.boundingRect(receivedList.get(retloop-1));
						if (CType.equals("dipai")) {
							if(serviceName.contains("Child_JjWx_DdzService")){
								if(boundRect.width >= thresh[4]*virH && boundRect.width <= resMat.cols() && boundRect.height >= thresh[5]*virH && boundRect.height <= resMat.rows()) {
									judge_dipai++;
									child.activate();
								}
							}else{
								if(boundRect.width >= thresh[4]*virH && boundRect.width < resMat.cols() && boundRect.height >= thresh[5]*virH && boundRect.height <= resMat.rows()) {
									judge_dipai++;
									child.activate();
								}
							}
						}else if (CType.equals("spcard") && area > 3000 && boundRect.width > (resMat.cols()/2) && boundRect.width < resMat.cols()) {
							// Reached only for spcard contours over 3000 in area that span more
							// than half but not all of the mask width; this test adds the CardWS
							// minimum and a height over 50*virH.
							if (boundRect.width > CardWS && boundRect.width <= resMat.cols() && boundRect.height > (virH * 50) && boundRect.height <= resMat.rows()) {//判断手牌状态
								//注意手牌切割(手牌检测)
								int point_y = (int) (top1 * virH);
								// The int cast happens before doubling. Example: top1 10, right1 5
								// and virH 1.5 give point_y 15 and point_x 7*2 = 14.
								int point_x = (int) (right1 * virH) * 2;//需要服务手动提供手牌矩形  ×2
								Rect handRect = null;
								// With CutW set, the crop is inset by point_x on both sides and is
								// CutW*virH tall; otherwise only the left edge moves and the
								// height shrinks by point_y.
								if (CutW != 0)
									handRect = new Rect(boundRect.x+point_x, boundRect.y+point_y, boundRect.width - 2*point_x, (int)(CutW*virH));
								else
									handRect = new Rect(boundRect.x+point_x, boundRect.y+point_y, boundRect.width-point_x, boundRect.height-point_y);

								Mat handMat = new Mat(newMat, handRect);//切割图片
								trimAndCompare(handMat,resMat,CType);
								Log.e("手牌检测2","w1="+boundRect.width+",w2="+CardWS);
							}else{
								Log.e("手牌检测1","w1="+boundRect.width+",w2="+CardWS);
								// A contour too small to be a hand returns the mode to Havesp.
								isHavesp="Havesp";
							}

							if(child.isServiceReady() && jc_spW==0){
								isHavesp="Havesp";
							}
							spcardW_bak = boundRect.width;
						}else if(CType.equals("Havesp")) {
							jc_spW++;

							// With a ready service the switch to spcard needs three steps in
							// order: a narrow contour, then growth over the previous width by more
							// than 30*virH, then a width above CardWS. Example: virH 1.5 and
							// previous width 400 make 460 pass the 445 limit.
							if(child.isServiceReady()){
								if(boundRect.width < resMat.cols()/2) {
									handtwo=true;
								}

								if(handtwo && boundRect.width>(spcardW_bak+virH*30))
									SP_STA=true;

								if(SP_STA && boundRect.width > (CardWS)){
									isHavesp="spcard";
									SP_STA=false;
									handtwo=false;
								}

							}else{
								// Without a ready service the first Havesp contour switches to
								// spcard.
								isHavesp="spcard";
								SP_STA=false;
							}
							spcardW_bak = boundRect.width;
						}
					}
				}
			}else{
				// No contours clears the previous width, so the next visible hand counts as growth
				// from 0.
				if(CType.equals("Havesp")){
					spcardW_bak = 0;
					sameFrameCount=0;
				}
			}

			if(CType.equals("Havesp") || CType.equals("spcard")){
				now_str="Check_SP："
						+",Ishavesp="+isHavesp
						+"，SP_STA="+child.isServiceReady()
						+"，spcardW_bak="+spcardW_bak
						+",gameover="+gameOver
						+"，jc_spW="+jc_spW
						+"\n";
				// The status line is stored only when it differs from the last one.
				if(!now_str.equals(last_str)){
					last_str = now_str;
				}
			}

			receivedMat.release();
			newMat.release();
		} catch (Exception vex) {
			vex.printStackTrace();
		}
	}

	public void updateBlackBorder(Mat mat, String ctype) {
		if (child.isServiceReady()) {
			// "spcard" and "Havesp" both contain "sp" but "dipai" does not; the four values found
			// are written to MyApp.valuesX once per ready period.
			if (ctype.contains("sp")&& blackFrames == 0) {
				int[] array = { 0, 0, 0, 0 };
				Mat outMat = new Mat();
				opencvUtil.jniImageBlack(mat.getNativeObjAddr(), outMat.getNativeObjAddr(),array);
				MyApp.valuesX=array;
				blackFrames += 1;
			}
		}else {
			blackFrames = 0;
		}
	}

	public void trimAndCompare(Mat handMat,Mat maskMat,String cutype){
		try {
			Mat newMat = null;
			Mat newMat2 = null;

			if(cutRight>0){
				// Trims cutRight*virH pixels from the right, applying the same rect to the hand
				// crop and the mask.
				Rect srcRect2 = new Rect(0, 0, handMat.cols()-(int) (cutRight*virH), handMat.rows());
				newMat = new Mat(handMat, srcRect2);
				newMat2 = new Mat(maskMat, srcRect2);
			}else{
				newMat =handMat;
				newMat2 =maskMat;
			}

			// The colour crop is what may be queued; the mask bitmap is only used for the
			// similarity check.
			onFrame(MatBitmapConverter.toBitmapRgb565(newMat), MatBitmapConverter.toBitmapRgb565(newMat2));
		} catch (Exception vex) {
			vex.printStackTrace();
		}
	}

	public void setLandscape(boolean status) {
		isLandscape=status;
		Log.e(TAG,"isLandscape="+status);
	}


	public void onFrame(Bitmap sample2, Bitmap sample) {
		double d1 = 0;
		if (sample != null) {
			try {
				// The first mask only seeds lastFrame; d1 stays 0, so nothing is queued for it.
				if(lastFrame==null){
					lastFrame=sample;
					sameFrameCount=0;
				}else{
					d1 = comparer.similarityExact(sample,lastFrame);
					lastFrame=sample;

					if(d1<siLevel){
						sameFrameCount=0;
					}else{
						sameFrameCount++;
					}
				}

				// Queues only when the mask is over 0.9 similar to the last one, the run is under
				// 8 and the crop is wider than CardWS-80*virH. Example: identical masks give runs
				// 1 to 7 that queue, then stop at 8 until a change.
				if(d1>0.9 && sameFrameCount<8
						&& sample2.getWidth() > (CardWS-virH*80)){
					// With more than 10 crops waiting and the picture still, the queue is emptied
					// instead of adding this crop.
					if(frameQueue.size()>10 && sameFrameCount>1){//队列积存超过10张且画面未变化时清空
						frameQueue.clear();
						Log.e("","已清除,"+sameFrameCount);
					} else{
						frameQueue.offer(sample2);
						Log.e("","已添加");
					}
				}

			} catch (Exception vex) {
				vex.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
		// Setting isLandscape to false ends the loop after the current pass.
		while (isLandscape) {
			try {
				System.currentTimeMillis();
				Thread.sleep(35);

				if(spCardQueue.size() > 0){//手牌
					synchronized(spCardQueue){
						if(spCardQueue.size() > 0){
							// Peek then poll keeps the bitmap in the queue while it is processed
							// under the queue lock; it is recycled afterwards.
							Bitmap b = spCardQueue.peek();
							detect(b,"spcard");//手牌类型
							spCardQueue.poll();
							child.recycleBitmap(b);
						}
					}
				}

				if(dipaiQueue.size() > 0){
					synchronized(dipaiQueue){
						if(dipaiQueue.size() > 0){
							Bitmap b = dipaiQueue.peek();
							detect(b,"dipai");//底牌
							// The same bottom-area bitmap is checked as dipai and then in the
							// current mode before it is removed.
							detect(b, isHavesp);
							dipaiQueue.poll();
							child.recycleBitmap(b);
						}
					}
				}

				if(havespQueue.size() > 0 ){ //检查队列中是否存在图片
					synchronized(havespQueue){//发排区域
						if(havespQueue.size() > 0){
							Bitmap b = havespQueue.peek();
							detect(b, isHavesp);//发排
							havespQueue.poll();
							child.recycleBitmap(b);
						}
					}
				}
			} catch (Exception vex) {
				// Exceptions end only the current pass; the loop keeps running.
				System.out.println("ReadThread："+vex);
				vex.printStackTrace();
			}
		}

	}
	
	
}
