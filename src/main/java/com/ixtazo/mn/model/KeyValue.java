/*
 * Plain pair of a public string key and a string value.
 */
package com.ixtazo.mn.model;

public class KeyValue {
    public String key;
    public String value;
}
