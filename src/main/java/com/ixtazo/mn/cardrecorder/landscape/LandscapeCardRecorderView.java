/*
 * Shows a floating overlay that is either a logo or a landscape background with a card sheet of 14
 * rows by 4 columns, and records played cards by clearing cells of that sheet. Card characters
 * pass through addCardsFromString and charToValue to countCard. countCard bumps a per-row counter
 * in the static cardStates array and hands the row and counter to markCard. markCard turns them
 * into pixel offsets for eraseCardPixels. loadBitmaps must run before setLayout, because sizes
 * come from currentBitmap, and toggle releases every bitmap, after which drawing, touch and
 * configuration handling stop at the null currentBitmap check.
 */
package com.ixtazo.mn.cardrecorder.landscape;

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
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_LfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_DdzLfService;

import java.util.ArrayList;

public class LandscapeCardRecorderView extends GravityOverlayView {

	public final String logTag = getClassName();

	// 显示模式：0为竖屏图标，1为横屏记牌
	private final int modeHome = 0;
	private final int modePortrait = 1;
	private final int modeLandscape = 2;
	private boolean needsReload = false;
	
	protected int orientation = -1; // 屏幕方向
	protected int cellSize = 0; // 一个牌的大小

	protected Bitmap portraitBitmap = null; // 竖图
	protected Bitmap landscapeBitmap = null; // 横图
	protected Bitmap currentBitmap = null; // 当前图片
	protected Bitmap spareBitmap = null; // 备用图片
	protected Bitmap extraBitmap = null; // 备用图片2
	protected Bitmap restartBitmap = null; // 重来图标
	protected Bitmap cardBitmap = null; // 牌图片
	protected Bitmap[] spareBitmaps = null; // 备用牌切片图片
	protected boolean enabled = true;
	protected long lastClickTime = 0; // 上次点击时间用于实现按两下的行为
	protected String leftText = "";
	protected String rightText = "";
	private String serviceName = "";

	/**
	 * cardStates below is static, so every instance shares it; the constructor sets all 54 entries
	 * back to -1, and countCard only ever touches indices 0 to 13.
	 */
	public static int CARD_COUNT = 54;
	// 卡牌状态数组，初始为-1，每记一张加1
	public static int[] cardStates = new int[CARD_COUNT];
	protected int offsetX = 0;
	protected int cardWidth; // 背景宽度

	/**
	 * onTouchEvent flips this between 0 and screenWidth, and it is passed as the first argument of
	 * setLayout.
	 */
	protected int scrollOffset = 0; // 偏移状态(0为左，screenWidth为右)
	protected int verticalGravity = Gravity.TOP; // 垂直对齐方式（Gravity值）
	protected int horizontalGravity = Gravity.RIGHT; // 水平对齐方式（Gravity值）
	
	/**
	 * loadBitmaps sets these to one fourteenth of the card sheet height and one quarter of its
	 * width; they stay doubles so markCard multiplies them before the final int cast.
	 */
	protected double cellHeight = 0; // 一行的高度
	protected double cellWidth = 0;	// 一项的宽度

	/**
	 * 追加加载牌
	 * @param from 来源
	 */
	public void addCardsFromString(String from) {
		// Every character is converted before any card is counted; e.g. "A3" becomes 6 then 13,
		// which countCard records in rows 6 and 13.
		char[] charArray = from.toCharArray();
		ArrayList<Integer> resultList = new ArrayList<Integer>();
		for (char c : charArray) {
			int value = charToValue(c);
			resultList.add(value);
		}
		for (Integer val : resultList) {
			countCard(val);
		}
	}
	/**
	 * 数字/字母转为牌类型
	 * @param c 输入字符
	 * @return 牌类型，范围从0到13
	 */
	private int charToValue(char c) {
		// Letters A to E and digits 1 to 9 are remapped by the table; '0' falls to the default and
		// parses as 0, while any other character prints a stack trace and also yields 0, so it is
		// counted in row 0.
		int result = 0;
		switch (c) {
		case 'A':
			result = 6;
			break;
		case 'B':
			result = 5;
			break;
		case 'C':
			result = 4;
			break;
		case 'D':
			result = 3;
			break;
		case 'E':
			result = 0;
			break;
		case '1':
			result = 2;
			break;
		case '2':
			result = 1;
			break;
		case '3':
			result = 13;
			break;
		case '4':
			result = 12;
			break;
		case '5':
			result = 11;
			break;
		case '6':
			result = 10;
			break;
		case '7':
			result = 9;
			break;
		case '8':
			result = 8;
			break;
		case '9':
			result = 7;
			break;
		default:
			try {
				result = Integer.parseInt("" + c);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return result;
	}
	
	public LandscapeCardRecorderView(Context context) {
		// setLayout below reads the size of currentBitmap, which stays null until loadBitmaps
		// assigns it, so this order is required.
		super(context);

		// 加载资源
		loadBitmaps(context);

		// 刷新
		resetCards(false);

		// 初始化尺寸
		setLayout(scrollOffset,verticalGravity,horizontalGravity,currentBitmap.getWidth(), currentBitmap.getHeight());

		//清空牌记
		for (loopIndex = 0; loopIndex < 54; loopIndex++) {
			// This clearing runs after layout and overwrites any states left in the shared static
			// array by an earlier instance.
			cardStates[loopIndex] = -1;
		}
	}

	/**
	 * 加载资源
	 */
	private void loadBitmaps(Context context) {
		Resources res = context.getResources();

		// 横屏背景
		Bitmap back = BitmapFactory.decodeResource(res, R.drawable.vbg_null);
		// scaleBitmap may hand back the same object, so the source is recycled only when a
		// different bitmap came back and the one in use is never released.
		landscapeBitmap = scaleBitmap(back, (int) (screenHeight * .55f), 1);
		if (!back.equals(landscapeBitmap)) {
			back.recycle();
			back = null;
		}

		// 背景宽度
		cardWidth = landscapeBitmap.getWidth();

		// 竖的logo
		Bitmap logo_bmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(logo_bmp, landscapeBitmap.getHeight() / 4, 1);
		if (!logo_bmp.equals(portraitBitmap)) {
			logo_bmp.recycle();
			logo_bmp = null;
		}

		// 加载卡牌背景并缩放
		Bitmap card = BitmapFactory.decodeResource(res, R.drawable.vcardlf);
		// The card sheet is sized from 90% of the background height and split into 4 columns by 14
		// rows; e.g. a 120 by 280 sheet gives cells 30 wide and 20 high.
		cardBitmap = scaleBitmap(card, (int) (float) (landscapeBitmap.getHeight() * 0.9), 1);
		cellWidth = cardBitmap.getWidth() / 4.0; // 每列
		cellHeight = cardBitmap.getHeight() / 14.0; // 每行

		// 回收缩放前的图片
		if (!card.equals(cardBitmap)) {
			card.recycle();
			card = null;
		}

		// 默认为横向
		currentBitmap = landscapeBitmap;
		// orientation starts at modePortrait (1) while currentBitmap is the landscape background,
		// which is the state in which onDraw draws the card sheet.
		orientation = modePortrait;

		serviceName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 * 回收指定图片
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	/**
	 * 画logo区
	 */
	private void drawLogo(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
	}

	private void drawCards(Canvas canvas) {
		Bitmap cards = cardBitmap;
		Paint paint = new Paint();
		// The sheet is inset by one twelfth of the background width and height.
		canvas.drawBitmap(cards, landscapeBitmap.getWidth() / 12, landscapeBitmap.getHeight() / 12, paint);
	}

	/**
	 * 关闭按钮点击处理
	 */
	public void closeRecorder() {
		long time = System.currentTimeMillis();
		// A first tap only shows a toast and stores the time; a second tap within 2000 ms opens
		// HomeActivity in a new task, which a service context needs to start an activity, and
		// stops the service.
		if (time - lastClickTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = time;
		} else {
			// 回到主页
			Intent localIntent = new Intent();
			localIntent.setClass(service.getApplicationContext(), HomeActivity.class);
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(localIntent);
			service.stopSelf();
		}
	}

	public static int loopIndex = 0;
	public static int lastValueIndex = 0;
	
	/*
	 * 牌值记录方法：累加对应牌的状态并擦除对应位置
	 */
	public void countCard(int value) {
		// 54 and 53 mark cells 0 and 1 of row 0 without changing a counter; 0 and 14 increment row
		// 0; any other value uses value % 13 as the row, with remainder 0 going to row 13. E.g. a
		// first 5 moves cardStates[5] from -1 to 0 and erases row 5, column 0, and a second 5
		// erases column 1.
		try {
			if (value == 54) {
				markCard(0, 0);
			} else if (value == 53) {
				markCard(0, 1);
			} else if (value == 14 || value == 0) {
				lastValueIndex = 0;
				cardStates[lastValueIndex]++;
				markCard(lastValueIndex, cardStates[lastValueIndex]);
			} else {
				for (lastValueIndex = 0; lastValueIndex < 14; lastValueIndex++) {
					if (value % 13 == lastValueIndex) {
						if (lastValueIndex == 0) {
							lastValueIndex = 13;
						}
						cardStates[lastValueIndex]++;
						break;
					}
				}
				markCard(lastValueIndex, cardStates[lastValueIndex]);
			}
		} catch (Exception e) {
			Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Despite the local names, the row gives the vertical offset (cellHeight * row) and the
	 * counter gives the horizontal one (cellWidth * counter); rows outside 0 to 13 leave both
	 * offsets at 0.
	 */
	public void markCard(int lastValueIndex, int cardStateIndex) {
		// 纵向偏移
		double leftIndex = cellHeight * lastValueIndex;
		// 横向偏移
		double topIndex = cellWidth * cardStateIndex;
		int eleft = 0;
		int etop = 0;
		// 过滤超出界限的位置
		if (lastValueIndex >= 0 && lastValueIndex < 14) {
			etop = (int) leftIndex;
			eleft = (int) topIndex;
		}
		// 匹配坐标，画擦除记号
		eraseCardPixels(eleft, etop);
	}

	/**
	 * With false this only redraws; with true it decodes and scales a fresh card sheet in place of
	 * the erased one and sets every counter back to -1.
	 */
	public void resetCards(boolean canReset) {
		if (canReset) {
			// 恢复所有卡牌的内容
			Bitmap card = BitmapFactory.decodeResource(getResources(), R.drawable.vcardlf);
			card = scaleBitmap(card, (int) (float) (landscapeBitmap.getHeight() * 0.9), 1);
			cardBitmap = card;

			loopIndex = 0;
			// 清空擦除记牌
			lastValueIndex = 0;

			// 全部重置为-1
			for (loopIndex = 0; loopIndex < 54; loopIndex++) {
				cardStates[loopIndex] = -1;
			}
		}
		refresh();
	}

	/**
	 * 回收图片资源
	 */
	@Override
	public void toggle() {

		// super.toggle runs first, then every bitmap is released; orientation -1 keeps onDraw from
		// calling drawCards, and the null currentBitmap stops touch and configuration handling
		// from reaching released images.
		super.toggle();

		// 回收图片
		orientation = -1;
		currentBitmap = null;

		recycleBitmap(portraitBitmap);
		portraitBitmap = null;
		recycleBitmap(landscapeBitmap);
		landscapeBitmap = null;
		recycleBitmap(spareBitmap);
		spareBitmap = null;
		recycleBitmap(extraBitmap);
		extraBitmap = null;
		recycleBitmap(cardBitmap);
		cardBitmap = null;

		if (spareBitmaps != null) {
			for (int i = 0; i < spareBitmaps.length; i++) {
				recycleBitmap(spareBitmaps[i]);
			}
			spareBitmaps = null;
		}
	}

	public void eraseCardPixels(int eX, int eY) {
		// 将对应区域的像素变为透明，作为橡皮擦
		Bitmap bitmap = cardBitmap;
		try {
			// eX counts from the right edge, so counter 0 clears the rightmost cellWidth columns
			// and higher counters move left; rows run down from eY for cellHeight pixels. x
			// outside the bitmap and negative y are skipped, and any exception is logged, leaving
			// earlier clears in place.
			for (int i = bitmap.getWidth() - eX - 1; i >= bitmap.getWidth() - eX - cellWidth; i--) {
				for (int j = eY; j < eY + cellHeight; j++) {
					if (j < 0) {
						continue;
					} else if (i >= bitmap.getHeight()) {
						continue;
					}
					if (i < 0 || i >= bitmap.getWidth()) {
						continue;
					} else {
						bitmap.setPixel(i, j, Color.TRANSPARENT);
					}
				}
			}
			refresh();
		} catch (Exception e) {
			Log.e("超出边界", bitmap.getHeight() + "，" + bitmap.getHeight() / 14 + "，" + bitmap.getWidth() / 4);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Once toggle has released the bitmaps, configuration changes are ignored.
		if (currentBitmap == null) return;
		int ori = newConfig.orientation;
		// Portrait shows the logo at bottom-left and landscape the background at top-right, both
		// with scrollOffset 0; other values keep the previous settings but still relayout.
		switch (ori) {
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = 0;
			currentBitmap = portraitBitmap;
			verticalGravity = Gravity.BOTTOM;
			horizontalGravity = Gravity.LEFT;
			scrollOffset = 0;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = 1;
			currentBitmap = landscapeBitmap;
			verticalGravity = Gravity.TOP;
			horizontalGravity = Gravity.RIGHT;
			scrollOffset = 0;
			break;
		}

		setLayout(scrollOffset,verticalGravity,horizontalGravity,currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	/**
	 * onDraw使用的方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawLogo(canvas);
		// Cards are drawn only in mode 1, on top of the background drawn by drawLogo.
		if (orientation == 1) {
			drawCards(canvas);
		}
	}

	/**
	 * 触摸事件，锁住事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}

		// Zones are fractions of the background height: height 200 gives 80 and 120, so lifts
		// above y 80 resume the host service, below y 120 flip the side, and lifts in between
		// still relayout.
		int backgroundHeight = landscapeBitmap.getHeight();
		int lowerZoneY = (int) (backgroundHeight * 0.6);
		int upperZoneY = (int) (backgroundHeight * 0.4);

		// 只处理抬起事件，避免乱套
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());

		switch (orientation) {
		case modeHome:
			closeRecorder();
			return true;
		case modePortrait:
			// 点击切屏功能区
			if (event.getY() < upperZoneY) {
				Log.e(logTag, "玩家点击了切换到横屏" + upperZoneY + "," + backgroundHeight + "，" + serviceName);

				// The service is cast by the simple class name read in loadBitmaps; any other
				// service gets no resume call.
				if (serviceName.equals("Child_DtmjLfDdzService")) {
					((Child_DtmjLfDdzService) service).resumeViews();
				} else if (serviceName.equals("Child_Xymj_DdzLfService")) {
					((Child_Xymj_DdzLfService) service).resumeModules();
				} else if (serviceName.equals("Child_Wl_LfDdzService")) {
					((Child_Wl_LfDdzService) service).resumeModules();
				}
			}
			
			// 点击切换组件位置
			if (event.getY() > lowerZoneY) {
				// 现行 = 另一个状态
				scrollOffset = ((scrollOffset == 0) ? screenWidth : 0);
				Log.e("原始值", scrollOffset + "");
			}
			break;
		case modeLandscape:
			// Mode 2 returns to mode 1 with the landscape background.
			currentBitmap = landscapeBitmap;
			orientation = modePortrait;
			break;
		default:
			return super.onTouchEvent(event);
		}
		Log.e("左右切换", ":::" + scrollOffset);
		// Every handled case recomputes the layout from currentBitmap and pushes it to the window
		// before redrawing.
		setLayout(scrollOffset, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;
	}
}
