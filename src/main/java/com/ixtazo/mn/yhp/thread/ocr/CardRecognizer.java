/*
 * Cleans card-image bitmaps and reads text from them. recognizeText and recognizeSpecial are the
 * entry points: each masks fixed strips, binarizes through colorMatcher, then runs contour filters
 * (filterBlobsOut, filterBlobs, filterBlobsDilate) before calling regionMasker.recognizeCardAlt
 * and stripping spaces from its result. Each filter turns the bitmap into an OpenCV Mat, finds
 * outer contours, and tests each bounding box against size and position rules that depend on
 * gameName and on the tag or type passed in. Rejected boxes are handed to
 * regionMasker.blankRegion. gameName and isSpecialGame are set once in the constructor and select
 * those rules for every later call.
 */
package com.ixtazo.mn.yhp.thread.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.ocr3.CardOcr;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.image.BitmapEdgeScanner;
import com.ixtazo.mn.yhp.service.image.MatBitmapConverter;
import com.ixtazo.mn.yhp.thread.util.CopencvUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class CardRecognizer
{
  /**
   * Used both for blanking rectangles and for the final recognizeCardAlt call; built in the
   * constructor from the tess data path.
   */
  private CardOcr regionMasker;
  private CopencvUtil opencvUtil;
  private BitmapEdgeScanner bitmapCropper;
  /**
   * Supplies binarize, which both entry points call before any contour filtering.
   */
  private com.ixtazo.mn.yhp.service.image.CardRecognizer colorMatcher;
  /**
   * Simple name of the context from ServiceStopper2. Every game-specific branch matches substrings
   * of it with contains, so the order of the if-chains decides which rule applies when several
   * substrings match.
   */
  private String gameName = "";
  private Context context;
  /**
   * True only for the six names tested in the constructor; recognizeText adds a filterBlobsOut
   * pass with the "out" tag only when it is set.
   */
  private boolean isSpecialGame = false;
  /**
   * Dilation size that filterBlobs and filterBlobsDilate pass to the native dilate; dilateSizeSp
   * replaces it only for Child_Gg with a type containing "sp".
   */
  private double dilateSize = 2.0D;
  private double dilateSizeSp = 3.0D;
  /**
   * Multiplied by 10 in the Child_XlDdzService rule of filterBlobsOut. It starts at 0, and at 0
   * the test width < baseHeight * 10 cannot pass.
   */
  private double baseHeight = 0.0D;

  /**
   * Creates the helpers and reads the game name. If any step throws, the error is logged,
   * stopAllServices is called, and fields not yet assigned keep their defaults.
   */
  public CardRecognizer(String tessDataPath, Context ctx)
  {
    try
    {
      this.regionMasker = new CardOcr(tessDataPath, ctx);
      this.gameName = ServiceStopper2.getContextSimpleName(ctx);
      this.context = ctx;
      this.opencvUtil = new CopencvUtil();
      this.colorMatcher = new com.ixtazo.mn.yhp.service.image.CardRecognizer();
      this.bitmapCropper = new BitmapEdgeScanner();
      if ((this.gameName.contains("Child_XlDdzService")) || 
        (this.gameName.contains("Child_Jxqp")) || 
        (this.gameName.contains("Child_Xymj")) || 
        (this.gameName.contains("Child_Dtmj")) || 
        (this.gameName.contains("Child_Xdqp")) || 
        (this.gameName.contains("Child_Hlmj")))
        this.isSpecialGame = true;
      Logger.writeLog("tess init 0");
      
    }
    catch (Exception e)
    {
      Logger.writeLog("tessone 初始化出错:" + e);
      e.printStackTrace(); 
      
      ServiceStopper2.stopAllServices(ctx);
    }
  }

  /**
   * Finds blobs in qC after a native dilation and blanks the rejected ones in qBitmap. It returns
   * the last bitmap blankRegion produced, or qBitmap unchanged when nothing is rejected, and null
   * for a null qC. Callers in this class pass the same bitmap twice; valueO goes straight to the
   * native dilate.
   */
  public Bitmap filterBlobs(Bitmap qC, Bitmap qBitmap, String recogType, double valueO)
  {
    long qStart = System.currentTimeMillis();

    if (qC == null)
    {
      return null;
    }

    Mat qSrcMat = MatBitmapConverter.toMat(qC);
    Mat qProcessedMat = qSrcMat.clone();
    // Child_Gg with a type containing "sp" uses size 3.0 and every other case uses 2.0. The
    // dilation is in place, because source and destination are the same native address.
    if ((this.gameName.contains("Child_Gg")) && (recogType.contains("sp")))
    {
      this.opencvUtil.jniImageCardDilate(qProcessedMat.getNativeObjAddr(), qProcessedMat.getNativeObjAddr(), this.dilateSizeSp, valueO);
    }
    else
    {
      this.opencvUtil.jniImageCardDilate(qProcessedMat.getNativeObjAddr(), qProcessedMat.getNativeObjAddr(), this.dilateSize, valueO);
    }
    List<MatOfPoint> contours = new ArrayList();

    Mat hierarchy = new Mat();
    // RETR_EXTERNAL keeps only outermost contours, so holes inside a glyph are not tested on their
    // own; the dilation first merges nearby strokes into one blob.
    Imgproc.findContours(qProcessedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

    Iterator iterator = contours.iterator();
    // i counts iterations so that contours.get(i - 1) is the same contour as wrapper.
    int i = 0;

    Bitmap bmp = qBitmap;
    while (iterator.hasNext())
    {
      MatOfPoint wrapper = (MatOfPoint)iterator.next();

      i++;

      Scalar color = new Scalar(0.0D, 255.0D, 0.0D);
      Imgproc.drawContours(qSrcMat, contours, -1, color, 1);

      Moments crect = Imgproc.moments(wrapper);

      // Vertical centroid m01 / m00. For a contour with zero area both moments are 0, so the
      // double division gives NaN and the int cast turns it into 0. That value fails the centroidY
      // >= rows / 4 test below whenever there are 4 or more rows.
      int centroidY = (int)(crect.m01 / crect.m00);

      Rect boundingRect = Imgproc.boundingRect((MatOfPoint)contours.get(i - 1));

      boolean delItem = false;
      // Exact match on "sp" here, while the choice of dilation size above uses contains.
      if (recogType.equals("sp"))
      {
        // Keeps boxes at least 13 wide and 7 tall that do not span the full height and are no
        // wider than a sixth of the columns (integer division). Example: a 300x60 image keeps
        // widths 13 to 50 and heights 7 to 59.
        if ((boundingRect.width >= 13) && (boundingRect.height >= 7) && 
          (boundingRect.height != qProcessedMat.rows()) && 
          (boundingRect.width <=qProcessedMat.cols() / 6))
        {
          delItem = false;
        }
        else
        {
          delItem = true;
        }

        // Tops below rows / 2.3 count as lower. With 60 rows the limit is 26.08, so y = 27 onward;
        // only the Child_Dtmj rule reads this.
        boolean lowerItem = boundingRect.y > qProcessedMat.rows() / 2.3D;

        if (this.gameName.contains("Child_Dtmj"))
        {
          // Child_Dtmj also drops lower boxes and any box touching the top edge.
          if ((delItem) || (lowerItem) || (boundingRect.y == 0))
            delItem = true;
          else
            delItem = false;
        }
        else if (this.gameName.contains("Child_WxBfDdzHyDdz"))
        {
          // For Child_WxBfDdzHyDdz, a box roughly 13 to 20 wide and 52 to 58 tall in scaled pixels
          // is kept even if the general test rejected it; other boxes keep the earlier verdict.
          // With scale 1.5 this means widths from 19.5 to under 30 and heights over 78 and under
          // 87.
          if ((boundingRect.width >= 13.0 * MyApp.scale) && 
            (boundingRect.width < 20.0 * MyApp.scale) && (
            boundingRect.height > 52.0 * MyApp.scale) && 
            (boundingRect.height < 58.0 * MyApp.scale))
            delItem = false;
        }
        else if (this.gameName.contains("Child_Hlmj"))
        {
          // Child_Hlmj keeps thin tall strokes: 3 to 7 scaled pixels wide and taller than two
          // thirds of the rows.
          if ((boundingRect.width >= 3.0 * MyApp.scale) && 
            (boundingRect.width <= 7.0 * MyApp.scale) && (
            boundingRect.height > qProcessedMat.rows() / 1.5D))
            delItem = false;
        }

        if (delItem)
        {
          // bmp is reassigned so that each later box is blanked on top of the earlier result.
          bmp = this.regionMasker.blankRegion(boundingRect.x, boundingRect.y, 
            boundingRect.width, boundingRect.height, bmp);
        }
      }
      else
      {
        // Non-sp rule. It keeps boxes 7 to 80 * scale wide and at least 7 tall that are not full
        // height and whose centroid is at or below a quarter of the rows. Their top must also be
        // in the upper half, unless the image is 12 to 14 columns wide. Example: with 30 rows the
        // limits are 15 and 7, so in a 100-column image a box at y = 16 is dropped.
        if ((boundingRect.width >= 7) && (
          boundingRect.width <=80.0 * MyApp.scale) && (
          boundingRect.height >= 7) && 
          (boundingRect.height != qProcessedMat.rows()) && (
          (boundingRect.y < qProcessedMat.rows() / 2) || 
          (qProcessedMat.cols() >= 12) && 
          (qProcessedMat.cols() <= 14)) && 
          (centroidY >= qProcessedMat.rows() / 4))
        {
          delItem = false;
        }
        else
        {
          delItem = true;
        }
        if (this.gameName.contains("Child_Dtmj"))
        {
          // Child_Dtmj also requires a height of at least 14.
          if ((boundingRect.height >= 14) && (!delItem))
            delItem = false;
          else
            delItem = true;
        }
        else if (this.gameName.contains("Child_Hlmj"))
        {
          // Same thin-stroke exception as in the sp branch.
          if ((boundingRect.width >= 3.0 * MyApp.scale) && 
            (boundingRect.width <= 7.0 * MyApp.scale) && (
            boundingRect.height > qProcessedMat.rows() / 1.5D))
            delItem = false;
        }

        if (delItem)
        {
          bmp = this.regionMasker.blankRegion(boundingRect.x, boundingRect.y, 
            boundingRect.width, boundingRect.height, bmp);
        }

      }

    }

    // Frees the native Mats and the contour list; the returned bitmap is not affected.
    MatBitmapConverter.releaseMats(qSrcMat, qProcessedMat, hierarchy, contours);

    return bmp;
  }

  /**
   * Removes blobs from qC using game-specific position and size rules, with objectTag selecting
   * the "out" variants. Unlike filterBlobs, it finds contours in qC itself and blanks a fresh
   * mutable copy for each rejected box. It returns null for a null input, and also in the
   * Child_Xymj_SandaiService and Child_Dtmj cases described below; recognizeText skips recognition
   * on null.
   */
  public Bitmap filterBlobsOut(Bitmap qC, String objectTag)
  {
    if (qC == null)
    {
      return null;
    }

    Mat qSrcMat = MatBitmapConverter.toMat(qC);
    Mat qProcessedMat = qSrcMat.clone();

    // Child_Xl names get a native erode of size 1. All other names are converted to gray and
    // inverted, so dark marks become the nonzero foreground that findContours traces.
    if (this.gameName.contains("Child_Xl"))
    {
      this.opencvUtil.jniImageCardErode(qProcessedMat.getNativeObjAddr(), 
        qProcessedMat.getNativeObjAddr(), 1.0D, 1.0D);
    }
    else
    {
      Imgproc.cvtColor(qProcessedMat, qProcessedMat, Imgproc.COLOR_BGR2GRAY);
      Core.bitwise_not(qProcessedMat, qProcessedMat);
    }

    List<MatOfPoint> contours = new ArrayList();

    Mat hierarchy = new Mat();
    Imgproc.findContours(qProcessedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

    Iterator iterator = contours.iterator();
    int i = 0;

    Bitmap result = qC;

    // Default minimum width and height. Only the Child_XlDdzService branch changes them, and the
    // new values stay for later contours in the same call.
    double threshold_High_O = 2.0D;
    double threshold_Width_O = 7.0D;

    boolean add_Threshold_High = false;

    while (iterator.hasNext())
    {
      MatOfPoint wrapper = (MatOfPoint)iterator.next();

      i++;

      Imgproc.moments(wrapper);

      Rect boundingRect = Imgproc.boundingRect((MatOfPoint)contours.get(i - 1));

      // A box that reaches the right edge or spans the full height sets add_Threshold_High. Such a
      // box is blanked after the branch whatever the branch decided, except on Child_Dtmj's early
      // exit.
      if ((boundingRect.x + boundingRect.width != result.getWidth()) && 
        (boundingRect.height != result.getHeight()))
      {
        add_Threshold_High = false;
      }
      else
      {
        add_Threshold_High = true;
      }

      boolean delItem = false;

      // Branches are tested in order, so a name matching an earlier substring never reaches a
      // later one; Child_Jxqp without an "out" tag falls through to the final else.
      if (this.gameName.contains("Child_XlDdzService"))
      {
        // With scale 2, boxes narrower than 6 or shorter than 14 are dropped.
        threshold_High_O = 3.0D * MyApp.scale;
        threshold_Width_O = 7.0D * MyApp.scale;

        if ((boundingRect.width < threshold_High_O) || 
          (boundingRect.height < threshold_Width_O))
        {
          delItem = true;
        }
        else if ((boundingRect.width < this.baseHeight * 10.0D) && 
          (boundingRect.height > result.getHeight() * 0.8D))
        {
          delItem = true;
        }
        else
        {
          delItem = false;
        }

      }
      else if ((this.gameName.contains("Child_Jxqp")) && (objectTag.contains("out")))
      {
        // Three bands of x, at 30 to 45, 70 to 85 and 115 to 130 scaled pixels. A box starting
        // inside a band is dropped only when either side is under 7 scaled pixels.
        boolean show_zjf_cards = (boundingRect.x > 30.0D * MyApp.scale) && (boundingRect.x < 45.0D * MyApp.scale);
        boolean show_dzf_cards = (boundingRect.x > 70.0D * MyApp.scale) && (boundingRect.x < 85.0D * MyApp.scale);
        boolean show_xzf_cards = (boundingRect.x > 115.0D * MyApp.scale) && (boundingRect.x < 130.0D * MyApp.scale);
        if ((show_zjf_cards) || (show_dzf_cards) || (show_xzf_cards))
        {
          delItem = (boundingRect.width < 7.0D * MyApp.scale) || 
            (boundingRect.height < 7.0D * MyApp.scale);
        }
        else
        {
          // Outside the bands the default minimums apply, plus the 7-pixel minimum for boxes
          // starting right of 130 scaled pixels.
          delItem = (boundingRect.width < threshold_High_O) || 
            (boundingRect.height < threshold_Width_O) || (
            (boundingRect.x > 130.0D * MyApp.scale) && ((boundingRect.width < 7.0D * MyApp.scale) || (boundingRect.height < 7.0D * MyApp.scale)));
          // Child_JxqpHs also drops small boxes, under 22 scaled pixels each way, that start
          // within 5 scaled pixels of the top.
          if (this.gameName.contains("Child_JxqpHs"))
          {
            delItem = (delItem) || ((boundingRect.y < 5.0D * MyApp.scale) && 
              (boundingRect.height < 22.0D * MyApp.scale) && (boundingRect.width < 22.0D * MyApp.scale));
          }
        }

        // Shared edge rule: boxes right of 150 scaled pixels that are short or reach the bottom
        // row are dropped, as is anything touching the top or left edge.
        if ((delItem) || ((boundingRect.x > 150.0D * MyApp.scale) && (
          (boundingRect.height < 30.0D * MyApp.scale) || (boundingRect.y + boundingRect.height == qProcessedMat.rows()))) || 
          (boundingRect.y == 0) || (boundingRect.x == 0))
        {
          delItem = true;
        }
        else
        {
          delItem = false;
        }

        if (this.gameName.contains("Child_JxqpPy"))
        {
          // Child_JxqpPy is stricter right of 150 scaled pixels. There it keeps only boxes at
          // least 35 scaled pixels tall and no wider than 35, and it drops a box 22 or 23 wide
          // that starts within 6 rows of the top.
          if ((delItem) || ((boundingRect.x > 150.0D * MyApp.scale) && (
            ((boundingRect.y < 6) && (boundingRect.width >= 22) && (boundingRect.width <= 23)) || 
            (boundingRect.height < 35.0D * MyApp.scale) || (boundingRect.width > 35.0D * MyApp.scale))))
          {
            delItem = true;
          }
          else
          {
            delItem = false;
          }
        }
      }
      else if (this.gameName.contains("Child_Xymj"))
      {
        // Child_Xymj repeats the Child_Jxqp "out" rules without the Hs and Py extras.
        delItem = false;
        if (objectTag.contains("out"))
        {
          boolean show_zjf_cards = (boundingRect.x > 30.0D * MyApp.scale) && (boundingRect.x < 45.0D * MyApp.scale);
          boolean show_dzf_cards = (boundingRect.x > 70.0D * MyApp.scale) && (boundingRect.x < 85.0D * MyApp.scale);
          boolean show_xzf_cards = (boundingRect.x > 115.0D * MyApp.scale) && (boundingRect.x < 130.0D * MyApp.scale);
          if ((show_zjf_cards) || (show_dzf_cards) || (show_xzf_cards))
          {
            delItem = (boundingRect.width < 7.0D * MyApp.scale) || 
              (boundingRect.height < 7.0D * MyApp.scale);
          }
          else
          {
            delItem = (boundingRect.width < threshold_High_O) || 
              (boundingRect.height < threshold_Width_O) || 
              ((boundingRect.x > 130.0D * MyApp.scale) && ((boundingRect.width < 7.0D * MyApp.scale) || (boundingRect.height < 7.0D * MyApp.scale)));
          }

          if ((delItem) || ((boundingRect.x > 150.0D * MyApp.scale) && ((boundingRect.height < 30.0D * MyApp.scale) || (boundingRect.y + boundingRect.height == qProcessedMat.rows()))) || 
            (boundingRect.y == 0) || (boundingRect.x == 0))
          {
            delItem = true;
          }
          else
          {
            delItem = false;
          }
          // For Child_Xymj_SandaiService, a box that reaches the bottom and is taller than half
          // the rows makes the whole call return null at once.
          if ((this.gameName.contains("Child_Xymj_SandaiService")) && 
            (boundingRect.y + boundingRect.height == qProcessedMat.rows()) && 
            (boundingRect.height > qProcessedMat.rows() / 2))
            return null;
        }
        else
        {
          // Non-out rule. It drops specks starting below rows / 1.2, thin or short boxes right of
          // 120 scaled pixels, boxes under the minimums, and boxes wider than 80 scaled pixels.
          // With 48 rows, specks count only when they start below y 40.
          delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
            ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

          if ((boundingRect.x > 120.0D * MyApp.scale) && 
            ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D)))
          {
            delItem = true;
          }

          if ((boundingRect.width < threshold_High_O) || 
            (boundingRect.height < threshold_Width_O) || (
            boundingRect.width > 80.0D * MyApp.scale))
          {
            delItem = true;
          }
        }
      }
      else if (this.gameName.contains("Child_Wl"))
      {
        // Child_Wl uses the same two rule sets as Child_Xymj.
        delItem = false;
        if (objectTag.contains("out"))
        {
          boolean show_zjf_cards = (boundingRect.x > 30.0D * MyApp.scale) && (boundingRect.x < 45.0D * MyApp.scale);
          boolean show_dzf_cards = (boundingRect.x > 70.0D * MyApp.scale) && (boundingRect.x < 85.0D * MyApp.scale);
          boolean show_xzf_cards = (boundingRect.x > 115.0D * MyApp.scale) && (boundingRect.x < 130.0D * MyApp.scale);
          if ((show_zjf_cards) || (show_dzf_cards) || (show_xzf_cards))
          {
            delItem = (boundingRect.width < 7.0D * MyApp.scale) || 
              (boundingRect.height < 7.0D * MyApp.scale);
          }
          else
          {
            delItem = (boundingRect.width < threshold_High_O) || 
              (boundingRect.height < threshold_Width_O) || (
              (boundingRect.x > 130.0D * MyApp.scale) && ((boundingRect.width < 7.0D * MyApp.scale) || (boundingRect.height < 7.0D * MyApp.scale)));
          }

          if ((delItem) || ((boundingRect.x > 150.0D * MyApp.scale) && (
            (boundingRect.height < 30.0D * MyApp.scale) || (boundingRect.y + boundingRect.height == qProcessedMat.rows()))) || 
            (boundingRect.y == 0) || (boundingRect.x == 0))
          {
            delItem = true;
          }
          else
          {
            delItem = false;
          }
        }
        else
        {
          delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
            ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

          if ((boundingRect.x > 120.0D * MyApp.scale) && 
            ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D)))
          {
            delItem = true;
          }

          if ((boundingRect.width < threshold_High_O) || 
            (boundingRect.height < threshold_Width_O) || (
            boundingRect.width > 80.0D * MyApp.scale))
          {
            delItem = true;
          }

        }

      }
      else if (this.gameName.contains("Child_Hlmj"))
      {
        // Child_Hlmj moves the right-side cut to 80 scaled pixels. Its non-out form also drops
        // boxes taller than half the rows that reach the bottom edge.
        if (objectTag.contains("out"))
        {
          delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
            ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

          if ((boundingRect.x > 80.0D * MyApp.scale) && 
            ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D)))
          {
            delItem = true;
          }

          if ((boundingRect.width < threshold_High_O) || 
            (boundingRect.height < threshold_Width_O) || (
            boundingRect.width > 80.0D * MyApp.scale))
          {
            delItem = true;
          }
        }
        else
        {
          delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
            ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

          if ((boundingRect.x > 80.0D * MyApp.scale) && 
            ((boundingRect.width < 3) || (boundingRect.height < qProcessedMat.rows() / 1.9D)))
          {
            delItem = true;
          }

          if ((boundingRect.width < threshold_High_O) || 
            (boundingRect.height < threshold_Width_O) || (
            boundingRect.width > 80.0D * MyApp.scale) || ((
            boundingRect.y + boundingRect.height == result.getHeight()) && (boundingRect.height > qProcessedMat.rows() / 2)))
          {
            delItem = true;
          }

        }

      }
      else if (this.gameName.contains("Child_Dtmj"))
      {
        delItem = false;
        if (objectTag.contains("out"))
        {
          // Child_Dtmj out rule. It drops boxes under 5 tall or wider than 37 scaled pixels, and
          // short boxes starting in 19 to 37 or beyond 55 scaled pixels. It also drops boxes right
          // of 50 scaled pixels that touch the bottom.
          boolean shortOrWide = (boundingRect.height < 5) || (
            boundingRect.width > 37.0 * MyApp.scale);
          boolean sideItem = ((boundingRect.x > 19.0D * MyApp.scale) && 
            (boundingRect.x < 37.0D * MyApp.scale) || (
            boundingRect.x > 55.0D * MyApp.scale)) && 
            (boundingRect.height < 20.0D * MyApp.scale);

          boolean add_line_threshold = (boundingRect.x > 50.0D * MyApp.scale) && 
            (boundingRect.y + boundingRect.height == qProcessedMat.rows());
          // If the image width is within 208 to 240 or 275 to 300 scaled pixels and a
          // bottom-touching box appears, the loop stops and null is returned. With scale 1, a
          // 220-column image with a box at x 60 reaching the last row triggers this.
          if ((((qProcessedMat.cols() < 240.0 * MyApp.scale) && (qProcessedMat.cols() > 208.0 * MyApp.scale)) || 
            ((qProcessedMat.cols() < 300.0 * MyApp.scale) && (qProcessedMat.cols() > 275.0 * MyApp.scale))) && 
            (add_line_threshold))
          {
            add_Threshold_High = false;
            result = null;
            delItem = false;
            break;
          }
          else
          {
            delItem = (shortOrWide) || (sideItem) || (add_line_threshold);
          }

        }
        else
        {
          // Non-out Child_Dtmj keeps every box unless it touches the right edge or spans the full
          // height.
          delItem = false;
        }

      }
      else if (this.gameName.contains("Child_Xdqp"))
      {
        // Child_Xdqp applies the generic rule with the right-side cut at 90 scaled pixels.
        delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
          ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

        if ((boundingRect.x > 90.0D * MyApp.scale) && 
          ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D)))
        {
          delItem = true;
        }
        if ((boundingRect.width < threshold_High_O) || 
          (boundingRect.height < threshold_Width_O) || (
          boundingRect.width > 80.0D * MyApp.scale))
        {
          delItem = true;
        }
      }
      else
      {
        // Generic rule for all other names. The right-side cut is at 80 scaled pixels, or 100 for
        // Child_Jxqp with an "sp" tag.
        delItem = (boundingRect.y > qProcessedMat.rows() / 1.2D) && 
          ((boundingRect.width < 3.0D * MyApp.scale) || (boundingRect.height < 3.0D * MyApp.scale));

        boolean leftItem = (boundingRect.x > 80.0D * MyApp.scale) && 
          ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D));

        if ((boundingRect.width < threshold_High_O) || 
          (boundingRect.height < threshold_Width_O) || 
          (boundingRect.width > 80.0D * MyApp.scale))
        {
          delItem = true;
        }

        if ((this.gameName.contains("Child_Jxqp")) && 
          (objectTag.contains("sp")))
        {
          leftItem = (boundingRect.x > 100.0D * MyApp.scale) && 
            ((boundingRect.width < 2) || (boundingRect.height < qProcessedMat.rows() / 1.9D));
        }

        if (leftItem)
        {
          delItem = true;
        }

      }

      // Each rejected box is blanked on a new mutable copy from Bitmap.copy, so blankRegion never
      // receives the bitmap passed in.
      if ((delItem) || (add_Threshold_High))
      {
        Bitmap.Config EConfig = result.getConfig();
        Bitmap bmp = result.copy(EConfig, true);

        result = this.regionMasker.blankRegion(boundingRect.x, 
          boundingRect.y, boundingRect.width, boundingRect.height, bmp);
      }
    }
    MatBitmapConverter.releaseMats(qSrcMat, qProcessedMat, hierarchy, contours);
    return result;
  }

  /**
   * Main recognition path: masks, binarizes and filters qC, then returns the text from
   * recognizeCardAlt with spaces removed. otherType chooses the filter and is also passed to
   * recognizeCardAlt. Any exception is printed and gives the empty string, as does an image 14
   * pixels or smaller on either side.
   */
  public String recognizeText(Bitmap qC, String qRecogType, int threshold, int color1, int color2, int color3, double dilate_size_others, int otherType)
  {
    String recognizedText = "";
    try
    {
      Bitmap qBitmap = null;
      // Child_Xymj and Child_Wl blank a strip 40 wide and 2 tall at the top right before the size
      // check.
      if ((this.gameName.contains("Child_Xymj")) || (this.gameName.contains("Child_Wl")))
      {
        qBitmap = this.regionMasker.blankRegion(qC.getWidth() - 40, 0, 
          40, 2, qC);
      }
      else
      {
        qBitmap = qC;
      }
      int s_right = qC.getWidth();

      // Width is read from qC and height from the possibly masked bitmap; a 14x100 image stops
      // here.
      if ((s_right <= 14) || (qBitmap.getHeight() <= 14))
      {
        Log.e("OCR", "s_right=" + s_right + "，w=" + qBitmap.getWidth() + "，h=" + qBitmap.getHeight());
        qBitmap.recycle();
        return recognizedText;
      }
      
      
      // Binarizes with the caller's threshold; every filter below works on this output.
      qBitmap = this.colorMatcher.binarize(qBitmap, (int)threshold);

      if (this.gameName.contains("Child_Xdqp"))
      {
        // Child_Xdqp passes x = width - 9 * scale, y = 1, width - 2 and 9 * scale to blankRegion.
        qBitmap = this.regionMasker.blankRegion(qBitmap.getWidth() - (int)(9.0D * MyApp.scale), 1, qBitmap.getWidth() - 2, 
          (int)(9.0D * MyApp.scale), 
          qBitmap);
      }
      else if ((this.gameName.contains("Child_Jxqp")) || (this.gameName.contains("Child_Xymj")) || (this.gameName.contains("Child_Wl")))
      {
        // Child_Jxqp, Child_Xymj and Child_Wl pass x = width - 1, y = 1, width - 1 and height - 1.
        qBitmap = this.regionMasker.blankRegion(qBitmap.getWidth() - 1, 1, qBitmap.getWidth() - 1, qBitmap.getHeight() - 1, 
          qBitmap);
      }

      // filterBlobsOut may return null here, which skips recognition below.
      if (this.isSpecialGame)
      {
        qBitmap = filterBlobsOut(qBitmap, 
          "out");
      }

      if (qBitmap != null)
      {
        if (!this.gameName.contains("Child_Xdqp"))
        {
          Bitmap qClonedBitmap;
          // otherType 1 blanks the top 3 rows up to width - 1 before filterBlobs, and 4 does the
          // same over the full width. 3 and 5 call filterBlobs directly. Any other value blanks 2
          // rows and uses filterBlobsDilate instead.
          if (otherType == 1)
          {
            qClonedBitmap = this.regionMasker.blankRegion(0, 0, 
              qBitmap.getWidth() - 1, 3, qBitmap);
            qBitmap = filterBlobs(qClonedBitmap, qClonedBitmap, 
              qRecogType, dilate_size_others);
          }
          else if (otherType == 3)
          {
            
            qBitmap = filterBlobs(qBitmap, qBitmap, 
              qRecogType, dilate_size_others);
          }
          else if (otherType == 4) {
            qClonedBitmap = this.regionMasker.blankRegion(0, 0, 
              qBitmap.getWidth() , 3, qBitmap);

            qBitmap = filterBlobs(qClonedBitmap, qClonedBitmap, 
              qRecogType, dilate_size_others);
          }
          else if (otherType == 5) {
            qBitmap = filterBlobs(qBitmap, qBitmap, 
              qRecogType, dilate_size_others);
          }
          else {
            qClonedBitmap = this.regionMasker.blankRegion(0, 0, 
              qBitmap.getWidth() - 1, 2, qBitmap);

            qBitmap = filterBlobsDilate(qClonedBitmap, qClonedBitmap, 
              qRecogType, dilate_size_others);
          }
        }
        else
        {
          // Child_Xdqp always uses filterBlobs, whatever otherType is.
          qBitmap = filterBlobs(qBitmap, qBitmap, 
            qRecogType, dilate_size_others); }
        recognizedText = this.regionMasker.recognizeCardAlt(qBitmap, qRecogType, 
          color1, color2, color3, 
          otherType).replace(" ", "");

      }

      qBitmap.recycle();
  
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return recognizedText;
  }

  /**
   * Recognition path that masks the top-left 40x2 strip and may trim the width using findLeftEdge.
   * It then crops, binarizes, runs filterBlobsOut with qRecogType as its tag and one more filter,
   * and calls recognizeCardAlt. It returns the empty string on any exception, or when the kept
   * width is 400 or less or the height 20 or less.
   */
  public String recognizeSpecial(Bitmap qC, String qRecogType, int threshold, int color1, int color2, int color3, double sp_dilate, int sp_otherType, int isNotCheckLeft)
  {
    String recognizedText = "";
    try
    {
      Bitmap qBitmap = null;

      Bitmap clonedCutBitmap = this.regionMasker.blankRegion(0, 0, 
        40, 2, qC);

      // Child_Wl also masks the top-right 40x2 strip.
      if (this.gameName.contains("Child_Wl"))
      {
        clonedCutBitmap = this.regionMasker.blankRegion(
          clonedCutBitmap.getWidth() - 40, 0, 40, 2, clonedCutBitmap);
      }

      Bitmap qClonedBitmap = clonedCutBitmap;

      int sp_right;
      // isNotCheckLeft 0 asks findLeftEdge for the width to keep, passing 140, or 85 for
      // Child_Hlmj and Child_bflnyxDdz; any other value keeps the full width.
      if (isNotCheckLeft == 0)
      {
        int checkWidthValue = 140;
        if ((this.gameName.contains("Child_Hlmj")) || (
          (this.gameName.contains("Child_bflnyxDdz"))))
          checkWidthValue = 85;

        sp_right = this.regionMasker.findLeftEdge(clonedCutBitmap, 
          checkWidthValue);
      }
      else
      {
        sp_right = clonedCutBitmap.getWidth();
      }
      // Example: if findLeftEdge returns 380, processing stops here even on a wide image, because
      // sp_right must exceed 400.
      if ((sp_right <= 400) || (qClonedBitmap.getHeight() <= 20))
      {
        Log.e("OCR", "sp_right=" + sp_right + "，ImgW=" + qClonedBitmap.getWidth());

        Logger.writeLog("SpcheckErr：sp_right=" + sp_right + "，ImgW=" + qClonedBitmap.getWidth());

        qClonedBitmap.recycle();
        return recognizedText;
      }

      // Crops from the left edge to sp_right at full height.
      Bitmap qCutBitmap = this.bitmapCropper.cropRect(
        qClonedBitmap, 0, 0, sp_right, qClonedBitmap.getHeight());

      qCutBitmap = this.colorMatcher.binarize(qCutBitmap, (int)threshold);

      // qRecogType is the tag here, so only a type containing "out" reaches the out-specific rules
      // of filterBlobsOut.
      qClonedBitmap = filterBlobsOut(qCutBitmap, qRecogType);

      // sp_otherType 1 uses filterBlobs; any other value uses filterBlobsDilate.
      if (sp_otherType == 1)
      {
        qBitmap = filterBlobs(qClonedBitmap, qClonedBitmap, qRecogType, 
          sp_dilate);
      }
      else {
        qBitmap = filterBlobsDilate(qClonedBitmap, qClonedBitmap, 
          qRecogType, sp_dilate);
      }
      recognizedText = this.regionMasker.recognizeCardAlt(qBitmap, qRecogType, 
        color1, color2, color3, 
        sp_otherType).replace(" ", "");

      qBitmap.recycle();

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return recognizedText;
  }

  /**
   * Same loop as filterBlobs but with one rule for all games, applied after a native dilation of
   * size 2.0. Boxes are blanked when they are under 4 wide, under rows / 3.5 tall, under half the
   * rows tall and under 7 wide, or full height. Example: with 42 rows it drops heights under 12,
   * heights under 21 with width under 7, and height 42. It returns null for a null qC.
   */
  public Bitmap filterBlobsDilate(Bitmap qC, Bitmap qBitmap, String recogType, double valueO)
  {
    long qStart = System.currentTimeMillis();

    if (qC == null)
    {
      return null;
    }

    Mat qSrcMat = MatBitmapConverter.toMat(qC);
    Mat qProcessedMat = qSrcMat.clone();

    this.opencvUtil.jniImageCardDilate(qProcessedMat.getNativeObjAddr(), qProcessedMat.getNativeObjAddr(), this.dilateSize, valueO);

    List<MatOfPoint> contours = new ArrayList();

    Mat hierarchy = new Mat();
    Imgproc.findContours(qProcessedMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

    Iterator iterator = contours.iterator();
    int i = 0;

    Bitmap bmp = qBitmap;
    while (iterator.hasNext())
    {
      MatOfPoint wrapper = (MatOfPoint)iterator.next();

      i++;

      Scalar color = new Scalar(0.0D, 255.0D, 0.0D);
      Imgproc.drawContours(qSrcMat, contours, -1, color, 1);

      Moments crect = Imgproc.moments(wrapper);

      double rw = crect.m01;
      double rh = crect.m00;

      Rect boundingRect = Imgproc.boundingRect((MatOfPoint)contours.get(i - 1));

      boolean delItem = (boundingRect.width < 4) || 
        (boundingRect.height < qProcessedMat.rows() / 3.5D);
      delItem = (delItem) || (boundingRect.height < qProcessedMat.rows() / 2) && 
        (boundingRect.width < 7);
      delItem = (delItem) || (boundingRect.height == qProcessedMat.rows());

      if (delItem)
      {
        bmp = this.regionMasker.blankRegion(boundingRect.x, boundingRect.y, 
          boundingRect.width, boundingRect.height, bmp);
      }

    }

    // bmp is the last blanked bitmap, or qBitmap itself when no box was rejected.
    MatBitmapConverter.releaseMats(qSrcMat, qProcessedMat, hierarchy, contours);
    return bmp;
  }
}
