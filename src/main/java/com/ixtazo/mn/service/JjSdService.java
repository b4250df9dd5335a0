/*
 * Runs a foreground service that mirrors the screen into an ImageReader through MediaProjection. A
 * worker thread reads the frames with pixel-colour tests and Tesseract OCR, and sends the results
 * as Messages to a Handler made in onCreate. The handler updates the card table, the round
 * controller and the two side panels. onStartCommand must run before a worker starts, because it
 * computes the screen geometry and creates the UI objects that both the worker and the handler
 * use. Each frame goes through three phases, set by selfCardsRead and roundStarted: read the hand,
 * wait for play to start, then track the cards the two other seats play until a reset.
 */
package com.ixtazo.mn.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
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

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.config.AppPaths;
import com.ixtazo.mn.service.ocr.CardRecognizer;
import com.ixtazo.mn.ui.CardTable;
import com.ixtazo.mn.ui.LeftPanel;
import com.ixtazo.mn.ui.RightPanel;
import com.ixtazo.mn.ui.RoundController;
import com.ixtazo.banner.util.AppReporter;
import com.ixtazo.mn.util.log.DebugLog;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import com.ixtazo.mn.util.WorkerThreads;

public class JjSdService extends Service {

    //字符识别
    private TessBaseAPI tessApi = null;
    /**
     * Folder handed to TessBaseAPI.init in onCreate. It is copied from AppPaths.tessDataDir.
     */
    private String tessDataPath;

    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private ImageReader imageReader = null;
    private VirtualDisplay virtualDisplay = null;
    /**
     * Guarded by this. onConfigurationChanged sets it, onDestroy clears it, and the worker polls
     * it through keepRunning at the top of every loop.
     */
    private boolean ocrRunning = false;
    /**
     * The current worker thread, or null. keepRunning clears it when the worker exits, so the next
     * change to landscape starts a fresh OcrWorker instead of reusing the dead thread.
     */
    private Thread ocrThread = null;

    private int resultCode;
    private Intent projectionIntent;

    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    /**
     * Counts down once for each card value removed from cardTable. Every reset restores it to
     * totalCards. The worker tests game over only while it is below 20.
     */
    private int cardsLeft = 42;
    private int totalCards = 42;
    private int gameMode = 1;

    private CardTable cardTable;
    private LeftPanel leftPlayerPanel;
    private RightPanel rightPlayerPanel;
    private RoundController roundController;
    private CardRecognizer cardRecognizer;
    /**
     * Played card characters appended by message 10001. Message 10002 logs the string and then
     * empties it. resetRound does not empty it.
     */
    private String playedCards = "";                //缓存当前已经出的牌

    /**
     * First hand read of the round, as card values. A second read is compared against this list,
     * and whatever is left over is treated as extra cards.
     */
    private ArrayList<Integer> selfCards = null;    //自己手牌

    private String gameName;
    private int refWidth = 720;       //参考分辨率的宽度
    private int refHeight = 1280;     //参考分辨率的高度
    private int lineSpacing = 18;
    private int recognizeThreshold = 100;
    /**
     * When false, the worker spends each frame in findSelfCards. checkLeftCards clears it again
     * after play starts, so the hand is read a second time.
     */
    private boolean selfCardsRead = false;          //是否已经识别过手牌
    /**
     * Set by the worker when detectPlayStart reports play has started. Both resets clear it on the
     * main thread, which sends the worker back to the hand-reading phase.
     */
    private boolean roundStarted = false;           //出牌标识
    private int leftCardCount = 0, rightCardCount = 0;
    /**
     * Results of the last row reads. recognizeLeftCards and recognizeRightCards set them, and
     * message 10002 sets both back to true.
     */
    private boolean leftReadOk = true, rightReadOk = true;
    /**
     * Created in onCreate with no Looper argument, so it belongs to the looper of the thread
     * running onCreate. The worker posts codes 10000 to 10003 to it.
     */
    private Handler messageHandler;                 //消息通道，识别结果实时更新界面
    /**
     * Card-face colour 0xE6E4E3. colorMatches compares it against screen pixels with a tolerance
     * of 16 or 22 at every probe point.
     */
    private int backgroundColor = 230 << 16 | 228 << 8 | 227;       //牌面背景颜色

    private int selfCardLeft = 0;                  //手牌截图区域左边界
    private int selfCardRight = 0;                 //手牌截图区域右边界
    private int selfCardTop = 0;                   //手牌截图区域上边界
    private int selfCardBottom = 0;                //手牌截图区域下边界

    private int leftPlayTop = 0;                    //判断出牌状态的参考坐标
    private int leftPlayBottom = 0;                 //判断出牌状态的参考坐标
    private int cardStep = 0;                       //牌间的步长
    private int overTop = 0;                        //判断牌局结束的参考坐标
    private int overBottom = 0;                     //判断牌局结束的参考坐标
    private int midY = 0;                           //判断牌局结束的参考坐标
    private int overLeft = 0;                       //判断牌局结束的参考坐标
    private int overRight = 0;                      //判断牌局结束的参考坐标
    private int overLower = 0;                      //判断牌局结束的参考坐标
    private int kingTop = 0;                        //王炸特效检测点
    private int kingLeft = 0;                       //王炸特效检测点
    private int kingLowTop = 0;                     //王炸特效检测点
    private int kingLowLeft = 0;                    //王炸特效检测点

    /**
     * detectKing runs only while this is false. The handler sets it false after reading a hand
     * with no 'E' or '王'. Resets, detectKing and a played 'E' or '王' set it back to true.
     */
    private boolean kingFound=false;//是否找到王

    /**
     * Strength passed to prepareForOcr for the side-seat rows. It defaults to 150 and drops to 90
     * for one named game in onStartCommand. Hand reads use a fixed 100.
     */
    private int ocrQuality = 150;                    //OCR权重


    private int lineHeight = 20;          //截图行高
    /**
     * Multiplies the pixel offsets that are given for a 720-wide reference layout. onStartCommand
     * sets it, and it keeps its last value when the width falls outside every band.
     */
    private double scaleFactor = 1;     //缩放系数
    private double scaleRatio = 1;         //分辨率比值

    private int leftAnchorX = 0;           //左家出牌基点坐标
    private int rightAnchorX = 0;          //右家出牌基点坐标
    private int rightSideX = 0;            //右家第二排左坐标
    /**
     * Vertical positions of the played-card rows, each found by dividing screenWidth. With
     * screenWidth 1080: rowTop 172, rowTop3 240, rowTop2 272, rowLow 469.
     */
    private int rowTop = 0, rowTop2 = 0, rowTop3 = 0, rowLow = 0;//出牌各排的Y坐标
    /**
     * Width of one played card, used as a scan step and as a minimum run length. The height scales
     * by ratio3 instead, so it stays exact for any width.
     */
    private int cardWidth = 0, cardHeight = 0;        //整牌的宽度、高度
    private int playBoxWidth = 0;         //游戏出牌的容器宽度
    private boolean finished = false;     //线程结束标识

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 横屏时启动识别线程，其他方向时停止识别并重置牌局
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A worker starts on a change to landscape unless one is still running. Leaving
        // landscape clears ocrRunning, so the worker ends after its current frame.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            synchronized (this) {
                ocrRunning = true;
                ocrThread = WorkerThreads.startUnlessAlive(ocrThread, new OcrWorker(), "ocr");
            }
        } else {
            synchronized (this) {
                ocrRunning = false;
            }
            resetRound();
        }
    }

    /**
     * Synchronized so the check and the clearing of ocrThread happen together with the writes in
     * onConfigurationChanged and onDestroy. It returns false once ocrRunning is cleared, which
     * ends the worker loop.
     */
    private synchronized boolean keepRunning() {
        if (!ocrRunning)
            ocrThread = null;
        return ocrRunning;
    }

    /**
     * Puts the round back to the hand-reading phase and restores cardTable for gameMode. It relies
     * on cardTable and the panels made in onStartCommand. Unlike message 10002, it leaves
     * playedCards and the read flags as they are.
     */
    public void resetRound() {
        roundStarted = false;
        selfCardsRead = false;
        selfCards = null;
        kingFound=true;
        cardsLeft = totalCards;

        cardTable.reset(gameMode);
        roundController.refresh(true);
        leftPlayerPanel.clear();
        rightPlayerPanel.clear();
    }

    /**
     * Only hides the four overlays. The worker and the capture keep running, and resumeOcr shows
     * the same overlays again.
     */
    public void pauseOcr() {
        roundController.hide();
        leftPlayerPanel.hide();
        rightPlayerPanel.hide();
        cardTable.hide();
    }

    public void resumeOcr() {
        roundController.show();
        leftPlayerPanel.show();
        rightPlayerPanel.show();
        cardTable.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made before the handler, because the handler maps every OCR character through
        // cardRecognizer.
        cardRecognizer = new CardRecognizer();

        // Message codes: 10000 carries hand text, 10001 carries "seat,cards", 10002 ends the round
        // and 10003 is only logged. All UI changes happen here, on the handler's thread.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000://识别到手牌
                        String result = (String) msg.obj;
                        // Each character of the OCR text becomes one card value through cardValue.
                        char[] selfCH = result.toCharArray();
                        int cardCount = selfCH.length;
                        ArrayList<Integer> selfCardArray = new ArrayList<>();//只是用来存放最新一轮的，对比后删除出现的，剩下的保存起来
                        // At lengths 18 and 19, the character after each 'E' is skipped. For
                        // example, "3EE4" gives the values for '3', 'E' and '4', so the second E
                        // is dropped.
                        if (cardCount == 18 || cardCount == 19) {
                            for (int i = 0; i < cardCount; i++) {
                                int cardNum = cardRecognizer.cardValue(selfCH[i]);
                                selfCardArray.add(cardNum);
                                if (selfCH[i] == 'E')
                                    i++;
                            }
                        } else {
                            for (char c : selfCH) {
                                int cardNum = cardRecognizer.cardValue(c);
                                selfCardArray.add(cardNum);
                            }
                        }
                        // An empty list changes nothing, including kingFound, and the round
                        // controller is not refreshed.
                        if (selfCardArray.size() != 0) {//手牌的识别结果可能为空
                            String tips = "";
                            // First read of the round. Every value is taken off cardTable and
                            // cardsLeft drops by the hand size; a 15-card hand takes 42 down to
                            // 27.
                            if (selfCards == null) {//首次识别，记为手牌
                                selfCards = selfCardArray;
                                for (int i : selfCardArray) {
                                    tips += i + " ";
                                    cardTable.removeCard(i);
                                    cardsLeft--;
                                }
                                DebugLog.write("：getSelfCARD:::" + tips + ", " + selfCardArray.size());
                                tips = "手牌：" + tips + "," + selfCardArray.size();
                            } else {//再次识别，去掉已有的手牌
                                // Cancels matches one for one: each old value removes at most one
                                // equal new value. Old [3,3,5] against new [3,5,5,7] leaves [5,7],
                                // and those are counted as extra cards.
                                for (int i = 0; i < selfCards.size(); i++) {
                                    int old = selfCards.get(i);
                                    for (int j = 0; j < selfCardArray.size(); j++) {
                                        int neo = selfCardArray.get(j);
                                        if (old == neo) {
                                            selfCardArray.remove(j);
                                            break;
                                        }
                                    }
                                }
                                //剩下的全部是底牌
                                for (int i : selfCardArray) {
                                    // The leftover cards are the extra cards, so they are removed
                                    // from the table and also lower cardsLeft.
                                    tips += i + " ";
                                    cardTable.removeCard(i);
                                    cardsLeft--;
                                }
                                tips = "底牌" + tips;
                            }
                            DebugLog.print("gogogoSdService", tips);
                            // Arms detectKing for the rest of the round unless the hand holds a
                            // joker. Resets set kingFound to true, so joker detection stays off
                            // until a hand has been read.
                            kingFound = result.indexOf("王") == -1 && result.indexOf("E") == -1;
                            roundController.refresh(true);
                            roundController.addCards(result);
                        }
                        break;

                    case 10001://左家或右家出牌，格式为 "位置,牌"
                        String cardsStr = (String) msg.obj;
                        // Drops the seat prefix up to the first comma; "left,AB" becomes "AB". The
                        // whole remainder is treated as card characters.
                        cardsStr = cardsStr.substring(cardsStr.indexOf(",") + 1);
                        playedCards += cardsStr;

                        // Card values come from the same characters as cardName below, so the
                        // table and the panel show the same cards.
                        char[] cardsCH = cardsStr.toCharArray();
                        ArrayList<Integer> cardArray = new ArrayList<>();
                        for (char c : cardsCH) {
                            int cardNum = cardRecognizer.cardValue(c);
                            cardArray.add(cardNum);
                        }
                        String tips = "";
                        for (int i : cardArray) {
                            tips += i + " ";
                            cardTable.removeCard(i);
                            cardsLeft--;
                        }
                        // Passes the raw characters, not the values, just as case 10000 passes the
                        // raw hand text.
                        roundController.addCards(cardsStr);

                        // Reads the seat prefix again from msg.obj, because cardsStr has already
                        // had it removed. Only "left" and "right" reach a panel, so detectKing's
                        // "self" updates only the table.
                        String place = (String) msg.obj;
                        place = place.substring(0, place.indexOf(","));
                        char[] allCH = cardsStr.toCharArray();
                        ArrayList<String> cards = new ArrayList<>();
                        for (char c : allCH) {
                            String cardNum = cardRecognizer.cardName(c);
                            cards.add(cardNum);
                        }

                        String str = "";
                        for (String i : cards) {
                            str = str + i;
                        }
                        DebugLog.write("：出牌—" + tips + "，剩余：" + cardsLeft);
                        // Seeing 'E' or '王' in a play stops detectKing for the rest of the round,
                        // so the same effect is not counted twice.
                        if (cardsStr.indexOf("王") != -1 || cardsStr.indexOf("E") != -1){
                            kingFound=true;
                            Log.e("gogogoSdService","找到王");
                        }
                        if (place.equals("left"))
                            leftPlayerPanel.showCards(str, "left");
                        if (place.equals("right"))
                            rightPlayerPanel.showCards(str, "right");
                        break;

                    case 10002://牌局结束，重置
                        DebugLog.write("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
                        DebugLog.print("gogogoSdService", "牌结束啦:: " + playedCards.length() + "，" + playedCards);
                        // Full reset after game over or a voided round. It also restores the read
                        // flags and playedCards, which resetRound does not touch.
                        selfCardsRead = roundStarted = false;
                        leftReadOk = rightReadOk = true;
                        selfCards = null;
                        cardsLeft = totalCards;
                        playedCards = "";
                        kingFound=true;

                        cardTable.reset(gameMode);
                        roundController.refresh(true);
                        leftPlayerPanel.clear();
                        rightPlayerPanel.clear();
                        break;
                    // Only logs; this handler changes no state for code 10003.
                    case 10003:
                        DebugLog.print("gogogoSdService", "牌值扫描:: ");
                        break;
                }
                // Returning false means the handler's own handleMessage also receives the message.
                return false;
            }
        });

        // 初始化字符识别
        tessDataPath = AppPaths.tessDataDir;
        // One engine is created for each service. Only the worker uses it, and onDestroy ends it
        // after the worker has been joined.
        tessApi = new TessBaseAPI();
        // Loads the traineddata named "djljj" from tessDataPath. Every later setImage and
        // getUTF8Text call depends on this having succeeded.
        tessApi.init(tessDataPath, "djljj");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The worker is stopped and awaited before the reader and the engine are released.
        Thread worker;
        // Clears ocrRunning and takes the thread reference under the same lock keepRunning uses,
        // so the worker sees the stop on its next check.
        synchronized (this) {
            ocrRunning = false;
            worker = ocrThread;
        }
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (imageReader != null) {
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
        if (tessApi != null) {
            tessApi.end();
            tessApi = null;
        }
        // Released last, after the worker has ended, so no handler message or frame is using these
        // overlays.
        cardTable.release();
        roundController.release();
        leftPlayerPanel.release();
        rightPlayerPanel.release();
        Log.e("gogogoSdService", "服务关闭");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The returned Bundle is not used; only the "exec" extra is read below.
            intent.getExtras();
            // gameName stays null after a restart with no intent.
            gameName = intent.getStringExtra("exec");
        }

        // Real metrics include the system bars. Later code treats screenWidth as frame height and
        // screenHeight as frame width, which matches metrics taken in portrait.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;

        // Rounded to three places so a 16:9 screen compares equal to 1.778. 1920/1080 gives
        // 1.7777…, which rounds to 1.778.
        double ratio = screenHeight / (double) screenWidth;
        BigDecimal bd1 = new BigDecimal(ratio);
        bd1 = bd1.setScale(3, BigDecimal.ROUND_HALF_UP);
        double ratio1 = bd1.doubleValue();

        //按分辨率确定缩放系数，不在16:9等比缩放范围内时按宽度分档
        double ratio2 = screenHeight / (double) refHeight;
        double ratio3 = screenWidth / (double) refWidth;
        // An exact scale of the 720x1280 reference takes that scale. 1080x1920 gives ratio2 =
        // ratio3 = 1.5, so scaleFactor is 1.5. A 1080x2340 screen has ratio2 1.828, so it falls
        // through to the width bands.
        if (ratio3 == ratio2 && ratio1 == 1.778) {
            scaleFactor = ratio3;
        } else {
            // Bands by width: 720–1079 gives 1, 1080–1439 gives 1.5, 1440–2159 gives 2, and 2160
            // or more gives 3. A width under 720 keeps the previous scaleFactor.
            if (screenWidth < 1080 && screenWidth >= 720) {
                scaleFactor = 1;
            } else if (screenWidth < 1440 && screenWidth >= 1080) {
                scaleFactor = 1.5;
            } else if (screenWidth < 2160 && screenWidth >= 1440) {
                scaleFactor = 2;
            } else if (screenWidth >= 2160) {
                scaleFactor = 3;
            }
        }

        // Seat anchors in frame x. With scaleFactor 1.5 on a 1920-wide frame: leftAnchorX = 277,
        // and rightAnchorX = 1920 − 277 − 58 = 1585.
        leftAnchorX = (int) (185 * scaleFactor);
        rightAnchorX = screenHeight - leftAnchorX - (int) (39 * scaleFactor);

        // Each value is cast to int after the division, so the fraction is cut off. 1080/6.25 =
        // 172.8 becomes 172.
        rowTop = (int) (screenWidth / 6.25);
        rowTop3 = (int) (screenWidth / 4.5);
        rowTop2 = (int) (screenWidth / 3.97);
        rowLow = (int) (screenWidth / 2.302);

        // With scaleFactor 1.5 and ratio3 1.5: cardWidth = (int) 64.5 = 64, and cardHeight = (int)
        // 67.5 = 67.
        cardWidth = (int) (43 * scaleFactor);
        cardHeight = (int) (45 * ratio3);

        // Start of the right seat's second row. 1920 − 277 − (int) 598.5 gives 1045, and
        // countCards scans rightward from there.
        rightSideX = screenHeight - leftAnchorX - (int) (399 * scaleFactor);

        // Placeholder left edge. findSelfCards replaces it with the measured edge before
        // checkLeftCards uses it.
        selfCardLeft = 32;

        // Only this exact game name lowers OCR strength; a null gameName keeps 150.
        if ("闪电斗地主".equals(gameName)) {
            ocrQuality = 90;
        }
        // The hand strip on 1080 is rows 773 to 867, and the play-start band on 1920 is 750 to
        // 810.
        selfCardTop = (int) (screenWidth / 1.396);
        selfCardBottom = (int) (screenWidth / 1.245);
        leftPlayTop = (int) (screenHeight / 2.56);
        leftPlayBottom = (int) (screenHeight / 2.37);
        // Integer division: 1080/80 gives 13. It is passed to detectPlayStart as the spacing
        // between probes.
        cardStep = screenWidth / 80;
        playBoxWidth = (int) (screenWidth / 2.335);

        // Window centred on midY, 85 reference pixels each way. On 1920 with scale 1.5: 832 to
        // 1087, with overLeft and overRight 931 and overLower 950.
        overTop = (int) (screenHeight / 2 - 85 * scaleFactor);
        overBottom = (int) (screenHeight / 2 + 85 * scaleFactor);
        midY = screenHeight / 2;
        overLeft = (int) (screenWidth / 1.16);
        overRight = (int) (screenWidth / 1.16);
        overLower = (int) (screenWidth / 1.136);


        // The UI objects are made here, not in onCreate. The handler, resetRound and onDestroy all
        // assume this method has run.
        cardTable = new CardTable(JjSdService.this);
        cardTable.reset(gameMode);
        cardTable.show();
        roundController = new RoundController(JjSdService.this);
        leftPlayerPanel = new LeftPanel(JjSdService.this);
        rightPlayerPanel = new RightPanel(JjSdService.this);

        //截图部分，需要使用MyApp初始化的截图权限
        projectionManager = ((MyApp) getApplication()).getProjectionManager();
        resultCode = ((MyApp) getApplication()).getResultCode();
        projectionIntent = ((MyApp) getApplication()).getResultData();
        // Capture starts only if MyApp still holds the projection grant. Without it imageReader
        // stays null, and the worker exits on its first frame.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
            if (mediaProjection != null) {
                //横屏截图，宽高互换
                imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 2);//需要手动关闭
                // The display is created landscape-sized (screenHeight x screenWidth) and feeds
                // the reader's surface. The reader keeps at most two images, so each one must be
                // closed.
                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        }

        // Two probe points for the effect check in detectKing. On 1080x1920 they are (864,255) and
        // (1005,166).
        kingTop = (int) (screenWidth / 4.23);
        kingLowTop = (int) (screenWidth / 6.5);
        kingLeft = (int) (screenHeight / 2.22);
        kingLowLeft = (int) (screenHeight / 1.91);

        // Passes the game name, this service and MyApp.adId to AppReporter.report on every start
        // command.
        String adID = MyApp.adId;
        AppReporter.report(gameName, JjSdService.this, adID);
        String startInfo = "启动—" + gameName + "：类型—" + gameMode;
        String sizeInfo = "获取的手机大小为—" + screenWidth + " , " + screenHeight + " , " + ratio2 + " , " + ratio3 + " , " + ratio1;
        DebugLog.write(startInfo + sizeInfo);
        DebugLog.record("记牌器已启动", "游戏名称：" + gameName + "，" + gameMode);
        DebugLog.record("获取手机屏幕信息", screenWidth + " , " + screenHeight + " , " + ratio2 + " , " + ratio3 + " , " + ratio1 + " , " + ratio + "分辨率测试,比值：" + scaleFactor);
        DebugLog.record("参数", "左家出牌" + leftAnchorX + "，右家出牌" + rightAnchorX + "，第一排top坐标" + rowTop + "，第二排top坐标" + rowTop2 + "，出牌宽" + cardWidth + "，出牌高" + cardHeight + "，右家第二排左坐标" + rowTop2 + "，检测出牌标识第一排" + rowTop2 + "，检测出牌标识第二排" + rowTop2);

        // Notification whose tap target is built from an Intent for this same service class.
        Intent nfIntent = new Intent(JjSdService.this, JjSdService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(JjSdService.this, 0, nfIntent, 0);

        Notification noti = new Notification.Builder(JjSdService.this)
                .setContentTitle("大家乐助手")
                .setContentText("正在运行中")
                .setSmallIcon(R.drawable.icon_app)
                .setContentIntent(pendingIntent).build();
        // Runs the service in the foreground under the fixed id 123456, with the notification
        // above.
        startForeground(123456, noti);
        int res = super.onStartCommand(intent, Service.START_FLAG_REDELIVERY, startId);
        // Asks the system to restart the service with the last intent redelivered if it is killed.
        return START_REDELIVER_INTENT;

    }

    /**
     * Frame loop run on the worker thread. Its fields hold the per-seat state used to debounce
     * reads between frames, and they are lost whenever a new worker is made.
     */
    class OcrWorker implements Runnable {

        /**
         * Not read anywhere in this class.
         */
        private boolean leftDone = false, rightDone = false;
        /**
         * Run lengths of rows 1 and 2 from the previous frame, per seat. A seat is read by OCR
         * only when both match the current frame, so the play has stopped growing.
         */
        private int lastLeftCount = 0, lastLeftIndex = 0, lastRightCount = 0, lastRightIndex = 0;
        /**
         * Last text sent to the handler for each seat. It stops the same play from being counted
         * twice.
         */
        private String lastLeftText = "", lastRightText = "";
        /**
         * Text read on the previous accepted frame. A read is sent only once two frames in a row
         * agree.
         */
        private String currentLeftText = "", currentRightText = "";


        /**
         * Finds the hand's edges from a row near the bottom, then reads the hand strip with OCR.
         * Any exception, such as a probe outside the bitmap, is logged, and the next frame tries
         * again.
         */
        private void findSelfCards(Bitmap drawBitmap) {
            try {
                //从两侧向中间扫描手牌所在的一行，找到牌面背景色的位置
                int endX = 0, stepc = 0, scanY = (int) (screenWidth / 1.263);
                // Both counters move together, so the loop stops at the first offset where the
                // pixels at endX and at screenHeight − endX both have the card colour. scanY is
                // 855 on 1080.
                while (endX < screenHeight) {
                    if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(endX, scanY), 16) && cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(screenHeight - stepc, scanY), 16)) {
                        break;
                    } else {
                        endX++;
                        stepc++;
                    }
                }

                // The total margin must be under half the width. A 300-px margin on each side of
                // 1920 gives 600, and 1920/600 = 3, which passes the check of at least 2.
                if(endX+stepc<(int)(screenHeight/2)){
                    if(endX+stepc>0){
                        // Integer cast after division; only used for the check below and the log.
                        int possibleSelfCount = (int) (screenHeight/(endX+stepc));
                        DebugLog.write("\n"+ DebugLog.now()+ "：findseldcard：::::" + endX + "::::" + stepc + "::::" + endX + "::::" + stepc + "::::"+(endX+stepc)+"::::"+possibleSelfCount);
                        // The hand is cropped symmetrically, from endX to screenHeight − endX,
                        // between selfCardTop and selfCardBottom.
                        if(endX==stepc&&possibleSelfCount>=2){
                        selfCardLeft = endX;
                        selfCardRight = screenHeight - endX;

                        // The crop is drawn onto a new bitmap, and saved with saveBitmap, before
                        // OCR.
                        Rect rect = new Rect(selfCardLeft, selfCardTop, selfCardRight, selfCardBottom);
                        Paint paint = new Paint();
                        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(drawBitmap, rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                        CardRecognizer.saveBitmap("000CARD_s", bitmap);
                        // Uses a fixed strength of 100 rather than ocrQuality. clear() and
                        // recycle() follow each read, so nothing carries over to the next image.
                        tessApi.setImage(cardRecognizer.prepareForOcr(bitmap, 100));
                        String ocrResult = tessApi.getUTF8Text();
                        DebugLog.print("gogogoSdService", "原始手牌" + ocrResult + "，个数" + ocrResult.length());
                        tessApi.clear();
                        bitmap.recycle();
                        // Only 13 to 16 characters count as a hand; anything else leaves
                        // selfCardsRead false and is read again next frame.
                        if (ocrResult.length() > 12 && ocrResult.length() < 17) {//增加手牌被识别的条件
                            if(ocrResult.indexOf("王") != -1 || ocrResult.indexOf("E") != -1){
                                kingFound=true;
                                Log.e("gogogoSdService","找到王");
                            }
                            // Set on the worker before the message is handled, so the next frame
                            // moves to the play-start check even if the handler's list ends up
                            // empty.
                            selfCardsRead = true;
                            Message message = Message.obtain();
                            message.what = 10000;
                            message.obj = ocrResult;
                            messageHandler.sendMessage(message);
                        }
                        }
                    }
                }

            } catch (Exception e) {
                DebugLog.write("\n"+ DebugLog.now()+ "：findseldcardError：" + e);
                Log.e("抓取手牌", "：：异常：" + e);
            }
        }

        //判断了出牌状态（出牌顺序识别）
        private void checkLeftCards(Bitmap drawBitmap, int stopX1, int stopX2, int stopY1, int stopY2) {
            // Probes the hand's two edges at selfCardTop. If neither is card colour, the hand is
            // treated as gone and the round is reset through 10002.
            int pixelColor1 = drawBitmap.getPixel(stopX1, stopY1);
            int pixelColor2 = drawBitmap.getPixel(stopX2, stopY2);
            // Either edge alone is enough to count as the hand still being on screen.
            if (cardRecognizer.colorMatches(backgroundColor, pixelColor1, 16) || cardRecognizer.colorMatches(backgroundColor, pixelColor2, 16)) {
                // Sends selfCardTop twice and selfCardLeft/Right as the horizontal bounds. Only a
                // true result moves the round on.
                if (cardRecognizer.detectPlayStart(drawBitmap, selfCardLeft, selfCardRight, selfCardTop, selfCardTop, leftPlayTop, cardStep, leftPlayBottom, screenWidth, screenHeight, backgroundColor)) {
                    roundStarted = true;
                    try {
                        //延迟1000毫秒
                        Thread.sleep(1000);
                        // After a 1 s wait, clearing this sends the worker back to findSelfCards.
                        // The second read is then compared in the handler, and the new cards
                        // become the extra cards.
                        selfCardsRead = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Sent on every frame in which both probes miss, so several 10002 messages can
                // reach the handler in a row.
                Log.i("gogogoSdService", "流局");
                Message message = Message.obtain();
                message.what = 10002;
                messageHandler.sendMessage(message);
            }
        }

        /**
         * Reads the left seat's rows. Row 1 is the given rectangle, cardHeight tall. Row 2 is read
         * only when row 1 was accepted, cardCountL2 is at least 1 and its check pixel is card colour.
         */
        private void recognizeLeftCards(Bitmap drawBitmap, int cardCountL1, int cardL1Left, int cardL1Right, int cardL1Top, int cardCountL2, int cardL2Left, int cardL2Right, int cardL2Top) {
            // Stays empty unless row 1 passes validation, so a failed row 1 never sends text.
            String newCards = "";
            //第一排的处理
            Paint paint = new Paint();
            // Starts as failed. An exception while reading row 1 leaves it false, so nothing is
            // sent for this frame.
            leftReadOk = false;
            Rect rect = new Rect(cardL1Left, cardL1Top, cardL1Right, cardL1Top + cardHeight);
            if (!leftReadOk) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(drawBitmap, rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                    tessApi.setImage(cardRecognizer.prepareForOcr(bitmap, ocrQuality));
                    String ocrText = tessApi.getUTF8Text();
                    String recognizedText = cardRecognizer.cleanText(ocrText);
                    // Single-card reads: a newline, "3B" or "CB" anywhere becomes "E", and exactly
                    // "83" becomes empty.
                    if (cardCountL1 == 1) {
                        if (recognizedText.contains("\n") || recognizedText.contains("3B") || recognizedText.contains("CB")) {
                            recognizedText = "E";
                        } else if(recognizedText.equals("83")){
                            Log.i("gogogoSdService", "83牌废弃");
                            recognizedText = "";
                        }
                    }
                    // Longer reads are cut to cardCountL1 characters from the start of the cleaned
                    // text.
                    if (recognizedText.length() > cardCountL1)
                        recognizedText = recognizedText.substring(0, cardCountL1);

                    // The whole frame is saved when row 1 fails validation, named with the row-2
                    // left edge and the time.
                    if (!cardRecognizer.isValidCards(recognizedText) ) {
                        CardRecognizer.saveBitmap("L1_ing" + cardL2Left + "，" + System.currentTimeMillis(), drawBitmap);
                        Log.w("gogogoSdService", "错误左牌::" + recognizedText);
                        leftReadOk = false;
                    } else {
                        newCards = "" + recognizedText;
                        leftReadOk = true;
                    }

                    tessApi.clear();
                    bitmap.recycle();
                } catch (Exception e) {
                    Log.e("gogogoSdService", "异常左派::" + cardCountL1 + "，" + e);
                }

                // A second row is read only after row 1 succeeds. The flag is reset first, so an
                // exception in row 2 drops the whole play for this frame.
                if (cardCountL2 >= 1 && leftReadOk) {//说明有第二排牌
                    leftReadOk = false;
                    // The colour probe is cardWidth right of the row's left edge and 8 px down. If
                    // it is not card colour, row 2 is skipped, and row 1 alone is sent with
                    // leftReadOk true.
                    Rect rect2 = new Rect(cardL2Left, cardL2Top, cardL2Right, cardL2Top + cardHeight);
                    //第二排有牌时才识别
                    if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(cardL2Left + cardWidth, cardL2Top + 8), 16)) {
                        try {
                            Bitmap bitmap2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap2);
                            canvas.drawBitmap(drawBitmap, rect2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), paint);
                            CardRecognizer.saveBitmap("L2_ing" + cardL2Left + "，" + System.currentTimeMillis(), bitmap2);
                            tessApi.setImage(cardRecognizer.prepareForOcr(bitmap2, ocrQuality));
                            String ocrText2 = tessApi.getUTF8Text();
                            String recognizedText2 = cardRecognizer.cleanText(ocrText2);
                            if (cardCountL2 == 1) {
                                if (recognizedText2.contains("\n") || recognizedText2.contains("3B")){
                                    recognizedText2 = "E";
                                } else if(recognizedText2.equals("83")){
                                    Log.i("gogogoSdService", "83牌废弃");
                                    recognizedText2 = "";
                                }
                            }
                            if (recognizedText2.length() > cardCountL2)
                                recognizedText2 = recognizedText2.substring(0, cardCountL2);

                            // Row 2 is accepted if its length matches the expected count and the
                            // text passes isValidCards.
                            if ( recognizedText2.length() == cardCountL2  && cardRecognizer.isValidCards(recognizedText2) ) {
                                newCards += recognizedText2;
                                leftReadOk = true;
                            }else {
                                leftReadOk = false;
                            }
                            tessApi.clear();
                            bitmap2.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoSdService", "第二排异常左派::" + cardCountL2 + "，" + e);
                        }
                    } else {//第二排检测点不是牌面颜色，只保存截图和记录日志
                        // Here the row-2 text is not added to newCards, so only row 1 is sent.
                        leftReadOk = true;
                        Bitmap bitmap2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap2);
                        canvas.drawBitmap(drawBitmap, rect2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), paint);
                        CardRecognizer.saveBitmap("L2s_ing" + cardCountL2 + "，" +System.currentTimeMillis(), bitmap2);
                        DebugLog.write("：L2::" + rect2.width()+"，"+ rect2.height()+cardCountL2+"，"+Integer.toHexString(drawBitmap.getPixel(cardL2Left + cardWidth, cardL2Top)));
                        Log.e("gogogoSdService","L2::" + rect2.width()+","+ rect2.height()+"，"+cardCountL2+"，"+drawBitmap.getPixel(cardL2Left + cardWidth, cardL2Top)+"，"+drawBitmap.getPixel(cardL2Left, cardL2Top+cardHeight)+"，"+drawBitmap.getPixel(cardL2Right, cardL2Top));
                    }
                }
            }
            //连续两次识别结果相同且与上次发送的不同时才发送
            if (leftReadOk) {
                // With current "" and last "", reading "AB" stores current = "AB". The next "AB"
                // matches current, differs from last, and is sent. A third "AB" returns early.
                if (currentLeftText.equals(newCards)) {
                    if (lastLeftText.equals(newCards)) {
                        return;
                    }
                    Log.i("gogogoSdService", "原始左牌" + newCards + "，个数：" + newCards.length());
                    lastLeftText = newCards;
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = "left," + newCards;
                    messageHandler.sendMessage(message);
                } else {
                    currentLeftText = newCards;
                }
            }
        }

        /**
         * Checks two fixed pixels for an on-screen effect and, if they match, posts a two-card 'E'
         * play for the seat whose row 1 shows card colour.
         */
        private void detectKing(Bitmap drawBitmap) {
            //检测王炸特效
            int pixelColor1 = drawBitmap.getPixel(kingLeft, kingTop);
            int pixelColor2 = drawBitmap.getPixel(kingLowLeft, kingLowTop);

            // Both probes must match: the first against either of two colours and the second
            // against either of two others, all with tolerance 22.
            if((cardRecognizer.colorMatches(0xFEC305, pixelColor1,22) || cardRecognizer.colorMatches(0xFFC006, pixelColor1,22)) && (cardRecognizer.colorMatches(0xFDF032, pixelColor2,22) || cardRecognizer.colorMatches(0xFFEE53, pixelColor2,22))){
                    if(kingFound==false){
                        String kingPlace ="self";
                        // Each pass repeats the same pixel scans. A right-side hit replaces a
                        // left-side one, and "self" stays when neither is found within 150 px of
                        // the anchor on rowTop.
                        for (int m = 0;m<5;m++){
                            for (int k = 0; k < 150; k++) {
                                if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(leftAnchorX + k, rowTop), 22)) {
                                    //左一排牌存在
                                    kingPlace = "left";
                                    break;
                                }
                            }
                            for (int k = 0; k < 150; k++) {
                                if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(rightAnchorX - k, rowTop), 22)) {
                                    //右一排牌存在
                                    kingPlace = "right";
                                    break;
                                }
                            }
                        }
                        Log.e("gogogoSdService","王炸,"+kingPlace);
                        // Forms "seat,EE" so case 10001 handles it like any play. Two 'E' cards
                        // come off the table and cardsLeft drops by 2.
                        kingPlace=kingPlace+",EE";

                        // Set before sending, so the next frame skips detectKing even before the
                        // handler runs.
                        kingFound=true;
                        Message message = Message.obtain();
                        message.what = 10001;
                        message.obj = kingPlace;
                        messageHandler.sendMessage(message);
                    }
            }
        }

        /**
         * Same steps as recognizeLeftCards for the right seat, with the opposite truncation for
         * row 1. It shares tessApi and uses its own rightReadOk and text fields.
         */
        private void recognizeRightCards(Bitmap drawBitmap, int cardCountL1, int cardL1Left, int cardL1Right, int cardL1Top, int cardCountL2, int cardL2Left, int cardL2Right, int cardL2Top) {
            String newCards = "";
            //第一排的处理
            Paint paint = new Paint();
            rightReadOk = false;
            Rect rect = new Rect(cardL1Left, cardL1Top, cardL1Right, cardL1Top + cardHeight);
            if (!rightReadOk) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(drawBitmap, rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                    tessApi.setImage(cardRecognizer.prepareForOcr(bitmap, ocrQuality));
                    String recognizedText = tessApi.getUTF8Text();
                    recognizedText = cardRecognizer.cleanText(recognizedText);
                    if (cardCountL1 == 1) {
                        if (recognizedText.contains("\n") || recognizedText.contains("3B") || recognizedText.contains("CB")) {
                            recognizedText = "E";
                        } else if(recognizedText.equals("83")){
                            Log.i("gogogoSdService", "83牌废弃");
                            recognizedText = "";
                        }
                    }
                    // Row 1 ends at rightAnchorX, so surplus characters are cut from the front.
                    // With "12345" and a count of 3, "345" is kept.
                    if (recognizedText.length() > cardCountL1)
                        recognizedText = recognizedText.substring(recognizedText.length() - cardCountL1, recognizedText.length());//右家取末尾的牌

                    // Unlike the left seat, a failed row 1 here is only logged; no frame is saved.
                    if (!cardRecognizer.isValidCards(recognizedText) ) {
                        Log.w("gogogoSdService", "第一排错误右牌::" + recognizedText);
                        rightReadOk = false;
                    } else {
                        newCards = "" + recognizedText;
                        rightReadOk = true;
                    }
                    tessApi.clear();
                    bitmap.recycle();
                } catch (Exception e) {
                    Log.e("gogogoSdService", "异常右派::" + cardCountL1 + "，" + e);
                }

                if (cardCountL2 >= 1 && rightReadOk) {//说明有第二排牌
                    rightReadOk = false;
                    // Row 2 is read by the same rules as the left seat, and the probe is offset
                    // rightward from cardL2Left.
                    Rect rect2 = new Rect(cardL2Left, cardL2Top, cardL2Right, cardL2Top + cardHeight);
                    //第二排有牌时才识别
                    if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(cardL2Left + cardWidth, cardL2Top + 8), 16)) {
                        try {
                            Bitmap bitmap2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap2);
                            canvas.drawBitmap(drawBitmap, rect2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), paint);
                            CardRecognizer.saveBitmap("R2_ing" + cardL2Right+ "，" + System.currentTimeMillis(), bitmap2);
                            tessApi.setImage(cardRecognizer.prepareForOcr(bitmap2, ocrQuality));
                            String recognizedText2 = tessApi.getUTF8Text();
                            recognizedText2 = cardRecognizer.cleanText(recognizedText2);
                            if (cardCountL2 == 1) {
                                if (recognizedText2.contains("\n") || recognizedText2.contains("3B")){
                                    recognizedText2 = "E";
                                } else if(recognizedText2.equals("83")){
                                    Log.i("gogogoSdService", "83牌废弃");
                                    recognizedText2 = "";
                                }
                            }
                            if (recognizedText2.length() > cardCountL2){
                                // Keeps the first cardCountL2 characters, as row 2 runs right
                                // from rightSideX.
                                recognizedText2 = recognizedText2.substring(0, cardCountL2);
                            }
                            Log.e("gogogoSdService",""+!cardRecognizer.isValidCards(recognizedText2));
                            if ( recognizedText2.length() == cardCountL2  && cardRecognizer.isValidCards(recognizedText2) ) {
                                newCards += recognizedText2;
                                rightReadOk = true;
                            }else {
                                rightReadOk = false;
                            }
                            tessApi.clear();
                            bitmap2.recycle();
                        } catch (Exception e) {
                            Log.e("gogogoSdService", "第二排异常右派::" + cardCountL2 + "，" + e);
                        }
                    } else {//第二排检测点不是牌面颜色，只保存截图和记录日志
                        // As on the left, a failed row-2 probe sends row 1 alone.
                        rightReadOk = true;
                        Bitmap bitmap2 = Bitmap.createBitmap(rect2.width(), rect2.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap2);
                        canvas.drawBitmap(drawBitmap, rect2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), paint);
                        CardRecognizer.saveBitmap("R2s_ing" + cardL2Right+ "，" + System.currentTimeMillis(), bitmap2);
                        DebugLog.write("：R2::" + rect2.width()+"，"+ rect2.height()+cardCountL2+"，"+Integer.toHexString(drawBitmap.getPixel(cardL2Right + cardWidth, cardL2Top)));
                        Log.e("gogogoSdService","R2::" + rect2.width()+","+ rect2.height()+"，"+cardCountL2+"，"+drawBitmap.getPixel(cardL2Right + cardWidth, cardL2Top));
                    }
                }
            }
            //连续两次识别结果相同且与上次发送的不同时才发送
            if(rightReadOk) {
                // The two-frame rule works as on the left, using currentRightText and
                // lastRightText.
                if (currentRightText.equals(newCards)) {
                    if (lastRightText.equals(newCards)) {
                        return;
                    }
                    Log.i("gogogoSdService", "原始右牌" + newCards + "，个数：" + newCards.length());
                    lastRightText = newCards;
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = "right," + newCards;
                    messageHandler.sendMessage(message);
                } else {
                    currentRightText = newCards;
                }
            }
        }

        /**
         * Measures how far each seat's played rows reach on an enhanced copy of the frame and
         * reads them once the lengths hold steady for two frames. Any exception skips the rest of
         * the frame.
         */
        private void countCards(Bitmap drawBitmap) {
            // The enhanced copy is used only for measuring run lengths. The anchor checks and the
            // OCR crops use the original frame.
            Bitmap outBitmap = cardRecognizer.enhance(drawBitmap, 1.0f, 15.0f, 2.5f);//增强
            try {
                // A row scan stops at the middle of the frame. On 1920 with anchor 277, it stops
                // at 960 − 277 = 683 px.
                int stopX1 = screenHeight / 2 - leftAnchorX, stopX2 = screenHeight / 2 - leftAnchorX;
                //左家第一排，基点是否有牌
                if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(leftAnchorX, rowTop), 22)) {
                    //扫描到第一排牌的末尾
                    int maxx = 0;
                    // Extends the run while each pixel matches any of four reference colours. maxx
                    // is the first offset that matches none.
                    while (maxx < stopX1) {
                        if (!cardRecognizer.colorMatches(0xffffff, outBitmap.getPixel(leftAnchorX + maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xff0000, outBitmap.getPixel(leftAnchorX + maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xcbc7c4, outBitmap.getPixel(leftAnchorX + maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xa5a29f, outBitmap.getPixel(leftAnchorX + maxx, rowTop), 22))
                            break;
                        else {
                            maxx++;
                        }
                    }

                    // A run of zero, or one that reaches the limit without stopping, is not
                    // counted.
                    if (maxx != 0 && maxx < stopX1) {
                        int leftMaxNum1 = cardRecognizer.countLeftCards(maxx, cardWidth);
                        int leftMaxNum2 = 0, maxy = 0;
                        // Row 2 is measured only when row 1 holds 8 or more cards by
                        // countLeftCards.
                        if (leftMaxNum1 >= 8) {
                            //第一排满时再扫描第二排
                            while (maxy < stopX2) {
                                if (!cardRecognizer.colorMatches(0xffffff, outBitmap.getPixel(leftAnchorX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xff0000, outBitmap.getPixel(leftAnchorX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xcbc7c4, outBitmap.getPixel(leftAnchorX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xa5a29f, outBitmap.getPixel(leftAnchorX + maxy, rowLow), 22)) {
                                    break;
                                } else {
                                    maxy++;
                                }
                            }
                            if (maxy != 0 && maxy < stopX2) {
                                leftMaxNum2 = cardRecognizer.countLeftCards(maxy, cardWidth);
                            } else {
                                maxy = 0;
                            }
                        }
                        //牌数限定在0到8之间
                        if (leftMaxNum1 < 1)
                            leftMaxNum1 = 0;
                        if (leftMaxNum1 > 8)
                            leftMaxNum1 = 8;
                        if (leftMaxNum2 < 1)
                            leftMaxNum2 = 0;
                        if (leftMaxNum2 > 8)
                            leftMaxNum2 = 8;

                        //与上一帧位置相同时才识别
                        if (lastLeftCount != maxx || lastLeftIndex != maxy) {
                            lastLeftCount = maxx;
                            lastLeftIndex = maxy;
                        } else {
                            // Reads only runs longer than one card width. Row 1 is cropped from
                            // the anchor to anchor + maxx, and row 2 from rowTop2 with width maxy.
                            if (leftMaxNum1 > 0&&maxx>cardWidth) {
                                recognizeLeftCards(drawBitmap, leftMaxNum1, leftAnchorX, leftAnchorX + maxx, rowTop, leftMaxNum2, leftAnchorX, leftAnchorX + maxy, rowTop2);
                            } else {
                                Log.e("左家牌数异常", "参照数据："+maxx+"，"+maxy+"，"+leftMaxNum1+"，"+leftMaxNum2);
                            }
                        }
                    }
                }

                //右家第一排，基点是否有牌
                if (cardRecognizer.colorMatches(backgroundColor, drawBitmap.getPixel(rightAnchorX, rowTop), 22)) {
                    //从右向左扫描到第一排牌的末尾
                    int maxx = 0;
                    // Right seat: runs leftward from rightAnchorX with the same colours and the
                    // same limit.
                    while (maxx < stopX1) {
                        if (!cardRecognizer.colorMatches(0xffffff, outBitmap.getPixel(rightAnchorX - maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xff0000, outBitmap.getPixel(rightAnchorX - maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xcbc7c4, outBitmap.getPixel(rightAnchorX - maxx, rowTop), 22) &&
                                !cardRecognizer.colorMatches(0xa5a29f, outBitmap.getPixel(rightAnchorX - maxx, rowTop), 22))
                            break;
                        else {
                            maxx++;
                        }
                    }
                    // The count uses countRightCards for row 1. Row 2 below is counted with
                    // countLeftCards, because it is scanned left to right.
                    if (maxx != 0 && maxx < stopX1) {
                        int rightMaxNum1 = cardRecognizer.countRightCards(maxx, cardWidth);
                        int rightMaxNum2 = 0, maxy = 0;
                        if (rightMaxNum1 >= 8) {
                            //第一排满时再扫描第二排
                            while (maxy < stopX2) {
                                // Row 2 starts at rightSideX and runs rightward along rowLow.
                                if (!cardRecognizer.colorMatches(0xffffff, outBitmap.getPixel(rightSideX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xff0000, outBitmap.getPixel(rightSideX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xcbc7c4, outBitmap.getPixel(rightSideX + maxy, rowLow), 22) &&
                                        !cardRecognizer.colorMatches(0xa5a29f, outBitmap.getPixel(rightSideX + maxy, rowLow), 22)) {
                                    break;
                                } else {
                                    maxy++;
                                }
                            }
                            if (maxy != 0 && maxy < stopX2) {
                                rightMaxNum2 = cardRecognizer.countLeftCards(maxy, cardWidth);
                                if (rightMaxNum2 < 1)
                                    rightMaxNum2 = 0;
                            } else {
                                maxy = 0;
                            }
                        }

                        //牌数限定在0到8之间
                        if (rightMaxNum1 < 1)
                            rightMaxNum1 = 0;
                        if (rightMaxNum1 > 8)
                            rightMaxNum1 = 8;
                        if (rightMaxNum2 < 1)
                            rightMaxNum2 = 0;
                        if (rightMaxNum2 > 8)
                            rightMaxNum2 = 8;

                        //与上一帧位置相同时才识别
                        if (lastRightCount != maxx || lastRightIndex != maxy) {
                            lastRightCount = maxx;
                            lastRightIndex = maxy;
                        } else {
                            if (rightMaxNum1 > 0&&maxx>cardWidth) {
                                // Row 1 is cropped from rightAnchorX − maxx + 2·scaleFactor to
                                // rightAnchorX, trimming 3 px at scale 1.5.
                                recognizeRightCards(drawBitmap, rightMaxNum1, rightAnchorX - maxx + (int) (2 * scaleFactor), rightAnchorX, rowTop, rightMaxNum2, rightSideX, rightSideX + maxy, rowTop2);
                            } else {
                                Log.e("右家异常", "参照数据："+maxx+maxy+rightMaxNum1+rightMaxNum2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //本帧识别失败时忽略，等待下一帧
            }
            // Reached whether or not an exception was caught, so the enhanced copy is freed every
            // frame.
            outBitmap.recycle();
        }

        @Override
        public void run() {
            // Thread name, used only to tag the timing logs.
            String tag = Thread.currentThread().getName();
            while (keepRunning()) {
                try {
                    // The 1 ms sleep gives an interrupt a place to land. The catch below then
                    // loops back to keepRunning, which onDestroy has set false.
                    Thread.sleep(1);
                    long startTime = System.currentTimeMillis();

                    if (imageReader != null) {
                        // Only the newest frame is taken; older queued frames are dropped.
                        Image image = imageReader.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Rows can be wider than the image. A row stride of 7744 bytes at 4
                            // bytes per pixel and width 1920 gives 64 padding bytes, so the
                            // temporary bitmap is 1936 wide.
                            int rowPadding = rowStride - pixelStride * screenHeight;
                            // Create bitmap
                            Bitmap tempBitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                            tempBitmap.copyPixelsFromBuffer(buffer);

                            // The crop takes the visible 1920x1080 part away from the padding.
                            Bitmap bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, screenHeight, screenWidth);
                            // Closed once the pixels are copied, so the reader, which holds at
                            // most two images, can give out the next frame.
                            image.close();

                            int width1 = bitmap.getWidth();
                            int height1 = bitmap.getHeight();
                            // The phase is chosen from the two flags: hand not read, then waiting
                            // for play, then tracking played cards.
                            if (!selfCardsRead) {
                                findSelfCards(bitmap);
                            } else if (!roundStarted && selfCardsRead) {
                                // Passes the hand's edges and top as the probe points for the
                                // still-there check.
                                checkLeftCards(bitmap, selfCardLeft, selfCardRight, selfCardTop, selfCardTop);
                            } else {
                                // The effect check runs before counting, so a posted 'EE' play is
                                // handled before row reads from the same frame.
                                if(kingFound==false){
                                    detectKing(bitmap);
                                }

                                countCards(bitmap);//识别左右出牌，并发送出牌结果

                                // Only checked once fewer than 20 cards remain. On a match the
                                // worker sleeps 1 s and then posts 10002.
                                if (cardsLeft < 20&&cardRecognizer.detectGameOver(bitmap, overTop, overLeft, overBottom, overRight, midY, overLower, screenWidth, screenHeight, scaleFactor, cardsLeft, backgroundColor)) {
                                    Log.e("gogogoSdService", "gameOver = ");
                                    //延迟1秒
                                    Thread.sleep(1000);
                                    Message message = Message.obtain();
                                    message.what = 10002;
                                    messageHandler.sendMessage(message);
                                }
                            }
                            // The cropped frame is freed here. The temporary bitmap is left to the
                            // garbage collector.
                            bitmap.recycle();
                        }
                        long endTime = System.currentTimeMillis();
                        Log.i("gogogoSdService", tag + " run times: " + (endTime - startTime) + "ms");
                    } else {
                        // With no reader the loop ends at once, and ocrThread is not cleared
                        // through keepRunning.
                        break;
                    }
                } catch (InterruptedException e) {
                    //被中断时继续下一轮
                }
            }
            // Logged once the loop ends, whether by keepRunning or by a missing reader.
            Log.i("gogogoSdService", tag + " run: out");
        }
    }

}
