/*
 * Shows a list of gyms in a RecyclerView, one row per entry of the list passed in. Each row shows
 * the studio and state text and a star checkbox set from the gym's favorite flag. Row clicks and
 * star toggles go to the GymSelectionListener, if one was given. The binding flag stays true while
 * a row is being filled, so the star listener ignores check changes that come from binding rather
 * than from the user.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.realfc.R;

import java.util.ArrayList;

public class GymPickerAdapter extends RecyclerView.Adapter {
	private final ArrayList<Gym> gyms;
	private final Context context;
	private GymSelectionListener listener;
	
	/**
	 * True only while bindGym runs. The star listener reads it to tell programmatic setChecked
	 * calls apart from taps.
	 */
	private boolean binding;
	
	public GymPickerAdapter(Context context, ArrayList<Gym> gyms, GymSelectionListener listener) {
		this.context = context;
		this.gyms = gyms;
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindGym((GymViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}
	
	public GymViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = mInflater.inflate(R.layout.dialog_quick_picker_item, parent, false);

		return new GymViewHolder(layout);
	}
	
	public void bindGym(GymViewHolder holder, final int position) {
		this.binding = true;
		
		Gym gym = getGym(position);
		// The holder's click listener reads this field when a click happens, so a click always
		// reports the gym most recently bound to that row.
		holder.gym = gym;
		holder.titleView.setText(gym.getStudio());
		holder.subtitleView.setText(gym.getState());
		// setChecked runs before the new listener is attached. A recycled holder still has the
		// listener from its previous bind, which captured the old position, so that listener would
		// fire here. Because binding is true, it does nothing.
		holder.starCheckBox.setChecked(gym.isFavorite());
		// The listener captures the position passed to this bind and reports that value to
		// onFavoriteChanged.
		holder.starCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( !binding && listener != null)
					listener.onFavoriteChanged(GymPickerAdapter.this, position, isChecked);
			}
		});
		
		this.binding = false;
	}

	/**
	 * Reads the backing list directly, so a position outside 0..size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public Gym getGym(int position) {
		return gyms.get(position);
	}

	@Override
	public int getItemCount() {
		return gyms.size();
	}

	public class GymViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView subtitleView;
		CheckBox starCheckBox;
		Gym gym;
		
		public GymViewHolder(View itemView) {
			super(itemView);
			
			titleView = (TextView) itemView.findViewById(R.id.pickerTitle);
			subtitleView = (TextView) itemView.findViewById(R.id.pickerSubtitle);
			starCheckBox = (CheckBox) itemView.findViewById(R.id.pickerStar);
			// View.setBackground only exists from Jelly Bean onward, so older releases fall back
			// to the deprecated setBackgroundDrawable with the same sized drawable.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				starCheckBox.setBackgroundDrawable(DrawableUtils.getSizedDrawable(starCheckBox.getContext(), R.dimen.quickPickerStarIconSize));
			else
				starCheckBox.setBackground(DrawableUtils.getSizedDrawable(starCheckBox.getContext(), R.dimen.quickPickerStarIconSize));
			
			// Attached once per holder, not on every bind, because it reads the gym field at click
			// time rather than capturing a gym.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ( listener != null )
						listener.onGymClicked(gym);
				}
			});
		}
	}
	
	public interface GymSelectionListener {
		void onGymClicked( Gym gym );
		void onFavoriteChanged(GymPickerAdapter adapter, int position, boolean isFavorite);
	}
}
