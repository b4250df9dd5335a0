/*
 * Shows a floating card-tracking sheet in landscape and a small icon in portrait, and erases one
 * grid cell of the sheet for each card it is told about. processCards turns a character string
 * into row values with parseCardValue, countCard picks the row and bumps that row's static
 * counter, and markCell and clearCell make the matching cell transparent. The counters in
 * cardCounts are static, so every instance shares them, and they start at -1 so a row's first card
 * clears column 0. Taps in landscape either reach the service or move the window between right and
 * left, and toggle frees the bitmaps.
 */
package com.ixtazo.mn.yhp.cardcounter.view2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_yxdgService;

import java.util.ArrayList;
import java.util.Iterator;

public class CardCounterView extends GravityOverlayView
{

  private final int STATE_NONE = 0;

  private final int STATE_FIRST = 1;

  private final int STATE_SECOND = 2;

  public final String logTag = this.getClassName();
  
  /**
   * Display state: -1 after toggle frees the bitmaps, 0 for the portrait icon, 1 for the landscape
   * sheet; 2 is turned back into 1 by the next tap.
   */
  protected int displayMode = -1;

  protected int offset = 0;

  protected Bitmap portraitBitmap = null;

  protected Bitmap landBitmap = null;

  protected Bitmap currentBitmap = null;

  protected Bitmap tempBitmap = null;

  protected Bitmap spareBitmap = null;

  protected Bitmap extraBitmap = null;

  protected Bitmap cardBitmap = null;

  protected Bitmap[] frameBitmaps = null;

  protected boolean enabled = true;

  protected int bitmapWidth;

  protected long lastBackPressTime = 0;

  protected String label = "";

  protected String subtitle = "";

  protected int pendingState =0;

  /**
   * Side flag: 0 goes with right gravity, screenWidth with left; onTouchEvent still passes 0 as
   * the offset to setLayout.
   */
  protected int xOffset = 0;

  /**
   * Vertical and horizontal gravity handed to setLayout; orientation changes reset them to
   * top-right or bottom-left.
   */
  protected int gravity = Gravity.TOP;

  protected int horizontalGravity = Gravity.RIGHT;

  private boolean initialized = false;
  
  public static int cardKinds = 108;// 牌数

  /**
   * Size of one grid cell of the card sheet: a fourteenth of its height, and cellWidth an eighth
   * of its width.
   */
  protected double cellHeight = 0 ;

  protected double cellWidth = 0 ;
  
  /**
   * Shared across instances; each entry holds the last column cleared in that row, with -1 meaning
   * none yet.
   */
  public static int[] cardCounts = new int[cardKinds];// 张数
  
  /**
   * Loop index reused by the reset loops.
   */
  public static int cardIndex = 0 ;
  
  /**
   * Row chosen by the latest countCard call.
   */
  public static int currentCard = 0;

  private String serviceName = "";
  
  /**
   * Construct the view.
   */
  @SuppressWarnings({ "deprecation", "unused" })
  public CardCounterView(Context context)
  {
    super(context);
    
    // loadBitmaps must run first because the layout below reads currentBitmap.
    this.loadBitmaps(context);
    
    // With false this only refreshes; the counters are reset just below.
    this.resetCounts(false);
    
    this.setLayout(xOffset, gravity, horizontalGravity,currentBitmap.getWidth(), currentBitmap.getHeight());
    
    cardIndex = 0 ;
    
    // Sets all 108 shared counters to -1, which also wipes counts another instance may hold.
    while(cardIndex < 108)
    {
    	cardCounts[cardIndex] = -1 ;
    	
    	cardIndex++ ;
    	
    }

    
  }


  

	private int parseCardValue(char str){
		int value = 0;
		// Maps a character to a sheet row: '2' to 1, '1' to 2, '3' to '9' onto 13 down to 7, 'A'
		// to 'D' onto 6 down to 3, and 'E' to 0.
		switch (str) {
		case '2':
			value = 1;
			break;
		case '3':
			value = 13;
			break;// 3
		case '4':
			value = 12;
			break;// 4
		case '5':
			value = 11;
			break;// 5
		case '6':
			value = 10;
			break;// 6
		case '7':
			value = 9;
			break;// 7
		case '8':
			value = 8;
			break;// 8
		case '9':
			value = 7;
			break;// 9
		case 'A':
			value = 6;
			break;// 10
		case 'B':
			value = 5;
			break;// V
		case 'C':
			value = 4;
			break;// Q
		case 'D':
			value = 3;
			break;// K
		case 'E':
			break;
		case '1':
			value = 2;
			break;// A
		default:
			try {

				// Other characters land here: '0' parses to 0, anything else throws, is printed
				// and leaves 0.
				value = Integer.parseInt(str + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return value;
	}



  private void loadBitmaps(Context context)
  {
	    Resources res = context.getResources();
		//读取横屏图片
		Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.vbg_null_four);
		// The landscape background is scaled with a target of 39% of screenHeight, and its height
		// sets the size of the other images.
		landBitmap = scaleBitmap(temp, (int)(screenHeight*0.39f), 1);
		// The decoded image is recycled only when scaleBitmap returned a different object, since
		// otherwise it is still in use.
		if (!temp.equals(landBitmap))
		{
			temp.recycle();
		}
		bitmapWidth = landBitmap.getWidth();
		// The portrait icon is scaled to a quarter of the background's height.
		int size = landBitmap.getHeight()/4;
		
		temp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(temp, size, 1);
        if (!temp.equals(portraitBitmap))
        {
          temp.recycle();
        }
        
        // The card sheet gets 90% of the background height.
        float height = (float)(landBitmap.getHeight()*0.9);
		temp = BitmapFactory.decodeResource(res, R.drawable.vcard_four);
		cardBitmap = scaleBitmap(temp, (int)height, 1);
		// The sheet is read as an 8 x 14 grid; a 240 x 420 sheet gives 30 x 30 cells.
		cellWidth = cardBitmap.getWidth()/8.00;
		cellHeight = cardBitmap.getHeight()/14.00;
		if (!temp.equals(cardBitmap))
		{
			temp.recycle();
		}
        
		// The view starts in landscape mode on the sheet.
		currentBitmap = landBitmap;
        displayMode = 1;
        serviceName = ServiceStopper2.getContextSimpleName(context);
  }

  private void recycleBitmap(Bitmap bm)
  {
    if (null == bm) return;
    if (bm.isRecycled()) return;
    bm.recycle();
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


  /*
   * 绘制牌面
   * 
   * @param canvas
   */
  private void drawOverlay(Canvas canvas)
  {
    Bitmap bitmap = cardBitmap;
    Paint paint = new Paint();
    // The sheet is inset by 1/30 of the background width and 1/12 of its height.
    canvas.drawBitmap(bitmap, landBitmap.getWidth()/30,landBitmap.getHeight()/12, paint);
  }

  /**
   * Exit to Main activity.
   */
  public void exitToHome()
  {
    long curTime = System.currentTimeMillis();
    // A first tap, or one more than 2000 ms after the last, only shows a toast; a second tap
    // within that time opens HomeActivity in a new task and stops the service.
    if (2000 < curTime - lastBackPressTime)
    {
      Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
      lastBackPressTime = curTime;
      return;
    }
    // 返回桌面
    Intent intent = new Intent();
    intent.setClass(service.getApplicationContext(), HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    service.startActivity(intent);
    // 关闭服务
    service.stopSelf();
  }
  

  

  public void countCard(int x)
  {
	  try
	  {
		  // Values 54 and 53 always clear the same cells, columns 0 and 1 of row 0, without
		  // touching any counter.
		  if(x == 54)
		  {
			  markCell(0,0) ;
		  }
		  else if(x == 53)
		  {
			  markCell(0,1) ;
		  }
		  else if(x == 14 ||x == 0)
		  {
			  // 14 and 0 share row 0 and advance its counter like any other row.
			  currentCard = 0 ;
			  
			  cardCounts[currentCard] = cardCounts[currentCard] + 1;
		  
			  markCell(currentCard,cardCounts[currentCard]);
			  
		  }
		  else
		  {
			  currentCard = 0 ;
			  // Scans rows 0 to 13 for x % 13; a match at 0 is moved to row 13, so 13 lands on row
			  // 13 while 5 lands on row 5.
			  while(currentCard < 14 )
			  {
				  if(x%13 != currentCard )
				  {
					  
					  currentCard =  currentCard + 1 ;
					  
					  continue;
				  }
				  else if(currentCard==0)
				  {
					  currentCard =  13 ;
				  }
				  // The counter goes from -1 to 0 on a row's first card, so that card clears
				  // column 0.
				  cardCounts[currentCard] = cardCounts[currentCard]+ 1;
				  
				  break;
			  }
			  markCell(currentCard,cardCounts[currentCard]);
		  }
	  }
	  catch(Exception e)
	  {
		  // Any failure while counting is caught and shown as a toast instead of reaching the
		  // caller.
		  Toast toast = Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT);
		  toast.show();
    }

  }
  
  /*
   * 格子打钩
   */
  public void markCell(int currentRow,int currentPos)
  {
	  int left = 0 ;
	  int height = 0 ;
	  // Converts row and column to pixel offsets; with 30 x 30 cells, row 5 column 2 gives top 150
	  // and left 60.
	  double heightWidth = cellHeight*currentRow ;
	  double heightleft = cellWidth*currentPos ;
	  
	  
	// Rows outside 0 to 13 leave both offsets at 0.
	if (currentRow >= 0 && currentRow < 14) {//未溢出当前图片
		 height = (int)heightWidth ;
		 left = (int)heightleft ;
	}
	//打钩
	clearCell(left,height) ;
	
  }

  /*
   * 进行数据拆分
   */
  public void processCards(final String number)
  {
    String str = number;
    // A null string throws NullPointerException here; an empty one counts nothing.
    char[] arrs = str.toCharArray();
    // 将数字字符串转换为牌值列表
    ArrayList<Integer> tempNumbers = new ArrayList<Integer>();
    // Every character is converted before any card is counted, and the values are then counted in
    // string order.
    for (int i = 0; i < arrs.length; i++)
    {
    	int value = parseCardValue(arrs[i]);
    	tempNumbers.add(value);
    }
    

    // 逐个计牌
    Integer value;
    Iterator<Integer> iterator = tempNumbers.iterator();
    while (iterator.hasNext())
    {
      value = iterator.next();
      this.countCard(value.intValue());
    }
  }
  
  /**
   * 清空数组
   */
  public void resetCounts(boolean printNumbers)
  {
	// Only a true argument restores the sheet: decoding it again brings back every erased cell,
	// and all counters return to -1; landBitmap must still exist, so this cannot follow toggle.
	if(printNumbers)
	{
		float height = (float)(landBitmap.getHeight()*0.9);
		cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcard_four);
		cardBitmap = scaleBitmap(cardBitmap, (int)height, 1);
		
	    cardIndex = 0 ;
	    currentCard = 0 ;
	    while(cardIndex < 108)
	    {
	    	cardCounts[cardIndex] = -1 ;
	    	
	    	cardIndex++ ;
	    }
	}
	
    // 刷新界面
    refresh();
  }

  @Override
  public void toggle()
  {
    // After super.toggle the view drops its bitmaps; currentBitmap becomes null, so later draws,
    // touches and orientation changes skip their own work.
    super.toggle();

    // Free bitmap resources.
    displayMode = -1;
    currentBitmap = null;
    recycleBitmap(portraitBitmap);
    portraitBitmap = null;
    recycleBitmap(landBitmap);
    landBitmap = null;
    recycleBitmap(tempBitmap);
    tempBitmap = null;
    recycleBitmap(spareBitmap);
    spareBitmap = null;
    recycleBitmap(cardBitmap);
    cardBitmap = null ;
    if (null != frameBitmaps)
    {
      for (int i = 0; i < frameBitmaps.length; i++)
      {
        recycleBitmap(frameBitmaps[i]);
      }
      frameBitmaps = null;
    }
  }
  
  /**
   * Clears one cell given its left offset one and top offset two, counting columns from the right
   * edge: with width 240 and cellWidth 30, one = 60 clears x from 179 down to 150 and y from two
   * up to two + cellHeight.
   */
  public void clearCell(int one,int two)
  {
	  try {
		  
		  // Columns are walked leftward from width - one - 1. The bounds check skips any pixel
		  // outside the bitmap.
		  for(int i=cardBitmap.getWidth()-one-1 ;i>=cardBitmap.getWidth()-one-cellWidth;i--)
			{
				for(int h=two;h<two+cellHeight;h++)
				{
					
					 if( h < 0 || (i >= cardBitmap.getHeight() || i< 0) || i>= cardBitmap.getWidth())
					 {
						 continue ;
					 }
					 // Cleared pixels become transparent, so the background drawn beneath the
					 // sheet shows through where a card was counted.
					 cardBitmap.setPixel(i,h,Color.TRANSPARENT);
				}
			}
		  
			// The view is redrawn after each cleared cell.
			refresh() ;
		  
	   } 
	   catch (Exception e) 
	   {
		   // An exception is only logged, along with the sheet height and cell sizes.
		   Log.e("超出边界",""+cardBitmap.getHeight()+"，"+(cardBitmap.getHeight()/14)+"，"+(cardBitmap.getWidth()/8));
	   }
  }

  /*
   * Handle changes in the device orientation.
   * 
   * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig)
  {
	  super.onConfigurationChanged(newConfig);
	  // Once toggle has freed the bitmaps, orientation changes are ignored.
	  if (currentBitmap == null) return;

	    // Reset the state of the view.
	    switch (newConfig.orientation)
	    {
	      // Portrait anchors the icon bottom-left and landscape the sheet top-right; both reset
	      // the side flag to 0.
	      case Configuration.ORIENTATION_PORTRAIT:
	        displayMode = 0;
	        currentBitmap = portraitBitmap;
		        gravity = Gravity.BOTTOM;
		        horizontalGravity = Gravity.LEFT;
		        xOffset = 0;
	        break;
	      case Configuration.ORIENTATION_LANDSCAPE:
	        displayMode = 1;
	        currentBitmap = landBitmap;
	        gravity = Gravity.TOP;
	        horizontalGravity = Gravity.RIGHT;
	        xOffset = 0;
	        break;
	    }
	    // Reset the layout.
	    setLayout(xOffset, gravity, horizontalGravity,currentBitmap.getWidth(), currentBitmap.getHeight());
	    windowManager.updateViewLayout(this, layoutParams);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    drawBackground(canvas);
    if (1 == displayMode)
    {
      drawOverlay(canvas);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (null == currentBitmap) { return super.onTouchEvent(event); }
    int landHeight = landBitmap.getHeight();
    // Taps are split at 60% of the background height: with height 400, y below 240 resumes the
    // service's modules and y above 240 switches sides.
    int splitY = (int)(landHeight*0.6);
    switch (event.getAction())
    {
      case MotionEvent.ACTION_UP:
        break;
      default: 
        return super.onTouchEvent(event); // Unsupported actions will be ignored.
    }
    Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY()+",RawX:" + event.getRawX() + ",RawY:" + event.getRawY()+",MenuButtonWidth="+splitY);
    switch (displayMode)
    {
      case 0:// 竖屏
        exitToHome();
        return true;
      case 1:// 横屏
        if (event.getY() < splitY)
        {
          
          Log.e(logTag, "玩家点击了切换到横屏" + splitY + "," + landHeight+ "，"+serviceName);
          // The service is cast only when the context name matches.
          if (serviceName.equals("Child_Dq_yxdgService"))
		  {
			  ((Child_Dq_yxdgService)(this.service)).resumeModules() ;
		  }
          
        }
        if(event.getY() > splitY)
        {
        	int key;
        	// Each lower tap flips between right with xOffset 0 and left with xOffset screenWidth;
        	// a tap exactly at splitY does neither.
        	if(this.xOffset==0)
        	{
        		this.xOffset = this.screenWidth ;
        		key = Gravity.LEFT;
        	}
        	else
        	{
        		this.xOffset = 0 ;
        		key = Gravity.RIGHT;
        	}
        	this.horizontalGravity = key ;
        	Log.e("原始值",this.xOffset+"") ;
        }
        
        break;
      case 2:// 复位
        currentBitmap = landBitmap;
        displayMode = 1;//复位
        break;
      default:
        return super.onTouchEvent(event);
    }
    Log.e("左右切换",":::"+xOffset);
    // Offset 0 is passed every time, so the side depends only on horizontalGravity.
    setLayout(0,gravity, this.horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());//动态变化
    windowManager.updateViewLayout(this, layoutParams);
    refresh();
    return true;
  }
  

}
