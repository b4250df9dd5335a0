/*
 * Runs a card-tracking session as a foreground service. A capture thread grabs a screen frame
 * about every 30 ms while the device is landscape and routes it into shared bitmap queues by
 * phase: before the hand is found, while waiting for play to start, and during play. Recognition
 * results arrive through onCardsRecognized, onOutputCards, onOcrComplete and onRocketBomb, which
 * filter results, drop duplicates and post numbered messages to a Handler. The Handler callback,
 * created in onStartCommand on the main thread, updates the overlay views, the card tracker and
 * remainingCards. gameOver and checkBoardEnd close a round with message 10002, which resets the
 * counters and views.
 */
package com.ixtazo.mn.jpq.servce;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.jpq.layout.GameIdResolver;
import com.ixtazo.mn.jpq.recognize.BottomCardThread;
import com.ixtazo.mn.jpq.recognize.OcrResultThread;
import com.ixtazo.mn.jpq.recognize.OutCardThread;
import com.ixtazo.mn.jpq.recognize.SpCardScanner;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;
import com.ixtazo.mn.yhp.cardcounter.game.CardHandView;
import com.ixtazo.mn.yhp.cardcounter.game.GameCardCounterView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;

import java.util.ArrayList;
import com.ixtazo.mn.util.WorkerThreads;

/**
 * 斗地主识别服务基类
 * 负责协调OCR识别流程、管理队列状态以及UI更新
 */
public class BaseDdzJdService extends LayService {

    // 本家、上家、下家出牌布局 
    // 手牌布局
    private CardHandView leftPanel;
    // 记录布局
    private RecordView rightPanel;
    // 出牌布局
    private RightCardView outPanel;
    // 牌值統計
    private GameCardCounterView cardTracker;
    // 上下文与句柄
    private Context appContext;
    private Service self;
    /**
     * Created by setupHandler. The recognition callbacks post to it and releaseResources clears
     * it.
     */
    private Handler handler;
    // 识别线程
    private SpCardScanner spScanner;
    /**
     * The four workers are built in onCreate. After that only their running flags change, and
     * startWorkers resubmits them while their queues hold frames.
     */
    private BottomCardThread dpScanner;
    private OutCardThread outScanner;
    private OcrResultThread txtScanner;
    // 业务逻辑变量
    private String gameDate;
    /**
     * Cards not yet seen this round. It starts at 54 and drops by one for each character of the
     * hand and of each play, so a 17-card hand leaves 37.
     */
    private int remainingCards = 54;
    private int initialCards = 54;
    
    private int txtCode = 0;
    /**
     * Private and never reassigned, so every initCards call receives 0.
     */
    private int positionIndex = 0;
    /**
     * Written on the main thread and read by the capture thread, hence volatile. Clearing it makes
     * CaptureLoop exit after its current pass.
     */
    private volatile boolean landscape = false;
    private Thread captureThread;
    
    /**
     * 初始化消息处理句柄
     * 处理OCR识别结果的UI更新
     */
    public void setupHandler() {
        
    	Log.e("aaaaa", "aaaaaa");
    	
        // Handler(Callback) binds to the calling thread's Looper. setupHandler runs from
        // onStartCommand on the main thread, so the callback may touch the overlay views.
        // Returning false lets the Handler's own handleMessage run as well.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    case 10000:
                        // 手牌识别完成：显示手牌并更新剩余牌数
                        collecting = true;
                        String bottomText = (String) msg.obj;
                        // pendingText keeps the hand text for checkBoardEnd.
                        pendingText = bottomText;

                        char[] cards = bottomText.toCharArray();
                        int len = cards.length;
                        ArrayList<Integer> cardIds = new ArrayList<>();
                        // A text of 10 characters or fewer yields no ids, so the block below is
                        // skipped, view update included. Only collecting and pendingText change.
                        if (len > 10) {
                            for (char c : cards) {
                                cardIds.add(textChecker.toCardValue(c));
                            }
                        }

                        if (cardIds.size() > 0) {
                            String bottomIdText = "";
                            // Only the first hand of a round is subtracted. A repeated 10000
                            // redraws the hand without removing its cards twice, and 10004 reuses
                            // the stored list.
                            if (indexList == null) {
                                indexList = cardIds;
                                // 记录并从总牌数中移除手牌
                                for (int id : cardIds) {
                                    bottomIdText += id + " ";
                                    cardTracker.removeCard(id);
                                    remainingCards--;
                                }
                            }
                            leftPanel.resetCards(true);
                            leftPanel.playCards(bottomText);

                            Logger.logInfo(tag, "手牌：" + bottomText + "," + bottomText.length());
                            Logger.writeLog("Start SP=" + bottomText +", " + bottomText.length());
                        }

                        break;

                    case 10001:
                        // 其他玩家出牌
                        String playData = (String) msg.obj;
                        // The side is the text before the first comma and the cards the text after
                        // it. "left,33" gives side "left" and cards "33", and lowers
                        // remainingCards by 2.
                        String position = playData.substring(playData.indexOf(",") + 1);
                        String side = playData.substring(0, playData.indexOf(","));
                        // cardText collects every play of the round for checkBoardEnd.
                        cardText += position;

                        char[] otherCards = position.toCharArray();
                        ArrayList<Integer> otherIds = new ArrayList<>();
                        for (char c : otherCards) {
                            otherIds.add(textChecker.toCardValue(c));
                        }

                        String otherIdText = "";
                        // 从总牌数中移除其他玩家出的牌
                        for (int id : otherIds) {
                            otherIdText += id + " ";
                            cardTracker.removeCard(id);
                            remainingCards--;
                        }

                        leftPanel.playCards(position);

                        char[] displayCards = position.toCharArray();
                        ArrayList<String> displayNames = new ArrayList<>();
                        for (char c : displayCards) {
                            displayNames.add(textChecker.toCardName(c));
                        }

                        String displayText = "";
                        for (String name : displayNames) {
                            displayText += name;
                        }

                        // 根据方位显示不同UI
                        if (side.equals("right")) {
                            // 右侧玩家
                            outPanel.appendText(displayText, "right");
                        } else if (side.equals("left")) {
                            // 左侧玩家
                            rightPanel.addRecord(displayText, "left");
                        }                       
                        
                        // A side other than "right" or "left" still changes the counters and the
                        // tracker but updates neither record view.
                        Logger.writeLog("C_"+side+"=" + displayText + ", SY=" + remainingCards);

                        Logger.logInfo(tag, side+"?出："+ displayText + " ，余："+remainingCards );
                        
                        break;

                    case 10002:
                        // 游戏结束：重置所有状态
                        resetAll();

                        // Counts and views go back to a fresh 54-card state. The expiry check then
                        // runs once for each finished round, using the gdate extra.
                        remainingCards = initialCards;
                        cardTracker.initCards(positionIndex);
                        leftPanel.resetCards(true);

                        rightPanel.clearText();
                        outPanel.clearText();
                        
                        AppActions.checkCardExpiry(appContext, gameDate);
                        break;
                        
                    case 10003:
                    	Logger.logInfo(tag, "牌值扫描:: "  );
                    	break;
                        
                    case 10004:
                        // Posted by delayedFinish when play starts. The tracker and remainingCards
                        // are rebuilt from 54 and the stored hand is subtracted again, so a
                        // 17-card hand again leaves 37.
                        startBottomScan();
                        
                        remainingCards = initialCards;
                        cardTracker.initCards(positionIndex);
                        if (indexList != null) {
                            for (int id : indexList) {
                                cardTracker.removeCard(id);
                                remainingCards--;
                            }
                        }
                        leftPanel.resetCards(true);

                        rightPanel.clearText();
                        outPanel.clearText();
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * OCR处理：检测手牌
     * @param detectedText OCR识别到的文本
     */
    public void onCardsRecognized(String detectedText) {
        // Only results accepted by updateFindState with the limits 16 and 21 go any further.
        boolean shouldProcess = updateFindState(detectedText, 16, 21);

        if (shouldProcess) {
            // The first accepted hand of a round records its length and text for the new-deal
            // checks below.
            if (!bottomDetected) {
                // 首次检测到手牌
                maxBottomLen = detectedText.length();
                bottomDetected = true;
                backupText = detectedText;

                checkEndMarker(detectedText);

                Message msg = Message.obtain();
                msg.what = 10000;
                msg.obj = detectedText;
                handler.sendMessage(msg);
            } else {
                // 已经检测出手牌，再次发现手牌，说明重新开局了
                if (maxBottomLen == detectedText.length() || detectedText.length() == 17 && maxBottomLen > 17) {
                    // Because && binds tighter than ||, a repeat counts when it has the first
                    // hand's length, or has 17 characters after a longer first hand. If the first
                    // hand was 20 and the new text has 17 and is very similar to backupText, it is
                    // the same round and is only logged. Every other match ends the round through
                    // gameOver.
                    if (maxBottomLen==20 && detectedText.length() == 17) {   //特殊处理
                    	if (TextSimilarity.isVerySimilar(detectedText, backupText)) {
                    		Logger.writeLog("—NEWSP：SAMES\n\r");
                    		Log.e("提示——", "同一局," +detectedText+ ","+maxBottomLen );
						}else{
							gameOver();
						} 
					}else{
						gameOver();
					}
                } 
            }
        }
    }

    public void onOutputCards(String direction, String outText) {
        // 处理玩家出牌
        if (bottomDetected && bottomRequested) {
            // Results are used only after the hand is found and play has started, and only when
            // updateDirectionState accepts them.
            boolean shouldProcess = updateDirectionState(direction, outText);

            if (shouldProcess) {
                // 提取有效牌文本
                String outCards = stripSegment(outText, 2, "E");
                // An empty result after stripping posts nothing.
                if (outCards.length() == 0) {
                	
                } else {
                   
                    checkEndMarker(outCards);

                    Message msg = Message.obtain();
                    msg.what = 10001;
                    // Packed as side, comma, cards, which is the format case 10001 splits.
                    msg.obj = direction + "," + outCards;
                    handler.sendMessage(msg);
                }
				
			}
	
        }
    }

    public void onOcrComplete(boolean flag) {
        if (flag)
            delayedFinish();
    }

    public void delayedFinish() {
        // 按游戏延迟后设置标志并发送开始消息
        try {
            if (!bottomRequested) {
                // Blocks the calling thread for 1600, 1200 or 1000 ms depending on gameCode before
                // play is marked as started.
                if (gameCode == "WL_DDZ") {
                    Thread.sleep(1600L);
                } else if (gameCode == "TT_DDZ") {
                	Thread.sleep(1200L);
				} else {
                    Thread.sleep(1000L);
                }
                // Set before posting, so later calls return at once and the capture loop switches
                // to routing frames into the play queues.
                bottomRequested = true;

                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRocketBomb(String side) {
        // 王炸优先处理
        if (!endFound) {
            // endFound makes only the first report count until something clears the flag.
            endFound = true;
            Log.e(tag, "王炸");

            Message msg = Message.obtain();
            msg.what = 10001;
            // Posted as an ordinary 10001 play whose card text is two characters, so it lowers
            // remainingCards by 2.
            msg.obj = side + ",EE";
            handler.sendMessage(msg);
        }
    }

    public void gameOver() {
        // Each 10000 message sets collecting. Clearing it here makes any further gameOver before
        // the next hand only log a duplicate.
        if (collecting) {
            collecting = false;

            // Queued frames from the finished round are dropped before the reset message is
            // handled.
            clearAllQueues();

            Log.e(tag, "gameOver = ");
            Message msg = Message.obtain();
            msg.what = 10002;
            handler.sendMessage(msg);
        }else{
        	Log.e(tag, "gameOver = 重复 " );
        }
    }

    public void checkBoardEnd() {
        // 检查是否所有牌都已打完
        if (remainingCards == 0) {
            if (bottomDetected) {
                String cardStr = cardText + pendingText;
                boolean detected = false;
                // The expected counts are thirteen 4s and one 2, 54 cards in all, matching
                // initialCards. The round ends only when the played text plus the hand holds these
                // counts.
                detected = textChecker.hasAllCardCounts(cardStr, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2);

                if (detected) {
                    gameOver();

                }
            }
        }
    }

    /**
     * Builds and shows the four overlays. The handler cases depend on them, and onStartCommand
     * calls this before setupHandler.
     */
    public void initModules() {
        cardTracker = new GameCardCounterView(this);
        cardTracker.initCards(positionIndex);
        cardTracker.show();

        leftPanel = new CardHandView(this);
        leftPanel.show();

        rightPanel = new RecordView(this); 
        rightPanel.show();

        outPanel = new RightCardView(this); 
        outPanel.show();
    }

    /**
     * Runs when the device leaves landscape. Unlike message 10002 it calls resetPartial and skips
     * the expiry check.
     */
    public void resetGame() {
        resetPartial();

        remainingCards = initialCards;
        cardTracker.initCards(positionIndex);
        
        leftPanel.resetCards(true);

        rightPanel.clearText();
        outPanel.clearText();
    }

    public void pauseModules() {
        leftPanel.hide();
        rightPanel.hide();
        outPanel.hide();
        cardTracker.hide();
    }

    public void resumeModules() {
        leftPanel.show();
        rightPanel.show();
        outPanel.show();
        cardTracker.show();
    }

    /**
     * Closes the reader, the virtual display and the projection in that order, nulling each one so
     * a second call skips it.
     */
    public void releaseResources() {
        // 释放资源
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

        // 关闭所有视图
        cardTracker.toggle();
        leftPanel.toggle();
        rightPanel.toggle();
        outPanel.dismiss();

        // A null token removes every pending callback and message, so results already posted do
        // not touch views after teardown.
        handler.removeCallbacksAndMessages(null);
        notificationFactory.stopForegroundService(this);
    }

    /**
     * Only clears the running flags. Each worker loop exits the next time it checks its flag.
     */
    public void stopWorkers() {
        // 停止所有工作线程
        spScanner.setRunning(false);
        dpScanner.setRunning(false);
        outScanner.setRunning(false);
        txtScanner.setRunning(false);
    }

    /**
     * Called after every captured frame. Each worker whose queues hold frames is marked running
     * and submitted again; the rest get running false. The Thread objects are passed as Runnables,
     * so the executor calls their run(), which runs the worker.
     */
    public void startWorkers() {
        // 启动工作线程
        if (bitmapQueueC.size() > 0 || bitmapQueueJ.size() > 0|| bitmapQueueG.size() > 0) {
        	spScanner.setRunning(true); 
            firstExecutor.execute(new Thread(spScanner, "spocr"));
        }else {
        	spScanner.setRunning(false);	
        }
        
        if (bitmapQueueG.size() > 0) {
        	dpScanner.setRunning(true); 
           secondExecutor.execute(new Thread(dpScanner, "dpocr"));
        }else{
            dpScanner.setRunning(false);	
		}        

        if (bitmapQueueH.size() > 0) {
        	outScanner.setRunning(true); 
         thirdExecutor.execute(new Thread(outScanner, "outocr"));
        }else{
        	outScanner.setRunning(false);
        }            
                
        // The text worker also starts while bitmapQueueG holds frames.
        if (firstTxtQueue.size() > 0
        	|| bitmapQueueG.size() > 0
        	|| thirdTxtQueue.size() > 0
        	|| fourthTxtQueue.size() > 0
        	|| fifthTxtQueue.size() > 0
        	) {
            txtScanner.setRunning(true);
            fourthExecutor.execute(new Thread(txtScanner, "txtocr"));
        }else{
        	txtScanner.setRunning(false);
        }
    }

    // 屏幕截图线程
    class CaptureLoop implements Runnable {
        @Override
        public void run() {
        	
            String tname = Thread.currentThread().getName();
            while (landscape) {
                try {
                	
                    if (!landscape) break;
                    Thread.sleep(30);
                    long start = System.currentTimeMillis();
                    // A null frame skips routing, but startWorkers still runs.
                    Bitmap bitmap = captureFrame(0);

                    if (bitmap != null) {
                        int height = bitmap.getHeight();
                             
                        // Before the hand is found, every frame goes to bitmapQueueC.
                        if (!bottomDetected) {
                            if (bitmapQueueC.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                bitmapQueueC.offer(bitmap);
                                synchronized (bitmapQueueC) {
                                    bitmapQueueC.notify();
                                }
                            }
                        } else {
                            // Once the hand is found but play has not started, clearSomeQueues
                            // runs and frames go to bitmapQueueG.
                            if (!bottomRequested) {
                                clearSomeQueues();
                                if (bitmapQueueG.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                    bitmapQueueG.offer(bitmap);
                                    synchronized (bitmapQueueG) {
                                        bitmapQueueG.notify();
                                    }
                                }
                            } else {
                                if (bottomRequested && bottomDetected) {
                                	// During play, bitmapQueueG is emptied and each frame goes to
                                	// bitmapQueueH while its copy goes to bitmapQueueJ.
                                	bitmapQueueG.clear();
                                    // The copy gives bitmapQueueJ its own bitmap, so the two
                                    // consumers can recycle their frames independently.
                                    Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(), true);
                                    // Each queue is capped at BitmapHelper.MAX_QUEUE_SIZE, and a
                                    // frame that arrives at a full queue is not added.
                                    if (bitmapQueueH.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueH.offer(bitmap);
                                        synchronized (bitmapQueueH) {
                                            bitmapQueueH.notify();
                                        }
                                    }
                                    if (bitmapQueueJ.size() < BitmapHelper.MAX_QUEUE_SIZE) {
                                        bitmapQueueJ.offer(copiedBitmap);
                                        synchronized (bitmapQueueJ) {
                                            bitmapQueueJ.notify();
                                        }
                                    }
                                    // The end-of-board check runs on every frame during play.
                                    checkBoardEnd();
                                }
                            }
                        }
                    }
                    
                    startWorkers();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("", tname + "截屏线程 stop");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any attempt to bind throws, so this service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //屏幕方向变化
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("aaa", "ccccc");
        // Landscape starts a capture thread if none is running. Portrait ends the loop through the flag and
        // resets the game. Either way the queues are cleared and the workers stopped, and the
        // capture loop restarts them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// Only a switch from a non-landscape state starts a capture thread; a repeated
        	// landscape change keeps the loop that is already running.
        	boolean wasLandscape = landscape;
        	landscape = true;
            Log.e("aaa", "aaaaa");
            if (!wasLandscape) {
                captureThread = WorkerThreads.startUnlessAlive(captureThread, new CaptureLoop(), "ocr");
            }
        }else {
        	landscape = false;
            Log.e("aaa", "bbbbb");
            // Portrait resets the counters and views through resetGame.
            resetGame();
        }
        
        clearAllQueues();
        stopWorkers();
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        initProjection(this.getApplicationContext());
        self = this;
               
        // The workers are built once here and reused for every round.
        spScanner = new SpCardScanner(this,this,gameCode);
        dpScanner = new BottomCardThread(this,this,gameCode);
        outScanner = new OutCardThread(this, this,gameCode);        
        txtScanner= new OcrResultThread(this, this);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the capture loop exits at its next check while the projection is being
        // released.
        landscape = false;
        super.onDestroy();
        
        // 释放资源
        releaseResources();
        shutdownExecutors();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand "+" flags="+flags+" startId="+startId);
        
        int value=super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // "exec" and "platVal" together give gameCode. "gdate" is kept for the expiry check in
            // case 10002.
            gameName = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
            String platVal = intent.getStringExtra("platVal");

            logScreenInfo();
            // The overlays must exist before setupHandler, because the handler cases update them.
            initModules();
            initServices();
            setupHandler();

            // Resolved after setupHandler. delayedFinish reads gameCode to choose its wait.
            gameCode = GameIdResolver.resolveGameId(platVal, gameName);
            Log.e(tag, "onStartCommand，stringVal="+ gameName+"，gtimes="+gameDate+",game_name_run="+gameCode);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the extras or building the overlays stops all services
            // through ServiceStopper2.
            ServiceStopper2.stopAllServices(this);
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
