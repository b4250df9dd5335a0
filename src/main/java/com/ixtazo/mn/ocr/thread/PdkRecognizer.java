package com.ixtazo.mn.ocr.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.capture2.PdkServiceBridge;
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
 * 跑得快手牌区域识别线程：从手牌区域截图中找出手牌，稳定后交给 OcrThread 识别
 */
public class PdkRecognizer implements Runnable {
    /**
     * The PDK services put the hand-area crop on bitmapQueueC until a hand is accepted, and on
     * bitmapQueueJ while the hand is played. Settled hand crops go out on handBitmaps, which
     * OcrThread reads.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;  // 未开局时的手牌区域
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;  // 开局后的手牌区域
    private static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;  // 交给识别线程的手牌

    private String threadLabel = "跑得快手牌区域线程";
    protected int blackCount = 0;

    private Bitmap lastFrame = null;  // 上一帧
    private int stillCount = 0;
    private String gameName = "";
    private boolean landscape = false;
    private ImageComparator comparer = new ImageComparator();
    private int[] hsvRange = new int[6];

    // 虚拟分辨率
    private double virtualWidth = 0;
    private double virtualHeight = 0;
    // 手牌最小宽度
    private int cutoffX = 0;
    // 手牌区域裁剪高度
    private int cardRegionHeight = 0;
    private float[] scaleRatios = new float[]{0, 0, 0, 0, 0, 0};
    private double similarityThreshold = 0.9999;
    // 当前模式：Havesp 检查是否有新手牌，spcard 读手牌
    private String currentMode = "Havesp";
    private int offsetTop = 0;
    private int offsetLeft = 0;
    private int cropWidth = 0;
    private int lastSpWidth = 0;
    private boolean spTransition = false;
    private int screenMode = 0;

    private PdkServiceBridge stateTracker;
    private CopencvUtil cardHelper = new CopencvUtil();

    public PdkRecognizer(Context context, Service service) {
        stateTracker = new PdkServiceBridge(context, service);
        gameName = ServiceStopper2.getContextSimpleName(context);
        screenMode = UpdatePrefs.getOpenBlack(context);
        hsvRange = new int[]{0, 0, 178, 150, 20, 255};
    }

    // 设置虚拟分辨率与区域参数
    public void configure(double virH, double virW, int cutoff, int regionHeight, float[] ratios, int crop, int top, int left) {
        this.virtualHeight = virH;
        this.virtualWidth = virW;
        // cutoff is scaled by the virtual height, e.g. 600 at 1.5 gives 900.
        cutoffX = (int) (cutoff * virH);
        this.cardRegionHeight = regionHeight;
        this.scaleRatios = ratios;
        cropWidth = crop;
        this.offsetTop = top;
        this.offsetLeft = left;
        System.out.println(threadLabel + ",virH=" + virH + "，" + "virW=" + virW + "，" + gameName);
        // OcrThread takes its scale from here.
        MyApp.scale = virH;
    }

    // 手牌区域截图与上一帧比对，稳定的手牌交给识别线程
    public void trackFrame(Bitmap bitmap, Bitmap frame) {
        double matchVal = 0;
        if (frame != null) {
            try {
                if (this.lastFrame == null) {
                    this.lastFrame = frame;
                    stillCount = 0;
                } else {
                    matchVal = comparer.similarityExact(frame, lastFrame);
                    this.lastFrame = frame;
                    if (matchVal < similarityThreshold) {
                        stillCount = 0;
                    } else {
                        stillCount++;
                    }
                }
                // The first frame, a frame that changed a lot, a hand that has stood still 8 or
                // more frames, or a strip narrower than the cutoff less 80 virtual pixels is not
                // read.
                if (matchVal > 0.90 && stillCount < 8 && bitmap.getWidth() > cutoffX - virtualHeight * 80) {
                    if (handQueue.size() > 20 && stillCount > 1) {
                        handQueue.clear();
                        Log.e("", "已清除" + "," + stillCount);
                    } else {
                        handQueue.offer(bitmap);
                        Log.e("", "已添加");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 手牌区域颜色二值化后找轮廓
    public void recognizeRegion(Bitmap bitmap, String mode) {
        try {
            Mat srcMat = MatBitmapConverter.toMat(bitmap);
            if (screenMode == 1)
                countBlackFrame(srcMat, mode);
            Mat resultMat = new Mat();
            if (mode.equals("spcard")) {
                cardHelper.jniImageOutHsvCom(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 1, 25000);
            } else if (mode.equals("Havesp")) {
                cardHelper.jniImageOutHsvCom(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2], hsvRange[3], hsvRange[4], hsvRange[5], 2, 20000);
            }
            if (resultMat.cols() > 0 && resultMat.rows() > 0) {
                checkCardRegions(resultMat, bitmap, mode);
            }
            srcMat.release();
            resultMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断图像中的手牌区域
    public void checkCardRegions(Mat srcMat, Bitmap srcBitmap, String mode) {
        try {
            // Until the service has accepted a hand, the hand state restarts on every call.
            if (!stateTracker.isServiceReady()) {
                spTransition = false;
                stillCount = 0;
            }
            Mat sourceMat = new Mat();
            Utils.bitmapToMat(srcBitmap, sourceMat);
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(srcMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            int matCount = 0;
            for (MatOfPoint contour : contours) {
                matCount++;
                Moments moments = Imgproc.moments(contour);
                if (moments.m00 <= 300) {
                    continue;
                }
                Rect boundingRect = Imgproc.boundingRect(contour);
                if (mode.equals("spcard")) {
                    if (moments.m00 > 3000 && boundingRect.width > srcMat.cols() / 2 && boundingRect.width <= srcMat.cols()) {
                        if (boundingRect.width > cutoffX && boundingRect.height > 50 * virtualHeight
                                && boundingRect.height <= srcMat.rows()) {
                            int top = (int) (offsetTop * virtualHeight);
                            int side = (int) (offsetLeft * virtualHeight) * 2;
                            Rect roi;
                            if (cardRegionHeight != 0) {
                                roi = new Rect(boundingRect.x + side, boundingRect.y + top,
                                        boundingRect.width - side * 2, Math.min((int) (cardRegionHeight * virtualHeight), srcMat.rows() - boundingRect.y - top));
                            } else {
                                roi = new Rect(boundingRect.x + side, boundingRect.y + top, boundingRect.width - side, boundingRect.height - top);
                            }
                            recognizeCrop(new Mat(sourceMat, roi), new Mat(srcMat, roi));
                        } else {
                            currentMode = "Havesp";
                        }
                        // Once a hand is accepted, the next frames only watch for a new deal.
                        if (stateTracker.isServiceReady()) {
                            currentMode = "Havesp";
                        }
                        lastSpWidth = boundingRect.width;
                    }
                } else if (mode.equals("Havesp") && boundingRect.width > 80 * virtualHeight) {
                    if (!stateTracker.isServiceReady()) {
                        spTransition = false;
                        currentMode = "spcard";
                    } else {
                        // A strip that grows by more than 30 virtual pixels is a new deal; it is
                        // read again once it passes the cutoff.
                        if (boundingRect.width > lastSpWidth + 30 * virtualHeight)
                            spTransition = true;
                        if (spTransition && boundingRect.width > cutoffX) {
                            currentMode = "spcard";
                            spTransition = false;
                        }
                    }
                    lastSpWidth = boundingRect.width;
                }
            }
            if (mode.equals("Havesp") && matCount == 0) {
                lastSpWidth = 0;
                stillCount = 0;
            }
            sourceMat.release();
            hierarchy.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 黑边检测：每次开局测一次，结果给出牌区域线程
    public void countBlackFrame(Mat srcMat, String mode) {
        if (stateTracker.isServiceReady()) {
            if (blackCount != 0 || !mode.contains("sp"))
                return;
            int[] blackxy = {0, 0, 0, 0};
            Mat resultMat = new Mat();
            cardHelper.jniImageBlack(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(), blackxy);
            MyApp.valuesX = blackxy;
            blackCount++;
        } else {
            blackCount = 0;
        }
    }

    // 裁去右侧记牌区域后比对
    public void recognizeCrop(Mat rect, Mat src) {
        try {
            if (cropWidth > 0 && rect.cols() > (int) (cropWidth * virtualHeight)) {
                Rect roi = new Rect(0, 0, rect.cols() - (int) (cropWidth * virtualHeight), rect.rows());
                rect = new Mat(rect, roi);
                src = new Mat(src, roi);
            }
            trackFrame(MatBitmapConverter.toBitmapRgb565(rect), MatBitmapConverter.toBitmapRgb565(src));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
        Log.e(threadLabel, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (landscape) {
            try {
                Thread.sleep(35);
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap bitmap = spQueue.peek();
                            recognizeRegion(bitmap, "spcard");
                            spQueue.poll();
                            stateTracker.recycleBitmap(bitmap);
                        }
                    }
                }
                if (havespQueue.size() > 0) {
                    synchronized (havespQueue) {
                        if (havespQueue.size() > 0) {
                            Bitmap bitmap = havespQueue.peek();
                            recognizeRegion(bitmap, currentMode);
                            havespQueue.poll();
                            stateTracker.recycleBitmap(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
