/*
 * Prepares card image crops for OCR and returns the recognized text. recognizeText and
 * recognizeSpText binarize the bitmap through imageSlicer, drop noise contours with an erode
 * filter, blank a thin top strip or crop to a found edge, apply one of the two dilate-and-contour
 * filters, and pass the result to bitmapCropper.recognizeCardAlt with spaces removed. Each filter
 * traces external contours on a working Mat and hands the bounding rectangle of each rejected
 * shape to blankRegion, carrying the returned bitmap into the next loop step. serviceName, read
 * once in the constructor, selects dilation sizes and filter rules.
 */
package com.ixtazo.mn.yhp.ocr5;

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

public class CardTextRecognizer3 {

	private BitmapEdgeScanner regionCropper;
	private CardOcr bitmapCropper;
	private CardRecognizer imageSlicer;
	private CopencvUtil opencvUtil;

	private String serviceName = "";
	/**
	 * Dilation size used by dilateFilterContours and by filterCardContours when no
	 * service-specific size applies.
	 */
	private double defaultDilate = 2;
	/**
	 * Used only when the service name contains Child_BfedyDdz and the tag contains "sp".
	 */
	private double spDilate = 3;
	private double margin = 0;
	private Context context;
	/**
	 * When false, recognizeText skips erodeAndFilterContours; set once in the constructor from the
	 * service name.
	 */
	private boolean filterEnabled = true;

	/**
	 * Builds all helpers from the given context. If any step throws, the error is logged and
	 * ServiceStopper2.stopAllServices is called, leaving later fields null and serviceName as ""
	 * if the failure came before it was read.
	 */
	public CardTextRecognizer3(String password, Context context) {
		try {
			bitmapCropper = new CardOcr(password, context);
			serviceName = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			opencvUtil = new CopencvUtil();
			imageSlicer = new CardRecognizer();
			regionCropper = new BitmapEdgeScanner();

			if (serviceName.contains("Child_bflnyxDdzService")
					|| serviceName.contains("Child_BflyqpDdzService")) {
				filterEnabled = false;
			}
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 *
	 * @param sourceImage  待识别的源图
	 * @param markedImage  小图标记位图，用于裁切修改
	 * @param tag			用于区分是否为sp数码标记mark
	 */
	public Bitmap filterCardContours(Bitmap sourceImage, Bitmap markedImage,String tag, double scale) {
		long tstart = System.currentTimeMillis();
		if (sourceImage == null) {
			return null;
		}
		Mat src = MatBitmapConverter.toMat(sourceImage);
		Mat sourceMat = src.clone();
		boolean cx = serviceName.contains("Child_Zhongzhi_") || serviceName.contains("Child_Qlmj_");
		boolean bfedyDdz = serviceName.contains("Child_BfedyDdz");
		// Dilation size by service and tag: BfedyDdz with "sp" uses spDilate (3); Zhongzhi or Qlmj
		// uses 3 without "sp" and 4 with it; BfedyDdz without "sp" uses 4; any other service uses
		// defaultDilate (2).
		if(bfedyDdz && tag.contains("sp")) {
			opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), spDilate, scale);
		}else {
			if(cx) {
				if(!tag.contains("sp")) {
					opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), 3, scale);
				}else {
					opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), 4, scale);
				}
			}else {
				if(bfedyDdz) {
					opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), 4, scale);
				}else {
					opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), defaultDilate, scale);
				}
			}
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierachy = new Mat();

		// RETR_EXTERNAL keeps only outer contours, so strokes nested inside a glyph are not tested
		// separately.
		Imgproc.findContours(sourceMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;

		Bitmap keepImage = markedImage;

		for (MatOfPoint matOfPoint : contours) {
			i++;

			Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0),1);

			// 外接矩形
			// 通过点集获取点集的外接矩形区域
			Moments moments = Imgproc.moments(matOfPoint);
			// If moments.m00 is 0 the division gives NaN or infinity, and the int cast turns that
			// into 0 or Integer.MAX_VALUE/MIN_VALUE.
			int centroidY = (int) (moments.m01 / moments.m00);

			// i is advanced once per contour, so contours.get(i - 1) is the same contour as
			// matOfPoint.
			Rect mr = Imgproc
					.boundingRect(contours.get(i - 1));

			// The size rules use equals while the dilation choice uses contains, so a tag such as
			// "sp1" gets the sp dilation but these non-sp rules.
			if(tag.equals("sp")) {
				// Sp rule: for a 600-column image, any shape wider than 100 (600/6), narrower than
				// 13, shorter than 7 or of full image height is blanked.
				boolean isDl = mr.width < 13 || mr.height <7
						|| mr.height ==sourceMat.rows()|| mr.width > sourceMat.cols()/6;
				if(mr.y>(sourceMat.rows()/2.3)) {
				}
				if(isDl) {
					keepImage = bitmapCropper.blankRegion(mr.x, mr.y, mr.width, mr.height, keepImage);
				}
			}else {
				// Non-sp rule: with rows = 40, a shape 40 high, one whose centroid is above row 10
				// (40/4), or one starting at y >= 20 when the image is not 12 to 14 columns wide
				// is blanked, as is any shape narrower than 7 or wider than 80 times MyApp.scale.
				boolean isDeleteLines = (mr.width < 7 || mr.width > MyApp.scale*80.0)
						|| mr.height <7
						|| mr.height ==sourceMat.rows()
						|| (mr.y>=sourceMat.rows()/2&&(sourceMat.cols()<12 || sourceMat.cols()>14))
						|| centroidY < sourceMat.rows()/4
						;

				if(isDeleteLines) {
					keepImage = bitmapCropper.blankRegion(mr.x, mr.y, mr.width, mr.height, keepImage);
				}
			}

		}

		return keepImage;

	}

	/**
	 * Traces outer contours on a processed copy of sourcebmp and returns a bitmap with the
	 * rejected rectangles blanked; returns sourcebmp itself when nothing is rejected.
	 */
	public Bitmap erodeAndFilterContours(Bitmap sourcebmp, String tag) {
		if (sourcebmp == null) {
			return null;
		}
		Mat bmpmat = MatBitmapConverter.toMat(sourcebmp);
		Mat mat = bmpmat.clone();

		//  膨胀腐蚀
		if(serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(mat.getNativeObjAddr(), mat.getNativeObjAddr(), 1, 1);
		}else {
			// The image is turned into one gray channel and inverted so that dark strokes become
			// the nonzero pixels findContours traces.
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mat, mat);
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierachy = new Mat();

		Imgproc.findContours(mat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Bitmap r = sourcebmp;
		for (MatOfPoint matOfPoint : contours) {

			if(r == null){
				continue;
			}

			i++;

			// 外接矩形
			// 通过点集获取点集的外接矩形区域
			Imgproc.moments(matOfPoint);

			Rect mr = Imgproc
					.boundingRect(contours.get(i - 1));

			// Touching the right edge counts as a border line: for a 200-pixel-wide bitmap, a
			// contour at x = 190 with width 10 matches.
			boolean isMapLine = mr.x + mr.width == r.getWidth() || mr.height == r
					.getHeight();

			boolean isLShortLine = mr.x > MyApp.scale*80.0 && (mr.width<2 || mr.height<mat.rows()/1.9);
			boolean isDownLine = mr.y > mat.rows()/1.2
					&& (mr.width<3.0*MyApp.scale || mr.height<3.0*MyApp.scale);
			boolean isShortLine = mr.width < 2 || mr.height <7 || mr.width > MyApp.scale*80.0;
			boolean isDeleteLines = isDownLine || isShortLine || isLShortLine;
			// For this service the general rules are replaced: only shapes reaching the bottom row
			// or shorter than 5 times MyApp.scale are blanked.
			if(serviceName.contains("Child_Jzyl_ZgzService")) {
				isDeleteLines = mr.y+mr.height == mat.rows() || (mr.height<MyApp.scale*5.0);
			}

			if (isDeleteLines || isMapLine) {
				if(r != null) {
					Bitmap prev = r;
					// The current bitmap is copied into a mutable one of the same config before
					// blanking, and that copy becomes r for the next contour.
					Bitmap newBitmap = r.copy(prev.getConfig(), true);
					r = bitmapCropper.blankRegion(mr.x, mr.y, mr.width, mr.height, newBitmap);
				}
			}

		}

		return r;
	}

	/**
	 * Returns "" when the image is 14 pixels or less on either side, when a filter yields null, or
	 * when any step throws, since the exception is printed and swallowed.
	 */
	public String recognizeText(Bitmap image,String fileName,int type,int binarizeType,int ocrType2,int cy_right,double scale,int ocrType) {
		String result = "";
		try {
			int w = image.getWidth();
			Bitmap crop_image;
			if(w>14 && image.getHeight() > 14){

				crop_image = imageSlicer.binarize(image,type);

				if(filterEnabled) {
					crop_image = erodeAndFilterContours(crop_image, "out");
				}

				if(crop_image != null) {
					// 加block进行裁切，文字竖线排除。
					Bitmap deliverImage = ocrType == 1?
							bitmapCropper.blankRegion(0, 0,
									crop_image.getWidth()-1, 3, crop_image):
							ocrType == 2?
									bitmapCropper.blankRegion(0, 0,
											crop_image.getWidth(), 1, crop_image):
									ocrType == 3 ?
											crop_image:
											ocrType == 4 ?
													bitmapCropper.blankRegion(0, 0,
															crop_image.getWidth(), 3, crop_image):
													ocrType == 5 ?
															crop_image:
															bitmapCropper.blankRegion(0, 0,
																	crop_image.getWidth()-1, 2, crop_image);

					// types 1-5 use the card contour filter, any other type the plain dilate filter
					crop_image = (ocrType == 1 || ocrType == 2 || ocrType == 3 || ocrType == 4 || ocrType == 5) ?
							filterCardContours(deliverImage, deliverImage, fileName, scale) :
							dilateFilterContours(deliverImage, deliverImage, fileName, scale);

					// fileName doubles as the tag for the contour filter and is passed again to
					// the OCR call.
					result = bitmapCropper.recognizeCardAlt(crop_image,fileName,binarizeType,ocrType2,cy_right,ocrType).replace(" ","");
				}

			}else {
				Log.e("OCR", "cy_right="+w+"，w="+(image.getWidth())
						+"，h="+(image.getHeight()) );
				crop_image = image;
			}

			// Recycling frees the bitmap's pixels, so crop_image must not be used after this line.
			crop_image.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Blanks a 40×2 strip at the top-left, crops to sp_right, binarizes with spTh and runs
	 * erodeAndFilterRegions before the dilate filter chosen by recognizeType.
	 */
	public String recognizeSpText(Bitmap img, String tag, int spTh, int spBinarize, int spErode, int sp_mapLeft, double scale, int recognizeType, int spFlag) {
		String result = "";
		try {

			Bitmap image = bitmapCropper.blankRegion(0, 0,
					40, 2, img);

			// With spFlag 0 the crop width comes from findLeftEdge with 120; otherwise the full
			// width is kept.
			int sp_right = spFlag == 0 ?
					bitmapCropper.findLeftEdge(image,120)
					:image.getWidth();

			// Recognition runs only when the crop is wider than 500 and taller than 20 pixels;
			// otherwise the sizes are logged and "" is returned.
			if (sp_right > 500
					&& image.getHeight() > 20) {
				image = regionCropper.cropRect((Bitmap) image, 0, 0,
						sp_right, image.getHeight());

				image = imageSlicer.binarize((Bitmap) image,spTh);
				Bitmap image2 = erodeAndFilterRegions(image, tag);

				image = recognizeType == 1?
						filterCardContours(image2, image2, tag, scale):
						dilateFilterContours(image2, image2, tag, scale);

				result = bitmapCropper.recognizeCardAlt(image,tag,spBinarize,spErode,sp_mapLeft,recognizeType).replace(" ","");
			}else {
				Log.e("OCR", "sp_right="+sp_right+"，ImgW="+(image.getWidth()));
				Logger.writeLog("SpcheckErr："
						+ "sp_right="+sp_right+"，ImgW="+(image.getWidth()));
			}

			image.recycle();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Dilates a copy of cardimage by defaultDilate and blanks, on binarize_image, each rectangle
	 * that fails the size rules.
	 */
	public Bitmap dilateFilterContours(Bitmap cardimage, Bitmap binarize_image, String tag, double scale) {
		long tstart = System.currentTimeMillis();
		if (cardimage == null) {
			return null;
		}
		Mat src = MatBitmapConverter.toMat(cardimage);

		Mat sourceMat = src.clone();

		opencvUtil.jniImageCardDilate(sourceMat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), defaultDilate, scale);

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierachy = new Mat();

		Imgproc.findContours(sourceMat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;

		Bitmap keepImage = binarize_image;

		for (MatOfPoint matOfPoint : contours) {
			i++;

			Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0),1);

			// 外接矩形
			// 通过点集获取点集的外接矩形区域
			Moments moments = Imgproc.moments(matOfPoint);
			double m01 = moments.m01;
			double m00 = moments.m00;

			Rect mr = Imgproc
					.boundingRect(contours.get(i - 1));

			// For rows = 35 the thresholds are height < 10 (35/3.5) or width < 4; a 10-wide,
			// 9-high shape is blanked.
			boolean smallLabel = (mr.width < 4 || mr.height < sourceMat.rows()/3.5);
			// Narrow shapes under half the height are removed: with rows = 35, width < 7 and
			// height < 17.5.
			boolean nar1 = mr.height < sourceMat.rows()/2 && mr.width <7;
			boolean isMapLine = mr.height == sourceMat.rows();

			if (smallLabel || nar1 || isMapLine) {

				keepImage = bitmapCropper.blankRegion(mr.x, mr.y, mr.width, mr.height, keepImage);
			}

		}

		return keepImage;

	}

	/**
	 * Follows the same steps as erodeAndFilterContours, but the right-side short-line test starts
	 * at MyApp.scale*200 and no service replaces the rules.
	 */
	public Bitmap erodeAndFilterRegions(Bitmap sourcebmp, String tag) {
		if (sourcebmp == null) {
			return null;
		}
		Mat bmpmat = MatBitmapConverter.toMat(sourcebmp);
		Mat mat = bmpmat.clone();

		//  膨胀腐蚀
		if(serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(mat.getNativeObjAddr(), mat.getNativeObjAddr(), 1, 1);
		}else {
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mat, mat);
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierachy = new Mat();

		Imgproc.findContours(mat, contours, hierachy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int i = 0;
		Bitmap r = sourcebmp;
		for (MatOfPoint matOfPoint : contours) {

			if(r == null){
				continue;
			}

			i++;
			Imgproc.moments(matOfPoint);

			Rect mr = Imgproc
					.boundingRect(contours.get(i - 1));

			boolean isMapLine = mr.x + mr.width == r.getWidth() || mr.height == r
					.getHeight();

			// With MyApp.scale = 1, a shape starting past x = 200 is blanked when it is under 2
			// wide or shorter than rows/1.9.
			boolean isLShortLine = mr.x > MyApp.scale*200.0 && (mr.width<2 || mr.height<mat.rows()/1.9);
			boolean isDownLine = mr.y > mat.rows()/1.2
					&& (mr.width<3.0*MyApp.scale || mr.height<3.0*MyApp.scale);
			boolean isShortLine = mr.width < 2 || mr.height <7 || mr.width > MyApp.scale* 80.0;
			boolean isDeleteLines = isDownLine || isShortLine || isLShortLine;

			if (isDeleteLines || isMapLine) {
				if(r != null) {
					Bitmap prev = r;
					Bitmap newBitmap = r.copy(prev.getConfig(), true);
					r = bitmapCropper.blankRegion(mr.x, mr.y, mr.width, mr.height, newBitmap);
				}
			}

		}

		return r;
	}
}
