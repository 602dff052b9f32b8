/*
 * Linear layout that finishes a tap on touch down when the base class accepts the down event, and
 * runs delayed posts immediately.
 */
package com.fenrotor.roblox_client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SidebarLinearLayout extends LinearLayout {

	public SidebarLinearLayout(Context context) {
		super(context);
	}

	public SidebarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SidebarLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	 public boolean onTouchEvent(MotionEvent ev) {
		 boolean result = true;
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			 // If the base handles DOWN, the event is resent as UP and true is returned; otherwise
			 // DOWN goes to super a second time and that result is returned.
			 if (super.onTouchEvent(ev)) {
			 	ev.setAction(MotionEvent.ACTION_UP);
				super.onTouchEvent(ev);
			 } else {
				 result = super.onTouchEvent(ev);
			 }
		 } else {
			 result = super.onTouchEvent(ev);
		 }
		 return result;
	 };
	 
	 @Override
		public boolean postDelayed(Runnable action, long delayMillis) {
		    // Runs the action synchronously, ignoring delayMillis.
		    action.run();
		    return true;
		}
}
