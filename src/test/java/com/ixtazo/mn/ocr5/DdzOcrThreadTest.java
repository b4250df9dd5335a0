package com.ixtazo.mn.ocr5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixtazo.mn.yhp.ocr5.OcrRecognizer4;
import com.ixtazo.mn.yhp.ocr7.OcrEngine;
import com.ixtazo.mn.yhp.thread.util.BitmapQueues;
import com.ixtazo.ocr.activity.app.MyApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A screenshot of a hand goes through the Ddz recognition worker and comes back as its cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DdzOcrThreadTest {
    private static final String HAND = "123456789ABCDEABC";

    /** The hand strip as the capture crops it: white card tops with their characters, then table. */
    private static Bitmap handStrip() {
        Bitmap strip = Bitmap.createBitmap(720, 56, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(0xff1e6b3a);
        Paint card = new Paint();
        card.setColor(Color.WHITE);
        canvas.drawRect(0, 0, 20 + HAND.length() * 34, 56, card);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(44);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < HAND.length(); i++) {
            canvas.drawText(String.valueOf(HAND.charAt(i)), 12 + i * 34, 46, ink);
        }
        return strip;
    }

    @Test
    public void aHandOnTheScreenComesBackAsItsCards() throws Exception {
        Child_BfDdzService service = Robolectric.buildService(Child_BfDdzService.class).get();
        // The game's model as the backend serves it: a copy of Debian's English data.
        File tessdata = new File(service.getFilesDir(), ".dj/tessdata");
        assertTrue(tessdata.mkdirs() || tessdata.isDirectory());
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(),
                new File(tessdata, "djl_new_jj.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(OpenCVLoader.initDebug());
        MyApp.scale = 1.0; // a 720-wide capture

        DdzOcrThread worker = new DdzOcrThread(service, service);
        BitmapQueues.selfQueue.add(handStrip());
        worker.setLandscape(true);
        Thread thread = new Thread(worker);
        thread.start();
        long end = System.currentTimeMillis() + 30000;
        while (service.hands.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        worker.setLandscape(false);
        thread.join(5000);

        assertEquals(Collections.singletonList(HAND), service.hands);
    }

    /** A 120 x 40 white strip with a black 10 x 16 mark high up (x 10) and a 10 x 14 mark low down (x 40). */
    private static Bitmap twoMarks() {
        Bitmap strip = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        canvas.drawRect(10, 4, 20, 20, ink);
        canvas.drawRect(40, 24, 50, 38, ink);
        return strip;
    }

    @Test
    public void outsideSpModeAMarkStartingInTheLowerHalfOfAWideStripIsFilled() {
        Child_BfDdzService service = Robolectric.buildService(Child_BfDdzService.class).get();
        assertTrue(OpenCVLoader.initDebug());
        MyApp.scale = 1.0;
        Bitmap strip = twoMarks();

        Bitmap byRecognizer = new OcrRecognizer4("djl_new_jj", service).filterCards(strip, strip, "pop", 1.0);
        assertEquals(Color.BLACK, byRecognizer.getPixel(15, 12));
        assertEquals(Color.WHITE, byRecognizer.getPixel(45, 30));

        Bitmap byEngine = new OcrEngine("djl_new_jj", service).filterBoxes(strip, strip, "pop", 1.0);
        assertEquals(Color.BLACK, byEngine.getPixel(15, 12));
        assertEquals(Color.WHITE, byEngine.getPixel(45, 30));
    }
}
