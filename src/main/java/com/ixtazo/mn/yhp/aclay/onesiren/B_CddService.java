/*
 * A started service that tracks cards read from screen capture and shows them in four overlay
 * panels. onResult confirms 13-character hand readings and onData filters per-seat plays. Both
 * hand work to a Handler by message code: 10000 for a hand, 10001 for a play, 10002 for round end
 * and 10004 for a new deal. The Handler's callback updates the panels and the `remaining` count,
 * which checkEndOfRound uses to end the round. State such as the buffers and the active and ready
 * flags lives in superclass fields shared by every path. onStartCommand builds the panels once and
 * then starts capture and the handler. releaseResources reverses this, with a null check on each
 * panel.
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

public class B_CddService extends LaySanService {

    private String logTag16="B_CddService";
    /**
     * Decremented once per card value sent to cardTable. Round end, a new deal and resetGame put
     * it back to initialRemaining.
     */
    private int remaining =  52;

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
        // The Handler is bound to the calling thread's looper, so all panel changes below happen
        // on that thread, which is the main thread when set up from onStartCommand.
        handler = new Handler(new Handler.Callback() {
            @Override  public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(appContext, sourceName);
                        // Allows gameOver to post 10002. Without a handled hand, gameOver only
                        // logs that it was a repeat.
                        ignoreFlag = true;
                        prefixBuffer = (String) msg.obj;
                        char []chars = prefixBuffer.toCharArray();
                        int charSize = chars.length;
                        ArrayList<Integer> list = new ArrayList<>();
                        for(int i=0; i<charSize; i++){
                            int code = ocrEngine.toCardValue(chars[i]);
                            list.add(code);
                        }
                        // Empty only when the hand string is empty. Nothing is recorded and the
                        // hand panel is left untouched.
                        if( list.size() != 0 ){
                            String sp="";
                            // With no stored codes every value is recorded. For a 13-card hand,
                            // remaining falls from 52 to 39.
                            if( digitCodes == null){
                                digitCodes = list;
                                for( int d : digitCodes ){
                                    sp += d +" ";
                                    cardTable.addCard(d);
                                    remaining--;
                                }
                            }else{
                                // Removes one matching occurrence per stored code, leaving only
                                // new cards. For example, stored [4,4,9] against new [4,9,9,2]
                                // leaves [9,2], so two cards are added and remaining drops by 2.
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
                                Logger.logInfo( logTag16 , "底牌"+sp);
                            }
                            // The hand panel is rebuilt from the whole hand string, not from the
                            // difference.
                            handPanel.reset(true, 0);
                            handPanel.addCards( prefixBuffer );

                            Logger.logInfo( logTag16, "手牌：" + prefixBuffer +","+ prefixBuffer.length());
                            Logger.writeLog(" StartS="+ prefixBuffer +", "+prefixBuffer.length());

                        }
                        break;

                    case 10001:
                        String out = (String) msg.obj;
                        // The played cards follow the first comma of "seat,cards". They are
                        // appended to textBuffer so checkEndOfRound can count them along with the
                        // hand.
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
                            // remaining drops by one per played character.
                            remaining--;
                        }

                        handPanel.addCards(text);

                        // The seat comes from before the first comma. "pop" goes to popPanel and
                        // every other seat goes to outputPanel under its own name.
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
                        Logger.logInfo( logTag16, outPosition+"?出："+results +" ，余："+remaining );

                        break;

                    case 10002:
                        Logger.writeLog("Over,  Out="+textBuffer.length() + ", "+textBuffer + "\n");
                        Logger.logInfo( logTag16, "牌结束啦:: " + textBuffer.length() + "，" + textBuffer);
                        // Clearing active, ready and ignoreFlag stops onData and disarms gameOver
                        // until a new hand is confirmed.
                        active = ready = ignoreFlag = false;
                        digitCodes = null;
                        prefixBuffer = "";
                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        pendingCount = 0;
                        enabled = false;
                        // Empty aliasBuffer and leftBuffer restart the three-stage confirmation in
                        // onResult.
                        aliasBuffer= leftBuffer= pendingText="";
                        leftPrev = leftPrev2 = leftLast="";
                        rightPrev = rightPrev2 = rightLast="";
                        lastText="";

                        cardTable.reset( recognizerType );
                        handPanel.reset( true, resetCount );
                        outputPanel.clearTexts();
                        popPanel.resetLabels();
                        resultBuffer="";

                        // Like the panel resets, this returns swipe recognition to its starting
                        // state.
                        resetSwipeState();
                        AppActions.checkCardExpiry( appContext, sourceName );
                        break;

                    case 10003:// 牌值扫描::
                        Logger.logInfo( logTag16 , "牌值扫描:: "  );
                        break;

                    case 10004:// 获取底牌::
                        Logger.writeLog("NewGetBott \n\r");
                        Logger.logInfo( logTag16 , "获取底牌:: "  );
                        // Sets up a new deal. ready and enabled are true while active stays false,
                        // and digitCodes is null, so the next confirmed hand is recorded in full.
                        // prefixBuffer and ignoreFlag are not touched.
                        active = false;
                        digitCodes = null;

                        remaining = initialRemaining;
                        textBuffer = "";
                        hasEmark = false;
                        enabled = ready = true;

                        // leftLast is assigned rightLast's value, and pendingText gets that same
                        // value.
                        pendingText = leftLast = rightLast;
                        lastText="";

                        cardTable.reset( recognizerType );
                        handPanel.reset( true, resetCount );
                        outputPanel.clearTexts();
                        popPanel.resetLabels();

                        break;
                }
                // With false returned, the Handler's own handleMessage also runs for each message.
                return false; }
        });
    }

    @Override
    public void setGameStarted(boolean started) {
    }

    @Override
    public void onResult(final String result) {
        // All 'E' characters are removed first, so the length tests ignore them.
        String result2 = result.replaceAll("E", "");
        if( result2.length()>8 ) {
            // Only readings of exactly 13 characters take part in hand confirmation. Readings of
            // 9–12 or over 13 characters reach only the logging step.
            if( result2.length()==13 ) {
                // 同一结果连续出现三次才确认为手牌
                boolean resultsb=false;
                // The first reading of X sets aliasBuffer and the second sets leftBuffer. A third
                // confirms X, provided it differs from pendingText.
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
                    // Outside a round, confirming a hand starts one by posting 10000. Inside a
                    // round, confirming a different 13-character hand calls gameOver, and that
                    // hand has to be confirmed again after the reset.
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
            // Each distinct reading is logged once. It is skipped if it equals the accepted hand
            // or the previous logged reading.
            if( !result2.equals(pendingText) && !result2.equals(lastText) ){
                String msg = "sanDdz—FindSP："+result2+",newLen="+result2.length()+",BAK="+pendingText+",oldLen="+pendingText.length();
                Log.e("提示——",msg);
                Logger.writeLog(msg);
                lastText = result2;
            }
        }
    }

    @Override
    public void onData(String seat, String result) {
        String plain = result.replaceAll("E", "");
        // Plays count only while a hand is active and ready is set, and ready is turned on only by
        // case 10004 in this class. isNewPlay decides against leftBuffer and textBuffer whether
        // the reading is new.
        if (active && ready && CardRules.isNewPlay(leftBuffer, textBuffer, plain) ){
            String output = recognizeSwipe(seat, plain);
            if( output.length() > 0){
                output = output.trim();
                // A second length check after trim drops outputs that held only whitespace.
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
            // Set in case 10000 and cleared here, ignoreFlag lets each handled hand post one
            // 10002. Further calls log a repeat.
            if (ignoreFlag != false){
                ignoreFlag = false;
                clearAllQueues();
                Log.e(logTag16, "gameOver = "  );
                Message message = Message.obtain();
                message.what = 10002;
                handler.sendMessage(message);
            } else{
                Log.e(logTag16, "gameOver = 重复 ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void checkEndOfRound() {
        // The round ends only at exactly 0 remaining and when the played cards plus the hand pass
        // hasAllCardCounts with this pattern.
        if( remaining == 0 && active ){

            // The played cards come first and the hand follows in the string that is checked.
            String res =textBuffer + prefixBuffer;
            boolean result = ocrEngine.hasAllCardCounts(res,4,4,4,4,4,4,4,4,4 ,1,1,1,1 , 0);
            if( result == true ){
                gameOver();
            }
        }
    }

    @Override
    public void initComponents() {
        // cardTable is reset with recognizerType before it is shown. Its non-null value is what
        // onStartCommand checks before calling this again.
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
        // Clears every confirmation and per-side buffer, so a hand needs three new readings before
        // onResult accepts it.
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
        // popPanel is assigned last in initComponents, so a non-null value means resetGame can
        // reach all four panels.
        if (popPanel != null) resetGame();
        // Each capture object is nulled once released, so repeated calls do nothing for it.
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
        // Each panel is null-checked on its own, so teardown works even if initComponents never
        // ran.
        if (cardTable != null) cardTable.toggle();
        if (handPanel != null) handPanel.toggle();
        if (outputPanel != null) outputPanel.toggle();
        if (popPanel != null) popPanel.dismiss();

        // Discards pending messages so none of them update panels after teardown.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (notifier != null) notifier.stopForegroundService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started. Binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.e(logTag16,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i( logTag16 , " onStartCommand " +" flags="+flags+" startId="+startId );
        super.onStartCommand(intent, flags, startId);
        try {
            intent.getExtras();
            sourceKey = intent.getStringExtra("exec");
            // Takes the "exec" and "gdate" extras. A null intent fails here and goes down the
            // exception path.
            sourceName = intent.getStringExtra("gdate");
            candidateText = ServiceStopper2.getContextSimpleName(this);

            logScreenInfo();
            // Panels are created only once, but initHandler replaces the handler on each start
            // command.
            if (cardTable == null) {
                initComponents();        // 渲染视图对象构造，配置参数
            }
            startForegroundCapture();
            initHandler();        // 信息接收处理

            Log.e(logTag16,"onStartCommand，stringVal="+sourceKey+"，gtimes="+sourceName);
        } catch (Exception e) {
            // On any failure during start, resources are released first, then all services are
            // stopped through ServiceStopper2 with the exception text.
            releaseResources();

            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭："+e +"\n\r");

        }
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * A public no-argument constructor is needed for Android to create the service.
     */
    public B_CddService() {
    }
}
