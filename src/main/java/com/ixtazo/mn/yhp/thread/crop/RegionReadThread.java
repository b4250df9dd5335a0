/*
 * Runs as a polling loop that takes captured frames from a shared queue, crops the played-card
 * area and filters it through a native HSV threshold, then searches up to three configured
 * sub-regions for card-sized outer contours. Each accepted contour's colour crop is compared with
 * the previous crop from the same region, and once it repeats, a second-row strip is appended and
 * the result is offered to the left, right or pop queue. setData must supply a layout first,
 * because run does no work while virH is zero, and setLandscape(true) must come before run or the
 * loop ends at once.
 */
package com.ixtazo.mn.yhp.thread.crop;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class RegionReadThread implements Runnable{
    /**
     * Static references to queues held in BitmapQueues; outQueue is the input read by run, and the
     * other three are filled by checkParent.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    private String logTag = "截取出牌区域线程";
    private String serviceName = "";//服务名<br>
    private boolean isLandscape= false;//是否横屏<br>
    private int [] outArrHsv;//Hsv查找值的区间<br>
    private ImageComparator comparator = new ImageComparator();
    private CardBean cardBean = new CardBean();
    /**
     * Stays zero until setData runs; while it is zero, run only logs instead of processing frames.
     */
    private double virH = 0;//虚拟屏比例，各尺寸乘以它换算成像素<br>
    private float startX = 0,regionWidth = 0, startY = 0,regionHeight = 0,horizontalWidthRatio=0,horizontalHeightRatio = 0;
    private float cardSuitWidth =  0;//出牌的一张牌高<br>
    private float extensionHeight = 0;//出牌区域延长的高<br>
    private float detectionPadding = 0;//判断第二排用的最小宽度<br>
    private int outCardHeight = 0,extensionMinHeight = 0;//出牌区域延长的高<br>
    /**
     * A similarity at or above this value counts as the same image as the previous crop for that
     * region.
     */
    private double rgbPercent = 0.9999;//检测图片相同时最起码要相同的程度<br>
    /**
     * Passed to mergeSecondRow as rgbKey for the edge search; the constructor swaps it for another
     * value for one service name.
     */
    private int secondKey = 15131875;//随服务不同的线颜色<br>
    private int outMoveCut = 0;//截掉出牌图右侧的像素宽度<br>
    /**
     * Each region keeps its last crop and a count of consecutive repeats, reset to 0 whenever the
     * crop changes.
     */
    private Bitmap lastLeftBimp = null;
    private int leftAgCount = 0;
    private Bitmap lastRightBimp = null;
    private int rightAgCount = 0;
    private Bitmap lastPopBimp = null;
    private int popAgCount = 0;
    private boolean secondLineCutSwitch = false;//追封二排的开关
    private int secondLineEndCut = 0;//轮廓截取时顶部去除的像素
    private float secondPointX = 0;//追封二排的取点
    private CopencvUtil opencvUtil = new CopencvUtil();
    private BitmapEdgeScanner bitmapCheck;
    private GameServiceBridge mContextService;

    public RegionReadThread(Context context,Service service){
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCheck = new BitmapEdgeScanner();
        mContextService = new GameServiceBridge(context,service);
        if(serviceName.equals("Child_TtDdzService")){
            secondKey = 15461355;
        }
    }

    /**
     * 拼接第二排
     * @param bitmap 出牌区域的图片<br>
     * @param lineHeight 确定第二排出现的线的高度，单位像素<br>
     * @param rgbKey 判断线的前一行通过判断一种颜色的连续来确定<br>
     * @param startBitmap 用于查找第二排左右边界的图片<br>
     * @param endHeight 裁剪结尾去除的像素<br>
     * @return 拼接后的图片，截取失败时为null<br>
     */
    private Bitmap mergeSecondRow(Bitmap bitmap, int lineHeight, int rgbKey,Bitmap startBitmap, int endHeight){
        // A second row is assumed when the crop is taller than lineHeight and wider than six card
        // widths; with detectionPadding 40 and virH 1.5 the width must exceed 360 px.
        boolean hasLine = bitmap.getHeight() > lineHeight && bitmap.getWidth() > detectionPadding*virH*6;//判断是否有第二排
        // The first row is the top outCardHeight pixels without the two rightmost columns; if that
        // crop fails, null goes back to the caller.
        Bitmap newBitmap = bitmapCheck.cropRect(bitmap,0,0,bitmap.getWidth()-2,outCardHeight);
        if(newBitmap==null){
            return newBitmap;
        }
        try {
            Bitmap eds;
            if(hasLine){
                // zf is both the row scanned in startBitmap for the second row's edges and the top
                // of the second-row crop.
                int zf = (int) (secondPointX * virH);
                int start;
                int end;
                // For this service name only the right edge is searched and the left edge is fixed
                // at column 1.
                if(serviceName.equals("Child_SrDdzService")){
                    end = bitmapCheck.findRightEdge(startBitmap,rgbKey,zf);
                    start = 1;
                } else {
                    start = bitmapCheck.findLeftEdge(startBitmap,rgbKey,zf);
                    end = bitmapCheck.findRightEdge(startBitmap,rgbKey,zf);
                }
                System.out.println("第二排：" + start + "," + end + "," + zf +",imgw="+bitmap.getWidth() +",ingh="+bitmap.getHeight());
                // The second row is used only when both edges were found and span more than one
                // card width; otherwise the first row is returned alone.
                if(start>=0&&end!=0&&end-start>(int) (detectionPadding*virH)){
                   // endHeight is outMoveCut from checkParent, so with end 300 and outMoveCut 20
                   // this gives 282.
                   int endWidth = end - endHeight + 2;
                    // Guards that the image extends below outCardHeight plus zf before cropping
                    // there.
                    int endHeights = bitmap.getHeight()-(outCardHeight+zf);
                    if(endWidth>0&&endHeights>0){
                        eds = bitmapCheck.cropRect(bitmap,start,zf,endWidth,outCardHeight + zf);
                        // The second row is joined to the right of the first row, so one row-wide
                        // image reaches the queue, and the strip is recycled right after.
                        newBitmap = comparator.concatHorizontal(newBitmap, eds);
                        mContextService.recycleBitmap(eds);
                    }
                }
            }else{
                // Without a second row, a strip starting 3 virH units above the first row's bottom
                // is appended; with outCardHeight 90 and virH 1.5, hh is 90 - 4 = 86.
                int hh = outCardHeight - (int) (virH * 3);
                eds = bitmapCheck.cropRect(bitmap,0,hh,bitmap.getWidth(),outCardHeight + extensionMinHeight);
                newBitmap = comparator.concatHorizontal(newBitmap,eds);
                mContextService.recycleBitmap(eds);
            }
        } catch (Exception ee){
            ee.printStackTrace();
        }
        return newBitmap;
    }

    /**
     * 根据图片切出左右底牌并进行颜色校验<br>
     * @param serviceNames 服务名，主要用于判断图片要输出到哪个队列<br>
     * @param hsv 原始hsv用于抓牌<br>
     * @param color 原始图片用于颜色判断<br>
     * @param x 图片切的宽度起点<br>
     * @param y 图片切的高度起点<br>
     * @param w 图片切的宽度<br>
     * @param h 图片切的高度<br>
     */
    private void setXY(String serviceNames, Mat hsv, Mat color,int x,int y,int w,int h){
        // Clamps the width so x + w stays inside the matrix; with 500 columns, x 300 and w 250, w
        // becomes 199.
        if(x+w>=hsv.cols()){
            w = hsv.cols() - x - 1;
        }
        Rect rect = new Rect(x,y,w,h);//切分线程传过来的区域
        // Both submats are views over the same rectangle of their parents, so the mask and colour
        // crops line up pixel for pixel.
        Mat mat1 = new Mat(hsv,rect);
        Mat mat2 = new Mat(color,rect);
        findContourZn(mat1,mat2,serviceNames);
        mat1.release();
        mat2.release();
    }

    /**
     * Crops the frame by layout ratios, thresholds it, and hands each enabled sub-region to setXY;
     * run passes startY, regionHeight, startX, regionWidth in that order.
     */
    public void readData(Bitmap startBitmap,float sy,float shy,float sx,float shx,String serviceName) {//hsv颜色过滤和找连通域
        long startTime = System.currentTimeMillis();
        Bitmap cutBitmap = bitmapCheck.cropByRatio(startBitmap,sx,sy,shy,shx);
        Mat mat = MatBitmapConverter.toMat(cutBitmap);//bitmap转Mat<br>
        Mat mat0 = new Mat();
        // Only the "out" mode fills mat0; for any other name mat0 stays empty and nothing below
        // runs.
        if(serviceName.equals("out")){
            opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), mat0.getNativeObjAddr(),outArrHsv[0], outArrHsv[1], outArrHsv[2], outArrHsv[3], outArrHsv[4], outArrHsv[5], outArrHsv[6]);
        }
        if((mat0.cols()>0&&mat0.rows()>0)){//如果过滤后有像素时进入判断
            int imgw = mat.cols();
            int imgh = mat.rows();
            // Each region array works the same way: [0] == 1 enables it; [1] and [2] divide the
            // size to give the x and y origin, with 0 meaning origin 0; [3] divides the width; [4]
            // divides the height, or when 0 or less the rest of the height below y is used. With
            // 600 columns, [1] = 2 and [3] = 3 give x 300 and width 200.
            if (cardBean.getTopRegion()[0] == 1) {//左家
                int xx = 0;
                int yx = 0;
                int xw;
                int wy = 0;
                if (cardBean.getTopRegion()[1] > 0) {
                    xx = (int) (imgw / cardBean.getTopRegion()[1]);
                }
                if (cardBean.getTopRegion()[2] > 0) {
                    yx = (int) (imgh / cardBean.getTopRegion()[2]);
                }
                xw = (int) (imgw / cardBean.getTopRegion()[3]);
                if (cardBean.getTopRegion()[4] > 0) {
                    wy = (int) (imgh / cardBean.getTopRegion()[4]);
                }else{
                    wy = imgh-yx;
                }
                setXY("left",mat0, mat,xx, yx, xw, wy);
            }
            // The bottom region's crops are routed to the right queue.
            if (cardBean.getBottomRegion()[0] == 1) {//右家
                int xx = 0;
                int yx = 0;
                int xw;
                int wy = 0;
                if (cardBean.getBottomRegion()[1] > 0) {
                    xx = (int) (imgw / cardBean.getBottomRegion()[1]);
                }
                if (cardBean.getBottomRegion()[2] > 0) {
                    yx = (int) (imgh / cardBean.getBottomRegion()[2]);
                }
                xw = (int) (imgw / cardBean.getBottomRegion()[3]);
                if (cardBean.getBottomRegion()[4] > 0) {
                    wy = (int) (imgh / cardBean.getBottomRegion()[4]);
                }else {
                    wy = imgh-yx;
                }
                setXY("right",mat0, mat,xx, yx, xw, wy);
            }
            // The left region's crops are routed to the pop queue.
            if (cardBean.getLeftRegion()[0] == 1) {//底牌
                int xx = 0;
                int yx = 0;
                int xw;
                int wy = 0;
                if (cardBean.getLeftRegion()[1] > 0) {
                    xx = (int) (imgw / cardBean.getLeftRegion()[1]);
                }
                if (cardBean.getLeftRegion()[2] > 0) {
                    yx = (int) (imgh / cardBean.getLeftRegion()[2]);
                }
                xw = (int) (imgw / cardBean.getLeftRegion()[3]);
                if (cardBean.getLeftRegion()[4] > 0) {
                    wy = (int) (imgh / cardBean.getLeftRegion()[4]);
                }else {
                    wy = imgh-yx;
                }
                setXY("pop",mat0, mat,xx, yx, xw, wy);
            }
        }
        // Only the crop and the two matrices made here are released; the input frame is recycled
        // by run.
        cutBitmap.recycle();
        mat.release();
        mat0.release();
    }

    /**
     * 读取布局配置参数<br>
     * @param app 布局配置<br>
     */
    public void setData(TableLayoutConfig app) {
        // Copies the layout into cardBean and caches derived values; outArea [0] to [3] are the
        // crop ratios, and [4], [5], [6] and [7] are size limits read in findContourZn.
        cardBean.copyFrom(app);
        virH = cardBean.getBmpInfo()[2];
        outArrHsv = cardBean.getOutArrHsv();
        startX = cardBean.getOutArea()[0];
        startY = cardBean.getOutArea()[1];
        regionWidth = cardBean.getOutArea()[2];
        regionHeight = cardBean.getOutArea()[3];
        horizontalWidthRatio = cardBean.getOutArea()[6];
        horizontalHeightRatio = cardBean.getTwoOutArea()[1];
        detectionPadding = cardBean.getCardWidth();
        cardSuitWidth =  cardBean.getCardHeight();
        extensionHeight = cardBean.getCardScale();
        // Card height in pixels; a height of 60 at virH 1.5 gives 90.
        outCardHeight = (int) (cardSuitWidth*virH);
        extensionMinHeight = (int) (extensionHeight*virH);
        if(cardBean.getPlayerInfo()[1]==1){
            secondLineCutSwitch = true;
        }
        // outMoveCut is already in pixels, while secondLineEndCut stays in layout units and is
        // scaled in findContourZn.
        outMoveCut = (int) (cardBean.getCardInfo()[4]*virH);
        secondLineEndCut = cardBean.getCardInfo()[5];
        secondPointX = cardBean.getTwoOutArea()[2];
    }

    public void checkParent(Mat mat,String which,Mat mask){
        // The right-side trim is skipped when it would leave 10 columns or fewer.
        if(outMoveCut>0) {
            if (mat.cols() - outMoveCut > 10) {
                Rect rect = new Rect(0, 0, mat.cols() - outMoveCut, mat.rows());
                mat = new Mat(mat, rect);
            }
        }
        Bitmap bp  = MatBitmapConverter.toBitmapRgb565(mat);
        Bitmap bm  = MatBitmapConverter.toBitmapRgb565(mask);
        double compareResult = 0;
        if(bp.getWidth()>10) {//防止宽度为1导致的  java.lang.ArrayIndexOutOfBoundsException: length=0; index=0无法截取错误
            // Height the crop must exceed before mergeSecondRow looks for a second row.
            int outh = (int) ((horizontalHeightRatio + 5) * virH);
            if (which.equals("left")) {
                // The first crop for a region, or any crop that differs from the last, becomes the
                // new reference and leaves compareResult at 0; a matching crop only raises the
                // repeat count.
                if (lastLeftBimp != null) {//判断当前的图片和上次的图片是否一样
                    compareResult = comparator.similarityExact(bp, lastLeftBimp);
                    if (compareResult < rgbPercent) {
                        lastLeftBimp = bp;
                        leftAgCount = 0;
                    } else {
                        leftAgCount++;
                    }
                } else {
                    lastLeftBimp = bp;
                    leftAgCount = 0;
                }
            } else if (which.equals("right")) {
                if (lastRightBimp != null) {//判断当前的图片和上次的图片是否一样
                    compareResult = comparator.similarityExact(bp, lastRightBimp);
                    if (compareResult < rgbPercent) {
                        lastRightBimp = bp;
                        rightAgCount = 0;
                    } else {
                        rightAgCount++;
                    }
                } else {
                    lastRightBimp = bp;
                    rightAgCount = 0;
                }
            } else if (which.equals("pop")) {
                if (lastPopBimp != null) {//判断当前的图片和上次的图片是否一样
                    compareResult = comparator.similarityExact(bp, lastPopBimp);
                    if (compareResult < rgbPercent) {
                        lastPopBimp = bp;
                        popAgCount = 0;
                    } else {
                        popAgCount++;
                    }
                } else {
                    lastPopBimp = bp;
                    popAgCount = 0;
                }
            }
            // A crop is queued only when it matched the previous one, so a new image must show up
            // in two consecutive reads; with the limit of 12, repeat counts 1 through 11 are
            // queued, which gives at most eleven entries for an unchanged crop.
            if (compareResult >= rgbPercent) {//一致
                // The binary mask, not the colour crop, is scanned for the second row's edges.
                bp = mergeSecondRow(bp, outh, secondKey,bm, outMoveCut);
                if (bp != null) {
                    if (which.equals("left")) {
                        if (leftAgCount < 12) {
                            leftQueue.offer(bp);
                        }
                    } else if (which.equals("right")) {
                        if (rightAgCount < 12) {
                            rightQueue.offer(bp);
                        }
                    } else if (which.equals("pop")) {
                        if (popAgCount < 12) {
                            popQueue.offer(bp);
                        }
                    }
                }
            }
            bm.recycle();
        }
    }

    /**
     * Finds outer contours in the binary region, keeps those whose area and bounding box fit card
     * sizes, and passes the matching colour and mask crops to checkParent under the given region
     * name.
     */
    public void findContourZn(Mat mat,Mat color,String which){
        try {
            long startTime = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // Only outer contours are returned, so holes inside a card are ignored.
            Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE);//查找整个图像的轮廓点
            if (contours.size() > 0) {
                int contoursLength = 0;
                for (MatOfPoint cc : contours) {
                    contoursLength++;
                    Moments contourMoments = Imgproc.moments(cc);//获取轮廓的属性信息
                    // m00 is the contour area; smaller blobs are skipped before any box is
                    // computed.
                    if(contourMoments.m00>1300) {

                        double ax = contourMoments.m01;
                        double ay = contourMoments.m00;
                        double ag = contourMoments.m10;
                        double ae = contourMoments.m00;
                        // contoursLength - 1 is the index of cc, so this is the box of the current
                        // contour.
                        Rect rect = Imgproc.boundingRect(contours.get(contoursLength - 1));// 获取矩形用于把出牌的牌给截取出来<br>
                        // Absolute size filter: more than 50 by 60 virH units, and strictly
                        // smaller than the region in both directions.
                        if (rect.width > virH * 50 && rect.height > virH * 60 && rect.width < mat.cols() && rect.height < mat.rows()) {//筛选出需要的宽高范围
                            boolean outCompare = false;
                            // The box is accepted if it fits the card-size bounds from the layout,
                            // or failing that, if it is a wide strip wider than columns /
                            // horizontalWidthRatio and taller than horizontalHeightRatio scaled;
                            // with 600 columns and a ratio of 3 that is over 200 px.
                            if (rect.width > cardBean.getOutArea()[4] * virH && rect.height > cardBean.getOutArea()[5] * virH && rect.height < cardBean.getOutArea()[7] * virH) {
                                outCompare = true;
                            }
                            if(!outCompare){
                                if (rect.width > mat.cols() / horizontalWidthRatio && rect.height > horizontalHeightRatio*virH){
                                    outCompare = true;
                                }
                            }

                            if (outCompare) {
                                int topInset = (int) (secondLineEndCut * virH);
                                int leftInset = (int) (virH * 1);
                                // One virH unit is trimmed off the left and secondLineEndCut
                                // scaled units off the top before cropping.
                                Rect rects = new Rect(rect.x + leftInset, rect.y + topInset, rect.width - leftInset, rect.height - topInset);
                                Mat colorCut = new Mat(color, rects);//切分原图<br>
                                // The colour crop goes in as the first argument and the binary
                                // crop as the third, so inside checkParent "mat" is colour and
                                // "mask" is binary.
                                checkParent(colorCut,which,new Mat(mat,rects));//切分二值化的灰度图
                                colorCut.release();
                            }
                        }
                    }
                }
            }
            // Releases the region matrices handed in by setXY.
            color.release();
            hierarchy.release();
            mat.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag that run checks on each pass; setting it to false lets the loop exit after its
     * current pass.
     */
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
        Log.e(logTag,"isLandscape="+isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_"+Thread.currentThread().getId());
        try {
            // The 39 ms sleep caps the loop at about 25 passes per second.
            while(isLandscape) {
                long startTime = System.currentTimeMillis();
                Thread.sleep(39);
                if(virH!=0) {
                    if (outQueue.size() > 0) {
                        // The size is checked again under the lock because another holder of the
                        // queue may have drained it; the frame is peeked, processed and only then
                        // polled, so it stays queued while it is read.
                        synchronized (outQueue) {//为了保持读取和存储安全
                            if (outQueue.size() > 0) {
                                Bitmap bitmapNay = outQueue.peek();
                                try {
                                    readData(bitmapNay, startY, regionHeight, startX, regionWidth, "out");//对图片进行初步的hsv筛选过滤
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                outQueue.poll();
                                mContextService.recycleBitmap(bitmapNay);
                            }
                        }
                    }
                }else{
                    Log.e("没有获取到值","virH="+virH+","+cardBean.getOutArea()[1]+","+cardBean.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
