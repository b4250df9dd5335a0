/*
 * Floating card overlay built on ToggleOverlay that draws a scaled card image and, while open, a
 * dash-joined text line over it. The constructor runs loadBitmaps, clears the text and sizes the
 * window to displayBitmap, in that order. appendText adds pieces to inputText and refresh triggers
 * onDraw. onConfigurationChanged swaps between the card and blank images by orientation.
 * Overriding toggle makes each toggle also free both bitmaps and reset the mode. After that, the
 * null displayBitmap makes drawing, rotation and touch handling do nothing of their own.
 */
package com.ixtazo.mn.yhp.c.game;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

/**
 * 悬浮窗：显示图片与文字
 * */
public class PopCardPlain extends ToggleOverlay {
	public final String tag = getClassName();
	private final int stateDefault = 0;
	private final int stateOpen = 1;
	private final int stateFlipped = 2;
	/**
	 * -1 means no images are loaded, both before loadBitmaps runs and after toggle. The other
	 * values are the three state constants above.
	 */
	protected int currentMode = -1;
	protected int pendingMode = stateDefault;
	protected Bitmap blankBitmap = null;
	protected Bitmap cardBitmap = null;
	protected Bitmap displayBitmap = null;
	protected Bitmap[] frameBitmaps = null;
	protected long timestamp = 0;
	protected String inputText = "";
	protected String hintText = "";
	protected int bitmapHeight;
	/**
	 * Always overwritten by loadBitmaps, whose branches cover every possible screenHeight.
	 */
	protected int textSize = 30;
	public PopCardPlain(Context context) {
		super(context);
		// Must precede initLayoutParams below, which reads displayBitmap set here.
		loadBitmaps(context);
		clearText();
		initLayoutParams(displayBitmap.getWidth(), displayBitmap.getHeight());
	}

	private void loadBitmaps(Context context) {
		Resources res = context.getResources();
		Bitmap orgBmpCard = BitmapFactory.decodeResource(res,
				R.drawable.voutcard_pop);
		// 按窗口比例缩放后加载图片
		final float heightScale = 0.1041f;
		// For example, screenHeight 1920 gives (int)(1920 * 0.1041) = 199 pixels.
		final int scaleHeight = (int) (screenHeight * heightScale);
		cardBitmap = scaleBitmap(orgBmpCard, scaleHeight,
				Gravity.CENTER_HORIZONTAL);
		// Free the decoded source only if scaleBitmap returned a new bitmap; otherwise cardBitmap
		// itself would be recycled.
		if (!orgBmpCard.equals(cardBitmap)) {
			orgBmpCard.recycle();
		}
		bitmapHeight = cardBitmap.getHeight();

		Bitmap orgBmpNull = BitmapFactory
				.decodeResource(res, R.drawable.bg_null);
		// The blank image gets the card's real height as its target, so both display choices share
		// the same requested height.
		blankBitmap = scaleBitmap(orgBmpNull, bitmapHeight,
				Gravity.CENTER_HORIZONTAL);
		if (!orgBmpNull.equals(blankBitmap)) {
			orgBmpNull.recycle();
		}
		displayBitmap = cardBitmap;
		currentMode = stateOpen;
		// Height bands map to sizes 30, 45, 60 and 75; for example, 1440 falls in the third band
		// and gets 60.
		if(screenHeight<=720){
			textSize = 30;
		}else if(screenHeight>720&&screenHeight<=1080){
			textSize = 45;
		}else if(screenHeight>1080&&screenHeight<=1440){
			textSize = 60;
		}else if(screenHeight>1440){
			textSize = 75;
		}		
	}

	/**
	 * 清除图片
	 * 
	 * @param bmp
	 */
	private void recycleBitmap(Bitmap bmp) {
		// Tolerates null and already recycled bitmaps, so toggle may run more than once without
		// failing.
		if (bmp == null) {
			return;
		}
		if (bmp.isRecycled()) {
			return;
		}
		bmp.recycle();
	}

	/**
	 * 显示当前图片
	 * 
	 * @param canvas
	 */
	private void drawDisplayBitmap(Canvas canvas) {
		if (displayBitmap == null) {
			return;
		}

		Paint paint = new Paint();
		canvas.drawBitmap(displayBitmap, 0, 0, paint);
	}

	
	public void clearText() {
		inputText = "";
		// Redraw so the emptied text is shown immediately.
		refresh();
	}
	

	/**
	 * 显示文字
	 * 
	 * @param canvas
	 * @param text
	 * @param position
	 */
	public void drawText(Canvas canvas, String text, String position) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		paint.setColor(Color.BLACK);
		paint.setTypeface(font);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextScaleX(0.7f);
		int beginLeft,beginTop;
		paint.setTextSize(textSize);
		// Other position strings draw nothing.
		if (position.equals("left")) {
			// For a 560x199 card: x = 560 / 18 = 31, and baseline y = (int)(199 / 1.43) = 139.
			beginLeft = cardBitmap.getWidth() / 18;
			beginTop = (int) (cardBitmap.getHeight() / 1.43);
			canvas.drawText(text, beginLeft, beginTop, paint);
		}
	}

	/**
	 * 添加文字
	 * 
	 * @param text
	 * @param position
	 */
	public void appendText(String text, String position) {
		if (position.equals("left")) {
			// Dashes are separators, so they are removed before counting. The cap of 30 is checked
			// before the append, so a long piece can push the total past 30. For example, "" plus
			// "A" gives "A", and then "A" plus "K" gives "A-K".
			String cleanText = inputText.replace("-", "");
			if (text != "" && cleanText.length() < 30) {
				inputText = (inputText != "" ? (inputText + "-" + text) : text);
				refresh();
			}
		}
	}

	/**
	 * 关闭并释放图片
	 */
	@Override
	public void toggle() {
		// Besides the superclass toggle, this frees both images. displayBitmap is cleared first so
		// no draw or touch uses a recycled bitmap.
		super.toggle();
		currentMode = -1;
		displayBitmap = null;
		recycleBitmap(blankBitmap);
		blankBitmap = null;
		recycleBitmap(cardBitmap);
		cardBitmap = null;
	}

	/**
	 * 横竖屏切换时
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After toggle has released the images there is nothing to resize, so rotation is ignored.
		if (displayBitmap == null) return;
		// Landscape restores the card with text; portrait shows the blank image without text.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			currentMode = stateOpen;
			displayBitmap = cardBitmap;

			break;
		case Configuration.ORIENTATION_PORTRAIT:
			currentMode = stateDefault;
			displayBitmap = blankBitmap;

			break;
		default:
			break;
		}
		// Match the window to the newly chosen bitmap's size.
		initLayoutParams(displayBitmap.getWidth(), displayBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
	}

	/**
	 * 绘制
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawDisplayBitmap(canvas);
		// Only the open mode overlays inputText on the image.
		switch (currentMode) {
		case stateOpen:
			drawText(canvas, inputText, "left");
			break;
		}
	}

	/**
	 * 触屏监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No image means toggle has run, so the event is left to the superclass.
		if (displayBitmap == null) {
			return super.onTouchEvent(event);
		}
		int imgWidth = cardBitmap.getWidth();
		int imgHeight = cardBitmap.getHeight();
		// Only ACTION_UP is consumed; every other action is passed to the superclass.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()
					+ ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
			switch (currentMode) {
			// stateDefault falls through to stateOpen, so neither changes the image, but both
			// still resize and refresh below.
			case stateDefault:

			case stateOpen:
				break;
			// The flipped state returns to the open card.
			case stateFlipped:
				currentMode = stateOpen;
				displayBitmap = cardBitmap;
				break;
			default:
				return super.onTouchEvent(event);
			}
			break;
		default:
			return super.onTouchEvent(event);
		}
		// Resize, redraw and return true so the touch counts as handled.
		initLayoutParams(displayBitmap.getWidth(), displayBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
		refresh();
		return true;
	}

}
