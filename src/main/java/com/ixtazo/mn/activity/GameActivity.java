/*
 * Shows the games available for one platform and starts the screen-capture permission flow for a
 * logged-in user. onCreate binds an adapter to the shared gameItems list. readIntentPlatform then
 * resolves the platform id, loadGameList fetches ProjectInfo rows from MyApp.gameRepository, and
 * populateGameList turns each row into a map and refreshes the adapter. requestScreenCapture
 * stores the MediaProjectionManager on MyApp, and onActivityResult adds the granted result code
 * and intent there, then moves the task to the background. Most steps that throw are logged and
 * open an error page instead of crashing.
 */
package com.ixtazo.mn.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixtazo.app.util.net.StatusReporter;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.R;
import com.ixtazo.mn.adapter.GameListAdapter;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.update.PlatformPrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.DateUtil;
import com.ixtazo.mn.util.permission.NotificationPermission;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.ocr.activity.app.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameActivity extends TitleActivity{

 	/**
 	 * Static handle to the most recently created instance, assigned in onCreate and never cleared
 	 * here.
 	 */
 	public static GameActivity instance;
	/**
	 * Passed to startActivityForResult; onActivityResult treats only results carrying this same
	 * value as the capture grant.
	 */
	public final int requestCode = 10086;
	protected String platformId = "", platformPacks = "";
	private Button exchangeButton = null;
	private double remainingDays = 0;//剩余时间
	private boolean loggedIn = false;

	private ListView gameListView = null;
	/**
	 * Shared by reference with GameListAdapter and cleared and refilled in place, never replaced,
	 * so notifyDataSetChanged makes the adapter show the current rows.
	 */
	private List<Map<String,Object>> gameItems = new ArrayList<Map<String,Object>>();
	private GameListAdapter gameAdapter = null;

	/**
	 * Set to 1 by onActivityResult and never reset, so once one result fails, every later result
	 * is reported as well.
	 */
	private int captureFailed = 0;
	private List<ProjectInfo> games = new ArrayList<ProjectInfo>();

	/**
	 * @方法: 根据平台名称查询游戏信息；
	 */
	private List<ProjectInfo> loadGames(String platform) {
		try {
			return MyApp.gameRepository.findGamesByPlatform(platform);
		} catch (Exception e) {
			Logger.writeLog("GamePageErr_2："+platform+","+e+"\n");
			e.printStackTrace();
		}
		// Callers get null rather than an empty list when the repository throws, so they must
		// tolerate a null list.
		return null;
	}



	private MediaProjectionManager projectionManager;
	/**
	 * @方法 读取选择的平台名称；
	 * */
	private void readIntentPlatform() {
		try {
			platformId = this.getIntent().getStringExtra("platformId");

			Logger.writeLog("GamePage_1："+platformId+"，mid="+MyApp.currentPlatId+"\n");
			// When the intent has no usable platformId extra, the id stored in preferences is used
			// instead.
			if(platformId==null ||platformId.length()<1 || platformId==""){
				platformId = PlatformPrefs.resolvePlatId(this);
			}
			platformPacks = this.getIntent().getStringExtra("platformPacks");
			// platformPacks is null when the extra is absent, and it is published to
			// MyApp.gameName as is.
			MyApp.gameName = platformPacks;
			loadGameList();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("GamePageErr_0："+e+"\n");
		}
	}
	/**
	 * 标题栏：所选平台名（由 PlatActivity / DialogHelper 传入）
	 */
	private String platformTitle = "记牌器";
	/**
	 * Must run before loadGameList, because refreshTitleViews appends the game count to
	 * platformTitle; for example, the name "X" with 3 games gives "X（3）".
	 */
	private void initTitleViews() {
		String platformName = getIntent().getStringExtra("platformName");
		if (platformName != null && platformName.length() > 0) {
			platformTitle = platformName;
		}
		setTitle(platformTitle);
	}
	/**
	 * 标题栏：平台名及其下的游戏数
	 */
	private void refreshTitleViews() {
		// A null games list counts as 0, so the title still renders after loadGames fails.
		setTitle(platformTitle + "（" + (games == null ? 0 : games.size()) + "）");
	}
	private void loadGameList() {
		try {
			games.clear();
			games = loadGames(platformId);
			refreshTitleViews();
			populateGameList();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.writeLog("GamePageErr_1："+e+"\n");
		}
	}



	/**
	 * 计算剩余天数方法；
	 */
	private double expireValue = -1;
	/**
	 * The result encodes several cases. It gives the days left from DateUtil.daysBetween while now
	 * is before MyApp.x1Value, and 0 once that moment has passed. It gives -1.1 when there is no
	 * expiry value or it is "0", and -1.12 when an exception is thrown, which also opens the error
	 * page.
	 */
	private double computeRemainingDays() {
		double expire = -1.12;
		try {
			if(MyApp.x1Value==null||MyApp.x1Value==""||MyApp.x1Value.equals("0")){
				expire = -1.1;
				Logger.writeLog("GamePageErr_4：expire\n");
			}else{
				if (DateUtil.isEarlierThan(DateUtil.currentDateTime(),MyApp.x1Value)) {
					expire = DateUtil.daysBetween(DateUtil.currentDateTime(),MyApp.x1Value);
				}else{
					expire = 0;
				}
			}
		} catch (Exception e) {
			Logger.writeLog("GamePageErr_5："+e+"\n");
			e.printStackTrace();
			AppActions.showErrorPage(this, "B记牌器被异常关闭，请重试！\n建议设置【闪退优化】");
		}
		return expire;
	}


	private void populateGameList() {
		try {
			gameItems.clear();
			if (platformId != null && platformId.length() > 0) {
				// Computed once per refresh and shared by every row. Any value at or below zero,
				// including -1.1 and -1.12, flags the row with is_runables "1"; for example,
				// x1Value "0" gives -1.1, so each row shows "剩余-1.1天*".
				remainingDays = computeRemainingDays();//计算剩余试用天数；
				for (ProjectInfo spinKit : games) {
					if (spinKit != null) {
						Map<String,Object> item = new HashMap<String,Object>();
						item.put("name",spinKit.name);//游戏名
						String pName = spinKit.title;//平台名
						item.put("platid",pName);

						item.put("t1",spinKit.name);//游戏名

						String is_tour = spinKit.status;//是否试用
						String is_runables = "0";//试用过没有
						if("1".equals("1")) {
							if(remainingDays<=0){
								is_runables = "1";
							}
							is_tour = "1";
							item.put("t2",( "剩余" + remainingDays + "天*" ));//剩余天数
						}else{
							item.put("t2",( "0-0" ));//剩余天数
						}
						item.put("img",spinKit.icon);
						// The adapter receives the game's path under the key "id", not a numeric
						// id.
						item.put("id",spinKit.path);//路径
						item.put("game_tongji",spinKit.description);
						item.put("use_tongji",spinKit.remark);
						item.put("is_tour",is_tour);
						item.put("is_runables",is_runables);
						gameItems.add(item);
					}else{
						Logger.writeLog("GamesBy1："+platformId+",num=0 \n");
					}
				}
				// Reached only when platformId is set; with no platform the list stays empty and a
				// dialog prompts the user instead.
				gameAdapter.notifyDataSetChanged();
			}else{
				NotificationPermission.showNoPlatformDialog(GameActivity.this,this);
			}
		} catch (Exception e) {
			Logger.writeLog("GamePageErr："+platformId+",Err="+e+"\n");
			Log.e("GamePage Err",""+e);
			AppActions.showErrorPage(this, "C记牌器启动失败，请重试！");
		}
	}



	/**
	 * 截屏权限判断
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void requestScreenCapture() {
		// MediaProjection exists only from Lollipop on, so older devices get a toast and no
		// capture request.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){//判断当 SDK 版本过低的时候，暂不支持记牌；
			ToastUtils.showLongToast(this, "安卓版本过低暂不支持记牌");
			return;
		}
		projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		((MyApp) getApplication()).setProjectionManager(projectionManager);
		// The manager is saved on MyApp before the system consent screen opens, so it is already
		// there when onActivityResult stores the matching result code and data.
		startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
	}

	/**
	 * 上报截屏和实际大小数据；
	 * **/
	private int SCREEN_WIDTH, SCREEN_HEIGHT;
	public void reportScreenSize(Context ct, Activity at){
		try {
			// Skipped entirely when MyApp.scale equals 1.
			if(MyApp.scale!=1){
				// The 50 ms delay lets the window lay out first, since a decor view reports a
				// width and height of 0 before layout.
				new Handler().postDelayed(new Runnable() {//延时获取；
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						GameActivity.this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
						SCREEN_WIDTH = metrics.widthPixels;
						SCREEN_HEIGHT = metrics.heightPixels;
						String size1 =  SCREEN_WIDTH + "_" + SCREEN_HEIGHT;
						View decorView = at.getWindow().getDecorView();
						int s_w = decorView.getWidth();
						int s_h = decorView.getHeight();
						String size2 =  s_w + "_" + s_h;
						// Reports both sizes as "width_height" strings only when the real display
						// size differs from the window size, for example "1080_2340" against
						// "1080_2200".
						if(SCREEN_WIDTH!=s_w||SCREEN_HEIGHT!=s_h){//兼容模式上报；
							StatusReporter.sendResultReport(ct,size1, size2);
						}
				    }
				}, 50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	/**
	 * Opens HomeActivity on top of this page without finishing it.
	 */
	public void goHome() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(),HomeActivity.class);
		this.startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode) {
			// A refused grant shows a toast and closes this page before the failure check below,
			// so that refusal is not reported.
			if (resultCode != Activity.RESULT_OK) {
				ToastUtils.showToast(this, getString(R.string.qx_sm));
				Logger.writeLog("未获得截屏权限");
				finish();
				return;
			} else {  // 获取截屏需要的各个参数
				((MyApp) getApplication()).setResultCode(resultCode);
				((MyApp) getApplication()).setProjectionIntent(data);
				Logger.writeLog("Get cutscreen");
				// After the grant, the task moves to the background without finishing, and the
				// notification permission is requested next.
				moveTaskToBack(false);
				NotificationPermission.requestNotificationPermission(GameActivity.this);
			}
		}
		// Any result other than this request code with RESULT_OK and non-null data counts as a
		// failure, including results for other request codes.
		if(resultCode == Activity.RESULT_OK && data != null && requestCode == this.requestCode) {
		} else {
			captureFailed =1;
		}
		if(captureFailed==1){//申请失败后上报
            AppActions.postReport(requestCode,resultCode,data,"");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.registerActivity(this);
		setContentView(R.layout.activity_game);
		setTitle("记牌器");
		showBackwardView(R.string.text_back, true);
		showForwardView(R.string.btn_forward, false);

		try {
			initTitleViews();
			exchangeButton = (Button) findViewById(R.id.sduihuan);
			gameListView = (ListView) findViewById(R.id.gameList);
			// The adapter must exist before readIntentPlatform, since populateGameList calls
			// notifyDataSetChanged on it.
			gameAdapter = new GameListAdapter(this,this, gameItems);
			gameListView.setAdapter(gameAdapter);
			instance = this;
			//判断登录状态
			SharedPreferences sharedPreferencesG = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			loggedIn = sharedPreferencesG.getBoolean("IS_saves", false);//获取登录是否成功("IS_saves")；
			if (!loggedIn) {
				ToastUtils.showLongToast(this, "请先登录");
				ServiceStopper2.stopAllServices(this);
			} else {
				requestScreenCapture();//申请权限；
			}
			readIntentPlatform();
			reportScreenSize(this,this);//截屏上报；
		}catch (Exception e){
			e.printStackTrace();
			AppActions.showErrorPage(GameActivity.this, "A记牌器被异常关闭，请重试！\n建议设置【闪退优化】");
		}
		Logger.writeLog("ToSelectGames："+"\n");
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}  
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}  
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rows already built are redrawn on return to this page; the list is not reloaded from the
		// repository.
		if(this.gameItems.size()>0)
			this.gameAdapter.notifyDataSetChanged();
	}  
	
	@Override
	protected void onStart() {
		super.onStart();
	}  
	
	public void returnClick(View v){
		goHome();
	}
}
