/*
 * Renders received push messages in a ListView with the ArrayAdapter recycling pattern. getView
 * inflates a row only when no view is offered for reuse and caches its text views in a tag holder,
 * and bindRow fills them in. Each row shows the long-form date, the location and the text, plus a
 * relative time-since label for messages less than a week old.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.GCMMessage;
import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class GcmMessageAdapter extends ArrayAdapter<GCMMessage> {
    private DateFormat dateFormat;
    private Context context;
    private int itemSpacing;

    public GcmMessageAdapter(Context context, List<GCMMessage> messages) {
        super(context, R.layout.gcm_message_row, messages);
        this.context = context;
        // The long date format follows the device's locale settings.
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        // 10dp is converted to pixels once for the display density and used as the top padding
        // between rows.
        itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getContext().getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gcm_message_row, parent, false);
            // The holder is attached as a tag only to newly inflated views; recycled views already
            // carry one, which bindRow reads back.
            initHolder(convertView);
        }

        bindRow(position, convertView, parent);
        return convertView;
    }

    private void initHolder(View convertView) {
        MessageViewHolder holder = new MessageViewHolder();
        holder.dateView = (TextView) convertView.findViewById(R.id.notification_date);
        holder.sinceView = (TextView) convertView.findViewById(R.id.notification_since);
        holder.locationView = (TextView) convertView.findViewById(R.id.notification_location);
        holder.messageView = (TextView) convertView.findViewById(R.id.notification_message);
        convertView.setTag(holder);
    }

    protected void bindRow(int position, View convertView, ViewGroup parent) {
        final GCMMessage message = getItem(position);

        context.getResources();
        MessageViewHolder holder = (MessageViewHolder) convertView.getTag();

        Calendar nowCal = Calendar.getInstance();
        // Age of the message in milliseconds; a creation time in the future gives a negative
        // difference and takes the under-a-day branch.
        long difference = nowCal.getTimeInMillis() - message.getDateCreated().getTime();
        if (difference >= DateUtils.WEEK_IN_MILLIS) {
            holder.sinceView.setVisibility(View.GONE);
        } else {
            holder.sinceView.setVisibility(View.VISIBLE);
            // Messages under 24 hours old use the time-ago color, and those from one to seven days
            // old use the regular row text color state list.
            if (difference < DateUtils.DAY_IN_MILLIS) {
                holder.sinceView.setTextColor(ContextCompat.getColor(getContext(), R.color.notificationLabelTimeAgo));
            } else {
                holder.sinceView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.class_row_text));
            }
            // Abbreviated relative text measured from now, with one minute as the smallest unit.
            holder.sinceView.setText(DateUtils.getRelativeTimeSpanString(message.getDateCreated().getTime(),
                    Calendar.getInstance().getTimeInMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        holder.dateView.setText(dateFormat.format(message.getDateCreated()));
        holder.locationView.setText(message.getLocation());
        holder.messageView.setText(message.getText());
        // The first row gets no top padding and every later row gets itemSpacing, so padding left
        // on a recycled view is overwritten on each bind.
        convertView.setPadding(0, position == 0 ? 0 : itemSpacing, 0, 0);
    }

    private class MessageViewHolder {
        TextView dateView;
        TextView sinceView;
        TextView locationView;
        TextView messageView;
    }
}
