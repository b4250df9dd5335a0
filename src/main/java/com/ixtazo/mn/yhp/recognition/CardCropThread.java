/*
 * Cuts the played-card areas out of captured screen frames and passes each area on once its image
 * stops changing. run drains the shared raw frame queue while the landscape flag is set.
 * splitCards crops each frame by ratio, has a native HSV call build a mask, and splits the mask
 * and the original into pop, left and right regions. Through cropRegion, each region reaches
 * extractContours, which keeps card-sized outer contours and calls processCard on each crop;
 * processCard counts unchanged frames per position and offers stable crops to that position's
 * output queue. setLandscape(true) must come before run, and configure must set the scale and
 * thresholds, which otherwise stay zero.
 */
package com.ixtazo.mn.yhp.recognition;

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

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/*图片裁剪*/
public class CardCropThread implements Runnable {

    /**
     * Input frames shared with whichever thread fills BitmapQueues.outFrameQueue; run removes and
     * recycles each one after splitting it.
     */
    private static Queue<Bitmap> rawQueue = BitmapQueues.outFrameQueue;

    /**
     * Output queues read by CardRecognizeThread, one per table position; bitmaps offered here are
     * recycled by that thread after OCR.
     */
    private static Queue<Bitmap> leftOutQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightOutQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popOutQueue = BitmapQueues.popQueue;


    private CopencvUtil opencvUtil;
    private BitmapEdgeScanner bitmapCropper;
    private GameServiceBridge recognizeThread;
    /**
     * Black-border bounds; setLandscape replaces this array with MyApp.valuesX itself, and
     * splitCards reads indexes 0 and 3.
     */
    protected int[] blackArea = new int[4];

    private String threadTag = "截取出牌区域线程";

    private String serviceName = "";
    private boolean landscape = false;

    private ImageComparator imageMatcher = new ImageComparator();

    /**
     * Seven values passed in order to the native HSV call in splitCards, so configure must supply
     * an array of at least seven entries.
     */
    private int[] hsv = new int[7];
    /**
     * 出牌数组 值
     */
    private double CardNumPlay = 0;
    /**
     * Screen scale factor; every pixel size in this class is a design size multiplied by it, so
     * while it is zero all size checks collapse to zero.
     */
    private double scale = 0;
    private float cutLeft = 0, cutTop = 0, cutRight = 0;
    private float minHeightRatio = 0;
    private float cardYOffset = 0;
    private float minWidth = 0;
    private float cardHeight = 0;
    /**
     * Unlike the other sizes, these three are multiplied by scale once in configure, so
     * extractContours compares box sizes against them directly.
     */
    private double minWidthPx = 0;
    private double minHeightPx = 0;
    private double maxHeightPx = 0;

    private float lineTop = 0;
    /**
     * Two consecutive crops count as the same image only at or above this exact-match score.
     */
    private double matchSimilarity = 0.9999;
    private int backgroundColor = 15131875;
    private int cutWidth = 0;

    /**
     * Pixels, before scaling, trimmed from the left of each contour box in extractContours.
     */
    private int sepLine = 1;
    /**
     * 左侧
     */
    private Bitmap preLeftBitmap = null;
    /**
     * Frames in a row for which the left crop matched the previous one; each position has its own
     * pair of previous bitmap and count.
     */
    private int duplicateLeftCount = 0;
    /**
     * 右侧
     */
    private Bitmap preRightBitmap = null;
    private int duplicateRightCount = 0;
    /**
     * 中间
     */
    private Bitmap prePopBitmap = null;
    private int duplicatePopCount = 0;

    private boolean isCdd = false;
    private int offsetY = 0;
    private int deviceType = 0;

    /**
     * deviceType comes from UpdatePrefs.getOpenBlack and, when it is 1, enables the black-border
     * crop in splitCards; serviceName drives the per-service branches below.
     */
    public CardCropThread(Context context, Service service) {
        this.deviceType = UpdatePrefs.getOpenBlack(context);
        this.opencvUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(context);
        bitmapCropper = new BitmapEdgeScanner();
        recognizeThread = new GameServiceBridge(context, service);
        if (serviceName.contains("Child_Wl_Cdd")) {
            isCdd = true;
        }
    }

    /**
     * 剪切第二排牌
     *
     * @param leftBmp
     * @param regionHeight 两排牌的最小高度
     * @param regionWidth  图片x位置
     * @param popBmp
     * @param cutWidth
     * @return
     */
    private Bitmap cropSecondRow(Bitmap leftBmp, int regionHeight, int regionWidth, Bitmap popBmp, int cutWidth, String pos) {
        /** ---- 第一排 ---- **/
        //width：cardHeight * scale --- 卡牌高
        Bitmap backBmp = bitmapCropper.cropRect(leftBmp, 0, 0, leftBmp.getWidth() - 2, (int) (cardHeight * scale));  //横向

        // The first row is always the full width minus 2 pixels and cardHeight * scale tall, taken
        // from the top of the crop.
        if (backBmp != null) {
            // A second row is assumed only when the crop is taller than regionHeight, which
            // processCard passes as (cardYOffset + 5) * scale.
            boolean haveTwoRows = leftBmp.getHeight() > regionHeight;

            if (serviceName.contains("Child_Wl_CtService")) {
                haveTwoRows = false;
            }
            // The crop must also be wider than six minimum card widths; narrower crops return the
            // first row alone.
            if (haveTwoRows && leftBmp.getWidth() > (minWidth * scale * 6)) {

                // The second row starts lineTop * scale pixels down; e.g. lineTop 60 at scale 2
                // gives 120.
                int splitPos = (int) (lineTop * scale);

                int leftCutPos = 0, rightCutPos = 0;
                // Child_Wl services fix the left edge at 1 and search only for the right edge;
                // other services search the mask bitmap for both edges at splitPos.
                if (serviceName.contains("Child_Wl")) {
                    rightCutPos = bitmapCropper.findRightEdge(popBmp, regionWidth, splitPos);
                    leftCutPos = 1;
                } else {
                    leftCutPos = bitmapCropper.findLeftEdge(popBmp, regionWidth, splitPos);
                    rightCutPos = bitmapCropper.findRightEdge(popBmp, regionWidth, splitPos);
                }

                System.out.println("第二排：" + leftCutPos + "," + rightCutPos
                        + ",cutW=" + cutWidth + ",top=" + splitPos
                        + ",imgw=" + leftBmp.getWidth() + ",ingh=" + leftBmp.getHeight());
                // The second row is kept only if a right edge was found, the span exceeds one
                // minimum card width, and right edge minus cutWidth plus 2 is positive.
                boolean haveThreeRows = leftCutPos >= 0 && rightCutPos != 0
                        && ((rightCutPos - leftCutPos) > (int) (minWidth * scale))
                        && ((rightCutPos - cutWidth + 2) > 0);

                if (haveThreeRows) {
                    // The second row is cropped from splitPos down to splitPos + cardHeight *
                    // scale, matching the first row's height, then appended to its right.
                    int splitEndPos = splitPos + (int) (cardHeight * scale);

                    Bitmap frontBmp = bitmapCropper.cropRect(leftBmp, leftCutPos, splitPos, rightCutPos,
                            splitEndPos);
                    //拼接两排
                    backBmp = imageMatcher.concatHorizontal(backBmp, frontBmp);
                    //释放第二排内存
                    recognizeThread.recycleBitmap(frontBmp);
                }
            }
        }

        // Returns null only when the first-row crop failed; processCard then logs an empty result
        // and queues nothing.
        return backBmp;
    }

    /**
     * 设置参数
     *
     * @param scale
     * @param cardNumPlay
     * @param cutLeft
     * @param cutTop
     * @param cutRight
     * @param cardHeight
     * @param minWidth
     * @param minHeightRatio
     * @param cardYOffset
     * @param lineTop
     * @param hsv
     * @param cutWidth
     * @param minWidthPx
     * @param minHeightPx
     * @param maxHeightPx
     * @param offsetY
     */
    public void configure(double scale, double cardNumPlay, float cutLeft, float cutTop, float cutRight,
                          float cardHeight, float minWidth, float minHeightRatio, float cardYOffset, float lineTop,
                          int[] hsv, int cutWidth, int minWidthPx, int minHeightPx, int maxHeightPx, int offsetY
    ) {

        this.scale = scale;
        this.CardNumPlay = cardNumPlay;
        this.cutLeft = cutLeft;
        this.cutTop = cutTop;
        this.cutRight = cutRight;
        this.cardHeight = cardHeight;
        this.minWidth = minWidth;
        this.minHeightRatio = minHeightRatio;
        this.cardYOffset = cardYOffset;

        this.lineTop = lineTop;
        this.hsv = hsv;
        this.cutWidth = cutWidth;
        // Scaled here once; e.g. minWidthPx 40 at scale 1.5 is stored as 60.0.
        this.minWidthPx = minWidthPx * scale;
        this.minHeightPx = minHeightPx * scale;
        this.maxHeightPx = maxHeightPx * scale;


        this.offsetY = offsetY;

        System.out.println("ThsgReadT_pdks" + "=virH=" + scale);
    }

    /**
     * 剪切图 mat -》 contour识别
     *
     * @param xWidth
     * @param yHeight
     * @param wPercent
     * @param hPercent
     * @param mat
     * @param myMat
     * @param position
     */
    public void cropRegion(int xWidth, int yHeight, int wPercent, int hPercent,
                           Mat mat, Mat myMat, String position) {

        // Clamps the width so the region stays inside the matrix: x 428 with width 480 in a
        // 900-column mat becomes 900 - 428 - 1 = 471. Height is not clamped.
        if ((xWidth + wPercent) > mat.cols()) {
            wPercent = mat.cols() - xWidth - 1;
        }

        // Both matrices get the same rectangle, so the mask and the original stay pixel-aligned
        // for extractContours.
        Rect rect = new Rect(xWidth, yHeight, wPercent, hPercent);

        //原图
        Mat myRemat = new Mat(myMat, rect);

        //处理后的图
        Mat reMat = new Mat(mat, rect);

        // extractContours also releases both submatrices; releasing them again here has no further
        // effect.
        extractContours(reMat, myRemat, position);
        //释放内存
        myRemat.release();
        reMat.release();
    }

    /**
     * 根据比例寻找
     *
     * @param capScreen 截屏
     */
    public void splitCards(Bitmap capScreen, float top, float bottom, float left, String position) {
        try {
            System.currentTimeMillis();

            Bitmap tmpImg = capScreen;

            // With deviceType 1 and a nonzero border value, the frame is first narrowed using
            // blackArea[0] and blackArea[3] over its full height.
            if (deviceType == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
                //黑边切
                tmpImg = bitmapCropper.cropRectSafe(capScreen,
                        blackArea[0], 0, blackArea[3],
                        capScreen.getHeight());
            }

            // Only the left, top and bottom ratios are applied; the right argument is 0.
            Bitmap cutBmp = bitmapCropper.cropByRatio(tmpImg, left, top, 0, bottom);

            //3通道
            Mat original = MatBitmapConverter.toMat(cutBmp);
            //灰色
            Mat grayMat = new Mat();

            // The mask is built only for the "out" position; for any other value grayMat stays
            // empty and the else branch below runs.
            if (position.equals("out")) {
                // 出牌
                int sType = 1400;

                opencvUtil.jniImageOutHsvCom(original.getNativeObjAddr(), grayMat.getNativeObjAddr(),
                        hsv[0], hsv[1], hsv[2], hsv[3], hsv[4], hsv[5], hsv[6], sType);

            }

            // Region layout for a 900 x 600 crop: pop is x 200, y 0, 500 x 375; left is x 0, y
            // 200, 473 x 400; right is x 428, y 200, 471 x 400.
            if (grayMat.cols() > 0 && grayMat.rows() > 0) {
                //左
                int yLeft = (int) (original.rows() / 3f);
                //右
                int xRight = (int) (original.cols() / 2.1f);
                int yRight = (int) (original.rows() / 3f);

                //中
                int popX = (int) (original.cols() / 4.5);
                // The pop region spans 1/4.5 to about 3/4.5 of the width, overlapping both side
                // regions.
                int popWidth = (int) (original.cols() / 1.8f);
                int popHeight = (int) (original.rows() / 1.6f);

                // 中剪切
                cropRegion(popX, 0, popWidth, popHeight, grayMat, original, "pop");

                //左
                cropRegion(0, yLeft, (int) (original.cols() / 1.9f), original.rows() - yLeft, grayMat, original, "left");
                //右
                cropRegion(xRight, yRight, original.cols() - xRight - 1, original.rows() - yRight, grayMat, original, "right");

            } else {
                // With no mask, all three unchanged-frame counters restart, so the next matching
                // frames count up from zero.
                duplicateLeftCount = 0;
                duplicateRightCount = 0;
                duplicatePopCount = 0;
            }

            //原始图释放
            cutBmp.recycle();
            original.release();
            grayMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -》 识别
     *
     * @param mat      原图
     * @param position left / right / pop
     * @param grayMat  处理后的图
     */
    public void processCard(Mat mat, String position, Mat grayMat) {
        // Right-edge trimming happens only when more than 10 columns would remain after removing
        // cutWidth.
        if (cutWidth > 0 && mat.cols() - cutWidth > 10) {
            Mat newMat;
            boolean needCut;

            // Narrow Child_Wl crops under 80 * scale skip the cutWidth trim: those over 70 * scale
            // lose 18 * scale columns instead, e.g. 75 columns at scale 1 become 57, and the rest
            // stay whole.
            if (serviceName.contains("Child_Wl") && mat.cols() < (scale * 80)) {
                if (mat.cols() > (scale * 70)) {
                    Rect cropFix = new Rect(0, 0, mat.cols() - (int) (scale * 18), mat.rows());
                    newMat = new Mat(mat, cropFix);  //剪切
                    //灰
                    grayMat = new Mat(grayMat, cropFix);
                } else {
                    newMat = mat;
                }

                needCut = false;
            } else {
                newMat = mat;
                needCut = true;
            }

            // Both the original and the mask get the same trim rectangle, keeping them aligned for
            // cropSecondRow.
            if (needCut) {
                //有裁剪
                Rect cropFix = new Rect(0, 0, newMat.cols() - cutWidth, newMat.rows());
                mat = new Mat(newMat, cropFix);  //剪切
                //灰
                grayMat = new Mat(grayMat, cropFix);
            } else {
                mat = newMat;
            }
        }

        //原图
        Bitmap srcBitmap = MatBitmapConverter.toBitmapRgb565(mat);
        //灰色图
        Bitmap matBitmap = MatBitmapConverter.toBitmapRgb565(grayMat);

        // sim stays 0 for the first crop at a position, so that crop is stored but never queued.
        double sim = 0;
        if (srcBitmap.getWidth() > 10) {
            if (position.equals("left")) { //左
                // A previous crop of the same position exists after the first frame; its exact
                // similarity decides whether the counter restarts or grows.
                if (preLeftBitmap == null) {
                    duplicateLeftCount = 0;
                } else {
                    //左图精确比较
                    sim = imageMatcher.similarityExact(srcBitmap, preLeftBitmap);
                    // Any visible change drops below 0.9999 and resets the count to 0, so a queued
                    // image must have stayed unchanged for at least one frame.
                    if (sim < matchSimilarity) {
                        duplicateLeftCount = 0;
                    } else {
                        //没有动过
                        duplicateLeftCount++;
                    }
                }
                // The current crop always becomes the reference for the next frame, whether or not
                // it matched.
                preLeftBitmap = srcBitmap;
            } else if (position.equals("right")) { //右
                if (preRightBitmap == null) {
                    duplicateRightCount = 0;
                } else {
                    sim = imageMatcher.similarityExact(srcBitmap, preRightBitmap);
                    if (sim < matchSimilarity) {
                        duplicateRightCount = 0;
                    } else {
                        duplicateRightCount++;
                    }
                }
                preRightBitmap = srcBitmap;
            } else if (position.equals("pop")) {//中
                if (prePopBitmap == null) {
                    duplicatePopCount = 0;
                } else {
                    sim = imageMatcher.similarityExact(srcBitmap, prePopBitmap);
                    if (sim < matchSimilarity) {
                        duplicatePopCount = 0;
                    } else {
                        duplicatePopCount++;
                    }
                }
                prePopBitmap = srcBitmap;
            }

            // Any crop with a count above zero already scored at least 0.9999, so this check
            // passes for every crop that can be queued.
            if (sim > 0.8) {
                Bitmap popBitmap = cropSecondRow(srcBitmap,
                        (int) ((cardYOffset + 5.0F) * scale),
                        backgroundColor, matBitmap, cutWidth, position);

                if (popBitmap != null) {

                    if (position.equals("left")) {
                        // Queues only while the count is 1 through 11, so an unchanged image is
                        // offered at most 11 times; from the 12th repeat on nothing is sent until
                        // the image changes.
                        if (duplicateLeftCount < 12 && duplicateLeftCount > 0) {
                            leftOutQueue.offer(popBitmap);
                        }
                    } else if (position.equals("right")) {
                        if (duplicateRightCount < 12 && duplicateRightCount > 0) {
                            rightOutQueue.offer(popBitmap);
                        }
                    } else if (position.equals("pop")) {
                        if (duplicatePopCount < 12 && duplicatePopCount > 0) {
                            popOutQueue.offer(popBitmap);
                        }
                    }
                } else {
                    System.out.println("出牌为空");
                }
            }

            // Only the mask bitmap is recycled here; srcBitmap stays as the stored previous crop.
            matBitmap.recycle();
        }
    }

    /**
     * 查找轮廓并剪切出牌区域
     *
     * @param reMat
     * @param srcMat
     * @param position
     */
    public void extractContours(Mat reMat, Mat srcMat, String position) {
        try {
            System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
            Mat hierarchy = new Mat();

            //查找外轮廓
            Imgproc.findContours(reMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // findContours with RETR_EXTERNAL returns only outermost contours, so cards nested
            // inside another shape are not reported separately.
            if (contours.size() > 0) {
                int index = 0;
                // A contour must enclose more than 1300 square pixels of area (moment m00) before
                // its bounding box is checked.
                for (MatOfPoint contour : contours) {
                    index++;
                    //矩
                    Moments moments = Imgproc.moments(contour);
                    //面积
                    if (moments.m00 > 1300) {
                        double momentX = moments.m10;
                        double contoursArea = moments.m00;
                        double momentY = moments.m01;
                        double contoursArea2 = moments.m00;
                        // index was already incremented, so index - 1 is the contour of this loop
                        // pass.
                        Rect frontBox = Imgproc.boundingRect(contours.get(index - 1));
                        // Hard floor of 50 * scale wide and 65 * scale tall, applied before either
                        // service-specific test.
                        if (frontBox.width > (scale * 50)
                                && frontBox.height > (65 * scale)) {
                            boolean isStandard = false;
                            boolean cardDrop = false;
                            // isStandard is a box within the configured pixel limits; cardDrop is
                            // a box larger than minHeightRatio * scale by cardYOffset * scale.
                            // Either one accepts the box.
                            if (frontBox.width > minWidthPx && frontBox.height > minHeightPx
                                    && frontBox.height < maxHeightPx) {
                                isStandard = true;
                            }
                            if (frontBox.width > (minHeightRatio * scale) && frontBox.height > (cardYOffset * scale)) {
                                cardDrop = true;
                            }
                            boolean isValCard = isStandard || cardDrop;

                            Log.e("Val=" + position, "1=" + isStandard + ",2=" + cardDrop + ",h=" + frontBox.height);
                            if (isValCard) {
                                //剪切
                                int cutTop = (int) (offsetY * scale);
                                int cutLeft = (int) (sepLine * scale);

                                int cutTop2 = (int) (offsetY * scale);
                                int cutHeight = frontBox.height - cutTop2;
                                // For cardDrop boxes in Child_Wl_ services the height becomes one
                                // card height, except in Child_Wl_PdkSirService outside the pop
                                // region.
                                if (cardDrop && (!serviceName.contains("Child_Wl_PdkSirService")
                                        || position.contains("pop"))) {
                                    if (serviceName.contains("Child_Wl_")) {

                                        cutHeight = (int) (cardHeight * scale);

                                        // A box touching the top edge keeps its lower part: e.g.
                                        // height 300 at scale 1 gives a top offset of 300 - 126 =
                                        // 174; a negative result leaves offsetY in place.
                                        if (frontBox.y == 0) {
                                            int cutWidth = frontBox.height - (int) (scale * 126);
                                            if (cutWidth >= 0) {
                                                cutTop = cutWidth;
                                            }
                                        }
                                    }
                                }

                                //原图剪切
                                Rect cutGrayMatRect = new Rect(frontBox.x + cutLeft, frontBox.y + cutTop,
                                        frontBox.width - cutLeft, cutHeight);
                                // A rectangle reaching outside the region throws; the catch below
                                // absorbs it, and the remaining contours of this region are
                                // skipped.
                                Mat srcRegion = new Mat(srcMat, cutGrayMatRect);

                                //处理后的图剪切
                                Rect cutNewMatRect = new Rect(frontBox.x + cutLeft, frontBox.y + cutTop,
                                        frontBox.width - cutLeft, cutHeight);
                                Mat newMat = new Mat(reMat, cutNewMatRect);

                                //-》 识别
                                processCard(srcRegion, position, newMat);

                                srcRegion.release();
                                newMat.release();
                            }
                        }
                    }
                }
            }

            //释放内存
            srcMat.release();
            hierarchy.release();
            reMat.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置横竖屏
     *
     * @param isLandscape
     */
    public void setLandscape(boolean isLandscape) {
        // true keeps run looping; false ends the loop after its current pass.
        this.landscape = isLandscape;

        // Shares the MyApp.valuesX array rather than copying it, so later changes to that array
        // reach splitCards.
        blackArea = MyApp.valuesX;
        Log.e(threadTag, "isLandscape=" + isLandscape + ",black_area=" + blackArea[0]);

    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // The loop exits at once unless setLandscape(true) was called first.
            while (landscape) {
                System.currentTimeMillis();

                Thread.sleep(30);
                // Size is checked outside the lock to avoid locking an empty queue, then rechecked
                // inside because another thread may have emptied it meanwhile.
                if (rawQueue.size() > 0) {
                    //rawQueue图片出队
                    synchronized (rawQueue) {
                        // The frame is peeked, processed, then polled, so it stays at the head
                        // while splitCards runs.
                        if (rawQueue.size() > 0) {
                            Bitmap bmp = rawQueue.peek();
                            // 第一步，截取出牌区域 截取原始的手机出牌区域
                            splitCards(bmp, cutTop, cutRight, cutLeft, "out");
                            // cutTop, cutRight and cutLeft were passed as splitCards' top, bottom
                            // and left ratios; the frame is recycled once removed.
                            rawQueue.poll();
                            recognizeThread.recycleBitmap(bmp);
                        }
                    }//end synchronized
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
