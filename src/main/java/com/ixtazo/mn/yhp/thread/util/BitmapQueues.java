package com.ixtazo.mn.yhp.thread.util;

import android.graphics.Bitmap;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The shared bitmap queues between the capture services and their worker threads: each queue is
 * one field, and its producers and consumers use that one name.
 */
public class BitmapQueues {

    /**
     * Frames taken before the round starts (hand and table state), read by the hand readers as
     * their "spcard" input.
     */
    public static final Queue<Bitmap> spCardQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Frames taken while the bottom cards (底牌) are looked for. */
    public static final Queue<Bitmap> dipaiQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Full frames during the round, which the out-area readers cut into played-card areas. */
    public static final Queue<Bitmap> outFrameQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Hand-area frames during the round, read by the hand readers as their "havesp" input. */
    public static final Queue<Bitmap> havespQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** The player's own hand as the hand readers pass it on, read by the OCR threads. */
    public static final Queue<Bitmap> selfQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Played-card crops of the left player. */
    public static final Queue<Bitmap> leftQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Played-card crops of the right player. */
    public static final Queue<Bitmap> rightQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Played-card crops of the opposite/own (pop) area. */
    public static final Queue<Bitmap> popQueue = new ConcurrentLinkedQueue<Bitmap>();

    /** Played-card crops of the second opposite player (four players). */
    public static final Queue<Bitmap> poprQueue = new ConcurrentLinkedQueue<Bitmap>();

    /* Queues with a single name. */
    public static final Queue<Bitmap> auxQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> backupQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueB = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueD = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueI = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueK = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueL = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueM = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueN = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueO = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueP = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bitmapQueueR = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bottomLeftQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bottomRightQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> bottomSayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> camelQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> capturedFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> cardQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> cardSizeQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> centerLeftQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> centerQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> centerRightQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> cpCardQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> cropFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> deQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> dfsohb = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> doneQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> eighthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> eleventhQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> extraOutBitmapQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> extraQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> fifthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> firstQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> fourteenthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> fourthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> fpCardQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> fpSourceQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue10 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue11 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue12 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue13 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue14 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue2 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue3 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue4 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue7 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueue9 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueD = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueE = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueJ = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueK = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueL = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueM = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueN = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueO = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueP = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> frameQueueR = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> gbtke1 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> grayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> hsvQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> jietsd = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> jietupic = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> jtadd = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> leftEdgeQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> leftOutBackupQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> leftOutExtraQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> leftSayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> maskedQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> mixedQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> modeQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> mouAdd = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> msgpwe = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> muosuj = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> nbBitmaps = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> nbQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> nineteenthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> ninthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> opponentFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> outPopCards = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> outputQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> overlayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> p3 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> p4 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> p5 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> p7 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> pairQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> partnerHandFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> partnerHandQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> pendingDealQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> pendingFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> pendingPopQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> playQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popFrameQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popHandQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popLeftQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popResultQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popRightQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popSp = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popSpCrops = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popSpFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popSpQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> poprOuts = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popupQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> ppQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue0 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue1 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue10 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue11 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue12 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue13 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue14 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue2 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue3 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue4 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue5 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue6 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue7 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue8 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queue9 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueB = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueE = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueEight = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueEleven = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueFive = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueFour = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueFourteen = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueH = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueI = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueK = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueL = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueM = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueN = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueNine = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueOne = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueSeven = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueSix = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueTen = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueThirteen = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueThree = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueTwelve = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> queueTwo = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> readQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> recentBitmaps = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> reserveQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> resultFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> rightEdgeQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> rightOutBackupQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> rightOutExtraQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> rightSayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> secondQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfOutBackupQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfOutExtraQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfOutQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfPlayBitmaps = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfPlayQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> selfPopQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> seqOan = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> seventhQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sfdk = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> shunsd = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sideQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sideQueueD = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sideQueueE = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sideQueueF = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> sixthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spCardAltQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spCardCrops = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spFrameQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spNbPopQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spPopQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spStateQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spareQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spareQueueH = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spareQueueI = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spareQueueJ = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spareQueueK = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> spfpQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> stillQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> tagSourceQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> tenthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> thirdQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> thirteenthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> topFrames = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> topLeftQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> topQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> topRightQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> twelfthQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> twentiethQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> ufmk = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> vunok1 = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> wunsdl = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> wzbcme = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> wzbcol = new ConcurrentLinkedQueue<Bitmap>();
}
