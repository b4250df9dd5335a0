/*
 * Runs a foreground service that mirrors the screen into an ImageReader and tracks one card game
 * from text that recognition passes back. Callers grab frames through captureBitmap, then report
 * hand text to onCardTextFound and played-card text to onSideTextFound. Both methods confirm a
 * reading by seeing it repeat, then post numbered messages to a Handler. The Handler callback
 * updates the shared round state, the card counter and the four overlay views. The static queues
 * are shared frame buffers that are emptied when a game ends or is reset.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzsan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.cardrecorder.landscape.CardCounterView;
import com.ixtazo.mn.cardrecorder.landscape.LandscapeCardRecorderView;
import com.ixtazo.mn.yhp.c.game.RecordView;
import com.ixtazo.mn.yhp.c.game.RightCardView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class BaseLfDdzService extends Service {
	
	/**
	 * The field letters differ from the BitmapQueues letters they point to; for example, queueB is
	 * BitmapQueues.spCardQueue.
	 */
	protected static Queue<Bitmap> queueB=BitmapQueues.spCardQueue;
	protected static Queue<Bitmap> queueC=BitmapQueues.queueB;
	protected static Queue<Bitmap> queueD=BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> queueE=BitmapQueues.queueE;
	/**
	 * queueF names the same queue as queueD, so clearing either one empties both.
	 */
	protected static Queue<Bitmap> queueF=BitmapQueues.dipaiQueue;
	protected static Queue<Bitmap> queueG=BitmapQueues.outFrameQueue;
	protected static Queue<Bitmap> queueH=BitmapQueues.queueH;
	protected static Queue<Bitmap> queueI=BitmapQueues.havespQueue;
	protected static Queue<Bitmap> queueJ=BitmapQueues.queueI;
	/**
	 * queueK points at the same havespQueue as queueI.
	 */
	protected static Queue<Bitmap> queueK=BitmapQueues.havespQueue;
	protected static Queue<Bitmap> queueL=BitmapQueues.queueK;
	protected static Queue<Bitmap> queueM=BitmapQueues.queueL;
	protected static Queue<Bitmap> queueN=BitmapQueues.queueM;
	protected static Queue<Bitmap> queueO=BitmapQueues.queueN;

	/**
	 * Empties every queue field, dropping any frames still waiting from the round that is ending.
	 */
	private void clearQueues() {
		queueB.clear();
		queueC.clear();
		queueD.clear();
		queueE.clear();
		queueF.clear();
		queueG.clear();
		queueH.clear();
		queueI.clear();
		queueJ.clear();
		queueK.clear();
		queueL.clear();
		queueM.clear();
		queueN.clear();
		queueO.clear();
	}
	/**
	 * Set once a hand reading is confirmed and cleared by messages 10002 and 10004. While it is
	 * false, onSideTextFound ignores played cards, and onCardTextFound treats the next confirmed
	 * hand as a new start.
	 */
	protected boolean roundStarted=false;
	protected boolean bottomReady=false;
	/**
	 * Guards requestBottomCards so message 10004 is posted at most once per round; it is also a
	 * precondition for onSideTextFound.
	 */
	protected boolean bottomRequested=false;
	/**
	 * Set when message 10000 is handled and cleared by onGameOver, so a burst of end signals posts
	 * 10002 only once.
	 */
	protected boolean gameInProgress=false;
	protected double scaleY=0;
	protected double scaleX=0;
	protected float cropLeft=0;
	protected float cropTop=0;
	protected float cropRight=0;
	protected float cropBottom=0;
	protected float cropScale=0;
	protected float ratioA=0;
	protected float ratioB=0;
	protected float ratioC=0;
	protected float ratioD=0;
	protected float ratioE=0;
	protected float ratioF=0;
	protected float ratioG=0;
	protected int gridCols=0;
	protected int gridRows=0;

	private CardRecognizer cardRecognizer;
	private BitmapEdgeScanner edgeScanner;
	private CardCounterView cardCounterView;
	private LandscapeCardRecorderView landscapeCardRecorderView;
	private RecordView recordView;
	private RightCardView rightCardView;
	private ForegroundNotifier foregroundNotifier;
	private Context appContext;
	private String logTag="BaseLfDdzService";
	private MediaProjectionManager projectionManager=null;
	private MediaProjection mediaProjection=null;
	private VirtualDisplay virtualDisplay=null;
	private ImageReader imageReader=null;
	private boolean flag=false;
	private String gameTypeName="";
	/**
	 * Decremented once for every card value removed from the counter view; checkEndCondition needs
	 * it to reach 0, and resets restore it to totalCards.
	 */
	private int cardsLeft=52;
	private int totalCards=52;
	private int turnCount=0;
	private int gameType=0;
	private String outCards="";
	private String handCards="";
	/**
	 * Card values of the first hand handled in a round; a later hand is compared with this list to
	 * find the extra (bottom) cards.
	 */
	private ArrayList<Integer> bottomCards=null;
	private int screenHeight;
	private int screenWidth;
	private int screenDensity;
	private int resultCode;
	private Intent projectionIntent;
	private String execCommand;
	private Handler handler;
	private String gameDate;
	/**
	 * refWidth and refHeight form the 720x1280 reference size that logStartup divides by to get
	 * scaleX and scaleY.
	 */
	private int refWidth=720;
	private int refHeight=1280;
	/**
	 * Length of the hand text that started the round; onCardTextFound compares later hands against
	 * it to decide whether a new game began.
	 */
	private int handLength=0;
	private int textColor=15131875;
	private int highlightColor=16777215;
	private boolean endMarkerSeen=false;
	private String spFirst="";
	private String spSecond="";
	private String spLast="";
	private String leftFirst="";
	private String leftSecond="";
	private String leftLast="";
	private String rightFirst="";
	private String rightSecond="";
	private String rightLast="";
	
	protected int[] intValues;
	
    protected float[] floatValues;

	/**
	 * Forgets the repeat-detection strings for all three positions, so a reading seen before the
	 * reset must arrive three times again before it counts.
	 */
	private void resetRound()
	{
		leftFirst=leftSecond=leftLast=rightFirst=rightSecond=rightLast=spFirst=spSecond=spLast="";
		bottomRequested=false;
		roundStarted=false;
		bottomCards=null;
		handCards="";
		outCards="";
	}
	/**
	 * Any uppercase E in confirmed text sets endMarkerSeen; the flag is cleared only by messages
	 * 10002 and 10004.
	 */
	private void checkEndMarker(String s)
	{
		if(s.contains("E"))
		{
			endMarkerSeen=true;
		}
	}
	/**
	 * initViews must have run first; the four view fields are used without null checks.
	 */
	public void resumeViews()
	{
		landscapeCardRecorderView.show();
		recordView.show();
		rightCardView.show();
		cardCounterView.show();
	}
	 public void pauseViews()
	 {
		landscapeCardRecorderView.hide();
		recordView.hide();
		rightCardView.hide();
		cardCounterView.hide();
	}
	/**
	 * Called from onDestroy, so each step checks for null in case onStartCommand or initProjection
	 * never ran.
	 */
	public void releaseResources()
	{
		// resetGame touches all four views, so it runs only when every one of them exists.
		if (cardCounterView != null && landscapeCardRecorderView != null && recordView != null && rightCardView != null) {
			resetGame();
		}
		// The reader is closed first, then the display that writes into it, then the projection
		// that owns the display.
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
		if (cardCounterView != null) { cardCounterView.toggle(); }
		if (landscapeCardRecorderView != null) { landscapeCardRecorderView.toggle(); }
		if (recordView != null) { recordView.toggle(); }
		if (rightCardView != null) { rightCardView.dismiss(); }
		// Dropping pending messages stops a queued 10000–10004 from updating views after they have
		// been torn down.
		if (handler != null) { handler.removeCallbacksAndMessages(null); }
		if (foregroundNotifier != null) { foregroundNotifier.stopForegroundService(this); }
	}
	/**
	 * Returns how many times taller the bitmap is than the target height, with 0 meaning 540. For
	 * example, height 1080 and scaleHeight 0 give 2.0.
	 */
	public double computeScale(Bitmap bitmap,int scaleHeight)
	{
		int targetHeight=scaleHeight;
		if(scaleHeight==0)
		{
			targetHeight=540;
		}
		double d=bitmap.getHeight();
		double scale=d/targetHeight;
		return scale;
	}
	/**
	 * Returns null when there is no reader or no new frame, and also when any step throws, so
	 * callers must check the result.
	 */
	public Bitmap captureBitmap(int scaleHeight)
	{
        long n=System.currentTimeMillis();
        Bitmap bitmap = null;
		try {
			if (imageReader != null) {
				Image image = this.imageReader.acquireLatestImage();
				if (image != null) {
					try {
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					// Rows in the buffer can be wider than the image. For example, width 1920,
					// pixelStride 4 and rowStride 7744 give 64 bytes of padding, which is 16 extra
					// pixels per row.
					int rowPadding = planes[0].getRowStride() - pixelStride * this.screenHeight;
					bitmap = Bitmap.createBitmap(this.screenHeight + rowPadding / pixelStride, this.screenWidth, BitmapHelper.PIXEL_CONFIG);
					bitmap.copyPixelsFromBuffer(buffer);
					// Crops the padded bitmap back to the real screenHeight by screenWidth size.
					// The capture is landscape, so its width comes from the metrics height.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, this.screenHeight, this.screenWidth);
					} finally {
					// Closing in finally frees the image slot even if copying fails; the reader
					// holds at most 3 images, and acquireLatestImage needs a free slot.
					image.close();
					}
					if (bitmap != null) {
						// Continuing the example above, a 1920x1080 frame with scaleHeight 0 has
						// scale 2.0 and comes back as 960x540.
						bitmap = scaleBitmap(bitmap, computeScale(bitmap, scaleHeight));
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Only shrinks: a scale of 1.0 or less returns the same bitmap object. For example, a scale of
	 * 2.0 turns 1920x1080 into 960x540, and the division truncates odd sizes.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap,double scale)
	{
		Bitmap scaledBitmap = bitmap;
		if(scale>1.0) {
	        int scaledWidth = (int) (bitmap.getWidth() / scale);
	        int scaledHeight = (int) (bitmap.getHeight() / scale);
	        scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		}
		return scaledBitmap;
	}

	/**
	 * Stores layout values for use elsewhere. The int and float arrays are kept by reference, so
	 * later changes by the caller show through. logStartup also writes scaleX and scaleY, so
	 * whichever runs later wins.
	 */
	public void applyLayout(double sX,
	 		 				double sY,
							float cL,
							float cT,
							float cB,
							float cR,
							float cs,
							float r_a,
							float r_b,
							float r_c,
							float r_d,
							float r_e,
							float r_f,
							float r_g,
							int hCols,
							int vRows,
							int[] src,
							float[] dest) {
		scaleX=sX;
		scaleY=sY;
		cropLeft=cL;
		cropTop=cT;
		cropRight=cR;
		cropBottom=cB;
		cropScale=cs;
		ratioA=r_a;
		ratioB=r_b;
		// The ratio parameters do not map in letter order: r_c goes to ratioF, r_d to ratioE, r_e
		// to ratioC and r_f to ratioD. Likewise cB goes to cropBottom before cR goes to cropRight.
		ratioF=r_c;
		ratioE=r_d;
		ratioC=r_e;
		ratioD=r_f;
		ratioG=r_g;
		gridCols=hCols;
		gridRows=vRows;
		intValues=src;
		floatValues=dest;
		System.out.println("virH="+sX);
	}
	/**
	 * Fills screenWidth, screenHeight and screenDensity, which captureBitmap and logStartup depend
	 * on. The projection permission result must already be held by the application object.
	 */
	public void initProjection(Context context)
	{
		DisplayMetrics metrics=new DisplayMetrics();
		WindowManager wm=(WindowManager)context.getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        // The cast requires the passed context to be the MyApp application; any other context
        // throws ClassCastException here.
        MyApp app = (MyApp) context;
        projectionManager = app.getProjectionManager();
        resultCode = app.getResultCode();
        projectionIntent = app.getProjectionIntent();
		if(projectionManager!=null) {
	        mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
			if (mediaProjection != null) {
		// width and height are swapped for the capture surface
		        imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 3);
		        // Mirrors the whole screen into the reader's surface at the swapped, landscape
		        // size, so frames match what captureBitmap expects.
		        virtualDisplay = mediaProjection.createVirtualDisplay("ocr",screenHeight, screenWidth, screenDensity,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,imageReader.getSurface(), null, null);
			}
		}
	}
	/**
	 * A reading counts only after the same text arrives three times: once to fill spFirst, once to
	 * fill spSecond, and a third time, differing from spLast, to match. A different reading in
	 * between only replaces spFirst.
	 */
	public void onCardTextFound(String text)
	{

		boolean isMatched = false;

		// Only texts of 16 to 20 characters are treated as hands; anything else is just logged.
		if (text.length() > 15 && text.length() < 21) {
			if (spFirst.equals(text)) {
				if (spSecond.equals(text)) {
					if (!spLast.equals(text)) {
						isMatched = true;
					}
				} else {
					spSecond = text;
				}
			} else {
				spFirst = text;
			}
			if (isMatched) {
				// When no round is running, the confirmed text starts one and is sent as message
				// 10000; spLast stops the same text from matching again.
				if (!roundStarted) {
					handLength = text.length();
					roundStarted = true;
					spLast = text;
					checkEndMarker(text);
					Message msg = Message.obtain();
					msg.what = 10000;
					msg.obj = text;
					handler.sendMessage(msg);
					// A 20-character hand triggers the bottom-card request right away, which first
					// sleeps on this thread.
					if (text.length() == 20) {
						requestBottomCards();
					}
				}
				else {
	//真实新局
					if (handLength == text.length() || ((text.length() == 16) && (handLength > 16)) || ((text.length() == 20) && (handLength == 16))) {
						// While a round runs, spLast is not updated, so any new confirmed text
						// matching these length rules ends the game. For example, a 17-card start
						// followed by a different confirmed 17-card reading calls onGameOver. The
						// exception is a 16-card reading similar to a 20-card start, which is
						// logged as the same game.
						if (handLength == 20 && text.length() == 16 && TextSimilarity.isSimilar(text, spLast)) {
							Logger.writeLog("—NEWSP：SAMES\n\r");
							Log.e("提示——", "同一局," + text + "," + handLength);
						} else {
							onGameOver();
						}
					}
				}
			}
		}
		if(!text.equals(spLast)) {
			String s="FindSP："+text+",Len="+text.length()+",BAK="+spLast;
			Log.e("提示——", s);
			Logger.writeLog(s);
		}
	}
	
	/**
	 * Played cards count only after the round has started and the bottom cards were requested.
	 * Each side keeps its own three-step repeat check, and unlike the hand check, leftLast and
	 * rightLast are updated on each match.
	 */
	public void onSideTextFound(String side,String text) {
		if (!roundStarted || !bottomRequested) {
			return;
		}
		boolean isMatched = false;
		// Sides other than "left" and "right" never match, so they are dropped.
		if (side.equals("left")) {

			if (leftFirst.equals(text)) {
				if (leftSecond.equals(text)) {
					if (!leftLast.equals(text)) {
						leftLast = text;
						isMatched = true;
					}
				} else {
					leftSecond = text;
				}
			} else {
				leftFirst = text;
			}
		} else if (side.equals("right")) {
			if (rightFirst.equals(text)) {
				if (rightSecond.equals(text)) {
					if (!rightLast.equals(text)) {
						rightLast = text;
						isMatched = true;
					}
				} else {
					rightSecond = text;
				}
			} else {
				rightFirst = text;
			}
		}
		if (isMatched) {
			// When hasMarkerCount returns true for an E-bearing text, every E is stripped; if only
			// spaces remain, nothing is sent.
			if(text.contains("E")) {
				if(cardRecognizer.hasMarkerCount(outCards, text, "E", 2)){
					text = text.replace("E","");
				}
			}
			text = text.trim();
			if(text.length()==0)
			{
				return;
			}
			checkEndMarker(text);
			Message msg=Message.obtain();
			msg.what=10001;
			msg.obj=side+","+text;
			handler.sendMessage(msg);
		}
	}

	/**
	 * requestBottomCards still returns early if a request already went out this round.
	 */
	public void retryBottom(boolean resent) {
		if(resent) {
			requestBottomCards();
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext=this;
		ForegroundNotifier.startForegroundNotification(this, this);
		Log.e(logTag,"onCreate");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}
	/**
	 * Any failure during setup, including a null intent, stops all services through
	 * ServiceStopper2.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int flags, int startId) {
		Log.i(logTag," onStartCommand  flags="+flags+" startId="+startId);
		super.onStartCommand(paramIntent, flags, startId);
	    try {  
	    	paramIntent.getExtras();  
	        execCommand = paramIntent.getStringExtra("exec");  
	        gameDate = paramIntent.getStringExtra("gdate");  
	        logStartup();
	        // The views are built only on the first start command; later commands reuse them.
	        if (cardCounterView == null) {
	            initViews();
	        }
	        initServices();
	        // Each start command creates a new Handler on this service's main thread; messages
	        // already posted to the previous one still reach its callback.
	        initHandler();
		    Log.e(logTag,"onStartCommand，stringVal="+execCommand+"，gtimes="+gameDate);
			}  
		     catch (Exception e) {  
		      e.printStackTrace();  
		      ServiceStopper2.stopAllServices(this);
	    }
		return super.onStartCommand(paramIntent, Service.START_STICKY, startId);
	}
    /**
     * Unlike clearQueues, this leaves queueD, queueE and queueF (dipaiQueue) untouched.
     */
    public void clearQueuesPartial() {
		queueB.clear();
		queueC.clear();
		queueG.clear();
		queueH.clear();
		queueI.clear();
		queueJ.clear();
		queueK.clear();
		queueL.clear();
		queueM.clear();
		queueN.clear();
		queueO.clear();
	}
	/**
	 * Needs nonzero screen sizes from initProjection: with screenWidth 0 the ratio is NaN or
	 * infinite, new BigDecimal throws, and onStartCommand's catch stops the services.
	 */
	public void logStartup() {
	        double d5=screenHeight;
	        double d6=screenWidth;
	        double ccc=d5/d6;
	        BigDecimal bg = new BigDecimal(ccc);
	        // Rounds height over width to three places. For example, 1920/1080 = 1.7777… becomes
	        // 1.778.
	        double ddd =bg.setScale(3, RoundingMode.HALF_UP).doubleValue();
	        // For example, a 1920-high, 1080-wide screen gives scaleY 1920/1280 = 1.5 and scaleX
	        // 1080/720 = 1.5.
	        scaleY=d5/refHeight;
	        scaleX=d6/refWidth;
			String str="启动："+SessionInfo.describe()+"：类型—"+gameType+"，分辨="+screenWidth+" , "+screenHeight+" , "+scaleY+" , "+scaleX+" , "+ddd;
			Logger.writeLog(str);
			Logger.logError("记牌器",str);
	}
	public void initServices() {
		cardRecognizer=new CardRecognizer();
		edgeScanner=new BitmapEdgeScanner();
		foregroundNotifier=new ForegroundNotifier();
		this.startForeground(1879, foregroundNotifier.buildNotification(this));
		AppActions.reportGameRun(execCommand, (Context)this, MyApp.currentGameId);
	}

	public void initHandler()
	{
		Log.e("aaaaa","aaaaaa");
		// All game-state changes happen in this callback, on the looper of the thread that ran
		// initHandler: 10000 is a hand, 10001 a played card, 10002 game over, 10003 a log and
		// 10004 the bottom-card reset.
		handler=new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String result=null;
				String signal=null;
				switch(msg.what)
				{
					case 10000:
						AppActions.checkCardExpiry(appContext, gameDate);
						gameInProgress=true;
						result=(String)msg.obj;
						handCards=result;
						char[] cs=result.toCharArray();
						ArrayList<Integer> arrayList=new ArrayList<Integer>();
						for(char c:cs)
						{
							int i=cardRecognizer.toCardValue(c);
							arrayList.add(i);
						}
						if(arrayList.size()!=0) {
							String output="";
							// The first hand of a round removes all of its cards from the counter
							// and becomes the reference list.
							if(bottomCards==null) {
								bottomCards=arrayList;
								for(int i:arrayList)
								{
									output+=i+" ";
									cardCounterView.removeCard(i);
									cardsLeft--;
								}
							}
							else {
								// A later hand removes each card it shares with the reference
								// once, leaving only the new cards. For example, a 17-card
								// reference and a 20-card hand leave the 3 bottom cards, and only
								// those are subtracted. The reference itself is not replaced.
								for(int i=0;i<bottomCards.size();i++)
								{
									int bm=bottomCards.get(i);
									for(int k=0;k<arrayList.size();k++)
									{
										int sk=arrayList.get(k);
										if(bm==sk) {
											 arrayList.remove(k);
											 break;
										}
									}
								}
								for(int i:arrayList)
								{
									output+=i+" ";
									cardCounterView.removeCard(i);
									cardsLeft--;
								}
								Logger.logInfo(logTag,"底牌"+output);
							}
							landscapeCardRecorderView.resetCards(true);
							landscapeCardRecorderView.addCardsFromString(result);
							Logger.logInfo(logTag,"手牌："+result+","+result.length());
							Logger.writeLog("StartS="+result+", "+result.length());
						 }
						break;
					case 10001:
						signal=(String)msg.obj;
						// The text after the first comma is the cards; the part before it is the
						// side, so the side must not contain a comma.
						signal=signal.substring(signal.indexOf(",")+1);
						outCards+=signal;
						cs=signal.toCharArray();
						arrayList=new ArrayList<Integer>();
						for(char c:cs)
						{
							int i=cardRecognizer.toCardValue(c);
							arrayList.add(i);
						}
						String output="";
						for(int i:arrayList)
						{
							output+=i+" ";
							cardCounterView.removeCard(i);
							cardsLeft--;
						}
						landscapeCardRecorderView.addCardsFromString(signal);
						String message=(String)msg.obj;
						String side=message.substring(0,message.indexOf(","));
						cs=signal.toCharArray();
						ArrayList<String> arrayList2=new ArrayList<String>();
						for(char c:cs)
						{
							result=cardRecognizer.toCardName(c);
							arrayList2.add(result);
						}
						String output2="";
						for(String s:arrayList2) {
							output2+=s;
						}
						// Right-side plays go to rightCardView and left-side plays to recordView;
						// other sides only update the counter and log.
						if(side.equals("right"))
						{
							rightCardView.appendText(output2,"right");
						}
						if(side.equals("left"))
						{
							recordView.addRecord(output2,"left");
						}
						Logger.writeLog("C_"+side+"="+output2+", SY="+cardsLeft);
						Logger.logInfo(logTag,side+"?出："+output2+" ，余："+cardsLeft);
						break;
					case 10002:
					    Logger.writeLog("Over,  Out="+outCards.length()+", "+outCards+"\n");
					   Logger.logInfo(logTag,"牌结束啦:: "+outCards.length()+"，"+outCards);
				        gameInProgress=false;
				        bottomRequested=false;
				        roundStarted=false;
				        bottomCards=null;
				        handCards="";
				        // Restores the full count of totalCards (52), so the next round's removals
				        // start from a full deck.
				        cardsLeft=totalCards;
				        outCards="";
				        endMarkerSeen=false;
				        turnCount=0;
				        bottomReady=false;
				        spFirst = spSecond = spLast = "";
				        leftFirst = leftSecond = leftLast = "";
				        rightFirst = rightSecond = rightLast = "";
					    cardCounterView.startGame(gameType);
					    landscapeCardRecorderView.resetCards(true);
					    recordView.clearText();
					    rightCardView.clearText();
					    gameTypeName="";
					    AppActions.checkCardExpiry(appContext, gameDate);
					    break;
					case 10003:
						Logger.logInfo(logTag,"牌值扫描:: ");
						 break;
					case 10004:
					       Logger.writeLog("NewGetBott \n\r");
						   Logger.logInfo(logTag,"获取底牌:: ");
						   // Clearing roundStarted and bottomCards lets the next confirmed hand,
						   // usually the 20-card one, be handled as a fresh first hand.
						   // bottomRequested stays true, so no second request is made.
						   roundStarted=false;
					       bottomCards=null;
					       cardsLeft=totalCards;
					       outCards="";
					       endMarkerSeen=false;
					       // resetGame and this message assign rightLast to spLast and leftLast,
					       // so the three end up equal. After resetRound (in resetGame) all three
					       // are empty.
					       spLast=leftLast=rightLast;
					       bottomRequested=true;
					       bottomReady=true;
					       cardCounterView.startGame(gameType);
					       landscapeCardRecorderView.resetCards(true);
					       recordView.clearText();
					    rightCardView.clearText();
					    break;
					default:
						break;
				}
				return false;
			}
		});
	}
	/**
	 * Sleeps on the caller's thread before marking the request and posting 10004, so the
	 * bottom-card reset is delayed by 1–1.6 seconds.
	 */
	public void requestBottomCards() {
		try {
			if(bottomRequested) {
				return;
			}
		    if(gameTypeName=="wlddz")
		    {
		      Thread.sleep(1600);
		    }
		    else if(gameTypeName=="ttddz")
		    {
		      Thread.sleep(1200);
		    }
			else
			{
			  Thread.sleep(1000);
			}
			
			bottomRequested=true;
			Message msg=Message.obtain();
			msg.what=10004;
			handler.sendMessage(msg);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onGameOver()
	{
		try {
		// Only the first call while a game is in progress clears the queues and posts 10002; later
		// calls just log a repeat.
		if(gameInProgress) {
		    gameInProgress=false;
		    clearQueues();
		    Log.e(logTag,"gameOver = ");
			Message msg=Message.obtain();
			msg.what=10002;
			handler.sendMessage(msg);
		}
		else
		{
			Log.e(logTag,"gameOver = 重复 ");
		}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void checkEndCondition()
	{
		 // All three conditions must hold. The count arguments sum to 12×4 + 2×2 = 52, equal to
		 // totalCards.
		 if (cardsLeft == 0 && roundStarted && cardRecognizer.hasAllCardCounts(outCards + handCards, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2)) {
	            onGameOver();
	        }
	}

	public boolean isRoundStarted() {
		return roundStarted;
	}

	/**
	 * Each view is created hidden and then shown together through resumeViews; the counter starts
	 * with gameType.
	 */
	public void initViews() {

		cardCounterView=new CardCounterView(this);
		cardCounterView.startGame(gameType);
		cardCounterView.hide();
		landscapeCardRecorderView=new LandscapeCardRecorderView(this);
		 landscapeCardRecorderView.hide();
		
		recordView=new RecordView(this);
		 recordView.hide();
		
		rightCardView=new RightCardView(this);
		 rightCardView.hide();
		resumeViews();
	}
	public void resetGame()
	{
		clearQueues();
		resetRound();
		// Leaves gameInProgress as it was, so a later onGameOver can still post 10002.
		clearQueues();
		roundStarted=false;
		bottomRequested=false;
		bottomCards=null;
		cardsLeft=totalCards;
		spLast=leftLast=rightLast;
		cardCounterView.startGame(gameType);
	 	landscapeCardRecorderView.resetCards(true);
		recordView.clearText();
		rightCardView.clearText();
	}
}
