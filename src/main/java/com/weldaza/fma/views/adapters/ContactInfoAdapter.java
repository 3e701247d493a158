/*
 * Builds the rows of a contact list from ContactInfo entries and picks a layout by entry type:
 * button, email and phone share one, logo has its own, and all other types use a plain row.
 * getView inflates only when nothing is recycled, stores a ViewHolder in the view's tag through
 * createHolder, and then always calls bindView, which reads that tag back. The view type is the
 * enum ordinal, and getViewTypeCount returns the number of enum values, so a recycled view is
 * handed back only for an entry of the same type and its layout and holder match. Button-like
 * entries get a brand color and icon, chosen by looking for a site name in the entry's text.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.util.List;

public class ContactInfoAdapter extends ArrayAdapter<ContactInfo> {
    /**
     * Kept for the color lookup in bindView; getView uses getContext() instead.
     */
    private Context context;

    public ContactInfoAdapter(Context context, List<ContactInfo> items) {
        super(context, 0, items);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Context context = getContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int type = getItemViewType(position);
            int layoutId = R.layout.contact_row;
            // This type test must match the one in bindView, or a row would be bound with fields
            // its layout does not have.
            if (type == ContactInfo.ContactInfoType.ContactButton.ordinal() || type == ContactInfo.ContactInfoType.ContactEmail.ordinal() || type == ContactInfo.ContactInfoType.ContactPhone.ordinal()) {
                layoutId = R.layout.contact_extra_row;
            } else if (type == ContactInfo.ContactInfoType.ContactLogo.ordinal()) {
                layoutId = R.layout.contact_logo_row;
            }

            convertView = inflater.inflate(layoutId, parent, false);
            // The holder is built only when a layout is inflated; a recycled view already carries
            // its holder in the tag.
            createHolder(convertView);
        }

        bindView(position, convertView);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return ContactInfo.ContactInfoType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ContactInfo info = getItem(position);
        // A null entry yields -1 instead of an ordinal, and bindView returns early for such a
        // position.
        return info == null ? -1 : info.getType().ordinal();
    }

    private void createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.actionButton = (IconButton) view.findViewById(R.id.button);
        holder.infoText = (TextView) view.findViewById(R.id.contact_info);
        holder.titleText = (TextView) view.findViewById(R.id.contact_title);

        view.setTag(holder);
    }

    private void bindView(int position, View view) {
        final ContactInfo contactInfo = getItem(position);

        if (contactInfo == null) {
            return;
        }

        int type = getItemViewType(position);
        // The holder's fields can be null for views missing from the layout inflated for this
        // type, so each branch touches only the fields its layout provides.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (type == ContactInfo.ContactInfoType.ContactButton.ordinal() || type == ContactInfo.ContactInfoType.ContactEmail.ordinal() || type == ContactInfo.ContactInfoType.ContactPhone.ordinal()) {
            String info = contactInfo.getInfo();
            String icon = null;

            // Without a match the button keeps the contactAction color and shows no icon. Matching
            // is a substring test checked in the order below, and the first hit wins, so text
            // containing both "twitter" and "youtube" gets the Twitter style, and Google+ is
            // recognized only by "plus.google".
            int colorId = R.color.contactAction;

            if (info.contains("facebook")) {
                colorId = R.color.facebook;
                icon = FontAwesomeIcons.fa_facebook_square.key();
            } else if (info.contains("pinterest")) {
                colorId = R.color.pinterest;
                icon = FontAwesomeIcons.fa_pinterest_square.key();
            } else if (info.contains("twitter")) {
                colorId = R.color.twitter;
                icon = FontAwesomeIcons.fa_twitter_square.key();
            } else if (info.contains("yelp")) {
                colorId = R.color.yelp;
                icon = FontAwesomeIcons.fa_yelp.key();
            } else if (info.contains("foursquare")) {
                colorId = R.color.forsquare;
                icon = FontAwesomeIcons.fa_foursquare.key();
            } else if (info.contains("plus.google")) {
                colorId = R.color.googlePlus;
                icon = FontAwesomeIcons.fa_google_plus_square.key();
            } else if (info.contains("tumblr")) {
                colorId = R.color.tumblr;
                icon = FontAwesomeIcons.fa_tumblr_square.key();
            } else if (info.contains("vimeo")) {
                colorId = R.color.vimeo;
                icon = FontAwesomeIcons.fa_vimeo_square.key();
            } else if (info.contains("youtube")) {
                colorId = R.color.youtube;
                icon = FontAwesomeIcons.fa_youtube_square.key();
            } else {
                // Instagram, LinkedIn, Weibo and Vine are checked only after every site above has
                // failed to match.
                if (info.contains("instagram")) {
                    colorId = R.color.instagram;
                    icon = FontAwesomeIcons.fa_instagram.key();
                } else if (info.contains("linkedin")) {
                    colorId = R.color.linkedin;
                    icon = FontAwesomeIcons.fa_linkedin_square.key();
                } else if (info.contains("weibo")) {
                    colorId = R.color.weibo;
                    icon = FontAwesomeIcons.fa_weibo.key();
                } else if (info.contains("vine")) {
                    colorId = R.color.vine;
                    icon = FontAwesomeIcons.fa_vine.key();
                }
            }

            if (icon != null) {
                // Iconify replaces the braced key with the icon glyph, so the button reads as the
                // glyph, a space, then the title.
                holder.actionButton.setText(String.format("{%1$s} %2$s", icon, contactInfo.getTitle()));
            } else {
                holder.actionButton.setText(contactInfo.getTitle());
            }

            // The color is applied on every bind, so a recycled button always gets the color of
            // its current entry.
            ViewStyler.setButtonColor(holder.actionButton, ContextCompat.getColor(context, colorId));
            // A click passes both the clicked view and this entry to the entry's own listener.
            if (contactInfo.getActionListener() != null) {
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactInfo.getActionListener().onContactItemActionClick(v, contactInfo);
                    }
                });
            }
        } else if (type == ContactInfo.ContactInfoType.ContactLogo.ordinal()) {
            holder.infoText.setText(contactInfo.getInfo());
            // The logo row shows its action button only when the entry has a listener; GONE also
            // frees the button's space.
            if (contactInfo.getActionListener() != null) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactInfo.getActionListener().onContactItemActionClick(v, contactInfo);
                    }
                });
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
        } else {
            holder.infoText.setText(contactInfo.getInfo());
            // Plain rows may be inflated from a layout without a contact_title view, and then only
            // the info text is set.
            if (holder.titleText != null) {
                holder.titleText.setText(contactInfo.getTitle());
            }
        }
    }

    private class ViewHolder {
        IconButton actionButton;
        TextView infoText;
        TextView titleText;
    }
}
