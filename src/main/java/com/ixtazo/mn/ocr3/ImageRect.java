package com.ixtazo.mn.ocr3;

/**
 * 一张牌在图中的矩形区域（x, y, 宽, 高），按 x 从左到右排序
 */
public class ImageRect implements Comparable<ImageRect> {
    private int x;
    private int y;
    private int width;
    private int height;

    public ImageRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(ImageRect other) {
        return Integer.compare(x, other.x);
    }
}
