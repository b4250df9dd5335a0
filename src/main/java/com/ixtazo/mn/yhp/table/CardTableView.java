/*
 * Card-tracking overlay that draws a table background and a sheet of card images, then clears one
 * cell of the sheet for each card reported. addCards turns each character into a number through
 * charToValue; dealCard maps that number to a row slot and advances a static per-row counter;
 * placeCard turns row and counter into pixel offsets; eraseArea makes that cell transparent. The
 * counters are static, so every instance shares them. Orientation changes switch between a small
 * logo and the full table, and taps either exit, resume the hosting service's modules or move the
 * window between the left and right sides.
 */
package com.ixtazo.mn.yhp.table;

import com.ixtazo.mn.R;
import com.ixtazo.mn.yhp.floating.GravityOverlayView;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda.Child_GgDdaWx_DdaService;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_LldqService;

public class CardTableView extends GravityOverlayView {

    public final String logTag = getClassName();

    /**
     * Length of cardCounts; the reset loops use the literal 108 rather than this field.
     */
    public static int cardCount = 108;
    public static int  slotIndex;
    /**
     * Row slot picked by the latest dealCard; static, so it is shared between instances.
     */
    public static int cardIndex;

    /**
     * Per-row counter of cells already cleared, starting at -1 so the first increment gives column
     * 0. dealCard only writes indices 0 to 13.
     */
    public static int[] cardCounts = new int[cardCount];
    protected int cardWidth;
    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    /**
     * -1 after toggle, 0 for the portrait logo, 1 for the table with the card sheet, and 2 is
     * turned back into 1 by the next tap.
     */
    protected int viewMode = -1;
    protected int buttonState = 0;
    protected android.graphics.Bitmap logoBitmap = null;
    protected android.graphics.Bitmap tableBitmap = null;
    protected android.graphics.Bitmap currentBitmap = null;
    protected android.graphics.Bitmap spareBitmap = null;
    protected android.graphics.Bitmap extraBitmap = null;
    protected android.graphics.Bitmap unusedBitmap = null;
    protected android.graphics.Bitmap cardsBitmap = null;
    protected android.graphics.Bitmap[] bitmapCache = null;

    protected boolean ready = true;
    protected long lastClickTime = 0;
    protected String pendingText = "";
    protected String secondaryText = "";
    protected int pageIndex = 0;
    protected int offsetX = 0;
    protected int gravity = android.view.Gravity.TOP;
    protected int gravityHorizontal = android.view.Gravity.RIGHT;
    /**
     * Size of one cell of the card sheet, which is split into 14 rows and 8 columns.
     */
    protected double cellHeight = 0;
    protected double cellWidth = 0;

    private boolean pressed = false;
    /**
     * Simple name of the hosting service; onTouchEvent compares it to pick which service type to
     * cast to.
     */
    private String serviceName = "";


    /**
     * loadBitmaps must run first because setLayout reads currentBitmap's size. reset(false)
     * only refreshes; the loop below resets the counts.
     */
    public CardTableView(android.content.Context context) {

        super(context);
        this.loadBitmaps(context);
        this.reset(false);
        this.setLayout(offsetX, gravity, gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());
        // Counters start at -1 so the first card counted in a row lands in column 0. Because the
        // array is static, a new view also resets counts seen by any other instance.
        for (slotIndex = 0; slotIndex < 108; slotIndex++) {
            cardCounts[slotIndex] = -1;
        }
    }

    /**
     * Maps one character to a card number, e.g. 'A' gives 6, 'E' gives 0 and '3' gives 13.
     * Characters with no case, such as '0', go to parseInt; '0' gives 0, and a non-digit prints a
     * stack trace and leaves 0.
     */
    private int charToValue(char c) {
        int val = 0;
        switch (c) {
            case '2':
                val = 1;
                break;
            case '1':
                val = 2;
                break;
            case 'A':
                val = 6;
                break;
            case 'E':
                val = 0;
                break;
            case 'D':
                val = 3;
                break;
            case 'C':
                val = 4;
                break;
            case 'B':
                val = 5;
                break;
            case '9':
                val = 7;
                break;
            case '8':
                val = 8;
                break;
            case '7':
                val = 9;
                break;
            case '6':
                val = 10;
                break;
            case '5':
                val = 11;
                break;
            case '4':
                val = 12;
                break;
            case '3':
                val = 13;
                break;
            default:
                try {
                    val = Integer.parseInt(c + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return val;
    }


    private void loadBitmaps(android.content.Context context) {
        android.content.res.Resources res = context.getResources();
        int bgId= R.drawable.vbg_null_four;

        android.graphics.Bitmap bmp1 = android.graphics.BitmapFactory.decodeResource(res, bgId);
        // The source bitmap is recycled only when scaling produced a different object, since
        // recycling the kept result would make it unusable.
        tableBitmap = scaleBitmap(bmp1, (int) (screenHeight * 0.39f),  1);


        if (!bmp1.equals(tableBitmap)) {
            bmp1.recycle();
        }

        cardWidth=tableBitmap.getWidth();
        // The logo is sized from a quarter of the table height, and the card sheet from 90% of it.
        int height2 = tableBitmap.getHeight() / 4;
        android.graphics.Bitmap bmp2 = android.graphics.BitmapFactory.decodeResource(res, R.drawable.logo_a);
        logoBitmap = scaleBitmap(bmp2, height2,  1);

        if (!bmp2.equals(logoBitmap)) {
            bmp2.recycle();
        }

        float height3 = (float) (tableBitmap.getHeight() * 0.9);


        int cardId= R.drawable.vcard_four;
        android.graphics.Bitmap bmp3 = android.graphics.BitmapFactory.decodeResource(res, cardId);
        cardsBitmap = scaleBitmap(bmp3, (int) height3,  1);
        // For example a 120x280 sheet gives cells 15 wide and 20 high.
        cellWidth = cardsBitmap.getWidth() / 8.0;
        cellHeight = cardsBitmap.getHeight() / 14.0;
        if (!bmp3.equals(cardsBitmap)) {
            bmp3.recycle();
        }

        // Starts in table mode; the constructor sizes the window from this bitmap.
        currentBitmap = tableBitmap;
        viewMode = modeOne;

        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * Skips null and already recycled bitmaps, so toggle can pass every field without checking
     * first.
     */
    private void recycleBitmap(android.graphics.Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        if (bmp.isRecycled()) {
            return;
        }
        bmp.recycle();
    }

    private void drawTable(android.graphics.Canvas canvas) {
        if (currentBitmap == null) {
            return;
        }
        android.graphics.Paint paint = new android.graphics.Paint();
        canvas.drawBitmap(currentBitmap, 0, 0, paint);
    }

    //画牌
    private void drawCardBack(android.graphics.Canvas canvas) {
        android.graphics.Bitmap bmp = cardsBitmap;
        android.graphics.Paint paint = new android.graphics.Paint();
        // Draws the sheet inset by a thirtieth of the table width and a twelfth of its height,
        // using integer division; a 300x360 table gives an offset of (10, 30).
        canvas.drawBitmap(bmp, tableBitmap.getWidth() / 30, tableBitmap.getHeight() / 12, paint);
    }

    public void exitToHome() {
        // Needs two taps within 2000 ms: the first shows a toast and records the time; a second
        // tap in that window opens HomeActivity and stops the service. A tap after the window only
        // shows the toast again.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) > 2000) {
            android.widget.Toast.makeText(this.service, "再次点击关闭记牌器！", android.widget.Toast.LENGTH_SHORT).show();
            lastClickTime = currentTime;
        } else {
            android.content.Intent intent = new android.content.Intent();
            intent.setClass(this.service.getApplicationContext(), com.ixtazo.mn.activity.menu.HomeActivity.class);
            // NEW_TASK is required when an activity is started from a Service context.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            this.service.startActivity(intent);
            this.service.stopSelf();
        }
    }


    // 54 and 53 are placed in the first row; other cards are counted per rank slot (card % 13)
    public void dealCard(int card) {
        try
        {
            // 54 and 53 clear fixed cells in columns 0 and 1 of row 0 without touching any
            // counter.
            if (card == 54)
            {
                this.placeCard(0, 0);
            }
            else if (card == 53)
            {
                this.placeCard(0, 1);
            }
            else if (card == 14 || card == 0)
            {
                cardIndex = 0;
                cardCounts[cardIndex]++;
                this.placeCard(cardIndex, cardCounts[cardIndex]);
            }
            else
            {
                // The loop finds the row equal to card modulo 13; e.g. 27 goes to row 1, and 26,
                // whose remainder is 0, goes to row 13.
                for (cardIndex = 0; cardIndex < 14; cardIndex++)
                {
                    if (card % 13 == cardIndex) {
                        if (cardIndex == 0) {// remainder 0 goes to slot 13
                            cardIndex = 13;
                        }
                        cardCounts[cardIndex]++;
                        break;
                    }
                }
                this.placeCard(cardIndex, cardCounts[cardIndex]);
            }
        }catch (Exception ex){
            android.widget.Toast.makeText(getContext(), "牌值擦除异常", android.widget.Toast.LENGTH_SHORT).show();
        }
    }


    public void placeCard(int xIndex, int yIndex) {
        // xIndex is the row, scaled by cellHeight, and yIndex is the column, scaled by cellWidth.
        // With 15x20 cells, row 2 column 3 gives x 45 and y 40; a row outside 0 to 13 falls back
        // to (0, 0).
        double yTemp = this.cellHeight * xIndex;
        double xTemp = this.cellWidth * yIndex;
        int y = 0;
        int x = 0;
        if (xIndex >= 0 && xIndex < 14) {
            y = (int) yTemp;
            x = (int) xTemp;
        }
        this.eraseArea(x, y);
    }

    public void addCards(String cardString) {
        // All characters are converted first and then dealt in order; an empty string deals
        // nothing.
        char[] charCards = cardString.toCharArray();
        java.util.ArrayList<Integer> templist = new java.util.ArrayList();
        for (int i = 0; i < charCards.length; i++) {
            templist.add(this.charToValue(charCards[i]));
        }
        for (Integer s : templist) {
            this.dealCard(s);
        }
    }

    /**
     * reset(true) decodes a fresh card sheet, bringing back every cleared cell, and sets all
     * counters back to -1; reset(false) only redraws.
     */
    public void reset(boolean redraw) {
        if (redraw) {
            float height3 = (float) (tableBitmap.getHeight() * 0.9);
            int cardId2= R.drawable.vcard_four;

            android.graphics.Bitmap bmp3 = android.graphics.BitmapFactory.decodeResource(this.getResources(), cardId2);
            cardsBitmap = scaleBitmap(bmp3, (int) height3,  1);
            cardIndex = 0;
            for (slotIndex = 0; slotIndex < 108; slotIndex++) {
                cardCounts[slotIndex] = -1;
            }
        }
        this.refresh();

    }

    @Override
    public void toggle() {
        // After the parent toggles, all bitmaps are released; the null currentBitmap makes
        // drawTable, onTouchEvent and onConfigurationChanged stop early, and viewMode -1 stops the
        // sheet from being drawn.
        super.toggle();
        this.viewMode = -1;

        this.currentBitmap = null;
        recycleBitmap(logoBitmap);
        logoBitmap = null;
        recycleBitmap(tableBitmap);
        tableBitmap = null;
        recycleBitmap(spareBitmap);
        spareBitmap = null;
        recycleBitmap(extraBitmap);
        extraBitmap = null;
        recycleBitmap(cardsBitmap);
        cardsBitmap = null;
        if (bitmapCache != null) {
            for (int i = 0; i < bitmapCache.length; i++) {
                recycleBitmap(bitmapCache[i]);
            }
            bitmapCache = null;
        }
    }


    // Clears a cell of the card sheet, counting columns from its right edge
    public void eraseArea(int x, int y) {
        try {
            // i starts at width - x, so only the target cell is cleared. With width 120, x 30 and
            // cellWidth 15, columns 75 to 89 are cleared.
            for (int i = this.cardsBitmap.getWidth() - x - 1; i >= this.cardsBitmap.getWidth() - x - this.cellWidth; i--) {
                // Rows run from y up to y + cellHeight, exclusive; y 40 with cellHeight 20 clears
                // rows 40 to 59.
                for (int j = y; j < (y + this.cellHeight); j++) {
                    // Coordinates that fail these checks are skipped instead of being passed to
                    // setPixel.
                    if (j < 0 || i >= this.cardsBitmap.getHeight() || i < 0 || i >= this.cardsBitmap.getWidth()) {
                        continue;
                    }
                    this.cardsBitmap.setPixel(i, j, android.graphics.Color.TRANSPARENT);
                }
            }
            this.refresh();
        } catch (Exception e) {
            // Any exception ends the clearing for this cell and only logs the sheet height and the
            // cell sizes.
            android.util.Log.e("超出边界", this.cardsBitmap.getHeight() + "，" + (this.cardsBitmap.getHeight() / 14) + "，" + (this.cardsBitmap.getWidth() / 8));
        }
    }

    @Override
    protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After toggle there is nothing to lay out, so orientation changes are ignored.
        if (currentBitmap == null) return;
        switch (newConfig.orientation) {
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                // Portrait shows only the logo, pinned bottom-left; landscape shows the table with
                // the sheet, pinned top-right.
                this.viewMode = 0;
                currentBitmap = this.logoBitmap;

                this.gravity = android.view.Gravity.BOTTOM;
                this.gravityHorizontal = android.view.Gravity.LEFT;
                this.offsetX = 0;

                break;
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                this.viewMode = 1;
                currentBitmap = this.tableBitmap;

                this.gravity = android.view.Gravity.TOP;
                this.gravityHorizontal = android.view.Gravity.RIGHT;
                this.offsetX = 0;

                break;
            default:
                break;
        }
        // Any other orientation keeps the current mode but still reapplies the layout.
        this.setLayout(this.offsetX, this.gravity, this.gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());
        // The new size and position reach the screen only when the window manager receives the
        // updated parameters.
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        this.drawTable(canvas);
        // The card sheet is painted over the table only in table mode.
        if (this.viewMode == modeOne) {
            this.drawCardBack(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (this.currentBitmap == null) {
            return super.onTouchEvent(event);
        }
        int h = this.tableBitmap.getHeight();
        // Taps above 60% of the table height and those below it do different things; a tap exactly
        // on that line does neither.
        int splitY = (int) (h * 0.6);
        // Only ACTION_UP, value 1, is handled, so a single tap acts once rather than on both press
        // and release.
        if (event.getAction() != 1) {
            return super.onTouchEvent(event);
        }
        android.util.Log.e(this.logTag, "onTouchEventX:" + event.getX() + ",Y:" + event.getY() + ",RawX:" + event.getRawX() + ",RawY:" + event.getRawY() + ",MenuButtonWidth=" + splitY);
        switch (this.viewMode) {
            case modeZero: {
                this.exitToHome();
                return true;
            }
            case modeOne: {
                if (event.getY() < splitY) {
                    android.util.Log.e(this.logTag, "玩家点击了切换到横屏" + splitY + "," + h + "，" + this.serviceName);
                    // The cast relies on serviceName matching the simple name of the hosting
                    // service class.
                    if (this.serviceName.equals("Child_GgDdaWx_DdaService")) {
                        Child_GgDdaWx_DdaService activity = (Child_GgDdaWx_DdaService) this.service;
                        activity.resumeModules();
                    } else if (this.serviceName.equals("Child_Sxlldq_LldqService")) {
                        Child_Sxlldq_LldqService activity = (Child_Sxlldq_LldqService) this.service;
                        activity.resumeModules();
                    }
                }
                if (event.getY() > splitY) {
                    // Toggles offsetX between 0 and screenWidth and the horizontal gravity between
                    // RIGHT and LEFT, so each lower tap moves the window to the other side.
                    if (this.offsetX==0){
                        offsetX = this.screenWidth;
                        this.gravityHorizontal = android.view.Gravity.LEFT;
                    }else{
                        offsetX = 0;
                        this.gravityHorizontal = android.view.Gravity.RIGHT;
                    }
                    String va=offsetX+"";
                    android.util.Log.e("原始值",va);
                }
                break;
            }
            case modeTwo:

                currentBitmap = this.tableBitmap;
                this.viewMode = modeOne;
                break;
            default:
                return super.onTouchEvent(event);
        }
        String vm=":::"+offsetX;
        android.util.Log.e("左右切换",vm);
        // setLayout always gets 0 for the offset here, so offsetX only records which side is
        // active.
        this.setLayout(0, this.gravity, this.gravityHorizontal, currentBitmap.getWidth(), currentBitmap.getHeight());
        this.windowManager.updateViewLayout(this, this.layoutParams);
        this.refresh();
        return true;
    }


}
