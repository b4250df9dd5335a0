/*
 * Lists game platforms from MyApp.gameRepository and opens GameActivity for the one chosen.
 * onCreate copies each platform's name, icon, id and packs into a map in platformData, the list
 * the adapter was built with, then tells the adapter to redraw. On a click the row's map is read
 * back. If MyApp.isExpired is set, an expiry dialog shows. Otherwise the id becomes
 * MyApp.currentPlatId, and PlatformPrefs.savePlatId decides between opening GameActivity and
 * showing a "not enough time" dialog. An exception while the list is built sends the user to
 * CheckActivity.
 */
package com.ixtazo.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.dialog.DialogHelper;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.adapter.PlatListAdapter;
import com.ixtazo.mn.download.dialog.DialogUtil;
import com.ixtazo.mn.model.PlatformInfo;
import com.ixtazo.mn.update.PlatformPrefs;
import com.ixtazo.mn.util.AppActions;
import com.ixtazo.mn.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatActivity extends TitleActivity {

    private ListView platformListView = null;
    /**
     * The adapter holds this same list, so rows added here appear after notifyDataSetChanged
     * without a new adapter.
     */
    private List<Map<String,Object>> platformData = new ArrayList<Map<String,Object>>();
    private PlatListAdapter platformAdapter = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("游戏");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        setContentView(R.layout.activity_plat);

        platformListView = (ListView)findViewById(R.id.platformList);
        platformAdapter = new PlatListAdapter(this,platformData);
        platformListView.setAdapter(platformAdapter);
        try {
            // If gameRepository or its platforms list is null, the loop throws and the catch below
            // leaves for CheckActivity.
            for (final PlatformInfo platform : MyApp.gameRepository.platforms ) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", platform.name);
                map.put("icon", platform.icon);
                map.put("id", platform.id);
                map.put("packs", platform.packs);
                platformData.add(map);
            }
            platformAdapter.notifyDataSetChanged();
            platformListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The casts assume every value was stored as a String; the listener runs after
                    // onCreate, outside the try, so a ClassCastException here is not caught.
                    String mId = (String) platformData.get(position).get("id");
                    String mName = (String) platformData.get(position).get("name");
                    String mIcon = (String) platformData.get(position).get("icon");
                    String mPacks = (String) platformData.get(position).get("packs");
                    // Expiry is checked at click time, so a flag set after the list was built
                    // still blocks entry.
                    if (MyApp.isExpired){
                        DialogHelper.showExpiredDialog(PlatActivity.this);
                    }else{
                        // Set before savePlatId runs, so the current platform changes even when
                        // saving fails and GameActivity is not opened.
                        MyApp.currentPlatId = mId;
                        Logger.writeLog("p平台=" + mName + "，myid=" + MyApp.currentPlatId);
                        if(PlatformPrefs.savePlatId(mId,"PlatAct",PlatActivity.this,mName)){
                            //跳游戏activity
                            Intent intent2 = new Intent();
                            intent2.putExtra("platformId", mId);
                            intent2.putExtra("platformName", mName);
                            intent2.putExtra("platformPacks", mPacks);
                            // Every platform opens GameActivity with the same fixed game type
                            // label and id 1.
                            intent2.putExtra("gametype", "jj比赛");
                            intent2.putExtra("gametype_id", 1);
                            intent2.setClass(getApplicationContext(), GameActivity.class);
                            startActivity(intent2);
                        }else{
                            DialogUtil.showDialog(PlatActivity.this, "提示", "时长不足，无法获取支持列表！", "确定");
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Example: a null platforms list during setup ends here, and the user lands on
            // CheckActivity while this screen finishes.
            AppActions.startActivityAndFinish(this, CheckActivity.class);
        }
    }
}
