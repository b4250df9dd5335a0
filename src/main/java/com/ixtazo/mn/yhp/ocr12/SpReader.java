/*
 * Runs a polling loop that crops regions out of shared screen bitmaps, turns each crop into an HSV
 * mask through native calls, and reads external contours from that mask to pick card strips or
 * update state flags. While isLandscape is true, run() takes one bitmap per pass from each of four
 * shared queues. It crops it with the ratio areas that updateRegions loaded into cardBean, and
 * passes it to processRegion with a tag; processContours then branches on that tag. Accepted
 * hand-card strips go to stillQueue after a stillness check, and accepted pop-up strips go to
 * spBitmapsQueue with a notify. isHavesp carries state between frames: its "Havesp" value watches
 * for a wide strip, and its "spcard" value crops it. Call updateRegions before relying on run(),
 * since nothing is processed while scale is 0.
 */
package com.ixtazo.mn.yhp.ocr12;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout2.CardBean;
import com.ixtazo.mn.yhp.card.layout2.CardLayoutConfig;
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
import org.opencv.imgproc.Moments;

/**
 * 截取手牌与王炸区域并对图像进行分隔
 */
public class SpReader implements Runnable{

    /**
     * Zero means the black-border scan may run; detectBlackBorder sets it after one scan and
     * clears it whenever FMapp is not ready, so the scan runs once per ready period.
     */
    protected int blackEdgeCount = 0; // 黑边检测计数
    private String logTag = "截取手牌与王炸区域线程";
    /**
     * Previous mask bitmap that trackFrameChange compares the next mask against.
     */
    private Bitmap oriBitmap =null;
    /**
     * Counts consecutive mask frames whose similarity reached stillCount; any lower similarity
     * resets it to 0.
     */
    private int stillTime = 0;
    private double stillCount=0.9999; //高于此值认为一样
    private String serviceName ="";
    private boolean isLandscape =false;
    private ImageComparator imageComparerUtils = new ImageComparator();

    /**
     * These queues are static and shared with other threads; every read in run() synchronizes on
     * the queue object itself.
     */
    private static Queue<Bitmap> cardQueue = BitmapQueues.spCardQueue;//单储手牌
    private static Queue<Bitmap> dipaiQuque= BitmapQueues.dipaiQueue; //抵牌
    private static Queue<Bitmap> mixedQueue= BitmapQueues.mixedQueue; //手牌与弹出合并后
    private static Queue<Bitmap> stillQueue= BitmapQueues.selfQueue; //手牌静帧
    private static Queue<Bitmap> spBitmapsQueue= BitmapQueues.spNbPopQueue; //王炸
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue; //弹出

    private CardBean cardBean = new CardBean();
    private int textMove = 0;
    /**
     * Tag used for the SP area of dipai and mixed frames: "Havesp" means watch for a wide strip,
     * "spcard" means crop and track it. processContours switches it.
     */
    private String isHavesp = "Havesp";

    private PlateDispatcher FMapp;
    private int tempSpcount = 0;
    /**
     * Stays 0 until updateRegions runs, and run() skips all queue work while it is 0.
     */
    private double scale =0;
    private boolean iswaiteSp = false;
    /**
     * Incremented for every dipai contour over the area filter, whether or not it fits the size
     * window.
     */
    private int jishu = 0;
    private String lastTemp="";
    private String currentTemp = "";
    private int minWidthSp = 0; //最小王炸宽度
    private int cardSize = 0;
    private int oriSpWidth =0;
    private int minXPop = 0;
    private int deWidthPop = 0;
    /**
     * Top and left insets, in pixels, for the popSp crop; the constructor changes them for some
     * services.
     */
    private int plusHd = 1;
    private int plusWd = 1;
    /**
     * 1 enables detectBlackBorder in processRegion; the value is read once from UpdatePrefs in the
     * constructor.
     */
    private int isOpen = 0;
    /**
     * Six thresholds passed in order to jniImageOutHsvCom for spcard masks and for popSp on the
     * Xymj service.
     */
    private int[] hsvRange = new int[6];
    /**
     * Set to 1 or 2 by a small popout contour (2 when it lies near the top); reset to 0 while
     * FMapp is not ready.
     */
    private int isCan = 0;
    /**
     * Width in pixels trimmed off the right of each dispatched crop; computed as scale times 30,
     * or 38 for the Kele service.
     */
    private int influWed =0;
    private CopencvUtil cu = new CopencvUtil();
    private BitmapEdgeScanner ds = new BitmapEdgeScanner();

    public SpReader(Context context, Service service) {
        FMapp = new PlateDispatcher(context,service);
        serviceName = ServiceStopper2.getContextSimpleName(context);
        isOpen = UpdatePrefs.getOpenBlack(context);

        // serviceName must be set before this branch and before updateHHSV, because both choose
        // values from it.
        if (serviceName.equals("Child_FhMkService")) {
            plusHd = 0;
            plusWd = 2;
        } else if (serviceName.contains("Child_Xkele_PyErService")) {
            plusWd= 0;
        }
        updateHHSV();

    }

    /**
     * 根据游戏类型，更新手牌HSV阈值
     */
    public void updateHHSV(){
        // The whole array is replaced rather than edited, so a reader always sees one complete set
        // of six values.
        if(serviceName.equals("Child_Xymj_PyErService")){
            // The six values are passed in order as hsvRange[0]..hsvRange[5] to jniImageOutHsvCom.
            int [] wl = new int[]{0,0,190,180,20,255};
            hsvRange = wl;
        }else{
            int[] wl1 = new int[]{0,0,170,180,30,255};
            hsvRange = wl1;
        }
    }

    /**
     * 按比例截取区域，并按标签做HSV分割
     */
    public void processRegion( Bitmap oriBitmap, float topTemp, float bottomTemp, float leftTemp, float rightTemp, String tag) {
        long t = System.currentTimeMillis();
        Bitmap bitmap = null;
        // "spcard", "popSp" and "Havesp" all contain "sp" and use cropByRatio; "dipai", "popout"
        // and "BOB" use cropByRatioAlt. The callers pass area[1], area[3], area[0] and area[2], so
        // each area array is ordered left, top, right, bottom.
        if(tag.contains("sp")){ //王炸
            bitmap=ds.cropByRatio(oriBitmap,leftTemp,topTemp,rightTemp,bottomTemp);
        }else{
            bitmap=ds.cropByRatioAlt(oriBitmap,leftTemp,topTemp,rightTemp,bottomTemp);
        }

        Mat mat = MatBitmapConverter.toMat(bitmap);
        // Only tags containing "sp" are actually scanned inside detectBlackBorder.
        if(isOpen==1) detectBlackBorder(mat,tag);

        Mat maskMat = new Mat();
        // The tag picks the native mask call. BOB, popout and dipai use the two-argument
        // jniImageHsvSp, and Havesp uses mode 2. spcard uses the hsvRange thresholds, and popSp
        // depends on the service. Any other tag leaves maskMat empty.
        if(tag.equals("BOB")){
            cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr());
        }else if(!tag.equals("spcard")){
            if(tag.equals("popSp")) {
                if(serviceName.equals("Child_Xymj_PyErService")){
                    cu.jniImageOutHsvCom(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],1,20000);
                }else if(serviceName.equals("Child_Xkele_PyErService")){
                    cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),1);
                }else{
                    cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),2);
                }
            }else if(tag.equals("popout")){
                cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr());
            }else if(!tag.equals("Havesp")){
                if(tag.equals("dipai")) cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr());
            }else{
                cu.jniImageHsvSp(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),2);
            }
        }else{
            cu.jniImageOutHsvCom(mat.getNativeObjAddr(),maskMat.getNativeObjAddr(),hsvRange[0],hsvRange[1],hsvRange[2],hsvRange[3],hsvRange[4],hsvRange[5],1,20000);
        }

        // An empty mask (unknown tag or no native output) skips contour analysis, so the frame
        // only gets cropped and freed.
        if(maskMat.cols() >0 && maskMat.rows() > 0){
            processContours(maskMat,bitmap,tag);
        }
        bitmap.recycle();
        mat.release();
    }

    /** 多线程循环读取手牌，判定原始图片与之前图片差别 */
    public void trackFrameChange(Bitmap newCard, Bitmap oldCard) {
        try {
            double similarity =0.00;
            // oldCard is the mask bitmap from dispatchRegion, so stillness is judged on masks
            // while newCard is the colour strip that gets queued.
            if(oldCard!=null){
                // On the first frame there is nothing to compare, so similarity stays 0.00 and the
                // frame is never queued.
                if(oriBitmap==null) {
                    oriBitmap = oldCard;
                    stillTime=0;
                }else{
                    similarity = imageComparerUtils.similarityExact(oldCard, oriBitmap);
                    oriBitmap =oldCard;
                    if(similarity < stillCount){
                        stillTime=0;
                    }else{
                        stillTime++;
                    }
                }

                // Queueing uses a looser 0.9 threshold than stillCount. For example, similarity
                // 0.95 resets stillTime to 0, but the frame is still queued because 0 lies in the
                // default window of -1 to 10.
                if(similarity > 0.9) {
                    int loop1 = -1;
                    int loop2 = 10;
                    // The Cnmj service, once FMapp is ready, queues only frames with stillTime 4
                    // to 14 instead of 0 to 9.
                    if (serviceName.contains("Child_Cnmj_PyErService")) {
                        if (FMapp.isReady()) {
                            loop1 = 3;
                            loop2 = 15;
                        }
                    }
                    // 连续静止帧数在区间内时放入静帧队列
                    if ((stillTime > loop1 && stillTime < loop2) && newCard.getWidth() > minWidthSp - 50) {
                        String temp = "";
                        // Bounds the still queue: once it holds more than 20 bitmaps it is
                        // emptied, and this frame is dropped rather than added.
                        if (stillQueue.size() > 20) {
                            stillQueue.clear();
                            temp = "已清除," + stillTime;
                        } else {
                            stillQueue.offer(newCard);
                            temp = "已添加," + stillTime;
                        }
                        Log.e("",temp);
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 更新截取区域
     */
    public void updateRegions(CardLayoutConfig cardLayoutConfig) {
        // All region thresholds below come from the config just loaded; scale is the multiplier
        // applied to every pixel constant in processContours.
        cardBean.loadConfig(cardLayoutConfig);
        double scaleTemp = cardBean.getBmpInfo()[2]; //缩放比例
        scale = scaleTemp;
        minWidthSp = (int)cardBean.getSpArea()[4];
        cardSize = (int)cardBean.getSpArea()[6];
        // The pop-up values are only refreshed when playerInfo[2] is 1; otherwise the previous
        // minXPop and deWidthPop remain.
        if(cardBean.getPlayerInfo()[2]==1){
            minXPop = (int)cardBean.getPopArea()[4];
            deWidthPop =(int)cardBean.getPopArea()[6];
        }
        double baseWidth = 30;
        if(serviceName.contains("Child_Kele_PyErService")) baseWidth = 38;
        // For example, scale 1.5 gives influWed 45, or 57 for Kele.
        influWed = (int)(scale * baseWidth);
        MyApp.scale = scale;
        Log.e("virH",""+scaleTemp);
    }

    /**将bitmap转为mat并查找轮廓，
     * 同时判定是否王炸与抵牌，判定弹出象征
     * **/
    public void processContours(  Mat maskMat,Bitmap bitmap, String tag) {
        try {
            // While FMapp is not ready, the per-frame state is cleared so SP detection starts
            // fresh when it becomes ready again.
            if(!FMapp.isReady()) { //若未就绪，重置参数
                tempSpcount = 0; iswaiteSp = false; stillTime = 0; isCan = 0;
            }
            long ty = System.currentTimeMillis();
            Mat bitmapMat = new Mat();
            Utils.bitmapToMat(bitmap,bitmapMat); //bitmap转mat
            int lh = 0; //轮廓序号

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // RETR_EXTERNAL keeps only outer contours. lh follows the loop position, so
            // contours.get(lh-1) is the same contour as matOfPoint.
            Imgproc.findContours(maskMat, contours, hierarchy,Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);
            if(contours.size() >0){

                for (MatOfPoint matOfPoint:contours){
                    lh++;
                    Moments contourMoments = Imgproc.moments(matOfPoint);
                    // m00 is the contour area; contours of 300 or less are ignored for every tag.
                    if(contourMoments.m00 > 300){
                        Rect rect = Imgproc.boundingRect(contours.get(lh-1));
                        if(tag.equals("BOB")){
                            if(contourMoments.m00 >1380){
                                if(rect.width > scale * 60 && rect.height > scale *40){
                                    String ischaiP = "";
                                    // The side is chosen by where the box starts. For example,
                                    // with a 400-pixel-wide mask, a box at x=250 is reported as
                                    // "right".
                                    if (rect.x > maskMat.cols()/2) {
                                        ischaiP="right";
                                    }else{
                                        ischaiP="left";
                                    }
                                    FMapp.ignoreResult(ischaiP, "EE");
                                }
                            }
                        }else if(tag.equals("spcard")){
                            // A hand strip must be larger than 2000 in area and wider than half
                            // the mask before any size check applies.
                            if(contourMoments.m00 > 2000 && rect.width > maskMat.cols()/2){
                                if(rect.width > minWidthSp * scale && rect.width <= maskMat.cols() && rect.height >50* scale&& rect.height <= maskMat.rows()) {
                                    // textMove is never changed in this class, so the top offset
                                    // is 0 here.
                                    int textTopMove = (int)(textMove * scale);
                                    // The inset is the integer part of scale*2, doubled; for
                                    // example, scale 1.5 gives 6 pixels per side, and Xkele uses a
                                    // fixed 1.
                                    int addM = (int)(scale * 2) * 2;
                                    if(serviceName.contains("Child_Xkele_PyErService")){
                                        addM = 1;
                                    }
                                    Rect rect0 = null;
                                    // When cardSize is known, the crop height is fixed at
                                    // cardSize*scale and the width loses addM on both sides.
                                    // Otherwise it keeps the contour height and loses addM only
                                    // once.
                                    if(cardSize != 0){
                                        rect0 = new Rect(rect.x + addM, rect.y + textTopMove, rect.width - 2*addM , (int)(cardSize * scale));
                                    }else{
                                        rect0 = new Rect(rect.x +addM, rect.y + textTopMove, rect.width - addM, rect.height - textTopMove);
                                    }
                                    Mat subMat = new Mat(bitmapMat, rect0)  ;
                                    Mat maskSuB = new Mat(maskMat, rect0);
                                    dispatchRegion(subMat,maskSuB,tag);
                                }else {
                                    // A strip that fails the size window sends the next SP-area
                                    // frames back to the "Havesp" watching mode.
                                    isHavesp = "Havesp";
                                }
                                if(tempSpcount == 0 && FMapp.isReady() == true){
                                    isHavesp = "Havesp";
                                }

                            }
                            // Records the last seen strip width so the Havesp branch can detect
                            // growth against it.
                            oriSpWidth = rect.width;
                        }else if(tag.equals("Havesp")){ //检测是否有王炸
                            // Only strips wider than 200*scale count as a possible SP row.
                            if(rect.width > scale* 200 ){
                                tempSpcount++;
                                if(FMapp.isReady() ){
                                    // The wait is armed only when the strip grew by more than
                                    // 20*scale since the last frame. For example, at scale 1,
                                    // width 530 after 500 arms it, and if minWidthSp is 520 the
                                    // tag switches to "spcard" in the same pass.
                                    if(rect.width > oriSpWidth + scale * 20) {
                                        iswaiteSp = true;
                                    }
                                    if(iswaiteSp && rect.width > minWidthSp*scale){
                                        isHavesp = "spcard";
                                        iswaiteSp = false;
                                    }

                                }else{
                                    isHavesp = "spcard";
                                    iswaiteSp = false;
                                }
                                oriSpWidth = rect.width;
                            }
                        }else if(!tag.equals("dipai")){
                            if(tag.equals("popSp") ){
                                // A pop-up strip must pass both popArea[4] and minXPop*scale in
                                // width, fit inside the mask, and be taller than 40*scale.
                                if(rect.width > cardBean.getPopArea()[4] && rect.width > minXPop * scale  && rect.width <= maskMat.cols()&& rect.height >40* scale && rect.height <= maskMat.rows()){
                                    int ty1 = plusHd;
                                    int tx1 = plusWd;
                                    int dh = (int)(deWidthPop * scale);
                                        // Tall pop-up strips on Xymj and Xkele get a fixed crop
                                        // height instead of deWidthPop*scale; Xkele also moves the
                                        // top down 14 pixels when the strip starts within 5 pixels
                                        // of the edge.
                                        if(serviceName.contains("Child_Xymj_PyErService")){
                                            if(rect.height>scale* 130) dh = (int)(47* scale);
                                        }else if(serviceName.contains("Child_Xkele_PyErService")){
                                            if(rect.height>scale* 120){
                                                dh = (int)(50* scale);
                                                if(rect.y<5){
                                                    ty1 = 14;
                                                }
                                            }
                                        }

                                    Rect rect1 = null;
                                    // With deWidthPop 0, the crop keeps the contour's height minus
                                    // the top inset and is shifted right by tx1. Otherwise x is
                                    // unchanged and the height is dh.
                                    if(deWidthPop==0){
                                        rect1 = new Rect(rect.x + tx1, rect.y + ty1, rect.width - tx1, rect.height - ty1);
                                    }else{
                                        rect1 = new Rect(rect.x, rect.y + ty1, rect.width - tx1, dh);
                                    }

                                    Mat subMat = new Mat(bitmapMat, rect1);
                                    // The colour crop is passed as both image and mask, because
                                    // popSp only uses the image in dispatchRegion.
                                    dispatchRegion(subMat,subMat,tag);
                                }
                            }else if(tag.equals("popout")){
                                // Only a small marker of 15 to 45 by 30 to 50 (times scale) sets
                                // isCan; its vertical position picks the value.
                                if(rect.width > scale*15 && rect.height > 30* scale&&rect.width < scale*45 && rect.height < 50 * scale){
                                    if(rect.y < scale* 30){
                                        isCan = 2;
                                    }else{
                                        isCan = 1;
                                    }
                                }
                            }
                        }else{
                            // A dipai contour of at least 25 by 34 (times scale) that fits inside
                            // the mask makes FMapp enable landscape.
                            if(rect.width >= (scale * 25) && rect.width < maskMat.cols() && rect.height >= (34 * scale) && rect.height <= maskMat.rows()){
                                jishu++;
                                FMapp.enableLandscape();
                            }else{
                                jishu++;
                            }
                        }
                    }

                }
                if(tag.equals("Havesp") || tag.equals("spcard")){
                    if(tag.equals("Havesp") && lh == 0){
                        oriSpWidth = 0;
                    }
                    // The status string is rebuilt each SP pass, and lastTemp is replaced only
                    // when it changes.
                    currentTemp = "Check_SP：,Ishavesp=" + isHavesp + "，SP_STA=" + FMapp.isReady();
                    if(!currentTemp.equals(lastTemp)){
                        lastTemp = currentTemp;
                    }
                }
            }
            // The native mask and converted mats are freed here for every tag that reached contour
            // analysis.
            bitmapMat.release();
            hierarchy.release();
            maskMat.release();
            FMapp.recycleBitmap(bitmap);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //检测黑边
    public void detectBlackBorder(Mat mat,String tag){
        if(FMapp.isReady()){
            if(tag.contains("sp")){
                // One scan per ready period; the four-slot result is published through
                // MyApp.valuesX for other readers.
                if (blackEdgeCount == 0) {
                    // The native call fills blackEdges as x, width x, x1, width x1, and it is then
                    // published to MyApp.valuesX.
                    int[] blackEdges = new int[]{0, 0, 0, 0}; //x,宽度x,x1,宽度x1
                    Mat maskHSV = new Mat();
                    cu.jniImageBlack(mat.getNativeObjAddr(),maskHSV.getNativeObjAddr(),blackEdges);
                    Log.e("黑边检测", "x=" + blackEdges[0] + ",w=" + blackEdges[1] + ",x1=" + blackEdges[2] + ",w1=" + blackEdges[3]+"图c="+mat.cols()+",图r="+mat.rows());
                    MyApp.valuesX = blackEdges;
                    blackEdgeCount++;
                }
            }
        }else{
            blackEdgeCount=0;
        }
    }

    /**
     * 图像分类处理
     */
    public void dispatchRegion(Mat subMat, Mat maskSuB, String tag) {
        // The right edge is trimmed by influWed, or by 12 fewer pixels for popSp. For example,
        // with influWed 45, spcard crops lose 45 columns and popSp crops lose 33. The mask is not
        // trimmed.
        if(influWed>0){
            int infludp =0;
            if(tag.equals("popSp")){
                infludp = 12;
            }
            Rect a0 = new Rect(0,0,subMat.cols()-(influWed - infludp),subMat.rows());
            subMat=new Mat(subMat,a0);
        }
        Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(subMat);
        Bitmap maskBitmap = MatBitmapConverter.toBitmapRgb565(maskSuB);
        // Strips narrower than 550*scale are dropped without being queued or compared.
        if(bitmap.getWidth() > scale * 550 ){
            if(bitmap!=null){
                    if(tag.equals("spcard")){
                        // The colour strip is the bitmap that may be queued, while its mask drives
                        // the stillness comparison.
                        trackFrameChange(bitmap,maskBitmap);
                    }else if(tag.equals("popSp")){
                        spBitmapsQueue.offer(bitmap);
                        // Notifying on the queue's own monitor wakes a consumer that waits on
                        // spBitmapsQueue.
                        synchronized(spBitmapsQueue) {
                            spBitmapsQueue.notify();
                        }
                    }
            }
        }
    }

    /**
     * 设置横屏状态，同时控制读取循环是否继续
     */
    public void setLandscape(boolean isLandscape) {
        // run() checks this flag on every pass, so setting it to false ends the loop after the
        // current pass. It must be true before run() starts, or the loop exits at once.
        this.isLandscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // The thread id is added to the name so several reader threads can be told apart.
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
         while (isLandscape) {
                try {
                    long t = System.currentTimeMillis();
                    // Pauses 38 ms per pass, and each pass handles at most one bitmap from each
                    // queue.
                    Thread.sleep(38);
                    if (scale !=0){
                        if (cardQueue.size()>0) {
                            // The size is checked again under the lock, because another thread may
                            // have drained the queue between the first check and taking the lock.
                            synchronized(cardQueue){
                                if (cardQueue.size()>0) {
                                    Bitmap bb1 = cardQueue.peek();
                                    if(bb1!=null){
                                        try {
                                            processRegion(bb1,cardBean.getSpArea()[1],cardBean.getSpArea()[3],cardBean.getSpArea()[0],cardBean.getSpArea()[2],"spcard");
                                        } finally {
                                            cardQueue.poll();
                                            FMapp.recycleBitmap(bb1);
                                        }
                                    }
                                }
                            }
                        }
                        if (popQueue.size()>0) {
                            synchronized(popQueue){
                                if (popQueue.size()>0) {
                                    Bitmap bb1 = popQueue.peek();
                                    try {
                                         processRegion(bb1,cardBean.getPopArea()[1],cardBean.getPopArea()[3],cardBean.getPopArea()[0],cardBean.getPopArea()[2],"popSp");
                                    } finally {
                                        popQueue.poll();
                                        FMapp.recycleBitmap(bb1);
                                    }
                                }
                            }
                        }

                        if (dipaiQuque.size()>0) {
                            synchronized(dipaiQuque){
                                if (dipaiQuque.size()>0) {
                                    Bitmap bb1 = dipaiQuque.peek();
                                    try {
                                        // Each dipai frame is processed twice: first the dipai
                                        // area, then the SP area with whatever mode isHavesp
                                        // currently holds.
                                        processRegion(bb1,cardBean.getDpArea()[1],cardBean.getDpArea()[3],cardBean.getDpArea()[0],cardBean.getDpArea()[2],"dipai");
                                        processRegion(bb1,cardBean.getSpArea()[1],cardBean.getSpArea()[3],cardBean.getSpArea()[0],cardBean.getSpArea()[2],isHavesp);
                                    } finally {
                                        dipaiQuque.poll();
                                        FMapp.recycleBitmap(bb1);
                                    }
                                }
                            }
                        }
                        if (mixedQueue.size()>0) {
                            synchronized(mixedQueue){
                                if (mixedQueue.size()>0) {
                                    Bitmap bb1 = mixedQueue.peek();
                                    try {
                                        // Mixed frames only get the SP-area pass, in the current
                                        // isHavesp mode.
                                        processRegion(bb1,cardBean.getSpArea()[1],cardBean.getSpArea()[3],cardBean.getSpArea()[0],cardBean.getSpArea()[2],isHavesp);
                                    } finally {
                                        mixedQueue.poll();
                                        FMapp.recycleBitmap(bb1);
                                    }
                                }
                            }
                        }
                    }else{
                        // Reached when updateRegions has not yet set a non-zero scale.
                        Log.e("没有获取到值","virH="+ scale +","+cardBean.getOutArea()[1]+","+cardBean.getServiceName());
                    }

                } catch (Exception e) {
                    // Any failure in one pass is logged and the loop continues with the next pass.
                    System.out.println("ReadThread：" + e);
                    e.printStackTrace();
                }

        }
    }

}
