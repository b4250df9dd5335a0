package com.ixtazo.mn.card.state;

/**
 * 点击防抖：同一种点击在间隔内只放行第一次
 */
public class ClickThrottle {
    // 两次放行之间的最短间隔(毫秒)
    public static final long MIN_INTERVAL = 1000;

    private static long lastResetTime = 0;
    private static long lastClickTime = 0;

    /**
     * 重置按钮：距上次放行不足 MIN_INTERVAL 时拒绝
     */
    public static synchronized boolean canReset() {
        long now = System.currentTimeMillis();
        if (now - lastResetTime < MIN_INTERVAL) {
            return false;
        }
        lastResetTime = now;
        return true;
    }

    /**
     * 其它按钮(开始等)：距上次放行不足 MIN_INTERVAL 时拒绝
     */
    public static synchronized boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
