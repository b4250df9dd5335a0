/*
 * Shows a floating card-tracking overlay. In landscape it draws a card sheet, a grid of 4 columns
 * by 14 rows, over a background; in portrait it shows only a logo. Card text goes through
 * parseCards, which turns each character into a value with cardValueOf and passes it to addCard.
 * addCard bumps a per-row counter, and clearCell and eraseRegion turn that row and count into a
 * cell whose pixels become transparent. The counters live in a static array shared by every
 * instance and start at -1, so the first card of a row clears column 0. Taps and orientation
 * changes switch mode, swap the drawn bitmap and resize the overlay window; toggle releases the
 * bitmaps, after which drawing and touch handling fall back to doing nothing or to the superclass.
 */
package com.ixtazo.mn.yhp.hggame.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameGpErService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameGpErA1Service;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

/**
 * @Describe 扑克记牌器
 */
public class CardCounterHgView extends GravityOverlayView
{
	public final  String logTag   = getClassName();
	
	/**
	 * Display states: modeZero shows the logo and closes the counter on tap, modeOne shows
	 * background plus card sheet, modeTwo restores modeOne on the next tap, and -1 is set by
	 * toggle.
	 */
	private final int    modeZero = 0,
						 modeOne  = 1,
						 modeTwo  = 2;
	protected    int    mode     = -1, pageIndex = 0;
	
	protected Bitmap     logoBitmap = null,
						 baseBitmap   = null,
						 currentBitmap   = null,
						 cachedBitmapA   = null,
						 cachedBitmapB   = null;
	protected Bitmap     cachedBitmapC= null;
	protected Bitmap cardBitmap= null;
	protected Bitmap[] cardBitmaps = null;
    protected boolean enabled = true;    
    protected long    lastClickTime = 0;
    
	protected String     leftCards = "",
					     rightCards = "";
	
	protected int         baseWidth,
	                      offsetX = 0,
	                      offsetY = 0,
	                      gravity = Gravity.TOP,
	                      margin  = 5;    
    protected double cellHeight = 0.0d,cellWidth=0.0d;
    //卡牌部分
    public static int cardTotal=54;
	/**
	 * Per-row counts indexed by the sheet row addCard picks; static, so shared by all instances,
	 * and reset to -1 by the constructor and reset(true). After an increment the value is the
	 * column to clear, so -1 means no card of that row yet.
	 */
	public static int[]  cardCounts = new int[cardTotal];
	public static int arrCount;
	private boolean locked 		= false;
	private String serviceName	= "";
	private int pendingCount    =0;
	  public static  int loopIndex=0;			//初始化牌数用的循环变量
	  /**
	   * Left by addCard holding the row it last updated, or 14 when no row matched.
	   */
	  public static  int cardIndex=0;	       //当前牌的行号
	  
	public CardCounterHgView(Context context)
	{
		super(context);
		// Bitmaps must be loaded before setLayout, which reads currentBitmap's size; reset(false)
		// here only calls refresh.
		loadBitmaps(context);
		reset(false);
		setLayout(
				this.offsetY,
				this.gravity, 
				this.margin,
				currentBitmap.getWidth(), 
				currentBitmap.getHeight()
				);
		
	    // Runs after reset, so the constructor always ends with every counter at -1 whatever
	    // earlier instances left in the static array.
	    for (loopIndex = 0; loopIndex < 54; loopIndex++) 
	    {
	    	cardCounts[loopIndex] = -1;
	    }
		
	}
		
	private void loadBitmaps(Context context)
	{
		Resources res = context.getResources();
		Bitmap tmpBitmap = BitmapFactory.decodeResource(res, (R.drawable.vbg_null));

		// The background fixes the scale of the rest: the logo is sized from a quarter of its
		// height and the card sheet from 90 percent of it.
		baseBitmap = scaleBitmap(
				tmpBitmap, 
				(int)(screenHeight*0.55f),
				1);
		// scaleBitmap may hand back the same bitmap, so the decoded one is recycled only when a
		// different one came back.
		if (!tmpBitmap.equals(baseBitmap)) 
		{
			tmpBitmap.recycle();
		}
		
		this.baseWidth = baseBitmap.getWidth();
		// This local margin shadows the layout field margin and only sizes the logo.
		int margin   = baseBitmap.getHeight()/4;
		//右侧记牌器
		tmpBitmap  = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		logoBitmap = scaleBitmap(
				tmpBitmap, 
				margin, 
				1
				);
		if (!tmpBitmap.equals(logoBitmap)) 
		{
			tmpBitmap.recycle();
		}		
		//右侧记牌器
		float tmH = (float) (baseBitmap.getHeight()* 0.9);
		tmpBitmap  = BitmapFactory.decodeResource(res, R.drawable.vcard_gp );
		cardBitmap = scaleBitmap(
				tmpBitmap, 
				(int)tmH, 
				1
				);
		// The sheet is a 4 by 14 grid: a 280 by 700 sheet gives cells 70 wide and 50 tall, the
		// sizes clearCell and eraseRegion use.
		this.cellWidth  = (double)cardBitmap.getWidth()/4;
		this.cellHeight = (double)cardBitmap.getHeight()/14;
		if (!tmpBitmap.equals(cardBitmap)) 
		{
			tmpBitmap.recycle();
		}
		
		//初始值
		currentBitmap = baseBitmap;
		mode = modeOne;
		// serviceName decides which host service class onTouchEvent casts service to.
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
	}
	
	private void recycleBitmap(Bitmap tmpBitmap)
	{
		if (tmpBitmap==null){return;}
		if (tmpBitmap.isRecycled()) {return;}
		tmpBitmap.recycle();
	}
	/**
	 * 绘制图像
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas)
	{
		if (currentBitmap==null) {return;}
		Canvas mCanvas = canvas;
		Paint mPaint   = new Paint();
		mCanvas.drawBitmap(
				currentBitmap, 
				0,
				0,
				mPaint);
	}
	/**
	 * 绘制牌
	 * @param canvas
	 */
	private void drawCardCover(Canvas canvas)
	{
		Canvas mCanvas = canvas;
		Paint mPaint = new Paint();
		// Drawn at one twelfth of the background's width and height, so erased cells let the
		// background show through.
		mCanvas.drawBitmap(
				cardBitmap, 
				(int) (baseBitmap.getWidth()/12),
				(int) (baseBitmap.getHeight()/12),
				mPaint);
	}
	
	public void closeCounter()
	{
		long nowClickTime = System.currentTimeMillis();
		// A tap more than 2000 ms after the last one only shows a toast and stamps lastClickTime;
		// a second tap within 2000 ms opens HomeActivity and stops the host service.
		if (nowClickTime-this.lastClickTime>2000) 
		{
			Toast.makeText(
					service, 
					"再次点击关闭记牌器！",
					Toast.LENGTH_SHORT).show();
			this.lastClickTime = nowClickTime;
		}else 
		{
			Intent intent = new Intent();
			intent.setClass(
					service.getApplicationContext(), 
					HomeActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
			// context rather than an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
			service.stopSelf();
		}
	}

	    /**
	     * 将牌面字符转换为牌值
	     */
	    private int cardValueOf(char token)
	    {
	        // Characters '1' to '9' and 'A' to 'D' map to fixed values; 'E', '0' and any other
	        // character that is not a digit return 0, the last after printing the parse exception.
	        // Example: '3' gives 13, which addCard sends to row 13.
	        int val = 0;
	        
	        switch (token)
	        {
	            case '1':
	            {
	                val = 2;
	                break;
	            }
	            case '2':
	            {
	                val = 1;
	                break;
	            }
	            case '3':
	            {
	                val = 13;
	                break;
	            }
	            case '4':
	            {
	                val = 12;
	                break;
	            }
	            case '5':
	            {
	                val = 11;
	                break;
	            }
	            case '6':
	            {
	                val = 10;
	                break;
	            }
	            case '7':
	            {
	                val = 9;
	                break;
	            }
	            case '8':
	            {
	                val = 8;
	                break;
	            }
	            case '9':
	            {
	                val = 7;
	                break;
	            }
	            case 'A':
	            {
	                val = 6;
	                break;
	            }
	            case 'B':
	            {
	                val = 5;
	                break;
	            }
	            case 'C':
	            {
	                val = 4;
	                break;
	            }
	            case 'D':
	            {
	                val = 3;
	                break;
	            }
	            case 'E':
	            {
	                break;
	            }
	            
	            default:
	            {
	                try
	                {
	                    String sCard = token + "";
	                    val = Integer.parseInt(sCard);
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
	                }
	                break;
	            }
	        }
	        return val;
	    }
	    /**
	     * 记录一张牌并擦除对应位置
	     * @param cardValue
	     *            牌值
	     */
	    public void addCard(int cardValue)
	    {
	        try
	        {
				// Values 54 and 53 erase row 0, columns 0 and 1, without touching any counter, so
				// they hit the same cells as the first two cards counted in row 0.
				if (cardValue==54) {
					this.clearCell(0, 0);
				}else if (cardValue==53) {
					this.clearCell(0, 1);
				}else {
					
					  // 14 and 0, which cardValueOf returns for 'E' and unknown characters, share
					  // row 0 with the 53 and 54 cells.
					  if(cardValue==14 || cardValue==0)
				        {
				            cardIndex=0;
				            cardCounts[cardIndex]++;
				        }
				        else
				        {
				            // Otherwise the row is cardValue mod 13, with remainder 0 mapped to
				            // row 13. Example: 5 goes to row 5, 13 to row 13, 27 to row 1. A
				            // negative value matches nothing and leaves cardIndex at 14.
				            for(cardIndex = 0; cardIndex < 14; cardIndex++)
				            {
				                if(cardValue%13 == cardIndex)
				                {
				                    if(cardIndex==0)
				                    {
				                        cardIndex=13;
				                    }
				                    cardCounts[cardIndex]++;
				                    break;
				                }
				            }
				        }
				        // The incremented count is the column: the first card of a row clears
				        // column 0, the fourth column 3, and a fifth gives column 4, whose offset
				        // equals the sheet width, so eraseRegion erases nothing.
				        this.clearCell(cardIndex, cardCounts[cardIndex]);
				}

	            
	        }
	        catch (Exception e)
	        {
	            Toast.makeText(
	                    getContext()
	                    , "牌值擦除异常"
	                    , Toast.LENGTH_SHORT
	            ).show();
	        }
	    }
	    public void clearCell(int i,int j)
	    {
	    	int s1=0,s2=0;
	    	// Rows outside 0..13 leave both offsets 0, which erases the top-right cell; j is used
	    	// unchecked. Example: clearCell(2, 1) with 70 by 50 cells calls eraseRegion(70, 100).
	    	if (i>=0&&i<14) 
	    	{
	    		s1=(int) (this.cellHeight*i);
	    		s2=(int) (this.cellWidth*j);
			}
	    	this.eraseRegion(s2, s1); 
	    }
	    public void parseCards(String sCards)
	    {
	        // Every character is converted before any is recorded; an empty string records
	        // nothing.
	        char[] chars = sCards.toCharArray();
	        ArrayList<Integer> cardList = new ArrayList<Integer>();
	        for (char c : chars)
	        {
	            int card = cardValueOf(c);
	            cardList.add(card);
	        }
	        for (Integer card : cardList)
	        {
	            addCard(card);
	        }
	    }
	    public void reset(boolean withLogo)
	    {
	        try
	        {
	            // Only withLogo reloads an untouched sheet from the resource, restoring every
	            // erased cell, and resets the shared counters; with false it just redraws.
	            if (withLogo)
	            {
	            	float tmH = (float) (baseBitmap.getHeight()* 0.9);
	        		Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_gp );
	        		cardBitmap = scaleBitmap(
	        				tmpBitmap, 
	        				(int)tmH, 
	        				1
	        				);
	        		loopIndex = 0;
	        		cardIndex = 0;
	        		
    		    	for (loopIndex = 0; loopIndex < 54; loopIndex++) 
    		    	{
    		    		cardCounts[loopIndex] = -1;
    		    	}
	            }
	            refresh();
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	    
	@Override
	public void toggle() 
	{
		// Afterward currentBitmap is null, so drawBackground and onTouchEvent do nothing of their
		// own, and onConfigurationChanged returns early because logoBitmap and baseBitmap are
		// null.
		super.toggle();
		mode = -1;
		currentBitmap = null;
		
		recycleBitmap(logoBitmap);
		logoBitmap = null;
		recycleBitmap(baseBitmap);
		baseBitmap = null;
		recycleBitmap(cachedBitmapA);
		cachedBitmapA = null;
		recycleBitmap(cachedBitmapB);
		cachedBitmapB = null;	
		recycleBitmap(cardBitmap);
		cardBitmap = null;
		if (cardBitmaps!=null) {
			for(int i = 0; i < cardBitmaps.length; i++)
			{
				recycleBitmap(cardBitmaps[i]);		
			}
			cardBitmaps = null;
		}		
	}
	//擦除区域
	public void eraseRegion(int x,int y)
	{
		try {
			// Clears one cell, cellWidth pixels wide leftward from x pixels in from the sheet's
			// right edge and cellHeight rows tall from y. Columns therefore count from the right.
			// Example: width 280, cellWidth 70, x 70 clears pixels 140..209.
			// setPixel needs a mutable bitmap, and any exception is only logged.
			int width = cardBitmap.getWidth();
			
			for(int i=width-x-1;i>=(cardBitmap.getWidth()-x-this.cellWidth);i--)
			{
				for(int j=y;j<y+this.cellHeight;j++)
				{
					if(j>=0 && i<cardBitmap.getHeight() && i>=0 && i<cardBitmap.getWidth())
					{	    		
						  //将该像素设为透明
						cardBitmap.setPixel(i,j, Color.TRANSPARENT);
					}
				}
			}		
			// Redraws so the newly transparent pixels show at once.
			refresh();
		}
		catch (Exception e) {
			Log.e("超出边界", cardBitmap.getHeight()+"，"+cardBitmap.getHeight()/14+"，"+cardBitmap.getWidth()/4);
		}	
	    
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (logoBitmap==null || baseBitmap==null) {return;}
		// Orientations other than portrait and landscape keep the current mode, bitmap and
		// placement but still relayout.
		switch (newConfig.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:// 竖屏
			this.mode = this.modeZero; 
			this.currentBitmap = logoBitmap;
			//定位UI
			this.gravity = Gravity.BOTTOM;
			this.margin = 3;
			this.offsetY = 0;
			break;
		 case Configuration.ORIENTATION_LANDSCAPE:// 横屏
			this.mode = this.modeOne; 
			this.currentBitmap = baseBitmap;
			//定位UI
			this.gravity = Gravity.TOP;
			this.margin = 5;
			this.offsetY = 0;
			break;
		}
		// The window is resized to whichever bitmap is now shown, logo or background, and pushed
		// to the window manager.
		this.setLayout(
				this.offsetY,
				this.gravity, 
				this.margin,
				currentBitmap.getWidth(), 
				currentBitmap.getHeight()
				);
		windowManager.updateViewLayout(this, layoutParams);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		//背景区域
		drawBackground(canvas);
		//牌
		if (this.mode==modeOne) 
		{
			// Only modeOne draws the card sheet over the background.
			drawCardCover(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (currentBitmap==null) {return super.onTouchEvent(event);}
		// Tap zones come from the background's height even in portrait. Example: height 500 gives
		// controlY 200 and touchHeight 300, so y 150 resumes the host's modules, y 350 flips
		// offsetY and y 250 does neither.
		int tmpHeight  = baseBitmap.getHeight();
		int touchHeight = Double.valueOf(tmpHeight*0.6).intValue();
		int controlY   = Double.valueOf(tmpHeight*0.4).intValue();
		//只处理抬起事件
		if (event.getAction() == MotionEvent.ACTION_UP) {} 
		else {return super.onTouchEvent(event);}
		//触发点击处理
		Log.e(
				logTag, 
				"onTouchEventX:" + 
				event.getX() + ",Y:" + 
				event.getY() + ",RawX:" + 
				event.getRawX() + ",RawY:"+ 
				event.getRawY()
				);
		// modeZero returns before relayout; modeOne and modeTwo fall through to the layout update
		// and refresh below.
		switch (this.mode) 
		{
		case modeZero: //如果是竖屏
			closeCounter();//动作处理
			return true;
		case modeOne: //如果时横屏
			if (event.getY()<controlY) 
			{
				Log.e(logTag, "玩家点击了切换到横屏"+controlY+","+tmpHeight+"，"+this.serviceName);
				//旋屏监听
				if (this.serviceName.equals("Child_HggameGpErService")) 
				{
					// The cast matches the host class named by serviceName; any other host gets no
					// resume call.
					Child_HggameGpErService service3 = (Child_HggameGpErService) service;
					service3.resumeModules();
				}else if (this.serviceName.equals("Child_HggameGpErA1Service")){
					Child_HggameGpErA1Service service3 = (Child_HggameGpErA1Service) service;
					service3.resumeModules();
				}
			}
			// Taps below 60 percent of the height alternate offsetY between 0 and screenWidth,
			// which setLayout receives as its first argument.
			if (event.getY()>touchHeight) 
			{
				//左右切换位置
				this.offsetY = this.offsetY==0?this.screenWidth:0;
				Log.e("原始值", this.offsetY+"");
			}
			
			break;
		case modeTwo://旋回横屏
			// modeTwo switches back to the background bitmap and modeOne.
			this.currentBitmap = baseBitmap;
			this.mode = modeOne;
			break;
		default:return super.onTouchEvent(event);
		}
		//重置定位UI
		Log.e("左右切换", ":::"+this.offsetY);
		// Every handled tap in modeOne or modeTwo resizes and repositions the window, then
		// redraws.
		this.setLayout(
				this.offsetY,
				this.gravity, 
				this.margin,
				currentBitmap.getWidth(), 
				currentBitmap.getHeight()
				);
		windowManager.updateViewLayout(this, layoutParams);
		//通知绘制刷新
		refresh();
		return true;
		
	}
}
