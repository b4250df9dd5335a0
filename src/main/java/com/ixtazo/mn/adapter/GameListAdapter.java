/*
 * Shows the card-counter games list and drives starting and stopping the counter service. Each row
 * is bound from a map with the keys t1, t2, game_tongji, use_tongji, id, is_tour, is_runables and
 * platid. The start button's label, set in getView by comparing the row id with
 * MyApp.currentGameId, decides whether a tap starts or stops a counter. Starting looks the game up
 * in MyApp.gameRepository and resolves a service intent through GameIntentRouter. After the user
 * confirms, it records the running game in MyApp and in the running preferences, opens the home
 * screen and starts the service. Only one game may run at a time.
 */
package com.ixtazo.mn.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.ExchangeActivity;
import com.ixtazo.mn.activity.channel.ChannelUrls;
import com.ixtazo.mn.activity.menu.ExchangeappActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core.AppConfig;
import com.ixtazo.mn.model.ProjectInfo;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;
import com.ixtazo.cardscan.service.ServiceStopper2;

import java.util.List;
import java.util.Map;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import okhttp3.Call;
import okhttp3.Response;

public class GameListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	// 上下文
	private Context context;

	private Activity activity;

	/**
	 * Holds the intent resolved by the latest startGame call on any row; the confirm callback
	 * reads this shared field rather than a local copy.
	 */
	private Intent serviceIntent;

	// 适配器内容集合
	private List<Map<String, Object>> items;

	// 视图容器
	private LayoutInflater inflater;

	// 自定义构造器
	public GameListAdapter(Context context, Activity activity, List<Map<String, Object>> items) {

		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.activity = activity;
	}

	/*
	 * 验证是否为vip
	 */
	public boolean hasVipAccess() {

		// VIP status comes wholly from AppConfig and does not depend on the user or the row.
		return AppConfig.isAlwaysEnabled();


	}

	// 类中常用的四个重写函数

	// 设置列表项总的个数
	@Override
	public int getCount() {

		return this.items.size();
	}

	@Override
	public Object getItem(int position) {

		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	// 获取某一位置的视图
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 定义一个游戏列表项的控件包装类对象
		final GameViewHolder viewHolder;

		// convertView重复利用，试图提高性能，防止停顿和假死的实现,
		if (convertView == null) {

			// The holder and its click listeners are created only for a newly inflated row and a
			// recycled row keeps them, so the listeners read gameId and position from the holder,
			// which is rebound on every getView call.
			viewHolder = new GameViewHolder();

			// 获取该列表项的视图
			convertView = inflater.inflate(R.layout.list_item_game, null);

			/**
			 * 下面时获取各种UI控件的引用
			 */
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.title = (TextView) convertView.findViewById(R.id.t1);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.t2);
			viewHolder.gameStats = (TextView) convertView.findViewById(R.id.game_tongji);
			viewHolder.useStats = (TextView) convertView.findViewById(R.id.use_tongji);
			viewHolder.webView = (WebView) convertView.findViewById(R.id.use_url);
			viewHolder.startButton = (Button) convertView.findViewById(R.id.start);
			viewHolder.exchangeButton = (Button) convertView.findViewById(R.id.sduihuan);

			// The user id is read once, when the row is inflated, and is 0 when none is stored; a
			// recycled row keeps the value read at inflation.
			final int userId = context.getSharedPreferences("userInfo", 0).getInt("usersid", 0);

			/**
			 * 兑换/购买按钮
			 */
			viewHolder.exchangeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The exchange button acts only while its label is 兑换 or 购买; with any other
					// label the tap does nothing.
					if (viewHolder.exchangeButton.getText().equals("兑换")
							|| viewHolder.exchangeButton.getText().equals("购买")) {
						Log.e("按钮", "兑换");
						Intent intent = null;
						if ("0".equals("1")) {
							intent = new Intent();
							intent.setClass(context, ExchangeActivity.class);

							Log.e("cc", viewHolder.gameId);
							ProjectInfo projectInfo = MyApp.gameRepository.getGame(viewHolder.gameId);

							String platformId = projectInfo.category.id;

							String platformName = projectInfo.category.name;

							intent.putExtra("gameId", viewHolder.gameId);

							intent.putExtra("platId", platformId);

							intent.putExtra("platname", platformName);

						} else if ("1".equals("1")) {

							intent = new Intent();
							intent.setClass(context, ExchangeappActivity.class);
						} else {
							return;
						}
						context.startActivity(intent);
					}
				}
			});

			/**
			 * 启动按钮点击后的事情
			 */
			viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
				public void startGame() {
					try {

						String currentGameId = viewHolder.gameId;

						// Any exception thrown from here on, including from these repository
						// lookups, is caught at the end of startGame and shown as a
						// floating-window permission hint.
						String platformName = MyApp.gameRepository.getGame(currentGameId).category.name;

						String gameName = MyApp.gameRepository.getGame(currentGameId).name;

						// 根据平台和游戏名获取记牌服务的Intent

						serviceIntent = GameIntentRouter.resolveGameIntent(platformName, gameName, context);


						// A null intent means no counter exists for this platform and game name,
						// so only an information dialog is shown.
						if (serviceIntent == null) {

							DialogUtil.showDialog(context, "提示", "查无此平台的记牌功能，可尝试下载最新版本！", "确定");
						} else {
                            String tipTitle = "确定启动" + gameName + "记牌器吗？\n";

                            String tipMessage = "游戏中如发现手牌没记准或开局不重置，请点击一次重置！";

                            // The checks run in order and the first matching substring wins, so a
                            // name containing both 升级 and 挖坑 gets the 升级 tip.
                            if (gameName.contains("干瞪眼")) {
                                tipMessage = "游戏新开局后请手动点击一次重置！";
                            } else if (gameName.contains("升级")) {
                                tipMessage = "亮牌后请务必手动点击一次重置！";
                            } else if (gameName.contains("挖坑")) {
                                tipMessage = "如遇不记牌，请尝试更换桌面背景图或联系客服！";
                            }

                            tipMessage = tipTitle + tipMessage;

                            String extraTag = MyApp.gameRepository.getGame(currentGameId).author;
                            // When the game's author field is "1", its createTime is appended
                            // after a blank line.
                            if (extraTag.equals("1")) {
                                String extraTime = MyApp.gameRepository.getGame(currentGameId).createTime;
                                tipMessage = tipMessage + "\n\n" + extraTime;
                            }

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("提示");
							builder.setMessage(tipMessage);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								    try {
										// Recording the game in MyApp is what makes other rows
										// refuse to start and makes this row bind as 停止 on later
										// redraws.
										MyApp.currentGameId = viewHolder.gameId;

										MyApp.currentGame = MyApp.gameRepository.getGame(MyApp.currentGameId);


										String x1 = null;
										if ("1".equals("1")) {
											x1 = MyApp.x1Value;
										} else {
											x1 = MyApp.currentGame.updateTime;
										}


										// Running state is saved only for a non-empty id. commit
										// writes synchronously, so the values are stored before
										// the service is started below.
										if (MyApp.currentGameId.length() > 0) {
											SharedPreferences runing = context.getSharedPreferences("running", 0);

											SharedPreferences.Editor ed = runing.edit();

											ed.putString("currentGameId", MyApp.currentGameId);

											ed.putString("currentGameName", MyApp.currentGame.name);

											ed.putString("currentGameCount", MyApp.currentGame.description);

											ed.putFloat("scale", MyApp.density);

											ed.putString("x1", x1);

											// x2 is the start time in epoch milliseconds, written
											// as a decimal string.
											ed.putString("x2", System.currentTimeMillis() + "");

											ed.commit();
										}

										viewHolder.startButton.setText("停止");                                                    //更改按钮状态
										viewHolder.startButton.setTextColor(Color.parseColor("#FF4081"));

										serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										// 添加游戏参数，提交游戏名称字符串名
										serviceIntent.putExtra("exec", MyApp.currentGame.name);

										serviceIntent.putExtra("platVal", MyApp.currentGame.category.name);

										// The gdate extra is added only when AppConfig reports
										// access enabled.
										if (AppConfig.isAlwaysEnabled()) {
											serviceIntent.putExtra("gdate", x1);
										}

										// 回到桌面
										Intent it = new Intent(Intent.ACTION_MAIN);
										// FLAG_ACTIVITY_NEW_TASK lets this home-screen launch work
										// even when the context is not an activity.
										it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										it.addCategory(Intent.CATEGORY_HOME);


										context.startActivity(it);

										// From Android 8.0 on, a service started while the app may
										// be in the background must be started with
										// startForegroundService, and that service must then call
										// startForeground promptly.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											context.startForegroundService(serviceIntent);
										} else {
											context.startService(serviceIntent);
										}


										Logger.writeLogRaw(platformName + "启动中");

									} catch (Exception e) {
										// Failures after confirmation are logged with a B prefix
										// and failures while preparing the dialog with an A
										// prefix, which tells the two stages apart in the log.
										e.printStackTrace();

										ToastUtils.showLongToast(context, "开启失败！请联系客服！");

										Logger.writeLogRaw(platformName + "B启动异常：" + e);
									}
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ToastUtils.showLongToastText("已取消", context);
								}
							});

							builder.show();

                        } // end else

					} catch (Exception e) {

						e.printStackTrace();

						ToastUtils.showLongToast(context, "请检测是否开启悬浮窗！");

						Logger.writeLogRaw("A启动异常：" + e);
					}
				}

				@Override
				public void onClick(View v) {
					// 判断是否开启记牌器服务了
					if (viewHolder.startButton.getText().equals("开始")) {

						// The row's use_tongji text is used as a URL. Text of six characters or
						// fewer skips both the usage report and the WebView load.
						String urlString = viewHolder.useStats.getText().toString();

						if (urlString.length() > 6) {

							// For example, user 12 on a row whose platid is 3 gives
							// USAGE_REPORT_URL?uid=12&platid=3&vbid= followed by the verbid string
							// resource.
							String url = ChannelUrls.USAGE_REPORT_URL + "?uid=" + userId + "&platid="
									+ items.get(viewHolder.position).get("platid")
									+ "&vbid=" + context.getString(R.string.verbid);

							if (hasVipAccess()) {
								// The request is fire-and-forget: both callbacks ignore their
								// arguments, and parseNetworkResponse returns null.
								OkHttpUtils.get().url(url).build().execute(new Callback() {
									@Override
									public void onError(Call call, Exception e, int id) {
									}

									@Override
									public void onResponse(Object o, int id) {
									}

									@Override
									public Object parseNetworkResponse(Response response, int id) {
										return null;
									}
								});
							}


							if ("0".equals("0")) {


								// The load is posted to the WebView's own queue, and JavaScript is
								// enabled before the page is loaded.
								viewHolder.webView.post(new Runnable() {
									@Override
									public void run() {
										Log.e("WEB", "访问成功" + urlString);
										viewHolder.webView.getSettings().setJavaScriptEnabled(true);
										viewHolder.webView.loadUrl(urlString);
									}
								});
							}
						}

						SharedPreferences sp = context.getSharedPreferences("TestSharedPreferences", Context.MODE_PRIVATE);
						sp.getString("floatTipsIsShow", "false");
						sp.getString("floatTipsHasShown", "false");

						Log.e("______________", "gameID==" + items.get(viewHolder.position).get("id") + "，position=" + viewHolder.position);


						// One counter at a time: a row may start only when nothing is running or
						// when it is the running game itself. Otherwise the dialog names the
						// running platform and game taken from MyApp.currentGame.
						if (MyApp.currentGameId.equals("")
								|| items.get(viewHolder.position).get("id").equals(MyApp.currentGameId)) {

							// is_runables "1" blocks the start as expired only under VIP access;
							// without VIP access, startGame runs regardless.
							if (items.get(viewHolder.position).get("is_runables").equals("1") && hasVipAccess()) {
								DialogUtil.showDialog(context, "提示", items.get(viewHolder.position).get("t1") + "记牌器已经超过使用期限，请先购买兑换使用时长！", "确定");
							} else {
								startGame();
							}

						} else {
							DialogUtil.showDialog(context, "提示",
									"记牌器已达到开启数量上限，如果需要继续开启，请先关闭：【" + MyApp.currentGame.category.name + "-"
											+ MyApp.currentGame.name + "】记牌器！", "确定");


						}
					} // end startButton.getText().equals("开始")

					// 判断是否停止了记牌服务了
					if (viewHolder.startButton.getText().equals("停止")) {

						// 停止记牌器服务
						ServiceStopper2.stopAllServices(context);

						// The stop check runs in the same tap, after the start branch. The start
						// branch changes the label only inside the confirm dialog's callback, so a
						// single tap never both starts and stops.
						viewHolder.startButton.setText("开始");    //更改按钮状态
						viewHolder.startButton.setTextColor(Color.parseColor("#3385ff"));

					}
				}
			});
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (GameViewHolder) convertView.getTag();
		}

		// Everything from here runs for both new and recycled rows and rebinds the texts and the
		// holder's gameId and position to the current item.
		viewHolder.title.setText((String) items.get(position).get("t1"));
		viewHolder.gameStats.setText((String) items.get(position).get("game_tongji"));
		viewHolder.useStats.setText((String) items.get(position).get("use_tongji"));

		// Under VIP access the row shows t2 and reveals the exchange button when is_tour or
		// is_runables is "1"; otherwise it shows 付费 in place of t2.
		if (hasVipAccess()) {
			viewHolder.subtitle.setText((String) items.get(position).get("t2"));
			if (items.get(position).get("is_tour").equals("1")
					|| items.get(position).get("is_runables").equals("1")) {
				viewHolder.exchangeButton.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.subtitle.setText("付费");
		}

		viewHolder.gameId = (String) items.get(position).get("id");
		// 记录当前绑定的位置，供复用视图的点击事件使用
		viewHolder.position = position;
		// The label set here is the state the click handler branches on: 停止 for the running game
		// and 开始 for every other row.
		if (viewHolder.gameId.equals(MyApp.currentGameId)) {
			viewHolder.startButton.setText("停止");
			viewHolder.startButton.setTextColor(Color.parseColor("#FF4081"));
		} else {
			viewHolder.startButton.setText("开始");
			viewHolder.startButton.setTextColor(Color.parseColor("#3385ff"));
		}


		return convertView;
	}

	/**
	 * 控件包装类
	 */

	public final class GameViewHolder {
		public WebView webView;
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public TextView gameStats;
		public TextView useStats;
		public Button startButton;
		public Button exchangeButton;
		/**
		 * gameId and position are rewritten on every bind, so the listeners created at inflation
		 * act on the item the row currently shows.
		 */
		public String gameId;
		public int position;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
