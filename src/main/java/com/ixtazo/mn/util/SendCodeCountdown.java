/*
 * Drives a resend-code countdown on a bound TextView through a Handler that re-posts one message
 * id every tickInterval. start resets remainingTime and posts the first message at once. Each
 * message while time remains disables the view, shows the whole seconds left and schedules the
 * next, and the message after time runs out re-enables the view with the resend text. The view is
 * held weakly, so the chain stops once it has been collected. With the defaults, 60 messages show
 * 60 down to 1 seconds, and the 61st, about 60 seconds after start, re-enables the view.
 */
package com.ixtazo.mn.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 发送验证码倒计时。
 * 使用Handler实现。
 */
public class SendCodeCountdown {

    // Handler处理的消息标识
    private final int tickMessageId = 10010;
    // 倒计时总时间
    private long totalDuration = 1000 * 60;
    // 在倒计时过程中，文本的提示
    private String resendText = "重新发送";
    // 倒计时间隔，默认1秒
    private long tickInterval = 1000;
    // 倒计时剩余时间
    private long remainingTime;
    // 绑定发送按钮
    private WeakReference<TextView> viewRef;
    /**
     * These are color resource ids, resolved through getColor at update time, not color values.
     */
    private int enabledColor = android.R.color.background_dark;
    private int disabledColor = android.R.color.darker_gray;

    public SendCodeCountdown(TextView textView) {
        // 以弱引用持有按钮
        this.viewRef = new WeakReference<>(textView);
    }

    /**
     * 倒计时Handler
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == tickMessageId) {
                // 发送下一条倒计时
                if (remainingTime > 0) {
                    updateViewState(false);
                    remainingTime -= tickInterval;
                    if(viewRef.get() != null) {
                        tickHandler.sendEmptyMessageDelayed(tickMessageId, tickInterval);
                    }
                } else {
                    updateViewState(true);
                }
            }
        }
    };

    /**
     * 更新视图状态
     * @param enabled 使能
     */
    private void updateViewState(boolean enabled) {
        TextView sendBtn = viewRef.get();
        if(sendBtn != null) {
            if(enabled) {
                // An already clickable view keeps its current text and color.
                if(sendBtn.isClickable()) {
                    return;
                }
                sendBtn.setClickable(enabled);
                sendBtn.setTextColor(sendBtn.getResources().getColor(enabledColor));
                sendBtn.setText(resendText);
            }else {
                // 需要更新Button的UI
                if (sendBtn.isClickable()) {
                    sendBtn.setClickable(enabled);
                    sendBtn.setTextColor(sendBtn.getResources().getColor(disabledColor));
                }
                // Integer division shows whole seconds before the subtraction, e.g. 59000 ms shows
                // 59.
                long showTime = remainingTime / 1000;
                sendBtn.setText(showTime + "秒后" + resendText);
            }
        }
    }

    /**
     * 开始进入倒计时周期
     */
    public SendCodeCountdown start() {
        remainingTime = totalDuration;
        tickHandler.sendEmptyMessage(tickMessageId);
        return this;
    }

    /**
     * 设置可用和不可用的颜色
     */
    public SendCodeCountdown setColors(int enabledColor, int disabledColor) {
        this.enabledColor = enabledColor;
        this.disabledColor = disabledColor;
        return this;
    }

    /**
     * 设置总倒计时时间
     * @param totalDurationTime 总倒计时时间
     */
    public SendCodeCountdown setTotalDuration(long totalDurationTime) {
        this.totalDuration = totalDurationTime;
        return this;
    }

    /**
     * 设置对Button的点击处理事件监听
     * @param listener 事件监听器
     */
    public SendCodeCountdown setClickHandler(final View.OnClickListener listener) {
        TextView sendBtn = viewRef.get();
        if(sendBtn != null) {
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dropping any pending tick before start keeps two countdown chains from
                    // running at once. The caller's listener runs after the countdown has begun.
                    tickHandler.removeMessages(tickMessageId);
                    start();
                    listener.onClick(v);
                }
            });
        }
        return this;
    }

}
