/*
 * Floating card-counter overlay that tracks how many of each rank remain in fourteen slots and
 * draws the counts as small tiles over a background strip. In portrait (mode 0) it shows only a
 * logo, and a tap starts the two-tap close. In landscape (mode 1) it shows the strip, the tiles
 * and a restart button; taps near the right or left of the strip pause or reset the game through
 * the hosting service, chosen by its simple class name. startGame refills the counts, removeCard
 * lowers one, and both end by redrawing. toggle() frees every bitmap and leaves the view in mode
 * -1.
 */
package com.ixtazo.mn.cardrecorder.landscape;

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
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_LfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_DdzLfService;

public class CardCounterView extends ToggleOverlay {
	public final String logTag = this.getClassName();
	private final int stateFirst = 0;
	private final int stateSecond = 1;
	private final int stateThird = 2;
	private String leftCards;
	private String rightCards;
	/**
	 * 0 is the portrait logo, 1 the landscape strip, 2 returns to 1 on the next tap, and -1 means
	 * toggle() has released everything; drawing and touch handling switch on it.
	 */
	protected int viewMode = -1;
	protected int panelHeight;
	protected int cellSize = 0;
	protected Bitmap portraitBitmap = null;
	protected Bitmap topBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap startButtonBitmap = null;
	protected Bitmap stopButtonBitmap = null;
	protected Bitmap restartButtonBitmap = null;
	protected Bitmap[] tileBitmaps = null;
	/**
	 * Remaining cards per column: columns 0 and 1 start at 2 and columns 2 to 13 at 4, 52 in all.
	 * removeCard sends rank 14 to column 0, 2 to column 1, 1 to column 2, and 3..13 to columns
	 * 13..3.
	 */
	protected int[] slotCounts;
	protected boolean enabled = true;
	protected long lastClickTime = 0;
	private String serviceName = "";

	/**
	 * loadBitmaps must run first because it sets currentBitmap, whose size initLayoutParams reads;
	 * the window therefore starts at the portrait logo's size.
	 */
	public CardCounterView(Context context) {
		super(context);

		leftCards = "";
		rightCards = "";
		loadBitmaps(context);
		startGame(0);
		initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		show();
	}

	/**
	 * Each resource is decoded, passed to scaleBitmap, and the decoded original is recycled only
	 * when scaleBitmap returned a different object, so a bitmap still in use is not freed.
	 * Example: a screen height of 1080 passes 138 for the strip, and a 138-pixel strip then passes
	 * 67 (48.6%) for the digit sheet.
	 */
	private void loadBitmaps(Context context) {
		Resources resources = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsr);
		int size = (int) (super.screenHeight * 0.128f);
		this.topBitmap = scaleBitmap(bitmap, size, 1);
		if (!bitmap.equals(this.topBitmap)) {
			bitmap.recycle();
		}
		this.panelHeight = this.topBitmap.getHeight();
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
		this.portraitBitmap = scaleBitmap(bitmap, this.panelHeight, 1);
		if (!bitmap.equals(this.portraitBitmap)) {
			bitmap.recycle();
		}
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.num_red);
		size = (int) (this.topBitmap.getHeight() * 0.486f);
		Bitmap scaledBitmap = scaleBitmap(bitmap, size, 1);
		if (!bitmap.equals(scaledBitmap)) {
			bitmap.recycle();
		}
		// The digit sheet holds four tiles side by side, and min(width/4, height) keeps every cut
		// square and inside the sheet. Example: a 280×67 sheet gives 70 and 67, so cellSize is 67.
		int w = scaledBitmap.getWidth() / 4;
		int h = scaledBitmap.getHeight();
		this.cellSize = w > h ? h : w;
		splitTiles(scaledBitmap);
		if (!scaledBitmap.isRecycled()) {
			scaledBitmap.recycle();
		}
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.play_start_20170118);
		this.startButtonBitmap = scaleBitmap(bitmap, this.panelHeight, 1);
		if (!bitmap.equals(this.startButtonBitmap)) {
			bitmap.recycle();
		}
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.play_stop_20170118);
		this.stopButtonBitmap = scaleBitmap(bitmap, this.panelHeight, 1);
		if (!bitmap.equals(this.stopButtonBitmap)) {
			bitmap.recycle();
		}
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);
		this.restartButtonBitmap = scaleBitmap(bitmap, this.panelHeight, 1);
		if (!bitmap.equals(this.restartButtonBitmap)) {
			bitmap.recycle();
		}
		this.currentBitmap = this.portraitBitmap;
		this.viewMode = 0;
		
		this.serviceName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * Landscape and portrait each pick a mode and background, and any other orientation keeps
	 * both; the overlay window is then resized to that background. Exceptions are printed rather
	 * than rethrown.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Bitmap bmp;
		int mode;

		try {
			super.onConfigurationChanged(newConfig);
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				mode = 1;
				bmp = this.topBitmap;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				mode = 0;
				bmp = this.portraitBitmap;
				break;
			default:
				mode = this.viewMode;
				bmp = this.currentBitmap;
				break;
			}
			this.viewMode = mode;
			this.currentBitmap = bmp;
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			this.windowManager.updateViewLayout(this, this.layoutParams);
		} catch (Exception e) {
			System.out.println("view err:" + e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawBackground(canvas);
		if (this.viewMode == 1 && this.currentBitmap != null) {
			this.drawTiles(canvas);
			this.drawRestartButton(canvas);
            
		}
	}
	

	private void drawBackground(Canvas canvas) {
		if (this.currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
	}

	private void drawTiles(Canvas canvas) {
		if (this.tileBitmaps == null) {
			return;
		}
		if (this.currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		// Despite its name, y is the horizontal start of the first column, 2.6 tiles in from the
		// left, and every tile sits one tile height below the top. Example: cellSize 67 gives a
		// start of 174, so column 3 is drawn at 375.
		int y = (int) (this.cellSize * 2.6);
		if (this.slotCounts == null) {
			return;
		}

		for (int i = 0; i < this.slotCounts.length; i++) {
			int leftCount = this.slotCounts[i];
			// A count of 1 to 4 picks tileBitmaps[count-1], and zero or below draws nothing, so
			// counts must not exceed 4.
			if (leftCount > 0) {
				Bitmap bitmap = this.tileBitmaps[leftCount - 1];
				int x = this.cellSize * i + y;
				canvas.drawBitmap(bitmap, x, this.cellSize, paint);
			}
		}

	}

	private void drawRestartButton(Canvas canvas) {
		Bitmap bitmap = this.restartButtonBitmap;
		Paint paint = new Paint();
		int x = this.topBitmap.getWidth() / 11;
		int y = 0;
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * Only ACTION_UP acts; other actions, and modes outside 0 to 2, go to the superclass. The
	 * mode-1 zones are fractions of the strip width: with a width of 500, x above 400 pauses and x
	 * between 30 and 90 resets. Modes 1 and 2 end with a resize and redraw; mode 0 returns before
	 * that.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (this.currentBitmap == null) {
			return super.onTouchEvent(event);
		}
		int stopBtnLeft = (int) (this.topBitmap.getWidth() * 0.06);
		int restartBtnLeft = (int)(this.topBitmap.getWidth() * 0.18);
		int startBtnLeft = (int) (this.topBitmap.getWidth() * 0.80);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			switch (this.viewMode) {
			case 0:
				onCloseRequested();
				return true;
			case 1:
				if (event.getX() > startBtnLeft) {
					Log.e(this.logTag, "玩家点击了切换到竖屏" + startBtnLeft + "," + this.topBitmap.getWidth() + "，" + this.serviceName);
					if (this.serviceName.equals("Child_DtmjLfDdzService")) {
						((Child_DtmjLfDdzService) service).pauseViews();
					} else if (this.serviceName.equals("Child_Xymj_DdzLfService")) {
						((Child_Xymj_DdzLfService) service).pauseModules();
					} else if (this.serviceName.equals("Child_Wl_LfDdzService")) {
						((Child_Wl_LfDdzService) service).pauseModules();
					}
				}
				if (event.getX() > stopBtnLeft && event.getX() < restartBtnLeft) {
					// The reset runs only when ClickThrottle allows it; otherwise the tap is just
					// logged.
					if (ClickThrottle.canReset()) {
						if (this.serviceName.equals("Child_DtmjLfDdzService")) {
							((Child_DtmjLfDdzService) service).resetGame();
						} else if (this.serviceName.equals("Child_Xymj_DdzLfService")) {
							((Child_Xymj_DdzLfService) service).resetGame();
						} else if (this.serviceName.equals("Child_Wl_LfDdzService")) {
							((Child_Wl_LfDdzService) service).resetGame();
						}
						Log.e( logTag, "玩家点击了重置");
					} else {
						Log.e( logTag, "玩家点击过于频繁，无法重置");
					}
				}
				break;
			case 2:
				this.currentBitmap = this.topBitmap;
				this.viewMode = 1;
				break;
			default:
				return super.onTouchEvent(event);
			}
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			this.windowManager.updateViewLayout(this, this.layoutParams);
			refresh();
			break;
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * A tap more than 2000 ms after the last warning shows a toast and records its time, and a tap
	 * within that window opens HomeActivity, then stops this service and the others through
	 * ServiceStopper2. Example: a warning at 10000 is followed by a close at 11500, while a tap at
	 * 12500 would warn again. NEW_TASK is set because the start comes from a service context.
	 */
	public void onCloseRequested() {
		long now = System.currentTimeMillis();
		if (now - this.lastClickTime > 2000) {
			Toast.makeText(super.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			this.lastClickTime = now;
		} else {
			Intent intent = new Intent();
			intent.setClass(super.service.getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			super.service.startActivity(intent);
			super.service.stopSelf();
			ServiceStopper2.stopAllServices(this.getContext());
		}
	}

	/**
	 * Resets every slot to a full deck and empties both card strings; iType is only logged.
	 */
	public void startGame(int iType) {
		Log.e("牌类游戏", "类型" + ":" + iType);
		this.slotCounts = new int[14];
		for (int i = 0; i < 14; i++) {
			if (i == 0 || i == 1) {
				this.slotCounts[i] = 2;
			} else {
				this.slotCounts[i] = 4;
			}
		}
		this.addCard("", "left");
		this.addCard("", "right");
		this.refresh();
	}

	protected void splitTiles(Bitmap bitmap) {
		this.tileBitmaps = new Bitmap[4];

		for (int i = 0; i < this.tileBitmaps.length; i++) {
			this.tileBitmaps[i] = Bitmap.createBitmap(bitmap, i * this.cellSize, 0, this.cellSize, this.cellSize);
		}
		bitmap.recycle();
	}

	/**
	 * Appends with "|" as the separator, so left "3" plus "5" gives "3|5". The first value, or an
	 * empty one, replaces the string. Positions other than "left" and "right" change nothing but
	 * still redraw.
	 */
	public void addCard(String cardValue, String position) {
							if (position.equals("left")) {
								if (cardValue != ""&&this.leftCards != "") {
									this.leftCards = this.leftCards + "|" + cardValue;
								} else {
									this.leftCards = cardValue;
								}
							}
							if (position.equals("right")) {
								if (cardValue != ""&&this.rightCards != "") {
									this.rightCards = this.rightCards + "|" + cardValue;
								} else {
									this.rightCards = cardValue;
								}	
							}
		this.refresh();
	}
	
	public void removeCard(int cardValue) {
		if(cardValue < 1 || cardValue > 14) {
			
			Log.e(this.logTag,"illegal value:" + cardValue);
			return;
		}
		// map the card value to its slot column
		int col=0;
		switch(cardValue) {
		case 1:
			col=2;
			break;
		case 2:
			col=1;
			break;
		case 14:
			col=0;
			break;
		default:
				col=16-cardValue;
		}
		// There is no lower bound, so removing a rank past its starting count drives the slot
		// negative, and drawTiles then shows it as empty.
		this.slotCounts[col]--;
		this.refresh();

	}

	/**
	 * After super.toggle() it frees every bitmap and clears currentBitmap, so onDraw draws only
	 * via super and taps go to the superclass; nothing in this class loads the bitmaps again.
	 */
	@Override
	public void toggle() {
		super.toggle();
		this.viewMode = -1;
		this.currentBitmap = null;
		recycleBitmap(this.portraitBitmap);
		this.portraitBitmap = null;
		recycleBitmap(this.topBitmap);
		this.topBitmap = null;
		recycleBitmap(this.startButtonBitmap);
		this.startButtonBitmap = null;
		recycleBitmap(this.stopButtonBitmap);
		this.stopButtonBitmap = null;
		recycleBitmap(this.restartButtonBitmap);
		this.restartButtonBitmap = null;
		if (this.tileBitmaps != null) {
			for (int i = 0; i < this.tileBitmaps.length; i++) {
				recycleBitmap(this.tileBitmaps[i]);
			}
			this.tileBitmaps = null;
		}
	}
	
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (bitmap.isRecycled()) {
			return;
		}
		bitmap.recycle();
	}

}
