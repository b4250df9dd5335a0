/*
 * Collects a phone number, SMS code, password pair and prefilled account fields, checks them
 * locally, and passes them with a token from MacAddressHelper to AccountApi.bindAccount. sendCode
 * must run first: it sets codeSent, requests a code through AccountApi.sendVerifyCode and starts a
 * 60-second countdown on the send button. submitBindForm compares the entered phone and code with
 * the last values kept in the "codeInfo" preferences, which this activity only reads. onCreate
 * fills the account fields from the "userInfo" preferences, and both branches of regSubmit end in
 * submitBindForm.
 */
package com.ixtazo.mn.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dact.ForgetpasswordActivity;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.MacAddressHelper;
import com.ixtazo.mn.util.PhoneNumberValidator;
import com.ixtazo.mn.util.SendCodeCountdown;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.app.util.net.AccountApi;

public class BindWxActivity extends TitleActivity {

    /**
     * Each field is bound in onCreate; wxEdit and wxNicknameEdit are only written, while
     * submitBindForm reads the others.
     */
    private EditText wxEdit,usernameEdit,verifyCodeEdit,passwordEdit,passwordConfirmEdit,wxAccountEdit,wxNicknameEdit,wxUnionidEdit,spoEdit;

    /**
     * Loaded from "userInfo" in onCreate; regSubmit compares nickname and account with "" to pick
     * its branch.
     */
    private String nickname = "";
    private String account = "";

    private String unionId = "";
    /**
     * Supplies the token passed to both AccountApi calls; getMacAddress is called again for every
     * request.
     */
    MacAddressHelper tokenProvider= new MacAddressHelper();

    // 是否已发送过短信验证码
    private boolean codeSent= false;

    //直接绑定
    public void bindSimple(){
        // Delegates unchanged, so a direct bind goes through the same checks and the same
        // bindAccount call as a registration bind.
        submitBindForm();
    }


    //提交注册
    public void submitBindForm(){
        // Inputs are read once; the checks below run in a fixed order, and the first one that
        // fails shows its toast and returns, so later fields are not examined.
        String username = usernameEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordConfirm = passwordConfirmEdit.getText().toString();
        String wxAccount = wxAccountEdit.getText().toString();
        String wxUnionid = wxUnionidEdit.getText().toString();
        String spo = spoEdit.getText().toString();

        //从本地读取最后一次验证的手机号和验证码做对比
        SharedPreferences sp = getSharedPreferences("codeInfo", Context.MODE_PRIVATE);
        // Both default to "" when nothing is stored, and then any phone that passed the emptiness
        // check fails the match below.
        String lastPhone = sp.getString("code_pho","");
        String lastCode = sp.getString("code_num","");

        //  判断账号是否为空
        if (username == null || username.trim().equals("")) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_account_empty);
            return;//不能为空则停止操作
        }
        //  判断电话是否错误
        if (!PhoneNumberValidator.isValidPhone(username)) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_account_regex_not_right);
            return;//账号错误则停止
        }
        //  判断电话是否和短信验证的电话一致
        if (!username.trim().equals(lastPhone)) {
            ToastUtils.showLongToast(BindWxActivity.this, "手机号码不一致，请重新确认");
            return;//账号不一致错误则停止
        }
        //  判断短信是否发送过
        if (!codeSent) {
            ToastUtils.showLongToast(BindWxActivity.this, "请发送短信验证码");
            return;//验证码是否发送
        }
        //  判断输入框中的验证码是否为空
        if (verifyCode == null || verifyCode.trim().equals("")) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_code_empty);
            return;//验证码为空则停止
        }
        //  判断输入框和系统的验证码是否一致
        if (!verifyCode.trim().equals(lastCode) || verifyCode.length() < 4) {
            ToastUtils.showLongToast(BindWxActivity.this, "请填写正确的验证码");
            return;//验证码不一致则停止
        }
        //  判断第一次密码框是否为空
        if (password == null || password.trim().equals("")) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_password_empty);
            return;//第一次密码为空则停止
        }
        //  判断第二次密码框是否为空
        if (passwordConfirm == null || passwordConfirm.trim().equals("")) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_passwords_empty);
            return;//第二次密码为空则停止
        }
        //  判断密码长度是否为6到12位
        if (password.length() < 6 || password.length() > 12 || TextUtils.isEmpty(password)) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_please_input_6_12_password);
            return;
        }
        //  判断两个密码是否一致
        if (!password.equals(passwordConfirm)) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_passwords_compare);
            return;//两次密码不一致则停止
        }
        Log.e("reg",username);
        Log.e("reg",verifyCode);
        Log.e("reg",wxAccount);
        Log.e("reg",wxUnionid);

        // Reached only when every check above passed; the outcome of the bind is handled inside
        // AccountApi.
        AccountApi.bindAccount(username, password, verifyCode,wxAccount,wxUnionid,spo,
                tokenProvider.getMacAddress(), getApplicationContext(), this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wx);
        setTitle("绑定手机");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);


        wxEdit = (EditText) findViewById(R.id.reg_wx);
        usernameEdit = (EditText) findViewById(R.id.reg_username);
        verifyCodeEdit = (EditText) findViewById(R.id.reg_videfy);
        passwordEdit = (EditText) findViewById(R.id.reg_password);
        passwordConfirmEdit = (EditText) findViewById(R.id.reg_passwords);
        wxAccountEdit = (EditText) findViewById(R.id.wx_account);
        wxNicknameEdit = (EditText) findViewById(R.id.wx_nickname);
        wxUnionidEdit = (EditText) findViewById(R.id.wx_unid);
        spoEdit = (EditText) findViewById(R.id.reg_spo);
        //获取登录用户数据
        SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings, leaving the prefilled fields blank.
        nickname = (String) sp.getString("nicknames", "");
        account = (String) sp.getString("account", "");
        unionId = (String) sp.getString("unionid","");

        wxEdit.setText(nickname);
        // Always prefilled with "1", which submitBindForm sends as wxAccount unless the user edits
        // it.
        wxAccountEdit.setText("1");
        wxNicknameEdit.setText(nickname);
        wxUnionidEdit.setText(unionId);

    }

    //注册按钮
    public void regSubmit(View v) {
        // Both branches end in submitBindForm, so this choice does not change the request that is
        // sent.
        if(nickname != ""&&account == ""){
            //直接绑定
            bindSimple();
        }else {
            //执行注册绑定
            submitBindForm();
        }
    }

    //忘记密码
    public void regforgetOnClick(View v) {
        AppActions.startActivityQuietly(this, ForgetpasswordActivity.class);
    }


    public void regloginOnClick(View v) {
        AppActions.startActivityQuietly(this, LoginActivity.class);
    }


    //发送验证码
    public void sendCode(View view){

        String phoneNum = usernameEdit.getText().toString();

        // Same emptiness and format checks as submitBindForm, applied before any request so no
        // code goes to a malformed number.
        if (phoneNum == null || phoneNum.trim().equals("")) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_account_empty);
            return;
        }
        if (!PhoneNumberValidator.isValidPhone(phoneNum)) {
            ToastUtils.showToast(BindWxActivity.this, R.string.tip_account_regex_not_right);
            return;
        }
        // Set before the request is made, so submitBindForm treats a code as sent whatever the
        // request's result.
        codeSent = true;

        AccountApi.sendVerifyCode(phoneNum, tokenProvider.getMacAddress(), 0, getApplicationContext(), this, this);


        // The countdown runs for 60 000 ms (1000 * 60); its click handler resends to whatever
        // number is in the box at click time, without repeating the checks above or touching
        // codeSent.
        Button btn = (Button) findViewById(R.id.reg_vifidy_btn);
        SendCodeCountdown helper = new SendCodeCountdown(btn);
        helper.setTotalDuration(1000 * 60)
                .setColors(android.R.color.background_dark, android.R.color.darker_gray)
                .setClickHandler(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("BindWxActivity", "验证码发送测试");
                        AccountApi.sendVerifyCode(usernameEdit.getText().toString(), tokenProvider.getMacAddress(), 0, getApplicationContext(), BindWxActivity.this, BindWxActivity.this);
                    }
                })
                .start();
    }


}
