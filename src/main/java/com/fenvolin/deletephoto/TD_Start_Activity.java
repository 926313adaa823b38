/*
 * Shows the start layout and, on back, opens the exit screen and finishes itself, so the exit
 * screen takes this screen's place instead of the app closing.
 */
package com.fenvolin.deletephoto;

import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

/**
 * The start screen. Back leads to ExitActivity.
 */
public class TD_Start_Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(TD_Start_Activity.this, ExitActivity.class));
        finish();
    }
}
