/*
 * Inflates the about page and fills its version line with the installed package's versionName,
 * formatted through the Version string resource.
 */
package com.fenrotor.roblox_client;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentAbout extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		// Stays empty if the package lookup fails, so the formatted line then shows no version
		// number.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.Version, version));
		return view;
	}
}
