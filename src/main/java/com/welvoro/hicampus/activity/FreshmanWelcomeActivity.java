/*
 * Welcome screen with two buttons: back closes it, and enter opens FreshmanMainActivity on top of
 * it.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.welvoro.hicampus.R;

public class FreshmanWelcomeActivity extends Activity implements OnClickListener {
    private Button mBackButton;
    private Button mEnterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_welcome);

        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);

        mEnterButton = (Button) findViewById(R.id.enter_btn);
        mEnterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the stored fields, so both must be assigned
        // in onCreate before any click arrives.
        if (v == mBackButton) {
            finish();
        } else if (v == mEnterButton) {
            // This screen is not finished here, so pressing back from the main freshman screen
            // returns to it.
            startActivity(new Intent(this, FreshmanMainActivity.class));
        }
    }
}
