package com.ixtazo.mn.yhp.thread.util;

import android.graphics.Bitmap;

import java.util.Queue;

/** Other names of the queues in {@link BitmapQueues}. */
public class FrameQueues {
    public static final Queue<Bitmap> dipaiQueue = BitmapQueues.bitmapQueueG;
    public static final Queue<Bitmap> frameQueue = BitmapQueues.selfQueue;
    public static final Queue<Bitmap> handQueue = BitmapQueues.selfQueue;
    public static final Queue<Bitmap> havespQueue = BitmapQueues.bitmapQueueJ;
    public static final Queue<Bitmap> leftOutQueue = BitmapQueues.leftQueue;
    public static final Queue<Bitmap> outFrameQueue = BitmapQueues.bitmapQueueH;
    public static final Queue<Bitmap> partnerHandQueue = BitmapQueues.partnerHandQueue;
    public static final Queue<Bitmap> popOutQueue = BitmapQueues.popQueue;
    public static final Queue<Bitmap> rightOutQueue = BitmapQueues.rightQueue;
    public static final Queue<Bitmap> spcardQueue = BitmapQueues.bitmapQueueC;
}
