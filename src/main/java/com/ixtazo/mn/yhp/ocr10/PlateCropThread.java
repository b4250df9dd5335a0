/*
 * Takes full screen frames from the outgoing-frame queue, finds card plates in the played-card
 * area, and feeds stable crops to the left, right and pop queues that OcrThread reads. processOut
 * crops the frame, trimming black side bands in black mode, and has a native HSV routine build a
 * mask. detectContours then keeps large blobs on that mask and sorts them into sides by centroid
 * x. saveCrop compares each side's crop with the previous one and enqueues a strip from cropPlate
 * only after the crop has stayed nearly identical for several frames. setParams must supply scale
 * and geometry before run, and setLandscape(true) keeps the loop alive.
 */
package com.ixtazo.mn.yhp.ocr10;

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
import org.opencv.core.MatOfPoint;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Moments;
import org.opencv.imgproc.Imgproc;

public class PlateCropThread implements Runnable {


    private static Queue<Bitmap> queueOuts = BitmapQueues.outFrameQueue; // 出牌区域

    private static Queue<Bitmap> queueLeft = BitmapQueues.leftQueue; // 出牌区域
    private static Queue<Bitmap> queueRight = BitmapQueues.rightQueue; // 出牌区域

    private static Queue<Bitmap> queuePop = BitmapQueues.popQueue; // 出牌区域


    private GameServiceBridge ocrThread;
    private CopencvUtil cvUtil;

    /**
     * After setLandscape this is the same array as MyApp.valuesX. In black mode, index 0 and index
     * 3 give the x range that is kept.
     */
    protected int[] blackArea = new int[4];
    private String threadName ="截取出牌区域线程";
    private boolean landscape = false;
    private int screenType = 0;
    private String serviceName = "";
    private ImageComparator imageUtil = new ImageComparator();
    /**
     * Seven values passed in order to the native mask routine. setParams stores the caller's array
     * itself.
     */
    private int[] hsvParams = new int[7];

    // 缩放比
    private double offsetX = 0, scale = 0;
    private float cropWidthF = 0;
    private float cropTop = 0, cropBottom = 0, leftMargin = 0, rightMargin = 0;
    private float plateWidth = 0, plateHeight = 0;
    /**
     * Pixel thresholds from setParams. minLeftX bounds box width, while minRightX and maxRightX
     * bound box height.
     */
    private double minLeftX =0,minRightX=0,maxRightX=0;
    private float topMargin = 0;


    private BitmapEdgeScanner cropper;

    /**
     * A crop scoring at or above this against the previous crop on the same side counts as an
     * unchanged frame.
     */
    private double similarityThreshold = 0.9999;

    /**
     * Colour passed to the edge scanner in cropPlate.
     */
    private int fillColor = 15131875;
    private int rightTrim = 0;
    private int xPadding = 1;
    /**
     * Each side keeps its previous crop and a count of consecutive near-identical crops. saveCrop
     * updates them, and processOut clears all counts when it produces no mask.
     */
    private Bitmap lastLeft = null;
    private int countLeft = 0;
    private Bitmap lastRight = null;
    private int countRight = 0;

    private Bitmap lastPop = null;
    private int countPop = 0;


    /**
     * Never set to true in this class, so middle blobs are ignored.
     */
    private boolean popEnabled = false;
    private int yPadding = 0;

    public PlateCropThread(Context context, Service service) {
        // 获取是黑白模式
        screenType = UpdatePrefs.getOpenBlack(context);
        cvUtil = new CopencvUtil(); // opencv
        serviceName = ServiceStopper2.getContextSimpleName(context);// 子服务标识
        cropper = new BitmapEdgeScanner();
        ocrThread = new GameServiceBridge(context, service);

    }

    public void setParams(double scale, double offsetX, float cropWidthF, float cropTop, float cropBottom,
                          float plateHeight, float plateWidth, float leftMargin, float rightMargin, float topMargin,
                          int[] hsvParams, int rightTrim,int minLeft,int minRight ,int maxRight,int yPadding) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.cropWidthF = cropWidthF;
        this.cropTop = cropTop;
        this.cropBottom = cropBottom;
        this.plateHeight = plateHeight;
        this.plateWidth = plateWidth;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;

        this.hsvParams = hsvParams;
        this.rightTrim = rightTrim;

        //最小或者最大值
        this.minLeftX =minLeft*scale;
        this.minRightX =minRight*scale;
        this.maxRightX =maxRight*scale;
        this.yPadding =yPadding;

        System.out.println("ThsgReadT_pdks=" +"virH="+scale);
    }

    private Bitmap cropPlate(Bitmap bitmap, int marginWidth, int color, Bitmap src_bitmap, int trimWidth, String position) {
        // Base strip: the full width less 2 pixels and the top plateHeight*scale rows. It is
        // returned alone when neither extension applies.
        Bitmap result = cropper.cropRect(bitmap, 0, 0,
                bitmap.getWidth() - 2, (int) (plateHeight * scale));
        if (result != null) {
            // Both tests need a width over 4.5 plate widths. isGk also needs room for a band below
            // the margin, so isGk implies isMb whenever plateHeight is non-negative.
            boolean isMb = ((bitmap.getHeight() > marginWidth)&& bitmap.getWidth()>plateWidth*scale*4.5);
            boolean isGk = ((bitmap.getHeight() > marginWidth + plateHeight * scale)&& bitmap.getWidth()>plateWidth*scale*4.5);

            if (isGk || isMb) {
                int startY = (int) (topMargin * scale);
                int startX = 1;
                int endX;
                // Child_Lqxx uses fixed edges at 1 and at the mask width minus 8. Other services
                // ask the edge scanner for both edges on the mask bitmap at row startY.
                if (serviceName.contains("Child_Lqxx_PdkSpeService")) {
                    endX = src_bitmap.getWidth() - 8;
                } else {
                    startX = cropper.findLeftEdge(src_bitmap, color, startY);
                    endX = cropper.findRightEdge(src_bitmap, color, startY);
                }

                // Bands are added only when the span is wider than one plate and subtracting
                // trimWidth still leaves a positive end.
                if (startX >= 0&& endX != 0&& endX - startX > (int) (plateWidth * scale)&&endX - trimWidth + 2 > 0) {
                    int endY = startY + (int) (plateHeight * scale);
                    if (isGk) {
                        // For example, with scale 2, topMargin 20 and plateHeight 30, the bands
                        // span rows 40–100 and 80–140. A bitmap taller than 440 instead gets rows
                        // 70–130 and 140–200.
                        int startY2 = (int) (topMargin * scale) * 2;
                        int endY2 = startY2;
                        endY2 = endY2 + (int) (plateHeight * scale);
                        if (bitmap.getHeight() > scale * 220) {
                            // 特殊处理高的情况
                            startY = (int) ((topMargin + 15) * scale);
                            endY = startY
                                    + (int) (plateHeight * scale);
                            startY2 = (int) ((topMargin + 15) * scale) * 2;
                            endY2 = startY2;
                            endY2 = endY2 + (int) (plateHeight * scale);
                        }
                        Bitmap bmp_cut1 = cropper.cropRect(bitmap, startX, startY,
                                endX, endY);
                        Bitmap bmp_cut2 = cropper.cropRect(bitmap, startX, startY2,
                                endX, endY2);

                        Bitmap concatenated = imageUtil.concatHorizontal(bmp_cut1, bmp_cut2);
                        // The final strip is the top band, then band one, then band two, side by
                        // side.
                        result = imageUtil.concatHorizontal(result, concatenated);
                        ocrThread.recycleBitmap(bmp_cut1);
                        ocrThread.recycleBitmap(bmp_cut2);
                        ocrThread.recycleBitmap(concatenated); // 不需要

                    } else if (isMb) {
                        Bitmap bmp_cut1 = cropper.cropRect(bitmap, startX, startY,
                                endX, endY);
                        result = imageUtil.concatHorizontal(result, bmp_cut1);
                        ocrThread.recycleBitmap(bmp_cut1);
                    }

                }
            }
        }
        return result;
    }

    public void processOut(Bitmap sevBitmap, float percentTop, float percentBottom, float percentWidth, String region) {
        System.currentTimeMillis();
        Bitmap bitmapC = sevBitmap;
        // Black mode trims the frame to x from blackArea[0] to blackArea[3] before the ratio crop.
        if (screenType == 1 && (this.blackArea[0] > 0 || MyApp.valuesX[2] > 0)) {
            // 黑白模式
            bitmapC = cropper.cropRect(sevBitmap, blackArea[0], 0, blackArea[3], sevBitmap.getHeight());
        }

        Bitmap bitmapOut_big = cropper.cropByRatio(bitmapC,
                percentWidth, percentTop, percentBottom, 0);

        // 转换为 Mat
        Mat bmp_MatIn = MatBitmapConverter.toMat(bitmapOut_big); // 原图 out
        Mat dest2_ceshi = new Mat();// 出牌区阴影处理后的

        // A mask is built only for the "out" region. Any other label leaves dest2_ceshi empty,
        // which resets the counters below.
        if (region.equals("out")) {
            //阴影处理
            if (serviceName.contains("Child_Jj") || serviceName.contains("Child_LzDdzqService")) {
                // Child_Jj and Child_LzDdzqService use the nine-argument form. All other services
                // pass 1400 as an extra argument.
                cvUtil.jniImageOutHsvCom(bmp_MatIn.getNativeObjAddr(), dest2_ceshi.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4],
                        hsvParams[5], hsvParams[6]);
            } else {
                // 综合
                cvUtil.jniImageOutHsvCom(bmp_MatIn.getNativeObjAddr(), dest2_ceshi.getNativeObjAddr(), hsvParams[0], hsvParams[1], hsvParams[2], hsvParams[3], hsvParams[4],
                        hsvParams[5], hsvParams[6], 1400);
            }
        }
        // 边缘检测
        if (dest2_ceshi.cols() > 0 && dest2_ceshi.rows() > 0) {
            detectContours(dest2_ceshi, bitmapOut_big, region);
        } else {
            // 过滤噪音
            countLeft = 0;
            countRight = 0;
            countPop = 0;
        }
        // detectContours has already handed this same bitmap to recycleBitmap.
        bitmapOut_big.recycle();
        bmp_MatIn.release();

    }

    public void detectContours(Mat destMat, Bitmap src_bitmap, String position) {
        try {
            System.currentTimeMillis();
            Mat bmp_MatOut = new Mat();
            // Colour copy of the cropped frame. The out crops come from it, and the outOcr crops
            // come from the mask.
            Utils.bitmapToMat(src_bitmap, bmp_MatOut);

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            // 查找外轮廓
            Imgproc.findContours(destMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.size() > 0) {
                int i = 0;
                for (MatOfPoint contour : contours) {
                    ++i;
                    Moments moments = Imgproc.moments(contour);
                    // compute contour area
                    double area = moments.m00;

                    // remove small objects
                    if (area > 1000) {
                        int cx = (int) (moments.m10 / moments.m00);
                        //得到轮廓的外接矩形坐标
                        Rect rect = Imgproc.boundingRect(contours.get(i - 1));
                        // Only out-region boxes at least 50 x 65 scaled units, and narrower than
                        // destMat.cols(), are considered.
                        if (position.equals("out") && (rect.width >scale * 50 && rect.height  > scale * 65&&rect.width<destMat.cols())) { // 比较小的不要
                            // The box passes if either size window holds: width and height from
                            // setParams' minLeft, minRight and maxRight, or from leftMargin and
                            // rightMargin.
                            boolean b1 = (rect.width > minLeftX && rect.height > minRightX && rect.height < maxRightX);
                            boolean b2 = (rect.width > leftMargin * scale && rect.height > rightMargin * scale);
                            if (b1 || b2) {
                                // 满足条件的偏移
                                int yP = (int) (yPadding * scale);  //y方向内缩
                                int xP = (int) (xPadding * scale); // x方向内缩
                                // Only the left and top edges move in, while the right and bottom
                                // edges stay put. For example, with scale 2 and xPadding 1, x 100
                                // and width 200 become x 102 and width 198, still ending at 300.
                                Rect rect2 = new Rect(rect.x +xP,rect.y + yP ,rect.width -xP,rect.height -yP);

                                // Both Mats are views that share pixels with their source. Black
                                // fills of contours earlier in the list therefore show up inside
                                // later mask crops.
                                Mat out = new Mat(bmp_MatOut, rect2); // 白色区域
                                Mat outOcr = new Mat(destMat, rect2); // 阴影区域
                                String side;
                                // For example, with a mask 900 columns wide, cx above 500 goes
                                // right, below about 428 goes left, and anything between goes to
                                // pop only when popEnabled is set.
                                if (cx > destMat.cols() / 1.8) {
                                    side = "right";
                                    saveCrop(out, side, outOcr);
                                } else if (cx < destMat.cols() / 2.1) {
                                    side = "left";
                                    saveCrop(out, side, outOcr);
                                } else if (popEnabled) {
                                    side = "pop"; // 中间弹出
                                    saveCrop(out, side, outOcr);
                                }

                                out.release();

                            }
                        } else {
                            // 黑色覆盖
                            Imgproc.drawContours(destMat, contours, i - 1, new Scalar(0, 0, 0),
                                    Imgproc.FILLED);
                        }

                    } else {
                        // 黑色覆盖
                        Imgproc.drawContours(destMat, contours, i - 1, new Scalar(0, 0, 0), Imgproc.FILLED);
                    }

                }
            }

            bmp_MatOut.release();
            hierarchy.release();
            // This releases the mask that processOut allocated.
            destMat.release();
            ocrThread.recycleBitmap(src_bitmap);

        } catch (Exception e) {
            // Any error skips the releases above and the recycling of src_bitmap.
            e.printStackTrace();
        }

    }

    public void saveCrop(Mat out, String position, Mat outOcr) {
        // The right side is trimmed only if more than 10 columns remain. For example, 300 columns
        // with rightTrim 40 become 260.
        if (rightTrim > 0 && out.cols() > 10) {
            if (out.cols() - rightTrim > 10) {
                Rect stopC = new Rect(0, 0, out.cols() - rightTrim, out.rows());
                out = new Mat(out, stopC); // 截取便于识别的区域
                outOcr = new Mat(outOcr, stopC);
            }
        }
        Bitmap outBitmap = MatBitmapConverter.toBitmapRgb565(out);

        Bitmap ocrBitmap = MatBitmapConverter.toBitmapRgb565(outOcr);

        double similarity = 0;

        // Crops 10 pixels wide or narrower are ignored, and the counters stay as they are.
        if (outBitmap.getWidth() > 10) {
            if (position.equals("left")) {
                if (lastLeft != null ) {
                    similarity = imageUtil.similarityExact(outBitmap, lastLeft);
                }
                // The count restarts on a first or changed crop and grows by one for each
                // near-identical crop.
                if (lastLeft == null || similarity < similarityThreshold) {
                    countLeft = 0;
                } else {
                    countLeft = countLeft + 1;
                }
                lastLeft = outBitmap;

            } else if (position.equals("right")) {
                if (lastRight != null) {
                    similarity = imageUtil.similarityExact(outBitmap, lastRight);
                }
                if (lastRight == null || similarity < similarityThreshold) {
                    countRight = 0;
                } else {
                    countRight = countRight + 1;
                }
                lastRight = outBitmap;

            } else if (position.equals("pop")) {
                if (lastPop != null) {
                    similarity = imageUtil.similarityExact(outBitmap, lastPop);
                }
                if (lastPop == null || similarity < similarityThreshold) {
                    countPop = 0;
                } else {
                    countPop = countPop + 1;
                }
                lastPop = outBitmap;
            }

            // The first crop on a side has similarity 0 and is never cut. A crop scoring between
            // 0.8 and 0.9999 is cut, but its count was just reset to 0, so it is not queued.
            if (similarity>0.8){ // 用于截取
                Bitmap srcBitmap = cropPlate(outBitmap, (int) (rightMargin * scale), fillColor,  ocrBitmap, rightTrim, position);
                if(srcBitmap!=null){
                    // 连续相同帧数在范围内才入队
                    if (position.equals("left")) {
                        // Counts 2 through 13 mean the 3rd through 14th consecutive near-identical
                        // crop is queued, which gives up to 12 copies of one plate. Later repeats
                        // are dropped.
                        if (countLeft < 14 && countLeft > 1) {
                            queueLeft.offer(srcBitmap);
                        }
                    } else if (position.equals("right")) {
                        if (countRight < 14 && countRight > 1) {

                            queueRight.offer(srcBitmap);
                        }
                    } else if (position.equals("pop")) {
                        if (countPop < 14 && countPop > 1) {
                            queuePop.offer(srcBitmap);
                        }
                    }
                }

            }

            ocrBitmap.recycle();

        }
    }

    public void setLandscape(boolean isLandscape) {
        // run exits at its next check when this is false.
        landscape = isLandscape;
        // This assignment shares the array rather than copying it, so later changes to
        // MyApp.valuesX are visible here.
        blackArea = MyApp.valuesX;
        Log.e(threadName, "isLandscape=" + isLandscape+",black_area="+blackArea[0]);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());

        try {
            Bitmap sevBitmap = null;
            while (true) {
                if (!landscape) {
                    break;
                }
                System.currentTimeMillis();
                Thread.sleep(35);

                //2.出牌区
                if(queueOuts.size()>0){ // 加锁确保同步
                    synchronized (queueOuts) {
                        if (queueOuts.size() > 0) {
                            sevBitmap = queueOuts.peek();
                            // Per-frame errors are caught here, so the loop keeps going and the
                            // frame is still removed and recycled.
                            try {
                                processOut(sevBitmap, cropTop, cropBottom, cropWidthF,"out");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            queueOuts.poll();
                            ocrThread.recycleBitmap(sevBitmap);//释放资源
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only an interrupted sleep or an error outside the per-frame guard reaches this
            // point, and it ends the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }

    }

}
