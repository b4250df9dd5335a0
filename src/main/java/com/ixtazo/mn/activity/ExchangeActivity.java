/*
 * Shows a game's exchange options and the user's coin balance. onCreate reads gameId and platId
 * from the intent, looks the game up in MyApp.gameRepository, fills the list from its manifest
 * items and records the ids in MyApp. On every resume loadCoinData either shows the cached balance
 * or, when UpdatePrefs reports the cooldown expired or MyApp.needUserRefresh is set, posts the
 * user id to ChannelUrls.userInfoUrl on a background thread and handles the reply on the UI
 * thread.
 */
package com.ixtazo.mn.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.dact.LoginActivity;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.adapter.ExchangeAdapter;
import com.ixtazo.mn.model.Percent;
import com.ixtazo.mn.data.StreamUtils;
import com.ixtazo.mn.update.UpdatePrefs;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.SessionUtil;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.dtools.ToastUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ExchangeActivity extends TitleActivity {
    private TextView gameNameText, coinText;
    private UserManager coinManager;
    private String userId, coinBalance;
    /**
     * Filled from the intent extras in onCreate; gameId must name a game in MyApp.gameRepository
     * for setup to complete.
     */
    private String gameId = null, platId = null, gameName = null;

    private List<Percent> exchangeOptions = null;
    /**
     * Parallel lists: index i in each describes the same exchange option, and all three go to
     * ExchangeAdapter together.
     */
    private List<String> dayLabels, coinPrices, dayCounts;
    private ListView exchangeList;
    private ExchangeAdapter adapter;
    private boolean hasCachedSession = false;

    /**
     * Written by the worker thread before it posts the UI runnable that reads it.
     */
    private String responseBody;

    //读取上次查询冷却值
    private void loadCoinData() {
        // Copying the global flag lets a pending forced refresh win even when the cooldown has not
        // expired.
        hasCachedSession = MyApp.needUserRefresh;
        UpdatePrefs.getCosdateHours(this);

        // Cached data is used only when neither the cooldown nor the global flag asks for a
        // refresh.
        if (!UpdatePrefs.needsRefresh(this) && !hasCachedSession) {
            //加载本地缓存
            showCoinBalance(1);
            ContactHelper.showLoadingDialog(this);
        } else {
            // Form-encoded body carrying a single userid field.
            String postData = "userid=" + userId;
            //强制刷新
            postFormAndHandle(ChannelUrls.userInfoUrl, postData, this);
        }
    }

    // 发送POST表单数据并处理结果
    private void postFormAndHandle(final String urlStr, final String postData, final Context context) {
        // 显示加载指示器
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在加载中，请稍等......");
        // Cancelable, so the user may close it early; the request keeps running and the thread
        // dismisses the dialog again when done.
        progressDialog.setCancelable(true);
        progressDialog.onStart();
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //创建url连接对象
                    URL url = new URL(urlStr);

                    //获得连接对象--这个方法获得的连接对象实际上只是一个java面向对象的对象,所以这个对象当中的属性都还需要进行设置.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //设置请求的字符集编码
                    conn.setRequestProperty("Charset", "UTF-8");

                    //设置内容类型
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                    //设置提交请求方式
                    conn.setRequestMethod("POST");

                    //设置请求的连接超时

                    conn.setConnectTimeout(8000);

                    //设置读取服务器返回数据的超时
                    conn.setReadTimeout(8000);

                    //获得用于向服务器提交数据的对象

                    OutputStream os = conn.getOutputStream();

                    // The body is written, flushed and closed before the response is read; connect
                    // and read each time out after 8000 ms.
                    DataOutputStream dos = new DataOutputStream(os);

                    dos.writeBytes(postData);

                    dos.flush();

                    dos.close();

                    //获得服务器的响应输入流对象

                    InputStream is = conn.getInputStream();
                    responseBody = StreamUtils.readStream(is);

                    // 在UI线程显示结果
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No "error" in the reply means success; an "error" reply without
                            // "用户不存在" is a generic failure; one that contains it clears the login
                            // state and opens the login screen.
                            if(responseBody.indexOf("error") == -1){
                                //缓存成功返回的用户信息
                                coinManager.saveUserInfo(responseBody, context);
                                //更改刷新标识为非刷新状态
                                MyApp.needUserRefresh = false;

                                //提交信息后完成查看数据
                                showCoinBalance(0);

                            } else if(responseBody.indexOf("用户不存在") == -1){
                                //访问失败，提示出错
                                ToastUtils.showLongToast(context, "访问出错！");

                            } else {
                                //清除登录缓存状态，为数据异常
                                ToastUtils.showLongToast(context, "用户数据异常，请重新登录！");
                                SessionUtil.clearLoginState(context);
                                AppActions.startActivityAndFinish(ExchangeActivity.this, LoginActivity.class);
                            }
                        }
                    });


                    if (conn != null){
                        conn.disconnect();
                    }


                } catch (Exception e) {
                    // A timeout or other failure skips the UI handling and is only printed;
                    // control still reaches the dismissal below, so the dialog closes either way.
                    e.printStackTrace();
                }
                // 关闭进度条
                progressDialog.dismiss();
            }
        }).start();
    }


    public void initViews() {

        exchangeList = (ListView) findViewById(R.id.lv_text_view);

        // Created empty here and appended to by buildExchangeList, so initViews must run first.
        dayLabels = new ArrayList<>();
        coinPrices = new ArrayList<>();
        dayCounts = new ArrayList<>();


    }

    //显示缓存数据
    public void showCoinBalance(int mode) {

        try {
            // Any exception, such as coinText still being unbound after a failed onCreate, is
            // printed and the text is left unchanged.
            coinBalance = coinManager.loadCoins();
            coinText.setText("用户:" + userId + "，乐币:" + coinBalance);

        } catch (Exception ex) {
            System.out.println("异常：" + ex);
        }
    }

    public void buildExchangeList() {
        // Each manifest item becomes one row; base 30 and result 100 give the label
        // "兑换30天，需100乐币", price "100" and day count "30".
        exchangeOptions = MyApp.gameRepository.getGame(gameId).manifest.items;
        for (int i = 0; i < exchangeOptions.size(); i++) {
            Percent option = exchangeOptions.get(i);
            dayLabels.add("兑换" + option.base + "天，需" + option.result + "乐币");
            coinPrices.add("" + option.result);
            dayCounts.add("" + option.base);
        }

        // Rows follow manifest order; this activity is passed in two argument positions.
        adapter = new ExchangeAdapter(dayLabels, coinPrices, dayCounts, this, this);
        exchangeList.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        setTitle("兑换");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        try {
            coinManager = new UserManager(this);
            userId = coinManager.getUserId();
        //接收页面传值
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // If the extras are missing, the exception is caught below and the rest of setup is
        // skipped.
        gameId = bundle.getString("gameId");
        platId = bundle.getString("platId");

        // A failed lookup here throws and skips the rest of setup, leaving gameNameText and
        // coinText unbound.
        gameName = MyApp.gameRepository.getGame(gameId).name;
        Log.i("页面传值：", gameId + "," + gameName);


            gameNameText = (TextView) findViewById(R.id.exc_gamename);
            coinText = (TextView) findViewById(R.id.exc_uecoin);
            gameNameText.setText(gameName + "(" + gameId + ")");

            initViews();
            buildExchangeList();
            // Recorded globally only after the list was built, so these are set only when every
            // earlier step succeeded.
            MyApp.currentGameId = gameId;
            MyApp.currentPlatId = platId;

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("兑换页面初始化异常：" + ex);
        }


    }



    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and on each return to the screen, so the balance is checked every
        // time.
        loadCoinData();

        Log.e("生命周期","恢复");
    }
}
