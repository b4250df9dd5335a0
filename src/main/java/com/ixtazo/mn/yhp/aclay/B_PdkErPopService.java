/*
 * Reads recognized screen text as playing cards and keeps count of the cards not yet seen in a
 * Paodekuai-style game, showing the results in a card view and a table text overlay. The two
 * onResult overloads filter raw recognition results and post numbered messages to a Handler. The
 * handler callback then updates the shared fields (digitCodes, remainingCards, textBuffer and the
 * left/right buffers) and both views. onStartCommand runs detectGameType, when an intent is
 * present, before assignComponents and initMessageHandler, because the card view is reset with
 * recognizerType. gameOver and resetRound put the fields back to their start values.
 */
package com.ixtazo.mn.yhp.aclay;

import android.content.res.Configuration;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.c.f.paodekuai.PaodekuaiCardView;
import com.ixtazo.mn.yhp.ui.game.PopCardTable;

import java.util.ArrayList;
import java.util.Iterator;

public class B_PdkErPopService extends LaySanService {

	private String logTag6 = "B_PdkErPopService";


	protected int defaultLimit =25;
	/**
	 * Starts at totalCards and drops by one for each card passed to markPlayed. detectGameType
	 * sets both to 45 or 48.
	 */
	protected int remainingCards = 48;
	private int totalCards = 48;


	private PaodekuaiCardView cardManager;
	private PopCardTable tableController;

	public void initMessageHandler(){
		Log.e("aaaaa", "aaaaaa");
		// A new handler is built on each onStartCommand. The callback returns false for every
		// message.
		handler = new Handler(new Handler.Callback() {
			// 通过callback回调消息处理

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case 10004:// 获取底牌

					Logger.logInfo(logTag6, "获取底牌:: ");
					active = false;

					// 自己手牌
					digitCodes = null;
					remainingCards = totalCards;

					textBuffer = "";
					hasEmark = false;
					ready = true;
					enabled = true;

					// This is a chained assignment, so leftLast and pendingText both take the
					// value of rightLast.
					pendingText = leftLast = rightLast;

					cardManager.reset(recognizerType);
					tableController.clearText();
					break;

				case 10000:// 自己手牌
					//判断开通权限
					AppActions.checkCardExpiry(appContext, sourceName);
					ignoreFlag = true;

					String handCode = (String) msg.obj;
					prefixBuffer = handCode;

					char[] handChars = handCode.toCharArray();
					ArrayList<Integer> handList = new ArrayList<Integer>();

					// For 18 or 19 characters, an 'E' still adds its own value, but then i += 1
					// plus the loop step skip the character after it.
					if (handChars.length == 18 || handChars.length == 19) {

						for (int i = 0; i < handChars.length; i++) {

							int digit = ocrEngine.toCardValue(handChars[i]);

							handList.add(digit);

							// 跳过 E 后面的一个字符
							if (handChars[i] == 'E') {

								i += 1;
							}
						}

					} else {

						for (int i = 0; i < handChars.length; i++) {

							int digit = ocrEngine.toCardValue(handChars[i]);

							handList.add(digit);
						}

					}

					if (handList.size() != 0) {

						String handString = "";

						// For the first hand of a round, the list is stored and every value is
						// marked and subtracted from remainingCards.
						if (digitCodes == null) {

							digitCodes = handList;

							for (int i : handList) {
								handString += i + " ";

								cardManager.markPlayed(i);
								remainingCards--;

							}

							Logger.writeLog("："+"getSelfCARD:::"+handString+", "+ handList.size());
							Logger.logInfo(logTag6, "手牌："+ handString +"," + handList.size());
						} else {

							// For a later hand, one matching entry is removed per stored code, so
							// only the new cards are counted. For example, stored [3,5] and new
							// [3,5,5,9] leave [5,9].
							for (int i = 0; i < digitCodes.size(); i++) {

								int existCode = digitCodes.get(i);

								for (int j = 0; j < handList.size(); j++) {

									if (existCode == handList.get(j)) {

										handList.remove(j);
										break;
									}

								}

							}

							for (int i : handList) {
								handString += i + " ";

								cardManager.markPlayed(i);
								remainingCards--;


							}

							Logger.logInfo(logTag6, "底牌"+handString);
						}

					}
					break;

				case 10001:// 出牌

					String authCode = (String) msg.obj;
					// msg.obj has the form "side,codes". The cards come after the first comma and
					// the side comes before it.
					String playedCode = authCode.substring(authCode.indexOf(",") + 1);

					textBuffer += playedCode;

					char[] digitChars = playedCode.toCharArray();
					ArrayList<Integer> digitList = new ArrayList<Integer>();

					for (int i = 0; i < digitChars.length; i++) {

						int digit = ocrEngine.toCardValue(digitChars[i]);

						digitList.add(digit);

					}

					String codeString = "";

					for (int i : digitList) {
						codeString += i + " ";

						cardManager.markPlayed(i);
						remainingCards--;
					}

					String playerSide = authCode.substring(0, authCode.indexOf(","));

					ArrayList<String> nameList = new ArrayList<String>();

					for (int i = 0; i < digitChars.length; i++) {

						nameList.add(ocrEngine.toCardName(digitChars[i]));
					}

					String nameString = "";
					Iterator<String> iterator = nameList.iterator();
					while (iterator.hasNext()) {
						nameString += iterator.next();
					}

					Logger.writeLog("："+"出牌—"+codeString+"，剩余："+remainingCards);

					// Only plays tagged "pop" are written to the overlay, on its left side. Other
					// sides are counted and logged only.
					if (playerSide.equals("pop")) {
						tableController.appendText(nameString, "left");
					}

					Logger.logInfo(logTag6, playerSide+"?出牌："+nameString+" ，剩余："+remainingCards);

					break;
				case 10002:// 牌结束

					Logger.writeLog("："+"牌结束啦， 出牌："+textBuffer.length()+"，"+textBuffer+"\n");
					Logger.logInfo(logTag6, "牌结束啦:: "+ textBuffer.length() + "，" + textBuffer);

					// Ends the round. Unlike case 10004, this also clears ready, enabled,
					// ignoreFlag, every left/right history string and the swipe state.
					active = ready = ignoreFlag = false;
					digitCodes = null;
					prefixBuffer = "";
					remainingCards = totalCards;
					textBuffer = "";
					hasEmark = false;
					pendingCount = 0;
					enabled = false;

					aliasBuffer = leftBuffer = pendingText = "";
					leftPrev = leftPrev2 = leftLast = "";
					rightPrev = rightPrev2 = rightLast = "";
					lastText = "";

					cardManager.reset(recognizerType);
					tableController.clearText();
					resetSwipeState();
					AppActions.checkCardExpiry(appContext, sourceName);

					break;

				case 10003:// 牌值扫描

					Logger.logInfo(logTag6, "牌值扫描:: ");

					break;
				default:
					break;
				}

				return false;
			}
		});
	}

	public void onResult(String text) {
		// Any read containing 'E' becomes empty, so it fails the length test below and changes no
		// buffer.
		text = text.contains("E")?"":text;
		boolean state = false;
		int length = text.length();
		// A hand is accepted only after the same text of length resultLength is read three times.
		// The first read sets aliasBuffer, the second sets leftBuffer, and the third counts only
		// if it differs from pendingText. Reads of other lengths leave the buffers alone, but a
		// different full-length text restarts the count.
		if(length == resultLength && length > 0)
		{
			if(aliasBuffer.equals(text))
			{
				if(leftBuffer.equals(text))
				{
					if(!pendingText.equals(text))
					{
						Log.e("提示", "手牌更新");
						state = true;
					}
				}
				else
				{
					leftBuffer = text;
				}
			}
			else
			{
				aliasBuffer = text;
			}
		}
		
		if(state)
		{
			// While no round is active, the stable hand starts one through message 10000. During a
			// round, a new stable hand of the same length ends it through gameOver.
			if(!active)
			{
				resultLength = length;
				active = true;
				pendingText = text;
				Message msgg = Message.obtain();
				msgg.what = 10000;
				msgg.obj = text;
				handler.sendMessage(msgg);
			}
			else
			{
				Logger.writeLog("新的手牌22："+text+",result="+text.length()+",SelfcardNum="+resultLength);
				if(text.length() == resultLength)
				{
					gameOver();
				}
			}

		}
		
		// Logs a read only when it differs from both the accepted hand and the last logged read,
		// so repeated frames are not logged.
		if (!text.equals(pendingText) && !text.equals(lastText)) {

			Logger.writeLog("PDK-FindSP："+text+",Len="+text.length()+",BAK="+pendingText);
			lastText = text;
		}
	}

	public void onResult(String playerSide, String cards) {

		String nature = cards.replaceAll("E", "");

		// Plays are handled only during an active, ready round, and only when CardRules.isNewPlay
		// reports the stripped cards as new.
		if(active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, nature))
		{

			String localCodeString = recognizeSwipe(playerSide, nature);
			if(localCodeString.length() > 0)
			{

				// Checked again after trimming, because a result made only of whitespace passes
				// the first length test.
				localCodeString = localCodeString.trim();
				if (localCodeString.length() == 0) {
					return;
				}

				// Called on the trimmed codes before they are posted as message 10001.
				markIfE(localCodeString);

				Message msgg = Message.obtain();
				msgg.what = 10001;
				msgg.obj = playerSide+","+localCodeString;
				handler.sendMessage(msgg);
			}
		}
	}

	public void gameOver() {

		try {
			// ignoreFlag is set by case 10000 and cleared here, so each accepted hand posts at
			// most one 10002. Further calls only log a repeat.
			if (ignoreFlag) {
				ignoreFlag = false;
				clearAllQueues();
				Log.e(logTag6, "gameOver = ");
				Message msgg = Message.obtain();
				msgg.what = 10002;
				handler.sendMessage(msgg);
			} else {
				Log.e(logTag6, "gameOver = 重复 ");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void checkWinLose() {
		// Runs only during an active round once the count reaches zero or drops below -4. The
		// final decision comes from a card-count check over the played cards plus the stored hand.
		if((remainingCards == 0 || remainingCards < -4) && active)
		{

			boolean isWinLose = false;
			// Each game mode passes its own list of expected counts to hasAllCardCounts.
			if(recognizerType == 0)
			{
				isWinLose = ocrEngine.hasAllCardCounts(textBuffer+prefixBuffer,4,4,4,4,4,4,4,4,4,4,4,3,1,0);
			}else
			{
				isWinLose = ocrEngine.hasAllCardCounts(textBuffer+prefixBuffer,4,4,4,4,4,4,4,4,4,4,3,1,1,0);
			}
			if(isWinLose)
			{
				gameOver();
			}
		}
	}

	public void detectGameType() {

		Log.e("检测跑得快类型", sourceKey + "");
		// Chooses the 15-card mode when sourceKey contains either marker. Any other text gives the
		// 16-card mode.
		if (sourceKey.contains("十五张") || sourceKey.contains("15张")) {

			resultLength = 15;
			recognizerType = 1;
			remainingCards = 45;
			totalCards = 45;
		} else {

			resultLength = 16;
			recognizerType = 0;
			remainingCards = 48;
			totalCards = 48;
		}

	}

	public void assignComponents() {

		cardManager = new PaodekuaiCardView(this);
		cardManager.reset(recognizerType);
		cardManager.show();

		tableController = new PopCardTable(this);
		tableController.show();
	}

	/**
	 * Unlike message 10002, this clears the queues and keeps textBuffer and prefixBuffer. It also
	 * needs assignComponents to have run first.
	 */
	public void resetRound() {
		clearAllQueues();
		resetState();
		ready = false;
		active = false;
		digitCodes = null;
		remainingCards = totalCards;
		pendingText = "";
		leftBuffer = "";
		aliasBuffer = "";

		leftLast = "";
		leftPrev2 = "";
		leftPrev = "";

		rightLast = "";
		rightPrev2 = "";
		rightPrev = "";

		cardManager.reset(recognizerType);
		tableController.clearText();
	}

	public void pauseModules() {
		tableController.hide();
	}

	public void resumeModules() {
		tableController.show();
	}

	public void releaseResources() {
		resetRound();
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

		cardManager.dismiss();
		tableController.dismiss();

		// Drops any messages still queued so the callback cannot touch the dismissed views.
		handler.removeCallbacksAndMessages(null);

		notifier.stopForegroundService(this);
	}

	/** 悬浮窗点击切换横屏：按该方向走子类的横竖屏切换 */
	public void switchToLandscape() {
		// Makes a copy of the current configuration with only the orientation forced, and passes
		// it straight to onConfigurationChanged without any real rotation.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		onConfigurationChanged(config);
	}

	/** 悬浮窗点击切换竖屏：按该方向走子类的横竖屏切换 */
	public void switchToPortrait() {
		Configuration config = new Configuration(getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		onConfigurationChanged(config);
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Binding is not supported. Any bind attempt throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this;

		Log.e(logTag6, "onCreate");

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Tears down the capture objects, views and foreground state through releaseResources.
		releaseResources();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(logTag6, " onStartCommand  flags=" + flags + " startId=" + startId);

		super.onStartCommand(intent, flags, startId);

		// sourceKey and sourceName come from the "exec" and "gdate" extras. detectGameType runs
		// only when an intent is delivered.
		if (intent != null) {
			intent.getExtras();

			sourceKey = intent.getStringExtra("exec");
			sourceName = intent.getStringExtra("gdate");

			detectGameType();
		}
		// 通知栏
		startForegroundCapture();

		logScreenInfo();
		// Views are created only once, so repeated start commands reuse them, while the handler is
		// still rebuilt each time.
		if (cardManager == null) {
			assignComponents();
		}
		initMessageHandler();

		Log.e(logTag6, "onStartCommand，stringVal="+sourceKey+"，gtimes="+sourceName);

		return super.onStartCommand(intent, 1, startId);
	}

}
