/*
 * Shows a freshman menu whose tips, guide and service entries each open WebViewActivity with a
 * title string and a content type from Consts; the back button closes the screen. initComponents
 * wires all four views to this activity as their click listener, and onClick tells them apart by
 * reference.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.util.Consts;

public class FreshmanTipsActivity extends Activity implements OnClickListener {
    private Button mBackButton;
    /**
     * The three entries are held as plain views, so any clickable view in the layout works with
     * these ids.
     */
    private View mTipsButton;
    private View mGuideButton;
    private View mServiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_tips);

        initComponents();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);

        mTipsButton = findViewById(R.id.tips_btn);
        mTipsButton.setOnClickListener(this);

        mGuideButton = findViewById(R.id.guide_btn);
        mGuideButton.setOnClickListener(this);

        mServiceButton = findViewById(R.id.service_btn);
        mServiceButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each entry starts a new WebViewActivity and leaves this screen on the back stack.
        if (v == mBackButton) {
            finish();
        } else if (v == mTipsButton) {
            Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_freshman_tips), Consts.WebUrlContentType.FRESHMAN_TIPS);
            startActivity(intent);
        } else if (v == mGuideButton) {
            Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_freshman_guide), Consts.WebUrlContentType.FRESHMAN_GUIDE);
            startActivity(intent);
        } else if (v == mServiceButton) {
            Intent intent = WebViewActivity.createIntent(this, getString(R.string.title_freshman_service), Consts.WebUrlContentType.FRESHMAN_SERVICE);
            startActivity(intent);
        }
    }
}
