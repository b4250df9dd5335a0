/*
 * Prepares card images for text recognition and runs it. recognizeCard and recognizeSpText
 * binarize a bitmap, remove noise contours with filterNoise or filterNoiseAlt, blank unwanted
 * contours with filterContours or filterContoursSimple (chosen by ndac), then pass the result to
 * cropper.recognizeCardAlt and remove spaces. Each filter converts the bitmap to a Mat, processes
 * a clone, finds external contours, and blanks the bounding box of each rejected contour in the
 * bitmap through cropper.blankRegion. Thresholds depend on the serviceName captured at
 * construction and on MyApp.scale.
 */
package com.ixtazo.mn.yhp.ocr8;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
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

public class CardOcrEngine {

	/**
	 * Supplies blankRegion, findLeftEdge and recognizeCardAlt, which every pipeline in this class
	 * depends on.
	 */
	private CardOcr cropper;
	private CardRecognizer bitmapProcessor;
	private CopencvUtil opencvUtil;
	private BitmapEdgeScanner debugSaver;
	/**
	 * Substring checks on this name select per-service thresholds; if the constructor fails before
	 * assigning it, it stays "" and no service-specific branch matches.
	 */
	private String serviceName = "";
	private Context context = null;

	/**
	 * dilateFactor is the fallback dilation in filterContours and the only dilation in
	 * filterContoursSimple; dilateFactorSp applies in filterContours only for the Child_BfedyDdz
	 * plus "sp" case.
	 */
	private double dilateFactor    = 2.0;
	private double dilateFactorSp   = 3.0;
	private double marginOffset     = 0.0;
	/**
	 * When false, recognizeCard skips filterNoise; the constructor clears it for two service
	 * names.
	 */
	private boolean useOutlineTrim  = true;
	/**
	 * Builds the helpers in order; on any exception it logs, calls
	 * ServiceStopper2.stopAllServices, and leaves every field assigned after the failing step
	 * null.
	 */
	public CardOcrEngine(String DATA_PATH, Context context){
		try {
			cropper = new CardOcr( DATA_PATH, context);
			serviceName = ServiceStopper2.getContextSimpleName(context);
			this.context=context;
			opencvUtil = new CopencvUtil();
			bitmapProcessor = new CardRecognizer();
			debugSaver = new BitmapEdgeScanner();

			if (serviceName.contains("Child_bflnyxDdzService") ||
					serviceName.contains("Child_BflyqpDdzService")) {
				useOutlineTrim=false;
			}
			Logger.writeLog("tess init 0");
		}catch (Exception e){
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context );
		}
	}

	/**
	 * Blanks, in bitmap, the bounding box of each rejected contour found in a dilated copy of
	 * binBitmap, and returns the accumulated result (bitmap itself if nothing is rejected).
	 * Returns null for a null binBitmap.
	 */
	public Bitmap filterContours(Bitmap binBitmap, Bitmap bitmap, String sp_num, double yval){
		long startTime = System.currentTimeMillis();
		if (binBitmap==null) {
			return null;
		}
		Mat forSrc = MatBitmapConverter.toMat(binBitmap);
		Mat objMat = forSrc.clone();

		boolean boolFlag_1 = serviceName.contains("Child_BfedyDdz");
		boolean boolFlag_2 = serviceName.contains("Child_ZzGnqWx_DspService");
		boolean boolFlag_3 = serviceName.contains("Child_BfedyDdz");

		// Dilation factor: dilateFactorSp (3.0) for Child_BfedyDdz when sp_num contains "sp"; for
		// Child_ZzGnqWx_DspService, 2.5 without "sp" and 3.0 with it; 4.0 for Child_BfedyDdz
		// without "sp"; otherwise dilateFactor (2.0).
		if(boolFlag_1 && sp_num.contains("sp")){
			// Source and destination share one native address, so objMat is dilated in place while
			// forSrc stays undilated.
			opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),dilateFactorSp,yval);
		}else{
			if(boolFlag_2){
				if(!sp_num.contains("sp")){
					opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),2.5,yval);
				}else{
					opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),3.0,yval);
				}
			}else if(boolFlag_3){
				opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),4.0,yval);
			}else{
				opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),dilateFactor,yval);
			}
		}

		List<MatOfPoint> lmContours = new ArrayList<MatOfPoint>();
		org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();

		// external contours only, simple chain approximation
		Imgproc.findContours(objMat, lmContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0 ;
		// Each blankRegion result replaces bm, so blanked regions accumulate across contours.
		Bitmap bm = bitmap ;

		for(MatOfPoint cont : lmContours){
			// index keeps step with the loop, so lmContours.get(index-1) is the current cont.
			index++;

			boolean bRemoveFlag = false;

			Imgproc.drawContours(forSrc, lmContours, -1, new Scalar(0,255,0), 1);
			Moments moments = Imgproc.moments(cont);


			// When a contour encloses no area and m00 and m01 are both 0, 0/0 is NaN and the int
			// cast gives 0, so in the non-"sp" branch centroidY < rows/4 removes it whenever rows
			// >= 4.
			int centroidY = (int) (moments.m01 / moments.m00) ;


			Rect rect = Imgproc.boundingRect(lmContours.get(index-1));

			// This uses exact equality, while the dilation choice above uses contains, so a value
			// such as "sp1" gets the "sp" dilation but the general size rule below.
			if(sp_num.equals("sp")){
				// Removes boxes narrower than 13, shorter than 7, spanning the full height, or
				// wider than cols/6 (integer division); with 600 columns, any box wider than 100
				// is blanked.
				if (rect.width < 13 || rect.height < 7 || rect.height == objMat.rows() || rect.width> objMat.cols()/6 ) {
					bRemoveFlag = true;
				}


				if (bRemoveFlag) {
					bm = cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bm);

				}
			}else{
				// With 40 rows and a width outside 12..14, a box is removed if its top is at row
				// 20 or lower, or its centroid lies above row 10, besides the size limits (width 7
				// to 80*scale, height at least 7 and below full height).
				if (rect.width < 7 || rect.width > MyApp.scale * 80 || rect.height < 7 || rect.height == objMat.rows() ||
						(rect.y >= (objMat.rows()/2) && (objMat.cols()<12 || objMat.cols()>14)) || centroidY < objMat.rows() /4  ) {
					bRemoveFlag = true;
				}

				if (bRemoveFlag) {
					bm = cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bm);

				}
			}
		}

		MatBitmapConverter.releaseMats(forSrc, objMat, hierarchy, lmContours);
		return bm;
	}

	/**
	 * Removes specks, edge-touching boxes and oversized boxes from bitmap. Returns null for null
	 * input.
	 */
	public Bitmap filterNoise(Bitmap bitmap,String c_line_type){
		if (bitmap==null) {
			return null;
		}

		Mat forSrc = MatBitmapConverter.toMat(bitmap);
		Mat objMat = forSrc.clone();
		if(serviceName.contains("Child_Xl")){
			// For Child_Xl services the copy is eroded instead of being converted to gray and
			// inverted.
			opencvUtil.jniImageCardErode( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),1.0,1.0);
		}else{
			// Gray conversion then inversion makes dark pixels nonzero, which are the pixels
			// findContours traces.
			Imgproc.cvtColor(objMat, objMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(objMat, objMat);
		}

		List<MatOfPoint> lmContours = new ArrayList<MatOfPoint>();
		org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();

		Imgproc.findContours(objMat, lmContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0;
		Bitmap bm = bitmap;

		for(MatOfPoint cont : lmContours){
			// Once blankRegion yields null, the remaining contours are skipped and null is
			// returned.
			if(bm==null){
				continue;
			}

			index++;

			Moments moments = Imgproc.moments(cont);

			boolean bRemoveFlag = false;

			Rect rect = Imgproc.boundingRect(lmContours.get(index-1));

			boolean bDeleteAlone = false;
			boolean bDelete = false;
			boolean bDelMinItem = false;

			// thin or short contour far to the right
			if (rect.x > MyApp.scale * 100 && (rect.width < 2 || rect.height < objMat.rows()/1.9)) {
				bDeleteAlone = true;
			}
			if(bDeleteAlone ){
				bDelete = true;
			}

			// With 60 rows and scale 1, a box starting below row 50 is removed if its width or
			// height is under 3.
			if (rect.y > objMat.rows()/1.2 && ( (rect.width < MyApp.scale *3) || (rect.height < MyApp.scale*3) )) {
				bDelMinItem = true;
			}
			if ( (rect.width < 2 ) || (rect.height < 7 ) || (rect.width> MyApp.scale * 80 )) {
				bDelMinItem = true;
			}


			if (bDelete || bDelMinItem) {
				bRemoveFlag = true;
			}

			// contour touching the right edge or spanning the full height
			boolean bRemoveFlag2= false;

			int co = rect.x + rect.width ;
			int co2 = rect.height ;
			// Compared against bm, whose size equals objMat's because both come from the same
			// bitmap.
			if(co == bm.getWidth() || co2 == bm.getHeight()){
				bRemoveFlag2 = true;
			}

			// This service also drops boxes touching the bottom row or wider than 25*scale; with
			// scale 2, wider than 50.
			if(serviceName.contains("Child_ZzGnqWx_DspService")){
				if(rect.height == objMat.rows() || (rect.y+rect.height) == objMat.rows() ){
					bRemoveFlag = true;
				}
				if(rect.width > (int)(MyApp.scale * 25)){
					bRemoveFlag = true;
				}
			}


			if(bRemoveFlag||bRemoveFlag2){
				if(bm!=null){
					// Blanking is applied to a fresh mutable copy, so the bitmap passed to this
					// call is never handed to blankRegion itself.
					Bitmap copy = bm.copy(bm.getConfig(), true);
					bm = cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, copy);

				}
			}
		}


		MatBitmapConverter.releaseMats(forSrc, objMat, hierarchy, lmContours);
		return bm;
	}

	/**
	 * Returns the recognized text without spaces, or "" when either side is 14 pixels or less (the
	 * input is then recycled) or when any exception occurs. c_imei is passed on as sp_num.
	 */
	public String recognizeCard(Bitmap bitmap,String c_imei,int yd,int xa,int xb,int ic,double ym,int ndac) {
		String sb = "";
		int width = 0;
		try {

			width = bitmap.getWidth();

			if(width <= 14 || bitmap.getHeight() <= 14){
				Log.e("OCR", "cy_right="+width+"，w="+bitmap.getWidth()+"，h="+bitmap.getHeight());
				bitmap.recycle();
				return sb;
			}


			// yd is the binarization parameter passed to CardRecognizer.
			Bitmap bmp=bitmapProcessor.binarize(bitmap, yd);

			if(serviceName.contains("Child_Fzssd_ThsService")){
				int left = 0;
				int top = bmp.getHeight()-2;
				int right = bmp.getWidth()-1;
				int bottom = 1;
				// Read as x, y, width, height like the other blankRegion calls, this blanks a
				// one-pixel band at row height-2.
				bmp = cropper.blankRegion( left, top, right, bottom, bmp);
			}
			if(useOutlineTrim){
				bmp = filterNoise(bmp,"out");
			}

			if(bmp!=null){
				// ndac 1 blanks the top 3 rows over width-1, 2 blanks the top row, 4 blanks the
				// top 3 rows at full width, and 3 and 5 blank nothing; all of these then use
				// filterContours. Any other value blanks the top 2 rows and uses the simpler size
				// filter.
				switch(ndac){
					case 1:
						bmp=cropper.blankRegion(0, 0, bmp.getWidth()-1, 3,bmp);
						bmp=filterContours(bmp,bmp,c_imei,ym);
						break;
					case 2:
						bmp=cropper.blankRegion(0, 0, bmp.getWidth(), 1,bmp);
						bmp=filterContours(bmp,bmp,c_imei,ym);
						break;
					case 3:
						bmp=filterContours(bmp,bmp,c_imei,ym);
						break;
					case 4:
						bmp=cropper.blankRegion(0, 0, bmp.getWidth(), 3,bmp);
						bmp=filterContours(bmp,bmp,c_imei,ym);
						break;
					case 5:
						bmp=filterContours(bmp,bmp,c_imei,ym);
						break;
					default:
						Bitmap bmy=cropper.blankRegion(0, 0, bmp.getWidth()-1, 2,bmp);
						bmp=filterContoursSimple(bmy,bmy,c_imei,ym);
				}

				// xa, xb, ic and ndac go straight to the recognizer; spaces are then removed from
				// its text.
				String ocrVal = cropper.recognizeCardAlt(bmp, c_imei, xa, xb, ic,ndac);
				sb = ocrVal;
				sb = sb.replace(" ", "");
			}

			bmp.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Blanks a top-left strip, picks a crop width, rejects narrow or short images, then crops,
	 * binarizes, filters and recognizes. Returns "" on rejection or any exception.
	 */
	public String recognizeSpText(Bitmap bitmap,String c_imei,int yd,int xa,int xb,int ic,double ym,int ndac,int blank) {
		String sb = "";
		Bitmap mImg=bitmap;

		int cropWidth = 0;
		try {
			Bitmap mImgTemp = mImg;
			if(serviceName.contains("Child_ZzGnqWx_DspService")){
				// The strip is 50*scale wide and 1 row high for this service, and 40 wide and 2
				// rows high otherwise.
				mImgTemp = cropper.blankRegion(0, 0, (int)(MyApp.scale * 50), 1, mImgTemp);
			} else {
				mImgTemp = cropper.blankRegion(0, 0, 40, 2, mImgTemp);
			}

			cropWidth=mImgTemp.getWidth();

			if(blank==0){
				// Only when blank is 0 does findLeftEdge's result replace the full width as the
				// crop width.
				cropWidth=cropper.findLeftEdge(mImgTemp, 100);
			}

			// For example, a crop width of 1300 with a height of 30 passes, while 1200 or a height
			// of 20 is rejected, and the image is logged through logStart.
			if(cropWidth <= 1200 || mImgTemp.getHeight()<=20){
				BitmapEdgeScanner.logStart(mImgTemp, "ocr_sp_0/"+c_imei+"-"+mImgTemp.getWidth());
				Log.e("OCR", "sp_right="+cropWidth+"，ImgW="+mImgTemp.getWidth());
				Logger.writeLog("SpcheckErr："+"sp_right="+cropWidth+"，ImgW="+mImgTemp.getWidth());
				mImgTemp.recycle();
				return sb;
			}

			// Keeps columns 0 to cropWidth at full height.
			Bitmap g_mImg=debugSaver.cropRect(mImgTemp, 0, 0, cropWidth, mImgTemp.getHeight());



			Bitmap bmp=bitmapProcessor.binarize(g_mImg, yd);
			bmp=filterNoiseAlt(bmp,c_imei);

			if(ndac == 1){
				// ndac 1 uses the per-service filter; every other value uses the fixed size rule.
				mImgTemp=filterContours(bmp,bmp,c_imei,ym);
			} else {
				mImgTemp=filterContoursSimple(bmp,bmp,c_imei,ym);
			}

			String ocrVal = cropper.recognizeCardAlt(mImgTemp, c_imei, xa, xb, ic,ndac);
			sb = ocrVal;
			sb = sb.replace(" ", "");

			mImgTemp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Like filterContours, but always dilates with dilateFactor and applies a single size rule
	 * whatever the service or sp_num.
	 */
	public Bitmap filterContoursSimple(Bitmap binBitmap, Bitmap bitmap, String sp_num, double yval){
		long startTime = System.currentTimeMillis();
		if (binBitmap==null) {
			return null;
		}
		Mat forSrc = MatBitmapConverter.toMat(binBitmap);
		Mat objMat = forSrc.clone();

		opencvUtil.jniImageCardDilate( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),dilateFactor,yval);

		List<MatOfPoint> lmContours = new ArrayList<MatOfPoint>();
		org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();

		Imgproc.findContours(objMat, lmContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0 ;
		Bitmap bm = bitmap ;

		for(MatOfPoint cont : lmContours){
			index++;

			boolean bRemoveFlag = false;

			Imgproc.drawContours(forSrc, lmContours, -1, new Scalar(0,255,0), 1);
			Moments moments = Imgproc.moments(cont);


			double centroidY = moments.m01 / moments.m00;


			Rect rect = Imgproc.boundingRect(lmContours.get(index-1));

			// && binds tighter than ||, so a contour is blanked when rect.width < 4, or rect.height <
			// i/3.5, or both rect.height < i/2 and rect.width < 7, or rect.height equals i. With i = 70 the
			// bounds are 20 and 35.
			if (rect.width < 4 || rect.height < objMat.rows()/3.5 || rect.height < objMat.rows()/2 && rect.width < 7 || rect.height == objMat.rows()){
				bRemoveFlag = true;
			}

			if (bRemoveFlag) {

				bm = cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, bm);

			}
		}

		MatBitmapConverter.releaseMats(forSrc, objMat, hierarchy, lmContours);
		return bm;
	}

	/**
	 * Like filterNoise, but the far-position rule starts at 200 * scale and uses objMat.rows()/3, and
	 * the ZzGnqWx service rules differ.
	 */
	public Bitmap filterNoiseAlt(Bitmap bitmap,String c_line_type){
		if (bitmap==null) {
			return null;
		}

		Mat forSrc = MatBitmapConverter.toMat(bitmap);
		Mat objMat = forSrc.clone();

		if(serviceName.contains("Child_Xl")){
			opencvUtil.jniImageCardErode( objMat.getNativeObjAddr(), objMat.getNativeObjAddr(),1.0,1.0);
		}else{
			Imgproc.cvtColor(objMat, objMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(objMat, objMat);
		}

		List<MatOfPoint> lmContours = new ArrayList<MatOfPoint>();
		org.opencv.core.Mat hierarchy = new org.opencv.core.Mat();

		Imgproc.findContours(objMat, lmContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int index = 0;
		Bitmap bm = bitmap;

		for(MatOfPoint cont : lmContours){
			if(bm==null){
				continue;
			}

			index++;

			Moments moments = Imgproc.moments(cont);

			boolean bRemoveFlag = false;

			Rect rect = Imgproc.boundingRect(lmContours.get(index-1));

			boolean bDelMinItem = false;

			// With scale 1 and 45 rows, this means x > 200 and either width < 2 or height < 15.
			if  (rect.x > 200* MyApp.scale && ((rect.width < 2) || (rect.height < objMat.rows()/3))) {
				bDelMinItem = true;
			}
			if (rect.y > objMat.rows()/1.2 && ( (rect.width < MyApp.scale *3) || (rect.height < MyApp.scale*3) )) {
				bDelMinItem = true;
			}
			if ( (rect.width < 2 ) || (rect.height < 7 ) || (rect.width> MyApp.scale * 80 )) {
				bDelMinItem = true;
			}


			if (bDelMinItem) {
				bRemoveFlag = true;
			}

			boolean bRemoveFlag2= false;

			int co = rect.x + rect.width ;
			int co2 = rect.height ;
			if(co == bm.getWidth() || co2 == bm.getHeight()){
				bRemoveFlag2 = true;
			}

			if(serviceName.contains("Child_ZzGnqWx_DspService")){
				// Boxes ending on the bottom row are removed outright; others are checked against
				// the mid-height band.
				if((rect.height + rect.y) == objMat.rows() ){
					bRemoveFlag = true;
				}else {
					// With objMat.rows() = 70, rect.y must lie strictly between 20 and 35, and rect.height
					// must exceed 20 * scale.
					if(rect.y > (objMat.rows()/3.5) && rect.y < (objMat.rows()/2) && rect.height > MyApp.scale * 20){
						bRemoveFlag = true;
					}
				}
			}


			if(bRemoveFlag||bRemoveFlag2){
				if(bm!=null){
					// As in filterNoise, each blank goes into a new mutable copy of bm.
					Bitmap copy = bm.copy(bm.getConfig(), true);
					bm = cropper.blankRegion(rect.x, rect.y, rect.width, rect.height, copy);

				}
			}
		}


		MatBitmapConverter.releaseMats(forSrc, objMat, hierarchy, lmContours);
		return bm;
	}



}
