/*
 * Cleans card-region bitmaps and passes them to the imageCutter recognizer. recognizeText and
 * recognizeSpecialText binarize the input, may run an erode-and-filter pass, then run a
 * dilate-and-filter pass chosen by recCapthc12, and finally call recognizeCardAlt with spaces
 * removed. Each filter pass turns the bitmap into an OpenCV Mat, finds external contours, and
 * blanks through imageCutter.blankRegion each bounding box that fails size and position tests. The
 * service name read in the constructor selects dilation sizes, the erode path and extra blanking
 * rules.
 */
package com.ixtazo.mn.yhp.ocr.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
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
	 * Provides blankRegion, findLeftEdge and recognizeCardAlt; every blanking and recognition step
	 * in this class goes through it.
	 */
	private com.ixtazo.mn.ocr3.CardOcr imageCutter;
	private String serviceName = "";
	/**
	 * Dilation size for the default branch of filterRegions and for every call of
	 * filterSmallRegions.
	 */
	private double dilateSize = 2;
	/**
	 * Dilation size used only when the service name matches the first filterRegions check and name
	 * contains "sp".
	 */
	private double spDilateSize = 3;
	private Context context;
	private CopencvUtil opencvUtil;
	private CardRecognizer imageTransformer;
	private BitmapEdgeScanner imageCropper;
	private double offset=0;
	/**
	 * Set to false for two service names, which makes recognizeText skip erodeAndFilter and filter
	 * the binarized bitmap directly.
	 */
	private boolean needsPreprocess = true;

	public CardOcr(String path, Context context) {
		try {
			imageCutter = new com.ixtazo.mn.ocr3.CardOcr(path, context);
			serviceName = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			opencvUtil = new CopencvUtil();
			imageTransformer = new CardRecognizer();
			imageCropper = new BitmapEdgeScanner();
			if (serviceName.contains("Child_bflnyxDdzService") || serviceName.contains("Child_BflyqpDdzService")) {
				needsPreprocess = false;
			}
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 * 过滤连点区域
	 */
	public Bitmap filterRegions(Bitmap bitmap, Bitmap b_single, String name, double SuoFang_Num) {
		long startTime2 = System.currentTimeMillis();
		if (bitmap == null) {
			return null;
		}

		// Contours are found on a dilated copy, so nearby dots merge into one region and are
		// blanked together. Their bounding boxes are somewhat larger than the undilated marks.
		Mat mat = MatBitmapConverter.toMat(bitmap);
		Mat mat_binary = mat.clone();
		boolean remo_hang_Dqpoker = serviceName.contains("Child_BfedyDdz");
		int dilate_size = 0;
		boolean remo_hang_MjPoker = serviceName.contains("Child_Zhongzhi_") || serviceName.contains("Child_Qlmj_");
		if (remo_hang_MjPoker)
			dilate_size = 1;
		remo_hang_Dqpoker = serviceName.contains("Child_BfedyDdz");
		// Dilation size is picked in this order. For this service, a name containing "sp" gets
		// spDilateSize (3). For the two service-name prefixes above, "sp" names get 4 and all
		// others get 3. For this service without "sp", the size is 4. Every other case uses
		// dilateSize (2).
		if (remo_hang_Dqpoker && name.contains("sp")) {
			//膨胀连点
			opencvUtil.jniImageCardDilate(mat_binary.getNativeObjAddr(),mat_binary.getNativeObjAddr(), spDilateSize, SuoFang_Num);
		} else if (dilate_size == 1) {
			if (!name.contains("sp"))
				opencvUtil.jniImageCardDilate(mat_binary.getNativeObjAddr(),mat_binary.getNativeObjAddr(), 3, SuoFang_Num);
			else
				opencvUtil.jniImageCardDilate(mat_binary.getNativeObjAddr(),mat_binary.getNativeObjAddr(), 4, SuoFang_Num);
		} else {

			if (remo_hang_Dqpoker) {
				opencvUtil.jniImageCardDilate(mat_binary.getNativeObjAddr(),mat_binary.getNativeObjAddr(), 4, SuoFang_Num);
			} else{
				opencvUtil.jniImageCardDilate(mat_binary.getNativeObjAddr(),mat_binary.getNativeObjAddr(), dilateSize, SuoFang_Num);
			}
		}
		List<MatOfPoint> channels = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(mat_binary, channels, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Rect rect;
		Iterator<MatOfPoint> each_channel = channels.iterator();
		int i = 0;

		// Contours come from bitmap, but blanking accumulates on b_single. Callers in this class
		// pass the same bitmap for both.
		Bitmap b_work = b_single;
		while (each_channel.hasNext()) {
			MatOfPoint each_box = each_channel.next();
			i++;
			Imgproc.drawContours(mat, channels, -1, new Scalar(0, 255, 0), 1);

			Moments moments = Imgproc.moments(each_box);// 轮廓矩
			double m01 = moments.m01;
			double m00 = moments.m00;
			// Integer cast of a double ratio truncates toward zero. When moments.m00 is 0, the
			// ratio is infinite or NaN, which casts to Integer.MAX_VALUE or 0.
			int centroidY = (int) (m01 / m00);
			rect = Imgproc.boundingRect(channels.get(i - 1));
			boolean jedy_xiayybi;
			// Only a name exactly equal to "sp" takes this test, although dilation above matched
			// any name containing "sp". With 120 columns, the integer division gives cols / 6 =
			// 20, so any box wider than 20 is blanked.
			if (name.equals("sp")) {
				jedy_xiayybi = (rect.width < 13 || rect.height < 7 || rect.height == mat_binary.rows()
						|| rect.width > mat_binary.cols() / 6);
				boolean is_lower_half = rect.y > mat_binary.rows() / 2.3;
			} else {
				// A region is blanked unless it passes every test: width from 7 up to 80 *
				// scaleFactor, height at least 7 and not equal to mat_binary.rows(), a start in the upper
				// half unless mat_binary is 12 to 14 wide, and centroidY at least mat_binary.rows() / 4.
				jedy_xiayybi = !(rect.width >= 7 && !(rect.width > MyApp.scale * 80) && rect.height >= 7
						&& rect.height != mat_binary.rows()
						&& (rect.y < mat_binary.rows() / 2 || mat_binary.cols() >= 12 && mat_binary.cols() <= 14)
						&& centroidY >= mat_binary.rows() / 4);
			}

			if (jedy_xiayybi) {
				b_work = imageCutter.blankRegion(rect.x, rect.y, rect.width, rect.height, b_work);
			}
		}
		return b_work;

	}

	/**
	 * 腐蚀与过滤
	 */
	public Bitmap erodeAndFilter(final Bitmap b_single, final String name) {
		Bitmap b_work;
		if(b_single==null)
			return null;
		Mat mat = MatBitmapConverter.toMat(b_single);
		Mat mtx_Erode = mat.clone();
		
		if (serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(mtx_Erode.getNativeObjAddr(), mtx_Erode.getNativeObjAddr(), 1.0, 1.0);
		}
		else {
			// Grayscale plus inversion turns dark marks into nonzero pixels, which findContours
			// treats as foreground.
			Imgproc.cvtColor(mtx_Erode, mtx_Erode, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mtx_Erode, mtx_Erode);
		}

		// 矩阵范围框
		Rect rect;
		List<MatOfPoint> channels = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(mtx_Erode, channels, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		b_work = b_single;
		Iterator<MatOfPoint> each_channel = channels.iterator();
		int i = 0;
		while (each_channel.hasNext()) {
			// blankRegion can hand back null. In that case the loop stops and null is returned.
			if (b_work == null)
				break;
			MatOfPoint each_box = each_channel.next();
			i++;
			Moments moments = Imgproc.moments(each_box);
			rect = Imgproc.boundingRect(channels.get(i - 1));
			// jedy marks a box that reaches the right edge of b_work or spans its full height.
			boolean jedy = ((rect.x + rect.width == b_work.getWidth() || rect.height == b_work.getHeight()));// 是否处于边界
			boolean sp_jedy = ((rect.x > MyApp.scale * 80) && (rect.width < 2 || rect.height < mtx_Erode.rows() / 1.9));
			// With 38 rows and scale 1, a box starting below row 31.67 that is under 3 wide or
			// under 3 tall is treated as edge debris.
			boolean isbianjie = ((rect.y > mtx_Erode.rows() / 1.2 && (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3)));

			boolean jedy_hzdsy_tshx = (rect.width < 2 || rect.height < 7 || rect.width > MyApp.scale * 80);

			boolean jedy_xgytshx = (sp_jedy || isbianjie || jedy_hzdsy_tshx);
			if (serviceName.contains("Child_Sxlldq_LldqService")) {
				boolean is_xg_sg = rect.y + rect.height == mtx_Erode.rows();
				if (is_xg_sg && rect.width > MyApp.scale * 35)
					jedy_xgytshx = true;
			}

			if (jedy_xgytshx || jedy) {
				if (b_work != null) {
					Bitmap coppy_b_work = null;
					Bitmap config_bitmap = b_work;
					// Each blanking works on a fresh mutable copy of the current b_work, so the
					// bitmap passed in is never handed to blankRegion.
					coppy_b_work = config_bitmap.copy(config_bitmap.getConfig(), true);
					b_work = imageCutter.blankRegion(rect.x, rect.y, rect.width, rect.height, coppy_b_work);
				}
			} 

		}

		return b_work;
	}

	public String recognizeText(Bitmap bitmap, String type, int cy_right, int cy_ppi, int cy_left, int cy_width,double SuoFang_Num,int recCapthc12 ) {
		String result = "";
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Bitmap binaryBitmap = null, currentBitmap = null;
			// Images of 14 pixels or less in either dimension skip recognition and return "".
			if (w > 14 && h > 14) {// 输入太小导致不能识别直接返回
				binaryBitmap = imageTransformer.binarize(bitmap, cy_right);

				// From here on, currentBitmap can be null. In that case no recognition runs and
				// result stays "".
				currentBitmap = needsPreprocess ? erodeAndFilter(binaryBitmap, "out") : binaryBitmap;
				// 过滤连点
				if (currentBitmap != null) {
					// 对图片进行处理
					if (recCapthc12 == 1) {
						Bitmap bit_double = imageCutter.blankRegion(0, 0, currentBitmap.getWidth() - 1, 3,
								currentBitmap);
						currentBitmap = filterRegions(bit_double, bit_double, type, SuoFang_Num);
					} else if (recCapthc12 == 3) {
						Bitmap bit_double = currentBitmap;
						currentBitmap = filterRegions(bit_double, bit_double, type, SuoFang_Num);
					} else if (recCapthc12 == 2) {
						currentBitmap = imageCutter.blankRegion(0, 0, currentBitmap.getWidth(), 1, currentBitmap);
						Bitmap b_single = currentBitmap;
						currentBitmap = filterRegions(b_single, b_single, type, SuoFang_Num);
					} else if (recCapthc12 == 4) {
						Bitmap b_single = imageCutter.blankRegion(0, 0, currentBitmap.getWidth(), 3, currentBitmap);
						currentBitmap = filterRegions(b_single, b_single, type, SuoFang_Num);
					} else if (recCapthc12 == 5) {
						currentBitmap = filterRegions(currentBitmap, currentBitmap, type, SuoFang_Num);
					} else {
						Bitmap b_single = imageCutter.blankRegion(0, 0, currentBitmap.getWidth() - 1, 2, currentBitmap);
						currentBitmap = filterSmallRegions(b_single, b_single, type, SuoFang_Num);
					}
					
					result = imageCutter.recognizeCardAlt(currentBitmap, type, cy_ppi, cy_left, cy_width, recCapthc12).replace(" ",
							"");
				}
			} else {
				Log.e("OCR", "cy_right=" + w + "，w=" + bitmap.getWidth() + "，h=" + bitmap.getHeight());
				// On this branch, the recycle below frees the caller's own bitmap, so the caller
				// must not draw or reuse it afterward.
				currentBitmap = bitmap;
			}
			currentBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String recognizeSpecialText(Bitmap b_vis, String name, int cy_right, int cy_ppi, int cy_left, int cy_width,double SuoFang_Num,int recCapthc12,int hand_rec_state) {
		String result = "";
		int sp_right=0;
		try {
			Bitmap b_single = null, bin_Work;

			// Blanking the top-left 40 by 2 strip runs before the edge search, so those pixels
			// cannot affect the bound found by findLeftEdge.
			b_single = imageCutter.blankRegion(0, 0, 40, 2, b_vis);
			 // With hand_rec_state 0, findLeftEdge with 120 sets the crop width. Any other state
			 // keeps the full width.
			 if(hand_rec_state==0)
			sp_right = imageCutter.findLeftEdge(b_single, 120);
			else
				sp_right = b_single.getWidth();
			
			// The crop must be wider than 500 and the image taller than 20, otherwise nothing is
			// recognized and result stays "".
			if (sp_right > 500 && b_single.getHeight() > 20) {// 输入太小导致不能识别直接返回
				b_single = imageCropper.cropRect(b_single, 0, 0, sp_right, b_single.getHeight());
				// 二值化
				bin_Work = imageTransformer.binarize(b_single, cy_right);
				// 腐蚀过滤
				bin_Work = erodeAndFilterLoose(bin_Work, name);
				// 去除连点边框
				if(recCapthc12==1)
					b_single = filterRegions(bin_Work, bin_Work, name, SuoFang_Num);
				else
					b_single = filterSmallRegions(bin_Work, bin_Work, name, SuoFang_Num);
				result = imageCutter.recognizeCardAlt(b_single, name, cy_ppi, cy_left, cy_width, recCapthc12).replace(" ", "");
			} else {
				Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + b_single.getWidth());
				Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + b_single.getWidth());
			}

			// This recycles whichever bitmap b_single last referred to, either the filtered image
			// or, on the rejected branch, the blanked input.
			b_single.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 对数字层图片过滤连点
	 */
	public Bitmap filterSmallRegions(Bitmap bitmap, Bitmap b_s_single, String name, double SuoFang_Num) {
		long startTime = System.currentTimeMillis();
		Bitmap b_work;
		if (bitmap == null) {
			return null;
		}

		Mat mat = MatBitmapConverter.toMat(bitmap);
		Mat mat_work = mat.clone();

		// This always uses dilateSize (2), whatever the service or name.
		opencvUtil.jniImageCardDilate(mat_work.getNativeObjAddr(),mat_work.getNativeObjAddr(), dilateSize, SuoFang_Num);
		
		List<MatOfPoint> channels = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(mat_work, channels, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		// 矩阵范围框
		Rect rect;
		Iterator<MatOfPoint> each_channel = channels.iterator();
		int i = 0;
		b_work = b_s_single;

		while (each_channel.hasNext()) {
			MatOfPoint each_box = each_channel.next();
			Moments moments = null;
			i++;
			Imgproc.drawContours(mat, channels, -1, new Scalar(0, 255, 0), 1);
			moments = Imgproc.moments(each_box);// 轮廓矩
			double m01 = moments.m01 ;
			double m00 = moments.m00 ;
			rect = Imgproc.boundingRect(channels.get(i - 1));
			// A region is blanked when it is narrower than 4, shorter than mat_work.rows() / 3.5,
			// under half of mat_work.rows() and narrower than 7, or exactly mat_work.rows() tall.
			boolean jedy_xiayybi = (rect.width < 4 || rect.height < mat_work.rows() / 3.5)
					|| (rect.height < mat_work.rows() / 2 && rect.width < 7) || (rect.height == mat_work.rows());

			if (jedy_xiayybi) {
				b_work = imageCutter.blankRegion(rect.x, rect.y, rect.width, rect.height, b_work);
			}

		}
		return b_work;

	}

	/**
	 * 特殊化腐蚀与过滤
	 */
	public Bitmap erodeAndFilterLoose(final Bitmap b_single, final String name) {
		// 腐蚀
		Bitmap b_work;
		if(b_single==null)
			return null;
		Mat mat = MatBitmapConverter.toMat(b_single);
		Mat mtx_Erode = mat.clone();
		if (serviceName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(mtx_Erode.getNativeObjAddr(), mtx_Erode.getNativeObjAddr(), 1.0, 1.0);
		}
		else {
			Imgproc.cvtColor(mtx_Erode, mtx_Erode, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(mtx_Erode, mtx_Erode);
		}
		b_work = b_single;

		// 矩阵范围框
		Rect rect;

		List<MatOfPoint> channels = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(mtx_Erode, channels, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		Iterator<MatOfPoint> each_channel = channels.iterator();
		int i = 0;
		while (each_channel.hasNext()) {
			if (b_work == null)
				break;
			MatOfPoint each_box = each_channel.next();
			i++;
			Moments moments = Imgproc.moments(each_box);
			rect = Imgproc.boundingRect(channels.get(i - 1));
			boolean jedy = ((rect.x + rect.width == b_work.getWidth() || rect.height == b_work.getHeight()));// 是否处于边界
			// Same tests as erodeAndFilter, except that a thin or short box only counts as stray
			// on the right when it starts beyond 200 * scale.
			boolean sp_jedy = ((rect.x > MyApp.scale * 200) && (rect.width < 2 || rect.height < mtx_Erode.rows() / 1.9));
			boolean isbianjie = ((rect.y > mtx_Erode.rows() / 1.2 && (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3)));
			boolean jedy_hzdsy_tshx = (rect.width < 2 || rect.height < 7 || rect.width > MyApp.scale * 80);
			boolean jedy_xgytshx = sp_jedy || isbianjie || jedy_hzdsy_tshx;
			
			if (serviceName.contains("Child_GgDdaWx_DdaService")) {
				// For this service, contours taller than mtx_Erode.rows() / 2.2 but below 38 *
				// scaleFactor are also blanked.
				boolean is_xg_sg = rect.height > mtx_Erode.rows() / 2.2 && rect.height < MyApp.scale * 38;
				if (is_xg_sg )
					jedy_xgytshx = true;
			}
			
			if (jedy_xgytshx || jedy) {
				if (b_work != null) {
					Bitmap coppy_b_work = null;
					Bitmap config_bitmap = b_work;
					// As in erodeAndFilter, blanking works on a mutable copy each time, so
					// b_single itself is not passed to blankRegion.
					coppy_b_work = config_bitmap.copy(config_bitmap.getConfig(), true);
					b_work = imageCutter.blankRegion(rect.x, rect.y, rect.width, rect.height, coppy_b_work);
				}
			}

		}

		return b_work;
	}

}
