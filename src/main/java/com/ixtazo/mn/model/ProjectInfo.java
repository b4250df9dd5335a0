/*
 * Describes one project as public mutable fields, including its downloadable files and a
 * PercentSet manifest. The list fields start empty and path starts null.
 */
package com.ixtazo.mn.model;

import java.util.ArrayList;

public class ProjectInfo {
    public String code;
    /**
     * FileUtils.touchProjectFiles uses name directly as the base of a .txt file name.
     */
    public String name;
    public String title;
    public String description;
    public String icon;
    public PlatformInfo category;
    public Integer order;
    public String author;
    public String createTime;
    public String updateTime;
    public PercentSet manifest;
    public String path = null;
    public String remark;
    public String status;
    public ArrayList<DownloadFile> files = new ArrayList<DownloadFile>();
    public ArrayList<Object> tags = new ArrayList<Object>();
    public ArrayList<Object> tasks = new ArrayList<Object>();
    public ArrayList<Object> images = new ArrayList<Object>();
    public ArrayList<Object> attachments = new ArrayList<Object>();
}
