/*
 * Scans Android bitmaps pixel by pixel for near-white or caller-given colors, and crops bitmaps to
 * rectangles. Color tests go through the shared colorMatcher's isColorMatch, with a tolerance of
 * 20 everywhere except countColorPixels. The edge finders walk a row or column and return one of
 * three things: the first matching coordinate, a distance derived from it, or a small sentinel
 * such as -1, 0 or 1 when nothing matches. Several of them require the same column to match on a
 * second row near the bottom. The validity checks take an edge found earlier and accept it when
 * white reappears within a short window beyond it. The crop methods return null when building the
 * result throws.
 */
package com.ixtazo.mn.yhp.service.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

/**
 * Pixel scanners for bitmaps. A pixel counts as white when isColorMatch puts it within 20 of
 * 0xFFFFFF. Most searches need both a given row and a row near the bottom to be white at the same
 * column.
 */
public class BitmapEdgeScanner {

  String tag = "checking::::";

  public static void logStart(Bitmap bitmap, String label) {}
  public static void logEnd(Bitmap bitmap, String label) {}
  /**
   * The one matcher used by every scan in this class; it is protected, so a subclass can swap in
   * its own.
   */
  protected CardRecognizer colorMatcher = new CardRecognizer();

  /**
   * Walks left to right and returns the first column where both row rowY and the last row are
   * white. When no column qualifies it returns 1, and it returns 0 only for a zero-width bitmap.
   * Example: width 5, with both rows white only from x=3 on, gives 3. rowY must lie inside the
   * bitmap or getPixel throws.
   */
  public int findLeftEdge(Bitmap image, int offset, int rowY) {
    int x = 0;
    int d = 20;
    int topY = 1;
    int bottomY = image.getHeight() - 1;
    int width = image.getWidth();
    while (x < width) {
      int topPixel = image.getPixel(x, rowY);
      int bottomPixel = image.getPixel(x, bottomY);
      boolean topIsWhite = colorMatcher.isColorMatch(0xFFFFFF, topPixel, d);
      boolean bottomIsWhite = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, d);

      if (topIsWhite && bottomIsWhite) {
        return x;
      }
      x++;
      if (x >= width) {
        return topY;
      }
    }
    return 0;
  }

  /**
   * Each ratio divides a dimension to give a pixel edge: left = width/leftRatio, top =
   * height/topRatio, right = width/rightRatio, bottom = height/bottomRatio. A ratio of 0 or less
   * falls back to 1 for left and top, to the full height for bottom, and to width minus left for
   * right. Example: 400x300 with ratios 4, 3, 0, 2 gives Rect(100, 100, 300, 150) and a 200x50
   * result.
   */
  public Bitmap cropByRatio(Bitmap src, float leftRatio, float topRatio, float rightRatio, float bottomRatio) {

    Bitmap dest = null;
    try {
      // From here on topRatio holds the top pixel edge, not a ratio.
      topRatio = topRatio > 0 ? src.getHeight() / topRatio : 1;
      float saveBottom = bottomRatio > 0 ? src.getHeight() / bottomRatio : src.getHeight();
      float saveLeft = 1;
      if (leftRatio > 0) {
        saveLeft = src.getWidth() / leftRatio;
      }
      float saveRight = src.getWidth() - saveLeft;
      if (rightRatio > 0) {
        saveRight = src.getWidth() / rightRatio;
      }

      // Casting truncates fractional edges toward zero, so 133.3 becomes 133.
      Rect rect = new Rect((int) saveLeft, (int) topRatio, (int) saveRight, (int) saveBottom);

      Paint paint = new Paint();
      // createBitmap throws on a width or height of 0 or less, for example when right is not past
      // left, and the catch then leaves dest null. RGB_565 keeps no alpha channel.
      dest = Bitmap.createBitmap(rect.width(), rect.height(), Config.RGB_565);
      Canvas canvas = new Canvas(dest);
      // Source and destination rects have the same size, so the region is copied 1:1 without
      // scaling.
      canvas.drawBitmap(src, rect, new Rect(0, 0, dest.getWidth(), dest.getHeight()), paint);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dest;
  }

  /**
   * Rect takes left, top, right, bottom, so x2 and y2 are exclusive edges and the result is (x2 -
   * x1) by (y2 - y1) pixels. It is null when that size is not positive.
   */
  public Bitmap cropRect(Bitmap src, int x1, int y1, int x2, int y2) {

    Bitmap dest = null;
    try {
      Rect rect = new Rect(x1, y1, x2, y2);
      Paint paint = new Paint();
      dest = Bitmap.createBitmap(rect.width(), rect.height(), Config.RGB_565);
      Canvas canvas = new Canvas(dest);
      canvas.drawBitmap(src, rect, new Rect(0, 0, dest.getWidth(), dest.getHeight()), paint);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dest;
  }

  /**
   * Looks right of a known edge w by scanning columns w+2 through w+49 on the middle row and
   * taking the first white one as X. Both samples read that same middle-row pixel. The result is
   * true only when X is positive and more than 100 columns remain to its right. Example: width
   * 800, w 300 and white at 310 leave 490 columns, so true; no white in the window leaves X at 0
   * and gives false.
   */
  public boolean isWidthValidRight(Bitmap bitmap, int w) {
    boolean bool = false;
    int midY = bitmap.getHeight() / 2;
    int i = w + 2;
    int X = 0;
    while (i < (w + 50)) {
      int pixel1 = bitmap.getPixel(i, midY);
      int pixel2 = bitmap.getPixel(i, midY);
      boolean topMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel1, 20);
      boolean bottomMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel2, 20);
      if ((topMatch) && (bottomMatch)) {
        X = i;
        break;
      } else {
        // Reachable only with i at most 1, which needs a negative w.
        if (i - 1 <= 0) {
          X = 0;
          break;
        }
        i++;
      }
    }
    if ((bitmap.getWidth() - X) > 0) {
      if ((bitmap.getWidth() - X) > 100) {
        if (X > 0) {
          bool = true;
        }
      }
    }
    Log.e("测宽3", "w=" + w + ",X=" + X + "，bool=" + bool);
    return bool;
  }

  /**
   * Scans leftward from column maxL down to just above maxL/2, needing white at the same column on
   * row midY and on row maxR, which is used as a y coordinate. The result is true when the first
   * match X is positive and lies 1 to 99 columns left of maxL. Example: maxL 600 with a match at
   * 540 gives 60, so true; a match at 600 itself gives 0 and false.
   */
  public boolean isLengthValidDown(Bitmap bitmap, int midY, int maxL, int maxR) {
    boolean bool = false;
    int i = maxL;
    int X = 0;
    while (i > (maxL / 2)) {
      int pixel1 = bitmap.getPixel(i, midY);
      int pixel2 = bitmap.getPixel(i, maxR);
      boolean topMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel1, 20);
      boolean bottomMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel2, 20);
      if ((topMatch) && (bottomMatch)) {
        X = i;
        break;
      } else {
        i--;
        if (i <= 0) {
          X = 0;
          break;
        }
      }
    }
    Log.e("测长", "w=" + maxL + ",X=" + X);
    int L = maxL - X;
    if (L > 0) {
      if (L < 100) {
        if (X > 0) {
          bool = true;
        }
      }
    }
    return bool;
  }

  /**
   * Same left-to-right search as findLeftEdge, but the second row is 20 above the bottom and the
   * test is always against white. It returns 1 when no column qualifies.
   */
  public int findFirstColumn(Bitmap image, int color, int yRow) {
    int x = 0;
    int bottomY = image.getHeight() - 20;
    int width = image.getWidth();
    while (x < width) {
      int topPixel = image.getPixel(x, yRow);
      int bottomPixel = image.getPixel(x, bottomY);
      boolean topWhitePixel = colorMatcher.isColorMatch(0xFFFFFF, topPixel, 20);
      boolean bottomWhitePixel = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, 20);
      if (topWhitePixel && bottomWhitePixel) {
        return x;
      }
      x++;
      if (x >= width) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Unlike cropByRatio, bottom has no fallback here, and rightRatio trims from the right: right =
   * width - width/rightRatio. Example: 400x300 with ratios 4, 3, 4, 2 gives Rect(100, 100, 300,
   * 150).
   */
  public Bitmap cropByRatioAlt(Bitmap src, float leftRatio, float topRatio, float rightRatio, float bottomRatio) {

    Bitmap dest = null;
    try {
      topRatio = topRatio > 0 ? src.getHeight() / topRatio : 1;

      float saveBottom = src.getHeight() / bottomRatio;
      float saveLeft = 1;
      if (leftRatio > 0) {
        saveLeft = src.getWidth() / leftRatio;
      }
      float saveRight = src.getWidth() - src.getWidth() / rightRatio;

      Rect rect = new Rect((int) saveLeft, (int) topRatio, (int) saveRight, (int) saveBottom);

      Paint paint = new Paint();
      dest = Bitmap.createBitmap(rect.width(), rect.height(), Config.RGB_565);
      Canvas canvas = new Canvas(dest);
      canvas.drawBitmap(src, rect, new Rect(0, 0, dest.getWidth(), dest.getHeight()), paint);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dest;
  }

  /**
   * width and height are taken as right and bottom edges and turned into sizes by subtracting x
   * and y; a width of 0 or less means the bitmap's full width. Example: x 10, y 20, width 110,
   * height 220 copies a 100x200 region. Out-of-bounds values make createBitmap throw, which gives
   * null.
   */
  public Bitmap cropRectSafe(Bitmap source, int x, int y, int width, int height) {
    Bitmap dstBmp = null;
    try {
      if (width <= 0)
        width = source.getWidth();
      width = width - x;
      height = height - y;
      dstBmp = Bitmap.createBitmap(source, x, y, width, height);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dstBmp;
  }

  /**
   * Mirrors isWidthValidRight: it scans leftward from w-2 down to w-59 on the middle row. It
   * accepts the first white column X when X is positive and more than 100 columns lie to its
   * right.
   */
  public boolean isWidthValidLeft(Bitmap bitmap, int w) {
    boolean bool = false;
    int midY = bitmap.getHeight() / 2;
    int i = w - 2;
    int X = 0;
    while (i > (w - 60)) {
      int pixel1 = bitmap.getPixel(i, midY);
      int pixel2 = bitmap.getPixel(i, midY);
      boolean topMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel1, 20);
      boolean bottomMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel2, 20);
      if ((topMatch) && (bottomMatch)) {
        X = i;
        break;
      } else {
        i--;
        if (i <= 0) {
          X = 0;
          break;
        }
      }
    }
    if ((bitmap.getWidth() - X) > 0) {
      if ((bitmap.getWidth() - X) > 100) {
        if (X > 0) {
          bool = true;
        }
      }
    }
    Log.e("测宽2", "w=" + w + ",X=" + X + "，bool=" + bool);
    return bool;
  }

  /**
   * Same test as isLengthValidDown, but maxL is first reduced by 2. The scan therefore starts two
   * columns further left, and the distance L is measured from that shifted value.
   */
  public boolean isLengthValidUp(Bitmap bitmap, int midY, int maxL, int maxR) {
    boolean bool = false;
    maxL = maxL - 2;
    int i = maxL;
    int X = 0;
    while (i > (maxL / 2)) {
      int pixel1 = bitmap.getPixel(i, midY);
      int pixel2 = bitmap.getPixel(i, maxR);
      boolean topMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel1, 20);
      boolean bottomMatch = colorMatcher.isColorMatch(0xFFFFFF, pixel2, 20);
      if ((topMatch) && (bottomMatch)) {
        X = i;
        break;
      } else {
        i--;
        if (i <= 0) {
          X = 0;
          break;
        }
      }
    }
    int L = maxL - X;
    Log.e("测长", "w=" + maxL + ",X=" + X);
    if (L > 0) {
      if (L < 100) {
        if (X > 0) {
          bool = true;
        }
      }
    }
    return bool;
  }


  /**
   * Scans from the rightmost column leftward and returns the first column where row rowY and the
   * last row are both white. Column 0 is never tested, and 0 is returned when nothing matches.
   */
  public int findRightEdge(Bitmap image, int color, int rowY) {
    int maxXResult = 0;
    int bottomMostY = image.getHeight() - 1;
    int maxX = image.getWidth() - 1;

    while (maxX > 0) {
      int topPixel = image.getPixel(maxX, rowY);
      int bottomPixel = image.getPixel(maxX, bottomMostY);
      boolean isTopWhite = colorMatcher.isColorMatch(0xFFFFFF, topPixel, 20);
      boolean isBottomWhite = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, 20);
      if (isTopWhite && isBottomWhite) {
        return maxX;
      }
      maxX--;
    }
    return maxXResult;
  }

  /**
   * Scans row rowY from startX up to endX - 1 for color and returns the first matching x. When
   * none matches, or startX is not below endX, the result stays 0.
   */
  public int findColorInRow(Bitmap image, int color, int startX, int rowY, int endX) {
    int d = 20;
    int x = startX;
    int foundX = 0;
    while (x < endX) {
      int pixel = image.getPixel(x, rowY);
      if (colorMatcher.isColorMatch(color, pixel, d)) {
        foundX = x;
        break;
      }
      x++;
      if (x > endX) {
        foundX = -1;
        break;
      }
    }
    return foundX;
  }

  /**
   * Same search as findRightEdge, but the second row is 20 above the bottom.
   */
  public int findRightEdgeOffset20(Bitmap image, int color, int rowY) {
    int maxXResult = 0;
    int bottomY = image.getHeight() - 20;
    int maxX = image.getWidth() - 1;

    while (maxX > 0) {

      int topPixel = image.getPixel(maxX, rowY);
      int bottomPixel = image.getPixel(maxX, bottomY);
      boolean topMatch = colorMatcher.isColorMatch(0xFFFFFF, topPixel, 20);
      boolean bottomMatch = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, 20);

      if ((topMatch) && (bottomMatch)) {
        maxXResult = maxX;
        break;
      } else {
        maxX--;
      }
    }
    return maxXResult;
  }

  /**
   * Variant with the second row 2 above the bottom.
   */
  public int findRightEdgeOffset2(Bitmap image, int color, int rowY) {
    int maxXResult = 0;
    int bottomY = image.getHeight() - 2;
    int maxX = image.getWidth() - 1;

    while (maxX > 0) {
      int offset = 20;
      int topPixel = image.getPixel(maxX, rowY);
      int bottomPixel = image.getPixel(maxX, bottomY);
      boolean topIsWhite = colorMatcher.isColorMatch(0xFFFFFF, topPixel, offset);
      boolean bottomIsWhite = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, offset);
      if ((topIsWhite) && (bottomIsWhite)) {
        maxXResult = maxX;
        break;
      } else {
        maxX--;
      }
    }
    return maxXResult;
  }

  /**
   * Variant with the second row 40 above the bottom; a bitmap under 40 rows makes getPixel throw
   * on the negative row.
   */
  public int findRightEdgeOffset40(Bitmap image, int color, int rowY) {
    int maxXResult = 0;
    int bottomY = image.getHeight() - 40;
    int maxX = image.getWidth() - 1;
    while (maxX > 0) {
      int offset = 20;
      int topPixel = image.getPixel(maxX, rowY);
      int bottomPixel = image.getPixel(maxX, bottomY);
      boolean topIsWhite = colorMatcher.isColorMatch(0xFFFFFF, topPixel, offset);
      boolean bottomIsWhite = colorMatcher.isColorMatch(0xFFFFFF, bottomPixel, offset);
      if ((topIsWhite) && (bottomIsWhite)) {
        maxXResult = maxX;
        break;
      } else {
        maxX--;
      }
    }
    return maxXResult;
  }

  /**
   * Scans column colIndex downward through the upper half and returns how far the first match lies
   * above the middle row, midY - y. Example: height 400 gives midY 200, so a match at y 30 returns
   * 170. No match returns -1, and a bitmap with midY 0 returns 0.
   */
  public int findTopEdgeUp(Bitmap image, int color, int colIndex) {
    int y = 0;
    int d = 20;
    int midY = image.getHeight() / 2;
    int result = 0;
    while (y < midY) {
      int pixel =image.getPixel(colIndex, y);
      if (colorMatcher.isColorMatch(color, pixel, d)) {
        result = midY - y;
        break;
      }
      y++;
      if (y >= midY) {
        result = -1;
        break;
      }
    }
    return result;
  }

  /**
   * Scans the last row from the left for color and returns the first matching x, except that a
   * match at column 0 is reported as 1. Callers therefore get 0 only when nothing matches, and -1
   * only for a zero-width bitmap.
   */
  public int findBottomLeftEdge(Bitmap image, int color, int yRow) {
    int xResult = -1;
    int x = 0;
    int m = 1;
    int bottomY = image.getHeight() - m;
    int width = image.getWidth();
    boolean bool = true;
    while (x < width) {
      int pixel = image.getPixel(x, bottomY);
      bool = colorMatcher.isColorMatch(color, pixel, 20);
      if (bool) {
        System.out.println("图片LEFT：："+"x="+x+",bottom="+bottomY+","+Integer.toHexString(pixel)+",ckcolor="+pixel+","+color);
        xResult = (x == 0) ? 1 : x;
        break;
      } else {
        x++;
        if (x >= width) {
          xResult = 0;
          break;
        }
      }
    }

    return xResult;
  }

  /**
   * Scans row rowY leftward over the last 49 columns, x from width-1 down to width-49, and returns
   * the distance width - x, so a match in the last column gives 1. When none of those columns
   * match, the loop ends with 0.
   */
  public int findRightColorEdge(Bitmap image, int color, int rowY) {
    int width = image.getWidth();
    int minX = width - 50;
    int maxX = width - 1;
    int xResult = 0;
    int x = maxX;
    while (x > minX) {
      int pixel = image.getPixel(x, rowY);
      boolean topMatch = colorMatcher.isColorMatch(color, pixel, 20);
      if (topMatch) {
        xResult = width - x;
        break;
      } else {
        x--;
        if (x <= (width - 55)) {
          xResult = -1;
          break;
        }
      }
    }
    return xResult;
  }

  /**
   * Scans column colIndex from the top through rows 0 to midY - 1 and returns the first matching
   * row. It returns 0 both for a match at row 0 and for no match.
   */
  public int findTopColorEdge(Bitmap image, int color, int colIndex) {
    int y = 0;
    int d = 20;
    int midY = image.getHeight() / 2;
    int result = 0;
    while (y < midY) {
      int pixel = image.getPixel(colIndex, y);
      boolean bool = colorMatcher.isColorMatch(color, pixel, d);
      if (bool) {
        result = y;
        break;
      }
      y++;
      if (y > midY) {
        result = -1;
        break;
      }
    }
    return result;
  }


  /**
   * Like findTopColorEdge, but it searches rows below height/1.5, the top two thirds; height 300,
   * for example, scans rows 0 to 199. It returns 0 when nothing matches.
   */
  public int findTopColorEdgeThird(Bitmap image, int color, int colIndex) {
    int y = 0;
    int d = 20;
    int dThird = (int) (image.getHeight() / 1.5);
    int result = 0;
    while (y < dThird) {
      int pixel = image.getPixel(colIndex, y);
      boolean bool = colorMatcher.isColorMatch(color, pixel, d);
      if (bool) {
        result = y;
        break;
      } else {
        y++;
        if (y > dThird) {
          result = -1;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Counts the pixels of the whole bitmap within matchRange of color on each channel.
   */
  public int countColorPixels(Bitmap image, int color, int matchRange) {
    int count = 0;
    // Calls getPixel once per pixel, so the cost grows with width times height; a 1000x1000 bitmap
    // means a million calls.
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        if (colorMatcher.isColorMatch(color, image.getPixel(x, y), matchRange)) {
          count++;
        }
      }
    }
    return count;
  }
}
