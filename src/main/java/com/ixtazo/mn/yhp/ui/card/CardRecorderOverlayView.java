/*
 * Draws a floating card-recorder window whose look follows the screen orientation: a small logo in
 * portrait, and in landscape a background strip overlaid with a restart icon, one remaining-count
 * glyph per card rank and five text labels. The constructor decodes and scales every bitmap, fills
 * the rank counts and shows the window. decrementCard and setLabel change the shared counts and
 * label strings and call refresh, and onDraw reads them back. In landscape, taps pause the host
 * service's modules or reset its game; in portrait, a tap needs a second one within two seconds to
 * close everything. toggle releases all bitmaps and nulls currentBitmap, which the configuration,
 * touch and background-drawing paths check before doing work.
 */
package com.ixtazo.mn.yhp.ui.card;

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
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjjdService;
import com.ixtazo.mn.yhp.floating.ToggleOverlay;
import com.ixtazo.mn.card.state.ClickThrottle;

/*
* 基于窗口的悬浮窗:记牌器
* */
@SuppressWarnings({"unused"})
public class CardRecorderOverlayView extends ToggleOverlay {
    public final String logTag = this.getClassName();
    private final int modeFirst = 0;
    private final int modeSecond = 1;
    private final int modeThird = 2;
    // 0 in portrait, 1 in landscape, 2 for a state that the next tap turns into landscape, and -1
    // after toggle, where onDraw draws no overlay.
    protected int viewMode = -1; // current viewMode
    protected int buttonHeight;
    // Side of one square card glyph: the smaller of a sixteenth of the strip width and the strip
    // height. It is also used as the y offset of the glyph row.
    protected int cardCellSize = 0;
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;// 真实运行的背景bitmap
    protected Bitmap spareBitmap = null;
    protected Bitmap textBitmap = null;
    protected Bitmap restartBitmap = null;
    // Sixteen glyphs; entry n-1 is the one drawn for a count of n.
    protected Bitmap[] cardBitmaps = null;
    protected boolean enabled = true;
    protected long lastClickTime = 0;
    protected String topLeftText = "";
    protected String topRightText = "";
    protected String bottomLeftText = "";
    protected String bottomRightText = "";
    protected String popText = "";
    // Fourteen rank counts; decrementCard maps rank values to these indices and drawCardCounts
    // draws one column per index.
    protected int[] cardCounts;
    private String serviceName = "";//保存使用本机制的Service

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // After toggle the bitmaps are gone, so there is nothing to size the window from.
        if (currentBitmap == null) return;
        // Orientations other than portrait and landscape keep the current mode and bitmap.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                viewMode = modeFirst;
                currentBitmap = portraitBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                viewMode = modeSecond;
                currentBitmap = landscapeBitmap;
                break;
        }

        // The window is resized to the chosen bitmap, which differs between the two modes.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
		windowManager.updateViewLayout(this, layoutParams);
    }

    public CardRecorderOverlayView(Context context) {
        super(context);
        // loadBitmaps must run before initLayoutParams, which reads currentBitmap's size.
        // initCounts sets the 14 counts and writes 36 into all five labels.
        loadBitmaps(context);
        initCounts(0, 36);
        // 设置竖屏尺寸
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();
    }

    private void loadBitmaps(Context context) {
        // 此处是读取定制界面的所有的图片
        Resources res = context.getResources();
        // 加载定制按钮
        Bitmap tmp = BitmapFactory.decodeResource(res, R.drawable.vhorbg_gj_c);
        // The landscape strip is 11.6% of the screen height. Every size below is derived from its
        // height, so it has to be loaded first.
        landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * 0.116f), 1);
        // scaleBitmap may return the same object, so the source is recycled only when a different
        // bitmap came back.
        if (!tmp.equals(landscapeBitmap)) {
            tmp.recycle();
            Log.e(this.logTag, "tmp land recycle!");
        }
        buttonHeight = landscapeBitmap.getHeight();
        // 加载logo图片
        tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(tmp, buttonHeight, 1);
        if (!tmp.equals(portraitBitmap)) {
            tmp.recycle();
            Log.e(this.logTag, "tmp portrait recycle!");
        }
        tmp = BitmapFactory.decodeResource(res, R.drawable.num_four);
        // 读取并切割牌的图片
        Bitmap buttonCards = scaleBitmap(tmp, (int) (landscapeBitmap.getHeight() * 0.48f), 1);
        if (!tmp.equals(buttonCards)) {
            tmp.recycle();
            Log.e(this.logTag, "text recycle!");
        }
        // Example: a 640x30 strip gives a width of 40 and a height of 30, so each cell is 30 px
        // square.
        int width= (buttonCards.getWidth() / 16);
        int height=buttonCards.getHeight();
        cardCellSize = width>height?height:width;
        createCardBitmaps(buttonCards);
        // createCardBitmaps already recycles its argument, so this check prevents a second
        // recycle.
        if(!buttonCards.isRecycled()){
        	buttonCards.recycle();
        }
        // 加载restartButton图片
        tmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(tmp, buttonHeight, 1);
        if (!tmp.equals(restartBitmap)) {
            tmp.recycle();
            Log.e(logTag, "tmp buttonRestart recycle!");
        }
        // 设置当前显示图片
        currentBitmap = portraitBitmap;
        viewMode = modeFirst;
        // This name is later compared with a service class name to decide whether service may be
        // cast for the pause and reset calls.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    // Null and already-recycled bitmaps are skipped, so toggle can call this on every field.
    private void recycleBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        if (bmp.isRecycled()) {
            return;
        }
        bmp.recycle();
    }

    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        Paint p = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, p);
    }

    private void drawCardCounts(Canvas canvas) {
        if (cardBitmaps == null) {
            return;
        }
        if (currentBitmap == null) {
            return;
        }
        Paint p = new Paint();
        // Left margin before the first glyph: 9.5% of the landscape width.
        int textWidth = (int) (landscapeBitmap.getWidth() * 0.095f);
        if (cardCounts == null) {
            return;
        }
        // Index i is drawn at x = i*cardCellSize + textWidth + i, which leaves one pixel between
        // columns. With a 30 px cell and a 48 px margin, index 2 lands at 60+48+2 = 110. A count
        // of 16 draws glyph 15, and counts of zero or below draw nothing. Counts must stay within
        // 1..16 to have a glyph.
        for (int i = 0; i < cardCounts.length; i++) {
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(
                        cardBitmaps[cardCounts[i] - 1],
                        (int) (i * cardCellSize) + textWidth + i,
                        (int) (cardCellSize),
                        p);
            }
        }
    }

    private void drawRestartButton(Canvas canvas) {
        Bitmap overlay = this.restartBitmap;
        Paint p = new Paint();
        // Drawn at the top, one twentieth of the landscape width from the left.
        canvas.drawBitmap(overlay, landscapeBitmap.getWidth() / 20, 0, p);
    }

    public void exitToHome() {
        // 2秒内连点两下才关闭
        long currentTime = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first tap always lands here; only a second tap within
        // 2000 ms gets past this check.
        if (currentTime - lastClickTime > 2000L) {
            Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
            return;
        }
        // 启动Home界面
        Intent intent = new Intent();
        intent.setClass(service.getApplicationContext(), HomeActivity.class);
        // Needed because the activity is started from a service rather than from an Activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        // 结束本界面显示的宿主Service
        service.stopSelf();

        // After the host service, ServiceStopper2 is asked to stop all services from this view's
        // context.
        ServiceStopper2.stopAllServices(getContext());

    }

    /**
     * 减少指定位置的卡牌计数，并重新刷新
     *
     * @param value 牌值，取值1-14
     */
    public void decrementCard(int value) {
        if (value < 1 || value > 14) {
            Log.e(logTag, "illegal value:" + value);
            return;
        }
        // Values map to indices in descending order: 14 goes to 0, 2 to 1, 1 to 2, 13 to 3 and so
        // on down to 3 at 13, so the 14 values fill indices 0..13 exactly once.
        int index = 0;
        switch (value) {
            case 1:
            case 2:
                index = 3 - value;
                break;
            case 14:
                index = 0;
                break;
            default:
                index = 16 - value;
        }
        // A count can go below zero here; drawCardCounts then draws no glyph for it.
        cardCounts[index]--;
        refresh();
    }

    protected void createCardBitmaps(Bitmap tmp) {
        cardBitmaps = new Bitmap[16];
        for (int i = 0; i < cardBitmaps.length; i++) {
            cardBitmaps[i] = Bitmap.createBitmap(tmp, (int) (i * cardCellSize), 0, cardCellSize, cardCellSize);
        }
        tmp.recycle();
    }

    public void drawLabel(Canvas canvas, String str, String posKind) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        textPaint.setColor(Color.BLUE);
        textPaint.setTypeface(font);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextScaleX(0.75f);
        textPaint.setTextSize(30f);
        int posX = 0;
        int posY = 0;
        // All five positions share y = height/1.2 and differ only in x. For a 700 px strip,
        // top_left, bot_left, top_right, bot_right and pop land at x 500, 538, 578, 614 and 654.
        if (posKind.equals("top_left")) {
            posX = (int) (landscapeBitmap.getWidth() / 1.4);
            posY = (int) (landscapeBitmap.getHeight() / 1.2);
        } else if (posKind.equals("bot_left")) {
            posX = (int) (landscapeBitmap.getWidth() / 1.3);
            posY = (int) (landscapeBitmap.getHeight() / 1.2);
        } else if (posKind.equals("top_right")) {
            posX = (int) (landscapeBitmap.getWidth() / 1.21);
            posY = (int) (landscapeBitmap.getHeight() / 1.2);
        } else if (posKind.equals("bot_right")) {
            posX = (int) (landscapeBitmap.getWidth() / 1.14);
            posY = (int) (landscapeBitmap.getHeight() / 1.2);
        } else if (posKind.equals("pop")) {
            posX = (int) (landscapeBitmap.getWidth() / 1.07);
            posY = (int) (landscapeBitmap.getHeight() / 1.2);
        } else {
            return;
        }
        canvas.drawText(str, posX, posY, textPaint);
    }

    // An unknown posKind stores nothing but still triggers a redraw.
    public void setLabel(String str, String posKind) {
        if (posKind.equals("top_left")) {
            topLeftText = str;
        } else if (posKind.equals("top_right")) {
            topRightText = str;
        } else if (posKind.equals("bot_left")) {
            bottomLeftText = str;
        } else if (posKind.equals("bot_right")) {
            bottomRightText = str;
        } else if (posKind.equals("pop")) {
            popText = str;
        }
        // 执行重绘
        refresh();
    }

    @Override
    public void toggle() {
        super.toggle();
        viewMode = -1;
        // currentBitmap is cleared before anything is recycled, so the paths that check it stop
        // using the released bitmaps.
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(textBitmap);
        textBitmap = null;
        recycleBitmap(restartBitmap);
        restartBitmap = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                recycleBitmap(cardBitmaps[i]);
            }
            cardBitmaps = null;
        }
    }

    // gameTypeCode is only logged. Every game starts with 8 for rank index 0 and 16 for each other
    // rank, and times becomes the text of all five labels.
    public void initCounts(int gameTypeCode, int times) {
        Log.e("牌类游戏", "类型:" + gameTypeCode);
        this.cardCounts = new int[14];
        for (int i = 0; i < cardCounts.length; i++) {
            if (i == 0) {
                this.cardCounts[i] = 8;
            } else {
                this.cardCounts[i] = 16;
            }
        }
        // Each setLabel call already refreshes, so the view is redrawn six times here.
        setLabel(times + "", "top_left");
        setLabel(times + "", "top_right");
        setLabel(times + "", "bot_left");
        setLabel(times + "", "bot_right");
        setLabel(times + "", "pop");
        // 重新刷新
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制当前背景
        drawBackground(canvas);
        // 绘制定制的覆盖区域
        switch (viewMode) {
            // Only landscape mode draws the overlays; portrait shows just the logo background.
            case modeSecond:
                drawCardCounts(canvas);
                drawRestartButton(canvas);
                drawLabel(canvas, this.topLeftText, "top_left");
                drawLabel(canvas, this.topRightText, "top_right");
                drawLabel(canvas, this.bottomLeftText, "bot_left");
                drawLabel(canvas, this.bottomRightText, "bot_right");
                drawLabel(canvas, this.popText, "pop");
                break;
        }
    }

    /** 该事件不是由onDraw或onKeyDown上发出的,需要刷新整个布局 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After toggle the bitmaps are gone, so touches fall back to the default handling.
        if (currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int buttonWidth = landscapeBitmap.getWidth();
        int buttonMinHeight = landscapeBitmap.getHeight();
        // Touch zones are fractions of the landscape width. With a width of 500, x between 30 and
        // 70 (both exclusive) resets, and x above 400 pauses; one tap can never hit both zones.
        int startResetPosition = (int) (buttonWidth * 0.06);
        int endResetPosition = (int) (buttonWidth * 0.14);
        int switchScreenPosition = (int) (buttonWidth * 0.8);

        // Only ACTION_UP is handled; every other action goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.e(
                        logTag,
                        "onTouchEventX:"
                                + event.getX()
                                + ",Y:"
                                + event.getY()
                                + ",RawX:"
                                + event.getRawX()
                                + ",RawY:"
                                + event.getRawY()
                                + ",hideButtonWidth="
                                + switchScreenPosition);
                switch (viewMode) {
                    case modeFirst:
                        // 退出整个Home
                        exitToHome();
                        return true;
                    case modeSecond:
                        Log.e(logTag, "玩家点击" + switchScreenPosition + "," + buttonWidth + "，" + serviceName);
                        if (event.getX() > switchScreenPosition) {
                            // The simple-name check guards the cast: service is treated as that
                            // type only when the names match.
                            if (serviceName.equals("Child_Dlgj_gjjdService")) {
                                ((Child_Dlgj_gjjdService) service).pauseModules();
                            }
                            Log.e(logTag, "玩家点击了切换到竖屏");
                        }
                        if (event.getX() > startResetPosition && event.getX() < endResetPosition) {
                            // When ClickThrottle refuses, the reset is skipped and only a log line
                            // is written.
                            if (ClickThrottle.canReset()) {
                                if (serviceName.equals("Child_Dlgj_gjjdService")) {
                                    ((Child_Dlgj_gjjdService) service).resetGame();
                                }
                                Log.e(this.logTag, "玩家点击了重置");
                            } else {
                                Log.e(this.logTag, "玩家点击过于频繁，无法重置");
                            }
                        }
                        break;
                    case modeThird:// 切换到modeSecond模型
                        // The relayout below then resizes the window to the landscape strip.
                        currentBitmap = landscapeBitmap;
                        viewMode = modeSecond;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Every handled modeSecond or modeThird tap ends here, resizing the window to the current
        // bitmap and redrawing.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
        refresh();
        return true;
    }
}
