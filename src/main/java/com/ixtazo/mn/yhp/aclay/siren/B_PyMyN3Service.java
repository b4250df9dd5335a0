/*
 * A service that turns recognized card strings into card-tracking overlays. Recognition callbacks
 * such as onResult, onOpponentCards and onData filter repeated reads, then post numbered messages
 * to a Handler. The handler updates the shared counters and four views on the thread that created
 * it. Message 10000 records the own hand, and its second arrival records the leftover bottom
 * cards. Message 9999 records the other hand once, 10001 records a play from "left" or "right",
 * and 10002 and 10004 clear the round state. onStartCommand must run first, because it builds the
 * views and the handler that every other method uses.
 */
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
import com.ixtazo.mn.yhp.ui.game.four.FourLeftCardView;
import com.ixtazo.mn.yhp.ui.game.four.FourRightCardView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.l.cnmj.CardRecorderCnmjView;

import java.util.ArrayList;

public class B_PyMyN3Service extends LaySiService {

	protected int deckSize = 36;
	protected int cardsLeft = 100;

	private String logTag28 = "B_PyMyN3Service";
	private Context appContext6;

	/**
	 * gameRunning is only ever written, to false in onGameOver.
	 */
	private boolean started = false, gameRunning = true;
	private Handler messageHandler;
	private int initialCount = 100, pendingCount = 0, startMode = 1, textColor = 0xe6e4e3, highlightColor = 0xffffff;

	private CardRecorderCnmjView cardView;
	private CardCounterView tableView;
	private FourLeftCardView outputSender;
	private FourRightCardView popupView;

	private String gameDate;

	/**
	 * Called from onStartCommand, so the Handler binds to that thread's Looper, which is the
	 * service's main thread. Each call replaces the previous handler, and messages already queued
	 * on the old one still run through its callback.
	 */
	public void initHandler() {

		Log.e("aaaaa", "aaaaaa");
		messageHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case 10000:

					AppActions.checkCardExpiry(appContext6, gameDate);

					// isPaused gates onGameOver, so a game can only end after a hand has been
					// recorded here.
					isPaused = true;
					String sleft = (String) msg.obj; // 手牌
					lastText = sleft;
					char[] left = sleft.toCharArray();

					int leftLength = left.length;
					ArrayList<Integer> leftCards = new ArrayList<>();

					for (char ch : left) {
						leftCards.add(textParser.toCardValue(ch));
					}

					String leftStr = "";
					if (leftCards.size() != 0) {

						// On the first hand message the list becomes the known hand and each card
						// is subtracted from the counts. Any later hand message before a reset
						// goes to the else branch.
						if (historyA == null) {
							historyA = leftCards;
							for (int s : leftCards) {

								leftStr += "" + s + " ";
								cardView.decrementCount(s);
								cardsLeft--;
							}

							Logger.writeLog("：getSelfCARD:::" + leftStr + ", " + leftCards.size());
							Logger.logInfo(logTag28, "手牌：" + leftStr + "," + leftCards.size());
						} else {

							// drop the cards already known, the rest are the bottom cards
							for (int i = 0; i < historyA.size(); i++) {
								int s = historyA.get(i);
								for (int j = 0; j < leftCards.size(); j++) {
									if (s == leftCards.get(j)) {
										leftCards.remove(j);
										break;
									}
								}
							}

							for (int s : leftCards) {
								leftStr += "" + s + " ";
								cardView.decrementCount(s);
								cardsLeft--;

							}

							Logger.logInfo(logTag28, "底牌" + leftStr);
						}

						// The table view is cleared and then given the whole string, so it shows
						// the full current hand rather than only the bottom cards.
						tableView.reset(true);
						tableView.recordCardString(sleft);
						outputSender.appendText(textParser.normalizeOcrText(sleft), "mySp");
					}

					break;
				case 9999:
					String sright = (String) msg.obj; // 对家手牌
					extraTextB = sright;
					char[] right = sright.toCharArray();

					int rightLength = right.length;
					ArrayList<Integer> bottomCards = new ArrayList<>();
					for (char ch : right) {
						bottomCards.add(textParser.toCardValue(ch));
					}

					String rightStr = "";

					if (bottomCards.size() != 0) {
						// Only the first read of the other hand is counted. Later 9999 messages
						// skip the counting but are still recorded on the table view and popup.
						if (historyB == null) {
							historyB = bottomCards;
							for (int rs : bottomCards) {
								rightStr += "" + rs + " ";

								cardView.decrementCount(rs);
								cardsLeft--;
							}

							Logger.writeLog("：getPopspcards:::" + rightStr + ", " + bottomCards.size());
							Logger.logInfo(logTag28, "对家手牌手牌：" + rightStr + "," + bottomCards.size());
						}

						tableView.recordCardString(sright);
						popupView.appendText(textParser.normalizeOcrText(sright), "pop");
					}

					break;
				case 10001:
					String sKey = (String) msg.obj; // 出牌
					// pos is the text before the first comma and sValue is everything after it,
					// following the "side,value" format that onData builds.
					String pos = sKey.substring(0, sKey.indexOf(","));

					String sValue = sKey.substring(sKey.indexOf(",") + 1);

					// Plays from any side other than "left" or "right" are dropped before they
					// touch the counts.
					if (!pos.equals("left") && !pos.equals("right")) {
						break;
					}
					// pendingText gathers every played card. checkWin later tests it together with
					// the own hand.
					pendingText += sValue;

					ArrayList<Integer> cardIds = new ArrayList<>();
					char[] chars = sValue.toCharArray();

					for (char c : chars) {
						cardIds.add(textParser.toCardValue(c));
					}

					String cardStr = "";
					for (int s : cardIds) {
						cardStr += "" + s + " ";
						cardView.decrementCount(s);
						cardsLeft--;
					}

					tableView.recordCardString(sValue);

					ArrayList<String> cardNames = new ArrayList<>();
					char[] chars2 = sValue.toCharArray();

					for (char c : chars2) {
						cardNames.add(textParser.toCardName(c));
					}
					String cardStr1 = "";
					for (String s : cardNames) {
						cardStr1 += s;
					}
					Logger.writeLog("：出牌—" + cardStr + "，剩余：" + cardsLeft + "");

					if (!pos.equals("pop")) {
						outputSender.appendText(cardStr1, pos);
					}
					Logger.logInfo(logTag28, "" + pos + "?出牌：" + cardStr1 + " ，剩余：" + cardsLeft);

					break;
				case 10002:
					/** 牌结束啦 */
					Logger.writeLog("：牌结束啦， 出牌：" + pendingText.length() + "，" + pendingText + "\n");
					Logger.logInfo(logTag28, "牌结束啦:: " + pendingText.length() + "，" + pendingText);

					// This clears all per-round state, including the three-read buffers, so the
					// next hand has to be confirmed from scratch.
					isPaused = isBusy = isStarted = isReady = false;
					historyA = historyB = null;
					extraTextB = lastText = "";
					cardsLeft = initialCount;
					pendingText = "";
					hasSpecialMark = false;
					pendingCount = 0;
					isCapturing = false;
					codeText = codeTextB = codeTextC = "";
					resetSwipeState();

					cardView.resetCounts(startMode);
					tableView.reset(true);
					outputSender.clearText();
					popupView.resetText();
					textBuffer = "";
					extraTextA = "";
					AppActions.checkCardExpiry(appContext6, gameDate);
					break;
				case 10003:
					Logger.logInfo(logTag28, "牌值扫描:: ");
					break;
				case 10004:
					Logger.writeLog("New 获取底牌 \n\r");
					Logger.logInfo(logTag28, "获取底牌:: ");
					isStarted = false;
					historyA = null;
					cardsLeft = initialCount;
					pendingText = "";
					hasSpecialMark = false;
					isReady = true;
					isCapturing = true;
					// Copying rightTextC into codeTextC means a hand that equals that string does
					// not count as new in onResult.
					codeTextC = leftTextC = rightTextC;
					cardView.resetCounts(startMode);
					tableView.reset(true);
					outputSender.clearText();
					popupView.resetText();
					extraTextA = "";
					resetSwipeState();
				// Case 10004 has no break and falls into default, which only breaks.
				default:

					break;
				}
				return false;
			}
		});
	}

	/**
	 * Only 25-character reads are considered. A hand must arrive on three calls in a row and
	 * differ from the one already accepted. For example, the first X sets codeText, the second
	 * sets codeTextB, and the third passes the check because codeTextC is not X.
	 */
	public void onResult(String cards) {

		if (cards.length() == 25) {
			boolean c = false;

			// the same hand has to be seen three times in a row before it is accepted
			if (codeText.equals(cards)) {
				if (codeTextB.equals(cards)) {
					if (!codeTextC.equals(cards)) {
						c = true;
					}
				} else {
					codeTextB = cards;
				}
			} else {
				codeText = cards;
			}

			// Once started, a confirmed read that fails the 25-to-25 length check ends the game
			// instead of posting a new hand.
			if (c) {
				if (!isStarted) {
					textLength = cards.length();
					isStarted = true;
					// Storing the accepted hand in codeTextC stops a further identical read from
					// triggering again.
					codeTextC = cards;
					markSpecial(cards);

					Message m = Message.obtain();
					m.what = 10000;
					m.obj = cards;
					messageHandler.sendMessage(m);
				} else if (!isLengthMatch(cards, 25, 25)) {
					onGameOver();
				}
			}

			// A read that differs from both the accepted hand and the last logged value is logged
			// once, then remembered in extraTextA so repeats stay quiet.
			if (!cards.equals(codeTextC) && !cards.equals(extraTextA)) {
				String valOf = "siDdz—FindSP：" + cards + ",newLen=" + cards.length() + ",BAK=" + codeTextC + ",oldLen=" + codeTextC.length();
				Log.e("提示——", valOf);
				Logger.writeLog(valOf);
				extraTextA = cards;
			}
		}
	}

	public void onData(String side, String value) {

		// Reads that CardRules rejects against the known hand and played cards are logged and
		// dropped.
		if (!CardRules.isNewPlay(lastText, pendingText, value)) {
			Logger.writeLog("—重复预测：牌值=" + value);
			Log.e("重复预测", "牌值=" + value);
			return;
		}

		String key = side;
		if (value.length() == 5) {
			value = CardCodes.normalize(value);
		}
		// parseSwipe may reduce the value to empty. In that case nothing is posted.
		value = parseSwipe(key, value);

		if (value.length() > 0) {
			markSpecial(value);

			Message m = Message.obtain();
			m.what = 10001;
			m.obj = key + "," + value;
			messageHandler.sendMessage(m);

		}

	}

	/**
	 * Only a true argument starts a bottom-card request.
	 */
	public void prepareTurn(boolean b) {
		if (b) {
			requestBottomCards();
		}
	}

	public void requestBottomCards() {
		try {
			// isReady makes repeated requests a no-op until a reset clears it. The one-second
			// sleep blocks the calling thread before the message is posted.
			if (!isReady) {
				isReady = true;
				isStarted = false;
				Thread.sleep(1000);

				Message m = Message.obtain();
				m.what = 10004;
				messageHandler.sendMessage(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------
	public void onOpponentCards(String sright) {

		Logger.writeLog("New对家手牌：" + sright + ",result=" + sright.length() + ",SelfcardNum=" + textLength + "\n\r");
		boolean b = false;
		// This uses the same three-read confirmation as onResult, with the bottomText fields.
		// isBusy then limits acceptance to once per game until message 10002 clears it.
		if (sright.length() == 25) {

			if (bottomTextA.equals(sright)) {
				if (this.bottomTextB.equals(sright)) {
					if (!bottomTextC.equals(sright)) {
						b = true;
					}
				} else {
					bottomTextB = sright;
				}
			} else {
				b = false;
				bottomTextA = sright;
			}
		}

		if (b) {
			if (!isBusy) {

				Logger.writeLog("—获取对家手牌：" + sright + ",result=" + sright.length() + ",SelfcardNum=" + textLength + "\n\r");
				isReady = true;
				isBusy = true;
				bottomTextC = sright;
				markSpecial(sright);
				Message m = Message.obtain();
				m.what = 9999;
				m.obj = sright;
				messageHandler.sendMessage(m);
			}
		}
	}

	public void onGameOver() {
		try {
			// isPaused is cleared here, so a second call before the next hand only logs a
			// duplicate.
			if (isPaused) {
				gameRunning = false;
				isPaused = false;
				clearAllQueues();

				Log.e(logTag28, "gameOver = ");
				Message m = Message.obtain();
				m.what = 10002;
				messageHandler.sendMessage(m);
			} else {
				Log.e(logTag28, "gameOver = 重复 ");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void checkWin() {
		// The game ends only when the running count is zero, play has started, and the combined
		// played and hand text matches the given per-value counts.
		if (cardsLeft == 0 && isStarted && textParser.hasAllCardCounts(pendingText + lastText, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)) {
			onGameOver();
		}
	}

	public void initModules() {

		cardView = new CardRecorderCnmjView(this);
		// Counts start from startMode. Every reset path passes the same mode.
		cardView.resetCounts(startMode);
		cardView.show();

		tableView = new CardCounterView(this);
		tableView.show();

		outputSender = new FourLeftCardView(this);
		outputSender.show();

		popupView = new FourRightCardView(this);
		popupView.show();

	}

	/** 重置 */
	public void resetGame() {
		// resetGame clears round state directly instead of posting 10002, and unlike it, also
		// empties the accepted-hand strings.
		clearAllQueues();
		resetAll();
		isReady = isStarted = isBusy = false;
		historyA = historyB = null;
		cardsLeft = initialCount;
		rightTextC = leftTextC = codeTextC = bottomTextC = "";
		cardView.resetCounts(startMode);
		tableView.reset(true);
		outputSender.clearText();
		popupView.resetText();
	}

	public void pauseModules() {
		tableView.hide();
		outputSender.hide();
		popupView.hide();
		cardView.hide();
	}

	public void resumeModules() {
		tableView.show();
		outputSender.show();
		popupView.show();
		cardView.show();
	}

	public void releaseResources() {
		// popupView is the last view created in initModules, so a non-null value means resetGame
		// can safely touch all four views.
		if (popupView != null) {
			resetGame();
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

		if (cardView != null) {
			cardView.toggle();
		}
		if (tableView != null) {
			tableView.toggle();
		}
		if (outputSender != null) {
			outputSender.toggle();
		}
		if (popupView != null) {
			popupView.dismiss();
		}
		if (messageHandler != null) {
			// Pending handler messages are removed so none run against views that have just been
			// closed.
			messageHandler.removeCallbacksAndMessages(null);
		}
		if (notifier != null) {
			notifier.stopForegroundService(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is driven only through start commands.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This context is passed to the expiry check on hand and game-end messages.
		appContext6 = this;
		Log.e(logTag28, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(logTag28, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		try {
			intent.getExtras();
			// The "exec" and "gdate" extras must be read before the handler exists, because the
			// expiry check uses gameDate.
			recognizerKey = intent.getStringExtra("exec");

			gameDate = intent.getStringExtra("gdate");

			logDisplayInfo();
			// Views are built only once. Later start commands rebuild only the services and the
			// handler.
			if (cardView == null) {
				initModules();
			}
			initServices();
			initHandler();

			Log.e(logTag28, "onStartCommand，stringVal=" + recognizerKey + "，gtimes=" + gameDate);
		} catch (Exception e) {
			this.releaseResources();
			e.printStackTrace();

			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭：" + e + "\n\r");
		}

		return super.onStartCommand(intent, 1, startId);

	}

}
