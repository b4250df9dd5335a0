/*
 * Shows a floating overlay that tracks how many tiles of each rank remain in a mahjong variant and
 * draws that tally over a game. Bitmaps are decoded and scaled once in the constructor. The view
 * starts in an idle portrait state showing only an icon and switches to a landscape strip with
 * counts and a restart button when the device rotates. Release taps on the strip can shrink it
 * back to the icon, ask the owning service to pause or reset, or, in the idle state, start a
 * two-tap exit. toggle releases every bitmap, and drawing and touch handling then become no-ops or
 * defer to the superclass.
 */
package com.ixtazo.mn.yhp.c.l.cnmj;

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
import com.ixtazo.mn.yhp.service.adz.cnmj.Child_Cnmj_PyErService;

public class CardRecorderCnmjView extends ToggleOverlay {

	protected int landHeight;
	/**
	 * Remaining count per rank slot; a count n above zero is drawn with digit image n-1.
	 */
	protected int[] cardCounts;
	public final String tag = getClassName();

	private final int STATE_IDLE = 0;
	private final int STATE_ACTIVE = 1;
	private final int STATE_RESTARTING = 2;

	/**
	 * -1 before loading and after toggle, which routes touches to the superclass.
	 */
	protected int mode = -1;
	protected int cellSize = 0;
	protected Bitmap portraitBitmap = null;
	protected Bitmap landBitmap = null;
	protected Bitmap currentBitmap = null;
	protected Bitmap spareBitmap = null;
	protected Bitmap hideBitmap = null;
	protected Bitmap restartBitmap = null;
	protected Bitmap cardBitmaps[] = null;
	protected boolean enabled = true;
	protected long lastClickTime = 0;
	protected String hint = "";
	protected String label = "";
	/**
	 * Simple class name of the owning context, compared in onTouchEvent before casting the
	 * service.
	 */
	private String serviceName = "";

	public CardRecorderCnmjView(Context context) {
		super(context);

		// loadBitmaps must run first so that currentBitmap is set before initLayoutParams reads
		// its size.
		loadBitmaps(context);
		resetCounts(0); // 牌类问题（麻将或者扑克牌）
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	private void loadBitmaps(Context context) {
		Bitmap tmpLand, tmpText, tmpPortrait, tmp;
		Resources resources = context.getResources();
		int x, y;

		// 横
		tmpLand = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsr);
		// The strip is 11% of screenHeight, e.g. (int)(0.11f*1080) = 118 px.
		landBitmap = scaleBitmap(tmpLand, (int) (0.11f * screenHeight), 1);
		// The source is only recycled when scaleBitmap produced a new bitmap.
		if (!tmpLand.equals(landBitmap)) {
			tmpLand.recycle();
			Log.e(tag, "tmp land recycle!");
		}
		landHeight = landBitmap.getHeight();

		// 竖
		tmpPortrait = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
		portraitBitmap = scaleBitmap(tmpPortrait, landHeight, 1);
		if (!tmpPortrait.equals(portraitBitmap)) {
			tmpPortrait.recycle();
			Log.e(tag, "tmp portrait recycle!");
		}

		// text
		tmpText = BitmapFactory.decodeResource(resources, R.drawable.num_sj);
		// Digit sheet height is 48.6% of the strip, e.g. 118 px gives 57 px.
		tmp = scaleBitmap(tmpText, (int) (0.486f * landBitmap.getHeight()), 1);
		if (!tmpText.equals(tmp)) {
			tmpText.recycle();
			Log.e(tag, "text recycle!");
		}
		x = tmp.getWidth() / 8;
		y = tmp.getHeight();
		// The smaller of width/8 and height, so that eight square cells fit inside the sheet.
		cellSize = x > y ? y : x;
		splitCards(tmp);
		// splitCards has already recycled the sheet; this check avoids recycling it twice.
		if (!tmp.isRecycled()) {
			tmp.recycle();
		}

		// 重置按钮
		tmp = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(tmp, landHeight, 1);
		if (!tmp.equals(restartBitmap)) {
			tmp.recycle();
			Log.e(tag, "tmp buttonRestart recycle!");
		}

		// 最后默认是竖屏竖
		currentBitmap = portraitBitmap;
		mode = STATE_IDLE;
		// 上下文名
		serviceName = ServiceStopper2.getContextSimpleName(context);
	}

	/**
	 *背景
	 */
	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		// 画背景
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
	}

	/**回收
	 *
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	/**绘制剩余条旁边
	 *
	 */
	private void drawCardCounts(Canvas canvas) {
		int x, y;

		if (cardBitmaps == null) {
			return;
		}
		if (currentBitmap == null) {
			return;
		}

		Paint paint = new Paint();

		// 剩余开始位置
		y = cellSize;
		// Counts start 2.6 cells right of the left edge, e.g. 148 px when cellSize is 57.
		x = (int) (cellSize * 2.6);

		if (cardCounts == null) {
			return;
		}
		for (int i = 0; i < cardCounts.length; i++) {
			// Slots at zero or below are left blank.
			if (cardCounts[i] > 0) {
				canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], x + cellSize * i, y, paint);
			}
		}
	}

	/**绘制重置按钮
	 *
	 */
	private void drawRestartButton(Canvas canvas) {
		Bitmap restart = restartBitmap;
		Paint paint = new Paint();
		// 画重新开始按钮
		canvas.drawBitmap(restart, (landBitmap.getWidth() / 11), 0, paint);
	}

	public void closeRecorder() {

		long currentTime = System.currentTimeMillis();

		// Only a second tap within 2000 ms of the first leaves; earlier taps show a toast and
		// reset the timer.
		if (currentTime - lastClickTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = currentTime;
			return;
		}
		// 返回打开程序
		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		// NEW_TASK is needed when starting an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		// 结束程序
		service.stopSelf();
		ServiceStopper2.stopAllServices(getContext());
	}

	public void resetCounts(int deckType) {
		Log.e("牌类游戏", "类型:" + deckType);
	
			// Fourteen slots: slot 0 starts at 4, slots 1..13 at 8; deckType is only logged.
			cardCounts = new int[14];
			for (int i = 0; i < 14; i++) {
				if (i == 0) {
					cardCounts[i] = 4;
				} else {
					cardCounts[i] = 8;
				}
			}
	
		refresh();
	}

	protected void splitCards(Bitmap tmp) {
		cardBitmaps = new Bitmap[8];
		for (int i = 0; i < cardBitmaps.length; i++) {
			// Cell i is cut at x = cellSize*i as a cellSize square.
			cardBitmaps[i] = Bitmap.createBitmap(tmp, cellSize * i, 0, cellSize, cellSize);
		}
		tmp.recycle();
	}

	@Override
	public void toggle() {
		super.toggle();

		// After this, onDraw draws nothing and touches and configuration changes are ignored or
		// deferred.
		mode = -1;
		currentBitmap = null;
		recycleBitmap(portraitBitmap);
		portraitBitmap = null;
		recycleBitmap(landBitmap);
		landBitmap = null;
		recycleBitmap(spareBitmap);
		spareBitmap = null;
		recycleBitmap(hideBitmap);
		hideBitmap = null;
		recycleBitmap(restartBitmap);
		restartBitmap = null;
		if (cardBitmaps != null) {
			for (int i = 0; i < cardBitmaps.length; i++) {
				recycleBitmap(cardBitmaps[i]);
			}
			cardBitmaps = null;
		}
	}

	/**
	 *************************************** 逻辑部分 *********************
	 *******************************************/
	/**
	 * 点数
	 */
	public void decrementCount(int value) {
		// Maps values 1..14 to slots: 1→2, 2→1, 3..13→16-value (3→13, 13→3), 14→0; counts are not
		// floored at zero.
		if (value < 1 || value > 14) {
			Log.e(tag, "illegal value:" + value);
		} else {
			int index = 0;
			switch (value) {
			case 1:
			case 2:
				index = 3 - value;
				break;

			case 14:
				index = 0;
				break;
			default:
				index = 16 - value;
				break;
			}
			cardCounts[index]--;
			refresh();
		}
	}

	/**
	 * 屏幕方向改变时切换显示的图片
	 * */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentBitmap == null) return;

		// Other orientations leave mode and bitmap unchanged, though the layout is still
		// re-applied.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mode = STATE_IDLE;
			currentBitmap = portraitBitmap;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			mode = STATE_ACTIVE;
			currentBitmap = landBitmap;
			break;
		}
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		if (mode == STATE_ACTIVE) {
			drawCardCounts(canvas);
			drawRestartButton(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null) {
			return super.onTouchEvent(event);
		}

		int reset_left = 0;
		int reset_right = 0;
		int pictureWidth = landBitmap.getWidth();
		int pictureHeight = landBitmap.getHeight();
		int hideButtonWidth = 0;
		int portraitLeft = 0;
		// Zones are fractions of the strip width, e.g. a 1000-px strip gives reset at 70..160,
		// pause beyond 800 and the shrink zone below 50.
		reset_left = (int) (pictureWidth * 0.07);
		reset_right = (int) (pictureWidth * 0.16);
		hideButtonWidth = (int) (pictureWidth * 0.8);
		portraitLeft = (int) (pictureWidth * 0.05);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);
			switch (mode) {
			case STATE_IDLE:
				closeRecorder();
				return true;
			case STATE_ACTIVE:
				// 左边是切换竖图
				if (event.getX() < portraitLeft) {
					currentBitmap = portraitBitmap;
					mode = STATE_RESTARTING;
				}

				Log.e(tag, "玩家点击" + hideButtonWidth + "," + pictureWidth + "，" + serviceName);
				if (event.getX() > hideButtonWidth) {
					// Only the one known owner type is cast; other owners are ignored.
					if (serviceName.equals("Child_Cnmj_PyErService")) {
						Child_Cnmj_PyErService cnmj_24 = (Child_Cnmj_PyErService) service;
						cnmj_24.pauseModules();
					}

					Log.e(tag, "玩家点击了切换到竖屏");
				}

				if (event.getX() > reset_left && event.getX() < reset_right) {
					// ClickThrottle may refuse the reset, in which case the tap is only logged.
					if (ClickThrottle.canReset()) {
						if (serviceName.equals("Child_Cnmj_PyErService")) {
							Child_Cnmj_PyErService cnmj_24 = (Child_Cnmj_PyErService) service;
							cnmj_24.resetGame();
						}
						Log.e(tag, "玩家点击了重置");
					} else {
						Log.e(tag, "玩家点击过于频繁，无法重置");
					}

				}
				break;

			case STATE_RESTARTING:
				// The next release tap after shrinking restores the landscape strip.
				currentBitmap = landBitmap;
				mode = STATE_ACTIVE;
				break;
			default:
				return super.onTouchEvent(event);
			}
			// Resizes the window to whichever bitmap is now current, then redraws.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		}
		return super.onTouchEvent(event);
	}

}
