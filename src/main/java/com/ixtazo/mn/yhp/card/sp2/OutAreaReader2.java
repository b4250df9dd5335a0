package com.ixtazo.mn.yhp.card.sp2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.game.card.layout.bean.CardBean;
import com.ixtazo.cardlayout.bean.SkillLayout;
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
 * Runnable that takes frames from the shared out source queue, colour-filters them, finds
 * played-card regions in up to three configured areas (left, right, pop) and offers crops that
 * have stayed unchanged for a few frames to that area's queue.
 */
public class OutAreaReader2 implements Runnable {
    // 全局共享的位图队列
    private static Queue<Bitmap> sourceQueue = BitmapQueues.outFrameQueue;
    private static Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    private static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    private static Queue<Bitmap> popQueue = BitmapQueues.popQueue;

    // OpenCV 本地工具类，用于 HSV 颜色过滤
    private CopencvUtil opencvUtil;

    // 屏幕 / 缩放 / 裁剪 / 坐标相关变量
    protected int[] margins = new int[4];  // 边距数组
    private int orientation;               // 模式标志，为 1 时先按边距裁剪
    private String tag = "截取出牌区域线程"; // 日志标签
    private String serviceName = "";       // 当前服务名，用于区分游戏类型
    private boolean landscape = false;     // 是否横屏，同时控制线程循环

    // 图片匹配与处理工具
    private ImageComparator imageMatcher = new ImageComparator(); // 位图比较与拼接
    private BitmapEdgeScanner imageProcessor;                      // 位图边缘裁剪

    // 卡片配置对象和缩放比例
    private CardBean outConfig = new CardBean(); // 卡牌布局配置
    private int[] hsvRange;                    // HSV 阈值数组，用于颜色过滤
    private double scale = 0.0;               // 缩放比例

    // 区域裁剪参数（从配置中读取）
    private float cropX = 0;            // 区域起始 X
    private float cropWidth = 0;        // 区域宽度
    private float cropY = 0;            // 区域起始 Y
    private float cropHeight = 0;       // 区域高度

    // 图像裁剪和 MAT 转换参数
    private float limitX = 0;           // 单区域宽度阈值
    private float limitY = 0;           // 单区域高度阈值
    private float minSpan = 0;          // 卡牌宽度
    private float rowHeightRatio = 0;   // 第一排高度比例
    private float extraHeightRatio = 0; // 扩展高度比例
    private int rowHeight = 0;          // 第一排高度像素
    private int extraHeight = 0;        // 扩展高度像素
    private float offsetY = 0;          // 第二排 Y 偏移量

    // 稳定帧检测相关阈值
    private double similarityThreshold = 0.9999; // 判断区域是否发生变化
    private int backgroundColor = 0xE6E4E3;     // 背景色

    // 游戏特殊参数
    private int rightMargin = 0;       // 右侧补充空隙
    private int shiftY = 0;            // Y 偏移量

    // 记录不同区域的上一帧和稳定帧数
    private Bitmap prevLeft = null;  // 左侧上一帧
    private int leftStableCount = 0; // 左侧稳定帧计数
    private Bitmap prevRight = null; // 右侧上一帧
    private int rightStableCount = 0;// 右侧稳定帧计数
    private Bitmap prevPop = null;   // 弹窗上一帧
    private int popStableCount = 0;  // 弹窗稳定帧计数

    // 控制开关变量
    private boolean enabledFlag = false;// 配置中的启用标志

    // 构造函数
    public OutAreaReader2(Context context, Service service) {
        orientation = UpdatePrefs.getOpenBlack(context);

        opencvUtil = new CopencvUtil();
        serviceName = ServiceStopper2.getContextSimpleName(context);

        // 初始化图片处理工具
        imageProcessor = new BitmapEdgeScanner();
        // 针对不同游戏类型调整背景色
        if (serviceName.equals("Child_TtDdzService")) {
            backgroundColor = 0xEBEBEB;
        }
    }

    // 合并第二行卡牌
    private Bitmap mergeSecondRow(Bitmap src, int maxCardY, int bg,
                                  Bitmap rawBitmap, int rightMargin) {
        // 判断是否存在第二排卡牌
        boolean skip = src.getHeight() > maxCardY &&
                src.getWidth() > minSpan * scale * 6;

        // 裁剪第一排卡牌，距离右侧留2像素
        Bitmap srcNew = imageProcessor.cropRect(src, 0, 0, src.getWidth() - 2, rowHeight);

        if (srcNew == null) return null;

        try {
            Bitmap rowCrop;
            if (skip) { // 合并第二行
                int rowCardY = (int) (offsetY * scale);
                int left = imageProcessor.findLeftEdge(rawBitmap, bg, rowCardY);
                int right = imageProcessor.findRightEdge(rawBitmap, bg, rowCardY);
                if (serviceName.contains("Child_Wl")) left = 1;
                System.out.println("第二排：" + left + "," + right + "," + rowCardY +
                        ",imgw=" + src.getWidth() + ",ingh=" + src.getHeight() + ",h=" + rowHeight);
                // A negative left or a zero right means no edge was found on that row, so only the
                // first row is returned.
                if (left < 0 || right == 0) return srcNew;
                if (right - left <= (int) (minSpan * scale)) return srcNew;

                int newRight = right - rightMargin + 2;
                // If the margin would make the width negative, fall back to 2 px inside the found
                // right edge.
                if ((newRight - left) < 0) newRight = right - 2;
                right = newRight;

                // 避免第二行超出原高度
                if (src.getHeight() - (rowHeight + rowCardY) <= 0) return srcNew;
                if (right - left <= 0) return srcNew;

                rowCrop = imageProcessor.cropRect(src, left, rowCardY, right, rowCardY + rowHeight);
                // The second row is appended to the right of the first, giving one single-row
                // strip.
                srcNew = imageMatcher.concatHorizontal(srcNew, rowCrop);
                imageMatcher.recycleBitmap(rowCrop);

            } else { // 裁剪扩展高度
                if (extraHeight <= 1) return srcNew;
                // The extra strip starts 3 * scale above the first row's bottom. At scale 2 that
                // is 6 px, so the seam overlaps slightly.
                rowCrop = imageProcessor.cropRect(src, 0,
                        rowHeight - (int) (scale * 3),
                        src.getWidth(),
                        rowHeight + extraHeight);
                srcNew = imageMatcher.concatHorizontal(srcNew, rowCrop);
                imageMatcher.recycleBitmap(rowCrop);
            }
        } catch (Exception e) {
            // On failure the first row alone, or whatever was concatenated so far, is returned
            // rather than null.
            e.printStackTrace();
        }

        return srcNew;
    }

    // 裁剪检测区域并查找出牌区域
    private void reachAbleCounter(String p, Mat source, Mat rawMat,
                                  int width, int height, int w, int h) {
        // Shrinks the width by only one pixel. The ROI must lie inside the Mat, or the sub-Mat
        // constructor throws.
        if (width + w >= source.cols()) w--;
        Rect roi = new Rect(width, height, w, h);
        // The sub-Mats share pixel data with their parents, so release only drops the headers.
        Mat sourceRoi = new Mat(source, roi);
        Mat rawRoi = new Mat(rawMat, roi);
        findOutRegions(sourceRoi, rawRoi, p);
        sourceRoi.release();
        rawRoi.release();
    }

    // 单帧图片处理
    public void processFrame(Bitmap bitmap, float w, float h,
                             float width, float height, String p) {
        long t = System.currentTimeMillis();

        if (orientation == 1 && (margins[0] > 0 || MyApp.valuesX[2] > 0)) {
            bitmap = imageProcessor.cropRectSafe(bitmap, margins[0], 0, margins[3], bitmap.getHeight());
        }

        // Width and height carry the area's start X and Y from run, and w and h its size.
        Bitmap cropBitmap = imageProcessor.cropByRatioAlt(bitmap, width, w, height, h);
        Mat source = MatBitmapConverter.toMat(cropBitmap);
        Mat raw = new Mat();

        int x, y, w2, h2;
        // HSV 颜色过滤
        if (p.equals("out")) {
            if (serviceName.contains("Child_Hlmj_SkService")) {
                opencvUtil.jniImageOutHsvCom(source.getNativeObjAddr(), raw.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2],
                        hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6],
                        1450);
            } else {
                opencvUtil.jniImageOutHsvCom(source.getNativeObjAddr(), raw.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2],
                        hsvRange[3], hsvRange[4], hsvRange[5], hsvRange[6],
                        1450);
            }

        }

        int CWIDTH = source.cols(), HEIGHT = source.rows();

        if (raw.cols() > 0 && raw.rows() > 0) {
            // 左侧卡牌检测
            if (outConfig.getCardFrame()[0] == 1) {
                // The config values are divisors of the crop size. For example, 1000 columns with
                // [1] = 4 gives x = 250. A zero x or y divisor means start at the edge, and a zero
                // [4] means extend to the bottom.
                x = outConfig.getCardFrame()[1] > 0 ? (int) (CWIDTH / outConfig.getCardFrame()[1]) : 0;
                y = outConfig.getCardFrame()[2] > 0 ? (int) (HEIGHT / outConfig.getCardFrame()[2]) : 0;
                w2 = (int) (CWIDTH / outConfig.getCardFrame()[3]);
                h2 = outConfig.getCardFrame()[4] > 0 ? (int) (HEIGHT / outConfig.getCardFrame()[4]) : HEIGHT - y;
                // The filtered mask goes in as source and the colour crop as rawMat, so contours
                // are searched on the mask.
                reachAbleCounter("left", raw, source, x, y, w2, h2);
            }
            // 右侧卡牌检测
            if (outConfig.getCardShade()[0] == 1) {
                x = outConfig.getCardShade()[1] > 0 ? (int) (CWIDTH / outConfig.getCardShade()[1]) : 0;
                y = outConfig.getCardShade()[2] > 0 ? (int) (HEIGHT / outConfig.getCardShade()[2]) : 0;
                w2 = (int) (CWIDTH / outConfig.getCardShade()[3]);
                h2 = outConfig.getCardShade()[4] > 0 ? (int) (HEIGHT / outConfig.getCardShade()[4]) : HEIGHT - y;
                reachAbleCounter("right", raw, source, x, y, w2, h2);
            }
            // 弹窗检测
            if (outConfig.getCardCorner()[0] == 1) {
                x = outConfig.getCardCorner()[1] > 0 ? (int) (CWIDTH / outConfig.getCardCorner()[1]) : 0;
                y = outConfig.getCardCorner()[2] > 0 ? (int) (HEIGHT / outConfig.getCardCorner()[2]) : 0;
                w2 = (int) (CWIDTH / outConfig.getCardCorner()[3]);
                h2 = outConfig.getCardCorner()[4] > 0 ? (int) (HEIGHT / outConfig.getCardCorner()[4]) : HEIGHT - y;
                reachAbleCounter("pop", raw, source, x, y, w2, h2);
            }
        } else {
            // 无检测区域，重置稳定计数器
            leftStableCount = 0;
            rightStableCount = 0;
            popStableCount = 0;
        }
        // 释放资源
        cropBitmap.recycle();
        source.release();
        raw.release();
    }

    // 加载配置
    public void loadConfig(SkillLayout config) {
        outConfig.applyConfig(config);
        scale = outConfig.getBitmapInfo()[2];
        hsvRange = outConfig.getOutArrHsv();
        cropX = outConfig.getOutArea()[0];
        cropWidth = outConfig.getOutArea()[1];
        cropY = outConfig.getOutArea()[2];
        cropHeight = outConfig.getOutArea()[3];
        limitX = outConfig.getOutArea()[6];
        limitY = outConfig.getTwoOutArea()[1];

        rowHeightRatio = outConfig.getCardHeight();
        minSpan = outConfig.getCardWidth();
        extraHeightRatio = outConfig.getRatio();

        // Ratios are in unscaled units and are truncated to pixels. For example, 60 at scale 1.5
        // gives 90.
        rowHeight = (int) (rowHeightRatio * scale);
        extraHeight = (int) (extraHeightRatio * scale);

        if (outConfig.getPlayerInfo()[1] == 1) {
            // Only ever set to true here, never cleared.
            enabledFlag = true;
        }
        rightMargin = (int) (outConfig.getCardInfo()[4] * scale);
        shiftY = outConfig.getCardInfo()[5];
        offsetY = outConfig.getTwoOutArea()[2];
    }

    // 收集帧图片并判断稳定性
    public void collectFrame(Mat source, String p, Mat rowMat) {
        boolean flag = true;
        double similarity = 0.01;

        // Child_Wl 的窄区域不裁掉右侧空隙
        if (serviceName.contains("Child_Wl") && source.cols() < scale * 85) flag = false;

        // The right margin is trimmed only if what remains is still wider than one card and wider
        // than 20 * scale.
        if (flag && rightMargin > 0 && source.cols() - rightMargin > minSpan * scale &&
                source.cols() - rightMargin > 20 * scale) {
            Rect roi = new Rect(0, 0, source.cols() - rightMargin, source.rows());
            source = new Mat(source, roi);
        }

        Bitmap bitmap = MatBitmapConverter.toBitmapRgb565(source);
        Bitmap rawBitmap = MatBitmapConverter.toBitmapRgb565(rowMat);

        // Width over 12 and height of at least one row, so the first-row crop in mergeSecondRow
        // fits.
        if (bitmap.getWidth() > 12 && bitmap.getHeight() >= rowHeight) {
            // 比较当前帧与上一帧
            if (p.equals("left")) {
                if ((prevLeft == null) || (similarity = imageMatcher.similarityExact(bitmap, prevLeft)) < similarityThreshold) {
                    leftStableCount = 0;
                } else {
                    leftStableCount++;
                }
                prevLeft = bitmap;
            } else if (p.equals("right")) {
                if ((prevRight == null) || (similarity = imageMatcher.similarityExact(bitmap, prevRight)) < similarityThreshold) {
                    rightStableCount = 0;
                } else {
                    rightStableCount++;
                }
                prevRight = bitmap;
            } else if (p.equals("pop")) {
                if ((prevPop == null) || (similarity = imageMatcher.similarityExact(bitmap, prevPop)) < similarityThreshold) {
                    popStableCount = 0;
                } else {
                    popStableCount++;
                }
                prevPop = bitmap;
            }

            // Similarity keeps its 0.01 start value when there is no previous frame, because the
            // || skips the comparison. So the first frame of an area is never merged or queued. A
            // frame between 0.8 and the 0.9999 threshold is merged but not queued, since its count
            // was just reset to 0.
            if(similarity > 0.8) {
                // 合并第二行
                bitmap = mergeSecondRow(bitmap, (int) ((limitY + 5) * scale),
                        backgroundColor, rawBitmap, rightMargin);

                if (bitmap != null) {
                    if (p.equals("left")) {
                        // Offered only while the count is 2 to 11. That is from the third
                        // identical frame in a row, at most ten times. A region that stays still
                        // is then not re-queued until it changes.
                        if (leftStableCount < 12 && leftStableCount > 1) leftQueue.offer(bitmap);
                    } else if (p.equals("right")) {
                        if (rightStableCount < 12 && rightStableCount > 1) rightQueue.offer(bitmap);
                    } else if (p.equals("pop")) {
                        if (popStableCount < 12 && popStableCount > 1) popQueue.offer(bitmap);
                    }
                }
            }
            rawBitmap.recycle();
        }
    }

    public void findOutRegions(Mat srcMat, Mat resultMat, String p) {
        try {
            long br = System.currentTimeMillis();
            int areaIndex, index;
            double y, area;
            Rect rectItem;
            Moments areaRect;
            Scalar white = new Scalar(255, 255, 255);

            List<MatOfPoint> listCon = new ArrayList<>();
            Mat hierarchy = new Mat();
            // Only outer contours are kept, so holes inside a card region are ignored.
            Imgproc.findContours(srcMat, listCon, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            if (listCon.size() > 0) {
                index = 0;
                for (MatOfPoint point : listCon) {
                    index++;
                    areaIndex = index - 1;
                    areaRect = Imgproc.moments(point);
                    // For a contour, m00 is its area in pixels, and this limit is not scaled.
                    if (areaRect.m00 > 1300) {
                        y = areaRect.m10;
                        area = areaRect.m00;

                        rectItem = Imgproc.boundingRect(listCon.get(areaIndex));

                        // A bounding box as large as the whole area is rejected along with small
                        // ones.
                        if (rectItem.width > 50 * scale && rectItem.height > 50 * scale && rectItem.width < srcMat.cols() && rectItem.height < srcMat.rows()) {
                            boolean outArea = rectItem.width > outConfig.getOutArea()[4] * scale && rectItem.height > outConfig.getOutArea()[5] * scale;
                            boolean limitArea = rectItem.height < outConfig.getOutArea()[7] * scale;
                            boolean oneArea = rectItem.width > limitX * scale && rectItem.height > limitY * scale;
                            int shiftYPixel = (int) (shiftY * scale);
                            int pixelOffset = (int) (1 * scale);
                            int displayWidth = rectItem.width - pixelOffset;
                            if (serviceName.contains("Child_Hlmj_SkService") && p.contains("pop") && limitArea && (rectItem.height > (55 * scale)) && (rectItem.width > (outConfig.getOutArea()[4]) * scale))
                                outArea = true;

                            Log.e("四人出牌="+p, "outArear="+outArea+"，"+limitArea+"，"+oneArea);
                            if ((outArea && limitArea) || oneArea) {
                                // Thickness -1 fills the contour white in the mask, which
                                // collectFrame receives as the raw crop for edge finding.
                                Imgproc.drawContours(srcMat, listCon, areaIndex, white, Imgproc.FILLED);

                                // The box is inset by 1 * scale on the left and by shiftY * scale
                                // at the top, with width and height cut by the same amounts. At
                                // scale 2 with shiftY 4, the top moves down 8 px.
                                Rect roi = new Rect(rectItem.x + pixelOffset, rectItem.y + shiftYPixel,
                                        displayWidth, rectItem.height - shiftYPixel);
                                Mat rawRoi = new Mat(resultMat, roi);
                                collectFrame(rawRoi, p, new Mat(srcMat, roi));
                                rawRoi.release();
                            }
                        }

                    }
                }
            } else {
                // With nothing found, the previous frame is cleared. The next detection then
                // counts as a first frame and starts its count at 0.
                if (p.contains("left")) {
                    prevLeft = null;
                } else if (p.contains("right")) {
                    prevRight = null;
                } else if (p.contains("pop")) {
                    prevPop = null;
                }
            }

            resultMat.release();
            hierarchy.release();
            srcMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置横屏模式
    public void setLandscape(boolean b) {
        this.landscape = b;
        Log.e(tag, "isLandscape=" + b);
    }

    // 线程主逻辑
    @Override
    public void run() {
        Thread.currentThread().setName("ReadOuts_" + Thread.currentThread().getId());
        Bitmap bitmap = null;

        try {
            // The loop ends after the current pass once setLandscape(false) is called.
            while (landscape) {
                long s = System.currentTimeMillis();
                Thread.sleep(39);

                // Scale stays 0 until loadConfig runs. Until then frames are left in the queue.
                if (scale != 0) {
                        if (sourceQueue.size() > 0) {
                            synchronized (sourceQueue) {
                                if (sourceQueue.size() > 0) {
                                    // The frame is peeked, processed and only then polled, all
                                    // under the queue lock, so it stays queued while in use.
                                    bitmap = sourceQueue.peek();
                                    try {
                                        processFrame(bitmap, cropWidth, cropHeight, cropX, cropY, "out");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sourceQueue.poll();
                                    imageMatcher.recycleBitmap(bitmap);
                                }
                            }
                        }

                }else{
                    Log.e("没有获取到值","virH="+scale+","+outConfig.getOutArea()[1]+","+outConfig.getServiceName());
                }
            }
        } catch (Exception e) {
            // An exception from processFrame is caught in the loop; an interrupt during sleep
            // ends the thread.
            System.out.println("ReadThread：" + e);
            e.printStackTrace();
        }
    }
}
