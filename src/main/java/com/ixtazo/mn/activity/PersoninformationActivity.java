/*
 * Shows the user's basic profile from the "userInfo" preferences (account, WeChat nickname, level,
 * id) together with the OS version and device brand and model, and routes button clicks to other
 * screens. onCreate binds the views, fills in the device info, then hides or shows the bind
 * buttons according to which profile fields are empty. bindwx writes "mob_account" = "1" into the
 * same preferences before it starts a WeChat authorization request. delacct clears the login state
 * and replaces this screen with LoginActivity. A dialog holding a fixed QR drawable is built in
 * onCreate and closes when its image is tapped.
 */
package com.ixtazo.mn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.ClipboardCopier;
import com.ixtazo.mn.util.SessionUtil;
import com.ixtazo.mn.util.WxInstallChecker;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 基本资料
 */
public class PersoninformationActivity extends TitleActivity {

    private Button bindWxButton , bindPhoneButton;
    private TextView mobsVersionText , brandText , ercodeView , ercodeLabel , wxNicknameText ,
            accountText , levelText , userIdText;
    /**
     * Built and styled in onCreate; tapping its image dismisses it.
     */
    private Dialog ewmDialog;//显示二维码图片的弹框

    /**
     * 剪切板设备信息
     */
    public void showDeviceInfo() {
        try {
            mobsVersionText.setText(DeviceInfo.getOsVersion());
            brandText.setText(DeviceInfo.getBrand() + "-" + DeviceInfo.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Looks up the same mobs_brand view as the field; it is final so the listener can capture
        // it, and a tap copies its current text.
        final TextView brandText = (TextView) findViewById(R.id.mobs_brand);
        brandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ClipboardCopier(getApplicationContext(), brandText).copyText();
            }
        });
    }

    /**
     * Opens BindWxActivity.
     */
    public void bindph(View v) {
        AppActions.startActivityQuietly(this, BindWxActivity.class);
    }

    public void bindwx(View v) {
        SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Committed synchronously and before the install check, so the flag is set even when
        // WeChat is missing and no request is sent.
        editor.putString("mob_account", "1");
        editor.commit();
        if (!WxInstallChecker.isWxInstalled(this)) {
            ToastUtils.showLongToast(this, getString(R.string.no_install_wechat));
        }
        else {
            ToastUtils.showLongToast(this, "安装微信");
            // snsapi_userinfo asks for profile authorization; the state string is returned
            // unchanged in WeChat's response.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "login_state";
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
            iwxapi.registerApp("WX_APP_ID_PLACEHOLDER"); // 填写自己的AppId
            iwxapi.sendReq(req);
        }
    }

    public void delacct(View v) {
        // Login state is cleared before the login screen starts, so that screen sees the user as
        // signed out.
        SessionUtil.clearLoginState(this);
        AppActions.startActivityAndFinish(this, LoginActivity.class);
    }

    public void ewm(View v) {
        AppActions.startActivityQuietly(this, PersonErcodeActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) { //启动此Activity时的初始化动作。
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personinformation);
        setTitle("基本资料");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String account = sp.getString("account", "");
        String nickName = sp.getString("nicknames", "");
        String reallevel = sp.getString("reallevel", "");
        // usersid is stored as an int; when it is absent the default shows as "0".
        String ID = String.valueOf(sp.getInt("usersid", 0));


        ercodeView = (TextView) findViewById(R.id.user_user_ercode_v);
        ercodeLabel = (TextView) findViewById(R.id.user_ercode);
        wxNicknameText = (TextView) findViewById(R.id.user_wxnickname_v);
        accountText = (TextView) findViewById(R.id.user_account_v);
        levelText = (TextView) findViewById(R.id.user_level_v);
        userIdText = (TextView) findViewById(R.id.user_sporid_v);
        mobsVersionText = (TextView) findViewById(R.id.mobs_ver);
        brandText = (TextView) findViewById(R.id.mobs_brand);
        showDeviceInfo();
        bindPhoneButton = (Button) findViewById(R.id.bind_num);
        bindWxButton = (Button) findViewById(R.id.bind_wx);
        //给变量做默认值
        if (nickName.equals("")) {
            nickName = "无";
            bindWxButton.setVisibility(View.GONE);
            bindPhoneButton.setVisibility(View.GONE);
        }
        if (account.equals("")) {
            account = "无";
            bindWxButton.setVisibility(View.GONE);
            bindPhoneButton.setVisibility(View.VISIBLE);
        }
        // Both an empty level and "0" display as the ordinary-member label.
        if (reallevel.equals("") || reallevel.equals("0")) {
            reallevel = "普通会员";
        }
        wxNicknameText.setText(nickName);
        accountText.setText(account);
        levelText.setText(reallevel);
        userIdText.setText(ID);
        ewmDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        ewmDialog.setContentView(R.layout.activity_start_dialog);
        ImageView ivew = (ImageView) ewmDialog.findViewById(R.id.start_img);
        ivew.setBackgroundResource(R.drawable.and_code);
        ewmDialog.setCanceledOnTouchOutside(true);

        // Offsets the dialog window by 10 px horizontally and 40 px vertically from its gravity
        // position.
        WindowManager.LayoutParams lp = ewmDialog.getWindow().getAttributes();
        //设置图片的位置
        lp.x = 10;
        lp.y = 40;
        DisplayMetrics dm = new DisplayMetrics();
        int width = (dm.widthPixels);
        int height = (dm.widthPixels);
        ivew.setMaxWidth(width);
        ivew.setMaxHeight(height);
        // Applies the edited attributes to the dialog's window.
        ewmDialog.onWindowAttributesChanged(lp);
        ivew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ewmDialog.dismiss();
            }
        });
        String str = "主板：" + Build.BOARD
                + ",系统启动程序版本号：" + Build.BOOTLOADER
                + ",系统定制商：" + Build.BRAND
                + ",cpu指令集：" + Build.CPU_ABI
                + ",cpu指令集2：" + Build.CPU_ABI2
                + ",设置参数： " + Build.DEVICE
                + ",显示屏参数：" + Build.DISPLAY
                + ",无线电固件版本：" + Build.getRadioVersion()
                + ",硬件识别码：" + Build.FINGERPRINT
                + ",硬件名称：" + Build.HARDWARE
                + ", HOST: " + Build.HOST
                + ",修订版本列表：" + Build.ID
                + ",硬件制造商：" + Build.MANUFACTURER
                + ", 版本： " + Build.MODEL
                + ", 硬件序列号： " + Build.SERIAL
                + ",手机制造商： " + Build.PRODUCT
                + ",描述Build的标签：" + Build.TAGS
                + ", TIME: " + Build.TIME
                + ",Builder类型：" + Build.TYPE
                + ", USER: " + Build.USER;
    }


}
