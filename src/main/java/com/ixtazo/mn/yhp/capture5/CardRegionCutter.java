package com.ixtazo.mn.yhp.capture5;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.profile.CardBean;
import com.ixtazo.mn.yhp.card.profile.ServiceProfile;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * 功能：图像裁剪、分析取牌
 */
public class CardRegionCutter implements Runnable {
    /**
     * These queues are static, so every instance reads frames from the same out queue and feeds
     * the same three result queues.
     */
    private static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    private ImageComparator comparer;
    private CardBean regionConfig = new CardBean();
    private int[] hsvParams;
    private CopencvUtil opencvUtil;
    private BitmapEdgeScanner imageUtil;

    private double screenScale = 0;

    private float cropX = 0, cropWidth = 0;
    private float cropY = 0, cropHeight = 0;
    private float thresholdX = 0;
    private float boxOffset = 0;
    private float minSpan = 0;
    private float roiHeightRatio = 0;

    private float extraHeightRatio = 0;
    private int cutHeight = 0;    // 裁剪高度（原像素）
    private int extraCut = 0;
    private float yOffset = 0;

    /**
     * A region counts as unchanged only when the exact similarity to the previous crop is at least
     * this value; anything lower resets that region's counter.
     */
    private double similarityThreshold = 0.9999;
    private int backgroundColor = 0xe6e4e3;
    private int cutWidth = 0;
    private Bitmap lastLeft = null;
    private int leftCount = 0;

    private Bitmap lastRight = null;
    private int rightCount = 0;


    private Bitmap lastPop = null;
    private int popCount = 0;

    private String logTag = "截取出牌区域线程";
    private String serviceName = "";
    private boolean landscape = false;
    private boolean trimEnabled = false;
    private int trimOffset = 0;
    protected int[] cropBounds = new int[4];
    private int orientation = 0;

    public CardRegionCutter(Context context, Service service) {
        orientation = UpdatePrefs.getOpenBlack(context);
        opencvUtil = new CopencvUtil();
        comparer = new ImageComparator();
        serviceName = ServiceStopper2.getContextSimpleName(context);
        imageUtil = new BitmapEdgeScanner();

        if (serviceName.equals("Child_TtDdzService")) {
            backgroundColor = 15461355;
        }

    }

    /**
     * 拼接裁剪后的图像
     */
    private Bitmap mergeCrops(Bitmap bmpRight, int bgColor, int targetColor, Bitmap bmpRightColor, int cutw) {
        Bitmap result = null;

        // The bgColor argument is compared with the bitmap height. checkSide passes a scaled pixel
        // height here, so a second row is appended only when the crop is taller than that and
        // wider than six scaled minSpan.
        boolean isUseFullRight = bmpRight.getHeight() > bgColor && bmpRight.getWidth() > (minSpan * screenScale * 6);

        // The first strip is the top cutHeight rows with the last 2 columns dropped. If it cannot
        // be cut, null is returned and checkSide queues nothing.
        result = imageUtil.cropRect(bmpRight, 0, 0, bmpRight.getWidth() - 2, cutHeight);

        if (result == null) {
            return null;
        }
        Bitmap bmpMerge = null;
        try {
            if (isUseFullRight) {
                int top = (int) (yOffset * screenScale);
                int left = imageUtil.findLeftEdge(bmpRightColor, targetColor, top);
                int right = imageUtil.findRightEdge(bmpRightColor, targetColor, top);

                // 右边需要裁掉的宽度
                int rightTrim = 0;
                // Each service decides whether the second row keeps its full right side or loses
                // cutw pixels, and some force the left edge to 1.
                if (serviceName.contains("Child_TrxxylSrDdzService")) {
                    // 高度足够时用全宽，否则裁掉右侧
                    if (bmpRight.getHeight() > screenScale * 135.0 && serviceName.contains("Child_TrxxylSrDdzService")) {
                        right = result.getWidth();
                    } else {
                        rightTrim = cutw;
                    }
                    left = 1;
                } else if (serviceName.contains("Child_JxqpPy")) {
                    rightTrim = cutw;
                    left = 1;
                } else if (serviceName.contains("Child_Wzcy")) {
                    right = result.getWidth();
                    left = 1;
                } else {
                    rightTrim = cutw;
                }

                System.out.println("第二排：" + left + "," + right + "," + top + ",imgw=" + bmpRight.getWidth() + ",ingh=" + bmpRight.getHeight() + ",h=" + cutHeight);

                // Nothing is appended unless a left edge was found, right is nonzero and the span
                // exceeds the scaled minSpan.
                if (left >= 0 && right != 0 && right - left > (int) (minSpan * screenScale)) {
                    // For example, right=300 and rightTrim=40 give 262. If that would fall left of
                    // left, only 2 pixels are taken off instead.
                    int trimmedRight = right - rightTrim + 2;
                    if (trimmedRight - left < 0) {
                        right -= 2;
                    } else {
                        right = trimmedRight;
                    }
                    // The second strip needs top+cutHeight rows to fit inside the bitmap height,
                    // or it is skipped.
                    if (right - left > 0 && bmpRight.getHeight() - (cutHeight + top) > 0) {
                        bmpMerge = imageUtil.cropRect(bmpRight, left, top, right, top + cutHeight);
                        result = comparer.concatHorizontal(result, bmpMerge);

                        comparer.recycleBitmap(bmpMerge);
                    }
                }
            } else if (extraCut > 1) {
                // This strip starts 3 scaled pixels above cutHeight and ends extraCut below it.
                // With a scale of 2 it starts 6 pixels above.
                bmpMerge = imageUtil.cropRect(bmpRight, 0, cutHeight - (int) (3 * screenScale), bmpRight.getWidth(), cutHeight + extraCut);
                result = comparer.concatHorizontal(result, bmpMerge);
                comparer.recycleBitmap(bmpMerge);
            }

        } catch (Exception e) {
            // Errors are only printed. The caller still gets the first strip, with or without the
            // appended part.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按区域裁剪并检测出牌
     */
    private void cropRegion(String name, Mat edges, Mat srcColor, int x, int y, int w, int h) {
        // The ROI is clamped so it ends one pixel inside the source. If x+w reaches the extent, w
        // becomes extent-x-1.
        if (x + w >= srcColor.cols()) {
            w = srcColor.cols() - x - 1;
        }
        if (y + h >= srcColor.rows()) {
            h = srcColor.rows() - y - 1;
        }
        Rect roi = new Rect(x, y, w, h);

        Mat roiEdge = new Mat(edges, roi);
        Mat roiColor = new Mat(srcColor, roi);

        detectCards(roiEdge, roiColor, name);

        roiEdge.release();
        roiColor.release();
    }

    public void processOutFrame(Bitmap image, float y, float h, float x, float w, final String isleft) {
        long beforeopencv = System.currentTimeMillis();
        Bitmap bmpUse = image;

        // With orientation 1, the frame is first narrowed to cropBounds[0] as left and
        // cropBounds[3] as width.
        if (orientation == 1 && (cropBounds[0] > 0 || MyApp.valuesX[2] > 0)) {
            final int left = cropBounds[0];
            final int w2 = cropBounds[3];

            bmpUse = imageUtil.cropRectSafe(image, left, 0, w2, image.getHeight());
        }

        Bitmap sub = imageUtil.cropByRatioAlt(bmpUse, x, y, w, h);
        Mat mat = MatBitmapConverter.toMat(sub);

        Mat bmpHsvFilter = new Mat();
        // Only "out" runs the HSV filter. For any other value bmpHsvFilter stays empty, and the
        // branch below resets all counters.
        if (isleft.equals("out")) {
            // 中至炸弹使用专用的颜色过滤
            if (serviceName.contains("Child_Zhongzhi_ZhadanService")) {
                // This service passes only hsvParams[6] plus the fixed 1600; the other services
                // pass all seven values.
                opencvUtil.jniImageOutHsvZhadan(mat.getNativeObjAddr(), bmpHsvFilter.getNativeObjAddr(),
                        hsvParams[6],
                        1600);
            } else {
                opencvUtil.jniImageOutHsvCom(mat.getNativeObjAddr(), bmpHsvFilter.getNativeObjAddr(),
                        hsvParams[0],
                        hsvParams[1],
                        hsvParams[2],
                        hsvParams[3],
                        hsvParams[4],
                        hsvParams[5],
                        hsvParams[6],
                        1600);
            }
        }

        if (bmpHsvFilter.cols() > 0 && bmpHsvFilter.rows() > 0) {
            int imgw = mat.cols();
            int imgh = mat.rows();

            // 左牌
            if (regionConfig.getCardRegionD()[0] == 1) {
                // Regions are given as divisors of the frame size, e.g. imgw=1080 with divisor 4
                // gives x1=270. A zero offset divisor means 0, and a zero height divisor means
                // down to the bottom. Index 3 has no guard and must be nonzero.
                int x1 = regionConfig.getCardRegionD()[1] > 0 ? (int) (imgw / regionConfig.getCardRegionD()[1]) : 0;
                int y1 = regionConfig.getCardRegionD()[2] > 0 ? (int) (imgh / regionConfig.getCardRegionD()[2]) : 0;
                int w1 = (int) (imgw / regionConfig.getCardRegionD()[3]);
                int h1 = regionConfig.getCardRegionD()[4] > 0 ? (int) (imgh / regionConfig.getCardRegionD()[4]) : imgh - y1;
                cropRegion("left", bmpHsvFilter, mat, x1, y1, w1, h1);
            }

            // 右牌位
            if (regionConfig.getCardRegionA()[0] == 1) {
                int x1 = regionConfig.getCardRegionA()[1] > 0 ? (int) (imgw / regionConfig.getCardRegionA()[1]) : 0;
                int y1 = regionConfig.getCardRegionA()[2] > 0 ? (int) (imgh / regionConfig.getCardRegionA()[2]) : 0;
                int w1 = (int) (imgw / regionConfig.getCardRegionA()[3]);
                int h1 = regionConfig.getCardRegionA()[4] > 0 ? (int) (imgh / regionConfig.getCardRegionA()[4]) : imgh - y1;
                cropRegion("right", bmpHsvFilter, mat, x1, y1, w1, h1);
            }

            // pop 区域
            if (regionConfig.getCardRegionB()[0] == 1) {
                int x1 = regionConfig.getCardRegionB()[1] > 0 ? (int) (imgw / regionConfig.getCardRegionB()[1]) : 0;
                int y1 = regionConfig.getCardRegionB()[2] > 0 ? (int) (imgh / regionConfig.getCardRegionB()[2]) : 0;
                int w1 = (int) (imgw / regionConfig.getCardRegionB()[3]);
                int h1 = regionConfig.getCardRegionB()[4] > 0 ? (int) (imgh / regionConfig.getCardRegionB()[4]) : imgh - y1;
                cropRegion("pop", bmpHsvFilter, mat, x1, y1, w1, h1);
            }

        } else {
            // An empty filter result resets the stability counts, so a stale count cannot carry
            // into the next frames.
            leftCount = 0;
            rightCount = 0;
            popCount = 0;
        }
        sub.recycle();
        mat.release();
        bmpHsvFilter.release();
    }

    /**
     * 加载配置参数
     */
    public void applyProfile(ServiceProfile profile) {
        // This must run before frames are processed. Until screenScale is nonzero, run() only
        // logs.
        regionConfig.applyProfile(profile);
        screenScale = regionConfig.getBmpInfo()[2];
        hsvParams = regionConfig.getOutArrHsv();
        cropX = regionConfig.getOutArea()[0];
        cropY = regionConfig.getOutArea()[1];
        cropWidth = regionConfig.getOutArea()[2];
        cropHeight = regionConfig.getOutArea()[3];
        thresholdX = regionConfig.getOutArea()[6];
        boxOffset = regionConfig.getTwoOutArea()[1];
        minSpan = regionConfig.getCardWidth();
        roiHeightRatio = regionConfig.getCardHeight();

        extraHeightRatio = regionConfig.getCardScale();
        // Config sizes are multiplied by screenScale to get pixels, e.g. 60 × 1.5 = 90.
        cutHeight = (int) (roiHeightRatio * screenScale);
        extraCut = (int) (extraHeightRatio * screenScale);

        if (regionConfig.getPlayerInfo()[1] == 1) {
            trimEnabled = true;
        }
        cutWidth = (int) (regionConfig.getCardInfo()[4] * screenScale);
        trimOffset = regionConfig.getCardInfo()[5];

        yOffset = regionConfig.getTwoOutArea()[2];
        Log.e("长乐", "cutW=" + cutWidth);
    }

    /**
     * 检查图像是否发生变化，并裁剪有效区域
     */
    public void checkSide(Mat mat, String side, Mat srcColor) {


        // The right cutWidth columns are dropped only when more than 10 columns remain afterwards.
        if (cutWidth > 0 && (mat.cols() - cutWidth) > 10) {
            Rect rect = new Rect(0, 0, mat.cols() - cutWidth, mat.rows());
            mat = new Mat(mat, rect);
        }

        Bitmap bmpNow = MatBitmapConverter.toBitmapRgb565(mat);
        Bitmap bmpRightColor = MatBitmapConverter.toBitmapRgb565(srcColor);
        double similarity = 0;
        // Crops 10 pixels wide or narrower are ignored, and their counters and last bitmaps stay
        // unchanged.
        if (bmpNow.getWidth() > 10) {
            if (side.equals("left")) {
                // The first crop of a region sets its count to 0. Each later unchanged crop adds
                // 1, and any change resets the count to 0.
                if (lastLeft == null) {
                    leftCount = 0;
                } else {
                    similarity = comparer.similarityExact(bmpNow, lastLeft);
                    if (similarity < similarityThreshold) {
                        leftCount = 0;
                    } else {
                        leftCount++;
                    }
                }
                lastLeft = bmpNow;
            } else if (side.equals("right")) {

                if (lastRight == null) {
                    rightCount = 0;
                } else {
                    similarity = comparer.similarityExact(bmpNow, lastRight);

                    if (similarity < similarityThreshold) {
                        rightCount = 0;
                    } else {
                        rightCount++;
                    }
                }
                lastRight = bmpNow;
            } else if (side.equals("pop")) {
                if (lastPop == null) {
                    popCount = 0;
                } else {
                    similarity = comparer.similarityExact(bmpNow, lastPop);

                    if (similarity < similarityThreshold) {
                        popCount = 0;
                    } else {
                        popCount++;
                    }
                }
                lastPop = bmpNow;
            }
            // The similarity stays 0 for a region's first crop and for an unknown side, so nothing
            // is merged then.
            if (similarity > 0.8) {
                int v = (int) ((boxOffset + 5) * screenScale);

                if (serviceName.contains("Child_Wzcy")) {
                    v = (int) (boxOffset * screenScale);
                }

                Bitmap bmpMerge = mergeCrops(bmpNow, v, backgroundColor, bmpRightColor, cutWidth);

                BitmapEdgeScanner.logStart(bmpMerge, "cout/" + side + "/" + similarity);

                if (bmpMerge != null) {
                    if (side.equals("left")) {
                        // A crop is queued only while the count is 2 to 15. A region that stays
                        // still is therefore offered up to 14 times, then no more until it
                        // changes.
                        if (leftCount < 16 && leftCount > 1) {
                            leftQueue.offer(bmpMerge);
                        }
                    } else if (side.equals("right")) {
                        if (rightCount < 16 && rightCount > 1) {
                            rightQueue.offer(bmpMerge);
                        }
                    } else if (side.equals("pop")) {
                        if (popCount < 16 && popCount > 1) {
                            popQueue.offer(bmpMerge);
                        }
                    }
                }
            }
            bmpRightColor.recycle();
        }
    }

    /**
     * 提取出牌区域
     */
    public void detectCards(Mat mat, Mat color, String side) {

        try {
            long beforeopencv1 = System.currentTimeMillis();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // RETR_EXTERNAL keeps only outer contours, so nested shapes inside a card are not
            // handled separately.
            Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {

                int index = 0;

                for (MatOfPoint contour : contours) {
                    // index starts at 1 after this increment, so index-1 is the current contour's
                    // position in contours.
                    index += 1;

                    Moments moments = Imgproc.moments(contour);   // 计算轮廓矩
                    double contourLength = moments.m01;
                    double contourWidth = moments.m00;
                    double contourX = moments.m10;
                    double contourY = moments.m00;

                    if (contourWidth > 1300) {
                        int contourIndex = index - 1;
                        Rect boundingRect = Imgproc.boundingRect(contours.get(contourIndex));  // 获取轮廓边界矩形

                        int boundW = boundingRect.width;
                        int boundH = boundingRect.height;

                        // 过滤掉太小或超出范围的轮廓
                        if (!(boundW > 50 * screenScale && boundH > 65 * screenScale
                                && boundW < mat.cols() && boundH < mat.rows())) {
                            continue;
                        }

                        // 宽高都超过配置下限
                        boolean isRightBottom = (boundingRect.width > regionConfig.getOutArea()[4] * screenScale && boundingRect.height > regionConfig.getOutArea()[5] * screenScale);
                        // 高度低于配置上限
                        boolean isTopEdge = boundingRect.height < regionConfig.getOutArea()[7] * screenScale;

                        // A box also passes when it clears thresholdX and boxOffset, even if it
                        // fails the OutArea limits.
                        boolean isTwoOut = boundingRect.width > thresholdX * screenScale &&
                                boundingRect.height > boxOffset * screenScale;


                        int top = (int) (trimOffset * screenScale);
                        int offset = (int) (1 * screenScale);
                        int newWidth = boundingRect.width - offset;
                        boolean valid;

                        if (serviceName.contains("Child_BfGdService")) {
                            valid = (isRightBottom && isTopEdge) || isTwoOut;
                            // This service also rejects boxes whose b is 0, except in the pop
                            // region.
                            if (valid && boundingRect.y == 0 && !side.equals("pop")) {
                                valid = false;
                            }
                        } else {
                            valid = (isRightBottom && isTopEdge) || isTwoOut;
                        }


                        if (valid) {
                            Scalar scalar = new Scalar(255, 255, 255);
                            Imgproc.drawContours(mat, contours, contourIndex, scalar, Imgproc.FILLED);

                            // The box loses offset pixels on its left and trimOffset scaled rows
                            // at its top.
                            Rect rect2 = new Rect(
                                    boundingRect.x + offset,
                                    boundingRect.y + top,
                                    newWidth,
                                    boundingRect.height - top
                            );

                            Mat cardMat = new Mat(color, rect2);

                            Mat cardRoi = new Mat(mat, rect2);
                            // The color crop goes in as checkSide's mat and the filter crop as its
                            // srcColor. checkSide uses srcColor only for the edge search in
                            // mergeCrops.
                            checkSide(cardMat, side, cardRoi);
                            cardMat.release();
                        }
                    }
                }
            }
            color.release();
            hierarchy.release();
            mat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否为横屏
     */
    public void setLandscape(boolean isLand) {
        landscape = isLand;
        Log.e(logTag, "isLandscape=" + isLand);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // landscape is tested once per pass. It must be true before the thread starts or run()
            // returns at once, and setting it false stops the loop after the current frame.
            while (landscape) {
                long beforeopencv1 = System.currentTimeMillis();
                // The 39 ms sleep limits the loop to roughly 25 frames per second.
                Thread.sleep(39);
                if (screenScale != 0) {
                    Bitmap image = null;
                    // The size is checked again under the lock. The frame stays at the head until
                    // processing ends and is only then polled.
                    if (outQueue.size() > 0) {
                        synchronized (outQueue) {
                            if (outQueue.size() > 0) {
                                image = outQueue.peek();
                                try {
                                    processOutFrame(image, cropY, cropHeight, cropX, cropWidth, "out");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                outQueue.poll();
                                // The frame is recycled here; processOutFrame recycles only its
                                // own sub crop.
                                comparer.recycleBitmap(image);
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + screenScale + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
