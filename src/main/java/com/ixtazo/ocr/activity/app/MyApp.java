package com.ixtazo.ocr.activity.app;

import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.model.ProjectInfo;

/**
 * 应用入口：保存各界面与识别服务共用的静态状态。
 */
public class MyApp extends Application {

    private static MyApp instance;

    // ---- 配置、用户、时长、当前游戏（start） ----
    /** 服务器配置（core2.ConfigLoader 解析所得） */
    public static AppConfig gameRepository;
    /** 当前启动的游戏及其所在平台 */
    public static String currentGameId = "";
    public static ProjectInfo currentGame;
    public static String currentPlatId = "";
    /** 用户 */
    public static int userId;
    public static int userCoins;
    /** 乐币变动后需重新拉取用户信息 */
    public static boolean needUserRefresh;
    /** 使用时长：到期时间，及是否已过期 */
    public static String x1Value;
    public static boolean isExpired;
    /** 所选平台的游戏包名 */
    public static String gameName;
    /** 记牌运行计数，退出登录与关闭记牌器时清零（account） */
    public static int counterH = 0;
    public static int counterI = 0;

    // 截屏授权（GameActivity / PicActivity 取得，服务读取）
    private MediaProjectionManager projectionManager;
    private int resultCode;
    private Intent projectionIntent;

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public void setProjectionManager(MediaProjectionManager projectionManager) {
        this.projectionManager = projectionManager;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getProjectionIntent() {
        return projectionIntent;
    }

    public void setProjectionIntent(Intent projectionIntent) {
        this.projectionIntent = projectionIntent;
    }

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
    /** 为 1 时布局高度上移 40（ServiceLayoutConfigurer 读取） */
    public static int layoutMode = 0;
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
    /** 屏幕密度（scaledDensity），识别线程按它放大宽度阈值 */
    public static float density = 0;
    /** 全屏界面测得的可视宽、高（FblActivity 写入，截屏服务比对分辨率） */
    public static int counterC = 0;
    public static int counterD = 0;
}
