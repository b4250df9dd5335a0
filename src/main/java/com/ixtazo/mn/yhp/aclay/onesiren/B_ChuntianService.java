/*
 * Tracks a card game from recognized screen text. onResult takes full-hand readings and onData
 * takes plays by seat, and both post messages to the handler built in initHandler, which updates
 * the counter, hand, pile and pop overlays on the thread that built it. Message 10000 records a
 * hand, 10001 a play, 10002 ends a game and clears its state, and 10004 starts a new hand after
 * resetHand. onStartCommand has to run first, since it creates the overlays and the handler that
 * every later call uses.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;
import com.ixtazo.mn.yhp.c.f.landscape.CardCounterView;
import com.ixtazo.mn.yhp.c.f.landscape.CardRecorderSideView;

import java.util.ArrayList;
import java.util.List;

public class B_ChuntianService extends LaySanService {

	private CardRecorderSideView handView;
	private FourLeftCardView pileView;
	private VoutFourRightView popView;
	private CardCounterView deck;
	private String tag = "B_ChuntianService";
	/**
	 * Cards not yet seen: each card taken off the deck lowers it by one, and 10002, 10004 and
	 * resetGame set it back to initialRemaining.
	 */
	private int remaining = 40;
	private int initialRemaining = 40;
	private int startValue = 0;

	public void initHandler() {

		Log.e("aaaaa", "aaaaaa");
		// A new handler is built on every onStartCommand, replacing the one used by earlier posts.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 10000:
                        String startS05 = "";
						AppActions.checkCardExpiry(appContext, sourceName);
						// Set once a hand is recorded; endGame checks and clears it so the end of
						// the game is handled once.
						ignoreFlag = true;
                        String ss05 = (String) msg.obj;
                        String s05 = ss05;
                        prefixBuffer = s05;
                        char[] letters = s05.toCharArray();
						ArrayList<Integer> res = new ArrayList<>();
						for (char letter : letters) {
							res.add(ocrEngine.toCardValue(letter));
						}
                        int len = res.size();
						if (len != 0) {
							int codes;
							// With no earlier hand since the last reset, every card of this
							// reading is taken off the deck and stored as digitCodes.
							if (digitCodes == null) {
								digitCodes = res;
								for (int item : res) {
									codes = item;
									startS05 = startS05 + codes + " ";
									deck.removeCard(codes);
									remaining--;
								}
							}else{
								// drop the cards already counted in the previous hand; the rest are the bottom cards
								for (int i = 0; i < digitCodes.size(); i++) {
									int ppp = (Integer) digitCodes.get(i);
									// Each earlier code removes at most its first match, so with
									// earlier [3,5] and a new reading [3,5,5,9] the cards left to
									// count are [5,9].
									for (int q = 0; q < res.size(); q++) {
										if (ppp == res.get(q)) {
											res.remove(q);
											break;
										}
									}
								}
								for (int item : res) {
									codes = item;
									startS05 = startS05 + codes + " ";
									deck.removeCard(codes);
									remaining--;
								}
								Logger.logInfo(tag,"底牌"+ startS05);
							}

							handView.setSpringMode(true, 0);
							handView.recordCards(ss05);
							Logger.logInfo(tag,"手牌：" + ss05 + "," + ss05.length());
							Logger.writeLog(" StartS=" + ss05 + ", " + ss05.length());
						}
						break;

					case 10001:
						String sPos = "";
						String sPai = "";
						String codesText = "";
						String ss = (String) msg.obj;
						// msg.obj is "seat,cards" as built in onData, so "pop,AB" gives the cards
						// "AB" here and the seat "pop" below.
						sPai = ss.substring(ss.indexOf(",") + 1);
						// textBuffer gathers every played card of the game; onData,
						// checkEndOfRound and the 10002 log all read it.
						textBuffer = textBuffer + sPai;
						char[] chars02 = sPai.toCharArray();
						List<Integer> res02 = new ArrayList<Integer>();
						for (char m : chars02) {
							int code = ocrEngine.toCardValue(m);
							res02.add(Integer.valueOf(code));
						}
						for (int q : res02) {
							codesText = codesText + q + " ";
							deck.removeCard(q);
							remaining--;
						}
						handView.recordCards(sPai);

						String tt = (String) msg.obj;
						sPos = tt.substring(0, tt.indexOf(","));

						char[] chars = sPai.toCharArray();
						List<String> templist = new ArrayList<String>();
						for (char m : chars) {
							templist.add(ocrEngine.toCardName(m));
						}
						ss = "";
						for (String q : templist) {
							ss = ss + q;
						}
						// The seat "pop" goes to popView; any other seat is passed along to
						// pileView.
						if (sPos.equals("pop")) {
							popView.appendLabel(ss, "pop");
						} else {
							pileView.appendText(ss, sPos);
						}
						Logger.writeLog("C_" + sPos + "=" + ss + ", SY=" + remaining);
						Logger.logInfo(tag,sPos + "?出：" + ss + " ，余：" + remaining);
						break;

					case 10002:
						// Clears every per-game buffer and flag, refills the deck and clears the
						// views, so the next reading starts as a first hand.
						Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
						Logger.logInfo(tag,"牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
						ready = false;
						active = false;
						ignoreFlag = false;
						digitCodes = null;
						prefixBuffer = "";
						remaining = initialRemaining;
						textBuffer = "";
						hasEmark = false;
						pendingCount = 0;
						enabled = false;
						aliasBuffer = "";
						leftBuffer = "";
						pendingText = "";
						leftPrev = "";
						leftPrev2 = "";
						leftLast = "";
						rightPrev = "";
						rightPrev2 = "";
						rightLast = "";
						lastText = "";
						deck.initCards(recognizerType);
						handView.setSpringMode(true, startValue);
						pileView.clearTexts();
						popView.resetLabels();
						resultBuffer = "";
						resetSwipeState();
						AppActions.checkCardExpiry(appContext, sourceName);

						break;

					case 10003:
						Logger.logInfo(tag,"牌值扫描:: ");

						break;

					case 10004:
						Logger.writeLog("NewGetBott \n\r");
						Logger.logInfo(tag,"获取底牌:: ");
						// Unlike 10002, this leaves ready and enabled set, so plays are counted
						// again as soon as a new hand is recorded.
						active = false;
						digitCodes = null;
						remaining = initialRemaining;
						textBuffer = "";
						hasEmark = false;
						enabled = ready = true;
						pendingText = leftLast = rightLast;
						lastText = "";

						deck.initCards(recognizerType);
						handView.setSpringMode(true, startValue);
						pileView.clearTexts();
						popView.resetLabels();
						break;
						default:
				}

				return false;
			}

		});
	}


	public void onResult(String paramString) {
		String newFlag = "";
		// E characters are dropped before the length checks: 8 or fewer characters are ignored,
		// and only exactly 10 can start or end a hand.
		paramString = paramString.replaceAll("E", "");
		if (paramString.length() <= 8)
			return;
		if (paramString.length() == 10) {
			// a hand counts only once the same reading has come in three times in a row
			if (aliasBuffer.equals(paramString)) {
				if (!leftBuffer.equals(paramString)) {
					leftBuffer = paramString;
				} else {
					// On the third matching reading in a row this fires only if the reading
					// differs from pendingText, the hand already taken, so a hand left on screen
					// is not recorded twice.
					if (!pendingText.equals(paramString)) {
						newFlag = "9";
					} else {
						newFlag = "";
					}
				}
			} else {
				aliasBuffer = paramString;
			}
			if (newFlag.equals("9")) {
				// With no hand active the reading is recorded; while a hand is active, a stable
				// new 10-character reading matches the length stored at its start and ends the
				// game.
				if (!active) {
					resultLength = paramString.length();
					active = true;
					pendingText = paramString;
					markIfE(paramString);
					Message msg = Message.obtain();
					msg.what = 10000;
					msg.obj = paramString;
					handler.sendMessage(msg);
				} else {
					if (paramString.length() == resultLength) {
						endGame();
					}
				}
			}
		}
		// Logs a reading only when it differs from both the taken hand and the last logged
		// reading, so repeats are written once.
		if ((!paramString.equals(pendingText)) && (!paramString.equals(lastText))) {
			newFlag = "sanDdz—FindSP：" + paramString + ",newLen=" + paramString.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length();
			Log.e("提示——", newFlag);
			Logger.writeLog(newFlag);
			lastText = paramString;
		}
		return;
	}

	public void onData(String seat, String cards) {
		cards = cards.replaceAll("E", "");
		// Plays count only while a hand is active, ready is set and CardRules.isNewPlay accepts the text.
		if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, cards)) {
			// A blank result from recognizeSwipe is dropped after trimming, so no empty play
			// reaches the handler.
			String played = recognizeSwipe(seat, cards);
			if (played.length() > 0) {
				played = played.trim();
				if (played.length() == 0) {
					return;
				}
				markIfE(played);
				Message msg = Message.obtain();
				msg.what = 10001;
				msg.obj = seat + "," + played;

				handler.sendMessage(msg);
				return;
			}
		}
	}

	public void setGameStarted(boolean restart) {
		if (restart) {
			resetHand();
		}
	}

	public void resetHand() {
		try {
			// Acts only while ready is false, and sets ready before posting 10004, so a repeated
			// call does not queue a second reset; the sleep blocks the calling thread for a delay
			// picked by resultBuffer or candidateText.
			if (!ready) {
				if (resultBuffer == "wlddz" || candidateText.contains("Child_WlDdz")) {
					Thread.sleep(1600L);
				} else if (resultBuffer == "ttddz") {
					Thread.sleep(1200L);
				} else {
					Thread.sleep(1000L);
				}
				ready = true;
				Message msggw = Message.obtain();
				msggw.what = 10004;
				handler.sendMessage(msggw);

				Log.e("地主", "重置手牌.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endGame() {
		try {
			// ignoreFlag is set by 10000, so only the first call after a recorded hand posts
			// 10002; later calls only log.
			if (ignoreFlag) {
				ignoreFlag = false;
				clearAllQueues();
				Log.e(tag, "gameOver = ");
				Message msg2 = Message.obtain();
				msg2.what = 10002;
				handler.sendMessage(msg2);
			} else {
				Log.e(tag, "gameOver = 重复 ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkEndOfRound() {
		// Runs only when remaining reaches exactly zero during an active hand, then asks ocrEngine
		// whether the played cards plus the hand meet the fixed per-card counts.
		if (remaining == 0) {
			if (active) {
				String tempText = textBuffer + prefixBuffer;
				if (ocrEngine.hasAllCardCounts(tempText, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 0)) {
					endGame();
					return;
				}
			}

		}
	}

	public void initComponents() {
		this.deck = new CardCounterView(this);
		this.deck.initCards(this.recognizerType);
		this.deck.show();
		this.handView = new CardRecorderSideView(this);
		this.handView.show();
		this.pileView = new FourLeftCardView(this);
		this.pileView.show();
		this.popView = new VoutFourRightView(this);
		this.popView.show();

	}

	/**
	 * Clears the same game state as 10002, but directly on the calling thread and with ready set
	 * to false.
	 */
	public void resetGame() {
		clearAllQueues();
		resetState();
		this.ready = false;
		this.active = false;
		this.digitCodes = null;
		this.remaining = this.initialRemaining;
		this.pendingText = "";
		this.leftBuffer = "";
		this.aliasBuffer = "";
		this.leftLast = "";
		this.leftPrev2 = "";
		this.leftPrev = "";
		this.rightLast = "";
		this.rightPrev = "";
		this.rightPrev2 = "";
		this.deck.initCards(this.recognizerType);
		this.handView.setSpringMode(true, this.startValue);
		this.pileView.clearTexts();
		this.popView.resetLabels();
	}

	public void pauseModules() {
		this.handView.hide();
		this.pileView.hide();
		this.popView.hide();
		this.deck.hide();
	}

	public void resumeModules() {
		this.handView.show();
		this.pileView.show();
		this.popView.show();
		this.deck.show();
	}

	public void releaseResources() {
		// resetGame touches all four views, so it runs only when each of them exists.
		if (this.deck != null && this.handView != null && this.pileView != null && this.popView != null) {
			resetGame();
		}
		if (this.imageReader != null) {
			this.imageReader.close();
			this.imageReader = null;
		}
		if (this.virtualDisplay != null) {
			this.virtualDisplay.release();
			this.virtualDisplay = null;
		}

		if (this.mediaProjection != null) {
			this.mediaProjection.stop();
			this.mediaProjection = null;
		}
		// Views are closed after the capture objects are released, and queued handler messages are
		// removed so none reaches a closed view.
		if (this.deck != null) {
			this.deck.toggle();
		}
		if (this.handView != null) {
			this.handView.toggle();
		}
		if (this.pileView != null) {
			this.pileView.toggle();
		}
		if (this.popView != null) {
			this.popView.dismiss();
		}
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}
		if (this.notifier != null) {
			this.notifier.stopForegroundService(this);
		}
	}


	@Override
	public IBinder onBind(Intent paramIntent) {
		// Binding is not supported; the service runs only through onStartCommand.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// appContext is set here because handler messages later pass it to checkCardExpiry.
		appContext = this;
		Log.e(this.tag, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();

	}


	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		Log.i(this.tag, " onStartCommand  flags=" + paramInt1 + " startId=" + paramInt2);
		super.onStartCommand(paramIntent, paramInt1, paramInt2);
		try {
			paramIntent.getExtras();
			// sourceName is later passed to checkCardExpiry; a null intent fails here and goes to
			// the catch block.
			sourceKey = paramIntent.getStringExtra("exec");
			sourceName = paramIntent.getStringExtra("gdate");
			candidateText = ServiceStopper2.getContextSimpleName(this);
			logScreenInfo();

			// Views are made only on the first start; later starts reuse them but restart capture
			// and rebuild the handler.
			if (deck == null) {
				initComponents();
			}
			startForegroundCapture();
			initHandler();
			Log.e(this.tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
		} catch (Exception e) {
			// On any failure the capture and views are released, all services are stopped and the
			// error is logged.
			releaseResources();
			e.printStackTrace();
			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭：" + e + "\n\r");
		}
		return super.onStartCommand(paramIntent, 1, paramInt2);
	}
}
