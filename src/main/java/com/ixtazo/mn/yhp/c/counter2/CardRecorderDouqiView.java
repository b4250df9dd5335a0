/*
 * Shows a floating overlay that tracks how many cards of each rank remain and draws that tally
 * over a game. The constructor decodes and scales every bitmap once and starts in an idle portrait
 * state that shows only an icon. A landscape rotation switches to a strip with per-rank counts and
 * a restart button. Release taps on the strip are passed to the owning service, chosen by its
 * class name, to pause its modules or reset the game, and decrementCount lowers one rank and
 * redraws. toggle releases every bitmap, after which drawing stops and touches go to the
 * superclass.
 */
package com.ixtazo.mn.yhp.c.counter2;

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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_Cydg1Service;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_CydgService;

/**
 * 显示扑克牌的自定义视图类
 */
public class CardRecorderDouqiView extends ToggleOverlay {

	/**
	 * Height of the scaled landscape strip; the portrait icon and the restart button are scaled to
	 * this same height.
	 */
	protected int landHeight;
	/**
	 * Remaining count per rank slot, slot 0 drawn leftmost; a count n above zero is drawn with
	 * digit image n-1, so only counts 1..8 have an image.
	 */
	protected int[] cardCounts;
	public final String tag = getClassName();

	private final int STATE_IDLE = 0; // 竖屏，只显示图标
	private final int STATE_ACTIVE = 1; // 横屏，显示剩余牌数
	private final int STATE_RESTARTING = 2; // 点击后回到横屏

	/**
	 * -1 before loading and after toggle; in that state onTouchEvent's default branch hands
	 * touches to the superclass.
	 */
	protected int mode = -1;
	/**
	 * Side of each square digit cell, also the horizontal spacing between count slots.
	 */
	protected int cellSize = 0;
	protected Bitmap portraitBitmap = null; // 竖
	protected Bitmap landBitmap = null; // 横
	protected Bitmap currentBitmap = null; // 此刻显示的画面
	protected Bitmap spareBitmap = null;
	protected Bitmap hideBitmap = null;
	protected Bitmap restartBitmap = null;
	protected Bitmap cardBitmaps[] = null;
	protected boolean enabled = true;
	/**
	 * Time of the first tap in closeRecorder's two-tap exit.
	 */
	protected long lastClickTime = 0;
	protected String hint = "";
	protected String label = "";
	/**
	 * Simple class name of the owning context, compared in onTouchEvent to decide which service
	 * type to cast to.
	 */
	private String serviceName = "";

	/**
	 * 构造函数(初始化图片加载)
	 */
	public CardRecorderDouqiView(Context context) {
		super(context);

		// loadBitmaps must run first because it sets currentBitmap, which initLayoutParams reads
		// to size the window.
		loadBitmaps(context);
		setGameType(0); // 牌类问题（麻将或者扑克牌）
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	/**
	 * 加载相关图片资源
	 */
	private void loadBitmaps(Context context) {

		Bitmap tmpLand, tmpText, tmpPortrait, tmp;
		Resources resources = context.getResources();
		int x, y;

		// 横（游戏背景图片）
		tmpLand = BitmapFactory.decodeResource(resources, R.drawable.horbgs_lai);
		// Target strip height is 12.8% of screenHeight, e.g. (int)(0.128f*1080) = 138 px on a
		// 1080-px screen.
		landBitmap = scaleBitmap(tmpLand, (int) (0.128f * screenHeight), 1);
		// Only recycle the decoded source when scaleBitmap returned a different object, otherwise
		// the kept bitmap would be recycled.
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

		// 游戏牌（一行八格的图片 分割）
		tmpText = BitmapFactory.decodeResource(resources, R.drawable.num_sj);
		// The digit sheet is scaled to 48.6% of the strip height, e.g. 138 px gives 67 px.
		tmp = scaleBitmap(tmpText, (int) (0.486f * landBitmap.getHeight()), 1);
		if (!tmpText.equals(tmp)) {
			tmpText.recycle();
			Log.e(tag, "text recycle!");
		}
		x = tmp.getWidth() / 8;
		y = tmp.getHeight();
		// Takes the smaller of width/8 and height so that eight square cells fit, e.g. a 560x67
		// sheet gives min(70, 67) = 67.
		cellSize = x > y ? y : x;
		splitCards(tmp);
		// splitCards already recycles the sheet; this check stops a second recycle.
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
	 * 背景设置
	 */
	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		// 背景画布
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
	}

	/**
	 *回收bitmap
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	/**
	 *  绘制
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

		y = cellSize;
		// Counts start 2.6 cells from the left edge, e.g. 174 px when cellSize is 67, and slot i
		// sits cellSize*i further right.
		x = (int) (cellSize * 2.6);

		if (cardCounts == null) {
			return;
		}
		for (int i = 0; i < cardCounts.length; i++) {
			// Zero or negative counts draw nothing, so exhausted ranks leave a gap.
			if (cardCounts[i] > 0) {
				canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], x + cellSize * i, y, paint);
			}
		}
	}

	/**
	 * 重新开始按钮绘制
	 */
	private void drawRestartButton(Canvas canvas) {
		// The button is drawn at the top edge, one eleventh of the strip width from the left.
		Bitmap restart = restartBitmap;
		Paint paint = new Paint();
		// 画重新开始按钮
		canvas.drawBitmap(restart, (landBitmap.getWidth() / 11), 0, paint);
	}

	/**
	 * 关闭记牌器
	 */
	public void closeRecorder() {

		long currentTime = System.currentTimeMillis();

		// A first tap, or one more than 2000 ms after the previous, only shows a toast and records
		// the time; a second tap within 2 s opens HomeActivity and stops the services.
		if (currentTime - lastClickTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = currentTime;
			return;
		}
		// 返回打开程序
		Intent intent = new Intent();
		intent.setClass(service.getApplicationContext(), HomeActivity.class);
		// NEW_TASK is needed because the activity is started from a service context rather than an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		// 停止服务
		service.stopSelf();
		ServiceStopper2.stopAllServices(getContext());
	}

	/**
	 * 重置卡牌
	 */
	public void setGameType(int deckType) {
		
		Log.e("牌类游戏", "类型:" + deckType);
		// Fifteen slots: slot 0 starts at 2, slot 1 at 4, slots 2..14 at 8; deckType is only
		// logged and does not change the layout.
		cardCounts = new int[15];
		for (int i = 0; i < 15; i++) {
			if (i == 0) {
				cardCounts[i] = 2;
			} else if (i == 1) {
				cardCounts[i] = 4;
			} else {
				cardCounts[i] = 8;
			}
		}
	
		refresh();
	}

	/**
	 * 将数字图片切分为八个计数图
	 */
	protected void splitCards(Bitmap tmp) {
		cardBitmaps = new Bitmap[8];
		for (int i = 0; i < cardBitmaps.length; i++) {
			// Cell i is cut at x = cellSize*i; the min taken in loadBitmaps keeps all eight cells
			// inside the sheet.
			cardBitmaps[i] = Bitmap.createBitmap(tmp, cellSize * i, 0, cellSize, cellSize);
		}
		// Recycles the source sheet, so callers must not use it afterwards.
		tmp.recycle();
	}

	/**
	 * 回收所有的bitmap,将图片资源重置为[null]
	 * */
	@Override
	public void toggle() {
		super.toggle();

		// With mode -1 and currentBitmap null, onDraw draws nothing, onConfigurationChanged
		// returns early and onTouchEvent defers to the superclass.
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

	//******************* 逻辑部分 *********************//

	/**
	 * 处理获取到的信息
	 * */
	public void decrementCount(int value) {
		// Maps values 1..15 to slots: 1→3, 2→2, 3..13→17-value (3→14, 13→4), 14→1, 15→0; counts
		// are not floored at zero.
		if (value < 1 || value > 15) {
			Log.e(tag, "illegal value:" + value);
		} else {
			int index;
			switch (value) {
			case 1:
			case 2:
				index = 4 - value;
				break;
			case 14:
				index = 1;
				break;
			case 15:
				index = 0;
				break;
			default:
				index = 17 - value;
				break;
			}
			cardCounts[index]--;
			refresh();
		}
	}

	/**
	 * 回调函数
	 * */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentBitmap == null) {
			return;
		}

		// Other orientations keep the current mode and bitmap, but the layout is still re-applied.
		switch (newConfig.orientation) {// 选择竖图
		case Configuration.ORIENTATION_PORTRAIT:
			mode = STATE_IDLE;
			currentBitmap = portraitBitmap;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:// 选择横图
			mode = STATE_ACTIVE;
			currentBitmap = landBitmap;
			break;
		}
		// The window is resized because the portrait icon and the landscape strip differ in size.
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

	/**
	 *  处理用户触摸相关操作
	 * */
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
		// Hot zones are fractions of the strip width, e.g. a 1000-px strip gives reset between 70
		// and 160 and the pause zone beyond 800.
		reset_left = (int) (pictureWidth * 0.07);
		reset_right = (int) (pictureWidth * 0.16);
		hideButtonWidth = (int) (pictureWidth * 0.8);

		// 玩家点击屏幕时候
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);
			switch (mode) {
			case STATE_IDLE:
				// In the idle state any release tap counts toward the two-tap exit.
				closeRecorder();
				return true;
			case STATE_ACTIVE:
				Log.e(tag, "玩家点击" + hideButtonWidth + "," + pictureWidth + "，" + serviceName);
				if (event.getX() > hideButtonWidth) {
					// Owners with any other class name are ignored.
					if (serviceName.equals("Child_DouqiWx_CydgService")) {
						Child_DouqiWx_CydgService doupa = (Child_DouqiWx_CydgService) service;
						doupa.pauseModules();
					} else if (serviceName.equals("Child_DouqiWx_Cydg1Service")) {
						Child_DouqiWx_Cydg1Service cydg = (Child_DouqiWx_Cydg1Service) service;
						cydg.pauseModules();
					}

					Log.e(tag, "玩家点击了切换到竖屏");
				}

				if (event.getX() > reset_left && event.getX() < reset_right) {
					// ClickThrottle decides whether a reset is allowed now; refused taps are only
					// logged.
					if (ClickThrottle.canReset()) {
						if (serviceName.equals("Child_DouqiWx_CydgService")) {
							Child_DouqiWx_CydgService doupa = (Child_DouqiWx_CydgService) service;
							doupa.resetGame();
						} else if (serviceName.equals("Child_DouqiWx_Cydg1Service")) {
							Child_DouqiWx_Cydg1Service cydg = (Child_DouqiWx_Cydg1Service) service;
							cydg.resetGame();
						}
						Logger.writeLog("玩家重置 \n");
						Log.e(tag, "玩家点击了重置");
					} else {
						Log.e(tag, "玩家点击过于频繁，无法重置");
					}

				}
				break;
			case STATE_RESTARTING:
				// A tap in this state restores the landscape strip.
				currentBitmap = landBitmap;
				mode = STATE_ACTIVE;
				break;
			default:
				return super.onTouchEvent(event);
			}
			// Each handled release re-applies the window size for the current bitmap and redraws.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		}
		return super.onTouchEvent(event);
	}

}
