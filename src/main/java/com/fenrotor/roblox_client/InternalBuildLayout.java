/*
 * Builds a FrameLayout with one red label pinned to the bottom-right corner, naming BASE_URL
 * through the InternalBuild string.
 */
package com.fenrotor.roblox_client;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Laid over the content on internal builds: tells which site the build talks to. It is not
 * clickable, so touches reach the page below.
 */
public class InternalBuildLayout extends FrameLayout {
	public InternalBuildLayout(Context context) {
		super(context);
		TextView label = new TextView(context);
		label.setText(context.getString(R.string.InternalBuild, RobloxSettings.BASE_URL));
		label.setTextColor(Color.RED);
		// WRAP_CONTENT keeps the label to the size of its text, so it covers only that corner.
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
	}
}
