/*
 * Displays the activity_credit layout and has no behavior of its own.
 */
package com.ixtazo.mn.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixtazo.mn.R;

public class CreditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);
    }

}
