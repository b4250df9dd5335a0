package com.ixtazo.mn.yhp.thread.recognition;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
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
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardReadThread implements Runnable {

    private static Queue<Bitmap> spCardQueue = BitmapQueues.spCardQueue;
    private static Queue<Bitmap> similarCardQueue = BitmapQueues.spCardCrops;
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue;
    private static Queue<Bitmap> popSpQueue = BitmapQueues.popSpFrames;
    private static Queue<Bitmap> popSpInputQueue = BitmapQueues.popSpCrops;
    private static Queue<Bitmap> bobQueue = BitmapQueues.havespQueue;
    private String threadName = "截取手牌与王炸区域线程";
    private Bitmap picTemp = null;
    private int num = 0;
    private double compareCardSp = 0.9999;
    private String deviceModel = "";
    private boolean isLandscape = false;
    private ImageComparator compareHist = new ImageComparator();
    private CardBean jt = new CardBean();
    private int cardup = 0;
    private String isHaveSp = "Havesp";
    private int getsp = 0;
    private double virH = 0;
    private boolean getWw = false;
    private int getdp = 0;
    private String display = "";
    private String display1 = "";
    private int cardw = 0;
    private int cardw1 = 0;
    private int popW = 0;
    private int popY = 0;
    private int popX = 1;
    private int popInset = 1;
    private int openBlack = 0;
    private int[] enables = new int[6];
    protected int BlackC = 0;
    private CopencvUtil opencv = new CopencvUtil();
    private BitmapEdgeScanner edgeScanner = new BitmapEdgeScanner();
    private GameServiceBridge resultSender;

    public CardReadThread(Context context, Service ser) {
        resultSender = new GameServiceBridge(context, ser);
        deviceModel = ServiceStopper2.getContextSimpleName(context);
        openBlack = UpdatePrefs.getOpenBlack(context);
        initHsvRange();
    }

    public void initHsvRange() {
        if (deviceModel.equals("Child_TrxxylSrDdzService")) {
            enables = new int[]{0, 0, 160, 180, 35, 255};
        } else {
            enables = new int[]{0, 0, 170, 180, 30, 255};

        }

    }

    // 裁剪区域，转为二值图后检测牌值
    public void processRegion(Bitmap bitMap, float y1, float y2, float x1, float x2, String qj) {
        System.currentTimeMillis();
        Bitmap bit = null;
        if (qj.contains("sp")) {
            bit = edgeScanner.cropByRatio(bitMap, x1, y1, x2, y2);
        } else {
            bit = edgeScanner.cropByRatioAlt(bitMap, x1, y1, x2, y2);
        }

        Mat mat = MatBitmapConverter.toMat(bit);
        if (openBlack == 1) {
            detectBlackBorder(mat, qj);
        }
        Mat dest = new Mat();
        if (qj.equals("BOB")) {
            opencv.jniImageHsvSp(mat.getNativeObjAddr(), dest.getNativeObjAddr());
        } else if (qj.equals("spcard")) {
            opencv.jniImageHsvSp(mat.getNativeObjAddr(), dest.getNativeObjAddr(), 1);
        } else if (qj.equals("popSp") || qj.equals("Havesp")) {
            opencv.jniImageHsvSp(mat.getNativeObjAddr(), dest.getNativeObjAddr(), 2);
        } else if (qj.equals("dipai")) {
            opencv.jniImageHsvSp(mat.getNativeObjAddr(), dest.getNativeObjAddr());
        }
        if (dest.cols() > 0 && dest.rows() > 0) {
            detectCards(dest, bit, qj);
        }
        bit.recycle();
        mat.release();
    }

    //比较相似度
    public void compareAndEnqueue(Bitmap cutbitmap, Bitmap dest) {
        double compareHist = 0.0;
        try {
            if (dest != null) {
                if (picTemp == null) {
                    picTemp = dest;
                    num = 0;
                } else {
                    compareHist = this.compareHist.similarityExact(dest, picTemp);
                    picTemp = dest;
                    if (compareHist < compareCardSp) {
                        num = 0;
                    } else {
                        num = num + 1;
                    }
                }
                Log.e("手牌相似度", "compareHist=" + compareHist + ",num=" + num + ",cardcomp=" + compareCardSp + "," + "zt=" + resultSender.checkState());
                if (compareHist > 0.9 && num < 6) {
                    if (cutbitmap.getWidth() > spCardW - 50) {
                        similarCardQueue.offer(cutbitmap);
                        Log.e("", "已添加," + num);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化配置
    public void applyRegionConfig(TableLayoutConfig jt1) {
        jt.copyFrom(jt1);
        virH = jt.getBmpInfo()[2];
        spCardW = (int) (jt.getSpArea()[4] * virH);
        cardw = (int) jt.getSpArea()[6];
        if (jt.getPlayerInfo()[2] == 1) {
            popW = (int) jt.getPopArea()[4];
            popY = (int) jt.getPopArea()[6];
        }
        MyApp.scale = virH;
        Log.e("virH", virH + "");
    }

    public void detectBlackBorder(Mat src, String qj) {
        if (resultSender.checkState()) {
            if (qj.contains("sp") && BlackC == 0) {
                int[] valuesX = new int[]{0, 0, 0, 0};
                Mat resultMat = new Mat();
                opencv.jniImageBlack(src.getNativeObjAddr(), resultMat.getNativeObjAddr(), valuesX);
                Log.e("黑边检测", "x=" + valuesX[0] + ",w=" + valuesX[1] + ",x1=" + valuesX[2] + ",w1=" + valuesX[3] + "图c=" + src.cols() + ",图r=" + src.rows());
                MyApp.valuesX = valuesX;
                BlackC = BlackC + 1;

            }

        } else {
            BlackC = 0;
        }
    }

    //牌值检测
    public void detectCards(Mat src, Bitmap bit, String qj) {
        try {
            if (!resultSender.checkState()) {
                getsp = 0;
                getWw = false;
                num = 0;
            }
            System.currentTimeMillis();
            Mat colorMat = new Mat();//源数据
            Utils.bitmapToMat(bit, colorMat);
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // 寻找轮廓
            Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            int index = 0;
            if (contours.size() > 0) {
                for (MatOfPoint mop : contours) {
                    index = index + 1;
                    Moments moments = Imgproc.moments(mop);
                    if (moments.m00 > 300) {
                        Rect rect = Imgproc.boundingRect(contours.get(index - 1));
                        if (qj.equals("BOB") && moments.m00 > 1380) {
                            if (rect.width > (virH * 60) && rect.height > (virH * 40)) {
                                if (rect.x > (src.cols() / 2)) {
                                    resultSender.dispatchDealText("right", "EE");
                                } else {
                                    resultSender.dispatchDealText("left", "EE");
                                }
                            }
                            continue;
                        } else if (qj.equals("spcard") && moments.m00 > 2000 && rect.width > (src.cols() / 2.5)) {
                            if (rect.width > spCardW && rect.width <= src.cols() && rect.height > (50 * virH) && rect.height <= src.rows()) {
                                int ww = (int) (cardup * virH);
                                int ww1 = (int) (virH * 2) * 2;

                                if (cardw != 0) {
                                    Rect cropRect = new Rect(rect.x + ww1, rect.y + ww, rect.width - ww1 * 2, (int) (cardw * virH));
                                    Mat cardMat = new Mat(colorMat, cropRect);
                                    Mat maskMat = new Mat(src, cropRect);
                                    dispatchRegion(cardMat, maskMat, "spcard");
                                } else {

                                    Rect cropRect = new Rect(rect.x + ww1, rect.y + ww, rect.width - ww1, rect.height - ww);
                                    Mat cardMat = new Mat(colorMat, cropRect);
                                    Mat maskMat = new Mat(src, cropRect);
                                    dispatchRegion(cardMat, maskMat, "spcard");
                                }
                            } else {
                                isHaveSp = "Havesp";
                            }
                            if (getsp == 0 && resultSender.checkState()) {
                                isHaveSp = "Havesp";
                            }
                            cardw1 = rect.width;
                        } else if (qj.equals("Havesp") && rect.width > virH * 60) {
                            getsp = getsp + 1;
                            if (resultSender.checkState()) {
                                if (rect.width > (cardw1 + (virH * 20))) {
                                    getWw = true;
                                }
                                if (getWw && rect.width > spCardW) {
                                    isHaveSp = "spcard";
                                    getWw = false;
                                }
                            } else {
                                isHaveSp = "spcard";
                                getWw = false;
                            }
                            cardw1 = rect.width;
                        } else if (qj.equals("dipai")) {
                            if (deviceModel.equals("Child_TrxxylSrDdzService")) {
                                boolean widthOk = rect.width > (30 * virH) && rect.width < (50 * virH);
                                boolean heightOk = rect.height > (28 * virH) && rect.height < (50 * virH);
                                boolean hasX = rect.x != 0;
                                boolean hasY = rect.y != 0;
                                Rect cardRect = new Rect(rect.x, rect.y, rect.width, rect.height);
                                new Mat(colorMat, cardRect);
                                if (widthOk && heightOk) {
                                    if (hasX && hasY) {
                                        resultSender.enableService();
                                    } else {
                                        Log.e("唐人地主2", "x=" + rect.x + ",y=" + rect.y + "，w=" + rect.width + "，h=" + rect.height + "，w1=" + src.cols() + ",h1=" + src.rows());
                                    }
                                } else {
                                    Log.e("唐人地主1", "x=" + rect.x + ",y=" + rect.y + "，w=" + rect.width + "，h=" + rect.height + "，w1=" + src.cols() + ",h1=" + src.rows() + "," + 50 * virH + "," + 28 * virH);
                                }
                            } else if (deviceModel.equals("Child_WxBfDdzHyDdzsirService")) {
                                boolean widthOk = rect.width > (40 * virH) && rect.width < (65 * virH);
                                boolean heightOk = rect.height > (40 * virH) && rect.height < (60 * virH);
                                boolean nearLeft = rect.x < (virH * 25) && rect.y < (src.cols() / 2.75) && rect.y > (src.rows() / 4.5);
                                boolean nearRight = rect.x > (src.cols() - (100 * virH)) && rect.y < (src.cols() / 2.75) && rect.y > (src.rows() / 4.5);
                                boolean nearTop = rect.y < (virH * 20) && rect.x > (src.cols() / 1.45) && rect.x < (src.cols() / 1.13);
                                boolean nearBottom = rect.y > (src.rows() - (100 * virH)) && rect.x < (25 * virH);
                                Rect cardRect = new Rect(rect.x, rect.y, rect.width, rect.height);
                                new Mat(colorMat, cardRect);
                                if (widthOk && heightOk) {
                                    if (nearLeft || nearRight || nearTop || nearBottom) {
                                        resultSender.enableService();
                                    }
                                }
                                Log.e("寻找边锋四人地主1", "x=" + rect.x + ",y=" + rect.y + "，w=" + rect.width + "，h=" + rect.height + ",w1=" + src.cols() + ",h1=" + src.rows());
                            } else {
                                if (rect.width >= (25 * virH) && rect.width < src.cols() && rect.height >= (34 * virH) && rect.height <= src.rows()) {
                                    getdp = (getdp + 1);
                                    resultSender.enableService();
                                    Log.e("获取底牌", "getdp=" + getdp + "，w=" + (25 * virH) + "，h=" + (35 * virH));
                                } else {
                                    getdp = (getdp + 1);
                                }
                            }
                        } else if (qj.equals("popSp") && rect.width > jt.getPopArea()[4] && rect.width > (popW * virH) && rect.width <= src.cols() && rect.height > (40 * virH) && rect.height <= src.rows()) {
                            int y1 = popX;
                            int x1 = popInset;
                            int h = (int) (popY * virH);
                            int w2 = (int) (jt.getCardWidth() * virH);
                            if (deviceModel.equals("Child_WxDdzYlService")) {
                                if (rect.width > popW && rect.height > 2 * h) {
                                    // 右侧区域的第二行向右偏移一张牌宽
                                    int shift = rect.x > src.cols() / 2 ? w2 : 0;
                                    Rect bounds = new Rect((rect.x + x1), rect.y, rect.width - 2 * x1, h);
                                    Rect bounds2 = new Rect((rect.x + x1 + shift), rect.y + h, rect.width - 2 * x1 - w2, h);
                                    Mat firstRow = new Mat(colorMat, bounds);
                                    Mat secondRow = new Mat(colorMat, bounds2);
                                    Mat joinedRows = new Mat();
                                    opencv.jniImageCutT(firstRow.getNativeObjAddr(), secondRow.getNativeObjAddr(), joinedRows.getNativeObjAddr());
                                    dispatchRegion(joinedRows, joinedRows, "popSp");
                                }
                            } else {
                                if (popY != 0) {
                                    Rect bounds = new Rect((rect.x + x1), rect.y + y1, rect.width - 2 * x1, h);
                                    Mat popMat = new Mat(colorMat, bounds);
                                    dispatchRegion(popMat, popMat, "popSp");
                                } else {
                                    Rect bounds = new Rect(rect.x + x1, rect.y + y1, rect.width - x1, rect.height - y1);
                                    Mat popMat = new Mat(colorMat, bounds);
                                    dispatchRegion(popMat, popMat, "popSp");
                                }
                            }
                        }
                    }

                }
                if (qj.equals("Havesp") || qj.equals("spcard")) {
                    if (qj.equals("Havesp")) {
                        if (index == 0) {
                            cardw1 = 0;
                        }
                    }
                    display = "Check_SP：,Ishavesp=" + isHaveSp + "，SP_STA=" + resultSender.checkState();
                    if (!display.equals(display1)) {
                        display1 = display;
                    }
                }
            }

            colorMat.release();
            hierarchy.release();
            src.release();
            resultSender.recycleBitmap(bit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //回调值
    public void dispatchRegion(Mat src, Mat src1, String qj) {
        if (deviceModel.contains("Child_TrxxylSrDdzService")) {
            Rect cropRect = new Rect(0, 0, src.cols() - (int) (74 * virH), src.rows());
            src = new Mat(src, cropRect);
        }
        Bitmap bit = MatBitmapConverter.toBitmapRgb565(src);
        Bitmap bit1 = MatBitmapConverter.toBitmapRgb565(src1);

        if (bit.getWidth() > (550 * virH) && bit != null) {
            if (qj.equals("spcard")) {
                compareAndEnqueue(bit, bit1);
            } else if (qj.equals("popSp")) {
                popSpInputQueue.offer(bit);
                synchronized (popSpInputQueue) {
                    popSpInputQueue.notify();
                }
            }
        }
    }

    private int spCardW = 0;

    public void setLandscape(boolean islandscape) {
        this.isLandscape = islandscape;
        Log.e(threadName, "isLandscape=" + islandscape);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (isLandscape) {
            try {
                System.currentTimeMillis();
                Thread.sleep(38);
                if (virH != 0) {
                    if (spCardQueue.size() > 0) {
                        synchronized (spCardQueue) {
                            if (spCardQueue.size() > 0) {
                                Bitmap bit = spCardQueue.peek();
                                if (bit != null) {
                                    try {
                                        processRegion(bit, jt.getSpArea()[1], jt.getSpArea()[3], jt.getSpArea()[0], jt.getSpArea()[2], "spcard");
                                    } finally {
                                        spCardQueue.poll();
                                        resultSender.recycleBitmap(bit);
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
                                Bitmap bit = popSpQueue.peek();
                                try {
                                    processRegion(bit, jt.getPopArea()[1], jt.getPopArea()[3], jt.getPopArea()[0], jt.getPopArea()[2], "popSp");
                                } finally {
                                    popSpQueue.poll();
                                    resultSender.recycleBitmap(bit);
                                }
                            }
                        }
                    }
                    //处理底牌
                    if (dipaiQueue.size() > 0) {
                        synchronized (dipaiQueue) {
                            if (dipaiQueue.size() > 0) {
                                Bitmap bit = dipaiQueue.peek();
                                try {
                                    processRegion(bit, jt.getDpArea()[1], jt.getDpArea()[3], jt.getDpArea()[0], jt.getDpArea()[2], "dipai");
                                    processRegion(bit, jt.getSpArea()[1], jt.getSpArea()[3], jt.getSpArea()[0], jt.getSpArea()[2], isHaveSp);
                                } finally {
                                    dipaiQueue.poll();
                                    resultSender.recycleBitmap(bit);
                                }
                            }
                        }
                    }
                    if (bobQueue.size() > 0) {
                        synchronized (bobQueue) {
                            if (bobQueue.size() > 0) {
                                Bitmap bit = bobQueue.peek();
                                try {
                                    if (!resultSender.isReady() && jt.getCardInfo()[1] == 1) {
                                        processRegion(bit, jt.getOutArrHsv()[1], jt.getOutArrHsv()[3], jt.getOutArrHsv()[0], jt.getOutArrHsv()[2], "BOB");
                                    }
                                    processRegion(bit, jt.getSpArea()[1], jt.getSpArea()[3], jt.getSpArea()[0], jt.getSpArea()[2], isHaveSp);
                                } finally {
                                    bobQueue.poll();
                                    resultSender.recycleBitmap(bit);
                                }
                            }
                        }
                    }
                } else {
                    Log.e("没有获取到值", "virH=" + virH + "," + jt.getOutArrHsv()[1] + "," + jt.getServiceName());
                }
            } catch (Exception e) {
                System.out.println("ReadThread：" + e);
                e.printStackTrace();
            }
        }
    }

}
