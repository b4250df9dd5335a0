/*
 * Runs a polling loop that takes screen frames from shared bitmap queues and crops the hand-card
 * area and the "dipai" area using ratios from a CardBean. It thresholds each crop natively to a
 * mask, finds outer contours, and uses their bounding boxes to drive a small state machine.
 * cardState, lastRowTop, missCount and pendingSpCard carry that state between frames, and
 * cardState picks the mode used on the next dipai or hand frame. updateParams must set a non-zero
 * virtualHeight before any frame is processed. Accepted hand strips go to
 * BitmapQueues.recentBitmaps through compareRegions and cacheSimilarFrame.
 */
package com.ixtazo.mn.yhp.capture9;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.cardmodel.CardBean;
import com.ixtazo.mn.yhp.cardmodel.CardConfig;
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

public class SpDetector implements Runnable {

    /**
     * These fields hold the same Queue objects as BitmapQueues, so other threads and this one
     * share them; run synchronizes on each queue while it takes an item.
     */
    private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> recentBitmaps = BitmapQueues.recentBitmaps;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> auxQueue = BitmapQueues.auxQueue;
    private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue;
    private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;
    /**
     * Counts black-border measurements taken in the current active period; detectBlackBorder
     * measures only while it is 0.
     */
    protected int blackEdgeFrames = 0;
    private String logTag = "截取手牌与王炸区域线程";

    private Bitmap lastBitmap = null;
    private int sameFrameCount = 0;
    /**
     * cacheSimilarFrame treats two masks as the same frame only when their similarity is at least
     * this value.
     */
    private double similarityThreshold = 0.999;
    private String serviceName = "";

    private boolean isLandscape = false;

    private PlayStateTracker stateTracker;
    private ImageComparator imageComparer = new ImageComparator();
    private CardBean screenParams = new CardBean();
    /**
     * Multiplied by virtualHeight to shift the strips in detectCards down; at 0 they start at the
     * contour's top edge.
     */
    private int spOffset = 0;
    /**
     * Either "Havesp" or "spcard". run passes it as the type for dipai and hand frames, so a
     * switch made in detectCards changes how the next frame is processed.
     */
    private String cardState = "Havesp";

    private int missCount = 0;
    /**
     * Scale factor from updateParams. Every pixel limit in detectCards and compareRegions is a
     * base size times this value, and run skips all queues while it is 0.0.
     */
    private double virtualHeight = 0.0;
    private boolean pendingSpCard = false;
    private int dipaiCount = 0;
    private String lastStatus = "";
    private String statusMessage = "";
    private int spanWidth = 0;
    private int spHeight = 0;
    /**
     * Holds the bounding-box width of the last matching contour, not a row position; detectCards
     * compares new widths against it.
     */
    private int lastRowTop = 0;
    private int dipaiX = 0;
    private int dipaiY = 0;
    private int flagX = 1;
    private int flagY = 1;
    private int orientation = 0;
    private int[] hsvRange = new int[6];

    private int blackCheckCount = 0;

    private CopencvUtil nativeUtil = new CopencvUtil();
    private BitmapEdgeScanner bitmapCropper = new BitmapEdgeScanner();

    public SpDetector(Context context, Service parentService) {
        this.stateTracker = new PlayStateTracker(context, parentService);
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        // A value of 1 turns on detectBlackBorder in processSpRegion.
        this.orientation = UpdatePrefs.getOpenBlack(context);
        // flagX and flagY are only set here and are not read again in this class.
        if (this.serviceName.equals("Child_FhMkService")) {
            this.flagX = 0;
            this.flagY = 2;
        }
        initHsvRange();
    }

    /**
     * Picks one of two six-value arrays by service name; the stored array is not read elsewhere in
     * this class.
     */
    public void initHsvRange() {
        if (this.serviceName.equals("Child_TrxxylSrDdzService")) {
            this.hsvRange = new int[]{0, 0, 160, 180, 35, 255};
        } else {
            this.hsvRange = new int[]{0, 0, 170, 180, 30, 255};
        }
    }

    /**
     * Callers pass an area as (a[1], a[3], a[0], a[2]). For "spcard" and "Havesp", which both
     * contain "sp", the crop therefore receives (a[0], a[1], a[2], a[3]). For "dipai" the last two
     * are swapped, giving (a[0], a[1], a[3], a[2]).
     */
    public void processSpRegion(Bitmap bitmap, float x1, float y1, float x2, float y2, String type) {
        System.currentTimeMillis();
        Bitmap croppedBitmap = null;

        if (type.contains("sp")) {
            croppedBitmap = bitmapCropper.cropByRatio(bitmap, x2, x1, y2, y1);
        } else {
            croppedBitmap = bitmapCropper.cropByRatio(bitmap, x2, x1, y1, y2);
        }

        Mat sourceMat = MatBitmapConverter.toMat(croppedBitmap);

        if (orientation == 1) {
            detectBlackBorder(sourceMat, type);
        }

        // The native call that runs fills this mask. For any type other than the three handled
        // ones it stays empty, so detectCards is skipped.
        Mat targetMat = new Mat();

        if (type.equals("spcard")) {
            if (!serviceName.contains("Child_Bf")) {
                // Hand modes differ: "spcard" uses mode 1 and "Havesp" mode 2. Services whose name
                // contains "Child_Bf" use the (1, 1) variant for both.
                nativeUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), 1);
            } else {
                nativeUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), 1, 1);
            }
        } else if (!type.equals("Havesp")) {
            if (type.equals("dipai")) {
                nativeUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr());
            }
        } else {
            if (!serviceName.contains("Child_Bf")) {
                nativeUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), 2);
            } else {
                nativeUtil.jniImageHsvSp(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), 1, 1);
            }
        }

        if (targetMat.cols() > 0 && targetMat.rows() > 0) {
            detectCards(targetMat, croppedBitmap, type);
        }

        // detectCards has already released the mask and handed croppedBitmap to the tracker; this
        // frees the cropped pixels and the unthresholded Mat.
        croppedBitmap.recycle();
        sourceMat.release();
    }

    /**
     * Queues spBitmap only when the mask fullBitmap resembles the previous mask (above 0.90) but
     * has not stayed unchanged for six frames. Example: a changed frame at 0.95 resets the count
     * to 0 and is queued; identical frames at 0.9995 raise it to 1 through 5 and are queued; the
     * sixth repeat reaches 6 and queuing stops until the image changes.
     */
    public void cacheSimilarFrame(Bitmap spBitmap, Bitmap fullBitmap) {
        double similarity = 0.0;
        try {
            if (fullBitmap != null) {
                if (lastBitmap != null) {
                    similarity = imageComparer.similarityExact(fullBitmap, lastBitmap);
                    lastBitmap = fullBitmap;
                    if (similarity < similarityThreshold) {
                        sameFrameCount = 0;
                    } else {
                        sameFrameCount++;
                    }
                } else {
                    // The first mask only becomes the reference; similarity stays 0.0, so it is
                    // never queued.
                    lastBitmap = fullBitmap;
                    sameFrameCount = 0;
                }

                // Queue the frame only while it stays similar for a few consecutive frames
                if (similarity > 0.90 && sameFrameCount < 6 && spBitmap.getWidth() > spanWidth - 50) {
                    // With more than 10 pending entries the queue is emptied and the current frame
                    // is dropped, not added.
                    if (recentBitmaps.size() > 10) {
                        recentBitmaps.clear();
                        Log.e("", "已清除," + sameFrameCount);
                    } else {
                        recentBitmaps.offer(spBitmap);
                        Logger.writeLog("已添加," + sameFrameCount);
                        Log.e("", "已添加," + sameFrameCount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the new configuration into screenParams, then caches the scale and the hand-area
     * sizes. Dipai coordinates are refreshed only when playerInfo[2] is 1; otherwise the earlier
     * values remain.
     */
    public void updateParams(CardConfig config) {
        this.screenParams.applyConfig(config);
        this.virtualHeight = this.screenParams.getBmpInfo()[2];
        this.spanWidth = (int) this.screenParams.getSpArea()[4];
        this.spHeight = (int) this.screenParams.getSpArea()[6];
        if (this.screenParams.getPlayerInfo()[2] == 1) {
            this.dipaiX = (int) this.screenParams.getPopArea()[4];
            this.dipaiY = (int) this.screenParams.getPopArea()[6];
        }
        // Publishes the scale globally so other code uses the same factor.
        MyApp.scale = this.virtualHeight;
        Log.e("virH", this.virtualHeight + "");
    }

    /**
     * sourceMat is the binary mask and fullBitmap the color crop it came from; both are released
     * here, so callers must not reuse them.
     */
    public void detectCards(Mat sourceMat, Bitmap fullBitmap, String type) {
        try {
            // While the tracker is inactive, counters from the previous round are cleared before
            // this frame is judged.
            if (!stateTracker.isActive()) {
                missCount = 0;
                pendingSpCard = false;
                sameFrameCount = 0;
                blackCheckCount = 0;
            }

            System.currentTimeMillis();
            Mat bitmapMat = new Mat();
            Utils.bitmapToMat(fullBitmap, bitmapMat);

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // External contours only, simple chain approximation
            Imgproc.findContours(sourceMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // Upper width limit for a hand contour: 1300 scaled pixels by default, 1000 or 1100
            // for the two named services. offsetY is the downward shift of the second strip.
            int region2XEnd = (int) (this.virtualHeight * 1300.0D);
            int offsetY = (int) (this.virtualHeight * 80.0D);

            if (serviceName.contains("Child_Dlbh_whbhService")) {
                region2XEnd = (int) (this.virtualHeight * 1000.0D);
                offsetY = (int) (this.virtualHeight * 80.0D);
            } else if (serviceName.contains("Child_Dlbh_qdbhService")) {
                region2XEnd = (int) (this.virtualHeight * 1100.0D);
                offsetY = (int) (this.virtualHeight * 80.0D);
            }

            // Counts every contour, including those filtered out, so after the loop it is 0 only
            // when no contour was found at all.
            int contourIndex = 0;
            if (contours.size() > 0) {
                for (MatOfPoint contour : contours) {
                    contourIndex++;
                    Moments contourMoments = Imgproc.moments(contour);
                    // Contours enclosing 300 pixels or less are ignored as noise.
                    if (contourMoments.m00 > 300.0D) {
                        Rect boundingRect = Imgproc.boundingRect(contours.get(contourIndex - 1));

                        if (type.equals("spcard")) {
                            // A full hand must cover more than half the crop width, be taller than
                            // 120 scaled pixels and narrower than region2XEnd.
                            if (contourMoments.m00 > 2000.0D && boundingRect.width > sourceMat.cols() / 2
                                    && boundingRect.height > this.virtualHeight * 120.0D
                                    && boundingRect.width < region2XEnd) {

                                if (boundingRect.width > this.spanWidth * this.virtualHeight
                                        && boundingRect.width <= sourceMat.cols()
                                        && boundingRect.height > this.virtualHeight * 50.0D
                                        && boundingRect.height <= sourceMat.rows()) {

                                    int regionY = (int) (this.spOffset * this.virtualHeight);

                                    // Two strips of spHeight scaled pixels are cut from the color
                                    // image and the mask, the second offsetY lower. Each pair is
                                    // joined by concatAligned and passed to compareRegions.
                                    if (this.spHeight != 0) {
                                        Rect rect1 = new Rect(boundingRect.x + 0, boundingRect.y + regionY,
                                                boundingRect.width - 0, (int) (this.spHeight * this.virtualHeight));
                                        Rect rect2 = new Rect(boundingRect.x + 0, boundingRect.y + regionY + offsetY,
                                                boundingRect.width - 0, (int) (this.spHeight * this.virtualHeight));

                                        Mat bitmapSubMat1 = new Mat(bitmapMat, rect1);
                                        Mat bitmapSubMat2 = new Mat(bitmapMat, rect2);
                                        Mat sourceSubMat1 = new Mat(sourceMat, rect1);
                                        Mat sourceSubMat2 = new Mat(sourceMat, rect2);

                                        Mat diffBitmap = imageComparer.concatAligned(bitmapSubMat1, bitmapSubMat2);
                                        Mat diffMat = imageComparer.concatAligned(sourceSubMat1, sourceSubMat2);

                                        compareRegions(diffBitmap, diffMat, "spcard");
                                        bitmapSubMat1.release();
                                        bitmapSubMat2.release();
                                        sourceSubMat1.release();
                                        sourceSubMat2.release();
                                        diffBitmap.release();
                                        diffMat.release();
                                    }
                                } else {
                                    this.cardState = "Havesp";
                                }

                                // missCount is cleared only while the tracker is inactive; this
                                // falls back to "Havesp" until a width change is seen in active
                                // play.
                                if (this.missCount == 0 && stateTracker.isActive()) {
                                    this.cardState = "Havesp";
                                }

                                this.lastRowTop = boundingRect.width;
                            }
                        } else if (type.equals("Havesp")) {
                            // Each change in the widest contour's width counts as one change.
                            if (this.lastRowTop != boundingRect.width) {
                                this.missCount++;
                            }

                            if (stateTracker.isActive()) {
                                // Example with virtualHeight 1.0: last width 700 and new width 900
                                // exceed 700 + 160, so a new hand is pending. With spanWidth 800,
                                // 900 > 800 also switches the mode to "spcard".
                                if (boundingRect.width > this.lastRowTop + this.virtualHeight * 160.0D) {
                                    this.pendingSpCard = true;
                                }

                                if (this.pendingSpCard && boundingRect.width > this.spanWidth * this.virtualHeight) {
                                    this.cardState = "spcard";
                                    this.pendingSpCard = false;
                                }
                            } else {
                                // While inactive, the next frame goes straight to full hand
                                // reading.
                                this.cardState = "spcard";
                                this.pendingSpCard = false;
                            }

                            this.lastRowTop = boundingRect.width;
                        } else if (type.equals("dipai")) {
                            if (boundingRect.width >= this.virtualHeight * 25.0D
                                    && boundingRect.width < sourceMat.cols()
                                    && boundingRect.height >= this.virtualHeight * 34.0D
                                    && boundingRect.height <= sourceMat.rows()) {
                                // dipaiCount grows for every large-enough contour; only contours
                                // at least 25 by 34 scaled pixels that fit the crop reach the
                                // tracker.
                                this.dipaiCount++;
                                stateTracker.onDipaiFound();
                            } else {
                                this.dipaiCount++;
                            }
                        }
                    }
                }
            }

            if (type.equals("Havesp") || type.equals("spcard")) {
                if (type.equals("Havesp") && contourIndex == 0) {
                    // An empty hand area resets the width baseline, so the next hand appearing
                    // counts as a jump from 0.
                    this.lastRowTop = 0;
                }
                this.statusMessage = "Check_SP：" + ",Ishavesp=" + this.cardState + "，SP_STA=" + stateTracker.isActive();
                if (!this.statusMessage.equals(this.lastStatus)) {
                    this.lastStatus = this.statusMessage;
                }
            }

            bitmapMat.release();
            hierarchy.release();
            sourceMat.release();
            stateTracker.releaseBitmap(fullBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detectBlackBorder(Mat sourceMat, String type) {
        // The border is measured on the first sp frame of each active period and published through
        // MyApp.valuesX; blackEdgeFrames resets only when the tracker goes inactive.
        if (stateTracker.isActive()) {
            if (type.contains("sp") && blackEdgeFrames == 0) {
                int[] borderInfo = new int[]{0, 0, 0, 0};
                Mat targetMat = new Mat();
                // The native call fills borderInfo with four values, logged as x, w, x1 and w1
                // next to the crop size.
                nativeUtil.jniImageBlack(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), borderInfo);
                Log.e("黑边检测", "x=" + borderInfo[0] + ",w=" + borderInfo[1] + ",x1=" + borderInfo[2]
                        + ",w1=" + borderInfo[3] + "图c=" + sourceMat.cols() + ",图r=" + sourceMat.rows());
                MyApp.valuesX = borderInfo;
                blackEdgeFrames++;
            }
        } else {
            // Going inactive re-arms the measurement for the next active period.
            blackEdgeFrames = 0;
        }
    }

    /**
     * Trims 40 scaled pixels from the right of both joined strips and converts them to bitmaps.
     * Only strips wider than 1560 scaled pixels and of type "spcard" go on: the color strip is
     * queued, the mask strip compared. Example: virtualHeight 0.5 trims 20 pixels and needs more
     * than 780.
     */
    public void compareRegions(Mat diffBitmap, Mat diffMat, String type) {
        try {
            int adjustX = (int) (virtualHeight * 40.0D);
            Rect rect = new Rect(0, 0, diffBitmap.cols() - adjustX, diffBitmap.rows());

            Mat subDiffBitmap = new Mat(diffBitmap, rect);
            Mat subDiffMat = new Mat(diffMat, rect);

            Bitmap bitmap1 = MatBitmapConverter.toBitmapArgb8888(subDiffBitmap);
            Bitmap bitmap2 = MatBitmapConverter.toBitmapArgb8888(subDiffMat);
            subDiffBitmap.release();
            subDiffMat.release();

            if (bitmap1.getWidth() > virtualHeight * 1560.0D) {
                if (bitmap1 != null && type.equals("spcard")) {
                    cacheSimilarFrame(bitmap1, bitmap2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The run loop checks this flag before each pass, so false ends the thread after the current
     * pass.
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        Log.e(logTag, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        // Each pass sleeps 38 ms, then handles at most one frame from each of the three queues in
        // turn.
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());

        while (isLandscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(38);

                if (virtualHeight == 0.0) {
                    Log.e("没有获取到值", "virH=" + virtualHeight + "," + screenParams.getOutArea()[1]
                            + "," + screenParams.getServiceName());
                } else {
                    // The size is checked again inside the lock because another thread may empty
                    // the queue between the two checks.
                    if (spCardQueue.size() > 0) {
                        synchronized (spCardQueue) {
                            if (spCardQueue.size() > 0) {
                                Bitmap bitmap = spCardQueue.peek();
                                if (bitmap != null) {
                                    try {
                                        processSpRegion(bitmap, screenParams.getSpArea()[1],
                                                screenParams.getSpArea()[3], screenParams.getSpArea()[0],
                                                screenParams.getSpArea()[2], "spcard");
                                    } finally {
                                        // The head is removed and handed to the tracker in
                                        // finally, so an exception during processing does not
                                        // leave the same frame at the head.
                                        spCardQueue.poll();
                                        stateTracker.releaseBitmap(bitmap);
                                    }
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
                                try {
                                    // A dipai frame is read twice from the same bitmap: first the
                                    // dipai area, then the hand area in the current cardState
                                    // mode.
                                    processSpRegion(bitmap, screenParams.getDpArea()[1],
                                            screenParams.getDpArea()[3], screenParams.getDpArea()[0],
                                            screenParams.getDpArea()[2], "dipai");
                                    processSpRegion(bitmap, screenParams.getSpArea()[1],
                                            screenParams.getSpArea()[3], screenParams.getSpArea()[0],
                                            screenParams.getSpArea()[2], this.cardState);
                                } finally {
                                    dipaiQueue.poll();
                                    stateTracker.releaseBitmap(bitmap);
                                }
                            }
                        }
                    }

                    if (handQueue.size() > 0) {
                        synchronized (handQueue) {
                            if (handQueue.size() > 0) {
                                Bitmap bitmap = handQueue.peek();
                                try {
                                    // Hand frames use the hand area and the current cardState
                                    // mode.
                                    processSpRegion(bitmap, screenParams.getSpArea()[1],
                                            screenParams.getSpArea()[3], screenParams.getSpArea()[0],
                                            screenParams.getSpArea()[2], this.cardState);
                                } finally {
                                    handQueue.poll();
                                    stateTracker.releaseBitmap(bitmap);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any error is printed and the loop goes on with the next pass.
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
