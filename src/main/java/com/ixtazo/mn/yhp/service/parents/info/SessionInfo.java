/*
 * Builds a "category-title" label from MyApp.currentGame, falling back to "无" when no game is set
 * or reading its fields throws.
 */
package com.ixtazo.mn.yhp.service.parents.info;

import com.ixtazo.ocr.activity.app.MyApp;

public class SessionInfo {
    public static String describe() {
        String desc = "无";
        try {
            if (MyApp.currentGame != null) {
                desc = MyApp.currentGame.category.name + "-" + MyApp.currentGame.title;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desc;
    }
}
