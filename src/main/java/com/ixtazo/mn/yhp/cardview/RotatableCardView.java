/*
 * Floating card tracker that shows a card grid over a landscape background and turns a grid cell
 * transparent as each card is reported. Each card value selects a row, and a per-row counter in
 * the static slotCounts array picks the next column, so repeated cards fill a row from its right
 * edge. addCardsFromText feeds characters through charToValue into the same path. In landscape, a
 * tap on the upper part resumes the owning service and a tap lower down swaps the window between
 * the right and left sides; in portrait only a logo is shown and taps go to exitToHome.
 * resetCards(true) reloads an unmarked grid and clears the counters, and toggle frees the bitmaps.
 */
package com.ixtazo.mn.yhp.cardview;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_whbhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_whService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;

import java.util.ArrayList;

public class RotatableCardView extends GravityOverlayView {

    public final String logTag = getClassName();
    private int columnCount;// 横向列数
    private int rowCount;// 竖向行数

	private final int MODE_PORTRAIT = 0;
	private final int MODE_LANDSCAPE = 1;
	private final int MODE_FLIP = 2;

	protected double cellWidth;
	protected double cellHeight;
	
    protected int xOffset;
	protected int frameWidth;
	protected int gravity;
	protected int horizontalGravity;
	
	protected int mode;
	protected int state;
	protected int stateIndex;

	protected Bitmap logoBitmap;
	protected Bitmap landscapeBitmap;
	protected Bitmap hiddenBitmap;
	protected Bitmap cardBitmap;
	protected Bitmap currentBitmap;
	protected Bitmap spareBitmap;
	protected Bitmap shadowBitmap;
	protected Bitmap[] frameBitmaps;
	protected boolean enabled;

	protected long lastBackTime;

	protected String labelText;
	protected String extraText;

	private boolean started;

	public RotatableCardView(Context context) {
		super(context);
		
		this.columnCount = 16;
    	this.rowCount = 11;

		// mode -1 means no bitmaps are loaded; loadBitmaps switches it to landscape.
		this.mode = (-1);
		this.stateIndex = 0;

		this.logoBitmap = null;
		this.landscapeBitmap = null;
		this.currentBitmap = null;
		this.spareBitmap = null;
		this.shadowBitmap = null;
		this.hiddenBitmap = null;
		this.cardBitmap = null;
		this.frameBitmaps = null;
		this.enabled = true;
		this.lastBackTime = 0;
		this.labelText = "";
		this.extraText = "";
		this.state = 0;
		this.xOffset = 0;// x轴偏移量
		this.gravity = Gravity.TOP;
		this.horizontalGravity = Gravity.RIGHT;// 贴在右侧
		this.cellHeight = 0;// 单元高度
		this.cellWidth = 0;// 单元宽度
		this.started = false;
		this.serviceName = "";

		// Order matters: loadBitmaps creates currentBitmap, which setLayout measures.
		loadBitmaps(context);
		resetCards(false);
		setLayout(this.xOffset, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
		
		// 重置滴为-1
    	for (index = 0; index < CARD_COUNT; index++) {
    		// slotCounts is static, so creating any view resets the counters for every instance;
    		// -1 makes a row's first card land in column 0.
    		slotCounts[index] = -1;
    	}
	}

	private void drawBackground(Canvas vg) {

		if (currentBitmap == null)
			return;

		vg.drawBitmap(currentBitmap, 0, 0, new Paint());
	}

	private void drawCardBack(Canvas vg) {
		// The grid is drawn at a fiftieth of the background width (integer division) across and at
		// height/10.5 down, so a 500×200 background puts it at (10, about 19).
		vg.drawBitmap(cardBitmap, (landscapeBitmap.getWidth() / 50), landscapeBitmap.getHeight() / 10.5f, new Paint());
	}

	public void exitToHome() {

		long now = System.currentTimeMillis();
		// The first tap, or one more than 2000 ms after the last, only shows a toast; a second tap
		// within 2000 ms opens the home screen and stops the service.
		if (now - lastBackTime > 2000) {
			Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
			lastBackTime = now;
			return;
		}
		Context c = service.getApplicationContext();
		Intent intent = new Intent();
		intent.setClass(c, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
		service.stopSelf();
	}

    /**
     * 删除弹出的牌
     */
    public void addCard(int card)
    {
    	try{
    	// Values 54 and 53 use the fixed cells at row 0, column 0 and row 0, column 1.
    	if (card == 54) // 大王
			markCell(0, 0);
		else if (card == 53) // 小王
			markCell(0, 1);
		else {
			int longIndex, shortIndex;
			// Values 14 and 0 share row 0, and its counter, with the two fixed cells above.
			if (card == 14 || card == 0)
			{
				cursor = 0;
				longIndex = cursor;
				shortIndex = ++slotCounts[cursor];
			} 
			else {	
				// The row is card % 13, with 0 moved to 13; for example, 18 gives row 5, and the
				// first such card moves row 5's counter from -1 to 0, the rightmost column.
				for (cursor = 0; cursor < 14; cursor++) {
					
					if (card % 13 == cursor) {
						if (cursor == 0) {
							cursor = 13;
						}
						slotCounts[cursor] += 1; // increase slot count
						break;
					}
				}
				// If no row matched, as for a negative card, cursor ends at 14 and the range check
				// in markCell sends the erase to (0, 0).
				longIndex = cursor;
                shortIndex = slotCounts[cursor];
			}
			markCell(longIndex, shortIndex);
		}
    	}
    	catch(Exception e){
    		// Any exception from the lookup or the erase shows a toast instead of propagating.
    		Toast.makeText(this.getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * 从位置上删除牌跟标记牌
     */
    public void markCell(int longIndex, int shortIndex) {
    	// longIndex is the row, scaled by cellHeight, and shortIndex is the column, scaled by
    	// cellWidth; rows outside 0 to 13 fall back to (0, 0).
    	int startY = (int) (cellHeight * longIndex);
    	int startX = (int) (cellWidth * shortIndex);
    	int x = 0;
    	int y = 0;
		if (longIndex >= 0 && longIndex < 14 ) {//限制者进入目标区域
			x = startX;
			y = startY;
		}
		eraseCell(x, y);
    }

    /**
     * 将文本中的每个字符转换为牌值并逐个擦除
     */
    public void addCardsFromText(String text) {
        char[] chars = text.toCharArray();
        ArrayList<Integer> cardList = new ArrayList<Integer>();

        for (char c: chars)
        {
            // Every character becomes a value before any cell is erased; an unrecognised character
            // yields 0.
            cardList.add(charToValue(c));
        }

        for (int c: cardList)
        {
            addCard(c);
        }
    }

    /**
     * These are static, so all instances share them: CARD_COUNT sizes slotCounts, and index and
     * cursor are loop variables reused by the constructor, addCard and resetCards.
     */
    public static int CARD_COUNT = 166;
    public static int index = 0;
    public static int cursor = 0;// 擦除游标
    /**
     * Per-row count of erased cards, where -1 means none yet; addCard reads only indices 0 to 14.
     */
    public static int[] slotCounts = new int[CARD_COUNT]; // 擦除数组
    private String serviceName;

	private void loadBitmaps(Context c) {

		Resources res = c.getResources();

		Bitmap src = BitmapFactory.decodeResource(res, R.drawable.vbg_null_fourp_sd);
		// 可以在这里加固定的缩放比例，以0.2或者0.5等，看机子大小确定。
		this.landscapeBitmap = scaleBitmap(src, (int)(this.screenHeight * 0.18f), 1);
		if (!src.equals(this.landscapeBitmap))
			src.recycle();

		// calculate grid dimension
		this.frameWidth = this.landscapeBitmap.getWidth(); // 背景的宽
		// The logo is sized from a quarter of the background height.
		int heightForGrid = this.landscapeBitmap.getHeight() / 4; // 背景的高的四分之一

		src = BitmapFactory.decodeResource(res, R.drawable.logo_a);
		this.logoBitmap = scaleBitmap(src,  heightForGrid, 1);
		if (!src.equals(this.logoBitmap))
			src.recycle();

		// The card grid is sized from 88% of the background height.
		float imgdpi = (float) (landscapeBitmap.getHeight() * 0.88); // 这是偏移的高度
		
		src = BitmapFactory.decodeResource(res, R.drawable.vcard_fourp_sd);
		this.cardBitmap = scaleBitmap(src, (int) imgdpi, 1); // 高度

		// Cell sizes are doubles so the 16×11 grid divides exactly; a 320×176 grid gives
		// 20×16-pixel cells.
		this.cellWidth = cardBitmap.getWidth() / 16.0; // 格子宽度
		this.cellHeight = cardBitmap.getHeight() / 11.0; // 格子高度

		if (!src.equals(this.cardBitmap))
			src.recycle();

		// The view starts in landscape regardless of the device orientation.
		this.currentBitmap = this.landscapeBitmap; // 目前背景

		this.mode = MODE_LANDSCAPE;

		this.serviceName = ServiceStopper2.getContextSimpleName(c);
	}

	@Override
	public void toggle() {

		super.toggle();

		// mode -1 stops onDraw from drawing the recycled card grid, and the null currentBitmap
		// makes touches and configuration changes return early.
		this.mode = (-1);
		this.currentBitmap = null;
		recycleBitmap(this.logoBitmap);
		this.logoBitmap = null;
		recycleBitmap(this.landscapeBitmap);
		this.landscapeBitmap = null;
		recycleBitmap(this.spareBitmap);
		this.spareBitmap = null;
		recycleBitmap(this.shadowBitmap);
		this.shadowBitmap = null;
		recycleBitmap(this.cardBitmap);
		this.cardBitmap = null;
		if (this.frameBitmaps != null) {
			for (int i = 0; i < this.frameBitmaps.length; i++) {
				recycleBitmap(this.frameBitmaps[i]);
			}
			this.frameBitmaps = null;
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// After toggle there is nothing to show, so the window is left as it is.
		if (currentBitmap == null) return;
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT: {
			
			// Portrait shows the logo pinned bottom-left; landscape shows the background pinned
			// top-right.
			this.mode = MODE_PORTRAIT;
			this.currentBitmap = this.logoBitmap;
			this.gravity = Gravity.BOTTOM;
			this.horizontalGravity = Gravity.LEFT;
			this.xOffset = 0;
			break;
		}
		case Configuration.ORIENTATION_LANDSCAPE: {
			
			this.mode = MODE_LANDSCAPE;
			this.currentBitmap = this.landscapeBitmap;
			
			this.gravity = Gravity.TOP;
			this.horizontalGravity = Gravity.RIGHT;
			this.xOffset = 0;
			break;
		}
		}
		// Orientations other than these two keep the current placement, which is re-applied
		// unchanged.
		setLayout(this.xOffset, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
    	windowManager.updateViewLayout(this, this.layoutParams);
	}

	/**
	 * 绘制到视图里
	 */
	@Override
	protected void onDraw(Canvas vg) {

		super.onDraw(vg);

		drawBackground(vg); // 记牌器的背景图片

		if (this.mode == MODE_LANDSCAPE) // 横屏
		{
			drawCardBack(vg); // 抽取牌的背景
		}
	}

	private int charToValue(char c) {
		int v = 0;
		// Letters A to E and the digits 1 to 9 map through this table; for example, 'A' gives 6
		// and '3' gives 13.
		switch (c) {
		case 'E':
			v = 0;
			break;
		case 'A':
			v = 6;
			break;
		case '6':
			v = 10;
			break;
		case '5':
			v = 11;
			break;
		case '4':
			v = 12;
			break;
		case '3':
			v = 13;
			break;
		case '2':
			v = 1;
			break;
		case '1':
			v = 2;
			break;
		case '7':
			v = 9;
			break;
		case '8':
			v = 8;
			break;
		case 'D':
			v = 3;
			break;
		case 'C':
			v = 4;
			break;
		case 'B':
			v = 5;
			break;
		case '9':
			v = 7;
			break;
		default:
			// Other characters are parsed as a digit: '0' gives 0, and anything non-numeric is
			// logged and leaves 0.
			try {
				v = Integer.parseInt("" + c);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return v;
	}

	private void recycleBitmap(Bitmap b) {

		if (b == null) {
			return;
		}
		if (b.isRecycled())
			return;
		b.recycle();
	}

	public void resetCards(boolean cleanStacks) {
		
		// Passing true reloads an unmarked grid and sets index, cursor and every counter back to
		// their start values; false only redraws.
		if (cleanStacks) // 擦除的值
		{
			float fullH = (float) (landscapeBitmap.getHeight() * 0.88); // 这是偏移的高度
			this.cardBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vcard_fourp_sd),
					(int) fullH, 1);
			
			index = 0;
			cursor = 0;
	    	// The bound 166 is the current value of CARD_COUNT.
	    	for (index = 0; index < 166; index++) {
	    		slotCounts[index] = -1;
	    	}
		}

		refresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (currentBitmap == null)
			return super.onTouchEvent(event);

		// Touches above 60% of the background height go to the
		// service, and touches below it move the window. A touch exactly on the line does neither.
		int backgroundHeight = landscapeBitmap.getHeight(); // 背景高度
		// For a background 200 pixels high, splitY is 120.
		int splitY = (int) (backgroundHeight * 0.6);
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		
		Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX()
				+ ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + splitY);
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_UP:
			switch (mode) {

			case MODE_PORTRAIT:

				exitToHome(); // 回到首页
				return true;
			case MODE_LANDSCAPE:
				// 切换悬浮窗口模式
				if (event.getY() < splitY) {
					Log.e(logTag, "玩家点击了切换到横屏" + splitY + "," + backgroundHeight + "，" + serviceName);
					if (serviceName.equals("Child_Dlbh_whbhService")) {
						((Child_Dlbh_whbhService) service).resumeModules();
	        		}else if (serviceName.equals("Child_WlBh_whService")) {
	        			((Child_WlBh_whService) service).resumeModules();
					}
				}
				if (event.getY() > splitY) {// 切换悬浮窗位置
					// xOffset flips between 0 and screenWidth and serves as the record of which
					// side the window is on.
					if (this.xOffset == 0) {
						this.xOffset = this.screenWidth;
						this.horizontalGravity = Gravity.LEFT;
					} else {
						this.xOffset = 0;
						this.horizontalGravity = Gravity.RIGHT;
					}
					Log.e("原始值", "" + xOffset);
				}
				break;
			case MODE_FLIP:
				this.currentBitmap = landscapeBitmap;
				this.mode = MODE_LANDSCAPE;
				break;
			default:
				return super.onTouchEvent(event);
			}
			Log.e("左右切换", ":::" + xOffset);
			// setLayout is given 0 instead of xOffset, so the new side comes from
			// horizontalGravity alone.
			setLayout(0, gravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
			this.windowManager.updateViewLayout(this, this.layoutParams);
			this.refresh();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * 擦除牌图上对应格子的像素
	 * @param startX 横坐标
	 * @param startY 纵坐标
	 */
	public void eraseCell(int startX, int startY)
    {
        try {
            // Columns are counted from the right edge. The band cleared runs from startX pixels
            // in from the right edge leftward for cellWidth pixels. With width 160, cellWidth 10
            // and startX 20, x runs 140 down to 130.
            for (int x = this.cardBitmap.getWidth() - startX; x >= this.cardBitmap.getWidth() - startX - this.cellWidth; x--) {
                // Both loops include their end values, and pixels outside the bitmap are skipped,
                // so a cell past the bottom edge erases nothing.
                for (int y = startY; y <= startY + this.cellHeight; y++) {
                    if (y >= 0 && y < this.cardBitmap.getHeight() && x >= 0 && x < this.cardBitmap.getWidth())// 限制者进入目标区域
                        this.cardBitmap.setPixel(x, y, Color.TRANSPARENT);
                }
            }
            refresh();
        } catch (Exception e) {
            // setPixel throws on an immutable bitmap; the catch logs the height and the nominal
            // cell sizes.
            Log.e("超出边界", this.cardBitmap.getHeight()+"，"+this.cardBitmap.getHeight() / 11+"，"+this.cardBitmap.getWidth() / 16);
        }
    }
}
