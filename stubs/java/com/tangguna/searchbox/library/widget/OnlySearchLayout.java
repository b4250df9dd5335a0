// Stand-in for the tangguna SearchBox library (not served by a Maven registry): a search field
// with a search/back button and the list of earlier searches; a search is put first in the
// history, which is handed back to the host to keep.
package com.tangguna.searchbox.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tangguna.searchbox.library.callback.onSearchCallBackListener;

import java.util.ArrayList;
import java.util.List;

public class OnlySearchLayout extends LinearLayout {
    private static final int MAX_HISTORY = 15;

    private final EditText input;
    private final Button searchButton;
    private final LinearLayout historyView;
    private final ArrayList<String> history = new ArrayList<String>();
    private onSearchCallBackListener listener;

    public OnlySearchLayout(Context context) {
        this(context, null);
    }

    public OnlySearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("搜索平台");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchButton = new Button(context);
        searchButton.setText("搜索");
        bar.addView(searchButton);
        addView(bar);
        historyView = new LinearLayout(context);
        historyView.setOrientation(VERTICAL);
        addView(historyView);

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() > 0) {
                    search(text);
                } else if (listener != null) {
                    listener.Back();
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(input.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    public void initData(List<String> olddatalist, onSearchCallBackListener sCb, int styleId) {
        listener = sCb;
        history.clear();
        if (olddatalist != null) {
            history.addAll(olddatalist);
        }
        showHistory();
    }

    private void search(String text) {
        if (listener == null || text.length() == 0) {
            return;
        }
        history.remove(text);
        history.add(0, text);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        listener.SaveOldData(history);
        showHistory();
        input.setText(text);
        listener.Search(text);
    }

    private void showHistory() {
        historyView.removeAllViews();
        for (final String item : history) {
            TextView tv = new TextView(getContext());
            tv.setText(item);
            tv.setPadding(16, 8, 16, 8);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(item);
                }
            });
            historyView.addView(tv);
        }
        if (!history.isEmpty()) {
            TextView clear = new TextView(getContext());
            clear.setText("清空搜索历史");
            clear.setPadding(16, 8, 16, 8);
            clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    history.clear();
                    showHistory();
                    if (listener != null) {
                        listener.ClearOldData();
                    }
                }
            });
            historyView.addView(clear);
        }
    }
}
