/*
 * Lists exchange packages from three parallel string lists and lets the user spend coins on one.
 * Each row shows the title, price and count found at the same index, and titles alone sets the row
 * count. Tapping a row's button parses the price and count along with the current game id,
 * platform id, user id and coin balance. It then opens one of two dialogs: a top-up prompt that
 * leads to RechargeActivity, or a confirmation that submits the exchange through AccountApi.
 */
package com.ixtazo.mn.adapter;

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
import com.ixtazo.mn.activity.menu.RechargeActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.prefs.user.UserManager;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.app.util.net.AccountApi;

import java.util.HashMap;
import java.util.List;

public class ExchangeAdapter extends BaseAdapter {

    HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();
    private Context context;
    private List<String> titles;
    private List<String> prices;
    private List<String> counts;
    private Activity activity;

    /**
     * The three lists are kept by reference, not copied, so later changes to them show up on the
     * next getView once the list view is told to refresh.
     */
    public ExchangeAdapter(List<String> titles, List<String> prices, List<String> counts, Context context, Activity activity) {

        this.titles = titles;
        this.prices = prices;
        this.counts = counts;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Row count comes from titles only, so prices and counts must have at least as many
        // entries or getView will fail with an index error for the extra rows.
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its view, but its children are looked up again on every call and
        // the button gets a new listener, so the listener always captures the position of this
        // call.
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, R.layout.list_exchange_item, null);
        }
        TextView tv_radio_text = (TextView) view.findViewById(R.id.tv_radio_text);
        TextView tv_price_text = (TextView) view.findViewById(R.id.tv_price_text);
        TextView tv_acount_text = (TextView) view.findViewById(R.id.tv_acount_text);
        Button rb_radio_button = (Button) view.findViewById(R.id.rb_radio_button);
        tv_radio_text.setText(titles.get(position));
        tv_price_text.setText(prices.get(position));
        tv_acount_text.setText(counts.get(position));
        rb_radio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position == -1) {
                    DialogUtil.showDialog(context, "提示", "你还未选择套餐，不能购买！", "确定");
                } else {
                    String title = titles.get(position);
                    String count = counts.get(position);
                    String pric = prices.get(position);
                    // All six values parsed here must be plain decimal integer strings, because
                    // Integer.valueOf throws NumberFormatException otherwise and the exception
                    // leaves the click handler.
                    int price = Integer.valueOf(pric);

                    int acount = Integer.valueOf(count);
                    int vbidVal = Integer.valueOf(MyApp.currentGameId);
                    int projIdVal = Integer.valueOf(MyApp.currentPlatId);
                    UserManager mg = new UserManager(context);
                    int userIdVal = Integer.valueOf(mg.getUserId());
                    int oldCoin = Integer.valueOf(mg.loadCoins());

                    // Only a price strictly above the balance counts as not enough coins. With 20
                    // coins, a price of 20 takes the confirm branch, while a price of 30 opens the
                    // top-up prompt.
                    if (price > oldCoin) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("提示");
                        builder.setMessage("当前共有" + oldCoin + "乐币，兑换需要" + pric + "乐币，乐币不足请先充值！");
                        builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtils.showLongToastText("正在加载中", context);
                                // The recharge screen is started from the stored activity, not
                                // from the adapter's context.
                                AppActions.startActivityQuietly(activity, RechargeActivity.class);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtils.showLongToastText("已取消", context);
                            }
                        });
                        builder.show();
                    } else {
                        // No balance is changed here; the values read when the button was tapped
                        // go unchanged to the exchange call.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("提示");
                        builder.setMessage("当前共有" + oldCoin + "乐币，兑换需要" + pric + "乐币，确定兑换吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtils.showLongToastText("正在兑换中", context);
                                // The values are captured at tap time, so a balance change while
                                // the dialog is open is not seen by this call, and count is passed
                                // in two argument slots.
                                AccountApi.submitCoinExchangeAlt(projIdVal,vbidVal,
                                        userIdVal, "aa", 1,
                                        "aa", 1, oldCoin, price, acount, acount, context, context, context);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ToastUtils.showLongToastText("已取消", context);
                            }
                        });
                        builder.show();
                    }
                }


            }

        });
        return view;

    }
}
