/*
 * Supplies a shared title bar to the screens that extend it. onCreate inflates activity_title
 * through the base setContentView and keeps its title text, content frame and back and forward
 * buttons. The overridden setContentView methods then place each subclass layout inside that
 * frame. Subclasses must call super.onCreate before setContentView or setTitle, since those use
 * fields set during initTitleBar. onClick sends the back id to onBackClick, which finishes the
 * activity, and the forward id to onForwardClick, which subclasses may override.
 */
package com.ixtazo.mn.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtazo.mn.R;

public class TitleActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private FrameLayout contentLayout;
    private Button backButton;
    private Button forwardButton;
    /**
     * Default back behaviour closes the screen; subclasses override this to change it.
     */
    protected void onBackClick(View view){
        finish();
    }
    protected void onForwardClick(View view){
    }
    @Override
    public void onClick(View v) {
        // Ids other than the two title buttons fall through with no action.
        switch (v.getId()){
            case R.id.button_backward:
                onBackClick(v);
                break;
            case R.id.button_forward:
                onForwardClick(v);
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
    }
    private void initTitleBar(){
        // On Android 5.0 and later the translucent-status flag is cleared and bar background
        // drawing enabled, so the status bar takes the transparent colour resource; earlier
        // versions keep the default bar.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            Window window = getWindow() ;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) ;
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_color_transparent));
        }
        // Calls the base implementation directly, because this class's own setContentView would
        // put the layout inside contentLayout, which isn't set yet.
        super.setContentView(R.layout.activity_title);
        titleView = (TextView) findViewById(R.id.text_title);
        contentLayout = (FrameLayout) findViewById(R.id.layout_content);
        backButton = (Button) findViewById(R.id.button_backward);
        forwardButton = (Button) findViewById(R.id.button_forward);
    }
    @Override
    public void setContentView(int layoutResID) {
        // Clearing the frame first makes a second call replace the earlier content instead of
        // stacking it. onContentChanged is called by hand because only the frame changed, not the
        // window's content view.
        contentLayout.removeAllViews();
        View.inflate(this, layoutResID, contentLayout);
        onContentChanged();
    }
    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        onContentChanged();
    }
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view,params);
        onContentChanged();
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public  void setTitle(CharSequence title){
        titleView.setText(title);
    }
    @Override
    public void setTitleColor(int textColor) {
        titleView.setTextColor(textColor);
    }
    protected void showBackwardView(int textId,boolean visible){
        // The null check covers a title layout without this button. Hiding uses INVISIBLE, so the
        // button keeps its space and the title doesn't shift.
        if( backButton != null ){
            if( visible ){
                backButton.setText(textId);
                backButton.setVisibility(View.VISIBLE);
            }else{
                backButton.setVisibility(View.INVISIBLE);
            }
        }
    }
    protected void showForwardView(int textId,boolean visible){
        if( forwardButton != null ){
            if( visible ){
                forwardButton.setVisibility(View.VISIBLE);
                forwardButton.setText(textId);
            }else{
                forwardButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
