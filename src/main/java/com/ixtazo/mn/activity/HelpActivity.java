/*
 * Offers shortcuts to system battery, auto-start and general settings screens. Each public method
 * takes a View, the signature Android uses for layout click handlers. Each one either opens a
 * confirmation dialog whose positive button launches a settings screen, or launches a screen
 * directly. No state is kept between calls, and most exceptions are printed, toasted or dropped.
 */
package com.ixtazo.mn.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.core.AppRestarter;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.autostart.AutoManageHelper;
import com.ixtazo.mn.util.autostart.AutoStartJumper;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.googlecode.tesseract.android.TessBaseAPI;

public class HelpActivity extends TitleActivity{
	private TessBaseAPI ocrApi=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setTitle("闪退优化");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);

	}

	/**
	 * 使用帮助
	 * */
	public void useHelp(View view){
		// AppActions.startActivityQuietly opens UseforActivity.
		AppActions.startActivityQuietly(this,UseforActivity.class);
	}
	
	/**
	 * 重启APP
	 * */
	public void apprestart(View view){
		// The whole restart is left to AppRestarter.
		AppRestarter.restartApp(this);
	}
	
	/**
	 * 多功能设置入口；
	 * */
	public void highcn(View view){
		try {
			// The message lists the battery steps to take by hand, because the positive button
			// opens only the top-level settings screen, not the battery page.
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			builer.setTitle("电池设置");
			builer.setMessage("请前往‘设置-电池’中进行设置：" +
					"\n1、关闭省电模式" +
					"\n2、开启性能模式（没有请忽略）" +
					"\n3、开启高性能模式（没有请忽略）");
			builer.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.SETTINGS");
					// NEW_TASK lets the settings screen open as its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					HelpActivity.this.startActivity(intent);
				}
			});
			builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The dialog cannot be cancelled, so back or an outside tap does not dismiss it; one
			// of the two buttons must be chosen.
			builer.setCancelable(false);
			builer.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 多功能设置入口；
	 * */
	public void jumpbattery2(View view){
		try {
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			builer.setMessage("跳转设置界面，找到电池，关闭省电模式/后台高耗电—示例应用—允许或开启");
			builer.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					HelpActivity.this.startActivity(intent);
				}
			});
			builer.setNegativeButton("暂时不设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builer.setCancelable(false);
			builer.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 多功能设置入口；
	 * */
	public void jumpbattery(View view){
		try {
			// Opens the battery saver screen directly with no dialog; if the device lacks that
			// screen, the exception is only printed.
			Intent intent= new Intent("android.settings.BATTERY_SAVER_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	//弹窗提示：权限
	public void ignoreBatteryOptimization(View view) {
		String resulta = "暂不支持该版本！";
		try {
			// Below Android M there is no battery-optimization exemption, so the toast reports the
			// version as unsupported.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
				boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
				//  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
				if(!hasIgnored) {
					// Asks the system to exempt this package, named by a "package:" URI; the
					// return skips the toast.
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:"+this.getPackageName()));
					startActivity(intent);
					return;
				}else{
					resulta = "您已经开启“忽略电池优化”！";
				}
			}
			ToastUtils.showLongToast(this, resulta);
		}catch (Exception e){
			Logger.writeLog("\n："+"ignoreBatteryOptimizationError："+e);
			// The exception text is added to the toast so the failure reason is visible.
			ToastUtils.showLongToast(this, "开启失败！"+e);
		}
	}
	public void jumpClearInterface(View view) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否跳转设置忽略自动清理界面");
			// A final reference lets the anonymous listener pass this activity to
			// AutoManageHelper.
			final HelpActivity activity = this;
			builder.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AutoManageHelper.jumpStartInterface(activity);
				}
			});
			builder.setNegativeButton("暂时不设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}catch (Exception e){

		}
	}
	public void jumpLock(View view) {
		try {
			String content = "请手动打开最近程序列表后，上滑或下滑为记牌器任务加锁";
			// DialogUtil shows a notice with a single "确定" button; the task has to be locked in
			// the recent-apps list by hand.
			DialogUtil.showDialog(this, "提示", content,"确定");
		}catch (Exception e){

		}
	}

	public void jumpBaimd(View view){
		// Only devices reporting the manufacturer "Xiaomi" get the MIUI auto-start screen; on
		// other devices the click does nothing.
		if(Build.MANUFACTURER.equals("Xiaomi")){
			Intent intent=new Intent();
			intent.setAction("miui.intent.action.OP_AUTO_START");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			this.startActivity(intent);
		}
	}

	public void jumpStartInterface(View view) {
		try {
			//设置自启界面
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否跳转设置自启界面");
			final HelpActivity activity = this;
			builder.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// AutoStartJumper chooses and opens the auto-start screen; this method only
					// asks for confirmation first.
					AutoStartJumper.jumpStartInterface(activity);
				}
			});
			builder.setNegativeButton("暂时不设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}catch (Exception e){

		}
	}


}
