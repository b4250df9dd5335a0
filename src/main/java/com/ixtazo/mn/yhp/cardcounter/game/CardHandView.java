/*
 * Draws a floating card-tracker overlay: a background panel and, in landscape, a card-grid image
 * of 14 rows by 4 columns, one cell of which is erased for each card passed in. Callers give
 * playCards a string of card codes. Each character is mapped to a row by charToRank. playCard
 * counts copies per row in the static rankCounts array to pick a column, and clearCardPixels turns
 * that cell transparent and redraws. Orientation changes swap between a small logo in portrait and
 * the full panel in landscape. Taps close the tracker after a double tap, forward a request to the
 * owning service, or move the panel to the other side of the screen. toggle recycles the bitmaps
 * and clears currentBitmap, after which drawing, touch and configuration handling fall back to
 * their null and mode checks.
 */
package com.ixtazo.mn.yhp.cardcounter.game;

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
import com.ixtazo.mn.jpq.servce.BaseDdzJdService;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_Wx_HlqmDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.cyddz.Child_CyddzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.datouddz.Child_DatouDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz.Child_GgDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jsmj.Child_Jsmj_Wx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_DdzService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzEdyService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzService;
import com.ixtazo.mn.yhp.service.actself.clhbmj.Child_clhbmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.cyddz.Child_Cyddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.ddz92.Child_Ddz92_DdzService;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_DdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.gmmj.Child_Gmmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.hhddz.Child_Hhddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.hljjxyx.Child_Hljjxyx_DdzService;
import com.ixtazo.mn.yhp.service.actself.hlmjyq.Child_hlmjyq_DdzService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_LzDdzQuanService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;
import com.ixtazo.mn.yhp.service.actself.jsmj.Child_Jsmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.kdd.Child_Kdd_DdzService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;
import com.ixtazo.mn.yhp.service.actself.laijj.Child_Laijj_DdzService;
import com.ixtazo.mn.yhp.service.actself.panddz.Child_PanPan_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhqphn.Child_Qhqphn_DdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz3Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.qyyl.Child_Qyyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.rmqpttmj.Child_Rmqpttmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_Service;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_DdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdz2Service;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.y17mj.Child_Y17mj_DdzService;
import com.ixtazo.mn.yhp.service.actself.ywpq.Child_Ywpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.yg.Child_Zhongzhi_YgWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.zxmjq.Child_Zxmjq_DdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjErDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameDdzErA1Service;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpErDdzService;
import com.ixtazo.mn.yhp.service.acttl.wbhld.Child_WbhldDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsanrService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_Ddz2Service;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_XdqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_Xdqp_DdzjinService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CyDdzService;
import com.ixtazo.mn.yhp.service.adz.lddlmj.Child_lddlmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.sjzmj.Child_Sjzmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzEr2Service;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzErService;

import java.util.ArrayList;

// 纪录手牌的各张数量
public class CardHandView extends GravityOverlayView { // 记牌器 悬浮窗视图
    /**
     * Length of rankCounts; playCard only uses the first 14 entries as row counters.
     */
    public static int CARD_COUNT = 54;
    /**
     * Static loop counter used by the constructor and resetCards; the parameter of the same name
     * in playCard shadows it, so playCard never changes it.
     */
    public static int cardIndex = 0;
    /**
     * Row last chosen by playCard, written as a side effect of its search loop and shared by every
     * instance because it is static.
     */
    public static int rankIndex = 0;
    /**
     * Per-row count of erased cards minus one. A value of -1 means no card of that row has been
     * erased yet, and any other value equals the column of the last erased copy. Being static, it
     * is shared by all instances of this view.
     */
    public static int[] rankCounts = new int[CARD_COUNT];

    /**
     * Log tag used by onTouchEvent.
     */
    public final String tag = getClassName();
    protected Bitmap logoBitmap = null;
    protected Bitmap backgroundBitmap = null;// 背景图
    protected Bitmap currentBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap overlayBitmap = null;
    protected Bitmap placeholderBitmap = null;
    /**
     * Recycled element by element in toggle when it has been set.
     */
    protected Bitmap[] frames = null;
    protected boolean enabled = true;
    /**
     * Named states; stage starts at STATE_NONE, while mode is compared with the plain numbers 0, 1
     * and 2 instead.
     */
    private final int STATE_NONE = 0;
    private final int STATE_HALF = 1;
    private final int STATE_FULL = 2;
    /**
     * Time in milliseconds of the last reminder toast from closeView; starting at 0 means the
     * first tap always shows the toast.
     */
    protected long lastClickTime = 0; // 上一次点击时间
    protected int stage = STATE_NONE;
    protected String label = "";
    protected String text = "";
    protected int originX = 0;
    /**
     * Set to the scaled panel width in loadBitmaps.
     */
    protected int cardWidth;
    /**
     * Switched between 0 and screenWidth by bottom-zone taps, and reset to 0 by
     * onConfigurationChanged.
     */
    protected int xOffset = 0;
    /**
     * Defaults match the landscape layout the constructor applies.
     */
    protected int verticalGravity = Gravity.TOP;

    protected int horizontalGravity = Gravity.RIGHT;
    protected int spacing = 3;     // 间距
    protected Bitmap cardBitmap = null;
    /**
     * Size in pixels of one grid cell, set in loadBitmaps from the scaled card image: a fourteenth
     * of its height and a quarter of its width.
     */
    protected double stepY = 0; // 纵向步长14  横向步长是4
    protected double stepX = 0;

    /**
     * Display mode: 0 shows the portrait logo, 1 shows the landscape panel with the grid, 2 is
     * switched to mode 1 by the next tap, and -1 is set by toggle so no grid is drawn.
     */
    protected int mode = -1;
    private boolean dirty = false;
    /**
     * Name of the owning service, compared with class names in onTouchEvent to choose which
     * service method a top-zone tap calls.
     */
    private String serviceName = "";

    /**
     * Loads and scales the bitmaps first, because resetCards and setLayout both read them. It then
     * sizes the window to the panel image, placed top-right with no offset. Finally all 54 entries
     * of the static rankCounts array are set to -1, so building a new view also restarts the
     * counts seen by any other instance.
     */
    public CardHandView(Context context) {
        super(context);
        loadBitmaps(context);
        resetCards(false);
        this.setLayout(xOffset, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        // 初始化记牌器内容
        for (cardIndex = 0; cardIndex < 54; cardIndex++) {
            rankCounts[cardIndex] = -1;
        }
    }

    /**
     * Maps one card code to a grid row from 0 to 13. Digits '1' to '9' and letters 'A' to 'D' have
     * their own cases; for example '3' gives 13, '9' gives 7 and 'D' gives 3, and 'E' keeps the
     * starting 0. Other characters reach the default branch.
     */
    private int charToRank(char ch) {
        int rank = 0;
        switch (ch) {
            case '1': {
                rank = 2;
                break;
            }
            case '2': {
                rank = 1;
                break;
            }
            case '3': {
                rank = 13;
                break;
            }
            case '4': {
                rank = 12;
                break;
            }
            case '5': {
                rank = 11;
                break;
            }
            case '6': {
                rank = 10;
                break;
            }
            case '7': {
                rank = 9;
                break;
            }
            case '8': {
                rank = 8;
                break;
            }
            case '9': {
                rank = 7;
                break;
            }
            case 'A': {
                rank = 6;
                break;
            }
            case 'B': {
                rank = 5;
                break;
            }
            case 'C': {
                rank = 4;
                break;
            }
            case 'D': {
                rank = 3;
                break;
            }
            case 'E': {
                break;
            }
            default: {
                try {
                    // The only digit that gets here is '0', which parses to 0. A non-digit throws
                    // NumberFormatException, which is printed, and the method returns 0, so
                    // unknown codes share row 0 with 'E'.
                    rank = Integer.parseInt(ch + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return rank;
    }

    // 构造函数里调用
    private void loadBitmaps(Context context) {
        // Builds the panel, logo and card images and derives the grid step sizes. It must run
        // before resetCards and setLayout in the constructor, since both read backgroundBitmap or
        // currentBitmap.
        Resources resources = context.getResources();
        // 从资源中解码背景图
        Bitmap tempBitmap = BitmapFactory.decodeResource(resources, R.drawable.vbg_null);
        // Target size is 55% of screenHeight, truncated to int. Example: screenHeight 1080 gives 594.
        int aspectRatio = (int) (0.55f * screenHeight);
        backgroundBitmap = scaleBitmap(tempBitmap, aspectRatio, 1);
        // The decoded source is recycled only when scaleBitmap returned a different object, so the
        // bitmap kept in the field is not recycled here; the same check follows each scale below.
        if (!tempBitmap.equals(backgroundBitmap)) tempBitmap.recycle();

        // 底图宽度
        cardWidth = backgroundBitmap.getWidth();

        // 图标logo 的尺寸
        int logoWidth = backgroundBitmap.getHeight() / 4;
        // The logo is scaled using a quarter of the panel height; for example, a 594-pixel-high
        // panel gives 148 after integer division.
        tempBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        logoBitmap = scaleBitmap(tempBitmap, logoWidth, 1);
        if (!tempBitmap.equals(logoBitmap)) tempBitmap.recycle();

        // The card grid uses 90% of the panel height, truncated by the cast below: 594 gives 534.6
        // and then 534. The step sizes that follow divide the result into 4 columns and 14 rows as
        // doubles.
        float height = (float) (backgroundBitmap.getHeight() * 0.9);
        tempBitmap = BitmapFactory.decodeResource(resources, R.drawable.vcard);
        cardBitmap = scaleBitmap(tempBitmap, (int) height, 1);

        // 横向分为 4 格
        stepX = cardBitmap.getWidth() / 4.0;
        // 纵向分为 14 格
        stepY = cardBitmap.getHeight() / 14.0;
        if (!tempBitmap.equals(cardBitmap)) tempBitmap.recycle();
        // Starts in the landscape layout with mode 1, so onDraw draws the grid right away.
        currentBitmap = backgroundBitmap;
        mode = 1;

        // Stored for onTouchEvent, which compares it against service class names to decide which
        // cast and call to make.
        serviceName = ServiceStopper2.getContextSimpleName(context);

    }

    /**
     * Returns without doing anything for a null or already recycled bitmap, so toggle can pass
     * fields that were never assigned.
     */
    private void recycleBitmap(Bitmap bm) {
        if (bm == null) {
            return;
        }
        if (bm.isRecycled()) return;
        bm.recycle();
    }

    /**
     * Draws whichever image currentBitmap points to, panel or logo, at the view origin; after
     * toggle it is null and nothing is drawn.
     */
    private void drawBackground(Canvas canvas) {
        if (currentBitmap == null) return;
        Paint paint = new Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint); // 完整 底图
    }

    // 绘制卡牌背景
    private void drawCard(Canvas canvas) {
        // Draws the partly erased grid inset from the panel's top-left corner by one twelfth of
        // the panel's width and height; a 600 by 594 panel gives an inset of 50 by 49 pixels. It
        // reads backgroundBitmap without a null check, so it depends on onDraw calling it only in
        // mode 1, which toggle clears.
        Bitmap usedBitmap = this.cardBitmap;
        Paint paint = new Paint();
        int offx = backgroundBitmap.getWidth() / 12;
        int offy = backgroundBitmap.getHeight() / 12;
        canvas.drawBitmap(usedBitmap, offx, offy, paint);
    }

    // 关闭当前界面 展示第一个界面
    public void closeView() {
        // 当前时间 大于 上次点击时间 2000ms
        long currentTime = System.currentTimeMillis();
        // Closing takes two taps. A tap more than 2000 ms after the stored time only shows a toast
        // and stores the new time. A tap within 2000 ms opens HomeActivity and stops the service.
        // For example, taps at 10000 and 11500 ms close the tracker, while taps at 10000 and 12500
        // ms show the toast twice.
        if (currentTime - lastClickTime > 2000) {
            Toast.makeText(service, "\u518d\u6b21\u70b9\u51fb\u5173\u95ed\u8bb0\u724c\u5668\uff01", Toast.LENGTH_SHORT).show();
            // 重置上次点击时间
            lastClickTime = currentTime;
        } else { // 在两秒内点击了两次 关闭 记牌器 回到 主屏
            Intent startMain = new Intent();
            startMain.setClass(service.getApplicationContext(), HomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context rather than from an activity.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //设置该activity的标志为创建新任务栈
            service.startActivity(startMain);
            service.stopSelf();
        }
    }

    // 出牌 传入一张牌
    public void playCard(int cardIndex) {
        // Turns a card value into a grid cell and erases it. Values 54 and 53 go to fixed cells in
        // row 0 (columns 0 and 1) without touching rankCounts. Values 0 and 14 go to row 0. Every
        // other value goes to row value mod 13, with multiples of 13 moved to row 13. The chosen
        // row's counter is incremented and its new value becomes the column, so the first copy
        // lands in column 0.
        int x = 0, y = 0;
        try {
            if (cardIndex == 54) {
                y = 0;
                x = 0;
            } else if (cardIndex == 53) {
                y = 0;
                x = 1;
            } else {
                if (cardIndex == 14 || cardIndex == 0) {
                    rankIndex = 0;
                    // Row 0 skips the modulo search; otherwise 14 would land in row 1, because 14
                    // mod 13 is 1.
                    rankCounts[rankIndex] += 1;
                    y = rankIndex;
                    x = rankCounts[rankIndex];
                } else {
                    // Example: value 5 matches at rankIndex 5, rankCounts[5] goes from -1 to 0,
                    // and the cell is row 5, column 0; a second 5 gives column 1. A value of 13
                    // matches at 0 and is moved to row 13.
                    for (rankIndex = 0; rankIndex < 14; rankIndex++) {
                        if (cardIndex % 13 == rankIndex) { // 计算相应牌的数量
                            if (rankIndex == 0) rankIndex = 13;
                            rankCounts[rankIndex] += 1; // 牌 rankCounts 增加
                            break;
                        }
                    }
                    y = rankIndex;
                    x = rankCounts[rankIndex];
                }
            }
            // A fifth copy in one row yields column 4, which lies past the four grid columns, so
            // clearCardPixels erases nothing for it.
            placeCard(y, x);
        } catch (Exception e) {
            Toast.makeText(getContext(), "\u724c\u503c\u64e6\u9664\u5f02\u5e38", Toast.LENGTH_SHORT).show();
        }
    }

    // 传入 纵坐标 横坐标确定唯一一张牌
    public void placeCard(int y, int x) {
        // Converts a row and column into the pixel corner of that cell by multiplying by the step
        // sizes and truncating. With 50-pixel steps, row 5 and column 1 give y 250 and x 50. A row
        // outside 0 to 13 falls back to the cell at 0,0.
        double upY = y * stepY;
        double upX = x * stepX;
        int oy = 0, ox = 0;
        if (y >= 0 && y < 14) {
            oy = (int) upY;
            ox = (int) upX;
        }
        clearCardPixels(ox, oy);
    }

    // 某玩家出完牌 卡牌中 清除
    public void playCards(String cards) {
        // Each character is one card code. All codes are converted first, then erased one at a
        // time in string order, so "33" erases columns 0 and 1 of row 13. An empty string erases
        // nothing.
        char[] chars = cards.toCharArray();
        ArrayList<Integer> cardList = new ArrayList<Integer>();
        int value = 0;
        for (char ch : chars) {
            value = charToRank(ch);
            cardList.add(value);
        }
        for (Integer card : cardList) {
            playCard(card);
        }
    }

    // 重置卡片 都是可见状态 都没有擦除
    public void resetCards(boolean isRecord) {
        // With isRecord true, replaces the erased grid with a freshly decoded card image, scaled
        // to the same 90% height as in loadBitmaps so the step sizes still fit. It also sets every
        // rankCounts entry back to -1, so the next card of each row starts at column 0. With false
        // it only redraws, which is how the constructor uses it. It reads backgroundBitmap, so it
        // needs the bitmaps that toggle recycles.
        if (isRecord) {
            float height = (float) (backgroundBitmap.getHeight() * 0.9);
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.vcard);
            cardBitmap = scaleBitmap(temp, (int) height, 1);
            cardIndex = 0;
            rankIndex = 0;
            for (cardIndex = 0; cardIndex < 54; cardIndex++) {
                rankCounts[cardIndex] = -1;
            }
        }
        this.refresh();
    }

    /**
     * After the superclass toggle, sets mode to -1 and nulls currentBitmap so the draw, touch and
     * configuration handlers stop using released images. It then recycles the logo, panel, spare,
     * overlay, card and frame bitmaps. currentBitmap is only nulled, not recycled, because it
     * points at the logo or panel that is recycled below.
     */
    @Override
    public void toggle() {
        super.toggle();
        mode = -1;
        currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;

        recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;

        recycleBitmap(spareBitmap);
        spareBitmap = null;

        recycleBitmap(overlayBitmap);
        overlayBitmap = null;

        recycleBitmap(cardBitmap);
        cardBitmap = null;

        // frames may never have been set, so it is checked before the loop.
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                recycleBitmap(frames[i]);
            }
            frames = null;
        }

    }

    // 将 cardBitmap 中对应牌格的像素清为透明
    public void clearCardPixels(int x, int y) {
        // Erases one grid cell by writing transparent pixels into cardBitmap. The x offset counts
        // from the image's right edge, so column 0 is the rightmost strip. With a 200-pixel-wide
        // image, 50-pixel steps, x 50 and y 250, columns 149 down to 100 and rows 250 to 299 are
        // cleared. An offset of four steps puts every column below zero, so each is skipped and
        // nothing is erased.
        try {
            int tx = cardBitmap.getWidth();
            // 从距cardBitmap右边缘x处开始 逐列向左 每列从上到下遍历
            for (int c = tx - x - 1; c >= (tx - x - stepX);c--) {
                // 每次 向左横移动一个像素 清理颜色为  0 透明色
                // stepY 每张牌在背景纵向高度的值  y 当前要擦除的卡牌的纵坐标
                for (int r = y; r < y + stepY; r++) {
                    // Skips coordinates outside the bitmap.
                    if (r >= 0 && c < cardBitmap.getHeight() && c >= 0 && c < cardBitmap.getWidth()) {
                        cardBitmap.setPixel(c, r, Color.TRANSPARENT);
                    }
                }
            }
            this.refresh();
        } catch (Exception e) {
            // On a failure, such as a row beyond the image, logs the card image's height, a
            // fourteenth of its height and a quarter of its width instead of rethrowing.
            Log.e("\u8d85\u51fa\u8fb9\u754c", cardBitmap.getHeight() + "\uff0c" + cardBitmap.getHeight() / 14 + "\uff0c" + cardBitmap.getWidth() / 4);
        }

    }

    /**
     * Switches layouts on an orientation change. Portrait shows only the logo at the bottom-left
     * with mode 0. Landscape shows the full panel at the top-right with mode 1. Any other
     * orientation leaves the fields unchanged and just reapplies the current layout. Nothing
     * happens after toggle, because currentBitmap is then null.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                // 竖屏 只显示 logo
                mode = 0;
                currentBitmap = logoBitmap;
                xOffset = 0;
                verticalGravity = Gravity.BOTTOM;
                horizontalGravity = Gravity.LEFT;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                mode = 1;
                currentBitmap = backgroundBitmap;
                xOffset = 0;
                verticalGravity = Gravity.TOP;
                horizontalGravity = Gravity.RIGHT;
                break;
            }
        }
        // Sizes the window to the chosen bitmap, then updateViewLayout applies layoutParams to the
        // already attached view.
        this.setLayout(xOffset, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        windowManager.updateViewLayout(this, layoutParams);
    }


    /**
     * Always draws the current background image; the grid is drawn on top only in mode 1, so the
     * portrait logo and the released state show no grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制
        drawBackground(canvas);
        if (mode == 1) {
            // 横屏时绘制记牌表
            drawCard(canvas);
        }

    }

    /**
     * Acts only on finger-up events; other actions and the released state go to the superclass.
     * The panel height is split into a top zone below 40% and a bottom zone above 60%, with a dead
     * band between them; for a 594-pixel panel that means y under 237 and y over 356. Handled taps
     * end by reapplying the layout and redrawing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentBitmap == null) return super.onTouchEvent(event);
        // 两个触发区域: 上部切换横屏, 下部切换左右位置
        int height = backgroundBitmap.getHeight();
        int lowerZoneY = (int) (height * 0.6);
        int upperZoneY = (int) (height * 0.4);
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        Log.e(tag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
        switch (mode) {

            // In portrait only the logo is shown, so a tap anywhere on it counts toward the double
            // tap that closes the tracker.
            case 0: {
                closeView();
                return true;
            }
            case 1: {
                if (event.getY() < upperZoneY) { // 上部区域 切换横屏
                    // The service is chosen by comparing serviceName with each supported class's
                    // simple name and casting service to that class. Depending on the class, it
                    // gets either resumeModules or showLandscape. An unmatched name calls nothing.
                    Log.e(tag, "\u73a9\u5bb6\u70b9\u51fb\u4e86\u5207\u6362\u5230\u6a2a\u5c4f" + upperZoneY + "," + height + "\uff0c" + serviceName);
                    // 调用 service
                    if (serviceName.equals("Child_JjDdzService")) {
                        ((Child_JjDdzService) service).resumeModules();
                    } else if (serviceName.equals("ChildHlDdzService")) {
                        ((ChildHlDdzService) service).resumeModules();
                    } else if (serviceName.equals("ChildWxhlDdzService")) {
                        ((ChildWxhlDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_TyDdzService")) {
                        ((Child_TyDdzService) service).showLandscape();
                    } else if (serviceName.equals("child_QqHlddzService")) {
                        ((child_QqHlddzService) service).showLandscape();
                    } else if (serviceName.equals("Child_XlDdzService")) {
                        ((Child_XlDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_TtDdzService")) {
                        ((Child_TtDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_WlDdzService")) {
                        ((Child_WlDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_WxTtDdzService")) {
                        ((Child_WxTtDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_TcyDdzService")) {
                        ((Child_TcyDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_GgDdzService")) {
                        ((Child_GgDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_WxJjDdzService")) {
                        ((Child_WxJjDdzService) service).showLandscape();
                    } else if (serviceName.equals("BaseDdzJdService")) {
                        ((BaseDdzJdService) service).resumeModules();
                    } else if (serviceName.equals("Child_DtmjDdzService")) {
                        ((Child_DtmjDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_XymjDdzService")) {
                        ((Child_XymjDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_WbhldDdzService")) {
                        ((Child_WbhldDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_JxqpDdzService")) {
                        ((Child_JxqpDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
                        ((Child_WxBfDdzHyDdzsanrService) service).showLandscape();
                    } else if (serviceName.equals("Child_XdqpDdzService")) {
                        ((Child_XdqpDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_JjgameDdzService")) {
                        ((Child_JjgameDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_HlmjDdzService")) {
                        ((Child_HlmjDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_WlDdzErService")) {
                        ((Child_WlDdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_BflyqpDdzService")) {
                        ((Child_BflyqpDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_BflyqpDdzErService")) {
                        ((Child_BflyqpDdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_bflnyxDdzService")) {
                        ((Child_bflnyxDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_bflnyxDdzErService")) {
                        ((Child_bflnyxDdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_BfDdzService")) {
                        ((Child_BfDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xlsxmj_DdzService")) {
                        ((Child_Xlsxmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_HggameDdzService")) {
                        ((Child_HggameDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Qmnmgmj_DdzService")) {
                        ((Child_Qmnmgmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Zhongzhi_DdzService")) {
                        ((Child_Zhongzhi_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Zhongzhi_DdzErService")) {
                        ((Child_Zhongzhi_DdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_HggameDdzErService")) {
                        ((Child_HggameDdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_TyDdzWx_DdzService")) {
                        ((Child_TyDdzWx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Kele_DdzService")) {
                        ((Child_Kele_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_GgDdzWx_DdzService")) {
                        ((Child_GgDdzWx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Laijj_DdzService")) {
                        ((Child_Laijj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_JjWx_DdzService")) {
                        ((Child_JjWx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_DtmjErDdzService")) {
                        ((Child_DtmjErDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_JxqpErDdzService")) {
                        ((Child_JxqpErDdzService) service).showLandscape();
                    } else if (serviceName.equals("Child_lddlmj_DdzService")) {
                        ((Child_lddlmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Qlmj_DdzService")) {
                        ((Child_Qlmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xymj_DdzErService")) {
                        ((Child_Xymj_DdzErService) service).resumeModules();
                    } else if (serviceName.equals("Child_Bfgdywx_DdzService")) {
                        ((Child_Bfgdywx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xmscmj_DdzService")) {
                        ((Child_Xmscmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xdqp_DdzjinService")) {
                        ((Child_Xdqp_DdzjinService) service).resumeModules();
                    } else if (serviceName.equals("Child_Sjzmj_DdzService")) {
                        ((Child_Sjzmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_TtDdz2Service")) {
                        ((Child_TtDdz2Service) service).resumeModules();
                    } else if (serviceName.equals("Child_Cyddz_DdzService")) {
                        ((Child_Cyddz_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Rrytmj_Service")) {
                        ((Child_Rrytmj_Service) service).resumeModules();
                    } else if (serviceName.equals("Child_CyddzWx_DdzService")) {
                        ((Child_CyddzWx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Wx_HlqmDdzService")) {
                        ((Child_Wx_HlqmDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_LzDdzqService")) {
                        ((Child_LzDdzqService) service).resumeModules();
                    } else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service")) {
                        ((Child_Qmnmgmj_Ddz2Service) service).resumeModules();
                    } else if (serviceName.equals("Child_Wyiqp_DdzService")) {
                        ((Child_Wyiqp_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Dymj_DdzService")) {
                        ((Child_Dymj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Jsmj_DdzService")) {
                        ((Child_Jsmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Bbzj_DdzService")) {
                        ((Child_Bbzj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xymj_DdzEr2Service")) {
                        ((Child_Xymj_DdzEr2Service) service).resumeModules();
                    } else if (serviceName.equals("Child_Dq_CyDdzService")) {
                        ((Child_Dq_CyDdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Sxlldq_DdzService")) {
                        ((Child_Sxlldq_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService")) {
                        ((Child_Zhongzhi_YgWx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_BflyqpDdzEdyService")) {
                        ((Child_BflyqpDdzEdyService) service).resumeModules();
                    } else if (serviceName.equals("Child_Ywpq_DdzService")) {
                        ((Child_Ywpq_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Jj_DdzService")) {
                        ((Child_Jj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Qhqphn_DdzService")) {
                        ((Child_Qhqphn_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_hlmjyq_DdzService")) {
                        ((Child_hlmjyq_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Dtpq_DdzService")) {
                        ((Child_Dtpq_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_hnsfmj_DdzService")) {
                        ((Child_hnsfmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Jzyl_DdzService")) {
                        ((Child_Jzyl_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Jsmj_Wx_DdzService")) {
                        ((Child_Jsmj_Wx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Kdd_DdzService")) {
                        ((Child_Kdd_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Hhddz_DdzService")) {
                        ((Child_Hhddz_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Hljjxyx_DdzService")) {
                        ((Child_Hljjxyx_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Y17mj_DdzService")) {
                        ((Child_Y17mj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_WxBfDdz_DdzService")) {
                        ((Child_WxBfDdz_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_DatouDdz_DdzService")) {
                        ((Child_DatouDdz_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_clhbmj_DdzService")) {
                        ((Child_clhbmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Ddz92_DdzService")) {
                        ((Child_Ddz92_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_PanPan_DdzService")) {
                        ((Child_PanPan_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Wl_DdzService")) {
                        ((Child_Wl_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Jj_LzDdzQuanService")) {
                        ((Child_Jj_LzDdzQuanService) service).resumeModules();
                    } else if (serviceName.equals("Child_WxBfDdz_Ddz2Service")) {
                        ((Child_WxBfDdz_Ddz2Service) service).resumeModules();
                    } else if (serviceName.equals("Child_FeiyDdz_DdzService")) {
                        ((Child_FeiyDdz_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Gmmj_DdzService")) {
                        ((Child_Gmmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Rmqpttmj_DdzService")) {
                        ((Child_Rmqpttmj_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Qmnmgmj_Ddz3Service")) {
                        ((Child_Qmnmgmj_Ddz3Service) service).resumeModules();
                    } else if (serviceName.equals("Child_Qyyl_DdzService")) {
                        ((Child_Qyyl_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Xkele_DdzService")) {
                        ((Child_Xkele_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_HggameDdzA1Service")) {
                        ((Child_HggameDdzA1Service) service).resumeModules();
                    } else if (serviceName.equals("Child_Zxmjq_DdzService")) {
                        ((Child_Zxmjq_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_HggameDdzErA1Service")) {
                        ((Child_HggameDdzErA1Service) service).resumeModules();
                    } else if (serviceName.equals("C_Xianyi_DdzService")) {
                        ((C_Xianyi_DdzService) service).resumeModules();
                    } else if (serviceName.equals("Child_Wl_Ddz2Service")) {
                        ((Child_Wl_Ddz2Service) service).resumeModules();
                    }
                }

                // Flips xOffset between 0 and screenWidth on each bottom-zone
                // tap. The side is LEFT when at screenWidth and RIGHT otherwise.
                if (event.getY() > lowerZoneY) {  // 下部区域 切换左右位置
                    // This local shadows the field of the same name and is copied into it below,
                    // which is the value the setLayout call after the switch reads.
                    int horizontalGravity;
                    if (xOffset == 0) {
                        xOffset = screenWidth;
                        horizontalGravity = Gravity.LEFT;
                    } else {
                        xOffset = 0;
                        horizontalGravity = Gravity.RIGHT;
                    }
                    this.horizontalGravity = horizontalGravity;
                    Log.e("\u539f\u59cb\u503c",xOffset+"");
                }
                break;
            }
            // Switches back to the panel image and mode 1, so the grid is drawn again after the
            // layout is reapplied.
            case 2: {
                currentBitmap = backgroundBitmap;
                mode = 1;
                break;
            }
            // Modes other than 0, 1 and 2 are left to the superclass without changing the layout.
            default: {
                return super.onTouchEvent(event);
            }
        }
        Log.e("\u5de6\u53f3\u5207\u6362",":::"+xOffset);
        // Passes an x of 0 rather than xOffset, so which side the panel sits on is decided by
        // horizontalGravity alone.
        this.setLayout(0, verticalGravity, horizontalGravity, currentBitmap.getWidth(), currentBitmap.getHeight());
        // Applies and redraws even for a top-zone tap, where only the service was called and the
        // layout fields are unchanged.
        windowManager.updateViewLayout(this, layoutParams);
        this.refresh();
        return true;
    }

}
