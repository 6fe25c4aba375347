package com.elsalia.tpms.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Member login through the web service.
 */
public class LoginActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}
}
