/*
 * Crops the player's hand area from screenshots in two shared queues, masks it by an HSV range in
 * native code, and uses contour bounding boxes to find where the hand lies. cardType switches
 * between "Havesp" and "spcard" and selects how havesp frames are handled. "Havesp" frames look
 * for a wide contour and switch to "spcard". "spcard" frames crop the hand, trim its right edge
 * and pass it to compareFrames, which pushes stable crops onto the self queue that OcrThread
 * reads. configure must run first, because minWidth, the crop ratios and virtualHeight start at
 * zero. configure also writes MyApp.scale, which OcrThread reads.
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

// 截取手牌区域线程：裁剪手牌区域并判断手牌状态
public class SpReadThread implements Runnable {

    private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
    /**
     * This is the same queue OcrThread reads its own-hand bitmaps from; compareFrames is the only
     * producer in this file.
     */
    private static Queue<Bitmap> clearQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue;
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
    /**
     * Zero means the black-border check has not yet run in the current active period of
     * resultSender.checkState.
     */
    protected int blackFrameCount = 0;
    private String logTag = "截取手牌区域线程";
    /**
     * lastFrame holds the previous mask crop used by compareFrames. sameFrameCount counts
     * consecutive crops at or above similarityThreshold.
     */
    private Bitmap lastFrame = null;
    private int sameFrameCount = 0;
    private String deviceModel = "";
    private boolean landscape = false;
    private ImageComparator imageComparer = new ImageComparator();
    /**
     * Six values passed in this order to jniImageOutHsvCom; they are chosen by loadHsvRange.
     */
    private int[] hsvRange = new int[6];
    private double virtualWidth = 0.0;

    private double virtualHeight = 0.0;
    private float spTop = 0.0f;
    private float cropLeft = 0.0f;

    private float cropRight = 0.0f;
    private float cropTop = 0.0f;
    private float cropBottom = 0.0f;
    private float cardTop = 0.0f;
    private float cardBottom = 0.0f;
    private float cardLeft = 0.0f;
    private float cardRight = 0.0f;
    private float cardHeight = 0.0f;
    private float cardWidth = 0.0f;
    private float cardHeightRatio = 0.0f;
    /**
     * Hand width limit in pixels, equal to minWidthBase times virtualHeight. For example, 600 ×
     * 1.5 gives 900.
     */
    private int minWidth = 0;
    private int fixedCardWidth = 0;
    private float[] spBoundaries = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private double similarityThreshold = 0.9999;
    private int gameOver = 0;
    /**
     * Key used for frames from the havesp queue. detectCard sets it to "spcard" when a hand
     * appears and back to "Havesp" when a crop is rejected.
     */
    private String cardType = "Havesp";
    /**
     * offsetX is scaled into the top inset and offsetY into the side inset of the hand crop in
     * detectCard.
     */
    private int offsetX = 2;

    private int offsetY = 2;
    /**
     * Width of the last hand contour. Under "Havesp" it is the baseline for the growth test, and
     * it is reset to 0 when no contour is found.
     */
    private int lastSpWidth = 0;
    /**
     * spCounter counts wide contours seen under "Havesp" and spPending marks that width growth was
     * seen. Both are reset while checkState is false.
     */
    private int spCounter = 0;
    private int spFrames = 0;
    private boolean spPending = false;
    private int pendingCount = 0;
    private String lastCheckLog = "";
    private String checkLog = "";
    private int debugMode = 0;
    private int scaleMode = 1;
    private boolean childMode = false;
    private int noSpFrames = 0;
    private CopencvUtil copencvUtil = new CopencvUtil();
    private BitmapEdgeScanner cropper = new BitmapEdgeScanner();
    private GameServiceBridge resultSender;

    public SpReadThread(Context context,Service service) {
        resultSender = new GameServiceBridge(context, service);
        deviceModel = ServiceStopper2.getContextSimpleName(context);
        // Service names containing any of these six substrings get the childMode HSV range.
        if (deviceModel.contains("Child_Dtmj")
                || deviceModel.contains("Child_Hlmj")
                || deviceModel.contains("Child_Xl")
                || deviceModel.contains("Child_Xymj")
                || deviceModel.contains("Child_Wbhld")
                || deviceModel.contains("Child_Jxqp")) {
            childMode = true;
        } else {
            childMode = false;
        }
        // When this preference returns 1, detectSp also runs detectBlack on each cropped frame.
        debugMode = UpdatePrefs.getOpenBlack(context);
        loadHsvRange();
    }

    /**
     * The checks run in order: childMode first, then "ChildPdk", then "Child_QsPdkWx", otherwise
     * the default. "Child_QsPdkWx" matches neither earlier check, so it gets {0,0,180,180,25,255}
     * and offsetX becomes 4.
     */
    public void loadHsvRange() {
        if (!childMode) {
            if (!deviceModel.contains("ChildPdk")) {
                if (!deviceModel.contains("Child_QsPdkWx")) {
                    hsvRange = new int[]{0, 0, 178, 150, 20, 255};
                    return;
                }
                hsvRange = new int[]{0, 0, 180, 180, 25, 255};
                offsetX = 4;
                return;
            }
            hsvRange = new int[]{0, 0, 150, 180, 20, 255};
            return;
        }
        hsvRange = new int[]{0, 0, 170, 180, 30, 255};
    }

    public void configure(double virtualHeight1, double virtualWidth1, float spTop1, float cropLeft1, float cropTop1, float cropRight1, float cropBottom1, float cardTop1, float cardBottom1, float cardWidth1, float cardHeight1, float cardLeft1, float cardRight1, float cardHeightRatio1, int minWidthBase, int fixedCardWidth1, float[] spBoundaries1) {
        virtualHeight = virtualHeight1;
        virtualWidth = virtualWidth1;
        spTop = spTop1;
        cropLeft = cropLeft1;
        cropTop = cropTop1;
        cropRight = cropRight1;
        cropBottom = cropBottom1;
        cardTop = cardTop1;
        cardBottom = cardBottom1;
        cardWidth = cardWidth1;
        cardHeight = cardHeight1;
        cardLeft = cardLeft1;
        cardRight = cardRight1;
        cardHeightRatio = cardHeightRatio1;
        // minWidth is fixed here from the new virtualHeight. Changing the scale later requires
        // calling configure again.
        minWidth = (int) (((double) minWidthBase) * virtualHeight);
        fixedCardWidth = fixedCardWidth1;
        spBoundaries = spBoundaries1;
        System.out.println(logTag + ",virH=" + virtualHeight1 + "，spTop=" + spTop);
        // Publishes the vertical scale so that OcrThread can read it through MyApp.scale.
        MyApp.scale = virtualHeight1;
    }

    // 裁剪手牌区域并按颜色范围提取手牌轮廓
    public void detectSp(Bitmap frame, float spT, float cropT, float spL, float spB, String key) {
        System.currentTimeMillis();
        try {
            // run calls detectSp(frame, spTop, cropTop, cropLeft, 0f, key), so this crop receives
            // cropLeft, spTop, 0f and cropTop, in that order.
            Bitmap cropped = this.cropper.cropByRatio(frame, spL, spT, spB, cropT);
            Mat spMat = MatBitmapConverter.toMat(cropped);
            // The black-border check sees the colour crop before any masking.
            if (debugMode == 1) {
                detectBlack(spMat, key);
            }
            Mat dstMat = new Mat();
            // The trailing mode and count arguments depend on the key and the device name; any
            // other name uses the call without a count.
            if (key.equals("spcard")) {
                if (deviceModel.contains("Child_QsPdkWx")) {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 25000);
                } else if (deviceModel.contains("ChildPdk")) {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 1, 15000);
                } else {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 1);
                }
            } else if (key.equals("Havesp")) {
                if (deviceModel.contains("Child_QsPdkWx")) {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 20000);
                } else if (deviceModel.contains("ChildPdk")) {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 1, 15000);
                } else {
                    copencvUtil.jniImageOutHsvCom(spMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2);
                }
            }
            // Contours are searched only when the native call produced a non-empty mask.
            if (dstMat.cols() > 0 && dstMat.rows() > 0) {
                detectCard(dstMat, cropped, key);
            }
            // The crop and both Mats are freed only after detectCard has finished with them.
            cropped.recycle();
            spMat.release();
            dstMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 连续帧足够相似且未停留过久时，把手牌图送入识别队列
    public void compareFrames(Bitmap curFrame, Bitmap prevFrame) {
        // similarity starts at 0, so the first frame after lastFrame is cleared only seeds the
        // comparison and is never queued.
        double similarity = 0.0d;
        try {
            if (prevFrame != null) {
                if (lastFrame == null) {
                    lastFrame = prevFrame;
                    sameFrameCount = 0;
                } else {
                    // The comparison is between mask crops. Any pair below 0.9999 restarts the
                    // count of unchanged frames.
                    similarity = imageComparer.similarityExact(prevFrame, lastFrame);
                    lastFrame = prevFrame;
                    if (similarity < similarityThreshold) {
                        sameFrameCount = 0;
                    } else {
                        sameFrameCount++;
                    }
                }
                // A crop is queued when the masks are more than 0.9 alike, fewer than six
                // unchanged pairs have passed, and the crop is wider than minWidth minus 80. For
                // example, a pair at 0.95 resets the count and is queued. After six pairs at
                // 0.9999 or above, queuing stops until the image changes.
                if (similarity > 0.9d && sameFrameCount < 6 && curFrame.getWidth() > minWidth - 80) {
                    String logMsg;
                    // Once the self queue holds more than 20 bitmaps, it is emptied and the
                    // current crop is dropped.
                    if (clearQueue.size() > 20) {
                        logMsg = "已清除,"+sameFrameCount;
                        clearQueue.clear();
                    } else {
                        logMsg = "已添加";
                        clearQueue.offer(curFrame);
                    }
                    Log.e("", logMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detectCard(Mat mat, Bitmap bitmap, String key) {
        try {
            // While the bridge state is false, the counters and the pending flag reset, so
            // detection restarts from scratch.
            if (!resultSender.checkState()) {
                spCounter = 0;
                spPending = false;
                sameFrameCount = 0;
            }
            System.currentTimeMillis();
            Mat orig = new Mat();
            Utils.bitmapToMat(bitmap, orig);
            int foundCount = 0;
            List<MatOfPoint> contours = new ArrayList();
            Mat weight = new Mat();
            // Only outer contours are returned.
            Imgproc.findContours(mat, contours, weight, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                for (MatOfPoint point : contours) {
                    foundCount++;
                    org.opencv.imgproc.Moments contourRect = Imgproc.moments(point);
                    // Contours with area (m00) of 2000 or less are ignored. Under "spcard" the
                    // area must exceed 3000 and the width must exceed half the mask width.
                    if (contourRect.m00 > 2000.0d) {
                        Rect cardRect = Imgproc.boundingRect(contours.get(foundCount - 1));
                        if (key.equals("spcard")) {
                            if (contourRect.m00 > 3000.0d) {
                                if (cardRect.width > mat.cols() / 2) {
                                    // The crop is rejected if it is too narrow for minWidth, no
                                    // taller than 50 × virtualHeight, or larger than the mask;
                                    // rejection sends havesp frames back to "Havesp".
                                    if (cardRect.width <= minWidth || cardRect.width > mat.cols() || cardRect.height <= virtualHeight * 50.0d || cardRect.height > mat.rows()) {
                                        Log.e("手牌检测-1", "w1=" + cardRect.width + ",w2=" + minWidth);
                                        cardType = "Havesp";
                                    } else {
                                        // With virtualHeight 1.5 and both offsets 2, topInset is 3
                                        // and sideInset is 6. With fixedCardWidth set, the width
                                        // shrinks by 12 and the height becomes fixedCardWidth ×
                                        // 1.5.
                                        int topInset = (int) (((double) offsetX) * virtualHeight);
                                        int sideInset = (int) (((double) offsetY) * virtualHeight) * 2;
                                        Rect cardRect2 = fixedCardWidth!=0?new Rect(cardRect.x + sideInset, cardRect.y + topInset, cardRect.width - (sideInset * 2), (int) (((double) fixedCardWidth) * virtualHeight)):new Rect(cardRect.x + sideInset, cardRect.y + topInset, cardRect.width - sideInset, cardRect.height - topInset);
                                        Mat spMat = new Mat(orig, cardRect2);
                                        new Mat(mat, cardRect2);
                                        // readSp receives the colour hand region and the whole
                                        // mask.
                                        readSp(spMat, mat, "spcard");
                                        Log.e("手牌检测", "w1=" + cardRect.width + ",w2=" + minWidth);
                                    }
                                    // While the state is true and no wide contour has been
                                    // counted, the key returns to "Havesp" even after a successful
                                    // crop.
                                    if (resultSender.checkState() && spCounter == 0) {
                                        cardType = "Havesp";
                                    }
                                    lastSpWidth = cardRect.width;
                                    noSpFrames = 0;
                                }
                            }
                        } else if (key.equals("Havesp")) {
                            // Only contours wider than 200 × virtualHeight count. While the state
                            // is true, the switch needs growth of more than 30 × virtualHeight
                            // over lastSpWidth and a width above minWidth. For example, at scale
                            // 1, going from 400 to 450 sets pending, and with minWidth 420 it
                            // switches. While the state is false, the switch happens at once.
                            if (cardRect.width > virtualHeight * 200.0d) {
                                spCounter++;
                                if (resultSender.checkState()) {
                                    if (((double) cardRect.width) > ((double) lastSpWidth) + (30.0d * virtualHeight)) {
                                        spPending = true;
                                    }
                                    if (spPending && cardRect.width > minWidth) {
                                        cardType = "spcard";
                                        spPending = false;
                                    }
                                } else {
                                    cardType = "spcard";
                                    spPending = false;
                                }
                                lastSpWidth = cardRect.width;
                            }
                        }
                    }
                }
            }
            if (key.equals("Havesp") || key.equals("spcard")) {
                if (key.equals("Havesp")) {
                    // With no contour, the baseline drops to 0, so the next wide contour counts as
                    // growth.
                    if (foundCount == 0 && lastSpWidth != 0) {
                        lastSpWidth = 0;
                    }
                }
                checkLog = "Check_SP：" + ",Ishavesp=" + cardType + "，SP_STA=" + resultSender.checkState() + "，spcardW_bak=" + lastSpWidth + ",gameover=" + gameOver + "，jc_spW=" + spCounter + "\n";
                if (!checkLog.equals(lastCheckLog)) {
                    lastCheckLog = checkLog;
                }
            }
            // Only Mats created here are released; the mask belongs to detectSp.
            orig.release();
            weight.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 每局只检测一次黑边
    public void detectBlack(Mat mat, String str) {
        // The black check runs once per active period. The counter resets while the state is
        // false, and both "spcard" and "Havesp" contain "sp". The rgb result goes to
        // MyApp.valuesX.
        if (!resultSender.checkState()) {
            blackFrameCount = 0;
        } else if (!str.contains("sp")) {
        } else {
            if (blackFrameCount == 0) {
                int[] rgb = {0, 0, 0, 0};
                Mat newMat = new Mat();
                copencvUtil.jniImageBlack(mat.getNativeObjAddr(), newMat.getNativeObjAddr(), rgb);
                MyApp.valuesX = rgb;
                blackFrameCount++;
            }
        }
    }

    // 去掉手牌区域右侧部分后转成图片比较
    public void readSp(Mat spMat, Mat spOcrMat, String key) {
        try {
            Bitmap receive;
            Bitmap bitmap;
            // The right edge is trimmed by 91 × virtualHeight for these names and by 54 ×
            // virtualHeight otherwise. For example, at scale 2 a 900-px crop becomes 718 or 792
            // wide.
            if (deviceModel.contains("Child_Dtmj")) {
                Rect rect = new Rect(0, 0, spMat.cols() - ((int) (virtualHeight * 91.0d)), spMat.rows());
                spMat = new Mat(spMat, rect);
                spOcrMat = new Mat(spOcrMat, rect);
                receive = MatBitmapConverter.toBitmapRgb565(spMat);
                bitmap = MatBitmapConverter.toBitmapRgb565(spOcrMat);
            } else if (deviceModel.contains("Child_Xymj")
                    || deviceModel.contains("Child_Jxqp")
                    || deviceModel.contains("Child_Wl")) {
                Rect rect = new Rect(0, 0, spMat.cols() - ((int) (virtualHeight * 91.0d)), spMat.rows());
                spMat = new Mat(spMat, rect);
                spOcrMat = new Mat(spOcrMat, rect);
                receive = MatBitmapConverter.toBitmapRgb565(spMat);
                bitmap = MatBitmapConverter.toBitmapRgb565(spOcrMat);
            } else {
                Rect rect = new Rect(0, 0, spMat.cols() - ((int) (virtualHeight * 54.0d)), spMat.rows());
                spMat = new Mat(spMat, rect);
                spOcrMat = new Mat(spOcrMat, rect);
                receive = MatBitmapConverter.toBitmapRgb565(spMat);
                bitmap = MatBitmapConverter.toBitmapRgb565(spOcrMat);
            }
            // The colour crop is what gets queued; the mask crop is what gets compared.
            compareFrames(receive, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape1) {
        landscape = isLandscape1;
        Log.e(logTag, "isLandscape=" + landscape);
    }

    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (true) {
            try {
                // Exceptions are caught inside the loop, so a failing frame is skipped and the
                // thread continues until the flag clears.
                if (!landscape) {
                    break;
                }
                System.currentTimeMillis();
                Thread.sleep(35);
                if (spcardQueue.size() > 0) {
                    synchronized (spcardQueue) {
                        if (spcardQueue.size() > 0) {
                            Bitmap frame = spcardQueue.peek();
                            detectSp(frame, spTop, cropTop, cropLeft, 0.0f, "spcard");
                            spcardQueue.poll();
                            resultSender.recycleBitmap(frame);
                        }
                    }
                }
                if (havespQueue.size() > 0) {
                    synchronized (havespQueue) {
                        if (havespQueue.size() > 0) {
                            Bitmap frame2 = havespQueue.peek();
                            // Havesp frames use the current cardType, so the same queue alternates
                            // between hand detection and hand cropping.
                            detectSp(frame2, spTop, cropTop, cropLeft, 0.0f, cardType);
                            havespQueue.poll();
                            resultSender.recycleBitmap(frame2);
                        }
                    }
                }
                continue;
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
