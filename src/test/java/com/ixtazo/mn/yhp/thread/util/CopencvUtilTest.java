package com.ixtazo.mn.yhp.thread.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** The rules of the app's image functions, on small RGBA frames drawn here. */
public class CopencvUtilTest {
    private static final Scalar WHITE = new Scalar(250, 250, 250, 255);
    private static final Scalar GREEN = new Scalar(20, 120, 40, 255);
    private static final Scalar BLACK = new Scalar(0, 0, 0, 255);

    private final CopencvUtil util = new CopencvUtil();

    @BeforeClass
    public static void loadOpenCv() {
        assertTrue(OpenCVLoader.initDebug());
    }

    private static Mat frame(int w, int h, Scalar background) {
        return new Mat(h, w, CvType.CV_8UC4, background);
    }

    private static void fill(Mat m, Rect r, Scalar colour) {
        Imgproc.rectangle(m, r.tl(), new Point(r.x + r.width - 1, r.y + r.height - 1), colour, -1);
    }

    @Test
    public void hsvMaskIsWhiteExactlyWhereTheColourIsInRange() {
        Mat src = frame(120, 60, GREEN);
        Rect card = new Rect(20, 10, 40, 30);
        fill(src, card, WHITE);
        fill(src, new Rect(80, 10, 20, 20), new Scalar(230, 30, 30, 255)); // red: saturated, out of range
        Mat dst = new Mat();

        util.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 1, 100);

        assertEquals(CvType.CV_8UC1, dst.type());
        assertEquals(src.size(), dst.size());
        assertEquals(card.area() * 255.0, Core.sumElems(dst).val[0], 0);
        assertEquals(255.0, dst.get(card.y, card.x)[0], 0);
        assertEquals(0.0, dst.get(card.y - 1, card.x)[0], 0);
        assertEquals(0.0, dst.get(15, 85)[0], 0);
    }

    @Test
    public void blobsUnderTheAreaLimitAreDroppedAndNoneLeftLeavesTheMaskEmpty() {
        Mat src = frame(120, 60, GREEN);
        fill(src, new Rect(10, 10, 40, 40), WHITE); // 1600 px
        fill(src, new Rect(80, 10, 10, 10), WHITE); // 100 px
        Mat dst = new Mat();
        util.jniImageOutHsvCom(src.getNativeObjAddr(), dst.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 1, 1400);
        assertEquals(1600 * 255.0, Core.sumElems(dst).val[0], 0);

        Mat none = new Mat();
        util.jniImageOutHsvCom(src.getNativeObjAddr(), none.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 1, 2000);
        assertTrue(none.empty());

        Mat noLimit = new Mat();
        util.jniImageOutHsvCom(frame(30, 30, GREEN).getNativeObjAddr(), noLimit.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 1);
        assertEquals(30, noLimit.cols());
        assertEquals(0, Core.countNonZero(noLimit));
    }

    @Test
    public void modeTwoJoinsTheFacesOfACardCutByItsCharacters() {
        Mat src = frame(80, 40, GREEN);
        fill(src, new Rect(10, 10, 60, 20), WHITE);
        fill(src, new Rect(39, 10, 2, 20), BLACK); // a stroke across the card
        Mat plain = new Mat();
        Mat closed = new Mat();
        util.jniImageOutHsvCom(src.getNativeObjAddr(), plain.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 1, 0);
        util.jniImageOutHsvCom(src.getNativeObjAddr(), closed.getNativeObjAddr(), 0, 0, 170, 180, 30, 255, 2, 0);
        assertEquals(0.0, plain.get(20, 39)[0], 0);
        assertEquals(255.0, closed.get(20, 39)[0], 0);
    }

    @Test
    public void blackBordersGiveTheBandsAndThePictureBetweenThem() {
        Mat src = frame(100, 40, BLACK);
        fill(src, new Rect(12, 0, 80, 40), GREEN);
        fill(src, new Rect(30, 5, 10, 10), BLACK); // black inside the picture is not a band
        int[] bounds = {0, 0, 0, 0};
        Mat dst = new Mat();

        util.jniImageBlack(src.getNativeObjAddr(), dst.getNativeObjAddr(), bounds);

        assertArrayEquals(new int[]{12, 92, 8, 80}, bounds);
        assertEquals(80, dst.cols());
        assertEquals(40, dst.rows());

        int[] none = {0, 0, 0, 0};
        util.jniImageBlack(frame(50, 10, GREEN).getNativeObjAddr(), new Mat().getNativeObjAddr(), none);
        assertArrayEquals(new int[]{0, 50, 0, 50}, none);
    }

    @Test
    public void erodeAndDilateTurnDarkCharactersIntoWhiteBlobs() {
        Mat src = frame(40, 30, WHITE);
        fill(src, new Rect(10, 10, 6, 8), BLACK);
        Mat eroded = src.clone();
        util.jniImageCardErode(eroded.getNativeObjAddr(), eroded.getNativeObjAddr(), 1, 1);
        assertEquals(CvType.CV_8UC1, eroded.type());
        assertEquals(48, Core.countNonZero(eroded));

        Mat dilated = new Mat();
        util.jniImageCardDilate(src.getNativeObjAddr(), dilated.getNativeObjAddr(), 1.5, 2); // 3x3 kernel
        assertEquals(8 * 10, Core.countNonZero(dilated));
    }

    @Test
    public void twoCropsAreJoinedSideBySideCentredVertically() {
        Mat a = frame(10, 20, WHITE);
        Mat b = frame(6, 10, GREEN);
        Mat dst = new Mat();
        util.jniImageCutT(a.getNativeObjAddr(), b.getNativeObjAddr(), dst.getNativeObjAddr());
        assertEquals(16, dst.cols());
        assertEquals(20, dst.rows());
        assertEquals(0.0, dst.get(4, 12)[1], 0);   // above the centred second crop: black
        assertEquals(120.0, dst.get(5, 12)[1], 0); // first row of the second crop
    }

    @Test
    public void suitTemplateCountsEachPlaceItAppears() {
        Mat suit = frame(8, 8, WHITE);
        fill(suit, new Rect(2, 1, 4, 6), BLACK);
        Mat hand = frame(60, 20, WHITE);
        suit.copyTo(hand.submat(new Rect(5, 6, 8, 8)));
        suit.copyTo(hand.submat(new Rect(40, 4, 8, 8)));
        Mat result = new Mat();
        assertEquals(2, CopencvUtil.imgtemp3(hand.getNativeObjAddr(), suit.getNativeObjAddr(), result.getNativeObjAddr(), 101, 0));
        assertEquals(CvType.CV_32FC1, result.type());
        assertEquals(0, CopencvUtil.imgtempcolor(frame(60, 20, WHITE).getNativeObjAddr(), suit.getNativeObjAddr(), result.getNativeObjAddr(), 101, 0));
    }

    @Test
    public void boundsOfTheWhitePartOfAStripInLayoutUnits() {
        Mat strip = Mat.zeros(70, 50, CvType.CV_8UC1);
        fill(strip, new Rect(10, 20, 30, 40), new Scalar(255));
        assertArrayEquals(new int[]{5, 10, 30, 40}, ContourUtil.computeBounds(strip, 2.0, "left"));
        assertArrayEquals(new int[]{0, 0, 50, 70}, ContourUtil.computeBounds(Mat.zeros(70, 50, CvType.CV_8UC1), 2.0, "right"));
    }
}
