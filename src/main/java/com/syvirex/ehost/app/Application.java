/*
 * Keeps the application context in a static field, set once when the app starts, so other code can
 * reach it without a Context.
 */
package com.syvirex.ehost.app;

import android.content.Context;

public class Application extends android.app.Application {

	public static Context gContext;

	@Override
	public void onCreate() {
		super.onCreate();
		gContext = getApplicationContext();
	}
}
