/*
 * Plain record of four public strings: code, label, value and remark.
 */
package com.ixtazo.mn.model;

public class TextInfo {

    public String code;
    public String label;
    public String value;
    public String remark;

}
