/*
 * Floating card-counter overlay that shows a small logo in portrait and, in landscape, a strip of
 * card-count icons with a restart button. loadBitmaps sizes the artwork from the screen height and
 * cuts a 16-cell strip into cardFaces. startGame fills cardCounts with per-column totals,
 * removeCard lowers one column per card value, and onDraw turns each positive count into the
 * matching face. When a finger lifts, the view either exits to the home screen after a second tap,
 * pauses the owning service, or asks it to restart, with serviceName choosing which service class
 * to call. toggle frees the bitmaps and leaves the view drawing nothing.
 */
package com.ixtazo.mn.yhp.cardview;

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
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_whbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_whService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

//游戏类

public class CardSdView extends ToggleOverlay {

	public final String logTag = getClassName();

	/**
	 * Display modes kept in orientation; -1 means no bitmaps are available, as set in the
	 * constructor before loading and again by toggle.
	 */
	private final int MODE_PORTRAIT = 0;
	private final int MODE_LANDSCAPE = 1;
	private final int MODE_FLIP = 2;

	protected int orientation;
	protected int cellSize;
	protected int frameHeight;

	protected Bitmap logoBitmap;
	protected Bitmap backgroundBitmap;
	protected Bitmap resetBitmap;
	protected Bitmap currentBitmap;
	protected Bitmap spareBitmap;
	protected Bitmap shadowBitmap;
	protected Bitmap[] cardFaces;
	protected boolean enabled;

	protected long lastBackTime;

	protected String leftText;
	protected String rightText;
	/**
	 * One count per column across 11 columns; a count n draws cardFaces[n-1], and a count of zero
	 * or below hides the column.
	 */
	protected int[] cardCounts;

	/**
	 * Simple class name of the context, compared with two service class names in onTouchEvent to
	 * decide which service type to cast to.
	 */
	private String serviceName;
	
	public CardSdView(Context context) {
		super(context);

		this.orientation = (-1);
		this.cellSize = 0;
		this.logoBitmap = null;
		this.resetBitmap = null;
		this.backgroundBitmap = null;
		this.currentBitmap = null;
		this.spareBitmap = null;
		this.shadowBitmap = null;
		this.cardFaces = null;
		this.enabled = true;
		this.lastBackTime = 0;
		this.leftText = "";
		this.rightText = "";
		this.serviceName = "";

		// loadBitmaps must run before the layout below, because it sets currentBitmap, whose size
		// the window takes.
		loadBitmaps(context); // 加载图片

		this.startGame(0);
		
		initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
    	show();
	}

	private void loadBitmaps(Context c) {

		Resources res = c.getResources();

		Bitmap src = BitmapFactory.decodeResource(res, R.drawable.vhorbgsd);
		// The background is sized from 11.6% of the screen height, and its resulting height
		// becomes frameHeight, which also sizes the logo and the restart button.
		this.backgroundBitmap = scaleBitmap(src, (int) (this.screenHeight * 0.116f), 1);
		// The source is recycled only when it is not the bitmap scaleBitmap returned, so the
		// bitmap kept in the field stays usable.
		if (!src.equals(this.backgroundBitmap))
			src.recycle();
		
		frameHeight = this.backgroundBitmap.getHeight();

		src = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		this.logoBitmap = scaleBitmap(src, this.frameHeight, 1);
		if (!src.equals(this.logoBitmap))
			src.recycle();

		src = BitmapFactory.decodeResource(res, R.drawable.num_four);
		Bitmap bb = scaleBitmap(src, (int) (this.backgroundBitmap.getHeight() * 0.484f), 1);
		if (!src.equals(bb))
			src.recycle();
		
		// Cells are square: width/16, capped at the strip height, so a 480×27 strip gives 27-pixel
		// cells rather than 30.
		this.cellSize = bb.getWidth() / 16;
		int h = bb.getHeight();
		if (this.cellSize > h)
			this.cellSize = h;
		
        splitCardFaces(bb);
        // splitCardFaces already recycles the strip, so this check avoids recycling it a second
        // time.
        if (!bb.isRecycled())
        	bb.recycle();
		
		src = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		this.resetBitmap = scaleBitmap(src, this.frameHeight, 1);
		if (!src.equals(this.resetBitmap))
			src.recycle();
		this.currentBitmap = this.logoBitmap;
		// The view starts in portrait mode, showing the logo.
		this.orientation = MODE_PORTRAIT;
		
		this.serviceName = ServiceStopper2.getContextSimpleName(c);
	}

	@Override
	public void toggle() {

		super.toggle();

		// Clearing orientation and currentBitmap keeps onDraw and onTouchEvent from using the
		// bitmaps recycled below.
		this.orientation = (-1);

		this.currentBitmap = null;
		recycleBitmap(this.logoBitmap);
		this.logoBitmap = null;
		recycleBitmap(this.backgroundBitmap);
		this.backgroundBitmap = null;
		recycleBitmap(this.spareBitmap);
		this.spareBitmap = null;
		recycleBitmap(this.shadowBitmap);
		this.shadowBitmap = null;
		recycleBitmap(this.resetBitmap);// 再来一局
		this.resetBitmap = null;
		if (this.cardFaces != null) {
			for (int i = 0; i < this.cardFaces.length; i++) {
				recycleBitmap(this.cardFaces[i]);
			}
			this.cardFaces = null;
		}
	}

	private void drawBackground(Canvas vg) {

		if (this.currentBitmap == null)
			return;

		vg.drawBitmap(this.currentBitmap, 0, 0, new Paint());
	}

	private void drawCards(Canvas vg) {

		if (this.cardFaces == null)
			return;
		if (this.currentBitmap == null)
			return;

		Paint p = new Paint();
		int left = 0;
		int top = 0;

		// Columns start 2.7 cells from the left and one cell down; with cellSize 20, column i is
		// drawn at x = 54 + 20i, y = 20.
		int posX = (int) (this.cellSize * 2.7);
		int posY = this.cellSize;

		if (this.cardCounts == null)
			return;

		for (int i = 0; i < this.cardCounts.length; i++) {
			if (this.cardCounts[i] > 0) {
				left = posX + i * this.cellSize;
				top = posY;
				vg.drawBitmap(this.cardFaces[this.cardCounts[i] - 1], left, top, p);
			}
		}
	}

	private void drawResetButton(Canvas vg) { //再来一局按钮

		// The button sits at a ninth of the background width (integer division), along the top
		// edge.
		vg.drawBitmap(this.resetBitmap, (int) (this.backgroundBitmap.getWidth() / 9), 0, new Paint());
	}

	private void recycleBitmap(Bitmap b) {
		
		if (b == null) {
			return;
		}
		if (b.isRecycled())
			return;
		b.recycle();
	}

	public void exitToHome() {
		
		long now = System.currentTimeMillis();
		// A first tap, or one more than 2000 ms after the last, only shows a toast and records the
		// time; a second tap inside that window leaves.
		if (now - this.lastBackTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			this.lastBackTime = now;
			return;
		}
		Context c = service.getApplicationContext();
		Intent intent = new Intent();
		intent.setClass(c, HomeActivity.class);
		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		// After the home screen is launched, the owning service stops itself and ServiceStopper2
		// is asked to stop all services.
		service.stopSelf();
		ServiceStopper2.stopAllServices(this.getContext());
	}

	protected void splitCardFaces(Bitmap source) {//分割图片
		
		this.cardFaces = new Bitmap[16];
		for (int i = 0; i < this.cardFaces.length; i++) {
			// Cell i is the square at x = cellSize*i on the top row; loadBitmaps sizes cellSize so
			// that all 16 cells fit inside the strip.
			this.cardFaces[i] = Bitmap.createBitmap(source, this.cellSize * i, 0, this.cellSize, this.cellSize);
		}
		source.recycle();
	}

	/**
	 * 初始化各列显示的牌数
	 */
	public void startGame(int dealerPos) {
		
		// dealerPos is only logged; every call fills the same counts.
		Log.e("牌类游戏", "类型:" + dealerPos);
		this.cardCounts = new int[11];
		// Column 0 starts at 8, column 10 at 14, and columns 1 to 9 at 16.
		for (int i = 0; i < 11; i++) {
			if (i == 0) {
				this.cardCounts[i] = 8;
			} else if(i == 10){
				this.cardCounts[i] = 14;
			} else {
				this.cardCounts[i] = 16;
			}
		}
		// The empty strings reset both texts instead of appending to them.
		this.appendText("", "left");
		this.appendText("", "right");
		this.refresh();
	}

	public void appendText(String text, String type) {
		// type must not be null, since equals is called on it.
		boolean isDealer = type.equals("left");
		if (isDealer) {
			if ((text != "") && (this.leftText != "")) {
				this.leftText = this.leftText + "|" + text;
			} else {
				this.leftText = text;
			}
		}
		
		boolean isRight = type.equals("right");
		if (isRight) {
			if ((text != "") && (this.rightText != ""))
				this.rightText = this.rightText + "|" + text;
			else {
				this.rightText = text;
			}
		}
		// A type other than "left" or "right" changes neither text but still triggers a refresh.
		this.refresh();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		try {
			super.onConfigurationChanged(newConfig);
			// Orientations other than portrait and landscape keep the current mode and bitmap.
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT: {
				
				this.orientation = MODE_PORTRAIT;
				this.currentBitmap = this.logoBitmap;
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE: {
				
				this.orientation = MODE_LANDSCAPE;
				this.currentBitmap = this.backgroundBitmap;
				break;
			}
			}
			// The window is resized to the bitmap now shown; after toggle currentBitmap is null,
			// and the resulting exception is caught and printed below.
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
	    	this.windowManager.updateViewLayout(this, this.layoutParams);
		} catch (Exception ex) {
			System.out.println("sdview err:" + ex);
		}
	}

	public void removeCard(int value) { //点掉牌
		
		String logTag = "illegal value:" + value;

		// Values 1, 2 and 6 to 14 are accepted; 3, 4, 5 and anything outside 1 to 14 are logged
		// and ignored.
		if (value < 1 || value > 14 || value == 3 || value == 4 || value == 5) {
			Log.e(this.logTag, logTag);
			return;
		}

		int i = 0;
		// Value 14 maps to column 0, 2 to column 1 and 1 to column 2, while 6 to 13 map to columns
		// 10 down to 3 through 16 - value; for example, 9 lands in column 7.
		switch (value) {
		case 14: {

			i = 0;
			break;
		}
		case 1:
		case 2: {
			i = 3 - value;
			break;
		}
		default: {
			i = 16 - value;
		}
		}
		// No lower bound is applied; once a count reaches zero or less, drawCards skips that
		// column.
		this.cardCounts[i] -= 1;

		this.refresh();
	}

	@Override
	protected void onDraw(Canvas vg) {
		super.onDraw(vg);

		drawBackground(vg);

		// Cards and the restart button are drawn only in landscape.
		if (this.orientation == MODE_LANDSCAPE && this.currentBitmap != null) {
			drawCards(vg);//没有牌时不要画
			drawResetButton(vg);//画再来一局
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (this.currentBitmap == null)
			return super.onTouchEvent(event);
		int width = this.backgroundBitmap.getWidth(); // 背景宽
		int height = this.backgroundBitmap.getHeight(); // 背景高
		// With a 500-pixel-wide background, the restart band is x 30 to 90 and the pause area
		// starts at x 400; these bounds come from backgroundBitmap even while the logo is shown.
		int resetBtnLeft = (int) (0.06 * width);
		int resetBtnRight = (int) (0.18 * width);
		int rightEdge = (int) (width * 0.8);//右边的切换按钮范围
		
		// Only finger-up events are handled here; everything else goes to the parent.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		 
		Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX()
				+ ",RawY:" + event.getRawY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: { //手指抬起时
			
			switch (this.orientation) {
			case MODE_PORTRAIT: {

				// In portrait, any tap on the logo goes through the double-tap check in
				// exitToHome.
				exitToHome(); //竖屏 游戏界面返回主页
				return true;
			}
			case MODE_LANDSCAPE: {
				
				// The pause area and the restart band are tested independently, so each tap is
				// checked against both.
				if (event.getX() > rightEdge) { // 切换模式的那块
					Log.e(this.logTag, "玩家点击了切换到竖屏" + rightEdge + "," + width + "，" + serviceName);
					if (serviceName.equals("Child_Dlbh_whbhService")) {
						((Child_Dlbh_whbhService) service).pauseModules();
					} else if (serviceName.equals("Child_WlBh_whService")) {
						((Child_WlBh_whService) service).pauseModules();
					}
				}
				if (event.getX() > resetBtnLeft && event.getX() < resetBtnRight) {
					
					// Restart requests pass through ClickThrottle.canReset, which can refuse taps
					// that come too often.
					if (ClickThrottle.canReset()) {
						if (serviceName.equals("Child_Dlbh_whbhService")) {
							((Child_Dlbh_whbhService) service).resetGame();//重置
						} else if (serviceName.equals("Child_WlBh_whService")) {
							((Child_WlBh_whService) service).resetGame();//重置
						}
						Log.e(this.logTag, "玩家点击了重置");
					} else {
						Log.e(this.logTag, "玩家点击过于频繁，无法重置");
					}
				}
				// Breaking out of the inner switch falls through into the outer default, which
				// re-applies the layout and refreshes.
				break;
			}
			case MODE_FLIP:
				// Flip mode returns to the landscape background and then reaches the relayout
				// through the same fall-through.
				this.currentBitmap = this.backgroundBitmap;
				this.orientation = MODE_LANDSCAPE;
				break;
			default: {
				return super.onTouchEvent(event);
			}
			}
		}
		default: {
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
	    	windowManager.updateViewLayout(this, this.layoutParams);
	    	refresh();
			return true;
		}
		}
	}
}
