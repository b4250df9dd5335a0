/*
 * Prepares a card image crop for text recognition and returns the text CardOcr reads from it, with
 * spaces removed. Each recognize entry point follows the same path: a size check, binarization
 * through CardRecognizer, optional border cleanup, one contour-removal pass chosen by removeMode,
 * then recognizeCardText. Each contour pass finds external contours on a processed copy. For each
 * contour whose bounding box meets that pass's test, it hands the box to cardOcr.blankRegion and
 * carries the returned bitmap forward. The service tag, read once in the constructor, sets the
 * dilation strength and whether cleanBorders runs.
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

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * OCR 文字识别工具类。
 *
 * 识别前对图像做二值化、去边框和去除小轮廓，再交给 CardOcr 识别。
 */
public class TextRecognizer {
	private CardOcr cardOcr;
	/**
	 * Matched with contains(), so any tag that includes a service name picks up that service's
	 * behaviour.
	 */
	private String serviceTag = "";// 当前宿主服务的业务标识
	private CopencvUtil opencvUtil;// OpenCV 相关工具
	private Context context;
	private BitmapEdgeScanner edgeScanner; //用来裁切图片
	private CardRecognizer cardRecognizer ;    //二值化


	private double dilateSmall=2;// 默认的膨胀强度
	/**
	 * Read only by removeSmallContours, and only when the tag names a BfGd service;
	 * removeContoursAlt always uses dilateSmall.
	 */
	private double dilateLarge=3;// BfGd 服务使用的膨胀强度
	private double zeroOffset = 0;

	/**
	 * Cleared only when the tag contains Child_XlDdzService; recognizeWithMask and
	 * recognizeWithCrop then skip cleanBorders.
	 */
	private boolean useOutline=true;// 识别前是否先去边框
	/**
	 * 构造函数
	 */
	public TextRecognizer(String Language, Context context) {
		try {
		 	cardOcr = new CardOcr(Language,context);
		 	serviceTag = ServiceStopper2.getContextSimpleName(context);
			this.context=context;
			opencvUtil = new CopencvUtil();
			cardRecognizer = new CardRecognizer();
			edgeScanner = new BitmapEdgeScanner();
			if(serviceTag.contains("Child_XlDdzService")){
				useOutline=false;
			}
			Logger.writeLog( "tess init 0");
		} catch(Exception e) {
			Logger.writeLog( "tess 初始化出错:"+e);
			e.printStackTrace();
            // On any init failure every service is stopped, and the fields not yet assigned stay
            // null for later calls.
            ServiceStopper2.stopAllServices(context);
		}
	}



	/**
	 * 去除小轮廓
	 * @param grayImage 灰度图
	 * @return Bitmap
	 */
	public Bitmap removeSmallContours(Bitmap grayImage, Bitmap rgbImage,String ocrType, double zeroOffset2){
		int count=0;
		Bitmap b_img = rgbImage;

		Long time1 = System.currentTimeMillis();
		if(grayImage==null){
			return null;
		}
		// Dilation and findContours run on the clone, so matImage keeps the undilated pixels.
		Mat matImage = MatBitmapConverter.toMat(grayImage);

		Mat forward = matImage.clone();
		if(serviceTag.contains("Child_BfGdService")||serviceTag.contains("Child_Wx_BfGdService")) {
			opencvUtil.jniImageCardDilate(forward.getNativeObjAddr(), forward.getNativeObjAddr(), dilateLarge, zeroOffset2);
		}else {
			opencvUtil.jniImageCardDilate(forward.getNativeObjAddr(), forward.getNativeObjAddr(), dilateSmall, zeroOffset2);
		}

		List<MatOfPoint> contours_matchFin = new ArrayList<>();
		Mat dest=new Mat();
		// 查找轮廓（mode 0，method 2）
		Imgproc.findContours(forward,contours_matchFin, dest,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		for(MatOfPoint item : contours_matchFin){
			count++;
			Scalar color=new Scalar(0,  255, 0); //颜色不用管
			Imgproc.drawContours(matImage,contours_matchFin,-1,color, 1);

			Moments moments = Imgproc.moments(item);
			double m00 = moments.m00;
			double m01 = moments.m01;

			// If m00 is 0, the double division gives NaN or infinity, and the int cast turns these
			// into 0 or Integer.MAX_VALUE.
			int centroidY = (int)(m01/m00);
			// count-1 is the index of item, so rect is item's own bounding box.
			Rect rect = Imgproc.boundingRect(contours_matchFin.get(count-1));




			boolean isClear = false;
			if(ocrType.equals("sp")) {
				// For "sp", a contour is kept only if it is at least 13 wide, at least 7 high, not
				// full height, and no wider than cols/6. With 120 columns, boxes wider than 20 are
				// cleared.
				isClear = !(rect.width>=13 && rect.height>=7 && rect.height != forward.rows() && rect.width <= (forward.cols()/6)) ;
			}else {
				// && binds tighter than ||, so the cols 12..14 test stands in for the upper-half
				// test. With 40 rows, a kept contour must start above row 20 and have its centroid
				// at row 10 or below.
				isClear =  !(rect.width>=7 && rect.height>=7 && rect.height != forward.rows() && (rect.y<forward.rows()/2||forward.cols()>=12&&forward.cols()<=14)&& centroidY>=forward.rows()/4);
				
			}


			if(isClear){	//查出清除的区域

				// b_img starts as rgbImage, so boxes found on the gray image are cleared on the
				// second bitmap. Callers pass the same bitmap for both.
				b_img= cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, b_img);
			}
		}

		return b_img;
	}

	/**
	 * 去除边缘轮廓及过小、过宽的轮廓
	 * @param grayImage 灰度图
	 * @return Bitmap
	 */
	public Bitmap cleanBorders(Bitmap grayImage,String ocrType){
		int count=0;
		Bitmap b_img = grayImage;

		Long time1 = System.currentTimeMillis();
		if(grayImage==null){
			return null;
		}
		Mat matImage = MatBitmapConverter.toMat(grayImage);

		Mat forward = matImage.clone();


		//1、
		if(!serviceTag.contains("Child_Xl")){
			int e_h = 6;
			// Code 6 is Imgproc.COLOR_BGR2GRAY. The inversion makes dark strokes nonzero, which
			// findContours treats as foreground.
			Imgproc.cvtColor(forward, forward, e_h);
			Core.bitwise_not(forward, forward);
		}else {

			// Xl services erode by the native helper instead, with no inversion.
			opencvUtil.jniImageCardErode(forward.getNativeObjAddr(), forward.getNativeObjAddr(), 1,1);
		}

		List<MatOfPoint> contours_matchFin = new ArrayList<>();
		Mat dest=new Mat();
		// 查找轮廓（mode 0，method 2）
		Imgproc.findContours(forward,contours_matchFin, dest,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		for(MatOfPoint item : contours_matchFin){
			count++;

			Imgproc.moments(item);
			Rect rect = Imgproc.boundingRect(contours_matchFin.get(count-1));


			boolean isClear = false;//要清除
			if(ocrType.contains("sp")) {
				// Besides short boxes (under 7 high) and very wide ones, thin boxes are cleared
				// only when under half the height. With MyApp.scale 1.5, any box wider than 120 is
				// cleared.
				isClear = ((rect.width < 2) && (rect.height<(forward.rows()/2))
						|| (rect.height < 7)
						|| rect.width  > MyApp.scale*80.0);
			}else {
				isClear = ((rect.width < 2)
						|| (rect.height < 7)
						|| rect.width  > MyApp.scale*80.0);
			}

			// 贴右边或与图同高的轮廓也要清除
			boolean isClear2=false;
			// A box whose right edge reaches the bitmap width, or whose height equals the bitmap
			// height, is cleared whatever its size.
			if(( (rect.x + rect.width) != b_img.getWidth()) && (rect.height != b_img.getHeight()) ){

				isClear2 = false;
			}else {
				isClear2 = true;
			}



			if(isClear||isClear2){	//查出清除的区域
				
				// blankRegion receives a fresh mutable copy on every clearing.
				Bitmap bitmapHandle = b_img.copy(b_img.getConfig(),true);
				b_img= cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, bitmapHandle);
			}
		}

		return b_img;
	}


	/**
	 * 按掩码 Mat 中的轮廓，清除每个轮廓的外接矩形区域
	 * @param grayImage 灰度图
	 * @return Bitmap
	 */
	public Bitmap cleanBordersWithMat(Bitmap grayImage,Mat inputIn,String ocrType){
		// Clears the box of every external contour in inputIn, with no size test. The mask must
		// therefore share the bitmap's coordinates; a null grayImage returns null before the mask
		// is touched.
		int count=0;
		Bitmap b_img = grayImage;

		Long time1 = System.currentTimeMillis();
		if(grayImage==null){
			return null;
		}

		// Cloned because findContours runs on this Mat, which keeps the caller's mask out of it.
		Mat forward = inputIn.clone();

		List<MatOfPoint> contours_matchFin = new ArrayList<>();
		Mat dest=new Mat();
		// 查找轮廓（mode 0，method 2）
		Imgproc.findContours(forward,contours_matchFin, dest,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		for(MatOfPoint item : contours_matchFin){
			count++;

			Imgproc.moments(item);
			Rect rect = Imgproc.boundingRect(contours_matchFin.get(count-1));

			Bitmap bitmapHandle = b_img.copy(b_img.getConfig(),true);
			b_img= cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, bitmapHandle);
		}

		return b_img;
	}




	
	/**
	 * 用彩色图生成的掩码去除干扰后，裁剪图片识别正文
	 *
	 * @param initialImg 灰度图
	 * @param rgbImage 彩色图
	 * @return 识别结果
	 */
	public String recognizeWithMask(Bitmap initialImg, Bitmap rgbImage, String ocrtype, int bina, int dilateMode
			, int lb_needdel, int bl_needdel, double del_scale,int removeMode) {

		String res = "";

		try {

			Mat mat= new Mat();
			Mat maskMat= new Mat();

			Utils.bitmapToMat(rgbImage, mat);

			// maskMat starts empty and is filled by the native call from the color image; it is
			// used below as the mask for cleanBordersWithMat.
			opencvUtil.jniImgSpFj(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),new int[]{0,0});

			int s_right = initialImg.getWidth();

			// Both sides must exceed 14 px. Otherwise only a log line is written and "" is
			// returned.
			if(s_right>14 && initialImg.getHeight()>14){

				//去除小轮廓
				//1.二值化
				initialImg = cardRecognizer.binarize(initialImg, bina);

				//2.去边框，再按掩码清除
				Bitmap include_initialImg= cleanBordersWithMat(useOutline ? cleanBorders(initialImg,"out") : initialImg,maskMat,"out");

				// Modes 1, 3 and 5 run the same pass. Mode 4 first clears the top 3 rows. Any
				// other value clears the top 2 rows, one pixel short of full width, and uses
				// removeContoursAlt.
				if(removeMode==1||removeMode==3){
					//去除小轮廓
					initialImg = removeSmallContours(include_initialImg,include_initialImg,ocrtype,del_scale);
				}else if(removeMode==4){
					//先清掉顶部 3 行再去除小轮廓
					initialImg = cardOcr.blankRegion(0, 0,include_initialImg.getWidth(), 3, include_initialImg);
					initialImg = removeSmallContours(initialImg,initialImg,ocrtype,del_scale);
				}else if(removeMode==5){
					//去除小轮廓
					initialImg = removeSmallContours(include_initialImg,include_initialImg,ocrtype,del_scale);
				}else{
					//去除细轮廓（第二种方法）
					initialImg = cardOcr.blankRegion(0, 0,include_initialImg.getWidth()-1, 2, include_initialImg);
					initialImg = removeContoursAlt(initialImg,initialImg,ocrtype,del_scale);
				}

				// Arguments map by position: dilateMode fills recognizeCardText's bina, lb_needdel
				// its dilateSmall, and bl_needdel its dilateLarge.
				res = recognizeCardText(initialImg,ocrtype,dilateMode,lb_needdel, bl_needdel,removeMode).replace(" ","");


			} else {

				android.util.Log.e("OCR", "s_right="+s_right+"，w="+initialImg.getWidth()+"，h="+initialImg.getHeight());
			}


			// Recycles whichever bitmap the pipeline ended with. Any exception is printed and the
			// method returns "" or whatever res already held.
			initialImg.recycle();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}




	/**
	 * 识别文本 裁剪图片识别正文
	 * @param initialImg 待识别图片
	 * @return 去掉空格的识别结果
	 */
	public String recognizeCardText(Bitmap initialImg,String ocrType,int bina,int dilateSmall,int dilateLarge,int removeMode) {
		// Forwards all arguments unchanged to CardOcr and only strips spaces from the text it
		// returns.
		String res = cardOcr.recognizeCardAlt(initialImg,ocrType,bina, dilateSmall, dilateLarge,removeMode);

		String result = res.replace(" ","");

		return result;
	}

	/**
	 * 裁剪图片识别正文
	 * @param initialImg 待识别图片
	 * @return 识别结果
	 */
	public String recognizeWithCrop(Bitmap initialImg,String ocrType,int bina,int lb_needdel,int bl_needdel,int ds_share,double bina_scale,int removeMode) {

		String res = "";
		try {



			int s_right = initialImg.getWidth();


			if(s_right>14 && initialImg.getHeight()>14){

				//去除小轮廓
				//1.二值化
				initialImg = cardRecognizer.binarize(initialImg, bina);

				//2.边缘去噪；

				if(useOutline){
					initialImg = cleanBorders(initialImg,"out");
				}


				if(removeMode==1||removeMode==3){
					//去除小轮廓
					initialImg = removeSmallContours(initialImg,initialImg,ocrType,bina_scale);
				}else if(removeMode==4){
					//先清掉顶部 3 行再去除小轮廓
					initialImg = cardOcr.blankRegion(0, 0,initialImg.getWidth(), 3, initialImg);
					initialImg = removeSmallContours(initialImg,initialImg,ocrType,bina_scale);
				}else if(removeMode==5){
					//去除小轮廓
					initialImg = removeSmallContours(initialImg,initialImg,ocrType,bina_scale);
				}else{
					//去除细轮廓（第二种方法）
					initialImg = cardOcr.blankRegion(0, 0,initialImg.getWidth()-1, 2, initialImg);
					initialImg = removeContoursAlt(initialImg,initialImg,ocrType,bina_scale);
				}

				// ds_share lands in recognizeCardText's dilateLarge slot.
				res = recognizeCardText(initialImg,ocrType,lb_needdel, bl_needdel,ds_share,removeMode).replace(" ","");

			} else {

				android.util.Log.e("OCR", "s_right="+s_right+"，w="+initialImg.getWidth()+"，h="+initialImg.getHeight());
			}


			initialImg.recycle();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}



	public String recognizeSpecial(Bitmap image, String whiteedge,int bina,int lb_needdel,int bl_needdel,int ds_share,double yy_for_MiNus,int removeMode,int lastResult) {
		String res = "";
		android.util.Log.e("","bina="+bina);
		try {




			// Hands the top-left 40×2 corner of the input to blankRegion before the edge search.
			Bitmap initialImg= cardOcr.blankRegion(0, 0, 40, 2, image);

			int sp_right = 0;
			// When lastResult is 0, the right limit comes from findLeftEdge with 140; any other
			// value keeps the full width.
			if(lastResult==0) {
				sp_right = cardOcr.findLeftEdge(initialImg,140);
			}else {
				sp_right = initialImg.getWidth();
			}


			// Needs a region wider than 400 and taller than 20. Otherwise it logs to both Android
			// and Logger and returns "".
			if(sp_right>400 && initialImg.getHeight()>20){

				//截取块
				initialImg = edgeScanner.cropRect(initialImg,0,0,sp_right,initialImg.getHeight());


				//二值化
				initialImg = cardRecognizer.binarize(initialImg, bina);


				//边缘去噪；
				initialImg = cleanBorders(initialImg,whiteedge);


				if(removeMode==1) {
					//去除小轮廓
					initialImg = removeSmallContours(initialImg,initialImg,whiteedge,yy_for_MiNus);
				}else {
					//去除细轮廓（第二种方法）
					initialImg = removeContoursAlt(initialImg,initialImg,whiteedge,yy_for_MiNus);
				}

				res = recognizeCardText(initialImg, whiteedge,lb_needdel, bl_needdel,ds_share,removeMode).replace(" ", "");

			} else {

				Log.e("OCR", "sp_right="+sp_right+"，ImgW="+initialImg.getWidth());
				Logger.writeLog("SpcheckErr：sp_right="+sp_right+"，ImgW="+initialImg.getWidth());
			}

			initialImg.recycle();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}



	/**
	 * 去除细轮廓（第二种方法）
	 * @param binaImage 二值化图
	 * @param rgbImage 要清除区域的图
	 * @return Bitmap
	 */
	public Bitmap removeContoursAlt(Bitmap binaImage, Bitmap rgbImage,String ocrType, double zeroOffset2){
		int count=0;
		Bitmap b_img = rgbImage;
		Long time1 = System.currentTimeMillis();
		if(binaImage==null){
			return null;
		}

		Mat matImage = MatBitmapConverter.toMat(binaImage);

		Mat forward = matImage.clone();

		// Unlike removeSmallContours, this always uses dilateSmall, whatever the service tag.
		opencvUtil.jniImageCardDilate(forward.getNativeObjAddr(), forward.getNativeObjAddr(), dilateSmall, zeroOffset2);
		List<MatOfPoint> contours_matchFin = new ArrayList<>();
		Mat dest=new Mat();
		// 查找轮廓（mode 0，method 2）
		Imgproc.findContours(forward,contours_matchFin, dest,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		for(MatOfPoint item : contours_matchFin){
			count++;
			Scalar color=new Scalar(0,  255, 0);
			Imgproc.drawContours(matImage,contours_matchFin,-1,color, 1);
			Moments moments = Imgproc.moments(item);
			double rr_w = moments.m00;
			double rr_h = moments.m01;
			Rect rect = Imgproc.boundingRect(contours_matchFin.get(count-1));

			// The moment values read above are replaced by the bounding box size, so only width
			// and height drive the tests.
			rr_h =rect.height;
			rr_w= rect.width;

			boolean isClear = false;
			// Keeps contours at least 4 px wide and not below rows()/3.5; with rows() = 35 the height
			// threshold is 10.
			isClear = !(rr_w >= 4 && !(rr_h < (forward.rows()/3.5)));
			// With 35 rows, a 5×12 box passes the first test (width ≥ 4, height ≥ 10), but it is
			// still cleared here because 12 < 17.5 and 5 < 7.
			isClear = isClear || rr_h < (forward.rows()/2) && rr_w<7; //移除小轮廓
			isClear = isClear || rr_h == forward.rows();       		//移除与图同高的轮廓

			if(isClear){	//查出清除的区域
				b_img= cardOcr.blankRegion(rect.x, rect.y, rect.width, rect.height, b_img);
			}
		}

		return b_img;
	}
	
}
