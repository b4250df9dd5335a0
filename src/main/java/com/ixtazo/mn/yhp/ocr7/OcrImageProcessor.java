/*
 * Cleans binarized card-region bitmaps with OpenCV contour analysis and passes them to CardOcr for
 * text recognition. recognize and recognizeSp are the entry points: each binarizes the input
 * through CardRecognizer, may run removeNoise, may blank a few top rows, then runs filterBlobs or
 * filterBlobsSimple before recognizeCardAlt and strips spaces. The filters dilate a copy of the
 * image so nearby strokes merge, find external contours, and keep or erase each bounding box by
 * size and position, with several limits scaled by MyApp.scale. The game type string read in the
 * constructor selects dilation sizes, thresholds and whether removeNoise runs in recognize.
 */
package com.ixtazo.mn.yhp.ocr7;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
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

/**
 * 滤除无关轮廓
 */
public class OcrImageProcessor {

	/**
	 * Blanks rectangular regions and performs the final recognition; if the constructor fails
	 * before it is set, calls that reach it fall into their catch blocks and return an empty
	 * string.
	 */
	private CardOcr cropper;
	private CardRecognizer transformer;
	private BitmapEdgeScanner regionSelector;
	/**
	 * Simple name of the context class from ServiceStopper2; every game-specific branch matches
	 * substrings of it, and it stays empty if setup fails before it is assigned, so no branch
	 * matches.
	 */
	private String gameType = "";
	private Context context;

	/**
	 * 轮廓膨胀系数, 膨胀是为了尽量用少的轮廓包含多的数字. 膨胀系数越大会使得轮廓变大, 更容易包含多的数字(有利于SP的识别),
	 * 但这样又容易包含临近的其他头像 和微信等小字
	 */
	private double dilateSize = 2.0;
	/**
	 * Used by filterBlobs only for Child_BfedyDdz with an "sp" type; other Child_BfedyDdz calls
	 * use a fixed 4, and all remaining games use dilateSize.
	 */
	private double spDilateSize = 3.0;
	private CopencvUtil imageUtil;

	private double spareSize = 0.0;
	/**
	 * When false, recognize skips removeNoise and goes straight to row blanking and blob
	 * filtering.
	 */
	private boolean filterEnabled = true;

//初始化
	public OcrImageProcessor(String prefix, Context context) {
		// A setup failure is logged and stops all services instead of propagating, so the object
		// may be left partly initialized.
		try {
			cropper = new CardOcr(prefix, context);
			gameType = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			imageUtil = new CopencvUtil();
			transformer = new CardRecognizer();
			regionSelector = new BitmapEdgeScanner();
			if (gameType.contains("Child_bflnyxDdzService")||gameType.contains("Child_BflyqpDdzService") ) {
				filterEnabled = false;
			
			}
			Logger.writeLog("tess init 0");
		} catch (Exception e) {
			Logger.writeLog("tessone 初始化出错:"+e);
			e.printStackTrace();		
			//自动退出服务
			ServiceStopper2.stopAllServices(context);
		}
	}
//过滤掉过大及过小的轮廓
	public Bitmap filterBlobs(Bitmap srcBmp, Bitmap src, String type, double m) {
		System.currentTimeMillis();
		// Contours are found on a dilated copy of srcBmp, while erasures go to src through
		// cropper.blankRegion, whose returned bitmap is carried forward; callers here pass the
		// same bitmap twice.
		if (srcBmp == null)
			return null;

		Mat img = MatBitmapConverter.toMat(srcBmp);
		Mat gray = img.clone();

		// Both flags test the same substring, so for Child_BfedyDdz a type containing "sp" gets
		// spDilateSize and any other type gets 4; the size rules below test type with equals
		// instead.
		boolean SPcheck = (gameType.contains("Child_BfedyDdz"));
		// sp扩张更大
		boolean BFEAcheck = (gameType.contains("Child_BfedyDdz"));
		if (SPcheck && type.contains("sp")) {// 斗地主SP扩大看成一个连通 
			imageUtil.jniImageCardDilate(gray.getNativeObjAddr(), gray.getNativeObjAddr(), spDilateSize, m);

		} else if (BFEAcheck) {// 扩大看成一个连通
			imageUtil.jniImageCardDilate(gray.getNativeObjAddr(), gray.getNativeObjAddr(), 4, m);

		} else {
			imageUtil.jniImageCardDilate(gray.getNativeObjAddr(), gray.getNativeObjAddr(), dilateSize, m);
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// RETR_EXTERNAL keeps only outer outlines, so digits merged by dilation count as one blob
		// and holes inside characters are ignored.
		Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


		int idx = 0;
		boolean erase;
		Bitmap resultBmp = src;
		for (MatOfPoint contour : contours) {
			idx = idx + 1;
			Scalar color = new Scalar(0, 255, 0);
			// Outlines are drawn onto img, which is not returned, so this has no effect on the
			// result.
			Imgproc.drawContours(img, contours, -1, color, 1);
			Moments moments = Imgproc.moments(contour);
			// 轮廓质心的纵坐标
			int centroidY = (int) (moments.m01 / moments.m00);

			// idx - 1 is the position of the current contour, so this is the bounding box of
			// contour.
			Rect ntheRoi = Imgproc.boundingRect(contours.get((int) idx - 1));

			// 默认擦除, 符合条件的轮廓保留
			erase = true;

			// For type "sp" a box survives only if at least 13 wide and 7 high, shorter than the
			// full image, and no wider than a sixth of it; on a 600-column image that width limit
			// is 100.
			if (type.equals("sp")) {
				if (ntheRoi.width >= 13 && ntheRoi.height >= 7
						&& ntheRoi.height != gray.rows()
						&& ntheRoi.width <= gray.cols() / 6)
					erase = false;

				if (erase) {

					resultBmp = cropper.blankRegion((ntheRoi.x),
							(ntheRoi.y),
							(ntheRoi.width),
							((ntheRoi.height)), resultBmp);

				}
			} else {
				// Other types keep boxes 7 to 80*scale wide, at least 7 high, not full height,
				// starting in the upper half unless the image is 12 to 14 columns wide, with
				// centroid at or below rows/4. With 40 rows and scale 1, a 10x20 box at y 5 with
				// centroid 15 is kept, since 5 < 20 and 15 >= 10.
				if (ntheRoi.width >= 7 && !(ntheRoi.width > 80
						* MyApp.scale)
						&& ntheRoi.height >= 7 && ntheRoi.height != gray.rows()
						&& (ntheRoi.y < (gray.rows() / 2)
								|| gray.cols() >= 12 && gray.cols() <= 14)
						&& centroidY >= gray.rows() / 4) {
					erase = false;
				}

				if (erase) {

					resultBmp = cropper.blankRegion((ntheRoi.x),
							(ntheRoi.y),
							(ntheRoi.width),
							((ntheRoi.height)), resultBmp);

				}
			}
		}

		return resultBmp;
	}
	
//	过滤出图片右侧可能出现的W符号,便于识别
	public Bitmap removeNoise(Bitmap srcBmp, String type) {// 删除右侧可能出现的W
		// Returns null for null input or when a Child_BfedyDdz "out" image has a large blob at the
		// bottom; otherwise rejected contours are filled in img and img is returned as a new
		// ARGB_8888 bitmap.
		if (srcBmp == null)
			return null;

		Mat img = MatBitmapConverter.toMat(srcBmp);
		Mat gray = img.clone();

		// Child_Xl images are eroded as they are; the rest are converted to one gray channel and
		// inverted so dark strokes become the foreground findContours traces.
		if (this.gameType.contains("Child_Xl")) {
			imageUtil.jniImageCardErode(gray.getNativeObjAddr(), gray.getNativeObjAddr(), 1, 1);
		} else {
			Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(gray, gray);
		}

		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int idx = 0;
		boolean erase;
		Rect ntheRoi;
		// resultBmp supplies the width and height for edge checks and doubles as a reject flag:
		// once null, later contours are skipped and null is returned.
		Bitmap resultBmp = srcBmp;


		for (MatOfPoint contour : contours) {
			if (resultBmp != null) {
				idx = idx + 1;
				Imgproc.moments(contour);
				ntheRoi = Imgproc.boundingRect(contours.get((int) idx - 1));

				erase = false;

				/*
				 * 铲去除灰色过滤区域后出现x和W
				 */
				boolean flagX = false, flagW = false;

				int endCol = ntheRoi.x
						+ ntheRoi.width;
				// flagX marks blobs touching the right border or spanning the full height; these
				// are filled even when the overrides below clear erase.
				if (endCol == resultBmp.getWidth() || ntheRoi.height == resultBmp.getHeight()) {
					flagX = true;
				}

				if(type.contains("out")){
					boolean farRight = ntheRoi.x > 80
							* MyApp.scale;
					boolean tooSmall;
					if (gameType.contains("Child_BfedyDdz")) {
						// A bottom-touching Child_BfedyDdz blob taller than rows/1.9 and wider
						// than 6*scale rejects the whole image; a smaller one is filled through
						// flagX and never counts as tooSmall.
						if ((ntheRoi.y + ntheRoi.height) >= gray.rows()) { // 底下
							if (ntheRoi.height > gray.rows() / 1.9 && (ntheRoi.width > 6
									* MyApp.scale)) {
								resultBmp = null;
							} else {// 刘海
								flagX = true;
							}
							tooSmall = false;
						}else
						if (gameType.contains("Child_BfedyDdzService")) {
							tooSmall = (ntheRoi.width < 2)
									|| (ntheRoi.height < gray.rows() / 3.5);
						} else {
							tooSmall = (ntheRoi.width < 2) || (ntheRoi.height < 6);
						}

					} else {
						tooSmall = (ntheRoi.width < 2)
								|| (ntheRoi.height < gray.rows() / 1.9);
					}
					// flagW erases small blobs starting right of 80*scale; outside "out" the limit
					// is 100*scale with a rows/1.9 height rule, which is 20.0 for 38 rows.
					flagW = farRight && tooSmall;
				}else{
					 flagW = (ntheRoi.x > 100* MyApp.scale) && ((ntheRoi.width < 2)|| (ntheRoi.height < gray.rows()/1.9)) ;
				}

				if (flagW) {
					erase = true;
				}

				//底部过细或过矮的轮廓
				if ((ntheRoi.y > gray.rows() / 1.2)
						&& (ntheRoi.width < (3 * MyApp.scale) || ntheRoi.height < (3 * MyApp.scale))) {
					erase = true;
				}

				//扣除小图像
				if ((ntheRoi.width < 2)
						|| (ntheRoi.height < 7)
						|| (ntheRoi.width > 80
								* MyApp.scale)) {
					erase = true;
				}

				// For Child_BfedyDdz, blobs left of 30*scale that start above rows/1.6 are never
				// erased by the rules above, though flagX can still fill them.
				if (gameType.contains("Child_BfedyDdz")) {
					if (ntheRoi.x < 30
							* MyApp.scale
							&& ntheRoi.y < gray
									.rows() / 1.6)
						erase = false;
				} else if (gameType.contains("Child_Bfedy2Ddz")) {

					if (type.contains("sp") && ntheRoi.y == 0)
						flagX = true;
				}
				
				
				
				if ((erase || flagX) && resultBmp != null) {
					// Filling goes to img, the unmodified copy, so the erosion or inversion
					// applied to gray never reaches the output.
					BorderCleaner.fillContour(img, contours, idx - 1);
				}
			}

		}

		if (resultBmp != null) {
			resultBmp = MatBitmapConverter.toBitmapArgb8888(img);
		}

		return resultBmp;

	}
	
	
	//抠图
	public String recognize(Bitmap bitmap, String cardType, int baseBeginX,
			int baseEndX, int baseBeginY, int baseEndY, double m, int p_num) {
			// Returns an empty string for images 14 pixels or less on either side, when
			// removeNoise rejects the image, or on an exception; baseBeginX goes to binarize and
			// the other three bounds to recognizeCardAlt.
			String text = "";
		try {
			int s_right = bitmap.getWidth();
			if (s_right > 14 && bitmap.getHeight() > 14) {
				
				Bitmap binSrcBlob = transformer.binarize(
						bitmap, baseBeginX);
				if (filterEnabled) {
					binSrcBlob = removeNoise(binSrcBlob, "out");

				}
				
				if (binSrcBlob != null) {
					Bitmap blackBlob = null;
				
					// p_num picks the blanked top rows (3 for 1 and 4, 1 for 2, 2 for the default)
					// and the filter; 3 and 5 skip blanking, and only the default uses
					// filterBlobsSimple. Cases 1, 2 and the default blank width minus one columns,
					// case 4 the full width.
					switch (p_num) {
					case 1:
						blackBlob = cropper.blankRegion(0, 0,
								binSrcBlob.getWidth() - 1, 3, binSrcBlob);
						blackBlob = filterBlobs(blackBlob, blackBlob, cardType,
								m);
						break;
					case 3:
						blackBlob = filterBlobs(binSrcBlob, binSrcBlob,
								cardType, m);
						break;

					case 2:
						blackBlob = cropper.blankRegion(0, 0,
								binSrcBlob.getWidth() - 1, 1, binSrcBlob);
						blackBlob = filterBlobs(blackBlob, blackBlob, cardType,
								m);
						break;
					case 4:
						blackBlob = cropper.blankRegion(0, 0,
								binSrcBlob.getWidth(), 3, binSrcBlob);
						blackBlob = filterBlobs(blackBlob, blackBlob, cardType,
								m);
						break;
					
					case 5:
						blackBlob = filterBlobs(binSrcBlob,binSrcBlob, cardType, m);
						break;

						
					default:
						blackBlob = cropper.blankRegion(0, 0,
								binSrcBlob.getWidth() - 1, 2, binSrcBlob);
						blackBlob = filterBlobsSimple(blackBlob,blackBlob, cardType, m);
						break;
					}
	

					text = cropper.recognizeCardAlt(blackBlob, cardType, baseEndX,
							baseBeginY, baseEndY,p_num);
					// Only the ASCII space character is stripped.
					text = text.replace(" ", "");

				}
			} else {
				Log.e("OCR", "s_right=" + s_right + "，w=" + bitmap.getWidth()
						+ "，h=" + bitmap.getHeight());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text;
	}
	
//Sp识别
	public String recognizeSp(Bitmap bitmap, String cardType, int baseBeginX,
			int baseEndX, int baseBeginY, int baseEndY, double m, int p_num,
			int spPixRate) {
		String text = "";
		try {
			// The top two rows over the first 40 columns are blanked first, and s_right is
			// measured on that blanked copy.
			Bitmap spImg = cropper.blankRegion(0, 0, 40, 2,
					bitmap);

			int s_right = 0;
			// With spPixRate 0 the usable width comes from findLeftEdge at threshold 90 for
			// Child_bflnyxDdz and 140 otherwise; any other rate takes the full width.
			if (spPixRate == 0) {
				int spThre = (gameType.contains("Child_bflnyxDdz")) ? 90 : 140;

				s_right = cropper.findLeftEdge(spImg, spThre);

			}else{
				s_right = spImg.getWidth();
			}

			// Only widths above 400 and heights above 20 are recognized; an s_right of 380 logs
			// SpcheckErr and returns an empty string.
			if (s_right > 400 && spImg.getHeight() > 20) {
				
				Bitmap binSrcBlob =transformer.binarize(
						regionSelector.cropRect(spImg, 0, 0, s_right, spImg.getHeight()),  baseBeginX);

				// removeNoise gets cardType itself, so its "out" rules apply only when cardType
				// contains "out", and it runs regardless of filterEnabled.
				binSrcBlob = removeNoise(binSrcBlob, cardType);

				if (p_num == 1) {
					spImg = filterBlobs(binSrcBlob, binSrcBlob, cardType, m);

				} else
					spImg = filterBlobsSimple(binSrcBlob,binSrcBlob, cardType, m);

				text = cropper.recognizeCardAlt(spImg, cardType, baseEndX,
						baseBeginY, baseEndY, p_num);

				text = text.replace(" ", "");
			} else {
				Log.e("OCR", "sp_right=" + s_right + "，ImgW="+spImg.getWidth());
				Logger.writeLog("SpcheckErr：" + "sp_right=" + s_right +"，ImgW="+spImg.getWidth());

			}
			// spImg now holds the filtered bitmap on success or the blanked copy otherwise; once
			// recycled it must not be used again.
			spImg.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
//去除白边影响
	public Bitmap filterBlobsSimple(Bitmap srcBmp, Bitmap src, String type,
			double m) {
		System.currentTimeMillis();
		// Same contour pass as filterBlobs but always with dilateSize and a plain shape test,
		// without game or centroid rules.
		if (srcBmp == null)
			return null;
		Mat img = MatBitmapConverter.toMat(srcBmp);
		Mat gray = img.clone();
		this.imageUtil.jniImageCardDilate(gray.getNativeObjAddr(), gray.getNativeObjAddr(), dilateSize,
				m);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int idx = 0;
		boolean erase;

		Bitmap resultBmp = src;
		for (MatOfPoint contour : contours) {
			idx = idx + 1;
			Scalar color = new Scalar(0, 255, 0);
			Imgproc.drawContours(img, contours, -1, color, 1);

			Moments moments = Imgproc.moments(contour);

			double m01 = moments.m01;
			double m00 = moments.m00;


			Rect ntheRoi = Imgproc.boundingRect(contours.get((int) idx - 1));

			erase = false;

			// With 35 rows, a 5x12 box passes the first test since 12 >= 10.0 but is erased
			// because 12 < 17.5 and 5 < 7; an 8x12 box is kept.
			if ((ntheRoi.width < 4 || ntheRoi.height < gray.rows() / 3.5)
					|| (ntheRoi.height < gray.rows() / 2 && ntheRoi.width < 7)
					|| ntheRoi.height == gray.rows()) {
				erase = true;
			}

			if (erase) {

				resultBmp = cropper.blankRegion((ntheRoi.x),
						(ntheRoi.y),
						(ntheRoi.width),
						((ntheRoi.height)), resultBmp);

			}

		}
		return resultBmp;
	}
}
