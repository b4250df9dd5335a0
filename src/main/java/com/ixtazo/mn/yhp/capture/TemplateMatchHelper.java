/*
 * Wraps TemplateMatcher for whole-screenshot checks: each matching method copies the Bitmap into a
 * new Mat, runs one search with its own fixed threshold and hit cap, and turns the returned corner
 * points into a count, a yes/no answer or the list itself. Templates come from loadScaledTemplate,
 * which hands back an empty Mat when scale is 0 or less. Every search answers an empty template
 * with null, so the counting methods then give 0, containsMatch gives false, and findMatches and
 * findLooseMatches give null.
 */
package com.ixtazo.mn.yhp.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class TemplateMatchHelper {
    // 统计两个边框模板的匹配数之和
    public static int countEdgeMatches(Mat templateLeft, Mat templateRight, Bitmap screenshot) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);

        // The marker boxes go onto sourceMat, which is local, so they are dropped on return. A
        // null list (empty template) counts as zero.
        List<Point> leftMatches = TemplateMatcher.findMultipleMatchesMarked(
                templateLeft, sourceMat, 4, "OUT_E1", 0.81);
        // The right template is searched in sourceMat after the left pass has drawn its boxes
        // there, so those marks are part of the image it is scored against.
        List<Point> rightMatches = TemplateMatcher.findMultipleMatchesMarked(
                templateRight, sourceMat, 4, "OUT_E2", 0.81);
        sourceMat.release();
        // Each list holds at most two points, so the sum runs from 0 to 4; one left hit and two
        // right hits give 3.
        int count = 0;
        if (leftMatches != null && leftMatches.size() > 0) {
            count += leftMatches.size();
        }
        if (rightMatches != null && rightMatches.size() > 0) {
            count += rightMatches.size();
        }
        return count;
    }

    // 加载并缩放模板图（scale<=0 时返回空 Mat）
    public static Mat loadScaledTemplate(double scale, Context ctx, String filePath) {
        Mat templateMat = new Mat();
        // A scale of 0 or below skips loading entirely and returns the empty Mat, which every
        // matcher treats as a missing template.
        if (scale > 0) {
            Bitmap bmpTemplate = TemplateMatcher.loadAssetBitmap(filePath, ctx);
            Utils.bitmapToMat(bmpTemplate, templateMat);
            // Sizes are truncated, not rounded: a 101x50 asset at scale 0.75 becomes 75x37.
            int width = (int) (bmpTemplate.getWidth() * scale);
            int height = (int) (bmpTemplate.getHeight() * scale);
            // templateMat is both input and output of the resize, so only the scaled pixels are
            // kept.
            Imgproc.resize(templateMat, templateMat, new Size(width, height));
            Log.e("模板图大小", templateMat.cols() + "," + templateMat.rows() + "," + scale);
        }
        return templateMat;
    }

    // 单模板单次匹配
    public static boolean containsMatch(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);
        // Only the single best placement is considered, so this is true exactly when that score is
        // above 0.87.
        List<Point> matches = TemplateMatcher.findSingleMatch(template, sourceMat, 8, Label, 0.87);
        sourceMat.release();
        return matches != null && matches.size() > 0;
    }

    // 计算单模板匹配数
    public static int countMatches(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);

        // This search returns at most two points, so the count is 0, 1 or 2. The first hit needs a
        // score above 0.82, and a second needs one above 0.8 once the first area is blanked.
        List<Point> matches = TemplateMatcher.findMultipleMatches(
                template, sourceMat, 8, Label, 0.82);
        sourceMat.release();
        return matches != null && matches.size() > 0 ? matches.size() : 0;
    }

    // 获取匹配位置列表
    public static List<Point> findMatches(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);
        // The list can be null for an empty template, so callers must check before iterating.
        List<Point> matches = TemplateMatcher.findMultipleMatches(
                template, sourceMat, 8, Label, 0.82);
        sourceMat.release();
        return matches;
    }

    // 检查宽松匹配
    public static List<Point> findLooseMatches(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);
        // The strict search applies 0.75 to every hit and, with a cap of 8, can return up to seven
        // points.
        return TemplateMatcher.findMultipleMatchesStrict(
                template, sourceMat, 8, Label, 0.75);
    }

    // 统计宽松匹配数
    public static int countLooseMatches(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);
        // Same search as countMatches with the first-hit bar lowered to 0.75; a second hit still
        // needs a score above 0.8.
        List<Point> matches = TemplateMatcher.findMultipleMatches(
                template, sourceMat, 8, Label, 0.75);
        sourceMat.release();
        return matches != null && matches.size() > 0 ? matches.size() : 0;
    }

    // 连续位置匹配统计
    public static int countSequentialMatches(Mat template, Bitmap screenshot, String Label) {
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(screenshot, sourceMat);
        // This search keeps blanking and rescoring while scores stay above 0.8, so with a cap of 8
        // it can count up to seven hits. A first hit scoring between 0.75 and 0.8 counts as one.
        List<Point> matches = TemplateMatcher.findMultipleMatchesSequential(
                template, sourceMat, 8, Label, 0.75);
        sourceMat.release();
        return matches != null && matches.size() > 0 ? matches.size() : 0;
    }
}
