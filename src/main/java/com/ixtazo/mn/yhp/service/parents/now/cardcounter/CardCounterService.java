/*
 * Keeps a running count of the cards still unseen in a card game and shows it in three overlay
 * views, driven by messages posted to a Handler. onStartCommand reads the intent extras, logs
 * screen info, builds the views once, then calls initServices and initMessageHandler. The
 * handler's message codes record the pop hand (9999), the player's own hand and later the extra
 * cards (10000), one play as "player,cards" (10001), the end of a round (10002) and the start of
 * the bottom-card stage (10004). Card values taken from the tray lower remainingCards from
 * totalCards, and most round state lives in fields inherited from ParentService.
 */
package com.ixtazo.mn.yhp.service.parents.now.cardcounter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.c.game.FourLeftCardView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardCounterView;
import com.ixtazo.mn.yhp.c.l.cardgamehorizontal.CardTrayHorizontal;
import com.ixtazo.mn.yhp.service.image.ForegroundNotifier;
import com.ixtazo.mn.yhp.service.parents.ParentService;
import com.ixtazo.mn.yhp.service.parents.info.SessionInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CardCounterService extends ParentService
{

    /**
     * Receives one line of text per hand or play and is cleared whenever a round resets.
     */
    private FourLeftCardView playRecorder;

    private String tag = "BaseSrDdzService";

    private boolean enabled = false;

    /**
     * Lowered by one for every card value removed from the tray and restored to totalCards at
     * 10002, 10004 and resetGame; nothing stops it going below zero.
     */
    private int remainingCards = 108;
    private int totalCards = 108;

    /**
     * Within this class, only 10002 writes this, setting it back to 0.
     */
    private int cardIndex = 0;

    /**
     * Passed to cardHolder.dealCards each time the tray is refilled.
     */
    private int playerType = 1;

    private CardCounterView tableView;
    private CardTrayHorizontal cardHolder;

    private Context appContext;
    private String gameDate;

    private int lineColor = 15131875;
    private int textColor = 16777215;

    /**
     * A new Handler is assigned on every initMessageHandler call; releaseResources removes the
     * pending messages of the current one.
     */
    private Handler messageHandler;


    /**
     * Sets the inherited strings to empty and the flags to false, and nulls myCardValues so the
     * next 10000 message counts as a first hand; popCardValues and remainingCards are left for
     * resetGame to restore.
     */
    private void resetState()
    {
        lastRecord = pendingCmd = lastSent = "";
        leftCurrent = leftPrevCheck = leftPrev = "";
        rightCurrent = rightPrevCheck = rightPrev = "";
        lastOpponent = lastMine = prevCmd = "";
        popCurrent = popPrevCheck = popPrev = "";
        selfTurn = roundActive = false;
        myCardValues = null;
        myCards = outCards = "";
    }

    public void initMessageHandler()
    {
        Log.e("aaaaa", "aaaaaa");
        messageHandler = new Handler(new Handler.Callback()
        {
            /**
             * Callback interface you can use when instantiating a Handler to avoid
             * having to implement your own subclass of Handler.
             *
             * @param msg A {@link Message Message} object
             * @return True if no further handling is desired
             */
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 9999:
                    {

                        // msg.obj must be a String for codes 9999, 10000 and 10001, or the cast
                        // throws ClassCastException.
                        String popSp = (String) msg.obj;
                        popCards = popSp;

                        char[] popChars = popSp.toCharArray();
                        int length = popChars.length;
                        ArrayList<Integer> popList = new ArrayList<>();
                        if (length == 18 || length == 19)
                        {
                            // in 18- or 19-character strings the character after 'E' is skipped
                            for (int i = 0; i < length; i++)
                            {
                                popList.add(cardMatcher.toCardValue(popChars[i]));
                                if (popChars[i] == 'E')
                                {
                                    // Together with the loop's i++ this moves two places, so an
                                    // 18-character string with one 'E' yields 17 values: for
                                    // "3E5…" the '3' and 'E' are read and the '5' is skipped.
                                    i += 1;
                                }
                            }
                        } else
                        {
                            for (char c : popChars)
                            {
                                popList.add(cardMatcher.toCardValue(c));
                            }
                        }

                        int size = popList.size();
                        // An empty string decodes to nothing and returns early, so neither the
                        // count nor the views change.
                        if (size == 0)
                            return false;

                        String endCardStr = "";
                        // Only the first 9999 of a round removes cards; later ones refresh
                        // popCards and the views without touching the count, since popCardValues
                        // stays set until 10002, 10004 or resetGame.
                        if (popCardValues == null)
                        {

                            popCardValues = popList;
                            for (int popCard : popList)
                            {
                                endCardStr += popCard + " ";
                                cardHolder.removeCard(popCard);
                                remainingCards--;

                            }

                            Logger.writeLog("：getPopspcards:::" + endCardStr + ", " + popList.size());
                            Logger.logInfo(tag, "对家手牌手牌：" + endCardStr + "," + popList.size());

                        }


                        // The counter view gets the raw string and the recorder gets the
                        // normalized text, labelled "popSp".
                        tableView.reset(true);
                        tableView.recordCardString(popSp);
                        String popCardPos = cardMatcher.normalizeOcrText(popSp);
                        playRecorder.appendText(popCardPos, "popSp");


                    }
                    break;

                    case 10000:
                    {
                        // Takes appContext and the "gdate" extra; the same call ends the 10002
                        // branch.
                        AppActions.checkCardExpiry(appContext, gameDate);
                        myCardsReady = true;

                        String mysp = (String) msg.obj;
                        myCards = mysp;

                        char[] mySelfCharArry = mysp.toCharArray();
                        int length = mySelfCharArry.length;
                        ArrayList<Integer> selfList = new ArrayList<>();
                        if (length == 18 || length == 19)
                        {
                            for (int i = 0; i < length; i++)
                            {
                                selfList.add(cardMatcher.toCardValue(mySelfCharArry[i]));
                                if (mySelfCharArry[i] == 'E')
                                {
                                    i += 1;
                                }
                            }
                        } else
                        {
                            for (char c : mySelfCharArry)
                            {
                                selfList.add(cardMatcher.toCardValue(c));
                            }
                        }

                        int size = selfList.size();
                        if (size == 0)
                            return false;

                        String endCardStr = "";
                        // The first hand of a round is stored whole and every card in it is taken
                        // off the tray.
                        if (myCardValues == null)
                        {
                            myCardValues = selfList;
                            for (int myCard : selfList)
                            {
                                endCardStr += myCard + " ";
                                cardHolder.removeCard(myCard);
                                remainingCards--;
                            }

                            Logger.writeLog("：getSelfCARD:::" + endCardStr + ", " + selfList.size());
                            Logger.logInfo(tag, "手牌：" + endCardStr + "," + selfList.size());

                        } else
                        {

                            // Later hands are reduced by multiset difference: each stored value
                            // deletes one equal entry, leaving the added cards. With a stored
                            // [3,3,5] and a new [3,3,3,5,9], [3,9] remains, so two cards are
                            // removed and remainingCards drops by 2. myCardValues is not updated,
                            // so any further 10000 compares against the first hand again.
                            for (int i = 0; i < myCardValues.size(); i++)
                            {
                                int first = myCardValues.get(i);
                                for (int j = 0; j < selfList.size(); j++)
                                {
                                    if (first == selfList.get(j))
                                    {
                                        selfList.remove(j);
                                        break;
                                    }
                                }
                            }
                            for (int endCard : selfList)
                            {
                                endCardStr += endCard + " ";
                                cardHolder.removeCard(endCard);
                                remainingCards--;
                            }

                            Logger.logInfo(tag, "底牌" + endCardStr);

                        }


                        tableView.reset(true);
                        tableView.recordCardString(mysp);
                        String color_Value = cardMatcher.normalizeOcrText(mysp);
                        playRecorder.appendText(color_Value, "mySp");

                    }
                    break;

                    case 10001:
                    {

                        String code_uid = (String) msg.obj;
                        // Text before the first comma is the player label and the rest is the
                        // cards; without a comma indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException.
                        String player = code_uid.substring(0, code_uid.indexOf(","));

                        String endCardSpace = "";
                        String sp = code_uid.substring(code_uid.indexOf(",") + 1);
                        // Gathers every raw play string of the round; its length and content are
                        // logged at 10002 before it is cleared.
                        outCards += sp;

                        char[] cars = sp.toCharArray();
                        ArrayList<Integer> outCardList = new ArrayList<>();
                        // No 'E' skipping here, unlike 9999 and 10000: every character becomes one
                        // card value.
                        for (char car : cars)
                        {
                            outCardList.add(cardMatcher.toCardValue(car));
                        }


                        for (int card : outCardList)
                        {
                            endCardSpace += card + " ";
                            cardHolder.removeCard(card);
                            remainingCards--;
                        }

                        tableView.recordCardString(sp);


                        char[] pgame_Char = sp.toCharArray();


                        // Names are built per character and joined without separators for the
                        // recorder line and the log.
                        ArrayList<String> pokerName = new ArrayList<>();
                        for (char local_sp : pgame_Char)
                        {
                            pokerName.add(cardMatcher.toCardName(local_sp));
                        }

                        String endPokerName = "";
                        for (String name : pokerName)
                        {
                            endPokerName += name;
                        }


                        Logger.writeLog("：出牌—" + endCardSpace + "，剩余：" + remainingCards);
                        playRecorder.appendText(endPokerName, player);
                        Logger.logInfo(tag, player + "?出牌：" + endPokerName + " ，剩余：" + remainingCards);

                    }
                    break;

                    case 10002:
                    {

                        Logger.writeLog("：牌结束啦， 出牌：" + outCards.length() + "，" + outCards + "\n");
                        Logger.logInfo(tag, "牌结束啦:: " + outCards.length() + "，" + outCards);
                        // Ends the round: clears both hands, refills the tray and restores
                        // remainingCards to totalCards, so the count starts over for the next
                        // round.
                        playing = roundActive = selfTurn = myCardsReady = false;
                        popCardValues = myCardValues = null;
                        popCards = myCards = "";
                        remainingCards = totalCards;
                        outCards = "";
                        hasEMarker = false;
                        cardIndex = 0;
                        bottomCardsReady = false;
                        lastSent = pendingCmd = lastRecord = "";
                        resetCardStrings();
                        cardHolder.dealCards(playerType);
                        tableView.reset(true);
                        playRecorder.clearTexts();
                        lastCards = "";
                        AppActions.checkCardExpiry(appContext, gameDate);
                    }
                    break;

                    case 10003:
                    {
                        Logger.logInfo(tag, "牌值扫描:: ");
                    }
                    break;

                    case 10004:

                        Logger.writeLog("New 获取底牌 \n\r");
                        Logger.logInfo(tag, "获取底牌:: ");

                        // Unlike 10002, this keeps popCards and sets
                        // bottomCardsReady and selfTurn. leftCurrent takes rightCurrent's value
                        // before lastRecord copies it, so the order of these two lines matters.
                        roundActive = false;
                        // popCards is kept, but nulling popCardValues lets the next 9999 remove
                        // cards again.
                        myCardValues = popCardValues = null;
                        remainingCards = totalCards;
                        outCards = "";
                        hasEMarker = false;
                        bottomCardsReady = selfTurn = true;
                        leftCurrent = rightCurrent;
                        lastRecord = leftCurrent;

                        cardHolder.dealCards(playerType);
                        tableView.reset(true);
                        playRecorder.clearTexts();
                        resetCardStrings();


                        break;

                    default:
                        break;
                }
                // Returning false also lets the Handler run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });

    }

    /**
     * onStartCommand calls this only while cardHolder is null, so the three views are built once
     * per service instance; each is shown right after it is made.
     */
    public void initModules()
    {

        cardHolder = new CardTrayHorizontal(this);
        cardHolder.dealCards(playerType);
        cardHolder.show();

        tableView = new CardCounterView(this);
        tableView.show();

        playRecorder = new FourLeftCardView(this);
        playRecorder.show();

    }

    /**
     * Calls resetState, then also clears popCardValues and the counters that resetState leaves
     * alone, and refills the tray so the count restarts at totalCards.
     */
    public void resetGame()
    {
        clearAllQueues();

        resetState();
        selfTurn = roundActive = playing = false;
        myCardValues = popCardValues = null;
        remainingCards = totalCards;
        rightCurrent = leftCurrent = lastRecord = lastOpponent = "";


        cardHolder.dealCards(playerType);
        tableView.reset(true);

        playRecorder.clearTexts();

    }

    /**
     * Each capture object is set to null after it is closed, released or stopped, so a second call
     * skips it; the views are toggled and the handler's queue emptied before the foreground state
     * ends.
     */
    public void releaseResources()
    {

        resetGame();
        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
        if (virtualDisplay != null)
        {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }


        cardHolder.toggle();
        tableView.toggle();
        playRecorder.toggle();

        messageHandler.removeCallbacksAndMessages(null);
        foregroundNotifier.stopForegroundService(this);

    }

    public void logDeviceInfo()
    {
        // The cast avoids integer division; a 1080×2340 screen gives 2.1666…, which ROUND_HALF_UP
        // to three places makes 2.167.
        double ratioWH = (double) screenHeight / screenWidth;
        BigDecimal bg = new BigDecimal(ratioWH);
        double ratio = bg.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Also sets the inherited scale ratios, and onStartCommand runs this before initModules
        // and initServices.
        heightRatio = (double) screenHeight / refHeight;
        widthRatio = (double) screenWidth / refWidth;
        String strInfo = "启动：" + SessionInfo.describe()
                + "：类型—" + playerType
                + "，分辨=" + screenWidth + " , " + screenHeight + " , " + heightRatio + " , " + widthRatio + " , " + ratio;
        Logger.writeLog(strInfo);
        Logger.logError("记牌器", strInfo);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding throws, so the service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service is its own Context, which checkCardExpiry later receives.
        appContext = this;
        ForegroundNotifier.startForegroundNotification(this, this);
        Log.e(tag, "onCreate");
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        releaseResources();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(tag, " onStartCommand  flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);


        // With a null intent, execCommand and gameDate keep whatever values they already hold.
        if (intent != null)
        {
            intent.getExtras();


            execCommand = intent.getStringExtra("exec");
            gameDate = intent.getStringExtra("gdate");
        }
        logDeviceInfo();
        // Views are built once, while initServices and a fresh message handler come with every
        // start command.
        if (cardHolder == null)
        {
            initModules();
        }
        initServices();
        initMessageHandler();


        Log.e(tag, "onStartCommand，stringVal=" + execCommand + "，gtimes=" + gameDate);
        // super.onStartCommand runs twice per command, and the value returned is from the second
        // call.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


}
