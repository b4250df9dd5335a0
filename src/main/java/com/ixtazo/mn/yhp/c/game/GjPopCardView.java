/*
 * Shows a card image as a floating overlay through BottomLeftOverlay, draws one dash-joined text
 * line on it in landscape mode, and passes taps on its upper part to the owning service. The
 * constructor decodes and scales the card and a blank background, picks a text size from
 * screenHeight, and stores the name that ServiceStopper2.getContextSimpleName gives for the
 * context. It then sizes the window to the card. appendText with "left" grows popText, onDraw
 * paints the bitmap and then the text, and onConfigurationChanged swaps the bitmap by orientation.
 * dismiss recycles both bitmaps and sets mode to -1.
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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjsixService;
import com.ixtazo.mn.yhp.floating.BottomLeftOverlay;

public class GjPopCardView extends BottomLeftOverlay {
	
	public final String logTag=this.getClassName();
	
    private final int MODE_PORTRAIT=0;
	private final int MODE_LANDSCAPE=1;
	private final int MODE_FULL=2;
	protected int mode=-1;
	protected int offset=0;
	protected Bitmap bgBitmap=null;
	protected Bitmap portraitBitmap=null;

	protected int cardHeight;
	protected Bitmap currentBitmap=null;
	
	/**
	 * onTouchEvent compares this name with "Child_Dlgj_gjsixService" before casting service to
	 * that class.
	 */
	private String serviceName="";
	
	protected Bitmap[] frames=null;
	protected long startTime=0L;
	
	protected String popText="";
	protected String rightText="";
	protected int textSize=30;
	
	public GjPopCardView(Context context){
		super(context);
		loadBitmaps(context);
		clearText();
		this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
	}

	private void loadBitmaps(Context context) {
		Resources resources=context.getResources();
		Bitmap btm_cz=BitmapFactory.decodeResource(resources,R.drawable.voutcard_gj_pop_cz);
		// The card's target height is 4.6% of screenHeight, e.g. 1080 gives (int)49.68 = 49.
		portraitBitmap=scaleBitmap(btm_cz,(int)(this.screenHeight*0.046F),1);
		// The source is recycled only when equals reports it differs from the scaled result, so a
		// returned original is kept.
		if(!btm_cz.equals(portraitBitmap)){btm_cz.recycle();}
		
		cardHeight=portraitBitmap.getHeight();
		
		
		Bitmap btm_bg=BitmapFactory.decodeResource(resources,R.drawable.bg_null);
		bgBitmap=scaleBitmap(btm_bg,cardHeight,1);
		if(!btm_bg.equals(bgBitmap)){btm_bg.recycle();}
		
		
		// portraitBitmap is the image shown in landscape mode with text on it, and bgBitmap is the
		// one used in portrait.
		currentBitmap=portraitBitmap;
		
		mode=MODE_LANDSCAPE;
		
		// The ranges map to 20, 35, 50 and 65 and cover every height. For example, 1080 gives 35.
		if(this.screenHeight<=720){
			textSize=20;
		}
		if(this.screenHeight>720 && this.screenHeight<=1080){
			textSize=35;
		}
		if(this.screenHeight>1080 && this.screenHeight<=1440){
			textSize=50;
		}
		if(this.screenHeight>1440){
			textSize=65;
		}
		serviceName=ServiceStopper2.getContextSimpleName(context);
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
        // Glyphs are narrowed to 64% width, and this text is drawn only for the "left" position.
        paint.setTextScaleX(0.64F); // 设置字体宽度
        paint.setTextSize(this.textSize);// 设置字体大小  
        if(position.equals("left")){
        	// x is width/25 in integer division and the baseline is height/1.43. A 300x49 card
        	// gives x 12 and y (int)34.27 = 34.
        	canvas.drawText(text, portraitBitmap.getWidth()/25,(int)(portraitBitmap.getHeight()/1.43), paint);// 画文本
        }
	}
	
	//刷新浮窗上的文本
	public void appendText(String text,String position) {
		if(position.equals("left")){
			// Dashes are removed before measuring, and the fixed limit of 100 is checked before
			// appending. For example, 99 stored characters plus "AB" ends at 101, and later
			// appends are dropped.
			String pop=popText.replace("-", "");
			if(text!=""&&pop.length()<100){
				// The first piece is stored alone and later pieces are joined with '-'.
				if(popText!=""){
					popText=popText+"-"+text;
				}else{
					popText=text;
				}
				refresh();
			}
		}
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		mode=-1;
		// Cleared before recycling so that drawBackground and onTouchEvent stop using a recycled
		// bitmap.
		currentBitmap=null;
		recycleBitmap(bgBitmap);
		bgBitmap=null;
		recycleBitmap(portraitBitmap);
		portraitBitmap=null;
	}
	
	public void clearText(){
		// Resets the only line drawn by onDraw and redraws.
		this.popText="";
		this.refresh();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape shows the card with text, and portrait shows the blank background. Other
		// orientation values keep the current state, and the window is resized to it.
		switch(newConfig.orientation){
			case Configuration.ORIENTATION_LANDSCAPE:{
				this.mode=MODE_LANDSCAPE;
				currentBitmap=this.portraitBitmap;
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
			drawText(canvas,popText,"left");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(currentBitmap==null){return super.onTouchEvent(event);}

		int imgWidth=portraitBitmap.getWidth();
		// Only taps above 93.75% of the card height count, e.g. a height of 48 gives 45, so a
		// release at y 46 does not resume.
		int imgHeight=(int)(portraitBitmap.getHeight()*0.9375);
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
				switch(this.mode){
					case MODE_FULL:
						currentBitmap=this.portraitBitmap;
						mode=MODE_LANDSCAPE;
						break;
					case MODE_PORTRAIT:
					case MODE_LANDSCAPE:{
						// Portrait and landscape both test the release position. The cast and the
						// resumeModules call happen only when the stored name matches, and service
						// comes from the superclass.
						if(event.getY()<(imgHeight)){
							Log.e(logTag,"玩家点击了切换到横屏"+imgHeight+","+imgWidth+"，"+this.serviceName);
							
							if(this.serviceName.equals("Child_Dlgj_gjsixService")){
								((Child_Dlgj_gjsixService)this.service).resumeModules();
							}
						}
						break;
					}
					default:
						return super.onTouchEvent(event);
				}
				// For every handled mode the window is resized to the current bitmap, redrawn and
				// the event consumed.
				this.initLayoutParams(currentBitmap.getWidth(),currentBitmap.getHeight());
				windowManager.updateViewLayout(this,layoutParams);
				refresh();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
