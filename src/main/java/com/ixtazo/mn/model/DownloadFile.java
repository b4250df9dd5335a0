/*
 * Names one downloadable file by its source url and expected size.
 */
package com.ixtazo.mn.model;

public class DownloadFile {
    public String name;

    public String url;

    public Integer size;
}
