/*
 * A list adapter that shows one exchange package per row, built from parallel string lists, and
 * runs a coin purchase flow when a row's button is tapped. Rows read titles, prices, counts, tips,
 * dayLimits and coinAmounts by the same index, so every list must be at least as long as titles.
 * On a tap, bindState is checked first: an unbound user gets a dialog leading to BindWxActivity or
 * HomeActivity. A bound user's stored coin balance is compared with the price, which leads either
 * to a recharge prompt or to a confirmation that calls AccountApi.submitCoinExchange.
 */
package com.ixtazo.mn.check.usetime;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.BindWxActivity;
import com.ixtazo.mn.activity.menu.RechargeActivity;
import com.ixtazo.mn.activity.menu.HomeActivity;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.app.util.net.AccountApi;

import java.util.HashMap;
import java.util.List;

public class ExchangeAppAdapter extends BaseAdapter {

	private Context context;
	/**
	 * 0 means no phone number is bound and blocks purchases. Any other value lets the purchase
	 * flow proceed. It is fixed at construction.
	 */
	private int bindState = 0;
	HashMap<String, Boolean> radioMap = new HashMap<String, Boolean>();
	private List<String> titles;

	private List<String> tips;
	private List<String> prices;
	private List<String> counts;// 套餐个数

	private List<String> dayLimits;
	private List<String> coinAmounts;

	private Activity activity;

	/**
	 * The lists are stored by reference, not copied, so later changes to them show up the next
	 * time getView runs.
	 */
	public ExchangeAppAdapter(List<String> titles, List<String> tips, List<String> prices, List<String> counts,
			List<String> dayLimits, List<String> coinAmounts, int bindState, Context context, Activity activity) {
		this.titles = titles;
		this.tips = tips;
		this.prices = prices;
		this.counts = counts;
		this.dayLimits = dayLimits;
		this.coinAmounts = coinAmounts;
		this.context = context;
		this.activity = activity;
		this.bindState = bindState;
	}

	@Override
	public int getCount() {
		// The row count comes from titles alone. A shorter sibling list would make get(position)
		// throw for the extra rows.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		// Every row reports a null item and id 0, so callers must work from the position and the
		// lists.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled row view is reused and its texts are overwritten below.
		if (convertView == null) {
			view = View.inflate(context, R.layout.list_exchange_app_item, null);
		} else {
			view = convertView;
		}

		TextView tvRadioText = (TextView) view.findViewById(R.id.tv_radio_text);
		TextView tvPriceText = (TextView) view.findViewById(R.id.tv_price_text);
		TextView tvCountText = (TextView) view.findViewById(R.id.tv_acount_text);
		final TextView tvTip = (TextView) view.findViewById(R.id.tip);
		final TextView tvZsDay = (TextView) view.findViewById(R.id.ex_zs_day);
		final TextView tvZsCoin = (TextView) view.findViewById(R.id.ex_zs_coin);
		final TextView tvPaiCoin = (TextView) view.findViewById(R.id.ex_pai_coin);

		Button onRadioGroup = (Button) view.findViewById(R.id.rb_radio_button);

		tvRadioText.setText(titles.get(position));
		tvPriceText.setText(prices.get(position));
		tvCountText.setText(counts.get(position));
		tvTip.setText(tips.get(position));
		tvZsDay.setText(dayLimits.get(position));
		tvPaiCoin.setText(coinAmounts.get(position));
		// A new listener is attached on every bind, replacing the one left on a recycled view, so
		// the captured position always matches the row being shown.
		onRadioGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder;
				if (bindState == 0) {// 未绑定
					builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("检测到您当前未绑定手机号码，请先绑定手机号码，再购买！");
					builder.setPositiveButton("绑定手机", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppActions.startActivityQuietly(activity, BindWxActivity.class);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppActions.startActivityQuietly(activity, HomeActivity.class);
						}
					});
					builder.show();
				} else {// 已绑定，可以购买

					if (position == -1) {
						DialogUtil.showDialog(context, "提示", "你还未选择套餐，不能购买！", "确定");
						return;
					}

					String cTitle = titles.get(position);
					String cCount = counts.get(position);// 套餐个数
					String cPrice = prices.get(position);
					String cDayLimit = dayLimits.get(position);
					String cCoinAmount = coinAmounts.get(position);

					// The selected package's strings must parse as decimal integers.
					// Integer.valueOf throws NumberFormatException otherwise, and nothing in this
					// listener catches it.
					final int iPrice = Integer.valueOf(cPrice);
					final int iCount = Integer.valueOf(cCount);// 套餐个数
					final int iDayLimit = Integer.valueOf(cDayLimit);
					final int iCoinAmount = Integer.valueOf(cCoinAmount);

					UserManager userManager = new UserManager(context);
					// The user id and balance come from UserManager's local store, so the check
					// uses the last saved coin count, not a fresh server value.
					final int iUserId = Integer.valueOf(userManager.getUserId());
					final int iBalance = Integer.valueOf(userManager.loadCoins());

					// A price equal to the balance is allowed. For example, with a balance of 50,
					// a price of 50 opens the confirm dialog and a price of 51 opens the recharge
					// prompt.
					if (iPrice > iBalance) {// 余额不足
						builder = new AlertDialog.Builder(context);
						builder.setTitle("提示");
						builder.setMessage("当前共有" + iBalance + "乐币，兑换需要" + cPrice + "乐币，乐币不足请先充值！");
						builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ToastUtils.showLongToastText("正在加载中", context);
								AppActions.startActivityQuietly(activity, RechargeActivity.class);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ToastUtils.showLongToastText("已取消", context);
							}
						});
					} else {
						builder = new AlertDialog.Builder(context);
						builder.setTitle("提示");
						builder.setMessage("当前共有" + iBalance + "乐币，兑换需要" + cPrice + "乐币，确定兑换吗？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ToastUtils.showLongToastText("正在兑换中", context);
								// The balance, price, count, day limit and coin amount passed here
								// are the values read when the row button was tapped, not when
								// confirm is pressed.
								AccountApi.submitCoinExchange(1000 * 10000, 1000 * 10000, iUserId, "aa", 1, "aa", 1,
										iBalance, iPrice, iCount, iDayLimit, iCoinAmount, context, context, context);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ToastUtils.showLongToastText("已取消", context);
							}
						});
					}
					// Both balance branches only build their dialog, and this single call shows
					// whichever one was built.
					builder.show();
				}
			}


		});

		return view;
	}


}
