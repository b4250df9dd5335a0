/*
 * Error screen showing the "tips" text from the launching intent, with buttons to reach support,
 * retry the startup check, start an update or download the APK. kefu and refresh check for a
 * network first and only toast when none is available. kefu opens KefuActivity when
 * ChannelUrls.kefuUrl is set and otherwise falls back to ContactHelper. Back ends the whole
 * process.
 */
package com.ixtazo.mn.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.download.UpdateService;
import com.ixtazo.mn.update.ConfigLoader;
import com.ixtazo.mn.update.NetworkUtil;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;

public class ErrorActivity extends TitleActivity {
    private String tips = "";
    private TextView errorText;

    //返回键拦截
    @Override
    public void onBackPressed() {
        // After the default back handling, System.exit(0) ends the process, so back leaves the app
        // instead of returning to an earlier screen.
        super.onBackPressed();
        this.finish();
        System.exit(0);
        System.out.println("按下了back键   onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setTitle("错误页面");
        showBackwardView(R.string.text_back, false);
        showForwardView(R.string.btn_forward, false);
        errorText = findViewById(R.id.err_tip);
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // tips stays "" when there are no extras or no "tips" key, leaving the message blank.
            if (bundle != null && bundle.size() > 0) {
                this.tips = bundle.getString("tips", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        errorText.setText(tips);
    }

    public void kefu(View v) {
        try {
            boolean isNet = NetworkUtil.isNetworkAvailable(this);
            if (isNet) {
                // An empty kefuUrl means there is no in-app support page, so ContactHelper is used
                // instead.
                if (!"".equals(ChannelUrls.kefuUrl)) {
                    AppActions.startActivityAndFinish(this, KefuActivity.class);
                } else {
                    this.qqmet();
                }
            } else {
                ToastUtils.showLongToast(this, "没有可用网络");
            }
        } catch (Exception e) {
            // Any failure on this path still falls back to ContactHelper after the toast.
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


    //手动下载更新
    public void wjgx(View v) {
        try {
            // 手动触发更新
            ConfigLoader.startUpdate(MyApp.gameRepository,this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void downs(View v) {
        try {

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在下载中，请稍候......");
            // The dialog cannot be dismissed by the user while the download starts; it closes once
            // the download service is started.
            progressDialog.setCancelable(false);
            progressDialog.onStart();
            progressDialog.show();

            // Builds the download request for ChannelUrls.APK_DOWNLOAD_URL and starts it from this
            // activity.
            UpdateService.Builder.create(ChannelUrls.APK_DOWNLOAD_URL)
                    .setIcon(12)
                    .setSendBroadcast(true)
                    .build(this);
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
