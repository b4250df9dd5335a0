/*
 * Runs as a foreground service that turns recognized card strings from screen capture into a
 * running record of which cards of a 54-card deck are still out, shown in four overlay views. The
 * callbacks onSelfCards, onChoice, onSideCards, onGuessKing, gameOver and resetHandForLandlord
 * filter out repeated or unstable reads, then post numbered messages to the Handler built in
 * initHandler. The Handler updates the views, the deck panel and remainingCount on the thread that
 * created it. Most of the state is in inherited fields that the callbacks and the Handler share.
 * initComponents must run before any message arrives, and onStartCommand makes sure it does.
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
import com.ixtazo.mn.yhp.c.game.VoutGdyFourView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderPanelView;
import com.ixtazo.mn.yhp.cardrecorder.CardRecorderView;

import java.util.ArrayList;

public class B_GdySirService extends LaySanService
{
	private String tag = "B_GdySirService";
	private CardRecorderPanelView cardDeck;
	private CardRecorderView handView;
	private FourLeftCardView playView;
	private VoutGdyFourView popView;

	/**
	 * Goes down by one for each card taken out of the deck panel by messages 10000, 10001 and
	 * 10009, and is set back to totalCount on game over, on a new deal and in resetGame.
	 */
	private int remainingCount = 54; // 剩余
	private int totalCount = 54; // 总牌

	/**
	 * The three most recent differing reads in onChoice. A dealt result counts only after the same
	 * string has filled all three.
	 */
	private String dealRead1 = "";
	private String dealRead2 = "";
	private String dealRead3 = "";
	/**
	 * The last string passed to extractNewDealt, used as the baseline for the next diff. An empty
	 * value makes the diff fall back to pendingText.
	 */
	private String dealBackup = "";
	/**
	 * Collects every card string posted as dealt by message 10009. clearState empties it.
	 */
	private String dealtCards = "";
	private String dealSpare = "";

	@Override
	public void onCreate()
	{
		super.onCreate();
		expectedCount = 2;

		appContext = this;
		Log.e("" + tag, "onCreate");

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("" + tag, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		try
		{
			intent.getExtras();

			// 获取Activity的传值
			sourceKey = intent.getStringExtra("exec");
			sourceName = intent.getStringExtra("gdate");

			candidateText = ServiceStopper2.getContextSimpleName(this);

			logScreenInfo();

			// Views are built only on the first start command. Later starts reuse them, so
			// overlays are not created twice.
			if (cardDeck == null)
			{
				initComponents();
			}

			startForegroundCapture();

			// The Handler is rebuilt on every start command, after capture has started.
			initHandler();

			Log.e("" + tag, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);
		}
		catch (Exception e)
		{
			// On any failure, capture and overlays are released first, and then every service is
			// stopped.
			releaseResources();
			e.printStackTrace();
			ServiceStopper2.stopAllServicesWithLog(this, "" + e);
			Logger.writeLog("—异常关闭：" + e + "\n\r");
		}

		// Calls the base onStartCommand a second time, passing START_STICKY in the flags position,
		// and returns that result.
		return super.onStartCommand(intent, START_STICKY, startId);


	}


	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseResources();
	}


	// 去掉不在开头的E
	private String stripStrayE(String s)
	{
		if (s.contains("E"))
		{
			boolean startsWithE = s.substring(0, 1).contains("E");
			boolean secondIsE = s.length() > 1 && s.substring(1, 2).contains("E");
			if (!secondIsE && !startsWithE)
			{
				s = s.replaceAll("E", "");
			}
		}
		return s;
	}


	public void initHandler()
	{

		Log.e("aaaaa", "aaaaaa");
		// Messages run on the thread that calls initHandler. handleMessage returns false for every
		// code, handled or not.
		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{


					//开始信号
					case 10000:
					{
						// Start of a hand: the string in msg.obj is the player's own hand, which
						// is stored in prefixBuffer and then mapped to card values.
						AppActions.checkCardExpiry(appContext, sourceName);

						ignoreFlag = true;

						String c_str = (String) msg.obj;

						prefixBuffer = c_str;
						char[] ch = c_str.toCharArray();
						int n = ch.length;
						ArrayList<Integer> list = new ArrayList<Integer>();
						// list添加
						for (char c : ch)
						{
							list.add(ocrEngine.toCardValue(c));
						}
						// An empty hand stops here, before the views or the logs are touched.
						if (list.size() == 0)
						{
							break;
						}
						String result = "";
						// For the first hand of a round every card is removed from the deck. After
						// that, only cards not already in digitCodes are removed.
						if (digitCodes == null)
						{
							digitCodes = list;
							for (int i : list)
							{
								result += i + " ";
								cardDeck.removeCard(i);
								remainingCount--;
							}
						}
						else
						{
							for (int i = 0; i < digitCodes.size(); i++)
							{
								int a1 = digitCodes.get(i);

								// Each stored value cancels at most one matching entry. For
								// example, digitCodes [3,5,7] and a new list [3,5,7,9] leave only
								// 9, so remainingCount drops by one.
								for (int n2 = 0; n2 < list.size(); n2++)
								{
									int b1 = list.get(n2);

									if (a1 == b1)
									{
										list.remove(n2);
										break;
									}
								}
							}
							for (int i : list)
							{
								result += i + " ";
								cardDeck.removeCard(i);
								remainingCount--;
							}
							Logger.logInfo(tag + "", "底牌" + result);
						}


						handView.reset(true);
						handView.recordCards(c_str);

						Logger.logInfo(tag + "", "手牌：" + c_str + "," + c_str.length());

						Logger.writeLog(" StartS=" + c_str + ", " + c_str.length() + "");
						break;
					}


					//出牌完成
					case 10001:
					{
						// msg.obj is "seat,cards". The seat "pop" marks the shared area, whose
						// cards are only shown, not counted.
						String square2_ = (String) msg.obj;

						String buchar_I = square2_.substring(square2_.indexOf(",") + 1);
						String last_content = square2_.substring(0, square2_.indexOf(","));

						// Cards played by a named seat go into textBuffer, leave the deck and are
						// recorded in the hand view.
						if (!last_content.equals("pop"))
						{
							textBuffer += buchar_I;

							char[] ch2 = buchar_I.toCharArray();
							ArrayList<Integer> list2 = new ArrayList<Integer>();
							for (char c : ch2)
							{
								list2.add(ocrEngine.toCardValue(c));
							}
							for (int i : list2)
							{
								cardDeck.removeCard(i);
								remainingCount--;
							}
							handView.recordCards(buchar_I);
						}

						char[] ch4 = buchar_I.toCharArray();
						ArrayList<String> listName3 = new ArrayList<String>();
						for (char c : ch4)
						{
							listName3.add(ocrEngine.toCardName(c));
						}
						String resultName3 = "";
						for (String str : listName3)
						{
							resultName3 += str;
						}

						// Names go to popView for the shared area and to playView, under the seat
						// label, for everyone else.
						if (last_content.equals("pop"))
						{
							popView.showCards(resultName3, "pop");
						}
						else
						{
							playView.appendText(resultName3, last_content);
						}


						Logger.writeLog("C_" + last_content + "=" + resultName3 + ", SY=" + remainingCount + "");
						Logger.logInfo(tag + "", last_content + "?出：" + resultName3 + " ，余：" + remainingCount);

						break;
					}


					//结束信号
					case 10002:
						Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
						Logger.logInfo(tag + "", "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);

						// Round over: clears every debounce buffer, every per-seat last-read field
						// and the played history, then resets all four views for the next round.
						active = ready = ignoreFlag = false;
						digitCodes = null;
						prefixBuffer = "";
						remainingCount = totalCount;
						textBuffer = "";
						hasEmark = false;
						pendingCount = 0;


						enabled = false;
						aliasBuffer = leftBuffer = pendingText = "";
						leftPrev2 = leftPrev = leftLast = "";
						rightPrev2 = rightPrev = rightLast = "";
						lastText = "";

						cardDeck.startGame(recognizerType);
						handView.reset(true);
						playView.clearTexts();
						popView.clear();

						resultBuffer = "";

						resetSwipeState();

						AppActions.checkCardExpiry(appContext, sourceName);


						break;


					//牌值扫描
					case 10003:

						Logger.logInfo(tag + "", "牌值扫描:: ");

						break;

					//获取底牌
					case 10004:
						Logger.writeLog("NewGetBott \n\r");
						Logger.logInfo(tag + "", "获取底牌:: ");

						// New deal: marks the round as ready and not yet started. It seeds
						// pendingText and leftLast from rightLast and resets the deck and the
						// views.
						active = false;
						digitCodes = null;
						remainingCount = totalCount;
						textBuffer = "";
						hasEmark = false;
						enabled = ready = true;
						pendingText = leftLast = rightLast;
						lastText = "";

						cardDeck.startGame(recognizerType);
						handView.reset(true);
						playView.clearTexts();
						popView.clear();
						break;

					//发牌
					case 10009:
					{
						String square1 = (String) msg.obj;
						// Everything after the first comma is the newly dealt cards. They are
						// counted like a play and shown in the shared area with the "pop_fp"
						// label.
						String fbottom = square1.substring(square1.indexOf(",") + 1);

						dealtCards += fbottom;
						textBuffer += fbottom;


						char[] ch2 = fbottom.toCharArray();
						ArrayList<Integer> list2 = new ArrayList<Integer>();
						for (char c : ch2)
						{
							list2.add(ocrEngine.toCardValue(c));
						}
						for (int i : list2)
						{
							cardDeck.removeCard(i);
							remainingCount--;
						}
						handView.recordCards(fbottom);

						char[] ch3 = fbottom.toCharArray();
						ArrayList<String> listName = new ArrayList<String>();
						for (char c : ch3)
						{
							listName.add(ocrEngine.toCardName(c));
						}
						String resultName = "";
						for (String str : listName)
						{
							resultName += str;
						}
						popView.showCards(resultName, "pop_fp");

						Logger.writeLog("Fapai=" + fbottom.length() + ", " + fbottom + "\n");
						Logger.logInfo(tag + "", "发牌：" + fbottom + " ，余：" + remainingCount);


						break;
					}

					//猜测出王
					case 10010:
					{
						String square2 = (String) msg.obj;
						// onGuessKing always sends "0,E", so the seat here is "0". The cards leave
						// the deck panel, but remainingCount is not lowered.
						String fbottom1 = square2.substring(square2.indexOf(",") + 1);
						String seat = square2.substring(0, square2.indexOf(","));

						char[] ch5 = fbottom1.toCharArray();
						ArrayList<Integer> list3 = new ArrayList<Integer>();
						for (char c : ch5)
						{
							list3.add(ocrEngine.toCardValue(c));
						}
						for (int i : list3)
						{
							cardDeck.removeCard(i);
						}
						handView.recordCards(fbottom1);

						Logger.writeLog("C_" + seat + "=王, SY=" + remainingCount);
						Logger.logInfo(tag + "", seat + "?出：王 ，余：" + remainingCount);

						break;
					}

					default:
						return false;

				}
				return false;
			}
		});
	}


	public void onSelfCards(String hand)
	{
		// Only hands of 5 or 6 characters are checked for stability. Any read longer than 4
		// characters can still be logged below.
		if (hand.length() > 4)
		{
			if (hand.length() > 4 && hand.length() < 7)
			{
				// 连续三次读到相同手牌才算稳定
				boolean stable;
				// Stable means three reads in a row are the same. The first fills aliasBuffer, the
				// second fills leftBuffer, and the third passes only if it also differs from
				// pendingText. A different read starts the count over.
				if (aliasBuffer.equals(hand))
				{
					if (leftBuffer.equals(hand))
					{
						stable = !pendingText.equals(hand);
					}
					else
					{
						leftBuffer = hand;
						stable = false;
					}
				}
				else
				{
					aliasBuffer = hand;
					stable = false;
				}
				if (stable)
				{
					// The first stable hand starts the round through message 10000. A later stable
					// hand of the same length range is either logged as the same round or ends the
					// round.
					if (!active)
					{
						resultLength = hand.length();
						active = true;
						pendingText = hand;
						markIfE(hand);
						Message mess = Message.obtain();
						mess.what = 10000;
						mess.obj = hand;
						handler.sendMessage(mess);
					}
					else if (matchesLength(hand, 5, 6))
					{
						if (isLengthMatch(hand, 5, 6))
						{
							Logger.writeLog("—NEWSP：SAMES\n\r");
							Log.e("提示——", "同一局," + hand + "," + resultLength);
						}
						else
						{
							gameOver();
						}
					}
				}
			}
			// Each distinct read is logged once, and lastText keeps it from being logged again.
			if (!hand.equals(pendingText) && !hand.equals(lastText))
			{
				String s = "sanDdz—FindSP：" + hand + ",newLen=" + hand.length() + ",BAK=" + pendingText + ",oldLen="
						+ pendingText.length();
				Log.e("提示——", s);
				Logger.writeLog(s);
				lastText = hand;
			}
		}
	}


	public void onChoice(String seat, String cards)
	{
		String res = stripStrayE(cards);
		boolean isGet = true;
		// A string longer than 2 characters that starts with "8" has every "82" and "83" turned
		// into "E".
		if (res.length() > 2 && res.substring(0, 1).contains("8"))
		{
			res = res.replaceAll("82", "E").replaceAll("83", "E");
		}
		// 连续三次读到相同结果才算有效
		if (!pendingText.equals(res) && active && ready)
		{
			if (dealRead1.equals(res))
			{
				if (dealRead2.equals(res))
				{
					if (!dealRead3.equals(res))
					{
						dealRead3 = res;
					}
					else
					{
						isGet = false;
					}
				}
				else
				{
					dealRead2 = res;
					isGet = false;
				}
			}
			else
			{
				dealRead1 = res;
				isGet = false;
			}
		}
		else
		{
			isGet = false;
		}
		String result = "";
		if (isGet)
		{
			result = extractNewDealt(res);
			if (result.length() > 0)
			{
				result = result.trim();
				if (result.length() != 0)
				{
					// dealBackup is set to the full read, so the next diff starts from it.
					dealBackup = res;
					markIfE(result);
					Message mess = Message.obtain();
					mess.what = 10009;
					mess.obj = seat + "," + result;
					handler.sendMessage(mess);
				}
			}
		}
		Log.e("发牌检测", "fp_bak=" + dealBackup + ",res=" + res + "，isget=" + isGet + "，result=" + result);
	}


	public void onRestartChanged(boolean decided)
	{
		// Only a true value triggers the reset. False does nothing.
		if (decided)
		{
			resetHandForLandlord();
		}
	}


	public String extractNewDealt(String current)
	{
		String previous;
		if (this.dealBackup != "")
		{
			previous = this.dealBackup;
		}
		else
		{
			previous = pendingText;
		}
		// The diff is taken only when the new read is longer than the baseline. Otherwise
		// CardRules.diff gets an empty second argument.
		String s = CardRules.diff(previous, current.length() > previous.length() ? current : "");
		// A result longer than one card has its "E"s removed, and anything still longer than 2 is
		// dropped. For example, "E9K" gives "9K", but "9JQ" gives "".
		if (s.length() > 1)
		{
			s = s.replaceAll("E", "");
			if (s.length() > 2)
			{
				s = "";
			}
		}
		// The baseline moves to current even when nothing is returned.
		this.dealBackup = current;
		return s;
	}


	public void clearState()
	{
		dealBackup = "";
		dealRead3 = "";
		dealRead2 = "";
		dealRead1 = "";
		dealtCards = "";
		dealSpare = "";
	}


	public void onSideCards(String seat, String cards)
	{
		String buchar = stripStrayE(cards);
		// The shared seat skips the CardRules.isNewPlay check. isChanged is evaluated last because
		// it updates the per-seat last read as a side effect.
		if (active && ready && buchar.length() > 0
				&& (seat.equals("pop") || CardRules.isNewPlay(leftBuffer, textBuffer, buchar))
				&& isChanged(seat, buchar))
		{
			String resultGj = recognizeSwipe(seat, buchar);
			if (resultGj.length() > 0)
			{
				String played = resultGj.trim();
				if (0 != played.length())
				{
					markIfE(played);
					// The king guess runs before the play is queued, so a 10010 message reaches
					// the Handler ahead of this 10001.
					onGuessKing(played, seat);

					Message messa = Message.obtain();
					messa.what = 10001;
					messa.obj = seat + "," + played;
					handler.sendMessage(messa);
				}
			}
		}
	}


	public void resetHandForLandlord()
	{
		try
		{
			// Runs once per deal: ready is set before 10004 is posted, so later calls do nothing
			// until something clears ready. The wait blocks the calling thread for 1600, 1200 or
			// 1000 ms, chosen from resultBuffer and the context name.
			if (!ready)
			{
				if (resultBuffer != "wlddz" && !candidateText.contains("Child_WlDdz"))
				{
					if (resultBuffer == "ttddz")
					{
						Thread.sleep(1200L);
					}
					else
					{
						Thread.sleep(1000L);
					}
				}
				else
				{
					Thread.sleep(1600L);
				}
				ready = true;
				Message mess = Message.obtain();
				mess.what = 10004;
				handler.sendMessage(mess);
				Log.e("地主", "重置手牌.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	protected boolean isChanged(String str, String newStr)
	{
		// Reads of 9 or fewer characters always count as changed. Longer reads are compared with
		// the last read for that seat, and a read equal to or contained in it counts as a repeat.
		// Any other seat name returns false.
		if (newStr.length() > 9)
		{
			if (str.equals("left"))
			{
				if (leftLast.equals(newStr)||leftLast.contains(newStr))
				{
					// 重复个体
					return false;
				}
				else
				{
					leftLast = newStr;
					return true;
				}
			}
			else if (str.equals("right"))
			{
				if (rightLast.equals(newStr)||rightLast.contains(newStr))
				{
					// 重复个体
					return false;
				}
				else
				{
					rightLast = newStr;
					return true;
				}
			}
			else if (str.equals("pop"))
			{// 公共的
				if (popLast.equals(newStr)||popLast.contains(newStr))
				{
					// 重复个体
					return false;
				}
				else
				{
					popLast = newStr;
					return true;
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}


	public void onGuessKing(String cards, String seat)
	{
		// The shared area never triggers a guess. A positive guess sets hasEmark before the
		// message is sent.
		if (!seat.equals("pop") && CardRules.isKingGuess(leftBuffer, textBuffer, cards, seat))
		{
			hasEmark = true;
			Log.e(tag, "猜测出王");
			Message mess = Message.obtain();
			mess.what = 10010;
			mess.obj = "0,E";
			handler.sendMessage(mess);
		}
	}


	/**
	 * Needs the views from initComponents, because the deck panel and the views are reset
	 * directly.
	 */
	public void resetGame()
	{
		clearAllQueues();
		resetState();
		clearState();
		ready = false;
		active = false;
		digitCodes = null;
		remainingCount = totalCount;
		pendingText = "";
		leftBuffer = "";
		aliasBuffer = "";
		leftLast = "";
		leftPrev = "";
		leftPrev2 = "";
		rightLast = "";
		rightPrev = "";
		rightPrev2 = "";
		cardDeck.startGame(recognizerType);
		handView.reset(true);
		playView.clearTexts();
		popView.clear();
	}


	/**
	 * 暂停并释放资源
	 */
	public void releaseResources()
	{
		// popView is used as the test for whether the views exist.
		if (popView != null)
		{
			resetGame();
		}
		// The image reader is closed first, then the virtual display that feeds it, then the
		// projection.
		if (imageReader != null)
		{
			imageReader.close();
			imageReader = null;
		}
		if (virtualDisplay != null)
		{
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (mediaProjection != null)
		{
			mediaProjection.stop();
			mediaProjection = null;
		}
		if (popView != null)
		{
			cardDeck.toggle();
			handView.toggle();
			playView.toggle();
			popView.dismiss();
		}

		// Drops any queued card messages, so none reach views that have just been dismissed.
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}

		if (notifier != null)
		{
			notifier.stopForegroundService(this);
		}

	}


	/**
	 * 暂停脚本
	 */
	public void pauseModules()
	{

		// Needs the views from initComponents and only hides them. Recognition state is left as it
		// is.
		handView.hide();
		playView.hide();
		popView.hide();
		cardDeck.hide();

	}

	/**
	 * 继续脚本
	 */
	public void resumeModules()
	{
		// Same precondition as pauseModules. It shows the four views again.
		handView.show();
		playView.show();
		popView.show();
		cardDeck.show();
	}


	public void gameOver()
	{

		try
		{
			// ignoreFlag is set by the start message 10000, so only the first gameOver after a
			// start posts 10002. Later calls only log a repeat.
			if (ignoreFlag)
			{
				ignoreFlag = false;
				clearState();
				clearAllQueues();
				Log.e(tag, "gameOver = ");

				Message mess = Message.obtain();
				mess.what = 10002;
				handler.sendMessage(mess);
			}
			else
			{
				Log.e(tag, "gameOver = 重复 ");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * 初始化接口
	 */
	public void initComponents()
	{
		// The deck panel is created first, because onStartCommand uses its null check to decide
		// whether all views still need to be built.
		cardDeck = new CardRecorderPanelView(this);
		cardDeck.startGame(recognizerType);
		cardDeck.show();

		handView = new CardRecorderView(this);
		handView.show();

		playView = new FourLeftCardView(this);
		playView.show();

		popView = new VoutGdyFourView(this);
		popView.show();

	}


	public void checkEndOfRound()
	{
		// The round ends only when the count reaches zero while it is active. The check then needs
		// textBuffer plus prefixBuffer to hold 4 each of 13 values and 2 of one more, which is
		// 13×4+2 = 54, the starting count.
		if (remainingCount == 0 && active)
		{
			if (ocrEngine.hasAllCardCounts(textBuffer + prefixBuffer, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2))
			{
				gameOver();
			}
		}
	}

}
