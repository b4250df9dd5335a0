package com.ixtazo.mn.yhp.thread.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A service offers under its lettered name and the worker it starts polls under its own name,
 * from another thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapQueuesTest {

    @Test
    public void aFrameOfferedByTheServiceReachesTheCropperThatPollsIt() throws Exception {
        // LaySanService's children offer each round frame to bitmapQueueH;
        // mn/ocr/thread/OutRegionReader polls sourceQueue.
        final Queue<Bitmap> serviceSide = BitmapQueues.bitmapQueueH;
        final Queue<Bitmap> workerSide = BitmapQueues.sourceQueue;
        final Bitmap frame = Bitmap.createBitmap(720, 405, Bitmap.Config.ARGB_8888);
        final AtomicReference<Bitmap> polled = new AtomicReference<Bitmap>();
        final CountDownLatch done = new CountDownLatch(1);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end) {
                    Bitmap b = workerSide.poll();
                    if (b != null) {
                        polled.set(b);
                        done.countDown();
                        return;
                    }
                    Thread.yield();
                }
            }
        });
        worker.start();
        serviceSide.offer(frame);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(frame, polled.get());
        assertTrue(serviceSide.isEmpty());
    }
}
