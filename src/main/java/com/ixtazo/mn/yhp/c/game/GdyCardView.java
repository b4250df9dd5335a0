/*
 * Shows a floating card overlay with three text slots drawn in black over a scaled card bitmap,
 * stacked as three rows near the card's left edge. Setup runs loadBitmaps, then clearTexts, then
 * initLayoutParams from currentBitmap, in that order. appendText adds dash-separated pieces to a
 * slot up to maxLength characters and refreshes, and onDraw shows them only in the normal state.
 * Portrait shows a blank background of the card's height, landscape restores the card, and toggle
 * recycles both bitmaps and sets the state to -1.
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
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;

/**
 * 卡牌文字悬浮窗
 */
public class GdyCardView extends ToggleOverlay {
    public final String tag = getClassName();
	
    private final int stateHidden = 0;//收起状态
    private final int stateNormal = 1;//正常状态
    private final int stateOpen = 2;  //展开状态
	
	protected int displayState = -1;//当前起作用的state
	protected int bitmapHeight;     //Bitmap高度，初始化后就固定
	
	protected int mode = 0;
	
    protected Bitmap bgBitmap = null;
    protected Bitmap cardBitmap = null;
    protected Bitmap currentBitmap =null;
	protected Bitmap	  bitmaps[] = null;

	protected long timestamp = 0;
	/**
	 * Each slot keeps its pieces joined by "-", emptied by clearTexts.
	 */
	protected String leftText="";
	protected String rightText="";
	protected String popText="";
	/**
	 * loadBitmaps replaces this from screenWidth.
	 */
	protected int textSize=28;
	
	/**
	 * Limit on a slot's length with the dashes removed.
	 */
	protected int maxLength=100;
	
	public GdyCardView(Context context) {
		super(context);		
		loadBitmaps(context);		
		clearTexts();//初始布局中清除文字
		// loadBitmaps has already made currentBitmap the card.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
	}
	
	private void loadBitmaps(Context context){
			Resources res=context.getResources();
				// The card's target size is screenWidth times this ratio, e.g. 1080 * 0.1162 =
				// 125.5, which becomes 125.
				float BL=0.1162f;//横向占比
					Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.voutcard_gdy);
					cardBitmap=scaleBitmap(bitmap, (int)((float)screenWidth*BL), 1);
					// Only a separate decoded source is recycled. If scaleBitmap returned the same
					// object, it is kept as the card.
					if (!bitmap.equals(cardBitmap)) {
						bitmap.recycle();
					}
					bitmapHeight = cardBitmap.getHeight();					
					Bitmap image = BitmapFactory.decodeResource(res, R.drawable.bg_null);
					// The blank background is scaled using the card's height.
					bgBitmap = scaleBitmap(image, bitmapHeight, 1);
					if (!image.equals(bgBitmap)) {
						image.recycle();
					}
					currentBitmap = cardBitmap;
					displayState = stateNormal;			
			// Four ranges cover every width, e.g. 1440 gives 56 and 1441 gives 70.
			if (screenWidth <= 720) textSize=28;
			if (screenWidth > 720&&screenWidth<=1080) textSize=42;
			if (screenWidth > 1080&&screenWidth<=1440) textSize=56;
			if (screenWidth > 1440) textSize=70;
	}
	
	/**
	 * Ignores null and already recycled bitmaps.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return ;
		}

		if (bitmap.isRecycled()) {
			return ;
		}

		bitmap.recycle();
	}
	
	private void drawCardBackground(Canvas canvas) {
		// Nothing is drawn once toggle has nulled currentBitmap.
		if(currentBitmap == null) return;
		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
	}
	
	public void clearTexts(){
		leftText="";
		rightText="";
		popText="";
		refresh();
	}
	
	/**设置窗口文字*/
	public void drawTexts(Canvas canvas, String text,String place) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		paint.setColor(Color.BLACK);// 设置颜色
		paint.setTypeface(font);
		paint.setStyle(Style.FILL);// 设置实心
		paint.setTextAlign(Align.LEFT);
		paint.setTextScaleX(0.7f);// 设置x轴比例大小
		paint.setTextSize(textSize);// 设置字体大小
		
		/////////////////上卡
		if(place.equals("left")){
			// The three baselines stack down the card. For a 125x200 card, left is at y 76
			// (200/2.6 = 76.9, truncated), pop at 172 (200/1.16 = 172.4) and right at 196
			// (200/1.02 = 196.1). x is 125/28 = 4 by integer division. Other place names draw
			// nothing, and place must not be null.
			canvas.drawText(text, cardBitmap.getWidth()/28, (int) (cardBitmap.getHeight() / 2.6), paint);
		}
		/////////////////下卡
		if(place.equals("right")){
			// This uses a slightly larger margin: 125/25 = 5. The baseline sits almost on the
			// bottom edge.
			canvas.drawText(text, cardBitmap.getWidth() / 25, (int) (cardBitmap.getHeight() / 1.02), paint);
		}
		/////////////////场上卡
		if(place.equals("pop")){
			// Drawn just above the right text, with the same margin as left.
			canvas.drawText(text, cardBitmap.getWidth() / 28, (int) (cardBitmap.getHeight() / 1.16), paint);
		}
	}
	/**
	 * Empty text is skipped. The limit is tested before appending, so a slot at 99 characters
	 * accepts "AB" and ends at 101, after which appends stop.
	 */
	public void appendText(String text, String place) {
		if(place.equals("left")){
			String whole=leftText.replace("-", "");
			if(!"".equals(text)&&!(whole.length()>=maxLength)){
				// A cleared slot is "", so the first piece has no leading dash: "A" then "B" gives
				// "A-B".
				if(leftText!=""){
					leftText+="-";
					leftText+=text;
				}
				else leftText=text;
				refresh();
			}
		}
		if(place.equals("right")){
			String whole=rightText.replace("-", "");
			if(!"".equals(text)&&!(whole.length()>=maxLength)){
				if(rightText!=""){
					rightText+="-";
					rightText+=text;
				}
				else rightText=text;
				refresh();	
			}
		}
		if(place.equals("pop")){
			String whole=popText.replace("-", "");
			if(!"".equals(text)&&!(whole.length()>=maxLength)){
				if(popText!=""){
					popText+="-";
					popText+=text;
				}
				else popText=text;
				refresh();	
			}
		}
	}

	@Override
	public void toggle() {		
		super.toggle();
		// After super.toggle, state -1 hides the texts and hands touches to super. Both bitmaps
		// are recycled and nulled.
		displayState = -1;
		currentBitmap = null;
		recycleBitmap(bgBitmap);  bgBitmap = null;
		recycleBitmap(cardBitmap);cardBitmap = null;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// cardBitmap is null after toggle, so orientation changes do nothing.
		if (cardBitmap == null) return;
		// Portrait switches to the blank background in the hidden state, so no texts are drawn.
		// Landscape restores the card in the normal state. Other orientations leave the bitmap
		// unchanged.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			{//竖屏
				displayState = stateHidden;
				currentBitmap = bgBitmap;
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			{//横屏
				displayState = stateNormal;
				currentBitmap = cardBitmap;
			}
			break;
		default:
			break;
		}		
		// The window is resized to the current bitmap and updated through windowManager.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCardBackground(canvas);
		// The texts are drawn only in the normal state, after the background.
		if (displayState == stateNormal) {
			drawTexts(canvas,leftText,"left");
			drawTexts(canvas,rightText,"right");
			drawTexts(canvas,popText,"pop");
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null) return super.onTouchEvent(event);
		
		int btnWidth = cardBitmap.getWidth();
		int btnHeight = cardBitmap.getHeight();
		
		// Only finger-up is handled. Everything else goes to super.
		if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);		
		Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());			

		// Open goes back to the card in the normal state. Hidden and normal relayout and repaint
		// unchanged. -1 and other values go to super.
		switch (displayState) {
		case stateHidden:
		case stateNormal:
			break;
		case stateOpen:
			{//恢复备选绘制图片
				currentBitmap = cardBitmap;
				displayState = stateNormal;
			}
			break;
		default:
			return super.onTouchEvent(event);
		}
		
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);		
		refresh();
		// The handled event is consumed.
		return true;
	}
}
