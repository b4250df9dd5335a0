package com.ixtazo.mn.yhp.card.ocr;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.yhp.ocr9.OcrDispatcher;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.ColorRowScanner;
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

public class CardReadThread implements Runnable {
    private String logTag = "截取手牌与王炸区域线程";

    protected int numBitmap = 0;  //检测是否退出再次进入
    private static Queue<Bitmap> spQueue = BitmapQueues.spCardQueue; //手牌处理
    private static Queue<Bitmap> cacheQueue = BitmapQueues.selfQueue; //手牌下牌
    private static Queue<Bitmap> dipaiQueue = BitmapQueues.dipaiQueue; //底牌处理
    private static Queue<Bitmap> readQueue = BitmapQueues.readQueue;// 王炸处理


    protected ColorRowScanner frameSource = new ColorRowScanner();

    private OcrDispatcher resultSender;
    private ServiceProbe probe;
    private Bitmap frameCompare = null;  //下牌需要的
    private int jumpNum = 0;
    private String deviceInfo = "";
    private boolean isLandscape = false;
    private ImageComparator comparator = new ImageComparator();  //比较相似率
    private int[] hsv = new int[6];       //裁切手牌    hsv参数
    private double virWidth = 0.0;
    private double virWedge = 0.0;



    //手牌需要的参数
    private float h1 = 0.0f; //裁切手牌   上
    private float w1 = 0.0f;//裁切手牌   左
    private float w2 = 0.0f;//裁切手牌   右
    private float h2 = 0.0f;
    private float h3 = 0.0f;
    private float w3 = 0.0f;
    private float h4 = 0.0f;
    private float w4 = 0.0f;
    private float h6 = 0.0f;
    private float w6 = 0.0f;
    private float h7 = 0.0f;
    private float w8 = 0.0f;


    private int w5 = 0; //手牌宽

    private int fixedWidth = 0; //确定高
    private float[] cardReact = {0, 0, 0, 0, 0, 0};


    private double compatorLimit = 0.9999;

    private int gameOver = 0;
    private String sPStat = "Havesp"; //当前牌的状态
    private int mPoint = 2;    // 裁切手牌   上下偏移量
    private int mImgIndex = 2;    // 裁切手牌   左右偏移量

    private int w1Bak = 0; //上次手牌宽
    private int spHorCon = 0;
    private int spdisHor = 0;

    private boolean mHasFrameSp = false;
    private int dipaiNum = 0;
    private boolean isFailSend = false;
    private int iKolZro = 0;

    private String preRecognizeStr = "";// 上次的调试日记
    private String recognizeStr = "";  //本次调试日记


    private int horizontal = 0;
    private int closeRun = 1;// 是否暂停


    private CopencvUtil cvUtil = new CopencvUtil();
    private BitmapEdgeScanner imageProcessor = new BitmapEdgeScanner();

    public CardReadThread(Context context, Service service) {
        resultSender = new OcrDispatcher(context, service);
        probe = new ServiceProbe(context, service);

        deviceInfo = ServiceStopper2.getContextSimpleName(context);
        horizontal = UpdatePrefs.getOpenBlack(context);
        resetCropParams();
    }


    public void resetCropParams() {
        hsv = new int[]{0, 0, 178, 150, 20, 255};
    }

    public void applyConfig(double virHor, double disHor, float spHei, float spWidth, float dLeft,
            float dRight, float dTop, float dDown, float cSpHei, float cdpHei, float cdpWidth,
            float cSpWidth, float cDLeft, float cDDown, int cardWidth, int viewNum, float[] fromRate) {


        virWidth = virHor;
        virWedge = disHor;

        h1 = spHei;//裁切手牌
        w1 = spWidth;//裁切手牌
        w2 = dLeft;//裁切手牌
        h2 = dRight;

        h3 = dTop;
        w3 = dDown;

        h4 = cSpHei;
        w4 = cdpHei;

        h6 = cdpWidth;
        w6 = cSpWidth;

        h7 = cDLeft;
        w8 = cDDown;

        w5 = (int) (cardWidth * virHor);
        fixedWidth = viewNum;

        cardReact = fromRate;

        System.out.println(logTag + ",virH=" + virHor + "，spTop=" + spHei);

        //比例设为全局变量
        MyApp.scale = virHor;
    }

    public void processImage(Bitmap formatImage, float top, float right, float left, float down,
            String regionType) {
        System.currentTimeMillis();
        try {
            //裁切手牌
            Bitmap bitmapCrop = imageProcessor.cropByRatio(formatImage, left, top, down, right);
            Mat cropMat = MatBitmapConverter.toMat(bitmapCrop);


            //判断视屏是否打开（黑屏）
            if (horizontal == 1) {
                checkBlackArea(cropMat, regionType);
            }
            Mat mat = new Mat();
            if (regionType.equals("spcard")) {
                cvUtil.jniImageOutHsvCom(cropMat.getNativeObjAddr(), mat.getNativeObjAddr(),
                        hsv[0],
                        hsv[1],
                        hsv[2],
                        hsv[3],
                        hsv[4],
                        hsv[5],
                        1, 25000);
            } else if (regionType.equals("Havesp")) {
                cvUtil.jniImageOutHsvCom(cropMat.getNativeObjAddr(), mat.getNativeObjAddr(),
                        hsv[0],
                        hsv[1],
                        hsv[2],
                        hsv[3],
                        hsv[4],
                        hsv[5],
                        2, 20000);
            } else if (regionType.equals("dipai")) {
                if (deviceInfo.contains("Child_Wl")) {
                    cvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), mat.getNativeObjAddr());
                } else {
                    cvUtil.jniImageHsvSp(cropMat.getNativeObjAddr(), mat.getNativeObjAddr());
                }
            }

            if (mat.cols() > 0 && mat.rows() > 0) {
                detectCards(mat, bitmapCrop, regionType);
            }

            bitmapCrop.recycle();
            cropMat.release();
            mat.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void checkFrameChange(Bitmap frame, Bitmap frame1) {
        double aDecreasing = 0.0;

        if (frame1 != null) {
            try {
                if (frameCompare == null) {
                    frameCompare = frame1;
                    jumpNum = 0;
                } else {
                    aDecreasing = comparator.similarityExact(frame1, frameCompare);
                    frameCompare = frame1;
                    if (aDecreasing < compatorLimit) {
                        jumpNum = 0;
                    } else {
                        jumpNum += 1;

                    }
                }


                if (aDecreasing > 0.9 && jumpNum < 8 && frame.getWidth() > w5 - 80) {
                    String logText;

                    if (cacheQueue.size() > 20) {
                        cacheQueue.clear();
                        logText = "已清除," + jumpNum;
                    } else {
                        cacheQueue.offer(frame);
                        logText = "已添加";
                    }
                    Log.e("", logText);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void detectCards(Mat mask, Bitmap bitmapCrop, String regionType) {

        //检测手牌
        try {
            //当连接断开，状态复位
            if (!resultSender.isReady()) {
                spHorCon = 0;
                mHasFrameSp = false;
                jumpNum = 0;
            }


            Bitmap bitmapAll = bitmapCrop;

            long aCurrLong = System.currentTimeMillis();

            Mat datasOut = new Mat();
            //界面真是界面 自带bitmap需要
            Utils.bitmapToMat(bitmapAll, datasOut);


            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();

            //把黑白区域最大独立白块轮廓，存入变量
            Imgproc.findContours(mask, contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            int i = 0;

            if (contours.size() > 0) {
                for (MatOfPoint contour : contours) {
                    i++;
                    Moments aRect = Imgproc.moments(contour);


                    //取一个白色区域的面积
                    if (aRect.m00 > 300) {
                        //获取矩形长宽
                        Rect cardRect = Imgproc.boundingRect(contours.get(i - 1));

                        if (regionType.equals("dipai")) {
                            if (cardRect.width >= cardReact[4] * virWidth && cardRect.width
                                    < mask.cols() && cardRect.height >= cardReact[5] * virWidth
                                    && cardRect.height <= mask.rows()) { //裁切底牌
                                dipaiNum++;
                                resultSender.enableLandscape();
                            }
                        }

                        //第一次判断是手牌还是亮了上牌区域
                        else if (regionType.equals("spcard") && aRect.m00 > 3000
                                && cardRect.width > mask.cols() / 2) {
                            if (cardRect.width > w5 && cardRect.width <= mask.cols()
                                    && cardRect.height > virWidth * 50
                                    && cardRect.height <= mask.rows()) {

                                int yc = (int) (mPoint * virWidth);
                                int yc2 = (int) (mImgIndex * virWidth) * 2;
                                Rect roiString = null;

                                if (fixedWidth != 0) {
                                    roiString = new Rect(cardRect.x + yc2,
                                            cardRect.y + yc,
                                            cardRect.width - yc2 - yc2,
                                            (int) (fixedWidth
                                                    * virWidth)); //内容区域的X1,Y1，宽，高

                                } else {
                                    roiString = new Rect(cardRect.x + yc2, cardRect.y + yc,
                                            cardRect.width - yc2,
                                            cardRect.height - yc); //内容区域的X1,Y1，宽，高
                                }
                                Mat roiMat = new Mat(datasOut, roiString);

                                compareHalves(roiMat, mask, regionType);

                                Log.e("手牌检测2", "w1=" + cardRect.width + ",w2=" + w5);
                            } else {
                                Log.e("手牌检测1", "w1=" + cardRect.width + ",w2=" + w5);
                                //重新定义成手牌
                                sPStat = "Havesp";
                            }


                            if (resultSender.isReady()) {
                                if (spHorCon == 0) {
                                    //重新定义成手牌
                                    sPStat = "Havesp";
                                }
                            }

                            w1Bak = cardRect.width;
                            iKolZro = 0;

                        }


                        //第2次判断其它牌况
                        else if (regionType.equals("Havesp") && cardRect.width > virWidth * 80) {

                            spHorCon++;

                            if (resultSender.isReady()) {
                                if (cardRect.width > w1Bak + virWidth * 30) {
                                    mHasFrameSp = true;
                                }
                                if (mHasFrameSp && cardRect.width > w5) {
                                    sPStat = "spcard";
                                    mHasFrameSp = false;
                                }

                            } else {

                                sPStat = "spcard";
                                mHasFrameSp = false;
                            }
                            w1Bak = cardRect.width;


                        }

                    }

                }
            }


            if (regionType.equals("Havesp") || regionType.equals("spcard")) {
                if (regionType.equals("Havesp")) {
                    if (i == 0) {
                        w1Bak = 0;
                        jumpNum = 0;
                    }
                }

                recognizeStr = "Check_SP：" + ","
                        + "Ishavesp=" + sPStat + "，"
                        + "SP_STA=" + resultSender.isReady() + "，"
                        + "spcardW_bak=" + w1Bak + ","
                        + "gameover=" + gameOver + "，"
                        + "jc_spW=" + spHorCon + "\n";
                if (!recognizeStr.equals(preRecognizeStr)) {
                    preRecognizeStr = recognizeStr;
                }

            }

            datasOut.release();
            hierarchy.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void checkBlackArea(Mat frameMat, String regionType) {


        if (resultSender.isReady()) {

            if (regionType.contains("sp")) {

                if (numBitmap == 0) {
                    int[] valuesX = {0, 0, 0, 0};
                    Mat dataImg = new Mat();
                    cvUtil.jniImageBlack(frameMat.getNativeObjAddr(), dataImg.getNativeObjAddr(), valuesX);
                    MyApp.valuesX = valuesX;
                    numBitmap += 1;
                }
            }

        } else {
            numBitmap = 0;
        }


    }

    public void compareHalves(Mat roiMat, Mat maskMat, String regionType) {

        try {

            if (deviceInfo.contains("Child_Xymj") || deviceInfo.contains("Child_Jxqp")
                    || deviceInfo.contains("Child_Wl")) {
                // 去除右边 91
                Rect cutRect = new Rect(0, 0, roiMat.cols() - (int) (virWidth * 91), roiMat.rows());
                Mat roiLeft1 = new Mat(roiMat, cutRect);
                maskMat = new Mat(maskMat, cutRect);
                roiMat = roiLeft1;
            }

            Bitmap bitH = MatBitmapConverter.toBitmapRgb565(roiMat);
            Bitmap bit1 = MatBitmapConverter.toBitmapRgb565(maskMat);


            checkFrameChange(bitH, bit1);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLandscape(boolean bLandscape) {
        isLandscape = bLandscape;
        Log.e(logTag, "isLandscape=" + bLandscape);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("ReadSps_" + Thread.currentThread().getId());
        while (isLandscape) {
            try {

                //		 定义开始时间
                long startTime = System.currentTimeMillis();

                Thread.sleep(35);//循环35毫秒


                //1张手牌
                if (spQueue.size() > 0) {
                    synchronized (spQueue) {
                        if (spQueue.size() > 0) {
                            Bitmap bp = spQueue.peek();
                            processImage(bp, h1, w2, w1, 0.0f,
                                    "spcard");
                            spQueue.poll();
                            resultSender.recycleBitmap(bp);
                        }
                    }
                }

                //3张底牌
                if (dipaiQueue.size() > 0) {
                    synchronized (dipaiQueue) {
                        if (dipaiQueue.size() > 0) {
                            Bitmap bp = dipaiQueue.peek();
                            processImage(bp, cardReact[1], cardReact[3], cardReact[0], cardReact[2],
                                    "dipai");
                            processImage(bp, h1, w2, w1, 0.0f, sPStat);
                            dipaiQueue.poll();
                            resultSender.recycleBitmap(bp);
                        }


                    }
                }

                if (readQueue.size() > 0) {
                    synchronized (readQueue) {
                        if (readQueue.size() > 0) {
                            Bitmap bp = readQueue.peek();


                            processImage(bp, h1, w2, w1, 0.0f, sPStat);

                            readQueue.poll();
                            resultSender.recycleBitmap(bp);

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
