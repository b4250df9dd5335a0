/*
 * A foreground Android service captures the screen through a media projection and receives
 * recognized card strings for the player's own hand, a partner ("pop") hand and the cards played
 * by the left, right and pop sides. It tracks the remaining cards on overlay views. The
 * recognition callbacks onSelfCardFound and onOutCards filter out unstable readings and post
 * numbered messages to a Handler. The Handler's callback updates the remaining count, the card
 * tray, the counter view and the text panels. onStartCommand must build the components, services
 * and handler before any callback posts, and initProjection must run before captureBitmap can
 * return a frame. gameOver and message 10002 close a round, and releaseAll tears down the
 * projection, the overlays and the foreground state.
 */
package com.ixtazo.mn.yhp.service.parents.now.sk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardTrayHorizontal;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class BaseSk1Service extends Service {
	private String tag = "BaseSk1Service";
	private MediaProjectionManager mediaProjectionManager = null;
	private MediaProjection mediaProjection = null;
	private VirtualDisplay virtualDisplay = null;
	private ImageReader imageReader = null;
	private boolean projectionStarted = false;

	/**
	 * These queues are static and shared through BitmapQueues, so every instance and any other
	 * holder of BitmapQueues see the same contents. mainQueue and handQueue both point at
	 * selfQueue, so clearing either one empties that single queue.
	 */
	protected static Queue<Bitmap> mainQueue = BitmapQueues.selfQueue;
	protected static Queue<Bitmap> auxQueue = BitmapQueues.auxQueue;
	protected static Queue<Bitmap> selfOutQueue = BitmapQueues.selfOutQueue;
	protected static Queue<Bitmap> selfOutBackupQueue = BitmapQueues.selfOutBackupQueue;
	protected static Queue<Bitmap> selfOutExtraQueue = BitmapQueues.selfOutExtraQueue;

	protected static Queue<Bitmap> leftOutQueue = BitmapQueues.leftQueue;
	protected static Queue<Bitmap> leftOutExtraQueue = BitmapQueues.leftOutExtraQueue;
	protected static Queue<Bitmap> leftOutBackupQueue = BitmapQueues.leftOutBackupQueue;

	protected static Queue<Bitmap> handQueue = BitmapQueues.selfQueue;
	protected static Queue<Bitmap> bottomQueue = BitmapQueues.dipaiQueue;

	protected static Queue<Bitmap> rightOutQueue = BitmapQueues.rightQueue;
	protected static Queue<Bitmap> rightOutBackupQueue = BitmapQueues.rightOutBackupQueue;
	protected static Queue<Bitmap> rightOutExtraQueue = BitmapQueues.rightOutExtraQueue;
	protected static Queue<Bitmap> maskedQueue = BitmapQueues.maskedQueue;
	/* The children's names: hand frames before the round, full frames in it and their copies. */
	protected static Queue<Bitmap> bitmapQueueI = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> bitmapQueueN = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bitmapQueueP = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> bitmapQueueK = BitmapQueues.bitmapQueueK;


	private int projectionResultCode;
	private Intent projectionIntent;

	private String roundText = "";
	private int screenWidth;
	private int screenHeight;
	private int screenDensity;
	/**
	 * These are the reference resolution used by logScreenInfo to derive scaleX and scaleY.
	 */
	private int baseWidth = 720;
	private int baseHeight = 1280;

	/**
	 * Each card id taken off the tray lowers this by one. It is restored to totalCards at round
	 * boundaries, and checkRoundEnd treats zero as one of its end conditions.
	 */
	private int remainingCount = 84;
	private int totalCards = 84;
	private int outCount = 0;
	private int gameType = 1;
	private String playedText = "";
	private String selfCardsText = "";

	private ArrayList<Integer> selfCardList = null;
	private String popText = "";
	private ArrayList<Integer> popCardList = null;
	private int selfCardLen = 0;
	private int popCardLen = 0;

	/**
	 * The fields onSelfCardFound and onOutCards read are selfReady and popReady. onOutCards
	 * ignores every reading until both are true.
	 */
	protected boolean selfReady = false;//自己手牌ready
	protected boolean roundActive = false;//一轮牌
	protected boolean popReady = false;

	protected boolean gameRunning = false;
	protected boolean popHidden = false;
	private CardRecognizer cardCodec;
	private BitmapEdgeScanner cardTable;
	private ForegroundNotifier floatWindow;
	private Handler handler;

	private CardTrayHorizontal cardDeck;
	private CardCounterView handTracker;
	private FourLeftCardView cardSpPanel;
	private VoutFourRightView popPanel;
	private String execArg;

	private int colorLeft = 0xE6E4E3;
	private int colorRight = 0xFFFFFF;

	/**
	 * This is set by markEFlag whenever a reported text contains 'E', and cleared by messages
	 * 10002 and 10004.
	 */
	private boolean eFlag = true;
	protected double scaleX = 0;
	protected double scaleY = 0;

	/**
	 * Each side keeps three strings. The first holds the latest reading, the second holds a
	 * reading seen twice in a row, and the *Last field holds the text most recently reported.
	 */
	private String leftText = "";
	private String rightText = "";
	private String popTextA = "";
	private String selfTextA = "";

	private String extraText = "";
	private String leftBak2 = "";
	private String rightBak2 = "";
	private String popBak2 = "";
	private String selfBak = "";
	private String extraBak = "";

	private String leftLast = "";
	private String rightLast = "";
	private String popLast = "";
	private String selfLast = "";
	private String extraLast = "";
	private Context appContext;
	private String gdateArg;

	/**
	 * This empties the side and hand queues but not the four queues behind bitmapQueueI/N/P/K.
	 * gameOver calls it before posting 10002, so stale frames are dropped before the round state
	 * is reset.
	 */
	private void clearQueues() {
		mainQueue.clear();
		auxQueue.clear();
		selfOutQueue.clear();
		selfOutBackupQueue.clear();
		selfOutExtraQueue.clear();

		leftOutQueue.clear();
		leftOutExtraQueue.clear();
		leftOutBackupQueue.clear();

		handQueue.clear();

		bottomQueue.clear();

		rightOutQueue.clear();
		rightOutBackupQueue.clear();
		rightOutExtraQueue.clear();

		maskedQueue.clear();
	}

	/**
	 * This clears the left, right, pop and extra readings but leaves the self strings, so the
	 * own-hand reading survives a reset.
	 */
	private void resetTexts() {
		leftLast = "";
		extraText = "";
		leftBak2 = "";
		leftText = "";

		rightLast = "";
		rightBak2 = "";
		rightText = "";

		popLast = "";
		extraBak = "";
		popBak2 = "";
		popTextA = "";
		extraLast = "";
	}

	/**
	 * This only ever sets the flag. Clearing it happens in the round-reset messages.
	 */
	private void markEFlag(String text) {
		if (text.contains("E")) {
			eFlag = true;
		}
	}

	/**
	 * Unlike resetTexts, this also clears the self readings, both readiness flags, the own card
	 * list and the played text. popCardList is left to the caller.
	 */
	private void resetRound() {
		selfLast = "";
		selfBak = "";
		selfTextA = "";

		leftLast = "";
		extraText = "";
		leftBak2 = "";
		leftText = "";

		rightLast = "";
		rightBak2 = "";
		rightText = "";

		popLast = "";
		extraBak = "";
		popBak2 = "";
		popTextA = "";
		extraLast = "";

		popReady = false;

		selfReady = false;
		selfCardList = null;
		selfCardsText = "";
		playedText = "";
	}

	/**
	 * The reader was created landscape, screenHeight wide and screenWidth tall, so a row holds
	 * screenHeight pixels. For example, with screenHeight 2340, pixelStride 4 and rowStride 9472,
	 * rowPadding is 112 and paddedWidth is 2368. The padded bitmap is then cropped back to 2340
	 * columns. The method returns null when there is no reader, when no new image is ready, or
	 * when any step throws.
	 */
	public Bitmap captureBitmap(int type) {
		Bitmap bitmap = null;
		try {
			if (imageReader != null) {
				Image image = imageReader.acquireLatestImage();
				if (image != null) {
					try {

					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					int rowPadding = rowStride - pixelStride * screenHeight;
					int paddedWidth = screenHeight + rowPadding / pixelStride;

					bitmap = Bitmap.createBitmap(paddedWidth, screenWidth, BitmapHelper.PIXEL_CONFIG);
					bitmap.copyPixelsFromBuffer(buffer);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenHeight, screenWidth);

					} finally {
					// Closing in finally returns the image to the reader. The reader holds at most
					// three images, and acquireLatestImage fails once all of them are held.
					image.close();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}


	/**
	 * The context must be the MyApp application object, because the cast throws otherwise. The
	 * projection result code and intent are taken from it, and both screen sizes come from the
	 * real display metrics.
	 */
	public void initProjection(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getRealMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		screenDensity = displayMetrics.densityDpi;
		MyApp app = (MyApp) context;
		mediaProjectionManager = app.getProjectionManager();
		projectionResultCode = app.getResultCode();
		projectionIntent = app.getProjectionIntent();

		if (mediaProjectionManager != null) {
			mediaProjection = mediaProjectionManager.getMediaProjection(projectionResultCode, projectionIntent);
			if (mediaProjection != null) {
				// Width and height are swapped here, matching the crop in captureBitmap. Format 1
				// is PixelFormat.RGBA_8888, which gives the 4-byte pixel stride that the buffer
				// copy relies on.
				imageReader = ImageReader.newInstance(screenHeight, screenWidth, 1, 3);
				virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenHeight, screenWidth, screenDensity, 16, imageReader.getSurface(), null, null);
			}
		}
	}

	public void onSelfCardFound(String cardText) {
		boolean notify = false;
		int cardLength = cardText.length();

		// report only once the same text was read three times in a row and differs from the last report
		if (cardLength == 21) {
			if (selfTextA.equals(cardText)) {
				if (selfBak.equals(cardText)) {
					if (!selfLast.equals(cardText)) {
						notify = true;
					}
				} else {
					selfBak = cardText;
				}
			} else {
				selfTextA = cardText;
			}
		}

		if (notify) {
			// A first confirmed hand starts the round through message 10000. When a hand is
			// already held, a different confirmed 21-character hand is taken as a new deal and
			// ends the current game. selfLast is not updated in that branch.
			if (!selfReady) {
				selfCardLen = cardText.length();
				selfReady = true;
				selfLast = cardText;
				markEFlag(cardText);
				Message msg = Message.obtain();
				msg.what = 10000;
				msg.obj = cardText;
				handler.sendMessage(msg);
			} else {
				Logger.writeLog("—有新手牌：" + cardText + ",result=" + cardText.length() + ",SelfcardNum=" + selfCardLen + "\n\r");
				gameOver();
			}
		}

		// Every reading that differs from the last reported hand is logged, including the
		// unconfirmed ones.
		if (!cardText.equals(selfLast)) {
			String log = "FindSP：" + cardText + ",Len=" + cardText.length() + ",BAK=" + selfLast;
			Logger.writeLog(log);
		}
	}

	/**
	 * The side must be "left", "right" or "pop". Any other side changes nothing and never
	 * notifies. Unlike the self path, a report here immediately stores the text in that side's
	 * *Last field.
	 */
	public void onOutCards(String side, String cardText) {
		if (!selfReady || !popReady) return;

		boolean notify = false;

		// report only once the same text was read three times in a row and differs from the last report
		if (side.equals("left")) {
			if (leftText.equals(cardText)) {
				if (leftBak2.equals(cardText)) {
					if (!leftLast.equals(cardText)) {
						leftLast = cardText;
						notify = true;
					}
				} else {
					leftBak2 = cardText;
				}
			} else {
				leftText = cardText;
			}
		} else if (side.equals("right")) {
			if (rightText.equals(cardText)) {
				if (rightBak2.equals(cardText)) {
					if (!rightLast.equals(cardText)) {
						rightLast = cardText;
						notify = true;
					}
				} else {
					rightBak2 = cardText;
				}
			} else {
				rightText = cardText;
			}
		} else if (side.equals("pop")) {
			if (popTextA.equals(cardText)) {
				if (popBak2.equals(cardText)) {
					if (!popLast.equals(cardText)) {
						popLast = cardText;
						notify = true;
					}
				} else {
					popBak2 = cardText;
				}
			} else {
				popTextA = cardText;
			}
		}


		if (notify) {

			// 'E' characters are stripped when the recognizer's marker check over playedText and
			// this reading passes. A reading that is empty after trimming posts nothing. The
			// message payload is "side,cards".
			String filtered = cardText;
			if (cardText.contains("E") && cardCodec.hasMarkerCount(playedText, cardText, "E", 4)) {
				filtered = cardText.replace("E", "");
			}

			filtered = filtered.trim();
			if (filtered.length() != 0) {
				markEFlag(filtered);
				Message msg = Message.obtain();
				msg.what = 10001;
				msg.obj = side + "," + filtered;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * This is the same as clearQueues except that the three selfOut queues are kept.
	 */
	public void clearSomeQueues() {
		mainQueue.clear();
		auxQueue.clear();

		leftOutQueue.clear();

		leftOutExtraQueue.clear();
		leftOutBackupQueue.clear();

		handQueue.clear();
		bottomQueue.clear();
		rightOutQueue.clear();
		rightOutBackupQueue.clear();
		rightOutExtraQueue.clear();
		maskedQueue.clear();
	}


	/**
	 * Besides logging, this sets scaleX and scaleY from the screen sizes that initProjection
	 * stored. For example, 1080×2340 gives scaleX 2340/1280 = 1.828125 and scaleY 1080/720 = 1.5,
	 * and the logged ratio 2340/1080 rounds to 2.167.
	 */
	public void logScreenInfo() {
		double v = (double) screenHeight / screenWidth;
		BigDecimal bigDecimal = new BigDecimal(v);
		double v1 = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
		scaleX = (double) screenHeight / baseHeight;
		scaleY = (double) screenWidth / baseWidth;

		String log = "启动：" + SessionInfo.describe() + "：类型—" + gameType + "，分辨=" + screenWidth
				+ " , " + screenHeight + " , " + scaleX + " , " + scaleY + " , " + v1;

		Logger.writeLog(log);
		Logger.logError("记牌器", log);
	}

	public BaseSk1Service() {
	}

	/**
	 * Binding is not supported, so clients must start the service rather than bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// TODO: Return the communication channel to the service.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;

		ForegroundNotifier.startForegroundNotification(this, appContext);

		Log.e(tag, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseAll();
	}

	/**
	 * The "exec" and "gdate" extras are kept for the run report and the expiry checks. Components
	 * are built only on the first start, while the recognizer, notifier and handler are recreated
	 * on every start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			intent.getExtras();
			execArg = intent.getStringExtra("exec");
			gdateArg = intent.getStringExtra("gdate");
		}
		logScreenInfo();
		if (cardDeck == null) {
			initComponents();
		}
		initServices();
		initHandler();
		Log.e(tag, "onStartCommand，stringVal=" + execArg + "，gtimes=" + gdateArg);

		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * This posts the notifier's notification as the foreground notification under id 1879, and
	 * then reports the run with the exec argument and the current game id.
	 */
	public void initServices() {
		cardCodec = new CardRecognizer();
		cardTable = new BitmapEdgeScanner();
		floatWindow = new ForegroundNotifier();
		int notificationId = 1879;
		Notification notification = floatWindow.buildNotification(this);
		startForeground(notificationId, notification);

		AppActions.reportGameRun(execArg, this, MyApp.currentGameId);
	}

	/**
	 * Handler(Callback) binds to the looper of the calling thread, which is the main looper when
	 * this is called from onStartCommand. All state changes made in the cases below therefore run
	 * there, one message at a time.
	 */
	public void initHandler() {
		Log.e("aaaaa", "aaaaaa");
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {



					case 9999: {
						String cardText = (String) msg.obj;
						popText = cardText;
						char[] chars = cardText.toCharArray();
						int length = chars.length;
						ArrayList<Integer> cardIds = new ArrayList<>();
						// For 18- or 19-character strings, the character after each 'E' is
						// skipped. For example, "3E5" would yield ids for '3' and 'E' only. Other
						// lengths map each character to one id.
						if (length == 18 || length == 19) {
							for (int i = 0; i < length; i++) {
								cardIds.add(cardCodec.toCardValue(chars[i]));
								if (chars[i] == 'E') {
									i++;
								}
							}
						} else {
							for (char ch : chars) {
								cardIds.add(cardCodec.toCardValue(ch));
							}
						}
						if (cardIds.size() == 0) {

							return false;
						}
						String log = "";
						// Only the first partner hand of a round is taken off the tray and
						// counted. Later 9999 messages refresh only the counter view and the
						// panel.
						if (popCardList == null) {
							popCardList = cardIds;
							for (int cardId : cardIds) {
								log += cardId + " ";
								cardDeck.removeCard(cardId);
								remainingCount--;
							}

							Logger.writeLog("：getPopspcards:::" + log + ", " + cardIds.size());
							Logger.logInfo(tag,"对家手牌手牌："+log+","+cardIds.size());
						}


						handTracker.reset(true);
						handTracker.recordCardString(cardText);

						cardSpPanel.appendText(cardCodec.normalizeOcrText(cardText), "popSp");
						break;
					}

					// This case starts the game and checks expiry.
					case 10000: {//第一轮自己手牌
						AppActions.checkCardExpiry(appContext, gdateArg);
						gameRunning = true;
						String cardText = (String) msg.obj;
						selfCardsText = cardText;
						char[] chars = cardText.toCharArray();
						int length = chars.length;
						ArrayList<Integer> cardIds = new ArrayList<>();
						if (length == 18 || length == 19) {
							for (int i = 0; i < length; i++) {
								cardIds.add(cardCodec.toCardValue(chars[i]));
								if (chars[i] == 'E') {
									i++;
								}
							}
						} else {
							for (char ch : chars) {
								cardIds.add(cardCodec.toCardValue(ch));
							}
						}
						String log = "";
						if (cardIds.size() == 0) {

							return false;
						}
						// On the first hand every id is removed from the tray. Later hands are
						// matched against the known list, one removal per known card, so only the
						// new cards remain. For example, known [3,4,5] and new [3,4,5,9,9] leave
						// [9,9], and remainingCount drops by 2.
						if (selfCardList == null) {
							selfCardList = cardIds;
							for (int cardId : cardIds) {
								log += cardId + " ";
								cardDeck.removeCard(cardId);
								remainingCount--;
							}
							Logger.writeLog("：getSelfCARD:::" + log + ", " + cardIds.size());
							Logger.logInfo(tag,"手牌："+log+","+cardIds.size());
						} else {

							for (int i = 0; i < selfCardList.size(); i++) {
								int known = selfCardList.get(i);

								for (int j = 0; j < cardIds.size(); j++) {
									if (known == cardIds.get(j)) {
										// Here j is an int, so remove(int) deletes by index rather
										// than by value.
										cardIds.remove(j);
										break;
									}
								}
							}

							for (int cardId : cardIds) {
								log += cardId + " ";
								cardDeck.removeCard(cardId);
								remainingCount--;
							}
							Logger.logInfo(tag,"底牌"+log);
						}


						handTracker.reset(true);
						handTracker.recordCardString(cardText);

						cardSpPanel.appendText(cardCodec.normalizeOcrText(cardText), "mySp");
						break;
					}

					case 10001: {
						String result = (String) msg.obj;
						// The payload is split at the first comma into the side key and the card
						// characters. Unlike the hand cases, each character here counts as exactly
						// one card. playedText accumulates these characters for checkRoundEnd and
						// for the 'E' check in onOutCards.
						String cardStr = result.substring(result.indexOf(",") + 1);
						playedText = playedText + cardStr;
						char[] chars = cardStr.toCharArray();
						ArrayList<Integer> cardIds = new ArrayList<>();
						for (char ch : chars) {
							cardIds.add(cardCodec.toCardValue(ch));
						}
						String sub = "";
						for (int cardId : cardIds) {
							sub = sub + cardId + " ";
							cardDeck.removeCard(cardId);
							remainingCount--;
						}
						handTracker.recordCardString(cardStr);

						String result1 = (String) msg.obj;
						String sideKey = result1.substring(0, result1.indexOf(","));

						char[] chars1 = cardStr.toCharArray();
						ArrayList<String> cardNames = new ArrayList<>();
						String names = "";
						for (char ch : chars1) {
							String name = cardCodec.toCardName(ch);
							cardNames.add(name);
						}
						for (String name : cardNames) {
							names += name;
						}
						Logger.writeLog("：出牌—" + sub + "，剩余：" + remainingCount);

						// Cards played by the partner go to popPanel, and cards from every other
						// side go to cardSpPanel.
						if (sideKey.equals("pop")) {
							popPanel.appendLabel(names, sideKey);
						} else {
							cardSpPanel.appendText(names, sideKey);
						}

						Logger.logInfo(tag,sideKey+"?出牌：" + names + " ，剩余："+remainingCount);
						break;
					}

					// This resets every round field and view and redeals the tray for gameType,
					// ready for the next deal.
					case 10002: {//一轮结束
						Logger.writeLog("：牌结束啦， 出牌：" + playedText.length() + "，" + playedText + "\n");
						Logger.logInfo(tag, "牌结束啦:: " + playedText.length() + "，" + playedText);
						gameRunning = false;
						popReady = false;
						selfReady = false;
						popHidden = false;
						popCardList = selfCardList = null;
						popText = selfCardsText = "";
						remainingCount = totalCards;
						playedText = "";
						eFlag = false;
						outCount = 0;
						roundActive = false;
						selfTextA = selfBak = selfLast = "";
						resetTexts();
						cardDeck.dealCards(gameType);
						handTracker.reset(true);
						cardSpPanel.clearTexts();
						popPanel.resetLabels();
						roundText = "";
						AppActions.checkCardExpiry(appContext, gdateArg);
						break;
					}

					case 10003: {
						Logger.logInfo(tag, "牌值扫描:: ");
						break;
					}

					// This case opens the bottom-card phase. popReady becomes true and selfReady
					// false, so onSelfCardFound may post 10000 again once the hand is confirmed.
					case 10004: {
						Logger.writeLog("New 获取底牌 \n\r");
						Logger.logInfo(tag, "获取底牌:: ");
						selfReady = false;
						popCardList = selfCardList = null;
						remainingCount = totalCards;
						playedText = "";
						eFlag = false;
						popReady = true;
						roundActive = true;
						// In the chained assignment, selfLast takes rightLast's current value.
						// resetTexts then clears leftLast and rightLast but not selfLast.
						selfLast = leftLast = rightLast;
						resetTexts();
						cardDeck.dealCards(gameType);
						handTracker.reset(true);
						cardSpPanel.clearTexts();
						popPanel.resetLabels();
						break;
					}
				}
				return false;
			}
		});

	}


	/**
	 * The first call in a round marks the partner hand as unseen and opens onOutCards without a
	 * partner hand. Later calls do nothing until 10002 or resetAll clears popHidden.
	 */
	public void markPopHidden() {
		if (!popHidden) {
			Logger.writeLog("—对家手牌不可见：");
			popReady = true;
			popHidden = true;
		}
	}

	/**
	 * The gameRunning guard makes repeated calls only log, until message 10000 sets it again. The
	 * queues are cleared at once, but the field reset happens later, when the handler runs 10002.
	 */
	public void gameOver() {
		try {
			if (gameRunning) {
				gameRunning = false;
				clearQueues();

				Log.e(tag, "gameOver = ");
				Message message = Message.obtain();
				message.what = 10002;
				handler.sendMessage(message);


			} else {
				Log.e(tag, "gameOver = 重复 ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The round ends only when no cards remain, the own hand is known, and the recognizer's
	 * per-value count check over the played text plus the own hand passes.
	 */
	public void checkRoundEnd() {
		if (remainingCount == 0 && selfReady
				&& cardCodec.hasAllCardCounts(playedText + selfCardsText, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
			gameOver();
		}
	}

	public boolean isSelfReady() {
		return selfReady;
	}


	/**
	 * Each overlay is created and shown in turn, and the tray is dealt for the current gameType
	 * before it appears.
	 */
	public void initComponents() {
		cardDeck = new CardTrayHorizontal(this);
		cardDeck.dealCards(gameType);
		cardDeck.show();

		handTracker = new CardCounterView(this);
		handTracker.show();

		cardSpPanel = new FourLeftCardView(this);
		cardSpPanel.show();

		popPanel = new VoutFourRightView(this);
		popPanel.show();

	}

	/**
	 * This needs initComponents to have run, because it resets every view. gameRunning is left as
	 * it is.
	 */
	public void resetAll() {
		clearQueues();
		resetRound();

		popReady = false;
		selfReady = false;
		popHidden = false;
		selfCardList = null;
		popCardList = null;
		remainingCount = totalCards;
		rightLast = "";
		leftLast = "";
		selfLast = "";
		extraLast = "";
		cardDeck.dealCards(gameType);
		handTracker.reset(true);
		cardSpPanel.clearTexts();
		popPanel.resetLabels();
	}

	public void pauseComponents() {
		handTracker.hide();
		cardSpPanel.hide();
		popPanel.hide();
		cardDeck.hide();
	}

	public void resumeComponents() {
		handTracker.show();
		cardSpPanel.show();
		popPanel.show();
		cardDeck.show();
	}

	/**
	 * This runs from onDestroy. It releases the reader, the virtual display and the projection,
	 * then closes the overlays. Pending handler messages are dropped so that no queued case runs
	 * after the views are dismissed, and the foreground state is stopped last.
	 */
	public void releaseAll() {
		resetAll();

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

		cardDeck.toggle();
		handTracker.toggle();
		cardSpPanel.toggle();
		popPanel.dismiss();
		handler.removeCallbacksAndMessages(null);
		floatWindow.stopForegroundService(this);
	}
}
