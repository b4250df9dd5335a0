/*
 * Draws a floating card-tracking overlay: in landscape, a scaled background with a table bitmap of
 * 8 columns by 14 rows on top; in portrait, only a small logo. Recorded cards flow from
 * recordCardString through parseCardValue and recordCard to eraseCell and clearCell, which makes
 * one table cell transparent and calls refresh, so the table keeps showing what has not been
 * recorded yet. The static cardCounts array is shared by every instance, and each used row holds
 * how many cards of that row were recorded minus one, which picks the column erased next. A tap on
 * the landscape table either calls a method on the host service, chosen by its stored simple class
 * name, or flips the overlay between right and left, while two quick taps on the portrait logo
 * close everything. toggle recycles the bitmaps and nulls currentBitmap, after which drawing,
 * touch handling and orientation changes stop using them.
 */
package com.ixtazo.mn.yhp.c.l.cardgamehorizontal;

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
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfgd.Child_Wx_BfGdService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_Cydg1Service;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_CydgService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.dydg.Child_Dydg_dgsrService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjsk.Child_Zjsk_SkhService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_Bbmj_SkService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_SkService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzsrService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGd_GdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdfbService;
import com.ixtazo.mn.yhp.service.actself.clddz.Child_Clddz_DdzSirService;
import com.ixtazo.mn.yhp.service.actself.hlsj.Child_Hlsj_SjService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SjService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.service.actself.jlkj.Child_Jlkj_wskService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyErService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhMkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhSkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.actself.qsmj.Child_qsmj_gdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl2_PyErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlGdwxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPyErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPysrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_MdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Md_mfService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SkhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_sjService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_wskService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzSirService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_Dzd27Service;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkService;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkhService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_TaoshangService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_ZhadanService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_LsskService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzmkService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzskService;
import com.ixtazo.mn.yhp.service.acttl.Trxxyl.Child_TrxxylSrDdzService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_CbdgService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_xtqfService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameLbA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkyA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameYbService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirenService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_Hlmj_SkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPyErService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPysrService;
import com.ixtazo.mn.yhp.service.acttl.lhdzd.Child_Lhdzd_DzdService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirenService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcyHkService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcySkService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_PyErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PyErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_WskService;
import com.ixtazo.mn.yhp.service.adz.cnmj.Child_Cnmj_PyErService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CydgErService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_TsdgService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_cbdgService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_xtqfService;
import com.ixtazo.mn.yhp.service.adz.fcgg.Child_Fcgg_WskService;
import com.ixtazo.mn.yhp.service.adz.xinyao.Child_xinyao_CbdgService;

import java.util.ArrayList;

/***
 * 悬浮记牌器：全局悬浮，竖屏和横屏分别显示不同图片
 */
public class CardCounterView extends GravityOverlayView  {
    /**
     * Used as the log tag for the touch coordinates written in onTouchEvent.
     */
    public final String logTag = getClassName();//窗口名称
    /**
     * MODE_FIRST is the portrait logo state, and MODE_SECOND is the landscape state where the
     * table is drawn and tap zones apply. A tap in MODE_THIRD returns the view to MODE_SECOND.
     */
    private final int MODE_FIRST = 0;
    private final int MODE_SECOND = 1;
    private final int MODE_THIRD = 2;
    // 当前模式
    protected int state = -1, flags = 0;
    /**
     * Portrait image, scaled to a target of a quarter of the background height so it stays much
     * smaller than the landscape view.
     */
    protected Bitmap logoBitmap = null;
    /**
     * Landscape image. Its size also sets the table size, the table's drawing offset and the tap
     * split line in onTouchEvent.
     */
    protected Bitmap background = null;
    /**
     * Whatever is on screen now: background or logoBitmap. Its size drives setLayout, and null
     * marks the view as released.
     */
    protected Bitmap currentBitmap = null ;
    protected Bitmap cachedBitmap = null;
    protected Bitmap tmpBitmap = null;
    protected Bitmap spareBitmap = null;
    /**
     * clearCell writes transparent pixels straight into this bitmap, so erased cells stay erased
     * until reset(true) decodes a fresh table.
     */
    protected Bitmap cardBitmap = null;//记牌表图片
    protected Bitmap[] cardBitmaps = null ;

    protected boolean visible = true;
    protected long lastClickTime = 0;
    protected int menuWidth;
    protected String text = "";
    protected String label = "";
    protected int value = 0;
    protected int offsetX = 0;
    protected int gravity = Gravity.TOP;
    /**
     * slotCount sizes the shared cardCounts array; only rows 0 to 13 are used. index and cardIndex
     * are static loop counters, so every instance writes the same variables.
     */
    public static  int slotCount = 108 , index = 0 , cardIndex = 0 ;
    /**
     * Per-row counters starting at -1. recordCard increments before erasing, so the first card of
     * a row erases column 0, the second column 1, and so on.
     */
    public  static int[] cardCounts = new int[slotCount];
    protected int horizontalGravity = Gravity.RIGHT;
    /**
     * Size of one table cell in pixels, kept as doubles so eraseCell multiplies before truncating.
     * Example: a 360 by 630 table gives 45 by 45.
     */
    protected double cellHeight = 0, cellWidth = 0;


    private boolean pending = false;
    /**
     * Simple name of the context that created the view. onTouchEvent compares it with each known
     * service name to choose the cast.
     */
    private String serviceName = "";

    /**
     * loadBitmaps has to run first, because reset touches the table and setLayout reads
     * currentBitmap's size, which would be null without it.
     */
    public CardCounterView(Context context) {
        super(context);
        this.loadBitmaps(context);
        this.reset(false);
        this.setLayout(this.offsetX, this.gravity, horizontalGravity, this.currentBitmap.getWidth(),
                this.currentBitmap.getHeight());
        // Resets all 108 shared counters to -1. Since the array is static, creating a new view
        // also wipes counts kept by an earlier one.
        for (index = 0; index < 108; index++) {
            cardCounts[index] = -1;
        }
    }

    //加载所有的背景图片
    private void loadBitmaps(Context context) {
        // Each image is decoded at resource size and then scaled. The table and logo targets come
        // from the scaled background, so the background must be built first.
        final Resources resources = context.getResources();
        Bitmap tempMenuBitmap = BitmapFactory.decodeResource(resources, R.drawable.vbg_null_four);
        // The target passed to scaleBitmap is 39% of the screen height, truncated to an int.
        this.background = scaleBitmap(tempMenuBitmap, (int) (this.screenHeight * 0.39f), 1);

        // The decoded source is recycled only when scaleBitmap returned a different object. If it
        // handed back the same bitmap, recycling it would destroy the image just kept.
        if (!tempMenuBitmap.equals(this.background)) {
            tempMenuBitmap.recycle();
        }
        // Example: a 700 px tall background gives temp = 175, the logo target.
        menuWidth = this.background.getWidth();
        int temp = this.background.getHeight()/4;
        //切换到竖屏的时候需要展示的图片
        Bitmap logoTemp = BitmapFactory.decodeResource(resources, R.drawable.logo_a);
        this.logoBitmap = scaleBitmap(logoTemp, temp, 1);
        if (!logoTemp.equals(this.logoBitmap)) {
            logoTemp.recycle();
        }

        // The table target is 90% of the background height, so with a 700 px background the target
        // is 630.
        float logoHeight = (float) (this.background.getHeight()*0.9);
        Bitmap cardTemp = BitmapFactory.decodeResource(resources, R.drawable.vcard_four);
        this.cardBitmap = scaleBitmap(cardTemp, (int)logoHeight, 1);
        // 8 columns and 14 rows. Dividing by 8.0 and 14.0 keeps the fraction, so a 365 px wide
        // table gives cellWidth 45.625 and not 45.
        this.cellWidth = this.cardBitmap.getWidth()/8.0;
        this.cellHeight = this.cardBitmap.getHeight()/14.0;
        if (!cardTemp.equals(this.cardBitmap)) {
            cardTemp.recycle();
        }

        //首屏展示
        this.currentBitmap = this.background;
        this.state = MODE_SECOND;
        //获取当前的页面service
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    private void recycleBitmap(Bitmap bitmap) {
        // Skips null and already-recycled bitmaps, so toggle can pass every field without checking
        // which ones were ever set.
        if (null == bitmap) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    //绘制背景图片
    private void drawBackground(Canvas canvas) {
        // Nothing is drawn once toggle has nulled currentBitmap.
        if (null == this.currentBitmap) {
            return;
        }
        Paint paint = new Paint();
        // Drawn at the view's top-left. The layout was sized to this bitmap, so it fills the
        // window.
        canvas.drawBitmap(this.currentBitmap, 0, 0, paint);
    }

    //绘制背景表图片
    private void drawCardOverlay(Canvas canvas) {

       // There is no null check. The table is drawn only from onDraw in MODE_SECOND, and toggle
       // sets state to -1 before recycling this bitmap.
       Bitmap bitmap =this.cardBitmap;
        Paint paint = new Paint();
        // The offsets use integer division. Example: a 420 by 700 background places the table 14
        // px from the left and 58 px from the top.
        canvas.drawBitmap(bitmap, background.getWidth()/30, background.getHeight()/12, paint);

    }

    //关闭悬浮窗
    public void closeView() {
        // Closing needs two taps within 2000 ms. lastClickTime starts at 0, so the first tap
        // always shows the toast and starts the window.
        long nowClickTime = System.currentTimeMillis();
        if (nowClickTime - this.lastClickTime > 2000) {
            Toast toast = Toast.makeText(service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT);
            toast.show();
            this.lastClickTime = nowClickTime;
        } else {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the service
            // context rather than from an activity. The service stops itself right after.
            Intent service_intent = new Intent();
            service_intent.setClass(service.getApplicationContext(), HomeActivity.class);
            service_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(service_intent);
            service.stopSelf();
        }
    }

    //记牌前先对拿到的牌值进行转化，用于运算找到对应在图片中的位置坐标
    public void recordCard(int cardValue){

        // Any exception while locating or erasing a cell is caught and reported with a toast, so a
        // bad value does not end the caller's loop.
        try {
            // Values 54 and 53 go straight to row 0, columns 0 and 1, without touching any
            // counter.
            if (cardValue == 54) {
                eraseCell(0, 0);
            } else if (cardValue == 53) {
                eraseCell(0, 1);
            } else if (cardValue == 14 || cardValue == 0) {
                cardIndex = 0;
                cardCounts[cardIndex]++;
                eraseCell(cardIndex, cardCounts[cardIndex]);
            }else {
                //先把A和K这样的特殊牌过滤出来，再对2-9这样的普通牌进行取模运算
                for (cardIndex = 0; cardIndex < 14; cardIndex++) {
                    if (cardValue % 13 == cardIndex) {
                        if (cardIndex==0){
                            cardIndex=13;
                        }
                        cardCounts[cardIndex]++;
                        break;
                    }
                }
             // A negative value matches no remainder, so the loop ends with cardIndex 14 and an
             // unchanged count. eraseCell then takes its out-of-range branch and clears the cell
             // at (0, 0).
             eraseCell(cardIndex, cardCounts[cardIndex]);
            }
        }catch (Exception e){
            Toast.makeText(getContext(), "牌值擦除异常", Toast.LENGTH_SHORT).show();
        }
    }


    //char类型的数据先对牌值进行转化，然后在recordCard中取模运算定位
    private int parseCardValue(char input) {
        // Turns one character into a value in recordCard's numbering. The result still goes
        // through recordCard's % 13 step, so '3' maps to 13 and lands in row 13, and 'E' maps to 0
        // and goes to row 0.
        int cardValue = 0;
        switch (input) {
            case 'A':
                cardValue = 6;
                break;
            case 'B':
                cardValue = 5;
                break;
            case 'C':
                cardValue = 4;
                break;
            case 'D':
                cardValue = 3;
                break;
            case 'E':
                cardValue = 0;
                break;
            case '1':
                cardValue = 2;
                break;
            case '2':
                cardValue = 1;
                break;
            case '3':
                cardValue = 13;
                break;
            case '4':
                cardValue = 12;
                break;
            case '5':
                cardValue = 11;
                break;
            case '6':
                cardValue = 10;
                break;
            case '7':
                cardValue = 9;
                break;
            case '8':
                cardValue = 8;
                break;
            case '9':
                cardValue = 7;
                break;
            default:
                // Characters not listed go through Integer.parseInt, so '0' yields 0. Any
                // non-digit throws, is caught, and keeps the default 0, which recordCard then
                // counts in row 0.
                try {
                    cardValue = Integer.parseInt(input + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return cardValue;
    }


    //char数组存在的主要目的就是把输入进来的String数据转化为数组方便遍历
    public void recordCardString(String input){

        // Every character is parsed before any is recorded, then recorded in string order. An
        // empty string records nothing, and a null input throws before anything changes.
        char[] ca = input.toCharArray();
        ArrayList<Integer> arrayList=new ArrayList<>();

        for (int i=0;i<ca.length;i++){
            arrayList.add(parseCardValue(ca[i]));
        }

        for (Integer num : arrayList){
            recordCard(num);
        }

    }

    //初始化状态回归
    public void reset(boolean resetImg) {
        // With resetImg true, this reloads and rescales the table and clears all counters, so
        // every cell shows again. It reads background, so it can only run before toggle. cellWidth
        // and cellHeight are not recomputed, because the same scaling gives the same size.
        if (resetImg) {
            Bitmap newLogoTemp = BitmapFactory.decodeResource(this.getResources(), R.drawable.vcard_four);
            float logoHeight = (float) (this.background.getHeight()*0.9);
            this.cardBitmap = scaleBitmap(newLogoTemp, (int) logoHeight, 1);

            // cardIndex is also reset here, in the loop's initializer, along with the counters.
            for (index = 0, cardIndex = 0; index < 108; index++) {
                cardCounts[index] = -1;
            }
        }
        // refresh runs in both cases. The constructor calls reset(false) only to get this refresh.
        this.refresh();
    }

    //释放所有位图资源
    @Override
    public void toggle() {
        // The parent's toggle runs first. After that, state -1 and a null currentBitmap make
        // onDraw, onTouchEvent and onConfigurationChanged skip their own work before any bitmap is
        // recycled.
        super.toggle();
        this.state = -1;
        this.currentBitmap = null;
        //循环回收缓存区中的图片
        recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;

        recycleBitmap(this.background);
        this.background = null;

        recycleBitmap(this.cachedBitmap);
        this.cachedBitmap = null;

        recycleBitmap(this.tmpBitmap);
        this.tmpBitmap = null;

        recycleBitmap(this.cardBitmap);
        this.cardBitmap = null;

        // Each element of the array is recycled, and then the array reference itself is dropped.
        if (null != this.cardBitmaps) {
            for (int i = 0; i < this.cardBitmaps.length; i++) {
                recycleBitmap(this.cardBitmaps[i]);
            }
            this.cardBitmaps = null;
        }
    }


    //擦除指定位置的颜色
    public void clearCell(int x,int y){

        // x is a pixel offset from the right edge and y a pixel offset from the top, both for the
        // cell's starting corner. Cell column 0 is therefore the rightmost column of the table.
        try {
            // Starts x pixels in from the right edge and walks left over cellWidth pixels, so only
            // the requested cell is cleared. With a 400 px wide table, cellWidth 50 and x 50,
            // columns 349 down to 300 are cleared.
            for (int i = cardBitmap.getWidth()-x-1; i >= cardBitmap.getWidth()-x-cellWidth; i--) {
                // Rows run from y up to but not including y + cellHeight. Fractional heights are
                // compared as doubles, so a cellHeight of 45.5 clears 46 rows.
                for (int j = y; j < y + cellHeight; j++) {
                    // Pixels with a negative row or column are skipped. A row past the bottom edge
                    // makes setPixel throw, which ends the loop in the catch below, leaves pixels
                    // cleared so far transparent, and skips refresh.
                    if (j >=0 && i < cardBitmap.getHeight()&&i>=0&&i<cardBitmap.getWidth()) {
                        cardBitmap.setPixel(i, j, Color.TRANSPARENT);
                    }
                }
            }
            // Called once after the whole cell is cleared, not once per pixel.
            refresh();
        }catch (Exception e){
            // Logs the table height and the integer cell height and width, to compare with the
            // coordinates that failed.
            Log.e("超出边界",cardBitmap.getHeight()+"，"+cardBitmap.getHeight()/14+"，"+cardBitmap.getWidth()/8);
        }
    }

    //目前传入的x和y坐标都是左上角点的坐标
    public void eraseCell(int x,int y){
        // x is the table row and y the column. They become a pixel offset from the top (newY) and
        // from the right edge (newX). Example: row 5, column 2 with 50 by 50 cells gives
        // clearCell(100, 250).
        double newY=cellHeight*x;
        double newX=cellWidth*y;

        if (x >=0 && x < 14 ) {
            newY=cellHeight*x;
            newX=cellWidth*y;
            // The casts truncate after multiplying. Example: column 2 with cellWidth 45.7 gives
            // 91.
            clearCell((int) newX, (int) newY);

        }else {
            // A row outside 0 to 13 falls back to clearing the cell at the top-right corner.
            clearCell(0, 0);
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);//调用父类方法
        // Once toggle has run, orientation changes are ignored, so released bitmaps are never put
        // back on screen.
        if (currentBitmap == null) return;
        // Landscape shows the full background with the table at the top. Portrait shows only the
        // small logo at the bottom left. Any other orientation keeps the previous
        // state but still reapplies the layout.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE://切换到横屏
                this.state = MODE_SECOND;//切换到第二个状态
                this.currentBitmap = this.background;
                this.gravity = Gravity.TOP;
                this.horizontalGravity = Gravity.RIGHT;
                this.offsetX = 0;
                break;
            case Configuration.ORIENTATION_PORTRAIT://切换到竖屏
                this.state = MODE_FIRST;//切换到第一个状态
                this.currentBitmap = this.logoBitmap;
                this.gravity = Gravity.BOTTOM;
                this.horizontalGravity = Gravity.LEFT;
                this.offsetX = 0;
                break;
        }

        // setLayout resizes the window to the bitmap chosen above. updateViewLayout is needed for
        // the window manager to apply the new parameters to the view that is already attached.
        this.setLayout(this.offsetX, this.gravity, horizontalGravity, this.currentBitmap.getWidth(),
                this.currentBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn before the table, so the table sits on top. In portrait only the
        // logo is drawn.
        this.drawBackground(canvas);

        if (this.state == MODE_SECOND) {//横屏状态下绘制记牌表
            this.drawCardOverlay(canvas);
        }
    }

    //调用触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After toggle, touches get the parent's default handling.
        if (null == this.currentBitmap) {
            return super.onTouchEvent(event);
        }
        // The split line is 60% of the background height. Example: a 700 px background gives 420,
        // so taps above y 420 reach the service and taps below it flip sides.
        int height = this.background.getHeight();
        int y = (int) (height*0.6);
        switch (event.getAction()) {
            // ACTION_DOWN breaks out of the switch and falls through to the parent's handling at
            // the end of the method. Only ACTION_UP triggers this view's own actions.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                Log.e(logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX()
                        + ",RawY:" + event.getRawY()+",MenuButtonWidth="+y);
                switch (this.state) {
                    // Returns at once, so a tap on the portrait logo never reaches the layout
                    // update below.
                    case MODE_FIRST://点击关闭画面，退出程序
                        this.closeView();
                        return true;
                    case MODE_SECOND://屏幕切换
                        //画面点击区域，触发逻辑
                        if (event.getY() < y) {
                            Log.e(logTag, "玩家点击了切换到横屏" + y + "," + height + "，"+this.serviceName);
                            // Each service class declares its own show member, so the cast
                            // has to match the stored name exactly. A service name with no branch
                            // here makes this tap do nothing. A new service needs its own branch.
                            if(this.serviceName.equals("Child_SkService")){
                                ((Child_SkService)this.service).resumeComponents();
                            }else if(this.serviceName.equals("Child_SrDdzService")){
                                ((Child_SrDdzService)this.service).resumeAll();
                            }else if (this.serviceName.equals("Child_NbMkService")){
                                ((Child_NbMkService)this.service).resumeComponents();
                            }else if (this.serviceName.equals("Child_FhMkService")){
                                ((Child_FhMkService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_WxDdzYlService")){
                                ((Child_WxDdzYlService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                                ((Child_WxBfDdzHyDdzsirService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_NbmjgNbMkService")){
                                ((Child_NbmjgNbMkService)this.service).showOverlay();
                            }else if (this.serviceName.equals("Child_LymjFhSkfkbMkService")){
                                ((Child_LymjFhSkfkbMkService)this.service).startEngine();
                            }else if (this.serviceName.equals("Child_WzcySkService")) {
                                ((Child_WzcySkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_TrxxylSrDdzService")){
                                ((Child_TrxxylSrDdzService)this.service).resumeAll();
                            }else if(this.serviceName.equals("Child_HggameSkService")){
                                ((Child_HggameSkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameMkService")){
                                ((Child_HggameMkService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                                ((Child_WxBfDdzHyDdzsirService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_JxqpPysrService")){
                                ((Child_JxqpPysrService)this.service).resumeViews();
                            }else if(this.serviceName.equals("Child_WzcyHkService")){
                                ((Child_WzcyHkService)this.service).resumeViews();
                            }else if (this.serviceName.equals("Child_JxqpPyErService")) {
                                ((Child_JxqpPyErService)this.service).resumeComponents();
                            }else if(this.serviceName.equals("Child_WxBfDdzHyDdzsirenService")){
                                ((Child_WxBfDdzHyDdzsirenService)this.service).resumeAll();
                            }else if (this.serviceName.equals("Child_HlmjDdzSirService")) {
                                ((Child_HlmjDdzSirService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_WlPysrService")){
                                ((Child_WlPysrService)this.service).resumeComponents();
                            }else if (this.serviceName.equals("Child_WlPyErService")) {
                                ((Child_WlPyErService)this.service).resumeComponents();
                            }else if (this.serviceName.equals("Child_BfGdService")) {
                                ((Child_BfGdService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_BfDdzsrService")) {
                                ((Child_BfDdzsrService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Zjyx_WzskService")) {
                                ((Child_Zjyx_WzskService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_HlmjDdzSirenService")) {
                                ((Child_HlmjDdzSirenService)this.service).resumeAll();
                            }else if (this.serviceName.equals("Child_Zhongzhi_TaoshangService")) {
                                ((Child_Zhongzhi_TaoshangService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Wx_BfGdService")) {
                                ((Child_Wx_BfGdService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Zhongzhi_ZhadanService")) {
                                ((Child_Zhongzhi_ZhadanService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_WlGdwxService")) {
                                ((Child_WlGdwxService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Zjyx_WzmkService")) {
                                ((Child_Zjyx_WzmkService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Wl_wskService")) {
                                ((Child_Wl_wskService)this.service).resumeViews();
                            }else if (this.serviceName.equals("Child_Wl_sjService")) {
                                ((Child_Wl_sjService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_SjService")) {
                                ((Child_SjService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Wl_MdService")) {
                               ((Child_Wl_MdService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Wl_Md_mfService")) {
                                ((Child_Wl_Md_mfService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Wl_SkhService")) {
                                ((Child_Wl_SkhService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Zjsk_SkhService")) {
                                ((Child_Zjsk_SkhService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_yhl_SkService")) {
                                ((Child_yhl_SkService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_yhl_SkhService")) {
                                ((Child_yhl_SkhService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Dq_cbdgService")) {
                               ((Child_Dq_cbdgService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Clddz_DdzSirService")) {
                                ((Child_Clddz_DdzSirService)this.service).resumeModules();
                            }else if (this.serviceName.equals("Child_Fcgg_WskService")) {
                                ((Child_Fcgg_WskService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Kele_PyErService")){
                                ((Child_Kele_PyErService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Xymj_PyErService")){
                                ((Child_Xymj_PyErService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Zjyx_LsskService")){
                                ((Child_Zjyx_LsskService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_qsmj_gdService")){
                                ((Child_qsmj_gdService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_xinyao_CbdgService")){
                                ((Child_xinyao_CbdgService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Cnmj_PyErService")){
                                ((Child_Cnmj_PyErService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameYbService")){
                                ((Child_HggameYbService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_BfGdfbService")){
                                ((Child_BfGdfbService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Xymj_WskService")){
                                ((Child_Xymj_WskService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Bbmj_SkService")){
                                ((Child_Bbmj_SkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Hlmj_SkService")){
                                ((Child_Hlmj_SkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Lhdzd_DzdService")){
                                ((Child_Lhdzd_DzdService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Dydg_dgsrService")){
                                ((Child_Dydg_dgsrService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Dq_TsdgService")){
                                ((Child_Dq_TsdgService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Kele_PyService")){
                                ((Child_Kele_PyService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_DouqiWx_CydgService")){
                                ((Child_DouqiWx_CydgService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_DouqiWx_Cydg1Service")){
                                ((Child_DouqiWx_Cydg1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Dq_CydgErService")){
                                ((Child_Dq_CydgErService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Bbzj_SkService")){
                               ((Child_Bbzj_SkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_FhSkService")){
                               ((Child_FhSkService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Dq_xtqfService")){
                               ((Child_Dq_xtqfService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Jlkj_wskService")){
                                ((Child_Jlkj_wskService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Wyiqp_DdzwrService")){
                                ((Child_Wyiqp_DdzwrService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Xkele_PyErService")){
                                ((Child_Xkele_PyErService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_BfGd_GdService")){
                                ((Child_BfGd_GdService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameSkA1Service")){
                                ((Child_HggameSkA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameMkA1Service")){
                                ((Child_HggameMkA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameLbA1Service")){
                                ((Child_HggameLbA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameSkyA1Service")){
                                ((Child_HggameSkyA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameQbSkA1Service")){
                                ((Child_HggameQbSkA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_HggameQbMkA1Service")){
                                ((Child_HggameQbMkA1Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Hlsj_SjService")){
                                ((Child_Hlsj_SjService)this.service).resumeModules();
                            }else if(this.serviceName.equals("C_Xianyi_DdzSirService")){
                                ((C_Xianyi_DdzSirService)this.service).resumeModules();
                            }else if(this.serviceName.equals("C_Xianyi_Dzd27Service")){
                                ((C_Xianyi_Dzd27Service)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Wl2_PyErService")){
                                ((Child_Wl2_PyErService)this.service).resumeComponents();
                            }else if(this.serviceName.equals("Child_Dq_Jzxlmj_xtqfService")){
                                ((Child_Dq_Jzxlmj_xtqfService)this.service).resumeModules();
                            }else if(this.serviceName.equals("Child_Dq_Jzxlmj_CbdgService")){
                           ((Child_Dq_Jzxlmj_CbdgService)this.service).resumeModules();
                        }

                        }
                        // A tap exactly on the split line matches neither zone and only relayouts.
                        if (event.getY() > y) {
                            // Alternates the horizontal offset between 0 and screenWidth, with the
                            // horizontalGravity switching between RIGHT and LEFT.
                            if (this.offsetX == 0) {
                                this.offsetX = this.screenWidth;
                                this.horizontalGravity = Gravity.LEFT;
                            } else {
                                this.offsetX = 0;
                                this.horizontalGravity = Gravity.RIGHT;
                            }
                            Log.e("原始值",this.offsetX+"");
                        }
                        break;
                    // Shows the background again. setLayout below resizes the window to it.
                    case MODE_THIRD://退回到第二屏面
                        this.state = MODE_SECOND;
                        this.currentBitmap = this.background;
                        break;
                    // Any other state, such as -1, falls back to the parent's handling.
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换",":::"+this.offsetX);
                // Recomputes the window size from currentBitmap, pushes it to the window manager,
                // and redraws. Returning true consumes the tap.
                this.setLayout(0, this.gravity, this.horizontalGravity, this.currentBitmap.getWidth(),
                        this.currentBitmap.getHeight());
                this.windowManager.updateViewLayout(this, this.layoutParams);
                this.refresh();
                return true;
        }
        // Other actions such as ACTION_MOVE and ACTION_CANCEL, and ACTION_DOWN through its break,
        // are left to the parent.
        return super.onTouchEvent(event);
    }


}
