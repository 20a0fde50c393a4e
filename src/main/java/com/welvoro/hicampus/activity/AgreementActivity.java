/*
 * Displays the static agreement layout and adds no behavior of its own.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.os.Bundle;

import com.welvoro.hicampus.R;

public class AgreementActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_agreement);
		super.onCreate(savedInstanceState);
	}
	
}
