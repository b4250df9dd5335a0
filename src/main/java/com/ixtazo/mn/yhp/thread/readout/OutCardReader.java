/*
 * Runs a background loop that takes screen frames from a shared queue and crops out the region
 * where played cards appear. It masks that region with a native HSV routine and sends each large
 * card-shaped contour to a left, right or middle ("pop") output queue. Before run, setDetectParams
 * must supply the scaled geometry and setLandscape(true) must be called, because the loop only
 * runs while that flag is set. For each frame, processBitmap crops and masks, detectOutCards
 * filters contours by game-specific size limits, handleSide compares each side with its previous
 * crop, and cutCardArea joins a two-row card layout into one strip. The game name taken from the
 * context selects the insets, crop width and size limits.
 */
package com.ixtazo.mn.yhp.thread.readout;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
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

public class OutCardReader implements Runnable {

    /**
     * Input frames; run peeks at the head, processes it and only then polls it, all while holding
     * this queue's lock.
     */
    private static Queue<Bitmap> pendingBitmaps = BitmapQueues.outFrameQueue;
    /**
     * Output queues that receive one joined card strip per accepted contour, keyed by the side
     * chosen in detectOutCards.
     */
    private static Queue<Bitmap> rightBitmaps = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popBitmaps = BitmapQueues.popQueue;
    private static Queue<Bitmap> leftBitmaps = BitmapQueues.leftQueue;

    private String tag = "跑得快出牌区域线程";
    private boolean isLandscape = false;
    /**
     * Scale factor for nearly every pixel threshold here: a reference count times this value, e.g.
     * 50 * 1.5 = 75 pixels.
     */
    private double virtualHeight = 0;
    private float marginLeft = 0;
    private float marginTop = 0;
    private float sampleTop = 0;
    private float sampleLeft = 0;
    private float offsetY = 0;
    private float readY = 0;
    private float readX = 0;
    private float widthRatio = 0;
    private float minWidthRatio = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    private float gapHeight = 0;
    /**
     * Seven HSV bounds passed unchanged to the native masking call for the "out" key.
     */
    private int[] hsvRange = new int[7];

    /**
     * Replaced by the shared MyApp.valuesX array in setLandscape; processBitmap reads indexes 0
     * and 3 when screenType is 1.
     */
    protected int[] blackArea = new int[4];

    /**
     * A similarity at or above this counts as an unchanged side and raises its stable count;
     * anything lower resets the count to zero.
     */
    private double sameThreshold = 0.9999;
    /**
     * Background colour value given to the edge finders in cutCardArea; the constructor overrides
     * it for one game.
     */
    private int blankColor = 15131875;
    /**
     * Number of columns handleSide trims from the right of a side crop; 0 turns trimming off.
     */
    private int cropWidth = 0;
    private String gameName = "";

    /**
     * Reference units trimmed from the left (insetX) and top (insetY) of each accepted contour
     * before it is cut out.
     */
    private int insetX = 1;
    private int insetY = 0;

    /**
     * Previous crop for each side and the number of consecutive frames that matched it at
     * sameThreshold or above.
     */
    private Bitmap lastLeft = null;
    private int    leftStableCount = 0;
    private Bitmap lastRight = null;
    private int    rightStableCount = 0;
    private Bitmap lastPop = null;
    private int    popStableCount = 0;
    /**
     * When true, contours in the middle band of the area are routed to the "pop" queue instead of
     * being dropped.
     */
    private boolean isErDdz = false;
    private CopencvUtil cvUtil;
    private ImageComparator imageUtil;
    private BitmapEdgeScanner bitmapCropper;
    private GameServiceBridge bitmapPool;

    private int screenType=0;

    public OutCardReader(Context context, Service service) {
        screenType = UpdatePrefs.getOpenBlack(context);
        cvUtil = new CopencvUtil();
        imageUtil = new ImageComparator();
        gameName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();
        bitmapPool = new GameServiceBridge(context, service);

        // Branches are tested in order, so exact names win over the later contains() prefixes;
        // names that match none get insetY 3 and keep insetX 1.
        if (gameName.equals("ChildWxhlDdzService") || gameName.equals("Child_TyDdzService")) {
            insetY = 2;
        } else if (
                gameName.equals("Child_HnPdkService") ||
                        gameName.equals("Child_DlPdkService") ||
                        gameName.equals("Child_TtDdzService") ||
                        gameName.equals("Child_WxTtDdzService") ||
                        gameName.equals("Child_WlDdzService") ||
                        gameName.equals("Child_WlPdkService") ||
                        gameName.equals("Child_WxJjDdzService")){
            insetY = 1;
        } else if (gameName.equals("Child_TcyPdkService") || gameName.equals("Child_TcyDdzService")) {
            insetY = 0;
            insetX=2;
        }else if(gameName.contains("Child_Gg")){
            insetY = 1;
            insetX=2;
        } else if (gameName.contains("Child_Xl")) {
            insetY = 2;
            insetX=1;
        } else if (gameName.contains("Child_Dtmj")) {
            insetY = 2;
            insetX=2;
        } else if (gameName.contains("Child_QsPdk")) {
            insetY = 1;
            insetX=2;
        } else {
            insetY = 3;
        }

        // These three games also use the centre band, see the routing in detectOutCards.
        if (gameName.equals("ChildErDdzService") || gameName.equals("Child_XlErDdzService") || gameName.equals("Child_JxqpErDdzService")) {
            isErDdz = true;
        }

        if(gameName.equals("Child_TtDdzService")){
            blankColor = 15461355;
        }
    }

    /**
     * Returns the top row of a side crop and, when the crop is tall and wide enough to hold a
     * second row, appends that row to its right, so a two-row layout becomes one horizontal strip.
     */
    private Bitmap cutCardArea(Bitmap bitmapRgb, int canRead1, int blankColor, Bitmap bitmapHsv, int sca_w) {
        int readHTop = (int) (cardHeight * virtualHeight);
        int y_line;
        int left_x;
        int right_x;
        Bitmap tempArea;
        // Top strip of cardHeight scaled rows, which is returned as is whenever the second-row
        // test fails.
        Bitmap allArea = this.bitmapCropper.cropRect(bitmapRgb, 0, 0, bitmapRgb.getWidth() - 2, readHTop);

        // The height must exceed canRead1, and the width must exceed one card (two named games) or
        // six cards (all others); e.g. with cardWidth 40 and virtualHeight 1, a non-Pdk crop needs
        // more than 240 columns.
        if (allArea != null && ((gameName.equals("ChildPdkErService") || gameName.equals("Child_GgPdkService")) ? (bitmapRgb.getHeight() > canRead1 && bitmapRgb.getWidth() >(cardWidth) * virtualHeight) : (bitmapRgb.getHeight() > canRead1 && bitmapRgb.getWidth() >(cardWidth * virtualHeight) * 6))) {
            // Row at which the second row is searched and from which it is cropped.
            y_line = (int) (gapHeight * virtualHeight);
            if(gameName.contains("Child_Xl")){
                int sy = (int)(virtualHeight*130);
                Bitmap tempXl = this.bitmapCropper.cropRect(bitmapHsv, 0, sy, bitmapHsv.getWidth() - 2, bitmapHsv.getHeight());
                // Returns {x, width} of the span; {0, 0} when no contour qualifies, which then
                // fails the right_x != 0 test below.
                int[]xwArr = findCardSpan(tempXl);
                left_x = xwArr[0];
                right_x = xwArr[0] + xwArr[1];
                tempXl.recycle();
            }else{
                // Edges are searched on the HSV crop along row y_line, against blankColor.
                left_x = this.bitmapCropper.findLeftEdge(bitmapHsv, blankColor, y_line);
                right_x = this.bitmapCropper.findRightEdge(bitmapHsv, blankColor, y_line);
            }
            // The second row is used only if both edges were found and the span is wider than one
            // scaled card.
            if (left_x >= 0 && right_x != 0 && (right_x - left_x) > (int) (cardWidth * virtualHeight)) {
                // Candidate right edge: right_x pulled in by the crop width, plus 2 columns.
                int w = right_x - sca_w + 2;
                if (w > 0 ) {
                    // Bottom of the second row: one card height below y_line.
                    int h = (int) (cardHeight * virtualHeight) + y_line;
                    // Trim the right edge by the crop width when there is room beside the cards
                    if(!gameName.equals("child_QqHlddzService") && (right_x - left_x - sca_w + 2) > 0 && bitmapRgb.getWidth() - right_x > cardWidth * virtualHeight) {
                        right_x = w;
                    }
                    tempArea = this.bitmapCropper.cropRect( bitmapRgb, left_x, y_line, right_x, h);
                    // The lower row is placed after the top strip; the temporary crop goes back to
                    // the pool once joined.
                    allArea = imageUtil.concatHorizontal(allArea, tempArea);
                    bitmapPool.recycleBitmap(tempArea);
                }
            }
        }
        return allArea;
    }

    /**
     * Returns the x and width of a wide contour that touches the top edge and either the left edge
     * or the full width; the last such contour in list order wins.
     */
    private int [] findCardSpan(Bitmap bitmap){
        Mat src = new Mat();
        Utils.bitmapToMat(bitmap, src);
        // findContours treats every non-zero grey pixel as foreground, so the outline follows any
        // non-black region.
        Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);

        int [] xyWh = new int[2];
        List<MatOfPoint> contours = new ArrayList<>();
        Mat dst = new Mat();
        Imgproc.findContours(src,contours,dst , Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        int contourSize = contours.size();
        if(contourSize >0 ){
            int index=0;
            Rect rect_best;

            for(MatOfPoint tmp_contour:contours){
                index++;
                Imgproc.moments(tmp_contour);
                // Same contour as tmp_contour, since index has already been advanced past it.
                rect_best = Imgproc.boundingRect(contours.get(index - 1));
                // Keep a wide contour touching the top edge and either side
                if(rect_best.width>(virtualHeight*50)&&rect_best.height >(virtualHeight*20)){
                    if(rect_best.y==0&&(rect_best.x ==0||rect_best.width==bitmap.getWidth())){
                        xyWh = new int [] {rect_best.x,rect_best.width};
                    }
                }
            }
        }
        // Native buffers are released on every path, including when no contour was found.
        for (MatOfPoint c : contours) {
            c.release();
        }
        dst.release();
        src.release();
        return xyWh;
    }

    /**
     * Stores the scaled geometry used by every later call, then picks cropWidth for the current
     * game.
     */
    public void setDetectParams(double virtualHeight, double scaleWidth, float mLeft, float mTop, float sampleTop, float sampleLeft, float outCardOffY, float readY, float readX, float cardHeight, float cardWidth, float widthRatio, float minWidthRatio, float gapHeight2, int[] hsv) {
        this.virtualHeight = virtualHeight;
        this.refWidth = scaleWidth;
        this.marginLeft = mLeft;
        this.marginTop = mTop;
        this.sampleTop = sampleTop;
        this.sampleLeft = sampleLeft;
        this.offsetY = outCardOffY;
        this.readY = readY;
        this.readX = readX;
        this.cardHeight = cardHeight;
        this.cardWidth = cardWidth;
        this.widthRatio = widthRatio;
        this.minWidthRatio = minWidthRatio;
        this.gapHeight = gapHeight2;
        this.hsvRange = hsv;

        System.out.println("ThsgReadT_pdks="+"virH="+virtualHeight);
        // Games matching no branch keep the previous cropWidth, initially 0, which disables
        // trimming in handleSide; e.g. virtualHeight 1.5 gives (int) 67.5 = 67 for the first
        // branch.
        if(gameName.equals("child_QqHlddzService")){
            cropWidth  = (int)(45 * virtualHeight);
        }else if(gameName.contains("Child_Xl")||gameName.equals("Child_WxTtDdzService")){
            cropWidth  = (int)(50 * virtualHeight);
        }else if(gameName.equals("ChildWxhlDdzService")){
            cropWidth  = (int)(54 * virtualHeight);
        }else if(gameName.equals("Child_TtDdzService")|| gameName.equals("Child_WxJjDdzService")){
            cropWidth  = (int)(42 * virtualHeight);
        }else if(gameName.contains("Child_Wl") || gameName.contains("Child_Xymj") || gameName.contains("Child_Jxqp")){
            cropWidth  = (int)(74 * virtualHeight);
        }else if(gameName.contains("ChildDdz") || gameName.contains("ChildSdDdz") || gameName.contains("ChildHlDdz")|| gameName.contains("ChildLzDdz")){
            cropWidth  = (int)(64 * virtualHeight);
        }else if(gameName.contains("Child_DlPdk")){
            cropWidth  = (int)(32 * virtualHeight);
        }else if(gameName.contains("Child_Tcy")){
            cropWidth  = (int)(47 * virtualHeight);
        }else if(gameName.contains("Child_GgDdz")){
            cropWidth  = (int)(55 * virtualHeight);
        }else if(gameName.contains("ChildErDdzService")){
            cropWidth  = (int)(60 * virtualHeight);
        }else if(gameName.contains("Child_Dtmj")||gameName.contains("Child_QsPdk")){
            cropWidth  = (int)(44 * virtualHeight);
        }
    }

    /**
     * Crops the played-card area from one frame, masks it and passes the mask to detectOutCards;
     * tl_y, tl_x and f4 receive readY, readX and offsetY from run.
     */
    public void processBitmap(Bitmap rgbBitmap, float tl_y, float tl_x, float f4, String outAreaKey) {
        System.currentTimeMillis();

        // On screenType 1, the frame is first cropped at blackArea[0] and blackArea[3] across its
        // full height whenever an offset is recorded.
        if(screenType==1&&(blackArea[0]>0||MyApp.valuesX[2]>0)){
            rgbBitmap = this.bitmapCropper.cropRectSafe(rgbBitmap,blackArea[0],0,blackArea[3],rgbBitmap.getHeight());
        }

        Bitmap outBitmap;
        // Two named games use different ratio arguments for the crop; all others use f4 in the
        // first position and 0 in the third.
        if (gameName.equals("ChildPdkErService")) {
            outBitmap = this.bitmapCropper.cropByRatio(rgbBitmap, 0.0f, tl_y, f4, tl_x);
        } else if (gameName.equals("Child_QsPdkErWxService")) {
            outBitmap = this.bitmapCropper.cropByRatio(rgbBitmap, f4, tl_y, 1.145f, tl_x);
        } else {
            outBitmap = this.bitmapCropper.cropByRatio(rgbBitmap, f4, tl_y, 0.0f, tl_x);
        }

        Mat src = MatBitmapConverter.toMat(outBitmap);
        Mat dst = new Mat();

        // Only the "out" key fills dst; with any other key dst stays empty and the cols/rows guard
        // skips detection.
        if (outAreaKey.equals("out")) {
            if (gameName.equals("child_QqHlddzService")) {
                cvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
            } else if (gameName.equals("Child_QsPdkErWxService")) {
                cvUtil.jniImageHsvSp(src.getNativeObjAddr(), dst.getNativeObjAddr(), 1);
            } else {
                cvUtil.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
            }
        }

        if (dst.cols() > 0 && dst.rows() > 0) {
            this.detectOutCards(dst, outBitmap, outAreaKey);
        }

        // src is released here, while dst is released inside detectOutCards.
        outBitmap.recycle();
        src.release();

    }

    /**
     * Finds external contours in the mask, keeps those whose area and bounding box fit the game's
     * card-group size, trims them by the insets and sends the colour and mask sub-images to
     * handleSide.
     */
    public void detectOutCards(Mat dst, Bitmap outBitmap, String outAreaKey) {
        try {
            System.currentTimeMillis();

            Mat temp = new Mat();
            // Colour copy of the crop; the per-contour sub-Mats below are cut from it.
            Utils.bitmapToMat(outBitmap, temp);


            List<MatOfPoint> contours = new ArrayList<>();

            Mat dst_copy = new Mat();
            Imgproc.findContours(dst, contours, dst_copy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                int index = 0;
                Rect rect_best;
                for (MatOfPoint tmp_contour : contours) {
                    index++;
                    Moments ctMoments = Imgproc.moments(tmp_contour);
                    // Fixed pixel-area floor of 1300 that does not scale with virtualHeight; it
                    // drops small specks before the bounding box is measured.
                    if (ctMoments.m00 > 1300) {

                        // Horizontal centroid of the contour
                        int left_x = (int) (ctMoments.m10 / ctMoments.m00);
                        double yMoment = ctMoments.m01;
                        double square = ctMoments.m00;

                        rect_best = Imgproc.boundingRect(contours.get(index - 1));

                        boolean outArear = false;
                        // Both sides must exceed 50 scaled units before any per-game test is made.
                        if (outAreaKey.equals("out") && (rect_best.width > virtualHeight * 50 && rect_best.height > virtualHeight * 50)) {
                            // Each game accepts either a box within its own width and height band,
                            // or one wider than dst.cols() / widthRatio and taller than
                            // minWidthRatio scaled; e.g. cols 900 and widthRatio 3 accept any
                            // width above 300.
                            outArear = (gameName.equals("Child_DlPdkService") || gameName.equals("Child_WxJjDdzService"))
                                    ? ((rect_best.width > virtualHeight * 70 && rect_best.height > virtualHeight * 85 && rect_best.height < virtualHeight * 155) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : ((gameName.equals("Child_HnPdkService") || gameName.equals("Child_TtDdzService") || gameName.equals("Child_WxTtDdzService") || gameName.equals("Child_TcyDdzService"))
                                    ? ((rect_best.width > virtualHeight * 60 && rect_best.height > virtualHeight * 80 && rect_best.height < virtualHeight * 155) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.equals("child_QqHlddzService")
                                    ? ((rect_best.width > virtualHeight * 60 && rect_best.height > virtualHeight * 80 && rect_best.height < virtualHeight * 150) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.equals("Child_TyDdzService")
                                    ? ((rect_best.width > virtualHeight * 70 && rect_best.height > virtualHeight * 100 && rect_best.height < virtualHeight * 155) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.contains("Child_Xl")
                                    ? ((rect_best.width > virtualHeight * 70 && rect_best.height > virtualHeight * 95 && rect_best.height < virtualHeight * 150) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.equals("Child_WlDdzService")
                                    ? ((rect_best.width > virtualHeight * 95 && rect_best.height > virtualHeight * 130 && rect_best.height < virtualHeight * 160) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.equals("Child_GgPdkService")
                                    ? ((rect_best.width > virtualHeight * 60 && rect_best.height > virtualHeight * 75 && rect_best.height < virtualHeight * 155) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.contains("Child_Dtmj")
                                    ? ((rect_best.width > virtualHeight * 80 && rect_best.height > virtualHeight * 115 && rect_best.height < virtualHeight * 150) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : ((gameName.contains("Child_Xymj") || gameName.contains("Child_Jxqp"))
                                    ? ((rect_best.width > virtualHeight * 100 && rect_best.height > virtualHeight * 130 && rect_best.height < virtualHeight * 165) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.contains("Child_Wbhld")
                                    ? ((rect_best.width > virtualHeight * 110 && rect_best.height > virtualHeight * 120 && rect_best.height < virtualHeight * 150) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : (gameName.contains("Child_QsPdkEr")
                                    ? ((rect_best.width > virtualHeight * 85 && (rect_best.height > virtualHeight * 100 && rect_best.height < virtualHeight * 160)) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                                    : ((rect_best.width > virtualHeight * 85 && rect_best.height > virtualHeight * 114 && rect_best.height < virtualHeight * 160) || (rect_best.width > dst.cols() / widthRatio && rect_best.height > minWidthRatio * virtualHeight))
                            ))))))))));
                            if (gameName.contains("Child_QsPdkEr")) {
                                Log.e("", "outArear=" + outArear + ",H=" + rect_best.height + ",virH=" + virtualHeight);
                            }
                        }

                        if (outArear) {
                            // Insets in pixels, e.g. insetY 2 at virtualHeight 1.5 gives 3.
                            int area_t = (int) (insetY * virtualHeight);
                            int area_l = (int) (insetX * virtualHeight);
                            // Only the left and top edges move: x and y grow by the inset and the
                            // width and height shrink by the same amount, so the right and bottom
                            // edges stay put.
                            Rect area = new Rect(rect_best.x + area_l, rect_best.y + area_t, rect_best.width - area_l, rect_best.height - area_t);

                            // The sub-Mats reference temp and dst through the same rectangle, so
                            // the colour and mask crops stay aligned.
                            Mat throMat_tmp = new Mat(temp, area);
                            Mat dst_tmp = new Mat(dst, area);

                            // Pick the player side from the contour's horizontal position
                            if (gameName.contains("Child_QsPdkErWxService")) {
                                handleSide(throMat_tmp, "right", dst_tmp);
                            } else if (left_x > dst.cols() / 1.8) {
                                handleSide(throMat_tmp, "right", dst_tmp);
                            } else if (left_x < dst.cols() / 2.4) {
                                handleSide(throMat_tmp, "left", dst_tmp);
                            } else if (isErDdz) {
                                handleSide(throMat_tmp, "pop", dst_tmp);
                            }

                            throMat_tmp.release();
                        }
                    }
                }
            }
            // dst was created by processBitmap, but its native memory is freed here after all
            // sub-Mats are used.
            temp.release();
            dst_copy.release();
            dst.release();

            bitmapPool.recycleBitmap(outBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims the side crop, compares it with the previous crop of the same side and, if it is
     * similar enough and has not stayed unchanged too long, queues the flattened card strip.
     */
    public void handleSide(Mat throMat_tmp, String key, Mat dst_tmp) {

        // Trimming happens only when cropWidth is set and cols() exceeds it by more than 10. The
        // sub-rect keeps cols() minus cropWidth as its width.
        if (cropWidth > 0 && throMat_tmp.cols() - cropWidth > 10) {
            // Child_Wl variants skip the trim when cols() is under 100 scaled units.
            boolean cutable = gameName.contains("Child_Wl") && (throMat_tmp.cols() < virtualHeight * 100) ? false : true;
            if (cutable) {
                // Keeps the left part and drops cropWidth columns on the right, e.g. 200 columns
                // with cropWidth 67 leaves 133.
                Rect rect_fix = new Rect(0, 0, throMat_tmp.cols() - cropWidth, throMat_tmp.rows());
                throMat_tmp = new Mat(throMat_tmp, rect_fix);
                dst_tmp = new Mat(dst_tmp, rect_fix);
            }
        }
        // Both crops are turned into RGB_565 bitmaps for the comparison and for cutCardArea.
        Bitmap rgb_bitmap_temp = MatBitmapConverter.toBitmapRgb565(throMat_tmp);
        Bitmap hsv_bitmap_temp = MatBitmapConverter.toBitmapRgb565(dst_tmp);
        double same = 0;
        // Crops 10 pixels wide or less are ignored and leave the side's state unchanged.
        if (rgb_bitmap_temp.getWidth() > 10) {

            if (key.equals("left")) {
                // The first crop for a side only seeds the state; same stays 0, so nothing is
                // queued for it.
                if (lastLeft == null) {
                    lastLeft = rgb_bitmap_temp;
                    leftStableCount = 0;
                } else {
                    same = imageUtil.similarityTol10(rgb_bitmap_temp, lastLeft);
                    // A crop at sameThreshold or above counts as stable; the new crop always
                    // becomes the reference for the next frame.
                    if (same < sameThreshold) leftStableCount = 0;
                    else leftStableCount++;
                    lastLeft = rgb_bitmap_temp;

                }
            }
            if (key.equals("right")) {
                if (lastRight == null) {
                    lastRight = rgb_bitmap_temp;
                    rightStableCount = 0;
                } else {
                    same = imageUtil.similarityTol10(rgb_bitmap_temp, lastRight);
                    if (same < sameThreshold) rightStableCount = 0;
                    else rightStableCount++;
                    lastRight = rgb_bitmap_temp;
                }
            }
            if (key.equals("pop")) {
                if (lastPop == null) {
                    lastPop = rgb_bitmap_temp;
                    popStableCount = 0;
                } else {
                    same = imageUtil.similarityTol10(rgb_bitmap_temp, lastPop);
                    if (same < sameThreshold) popStableCount = 0;
                    else popStableCount++;
                    lastPop = rgb_bitmap_temp;

                }
            }
            // A crop is queued only when it resembles the previous one by more than 0.8, so a
            // frame that changes a lot is held back until the next frame confirms it.
            if (same > 0.8) {
                Bitmap rgb_bitmap;
                // canRead1 is minWidthRatio plus 5 reference units, scaled; cutCardArea needs more
                // rows than that to add a second row.
                rgb_bitmap = this.cutCardArea(rgb_bitmap_temp, (int) ((minWidthRatio + 5) * virtualHeight), blankColor, hsv_bitmap_temp, cropWidth);
                if (rgb_bitmap != null) {
                    // Once a side has stayed unchanged for 20 consecutive comparisons, it stops
                    // being queued until a change resets its count.
                    if (key.equals("left")&&leftStableCount<20)leftBitmaps.offer(rgb_bitmap);
                    if (key.equals("right")&&rightStableCount<20)rightBitmaps.offer(rgb_bitmap);
                    if (key.equals("pop")&&popStableCount<20)popBitmaps.offer(rgb_bitmap);
                } else {
                    System.out.println("出牌为空");
                }
            }
            hsv_bitmap_temp.recycle();
        }
    }

    /**
     * Polls the input queue roughly every 35 ms while isLandscape is true; a frame that fails to
     * process is still removed and returned to the pool.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // The flag is read once per iteration, so setLandscape(false) ends the loop after the
            // current frame.
            while (isLandscape) {
                System.currentTimeMillis();
                Thread.sleep(35);

                // The size is checked again inside the lock because another thread may have
                // emptied the queue between the two checks.
                if (pendingBitmaps.size() > 0) {
                    synchronized (pendingBitmaps) {
                        if (pendingBitmaps.size() > 0) {
                            // peek leaves the frame in the queue while it is processed; poll then
                            // removes it.
                            Bitmap bitmap = pendingBitmaps.peek();

                            try {
                                this.processBitmap(bitmap, this.readY, this.readX, this.offsetY, "out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pendingBitmaps.poll();

                            bitmapPool.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }

    private double refWidth=0;
    /**
     * Starts or stops the run loop and ties blackArea to MyApp.valuesX; the field then refers to
     * that shared array, so later changes to it are visible in processBitmap.
     */
    public void setLandscape(boolean isLandscape) {

        this.isLandscape = isLandscape;
        blackArea = MyApp.valuesX;
        Log.e(tag,"isLandscape="+isLandscape+",black_area="+blackArea[0]);

    }
}
