// Stand-in for Google Maps' SupportMapFragment: a support-v4 Fragment holding the stand-in GoogleMap, with a plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	/** Never null: the map exists from the start, with or without a view. */
	public final GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().createView(inflater.getContext());
	}
}
