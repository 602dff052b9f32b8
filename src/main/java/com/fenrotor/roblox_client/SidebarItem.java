/*
 * One sidebar entry read from JSON: a drawable found by the name in "image", a "label", and an
 * optional "details" array whose elements each supply a child label.
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidebarItem {
	
	public class Detail {
		String mLabel;
	}
	
	public Drawable mImage = null;
	public String mLabel = "";
	
	public List<Detail> mDetails = null;

	public SidebarItem(Activity act, JSONObject item) throws JSONException {
		String imageName = item.getString("image");
		// getIdentifier returns 0 when no drawable has that name, and getDrawable then throws.
		int imageId = act.getResources().getIdentifier(imageName, "drawable", act.getPackageName());
		mImage = act.getResources().getDrawable(imageId);
		mLabel = item.getString("label");
		
		// Never null: the list is empty when "details" is absent, so callers check its size.
		mDetails = new ArrayList<Detail>();
		JSONArray detailsJson = item.optJSONArray("details");
		if (detailsJson != null) {
			for (int i=0; i<detailsJson.length(); i++) {
				JSONObject detailJson = detailsJson.getJSONObject(i);
				Detail detail = new Detail();
				detail.mLabel = detailJson.getString("label");
				mDetails.add(detail);
			}
		}
	}

}
