package com.ixtazo.mn.yhp.aclay.siren;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardCodes;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.counter.CardCounterView2;

import java.util.ArrayList;

public class B_PyMyService extends LaySiService {
	private Handler handler;
	protected int baseCount = 36;
	protected int remainingCards = 108;

	private int gameType = 1;
	private int colorA = 0xe6e4e3;
	private int colorB = 0xffffff;
	private CardCounterView2 cardCounter2;
	private CardCounterView cardCounter;
	private FourLeftCardView fourLeftView;
	private VoutFourRightView rightView;
	private String gameDate;
	private Context myContext;
	private String logTag = "B_PyMyService";
	private boolean running = false;
	private boolean gameStarted = true;
	private int totalCards = 108;
	private int pendingCount = 0;

	public void initHandler() {
		Log.e("aaaaa", "aaaaaa");
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 10000:
						AppActions.checkCardExpiry(myContext, gameDate);
						isPaused = true;
						String mymsgSelf = (String) msg.obj;
						lastText = mymsgSelf;
						char[] arr1 = mymsgSelf.toCharArray();
						int r1 = arr1.length;
						ArrayList<Integer> selfInts = new ArrayList<Integer>();
						for (char c : arr1) {
							selfInts.add(textParser.toCardValue(c));
						}
						if (selfInts.size() != 0) {
							String reoStr = "";
							// The first non-empty hand read becomes historyA and every card in it
							// is counted. Later reads count only the cards added on top of it.
							if (historyA == null) {
								historyA = selfInts;
								for (int i : selfInts) {
									reoStr += i + " ";
									cardCounter2.decrementCount(i);
									remainingCards--;
								}
								Logger.writeLog("：getSelfCARD:::" + reoStr + ", " + selfInts.size());
								Logger.logInfo(logTag, "手牌：" + reoStr + "," + selfInts.size());
							} else {
								// keep only the cards that were not in the hand before
								for (int i = 0; i < historyA.size(); i++) {
									int iA = historyA.get(i);
									for (int j = 0; j < selfInts.size(); j++) {
										if (iA == selfInts.get(j)) {
											// Only the first equal entry is removed per history
											// card, so duplicates are matched one for one. For
											// example, history [3,3] and a new read of [3,3,3,5]
											// leave [3,5] to be counted.
											selfInts.remove(j);
											break;
										}
									}
								}
								for (int i : selfInts) {
									reoStr += i + " ";
									cardCounter2.decrementCount(i);
									remainingCards--;
								}
								Logger.logInfo(logTag, "底牌" + reoStr);
							}
							cardCounter.reset(true);
							cardCounter.recordCardString(mymsgSelf);
							fourLeftView.appendText(textParser.normalizeOcrText(mymsgSelf),"mySp");
						}
						break;
					case 9999:
						String popMsg = (String) msg.obj;
						extraTextB = popMsg;
						char[] arr2 = popMsg.toCharArray();
						int r2 = arr2.length;
						ArrayList<Integer> otherInts = new ArrayList<Integer>();
						for (char c : arr2) {
							otherInts.add(textParser.toCardValue(c));
						}
						if (otherInts.size() != 0) {
							String reoStr = "";
							if (historyB == null) {
								historyB = otherInts;
								for (int i : otherInts) {
									reoStr += i + " ";
									cardCounter2.decrementCount(i);
									remainingCards--;
								}
								Logger.writeLog("：getPopspcards:::" + reoStr + ", " + otherInts.size());
								Logger.logInfo(logTag, "对家手牌手牌：" + reoStr + "," + otherInts.size());
							}
							cardCounter.recordCardString(popMsg);
							rightView.appendLabel(textParser.normalizeOcrText(popMsg), "pop");
						}
						break;
					case 10001:
						String myPush = (String) msg.obj;
						// The message text is "source,cards", as built in onOpponentPlay. The
						// split is at the first comma, so the source part must not contain one.
						String rightmsgPush = myPush.substring(myPush.indexOf(",") + 1);
						String popPush = myPush.substring(0, myPush.indexOf(","));
						// Only plays from the left or right source are counted. Any other source
						// is dropped without touching the counts.
						if (popPush.equals("left") || popPush.equals("right")) {
							// 这里是左右两边的牌
							pendingText += rightmsgPush;
							char[] arrPush = rightmsgPush.toCharArray();
							ArrayList<Integer> pushInts = new ArrayList<Integer>();
							for (char c : arrPush) {
								pushInts.add(textParser.toCardValue(c));
							}
							String reoStr = "";
							for (int i : pushInts) {
								reoStr += i + " ";
								cardCounter2.decrementCount(i);
								remainingCards--;
							}
							cardCounter.recordCardString(rightmsgPush);
							char[] arrPush1 = rightmsgPush.toCharArray();
							ArrayList<String> pushInts1 = new ArrayList<String>();
							for (char c : arrPush1) {
								pushInts1.add(textParser.toCardLabel(c));
							}
							String reoStr1 = "";
							for (String i : pushInts1) {
								reoStr1 += i;
							}
							Logger.writeLog("：出牌—" + reoStr + "，剩余：" + remainingCards);
							if (!popPush.equals("pop")) {
								fourLeftView.appendText(reoStr1, popPush);
							}
							Logger.logInfo(logTag, popPush + "?出牌：" + reoStr1 + " ，剩余：" + remainingCards);
						}
						break;
					case 10003:
						Logger.logInfo(logTag, "牌值扫描:: ");
						break;
					case 10002:
						Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
						Logger.logInfo(logTag, "牌结束啦:: " + pendingText.length() + "，" + pendingText);
						// Full reset at game end: both histories, all three-read states and every
						// view go back to their starting values.
						isReady = isStarted = isBusy = isPaused = false;
						historyA = historyB = null;
						lastText = extraTextB = "";
						remainingCards = totalCards;
						pendingText = "";
						hasSpecialMark = false;
						pendingCount = 0;
						isCapturing = false;
						codeText = codeTextB = codeTextC = "";
						resetSwipeState();
						cardCounter2.setGameType(gameType);
						cardCounter.reset(true);
						fourLeftView.clearTexts();
						rightView.resetLabels();
						textBuffer = "";
						extraTextA = "";
						AppActions.checkCardExpiry(myContext, gameDate);
						break;
					case 10004:
						Logger.writeLog("New 获取底牌 " + "\n\r");
						Logger.logInfo(logTag, "获取底牌:: ");
						isStarted = false;
						historyA = null;
						remainingCards = totalCards;
						pendingText = "";
						hasSpecialMark = false;
						isReady = isCapturing = true;
						// The chained assignment sets both leftTextC and codeTextC to rightTextC.
						// This lets the next stable hand read count as new. historyB and isBusy
						// are kept here.
						codeTextC = leftTextC = rightTextC;
						cardCounter2.setGameType(gameType);
						cardCounter.reset(true);
						fourLeftView.clearTexts();
						rightView.resetLabels();
						extraTextA = "";
						resetSwipeState();
						break;
				}
				return false;
			}
		});
	}


	public void onResult(String s) {
		// Only 27-character reads take part. Reads of other lengths leave the stored reads
		// unchanged.
		if (s.length() == 27) {
			boolean isNew = false;
			// a hand is taken once the same text was read three times in a row and differs from the last one taken
			if (codeText.equals(s)) {
				if (codeTextB.equals(s)) {
					if (!codeTextC.equals(s)) {
						isNew = true;
					}
				} else {
					codeTextB = s;
				}
			} else {
				codeText = s;
			}
			// The first of three equal reads sets codeText, the second sets codeTextB, and the
			// third sets isNew.
			if (isNew) {
				// The first accepted hand starts the game. After that, an accepted hand that fails
				// isCodeValid ends it. 0x1b is 27, the same length required above.
				if (!isStarted) {
					textLength = s.length();
					isStarted = true;
					codeTextC = s;
					markSpecial(s);

					// View updates go through the handler. It was built in onStartCommand, so its
					// callback runs on that thread's looper.
					Message msg = Message.obtain();
					msg.what = 10000;
					msg.obj = s;
					handler.sendMessage(msg);
				} else {
					if (isLengthMatch(s, 0x1b, 0x1b)) {
						if (!isCodeValid(s, 0x1b, 0x1b)) {
							onGameOver();
						}
					}
				}
			}
			// Each differing read is logged once. extraTextA holds the last one logged.
			if (!s.equals(codeTextC)) {
				if (!s.equals(extraTextA)) {
					String tip = "siDdz—FindSP：" + s + ",newLen=" + s.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
					Log.e("提示——",tip);
					Logger.writeLog(tip);
					extraTextA = s;
				}
			}
		}
	}

	public void onData(String seat, String cards) {
		// Repeated plays are dropped before any counting, so no card is subtracted twice.
		if (!CardRules.isNewPlay(lastText, pendingText, cards)) {
			Logger.writeLog("—重复预测：牌值=" + cards);
			Log.e("重复预测", "牌值=" + cards);
			return;
		}
		boolean is5Length = (cards.length() == 5);
		String ls = cards;
		// Five-character plays are normalized before parsing.
		if (is5Length) {
			ls = CardCodes.normalize(ls);
		}
		String result = parseSwipe(seat, ls);
		if (result.length() > 0) {
			markSpecial(result);
			Message msg = Message.obtain();
			msg.what = 10001;
			msg.obj = seat + "," + result;
			handler.sendMessage(msg);
		}

	}

	public void prepareTurn(boolean b) {
		if (b) {
			requestBottomCards();
		}
	}

	public void requestBottomCards() {
		try {
			// isReady is set before the one-second wait, so a second call during the wait does
			// nothing. The sleep blocks the calling thread.
			if (!isReady) {
				isReady = true;
				isStarted = false;
				Thread.sleep(1000);
				Message msg = Message.obtain();
				msg.what = 10004;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void onOpponentCards(String s) {
		Logger.writeLog("New对家手牌：" + s + ",result=" + s.length() + ",SelfcardNum=" + textLength + "\n\r");
		boolean isNew = false;
		// This uses the same three-equal-reads rule as checkSelfCards. isNew stays false for any
		// other length.
		if (s.length() == 27) {
			if (bottomTextA.equals(s)) {
				if (bottomTextB.equals(s)) {
					if (!bottomTextC.equals(s)) {
						isNew = true;
					}
				} else {
					bottomTextB = s;
				}
			} else {
				bottomTextA = s;
			}
		}
		if (isNew) {
			// isBusy allows only one accepted partner hand per game. It is cleared only at game
			// end or in resetGame.
			if (!isBusy) {
				Logger.writeLog("—获取对家手牌：" + s + ",result=" + s.length() + ",SelfcardNum=" + textLength + "\n\r");
				isBusy = isReady = true;
				bottomTextC = s;
				markSpecial(s);
				Message msg = Message.obtain();
				msg.what = 9999;
				msg.obj = s;
				handler.sendMessage(msg);
			}
		}
	}

	public void onGameOver() {
		try {
			// isPaused becomes true only when the first own hand is handled, so the end message is
			// sent at most once per game.
			if (isPaused) {
				gameStarted = isPaused = false;
				clearAllQueues();
				Log.e(logTag, "gameOver = ");
				Message msg = Message.obtain();
				msg.what = 10002;
				handler.sendMessage(msg);
			} else {
				Log.e(logTag, "gameOver = 重复 ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkWin() {
		// ends the game when no cards remain and all seen cards fill the expected counts
		if (remainingCards == 0 && isStarted) {
			// Thirteen 8s and one 4 sum to 108, which equals totalCards.
			if (textParser.hasAllCardCounts(pendingText + lastText, 8, 8, 8, 8, 8, 8, 8, 8, 8,
					8, 8, 8, 8, 4)) {
				onGameOver();
			}
		}
	}

		public void initModules() {
			cardCounter2 = new CardCounterView2(this);
			cardCounter2.setGameType(gameType);
			cardCounter2.show();

			cardCounter = new CardCounterView(this);
			cardCounter.show();

			fourLeftView = new FourLeftCardView(this);
			fourLeftView.show();

			rightView = new VoutFourRightView(this);
			rightView.show();
		}


	public void resetGame() {
		clearAllQueues();
		resetAll();
		isStarted = isReady = isBusy = false;
		historyA = historyB = null;
		remainingCards = totalCards;
		rightTextC = leftTextC = codeTextC = bottomTextC = "";
		cardCounter2.setGameType(gameType);
		cardCounter.reset(true);
		fourLeftView.clearTexts();
		rightView.resetLabels();
	}

	public void pauseModules() {
		cardCounter.hide();
		fourLeftView.hide();
		rightView.hide();
		cardCounter2.hide();
	}

	public void resumeModules() {
		cardCounter.show();
		fourLeftView.show();
		rightView.show();
		cardCounter2.show();
	}

	public void releaseResources() {
		if (rightView != null) {
			resetGame();
		}
		//清理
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
		if (cardCounter2 != null) {
			cardCounter2.toggle();
		}
		if (cardCounter != null) {
			cardCounter.toggle();
		}
		if (fourLeftView != null) {
			fourLeftView.toggle();
		}
		if (rightView != null) {
			rightView.dismiss();
		}
		// Pending messages are dropped so no callback runs against destroyed views.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (notifier != null) {
			notifier.stopForegroundService(B_PyMyService.this);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myContext = this;
		Log.e(logTag, "onCreate");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(logTag, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		try {
			intent.getExtras();
			recognizerKey = intent.getStringExtra("exec");
			gameDate = intent.getStringExtra("gdate");
			logDisplayInfo();
			// Views exist before the handler is created, so the first message finds them.
			if (cardCounter2 == null) {
				initModules();
			}
			initServices();
			initHandler();
			Log.e(logTag, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);

		} catch (Exception e) {
			releaseResources();
			e.printStackTrace();
			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭：" + e + "\n\r");
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

}
