/*
 * Reads text from card-image bitmaps: it binarizes a bitmap, finds external contours with OpenCV,
 * and passes each bounding rectangle that fails size and position tests to
 * imageCropper.blankRegion before imageCropper.recognizeCardAlt reads the result. recognize and
 * recognizeSpecial are the entry points. Based on imageType, picName and the context's simple name
 * in serviceName, they pick which of filterCharRegions, filterCardRegions and filterNumberRegions
 * run, and always in that order. Most thresholds combine serviceName substrings with MyApp.scale,
 * so one instance applies one context's rules. Each filter builds its own Mats and releases them
 * before it returns.
 */
package com.ixtazo.mn.yhp.thread.ocr;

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

public class CardOcr
{

	/**
	 * Built from dataDir and the context; every blankRegion, findLeftEdge and recognizeCardAlt
	 * call in this class goes through it.
	 */
	private com.ixtazo.mn.ocr3.CardOcr imageCropper;
	private Context context;
	private CopencvUtil opencvUtil;
	/**
	 * Set once in the constructor and tested by substring throughout, so a name matching several
	 * tested substrings takes whichever branch is checked first. It stays "" if construction fails
	 * before it is assigned, and then every contains test is false.
	 */
	private String serviceName = "";
	private CardRecognizer binarizer;
	private BitmapEdgeScanner regionCropper;
	/**
	 * Third argument to jniImageCardDilate in the default paths; dilateHeight replaces it for
	 * Child_Gg names whose picName contains "sp".
	 */
	private double dilateWidth = 2.0;
	private double dilateHeight = 3;

	private double offsetY = 0;
	/**
	 * When true, recognize runs filterCharRegions with picName "out" before the imageType switch.
	 */
	private boolean isSpecialService = false;

	public CardOcr(String dataDir, Context context2)
	{
		try
		{
			// Created before serviceName is read, so a failure here leaves serviceName as "" and
			// context null.
			imageCropper = new com.ixtazo.mn.ocr3.CardOcr(dataDir, context2);
			serviceName = ServiceStopper2.getContextSimpleName(context2);
			context = context2;
			opencvUtil = new CopencvUtil();
			binarizer = new CardRecognizer();
			regionCropper = new BitmapEdgeScanner();
			// Plain substring tests, so for example any name containing "Child_Wl" also counts.
			if (serviceName.contains("Child_XlDdzService") || serviceName.contains("Child_TrxxylSrDdzService")
					|| serviceName.contains("Child_Jxqp") || serviceName.contains("Child_Wl")  || serviceName.contains("Child_WxBfDdzHyDdzsir") || serviceName.contains("Child_HlmjDdzSir") || serviceName.contains("Child_Wzcy"))
			{
				isSpecialService = true;
			}
			Logger.writeLog("tess init 0");
		}
		catch (Exception e)
		{
			Logger.writeLog("tess 初始化出错:" + e);
			e.printStackTrace();
			// Any construction failure stops all services for this context rather than leaving a
			// half-built recognizer in use.
			ServiceStopper2.stopAllServices(context2);
		}
	}

	/**
	 * Dilates a copy of bm3, finds its external contours, and passes each rectangle that fails the
	 * picName and serviceName tests to blankRegion on imgOcr. It returns the bitmap from the last
	 * such call, or imgOcr unchanged if none was made. It returns null when bm3 is null. The
	 * callers in this class pass the same bitmap as bm3 and imgOcr. binaraValue is the fourth
	 * dilate argument.
	 */
	public Bitmap filterCardRegions(Bitmap bm3, Bitmap imgOcr, String picName, double binaraValue)
	{
		long start3 = System.currentTimeMillis();
		if(bm3==null)return null;
		Mat mat3 = MatBitmapConverter.toMat(bm3);
		// matResult is dilated in place and consumed by findContours, while mat3 keeps the source
		// pixels.
		Mat matResult = mat3.clone();
		// Child_Hlmj also matches Child_HlmjDdz names. Its non-"sp" call uses fixed 3 and 3, so
		// binaraValue is ignored there.
		if(serviceName.contains("Child_Gg")&&picName.contains("sp"))
			opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), dilateHeight, binaraValue);
		else if(serviceName.contains("Child_Hlmj"))
		{
			if(picName.contains("sp"))
			opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), 5, binaraValue);
			else 
				opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), 3, 3);
		}
		else opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), dilateWidth, binaraValue);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		// RETR_EXTERNAL returns only outer contours, so holes inside a glyph never yield
		// rectangles of their own.
		Imgproc.findContours(matResult, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int contoursNo = 0;
		for (MatOfPoint matOfPoint : contours)
		{
			contoursNo++;
			Imgproc.drawContours(mat3, contours, -1, new Scalar(0, 255, 0), 1);
			Moments cr = Imgproc.moments(matOfPoint);
			// This is the centroid's y coordinate. If m00 is 0, the double division gives NaN or
			// infinity, and the int cast turns those into 0 or Integer.MAX_VALUE.
			int w_h = (int) (cr.m01 / cr.m00);
			// contoursNo counts iterations, so this is the contour held in matOfPoint.
			Rect rect = Imgproc.boundingRect(contours.get(contoursNo - 1));
			boolean isW = false;
			// This test requires exactly "sp", while the service tests below use contains.
			if (picName.equals("sp"))
			{

				// For "sp" images a region is blanked if it is narrower than 13, shorter than 7,
				// as tall as matResult.rows(), or wider than matResult.cols() / 6.
				if (rect.width < 13 || rect.height < 7 || rect.height == matResult.rows() || rect.width > matResult.cols() / 6)
				{
					isW = true;
				}
				boolean isH = false;
				// Regions whose top lies below matResult.rows() / 2.3 are flagged; with matResult.rows()
				// = 46 the cut is y > 20.
				if (rect.y > matResult.rows() / 2.3)
				{
					isH = true;
				}
				// Only Child_Gg and Child_Dtmj let isH count; for other services the top-position
				// flag is ignored.
				if (serviceName.contains("Child_Gg"))
				{
					if (isW || isH)
						isW = true;
					else
						isW = false;
				}
				else
				{
					if (serviceName.contains("Child_Dtmj"))
					{
						if ((isW || isH) || rect.y == 0)
							isW = true;
						else
							isW = false;
					}
					else
					{
						// Also matches Child_WxBfDdzHyDdzsir. A rectangle inside the window is
						// kept even if flagged: with scale 1 that means width 13 to 19 and height
						// 53 to 57.
						if (serviceName.contains("Child_WxBfDdzHyDdz"))
						{
							if (rect.width >= (MyApp.scale * 13) && rect.width < (MyApp.scale * 20) && rect.height > MyApp.scale * 52 && rect.height < MyApp.scale * 58)
							{
								isW = false;
							}
						}
					}
				}
				if (isW)
				{
					// imgOcr is reassigned, so later rectangles are handed the bitmap already
					// returned here.
					imgOcr = imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, imgOcr);
				}
			}
			else
			{
				// The comparison with w_h blanks any region whose centroid lies in the top
				// quarter; with matResult.rows() = 40 that means w_h < 10.
				if (rect.width < 7 || rect.height < 7 || rect.height == matResult.rows() || ((rect.y >= matResult.rows() / 2)
						&& !(matResult.cols() >= 12 && matResult.cols() <= 14)) || w_h < (matResult.rows() / 4))
					isW = true;
				// Dtmj adds a minimum height of 14 to the general test.
				if (serviceName.contains("Child_Dtmj"))
				{
					if (rect.height < 14 || isW)
						isW = true;
					else
						isW = false;
				}
				else
				{
					// isW1 rescues slim, tall rectangles from the general test: with scale 1,
					// width 2 to 5 and height 28 or 29 are kept.
					if (serviceName.contains("Child_Hggame"))
					{

						boolean isW1 = false;
						if (rect.width >= (MyApp.scale * 2) && rect.width < (MyApp.scale * 6))
						{
							if (rect.height > MyApp.scale * 27 && rect.height < MyApp.scale * 30)
							{
								isW1 = true;
							}
						}

						if (rect.width < 7 || rect.height < 7 || rect.height == matResult.rows() || ((rect.y >= matResult.rows() / 2)
								&& !(matResult.cols() >= 12 && matResult.cols() <= 14)) || w_h < (matResult.rows() / 4))
							isW = true;

						if (isW1)
						{
							isW = false;
						}

					}
					else
					{
						// Wzcy also flags a rectangle in the bottom-left corner, or one wider than
						// scale * 40.
						if (serviceName.contains("Child_Wzcy"))
						{
							boolean isW1 = false;
							if (rect.x == 0 && rect.y + rect.height == matResult.rows())
							{
								isW1 = true;
							}
							else if (rect.width > (MyApp.scale * 40))
							{
								isW1 = true;
							}
							if (isW || isW1)
							{
								isW = true;
							}
							else
								isW = false;
						}
						else
						{
							// Also flags a rectangle that starts at x 0 and spans every column.
							if (serviceName.contains("Child_WxBfDdzHyDdzsir"))
							{
								boolean isW1 = false;
								if (rect.x == 0 && rect.width + rect.x == matResult.cols())
								{
									isW1 = true;
								}
								else if (rect.width > (MyApp.scale * 40))
								{
									isW1 = true;
								}
								if (isW || isW1)
								{
									isW = true;
								}
								else
									isW = false;
							}
						}
					}
				}
				if (isW)
				{
					imgOcr = imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, imgOcr);
				}
			}

		}
		// Runs only after the loop, because every rectangle is derived from these Mats and
		// contours.
		MatBitmapConverter.releaseMats(mat3, matResult, hierarchy, contours);
		return imgOcr;

	}

	/**
	 * Instead of dilating, it erodes (Child_Xl) or converts to gray and inverts, then tests each
	 * contour's rectangle. Each rectangle to clear is applied to a fresh mutable copy of the
	 * current bitmap, so bm3 itself is never passed to blankRegion. It returns null for a null
	 * bm3.
	 */
	public Bitmap filterCharRegions(Bitmap bm3, String picName)
	{
		long start3 = System.currentTimeMillis();
		if(bm3==null)return null;
		Mat mat3 = MatBitmapConverter.toMat(bm3);
		Mat matResult = mat3.clone();

		if (serviceName.contains("Child_Xl"))
		{
			opencvUtil.jniImageCardErode(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), 1, 1);
		}
		else
		{
			if (serviceName.contains("Child_TrxxylSrDdzService"))
			{
				picName.contains("out");
			}
			Imgproc.cvtColor(matResult, matResult, Imgproc.COLOR_BGR2GRAY);
			// findContours treats non-zero pixels as foreground, so inverting makes dark strokes
			// the objects to outline.
			Core.bitwise_not(matResult, matResult);
		}
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(matResult, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		// 最小宽高，部分服务在循环中按缩放比例改写
		double minW = 2.0;
		// Stays at the defaults 2 and 7 unless a branch below rewrites minW and minH. The
		// Child_XlDdzService and Child_TrxxylSrDdzService branches do so on each iteration.
		double minH = 7.0;
		int contoursNo = 0;
		// Starts as bm3 and is replaced after each clearing step. Its width and height match bm3
		// for the edge and 0.8-height tests.
		Bitmap imgOcr = bm3;
		for (MatOfPoint matOfPoint : contours)
		{
			contoursNo++;
			Moments cr = Imgproc.moments(matOfPoint);
			Rect rect = Imgproc.boundingRect(contours.get(contoursNo - 1));
			boolean isW = false;
			if (serviceName.contains("Child_XlDdzService"))
			{
				minW = MyApp.scale * 3;
				minH = MyApp.scale * 7;
				if ((rect.width < minW || rect.height < minH)
						|| (rect.width < offsetY * 10 && rect.height > imgOcr.getHeight() * 0.8))
					isW = true;
			}
			else
			{
				if (serviceName.contains("Child_TrxxylSrDdzService"))
				{
					// Outside the bands x in (scale*20, scale*48) and x > scale*55, only width
					// under scale*3 or height under scale*5 counts. Inside them, narrow (under
					// scale*7) rectangles are flagged too: with scale 1, a rectangle at x 30 with
					// width 6 is cleared.
					if (picName.contains("out"))
					{
						minW = MyApp.scale * 3;
						minH = MyApp.scale * 7;
						if (rect.width < minW || rect.height < MyApp.scale * 5)
							isW = true;
						if (((rect.x > MyApp.scale * 20 && rect.x < (MyApp.scale * 48)) || rect.x > (MyApp.scale * 55))
								&& ((rect.width < minW || rect.height < minH)
										|| (rect.width < MyApp.scale * 10 && rect.height > imgOcr.getHeight() * 0.8)
										|| (rect.width < MyApp.scale * 7)))
							isW = true;

					}
					else
					{
						minW = MyApp.scale * 3;
						minH = MyApp.scale * 5;
						// Flags short rectangles that touch the bottom and start in its last
						// sixth, left of scale * 60. The next test adds anything touching the top.
						if (rect.y + rect.height == matResult.rows() && (rect.y > (matResult.rows() / 1.2) && rect.height < MyApp.scale * 7 && rect.x < MyApp.scale * 60))
							isW = true;
						if (rect.width < minW || (rect.height < minH) || rect.y == 0 || (rect.x > MyApp.scale * 120 && rect.height < MyApp.scale * 23))
							isW = true;
					}
				}
				else
				{
					if (serviceName.contains("Child_Hggame"))
					{

						// Checked before the plain "sp" case, since "sp_nb_pop" also contains
						// "sp". The Log.e call only reports heights over 18 and does not change
						// isW.
						if (picName.contains("sp_nb_pop"))
						{
							if ((rect.height < matResult.rows() / 1.5) || (rect.height < MyApp.scale * 24)||rect.height==matResult.rows()||rect.width>(MyApp.scale * 26))
								isW = true;
							if (rect.height > 18)
							{
								Log.e("超过", "w=" + rect.width + ",h=" + rect.height + ",x=" + rect.x + ",y=" + rect.y + "，imgH=" + matResult.rows() + "," + MyApp.scale);
							}

						}
						else
						{
							boolean isW1 = false;
							if (picName.contains("sp"))
							{
								if (rect.width >= (MyApp.scale * 3) && rect.width < (MyApp.scale * 6))
								{
									if (rect.height > MyApp.scale * 30 && rect.height < MyApp.scale * 38)
									{
										isW1 = true;
									}
								}
								if (rect.height < (matResult.rows() / 1.5) || rect.y > MyApp.scale * 11)
									isW = true;
							}
							else
							{
								if (rect.width >= (MyApp.scale * 3) && rect.width < (MyApp.scale * 6))
								{
									if (rect.height > MyApp.scale * 27 && rect.height < MyApp.scale * 30)
									{
										isW1 = true;
									}
								}
							}
							if (rect.width < MyApp.scale * 7 || rect.height < MyApp.scale * 7 || rect.height == matResult.rows() || ((rect.y >= matResult.rows() / 2)
									&& !(matResult.cols() >= 12 && matResult.cols() <= 14)))
								isW = true;
							// The size window overrides every earlier flag in this branch,
							// including the "sp" height and y tests.
							if (isW1)
							{
								isW = false;
							}
						}

					}
					else
					{
						// Three x bands, at scale * 30 to 45, 70 to 85 and 115 to 130 (exclusive),
						// use only the scale * 7 minimum. Elsewhere minW and minH apply, plus the
						// stricter rule beyond scale * 130. The tests after this if/else override
						// both outcomes.
						if (serviceName.contains("Child_Jxqp") && picName.contains("out"))
						{
							boolean isW1 = false, isW2 = false, isW3 = false;
							if (rect.x > MyApp.scale * 30 && rect.x < MyApp.scale * 45)
								isW1 = true;
							if (rect.x > MyApp.scale * 70 && rect.x < MyApp.scale * 85)
								isW2 = true;
							if (rect.x > MyApp.scale * 115 && rect.x < MyApp.scale * 130)
								isW3 = true;
							if (isW1 || isW2 || isW3)
							{
								isW = false;
								if (rect.width < MyApp.scale * 7 || rect.height < MyApp.scale * 7)
									isW = true;

							}
							else
							{
								if (serviceName.contains("Child_JxqpHs"))
								{
									if((rect.width < minW || rect.height < minH)
											||(rect.x>MyApp.scale*130&&(rect.width < (MyApp.scale * 7)||rect.height<(MyApp.scale * 7)))
										||(rect.y<(MyApp.scale * 5)&&rect.height < (MyApp.scale * 22)&&rect.width<(MyApp.scale *22)))
										isW = true;
								}
								else
									if (rect.width < minW || rect.height < minH ||(rect.x>MyApp.scale*130&&(rect.width < (MyApp.scale * 7)||rect.height<(MyApp.scale * 7))))
									isW = true;
							}
							// Beyond scale * 150, short rectangles and those reaching the bottom
							// are flagged whatever the band test said.
							if (rect.x > MyApp.scale * 150 && (rect.height < MyApp.scale * 30 || rect.y + rect.height == matResult.rows()))
								isW = true;
							
							if (rect.y==0||rect.x==0)
							isW = true;
							if(serviceName.contains("Child_JxqpPy"))
							{
								// Here rect.y < 6 and the 22 to 23 width window are raw pixels,
								// not scaled by MyApp.scale.
								if(rect.x > MyApp.scale * 150&&((rect.y<6&&rect.width >= 22&&rect.width <= 23)||rect.height < MyApp.scale * 35||rect.width >MyApp.scale * 35))
								{
									isW =true;
								}
							}
						}
						else if (serviceName.contains("Child_Wl") && picName.contains("out"))
						{
							// Same band logic as the Jxqp branch without the Hs variant. It is
							// reached only when the name does not also contain Child_Jxqp.
							boolean isW1 = false, isW2 = false, isW3 = false;
							if (rect.x > MyApp.scale * 30 && rect.x < MyApp.scale * 45)
								isW1 = true;
							if (rect.x > MyApp.scale * 70 && rect.x < MyApp.scale * 85)
								isW2 = true;
							if (rect.x > MyApp.scale * 115 && rect.x < MyApp.scale * 130)
								isW3 = true;
							if (isW1 || isW2 || isW3)
							{
								isW = false;
								if (rect.width < MyApp.scale * 7 || rect.height < MyApp.scale * 7)
									isW = true;

							}
							else
							{
								if (rect.width < minW || rect.height < minH ||(rect.x>MyApp.scale*130&&(rect.width < (MyApp.scale * 7)||rect.height<(MyApp.scale * 7))))
									isW = true;
							}
							if (rect.x > MyApp.scale * 150 && (rect.height < MyApp.scale * 30 || rect.y + rect.height == matResult.rows()))
								isW = true;
							
							if (rect.y==0||rect.x==0)
							isW = true;
							if(serviceName.contains("Child_WlPy"))
							{
								if(rect.x > MyApp.scale * 150&&((rect.y<6&&rect.width >= 22&&rect.width <= 23)||rect.height < MyApp.scale * 35||rect.width >MyApp.scale * 35))
								{
									isW =true;
								}
							}
						}
						else if (serviceName.contains("Child_WxBfDdzHyDdzsir"))
						{
							if ((rect.x == 0 && rect.width + rect.x == matResult.cols())
									|| rect.width > (MyApp.scale * 40))
								isW = true;
						}
						else if (serviceName.contains("Child_HlmjDdz"))
						{
							if (picName.contains("out"))
							{
								boolean isW1 = false, isW2 = false, isW3 = false, isW4 = false;
								// With 48 rows, isW1 covers rectangles starting below y 40 that
								// are under scale * 3 in width or height.
								if (rect.y > (matResult.rows() / 1.2)&& (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3))
									isW1 = true;
								// With 38 rows, rows / 1.9 is 20, so rectangles right of scale *
								// 80 that are shorter than 20 are flagged.
								if (rect.x > (MyApp.scale * 80) && (rect.width < 2 || rect.height < matResult.rows() / 1.9))
									isW2 = true;
								if(rect.width < minW || rect.height < minH||rect.y==0||rect.width>MyApp.scale * 80)
									isW3 = true;
								// && binds tighter than ||, so this reads (top half and touching
								// the bottom) or (wide and below matResult.rows() / 2.4).
								if(rect.y<matResult.rows()/2&&rect.height + rect.y == matResult.rows()
										||(rect.width>MyApp.scale * 12&&rect.y>matResult.rows()/2.4))
									isW4 = true;
								if (isW1|| isW2|| isW3|| isW4)
								{
									
									isW = true;
								}

							}
							else
							{
								// All six flags are OR'ed, so the non-"out" image clears more than
								// the "out" one: for example anything left of scale * 150 starting
								// in the bottom sixth, via isW5.
								boolean isW1 = false, isW2 = false, isW3 = false, isW4 = false, isW5 = false, isW6 = false;
								if (rect.y > (matResult.rows() / 1.2)&& (rect.width < MyApp.scale * 3 || rect.height < MyApp.scale * 3))
									isW1 = true;
								if (rect.x > (MyApp.scale * 150) && (rect.width < 3 || rect.height < matResult.rows() / 1.9))
									isW2 = true;
								if(rect.width < minW || rect.height < minH||rect.width>MyApp.scale * 150)
									isW3 = true;
								if (rect.y + rect.height == imgOcr.getHeight()&&rect.height>matResult.rows()/2)
									isW4 = true;
								if(rect.x < MyApp.scale * 150&& rect.y>(matResult.rows() / 1.2))
									isW5 = true;
								if (rect.x > (MyApp.scale * 150) && (rect.width < 3 || rect.height < MyApp.scale * 29))
									isW6 = true;
								if (isW1 || isW2 || isW3 || isW4 || isW5 || isW6)
								{
									isW = true;
								}
							}
						}
						else if (serviceName.contains("Child_Wzcy"))
						{
							if (picName.contains("out"))
							{
								// For "out" images only top-touching rectangles count; the
								// defaults minW and minH are not applied.
								if (rect.y == 0)
								{
									isW = true;
								}
							}
							else
							{
								// This branch needs picName exactly "sp" and uses an unscaled x
								// limit of 200.
								if(rect.x>200&&picName.equals("sp")&&rect.height<MyApp.scale * 32 )
								{
									
									isW = true;
								}
							}
						}
						else
						{
							// Default rule: a thin or short rectangle is flagged (with defaults,
							// width under 2 or height under 7), and so is one wider than scale *
							// 80.
							if (rect.width < minW || rect.height < minH || rect.width > MyApp.scale * 80)
								isW = true;
						}
					}
				}
			}

			// Rectangles reaching the right edge or spanning full height are always cleared. For
			// example, with imgOcr width 100, a rectangle at x 90 and width 10 is cleared even
			// when isW is false.
			if (isW || rect.x + rect.width == imgOcr.getWidth() || rect.height == imgOcr.getHeight())
			{
				// Copies to a mutable bitmap first, so the bitmap passed to blankRegion is never
				// the caller's bm3.
				Bitmap xx = imgOcr.copy(imgOcr.getConfig(), true);
				imgOcr = imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, xx);
			}

		}
		MatBitmapConverter.releaseMats(mat3, matResult, hierarchy, contours);
		return imgOcr;
	}

	/**
	 * Binarizes bm, applies the filters chosen by isSpecialService and imageType, and returns
	 * recognizeCardAlt's text with spaces removed. It returns "" when either dimension is 14 or
	 * less, or when any exception is thrown.
	 */
	public String recognize(Bitmap bm, String picName, int binThreshold, int x, int y, int w, double jiaobi, int imageType)
	{
		String result = "";
		try
		{
			int s_right = bm.getWidth();
			Bitmap imgOcr = bm;
			if (serviceName.contains("Child_Xymj") || serviceName.contains("Child_Wl"))// 消除右上角干扰
			{
				imgOcr = imageCropper.blankRegion(bm.getWidth() - 40, 0, 40, 2, bm);
			}
			// Both dimensions must exceed 14: a 15x15 bitmap is processed, while a 14-pixel-wide
			// one is only logged.
			if (s_right > 14 && imgOcr.getHeight() > 14)
			{
				Bitmap binarized = binarizer.binarize(imgOcr, binThreshold);
				Bitmap xx = null;
				// Special services always use "out" here, whatever picName is.
				if (isSpecialService)
				{
					xx = filterCharRegions(binarized, "out");
				}
				else
				{
					xx = binarized;
				}

				switch (imageType)
				{
					case 1:
					{
						// Type 1 clears a 3-row top strip one column short of full width, except
						// for Child_Hlmj names. Type 4 below clears the full width.
						if(!serviceName.contains("Child_Hlmj"))
						xx = imageCropper.blankRegion(0, 0, xx.getWidth() - 1, 3, xx);
						imgOcr = filterCardRegions(xx, xx, picName, jiaobi);// 筛选出数字区域
						
						break;
					}
					case 3:
					{
						imgOcr = filterCardRegions(xx, xx, picName, jiaobi);// 筛选出数字区域
						break;
					}
					case 4:
					{
						xx = imageCropper.blankRegion(0, 0, xx.getWidth(), 3, xx);
						Bitmap filtered = filterCardRegions(xx, xx, picName, jiaobi);
						imgOcr = filtered;
						break;
					}
					case 5:
					{
						imgOcr = filterCardRegions(xx, xx, picName, jiaobi);// 筛选出数字区域
						break;
					}
					default:
					{
						// The default type clears only 2 top rows and uses the number filter
						// instead of the card filter.
						Bitmap mainf = imageCropper.blankRegion(0, 0, xx.getWidth() - 1, 2, xx);
						imgOcr = filterNumberRegions(mainf, mainf, picName, jiaobi);// 筛选出数字区域
					}
				}
				// jiaobi reaches the dilate step of the chosen filter as binaraValue.
				String recognized = imageCropper.recognizeCardAlt(imgOcr, picName, x, y, w, imageType).replace(" ", "");
				result = recognized;
			}
			else
			{

				Log.e("OCR", "s_right=" + s_right + "，w=" + imgOcr.getWidth() + "，h=" + imgOcr.getHeight());
			}
			// Recycles whichever bitmap imgOcr ends up as. In the too-small path without the
			// Xymj/Wl step, that is bm itself.
			imgOcr.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Finds a right bound, crops to it, then binarizes, runs filterCharRegions with the real
	 * picName, and runs the card filter (imageType 1) or the number filter before recognition. It
	 * returns "" when the bound or height checks fail or an exception is thrown.
	 */
	public String recognizeSpecial(Bitmap bm, String picName, int binThreshold, int x, int y, int w, double jiaobi, int imageType, int tupianhuash)
	{
		String result = "";
		Log.e("", "bina=" + binThreshold);
		try
		{
			Bitmap imgOcr = this.imageCropper.blankRegion(0, 0, 40, 2, bm);
			int t_right = 0;
			// Child_Hggame is checked before tupianhuash, so a non-zero tupianhuash never applies
			// to it. Otherwise a non-zero value skips the edge search and uses the full width.
			if (serviceName.contains("Child_Hggame"))
				t_right = this.imageCropper.findLeftEdge(imgOcr, 70);
			else if (tupianhuash != 0)
			{
				t_right = imgOcr.getWidth();
			}
			else
			{
				if (serviceName.contains("Child_HlmjDdz"))
					t_right = this.imageCropper.findLeftEdge(imgOcr, 65);
				else
					t_right = this.imageCropper.findLeftEdge(imgOcr, 140);
			}
			// The bound must exceed 400: a 400-pixel-wide bitmap fails even when tupianhuash makes
			// t_right its full width.
			if (t_right > 400 && imgOcr.getHeight() > 20)
			{
				Bitmap cropped = this.regionCropper.cropRect(imgOcr, 0, 0, t_right, imgOcr.getHeight());
				Bitmap mainf = binarizer.binarize(cropped, binThreshold);
				if (serviceName.contains("Child_Wzcy"))
				{
					// With width W, this clears columns W-3 and W-2 and leaves the last column
					// untouched.
					mainf = this.imageCropper.blankRegion(mainf.getWidth() - 3, 0, 2, mainf.getHeight(), mainf);
				}
				mainf = filterCharRegions(mainf, picName);// 筛选出字符区域
				if (imageType == 1)
				{
					imgOcr = filterCardRegions(mainf, mainf, picName, jiaobi);// 筛选出数字区域
				}
				else
				{
					imgOcr = filterNumberRegions(mainf, mainf, picName, jiaobi);// 筛选出数字区域
				}

				String recognized = this.imageCropper.recognizeCardAlt(imgOcr, picName, x, y, w, imageType);
				result = recognized.replace(" ", "");
			}
			else
			{
				Log.e("OCR", "sp_right=" + t_right + "，ImgW=" + imgOcr.getWidth());
				Logger.writeLog("MSpwErr：sp_right=" + t_right + "，ImgW=" + imgOcr.getWidth());
			}
			// In the rejected path, imgOcr is the bitmap returned by the first blankRegion call.
			imgOcr.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same flow as filterCardRegions with simpler size rules. Child_TrxxylSrDdzService passes
	 * binaraValue for both dilate arguments. It returns null for a null bm3.
	 */
	public Bitmap filterNumberRegions(Bitmap bm3, Bitmap imgOcr, String picName, double binaraValue)
	{
		long start3 = System.currentTimeMillis();
		if(bm3==null)return null;
		Mat mat3 = MatBitmapConverter.toMat(bm3);
		Mat matResult = mat3.clone();
		if (serviceName.contains("Child_TrxxylSrDdzService"))
		{
			opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), binaraValue, binaraValue);
		}
		else
		{
			opencvUtil.jniImageCardDilate(matResult.getNativeObjAddr(), matResult.getNativeObjAddr(), dilateWidth, binaraValue);
		}
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(matResult, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		int contoursNo = 0;
		for (MatOfPoint matOfPoint : contours)
		{
			contoursNo++;
			Imgproc.drawContours(mat3, contours, -1, new Scalar(0, 255, 0), 1);
			Moments cr = Imgproc.moments(matOfPoint);
			double w = cr.m01;
			double h = cr.m00;
			Rect rect = Imgproc.boundingRect(contours.get(contoursNo - 1));
			boolean isW = false;
			// A region is flagged if it is narrower than 4 or shorter than matResult.rows() / 3.5;
			// with matResult.rows() = 35 that means height < 10.
			if (rect.width < 4 || rect.height < matResult.rows() / 3.5)
				isW = true;
			// With 40 rows, this flags rectangles shorter than 20 and narrower than 7.
			if (rect.height < (matResult.rows() / 2) && rect.width < 7)
				isW = true;
			if (rect.height == (matResult.rows()))
				isW = true;
			// For Hggame, a rectangle stays flagged only when the base rules flagged it, it lies
			// in an isW2 band, and no isW3 size window matched. With scale 1, a 3x5 rectangle at x
			// 20 is cleared, but at x 55 it is kept.
			if (serviceName.contains("Child_Hggame"))
			{
				boolean isW1 = false, isW2 = false, isW3 = false;
				// && binds tighter than ||, so this reads (x between scale*13 and scale*50) or x
				// beyond scale*60.
				if (rect.x > MyApp.scale * 13 && rect.x < MyApp.scale * 50 || rect.x > MyApp.scale * 60)
					isW2 = true;

				// Tested before "sp", because "sp_nb_pop" also contains "sp".
				if (picName.contains("sp_nb_pop"))
				{
					if (rect.width >= (MyApp.scale * 2) && rect.width < (MyApp.scale * 5))
					{
						if (rect.height > MyApp.scale * 24 && rect.height < MyApp.scale * 28)
						{
							isW3 = true;
						}
					}
				}
				else if (picName.contains("sp"))
				{
					if (rect.width >= (MyApp.scale * 3) && rect.width < (MyApp.scale * 6))
					{
						if (rect.height > MyApp.scale * 30 && rect.height < MyApp.scale * 36)
						{
							isW3 = true;
						}
					}

				}
				else
				{
					if (rect.width >= (MyApp.scale * 3) && rect.width < (MyApp.scale * 6))
					{
						if (rect.height > MyApp.scale * 27 && rect.height < MyApp.scale * 30)
						{
							isW3 = true;
						}
					}
				}

				if (isW3 || !isW || !isW2)
					isW = false;
				else
					isW = true;
			}
			if (isW)
			{
				// As in filterCardRegions, later rectangles are handed the bitmap returned here.
				imgOcr = imageCropper.blankRegion(rect.x, rect.y, rect.width, rect.height, imgOcr);
			}
		}

		MatBitmapConverter.releaseMats(mat3, matResult, hierarchy, contours);
		return imgOcr;
	}
}
