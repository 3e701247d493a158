/*
 * Backs a navigation adapter whose entries are integer string resource IDs. The view for the
 * current selection is always one title view built in the constructor, showing the studio name
 * and, when known, the username. Each drop-down row shows the text of its resource.
 */
package com.weldaza.fma.views.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.domain.User;

import java.util.List;

public class StudioNavigationAdapter extends ArrayAdapter<Integer> {

	private LayoutInflater inflater;
	/**
	 * Inflated once and returned for every position.
	 */
	private View titleView;

	/**
	 * Suppresses the lint warning about inflating the title with a null parent, so layout params
	 * from its root are not applied.
	 */
	@SuppressLint("InflateParams")
	public StudioNavigationAdapter(Context context, User user,
			String studioName, List<Integer> studioList) {
		super(context, R.layout.studio_navigation, studioList);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.setDropDownViewResource(R.layout.studio_navigation);
		// Title
		titleView = inflater.inflate(R.layout.title_view, null);

		TextView titleTxt = (TextView) titleView.findViewById(R.id.title);
		titleTxt.setText(studioName);

		TextView subTitleTxt = (TextView) titleView.findViewById(R.id.subtitle);
		// The subtitle is removed (GONE) when there is no user or no username.
		if (user != null && user.getUsername() != null) {
			subTitleTxt.setVisibility(View.VISIBLE);
			subTitleTxt.setText(user.getUsername());
		} else {
			subTitleTxt.setVisibility(View.GONE);
		}
	}

	@Override
	public long getItemId(int position) {
		// The ID is the entry's own integer value.
		return getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores position and convertView, so changing the selection never changes what this view
		// shows.
		return titleView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView row;
		if (convertView == null) {
			// Reuses convertView when given; otherwise inflates against the parent without
			// attaching, as adapter rows require.
			row = (TextView) inflater.inflate(R.layout.studio_navigation,
					parent, false);
		} else {
			row = (TextView) convertView;
		}

		int title = getItem(position);
		// The int overload of setText looks the value up as a string resource, so each entry must
		// be a valid string resource ID.
		row.setText(title);

		return row;
	}
}
