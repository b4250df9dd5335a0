/*
 * Mirrors the screen into an ImageReader through a MediaProjection, turns the latest frame into an
 * upright Bitmap, and keeps a running card count from recognized card strings that other code
 * passes in through onCardFound, onRoundCard and onPopCardFound. Those callbacks accept a string
 * only after repeated identical reads, then post numbered messages to messageHandler, whose
 * callback updates the hand, the played cards and the 108-card remaining count and feeds the
 * overlay. onStartCommand must run before any callback or release, because it creates the overlay,
 * the recognizer, the notifier and the handler. The static queues are shared with BitmapQueues, so
 * clearing them here empties them for every other user too.
 */
package com.ixtazo.mn.yhp.service.parents.now.sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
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
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.overlay.tile.TileOverlay;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class BaseShuMk27Service extends Service{
    /**
     * Each static field aliases a queue in BitmapQueues rather than copying it; C and E name the
     * same queue, as do H and J, so clearing either name empties both.
     */
    protected static Queue<Bitmap> cardBitmapsA = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> cardBitmapsB = BitmapQueues.queueB;

	protected static Queue<Bitmap> cardBitmapsC = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> cardBitmapsD = BitmapQueues.queueE;
	protected static Queue<Bitmap> cardBitmapsE = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> cardBitmapsF = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> cardBitmapsG = BitmapQueues.queueH;
	protected static Queue<Bitmap> cardBitmapsH = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> cardBitmapsI = BitmapQueues.queueI;
	protected static Queue<Bitmap> cardBitmapsJ = BitmapQueues.havespQueue;
	protected static Queue<Bitmap> cardBitmapsK = BitmapQueues.queueK;
	protected static Queue<Bitmap> cardBitmapsL = BitmapQueues.queueL;
	protected static Queue<Bitmap> cardBitmapsM = BitmapQueues.queueM;
	private String TAG = "BaseShuMk27Service";
    private Context appContext;
    protected static Queue<Bitmap> cardBitmapsN = BitmapQueues.queueN;

    /**
     * Rotates by the given degrees with filtering and returns a new Bitmap; for 90 degrees a
     * 720x1600 input becomes 1600x720.
     */
    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private CardRecognizer cardDecoder;
    private BitmapEdgeScanner cardTracker;
    private ForegroundNotifier serviceNotifier;
    private MediaProjectionManager projectionManager = null;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private int projectionResultCode;
	private Intent projectionIntent;
	private MediaProjection mediaProjection = null;
	private VirtualDisplay virtualDisplay = null;
	private ImageReader imageReader = null;
	public boolean running = false;
	private TileOverlay ocrController;
	private Handler messageHandler;
	private String lastSeenSp = "";
    private String lastOutput = "";
    private String gameDate;
	private String execParam;
	/**
	 * Reference resolution used by logScreenInfo to derive heightScale and widthScale.
	 */
	private int referenceWidth = 720;
	private int referenceHeight = 1280;
	/**
	 * Starts at the full 108-card total and is reset to initialCards at each game or bottom-card
	 * reset; each counted card decrements it.
	 */
	private int remainingCards = 108 ;
	private int initialCards =108 ;
	private int roundIndex = 0;
    private int gameType =0;
	private String playedCards = "";
	private String handCards = "";
	private ArrayList<Integer> handList = null;
	private String popCards = "";
	private ArrayList<Integer> popList = null;
	private int selfCardCount = 0 ;
	private int unusedCount = 0;
	protected boolean handStarted = false;
	protected boolean bottomCardsReady=false;
	protected boolean gameStarted=false;
	protected boolean gameRunning = false;
	protected boolean popSeen=false;
	private int colorPrimary = 15131875;
	private int colorSecondary = 16777215; //0xFFFFFF:
	private boolean endMarkerSeen =true;
	protected double heightScale = 0;
	protected double widthScale = 0;
	protected float leftX = 0,leftY=0,rightX=0,rightY=0,popX=0,popY=0,selfX=0,selfY=0,bottomX=0,bottomY=0,cardWidth=0,cardHeight=0 ;
	protected int unusedIntA= 0,unusedIntB= 0;


	/**
	 * Binding is rejected, so the service can only be used by starting it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * Clears all fourteen queue names, which covers the twelve distinct queues since two pairs
	 * alias.
	 */
	private void clearBitmapQueues() {
        cardBitmapsA.clear();
        cardBitmapsB.clear();
        cardBitmapsC.clear();
        cardBitmapsD.clear();
        cardBitmapsE.clear();
        cardBitmapsF.clear();
        cardBitmapsG.clear();
        cardBitmapsH.clear();
        cardBitmapsI.clear();
        cardBitmapsJ.clear();
        cardBitmapsK.clear();
        cardBitmapsL.clear();
        cardBitmapsM.clear();
        cardBitmapsN.clear();
    }

    /**
     * Clears only the repeated-read buffers for plays and the partner-hand confirmation, leaving
     * the player's own hand confirmation untouched.
     */
    private void resetRoundState() {
        leftCardC = "";
        leftCardB = "";
        leftCardA = "";
        rightCardC = "";
        rightCardB = "";
        rightCardA = "";
        popCardD = "";
        popCardB = "";
        popCardA = "";
        lastPopSpSaved = "";
        popCardC = "";
        lastPopSp = "";
    }

    private void resetGameState() {
        lastSp = "";
        lastSelfSp = "";
        lastFoundSp = "";
        leftCardC = "";
        leftCardB = "";
        leftCardA = "";
        rightCardC = "";
        rightCardB = "";
        rightCardA = "";
        lastPopSpSaved = "";
        popCardC = "";
        lastPopSp = "";
        popCardD = "";
        popCardB = "";
        popCardA = "";
        gameStarted = false;
        handStarted = false;
        handList = null;
        handCards = "";
        playedCards = "";
    }

	/**
	 * Leaves C, D and E untouched, while clearPartialQueues clears exactly those plus A.
	 */
	public void clearCardQueues() {
        cardBitmapsA.clear();
        cardBitmapsB.clear();
        cardBitmapsF.clear();
        cardBitmapsG.clear();
        cardBitmapsH.clear();
        cardBitmapsI.clear();
        cardBitmapsJ.clear();
        cardBitmapsK.clear();
        cardBitmapsL.clear();
        cardBitmapsM.clear();
        cardBitmapsN.clear();
        
    }
	
	public void clearPartialQueues() {
        cardBitmapsA.clear();
        cardBitmapsC.clear();
        cardBitmapsD.clear();
        cardBitmapsE.clear();
    }
	
	/**
	 * Only ever sets the flag; it is lowered again by the 10002 and 10004 handlers.
	 */
	private void checkEndMarker(String cards) {
        if (cards.contains("E")) {
            endMarkerSeen = true;
        }
    }

    public void refreshOverlay(){
		ocrController.refresh();
	}
	
	public void showOverlay(){
		ocrController.show();
	}

	// 截屏开启时收起记牌面板，停止时再显示
	public void pauseOcr(){
		ocrController.hide();
	}
	
    public void releaseAll() {
    	// resetAll runs first because it uses ocrController; the reader, virtual display and
    	// projection are then torn down and nulled so a repeat call skips them.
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
        ocrController.detachIfAttached();
        // Drops queued messages so no handler callback runs against state that was just reset.
        messageHandler.removeCallbacksAndMessages(null);
        serviceNotifier.stopForegroundService(this);
    }
    
    /**
     * Returns null when no reader exists, no new frame is ready or any step throws;
     * acquireLatestImage skips older frames, and the finally block closes the Image so the
     * three-image reader never fills up.
     */
    @SuppressWarnings("resource")
	public Bitmap captureBitmap(int i) { 
    	Bitmap bitmap = null;
    	try {
			if(imageReader != null){
				  Image image = imageReader.acquireLatestImage();    
			      if(image != null){
			    	try {
			    	  Image.Plane[] planes = image.getPlanes();
			    	  ByteBuffer buffer = planes[0].getBuffer();
			          int pixelStride = planes[0].getPixelStride();
			          int pixelDistance = pixelStride * screenWidth;
			          // Rows can be longer than width times pixel size; with width 720,
			          // pixelStride 4 and rowStride 2944, rowPadding is 64 bytes and paddedWidth
			          // is 736.
			          int rowPadding = planes[0].getRowStride() - pixelDistance;
			          int paddedWidth = screenWidth + (rowPadding / pixelStride);
			    	  bitmap = Bitmap.createBitmap(paddedWidth, screenHeight, BitmapHelper.PIXEL_CONFIG);
				      bitmap.copyPixelsFromBuffer(buffer);
				      // Crops away the padding columns, leaving exactly screenWidth by
				      // screenHeight.
				      bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
					  bitmap = rotateBitmap(90, bitmap);
			    	} finally {
					  image.close();
			    	}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return bitmap;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        appContext=this;
        // Enters the foreground at once so the service can keep running while capture is active.
        ForegroundNotifier.startForegroundNotification(this,this);
    	Log.e(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + startId);
		super.onStartCommand(intent, flags, startId);
		// A sticky restart delivers a null intent, which throws here and falls back to the values
		// held on MyApp.
		try {
			intent.getExtras();
			execParam = intent.getStringExtra("exec");
			gameDate = intent.getStringExtra("gdate");
		} catch (Exception e) {
			e.printStackTrace();
			execParam = MyApp.currentGame.name;
            gameDate = MyApp.x1Value;
		}
        logScreenInfo();
        // The overlay is built only once, so repeated start commands reuse the same view.
        if (ocrController == null) {
            initOcrView();
        }
        initServices();
        initHandler();
        Log.e(TAG, "onStartCommand，stringVal="+execParam+"，gtimes="+gameDate);
		// The value returned comes from the base Service implementation.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	public void logScreenInfo() {
        // Relies on initProjection having set the screen size; for 1080x2400 the ratio 2.2222
        // rounds half-up to 2.222.
        double a=(double) screenHeight/screenWidth;

        java.math.BigDecimal b = new java.math.BigDecimal(a);
        double f1 = b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        // With a 1080x2400 screen against the 720x1280 reference, heightScale is 1.875 and
        // widthScale is 1.5.
        heightScale = (double) screenHeight/referenceHeight;
        widthScale = (double) screenWidth/referenceWidth;
        String logStr = "启动：" + SessionInfo.describe()+"："
                +"类型—"+gameType+"，分辨="+screenWidth+" , "+screenHeight+" , " +
                ""+heightScale+" , "+widthScale+" , "+f1;
        Logger.writeLog(logStr);
        Logger.logError("记牌器", logStr);
    }

    /**
     * Holds the first read of a 27-card hand so onCardFound can compare it with the next read.
     */
    private String lastFoundSp = "";
	private String lastPopSp = "";
    public void initServices() {
        cardDecoder = new CardRecognizer();
		cardTracker = new BitmapEdgeScanner();
		serviceNotifier = new ForegroundNotifier();
		// Notification id 1879 identifies the foreground notification for this service.
		startForeground(1879, serviceNotifier.buildNotification((Context) this));
        com.ixtazo.mn.util.AppActions.reportGameRun(execParam, this, MyApp.currentGameId);
    }

	public void initHandler() {
        Log.e("aaaaa","aaaaaa");
		// The Handler binds to the looper of the thread that calls initHandler, so all message
		// handling runs one at a time on that thread in posting order. Returning false lets the
		// Handler's own handleMessage run afterward.
		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(android.os.Message param1Message) {
				switch (param1Message.what) {
					default:
						break;
					// 10000 carries a confirmed hand string. The first one is stored as handList
					// and every card in it is counted, e.g. 27 cards take remainingCards from 108
					// to 81.
					case 10000:
					    //新手牌
                        com.ixtazo.mn.util.AppActions.checkCardExpiry(appContext,gameDate);
						gameRunning=true;
						String ts = (String) param1Message.obj;
						handCards = ts;
						char[] gCard = ts.toCharArray();
						int selfNum = gCard.length;
						ArrayList<Integer> values = new ArrayList<>();
						for(Character c : gCard){
							values.add(cardDecoder.toCardValue(c));
						}

						if(values.size() != 0){
							String all = "";
							// A later hand is compared against handList as a multiset: each stored
							// value removes one equal value, so old [3,3,5] against new
							// [3,3,3,5,9] leaves [3,9], and only those leftovers are counted as
							// bottom cards.
							if(handList == null){
								handList = values;
								for (int ii:values)
								{
									all=all+ii+" ";
                                    ocrController.consumeTile(ii);
                                    remainingCards--;
								}
							}else{
								for (int i=0;i<handList.size();i++) {
									int ts2=handList.get(i);
									for(int j=0;j<values.size();j++)
                                    {
                                        if(ts2==values.get(j))
                                        {
                                            values.remove(j);
                                            break;
                                        }
                                    }
								}
                                for (int ii:values)
                                {
                                    all=all+ii+" ";
                                    ocrController.consumeTile(ii);
                                    remainingCards--;
                                }
								Logger.logInfo(TAG, "底牌" + all);
							}
							Logger.logInfo(TAG,"手牌："+ts+","+ts.length());
                            Logger.writeLog("StartS="+ts+", "+ts.length());
						}
						break;
                    // obj is "position,cards", split at the first comma. Only left and right plays
                    // are added to playedCards and counted, because the partner's cards were
                    // already counted when 9999 arrived.
                    case 10001:
                        String fast = (String)param1Message.obj;
                        String leftCards = fast.substring(fast.indexOf(",")+1);
                        String leftR = fast.substring(0,fast.indexOf(","));
						String allTile = "";
						int playCounter = 0;
						if(leftR.equals("left")||leftR.equals("right")){
							playedCards += leftCards;
							char[] leftCardChars = leftCards.toCharArray();
							ArrayList<Integer> leftLists = new ArrayList<>();
							for(Character c : leftCardChars){
								leftLists.add(cardDecoder.toCardValue(c));
							}
							for (int ii:leftLists)
							{
								allTile=allTile+ii+" ";
								ocrController.consumeTile(ii);
								remainingCards--;
							}
						}
						char[] leftCardCharsP = leftCards.toCharArray();
						ArrayList<String> leftPrs = new ArrayList<>();
						for(Character c : leftCardCharsP){
							leftPrs.add(cardDecoder.toCardName(c));
						}
						// Snapshot of the count after this play, used for the log line and the
						// overlay text.
						int showNums = remainingCards;
						String shows = "";
						for (String ii : leftPrs)
						{
							shows=shows+ii;
						}
						Logger.writeLog("：出牌—"+shows+"，剩余："+showNums);
						if(leftR.equals("pop")){
							playCounter=showNums;
						} else {
							playCounter = showNums;
						}

						ocrController.appendText(shows, leftR);
						Logger.logInfo(TAG,leftR+"?出牌："+shows+" ，剩余："+showNums);
                        break;
					// 9999 carries the partner's confirmed hand. Its cards are counted only when
					// popList is still null, but the overlay text is appended on every non-empty
					// message.
					case 9999:
						String popText = (String) param1Message.obj;
						popCards = popText;
						char[] popChars = popText.toCharArray();
						ArrayList<Integer> poplist = new ArrayList<>();
						for(Character c : popChars){
							poplist.add(cardDecoder.toCardValue(c));
						}
						if(poplist.size() != 0){
							String all = "";
                            if(popList == null){
                                popList = poplist;
                                for (int ii : poplist) {
                                    all=all+ii+" ";
                                    ocrController.consumeTile(ii);
                                    remainingCards--;
                                }
								Logger.writeLog("：getPopspcards:::" + all + ", " + poplist.size());
                                Logger.logInfo(TAG,"对家手牌手牌："+all+","+poplist.size());
                            }
							ocrController.appendText(cardDecoder.normalizeOcrText(popText), "pop");
						}
						break;
					// 10002 ends a game: every flag, list, buffer and the remaining count go back
					// to their start values, so the next confirmed hand is treated as the first
					// again.
					case 10002:
						Logger.writeLog("：牌结束啦， 出牌："+playedCards.length()+"，"+playedCards+"\n");
						Logger.logInfo(TAG,"牌结束啦:: "+playedCards.length()+"，"+playedCards);
						gameRunning = false;
						gameStarted = false;
						handStarted = false;
						popSeen = false;
						popList = handList = null;
						popCards = handCards = "";
						remainingCards = initialCards;
						playedCards = "";
						endMarkerSeen = false;
						roundIndex = 0;
						bottomCardsReady = false;
						lastFoundSp = lastSelfSp = lastSp = "";
						lastSeenSp = "";
                        resetRoundState();
						ocrController.setGameType(gameType);
                        lastOutput = "";
                        com.ixtazo.mn.util.AppActions.checkCardExpiry(appContext,gameDate);
						break;
					case 10003:
						Logger.logInfo(TAG,"牌值扫描:: ");
						break;
					// 10004 restarts counting for a new deal and arms gameStarted, which
					// onRoundCard requires before it accepts any play.
					case 10004:
						//获取底牌
                        Logger.writeLog("New 获取底牌 \n\r");
						Logger.logInfo(TAG,"获取底牌:: ");
						handStarted = false;
						popList = handList = null;
						remainingCards = initialCards;
						playedCards = "";
						endMarkerSeen =false;
						bottomCardsReady = true;
                        gameStarted = true;
                        // lastSp and leftCardC both take rightCardC's current value;
                        // resetRoundState then clears leftCardC again.
                        lastSp=leftCardC=rightCardC;
						ocrController.setGameType(gameType);
                        resetRoundState();
						break;
				}
				return false;
			}
		});
	}
	
	public void handleGameOver(){
		try {
			// gameRunning is set only by message 10000, so at most one 10002 is posted per game
			// even if game over is detected many times.
			if(!gameRunning){
				Log.e(TAG, "gameOver = 重复 ");
				return;
			}
			gameRunning = false;
			// The queues are cleared at once in the caller's thread, before the handler processes
			// the reset.
			clearBitmapQueues();
			Log.e(TAG, "gameOver = ");
			Message message = Message.obtain();
			message.what = 10002;
			messageHandler.sendMessage(message);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void checkGameEnd() {
        // Thirteen counts of 8 plus one of 4 sum to 108, which matches initialCards, so this
        // checks that played plus held cards make up the full set.
        if(remainingCards == 0 && handStarted
                && cardDecoder.hasAllCardCounts(playedCards+handCards, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4)){
            handleGameOver();
        }
    }
	
	public boolean isHandStarted(){  return handStarted; }
	
    public void initOcrView() {
        // The overlay starts visible and refreshed, with the current gameType.
        ocrController = new TileOverlay(this);
		ocrController.setGameType(gameType);
        ocrController.show();
        ocrController.refresh();
    }

    /**
     * Unlike the 10002 handler, this leaves gameRunning, playedCards totals and endMarkerSeen
     * untouched apart from what resetGameState clears.
     */
    public void resetAll() {
        clearBitmapQueues();
        resetGameState();
        gameStarted = false;
        handStarted = false;
        popSeen = false;
        popList = null;
        handList = null;
        remainingCards = initialCards;
        popCardD = "";
        rightCardC = "";
        leftCardC = "";
        lastSp = "";
        lastPopSpSaved = "";
        resetRoundState();
		ocrController.setGameType(gameType);
	}

    private String lastSp = "";
    private String lastSelfSp = "";
    private String leftCardA = "";
    private String rightCardA = "";
    private String popCardA = "";
    private String leftCardB = "";
    private String leftCardC = "";
    private String rightCardB = "";
    private String rightCardC = "";
    private String popCardB = "";
    private String popCardD = "";
    // A full hand of 27 cards is taken only after it has been read twice in a row.
    public void onCardFound(String cardInfo) {
        // Only 27-character strings can confirm. The first read is stored in lastFoundSp, and an
        // identical second read confirms it unless it equals the hand already accepted in lastSp.
        boolean isNewValid = false;
        if(cardInfo.length() == 27 ) {
            if(lastFoundSp.equals(cardInfo)){
                isNewValid = !lastSp.equals(cardInfo);
            }else lastFoundSp = cardInfo;
        }
        if(isNewValid)
        {
            // A second, different confirmed hand while one is active is treated as a new deal, so
            // the current game is ended rather than counted on top.
            if(!handStarted)
            {
                selfCardCount = cardInfo.length();
                handStarted = true;
                lastSp = cardInfo;
                checkEndMarker(cardInfo);
                Message message = Message.obtain();
                message.what = 10000;
                message.obj = cardInfo;
                messageHandler.sendMessage(message);
            }
            else {
                Logger.writeLog("—有新手牌："+cardInfo+",result="+cardInfo.length()+",Selfcard"+"Num="+selfCardCount+"\n\r");
                handleGameOver();
            }
        }

        // Logs each distinct read once, skipping the accepted hand and the last logged read.
        if (!cardInfo.equals(lastSp) && !cardInfo.equals(lastSeenSp)) {
            String debugString = "SK—FindSP：" + cardInfo + ",newLen=" + cardInfo.length() + ",BAK=" + lastSp + ",oldLen=" + lastSp.length();
            Log.e("提示——", debugString);
            Logger.writeLog(debugString);
            lastSeenSp = cardInfo;
        }
    }

    // A play is reported only after the same text has been read three times in a row.
    public void onRoundCard(String position, String cardString) {
        // Plays are ignored until both a hand is confirmed and gameStarted is set.
        if (!handStarted) return;
        if (!gameStarted) return;
        boolean isChanged = false;
		// Each position has three buffers: A takes any differing read, B takes a read that matches
		// A, and the third buffer takes a read that matches both A and B. So reads Q, Q, Q fill A,
		// then B, then accept Q, and a fourth Q changes nothing. A stray K then Q, Q is accepted
		// again only if B still holds Q.
		if (position.equals("left"))
		{
			if(leftCardA.equals(cardString))
			{
				if(leftCardB.equals(cardString))
				{
					if(!leftCardC.equals(cardString))
                    {
                        leftCardC = cardString;
						isChanged = true;
					}
				}
				else leftCardB = cardString;
			}
			else leftCardA = cardString;
		}
        else if (position.equals("right")) {
            if (rightCardA.equals(cardString)) {
                if (rightCardB.equals(cardString)) {
                    if (!rightCardC.equals(cardString)) {
                        rightCardC = cardString;
                        isChanged = true;
                    }
                } else rightCardB = cardString;
            } else rightCardA = cardString;
        } else if (position.equals("pop")) {
            // For the partner position, popCardD is the third buffer, not popCardC.
            if (popCardA.equals(cardString)) {
                if (popCardB.equals(cardString)) {
                    if (!popCardD.equals(cardString)) {
                        popCardD = cardString;
                        isChanged = true;
                    }
                } else popCardB = cardString;
            } else popCardA = cardString;
        }
        if (isChanged) {
            // When the helper reports true for the count of 4, every E is removed; if nothing is
            // left after trimming, no message is sent.
            if (cardString.contains("E") && cardDecoder.hasMarkerCount(playedCards, cardString, "E", 4)) {
                cardString = cardString.replace("E", "");
            }
            cardString = cardString.trim();
            if (cardString.length() == 0) return;
            checkEndMarker(cardString);
            Message message = Message.obtain();
            message.what = 10001;
            message.obj = position + "," + cardString;
            messageHandler.sendMessage(message);
        }
    }
	
    private String popCardC = "";
    
    
    
    private String lastPopSpSaved = "";
    /**
     * Uses the same two-read rule as onCardFound, but sends at most one partner hand per game:
     * popSeen blocks later ones until the 10002 handler clears it, and nothing is sent before the
     * player's own hand is confirmed.
     */
    public void onPopCardFound(String cardInfo) {
        boolean isNewValid = false;
        if(cardInfo.length() == 27) {
            if(lastPopSp.equals(cardInfo)){
                isNewValid = !lastPopSpSaved.equals(cardInfo);
            }
            else lastPopSp = cardInfo;
        }
        if (isNewValid) {
            if (!popSeen&&handStarted) {
                popSeen = true;
                lastPopSpSaved =cardInfo;
                checkEndMarker(cardInfo);
                Message message = Message.obtain();
                message.what = 9999;
                message.obj = cardInfo;
                messageHandler.sendMessage(message);

            }
        }
        // Logs every read that differs from the accepted partner hand, including repeats.
        if (!cardInfo.equals(lastPopSpSaved)) { Logger.writeLog("SK—Find_popSP："+cardInfo+",Len="+"" + ""+cardInfo.length()+",BAK="+lastPopSpSaved);}

    }
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
		// Releases capture and the overlay, and removes the foreground notification, before
		// marking the service stopped.
		releaseAll();
        running = false;
	}

	/**
	 * The context must be the MyApp application, because the projection permission result and
	 * intent are read from it. getRealMetrics includes the system bars, so frames cover the whole
	 * display.
	 */
	public void initProjection(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getRealMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.densityDpi;
		MyApp myApp = (MyApp)context;
		projectionManager = myApp.getProjectionManager();
		projectionResultCode = myApp.getResultCode();
		projectionIntent = myApp.getProjectionIntent();
		// Capture is set up only when both the manager and the projection exist; otherwise
		// imageReader stays null and captureBitmap returns null.
		if (projectionManager != null) {
			mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionIntent);
			if (mediaProjection != null) {
			 	// The RGBA_8888 frames are four bytes per pixel, matching the stride arithmetic in
			 	// captureBitmap, and at most three Images can be held at once.
			 	imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 3);
			 	virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			}
		}
	}
}
