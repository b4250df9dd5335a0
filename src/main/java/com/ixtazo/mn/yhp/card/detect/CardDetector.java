package com.ixtazo.mn.yhp.card.detect;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.region.hsv.HsvConfig;
import com.ixtazo.mn.yhp.card.layout.region.hsv.HsvParams;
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
 * Runs on its own thread. It crops the hand, bottom-card and state regions out of captured frames
 * and thresholds them. Hand crops that pass the checks go into the shared crop queue that
 * OcrWorker drains.
 */
public class CardDetector implements Runnable {
    private static Queue<Bitmap> spcardQueue = BitmapQueues.spCardQueue;
    /**
     * This is the same static queue OcrWorker reads as spQueue. This class only offers to it or
     * clears it.
     */
    private static Queue<Bitmap> cacheQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;

    protected int blackEdgeCount = 0;  //黑边检测
    private String threadTag = "截取手牌与王炸区域线程";

    private RecognitionBridge ocrWorker;
    private Bitmap lastBitmap = null;    //保存上一张位图
    private int stableFrames = 0;
    /**
     * A comparison scoring at or above this counts as an unchanged frame. Anything below resets
     * stableFrames.
     */
    private double similarityThreshold = 0.999;
    private String serviceName = "";
    private boolean landscape = false;
    private ImageComparator similarityChecker = new ImageComparator();
    private HsvParams hsvParams = new HsvParams();

    private int cropOffset = 0;

    /**
     * Holds "Havesp" or "spcard". It is passed as the region type for the hand-region pass from
     * the dipai and havesp queues, so it decides which branch of detectCards runs next.
     */
    private String cardState = "Havesp";
    private int widthChangeCount = 0;
    private double scaleRatio = 0.0;
    private boolean widthGrowing = false;
    private int dipaiCount = 0;
    private String lastStatus = "";
    private String statusText = "";
    private int cardMinWidth = 0;
    private int cardHeight = 0;
    private int lastCardWidth = 0;
    private int altMinWidth = 0;
    private int altMinHeight = 0;
    private int scanStart = 1;
    private int scanStep = 1;

    private CopencvUtil openCvUtil;
    private BitmapEdgeScanner bitmapCropper;
    private int screenOrientation = 0;
    private int[] hsvRange = new int[6];
    private int idleFrames = 0;


    public CardDetector(Context ctx, Service svc) {
        bitmapCropper = new BitmapEdgeScanner();
        openCvUtil = new CopencvUtil();

        ocrWorker = new RecognitionBridge(ctx, svc);
        serviceName = ServiceStopper2.getContextSimpleName(ctx);
        screenOrientation = UpdatePrefs.getOpenBlack(ctx);
        if (serviceName.equals("Child_FhMkService")) {
            scanStart = 0;
            scanStep = 2;
        }
        loadHsvRange();
    }

    /**
     * The six bounds are passed in this order to jniImageOutHsvCom. Only the
     * Child_GgDdaWx_DdaService path in processRegion reads them.
     */
    public void loadHsvRange() {
        String appName = serviceName;
        if (appName.equals("Child_GgDdaWx_DdaService")) {
            hsvRange = new int[]{0, 0, 185, 180, 25, 255};
        } else {
            hsvRange = new int[]{0, 0, 180, 180, 30, 255};
        }
    }

    //处理指定的识别区域
    public void processRegion(Bitmap bitmap, float top, float bottom, float left, float right, String regionType) {
        long startTrackTime = System.currentTimeMillis();
        Bitmap region;
        // Callers pass top, bottom, left, right, and the croppers take left, top, right, bottom.
        // Types containing "sp" ("spcard", "Havesp") use cropByRatio, and "dipai" uses the
        // alternate cropper.
        if (regionType.contains("sp")) {
            region = bitmapCropper.cropByRatio(bitmap, left, top, right, bottom);
        } else {
            region = bitmapCropper.cropByRatioAlt(bitmap, left, top, right, bottom);
        }
        Mat regionMat = MatBitmapConverter.toMat(region);
        // The black-border scan runs on the region before any thresholding.
        if (screenOrientation == 1) {
            detectBlackBorder(regionMat, regionType);
        }
        Mat hsvMat = new Mat();
        // Any other region type leaves hsvMat as constructed and no threshold call is made.
        if (regionType.equals("spcard")) {
            if (!serviceName.contains("Child_GgDdaWx_DdaService")) {
                openCvUtil.jniImageHsvSp(regionMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 1);
            } else {
                openCvUtil.jniImageOutHsvCom(regionMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2],
                        hsvRange[3], hsvRange[4], hsvRange[5], 2, 25000);
            }
        } else if (regionType.equals("Havesp")) {
            if (!serviceName.contains("Child_GgDdaWx_DdaService")) {
                openCvUtil.jniImageHsvSp(regionMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(), 2);
            } else {
                openCvUtil.jniImageOutHsvCom(regionMat.getNativeObjAddr(), hsvMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2],
                        hsvRange[3], hsvRange[4], hsvRange[5], 2, 20000);
            }
        } else if (regionType.equals("dipai")) {
            openCvUtil.jniImageHsvSp(regionMat.getNativeObjAddr(), hsvMat.getNativeObjAddr());
        }

        if (hsvMat.cols() > 0 && hsvMat.rows() > 0) {
            detectCards(hsvMat, region, regionType);
        }
        region.recycle();
        regionMat.release();
    }

    //与上一帧相近且画面未长时间静止时缓存位图
    public void storeIfChanged(
            Bitmap imageA,
            Bitmap imageB) {

        double similarity = 0;
        try {
            if (imageB != null) {
                double result = 0;
                if (lastBitmap == null) {
                    lastBitmap = imageB;
                    stableFrames = 0;
                    result = 0;
                } else {
                    result = similarityChecker.similarityExact(imageB, lastBitmap);
                    // The reference always moves to the newest frame, so each comparison is frame
                    // to frame, not against a fixed image.
                    lastBitmap = imageB;
                    similarity = result;
                    if (result < similarityThreshold) {
                        stableFrames = 0;
                    } else {
                        stableFrames++;
                    }
                }

                // Six comparisons in a row at or above 0.999 make stableFrames 6 and stop queuing
                // until a frame scores lower. A score of 0.9 or less resets the counter but queues
                // nothing.
                if (stableFrames < 6 && similarity > 0.9) {
                    // With cardMinWidth 600 and scaleRatio 1.5 the floor is 600*1.5-50 = 850 px.
                    // While scaleRatio is 0 the floor is -50 and every width passes.
                    if (imageA.getWidth() > cardMinWidth * scaleRatio - 50) {
                        String msg = "";
                        // When more than 10 bitmaps are waiting, the whole queue is emptied and
                        // this frame is dropped instead of added.
                        if (cacheQueue.size() > 10) {
                            cacheQueue.clear();
                            msg = "已清除";
                        } else {
                            cacheQueue.offer(imageA);
                            msg = "已添加";
                        }
                        Log.e("", msg + "," + stableFrames);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置扫描区域参数
    public void applyParams(HsvConfig cfg) {
        hsvParams.apply(cfg);
        scaleRatio = hsvParams.getScales()[2];
        cardMinWidth = (int) hsvParams.getSpRegion()[4];
        cardHeight = (int) hsvParams.getSpRegion()[6];
        int regionFlag = hsvParams.getFlags()[2];
        // The alternate sizes change only when the flag is 1. Otherwise the earlier values stay.
        if (regionFlag == 1) {
            altMinWidth = (int) hsvParams.getAltRegion()[4];
            altMinHeight = (int) hsvParams.getAltRegion()[6];
        }
        // OcrWorker copies this into referenceScale.
        MyApp.scale = scaleRatio;
        Log.e("virH-dda", scaleRatio + "," + cardMinWidth);
    }


    //扫描王炸与手湃
    public void detectCards(Mat contours1, Bitmap originalBitmap, String regionName) {
        try {
            boolean ocrActive = ocrWorker.isServiceActive();
            // While OCR is inactive the tracking counters restart, so growth detection begins
            // fresh on the next activation.
            if (!ocrActive) {
                widthChangeCount = 0;
                widthGrowing = false;
                stableFrames = 0;
                idleFrames = 0;
            }
            System.currentTimeMillis();
            Mat resultMat = new Mat();
            Utils.bitmapToMat(originalBitmap, resultMat);
            // 查找手牌与底排的轮廓（只取外轮廓，简单链式近似）
            List<MatOfPoint> contourList = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(contours1, contourList, hierarchy, 0, 2);
            Moments contourMoments = null;
            // Counts every contour visited, so after the loop zero means none were found. Inside
            // the loop, paintIndex - 1 is the current contour's index.
            int paintIndex = 0;
            if (contourList.size() > 0) { //扫描到手牌
                for (MatOfPoint contour : contourList) {
                    paintIndex++;
                    contourMoments = Imgproc.moments(contour);
                    if (contourMoments.m00 > 300) {
                        Rect paintRect = Imgproc.boundingRect(contourList.get(paintIndex - 1));
                        if (regionName.equals("spcard") && contourMoments.m00 > 2000 && paintRect.width > contours1.cols() / 3) {
                            if (paintRect.width < contours1.cols()) {
                                if (paintRect.width > cardMinWidth * scaleRatio && paintRect.width <= contours1.cols() && paintRect.height > 50 * scaleRatio && paintRect.height <= contours1.rows()) {
                                    int offsetY = (int) (cropOffset * scaleRatio);
                                    if (cardHeight != 0) {
                                        Rect mkRect = new Rect(paintRect.x + 0, paintRect.y + offsetY, paintRect.width - 0, (int) (cardHeight * scaleRatio));
                                        Mat originalRegion = new Mat(resultMat, mkRect);
                                        Mat hsvRegion = new Mat(contours1, mkRect);
                                        cropAndCompare(originalRegion, hsvRegion, "spcard");
                                        originalRegion.release();
                                        hsvRegion.release();
                                    }
                                } else {
                                    cardState = "Havesp";
                                }
                                // Until a width change has been counted, an active OCR service
                                // forces the state back to "Havesp", even after a crop was made
                                // above.
                                if (widthChangeCount == 0) {
                                    boolean currentOcrActive = ocrWorker.isServiceActive();
                                    if (currentOcrActive) {
                                        cardState = "Havesp";
                                    }
                                }
                                lastCardWidth = paintRect.width;
                            } else {
                                Log.e("检测手牌", "w=" + paintRect.width + ",h=" + paintRect.height);
                            }
                        } else if (regionName.equals("Havesp")) {
                            // A change in c from the previous pass counts as a width change. With
                            // scaleRatio 1.5, c must exceed lastCardWidth by more than 240 to mark
                            // growth.
                            if (lastCardWidth != paintRect.width) {
                                widthChangeCount++;
                            }
                            if (ocrWorker.isServiceActive()) {
                                if (paintRect.width > lastCardWidth + (160 * scaleRatio)) {
                                    widthGrowing = true;
                                }
                                if (widthGrowing && paintRect.width > cardMinWidth * scaleRatio) {
                                    cardState = "spcard";
                                    widthGrowing = false;
                                }
                            } else {
                                // With OCR inactive, any contour over the area floor switches
                                // straight to "spcard".
                                cardState = "spcard";
                                widthGrowing = false;
                            }
                            lastCardWidth = paintRect.width;
                        } else if (regionName.equals("dipai")) {
                            // dipaiCount rises either way. Only a contour inside the size bounds
                            // enables landscape on ocrWorker.
                            if (paintRect.width >= (25 * scaleRatio) && paintRect.width < contours1.cols() && paintRect.height >= (34 * scaleRatio) && paintRect.height <= contours1.rows()) {
                                dipaiCount++;
                                ocrWorker.enableLandscape();
                            } else {
                                dipaiCount++;
                            }
                        }
                    }
                }
            }
            if (regionName.equals("Havesp") || regionName.equals("spcard")) {
                // An empty "Havesp" pass resets lastCardWidth to 0. The next contour then counts
                // as a change, and its growth is measured against 0.
                if (regionName.equals("Havesp") && paintIndex == 0) {
                    lastCardWidth = 0;
                }
                statusText = "Check_SP：," + "Ishavesp=" + cardState + "，SP_STA=" + ocrWorker.isServiceActive();
                if (!statusText.equals(lastStatus)) {
                    lastStatus = statusText;
                }
            }
            resultMat.release();
            hierarchy.release();
            for (MatOfPoint contour : contourList) {
                contour.release();
            }
            contours1.release();
            ocrWorker.recycleBitmap(originalBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //黑边检测
    public void detectBlackBorder(Mat regionMat, String regionType) {
        // The native scan runs once per active OCR period. blackEdgeCount latches after the first
        // sp region and resets only when the service goes inactive. Its four results are published
        // to MyApp.blackBorder.
        if (ocrWorker.isServiceActive()) {
            if (regionType.contains("sp") && blackEdgeCount == 0) {
                int[] result = {0, 0, 0, 0};
                Mat outputMat = new Mat();
                openCvUtil.jniImageBlack(regionMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), result);
                Log.e("黑边检测", "x=" + result[0] + ",w=" + result[1] + ",x1=" + result[2] + ",w1=" + result[3] + "图c=" + regionMat.cols() + ",图r=" + regionMat.rows());
                MyApp.valuesX = result;
                blackEdgeCount++;
            }
        } else {
            blackEdgeCount = 0;
        }
    }

    //裁掉右侧边缘后转成位图，再与上一帧比较
    public void cropAndCompare(Mat originalRegion, Mat hsvRegion, String cardType) {
        // Trims 40*scaleRatio from the right, which is 60 columns at scale 1.5. Using one rect on
        // both mats keeps them aligned. The region must be wider than the trim.
        Rect cropRect = new Rect(0, 0,
                originalRegion.cols() - (int) (40 * scaleRatio),
                originalRegion.rows());

        Mat originalCropped = new Mat(originalRegion, cropRect);
        Mat hsvCropped = new Mat(hsvRegion, cropRect);

        Bitmap originalBitmap = MatBitmapConverter.toBitmapRgb565(originalCropped);
        Bitmap hsvBitmap = MatBitmapConverter.toBitmapRgb565(hsvCropped);
        originalCropped.release();
        hsvCropped.release();

        // Only crops wider than 500 reach storeIfChanged. OcrWorker applies the same 500 bound.
        if (originalBitmap.getWidth() > 500) {
            if (originalBitmap != null) {
                if (cardType.equals("spcard")) {
                    storeIfChanged(originalBitmap, hsvBitmap);
                }
            }
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(threadTag, "isLandscape=" + landscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());

        while (landscape) {
            try {
                long start = System.currentTimeMillis();
                Thread.sleep(38);
                if (scaleRatio != 0) {
                    if (spcardQueue.size() > 0) {
                        synchronized (spcardQueue) {
                            if (spcardQueue.size() > 0) {
                                // The bitmap stays at the head while it is processed and is
                                // removed only afterwards. If processRegion throws, poll is
                                // skipped and the same frame is retried next pass.
                                Bitmap bitmap = spcardQueue.peek();
                                if (bitmap != null) {
                                    processRegion(bitmap, hsvParams.getSpRegion()[1], hsvParams.getSpRegion()[3], hsvParams.getSpRegion()[0], hsvParams.getSpRegion()[2], "spcard");
                                    spcardQueue.poll();
                                    ocrWorker.recycleBitmap(bitmap);
                                } else {
                                    Log.e("queue_sp", "bitmap is null");
                                }
                            }
                        }
                    }
                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {
                            if (dipaiQueue.size() > 0) {
                                Bitmap bitmap = dipaiQueue.peek();
                                processRegion(bitmap, hsvParams.getDipaiRegion()[1], hsvParams.getDipaiRegion()[3], hsvParams.getDipaiRegion()[0], hsvParams.getDipaiRegion()[2], "dipai");
                                // Each dipai frame is processed twice: first the bottom-card
                                // region, then the hand region under the current cardState.
                                processRegion(bitmap, hsvParams.getSpRegion()[1], hsvParams.getSpRegion()[3], hsvParams.getSpRegion()[0], hsvParams.getSpRegion()[2], cardState);
                                dipaiQueue.poll();
                                ocrWorker.recycleBitmap(bitmap);
                            }
                        }
                    }
                    if (havespQueue.size() > 0) {
                        synchronized (havespQueue) {
                            if (havespQueue.size() > 0) {
                                Bitmap bitmap = havespQueue.peek();
                                processRegion(bitmap, hsvParams.getSpRegion()[1], hsvParams.getSpRegion()[3], hsvParams.getSpRegion()[0], hsvParams.getSpRegion()[2], cardState);
                                havespQueue.poll();
                                ocrWorker.recycleBitmap(bitmap);
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + scaleRatio + "," + hsvParams.getDebugValues()[1] + "," + hsvParams.getSummary());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }

        }
    }
}
