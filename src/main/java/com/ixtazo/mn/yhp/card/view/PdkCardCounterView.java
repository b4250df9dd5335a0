/*
 * Floating card counter whose played cards arrive as single characters. countCards turns each
 * character into a number, and the number picks a row of a 4-by-11 card sheet whose next free cell
 * is erased to transparent, so the sheet itself shows what has been played. Row counts are static,
 * shared by every instance, and reset by the constructor and setFlipped(true). In landscape, taps
 * call switchToLandscape on the hosting service or flip the panel's offset; in portrait, a tap
 * starts the two-tap close.
 */
package com.ixtazo.mn.yhp.card.view;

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
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_PdkErJsService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_PdkErService;

import java.util.ArrayList;

public class PdkCardCounterView extends GravityOverlayView {
	public final String logTag = this.getClassName();
	private final int stateFirst = 0;
	private final int stateSecond = 1;
	static public int tileTotal = 42;
	private final int stateThird = 2;
	static public int index = 0;
	private boolean isVsib = false;
	protected int viewMode = -1;
	protected int panelWidth;
	protected int spacing = 0;
	protected Bitmap portraitBitmap = null;
	protected Bitmap topBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap startButtonBitmap = null;
	protected Bitmap stopButtonBitmap = null;
	protected Bitmap cardBitmap = null;
	protected Bitmap[] tileBitmaps = null;
	static public int slot;
	/**
	 * Used cells per row, where -1 means none yet, so the first card of a row lands in column 0.
	 * It is sized 42, but countCard writes only rows 0 to 10 for non-negative input.
	 */
	static public int[] rowCounts = new int[tileTotal];
	protected long lastClickTime = 0;
	protected int margin = 5;
	/**
	 * Cell width and height of the sheet's grid (a quarter of its width and an eleventh of its
	 * height), kept as doubles.
	 */
	protected double w = 0;
	protected double h = 0;
	private String serviceName = "";
	/**
	 * Horizontal value passed to setLayout. Taps toggle it between 0 and screenWidth, and a
	 * landscape or portrait change resets it to 0.
	 */
	protected int offset = 0;
	protected int viewHeight = 48;
	/**
	 * Starts in landscape with offset 0, height 48 and margin 5, and resets the static counts
	 * using the static index as the loop counter.
	 */
	public PdkCardCounterView(Context context) {
		super(context);
		loadBitmaps(context);
		this.setFlipped(false);
		this.setLayout(offset, viewHeight, margin,this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		for(index=0;index<42;index++) {
			rowCounts[index]=-1;
		}

	}

	/**
	 * 'E' maps to 0, '1' to 2 and '2' to 1, while '3' to '9' and then 'A' to 'D' run from 13 down
	 * to 3. Any other character goes to parseInt; a non-digit throws, the error is printed, and
	 * the result stays 0, so it counts like 'E'.
	 */
	private int cardValue(char s) {
		int n = 0;
		switch (s) {
		case 'E':
			n = 0;
			break;
		case '1':
			n = 2;
			break;
		case '2':
			n = 1;
			break;
		case '3':
			n = 13;
			break;
		case '4':
			n = 12;
			break;
		case '5':
			n = 11;
			break;
		case '6':
			n = 10;
			break;
		case '7':
			n = 9;
			break;
		case '8':
			n = 8;
			break;
		case '9':
			n = 7;
			break;
		case 'A':
			n = 6;
			break;
		case 'B':
			n = 5;
			break;
		case 'C':
			n = 4;
			break;
		case 'D':
			n = 3;
			break;
		default:
			try {
				n = Integer.parseInt(s + "");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return n;
	}

	/**
	 * The background is scaled from 50% of the screen height, the logo from a quarter of the
	 * background height, and the card sheet from 87% of it. The sheet is kept whole, and w and h
	 * let cells be erased in place.
	 */
	private void loadBitmaps(Context context) {
		Resources resources = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.vbg_nullsd);
		int size = (int) (super.screenHeight * 0.5f);
		this.topBitmap = scaleBitmap(bitmap, size, 1);
		if (!bitmap.equals(this.topBitmap)) {
			bitmap.recycle();
		}
		this.panelWidth = this.topBitmap.getWidth();
		// 竖屏中切换按钮高度
		int H = this.topBitmap.getHeight() / 4;

		bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
		this.portraitBitmap = scaleBitmap(bitmap, H, 1);

		if (!bitmap.equals(this.portraitBitmap)) {
			bitmap.recycle();
		}

		H = this.topBitmap.getHeight();
		double barScale = 0.87;
		size = (int) (float) (this.topBitmap.getHeight() * barScale);
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.vcardpdker);
		this.cardBitmap = scaleBitmap(bitmap, size, 1);
		w = this.cardBitmap.getWidth() / 4.0;
		h = this.cardBitmap.getHeight() / 11.0;
		if (!bitmap.equals(this.cardBitmap)) {
			bitmap.recycle();
		}
		this.currentBitmap = this.topBitmap;
		this.viewMode = 1;

		this.serviceName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * Returns early once toggle() has cleared currentBitmap. Landscape uses the panel with height
	 * 48 and margin 5, and portrait uses the logo with 80 and 3. Any other orientation keeps all
	 * values.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentBitmap == null) return;
		Bitmap bmp;
		int mode;
		int newHeight;
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			mode = 1;
			bmp = this.topBitmap;
			newHeight = 48;
			margin = 5;
			offset = 0;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			mode = 0;
			bmp = this.portraitBitmap;
			newHeight = 80;
			margin = 3;
			offset = 0;
			break;
		default:
			mode = this.viewMode;
			bmp = this.currentBitmap;
			newHeight = this.viewHeight;
			break;
		}
		this.viewMode = mode;
		this.currentBitmap = bmp;
		this.viewHeight = newHeight;
		this.setLayout(offset, newHeight, margin, this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		this.windowManager.updateViewLayout(this, this.layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawBackground(canvas);

		if (this.viewMode == 1) {
			this.drawCardBack(canvas);

		}
	}

	private void drawCardBack(Canvas canvas) {
		Bitmap bitmap = this.cardBitmap;
		Paint paint = new Paint();
		int x = this.topBitmap.getWidth() / 12;
		int y = this.topBitmap.getHeight() / 10;
		canvas.drawBitmap(bitmap, x, y, paint);

	}

	private void drawBackground(Canvas canvas) {
		if (this.currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();

		canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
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

	/**
	 * Only ACTION_UP acts, split into vertical bands. On a 400-pixel panel, y below 160 asks the
	 * matching service to switchToLandscape, y above 240 flips the offset, and the middle band
	 * does nothing. Modes 1 and 2 then re-lay-out and redraw; mode 0 returns first.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.currentBitmap == null) {
			return super.onTouchEvent(event);
		}
		int height = this.topBitmap.getHeight();
		int changeY = (int) (height * 0.6);
		int startY = (int) (height * 0.4);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			Log.e(this.logTag,
					"onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			switch (this.viewMode) {
			case 0:
				onCloseRequested();
				return true;
			case 1:

				if (event.getY() < startY) {
					Log.e(this.logTag, "玩家点击了切换到横屏" + startY + "," + height + "，" + this.serviceName);
					if (this.serviceName.equals("ChildPdkErService")) {
						((ChildPdkErService) super.service).switchToLandscape();
					} else if (this.serviceName.equals("Child_Dtmj_PdkErService")) {
						((Child_Dtmj_PdkErService) super.service).switchToLandscape();
					} else if (this.serviceName.equals("Child_Jj_PdkErJsService")) {
						((Child_Jj_PdkErJsService) super.service).switchToLandscape();
					}
				}

				if (event.getY() > changeY) {
					// With a screenWidth of 1080, an offset of 0 becomes 1080 and 1080 becomes 0.
					offset += this.offset == 0 ? this.screenWidth : -offset;
					Log.e("原始值", offset + "");
				}
				break;

			case 2:
				this.currentBitmap = this.topBitmap;
				this.viewMode = 1;
				break;
			default:
				return super.onTouchEvent(event);
			}
			Log.e("左右切换", ":::" + offset);
			this.setLayout(offset, viewHeight, margin, this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			this.windowManager.updateViewLayout(this, this.layoutParams);
			refresh();
			break;
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * A tap more than 2000 ms after the last warning shows a toast. A tap within that window opens
	 * HomeActivity as a new task and calls stopSelf on the hosting service.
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
		}

	}

	/**
	 * The fixed cells for 42 and 53 leave the counts unchanged. Every other value first advances
	 * its row count and then erases that cell. Example: the first 13 goes to row 3, moves
	 * rowCounts[3] from -1 to 0, and erases cell (3,0); a last digit of 0 goes to row 10. Errors
	 * go to Logger and are not rethrown.
	 */
	public void countCard(int n) {
		// 42 and 53 mark fixed cells; 14 and 0 go to row 0; other values go by their last digit
		try {
			if (n == 42) {
				markCell(0, 0);
			} else if (n == 53) {
				markCell(0, 1);
			} else {
				if (n == 14 || n == 0) {
					slot = 0;
					rowCounts[slot]++;
					markCell(slot, rowCounts[slot]);
				} else {
					for (slot = 0; slot < 11; slot++) {
						if (n % 10 == slot) {
							if (slot == 0) {
								slot = 10;
							}

							rowCounts[slot]++;
							break;
						}
					}
					markCell(slot, rowCounts[slot]);
				}
			}
		} catch (Exception ex) {
			Logger.writeLogRaw("mpdker-擦除-"+ex);
		}

	}

	/**
	 * Characters are counted in order, so "3E" erases the next cell of row 3 and then the next
	 * cell of row 0.
	 */
	public void countCards(String cardString) {
		char[] cardCharArray = cardString.toCharArray();
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (char c : cardCharArray) {
			list.add(cardValue(c));
		}
		ArrayList<Integer> cards = list;
		for (int cardValue : cards) {
			countCard(cardValue);
		}
	}

	/**
	 * Pixels are cleared in cardBitmap itself, so marks stay until setFlipped(true) reloads the
	 * sheet. The cleared band starts x pixels in from the right edge and runs w pixels leftward,
	 * over rows y to y + h.
	 */
	public void clearRegion(int x, int y) {
		try {
			for (int i = this.cardBitmap.getWidth() - x - 1; i >= this.cardBitmap.getWidth() - x - w; i--) {
				for (int j = y; j < y + h; j++) {
					if (j >= 0 && i < this.cardBitmap.getHeight() && i >= 0 && i < this.cardBitmap.getWidth()) {
						this.cardBitmap.setPixel(i, j, Color.TRANSPARENT);
					}
				}
			}
			refresh();
		} catch (Exception ex) {
			Log.e("超出边界", this.cardBitmap.getHeight() + "，" + this.cardBitmap.getHeight() / 14 + "，" + this.cardBitmap.getWidth() / 4);
		}
	}

	/**
	 * Cell (i, j) becomes x = j*w, measured from the right edge, and y = i*h; rows outside 0 to 10
	 * fall back to (0,0). Example: with w 50 and h 20 on a 200-wide sheet, cell (3,1) clears
	 * columns 149 down to 100 over rows 60 to 79.
	 */
	public void markCell(int i, int j) {
		double rowIndex = i * h;
		double colIndex = j * w;
		int x = 0;
		int y = 0;

		if (i >= 0 && i < 11) {
			x = (int) colIndex;
			y = (int) rowIndex;
		}
		clearRegion(x, y);

	}

	/**
	 * true reloads the sheet at the same 87% size and resets every count and slot; false only
	 * redraws.
	 */
	public void setFlipped(boolean b) {
		if (b) {
			double barScale = 0.87;
			int size = (int) (float) (this.topBitmap.getHeight() * barScale);
			this.cardBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcardpdker), size, 1);
			for (index = 0; index < 42; index++) {
				rowCounts[index] = -1;
			}
			slot = 0;
		}
		refresh();
	}

	/**
	 * Frees every bitmap and sets mode -1. With currentBitmap null, configuration changes return
	 * early and taps go to the superclass.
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
		recycleBitmap(this.cardBitmap);
		this.cardBitmap = null;
		if (this.tileBitmaps != null) {
			for (int i = 0; i < this.tileBitmaps.length; i++) {
				recycleBitmap(this.tileBitmaps[i]);
			}
			this.tileBitmaps = null;
		}
	}
}
