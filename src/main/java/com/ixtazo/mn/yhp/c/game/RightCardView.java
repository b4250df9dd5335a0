/*
 * Shows a card image as a floating overlay through BottomRightOverlay and draws one dash-joined
 * text line on it in landscape mode. The constructor decodes and scales the card and a blank
 * background, chooses a text size from screenHeight and sizes the window to the card. appendText
 * with "right" grows rightText up to maxLength and refreshes. onDraw paints the current bitmap and
 * then the text. onConfigurationChanged picks the card for landscape and the background for
 * portrait and resizes the window. dismiss recycles both bitmaps and sets mode to -1, so that text
 * drawing and touch handling stop.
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

public class RightCardView extends BottomRightOverlay {
	
	public final String logTag=this.getClassName();
	
    private final int MODE_PORTRAIT=0;
	private final int MODE_LANDSCAPE=1;
	private final int MODE_FULL=2;
	protected int mode=-1;
	
	protected Bitmap bgBitmap=null;
	protected Bitmap cardBitmap=null;

	protected int cardHeight;
	protected Bitmap currentBitmap=null;
	
	
	protected String popText="";
	protected String rightText="";
	protected int textSize=30;
	
	/**
	 * Cap on the stored characters of rightText with dashes excluded, checked before each append.
	 */
	private int maxLength=60;
	
	public RightCardView(Context context){
		super(context);
		loadBitmaps(context);
		clearText();
		this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
	}

	private void loadBitmaps(Context context) {
		Resources resources=context.getResources();
		Bitmap btm_cz=BitmapFactory.decodeResource(resources,R.drawable.voutcard_right);
		// The card's target height is 8.6% of screenHeight, e.g. 1080 gives (int)92.88 = 92.
		cardBitmap=scaleBitmap(btm_cz,(int)(this.screenHeight*0.086F),1);
		// The source is recycled only when equals reports it differs from the scaled result, so a
		// returned original stays usable.
		if(!btm_cz.equals(cardBitmap)){btm_cz.recycle();}
		
		cardHeight=cardBitmap.getHeight();
		
		
		Bitmap btm_bg=BitmapFactory.decodeResource(resources,R.drawable.bg_null);
		bgBitmap=scaleBitmap(btm_bg,cardHeight,1);
		if(!btm_bg.equals(bgBitmap)){btm_bg.recycle();}
		
		
		currentBitmap=cardBitmap;
		
		mode=MODE_LANDSCAPE;
		
		// The ranges map to 27, 42, 55 and 70 and cover every height. For example, 1080 gives 42.
		if(this.screenHeight<=720){
			textSize=27;
		}
		if(this.screenHeight>720 && this.screenHeight<=1080){
			textSize=42;
		}
		if(this.screenHeight>1080 && this.screenHeight<=1440){
			textSize=55;
		}
		if(this.screenHeight>1440){
			textSize=70;
		}
	}

	private void recycleBitmap(Bitmap bitmap){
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
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 画笔  
        Typeface fontbold=Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD);
        paint.setColor(Color.BLACK);// 画笔颜色,可以根据颜色值  
        paint.setTypeface(fontbold);
        paint.setStyle(Paint.Style.FILL);// 设置画笔模式  
        paint.setTextAlign(Paint.Align.LEFT);// 设置左对齐  
        // Glyphs are narrowed to 70% width.
        paint.setTextScaleX(0.7F); // 设置字体宽度
        paint.setTextSize(this.textSize);// 设置字体大小  
        if(position.equals("right")){
        	// x is 2 pixels and the baseline is card height / 1.43, e.g. 92 / 1.43 = 64.3, cast to
        	// 64.
        	canvas.drawText(text, 2.0F,(int)(cardBitmap.getHeight()/1.43), paint);// 画文本
        }
	}
	
	//刷新浮窗上的文本
	public void appendText(String text,String position) {
		if(position.equals("right")){
			String pop=rightText.replace("-", "");
			// The check runs before appending, so 59 stored characters plus "AB" ends at 61, after
			// which appends are dropped without a refresh.
			if(text!=""&&pop.length()<maxLength){
				// The first piece is stored alone and later pieces are joined with '-'.
				if(rightText!=""){
					rightText=rightText+"-"+text;
				}else{
					rightText=text;
				}
				refresh();
			}
		}
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		mode=-1;
		// Cleared before recycling so that drawBackground and onTouchEvent return early
		// afterwards.
		currentBitmap=null;
		recycleBitmap(bgBitmap);
		bgBitmap=null;
		recycleBitmap(cardBitmap);
		cardBitmap=null;
	}
	
	public void clearText(){
		this.rightText="";
		this.refresh();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape shows the card with text and portrait shows the blank background. Other
		// orientation values keep the current bitmap, and the window is still resized to it.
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
		
		if(this.mode==MODE_LANDSCAPE){
			drawText(canvas,rightText,"right");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(currentBitmap==null){return super.onTouchEvent(event);}

		int imgWidth=cardBitmap.getWidth();
		int imgHeight=cardBitmap.getHeight();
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
				// Portrait consumes the release without a relayout. MODE_FULL has no break, so
				// after restoring the card it falls into the landscape branch, which re-applies
				// the layout and refreshes. Mode -1 goes to the superclass.
				switch(this.mode){
					case MODE_PORTRAIT:{
						break;
					}
					case MODE_FULL:{
						currentBitmap=this.cardBitmap;
						mode=MODE_LANDSCAPE;
					}
					case MODE_LANDSCAPE:{
						this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
						windowManager.updateViewLayout(this,layoutParams);
						refresh();
						break;
					}
					default:
						return super.onTouchEvent(event);
				}
				// The event is consumed for every handled mode. DOWN and MOVE reach the superclass
				// below.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
