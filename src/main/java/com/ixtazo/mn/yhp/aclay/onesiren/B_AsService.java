/*
 * A started service that keeps a running record of cards from screen-capture recognition and shows
 * it in four overlay panels. Recognition callbacks arrive in onResult for hand strings and in
 * onData for per-seat plays. These callbacks filter the readings and post numbered messages to a
 * Handler, and the Handler's callback updates the panels and the `remaining` count. Message 10000
 * takes in a confirmed 13-character hand, 10001 records one play, 10002 clears everything at round
 * end, and 10004 rearms tracking for a new deal. All of these share mutable state held in
 * superclass fields. onStartCommand builds the panels once, starts capture and creates the
 * handler, and releaseResources undoes this.
 */
package com.ixtazo.mn.yhp.aclay.onesiren;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.LaySanService;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.f.portrait.CardRecorderView;
import com.ixtazo.mn.yhp.c.f.portrait.SpringCardCounterView;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.game.VoutFourRightView;

import java.util.ArrayList;

public class B_AsService extends LaySanService {

    private String logTag15="B_AsService";

    /**
     * Starts at 52. It drops by one for every card value passed to cardTable.addCard in cases
     * 10000 and 10001. It returns to initialRemaining on round end, on a new deal and on reset.
     * checkEndOfRound acts only when it reaches exactly zero.
     */
    protected int remaining =  52;

    /** 发牌 出牌 */
    private CardRecorderView cardTable;
    private SpringCardCounterView handPanel;
    private VoutFourRightView popPanel;
    private FourLeftCardView outputPanel;

    /** 每局开始时的剩余牌数 */
    private int initialRemaining =  52;

    /** 重置时传给手牌面板的值 */
    private int resetCount = 0;

    @Override
    public void initHandler() {
        Log.e("aaaaa","aaaaaa");
        // Handler(Callback) binds to the looper of the thread calling initHandler, which is the
        // main thread when called from onStartCommand. Panel updates therefore run there,
        // whichever thread posts the messages.
        handler = new Handler(new Handler.Callback() {
            @Override  public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Arms gameOver. Until a hand has been handled here, gameOver only logs a
                        // repeat.
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char []chars = prefixBuffer.toCharArray();
                        int charSize = chars.length;
                        ArrayList<Integer> list = new ArrayList<>();
                        for(int i=0; i<charSize; i++){
                            // Each hand character becomes an int card value. A 13-character hand
                            // gives 13 values.
                            int code = ocrEngine.toCardValue(chars[i]);
                            list.add(code);
                        }
                        // The list can be empty only if the hand string is empty. In that case
                        // neither the card table nor the hand panel changes.
                        if( list.size() != 0 ){
                            String sp="";
                            // First hand since digitCodes was cleared: every value is recorded.
                            // With a 13-card hand, remaining goes from 52 to 39.
                            if( digitCodes == null){
                                digitCodes = list;
                                for( int d : digitCodes ){
                                    sp += d +" ";
                                    cardTable.addCard(d);
                                    remaining--;
                                }
                            }else{
                                // Multiset difference. For each stored code, one matching
                                // occurrence is removed from the new list. For example, stored
                                // [3,3,5] against new [3,5,5,7] removes one 3 and one 5 and leaves
                                // [5,7], so only those two are added and remaining drops by 2.
                                for( int i=0; i<digitCodes.size(); i++){
                                    int v = digitCodes.get(i);
                                    for( int p=0; p<list.size(); p++){
                                        int sp2 = list.get(p);
                                        if(v == sp2){ list.remove(p); break;}
                                    }
                                }
                                for( int d : list ){
                                    sp += d +" ";
                                    cardTable.addCard(d);
                                    remaining--;
                                }
                                Logger.logInfo( logTag15 , "底牌"+sp);
                            }
                            // The hand panel is always cleared and refilled from the full hand
                            // string, even when only the difference was added to the card table.
                            handPanel.reset(true, 0);
                            handPanel.addCards( prefixBuffer );

                            Logger.logInfo( logTag15, "手牌：" + prefixBuffer +","+ prefixBuffer.length());
                            Logger.writeLog(" a3_get_sp="+ prefixBuffer +", "+prefixBuffer.length());

                        }
                        break;

                    case 10001:
                        String out = (String) msg.obj;
                        // msg.obj is "seat,cards" as built in onData. The text after the first
                        // comma is the played cards. Each character is appended to textBuffer,
                        // which checkCardExpiry later combines with the hand.
                        String text = out.substring(out.indexOf(",") + 1);
                        textBuffer += text;
                        char []chars2 = text.toCharArray();
                        ArrayList<Integer> list2 = new ArrayList<>();
                        for(char ascii:chars2){
                            int code = ocrEngine.toCardValue(ascii);
                            list2.add(code);
                        }
                        String outSp="";
                        for( int d : list2 ){
                            outSp += d +" ";
                            cardTable.addCard(d);
                            // One decrement per played character, so remaining falls by the length
                            // of the play.
                            remaining--;
                        }

                        handPanel.addCards(text);

                        // The seat is the text before the first comma. The value "pop" goes to
                        // popPanel, and any other seat goes to outputPanel tagged with that seat.
                        String outPosition = ((String)msg.obj).substring( 0, ((String)msg.obj).indexOf(",") );
                        char []chars3 = text.toCharArray();

                        ArrayList<String> list3 = new ArrayList<>();
                        for(char ascii:chars3){
                            String code = ocrEngine.toCardName(ascii);
                            list3.add(code);
                        }
                        String results="";
                        for( String s : list3 ){
                            results += s;
                        }
                        if( outPosition.equals("pop") ){
                            popPanel.appendLabel( results, "pop" );
                        }else{
                            outputPanel.appendText( results, outPosition );
                        }

                        Logger.writeLog( "C_"+outPosition+"="+results+", SY="+remaining );
                        Logger.logInfo( logTag15, outPosition+"?出："+results +" ，余："+remaining );

                        break;

                    case 10002:
                        Logger.writeLog("Over,  Out="+textBuffer.length() + ", "+textBuffer + "\n");
                        Logger.logInfo( logTag15, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Round end clears both gates (active and ready) and disarms gameOver.
                        // onData then ignores plays and onResult must confirm a new hand before
                        // tracking resumes.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        // Clearing aliasBuffer and leftBuffer restarts the hand-confirmation
                        // sequence in onResult from its first stage.
                        aliasBuffer= leftBuffer= pendingText="";
                        leftPrev = leftPrev2 = leftLast="";
                        rightPrev = rightPrev2 = rightLast="";
                        lastText="";

                        cardTable.reset( recognizerType );
                        handPanel.reset( true, resetCount );
                        outputPanel.clearTexts();
                        popPanel.resetLabels();
                        resultBuffer="";

                        // resetSwipeState and the panel resets put everything back to the state
                        // initComponents left it in.
                        resetSwipeState();
                        AppActions.checkCardExpiry( appContext, sourceName );
                        break;

                    case 10003:// 牌值扫描::
                        Logger.logInfo( logTag15 , "牌值扫描:: "  );
                        break;

                    case 10004:// 获取底牌::
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo( logTag15 , "获取底牌:: "  );
                        // New deal: tracking is rearmed with ready and enabled true but active
                        // false. The next confirmed hand then goes through case 10000 with
                        // digitCodes null, so it is recorded in full. prefixBuffer and ignoreFlag
                        // are left as they are.
                        active = false;
                        digitCodes = null;

                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;

                        // Chained assignment: leftLast takes rightLast's value first, and
                        // pendingText then receives that same value.
                        pendingText = leftLast = rightLast;
                        lastText="";

                        cardTable.reset( recognizerType );
                        handPanel.reset( true, resetCount );
                        outputPanel.clearTexts();
                        popPanel.resetLabels();

                        break;
                }
                // Returning false lets the Handler also run its own handleMessage after this
                // callback.
                return false; }
        });
    }

    @Override
    public void setGameStarted(boolean started) {
    }

    @Override
    public void onResult(final String result) {
        // Every 'E' is stripped before any length check, so the 8 and 13 thresholds count only the
        // other characters.
        String result2 = result.replaceAll("E", "");
        if( result2.length()>8 ) {
            // Only 13-character readings can confirm a hand. Longer or shorter readings above 8
            // characters are only logged.
            if( result2.length()==13 ) {
                // 同一结果连续出现三次才确认为手牌
                boolean resultsb=false;
                // Three-stage check. The first reading of X is stored in aliasBuffer, and a second
                // copies it into leftBuffer. A third confirms X only if it differs from
                // pendingText, the hand already accepted.
                if( aliasBuffer.equals(result2) ){
                    if( leftBuffer.equals(result2) ){
                        if( !pendingText.equals(result2) ){
                            resultsb=true;
                        }
                    }else{
                        leftBuffer=result2;
                    }
                }else{
                    aliasBuffer = result2;
                }
                if( resultsb ) {
                    // While no round is active, a confirmed hand starts one and posts 10000. While
                    // a round is active, a different confirmed 13-character hand ends it instead.
                    // The new hand is not posted, so it must be confirmed again after the reset.
                    if( !active ){
                        resultLength = result2.length();
                        active = true;
                        pendingText = result2;
                        markIfE(result2);
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = result2;
                        handler.sendMessage(message);
                    }else if( active && result2.length() == resultLength ){
                        gameOver();
                    }
                }
            }
            // Logs each reading once. It is skipped when the reading matches the accepted hand or
            // the last logged reading.
            if( !result2.equals(pendingText) && !result2.equals(lastText) ){
                String msg = "sanA3—FindSP："+result2+",newLen="+result2.length()+",BAK="+pendingText+",oldLen="+pendingText.length()+",="+active;
                Log.e("提示——",msg);
                Logger.writeLog(msg);
                lastText = result2;
            }
        }
    }

    @Override
    public void onData(String seat, String result) {
        String plain = result.replaceAll("E", "");
        // Plays are processed only while a hand is active and ready is true, and within this class
        // ready becomes true only in case 10004. CardRules.isNewPlay also compares against
        // leftBuffer and textBuffer to filter repeats.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, plain) ){
            String output = recognizeSwipe(seat, plain);
            if( output.length() > 0){
                output = output.trim();
                // The output is checked for length both before and after trim, so whitespace-only
                // results are dropped without posting a message.
                if( output.length() !=0 ){
                    markIfE(output);
                    Message message = Message.obtain();
                    message.what = 10001;
                    message.obj = seat + "," + output;
                    handler.sendMessage(message);
                }
            }
        }
    }

    public void gameOver() {
        try {
            // ignoreFlag is set by case 10000 and cleared here. Each handled hand can therefore
            // post 10002 at most once, and later calls only log a repeat.
            if (ignoreFlag != false){
                ignoreFlag = false;
                clearAllQueues();
                Log.e(logTag15,"gameOver = "  );
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else{
                Log.e(logTag15, "gameOver = 重复 ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // Ends the round only when remaining is 0 and hasAllCardCounts accepts all played cards
        // plus the hand against this fixed count pattern.
        if( remaining == 0 && active ){

            // The cards played so far and the held hand are checked together as one string.
            String res =textBuffer + prefixBuffer;
            boolean result = ocrEngine.hasAllCardCounts(res,4,4,4,4,4,4,4,4,4 ,1,1,1,1 , 0);

            if( result == true ){
                gameOver();
            }
        }
    }

    @Override
    public void initComponents() {
        // cardTable is reset with recognizerType before it is first shown. onStartCommand uses a
        // null cardTable to decide whether these panels still need to be built.
        cardTable = new CardRecorderView(this);
        cardTable.reset( recognizerType );
        cardTable.show();


        handPanel = new SpringCardCounterView(this);
        handPanel.show();


        outputPanel = new FourLeftCardView(this);
        outputPanel.show();


        popPanel = new VoutFourRightView(this);
        popPanel.show();
    }

    @Override
    public void resetGame() {
        clearAllQueues();

        resetState();
        ready = false;  active = false;
        digitCodes = null;
        remaining = initialRemaining;
        // Chained assignment clears every hand-confirmation and per-side buffer, so onResult needs
        // three fresh readings before it accepts a hand.
        pendingText = leftBuffer= aliasBuffer= leftLast= leftPrev2= leftPrev= rightLast= rightPrev2= rightPrev = "";

        cardTable.reset( recognizerType );
        handPanel.reset( true, resetCount );
        outputPanel.clearTexts();
        popPanel.resetLabels();
    }


    @Override
    public void pauseModules() {
        handPanel.hide();
        outputPanel.hide();
        popPanel.hide();
        cardTable.hide();
    }

    @Override
    public void resumeModules() {
        handPanel.show();
        outputPanel.show();
        popPanel.show();
        cardTable.show();
    }


    @Override
    public void releaseResources() {
        // popPanel is assigned last in initComponents, so a non-null value means all four panels
        // exist before resetGame touches them.
        if (popPanel != null) {
            resetGame();
        }
        // Each capture object is nulled after it is closed, so a second call to releaseResources
        // skips them.
        if(imageReader!=null) {
            imageReader.close();
            imageReader = null;
        }
        if(virtualDisplay!=null) {
            virtualDisplay.release();
            virtualDisplay =null;
        }
        if(mediaProjection!=null){
            mediaProjection.stop();
            mediaProjection=null;
        }
        if (popPanel != null) {
            cardTable.toggle();
            handPanel.toggle();
            outputPanel.toggle();
            popPanel.dismiss();
        }

        // Drops queued 10000–10004 messages so none of them run after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notifier != null) {
            notifier.stopForegroundService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported. The service is used only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag15,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i( logTag15 , " onStartCommand " +" flags="+flags+" startId="+startId );
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            // Reads the "exec" and "gdate" extras. A null intent throws inside the try block and
            // goes down the release-and-stop path.
            sourceKey = intent.getStringExtra("exec");
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();
            // Panels are built once per service instance. The handler, however, is recreated by
            // initHandler on every start command.
            if (cardTable == null) {
                initComponents();        // 渲染视图对象构造，配置参数
            }
            startForegroundCapture();

            initHandler();        // 信息接收处理

            Log.e(logTag15,"onStartCommand，stringVal="+sourceKey+"，gtimes="+sourceName);
        } catch (Exception e) {
            // Any failure during start releases capture and panels, then stops services through
            // ServiceStopper2, passing the exception text.
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭："+e +"\n\r");

        }
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * Android instantiates services reflectively, which requires this public no-argument
     * constructor.
     */
    public B_AsService() {
    }
}
