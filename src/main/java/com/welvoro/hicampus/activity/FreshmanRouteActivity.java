/*
 * Shows the address and route text of a check-in location passed in as a serialized intent extra,
 * with a back button that closes the screen; callers build the launch intent through createIntent.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanRegisterAddressInfo;

/**
 * 新生报到地点路线页面
 */
public class FreshmanRouteActivity extends Activity implements View.OnClickListener {
	private Button mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_route);

		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);

		// Reads the same "addressInfo" key that createIntent writes; the extra must be present,
		// since its getters are called straight away.
		FreshmanRegisterAddressInfo addressInfo = (FreshmanRegisterAddressInfo) getIntent()
				.getSerializableExtra("addressInfo");
		((TextView) findViewById(R.id.address_text)).setText(addressInfo.getAddress());
		((TextView) findViewById(R.id.route_text)).setText(addressInfo.getRoute());
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		}
	}

	/**
	 * Wraps the location in an intent for this screen under the key onCreate reads, so callers
	 * need not know the key.
	 */
	public static Intent createIntent(Context context, FreshmanRegisterAddressInfo addressInfo) {
		Intent intent = new Intent(context, FreshmanRouteActivity.class);
		intent.putExtra("addressInfo", addressInfo);
		return intent;
	}
}
