package com.ixtazo.ocr.activity.app;

import android.app.Application;

/**
 * 应用入口：保存各界面与识别服务共用的静态状态。
 */
public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /* ---- 图像识别共用的静态量 ---- */

    /** 布局缩放：截屏宽度 ÷ 720，手牌线程测得后写入，识别与裁剪线程读取 */
    public static double scale = 0;
    /** 黑边范围 {x, w, x1, w1}，开启黑边时由手牌线程测得 */
    public static int[] valuesX = {0, 0, 0, 0};
    /** 屏宽不是 10 的整数倍时为 1，布局据此平移 */
    public static int counterY = 0;
    /** jpq 布局的高、宽缩放与比例（ScreenScaler 写入） */
    public static float valueP = 0;
    public static float valueQ = 0;
    public static float valueR = 0;
    /** 托盘/圆角偏移（HongshiLayout、CardLayoutConfig 写入） */
    public static float valueU = 0;
    /** jpq 手牌区与出牌区的牌尺寸 {min, max, rowMin, rowMax} */
    public static float[] sensorValuesS = {0, 0, 0, 0};
    public static float[] sensorValuesT = {0, 0, 0, 0};
    /** 牌宽（未缩放） */
    public static float cardWidth = 0;
}
