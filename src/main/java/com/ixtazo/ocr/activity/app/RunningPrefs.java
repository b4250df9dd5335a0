package com.ixtazo.ocr.activity.app;

import android.content.Context;

import com.ixtazo.mn.check.usetime.TimeLimitChecker;

/**
 * 记牌服务被系统重启（没有启动参数）时，取回当前游戏与使用到期时间。
 */
public class RunningPrefs {

    public static void loadGameState(Context context) {
        // 当前游戏按其编号从服务器配置中取回
        if (MyApp.currentGame == null && MyApp.gameRepository != null) {
            MyApp.currentGame = MyApp.gameRepository.getGame(MyApp.currentGameId);
        }
        // 到期时间从本地使用时长记录中取回（写入 MyApp.x1Value）
        new TimeLimitChecker(context).isTimeValid();
    }
}
