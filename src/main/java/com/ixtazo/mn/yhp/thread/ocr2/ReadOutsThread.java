package com.ixtazo.mn.yhp.thread.ocr2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.e.region.CardStateBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.ColorRowScanner;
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
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ReadOutsThread implements Runnable
{
	private String threadName = "截取出牌区域线程";
	private String serviceName = "";
	private boolean landscape = false;
	private static Queue<Bitmap> selfQueue = BitmapQueues.outFrameQueue;
	private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
	private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;//区域识别队列
	private BitmapEdgeScanner edgeScanner = new BitmapEdgeScanner();
	private ColorRowScanner colorRowScanner = new ColorRowScanner();
	private int[] hsvRange;
	private ImageComparator imageComparator = new ImageComparator();
	private CardStateBean cardState = new CardStateBean();
	private GameServiceBridge gameBridge;
	
	private double scale = 0;
	private double virtualWidth = 0;
	private float cropRatioLeft = 0,cropRatioRight = 0,
			cropRatioTop = 0,cropRatioBottom = 0;// 出牌区域比例
	
	private float cardRatio = 0,spHeight = 0,minCardWidth = 0;
	private float cardHeight = 0,cardWidthRatio = 0;
	private int cropHeight = 0,cropExtra = 0;
	private float tailOffset = 0;
	private double similarityThreshold = 0.9999;
	private int colorKey = 15131875;
	private int rightOffset = 0;
	
	private Bitmap lastLeft = null;
	private int leftStill = 0;// 静止帧计数
	private Bitmap lastRight = null;
	private int rightStill = 0;// 静止帧计数
	private Bitmap lastPop = null;
	private int popStill = 0;// 静止帧计数
	
	private int cropTopOffset = 0;
	private boolean flagK = false;
	private boolean pendingFlag = false;
	private int frameCountA = 0,frameCountB = 0;
	private CopencvUtil opencvUtil = new CopencvUtil();
	public ReadOutsThread(Context context, Service s){
		serviceName = ServiceStopper2.getContextSimpleName(context);
		gameBridge = new GameServiceBridge(context, s);

		if(serviceName.equals("Child_TtDdzService"))
			colorKey = 15461355;

		frameCountA = 0;
		frameCountB = 0;
		pendingFlag = false;
	}

	/**
	 * 截取考尾区域
	 * @param bitmapRegion 出牌区域
	 * @param posi 出牌位置
	 * @param key 关键颜色
	 * @param region2 用于查找左右边界的区域
	 * @param rightOffset 右侧偏移
	 * @return 截取结果
	 */
	private Bitmap cropOutRegion(Bitmap bitmapRegion, int posi, int key, Bitmap region2,int rightOffset) {
		// 区域足够高且足够宽时，拼接尾部区域
		boolean pending = bitmapRegion.getHeight() > posi
				&& bitmapRegion.getWidth() > minCardWidth * scale * 6;

		Bitmap cardA = edgeScanner.cropRect(bitmapRegion, 0, 0, bitmapRegion.getWidth() - 2, cropHeight);
		if (cardA != null) {
			try {
				if (pending) {
					int v1 = (int) (tailOffset * scale);
					int v2 = (int) (minCardWidth * scale);

					int findLeft, findRight;
					if(serviceName.contains("Child_Nbmjg")){
						findLeft = 1;
						findRight = edgeScanner.findRightEdge(region2, key, v1);//出牌右边
					}else {
						findLeft = edgeScanner.findLeftEdge(region2, key, v1);
						findRight = edgeScanner.findRightEdge(region2, key, v1);//出牌右边
					}

					if ((findLeft >= 0 && findRight !=  0) && (findRight - findLeft) > v2)
					{
						int cropRight;
						if((findRight - rightOffset + 2) - findLeft >= 0){
							cropRight = findRight - rightOffset + 2;
						}else{
							cropRight = findRight - 2;
						}

						int vx = bitmapRegion.getHeight() - (cropHeight + v1);//超过出牌高度不截取
						if ((cropRight - findLeft) > 0) {
								int cardRight;
								if(serviceName.contains("Child_Nbmjg") && cropRight < v2){
									cardRight = v2 + 2;
									if(findRight < cardRight){
										cardRight = cropRight;
									}
								}else{
									cardRight = cropRight;
								}

								if (vx > 0) {
									Bitmap secondRow = edgeScanner.cropRect(bitmapRegion, findLeft, v1,
											cardRight, cropHeight + v1);
									cardA = imageComparator.concatHorizontal(cardA, secondRow);

									gameBridge.recycleBitmap(secondRow);
								}
						}
					}
				} else if (cropExtra > 1) {
					Bitmap cardB = edgeScanner.cropRect(bitmapRegion, 0, cropHeight
							- (int) (scale * 3), bitmapRegion.getWidth(), cropHeight
							+ cropExtra);
					cardA = imageComparator.concatHorizontal(cardA, cardB);

					gameBridge.recycleBitmap(cardB);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cardA;
	}

	public void processFrame(Bitmap bmp, float top, float bottom, float left,
			float right, String mode) {
		long tsLong = System.currentTimeMillis();
		Bitmap bmp2;
		if (serviceName.contains("Child_NbmjgNb")) {
			bmp2 = edgeScanner.cropRect(bmp, 0, 0,
                    (int) (bmp.getWidth() - virtualWidth * 135), bmp.getHeight());

		}else if (serviceName.contains("Child_Lymj")) {

			bmp2 = edgeScanner.cropRect(
					bmp,
					(int) (virtualWidth * 135),
					0,
					bmp.getWidth(),
					bmp.getHeight());
		} else {
			bmp2 = bmp;
		}

		Bitmap bmpRoi = edgeScanner.cropByRatioAlt(bmp2, left, top, right, bottom);

		Mat matRgb = MatBitmapConverter.toMat(bmpRoi);
		Mat matHsv = new Mat();//HSV 阈值结果
		if (mode.equals("out")) {
			opencvUtil.jniImageOutHsvCom(matRgb.getNativeObjAddr(),matHsv.getNativeObjAddr(),
					hsvRange[0], hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],hsvRange[6]);
		}

		if (matHsv.cols() > 0 && matHsv.rows() > 0) {
			int wid = matRgb.cols(), hei = matRgb.rows();
			
			if(cardState.getPlayerArea()[0] == 1){
				int x = cardState.getPlayerArea()[1] > 0? (int)(wid / cardState.getPlayerArea()[1]):0
					,y = cardState.getPlayerArea()[2] > 0 ?(int)( hei / cardState.getPlayerArea()[2]):0,
					w =  (int)(wid / cardState.getPlayerArea()[3])
					,h =  cardState.getPlayerArea()[4] > 0? (int)(hei / cardState.getPlayerArea()[4]):hei - y;
				Rect roi = new Rect(x, y, w, h);

				Mat matA = new Mat(matHsv,roi);
				Mat matB = new Mat(matRgb,roi);
				dispatchContours(matA,matB,"left");


				matA.release();
				matB.release();
			}
			if(cardState.getCardArea()[0] == 1){
				int x = cardState.getCardArea()[1] > 0 ? (int)( wid / cardState.getCardArea()[1]) :0,
						y = cardState.getCardArea()[2] > 0 ? (int)(  hei / cardState.getCardArea()[2]):0,
						w =  (int)( wid / cardState.getCardArea()[3]),
						h = cardState.getCardArea()[4] > 0 ? (int)(hei / cardState.getCardArea()[4]):hei - y;
				Rect roi = new Rect(x,y,w,h);

				Mat matA = new Mat(matHsv,roi);
				Mat matB = new Mat(matRgb,roi);
				dispatchContours(matA,matB,"right");

				matA.release();
				matB.release();
			}
			if (cardState.getSeidearea()[0] == 1) {
				int x = cardState.getSeidearea()[1] > 0? (int)( wid / cardState.getSeidearea()[1] ):0,
						y = cardState.getSeidearea()[2] >0 ? (int)( hei / cardState.getSeidearea()[2]):0,
						w = (int)( wid / cardState.getSeidearea()[3]),
						h = cardState.getSeidearea()[4]>  0 ? (int)( hei / cardState.getSeidearea()[4]):hei - y;
				
				Rect roi = new Rect(x, y, w, h);
				Mat matA = new Mat(matHsv,roi);
				Mat matB = new Mat(matRgb,roi);
				dispatchContours(matA,matB,"pop");
				
				matA.release();
				matB.release();
			}
			
		}

		bmpRoi.recycle();
		matRgb.release();
		matHsv.release();
	}

	public void setRegionConfig(TableLayoutConfig config) {
		cardState.applyConfig(config);
		scale = cardState.getBmpinfo()[2];
		virtualWidth = cardState.getBmpinfo()[3];

		hsvRange = cardState.getOut_arr_hsv();
		
		cropRatioLeft = cardState.getOutArea()[0];
		cropRatioTop = cardState.getOutArea()[1];
		cropRatioRight = cardState.getOutArea()[2];
		cropRatioBottom = cardState.getOutArea()[3];
		cardRatio = cardState.getOutArea()[6];
		spHeight = cardState.getTwooutarea()[1];
		minCardWidth = cardState.getCardWidth();
		cardHeight = cardState.getCardHeight();
		cardWidthRatio = cardState.getCardScale();


		cropHeight = (int) (cardHeight * scale);
		cropExtra = (int) (cardWidthRatio * scale);
		
		cropTopOffset = cardState.getCardinfo()[5];

		rightOffset = (int)(cardState.getCardinfo()[4] * scale);
		
		if( cardState.getPlayerinfo()[1] == 1)
			flagK = true;
		tailOffset = cardState.getTwooutarea()[2];
	}

	public void dispatchCrop(Mat matrix,String region,Mat mask){
		
		if(rightOffset > 0 && matrix.cols() - rightOffset > 10){

			Rect roi = new Rect(0, 0, matrix.cols() - rightOffset, matrix.rows());
			matrix = new Mat(matrix,roi);
		}
		Bitmap b = MatBitmapConverter.toBitmapRgb565(matrix);
		Bitmap region2 = MatBitmapConverter.toBitmapRgb565(mask);
		
		
		double 	sim = 0.0;
		if(b.getWidth() > 10) {
			if(region.equals("left")) {
				if (lastLeft != null) {
					sim = imageComparator.similarityExact(b, lastLeft);
					if (sim < similarityThreshold) {
						lastLeft = b;
						leftStill = 0;
					} else {
						leftStill ++;
					}
				} else {
					lastLeft = b;
					leftStill = 0;
				}
			}
			if(region.equals("right")) {
				if (lastRight != null) {
					sim = imageComparator.similarityExact(b, lastRight);
					if (sim < similarityThreshold) {
						lastRight = b;
						rightStill = 0;
					} else {
						rightStill ++;
					}
				} else {
					lastRight = b;
					rightStill = 0;
				}
			}
			if(region.equals("pop")) {
				if (lastPop != null) {
					sim = imageComparator.similarityExact(b, lastPop);
					if (sim < similarityThreshold) {
						lastPop = b;
						popStill = 0;
					} else {
						popStill ++;
					}
				} else {
					lastPop = b;
					popStill = 0;
				}
			}
			//有相识就发送


			if(sim > 0.8){
				Bitmap cropHandCards = cropOutRegion( b, (int) ((spHeight  + 1) * scale),
						colorKey,region2,rightOffset);

				if(cropHandCards != null) {
					if(region.equals("left") && leftStill < 20){
						leftQueue.offer(cropHandCards);
						synchronized (leftQueue){
							leftQueue.notify();
						}
					}
					if(region.equals("right") && rightStill < 20) {
						rightQueue.offer(cropHandCards);
						synchronized (rightQueue){
							rightQueue.notify();
						}
					}
					if(region.equals("pop") && popStill < 20) {
						popQueue.offer(cropHandCards);

						synchronized (popQueue){
							popQueue.notify();
						}
					}
				}else{
                    System.out.println("出牌为空");
                }
			}
			region2.recycle();
		}
		
	}
	
	public void dispatchContours(Mat matrix,Mat mask,String region){
        try {
            long tsLong = System.currentTimeMillis();
            List<MatOfPoint> rectArray = new ArrayList<MatOfPoint>();
            Mat hierarchy = new Mat();
            // 外轮廓，简单链码
            Imgproc.findContours(matrix, rectArray, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (rectArray.size() > 0) {
                int i = 0;
                for (MatOfPoint rm : rectArray) {
                    i++;
                    org.opencv.imgproc.Moments ro = Imgproc.moments(rm);
                    if (ro.m00 > 1000) {
                        Rect r = Imgproc.boundingRect(rectArray.get(i - 1));
                        if (r.width > 50 * scale && r.height > 60 * scale
                                && (r.width < matrix.cols() && r.height < matrix.rows())) {
                            boolean flag = false;
                            if ((r.width > cardState.getOutArea()[4] * scale  &&
                                    r.height > cardState.getOutArea()[5] * scale &&
                                    r.height < cardState.getOutArea()[7] * scale) ||
                                    (r.width > (matrix.cols() / cardRatio) &&
                                            (r.height > spHeight * scale))) {
                                flag = true;
                            }
                            if (flag) {
                                Imgproc.drawContours(matrix, rectArray, i - 1, new Scalar(255, 255, 255), Imgproc.FILLED);
                                int v1 = (int) (cropTopOffset * scale);
                                int v2 = (int) (1 * scale);
                                Rect roi = new Rect(r.x + v2, r.y + v1, r.width - v2, r.height - v1);

                                Mat roiMat = new Mat(mask, roi);
                                Mat roiRegionMat = new Mat(matrix, roi);
                                dispatchCrop(roiMat, region, roiRegionMat);

                                roiMat.release();
                            }
                        }
                    }
				}
			}
			mask.release();

			hierarchy.release();
			matrix.release();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	public void setLandscape(boolean isLandscape)
	{
		landscape = isLandscape;
		Log.e(threadName, "isLandscape="+isLandscape+",cH="+cardHeight);
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

		try{
			while (landscape) {
		long tsLong = System.currentTimeMillis();


				Thread.sleep(39);

				if(scale != 0){
					if(selfQueue.size() > 0){
						synchronized (selfQueue){
							if(selfQueue.size() > 0){
								Bitmap b = selfQueue.peek();
								try {
									processFrame(b, cropRatioTop, cropRatioBottom, cropRatioLeft, cropRatioRight, "out");
								} catch (Exception e) {
									e.printStackTrace();
								}
								selfQueue.poll();
								
								gameBridge.recycleBitmap(b);
							}
						}
					}

				}else{
					Log.e("没有获取到值","virH="+scale+","+cardState.getOutArea()[1]+","+cardState.getServiceName());
				}
			}
		} catch (Exception e) {
			System.out.println("ReadThread："+e);
			e.printStackTrace();
		}
	}


}
