/*
 * Tracks the cards of a game round from screen recognition. onResult and onData receive recognized
 * card strings, filter them, and post messages to a Handler; its callback lowers per-value counts
 * in the recorder view, updates the hand and side views, and keeps remainingCards. onStartCommand
 * creates the overlay views once and builds the Handler, so onResult, onData, setGameStarted and
 * endGame need it to have run first. Round state (active, ready, digitCodes and the text buffers)
 * is shared between callers and the Handler: message 10002 and resetGame restore a fresh round,
 * and 10004 starts a new deal.
 */
package com.ixtazo.mn.yhp.aclay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.CardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.ArrayList;

public class B_DdzMpService extends LaySanService
{
	private String logTag3 = "B_DdzMpService";

	/**
	 * Cards not yet seen this round; every recognized card lowers it by one, and each reset puts
	 * it back to totalCards.
	 */
	private int remainingCards = 54;

	private int totalCards = 54;

	private CardRecorderView cardDealer;

	private CardHandView handView;

	private RecordView leftView;

	private RightCardView rightView;

	@Override
	public IBinder onBind(Intent p1)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = this;
		Log.e(logTag3, "onCreate");

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseResources();
	}

	/**
	 * Reads the two extras into sourceKey and sourceName and creates the views only when
	 * cardDealer is still null. It then starts capture and builds a new Handler; any exception
	 * stops all services.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		Log.i(logTag3, " onStartCommand  flags=" + flags + " startId=" + startId); 
		super.onStartCommand(intent, flags, startId); 
		try  
		{  
			intent.getExtras();  
			sourceKey = intent.getStringExtra("exec");  
			sourceName = intent.getStringExtra("gdate");  
			candidateText = ServiceStopper2.getContextSimpleName(this);
			logScreenInfo();
			// A repeated start command keeps the existing views instead of stacking a second set
			// of overlays.
			if (cardDealer == null)
			{
				initComponents();
			}
			startForegroundCapture();
			initHandler();
			Log.e(logTag3, "onStartCommand，stringVal=" + sourceKey + "，gtimes=" + sourceName);     
		} 
		catch (Exception ex)   
		{  
			ex.printStackTrace();   
			ServiceStopper2.stopAllServices(this);
		}  
		return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY, startId);
	}

	/**
	 * Each message is handled on the Looper of the thread that calls this, which is the thread
	 * running onStartCommand, so view updates posted from other threads arrive there.
	 */
	public void initHandler()
	{
		Log.e("aaaaa","aaaaaa");
		//识别结果处理handler
		handler = new Handler(new Handler.Callback() { 

				@Override 
				public boolean handleMessage(Message p1)
				{
					switch(p1.what)
					{ 	
						//手牌
						case 10000:
						{
							// Setting ignoreFlag arms endGame, so the round-over message can be
							// sent once for this hand.
							AppActions.checkCardExpiry(appContext, sourceName);
							ignoreFlag = true;
							String curcard = (String) p1.obj;
							prefixBuffer = curcard;
							char[] cards2 = curcard.toCharArray(); //字符串转数组
							int scnt=cards2.length;
							ArrayList<Integer> values=new ArrayList<Integer>();
							for (char c: cards2)
							{
								values.add(ocrEngine.toCardValue(c));
							}	
							String LogInfo="";
							if (values.size() != 0)
							{
								// On the first stable hand, every card counts as newly seen. A
								// later hand is compared with the stored one, and only the extra
								// cards are counted.
								if (digitCodes == null)
								{
									digitCodes = values;
									for (int value : values)
									{
										LogInfo = LogInfo + value + " ";
										cardDealer.decrementCount(value);
										remainingCards--;
									}
								}
								else
								{
									//去除数据
									for (int i=0;i < digitCodes.size();i++)
									{
										int id = digitCodes.get(i);
										for (int m=0;m < values.size();m++)
										{
											int v=values.get(m);
											if (id == v)
											{
												values.remove(m);
												break;
											}
										}
									}	
									for (int value : values)
									{
										LogInfo = LogInfo + value + " ";
										cardDealer.decrementCount(value);
										remainingCards--;
									}
									Logger.logInfo(logTag3, "底牌" +LogInfo);
								}
								// Clears the hand view before playCards so the full hand string
								// replaces the previous hand rather than adding to it.
								handView.resetCards(true);
								handView.playCards(curcard);
								Logger.logInfo(logTag3, "手牌："+curcard+","+curcard.length());
								Logger.writeLog(" StartS="+curcard+", "+curcard.length()); 
							}
							break;
						}

						//一侧出牌
						case 10001:
						{
							String received = (String) p1.obj;
							// The message is "side,cards": everything after the first comma is the
							// played cards, and the part before it picks the view.
							String drop = received.substring(received.indexOf(",") + 1);
							textBuffer = textBuffer + drop;
							//decrementing local counts for each piece
							char[] shortCardValues = drop.toCharArray(); // 字符串转数组
							ArrayList<Integer> cardValues = new ArrayList<Integer>();
							for (char c: shortCardValues)
							{
								cardValues.add(ocrEngine.toCardValue(c));
							}	
							String LogInfo="";
							for (int i :cardValues)
							{
								LogInfo = LogInfo + i + " ";
								cardDealer.decrementCount(i);
								remainingCards--;
							}							
							handView.playCards(drop);
							//把牌处理成对应的文字
							String health = (String) p1.obj;
							String pos = health.substring(0, health.indexOf(","));
							char[] cardValues2 = drop.toCharArray(); // 字符串转数组
							ArrayList<String> numberCode2 = new ArrayList<String>();
							for (char i2 : cardValues2)
							{
								String data2=ocrEngine.toCardName(i2);
								numberCode2.add(data2);
							}
							String Out_Info="";
							for (String i3 : numberCode2)
							{
								Out_Info+= i3;
							}
							// A side other than "right" or "left" still lowers the counts but
							// updates neither view nor headText or tailText.
							if (pos.equals("right"))
							{
								rightView.appendText(Out_Info, "right");
								headText = drop;
							}
							if (pos.equals("left"))
							{
								leftView.addRecord(Out_Info, "left");
								tailText = drop;
							}
							Logger.writeLog("C_" + pos + "=" + Out_Info + ", SY=" + remainingCards);
							Logger.logInfo(logTag3, pos + "?出：" + Out_Info + " ，余：" + remainingCards);
							break;
						}

						//本局结束
						case 10002:
							Logger.writeLog("Over,  Out=" + textBuffer.length() + ", " + textBuffer + "\n");
							Logger.logInfo(logTag3, "牌结束啦:: " + textBuffer.length() + "，"+textBuffer);

							//初始化标识状态变量
							ignoreFlag = false;
							enabled = ready = active = false;
							digitCodes = null;
							prefixBuffer = "";
							remainingCards = totalCards;

							textBuffer = "";
							hasEmark = false;

							pendingText = leftBuffer = aliasBuffer = "";
							leftLast = leftPrev2 = leftPrev = "";
							rightLast = rightPrev2 = rightPrev = "";
							lastText = "";
							pendingCount = 0;
							//重新初始化数据
							cardDealer.initCounts(recognizerType);
							handView.resetCards(true);
							leftView.clearText();
							rightView.clearText();
							resultBuffer = "";
							resetSwipeState();
							AppActions.checkCardExpiry(appContext, sourceName);
							break;

						case 10003:
							Logger.logInfo(logTag3, "牌值扫描:: ");
							break;

						//获取底牌
						case 10004:
							Logger.writeLog("NewGetBott \n\r");
							Logger.logInfo(logTag3, "获取底牌:: ");
							active = false;
							digitCodes = null;
							remainingCards = totalCards;
							textBuffer = "";
							hasEmark = false;
							ready = true;
							enabled = true;
							pendingText = leftLast=rightLast;
							lastText="";
							cardDealer.initCounts(recognizerType);
							handView.resetCards(true);
							leftView.clearText();
							rightView.clearText();
							break;	
						default: break;
					}

					return false;
				}

			});	

	}

	public void initComponents()
	{
		cardDealer = new CardRecorderView(this);
		cardDealer.initCounts(recognizerType);
		cardDealer.show();
		handView = new CardHandView(this);
		handView.show();
		leftView = new RecordView(this);
		leftView.show();
		rightView = new RightCardView(this);
		rightView.show();

	}

	/**
	 * Same reset as message 10002 but run directly on the caller's thread. It also clears the
	 * queues and leaves enabled and the swipe state unchanged.
	 */
	public void resetGame()
	{
		clearAllQueues();
		resetState();
		ready = active = false;
		digitCodes = null;
		remainingCards = totalCards;
		pendingText = leftBuffer = aliasBuffer = "";
		leftLast = leftPrev2 = leftPrev = "";
		rightLast = rightPrev2 = rightPrev = "";
		cardDealer.initCounts(recognizerType);
		handView.resetCards(true);
		leftView.clearText();
		rightView.clearText();
	}

	public void pauseModules()
	{
		handView.hide();
		leftView.hide();
		rightView.hide();
		cardDealer.hide();
	}

	public void resumeModules()
	{
		handView.show();
		leftView.show();
		rightView.show();
		cardDealer.show();
	}

	/**
	 * A non-null rightView means initComponents has run, so the views can be reset and closed.
	 * Removing callbacks last drops messages still waiting on the Handler.
	 */
	public void releaseResources()
	{
		if (rightView != null)
		{
			resetGame();
		}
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
		if (rightView != null)
		{
			cardDealer.toggle();
			handView.toggle();
			leftView.toggle();
			rightView.dismiss();
		}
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
	 * Only strings of 17 to 20 characters can be accepted as a hand. Longer strings over 14
	 * characters are only logged, once per distinct value.
	 */
	public void onResult(String digits)
	{
		String logText="";
		boolean isStable=false;
		int length=digits.length();
		if(length>14){
			if (length > 16 && length < 21)
			{
				//同一内容连续出现三次才认为稳定
				if (aliasBuffer.equals(digits))
				{
					if (leftBuffer.equals(digits))
					{ 
						if (!pendingText.equals(digits))
						{
							isStable=true;
						}
					}
					else
					{
						leftBuffer = digits;
						isStable=false;
					}
				}else{
					aliasBuffer=digits;
					isStable=false;
				}	
				if (isStable)
				{
					// The first stable hand of a round is sent as 10000. A later stable hand
					// either matches the current round by length or ends the round.
					if (!active)
					{
						resultLength = digits.length();
						active = true;
						pendingText = digits;
						markIfE(pendingText);
						Message msg2 = Message.obtain();
						msg2.what = 10000;
						msg2.obj = digits;
						handler.sendMessage(msg2);
					}
					else
					{
						if (matchesLength(digits, 17, 20))
						{
							if (isLengthMatch(digits, 17, 20))
							{
								Logger.writeLog("—NEWSP：SAMES\n\r");
								Log.e("提示——", "同一局," + digits + "," + resultLength);
							}
							else
							{
								endGame();
							}
						}
					}	
				}
			}
			if (!digits.equals(pendingText) && !digits.equals(lastText))
			{
				logText = "sanDdz—FindSP：" + digits + ",newLen=" + digits.length() + ",BAK=" + pendingText + ",oldLen=" + pendingText.length() ;
				Log.e("提示——", logText);
				Logger.writeLog(logText);
				lastText = digits;
			}
		}
	}

	/**
	 * Cards are passed on as 10001 only after the first hand is taken (active), the deal is ready,
	 * the side's last play is short enough, and CardRules reports a new play.
	 */
	public void onData(String side, String cards)
	{
		String rw="";
		if (active && ready && canPlay(side, cards))
		{
			if (CardRules.isNewPlay(leftBuffer,textBuffer,cards))
			{
				rw = recognizeSwipe(side, cards);
				if(rw.length()>0){
				String r =rw.trim();
				if (r.length() != 0)
				{
					markIfE(r);
					Message msg5 = Message.obtain();
					msg5.what = 10001;
					msg5.obj = side + "," + r;
					handler.sendMessage(msg5);
				}
				}
			}
		}

	}

	public void setGameStarted(boolean started)
	{
		if (started)
		{
			requestBottomCards();
		}
	}

	/**
	 * Blocks the calling thread for one to 1.6 seconds, depending on resultBuffer and
	 * candidateText, before marking the deal ready. The ready check means a second call does
	 * nothing until a reset clears it.
	 */
	public void requestBottomCards(){
		try{
			if(!ready){
				//不同游戏等待时长不同
				if(resultBuffer=="wlddz"||candidateText.contains("Child_WlDdz")){
					Thread.sleep(1600);
				}else if(resultBuffer=="ttddz"){
					Thread.sleep(1200);
				}else{
					Thread.sleep(1000);
				}
				ready=true;
				Message msg2 = Message.obtain();
				msg2.what = 10004;
				handler.sendMessage(msg2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Compares the last play stored by the 10001 handler for that side; sides named neither left
	 * nor right always pass.
	 */
	protected boolean canPlay(String side, String cards)
	{
		//该侧上次出牌不超过16张时才处理
		if (side.contains("left"))
		{ 
			return tailText.length() <= 16;
		}
		else if (side.contains("right"))
		{
			return headText.length() <= 16;
		}
		else
			return true;
	}

	/**
	 * When all 54 cards have been counted, the played text plus the hand must contain thirteen
	 * values four times and one value twice (13×4+2 = 54) before the round is ended.
	 */
	public void checkEndOfRound()
	{
		if (this.remainingCards == 0 && active)
		{
			String msg=textBuffer + prefixBuffer;
			if(ocrEngine.hasAllCardCounts(msg, 4,4,4,4,4,4,4,4,4,4,4,4,4,2)){
				endGame();
			}
		}
	}

	/**
	 * ignoreFlag is true only after a 10000 hand and is cleared here, so further calls for the
	 * same round only log.
	 */
	public void endGame()
	{
		try
		{
			if (ignoreFlag)
			{
				ignoreFlag = false;
				clearAllQueues();
				Log.e(logTag3, "gameOver = ");
				Message handlerResult1001 = Message.obtain();
				handlerResult1001.what = 10002;
				handler.sendMessage(handlerResult1001);
			}
			else
			{
				Log.e(logTag3, "gameOver = 重复 ");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
