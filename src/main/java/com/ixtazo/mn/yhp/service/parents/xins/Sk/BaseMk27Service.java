package com.ixtazo.mn.yhp.service.parents.xins.Sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Queue;

public class BaseMk27Service extends Service {

  /**
   * The field letters do not follow the BitmapQueues names: C, D, E, G and H are cross-wired (C
   * uses queueD, E uses queueC, G uses queueH and so on). Check the mapping before reordering or
   * renaming.
   */
  protected static Queue<Bitmap> frameQueueA = BitmapQueues.spCardQueue;
  protected static Queue<Bitmap> frameQueueB = BitmapQueues.queueB;
  protected static Queue<Bitmap> frameQueueC = BitmapQueues.dipaiQueue;
  protected static Queue<Bitmap> frameQueueD = BitmapQueues.queueE;

  protected static Queue<Bitmap> frameQueueE = BitmapQueues.dipaiQueue;
  protected static Queue<Bitmap> frameQueueF = BitmapQueues.outFrameQueue;
  protected static Queue<Bitmap> frameQueueG = BitmapQueues.queueH;
  protected static Queue<Bitmap> frameQueueH = BitmapQueues.havespQueue;
  protected static Queue<Bitmap> frameQueueI = BitmapQueues.queueI;
  protected static Queue<Bitmap> frameQueueJ = BitmapQueues.havespQueue;

  protected static Queue<Bitmap> frameQueueK = BitmapQueues.queueK;
  protected static Queue<Bitmap> frameQueueL = BitmapQueues.queueL;
  protected static Queue<Bitmap> frameQueueM = BitmapQueues.queueM;
  protected static Queue<Bitmap> frameQueueN = BitmapQueues.queueN;


  protected boolean roundStarted = false;
  protected boolean dealing = false;//是否正在发牌
  protected boolean turnActive = false;
  protected boolean bottomTaken = false;
  protected boolean playing = false;

  protected double heightRatio = 0, widthRatio = 0; //  截图分辨率/设备分辨率
  protected float layoutX1 = 0, layoutX2 = 0;
  protected float layoutY1 = 0, layoutY2 = 0;

  protected float layoutScale1 = 0, layoutScale2 = 0, layoutScale3 = 0, layoutScale4 = 0, layoutScale5 = 0, layoutScale6 = 0, layoutScale7 = 0, layoutScale8 = 0;

  protected int gameMode = 0;
  protected int seatIndex = 0;


  private String TAG = "BaseMk27Service";

  private int rawWidth;
  private int rawHeight;

  private Context context;
  private CardRecognizer cardRecognizer;
  private BitmapEdgeScanner edgeScanner;
  private ForegroundNotifier foregroundNotifier;
  private Handler mhandler;
  private CardCounterView2 cardCounter;

  private VoutFourRightView popView;
  private CardCounterView handView;
  private FourLeftCardView playRecorder;
  private String stringVal, gtimes;


  public void logStartupInfo() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    rawWidth = metrics.widthPixels;
    rawHeight = metrics.heightPixels;
    // 高宽比
    double wh = (double) rawHeight / (double) rawWidth;
    BigDecimal bh = new BigDecimal(wh);
    // Height-to-width ratio rounded half-up to three places. Example: 1080 by 2400 gives 2.2222,
    // logged as 2.222.
    double pix = bh.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
    // Ratios against the 720 by 1280 reference. Example: 1080 by 2400 gives heightRatio 1.875 and
    // widthRatio 1.5.
    heightRatio = (double) rawHeight / screenHeight;
    widthRatio = (double) rawWidth / screenWidth;
    String time = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + rawWidth + " , " + rawHeight + " , " + heightRatio + " , " + widthRatio + " , " + pix;

    Logger.writeLog(time);
    Logger.logError("记牌器", time);
  }


  public void startCoreServices() {

    this.cardRecognizer = new CardRecognizer();
    this.edgeScanner = new BitmapEdgeScanner();
    this.foregroundNotifier = new ForegroundNotifier();
    // foregroundNotifier must be created first because it builds the notification passed to
    // startForeground.
    startForeground(1879, foregroundNotifier.buildNotification(this));
    AppActions.reportGameRun(stringVal, this, MyApp.currentGameId);
  }

  //handler
  public void createMessageHandler() {
    Log.e("aaaaa", "aaaaaa");
    // The handler is built in onStartCommand, so it runs on that thread's Looper. It uses
    // cardRecognizer and the four views, which must already exist.
    mhandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        switch (msg.what) {
          case 9999://对家手牌
          {
            String pop = (String) msg.obj;
            popCards = pop;
            char[] popChars = pop.toCharArray();
            ArrayList<Integer> powerList = new ArrayList<>();
            for (char ch : popChars) {
              powerList.add(cardRecognizer.toCardValue(ch));
            }
            int count2 = powerList.size();
            // An empty string stops here, after popCards has already been overwritten but before
            // any view is touched.
            if (count2 == 0) {
              break;
            }

            String p2 = "";
            // The partner's cards are subtracted from the counter only the first time. Later 9999
            // messages still update popCards and both views but do not change counts again.
            if (popCodes == null) {
              popCodes = powerList;
              int k2 = 0;
              for (int i2 = powerList.size(); k2 < i2; k2++) {

                int leftPower2 = powerList.get(k2);
                p2 = p2 + leftPower2 + " ";

                // 记牌器减法
                cardCounter.decrementCount(leftPower2);
              }
              cardsRemaining -= count2;
              Logger.writeLog("：getPopspcards:::" + p2 + ", " + count2);
              Logger.logInfo(TAG, "对家手牌手牌：" + p2 + "," + count2);
            }
            handView.recordCardString(pop);

            popView.appendLabel(cardRecognizer.normalizeOcrText(pop), "pop");
            break;
          }

          case 10000: {  //    获取底牌

            AppActions.checkCardExpiry(context, gtimes);
            bottomTaken = true;

            String poper = (String) msg.obj;
            handCards = poper;

            char[] handChars = poper.toCharArray();
            char[] cardCount = handChars;
            int count2 = cardCount.length;
            ArrayList<Integer> powerList = new ArrayList<>();

            // For an 18- or 19-character string, an 'E' and the character after it yield a single
            // value, because the extra i++ skips the second one. A 19-character string with one
            // 'E' gives 18 values. Any other length maps every character.
            if (count2 == 18 || count2 == 19) {
              int i = 0;
              while (i < count2) {
                powerList.add(cardRecognizer.toCardValue(handChars[i]));
                if (handChars[i] == 'E') {
                  i++;
                }
                i++;
              }
            } else {
              for (char leftPower :
                      handChars
                      ) {
                powerList.add(cardRecognizer.toCardValue(leftPower));
              }
            }
            if (powerList.size() == 0) {
              break;
            }
            String p = "";
            // The first 10000 message of a round subtracts the whole hand. Later ones subtract
            // only the difference from handCodes. handCodes is not reassigned here, so it keeps
            // the first hand.
            if (handCodes == null) {
              handCodes = powerList;
              for (int leftPower :
                      powerList
                      ) {
                p = p + leftPower + " ";
                cardCounter.decrementCount(leftPower);
              }
              cardsRemaining -= powerList.size();
            } else {

              for (int tp = 0; tp < handCodes.size(); tp++) {
                // Each earlier hand card removes at most one equal value from the new list, so
                // duplicates cancel one for one. Only cards not seen before are subtracted.
                // Example: handCodes [3,3,5] and new [3,3,3,5,7] leave [3,7].
                int tp2 = handCodes.get(tp);
                // 底牌校准
                for (int tp3 = 0; tp3 < powerList.size(); tp3++) {
                  int leftPower = powerList.get(tp3);
                  if (tp2 == leftPower) {
                    powerList.remove(tp3);
                    break;
                  }
                }
              }
              // 筛除之后的底牌开始减法
              for (int leftPower :
                      powerList
                      ) {
                p = p + leftPower + " ";
                cardCounter.decrementCount(leftPower);
              }
              cardsRemaining -= powerList.size();
              Logger.logInfo(TAG, "底牌" + p);
            }

            // 手牌
            handView.reset(true);
            handView.recordCardString(poper);

            Logger.logInfo(TAG, "手牌：" + poper + "," + poper.length());

            Logger.writeLog("StartS=" + poper + ", " + poper.length());
          }
          break;

          case 10001: {// 出牌
            String play = (String) msg.obj;
            // Messages have the form "<position>,<cards>". Everything before the first comma is
            // the position and everything after it is the cards.
            char[] cardChars = play.substring(play.indexOf(",") + 1).toCharArray();
            String last = play.substring(0, play.indexOf(","));
            String p = "";
            int count2 = cardChars.length;

            // Only "left" and "right" plays reduce the counter and extend playedCards. Other
            // positions, including "pop", are only converted and logged.
            if (last.equals("left") || last.equals("right")) {
              playedCards += play.substring(play.indexOf(",") + 1);
              char[] plays = play.substring(play.indexOf(",") + 1).toCharArray();
              ArrayList<Integer> powerList = new ArrayList<>();
              for (char c : plays) {
                powerList.add(cardRecognizer.toCardValue(c));
              }
              for (int leftPower :
                      powerList
                      ) {
                p = p + leftPower + " ";
                cardCounter.decrementCount(leftPower);
              }

              // count2 is the number of characters after the comma, which equals the number of
              // values subtracted because each character maps to one value.
              cardsRemaining -= count2;
              handView.recordCardString(play.substring(play.indexOf(",") + 1));
            }
            play = play.substring(play.indexOf(",") + 1);// 去除首部方位
            char[] cards = play.toCharArray();
            ArrayList<String> valueList = new ArrayList<>();
            for (char card : cards) {// 转换成牌名
              valueList.add(cardRecognizer.toCardName(card));
            }
            String cardNames = "";
            for (String name :
                    valueList
                    ) {
              cardNames += name;
            }
            play = cardNames;

            Logger.writeLog("：出牌—" + play + "，剩余：" + cardsRemaining);

            // Plays tagged "pop" are never appended to the remaining-cards view.
            if (!last.equals("pop")) {
              playRecorder.appendText(play, last);
            }

            Logger.logInfo(TAG, last + "?出牌：" + play + " ，剩余：" + cardsRemaining);
            break;
          }
          case 10002: { //   牌局结束

            Logger.writeLog("：牌结束啦， 出牌：" + playedCards.length() + "，" + playedCards + "\n");
            Logger.logInfo(TAG, "牌结束啦:: " + playedCards.length() + "，" + playedCards);
            bottomTaken = false;
            // 10002 is the full end-of-round reset. It puts the counter back to totalCards and
            // clears both code lists, so the next 9999 and 10000 messages subtract again.
            playing = turnActive = roundStarted = false;
            popCodes = handCodes = null;
            popCards = handCards = "";
            // totalCards is the value every reset restores. cardsRemaining starts at the same 108.
            cardsRemaining = totalCards;
            playedCards = "";
            firstTurn = false;
            turnLabel = adBwEFwWords = adBwWords = "";
            outCount = 0;
            dealing = false;

            resetRoundTexts();

            cardCounter.setGameType(gameType);
            handView.reset(true);
            // The views are reset after the fields so that they start from the cleared state.
            playRecorder.clearTexts();
            popView.resetLabels();
            roundLog = "";
            AppActions.checkCardExpiry(context, gtimes);
          }
          break;

          case 10003:  // 牌值扫描
            Logger.logInfo(TAG, "牌值扫描:: ");

            break;

          case 10004: // 新一局发牌
          {
            Logger.writeLog("New 获取底牌 \n\r");
            Logger.logInfo(TAG, "获取底牌:: ");

            // A new deal clears handCodes and popCodes, so both are counted again against the
            // reset counter.
            roundStarted = false;
            popCodes = handCodes = null;
            cardsRemaining = totalCards;
            playedCards = "";
            firstTurn = false;
            turnActive = dealing = true;
            // turnLabel2 is copied into adBwWords and turnLabel3 before resetRoundTexts clears it,
            // so this must stay above that call.
            adBwWords = turnLabel3 = turnLabel2;

            cardCounter.setGameType(gameType);
            handView.reset(true);
            playRecorder.clearTexts();
            popView.resetLabels();
            resetRoundTexts();
          }
          break;
          default:
            break;
        }
        return false;
      }
    });
  }


  public void initManagers() {

    cardCounter = new CardCounterView2(this);
    cardCounter.setGameType(gameType);
    cardCounter.show();

    handView = new CardCounterView(this);
    handView.show();

    playRecorder = new FourLeftCardView(this);
    playRecorder.show();

    popView = new VoutFourRightView(this);
    popView.show();


  }


  private void resetAllState() {
    adBwWords = "";
    adBwEFwWords = "";
    turnLabel = "";
    turnLabel3 = "";
    leftPlayer1_str = "";
    bwWords = "";
    turnLabel2 = "";
    rightPlayer2_str = "";
    baseWords = "";
    tserver2 = "";
    adFwEFwWords = "";
    tserver = "";
    turnLabel4 = "";
    rightPlayer3_str = "";
    base21Words = "";
    turnActive = false;
    roundStarted = false;
    handCodes = null;
    handCards = "";
    playedCards = "";
  }

  /**
   * This overlaps resetAllState on purpose. It additionally clears playing, popCodes and the
   * counter, and resets all four views, which must already have been created by initManagers.
   */
  public void resetDisplayState() {
    // The queues are static and shared through BitmapQueues, so clearing them here empties them
    // for every other user as well.
    clearBitmapQueues();
    resetAllState();
    turnActive = false;
    roundStarted = false;
    playing = false;
    handCodes = null;
    popCodes = null;
    cardsRemaining = totalCards;
    turnLabel4 = "";
    turnLabel2 = "";
    turnLabel3 = "";
    adBwWords = "";
    tserver2 = "";
    resetRoundTexts();

    cardCounter.setGameType(gameType);
    handView.reset(true);
    playRecorder.clearTexts();
    popView.resetLabels();
  }

  public void releaseResources() {
    // The state reset runs first, while the views still exist, then capture objects are released.
    // Each one is nulled so a second call skips it.
    this.resetDisplayState();

    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
    }
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
    if (mediaProjection != null) {
      //停止录屏
      mediaProjection.stop();
      mediaProjection = null;
    }

    cardCounter.toggle();
    handView.toggle();
    playRecorder.toggle();
    popView.dismiss();


    // Dropping every pending message means no handler case can run against views that have just
    // been toggled or dismissed.
    mhandler.removeCallbacksAndMessages(null);
    foregroundNotifier.stopForegroundService(BaseMk27Service.this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.context = this;
    ForegroundNotifier.startForegroundNotification(BaseMk27Service.this, this);
    Log.e(TAG, "onCreate");

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseResources();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, " onStartCommand " + " flags=" + flags + " startId=" + startId);

    super.onStartCommand(intent, flags, startId);

    if (intent != null) {
      intent.getExtras();
      stringVal = intent.getStringExtra("exec");
      gtimes = intent.getStringExtra("gdate");
    }
    logStartupInfo();//输出启动信息
    // Order matters: the views must exist before startCoreServices and the handler, and the
    // handler's cases dereference cardCounter, handView, playRecorder, popView and
    // cardRecognizer.
    if (cardCounter == null) {
      initManagers();
    }
    startCoreServices();
    createMessageHandler();

    Log.e(TAG, "onStartCommand，stringVal=" + stringVal + "，gtimes=" + gtimes);

    //必须返回START_STICKY
    return super.onStartCommand(intent, Service.START_STICKY, startId);
  }

  private void clearBitmapQueues() {
    frameQueueA.clear();
    frameQueueB.clear();
    frameQueueC.clear();
    frameQueueD.clear();

    frameQueueE.clear();

    frameQueueF.clear();
    frameQueueG.clear();
    frameQueueH.clear();
    frameQueueI.clear();
    frameQueueJ.clear();

    frameQueueK.clear();
    frameQueueL.clear();
    frameQueueM.clear();
    frameQueueN.clear();
  }

  private void resetRoundTexts() {
    turnLabel3 = "";
    leftPlayer1_str = "";
    bwWords = "";
    turnLabel2 = "";
    rightPlayer2_str = "";
    baseWords = "";
    turnLabel4 = "";
    rightPlayer3_str = "";
    base21Words = "";
    tserver2 = "";
    adFwEFwWords = "";
    tserver = "";
  }

  private MediaProjectionManager mediaProjectionManager = null;
  private MediaProjection mediaProjection = null;
  private VirtualDisplay virtualDisplay = null;
  private ImageReader imageReader = null;
  private boolean capturing = false;

  private String roundLog = "";
  private int screenWidth = 720;
  private int screenHeight = 1280;

  protected int cardsRemaining = 108;
  private int totalCards = 108;
  private int outCount = 0;
  private int gameType = 0;

  private String playedCards = "";
  private String handCards = "";
  private ArrayList<Integer> handCodes = null;
  private String popCards = "";
  private ArrayList<Integer> popCodes = null;

  private int scoreA = 0;
  private int scoreB = 0;
  private int colorA = 0xE6E4E3;
  private int colorB = 0xffffff;
  private boolean firstTurn = true;

  private String bwWords = "";
  private String baseWords = "";
  private String base21Words = "";
  private String turnLabel = "";
  private String tserver = "";
  private String leftPlayer1_str = "";
  private String rightPlayer2_str = "";
  private String rightPlayer3_str = "";
  private String adBwEFwWords = "";
  private String adFwEFwWords = "";
  private String turnLabel3 = "";
  private String turnLabel2 = "";
  private String turnLabel4 = "";
  private String adBwWords = "";
  private String tserver2 = "";

}
