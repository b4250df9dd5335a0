/*
 * Runs as a started service that mirrors the screen into an ImageReader, analyses each landscape
 * frame with OpenCV contours, and reads card faces through OcrEngine to keep a running tally of
 * seen cards. The capture thread moves through three phases chosen by roundStarted and
 * bottomCardsShown: it reads the player's own hand, then watches for the bottom-card layer, then
 * reads cards played by the left and right seats. Recognition code never updates the overlays
 * directly. It posts Message codes 10000 to 10004 to the Handler built in onCreate, whose callback
 * updates the SelfPanel, BottomHandView and side panels and resets round state. onStartCommand
 * must run before capture is useful, because it builds the panels, scale factors and virtual
 * display that the loop reads; with no imageReader the loop exits on its first pass.
 */
package com.ixtazo.mn.service.jj;

import android.app.Service;
import android.content.Context;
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
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.service.core.CardRecognizer;
import com.ixtazo.mn.service.core.ImageProcessor;
import com.ixtazo.mn.service.core.OcrEngine;
import com.ixtazo.mn.service.core.ServiceLauncher;
import com.ixtazo.mn.ui.BottomHandView;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.SelfPanel;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.banner.util.DeviceInfo;
import com.ixtazo.mn.util.WorkerThreads;
import com.ixtazo.mn.util.log.DebugLog;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class JjDdzService extends Service {

    ////画面更新的消息参数
    private String tag = "OcrService";
    private Intent resultData;//录屏所得数据
    /**
     * remainingCards starts at totalCards (54) and drops by one for every card value passed to
     * cardCounter; when it reaches 0 in the play phase the loop calls onGameOver. kingGoneCount
     * counts consecutive play frames in which backgroundColor is detected, and kingGoneLimit is
     * the count that must be reached before the end-of-round check runs.
     */
    private int resultCode, screenWidth, screenHeight, screenDpi, remainingCards = 54, totalCards = 54, threshold = 150, kingGoneCount = 0, kingGoneLimit = 0, gameType = 0;
    /**
     * deviceModel is read once, when the service is constructed, and is compared with "vivo" in
     * processFrame. playedSequence concatenates every played-card string in a round and is cleared
     * by messages 10002 and 10004.
     */
    private String deviceModel = DeviceInfo.getModel(),gameName,playedSequence = "";


    /////图像识别参数
    private MediaProjectionManager projectionManager = null;//：允许应用程序捕获屏幕内容的实例
    private MediaProjection mediaProjection = null;//：表示媒体投影的实例。代表一个音频/视频的捕获会话，一旦创建，可以用于捕获屏幕内容、录制等
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Volatile because the main thread writes it in onConfigurationChanged and onDestroy while the
     * capture thread reads it as its loop condition.
     */
    private volatile boolean capturing = false;
    private Thread captureThread = null;

    private OcrEngine ocrEngine = null;
    private ImageProcessor imageProcessor;

    /**
     * Null means no hand has been recorded for the current round; the first 10000 message stores
     * the hand here, and 10002, 10004 and stopRecognition set it back to null.
     */
    private ArrayList<Integer> selfCards = null;
    /**
     * Reference layout size; heightRatio and widthRatio express the real screen relative to it and
     * scale card sizes and thresholds.
     */
    private int baseWidth = 720, baseHeight = 1280;
    private double heightRatio = 0,widthRatio = 0;
    /**
     * roundStarted becomes true once findseldcard posts a hand, bottomCardsSeen marks that one
     * acceptable hand read has already happened, and bottomCardsShown, set by message 10004, moves
     * the capture loop into the play phase.
     */
    private boolean roundStarted = false,bottomCardsSeen = false,bottomCardsShown = false;
    /**
     * backgroundColor is the reference colour every isColorMatch probe compares against, mostly
     * with tolerance 0x10. leftX, rightX and rowY keep the edges and top row of the last accepted
     * hand strip; the bottom-card phase samples them to notice the hand disappearing.
     */
    private int highlightColor = 0xE6E4E3, backgroundColor = 0xFFFFFF,leftX = 0, rightX = 0, rowY = 0;
    private boolean leftSeen = false,rightSeen = false,kingFound = false;
    private double sizeScale = 1,secondaryScale = 1;
    /**
     * Expected size of one card face in pixels; the play phase only considers contours at least
     * twice these in both directions, and findPlayedCards uses cardHeight as the height of a card
     * row.
     */
    private int cardWidth = 0, cardHeight = 0;

    private CardRecognizer cardRecognizer;

    /////////浮窗参数 /////////
    private SelfPanel cardCounter;
    private RightPanel rightRecorder;
    private LeftPanel leftRecorder;
    private BottomHandView cardPanel;

    /**
     * Only logs whether OpenCV loaded; on failure it also hands the status to the base callback.
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {

        @Override
        public void onManagerConnected(int status) {
            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);
                Log.i(tag, "加载失败");
                return;
            }
            Log.i(tag, "成功加载");
        }
    };
    private Handler handler;

    /**
     * Throwing here means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Capture runs only in landscape. Entering landscape starts a capture thread unless the previous
     * one is still alive. Leaving it clears capturing, so the loop exits after its current pass, and
     * resets round state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (!capturing) {
                capturing = true;
                captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureTask(), "ocr");// 启动截屏线程
            }
        } else {
            capturing = false;
            stopRecognition();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // OpenCV is loaded synchronously, so the callback is invoked by hand with SUCCESS just to
        // log the result.
        OpenCVLoader.initDebug();
        openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);

        ocrEngine = new OcrEngine("djljj");
        cardRecognizer = new CardRecognizer();
        imageProcessor = new ImageProcessor();

        // The Handler is created in onCreate, so its callback runs on the main thread; capture and
        // king-check threads only post messages, and every overlay update happens here.
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg){
                switch(msg.what){
                    // msg.obj is the OCR string of the whole hand. For strings of 18 or 19
                    // characters, each 'E' also skips the character after it, so a 19-character
                    // string holding one "EE" pair yields 18 values; other lengths map one value
                    // per character.
                    case 10000: {//手牌、底牌刷新
                        String spCard = (String) msg.obj;
                        char[] selfCardArr = spCard.toCharArray();
                        int selfCardCount = selfCardArr.length;
                        ArrayList<Integer> selfCardInt = new ArrayList<>();
                        if(selfCardCount == 18 || selfCardCount==19){
                            for (int h = 0; h < selfCardCount; h++) {
                                int cardValue = cardRecognizer.toValue(selfCardArr[h]);
                                selfCardInt.add(cardValue);
                                if(selfCardArr[h]=='E'){
                                    h++;
                                }
                            }
                        }else{
                            for (char cardChar : selfCardArr) {
                                int cardValue = cardRecognizer.toValue(cardChar);
                                selfCardInt.add(cardValue);
                            }
                        }

                        // Nothing is counted or shown when the string held no characters.
                        if(selfCardInt.size()==0){
                            return false;
                        }

                        String shouPai = "";
                        // First hand of the round: every value is counted and the list is kept as
                        // selfCards.
                        if(selfCards == null){
                            selfCards = selfCardInt;
                            for (int hp : selfCardInt) {
                                shouPai += (hp+" ");
                                cardCounter.addCard(hp);
                                remainingCards--;
                            }
                            DebugLog.log("：getSelfCARD:::"+shouPai+", "+selfCardInt.size());
                            DebugLog.write(tag,"手牌："+shouPai+","+selfCardInt.size());
                        }else{

                            // Otherwise, for each card already held, one equal value is removed
                            // from the new read, leaving only the added cards to count. Example:
                            // held [3, 4, 5], new read [3, 4, 5, 9, 9, 14] leaves [9, 9, 14].
                            // selfCards itself is not extended with these cards.
                            for (int ex = 0; ex < selfCards.size(); ex++) {
                                int exiPai = selfCards.get(ex);
                                for (int pp = 0; pp < selfCardInt.size(); pp++) {
                                    if (exiPai == selfCardInt.get(pp)) {
                                        selfCardInt.remove(pp);
                                        break;
                                    }
                                }
                            }

                            for (int hp : selfCardInt) {
                                shouPai += (hp+" ");
                                cardCounter.addCard(hp);
                                remainingCards--;
                            }
                            DebugLog.write(tag,"底牌"+shouPai);
                        }
                        // The bottom panel is shown and receives the raw OCR string, not the
                        // mapped values.
                        cardPanel.setShown(true);
                        cardPanel.updateCards(spCard);
                        return false;
                    }
                    // msg.obj has the form "side,cards", where side is "left" or "right", as built
                    // by findPlayedCards and by the king check in processFrame.
                    case 10001: {//出牌更新
                        String cards = (String) msg.obj;
                        // Keeps only the text after the first comma. With no comma, indexOf
                        // returns -1 and the whole string is kept.
                        cards = cards.substring(cards.indexOf(",")+1);
                        playedSequence = playedSequence+cards;

                        // Each character is one card: it is mapped to a value for cardCounter and
                        // to a display name for the side panels.
                        char[] cardArray = cards.toCharArray();
                        ArrayList<Integer> cardValues = new ArrayList<>();
                        for (char card : cardArray) {
                            int cardValue = cardRecognizer.toValue(card);
                            cardValues.add(cardValue);
                        }

                        String cardStr = "";
                        for (int value : cardValues) {
                            cardStr += (value+" ");
                            cardCounter.addCard(value);
                            remainingCards--;
                        }
                        cardPanel.updateCards(cards);

                        String cp = (String) msg.obj;
                        String side = cp.substring(0,cp.indexOf(","));
                        String endCards = cards;
                        char[] dpCard= endCards.toCharArray();
                        ArrayList<String> dpList = new ArrayList<>();
                        for (char card : dpCard) {
                            String cardName = cardRecognizer.toName(card);
                            dpList.add(cardName);
                        }
                        String shouPai ="";

                        for (String s : dpList) {
                            shouPai += s ;
                        }
                        DebugLog.log("：出牌—" + cardStr + "，剩余：" + remainingCards);

                        // Only "left" and "right" are routed to a side panel; the tally above has
                        // already been updated either way.
                        if(side.equals("right")){
                            rightRecorder.addPlay(shouPai,"right");
                        }
                        if(side.equals("left")){
                            leftRecorder.addPlay(shouPai,"left");
                        }

                        // Seeing "王" or 'E' sets kingFound, which stops the capture loop from
                        // starting further king-check threads this round.
                        if(cards.indexOf("王")!= -1 || cards.indexOf("E")!= -1){
                            kingFound = true;
                            Log.e(tag,"找到王");
                        }

                        DebugLog.write(tag,side+"?出牌："+shouPai+" ，剩余："+remainingCards);
                        return false;
                    }

                    // End of round: clears hand, count, played sequence and flags so the loop
                    // returns to the hand phase. break, not return, falls through to the shared
                    // panel refresh below.
                    case 10002: {//牌结束了
                        DebugLog.log("：牌结束啦， 出牌："+playedSequence.length()+"，"+playedSequence+"\n");
                        DebugLog.write(tag,"牌结束啦:: " +playedSequence.length()+"，"+playedSequence);
                        roundStarted = bottomCardsShown = false;
                        selfCards = null;
                        remainingCards = totalCards;
                        playedSequence = "";
                        kingFound = false;
                        bottomCardsSeen = false;
                        break;
                    }
                    case 10003:
                        DebugLog.write(tag,"牌值扫描:: ");
                        return false;
                    // Bottom cards detected: clears the hand and count and sets both bottom flags.
                    // With roundStarted false the loop rereads the hand in the hand phase, and
                    // because bottomCardsSeen is already true the next acceptable read posts 10000
                    // at once, after which bottomCardsShown sends the loop straight to the play
                    // phase.
                    case 10004: {//获取底牌
                        DebugLog.write(tag,"获取底牌:: ");
                        roundStarted = false;
                        selfCards = null;
                        remainingCards = totalCards;
                        playedSequence = "";
                        kingFound = false;
                        bottomCardsShown = bottomCardsSeen = true;
                        break;
                    }
                    default:
                        return false;
                }
                // Shared tail, reached only by 10002 and 10004; every other case returns before
                // it.
                cardCounter.setGameType(gameType);
                cardPanel.setShown(true);
                leftRecorder.refresh();
                rightRecorder.refresh();

                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop flag is cleared and the capture thread passed to interruptAndJoin before the
        // reader, display and projection are released, because the loop reads imageReader on every
        // pass.
        capturing = false;
        WorkerThreads.interruptAndJoin(captureThread);
        captureThread = null;

        if(imageReader != null){
            imageReader.close();
            imageReader = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (ocrEngine != null) {
            ocrEngine.release();
            ocrEngine = null;
        }

        // Overlays are assumed to exist, i.e. onStartCommand ran before destruction.
        cardCounter.destroy();
        cardPanel.destroy();
        leftRecorder.destroy();
        rightRecorder.destroy();

        // Drops queued messages so the callback never runs against the overlays destroyed just
        // above.
        handler.removeCallbacksAndMessages(null);
        Log.e(tag, "服务关闭");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            intent.getExtras();
        }

        gameName = "斗地主";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Real metrics include system bars, so the sizes are the full physical screen in the
        // current orientation.
        display.getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDpi = displayMetrics.densityDpi;

        // Height/width ratio rounded to three decimals for the 16:9 test below. Example: 1080x1920
        // gives 1.7777…, rounded to 1.778.
        double dichv = (double) screenHeight / (double) screenWidth;
        BigDecimal big = new BigDecimal(dichv);
        double deReal = big.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        // Example: 1080x1920 gives heightRatio 1920/1280 = 1.5 and widthRatio 1080/720 = 1.5, so
        // the 16:9 branch sets sizeScale to 1.5.
        heightRatio = (double)screenHeight / (double)baseHeight;
        widthRatio = (double)screenWidth / (double)baseWidth;
        if( widthRatio == heightRatio && deReal == (double) 1.778){
            sizeScale = heightRatio;
        }else{
            // Any other shape takes a bucket from screen width. Example: 1080x2340 has ratio
            // 2.167, fails the test above, and falls into the 1080–1439 bucket, so sizeScale is
            // 1.5. Widths below 720 keep the current sizeScale, initially 1.
            if(screenWidth < 1080 && screenWidth >= 720){
                sizeScale=1;
            }else if(screenWidth < 1440 && screenWidth >= 1080){
                sizeScale=1.5;
            }else if(screenWidth < 2160 && screenWidth >= 1440){
                sizeScale=2;
            }else if(screenWidth >= 2160 ){
                sizeScale=3;
            }
        }

        // Example at sizeScale 1.5 and widthRatio 1.5: cardWidth = (int) 64.5 = 64 and cardHeight
        // = (int) 70.5 = 70. The capture loop replaces both with 43 and 47 when it downscales
        // frames.
        cardWidth = (int) (43 * sizeScale);
        cardHeight = (int) (47 * widthRatio);

        cardCounter = new SelfPanel(this);
        cardCounter.setGameType(gameType);
        cardCounter.start();

        cardPanel = new BottomHandView(this);
        cardPanel.resume();

        leftRecorder = new LeftPanel(this);
        leftRecorder.resume();

        rightRecorder = new RightPanel(this);
        rightRecorder.resume();


        // The projection grant is held by MyApp. If the manager or projection is null, no reader
        // or virtual display is created, and the capture loop breaks at once.
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        resultData = ((MyApp) getApplication()).getResultData();
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);// 创建媒体投影对象
            if (mediaProjection != null) {
                // Width and height are passed swapped so the buffer is landscape-shaped, matching
                // frames read while capture runs only in landscape. Two images may be held at a
                // time, so each acquired image must be closed.
                imageReader = ImageReader.newInstance(screenHeight,screenWidth,PixelFormat.RGBA_8888,2);
                //创建一个它被用来直接将屏幕内容传送到应用程序的虚拟显示
                //创建的虚拟显示将被捕获在指定imageReader的图像关联表面。我们可以抓取这些刷新，但是
                //工作通常不会在主(UI)的线程上执行。
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr",screenHeight,screenWidth,screenDpi,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,imageReader.getSurface(),null,null);
            }
        }
        DebugLog.log("启动—" + gameName+"：类型—"+gameType+"获取的手机大小为—" + screenWidth+" , "+screenHeight+" , "+heightRatio+" , "+widthRatio+" , "+deReal);
        DebugLog.report("记牌器已启动","游戏名称："+gameName+"，"+gameType+"获取手机屏幕信息："+ screenWidth+" , "+screenHeight+" , "+heightRatio+" , "+widthRatio+" , "+deReal+" , "+dichv+"分辨率测试,比值："+sizeScale);
        ServiceLauncher.launch(this, JjDdzService.class, this);
        AppReporter.start(gameName,this, MyApp.reportData);
        return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY, startId);
    }

    /**
     * 截屏线程
     */
    class CaptureTask implements Runnable {
        @Override
        public void run() {
            String threadName = Thread.currentThread().getName();
            // Each pass sleeps 20 ms, and acquireLatestImage skips older queued frames, so only
            // the newest screen state is analysed.
            while (capturing) {
                try {
                    Thread.sleep(20);
                    long capStartTime = System.currentTimeMillis();
                    if (imageReader != null) {

                        Image image = imageReader.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows in the buffer can be longer than the pixel data. The bitmap is
                            // widened by the padding in pixels so copyPixelsFromBuffer fits, then
                            // cropped back. Example: 2340 px wide, pixelStride 4, rowStride 9408
                            // gives rowPadding 48, i.e. 12 extra columns.
                            int rowPadding = rowStride - pixelStride * screenHeight;
                            Bitmap bitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            Bitmap capture = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);
                            // Closing the image right after copying frees its slot in the
                            // two-image reader for the next acquire.
                            image.close();
                            int w = capture.getWidth();
                            int h = capture.getHeight();
                            Log.i(tag, "screenWidth = " + screenWidth + "; screenHeight = " + screenHeight + "bmp w = " + w + "; h = " + h);

                            // Frames taller than 720 px are scaled to 720 high, and card sizes and
                            // ratios are reset to the 720x1280 base values. Example: 2340x1080 has
                            // scale 1.5 and becomes 1560x720. These fields stay overwritten for
                            // the rest of the service's life.
                            double scale = (double) h / (double) 720;
                            if (scale > 1) {
                                h = (int) ((double) h / scale);
                                w = (int) ((double) w / scale);
                                capture = Bitmap.createScaledBitmap(capture, w, h, true);
                                cardWidth = 43;
                                cardHeight = 47;
                                widthRatio = heightRatio = sizeScale = 1;
                            }

                            Bitmap frame;
                            Bitmap mask;
                            // Phase choice: hand not yet read, then bottom-card layer not yet
                            // seen, then play tracking.
                            if (!roundStarted) {
                                Bitmap enhanced = imageProcessor.enhance(capture, 1.4f, 1.24f, 0);
                                frame = cardRecognizer.preprocess(enhanced, 1, 15 , 3);
                                mask = imageProcessor.prepareMask(frame);

                                processFrame(frame, mask, "sp", 1);

                            } else if (!bottomCardsShown) {
                                frame = imageProcessor.enhance(capture, h, 9, 8);
                                mask = imageProcessor.toMask(frame);

                                Bitmap enhanced = imageProcessor.enhance(capture, 1.4f, 1.24f, 0);
                                Bitmap processed = cardRecognizer.preprocess(enhanced, 1, 15 , 3);
                                Bitmap bp = imageProcessor.prepareMask(processed);

                                processFrame(bp, mask, "dp", 1);
                                enhanced.recycle();
                                bp.recycle();
                            } else {
                                // Play phase. kingGoneLimit is reset to 3 each frame; a running
                                // king-check thread raises it to 8.
                                frame = imageProcessor.enhance(capture, 6.7f, 2, 8);
                                kingGoneLimit = 3;
                                if (!kingFound) {
                                    Bitmap king = imageProcessor.extractKing(frame);
                                    final Bitmap kingBit = king;
                                    // While no king has been seen, the extracted king image is
                                    // checked on a separate thread. That thread recycles kingBit
                                    // itself, so it is not in the recycle list below.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            kingGoneLimit = 8;
                                            processFrame(kingBit, kingBit, "bobs", 1);
                                            kingBit.recycle();
                                        }
                                    }).start();
                                }
                                mask = imageProcessor.toMask(frame);
                                // All 54 cards accounted for means the round is over.
                                if (remainingCards == 0) {
                                    onGameOver();
                                } else {
                                    processFrame(frame, mask, "cp", 2);

                                    // A frame without backgroundColor resets the counter.
                                    // Otherwise the end-of-round check only runs once
                                    // backgroundColor has persisted for kingGoneLimit consecutive
                                    // frames; until then continue goes straight to the next pass.
                                    if (!imageProcessor.hasBackgroundColor(capture, backgroundColor)) {
                                        kingGoneCount = 0;
                                    } else {
                                        kingGoneCount++;
                                        Log.e(tag, "ENDNUM：" + kingGoneCount);
                                        if (kingGoneCount < kingGoneLimit) {
                                            continue;
                                        }
                                        Log.e(tag, "监测底牌层消失");

                                        Bitmap in = imageProcessor.enhance(capture, 1.405f, 1.24f, capture.getWidth());
                                        Bitmap inprocess = cardRecognizer.preprocess(in, 1, 5, 3);

                                        // The round ends only if both the top-middle and
                                        // bottom-middle pixels of the reprocessed frame differ
                                        // from backgroundColor by more than the 0x10 tolerance.
                                        if (!cardRecognizer.isColorMatch(backgroundColor, inprocess.getPixel(inprocess.getWidth() / 2, 0), 0x10) && !cardRecognizer.isColorMatch(backgroundColor, inprocess.getPixel(inprocess.getWidth() / 2, inprocess.getHeight() - 1), 0x10)) {
                                            imageProcessor.saveDebugImage(inprocess, "0—结束，" + System.currentTimeMillis() + ".jpg");
                                            onGameOver();
                                        }
                                        in.recycle();
                                        inprocess.recycle();
                                    }
                                }
                            }

                            frame.recycle();
                            mask.recycle();
                            capture.recycle();
                        }
                        // 计算帧截取耗时
                        Log.i(tag, threadName + " run times: " + (System.currentTimeMillis() - capStartTime) + "ms");
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i(tag, threadName + " run: out");
        }
    }

    /**
     * 在此处理截图帧
     */
    private void processFrame(Bitmap bmp, Bitmap bitmap, String cp, int cpn) {
        // bmp is the image probed for colours and passed to OCR, while bitmap is the image
        // contours are found in. cp selects the mode: "sp" hand, "dp" bottom cards, "bobs" king
        // check, "cp" played cards.
        long startTime = System.currentTimeMillis();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Mat srcMat = new Mat();
        Mat grayMat = new Mat();
        Mat result = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);
        Imgproc.cvtColor(srcMat, grayMat, 6);
        // 形态学处理
        Imgproc.erode(grayMat, result, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(10, 10), new Point(-1, -1)),
                new Point(-1, -1), 1, 1, new Scalar(1));
        Imgproc.dilate(grayMat, result, new Mat(), new Point(-1, -1), 1, 1, new Scalar(1));
        // 高斯模糊
        Imgproc.GaussianBlur(grayMat, result, new Size(9, 9), 0, 0, Core.BORDER_DEFAULT);

        if(cp.equals("cp") && deviceModel.equals("vivo")){
            Imgproc.medianBlur(grayMat, result, 17);
        }

        //二值化处理
        Imgproc.threshold(result, result, 100, 255, Imgproc.THRESH_BINARY);

        // 查找轮廓
        // 分析每一个轮廓
        int num = 0;
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();

        // RETR_EXTERNAL keeps only outermost contours, so the shapes nested inside a card strip do
        // not appear as separate candidates.
        Imgproc.findContours(result, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            num++;
            Moments moments = Imgproc.moments(contour);
            // m00 is the contour area; contours of 500 px² or less are skipped. mx and my are the
            // centroid from the first moments.
            if (moments.m00 > 500) {
                int mx = (int) (moments.m10 / moments.m00);
                int my = (int) (moments.m01 / moments.m00);
                // All contours are drawn in green onto srcMat and copied into bmpWithCp, which is
                // used only for debug images saved below.
                Imgproc.drawContours(srcMat, contours, -1, new Scalar(0, 255, 0), 2);
                Bitmap bmpWithCp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Utils.matToBitmap(srcMat, bmpWithCp);
                // num was incremented before this point, so num - 1 is the index of the current
                // contour.
                Rect rect = Imgproc.boundingRect(contours.get(num - 1));

                // Hand strip: large, spanning most of the frame and centred. Example w=1560: the
                // width must exceed 1155 and the centroid x must lie between 709 and 866.
                if(cp.equals("sp") && (moments.m00 > 8000 && rect.width > w/2)){
                    boolean isHeight = rect.height <= h && rect.height >= (int)(h/1.15);
                    boolean isWidth = rect.width <= w && rect.width > (int)(w/1.35);
                    boolean isC = mx < (int)(w/1.8) && mx > (int)(w/2.2) && my < (int)(h/1.8) &&  my > (int)(h/2.2);
                    if(isHeight && isWidth && isC){
                        // The region is inset 11 px on the right and 2 px on the left, runs from
                        // the strip's top to the last row, and is probed and read by findseldcard.
                        int rightPoint = rect.width+rect.x-11;
                        int leftPoint = rect.x+2;

                        int topPoint =  rect.y;
                        int bottomPoint = h-1;
                        Log.e(cp, "宽：" + rect.width + "，高：" + rect.height + "，，左上角坐标（x=" + rect.x + ",y=" + rect.y
                                + "）；中心点（x=" + mx + "，y=" + my + "），图片宽高：" + w + "," + h + ",：："+moments.m00+"—"+moments.m01+"—"+moments.m10);
                        findseldcard(bmp,bitmap,leftPoint, rightPoint,topPoint,bottomPoint,"sp");
                    }
                }

                if (cp.equals("dp") && moments.m00 > 5000) {
                    boolean isHeight = rect.height <= h && rect.height >= (int)(h/2);
                    boolean isWidth = rect.width <= w && rect.width > (int)(w/12);
                    boolean isC = mx < (int)(w/1.55) && mx > (int)(w/2.3) && my < (int)(h/1.6) &&  my > (int)(h/3);
                    // Before any shape test, both ends of the last hand row are sampled. If
                    // neither matches backgroundColor the hand strip is gone and the round is
                    // ended; otherwise a tall, centred contour posts 10004.
                    if(!cardRecognizer.isColorMatch(backgroundColor,bmp.getPixel(leftX, rowY),0x10) && !cardRecognizer.isColorMatch(backgroundColor,bmp.getPixel(rightX, rowY),0x10)){
                        onGameOver();
                    }else if(isHeight && isWidth && isC){
                        imageProcessor.saveDebugImage(bmpWithCp,cp+"，L1:"+rect.width+","+rect.height+","+rect.x+","+rect.y+",.png");
                        Log.e(cp, "::::::::::宽：" + rect.width + "，高：" + rect.height + "，，左上角坐标（x=" + rect.x + ",y=" + rect.y
                                + "）；中心点（x=" + mx + "，y=" + my + "），图片宽高：" + w + "," + h + ",：："+moments.m00+"—"+moments.m01+"—"+moments.m10);
                        sendBottomCardsMessage();
                    }
                }

                if (moments.m00 > 500 && cp.equals("bobs")) {
                    Log.e("检测王炸","……检测中");
                    imageProcessor.saveDebugImage(bmpWithCp,cp+"，L:"+rect.width+","+rect.height+","+rect.x+","+rect.y+","+mx+","+my+","+System.currentTimeMillis()+".png");
                    // Thresholds scale with the ratios, which are 1 after downscaling, giving at
                    // least 35 px high and more than 80 px wide. A match left of centre is
                    // credited to the left seat, otherwise the right, and it is posted as the play
                    // "side,EE".
                    boolean isHeight = rect.height <= h && rect.height >= (int)(35 * widthRatio);
                    boolean isWidth = rect.width <= w && rect.width > (int)(80 * heightRatio);
                    if(isHeight && isWidth && !kingFound){
                        imageProcessor.saveDebugImage(bmpWithCp,cp+"，BB:"+rect.width+","+rect.height+","+rect.x+","+rect.y+","+mx+","+my+","+System.currentTimeMillis()+".png");
                        String xiaowang = "";
                        if(rect.x<(w/2)){
                            xiaowang = "left";
                        }else{
                            xiaowang = "right";
                        }
                        kingFound = true;
                        Log.e(tag,"王炸");
                        xiaowang = xiaowang+",EE";
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj = xiaowang;
                        handler.sendMessage(msg);
                        Log.e(cp, "有王炸，宽：" + rect.width + "，高：" + rect.height + "，，左上角坐标（x=" + rect.x + ",y=" + rect.y
                                + "）；中心点（x=" + mx + "，y=" + my + "），图片宽高：" + w + "," + h + ",：："+moments.m00+"—"+moments.m01+"—"+moments.m10);
                    }
                }

                // Played cards: the contour must be at least two card widths and two card heights.
                // Example w=1560, h=720: height at least 342, width 46–780, centroid y between 180
                // and 514; left seat needs x below 742, right seat x between 800 and 1544.
                if(cp.equals("cp") &&(moments.m00 > 8000 && (rect.width >= cardWidth * 2 && rect.height >= cardHeight * 2))){

                    boolean isHeight = rect.height <= h && rect.height >= (int)(h/2.1);
                    boolean isWidth = rect.width <= w/2 && rect.width > w/34;
                    boolean isL = mx < (int)(w/2.1) && mx > 0 &&  my < (int)(h/1.4) && my > (int)(h/4);
                    boolean isR = mx < (int)(w/1.01) && mx > (int)(w/1.95) &&  my < (int)(h/1.4) && my > (int)(h/4);

                    if (isHeight && isWidth && isL) {
                        // The right edge is inset 11 px scaled by sizeScale, the left and top by 2
                        // px, and the region is one card height tall.
                        int rPX = rect.width + rect.x - (int)(11* sizeScale);
                        int lPX = rect.x + 2;

                        int topPoint =  rect.y + 2;
                        int bottomPoint = topPoint+cardHeight;
                        // Two rows are read when the contour is taller than about 75% of the frame
                        // and more than 7 card widths wide (integer division). Example: 720/600 =
                        // 1.2 and 344/43 = 8 qualify, and rect.height is passed on. Otherwise a
                        // single row is read only if the height is at most h/1.5 (480 at h=720).
                        if(((double) h/rect.height)<1.33 && (rect.width/cardWidth)>7) {
                            findPlayedCards(bmp, bitmap, lPX, rPX, topPoint, bottomPoint, "left",2,0,0,rect.height);
                        }else if(rect.height<=(int)(h/1.5)){
                            findPlayedCards(bmp, bitmap, lPX, rPX, topPoint, bottomPoint, "left",1,0,0,0);
                        }
                    }
                    if(isHeight && isWidth && isR){

                        int rPX = rect.width + rect.x - (int)(11* sizeScale);
                        int lPX = rect.x + 2;

                        int topPoint =  rect.y + 2;
                        int bottomPoint = topPoint+cardHeight;
                        if(((double) h/rect.height)<1.33 && (rect.width/cardWidth)>7) {
                            findPlayedCards(bmp, bitmap, lPX, rPX, topPoint, bottomPoint, "right",2,0,0,rect.height);
                        }else if(rect.height<=(int)(h/1.5)){
                            findPlayedCards(bmp, bitmap, lPX, rPX, topPoint, bottomPoint, "right",1,0,0,0);

                        }
                    }
                }
                bmpWithCp.recycle();
            }
        }

        // Native Mats are released by hand; the Java wrappers alone would not promptly free their
        // OpenCV memory.
        for (MatOfPoint contour : contours) {
            contour.release();
        }
        hierarchy.release();
        result.release();
        grayMat.release();
        srcMat.release();

        long entime = System.currentTimeMillis();
        Log.i(tag, "OPENCV——enf run times: " + (entime - startTime) + "ms");
    }

    /**
     * 识别自己的手牌，连续两次识别成功后发送手牌
     */
    private void findseldcard(Bitmap bmp, Bitmap sm,  int lPX, int rPX, int startPX, int endPX, String side) {
        try{
            // All four corners of the region must match backgroundColor. If not, the left and
            // right edges move inward together one pixel at a time until all four match, with x
            // stopping before screenHeight / 2.
            boolean isColor = cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(lPX, startPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(rPX, startPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(lPX, endPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(rPX, endPX),0x10);

            if (!isColor) {
                for (int x = lPX, y = rPX; x < screenHeight / 2; x++, y--) {
                    isColor = cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(x, startPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(y, startPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(x, endPX),0x10) &&  cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(y, endPX),0x10);
                    if (isColor) {
                        lPX = x;
                        rPX = y;
                        break;
                    }
                }
            }
            if (isColor) {
                String cardString = ocrEngine.recognize(bmp, lPX, rPX,  startPX, endPX, side,1, backgroundColor,cardWidth,threshold);
                // Only reads of 17 to 20 characters count as a full hand.
                if (cardString.length() > 16 && cardString.length()<21) {
                    if (cardString.indexOf("王")!= -1 || cardString.indexOf("E")!= -1){
                        kingFound = true;
                        Log.e(tag,"找到王");
                    }

                    // Two acceptable reads are needed: the first only sets bottomCardsSeen; the
                    // second stores the strip edges for the bottom-card phase, sets roundStarted
                    // and posts the hand. The two strings are not compared with each other.
                    if (bottomCardsSeen){
                        leftX = lPX;
                        rightX = rPX;
                        rowY = startPX;
                        roundStarted = true;
                        Message msg = Message.obtain();
                        msg.what = 10000;
                        msg.obj = cardString;
                        handler.sendMessage(msg);
                    } else{

                        bottomCardsSeen = true;
                    }
                }

            }
        }catch(Exception e){
            DebugLog.log("\n"+DebugLog.currentLocation()+"：findseldcardError："+e);
            Log.e("抓取手牌","：："+"异常："+e);
        }
    }

    /**
     * 识别左右两家打出的牌，同一结果连续出现两次才发送
     */
    private void findPlayedCards(Bitmap bmp, Bitmap sm,  int lPX, int rPX, int startPX, int endPX, String side,int cn,int leftPX,int rightPX,int cardHeight) {
        try{
            // Only the top two corners are checked. If either misses, columns are scanned left to
            // right and each column top to bottom for the first background pixel, which becomes
            // the new top-left, with the bottom set one field cardHeight lower.
            boolean isColor = cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(lPX, startPX),0x10) && cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(rPX, startPX),0x10);
            if (!isColor) {
                for (int x = lPX; x < rPX; x++) {
                    for (int y = startPX; y < endPX; y++) {
                        isColor = cardRecognizer.isColorMatch(backgroundColor,sm.getPixel(x, y),0x10);
                        if (isColor) {
                            endPX = this.cardHeight + y;
                            startPX = y;
                            break;
                        }
                    }
                    if (isColor) {
                        lPX = x;
                        break;
                    }
                }
            }

            if (!isColor) {
                return;
            }

            String cardString = ocrEngine.recognize(bmp, lPX, rPX,  startPX, endPX, side,1, backgroundColor,cardWidth,threshold);
            // An empty read posts nothing and leaves the pending strings as they are.
            if (cardString.length() <= 0) {
                return;
            }
            if(side.equals("left")){
                // 出牌较多时识别第二排
                if (cn == 2 && side.equals("left")) {
                    // Here cardHeight is the parameter (the contour height for two-row plays), not
                    // the field. The row 16 px above the contour's bottom is scanned for the first
                    // non-background pixel (tolerance 0x16) to find the second row's right edge,
                    // minus 3; with no such pixel rowRight stays 0. The second row starts 67 px,
                    // scaled by widthRatio, below the first.
                    int lineY = startPX + cardHeight - 16;
                    int top = startPX + (int) (widthRatio * 67);
                    int bottom = top + this.cardHeight;
                    Bitmap secondRow = cardRecognizer.preprocess(bmp, 1, 5, 3);
                    int rowRight = 0;
                    for (int x = lPX; x < rPX; x++) {
                        if (!cardRecognizer.isColorMatch(backgroundColor, secondRow.getPixel(x, lineY), 0x16)) {
                            rowRight = x - 3;
                            imageProcessor.saveDebugImage(secondRow, "-L::" + System.currentTimeMillis() + "，" + rPX + " || " + lineY + ".png");
                            break;
                        }
                    }
                    String rowString = ocrEngine.recognize(bmp, lPX, rowRight, top, bottom, side, 2, backgroundColor, cardWidth, threshold);
                    Log.e("第二排Left", "left：" + lPX + "，right：" + rowRight + "，top：" + top + "，bottom：" + bottom + "，cardH：" + lineY + "，" + rowString);
                    if (rowString.length() > 0) {
                        cardString = cardString + rowString;
                    }
                    secondRow.recycle();
                }
                // Debounce: a string is posted only when it is read twice in a row and differs
                // from the last one posted for this seat, so a play left on the table is counted
                // once. Example: reads "33", "33", "33" post once, on the second read.
                if (pendingLeftPlay.equals(cardString)){
                    if(!lastLeftPlay.equals(cardString)){
                        lastLeftPlay = cardString;
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj =side+","+cardString;
                        handler.sendMessage(msg);
                    }
                }else{
                    pendingLeftPlay = cardString;
                }
            }else if (side.equals("right")){
                // 出牌较多时识别第二排
                if (cn == 2 && side.equals("right")) {
                    Bitmap secondRow = cardRecognizer.preprocess(bmp, 1, 5, 3);
                    int lineY = startPX + cardHeight - 16;
                    int top = startPX + (int) (widthRatio * 67);
                    int bottom = top + this.cardHeight;
                    int rowRight = 0;
                    for (int x = lPX; x < rPX; x++) {
                        if (!cardRecognizer.isColorMatch(backgroundColor, secondRow.getPixel(x, lineY), 0x16)) {
                            rowRight = x - 3;
                            imageProcessor.saveDebugImage(secondRow, "-R::" + System.currentTimeMillis() + "，" + rPX + " || " + lineY + ".png");
                            break;
                        }
                    }
                    String rowString = ocrEngine.recognize(bmp, lPX, rowRight, top, bottom, side, 2, backgroundColor, cardWidth, threshold);
                    Log.e("第二排Right", "left：" + lPX + "，right1：" + rPX + "，right2：" + rowRight + "，top：" + top + "，bottom：" + bottom + "，cardH：" + lineY + "，" + rowString);
                    if (rowString.length() > 0) {
                        cardString = cardString + rowString;
                    }
                    secondRow.recycle();
                }
                // Same debounce as the left seat, with its own pending and last strings.
                if (pendingRightPlay.equals(cardString)){
                    if(!lastRightPlay.equals(cardString)){
                        lastRightPlay = cardString;
                        Message msg = Message.obtain();
                        msg.what = 10001;
                        msg.obj =side+","+cardString;
                        handler.sendMessage(msg);
                    }
                }else{
                    pendingRightPlay = cardString;
                }
            }
        }catch(Exception e){
            DebugLog.log("\n"+DebugLog.currentLocation()+"：findseldcardError："+e);
            Log.e("抓取出牌","：："+"异常："+e+"：："+lPX+"，"+rPX+"，"+startPX+"，"+endPX+"，");
        }
    }

    /**
     * Posts 10004 with no payload; the handler only resets state and switches phase.
     */
    private void sendBottomCardsMessage() {
        Message msg = Message.obtain();
        msg.what = 10004;
        handler.sendMessage(msg);
    }

    private void onGameOver() {
        try{
            // Sleeps 200 ms on the calling capture thread, then clears all six debounce strings so
            // a play repeated in the next round is not taken for one already posted, then posts
            // 10002.
            Thread.sleep(200);
            Log.e(tag, "gameOver = " );
            lastRightPlay = pendingLeftPlay = pendingRightPlay = lastLeftPlay = lastDpPlay = lastSpPlay = "";
            Message msg = Message.obtain();
            msg.what = 10002;
            handler.sendMessage(msg);
        }catch(Exception e){
            Log.e("结束","：："+"异常："+e);
        }

    }

    /**
     * Called from onConfigurationChanged on the main thread when leaving landscape. It resets the
     * hand, phase flags and count directly, while playedSequence, kingFound and bottomCardsSeen
     * are left as they are.
     */
    public void stopRecognition(){//计牌器结束
        bottomCardsShown = roundStarted = false;
        selfCards = null;
        remainingCards = totalCards;
        cardCounter.setGameType(gameType);
        cardPanel.setShown(true);
        leftRecorder.refresh();
        rightRecorder.refresh();
    }

    /**
     * Pauses all four overlays; resumeRecording restarts them, using start for cardCounter as
     * onStartCommand does.
     */
    public void pauseRecording(){
        cardPanel.pause();
        leftRecorder.pause();
        rightRecorder.pause();
        cardCounter.pause();

    }

    public void resumeRecording(){
        cardPanel.resume();
        leftRecorder.resume();
        rightRecorder.resume();
        cardCounter.start();
    }

    /**
     * Each string starts empty and onGameOver resets all six to "". The pending and last strings
     * for each seat drive the debounce in findPlayedCards.
     */
    private String lastSpPlay = "",lastDpPlay = "",lastLeftPlay = "",lastRightPlay = "",pendingLeftPlay = "",pendingRightPlay = "";
    private boolean dpSeen = false;

}
