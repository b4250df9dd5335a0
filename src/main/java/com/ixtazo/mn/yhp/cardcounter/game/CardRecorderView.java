/*
 * Runs a floating card-counter overlay that shows either a small logo or a wide strip with
 * remaining-card digits, and forwards taps on the strip to the game service that hosts it. The
 * constructor loads and scales every bitmap, fills the 14 count slots, sizes the window to the
 * current bitmap and shows it. decrementCount lowers one slot and redraws, and onDraw paints the
 * digits and a restart button only while the strip is shown. Rotation and taps move layoutState
 * between logo and strip and resize the window to match. Taps in set bands of the strip call pause
 * or reset methods on the hosting service. toggle releases all bitmaps, after which nothing is
 * drawn and touches pass to the superclass.
 */
package com.ixtazo.mn.yhp.cardcounter.game;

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
import com.ixtazo.mn.jpq.servce.BaseDdzJdService;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_Wx_HlqmDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.cyddz.Child_CyddzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.datouddz.Child_DatouDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz.Child_GgDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jsmj.Child_Jsmj_Wx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_DdzService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzEdyService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzService;
import com.ixtazo.mn.yhp.service.actself.clhbmj.Child_clhbmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.cyddz.Child_Cyddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.ddz92.Child_Ddz92_DdzService;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_DdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.gmmj.Child_Gmmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.hhddz.Child_Hhddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.hljjxyx.Child_Hljjxyx_DdzService;
import com.ixtazo.mn.yhp.service.actself.hlmjyq.Child_hlmjyq_DdzService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_LzDdzQuanService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;
import com.ixtazo.mn.yhp.service.actself.jsmj.Child_Jsmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.kdd.Child_Kdd_DdzService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;
import com.ixtazo.mn.yhp.service.actself.laijj.Child_Laijj_DdzService;
import com.ixtazo.mn.yhp.service.actself.panddz.Child_PanPan_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhqphn.Child_Qhqphn_DdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz3Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.qyyl.Child_Qyyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.rmqpttmj.Child_Rmqpttmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_Service;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_DdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdz2Service;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.y17mj.Child_Y17mj_DdzService;
import com.ixtazo.mn.yhp.service.actself.ywpq.Child_Ywpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.yg.Child_Zhongzhi_YgWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.zxmjq.Child_Zxmjq_DdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjErDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameDdzErA1Service;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpErDdzService;
import com.ixtazo.mn.yhp.service.acttl.wbhld.Child_WbhldDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsanrService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_Ddz2Service;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_XdqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_Xdqp_DdzjinService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CyDdzService;
import com.ixtazo.mn.yhp.service.adz.lddlmj.Child_lddlmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.sjzmj.Child_Sjzmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzEr2Service;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzErService;

/**
 * Draws and hit-tests everything against the scaled background width, so the touch bands in
 * onTouchEvent and the digit and button positions in the draw helpers must change together.
 */
public class CardRecorderView extends ToggleOverlay {

	/**
	 * Tag for the error-level logs below; getClassName comes from the superclass.
	 */
	public final String logTag = getClassName();

	/**
	 * Height of the scaled background strip; the logo and the three button images are all scaled
	 * to this same height so they fit one row.
	 */
	protected int rowHeight;
	/**
	 * Remaining count per card slot; it is always replaced with a fresh 14-element array by
	 * initCounts, and decrementCount maps card values onto these indexes.
	 */
	protected int[] cardCounts;
	// 界面模式:首次启动为0,转屏后在1(横屏)，2（竖屏）切换
	private final int modeIdle = 0, modeRunning = 1, modeStopped = 2;
	/**
	 * Current display mode, compared against the three constants above; -1 means toggle has
	 * released the bitmaps and no mode applies.
	 */
	protected int layoutState = -1;

	/**
	 * Side of one square digit tile cut from the digit sheet; it also sets the spacing and
	 * vertical offset of the drawn counts.
	 */
	protected int cellSize=0;
	/**
	 * Small image shown in modes 0 and 2; loadBitmaps makes it the first current bitmap.
	 */
	protected Bitmap logoBitmap = null;
	/**
	 * Wide strip shown in mode 1; its width drives every touch band and its height becomes
	 * rowHeight.
	 */
	protected Bitmap backgroundBitmap = null;
	// 界面当前使用的背景
	protected Bitmap currentBitmap = null;
	/**
	 * Scaled and held until toggle, but not drawn by any method in this class.
	 */
	protected Bitmap startBitmap = null;
	/**
	 * Scaled and held until toggle, but not drawn by any method in this class.
	 */
	protected Bitmap stopBitmap = null;
	/**
	 * Drawn over the strip in mode 1 at one eleventh of the strip width.
	 */
	protected Bitmap restartBitmap = null;
	/**
	 * Four tiles cut side by side from the digit sheet; tile k shows the count k+1.
	 */
	protected Bitmap[] digitBitmaps = null;
	/**
	 * Not read or written by any method in this class.
	 */
	protected boolean enabled = true;
	/**
	 * Time of the last tap that showed the exit prompt; starting at 0 means the first tap always
	 * prompts rather than exits.
	 */
	protected long lastClickTime = 0;
	/**
	 * Joined text for the left side, built by appendText with "|" between parts; no method in this
	 * class draws it.
	 */
	protected String leftText = "";
	protected String rightText = "";
	/**
	 * Simple class name of the hosting context, matched against literal class names in
	 * onTouchEvent to choose which cast and method to call.
	 */
	private String serviceName = "";

	public CardRecorderView(Context context) {
		super(context);

		// Must run before initLayoutParams, because it sets currentBitmap, whose size the window
		// takes.
		loadBitmaps(context);

		// Type 0 gives the default counts; initCounts also clears both texts and refreshes.
		initCounts(0);
		// Sizes the window to the logo, since loadBitmaps leaves currentBitmap on logoBitmap.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		show();
	}

	private void loadBitmaps(Context context) {
		// Each image is decoded, scaled, and the decoded original recycled only when scaling
		// returned a different object; if scaleBitmap returned the same object, recycling it would
		// destroy the bitmap being kept.
		Resources res = context.getResources();

		// 背景图
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
		// The size passed is 12.8% of screenHeight cut to an int; with screenHeight 1080 that is
		// (int) 138.24 = 138.
		backgroundBitmap = scaleBitmap(bitmap, (int) (screenHeight * 0.128f), 1);
		if (!bitmap.equals(backgroundBitmap)) {
			bitmap.recycle();
		}
		// Read after scaling, so every later image is sized from the background's actual height
		// rather than from the requested size.
		rowHeight = backgroundBitmap.getHeight();

		// LOGO图片
		bitmap = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		// Scaled to rowHeight so the logo window is exactly as tall as the strip.
		logoBitmap = scaleBitmap(bitmap, rowHeight, 1);
		if (!bitmap.equals(logoBitmap)) {
			bitmap.recycle();
		}

		// 数字图
		bitmap = BitmapFactory.decodeResource(res, R.drawable.num_red);
		// Digit sheet is sized to 48.6% of the strip height; a 138-pixel strip gives (int) 67.068
		// = 67.
		Bitmap digits = scaleBitmap(bitmap, (int) (backgroundBitmap.getHeight() * 0.486f), 1);
		if (!bitmap.equals(digits)) {
			bitmap.recycle();
		}
		// Sheet holds four digits side by side, so a tile is a quarter of its width, capped at the
		// sheet height to keep tiles square and inside the sheet; 160x40 gives 40, while 200x30
		// gives 50 and is cut to 30.
		cellSize = digits.getWidth() / 4;
		if (cellSize > digits.getHeight()) {
			cellSize = digits.getHeight();
		}
		// cellSize must be set before this call, because splitDigits cuts tiles at multiples of
		// it.
		splitDigits(digits);
		// splitDigits already recycles the sheet, so this check keeps recycle from being called a
		// second time on it.
		if (!digits.isRecycled()) {
			digits.recycle();
		}

		// 开始图片
		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_start_20170118);
		// Start, stop and restart images share the strip height so they line up in one row.
		startBitmap = scaleBitmap(bitmap, rowHeight, 1);
		if (!bitmap.equals(startBitmap)) {
			bitmap.recycle();
		}

		// 结束图片
		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_stop_20170118);
		stopBitmap = scaleBitmap(bitmap, rowHeight, 1);
		if (!bitmap.equals(stopBitmap)) {
			bitmap.recycle();
		}

		// 重置图片
		bitmap = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
		restartBitmap = scaleBitmap(bitmap, rowHeight, 1);
		if (!bitmap.equals(restartBitmap)) {
			bitmap.recycle();
		}

		// Starts in mode 0 showing only the logo; the strip appears after a landscape change or a
		// tap from mode 2.
		currentBitmap = logoBitmap;
		layoutState = 0;

		// Captured once here; onTouchEvent compares this string against class names to pick a
		// dispatch branch.
		serviceName = ServiceStopper2.getContextSimpleName(context);
	}

	// 绘制背景
	private void drawCurrentBitmap(Canvas canvas) {
		// currentBitmap is null after toggle, and then nothing is drawn.
		if (currentBitmap == null)
			return;

		Paint paint1 = new Paint();
		// Drawn at the view's origin, and the window has been sized to this bitmap, so it fills
		// the view.
		canvas.drawBitmap(currentBitmap, 0, 0, paint1);
	}

	private void recycleBitmap(Bitmap bitmap) {
		// Skips null and already recycled bitmaps, so toggle can call this on every field without
		// checks of its own.
		if (bitmap == null)
			return;
		if (bitmap.isRecycled())
			return;
		bitmap.recycle();
	}

	// 绘制剩余牌数
	private void drawCardCounts(Canvas canvas) {
		// Returns early after toggle, when the tiles or the current bitmap are gone.
		if (digitBitmaps == null)
			return;
		if (currentBitmap == null)
			return;

		Paint paint = new Paint();
		// Left offset of the first digit, 2.6 tiles cut to an int; with cellSize 20 it is 52.
		int padding =  (int) (cellSize * 2.6d);
		// Checked before the loop because the array is replaced only by initCounts.
		if(cardCounts == null){
			return;
		}
		// Slot i is drawn at x = i * cellSize + padding and y = cellSize; with cellSize 20, slot 3
		// lands at x = 112, y = 20.
		for (int i = 0; i < cardCounts.length; i++) {
			// Zero and negative counts draw nothing; a count c uses tile c-1, so tiles exist only
			// for counts 1 to 4.
			if (cardCounts[i] > 0) {// 大于0显示
				canvas.drawBitmap(digitBitmaps[cardCounts[i] - 1], i * cellSize + padding, cellSize, paint);
			}
		}
	}

	// 绘制重置按钮
	private void drawRestartButton(Canvas canvas) {
		// Reads restartBitmap and backgroundBitmap directly, so it is only called from onDraw in
		// mode 1 after a non-null check on currentBitmap.
		Bitmap bitmap = restartBitmap;
		Paint paint = new Paint();
		// x = width / 11 in integer division; a 1000-pixel strip puts the button at 90, inside the
		// 70 to 160 reset band used in onTouchEvent.
		canvas.drawBitmap(bitmap, backgroundBitmap.getWidth() / 11, 0, paint);
	}

	// 关闭记牌器
	public void exitRecorder() {
		// 再次点击才可以退出
		long now = System.currentTimeMillis();
		// Opens a 2000 ms window: the first tap, or any tap more than 2 s after the last prompt,
		// only shows the prompt and records the time; with lastClickTime 0 the first tap always
		// prompts.
		if (now - lastClickTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastClickTime = now;
			return;
		}

		// Second tap within 2 s opens the home screen, then stops this service and the others.
		Intent in = new Intent();
		in.setClass(service.getApplicationContext(), HomeActivity.class);
		// NEW_TASK is needed because the activity is started from a service context, which has no
		// task of its own.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(in);
		// service is the hosting service held by the superclass; it is stopped after the home
		// activity is requested.
		service.stopSelf();
		
		// ServiceStopper2 then stops the remaining services through this view's context.
		ServiceStopper2.stopAllServices(getContext());
	}

	public void initCounts(int type) {
		// Logs the requested type at error level on every call.
		Log.e("牌类游戏", "类型:" + type);
		// Any type other than 1 falls to the same branch as 0.
		switch (type) {
		case 0:
		default:
			// Always builds a new array rather than reusing the old one, so counts from earlier
			// rounds are dropped.
			cardCounts = new int[14];
			for (int i = 0; i < 14; i++) {
				// Slot 0 starts at 2 and every other slot at 4, a total of 2 + 13 * 4 = 54.
				if (i == 0) {
					cardCounts[i] = 2;
				} else {
					cardCounts[i] = 4;
				}
			}

			break;
		// Type 1 is the same as type 0 except slots 11, 12 and 13 start at 0; through
		// decrementCount's mapping those slots belong to card values 5, 4 and 3.
		case 1:
			Log.e("牌类游戏", "类型: 闪电/赖子斗地主");
			cardCounts = new int[14];
			for (int i = 0; i < 14; i++) {
				if (i == 0) {
					cardCounts[i] = 2;
				} else if (i == 11) {
					cardCounts[i] = 0;
				} else if (i == 12) {
					cardCounts[i] = 0;
				} else if (i == 13) {
					cardCounts[i] = 0;
				} else {
					cardCounts[i] = 4;
				}
			}
			break;

		}
		// Passing "" to appendText replaces rather than appends, so these two calls clear both
		// texts.
		appendText("", "left");
		appendText("", "right");

		// appendText has already refreshed twice; this refresh covers the new counts.
		refresh();
	}

	protected void splitDigits(Bitmap digitsBitmap) {
		// Makes exactly four tiles, tile i starting at x = i * cellSize on the top row; with
		// cellSize 40 the tiles start at 0, 40, 80 and 120.
		digitBitmaps = new Bitmap[4];
		for (int i = 0; i < digitBitmaps.length; i++) {
			digitBitmaps[i] = Bitmap.createBitmap(digitsBitmap, i * cellSize, 0, cellSize, cellSize);
		}

		// The sheet is recycled here, after each tile has been created from it, so the caller must
		// not use it afterwards.
		digitsBitmap.recycle();
	}

	// 设置显示内容
	public void appendText(String text, String align) {
		// Joins with "|" only when both the new text and the existing text are non-empty;
		// otherwise the new text replaces the old, so "A" then "B" gives "A|B", and a following ""
		// gives "".
		if (align.equals("left")) {
			if (text != "" && leftText != "") {
				leftText += "|" + text;
			} else {
				leftText = text;
			}
		}

		// Same rule for the right side; an align other than "left" or "right" changes neither text
		// but still refreshes.
		if (align.equals("right")) {
			if (text != "" && rightText != "") {
				rightText += "|" + text;
			} else {
				rightText = text;
			}
		}

		// Refreshes on every call, including clears from initCounts.
		refresh();
	}

	@Override
	public void toggle() {
		// After the superclass toggle, every bitmap is released and set to null, and layoutState
		// becomes -1, a value no touch case handles.
		super.toggle();
		layoutState = -1;
		// Cleared first so onDraw and onTouchEvent treat the view as blank instead of touching
		// recycled bitmaps.
		currentBitmap = null;

		recycleBitmap(logoBitmap);
		logoBitmap = null;

		recycleBitmap(backgroundBitmap);
		backgroundBitmap = null;

		recycleBitmap(startBitmap);
		startBitmap = null;

		recycleBitmap(stopBitmap);
		stopBitmap = null;

		recycleBitmap(restartBitmap);
		restartBitmap = null;

		// Each tile is a separate bitmap from splitDigits, so each is recycled on its own before
		// the array is dropped.
		if (digitBitmaps != null) {
			for (int i = 0; i < digitBitmaps.length; i++) {
				recycleBitmap(digitBitmaps[i]);
			}
			digitBitmaps = null;
		}
	}

	public void decrementCount(int m) {

		int index = 0;
		// Values outside 1 to 14 are logged and ignored, leaving the counts unchanged.
		if (m < 1 || m > 14) {
			Log.e(logTag, "illegal value:" + m);
			return;
		}

		if (m == 14)// 王牌
		{
			// 王牌索引为0
			index = 0;
		} else if (m == 2 || m == 1)
		{
			// Maps 1 to slot 2 and 2 to slot 1.
			index = 3 - m;
		} else {
			// Maps the remaining values downward from slot 13: 3 to 13, 10 to 6, 13 to 3.
			index = 16 - m;
		}

		// Not bounded below, so a slot can go under zero; drawCardCounts then draws nothing for
		// it.
		cardCounts[index]--;
		refresh();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Any exception in the relayout is caught and printed; after toggle, currentBitmap is null
		// and getWidth throws, so the window keeps its old size.
		try {
			super.onConfigurationChanged(newConfig);

			// Portrait shows the logo in mode 0 and landscape shows the strip in mode 1; other
			// orientations keep the current mode and bitmap and only relayout.
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				layoutState = 0;
				currentBitmap = logoBitmap;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				layoutState = 1;
				currentBitmap = backgroundBitmap;
				break;
			default:

				break;
			}

			// Resizes the window to the chosen bitmap and applies it through the superclass's
			// window manager.
			initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);

		} catch (Exception e) {
			// Printed to standard output, not through Log.
			System.out.println("view err:" + e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws the current bitmap first so the digits and button land on top of it.
		drawCurrentBitmap(canvas);
		// Counts and the restart button are drawn only in mode 1, when the strip is showing.
		if (layoutState == 1 && currentBitmap != null) {
			drawCardCounts(canvas);
			drawRestartButton(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// After toggle there is nothing to hit-test, so the event goes to the superclass.
		if (currentBitmap == null)
			return super.onTouchEvent(e);

		// Touch bands are fractions of the strip width; a 1000-pixel strip gives w = 50, w2 = 70,
		// w3 = 160 and w4 = 800.
		int backgroundWidth = backgroundBitmap.getWidth();
		backgroundBitmap.getHeight();
		int w = (int) (backgroundWidth * 0.05);
		int w2 = (int) (backgroundWidth * 0.07);
		int w3 = (int) (backgroundWidth * 0.16);
		int w4 = (int) (backgroundWidth * 0.80);

		// Only finger-up is handled here; every other action goes to the superclass.
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			Log.e(logTag, "onTouchEventX:" + e.getX() + ",Y:" + e.getY() + ",RawX:" + e.getRawX() + ",RawY:" + e.getRawY());
			switch (layoutState) {
			// In mode 0 any tap goes to exitRecorder, and the method returns without resizing the
			// window.
			case modeIdle:
				exitRecorder();
				return true;

			case modeRunning:
				// A tap left of w collapses the strip to the logo and enters mode 2; the window is
				// resized after the switch.
				if (e.getX() < w) {
					// 从横屏到竖屏
					currentBitmap = logoBitmap;
					layoutState = 2;
				}
				// A tap right of w4 pauses the hosting service; it does not change the mode or
				// bitmap by itself.
				if (e.getX() > w4) {
					Log.e(logTag, "玩家点击了切换到竖屏" + w4 + "," + backgroundWidth + "，" + serviceName);
					// Each branch matches serviceName against one class's simple name and casts
					// service to that class, which relies on service being that type; if no name
					// matches, nothing is called.
					if (serviceName.equals("Child_JjDdzService")) {
						((Child_JjDdzService) service).pauseModules();
					} else if (serviceName.equals("ChildHlDdzService")) {
						((ChildHlDdzService) service).pauseModules();
					} else if (serviceName.equals("ChildWxhlDdzService")) {
						((ChildWxhlDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_TyDdzService")) {
						((Child_TyDdzService) service).pauseModules();
					} else if (serviceName.equals("child_QqHlddzService")) {
						((child_QqHlddzService) service).pauseModules();
					} else if (serviceName.equals("Child_TtDdzService")) {
						((Child_TtDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WlDdzService")) {
						((Child_WlDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WxTtDdzService")) {
						((Child_WxTtDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_TcyDdzService")) {
						((Child_TcyDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_GgDdzService")) {
						((Child_GgDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WxJjDdzService")) {
						((Child_WxJjDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_XlDdzService")) {
						((Child_XlDdzService) service).pauseModules();
					} else if (serviceName.equals("BaseDdzJdService")) {
						((BaseDdzJdService) service).pauseModules();
					} else if (serviceName.equals("Child_DtmjDdzService")) {
						((Child_DtmjDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_XymjDdzService")) {
						((Child_XymjDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WbhldDdzService")) {
						((Child_WbhldDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_JxqpDdzService")) {
						((Child_JxqpDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
						((Child_WxBfDdzHyDdzsanrService) service).pauseModules();
					} else if (serviceName.equals("Child_XdqpDdzService")) {
						((Child_XdqpDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_JjgameDdzService")) {
						((Child_JjgameDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_HlmjDdzService")) {
						((Child_HlmjDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WlDdzErService")) {
						((Child_WlDdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_BflyqpDdzService")) {
						((Child_BflyqpDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_BflyqpDdzErService")) {
						((Child_BflyqpDdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_bflnyxDdzErService")) {
						((Child_bflnyxDdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_bflnyxDdzService")) {
						((Child_bflnyxDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_BfDdzService")) {
						((Child_BfDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xlsxmj_DdzService")) {
						((Child_Xlsxmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_HggameDdzService")) {
						((Child_HggameDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Qmnmgmj_DdzService")) {
						((Child_Qmnmgmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Zhongzhi_DdzService")) {
						((Child_Zhongzhi_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Zhongzhi_DdzErService")) {
						((Child_Zhongzhi_DdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_HggameDdzErService")) {
						((Child_HggameDdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_TyDdzWx_DdzService")) {
						((Child_TyDdzWx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Kele_DdzService")) {
						((Child_Kele_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_GgDdzWx_DdzService")) {
						((Child_GgDdzWx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Laijj_DdzService")) {
						((Child_Laijj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_JjWx_DdzService")) {
						((Child_JjWx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_DtmjErDdzService")) {
						((Child_DtmjErDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_JxqpErDdzService")) {
						((Child_JxqpErDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_lddlmj_DdzService")) {
						((Child_lddlmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Qlmj_DdzService")) {
						((Child_Qlmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xymj_DdzErService")) {
						((Child_Xymj_DdzErService) service).pauseModules();
					} else if (serviceName.equals("Child_Bfgdywx_DdzService")) {
						((Child_Bfgdywx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xmscmj_DdzService")) {
						((Child_Xmscmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xdqp_DdzjinService")) {
						((Child_Xdqp_DdzjinService) service).pauseModules();
					} else if (serviceName.equals("Child_Sjzmj_DdzService")) {
						((Child_Sjzmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_TtDdz2Service")) {
						((Child_TtDdz2Service) service).pauseModules();
					} else if (serviceName.equals("Child_Cyddz_DdzService")) {
						((Child_Cyddz_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Rrytmj_Service")) {
						((Child_Rrytmj_Service) service).pauseModules();
					} else if (serviceName.equals("Child_CyddzWx_DdzService")) {
						((Child_CyddzWx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Wx_HlqmDdzService")) {
						((Child_Wx_HlqmDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_LzDdzqService")) {
						((Child_LzDdzqService) service).pauseModules();
					} else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service")) {
						((Child_Qmnmgmj_Ddz2Service) service).pauseModules();
					} else if (serviceName.equals("Child_Wyiqp_DdzService")) {
						((Child_Wyiqp_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Dymj_DdzService")) {
						((Child_Dymj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Jsmj_DdzService")) {
						((Child_Jsmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Bbzj_DdzService")) {
						((Child_Bbzj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xymj_DdzEr2Service")) {
						((Child_Xymj_DdzEr2Service) service).pauseModules();
					} else if (serviceName.equals("Child_Dq_CyDdzService")) {
						((Child_Dq_CyDdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Sxlldq_DdzService")) {
						((Child_Sxlldq_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService")) {
						((Child_Zhongzhi_YgWx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_BflyqpDdzEdyService")) {
						((Child_BflyqpDdzEdyService) service).pauseModules();
					} else if (serviceName.equals("Child_Ywpq_DdzService")) {
						((Child_Ywpq_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Jj_DdzService")) {
						((Child_Jj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Qhqphn_DdzService")) {
						((Child_Qhqphn_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_hlmjyq_DdzService")) {
						((Child_hlmjyq_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Dtpq_DdzService")) {
						((Child_Dtpq_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_hnsfmj_DdzService")) {
						((Child_hnsfmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Jzyl_DdzService")) {
						((Child_Jzyl_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Jsmj_Wx_DdzService")) {
						((Child_Jsmj_Wx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Kdd_DdzService")) {
						((Child_Kdd_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Hhddz_DdzService")) {
						((Child_Hhddz_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Hljjxyx_DdzService")) {
						((Child_Hljjxyx_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Y17mj_DdzService")) {
						((Child_Y17mj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_WxBfDdz_DdzService")) {
						((Child_WxBfDdz_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_DatouDdz_DdzService")) {
						((Child_DatouDdz_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_clhbmj_DdzService")) {
						((Child_clhbmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Ddz92_DdzService")) {
						((Child_Ddz92_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_PanPan_DdzService")) {
						((Child_PanPan_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Wl_DdzService")) {
						((Child_Wl_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
						((Child_Jj_LzDdzQuanService) service).pauseModules();
					} else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
						((Child_WxBfDdz_Ddz2Service) service).pauseModules();
					} else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
						((Child_FeiyDdz_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Gmmj_DdzService")) {
						((Child_Gmmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
						((Child_Rmqpttmj_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
						((Child_Qmnmgmj_Ddz3Service) service).pauseModules();
					} else if (serviceName.equals("Child_Qyyl_DdzService")) {
						((Child_Qyyl_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Xkele_DdzService")) {
						((Child_Xkele_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_HggameDdzA1Service")) {
						((Child_HggameDdzA1Service) service).pauseModules();
					} else if (serviceName.equals("Child_Zxmjq_DdzService")) {
						((Child_Zxmjq_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_HggameDdzErA1Service")) {
						((Child_HggameDdzErA1Service) service).pauseModules();
					} else if (serviceName.equals("C_Xianyi_DdzService")) {
						((C_Xianyi_DdzService) service).pauseModules();
					} else if (serviceName.equals("Child_Wl_Ddz2Service")) {
						((Child_Wl_Ddz2Service) service).pauseModules();
					}
				}
				// The band between w2 and w3 holds the restart button; taps in it ask
				// ClickThrottle first.
				if (e.getX() > w2 && e.getX() < w3) {
					// 点击重置才进行操作，避免操作太频繁
					if (ClickThrottle.canReset()) {
						// Same name match as the pause chain, but the method differs by class:
						// most call reset, many call resetGame and one calls restartRound.
						if (serviceName.equals("Child_JjDdzService")) {
							((Child_JjDdzService) service).reset();
						} else if (serviceName.equals("ChildHlDdzService")) {
							((ChildHlDdzService) service).restartRound();
						} else if (serviceName.equals("ChildWxhlDdzService")) {
							((ChildWxhlDdzService) service).reset();
						} else if (serviceName.equals("Child_TyDdzService")) {
							((Child_TyDdzService) service).resetGame();
						} else if (serviceName.equals("child_QqHlddzService")) {
							((child_QqHlddzService) service).resetGame();
						} else if (serviceName.equals("Child_TtDdzService")) {
							((Child_TtDdzService) service).resetGame();
						} else if (serviceName.equals("Child_WlDdzService")) {
							((Child_WlDdzService) service).reset();
						} else if (serviceName.equals("Child_WxTtDdzService")) {
							((Child_WxTtDdzService) service).reset();
						} else if (serviceName.equals("Child_TcyDdzService")) {
							((Child_TcyDdzService) service).resetGame();
						} else if (serviceName.equals("Child_GgDdzService")) {
							((Child_GgDdzService) service).resetGame();
						} else if (serviceName.equals("Child_WxJjDdzService")) {
							((Child_WxJjDdzService) service).resetGame();
						} else if (serviceName.equals("BaseDdzJdService")) {
							((BaseDdzJdService) service).resetGame();
						} else if (serviceName.equals("Child_XlDdzService")) {
							((Child_XlDdzService) service).resetGame();
						} else if (serviceName.equals("Child_DtmjDdzService")) {
							((Child_DtmjDdzService) service).resetGame();
						} else if (serviceName.equals("Child_XymjDdzService")) {
							((Child_XymjDdzService) service).reset();
						} else if (serviceName.equals("Child_WbhldDdzService")) {
							((Child_WbhldDdzService) service).resetGame();
						} else if (serviceName.equals("Child_JxqpDdzService")) {
							((Child_JxqpDdzService) service).resetGame();
						} else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
							((Child_WxBfDdzHyDdzsanrService) service).resetGame();
						} else if (serviceName.equals("Child_XdqpDdzService")) {
							((Child_XdqpDdzService) service).resetGame();
						} else if (serviceName.equals("Child_JjgameDdzService")) {
							((Child_JjgameDdzService) service).reset();
						} else if (serviceName.equals("Child_HlmjDdzService")) {
							((Child_HlmjDdzService) service).reset();
						} else if (serviceName.equals("Child_WlDdzErService")) {
							((Child_WlDdzErService) service).resetGame();
						} else if (serviceName.equals("Child_BflyqpDdzService")) {
							((Child_BflyqpDdzService) service).resetGame();
						} else if (serviceName.equals("Child_BflyqpDdzErService")) {
							((Child_BflyqpDdzErService) service).resetGame();
						} else if (serviceName.equals("Child_bflnyxDdzErService")) {
							((Child_bflnyxDdzErService) service).resetGame();
						} else if (serviceName.equals("Child_bflnyxDdzService")) {
							((Child_bflnyxDdzService) service).reset();
						} else if (serviceName.equals("Child_BfDdzService")) {
							((Child_BfDdzService) service).reset();
						} else if (serviceName.equals("Child_Xlsxmj_DdzService")) {
							((Child_Xlsxmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_HggameDdzService")) {
							((Child_HggameDdzService) service).reset();
						} else if (serviceName.equals("Child_Qmnmgmj_DdzService")) {
							((Child_Qmnmgmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Zhongzhi_DdzService")) {
							((Child_Zhongzhi_DdzService) service).reset();
						} else if (serviceName.equals("Child_Zhongzhi_DdzErService")) {
							((Child_Zhongzhi_DdzErService) service).resetGame();
						} else if (serviceName.equals("Child_HggameDdzErService")) {
							((Child_HggameDdzErService) service).resetGame();
						} else if (serviceName.equals("Child_TyDdzWx_DdzService")) {
							((Child_TyDdzWx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Kele_DdzService")) {
							((Child_Kele_DdzService) service).reset();
						} else if (serviceName.equals("Child_GgDdzWx_DdzService")) {
							((Child_GgDdzWx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Laijj_DdzService")) {
							((Child_Laijj_DdzService) service).reset();
						} else if (serviceName.equals("Child_JjWx_DdzService")) {
							((Child_JjWx_DdzService) service).reset();
						} else if (serviceName.equals("Child_DtmjErDdzService")) {
							((Child_DtmjErDdzService) service).resetGame();
						} else if (serviceName.equals("Child_JxqpErDdzService")) {
							((Child_JxqpErDdzService) service).resetGame();
						} else if (serviceName.equals("Child_lddlmj_DdzService")) {
							((Child_lddlmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Qlmj_DdzService")) {
							((Child_Qlmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Xymj_DdzErService")) {
							((Child_Xymj_DdzErService) service).resetGame();
						} else if (serviceName.equals("Child_Bfgdywx_DdzService")) {
							((Child_Bfgdywx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Xmscmj_DdzService")) {
							((Child_Xmscmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Xdqp_DdzjinService")) {
							((Child_Xdqp_DdzjinService) service).reset();
						} else if (serviceName.equals("Child_Sjzmj_DdzService")) {
							((Child_Sjzmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_TtDdz2Service")) {
							((Child_TtDdz2Service) service).reset();
						} else if (serviceName.equals("Child_Cyddz_DdzService")) {
							((Child_Cyddz_DdzService) service).reset();
						} else if (serviceName.equals("Child_Rrytmj_Service")) {
							((Child_Rrytmj_Service) service).reset();
						} else if (serviceName.equals("Child_CyddzWx_DdzService")) {
							((Child_CyddzWx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Wx_HlqmDdzService")) {
							((Child_Wx_HlqmDdzService) service).reset();
						} else if (serviceName.equals("Child_LzDdzqService")) {
							((Child_LzDdzqService) service).resetGame();
						} else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service")) {
							((Child_Qmnmgmj_Ddz2Service) service).reset();
						} else if (serviceName.equals("Child_Wyiqp_DdzService")) {
							((Child_Wyiqp_DdzService) service).reset();
						} else if (serviceName.equals("Child_Dymj_DdzService")) {
							((Child_Dymj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Jsmj_DdzService")) {
							((Child_Jsmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Bbzj_DdzService")) {
							((Child_Bbzj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Xymj_DdzEr2Service")) {
							((Child_Xymj_DdzEr2Service) service).resetGame();
						} else if (serviceName.equals("Child_Dq_CyDdzService")) {
							((Child_Dq_CyDdzService) service).reset();
						} else if (serviceName.equals("Child_Sxlldq_DdzService")) {
							((Child_Sxlldq_DdzService) service).reset();
						} else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService")) {
							((Child_Zhongzhi_YgWx_DdzService) service).reset();
						} else if (serviceName.equals("Child_BflyqpDdzEdyService")) {
							((Child_BflyqpDdzEdyService) service).reset();
						} else if (serviceName.equals("Child_Ywpq_DdzService")) {
							((Child_Ywpq_DdzService) service).reset();
						} else if (serviceName.equals("Child_Jj_DdzService")) {
							((Child_Jj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Qhqphn_DdzService")) {
							((Child_Qhqphn_DdzService) service).reset();
						} else if (serviceName.equals("Child_hlmjyq_DdzService")) {
							((Child_hlmjyq_DdzService) service).reset();
						} else if (serviceName.equals("Child_Dtpq_DdzService")) {
							((Child_Dtpq_DdzService) service).reset();
						} else if (serviceName.equals("Child_hnsfmj_DdzService")) {
							((Child_hnsfmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Jzyl_DdzService")) {
							((Child_Jzyl_DdzService) service).reset();
						} else if (serviceName.equals("Child_Jsmj_Wx_DdzService")) {
							((Child_Jsmj_Wx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Kdd_DdzService")) {
							((Child_Kdd_DdzService) service).reset();
						} else if (serviceName.equals("Child_Hhddz_DdzService")) {
							((Child_Hhddz_DdzService) service).reset();
						} else if (serviceName.equals("Child_Hljjxyx_DdzService")) {
							((Child_Hljjxyx_DdzService) service).reset();
						} else if (serviceName.equals("Child_Y17mj_DdzService")) {
							((Child_Y17mj_DdzService) service).reset();
						} else if (serviceName.equals("Child_WxBfDdz_DdzService")) {
							((Child_WxBfDdz_DdzService) service).reset();
						} else if (serviceName.equals("Child_DatouDdz_DdzService")) {
							((Child_DatouDdz_DdzService) service).reset();
						} else if (serviceName.equals("Child_clhbmj_DdzService")) {
							((Child_clhbmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Ddz92_DdzService")) {
							((Child_Ddz92_DdzService) service).reset();
						} else if (serviceName.equals("Child_PanPan_DdzService")) {
							((Child_PanPan_DdzService) service).reset();
						} else if (serviceName.equals("Child_Wl_DdzService")) {
							((Child_Wl_DdzService) service).reset();
						} else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
							((Child_Jj_LzDdzQuanService) service).resetGame();
						} else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
							((Child_WxBfDdz_Ddz2Service) service).reset();
						} else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
							((Child_FeiyDdz_DdzService) service).reset();
						} else if (serviceName.equals("Child_Gmmj_DdzService")) {
							((Child_Gmmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
							((Child_Rmqpttmj_DdzService) service).reset();
						} else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
							((Child_Qmnmgmj_Ddz3Service) service).reset();
						} else if (serviceName.equals("Child_Qyyl_DdzService")) {
							((Child_Qyyl_DdzService) service).reset();
						} else if (serviceName.equals("Child_Xkele_DdzService")) {
							((Child_Xkele_DdzService) service).reset();
						} else if (serviceName.equals("Child_HggameDdzA1Service")) {
							((Child_HggameDdzA1Service) service).reset();
						} else if (serviceName.equals("Child_Zxmjq_DdzService")) {
							((Child_Zxmjq_DdzService) service).reset();
						} else if (serviceName.equals("Child_HggameDdzErA1Service")) {
							((Child_HggameDdzErA1Service) service).resetGame();
						} else if (serviceName.equals("C_Xianyi_DdzService")) {
							((C_Xianyi_DdzService) service).reset();
						} else if (serviceName.equals("Child_Wl_Ddz2Service")) {
							((Child_Wl_Ddz2Service) service).reset();
						}
						// Written to the app log file even when no service name matched.
						Logger.writeLog("玩家重置 \n");
						Log.e(logTag, "玩家点击了重置");
					} else {
						// Rejected taps change nothing in the service, but the window is still
						// resized and refreshed below.
						Log.e(logTag, "玩家点击过于频繁，无法重置");

					}

				}

				break;

			// Any tap in mode 2 brings back the strip and mode 1.
			case modeStopped:
				currentBitmap = backgroundBitmap;
				layoutState = 1;
				break;

			// Covers layoutState -1 or any value outside the three modes.
			default:
				return super.onTouchEvent(e);
			}

			break;

		// Non-finger-up actions skip the resize below.
		default:
			return super.onTouchEvent(e);
		}

		// Runs after each handled finger-up in modes 1 and 2, including taps outside every band,
		// so the window always matches the current bitmap.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;

	}

}
