/*
 * Draws a floating card-tally panel whose grid image is erased cell by cell as cards are reported.
 * processCards turns each character into a card value, and processCard picks a grid row from that
 * value and advances that row's counter in the static cardCounts. eraseRegion and eraseArea then
 * make the next cell of that row transparent, and refresh redraws the panel. A configuration
 * change switches between a logo at bottom-left in portrait and the grid panel at top-right in
 * landscape. A touch-up either closes the tool after a double tap, resumes the host service's
 * modules or flips the panel's side, and toggle recycles the bitmaps and clears currentBitmap so
 * later configuration and touch handling skip their work.
 */
package com.ixtazo.mn.yhp.c.k.cardgamevertical;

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
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_DspService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

public class CardValueView extends GravityOverlayView {
	public final String tag = getClassName();

	/**
	 * Values for orientation: stateIdle shows the logo and stateVertical shows the grid.
	 * orientation starts at -1, and loadBitmaps sets it to 1.
	 */
	private final int stateIdle = 0;
	private final int stateVertical = 1;
	private final int stateHorizontal = 2;

	protected int orientation = -1;
	protected int mode = 0;

	protected Bitmap logoBitmap = null;
	protected Bitmap backgroundBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap scratchBitmap = null;
	protected Bitmap overlayBitmap = null;
	protected Bitmap menuBitmap = null;
	protected Bitmap cardBitmap = null;
	protected Bitmap[] cardBitmaps = null;

	/**
	 * cardCounts is static, so every instance shares one set of counters. Each entry holds the
	 * last erased column of its grid row, and -1 means no cell has been erased yet.
	 */
	public static int MAX_CARDS = 164;
	public static int[] cardCounts = new int[MAX_CARDS];
	/**
	 * index also serves as the loop variable in the constructor and resetCards, so its value
	 * changes whenever they run.
	 */
	public static int index; // 循环牌用
	public static int cursor; // 类型牌

	protected boolean enabled = true;
	protected long lastClickTime = 0l;

	protected String text = "";
	protected String label = "";

	protected int offsetX = 0;
	protected int windowX = 0;
	protected int verticalGravity = Gravity.TOP;
	protected int horizontalGravity = Gravity.RIGHT;

	protected int menuWidth;

	/**
	 * Set in loadBitmaps by dividing the grid image into 14 rows and 12 columns.
	 */
	protected double rowHeight = 0;
	protected double columnWidth = 0;

	private boolean dirty = false;

	private String serviceName = "";

	public CardValueView(Context context) {
		super(context);

		loadBitmaps(context);
		// With false, resetCards only refreshes; the counters are filled by the loop below.
		resetCards(false);

		setLayout(windowX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		// Each counter starts at -1, so the first increment for a row lands on column 0. The loop
		// leaves the static index at 164.
		for (index = 0; index < 164; index++) {
			cardCounts[index] = -1;
		}
	}

	/**
	 * Letters A to D map to 6 down to 3, '1' and '2' map to 2 and 1, and '3' to '9' map to 13 down
	 * to 7. 'E', '0' and any other character give 0: '0' parses to 0, and a failed parse prints
	 * the stack trace and keeps v at 0. processCard puts all of these in row 0.
	 */
	private int charToValue(char c) {
		int v = 0;
		switch (c) {
		case 'A':
			v = 6;
			break;
		case 'B':
			v = 5;
			break;
		case 'C':
			v = 4;
			break;
		case 'D':
			v = 3;
			break;
		case '1':
			v = 2;
			break;
		case '2':
			v = 1;
			break;
		case '3':
			v = 13;
			break;
		case '4':
			v = 12;
			break;
		case '5':
			v = 11;
			break;
		case '6':
			v = 10;
			break;
		case '7':
			v = 9;
			break;
		case '8':
			v = 8;
			break;
		case '9':
			v = 7;
			break;
		case 'E':
			break;
		default:
			try {
				v = Integer.parseInt(c + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return v;
	}

	/**
	 * The background is 32% of the screen height, the logo a quarter of the background height, and
	 * the grid 90% of the background height.
	 */
	private void loadBitmaps(final Context context) {
		Resources res = context.getResources();
		Bitmap tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null_three);
		backgroundBitmap = scaleBitmap(tmpBitmap, (int) (0.32f * screenHeight), 1);
		// The source is recycled only when scaleBitmap returned a different object; recycling the
		// same object would destroy the bitmap being kept.
		if (!tmpBitmap.equals(backgroundBitmap)) {
			tmpBitmap.recycle();

		}

		menuWidth = backgroundBitmap.getWidth();
		int h = backgroundBitmap.getHeight() / 4;

		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		logoBitmap = scaleBitmap(tmpBitmap, h, 1);
		if (!tmpBitmap.equals(logoBitmap)) {
			tmpBitmap.recycle();

		}

		float height = (float) (backgroundBitmap.getHeight() * 0.9);
		tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.vcard_three);
		cardBitmap = scaleBitmap(tmpBitmap, (int) height, 1);
		// For example, a 360×420 grid gives columnWidth 30 and rowHeight 30.
		columnWidth = (double) cardBitmap.getWidth() / 12;
		rowHeight = (double) cardBitmap.getHeight() / 14;
		if (!tmpBitmap.equals(cardBitmap)) {
			tmpBitmap.recycle();
		}

		currentBitmap = backgroundBitmap;
		orientation = 1;

		serviceName = ServiceStopper2.getContextSimpleName(context);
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

	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}

		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
	}

	private void drawCard(Canvas canvas) {
		Bitmap cardb = cardBitmap;
		Paint paint = new Paint();
		// The grid sits inset by 1/30 of the background width and 1/12 of its height.
		canvas.drawBitmap(cardb, backgroundBitmap.getWidth() / 30, backgroundBitmap.getHeight() / 12, paint);
	}

	/**
	 * The first tap, or any tap more than 2000 ms after the last one, only shows a toast and
	 * records the time. A second tap within that window opens HomeActivity and stops the service.
	 */
	public void exitGame() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime > 2000L) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = now;
		} else {
			Intent intent = new Intent();
			intent.setClass(service.getApplicationContext(), HomeActivity.class);
			// The new-task flag is needed because the activity is started from the service's
			// context, not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
			service.stopSelf();
		}
	}

	/**
	 * Any exception, for example a counter past column 11 making the pixel loop fail, is caught
	 * and reported with a toast.
	 */
	public void processCard(int value) {
		try {
			// 54 and 53 erase the first two cells of row 0 without touching any counter.
			// charToValue never yields these values, so they only come from direct calls.
			if (value == 54) {
				eraseRegion(0, 0);
			} else if (value == 53) {
				eraseRegion(0, 1);
			} else {
				if (value == 14 || value == 0) {
					int x = 0;
					cursor = x;
					cardCounts[x]++;
					eraseRegion(cursor, cardCounts[cursor]);
				}
				else {
					// value % 13 picks the row, and a remainder of 0 (13, 26…) maps to row 13.
					// Example: value 11 selects row 11, its counter goes from -1 to 0 and the
					// rightmost cell is erased; the next 11 erases the cell to its left.
					for (cursor = 0; cursor < 14; cursor++) {

						if (value % 13 == cursor) {
							if (cursor == 0) {
								cursor = 13;
							}
							cardCounts[cursor]++;
							break;
						}
					}
					eraseRegion(cursor, cardCounts[cursor]);
				}
			}
		} catch (Exception ex) {
			Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns row and column indices into pixel offsets. A row outside 0–13 falls back to offsets
	 * (0, 0), which is the top-right cell.
	 */
	public void eraseRegion(int row, int col) {
		double y = rowHeight * (double) row;
		double x = columnWidth * (double) col;
		int bottom = 0;
		int right = 0;
		if (row >= 0 && row < 14) {
			bottom = (int) y;
			right = (int) x;
		}
		eraseArea(right, bottom);
	}

	/**
	 * Columns count from the right edge. With width 360, columnWidth 30 and offset 90, x runs from
	 * 269 down to 240. Any exception is caught and only logged.
	 */
	public void eraseArea(int offsetxw, int offsetyw) {
		try {
			for (int x = cardBitmap.getWidth() - (offsetxw) - 1; x >= cardBitmap.getWidth() - (offsetxw) - columnWidth; x--) {
				for (int y = offsetyw; y < offsetyw + rowHeight; y++) {
					// Clips the rectangle to the bitmap, since a fractional columnWidth or
					// rowHeight can reach past the last pixel.
					if (y >= 0 && y < cardBitmap.getHeight() && x >= 0 && x < cardBitmap.getWidth()) {
						cardBitmap.setPixel(x, y, Color.TRANSPARENT);
					}
				}
			}
			refresh();
		} catch (Exception ex) {
			Log.e("越出边界", cardBitmap.getHeight() + "，" + cardBitmap.getHeight() / 14 + "，" + cardBitmap.getWidth() / 8);
		}
	}

	/**
	 * All characters are converted first and then processed in order; an empty string changes
	 * nothing.
	 */
	public void processCards(String cards) {
		char[] cs = cards.toCharArray();
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (char c : cs) {
			array.add(charToValue(c)); // 把字符转换为牌值
		}
		for (Integer integer : array) {
			processCard(integer.intValue());
		}
	}

	/**
	 * With true, it reloads a fresh grid image from resources, resets counters 0–107 to -1 and
	 * sets cursor to 0; entries 108–163 keep their values. With false, it only refreshes.
	 */
	public void resetCards(boolean fzd) {
		// 重置数据，重新绘图
		if (fzd) {
			float height = (float) (backgroundBitmap.getHeight() * 0.9);
			Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_three);
			cardBitmap = scaleBitmap(tmpBitmap, (int) height, 1);
			for (index = 0; index < 108; index++) {
				cardCounts[index] = -1;
			}
			cursor = 0;
		}
		refresh();
	}

	@Override
	public void toggle() {
		// recycleBitmap skips null and already-recycled bitmaps, so a repeated toggle finds
		// nothing left to release.
		super.toggle();
		orientation = -1;
		currentBitmap = null;

		recycleBitmap(logoBitmap);
		logoBitmap = null;

		recycleBitmap(backgroundBitmap);
		backgroundBitmap = null;

		recycleBitmap(scratchBitmap);
		scratchBitmap = null;

		recycleBitmap(overlayBitmap);
		overlayBitmap = null;

		recycleBitmap(cardBitmap);
		cardBitmap = null;

		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; ++i) {
				recycleBitmap(cardBitmaps[i]);
			}
			cardBitmaps = null;
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After toggle, currentBitmap is null, and the method returns without touching the layout.
		if (currentBitmap == null) return;
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Portrait shows the logo at BOTTOM | LEFT. Landscape shows the grid at TOP | RIGHT,
			// which are the initial field values.
			orientation = stateIdle;
			currentBitmap = logoBitmap;
			windowX = 0;
			verticalGravity = Gravity.BOTTOM;
			horizontalGravity = Gravity.LEFT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = stateVertical;
			currentBitmap = backgroundBitmap;
			windowX = 0;
			verticalGravity = Gravity.TOP;
			horizontalGravity = Gravity.RIGHT;
			break;
		// Other orientations keep the current state, but the layout below is still reapplied.
		default:
			break;
		}
		setLayout(windowX, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		// The grid is drawn over the background only in stateVertical; the logo state shows the
		// background bitmap alone.
		if (orientation == stateVertical) {
			drawCard(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}
		// The threshold is 60% of the background height, compared against the tap's Y. Above it
		// switches to landscape, below it toggles windowX between 0 and screenWidth and horizontalGravity
		// between LEFT and RIGHT. A tap exactly on it does neither.
		int backgroundHeight = backgroundBitmap.getHeight();
		int splitY = (int) (backgroundHeight * 0.6);

		// Only ACTION_UP triggers an action; every other action goes to the superclass.
		if (event.getAction() == android.view.MotionEvent.ACTION_UP) {

			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + splitY);

			switch (orientation) {
			case stateIdle:
				exitGame();
				return true;

			case stateVertical:

				if (event.getY() < splitY) {
					// 横屏时候触摸事件
					Log.e(tag, "玩家点击了切换到横屏" + splitY + "," + backgroundHeight + "，" + serviceName);
					// The cast happens only when the service's simple class name matches, so other
					// services ignore this tap.
					if (serviceName.equals("Child_ZzGnqWx_DspService"))
						((Child_ZzGnqWx_DspService) service).resumeModules();
				}
				if (event.getY() > splitY) {
					if (windowX == 0) {
						windowX = screenWidth;
						horizontalGravity = Gravity.LEFT;
					} else {
						windowX = 0;
						horizontalGravity = Gravity.RIGHT;
					}
					Log.e("原始值", windowX + "");
				}
				break;

			// Returns to the grid panel in stateVertical.
			case stateHorizontal:
				currentBitmap = backgroundBitmap;
				orientation = stateVertical;
				break;

			default:
				return super.onTouchEvent(event);

			}
			Log.e("左右切换", ":::" + windowX);
			// setLayout receives 0 for x, so the side comes from horizontalGravity; windowX only
			// records which side is active.
			setLayout(0, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
