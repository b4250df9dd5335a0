/*
 * Counts cards in a card game from screen-recognition results, feeding each recognised card to a
 * CardCountErView counter that shows what is left. onResult confirms a hand string over three
 * sightings and posts message 10000 to start a deal, or calls gameOver; onData posts 10001 for
 * each play; requestBottomCards posts 10004; gameOver posts 10002. The handler callback applies
 * every count change and engine call, so its message order sets the tally. checkEndOfDeal ends the
 * round once leftCardCount reaches zero and the seen cards make a full deck.
 */
package com.ixtazo.mn.yhp.aclay.shu;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.ddz.view.CardCountErView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

/*
 * 计牌服务：识别发牌与出牌，并交给计牌器统计剩余牌数
 */

public class B_DdzEr_ShuService extends ScreenCaptureService {

	private String tag = "B_DdzEr_ShuService";
	/**
	 * leftCardCount drops by one per card passed to engine.playCard and is set back to totalCount
	 * on messages 10002 and 10004 and in resetGame.
	 */
	private int leftCardCount = 54,totalCount=54;
    private CardCountErView engine;

	@Override
	public void initHandler() {
		Log.e("aaaaa", "aaaaaa" );
		// The callback returns false for every message, so no message is marked as handled.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 10002://对局结束
						// Round end clears every round field, resets the engine for gameType and
						// then checks expiry against gameDate.
						Logger.writeLog("Over,  Out=" + outputRecord.length() + ", " + outputRecord + "\n");
						Logger.logInfo(tag,"牌结束啦:: "+outputRecord.length()+"，"+outputRecord);
						roundRunning = false;
						bottomCardsReady = false;
						roundInProgress = false;
						handCardIds = null;
						handCards = "";
						leftCardCount = totalCount;
						outputRecord = "";
						hasSpecialCard = false;
						turnIndex = 0;
						dealPending = false;
						lastCandidate = pastString = pastPast1 = "";
						rightSecond = rightThird = leftFirst = leftSecond = leftThird = "";
						rightFirst = "";
						lastInput = "";
						engine.reset(gameType);
						playedHistoryText = "";
						resetCandidates();
						AppActions.checkCardExpiry(context,gameDate);
						break;
					case 10003:
						Logger.logInfo(tag,"牌值扫描:: ");
						break;
					case 10004:
						Logger.writeLog("NewGetBott " + "\n\r");//再次获取底牌
						Logger.logInfo(tag,"获取底牌:: ");
						// Clearing handCardIds here makes the next 10000 message treat its whole
						// string as a fresh hand; the chained assignment gives rightThird's value
						// to both pastString and leftThird.
						roundInProgress = false;
						handCardIds = null;
						leftCardCount = totalCount;
						outputRecord = "";
						hasSpecialCard = false;
						bottomCardsReady = true;
						dealPending = true;
						pastString = leftThird = rightThird;
						lastInput = "";
						engine.reset(gameType);
						break;
					case 10000://发牌
						AppActions.checkCardExpiry(context,gameDate);
						roundRunning = true;
						handCards = (String) msg.obj;

						// Each character is mapped to a card value through
						// cardRecognizer.toCardValue.
						char[] tempList = handCards.toCharArray();
						ArrayList<Integer> muList = new ArrayList<>();
						for (char temp : tempList) {
							muList.add(cardRecognizer.toCardValue(temp));
						}
						if (muList.size() != 0) {
							String tag = "";

							// On the first deal of a round the whole list is the hand, and every
							// card is counted.
							if(handCardIds==null) {
								handCardIds = muList;
								for (int cardMu : muList) {
									tag += cardMu + " ";
									engine.playCard(cardMu);
									leftCardCount--;
								}
							}else{
								// For each stored hand card, one equal value is removed from the
								// new list, and the break keeps duplicates matched one for one.
								// With hand [3,5,5] and new list [3,5,5,9,9,12], only [9,9,12]
								// remain, so three cards are counted as bottom cards.
								for (int i=0;i<handCardIds.size();i++){
									int cardMu=handCardIds.get(i);
									for(int j=0;j<muList.size();j++){
										int cardM=muList.get(j);
										if(cardMu==cardM){
											muList.remove(j);
											break;
										}
									}
								}

								//底牌
								for (int cardMu : muList) {
									tag += cardMu + " ";
									engine.playCard(cardMu);
									leftCardCount--;
								}
								Logger.logInfo(B_DdzEr_ShuService.this.tag, "底牌" + tag);
							}
							Logger.logInfo(B_DdzEr_ShuService.this.tag, "手牌：" + handCards+","+handCards.length());
							Logger.writeLog(" StartS=" + handCards + ", " + handCards.length());
						}
						break;
					case 10001://出牌

						// msg.obj has the form "role,cards"; the cards are the text after the
						// first comma and the role is the text before it.
						final String in_data = ((String) msg.obj).substring(((String) msg.obj).indexOf(",") + 1);
						outputRecord += in_data;
						char[] inTempList = in_data.toCharArray();
						ArrayList<Integer> inMuList = new ArrayList<>();
						for (char temp : inTempList) {
							inMuList.add(cardRecognizer.toCardValue(temp));
						}
						String tag = "";
						for (int cardMu : inMuList) {
							tag += cardMu + " ";
							engine.playCard(cardMu);
							leftCardCount--;
						}

						String f_data = ((String) msg.obj).substring(0,((String) msg.obj).indexOf(","));

						//转换出牌
						char[] tempList1 = in_data.toCharArray();
						ArrayList<String> outputList = new ArrayList<>();
						for (char temp : tempList1) {
							String name = cardRecognizer.toCardName(temp);
							outputList.add(name);
						}
						String outTag = "";
						for (String out : outputList) {
							outTag += out;
						}
						// Only plays tagged "pop" are sent to the counter's text display; every
						// role is still counted above.
						if(f_data.equals("pop")){
							engine.addText(outTag,"pop");
						}
						Logger.writeLog("C_"+f_data + "=" +outTag + ", SY=" + leftCardCount);
						Logger.logInfo(B_DdzEr_ShuService.this.tag,f_data+"?出："+outTag+" ，余："+leftCardCount);
						break;
				}
				return false;
			}
		});
	}
	@Override
	public void onResult(String cards) {

		// Only strings of 17 to 20 characters go through confirmation; longer-than-14 strings are
		// still logged below.
		if (cards.length() > 14) { // 牌长度（判断）

			if (cards.length() > 16 && cards.length() < 21) {//检测牌长度

				boolean confirmed = false;

				// A string is confirmed only on its third consecutive sighting: the first stores
				// it in lastCandidate, the second in pastPast1, and the third confirms it
				// unless it equals pastString. This filters out frames misread during animation.
				if (lastCandidate.equals(cards)) {
					if (pastPast1.equals(cards)) {

						if (!pastString.equals(cards)) {
							confirmed = true;
						}
					} else {
						pastPast1 = cards;
					}
				} else {
					lastCandidate = cards;
				}

				if (confirmed) {

					// The first confirmed hand of a round starts the deal. Its length goes into
					// neetShowSize, and it becomes pastString so it cannot be confirmed again.
					if (!roundInProgress) {//没有开始
						// neetShowSize keeps the length of the confirmed hand for later repeat
						// checks.
						neetShowSize = cards.length();
						roundInProgress = true;
						pastString = cards;
						markSpecialCard(cards);
						//呼叫发牌员
						Message M1 = Message.obtain();
						M1.what = 10000;//标记为发牌
						M1.obj = cards;
						handler.sendMessage(M1);

					} else if (isCardStringValid(cards, 17, 20)) {

						if(isRepeatRound(cards,17,20)){
							Logger.writeLog("—NEWSP：SAMES" + "\n\r");
							Log.e("提示——", "同一局," + cards+","+neetShowSize);
						}else{
							//对局结束
							gameOver();
						}
					}
				}
			}

			// lastInput keeps a string that is seen again and again from being logged on every
			// frame.
			if(!cards.equals(pastString) && !cards.equals(lastInput)){
				Log.e("提示——", "sanDdz—FindSP：" + cards+",newLen="+cards.length()+",BAK="+pastString+",oldLen="+pastString.length());
				Logger.writeLog("sanDdz—FindSP：" + cards+",newLen="+cards.length()+",BAK="+pastString+",oldLen="+pastString.length());
				lastInput = cards;
			}
		}
	}

	@Override
	public void onData(String playerRole, String cards) {

		// Plays are ignored until both the hand and the bottom cards have been taken.
		if(!roundInProgress||!bottomCardsReady) return;

		if (CardRules.isNewPlay(pastPast1, outputRecord,cards)){

			String in_data = "";

			in_data = resolveCandidate(playerRole, cards);

			if (in_data.length() > 0) {

				String ss = in_data.trim();
				// A result that is only whitespace is dropped, so no empty play reaches the
				// handler.
				if (ss.length() == 0) return;
				markSpecialCard(ss);
				//呼叫计算员
				Message M3 = Message.obtain();
				M3.what = 10001;
				M3.obj = playerRole+","+ss;
				handler.sendMessage(M3);
			}
		}
	}
	@Override
	public void setRunning(boolean bottomSp) {
		if(bottomSp) {
			requestBottomCards();
		}
	}

	@Override
	public void requestBottomCards() {// 底牌识别
		try {
			if(!bottomCardsReady) {
				// The wait is 1600 ms, 1200 ms or 1000 ms depending on the game, and it blocks the
				// calling thread. bottomCardsReady is set before posting, so later calls skip the
				// wait.
				if(playedHistoryText=="wlddz"||installedPackages.contains("Child_WlDdz")){
					Thread.sleep(1600);
				}else if(playedHistoryText=="ttddz"){
					Thread.sleep(1200);
				}else {
					Thread.sleep(1000);
				}
				bottomCardsReady = true;
				Message M1 = Message.obtain();
				M1.what = 10004;
				handler.sendMessage(M1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void gameOver() {// 对局结束
		try {
			// roundRunning is cleared before posting 10002, so a second call in the same round
			// only logs and posts nothing.
			if (roundRunning) {
				roundRunning = false;
				clearBitmapQueues();
				Log.e(tag,"gameOver = ");
				Message M16 = Message.obtain();// 呼叫
				M16.what = 10002;
				handler.sendMessage(M16);
			} else {
				Log.e(tag,"gameOver = 重复 ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkEndOfDeal() {//牌出完自动结束对局
		if (leftCardCount == 0 && roundInProgress) {
			String testStr = outputRecord + handCards;
			// Thirteen values at four each plus one at two gives 52 + 2 = 54, which equals
			// totalCount.
			boolean checkResult = cardRecognizer.hasAllCardCounts(testStr,4,4,4,4,4,4,4,4,4,4,4,4,4,2);
			if (checkResult) {
				gameOver();
			}
		}
	}

	@Override
	public void initRecognizer() {
		// The counter is created and reset for gameType before being shown.
		engine = new CardCountErView(this);
		engine.reset(gameType);
		engine.hide();

		engine.show();
	}
	@Override
	public void resetGame(){

		clearBitmapQueues();
		resetRound();

		bottomCardsReady = false;//重置各种标签
		roundInProgress = false;
		handCardIds=null;
		leftCardCount = totalCount;
		pastString = pastPast1 = lastCandidate = leftThird = rightThird = leftSecond = leftFirst = rightSecond= rightFirst ="";
		if (engine != null) engine.reset(gameType);

	}
	public void resumeEngine(){
		engine.show();//显示计牌器
	}
	public void pauseEngine() {
		engine.hide();//隐藏计牌器
	}
	@Override
	public void stopService(){

		// Round state is reset first; then the capture objects are released in the order reader,
		// display, projection, and finally the counter is detached and pending handler messages
		// are dropped.
		resetGame();

		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}

		if (virtualDisplay != null){
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
		if (engine != null) engine.detachIfAttached();
		if (handler != null) handler.removeCallbacksAndMessages(null);
		if (notificationHelper != null) notificationHelper.stopForegroundService(this);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so this service can only be started.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		Log.e(tag,"onCreate");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag," onStartCommand " + " flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);

		try {
			intent.getExtras();
			execCommand = intent.getStringExtra("exec");
			gameDate = intent.getStringExtra("gdate");
			installedPackages = ServiceStopper2.getContextSimpleName(this);

			logStartup();
			// The counter is built only once across repeated starts, while the services and the
			// handler are set up again on each start.
			if (engine == null) {
				initRecognizer();//初始化引擎
			}
			initServices();
			initHandler();

			Log.e(tag,"onStartCommand，stringVal="+execCommand+"，gtimes="+gameDate);
		}catch (Exception e){
			// Any failure during startup tears down capture, stops the services with the error
			// text and logs it.
			stopService();
			e.printStackTrace();
			ServiceStopper2.stopAllServicesWithLog(this,""+e);
			Logger.writeLog("—异常关闭："+e+"\n\r");
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
}
