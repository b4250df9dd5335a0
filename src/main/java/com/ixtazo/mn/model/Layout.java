/*
 * A label with boxed integer edges and sizes, any of which may be null.
 */
package com.ixtazo.mn.model;

public class Layout {
    public String label;
    public Integer top;
    public Integer left;
    public Integer right;
    public Integer bottom;
    public Integer width;
    public Integer height;
}
