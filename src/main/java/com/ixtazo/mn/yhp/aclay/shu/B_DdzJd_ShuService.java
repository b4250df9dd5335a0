/*
 * Tracks one card game from recognized card text and keeps a count of cards not yet seen. onResult
 * takes whole-hand strings and onData takes played cards for a seat. Each reading confirmed by
 * repetition is posted as a Message to the Handler built in initHandler. The codes are 10000 for
 * the hand, 10001 for a play, 10002 for the round end and 10004 for fetching the bottom cards. The
 * callback updates cardStrategy, shuReal and the inherited round fields, and resets them on 10002
 * and 10004. onStartCommand must run initRecognizer, initServices and initHandler first, because
 * the posting paths use cardStrategy, cardRecognizer and handler.
 */
package com.ixtazo.mn.yhp.aclay.shu;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.ddz.view.CardCountView;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/**
 * 记牌器服务
 */
public class B_DdzJd_ShuService extends ScreenCaptureService {

	/** 记牌视图 */
	private CardCountView cardStrategy;
	
	/**
	 * Hides the base class's tag field, so the log calls in this class use this name.
	 */
	private String tag = "B_DdzJd_ShuService";

	/** 剩余未记的牌数 */
	private int shuReal = 54;
	/**
	 * Value that shuReal is restored to on every reset; 54 matches the end check's counts, 13
	 * values of 4 plus one of 2.
	 */
	private int shuGlobal = 54;
	

	public void initHandler() {
		Log.e("aaaaa", "aaaaaa");
		// Handler(Callback) binds to the Looper of the calling thread, which is the main thread
		// when called from onStartCommand, so every state change below runs on that one thread.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {

				switch (message.what) {

				// 启动
				case 10000:
					// Runs the expiry check with gameDate from the start intent before the round
					// is marked running.
					AppActions.checkCardExpiry(context, gameDate);
					roundRunning = true;
					// 手牌
					String handCard = (String) message.obj;
					handCards = handCard;
					// Each character is one card; cardRecognizer maps it to the numeric value that
					// cardStrategy counts.
					char[] handChars = handCard.toCharArray();
					int length = handChars.length;
					ArrayList<Integer> dbCard = new ArrayList<>();
					for (char ch : handChars) {
						int cardValue = cardRecognizer.toCardValue(ch);
						dbCard.add(cardValue);
					}

					if (dbCard.size() != 0) {
						String printdb = "";
						// 未持有底牌
						if (handCardIds == null) {
							handCardIds = dbCard;
							for (Integer cardValue : dbCard) {
								printdb += cardValue + " ";
								cardStrategy.playCard(cardValue);
								shuReal--;
							}
						} else {
							// 第二次取的 可能会有重复的值 需要与原值做比较取最终的值
							for (int i = 0; i < handCardIds.size(); i++) {
								int cardValue = handCardIds.get(i);
								for (int j = 0; j < dbCard.size(); j++) {
									if (cardValue == dbCard.get(j)) {
										dbCard.remove(j);
										break;
									}
								}
							}
							for (Integer cardValue : dbCard) {
								printdb += cardValue + " ";
								cardStrategy.playCard(cardValue);
								shuReal--;
							}
							Logger.logInfo(tag,"底牌" + printdb);
						}
						Logger.logInfo(tag,"手牌：" + handCard + "," + handCard.length());
						Logger.writeLog(" StartS=" + handCard + ", " + handCard.length());
					}
					break;
				// 收到出牌消息
				case 10001:
					String outMsg = (String) message.obj;
					// obj is "seat,cards" as built in onData; the cards are everything after the
					// first comma.
					String outCard = outMsg.substring(outMsg.indexOf(",") + 1);

					// Accumulates every played character of the round; checkEndOfDeal and the E
					// test in resolveCandidate read it.
					outputRecord = outputRecord + outCard;
					String printMsg = "";
					// 传进来的是英文 再转换为数字保存后续判断
					char[] outChars3 = outCard.toCharArray();
					
					ArrayList<Integer> outCardValues = new ArrayList<>();
					for (char ch : outChars3) {
						int cardValue = cardRecognizer.toCardValue(ch);
						outCardValues.add(cardValue);
					}
					
					for (Integer cardValue : outCardValues) {
						printMsg += cardValue + " ";
						cardStrategy.playCard(cardValue);
						shuReal--;
					}
					
					// 取左右
					String pos = outMsg.substring(0, outMsg.indexOf(","));

					char[] outChars2 = outCard.toCharArray();
					ArrayList<String> outCardNames = new ArrayList<>();
					for (char ch : outChars2) {
						outCardNames.add(cardRecognizer.toCardName(ch));
					}
					
					String printMsg2 = "";
					for (String cardValue : outCardNames) {
						printMsg2 += cardValue;
						
					}
					if (pos.equals("right")) {
						cardStrategy.addText(printMsg2,"right");
					}
					if (pos.equals("left")) {
						cardStrategy.addText(printMsg2,"left");
					}
					
					Logger.writeLog("C_" + pos + "=" + printMsg2 + ", SY=" + shuReal);
					Logger.logInfo(tag,pos + "?出：" + printMsg2 + " ，余：" + shuReal);

					break;
				// 结束
				case 10002:					
					Logger.writeLog("Over,  Out=" + outputRecord.length() + ", " + outputRecord + "\n");
					Logger.logInfo(tag,"牌结束啦:: " + outputRecord.length() + "，" + outputRecord);
					// Round end: clears every round flag, the debounce strings and the seat slots,
					// and restores shuReal, so the next 10000 starts a fresh count.
					roundRunning = false;
					bottomCardsReady = false;
					roundInProgress = false;
					handCardIds = null;
					handCards = "";
					shuReal = shuGlobal;
					outputRecord = "";
					hasSpecialCard=false;
					turnIndex = 0;
					dealPending = false;
					pastString = "";
					pastPast1 = "";
					lastCandidate = "";

					leftThird = "";
					leftSecond = "";
					leftFirst = "";

					rightThird = "";
					rightSecond = "";
					rightFirst = "";
					lastInput = "";

					cardStrategy.reset(gameType);
					playedHistoryText = "";
					// Also clears the pop, extra, three and four slots, which the lines above
					// leave alone.
					resetCandidates();
					AppActions.checkCardExpiry(context, gameDate);

					break;
				// 下张牌
				case 10003:
					Logger.logInfo(tag,"牌值扫描:: ");
					break;
				// 新记牌器底牌
				case 10004:
					Logger.writeLog("NewGetBott \n\r");
					Logger.logInfo(tag,"获取底牌:: ");
					// Starts a fresh count but leaves roundRunning alone; bottomCardsReady set to
					// true lets onData accept plays.
					roundInProgress = false;
					handCardIds = null;
					shuReal = shuGlobal;
					outputRecord = "";
					hasSpecialCard=false;
					bottomCardsReady = true;
					dealPending = true;
					// Chained assignment: the value of rightThird is copied into both leftThird
					// and pastString.
					pastString = leftThird = rightThird;
					lastInput = "";
					cardStrategy.reset(gameType);
					break;
				default:
					break;
				}
				return false;
			}

		});

	}

	/**
	 * 记牌器接收到的牌值
	 * 
	 * @param msg
	 */
	public void onResult(String msg) {

		// Hand strings must have 17 to 20 characters. Longer-than-14 strings that fall outside
		// that range only reach the logging step below.
		if (msg.length() > 14) {

			if (msg.length() > 16 && msg.length() < 21) {

				// Debounce: the same string must arrive on three consecutive calls and differ from
				// pastString. First call sets lastCandidate, second sets pastPast1, third sends. A
				// different string in between replaces lastCandidate but keeps pastPast1.
				boolean startSendMsg = false;
				if (lastCandidate.equals(msg)) {
					if (pastPast1.equals(msg)) {
						if (!pastString.equals(msg)) {
							startSendMsg = true;
						}
					} else {
						pastPast1 = msg;
					}
				} else {
					lastCandidate = msg;
				}

				if (startSendMsg) { 
					if (!roundInProgress) {
						// The first confirmed string fixes the expected length that
						// isCardStringValid compares against later.
						neetShowSize = msg.length();
						roundInProgress = true;
						pastString = msg;
						markSpecialCard(msg);

						Message m = Message.obtain();
						m.what = 10000;
						m.obj = msg;
						handler.sendMessage(m);
					} else {
						// 比较本轮发的底牌字符串与上轮的是否相同
						/*** 相比都一致的情况下不清空剩余牌 */
						if (isCardStringValid(msg, 17, 20)) {
							if (!isRepeatRound(msg, 17, 20)) {
								gameOver();
							} else {
								Logger.writeLog("—NEWSP：SAMES\n\r");
								Log.e("提示——", "同一局," + msg + "," + neetShowSize);
							}
						}
					}
				}
			}

			// Logs each new distinct string once; lastInput suppresses immediate repeats.
			if (!msg.equals(pastString) && !msg.equals(lastInput)) {
				String log = "sanDdz—FindSP：" + msg + ",newLen=" + msg.length() + ",BAK=" + pastString + ",oldLen="
						+ pastString.length();
				
				Log.e("提示——", log);
				Logger.writeLog(log);
				lastInput = msg;
			}
		}
	}

	/**
	 * 记牌器接收到的出牌值
	 * 
	 * @param leftOrRight   出牌位置
	 * @param currentString 出牌字符串
	 */
	public void onData(String leftOrRight, String currentString) {
		// Plays count only after a hand started the round and the bottom cards were fetched.
		if (roundInProgress) {
			if (bottomCardsReady) {
			
				if (CardRules.isNewPlay(pastPast1,outputRecord, currentString)) {
					// Non-empty only on the third identical reading for that seat, already
					// stripped of marker characters.
					String dup = resolveCandidate(leftOrRight, currentString);
					if (dup.length() > 0) {
						dup = dup.trim();
						int lent = dup.length();
						if(lent==0) {
							return;
						}
						markSpecialCard(dup);
						Message m = Message.obtain();
						m.what = 10001;
						m.obj = leftOrRight + "," + dup;
						handler.sendMessage(m);
					}
				} else {
					Logger.writeLogRaw("P-2-重复" + leftOrRight + "-" + currentString + "，" + currentString.length());
				}
			}
		}
	}

	/**
	 * 当有人叫后下一家开始拿底牌
	 * 
	 * @param sourceCall
	 */
	public void setRunning(boolean sourceCall) { 
		// A false value does nothing; only true triggers the bottom-card request.
		if (sourceCall) {
			requestBottomCards();
		}
	}

	/** 获取底牌 */
	public void requestBottomCards() {
		try {
			// Sleeps 1.6 s, 1.2 s or 1 s on the calling thread before posting. Setting the flag
			// makes later calls no-ops until a reset clears it.
			if (!bottomCardsReady) {
				if (playedHistoryText == "wlddz" || installedPackages.contains("Child_WlDdz")) {
					Thread.sleep(1600);
				} else if (playedHistoryText == "ttddz") {
					Thread.sleep(1200);
				} else {
					Thread.sleep(1000);
				}
				bottomCardsReady = true;
				// 发送消息修改底牌
				Message m = Message.obtain();
				m.what = 10004;
				handler.sendMessage(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 游戏结束
	 */
	public void gameOver() {
		try {
			// Clearing roundRunning here as well as in the handler means a second call before
			// 10002 is handled only logs, so the round ends once.
			if (roundRunning) {
				roundRunning = false;
				clearBitmapQueues();
				Log.e(tag, "gameOver = ");
				Message m = Message.obtain();
				m.what = 10002;
				handler.sendMessage(m);
			} else {
				Log.e(tag, "gameOver = 重复 ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 检测是否已经掷完牌，要记牌器掷完剩余牌
	 **/
	public void checkEndOfDeal() {
		/** 是否记牌完，全部为0值 */
		boolean roundEndsCheck = shuReal == 0;
		if (roundEndsCheck && roundInProgress) {
			// Played cards plus hand must show the value 4 for thirteen values and 2 for the last,
			// 54 cards in all, before the round is ended.
			String outCurrent = outputRecord + handCards;
			if (cardRecognizer.hasAllCardCounts(outCurrent, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2)) {
				gameOver();
			}
		}
	}

	public void initRecognizer() {
		cardStrategy = new CardCountView(this);
		cardStrategy.reset(gameType);
		cardStrategy.hide();
		cardStrategy.show();
	}

	/** 重置游戏 */
	public void resetGame() {
		// Also restores shuReal. cardStrategy may be null here when stopService runs from the
		// failure path in onStartCommand before initRecognizer.
		clearBitmapQueues();
		resetRound();
		bottomCardsReady = false;
		roundInProgress = false;
		handCardIds = null;
		shuReal = shuGlobal;
		pastString = "";
		pastPast1 = "";
		lastCandidate = "";
		leftThird = "";
		leftSecond = "";
		leftFirst = "";
		rightThird = "";
		rightSecond = "";
		rightFirst = "";
		if (cardStrategy != null) {
			cardStrategy.reset(gameType);
		}
	}

	public void resumeRecognizer() {
		cardStrategy.show();
	}

	public void pauseRecognizer() {
		cardStrategy.hide();
	}

	/**
	 * 释放资源清除消息，停止服务后台运行
	 */
	public void stopService() {
		// Each resource is released and nulled, so a later call such as the one from onDestroy
		// skips it. Removing queued messages keeps the handler from touching the view after the
		// stop.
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
		if (cardStrategy != null) {
			cardStrategy.detachIfAttached();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (notificationHelper != null) {
			notificationHelper.stopForegroundService(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept for AppActions.checkCardExpiry in the handler.
		context = this;
		Log.e(tag, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);

		try {
			// On a START_STICKY restart Android passes a null intent; the NullPointerException
			// lands in the catch, which stops the service.
			intent.getExtras();
			execCommand = intent.getStringExtra("exec");
			gameDate = intent.getStringExtra("gdate");
			
			// Later searched for "Child_WlDdz" to pick the longer bottom-card delay.
			installedPackages = ServiceStopper2.getContextSimpleName(this);

			logStartup();
			if (cardStrategy == null) {
				initRecognizer();
			}
			initServices();
			// A new Handler replaces the previous one on every start command.
			initHandler();
			Log.e(tag, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);

		} catch (Exception e) {
			stopService();
			e.printStackTrace();

			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭：" + e + "\n\r");
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}


}
