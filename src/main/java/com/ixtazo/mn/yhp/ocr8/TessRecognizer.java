/*
 * Prepares a cropped screen Bitmap for OCR and passes it to CardOcr. recognizeText and
 * recognizeSpecialText binarize the image with CardRecognizer, filter contours with
 * filterCardBoxes or filterTextBoxes, and run cropCardRegions or cropSmallRegions. They then call
 * recognizeCardAlt and strip spaces from its result. Each filter turns the Bitmap into an OpenCV
 * Mat, dilates, erodes or inverts a clone, finds external contours, and tests each bounding
 * rectangle against size and position rules, many scaled by MyApp.scale; matching rectangles go to
 * blankRegion. The service name read in the constructor picks dilation sizes and extra rules.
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
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Each instance owns one CardOcr plus three image helpers; every method reads serviceName, and
 * recognizeText also reads preprocessEnabled, both fixed at construction.
 */
public class TessRecognizer {

	/**
	 * Dilation scale for jniImageCardDilate: dilateScale in the default branch of cropCardRegions
	 * and in cropSmallRegions, spDilateScale for one service when box contains "sp".
	 */
	private double dilateScale = 2.0, spDilateScale = 3;

	private double extraScale = 0.0;

	private CardRecognizer scaler;
	private CardOcr imageCutter;// 裁剪类
	private BitmapEdgeScanner clipper;

	private CopencvUtil cvUtil;// 影像类

	/**
	 * Stays empty if construction fails early, so every contains check on it returns false.
	 */
	private String serviceName = "";

	/**
	 * Cleared for two service names; when false, recognizeText skips filterCardBoxes.
	 */
	private boolean preprocessEnabled = true;

	private Context context;

	public TessRecognizer(String language, Context context) {
		// A failure is logged and ServiceStopper2 stops all services; fields not yet assigned stay
		// null.
		try {
			imageCutter = new CardOcr(language, context);
			serviceName = ServiceStopper2.getContextSimpleName(context);

			this.context = context;

			cvUtil = new CopencvUtil();
			scaler = new CardRecognizer();
			clipper = new BitmapEdgeScanner();

			if (serviceName.contains("Child_bflnyxDdzService")
					|| serviceName.contains("Child_BflyqpDdzService")) {
				preprocessEnabled = false;
			}

			Logger.writeLog("tess init 0");

		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 * 裁剪出卡牌区域
	 */
	public Bitmap cropCardRegions(Bitmap sbit, Bitmap dbit, String box,
			double C_w_scale) {

		long kp_s_time = System.currentTimeMillis();
		if (sbit == null) {
			return null;
		}

		// 转换格式、复制图像
		Mat src = MatBitmapConverter.toMat(sbit);
		Mat grayMat = src.clone();

		boolean isBfedy = serviceName.contains("Child_BfedyDdz") ? true : false;
		boolean isZhongzhi = serviceName.contains("Child_Zhongzhi_")
				|| serviceName.contains("Child_Qlmj_") ? true : false;

		// Same substring as isBfedy, so the third branch runs only when box lacks "sp" and the
		// service does not match the second group.
		boolean isBfedyDdz = serviceName.contains("Child_BfedyDdz");

		// 图像膨胀
		if (isBfedy && box.contains("sp")) {
			// Source and destination are the same native address, so grayMat is dilated in place.
			// Sizes chosen below: 3 here, 3 or 4 for the second group (4 with "sp"), 4 in the
			// third branch, dilateScale otherwise.
			cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), spDilateScale,
					C_w_scale);

		} else if (isZhongzhi) {

			if (!box.contains("sp")) {
				cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 3,
						C_w_scale);
			} else {
				cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 4,
						C_w_scale);
			}

		} else if (isBfedyDdz) {
			cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 4, C_w_scale);
		} else {
			cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateScale,
					C_w_scale);
		}

		// 找出轮廓
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

		Mat hierarchy = new Mat();
		// Contours come from the dilated grayMat, so strokes joined by dilation yield one contour;
		// RETR_EXTERNAL drops nested ones.
		Imgproc.findContours(grayMat, contours, hierarchy,
				Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


		Iterator<MatOfPoint> it = contours.iterator();

		// ii counts items taken from the iterator, so contours.get(ii - 1) is the same contour.
		int ii = 0;
		while (it.hasNext()) {
			MatOfPoint contour = it.next();
			ii++;

			Imgproc.drawContours(src, contours, -1,
					new Scalar(0,255,0), 1);

			Moments moments = Imgproc.moments(contour);
			double m01 = moments.m01;
			double m00 = moments.m00;
			// The ratio is truncated to an int. If moments.m00 is zero, the division gives Infinity
			// (cast to Integer.MAX_VALUE) or NaN (cast to 0).
			int centroidY = (int) (m01 / m00);

			Rect boundRect = Imgproc.boundingRect(contours.get(ii - 1));


			// equals is exact while the dilation choice used contains, so a box such as "sp2" gets
			// the sp dilation but the general rule below.
			if (box.equals("sp")) {
				// A box is kept only if width >= 13, height >= 7, height != rows() and width <=
				// cols() / 6; with cols() 120 the width must be 13 to 20. Otherwise it is blanked.
				boolean ret = !(boundRect.width >= 13 && boundRect.height >= 7
						&& boundRect.height != grayMat.rows() && boundRect.width <= (grayMat
						.cols() / 6));

				if (ret) {
					// dbit takes blankRegion's return, so later blanks build on it; contours were
					// found before any blanking, so they are not affected.
					dbit = imageCutter.blankRegion(boundRect.x, boundRect.y, boundRect.width,
							boundRect.height, dbit);
				}

			} else {
				// Kept when width is 7 to scale*80, height >= 7 and not rows(), y is in the upper
				// half or cols() is 12 to 14, and centroidY >= rows() / 4. With rows() 40 and
				// cols() 100, a box at y 25 fails the half test and is blanked.
				boolean ret = !(boundRect.width >= 7
						&& !(boundRect.width > MyApp.scale * 80.0)
						&& boundRect.height >= 7
						&& boundRect.height != grayMat.rows()
						&& (boundRect.y < grayMat.rows() / 2 || grayMat
						.cols() >= 12 && grayMat.cols() <= 14) && centroidY >= grayMat
						.rows() / 4);

				if (ret) {

					dbit = imageCutter.blankRegion(boundRect.x, boundRect.y, boundRect.width,
							boundRect.height, dbit);
				}

			}

		}

		// hierarchy is needed only by findContours.
		src.release();
		grayMat.release();
		hierarchy.release();

		return dbit;

	}

	/**
	 * 删除公共区域的盒子
	 */
	public Bitmap filterCardBoxes(Bitmap src, String box) {
		if (src == null) {
			return null;
		}

		Mat srcMat = MatBitmapConverter.toMat(src);
		Mat grayMat = srcMat.clone();

		// One service erodes through native code; the others convert BGR to gray and invert, so
		// dark text becomes the nonzero foreground findContours traces.
		if (serviceName.contains("Child_Xl")) {
			cvUtil.jniImageCardErode(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 1, 1);
		} else {
			Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(grayMat, grayMat);
		}

		// 找出轮廓
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(grayMat, contours, new Mat(),
				Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		// blankRegion receives a fresh mutable copy from Bitmap.copy, never src itself; img is
		// returned unchanged as src when no box matches.
		Bitmap img = src;
		Iterator<MatOfPoint> it = contours.iterator();
		int ii = 0;
		while (it.hasNext()) {

			MatOfPoint contour = it.next();

			// Once img is null the loop only drains the iterator and ii stops advancing, but no
			// later get uses it.
			if (img == null) {
				continue;
			}

			ii++;

			Moments moments = Imgproc.moments(contour);
			Rect boundRect = Imgproc.boundingRect(contours.get(ii - 1));

			boolean noDelete = false;

			boolean ret1 = (boundRect.x + boundRect.width) == img.getWidth()
					|| boundRect.height == img.getHeight();
			// ret4l can hold only when boundRect.x exceeds screenScale * 100, e.g. 200 at scale
			// 2.0.
			boolean ret4l = boundRect.x > MyApp.scale * 100.0 ? true
					: false;
			// ret4l then also needs width < 2 or height under rows() / 1.9, about 31.6 when rows()
			// is 60.
			ret4l = ret4l == true
					&& (boundRect.width < 2 || boundRect.height < grayMat.rows() / 1.9) ? true
					: false;

			// 底部区域排除掉
			boolean ret5 = boundRect.y > grayMat.rows() / 1.2 ? true : false;
			// ret5 needs y past rows() / 1.2 (50 when rows() is 60) and a side under screenScale * 3.
			ret5 = ret5 == true
					&& ((boundRect.width < MyApp.scale * 3.0 || boundRect.height < MyApp.scale
							* 3.0) ? true : false) ? true : false;

			// 过小或过宽的块
			boolean ret6 = (boundRect.width < 2)
					|| (boundRect.height < 7)
					|| boundRect.width > MyApp.scale * 80.0 ? true
					: false;

			// ret6 flags slivers (width < 2), short blobs (height < 7) or wide blobs (width >
			// scale*80, 160 at scale 2); any of ret4l, ret5 or ret6 blanks the box.
			noDelete = ret5 || ret4l || ret6;

			if (serviceName.contains("Child_Fzssd_ThsService")) {

				// The ternary picks a height test by y; outside the band scale*2 < y < rows() /
				// 1.8, heights under (int)(12*scale), 24 at scale 2, set noDelete. These extra
				// rules can only set noDelete to true, never clear it.
				if ((boundRect.y > MyApp.scale * 2.0 && boundRect.y < grayMat
						.rows() / 1.8) ? (boundRect.height > MyApp.scale * 10.0 && boundRect.height < MyApp.scale * 4.0)
						: (boundRect.height < (int) (12.0 * MyApp.scale))) {
					noDelete = true;
				}

				// 高度占满或贴底的窄块
				noDelete = boundRect.height == grayMat.rows() || (boundRect.y
						+ boundRect.height == grayMat.rows() && boundRect.width < MyApp.scale * 20.0) ? true
						: noDelete;
				// 过宽的块
				if (boundRect.width > (int) (33.0 * MyApp.scale)) {
					// (int)(33*scale) is 66 at scale 2, narrower than the general scale*80 limit.
					noDelete = true;
				}
			}
			// Despite its name, a true noDelete blanks the region. So does ret1, which holds when
			// x + width reaches the image width or height equals the image height.
			if (noDelete || ret1) {
				if (img != null) {
					// A new copy is made for each blanked box.
					Bitmap bmp = img.copy(img.getConfig(), true);
					img = imageCutter.blankRegion(boundRect.x, boundRect.y,
							boundRect.width, boundRect.height, bmp);
				}

			}
		}

		return img;

	}

	/**
	 * 识别相关功能 bit 单张被裁剪过的指定区域bitmap Th 阈值 retType 识别条件
	 */
	public String recognizeText(Bitmap bit, String retType, int Th,
			int funVer, int igCacha, int igScWrite, double sharpScale,
			int optType) {

		// bit_otsu carries the working bitmap through each stage and is recycled at the end.
		Bitmap bit_otsu = null;
		String ret = "";
		try {
			// Images 14 pixels or smaller in either dimension are not recognized and return "".
			int cy_right = bit.getWidth();

			// 尺寸过小时不识别
			if (cy_right > 14 && bit.getHeight() > 14) {

				// 二值化
				bit_otsu = scaler.binarize(bit, Th);

				// 特定服务清除底部一行
				if (serviceName.contains("Child_Fzssd_ThsService")) {
					// Passes a one-row strip two rows above the bottom, width - 1 columns wide.
					bit_otsu = imageCutter.blankRegion(0, bit_otsu.getHeight() - 2,
							bit_otsu.getWidth() - 1, 1, bit_otsu);
				}

				// 删除公共块
				if (preprocessEnabled) {
					// A null result skips cropping and recognition, leaving ret empty.
					bit_otsu = filterCardBoxes(bit_otsu, "out");
				}

				// 开始裁剪
				if (bit_otsu != null) {

					// optType sets how many top rows go to blankRegion first: 1 and 4 pass 3 rows,
					// 2 passes 1, 3 and 5 none, any other value passes 2 and uses
					// cropSmallRegions. It is also passed to recognizeCardAlt.
					switch (optType) {
					case 1:
						Bitmap bit_otsu1 = imageCutter.blankRegion(0, 0,
								bit_otsu.getWidth() - 1, 3, bit_otsu);
						// The same bitmap is contour source and destination, and sharpScale
						// becomes the dilation's C_w_scale.
						bit_otsu = cropCardRegions(bit_otsu1, bit_otsu1,
								retType, sharpScale);
						break;

					case 2:

						Bitmap bit_otsu2 = imageCutter.blankRegion(0, 0,
								bit_otsu.getWidth(), 1, bit_otsu);

						bit_otsu = cropCardRegions(bit_otsu2, bit_otsu2,
								retType, sharpScale);

						break;

					case 3:
						bit_otsu = cropCardRegions(bit_otsu, bit_otsu,
								retType, sharpScale);
						break;

					case 4:
						Bitmap bit_otsu3 = imageCutter.blankRegion(0, 0,
								bit_otsu.getWidth(), 3, bit_otsu);
						bit_otsu = cropCardRegions(bit_otsu3, bit_otsu3,
								retType, sharpScale);
						break;

					case 5:
						bit_otsu = cropCardRegions(bit_otsu, bit_otsu,
								retType, sharpScale);
						break;
					default:
						Bitmap bit_otsu4 = imageCutter.blankRegion(0, 0,
								bit_otsu.getWidth() - 1, 2, bit_otsu);
						bit_otsu = cropSmallRegions(bit_otsu4, bit_otsu4,
								retType, sharpScale);
					}

					// 识别
					ret = imageCutter.recognizeCardAlt(bit_otsu, retType, funVer,
							igCacha, igScWrite, optType).replace(" ", "");
				}

			} else {

				Log.e("OCR", "cy_right=" + cy_right + "，w="
						+ bit.getWidth() + "，h=" + bit.getHeight());
				// The caller's Bitmap is recycled below in this case, so it can't be reused after
				// a too-small call.
				bit_otsu = bit;
			}

			bit_otsu.recycle();
		} catch (Exception e) {
			// Any exception, including a null bit, is printed and ret's current value, usually "",
			// is returned.
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 识别特殊区域文字
	 */
	public String recognizeSpecialText(Bitmap bit, String retType, int Th,
			int funVer, int igCacha, int igScWrite, double sharpScale,
			int optType, int threshold) {
		Bitmap bit_otsu = null;
		String ret = "";
		try {

			Bitmap bmp = null;
			// For one service a 2-row top strip goes to blankRegion twice: x 0 over scale*40
			// columns, then from half the width minus scale*40 over scale*120 columns; width 1400
			// at scale 2 gives x 620, 240 wide.
			if (serviceName.contains("Child_Fzssd_ThsService")) {

				bmp = imageCutter.blankRegion(
						0,
						0,
						(int) (MyApp.scale * 40.0),
						2,
						bit);
				bmp = imageCutter.blankRegion(bmp.getWidth() / 2
						- (int) (MyApp.scale * 40.0), 0,
						(int) (MyApp.scale * 120.0), 2, bmp);

			} else {
				bmp = imageCutter.blankRegion(0, 0, 40, 2, bit);
			}

			int cy_right = bmp.getWidth();

			// With threshold 0, findLeftEdge(bmp, 100) replaces the full width as the crop width.
			if (threshold == 0) {
				cy_right = imageCutter.findLeftEdge(bmp, 100);
			}

			// Requires cy_right above 1200 and height above 20; a 1080-wide image with nonzero
			// threshold always fails and only logs.
			if (cy_right > 1200 && bmp.getHeight() > 20) {

				// cropRect keeps columns 0 to cy_right at full height before binarizing with Th.
				bit_otsu = scaler.binarize(clipper.cropRect(bmp, 0, 0, cy_right,
						bmp.getHeight()), Th);


				// Unlike recognizeText, this filter runs whatever preprocessEnabled holds.
				bit_otsu = filterTextBoxes(bit_otsu, retType);

				// 开始裁剪
				if (optType == 1) {
					bmp = cropCardRegions(bit_otsu, bit_otsu,
							retType, sharpScale);
				} else {
					bmp = cropSmallRegions(bit_otsu, bit_otsu,
							retType, sharpScale);
				}

				// 识别
				ret = imageCutter.recognizeCardAlt(bmp, retType, funVer,
						igCacha, igScWrite, optType).replace(" ", "");

			} else {
				Log.e("OCR", "sp_right=" + cy_right + "，ImgW=" + bmp.getWidth());
				Logger.writeLog("SpcheckErr：sp_right="
						+ cy_right + "，ImgW=" + bmp.getWidth());

			}
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 裁剪出特殊功能卡牌区域
	 */
	public Bitmap cropSmallRegions(Bitmap sbit, Bitmap dbit, String box,
			double C_w_scale) {
		long kp_s_time = System.currentTimeMillis();
		// Same pipeline as cropCardRegions but with dilateScale for every service and its own
		// blanking rules.
		if (sbit == null) {
			return null;
		}

		// 转换格式、复制图像
		Mat src = MatBitmapConverter.toMat(sbit);
		Mat grayMat = src.clone();

		// 图像膨胀
		cvUtil.jniImageCardDilate(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), dilateScale,
				C_w_scale);

		// 找出轮廓
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

		Imgproc.findContours(grayMat, contours, new Mat(),
				Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		Iterator<MatOfPoint> it = contours.iterator();

		int ii = 0;
		while (it.hasNext()) {
			MatOfPoint contour = it.next();
			ii++;
			Imgproc.drawContours(src, contours, -1,
					new Scalar(0,255,0), 1);

			Moments moments = Imgproc.moments(contour);
			double m01 = moments.m01;
			double m00 = moments.m00;

			Rect boundRect = Imgproc.boundingRect(contours.get(ii - 1));
			boolean noDelete = false;

			// ret1 blanks contours with width under 4 or height under rows() / 3.5, e.g. 20 when rows() is 70.
			boolean ret1 = boundRect.width >= 4
					&& !(boundRect.height < (grayMat.rows() / 3.5)) ? false
					: true;
			// ret2 flags short narrow blobs, for example a 5-wide, 10-high box when rows() is 30.
			boolean ret2 = boundRect.height < grayMat.rows() / 2
					&& boundRect.width < 7 ? true : false;
			// A contour whose height equals rows() is always blanked.
			boolean ret3 = boundRect.height == grayMat.rows() ? true : false;
			// Any of the three blanks the box; one at least 4 wide and rows() / 3.5 tall, but not
			// full height, survives unless ret2 holds.
			noDelete = ret1 || ret2 || ret3;

			if (noDelete) {

				dbit = imageCutter.blankRegion(boundRect.x, boundRect.y,
						boundRect.width, boundRect.height, dbit);

			}

		}

		return dbit;

	}

	/**
	 * 删除公共区域的盒子
	 */
	public Bitmap filterTextBoxes(Bitmap src, String box) {
		// Same steps as filterCardBoxes, but ret4l needs x past scale*200 (400 at scale 2) and one
		// service adds a different rule.
		if (src == null) {
			return null;
		}

		Mat srcMat = MatBitmapConverter.toMat(src);
		Mat grayMat = srcMat.clone();

		if (serviceName.contains("Child_Xl")) {
			cvUtil.jniImageCardErode(grayMat.getNativeObjAddr(), grayMat.getNativeObjAddr(), 1, 1);
		} else {
			Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);

			Core.bitwise_not(grayMat, grayMat);
		}

		// 找出轮廓
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(grayMat, contours, new Mat(),
				Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Bitmap img = src;
		Iterator<MatOfPoint> it = contours.iterator();
		int ii = 0;
		while (it.hasNext()) {

			MatOfPoint contour = it.next();

			if (img == null) {
				continue;
			}

			ii++;

			Moments moments = Imgproc.moments(contour);
			Rect boundRect = Imgproc.boundingRect(contours.get(ii - 1));

			boolean noDelete = false;

			boolean ret1 = (boundRect.x + boundRect.width) == img.getWidth()
					|| boundRect.height == img.getHeight();
			boolean ret4l = boundRect.x > MyApp.scale * 200.0 ? true
					: false;
			// ret4l stays true only with width < 2 or height under rows() / 1.9.
			ret4l = ret4l == true ? (boundRect.width < 2 || boundRect.height < grayMat
					.rows() / 1.9) : ret4l;

			boolean ret5 = boundRect.y > grayMat.rows() / 1.2 ? true : false;
			// ret5 stays true only if a side is under scale*3, 6 at scale 2.
			ret5 = ret5 == true ? (boundRect.width < MyApp.scale * 3.0 || boundRect.height < MyApp.scale
					* 3.0) : ret5;
			boolean ret6 = (boundRect.width < 2) || (boundRect.height < 7)
					|| boundRect.width > MyApp.scale * 80.0 ? true
					: false;
			noDelete = ret5 || ret4l || ret6;

			if (serviceName.contains("Child_Fzssd_ThsService")) {
				// For this service, contours ending at rows() or starting beyond rows() / 1.6 are
				// blanked.
				noDelete = ((boundRect.height + boundRect.y) == grayMat.rows() || boundRect.y > grayMat
						.rows() / 1.6) ? true : noDelete;
			}

			// ret1 also blanks boxes reaching the right edge or spanning the full height, as in
			// filterCardBoxes.
			if (noDelete || ret1) {

				if (img != null) {
					Bitmap bmp = img.copy(img.getConfig(), true);
					img = imageCutter.blankRegion(boundRect.x, boundRect.y,
							boundRect.width, boundRect.height, bmp);
				}

			}

		}

		// Returns the last blanked copy, or src itself when no contour matched.
		return img;
	}

}
