/*
 * Screen showing the installed build id beside the latest app version held in
 * MyApp.gameRepository, with handlers that open the download page, run UpdateChecker.doUpdate or
 * open NewsActivity.
 */
package com.ixtazo.mn.activity.xz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.wy.NewsActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.UpdateChecker;
import com.ixtazo.mn.util.AppActions;

public class XzActivity extends TitleActivity {
    public void app_dw(View view) {
        AppActions.openUrlInBrowser(this, this, ChannelUrls.DOWNLOAD_PAGE_URL);
    }

    public void downnapk(View view) {
        UpdateChecker.doUpdate(this,this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xz);

        setTitle("记牌器");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        TextView textView = findViewById(R.id.apk_ver);
        TextView apk_new_ver = findViewById(R.id.apk_new_ver);
        // Current version comes from the verbid string resource, not the package version name.
        textView.setText("当前版本：" + getString(R.string.verbid));
        // On a missing repository or field the stack trace is printed and the label keeps its
        // layout text.
        try {
            apk_new_ver.setText("最新版本：" + MyApp.gameRepository.appVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void see_mssg(View view) {
        AppActions.startActivityQuietly(this, NewsActivity.class);
    }

}
