/*
 * Cleans and reads card images: recognize and recognizeSp binarize a screen region, remove noise
 * by finding outer contours and painting over their bounding boxes, then hand the result to the
 * ocr3 helper's recognizeCardAlt and return its text with spaces removed. filterContours and
 * filterRegions find contours on a copy processed by the native jniImageCardDilate call and blank
 * regions on the output bitmap they are given. filterCardImage finds contours on an inverted gray
 * copy instead. The thresholds used are chosen from the service name read from the Context in the
 * constructor and from the tag the caller passes.
 */
package com.ixtazo.mn.yhp.thread.ocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardOcr {
	
/**
 * Kernel size passed to jniImageCardDilate in the default case; dilateSizeSp (3) replaces it only
 * in filterContours for "Child_Gg" services with an "sp" tag.
 */
private double dilateSize = 2;
private double dilateSizeSp = 3;
private double extraDilate = 0;
private Context context;
private CardRecognizer imageCropper;
private BitmapEdgeScanner regionCropper;
private CopencvUtil cvUtil;
private com.ixtazo.mn.ocr3.CardOcr ocrHelper;
/**
 * Simple name of the Context, filled in by the constructor; every per-game rule in this class is a
 * substring test on it.
 */
private String serviceName="";
private boolean isNbmjgGame = false;
	
/**
 * Builds every helper used later. If any step throws, the error is logged and
 * ServiceStopper2.stopAllServices is called, and the remaining fields stay null.
 */
public CardOcr(String imgPath, Context context) {
	try {
		ocrHelper = new com.ixtazo.mn.ocr3.CardOcr(imgPath, context);
		serviceName = ServiceStopper2.getContextSimpleName(context);
		this.context = context;
		cvUtil = new CopencvUtil();
		imageCropper = new CardRecognizer();
		regionCropper = new BitmapEdgeScanner();
		// Substring match, so every service whose name contains "Child_Nbmjg" gets the extra "out"
		// filtering in recognize.
		if (serviceName.contains("Child_Nbmjg")) {
			isNbmjgGame = true;
		}
		com.ixtazo.mn.util.log.Logger.writeLog("tess init 0");
	} catch (Exception e) {
		Logger.writeLog("tess 初始化出错:"+e);
		e.printStackTrace();
		ServiceStopper2.stopAllServices(context);
	}
}
	
	/**
	 * Blanks, on outputBitmap, the bounding box of each outer contour that fails the keep rule for
	 * its tag or is a wide low contour (isPopPai). Returns outputBitmap, which is null only if
	 * inputBitmap is null.
	 */
	public Bitmap filterContours(Bitmap inputBitmap, Bitmap outputBitmap, String tag,double size) {
		long startTime = System.currentTimeMillis(); 
		Mat mat=null, fixedGrayMat = null;

		if (inputBitmap == null) {
			return null;
		}
		mat = MatBitmapConverter.toMat(inputBitmap);
		fixedGrayMat = mat.clone();
		// Here the tag only has to contain "sp", but the keep rule below needs tag to equal "sp"
		// exactly.
		if (serviceName.contains("Child_Gg") && tag.contains("sp")) {
			cvUtil.jniImageCardDilate(fixedGrayMat.getNativeObjAddr(), fixedGrayMat.getNativeObjAddr(), dilateSizeSp, size);
		} else {
			cvUtil.jniImageCardDilate(fixedGrayMat.getNativeObjAddr(), fixedGrayMat.getNativeObjAddr(), dilateSize, size);
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		// Only outer contours are found, stored in compressed form.
		Imgproc.findContours(fixedGrayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0;
		// index is incremented before use, so contours.get(index - 1) is always the current item.
		for (MatOfPoint item : contours) {
			index++;
			Imgproc.drawContours(mat, contours, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(item);
			// Centroid row is the first moment m01 divided by the area m00.
			int rotio = (int)(moments.m01 / moments.m00);//质心纵坐标
			Rect bound = Imgproc.boundingRect(contours.get(index - 1));
			// Wider than 200 × valueO and starting below half of fixedGrayMat.rows(); such a contour
			// is blanked even if it passes the size test.
			boolean isPopPai = bound.width > MyApp.scale * 200 && bound.y > fixedGrayMat.rows()/2;
			// Example for the "sp" rule with a 40 × 120 image: a contour is kept only if it is 13
			// to 20 wide, at least 7 high and not 40 high.
			if (tag.equals("sp")) {
				// With tag "sp", a contour is kept only if it is at least 13 wide and 7 high, not
				// exactly fixedGrayMat.rows() high, and no wider than a sixth of fixedGrayMat.cols();
				// every other contour is blanked.
				boolean isTiny = !(bound.width >= 13 && bound.height >= 7 && bound.height != fixedGrayMat.rows() && bound.width <= fixedGrayMat.cols() / 6);
				if (!isTiny && ! isPopPai) {
					continue;
				}
				outputBitmap = ocrHelper.blankRegion(bound.x, 
						bound.y, 
						bound.width,
						bound.height,
						outputBitmap);
			} else {
				// The non-"sp" rule also needs the centroid row from rotio to be at least a
				// quarter of fixedGrayMat.rows().
				boolean isTiny = !(bound.width >= 7 && bound.height >= 7 && bound.height != fixedGrayMat.rows() &&
								 (bound.y < fixedGrayMat.rows()/2 || fixedGrayMat.cols() >= 12 && fixedGrayMat.cols() <= 14) && 
								 rotio >= fixedGrayMat.rows()/4);
				if (!isTiny && ! isPopPai) {
					continue;
				}
				outputBitmap = ocrHelper.blankRegion(bound.x, 
						bound.y, 
						bound.width,
						bound.height,
						outputBitmap);
			}
		}
		MatBitmapConverter.releaseMats(mat, fixedGrayMat, hierarchy, contours);
		return outputBitmap;
	}
	
	/**
	 * Inverts a gray copy so that dark pixels become the nonzero foreground that findContours
	 * traces, then blanks every contour selected by the rules for this service name and tag.
	 */
	public Bitmap filterCardImage(Bitmap inputImg, String tag) {
		long startTime = System.currentTimeMillis();		
		if (inputImg == null) {
			return null;
		}
		Mat mat = MatBitmapConverter.toMat(inputImg);
		Mat grayImg = mat.clone();
		Imgproc.cvtColor(grayImg, grayImg, Imgproc.COLOR_BGR2GRAY);
		Core.bitwise_not(grayImg, grayImg);
		List<MatOfPoint> ctrs = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(grayImg, ctrs, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0;
		// blankRegion is always given a fresh mutable copy of outputImg, so inputImg itself is
		// never passed to it.
		Bitmap outputImg = inputImg;
		for (MatOfPoint ctr : ctrs) {
			index++;
			Imgproc.moments(ctr);
			Rect bound = Imgproc.boundingRect(ctrs.get(index - 1));
			boolean isLeft,isRight,isSmall,isIpcae,filter;
			// Nbmjg and Lymj services use the tag: tags containing "out" get one rule set, and all
			// other tags get another.
			if (serviceName.contains("Child_Nbmjg")||serviceName.contains("Child_Lymj")) {
				if (tag.contains("out")) {
					if (serviceName.contains("Child_NbmjgNbFhb")) {
						// For NbmjgNbFhb "out" images, a single contour larger than 20 ×
						// MyApp.scale in both directions ends the call with null, after the Mats
						// are released.
						if (bound.width > MyApp.scale * 20 && bound.height > MyApp.scale * 20) {
							MatBitmapConverter.releaseMats(mat, grayImg, hierarchy, ctrs);
							return null;
						}
						// With 30 rows, rows()/1.5 is 20, so a contour whose bottom edge is on the
						// last row and whose top is below row 20 is blanked even if it is large.
						isLeft = bound.width < MyApp.scale * 2 || bound.width < 2 || bound.height < 3 || 
						(bound.y + bound.height == grayImg.rows() && bound.y > grayImg.rows()/1.5);
						isRight = (bound.width < MyApp.scale * 2 || bound.width < 2) && 
						(bound.height > grayImg.rows()/1.5) &&  
						bound.y + bound.height == grayImg.rows();
					} else {
						isLeft = bound.width < MyApp.scale * 3 || bound.width < 3 || bound.height < 3 || 
						(bound.y + bound.height == grayImg.rows() && bound.y > grayImg.rows()/1.5);
						isRight = (bound.width < MyApp.scale * 4 || bound.width < 4) && 
						(bound.height > grayImg.rows()/1.5) &&  
						bound.y + bound.height == grayImg.rows();
					}
					filter = isLeft || isRight;

				} else {
					if(!(serviceName.contains("Child_NbmjgNbFhb") &&  tag.contains("sp_nb_pop"))){
						// _len1 is the x position, in units of MyApp.scale, to the right of which
						// short or very narrow contours count as small; 120 applies only to
						// LymjFhSkfkbMk and 100 to the other services in this branch.
						int _len1 = 100;
						if (serviceName.contains("Child_LymjFhSkfkbMkService")) {
							_len1 = 120;
						}
						isLeft = (bound.y < grayImg.rows() / 4 && bound.width < MyApp.scale * 3 && bound.height < MyApp.scale * 3) || 
						bound.width > MyApp.scale * 40;
						isRight = (bound.y > grayImg.rows()/1.2 && (bound.width < MyApp.scale * 3 || bound.height < MyApp.scale * 3)) ;
						isSmall = ((bound.x > _len1 * MyApp.scale) && (bound.width < 2 || bound.height < grayImg.rows() / 1.9));
						isIpcae = (bound.width < 3 || bound.height < 3 || (bound.y + bound.height == grayImg.rows() && bound.y > grayImg.rows()/1.5));
						filter = isLeft || isRight || isSmall || isIpcae;
					}else {
						isLeft = (bound.y < grayImg.rows() / 4 && bound.width < MyApp.scale * 2 && bound.height < MyApp.scale * 2) 
						|| bound.width > MyApp.scale * 40;
						isRight = (bound.y > grayImg.rows()/1.2 && (bound.width < MyApp.scale * 2 || bound.height < MyApp.scale * 2)) ;
						isSmall = ((bound.x > MyApp.scale * 100) && (bound.width < 2 || bound.height < grayImg.rows() / 1.9));
						isIpcae = (bound.y + bound.height == grayImg.rows() && bound.y > grayImg.rows()/1.5);

						filter = isLeft || isRight || isSmall || isIpcae;
					}
				}
			} else {
				// Services that are neither Nbmjg nor Lymj ignore the tag and use only these three
				// rules, with 80 × MyApp.scale as the small-contour x limit.
				isLeft = (bound.y < grayImg.rows() / 4 && bound.width < MyApp.scale * 3 && bound.height < MyApp.scale * 3);
				isRight = (bound.y > grayImg.rows()/1.2 && (bound.width < MyApp.scale * 3 || bound.height < MyApp.scale * 3)) ;
				isSmall = ((bound.x > MyApp.scale * 80) &&
						   (bound.width < 2 || bound.height < grayImg.rows() / 1.9));
				filter = isLeft || isRight || isSmall;
			}
			// 贴着右边或占满整个高度的轮廓也要遮盖
			boolean 底边 = (bound.x + bound.width == inputImg.getWidth() || bound.height == inputImg.getHeight());
			if (!底边 && !filter) {
				continue;
			}
			outputImg = ocrHelper.blankRegion(bound.x, 
					bound.y, 
					bound.width,
					bound.height,
					outputImg.copy(outputImg.getConfig(), true));
		}
		MatBitmapConverter.releaseMats(mat, grayImg, hierarchy, ctrs);
		return outputImg;
	}

	

	/**
	 * 识别图片中的牌
	 * @param recognizePic 识别的图片
	 * @param right 二值化阈值
	 * @return 识别结果，去掉空格
	 */
	public String recognize(Bitmap recognizePic,String mPreName,int right,int w,int h,int isOut,double size,int isHandCard) {

		// bj tracks the bitmap that is recycled at the end; it starts as recognizePic, so on the
		// too-small path the caller's bitmap is recycled.
		Bitmap bj = recognizePic;
		String card = "";
		try {
        
            	// Images 14 px or less in either direction are only logged, and the result stays
            	// "".
            	if (recognizePic.getWidth() <= 14 || recognizePic.getHeight() <= 14) {
            		Log.e("OCR","s_right="+recognizePic.getWidth()+"，w="+bj.getWidth()+"，h="+bj.getHeight());
            	} else {
            		Bitmap binImage = imageCropper.binarize(recognizePic, right);//二值化
					if (isNbmjgGame) {
						binImage = filterCardImage(binImage, "out");
					}
					bj = binImage;
            	
					if (binImage != null) {
						// isHandCard selects the cleanup: 1 and 4 blank the top 3 rows (4 across
						// the full width) and 2 blanks the top row. 3 and 5 blank nothing first.
						// 1, 3, 4 and 5 then use filterContours. 2 and any other value use
						// filterRegions, and the default also blanks the top 2 rows first.
						switch (isHandCard) {
							case 1:
							binImage = ocrHelper.blankRegion(0, 0, binImage.getWidth() - 1, 3, binImage); 
							bj = filterContours(binImage, binImage, mPreName, size);
							break;
							case 2:
							binImage = ocrHelper.blankRegion(0, 0, binImage.getWidth() - 1, 1, binImage); 
							bj = filterRegions(binImage, binImage, mPreName, size);
							break;
							case 3:
							bj = filterContours(binImage, binImage, mPreName, size);
							break;
							case 4:
							binImage = ocrHelper.blankRegion(0, 0, binImage.getWidth(), 3, binImage); 
							bj = filterContours(binImage, binImage, mPreName, size);
							break;
							case 5:
							bj = filterContours(binImage, binImage, mPreName, size);
							break;
							default:
							binImage = ocrHelper.blankRegion(0, 0, binImage.getWidth() - 1, 2, binImage); 
							bj = filterRegions(binImage, binImage, mPreName, size);
						}
                		
                		
                		// The name prefix, size and mode are passed on unchanged. Spaces are
                		// stripped from the text returned.
                		card = ocrHelper.recognizeCardAlt(bj, mPreName, w, h, isOut, isHandCard).replace(" ", "");
            		}
            	}
			bj.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}
	
	/**
	 * When highFilter is 0, the image is cut at the edge found by findLeftEdge with 130. Otherwise
	 * it keeps its full width.
	 */
	public String recognizeSp(Bitmap recognizePic,String mPreName,int right,int w,int h,int isOut,double size,int isHandCard,int highFilter) {

		String card = "";
		try {
				Bitmap bj = recognizePic;
				// The top-left 40 × 2 strip is blanked before the edge search.
				bj = ocrHelper.blankRegion(0, 0, 40, 2, bj);//做遮盖
				int s_right = highFilter == 0 ? ocrHelper.findLeftEdge(bj,130) : bj.getWidth();
				// A usable width of 400 or less, or a height of 20 or less, is only logged, and ""
				// is returned.
				if (s_right <= 400 || bj.getHeight() <= 20) {
					Log.e("OCR","sp_right="+s_right+"，ImgW="+bj.getWidth());
					Logger.writeLog("SpcheckErr："+"sp_right="+s_right+"，ImgW="+bj.getWidth());
				} else {
					bj = regionCropper.cropRect(bj,0,0,s_right,bj.getHeight());
					bj = imageCropper.binarize(bj, right);

					// Here mPreName doubles as the tag, so its content selects the filterCardImage
					// rules.
					bj = filterCardImage(bj, mPreName);
					if (bj != null) {
						if (isHandCard == 1) {
							bj = filterContours(bj, bj, mPreName, size);
						} else {
							bj = filterRegions(bj, bj, mPreName, size);
						}
						card = ocrHelper.recognizeCardAlt(bj, mPreName, w, h, isOut, isHandCard).replace(" ", "");
					}
				}
				bj.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}
	
	
	/**
	 * Like filterContours but with one kernel size for every tag. Each contour is blanked on
	 * outputImg when it is tiny, short and narrow, or exactly the image height. Returns outputImg.
	 */
	public Bitmap filterRegions(Bitmap inputImg, Bitmap outputImg, String tag,double size) {
		long startTime = System.currentTimeMillis();		
		if (inputImg == null) {
			return null;
		}
		Mat mat = MatBitmapConverter.toMat(inputImg);
		Mat grayImg = mat.clone();

		cvUtil.jniImageCardDilate(grayImg.getNativeObjAddr(), grayImg.getNativeObjAddr(), dilateSize, size);
		List<MatOfPoint> ctrs = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(grayImg, ctrs, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0;
		for (MatOfPoint ctr : ctrs) {
			index++;
			Imgproc.drawContours(mat, ctrs, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(ctr);
			double h = moments.m01;
			double w = moments.m00;
			Rect bound = Imgproc.boundingRect(ctrs.get(index - 1));
			// The default rule blanks contours under 4 wide or shorter than rows() / 3.5, short
			// narrow ones, and ones exactly rows() high. With rows() = 35, every contour under 10 high
			// is blanked.
			boolean isTiny = bound.width < 4 || bound.height < grayImg.rows()/3.5;
			boolean isNarrower = bound.height < grayImg.rows()/2 && bound.width < 7;
			boolean isHigher = bound.height == grayImg.rows();
			boolean filter = (isTiny || isNarrower || isHigher);
			// For Nbmjg and Lymj services this rule set replaces the default one entirely, rather
			// than adding to it.
			if (serviceName.contains("Child_Nbmjg")||serviceName.contains("Child_Lymj")) {
				boolean isLeft = (bound.y < grayImg.rows() / 4 && bound.width < MyApp.scale * 3 && bound.height < MyApp.scale * 3) || 
								 bound.width > MyApp.scale * 35;
				boolean isRight = (bound.y > grayImg.rows()/1.2 && (bound.width < MyApp.scale * 3 || bound.height < MyApp.scale * 3)) ;
				// Here "small" means under 2 wide or under 7 high, and lying right of 100 ×
				// MyApp.scale.
				boolean isSmall = ((bound.width < 2 || bound.height < 7) && (bound.x > MyApp.scale * 100));
				filter = (isLeft || isRight || isSmall);
			}
			if(filter){
				outputImg = ocrHelper.blankRegion(bound.x, 
											bound.y, 
											bound.width,
											bound.height,
											outputImg);
			}
		}
		MatBitmapConverter.releaseMats(mat, grayImg, hierarchy, ctrs);
		return outputImg;
	}

	
	
    

}
