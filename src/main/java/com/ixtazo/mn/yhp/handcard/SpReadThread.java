package com.ixtazo.mn.yhp.handcard;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.card.layout.preset.second.CardBean;
import com.ixtazo.mn.yhp.card.layout.preset.second.ServiceCardConfig;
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
 * Takes frames from spQueue, dipaiQueue and handQueue, crops the hand and ground areas, follows
 * the hand and spcard state, and pushes hand images to cardQueue.
 */
public class SpReadThread implements Runnable {
    // 图片缓存队列
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> cardQueue = BitmapQueues.selfQueue;//手牌图
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;//地牌区
    private static Queue<Bitmap> spareQueue = BitmapQueues.spareQueue;
    private static Queue<Bitmap> extraQueue = BitmapQueues.extraQueue;
    private static Queue<Bitmap> handQueue = BitmapQueues.havespQueue;

    //黑边检测
    protected int blackCount = 0;


    //日志标签
    private String logTag = "截取手牌与王炸区域线程";
    //前一张图片用于比较看是不是一样
    private Bitmap prevBitmap = null;

    //相同帧数
    private int sameFrameCount = 0;
    //相似度为相同的间隔误差，此处为大于或等于为判断图片一致
    private double similarityThreshold = 0.999;

    //服务名称
    private String serviceName = "";
    //是否为横向，默认为否
    private boolean landscape = false;
    private ImageComparator similarityChecker=new ImageComparator() ;
    private CardBean regionConfig = new CardBean();

    private int spState = 0;

    //判断是否有王炸Havesp spcard
    private String cardState = "Havesp";

    //记录王炸出现次数
    private int spCount = 0;


    //缩放的基准高
    private double virtualHeight = 0;
    //缩放比例
    private double scaleRatio = 0;

    //等待王炸出现标记位
    private boolean hasSpCandidate = false;
    private boolean pendingSp = false;
    private int dipaiCount = 0;


    private String lastCheckLog = "";
    private String checkLog = "";

    //图片过小取消发送
    private int minCardWidth = 0;
    private int cardHeight = 0;

    //保存上一次的手牌宽度
    private int lastCardWidth = 0;

    //弹出区域 宽 编号4，高 编号6
    private int altWidth = 0, altHeight = 0;
    private int sideMode = 1;

    private int stepMode = 1;

    //0是旧版UI，1是新版UI
    private int screenMode = 0;

    //hsv两次识别的范围

    private int[] hsvRange = new int[6];

    //服务连接
    private OcrBridge stateMonitor;

    //无牌框默认记录次数
    private int noCardFrames = 0;
    /**
     * virtualHeight and scaleRatio are still 0 here, so both values start at 0 until updateRegion
     * recomputes them.
     */
    private int rowOffset = (int) (virtualHeight * 80);
    private int maxCardWidth = (int) (virtualHeight * 1300 * scaleRatio);


    private CopencvUtil cvUtil = new CopencvUtil();
    private BitmapEdgeScanner cropper = new BitmapEdgeScanner();




    public SpReadThread(Context context, Service service) {
        stateMonitor = new OcrBridge(context,service);

        //判断是哪个类进行初始化的
        serviceName = ServiceStopper2.getContextSimpleName(context);
        //获取UI
        screenMode = UpdatePrefs.getOpenBlack(context);
        if (serviceName.equals("Child_FhMkService")) {
            sideMode = 0;
            stepMode = 2;
        }

        updateHsvRange();

    }

    public void updateHsvRange() {

        // Only Child_TrxxylSrDdzService gets the first preset, and the choice follows serviceName
        // set in the constructor.
        hsvRange = serviceName.equals("Child_TrxxylSrDdzService") ? new int[]{0, 0, 160, 180, 35, 255} : new int[]{0, 0, 170, 180, 30, 255};

    }

    /*
     * 按照坐标裁剪,并进行处理
     * */
    public void processCrop(Bitmap src, float top, float bottom, float left, float right, String type) {
        System.currentTimeMillis();
        Bitmap spTempBitmap;
        // "sp" matches both spcard and Havesp, so only dipai uses the plain crop.
        if (type.contains("sp")) {
            spTempBitmap = cropper.cropByRatio(src, left, top, right, bottom);
        } else {
            spTempBitmap = cropper.cropByRatioAlt(src, left, top, right, bottom);
        }
        Mat spMat = MatBitmapConverter.toMat(spTempBitmap);


        // Black border detection runs only for the new UI.
        if (screenMode == 1) {
            detectBlackBorder(spMat, type);
        }


        Mat sphsvImage = new Mat();
        //jnI实现
        // 转换HSV色彩空间     spcard：1   Havesp：2   dipai：地牌
        if (type.equals("spcard")) {

            cvUtil.jniImageHsvSp(spMat.getNativeObjAddr(), sphsvImage.getNativeObjAddr(), 1);
        } else if (type.equals("Havesp")) {

            cvUtil.jniImageHsvSp(spMat.getNativeObjAddr(), sphsvImage.getNativeObjAddr(), 2);
        } else if (type.equals("dipai")) {

            cvUtil.jniImageHsvSp(spMat.getNativeObjAddr(), sphsvImage.getNativeObjAddr());
        }


        if (sphsvImage.cols() > 0 && sphsvImage.rows() > 0) {
            findCardContours(sphsvImage, spTempBitmap, type);
        } else {
            if (type.equals("Havesp")) {
                //HSV结果为空时也视为可能有手牌
                hasSpCandidate = true;
            }
        }

        spTempBitmap.recycle();
        spMat.release();

    }


    /**
     * Queues bitmap to cardQueue, using current only to decide whether the frame is new enough.
     */
    public void enqueueIfNew(Bitmap bitmap, Bitmap current) {
        try {
            double similarity = 0;
            if (current != null) {

                if (prevBitmap == null) {
                    prevBitmap = current;
                    sameFrameCount = 0;
                } else {
                    similarity = similarityChecker.similarityExact(current, prevBitmap);
                    prevBitmap = current;
                    if (similarity < similarityThreshold) {
                        //不相似则重置相同帧计数
                        sameFrameCount = 0;
                    } else {
                        sameFrameCount++;
                    }
                }
                // The first frame never passes because similarity stays 0, and after six frames in
                // a row at 0.999 or more, frames stop being queued until one differs. Frames
                // between 0.9 and 0.999 reset the count and are still queued.
                if (similarity > 0.9 && sameFrameCount < 6 && bitmap.getWidth() > minCardWidth - 50) {
                    String msg = "";
                    // Past 20 entries the queue is emptied and the current bitmap is dropped
                    // rather than added.
                    if (cardQueue.size() > 20) {
                        cardQueue.clear();
                        msg = "已清除,";
                    } else {
                        cardQueue.offer(bitmap);
                        msg = "已添加,";
                    }
                    Log.e("", msg + sameFrameCount);

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 更新区域
     * */
    public void updateRegion(ServiceCardConfig mCardConfig, int rowOffset) {
        //更新区域
        regionConfig.fillFrom(mCardConfig);
        scaleRatio = regionConfig.getBmpInfo()[3];
        virtualHeight = regionConfig.getBmpInfo()[2];
        // Index 4 of the hand area holds the minimum width and index 6 holds the height, in the
        // same layout as the popup area.
        minCardWidth = (int) regionConfig.getSpArea()[4];
        cardHeight = (int) regionConfig.getSpArea()[6];
        if (regionConfig.getPlayerInfo()[2] == 1) {
            altWidth = (int) regionConfig.getPopArea()[4];
            altHeight = (int) regionConfig.getPopArea()[6];
        }
        // For example, a rowOffset of 80 and a virtualHeight of 0.5 store 40.
        this.rowOffset = (int) (rowOffset * virtualHeight);
        if (serviceName.contains("Child_Fzssd_ThsService")) {
            // For example, a virtualHeight of 0.5 and a scaleRatio of 1.2 give 750.
            maxCardWidth = (int) (1250 * virtualHeight * scaleRatio);
        } else {
            maxCardWidth = (int) (1250 * virtualHeight * scaleRatio);
        }
        // Shares the scale with other code through MyApp.valueO.
        MyApp.scale = virtualHeight;
        Log.e("virH", virtualHeight + "");
    }


    /**
     * 查找图像中的轮廓，检测王炸、手牌与地牌
     */
    public void findCardContours(Mat hsvMat, Bitmap colorBitmap, String type) {
        try {
            //服务未就绪时重置计数
            if (!stateMonitor.isServiceReady()) {
                spCount = 0;
                pendingSp = false;
                sameFrameCount = 0;
                noCardFrames = 0;
            }
            System.currentTimeMillis();
            Mat spmat = new Mat();
            Utils.bitmapToMat(colorBitmap, spmat);
            // 用于存储轮廓的列表
            List<MatOfPoint> contours = new ArrayList<>();
            // 使用Imgproc.findContours()方法寻找轮廓
            Mat h = new Mat();
            //记录数量
            int i = 0;
            // Only outer contours are taken, so shapes nested inside a card are not counted.
            Imgproc.findContours(hsvMat, contours, h, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.size() > 0) {
                for (MatOfPoint contour : contours) {
                    i++;
                    // m00 is the contour area, and anything of 3000 or less is skipped.
                    Moments moments = Imgproc.moments(contour);
                    //过滤过小的轮廓
                    if (moments.m00 > 3000) {
                        //发现手牌
                        Rect r2=  Imgproc.boundingRect(contours.get(i - 1));

                        if (type.equals("spcard") && r2.width < hsvMat.cols()) {

                            if (!(moments.m00 > 2000) || r2.width <= hsvMat.cols() / 2) {
                                continue;
                            }
                            // Contours must be taller than 120*virtualHeight and narrower than
                            // maxCardWidth.
                            if (!(r2.height > (120 * virtualHeight)) || r2.width >= maxCardWidth) {
                                Log.e("检测手牌_ths", "w=" + r2.width + ",h=" + r2.height + ",maxw=" + maxCardWidth);
                                continue;
                            }
                            if (r2.width > minCardWidth * virtualHeight && r2.width <= hsvMat.cols() && r2.height > (50 * virtualHeight) && r2.height <= hsvMat.rows()) {
                                Bitmap maskBitmap = MatBitmapConverter.toBitmapArgb8888(hsvMat);
                                Log.e("getTopColor", "" + cropper.findTopEdgeUp(maskBitmap, 0xffffff, hsvMat.cols() / 2));


                                if (cardHeight != 0) {

                                    // For example, a cardHeight of 120 and a virtualHeight of 0.5
                                    // give strips 60 rows tall.
                                    int offset = (int) (cardHeight * virtualHeight);
                                    //下方区域超出图像时取图像的底部
                                    Rect topR = new Rect(r2.x + 0, r2.y + 0, r2.width - 0, offset);
                                    Rect bottomR;
                                    // When the lower strip would reach hsvMat.rows() or beyond, it is
                                    // pinned to end one row short of it. For example, with 500 and
                                    // offset 60, the strip starts at row 439.
                                    if (r2.y + 0 + rowOffset + offset >= hsvMat.rows()) {
                                        bottomR = new Rect(r2.x + 0, hsvMat.rows() - offset - 1, r2.width - 0, offset);
                                    } else {
                                        bottomR = new Rect(r2.x + 0, r2.y + 0 + rowOffset, r2.width - 0, offset);
                                    }

                                    Mat top1 = new Mat(spmat, topR);
                                    Mat bottom1 = new Mat(spmat, bottomR);
                                    Mat top2 = new Mat(hsvMat, topR);
                                    Mat bottom2 = new Mat(hsvMat, bottomR);
                                    // Matching top and bottom strips are joined from both the
                                    // colour image and the mask. The colour pair is what gets
                                    // queued, and the mask pair is what gets compared with the
                                    // previous frame.
                                    Mat joined1 = similarityChecker.concatAligned(top1, bottom1);
                                    Mat joined2 = similarityChecker.concatAligned(top2,bottom2);
                                    compareSpRegions(joined1, joined2, "spcard");
                                    top1.release();
                                    bottom1.release();
                                    top2.release();
                                    bottom2.release();
                                    joined1.release();
                                    joined2.release();

                                }

                            } else {

                                cardState = "Havesp";
                            }
                            // While no Havesp detection has been counted and the service is ready,
                            // every spcard pass puts the state back to Havesp.
                            if (spCount == 0 && stateMonitor.isServiceReady()) {
                                cardState = "Havesp";
                            }
                            lastCardWidth = r2.width;
                        } else if (type.equals("Havesp") && r2.width > (200 * virtualHeight)) {
                            spCount++;
                            if (stateMonitor.isServiceReady()) {
                                if (r2.width < hsvMat.cols() / 2) {
                                    hasSpCandidate = true;
                                }

                                // The hand must grow by more than 20*virtualHeight over the last
                                // width seen. For example, with a lastCardWidth of 800 and a
                                // virtualHeight of 0.5, the width must exceed 810.
                                if (hasSpCandidate && r2.width > (lastCardWidth + (20 * virtualHeight))) {
                                    pendingSp = true;
                                }

                                if (pendingSp && r2.width > minCardWidth * virtualHeight && r2.height > (120 * virtualHeight)) {
                                    //检测是王炸
                                    cardState = "spcard";

                                    pendingSp = false;
                                    hasSpCandidate = false;
                                }
                            } else {
                                //检测是王炸
                                cardState = "spcard";
                                pendingSp = false;
                                hasSpCandidate = false;
                            }
                            lastCardWidth = r2.width;

                        } else if (type.equals("dipai")) {
                            if (r2.width >= (virtualHeight * 25) && r2.width < hsvMat.cols() && r2.height >= (virtualHeight * 34) && r2.height <= hsvMat.rows()) {
                                dipaiCount += 1;
                                // dipaiCount grows either way, but only a contour within the size
                                // bounds releases stateMonitor.
                                stateMonitor.release();
                            } else {
                                dipaiCount += 1;
                            }
                        }
                    }
                }
            }
            if (type.equals("Havesp") || type.equals("spcard")) {
                // i counts every contour, large or small, so lastCardWidth is cleared only when
                // the mask has no contour at all.
                if (type.equals("Havesp") && i == 0) {
                    lastCardWidth = 0;
                }
                checkLog = "Check_SP：," + "Ishavesp=" + cardState + "，" + "SP_STA=" + stateMonitor.isServiceReady();
                if (!checkLog.equals(lastCheckLog)) {
                    lastCheckLog = checkLog;
                }
            }
            spmat.release();
            h.release();
            // hsvMat is released here, so the caller must not use it after this call returns.
            hsvMat.release();
            stateMonitor.recycleBitmap(colorBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detectBlackBorder(Mat spMat, String type) {

        if (stateMonitor.isServiceReady()) {
            // Detection runs once per ready period. blackCount goes back to 0 whenever the service
            // is not ready, so it runs again after the service recovers.
            if (type.contains("sp") && blackCount == 0) {
                int[] outArea = {0, 0, 0, 0};
                Mat matblack = new Mat();
                //jNI实现  type是手牌检测
                cvUtil.jniImageBlack(spMat.getNativeObjAddr(), matblack.getNativeObjAddr(), outArea);

                Log.e("黑边检测", "x=" + outArea[0] + ",w=" + outArea[1] + ",x1=" + outArea[2] + ",w1=" + outArea[3] + "图c=" + spMat.cols() + ",图r=" + spMat.rows());

                // Shares the detected border values with other code.
                MyApp.valuesX = outArea;
                blackCount += 1;
            }
        } else {
            blackCount = 0;
        }

    }

    public void compareSpRegions(Mat color, Mat mask, String type) {
        //裁掉右侧边缘
        Rect rect = new Rect(0, 0, color.cols() - ((int) (virtualHeight * 40)), color.rows());
        Mat colorCrop = new Mat(color, rect);
        Mat maskCrop = new Mat(mask, rect);
        Bitmap cardBitmap = MatBitmapConverter.toBitmapArgb8888(colorCrop);
        Bitmap maskBitmap = MatBitmapConverter.toBitmapArgb8888(maskCrop);
        //宽度不足则不处理
        final int needWidth = (int) (1680 * virtualHeight);
        if (cardBitmap.getWidth() > needWidth) {
            if (cardBitmap != null && type.equals("spcard")) {
                enqueueIfNew(cardBitmap, maskBitmap);
            }
        }
        colorCrop.release();
        maskCrop.release();
    }


    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Log.e(logTag, "isLandscape=" + landscape);
    }


    @Override
    public void run() {
        //设置线程名称
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        // The loop only runs while landscape is true. If run starts before setLandscape(true), it
        // returns at once, and setLandscape(false) ends it.
        while (landscape) {

            try {
                System.currentTimeMillis();

                Thread.sleep(30);
                // Nothing is processed until updateRegion has set virtualHeight. Until then,
                // rowOffset and maxCardWidth still hold the 0 they got at construction.
                if (virtualHeight != 0) {
                    if (spQueue.size() > 0) {
                        // The size is checked again after locking because other threads fill these
                        // queues. The frame is polled only after processing, so it stays queued
                        // until it is used.
                        synchronized (spQueue) {
                            if (spQueue.size() > 0) {
                                Bitmap srcBitmap = spQueue.peek();
                                if (srcBitmap != null) {
                                    try {
                                        processCrop(srcBitmap, regionConfig.getSpArea()[1], regionConfig.getSpArea()[3], regionConfig.getSpArea()[0], regionConfig.getSpArea()[2], "spcard");
                                    } finally {
                                        spQueue.poll();
                                        stateMonitor.recycleBitmap(srcBitmap);
                                    }
                                } else {
                                    Log.e("queue_sp", "bitmap is null");
                                }
                            }


                        }
                    }

                    //dipai队列
                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {

                            if (dipaiQueue.size() > 0) {
                                Bitmap srcBitmap = dipaiQueue.peek();
                                try {
                                    //检测是否是地牌
                                    processCrop(srcBitmap, regionConfig.getDpArea()[1], regionConfig.getDpArea()[3], regionConfig.getDpArea()[0], regionConfig.getDpArea()[2], "dipai");
                                    // The same frame is read twice, the ground area first and then the
                                    // hand area. cardState decides whether the hand pass checks for a
                                    // spcard or a Havesp.
                                    processCrop(srcBitmap, regionConfig.getSpArea()[1], regionConfig.getSpArea()[3], regionConfig.getSpArea()[0], regionConfig.getSpArea()[2], cardState);
                                } finally {
                                    dipaiQueue.poll();
                                    stateMonitor.recycleBitmap(srcBitmap);
                                }
                            }


                        }
                    }
                    //handQueue
                    if (handQueue.size() > 0) {
                        synchronized (handQueue) {
                            if (handQueue.size() > 0) {
                                Bitmap srcBitmap = handQueue.peek();
                                try {
                                    processCrop(srcBitmap, regionConfig.getSpArea()[1], regionConfig.getSpArea()[3], regionConfig.getSpArea()[0], regionConfig.getSpArea()[2], cardState);
                                } finally {
                                    handQueue.poll();
                                    stateMonitor.recycleBitmap(srcBitmap);
                                }
                            }


                        }
                    }

                } else {
                    Log.e("没有获取到值", "virH=" + virtualHeight + "," + regionConfig.getOutArea()[1] + "," + regionConfig.getServiceName());
                }

            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }
}
