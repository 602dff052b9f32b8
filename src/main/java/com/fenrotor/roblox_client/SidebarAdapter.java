/*
 * Builds the sidebar's expandable list from the raw resource sidebar_json. Each entry of its
 * "items" array becomes a SidebarItem group, and each of that entry's details becomes a child row.
 * Tapping a child row reports its label to ActivityNativeSidebar.onPageSelected. Expanding or
 * collapsing a group with no details reports the group's label the same way. If loading fails, the
 * application is flagged with a critical error and the list keeps whatever items were parsed
 * before the failure.
 */
package com.fenrotor.roblox_client;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidebarAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        
	private ActivityNativeSidebar mActivity = null;
	private LayoutInflater mInflater = null;
    /**
     * Keys are the positions 0..n-1 appended in order by LoadData, so a group position is used
     * directly as a key.
     */
    private SparseArray<SidebarItem> mItems = null;
    
    public SidebarAdapter(ActivityNativeSidebar act) {
        mActivity = act;
        mItems = new SparseArray<SidebarItem>();
        mInflater = act.getLayoutInflater();
        LoadData();
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a SidebarItem.Detail, which getRealChildView casts back.
        return mItems.get(groupPosition).mDetails.get(childPosition);
    } 
        
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) convertView = mInflater.inflate(R.layout.sidebar_details, null);

        final SidebarItem.Detail item = (SidebarItem.Detail)getChild(groupPosition, childPosition);
        
        TextView label = (TextView)convertView.findViewById(R.id.sidebar_detail_label);
        label.setText(item.mLabel);
       
        // The listener is set again on every bind, so a recycled view reports the label of the
        // child it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.onPageSelected(item.mLabel);
			}
        });
        
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return mItems.get(groupPosition).mDetails.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
    	return mItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        super.onGroupCollapsed(groupPosition);
        
        SidebarItem item = mItems.get(groupPosition);
        // A group without details acts as a plain link: both expanding and collapsing select its
        // page, so each tap on it selects once.
        if (item.mDetails.size() == 0){
        	mActivity.onPageSelected(item.mLabel);
        }
        
    }
    
    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
        
        SidebarItem item = mItems.get(groupPosition);
        // Same rule as onGroupCollapsed, covering the tap that expands the group.
        if (item.mDetails.size() == 0){
        	mActivity.onPageSelected(item.mLabel);
        }
        
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if(convertView == null) convertView = mInflater.inflate(R.layout.sidebar_item, null);
       
        ImageView image = (ImageView)convertView.findViewById(R.id.sidebar_item_image);
        TextView label = (TextView)convertView.findViewById(R.id.sidebar_item_label);
        ImageView indicator = (ImageView)convertView.findViewById(R.id.sidebar_item_indicator);
        
        SidebarItem item = mItems.get(groupPosition);
        image.setImageDrawable(item.mImage);
        label.setText(item.mLabel);
        
        // Leaf groups get no indicator; other groups show the open or closed state.
        if (item.mDetails.isEmpty()) {
        	indicator.setImageResource(R.drawable.sb_indicator_none);
        } else if (isExpanded) {
        	indicator.setImageResource(R.drawable.sb_indicator_open);
        } else {
        	indicator.setImageResource(R.drawable.sb_indicator_closed);
        }
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
    
    private static final String TAG = "roblox.sidebar";
    public void LoadData() {
    	boolean isOk;
    	try {
    		isOk = true;
    		
			JSONObject o = Utils.loadJson(mActivity, R.raw.sidebar_json);
			JSONArray items = o.getJSONArray("items");
			// Index i becomes the key, so three items give keys 0, 1 and 2, matching group
			// positions 0 to 2.
			for (int i=0; i<items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// A JSONException from the SidebarItem constructor stops the loop, and items added
				// earlier stay in place.
				mItems.append(i, new SidebarItem(mActivity, item));
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
			isOk = false;
		} catch (IOException e) {
			// A failed resource read is not logged here, only flagged below.
			isOk = false;
		}
    	// Both failure kinds end in the same critical error on the application.
    	if (!isOk) {
			RobloxApplication app = (RobloxApplication)mActivity.getApplication();
			app.setCriticalErrorOccured("Unable to load res/raw/sidebar_json");
    	}
    }
}
