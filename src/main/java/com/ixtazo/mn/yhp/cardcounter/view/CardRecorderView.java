/*
 * Draws a floating card-tracking overlay: a background image with a grid image of 14 rows by 4
 * columns on top, and one grid cell turns transparent each time a card value is recorded. Values
 * come in through recordCards or recordCard. They are mapped to a row and counted in the static
 * cardCounts array, and that count picks the column, counted from the right edge, whose cell
 * eraseCell clears. initBitmaps must run before anything reads the bitmaps. After toggle recycles
 * them, drawing draws nothing, touches pass to the superclass and configuration changes are
 * ignored. Taps exit after a double tap, call the owning service, or slide the overlay between the
 * two sides of the screen.
 */
package com.ixtazo.mn.yhp.cardcounter.view;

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
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.Child_WxTtDdz_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfpdk.Child_Wx_BfPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegepdk.Child_GegePdkwx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.hzmj.Child_Hzmj_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jlpdk.Child_JiuleWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.kxpdk.Child_KxpdkWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkErWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjpdk.Child_Zjpdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.baxixx.Child_Baxixx_PdkService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_BbmjPdkErService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_Lh_PdkService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkService;
import com.ixtazo.mn.yhp.service.actself.bjd.Child_Bjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdmjq.Child_Bjdmjq_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdwx.Child_Bjdwx_PdkService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkErService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_PdkService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgPdkService;
import com.ixtazo.mn.yhp.service.actself.hjd.Child_Hjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.hngame.Child_HnPdkService;
import com.ixtazo.mn.yhp.service.actself.hnxhpmj.Child_hnxhpmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkService;
import com.ixtazo.mn.yhp.service.actself.lyscmj.Child_Lyscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.mddmj.Child_Mddmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.pphyzp.Child_pphyzp_PdkService;
import com.ixtazo.mn.yhp.service.actself.pppdk.Child_Pppdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_Qq_PdkService;
import com.ixtazo.mn.yhp.service.actself.qspdk.Child_qspdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.syqhdmj.Child_Syqhdmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyPdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlZlmzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkSirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZlmzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZsyService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_PdkService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_ZlmzErService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_ZlmzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkEr1Service;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xxcnmj.Child_Xxcnmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkService;
import com.ixtazo.mn.yhp.service.actself.yylsmj.Child_Yylsmj_LmzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.jx.Child_Zhongzhi_Jx_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_PdkService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_Pdk2Service;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_PdkService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjPdkService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPdkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_Jxqp_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlPdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkService;
import com.ixtazo.mn.yhp.service.adz.hlgc.Child_hlgc_PdkService;
import com.ixtazo.mn.yhp.service.adz.szmj.Child_Szmj_PdkService;
import com.ixtazo.mn.yhp.service.adz.ttkxfjmj.Child_Ttkxfjmj_PdkService;

import java.util.ArrayList;
import java.util.List;

public class CardRecorderView extends GravityOverlayView {

	/**
	 * Tag for this view's log lines, taken from getClassName when the instance is created.
	 */
	public final String logTag = this.getClassName();
	/**
	 * Values stored in orientation. MODE_PORTRAIT is the state in which the base image and the
	 * grid are both drawn; MODE_NONE shows only the logo, and taps in that state lead to exit.
	 */
	private final int MODE_NONE = 0;
	private final int MODE_PORTRAIT = 1;
	/**
	 * onTouchEvent turns this state back into MODE_PORTRAIT on the next tap.
	 */
	private final int MODE_LANDSCAPE = 2;
    /**
     * Set to -1 by toggle. That value matches no mode, so onDraw skips the grid and onTouchEvent
     * falls to its default branch.
     */
    protected int orientation = -1; // 当前显示模式
    protected int phase = 0;
    protected Bitmap logoBitmap = null; // 竖屏时显示的logo图
    protected Bitmap baseBitmap = null; // 横屏时显示的底图
    protected Bitmap displayBitmap = null; // 当前显示的背景图
    protected Bitmap overlayBitmap = null;
    protected Bitmap extraBitmap = null;
    protected Bitmap spareBitmap = null;
    protected Bitmap recordBitmap = null; // 记牌图
    
    protected Bitmap[] bitmapCache = null; // 位图缓存
    
    protected boolean ready = true;
    /**
     * Time in milliseconds of the last tap that only showed the exit toast. Because it starts at
     * 0, the first tap always just shows the toast.
     */
    protected long lastBackPressTime = 0;
    /**
     * Set from the scaled base image width in initBitmaps.
     */
    protected int viewWidth;     // 底图宽度

    protected String playerName = "";
    protected String statusText = "";

    protected int dockOffset = 0;
    /**
     * Passed as the first setLayout argument. A tap in the bottom band flips it between 0 and
     * screenWidth, and a configuration change resets it to 0.
     */
    protected int slideOffset = 0; // 水平位置，0或屏幕宽度
    protected int gravity = Gravity.TOP;
    protected int horizontalGravity = Gravity.RIGHT;

    /**
     * Both sizes are doubles so fractional cell sizes are kept until drawMark casts them. For
     * example, a grid 390 pixels wide gives a cellWidth of 97.5 rather than 97.
     */
    protected double cellHeight = 0; // 每格标记的高度（记牌图分为14行）
    protected double cellWidth = 0; // 每格标记的宽度（记牌图分为4列）
    /**
     * Static initialisers run in text order, so CARD_TOTAL is already 54 when cardCounts below is
     * sized.
     */
    public static int CARD_TOTAL;
    static {
        CARD_TOTAL = 54;
    }
    /**
     * Static, so it is shared by every instance and reset by each constructor. recordCard indexes
     * it by row 0 to 13. A value of -1 means no card in that row yet, so the first increment gives
     * column 0.
     */
    static public int[] cardCounts = new int[CARD_TOTAL];
    /**
     * Static and left holding the row of the last card counted by recordCard; resetWithVariant
     * sets it back to 0.
     */
    public static int currentRank; // 当前扑克所在的行
    /**
     * Used only as the loop counter when cardCounts is reset to -1.
     */
    public static int index = 0;
    
    private boolean locked = false;
    /**
     * 0 selects the vcardpdk grid and 1 the vcardpdkfive grid. The constructor calls initBitmaps
     * before resetWithVariant, so initBitmaps always sees the default 0.
     */
    private int variant; // 记牌图的样式
    
    /**
     * The order matters: initBitmaps creates displayBitmap before setLayout reads its size, and
     * resetWithVariant(false, 0) only records the variant and refreshes.
     */
    public CardRecorderView(Context paramContext)
    {
    	super(paramContext);
		initBitmaps(paramContext);
		resetWithVariant(false,0);
        setLayout(slideOffset, gravity, horizontalGravity, displayBitmap.getWidth(),
                displayBitmap.getHeight());
        // Clears every shared count to -1, so a new instance starts from an untouched grid even if
        // another instance recorded cards.
        index = 0;
        while (index < 54) {
			cardCounts[index] = -1;
			index++;
		}
    }
    
    /**
     * Maps one card character to a value for recordCard. Letters A to E, '1', '2' and '3' to '9'
     * each have a fixed value from 0 to 13; for example 'A' gives 6 and '3' gives 13. The value 13
     * later lands in row 13, because 13 % 13 is 0.
     */
    private int charToRank(char ch) {

		switch (ch) {

		case 'A':
			return  6;
		case 'B':
			return  5;
		case 'C':
			return  4;
		case 'D':
			return  3;
		case 'E':
		{
			return  0;}
		case '2':
			return  1;
		case '1':
			return  2;
		case '9':
			return  7;
		case '8':
			return  8;
		case '7':
			return  9;
		case '6':
			return  10;
		case '5':
			return  11;
		case '4':
			return  12;
		case '3':
			return  13;
		default:
			// Only '0' reaches this branch and parses, giving 0. Any other character throws
			// NumberFormatException, which is printed, and the method falls through to return 0.
			// Such characters therefore count in row 0, just like 'E'.
			try {
				int rank = Integer.parseInt("" + ch);
                return rank;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    // 横屏，竖屏初始化
    private void initBitmaps(Context paramContext) {
        // Loads and scales the base image, the logo and the grid, then derives the cell size from
        // the scaled grid. It leaves the view showing the base image in MODE_PORTRAIT.
        int lineTemp;
        Resources localResources = paramContext.getResources();
        // The base image is scaled with a target of 0.55 of screenHeight. The decoded source is
        // recycled only when scaleBitmap returned a different object, so the bitmap that is kept
        // is never recycled.
        Bitmap bmp = BitmapFactory.decodeResource(localResources,R.drawable.vbg_null);//获取图片
        this.baseBitmap = scaleBitmap(bmp, (int) (0.55F * this.screenHeight), MODE_PORTRAIT);//图片缩放
        if (!bmp.equals(this.baseBitmap))
            bmp.recycle();//判断是否已经缩放
        this.viewWidth = this.baseBitmap.getWidth();
        // LOGO是底图的1/4
        lineTemp = this.baseBitmap.getHeight() / 4;
        //竖屏logo
        bmp = BitmapFactory.decodeResource(localResources,R.drawable.logo_a);//获取图片
        // The logo target is a quarter of the scaled base height; for example a base 600 high
        // gives 150.
        this.logoBitmap =scaleBitmap(bmp, lineTemp, MODE_PORTRAIT);//图片缩放
        if(!bmp.equals(this.logoBitmap))
            bmp.recycle();
        // The grid target is 0.9 of the base height; for example 600 gives 540. resetWithVariant
        // uses the same factor.
        lineTemp = (int) (float) (this.baseBitmap.getHeight() * 0.9);
        // On construction variant is still 0, so this picks vcardpdk.
        if (variant == 0)
        {
            bmp = BitmapFactory.decodeResource(localResources, R.drawable.vcardpdk);
            
        }else if(variant == 1)
        {
            bmp = BitmapFactory.decodeResource(localResources, R.drawable.vcardpdkfive);
            
        }
        // Cell sizes come from the scaled grid, split into 4 columns and 14 rows; for example 360
        // by 700 gives cells of 90 by 50. resetWithVariant does not recompute them.
        this.recordBitmap =scaleBitmap(bmp, lineTemp, MODE_PORTRAIT);//记牌图缩放
        //每个标记的宽度就是1/4
        this.cellWidth =this.recordBitmap.getWidth() / 4d;
        //高度
        this.cellHeight =this.recordBitmap.getHeight() / 14d;
        if(!bmp.equals(this.recordBitmap))
        	bmp.recycle();//判断是否已经缩放
        // The view starts on the base image in MODE_PORTRAIT, so onDraw also draws the grid.
        this.displayBitmap = this.baseBitmap;
        this.orientation = MODE_PORTRAIT;
        // onTouchEvent compares this name against literal service class names to pick the call to
        // make.
        this.serviceName = ServiceStopper2.getContextSimpleName(paramContext);
    }

    
    // 回收位图
    private void recycleBitmap(Bitmap paramBitmap) {
        // Null and already recycled bitmaps are skipped, so toggle can pass fields that were never
        // set or were freed before.
        if (paramBitmap == null)
            return;
        if (paramBitmap.isRecycled())
            return;
        paramBitmap.recycle();
    }

    // 绘制背景图
    private void drawBackground(Canvas paramCanvas) {
        // Draws at the view origin. It draws nothing after toggle or before any image is set.
        if (this.displayBitmap == null)
            return;
        Paint paint = new Paint();
        paramCanvas.drawBitmap(this.displayBitmap, 0.0F, 0.0F, paint);
    }

    // 绘制记牌图
    private void drawOverlay(Canvas paramCanvas) {
        // Draws the grid offset by a twelfth of the base width and height, using integer division.
        // For example a base of 330 by 600 places it at (27, 50). It reads baseBitmap, so it is
        // only reached while the base image exists.
        Bitmap localBitmap = this.recordBitmap;
        
        Paint localPaint = new Paint();
        paramCanvas.drawBitmap(localBitmap,baseBitmap.getWidth()/12, baseBitmap.getHeight()/12, localPaint);
    }

    // 一段时间内连续点击2次退出
    public void exitOnDoubleTap() {
        // The first tap, or any tap more than 2000 ms after the last toast, only shows a toast and
        // stores its time. A second tap within that window opens HomeActivity and stops the owning
        // service.
        long l = System.currentTimeMillis();
        if (l - this.lastBackPressTime > 2000L) {
            Toast.makeText(this.service, "再次点击关闭记牌器！", Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = l;
            return;
        }
        Intent localIntent = new Intent();
        localIntent.setClass(this.service.getApplicationContext(), HomeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.service.startActivity(localIntent);
        // The service is stopped only after the start request is issued, so the home screen is
        // requested while the service context is still running.
        this.service.stopSelf();
    }

    // 传来的是什么牌，就记什么牌
    public void recordCard(int cd)
    {
        // Turns one card value into a row and a column and erases that cell. Errors are logged
        // rather than thrown, so one bad value does not stop the rest of a recordCards batch.
        try {
            // Values 54 and 53 mark fixed cells in row 0, columns 0 and 1, without touching
            // cardCounts. recordCards never passes these values.
            if (cd == 54)
                drawMark(0, 0);
            else if (cd == 53) {
                drawMark(0, 1);
            } else if (cd==14||cd==0){
                currentRank = 0;
                cardCounts[currentRank]++;
                drawMark(currentRank, cardCounts[currentRank]);

            }

            else {
                // Scans for the row equal to cd % 13 and sends remainder 0 to row 13. For example
                // cd 13 or 26 go to row 13, 7 goes to row 7 and 27 goes to row 1.
                currentRank = 0;
                
                while (currentRank < 14) {
					if (cd % 13 == currentRank) {
						if (currentRank == 0) {
							currentRank = 13;
						}
						// Each further card in the same row raises the count and moves one column
						// left. A fifth card gives 4, whose x range lies left of the grid, so
						// eraseCell changes no pixel.
						cardCounts[currentRank]++;
						break;
					} else {
						currentRank++;
					}
				}
                drawMark(currentRank, cardCounts[currentRank]);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            // Exceptions are logged through Logger as well as printed.
            Logger.writeLogRaw("mpdk-擦除-" + ex);
        }

    }

    // 绘制标记，什么点显示第几张
    public void drawMark(int rank, int number) {
    	// Converts a row and column index into pixel offsets by multiplying by the cell size; for
    	// example row 3, column 1 with cells of 90 by 50 gives top 150 and left 90. Truncating
    	// happens only after the multiply, so fractional cell sizes do not drift across rows.
    	double top = rank * cellHeight;
    	double left = number * cellWidth;
        int l, t;
        // A row outside 0 to 13 is sent to offset (0, 0), which eraseCell treats as the top-right
        // cell.
        if (rank >= 0 && rank < 14) {
            t = (int) top;
            l = (int) left;
        } else {
            l = 0;
            t = 0;
        }
        eraseCell(l, t);
    }

     //调用recordCard一次记一张牌，调用drawMark一次，删画一次
    public void recordCards(String cds) {
        // Maps every character first and records afterwards, one erase and refresh per card. For
        // example "A3E" records 6, 13 and 0, which land in rows 6, 13 and 0. An empty string
        // records nothing.
        char[] charArray = cds.toCharArray();
        List<Integer> recordCards = new ArrayList<>();
        for (char c : charArray) {
            recordCards.add(charToRank(c));
        }
        for (Integer recordCard : recordCards) {
            recordCard(recordCard);
        }
    }

    // RECORD:是否需要重新加载记牌图并清空计数
    // PARAM:记牌图的样式
    public void resetWithVariant(boolean RECORD,int PARAM)
    {
        // Stores the grid variant. When RECORD is true it reloads the matching grid image, scales
        // it like initBitmaps, and clears all counts to -1. It refreshes in both cases. Any
        // exception is printed and leaves earlier state in place.
        Bitmap localBitmap = null;
        variant = PARAM;
        Log.e("Tag","跑得快："+ PARAM );
        try
        {
            if(RECORD)
            {
                // Uses 0.9 of the base height as initBitmaps does. cellWidth and cellHeight keep
                // the values from initBitmaps.
                int i = (int) (float) (this.baseBitmap.getHeight() * 0.9);
                if (PARAM == 0)
                {
                    localBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcardpdk);
                    
                }else if(PARAM == 1)
                {
                	localBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vcardpdkfive);
                    
                 Log.e("Tag","跑得快："+ PARAM );
                }
                this.recordBitmap =scaleBitmap(localBitmap, i, MODE_PORTRAIT);
                // Counts go back to -1 so the next card in each row erases column 0 of the freshly
                // loaded grid.
                index = 0;
                currentRank = 0;
                index = 0;
                while (index < 54) {
					cardCounts[index] = -1;
					index++;
				}
            }
            // Runs even when RECORD is false, so switching the variant alone still redraws.
            refresh();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    // 释放位图资源
    @Override
    public void toggle()
    {
        // After the superclass toggle, clears displayBitmap and sets orientation to -1 before
        // recycling the bitmaps. With displayBitmap null, onDraw draws nothing, onTouchEvent hands
        // events to the superclass and onConfigurationChanged returns early.
        super.toggle();

        this.orientation = -1;
        this.displayBitmap = null;
        
        recycleBitmap(this.logoBitmap);
        this.logoBitmap = null;

        recycleBitmap(this.baseBitmap);
        this.baseBitmap = null;

        recycleBitmap(this.overlayBitmap);
        this.overlayBitmap = null;

        recycleBitmap(this.extraBitmap);
        this.extraBitmap = null;

        recycleBitmap(this.recordBitmap);
        this.recordBitmap = null;

        // Each cached entry goes through recycleBitmap, so null slots are skipped; the array
        // itself is then dropped.
        if (this.bitmapCache != null){
            for (int i = 0; i < this.bitmapCache.length; i++)
            {
                recycleBitmap(this.bitmapCache[i]);
            }
               
            this.bitmapCache = null;
        }
    }

    // 擦除指定格的标记，格子位置从记牌图右侧起算
    public void eraseCell(int dx, int dy)
    {
    	
    	// Makes one cell of the grid transparent, with dx measured from the right edge and dy from
    	// the top. For example with a grid 360 wide, cellWidth 90 and dx 90, x runs from 269 down
    	// to 180, and with dy 150 and cellHeight 50, y runs from 150 to 199.
    	try {
			for (int x = recordBitmap.getWidth() - dx - 1; x >= recordBitmap.getWidth()
					- dx - cellWidth; x--) {
				for (int y = dy; y < dy + cellHeight; y++) {
					// Pixels outside the tested range are skipped one by one instead of clamping
					// the loop, so a cell that extends past the grid is only partly erased.
					if (y < 0 || x >= recordBitmap.getHeight() || x < 0
							|| x >= recordBitmap.getWidth()) {
					} else {
						recordBitmap.setPixel(x, y, Color.TRANSPARENT);
					}
				}
			}
			// Redraws once per cell, not once per pixel.
			refresh();
		} catch (Exception e) {
			
			// Any exception, for example from setPixel, is caught and logged with the grid height
			// and the nominal cell sizes.
			Log.e("超出边界", recordBitmap.getHeight( )+ "，"+recordBitmap.getHeight()/14+"，"+recordBitmap.getWidth()/4);
		
		}
    	
    }
    

    /**
     * Switches between logo and base image when the device orientation changes, then re-applies
     * the window layout. It does nothing once toggle has cleared displayBitmap.
     */
    @Override
    protected void onConfigurationChanged(Configuration paramConfiguration)
    {
        super.onConfigurationChanged(paramConfiguration);
        if (displayBitmap == null) return;
        switch (paramConfiguration.orientation)
        {
        // 1 is Configuration.ORIENTATION_PORTRAIT. The overlay shrinks to the logo at the bottom
        // left in MODE_NONE, so the grid is hidden and taps lead to exit.
        case 1:
            this.orientation = MODE_NONE;
            this.displayBitmap = this.logoBitmap;
            this.gravity = Gravity.BOTTOM;
            this.horizontalGravity = Gravity.LEFT;
            this.slideOffset = 0;
            break;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. The base image and grid return at the top
        // right.
        case 2:
            this.orientation = MODE_PORTRAIT;
            this.displayBitmap = this.baseBitmap;
            this.gravity = Gravity.TOP ;
            this.horizontalGravity = Gravity.RIGHT;
            this.slideOffset = 0;
            break;
        // Other orientation values keep the current image and gravity, but the layout below is
        // still re-applied.
        default:
        	break;
        }
       
        // The window is resized to the chosen image, so the view's bounds always match what onDraw
        // paints.
        setLayout(this.slideOffset, this.gravity, this.horizontalGravity, this.displayBitmap.getWidth(), this.displayBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    // 绘制
    @Override
    protected void onDraw(Canvas paramCanvas)
    {
        // The background is always drawn first, so the grid is painted over it and only in
        // MODE_PORTRAIT.
        super.onDraw(paramCanvas);
        drawBackground(paramCanvas);
        if (this.orientation == MODE_PORTRAIT)
            drawOverlay(paramCanvas);
    }

    /**
     * Filled by initBitmaps from the context passed to the constructor.
     */
    private String serviceName;//当前服务名称

    /**
     * Acts only on ACTION_UP. The tap is handled according to orientation, then the layout is
     * re-applied and the view redrawn, and the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if(this.displayBitmap==null)
    		return super.onTouchEvent(event);

        // The view is split into bands by the base height; for example 500 gives a top limit of
        // 200 and a bottom limit of 300. Taps between them only re-apply the layout.
        int baseBitmapHeight = this.baseBitmap.getHeight();
        int bottomLimit = (int)(0.6 * baseBitmapHeight);
        int topLimit = (int)(0.4 * baseBitmapHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY());
                switch (this.orientation) {
                    // In the logo state every tap goes to exitOnDoubleTap, and the method returns
                    // before the layout is re-applied.
                    case MODE_NONE:
                        exitOnDoubleTap();
                        return true;
                    case MODE_PORTRAIT:
                        // A tap above the top limit calls the owning service.
                        if (event.getY() < topLimit) {
                            Log.e(this.logTag, "玩家点击了切换到横屏" + topLimit + "," + baseBitmapHeight + "，" + serviceName);

                            // Each known service name casts service to that class and calls either
                            // switchToLandscape or resumeModules, depending on the class. A name
                            // that matches none of the branches calls nothing.
                            if(serviceName.equals("ChildPdkService")) {
                                ((ChildPdkService) this.service).switchToLandscape();
                            }else if(serviceName.equals("Child_DlPdkService")){
                                ((Child_DlPdkService) this.service).switchToLandscape();
                            } else if (serviceName.equals("Child_HnPdkService")) {
                                ((Child_HnPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_XlPdkService")) {
                                    ((Child_XlPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_WlPdkService")) {
                                        ((Child_WlPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_TcyPdkService")) {
                                          ((Child_TcyPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_GgPdkService")) {
                                            ((Child_GgPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_DtmjPdkService")) {
                                              ((Child_DtmjPdkService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_JxqpPdkService")) {
                                                ((Child_JxqpPdkService) this.service).switchToLandscape();

                            } else if (serviceName.equals("Child_QsPdkWxService")) {
                                    ((Child_QsPdkWxService) this.service).resumeModules();

                            } else if (serviceName.equals("Child_QsPdkErWxService")) {
                                 ((Child_QsPdkErWxService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_WlZlmzService")) {
                                 ((Child_WlZlmzService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_WlPdkErService")) {
                                ((Child_WlPdkErService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_BflyqpPdkService")) {
                                ((Child_BflyqpPdkService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_BflyqpPdkErService")) {
                                ((Child_BflyqpPdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_BbmjPdkErService")) {
                                ((Child_BbmjPdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Xlsxmj_ZlmzErService")) {
                                ((Child_Xlsxmj_ZlmzErService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xlsxmj_ZlmzService")) {
                                ((Child_Xlsxmj_ZlmzService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xlsxmj_PdkService")) {
                                ((Child_Xlsxmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xlsxmj_PdkErService")) {
                                ((Child_Xlsxmj_PdkErService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Qmnmgmj_PdkService")) {
                                ((Child_Qmnmgmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zhongzhi_PdkService")) {
                                ((Child_Zhongzhi_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zhongzhi_Sr_PdkService")) {
                                ((Child_Zhongzhi_Sr_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zhongzhi_Sr_PdkErService")) {
                                ((Child_Zhongzhi_Sr_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_TyDdzWx_PdkService")) {
                                ((Child_TyDdzWx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xymj_PdkService")) {
                                ((Child_Xymj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_DlPdkErService")) {
                                ((Child_DlPdkErService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_WxTtDdz_PdkService")) {
                                ((Child_WxTtDdz_PdkService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_Dtmj_PdkErService")) {
                                ((Child_Dtmj_PdkErService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_Jxqp_PdkErService")) {
                                    ((Child_Jxqp_PdkErService) this.service).switchToLandscape();
                            }else if (serviceName.equals("Child_Qlmj_PdkService")) {
                                ((Child_Qlmj_PdkService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_Qlmj_PdkErService")) {
                                ((Child_Qlmj_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Youlemj_PdkService")) {
                                ((Child_Youlemj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Youlemj_PdkErService")) {
                                ((Child_Youlemj_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Xmscmj_PdkService")) {
                                ((Child_Xmscmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zhongzhi_Jx_PdkErService")) {
                                ((Child_Zhongzhi_Jx_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Xxcnmj_PdkService")) {
                                ((Child_Xxcnmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Bbzj_Lh_PdkService")) {
                                ((Child_Bbzj_Lh_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_JiuleWx_PdkService")) {
                                ((Child_JiuleWx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zjpdk_PdkService")) {
                                ((Child_Zjpdk_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_GegePdkwx_PdkService")) {
                                ((Child_GegePdkwx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Bjd_PdkService")) {
                                ((Child_Bjd_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xmscmj_PdkErService")) {
                                ((Child_Xmscmj_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_hlgc_PdkService")) {
                                ((Child_hlgc_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Rrytmj_PdkService")) {
                                ((Child_Rrytmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Bjdmjq_PdkService")) {
                                ((Child_Bjdmjq_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Hzmj_PdkService")) {
                                ((Child_Hzmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Yylsmj_LmzService")) {
                                ((Child_Yylsmj_LmzService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_hnxhpmj_PdkService")) {
                                ((Child_hnxhpmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_pphyzp_PdkService")) {
                                ((Child_pphyzp_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Ttkxfjmj_PdkService")) {
                                ((Child_Ttkxfjmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Mddmj_PdkService")) {
                                ((Child_Mddmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zjyx_PdkService")) {
                                ((Child_Zjyx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xmscmj_PdkEr1Service")) {
                                ((Child_Xmscmj_PdkEr1Service) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Qq_PdkService")) {
                                ((Child_Qq_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xymj_PdkErService")) {
                                ((Child_Xymj_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_qspdk_PdkService")) {
                                ((Child_qspdk_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_KxpdkWx_PdkService")) {
                                ((Child_KxpdkWx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Wl_PdkSirService")) {
                                ((Child_Wl_PdkSirService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_ZzGnqWx_PdkService")) {
                                ((Child_ZzGnqWx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Hjd_PdkService")) {
                                ((Child_Hjd_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Lyscmj_PdkService")) {
                                ((Child_Lyscmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Wl_ZsyService")) {
                                ((Child_Wl_ZsyService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Szmj_PdkService"))
                            {
                                ((Child_Szmj_PdkService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Bjdwx_PdkService"))
                            {
                                ((Child_Bjdwx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Syqhdmj_PdkService"))
                            {
                                ((Child_Syqhdmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Pppdk_PdkService"))
                            {
                                ((Child_Pppdk_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Zhongzhi_PdkErService"))
                            {
                                ((Child_Zhongzhi_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Dymj_PdkService"))
                            {
                                ((Child_Dymj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Wyiqp_PdkService"))
                            {
                                ((Child_Wyiqp_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Xlhnphz_PdkErService"))
                            {
                                ((Child_Xlhnphz_PdkErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Xlhnphz_PdkService"))
                            {
                                ((Child_Xlhnphz_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_FeiyDdz_PdkSrService"))
                            {
                                ((Child_FeiyDdz_PdkSrService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Wl_PdkService"))
                            {
                                ((Child_Wl_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Baxixx_PdkService"))
                            {
                                ((Child_Baxixx_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Wl_ZlmzErService"))
                            {
                                ((Child_Wl_ZlmzErService) this.service).switchToLandscape();
                            }
                            else if (serviceName.equals("Child_Wx_BfPdkService"))
                            {
                                ((Child_Wx_BfPdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("C_Xianyi_PdkService"))
                            {
                                ((C_Xianyi_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("ChildWxhlPdkService")){
                                ((ChildWxhlPdkService) this.service).resumeModules();
                            }else if (serviceName.equals("Child_Dq_Jzxlmj_PdkService")){
                            ((Child_Dq_Jzxlmj_PdkService) this.service).resumeModules();
                            }
                            else if (serviceName.equals("Child_Dq_Jzxlmj_Pdk2Service")) {
                                ((Child_Dq_Jzxlmj_Pdk2Service) this.service).resumeModules();
                            }

                        }
                        // A tap below the bottom limit moves the overlay to the other side by
                        // flipping slideOffset. This is checked independently of the top band, but
                        // both bands cannot be hit by one tap.
                        if (event.getY() > bottomLimit) {
                            this.slideOffset = this.slideOffset == 0 ? this.screenWidth : 0;
                            Log.e("原始值", this.slideOffset + "");
                        }
                        break;
                    // Any tap in this state restores the base image in MODE_PORTRAIT.
                    case MODE_LANDSCAPE:
                        this.orientation = MODE_PORTRAIT;
                        this.displayBitmap = this.baseBitmap;
                        break;
                    // Any other orientation value leaves the event to the superclass without
                    // re-applying the layout.
                    default:
                        return super.onTouchEvent(event);
                }
                Log.e("左右切换", ":::" + this.slideOffset);
                // Re-applies the window position and size after any change above, then redraws.
                // The event is reported as handled.
                setLayout(this.slideOffset, this.gravity, this.horizontalGravity, this.displayBitmap.getWidth(), this.displayBitmap.getHeight());
                this.windowManager.updateViewLayout(this, this.layoutParams);
                refresh();
                return true;
            default:
                break;
        }
    	return super.onTouchEvent(event);
    }
}
