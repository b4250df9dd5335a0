/*
 * Runs as a background service that mirrors the screen through MediaProjection into an
 * ImageReader, finds card areas in each frame with OpenCV contour analysis and reads them with an
 * OCR engine, then keeps card counts on overlay panels. CaptureLoop pulls frames on its own
 * thread, crops regions through ImageProcessor and passes them to detectCards. detectCards filters
 * contours by area, size and centroid, then either hands rectangles to readCardText (own hand) and
 * review (cards played on the left or right), or reports bottom cards, a king or the end of a
 * round. Every result is posted as a Message to messageHandler, which updates cardsLeft,
 * cardTracker and the panels on the main thread. The flags ownCardsReady, bottomCardsShown,
 * firstCardFound and kingFound are written by both sides and decide which region each pass
 * examines. onStartCommand must run before the first switch to landscape, because it creates the
 * panels, scale values and reader that the loop and handler use.
 */
package com.ixtazo.mn.service.jj;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.banner.util.DeviceInfo;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;
import com.ixtazo.mn.view.CardTable;
import com.ixtazo.mn.view.LeftPanel;
import com.ixtazo.mn.view.RightPanel;
import com.ixtazo.mn.view.RoundController;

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

public class JjSdDdzService extends Service{
    /**
     * Codes for messageHandler: SET_SELF_CARD is sent by readCardText, SET_OUT_CARD by review and
     * by the king check, CLEAR_CARD by reportGameOver and SHOW_BOTTOM_CARDS by reportBottomCards,
     * while SHOW_CARD_MSG is only handled with a log line.
     */
    public static final int MSG_SET_SELF_CARD =     10000;
    public static final int MSG_SET_OUT_CARD =     10001;
    public static final int MSG_CLEAR_CARD =     10002;
    public static final int MSG_SHOW_CARD_MSG =     10003;
    public static final int MSG_SHOW_BOTTOM_CARDS =     10004;

    private String logTag = "OcrService";
    private String gameName;
    private String deviceBrand = DeviceInfo.getBrand();
    private MediaProjectionManager mpManager = null;
    private MediaProjection mp = null;
    private VirtualDisplay vd = null;
    private ImageReader mImageReader = null;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private volatile boolean mThreadFlag;
    private OcrEngine ocrEngine = null;
    /**
     * Each card value marked by the handler lowers this by one. resetRound, MSG_CLEAR_CARD and
     * MSG_SHOW_BOTTOM_CARDS set it back to totalCards, and the capture loop treats 0 as a finished
     * round.
     */
    private int cardsLeft = 42;                     //剩余牌数
    private int totalCards = 42;                     //总牌数
    /**
     * Passed to ocrEngine.recognize for every read, except own-hand reads when gameName is
     * "赖子斗地主", which pass 210 instead.
     */
    private int ocrThreshold = 150;
    /**
     * Counts consecutive out-card passes whose full frame contains bgColor; any pass without it
     * sets the count back to 0.
     */
    private int noBottomFrames = 0;
    /**
     * Number of such passes needed before the end-of-round test runs. Each out-card pass sets it
     * to 2 and the king-detection thread sets it to 8, so whichever write came last applies.
     */
    private int frameLimit = 0;
    private int gameType = 1;            // 游戏类型
    /**
     * Concatenation of every played-card string since the last MSG_CLEAR_CARD or
     * MSG_SHOW_BOTTOM_CARDS; it is only written to the logs.
     */
    private String pushedText ="";                   //出牌记录

    private int projectionResultCode;
    private Intent projectionResultData;
    private ArrayList<Integer> ownCards = null;
    private Handler messageHandler;

    //常用变量
    private int baseWidth = 720;                    //默认的屏幕宽度
    private int baseHeight = 1280;                    //默认的屏幕高度
    /**
     * onStartCommand sets both ratios from the real screen size, but the capture loop forces both
     * to 1 once a frame is taller than 720 px. They size the king box in detectCards and the
     * second-row offset in review.
     */
    private double heightScale = 0.0;               //屏幕高度除以默认高度得到的放大比值
    private double widthScale = 0.0;                //屏幕宽度除以默认宽度得到的放大比值
    private CardTable cardTracker;
    private RoundController selfCardPanel;
    private LeftPanel leftCardPanel;
    private RightPanel rightCardPanel;
    private CardRecognizer colorMatcher;

    /**
     * Together with bottomCardsShown this picks the capture branch: neither set reads the hand,
     * only this set reads the bottom-card prompt, and both set read played cards. bottomCardsShown
     * alone still reads the hand.
     */
    private boolean ownCardsReady = false;
    /**
     * The first OCR result that passes the length test only sets this flag; the next passing
     * result is the one sent. A hand therefore needs two accepted reads, in the same pass or in
     * later ones.
     */
    private boolean firstCardFound = false;
    private boolean bottomCardsShown = false;

    /**
     * bgColor is the reference colour (white) for every isColorMatch call, with tolerance 16, or
     * 22 in the second-row scans. A matching pixel is treated as card face.
     */
    private int bgColorA = 15131875,bgColor = 0xffffff;
    /**
     * Set from the accepted hand read. The dp branch samples the hand image at these points to
     * decide whether the hand is still on screen.
     */
    private int leftEdgeX = 0;
    private int rightEdgeX = 0;
    private int edgeY = 0;
    /**
     * Set when OCR text holds "王" or "E", when the bobs branch finds a king, or when a played-card
     * message holds one. While it is false, every out-card pass starts a king-detection thread.
     */
    private boolean kingFound = false;
    /**
     * Computed in onStartCommand from scaleFactor and widthScale, or forced to 43/47 once frames
     * are downscaled to 720 px. In the cp branch twice these values is the smallest accepted
     * contour; cardOffsetY is also the height of one OCR row.
     */
    private int cardOffsetX ;                   //单张牌剪切宽度
    private int cardOffsetY ;                   //单张牌剪切高度
    private ImageProcessor imageProcessor;

    /**
     * onCreate calls this directly with 0 right after OpenCVLoader.initDebug, so the first case
     * runs there. Any other status is passed to BaseLoaderCallback's own handling.
     */
    private BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case 0:Log.i(logTag, "成功加载");
                    break;
                default:
                    super.onManagerConnected(status);
                    Log.i(logTag, "加载失败");
                    break;
            }
        }
    };

    /**
     * At most one instance is registered in activeLoop. The loop runs while mThreadFlag is set and
     * it is still the registered loop, so clearing the flag or registering another loop ends it
     * after the current pass.
     */
    class CaptureLoop implements Runnable {//截屏识别循环
        public void run(){
            String capThreadName = Thread.currentThread().getName();
            while(mThreadFlag && activeLoop == this){
                try {
                    Thread.sleep(20);                //每帧间隔20ms
                    long startTime = System.currentTimeMillis();
                    Image i = null;
                    // A null reader, meaning the projection could not be created or onDestroy
                    // released it, ends the loop through the break below.
                    if (mImageReader != null ){
                        // Returns null when no new frame is ready; the pass then only logs its
                        // timing.
                        i = mImageReader.acquireLatestImage();
                        if( i != null ) {
                            //拿到图片并将其转成Bitmap
                            Image.Plane[] planes = i.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be wider than the image. For example, with screenHeight
                            // 1920, pixelStride 4 and rowStride 7744, the padding is 64 bytes, so
                            // the bitmap is 16 px wider and is cut back to 1920 on the next lines.
                            int rowPadding = rowStride - (pixelStride * screenHeight);

                            // The width is screenHeight and the height is screenWidth, matching
                            // the swapped sizes the reader was created with in onStartCommand.
                            // Both places must change together.
                            Bitmap bitmap1 = Bitmap.createBitmap(screenHeight + (rowPadding / pixelStride), screenWidth, Bitmap.Config.ARGB_8888);
                            bitmap1.copyPixelsFromBuffer(buffer);
                            Bitmap bitmap =  Bitmap.createBitmap(bitmap1, 0, 0, screenHeight, screenWidth);

                            // The image is closed as soon as its pixels are copied, because the
                            // reader holds at most two images and acquireLatestImage needs a free
                            // slot.
                            i.close();
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapWidth2 = bitmapWidth;
                            int bitmapHeight = bitmap.getHeight();
                            double scalex=720.0;
                            // For example, a 2340x1080 frame gives scale 1.5 and is scaled to
                            // 1560x720. The fixed 43/47 offsets and unit scale factors then apply
                            // until onStartCommand computes them again.
                            double scale = bitmapHeight/scalex;
                            if(scale>1){
                                //缩放到720高，按默认分辨率的参数处理
                                bitmapWidth2 = (int) (bitmapWidth/scale);
                                bitmapHeight = (int) (bitmapHeight/scale);
                                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth2, bitmapHeight, true);
                                cardOffsetX = 43 ;
                                cardOffsetY = 47 ;
                                heightScale = 1;
                                widthScale = 1;
                                scaleFactor = widthScale;
                            }
                            Bitmap bmps;
                            Bitmap bulllk;
                            // After MSG_SHOW_BOTTOM_CARDS, ownCardsReady is false while
                            // bottomCardsShown and firstCardFound are true. The loop therefore
                            // returns here, and the next accepted hand read goes straight to
                            // MSG_SET_SELF_CARD before the out-card branch starts.
                            if (!ownCardsReady) {
                                // The adjusted strip becomes srcBitmap for OCR, and its
                                // toHandImage version is the image whose contours are searched.
                                Bitmap bbmp0 = imageProcessor.crop(bitmap,1.4f,1.24f,0f);
                                bmps = colorMatcher.adjustImage(bbmp0,1f,15,3);
                                bulllk = imageProcessor.toHandImage(bmps);
                                detectCards(bmps, bulllk , "sp",1);
                            } else if (!bottomCardsShown) {
                                //底牌提示字符剪切
                                bmps = imageProcessor.crop(bitmap,bitmapHeight,9.0f,8.0f);
                                // Contours come from the prompt area, while srcBitmap is the
                                // processed hand image listdw. This lets the dp branch test the
                                // recorded hand edges against the current hand.
                                bulllk = imageProcessor.toContourImage(bmps);

                                //剪切牌
                                Bitmap bbmp0 = imageProcessor.crop(bitmap,1.4f,1.24f,0f);
                                Bitmap bbmp1 = colorMatcher.adjustImage(bbmp0,1f,15,3);
                                Bitmap listdw = imageProcessor.toHandImage(bbmp1);
                                detectCards(listdw, bulllk ,"dp",1);
                                listdw.recycle();
                                bbmp0.recycle();
                            } else {
                                frameLimit = 2;
                                bmps = imageProcessor.crop(bitmap,6.7f,2,8.0f);
                                /* 1：检测王炸 */
                                if(!kingFound){
                                    // The thread below uses this crop as both source and contour
                                    // image and recycles it itself. Because kingFound only flips
                                    // once a king is seen, each pass starts a new thread until
                                    // then.
                                    final Bitmap kingBitmap=imageProcessor.cropKingArea(bmps);   //王炸的识别区域
                                    new Thread(new Runnable() {
                                        public void run() {
                                            frameLimit = 8;
                                            detectCards(kingBitmap,kingBitmap,"bobs",1);
                                            kingBitmap.recycle();
                                        }
                                    }).start();

                                }

                                /* 2：出牌识别 */
                                bulllk = imageProcessor.toContourImage(bmps);
                                // The same crop serves as OCR source and, after toContourImage, as
                                // contour input; left and right played cards are told apart by
                                // centroid in detectCards.
                                detectCards(bmps,bulllk,"cp",2);

                                /* 3：游戏结束检测 */
                                if (imageProcessor.containsColor(bitmap,bgColor)) {
                                    noBottomFrames++;
                                    Log.e(logTag,"ENDNUM："+noBottomFrames);
                                    if (noBottomFrames < frameLimit)
                                        continue;
                                    Log.e(logTag,"监测底牌层消失");
                                    // With no cards left the round ends at once. Otherwise the
                                    // round ends only when neither the top-middle nor the
                                    // bottom-middle pixel of the adjusted strip matches bgColor.
                                    // reportGameOver sleeps 200 ms on this thread.
                                    if(cardsLeft==0){
                                        reportGameOver();
                                    }else{
                                        Bitmap bulllk8 = imageProcessor.crop(bitmap,1.405f,1.24f,bitmapWidth2);
                                        Bitmap bbmp8 = colorMatcher.adjustImage(bulllk8,1f,5,3);
                                        if (!colorMatcher.isColorMatch(bgColor,bbmp8.getPixel(bbmp8.getWidth()/2, 0), 16) &&
                                                !colorMatcher.isColorMatch(bgColor,bbmp8.getPixel(bbmp8.getWidth() / 2, bbmp8.getHeight() - 1), 16)) {
                                                ImageProcessor.saveBitmap(bbmp8,"0—结束，"+System.currentTimeMillis()+".jpg");
                                                reportGameOver();
                                        }
                                        bulllk8.recycle();
                                        bbmp8.recycle();
                                    }
                                } else {
                                    noBottomFrames = 0;
                                }
                            }
                            // All three branches assign bmps and bulllk, so these calls always
                            // have a bitmap to recycle.
                            bmps.recycle();
                            bulllk.recycle();
                            bitmap.recycle();
                        }
                        long endTime = System.currentTimeMillis();
                        Log.i(logTag, capThreadName + " run times: " + (endTime - startTime) + "ms");
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Any failure only drops the current frame; the loop goes on with the next
                    // pass.
                    e.printStackTrace();
                }
            }
            // Cleared only if this loop is still the registered one, so a later landscape change
            // can start a new loop, and a newer loop registered meanwhile is left alone.
            if (activeLoop == this) activeLoop = null;
            Log.i(logTag, capThreadName + " run: out");
        }
    };

    /**
     * Gets bmp for OCR and screen for colour tests. left, top, right and bottom are the hand
     * rectangle, where left is r.x+2 and right is r.x+r.width-11 as passed from detectCards.
     */
    private void readCardText(final Bitmap bmp, final Bitmap screen, int left, int right, int top, int bottom, final String pName) {
        try {
            int x1, x2, y1, y2;
            boolean findSealCards = false;
            x1 = left;
            x2 = right;
            y1 = top;
            y2 = bottom;
            // All four corners must fall on card face before OCR runs; otherwise the box is
            // narrowed.
            if (colorMatcher.isColorMatch(bgColor,screen.getPixel(x1, y1), 16) && colorMatcher.isColorMatch(bgColor,screen.getPixel(x2, y1), 16)
                    && colorMatcher.isColorMatch(bgColor,screen.getPixel(x1, y2), 16) && colorMatcher.isColorMatch(bgColor,screen.getPixel(x2, y2), 16)) {
                findSealCards = true;
            }else{
                findSealCards = false;
                //左右两边同时向内收缩，直到四个角都落在牌面颜色上
                int zq1= x1;
                int zq2 = x2;
                // Each step moves the left edge right and the right edge left by one pixel. For x1
                // 102 and x2 989, step five tests 107 and 984. The search stops when all four
                // corners match or the left edge reaches screenHeight/2.
                for (int x3 = zq1;x3 < screenHeight/2; x3++) {
                    if (colorMatcher.isColorMatch(bgColor,screen.getPixel(x3, y1), 16) && colorMatcher.isColorMatch(bgColor,screen.getPixel(zq2, y1), 16)
                           && colorMatcher.isColorMatch(bgColor, screen.getPixel(x3, y2), 16) && colorMatcher.isColorMatch(bgColor,screen.getPixel(zq2, y2), 16)) {
                        x1 = x3;
                        x2 = zq2;
                        findSealCards = true;
                        break;
                    }
                    zq2--;
                }
            }
            Log.e(logTag, x1+"，"+x2+"，"+findSealCards);
            if (findSealCards) {
                String text ="";
                if("赖子斗地主".equals(gameName))
                    text = ocrEngine.recognize(bmp, x1, x2, y1, y2, pName, 1, bgColor, cardOffsetX,210);
                else
                    text = ocrEngine.recognize(bmp, x1, x2, y1, y2, pName, 1, bgColor, cardOffsetX,ocrThreshold);
                // Only results of 13 to 16 characters count. Any other length is ignored and does
                // not count as the first read either.
                if (text.length() > 12 && text.length() < 17) {
                    if(text.indexOf("王")!=-1 || text.indexOf("E")!=-1){
                        kingFound = true;
                        Log.e(logTag,"找到王");
                    }
                        if (firstCardFound) {
                            // These points are sampled later by the dp branch to check that the
                            // hand is still shown.
                            leftEdgeX = x1;
                            rightEdgeX = x2;
                            edgeY = y1;
                            ownCardsReady = true;
                            Message message = Message.obtain();
                            message.what = MSG_SET_SELF_CARD;
                            message.obj = text;
                            messageHandler.sendMessage(message);
                        } else
                        firstCardFound = true;
                }
            }
        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.timestamp()+"：findseldcardError："+e);
            Log.e("抓取手牌","：："+"异常："+e);
        }
    }

    //按区域类型分析轮廓：sp手牌、dp底牌提示、bobs王炸、cp出牌
    private void detectCards(final Bitmap srcBitmap, Bitmap tmp,String pName,int thNum) {
        long startTime = System.currentTimeMillis();
        // Every size and centroid limit below is relative to the contour image tmp, not to
        // srcBitmap.
        final int width = tmp.getWidth(), height = tmp.getHeight();
        int cnt = 0;//当前轮廓序号
        Mat src2 = new Mat();//形态学处理结果
        Mat tmp1 = new Mat();//灰度图
        Mat src3 = new Mat();//原图
        List<MatOfPoint> contours = new ArrayList<>();//框定图上特征轮廓
        Utils.bitmapToMat(tmp,src3);
        // now to grayscale
        Imgproc.cvtColor(src3,tmp1, 6);
        Mat kerner=Imgproc.getStructuringElement(0,new Size(10,10), new Point(-1,-1));
        //定义定点，-1-1就代表中心, 次数1
        Imgproc.erode(tmp1,src2,kerner, new Point(-1,-1),1,1, new Scalar(1.0));
        Imgproc.dilate(tmp1,src2,new Mat(), new Point(-1,-1),1,1, new Scalar(1.0));
        //模糊
        Imgproc.GaussianBlur(tmp1,src2,new Size(9,9), 0, 0,4);
        // For played cards on devices whose brand is "vivo", src2 is overwritten with a median
        // blur before thresholding.
        if(pName.equals("cp") && deviceBrand.equals("vivo")){
            Imgproc.medianBlur(tmp1,src2,17);
        }
        // Fixed threshold 100 makes src2 binary, so findContours sees solid card shapes.
        Imgproc.threshold(src2, src2, 100, 255, 0);
        //we need only external contours, nothing inside cards
        Imgproc.findContours(src2, contours, new Mat(), 0,2);
        for (MatOfPoint contour : contours) {
            cnt++;
            Moments moments = Imgproc.moments((Mat) contour);
            // Contours of area 500 or less are skipped. The centroid is the first moments divided
            // by the area.
            if (moments.m00 > 500) {//求轮廓中心
                int centerX = (int) (moments.m10 / moments.m00);
                int centerY = (int) (moments.m01 / moments.m00);

                // Draws every contour onto src3 on each pass through the loop. guiBitmap is only
                // used for saved debug images and is recycled at the end of the iteration.
                Imgproc.drawContours(src3, contours, -1, new Scalar(0, 255, 0), 2);//画边框
                Bitmap guiBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Utils.matToBitmap(src3, guiBitmap);
                // cnt was raised at the top of the loop, so cnt-1 is the current contour.
                Rect r = Imgproc.boundingRect(contours.get(cnt - 1));
                /**
                 * 手牌区域检测
                 */
                if(pName.equals("sp") && (moments.m00>8000 && r.width>width/2)){
                    boolean specialflag=false;
                    boolean specialflag1=false;
                    boolean specialflag2=false;
                    if(r.height<=height && r.height>=(int)(height/1.15)){
                        specialflag = true;
                    }
                    if(r.width<=width && r.width>(int)(width/1.6)){//牌宽 小于等于 图宽，大于 图宽/1.6
                        specialflag1 = true;
                    }
                    if(centerX<(int)(width/1.8) && centerX>(int) (width/2.2)  && centerY<(int)(height/1.8) && centerY>(int) (height/2.2)){
                        specialflag2 = true;
                    }
                    Log.e(pName,specialflag+","+specialflag1+","+specialflag2);
                    if(specialflag && specialflag1 && specialflag2){
                        // The names are swapped: readCardText receives r.x+2 as its left edge and
                        // r.x+r.width-11 as its right edge. The bottom is the last row of tmp.
                        int left=r.x+r.width-11, right=r.x+2, top=r.y, bottom = height-1;
                        Log.e(pName, "宽：" + r.width + "，高：" + r.height + "，，左上角坐标（x=" + r.x + ",y=" + r.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width+ "," + height + ",：：" + moments.m00 + "—" + moments.m01+"—"+ moments.m10);
                        readCardText(srcBitmap, tmp, right, left, top, bottom,"sp");
                    }
                 }
                // 底牌区域内的提示字符分析
                if(pName.equals("dp")){
                    boolean booleanflag=false;
                    boolean booleanflag1=false;
                    boolean booleanflag2=false;
                    if(r.height<=height && r.height>=height/2){
                        booleanflag = true;
                    }
                    if(r.width<=width && r.width>width/12){
                        booleanflag1 = true;
                    }
                    if(centerX<(int)(width/1.55) && centerX>(int) (width/2.3)  && centerY<(int)(height/1.6) && centerY>(int) (height/3)){
                        booleanflag2 = true;
                    }
                    // If neither recorded hand edge is on card face, the else branch reports the
                    // end of the round. It does so for every contour of area over 500, whatever
                    // the three flags say.
                    if (colorMatcher.isColorMatch(bgColor,srcBitmap.getPixel(leftEdgeX, edgeY), 16) ||
                            colorMatcher.isColorMatch(bgColor,srcBitmap.getPixel(rightEdgeX, edgeY), 16)) {
                        if (booleanflag && booleanflag1 && booleanflag2) {
                            ImageProcessor.saveBitmap(guiBitmap,pName+"，L1:"+r.width+","+r.height+","+r.x+","+r.y+",.png");
                            Log.e(pName, "::::::::::宽：" + r.width + "，高：" + r.height + "，，左上角坐标（x=" + r.x + ",y=" + r.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width+ "," + height + ",：：" + moments.m00 + "—" + moments.m01+"—"+ moments.m10);

                                reportBottomCards();

                        }
                    }else{
                        reportGameOver();
                    }
                }
                /**
                 * 检测牌里的bobs王
                 */
                if (moments.m00 > 500 && pName.equals("bobs") ) {
                    Log.e("检测王炸", "……检测中");
                    ImageProcessor.saveBitmap( guiBitmap,pName+"，L:" + r.width + "," + r.height + "," + r.x + "," + r.y + "," + centerX + "," + centerY + "," + System.currentTimeMillis() + ".png");
                    boolean s6 = false;
                    boolean s7 = false;
                    if (r.height <= height && r.height >= (int)(35.0*widthScale)) {
                        s6 = true;
                    }
                    if (r.width <= width && r.width > (int)(80.0*heightScale)) {
                        s7 = true;
                    }
                    if (s6 && s7 && !kingFound) {
                        ImageProcessor.saveBitmap(guiBitmap, pName + "，BB:" + r.width + "," + r.height + "," + r.x + "," + r.y + "," + centerX + "," + centerY + "," + System.currentTimeMillis() + ".png");
                        String text ="";
                        // The side is chosen by the box's left edge against the middle of the
                        // crop. The handler strips this prefix and marks each "E" as a separate
                        // card.
                        if (r.x<width/2){
                            text = "left,"+"EE";
                        } else {
                            text = "right,"+"EE";
                        }
                            kingFound = true;
                            Log.e(logTag, "王炸");

                            Message message = Message.obtain();
                            message.what = MSG_SET_OUT_CARD;
                            message.obj = text;
                            messageHandler.sendMessage(message);
                            Log.e(pName, "有王炸，宽：" + r.width + "，高：" + r.height + "，，左上角坐标（x=" + r.x + ",y=" + r.y + "）；中心点（x=" + centerX + "，y=" + centerY + "），图片宽高：" + width + "," + height + ",：：" + moments.m00 + "—" + moments.m01 + "—" + moments.m10);

                    }
                }
                /**
                 * 出牌区域识别
                 */
                if ( pName.equals("cp") && (moments.m00 > 8000 && (r.width>=cardOffsetX*2 && r.height>=cardOffsetY*2)) ) {// 牌型过大或过小兼容检测
                    boolean s1 = false;
                    boolean s2 = false;
                    boolean s3 = false;
                    boolean s4 = false;
                    if (r.height <= height && r.height >= (int)(height/2.1)) {
                        s1 = true;
                    }
                    // s1 needs at least height/2.1 of height, and s2 needs a width between
                    // width/34 and width/2.
                    if (r.width <=  width/2  &&  r.width > width/34) {
                        s2 = true;
                    }
                    // s3 takes centroids left of width/2.1 and s4 those right of width/1.95. The
                    // ranges do not overlap, so a contour is read for one side at most.
                    if (centerX<(int) (width /2.1) && centerX>0  && centerY<(int) (height/1.4) && centerY>(height/4)) {
                        s3 = true;
                    }
                   if (centerX<(int) (width/1.01) && centerX>(int) (width /1.95)  && centerY<(int) (height/1.4) && centerY>(height/4)) {
                        s4 = true;
                   }
                    /**
                     * 识别左边的牌
                     */
                    if(s1 && s2 && s3){
                        // The right edge is trimmed by 11*scaleFactor, and the first OCR row is
                        // one card height tall from just under the top.
                        int right=r.x+r.width-(int)(11.0*scaleFactor), left=r.x+2, top=r.y+2, bottom = top+cardOffsetY;
                        // For a 400 px tall crop, a 320 px box gives 1.25, and with width 400 and
                        // cardOffsetX 43 the integer ratio is 9, so two rows are read. Boxes from
                        // 267 to 300 px tall fit neither case and are skipped.
                        if ((double)height/(double)r.height <1.33 &&  r.width/cardOffsetX >7){
                            review(srcBitmap,tmp, left, right, top, bottom, "left", 2, 0, 0, r.height);
                        }else if (r.height<=(int)(height/1.5)) {
                            int cardHeight = 0;
                            review(srcBitmap,tmp, left, right, top, bottom, "left", 1, 0, 0, cardHeight);

                        }
                    }
                    /**
                     * 识别右边的牌
                     */
                    if(s1 && s2 && s4){
                        int right=r.x+r.width-(int)(11.0*scaleFactor), left=r.x+2, top=r.y+2, bottom = top+cardOffsetY;
                        if ((double)height/(double)r.height <1.33 && r.width/cardOffsetX >7){
                            review(srcBitmap,tmp, left, right, top, bottom, "right", 2, 0, 0, r.height);
                        }else if (r.height<=(int)(height/1.5)) {
                            int cardHeight = 0;
                            review(srcBitmap,tmp, left, right, top, bottom, "right", 1, 0, 0, cardHeight);

                        }
                    }}
                guiBitmap.recycle();
            }

        }

    }

    /**
     * Reads one played-card group for side pName: first row always, second row when thNum is 2,
     * using oldcount as the box height. A result is posted only once it has been read twice in a
     * row. oldline and oldflag are not read.
     */
    private void  review(final Bitmap bmp, final Bitmap screen, int left, int right, int top, int bottom, String pName, int thNum, int oldline,int oldflag,int oldcount) {
        String sendMSG = "";// 第一排出牌
        boolean booleanflag =false;
        Bitmap bmpleft=null;
        int x1, x2, y1, y2;
        x1 = left;
        x2 = right;
        y1 = top;
        y2 = bottom;

        try {
            // Only the two top corners are tested here, unlike readCardText.
            if ( colorMatcher.isColorMatch(bgColor,screen.getPixel(x1, y1), 16) && colorMatcher.isColorMatch(bgColor,screen.getPixel(x2, y1), 16)){
                booleanflag = true;
            }else{
                // Scans column by column for the first card-face pixel and moves the top-left
                // corner there. The bottom becomes one card height below that row. If no pixel
                // matches, nothing is read.
                for (int a = x1; a < x2; a++) {  //找到第一个牌面颜色的点，矫正左上角
                    for (int b = y1; b < y2; b++) {
                        if (colorMatcher.isColorMatch(bgColor,screen.getPixel(a, b), 16)) {
                            x1 =a;
                            y1 = b;
                            y2 = cardOffsetY+b;
                            booleanflag = true;
                            break;
                        }
                    }
                    if(booleanflag){
                    break;
                    }
                }
            }

            if(booleanflag){
                sendMSG = ocrEngine.recognize(bmp, x1, x2, y1, y2, pName, 1, bgColor,  cardOffsetX, ocrThreshold);
                if (sendMSG.length() > 0) {
                    if(pName.equals("left")){
                        if(thNum==2 && pName.equals("left")){
                            // Example with y1 50, oldcount 200 and widthScale 1: the colour row is
                            // 234, and the second row spans 117 to 164.
                            int cardHeight = y1 + oldcount-16;//第二排的检测行
                            int secondTop = y1 +(int)(67*widthScale);//第二排起始位置
                            int leftdata=cardOffsetY+secondTop;
                            bmpleft = colorMatcher.adjustImage(bmp,1f,5,3);
                            int right1 = 0;//第二排右边界，未找到时为0
                            // right1 is set 3 px before the first non-face pixel on that row. If
                            // every pixel matches, it stays 0 and OCR gets 0 as its right bound.
                            for (int xx=x1 ; xx<x2; xx++) {
                                if(!colorMatcher.isColorMatch(bgColor, bmpleft.getPixel(xx, cardHeight),22)){
                                    right1 = xx-3;
                                    ImageProcessor.saveBitmap(bmpleft,"-L::"+System.currentTimeMillis()+"，"+x2+" || "+cardHeight+".png");
                                    break;
                                }
                            }

                            String leftData = ocrEngine.recognize(bmp, x1, right1, secondTop,leftdata, pName, 2,  bgColor,  cardOffsetX, ocrThreshold);
                            Log.e("第二排Left","left："+x1+"，right："+right1+"，top："+secondTop+"，bottom："+leftdata+"，cardH："+cardHeight+"，"+leftData);
                            if (leftData.length()>0) {
                                sendMSG = sendMSG + leftData;
                            }
                            bmpleft.recycle();
                            }
                        //同一结果连续识别两次才发送，且不重复发送
                        if(lastRecvLeft.equals(sendMSG)){
                            if(!lastSentLeft.equals(sendMSG)){
                                lastSentLeft =sendMSG;
                                Message message = Message.obtain();
                                message.what = MSG_SET_OUT_CARD;
                                message.obj = pName+","+sendMSG;
                                messageHandler.sendMessage(message);
                            }
                        }else {
                            lastRecvLeft = sendMSG;
                        }

                    }
                    // Mirrors the left-side logic with its own lastRecvRight/lastSentRight pair,
                    // so each side debounces on its own.
                    if(pName.equals("right")){
                        if(thNum==2 && pName.equals("right")){
                            Bitmap bmpRight = colorMatcher.adjustImage(bmp,1f,5,3);
                            int recy = y1 + oldcount-16;
                            int recflag = y1 +(int)(67*widthScale);
                            int rightData=cardOffsetY+recflag;
                            int right1 = 0;

                            for (int a = x1; a < x2; a++) {
                                if(!colorMatcher.isColorMatch(bgColor,bmpRight.getPixel(a, recy),22)){
                                    right1 = a-3;
                                    ImageProcessor.saveBitmap(bmpRight,"-R::"+System.currentTimeMillis()+"，"+x2+" || "+recy+".png");
                                    break;
                                }
                            }

                            String rightData1 = ocrEngine.recognize(bmp, x1, right1, recflag,rightData, pName, 2,  bgColor,  cardOffsetX, ocrThreshold);
                            Log.e("第二排Right","left："+x1+"，right："+right1+"，top："+recflag+"，bottom："+rightData+"，cardH："+recy+"，"+rightData1);
                            if (rightData1.length()>0) {
                                sendMSG = sendMSG + rightData1;
                            }
                            bmpRight.recycle();
                        }
                        if(lastRecvRight.equals(sendMSG)){
                            if(!lastSentRight.equals(sendMSG)){
                                lastSentRight =sendMSG;
                                Message message = Message.obtain();
                                message.what = MSG_SET_OUT_CARD;
                                message.obj = pName + "," +sendMSG;
                                messageHandler.sendMessage(message);
                            }
                        }else {
                            lastRecvRight = sendMSG;
                        }
                    }

                }
            }

        } catch (Exception e) {
            DebugLog.write("\n"+ DebugLog.timestamp()+"：findseldcardError："+e);
            Log.e("抓取出牌","：："+"异常："+e+"：："+x1+"，"+x2+"，"+y1+"，"+y2+"，");
        }
    }

    /**
     * Posts a bare message; the handler clears the hand state and sets bottomCardsShown.
     */
    private void reportBottomCards() {
        try {
            Message message = Message.obtain();
            message.what = MSG_SHOW_BOTTOM_CARDS;
            messageHandler.sendMessage(message);
        } catch (Exception e) {
            DebugLog.write("\n"+DebugLog.timestamp()+"：findBottomcardError："+e);
            Log.e("抓取底牌","：："+"异常："+e);
        }
    }



    /**
     * Set in onStartCommand from the screen size and forced to 1 by the capture loop's downscale.
     * It scales the right-edge trim in the cp branch.
     */
    private double scaleFactor = 1.0;
    /**
     * Height-to-width ratio rounded to three decimals. It is compared with 1.778 and logged.
     */
    private double aspectScale = 1.0;
    /**
     * Sleeps 200 ms on the calling capture or king thread before posting MSG_CLEAR_CARD.
     */
    private   void reportGameOver() {
        try {
            Thread.sleep(200);
        Log.e(logTag,"gameOver = ");
        Message message = Message.obtain();
        message.what = MSG_CLEAR_CARD;
        messageHandler.sendMessage(message);
        } catch (Exception e) {
            Log.e("结束","：："+"异常："+e);
        }
    }

    private String lastSelfText ="";
    private String lastLeftText ="";
    /**
     * Last side result sent and last result read, per side. review only sends when a read equals
     * the last read but differs from the last sent.
     */
    private String lastSentLeft ="";
    private String lastSentRight ="";
    private String lastRecvLeft ="";
    private String lastRecvRight ="";
    private boolean cardsDetected = false;
    /**
     * The loop currently allowed to run; volatile because onConfigurationChanged on the main
     * thread and the loop thread both read and write it.
     */
    private volatile CaptureLoop activeLoop = null;
    private Thread captureThread = null;
    /**
     * Clears hand state and the panels. Unlike MSG_CLEAR_CARD, it leaves kingFound, firstCardFound
     * and pushedText unchanged.
     */
    public void resetRound() {
        bottomCardsShown = false;
        ownCardsReady = false;
        ownCards = null;
        cardsLeft = totalCards;
        cardTracker.reset(gameType);
        selfCardPanel.refresh(true);
        leftCardPanel.clear();
        rightCardPanel.clear();
    }
    /**
     * Hides or shows the four overlays only; capture and recognition keep running.
     */
    public void pauseAll() {
        selfCardPanel.hide();
        leftCardPanel.hide();
        rightCardPanel.hide();
        cardTracker.hide();
    }
    public void resumeAll() {
        selfCardPanel.show();
        leftCardPanel.show();
        rightCardPanel.show();
        cardTracker.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The capture loop is created only here, so capture begins at the first switch to
        // landscape after onStartCommand.
        super.onConfigurationChanged(newConfig);
        // Landscape starts a new capture thread unless the previous loop is still alive, which then
        // goes on. Portrait ends the running loop after its current pass and resets the round.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            mThreadFlag = true;
            if (activeLoop == null) {
                activeLoop = new CaptureLoop();
                captureThread = new Thread(activeLoop , "ocr");
                captureThread.start();//横屏截图
            }
         } else {//竖屏
            mThreadFlag = false;
            resetRound();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialises OpenCV in-process and then runs the callback's success branch directly.
        OpenCVLoader.initDebug();//调用初始化函数，初始化openCV
        openCvLoaderCallback.onManagerConnected(0);
        ocrEngine = new OcrEngine("djljj");
        colorMatcher = new CardRecognizer();
        imageProcessor = new ImageProcessor();
        // Created in onCreate on the main thread, so all message handling and panel updates happen
        // there while the capture threads post.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_SELF_CARD: {//手牌的识别保存过程
                        String cardsText = (String) msg.obj;
                        String newCardText = "";
                        int arrayCount = cardsText.toCharArray().length;
                        char[] cc =   cardsText.toCharArray();
                        ArrayList<Integer> newStamp = new ArrayList<>();
                        // For 18 or 19 characters, an 'E' also consumes the next character. For
                        // example, an 'E' at index 5 adds one value and index 6 is skipped. Other
                        // lengths map one value per character.
                        if (arrayCount == 18 || arrayCount == 19) {
                            for(int e = 0;e< arrayCount;e++){
                                newStamp.add(colorMatcher.cardValue(cc[e]));
                                if(cc[e]=='E'){
                                    e++;
                                }
                            }
                        } else {
                            for (char c : cc){
                                newStamp.add(colorMatcher.cardValue(c));
                            }
                        }
                        // No values means nothing is marked and the panels are left as they are.
                        if (newStamp.size() == 0) {
                            return false;
                        }

                        // The first hand after a reset is stored and every value marked. A later
                        // hand is reduced by one match per held card, and the remainder is treated
                        // as bottom cards.
                        if (ownCards == null) {
                            ownCards = newStamp;
                            String mm ="";

                            for(int n : ownCards){
                                mm =mm+n+" ";
                                cardTracker.markCard(n);
                                cardsLeft --;
                            }
                            DebugLog.write("：getSelfCARD:::"+mm+", "+ownCards.size());
                            DebugLog.log(logTag, "手牌：" + mm+","+ownCards.size());

                        } else {
                            //去掉已有的手牌，剩下的为底牌
                            for (int i = 0; i < ownCards.size(); i++) {
                                int newstamp0 = ownCards.get(i);
                                for (int m = 0; m < newStamp.size(); m++) {
                                    // The int is compared with the unboxed Integer value, so equal
                                    // card values match.
                                    if (newstamp0 == newStamp.get(m)) {
                                        newStamp.remove(m);
                                        break;
                                    }
                                }

                            }

                            for(int s : newStamp){
                                newCardText =newCardText+s+" ";
                                cardsLeft--;
                                cardTracker.markCard(s);
                            }
                                DebugLog.log(logTag, "底牌" + newCardText);
                        }

                        selfCardPanel.refresh(true);
                        selfCardPanel.addCards(cardsText);
                        return false;
                    }
                    case MSG_SET_OUT_CARD: {
                        String cardsText = (String) msg.obj;
                        // The message is "side,cards"; only the part after the first comma counts
                        // as cards.
                        cardsText = cardsText.substring(cardsText.indexOf(",") + 1);//去掉位置前缀
                        pushedText = pushedText+cardsText;
                        char[] cc =   cardsText.toCharArray();
                        String tag = "";
                        ArrayList<Integer> newStamp = new ArrayList<>();
                        // Here every character counts as one card, with no 'E' pairing.
                        for (char c : cc){
                            newStamp.add(colorMatcher.cardValue(c));
                        }
                        for (int s : newStamp){
                            tag = tag+s+" ";
                            cardsLeft--;
                            cardTracker.markCard(s);
                        }
                        selfCardPanel.addCards(cardsText);
                        // The side is taken again from the original message text, before the
                        // prefix was stripped.
                        String pName = (String) msg.obj;
                        pName = pName.substring(0, pName.indexOf(","));
                        char[] cc1 =   cardsText.toCharArray();
                        String sign = "";
                        ArrayList<String> newStamp1 = new ArrayList<>();
                        for (char c : cc1){
                            newStamp1.add(colorMatcher.cardName(c));
                        }
                        for (String s : newStamp1){
                            sign = sign+s;
                        }
                        DebugLog.write("：出牌—"+tag+"，剩余："+cardsLeft);
                        if(pName.equals("right")){
                            rightCardPanel.showCards(sign,"right");
                        }

                        if(pName.equals("left")){
                            leftCardPanel.showCards(sign,"left");
                        }
                        if(cardsText.indexOf("王")!=-1 || cardsText.indexOf("E")!=-1){
                            kingFound = true;
                            Log.e(logTag,"找到王");
                        }
                        DebugLog.log(logTag, pName +"?出牌：" + sign+" ，剩余："+cardsLeft);
                        return false;
                    }
                    // Resets round state and then breaks to the shared tracker and panel reset
                    // below.
                    case MSG_CLEAR_CARD:
                        DebugLog.write("：牌结束啦， 出牌："+pushedText.length()+"，"+pushedText+"\n");
                        DebugLog.log(logTag,"牌结束啦:: "+pushedText.length()+"，"+pushedText);
                        ownCardsReady = false;
                        bottomCardsShown = false;
                        ownCards = null;
                        cardsLeft = totalCards;
                        pushedText ="";
                        kingFound = false;
                        firstCardFound = false;
                        break;
                    case MSG_SHOW_CARD_MSG:
                        DebugLog.log(logTag,"牌值扫描:: ");
                        return false;
                    case MSG_SHOW_BOTTOM_CARDS:
                        DebugLog.log(logTag,"获取底牌:: ");
                        // Clears the hand so that the next hand read is stored fresh, and sets
                        // bottomCardsShown so the out-card branch follows it.
                        ownCardsReady = false;
                        ownCards = null;
                        cardsLeft = totalCards;
                        pushedText ="";
                        kingFound = false;
                        firstCardFound = true;
                        bottomCardsShown = true;
                        break;
                    default:
                        return false;

                }
                // Reached only from the two cases that break; every other case returns before
                // this.
                cardTracker.reset(gameType);
                selfCardPanel.refresh(true);
                leftCardPanel.clear();
                rightCardPanel.clear();
                return false;
            }});


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop is told to stop before the reader, display and projection are released; it also
        // exits by itself once mImageReader is null.
        mThreadFlag = false;
        WorkerThreads.interruptAndJoin(captureThread);
        captureThread = null;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader =null;
        }
        if (vd != null) {
            vd.release();
            vd = null;
        }
        if (mp != null) {
            mp.stop();
            mp = null;
        }
        if (ocrEngine != null) {
            ocrEngine.release();
            ocrEngine = null;
        }

        // Queued messages are removed, so none reaches the destroyed panels later.
        cardTracker.destroy();
        selfCardPanel.destroy();
        leftCardPanel.destroy();
        rightCardPanel.destroy();
        messageHandler.removeCallbacksAndMessages(null);
        Log.e(logTag,"服务关闭");
    }

    /* Called each time the service is started (with startService()). 每次启动服务（使用startService（））时都会调用 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // The "exec" extra names the game; it selects the OCR threshold and is logged.
        if (intent != null) {
            intent.getExtras();
            gameName = intent.getStringExtra("exec");  //获取游戏名称
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Service.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);           //获取屏幕信息
        screenWidth = metrics.widthPixels;                                              //获取屏幕宽
        screenHeight = metrics.heightPixels;                                            //获取屏幕高
        screenDensity = metrics.densityDpi;                                             //获取屏幕密度
        // Example: 1080x1920 gives 1.7777…, rounded half-up to 1.778.
        double rawAspect = (double)screenHeight/(double)screenWidth;
        BigDecimal aspectScale2 = new BigDecimal(rawAspect);
        aspectScale2 = aspectScale2.setScale(3, BigDecimal.ROUND_HALF_UP);
        aspectScale = aspectScale2.doubleValue();
        heightScale = (double) screenHeight / baseHeight;
        widthScale = (double) screenWidth / baseWidth;
        // 1080x1920 gives equal ratios of 1.5 and 16:9, so scaleFactor is 1.5. 1080x2340 fails
        // that test and falls into the 1080–1439 band, which also gives 1.5. Widths under 720 that
        // are not 16:9 keep the default 1.0.
        if (widthScale==heightScale && aspectScale==1.778) {
            scaleFactor = widthScale;
        }else if (screenWidth<1080 && screenWidth>=720) {              //补偿比较极端的分辨率
            scaleFactor = 1;
        }else if (screenWidth<1440 && screenWidth>=1080){
            scaleFactor = 1.5;
        }else if (screenWidth<2160 && screenWidth>=1440){
            scaleFactor = 2;
        }else if (screenWidth>=2160){
            scaleFactor = 3;
        }
        // For 1080x1920, cardOffsetX is (int)64.5 = 64 and cardOffsetY is (int)70.5 = 70.
        cardOffsetX = (int)(43*scaleFactor);//单张牌剪切宽度
        cardOffsetY = (int)(47*widthScale);//牌高
        cardTracker = new CardTable(this);
        cardTracker.reset(gameType);
        cardTracker.show();
        selfCardPanel = new RoundController(this);
        selfCardPanel.show();
        leftCardPanel = new LeftPanel(this);
        leftCardPanel.show();
        rightCardPanel = new RightPanel(this);
        rightCardPanel.show();


        // The projection grant is read from the application object. If the manager or the
        // projection is null, no reader is created and the loop ends on its first pass.
        mpManager = ((MyApp) getApplication()).getProjectionManager();
        projectionResultCode = ((MyApp) getApplication()).getResultCode();
        projectionResultData =  ((MyApp) getApplication()).getResultData();
        // 获取实现屏幕截图的对象
        if(mpManager != null) {
            mp = mpManager.getMediaProjection(projectionResultCode, projectionResultData);
            if(mp != null) {
                // Width and height are swapped relative to the metrics, so frames are screenHeight
                // wide; maxImages is 2.
                mImageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);//RGBA四个颜色通道，每个通道占用八个bit
                // AUTO_MIRROR copies the default display's content into the reader's surface.
                vd = mp.createVirtualDisplay("ocr",screenHeight, screenWidth, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
            }
        }
        DebugLog.write("启动—"+gameName+"："+"类型—"+gameType+"获取的手机大小为—"+screenWidth+" , "+screenHeight+" , "+heightScale+" , "+widthScale+" , "+aspectScale);
        DebugLog.record("记牌器已启动","游戏名称："+gameName+"，"
                +gameType+"获取手机屏幕信息："+screenWidth+" , "+screenHeight+" , "+heightScale+" , "+widthScale+" , "+aspectScale+" , "+rawAspect+"分辨率测试,比值："+scaleFactor);
        ServiceLauncher.start(this,JjDdzService.class, this);//启动侦听
        AppReporter.report(gameName,this, MyApp.appConfig);
        // If the system restarts the service, the last intent is delivered again, so gameName and
        // the projection setup are rebuilt.
        return START_REDELIVER_INTENT;
    }


}
