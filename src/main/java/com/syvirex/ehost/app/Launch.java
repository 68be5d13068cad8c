package com.syvirex.ehost.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Launcher activity: starts Main with the link it was opened with, and closes when Main quits
public class Launch extends Activity {

	// The result Main sets when back quits from Home
	public static final int BACK_TO_QUIT = RESULT_FIRST_USER;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, Main.class);
		intent.setData(getIntent().getData());
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == BACK_TO_QUIT) {
			finish();
		}
	}
}
