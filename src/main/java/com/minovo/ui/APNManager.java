/*
 * Activity whose onCreate only calls the base method and sets no content view.
 */
package com.minovo.ui;

import android.app.Activity;
import android.os.Bundle;

public class APNManager extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
