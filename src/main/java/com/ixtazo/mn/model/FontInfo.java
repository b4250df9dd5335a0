/*
 * Plain record of four public strings: key, label, value and remark.
 */
package com.ixtazo.mn.model;

public class FontInfo {
    public String key;
    public String label;
    public String value;
    public String remark;
}
