/*
 * Shows the display's real pixel size and the window decor view's size when getfbl runs, then
 * reveals a switch that turns a resolution debug mode on or off. Turning the switch on copies the
 * decor size into the shared static fields MyApp.counterC and MyApp.counterD, but only if the
 * decor is larger than the screen in width or height. Turning it off sets both fields back to 0.
 * The switch starts checked when counterC is non-zero, and getfbl must run before the switch can
 * be turned on.
 */
package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.util.log.Logger;

public class FblActivity extends TitleActivity {

    private TextView a_fb; // 分辨率显示
    private TextView b_fb; // decorView大小
    private Switch ts_sw;
    /**
     * x and y hold the display size from the last getfbl call and stay 0 until it runs, as do
     * decorWidth and decorHeight.
     */
    private int x = 0;
    private int y = 0;
    private int decorWidth = 0;
    private int decorHeight = 0;

    public void getfbl(View v) {
        try {
            // 获取屏幕分辨率
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full display size, including areas used by system
            // decorations, so it can differ from the decor view's size.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            x = dm.widthPixels;
            y = dm.heightPixels;

            String str_a = x + "_" + y; // 屏幕分辨率
            // 获取decorView的大小
            View decorView = getWindow().getDecorView();
            // A decor view that has not yet been laid out reports 0 here.
            decorWidth = decorView.getWidth();
            decorHeight = decorView.getHeight();

            String str_b = decorWidth + "_" + decorHeight; // decorView大小

            a_fb.setText(str_a);
            b_fb.setText(str_b);
            ts_sw.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbl);

        setTitle("分辨率");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        a_fb = (TextView) findViewById(R.id.a_fb);
        b_fb = (TextView) findViewById(R.id.b_fb);
        ts_sw = (Switch) findViewById(R.id.ts_sw);

        if (MyApp.counterC > 0) {
            ts_sw.setChecked(true);
        } else {
            ts_sw.setChecked(false);
        }

        ts_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                String logText;

                if (isChecked) {

                    // decorView不大于屏幕分辨率时无需调试
                    if (decorWidth <= x && decorHeight <= y) {
                        DialogUtil.showDialog(FblActivity.this, "提示",
                                "分辨一致，无需调试", "确定");
                        // Unchecking fires this listener again with isChecked false, which resets
                        // both counters and writes the "off" log line.
                        ts_sw.setChecked(false);
                        return;
                    }

                    // A non-zero counterC is what makes the next onCreate start with the switch
                    // checked.
                    MyApp.counterC = decorWidth;
                    MyApp.counterD = decorHeight;
                    logText = "—开启分辨调试模式—" + MyApp.counterC + "," + MyApp.counterD + "\n\r";

                } else {

                    // 关闭分辨调试模式
                    MyApp.counterC = 0;
                    MyApp.counterD = 0;
                    logText = "—关闭分辨调试模式—" + "\n\r";

                }
                Logger.writeLog(logText);
            }
        });

    }

}
