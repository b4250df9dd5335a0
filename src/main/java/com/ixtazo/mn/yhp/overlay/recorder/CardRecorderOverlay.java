/*
 * Floating card-recorder window that shows how many cards of each of 12 ranks remain, as digit
 * images over a background strip, together with two text lines and a restart icon; in portrait
 * only a logo is shown. setCardType fills cardCounts, and decrementCard lowers the slot that a
 * card value maps to. drawCards turns each count into one of four digit tiles cut by
 * splitDigitBitmaps, and addLabel builds the text that drawLabel paints. Dragging over the right
 * half moves the window. Lifting the finger starts the double-tap close in portrait, or in
 * landscape over the restart icon asks the hosting service to reset its game.
 */
package com.ixtazo.mn.yhp.overlay.recorder;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.yhp.floating.PositionedOverlayView;
import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildErDdzService;

/**
 * @类说明  记牌器悬浮窗
 */
public class CardRecorderOverlay extends PositionedOverlayView {
    public final String tag = this.getClassName();

    private final int modeNone = 0;
    private final int modeHalf = 1;
    private final int modeFull = 2;

    private int rowCount = 3;
    private int columnCount = 4;

    /**
     * These are set on ACTION_DOWN and on each move over the right half, so each move adds only
     * the distance since the last recorded point.
     */
    private int lastTouchX;  // 上次触摸的屏幕X坐标
    private int lastTouchY;  // 上次触摸的屏幕Y坐标

    protected int orientation = -1;  // 当前屏幕方向；1横屏，0竖屏
    protected int cellWidth = 0;    // 数字格子的宽度(高度也是这个值)
    protected Bitmap portraitBitmap = null;  // 竖屏图
    protected Bitmap landscapeBitmap = null;  // 横屏图
    protected Bitmap currentBitmap = null;  // 当前图片
    protected Bitmap spareBitmapA = null;  // 备用图
    protected Bitmap spareBitmapB = null;  // 备用图
    protected Bitmap restartBitmap = null;  // 重新开始图标
    /**
     * Four square tiles; tile i shows a count of i+1, so only counts 1 to 4 can be drawn.
     */
    protected Bitmap[] digitBitmaps = null;  // 数字图片组
    protected int frameHeight;  // 浮窗高度
    /**
     * Twelve slots; setCardType sets them and decrementCard only ever lowers them.
     */
    protected int[] cardCounts;  // 牌数统计
    protected boolean shown = true;

    //与时间相关
    protected long lastBackPressTime = 0;  // 上次点击关闭的时间(用于双击退出判断)

    //要在后面绘制的文字集合
    protected String leftText = "";  // 上一行文字
    protected String rightText = "";  // 下一行文字

    protected int textSize = 30;//文字大小
	/**
	 * 当前运行服务的类名
	 */
	private String currentGameName="";
    /**
     * 构造方法
     */
    public CardRecorderOverlay(Context service)
    {
        super(service);// 设置上下文
        this.loadImages(service);  // 加载图片
        // Fills cardCounts before the first draw; the type argument is only logged.
        this.setCardType(0);  // 设置牌类
        // The window starts at position 0,0 and takes the size of the portrait logo chosen in
        // loadImages.
        this.setLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), 0, 0);  // 设置控件大小
        this.show();  // 显示浮窗
    }

    /**
     * 加载图片
     */
    private void loadImages(Context service)
    {
        Resources r = service.getResources();

        //加载横屏图片
        Bitmap originalLandscapeBitmap = BitmapFactory.decodeResource(r, R.drawable.vhorbger);
        // The background strip is scaled to 12.8% of screen height; its height becomes
        // frameHeight, which also sizes the logo and the restart icon.
        landscapeBitmap = scaleBitmap(originalLandscapeBitmap, (int)(this.screenHeight*0.128f), 1);
        // The decoded original is recycled only when scaleBitmap returned a different object.
        if (!originalLandscapeBitmap.equals(landscapeBitmap))
        {
            originalLandscapeBitmap.recycle();
        }
        this.frameHeight = this.landscapeBitmap.getHeight();
        //加载竖屏图片
        Bitmap originalPortraitBitmap = BitmapFactory.decodeResource(r, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(originalPortraitBitmap, frameHeight, 1);
        if (!originalPortraitBitmap.equals(portraitBitmap))
        {
            originalPortraitBitmap.recycle();
        }

        //加载数字图片组
        Bitmap originalDigitBitmap = BitmapFactory.decodeResource(r, R.drawable.num_red);  //原始的图
        // The digit strip is scaled to 48.4% of the background height and holds four digits side
        // by side.
        Bitmap digitBitmap = scaleBitmap(originalDigitBitmap, (int)(this.landscapeBitmap.getHeight() * 0.484f), 1);
        if (!originalDigitBitmap.equals(digitBitmap))
        {
            originalDigitBitmap.recycle();
        }
        // A cell is a quarter of the strip's width, capped at the strip's height so square tiles
        // can be cut; a 200 by 40 strip gives 50, capped to 40.
        cellWidth = digitBitmap.getWidth() / 4;
        int max = digitBitmap.getHeight();
        if (cellWidth > max)
            cellWidth = max;//防止超出边界
        // splitDigitBitmaps already recycles the strip, so the isRecycled check below keeps it
        // from being recycled a second time.
        this.splitDigitBitmaps(digitBitmap);//分裂切成几份，存到digitBitmaps数组里
        if (!digitBitmap.isRecycled())
        {
            digitBitmap.recycle();
        }

        //加载重新开始图标
        Bitmap originalRestartBitmap = BitmapFactory.decodeResource(r, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(originalRestartBitmap, frameHeight, 1);
        if (!originalRestartBitmap.equals(restartBitmap))
        {
            originalRestartBitmap.recycle();
        }

        //设置当前图片
        this.currentBitmap = portraitBitmap;
        // The overlay starts in portrait; the landscape content appears only after
        // onConfigurationChanged reports landscape.
        this.orientation = 0;

        //获取当前服务名称
		currentGameName=ServiceStopper2.getContextSimpleName(service);
        // Text size follows screen height and replaces the default of 30: up to 720 gives 35, up
        // to 1080 gives 50, up to 1440 gives 65, and anything above gives 80.
        if(screenHeight<=720){
            textSize=35;
        }
        if(screenHeight>720&&screenHeight<=1080){
            textSize=50;
        }
        if(screenHeight>1080&&screenHeight<=1440){
            textSize=65;
        }
        if(screenHeight>1440){
            textSize=80;
        }

    }

    /**
     * 绘制底板
     */
    private void drawBackground(Canvas canvas)
    {
        if (null == this.currentBitmap)
            return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);//画底图背景
    }

    /*
     * 回收图片
     */
    private void recycleBitmap(Bitmap bitmap)
    {
        if (null == bitmap)
            return;
        if (bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * 绘制一组牌的数目
     */
    private void drawCards(Canvas canvas)
    {
        if (null == this.digitBitmaps)
            return;
        if (null == this.currentBitmap)
            return;

        Paint paint = new Paint();
        // Slot i is drawn at x = 2.4 * cellWidth + i * cellWidth and one cell down from the top.
        int x = (int)(this.cellWidth * 2.4);
        int y = this.cellWidth;
        if (cardCounts == null) return;
        for (int i = 0; i < cardCounts.length; i++)
        {
            // A positive count picks tile count-1. Counts start at 2 or 4 and only decrease, so
            // the index stays within the four tiles, and zero or negative counts leave the slot
            // blank.
            if (cardCounts[i] <= 0) continue;  // 个数为0时应不显示
            canvas.drawBitmap(digitBitmaps[cardCounts[i] - 1], x + this.cellWidth * i, y, paint);
        }
    }
    /**
     * 绘制重新开始按钮
     */
    private void drawRestartButton(Canvas canvas)
    {
        Bitmap bitmap = this.restartBitmap;
        Paint paint = new Paint();

        // The icon sits at 4.5% of the background width, next to the 5% to 13% band that
        // onTouchEvent treats as its button.
        int x = (int)(this.landscapeBitmap.getWidth() * 0.045);
        int y = 0;

        canvas.drawBitmap(bitmap, x, y, paint);
    }
    /*
     * 重置数组
     */
    public void setCardType(int type)
    {
        Log.e("牌类游戏", "类型:" + type);
        cardCounts = new int[12];
        for (int i = 0; i < 12; i++)
        {
            // Slot 0, which decrementCard uses for value 14, starts at 2; the other eleven slots
            // start at 4.
            if (i==0){
                cardCounts[i] = 2;
            }else {
                cardCounts[i] = 4;
            }
        }
        // Passing the empty literal clears the left line; the right line is cleared directly
        // because addLabel ignores empty text for it.
        addLabel("", "left");// 刷新显示
        rightText = "";
        refresh();  // 刷新显示
    }
    /*
     * 分裂数字格子数组
     */
    protected void splitDigitBitmaps(Bitmap bitmap)
    {
        this.digitBitmaps = new Bitmap[4];
        for (int i = 0; i < this.digitBitmaps.length; i++)
            this.digitBitmaps[i] = Bitmap.createBitmap(bitmap, cellWidth * i, 0, cellWidth, cellWidth);
        bitmap.recycle();
    }
    /*
     * 绘制文字
     */
    public void drawLabel(Canvas canvas, String text, String position)
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        p.setColor(Color.BLACK);// 设置黑色
        p.setTypeface(font);// 设置字体
        p.setStyle(Paint.Style.FILL);//设置填充
        p.setTextSize(textSize);// 设置字体大小
        p.setTextAlign(Paint.Align.LEFT);
        // Glyphs are narrowed to 80% of their normal width.
        p.setTextScaleX(0.8f);
        //绘制上一行
        if (position.equals("left"))
        {
            // Both lines start just past the middle of the background (width / 1.96); the upper
            // baseline is at height / 2.7 and the lower at height / 2, so height 140 gives
            // baselines 51 and 70.
            int x = (int)(landscapeBitmap.getWidth() / 1.96);
            int y = (int)(landscapeBitmap.getHeight()/ 2.7);
            canvas.drawText(text, x, y, p);// 画文字
        }
        //绘制下一行
        if (position.equals("right"))
        {
            int x = (int)(landscapeBitmap.getWidth() / 1.96);
            int y = landscapeBitmap.getHeight() / 2;
            canvas.drawText(text, x, y, p);// 画文字
        }
    }
    /*
     * 文字叠加显示处理
     */
    public void addLabel(String text, String position)
    {
        if (position.equals("left"))
        {
            // Empty text, or an empty current line, replaces the left line; otherwise the text is
            // appended after a dash, so "A" then "B" gives "A-B".
            if (text == "" || leftText == "")
                leftText = text;
            else
                leftText += "-" + text;
        }
        if (position.equals("right"))
        {
            // Empty text leaves the right line unchanged; the first non-empty text replaces it and
            // later texts are appended after a dash.
            if (text == "")
                ;
            else if (rightText == "")
                rightText = text;
            else
                rightText += "-" + text;
        }
        refresh();
    }

    /**
     * 减少一张牌
     */
    public void decrementCard(int card)
    {
        int index = 0;
        // Accepts 1, 2 and 5 to 14; 3 and 4 have no slot and are only logged.
        if (card >= 1 && card <= 14 && card != 3 && card != 4)
        {
            if(card==14){
                index=0;//14在数组下标0
            }else{
                //更新数字
                switch(card){
                    case 1 : index =3-card; break;//1在数组下标2
                    case 2 : index =3-card; break;//2在数组下标1
                    // 14 goes to slot 0, 2 to slot 1 and 1 to slot 2, while 5 to 13 go to 16 -
                    // card, so 13 gives slot 3 and 5 gives slot 11.
                    default:index =16-card; break;//其余按16-card计算下标
                }
            }
            // There is no lower limit; a slot can go below 0, and drawCards then leaves it blank.
            this.cardCounts[index]--;
            refresh();
        }
        else
        {
            Log.e(this.tag, "illegal value:" + card);
        }
    }
    /**
     * 返回游戏主页
     */
    public void handleClose()
    {
        // The first tap warns and records the time; a second tap within 2000 ms opens HomeActivity
        // in a new task, stops this service and then all services through ServiceStopper2.
        long current = System.currentTimeMillis();
        // 双击退出
        if (current - this.lastBackPressTime > 2000)
        {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = current;
        }
        else
        {
            Intent it=new Intent();
            it.setClass(this.service.getApplicationContext(), HomeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(it);
            this.service.stopSelf();
            //结束所有运行服务
            ServiceStopper2.stopAllServices(this.getContext());
        }
    }
    // ============================================ 覆写方法 ============================================ //

    /**
     * 释放图片资源
     */
    @Override
    public void toggle()
    {
        // After the parent's toggle all images are recycled and currentBitmap is cleared, so
        // onDraw paints nothing and the configuration and touch handlers defer to the parent.
        super.toggle();
        //回收图片
        this.orientation = -1;
        this.currentBitmap = null;
        recycleBitmap(this.portraitBitmap);
        this.portraitBitmap = null;
        recycleBitmap(this.landscapeBitmap);
        this.landscapeBitmap = null;
        recycleBitmap(this.spareBitmapA);
        this.spareBitmapA = null;
        recycleBitmap(this.spareBitmapB);
        this.spareBitmapB = null;
        recycleBitmap(this.restartBitmap);
        this.restartBitmap = null;
        if(this.digitBitmaps != null)
        {
            for (int i=0;i<this.digitBitmaps.length;i++)
                recycleBitmap(this.digitBitmaps[i]);
            this.digitBitmaps = null;
        }
    }
    /**
     * 屏幕方向改变
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);  // 父类处理程序自处理
        // Skips the relayout once toggle has released the images.
        if (currentBitmap == null) return;
        // 更改了横竖屏
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:// 竖屏
                this.orientation = 0;
                this.currentBitmap = this.portraitBitmap;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:// 横屏
                this.orientation = 1;
                this.currentBitmap = this.landscapeBitmap;
                break;
        }
        // 更新窗口
        setLayout(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), 0, 0);  // 设置大小
        this.windowManager.updateViewLayout(this, this.layoutParams);  // 更新窗口显示
    }
    /**
     * 绘图处理
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);// 父类处理程序自处理
        this.drawBackground(canvas);  // 绘制背景
        if (this.orientation == 1)  // 横屏状态需要绘制数字及重新启动按钮
        {
            this.drawCards(canvas);  // 绘制牌数
            this.drawRestartButton(canvas);//重新开始按钮
            this.drawLabel(canvas, this.leftText, "left");// 上一行文字
            this.drawLabel(canvas, this.rightText, "right");// 下一行文字
        }
    }
    /**
     * 触摸事件处理，返回值表示是否处理完毕，true:已处理，false:未处理，交给父方法处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (null == this.currentBitmap)
            return super.onTouchEvent(event);

        // Zones use the landscape background's width: the restart button is the band strictly
        // between 5% and 13% of it, so a width of 1000 gives 50 to 130.
        int width = this.landscapeBitmap.getWidth();
        int height = this.landscapeBitmap.getHeight();
        int buttonLeft = (int)(width * 0.05);
        int buttonRight = (int)(width * 0.13);

        // 拖动显示浮窗处理
        switch(event.getAction())
        {
            // ACTION_DOWN only records the start point and still goes to the parent.
            case MotionEvent.ACTION_DOWN:
                this.lastTouchX = (int) event.getRawX();  // 新拖动手势的起点
                this.lastTouchY = (int) event.getRawY();
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_MOVE:
                // The window moves only while the finger is over the right half of the background,
                // by the distance from the last recorded point.
                if(event.getX()>width/2) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    int dx = x - this.lastTouchX;  // 偏移位移
                    int dy = y - this.lastTouchY;
                    this.lastTouchX = x;  // 记录手指触摸的轨迹坐标
                    this.lastTouchY = y;
                    this.layoutParams.x += dx;  // 记录浮动窗口位置
                    this.layoutParams.y += dy;
                    Log.e("22", "22");
                }
                // Every move is consumed, even over the left half where the position does not
                // change, so moves never reach the parent.
                this.windowManager.updateViewLayout(this, layoutParams);  // 拖动只移动浮窗
                return true;

            case MotionEvent.ACTION_UP:  // 监听到手指抬起事件
                break;
            default:
                return super.onTouchEvent(event);
        }
        Log.e(this.tag,"onTouchEventX:"+event.getX()+",Y:"+event.getY()+",RawX:"+event.getRawX()+",RawY:"+event.getRawY());
        // 点击切换处理
        switch (this.orientation)
        {
            // In portrait every tap goes to the double-tap close.
            case 0: this.handleClose(); return true;
            case 1:
                float x = event.getX();
                // 点击切换处理
                if(event.getX()>buttonLeft&&event.getX()<buttonRight) {//按钮按下的时候才判断
                    // The restart happens only when ClickThrottle.canReset allows it and the
                    // hosting service's simple class name is ChildErDdzService, the class the cast
                    // needs.
                    if (ClickThrottle.canReset()) {
                        if (currentGameName.equals("ChildErDdzService")) {//确保当前运行的是ChildErDdzService
                            ((ChildErDdzService) service).resetGame();
                        }
                    }
                }
                break;
            case 2:
                // A value of 2 switches back to the landscape image.
                this.currentBitmap = this.landscapeBitmap;
                this.orientation = 1;
                break;
            default:
                return super.onTouchEvent(event);
        }
        // The relayout keeps the dragged position by passing the current layoutParams coordinates.
        this.setLayout(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.layoutParams.x, this.layoutParams.y);  // 设置浮动窗显示尺寸参数
        this.windowManager.updateViewLayout(this, layoutParams);  // 更新浮动窗显示
        this.refresh();
        return true;
    }
}
