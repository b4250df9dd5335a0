/*
 * A background loop takes screen frames from a shared queue, cuts out the played-card area and
 * sorts the card groups found there by horizontal position into left, right or middle ("pop")
 * queues. processFrame crops black bars and the configured area, thresholds it with the native HSV
 * call, and gives the mask to classifyCard. A row of three evenly spaced cards is logged as bottom
 * cards; otherwise scanContours cuts each large contour and handleCrop forwards it once the same
 * image repeats across frames. configure supplies sizes, and setLandscape(true) must be called
 * before run keeps looping.
 */
package com.ixtazo.mn.yhp.vision.reader;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.capture.thread.GameServiceBridge;
import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.mn.yhp.vision.detect.CardRowDetector;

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
     * Replaced by MyApp.valuesX in setLandscape, sharing that array; processFrame uses index 0 and
     * index 3 as the left and right crop edges.
     */
    protected int[] blackArea = new int[4];
    private CopencvUtil cvUtil;
    private BitmapEdgeScanner cutter;
    private String logTag = "截取出牌区域线程";
    private String modelName = "";
    private boolean landscape = false;
    private ImageComparator imageCompare = new ImageComparator();
    /**
     * Seven thresholds passed in order to the native HSV call; configure replaces the array.
     */
    private int[] hsvRange = new int[7];
    private double scaleRef = 0;
    private double scale = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float cropWidth = 0;
    private float bandRatio = 0;
    private float cardHeight = 0;
    private float minRatio = 0;
    private float maxRatio = 0;
    /**
     * These three gap limits are stored already multiplied by scale in configure, unlike the float
     * ratios, which are scaled where they are used.
     */
    private double minGapLow = 0;
    private double minGapHigh = 0;
    private double maxGapHigh = 0;
    private float topRatio = 0;
    private GameServiceBridge saver;
    /**
     * A similarity at or above this counts as the same image as the previous frame for that
     * position.
     */
    private double matchThreshold = 0.9999;
    private int colorMask = 0xE6E4E3;
    private int leftCut = 0;
    private int sideMargin = 1;
    /**
     * For each position, the last forwarded bitmap and the number of consecutive frames that
     * matched it.
     */
    private Bitmap lastLeft = null;
    private int leftCount = 0;
    private Bitmap lastRight = null;
    private int rightCount = 0;
    private Bitmap lastPop = null;
    private int popCount = 0;
    private boolean popEnabled = false;
    private int topMargin = 0;
    private int deviceType = 0;
    /**
     * Static, so every instance reads the same input queue and feeds the same three output queues.
     */
    private static Queue<Bitmap> readQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    public OutCardReader(Context context, Service service) {
        // deviceType 1 enables the black-bar crop in processFrame.
        this.deviceType = UpdatePrefs.getOpenBlack(context);
        this.cvUtil = new CopencvUtil();
        this.modelName = ServiceStopper2.getContextSimpleName(context);
        this.cutter = new BitmapEdgeScanner();
        this.saver = new GameServiceBridge(context, service);
    }

    /**
     * Trims the card image to its first row and, when it is tall and wide enough to hold a second
     * row, appends that row to the right. With scale 2 and maxRatio 60, an image narrower than 360
     * keeps 200 rows (120+80) if it is taller than that, otherwise 120.
     */
    private Bitmap cutCard(Bitmap img, int maxH, int color, Bitmap mask, int detectRightEdge, String mask_out) {
        Bitmap result = null;
        int left = 0, top = 0;
        // Two columns are dropped at the right edge.
        int right = img.getWidth()-2;
        int bottom = (int) (maxRatio * scale) + (int) (40 * scale);
        //裁剪边框2像素
        if (img.getWidth() < 180 * scale && bottom < img.getHeight()) {
            result = cutter.cropRect(img, left, top, right, bottom);
        } else {
            bottom = (int) (maxRatio * scale);
            result = cutter.cropRect(img, left, top, right, bottom);
        }

        if (result != null) {
            // A second row is assumed only when the image is taller than maxH and wider than six
            // minimum card widths.
            int doHalf = ((img.getHeight() > maxH) && (img.getWidth() > minRatio * scale * 6)) ? 1 : 0;
            if (doHalf == 1) {
                top = (int) (topRatio * scale);
                left = 1;
                // The second row ends at the column findRightEdge reports on the mask at row top;
                // 0 means none was found.
                right = cutter.findRightEdge(mask, color, top);

                System.out.println("第2排：" + left + "," + right + ",cutW=" + detectRightEdge
                        + ",top=" + top + ",imgw=" + img.getWidth() + ",ingh=" + img.getHeight());

                // The second row is kept only if it is wider than one minimum card width and
                // reaches at least detectRightEdge-2.
                if ((right != 0) && ((right - 1) > (int) (minRatio * scale))
                        && ((right - detectRightEdge + 2) > 0)
                        ) {
                    bottom = top + (int) (maxRatio * scale);

                    Bitmap result2 = cutter.cropRect(img, left, top, right, bottom);
                    // result2 is recycled once it has been joined to the first row.
                    result = imageCompare.concatHorizontal(result, result2);
                    saver.recycleBitmap(result2);
                }
            }

        }

        return result;
    }

    /**
     * Forgets the last images and counts, so the next frame of each position starts a new run.
     */
    public void reset() {
        this.leftCount = 0;
        this.rightCount = 0;
        this.popCount = 0;
        this.lastLeft = null;
        this.lastRight = null;
        this.lastPop = null;
    }

    public void configure(double scale, double scaleRef, float offsetX, float offsetY,
                          float cropWidth, float maxRatio, float minRatio, float bandRatio,
                          float cardHeight, float topRatio, int[] hsvRange, int leftCut,
                          int minGapLow, int minGapHigh, int maxGapHigh,
                          int topMargin) {
        this.scale = scale;
        this.scaleRef = scaleRef;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.cropWidth = cropWidth;
        this.maxRatio = maxRatio;
        this.minRatio = minRatio;
        this.bandRatio = bandRatio;
        this.cardHeight = cardHeight;
        this.topRatio = topRatio;
        this.hsvRange = hsvRange;
        this.leftCut = leftCut;
        // The gap limits are turned into pixels here, e.g. 40 at scale 1.5 becomes 60.
        this.minGapLow = minGapLow * scale;
        this.minGapHigh = minGapHigh * scale;
        this.maxGapHigh = maxGapHigh * scale;
        this.topMargin = topMargin;
        System.out.println("Thsg_ddz=virH=" + scale);
    }

    /**
     * run passes offsetY, cropWidth and offsetX as the height, width and left ratios of the crop.
     */
    public void processFrame(Bitmap bitmap, float cropRatio_height, float cropRatio_width, float cropRatio_left, String sideType) {
        //处理宽屏、全面屏 保证截取一致
        Bitmap mbt = bitmap;
            // On deviceType 1 the black bars are cut away first, so screens with bars crop the
            // same area as screens without.
            if (deviceType == 1 && (blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
                mbt = cutter.cropRectSafe(bitmap, blackArea[0], 0, blackArea[3], bitmap.getHeight());
            }
        Bitmap cropped_cardOut = cutter.cropByRatio(mbt, cropRatio_left, cropRatio_height, 0, cropRatio_width);

        Mat mat_original = MatBitmapConverter.toMat(cropped_cardOut);//转mat 用模板的hsv值处理
        Mat mat_output = new Mat();
        // Only "out" runs the threshold; any other side type leaves mat_output empty, and the else
        // branch then resets the counts.
        if (sideType.equals("out")) {
            cvUtil.jniImageOutHsvCom(mat_original.getNativeObjAddr(), mat_output.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6]);
        }

        if (mat_output.cols() > 0 && mat_output.rows() > 0) {
            classifyCard(mat_output, cropped_cardOut, sideType);
        } else {
            // The counts reset but the last images are kept, so a later identical frame starts
            // counting from 1 again.
            leftCount = 0;
            rightCount = 0;
            popCount = 0;
        }

        // Both the crop and its Mat are released here; the bitmaps queued later come from new Mats
        // made in handleCrop.
        cropped_cardOut.recycle();
        mat_original.release();
    }

    public void classifyCard(Mat mat_output, Bitmap cropped_cardOut, String sideType) {
        try {
            // A row of three evenly spaced cards counts as the bottom cards, and that frame is not
            // scanned for played cards.
            boolean isBottomCard = CardRowDetector.containsCardRow(mat_output, MyApp.density);
            if (isBottomCard) {
                Logger.writeLog("猜测为底牌");
            } else {
                scanContours(mat_output, cropped_cardOut,sideType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last leftCut columns from the crop and mask, then compares the result with the
     * previous image of the same position. Only the second through twelfth consecutive matching
     * frames (count 1 to 11) are cut and offered to the output queue, so a changed image needs at
     * least one repeat before it is forwarded.
     */
    public void handleCrop(Mat jpeg, String pos, Mat maskSub) {
        if (leftCut > 0) {
            // The trim is skipped when fewer than 11 columns would remain, or for a narrow crop
            // under a Child_Wl model; e.g. 120 columns with leftCut 20 keep 100.
            if ((jpeg.cols() - leftCut > 10) &&
                    !(modelName.contains("Child_Wl") && jpeg.cols() < 90 * scale)) {
                Rect rect2 = new Rect(0, 0, jpeg.cols() - leftCut, jpeg.rows());
                jpeg = new Mat(jpeg, rect2);
                maskSub = new Mat(maskSub, rect2);
            }
        }

        Bitmap bmp = MatBitmapConverter.toBitmapRgb565(jpeg);
        Bitmap maskBmp = MatBitmapConverter.toBitmapRgb565(maskSub);

        double sim = 0;
        // Crops 10 pixels wide or less are ignored and do not touch the counts.
        if (bmp.getWidth() > 10) {
            if (pos.equals("left")) {
                if (lastLeft == null) {
                    leftCount = 0;
                } else {
                    // Any drop below matchThreshold restarts the count at 0; otherwise the count
                    // grows by 1 for each repeated frame.
                    sim = imageCompare.similarityExact(bmp, lastLeft);
                    if (sim < matchThreshold) {
                        leftCount = 0;
                    } else {
                        leftCount++;
                    }
                }
                lastLeft = bmp;
            } else if (pos.equals("right")) {
                if (lastRight == null) {
                    rightCount = 0;
                } else {
                    sim = imageCompare.similarityExact(bmp, lastRight);
                    if (sim < matchThreshold) {
                        rightCount = 0;
                    } else {
                        rightCount++;
                    }
                }
                lastRight = bmp;
            } else if (pos.equals("pop")) {
                if (lastPop == null) {
                    popCount = 0;
                } else {
                    sim = imageCompare.similarityExact(bmp, lastPop);
                    if (sim < matchThreshold) {
                        popCount = 0;
                    } else {
                        popCount++;
                    }
                }
                lastPop = bmp;
            }


            // sim stays 0 for the first image of a position, so nothing is queued until a second
            // frame has been compared.
            if (sim > 0.8) {
                // Anything taller than the card height plus 5, scaled, is treated by cutCard as
                // holding a second row.
                int verCardCut = (int) ((cardHeight + 5) * scale);
                Bitmap cuted = cutCard(bmp, verCardCut, colorMask, maskBmp, leftCut, pos);
                if (cuted != null) {
                    if (pos.equals("left")) {
                        if (leftCount < 12 && leftCount > 0) {
                            leftQueue.offer(cuted);
                        }
                    } else if (pos.equals("right")) {
                        if (rightCount < 12 && rightCount > 0) {
                            rightQueue.offer(cuted);
                        }
                    } else if (pos.equals("pop")) {
                        if (popCount < 12 && popCount > 0) {
                            popQueue.offer(cuted);
                        }
                    }
                }
            }
            maskBmp.recycle();
        }
    }

    /**
     * Also controls the run loop: false ends it after the current sleep.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        blackArea = MyApp.valuesX;
        this.reset();//重置上次记录
        Log.e(logTag, "isLandscape=" + landscape + ",black_area=" + blackArea[0]);
    }

    


    /**
     * Finds the outer contours of the mask and, for each one large enough, crops it from a fresh
     * copy of the frame and sorts it by centroid x into right, left or middle. With 540 columns,
     * cX above 300 is right, below 225 is left, and the rest goes to pop only when popEnabled is
     * true. This method releases mat_output.
     */
    public void scanContours(Mat mat_output, Bitmap cropped_cardOut, String sideType) {
        try {
            System.currentTimeMillis();
            Mat mat_resize = new Mat();
            Utils.bitmapToMat(cropped_cardOut, mat_resize);
            //查找出所有的轮廓
            List<MatOfPoint> image_contours = new ArrayList<MatOfPoint>();
            //轮廓的具体结构
            Mat hierarchy = new Mat();

            //这里传入的参数cv2.RETR_EXTERNAL表示只检测外轮廓
            //cv2.CHAIN_APPROX_SIMPLE表示压缩水平方向，垂直方向，对角线方向的元素，只保留该方向的终点坐标
            //返回的list中每个元素都是图像中的一个轮廓
            Imgproc.findContours(mat_output, image_contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (image_contours.size() > 0) {
                //提取最小矩形区域
                int offsetT = (int) (this.topMargin * this.scale);
                // Under a Child_Wl_ model a positive topMargin always trims at least one row, even
                // when scaling rounds it to 0.
                if (this.modelName.contains("Child_Wl_") && offsetT == 0 &&
                        this.topMargin > 0) offsetT = 1;
                int offsetL = (int) (this.sideMargin * this.scale);
                int index = 0;
                for (MatOfPoint contour : image_contours) {
                    index++;
                    Moments moments = Imgproc.moments(contour);
                    // The same 1300-pixel area limit and 50 by 65 scaled minimum box as
                    // CardRowDetector, but scaled by scale rather than density.
                    if (moments.m00 > 1300) {
                        int cX = (int) (moments.m10 / moments.m00);
                        Rect r = Imgproc.boundingRect(image_contours.get(index - 1));
                        double minW = 50 * this.scale, minH = 65 * this.scale;
                        if (sideType.equals("out")) {
                            if (r.width > minW && r.height > minH) {
                                // A box passes if it fits the scaled gap limits (wide enough,
                                // height between the two) or is both wider than bandRatio and
                                // taller than cardHeight, scaled.
                                boolean b1 = (r.width > this.minGapLow) &&
                                        (r.height > this.minGapHigh) && (r.height < this.maxGapHigh);
                                boolean b2 = (r.width > bandRatio * this.scale) &&
                                        (r.height > cardHeight * this.scale);
                                if ((b1 || b2)) {
                                    // The crop drops offsetL columns on the left and offsetT rows
                                    // on the top of the box, and cuts the mask at the same
                                    // rectangle.
                                    Rect rect2 = new Rect(r.x + offsetL, r.y + offsetT, r.width -
                                            offsetL, r.height - offsetT);
                                    //截取出指定区域的图像
                                    Mat cropped = new Mat(mat_resize, rect2);
                                    Mat maskSub = new Mat(mat_output, rect2);
                                    if (cX > mat_output.cols() / 1.8)
                                        handleCrop(cropped, "right", maskSub);
                                    else if (cX < mat_output.cols() / 2.4)
                                        handleCrop(cropped, "left", maskSub);
                                    else if (this.popEnabled) {
                                        handleCrop(cropped, "pop", maskSub);
                                    }

                                    cropped.release();

                                }//if

                            }//if
                        }//if
                    }//if
                }//for
            }//if

            mat_resize.release();
            hierarchy.release();
            mat_output.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        try {
            // Polls every 35 ms while landscape stays true.
            long sleepT = 35;//ms for read bitmap
            Bitmap ceB = null;
            while (landscape) {
                System.currentTimeMillis();
                Thread.sleep(sleepT);
                if (readQueue.size() > 0) {
                    // The size check is repeated inside the lock, since another thread may have
                    // emptied the queue between the first check and taking the lock.
                    synchronized (readQueue) {
                        if (readQueue.size() > 0) {
                            // The frame stays at the head of the queue while it is processed, then
                            // is removed and recycled, even if processFrame threw.
                            ceB = readQueue.peek();
                            try {
                                processFrame(ceB, offsetY, cropWidth, offsetX, "out");//OutArea
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            readQueue.poll();
                            this.saver.recycleBitmap(ceB);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception from processFrame is printed inside the loop; any other exception ends
            // the loop and the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
