/*
 * Sidebar list that completes a tap on touch down and runs delayed posts at once.
 */
package com.fenrotor.roblox_client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SidebarExpandableListView extends AnimatedExpandableListView{

	public SidebarExpandableListView(Context context) {
		super(context);
	}

	public SidebarExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SidebarExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	 public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		 // ACTION_DOWN is replayed as ACTION_UP so a tap finishes immediately; every other action
		 // is swallowed and reported as handled.
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			 super.onTouchEvent(ev);
			 ev.setAction(MotionEvent.ACTION_UP);
			 result = super.onTouchEvent(ev);
		 }
		 return result;
	 };
	 
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
	    // Runs the action synchronously, ignoring the delay.
	    action.run();
	    return true;
	}

}
