// Stand-in for the tangguna SearchBox library (not served by a Maven registry): keeps the search
// history as one JSON array in SharedPreferences.
package com.tangguna.searchbox.library.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class HistoryCache {
    private static final String PREFS = "search_history";
    private static final String KEY = "history";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<String> toArray(Context context) {
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return new ArrayList<String>();
        }
        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static void saveHistory(Context context, String json) {
        prefs(context).edit().putString(KEY, json).apply();
    }

    public static String toJsonArray(List<String> list) {
        return new Gson().toJson(list);
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }
}
