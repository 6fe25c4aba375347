/*
 * Two buttons route the user: online leaves this screen on the back stack beneath LoginActivity,
 * while offline records the mode and replaces this screen with MainActivity.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elsalia.tpms.utility.PreferenceStore;

/**
 * The launcher: use the app with an online account (opens LoginActivity) or offline, with the cars
 * kept on the device only (opens MainActivity in offline login mode).
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		findViewById(R.id.btnOnline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, LoginActivity.class));
			}
		});

		findViewById(R.id.btnOffline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before MainActivity starts and also passed as the extra; LoginActivity
				// clears this stored "offline" when it opens.
				PreferenceStore.getInstance(HomeActivity.this).setLoginMode("offline");
				Intent intent = new Intent(HomeActivity.this, MainActivity.class);
				intent.putExtra("LoginMode", "offline");
				startActivity(intent);
				// finish keeps the back button in MainActivity from returning here.
				finish();
			}
		});
	}
}
