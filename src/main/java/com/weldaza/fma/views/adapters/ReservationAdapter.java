/*
 * Fills a ListView from ReservationCellInfo items using the classic view-holder pattern. A new row
 * is inflated only when no view is recycled, and the holder is stored in the view's tag. bindView
 * then reads that tag to set the text, the title and the arrow. Only rows whose cell shows the
 * arrow are enabled.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class ReservationAdapter extends ArrayAdapter<ReservationCellInfo> {

    public ReservationAdapter(Context context, List<ReservationCellInfo> list ) {
        // Passes resource id 0 because getView inflates reservation_row itself, so the base class
        // never inflates anything.
        super(context,0,list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        View view = convertView;
        // A holder is created only for a newly inflated view. Recycled views already carry one in
        // their tag.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.reservation_row, parent, false);
            createHolder(view);

        }
        bindView(position, view, parent);

        return view;
    }

    public void createHolder(View view){
        ReservationViewHolder holder = new ReservationViewHolder();
        holder.textView = (TextView) view.findViewById(R.id.reservation_text);
        holder.titleView = (TextView) view.findViewById(R.id.reservation_title);
        holder.arrowView = (IconTextView) view.findViewById(R.id.arrow_right);
        view.setTag(holder);

    }
    /**
     * The view must come from getView, because the tag cast assumes createHolder has already run
     * on it.
     */
    public void bindView(int position, View view, ViewGroup parent){
        ReservationCellInfo cell = getItem(position);
        ReservationViewHolder holder = (ReservationViewHolder)view.getTag();
        holder.textView.setText(cell.getText());
        holder.titleView.setText(cell.getTitle());
        holder.arrowView.setVisibility(cell.isShowArrow()?View.VISIBLE:View.GONE);
    }


    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        ReservationCellInfo cell = getItem(position);
        if(cell!=null)
        enabled =  cell.isShowArrow();
        return enabled;

    }

    private class ReservationViewHolder{
        TextView textView;
        TextView titleView;
        IconTextView arrowView;
    }
}
