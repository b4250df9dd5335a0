/*
 * Runs as a foreground service that mirrors the screen into an ImageReader, turns OCR text of
 * dealt and played cards into card values, and keeps a running count of the 108 cards still unseen
 * on an overlay. Detection callbacks (onCardDetected, onPlayerAction, onPopDetected) filter noisy
 * readings by requiring repeats, then post numbered messages to a single Handler, which does all
 * count and overlay updates. Code 10000 sets gameRunning, 10004 opens a round so played cards are
 * accepted, and 10002, posted by gameOver, resets everything. onStartCommand must run before any
 * detection callback, since it creates the handler, helpers and overlay.
 */
package com.ixtazo.mn.yhp.service.parents.now.sk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import com.ixtazo.mn.yhp.overlay.tile.TileOverlayLarge;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

public class BaseShuMk27_LService extends Service {
	/**
	 * These queues are static aliases of BitmapQueues fields, so every instance and every other
	 * user of BitmapQueues shares them; leftQueue and bottomQueue name the same queue, as do
	 * pendingQueue and outQueue, so clearing one clears its twin.
	 */
	protected static Queue<Bitmap> mainQueue = BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> popQueue = BitmapQueues.popQueue;	
	protected static Queue<Bitmap> leftQueue = BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
	protected static Queue<Bitmap> cropQueue = BitmapQueues.selfQueue;
	
	protected static Queue<Bitmap> pendingQueue = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> bottomQueue = BitmapQueues.dipaiQueue;
	
	protected static Queue<Bitmap> handQueue = BitmapQueues.havespQueue;	
	protected static Queue<Bitmap> outQueue = BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> doneQueue = BitmapQueues.doneQueue;
	
	
	protected static Queue<Bitmap> spareQueueH = BitmapQueues.spareQueueH;
	protected static Queue<Bitmap> spareQueueI = BitmapQueues.spareQueueI;
	protected static Queue<Bitmap> spareQueueJ = BitmapQueues.spareQueueJ;
	protected static Queue<Bitmap> spareQueueK = BitmapQueues.spareQueueK;
	
	 private String TAG = "BaseShuMk27_LService";
		 /**
		  * Rotates about the origin and copies with filtering; for ±90 the width and height of the
		  * result are swapped, so a 720x1280 input becomes 1280x720.
		  */
		 public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {

	        //顺时针和逆时针要根据属性来定
	        Matrix matrix = new Matrix();
	        matrix.postRotate(angle);

	        // 创建新的图片
	        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
	                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	 
	        return resizedBitmap;
	    }
		private MediaProjectionManager projectionManager = null;
		private Context appContext;
	    private MediaProjection mediaProjection = null;
	    private VirtualDisplay virtualDisplay = null;
	    private ImageReader imageReader = null;
	    private int screenWidth;
	    private int screenHeight;
	    private int screenDensity;
	    private int resultCode;
	    private Intent resultData;
	    private Handler handler;
	    private String execCommand;
	    private ForegroundNotifier notifier;
	    private TileOverlayLarge ocrEngine;
	    private CardRecognizer cardHelper;
	    private BitmapEdgeScanner edgeScanner;
	    public boolean running = false;

	    /**
	     * lastFound holds the last own-hand text written to the log, so an unchanged reading is
	     * logged only once.
	     */
	    private String lastFound ="",resultText ="" ;

	    /**
	     * Reference layout that logScreenInfo divides the real screen size by to get scaleX and
	     * scaleY.
	     */
	    private int referenceWidth =720, referenceHeight =1280;
		/**
		 * remainingCards starts at totalCards and drops by one for each card value removed from
		 * the overlay; checkRoundOver treats zero as possibly complete.
		 */
		private int remainingCards = 108, totalCards =108, turnCount =  0;
		private int roundType = 0;

		private String playedText = "",handText ="";
		private ArrayList<Integer> handCardList = null;
		private String  popCardsText = "";
		private ArrayList<Integer> popCardList = null;
		private int selfCardNum = 0,spareCount = 0;
		protected boolean cardsDealt =false, gameStarted = false, roundActive = false,gameRunning=false,popDetected =false;

		private int normalColor = 0xe6e4e3,highlightColor = 0xffffff;
		private boolean enabledFlag = true; 
		protected double scaleY = 0,scaleX = 0;
		
		protected float valueJ = 0,valueK = 0,valueL = 0,valueM= 0,valueN= 0,valueO= 0,valueP= 0,valueQ= 0,valueR= 0,valueS= 0,valueT= 0,valueU= 0 ;
		
		protected int frameCount =0,frameIndex = 0;
	    /**
	     * For each position, recent1 to recent3 form a three-step confirmation ladder used by
	     * onPlayerAction; lastCardText/lastPopText hold the previous 27-character reading, and
	     * cardBak/popBak the reading already accepted.
	     */
	    private String leftRecent1 ="", rightRecent1 ="",popRecent1 ="";
	    private String lastCardText = "", lastPopText="";
	    private String cardSnapshot = "", popSnapshot ="";
	    private String cardBak = "", popBak ="";
	    private String leftRecent2 ="", leftRecent3 ="",rightRecent2 = "", rightRecent3 ="", popRecent2 = "", popRecent3 ="";

		/**
		 * Clears all twelve queue references, including leftQueue, rightQueue and cropQueue, which
		 * clearAllQueues leaves out.
		 */
		private void clearQueues() {
			mainQueue.clear();
			popQueue.clear();
	    	leftQueue.clear();
	    	rightQueue.clear();
	    	cropQueue.clear();
	    	
	 		pendingQueue.clear();
	    	bottomQueue.clear();
	    	
	    	handQueue.clear();
	    	outQueue.clear();
	    	doneQueue.clear();
	    	
	    	spareQueueH.clear();
	    	spareQueueI.clear();
	    	spareQueueJ.clear();
	    	spareQueueK.clear();
		}
		//重置各个牌牌
		private void resetRoundStrings() {
			// Leaves cardBak, cardSnapshot and lastCardText alone, so an own hand already accepted
			// is not re-accepted after a round reset.
			leftRecent3 = leftRecent2 = leftRecent1 = "";
			rightRecent3 = rightRecent2 = rightRecent1 = "";
			popRecent3 = popRecent2 = popRecent1 = "";
			
			popBak = popSnapshot=  lastPopText = "";    
		}

		//重置各个状态
		private void resetAllState() {
			cardBak = cardSnapshot = lastCardText = "";
			leftRecent3 = leftRecent2 = leftRecent1 = "";
			rightRecent3 = rightRecent2 = rightRecent1 = "";
			
			popBak = popSnapshot=  lastPopText = "";      
			popRecent3 = popRecent2 = popRecent1 = "";
			roundActive = cardsDealt =  false;
			handCardList = null;
			handText = playedText = "";
		}

		//匹配到玩家出的牌，进行已用牌标记E 
		private void markEnabledFlag(String matchedCard) {
			// Only ever sets the flag; it is cleared by the 10002 and 10004 handler cases.
			if (matchedCard.contains("E")) enabledFlag = true;
		}
	    public void startEngine() { ocrEngine.show(); }
	    public void stopEngine() { ocrEngine.hide(); }

	    /**
	     * Needs handler, notifier and ocrEngine, which onStartCommand creates. State is reset
	     * first; then the reader, virtual display and projection are released in that order, and
	     * pending handler messages are dropped so no queued card update runs after teardown.
	     */
	    public void releaseCapture() {
	        resetState();
	     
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
	       
	        ocrEngine.detachIfAttached();
	        handler.removeCallbacksAndMessages(null);
	        notifier.stopForegroundService(BaseShuMk27_LService.this);
	    }

	    
	    /**
	     * Returns null when no reader exists, no new frame is ready, or any step throws. Each row
	     * in the plane may be wider than the screen: with width 720, pixelStride 4 and rowStride
	     * 2944, rowPadding is 64, so a 736-pixel-wide bitmap is filled and then cropped to 720
	     * before the 90-degree counterclockwise turn. The parameter is not read.
	     */
	    public Bitmap captureScreen(int count) {        
	        Bitmap bitmap = null;
	        try {
	        	
	            if (imageReader != null) {
	                Image image = imageReader.acquireLatestImage();
	                if (image != null) {
	                try {
	                    Image.Plane[] planes = image.getPlanes();
	                    ByteBuffer buffer = planes[0].getBuffer();
	                    int pixelStride = planes[0].getPixelStride();
	                    int rowStride = planes[0].getRowStride();
	                    int rowPadding = rowStride - pixelStride * screenWidth;
	                    bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, BitmapHelper.PIXEL_CONFIG);
	                    bitmap.copyPixelsFromBuffer(buffer);
	                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
	
	                    bitmap = rotateBitmap(-90, bitmap);
	                   
	                } finally {
	                    // The Image must be closed even if conversion fails, or the reader,
	                    // limited to three images, stops handing out frames.
	                    image.close();
	                }
	                   
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return bitmap;
	    }
	    
	    /**
	     * The context is cast to MyApp, so any other context type throws ClassCastException. Real
	     * metrics include system bar areas, so the capture covers the full panel. If the
	     * projection manager or projection is null, imageReader stays null and captureScreen
	     * returns null.
	     */
	    public void initScreenCapture(Context context) {
	        DisplayMetrics metrics = new DisplayMetrics();
	        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
	        
	        screenWidth = metrics.widthPixels;
	        screenHeight = metrics.heightPixels;
	        screenDensity = metrics.densityDpi;
	        MyApp manager = (MyApp)context;
	        
	        projectionManager = manager.getProjectionManager();
	        resultCode = manager.getResultCode();
	        resultData = manager.getProjectionIntent();
	        if (projectionManager != null) {
	            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
	            if (mediaProjection != null) {
	                // Format 1 is RGBA_8888, matching the single plane and 4-byte pixels read in
	                // captureScreen.
	                imageReader = ImageReader.newInstance(screenWidth, screenHeight, 1, 3);
	                virtualDisplay = mediaProjection.createVirtualDisplay("ocr", screenWidth, screenHeight, screenDensity, 16, imageReader.getSurface(), null, null);

	            }
	        }
	    }
	    
	    /**
	     * Only 27-character readings count. The first one is stored in lastCardText; an identical
	     * second reading that differs from cardBak triggers acceptance. Because lastCardText is
	     * not changed on acceptance and cardBak then equals it, a third identical reading does
	     * nothing.
	     */
	    public void onCardDetected(String detectedText) {
	        int detectedLen = detectedText.length();
	        boolean shouldStart = false;

	        if (detectedLen  == 27 && lastCardText.equals(detectedText) && !cardBak.equals(detectedText)) {
	            shouldStart = true;
	        } else if (detectedLen  == 27) {
	            lastCardText = detectedText;
	        }
	
	        if (shouldStart) {
	            // The first accepted hand of a game is posted as code 10000; a different confirmed
	            // hand after cards were dealt is taken as a new deal and ends the game.
	            if (!cardsDealt) {
	                selfCardNum = detectedLen;
	                cardsDealt = true;
	                cardBak = detectedText;
	                markEnabledFlag(detectedText);
	                Message msg = Message.obtain();
	                msg.what = 10000;
	                msg.obj = detectedText;
	                handler.sendMessage(msg);
	            } else {
	                Logger.writeLog("\u2014\u6709\u65b0\u624b\u724c\uff1a" + detectedText + ",result=" + detectedLen + ",SelfcardNum=" + selfCardNum +"\n\r");
	                gameOver();
	            }
	        }
	        // Logs a reading once when it differs both from the accepted hand and from the last
	        // logged text.
	        if (!detectedText.equals(cardBak) && !detectedText.equals(lastFound) ) {
	        	  String xsString = "SK\u2014FindSP\uff1a" + detectedText + ",newLen=" + detectedLen + ",BAK=" + cardBak+ ",oldLen=" + cardBak.length();
	              Log.e("提示——", xsString);
	              Logger.writeLog(xsString);
	              lastFound = detectedText;
	        }
	        
			
	    }
	    
	    /**
	     * Ignored until a hand is dealt and code 10004 has opened the round. A pattern is reported
	     * when it already sits in recent1 and recent2 but not recent3: the sequence A, A, A
	     * reports A once on the third reading, and a fourth A is ignored. Any position other than
	     * left, right or pop is ignored.
	     */
	    public void onPlayerAction(String position, String pattern) {
	        if (!cardsDealt || !roundActive) {
	            return;
	        }
	
	        boolean isNew = false;
	        if (position.equals("left")) {
	            // A different pattern only replaces recent1, so after A, A, B, A a further A
	            // passes straight to recent3, needing two matching readings instead of three.
	            if (leftRecent1.equals(pattern)) {
	                if (leftRecent2.equals(pattern)) {
	                    if (!leftRecent3.equals(pattern)) {
	                        leftRecent3 = pattern;
	                        isNew = true;
	                    }
	                } else {
	                    leftRecent2 = pattern;
	                }
	            } else {
	                leftRecent1 = pattern;
	            }
	        } else if (position.equals("right")) {
	            if (rightRecent1.equals(pattern)) {
	                if (rightRecent2.equals(pattern)) {
	                    if (!rightRecent3.equals(pattern)) {
	                        rightRecent3 = pattern;
	                        isNew = true;
	                    }
	                } else {
	                    rightRecent2 = pattern;
	                }
	            } else {
	                rightRecent1 = pattern;
	            }
	        } else if (position.equals("pop")) {
	            if (popRecent1.equals(pattern)) {
	                if (popRecent2.equals(pattern)) {
	                    if (!popRecent3.equals(pattern)) {
	                        popRecent3 = pattern;
	                        isNew = true;
	                    }
	                } else {
	                    popRecent2 = pattern;
	                }
	            } else {
	                popRecent1 = pattern;
	            }
	        }
	
	        if (!isNew) {
	            return;
	        }
	
	        String processedPattern = pattern;
	        // When the helper's check on playedText, the pattern, marker "E" and count 4 passes,
	        // every E is dropped from the pattern before it is reported.
	        if (pattern.contains("E")) {
	            boolean validEContext = cardHelper.hasMarkerCount(playedText, pattern, "E", 4);
	            if (validEContext) {
	                processedPattern = pattern.replace("E", "");
	            }
	        }
	
	        String trimmed = processedPattern.trim();
	        // A pattern that is empty after trimming posts nothing, though it has already been
	        // recorded in the recent slots.
	        if(trimmed.length() ==0 ) return ;
	        markEnabledFlag(trimmed);
	        
	        Message msg = Message.obtain();
	        msg.what = 10001;
	        // Posted as "position,cards"; the 10001 case splits on the first comma.
	        msg.obj = position + "," + trimmed;
	        handler.sendMessage(msg);
	    }
	    
	    /**
	     * Uses the same two-reading, 27-character confirmation as onCardDetected, but is accepted
	     * only once per game (popDetected) and only after the own hand is dealt.
	     */
	    public void onPopDetected(String detectedText) {
	        int detectedLen = detectedText.length();
	        boolean shouldStart = false;

	        if (detectedLen  == 27 && lastPopText.equals(detectedText) && !popBak.equals(detectedText)) {
	            shouldStart = true;
	        } else if (detectedLen ==  27) {
	            lastPopText = detectedText;
	        }
	        if (shouldStart && !popDetected && cardsDealt) {
	            popDetected = true;
	            popBak = detectedText;
	            markEnabledFlag(detectedText);
	            Message msg = Message.obtain();
	            msg.what = 9999;
	            msg.obj = detectedText;
	            handler.sendMessage(msg);
	        }

	        // Unlike onCardDetected, this logs every reading that differs from the accepted one,
	        // even repeats.
	        if (!detectedText.equals(popBak)) {
	            Logger.writeLog("SK\u2014Find_popSP\uff1a" + detectedText + ",Len=" + detectedLen+ ",BAK=" + popBak);
	        }
	    }
	   
	    public BaseShuMk27_LService() {
	    }
	    @Override
	    public IBinder onBind(Intent intent) {
	        throw new UnsupportedOperationException("Not yet implemented");
	    }
	    @Override
	    public void onCreate() {
	        super.onCreate();
	        appContext = this;
	        ForegroundNotifier.startForegroundNotification(BaseShuMk27_LService.this,BaseShuMk27_LService.this);
	      
	        Log.e(TAG,"onCreate" );
	    }
	
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        releaseCapture();
	        running = false;
	    }
	
	    @Override
	    public int onStartCommand(Intent intent, int flags, int id) {
	        Log.i(TAG, " onStartCommand  flags=" + flags + " startId=" + id);
	        super.onStartCommand(intent, flags, id);
	  
	        try {
	            // On a sticky restart the intent can be null; the call then throws
	            // NullPointerException and the catch takes the command and date from MyApp
	            // instead.
	            intent.getExtras();
	 
	         
	        	execCommand = intent.getStringExtra("exec");
	        	gameDate =intent.getStringExtra("gdate");
	        	
	        } catch (Exception e) {
	            e.printStackTrace();
	            execCommand = MyApp.currentGame.name;
	            gameDate =  MyApp.x1Value;
	        }
	        logScreenInfo();
			// The overlay is made once per service instance, while helpers and the handler are
			// rebuilt on every start command, replacing the previous handler.
			if (ocrEngine == null) {
				initEngine();
			}
	        initComponents();
	        
	        initHandler();
	    	
	        Log.e(TAG,"onStartCommand，stringVal="  + execCommand + "，gtimes=" + gameDate);
	     
	        return super.onStartCommand(intent, Service.START_STICKY, id);
	    }

		/**
		 * Skips leftQueue, rightQueue and cropQueue, but leftQueue is still cleared through
		 * bottomQueue, which refers to the same queue.
		 */
		public void clearAllQueues() {
			 mainQueue.clear();
		    	popQueue.clear();
		    	pendingQueue.clear();
		    	bottomQueue.clear();
		    	handQueue.clear();
		    	outQueue.clear();
		    	doneQueue.clear();
		    	
		    	spareQueueH.clear();
		    	spareQueueI.clear();
		    	spareQueueJ.clear();
		    	spareQueueK.clear();
		}
	    
		public void clearSomeQueues() {
			mainQueue.clear();
	    	leftQueue.clear();
	    	rightQueue.clear();
	    	cropQueue.clear();
		}

		/**
		 * Ratio rounded half-up to three places: 2400/1080 gives 2.222. The same 1080x2400 screen
		 * gets scaleX 1.5 and scaleY 1.875. Call it after screenWidth and screenHeight are set, or
		 * both are zero and the ratio is NaN.
		 */
		public void logScreenInfo() {

			double roundingMode =(double)screenHeight/screenWidth;
	        BigDecimal b=new BigDecimal(roundingMode);
	        double f1 =b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();        
	        
	        scaleY = (double) screenHeight / referenceHeight;
			 scaleX = (double) screenWidth / referenceWidth;
	        
	        String info="启动："+SessionInfo.describe()+"："+"类型—" + roundType+"，分辨=" + screenWidth+" , "+ screenHeight+" , "+ scaleY+" , "+ scaleX+" , "+f1;
			Logger.writeLog(info);
			Logger.logError("记牌器", info);			 
		}
		public void initComponents() {
			cardHelper = new CardRecognizer() ;
	        edgeScanner= new BitmapEdgeScanner();
	        notifier = new ForegroundNotifier();
	        // Promotes the service to the foreground with a notification from a fresh notifier;
	        // releaseCapture later stops it through the same notifier.
	        startForeground(1879,notifier.buildNotification(BaseShuMk27_LService.this));
	      	com.ixtazo.mn.util.AppActions.reportGameRun(execCommand, BaseShuMk27_LService.this, MyApp.currentGameId);
		}
		 private String gameDate;
	    public void initHandler() {
	        
	        Log.e("aaaaa","aaaaaa");
	
	    	// All card-state changes run in this callback on the thread the Handler was created
	    	// on, so the counters are touched from one thread as long as nothing else writes them.
	    	handler = new Handler(new Handler.Callback() {

	    		@Override
	    		public boolean handleMessage(Message msg) {
	    			String s ;
	    			String cards ;
	    			
	    			switch (msg.what) {
					// Every character maps to a value; on the first accepted reading of a game
					// each value is removed from the overlay and from remainingCards. Later
					// readings only refresh the displayed text. An empty string returns without
					// showing anything.
					case 9999://对家手牌
						s = (String)msg.obj;
						popCardsText = s;
						char[] popChars = s.toCharArray();// 字符串转换为字符数组；
						ArrayList<Integer> popList = new ArrayList<Integer>();
						for (int i =0;i<popChars.length;i++){
							int ii = cardHelper.toCardValue(popChars[i]);
							popList.add(ii);
						}
						if(popList.size() ==0 )
						return false;
						
						if (popCardList==null) {
							popCardList=popList;
							String ss ="";
							for (Integer val : popCardList) {
								ss +=val+" ";
								ocrEngine.removeCard(val);
								remainingCards--;
							}
							Logger.writeLog("："+"getPopspcards:::" + ss +", "+popCardList.size());
							Logger.logInfo(TAG, "对家手牌手牌：" + ss + "," +popCardList.size());
						}
						ocrEngine.showPlayedCards(cardHelper.normalizeOcrText(s), "pop");
					break;
	    			// Marks the game as running, which gameOver requires before it will post
	    			// 10002.
	    			case 10000://自己手牌
						com.ixtazo.mn.util.AppActions.checkCardExpiry(appContext,gameDate);	
	    				gameRunning = true;
	    				s = (String)msg.obj;
	    				handText = s;

	    				char[] sChars = s.toCharArray();// 字符串转换为字符数组；
		    			int sSize = sChars.length;		
		    			ArrayList<Integer> sList = new ArrayList<Integer>();
		    			for (char c : sChars) {
		    				int ii = cardHelper.toCardValue(c);
		    				sList.add(ii);
		    			}
		    			if(sList.size() ==0)
		    			return false;
		    			
		    			// The first hand removes all its values. A later hand is compared as a
		    			// multiset: each card in the stored hand cancels one equal card in the new
		    			// list, and what is left is logged as bottom cards and removed. Example:
		    			// stored [3,5,5], new [3,5,5,7] leaves [7].
		    			if (handCardList==null) {
		    				handCardList=sList;
		    				String ss ="";
	    					for (int  val : handCardList) {
	    						ss +=val+" ";
	    						ocrEngine.removeCard(val);
	    						remainingCards--;
	    					}
	    					
		    			}else {
		    				for (int i =0;i<handCardList.size();i++) {
		    					int b1 = handCardList.get(i);
		    					for (int j =0;j<sList.size();j++) {
		    						int b2 = sList.get(j);
		    						if (b1 == b2) {
		    							sList.remove(j);
		    							break;
		    						}
		    					}
		    				}
		    				String ss ="";
		    				for (int val : sList) {
		    					ss +=val+" ";
		    					ocrEngine.removeCard(val);
	    						remainingCards--;
		    				}
		    				
		    				
		    				Logger.logInfo(TAG, "底牌" + ss);
		    			}
		    			
		    			
		    			
						Logger.logInfo(TAG, "手牌：" + s+","+s.length());
						Logger.writeLog("StartS=" + s+", "+s.length());
	    				break;
					
	    			// Only left and right plays are added to playedText and subtracted from
	    			// remainingCards; pop plays are shown but not counted, since the partner's
	    			// hand was subtracted in full by case 9999.
	    			case 10001://出牌
		    				s = (String)msg.obj;
		    				
		    				cards = s.substring(s.indexOf(",")+1);
		    				String position = s.substring(0,s.indexOf(","));
		    				String fl ="";
		    				
		    				if (position.equals("left")||position.equals("right")) {
								playedText+= cards;
								char[] mChars = cards.toCharArray();// 字符串转换为字符数组；
			    				ArrayList<Integer> mList = new ArrayList<Integer>();
			    				for (char c : mChars) {
			    					mList.add(cardHelper.toCardValue(c));
			    				}
			    				for (int val : mList) {
			    					fl +=val+" ";
			    					ocrEngine.removeCard(val);
		    						remainingCards--;
			    				}

	    					}
							
		    				// Each character is turned into its display name and the names are
		    				// concatenated for the overlay and log.
		    				char[] lChars = cards.toCharArray();// 字符串转换为字符数组；
		    				ArrayList<String> lList = new ArrayList<String>();
		    				for (char c : lChars) {
		    					lList.add(cardHelper.toCardName(c));
		    				}
		    				String ss="";
		    				Iterator<String> iterator = lList.iterator();
		    				while (iterator.hasNext()) {
		    					ss+=iterator.next();
		    				}
		    				Logger.writeLog("：出牌—" + ss + "，剩余：" + remainingCards);
		    				position.equals("pop");
							ocrEngine.showPlayedCards(ss, position);
		    				Logger.logInfo(TAG, position + "?出牌：" + ss + " ，剩余：" + remainingCards);
							
			    			break;		    				
	    			// Full reset after gameOver: counters go back to totalCards, lists and texts
	    			// are emptied, and both gameStarted and roundActive turn false, so
	    			// onPlayerAction ignores input until the next 10004.
	    			case 10002://牌局结束，重置状态
	    				Logger.writeLog("：牌结束啦， 出牌：" + playedText.length() + "，" + playedText + "\n");
	    				Logger.logInfo(TAG, "牌结束啦:: " + playedText.length() + "，" + playedText);
	    				gameRunning = false;
	    				roundActive = false;
	    				cardsDealt = false;
	    				popDetected = false;
	    				popCardList = handCardList = null;
	    				popCardsText = handText = "";
	    				remainingCards = totalCards;
	    				playedText = "";
	    				enabledFlag = false;
	    				turnCount = 0;
	    				gameStarted = false;
	    				lastCardText = cardSnapshot = cardBak = "";
	    				lastFound = "";
	    				resetRoundStrings();
	    				ocrEngine.reset(roundType);
	    				resultText = "";
	    				com.ixtazo.mn.util.AppActions.checkCardExpiry(appContext,gameDate);
		    			break;
	    			case 10003:
		    			Logger.logInfo(TAG, "牌值扫描:: ");
			    			break;
	    			// Starts a round: roundActive becomes true so played cards are accepted. The
	    			// chained assignment copies the old rightRecent3 into leftRecent3 and cardBak;
	    			// resetRoundStrings then empties the recents but keeps cardBak.
	    			case 10004://获取底牌

		    			Logger.writeLog("New 获取底牌 \n\r");
	    				Logger.logInfo(TAG, "获取底牌:: ");
	    				cardsDealt = false;
	    				popCardList = handCardList =null;
	    				remainingCards = totalCards;
	    				playedText = "";

	    				enabledFlag = false;
	    				gameStarted = roundActive = true;
	    				cardBak =  leftRecent3 = rightRecent3;
	    				ocrEngine.reset(roundType);
	    				resetRoundStrings();
	    				
	    				break;
	    			default:
	    				break;
	    			}
	    			
	    		
					return false;
	    		}
	    	});
	    	
	    }
	    
	    
	    
	    
		/**
		 * Only the first call after a 10000 message acts, because gameRunning is cleared before
		 * 10002 is posted; later calls just log a repeat.
		 */
		public void gameOver() {
			try {
				if (gameRunning ) {

					gameRunning = false;
					clearQueues();
					Log.e(TAG,"gameOver = ");	    					
					Message msg3 = Message.obtain();
					msg3.what = 10002;
	    			handler.sendMessage(msg3);
				}else {
					Log.e(TAG,"gameOver = 重复 ");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Ends the game only when nothing is left and the combined played and hand text passes the
		 * helper's count check with thirteen 8s and one 4, which totals 108, the same as
		 * totalCards.
		 */
		public void checkRoundOver() {
			if (remainingCards == 0 && cardsDealt ) {
				if( cardHelper.hasAllCardCounts(playedText+handText ,8,8,8,8,8,  8,8,8,8,8,   8,8,8,4)){
					gameOver();
				}
			}
		}
	    
	    /**
	     * Reports whether a hand has been dealt, not the roundActive field.
	     */
	    public boolean isRoundActive() {
	        return cardsDealt;
	    }
	
	   	    
	    /**
	     * The overlay is reset to the current roundType, then hidden and shown again.
	     */
	    public void initEngine() {
	    	ocrEngine = new TileOverlayLarge(BaseShuMk27_LService.this);
	    	ocrEngine.reset(roundType);
	    	ocrEngine.hide();
	    	ocrEngine.show();
		}

		/**
	     * 重置全部状态
	     */
	    public void resetState() {
	    	// ocrEngine must already exist, since it is reset at the end; releaseCapture and so
	    	// onDestroy reach this path.
	    	clearQueues();
	    	resetAllState();
	    	roundActive = cardsDealt = popDetected = false;
	    	handCardList =null;
	    	popCardList = null;
	    	remainingCards = totalCards;
	    	
	    	popRecent3 = rightRecent3 = leftRecent3 = cardBak =popBak = "";
	    	resetRoundStrings();
			ocrEngine.reset(roundType);
	        
	    }

	    
}
