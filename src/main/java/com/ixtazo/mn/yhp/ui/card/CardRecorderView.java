/*
 * Shows a floating card-recorder window: a menu strip in landscape with a grid image of cards
 * drawn on it, and a small logo in portrait. Recognised cards arrive as a string through
 * inputCards, which maps each character to a row and hands it to onCardPressed. onCardPressed
 * counts presses per row in the static cardCounts array and erases the next cell of that row by
 * making its pixels transparent in cardsBitmap. reset(true) reloads the untouched grid and clears
 * the counts. In landscape, taps resume the host service's modules or flip the window between
 * sides; in portrait, a tap needs a second one within two seconds to return home.
 */
package com.ixtazo.mn.yhp.ui.card;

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
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjjdService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

/*
* 基于窗口的记牌器
* */
@SuppressWarnings({"unused", "deprecation"})
public class CardRecorderView extends GravityOverlayView {
	public final String logTag = this.getClassName();
	private final int modeFirst = 0;
	private final int modeSecond = 1;
	private final int modeThird = 2;
	protected int viewMode = -1; // current viewMode
	protected int lastMode = modeFirst;
	protected int menuWidth; // 主按钮的宽度
	protected Bitmap logoBitmap = null;
	protected Bitmap menuButtonBitmap = null;
	protected Bitmap currentBitmap = null;// 真实运行的背景bitmap
	protected Bitmap spareBitmap = null;
	protected Bitmap spareBitmap2 = null;
	protected Bitmap spareBitmap3=null;
	protected Bitmap cardsBitmap = null;
	protected Bitmap[] cardBitmaps = null;
	protected boolean enabled = true;
	protected long lastClickTime = 0;
	protected String text1 = "";
	protected String text2 = "";
	protected int xOffset = 0;
	protected int windowX = 0;
	protected int gravity = Gravity.TOP;
	protected int horizontalGravity = Gravity.RIGHT;	
	// cellWidth holds one row's height (grid height / 14) and cellHeight one column's width (grid
	// width / 16); drawCardAt and clearCardArea use them in that sense.
	protected double cellWidth = 0;
	protected double cellHeight = 0;
	// Static, so every instance shares the 216 counts. onCardPressed only ever increments entries
	// 0..13.
	public static int cardTypes = 54 * 4;
	public static int[] cardCounts = new int[cardTypes];
	private boolean hasCards = false;
	private String serviceName = "";//保存使用本机制的Service

	@Override
	protected void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		if (currentBitmap == null) return;
		//横屏时与竖屏默认宽度变量切换
		switch (configuration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				viewMode = modeFirst;
				currentBitmap = logoBitmap;
				gravity = Gravity.BOTTOM;
				horizontalGravity=Gravity.LEFT;
				windowX = 0;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				viewMode = modeSecond;
				currentBitmap = menuButtonBitmap;
				gravity = Gravity.TOP;
				horizontalGravity=Gravity.RIGHT;//将初始值修改为屏幕右测
				windowX = 0;
				break;
		}
		setLayout(windowX, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	public CardRecorderView(Context context) {
		super(context);
		loadBitmaps(context);
		reset(false);
		setLayout(windowX, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		// Every count starts at -1, so the first press of a row raises it to 0 and erases column
		// 0. The static cardIndex is reused as the loop variable.
		for(cardIndex=0;cardIndex<216;cardIndex++){
			cardCounts[cardIndex]=-1;
		}		
	}

	private void loadBitmaps(Context context) {		
		// 此处是读取定制界面的所有的图片
		Resources res = context.getResources();
		// 加载定制按钮
		Bitmap buttonMenuCache = BitmapFactory.decodeResource(res, R.drawable.vbg_null_fourp);
		// The menu strip is 20% of the screen height; the logo and grid sizes are derived from it.
		menuButtonBitmap = scaleBitmap(buttonMenuCache, (int) (screenHeight * 0.2f), 1);
		// Recycled only when scaleBitmap returned a different object.
		if (!buttonMenuCache.equals(menuButtonBitmap)) {
			buttonMenuCache.recycle();
		}
		menuWidth = menuButtonBitmap.getWidth();//记录横屏的宽度
		// 读取logo图片
		int logoEdgeLength = menuButtonBitmap.getHeight() / 4;
		Bitmap tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		this.logoBitmap = scaleBitmap(tmp, logoEdgeLength, 1);
		if (!tmp.equals(logoBitmap)) {
			tmp.recycle();
		}		
		// 读取牌的图片
		float scaleRate = (float) (menuButtonBitmap.getHeight() * 0.9);	
		//横向分为16份，竖向分为14份
		Bitmap buttonCards=BitmapFactory.decodeResource(res, R.drawable.vcard_fourp);
		cardsBitmap=scaleBitmap(buttonCards, (int)scaleRate, 1);	
		// Example: a 320x252 grid gives columns 20 px wide (stored in cellHeight) and rows 18 px
		// high (stored in cellWidth).
		cellHeight=(double)cardsBitmap.getWidth()/16;
		cellWidth=(double)cardsBitmap.getHeight()/14;		
		if(!buttonCards.equals(cardsBitmap)){
			buttonCards.recycle();
		}
		
		// 设置当前显示图片
		currentBitmap = menuButtonBitmap;
		// The view always starts in landscape mode with the menu strip, whatever the real
		// orientation is.
		viewMode = modeSecond;
		serviceName=ServiceStopper2.getContextSimpleName(context);
	}

	private void recycleBitmap(Bitmap bmp) {
		if (bmp == null) { return; }
		if (bmp.isRecycled()) { return; }
		bmp.recycle();
	}

	// 绘制当前背景
	private void drawCurrentBitmap(Canvas canvas) {
		if (currentBitmap == null) { return; }
		Paint p = new Paint();	
		canvas.drawBitmap(currentBitmap, 0, 0, p);
	}

	private void drawCardsOverlay(Canvas canvas) {		
		Paint p = new Paint();
		Bitmap overlay = this.cardsBitmap;
		//相对按钮左上角偏移绘制
		canvas.drawBitmap(overlay, menuButtonBitmap.getWidth() / 30, menuButtonBitmap.getHeight() / 12, p);
	}

	public void exitToHome() {
		// 2秒内连点两下才关闭
		long currentTime = System.currentTimeMillis();
		// The first tap, or any tap more than 2000 ms after the last recorded one, only shows the
		// toast. Unlike the overlay variant, a confirmed tap stops only the host service.
		if (currentTime - lastClickTime > 2000L) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = currentTime;
			return;
		}
		// 启动Home界面
		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		// 结束本界面显示的宿主Service
		service.stopSelf();
	}
	
	public void onCardPressed(int i){
		try {
			// 53 and 54 erase fixed cells in row 0 (columns 1 and 0) and leave the counts
			// untouched.
			if(i==54){
				drawCardAt(0, 0);//小王
			}else if(i==53){
				drawCardAt(0, 1);//大王
			}else{
			//non king
			if(i==14||i==0){
				cardValue=0;//对2的额外判断
				cardCounts[cardValue]++;
			}else{
			// The loop finds i % 13 among 0..12 and moves a remainder of 0 to row 13. So i=13 or
			// 26 gives row 13, and i=2 gives row 2. The static cardValue carries the row to the
			// draw call.
			for(cardValue=0;cardValue<14;cardValue++){
				if(i%13!=cardValue){continue;}
				if(cardValue==0){cardValue=13;}
				cardCounts[cardValue]++;
				break;}
			}
			// The row's count after the increment is the column to erase, so successive presses
			// erase columns 0, 1, 2 and so on, counted from the right.
			drawCardAt(cardValue, cardCounts[cardValue]);
			}
		} catch (Exception e) {
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static int cardIndex=0;
	public static int cardValue=0;
	public void drawCardAt(int cardValue,int cardIndex){
		//每格高为height/14,宽为width/16
		int _x_pos=0;
		int _y_pos=0;
		// With 18 px rows and 20 px columns, row 3 and column 2 give y=54 and x=40.
		double _tempY=cellWidth*cardValue;
		double _tempX=cellHeight*cardIndex;
		// Rows outside 0..13 erase the cell at (0,0) instead.
		if(cardValue>=0&&cardValue<14){
			_x_pos=(int)_tempX;
			_y_pos=(int)_tempY;
		}else{
			_x_pos=0;_y_pos=0;//无效值
			}
		clearCardArea(_x_pos, _y_pos);
	}
	/** 识别牌值字符串,并逐个擦除对应的牌*/
	public void inputCards(String cardsValue){
			// Every character is parsed before any cell is erased.
			char[] cards=cardsValue.toCharArray();
			ArrayList<Integer> list=new ArrayList<Integer>();
			for(char c:cards){
				list.add(parseCardValue(c));
			}
			for(Integer c:list){
				onCardPressed(c);
			}
			
	}
	
	// Maps '1' to 2, '2' to 1, and '3'..'9' then 'A'..'D' to 13 down to 3. 'E' and '0' give 0, and
	// any other character fails parseInt, is printed, and also gives 0. Results stay within 0..13,
	// so this path never reaches the 53 and 54 branches of onCardPressed.
	private int parseCardValue(char c) {
		int k=0;
		switch (c) {
		case '1':
			k=2;		
			break;
		case '2':
			k=1;
			break;
		case '3':
			k=13;			
			break;
		case '4':
			k=12;
			break;
		case '5':
			k=11;
			break;
		case '6':
			k=10;
			break;
		case '7':
			k=9;
			break;
		case '8':
			k=8;
			break;
		case '9':
			k=7;
			break;
		case 'A':
			k=6;
			break;
		case 'B':
			k=5;
			break;
		case 'C':
			k=4;
			break;
		case 'D':
			k=3;
			break;
		case 'E':
			break;
		default:
			try {
				k=Integer.parseInt(c+"");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return k;
	}
	public void reset(boolean flag) {
		// true reloads a fresh grid, undoing every erased cell, and sets all 216 counts back to
		// -1; false only redraws.
		if(flag){
		float scaleRate = (float) (menuButtonBitmap.getHeight() * 0.9);
		Bitmap buttonCards=BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard_fourp);
		cardsBitmap=scaleBitmap(buttonCards, (int)scaleRate, 1);
		cardIndex=0;
		cardValue=0;
		for(cardIndex=0;cardIndex<216;cardIndex++){
			cardCounts[cardIndex]=-1;
		}
		}
		// 执行重绘
		refresh();
	}

	@Override
	public void toggle() {
		super.toggle();
		viewMode = -1;
		// currentBitmap is cleared before anything is recycled, so the touch and configuration
		// handlers stop using the released bitmaps.
		currentBitmap = null;
		recycleBitmap(logoBitmap);
		logoBitmap = null;
		recycleBitmap(menuButtonBitmap);
		menuButtonBitmap = null;
		recycleBitmap(spareBitmap);
		spareBitmap = null;
		recycleBitmap(spareBitmap2);
		spareBitmap2 = null;
		recycleBitmap(cardsBitmap);
		cardsBitmap = null;
		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; i++) {
				recycleBitmap(cardBitmaps[i]);
			}
			cardBitmaps = null;
		}
	}
	
	// 从右侧起将指定格子的像素清为透明
	public void clearCardArea(int X, int Y) {
		// X is an offset from the grid's right edge and Y from its top; one cell spans cellHeight
		// columns and cellWidth rows.
		try {			
			// Columns count from the right edge: with width 320, X 40 and a 20 px cell, i runs
			// from 279 down to 260.
			for (int i = cardsBitmap.getWidth() - X - 1; i >= cardsBitmap.getWidth() - X - cellHeight; i--) {
				for (int j = Y; j < Y + cellWidth; j++) { 
					// Pixels outside the bitmap are skipped, so a cell reaching past an edge is
					// clipped instead of failing.
					if (j >= 0 && j < cardsBitmap.getHeight() && i >= 0 && i < cardsBitmap.getWidth()) {
						cardsBitmap.setPixel(i, j, Color.TRANSPARENT);
					}
				}
			}
			// Only a completed erase triggers a redraw.
			refresh();
		} catch (Exception ex) {
			Log.e("超出边界", cardsBitmap.getHeight() + "，" + cardsBitmap.getHeight() / 14 + "，"
					+ cardsBitmap.getWidth() / 8);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制当前背景
		drawCurrentBitmap(canvas);
		// 绘制定制的覆盖区域
		if (viewMode == modeSecond) {
			drawCardsOverlay(canvas);
		}
	}

	/** 该事件不是由onDraw或onKeyDown上发出的,需要刷新整个布局 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null) { return super.onTouchEvent(event); }
		int buttonHeight = menuButtonBitmap.getHeight();
		// Taps above 60% of the menu height resume modules, and taps below it flip the window's
		// side. With a height of 200 the split is at y=120, and a tap exactly on it does neither.
		int splitY = (int) (buttonHeight * 0.6);
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Log.e(
						logTag,
						"onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:"
								+ event.getRawY() + ",MenuButtonWidth=" + splitY);
				switch (viewMode) {
					case modeFirst:
						// 退出整个Home
						exitToHome();					
						return true;								
					case modeSecond:{
						if(event.getY()<splitY){
							// The simple-name check below guards the cast to the host service
							// type.
							Log.e(logTag,"玩家点击了切换到横屏"+splitY+","+buttonHeight+"，"+serviceName);	
							//切换到横屏模式
							if(serviceName.equals("Child_Dlgj_gjjdService")){
								((Child_Dlgj_gjjdService)service).resumeModules();
							}
						}
						if (event.getY() > splitY) {
							// windowX only records which side is active: setLayout below is given
							// 0, so horizontalGravity alone moves the window between right and
							// left.
							if (windowX == 0) {
								windowX = screenWidth;// 此处可以使得工具栏显示
								horizontalGravity = Gravity.LEFT;
							} else {
								this.windowX = 0;
								horizontalGravity = Gravity.RIGHT;
							}
							Log.e("原始值", windowX + "");
						}
					}						
					break;
					case modeThird:// 切换到modeSecond
						// The relayout below then sizes the window to the menu strip.
						viewMode = modeSecond;
						currentBitmap = menuButtonBitmap;												 			
						break;
					default:
						return super.onTouchEvent(event);
		}
		Log.e("左右切换",":::"+windowX);
		// 重新刷新
		setLayout(0, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh(); return true;
	}	
	// Events other than ACTION_UP reach this default handling.
	return super.onTouchEvent(event);								
}
}
