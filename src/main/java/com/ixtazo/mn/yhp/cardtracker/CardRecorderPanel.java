/*
 * Shows a floating panel that, in landscape, draws a background strip, an image chosen by the
 * count of each of 15 card slots, and a restart button; in portrait it shows a logo. loadBitmaps
 * cuts a strip into ten square images that drawCards indexes by count, and removeCard lowers one
 * slot's count and redraws. Landscape taps call into the running service when its class name
 * matches, and a tap on the logo leads to the double-tap exit. After toggle releases all bitmaps,
 * drawing, touches and configuration changes return early.
 */
package com.ixtazo.mn.yhp.cardtracker;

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
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;

public class CardRecorderPanel extends ToggleOverlay {
    public final String tag = getClassName();
    /**
     * Count per slot, 15 entries, set by initCardCounts and lowered by removeCard.
     */
    protected int[] cardCounts;
    /**
     * Height of the landscape strip; the logo and the restart button are scaled from it.
     */
    protected int cardHeight;
    /**
     * Side of one square count image; drawCards also uses it for spacing and top offset.
     */
    protected int cellWidth = 0;
    private final int STATE_CLOSED = 0;
    /**
     * Holds STATE_CLOSED or STATE_LANDSCAPE, or -1 after toggle.
     */
    protected int mode = -1;
    private final int STATE_LANDSCAPE = 1;
    private final int STATE_PORTRAIT = 2;
    protected Bitmap portraitBitmap = null;
    protected Bitmap landscapeBitmap = null;
    protected Bitmap currentBitmap = null;
    protected Bitmap tempBitmap = null;
    protected Bitmap textBitmap = null;
    protected Bitmap restartBitmap = null;
    protected Bitmap[] cardBitmaps = null;
    protected boolean enabled = true;
    protected long lastTapTime = 0;
    protected String pendingText = "";
    protected String lastText = "";
    private String serviceName = "";

    public CardRecorderPanel(Context context) {
        super(context);
        loadBitmaps(context);
        initCardCounts(0);
        // The window is sized to the logo, since loadBitmaps leaves the panel in STATE_CLOSED;
        // show then displays it.
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        show();

    }

    /**
     * 加载图片
     */
    private void loadBitmaps(Context context) {
        // Uses the same recycle-only-if-different pattern as its sibling overlay. The strip is
        // scaled from screenHeight times 0.128, the logo and restart button from its height, and
        // the image strip from 0.486 of it.
        Resources res = context.getResources();
        Bitmap tmp;
        float widthRatio = 0.128f;
        tmp = BitmapFactory.decodeResource(res, R.drawable.horbgs_lai);
        landscapeBitmap = scaleBitmap(tmp, (int) (screenHeight * widthRatio), 1);
        if (!(tmp.equals(landscapeBitmap))) {
            tmp.recycle();
            Log.e(tag, "tmp land recycle!");
        }
        /*
		点击切换到竖屏
		 */
        cardHeight = landscapeBitmap.getHeight();
        tmp = BitmapFactory.decodeResource(res, R.drawable.logo_a);
        portraitBitmap = scaleBitmap(tmp, cardHeight, 1);
        if (!(tmp.equals(portraitBitmap))) {
            tmp.recycle();
            Log.e(tag, "tmp portrait recycle!");
        }
        /*
		加载数字图片并切分
		 */
        float heightRatio = 0.486f;
        tmp = BitmapFactory.decodeResource(res, R.drawable.num_thrs);
        Bitmap textStrip = scaleBitmap(tmp, (int) (landscapeBitmap.getHeight() * heightRatio), 1);
        if (!(tmp.equals(textStrip))) {
            tmp.recycle();
            Log.e(tag, "text recycle!");
        }
        // The strip holds ten cells, each made square by taking the smaller of width/10 and
        // height; for example, a 500 by 40 strip gives 40.
        int cellWidth = textStrip.getWidth() / 10;
        int cellHeight = textStrip.getHeight();
        cellWidth = (cellWidth > cellHeight) ? cellHeight : cellWidth;
        // The field must be set before sliceCardBitmaps, which reads this.cellWidth rather than
        // the local.
        this.cellWidth = cellWidth;
        sliceCardBitmaps(textStrip);
        // sliceCardBitmaps already recycled the strip, so this check prevents a second recycle.
        if (!(textStrip.isRecycled())) {
            textStrip.recycle();
        }

        /*
		点击重启按钮
		 */

        tmp = BitmapFactory.decodeResource(res, R.drawable.play_restart_20170121);
        restartBitmap = scaleBitmap(tmp, cardHeight, 1);
        if (!(tmp.equals(restartBitmap))) {
            tmp.recycle();
            Log.e(tag, "tmp buttonRestart recycle!");
        }
        currentBitmap = portraitBitmap;
        mode = STATE_CLOSED;
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }


    private void drawPortrait(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    /**
     * 安全回收
     *
     * @param bitmap
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    //绘制我的牌子
    private void drawCards(Canvas canvas) {
        if (cardBitmaps == null) return;
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        double cardCountF = 2.6;
        // Slots start 2.6 cells from the left and sit one cell down. For example, cellWidth 40
        // gives an offset of 104, so slot 3 is drawn at x 224, y 40.
        int cardPosition = (int) (cellWidth * cardCountF);


        if (cardCounts == null) {

            return;
        }
        for (int i = 0; i < cardCounts.length; i++) {
            // Counts of 0 or below draw nothing; a count n uses the image at index n-1.
            if (cardCounts[i] > 0) {
                canvas.drawBitmap(cardBitmaps[cardCounts[i] - 1], cellWidth * i + cardPosition, cellWidth, paint);

            }
        }
    }

    private void drawRestart(Canvas canvas) {
        Bitmap bitmap = restartBitmap;
        Paint paint = new Paint();
        int rate = 11;
        // Drawn top-aligned at 1/11 of the strip width, inside the 7% to 16% band that
        // onTouchEvent treats as reset.
        canvas.drawBitmap(bitmap, landscapeBitmap.getWidth() / rate, 0, paint);
    }

    public void exitToHome() {

        // The same two taps within 2000 ms are needed; the second also calls
        // ServiceStopper2.stopAllServices after stopping this service.
        long now = System.currentTimeMillis();
        if (now - lastTapTime > 2000) {
            String toastText = "再次点击关闭记牌器！";
            Toast.makeText(service, toastText, Toast.LENGTH_SHORT).show();
            lastTapTime = now;
        } else {
            Intent intent = new Intent();
            intent.setClass(service.getApplicationContext(),
                    HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            service.stopSelf();
            ServiceStopper2.stopAllServices(this.getContext());
        }
    }


    public void initCardCounts(int kind) {
        // kind is only logged, and every branch copies the same entry. Slot 0 starts at 10, slot 1
        // at 4 and slots 2 to 14 at 8, in a new array that replaces the old one.
        Log.e("牌类游戏", "类型:" + kind);
        int[] normalCardLeft = new int[]{10, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        };
        cardCounts = new int[15];
        for (int i = 0; i < cardCounts.length; i++) {
            if (i == 0) {
                cardCounts[i] = normalCardLeft[i];
            } else if (i == 1) {
                cardCounts[i] = normalCardLeft[i];
            } else {
                cardCounts[i] = normalCardLeft[i];
            }
        }
        refresh();
    }


    protected void sliceCardBitmaps(Bitmap bitmap) {
        // Cuts ten square images, each cellWidth on a side, left to right from the top of the
        // strip, then recycles the strip; cellWidth must be set first.
        cardBitmaps = new Bitmap[10];
        for (int i = 0; i < cardBitmaps.length; i++) {
            cardBitmaps[i] = Bitmap.createBitmap(bitmap, cellWidth * i, 0, cellWidth, cellWidth);

        }
        bitmap.recycle();
    }

    @Override
    public void toggle() {
        // After super.toggle every bitmap is recycled and nulled. Mode -1 keeps onDraw from
        // drawing cards or restart, and the null currentBitmap makes touches and configuration
        // changes return early.
        super.toggle();
        mode = -1;
        currentBitmap = null;
        recycleBitmap(portraitBitmap);
        portraitBitmap = null;
        recycleBitmap(landscapeBitmap);
        landscapeBitmap = null;
        recycleBitmap(tempBitmap);
        tempBitmap = null;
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

    /**
     * 删除指定牌值的牌
     *
     * @param value 从1-15
     */
    public void removeCard(int value) {
        // Values outside 1 to 15 are logged and ignored.
        if (value < 1 || value > 15) {
            Log.e(tag, "illegal value:" + value);
            return;
        }
        int index;
        // Maps a value to a slot: 15 to 0, 14 to 1, 2 to 2, 1 to 3, and 3 through 13 to 14 down to
        // 4. For example, 5 gives 17 - 5 = 12.
        switch (value) {
            case 15:
                index = 0;
                break;
            case 14:
                index = 1;
                break;
            case 1:
            case 2:
                index = 4 - value;
                break;
            default:
                index = 17 - value;
        }
        // There is no lower bound, so repeated removals can go below zero; drawCards then skips
        // that slot.
        cardCounts[index]--;
        refresh();
    }



    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns early once toggle has released the bitmaps.
        if (currentBitmap == null) return;
        // Portrait shows the logo in STATE_CLOSED, and landscape shows the strip; other values
        // keep the current state before the resize.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                mode = STATE_CLOSED;
                currentBitmap = portraitBitmap;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mode = STATE_LANDSCAPE;
                currentBitmap = landscapeBitmap;
                break;
            default:
                break;
        }
        initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPortrait(canvas);

        // Slot images and the restart button appear only in landscape.
        if (mode != STATE_LANDSCAPE) return;
        drawCards(canvas);
        drawRestart(canvas);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) return super.onTouchEvent(event);
        int landscapeWidth = landscapeBitmap.getWidth();
        landscapeBitmap.getHeight();
        int percentWidth = 80;
        // Zones come from the strip width: x beyond 80% is the hide zone, and x strictly between
        // 7% and 16% is the reset zone. For example, width 500 gives x > 400 and 35 < x < 80.
        int hideButtonWidth = (int) (landscapeWidth * (percentWidth / 100.0));
        int resetGravityMin = (int) (landscapeWidth * 0.07);
        int resetGravityMax = (int) (landscapeWidth * 0.16);
        int action = event.getAction();
        switch (action) {
            // Only ACTION_UP is handled; every other action goes to the superclass.
            case MotionEvent.ACTION_UP:
                Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",hideButtonWidth=" + hideButtonWidth);

                switch (mode) {
                    case STATE_CLOSED:
                        exitToHome();
                        return true;
                    case STATE_LANDSCAPE:
                        Log.e(tag, "玩家点击" + hideButtonWidth + "," + landscapeWidth + "，" + serviceName);
                        if (event.getX() > hideButtonWidth) {

                            // The simple-name check ensures service is that class before the cast;
                            // mode itself is not changed by this tap.
                            if (serviceName.equals("Child_Wyiqp_DdzwrService")) {
                                ((Child_Wyiqp_DdzwrService) (service)).pauseModules();
                            }
                            Log.e(tag, "玩家点击了切换到竖屏");
                        }


                        if (event.getX() > resetGravityMin && event.getX() < resetGravityMax) {

                            // ClickThrottle.canReset decides whether a reset may run now; a
                            // refused reset is only logged.
                            if (ClickThrottle.canReset()) {
                                if (serviceName.equals("Child_Wyiqp_DdzwrService")) {
                                    ((Child_Wyiqp_DdzwrService) (service)).resetGame();
                                }
                                Logger.writeLog("玩家重置 \n");
                                Log.e(tag, "玩家点击了重置");
                            } else {
                                Log.e(tag, "玩家点击过于频繁，无法重置");
                            }
                        }
                        break;
                    case STATE_PORTRAIT:
                        currentBitmap = landscapeBitmap;
                        mode = STATE_LANDSCAPE;
                        break;
                    default:
                        return super.onTouchEvent(event);
                }
                //初始化窗口管理器参数
                initLayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                // After any handled tap the window is resized to currentBitmap, updated and
                // redrawn.
                windowManager.updateViewLayout(this, layoutParams);
                refresh();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }


}
