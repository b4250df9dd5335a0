/*
 * Runs a foreground service that mirrors the screen into an ImageReader, gives subclasses scaled
 * and cropped frames, and keeps a running count of unseen cards from text strings the subclasses
 * detect. The detection callbacks onSelfCardsDetected, onPopCardsDetected and onPlayedCards accept
 * a string only after repeated identical readings. They then post coded messages to a Handler,
 * whose callback updates cardsLeft, the tile overlay and three recorder views. onStartCommand must
 * run first so the views and handler exist, and initDisplay must run before captureBitmap can
 * return frames. State is shared through instance fields and through static queues held in
 * BitmapQueues.
 */
package com.ixtazo.mn.yhp.service.parents.now.sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.tileoverlay.SideTileOverlayView;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class BaseSkService extends Service {
	private String TAG = "BaseSkService";
	// 屏幕相关的变量
	private MediaProjectionManager mProjectionManager = null;
	private MediaProjection msMediaProjection = null;
	private VirtualDisplay vrVirtualDisplay = null;
	private ImageReader imageReader = null;
	/**
	 * Real screen size and density from initDisplay. The capture surface and imageToBitmap use
	 * width and height in swapped order.
	 */
	private int screenWidth;
	private int screenHeight;
	private int screenDpi;
	private Intent mProjectionIntent;
	private int mResultCode;

	/**
	 * Layout values written together by applyLayout. This class only stores them; the shown code
	 * reads none of them besides heightRatio and widthRatio in logging.
	 */
	protected int[] cropRegion;
	protected double widthRatio = 0;
	protected double heightRatio = 0;
	protected float leftOffset = 0f;
	protected float topOffset = 0f;
	protected float bottomOffset = 0f;
	protected float rightOffset = 0f;
	protected float centerX = 0.0f;
	protected float centerY = 0.0f;
	protected float scaleA = 0f;
	protected float scaleB = 0f;
	protected float scaleC = 0f;
	protected float offsetS = 0f;
	protected float offsetT = 0f;
	protected float offsetU = 0f;
	protected int gapX = 0;
	protected int gapY = 0;
	/**
	 * Stays 0, meaning no top strip is cropped, unless the open-top-black preference is 1.
	 * logStartupInfo then sets 1 when either screen dimension is not a multiple of 10, and 2
	 * otherwise.
	 */
	protected int topb = 0;
	/**
	 * Cached height of the strip captureBitmap cuts from the top of each frame. 0 means not worked
	 * out yet.
	 */
	protected int topCropHeight = 0;
	/**
	 * Set when a partner hand is posted. It blocks further 9999 messages until case 10002 or
	 * resetGame clears it.
	 */
	protected boolean popPending;
	/**
	 * This starts equal to totalCards (108) and goes down by one for each card subtracted.
	 */
	protected int cardsLeft = 108;
	/**
	 * Value that cardsLeft is restored to on a new deal (10004), at game end (10002) and in
	 * resetGame.
	 */
	private int totalCards = 108;
	// 参考屏幕尺寸
	private int width = 720;
	private int height = 1280;
	private int roundCounter = 0;
	private int gameType = 0;
	/**
	 * Card values of the first own-hand message of a deal. null makes the next 10000 subtract
	 * every value; after that only values beyond this list are subtracted.
	 */
	private ArrayList<Integer> bottomCards = null;
	/**
	 * Same role for the partner hand in case 9999: null lets the next 9999 subtract its values
	 * once.
	 */
	private ArrayList<Integer> popBottomCards = null; // 对家手牌
	private int selfCardCount = 0;
	/**
	 * Set by checkEndMarker when accepted text holds 'E', and cleared by cases 10004 and 10002.
	 */
	private boolean endFlag = true;
	private CardCounterView mSelfCardRecoderView;
	private FourLeftCardView mPopCardRecoderView;
	private VoutFourRightView mPlayedCardsRecoder;
	private BitmapEdgeScanner imageUtil;
	private ForegroundNotifier fgNotifyHlper;
	private CardRecognizer cardUtil;
	private SideTileOverlayView myBottomCardsHelper;
	private String execName;
	private int bgColor = 15131875;
	private int textColor = 16777215;

	private Handler handler;

	private String popText = "";
	private String pendingText = "";

	/**
	 * These queues are static, so they are shared with every other user of BitmapQueues. From C to
	 * H the field names do not match the source: queueE and queueC hold BitmapQueues.dipaiQueue,
	 * queueD holds queueE, queueH holds havespQueue and queueG holds queueH.
	 */
	protected static Queue<Bitmap> clearBitmaps = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> queueB = BitmapQueues.queueB;
	protected static Queue<Bitmap> queueM = BitmapQueues.queueM;
	protected static Queue<Bitmap> queueN = BitmapQueues.queueN;

	protected static Queue<Bitmap> queueE = BitmapQueues.dipaiQueue;

	protected static Queue<Bitmap> queueC = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> queueD = BitmapQueues.queueE;
	protected static Queue<Bitmap> queueF = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> queueH = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> queueG = BitmapQueues.queueH;
	protected static Queue<Bitmap> queueI = BitmapQueues.queueI;
	protected static Queue<Bitmap> queueJ = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> queueK = BitmapQueues.queueK;
	protected static Queue<Bitmap> queueL = BitmapQueues.queueL;
	/* The children's name for the pop hand frames. */
	protected static Queue<Bitmap> pendingQueue = BitmapQueues.popSpQueue;
	/**
	 * Copies plane 0 into a bitmap as wide as the row stride, then crops off the padding. Example:
	 * rowStride 4352, pixelStride 4 and width 1080 give padding 32 bytes, so the bitmap is 1088
	 * wide before being cut to 1080.
	 */
	private Bitmap imageToBitmap(Bitmap oldBitmap, Image image, int width, int height) {
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer byteBuffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		int rowPadding = rowStride - pixelStride * width;
		Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, BitmapHelper.PIXEL_CONFIG);
		bitmap.copyPixelsFromBuffer(byteBuffer);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		return bitmap;
	}

	private String gameDate;
	private String leftCrul = "";
	private String leftPlayed = "";
	private String rightCrul = "";
	private String rightPlayed = "";
	private String popCrul = "";
	private String popPlayed = "";

	private String selfCards = "";
	private String popCards = "";

	private String leftCrruls = "";
	private String rightCrruls = "";
	private String popCrruls = "";

	private String lastSelfCards = "";
	private String selfCode = "";

	private String lastPopText = "";
	private String lastPopCards = "";
	/**
	 * Concatenated text of every left and right play in the current game. checkGameEnd and
	 * hasMarkerCount inspect it.
	 */
	private String paiju = "";
	/**
	 * Raw own-hand text from the last 10000 message. checkGameEnd joins it to paiju.
	 */
	private String bottomCardsText = "";
	private Context c;
	/**
	 * gameStarted turns on when an own hand is accepted, and dealtFlag when 10004 runs;
	 * onPlayedCards needs both. gameRunning is set by 10000 and lets onGameOver post 10002 only
	 * once.
	 */
	protected boolean gameStarted = false;
	protected boolean roundActive = false;
	protected boolean dealtFlag = false;
	protected boolean gameRunning = false;
	/**
	 * Several fields refer to the same BitmapQueues queue, so some queues are cleared twice, which
	 * has no further effect.
	 */
	private void clearQueues() {
		clearBitmaps.clear();
		queueB.clear();
		queueC.clear();
		queueD.clear();
		queueE.clear();
		queueF.clear();
		queueG.clear();
		queueH.clear();
		queueI.clear();
		queueJ.clear();
		queueK.clear();
		queueL.clear();
		queueM.clear();
		queueN.clear();
	}

	/**
	 * Clears the three-stage debounce strings for each direction and the partner-hand debounce, so
	 * plays equal to last round's are accepted again. Own-hand state is left as is.
	 */
	private void resetRoundFields() {
		leftCrruls = "";
		leftCrul = "";
		leftPlayed = ""; // 左边玩家出牌
		rightCrruls = "";
		rightCrul = "";
		rightPlayed = "";
		popCrruls = "";
		popCrul = "";
		popPlayed = "";

		lastPopCards = "";
		lastPopText = "";

		popCards = "";
	}
	/**
	 * Like resetRoundFields, but also clears own-hand debounce, the started and dealt flags,
	 * bottomCards and paiju.
	 */
	private void resetAllFields() {
		lastSelfCards = "";
		selfCode = "";
		selfCards = "";
		leftCrruls = "";
		leftCrul = "";
		leftPlayed = ""; // 左边玩家出牌
		rightCrruls = "";
		rightCrul = "";
		rightPlayed = "";

		lastPopCards = "";
		lastPopText = "";

		popCards = "";
		popCrruls = "";
		popCrul = "";
		popPlayed = "";

		dealtFlag = false;
		gameStarted = false;

		bottomCards = null;

		bottomCardsText = "";
		paiju = "";

	}

	public void logStartupInfo() {
		// Aspect ratio rounded half-up to three places, only for the log. Example: 2400 / 1080 =
		// 2.2222 gives 2.222.
		double LW = (double) screenHeight / screenWidth;
		BigDecimal bd = new BigDecimal(LW);
		bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		LW = bd.doubleValue();
		// Example for 1080 by 2400: heightRatio = 1080 / 720 = 1.5 and widthRatio = 2400 / 1280 =
		// 1.875.
		heightRatio = (double) screenWidth / width;
		widthRatio = (double) screenHeight / height;

		int shw = screenWidth % 10;
		int shh = screenHeight % 10;
		int shp = UpdatePrefs.getOpenTopBlack(this);

		if (shp == 1) {
			if (shw > 0 || shh > 0) {
				topb = 1;
			} else {
				topb = 2;
			}
		}
		// A width of 1080 leaves MyApp.counterY unchanged, while 1084 (remainder 4) sets it to 1.
		if (shw > 0) {
			MyApp.counterY = 1;
		}
		String mw = "shw=" + shw + "，shh=" + shh + "，shp=" + shp + "，topb=" + topb;
		String msgx = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "， " + widthRatio + " , " + heightRatio + " , "
				+ LW;
		Logger.writeLog(msgx);
		Logger.writeLog(mw);
		Logger.logError("记牌器", msgx);
	}

	/**
	 * Creates the recognizer, scanner and notifier before the handler handles messages, since
	 * cases 9999 to 10001 call cardUtil. Then it promotes the service with notification id 1879.
	 */
	public void initForeground() {
		cardUtil = new CardRecognizer();
		imageUtil = new BitmapEdgeScanner();
		fgNotifyHlper = new ForegroundNotifier();
		startForeground(1879, fgNotifyHlper.buildNotification(this));
		AppActions.reportGameRun(execName, this, MyApp.currentGameId);
	}

	
	/**
	 * Only sets the flag. Text without 'E' leaves it unchanged, so it is cleared only by the
	 * handler cases.
	 */
	private void checkEndMarker(String hand) {
		if (hand.contains("E")) {
			endFlag = true;
		}
	}

	public void initHandler() {
		Log.e("aaaaa", "aaaaaa");
		// Handler(Callback) binds to the calling thread's looper. onStartCommand runs on the main
		// thread, so every case runs there one at a time, while callbacks from other threads only
		// post. Returning false passes the message on to the base handleMessage, which does
		// nothing.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// New deal: the count is restored and both hand lists are nulled so the next hand
				// messages subtract in full. dealtFlag is turned on so onPlayedCards starts
				// accepting plays, and the views are cleared.
				case 10004: {
					Logger.writeLog("New 获取底牌 \n\r");
					Logger.logInfo(BaseSkService.this.TAG, "获取底牌:: ");
					BaseSkService.this.gameStarted = false;
					BaseSkService.this.bottomCards = BaseSkService.this.popBottomCards = null;
					BaseSkService.this.cardsLeft = BaseSkService.this.totalCards;
					BaseSkService.this.paiju = "";
					BaseSkService.this.endFlag = false;
					BaseSkService.this.dealtFlag = true;
					BaseSkService.this.roundActive = true;
					BaseSkService.this.lastSelfCards = BaseSkService.this.leftCrruls = BaseSkService.this.rightCrruls;
					BaseSkService.this.myBottomCardsHelper.setGameType(BaseSkService.this.gameType);
					BaseSkService.this.mSelfCardRecoderView.reset(true);
					BaseSkService.this.mPopCardRecoderView.clearTexts();
					BaseSkService.this.mPlayedCardsRecoder.resetLabels();
					BaseSkService.this.resetRoundFields();
					break;
				}
				// Partner hand: each character becomes a card value. An empty string changes
				// nothing.
				case 9999: { 
					String text = (String) msg.obj;
					BaseSkService.this.popText = text;
					char[] chars = text.toCharArray();
					ArrayList<Integer> ret = new ArrayList<Integer>();
					for (char c : chars) {
						ret.add(BaseSkService.this.cardUtil.toCardValue(c));
					}
					int count = ret.size();
					if (count != 0) {
						String msgss = "";
						// The pop hand is subtracted from the count only once per deal. Later 9999
						// messages only update the views.
						if (BaseSkService.this.popBottomCards == null) {
							BaseSkService.this.popBottomCards = ret;
							for (int v : ret) {
								msgss += v + " ";
								BaseSkService.this.myBottomCardsHelper.reduceTileCount(v);
								BaseSkService.this.cardsLeft--;
							}
							Logger.writeLog("：getPopspcards:::" + msgss + ", " + ret.size());
							Logger.logInfo(BaseSkService.this.TAG, "对家手牌手牌：" + msgss + "," + ret.size());
						}
						BaseSkService.this.mSelfCardRecoderView.recordCardString(text);
						BaseSkService.this.myBottomCardsHelper.appendText(BaseSkService.this.cardUtil
								.normalizeOcrText(text), "left");
					}
					break;
				}
				// Own hand: marks the game as running, which arms onGameOver, and converts the
				// text to values.
				case 10000: { 
					AppActions.checkCardExpiry(BaseSkService.this.c, BaseSkService.this.gameDate);
					BaseSkService.this.gameRunning = true;
					BaseSkService.this.bottomCardsText = (String) msg.obj;
					char[] chars = BaseSkService.this.bottomCardsText.toCharArray();
					int t = chars.length;
					ArrayList<Integer> ret = new ArrayList<Integer>();
					// For 18 or 19 characters, the character after each 'E' is not converted.
					// Example: "3E4" yields the values of '3' and 'E' only. Other lengths convert
					// every character.
					if (t == 18 || t == 19) {
						for (int k = 0; k < t; k++) {
							ret.add(BaseSkService.this.cardUtil.toCardValue(chars[k]));
							if (chars[k] == 'E') {
								k++;
							}
						}
					} else {
						for (char c : chars) {
							ret.add(BaseSkService.this.cardUtil.toCardValue(c));
						}
					}
					int count = ret.size();
					if (count != 0) {
						String msgss = "";
						if (BaseSkService.this.bottomCards == null) {
							BaseSkService.this.bottomCards = ret;
							for (int v : ret) {
								msgss += v + " ";
								BaseSkService.this.myBottomCardsHelper.reduceTileCount(v);
								BaseSkService.this.cardsLeft--;
							}
						} else {
							// Later hands in the same deal remove one matching entry per stored
							// value and subtract only what is left. Example: stored [3,5] and new
							// [3,5,5,7] leave [5,7]. bottomCards is not replaced, so each later
							// message is compared with the first hand.
							for (int j = 0; j < BaseSkService.this.bottomCards.size(); j++) {
								int nd = BaseSkService.this.bottomCards.get(j);
								for (int i = 0; i < ret.size(); i++) {
									int nk = ret.get(i);
									if (nd == nk) {
										ret.remove(i);
										break;
									}
								}
							}
							for (int v : ret) {
								msgss += v + " ";
								BaseSkService.this.myBottomCardsHelper.reduceTileCount(v);
								BaseSkService.this.cardsLeft--;
							}
							Logger.logInfo(BaseSkService.this.TAG, "底牌" + msgss);
						}
						// The view is reset and then fed the whole text, so it shows the current
						// hand instead of adding to it.
						BaseSkService.this.mSelfCardRecoderView.reset(true);
						BaseSkService.this.mSelfCardRecoderView.recordCardString(BaseSkService.this.bottomCardsText);
						BaseSkService.this.myBottomCardsHelper.appendText(BaseSkService.this.cardUtil
								.normalizeOcrText(BaseSkService.this.bottomCardsText), "right");
						Logger.logInfo(BaseSkService.this.TAG, "手牌：" + BaseSkService.this.bottomCardsText
								+ "," + BaseSkService.this.bottomCardsText.length()); // 卡牌信息
						Logger.writeLog("StartS=" + BaseSkService.this.bottomCardsText + ", " + BaseSkService.this.bottomCardsText.length()); // 卡牌信息
					}
					break;
				}
				case 10001: { 
					String text = (String) msg.obj;
					// obj is "direction,cards", split at the first comma. The only sender here,
					// onPlayedCards, always includes the comma.
					String single = text.substring(text.indexOf(",") + 1);
					String direction = text.substring(0, text.indexOf(","));
					String msgss = "";
					// Only left and right plays are subtracted and added to paiju. Partner plays
					// are shown but not counted.
					if (direction.equals("left") || direction.equals("right")) {
						BaseSkService.this.paiju += single;
						char[] chars = single.toCharArray();
						ArrayList<Integer> ret = new ArrayList<Integer>();
						for (char c : chars) {
							ret.add(BaseSkService.this.cardUtil.toCardValue(c));
						}
						for (int v : ret) {
							msgss += v + " ";
							BaseSkService.this.myBottomCardsHelper.reduceTileCount(v);
							BaseSkService.this.cardsLeft--;
						}
						BaseSkService.this.mSelfCardRecoderView.recordCardString(single);
					}
					char[] chars = single.toCharArray();
					ArrayList<String> ret = new ArrayList<String>();
					for (char c : chars) {
						ret.add(BaseSkService.this.cardUtil.toCardName(c));
					}
					String singleName = "";
					for (String name : ret) {
						singleName += name;
					}
					Logger.writeLog("：出牌—" + singleName + "，剩余：" + BaseSkService.this.cardsLeft);
					// Partner plays go to mPlayedCardsRecoder, and every other direction goes to
					// mPopCardRecoderView.
					if (direction.equals("pop")) {
						BaseSkService.this.mPlayedCardsRecoder.appendLabel(singleName, direction);
					} else {
						BaseSkService.this.mPopCardRecoderView.appendText(singleName, direction);
					}
					Logger.logInfo(BaseSkService.this.TAG, direction + "?出牌：" + singleName + " ，剩余："
							+ BaseSkService.this.cardsLeft);
					break;
				}
				case 10002: { 
					Logger.writeLog("：牌结束啦， 出牌：" + BaseSkService.this.paiju.length() + "，" + BaseSkService.this.paiju + "\n");
					Logger.logInfo(BaseSkService.this.TAG,
							"牌结束啦:: " + BaseSkService.this.paiju.length() + "，" + BaseSkService.this.paiju);
					// This is the full end-of-game reset. cardsLeft goes back to totalCards, and
					// popPending is cleared so a new pop hand can be sent.
					BaseSkService.this.gameStarted = gameRunning = BaseSkService.this.dealtFlag = false;
					BaseSkService.this.popPending = false;
					BaseSkService.this.bottomCards = BaseSkService.this.popBottomCards = null;
					BaseSkService.this.popText = BaseSkService.this.bottomCardsText = "";
					BaseSkService.this.cardsLeft = BaseSkService.this.totalCards;
					BaseSkService.this.paiju = "";
					BaseSkService.this.endFlag = false;
					BaseSkService.this.roundCounter = 0;
					BaseSkService.this.roundActive = false;
					BaseSkService.this.selfCards = BaseSkService.this.selfCode = BaseSkService.this.lastSelfCards = "";
					BaseSkService.this.resetRoundFields();
					BaseSkService.this.myBottomCardsHelper.setGameType(BaseSkService.this.gameType);
					BaseSkService.this.mSelfCardRecoderView.reset(true);
					BaseSkService.this.mPopCardRecoderView.clearTexts();
					BaseSkService.this.mPlayedCardsRecoder.resetLabels();
					BaseSkService.this.pendingText = "";
					AppActions.checkCardExpiry(BaseSkService.this.c, BaseSkService.this.gameDate);
					break;
				}
				// Only logs; no state changes.
				case 10003: {
					Logger.logInfo(BaseSkService.this.TAG, "牌值扫描:: ");
					break;
				}
				default:
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Queues are cleared before 10002 is posted, so stale frames are dropped right away while the
	 * field reset waits its turn on the handler thread. Exceptions are printed and the call
	 * returns.
	 */
	public void onGameOver() {
		try {
			if (this.gameRunning) {
				this.gameRunning = false;
				this.clearQueues();
				Log.e(this.TAG, "gameOver = ");
				Message message = Message.obtain();
				message.what = 10002;
				this.handler.sendMessage(message);
			} else {
				Log.e(this.TAG, "gameOver = 重复 ");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void checkGameEnd() {
		// 13 values with 8 each plus one value with 4 add up to 108, the same as totalCards. The game
		// only ends when the count reached 0 and the played and hand text together hold exactly
		// those counts.
		if (this.cardsLeft == 0 && this.gameStarted && this.cardUtil
				.hasAllCardCounts(this.paiju + this.bottomCardsText, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
			this.onGameOver();
		}
	}
	/**
	 * True from the first accepted own hand until 10002, resetGame or releaseAll.
	 */
	public boolean isRunning() {
		return gameStarted;
	}
	/**
	 * Creates and shows the four overlays. onStartCommand calls it only while myBottomCardsHelper
	 * is null, so a repeated start keeps the same views.
	 */
	public void initComponents() {
		myBottomCardsHelper = new SideTileOverlayView(this);
		myBottomCardsHelper.setGameType(gameType);
		myBottomCardsHelper.show();

		mSelfCardRecoderView = new CardCounterView(this);
		mSelfCardRecoderView.show();
		mPopCardRecoderView = new FourLeftCardView(this);
		mPopCardRecoderView.show();
		mPlayedCardsRecoder = new VoutFourRightView(this);
		mPlayedCardsRecoder.show();
	}
	/**
	 * Puts every field and view back to the pre-game state directly, without posting to the
	 * handler. The views must already exist.
	 */
	public void resetGame() {
		clearQueues();

		resetAllFields();

		dealtFlag = false;
		gameStarted = false;
		popPending = false;

		bottomCards = null;
		popBottomCards = null;
		cardsLeft = totalCards;

		popCrruls = rightCrruls = leftCrruls = lastSelfCards = lastPopCards = "";

		resetRoundFields();

		myBottomCardsHelper.setGameType(gameType);
		mSelfCardRecoderView.reset(true);
		mPopCardRecoderView.clearTexts();
		mPlayedCardsRecoder.resetLabels();
	}
	/**
	 * Hides the overlays without touching counting state; resumeComponents shows them again.
	 */
	public void pauseComponents() {
		mSelfCardRecoderView.hide();
		mPopCardRecoderView.hide();
		mPlayedCardsRecoder.hide();
		myBottomCardsHelper.hide();
	}
	public void resumeComponents() {
		mSelfCardRecoderView.show();
		mPopCardRecoderView.show();
		mPlayedCardsRecoder.show();
		myBottomCardsHelper.show();
	}

	/**
	 * Resets state, then releases the capture chain from reader to projection, closes the
	 * overlays, drops pending handler messages so none touch closed views, and leaves foreground.
	 */
	public void releaseAll() {
		resetGame();
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		if (vrVirtualDisplay != null) {
			vrVirtualDisplay.release();
			vrVirtualDisplay = null;
		}
		if (msMediaProjection != null) {
			msMediaProjection.stop();
			msMediaProjection = null;
		}

		myBottomCardsHelper.toggle();
		mSelfCardRecoderView.toggle();
		mPopCardRecoderView.toggle();
		mPlayedCardsRecoder.dismiss();

		handler.removeCallbacksAndMessages(null);
		fgNotifyHlper.stopForegroundService(this);
	}
	/**
	 * Example: a 1080-high frame with virtualHeight 0 uses 540, giving ratio 2.
	 */
	protected double getScaleRatio(Bitmap bitmap, int virtualHeight) {
		if (virtualHeight == 0) {
			virtualHeight = 540;
		}
		return (double) bitmap.getHeight() / virtualHeight;
	}

	/**
	 * Returns null when there is no reader, no new frame or an exception. A negative virtualHeight
	 * returns the frame unscaled and uncropped.
	 */
	protected Bitmap captureBitmap(int virtualHeight) {
		Bitmap bitmap = null;
		try {
			if (imageReader != null) {
				// acquireLatestImage returns the newest frame and discards older ones. The image
				// is closed in finally so the reader's three buffers do not run out.
				Image image = imageReader.acquireLatestImage();
				if (image != null) {
					try {
					bitmap = imageToBitmap(null, image, screenHeight, screenWidth);
					} finally {
					image.close();
					}
				}
				if (bitmap != null && virtualHeight >= 0 && bitmap != null) {
					double ratio = getScaleRatio(bitmap, virtualHeight);
					bitmap = scaleBitmap(bitmap, ratio);
                    // topb is only set in logStartupInfo, and only when the open-top-black preference is 1,
                    // so otherwise no strip is cropped.
                    if(topb>0) {
						// topCropHeight is worked out once, from the first scaled bitmap, and then reused.
						// If that result is 0 it is worked out again on every capture.
						if(topCropHeight==0) {
							topCropHeight = computeCropHeight(bitmap.getHeight());
						}
						if(topCropHeight>0) {
							bitmap = imageUtil.cropRect(bitmap, 0, topCropHeight, bitmap.getWidth(), bitmap.getHeight() - topCropHeight);
						}
                    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Only shrinks. Example: ratio 2 turns 2340 by 1080 into 1170 by 540, while a ratio of 1 or
	 * less returns the same bitmap.
	 */
	protected Bitmap scaleBitmap(Bitmap bitmap, double ratio) {
		int reqWidth;
		int reqHeight;
		if (ratio > 1) {
			reqWidth = (int) (bitmap.getWidth() / ratio);
			reqHeight = (int) (bitmap.getHeight() / ratio);

		} else {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
	}

	/**
	 * Scales 15 pixels at the 720 reference width to the given height. Example: 540 gives 540 /
	 * 720 = 0.75 and (int) 11.25 = 11, and 1080 gives 22.
	 */
	protected int computeCropHeight(int bheight) {
		double thd = (double) bheight / (double) width;
		int tc = (int) (15 * thd);

		String r = "h=" + bheight + "," + "tch=" + tc + ",thd=" + thd;
		Logger.writeLog("曲面 -" + r);
		return tc;
	}
	/**
	 * Arguments are stored by name. Callers must follow this parameter order, which differs from
	 * the field order (offsetT comes before offsetS, scaleB and scaleC come later).
	 */
	public void applyLayout(double heightRatio, double widthRatio, float leftOffset, float topOffset, float rightOffset,
			float bottomOffset, float centerX, float centerY, float scaleA, float offsetT, float offsetS, float scaleB,
			float scaleC, float offsetU, int gapX, int gapY, int[] cropRegion) {
		this.heightRatio = heightRatio;
		this.widthRatio = widthRatio;
		this.leftOffset = leftOffset;
		this.topOffset = topOffset;
		this.rightOffset = rightOffset;
		this.bottomOffset = bottomOffset;
		this.centerX = centerX;
		this.centerY = centerY;
		this.scaleA = scaleA;
		this.offsetT = offsetT;
		this.offsetS = offsetS;
		this.scaleB = scaleB;
		this.scaleC = scaleC;
		this.offsetU = offsetU;
		this.gapX = gapX;
		this.gapY = gapY;
		this.cropRegion = cropRegion;
		System.out.println("virH=" + heightRatio);
	}
	public void initDisplay(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDpi = metrics.densityDpi;

		//屏幕对象
		MyApp app = (MyApp) context;
		mProjectionManager = app.getProjectionManager();
		mResultCode = app.getResultCode();
		mProjectionIntent = app.getProjectionIntent();
		// 截屏对象
		if (mProjectionManager != null) {
			msMediaProjection = mProjectionManager.getMediaProjection(mResultCode, mProjectionIntent);

			if (msMediaProjection != null) {
				// The reader and virtual display are sized screenHeight by screenWidth, and the
				// reader keeps up to 3 frames. If the manager or projection is null, nothing is
				// created and captureBitmap returns null.
				imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
				vrVirtualDisplay = msMediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			}
		}
	}

	/**
	 * A 27-character reading is stored on first sight and accepted on the next identical reading,
	 * unless it equals the last accepted hand. Other lengths are never accepted but still logged.
	 */
	public void onSelfCardsDetected(String text) {
		boolean shouldSend = false;
		if (text.length() == 27) {
			if (this.selfCards.equals(text)) {
				if (!this.lastSelfCards.equals(text)) {
					shouldSend = true;
				}
			} else {
				this.selfCards = text;
			}
		}
		if (shouldSend) {
			// The first accepted hand starts the game and posts 10000. A different stable hand
			// while started is taken as a new game, and onGameOver ends the current one.
			if (!this.gameStarted) {
				this.selfCardCount = text.length();
				this.gameStarted = true;
				this.lastSelfCards = text;
				this.checkEndMarker(text);
				Message msg = Message.obtain();
				msg.what = 10000;
				msg.obj = text;
				this.handler.sendMessage(msg);
			} else {
				String msgs = "—有新手牌：" + text + ",result=" + text.length() + ",SelfcardNum=" + this.selfCardCount
						+ "\n\r";
				Logger.writeLog(msgs);
				this.onGameOver();
			}
		}
		if (!text.equals(this.lastSelfCards)) {
			Logger.writeLog("FindSP：" + text + ",Len=" + text.length() + ",BAK=" + this.lastSelfCards);
		}
	}

	/**
	 * A play is accepted only after three identical consecutive readings for one direction.
	 * Example: "33" is stored in leftPlayed, then leftCrul, and on the third call is sent and
	 * stored in leftCrruls. A fourth "33" is ignored until resetRoundFields clears it.
	 */
	public void onPlayedCards(String direction, String cards) {
		if (this.gameStarted && this.dealtFlag) {
			boolean shouldSend = false;
			if (direction.equals("left")) {
				if (this.leftPlayed.equals(cards)) {
					if (this.leftCrul.equals(cards)) {
						if (!this.leftCrruls.equals(cards)) {
							shouldSend = true;
							this.leftCrruls = cards;
						}
					} else {
						this.leftCrul = cards;
					}
				} else {
					this.leftPlayed = cards;
				}
			} else if (direction.equals("right")) {
				if (this.rightPlayed.equals(cards)) {
					if (this.rightCrul.equals(cards)) {
						if (!this.rightCrruls.equals(cards)) {
							shouldSend = true;
							this.rightCrruls = cards;
						}
					} else {
						this.rightCrul = cards;
					}
				} else {
					this.rightPlayed = cards;
				}
			} else if (direction.equals("pop")) {
				if (this.popPlayed.equals(cards)) {
					if (this.popCrul.equals(cards)) {
						if (!this.popCrruls.equals(cards)) {
							shouldSend = true;
							this.popCrruls = cards;
						}
					} else {
						this.popCrul = cards;
					}
				} else {
					this.popPlayed = cards;
				}
			}
			if (shouldSend) {
				String txt = cards;
				// 'E' is removed from the play when hasMarkerCount, given paiju, the play and a
				// count of 4, returns true.
				if (txt.contains("E")) {
					if (this.cardUtil.hasMarkerCount(this.paiju, txt, "E", 4)) {
						txt = txt.replace("E", "");
					}
				}
				txt = txt.trim();
				// A play that is empty after trimming is not posted.
				if (txt.length() != 0) {
					this.checkEndMarker(txt);
					Message msg = Message.obtain();
					msg.what = 10001;
					msg.obj = direction + "," + txt;
					this.handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Same two-reading check as for the own hand. It posts 9999 only once a game has started and
	 * while no partner hand is pending, so at most once per game or reset.
	 */
	public void onPopCardsDetected(String cards) {
		boolean shouldSend = false;
		if (cards.length() == 27) {
			if (this.popCards.equals(cards)) {
				if (!this.lastPopCards.equals(cards)) {
					shouldSend = true;
				}
			} else {
				this.popCards = cards;
			}
		}
		if (shouldSend && !popPending && gameStarted) {
			this.popPending = true;
			this.lastPopCards = cards;
			this.checkEndMarker(cards);
			Message msg = Message.obtain();
			msg.what = 9999;
			msg.obj = cards;
			this.handler.sendMessage(msg);
		}
		if (!cards.equals(this.lastPopCards)) {
			String msgs = "Find_popSP：" + cards + ",Len=" + cards.length() + ",BAK=" + this.lastPopCards;
			Logger.writeLog(msgs);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Keeps the service as the context for checkCardExpiry in the handler.
		c = this;
		ForegroundNotifier.startForegroundNotification(this, this);
		Log.e(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		// releaseAll needs the views and handler from onStartCommand.
		super.onDestroy();
		releaseAll();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		intent.getExtras();
		// "exec" is passed to reportGameRun, and "gdate" to checkCardExpiry in cases 10000 and
		// 10002.
		this.execName = intent.getStringExtra("exec");
		this.gameDate = intent.getStringExtra("gdate");
		// logStartupInfo and initComponents must run before initHandler and the detection callbacks. The
		// handlers use the views, and the callbacks send to the handler.
		logStartupInfo();
		if (myBottomCardsHelper == null) {
			initComponents();
		}
		initForeground();
		// Each start command builds a new handler; messages already queued on the old one still
		// run against this same instance.
		initHandler();
		Log.e(TAG, "onStartCommand，stringVal=" + this.execName + "，gtimes=" + this.gameDate);
		// If the process is killed, the system redelivers the last intent, so intent is not null
		// on a restart.
		return Service.START_REDELIVER_INTENT;
	}
	/**
	 * Unlike clearQueues, this leaves dipaiQueue (queueC and queueE) and BitmapQueues.queueE
	 * (queueD). Neither method clears pendingQueue.
	 */
	public void clearBitmapQueues() {
		clearBitmaps.clear();
		queueB.clear();
		queueF.clear();
		queueG.clear();
		queueH.clear();
		queueI.clear();
		queueJ.clear();
		queueK.clear();
		queueL.clear();
		queueM.clear();
		queueN.clear();
	}

}
