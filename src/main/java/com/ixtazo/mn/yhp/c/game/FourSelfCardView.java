/*
 * Shows a card image as a floating overlay through BottomRightOverlay and draws three dash-joined
 * text lines on it while in landscape mode. The constructor decodes the card and a blank
 * background, scales both to heights derived from screenHeight, picks a text size from
 * screenHeight and sizes the window to the current bitmap. appendText grows the strings and calls
 * refresh. onDraw paints the current bitmap and then the text. onConfigurationChanged swaps the
 * card (landscape) for the background (portrait) and resizes the window. dismiss recycles both
 * bitmaps and sets mode to -1, after which onDraw skips text and onTouchEvent defers to the
 * superclass.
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
import android.view.MotionEvent;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.BottomRightOverlay;

public class FourSelfCardView extends BottomRightOverlay {
	
	public final String logTag=this.getClassName();
	
    private final int MODE_PORTRAIT=0;
	private final int MODE_LANDSCAPE=1;
	private final int MODE_FULL=2;
	/**
	 * Starts at -1 and loadBitmaps sets it to MODE_LANDSCAPE. dismiss sets it back to -1; in that
	 * state onDraw draws no text and ACTION_UP goes to the superclass.
	 */
	protected int mode=-1;
	protected int offset=0;
	protected Bitmap bgBitmap=null;
	protected Bitmap cardBitmap=null;

	protected int cardHeight;
	protected Bitmap currentBitmap=null;
	
	protected Bitmap[] frames=null;
	protected long startTime=0L;
	
	protected String popFpText="";
	protected String rightText="";
	protected String popText="";
	/**
	 * Cap on the characters already stored in each text line, with the '-' separators excluded;
	 * appendText checks it before appending.
	 */
	protected int maxLength=50;
	/**
	 * Only a default: loadBitmaps overwrites it for every possible screenHeight.
	 */
	protected int textSize=30;
	
	public FourSelfCardView(Context context){
		super(context);
		// The bitmaps must exist before the window is sized from currentBitmap below. clearText
		// also calls refresh before that sizing happens.
		loadBitmaps(context);
		clearText();
		this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
	}

	private void loadBitmaps(Context context) {
		Resources resources=context.getResources();
		
		Bitmap btm_cz=BitmapFactory.decodeResource(resources,R.drawable.voutcard_four_self);
		// The card's target height is 11.61% of screenHeight, e.g. 1080 gives (int)125.388 = 125.
		cardBitmap=scaleBitmap(btm_cz,(int)(this.screenHeight*0.1161F),1);
		// The decoded source is recycled only when equals reports it differs from what scaleBitmap
		// returned, so a source that is returned as the result stays usable.
		if(!btm_cz.equals(cardBitmap)){btm_cz.recycle();}
		
		cardHeight=cardBitmap.getHeight();
		
		
		Bitmap btm_bg=BitmapFactory.decodeResource(resources,R.drawable.bg_null);
		// The blank background is scaled using the card's height as its target, so both bitmaps
		// are sized from the same value.
		bgBitmap=scaleBitmap(btm_bg,cardHeight,1);
		if(!btm_bg.equals(bgBitmap)){btm_bg.recycle();}
		
		
		// Starts out showing the card in landscape mode. The device's actual orientation is
		// applied only at the next onConfigurationChanged.
		currentBitmap=cardBitmap;
		
		mode=MODE_LANDSCAPE;
		
		// The four ranges together cover every height. For example, 1080 falls in the second range
		// and gives 45, and 1440 falls in the third and gives 60.
		if(this.screenHeight<=720){
			textSize=30;
		}
		if(this.screenHeight>720 && this.screenHeight<=1080){
			textSize=45;
		}
		if(this.screenHeight>1080 && this.screenHeight<=1440){
			textSize=60;
		}
		if(this.screenHeight>1440){
			textSize=75;
		}
	}

	private void recycleBitmap(Bitmap bitmap){
		// These guards let callers pass null or already recycled bitmaps without error.
		if(bitmap==null){return;}
		if(bitmap.isRecycled()){return;}
		bitmap.recycle();
	}
	
	//画背景
	private void drawBackground(Canvas canvas) {
		if(currentBitmap==null){return;}
		Paint p=new Paint();
	    canvas.drawBitmap(currentBitmap, 0, 0, p);
	}
	
	public void drawText(Canvas canvas, String text, String position) {
        // Builds a new bold, black, left-aligned Paint on every call, narrows glyphs to 70% width
        // and sizes them by textSize.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 画笔  
        Typeface fontbold=Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD);
        paint.setColor(Color.BLACK);// 画笔颜色,可以根据颜色值  
        paint.setTypeface(fontbold);
        paint.setStyle(Paint.Style.FILL);// 设置画笔模式  
        paint.setTextAlign(Paint.Align.LEFT);// 设置左对齐  
        paint.setTextScaleX(0.7F); // 设置字体宽度
        paint.setTextSize(this.textSize);// 设置字体大小  
        // The pop_fp and right lines both use the baseline at card height / 1.15 with x at 1
        // pixel. For example, 125 / 1.15 = 108.7, cast to 108.
        if(position.equals("pop_fp")){
        	canvas.drawText(text, 1.0F,(int)(cardBitmap.getHeight()/1.15), paint);// 画文本
        }
        if(position.equals("right")){
        	canvas.drawText(text, 1.0F,(int)(cardBitmap.getHeight()/1.15), paint);// 画文本
        }
        // The pop line sits higher, at height / 2.6, e.g. 125 / 2.6 = 48. A position other than
        // these three draws nothing.
        if(position.equals("pop")){
        	canvas.drawText(text, 1.0F,(int)(cardBitmap.getHeight()/2.6), paint);// 画文本
        }
	}
	
	//刷新浮窗上的文本
	public void appendText(String text,String position) {
		if(position.equals("pop_fp")){
			// Length is measured without the '-' separators, so only appended content counts
			// against maxLength.
			String pop=this.popFpText.replace("-", "");
			// The limit is checked before appending, so a line can end past maxLength. For
			// example, 49 stored characters plus "AB" gives 51, and every later append is dropped.
			// A rejected append does not refresh.
			if(text!=""&&pop.length()<maxLength){
				// The first piece is stored alone and later pieces are joined with '-', so "A"
				// then "B" gives "A-B".
				if(this.popFpText!=""){
					this.popFpText=this.popFpText+"-"+text;
				}else{
					this.popFpText=text;
				}
				refresh();
			}
		}
		if(position.equals("right")){
			String pop=this.rightText.replace("-", "");
			if(text!=""&&pop.length()<maxLength){
				if(this.rightText!=""){
					this.rightText=this.rightText+"-"+text;
				}else{
					this.rightText=text;
				}
				refresh();
			}
		}
		if(position.equals("pop")){
			String pop=this.popText.replace("-", "");
			if(text!=""&&pop.length()<maxLength){
				if(this.popText!=""){
					this.popText=this.popText+"-"+text;
				}else{
					this.popText=text;
				}
				refresh();
			}
		}
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		mode=-1;
		// currentBitmap points at one of the two bitmaps recycled below. Clearing it first makes
		// drawBackground and onTouchEvent return early.
		currentBitmap=null;
		recycleBitmap(bgBitmap);
		bgBitmap=null;
		recycleBitmap(cardBitmap);
		cardBitmap=null;
	}
	
	public void clearText(){
		this.popFpText="";
		this.rightText="";
		this.popText="";
		this.refresh();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape shows the card with text, and portrait shows the blank background without
		// text. Any other orientation keeps the current bitmap and mode, and the window is still
		// resized to that bitmap.
		switch(newConfig.orientation){
			case Configuration.ORIENTATION_LANDSCAPE:{
				this.mode=MODE_LANDSCAPE;
				currentBitmap=this.cardBitmap;
				break;
			}
			case Configuration.ORIENTATION_PORTRAIT:{
				this.mode=MODE_PORTRAIT;
				currentBitmap=this.bgBitmap;
				break;
			}
		}
		this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
		windowManager.updateViewLayout(this,layoutParams);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		
		// Text is drawn after the background so that it lies on top.
		if(this.mode==MODE_LANDSCAPE){
			drawText(canvas,this.popFpText,"pop_fp");
			drawText(canvas,this.rightText,"right");
			drawText(canvas,this.popText,"pop");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(currentBitmap==null){return super.onTouchEvent(event);}

		int imgWidth=cardBitmap.getWidth();
		int imgHeight=cardBitmap.getHeight();
		// Only ACTION_UP is handled here. DOWN, MOVE and any other action reach the superclass
		// through the final return.
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				//do nothing;
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				//do nothing;
				break;
			}
			case MotionEvent.ACTION_UP:{
				Log.e(logTag,"onTouchEventX:"+event.getX()+",Y:"+event.getY()+",RawX:"+event.getRawX()+",RawY:"+event.getRawY());
				// MODE_FULL returns to the card in landscape mode, while portrait and landscape
				// keep their current bitmap. Any other mode, such as -1 after dismiss, is handed
				// to the superclass.
				switch(this.mode){
					case MODE_FULL:
						currentBitmap=this.cardBitmap;
						mode=MODE_LANDSCAPE;
						break;
					case MODE_PORTRAIT:
					case MODE_LANDSCAPE:{
						break;
					}
					default:
						return super.onTouchEvent(event);
				}
				// For each handled mode the layout is re-applied and the event is consumed, even
				// when nothing changed.
				this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
				windowManager.updateViewLayout(this,layoutParams);
				refresh();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
