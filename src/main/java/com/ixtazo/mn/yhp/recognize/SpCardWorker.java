/*
 * Runs a polling loop that crops the configured hand area from screen bitmaps, binarizes it with
 * native HSV routines and reads the outer contours to judge the frame. The mode string selects the
 * work. In "spcard" mode the hand strip is cut and offered to selfQueue, which OcrWorker drains.
 * In "Havesp" mode the width of the hand area is tracked, and in "dipai" mode the bottom-card area
 * is checked and startRecognize is called. The isHaveSp field carries the mode between frames:
 * Havesp switches to spcard once the hand widens, and spcard goes back to Havesp when the contour
 * fails its size test. applyConfig must supply the scale and sizes, and setLandscape(true) must
 * come before run.
 */
package com.ixtazo.mn.yhp.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardConfig;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardLayoutBean;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * 描述：切图-识别手牌区域，截取手牌图片送去识别
 */
public class SpCardWorker implements Runnable {

    /**
     * Frames here are always checked in spcard mode, whatever isHaveSp holds.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;

    // 截取的手牌图片，交给识别线程
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.selfQueue;

    /**
     * Frames here get a dipai check, then a check in the current isHaveSp mode.
     */
    private static Queue<Bitmap> handQueue = BitmapQueues.havespQueue;

    private static Queue<Bitmap> popQueue = BitmapQueues.spPopQueue;

    // 黑边检测次数
    protected int blackFrameCount = 0;

    private OcrBridge ocrHelper;

    private String tag = "截取手牌与王炸区域线程";
    /**
     * Holds the binary hand strip from the previous cut; cutSp recycles it once a newer strip
     * replaces it.
     */
    private Bitmap mLastState = null; //上一张图
    private boolean lastOffered = false; // whether the last colour crop was queued
    private int noRepeatCount = 0; // 连续相同帧计数
    private double similarRate = 0.999; // 相同帧的相似度阈值
    private String service_name = "";
    private boolean isLandscape = false;
    private CopencvUtil cvUtil;
    private String strName = "";
    private String lastStrName = "";
    private ImageComparator mComparator = new ImageComparator();
    private CardLayoutBean spConfig = new CardLayoutBean();
    /**
     * Vertical offset of the strip in unscaled units, multiplied by virH; it starts at 0 and is
     * not changed in this class.
     */
    private int hand_y = 0;
    private String isHaveSp = "Havesp";	//是否存在手牌区的判断标示变量
    private int isloss = 0;				//手牌区域宽度变化计数
    /**
     * Stays 0.00 until applyConfig runs. While it is zero, run() skips every frame and no
     * queue is drained.
     */
    private double virH=0.00;			//切图时缩放比例

    /**
     * Set when a Havesp frame shows the hand more than 160 units wider than before; the switch to
     * spcard also waits for the width to exceed cardW.
     */
    private boolean isprefhand = false;
    private int dd_sp_noww = 0;			//上一次检测到的手牌区域宽度
    private int dd_dp_h = 0;
    private int dd_sp_ori = 1;
    private int dr_flag = 1;

    /**
     * Six thresholds passed in this order to jniImageOutHsvCom. Only the Child_GgDdaWx_DdaService
     * path reads them.
     */
    private int[] hsvRange = new int[6];
    private int hh = 0;
    private int p_flag = 0;

    public SpCardWorker(Context context, Service s) {
        ocrHelper = new OcrBridge(context, s);
        cvUtil = new CopencvUtil();
        bitmapEdgeScanner = new BitmapEdgeScanner();
        service_name = ServiceStopper2.getContextSimpleName(context);
        // Only the value 1 turns on checkBlackBorder in detectSps.
        p_flag=UpdatePrefs.getOpenBlack(context);
        if (service_name.equals("Child_FhMkService")) {
            dr_flag = 0;
            dd_sp_ori = 2;
        }
        // initHsvRange compares service_name, so service_name must be assigned before this call.
        initHsvRange();
    }

    /**
     * 不同平台采用不同的参数值
     */
    public void initHsvRange() {
        if (service_name.equals("Child_GgDdaWx_DdaService")) {
            hsvRange = new int[]{0, 0, 185, 180, 25, 255};
        } else {
            hsvRange = new int[]{0, 0, 180, 180, 30, 255};
        }
    }

    /**
     * 检测手牌
     * @param bb		要检测的图片
     * @param top			根据比例裁剪的上边比例
     * @param bottom			根据比例裁剪的下边比例
     * @param left			根据比例裁剪的左边比例
     * @param right			根据比例裁剪的右边比例
     * @param isRead	检测类型(spcard-手牌检测、Havesp-手牌区域检测、dipai-底牌检测)
     */
    public void detectSps(Bitmap bb, float top, float bottom, float left, float right, String isRead) {
        Bitmap bitmap;
        long t1 = System.currentTimeMillis();
        //获取裁剪后的图片
        if (isRead.contains("sp")) {
            bitmap = bitmapEdgeScanner.cropByRatio(bb, left, top, right, bottom);
        } else {
            bitmap = bitmapEdgeScanner.cropByRatioAlt(bb, left, top, right, bottom);
        }
        Mat matGray = MatBitmapConverter.toMat(bitmap); //Bitmap转换成Mat
        if (p_flag==1)checkBlackBorder(matGray, isRead);

        Mat matBinary = new Mat();
        // Any other isRead value leaves matBinary empty, so the contour step is skipped.
        if (isRead.equals("spcard")) {
            if (!service_name.contains("Child_GgDdaWx_DdaService")) {
                cvUtil.jniImageHsvSp(matGray.getNativeObjAddr(), matBinary.getNativeObjAddr(), 1);
            } else {
                cvUtil.jniImageOutHsvCom(matGray.getNativeObjAddr(), matBinary.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 25000);
            }
        }else if (isRead.equals("Havesp")) {	//手牌二值化处理
            if (!service_name.contains("Child_GgDdaWx_DdaService")) {
                cvUtil.jniImageHsvSp(matGray.getNativeObjAddr(), matBinary.getNativeObjAddr(), 2);
            } else {
                cvUtil.jniImageOutHsvCom(matGray.getNativeObjAddr(), matBinary.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 20000);
            }
        }else if (isRead.equals("dipai")) {	//底牌二值化处理
            cvUtil.jniImageHsvSp(matGray.getNativeObjAddr(), matBinary.getNativeObjAddr());
        }
        // detectSpsMaybeRgb releases matBinary itself, so it must not be used after this call.
        if (matBinary.cols() > 0 && matBinary.rows() > 0) { //高和宽都大于0
            detectSpsMaybeRgb(matBinary, bitmap,isRead);
        }
        bitmap.recycle();
        matGray.release();
    }

    /**
     * Decides whether the colour strip bb is queued by comparing the binary strip b with the
     * previous one. A frame is offered when its similarity v is above 0.9, fewer than 6
     * near-identical frames (0.999 or more) have come in a row, and bb is wider than cardW*virH -
     * 50 pixels.
     */
    public void judgeOcrLessThan1(Bitmap bb,Bitmap b){
        double v = 0;
        if(b!=null){
            try {
                // The first frame only becomes the reference; v stays 0, so it is not queued.
                if (mLastState == null) {
                    mLastState = b;
                    noRepeatCount = 0;
                } else {
                    v = mComparator.similarityExact(b, mLastState);
                    mLastState = b;
                    if (v < similarRate) {
                        noRepeatCount = 0;
                    } else {
                        noRepeatCount++;
                    }
                }
                // Example: with cardW 300 and virH 2 the width must exceed 550. Five identical
                // repeats are still offered, but the sixth is not. A slightly changed frame (0.9 <
                // v < 0.999) resets the count and is offered; a large change resets it without
                // being offered.
                if (v > 0.9 && noRepeatCount<6 && bb.getWidth()>((cardW*virH)-50)){
                    String logText;
                    // With more than 10 strips waiting, the queue is emptied and this frame is not
                    // offered.
                    if (dipaiQueue.size()>10) {
                        dipaiQueue.clear();
                        logText="已清除,"+noRepeatCount;
                    }else{
                        dipaiQueue.offer(bb);
                        // Tells cutSp that the queue now owns bb, so cutSp must not recycle it.
                        lastOffered = true;
                        logText="已添加,"+noRepeatCount;
                    }
                    Log.e("",logText);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 应用配置参数
     */
    public void applyConfig(CardConfig cardConfig) {
        spConfig.copyFrom(cardConfig);
        virH =  spConfig.getBmpInfo()[2];			//切图时缩放比例
        // cardW and tagW come from SpArea indices 4 and 6: the minimum hand width and the strip
        // height, both in unscaled units.
        cardW = (int) spConfig.getSpArea()[4];		//检测手牌的宽度 W
        tagW = (int) spConfig.getSpArea()[6];
        if (spConfig.getPlayerInfo()[2]==1) {
            poplw = (int) spConfig.getPopArea()[4];
            poprw = (int) spConfig.getPopArea()[6];
        }
        // MyApp.scale is shared with OcrWorker, which scales its templates and crop sizes by it.
        MyApp.scale = virH;
        Log.e("virH-dda",virH+","+cardW);
    }

    /**
     * 检测SPS的图片
     *
     * @param bm
     */
    public void detectSpsMaybeRgb(Mat bm, Bitmap bitmap, String isRead) {
        try {
            // While the service is not ready, the width-tracking state is reset, so tracking
            // starts over once it becomes ready.
            if (!ocrHelper.isServiceReady()) {
                isloss = 0;
                isprefhand = false;
                noRepeatCount = 0;
                hh = 0;
            }
            long t1 = System.currentTimeMillis();
            Mat m = new Mat();
            Utils.bitmapToMat(bitmap, m);
            List<MatOfPoint> contours = new ArrayList<>();          //轮廓集合
            Mat hierarchy = new Mat();                              //分层矩阵
            // RETR_EXTERNAL with CHAIN_APPROX_SIMPLE means only outer contours
            // come back, in compressed form.
            Imgproc.findContours(bm, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//获取轮廓
            int i = 0;
            if (contours.size() > 0) {
                for (MatOfPoint contour : contours) {
                    i++;
                    org.opencv.imgproc.Moments moments = Imgproc.moments(contour);
                    // Contours with area (m00) of 300 or less are ignored; i counts every contour,
                    // so contours.get(i - 1) is the current one.
                    if (moments.m00 > 300) {
                        Rect ret = Imgproc.boundingRect(contours.get(i - 1));

                        if (isRead.equals("spcard") ) {
                            if (moments.m00>2000){
                                if (ret.width>(bm.cols()/2) ){
                                    if ( ret.width < bm.cols()) {
                                        // Example: with cardW 300 and virH 2 the contour must be
                                        // over 600 pixels wide and over 100 high before a strip is
                                        // cut.
                                        if (ret.width>(cardW*virH) && ret.width<=bm.cols() && ret.height>(virH*50) && ret.height<=bm.rows()) {
                                            int initHeight = (int) (hand_y * virH);
                                            if (tagW!=0){
                                                // The rectangle must lie inside both Mats, since
                                                // OpenCV throws on an out-of-range sub-Mat; the
                                                // exception is caught at the end of this method.
                                                Rect rect2 = new Rect(ret.x + 0, ret.y + initHeight, ret.width - 0, (int) (tagW * virH));
                                                Mat sub_img = new Mat(m, rect2);
                                                Mat sub_img_Mat = new Mat(bm, rect2);
                                                cutSp(sub_img,sub_img_Mat,"spcard");              //截取手牌图片
                                                sub_img.release();
                                                sub_img_Mat.release();
                                            }
                                        }else{
                                            isHaveSp="Havesp";
                                        }

                                        if (isloss==0 && ocrHelper.isServiceReady()){
                                            isHaveSp="Havesp";
                                        }
                                        dd_sp_noww = ret.width;
                                    }else{
                                        Log.e("检测手牌","w="+ret.width+",h="+ret.height);
                                    }
                                }
                            }

                        }else if(isRead.equals("Havesp")){
                            // isloss counts frames whose width differs from the last one; while it
                            // stays 0 and the service is ready, spcard frames return to Havesp.
                            if (dd_sp_noww!=ret.width){
                                isloss+=1;
                            }

                            if (ocrHelper.isServiceReady()){
                                // Example: at virH 2 the hand must grow by more than 320 pixels
                                // over the last width to set isprefhand.
                                if (ret.width > (dd_sp_noww+(virH*160))) {
                                    isprefhand = true;
                                }
                                if ( isprefhand && ret.width>(cardW*virH)) {
                                    isHaveSp="spcard";
                                    isprefhand=false;
                                }
                            }else{
                                 isHaveSp="spcard";
                                 isprefhand=false;
                            }
                            dd_sp_noww = ret.width;
                        }else if (isRead.equals("dipai")){		//检测底牌
                            // A contour at least 25 by 34 units and narrower than the image starts
                            // recognition; dd_dp_h counts each contour of area above 300 either
                            // way.
                            if (ret.width>=(virH*25) && ret.width<bm.cols() && ret.height>=(virH*34) && ret.height<=bm.rows()) {
                                dd_dp_h++;
                                ocrHelper.startRecognize();
                            }else{
                                dd_dp_h++;
                            }
                        }
                    }
                }
            }
            if (isRead.equals("Havesp") || isRead.equals("spcard")){
                if (isRead.equals("Havesp")) {
                    // i is 0 only when no contour was found at all, so the stored width drops to 0
                    // and the next hand counts as growth from 0.
                    if (i == 0) {
                        dd_sp_noww = 0;
                    }
                }

                strName="Check_SP："+",Ishavesp="+isHaveSp+"，SP_STA="+ocrHelper.isServiceReady();
                if (!strName.equals(lastStrName)){
                    lastStrName=strName;
                }
            }

            m.release();
            hierarchy.release();
            bm.release();
            ocrHelper.recycleBitmap(bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private BitmapEdgeScanner bitmapEdgeScanner;
    private int cardW = 0;
    private int tagW = 0;
    private int poplw=0;
    private int poprw = 0;

    public void checkBlackBorder(Mat mat, String card_type) {
        // Measures once per ready period: blackFrameCount blocks repeats until the service reports
        // not ready, which resets it to 0.
        if (ocrHelper.isServiceReady()) {
            if (card_type.contains("sp")) {
                if (blackFrameCount == 0) {
                    int[] t = {0, 0, 0, 0};
                    Mat matBinary = new Mat();
                    // The native call fills the four entries of t, which are then logged and
                    // published as MyApp.valuesX.
                    cvUtil.jniImageBlack(mat.getNativeObjAddr(), matBinary.getNativeObjAddr(), t);
                    int imageWidth = mat.cols();
                    int imageHeight = mat.rows();
                    Log.e("黑边检测","x="+t[0]+",w="+t[1]+",x1="+t[2]+",w1="+t[3]+"图c="+imageWidth+",图r="+imageHeight);
                    MyApp.valuesX = t;
                    blackFrameCount += 1;
                }
            }
        } else {
            blackFrameCount = 0;
        }
    }

    public void cutSp(Mat sub_img, Mat sub_img_Mat,String imgType) {         //截取手牌图片
        // One rectangle trims virH*40 pixels from the right of both strips, for example 80 pixels
        // at virH 2.
        Rect rectCurve2 = new Rect(0,0, sub_img.cols()-(int)(virH * 40),sub_img.rows());	//x、y、w、h
        Mat sub_img_2 = new Mat(sub_img,rectCurve2);
        Mat sub_img_Mat2 = new Mat(sub_img_Mat,rectCurve2);
        Bitmap b = MatBitmapConverter.toBitmapRgb565(sub_img_2);
        Bitmap bHavesp = MatBitmapConverter.toBitmapRgb565(sub_img_Mat2);
        // mLastState may be replaced inside judgeOcrLessThan1, so the old reference is kept here
        // for recycling.
        Bitmap prevState = mLastState;
        lastOffered = false;

        // Strips 500 pixels wide or narrower are never compared or queued.
        if (b.getWidth()>500){
            if (b != null){
                if (imgType.equals("spcard")) {
                    judgeOcrLessThan1(b,bHavesp);
                }
            }
        }
        // b is recycled unless the queue took it; bHavesp is kept only if it became mLastState;
        // the previous mLastState is recycled once it has been replaced.
        if (!lastOffered) b.recycle();
        if (bHavesp != mLastState) bHavesp.recycle();
        if (prevState != null && prevState != mLastState) prevState.recycle();
        sub_img_2.release();
        sub_img_Mat2.release();

    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (isLandscape) {
            try {
                long s = System.currentTimeMillis();
                Thread.sleep(38);
                if (virH == 0.00) {
                    Log.e("没有获取到值", "virH="+virH+","+spConfig.getOutArea()[1]+","+spConfig.getServiceName());
                    continue;
                }

                // The poll and recycle sit in finally, so a frame that fails detection is still
                // removed.
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap bitmap = spQueue.peek();
                            if (bitmap != null) {
                                try {
                                    detectSps(bitmap, spConfig.getSpArea()[1], spConfig.getSpArea()[3], spConfig.getSpArea()[0], spConfig.getSpArea()[2], "spcard");
                                } finally {
                                    spQueue.poll();
                                    ocrHelper.recycleBitmap(bitmap);
                                }
                            } else {
                                Log.e("queue_sp", "bitmap is null");
                            }
                        }
                    }
                }

                if (handQueue.size() > 0) {
                    synchronized (handQueue) {
                        if (handQueue.size() > 0) {
                            Bitmap bitmap = handQueue.peek();
                            try {
                                // The dipai check runs first; the second call uses whatever mode
                                // isHaveSp holds after earlier frames.
                                detectSps(bitmap, spConfig.getDpArea()[1],spConfig.getDpArea()[3],spConfig.getDpArea()[0],spConfig.getDpArea()[2], "dipai");
                                detectSps(bitmap, spConfig.getSpArea()[1]  , spConfig.getSpArea()[3], spConfig.getSpArea()[0], spConfig.getSpArea()[2], isHaveSp);
                            } finally {
                                handQueue.poll();
                                ocrHelper.recycleBitmap(bitmap);
                            }
                        }
                    }
                }
                if (popQueue.size() > 0) {
                    synchronized (popQueue) {
                        if (popQueue.size() > 0) {
                            Bitmap bitmap = popQueue.peek();
                            try {
                                detectSps(bitmap, spConfig.getSpArea()[1],spConfig.getSpArea()[3],spConfig.getSpArea()[0],spConfig.getSpArea()[2], isHaveSp);
                            } finally {
                                popQueue.poll();
                                ocrHelper.recycleBitmap(bitmap);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // The try sits inside the loop, so an exception costs one pass rather than ending
                // the thread.
                System.out.println("ReadThread：" + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * 是否为横屏
     *
     * @param isLandscape
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;

        Log.e(tag, "isLandscape=" + isLandscape);
    }
}
