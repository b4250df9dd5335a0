/*
 * Builds the app's prompt dialogs and the activity launches they lead to, all through static
 * methods that take the caller's Context. Search outcomes land here: the notice dialogs render the
 * searched name in red through Html.fromHtml and can hand off to ContactHelper, while
 * showPlatformPicker lists platform maps by name and passes the chosen index to launchGame.
 * launchGame checks MyApp.isExpired first and shows the expiry dialog, which leads to
 * ExchangeappActivity, instead of starting GameActivity. The picker's choice lives in the static
 * selectedIndex, so only one picker's selection is tracked at a time.
 */
package com.ixtazo.mn.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.ixtazo.mn.activity.GameActivity;
import com.ixtazo.mn.activity.PicActivity;
import com.ixtazo.mn.activity.PlatActivity;
import com.ixtazo.mn.activity.menu.ExchangeappActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.update.PlatformPrefs;
import com.ixtazo.mn.util.dtools.ContactHelper;
import com.ixtazo.mn.util.log.Logger;

import java.util.List;
import java.util.Map;

/**
 *  二次封装AlertDialog
 */
public class DialogHelper {
	/**
	 * Index chosen in the most recent platform picker; showPlatformPicker resets it on each show
	 * and every radio tap overwrites it.
	 */
	public static int selectedIndex = -3;

	public static void openPlatform(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PlatActivity.class);
		context.startActivity(intent);
	}
	
	
//未找到提示，可联系客服
public static void showNotFoundWithService(final Context context, final Activity activity, final String name) {
	try {
		String Notice = "您查找的<font color='#fe040a'>" + name
				+ "</font>，暂无信息！<br/> 请尝试更换搜索词：如‘微乐斗地主’搜索‘微乐’！";
		// The negative button's text colour can only be set after show(), because getButton
		// returns a button of the created dialog; the positive button has no listener and just
		// closes the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(Notice))
				.setPositiveButton("我知道了", null)
				.setNegativeButton("联系客服", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						ContactHelper.showContact(context, activity);
					}
				}).show().getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
	} catch (Exception e) {
		e.printStackTrace();
	}
}


//不支持
public static void showNotSupported(Context context, String name) {
	// Both buttons have null listeners, so either one simply closes the dialog.
	String Notice = "您查找的<font color='#fe040a'>" + name + "</font>，暂不支持！";
	new AlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(Notice))
			.setPositiveButton("联系客服", null).setNegativeButton("我知道了", null).show()
			.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
}

public static void showPlatformPicker(final Context context, final List list) {
	// 创建一个列表对话框
	final String[] platformNames = platformNames(list);
	// Set to 0 to match the item pre-checked by setSingleChoiceItems, so pressing confirm without
	// tapping launches the first platform.
	selectedIndex = 0;
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle("请选择平台");
	builder.setSingleChoiceItems(platformNames, 0, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}
	});
	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			// Only a non-negative index reaches launchGame; otherwise the toast shows the raw
			// value.
			if (selectedIndex > -1) {
				launchGame(list, selectedIndex, context);
			} else {
				Toast.makeText(context, "您还没有选择=" + selectedIndex, Toast.LENGTH_SHORT).show();
			}
		}
	});
	builder.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	});
	builder.show();
}
/**
 * Reads the map at index which for its id, name and packs strings, stores the choice through
 * PlatformPrefs under "PlatList", and starts GameActivity with those values plus fixed gametype
 * extras. An empty list launches nothing. Any exception, such as an index past the end or a value
 * that is not a String, is printed and swallowed.
 */
public static void launchGame(List<Map<String, Object>> list, int which, Context context) {
	try {
		//激活到期跳转到兑换使用地址
		if (MyApp.isExpired) {
			// When MyApp.isExpired is set, the expiry dialog takes the place of the launch entirely.
			showExpiredDialog(context);
		} else {
			if (list.size() > 0) {
				final String platformId = (String) list.get(which).get("id");
				final String platformName = (String) list.get(which).get("name");
				final String platformPacks = (String) list.get(which).get("packs");
				Logger.writeLog("A平台="+platformName);
				PlatformPrefs.savePlatId(platformId, "PlatList", context, platformName);
				Intent intent = new Intent();
				intent.putExtra("platformId", platformId);
				intent.putExtra("platformName", platformName);
				intent.putExtra("platformPacks", platformPacks);
				intent.putExtra("gametype", "jj比赛");
				intent.putExtra("gametype_id", 1);
				intent.setClass(context, GameActivity.class);
				context.startActivity(intent);
				Log.e("aa", "cogame");
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
/**
 * Casts each map's "name" to String; an empty list gives an empty array, and a map without a name
 * gives a null entry.
 */
public static String[] platformNames(List<Map<String, Object>> list) {
	String[] strs = new String[list.size()];
	for (int i = 0; i < list.size(); i++) {
		strs[i] = (String) list.get(i).get("name");
	}
	return strs;
}
public static void openPicActivity(Context context) {
	Intent intent2 = new Intent();
	intent2.setClass(context, PicActivity.class);
	context.startActivity(intent2);
}
public static void showConsultDialog(final Context context, final Activity activity, String name) {
	// Here the positive button carries the ContactHelper hand-off, and the name is shown inside 【】
	// brackets.
	String Notice = "您查找的【<font color='#fe040a'>" + name + "</font>】，请咨询客服！";
	new AlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(Notice))
			.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int i) {
					ContactHelper.showContact(context, activity);
				}
			}).setNegativeButton("我知道了", null).show().getButton(AlertDialog.BUTTON_NEGATIVE)
			.setTextColor(Color.DKGRAY);
}
public static void showSearchHint(final Context context, String name) {
	// The name argument is not used; the message is fixed text with two line breaks.
	String Notice = "请输入游戏平台进行搜索！<br/> <br/> 如：微乐斗地主输入【微乐】";
	new AlertDialog.Builder(context).setTitle("提示").setMessage(Html.fromHtml(Notice))
			.setPositiveButton("联系客服", null).setNegativeButton("我知道了", null).show()
			.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
}
public static void showExpiredDialog(final Context context) {
	// Uses the support-library AlertDialog builder, unlike the framework builder in the other
	// dialogs; confirming starts ExchangeappActivity, and cancelling only closes the dialog.
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
	builder.setTitle("过期提示");
	builder.setMessage("使用时间已过期，请先购买乐币后再兑换使用时长，即可继续使用！");
	builder.setPositiveButton("兑换", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent();
			intent.setClass(context, ExchangeappActivity.class);
			context.startActivity(intent);
		}
	});
	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	});
	builder.show();
}
}
