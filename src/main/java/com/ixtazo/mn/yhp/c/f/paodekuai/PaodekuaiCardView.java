/*
 * Floating card-counter overlay for Paodekuai that shows a logo in portrait and, in landscape, a
 * strip with a remaining-count tile for each of 11 ranks plus a restart button. reset fills
 * cardCounts for one of two deck setups, markPlayed lowers the count of a reported rank, and
 * onDraw paints a tile chosen by each count. Orientation changes swap the bitmap and resize the
 * window through initLayoutParams and updateViewLayout. In portrait a second tap closes the
 * overlay; in landscape, taps call the service's portrait-switch or round-reset hooks.
 */
package com.ixtazo.mn.yhp.c.f.paodekuai;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.BottomCenterOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkErService;

/**
 * 跑得快记牌器的悬浮视图
 */
public class PaodekuaiCardView extends BottomCenterOverlay {
	public final String logTag = getClassName();
	//记牌器状态
	private final int modeZero = 0;
	/**
	 * orientationMode values: modeZero is portrait with the logo, modeOne is landscape with the
	 * count strip.
	 */
	private final int modeOne = 1;
	private final int modeTwo = 2;
	//===========记牌器实例属性
	// 窗口方向标记
	protected int orientationMode = -1;
	// 牌图片等宽度和高度
	protected int cardWidth = 0, cardHeight;
	// 各种背景
	protected Bitmap portraitBitmap = null, landscapeBitmap = null, currentBitmap = null,overlayBitmap = null,backBitmap = null,restartBitmap=null;
	protected Bitmap[] cardBitmaps = null;

	/**
	 * Remaining cards per rank: index 0 is the 2, index 1 the A, and indices 2 to 10 the values 13
	 * down to 5 given to markPlayed.
	 */
	protected int[] cardCounts;

	// 上次点击时间
	protected long lastClickTime = 0;
	private String activityName="";

	/**
	 * Starts in 16-card mode and sizes the window to the portrait logo chosen in loadBitmaps
	 * before showing.
	 */
	public PaodekuaiCardView(Context context) {

		super(context);
		loadBitmaps(context);
		this.reset(0);// 初始化记牌器
		this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		this.show();
	}

	private void loadBitmaps(Context context) {
		Resources res = context.getResources();
		// 记牌器背景图片
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbg_one_spe);
		// Strip is 12.8% of screen height, e.g. 1080 gives 138; that height also sizes the logo
		// and restart button.
		this.landscapeBitmap = scaleBitmap(bitmap, (int) (this.screenHeight * 0.128f), 1);
		if (!bitmap.equals(this.landscapeBitmap)) {
			bitmap.recycle();
		}
		this.cardHeight = this.landscapeBitmap.getHeight();// 设置卡牌高度属性
		//logo
		bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		this.portraitBitmap = scaleBitmap(bitmap, this.cardHeight, 1);
		if (!bitmap.equals(this.portraitBitmap)) {
			bitmap.recycle();
		}
		// 数字图片
		bitmap = BitmapFactory.decodeResource(res, R.drawable.num_red);
		// Digit strip is 48.6% of the strip height, e.g. 138 gives 67.
		Bitmap cardsBitmap = scaleBitmap(bitmap, (int) (this.landscapeBitmap.getHeight() * 0.486f), 1);
		if (!bitmap.equals(cardsBitmap)) {
			bitmap.recycle();
		}
		// 切割图片
		this.cardWidth = cardsBitmap.getWidth() / 4;// 设置卡牌宽度定义
		if (this.cardWidth > cardsBitmap.getHeight()) {
			this.cardWidth = cardsBitmap.getHeight();// 如果宽度比高度大，就设置宽度为高度
		}
		this.splitCardBitmaps(cardsBitmap);
		// splitCardBitmaps has already recycled the strip, so this check stops a second recycle.
		if (!cardsBitmap.isRecycled()) {
			cardsBitmap.recycle();
		}
		// 重启按钮
		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		this.restartBitmap = scaleBitmap(bitmap, this.cardHeight, 1);
		if (!bitmap.equals(this.restartBitmap)) {
			bitmap.recycle();
		}
		//记牌器默认显示竖屏背景图
		this.currentBitmap = this.portraitBitmap;
		this.orientationMode = this.modeZero;
		//获取上下文的类名
		this.activityName = ServiceStopper2.getContextSimpleName(context);
	}

	// 画图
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
	 * Draws a tile for each rank with a count above 0, using tile count - 1, starting 2.6 tiles in
	 * and one tile down. Example: cardWidth 16 gives basicWidth 41, so index 3 lands at x 89, y
	 * 16.
	 */
	private void drawCards(Canvas canvas) {
		if (this.cardBitmaps == null) {
			return;
		}
		if (this.currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		//左侧留出2.6个卡牌的宽度
		int basicWidth = (int) (this.cardWidth * 2.6);
		if (this.cardCounts == null) {
			return;
		}
		for (int i = 0; i < this.cardCounts.length; i++) {
			if (this.cardCounts[i] > 0) {
				canvas.drawBitmap(this.cardBitmaps[this.cardCounts[i] - 1], this.cardWidth * i + basicWidth,
					this.cardWidth, paint);
			}
		}
	}
	// 画重启按钮
	private void drawRestartButton(Canvas canvas) {
		Bitmap bitmap = this.restartBitmap;
		Paint paint = new Paint();
		// Button starts a ninth of the strip width from the left, inside the 6%–18% band
		// onTouchEvent treats as reset.
		canvas.drawBitmap(bitmap, this.landscapeBitmap.getWidth() / 9, 0, paint);
	}
	/**
	 * A new array is built each call, dropping earlier decrements. Mode 0 totals 1 + 3 + 9 × 4 =
	 * 40 cards; any other mode 1 + 1 + 3 + 8 × 4 = 37.
	 */
	public void reset(int counterMode) {
		this.cardCounts = new int[11];
		if (counterMode == this.modeZero) {
			android.util.Log.e("牌类游戏", "16张跑得快");
			for (int i = 0; i < 11; i++) {
				if (i == 0) {
					this.cardCounts[i] = 1;// 2只有一张
				} else if (i == 1) {
					this.cardCounts[i] = 3;// A只有三张
				} else {
					this.cardCounts[i] = 4;
				}
			}
		} else {
			android.util.Log.e("牌类游戏", "15张跑得快");
			for (int i = 0; i < 11; i++) {
				if (i == 0) {
					this.cardCounts[i] = 1;// 2只有一张
				} else if (i == 1) {
					this.cardCounts[i] = 1;// A只有一张
				} else if (i == 2) {
					this.cardCounts[i] = 3;// K只有三张
				} else {
					this.cardCounts[i] = 4;
				}
			}
		}
		this.refresh();
	}

	/**
	 * Cuts four square tiles of side cardWidth left to right, tile i at x = cardWidth × i, then
	 * recycles the strip.
	 */
	protected void splitCardBitmaps(Bitmap cardBitmap) {
		this.cardBitmaps = new Bitmap[4];
		for (int i = 0; i < this.cardBitmaps.length; i++) {
			this.cardBitmaps[i] = Bitmap.createBitmap(cardBitmap, this.cardWidth * i, 0, this.cardWidth, this.cardWidth);
		}
		cardBitmap.recycle();
	}

	/**
	 * Lowers the count for a value from 1 to 13; 3, 4 and out-of-range values are logged and
	 * ignored. 1 maps to index 1, 2 to index 0, others to 15 - value, so 13 goes to 2 and 5 to 10.
	 * Counts are not clamped and can fall below 0, which drawCards leaves empty.
	 */
	public void markPlayed(int index) {
		try {
			if (index < 1 || index > 13 || index == 3 || index == 4) {
				android.util.Log.e(this.logTag, "illegal value:" + index);
				return;
			}
			switch (index) {
			case 1:
				index = 1;// A
				break;
			case 2:
				index = 0;// 2
				break;
			default:
				index = 15 - index;
				break;
			}
			this.cardCounts[index]--;
			this.refresh();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * After the base dismiss, releases every bitmap and nulls currentBitmap, so later touches fall
	 * through to the base class.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		this.orientationMode = -1;
		this.currentBitmap = null;
		this.recycleBitmap(this.portraitBitmap);
		this.portraitBitmap = null;
		this.recycleBitmap(this.landscapeBitmap);
		this.landscapeBitmap = null;
		this.recycleBitmap(this.overlayBitmap);
		this.overlayBitmap = null;
		this.recycleBitmap(this.backBitmap);
		this.backBitmap = null;
		this.recycleBitmap(this.restartBitmap);
		this.restartBitmap = null;
		if (this.cardBitmaps != null) {
			for (int x = 0; x < this.cardBitmaps.length; x++) {
				this.recycleBitmap(this.cardBitmaps[x]);
			}
			this.cardBitmaps = null;
		}
	}

	/**
	 * First tap only shows a toast; a second within 2000 ms opens HomeActivity, stops this service
	 * and then all services through ServiceStopper2.
	 */
	public void returnToHome() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - this.lastClickTime <= 2000) {
			final Intent intent = new Intent();
			intent.setClass(this.service.getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.service.startActivity(intent);
			this.service.stopSelf();
			//关闭所有服务
			ServiceStopper2.stopAllServices(this.getContext());
		} else {
			Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			this.lastClickTime = currentTime;
		}
	}

	/**
	 * Once bitmaps are released, getWidth throws and the catch only prints the error.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			int orientation = newConfig.orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				this.orientationMode = this.modeZero;
				this.currentBitmap = this.portraitBitmap;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				this.orientationMode = this.modeOne;
				this.currentBitmap = this.landscapeBitmap;
				break;
			default:
				break;
			}
			this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			this.windowManager.updateViewLayout(PaodekuaiCardView.this, this.layoutParams);
		} catch (Exception exc) {
			System.out.println("sdview err:" + exc);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawBackground(canvas);
		// Count tiles and the restart button appear only in landscape.
		if (this.orientationMode == this.modeOne) {
			this.drawCards(canvas);
			this.drawRestartButton(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.currentBitmap == null) {
			return super.onTouchEvent(event);
		}
		// Zones are fractions of strip width: with 1000 pixels, reset is x between 60 and 180 and
		// portrait switching is x above 800.
		int landscapeScreenWidth = this.landscapeBitmap.getWidth();
		int landscapeScreenHeight = this.landscapeBitmap.getHeight();
		int landscapeCancelClickWidth =  (int) (landscapeScreenWidth * 0.06);// 重置按钮左边阈值
		int landscapeClickRangeWidth =  (int) (landscapeScreenWidth * 0.18);// 重置按钮右边阈值
		int landscapeResumeClickWidth =  (int) (landscapeScreenWidth * 0.8);// 切换竖屏按钮左边阈值
		// Only the finger-up event acts.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		android.util.Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
		switch (this.orientationMode) {
		case modeZero://竖屏，返回
			this.returnToHome();
			return true;
		case modeOne://横屏
			// Hooks run only when the context name equals Child_Xmscmj_PdkErService, which keeps
			// the casts valid.
			if(event.getX() > landscapeResumeClickWidth ){
				android.util.Log.e(this.logTag, "玩家点击了切换到竖屏" +landscapeResumeClickWidth+","+ landscapeScreenWidth + "，"+this.activityName);
				if(this.activityName.equals("Child_Xmscmj_PdkErService")){
					((Child_Xmscmj_PdkErService) this.service).switchToPortrait();
				}
			}
			//如果是在可以重置的范围内点击了屏幕
			if (event.getX() > landscapeCancelClickWidth && event.getX()< landscapeClickRangeWidth) {
				// ClickThrottle decides whether a reset is allowed now; a refused tap is only
				// logged.
				if(ClickThrottle.canReset()){
					if(this.activityName.equals("Child_Xmscmj_PdkErService")){
						((Child_Xmscmj_PdkErService) this.service).resetRound();
					}
					android.util.Log.e(this.logTag, "玩家点击了重置");
				}else{
					android.util.Log.e(this.logTag, "玩家点击过于频繁，无法重置");
				}
			}
			break;
		// Restores the landscape strip and mode.
		case modeTwo://切换回横屏
			this.currentBitmap = this.landscapeBitmap;
			this.orientationMode = this.modeOne;
			break;			
		default:
			return super.onTouchEvent(event);
		}
		// Every handled tap re-applies the layout and redraws.
		this.initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		this.windowManager.updateViewLayout(PaodekuaiCardView.this, this.layoutParams);
		this.refresh();
		return true;
	}
}
