/*
 * Reads card text from bitmaps by erasing unwanted contour regions, running text recognition, and
 * reducing the result to the characters A–E and 1–9. cropNumber and cropNumber2 are the entry
 * points. Each blanks fixed strips chosen by the app tag and binarizes the image. Each then
 * filters contours with filterImg or getRightArea2, followed by getRightArea or getRightArea3 as
 * kind selects, and finishes with recognizeText and correctOcrText. The app tag is read once in
 * the constructor from the context, and it selects thresholds and correction rules in every later
 * step. Many size limits are multiplied by MyApp.scale.
 */
package com.ixtazo.mn.yhp.ocr.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.image.crop.BorderCleaner;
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

	private com.ixtazo.mn.ocr3.CardOcr tessOcr; //文字ocr
	/**
	 * Stays empty if the constructor throws before assigning it, so every tag check then returns
	 * false.
	 */
	private String appTag = "";//APP标志包含
	/**
	 * Passed with parameters to the native dilation in getRightArea and getRightArea3.
	 */
	private double dilateSize = 2;//ocr膨胀大小
	private CopencvUtil copencvUtil;
	private Context context;
	private double spacingScale = 3;
	private double offset=0;
	private CardRecognizer cardRecognizer;//图片处理类

	/**
	 * When false, cropNumber skips filterImg. Only the two tags tested in the constructor set it
	 * false.
	 */
	private boolean ddppMQpronFlag=true;//是否过滤无用轮廓

	private BitmapEdgeScanner bitmapEdgeScanner;//区域裁剪
	/**
	 * Builds the text recognizer, reads the app tag, and creates the helpers in that order. If a
	 * step throws, the later fields keep their defaults, the error is logged, and all services are
	 * stopped.
	 */
	public CardOcr(String path, Context context){
		try{
			tessOcr = new com.ixtazo.mn.ocr3.CardOcr(path, context);
			appTag = ServiceStopper2.getContextSimpleName(context);

			this.context = context;
			copencvUtil =new CopencvUtil();

			cardRecognizer =new CardRecognizer();
			bitmapEdgeScanner =new BitmapEdgeScanner();

			if(appTag.contains("Child_bflnyxDdzService")||appTag.contains("Child_BflyqpDdzService"))
				ddppMQpronFlag=false;

			Logger.writeLog("tess init 0");
		}catch (Exception e){
			Logger.writeLog("tessone 初始化出错:"+e);
			e.printStackTrace();
			ServiceStopper2.stopAllServices(context);//停止所有服务
		}
	}
	//根据包含区域过滤
	public Bitmap getRightArea(Bitmap inwpBitmap, Bitmap originalBitmap, String typeMark, double parameters){

		long startTime = System.currentTimeMillis();   //获取开始时间
		if (inwpBitmap == null) {
			return null;
		}

		Mat cardImageMa = MatBitmapConverter.toMat(inwpBitmap);

		//膨胀
		Mat cardImageMatGray = cardImageMa.clone();
		// Dilation joins nearby stroke pixels, so a glyph tends to give one outer contour. Only
		// the clone is changed, so cardImageMa stays as converted.
		copencvUtil.jniImageCardDilate(cardImageMatGray.getNativeObjAddr(), cardImageMatGray.getNativeObjAddr(),dilateSize, parameters);

		List<MatOfPoint> contours = new ArrayList();
		Mat hierarchy = new Mat();
		// RETR_EXTERNAL returns only outermost contours, so holes inside glyphs add no boxes.
		Imgproc.findContours(cardImageMatGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//RETR_EXTERNAL, CHAIN_APPROX_SIMPLE

		int num=0;
		Rect v=null;
		for (MatOfPoint wp : contours) {
			boolean clear=true;
			num++;
			//画轮廓线
			Imgproc.drawContours(cardImageMa, contours, -1, new Scalar(0,255,0), 1);
			Moments moments = Imgproc.moments(wp);
			// The centroid row is m01/m00. For a contour of zero area m00 is 0, so the division
			// gives NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
			int centroidY=(int)(moments.m01/moments.m00);

			// contours.get(num-1) is the same contour as wp, because num counts from 1 in list
			// order.
			v =Imgproc.boundingRect(contours.get(num-1));

			if(typeMark.equals("sp")){
				// In "sp" mode a contour is kept only if it is at least 13 wide and 7 tall, not
				// exactly rows() tall, and at most a sixth of cols() wide. Every other contour is
				// cleared.
				if(v.width>=13&&v.height>=7&&v.height!=cardImageMatGray.rows()
						&&v.width<=(cardImageMatGray.cols()/6)){
					clear=false;
				}
				if(clear){
					originalBitmap = tessOcr.blankRegion(v.x, v.y, v.width, v.height, originalBitmap);
				}
				// For the JjWx tag this runs whether or not the box was kept above. With scale
				// 1.5, any box shorter than 30 is blanked.
				if(appTag.contains("Child_JjWx_DdzService")&&v.height<(MyApp.scale*20)) {
					originalBitmap = tessOcr.blankRegion(v.x, v.y, v.width, v.height, originalBitmap);
				}
			}else{
				// True when width is under 7 or over 80*scale, height is under 7, or height equals
				// rows(). Such contours are cleared whatever clear says.
				boolean outOfSize=!(v.width>=7&&!(v.width>(MyApp.scale*80))&&
						v.height>=7&&v.height!=cardImageMatGray.rows());
				// Grouping is (top above mid-height OR width 12 to 14) AND centroid not in the top
				// quarter. With rows 40, a box at y=10 with centroid row 15 is kept unless
				// outOfSize.
				if((v.y<cardImageMatGray.rows()/2||
						cardImageMatGray.cols()>=12&&
						cardImageMatGray.cols()<=14)&&
						centroidY>=(cardImageMatGray.rows()/4)){
					clear=false;
				}
				if(outOfSize||clear){
					originalBitmap = tessOcr.blankRegion(v.x, v.y, v.width, v.height, originalBitmap);
				}
			}

		}

		return originalBitmap;

	}
	//过滤无用轮廓
	public Bitmap filterImg(Bitmap inwpBitmap, String struc) {

		if (inwpBitmap == null) {
			return null;
		}

		Mat cardImageMa = MatBitmapConverter.toMat(inwpBitmap);

		Mat cardImageMatGray = cardImageMa.clone();

		// For the Xl tag the eroded image is traced as it is. Other tags convert to gray and
		// invert, so dark strokes on a light background become the white foreground that
		// findContours traces.
		if(appTag.contains("Child_Xl")){
			copencvUtil.jniImageCardErode(cardImageMatGray.getNativeObjAddr() ,cardImageMatGray.getNativeObjAddr(),1,1);
		}else {
			Imgproc.cvtColor(cardImageMatGray, cardImageMatGray, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(cardImageMatGray, cardImageMatGray);
		}

		List<MatOfPoint> contours = new ArrayList();
		Mat hierarchy = new Mat();
		Imgproc.findContours(cardImageMatGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//RETR_EXTERNAL, CHAIN_APPROX_SIMPLE

		int num=0;
		Rect v=null;
		for (MatOfPoint wp : contours) {

			if (inwpBitmap == null) {
				continue;
			}

			num++;
			Imgproc.moments(wp);
			v =Imgproc.boundingRect(contours.get(num-1));

			// True when the box reaches the right edge or spans the full height. With width 100, a
			// box at x=90 with width 10 ends at 100 and is flagged.
			boolean vlc=v.x+v.width!=inwpBitmap.getWidth()&&v.height!=inwpBitmap.getHeight()?false:true;//右或下边缘
			// With scale 2, this needs x above 160 and either width under 2 or height under
			// rows/1.9.
			boolean vlb=v.x>(MyApp.scale*80)&&(v.width<2||v.height<(cardImageMatGray.rows()/1.9));//右侧区域过小
			// Marks tiny specks in the bottom band below rows/1.2.
			boolean vlc3=v.y>(cardImageMatGray.rows()/1.2)&&(v.width<(3*MyApp.scale)||v.height<(3*MyApp.scale));
			boolean vlc2=v.width<2||v.height<7||v.width>(MyApp.scale*80);

			if(vlb||vlc3||vlc2||vlc){//过滤不要的轮廓
				// Fills on cardImageMa, the colour image that becomes the result, not on the
				// thresholded copy.
				BorderCleaner.fillContour(cardImageMa, contours, num-1);
			}

		}
		return inwpBitmap!=null? MatBitmapConverter.toBitmapArgb8888(cardImageMa):inwpBitmap;

	}
	//过滤非字符区域 过滤无用轮廓
	public Bitmap getRightArea2(Bitmap cardImage,String typeMark){

		if (cardImage == null) {
			return null;
		}

		Mat cardImageMa = MatBitmapConverter.toMat(cardImage);

		Mat cardImageMatGray = cardImageMa.clone();

		if(appTag.contains("Child_Xl")){
			copencvUtil.jniImageCardErode(cardImageMatGray.getNativeObjAddr() ,cardImageMatGray.getNativeObjAddr(),1,1);
		}else {
			Imgproc.cvtColor(cardImageMatGray, cardImageMatGray, Imgproc.COLOR_BGR2GRAY);
			Core.bitwise_not(cardImageMatGray, cardImageMatGray);
		}

		List<MatOfPoint> contours = new ArrayList();
		Mat hierarchy = new Mat();
		Imgproc.findContours(cardImageMatGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//RETR_EXTERNAL, CHAIN_APPROX_SIMPLE

		int num=0;
		Rect v=null;
		for (MatOfPoint wp : contours) {

			if (cardImage == null) {
				continue;
			}

			num++;
			Imgproc.moments(wp);
			v =Imgproc.boundingRect(contours.get(num-1));


			boolean vlc=v.x+v.width!=cardImage.getWidth()&&v.height!=cardImage.getHeight()?false:true;//右或下边缘
			// The right-side cutoff in vlb is 180*scale for Jj tags and 100*scale otherwise.
			int vla_c=appTag.contains("Child_Jj")?180:100;
			boolean vlb=(v.x>(vla_c*MyApp.scale)&&(v.width<2||v.height<(cardImageMatGray.rows()/1.9)))?true:false;//右侧区域过小
			boolean vlc3=v.y>(cardImageMatGray.rows()/1.2)&&(v.width<(3*MyApp.scale)||v.height<(3*MyApp.scale))?true:false;
			boolean vlc2=v.width<2||v.height<7||v.width>(MyApp.scale*80)?true:false;

			boolean jjList=vlb||vlc3||vlc2;
			boolean fill=true;

			// fill starts true, so a contour is filled unless a branch below sets fill to jjList
			// while jjList is still false. For the Jj tag a contour at x==0 is always filled. For
			// the Qyyl tag a contour shorter than half of rows() is always filled.
			if(jjList){
				//已判定需过滤
			}else if(appTag.contains("Child_Jj")){
				// Example with rows 70 and x under 260*scale: a box 15 tall is under rows/3.5
				// (20), so fill stays true. A box 25 tall gets fill = jjList.
				if(v.x!=0){
					if(v.x<(260*MyApp.scale)){
						if(v.height<(18*MyApp.scale))jjList=true;
						if(v.y==0)jjList=true;
						if(v.height<(cardImageMatGray.rows()/2)){
							if(v.y>(cardImageMatGray.rows()/5)&&v.y<(cardImageMatGray.rows()/2.4))jjList=true;
							if(!(v.height<(cardImageMatGray.rows()/3.5)))fill=jjList;
						}else fill=jjList;
					}else if(!(v.height<(cardImageMatGray.rows()/1.65))){
						fill=jjList;
					}
				}
			}else if(!appTag.contains("Child_Qyyl_DdzService")||v.height>=(cardImageMatGray.rows()/2)){
				fill=jjList;
			}


			// A box touching the right or bottom edge is filled whatever fill says.
			if(fill||vlc){//过滤不要的轮廓
				if(cardImage!=null){
					BorderCleaner.fillContour(cardImageMa, contours, num-1);
				}
			}

		}
		Bitmap bitmap =  cardImage!=null? MatBitmapConverter.toBitmapArgb8888(cardImageMa):cardImage;
		return bitmap;

	}

	//识别文字
	public String recognizeText(Bitmap bitmap, String struc, int red, int green, int blue, int kind){

		// Delegates to tessOcr.recognize with struc and strips spaces. The colour and kind
		// arguments are not read here.
		String originText = tessOcr.recognize(bitmap, struc);
		return originText.replace(" ","");

	}

	//单次数字ocr
	public String cropNumber(Bitmap bitmap, String struc, int red, int green, int blue, int t1, double parameters, int kind){

		String usertext = "";
		try {

			//调整区域
			Bitmap bitmap2 = null;
			// Tag-specific blanking of small top-right boxes before thresholding. For Xymj with
			// width 100, columns 82 to 98 are blanked over 11*scale rows.
			if(appTag.contains("Child_Xymj_")){
				bitmap2 = tessOcr.blankRegion(bitmap.getWidth() - 18, 0, 17, (int)(11 * MyApp.scale), bitmap);
			}else if (appTag.contains("Child_Xdqp")) {
				Bitmap bitmap4;
				bitmap4= tessOcr.blankRegion(bitmap.getWidth()-(int)(18*MyApp.scale), 1, (int)(18*MyApp.scale), (int)(7*MyApp.scale), bitmap);
				bitmap2 = tessOcr.blankRegion(bitmap4.getWidth()-(int)(16*MyApp.scale), 1, (int)(16*MyApp.scale), (int)(8*MyApp.scale), bitmap4);
			}else if(appTag.contains("Child_Wl_")){
				bitmap2= tessOcr.blankRegion(bitmap.getWidth()-(int)(15*MyApp.scale), 2, (int)(15*MyApp.scale), (int)(8*MyApp.scale), bitmap);

			}else if (appTag.contains("Child_FeiyDdz_Ddz")) {
				Bitmap bitmap4;
				int  h=(int)(5 * MyApp.scale);
				bitmap4= tessOcr.blankRegion(bitmap.getWidth()-(int)(20*MyApp.scale),0, (int)(20*MyApp.scale), h, bitmap);
				bitmap2 = tessOcr.blankRegion(bitmap4.getWidth()-(int)(16*MyApp.scale),h, (int)(16*MyApp.scale), (int)(6*MyApp.scale), bitmap4);
			}else{bitmap2=bitmap;}

			//消除乱字符
			if (bitmap2.getWidth()>14 && bitmap2.getHeight()>14  ) {

				//二值化图片
				bitmap2 = cardRecognizer.binarize(bitmap2, red);

				if(ddppMQpronFlag==true)bitmap2 = filterImg(bitmap2, "out");

				if(bitmap2!=null){

					//根据区域过滤
					switch (kind){
						case 1:Bitmap bitmap4;
							bitmap4 = tessOcr.blankRegion(0,0,  bitmap2.getWidth()-1, 3, bitmap2);
							bitmap2 = getRightArea(bitmap4, bitmap4, struc, parameters);
							break;
						case 2:bitmap4 = tessOcr.blankRegion(0,0,  bitmap2.getWidth(), 1, bitmap2);
							bitmap2 = getRightArea(bitmap4, bitmap4, struc, parameters);
							break;
						case 3:bitmap2 = getRightArea(bitmap2, bitmap2, struc, parameters);
							break;

						case 4:bitmap4 = tessOcr.blankRegion(0,0,  bitmap2.getWidth(), 3, bitmap2);
							bitmap2 = getRightArea(bitmap4, bitmap4, struc, parameters);
							break;
						case 5:bitmap2 = getRightArea(bitmap2, bitmap2, struc, parameters);
							break;
						default:Bitmap bitmap3 = tessOcr.blankRegion(0,0,  bitmap2.getWidth()-1, 2, bitmap2);
							bitmap2 = getRightArea3(bitmap3, bitmap3, struc, parameters);
							break;
					}

					String ocrText = recognizeText(bitmap2, struc, green, blue, t1, kind).replace(" ","");
					try {

						// The Qyyl tag is corrected with the "out" rules. Every other tag uses the
						// default branch.
						usertext = correctOcrText(ocrText, appTag.contains("Child_Qyyl_DdzService")?"out":"");

					}catch (Exception e){
						// On a correction failure the raw text is returned at once, before the log
						// and recycle steps.
						usertext = ocrText;
						e.printStackTrace();
						return usertext;
					}
					// Saves the final image under a path built from struc and the corrected text.
					BitmapEdgeScanner.logStart(bitmap2, "ocr_3/" + struc + "/" + usertext + "/");

				}

			}
			// When no tag matched, bitmap2 is the caller's bitmap, so the input is recycled too.
			// Callers must not reuse it afterwards.
			bitmap2.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}


		return usertext;

	}

	//多次数字ocr
	public String cropNumber2(Bitmap bitmap, String struc, int red, int green, int blue, int t1, double parameters, int kind, int cu){

		String usertext = "";
		try {


			//调整区域
			Bitmap bitmap2 = null;
			if(appTag.contains("Child_Xymj_")){
				// The second call measures the width of the bitmap returned by the first, then
				// blanks its last 100 columns.
				bitmap2 = tessOcr.blankRegion(0, 0, 20, 2, bitmap);
				bitmap2 = tessOcr.blankRegion(bitmap2.getWidth() - 100, 0, 100, 2, bitmap2);

			}else if(appTag.contains("Child_Wl_")){
				bitmap2 = tessOcr.blankRegion(0, 0, 40, 2, bitmap);
				bitmap2= tessOcr.blankRegion(bitmap2.getWidth()- 40, 0, 40, 2, bitmap2);
			}else if(appTag.contains("Child_JjWx_DdzService")) {
				bitmap2 = tessOcr.blankRegion(0, 0, 70, 2, bitmap);
			}else if (appTag.contains("Child_Jj")) {
				bitmap2 = tessOcr.blankRegion(0, 0, 100, 2, bitmap);
			}else{//正常
				bitmap2 = tessOcr.blankRegion(0, 0, 70, 2, bitmap);
			}

			//分割位置
			int spLeft = 0;
			int spRight = 0;
			// With cu 0, an edge is searched from picRight (110, or 90 for Qyyl). A result under
			// 120 becomes the left bound, and the right bound is searched again from 120. Any
			// other cu uses the full width.
			if(cu==0){
				int picRight=110;
				if(appTag.contains("Child_Qyyl_DdzService")) picRight=90;
				spRight = tessOcr.findLeftEdge(bitmap2, picRight);
				if(spRight<120){
					spLeft = spRight;
					spRight = tessOcr.findLeftEdgeFrom(bitmap2, picRight, 120);
				}
			}else{spRight=bitmap2.getWidth();}

			//消除乱字符
			if(spRight>400&& bitmap2.getHeight()>20){
				//裁剪区域

				if(spLeft>1){
					bitmap2=cardRecognizer.binarize(bitmapEdgeScanner.cropRect(bitmap2, spLeft, 0, spRight, bitmap2.getHeight()), red);
				}else {
					bitmap2=cardRecognizer.binarize(bitmapEdgeScanner.cropRect(bitmap2, 0, 0, spRight, bitmap2.getHeight()), red);
				}

				bitmap2 = getRightArea2(bitmap2, struc);//过滤无用轮廓

				switch (kind){
					case 1:bitmap2 = getRightArea(bitmap2, bitmap2, struc, parameters);
						break;
					default:bitmap2 = getRightArea3(bitmap2, bitmap2, struc, parameters);
						break;
				}
				usertext=recognizeText(bitmap2, struc, green, blue, t1, kind).replace(" ","");

				//开始匹配
				usertext = correctOcrText(usertext, "");

			}else{
				Log.e("OCR_33","sp_right="+spRight+"，ImgW="+bitmap2.getWidth());
				Logger.writeLog("SpcheckErr："+"sp_right="+spRight+"，ImgW="+bitmap2.getWidth());
			}
			bitmap2.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return usertext;

	}

	//文本纠错
	public String correctOcrText(String userText, String struc){
		if(appTag.contains("Child_Qyyl_DdzService")) {
			// Runs before J is mapped to B, so "E(J" becomes "E`J" and then "A".
			userText = userText.replaceAll("\\(", "`");
			userText = userText.replaceAll("E`J", "A");
		}
		userText = userText.replaceAll("#", "");;
		userText = userText.replaceAll("$", "");;
		userText = userText.replaceAll("G", "A");
		userText = userText.replaceAll("F", "E");
		userText = userText.replace("J", "B");
		userText = userText.replace("Q", "C");
		userText = userText.replace("K", "D");

		if(struc.contains("out")){

			if(appTag.contains("Child_Qyyl_DdzService")) {

				// Replacements run in order on the running result. "EBE" becomes "BBB", and "BC"
				// becomes "A" before "B0" is checked.
				userText = userText.replaceAll("BC", "A");
				userText = userText.replaceAll("E0", "A");

				userText = userText.replaceAll("E0", "A");
				userText = userText.replaceAll("EBE", "BBB");
				userText = userText.replaceAll("EB", "BB");
				userText = userText.replaceAll("BE", "BB");
				userText = userText.replaceAll("I0", "A");
				userText = userText.replaceAll("B0", "A");
				userText = userText.replaceAll("AE", "AA");

				userText = userText.replaceAll("E0l0", "AA");
				userText = userText.replaceAll("AAC98", "AA998");
				userText = userText.replaceAll("B987", "BA987");
				userText = userText.replaceAll("AC87", "A987");
				userText = userText.replaceAll("399", "999");
			}
		}else if(struc.contains("sp")){

			// Only the first pattern found is replaced, with "488" checked before "48". So "4885"
			// becomes "4335", and "38" is left alone whenever a "48" was present.
			if(appTag.contains("Child_Gmmj_DdzService")){
				if(userText.contains("488")){
					userText = userText.replaceAll("488", "433");
				}else if(userText.contains("48")){
					userText = userText.replaceAll("48", "43");
				}
				else if(userText.contains("388")){
					userText = userText.replaceAll("388", "338");
				}else if(userText.contains("38")){
					userText = userText.replaceAll("38", "33");
				}
			}
			if(appTag.contains("Child_Qyyl_DdzService")) {
				userText = userText.replaceAll("BC", "A");
				userText = userText.replaceAll("E0", "A");

				userText = userText.replaceAll("E0", "A");
				userText = userText.replaceAll("EBE", "BBB");
				userText = userText.replaceAll("EB", "BB");
			}

		}else {
			if(appTag.contains("Child_PanPan_DdzService")){
				// Only the exact one-character result "P" becomes "9". Longer strings keep their P
				// until the filter below removes it.
				if(userText.equals("P")){
					userText ="9";
				}
			}
			if(appTag.contains("Child_Qyyl_DdzService")) {
				userText = userText.replaceAll("BC", "A");
				userText = userText.replaceAll("E0", "A");

				userText = userText.replaceAll("E0", "A");
				userText = userText.replaceAll("EBE", "BBB");
				userText = userText.replaceAll("EB", "BB");
				userText = userText.replaceAll("BE", "BB");
				userText = userText.replaceAll("I0", "A");
				userText = userText.replaceAll("B0", "A");
				userText = userText.replaceAll("AE", "AA");

				userText = userText.replaceAll("E0l0", "AA");
				userText = userText.replaceAll("399", "999");
			}
		}

		// Zero is outside 1-9, so "10A" becomes "1A", and the remaining letter O is dropped as
		// well.
		userText = userText.replaceAll("[^ABCDE1-9]+", "");//只保留A-E和1-9

		userText = userText.trim();//删除空格

		return userText;

	}
	//按轮廓大小清除区域
	public Bitmap getRightArea3(Bitmap inwpBitmap, Bitmap originalBitmap,String struc,double parameters){

		long startTime = System.currentTimeMillis();   //获取开始时间
		if (inwpBitmap == null) {
			return null;
		}

		Mat cardImageMa = MatBitmapConverter.toMat(inwpBitmap);

		//膨胀
		Mat cardImageMatGray = cardImageMa.clone();
		// Same dilation as in getRightArea, so glyph strokes merge before the boxes are measured.
		copencvUtil.jniImageCardDilate(cardImageMatGray.getNativeObjAddr(), cardImageMatGray.getNativeObjAddr(),dilateSize, parameters);

		List<MatOfPoint> contours = new ArrayList();
		Mat hierarchy = new Mat();
		Imgproc.findContours(cardImageMatGray, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//RETR_EXTERNAL, CHAIN_APPROX_SIMPLE

		int num=0;
		Rect v=null;
		for (MatOfPoint wp : contours) {
			num++;
			//画轮廓线
			Imgproc.drawContours(cardImageMa, contours, -1, new Scalar(0,255,0), 1);
			Imgproc.moments(wp);

			// num-1 indexes the current contour, so v is the bounding box of wp.
			v =Imgproc.boundingRect(contours.get(num-1));

			// With rows() = 35, boxes shorter than 10 or narrower than 4 are cleared, as are boxes
			// shorter than 17.5 and narrower than 7, and boxes exactly 35 tall.
			boolean small=v.width<4||v.height<(cardImageMatGray.rows()/3.5);
			boolean lowNarrow=v.height<(cardImageMatGray.rows()/2)&&v.width<7;
			boolean fullHeight=v.height==cardImageMatGray.rows();

			if(small||lowNarrow||fullHeight){
				originalBitmap = tessOcr.blankRegion(v.x, v.y, v.width, v.height, originalBitmap);
			}

		}

		return originalBitmap;

	}

}
