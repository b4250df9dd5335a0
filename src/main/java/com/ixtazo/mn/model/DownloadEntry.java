/*
 * Describes one remote resource to fetch: url is where it comes from and checksum is carried along
 * with it, together with any child files.
 */
package com.ixtazo.mn.model;

import java.util.ArrayList;

public class DownloadEntry {
    public String url;

    // 本地文件名（可含相对路径）
    public String fileName;

    // 文件大小，用于判断本地文件是否需要重新下载
    public Integer size;
    public String checksum;

    public ArrayList<DownloadFile> children = new ArrayList<DownloadFile>();
}
