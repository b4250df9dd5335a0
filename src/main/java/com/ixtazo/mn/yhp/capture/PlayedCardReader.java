/*
 * Runs a background loop that takes captured screen frames from a shared queue, cuts out the
 * configured play area, and offers trimmed images for three regions, labelled left, right and pop,
 * to separate output queues. applyConfig must run first, because it sets the scale, HSV parameters
 * and area sizes that every later step reads, and loadTemplates depends on it. Each frame goes
 * from run to processFrame (crop, colour mask, split into regions), then to detectCardRegions
 * (contours big enough to be a card block), then to compareAndQueue (per-region change tracking),
 * then to detectSingleRowPlay and cropSecondRow (trim the block and join its rows). The last image
 * and a repeat counter for each region persist across frames and decide when a result is offered.
 */
package com.ixtazo.mn.yhp.capture;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 *  提取可能出牌区域图片后台线程
 */
public class PlayedCardReader implements Runnable {

	/**
	 * Shared static queues: outFrames is the input this thread drains, and the other three receive
	 * results from compareAndQueue.
	 */
	private static Queue<Bitmap> outFrames = BitmapQueues.outFrameQueue;//捕获的手机屏幕前景图
	private static Queue<Bitmap> leftFrames = BitmapQueues.leftQueue;//捕获的手机屏幕左边玩家前景图
	private static Queue<Bitmap> rightFrames = BitmapQueues.rightQueue;//捕获的手机屏幕右边玩家前景图
	private static Queue<Bitmap> popFrames = BitmapQueues.popQueue;//捕获的手机屏幕自己前景图
	
	/**
	 * Index 0 acts as the x offset and index 3 as the horizontal bound for the extra crop in
	 * processFrame.
	 */
	protected int[] cropBounds=new int[4];
	private String logTag = "截取出牌区域线程";
	private String gameName = "";
	private boolean isLandscape = false;// 是否是横屏
	private ImageComparator frameHelper =new ImageComparator();//比较相似度
	
	private Context context;
	private CardBean layoutConfig = new  CardBean();//配置信息
	private double scale=0;
	private float regionX=0,regionY=0,regionWidth = 0,regionHeight=0,minWidth = 0,minHeight = 0, tileWidth = 0,baseHeight = 0,
	rowOffset=0;
	private int scaledHeight = 0,scaledOffset = 0, mbGap = 0;
	private float clyt = 0;//第二排出牌在y方向上的位置
	/**
	 * A region counts as unchanged when its similarity to the stored image is at or above this
	 * value.
	 */
	private double similarityThreshold=0.9999;//相似度阀值
	private int hsvParams[];//hsv参数
	private int bgColor = 0xe6e4e3;//背景色
	private GameServiceBridge resultSender;
	private int rightMargin=0;
	/**
	 * Last changed image per region and how many consecutive frames have matched it: lLeftFrame
	 * and noCount serve left, lRightFrame and notCount serve right, lPopFrame and notPopCount
	 * serve pop.
	 */
	private Bitmap lLeftFrame=null;
	private int noCount=0;
	private Bitmap lRightFrame=null;
	private int notCount=0;
	private Bitmap lPopFrame=null;
	private int notPopCount=0;
	private boolean isStrict=false;
	private BitmapEdgeScanner bitmapOps;
	private CopencvUtil opencvHelper;
	/**
	 * The value 1 enables the extra vertical-band crop in processFrame.
	 */
	private int leftRightScreen=0;
	
	/**
	 * Scaled templates filled by loadTemplates and searched by detectSingleRowPlay; they stay
	 * empty when loadTemplates skips its branch.
	 */
	private Mat loadMat = new Mat();//需要小的图片，加载到内存里，等后面读取
	private Mat loadMat2 = new Mat();
	
	public PlayedCardReader(Context context,Service service) {
		this.context = context;
		leftRightScreen = UpdatePrefs.getOpenBlack(context);
		opencvHelper = new CopencvUtil();
		gameName = ServiceStopper2.getContextSimpleName(context);
		bitmapOps = new BitmapEdgeScanner();
		resultSender = new GameServiceBridge(context,service);
		// The background colour set here is later passed to cropSecondRow as its gap2 edge-search
		// value.
		if(gameName.equals("Child_TtDdzService")) {
			bgColor = 0xebebeb;//背景色
		}
	}
	
	/**
	 * 截取第二排图片合并，向左右对比，去掉图片边缘空余
	 * @param boutsBitmap
	 * @param gap
	 * @param gap2
	 * @param colorBitmap
	 * @param mbHeight2  右侧需要裁掉的宽度
	 * @param xy
	 */
	private Bitmap cropSecondRow(Bitmap boutsBitmap, int gap, int gap2, Bitmap colorBitmap,int mbHeight2,String xy) {
		// The strip is treated as a single row when it is no taller than gap or no wider than six
		// scaled card widths; only otherwise is a second row searched for.
		boolean hasTwoRow=false;
		hasTwoRow=boutsBitmap.getHeight()<=gap||boutsBitmap.getWidth()<=(tileWidth*scale*6);
		// The first row is kept as the band from the top down to scaledHeight, 2 pixels short of
		// the right edge; any later row is appended to its right.
		Bitmap tempOutBitmap=bitmapOps.cropRect(boutsBitmap,0,0,boutsBitmap.getWidth()-2, scaledHeight);
		try {
			if(tempOutBitmap!=null) {
				if(!hasTwoRow) {
					int y=(int) (clyt*scale);//获取第二排牌的位置
					int left=bitmapOps.findLeftEdge(colorBitmap, gap2,y);
					int right=bitmapOps.findRightEdge(colorBitmap, gap2, y);
					if(gameName.contains("Child_HlmjDdzSir")) {
						left=1;
					}
					System.out.println(xy+"-第二排："+left+","+right+","+y+",imgw="+boutsBitmap.getWidth()+",ingh="+boutsBitmap.getHeight()+",h="+scaledHeight);
					if(left>=0&&right!=0&&(right-left)>(int)(tileWidth*scale)) {
						// Trim the right edge by mbHeight2 minus 2, falling back to 2 pixels when
						// that would cross left; left 10, right 300 and mbHeight2 40 give right
						// 262.
						if((right-mbHeight2+2-left)<0) {
							right=right-2;
						}else {
							right=right-mbHeight2+2;
						}
						// The second row is skipped unless the strip extends below y plus
						// scaledHeight.
						int afterCutHeight=boutsBitmap.getHeight()-(scaledHeight+y);
						if((right-left)>0&&afterCutHeight>0) {
							Bitmap tempOutBitmap2=bitmapOps.cropRect(boutsBitmap,left,y,right, scaledHeight+y);
							tempOutBitmap=frameHelper.concatHorizontal(tempOutBitmap, tempOutBitmap2);
							resultSender.recycleBitmap(tempOutBitmap2);
						}
					}
					
				}else if(scaledOffset>1) {
					// Single-row case: append the band from 3 scaled pixels above scaledHeight
					// down to scaledHeight plus scaledOffset.
					Bitmap tempOutBitmap2=bitmapOps.cropRect(boutsBitmap,0,scaledHeight-(int)(scale*3), boutsBitmap.getWidth(), scaledHeight+scaledOffset);
					tempOutBitmap=frameHelper.concatHorizontal(tempOutBitmap, tempOutBitmap2);
					resultSender.recycleBitmap(tempOutBitmap2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempOutBitmap;
	}
	/*
	 * 判断几排
	 */
	public Bitmap detectSingleRowPlay(String xy,Mat dstT,boolean isSame) {
		// mbGap is stored unscaled, so it is scaled here; with scale 1.5 and mbGap 20 the cut
		// starts 30 pixels below the match.
		int top1 = (int) (mbGap*scale);
		int outW = dstT.cols();
		int outH = dstT.rows();
		Bitmap boutMap=null;
		if(gameName.contains("Child_HlmjDdzSir")) {
			// Only names containing this text use template matching; every other game gets null
			// here, so compareAndQueue queues nothing.
			List<Point> orList=TemplateMatcher.findSingleMatch(loadMat, dstT, 20, xy, 0.9);
			if(orList.size()>0) {
				int y1=(int) orList.get(0).y;
				if(y1>0) {
					Log.e(xy+"-单排出牌检测顶坐标", "y1="+y1+",y2=0");
					// When the second template also matches, the top moves to clyt*scale above
					// that match, less 3*scale, so that both rows are kept.
					if(isSame) {//需要检测多排出牌
						List<Point> havelist=TemplateMatcher.findSingleMatch(loadMat2, dstT, 20, xy+"_2", 0.9);
						if(havelist.size()>0&&havelist.get(0).y > 0) {//需要检测多排出牌
							y1=(int)(havelist.get(0).y-clyt*scale+scale*3);
							Log.e(xy+"-多排出牌检测", "y1="+orList.get(0).y+",y2="+havelist.get(0).y);
						}
					}
					int h=outH-y1;
					Log.e("出牌检测", "y="+y1+",x=0,w="+outW+",h="+h+",imgw="+dstT.cols()+",h="+dstT.rows());
					// Keep from y1 plus top1 to the bottom: outH 400, y1 100 and top1 20 give y
					// 120 and height 280.
					Rect rect = new Rect(0,y1+top1,outW,h-top1);
					Mat outMat=new Mat(dstT,rect);
					boutMap=MatBitmapConverter.toBitmapRgb565(outMat);
					outMat.release();
				}
			}else {
				Log.e("出牌检测顶坐标","异常，没有匹配点,");
			}
		}
		return boutMap;
	}
	
	protected void loadTemplates(){
		// Needs scale from applyConfig; each template is resized by it, so a 100x40 asset at scale
		// 1.5 becomes 150x60.
		if(	scale>0&&gameName.contains("Child_HlmjDdzSi")) {
			Bitmap loadBitmap = TemplateMatcher.loadAssetBitmap("hl/hl_cp_mb_1.png", context);//马甲出牌时被遮挡图片
			Utils.bitmapToMat(loadBitmap, loadMat);
			int dstWidth1  = (int)(loadBitmap.getWidth() * scale);
			int dstHeight1 = (int)(loadBitmap.getHeight() * scale);
			Size dsize = new Size(dstWidth1, dstHeight1);
			Imgproc.resize(loadMat,loadMat,dsize);
			Bitmap loadBitmap2 = TemplateMatcher.loadAssetBitmap("hl/hl_cp_mb_2.png", context);//马甲出牌时被遮挡2排图片
			Utils.bitmapToMat(loadBitmap2, loadMat2);
			 int dstWidth2  = (int)(loadBitmap2.getWidth() * scale);
			int dstHeight2 = (int)(loadBitmap2.getHeight() * scale);
			Size dsize2 = new Size(dstWidth2, dstHeight2);
			Imgproc.resize(loadMat2,loadMat2,dsize2);
			Log.e("模板图大小", loadMat.cols()+","+loadMat.rows()+","+loadMat2.cols()+","+loadMat2.rows()+","+scale);
		}
	}
	
	public void processFrame(Bitmap bitmap, float top, float bottom, float left, float right, String xy) {
		long startTime=System.currentTimeMillis();
		Bitmap leftoutBitmap=null;
		/*
		 * 马甲黑屏的坐标偏移
		 */
		if(leftRightScreen==1&&(cropBounds[0]>0||MyApp.valuesX[2]>0)) {//裁剪左右
			leftoutBitmap=bitmapOps.cropRectSafe(bitmap, cropBounds[0], 0, cropBounds[3], bitmap.getHeight());
		}else {
			leftoutBitmap=bitmap;
		}
		// run passes regionY, regionHeight, regionX and regionWidth as top, bottom, left and
		// right.
		Bitmap outBitmap2=bitmapOps.cropByRatioAlt(leftoutBitmap, left, top, right, bottom);
		Mat dst=MatBitmapConverter.toMat(outBitmap2);
		Mat dstT=new Mat();
		// Only the out label builds the mask; for any other label dstT stays empty and the region
		// checks below are skipped.
		if(xy.equals("out")) {//出牌区域提取出红色，
			 opencvHelper.jniImageOutHsvCom(dst.getNativeObjAddr(), dstT.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3],
			 hsvParams[4], hsvParams[5],hsvParams[6], 1200);//红色出牌
		}
		if(dstT.cols()>0&&dstT.rows()>0) {
			int outW = dst.cols();
			int outH = dst.rows();
			// Each enabled region is cut at the same rectangle from the mask and from the colour
			// frame, with the mask passed first; the top region is handled as left, the bottom as
			// right and the left as pop.
			if(layoutConfig.getTopRegion()[0]==1) {
				// Region entries are divisors of the frame size, and 0 in entry 1 or 2 means start
				// at 0; a width of 1000 with divisor 4 gives 250.
				int x = layoutConfig.getTopRegion()[1]>0?(int)(outW/layoutConfig.getTopRegion()[1]):0;
				int y = layoutConfig.getTopRegion()[2]>0?(int)(outH/layoutConfig.getTopRegion()[2]):0;
				int width = (int)(outW/layoutConfig.getTopRegion()[3]);//需要上下扩大图片范围
				int height = layoutConfig.getTopRegion()[4]>0?(int)(outH/layoutConfig.getTopRegion()[4]):(outH-y);
				// A rectangle outside dst throws here; run catches that per frame and still
				// removes the frame.
				Rect rect = new Rect(x,y,width,height);
				Mat outMat1=new Mat(dst,rect);
				Mat outMat2=new Mat(dstT,rect);
				detectCardRegions(outMat2,outMat1,"left");
				outMat2.release();
				outMat1.release();
			}
			if(layoutConfig.getBottomRegion()[0]==1) {
				int x = layoutConfig.getBottomRegion()[1]>0?(int)(outW/layoutConfig.getBottomRegion()[1]):0;
				int y = layoutConfig.getBottomRegion()[2]>0?(int)(outH/layoutConfig.getBottomRegion()[2]):0;
				int width = (int)(outW/layoutConfig.getBottomRegion()[3]);//需要上下扩大图片范围
				int height = layoutConfig.getBottomRegion()[4]>0?(int)(outH/layoutConfig.getBottomRegion()[4]):(outH-y);
				Rect rect = new Rect(x,y,width,height);
				Mat outMat1=new Mat(dstT,rect);
				Mat outMat2=new Mat(dst,rect);
				detectCardRegions(outMat1,outMat2,"right");
				outMat1.release();
				outMat2.release();
			}
			if(layoutConfig.getLeftRegion()[0]==1) {
				int x = layoutConfig.getLeftRegion()[1]>0?(int)(outW/layoutConfig.getLeftRegion()[1]):0;
				int y = layoutConfig.getLeftRegion()[2]>0?(int)(outH/layoutConfig.getLeftRegion()[2]):0;
				int width = (int)(outW/layoutConfig.getLeftRegion()[3]);//需要上下扩大图片范围
				int height = layoutConfig.getLeftRegion()[4]>0?(int)(outH/layoutConfig.getLeftRegion()[4]):(outH-y);
				Rect rect = new Rect(x,y,width,height);
				Mat outMat1=new Mat(dstT,rect);
				Mat outMat2=new Mat(dst,rect);
				detectCardRegions(outMat1,outMat2,"pop");
				outMat1.release();
				outMat2.release();
			}
		}
		outBitmap2.recycle();
		dst.release();
		dstT.release();
	}
	
	/**
	 * 通信实时更新配置信息
	 * @param layoutConfig 配置信息，所有图像的长宽比例按照这个来
	 */
	public void applyConfig(TableLayoutConfig layoutConfig) {
		// Copies the config into the owned CardBean and caches derived values; scaledHeight
		// truncates, so baseHeight 60 at scale 1.5 gives 90.
		this.layoutConfig.copyFrom(layoutConfig);
		scale = this.layoutConfig.getBmpInfo()[2];
		hsvParams=this.layoutConfig.getOutArrHsv();;//红色牌的hsv参数
		regionX=this.layoutConfig.getOutArea()[0];
		regionY=this.layoutConfig.getOutArea()[1];
		regionWidth=this.layoutConfig.getOutArea()[2];
		regionHeight=this.layoutConfig.getOutArea()[3];
		minWidth=this.layoutConfig.getTwoOutArea()[0];
		minHeight=this.layoutConfig.getTwoOutArea()[1];
		clyt=this.layoutConfig.getTwoOutArea()[2];
		tileWidth=this.layoutConfig.getCardWidth();
		baseHeight=this.layoutConfig.getCardHeight();//出牌出一排时牌高度
		rowOffset = this.layoutConfig.getCardScale();
		scaledHeight=(int) (baseHeight*scale);
		scaledOffset=(int) (rowOffset*scale);
		// isStrict is only ever set to true here, so a later config without the flag does not
		// clear it.
		if(this.layoutConfig.getPlayerInfo()[1]==1) {//严格模式
			isStrict = true;
		}
		rightMargin=(int) (this.layoutConfig.getCardInfo()[4]*scale);
		mbGap = this.layoutConfig.getCardInfo()[5];//出牌区域上移高度
		// Templates are reloaded at the current scale on each config update.
		loadTemplates();
	}
	
	public void compareAndQueue(Mat dst2,String op,Mat dstT,boolean isSame){
		// Cut rightMargin off the right side, but only if more than 10 columns remain.
		if(rightMargin>0&&dst2.cols()-rightMargin>10) {
			Rect rect = new Rect(0,0,dst2.cols()-rightMargin,dst2.rows());
			dst2 = new Mat(dst2,rect);
		}
		Bitmap colorBitmap = MatBitmapConverter.toBitmapRgb565(dst2);
		Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(dstT);
		// simmer stays 0 when no earlier image exists for the region, so the first image only
		// seeds the tracker and is never processed.
		double simmer=0;
		if(colorBitmap.getWidth()>10) {
			if(op.equals("left")) {
				if(lLeftFrame!=null) {
					simmer = frameHelper.similarityExact(colorBitmap,lLeftFrame);
					// Below the threshold the image counts as new: it is stored and the count
					// restarts at 0.
					if(simmer<similarityThreshold) {
						lLeftFrame=colorBitmap;
						noCount=0;
					}else {
						noCount+=1;
					}
				}else{
					lLeftFrame=colorBitmap;
					noCount=0;
				}
			}
			if(op.equals("right")) {
				if(lRightFrame!=null){
					simmer = frameHelper.similarityExact(colorBitmap,lRightFrame);
					if(simmer<similarityThreshold) {
						lRightFrame=colorBitmap;
						notCount=0;
					}else {
						notCount+=1;
					}
				}else{
					lRightFrame=colorBitmap;
					notCount=0;
				}
			}
			if(op.equals("pop")) {
				if(lPopFrame!=null){
					simmer = frameHelper.similarityExact(colorBitmap,lPopFrame);
					if(simmer<similarityThreshold) {
						lPopFrame=colorBitmap;
						notPopCount=0;
					}else {
						notPopCount+=1;
					}
				}else{
					lPopFrame=colorBitmap;
					notPopCount=0;
				}
			}
			// Both changed and unchanged images pass this check; the counters below decide whether
			// anything is offered.
			if(simmer>0.8) {//出牌时相似度阀值为0.8，
				int gap=(int)((minHeight+5)*scale);
				// Names containing Child_Wzcy drop the extra 5 units from the single-row height
				// test.
				int rowGap=gameName.contains("Child_Wzcy")?(int)(minHeight*scale):gap;
				Bitmap boutsBitmap = detectSingleRowPlay(op,dst2,isSame);
				if(boutsBitmap!=null) {
					boutsBitmap=cropSecondRow(boutsBitmap,rowGap,bgColor,maskBitmap,rightMargin,op);
				}
				BitmapEdgeScanner.logStart(boutsBitmap, "cout/"+op+"/"+simmer);
				if(boutsBitmap!=null) {
					// An image is offered only while the repeat count is 2 to 19: a play is first
					// sent after two matching frames, is sent again on each matching frame up to
					// count 19, and stops after that until the image changes.
					if(op.equals("left")&&noCount<20&&noCount>1) {
						leftFrames.offer(boutsBitmap);
					}
					if(op.equals("right")&&notCount<20&&notCount>1) {
						rightFrames.offer(boutsBitmap);
					}
					if(op.equals("pop")&&notPopCount<20&&notPopCount>1) {
						popFrames.offer(boutsBitmap);
					}
				}else {
					System.out.println("出牌为空");
				}
			}
			maskBitmap.recycle();
		}
	}
	
	/*
	 *提取出出牌区域，并提取
	 */
	public void detectCardRegions(Mat dst2,Mat dstT,String op) {
		try {
			long startTime=System.currentTimeMillis();
			List<MatOfPoint> contours = new ArrayList<>();
			Mat hierarchy = new Mat();
			//findcontours只能获取轮廓边缘
			Imgproc.findContours(dst2, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			// After its increment the counter is one ahead of a zero-based index, so Contours-2 is
			// the current contour; the first contour gives 2 and index 0.
			int Contours=1;
			if (contours.size() > 0) {
				for (MatOfPoint contour : contours) {
					Contours=Contours+1;//图形轮廓的判断
					Moments moments = Imgproc.moments(contour);
					// m00 is the contour area, so small blobs are ignored.
					if(moments.m00>1300) {
						double w=moments.m01;
						double h=moments.m00;
						double d=moments.m10;
						double a=moments.m00;
						Rect boundRect = Imgproc.boundingRect(contours.get(Contours-2));
						// The box must be larger than 50x65 scaled pixels and smaller than the
						// region in both directions.
						if (boundRect.width > scale*50  && boundRect.height > scale*65 &&  boundRect.width<dst2.cols() && boundRect.height<dst2.rows()) {
							boolean isFixed=false,isFixed2=false,isFixed3=false;
							if(boundRect.width>layoutConfig.getOutArea()[4]*scale&&boundRect.height>layoutConfig.getOutArea()[5]*scale) {//包围上边排边
								isFixed=true;
							}
							if(boundRect.height<layoutConfig.getOutArea()[7]*scale){//包围下边排边
								isFixed2=true;
							}
							if(boundRect.width>minWidth*scale  && boundRect.height > minHeight*scale) {
								isFixed3=true;
							}
							int sw=(int)(1*scale);//左右各向内收缩
							int x=boundRect.x+sw;
							int w1=boundRect.width-sw;
								// A box is accepted if it fits both single-row bounds or exceeds
								// the two-row minimum; isFixed3 is passed on as isSame to request
								// the second-row template search.
								if((isFixed&&isFixed2)||isFixed3) {
									// Filling the contour in the mask removes holes inside it
									// before the crop.
									Imgproc.drawContours(dst2, contours, Contours-2, new Scalar(255,255,255), Imgproc.FILLED);//将轮廓填充为白色
										Rect rect = new Rect(x,boundRect.y,w1,boundRect.height);
										Mat outMat=new Mat(dst2,rect);
										Mat outMat2=new Mat(dstT,rect);
										compareAndQueue(outMat2,op,outMat,isFixed3);
										outMat2.release();
										outMat.release();
								}else{
									Log.e("出牌检测", "异常，没有找到对应出牌框,"+isFixed+","+isFixed2+","+isFixed3);
								}
						}
					}
				}
			}
			dstT.release();
			hierarchy.release();
			dst2.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * run loops only while this is true, so it must be set before the thread starts; setting it
	 * false ends the loop after the current pass.
	 */
	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
		Log.e(logTag, "isLandscape="+isLandscape);
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			/*
			 * 1、裁剪，2、取色，3、轮廓匹配
			 * */
			while (isLandscape) {
				long startTime=System.currentTimeMillis();
				// The loop polls about every 39 ms; while scale is 0 nothing is taken and a log
				// line is written on each pass.
				Thread.sleep(39);
				if( scale!=0) {//取没处理的图片数量
					if(outFrames.size()>0) {
						synchronized (outFrames) {
							// The size is checked again inside the lock because the queue is
							// shared.
							if(outFrames.size()>0) {
								// The frame stays at the head while it is processed, and is then
								// removed and recycled even when processing throws.
								Bitmap bitmap =outFrames.peek();
								try {
									processFrame(bitmap, regionY, regionHeight, regionX, regionWidth,"out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								outFrames.poll();
								resultSender.recycleBitmap(bitmap);
							}
						}
					}
				}else {
					Log.e("没有获取到值", "virH="+scale+","+layoutConfig.getOutArea()[1]+","+layoutConfig.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread：" + e);
			e.printStackTrace();
		}
	}
}
