package com.ixtazo.mn.yhp.aclay.threes;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.c.game.VoutThreeView;
import com.ixtazo.mn.yhp.c.k.cardgamevertical.CardTrayVertical;
import com.ixtazo.mn.yhp.c.k.cardgamevertical.CardValueView;

import java.util.ArrayList;
import java.util.Iterator;

public class B_DspService extends LayThreeService {


    private  String tag ="B_DspService";


    protected  int state =0x28;
    protected  int remainingCount =162;
    private  int startMode =1;
    private Context context;
    private Handler handler;
    private String gDate;

    private CardTrayVertical cardManager;
    private CardValueView playManager;
    private VoutThreeView tableManager;

    private boolean busy = false;
    private boolean gameActive = true;
    private int totalCards = 162;
    private int turnCount = 0;
    private int colorGray = 0xe6e4e3;
    private int colorWhite=0xffffff;


    public void initHandler() {
        Log.e("aaaaa", "aaaaaa");
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000:
                        AppActions.checkCardExpiry(context, gDate);
                        autoDetect = true;

                        resultTextB = (String) msg.obj;
                        char[] chars = resultTextB.toCharArray();
                        int len = chars.length;

                        ArrayList<Integer> tempList = new ArrayList<>();
                        for (char c : chars) {
                            int code = textRecognizer.toCardValue(c);
                            tempList.add(code);
                        }

                        if (tempList.size() != 0) {
                            if (codeList == null) {
                                codeList = tempList;
                                String text = "";
                                for (int v : codeList) {
                                    text = text + v + " ";
                                    cardManager.removeCard(v);
                                    remainingCount--;
                                }
                                Logger.writeLog("：getSelfCARD:::" + text + ", " + codeList.size());
                                Logger.logInfo(tag, "手牌：" + text + "," + codeList.size());
                            } else {
                                for (int i = 0; i < codeList.size(); i++) {
                                    int v = codeList.get(i);
                                    for (int j = 0; j < tempList.size(); j++) {
                                        if (v == tempList.get(j)) {
                                            tempList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                String text = "";
                                for (int v : tempList) {
                                    text = text + v + " ";
                                    cardManager.removeCard(v);
                                    remainingCount--;
                                }
                                Logger.logInfo(tag, "底牌" + text);
                            }
                            playManager.resetCards(true);
                            playManager.processCards(resultTextB);
                            tableManager.appendLabel(textRecognizer.normalizeOcrText(resultTextB), "mySp");
                        }
                        break;

                    case 10001:
                        String obj = (String) msg.obj;
                        String temp =obj.substring(obj.indexOf(",") +1);
                        String msgText =obj.substring(0,obj.indexOf(","));
                        resultTextA = resultTextA+temp;
                        char[] textCur = temp.toCharArray();
                        ArrayList<Integer> codes = new ArrayList<>();
                        for (char code : textCur) {
                            codes.add(textRecognizer.toCardValue(code));
                        }
                        String string ="";
                        for (int in : codes) {
                            string = string+in+" ";
                            cardManager.removeCard(in);
                            remainingCount--;
                        }
                        playManager.processCards(temp);
                        char[] textCurx = temp.toCharArray();
                        ArrayList<String> codesx = new ArrayList<>();
                        for (char codex : textCurx) {
                            codesx.add(textRecognizer.toCardLabel(codex));
                        }
                        String stringx ="";
                        for (String str : codesx) {
                            stringx = stringx+str;
                        }
                        Logger.writeLog("：出牌—" + string + "，剩余：" + remainingCount);
                        tableManager.appendLabel(stringx, msgText);
                        Logger.logInfo(tag, msgText + "?出牌：" + stringx + " ，剩余：" + remainingCount);

                        break;
                    case 10003:
                        Logger.logInfo(tag, "牌值扫描:: ");
                        break;

                    case 10002:
                        Logger.writeLog("：牌结束啦， 出牌："+resultTextA.length()+"，"+resultTextA+"\n");

                        Logger.logInfo(tag, "牌结束啦:: "+resultTextA.length()+"，"+resultTextA);
                        running = ready =autoDetect =scanning = flagB = false;
                        codeList =codeList2 = null;
                        remainingCount = totalCards;
                        resultTextA=resultTextB =textC ="";
                        hasEMarker = false;
                        turnCount=0;
                        fullText= lastText = centerText = "";
                        resetTexts();
                        cardManager.dealCards(startMode);
                        playManager.resetCards(true);
                        tableManager.resetLabels();
                        textLeft = textB = "";

                        AppActions.checkCardExpiry(context, gDate);
                       break;



                    case 9999:
                        String str = (String) msg.obj;
                        textC =str;
                        char[] textC = str.toCharArray();
                        int le = textC.length;
                        ArrayList<Integer> codes2 = new ArrayList<>();
                        for (char code : textC) {
                            codes2.add(textRecognizer.toCardValue(code));
                        }

                        if (codes2.size() != 0) {
                            if (codeList2 == null) {
                                codeList2 = codes2;
                                String text2 = "";
                                for (int v : codeList2) {
                                    text2 = text2 + v + " ";
                                    cardManager.removeCard(v);
                                    remainingCount--;
                                }
                                Logger.writeLog("：getPopspcards:::" + text2 + ", " + codeList2.size());
                                Logger.logInfo(tag, "对家手牌手牌：" + text2 + "," + codeList2.size());
                            }

                            playManager.resetCards(true);
                            playManager.processCards(str);
                            tableManager.appendLabel(textRecognizer.normalizeOcrText(str), "popSp");
                        }
                        break;

                    case 10004:
                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");
                        running = false;
                        codeList = null;
                        remainingCount = totalCards;
                        resultTextA = "";
                        hasEMarker = false;
                        ready = scanning = true;
                        fullText =leftCurrent=rightCurrent;
                        cardManager.dealCards(startMode);
                        playManager.resetCards(true);
                        tableManager.resetLabels();
                        textB = "";
                        resetTexts();
                        break;
                }
                return false;
            }
        });
    }

    public void onResult(String str) {

        if (str.length() == 41||str.length() == 40) {

            // 同一文本需连续识别多次才生效
            boolean confirmed = false;
            boolean sameAsCenter =centerText.equals(str);
            if(sameAsCenter){
                if(lastText.equals(str)){
                    if(!fullText.equals(str)){
                        confirmed = true;
                    }
                }else {
                    lastText = str;
                }

            }else {
                centerText = str;
            }

            if (confirmed) {
                if (!running) {
                    this.charLength = str.length();
                    running=true;
                    fullText = str;
                    markEMarker(str);
                    Message msg = Message.obtain();
                    msg.what = 10000;
                    msg.obj = str;
                    handler.sendMessage(msg);
                    if(str.length() == 27){
                        setGameStarted(true);
                    }
                } else {
                    if (checkLength(str, 40,41)) {
                        if (!checkFormat(str, 40,41)) {
                            gameOver();
                        }
                    }
                }
            }

            if ((!str.equals(fullText))&&(!str.equals(textB))){
                String lo ="siDdz—FindSP："+str+",newLen="+str.length()+",BAK="+fullText+",oldLen="+fullText.length();
                Log.e("提示——",lo);
                Logger.writeLog(lo);
                textB =str;
            }
        }
    }

    public void onData(String seat, String cards) {
        boolean isNew = CardRules.isNewPlay(resultTextB, resultTextA, cards);
        if (!isNew) {
            Logger.writeLog("—重复预测：牌值="+cards);
            return;
        }


        boolean canHandle = canMove(seat, cards);
        if (canHandle) {
            String moveResult = handleDirection(seat, cards);
            if (moveResult.length() > 0) {
                markEMarker(moveResult);
                Message msg = Message.obtain();
                msg.what = 10001;
                msg.obj = seat+","+moveResult;
                handler.sendMessage(msg);
            }
        }


    }


    public void setGameStarted(boolean started) {
        if (started) {
            requestBottomCards();
        }
    }

    public void requestBottomCards() {
        try {
            if (!ready) {
                ready = true;
                running = false;
                Thread.sleep(1000);

                Message msg = Message.obtain();
                msg.what = 10004;
                handler.sendMessage(msg);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean containsEnd(String str) {
        return str.indexOf("E") != -1;
    }

    public boolean notContained(String str, String inner) {
        if (str.length() <= 0) {
            return true;
        } else if (!inner.contains(str)) {
            return true;
        }
        return false;
    }

    public void gameOver() {
        try {
            if (autoDetect) {
                gameActive = false;
                autoDetect = false;
                clearAllQueues();
                Log.e(tag, "gameOver = ");
                Message msg = Message.obtain();
                msg.what = 10002;
                handler.sendMessage(msg);
            } else {
                Log.e(tag, "gameOver = 重复 ");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean canMove(String position, String code) {
        boolean hasE = containsEnd(code);
        if (hasE) {
            return true;
        }
        boolean can = false;
        String codePure = code.replace("E", "");
        if (position.equals("left")) {
            if (containsEnd(leftCurrent)) {
                can = notContained(leftCurrent.replace("E", ""), codePure);
            } else {
                return true;
            }
        } else if (position.equals("right")) {
            if (containsEnd(rightCurrent)) {
                can = notContained(rightCurrent.replace("E", ""), codePure);
            } else {
                return true;
            }
        } else if (position.equals("pop")) {
            if (containsEnd(popCurrent)) {
                can = notContained(popCurrent.replace("E", ""), codePure);
            } else {
                return true;
            }
        } else {
            return can;
        }
        return can;
    }

    public void checkEndOfRound() {
        if (remainingCount == 0) {
            if (running) {
                if (textRecognizer.hasAllCardCounts(resultTextA + resultTextB, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 6)) {
                    gameOver();
                }
            }

        }
    }

    public void initComponents() {

        cardManager= new CardTrayVertical(this);
        cardManager.dealCards(startMode);
        cardManager.show();

        playManager  = new CardValueView(this);
        playManager.show();

        tableManager = new VoutThreeView(this);
        tableManager.show();

    }

    public void resetGame() {
        clearAllQueues();
        resetAll();
        ready = running = flagB = false;
        codeList = codeList2 = null;
        remainingCount = totalCards;
        rightCurrent = leftCurrent =fullText=textA="";
        cardManager.dealCards(startMode);
        playManager.resetCards(true);
        tableManager.resetLabels();

    }

    public void pauseModules() {
        playManager.hide();
        tableManager.hide();
        cardManager.hide();
    }

    public void resumeModules() {
        playManager.show();
        tableManager.show();
        cardManager.show();
    }

    public void releaseResources() {
        if (cardManager != null && playManager != null && tableManager != null) {
            resetGame();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (cardManager != null) {
            cardManager.toggle();
        }
        if (playManager != null) {
            playManager.toggle();
        }
        if (tableManager != null) {
            tableManager.toggle();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (resultNotifier != null) {
            resultNotifier.stopForegroundService(this);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);


        try {
            intent.getExtras();

            configKey = intent.getStringExtra("exec");
            gDate = intent.getStringExtra("gdate");

            eCount = 8;
            logDeviceInfo();
            if (handler == null) {
                initComponents();
                initServices();
                initHandler();
            }

            Log.e(tag, "onStartCommand，stringVal=" + configKey + "，gtimes=" + gDate);
        } catch (Exception e) {
            releaseResources();
            e.printStackTrace();
            ServiceStopper2.stopAllServicesWithLog(this, "" + e);
            Logger.writeLog("—异常关闭：" + e + "\n\r");
        }


        return super.onStartCommand(intent, START_STICKY, startId);
    }
}
