/*
 * Cuts the played-card area out of each queued frame, finds card blocks in it, and pushes them to
 * the left, right and pop queues once they have held still. run takes frames from outFrameQueue
 * only after applyConfig has set a non-zero scale. processImage crops the area by ratios, builds
 * an HSV mask with a native call, and splits it into up to three configured sub-regions.
 * processContours takes outer contours of suitable size from each sub-region and crops them.
 * processOut compares each crop with the previous one for the same side, then joins a second row
 * with cutSecondRow and queues the result. The counters and last-frame bitmaps for each side are
 * the state shared across frames.
 */
package com.ixtazo.mn.yhp.capture6;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardBean;
import com.ixtazo.mn.yhp.card.layout.model.bean.CardConfig;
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

/**
 * 截取出牌区域线程
 */
public class OutAreaThread implements Runnable {
private static  Queue<Bitmap> outQueue=BitmapQueues.outFrameQueue;//出牌区域截图队列
private static  Queue<Bitmap> leftOutQueue=BitmapQueues.leftQueue;//左方特殊区域出牌缓存队列
private static Queue<Bitmap> rightOutQueue=BitmapQueues.rightQueue;//右方特殊区域出牌缓存队列
private static  Queue<Bitmap>   popOutQueue=BitmapQueues.popQueue;//漂浮区域出牌缓存队列
/**
 * These are the HSV bounds from the config. The first seven entries go to the native mask call.
 */
private int[] ranges;
protected int[] cropRect=new int[4];
private String tag="截取出牌区域线程";
private  String gameName="";
private boolean landscape=false;
private  ImageComparator matcher=new ImageComparator();
private CardBean configParser=new CardBean();//用于存储和管理配置数据
private double scale=0;
private float rowStartX=0,rowStartY=0,rowEndX=0,rowEndY=0,sideRatio=0,sideOffset=0,thresholdM=0,mainDim=0,extraDim=0;
private int rowHeight=0,extraRow=0;
private float rowScale=0;
/**
 * A crop counts as unchanged from the last frame only when similarityExact returns at least this
 * value.
 */
private double similarityLimit=0.9999;
/**
 * This is the edge colour that cutSecondRow looks for in the mask bitmap to find where the second
 * row starts and ends.
 */
private int colorKey=0xE6E4E3;
private int cutWidth=0;//截取宽度
private Bitmap lastLeft=null,lastRight=null,lastPop=null;//旧帧图片
/**
 * Counts consecutive frames in which the side's crop matched the previous one. A changed frame
 * resets it to 0, and so do a missing mask or a missing contour.
 */
private int leftStable=0,rightStable=0,popStable=0;//稳定帧数
private Bitmap lastPopUnused=null;
private int popUnused=0;
private boolean hasCutRow =false;//切第二排
private int topOffset=0;//截取顶部
private int phoneType=0;
private CopencvUtil copencv;//openCv 处理
private BitmapEdgeScanner  imageUtil;

//第二排切图
private Bitmap cutSecondRow(Bitmap srcBitmap,int minWidth,int edgeColor,Bitmap edgeBitmap,int rangeEndX){
    // The second row is cut only when the block is taller than minWidth and wider than six card
    // widths (thresholdM * scale * 6). Otherwise only the first row, plus an optional extra strip,
    // is returned.
    boolean hasCut=false;
     if(srcBitmap.getHeight()>minWidth
             &&(srcBitmap.getWidth()>thresholdM* scale*6)){
         hasCut=true;
     }
    //从(0,0)开始裁剪出第一排
    Bitmap finalblock=imageUtil.cropRect(srcBitmap,0,0,srcBitmap.getWidth()-2,rowHeight);
    if(null!=finalblock){
        try {
            //切第二排
            if (hasCut) {
                // The second row starts rowScale * scale pixels down. Its left and right limits
                // come from scanning edgeBitmap for edgeColor along that row, except that games
                // containing "Child_Wl" always start at x = 1.
                int restartY=(int)(rowScale* scale);
                int startX=imageUtil.findLeftEdge(edgeBitmap, edgeColor, restartY);
                if(gameName.contains("Child_Wl")){
                    startX=1;
                }
                int endX=imageUtil.findRightEdge(edgeBitmap, edgeColor, restartY);
                System.out.println("第二排："+startX+","+endX+","+restartY+",imgw="+srcBitmap.getWidth()+",ingh="+srcBitmap.getHeight()+",h="+rowHeight);
                if(startX>=0&&endX!=0&&(endX-startX)>(int)(thresholdM*scale)){
                    // The right edge is pulled in by rangeEndX - 2. For example, endX 400 with
                    // rangeEndX 60 gives 342. If that would put the end left of startX, only 2
                    // pixels are taken off instead.
                    int newEndX=endX-rangeEndX+2;//再缩减边，自动调整返回的值是+2
                    if((newEndX-startX)<0){
                        endX=endX-2;
                    }else{
                        endX=newEndX;
                    }
                    int h=srcBitmap.getHeight()-(rowHeight+restartY);
                    if((endX-startX)>0&&h>0){
                        Bitmap finalBlock2=imageUtil.cropRect(srcBitmap,startX,restartY,endX,restartY+rowHeight);
                        finalblock=this.matcher.concatHorizontal(finalblock,finalBlock2);
                        this.matcher.recycleBitmap(finalBlock2);
                    }
                }
            } else {//一个区只有一排牌
                // For a single row, when extraRow exceeds 1, a strip starting 3 * scale pixels
                // above the row's bottom is appended. This way, a single-row area still reaches
                // the OCR as one horizontal strip.
                if(extraRow>1){
                    Bitmap finalBlock2=imageUtil.cropRect(srcBitmap,0,rowHeight-(int)(scale*3),srcBitmap.getWidth(),rowHeight+extraRow);
                    finalblock=this.matcher.concatHorizontal(finalblock,finalBlock2);
                    this.matcher.recycleBitmap(finalBlock2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    return finalblock;
}
public OutAreaThread(Context context,Service service){
	phoneType= UpdatePrefs.getOpenBlack(context);
	copencv =new CopencvUtil();
	gameName = ServiceStopper2.getContextSimpleName(context);
	imageUtil=new BitmapEdgeScanner();
    if(gameName.equals("Child_TtDdzService")){
        colorKey=0xEBEBEB;
    }
}
//截取子区域并查找轮廓
private void cropSub(String side,Mat mat,Mat img2,int x,int y,int maxW,int maxH){
    // The width and height are clamped to stay inside img2 with a one-pixel margin. The same Rect
    // then cuts both the mask (mat) and the colour image (img2), so their pixels line up.
    int xEndOffset=x+ maxW;
       try{
           int width=maxW,height=maxH;
            if(xEndOffset>=img2.cols()){
                width=img2.cols()-x-1;
            }
           if(y+height>=img2.rows()){
               height=img2.rows()-y-1;
           }
           Rect rect = new Rect(x, y, width, height);
           Mat imagezy = new Mat(mat, rect);
           Mat imgPicture = new Mat(img2, rect);
           this.processContours(imagezy,imgPicture,side);
           imagezy.release();
           imgPicture.release();
       }catch (Exception ex){
           ex.printStackTrace();
       }
}
/**
     * 截取出牌区域，并按左、右、漂浮子区域分别处理
     * @param bitmap
     * @param top
     * @param bottom
     * @param left
     * @param right
     * @param side
     */
    public void processImage(Bitmap bitmap,float top,float bottom,float left,float right,String side){
        long startTx=System.currentTimeMillis();
        // On phoneType 1, the frame is first narrowed horizontally using cropRect[0] and
        // cropRect[3]. This happens when cropRect[0] or MyApp.valuesX[2] is positive.
        if(phoneType==1&&(cropRect[0]>0||MyApp.valuesX[2]>0)){
            bitmap = imageUtil.cropRectSafe(bitmap, cropRect[0], 0, cropRect[3],bitmap.getHeight());
        }
        Bitmap newBitmap = imageUtil.cropByRatioAlt(bitmap, left, top, right,bottom);
        Mat mat = MatBitmapConverter.toMat(newBitmap);
        Mat mat2=new Mat();
        if(side.equals("out")){

            if(gameName.contains("Child_Dydg_dgsrService")||gameName.contains("Child_Dq_TsdgService")||gameName.contains("Child_DouqiWx_Cydg")||gameName.contains("Child_Dq_xtqfService")){
                copencv.jniImageOutHsvCom(mat.getNativeObjAddr(),mat2.getNativeObjAddr(),ranges[0],ranges[1],ranges[2],ranges[3],ranges[4],ranges[5],ranges[6],1450);
            }else if(gameName.contains("Child_Dq_Jzxlmj_xtqfService")){
                copencv.jniImageOutHsvCom(mat.getNativeObjAddr(),mat2.getNativeObjAddr(),ranges[0],ranges[1],ranges[2],ranges[3],ranges[4],ranges[5],ranges[6],1450);
            } else {
                copencv.jniImageOutHsvCom(mat.getNativeObjAddr(),mat2.getNativeObjAddr(),ranges[0],ranges[1],ranges[2],ranges[3],ranges[4],ranges[5],ranges[6],1450);
            }
        }

		 //hsv 方案切图
        if(mat2.cols()>0&&mat2.rows()>0){

            int wo=mat.cols();//宽
            int ho=mat.rows();//高
            //左子区域
            if(configParser.getRatios()[0]==1f){
                int xm=0;
                if(configParser.getRatios()[1]>0){
                    xm=(int)(wo/configParser.getRatios()[1]);
                }
                int ym=0;
                if(configParser.getRatios()[2]>0){
                    ym=(int)(ho/configParser.getRatios()[2]);
                }
                int w=(int)(wo/configParser.getRatios()[3]);
                int h=ho-ym;
                if(configParser.getRatios()[4]>0){
                    h=(int)(ho/configParser.getRatios()[4]);
                }
                cropSub("left",mat2, mat, xm, ym,w,h);
			}
			//右子区域
           if(configParser.getSubRatios()[0]==1f){
                int xm=0;
                if(configParser.getSubRatios()[1]>0){
                    xm=(int)(wo/configParser.getSubRatios()[1]);
                }
                int ym=0;
                if(configParser.getSubRatios()[2]>0){
                    ym=(int)(ho/configParser.getSubRatios()[2]);
                }
                int w=(int)(wo/configParser.getSubRatios()[3]);
                int h=ho-ym;
                if(configParser.getSubRatios()[4]>0){
                    h=(int)(ho/configParser.getSubRatios()[4]);
                }
                cropSub("right",mat2, mat, xm, ym,w,h);
			}
			//漂浮区域
           if(configParser.getBlockInfo()[0]==1f){
                int xm=0;
                if(configParser.getBlockInfo()[1]>0){
                    xm=(int)(wo/configParser.getBlockInfo()[1]);
                }
                int ym=0;
                if(configParser.getBlockInfo()[2]>0){
                    ym=(int)(ho/configParser.getBlockInfo()[2]);
                }
                int w=(int)(wo/configParser.getBlockInfo()[3]);
                int h=ho-ym;
                if(configParser.getBlockInfo()[4]>0){
                    h=(int)(ho/configParser.getBlockInfo()[4]);
                }
                cropSub("pop",mat2, mat, xm, ym,w, h);
			}
		}else{
            // An empty mask, as for any side other than "out", resets every stability counter.
            // Queueing then has to start counting again.
            leftStable=0;
            rightStable=0;
            popStable=0;
        }

        newBitmap.recycle();
        mat.release();
        mat2.release();
    }
	/**
     * 加载配置
     * 
     * @param config
     */
    public void applyConfig(CardConfig config) {
			configParser.applyConfig(config);// 读取公共配置
			// bmpInfo[2] is the scale that every pixel size in this class is multiplied by. Card
			// height, extra row and cut width are stored already scaled, while topOffset is scaled
			// later, in processContours.
			scale =configParser.getBmpInfo()[2];
			ranges= configParser.getOutArrHsv();//hsv
			rowStartX=configParser.getOutArea()[0];
			rowEndX=configParser.getOutArea()[1];
			rowStartY=configParser.getOutArea()[2];
			rowEndY=configParser.getOutArea()[3];
			sideRatio=configParser.getOutArea()[6];
			sideOffset=configParser.getTwoOutArea()[1];
			mainDim=configParser.getCardHeight();
			thresholdM=configParser.getCardWidth();
			extraDim =configParser.getScaleFactor();
			rowHeight =(int)(mainDim *scale);
			extraRow=(int)(extraDim *scale);
			if(configParser.getPlayerInfo()[1]==1){
				hasCutRow=true;
            }
			this.cutWidth=(int)(configParser.getCardInfo()[4]*scale);
			this.topOffset=configParser.getCardInfo()[5];
			rowScale=configParser.getTwoOutArea()[2];//第二排坐标
    }
	 /**
     * 遍历轮廓，截取符合尺寸的出牌区域
     * @param contourImg
     * @param sourceImg
     */
    public void processContours(Mat contourImg,Mat sourceImg,String side) {
		 try {
			 long xa=System.currentTimeMillis();
			Rect r=null;
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// RETR_EXTERNAL with CHAIN_APPROX_SIMPLE means only outer contours
			// are listed.
			Imgproc.findContours(contourImg, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			if (contours.size() > 0) {
				Moments tempMoments;
				int idx = 0;
				for (MatOfPoint contour : contours) {
					idx++;
					tempMoments = Imgproc.moments(contour);
					double temp = tempMoments.m00;
					// Only contours with a moment area above 1300 are considered. Their bounding
					// box must be larger than 50 * scale by 65 * scale but smaller than the
					// sub-image. For example, at scale 2 a box must be wider than 100 and taller
					// than 130 pixels.
					if (temp > 1300) {
						r= Imgproc.boundingRect(contours.get(idx-1));
						if(r.width>(50* scale)&&r.height>(65* scale)&&r.width<contourImg.cols()&&r.height< contourImg.rows()){
							boolean isouter=r.width>configParser.getOutArea()[4]*scale&&r.height>configParser.getOutArea()[5]*scale;
							boolean righ=false;
							if(r.height<configParser.getOutArea()[7]*scale){
								righ=true;
							}
							boolean line2=false;
							if(r.width>sideRatio*scale&&r.height>sideOffset*scale){
								line2=true;
							}

							int tap=(int)(topOffset*scale);
							int wid=(int)(1*scale);
							int wi=r.width-wid;
							// A box is used if it passes both of the outArea[4..5] and outArea[7]
							// size tests. It is also used if it exceeds the sideRatio and
							// sideOffset size on its own.
							if((isouter&&righ)||line2){ //判断是否靠两边
								//跳过边框
								Imgproc.drawContours(contourImg, contours, idx-1, new Scalar(255,255,255),Imgproc.FILLED);
								Rect rect = new Rect(r.x+wid, r.y+tap, wi, r.height-tap);
								Mat imagezy = new Mat(sourceImg, rect);
								Mat imagezy2 = new Mat(contourImg, rect);
								this.processOut(imagezy, side,imagezy2);
								imagezy.release();
							}
						}
					}
				}
			} else {
				// When no contour is found, the side's last frame is dropped. The next crop then
				// compares against nothing and restarts the count.
				if (side.contains("left")) {
					this.lastLeft = null;
				} else if (side.contains("right")) {
					this.lastRight = null;
				} else if (side.contains("pop")) {
					this.lastPop = null;
				}
			}
			sourceImg.release();
			hierarchy.release();
			contourImg.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    /**
     * 与上一帧比较，稳定后切图并放入对应队列
     * @param img
     */
    private void processOut(Mat img,String side,Mat img2) {
		boolean outY=true;
		if(gameName.contains("Child_Wl")){
			if(img.cols()<(scale*85)){
				outY=false;
			}
		}
		// The right cutWidth pixels are trimmed only when the rest stays wider than both
		// thresholdM * scale and 20 * scale. For games containing "Child_Wl", crops narrower than
		// 85 * scale are never trimmed.
		if(outY&&this.cutWidth>0&&(img.cols()-cutWidth)>thresholdM*scale&&(img.cols()-cutWidth)>scale*20){//大于最小宽度时
			img=new Mat(img,new Rect(0,0,img.cols()-cutWidth,img.rows()));
		}
		Bitmap bmp = MatBitmapConverter.toBitmapArgb8888(img);
		Bitmap targetBitmap =MatBitmapConverter.toBitmapArgb8888(img2);
		if(bmp.getWidth()>12&&bmp.getHeight()>=this.rowHeight){
			    // value stays at 0.01 when there is no previous frame for the side, so that frame
			    // is not saved.
			    double value=0.01;
				if(side.equals("left")){
					if(lastLeft!=null&&!((value=this.matcher.similarityExact(bmp,lastLeft))<this.similarityLimit)){
						this.leftStable++;
					}else{
						this.leftStable=0;
					}
					lastLeft=bmp;

				}else if(side.equals("right")){
					if(lastRight!=null&&!((value=this.matcher.similarityExact(bmp,lastRight))<this.similarityLimit)){
						this.rightStable++;
					}else{
						this.rightStable=0;
					}
					lastRight=bmp;
				}else if(side.equals("pop")){
					if(this.lastPop !=null&&!((value=this.matcher.similarityExact(bmp,this.lastPop))<this.similarityLimit)){
						this.popStable++;
					}else{
						this.popStable=0;
					}
					this.lastPop =bmp;
				}
			// A crop is queued only after the previous frame matched it, which raises the counter
			// to 1 or more. It stops being queued once the counter reaches 12. For example,
			// holding the same cards still sends the block on the second through twelfth identical
			// frames, and then not again until it changes.
			boolean outSave=value>0.8;
			if(outSave){
				Bitmap bmp2=this.cutSecondRow(bmp, (int)((sideOffset+5)* scale),colorKey,targetBitmap,this.cutWidth);
				if(bmp2!=null){

						if(side.equals("left")){
							if (this.leftStable < 12&&this.leftStable>0){
								leftOutQueue.offer(bmp2);
							}
						}else if(side.equals("right")){
							if(this.rightStable < 12&&this.rightStable>0) {
								rightOutQueue.offer(bmp2);
							}
						}else if(side.equals("pop")){
							if(this.popStable < 12&&this.popStable>0) {
								popOutQueue.offer(bmp2);
							}
						}
					}

				}
			targetBitmap.recycle();
		}


    }
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		Log.e(tag,"isLandscape="+landscape);
	}
	@Override
	public void run() {
		Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
		try {
			while(landscape){
				long startTx=System.currentTimeMillis();
				Thread.sleep(39);
				// Frames are left in the queue until applyConfig has set scale. At most one frame
				// is handled per pass, about every 39 ms.
				if(scale!=0&&outQueue.size() > 0){
					synchronized (outQueue) {
					if(outQueue.size() > 0) {
						Bitmap bmp = outQueue.peek();
						try {
							// The fields are passed so that outArea[0], [1], [2] and [3] reach
							// cropByRatioAlt as left, top, right and bottom.
							processImage(bmp,rowEndX,rowEndY,rowStartX,rowStartY,"out");
						} catch (Exception e) {
							e.printStackTrace();
						}
						outQueue.poll();
						this.matcher.recycleBitmap(bmp);
					}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}


	}
}
