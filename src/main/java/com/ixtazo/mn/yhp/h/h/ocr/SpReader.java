/*
 * Finds the player's own card area in captured frames and feeds stable crops of it to the OCR
 * queue. Once applyConfig has set a non-zero virH and setLandscape(true) has been called, run
 * takes frames from spCardQueue with type spcard and from deQueue with the current spState.
 * processFrame crops each frame by the configured area ratios, builds a native HSV mask and passes
 * it to detectCards. detectCards reads the mask's contours and either moves spState between Havesp
 * and spcard or, for spcard frames, cuts out the card strip and passes it through cropAndDecode to
 * trackFrame. trackFrame compares each mask with the previous one and offers the colour crop to
 * selfQueue, which OcrWorker consumes.
 */
package com.ixtazo.mn.yhp.h.h.ocr;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.cardlayout.child.CardLayoutBean;
import com.ixtazo.mn.yhp.cardlayout.child.ChildCardConfig;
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

public class SpReader implements Runnable {

    //图片处理
    private BitmapEdgeScanner imageParam;
    /**
     * Holds both the current phase and the type string run uses for deQueue frames. Havesp watches
     * for a growing card region; spcard cuts out the hand.
     */
    private String spState = "Havesp";//控制自己界面卡牌出牌状态
    private int ocrAble = 1;
    private int spCardWidthComImg;//上次检测到的卡牌区域宽度
    private String serviceName = "";
    /**
     * The previous mask bitmap that trackFrame compares against; it is null until the first frame
     * arrives.
     */
    private Bitmap spResult = null;
    private boolean isLandscape = false;
    private ImageComparator imageComparer=new ImageComparator();
    private CardLayoutBean cAreaDetector1=new CardLayoutBean();
    private int debugmode=0;

    private ResultDispatcher sender;

    public SpReader(Context context, Service service) {
        sender = new ResultDispatcher(context, service);
        imageParam=new BitmapEdgeScanner();
        serviceName=ServiceStopper2.getContextSimpleName(context);
        debugmode= UpdatePrefs.getImgdebug(context);
        // Child_FhMkService sets ocrAble to 0 and deSizeZoom to 2; every other service keeps 1 and
        // 1.
        if (serviceName.equals("Child_FhMkService")){
            ocrAble=0;
            deSizeZoom=2;
        }
        updateHsvRange();
    }

    public void updateHsvRange(){
        //按服务选择HSV阈值
        if (serviceName.equals("Child_TrxxylSrDdzService")){
            // Child_TrxxylSrDdzService uses 160 and 35 in the third and fifth slots, where the
            // other services use 170 and 30.
            hsvRange= new int[]{0, 0, 160, 180, 35, 255};
        }else {
            hsvRange= new int[]{0, 0, 170, 180, 30, 255};
        }
    }
    /* 按区域裁剪图片，提取卡牌区域后检测 */
    public void processFrame(Bitmap bitmap, float top,float bottom,float left,float right, String type) {
        System.currentTimeMillis();
        Bitmap bitmap1;
        // Both types that run passes, spcard and Havesp, contain "sp". So frames from run are
        // always cropped with cropByRatio, and the Alt variant is reached only for type strings
        // without "sp".
        if (type.contains("sp")) {
            bitmap1 = imageParam.cropByRatio(bitmap, left, top, right, bottom);
        }else {
            bitmap1 = imageParam.cropByRatioAlt(bitmap, left, top, right, bottom);
        }
        Mat temp = MatBitmapConverter.toMat(bitmap1);
        if (debugmode==1){
            detectBlackBorder(temp,type);//调试模式下检测黑边
        }
        Mat sp_roi = new Mat();
        //记录自己或者其他出牌情况
        if (type.equals("spcard")){//如果是自己出牌，就进入下面函数
            if (serviceName.contains("Child_Zjyx_Wzsk")||serviceName.contains("Child_Zjsk_SkhService")){
                // Mode 1 builds the hand mask, with an extra argument 1 for the listed services.
                // Havesp frames use mode 2, except Child_Zjyx_Wzsk, which uses the two-argument
                // form in both phases.
                nativeUtil.jniImageHsvSp(temp.getNativeObjAddr(), sp_roi.getNativeObjAddr(), 1, 1);
            }else {
                nativeUtil.jniImageHsvSp(temp.getNativeObjAddr(), sp_roi.getNativeObjAddr(), 1);//取手牌
            }
        } else if (type.equals("Havesp")){
            if (serviceName.contains("Child_Zjyx_Wzsk")) {//如果是这几个活动就走下面函数。
                nativeUtil.jniImageHsvSp(temp.getNativeObjAddr(), sp_roi.getNativeObjAddr(), 1, 1);
            }else {
                nativeUtil.jniImageHsvSp(temp.getNativeObjAddr(), sp_roi.getNativeObjAddr(), 2);
            }
        }

        // An empty mask, as produced for any type other than spcard or Havesp, skips detection.
        if (sp_roi.cols() > 0 && sp_roi.rows() > 0) {
            detectCards(sp_roi, bitmap1,type);
        }
        // When detection ran, bitmap1 was already recycled there and the mask released. This call
        // covers the path where detection did not run.
        bitmap1.recycle();
        temp.release();
    }

    public void trackFrame(Bitmap src1,Bitmap src2) {//比较相邻两帧，稳定后把手牌图加入识别队列
        try {
            double score=0.0;
            // src2 is the mask crop and src1 the colour crop of the same area. The first mask only
            // becomes the reference, so its score stays 0 and nothing is queued.
            if (src2!=null){
                if (spResult == null) {
                    spResult=src2;
                    sp_same_num = 0;
                } else {
                    score=imageComparer.similarityExact(src2, spResult);
                    spResult=src2;
                    // A score below 0.9999 counts as a change and resets the streak; otherwise the
                    // streak grows. Example: a changed frame scoring 0.95 gets sp_same_num 0 and
                    // is queued. The following near-identical frames get 1 to 5 and are also
                    // queued. From the sixth in a row nothing is queued until the image changes.
                    if (score<sp_same_num_temp) {//比较2次图片
                        sp_same_num = 0;
                    } else {
                        sp_same_num += 1;
                    }
                }

                if (score>0.9) {
                    // The colour crop must be wider than sp_min_length*virH minus 50 px. For
                    // example, 600 and 1.5 give 850 px.
                    if (sp_same_num < 6 && src1.getWidth()>sp_min_length * virH -50) {
                        String s="";
                        // When more than 20 crops are waiting, the queue is cleared and the
                        // current crop is dropped instead of added. A crop that is added becomes
                        // OcrWorker's to recycle.
                        if (sp_queue_carddetect.size() > 20) {
                            sp_queue_carddetect.clear();
                            s="已清除";
                        } else {
                            sp_queue_carddetect.offer(src1);
                            s="已添加";
                        }
                        Log.e("",s+","+sp_same_num);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyConfig(ChildCardConfig config) {
        // virH scales every pixel constant in this class. It stays 0 until this runs, which keeps
        // run idle.
        cAreaDetector1.applyConfig(config);
        virH = cAreaDetector1.getBmpInfo()[2];
        // Slot 4 of the sp area gives the minimum hand width and slot 6 the strip height used for
        // rect2. The pop-area values are filled only when playerInfo[2] is 1.
        sp_min_length = (int) cAreaDetector1.getSpArea()[4];
        spCardWidth = (int) cAreaDetector1.getSpArea()[6];
        if (cAreaDetector1.getPlayerInfo()[2] == 1) {
            de_min_length = (int) cAreaDetector1.getPopArea()[4];
            deCardWidth = (int) cAreaDetector1.getPopArea()[6];
        }
        MyApp.scale = virH;
        Log.e("virH", "" + virH);
    }

    //计算像素比例
    private double virH=0;
    //自己出牌最小宽度
    private int sp_min_length =0;
    private int spCardWidth = 0;
    private int de_min_length = 0;
    private int deCardWidth = 0;
    private int spCardCount = 0;
    private CopencvUtil nativeUtil = new CopencvUtil();
    //用来记录重复帧数
    private int sp_same_num = 0;
    //比较阈值
    private double sp_same_num_temp = 0.9999;

    private int resetNum = 0;
    private int spNum = 0;
    private int deSizeZoom =1;

    public void detectCards(Mat mat, Bitmap bitmap,String type1) {
        try {
            // While sender reports sp inactive, the counters and the growth flag are reset, so the
            // next active phase starts fresh.
            if (!sender.isSpActive()){
                de_num=0;
                serverState=false;
                sp_same_num = 0;
                resetNum=0;
            }
            System.currentTimeMillis();
            Mat sp_img = new Mat();
            Utils.bitmapToMat(bitmap, sp_img);
            int num = 0;
            List<MatOfPoint> contours = new ArrayList<>();
            Mat m = new Mat();
            // Only outer contours are taken, one per separate blob in the mask.
            Imgproc.findContours(mat, contours, m, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                for (MatOfPoint c : contours) {
                    num += 1;
                    // m00 is the contour area; blobs of 300 px or less are skipped.
                    // contours.get(num - 1) is the same contour as c, since num counts the
                    // iterations.
                    double area = Imgproc.moments(c).m00;
                    if (area > 300) {
                        Rect rect = Imgproc.boundingRect(contours.get(num - 1));
                        boolean detect=true;
                        // For Child_WlGdwxService a region touching the top edge is ignored and
                        // only its size is logged.
                        if (serviceName.contains("Child_WlGdwxService")){
                            if (rect.y==0){
                                detect=false;
                            }
                        }
                        if (detect){
                            // A hand region needs an area over 2000 and a width over half the
                            // mask. It must also fit inside the mask and be wider than
                            // sp_min_length*virH and taller than 50*virH; otherwise spState falls
                            // back to Havesp.
                            if (type1.equals("spcard") && area > (2000) && rect.width > (mat.cols() / 2)) {//自己界面，区域足够大且宽于图片一半
                                if ((rect.width > sp_min_length*virH)&&rect.width<=mat.cols()&&rect.height>(50*virH)&&rect.height<=mat.rows()){
                                    int qmg=(int) (spCardCount *virH);
                                    // qmkx is twice the truncated 2*virH, e.g. virH 1.5 gives
                                    // (int)3.0*2 = 6 px, while Child_Wx_BfGdService uses 1 px. qmg
                                    // is spCardCount*virH, which is 0 while spCardCount is 0.
                                    int qmkx=(int) (2 * virH);
                                    qmkx=qmkx*2;
                                    if (serviceName.contains("Child_Wx_BfGdService")){
                                        qmkx=1;
                                    }
                                    Rect rect2;
                                    // With spCardWidth set, the strip is inset on both sides and
                                    // given a fixed height of spCardWidth*virH. Example: a width
                                    // of 900 with qmkx 6 gives x+6 and width 888. Otherwise only
                                    // qmkx is taken off the width and qmg off the height. A ROI
                                    // outside either mat makes the Mat constructor throw, which
                                    // the catch below absorbs.
                                    if (spCardWidth!=0){
                                        rect2=new Rect(rect.x + qmkx, rect.y + qmg, rect.width - (qmkx *2), (int)(spCardWidth *virH));
                                    }else {
                                        rect2=new Rect(rect.x + qmkx, rect.y + qmg, rect.width - qmkx, rect.height - qmg );
                                    }
                                    // Both ROIs share data with sp_img and mat rather than
                                    // copying, so they cut the colour image and the mask at the
                                    // same place.
                                    Mat srcRoi = new Mat(sp_img, rect2);
                                    Mat deRoi = new Mat(mat, rect2);
                                    cropAndDecode(srcRoi, deRoi, "spcard");
                                }else {
                                    spState="Havesp";
                                }
                                // When no table region has been counted since the last reset and
                                // sp is active, the phase returns to Havesp.
                                if (de_num==0&&sender.isSpActive()){
                                    spState="Havesp";
                                }
                                spCardWidthComImg=rect.width;
                                continue;
                            }else if (type1.equals("Havesp")){
                                // Only regions wider than 200*virH count. While sp is active, the
                                // region must first grow more than 20*virH past the last width
                                // seen, then exceed sp_min_length*virH, before spState becomes
                                // spcard. Example: at virH 1, a last width of 300 and a new width
                                // of 330 set serverState. When sp is inactive, any such region
                                // switches at once.
                                if (rect.width >200*virH) {//判断桌面是否存在卡牌。
                                    de_num++;
                                    if (sender.isSpActive()){//如果出牌活动可以获取的情况下
                                        if (rect.width>spCardWidthComImg+20*virH){//变大的过程，要大于上次的动画大小
                                            serverState=true;
                                        }
                                        if (serverState&&rect.width > sp_min_length*virH){
                                            spState="spcard";
                                            serverState=false;
                                        }
                                    }else {
                                        spState="spcard";
                                        serverState=false;
                                    }
                                    spCardWidthComImg=rect.width;
                                }
                            }
                        }else {
                            Log.i(TAG,"宽："+rect.width+"，高："+rect.height+"，Y："+rect.y);
                        }
                    }
                }
            }

            if (type1.equals("Havesp")||type1.equals("spcard")) {
                // An empty Havesp mask resets the reference width, so the next region is measured
                // as growing from 0.
                if (type1.equals("Havesp")&&num==0){
                    spCardWidthComImg=0;
                }
                strings="Check_SP："+",Ishavesp="+spState+"，SP_STA="+sender.isSpActive();
                if (!strings.equals(string)){
                    string=strings;
                }
            }
            // The mask passed in is released and the colour bitmap recycled here, so callers must
            // not use either after this call returns normally.
            sp_img.release();
            m.release();
            mat.release();
            sender.recycleBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private String strings="";
    private String string="";
    //卡牌区域变大时置位
    private boolean serverState=false;

    //桌面卡牌区域计数
    private int de_num=0;

    //HSV阈值
    private int[] hsvRange=new int[6];
    public void detectBlackBorder(Mat deleBackMat,String type){
        // The border check runs once per active phase. blackCount is reset whenever sp is inactive
        // and raised after the first measurement.
        if (!sender.isSpActive()){
            blackCount=0;
            return;
        }
        if (type.contains("sp")){
            if (blackCount==0){
                int boxParam[] = new int[]{0, 0, 0, 0};
                Mat spAreaBlackMat=new Mat();
                // The native call fills the four boxParam slots, which are logged and stored in
                // the static MyApp.valuesX.
                nativeUtil.jniImageBlack(deleBackMat.getNativeObjAddr(),spAreaBlackMat.getNativeObjAddr(),boxParam);
                Log.e("黑边检测","x="+boxParam[0]+",w="+boxParam[1]+",x1="+boxParam[2]+",w1="+boxParam[3]+"图c="+deleBackMat.cols()+",图r="+deleBackMat.rows());
                MyApp.valuesX =boxParam;
                blackCount++;
            }
        }
    }
    protected int blackCount=0;

    public void cropAndDecode(Mat srcRoi, Mat deRoi,String type) {

        //尾部裁剪
        Rect srcRect = new Rect(0, 0, srcRoi.cols() - (int)(40*virH), srcRoi.rows());//ltwh
        Mat temp = new Mat(srcRoi, srcRect);//使用实参矩阵的关联矩阵
        Mat deTemp = new Mat(deRoi, srcRect);//使用实参矩阵的关联矩阵
        // Both crops become RGB565 bitmaps. Only spcard crops wider than 550*virH go on to
        // trackFrame.
        Bitmap sp_src = MatBitmapConverter.toBitmapRgb565(temp);//将Mat 转换成Bitmap类型

        Bitmap de_src = MatBitmapConverter.toBitmapRgb565(deTemp);//将Mat 转换成Bitmap类型

        if (sp_src.getWidth()>(550*virH) && sp_src != null && type.equals("spcard")) {//如果是自己出牌，
            trackFrame(sp_src,de_src);
        }

    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        Log.e(TAG, "isLandscape=" + isLandscape);
    }
    /**
     * sp_queue_camel and sp_queue_sp are the same spCardQueue. sp_queue_carddetect is selfQueue,
     * which OcrWorker reads as its own-hand input.
     */
    private static Queue<Bitmap> sp_queue_camel = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> sp_queue_carddetect = BitmapQueues.selfQueue;
    private static Queue<Bitmap> sp_queue_pp = BitmapQueues.ppQueue;
    private static Queue<Bitmap> sp_queue_sp = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> sp_queue_CardSize = BitmapQueues.cardSizeQueue;
    private static Queue<Bitmap> sp_queue_de = BitmapQueues.deQueue;

    private String TAG = "掼蛋手牌线程";
    @Override
    public void run() {
        //设置线程的名称
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        // The try sits inside the loop, so a failing frame is logged and the loop continues; only
        // a false isLandscape ends it.
        while (isLandscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(38);
                // Nothing is processed until applyConfig has set virH; until then each pass only
                // logs.
                if (virH!=0){

                    Bitmap bitmapTemps = null;
                    Bitmap bitmap = null;

                    //判断自己人物牌
                    if (sp_queue_camel.size() > 0) {
                        // The head bitmap stays queued while it is processed. poll and recycle sit
                        // in finally, so a frame that throws is still removed instead of being
                        // retried on every pass.
                        synchronized (sp_queue_camel) {
                            if (sp_queue_camel.size() > 0) {
                                bitmapTemps = sp_queue_camel.peek();
                                if (bitmapTemps != null) {
                                    // spArea[1], [3], [0], [2] arrive as top, bottom, left and right.
                                    // processFrame reorders them to spArea[0], [1], [2], [3] for
                                    // the crop.
                                    try {
                                        processFrame(bitmapTemps,cAreaDetector1.getSpArea()[1],cAreaDetector1.getSpArea()[3],cAreaDetector1.getSpArea()[0],cAreaDetector1.getSpArea()[2],"spcard");//得到自己手牌逻辑，识别手牌
                                    } finally {
                                        sp_queue_camel.poll();
                                        sender.recycleBitmap(bitmapTemps);
                                    }
                                } else {
                                    Log.e("queue_sp", "bitmap is null");
                                }
                            }
                        }
                    }

                    if (sp_queue_de.size() > 0) {
                        synchronized (sp_queue_de) {
                            if (sp_queue_de.size() > 0) {
                                bitmap = sp_queue_de.peek();
                                try {
                                    // Frames from deQueue take the current spState as their type,
                                    // so the same source is either watched for a growing region or
                                    // cut as a hand, depending on the phase.
                                    processFrame(bitmap,cAreaDetector1.getSpArea()[1],cAreaDetector1.getSpArea()[3],cAreaDetector1.getSpArea()[0],cAreaDetector1.getSpArea()[2],spState);
                                } finally {
                                    sp_queue_de.poll();
                                    sender.recycleBitmap(bitmap);
                                }
                            }
                        }
                    }
                }else {
                    Log.e("没有获取到值","virH="+virH+","+cAreaDetector1.getOutArea()[1]+","+cAreaDetector1.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }

}
