/*
 * Holds one recognized text string with its numeric score and Android Rect bounds. The values can
 * be set only through the three-argument constructor, and toString joins all three with single
 * spaces.
 */
package com.ixtazo.mn.yhp.ocr.model;

import android.graphics.Rect;

public class RecognizedBox {
    private String text;
    private double score;
    private Rect bounds;

    public RecognizedBox() {
    }

    public RecognizedBox(String text, double score, Rect bounds) {
        this.text = text;
        this.score = score;
        this.bounds = bounds;
    }

    public String getText() {
        return text;
    }

    public double getScore() {
        return score;
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return text + " " + score + " " + bounds;
    }
}
