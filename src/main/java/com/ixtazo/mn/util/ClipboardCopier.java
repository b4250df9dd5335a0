/*
 * Copies the bound TextView's text to the system clipboard as a plain-text clip labelled "text"
 * and shows a short toast echoing it. The text is read on each copyText call, not at construction,
 * so later edits to the view are what gets copied.
 */
package com.ixtazo.mn.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ClipboardCopier {
    private Context context;
    private TextView textView;
    private ClipboardManager clipboard;
    private ClipData clip;

    public ClipboardCopier(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public void copyText() {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String textToCopy = textView.getText().toString();
        clip = ClipData.newPlainText("text", textToCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, textToCopy + " 已复制", Toast.LENGTH_SHORT).show();
    }
}
