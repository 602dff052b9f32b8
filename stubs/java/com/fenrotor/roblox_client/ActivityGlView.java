/*
 * Stand-in for the game engine's activity: the engine and its renderer are not rebuilt here. It
 * shows the place id it was started with and finishes on Back.
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ActivityGlView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Place " + getIntent().getStringExtra("roblox_placeid"));
		setContentView(text);
	}
}
