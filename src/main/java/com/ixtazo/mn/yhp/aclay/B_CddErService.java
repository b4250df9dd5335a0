/*
 * A service receives recognized card strings from a screen-capture pipeline and turns them into
 * per-round card tracking shown in three overlay views. onResult debounces full-hand reads and
 * onData filters per-seat plays; both post numbered messages to a Handler, which updates the views
 * and the remainingCards counter on the Handler's thread. Round state lives in inherited fields
 * (active, ready, ignoreFlag, digitCodes and the text buffers) that onResult, onData, gameOver and
 * the message cases read and reset. onStartCommand must build the views and the Handler before any
 * result is posted.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.PopCardPlain;
import com.ixtazo.mn.yhp.c.f.portrait.CardRecorderView;
import com.ixtazo.mn.yhp.c.f.portrait.SpringCardCounterView;

import java.util.ArrayList;

public class B_CddErService extends LaySanService {
	private String tag = "B_CddErService";

	private SpringCardCounterView handDisplay;
	private CardRecorderView cardCounter;
	private PopCardPlain popController;

	/**
	 * Decremented once for each card passed to cardCounter.addCard, reset to totalCards on every
	 * round reset, and checkEndOfRound acts only when it reaches zero.
	 */
	private int remainingCards = 52;
	private int totalCards = 52;
	/**
	 * Passed to handDisplay.reset on each round reset; no shown code changes it from 0.
	 */
	private int initialCount = 0;

	@Override
	public void initHandler() {
		Log.e("aaaaa", "aaaaaa");
		// The callback returns false for every message, so the Handler's own handleMessage also
		// runs afterwards.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 10000:
					{
						AppActions.checkCardExpiry(appContext, sourceName);
						// Arms gameOver for this round and keeps the full hand in prefixBuffer,
						// which checkEndOfRound combines with textBuffer.
						ignoreFlag = true;
						String handCards = (String) msg.obj;
						prefixBuffer = handCards;
						char[] chars = handCards.toCharArray();
						int len = chars.length;
						ArrayList<Integer> codes = new ArrayList<Integer>();
						for (int i = 0; i < chars.length; i++) {
							codes.add(ocrEngine.toCardValue(chars[i]));
						}
						if (codes.size() != 0) {
							String desc = "";
							// The first hand of a round counts every card; a later hand only
							// counts cards not matched one-for-one in digitCodes. For example,
							// digitCodes [3,5,5] against new codes [3,5,5,7,9] removes 3, 5 and 5
							// in turn, leaves [7,9], and lowers remainingCards by 2.
							if (digitCodes == null) {
								digitCodes = codes;
								for (int i : digitCodes) {
									desc += i + " ";
									cardCounter.addCard(i);
									remainingCards--;
								}
							} else {
								for (int i = 0; i < digitCodes.size(); i++) {
									int code1 = digitCodes.get(i);
									for (int j = 0; j < codes.size(); j++) {
										int code2 = codes.get(j);
										if (code1 == code2) {
											codes.remove(j);
											break;
										}
									}
								}
								for (int i : codes) {
									desc += i + " ";
									cardCounter.addCard(i);
									remainingCards--;
								}
								Logger.logInfo(tag, "底牌" + desc);
							}
							// The display is cleared and refilled with the whole hand string, not
							// just the newly counted cards.
							handDisplay.reset(true, 0);
							handDisplay.addCards(handCards);
							Logger.logInfo(tag, "手牌："+handCards+","+handCards.length());
							Logger.writeLog(" StartS="+handCards+", "+handCards.length());
						}
					}
					break;
					case 10001: {
						// The message text is "seat,cards", as built in onData; the part after the
						// first comma holds the cards and the part before it is the seat tag.
						String playerCards = (String) msg.obj;
						String playerID = playerCards.substring(playerCards.indexOf(",") + 1);
						textBuffer += playerID;
						char[] chars = playerID.toCharArray();
						ArrayList<Integer> codes = new ArrayList<Integer>();
						for (int i = 0; i < chars.length; i++) {
							codes.add(ocrEngine.toCardValue(chars[i]));
						}
						String desc = "";
						for (int i : codes) {
							desc += i + " ";
							cardCounter.addCard(i);
							remainingCards--;
						}
						handDisplay.addCards(playerID);
						String playerX = (String) msg.obj;
						String playerTag = playerX.substring(0, playerX.indexOf(","));
						char[] chars2 = playerID.toCharArray();
						ArrayList<String> resultList = new ArrayList<String>();
						for (int i = 0; i < chars2.length; i++) {
							resultList.add(ocrEngine.toCardName(chars2[i]));
						}
						String pai3 = "";
						for (String text : resultList) {
							pai3 += text;
						}
						// Only plays from the "pop" seat are appended to popController, always on
						// its left side.
						if (playerTag.equals("pop")) {
							popController.appendText(pai3, "left");
						}
						Logger.writeLog("C_" + playerTag + "=" + pai3 + ", SY=" + remainingCards);
						Logger.logInfo(tag, playerTag + "?出：" + pai3+" ，余："+remainingCards);
					}
					break;
					case 10002: {
						//游戏结束
						Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer+"\n");
						Logger.logInfo(tag, "牌结束啦:: " + textBuffer.length()+"，"+textBuffer);
						ready = active = false;
						ignoreFlag = false;

						digitCodes = null;
						prefixBuffer = "";
						remainingCards = totalCards;

						textBuffer = "";
						hasEmark = false;
						pendingCount = 0;
						enabled = false;
						leftBuffer = aliasBuffer = pendingText = "";
						lastText = leftPrev = leftPrev2 = leftLast = "";
						rightPrev = rightPrev2 = rightLast = "";
						cardCounter.reset(recognizerType);
						handDisplay.reset(true, initialCount);
						popController.clearText();
						resultBuffer="";
						resetSwipeState();
						AppActions.checkCardExpiry(appContext, sourceName);
					}
					break;
					case 10003:
						Logger.logInfo(tag, "牌值扫描:: ");
						break;
					case 10004:
					{
						//获取底牌，新一局
						String resultStr = "NewGetBott \n\r";
						Logger.writeLog(resultStr);
						Logger.logInfo(tag, "获取底牌:: ");
						active = false;
						digitCodes = null;
						remainingCards = totalCards;

						textBuffer = "";
						hasEmark = false;
						ready = enabled = true;
						// Both pendingText and leftLast take the value of rightLast.
						pendingText = leftLast = rightLast;
						lastText = "";
						cardCounter.reset(recognizerType);
						handDisplay.reset(true, initialCount);
						popController.clearText();
					}
					break;

					default:
						break;
				}

				return false;
			}
		});
	}

	@Override
	public void onResult(String handCards) {
		// 'E' characters are stripped before the length checks; only strings longer than 8 are
		// handled, and only 13-character ones can start or end a round.
		String num = handCards.replaceAll("E", "");
		if (num.length() > 8) {
			if (num.length() == 13) {
				// a new 13-card hand is accepted after three identical reads
				boolean poker=false;
				// A hand is accepted on the third identical read that differs from pendingText.
				// Reading A, A, A sets aliasBuffer, then leftBuffer, then poker; a different read
				// in between restarts the sequence from aliasBuffer.
				if (aliasBuffer.equals(num)) {
					if (leftBuffer.equals(num)) {
						if (!(pendingText.equals(num))) {
							poker=true;
						}
					} else {
						leftBuffer = num;
					}
				} else {
					aliasBuffer = num;
				}
				if(poker){
					// Starts a round if none is active; resultLength is then always 13, so any
					// other accepted 13-card hand during an active round ends it through gameOver.
					if(!active){
						resultLength = num.length();
						active = true;
						pendingText = num;
						markIfE(num);
						Message message = Message.obtain();
						message.obj = num;
						message.what = 10000;
						handler.sendMessage(message);
					}else if (num.length() == resultLength) {
						gameOver();
					}
				}

			}
			// Logs each new string only once, skipping repeats of the accepted hand or of the
			// previously logged read.
			if (!(num.equals(pendingText) || num.equals(lastText))) {
				String resultStr = "sanDdz—FindSP："
						+ num + ",newLen=" + num.length() +",BAK="+pendingText +",oldLen=" +pendingText.length();
				Log.e("提示——", resultStr);
				Logger.writeLog(resultStr);
				lastText = num;
			}
		}
	}

	@Override
	public void onData(String seat, String cards) {
		String num = cards.replaceAll("E", "");
		// Plays are considered only when a hand has been accepted and message 10004 has set ready.
		// The result of recognizeSwipe is trimmed, and a blank result is dropped.
		if (active && ready) {
			if (CardRules.isNewPlay(leftBuffer,textBuffer,num)){
				String dPai=recognizeSwipe(seat,num);
				if (dPai.length()>0){
					dPai=dPai.trim();
					if(dPai.length()!=0){
						markIfE(dPai);
						Message message = Message.obtain();
						message.obj = seat + "," + dPai;
						message.what = 10001;
						handler.sendMessage(message);
					}
				}

			}
		}
	}

	@Override
	public void setGameStarted(boolean started) {
	}


	public void gameOver() {
		try {
			// ignoreFlag is set by message 10000 and cleared here, so repeated end signals post
			// message 10002 only once per accepted hand.
			if (ignoreFlag) {
				ignoreFlag = false;
				clearAllQueues();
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

	@Override
	public void checkEndOfRound() {
		// The round ends only once the counter reaches zero while active and the combined played
		// and held text passes ocrEngine's per-card count check.
		if (remainingCards == 0 && active) {
			if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 0)) {
				gameOver();
			}
		}
	}

	@Override
	public void initComponents() {
		cardCounter = new CardRecorderView(this);
		// The counter is reset with recognizerType before being shown, the same reset that the
		// round-reset paths apply.
		cardCounter.reset(recognizerType);
		cardCounter.show();
		handDisplay = new SpringCardCounterView(this);
		handDisplay.show();
		popController = new PopCardPlain(this);
		popController.show();
	}

	@Override
	public void resetGame() {
		// Unlike message 10002, this keeps textBuffer and lastText and does not reset swipe state;
		// the view calls are null-guarded because releaseResources may run before initComponents.
		clearAllQueues();
		resetState();

		ready = active = false;
		digitCodes = null;
		remainingCards = totalCards;

		pendingText = leftBuffer = aliasBuffer = "";
		leftLast = leftPrev = leftPrev2 = "";
		rightLast = rightPrev = rightPrev2 = "";
		if (cardCounter != null) cardCounter.reset(recognizerType);
		if (handDisplay != null) handDisplay.reset(true, initialCount);
		if (popController != null) popController.clearText();
	}

	@Override
	public void pauseModules() {
		handDisplay.hide();
		popController.hide();
		cardCounter.hide();
	}

	@Override
	public void resumeModules() {
		handDisplay.show();
		popController.show();
		cardCounter.show();
	}

	@Override
	public void releaseResources() {
		// The capture objects are released in the order reader, display, projection, and each is
		// nulled so that a second call from onDestroy skips it.
		resetGame();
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
		if (cardCounter != null) cardCounter.toggle();
		if (handDisplay != null) handDisplay.toggle();
		if (popController != null) popController.toggle();
		if (handler != null) handler.removeCallbacksAndMessages(null);
		if (notifier != null) notifier.stopForegroundService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		Log.e(tag, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		try {
			intent.getExtras();
			sourceKey = intent.getStringExtra("exec");
			sourceName = intent.getStringExtra("gdate");
			candidateText = ServiceStopper2.getContextSimpleName(this);
			logScreenInfo();
			if (cardCounter == null) {
				initComponents();
			}
			startForegroundCapture();
			initHandler();
			Log.e(tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
		} catch (Exception e) {
			releaseResources();
			e.printStackTrace();
			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭："+e+"\n\r");
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
}
