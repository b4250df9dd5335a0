/*
 * Turns each screenshot in the shared output queue into card-sized crops for up to four screen
 * areas and hands steady crops to per-area queues. run polls outQueue. processFrame cuts the
 * configured region and builds a colour mask through a native HSV call. It then splits the mask
 * into the enabled areas, and extractRegions finds card-sized contours in each one. handleCut
 * compares every crop with the previous crop of the same area and queues it only after it has
 * stayed the same for a few frames. The queues are the same static instances that RecognizeThread
 * drains. applyConfig must run first, because every pixel size is scaled by scale, and run does
 * nothing but log while scale is 0.
 */
package com.ixtazo.mn.yhp.recognize;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardConfig;
import com.ixtazo.mn.yhp.card.layout.config.primary.CardLayoutBean;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Moments;
import org.opencv.imgproc.Imgproc;

/**
 * 截取出牌区域线程
 */
public class CropThread implements Runnable {
    /**
     * Input queue shared with the screenshot producer; the four queues below are outputs, the same
     * objects RecognizeThread reads from.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftCutQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightCutQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popCutQueue = BitmapQueues.popQueue;
    private static Queue<Bitmap> poprCutQueue = BitmapQueues.poprQueue;

    /**
     * Seven HSV bounds passed to the native mask call; filled by applyConfig and read at indices 0
     * to 6.
     */
    private int[] hsvRange;
    //指定区域坐标
    protected int[] cropRect = new int[4];

    private String threadName="截取出牌区域线程";
    private String serviceName="";//截取识别手牌的车机名字

    /**
     * Loop flag checked at the top of each pass of run; set it to true before starting the thread,
     * or run returns at once.
     */
    private boolean running = false;//设置是横竖屏
    private CopencvUtil cvUtil;//提取区域、截取出牌

    private ImageComparator bitmapHelper = new ImageComparator();
    private BitmapEdgeScanner imageCropper;

    private CardLayoutBean regionConfig = new CardLayoutBean();//方位识别参数管理

    /**
     * Multiplier that turns config units into pixels; 0 means applyConfig has not been called yet.
     */
    private double scale = 0;//压缩后截图宽比例
    private float blackLevel =0;//点数容忍像素
    private float leftMargin = 0;//左偏移
    private float topMargin = 0;//上偏移
    private float rightMargin = 0;//右偏移
    private float offsetX = 0;//点数偏移
    private float popSpacing = 0;
    private float minWidth = 0;
    private float widthRatio= 0;//识别区域宽
    private float heightRatio= 0;//识别区域宽高比
    /**
     * Height of the first card row in pixels, widthRatio * scale; for example, 40 * 1.5 gives 60.
     */
    private int cropHeight = 0;//截图高度
    /**
     * Extra depth below the first row in pixels, heightRatio * scale; it is used only when no
     * second row is found and it is above 1.
     */
    private int cropPad = 0;//截图高度
    private float splitRatio= 0;//纵向分离比率
    /**
     * A crop counts as unchanged only when its similarity to the stored crop is at least this
     * value.
     */
    private double similarityThreshold = 0.9999;
    /**
     * Colour handed to the edge search in cropSecondRow; the constructor replaces it for one
     * service name.
     */
    private int colorKey= 15131875;
    private int cropOffset = 0;//右侧裁掉的宽度
    /**
     * For each area there is a stored reference crop and a count of consecutive frames that
     * matched it; handleCut resets the count to 0 whenever the reference is replaced.
     */
    private Bitmap lastLeft = null;
    private int leftStable = 0;
    private Bitmap lastRight = null;
    private int rightStable = 0;

    private Bitmap lastPop = null;
    private int popStable = 0;
    private Bitmap lastPopr = null;
    private int poprStable = 0;

    private boolean dualSplit = false;
    /**
     * Rows trimmed from the top of each card box, in config units, scaled in extractRegions.
     */
    private int stripLength = 0;

    private int screenType = 0;

    /**
     * The context's simple class name picks the service-specific constants used later, and the
     * screen type comes from stored preferences.
     */
    public CropThread(Context context, Service service) {
        screenType=UpdatePrefs.getOpenBlack(   context);
        cvUtil = new CopencvUtil();
        serviceName=ServiceStopper2.getContextSimpleName(context);
        imageCropper = new BitmapEdgeScanner();
        if (serviceName.equals("Child_TtDdzService")) {
            colorKey= 15461355;
        }
    }
    /**
     * 功能：裁剪并处理出牌区域的图像
     *
     */
    private Bitmap cropSecondRow(Bitmap outBitmap,int commonWidth,int selectColor,Bitmap base,int cropLeft) {
        //1、先截取第一排区域
        Bitmap firstRow = imageCropper.cropRect(outBitmap,0,0,outBitmap.getWidth()-2, cropHeight);
        // Returns the top cropHeight rows, joined on the right either with a second row or with a
        // strip taken just below the first row. A null first crop is returned as null, so no queue
        // receives anything.
        if(firstRow!=null) {
            try{
                // Two rows are assumed only when the crop is taller than commonWidth and wider
                // than seven minimum card widths. For example, with popSpacing 60, scale 1 and
                // minWidth 20, the height must exceed 65 and the width must exceed 140.
                boolean outSecond= outBitmap.getHeight()>commonWidth&&outBitmap.getWidth()>minWidth*scale*7;
                if (outSecond) {//如果出现了2排，才做处理
                    //2、截取第二排区域
                    int left=imageCropper.findLeftEdge( base,selectColor,(int) (splitRatio*scale));
                    int right = imageCropper.findRightEdge(base, selectColor,(int) (splitRatio*scale));
                    // Service-specific overrides: some names force the left edge to 1; another
                    // takes the full first-row width and drops the right trim.
                    if(serviceName.contains("Child_Wl")||serviceName.contains("Child_JxqpPy")){
                        left=1;
                    }else if(serviceName.contains("Child_Wzcy")){
                        right=firstRow.getWidth();
                        left=1;
                        cropLeft=0;
                    }
                    System.out.println("第二排："+left+","+right+","+(int) (splitRatio*scale)+",imgw="+outBitmap.getWidth()+",ingh="+outBitmap.getHeight()+",h="+cropHeight);
                    // A negative left edge or a right edge of 0 means no usable edge, and the
                    // first row is returned alone.
                    if(left>=0&&right!=0) {
                        // A span no wider than one card width is not treated as a row.
                        if(right-left>(int)(minWidth*scale)) {
                            // Moves the right edge left by the trimmed width plus 2. If that would
                            // fall left of left, it only drops 2 px instead. Example: right 300
                            // and cropLeft 30 give 272; if left were 280, right becomes 298.
                            int newright = right-cropLeft + 2;
                            if(newright-left<0){
                                right = right - 2;
                            }else{
                                right = newright;
                            }
                            // A positive value means the bottom of the second band lies inside the
                            // crop.
                            int secondHeight = outBitmap.getHeight()-(cropHeight+(int) (splitRatio*scale));
                            if(right-left>0&&secondHeight>0) {
                                // The second row is joined to the right of the first, so the
                                // recognizer reads one strip.
                                Bitmap secondBitmap = imageCropper.cropRect(outBitmap, left, (int) (splitRatio * scale), right, cropHeight + (int) (splitRatio * scale));
                                //3、拼接第一、第二排图片
                                firstRow = bitmapHelper.concatHorizontal(firstRow, secondBitmap);
                                bitmapHelper.recycleBitmap(secondBitmap);
                            }
                        }
                    }
                }else if(cropPad>1){//没有出牌第2排
                    //截取第1排图片底部区域
                    Bitmap secondBitmap = imageCropper.cropRect(outBitmap,0, cropHeight-(int) (3*scale), outBitmap.getWidth(),cropHeight+cropPad);
                    //3、拼接第一、第二排图片
                    firstRow = bitmapHelper.concatHorizontal(firstRow, secondBitmap);
                    bitmapHelper.recycleBitmap(secondBitmap);
                }
            }catch (Exception e){
                // On any exception, whatever firstRow holds at that point is still returned.
                e.printStackTrace();
            }
        }
        return firstRow; // 返回处理后的图像
    }
    /**
     * 按指定区域截取掩膜和原图，再提取轮廓
     *
     * @param direction  方位
     * @param maskOpencv  掩膜图像
     * @param outrHsv   原图
     * @param vegX       起始x
     * @param vegY       起始y
     * @param vegWidth    截取宽度
     * @param vegHeight    截取高度
     */
    private void cropRegion(String direction, Mat maskOpencv, Mat outrHsv, int vegX, int vegY, int vegWidth, int vegHeight){
        int vegWidth3=vegWidth;
        // Clamps the width so the region ends one column before the mask's right edge. Example:
        // 1000 columns, x 800 and width 250 give 199.
        if (vegX + vegWidth >= maskOpencv.cols()) {
            vegWidth3 = maskOpencv.cols() - vegX - 1;
        }
        Rect rect = new Rect(vegX, vegY, vegWidth3, vegHeight);
        // Both are views that share pixels with the full mask and frame, so contours filled in
        // extractRegions mark the shared mask.
        Mat newMask = new Mat(maskOpencv, rect);
        Mat newGrb = new Mat(outrHsv, rect);
        //3、在掩膜上进行轮廓提取，并过滤无关轮廓区域
        extractRegions( newMask, newGrb,direction);
        newMask.release();
        newGrb.release();
    }
    /**
     * 处理当前流程的主循环处理逻辑。
     *
     */
    public void processFrame(Bitmap screenBitmap,float top,float bottom,
                             float left,float right,String direction) {
        try {
            long startTime=System.currentTimeMillis();
            Bitmap screenBitmap3;
            // With screen type 1, the screenshot is first narrowed horizontally using cropRect
            // before the ratio crop.
            if (screenType == 1 && (cropRect[0] > 0|| MyApp.valuesX[2] >0)) {
                screenBitmap3 = imageCropper.cropRectSafe(screenBitmap,cropRect[0],0,cropRect[3],screenBitmap.getHeight());
            }else{
                screenBitmap3=screenBitmap;
            }
            //1、范围截取
            Bitmap bigFrame = imageCropper.cropByRatioAlt(screenBitmap3, left, top, right,bottom);
            //2、转换为Opencv格式，提取颜色轮廓
            Mat outFrame = MatBitmapConverter.toMat(bigFrame);

            Mat maskOpencv=new Mat();
            // A mask is built only for the "out" direction. Any other direction leaves the mask
            // empty and falls into the reset branch below.
            if(direction.equals("out")) {
                if (serviceName.contains("Child_GgDdaWx_DdaService")) {
                    cvUtil.jniImageOutHsvCom(outFrame.getNativeObjAddr(), maskOpencv.getNativeObjAddr(), hsvRange[0],
                            hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1600);

                } else {
                    cvUtil.jniImageOutHsvCom(outFrame.getNativeObjAddr(), maskOpencv.getNativeObjAddr(), hsvRange[0],
                            hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6], 1600);
                }
            }
            // An empty mask resets all four streaks, so every area must rebuild its run of
            // matching frames.
            if(maskOpencv.cols()>0&&maskOpencv.rows()>0) {
                //图像尺寸（判断方位使用）
                int deviceW = outFrame.cols();
                int deviceH = outFrame.rows();
                //按各方位区域截取
                if (regionConfig.getPlayerArea()[0] == 1) {
                    int vegX = 0;
                    if (regionConfig.getPlayerArea()[1] > 0) {
                        vegX = (int) (deviceW / regionConfig.getPlayerArea()[1]);
                    }
                    int vegY = 0;
                    if (regionConfig.getPlayerArea()[2] > 0) {
                        vegY = (int) (deviceH / regionConfig.getPlayerArea()[2]);
                    }
                    int vegWidth = (int) (deviceW / regionConfig.getPlayerArea()[3]);
                    int vegHeight = deviceH - vegY;
                    if (regionConfig.getPlayerArea()[4] > 0) {
                        vegHeight = (int) (deviceH / regionConfig.getPlayerArea()[4]);
                    }
                    cropRegion("left", maskOpencv, outFrame, vegX, vegY, vegWidth, vegHeight);
                }
                // Card area is handled under the name "right".
                if (regionConfig.getCardArea()[0] == 1) {
                    int vegX = 0;
                    if (regionConfig.getCardArea()[1] > 0) {
                        vegX = (int) (deviceW / regionConfig.getCardArea()[1]);
                    }
                    int vegY = 0;
                    if (regionConfig.getCardArea()[2] > 0) {
                        vegY = (int) (deviceH / regionConfig.getCardArea()[2]);
                    }
                    int vegWidth = (int) (deviceW / regionConfig.getCardArea()[3]);
                    int vegHeight = deviceH - vegY;
                    if (regionConfig.getCardArea()[4] > 0) {
                        vegHeight = (int) (deviceH / regionConfig.getCardArea()[4]);
                    }
                    cropRegion("right", maskOpencv, outFrame, vegX, vegY, vegWidth, vegHeight);
                }
                // Hand area is handled under the name "pop".
                if (regionConfig.getHandArea()[0] == 1) {
                    int vegX = 0;
                    if (regionConfig.getHandArea()[1] > 0) {
                        vegX = (int) (deviceW / regionConfig.getHandArea()[1]);
                    }
                    int vegY = 0;
                    if (regionConfig.getHandArea()[2] > 0) {
                        vegY = (int) (deviceH / regionConfig.getHandArea()[2]);
                    }
                    int vegWidth = (int) (deviceW / regionConfig.getHandArea()[3]);
                    int vegHeight = deviceH - vegY;
                    if (regionConfig.getHandArea()[4] > 0) {
                        vegHeight = (int) (deviceH / regionConfig.getHandArea()[4]);
                    }
                    cropRegion("pop", maskOpencv, outFrame, vegX, vegY, vegWidth, vegHeight);
                }
                // Table area is handled under the name "popr".
                if (regionConfig.getTableArea()[0] == 1) {
                    int vegX = 0;
                    if (regionConfig.getTableArea()[1] > 0) {
                        vegX = (int) (deviceW / regionConfig.getTableArea()[1]);
                    }
                    int vegY = 0;
                    if (regionConfig.getTableArea()[2] > 0) {
                        vegY = (int) (deviceH / regionConfig.getTableArea()[2]);
                    }
                    int vegWidth = (int) (deviceW / regionConfig.getTableArea()[3]);
                    int vegHeight = deviceH - vegY;
                    if (regionConfig.getTableArea()[4] > 0) {
                        vegHeight = (int) (deviceH / regionConfig.getTableArea()[4]);
                    }
                    cropRegion("popr", maskOpencv, outFrame, vegX, vegY, vegWidth, vegHeight);
                }
            }else{
                leftStable = 0;
                rightStable = 0;
                popStable = 0;
                poprStable = 0;
            }
            // 回收 Bitmap 和 Mat
            bigFrame.recycle();
            outFrame.release();
            maskOpencv.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the config and caches its values converted to pixels; run stays idle until this sets
     * a nonzero scale.
     */
    public void applyConfig(CardConfig config){
        regionConfig.copyFrom(config);
        scale=regionConfig.getBmpInfo()[2];
        hsvRange=regionConfig.getOutArrHsv();
        blackLevel =regionConfig.getOutArea()[0];
        topMargin =regionConfig.getOutArea()[1];
        leftMargin =regionConfig.getOutArea()[2];
        rightMargin =regionConfig.getOutArea()[3];
        offsetX =regionConfig.getOutArea()[6];

        popSpacing =regionConfig.getTwoOutArea()[1];

        minWidth=regionConfig.getCardWidth();
        widthRatio=regionConfig.getCardHeight();
        heightRatio=regionConfig.getCardScale();
        // Example: card height 40 and scale 1.5 give a 60-px first row.
        cropHeight = (int) (widthRatio * scale);//截图高度
        cropPad = (int) (heightRatio * scale);//截图高度
        if(regionConfig.getPlayerInfo()[1]==1){
            dualSplit = true;
        }
        // Width trimmed from the right of each crop in handleCut, and also passed to
        // cropSecondRow.
        cropOffset =(int) (regionConfig.getCardInfo()[4]*scale);

        stripLength= regionConfig.getCardInfo()[5];
        splitRatio=regionConfig.getTwoOutArea()[2];
    }
    public void extractRegions( Mat maskOpencv,Mat outrHsv, String location){
        try{
            long startTime=System.currentTimeMillis();
            //2、提取轮廓
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // Only outer contours are found, with simple point approximation.
            Imgproc.findContours(maskOpencv, contours, hierarchy,  Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//只取外轮廓，简单逼近
            if(contours.size()>0){
                // count is one past the index of the current contour, so count - 1 addresses it in
                // contours.
                int count = 0;
                for (MatOfPoint contour : contours) {
                    count++;
                    Moments moments = Imgproc.moments(contour);
                    // Blobs with an area of 1300 px² or less are skipped; the centroid is used
                    // only in the log line.
                    if (moments.m00 > 1300) {
                        int cX = (int) (moments.m10 / moments.m00);
                        int cY = (int) (moments.m01 / moments.m00);
                        //获取图形的具体坐标，根据坐标 绘制图形
                        Rect bbox = Imgproc.boundingRect(contours.get(count - 1));
                        //保证识别牌的图像大小，排除边界附近错误图像
                        if (bbox.width > scale * 50 && bbox.height > scale * 65&& bbox.width < maskOpencv.cols()&& bbox.height <= maskOpencv.rows()) {
                            boolean cardRect=bbox.width > regionConfig.getOutArea()[4] * scale && bbox.height > regionConfig.getOutArea()[5] * scale;
                            boolean outIgnore=bbox.height < regionConfig.getOutArea()[7]* scale;
                            boolean popRect0=bbox.width > offsetX* scale&&bbox.height > popSpacing* scale;
                            //保证识别牌的图像大小，排除边界附近错误图像
                            if ((cardRect&&outIgnore)||popRect0) {
                                int heightScale = (int) (stripLength* scale);//上方偏移
                                int widthScale= (int) (1* scale);//左侧偏移
                                int newWidth1 = bbox.width-widthScale;
                                // Fills the accepted contour white in the mask; because the mask
                                // is a view, this also marks the shared full-frame mask.
                                Imgproc.drawContours(maskOpencv, contours, count - 1, new Scalar(255, 255, 255),  Imgproc.FILLED);// 重绘填充图像（覆盖已识别的区域）
                                // Example: box (100,50,200,300) with scale 2 and stripLength 10
                                // becomes (102,70,198,280).
                                Rect keepOutBox = new Rect(bbox.x+widthScale, bbox.y+heightScale, newWidth1, bbox.height-heightScale);//按偏移缩小区域
                                Mat secondRow = new Mat(outrHsv, keepOutBox);
                                handleCut(secondRow,location,new Mat(maskOpencv, keepOutBox));
                                secondRow.release();
                            } else {
                                Log.e(threadName, ",宽："+bbox.width + "，高：" +bbox.height+"，左上角（x="+bbox.x+",y="+bbox.y+"）；中心点（x="+cX+"，y="+cY+"），图片宽高："+ maskOpencv.cols()+","+maskOpencv.rows());
                            }
                        }
                    }
                }
            }
            outrHsv.release();
            hierarchy.release();
            maskOpencv.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 功能：处理并分析两帧图像，判断是否发生变化，若变化较小则裁剪特定区域并存入队列
     */
    public void handleCut(Mat keepOutArea, String location, Mat maskOpencv) {
        // 如果配置了输出裁剪宽度，则检查是否可以进行裁剪
        int cutWidth = cropOffset;
        if (cutWidth > 0) {
            // The trim is applied only if more than 10 columns remain. For example, 200 columns
            // with a 30-px trim leave 170.
            if (keepOutArea.cols() - cutWidth > 10) {
                Rect newRect = new Rect(0, 0, keepOutArea.cols() - cutWidth, keepOutArea.rows());
                keepOutArea = new Mat(keepOutArea, newRect);
            }
        }
        // 将当前帧转换为 Bitmap
        Bitmap current = MatBitmapConverter.toBitmapRgb565(keepOutArea);
        Bitmap currentMask = MatBitmapConverter.toBitmapRgb565(maskOpencv);
        // 验证图像大小是否足够
        double similarity=0;
        // Crops 10 px wide or narrower are skipped with no comparison and no queueing.
        if (current.getWidth() > 10) {
            // 获取上一帧 Bitmap 并进行相似度比较
            if(location.equals("left")) {
                // A match keeps the old reference and extends the streak. A mismatch makes this
                // crop the new reference and restarts the streak at 0. On the first crop,
                // similarity stays 0, so nothing is queued.
                if (lastLeft != null) {
                    similarity  = bitmapHelper.similarityExact(current, lastLeft);
                    if(!(similarity < similarityThreshold)){
                        leftStable++;
                    }else{
                        lastLeft=current;//记录当前操作，下次要使用；
                        leftStable = 0;
                    }
                }else{
                    lastLeft=current;//记录当前操作，下次要使用；
                    leftStable = 0;
                }
            }
            if(location.equals("right")) {
                if (lastRight != null) {
                    similarity  = bitmapHelper.similarityExact(current, lastRight);
                    if(!(similarity < similarityThreshold)){
                        rightStable++;
                    }else{
                        lastRight=current;//记录当前操作，下次要使用；
                        rightStable = 0;
                    }
                }else{
                    lastRight=current;//记录当前操作，下次要使用；
                    rightStable = 0;
                }
            }
            if(location.equals("pop")) {
                if (lastPop != null) {
                    similarity  = bitmapHelper.similarityExact(current, lastPop);
                    if(!(similarity < similarityThreshold)){
                        popStable++;
                    }else{
                        lastPop=current;//记录当前操作，下次要使用；
                        popStable = 0;
                    }
                }else{
                    lastPop=current;//记录当前操作，下次要使用；
                    popStable = 0;
                }
            }
            if(location.equals("popr")) {
                if (lastPopr != null) {
                    similarity  = bitmapHelper.similarityExact(current, lastPopr);
                    if(!(similarity < similarityThreshold)){
                        poprStable++;
                    }else{
                        lastPopr=current;//记录当前操作，下次要使用；
                        poprStable = 0;
                    }
                }else{
                    lastPopr=current;//记录当前操作，下次要使用；
                    poprStable = 0;
                }
            }
            // 如果当前帧与上一帧图像较为相似
            if (similarity >0.8) {
                // 在当前帧中裁剪特定区域并处理
                Bitmap cutBitmap = cropSecondRow(current,(int) ((popSpacing+5)* scale),colorKey,currentMask,cutWidth);
                if(cutBitmap!=null){
                    // 根据位置加入相应的输出队列
                    if (location.equals("left")) {
                        // Queued only while the streak is 2 to 9. A steady image is therefore sent
                        // on its 3rd through 10th consecutive matching frame, up to eight times.
                        if(leftStable<10&&leftStable>1) {
                            leftCutQueue.offer(cutBitmap);
                        }
                    } else if (location.equals("right")) {
                        if(rightStable<10&&rightStable>1) {
                            rightCutQueue.offer(cutBitmap);
                        }
                    } else if (location.equals("pop")) {
                        if(popStable<10&&popStable>1) {
                            popCutQueue.offer(cutBitmap);
                        }
                    } else if (location.equals("popr")) {
                        if(poprStable<10&&poprStable>1) {
                            poprCutQueue.offer(cutBitmap);
                        }
                    }
                }
            }
            currentMask.recycle();
        }
    }
    /**
     * Also controls run: false stops the loop on its next pass.
     */
    public void setRunning(boolean running) {
        this.running = running;
        Log.e(threadName,"isLandscape="+ running);
    }

    @Override
    public void run() {
        //设置线程名
        Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
        try {
            while (true) {
                if(!running){
                    break;
                }
                long startTime=System.currentTimeMillis();
                // The 39 ms pause caps the loop at about 25 passes per second.
                Thread.sleep(39);
                if(scale!=0) {
                    if (outQueue.size() > 0) {
                        // The size check is repeated inside the lock because the queue can change
                        // between the first check and taking the lock.
                        synchronized (outQueue) {
                            if (outQueue.size() > 0) {
                                //取出截屏图片源
                                Bitmap keepOutArea = outQueue.peek();
                                // Out-area values are used by position: index 1 is the top, index
                                // 3 the bottom, index 0 the left and index 2 the right.
                                processFrame(keepOutArea, topMargin, rightMargin, blackLevel,leftMargin,"out");
                                outQueue.poll();
                                bitmapHelper.recycleBitmap(keepOutArea);
                            }
                        }
                    }
                }else{
                    // Logs on every pass until applyConfig supplies a nonzero scale.
                    Log.e("没有获取到值","virH="+scale+","+regionConfig.getOutArea()[1]+","+regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            // Any exception that escapes a pass ends the loop for good.
            System.out.println("ReadThread："+e);
            e.printStackTrace();
        }
    }
}
