/*
 * Finds where a template image appears in a screen image with OpenCV normalized correlation and
 * returns the top-left corners of the hits. Every search clones the source, scores the whole
 * clone, and accepts the best location only if its score is strictly above the caller's threshold.
 * The multi-hit searches then hand that clone to matchAfterMasking, which paints the last hit
 * white in place and rescores, so each further hit is found in an image with all earlier hits
 * erased. The searches differ mainly in the bar used for extra hits and in when they stop;
 * templates are read from app assets by loadAssetBitmap.
 */
package com.ixtazo.mn.yhp.capture;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class TemplateMatcher {
    // 从assets加载位图
    public static Bitmap loadAssetBitmap(String fileName, Context context) {
        AssetManager assetManager = context.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            // A missing asset raises IOException, which is printed and leaves the method returning
            // null. A stream that opens but cannot be decoded also gives null from decodeStream.
            InputStream inputStream = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // 单次匹配：找到最佳匹配位置并绘制
    public static List findSingleMatch(Mat template, Mat source, int flags, String Label, double threshold) {
        System.currentTimeMillis();
        List<Point> matches = new ArrayList<>();


        Mat srcMat = source.clone();
        Mat tplMat = source.clone();

        // An empty template returns null rather than an empty list, after both clones are
        // released.
        if (template.empty()) {
            Log.e("", "未找到资源");
            srcMat.release();
            tplMat.release();
            return null;
        }

        int width = template.width();
        int height = template.height();

        // One score per placement: a 1080-wide, 1920-high source and a 100x50 template give 1871
        // rows by 981 columns.
        int resultRows = tplMat.rows() - template.rows() + 1;
        int resultCols = tplMat.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        // TM_CCOEFF_NORMED scores run from -1 to 1, with 1 an exact match, and each score sits at
        // the top-left corner of the placement it rates.
        Imgproc.matchTemplate(srcMat, template, result, Imgproc.TM_CCOEFF_NORMED);

        // maxVal is the best score and maxLoc its corner; only that one location is examined, so
        // at most one point is returned.
        Core.MinMaxLocResult bestMatch = Core.minMaxLoc(result);

        // 匹配度超过阈值
        if (bestMatch.maxVal > threshold) {
            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(255.0, 0.0, 0.0), 3);
            Log.i(Label, "GetMatching 匹配：" + bestMatch.maxVal + "   ------坐标：" + bestMatch.maxLoc.x + "," + bestMatch.maxLoc.y);

            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));

        } else {
            Log.e("", "GetMatching 不匹配：" + bestMatch.maxVal + "   ------坐标：" + bestMatch.maxLoc.x + "," + bestMatch.maxLoc.y);
        }

        srcMat.release();
        tplMat.release();
        result.release();
        return matches;
    }

    // 对匹配区域进行掩码处理并重新匹配
    public static Core.MinMaxLocResult matchAfterMasking(Mat source, Mat template, int width, int height, Point location) {
        // Writes into source: the width x height box at location gets 255 on every channel, so a
        // hit at (100,40) with a 30x20 template whitens columns 100..129 and rows 40..59. A
        // location taken from maxLoc keeps the box inside the image, since maxLoc.x is at most
        // cols minus the template width. Callers pass their working clone, so the blanks build up
        // over repeated calls and minMaxLoc moves to the next best place.
        int yStart = (int) location.y;
        int xStart = (int) location.x;
        int yEnd = (int) location.y + height;
        int xEnd = (int) location.x + width;

        int channelNum = source.channels();

        // 将已匹配区域设置为白色（255）
        for (int i = xStart; i < xEnd; i++) {
            for (int j = yStart; j < yEnd; j++) {
                // Mat.get and put take row then column, hence (j, i) with j the y index.
                double[] pixel = source.get(j, i);
                for (int k = 0; k < channelNum; k++) {
                    pixel[k] = 255.0;
                }
                source.put(j, i, pixel);
            }
        }

        // 再次进行匹配
        int resultRows = source.rows() - template.rows() + 1;
        int resultCols = source.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        // The whole image is rescored, not only the area near the mask. The result Mat is freed
        // here, while the returned MinMaxLocResult keeps the score and location.
        Imgproc.matchTemplate(source, template, result, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult best = Core.minMaxLoc(result);
        result.release();
        return best;
    }


    // 多匹配模式：最多再找到一个匹配
    public static List findMultipleMatches(Mat template, Mat source, int maxMatches, String Label, double threshold) {
        System.currentTimeMillis();
        List<Point> matches = new ArrayList<>();


        // srcMat is the copy that matchAfterMasking whitens, so the caller's source keeps its
        // pixels.
        Mat srcMat = source.clone();
        Mat tplMat = source.clone();

        if (template.empty()) {
            Log.e("", "未找到资源");
            srcMat.release();
            tplMat.release();
            return null;
        }

        int width = template.width();
        int height = template.height();

        int resultRows = tplMat.rows() - template.rows() + 1;
        int resultCols = tplMat.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        Imgproc.matchTemplate(srcMat, template, result, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult bestMatch = Core.minMaxLoc(result);

        // 匹配度超过阈值
        if (bestMatch.maxVal > threshold) {
            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(255.0, 0.0, 0.0), 1);
            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));

            // The loop starts at 2, so a cap of 2 or less keeps only the first hit. For larger
            // caps, the first pass either adds one more hit above 0.8 and returns, or breaks, so
            // at most two points come back: scores of 0.9 then 0.85 give two, and 0.9 then 0.7
            // give one.
            if (maxMatches > 1) {  //大于一的话继续检测操作
                for (int i = 2; i < maxMatches; i++) {
                    // Extra hits use the fixed 0.8 bar rather than threshold. With threshold 0.75,
                    // a first hit of 0.78 is accepted but stops the loop here.
                    if (bestMatch.maxVal > 0.8) {
                        bestMatch = matchAfterMasking(srcMat, template, width, height, bestMatch.maxLoc); // 重新匹配
                        if (bestMatch.maxVal > 0.8) {
                            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(0.0, 255.0, 0.0), 1);
                            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));
                            srcMat.release();
                            tplMat.release();
                            result.release();
                            return matches;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        srcMat.release();
        tplMat.release();
        result.release();
        return matches;
    }

    // 严格多匹配模式：必须连续匹配
    public static List findMultipleMatchesStrict(Mat template, Mat source, int maxMatches, String Label, double threshold) {
        System.currentTimeMillis();
        List<Point> matches = new ArrayList<>();

        Mat srcMat = source.clone();
        Mat tplMat = source.clone();

        if (template.empty()) {
            Log.e("", "未找到资源");
            srcMat.release();
            tplMat.release();
            return null;
        }

        int width = template.width();
        int height = template.height();

        int resultRows = tplMat.rows() - template.rows() + 1;
        int resultCols = tplMat.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        Imgproc.matchTemplate(srcMat, template, result, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult bestMatch = Core.minMaxLoc(result);

        // 匹配度超过阈值
        if (bestMatch.maxVal > threshold) {
            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(255.0, 0.0, 0.0), 1);
            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));

            // Each pass blanks the last hit and rescores, adding a point while the new best stays
            // above threshold and stopping at the first one that does not. i running from 2 to
            // maxMatches - 1 allows maxMatches - 2 extra passes, so a cap of 8 returns at most
            // seven points.
            if (maxMatches > 1) {  // 大于一的话继续检测操作
                for (int i = 2; i < maxMatches; i++) {
                    if (bestMatch.maxVal > threshold) {
                        bestMatch = matchAfterMasking(srcMat, template, width, height, bestMatch.maxLoc); // 重新匹配
                        if (bestMatch.maxVal > threshold) {
                            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(0.0, 255.0, 0.0), 1);
                            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        srcMat.release();
        tplMat.release();
        result.release();
        return matches;
    }

    // 顺序匹配：支持掩码处理
    public static List findMultipleMatchesSequential(Mat template, Mat source, int maxMatches, String Label, double threshold) {
        System.currentTimeMillis();
        List<Point> matches = new ArrayList<>();

        Mat srcMat = source.clone();
        Mat tplMat = source.clone();

        if (template.empty()) {
            Log.e("", "未找到资源");
            srcMat.release();
            tplMat.release();
            return null;
        }

        int width = template.width();
        int height = template.height();

        int resultRows = tplMat.rows() - template.rows() + 1;
        int resultCols = tplMat.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        Imgproc.matchTemplate(srcMat, template, result, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult bestMatch = Core.minMaxLoc(result);

        // 匹配度超过阈值
        if (bestMatch.maxVal > threshold) {
            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(255.0, 0.0, 0.0), 1);
            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));

            // Unlike the strict search, a failed outer check does not break; the remaining passes
            // simply do nothing. So a first hit between threshold and 0.8 returns a single point.
            if (maxMatches > 1) {  // 大于一的话继续检测操作
                for (int i = 2; i < maxMatches; i++) {
                    if (bestMatch.maxVal > 0.8) {
                        bestMatch = matchAfterMasking(srcMat, template, width, height, bestMatch.maxLoc); // 重新匹配
                        // While rescored hits stay above 0.8 the loop goes on, giving up to
                        // maxMatches - 1 points, seven for a cap of 8.
                        if (bestMatch.maxVal > 0.8) {
                            Imgproc.rectangle(tplMat, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(0.0, 255.0, 0.0), 1);
                            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        srcMat.release();
        tplMat.release();
        result.release();
        return matches;
    }

    // 带匹配标记的多匹配模式：匹配框直接画在传入的 source 上
    public static List findMultipleMatchesMarked(Mat template, Mat source, int maxMatches, String Label, double threshold) {
        List<Point> matches = new ArrayList<>();
        // Boxes go on the caller's source, while masking works on srcMat, cloned before any
        // drawing. So the marks do not affect this search's own rescoring, only later searches on
        // the same source.
        Mat srcMat = source.clone();
        Mat tplMat = source.clone();

        if (template.empty()) {
            Log.e("", "未找到资源");
            srcMat.release();
            tplMat.release();
            return null;
        }

        int width = template.width();
        int height = template.height();

        int resultRows = tplMat.rows() - template.rows() + 1;
        int resultCols = tplMat.cols() - template.cols() + 1;
        Mat result = new Mat(new Size(resultRows, resultCols), org.opencv.core.CvType.CV_32FC1);

        Imgproc.matchTemplate(srcMat, template, result, Imgproc.TM_CCOEFF_NORMED);

        Core.MinMaxLocResult bestMatch = Core.minMaxLoc(result);

        if (bestMatch.maxVal > threshold) {
            // The first hit is marked on the caller's Mat with a 2-pixel box.
            Imgproc.rectangle(source, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(0.0, 0.0, 255.0), 2);
            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));

            if (maxMatches > 1) {
                // attempt counts from 0, but the method still returns after the first extra hit
                // above 0.8, so at most two points result. If the rescored best is 0.8 or less,
                // the outer check fails on every later pass and nothing more is added.
                for (int attempt = 0; attempt < maxMatches; attempt++) {
                    if (bestMatch.maxVal > 0.8) {
                        // 掩码处理并重新匹配
                        bestMatch = matchAfterMasking(srcMat, template, width, height, bestMatch.maxLoc);
                        if (bestMatch.maxVal > 0.8) {
                            Imgproc.rectangle(source, bestMatch.maxLoc, new Point(bestMatch.maxLoc.x + width, bestMatch.maxLoc.y + height), new Scalar(0.0, 255.0, 0.0), 2);
                            matches.add(new Point(bestMatch.maxLoc.x, bestMatch.maxLoc.y));
                            srcMat.release();
                            tplMat.release();
                            result.release();
                            return matches;
                        }
                    }
                }
            }
        }
        // This path covers no hit, a lone first hit, and a second hit that fails the 0.8 bar; all
        // of them free the three Mats the method owns.
        srcMat.release();
        tplMat.release();
        result.release();
        return matches;
    }
}
