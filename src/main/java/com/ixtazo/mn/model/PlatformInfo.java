package com.ixtazo.mn.model;

/**
 * 游戏平台（配置文件 [platN] 段）；every field starts null until assigned.
 */
public class PlatformInfo {
    public String id;
    public String name;
    // 平台应用包名
    public String packs;
    public String version;
    public String downloadUrl;
    public String icon;
    // 平台关键字
    public String mtc;
}
