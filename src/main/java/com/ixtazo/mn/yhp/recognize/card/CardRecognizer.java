package com.ixtazo.mn.yhp.recognize.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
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

/**
 * 基于OpenCV形态学处理与轮廓过滤的牌面识别
 */
public class CardRecognizer {
	/**
	 * Construction failures are caught here and all services are stopped, so any field assigned
	 * after the failing step keeps its default value.
	 */
	private CardOcr cropper;
	private String processName = "";
	private CopencvUtil opencvUtil;
	private Context context;
	private com.ixtazo.mn.yhp.service.image.CardRecognizer rotator;
	private BitmapEdgeScanner processNameHelper;
	private double dilateSize = 2;
	private double spDilateSize = 3;
	private double zeroOffset = 0;
	private boolean isLipai = true;

	public CardRecognizer(String path, Context context) {
		try {
			cropper = new CardOcr(path, context);
			processName = ServiceStopper2.getContextSimpleName(context);// 获取当前进程名
			this.context = context;
			opencvUtil=new CopencvUtil();
			rotator=new com.ixtazo.mn.yhp.service.image.CardRecognizer();
			processNameHelper=new BitmapEdgeScanner();
			// Only this process name turns off the cropCardBlocks pass in recognizeCardText.
			if (processName.contains("Child_bflnyxDdzService")) {
				isLipai = false;
			}

			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:" + e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);
		}
	}

	/**
	 * 多轮扫描过滤
	 */
	public Bitmap filterCardRegions(Bitmap imgMapCache, Bitmap imgMatSrc, String tag, double img_zoom) {
		long t1 = System.currentTimeMillis();
		if (imgMapCache == null) return null;
		Mat imgMat = MatBitmapConverter.toMat(imgMapCache);
		Mat processMat = imgMat.clone();
		// 膨胀处理
		boolean isBfedyDdz = processName.contains("Child_BfedyDdz");
		boolean isZhongzhiDdz = processName.contains("Child_Zhongzhi_");
		boolean isSpokeDdz = processName.contains("Child_BfedyDdz");
		// The "sp" size is applied first, so the isSpokeDdz branch below only sees BfedyDdz tags
		// without "sp", and only when the name lacks "Child_Zhongzhi_".
		if ( isBfedyDdz && tag.contains("sp")) {
			opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), spDilateSize , img_zoom );
		} else {
		if (isZhongzhiDdz) {
			if (!tag.contains("sp")) {
				opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), 3 , img_zoom );
			} else {
				opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), dilateSize + 2 , img_zoom );
			}
		} else {
			if (isSpokeDdz) {
				opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), 4, img_zoom );
			} else {
				opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), dilateSize , img_zoom );
			}

		}
		}

		// 轮廓区域
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchys = new Mat();// Mat输出向量，包含图的拓扑信息
		Imgproc.findContours(processMat, contours, hierarchys, Imgproc.RETR_EXTERNAL , Imgproc.CHAIN_APPROX_SIMPLE);
		// 擦除
		int circleIndex = 0;

		// Each erase is chained onto the previous result, so erasures accumulate. Every caller
		// here passes the same bitmap for both arguments.
		Bitmap tempCanvas = imgMatSrc;
		for (MatOfPoint maxContour : contours) {
			circleIndex++;
			// 在原始图上绘制全部轮廓
			Imgproc.drawContours(imgMat, contours, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(maxContour);
			int momentRatio = (int) (moments.m01 / moments.m00);
			// 获取边框
			Rect bounds = Imgproc.boundingRect(contours.get(circleIndex - 1));
			// 默认擦除，满足保留条件时不擦除
			boolean b1 = true;
			// Dilation above matches "sp" anywhere in the tag, but this keep rule needs the tag to
			// be exactly "sp". A tag such as "sp2" gets the "sp" dilation but the non-"sp" keep
			// rules.
			if (tag.equals("sp")) {
				boolean b1_arg1 = bounds.width >= 13;
				boolean b1_arg2 = bounds.height >= 7;
				boolean b1_arg3 = bounds.height != processMat.rows();
				boolean b1_arg4 = bounds.width <= processMat.cols() / 6;
				if (b1_arg1 && b1_arg2 && b1_arg3 && b1_arg4) {
					b1 = false;
				}
				boolean b2 = bounds.y > processMat.rows() / 2.3;
				if (b1) {
					tempCanvas = cropper.blankRegion(bounds.x, bounds.y, bounds.width, bounds.height, tempCanvas);
				}
			} else {
				// The upper limit scales with MyApp.scale. For example, a scale of 1.5 gives 120.
				boolean b1_atag1 = bounds.width >= 7 && !(bounds.width > MyApp.scale * 80);
				boolean b1_atag2 = bounds.height >= 7 && bounds.height != processMat.rows();
				boolean b1_atag3 = bounds.y < processMat.rows() / 2 || processMat.cols() >= 12 && processMat.cols() <= 14;
				boolean b1_atag4 = momentRatio >= processMat.rows() / 4;
				if (b1_atag1 && b1_atag2 && b1_atag3 && b1_atag4) {
					b1 = false;
				}
				if (b1) {
					tempCanvas = cropper.blankRegion(bounds.x, bounds.y, bounds.width, bounds.height, tempCanvas);
				}
			}

		}
		return tempCanvas;
	}

	/**
	 * 区域粗切
	 */
	public Bitmap cropCardBlocks(Bitmap imgCacheBitmap, String tag) {
		if (imgCacheBitmap == null) return null;
		Mat processMat = MatBitmapConverter.toMat(imgCacheBitmap);
		Mat imgMat = processMat.clone();
		if (processName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(imgMat.getNativeObjAddr(), imgMat.getNativeObjAddr(), 1, 1);// 腐蚀
		} else {
			Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(imgMat, imgMat);
		}
		// 轮廓区域
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchys = new Mat();// Mat输出向量，包含图的拓扑信息
		Imgproc.findContours(imgMat, contours, hierarchys, Imgproc.RETR_EXTERNAL ,Imgproc.CHAIN_APPROX_SIMPLE);
		// 擦除
		int circleIndex = 0;
		for (MatOfPoint maxContour : contours) {
			if (imgCacheBitmap == null) return null;
			circleIndex++;
			boolean b1;

			Imgproc.moments(maxContour);
			// 获取边框
			Rect bounds = Imgproc.boundingRect(contours.get(circleIndex - 1));
			boolean atColses = false;
			if (processName.contains("Child_Sjzmj_DdzService")) {
				// Returning null here makes recognizeCardText return an empty string for this
				// image.
				if (bounds.x == 0) {
					// 左侧贴边的大块区域：放弃本图
					if (bounds.width > MyApp.scale * 14 && bounds.height > MyApp.scale * 22)
						return null;
				} else if (bounds.y + bounds.height == processMat.rows() && bounds.height < processMat.rows() / 1.7) {
					atColses = true;
				}
			}
			// 满足条件删除
			boolean b2 = false;
			boolean b4 = false;
			boolean sjz_atagC5 = false;
			// Contours that reach the bitmap's right or bottom limit are erased whatever the other
			// rules say.
			boolean atEdge = bounds.x + bounds.width == imgCacheBitmap.getWidth() || bounds.height == imgCacheBitmap.getHeight();
			boolean b1_atag1 = bounds.x > MyApp.scale * 80;
			b4 = (bounds.width < 2 || bounds.height < processMat.rows() / 1.9);
			sjz_atagC5 = b1_atag1 && b4;
			// Dividing by 1.2 is floating point, so a value of 60 from processMat.rows() gives a
			// cut-off of 50.0, not an integer.
			b2 = bounds.y > processMat.rows() / 1.2&&(bounds.width < MyApp.scale *  3 || bounds.height < MyApp.scale * 3);
			boolean b3 = bounds.width < 2 || bounds.height < 7 || bounds.width > MyApp.scale * 80;
			b1 = b2||sjz_atagC5 || b3;
			if ((b1 || atEdge || atColses) && imgCacheBitmap != null) {
				// Erasing works on a fresh mutable copy, so the bitmap passed in is never handed
				// to blankRegion.
				Bitmap topRightCopy = imgCacheBitmap.copy(imgCacheBitmap.getConfig(), true);
				imgCacheBitmap = cropper.blankRegion(bounds.x, bounds.y, bounds.width, bounds.height, topRightCopy);
			}

		}
		return imgCacheBitmap;
	}

	/**
	 * 二值化、擦除干扰区域后识别牌面文字
	 */
	public String recognizeCardText(Bitmap image, String tag, int threshold, int width, int height, int width2, double rate2, int mode) {
		String finallyOCR = "";
		try {
			Bitmap imageBitmap;
			int cy_right = image.getWidth();
			// Images 14 or less in either dimension skip OCR and return "".
			boolean predict = cy_right > 14 && image.getHeight() > 14;
			if (predict) {
				imageBitmap = rotator.binarize(image, threshold);
				if (isLipai) {
					imageBitmap = cropCardBlocks(imageBitmap, "out");
				}
				if (imageBitmap != null) {
					// Modes 1, 2 and 4 blank a strip at the origin before filtering. Modes 3 and 5
					// only filter. Mode 0 and any unlisted mode use filterDilatedRegions instead.
					switch (mode) {
						case 1:
							imageBitmap = cropper.blankRegion(0, 0, imageBitmap.getWidth() - 1, 3, imageBitmap);
							imageBitmap = filterCardRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
						case 2:
							// 去除顶部边
							imageBitmap = cropper.blankRegion(0, 0, imageBitmap.getWidth(), 1, imageBitmap);
							imageBitmap = filterCardRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
						case 3:
							imageBitmap = filterCardRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
						case 5:
							imageBitmap = filterCardRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
						case 4:
							imageBitmap = cropper.blankRegion(0, 0, imageBitmap.getWidth(), 3, imageBitmap);
							imageBitmap = filterCardRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
						case 0:
						default:
							imageBitmap = cropper.blankRegion(0, 0, imageBitmap.getWidth() - 1, 2, imageBitmap);
							imageBitmap = filterDilatedRegions(imageBitmap, imageBitmap, tag, rate2);
							break;
					}
					finallyOCR = cropper.recognizeCardAlt(imageBitmap, tag, width, height, width2, mode).replace(" ", "");
				}
			} else {
				Log.e("OCR", "cy_right=" + cy_right + "，w=" + image.getWidth() + "，h=" + image.getHeight());
				// On this path the caller's own bitmap is recycled below, so the caller must not
				// use it afterwards.
				imageBitmap = image;
			}
			// cache回收
			imageBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return finallyOCR;// 数据返回
	}

	/**
	 * A rect of 0 trims the width at the detected left edge; any other value keeps the full width.
	 * OCR runs only when that width exceeds 400 and the height exceeds 20; otherwise the mismatch
	 * is logged and "" is returned.
	 */
	public String recognizeSpText(Bitmap imgCacheBitmap, String tag, int threshold, int width, int height, int width2, double rate2, int mode, int rect) {
		String str_yes = "";
		try {
			Bitmap bitmap;
			int cy_right;
			if (processName.contains("Child_Kele_DdzService")) {
				bitmap = cropper.blankRegion(0, 0, 160, 2, imgCacheBitmap);
			} else {
				bitmap = cropper.blankRegion(0, 0, 40, 2, imgCacheBitmap);
			}
			if (rect == 0) {
			if (processName.contains("Child_Sjzmj_DdzService")) {
				cy_right = cropper.findLeftEdge(bitmap, 90);
			} else {
				cy_right = cropper.findLeftEdge(bitmap, 120);
			}
			}else {
				cy_right = bitmap.getWidth();
			}
			if (cy_right > 400 && bitmap.getHeight() > 20) {
				bitmap = rotator.binarize(processNameHelper.cropRect(bitmap, 0, 0, cy_right, bitmap.getHeight()), threshold);
				// 切行
				bitmap = cropLinedBlocks(bitmap, tag);
				// Only mode 1 uses filterCardRegions; every other mode uses filterDilatedRegions.
				if (mode == 1) {
					bitmap = filterCardRegions(bitmap, bitmap, tag, rate2);
				} else {
					bitmap = filterDilatedRegions(bitmap, bitmap, tag, rate2);
				}
				str_yes = cropper.recognizeCardAlt(bitmap, tag, width, height, width2, mode).replace(" ", "");

			} else {
				String str = "sp_right=" + cy_right + "，ImgW=" + bitmap.getWidth();
				Log.e("OCR", str);
				Logger.writeLog("SpcheckErr：" + str);
			}
			// cache回收
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str_yes;// 数据返回
	}


	/**
	 * 多轮扫描过滤
	 */
	public Bitmap filterDilatedRegions(Bitmap imgMapCache, Bitmap imgMatSrc, String tag, double zoom) {
		long t1 = System.currentTimeMillis();
		if (imgMapCache == null) return null;
		Mat imgMat = MatBitmapConverter.toMat(imgMapCache);
		Mat processMat = imgMat.clone();
		// 膨胀处理
		opencvUtil.jniImageCardDilate(processMat.getNativeObjAddr(), processMat.getNativeObjAddr(), dilateSize , zoom );
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchys = new Mat();// Mat输出向量，包含图的拓扑信息
		Imgproc.findContours(processMat, contours, hierarchys, Imgproc.RETR_EXTERNAL ,Imgproc.CHAIN_APPROX_SIMPLE);
		// 擦除
		int circleIndex = 0;
		Bitmap tempCanvas = imgMatSrc;
		for (MatOfPoint maxContour : contours) {
			circleIndex++;
			// 在原始图上绘制全部轮廓
			Imgproc.drawContours(imgMat, contours, -1, new Scalar(0, 255, 0), 1);
			Moments moments = Imgproc.moments(maxContour);

			// 获取边框
			Rect bounds = Imgproc.boundingRect(contours.get(circleIndex - 1));
				boolean b1_arg1 = bounds.width < 4;
				// Division mixes double and int results. A value of 35 from processMat.rows() gives
				// cut-offs of 10.0 here and 17 on the next line.
				boolean b1_arg2 = bounds.height < processMat.rows() / 3.5;
				boolean b1_arg3 = bounds.height < processMat.rows() / 2 && bounds.width < 7;//宽度小于7 && 高度不足一半
				boolean b1_arg4 = bounds.height == processMat.rows();
				// A contour is erased when any one condition holds. This is the reverse of
				// filterCardRegions, which keeps a contour only when all conditions hold.
				boolean b1 = (b1_arg1 || b1_arg2)||b1_arg3|| b1_arg4;

			    if(b1) {
					tempCanvas = cropper.blankRegion(bounds.x, bounds.y, bounds.width, bounds.height, tempCanvas);
			    }
		}
		return tempCanvas;
	}

	public Bitmap cropLinedBlocks(Bitmap imgCacheBitmap, String tag) {
		if (imgCacheBitmap == null) return null;
		Mat processMat = MatBitmapConverter.toMat(imgCacheBitmap);
		Mat imgMat = processMat.clone();
		if (processName.contains("Child_Xl")) {
			opencvUtil.jniImageCardErode(imgMat.getNativeObjAddr(), imgMat.getNativeObjAddr(), 1, 1);// 腐蚀
		} else {
			Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(imgMat, imgMat);
		}

		// 轮廓区域
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchys = new Mat();// Mat输出向量，包含图的拓扑信息
		Imgproc.findContours(imgMat, contours, hierarchys, Imgproc.RETR_EXTERNAL ,Imgproc.CHAIN_APPROX_SIMPLE);
		// 擦除
		int circleIndex = 0;
		for (MatOfPoint maxContour : contours) {
			if (imgCacheBitmap == null) return null;
			circleIndex++;
			boolean b1 = false;
			Imgproc.moments(maxContour);
			// 获取边框
			Rect bounds = Imgproc.boundingRect(contours.get(circleIndex - 1));
			boolean atColses = false;
			// In this process, a contour that matches any of these conditions is erased, and the
			// general rules below are skipped.
			if (processName.contains("Child_Sjzmj_DdzService")) {
				atColses = bounds.x == 0
						|| (bounds.y + bounds.height == processMat.rows() && bounds.height < processMat.rows() / 2)
						|| (bounds.height < processMat.rows() / 2 && bounds.width > MyApp.scale * 20);
				if (bounds.height < MyApp.scale * 17) atColses = true;
			}
			boolean atEdge = bounds.x + bounds.width == imgCacheBitmap.getWidth() || bounds.height == imgCacheBitmap.getHeight();
			if (!atColses) {
				// The offset limit here is scale * 100, where cropCardBlocks uses scale * 80.
				boolean b1_atag2 = bounds.x > MyApp.scale * 100;
				boolean b4 = (bounds.width < 2 || bounds.height < processMat.rows() / 1.9);
				b1_atag2 = b1_atag2 && b4;
				boolean b2 = bounds.y > processMat.rows() / 1.2 && (bounds.width < MyApp.scale * 3 || bounds.height < MyApp.scale * 3);
				boolean b3 = bounds.width < 2 || bounds.height < 7 || bounds.width > MyApp.scale * 80;
				b1 = b2 || b1_atag2 || b3;
			}
			if ((b1 || atEdge || atColses) && imgCacheBitmap != null) {
				Bitmap topRightCopy = imgCacheBitmap.copy(imgCacheBitmap.getConfig(), true);
				imgCacheBitmap = cropper.blankRegion(bounds.x, bounds.y, bounds.width, bounds.height, topRightCopy);
			}

		}
		return imgCacheBitmap;
	}



}
