/*
 * Collects a feedback form and sends it after first uploading the day's log file. onCreate fills
 * the user id and name from the "userInfo" preferences, fills the version and device strings, and
 * tracks a smoothness radio choice. It also sets up six category checkboxes and two linked
 * spinners that list the platforms and each platform's games from MyApp.gameRepository. Feddbackon
 * logs device info, blocks the button for 2 seconds and uploads the log file. Both upload
 * callbacks then call feedbacks, passing the cleaned reply or "无", and feedbacks validates the
 * form and submits it through AccountApi. In onCreate, getshengshi must run before initSpinners,
 * and bind must run before the first send.
 */
package com.ixtazo.mn.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.core2.ChannelUtil;
import com.ixtazo.mn.model.PlatformInfo;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.PhoneNumberValidator;
import com.ixtazo.mn.util.device.DeviceInfo;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.app.util.net.AccountApi;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cz.msebera.android.httpclient.Header;

public class FeedbackActivity extends TitleActivity {
    // 账号 、id、机型、游戏线路、 游戏版本、 反馈内容

    // 定义省市两个下拉列表框Spinner
    Spinner sheng_sn, cheng_sn;
    // 一级（省）名称
    private String[] platformNames = new String[MyApp.gameRepository.platNum.intValue()];
    // START:省市二级联动
    private String[][] gameNames = new String[MyApp.gameRepository.platNum.intValue()][]; // 用于设置相应省的下级市名称。。

    private String[] different = new String[]{"手机号码", "微信", "QQ"}; // 联系方式类型

    /**
     * bind fills this list in the order checkbox1 to checkbox6, and feedbacks reads it to build
     * the category text.
     */
    private List<CheckBox> rbs = new ArrayList<>();

    // 定义一个适配器
    private ArrayAdapter<String> platformAdapter;
    private ArrayAdapter<String> gameAdapter;
    private String smoothness, selectedPlatform, selectedGame;
    private CheckBox rb1;
    private CheckBox rb2;
    private CheckBox rb3;
    private CheckBox rb4;
    private CheckBox rb5;
    private CheckBox rb6;

    private List<String> platformList = new ArrayList<>();
    private List<String> gameList = new ArrayList<String>();
    private TextView unp;
    private EditText idv, devs, ggbb, tselv, phonev, chatv, qqv;
    private Button Feddback;


    /**
     * logFile is the upload reply with quotes removed, or "无" when the upload failed. Checks run in
     * order: category, phone, note. An early return happens after the log file has already been
     * sent.
     */
    private void feedbacks(String logFile) {

        // 获取对象
        String userId = idv.getText().toString();
        String userName = unp.getText().toString();
        String deviceConf = devs.getText().toString();
        String version = ggbb.getText().toString();
        String note = tselv.getText().toString();

        String smoothnessChoice = smoothness;
        String mobile = phonev.getText().toString();
        String wechat = chatv.getText().toString();
        String qq = qqv.getText().toString();

        // 开始构建提交给服务端的字符串
        StringBuffer categories = new StringBuffer();
        for (CheckBox ccl : rbs) {
            if (ccl.isChecked())
                categories.append(ccl.getText().toString() + " ");
        }

        // The text is empty when no box is checked, and also when bind has not filled rbs.
        if ("".equals(categories.toString())) {

            Toast.makeText(getApplicationContext(), "请至少选择一个问题分类", Toast.LENGTH_SHORT).show();
            return;
        }

        String category = categories.toString();

        // 唯一id
        MacAddressHelper macAddressHelper = new MacAddressHelper();

        // An empty mobile field is allowed, and only a non-empty number is validated.
        if (mobile.length() > 0 && !PhoneNumberValidator.isValidPhone(mobile)) {
            ToastUtils.showToast(this, R.string.tip_account_regex_not_right);
            return;
        }

        if (note == null || note.trim().equals("")) {

            ToastUtils.showLongToast(this, "请输入您的建议或意见，或描述出错现象");
            return;
        }

        // smoothnessChoice, selectedPlatform and selectedGame are passed as they are, so the last
        // two can be null if a spinner never reported a selection.
        AccountApi.submitUserInfo(userName, userId, macAddressHelper.getMacAddress(), deviceConf, version, note, logFile, smoothnessChoice,
                selectedPlatform,
                selectedGame, category, mobile, wechat, qq, getApplicationContext(), this, this);
    }

    /**
     * Builds the platform names and, per platform, its project names, keeping the same index in
     * platformNames and gameNames.
     */
    private void getshengshi() {

        // prov_i follows the order of platforms, so spinner position i in platformNames matches
        // gameNames[i].
        int prov_i = 0;

        for (PlatformInfo prov : MyApp.gameRepository.platforms) {

            // 生成省
            platformList.add(prov.name);

            // 每次先清空集合
            gameList.clear();

            // 生成市
            for (ProjectInfo projects : MyApp.gameRepository.findGamesByPlatform(prov.id)) {

                gameList.add(projects.name); // 保存城市

            }

            // 将这个省下的市存入对应下标
            gameNames[prov_i] = gameList.toArray(new String[gameList.size()]);

            prov_i++;

        }

        // platformList is never cleared, so this method must run only once per activity, or the
        // platform names would be duplicated.
        platformNames = platformList.toArray(new String[platformList.size()]);

    }

    /**
     * Writes the device summary to Logcat and through Logger.writeLog before the log file is
     * uploaded.
     */
    private void xsinfo() {

        /** 输出本机设备信息 开始 **/
        String info = "手机厂商：" + DeviceInfo.getBrand() + "，手机型号：" + DeviceInfo.getModel()
                + "，Android系统版本号：" + DeviceInfo.getOsVersion() + "，游戏包名：" + DeviceInfo.getMatchingPackages(this);
        Log.e("系统参数：", "手机厂商：" + DeviceInfo.getBrand());
        Log.e("系统参数：", "手机型号：" + DeviceInfo.getModel());
        Log.e("系统参数：", "手机当前系统语言：" + DeviceInfo.getLanguage2());
        Log.e("系统参数：", "Android系统版本号：" + DeviceInfo.getOsVersion());
        Log.e("系统参数：", "游戏包名：" + DeviceInfo.getMatchingPackages(this));

        Logger.writeLog("手机配置—" + info);
    }

    /** 一级下拉框选择监听器 **/
    class ProvinceSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // i=当前选择框选中的下标

            Log.e("一级=：", "" + platformNames[i]);

            // selectedPlatform is only set here, so it stays null until the spinner reports a selection.
            selectedPlatform = platformNames[i];
            // 省份选择时更新对应的市名称
            updateCityAdapter(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /** 二级下拉框选择监听器 **/
    class CitySelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // 当子菜单选择时，获取了当前选择的市

            Log.e("二级=：", "" + cheng_sn.getSelectedItem().toString());

            // selectedGame is only set here, so it stays null until a project is selected.
            selectedGame = cheng_sn.getSelectedItem().toString();

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    public void Feddbackon(View view) {

        // 输出本机设备信息
        xsinfo();

        // The button comes back after 2 seconds whatever the upload result, and onFailure also
        // re-enables it.
        Feddback.setEnabled(false);// 禁用按钮
        // 防止频繁点击
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Feddback.setEnabled(true);
            }

        }, 2000);

        String stut_t;

        stut_t = ChannelUrls.feedbackUploadUrl;

        // The day's file name is the current date in yyyy-MM-dd form plus ".txt". It is appended
        // straight to AppConfig.logDir, so logDir must end with a path separator.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        String timeday = df.format(new Date()) + ".txt";

        // 开始上传当天日志，上传完毕后调用feedbacks执行反馈
        String tempfile = AppConfig.logDir + timeday;

        // feedbacks runs only from the upload callbacks, so the form is validated after the
        // upload, not before.
        uploadFeedbackFile(tempfile, stut_t);
    }

    public void bind() {

        rb1 = (CheckBox) findViewById(R.id.checkbox1);
        rb2 = (CheckBox) findViewById(R.id.checkbox2);
        rb3 = (CheckBox) findViewById(R.id.checkbox3);
        rb4 = (CheckBox) findViewById(R.id.checkbox4);
        rb5 = (CheckBox) findViewById(R.id.checkbox5);
        rb6 = (CheckBox) findViewById(R.id.checkbox6);

        rbs.add(rb1);
        rbs.add(rb2);
        rbs.add(rb3);
        rbs.add(rb4);
        rbs.add(rb5);
        rbs.add(rb6);
    }

    public void initProvinceSpinner(int prov_i) {

        // 将可选内容与ArrayAdapter连接
        platformAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, platformNames);
        sheng_sn.setAdapter(platformAdapter);

    }

    /** 上传 */
    public void uploadFeedbackFile(String tempfile, String servers) {

        // 提示
        ProgressDialog dialog = new ProgressDialog(FeedbackActivity.this);
        dialog.setTitle("提示");
        dialog.setMessage("请耐心等待，正在发送中");
        // The dialog is dismissed in both onSuccess and onFailure.
        dialog.onStart();
        dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            // If the file is missing, the exception is printed and the post is still sent, without
            // a file part.
            params.put("file", new File(tempfile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        client.post(servers, params, new AsyncHttpResponseHandler() {

            boolean go_up = false;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    // If decoding throws, feedbacks is skipped and only the dialog is dismissed.
                    String sgrl = new String(responseBody, "utf-8");
                    Log.e("ue", sgrl);

                    // 上传成功，提交反馈
                    String pastr = sgrl.replace("\"", "");
                    // Any reply containing "error" is treated like a failed upload and the form is
                    // submitted with "无". The dialog is still dismissed.
                    if (pastr.indexOf("error") == -1) {

                        feedbacks(pastr);

                    } else {
                        feedbacks("无");
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Logger.writeLog("\n发送反馈异常：" + e);
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] body, Throwable e) {

                dialog.dismiss();

                // feedbacks runs even when the upload fails, so the form can still be submitted
                // without a log file.
                feedbacks("无");
                Feddback.setEnabled(true);// 恢复

            }
        });

    }

    /**
     * Must run after getshengshi. The first updateCityAdapter(0) fills the game spinner before any
     * platform is selected. With platNum 0, gameNames has no slot 0 and this throws
     * ArrayIndexOutOfBoundsException.
     */
    public void initSpinners() {

        sheng_sn = (Spinner) findViewById(R.id.sheng_sn);
        cheng_sn = (Spinner) findViewById(R.id.cheng_sn);
        sheng_sn.setOnItemSelectedListener(new ProvinceSelectionListener());
        cheng_sn.setOnItemSelectedListener(new CitySelectionListener());

        // 初始化省下拉框
        initProvinceSpinner(0); // 先默认初始化省的下标0
        // 加载默认选择的省的地级市
        updateCityAdapter(0);

    }

    // 动态加载市下拉框选项(i表示从列表中选择的那个省的下标)
    public void updateCityAdapter(int prov_i) {
        // gameNames[prov_i] is null for any slot getshengshi did not fill.
        gameAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, gameNames[prov_i]);
        // 将市下拉框列表项绑定市配置器
        cheng_sn.setAdapter(gameAdapter);
    }

    /**
     * Any exception from ContactHelper is only printed, so tapping the button then appears to do
     * nothing.
     */
    public void lxkf(View v) {

        try {
            ContactHelper.showContact(this, this);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setTitle("使用反馈");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        // Must run before initSpinners, because both adapters read platformNames and gameNames.
        getshengshi();

        String versionName = ChannelUtil.getVersionName(getApplicationContext());

        unp = (TextView) findViewById(R.id.fusername);
        idv = (EditText) findViewById(R.id.fid);
        devs = (EditText) findViewById(R.id.fconf);
        ggbb = (EditText) findViewById(R.id.fver);
        tselv = (EditText) findViewById(R.id.fnote);
        phonev = (EditText) findViewById(R.id.mob);
        chatv = (EditText) findViewById(R.id.wx);
        qqv = (EditText) findViewById(R.id.qq);

        // 取出sp中保存的用户信息
        SharedPreferences sp_account = getSharedPreferences("userInfo", MODE_PRIVATE);

        String account_u = sp_account.getString("account", "");
        String nicknames = sp_account.getString("nicknames", "");
        // With no saved id, getInt returns 0 and the field shows "0".
        String userid = Integer.toString(sp_account.getInt("usersid", 0));

        // 匿名或者账号
        if ("".equals(account_u)) {

            if ("".equals(nicknames)) {
                account_u = "匿名";
            } else {
                account_u = nicknames;
            }

        }

        idv.setText(userid);
        unp.setText(account_u);

        // For example, a versionName of 2.1, configVersion 5 and dataVersion 7 give
        // "V2.1_C.5_V.7".
        ggbb.setText("V" + versionName + "_C." + MyApp.gameRepository.configVersion + "_V." + MyApp.gameRepository.dataVersion);

        // The device field is built as brand(model)/android plus the OS version, and the user can
        // still edit it before sending.
        devs.setText(DeviceInfo.getBrand() + "(" + DeviceInfo.getModel() + ")/android" + DeviceInfo.getOsVersion());

        RadioGroup jp_rg = (RadioGroup) findViewById(R.id.jp_rg);
        RadioButton jp_ok, jp_vis, jp_no;
        // 顺畅、一般、卡顿
        jp_ok = (RadioButton) findViewById(R.id.jp_ok);
        jp_vis = (RadioButton) findViewById(R.id.jp_vis);
        jp_no = (RadioButton) findViewById(R.id.jp_no);
        jp_ok.setChecked(true);
        // smoothness is seeded by hand because the listener is attached after setChecked and only
        // reports later changes.
        smoothness = jp_ok.getText().toString();

        jp_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If checkedId matches none of the three buttons, smoothness is saved as "".
                String checkvs = ""; // 用来判断当前是哪一个被选中
                if (jp_ok.getId() == checkedId) {

                    // 下面获取当前按钮中的值
                    checkvs = jp_ok.getText().toString();

                }

                if (jp_vis.getId() == checkedId) {
                    checkvs = jp_vis.getText().toString();

                }

                if (jp_no.getId() == checkedId) {
                    checkvs = jp_no.getText().toString();
                }

                // 保存
                smoothness = checkvs;
                Log.e("单选值", "当前选中的为::" + checkvs + "，" + smoothness);
            }

        });
        // The button starts enabled here, and Feddbackon disables it for each send.
        Feddback = (Button) findViewById(R.id.feedback_button);
        Feddback.setEnabled(true);
        initSpinners(); // 加载省市下拉框

        // bind runs after the spinners are set up, so categories can be read only once onCreate
        // has finished.
        bind(); // 绑定问题分类复选框

        // 更新信息提示
        DialogUtil.showDialog(this, "提示",
                "为了给广大玩家提供更舒适的游戏体验，当您使用过程中发现了闪退、无法正确记牌等问题，请点击‘发送’按钮，助手将自动发送错误报告给我们，这将有助于大家乐助手的进一步改进和完善，感谢您的协助！",
                "确定");

    }

}
