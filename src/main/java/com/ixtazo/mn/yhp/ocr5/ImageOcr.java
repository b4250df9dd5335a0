/*
 * Cleans card-region bitmaps and runs OCR on them. Each entry point binarizes the image, removes
 * frame or border contours, then dilates a copy so strokes merge into blobs, and blanks every blob
 * box that fails size or position rules. The cleaned bitmap then goes to CardOcr, and spaces are
 * stripped from the text. The process name read in the constructor picks per-process variants: the
 * dilation size, extra border rules, and whether frame removal runs. Every blanking step goes
 * through cropper.blankRegion, whose returned bitmap feeds the next step.
 */
package com.ixtazo.mn.yhp.ocr5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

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

public class ImageOcr {

	private Context context;
	private CopencvUtil cvUtil;

	/**
	 * Field initializers run before this body despite their later position, so the values set here
	 * override the defaults "" and true. If any step throws, all services are stopped and the
	 * fields assigned after that step stay null.
	 */
	public ImageOcr(String path, Context context) {
		super();
		try {
			this.cropper = new CardOcr(path, context);
			processName = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			cvUtil = new CopencvUtil();
			imageFilter=new CardRecognizer();
			regionCropper=new BitmapEdgeScanner();
			if (processName.contains("Child_XlDdzService")) {
				preprocessEnabled = false;
			}
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tess 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 * Does recognition, edge finding and the blankRegion calls that every filter uses.
	 */
	private CardOcr cropper;
	/**
	 * Each filter checks this with contains, so one process name can match several variants, such
	 * as the "Child_Xl" prefix.
	 */
	private String processName = "";
	private CardRecognizer imageFilter;
	private BitmapEdgeScanner regionCropper;
	private double smallDilateSize = 2, largeDilateSize = 3;
	private double margin = 0;
	/**
	 * When false, recognizeRegion skips removeFrames and works on the plain binarized image.
	 */
	private boolean preprocessEnabled = true;

	/**
	 * 膨胀后提取轮廓，滤除不符合文字特征的区域
	 */
	public Bitmap dilateAndErase(Bitmap bmp, Bitmap fixed_bmp,
			String orientation, double erode) {
		long tt0 = System.currentTimeMillis();// 开始毫秒数
		if (bmp == null)
			return null;
		Mat srcMat = MatBitmapConverter.toMat(bmp);
		Mat grayMat = srcMat.clone();
		// Only these two processes get the larger kernel (3); all others use 2.
		if (processName.contains("Child_Zjsk_SkhService")
				|| processName.contains("Child_Wx_BfGdService")) {
			cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), largeDilateSize,
					erode);
		} else {
			cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), smallDilateSize,
					erode);
		}
		Bitmap result_bmp = fixed_bmp;
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		// Contours are traced on the dilated copy, but blanking is applied to result_bmp. Strokes
		// are grouped by dilation, while the pixels erased are the undilated ones from fixed_bmp.
		Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);

		Iterator<MatOfPoint> it = contours.iterator();
		int k = 0;
		while (it.hasNext()) {
			MatOfPoint contour = it.next();

			k = k + 1;
			Imgproc.drawContours(srcMat, contours, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(contour);
			// For a zero-area contour m00 is 0, so the division gives NaN or infinity. Casting NaN
			// to int gives 0, which usually trips the centroidRow < rows/4 test below.
			double centroidY = moments.m01 / moments.m00;
			int centroidRow=(int) centroidY;
			// k - 1 is the index of the contour just taken from the iterator, so this is the
			// current contour's box.
			Rect rect_roi = Imgproc.boundingRect(contours.get(k - 1));

			if (orientation.equals("sp")) {// 区域过小
				boolean blancked = false;
				// Blanks boxes smaller than 13x7, boxes whose height equals grayMat.rows(), and boxes
				// wider than grayMat.cols() / 6. For example, with grayMat.cols() = 300, anything wider
				// than 50 is blanked.
				if (!(rect_roi.width >= 13 && rect_roi.height >= 7)
						|| rect_roi.height == grayMat.rows()
						|| rect_roi.width > grayMat.cols() / 6) {
					blancked = true;
				}
				if (blancked) {
					// Each blankRegion result becomes the input to the next, so erasures
					// accumulate across contours.
					result_bmp = cropper.blankRegion(rect_roi.x,
							rect_roi.y, rect_roi.width,
							rect_roi.height, result_bmp);
				}
			} else {
				boolean blancked = false;
				// With rows = 40 this blanks boxes under 7x7, full-height boxes, boxes with y >=
				// 20 (unless the image is 12 to 14 columns wide), and boxes whose centroid row is
				// below 10.
				if (!(rect_roi.width >= 7 && rect_roi.height >= 7)
						|| rect_roi.height == grayMat.rows()
						|| !(rect_roi.y < grayMat.rows() / 2
								|| grayMat.cols() >= 12 && grayMat.cols() <= 14)
						|| ( centroidRow < grayMat.rows() / 4)) {
					blancked = true;
				}
				if (blancked) {

					result_bmp = cropper.blankRegion(rect_roi.x,
							rect_roi.y, rect_roi.width,
							rect_roi.height, result_bmp);
				}
			}

		}
		return result_bmp;

	}

	/**
	 * 检测轮廓，滤除符合边框特征或与边缘相交的轮廓
	 */
	public Bitmap removeBorders(Bitmap bmp, String orientation) {
		long tt0 = System.currentTimeMillis();// 开始毫秒数
		if (bmp == null)
			return null;
		Mat srcMat = MatBitmapConverter.toMat(bmp);
		Mat grayMat = srcMat.clone();
		// Converting to gray and inverting turns dark strokes into nonzero foreground, which
		// findContours traces.
		Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);
		Core.bitwise_not(grayMat, grayMat);
		Bitmap result_bmp = bmp;
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);
		Iterator<MatOfPoint> it_remove = contours.iterator();
		int k_r = 0;
		while (it_remove.hasNext()) {
			MatOfPoint contour = it_remove.next();
			k_r = k_r + 1;
			Imgproc.moments(contour);
			// A box counts as a border if it is under 2 wide and under half the height, or under 7
			// high, or wider than MyApp.scale * 80. With MyApp.scale = 1, a 100x20 box is blanked.
			Rect rect_r = Imgproc.boundingRect(contours.get(k_r - 1));
			// 符合矩形边框特征的轮廓
			boolean rect_border = (rect_r.width < 2 && rect_r.height < grayMat.rows() / 2)
					|| rect_r.height < 7 || rect_r.width > (MyApp.scale * 80);
			// For this process, boxes reaching the bottom row and wider than scale * 40 are
			// treated as lines, as are boxes starting at row 0 that are under half the height.
			if (processName.contains("Child_Dq_yxdgService")) {
				if (
				// 底部横线
				(rect_r.y + rect_r.height == grayMat.rows() && rect_r.width > (MyApp.scale * 40))
						// 顶部横线
						|| (rect_r.y == 0 && rect_r.height < grayMat.rows() / 2)) {
					rect_border = true;
				}
			}

			// 文字与边缘相交则滤除
			boolean contact_edge = ((rect_r.x + rect_r.width) == result_bmp.getWidth()
					|| rect_r.height == result_bmp.getHeight());
			// The edge test only checks the right edge and full height, so a box touching only the
			// left or top edge survives unless another rule catches it.
			if (rect_border || contact_edge) {
				// The blank is applied to a mutable copy made with Bitmap.copy, so each removed
				// contour produces a new bitmap, not an edit of the input.
				Bitmap result_bmp_b = result_bmp.copy(result_bmp.getConfig(),
						true);
				result_bmp = cropper.blankRegion(rect_r.x, rect_r.y,
						rect_r.width, rect_r.height, result_bmp_b);

			}
		}
		return result_bmp;
	}

	public String recognize(Bitmap bmp, String orientation, int orientation2,
			int fix_bg, int areaLeft, int margin) {
		// Recognition is delegated to CardOcr, and spaces are removed from its text.
		return cropper.recognizeCardAlt(bmp, orientation, orientation2, fix_bg,
				areaLeft, margin).replace(" ", "");
	}

	/**
	 * 区域识别：二值化、去除边框、膨胀滤除后识别
	 */
	public String recognizeRegion(Bitmap bmp, String orientation,
			int bina_value, int gray, int fixed_bg, int areaLeft, double erode,
			int to_gray) {
		String recognize_result = "";
		try {
			int s_right = bmp.getWidth();
			Bitmap dilated_bmp;
			// Images 14 pixels or smaller in either dimension skip all processing and yield "".
			if (s_right > 14 && bmp.getHeight() > 14) {
				// 图片二值化
				Bitmap binarized_bmp = imageFilter.binarize(bmp, bina_value);
				Bitmap filtered_bmp = preprocessEnabled ? removeFrames(
						binarized_bmp, "out") : binarized_bmp;
				// Values 1, 3 and 5 of to_gray go straight to dilateAndErase. Value 4 first blanks
				// the top 3 rows. Any other value blanks the top 2 rows, across width - 1, and
				// uses eraseSmallBlobs instead.
				if (to_gray != 1 && to_gray != 3) {
					if (to_gray == 4) {
						Bitmap blanked_bmp = cropper.blankRegion(0, 0,
								filtered_bmp.getWidth(), 3, filtered_bmp);
						dilated_bmp = dilateAndErase(blanked_bmp, blanked_bmp,
								orientation, erode);
					} else if (to_gray != 5) {
						Bitmap blanked_bmp = cropper.blankRegion(0, 0,
								filtered_bmp.getWidth() - 1, 2, filtered_bmp);
						dilated_bmp = eraseSmallBlobs(blanked_bmp, blanked_bmp,
								orientation, erode);
					} else {
						dilated_bmp = dilateAndErase(filtered_bmp, filtered_bmp,
								orientation, erode);
					}
				} else {
					dilated_bmp = dilateAndErase(filtered_bmp, filtered_bmp,
							orientation, erode);
				}
				// to_gray is passed in the margin position of recognize.
				recognize_result = recognize(dilated_bmp, orientation, gray,
						fixed_bg, areaLeft, to_gray).replace(" ", "");
			} else {
				Log.e("OCR", "s_right=" + s_right + "，w=" + bmp.getWidth()
						+ "，h=" + bmp.getHeight());
				// Here dilated_bmp is the caller's bitmap, so the recycle below applies to it.
				// Callers must not use bmp after this method returns.
				dilated_bmp = bmp;
			}
			dilated_bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recognize_result;
	}

	/**
	 * 字段识别：recognize 为 0 时先测量边界，再二值化、去除干扰并膨胀滤除后识别
	 */
	public String recognizeSpaced(Bitmap bmp, String orientation, int bina_value,
			int gray, int fixed_bg, int areaLeft, double erode, int to_gray,
			int recognize) {
		String recognize_result = "";
		Log.e("", "bina=" + bina_value);
		try {
			// A 40x2 strip at the top-left is blanked before the edge is measured.
			bmp = cropper.blankRegion(0, 0, 40, 2, bmp);
			int s_right = 0;
			if (recognize == 0) {
				// The edge found here is used as the right bound of the crop. When recognize is
				// nonzero, the full width is used.
				s_right = cropper.findLeftEdge(bmp, 100);
			} else {
				s_right = bmp.getWidth();
			}
			// Recognition needs a right bound beyond 400 and a height over 20; otherwise it only
			// logs and returns "".
			if (s_right > 400 && bmp.getHeight() > 20) {
				// 图片二值化
				Bitmap binarized_bmp = imageFilter.binarize(regionCropper.cropRect(bmp, 0,
						0, s_right, bmp.getHeight()), bina_value);
				// 去除边缘、底部阴影等干扰
				binarized_bmp = removeBorders(binarized_bmp, orientation);

				// 字符段膨胀
				if (to_gray == 1) {
					bmp = dilateAndErase(binarized_bmp, binarized_bmp,
							orientation, erode);
				} else {
					bmp = eraseSmallBlobs(binarized_bmp, binarized_bmp,
							orientation, erode);
				}

				String result0 = recognize(bmp, orientation, gray, fixed_bg,
						areaLeft, to_gray);
				recognize_result = result0.replace(" ", "");
			} else {
				Log.e("OCR", "sp_right=" + s_right + "，ImgW=" + bmp.getWidth());
				Logger.writeLog("SpcheckErr：sp_right=" + s_right + "，ImgW="
						+ bmp.getWidth());
			}
			// This recycles whichever bitmap bmp last referred to: the processed one on success,
			// or the blanked input otherwise.
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recognize_result;
	}

	/**
	 * 膨胀后提取轮廓，滤除过小、过窄或与整图等高的区域
	 */
	public Bitmap eraseSmallBlobs(Bitmap bmp, Bitmap fixed_bmp,
			String orientation, double erode) {
		long tt0 = System.currentTimeMillis();// 开始毫秒数
		if (bmp == null)
			return null;
		Mat srcMat = MatBitmapConverter.toMat(bmp);
		Mat grayMat = srcMat.clone();
		// Unlike dilateAndErase, the kernel size here is always the small one.
		cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), smallDilateSize,
				erode);
		Bitmap result_bmp = fixed_bmp;
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);
		Iterator<MatOfPoint> it = contours.iterator();
		int k = 0;
		while (it.hasNext()) {
			MatOfPoint contour = it.next();
			k = k + 1;
			Imgproc.drawContours(srcMat, contours, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(contour);
			double m01 = moments.m01;
			double m00 = moments.m00;
			Rect rect_roi = Imgproc.boundingRect(contours.get(k - 1));
			boolean blancked = false;
			// Blanks boxes narrower than 4 or shorter than grayMat.rows() / 3.5. For example, with
			// grayMat.rows() = 35, heights below 10 are blanked.
			if (!(rect_roi.width >= 4) || rect_roi.height < (grayMat.rows() / 3.5)) {
				blancked = true;
			}
			// With rows = 35, a 15x6 box passes the first rule (15 >= 10, 6 >= 4) but is blanked
			// here, because 15 < 17.5 and 6 < 7.
			if (rect_roi.height < (grayMat.rows() / 2) && rect_roi.width < 7) {
				blancked = true;
			}
			// A box as tall as the whole image is treated as a frame, not a character.
			if (rect_roi.height == grayMat.rows()) {
				blancked = true;
			}
			if (blancked) {
				result_bmp = cropper.blankRegion(rect_roi.x,
						rect_roi.y, rect_roi.width, rect_roi.height,
						result_bmp);
			}
		}
		return result_bmp;
	}

	/**
	 * 检测轮廓，滤除符合边框特征或与边缘相交的轮廓
	 */
	public Bitmap removeFrames(Bitmap bmp, String orientation) {
		long tt0 = System.currentTimeMillis();// 开始毫秒数
		if (bmp == null)
			return null;
		Mat srcMat = MatBitmapConverter.toMat(bmp);
		Mat grayMat = srcMat.clone();
		// "Child_Xl" processes erode the image natively instead of gray-converting and inverting
		// it. Child_XlDdzService never reaches this method from recognizeRegion, because
		// preprocessEnabled is false there.
		if (processName.contains("Child_Xl")) {
			cvUtil.jniImageCardErode(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 1, 1);
		} else {
			Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(grayMat, grayMat);
		}
		Bitmap result_bmp = bmp;
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_SIMPLE);
		Iterator<MatOfPoint> it_remove = contours.iterator();
		int k_r = 0;
		while (it_remove.hasNext()) {
			MatOfPoint contour = it_remove.next();
			k_r = k_r + 1;
			Imgproc.moments(contour);
			// With MyApp.scale = 1, the base rule blanks any box under 2 wide or under 3 high,
			// plus boxes wider than 80 that are also under 7 high. A 100x5 box is blanked; a
			// 100x10 box is not.
			Rect rect_r = Imgproc.boundingRect(contours.get(k_r - 1));
			// 符合矩形边框特征的轮廓
			boolean rect_border = ((rect_r.width < 2 || rect_r.height < 7)
					&& rect_r.width > (MyApp.scale * 80))
					|| rect_r.width < 2 || rect_r.height < 3;

			// 顶底部长边框
			if (processName.contains("Child_Wl_")) {
				// The first case catches tall boxes that reach the bottom and are wider than scale
				// * 35. Otherwise, a box whose y lies between scale * 12 and rows / 2.2 is blanked
				// if it is shorter than scale * 20. Any other box is blanked if it is wider than
				// scale * 50 and shorter than a third of the height.
				if (
				(rect_r.height > grayMat.rows() / 2
						&& rect_r.y + rect_r.height == grayMat.rows() && rect_r.width > (MyApp.scale * 35))
						|| (rect_r.y > MyApp.scale * 12
								&& rect_r.y < grayMat.rows() / 2.2 ? (rect_r.height < (MyApp.scale * 20))
								: (rect_r.width > (MyApp.scale * 50) && rect_r.height < (grayMat
										.rows() / 3)))) {
					rect_border = true;
				}
			} else if (processName.contains("Child_Zjsk_SkhService")) {
				// This catches narrow stubs that reach the bottom row and are under half the image
				// height.
				if (rect_r.height + rect_r.y == grayMat.rows()
						&& rect_r.width < MyApp.scale * 8 && rect_r.height < grayMat.rows() / 2) {
					rect_border = true;
				}
			}

			// 文字与边缘相交则滤除
			boolean contact_edge = ((rect_r.x + rect_r.width) == result_bmp.getWidth()
					|| rect_r.height == result_bmp.getHeight());
			// As in removeBorders, each blank is made on a fresh mutable copy of the current
			// result.
			if (rect_border || contact_edge) {
				Bitmap result_bmp_b = result_bmp.copy(result_bmp.getConfig(),
						true);
				result_bmp = cropper.blankRegion(rect_r.x, rect_r.y,
						rect_r.width, rect_r.height, result_bmp_b);

			}
		}
		return result_bmp;
	}

}
