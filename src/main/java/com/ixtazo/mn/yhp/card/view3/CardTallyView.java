/*
 * A floating card tracker that shows a grid image of cards and erases one cell each time a card is
 * reported, so the remaining cards stay visible. Characters pass through parseCardValue into
 * addCard, which raises a per-slot counter in the static cardCounts and passes row and column to
 * drawCardAt. clearBoundary then makes that cell of cardsBitmap transparent and refreshes, and
 * onDraw paints the sheet over the background. resetCards(true) reloads the sheet and resets the
 * counters, while configuration changes and taps switch between logo and grid, move the overlay
 * and forward resume requests to the service chosen by playerType.
 */
package com.ixtazo.mn.yhp.card.view3;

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
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlSandaiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_SandaiService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_SandaiService;

import java.util.ArrayList;

/**
 * 记牌器
 * 54-53-14-13~3
 */
public class CardTallyView extends GravityOverlayView {
	public final String tag = getClassName();
	private final int MODE_NONE = 0;
	private final int MODE_PORTRAIT = 1;
	private final int MODE_LANDSCAPE = 2;
	private boolean initialized = false;
	protected int orientation = -1;
	protected int cellWidth = 0;
	protected Bitmap logoBitmap = null;
	protected Bitmap backgroundBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap startBitmap = null;
	protected Bitmap stopBitmap = null;
	protected Bitmap restartBitmap = null;
	protected Bitmap cardsBitmap = null;
	/**
	 * These are static, so every instance shares the loop counters and the 54-entry cardCounts.
	 */
	public static int loopIndex, slotIndex;
	public static int cardCount = 54;
	/**
	 * A counter starts at -1, and its value after each increment is the column to erase, so the
	 * first card of a row erases column 0.
	 */
	public static int[] cardCounts = new int[cardCount];
	protected Bitmap[] cardSprites = null;
	protected boolean visible = true;
	protected long lastBackPress = 0;
	protected int cardWidth;
	protected String leftHand = "";
	protected String rightHand = "";
	protected int state = 0;
	/**
	 * Layout values for setLayout: 48 and 5 for the grid and 80 and 3 for the logo, while taps
	 * flip xOffset and scale.
	 */
	protected int xOffset = 0;
	protected int yOffset = 48;
	protected int scale = 5;
	protected int spacing = 3;
	/**
	 * Size of one cell of the card sheet, which is split into 4 columns and 14 rows.
	 */
	protected double cardSpacingY = 0, cardSpacingX = 0;
	private String playerType = "";// 玩家所在房间

	/**
	 * The counters are set to -1 after layout, so addCard works without a reset first;
	 * resetCards(false) only refreshes.
	 */
	public CardTallyView(Context context) {
		super(context);
		loadBitmaps(context);
		resetCards(false);
		setLayout(xOffset, yOffset, scale, currentBitmap.getWidth(), currentBitmap.getHeight());
		for (loopIndex = 0; loopIndex < 54; loopIndex++) {
			cardCounts[loopIndex] = -1;
		}
	}

	/**
	 * 将字符类型牌值转换为int
	 */
	private int parseCardValue(char c) {
		int cardValue = 0;
		switch (c) {
		case '9':// 9
			cardValue = 7;
			break;
		case '8':// 8
			cardValue = 8;
			break;
		case '7':// 7
			cardValue = 9;
			break;
		case '6':// 6
			cardValue = 10;
			break;
		case '5':// 5
			cardValue = 11;
			break;
		case '4':// 4
			cardValue = 12;
			break;
		case '3':// 3
			cardValue = 13;
			break;
		case '2':// 2
			cardValue = 1;
			break;
		case '1':// 1
			cardValue = 2;
			break;
		case 'A':
			cardValue = 6;
			break;
		case 'B':
			cardValue = 5;
			break;
		case 'C':
			cardValue = 4;
			break;
		case 'D':
			cardValue = 3;
			break;
		case 'E':
			break;
		default:
			try {
				cardValue = Integer.parseInt(c + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cardValue;
	}

	/**
	 * Each decoded source is recycled only when scaleBitmap returned a different object.
	 */
	private void loadBitmaps(Context context) {
		Resources res = context.getResources();

		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
		backgroundBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.55f), 1);
		if (!bitmap.equals(backgroundBitmap)) {
			bitmap.recycle();
		}

		cardWidth = backgroundBitmap.getWidth();

		// The logo is sized from a quarter of the background height and the card sheet from 90% of
		// it.
		int logoLength = backgroundBitmap.getHeight() / 4;
		bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		logoBitmap = scaleBitmap(bitmap, logoLength, 1);
		if (!bitmap.equals(logoBitmap)) {
			bitmap.recycle();
		}

		int cardsLength = (int) (float) (backgroundBitmap.getHeight() * 0.9);
		bitmap = BitmapFactory.decodeResource(res, R.drawable.vcard_sandai);
		cardsBitmap = scaleBitmap(bitmap, cardsLength, 1);
		// The card sheet is a grid of 4 columns by 14 rows; e.g. a 120×280 sheet gives 30×20 cells
		// for drawCardAt and clearBoundary.
		cardSpacingX = cardsBitmap.getWidth() / 4.0;
		cardSpacingY = cardsBitmap.getHeight() / 14.0;
		if (!bitmap.equals(cardsBitmap)) {
			bitmap.recycle();
		}

		// The view starts in the grid mode that onDraw and onTouchEvent handle as MODE_PORTRAIT.
		currentBitmap = backgroundBitmap;
		orientation = MODE_PORTRAIT;
		// 初始化playerType
		playerType = ServiceStopper2.getContextSimpleName(context);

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

	/**
	 * Draws the sheet inset by one twelfth of the background width and height; erased cells are
	 * transparent, so the background shows through.
	 */
	private void drawCardPreview(Canvas canvas) {
		Bitmap tempCardsBitmap = cardsBitmap;
		Paint paint = new Paint();
		int x = backgroundBitmap.getWidth() / 12;
		int y = backgroundBitmap.getHeight() / 12;
		canvas.drawBitmap(tempCardsBitmap, x, y, paint);
	}

	/**
	 * 两秒内再次点击时关闭记牌器并返回主页
	 */
	public void exitToHome() {
		// The first tap, or a tap more than 2000 ms after the last, only warns and records the
		// time; a second tap within 2000 ms opens the home screen with NEW_TASK and stops the
		// service.
		long currentTimeMillis = System.currentTimeMillis();
		if ((currentTimeMillis - lastBackPress) > (2 * 1000)) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackPress = currentTimeMillis;
			return;
		}
		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		service.stopSelf();
	}

	/**
	 * 添加牌
	 */
	public void addCard(int value) {
		// 对牌值擦除进行异常捕获
		try {
			// Values 54 and 53 erase the first two columns of row 0 directly, without touching any
			// counter.
			if (value == 54) {
				drawCardAt(0, 0);
			} else if (value == 53) {
				drawCardAt(0, 1);
			} else if (value == 14 || value == 0) {// 处理14与0的特殊情况
				slotIndex = 0;
				cardCounts[slotIndex] += 1;
				drawCardAt(slotIndex, cardCounts[slotIndex]);
			} else {
				// Other values go to row value mod 13, with remainder 0 moved to row 13; e.g. 3
				// and 16 both go to row 3, 13 and 26 to row 13. The row's counter is raised and
				// used as the column, so a second 3 erases column 1.
				for (slotIndex = 0; slotIndex < 14; slotIndex++) {
					if (value % 13 == slotIndex) {
						if (slotIndex == 0)
							slotIndex = 13;
						cardCounts[slotIndex] += 1;
						break;
					}
				}
				drawCardAt(slotIndex, cardCounts[slotIndex]);
			}
		} catch (Exception e) {
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 擦除指定牌位的牌值
	 * 
	 * @param xp 牌位
	 * @param yp 张数
	 */
	public void drawCardAt(int xp, int yp) {
		// Row xp sets the y offset and column yp the x offset; with 30×20 cells, row 3 column 1
		// gives (30, 60). A row outside 0–13 maps to (0, 0), the same cell as column 0 of row 0.
		int tempX = 0;
		int tempY = 0;
		if (xp < 0 || xp >= 14) {
			tempX = 0;
			tempY = 0;
		} else {
			tempX = (int) (cardSpacingX * yp);
			tempY = (int) (cardSpacingY * xp);
		}
		clearBoundary(tempX, tempY);
	}

	/**
	 * All characters are parsed first and then added in order; e.g. "93" gives 7 and 13, erasing
	 * the next cell of rows 7 and 13.
	 */
	public void addCards(String cardSequence) {
		char[] cards = cardSequence.toCharArray();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		// 先将字符转换为牌值
		for (char cValue : cards) {
			temp.add(parseCardValue(cValue));
		}
		for (Integer cValue : temp) {
			addCard(cValue);
		}
	}

	/**
	 * With needRedraw, the sheet is decoded and scaled again, which restores erased cells, and all
	 * counters return to -1; the cell sizes are kept because the same length is passed to
	 * scaleBitmap.
	 */
	public void resetCards(boolean needRedraw) {
		if (needRedraw) {// 重新获取牌的底层图片
			int cardsLength = (int) (float) (backgroundBitmap.getHeight() * 0.9);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_sandai);
			cardsBitmap = scaleBitmap(bitmap, cardsLength, 1);
			// 记牌器复牌,擦除牌值
			loopIndex = 0;slotIndex=0;
			for (loopIndex = 0; loopIndex < 54; loopIndex++) {
				cardCounts[loopIndex] = -1;
			}
		}
		refresh();
	}

	@Override
	public void toggle() {
		// After the base toggle, currentBitmap is null, so onConfigurationChanged returns early
		// and onTouchEvent defers to the base class; restartBitmap is never loaded here.
		super.toggle();
		orientation = -1;
		currentBitmap = null;

		recycleBitmap(logoBitmap);
		logoBitmap = null;
		recycleBitmap(backgroundBitmap);
		backgroundBitmap = null;
		recycleBitmap(startBitmap);
		startBitmap = null;
		recycleBitmap(stopBitmap);
		stopBitmap = null;
		recycleBitmap(cardsBitmap);
		cardsBitmap = null;
		if (cardSprites != null) {
			for (int loopIndex = 0; loopIndex < cardSprites.length; loopIndex++) {
				recycleBitmap(cardSprites[loopIndex]);
			}
			cardSprites = null;
		}

	}

	/**
	 * 擦除指定区域的牌值并刷新
	 * 
	 * @param xboundary
	 *            横向偏移
	 * @param yboundary
	 *            纵向偏移
	 */
	public void clearBoundary(int xboundary, int yboundary) {
		// Column offsets count from the right: x runs from width - xboundary - 1 down to width -
		// xboundary - cardSpacingX, e.g. width 120, offset 30 and cell 30 give x 89 down to 60,
		// and y covers one cell height. Negative x is skipped, so columns past the left edge erase
		// nothing. An exception from setPixel skips the refresh and logs the sizes.
		try {
			// 从右向左擦除
			for (int xp = cardsBitmap.getWidth() - xboundary - 1; xp >= cardsBitmap.getWidth() - xboundary - cardSpacingX; xp--) {
				for (int yp = yboundary; yp < yboundary + cardSpacingY; yp++) {
					if (yp >= 0 && xp < cardsBitmap.getHeight() && xp >= 0 && xp < cardsBitmap.getWidth())
						cardsBitmap.setPixel(xp, yp, Color.TRANSPARENT);
				}
			}
			refresh();
		} catch (Exception e) {
			Log.e("超出边界", cardsBitmap.getHeight() + "，" + cardsBitmap.getHeight() / 14 + "，" + cardsBitmap.getWidth() / 4);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This returns early after toggle. Device portrait shows the logo in MODE_NONE with
		// yOffset 80 and scale 3, device landscape shows the grid in MODE_PORTRAIT with yOffset 48
		// and scale 5, and both set xOffset to 0.
		if (currentBitmap == null) {
			return;
		}
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = MODE_NONE;
			currentBitmap = logoBitmap;
			xOffset = 0;
			yOffset = 80;
			scale = 3;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = MODE_PORTRAIT;
			currentBitmap = backgroundBitmap;
			xOffset = 0;
			yOffset = 48;
			scale = 5;
			break;
		}
		setLayout(xOffset, yOffset, scale, currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		return;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		// The card sheet is drawn only in MODE_PORTRAIT, the grid view.
		if (orientation == MODE_PORTRAIT) {
			drawCardPreview(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (null == currentBitmap) {
			return super.onTouchEvent(event);
		}

		// Zones are measured on y against the background height, e.g. height 400: above y 160 asks
		// the service to resume, below y 240 flips the side.
		int currentHeight = backgroundBitmap.getHeight();
		int gearboxRightX = (int) (currentHeight * 0.60);
		int gestureRightX = (int) (currentHeight * 0.40);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			switch (orientation) {
			case MODE_NONE:
				// From the logo, every tap goes to the exit double tap.
				exitToHome();
				return true;
			case MODE_PORTRAIT:
				// 切换到横屏
				if (event.getY() < gestureRightX) {
					Log.e(tag, "玩家点击了切换到横屏" + gestureRightX + "," + currentHeight + "，" + playerType);
					// Only the matching service's resumeModules is called; orientation stays the
					// same here.
					if (playerType.equals("Child_WlSandaiService")) {
						((Child_WlSandaiService) service).resumeModules();
					} else if (playerType.equals("Child_Xlsxmj_SandaiService")) {
						((Child_Xlsxmj_SandaiService) service).resumeModules();
					} else if (playerType.equals("Child_Xymj_SandaiService")) {
						((Child_Xymj_SandaiService) service).resumeModules();
					}
				}
				// 左右切换位置
				if (event.getY() > gearboxRightX) {
					// This switches between xOffset 0 with scale 5 and xOffset screenWidth with
					// scale 3.
					if (xOffset == 0) {
						xOffset = screenWidth;
						scale = 3;
					} else {
						xOffset = 0;
						scale = 5;
					}
					Log.e("原始值", "" + xOffset);
				}
				break;
			case MODE_LANDSCAPE:
				// A tap in MODE_LANDSCAPE switches to the grid.
				currentBitmap = backgroundBitmap;
				orientation = MODE_PORTRAIT;
				break;
			default:
				return super.onTouchEvent(event);
			}
			Log.e("左右切换", ":::" + xOffset);
			// The x passed here is 0, not xOffset, while yOffset and scale come from the fields;
			// every handled tap re-lays out the window and redraws.
			setLayout(0, yOffset, scale, currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

}
