package com.ixtazo.mn.yhp.thread.util;

import android.graphics.Bitmap;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Other names of the queues in {@link BitmapQueues}. */
public class ImageQueues {
    public static final Queue<Bitmap> leftQueue = BitmapQueues.leftQueue;
    public static final Queue<Bitmap> popLeftQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> popQueue = BitmapQueues.popQueue;
    public static final Queue<Bitmap> popRightQueue = new ConcurrentLinkedQueue<Bitmap>();
    public static final Queue<Bitmap> rightQueue = BitmapQueues.rightQueue;
    public static final Queue<Bitmap> screenQueue = BitmapQueues.bitmapQueueH;
    public static final Queue<Bitmap> selfBitmapQueue = BitmapQueues.selfQueue;
    public static final Queue<Bitmap> selfQueue = BitmapQueues.selfQueue;
}
