package com.ixtazo.mn.yhp.thread.crop;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.card.layout.CardBean;
import com.ixtazo.card.layout.TableLayoutConfig;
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
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRecognizer implements Runnable {

    // 图片队列
    private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> spCardFrameQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> popSpQueue = BitmapQueues.popSp;
    private static Queue<Bitmap> popSpBackQueue = BitmapQueues.popSpCrops;
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;

    // 日志TAG
    private String logTag = "截取手牌与王炸区域线程";
    // 服务名
    private String serviceName = "";
    // 横屏判断变量
    private boolean isLandscape = false;

    private ImageComparator imageComparator = new ImageComparator();
    // 桌面布局工具类
    private CardBean cardBean = new CardBean();

    private int spTopOffset = 0;
    private String spMode = "Havesp";
    private int havespCount = 0;
    private double virH = 0;
    private boolean spWidened = false;
    private int dipaiCount = 0;
    private String lastSpStatus = "";
    private String spStatus = "";
    private int spMinWidth = 0;
    private int spCropHeight = 0;
    private int lastSpWidth = 0;
    private int popSpMinWidth = 0;
    private int popSpCropHeight = 0;
    private int popSpTopInset = 1;
    private int popSpSideInset = 1;

    // 图片处理工具类
    private CopencvUtil imageProcessor = new CopencvUtil();
    private BitmapEdgeScanner bitmapCropper = new BitmapEdgeScanner();
    private GameServiceBridge resultReporter;

    public CardRecognizer(Context context, Service cls) {
        resultReporter = new GameServiceBridge(context, cls);
        serviceName = ServiceStopper2.getContextSimpleName(context);
        // 此服务使用不同的裁剪边距
        if (serviceName.equals("Child_FhMkService")) {
            popSpTopInset = 0;
            popSpSideInset = 2;
        }
    }

    /**
     * 处理bitmap
     */
    public void processBitmap(Bitmap sourceBitmap, float startH, float endH, float startW, float endW, String key) {
        long currentTimeMillis = System.currentTimeMillis();
        Bitmap bitmap;
        // contains() is case-sensitive, so "spcard" and "Havesp" take cropByRatio, while "popSp",
        // "BOB" and "dipai" take cropByRatioAlt, whose right edge is measured in from the right.
        if (key.contains("sp")) {
            bitmap = bitmapCropper.cropByRatio(sourceBitmap, startW, startH, endW, endH);
        } else {
            bitmap = bitmapCropper.cropByRatioAlt(sourceBitmap, startW, startH, endW, endH);

        }
        Mat bitmap2Mat = MatBitmapConverter.toMat(bitmap);
        Mat mat = new Mat();

        // Keys not listed here leave mat empty, so the size check below skips detection.
        if (key.equals("BOB")) {
            imageProcessor.jniImageHsvSp(bitmap2Mat.getNativeObjAddr(), mat.getNativeObjAddr());
        } else if (key.equals("spcard")) {
            imageProcessor.jniImageHsvSp(bitmap2Mat.getNativeObjAddr(), mat.getNativeObjAddr(), 1);
        } else if (key.equals("popSp") || key.equals("Havesp")) {
            imageProcessor.jniImageHsvSp(bitmap2Mat.getNativeObjAddr(), mat.getNativeObjAddr(), 2);
        } else if (key.equals("dipai")) {
            imageProcessor.jniImageHsvSp(bitmap2Mat.getNativeObjAddr(), mat.getNativeObjAddr());
            Log.e("TAG", "找底牌");
        }
        if (mat.cols() > 0 && mat.rows() > 0) {
            detectCards(mat, bitmap, key);
        }
        bitmap.recycle();
        bitmap2Mat.release();

    }

    /**
     * All pixel thresholds in this class are design sizes multiplied by virH, so this must run
     * before run() processes anything. The popSp limits are only updated when area flag 2 is 1;
     * otherwise they keep their previous values, 0 at first.
     */
    public void applyConfig(TableLayoutConfig config) {
        cardBean.copyFrom(config);
        virH = cardBean.getBmpInfo()[2];
        spMinWidth = (int) cardBean.getSpArea()[4];
        spCropHeight = (int) cardBean.getSpArea()[6];
        if (cardBean.getPlayerInfo()[2] == 1) {
            popSpMinWidth = (int) cardBean.getPopArea()[4];
            popSpCropHeight = (int) cardBean.getPopArea()[6];
        }
        MyApp.scale = virH;
        Log.e("virH", "" + virH);
    }

    /**
     * 识别牌
     *
     * @param source HSV 过滤后的结果
     * @param bitmap 裁剪后的区域图
     * @param type   处理类型
     */
    public void detectCards(Mat source, Bitmap bitmap, String type) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            Mat copyBitmap2Mat = new Mat();
            Utils.bitmapToMat(bitmap, copyBitmap2Mat);
            List<MatOfPoint> arrayList = new ArrayList();
            Mat mat = new Mat();
            // Only outer contours are retrieved, with simple chain approximation.
            Imgproc.findContours(source, arrayList, mat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (arrayList.size() > 0) {

                if (!resultReporter.checkState()) {
                    spTopOffset = 0;
                }
                int len = 0;
                // len counts every contour visited, including skipped ones, so get(len - 1) is the
                // current contour.
                for (MatOfPoint matOfPoint : arrayList) {
                    len++;
                    Moments moments = Imgproc.moments(matOfPoint);
                    // Contours with an area of 300 or less are ignored.
                    if (moments.m00 <= 300.0) {
                        continue;
                    }
                    Rect rect = Imgproc.boundingRect(arrayList.get(len - 1));
                    // The king-bomb side is chosen by whether the box starts right of source.cols() /
                    // 2.
                    if (type.equals("BOB") && moments.m00 > 1380.0) {
                        if (rect.width > virH * 60.0 && rect.height > virH * 40.0) {
                            if (rect.x > source.cols() / 2) {
                                resultReporter.dispatchDealText("right", "EE");
                            } else {
                                resultReporter.dispatchDealText("left", "EE");
                            }
                        }
                    } else if (type.equals("spcard") && moments.m00 > 2000.0 && rect.width > source.cols() / 2) {

                        // A box outside the expected size range sends the mode back to Havesp.
                        if (rect.width <= virH * spMinWidth || rect.width > source.cols() || rect.height <= virH * 50.0 || rect.height > source.rows()) {
                            spMode = "Havesp";
                        } else {
                            int offsetY = (int) (spTopOffset * virH);
                            // The scale is truncated before doubling: virH 1.5 gives (int) 3.0 * 2
                            // = 6, but virH 1.4 gives (int) 2.8 * 2 = 4.
                            int insetX = (int) (virH * 2.0) * 2;
                            Rect cropRect;
                            if (spCropHeight != 0) {
                                // With a configured crop height, insetX is removed from both sides
                                // and the height is fixed. Otherwise only the left inset is
                                // removed and the crop runs to the contour's bottom.
                                cropRect = new Rect(rect.x + insetX, rect.y + offsetY, rect.width - (insetX * 2), (int) (spCropHeight * virH));
                            } else {
                                cropRect = new Rect(rect.x + insetX, rect.y + offsetY, rect.width - insetX, rect.height - offsetY);
                            }
                            queueCrop(new Mat(copyBitmap2Mat, cropRect), "spcard");
                        }
                        // While no havesp frame has been counted and checkState() holds, the mode
                        // stays Havesp.
                        if (havespCount == 0 && resultReporter.checkState()) {
                            spMode = "Havesp";
                        }
                        lastSpWidth = rect.width;
                    } else {
                        if (!type.equals("Havesp")) {
                            if (type.equals("dipai")) {
                                // dipaiCount grows for every qualifying contour, but
                                // enableService() is only called for boxes within the size bounds.
                                if (rect.width < virH * 25.0 || rect.width >= source.cols() || rect.height < virH * 34.0 || rect.height > source.rows()) {
                                    dipaiCount++;
                                } else {
                                    dipaiCount++;
                                    resultReporter.enableService();
                                    Log.e("获取底牌", "getdp=" + dipaiCount + "，w=" + (virH * 25.0) + "，h=" + (virH * 35.0));
                                }
                            } else {
                                // The width must exceed both the raw popSp area value and
                                // popSpMinWidth scaled by virH.
                                if (type.equals("popSp") && rect.width > cardBean.getPopArea()[4] && rect.width > popSpMinWidth * virH && rect.width <= source.cols()) {
                                    if (rect.height > virH * 40.0 && rect.height <= source.rows()) {
                                        int topInset = popSpTopInset;
                                        int sideInset = popSpSideInset;
                                        int cropHeight = (int) (popSpCropHeight * virH);
                                        int indent = (int) (cardBean.getCardWidth() * virH);
                                        if (!serviceName.equals("Child_WxDdzYlService")) {
                                            queueCrop(new Mat(copyBitmap2Mat, popSpCropHeight != 0 ? new Rect(rect.x + sideInset, rect.y + topInset, rect.width - (sideInset * 2), cropHeight) : new Rect(rect.x + sideInset, rect.y + topInset, rect.width - sideInset, rect.height - topInset)), "popSp");
                                        } else if (rect.width > popSpMinWidth && rect.height > cropHeight * 2) {
                                            // 上下两行分别裁剪后拼接
                                            int shift = rect.x > source.cols() / 2 ? indent : 0;
                                            int doubleSide = sideInset * 2;
                                            Rect upperRect = new Rect(rect.x + sideInset, rect.y, rect.width - doubleSide, cropHeight);
                                            Rect lowerRect = new Rect(rect.x + sideInset + shift, rect.y + cropHeight, rect.width - doubleSide - indent, cropHeight);
                                            Mat mat2 = new Mat(copyBitmap2Mat, upperRect);
                                            Mat mat3 = new Mat(copyBitmap2Mat, lowerRect);
                                            Mat mat4 = new Mat();
                                            imageProcessor.jniImageCutT(mat2.getNativeObjAddr(), mat3.getNativeObjAddr(), mat4.getNativeObjAddr());
                                            queueCrop(mat4, "popSp");
                                        }
                                    }
                                }
                            }
                        } else if (rect.width > virH * 60.0) {

                            havespCount++;

                            // 手牌区域变宽时切换到 spcard 模式
                            if (resultReporter.checkState()) {
                                // Growth of more than 20 * virH over the last width sets
                                // spWidened, which can persist across frames. The switch to spcard
                                // waits until the width also passes spMinWidth * virH. When
                                // checkState() is false, the switch happens at once.
                                if (rect.width > lastSpWidth + (virH * 20.0)) {

                                    spWidened = true;
                                }
                                if (spWidened && rect.width > virH * spMinWidth) {

                                    spMode = "spcard";
                                    spWidened = false;
                                }
                            } else {

                                spMode = "spcard";
                                spWidened = false;
                            }
                            lastSpWidth = rect.width;

                        }
                    }
                }
                if (type.equals("Havesp") || type.equals("spcard")) {
                    if (type.equals("Havesp") && len == 0) {
                        lastSpWidth = 0;
                    }
                    spStatus = "Check_SP：,Ishavesp=" + spMode + "，SP_STA=" + resultReporter.checkState();
                    if (!spStatus.equals(lastSpStatus)) {
                        lastSpStatus = spStatus;

                    }
                }
            } else if (type.equals("Havesp")) {
                lastSpWidth = 0;
            }
            // source is released here, so the caller must not use its filtered Mat after this
            // call.
            copyBitmap2Mat.release();
            mat.release();
            source.release();
            resultReporter.recycleBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void queueCrop(Mat source, String type) {
        Mat mat;
        // Wide crops lose 46 * virH from the right edge. For example, spMinWidth 500 and virH 1.5
        // trim 69 once source.cols() exceeds 870.
        if (serviceName.contains("child_QqHlddzService") || source.cols() > (spMinWidth + 80) * virH) {
            mat = new Mat(source, new Rect(0, 0, (source.cols() - ((int) (virH * 46.0))), source.rows()));
        } else {
            mat = source;
        }
        Bitmap img = MatBitmapConverter.toBitmapArgb8888(mat);
        // Only crops wider than 550 * virH are queued. Types other than spcard and popSp are never
        // queued.
        if (img.getWidth() > virH * 550.0) {
            if (img != null) {
                Queue queue;
                if (type.equals("spcard")) {
                    // When more than 20 crops are pending, both the hand-card input queue and the
                    // crop queue are emptied and this crop is dropped.
                    if (spCardFrameQueue.size() > 20) {
                        spCardQueue.clear();
                        spCardFrameQueue.clear();
                        return;
                    }
                    queue = spCardFrameQueue;
                } else if (!type.equals("popSp")) {
                    return;
                } else {
                    queue = popSpBackQueue;
                }
                queue.offer(img);
            }
        }
    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        Log.e(logTag, "isLandscape=" + this.isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        // The loop ends after the current pass once setLandscape(false) is called. If isLandscape
        // is false at start, run() returns immediately.
        while (isLandscape) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Each pass handles at most one bitmap from each queue, then waits 38 ms.
                Thread.sleep(38);
                // Nothing is processed until applyConfig has set a non-zero virH.
                if (virH != 0.0) {
                    if (spCardQueue.size() > 0) {
                        // The size is checked again under the queue's monitor. The bitmap is
                        // peeked and only polled after processing, so it stays queued while in
                        // use.
                        synchronized (spCardQueue) {
                            if (spCardQueue.size() > 0) {
                                Bitmap reversed = spCardQueue.peek();
                                if (reversed != null) {
                                    // Area arrays are laid out as startW, startH, endW, endH.
                                    try {
                                        processBitmap(reversed, cardBean.getSpArea()[1], cardBean.getSpArea()[3], cardBean.getSpArea()[0], cardBean.getSpArea()[2], "spcard");
                                    } finally {
                                        spCardQueue.poll();
                                        resultReporter.recycleBitmap(reversed);
                                    }
                                } else {
                                    Log.e("queue_sp", "bitmap is null");
                                }
                            }
                        }
                    }
                    if (popSpQueue.size() > 0) {
                        synchronized (popSpQueue) {
                            if (popSpQueue.size() > 0) {
                                Bitmap reversed = popSpQueue.peek();

                                try {
                                    processBitmap(reversed, cardBean.getPopArea()[1], cardBean.getPopArea()[3], cardBean.getPopArea()[0], cardBean.getPopArea()[2], "popSp");
                                } finally {
                                    popSpQueue.poll();
                                    resultReporter.recycleBitmap(reversed);
                                }
                            }
                        }
                    }

                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {
                            if (dipaiQueue.size() > 0) {
                                Bitmap reversed = dipaiQueue.peek();

                                try {
                                    processBitmap(reversed, cardBean.getDpArea()[1], cardBean.getDpArea()[3], cardBean.getDpArea()[0], cardBean.getDpArea()[2], "dipai");
                                } finally {
                                    dipaiQueue.poll();
                                    resultReporter.recycleBitmap(reversed);
                                }
                            }
                        }
                    }

                    if (havespQueue.size() > 0) {
                        synchronized (havespQueue) {
                            if (havespQueue.size() > 0) {
                                Bitmap reversed = havespQueue.peek();

                                // The havesp queue is processed under the current spMode, so the
                                // same frames are handled as "Havesp" or as "spcard" depending on
                                // the mode switches made in detectCards.
                                try {
                                    processBitmap(reversed, cardBean.getSpArea()[1], cardBean.getSpArea()[3], cardBean.getSpArea()[0], cardBean.getSpArea()[2], spMode);
                                } finally {
                                    havespQueue.poll();
                                    resultReporter.recycleBitmap(reversed);
                                }
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + virH + "," + cardBean.getOutArea()[1] + "," + cardBean.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }

}
