/*
 * Shows a floating card-count strip: a small logo in portrait, and in landscape a background with
 * a reset button and a digit image for how many of each of 14 ranks remain. loadBitmaps decodes
 * and scales the images and cuts four digit tiles out of one strip. reset fills the counts,
 * addCard lowers one rank's count, and onDraw draws digits only when mode is 1. Orientation
 * changes pick one of the two images and resize the window, while landscape taps pause the owning
 * service's modules or reset its game, chosen by the service's simple class name.
 */
package com.ixtazo.mn.yhp.c.f.portrait;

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
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_AsService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddService;

/**-------------------------竖屏窗体--------------------
 * 颠地主记牌器
 * */
public class CardRecorderView extends ToggleOverlay
{
	public final String tag = getClassName();
	private final int stateHidden = 0;
	private final int stateShown = 1;
	private final int stateLocked = 2;
	protected int mode = -1;
	protected int[] cardCounts; //由14种牌分别剩余的数量构成
	/**
	 * Equal to the background height, and used as the scale target for the logo and reset icons.
	 */
	protected int cellHeight;
	/**
	 * Side length of each square digit tile: a quarter of the strip's width, capped at its height.
	 */
	protected int cellWidth = 0;
	
	protected Bitmap portraitBitmap = null;
	protected Bitmap backgroundBitmap = null;
	protected Bitmap currentBitmap = null; //当前显示的图层
	protected Bitmap extraBitmap = null;
	protected Bitmap spareBitmap= null; //备用
	protected Bitmap resetBitmap= null; //重置
	protected Bitmap[] numberBitmaps = null;
	protected long lastExitClickTime = 0;
	private String serviceName = "";
	
	public CardRecorderView(Context context) {
		super(context);
		loadBitmaps(context);
		// loadBitmaps must run before initLayoutParams, which reads the size of currentBitmap.
		reset(0);
		initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
		show();
	}
	
	private void loadBitmaps(Context context) {
		Resources resources = context.getResources();
		
		Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsr);
		// The background is scaled from 13% of the screen height, and every other image is sized
		// from it.
		this.backgroundBitmap = scaleBitmap(bmp, (int)(0.13f * screenHeight), stateShown);
		if (!bmp.equals(backgroundBitmap))
		{
			bmp.recycle();
		}
		cellHeight = backgroundBitmap.getHeight();
		
		bmp = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
		this.portraitBitmap = scaleBitmap(bmp, cellHeight, stateShown);
		if (!bmp.equals(this.portraitBitmap))
		{
			bmp.recycle();
		}
		
		bmp = BitmapFactory.decodeResource(resources, R.drawable.num_red);
		Bitmap numberStrip = scaleBitmap(bmp, (int)(0.486f * backgroundBitmap.getHeight()), stateShown);
		if (!bmp.equals(numberStrip))
		{
			bmp.recycle();
		}
		cellWidth = numberStrip.getWidth()/4;
		// For example, a 200×40 strip gives min(50, 40) = 40. This keeps four tiles inside the
		// strip's width and height.
		cellWidth = cellWidth>numberStrip.getHeight() ? numberStrip.getHeight():cellWidth;
		splitNumberBitmaps(numberStrip);
		// splitNumberBitmaps already recycles the strip, and this check keeps it from being
		// recycled twice.
		if (!numberStrip.isRecycled())
		{
			numberStrip.recycle();
		}
		bmp = BitmapFactory.decodeResource(resources, R.drawable.play_restart_20170121);
		this.resetBitmap = scaleBitmap(bmp, cellHeight, stateShown);
		if (!bmp.equals(resetBitmap))
		{
			bmp.recycle();
		}
		
		// Starts in portrait mode 0, showing the logo.
		this.currentBitmap = this.portraitBitmap;
		this.mode = 0;
		
		serviceName = ServiceStopper2.getContextSimpleName(context);
		
	}
	
	private void drawBackground(Canvas canvas) {
		if (currentBitmap == null) {
			return;
		}
		Paint paint = new Paint();
		canvas.drawBitmap(currentBitmap, 0, 0, paint);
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
	
	private void drawNumbers(Canvas canvas)
	{
		if (this.numberBitmaps == null) {
			return;
		}
		if (this.currentBitmap == null) {
			return;
		}
		
		Paint paint = new Paint();
		// Digits start 2.6 tiles from the left, step one tile right per rank and sit one tile
		// down. With cellWidth 40, rank 3 is drawn at (224, 40).
		int offsetX = (int)(2.6 * this.cellWidth);
		int count = 0;
		if (this.cardCounts == null) {
			return;
		}
		for (int i=0; i<cardCounts.length; i++)
		{
			count = cardCounts[i];
			// Counts of 0 or less draw nothing, and a count n uses tile n-1.
			if (count<=0) continue;
			canvas.drawBitmap(numberBitmaps[count-1], offsetX+cellWidth*i, cellWidth, paint);
		}
	}
	
	private void drawResetButton(Canvas canvas){
		Bitmap bmp = this.resetBitmap;
		Paint paint = new Paint();
		// The reset icon is drawn a eleventh of the background width in from the left, which
		// matches the 6–12% tap zone in onTouchEvent.
		canvas.drawBitmap(bmp, backgroundBitmap.getWidth()/11, 0, paint);
	}
	
	public void closeRecorder() {
	    // Works like the landscape panel's close, except that the second tap within 2000 ms also
	    // calls ServiceStopper2.stopAllServices.
	    long currentTime = System.currentTimeMillis();     
			if((currentTime - lastExitClickTime) > 2000) {         
				Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();         
				lastExitClickTime = currentTime;
			}else{
			Intent intent = new Intent();
			intent.setClass(service.getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);//退出主程序  
			service.stopSelf();
			ServiceStopper2.stopAllServices(getContext());
	    }
	}
	
	public void reset(int cardType) {
		// A fresh array each call: index 0 starts at 0 and indices 1–13 start at 4.
		this.cardCounts = new int[14];
		for (int i=0; i<14; i++) {
			if (i == 0)
			{
				
				this.cardCounts[i] = 0;
			}else{
				this.cardCounts[i] = 4;
			}
		}
		refresh();
	}
	
	// 割出数字画面
	protected void splitNumberBitmaps(Bitmap source) {
		// Cuts four w×w tiles side by side along the top of the source. With w 40 they start at x
		// 0, 40, 80 and 120, which fit because w is at most a quarter of the width.
		this.numberBitmaps = new Bitmap[4];
		int w = cellWidth;
		for (int i=0; i<this.numberBitmaps.length; i++)
		{
			this.numberBitmaps[i] = Bitmap.createBitmap(source, i*w, 0, w, w);
		}
		source.recycle();
	}
	
	@Override
	public void toggle() {
		// Releases all images as the landscape panel does. With currentBitmap null, drawing and
		// touch stop using them, and mode -1 stops configuration changes.
		super.toggle();
		
		this.mode = -1;
		this.currentBitmap = null;
		
		recycleBitmap(this.portraitBitmap);
		this.portraitBitmap = null;
		recycleBitmap(this.backgroundBitmap);
		this.backgroundBitmap = null;
		recycleBitmap(this.extraBitmap);
		this.extraBitmap = null;
		recycleBitmap(this.spareBitmap);
		this.spareBitmap = null;
		recycleBitmap(resetBitmap);
		this.resetBitmap = null;
		
		if (this.numberBitmaps != null)
		{
			for (int i=0; i<this.numberBitmaps.length; i++)
			{
				recycleBitmap(this.numberBitmaps[i]);
			}
			this.numberBitmaps = null;
		}
		
	}
	
	// 将牌值换算成剩余数量数组的下标并减一
	public void addCard(int cardValue) {
		
		// Only values 1–14 are accepted; anything else is logged and ignored.
		if (cardValue<1 || cardValue>14) {
			Log.e(tag, "illegal value:" + cardValue);
			return;
		}
		// 14 maps to index 0, 1 to 2 and 2 to 1, and 3–13 map to 16 − value. For example, 3 maps
		// to 13 and 13 maps to 3. A count may drop below 0, and drawNumbers then skips it.
		int idx = cardValue == 14 ? 0:(cardValue==1 || cardValue==2) ? (3-cardValue):(16-cardValue);
		cardCounts[idx] -= 1;
		refresh();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Any other orientation keeps the previous image. After toggle() the mode stays -1
			// and nothing is changed.
			if (this.mode == -1) {
				return;
			}
			switch(newConfig.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:  
					mode = 1;
					this.currentBitmap = this.backgroundBitmap;
					break;
				case Configuration.ORIENTATION_PORTRAIT:  
					mode = 0;
					this.currentBitmap = this.portraitBitmap;
					break;
			}
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
		}catch (Exception e) {
			// Any failure during the switch or relayout is printed and swallowed.
			System.out.println("sdview err:" + e);
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		if (this.mode == 1) {
			drawNumbers(canvas);
			drawResetButton(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent evt) {
		if (this.currentBitmap == null) return super.onTouchEvent(evt);
		boolean handled = false;
		// Tap zones are measured in x from the background width. With a width of 1000, a tap
		// between 60 and 120 requests a reset and a tap beyond 800 pauses the service's modules.
		int remove = backgroundBitmap.getWidth();
		int height = backgroundBitmap.getHeight();
		int resetLeft = (int)(0.06 * remove);
		int resetRight = (int)(0.12 * remove);
		int vRight = (int)(0.8 * remove);
		
		if(evt.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(evt);
		Log.e(this.tag, "onTouchEventX:" + evt.getX() 
				+",Y:" + evt.getY()
				+",RawX:" + evt.getRawX()
				+",RawY:" + evt.getRawY());
		switch (this.mode) {
		// In portrait every tap goes to closeRecorder, so the landscape thresholds above are
		// unused there.
		case stateHidden:
			this.closeRecorder();
			return true;
		case stateShown:
			
			if (evt.getX() > vRight) {
				// 点击了竖屏操作
				// 切换到竖屏
				Log.e(this.tag, "玩家点击了切换到竖屏" + vRight + "," + remove +"，"+serviceName);
				if(serviceName.equals("Child_Wl_CddService")){
					((Child_Wl_CddService) service).pauseModules();
				}else if(serviceName.equals("Child_Wl_AsService")){
					((Child_Wl_AsService) service).pauseModules();
				}else if(serviceName.equals("Child_Wl_CddErService")){
					((Child_Wl_CddErService) service).pauseModules();
				}
			}
			
			if (evt.getX() > resetLeft && evt.getX() < resetRight)
			{
				// 点击了重置事件
				if (ClickThrottle.canReset())
				{
					if(serviceName.equals("Child_Wl_CddService")){
						((Child_Wl_CddService) service).resetGame();
					}else if(serviceName.equals("Child_Wl_AsService")){
						((Child_Wl_AsService) service).resetGame();
					}else if(serviceName.equals("Child_Wl_CddErService")){
						((Child_Wl_CddErService) service).resetGame();
					}
					Log.e(this.tag, "玩家点击了重置");
				}
				else {
					Log.e(this.tag, "玩家点击过于频繁，无法重置");
				}
				
			}
			handled = true;
			break;
		case stateLocked:
			// The next tap in locked mode just returns to the landscape background in shown mode.
			this.currentBitmap = this.backgroundBitmap;
			this.mode = stateShown;
			handled = true;
			break;
		}

		if (handled) {
			// Handled taps resize the window to the current image and redraw.
			initLayoutParams(this.currentBitmap.getWidth(), this.currentBitmap.getHeight());
			windowManager.updateViewLayout(this, layoutParams);
			refresh();
			return true;
		}
		return super.onTouchEvent(evt);
    }

}
