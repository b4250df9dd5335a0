/*
 * Foreground service that mirrors the screen through MediaProjection into an ImageReader, turns
 * the latest frame into a bitmap scaled down to a height of 540, and tracks one card round from
 * recognized card strings. The recognition callbacks accept a string only after it has been seen
 * on three scans, then post messages 10000 (own hand), 10001 (played cards), 10002 (game over) and
 * 10004 (bottom cards) to a handler that updates remainingCards, playedCards and the overlay. The
 * round flags, the seen-strings and the static bitmap queues are shared between the callbacks, the
 * handler and the reset methods. onStartCommand must run before any callback or releaseResources,
 * because it creates the overlay, the rule objects and the handler; initProjection must run before
 * captureScreenBitmap returns frames.
 */
package com.ixtazo.mn.yhp.service.parents.now.ddzer;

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
import android.view.Display;
import android.view.WindowManager;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.TextSimilarity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.service.constants.BitmapHelper;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.CardRecognizer;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.mn.yhp.overlay.recorder.CardRecorderOverlay;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

public class CardScanService extends Service {
    private String TAG = "BaseErService";
    
    /**
     * Several of these fields point at the same shared queue (A and C, E and G, F and H), so
     * clearing one clears its alias too.
     */
    protected static Queue<Bitmap> bitmapQueueA = BitmapQueues.spCardQueue;
    protected static Queue<Bitmap>  bitmapQueueB = BitmapQueues.bitmapQueueB;
    protected static Queue<Bitmap>  bitmapQueueC=BitmapQueues.spCardQueue ;
    protected static Queue<Bitmap>  bitmapQueueD=BitmapQueues.bitmapQueueD ;
    protected static Queue<Bitmap>  bitmapQueueE=BitmapQueues.dipaiQueue ;
    protected static Queue<Bitmap>  bitmapQueueF= BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap>  bitmapQueueG = BitmapQueues.dipaiQueue;
    protected static Queue<Bitmap>  bitmapQueueH = BitmapQueues.outFrameQueue;
    protected static Queue<Bitmap>  bitmapQueueI = BitmapQueues.bitmapQueueI;
    protected static Queue<Bitmap>  bitmapQueueJ = BitmapQueues.havespQueue ;
    protected static Queue<Bitmap>  bitmapQueueK = BitmapQueues.bitmapQueueK ;
    protected static Queue<Bitmap>  bitmapQueueL = BitmapQueues.bitmapQueueL ;
    protected static Queue<Bitmap>  bitmapQueueM = BitmapQueues.bitmapQueueM ;
    protected static Queue<Bitmap>  bitmapQueueN = BitmapQueues.bitmapQueueN ;
    
    private MediaProjectionManager projectionManager = null;
	private MediaProjection mediaProjection = null;	
	private VirtualDisplay virtualDisplay = null;
	private ImageReader imageReader = null;
	private boolean ready = false;
	private int resultCode;
	private int screenWidth, screenHeight, screenDpi;
	/**
	 * remainingCards counts down by one per recognized card and is put back to initialCards on
	 * each game-over or bottom-card reset.
	 */
	private int remainingCards = 37,initialCards=37,limitA=150,limitB=100,roundCounter=0;
	private ArrayList<Integer> selfCardValues = null;
	private Intent projectionIntent;
	private String playedCards="";
	private Context appContext ;
	private Handler handler;
	private String stringVal;
	private String gtimes;
	private CardRecorderOverlay cardRecognizer;
	private CardRecognizer cardRules;
	/**
	 * The reference size 720x1280 is what logStartup divides the real screen size by to get scaleX
	 * and scaleY.
	 */
	private int referenceWidth=720 , referenceHeight=1280 , cardType = 0,selfCardNum=0;
	protected boolean roundActive =false; 
    protected boolean bottomCardsKnown = false; 
    protected boolean roundStarted = false;
    protected boolean gameInProgress = false;
    private int colorHighlight = 0xE6E4E3 , colorWhite = 0xFFFFFF;
    private boolean hasJoker=false;
    protected double scaleX = 0 ,  scaleY=0 ;
    protected float cropLeft =0 ,cropRight = 0 ,cropTop =0 ,cropBottom =0;
    protected float ratioL =0 , ratioM = 0 ,ratioN = 0 , ratioO = 0 ,ratioP = 0 , ratioQ = 0 ,ratioR = 0 ,ratioS = 0;
    protected int grideX = 0 ,grideY=0 ;
    protected int[] cropRegions ;
    protected float[] cropScales ;
    private BitmapEdgeScanner gameRules;
    private ForegroundNotifier overlayHelper; 
    /**
     * Each group of three holds the first sighting, the second sighting and the last accepted
     * value of a recognized string, for played cards, own hand and bottom cards.
     */
    private String popSeen1="",popSeen2="",popSeen3="";
    private String selfSeen1="",selfSeen2="",selfSeen3="";
    private String bottomSeen1="",bottomSeen2="",bottomSeen3="";

	private  void cardSelected(String xy){
		// Any 'E' in the string sets hasJoker; only the 10002 and 10004 resets clear it again.
		if(xy.contains("E"))
			hasJoker = true;
	}
	
	public  double getScaleFactor(Bitmap img) {		
		// Factor that brings a frame's height to 540; a 1080-pixel-high frame gives 2.0.
		return img.getHeight() /540d;		
	}
	
	
	public Bitmap scaleBitmap(Bitmap bitmap, double scaleFactor) {
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		// Only shrinks: with a factor of 1 or less the input bitmap is returned unchanged.
		// Example: 2340x1080 with factor 2.0 becomes 1170x540.
		if (scaleFactor > 1) {
			imageWidth = (int)(imageWidth / scaleFactor);
			imageHeight = (int)(imageHeight / scaleFactor);
			bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
		}
		return bitmap;
	}
	
	

	public  void applyLayout(double scaleY ,double scaleX ,float cropLeft ,float cropRight ,float cropBottom ,float cropTop ,float ratioL,float ratioM ,float ratioN ,float ratioR  ,float ratioQ,float ratioO ,float ratioP,float ratioS,int gX ,int gY,  int regions[],  float scales[]) {
		
		// Parameter order differs from field order (cropBottom before cropTop, then ratioR,
		// ratioQ, ratioO, ratioP), so callers must follow the parameter list. The arrays are
		// stored as given, not copied.
		this.scaleY = scaleY;
		this.scaleX = scaleX;
		this.cropLeft = cropLeft;
		this.cropRight = cropRight;
		this.cropBottom = cropBottom;
		this.cropTop = cropTop;
		this.ratioL = ratioL;
		this.ratioM = ratioM;
		this.ratioN = ratioN;
		this.ratioR = ratioR;
		this.ratioQ = ratioQ;
		this.ratioO = ratioO;
		this.ratioP = ratioP;
		this.ratioS = ratioS;		
		this.grideX = gX;
		this.grideY = gY;
		this.cropRegions = regions;
		this.cropScales = scales;
		System.out.println("virH="+scaleY);
	}
	
	public  void initProjection(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager systemService = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = systemService.getDefaultDisplay();
		defaultDisplay.getRealMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
		this.screenDpi = metrics.densityDpi;
		
		// The context must be the MyApp application object, which holds the permission result and
		// intent from the screen-capture consent step.
		MyApp application = (MyApp) context;
		this.projectionManager = application.getProjectionManager();
		this.resultCode = application.getResultCode();
		this.projectionIntent = application.getProjectionIntent();
		if (this.projectionManager != null) {
			this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, projectionIntent);
			if (this.mediaProjection != null ){		
				// Width and height are passed swapped, so the reader and virtual display are laid
				// out landscape for a portrait-reported display; three buffered images at most.
				this.imageReader = ImageReader.newInstance(this.screenHeight, this.screenWidth,PixelFormat.RGBA_8888, 3);
				this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ocr", this.screenHeight, this.screenWidth, this.screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				this.imageReader.getSurface(), null, null);
			}			
		}
	}
	
	 
	public  void onSelfCardsRecognized(String str) { 
		boolean handSize = false;
		Logger.writeLog("发现手牌："+str+",result="+str.length()+",SelfcardNum="+selfCardNum);
		
		// Every '3' and '4' character is removed before the length check, so only the remaining
		// characters count toward the hand size.
		if(str.contains("3") || str.contains("4")){
			str = str.replace("3","").replace("4","");
		}
		
	    // While a round is active only exactly 17 or 20 characters pass; otherwise any length from
	    // 17 to 20 passes.
	    handSize = roundActive? (str.length()==17||str.length()==20): (str.length()>16&&str.length()<21);
		
		// the same hand must be seen on three consecutive scans before it is accepted
		if(handSize){
			// Trace for a new hand X: first scan stores it in selfSeen1, second in selfSeen2,
			// third passes because selfSeen3 still differs. Once accepted, X equals selfSeen3 and
			// is rejected on later scans.
			if (selfSeen1.equals(str))
				if (selfSeen2.equals(str))
					if (!selfSeen3.equals(str))
						handSize = true;
					else
						handSize = false;
				else{
					selfSeen2 = str;
					handSize = false;					
				}
			else{
				selfSeen1 = str;
				handSize = false;
			}
		}
		else
	 		handSize = false;
		    		
		
		if ( handSize){
			// First accepted hand: remember its size, mark the round active and hand the cards to
			// the handler; a 20-card hand also marks the round as started.
			if (!roundActive) {
				Logger.writeLog("获取手牌："+str+",result="+str.length()+",SelfcardNum="+selfCardNum);				
				selfCardNum=str.length();
				roundActive = true; 
            	selfSeen3 = str;
            	
            	cardSelected(str);
            	Message msg1 = Message.obtain();
                msg1.what = 10000;
                msg1.obj = str;
                handler.sendMessage(msg1);
                if(str.length()==20) roundStarted = true;				
			} 
			else{
				Logger.writeLog("新的手牌22："+str+",result="+str.length()+",SelfcardNum="+selfCardNum);
				
				// Any accepted 17- or 20-card hand while active ends the game, except a 17-card
				// hand after a recorded 20 that is similar to the last accepted hand, which is
				// logged as the same round.
				boolean NEWSP = (str.length()==20&&selfCardNum==17); boolean NEWSPA = (str.length()==17&&selfCardNum==17); boolean NEWSPB=(str.length()==17&&selfCardNum>17); boolean NEWSPC=(str.length()==17&&selfCardNum==20);
				int cardNumID = selfCardNum;
				String retER = str;
				Logger.writeLog("NEWSPA="+NEWSPA+","+NEWSP+","+NEWSPC+","+NEWSPB+"\n\r");
				if(NEWSPA||NEWSP||NEWSPC||NEWSPB) {
					if(cardNumID==20 && retER.length()==17 && TextSimilarity.isSimilar(retER, selfSeen3)){
						Logger.writeLog("—NEWSP：SAMES\n\r");
						Log.e("提示——","同一局,"+retER+","+cardNumID);
					}
					else
						onGameOver();					
				}
			}
		}	 
	}
	
	
	 
	public  void onPlayedCardsRecognized(String _id,String str) {
		  
		boolean handSize = false;
		if(str.contains("3") || str.contains("4")){
			str = str.replace("3","").replace("4","");
		}
		
		
        // Played cards are only confirmed while both round flags are set and only for the "pop"
        // source; other ids never pass.
        if (roundActive && roundStarted) {
			if (_id.equals("pop")) {
				if (popSeen1.equals(str)){
					if (popSeen2.equals(str)){
						if (!popSeen3.equals(str)){
							handSize = true;
							popSeen3 = str;
						}
						else
							handSize = false;
					}
					else{
						popSeen2 = str;
						handSize = false;
					}
				}else{
					popSeen1 = str;
					handSize = false;
				}
			}
		}	 
                 
        
		if ( handSize){
			  
				// When cardRules.hasMarkerCount says playedCards and this string together reach
				// two 'E' markers, the 'E' characters are dropped; a string that becomes empty
				// posts nothing.
				str = cardRules.hasMarkerCount(playedCards,str,"E",2)? str.replace("E",""):str;
				str = str.trim();
				int validLen = str.length(); 
				if(validLen!=0) {
					cardSelected(str);
					Message msg1 = Message.obtain();
					msg1.what = 10001;
					// The message carries "id,cards"; the handler splits it at the first comma.
					msg1.obj = _id+","+str;
					handler.sendMessage(msg1);
					
				}
		}
	}
	
	public  void onRoundChanged(boolean isNew) {
		
		if(isNew)
			requestBottomCards();		
	}
	
	
	public void clearScanQueues(){
	         
		// bitmapQueueC and bitmapQueueE are cleared through their aliases A and G.
		bitmapQueueA .clear();
		bitmapQueueB .clear();		
		bitmapQueueF .clear();
		bitmapQueueG .clear();
		bitmapQueueH .clear();
		bitmapQueueI .clear();
		bitmapQueueJ .clear();
		bitmapQueueK .clear();
		bitmapQueueL .clear();
		bitmapQueueM .clear();
		bitmapQueueN .clear();

	}
					
	
	//定义一个获取截屏数据的方法
        public  Bitmap captureScreenBitmap() {
            Bitmap bitmap = null;
            
            try {
            	
				// Returns null when initProjection has not set up a reader, no new frame is
				// available, or conversion throws.
				if (this.imageReader != null) {
					Image acquireLatestImage= this.imageReader.acquireLatestImage();				
					if(acquireLatestImage != null) {
						Image.Plane[] planes= acquireLatestImage.getPlanes();
						ByteBuffer buffer = planes[0].getBuffer();
						int pixelStride = planes[0].getPixelStride();
						// Padding per row in pixels: e.g. a row stride of 9408 bytes, 4 bytes per
						// pixel and 2340 pixels leave 48 bytes, so the bitmap is made 12 pixels
						// wider and then cropped back to 2340.
						int rowStride = planes[0].getRowStride() - pixelStride*this.screenHeight ;
						
						try {
							
							bitmap = Bitmap.createBitmap(this.screenHeight + rowStride/pixelStride, this.screenWidth, BitmapHelper.PIXEL_CONFIG);
							bitmap.copyPixelsFromBuffer(buffer);
							bitmap = Bitmap.createBitmap(bitmap , 0 , 0, this.screenHeight , this.screenWidth);
							if(bitmap != null)
							{
								double scaleFactor = getScaleFactor(bitmap);
								
								bitmap = scaleBitmap( bitmap , scaleFactor );
								 
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							// Closing the image in finally returns its buffer to the reader, which
							// holds at most three images.
							acquireLatestImage.close();
						}
					}					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
        }
	
        public void logStartup() {
			double extract2Factor = this.screenHeight / (double) this.screenWidth ;
			// The aspect ratio is rounded half-up to three decimals, e.g. 2340/1080 gives 2.167.
			extract2Factor = (new BigDecimal(extract2Factor)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
			// Overwrites any scaleX and scaleY set by applyLayout; for a 1080x2340 screen scaleX
			// is 2340/1280 and scaleY is 1080/720 = 1.5.
			this.scaleX = this.screenHeight / (double ) this.referenceHeight;
			this.scaleY = this.screenWidth / (double) this.referenceWidth ;
			String str = "启动："+SessionInfo.describe()+"：类型—"+this.cardType+"，分辨="+this.screenWidth+" , "+this.screenHeight+" , "+this.scaleX+" , "+this.scaleY+" , "+extract2Factor;
			Logger.writeLog(str);
			com.ixtazo.mn.util.log.Logger.logError("记牌器", str) ;
		}
        
        public void initServices() {
            
        	cardRules = new CardRecognizer();
            gameRules = new BitmapEdgeScanner();
            overlayHelper = new ForegroundNotifier();
            // Runs on every onStartCommand, recreating the rule objects and re-posting the
            // foreground notification with id 1879.
            startForeground(1879, overlayHelper.buildNotification(this));
            AppActions.reportGameRun( stringVal, CardScanService.this, MyApp.currentGameId);
        }
        
        public void initHandler(){
            Log.e("aaaaa", "aaaaaa");

            // Built without a Looper argument, so it uses the looper of the calling thread; each
            // onStartCommand replaces it, and messages still queued on the old handler go to the
            // old instance.
            handler =  new Handler  (new Handler.Callback() {
    			@Override
    			public boolean handleMessage(Message msg) {
    				switch (msg.what) {
    				case 10000:{
    	        	String cval = (String) msg.obj;
    	        	int validLen = cval.length(); 
    	        	AppActions.checkCardExpiry(appContext,gtimes);
    	        	gameInProgress = true;
    	           
    	        	String ccc="";
    	        	char[] charsA= cval.toCharArray();
    	        	
    	        	int cardValue;
    	        	ArrayList<Integer> cardList1 = new ArrayList<Integer>();										

    					// For 18 or 19 characters the character after each 'E' is skipped, so an
    					// 'E' and its follower yield one value.
    					if(validLen==18||validLen==19) {
    						for(int i=0;i<validLen;i++) {
    							cardList1.add(cardRules.toCardValue(charsA[i]));
    							if(charsA[i]=='E')
        	            	          i=i+1;  
        	            	   }        	            	   
    	            }
    	            else {
    	            	
        		          for (char charValue : charsA) { 			        	 
        			        cardValue =  cardRules.toCardValue(charValue); 
        			        cardList1.add(cardValue); 
        			  }
    	            }
    				
    				
    				 if (cardList1.size()!=0){    					 
    					 
    					String caret="";
					    // The first hand posted is stored as the own hand and every card in it is
					    // taken off the overlay and the remaining count.
					    if(selfCardValues==null){
    						selfCardValues = cardList1;
    						for (int cc:cardList1){ ccc+=cc+" ";
    							cardRecognizer.decrementCard(cc); 
    							caret = "手牌："+ccc+","+cardList1.size()+", "+roundStarted;
    							remainingCards--;    							 
    						}
    						Logger.writeLog("：getSelfCARD:::"+ccc+", "+cardList1.size()+", "+roundStarted);
					    }else{    		    	 
    						
    			    		// drop the own hand cards; what is left are the bottom cards
    			    		for (int i = 0; i < selfCardValues.size(); i++){
    			    	          // cardList2 is the same list as cardList1, so removal is on the
    			    	          // list being searched; breaking after the first match removes
    			    	          // one copy per own card. Example: own [5,6,7] against
    			    	          // [5,6,7,9,10,11] leaves [9,10,11].
    			    	          ArrayList<Integer> cardList2 = cardList1;
    			    	          int grideX = selfCardValues.get(i);
    			    	            for(int p=0;p<cardList2.size();p++){
    			    	            	if(grideX==cardList2.get(p)){
    			    	            		cardList1.remove(p);
    			    	            		break;
    			    	            	}
    			    	            }
    			    	      }
    			    		 
    			    		 // Only the cards left after removing the own hand are counted here,
    			    		 // as the bottom cards.
    			    		 for (int cc:cardList1){ ccc+=cc+" ";
     							cardRecognizer.decrementCard(cc); 
     							
     							remainingCards--;    							 
     						}
    			    		caret="底牌"+ccc;
				        }
					    Logger.logInfo (TAG ,caret);
				    }						
				
			     break;
    				}
				case 10001:{
					
    	        	
    	        	String cval = (String) msg.obj;
    	        	
    	        	String gnum = cval.substring(cval.indexOf(",") + 1);
    	        	
    	        	
    	        	 // Appended before counting so the next played string's 'E' check in
    	        	 // onPlayedCardsRecognized sees these cards.
    	        	 playedCards = playedCards + gnum;
    	        	 
    	        	 String ccc="";
        	         char[] charsA= gnum.toCharArray();
					 int cardValue;
					 ArrayList<Integer> cardList4 = new ArrayList<Integer>();
		
					 for (char charValue : charsA) {
						  cardValue =  cardRules.toCardValue(charValue);
						  cardList4.add(cardValue);
					 } 
					 
				     for (int cc:cardList4){ ccc+=cc+" ";
								cardRecognizer.decrementCard(cc);
								remainingCards--;
					 }
				    
				    String loinfo = (String) msg.obj;
					String place = loinfo.substring(0, loinfo.indexOf(","));
					String cardNames="";
        	         // Builds display names from the same characters; only cards from "pop" are
        	         // labelled on the overlay's right side.
        	         char[] charss= gnum.toCharArray();
						 String cardValuee;
						 ArrayList<String> cardList4e = new ArrayList<String>();
			
						 for (char charValuee : charss) {
							    cardValuee= cardRules.toCardName(charValuee);
								 
							 cardList4e.add(cardValuee);
						 } 
						 
					     for (String name:cardList4e){
							 cardNames+=name;
						 }
					     Logger.writeLog("：出牌—"+ccc+"，剩余："+remainingCards );
					     
					     if(place.equals("pop")) cardRecognizer.addLabel(cardNames, "right");
				   
						Logger.logInfo (TAG ,place+"?出牌："+cardNames+" ，剩余："+remainingCards);
						
    				break;     
    				}
    				case 10003:	       			   
    	        	
					   Logger.logInfo (TAG ,"牌值扫描:: ");
					    
    				break;
    				case 10002:
    					 
					   Logger.writeLog("：牌结束啦， 出牌："+playedCards.length()+"，"+playedCards+"\n" );
					   Logger.logInfo (TAG ,"牌结束啦:: "+playedCards.length()+"，"+playedCards);
         	        	
					   // Full reset for the next game: flags, own hand, counts and all
					   // seen-strings; cardType is applied to the overlay again.
					   gameInProgress=roundStarted=roundActive=false;
					   selfCardValues = null;
					   remainingCards = initialCards;
					   playedCards = "";
					   hasJoker = false;
					   roundCounter = 0;
					   bottomCardsKnown = false ;
					   selfSeen1 = selfSeen2 = selfSeen3 = "";
					   popSeen1 = popSeen2 = popSeen3 = "";
					   bottomSeen1 = bottomSeen2 = bottomSeen3 = "";
					   cardRecognizer.setCardType( cardType);
					   AppActions.checkCardExpiry( appContext , gtimes);  
    				break;
    				case 10004:
    					 
					   Logger.logInfo (TAG ,"获取底牌:: ");
         	        	
					   // Partial reset for the bottom-card phase: roundStarted and
					   // bottomCardsKnown are set while roundActive goes off, so the next own-hand
					   // sighting is taken as a fresh first hand.
					   roundActive = false;																
					   selfCardValues = null;
					   remainingCards = initialCards;
					   playedCards = "";
					   hasJoker = false;
					   roundStarted = true;
					   bottomCardsKnown = true;
					   // bottomSeen3 is only ever set to the empty string, so this clears the last
					   // accepted own hand and played string.
					   selfSeen3 = popSeen3 = bottomSeen3 ;
					   cardRecognizer.setCardType( cardType);
    				    break;    				
    				default:
    					break;
    				}
    				// Returning false leaves the message marked unhandled, so Handler's own empty
    				// handleMessage also runs.
    				return false;
    			}
    		});

		}
        
        
        private void clearQueues(){
        	bitmapQueueA.clear();
        	bitmapQueueB.clear();
        	bitmapQueueC.clear();
        	bitmapQueueD.clear();
        	bitmapQueueE.clear();
        	bitmapQueueF.clear();
        	bitmapQueueG.clear();
        	bitmapQueueH.clear();
        	bitmapQueueI.clear();
        	bitmapQueueJ.clear();
        	bitmapQueueK.clear();
        	bitmapQueueL.clear();
        	bitmapQueueM.clear();
        	bitmapQueueN.clear();
        }

        /**
         * Clears the scan memories and round flags but not remainingCards, hasJoker or
         * gameInProgress.
         */
        private void resetRoundState() {
		        selfSeen3    = "";
		        selfSeen2    = "";
		        selfSeen1    = "";
		        popSeen3     = "";
		        popSeen2     = "";
		        popSeen1     = "";
		        bottomSeen3  = "";
		        bottomSeen2  = "";
		        bottomSeen1  = "";
		        roundStarted = false;
		        roundActive  = false;
		        selfCardValues = null;
		        playedCards    = "";
        }

        public void requestBottomCards() {
        	
        	try { 
        		// roundStarted is set before the one-second sleep, so a second call during the
        		// wait posts nothing. The sleep blocks the calling thread.
        		if (!roundStarted) { 
        			roundStarted = true;
        			Thread.sleep(1000);
        			Message msg1 = Message.obtain();
					msg1.what = 10004;
					handler.sendMessage(msg1);
        		}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void onGameOver(){
    		try {
    			// gameInProgress is only set by handling 10000, so repeated game-over detections
    			// post 10002 once per game.
    			if(gameInProgress){
    		    	gameInProgress = false;
    		    	// Queues are emptied before the reset message so stale frames are not
    		    	// processed against the new round state.
    		    	clearQueues();
    		    	Log.e(TAG, "gameOver = ");
    		    	Message msg1 = Message.obtain();
    		        msg1.what = 10002;
    		        handler.sendMessage(msg1);
    			}else
    				Log.e(TAG, "gameOver = 重复 ");
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    	
    	public void checkRemainingCards(){
    		  
    		if(remainingCards!=0){
    			int ddNumType3 = remainingCards;    		        	
    		}
    	}
    	
    	
    	@Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
    	
    	@Override
	    public void onCreate() {
	        super.onCreate();
	        appContext = this;
	        ForegroundNotifier.startForegroundNotification(this, this);
	        Log.e(TAG, "onCreate");
	    }
	    

	    @Override
	    public void onDestroy() {
	        super.onDestroy(); 
	        releaseResources(); 
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        Log.i(TAG, " onStartCommand  flags="+flags+" startId="+startId);
	        super.onStartCommand(intent, flags, startId);
	        // On a sticky restart the intent can be null; the exception is caught and the values
	        // fall back to the current game name and MyApp.x1Value.
	        try {
    			intent.getExtras();
    			stringVal = intent.getStringExtra("exec");
    			gtimes = intent.getStringExtra("gdate");
    		} catch (Exception e) {
    			e.printStackTrace();
    			stringVal = MyApp.currentGame.name;
    			gtimes = MyApp.x1Value;
    		}
	        logStartup();
	        // The overlay is created once per service instance, while the rule objects and handler
	        // are rebuilt each start.
	        if (cardRecognizer == null) {
	            initRecognizer();
	        }
	        initServices();
	        initHandler(); 
	      
	        Log.e(TAG, "onStartCommand，stringVal="+stringVal+"，gtimes="+gtimes);
	        return super.onStartCommand(intent, START_STICKY, startId);
	    }
        
	    public boolean isRoundActive() {
	        return roundActive; 
	    }

	    /**
	     * Creates the overlay, applies the current card type and shows it; called by
	     * onStartCommand before any handler message can reach cardRecognizer.
	     */
	    public void initRecognizer() {
        	cardRecognizer = new CardRecorderOverlay(this);
       	    cardRecognizer.setCardType( cardType );  
            cardRecognizer.show();
        }

        /**
         * Clears the queues, round state and remaining count, then applies the card type to the
         * overlay; cardRecognizer must already exist.
         */
        public void resetGame() {
            clearQueues();
            resetRoundState();
            clearQueues();     
	        roundStarted   = false;
	        roundActive    = false;
	        selfCardValues = null;
	        remainingCards = initialCards;
	        selfSeen3 = popSeen3 = bottomSeen3 ;
	        cardRecognizer.setCardType(cardType);   	      
        }

        /**
         * Depends on onStartCommand having run, since cardRecognizer, handler and overlayHelper
         * are dereferenced without null checks. Capture objects are released in reverse order of
         * creation and nulled so a repeat call skips them.
         */
        public void releaseResources() {
            resetGame();
            if (this.imageReader != null) {
                this.imageReader.close();
                this.imageReader = null;
            }
            if (this.virtualDisplay != null) {
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
            
            if (this.mediaProjection!= null) {
            	this.mediaProjection.stop();
            	this.mediaProjection = null;
            }
            
            cardRecognizer.toggle();
            // Drops pending round messages so none run against released resources.
            handler.removeCallbacksAndMessages(null);
            overlayHelper.stopForegroundService(this);
        }

	   

	
}
