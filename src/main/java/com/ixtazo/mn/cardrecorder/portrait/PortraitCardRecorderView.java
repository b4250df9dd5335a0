/*
 * Shows a floating strip that is a logo in portrait and, in landscape, a row of remaining-card
 * counts drawn as number tiles beside a restart icon. loadBitmaps cuts a number strip into four
 * square tiles through splitCards. reset fills nine counters, removeCard maps a card number to a
 * counter and lowers it, and drawCards draws tile count-1 for each counter above zero. toggle
 * releases the bitmaps, after which the null currentBitmap check stops drawing and touch handling.
 * Lifts in mode 1 ask the host service to pause or, via ClickThrottle, to reset the game, while in
 * mode 0 a double tap stops everything.
 */
package com.ixtazo.mn.cardrecorder.portrait;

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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiSpeService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HskuaiService;

public class PortraitCardRecorderView extends ToggleOverlay {

	public final String logTag = getClassName();

	// 显示模式：0为竖屏图标，1为横屏记牌
	private final int modeHome = 0;
	private final int modePortrait = 1;
	private final int modeLandscape = 2;

	/**
	 * Set from the landscape strip's height; the logo and restart icon are scaled to it so all
	 * share one row height.
	 */
	protected int frameHeight; // 每行高度
	protected int orientation = -1; // 屏幕方向
	protected int cellSize = 0; // 一个牌的大小

	protected Bitmap portraitBitmap = null; // 竖图
	protected Bitmap landscapeBitmap = null; // 横图
	protected Bitmap currentBitmap = null; // 当前图片
	protected Bitmap spareBitmap = null; // 备用图片
	protected Bitmap extraBitmap = null; // 备用图片2
	protected Bitmap restartBitmap = null; // 重来图标
	protected Bitmap[] cardBitmaps = null; // 牌切片图片
	/**
	 * Counts 1 to 4 select a tile in drawCards; 0 or less draws nothing for that slot.
	 */
	protected int[] cardCounts; // 每个牌的数量
	protected boolean enabled = true;
	protected long lastClickTime = 0; // 上次点击时间用于实现按两下的行为
	protected String leftText = "";
	protected String rightText = "";
	private String serviceName = "";

	public PortraitCardRecorderView(Context context) {
		super(context);

		// 加载资源
		loadBitmaps(context);

		// reset runs after loadBitmaps and before initLayoutParams, which reads currentBitmap's
		// size; show then puts the view on screen.
		reset(0);

		// 初始化尺寸
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());

		// 现在显示
		show();
	}

	/**
	 * 加载资源
	 */
	private void loadBitmaps(Context context) {
		Resources res = context.getResources();

		// 配牌
		Bitmap ch_bmp = BitmapFactory.decodeResource(res, R.drawable.voutcard_four_hss);
		// The strip is sized from 12.8% of screenHeight.
		landscapeBitmap = scaleBitmap(ch_bmp, (int) (screenHeight * .128f), 1);
		if (!ch_bmp.equals(landscapeBitmap)) {
			ch_bmp.recycle();
			ch_bmp = null;
		}

		// 每行高度
		frameHeight = landscapeBitmap.getHeight();

		// 竖的logo
		Bitmap logo_bmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(logo_bmp, frameHeight, 1);
		if (!logo_bmp.equals(portraitBitmap)) {
			logo_bmp.recycle();
			logo_bmp = null;
		}

		// 加载牌图片并分割
		Bitmap card_bmp = BitmapFactory.decodeResource(res, R.drawable.num_red);
		// The number strip is scaled from 48.4% of the row height; cellSize is a quarter of its
		// width capped at its height so tiles stay square and inside it, e.g. 240 by 50 gives 50.
		Bitmap cards_bmp = scaleBitmap(card_bmp, (int) (landscapeBitmap.getHeight() * .484f), 1);
		if (!card_bmp.equals(cards_bmp)) {
			card_bmp.recycle();
			card_bmp = null;
		}

		// 一个牌裁切出来的结果大小
		cellSize = cards_bmp.getWidth() / 4;
		cellSize = cellSize > cards_bmp.getHeight() ? cards_bmp.getHeight() : cellSize;
		splitCards(cards_bmp);
		// splitCards has already recycled the strip, so this check prevents a second recycle.
		if (cards_bmp.isRecycled() == false) {
			cards_bmp.recycle();
		}

		// 重来图标
		Bitmap restart = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(restart, frameHeight, 1);
		if (!restart.equals(restartBitmap)) {
			restart.recycle();
			restart = null;
		}

		// 现在是竖的
		currentBitmap = portraitBitmap;
		// Starts in mode 0, which shows the logo and routes taps to closeRecorder.
		orientation = 0;

		serviceName = ServiceStopper2.getContextSimpleName(context);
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
	 * 画牌
	 */
	private void drawCards(Canvas canvas) {
		if (cardBitmaps == null) {
			return;
		}
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		// 空白部分
		int left = (int) (2.7 * cellSize);
		if (cardCounts == null) {
			return;
		}
		for (int i = 0; i < cardCounts.length; i++) {
			int count = cardCounts[i];
			if (count > 0) {
				// count - 1 indexes one of the four tiles, so only counts 1 to 4 can be drawn;
				// reset never goes above 4 and removeCard only lowers counts.
				int cardIndex = count - 1;
				Bitmap cardBitmap = cardBitmaps[cardIndex];
				canvas.drawBitmap(cardBitmap, left + cellSize * i, cellSize, paint);
			}
		}
	}

	/**
	 * 画重试区域
	 */
	private void drawRestart(Canvas canvas) {
		Bitmap bmp = restartBitmap;
		Paint paint = new Paint();
		// The restart icon sits at one eighth of the background width, on the top edge.
		canvas.drawBitmap(bmp, landscapeBitmap.getWidth() / 8, 0, paint);
	}

	/**
	 * 关闭按钮点击处理
	 */
	public void closeRecorder() {
		long time = System.currentTimeMillis();
		// Same double tap as the landscape view, except that after stopSelf
		// ServiceStopper2.stopAllServices is also called.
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
			ServiceStopper2.stopAllServices(getContext());
		}
	}

	/**
	 * 初始化牌数
	 * 
	 * @param type
	 *            游戏类型
	 */
	public void reset(int type) {
		Log.e("牌类游戏", "类型:" + type);
		// A new nine-entry array replaces the old one, so after a reset slots 1 to 8 show the
		// four-count tile and slot 0 shows nothing.
		cardCounts = new int[9];
		for (int i = 0; i < 9; i++) {
			// 第一项为0，其余为4
			if (i == 0) {
				cardCounts[i] = 0;
			} else {
				cardCounts[i] = 4;
			}
		}
		// 清空文本
		appendText("", "left");
		appendText("", "right");
		refresh();
	}

	/**
	 * 切割成四张牌图片
	 */
	protected void splitCards(Bitmap bitmap) {
		cardBitmaps = new Bitmap[4];
		for (int i = 0; i < cardBitmaps.length; i++) {
			// 裁切
			cardBitmaps[i] = android.graphics.Bitmap.createBitmap(bitmap, i * cellSize, 0, cellSize, cellSize);
		}
		bitmap.recycle();
	}

	/**
	 * Empty text clears the chosen side; otherwise text is joined with "|", e.g. "a" then "b"
	 * gives "a|b"; any other where value changes nothing but still refreshes.
	 */
	public void appendText(String text, String where) {
		if (where.equals("left")) {
			if (text == "" || leftText == "") {
				leftText = text;
			} else {
				leftText += "|" + text;
			}
		}
		if (where.equals("right")) {
			if (text == "" || rightText == "") {
				rightText = text;
			} else {
				rightText += "|" + text;
			}
		}
		refresh();
	}

	/**
	 * 回收图片资源
	 */
	@Override
	public void toggle() {

		// As in the landscape view, super.toggle runs first; orientation -1 and the null
		// currentBitmap then keep onDraw and onTouchEvent away from the released images.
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
		recycleBitmap(restartBitmap);
		restartBitmap = null;

		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; i++) {
				recycleBitmap(cardBitmaps[i]);
			}
			cardBitmaps = null;
		}
	}

	public void removeCard(int number) {
		int cardIndex = 0;
		if (number < 1) {
			Log.e(logTag, "illegal value:" + number);
			return;
		}
		if (number > 14) {
			Log.e(logTag, "illegal value:" + number);
			return;
		}
		// Only 1, 2 and 8 to 14 get through these checks.
		if (number == 3 || number == 4 || number == 5 || number == 6 || number == 7) {
			Log.e(logTag, "illegal value:" + number);
			return;
		}
		// 1 goes to slot 2, 2 to slot 1, 14 to slot 0, others to 16 - number, so 8 goes to slot 8
		// and 13 to slot 3; repeated calls can push a count below 0, which drawCards skips.
		switch (number) {
		case 1:
			cardIndex = 3 - 1;
			break;
		case 2:
			cardIndex = 3 - 2;
			break;
		case 14:
			cardIndex = 0;
			break;
		default:
			cardIndex = 16 - number;
			break;
		}
		cardCounts[cardIndex]--;
		refresh();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			// Any exception, including the null currentBitmap after toggle, is caught and printed,
			// and the window keeps its previous layout.
			super.onConfigurationChanged(newConfig);
			int ori = newConfig.orientation;
			switch (ori) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = 0;
				currentBitmap = portraitBitmap;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = 1;
				currentBitmap = landscapeBitmap;
				break;
			}

			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());

			windowManager.updateViewLayout(this, layoutParams);
		} catch (Exception ex) {
			System.out.println("sdview err:" + ex);
		}
	}

	/**
	 * onDraw使用的方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawLogo(canvas);
		// Cards and the restart icon appear only in mode 1 and only while bitmaps are loaded.
		if (orientation == 1 && currentBitmap != null) {
			drawCards(canvas);
			drawRestart(canvas);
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

		int iconWidth = landscapeBitmap.getWidth();
		int iconHeight = landscapeBitmap.getHeight();

		// Zones are fractions of the background width: width 500 gives a reset band from x 30 to
		// 90 and a switch area past x 400.
		int leftBorderX = (int) (iconWidth * 0.06);
		int rightBorderX = (int) (iconWidth * 0.18);
		int switchBorderX = (int) (iconWidth * 0.80);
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
			if (event.getX() > switchBorderX) {
				Log.e(logTag, "玩家点击了切换到竖屏" + switchBorderX + "," + iconWidth + "，" + serviceName);

				// The service is cast by its simple class name; other services get no pause call.
				if (serviceName.equals("Child_Xymj_HskuaiService")) {
					((Child_Xymj_HskuaiService) service).pauseModules();
				} else if (serviceName.equals("Child_Wl_HongshiSpeService")) {
					((Child_Wl_HongshiSpeService) service).pauseModules();
				}
			}

			// 点击重置功能区
			if (event.getX() > leftBorderX && event.getX() < rightBorderX) {
				// ClickThrottle.canReset gates resets, and refused taps are only logged.
				if (ClickThrottle.canReset()) {
					if (serviceName.equals("Child_Xymj_HskuaiService")) {
						((Child_Xymj_HskuaiService) service).resetGame();
					} else if (serviceName.equals("Child_Wl_HongshiSpeService")) {
						((Child_Wl_HongshiSpeService) service).resetGame();
					}
					Log.e(logTag, "玩家点击了重置");
				} else {
					Log.e(logTag, "玩家点击过于频繁，无法重置");
				}
			}
			break;
		case modeLandscape:
			currentBitmap = landscapeBitmap;
			orientation = modePortrait;
			break;
		default:
			return super.onTouchEvent(event);
		}
		// Every handled case recomputes the layout from currentBitmap and pushes it to the window
		// before redrawing.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;
	}
}
