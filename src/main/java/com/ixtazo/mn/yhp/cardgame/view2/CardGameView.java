/*
 * Floating overlay that shows a card counter: a logo button in portrait and, in landscape, a
 * background strip with per-rank remaining-count images and a restart icon. loadBitmaps scales
 * every image from the screen height, setType fills the 14 counts, decrementCount lowers one as
 * cards are seen, and onDraw paints them when phase is 1. Taps on ACTION_UP move phase between
 * idle, expanded and collapsed states, or call exit, reset or pause on the owning service, which
 * is cast by comparing its simple class name. toggle frees every bitmap, after which drawing and
 * touch handling fall back to the base overlay.
 */
package com.ixtazo.mn.yhp.cardgame.view2;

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
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_ZgzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_ZgzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_ZgzWrService;

public class CardGameView extends ToggleOverlay {

    public final String logTag=getClassName();
    /**
     * These three values match the phase numbers used in onTouchEvent: 0 shows the logo and closes
     * on tap, 1 shows the counter strip, 2 is the logo shown after collapsing the strip.
     */
    private final int modeIdle = 0;
    private final int modeFirst = 1;
    private final int modeSecond = 2;

    /**
     * -1 is only set by toggle; onTouchEvent passes that state to the base class.
     */
    protected int phase = -1;

    protected int cellSize = 0;
    protected int itemHeight;

    protected Bitmap logoBitmap = null;
    protected Bitmap backgroundBitmap = null;
    protected Bitmap currentBitmap = null;

    protected Bitmap startBitmap = null;
    protected Bitmap stopBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] numberBitmaps = null;

    /**
     * Index 0 holds jokers (at most 2); indices 1 to 13 hold other ranks (at most 4). drawNumbers
     * can only show values 1 to 4.
     */
    protected int[] counts;

    protected boolean ready = true;

    protected long lastToastTime = 0;

    protected String leftLabel = "";
    protected String rightLabel = "";

    private String serviceName="";
    
    public CardGameView(Context context) {
        super(context);

        loadBitmaps(context);

        setType(0);

        // The window starts sized to the logo, because loadBitmaps leaves currentBitmap on it.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    private void loadBitmaps(Context context) {
        Resources resources=context.getResources();
        final Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.vhorbgsr);
        // Every image height derives from this: the background is 12.8% of screen height, and that
        // height sizes the logo, start, stop and restart images.
        int phiHeight=(int) (screenHeight * 0.128F);
        backgroundBitmap =scaleBitmap(bitmap1, phiHeight, 1);

        // The decoded original is recycled only when scaling returned a new bitmap; recycling the
        // one still in use would leave the field pointing at a freed image.
        if (!bitmap1.equals(backgroundBitmap)) {
            bitmap1.recycle();
        }
        itemHeight = backgroundBitmap.getHeight();
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                R.drawable.logo_a);
        logoBitmap=scaleBitmap(bitmap, itemHeight, 1);

        if (!bitmap.equals(logoBitmap)) {
            bitmap.recycle();
        }

        final Bitmap bitmap3 = BitmapFactory.decodeResource(resources,
                R.drawable.num_red);

        int numberHeight=(int) (backgroundBitmap.getHeight() * 0.486F);
        final Bitmap numBumpMap=scaleBitmap(bitmap3, numberHeight, 1);
        if (!bitmap3.equals(numBumpMap)) {
            bitmap3.recycle();
        }

        // Four digit images sit side by side, so a cell is a quarter of the strip width, capped at
        // its height to keep the cells square; e.g. 200x48 gives 50, capped to 48.
        cellSize=numBumpMap.getWidth()/4;
        if (cellSize > numBumpMap.getHeight()) {
            cellSize = numBumpMap.getHeight();
        }
        
        splitNumbers(numBumpMap);

        // splitNumbers already recycles the strip, so this check stops a second recycle.
        if (!numBumpMap.isRecycled()) {
            numBumpMap.recycle();
        }

        final Bitmap bitmap6 = BitmapFactory.decodeResource(resources,
                R.drawable.play_start_20170118);
        startBitmap=scaleBitmap(bitmap6, itemHeight, 1);

        if (!bitmap6.equals(startBitmap)) {
            bitmap6.recycle();
        }

        final Bitmap bitmap7 = BitmapFactory.decodeResource(resources,
                R.drawable.play_stop_20170118);
        stopBitmap=scaleBitmap(bitmap7, itemHeight, 1);

        if (!bitmap7.equals(stopBitmap)) {
            bitmap7.recycle();
        }

        final Bitmap bitmap8 = BitmapFactory.decodeResource(resources,
               R.drawable.play_restart_20170121);
        restartBitmap =scaleBitmap(bitmap8, itemHeight, 1);

        if (!bitmap8.equals(restartBitmap)) {
            bitmap8.recycle();
        }
        
        currentBitmap = logoBitmap;
        phase = 0;
        serviceName=ServiceStopper2.getContextSimpleName(context);
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }

        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0.0F, 0.0F, paint);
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
    
    private void drawNumbers(Canvas canvas) {
    	if(numberBitmaps == null)
    		return;
    	
        if (currentBitmap == null) {
            return;
        }

        final Paint paint = new Paint();
        // The first count is drawn 2.6 cells from the left edge and each next one a cell further
        // right, one cell down; e.g. cellSize 20 puts index 0 at x 52 and index 3 at x 112.
        int i = (int) (cellSize * 2.6);
        if(counts == null)
        	return;
        
        for (int j = 0; j < counts.length; j++) {
            if (counts[j] > 0) {
                // A count of 1 to 4 picks image 0 to 3; counts of 0 or below are not drawn.
                canvas.drawBitmap(numberBitmaps[counts[j] - 1],i+cellSize * j, cellSize, paint);
            }
        }

    }

    private void drawRestart(Canvas canvas) {

        final Bitmap bitmap = restartBitmap;
        final Paint paint = new Paint();
        canvas.drawBitmap(bitmap, backgroundBitmap.getWidth() / 11, 0.0F, paint);
    }

    public void exit() {
        long curTime = System.currentTimeMillis();
        // Close needs two taps within two seconds: the first only shows a toast and records its
        // time.
        if (curTime - lastToastTime > 2000) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastToastTime = curTime;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(), HomeActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            service.stopSelf();

            ServiceStopper2.stopAllServices(getContext());
        }
    }

    public void setType(int type) {

    	Log.e("牌类游戏", "类型:" + type);
    	// Every type starts from 2 jokers and 4 of every other rank; type 1 then sets indices 11
    	// to 13 to zero.
    	counts = new int[14]; /* 14种牌*/
    	for(int i = 0; i < 14; i++) {
    		if(i == 0) {
    			counts[i] = 2; /*2张大小王*/
    		}else {
    			counts[i] = 4;
    		}
    	}

    	if(type == 1) {
    		Log.e("牌类游戏", "类型: 闪电/赖子斗地主");

    		for(int i = 0; i < 14; i++) {
    			if(i == 0) {
    				counts[i] = 2;
    			} else if(i == 11) {
    				counts[i] = 0;
    			} else if(i == 12) {
    				counts[i] = 0;
    			} else if(i == 13) {
    				counts[i] = 0;
    			} else {
    				counts[i] = 4;
    			}
    		}
    	}

    	// Passing the literal "" takes the reset path in setSelection, so both labels are cleared.
    	setSelection("", "left");
    	setSelection("", "right");

    	refresh();
    }
    
    protected void splitNumbers(Bitmap bitmap) {
        numberBitmaps = new Bitmap[4];

        for (int index = 0;index < numberBitmaps.length; index++) {
            // Each cell is a cellSize square taken from left to right along the top of the strip.
            numberBitmaps[index] = Bitmap.createBitmap(bitmap, index * cellSize, 0, cellSize, cellSize);
        }

        bitmap.recycle();
    }

    public void setSelection(String value, String labelType) {
    	if (labelType.equals("left")) {
            // A new value is appended after "|" when both it and the current label are non-empty,
            // e.g. "3" then "5" gives "3|5"; otherwise the label is replaced.
            if (value != "" && leftLabel != "") {
                this.leftLabel = leftLabel + "|" + value;
            } else {
            	this.leftLabel = value;
            }
        }

        if(labelType.equals("right")) {
            if (value != "" && rightLabel != "") {
                this.rightLabel = rightLabel + "|" + value;
            } else {
                this.rightLabel = value;
            }
        }

        refresh();
    }

    @Override
    public void toggle() {
        // The base toggle runs before the bitmaps are freed; phase -1 and a null currentBitmap
        // then make onDraw and onTouchEvent skip all counter logic.
        super.toggle();
        phase = -1;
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

        if (numberBitmaps != null) {
            for (int l = 0; l < numberBitmaps.length; l++) {
                recycleBitmap(numberBitmaps[l]);
            }

            numberBitmaps = null;
        }
    }

	public void decrementCount(int value) {
    	// Values outside 1 to 14 are logged and ignored.
    	if(value < 1 || value > 14) {
    		Log.e(logTag, "illegal value:" + value);
    		return;
    	}
    	
    	int realValue = 0;
    	// Maps a value to a counts index: 1 to 2, 2 to 1, 14 to 0 (jokers), and 3 to 13 onto 13
    	// down to 3; e.g. value 5 lowers index 11.
    	switch(value) {
    	case 1:
    	case 2:
    		realValue = 3 - value;
    		break;
    		
    	case 14:
    		realValue = 0;
    		break;
    		
    	default:
    		realValue = 16 - value;
    		break;
    	}

    	counts[realValue]--;

    	refresh();
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	try {
    		super.onConfigurationChanged(newConfig);
			// Any other orientation keeps the current phase and image.
			switch(newConfig.orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				phase = 0;
				currentBitmap = logoBitmap;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				phase = 1;
				currentBitmap = backgroundBitmap;
				break;
		}

		// The window is resized to whichever image is now current; exceptions here are printed
		// rather than thrown.
		initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
    	}catch(Exception ex) {
    		System.out.println("view err:" + ex);
    	}
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (currentBitmap == null) return;
        // Only phase 1 draws counts and the restart icon; phases 0 and 2 show just the current
        // image.
        switch(phase) {
        case 0:
            break;

        case 1:
        	drawNumbers(canvas);
            drawRestart(canvas);
            break;

        case 2:
        	break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int x0, x1, y0, y1, x2, x3;
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        
        x0 = backgroundBitmap.getWidth();
        y0 = backgroundBitmap.getHeight();
        
        // All tap zones are fractions of the background width; e.g. width 1000 gives collapse
        // below x 50, reset between 70 and 160, and pause above 800.
        x1 = (int)(x0 * 0.05);
        x2 = (int)(x0 * 0.07);
        x3 = (int)(x0 * 0.16);
        
        y1 = (int)(x0 * 0.8);

        // Only finger-up events change state; all others go to the base class.
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	
        	Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:"+event.getY() +",RawX:"+ event.getRawX()+",RawY:"+event.getRawY());
            switch (phase) {
                case modeIdle://唤起状态下，监听用户点击
                    exit();
                    return true;

                case modeFirst://切换至精简模式
                	if(event.getX() < x1) {
                		currentBitmap = logoBitmap;
    		            phase = modeSecond;
                	}

                	if(event.getX() > y1) {
                            Log.e(logTag, "玩家点击了切换到竖屏" + y1 + "," + x0 + "，" + serviceName);
                            // The pause call is made only when serviceName exactly matches one of
                            // these four services; any other service ignores the tap.
                            if (serviceName.equals("Child_Dtpq_ZgzService")) {
                                ((Child_Dtpq_ZgzService) service).pauseModules();
                            }else if(serviceName.equals("Child_Jzyl_ZgzService")){
                                ((Child_Jzyl_ZgzService) service).pauseModules();
                            }else if(serviceName.equals("Child_Dtmj_ZgzWrService")) {
                                ((Child_Dtmj_ZgzWrService) service).pauseModules();
                            }else if(serviceName.equals("Child_Wyiqp_ZgzService")) {
                                ((Child_Wyiqp_ZgzService) service).pauseModules();
                            }

                    }

                    if(event.getX() > x2 && event.getX() < x3) {
                        // ClickThrottle decides whether enough time has passed; otherwise the tap
                        // is only logged.
                        if(ClickThrottle.canReset()){
                            if (serviceName.equals("Child_Dtpq_ZgzService")) {
                                ((Child_Dtpq_ZgzService) service).resetGame();
                            }else if(serviceName.equals("Child_Jzyl_ZgzService")){
                                ((Child_Jzyl_ZgzService) service).resetGame();
                            }else if(serviceName.equals("Child_Dtmj_ZgzWrService")) {
                                ((Child_Dtmj_ZgzWrService) service).resetGame();
                            }else if(serviceName.equals("Child_Wyiqp_ZgzService")) {
                                ((Child_Wyiqp_ZgzService) service).resetGame();
                            }
                            Logger.writeLog("玩家重置 \n");
                            Log.e(logTag, "玩家点击了重置");
                        }else{
                            Log.e(logTag, "玩家点击过于频繁，无法重置");
                        }
                    }
                    break;

                case modeSecond://横屏恢复至唤起状态
                    currentBitmap = backgroundBitmap;
                    phase = modeFirst;
                    break;

                default:
                    return super.onTouchEvent(event);
            }

            // After any handled tap the window is resized to the image now current, so switching
            // between the logo and the strip changes the overlay size.
            initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());

            windowManager.updateViewLayout(this, layoutParams);

            refresh();

            return true;
        }

        return super.onTouchEvent(event);
    }

}
