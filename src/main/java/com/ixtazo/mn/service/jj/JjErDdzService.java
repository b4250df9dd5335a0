/*
 * Runs as an Android service that mirrors the screen through MediaProjection into an ImageReader.
 * While the device is in landscape, a background loop pauses 25 ms before each pass, takes the
 * newest frame, crops and filters it, finds card-shaped contours with OpenCV and passes the boxes
 * inside them to OCR. Results are posted as numbered messages to a Handler built in onCreate,
 * which subtracts recognized cards from CardController and from remainingCards and resets rounds.
 * The flags roundStarted and playing decide what each frame is searched for: the player's own
 * hand, the bottom cards, or cards played on the right. onStartCommand has to run before frames
 * are read, because it measures the screen, derives the scale factors and creates the reader and
 * the controller.
 */
package com.ixtazo.mn.service.jj;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.service.helper.CardRecognizer;
import com.ixtazo.mn.service.helper.ImageProcessor;
import com.ixtazo.mn.service.helper.OcrEngine;
import com.ixtazo.mn.service.helper.ServiceLauncher;
import com.ixtazo.mn.ui.CardController;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.log.DebugLog;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import com.ixtazo.mn.util.WorkerThreads;

public class JjErDdzService extends Service
{
    /**
     * Tag for most Log and DebugLog.print calls in this class.
     */
    private java.lang.String logTag = "OcrService" ;

    /**
     * Taken from the application object in onStartCommand, together with the result code and data
     * that getMediaProjection needs.
     */
    private MediaProjectionManager projectionManager = null ;
    private int projectionResultCode;
    private Intent projectionData;
    private MediaProjection mediaProjection = null ;//录屏对象
    private VirtualDisplay virtualDisplay = null ;//录屏对象
    /**
     * Receives mirrored frames. It is created in onStartCommand with width screenHeight and height
     * screenWidth, and the capture loop exits when it is null.
     */
    private ImageReader imageReader = null ;

    // 是否正在监控
    private volatile boolean running = false ;
    // OCR引擎
    private OcrEngine ocrEngine = null ;
    //  图像处理类
    private ImageProcessor imageTools;
    // 比较卡牌的实例——比较数据
    private CardRecognizer cardMatcher ;
    // 记牌器控制
    private CardController cardController;

    /**
     * Built in onCreate on the service's main thread, so messages posted from the capture thread
     * are handled there. The card bookkeeping fields are written on that thread, while the capture
     * loop reads the phase flags.
     */
    private Handler uiHandler ;

    // 屏幕宽
    private int screenWidth;
    // 屏幕高
    private int screenHeight;
    // 屏幕密度
    private int screenDensity;

    private java.lang.String gameName;
    //基准手机高宽
    private int baseWidth = 720;
    /**
     * Reference size 720 x 1280. Dividing the real screen size by these values gives widthScale
     * and heightScale; for example, 1080 x 1920 gives 1.5 for both.
     */
    private int baseHeight = 1280;
    // 与基准手机的高度、 宽度比例
    private double heightScale = 0.0d;
    private double widthScale = 0.0d;
    // 按屏幕宽度分档的缩放比
    private double densityScale = 1.0d;
    private double scaleRatio = 1.0d;

    // 剩余卡牌数量
    private int remainingCards = 37;
    /**
     * Start value copied back into remainingCards on every reset. Each recognized card character
     * in messages 10000 and 10001 subtracts one from remainingCards.
     */
    private int totalCards = 37;
    /**
     * Passed unchanged as the last argument of every ocrEngine.recognize call.
     */
    private int threshold = 95;

    /**
     * Starts false, so the first qualifying hand read only sets it and the second read is sent.
     * Message 10004 sets it to true, so the next qualifying read is sent at once.
     */
    private boolean firstCandidateSeen;// 第一次检测自己手牌
    private boolean roundStarted = false ;    // 是否一局开始
    private boolean playing = false ;    // 是否处于出牌阶段
    private boolean kingFound = false ;    // 是否地主有王,要身份识别

    /**
     * Top-left and top-right corners of the hand box, stored when a hand read is sent. During the
     * bottom-card phase the pixels at these points are tested for white to tell whether the hand
     * is still on screen.
     */
    private int candidateLeft = 0 ;
    private int candidateRight = 0 ;
    private int candidateTop = 0 ;

    // 保存自己的牌
    private ArrayList<Integer> selfCards = null ;
    // 保存已出的牌
    private java.lang.String playedCards = "" ;

    // 高亮的灰色值
    private int highlightColor = 15131875 ;

    // 检测到白色的值
    private int whiteColor = 16777215 ;

/** 结束标记*/
    private int endCount = 0 ; // 结束计次
/** 游戏类型*/
    private int gameType = 0;

    /**
     * OpenCV 加载回调
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        // Status 0 only logs success. Any other status is passed to the base class first and then
        // logged as a failure.
        @Override
        public void onManagerConnected(int status) {
            if (status != 0) {
                super.onManagerConnected(status);
                Log.i(logTag, "加载失败");
            } else {
                Log.i(logTag, "成功加载");
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // initDebug loads the bundled OpenCV library in process. The callback is then called
        // directly with status 0 rather than through a manager connection.
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(0);
        /* 实例化对象 */
        ocrEngine = new OcrEngine("djljj");
        cardMatcher = new CardRecognizer();
        imageTools = new ImageProcessor();
        /* 初始化Handler和一个处理消息回调接口 */

        uiHandler = new Handler(new Handler.Callback() {
            // Message codes: 10000 carries a hand string, 10001 a "seat,cards" string, 10002 ends
            // the round, 10004 marks the bottom cards as taken, and 10003 only logs. Returning
            // false lets the plain Handler's own handleMessage run as well, and that method does
            // nothing.
            @Override
            public boolean handleMessage(Message message)
            {
                java.lang.String cardStr;
                switch (message.what) {
                    case 10003:
                        DebugLog.print(logTag,"牌值扫描:: ");
                        break;
                    // 1、 显示手牌
                    case 10000:
                        java.lang.String text = (java.lang.String) message.obj;
                        char[] charList1 = text.toCharArray();
                        int textSize = charList1.length;
                        ArrayList<Integer> list1 = new ArrayList<>();
                        // Strings of 18 or 19 characters skip the character right after each 'E',
                        // so "EE" followed by 16 cards gives 17 values. Strings of any other
                        // length map each character to one value.
                        if(textSize!=18 && textSize!=19) {
                            for (char aCharList1 : charList1) {
                                //获取对应的 牌值
                                list1.add(cardMatcher.cardValue(aCharList1));
                            }
                        }else {
                            for (int i=0;i<textSize;i++) {
                                //获取对应的 牌值
                                list1.add(cardMatcher.cardValue(charList1[i]));
                                // 'E' 之后的一个字符跳过
                                if(charList1[i] =='E') {
                                    i += 1;
                                }
                            }
                        }
                        // An empty string gives no values, so the handler stops here without
                        // touching the counters or the controller.
                        if(list1.size()==0 ) return false;
                        cardStr = "";

                        // 过滤掉重复的牌
                        if(selfCards == null) {
                            selfCards = list1;
                            for (Integer x : list1) {
                                cardStr += (x + " ");
                                cardController.removeCard(x);
                                remainingCards -= 1;
                            }
                            DebugLog.write("：getSelfCARD:::" + cardStr+", " + list1.size());
                            DebugLog.print(logTag, "手牌：" + cardStr + ","+list1.size());
                        }
                        else {
                            // On later reads, each card already kept removes one equal value from
                            // the new list, leaving only newly added cards. For example, selfCards
                            // [3,4,5] and a new read [3,3,4,5] leave [3].
                            for(int i=0;i<selfCards.size();i++) {
                                int value = selfCards.get(i);
                                for(int j=0;j<list1.size();j++) {
                                    if(value == list1.get(j)) {
                                        list1.remove(j);
                                        break;
                                    }
                                }
                            }
                            // 显示剩下 的值，如二次摸 3就只显示 3
                            for (Integer x : list1) {
                                cardStr += (x + " ");
                                cardController.removeCard(x);
                                remainingCards -= 1;
                            }

                            DebugLog.print(logTag, "底牌" + cardStr);
                        }
                        break;
                    case 10002:
                        // 10002 ends the round. The phase flags, the kept hand, the counter, the
                        // played string and kingFound return to their start values and the
                        // controller is reset for gameType, so the capture loop goes back to
                        // searching for a hand.
                        DebugLog.write("：牌结束啦， 出牌：" + playedCards.length() + "，" +playedCards+"\n");
                        DebugLog.print(logTag, "牌结束啦:: " + playedCards.length() + "，" +playedCards);
                        // 重置状态
                        roundStarted = false;
                        playing = false;

                        selfCards = null;
                        remainingCards = totalCards;
                        playedCards = "";
                        kingFound = false;
                        cardController.resetCards(gameType);

                        break;
                    // 2、显示出牌
                    case 10001:
                        java.lang.String text1 = (java.lang.String) message.obj;
                        // The text after the first comma holds the card characters; the text
                        // before it is read further down as the seat name.
                        java.lang.String cards1 = text1.substring(text1.indexOf(",") + 1);

                        DebugLog.print(logTag, "牌值::" + cards1);
                        playedCards += cards1;
                        char[] charList =  cards1.toCharArray();
                        ArrayList<Integer> list2 = new ArrayList<>();
                        for (char aCharList : charList) {
                            //获取对应的 牌值
                            list2.add(cardMatcher.cardValue(aCharList));
                        }
                        cardStr = "";
                        // Each card character removes one card from the controller and from
                        // remainingCards, so "EE" counts as two.
                        for (Integer x: list2) {
                            cardStr += (x + " ");
                            cardController.removeCard(x);
                            remainingCards -= 1;
                        }

                        java.lang.String playPosition = (java.lang.String)message.obj;
                        playPosition = playPosition.substring(0,playPosition.indexOf(","));
                        char[] charList2 = cards1.toCharArray();
                        ArrayList<java.lang.String> lis3 = new ArrayList<>();
                        for (char aCharList : charList2) {
                            //获取对应的 牌名
                            lis3.add(cardMatcher.cardName(aCharList));
                        }
                         text1 = "";
                        for (java.lang.String x: lis3) {
                            text1 += (x);
                        }

                        DebugLog.write("：出牌—" + cardStr+"，" + "剩余："+remainingCards);
                        // Only the "rightp" seat is shown on the controller. The "right,EE"
                        // message sent from detectCards is counted above but not shown here.
                        if(playPosition.equals("rightp")) {
                            cardController.showPlayed(text1,"right");
                        }

                        // Either marker in a played string sets kingFound. That lowers the number
                        // of consecutive end frames the capture loop waits for from 8 to 2.
                        if(cards1.indexOf("王")!=-1 ||cards1.indexOf("E")!=-1) {
                            kingFound = true;
                            Log.e(logTag, "找到王");
                        }

                        DebugLog.print(logTag, playPosition + "?出牌：" + text1 + " ，剩余：" + remainingCards);
                        break;
                    case 10004:
                        // 10004 clears the round like 10002 but sets playing and
                        // firstCandidateSeen to true. Because roundStarted is false, the loop
                        // reads the hand again. The next qualifying read is sent at once and sets
                        // roundStarted, and with playing already true the loop moves to the
                        // played-card phase.
                        DebugLog.print(logTag, "获取底牌:: ");
                        roundStarted = false;
                        selfCards = null;
                        remainingCards = totalCards;
                        playedCards = "";
                        kingFound = false;
                        firstCandidateSeen = true;
                        playing = true;
                        cardController.resetCards(gameType);
                        break;

                }
                return false;
            }
        });

    }

    /** 恢复游戏的状态变量 */
    public void resetRound() {
        // Unlike message 10002, this leaves playedCards, kingFound and firstCandidateSeen
        // unchanged. It needs cardController, which exists only after onStartCommand has run.
        playing = false;
        roundStarted = false;
        selfCards = null;
        remainingCards = totalCards;
        cardController.resetCards(gameType);

    }

    private java.lang.String pendingText = "";

    /**
     * Thread running CaptureLoop. It is started when the screen switches to landscape and is
     * interrupted and joined in onDestroy.
     */
    private Thread captureThread = null;

    /**
     * Set in onStartCommand to 43 times densityScale, and stays 0 before that. Contours in the
     * played-card phase must be at least twice this wide.
     */
    private int cardWidth = 0;

    /**
     * Height of one card row, 47 times widthScale. It sets the bottom of OCR boxes and the minimum
     * contour height (twice this value) in the played-card phase.
     */
    private int cardStep = 0;

    /**
     * Runs on the capture thread until running is false or imageReader is null. Each pass converts
     * the newest frame to a bitmap and runs the check for the current phase. Exceptions are caught
     * per pass, so a failing frame is dropped and the loop continues.
     */
    class CaptureLoop implements Runnable
    {
        @Override
        public void run()
        {
            java.lang.String threadName = Thread.currentThread().getName();

            while (running)
            {
                try
                {
                    // The 25 ms pause comes first in each pass, so frames are polled at most about
                    // 40 times a second, and less often when processing is slow.
                    Thread.sleep(25);
                    long s1 = System.currentTimeMillis();

                    if (imageReader != null)
                    {
                        Bitmap tempBitmap;
                        // acquireLatestImage discards older queued frames and returns null when no
                        // new frame has arrived; in that case the pass does nothing.
                        Image image = imageReader.acquireLatestImage();
                        if (image != null)
                        {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be wider than the pixels they hold. The padding in bytes is
                            // converted to extra pixels so the buffer copies row for row, and the
                            // padding is then cropped off. For example, 1920 pixels at stride 4
                            // with rowStride 7744 give 64 bytes, a 1936-wide bitmap cropped back
                            // to 1920.
                            int rowPadding = rowStride - pixelStride * screenHeight;
                            tempBitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                            tempBitmap.copyPixelsFromBuffer(buffer);
                            Bitmap screenBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, screenHeight, screenWidth);

                            // The image is closed as soon as its pixels are copied, so the reader,
                            // which holds at most two images, can supply the next one.
                            image.close();
                        /* 位图尺寸 */
                            int width = screenBitmap.getWidth();
                            int height = screenBitmap.getHeight();
                            /* 位图尺寸 */
                            Bitmap b = Bitmap.createBitmap(screenBitmap.getWidth(), screenBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Bitmap bitmap = null;//截取与灰度化图像,用于OCR识别
                            Bitmap b2 = null;
                            /* 色彩矩阵 */
                            ColorMatrix saturationMatrix = new ColorMatrix();
                            /* 饱和度 */
                            saturationMatrix.setSaturation(3.0f);
                            /* 变换画笔 */
                            Paint paint = new Paint();
                            /* 设置画笔色彩矩阵 */
                            paint.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));
                            /* 画布 */
                            Canvas canvas = new Canvas(b);
                            /* 绘制图像 */
                            canvas.drawBitmap(screenBitmap, 0, 0, paint);

                            // Phase one, no hand read yet. The lower-middle crop is filtered and
                            // then inverted; contours are found on the inverted copy, while OCR
                            // reads the filtered one.
                            if(roundStarted==false) { // 检测自己的手牌

                                Bitmap c = imageTools.cropRegion(screenBitmap, 1.4f,1.24f, 0f);

                                /* 经过OCR处理的灰度化位图: 模拟 光晕 */
                                bitmap = cardMatcher.applyFilter(c, 1f,15f, 3f);
                                // 反色
                                b2 = imageTools.invert(bitmap);
                                detectCards(bitmap,b2, "sp",1);

                                bitmap.recycle();
                                b2.recycle();

                            }
                            else if(roundStarted==true && playing == false) { // 等待底牌
                                // Phase two, hand read but not yet playing. Contours come from a
                                // preprocessed rectangular crop, and the inverted hand crop is the
                                // image whose stored corner points are tested for white.
                                Bitmap region = imageTools.cropRect(screenBitmap, 48.0f, 11.0f, 32.0f, 5.8f);
                                Bitmap r = imageTools.preprocess(region);

                                Bitmap c = imageTools.cropRegion(screenBitmap, 1.4f,1.24f, 0f);
                                /* 经过OCR处理的灰度化位图: 模拟 光晕 */
                                bitmap = cardMatcher.applyFilter(c, 1f,15f, 3f);
                                // 反色
                                b2 = imageTools.invert(bitmap);

                                detectCards(b2, r, "dp",1);

                                c.recycle();
                                b2.recycle();

                                region.recycle();
                                r.recycle();

                            }
                            else {      // 处于出牌阶段

                                // Phase three. This is the number of consecutive frames containing
                                // whiteColor needed before the end checks start: 8 until a king
                                // has been seen, 2 afterwards.
                                int skipEnd = 0;
                                if(!kingFound) {
                                    skipEnd = 8;
                                }
                                else {
                                    skipEnd = 2;
                                }
                                // For played cards, contours are searched on the preprocessed copy
                                // and OCR reads this raw crop.
                                Bitmap c = imageTools.cropRegion(screenBitmap, 7.5f,2.6f, 8f);
                                Bitmap r = imageTools.preprocess(c);

                                detectCards(c, r, "cp",2);

                                // 检测本局是否结束
                                if(imageTools.containsColor(screenBitmap,whiteColor)) {
                                    endCount++;
                                    Log.e(logTag, "ENDNUM：" +endCount);
                                    if(endCount < skipEnd) continue;

                                    Log.e(logTag, "监测底牌层消失" );

                                    // With no cards left, the round ends at once. Otherwise a
                                    // filtered crop is sampled at the centre of its top row and
                                    // its bottom row, and the round ends only when neither sample
                                    // is near white.
                                    if(remainingCards == 0) notifyGameOver();
                                    else {
                                        Bitmap endCrop = imageTools.cropRegion(screenBitmap, 1.405f,1.24f, width);
                                        /* 经过OCR处理的灰度化位图: 模拟 光晕 */
                                        Bitmap endColor = cardMatcher.applyFilter(endCrop, 1f,5f, 3f);
                                        //检测比赛结束的上标位置
                                        int citmapHalfWith = endColor.getWidth()/2;
                                        if (cardMatcher.colorMatches(whiteColor, endColor.getPixel(citmapHalfWith,0), 16)) {
                                            Log.e(logTag, "监测结束图：上标补位");
                                            imageTools.saveBitmap(endColor, "0结束-1，"+System.currentTimeMillis()+".png");
                                        } else if (cardMatcher.colorMatches(whiteColor, endColor.getPixel(citmapHalfWith, endColor.getHeight() - 1), 16)) {
                                            Log.e(logTag, "监测结束图：下标补位");
                                            imageTools.saveBitmap(endColor, "0结束-2，"+System.currentTimeMillis()+".png");
                                        } else {
                                            imageTools.saveBitmap(endColor, "0—结束，" + System.currentTimeMillis()+".jpg");
                                            notifyGameOver();
                                        }

                                        endCrop.recycle();
                                        endColor.recycle();
                                    }
                                }
                                else {
                                    endCount = 0 ;     // 重置上标
                                }

                                r.recycle();
                                c.recycle();

                            }

                            // 释放本帧的位图
                            b.recycle();
                            screenBitmap.recycle();
                        }

                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            Log.i(logTag, threadName + " run: out");

        }

    }

    /***
     * * 检测卡牌
     * 1、 明牌: 计算4处白色的色值的点是否一致，若一致几认为已存在卡牌，因为白色被过滤掉了，所以只剩下卡牌上的数字。
     * 2\出牌：先检测是第一张牌出现的位置，若左侧已没有卡牌, 再检测右侧边到底的牌是否出现， 就可以计算出  左、右、底的坐标
     * 这个函数在每次方法截图后都会调用
     *
     * @param curBM
     * @param cutBM
     * @param type  :  dp：底牌检测、cp：出牌阶段，sp：自己手牌，rightp：右侧牌座
     * @param step
     */
    private void detectCards(Bitmap curBM, Bitmap cutBM, java.lang.String type, int step) {
        long time1 = System.currentTimeMillis();
        /* 位图尺寸 */
        int width = cutBM.getWidth();
        int height = cutBM.getHeight();

        Mat matSrc = new Mat();
        Mat matSrc1 = new Mat();
        Mat contourMat = new Mat();
        Utils.bitmapToMat(cutBM, matSrc);

        // The gray image, after a 5x5 Gaussian blur, is split at 100 into 0 and 255
        // (THRESH_BINARY). findContours with modes 0 and 2 keeps only outer contours, stored as
        // their corner points.
        Imgproc.cvtColor(matSrc, matSrc1, 6); // BGR 转灰度
        Imgproc.erode(
                matSrc1,
                contourMat,
                Imgproc.getStructuringElement(0, new Size(11, 11), new Point(-1, -1)),
                new Point(-1, -1),
                1,
                1,
                new Scalar(1)
        );
        Imgproc.dilate(
                matSrc1,
                contourMat,
                new Mat(),
                new Point(-1, -1),
                1,
                1,
                new Scalar(1)
        );

        Imgproc.GaussianBlur(matSrc1, contourMat, new Size(5, 5), 0.0);
        Imgproc.threshold(contourMat, contourMat, 100.0, 255.0, 0);

        List<MatOfPoint> listMat = new ArrayList<>();
        Imgproc.findContours(
                contourMat,
                listMat,
                new Mat(),
                0,
                2
        );
        // nums tracks the current contour's index, so boundingRect reads the same contour the
        // moments came from.
        int nums = 0;
        int centerX = 0, centerY = 0;

        Bitmap cardBM = null ;
        Moments m;
        for (MatOfPoint mat : listMat) {
            nums += 1;
            m = Imgproc.moments(mat);

            // m00 is the contour area, and the centroid is m10/m00 and m01/m00. Areas of 500 or
            // less are skipped before any bitmap is made.
            if(m.m00 <= 500) continue; // 忽略面积过小的轮廓

            centerX = (int) (m.m10 / m.m00);
            centerY = (int) (m.m01 / m.m00);
            // Draws every contour onto the source mat and copies it into cardBM. That bitmap only
            // feeds saved debug images and is recycled at the end of each pass.
            Imgproc.drawContours(matSrc, listMat, -1, new Scalar(0, 255, 0), 2);
            cardBM = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Utils.matToBitmap(matSrc, cardBM);
            Rect ractl = Imgproc.boundingRect(listMat.get(nums - 1));

            // For the hand, a contour larger than 10000 must span at least height/1.15, be wider
            // than width/1.4, and have its centre in the middle band. For example, width 1000
            // needs centerX strictly between 454 and 555.
            if(type.equals("sp") && m.m00 > 10000) {

                boolean h = (ractl.height <= height) && (ractl.height >= (int)(height/1.15));
                boolean w = (ractl.width <= width ) && (ractl.width > (int)(width/1.4));
                boolean xOk = (centerX <  (int)(width/1.8)) && (centerX >  (int)(width/2.2));
                boolean yOk = (centerY < (int)(height/1.80)) && (centerY > (int)(height/2.20));
                if (h && w && xOk && yOk ) {

                    //去除边边
                    int rright = ractl.x + ractl.width - 11;
                    int rleft = ractl.x + 2;
                    int rtop =  ractl.y ;

                    int rbot = height-1;

                    Log.e(type, "宽：" + ractl.width + "，高：" + ractl.height + "，，左上角坐标（x=" + ractl.x + ",y=" + ractl.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width + "," + height + ",：：" + m.m00 + "—" + m.m01 + "—" + m.m10);

                    findSeldCard(curBM,cutBM, rleft,rright,rtop,rbot,type);

                }

            }
            else if(type.equals("dp") && m.m00 > 1200) {
                boolean hh = false;
                boolean ww = false;
                boolean left_m = false;
                boolean left_h1 = false;

               hh = (ractl.height <= height) && (ractl.height >= (int)(height/2.5));
               ww = (ractl.width <= width) && (ractl.width > (width/12));
               left_m = (centerX <  (int)(width/1.55)) && (centerX >  (int)(width/2.80));
               left_h1 = (centerY < (int) (height/1.6)) && (centerY > height/3);

                Log.e(type, hh+","+ ww+","+ left_m+","+ left_h1);

                if(!(cardMatcher.colorMatches(whiteColor, curBM.getPixel(candidateLeft,candidateTop), 16)
                        || cardMatcher.colorMatches(whiteColor, curBM.getPixel(candidateRight,candidateTop), 16))
                        ) {
                    notifyGameOver();
                }
                else {
                     if (hh && ww && left_m) {
                        imageTools.saveBitmap(cardBM, type+"，L1:" + ractl.width + "," + ractl.height + "," + ractl.x + "," + ractl.y + ",.png");
                        Log.e(type, "::::::::::宽：" + ractl.width + "，高：" + ractl.height + "，，左上角坐标（x=" + ractl.x + ",y=" + ractl.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width + "," + height + ",：：" + m.m00 + "—" + m.m01 + "—" + m.m10);
                        notifyBottomCard();

                    }

                    Log.e(type, "11—宽：" + ractl.width + "，高：" + ractl.height + "，，左上角坐标（x=" + ractl.x + ",y=" + ractl.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width + "," + height + ",：：" + m.m00 + "—" + m.m01 + "—" + m.m10);
                }

            }
            else if(type.equals("cp") && m.m00 > 10000
                    && ractl.width >= cardWidth*2 && ractl.height >= cardStep*2) {

                imageTools.saveBitmap(cardBM, type+"，L:" + ractl.width + "," + ractl.height + "," + ractl.x + "," + ractl.y + ","+ centerX+","+centerY+","+System.currentTimeMillis()+".png");

                // A tall, narrow shape near the right edge, centred between width/1.2 and
                // width/1.05, is taken as the king pair. It is posted as "right,EE" only while
                // kingFound is false.
                boolean hh = (ractl.height <= height) && (ractl.height >= (int)(height/1.55));
                boolean ww = (ractl.width <= width/4) && (ractl.width > (width/10));
                boolean left_m = (centerX <  (int)(width/1.05)) && (centerX >  (int)(width/1.20));
                boolean left_h1 = (centerY < (int) (height/1.8)) && (centerY > (int) (height/2.4));

                if(!kingFound && hh && ww && left_m && left_h1 ) {
                    // 找到王
                    kingFound = true;
                    Log.e(logTag, "王炸");
                    java.lang.String text = "right,"+"EE";
                    kingFound = true;

                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = text;
                    uiHandler.sendMessage(message);
                }
                // A shape centred in the middle band is read as played cards when the crop is more
                // than 1.15 times its height and it is wider than one card. The box is trimmed by
                // 2 pixels on the left and top and by 11 times densityScale on the right, and it
                // is one card row tall.
                boolean hh2 = (ractl.height <= height) && (ractl.height >= (int) (height / 2.1));
                boolean ww2 = (ractl.width <= width/1.10) && (ractl.width > (width/34));
                boolean left_m2 = (centerX <  (int)(width/1.70)) && (centerX > (int)(width/2.30));
                boolean left_h2 = (centerY < (int) (height/1.4)) && (centerY > (int) (height/2.5));

                if (hh2 && ww2 && left_m2 && left_h2) {
                    int left = ractl.x + 2;//去除边边
                    int left_midle = ractl.x + ractl.width - (int)(11*densityScale);
                    int top = ractl.y + 2;
                    int tmeChessStep=  cardStep;
                    int bottom = top + tmeChessStep;

                    double diffBW = (double)height / ractl.height;
                    if(diffBW > 1.15 && ractl.width>cardWidth) {
                        imageTools.saveBitmap(cardBM, type + "，L:" + ractl.height + "," + ractl.y + "," + diffBW + ".png");

                        findPlayCard(curBM,cutBM, left,left_midle, top, bottom, "rightp",1, 0, 0, ractl.height);
                    }
                }

            }

            // 清除所有
            cardBM.recycle();

        } // end each list

        // The contour and working mats are released here because their native memory is not freed
        // by the Java garbage collector.
        for (MatOfPoint mat : listMat) mat.release();
        matSrc.release();
        matSrc1.release();
        contourMat.release();

    }

    /** 检测自己的牌*/
    private void findSeldCard(
            Bitmap curBM,
            Bitmap cutBM,
            int lleft, int lright, int top, int bottom,
            java.lang.String type
    ) {
        // If all four corners of the box are near white, the box is read as is. Otherwise columns
        // from lleft toward screenHeight/2 are tried, with right moving in one pixel per step,
        // until all four corners are white; if none qualifies, no OCR runs.
        try {
            // 四个角都是白色时直接识别，否则向中间收缩找出有白点的位置
            int ltop = top;
            int left = lleft;
            int right = lright;
            boolean w = true;
            boolean haswhite = cardMatcher.colorMatches(whiteColor, cutBM.getPixel(left, ltop), 16)
                    && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(right, ltop), 16)
                    && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(left, bottom), 16)
                    && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(right, bottom), 16);
            if(!haswhite ) {
                w = false;
                // 找出第一张牌的位置
                for (int i = lleft; i < (screenHeight/2); i++) {
                    haswhite = cardMatcher.colorMatches(whiteColor, cutBM.getPixel(i, ltop), 16)
                            && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(right, ltop), 16)
                            && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(i, bottom), 16)
                            && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(right, bottom), 16);
                    if (haswhite) {
                        left = i;
                        w = true;
                        break;
                    }
                    right -= 1;
                }
            }

            Log.e(logTag, ""+left+"，"+right+"，"+w);
            if(w) {

                // Only reads of 17 to 20 characters count as a hand; shorter or longer results are
                // ignored.
                java.lang.String cards = ocrEngine.recognize(curBM,left, right, top, bottom, type,1,whiteColor, cardWidth, threshold);

                if (cards.length() > 16 && cards.length() < 21) {

                    if(cards.indexOf("王")!=-1 ||cards.indexOf("E")!=-1) {
                        // 找到王
                        kingFound = true;
                        Log.e(logTag, "找到王");
                    }

                    // 多调用一次为了 保证识别率前期浪费些算力
                    if(firstCandidateSeen ) {
                        // Storing the corners before posting means the bottom-card phase tests the
                        // same box that produced this hand.
                        candidateLeft = left;
                        candidateRight = right;
                        candidateTop = top;

                        roundStarted = true;      // 开始游戏

                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = cards;
                        uiHandler.sendMessage(message);

                    }
                    else  {
                        firstCandidateSeen = true;
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.time()+"：findseldcardError："  + e);
            Log.e("抓取手牌", "：：异常："+e);
        }
    }

    /**
     * Reads played cards in a box. If its top corners are not both near white, the scan goes
     * column by column, top to bottom within each column. The first near-white pixel becomes the
     * new left and top, and the bottom is set one card row below it.
     */
    private void findPlayCard(
            Bitmap curBM,
            Bitmap cutBM,
            int lleft, int lright, int top, int bottom,
            java.lang.String type,
            int position, int leftpadd, int bottommpadd, int cardHeight
    ) {
        int left = lleft;
        int right = lright;
        try {
            boolean w = true;
            boolean haswhite = cardMatcher.colorMatches(whiteColor, cutBM.getPixel(left, top), 16)
                    && cardMatcher.colorMatches(whiteColor, cutBM.getPixel(right, top), 16);
            if(!haswhite) {
                w = false;
                // 找出第一张牌的位置
                for (int i = lleft; i < right; i++) {
                    for(int j=top;j<bottom;j++) {
                        if (cardMatcher.colorMatches(whiteColor, cutBM.getPixel(i, j), 16)) {
                            left = i;
                            top = j;
                            bottom = cardStep + j;
                            w = true;
                            break;
                        }
                    }
                    if(w) break;
                }
            }
            if(w) { // 确定好四个位置坐标
                java.lang.String cards = ocrEngine.recognize(curBM,left, right, top, bottom, type,1,whiteColor, cardWidth, threshold); //先识别出明牌

                if (cards.length() > 0 && (type.equals("rightp"))) {
                    // With position 2, a second row is read as well. Its top is 67 times
                    // widthScale below the first row. Its right edge is the first column that is
                    // not near white on the row cardHeight minus 16 below top, less 3 pixels; if
                    // every column up to right is white, right2 stays 0.
                    if (position == 2 && type.equals("rightp")) {
                        Bitmap tempBitmap = cardMatcher.applyFilter(curBM, 1f,5f, 3f);

                        int cardRow = top + cardHeight-16;
                        // 第二排的上下边界
                        int top2 = top + (int) (67 * widthScale);
                        int bottom2 = top2 + cardStep;
                        int right2 = 0;
                        for (int i = left; i < right; i++) {
                            boolean haswhite2 = cardMatcher.colorMatches(whiteColor, tempBitmap.getPixel(i, cardRow), 22);
                            if (haswhite2) {
                                continue;
                            } else {
                                right2 = i - 3;
                                imageTools.saveBitmap(tempBitmap, "-R::"+System.currentTimeMillis()+"，"+ right +" || "+ cardRow +".png");
                                break;
                            }
                        }

                        java.lang.String cards2 = ocrEngine.recognize(curBM,left, right2, top2, bottom2, type,2,whiteColor, cardWidth,threshold);
                        Log.e("第二排Right", "left："  +left+ "，right："  +right2 +"，top："  +top2+"，bottom："  +bottom2+"，cardH："  +cardRow+"，" + cards2);
                        // 第二排有结果时拼接到第一排后面
                        cards = cards2.length() > 0 ? cards + cards2 : cards;
                        // 清除所有
                        tempBitmap.recycle();
                    }

                    if(cards.equals("EE")) {
                        Log.i(logTag, "原始牌"+cards+"，个数："+cards.length());
                    }

                    // 连续两次识别一样的值才发送
                    if(pendingPlayed.equals(cards)) {
                        if(lastSentCards.equals(cards)) return ;// 出了的牌再也不显示了
                        lastSentCards = cards;

                        Message message = Message.obtain();
                        message.what = 10001;
                        message.obj = type+"," +cards;
                        uiHandler.sendMessage(message);

                    }
                    else pendingPlayed = cards; // 检测出牌前一刻的值

                }
            }
        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.time()+"：findseldcardError："  + e);
            Log.e("抓取出牌", "：：异常："+e+"：："+left+"，"+right+"，"+top+"，"+bottom+"，");
        }

    }

    /**
     * Holds the previous read, compared with the next one before anything is sent.
     */
    private java.lang.String pendingPlayed = "";
    /**
     * Holds the last string posted as message 10001.
     */
    private java.lang.String lastSentCards = "";

    /**
     * 通知已获取底牌
     */
    private void notifyBottomCard() {
        try {
            // Only posts 10004; the state changes themselves happen on the handler's thread.
            Message message = Message.obtain();
            message.what = 10004;
            uiHandler.sendMessage(message);
        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.time()+"：findBottomcardError："  + e);
            Log.e("抓取底牌", "：：异常："+e);
        }
    }

    /**
     * 通知本局结束
     */
    private void notifyGameOver() {
        try {
            // The 200 ms sleep runs on the calling capture thread and pauses frame reads before
            // 10002 is posted.
            Thread.sleep(200);
            Log.e(logTag, "gameOver = ");
            Message message = Message.obtain();
            message.what = 10002;
            uiHandler.sendMessage(message);
        } catch (Exception e) {
            Log.e("结束", "：：异常："+e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Capture runs only in landscape. A switch to landscape starts an "ocr" thread unless
            // one is still alive, and a switch away stops the loop and resets the round.
            running = true;
            // 开始监控截屏事件
            captureThread = WorkerThreads.startUnlessAlive(captureThread, new JjErDdzService.CaptureLoop(),"ocr");
        }
        else
        {
            // Clearing the flag lets the loop finish its current pass and exit at the next while
            // check.
            running = false;
            resetRound();
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        Log.i(logTag, " onStartCommand "+ " flags="+flags+
                " startId="+startId);

        /* 调用父类方法 */
        super.onStartCommand(intent,flags,startId);
        if (intent != null) {
            intent.getExtras();
        }
        gameName = "斗地主";
        /* 获取手机屏幕信息 */
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        /* 显示度量 */
        DisplayMetrics dm = new DisplayMetrics();
        /* 获取屏幕尺寸信息 */
        wm.getDefaultDisplay().getRealMetrics(dm);
        /* 获取屏幕长宽 */
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.densityDpi;

        // 屏幕高宽比
        double hw = (double)screenHeight/(double)screenWidth;
        // The ratio is rounded to three decimals so that 16:9 screens compare equal to 1.778; for
        // example, 1920/1080 = 1.7777… becomes 1.778.
        double hwRounded = new BigDecimal(hw).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        heightScale = (double)screenHeight / baseHeight;
        widthScale = (double)screenWidth / baseWidth;
        // A 1080 x 1920 screen takes the 16:9 branch and gets widthScale 1.5. A 1080 x 2340 screen
        // fails it (heightScale about 1.83) and falls into the 1080–1439 band, also 1.5. A width
        // under 720 on a screen that is not 16:9 matches no branch and keeps the earlier value,
        // 1.0 at first.
        if(widthScale == heightScale &&  hwRounded ==1.778) {
            densityScale = widthScale;
        }
        else if((screenWidth < 1080) && (screenWidth >= 720)){
            densityScale = 1.0 ;
        }
        else if((screenWidth < 1440) && (screenWidth >= 1080)){
            densityScale = 1.5;
        }
        else if((screenWidth < 2160) && (screenWidth >= 1440)) {
            densityScale = 2;
        }
        else if(screenWidth >= 2160) {
            densityScale = 3;
        }
        // On 1080 x 1920 this gives cardWidth (int)(43 × 1.5) = 64 and cardStep (int)(47 × 1.5) =
        // 70.
        cardWidth = (int) (43 * densityScale);

        cardStep = (int) (47 * widthScale);
        // The controller must exist before frames are processed, because every handler case except
        // 10003 calls it.
        cardController = new CardController(this);
        cardController.resetCards(gameType);
        cardController.show();
        // 获取屏幕截图的Manager
        projectionManager = ((MyApp)this.getApplication()).getProjectionManager();
        projectionResultCode= ((MyApp)this.getApplication()).getResultCode();
        projectionData = ((MyApp)this.getApplication()).getResultData();

        if (projectionManager != null)
        {
            // 截屏MediaProjection
            mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionData);
            if (mediaProjection != null)
            {
                // Width and height are swapped relative to the metrics, matching the frame size
                // the capture loop assumes. At most two images can be held at once.
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }

        DebugLog.write("启动—"+gameName +"：类型—"+gameType +"获取的手机大小为—" + screenWidth+" , "+screenHeight+" , " + heightScale +" , "+ widthScale+" , "+ hwRounded);
        DebugLog.report("记牌器已启动", "游戏名称："+gameName +"，"+ gameType +"获取手机屏幕信息：" + screenWidth+" , "+screenHeight+" , " + heightScale +" , "+ widthScale+" , "+ hwRounded+" , "+ hw + "分辨率测试,比值：" + densityScale);

        ServiceLauncher.start(this,JjDdzService.class,this);

        AppReporter.report(gameName, this, MyApp.reportInfo);
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the process is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /***
     * 不支持绑定
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** 服务关闭时执行 */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // running is cleared before the join so the loop can leave its while condition. The
        // reader, display and projection are released after the thread has been joined.
        running = false;
        WorkerThreads.interruptAndJoin(captureThread);
        captureThread = null;

        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;

        }

        if (virtualDisplay != null)
        {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (ocrEngine != null)
        {
          ocrEngine.release();
          ocrEngine = null;
        }

        // cardController is created only in onStartCommand. Removing all callbacks and messages
        // drops any card results the capture thread still has queued.
        cardController.close();
        uiHandler.removeCallbacksAndMessages(null);

        Log.e(logTag, "服务关闭");
    }
}
