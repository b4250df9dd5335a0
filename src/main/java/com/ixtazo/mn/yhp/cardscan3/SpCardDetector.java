package com.ixtazo.mn.yhp.cardscan3;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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

//----------------------------------------------------------------------
//手牌与底牌区域识别线程类
//----------------------------------------------------------------------
public class SpCardDetector implements Runnable {
    /**
     * SpCardDetector drains this queue; trackFrame fills spCardQueue, which OcrWorker reads.
     */
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;  // 用于缓存自身手牌
    private static Queue<Bitmap> spCardQueue = BitmapQueues.selfQueue;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;  // 用于缓存底牌
    private static Queue<Bitmap> havespQueue = BitmapQueues.havespQueue;  // 用于缓存另一个手牌

    private String threadLabel = "手牌与底牌区域线程";  // 线程标识名称
    protected int protectedBlackCount = 0;

    private Bitmap lastFrame = null;  // 上一个图片帧
    private int stillCount = 0;

    // 游戏名称
    private String gameName = "";

    // 游戏横竖屏
    private boolean landscape = false;

    // 图片比较类
    private ImageComparator comparer = new ImageComparator();

    // 用于识别游戏结果 底牌区域的HSV值
    private int[] hsvRange = new int[6];

    // 虚拟分辨率
    private double virtualWidth = 0;
    private double virtualHeight = 0;

    // 手牌分界 X坐标
    private int cutoffX = 0;

    // 手牌区域裁剪高度
    private int cardRegionWidth = 0;

    /**
     * Entries 4 and 5 are the minimum dipai width and height, each multiplied by virtualHeight.
     */
    private float[] scaleRatios = new float[]{0, 0, 0, 0, 0, 0};

    // 相似度阀值
    private double similarityThreshold = 0.9999;
    private int gameOverCount = 0;

    // 当前是否为自己手牌
    private String currentMode = "Havesp";

    // 游戏手牌维度
    // 顶部、左右边距
    private int offsetTop = 0;
    private int offsetLeft = 0;

    // 手牌维度正常后存放宽度数值
    private int lastSpWidth = 0;
    // 手牌区域与背景对比结果计数
    private int hitCount = 0;
    /**
     * This is set when the hand strip suddenly widens after results start, and cleared once spcard
     * mode is chosen again.
     */
    private boolean spTransition = false;

    private OcrBridge stateTracker;
    private int dipaiCount = 0;

    // 日志
    private String lastLog = "";
    private String logLine = "";

    // 卡牌识别辅助方法
    private CopencvUtil cardHelper = new CopencvUtil();

    // 屏幕类型
    private int screenMode = 0;

    // 记牌区域宽度
    private int cropWidth = 0;

    // 区域检测辅助方法
    private BitmapEdgeScanner extraHelper = new BitmapEdgeScanner();

    // 创建手牌与底牌区域检测线程
    public SpCardDetector(Context context, Service service) {
        stateTracker = new OcrBridge(context, service);
        // 继承游戏名称参数
        gameName = ServiceStopper2.getContextSimpleName(context);
        // 是否为黑屏手机类型
        screenMode = UpdatePrefs.getOpenBlack(context);
        // 指派不同游戏，不同的HSV值范围
        updateHsvRange();
    }


    // 指派不同游戏，不同的HSV值范围
    public void updateHsvRange() {
        // Any game name containing this key uses the first range; all others share the second.
        if (gameName.contains("Child_Laijj_")) {
            hsvRange = new int[]{0, 0, 170, 180, 30, 255};
        } else {
            hsvRange = new int[]{0, 0, 178, 150, 20, 255};
        }
    }

    // 设置虚拟分辨率与区域参数
    public void configure(double virH, double virW, int cutoff, int regionWidth, float[] ratios, int crop, int top, int left) {
        this.virtualHeight = virH;  // 虚拟高度
        this.virtualWidth = virW;  // 虚拟宽度
        // cutoff is scaled by the virtual height and truncated. For example, 600 at 1.5 gives 900.
        cutoffX = (int) (cutoff * virH);  // 手牌分界X坐标
        this.cardRegionWidth = regionWidth;  // 手牌区域裁剪高度
        this.scaleRatios = ratios;  // 宽度比例
        cropWidth = crop;  // 记牌区域宽度
        this.offsetTop = top;  // 顶部边距
        this.offsetLeft = left;  // 左右边距
        System.out.println(threadLabel + ",virH=" + virH + "，" + "virW=" + virW);
        // This value is shared through MyApp and is read elsewhere as MyApp.scale.
        MyApp.scale = virH; // 记录虚拟高度
    }

    //-----------------------------------------------------------------------------------
    // 识别对比当前的手牌是否正确，并辅助判断
    // Bitmap bitmap：手牌区域截图
    // Bitmap frame：手牌区域检测结果图
    //-----------------------------------------------------------------------------------
    public void trackFrame(Bitmap bitmap, Bitmap frame) {

        double matchVal = 0;

        //--- 区域的相似度对比
        if (frame != null) {
            try {
                // 第一帧初始化
                if (this.lastFrame == null) {
                    this.lastFrame = frame;
                    stillCount = 0;
                }
                else {
                    // 比较当前帧与上一帧的相似度
                    matchVal = comparer.similarityExact(frame, lastFrame);
                    this.lastFrame = frame;

                    // 相似度对比
                    if (matchVal < similarityThreshold) {
                        stillCount = 0;  // 相似度低时重置静止计数
                    }
                    else {
                        stillCount++;  // 增加静止计数
                    }
                }

                // 识别条件
                // 1： 图片相似度超过0.9时才进行识别，
                // 2： 经由相似判定的次数需要小于8才进行下一步
                // 3： 手牌区域的图像宽度要大于手牌分界减去80倍虚拟高度
                boolean condition = matchVal > 0.90 && stillCount < 8 && bitmap.getWidth() > cutoffX - virtualHeight * 80;
                if (condition) {
                    String mssage = "";
                    // A backlog of more than 21 entries is dropped once the scene has held still
                    // for 2 or more frames. In that case the current bitmap is not added either.
                    if (spCardQueue.size() > 20 && stillCount > 1) {
                        // 清空
                        spCardQueue.clear();
                        mssage = "已清除" + "," + stillCount;
                    }
                    else {
                        // 保存手牌区域图片
                        spCardQueue.offer(bitmap);
                        mssage = "已添加";
                    }
                    Log.e("", mssage);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // 识别场景图像指定区域中是否存在特定颜色
    // Bitmap bitmap ： 图像图片
    // String mode ： 图像场景名称
    //-----------------------------------------------------------------------------------
    public void recognizeRegion(Bitmap bitmap, String mode) {
        System.currentTimeMillis();
        try {
            // 将图像转为Mat对象
            Mat srcMat = MatBitmapConverter.toMat(bitmap);

            // 识别黑屏与否
            if (screenMode == 1)
                countBlackFrame(srcMat, mode);

            // 准备结果
            Mat resultMat = new Mat();

            // 自己卡牌区域：线条+SP牌
            if (mode.equals("spcard")) {
                cardHelper.jniImageOutHsvCom(
                        srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2], // 起始 HSV
                        hsvRange[3], hsvRange[4], hsvRange[5], // 结束 HSV
                        1, 25000);
            }
            // 识别是否有自己卡牌
            else if (mode.equals("Havesp")) {
                cardHelper.jniImageOutHsvCom(
                        srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(),
                        hsvRange[0], hsvRange[1], hsvRange[2], // 起始 HSV
                        hsvRange[3], hsvRange[4], hsvRange[5], // 结束 HSV
                        2, 20000);
            }
            // 识别底牌
            else if (mode.equals("dipai")) {
                // 指定游戏使用专用底牌识别
                if (gameName.contains("Child_JjWx_DdzService"))
                    cardHelper.jniImageHsvSp(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr());
                else
                    cardHelper.jniImageHsvSp(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr());
            }

            // 结果图像非空时进行轮廓检测
            if (resultMat.cols() > 0 && resultMat.rows() > 0) {
                checkCardRegions(resultMat, bitmap, mode); // 区域/轮廓检测
            }

            // 释放图像
            srcMat.release();
            resultMat.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------------------------------
    // 判断图像中是否有手牌区域
    // 手牌与底牌区域检测结果图，原始手牌与底牌图片
    //-------------------------------------------------------------
    public void checkCardRegions(Mat srcMat, Bitmap srcBitmap, String mode) {
        try {
            // While the service is not ready, the hand counters and the vanish flag are restarted
            // on every call.
            if (!stateTracker.isServiceReady()) {
                // 记录个数
                hitCount = 0;
                // 是否存在于"Havesp"时的自己手牌消失逻辑
                spTransition = false;
                stillCount = 0;
            }

            System.currentTimeMillis();
            // 原图
            Mat sourceMat = new Mat();
            Utils.bitmapToMat(srcBitmap, sourceMat);

            // 轮廓列表
            List<MatOfPoint> contours = new ArrayList<>();
            // 轮廓层级结果
            Mat destMat = new Mat();

            // 搜索轮廓
            Imgproc.findContours(srcMat, contours, destMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // 区域个数
            int matCount = 0;
            if (contours.size() > 0) {
                // 循环轮廓列表
                for (MatOfPoint contour : contours) {
                    // 边缘个数统计
                    matCount++;
                    // 计算轮廓矩，m00为面积
                    Moments moments = Imgproc.moments(contour);
                    // Contours of area 300 or less are ignored in every mode.
                    if (moments.m00 > 300) {
                        // 获取轮廓的外接矩形
                        Rect boundingRect = Imgproc.boundingRect(contours.get(matCount - 1));

                        // 底牌
                        if (mode.equals("dipai")) {
                            // 指定游戏的底牌
                            if (gameName.contains("Child_JjWx_DdzService")) {
                                // 底牌的宽度不小于比例宽度且不超过图像宽度，底牌的高度不小于比例高度且不超过图像高度
                                Boolean pdwzok = boundingRect.width >= scaleRatios[4] * virtualHeight
                                        && boundingRect.width <= srcMat.cols();
                                Boolean pdgdok = boundingRect.height >= scaleRatios[5] * virtualHeight
                                        && boundingRect.height <= srcMat.rows();
                                if (pdwzok && pdgdok) {
                                    // This counts every qualifying contour, so a single frame can
                                    // add more than one.
                                    dipaiCount++;
                                    // 通知游戏的结果已开始
                                    stateTracker.enableService();
                                }
                            }
                            // 一般卡牌继承
                            else {
                                // 底牌的宽度不小于比例宽度且小于图像宽度，底牌的高度不小于比例高度且不超过图像高度
                                Boolean pdwzok = boundingRect.width >= scaleRatios[4] * virtualHeight
                                        && boundingRect.width < srcMat.cols();
                                Boolean pdgdok = boundingRect.height >= scaleRatios[5] * virtualHeight
                                        && boundingRect.height <= srcMat.rows();
                                if (pdwzok && pdgdok) {
                                    dipaiCount++;
                                    // 通知游戏已准备接收结果
                                    stateTracker.enableService();
                                }
                            }
                        }
                        else if (mode.equals("spcard")) {
                            // 面积大于3000，宽度大于图像宽度一半且小于图像宽度
                            if (moments.m00 > 3000 && boundingRect.width > srcMat.cols() / 2 && boundingRect.width < srcMat.cols()) {
                                // 宽度大于手牌分界且不超过图像宽度，高度大于50倍虚拟高度且不超过图像高度
                                Boolean cardRegionOk = boundingRect.width > cutoffX && boundingRect.width <= srcMat.cols()
                                        && boundingRect.height > 50 * virtualHeight
                                        && boundingRect.height <= srcMat.rows();
                                if (cardRegionOk) {
                                    // 按虚拟高度换算顶部与左右边距
                                    int top = (int) (offsetTop * virtualHeight);
                                    // This is truncated before doubling. With offsetLeft 5 and
                                    // virtualHeight 1.5 it gives (int)7.5 = 7, so side = 14.
                                    int side = (int) (offsetLeft * virtualHeight) * 2;
                                    // 裁剪区域
                                    Rect roi;
                                    // 指定了手牌区域裁剪高度
                                    if (cardRegionWidth != 0) {
                                        //矩形的roi宽不包括左右空隙
                                        roi = new Rect(boundingRect.x + side, boundingRect.y + top,
                                                boundingRect.width - side * 2, (int) (cardRegionWidth * virtualHeight));
                                    }
                                    else {
                                        // 矩阵大小
                                        roi = new Rect(boundingRect.x + side, boundingRect.y + top, boundingRect.width - side, boundingRect.height - top);
                                    }
                                    // 识别范围内的内容
                                    recognizeCrop(new Mat(sourceMat, roi), srcMat, "spcard");
                                    Log.e("手牌检测2", "w1=" + boundingRect.width + ",w2=" + cutoffX);
                                }
                                else {
                                    Log.e("手牌检测1", "w1=" + boundingRect.width + ",w2=" + cutoffX);
                                    // 指向有自己卡牌
                                    currentMode = "Havesp";
                                }

                                // 服务已就绪且游戏未结束
                                if (stateTracker.isServiceReady() && gameOverCount == 0) {
                                    // 识别到自己手牌
                                    currentMode = "Havesp";
                                }

                                // 备份最后一个手牌宽度
                                lastSpWidth = boundingRect.width;
                            }
                        }
                        // 检测是否有自己手牌
                        else if (mode.equals("Havesp") && boundingRect.width > 80 * virtualHeight) {
                            // 自己手牌坐标计数
                            hitCount++;
                            // 还未接收结果
                            if (!stateTracker.isServiceReady()) {
                                // Before results start, any wide strip switches the next pass
                                // straight to spcard and clears the transition flag.
                                spTransition = false;
                                currentMode = "spcard";
                            }
                            else  // 游戏结果已经开始
                            {
                                // 手牌的宽度大于备份手牌宽度加30倍虚拟高度
                                if(boundingRect.width > lastSpWidth + 30 * virtualHeight)
                                    // 满足手牌消失的条件 这时会显示底牌
                                    spTransition = true;

                                // The flag alone is not enough: the width must also pass the
                                // cutoff before switching back to spcard, and the flag is cleared
                                // only when that happens.
                                if(spTransition && boundingRect.width > cutoffX)
                                {
                                    // 手牌的模式为自己手牌模式，消失标识为假
                                    // 识别自己手牌
                                    currentMode = "spcard";
                                    spTransition = false;
                                }
                            }
                            // This is updated on every wide hit, so the growth test above compares
                            // against the previous frame, not the first.
                            lastSpWidth = boundingRect.width;
                        }
                    }
                }
            }

            // 手牌区域、另一手牌区域截图检测日志
            boolean condition = mode.equals("Havesp") || mode.equals("spcard");
            if(condition) {
                // 丢失自己轮廓
                if(mode.equals("Havesp") && matCount == 0) {
                    // 重置备份
                    lastSpWidth = 0;
                    stillCount = 0;
                }

                logLine = "Check_SP：" + "," + "Ishavesp=" + currentMode +
                        "，" + "SP_STA=" + stateTracker.isServiceReady() +
                        "，" + "spcardW_bak=" + lastSpWidth +
                        "," + "gameover=" + gameOverCount +
                        "，" + "jc_spW=" + hitCount + "\n";

                if(!logLine.equals(lastLog))
                    lastLog = logLine;
            }

            // 释放图像
            sourceMat.release();
            destMat.release();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------
    // 识别图像场景中，是否存在黑屏
    // srcMat ：源文件图像
    // String watch ： 场景类型
    //-----------------------------------------------------------------------------------
    public void countBlackFrame(Mat srcMat, String watch) {

        if (stateTracker.isServiceReady()) {
            // Only modes containing "sp" are measured, which covers both "spcard" and "Havesp" but
            // not "dipai".
            if (!watch.contains("sp"))
                return;

            // The black area is measured once per ready period, because the count is set back to 0
            // whenever the service is not ready.
            if (protectedBlackCount == 0) {
                // 黑屏区域回调blackxy数组，长度=4
                int[] blackxy = {0, 0, 0, 0};
                // 辅助匹配的Mat图像
                Mat resultMat = new Mat();
                // 调用辅助方法做出过滤
                cardHelper.jniImageBlack(srcMat.getNativeObjAddr(), resultMat.getNativeObjAddr(), blackxy);

                // 黑屏范围
                MyApp.valuesX = blackxy;

                protectedBlackCount++;
            }
        }
        else {
            // 服务未就绪时重置计数
            protectedBlackCount = 0;
        }
    }

    //------------------------------------------------------
    // 判定记牌区域
    // 记牌区域图片、检测结果图像、是否为手牌区域图片标志
    //------------------------------------------------------
    public void recognizeCrop(Mat cardMat, Mat src, String srcMatSp) {

        try {
            if (cropWidth > 0) {
                // 按记牌区域宽度裁去右侧
                Rect roi = new Rect(0, 0, cardMat.cols() - (int) (cropWidth * virtualHeight), cardMat.rows());
                // 裁图处理
                cardMat = new Mat(cardMat, roi);
                src = new Mat(src, roi);
            }
            // The crop goes to trackFrame as the queued picture, and the detection mask goes as
            // the frame used for the similarity test.
            trackFrame(MatBitmapConverter.toBitmapRgb565(cardMat), MatBitmapConverter.toBitmapRgb565(src));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置是否为横屏
    public void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
        Log.e(threadLabel, "isLandscape=" + isLandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());

        // The loop ends after the current pass once setLandscape(false) is called. An exception
        // inside a pass is caught, so only the landscape flag stops the loop.
        while (landscape)// 当线程为横屏状态下
        {
            try {
                System.currentTimeMillis();

                // 每次循环间隔35毫秒
                Thread.sleep(35);

                // 手牌Bitmap队列
                if (spQueue.size() > 0) {
                    // The size is checked outside the lock to skip locking an empty queue, and
                    // checked again inside because it may have changed.
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            // The bitmap stays at the head while it is processed, with the lock
                            // held. It is polled and recycled only afterwards.
                            Bitmap bitmap = spQueue.peek();
                            recognizeRegion(bitmap, "spcard");
                            spQueue.poll();
                            // 回收Bitmap
                            stateTracker.recycleBitmap(bitmap);
                        }
                    }
                }

                // 底牌Bitmap队列
                if (dipaiQueue.size() > 0) {
                    synchronized (dipaiQueue) {
                        if (dipaiQueue.size() > 0) {
                            Bitmap bitmap = dipaiQueue.peek();
                            // 通过判断底牌与手牌进而获得
                            recognizeRegion(bitmap, "dipai");
                            // The same bitmap is checked again in the current hand mode. This runs
                            // after the dipai pass, so a state change from enableService there
                            // already applies here.
                            recognizeRegion(bitmap, currentMode);
                            dipaiQueue.poll();
                            // 回收Bitmap
                            stateTracker.recycleBitmap(bitmap);
                        }
                    }
                }

                // 检测另一个手牌弹层
                if(havespQueue.size() > 0)
                {
                    synchronized(havespQueue){
                        if(havespQueue.size() > 0){
                            Bitmap bitmap = havespQueue.peek();
                            recognizeRegion(bitmap, currentMode);
                            havespQueue.poll();
                            // 回收Bitmap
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
