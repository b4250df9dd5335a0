/*
 * Shows platforms as a numbered list with one row per map in items, taking the label from the
 * "name" key and keeping the row's "id" on its view holder. Row views are inflated once and then
 * reused through the holder stored as the view's tag. Only the index, the name and the id are
 * rebound for each position.
 */
package com.ixtazo.mn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtazo.mn.R;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.model.PlatformInfo;

import java.util.List;
import java.util.Map;

public class PlatListAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener {

    //上下文
    private Context context;

    //适配器内容集合
    private List<Map<String, Object>> items;

    //视图容器
    private LayoutInflater inflater;

    //自定义构造器
    public PlatListAdapter(Context context, List<Map<String, Object>> items) {
        // items is kept by reference, so the row count follows later changes to that list once the
        // adapter is notified.
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    //类中常用的四个重写函数

    //设置列表项总的个数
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

    //获取某一位置的视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //当前位置的平台数据
        PlatformInfo tmpPlatform = MyApp.gameRepository.platforms.get(position);

        PlatViewHolder viewHolder;

        //convertView重复利用，试图提高性能，防止停顿和假死的实现,
        if (convertView == null) {
            // The holder is attached as the view's tag, so a recycled row skips the findViewById
            // lookups.
            viewHolder = new PlatViewHolder();

            //获取该列表项的视图
            convertView = inflater.inflate(R.layout.list_item_plat, null);

            /**
             * 下面时获取各种UI控件的引用
             */
            viewHolder.indexView = (TextView) convertView.findViewById(R.id.icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.packsView = (TextView) convertView.findViewById(R.id.packs);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (PlatViewHolder) convertView.getTag();

        // The index column is one-based: position 0 shows 1 and position 4 shows 5.
        viewHolder.indexView.setText(String.valueOf(position + 1));
        viewHolder.nameView.setText((String) items.get(position).get("name"));

        // Stores the row's id from its map on the holder; packsView is looked up but never given
        // text here.
        viewHolder.id = (String) items.get(position).get("id");

        return convertView;
    }

    /**
     * 控件包装类
     */

    public final class PlatViewHolder {
        public TextView indexView;
        public TextView nameView;
        public TextView packsView;
        public String id;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
