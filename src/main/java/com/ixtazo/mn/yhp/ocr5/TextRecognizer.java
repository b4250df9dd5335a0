/*
 * Cleans a card-text bitmap so that only character-shaped blobs are left, then runs OCR on it.
 * recognizeCardText and recognizeSpText binarize the input, apply filterErodedContours, then pick
 * one of the two dilation-based filters by btntype, and pass the result to recognizeText. Each
 * filter turns the bitmap into a Mat, transforms a clone and finds outer contours. Each bounding
 * box that fails its size or position rules goes to imageCutter.blankRegion. serviceName is fixed
 * in the constructor, and its substrings choose kernel sizes and thresholds in every filter.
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

public class TextRecognizer {
	/**
	 * Every field is assigned in the constructor. If an earlier step throws, the later fields stay
	 * null and serviceName stays "", so no service-specific branch is taken.
	 */
	private CardOcr imageCutter;	//图像剪切识别
	private CardRecognizer imageProcessor;   // 图像处理
	private BitmapEdgeScanner bitmapCropper;    // 位图裁剪
	private String serviceName = "";	//服务类名称
	private Context context;
	/**
	 * Kernel size passed to jniImageCardDilate by default; wideDilateSize replaces it for the BfGd
	 * services.
	 */
	private double dilateSize = 2;
	private double wideDilateSize = 3;
	private double erodeSize = 0;
	/**
	 * Set to false only when serviceName contains "Child_XlDdzService"; recognizeCardText then
	 * skips filterErodedContours.
	 */
	private boolean isNotChildXlService = true;
	private CopencvUtil cvUtil;

	    public TextRecognizer(String path,Context context) {
		// 初始化tessBaseAPI
		try {
			imageCutter = new CardOcr(path,context);
			serviceName = ServiceStopper2.getContextSimpleName(context);
			this.context = context;
			cvUtil = new CopencvUtil();
			imageProcessor = new CardRecognizer();
			bitmapCropper = new BitmapEdgeScanner();
			if (serviceName.contains("Child_XlDdzService")) {
				isNotChildXlService = false;
			}
			Logger.writeLog("tess init 0");
		}catch (Exception e) {
			Logger.writeLog("tess 初始化出错:"+e);
			e.printStackTrace();
			// The exception is swallowed after services are stopped, so the constructor still
			// returns an object.
			ServiceStopper2.stopAllServices(context);
		}
		
	}
	
	
    // 过滤掉膨胀后的噪点轮廓
    public Bitmap filterDilatedContours(Bitmap bitmap,Bitmap bitmap2,String str,double scal) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        long btime = System.currentTimeMillis();
    	if (bitmap==null) {
			return null;
		}
        Mat src = MatBitmapConverter.toMat(bitmap);
        Mat srcCopy = src.clone();
    	// BfGd services dilate with 3 and Child_SjService with 5; all others use dilateSize, which
    	// is 2.
    	if (this.serviceName.contains("Child_BfGdService") ||this.serviceName.contains("Child_Wx_BfGdService")) {
    		this.cvUtil.jniImageCardDilate(srcCopy.getNativeObjAddr(), srcCopy.getNativeObjAddr(),wideDilateSize,scal);	//膨胀算法
		}else if(this.serviceName.contains("Child_SjService")){
    		this.cvUtil.jniImageCardDilate(srcCopy.getNativeObjAddr(), srcCopy.getNativeObjAddr(),5,scal);	//膨胀算法
    	}
    	else {
    		this.cvUtil.jniImageCardDilate(srcCopy.getNativeObjAddr(), srcCopy.getNativeObjAddr(),dilateSize,scal);	//膨胀算法
		}
        
    	// RETR_EXTERNAL gives only outermost contours, so holes inside glyphs do not produce
    	// separate boxes.
    	Imgproc.findContours(srcCopy, contours, new Mat(),Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);   // 查找外层轮廓 Imgproc.RETR_EXTERNAL
        int count = 0;
        for (MatOfPoint contour : contours) {
            count++;
            Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0),1);   // 画轮廓
            Moments moments = Imgproc.moments(contour);
            // Truncated ratio of moment fields m01 to m00; when m00 is 0 the double division yields
            // infinity or NaN, which casts to Integer.MAX_VALUE or 0.
            int centroidY =  (int)(moments.m01/moments.m00);
            boolean flag= true;
            // Since count is incremented first, contours.get(count - 1) is the current contour.
            Rect r2=Imgproc.boundingRect(contours.get(count - 1));
            if (str.equals("sp")) {
            	// Keeps boxes at least 13 wide and 7 tall that are not full height and are no
            	// wider than cols/6 (integer division). For example, with 120 columns, widths 13
            	// to 20 survive.
            	if (r2.width>=13&&r2.height>=7&&r2.height!=srcCopy.rows()&&r2.width<=srcCopy.cols()/6) {
            		flag = false;
            	}
            	if(flag){
					bitmap2 =imageCutter.blankRegion(r2.x,r2.y,r2.width,r2.height, bitmap2);
				}
	        }else{
	        		// Keeps boxes at least 7x7 that are not full height, whose centroid row is at
	        		// least rows/4, and that either start in the upper half or come from an image
	        		// 12 to 14 columns wide. With 40 rows, a box whose centroidY is 8 (below 10)
	        		// is blanked.
	        		if (r2.width>=7&&r2.height>=7&&r2.height!=srcCopy.rows()&&(r2.y<srcCopy.rows()/2||srcCopy.cols()>=12&&srcCopy.cols()<=14)&&centroidY >= srcCopy.rows()/4) {
	            		flag = false;
	            	}
	            	if(flag){
						bitmap2 =imageCutter.blankRegion(r2.x,r2.y,r2.width,r2.height, bitmap2);
					}
	        }
        }
        
        return bitmap2;
    }
    
    // 过滤掉腐蚀后的噪点轮廓（断续）
    public Bitmap filterErodedContours(Bitmap bitmap,String mode) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        long btime = System.currentTimeMillis();
        if (bitmap==null) {
			return null;
		}
        Mat src = MatBitmapConverter.toMat(bitmap);
        Mat srcCopy = src.clone();
        if (this.serviceName.contains("Child_Xl")) {
    		this.cvUtil.jniImageCardErode(srcCopy.getNativeObjAddr(), srcCopy.getNativeObjAddr(),1,1);	//腐蚀算法
		}else{
		// Outside Child_Xl services, converts to gray and inverts, so dark strokes become the
		// nonzero foreground that findContours traces.
		Imgproc.cvtColor(srcCopy, srcCopy, Imgproc.COLOR_BGR2GRAY);
		Core.bitwise_not(srcCopy, srcCopy);
		}
        
        Imgproc.findContours(srcCopy, contours, new Mat(), Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);   // 查找外层轮廓 Imgproc.RETR_EXTERNAL
        Bitmap resultBitmap = bitmap;
        int count = 0;
        for (MatOfPoint contour : contours) {
            count++;
            
            Moments moments = Imgproc.moments(contour);
            boolean flag = false;
            Rect r2=Imgproc.boundingRect(contours.get(count - 1));
            if (mode.contains("sp")) {
            	// Keeps a box only when it is at least 7 tall, no wider than MyApp.scale*80, and
            	// either at least 2 wide or at least half the rows tall. With scale 1, a box 90
            	// wide is blanked.
            	if (!((r2.width>=2||r2.height>=srcCopy.rows()/2)&&r2.height>=7&&!(r2.width>MyApp.scale*80))) {
            		flag = true;
				}
			} else {
				// Because of the ||, any box at most scale*80 wide passes the first group. A 3x4
				// box is therefore kept, since it is also at least 2 wide and 3 tall.
				if (!((r2.width>=2&&r2.height>=7||!(r2.width>MyApp.scale*80))&&r2.width>=2&&r2.height>=3)) {
                	flag = true;
				}
				
				if (this.serviceName.contains("Child_Wl_")) {
					// The whole && expression is the ternary's condition. Boxes starting between
					// scale*12 and rows/2.2 are blanked when shorter than scale*20; all others are
					// blanked when wider than scale*50 and shorter than rows/3.
					if (r2.y>MyApp.scale*12&&r2.y<srcCopy.rows()/2.2?r2.height<MyApp.scale*20:r2.width>MyApp.scale*50&&r2.height<srcCopy.rows()/3) {
	                	flag = true;
					}
					if (!flag) {
						// Also blanks boxes touching the top row, starting below rows/1.18, or
						// narrower than scale*9.
						if (r2.y==0||r2.y>srcCopy.rows()/1.18||r2.width<MyApp.scale*9) {
		                	flag = true;
						}
					}
				}
				else if (this.serviceName.contains("Child_Hlsj_SjService")) {
					if (!flag) {
						// Blanks boxes shorter than rows/3.5, starting below rows/1.5, or anchored
						// at the origin.
						if (r2.height<srcCopy.rows()/3.5||r2.y>srcCopy.rows()/1.5||(r2.x==0&&r2.y==0)) {
		                	flag = true;
						}
					}
				}
			}
            
            // Boxes reaching the right edge or spanning the full height are blanked whatever flag
            // says.
            boolean wlEdgBlank = (r2.x+r2.width)==resultBitmap.getWidth()||r2.height==resultBitmap.getHeight();
            if (!flag&&!wlEdgBlank) {
            	continue;
			}
            
            Bitmap newBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
            resultBitmap = imageCutter.blankRegion(r2.x,r2.y,r2.width,r2.height, newBitmap);
        }

        return resultBitmap;
    }

	// 识别纯文本
	public String recognizeText(Bitmap bitmap,String str,int s_right,int b_left,int b_top,int btntype){
		String result = imageCutter.recognizeCardAlt(bitmap,str,s_right,b_left,b_top,btntype).replace(" ", "");
		
		return result;
	}
	
	/**
	 * Returns "" when either side is 14 pixels or less, or when any exception is thrown.
	 */
	public String recognizeCardText(Bitmap bitmap,String str,int bina,int s_right,int b_left,int b_top,double scal,int btntype) {
		String str2 = "";
		try {
			// w is read before the Wl corner patches, so the size test uses the incoming width.
			int w = bitmap.getWidth();
			if (this.serviceName.contains("Child_Wl_")) {
				bitmap = imageCutter.blankRegion(bitmap.getWidth()-20, 0, 20, 10,bitmap);
				bitmap = imageCutter.blankRegion(bitmap.getWidth()-24, 0, 5, 7,bitmap);
			}
			
			if (w>14&&bitmap.getHeight()>14) {
				Bitmap bitmap2 = imageProcessor.binarize(bitmap,bina);
				if (isNotChildXlService) {
					bitmap2 = filterErodedContours(bitmap2,"out");	//去噪
				}
				Bitmap bitmap3 = null;
				// btntype 1, 3 and 5 go straight to filterDilatedContours. Type 4 first passes the
				// top 3 rows to blankRegion. Any other value passes the top 2 rows (minus the last
				// column) and then uses dilateAndFilterContours.
				if (btntype==1||btntype==3) //过滤掉膨胀后的噪点
				{
					bitmap = filterDilatedContours(bitmap2,bitmap2,str,scal);
	            }
				else if(btntype==4){
					bitmap3 = imageCutter.blankRegion(0, 0, bitmap2.getWidth(), 3,bitmap2);
					bitmap = filterDilatedContours(bitmap3,bitmap3,str,scal);
				} else if (btntype==5) {
					bitmap = filterDilatedContours(bitmap2,bitmap2,str,scal);
				}else {
						bitmap3 = imageCutter.blankRegion(0, 0, bitmap2.getWidth()-1, 2,bitmap2);
						bitmap = dilateAndFilterContours(bitmap3,bitmap3,str,scal);
					}
				str2 = recognizeText(bitmap,str,s_right,b_left,b_top,btntype).replace(" ", "");
			} else {
				Log.e("OCR", "s_right="+w+"，w="+bitmap.getWidth()+"，h="+bitmap.getHeight());
			}
			
			// Recycles whatever bitmap the variable holds now: the filter output in the main
			// branch, otherwise the input.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str2;
	}
	// 裁剪左侧区域后识别文本
	public String recognizeSpText(Bitmap bitmap,String str,int bina,int s_right,int b_left,int b_top,double scal,int btntype,int spImgX){
		String str2 = "";
		Log.e("", "bina="+bina);
		try {
			bitmap = imageCutter.blankRegion(0, 0, 40, 2,bitmap);	//画面头2行全空白
			int w = bitmap.getWidth();
			if (spImgX==101) {
				w = imageCutter.findLeftEdge(bitmap,90);
			}else if(spImgX==0){
				w = imageCutter.findLeftEdge(bitmap,130);
			}
			if (w>400&&bitmap.getHeight()>20) {
				Bitmap bmTxt = imageProcessor.binarize(bitmapCropper.cropRect(bitmap,0,0,w,bitmap.getHeight()),bina);
				// str is passed as the mode, so the "sp" rule applies only when str contains "sp".
				Bitmap bitmap2 = filterErodedContours(bmTxt, str);	//去噪

				if (btntype==1) //过滤掉膨胀后的噪点
				{
					bitmap= filterDilatedContours(bitmap2,bitmap2,str,scal);
	            }else {
	            	bitmap = dilateAndFilterContours(bitmap2,bitmap2,str,scal);
				}
				
				str2 = recognizeText(bitmap,str,s_right,b_left,b_top,btntype).replace(" ", "");
			} else {
				Log.e("OCR", "sp_right="+w+"，ImgW="+bitmap.getWidth());
				Logger.writeLog("SpcheckErr："+"sp_right="+w+"，ImgW="+bitmap.getWidth());
			}
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str2;
	}
	// 过滤掉膨胀后的噪点轮廓
    public Bitmap dilateAndFilterContours(Bitmap bitmap,Bitmap bitmap2,String str,double scal) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        long btime = System.currentTimeMillis();
    	if (bitmap==null) {
			return null;
		}
        Mat src = MatBitmapConverter.toMat(bitmap);
      
        Mat srcCopy = src.clone();
    	this.cvUtil.jniImageCardDilate(srcCopy.getNativeObjAddr(), srcCopy.getNativeObjAddr(),dilateSize,scal);	//膨胀算法
        
        Imgproc.findContours(srcCopy, contours, new Mat(),Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);   // 查找外层轮廓 Imgproc.RETR_EXTERNAL
        int count = 0;
        for (MatOfPoint contour : contours) {
            count++;
            Imgproc.drawContours(src, contours, -1, new Scalar(0, 255, 0),1);   // 画轮廓
            Moments moments = Imgproc.moments(contour);
            double m01 =  moments.m01;
            double m00 =  moments.m00;
            boolean flag= false;
            Rect r2=Imgproc.boundingRect(contours.get(count - 1));

            	if (r2.width<4||r2.height<srcCopy.rows()/3.5) {
                	flag = true;
				}
            	if (r2.height<srcCopy.rows()/2&&r2.width<7) {
                	flag = true;
				}
            	if (r2.height==srcCopy.rows()) {
                	flag = true;
				}
        		if(flag){
					bitmap2 =imageCutter.blankRegion(r2.x,r2.y,r2.width,r2.height, bitmap2);
				}
        }
        
        return bitmap2;
    }

	
}
