/*
 * Shows a floating overlay. In landscape it draws a background strip with a remaining-count digit
 * for each of 13 card slots plus a restart button; in portrait it shows only a logo. setCardType
 * fills the slot counts, removeCard decrements the slot a card value maps to, and onDraw draws
 * each positive count with one of six square digit images cut from a strip bitmap. Landscape taps
 * pause the host service's modules or reset its game, with the host class picked from serviceName;
 * a portrait tap starts the two-tap close. toggle releases every bitmap, after which drawing and
 * touch handling do nothing of their own.
 */
package com.ixtazo.mn.yhp.ui.cardcounter.ddz;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JJ_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/**
 * @Describe 扑克记牌器
 */
public class CardCounterDdzView extends ToggleOverlay {

	public final String logTag = getClassName();

	// ----------------------------------必须条件-----------------------------------
	private final int modeZero = 0, modeOne = 1, modeTwo = 2;

	// ----------------------------------可选条件-----------------------------------
	protected int mode            = -1,
			      cellWidth       =  0;
	/**
	 * Remaining count per slot; drawCards uses count n as index n-1 into the six digit images, so
	 * counts above 6 have no image.
	 */
	protected int[] cardCounts    = null;
	protected Bitmap portraitBitmap  = null,
					 landscapeBitmap = null,
					 currentBitmap   = null,
					 startBitmap     = null,
					 stopBitmap      = null,
					 restartBitmap   = null;

	protected Bitmap[] cardBitmaps = null;
	/**
	 * Height of the landscape strip; the logo and the three buttons are scaled to it.
	 */
	protected int cellHeight;
	// 狂点事件处理用
	protected boolean enabled = true;
	protected long lastClickTime = 0;
	
	protected String leftCards  = "",
					 rightCards = "";
	
	// 宿主服务类名，用于分发点击事件
	private String serviceName = "";
	public CardCounterDdzView(Context context) {
		super(context);
		// loadBitmaps must run first, since setCardType refreshes and initLayoutParams reads
		// currentBitmap's size.
		loadBitmaps(context);
		setCardType(0);
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	private void loadBitmaps(Context context) {
		Resources res = context.getResources();
		//非旋转模式
		Bitmap tmpBitmap = BitmapFactory.decodeResource(res, (R.drawable.vhorbg_gdys));
		// The landscape strip's height becomes cellHeight and sizes the logo and buttons.
		landscapeBitmap = scaleBitmap(tmpBitmap, (int) (screenHeight*0.128f), 1);
		if (!tmpBitmap.equals(landscapeBitmap)) {
			tmpBitmap.recycle();
		}
		cellHeight = landscapeBitmap.getHeight();
		//旋转模式
		tmpBitmap  = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(tmpBitmap, cellHeight, 1);
		if (!tmpBitmap.equals(portraitBitmap)) {
			tmpBitmap.recycle();
		}
		//卡牌部分
		tmpBitmap = BitmapFactory.decodeResource(res, (R.drawable.num_one));
		Bitmap stripBitmap = scaleBitmap(tmpBitmap, (int) (landscapeBitmap.getHeight()*0.486f), 1);
		if (!tmpBitmap.equals(stripBitmap)) {
			tmpBitmap.recycle();
		}
		// The strip holds six digit images side by side; cellWidth is the smaller of a sixth of
		// its width and its height so each square crop fits. Example: 300 by 40 gives 50 versus
		// 40, so cellWidth is 40.
		int ch = stripBitmap.getWidth()/6;
		int rw = stripBitmap.getHeight();
		this.cellWidth = ch>rw?rw:ch;
		splitCardBitmaps(stripBitmap);
		// splitCardBitmaps already recycles the strip, so this check avoids a second recycle.
		if (!stripBitmap.isRecycled()) {
			stripBitmap.recycle();
		}
		//控制按钮
		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
		startBitmap = scaleBitmap(tmpBitmap , cellHeight, 1);
		if (!tmpBitmap.equals(startBitmap)) {
			tmpBitmap.recycle();
		}
		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.play_stop_20170118);
		stopBitmap = scaleBitmap(tmpBitmap , cellHeight, 1);
		if (!tmpBitmap.equals(stopBitmap)) {
			tmpBitmap.recycle();
		}
		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(tmpBitmap , cellHeight, 1);
		if (!tmpBitmap.equals(restartBitmap)) {
			tmpBitmap.recycle();
		}
		//初始值
		this.currentBitmap = this.portraitBitmap;
		// The view starts in portrait form, showing the logo.
		this.mode = modeZero;
		//宿主服务类名
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
	}
	
	/**
	 * 绘制图像
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		if (this.currentBitmap==null) {return;}
		Canvas mCanvas = canvas;
		Paint mPaint = new Paint();
		mCanvas.drawBitmap(
				this.currentBitmap, 
				0,
				0, 
				mPaint);
	}
	
	private void recycleBitmap(Bitmap tmpBitmap)
	{
		if (tmpBitmap==null) {return;}
		if (tmpBitmap.isRecycled()) {return;}
		tmpBitmap.recycle();
	}
	/**
	 * 绘制剩余牌数
	 * @param canvas
	 */
	private void drawCards(Canvas canvas) {
		if (this.cardBitmaps==null) {return;}
		if (this.currentBitmap==null) {return;}
		
		Canvas mCanvas = canvas;
		Paint mPaint = new Paint();
		// Slots start 2.6 cells from the left and one cell down, one cell apart. Example:
		// cellWidth 40 puts slot 0 at x 104 and slot 3 at x 224, y 40.
		int x = Double.valueOf(this.cellWidth*2.6).intValue();
		int y = this.cellWidth;
		if (this.cardCounts==null) {return;}
		for (int i = 0; i < cardCounts.length; i++) {
			// Zero or negative counts draw nothing.
			if (this.cardCounts[i]>0) {
				mCanvas.drawBitmap(
						this.cardBitmaps[this.cardCounts[i]-1], 
						x+this.cellWidth*i,
						y, 
						mPaint);
			}
		}
	}
	
	private void drawRestartButton(Canvas canvas) {
		Bitmap bitmap		= this.restartBitmap;
		Paint paint       	= new Paint();
		// Drawn at about 9 percent of the strip width, inside the 6 to 14 percent tap zone
		// onTouchEvent treats as reset.
		canvas.drawBitmap(
				bitmap, 
				this.landscapeBitmap.getWidth()/11,
				0, 
				paint);
	}
	
	public void closeCounter() {
		// 防狂点处理
		long nowClickTime = System.currentTimeMillis();
		// A tap more than 2000 ms after the last one only warns and stamps the time; a second
		// within 2000 ms opens HomeActivity in a new task, stops the host service and asks
		// ServiceStopper2 to stop all services.
		if (nowClickTime-this.lastClickTime>2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			this.lastClickTime = nowClickTime;
		}else {
			Intent intent = new Intent();
			intent.setClass(
					service.getApplicationContext(), 
					HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
			service.stopSelf();
			ServiceStopper2.stopAllServices(getContext());
		}
	}
	
	/**
	 * 设置牌类游戏类型
	 * @param type
	 */
	public void setCardType(int type) {
		Log.e("牌类游戏", "类型:"+type);
		// Each call replaces the array: slot 0 gets 6 and the other twelve get 4.
		this.cardCounts = new int[13];
		//初始化每种牌的张数
		for (int i = 0; i < 13; i++) {
			if (i==0)
			{
				this.cardCounts[i] = 6;
			}else {
				this.cardCounts[i] = 4;
			}
		}
		//设置闪电/赖子模式
		if (type==1) {
			// Type 1 rewrites every slot: slot 0 becomes 2, slots 11 and 12 (values 5 and 4 in
			// removeCard's mapping) become 0, the rest 4. Other types keep the defaults.
			Log.e("牌类游戏", "类型: 闪电/赖子斗地主");
			for (int i = 0; i < 13; i++) {
				if (i==0)
				{
					this.cardCounts[i] = 2;
				}else if(i==11)
				{
					this.cardCounts[i] = 0;
				}else if(i==12)  
				{
					this.cardCounts[i] = 0;
				}else if(i==13) 
				{
					this.cardCounts[i] = 0;
				}else {
					this.cardCounts[i] = 4;
				}
			}
		}
		// Empty data replaces both strings, so these calls clear them.
		addCards("", "left");
		addCards("", "right");
		refresh();
	}
	
	/**
	 * 分割卡牌
	 * @param tmpBitmap
	 */
	protected void splitCardBitmaps(Bitmap tmpBitmap) {
		// Crops six cellWidth squares from the top of the strip, left to right, then recycles the
		// strip, so callers must not draw it afterward.
		this.cardBitmaps = new Bitmap[6];
		for (int i = 0; i < this.cardBitmaps.length; i++) {
			this.cardBitmaps[i] = Bitmap.createBitmap(
					tmpBitmap, 
					this.cellWidth*i, //x
					0, 				  //y
					this.cellWidth, 
					this.cellWidth);
		}
		tmpBitmap.recycle();
	}
	
	public void addCards(String data, String align) 
	{
		// data is joined with '|' only when neither it nor the stored side is the literal "" by
		// reference; otherwise data replaces the side. An align other than "left" or "right"
		// changes nothing but still refreshes.
		if (align.equals("left")) {
			if (data!=""&&this.leftCards!="") {
				this.leftCards = this.leftCards+"|"+data;
			}else {
				this.leftCards = data;
			}
		}
		if (align.equals("right")) {
			if (data!=""&&this.rightCards!="") {
				this.rightCards = this.rightCards+"|"+data;
			}else {
				this.rightCards = data;
			}
		}
		this.refresh();
	}


	/**
	 * 释放资源
	 */
	@Override
	public void toggle() {
		super.toggle();
		// With currentBitmap null, onDraw draws nothing and onTouchEvent defers to the superclass.
		this.mode = -1;
		this.currentBitmap = null;

		recycleBitmap(this.portraitBitmap);
		this.portraitBitmap = null;
		recycleBitmap(this.landscapeBitmap);
		this.landscapeBitmap = null;
		recycleBitmap(this.startBitmap);
		this.startBitmap = null;
		recycleBitmap(this.stopBitmap);
		this.stopBitmap = null;
		recycleBitmap(this.restartBitmap);
		this.restartBitmap = null;
		
		if (this.cardBitmaps!=null) {
			for(int i = 0; i < this.cardBitmaps.length; i++)
			{
				recycleBitmap(this.cardBitmaps[i]);		
			}
			this.cardBitmaps = null;
		}
	}
	
	public void removeCard(int value) {
		//1A2345678910JQK
		if (value>=1 && value<=14 && value!=3) {
			// Maps a card value to its slot: 14→0, 1→2, 2→1, and 4..13 to 16-value (4→12, 13→3).
			// Values outside 1..14, and 3, which has no slot, are only logged.
			int index11 = 0;
			if (value==14)
			{
				index11 = 0;
			}else {
				switch (value) {
				case 1:index11=3-value;break;
				case 2:index11=3-value;break;
				default:index11=16-value;break;
				}
			}
			// Counts are not floored at zero; drawCards skips any slot at or below zero.
			this.cardCounts[index11]--;
			refresh();
		}else {
			Log.e(logTag, "illegal value:"+value);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try 
		{
			super.onConfigurationChanged(newConfig);
			// Orientations other than portrait and landscape keep mode and bitmap but still
			// relayout.
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT://竖屏
				this.mode = this.modeZero; 
				this.currentBitmap = portraitBitmap;
				 break;
			 case Configuration.ORIENTATION_LANDSCAPE://横屏
				this.mode = this.modeOne; 
				this.currentBitmap = landscapeBitmap;
				break ; 
			 }
			//重置定位UI
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			windowManager.updateViewLayout(this, this.layoutParams);
		} catch (Exception e) {
			// Exceptions, such as a null currentBitmap once toggle has run, are printed and leave
			// the layout as it was.
			System.out.println("view err:" + e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//背景区域
		drawBackground(canvas);
		//卡牌区域
		if (this.mode==modeOne && this.currentBitmap!=null) {
			// Digits and the restart button appear only in landscape mode.
			drawCards(canvas);
			//重置按钮
			drawRestartButton(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap==null) {
			return super.onTouchEvent(event);
		}
		int tmpWidth = this.landscapeBitmap.getWidth();
		int tmpHeight = this.landscapeBitmap.getHeight();
		
		// Zones come from the landscape strip's width. Example: width 1000 makes x between 60 and
		// 140 the reset zone and x past 800 the pause zone.
		int touchWidth1 = Double.valueOf(tmpWidth*0.06).intValue();
		int touchWidth2 = Double.valueOf(tmpWidth*0.14).intValue();
		int controlX = Double.valueOf(tmpWidth*0.8).intValue();
		//只处理抬起事件
		if (event.getAction() == MotionEvent.ACTION_UP) {} else {
			return super.onTouchEvent(event);
		}
		//触发点击处理
		Log.e(
				logTag, 
				"onTouchEventX:" +
				event.getX() + ",Y:" + 
				event.getY() + ",RawX:" + 
				event.getRawX() + ",RawY:"+ 
				event.getRawY()
				);
		// modeZero returns without relayout; the other handled modes fall through to the resize
		// and refresh below.
		switch (this.mode) {
		case modeZero: //如果是竖屏
			closeCounter();//动作处理
			return true;
		case modeOne: //如果时横屏
			//旋屏监听
			if (event.getX()>controlX) {
				// Each host class is cast only when serviceName matches it; an unlisted host gets
				// no call.
				Log.e(logTag, "玩家点击了切换到竖屏"+controlX+","+tmpWidth+"，"+this.serviceName);
				if (this.serviceName.equals("Child_Wlddz_GdyService")) {
					Child_Wlddz_GdyService service3 = (Child_Wlddz_GdyService) service;
					service3.pauseModules();
				}else if (this.serviceName.equals("Child_Bfgdywx_GdyService")){
					Child_Bfgdywx_GdyService service3 = (Child_Bfgdywx_GdyService) service;
					service3.pauseModules();
				}else if (this.serviceName.equals("Child_GdyService")){
					Child_GdyService service3 = (Child_GdyService) service;
					service3.pauseModules();
				}else if (this.serviceName.equals("Child_JJ_GdyService")){
					Child_JJ_GdyService service3 = (Child_JJ_GdyService) service;
					service3.pauseModules();
				}
			}
			//重置按钮点击范围
			if (event.getX()>touchWidth1&&event.getX()<touchWidth2) {
				// ClickThrottle.canReset gates the reset; the Wlddz and Bfgdywx hosts get
				// resetAll, the Gdy and JJ hosts resetGame.
				if (ClickThrottle.canReset()) {
					if (this.serviceName.equals("Child_Wlddz_GdyService")) {
						Child_Wlddz_GdyService service3 = (Child_Wlddz_GdyService) service;
						service3.resetAll();
					}else if (this.serviceName.equals("Child_Bfgdywx_GdyService")){
						Child_Bfgdywx_GdyService service3 = (Child_Bfgdywx_GdyService) service;
						service3.resetAll();
					}else if (this.serviceName.equals("Child_GdyService")){
						Child_GdyService service3 = (Child_GdyService) service;
						service3.resetGame();
					}else if (this.serviceName.equals("Child_JJ_GdyService")){
						Child_JJ_GdyService service3 = (Child_JJ_GdyService) service;
						service3.resetGame();
					}
					Log.e(logTag,  "玩家点击了重置");
				} else {
					Log.e(logTag,  "玩家点击过于频繁，无法重置");
				}
			}
			break;
		case modeTwo://旋回横屏
			// modeTwo switches back to the landscape strip and modeOne.
			this.currentBitmap = landscapeBitmap;
			this.mode = modeOne;
			break;
		default:return super.onTouchEvent(event);
		}
		//重置定位UI
		initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		// The window takes the size of the bitmap now shown.
		windowManager.updateViewLayout(this, this.layoutParams);
		//通知绘制刷新
		refresh();
		return true;
	}
}
