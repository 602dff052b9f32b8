/*
 * Shows one text page. setText may be called before or after the view exists, because the text is
 * kept in mText and copied into the TextView whenever one is present.
 */
package com.fenrotor.roblox_client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The page shown for a sidebar label other than GAMES.
 */
public class FragmentWebView extends Fragment {
	private String mText = "";
	private TextView mTextView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);
		mTextView = (TextView) view.findViewById(R.id.fragment_web_view_text);
		mTextView.setText(mText);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a setText after the view is gone only updates mText, which the next
		// onCreateView shows.
		mTextView = null;
	}

	public void setText(String text) {
		mText = text;
		if (mTextView != null) {
			mTextView.setText(text);
		}
	}
}
