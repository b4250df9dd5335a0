/*
 * Error screen with the same back, support and retry handling as ErrorActivity, but its message
 * comes from the layout alone: errorText is bound and never set from the intent.
 */
package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.update.NetworkUtil;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;

public class ErrqxActivity extends TitleActivity {
    private String tips = "";
    private TextView errorText;

    //返回键拦截
    @Override
    public void onBackPressed() {
        // Back ends the whole process rather than returning to an earlier screen.
        super.onBackPressed();
        this.finish();
        System.exit(0);
        System.out.println("按下了back键   onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errqx);
        setTitle("错误页面");
        showBackwardView(R.string.text_back, false);
        showForwardView(R.string.btn_forward, false);
        errorText = findViewById(R.id.err_tip);

    }

    public void kefu(View v) {
        try {
            boolean isNet = NetworkUtil.isNetworkAvailable(this);
            if (isNet) {
                // With no support page configured, falls back to ContactHelper; an exception does
                // the same after its toast.
                if (!"".equals(ChannelUrls.kefuUrl)) {
                    AppActions.startActivityAndFinish(this, KefuActivity.class);
                } else {
                    this.qqmet();
                }
            } else {
                ToastUtils.showLongToast(this, "没有可用网络");
            }
        } catch (Exception e) {
            ToastUtils.showLongToast(this, "异常EA01");
            this.qqmet();
        }

    }

    public void qqmet() {
        ContactHelper.qqmet(this);

    }

    //刷新，关闭此页面，重新检测
    public void refresh(View v) {
        boolean isNet = NetworkUtil.isNetworkAvailable(this);
        if (isNet) {
            //网络可用，则加载启动页
            AppActions.startActivityAndFinish(this, CheckActivity.class);
        } else {
            ToastUtils.showLongToast(this, "没有可用网络");
        }
    }

}
