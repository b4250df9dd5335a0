/*
 * Shows a floating card-counter strip that switches between a small portrait icon and a landscape
 * bar showing remaining counts for 14 card slots. loadBitmaps scales every image from the screen
 * height and cuts the chip strip into eight tiles, setGameType fills the counts, and removeCard
 * lowers one count and redraws. Orientation changes and taps choose the displayMode and current
 * bitmap, then resize the window to that bitmap. In landscape, taps on the bar reach the running
 * service through serviceName; in portrait a double tap goes home and stops services.
 * detachIfAttached recycles the images, after which drawing and touch handling do nothing of their
 * own.
 */
package com.ixtazo.mn.yhp.cardcounter.view2;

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
import com.ixtazo.mn.yhp.overlay.window.offset.TopOffsetFloatView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_yxdgService;

public class CardChipView extends TopOffsetFloatView
{

  private final int STATE_NONE = 0;

  private final int STATE_ACTIVE = 1;

  private final int STATE_RESET = 2;

  public final String logTag = this.getClassName();
  
  /**
   * Display state: -1 once bitmaps are freed, 0 for the portrait icon, 1 for the landscape bar
   * with chips and restart button; 2 is turned back into 1 on the next tap.
   */
  protected int displayMode = -1;

  /**
   * Side length in pixels of each square chip tile; it also sets the row offset and spacing of the
   * chips in drawCardChips.
   */
  protected int chipSize = 0;

  protected Bitmap portraitBitmap = null;

  protected Bitmap landBitmap = null;

  /**
   * Bitmap currently drawn and used to size the window; it points at portraitBitmap or landBitmap
   * rather than holding an image of its own.
   */
  protected Bitmap currentBitmap = null;

  protected Bitmap spareBitmap = null;

  protected Bitmap tempBitmap = null;

  protected Bitmap restartBitmap = null;

  protected Bitmap[] chipBitmaps = null;

  protected boolean enabled = true;

  /**
   * Time in milliseconds of the last first tap in exitToHome; starting at 0 means the first tap
   * only shows the warning.
   */
  protected long lastBackPressTime = 0;

  protected String title = "";

  protected String subtitle = "";

  /**
   * Remaining count per slot, 14 entries; each positive value picks chip image value - 1, so a
   * drawable count lies in 1 to 8.
   */
  protected int[] slotCounts;

  /**
   * Height of the scaled landscape bar; the portrait icon and restart button are scaled to it.
   */
  protected int landHeight;

  /**
   * Simple name of the context that built the view; onTouchEvent compares it before casting the
   * service to Child_Dq_yxdgService.
   */
  private String serviceName = "";
  
  /**
   * Construct the view.
   */
  @SuppressWarnings({ "deprecation", "unused" })
  public CardChipView(Context context)
  {
    super(context);
    // Bitmaps must be loaded first: setGameType refreshes and the layout below reads
    // currentBitmap, which loadBitmaps sets to the portrait icon.
    this.loadBitmaps(context);
    this.setGameType(0);
    // 初始化布局设置
    int width = currentBitmap.getWidth();
    int height = currentBitmap.getHeight();
    this.initLayoutParams(width, height);

    this.show();
  }


  /*
   * 绘制背景
   * 
   * @param canvas
   */
  private void drawBackground(Canvas canvas)
  {
    if (null == currentBitmap) { return; }
    Paint paint = new Paint();
    canvas.drawBitmap(currentBitmap, 0, 0, paint);
  }

  private void recycleBitmap(Bitmap bm)
  {
    if (null == bm) return;
    if (bm.isRecycled()) return;
    bm.recycle();
  }
  
  private void drawCardChips(Canvas canvas)
  {
    if (null == chipBitmaps) return;
    if (null == currentBitmap) return;
    Paint paint = new Paint();
    // Chips start 2.6 tiles from the left and one tile down, one tile apart; with chipSize 40,
    // slot 3 is drawn at x = 104 + 120 = 224, y = 40.
    int posX = (int) (chipSize * 2.6);
    int posY = chipSize;
    Bitmap bitmap;
    if (null == slotCounts) { return; }
    for (int index = 0; index < slotCounts.length; ++index)
    {
      // Slots at zero or below are skipped; a count of 8 draws chipBitmaps[7].
      if (slotCounts[index] <= 0) continue;
      bitmap = chipBitmaps[slotCounts[index] - 1];
      canvas.drawBitmap(bitmap, posX + chipSize * index, posY, paint);
    }
  }


  /*
   * 绘制重置按钮
   * 
   * @param canvas
   */
  private void drawRestartButton(Canvas canvas)
  {
    Bitmap bitmap = restartBitmap;
    Paint paint = new Paint();
    // The button sits at one eleventh of the bar width on the top edge, and onDraw draws it only
    // in landscape mode.
    canvas.drawBitmap(bitmap, landBitmap.getWidth()/11, 0, paint);
  }


  /*
   * 设置牌类游戏类型，并初始化各牌剩余张数
   */
  public void setGameType(final int specialId)
  {
    Log.e("牌类游戏", "类型:" + specialId);
    // Every call builds a fresh array whatever specialId is: slot 0 starts at 4 and slots 1 to 13
    // at 8.
    slotCounts = new int[14];
    for (int index = 0; index < 14; ++index)
    {
      if(index == 0)
      {
    	  slotCounts[index] = 4 ;
    	  continue;
      }
      slotCounts[index] = 8;
    }
    // 重新设置类型后，刷新界面
    refresh();
  }

  /*
   * 拆分筹码图像
   */
  protected void splitChips(Bitmap bitmap)
  {
    // Cuts eight chipSize squares from the top of the strip, left to right; the source is recycled
    // afterwards, so the caller must not draw it again.
    chipBitmaps = new Bitmap[8];
    for (int index = 0; index < chipBitmaps.length; ++index)
    {
      chipBitmaps[index] =
          Bitmap.createBitmap(bitmap, chipSize * index, 0, chipSize, chipSize);
    }
    bitmap.recycle();
  }

  /**
   * 去除一张牌
   * 
   * @param value
   */
  public void removeCard(int value)
  {
    // Values outside 1 to 14 are logged and ignored.
    if (value < 1 || value > 14)
    {
      Log.e(logTag, "illegal value:" + value);
      return;
    }
      int index = 0;
      // Maps the value to a slot: 14 to 0, 2 to 1, 1 to 2, and 3 to 13 onto 13 down to 3 by 16 -
      // value, so 5 goes to slot 11.
      switch (value)
      {
        case 1:
          index = 2;
          break;
        case 2:
          index = 1;
          break;
        case 14:
          index = 0;
          break;
        default:
          index = 16 - value;
          break;
      }
      // The count can reach zero or below; drawCardChips then skips the slot.
      slotCounts[index] = slotCounts[index] - 1;
    // 刷新界面
    refresh();
  }

  /*
   * 加载资源
   */
  private void loadBitmaps(Context context)
  {
    Resources res = context.getResources();
    Bitmap temp;
    
	//加载横屏资源
	temp = BitmapFactory.decodeResource(res, R.drawable.vhorbgsr);
	// The landscape bar is scaled with a target of 9% of screenHeight, and its height sets the
	// size of the other images.
	landBitmap = scaleBitmap(temp, (int)(screenHeight*0.09f), 1);
	// When scaleBitmap returns the same object the decoded image is still in use, so it is
	// recycled only when a new bitmap came back.
	if (!temp.equals(landBitmap))
	{
		temp.recycle();
		Log.e(logTag, "tmp land recycle!");
	}
	landHeight = landBitmap.getHeight();
	temp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
    portraitBitmap = scaleBitmap(temp, landHeight, 1);
    if (!temp.equals(portraitBitmap))
    {
      temp.recycle();
      Log.e(logTag, "tmp portrait recycle!");
    }

    temp = BitmapFactory.decodeResource(res, R.drawable.num_sj);
	// The chip strip is scaled to 0.486 of the bar height.
	Bitmap text1 = scaleBitmap(temp, (int)(0.486f*landBitmap.getHeight()), 1);
    if (!temp.equals(text1))
    {
      temp.recycle();
      Log.e(logTag, "text recycle!");
    }
    int sizeX = text1.getWidth() / 8;
    int sizeY = text1.getHeight();
    // Tiles are square, taking the smaller of one eighth of the width and the full height; a 400 x
    // 45 strip gives chipSize 45.
    chipSize = (sizeX > sizeY) ? sizeY : sizeX;
    splitChips(text1);
    // splitChips has already recycled the strip, so this check normally finds nothing to do.
    if (!text1.isRecycled())
    {
      text1.recycle();
    }

    
    temp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
    restartBitmap = scaleBitmap(temp, landHeight, 1);
    if (!temp.equals(restartBitmap))
    {
      temp.recycle();
      Log.e(logTag, "tmp buttonRestart recycle!");
    }

    // The view starts in portrait mode showing the icon.
    currentBitmap = portraitBitmap;
    displayMode = 0;
    serviceName = ServiceStopper2.getContextSimpleName(context);
  }

  @Override
  public void detachIfAttached()
  {
    super.detachIfAttached();

    // Free bitmap resources.
    displayMode = -1;
    // Clearing currentBitmap makes onDraw and onTouchEvent stop using the recycled images.
    currentBitmap = null;
    recycleBitmap(portraitBitmap);
    portraitBitmap = null;
    recycleBitmap(landBitmap);
    landBitmap = null;
    recycleBitmap(spareBitmap);
    spareBitmap = null;
    recycleBitmap(tempBitmap);
    tempBitmap = null;
    recycleBitmap(restartBitmap);
    restartBitmap = null;
    if (null != chipBitmaps)
    {
      for (int index = 0; index < chipBitmaps.length; ++index)
      {
        recycleBitmap(chipBitmaps[index]);
      }
      chipBitmaps = null;
    }
  }

  /*
   * Exit to Main activity.
   */
  public void exitToHome()
  {
    long curTime = System.currentTimeMillis();
    // Two taps within 2000 ms are needed: a first tap, or one after a longer gap, only shows a
    // toast and records the time.
    if (2000 < curTime - lastBackPressTime)
    {
      Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
      lastBackPressTime = curTime;
      return;
    }
    // 返回桌面
    Intent intent = new Intent();
    intent.setClass(service.getApplicationContext(), HomeActivity.class);
    // NEW_TASK is needed because the activity is started from the service rather than from an
    // activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    service.startActivity(intent);
    // 关闭服务
    service.stopSelf();
    
    // Besides stopping its own service, it calls ServiceStopper2.stopAllServices with the view's
    // context.
    ServiceStopper2.stopAllServices(getContext()) ;
  }

  /*
   * Handle changes in the device orientation. @see
   * android.view.View#onConfigurationChanged(android.content.res.Configuration)
   * 处理设备方向改变
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Reset the state of the view.
    switch (newConfig.orientation)
    {
      // Orientations other than portrait and landscape keep the current mode and bitmap.
      case Configuration.ORIENTATION_PORTRAIT:
        displayMode = 0;
        currentBitmap = portraitBitmap;
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        displayMode = 1;
        currentBitmap = landBitmap;
        break;
    }
    // Reset the layout.
    int width = currentBitmap.getWidth();
    int height = currentBitmap.getHeight();
    // The window is resized to whichever bitmap is now current and pushed to the window manager.
    initLayoutParams(width, height);
    windowManager.updateViewLayout(this, layoutParams);
  }

  /*
   * Handle drawing.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // Perform custom drawing
    drawBackground(canvas);
    // Chips and the restart button appear only on the landscape bar.
    if (1 == displayMode)
    {
      drawCardChips(canvas);//牌图
      drawRestartButton(canvas);//重置按钮
    }
  }

  /*
   * 处理屏幕的点击事件
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (null == currentBitmap) { return super.onTouchEvent(event); }
    // Determine the event details.
    int bitmapWidth = landBitmap.getWidth();
    int bitmapHeight = landBitmap.getHeight();
    int four = (int) (0.14 * bitmapWidth);
    int buttonRestartX =
        (int) (0.06 * bitmapWidth);
    int three = (int) (0.8 * bitmapWidth);
    
    switch (event.getAction())
    {
      // Only finger-up events act; every other action goes to the superclass.
      case MotionEvent.ACTION_UP:
        break;
      default: // Unsupported actions will be ignored.
        return super.onTouchEvent(event);
    }
    
    Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()+",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",hideButtonWidth="+three);
   
    switch (displayMode)
    {
      case 0:// 竖屏
        // In portrait any tap counts toward the double-tap exit.
        exitToHome();
        return true;
      case 1:// 横屏
        Log.e(logTag, "玩家点击" + three + "," + bitmapWidth+ "，"+serviceName);
        if (event.getX() > three)
        {
        	// The service is cast only when the context name matches, so other services are not
        	// touched here.
        	if(this.serviceName.equals("Child_Dq_yxdgService"))
        	{
        		((Child_Dq_yxdgService)(this.service)).pauseModules();
        	}
        	Log.e(logTag,"玩家点击了切换到竖屏") ;
        }
        if (event.getX() > buttonRestartX && event.getX() < four)
        {
          // ClickThrottle decides whether a reset is allowed now; a refused reset is only logged.
          if (com.ixtazo.mn.card.state.ClickThrottle.canReset())
          {
            if (this.serviceName.equals("Child_Dq_yxdgService"))
            {
              ((Child_Dq_yxdgService) (this.service)).resetGame();
            }
            Log.e(logTag,"玩家点击了重置") ;
          }
          else
          {
        	  Log.e(logTag,"玩家点击过于频繁，无法重置") ;
          }
          
        }
        break;
      case 2:// 复位
        // Mode 2 returns to the landscape bar.
        currentBitmap = landBitmap;
        displayMode = 1;
        break;
      default:
        return super.onTouchEvent(event);
    }
    // Every handled tap ends by resizing the window to the current bitmap and redrawing.
    int width = currentBitmap.getWidth();
    int height = currentBitmap.getHeight();
    initLayoutParams(width, height);//动态变化
    windowManager.updateViewLayout(this, layoutParams);
    // Refresh the window.
    refresh();
    return true;
  }
  

}
