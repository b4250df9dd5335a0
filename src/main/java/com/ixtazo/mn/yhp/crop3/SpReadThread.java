package com.ixtazo.mn.yhp.crop3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.capture.thread.ImageComparator;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardConfig;
import com.ixtazo.mn.yhp.card.layout.config.secondary.CardLayoutBean;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.ocr.activity.app.MyApp;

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
 * Runs while landscape is true. It drains the sp, dipai and havesp frame queues, crops each frame
 * to its configured area, masks it in native code and looks for card contours. Hand strips that
 * show a change go to spCacheQueue.
 */
public class SpReadThread implements Runnable {
    private CopencvUtil cvUtil;
    private boolean landscape;
    private CardOcrHelper bridge;
    private String logTag = "截取手牌与王炸区域线程";
    private Bitmap lastBitmap = null;
    private int sameFrameCount = 0;
    private double similarityThreshold = 0.999d;
    private String serviceName = "";
    private ImageComparator imageComparer = new ImageComparator();
    private CardLayoutBean regionParams = new CardLayoutBean();
    private int offsetRows = 0;
    private BitmapEdgeScanner spProcessor = new BitmapEdgeScanner();
    private String spState = "Havesp";
    private int havespCount = 0;
    private double scale = 0.0d;
    private boolean spCardPending = false;
    private int dipaiCount = 0;
    private String lastCheckLog = "";
    private String checkMessage = "";
    private int cardWidth = 0;
    private int cardSpan = 0;
    private int lastCardWidth = 0;
    private int popupWidth = 0;
    private int popupHeight = 0;
    private int startIndex = 1;
    private int stepIndex = 1;
    private int blackCheckEnabled = 0;
    private int[] hsvRange = new int[6];
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> spCacheQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;
    private int noChangeCount = 0;

    /**
     * startIndex and stepIndex become 0 and 2 only for Child_FhMkService. blackCheckEnabled is
     * read from prefs, and detectBlackEdge runs only when it is 1.
     */
    public SpReadThread(Context context, Service service) {
        this.landscape = false;
        this.cvUtil = new CopencvUtil();
        this.bridge = new CardOcrHelper(context, service);
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.blackCheckEnabled = UpdatePrefs.getOpenBlack(context);
        if (this.serviceName.equals("Child_FhMkService")) {
            this.startIndex = 0;
            this.stepIndex = 2;
        }
        initHsvRange();
    }

    public void initHsvRange() {
        if (this.serviceName.equals("Child_GgDdaWx_DdaService")) {
            this.hsvRange = new int[]{0, 0, 185, 180, 25, 255};
        } else {
            this.hsvRange = new int[]{0, 0, 180, 180, 30, 255};
        }
    }

    /**
     * Arguments come in y1, y2, x1, x2 order, and callers read area arrays as [1], [3], [0], [2].
     * Any region other than "spcard", "Havesp" or "dipai" leaves processedMat empty, so
     * detectCards is skipped.
     */
    public void processCrop(Bitmap originalBitmap, float y1, float y2, float x1, float x2, String region) {
        System.currentTimeMillis();
        Bitmap croppedBitmap = region.contains("sp") ? this.spProcessor.cropByRatio(originalBitmap, x1, y1, x2, y2) : this.spProcessor.cropByRatioAlt(originalBitmap, x1, y1, x2, y2);
        Mat originalMat = MatBitmapConverter.toMat(croppedBitmap);
        if (this.blackCheckEnabled == 1) {
            detectBlackEdge(originalMat, region);
        }
        Mat processedMat = new Mat();
        if (region.equals("spcard")) {
            if (!this.serviceName.contains("Child_Wyiqp_DdzwrService")) {
                this.cvUtil.jniImageHsvSp(originalMat.getNativeObjAddr(), processedMat.getNativeObjAddr(), 1);
            } else {
                this.cvUtil.jniImageOutHsvCom(originalMat.getNativeObjAddr(), processedMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], 2, 25000);
            }
        } else if (region.equals("Havesp")) {
            if (this.serviceName.contains("Child_Wyiqp_DdzwrService")) {
                this.cvUtil.jniImageOutHsvCom(originalMat.getNativeObjAddr(), processedMat.getNativeObjAddr(), this.hsvRange[0], this.hsvRange[1], this.hsvRange[2], this.hsvRange[3], this.hsvRange[4], this.hsvRange[5], 2, 20000);
            } else {
                this.cvUtil.jniImageHsvSp(originalMat.getNativeObjAddr(), processedMat.getNativeObjAddr(), 2);
            }
        } else if (region.equals("dipai")) {
            this.cvUtil.jniImageHsvSp(originalMat.getNativeObjAddr(), processedMat.getNativeObjAddr());
        }
        // detectCards releases the Mat it is given, so processedMat is handed over here rather
        // than released.
        if (processedMat.cols() > 0 && processedMat.rows() > 0) {
            detectCards(processedMat, croppedBitmap, region);
        }
        croppedBitmap.recycle();
        originalMat.release();
    }

    /**
     * sameFrameCount counts consecutive frames whose similarity is at least similarityThreshold,
     * and any change resets it. The first frame has similarity 0, so it only sets lastBitmap and
     * is never queued.
     */
    public void cacheIfChanged(Bitmap originalBitmap, Bitmap currentBitmap) {
        double similarity = 0.0d;
        try {
        if (currentBitmap != null) {
            if (this.lastBitmap == null) {
                this.lastBitmap = currentBitmap;
                this.sameFrameCount = 0;
            } else {
                similarity = this.imageComparer.similarityExact(currentBitmap, this.lastBitmap);
                this.lastBitmap = currentBitmap;
                if (!(similarity < this.similarityThreshold)) {
                    this.sameFrameCount++;
                } else {
                    this.sameFrameCount = 0;
                }
            }
            // The width bound is cardWidth*scale - 50. For example, cardWidth 120 and scale 2.0
            // need a width over 190. Once six identical frames have passed, nothing more is queued
            // until the strip changes.
            if (similarity > 0.9d && this.sameFrameCount < 6 && originalBitmap.getWidth() > (this.cardWidth * this.scale) - 50.0d) {
                // When more than 10 entries are already cached, the queue is cleared and this
                // frame is dropped instead of added.
                if (spCacheQueue.size() > 10) {
                    spCacheQueue.clear();
                    Log.e("", "已清除," + this.sameFrameCount);
                } else {
                    spCacheQueue.offer(originalBitmap);
                    Log.e("", "已添加," + this.sameFrameCount);
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * scale comes from bmpInfo[2], and cardWidth and cardSpan come from spArea[4] and [6]. Popup
     * size is refreshed only when playerInfo[2] is 1; otherwise earlier values stay. run does
     * nothing until this call gives a nonzero scale.
     */
    public void applyRegion(CardConfig cardConfig) {
        this.regionParams.copyFrom(cardConfig);
        this.scale = this.regionParams.getBmpInfo()[2];
        this.cardWidth = (int) this.regionParams.getSpArea()[4];
        this.cardSpan = (int) this.regionParams.getSpArea()[6];
        if (this.regionParams.getPlayerInfo()[2] == 1) {
            this.popupWidth = (int) this.regionParams.getPopArea()[4];
            this.popupHeight = (int) this.regionParams.getPopArea()[6];
        }
        // Publishes scale for OcrThread, which uses MyApp.valueO as its pixel scale.
        MyApp.scale = this.scale;
        Log.e("virH-dda", this.scale + "," + this.cardWidth);
    }

    /**
     * Takes ownership of sourceMat and originalBitmap; both are released at the end. Any exception
     * is printed, and in that case those releases are skipped.
     */
    public void detectCards(Mat sourceMat, Bitmap originalBitmap, String regionType) {
        List<MatOfPoint> contours;
        int contourIndex;
        Moments contourMoments;
        Rect boundingRect;
        Rect spCardRegion;
        Mat originalRegion;
        Mat sourceRegion;
        try {
        // When the bridge reports not ready, every per-hand counter and the pending flag reset, so
        // each hand starts fresh.
        if (!this.bridge.isSpReady()) {
            this.havespCount = 0;
            this.spCardPending = false;
            this.sameFrameCount = 0;
            this.noChangeCount = 0;
        }
        System.currentTimeMillis();
        Mat originalMat = new Mat();
        Utils.bitmapToMat(originalBitmap, originalMat);
        contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL with CHAIN_APPROX_SIMPLE means only outer outlines are
        // scanned.
        Imgproc.findContours(sourceMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        if (contours.size() > 0) {
            contourIndex = 0;
            for (MatOfPoint contour : contours) {
                int areaRegion = contourIndex + 1;
                contourMoments = Imgproc.moments(contour);
                // Contours with area of 300 or less are ignored. After the loop, contourIndex
                // equals the number of contours, so it is 0 only when none were found.
                if (contourMoments.m00 > 300.0d) {
                    boundingRect = Imgproc.boundingRect(contours.get(areaRegion - 1));

                    // A hand strip needs area over 2000 and width over half the mask. A contour
                    // spanning the full width is only logged.
                    if (regionType.equals("spcard") && contourMoments.m00 > 2000.0d && boundingRect.width > sourceMat.cols() / 2) {
                        if (boundingRect.width < sourceMat.cols()) {
                            // The bounds scale with scale. For example, scale 2.0 and cardWidth
                            // 120 need width over 240 and height over 100.
                            if (boundingRect.width > this.cardWidth * this.scale && boundingRect.width <= sourceMat.cols() && boundingRect.height > this.scale * 50.0d && boundingRect.height <= sourceMat.rows()) {
                                // The offset is applied to y. offsetRows stays 0 here, so the
                                // sub-crop starts at the contour top.
                                int xOffset = (int) (this.offsetRows * this.scale);
                                // cardSpan 0 means no span is configured, so no sub-crop is taken.
                                // The Rect must fit inside both Mats, or the ROI constructor
                                // throws.
                                if (this.cardSpan != 0) {
                                    spCardRegion = new Rect(boundingRect.x + 0, boundingRect.y + xOffset, boundingRect.width - 0,
                                            (int) (this.cardSpan * this.scale));
                                    originalRegion = new Mat(originalMat, spCardRegion);
                                    sourceRegion = new Mat(sourceMat, spCardRegion);
                                    checkCardRegion(originalRegion, sourceRegion, "spcard");
                                }
                            } else {
                                this.spState = "Havesp";
                            }
                            // With havespCount at 0 while ready, the state falls back to Havesp
                            // whatever the size checks found.
                            if (this.havespCount == 0 && this.bridge.isSpReady()) {
                                this.spState = "Havesp";
                            }
                            this.lastCardWidth = boundingRect.width;
                        } else {
                            Log.e("检测手牌", "w=" + boundingRect.width + ",h=" + boundingRect.height);
                        }
                    } else if (regionType.equals("Havesp")) {
                        if (this.lastCardWidth != boundingRect.width) {
                            this.havespCount++;
                        }
                        if (this.bridge.isSpReady()) {
                            if (boundingRect.width > this.lastCardWidth + (this.scale * 160.0d)) {
                                this.spCardPending = true;
                            }
                            if (this.spCardPending && boundingRect.width > this.cardWidth * this.scale) {
                                this.spState = "spcard";
                                this.spCardPending = false;
                            }
                        } else {
                            this.spState = "spcard";
                            this.spCardPending = false;
                        }
                        this.lastCardWidth = boundingRect.width;
                    } else if (regionType.equals("dipai")) {
                        // A contour at least 25*scale wide and 34*scale tall, and narrower than
                        // the mask, marks sp as detected. dipaiCount grows either way.
                        if (boundingRect.width >= this.scale * 25.0d && boundingRect.width < sourceMat.cols() && boundingRect.height >= this.scale * 34.0d && boundingRect.height <= sourceMat.rows()) {
                            this.dipaiCount++;
                            this.bridge.markSpDetected();
                        } else {
                            this.dipaiCount++;
                        }
                    }
                    contourIndex = areaRegion;
                } else {
                    contourIndex = areaRegion;
                }
            }
        } else {
            contourIndex = 0;
        }
        if (regionType.equals("Havesp") || regionType.equals("spcard")) {
            // A Havesp frame with no contours resets lastCardWidth, so the next contour counts as
            // a width change.
            if (regionType.equals("Havesp") && contourIndex == 0) {
                this.lastCardWidth = 0;
            }
            this.checkMessage = "Check_SP：,Ishavesp=" + this.spState + "，SP_STA=" + this.bridge.isSpReady();
            if (!this.checkMessage.equals(this.lastCheckLog)) {
                this.lastCheckLog = this.checkMessage;
            }
        }
        originalMat.release();
        hierarchy.release();
        sourceMat.release();
        this.bridge.recycleBitmap(originalBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Native edge detection runs once per ready period: blackEdgeCount blocks repeats until a
     * not-ready call resets it. MyApp.valuesX receives four ints in the logged order x, w, x1, w1.
     */
    public void detectBlackEdge(Mat inputMat, String type) {
        if (this.bridge.isSpReady()) {
            if (type.contains("sp") && this.blackEdgeCount == 0) {
                int[] edgeValues = new int[4];
                Mat outputMat = new Mat();
                this.cvUtil.jniImageBlack(inputMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), edgeValues);
                Log.e("黑边检测", "x=" + edgeValues[0] + ",w=" + edgeValues[1] + ",x1=" + edgeValues[2] + ",w1=" + edgeValues[3] + "图c=" + inputMat.cols() + ",图r=" + inputMat.rows());
                MyApp.valuesX = edgeValues;
                this.blackEdgeCount++;
            }
        } else {
            this.blackEdgeCount = 0;
        }
    }

    protected int blackEdgeCount = 0;

    public void checkCardRegion(Mat originalRegion, Mat sourceRegion, String regionType) {
        // Trims 40*scale px off the right side, for example 80 px at scale 2.0. The region must be
        // wider than that, or the Rect width goes negative.
        Rect roiRectangle = new Rect(0, 0, originalRegion.cols() - ((int)(this.scale * 40.0d)), originalRegion.rows());
        Mat originalRoi = new Mat(originalRegion, roiRectangle);
        Mat sourceRoi = new Mat(sourceRegion, roiRectangle);
        Bitmap originalBitmap = MatBitmapConverter.toBitmapRgb565(originalRoi);
        Bitmap sourceBitmap = MatBitmapConverter.toBitmapRgb565(sourceRoi);
        if (originalBitmap.getWidth() > 500 && originalBitmap != null && regionType.equals("spcard")) {
            cacheIfChanged(originalBitmap, sourceBitmap);
        }
    }

    public void setLandscape(boolean boolVal) {
        this.landscape = boolVal;
        Log.e(this.logTag, "isLandscape=" + this.landscape);
    }

    /**
     * Polls every 38 ms; clearing landscape ends the loop after the current pass. Each queue head
     * is peeked, processed under that queue's lock, then polled and recycled, so it stays queued
     * until processing finishes.
     */
    @Override
    public void run() {
        Bitmap dipaiBitmap;
        Bitmap havespBitmap;
        Bitmap bitmap = null;
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (this.landscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(38L);
                if (this.scale != 0.0d) {
                    if (spQueue.size() > 0) {
                        synchronized (spQueue) {
                            if (spQueue.size() > 0) {
                                bitmap = spQueue.peek();
                                if (bitmap != null) {
                                    try {
                                        processCrop(bitmap, this.regionParams.getSpArea()[1], this.regionParams.getSpArea()[3], this.regionParams.getSpArea()[0], this.regionParams.getSpArea()[2], "spcard");
                                    } finally {
                                        spQueue.poll();
                                        this.bridge.recycleBitmap(bitmap);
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
                                dipaiBitmap = dipaiQueue.peek();
                                try {
                                    processCrop(dipaiBitmap, this.regionParams.getDpArea()[1], this.regionParams.getDpArea()[3], this.regionParams.getDpArea()[0], this.regionParams.getDpArea()[2], "dipai");
                                    // The same frame is cropped twice: first the dipai area, which can
                                    // mark sp detected, then the sp area under the current spState.
                                    processCrop(dipaiBitmap, this.regionParams.getSpArea()[1], this.regionParams.getSpArea()[3], this.regionParams.getSpArea()[0], this.regionParams.getSpArea()[2], this.spState);
                                } finally {
                                    dipaiQueue.poll();
                                    this.bridge.recycleBitmap(dipaiBitmap);
                                }
                            }
                        }
                    }
                    if (havespQueue.size() > 0) {
                        synchronized (havespQueue) {
                            if (havespQueue.size() > 0) {
                                havespBitmap = havespQueue.peek();
                                try {
                                    processCrop(havespBitmap, this.regionParams.getSpArea()[1], this.regionParams.getSpArea()[3], this.regionParams.getSpArea()[0], this.regionParams.getSpArea()[2], this.spState);
                                } finally {
                                    havespQueue.poll();
                                    this.bridge.recycleBitmap(havespBitmap);
                                }
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + this.scale + "," + this.regionParams.getOutArea()[1] + "," + this.regionParams.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
