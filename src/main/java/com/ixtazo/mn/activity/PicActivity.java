/*
 * Tool screen that asks for screen-capture permission as soon as it is created. It stores the
 * MediaProjectionManager, the result code and the consent intent on the MyApp application object
 * for use elsewhere. Buttons either stop all overlay services, or stop them, go to the home screen
 * and start Child_PicService, in the foreground on Android 8 and later.
 */
package com.ixtazo.mn.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.mn.yhp.aclay.test.Child_PicService;
import com.ixtazo.cardscan.service.ServiceStopper2;

/**
 * 悬浮窗工具集合
 */
public class PicActivity extends TitleActivity {
    private MediaProjectionManager projectionManager;
    /**
     * Matched in onActivityResult to tell the capture-consent result from any other result.
     */
    public final int requestCode = 10086; // 自定义RequestCode

    /**
     * 获取截屏权限
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            ((MyApp) getApplication()).setProjectionManager(projectionManager);
            // The system shows its capture consent dialog; the answer arrives in onActivityResult
            // with this request code.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
        }else{
            ToastUtils.showLongToast(PicActivity.this, "安卓版本过低暂不支持记牌");
        }
    }

    /**
     * 游戏界面允许悬浮窗
     */
    public void openpoc(View view) {
        returnHomeAndStartService(this);
    }

    /**
     * 关闭所有悬浮窗
     */
    public void vlose(View view) {
        ServiceStopper2.stopAllServices(this);
    }

    public void returnHomeAndStartService(Context context){
        // Existing services are stopped before the game id is set and Child_PicService is started
        // again.
        ServiceStopper2.stopAllServices(context);
        MyApp.currentGameId = "100000000000000000";
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(home);
        Intent intent = new Intent(context, Child_PicService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android 8 a background start must use startForegroundService, and the service
            // then has to call startForeground quickly or the system stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            // Denial or back-out closes this screen, and nothing is stored on MyApp.
            if (resultCode != RESULT_OK) {
                ToastUtils.showToast(PicActivity.this, getString(R.string.qx_sm));
                Logger.writeLog("未获得截屏权限");
                finish();
                return;
            }
            ((MyApp) getApplication()).setResultCode(resultCode);
            ((MyApp) getApplication()).setProjectionIntent(data);
            Logger.writeLog("Get cutscreen");
            // Sends the whole task to the background without finishing, so this screen stays in
            // the back stack.
            moveTaskToBack(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("工具");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        setContentView(R.layout.activity_pic);
        // Runs on every creation, including recreation, so consent is asked for again each time.
        requestScreenCapture();
    }
}
