/*
 * Shows a user's account screen as a sectioned RecyclerView with three kinds of rows: a balance
 * row listing unpaid classes, a client profile row, and purchased-service rows grouped under month
 * headings taken from their payment dates. Each item's type-enum ordinal serves as its view type.
 * getLayoutForType and createItemHolder map that ordinal back to the enum to choose the layout and
 * holder, and bindItem picks the matching binder. Settings read from the SessionManager at
 * construction decide whether photos are hidden and which currency format is used. The profile row
 * may fetch the image URL asynchronously and store it on the session user, so later binds reuse it
 * instead of fetching again.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.widget.IconButton;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ProfileImageResponse;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAccountAdapter extends SectionedAdapter<MyAccountItem<?>> {

    /**
     * Short date style of the default locale, used for unpaid-class dates and for the three
     * service dates.
     */
    private final DateFormat dateFormat;
    /**
     * Built from the studio locale and region-currency flag when location settings exist;
     * otherwise from "en-US".
     */
    private final NumberFormat currencyFormat;
    /**
     * Receives the full list of unpaid-class labels; it may be null, in which case a tap on the
     * preview does nothing.
     */
    private final UnpaidClassesListener listener2;
    /**
     * True only when gym info and its settings exist and ask to hide user photos.
     */
    private boolean hidePhotos;
    /**
     * Nullable; when it has a non-empty name, that name replaces the user's own state on the
     * client row.
     */
    private final WorldRegionProvince region;

    public MyAccountAdapter(Context context, SessionManager sessionManager,
                            List<MyAccountItem<?>> initialItems, UnpaidClassesListener listener,
                            @Nullable WorldRegionProvince region) {

        super(context, R.layout.appointment_header_row, android.R.id.text1,
                initialItems, new SectionNamer<MyAccountItem<?>>() {
                    // Month heading pattern: full month name and four-digit year, in the default
                    // locale.
                    private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy",
                            Locale.getDefault());

                    @Override
                    public String getSectionName(MyAccountItem<?> item) {
                        String sectionName = "";

                        // Only service items with a payment date get a month name; balance rows,
                        // client rows and undated services all get the empty string.
                        if (item.getData() instanceof ClientService) {
                            ClientService clientService = (ClientService) item.getData();
                            if (clientService.getPaymentDate() != null) {
                                sectionName = monthFormat.format(clientService.getPaymentDate()).toUpperCase();
                            }
                        }

                        return sectionName;
                    }
                });

        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        LocationMBOSettings locationSettings = sessionManager.getLocationSettings();
        GymSettings gymSettings = null;
        // Gym info may be absent, in which case gymSettings stays null and photos are shown.
        if(sessionManager.getGymInfo() != null){
            gymSettings = sessionManager.getGymInfo().getSettings();
        }
        this.hidePhotos = gymSettings != null ? gymSettings.getHideUserPhoto() : false;
        this.currencyFormat = locationSettings != null ? CurrencyFormats.getNumberFormat(locationSettings.getStudioLocale(),locationSettings.getUseRegionCurrency()) :CurrencyFormats.forLocale("en-US");

        this.listener2 = listener;
        this.region = region;
    }

    @Override
    public int getItemViewType(int section) {
        int itemViewType = super.getItemViewType(section);
        // -55 is the header row type; every other row is typed by its item
        return (itemViewType != -55) ?
                getItem(section).getType().ordinal() :
                itemViewType;
    }

    @Override
    protected int getLayoutForType(int section) {
        // The argument is a view type, that is an enum ordinal from getItemViewType, so indexing
        // values() recovers the item type; BalanceInfo and ClientInfo have their own layouts, and
        // every other type uses the generic service row.
        MyAccountItem.MyAccountType type = MyAccountItem.MyAccountType.values()[section];
        int layout;

        switch (type) {
            case BalanceInfo:
                layout = R.layout.profile_myaccount_balance_row;
                break;
            case ClientInfo:
                layout = R.layout.profile_myaccount_client_row;
                break;
            default:
                layout = R.layout.profile_myaccount_row;
                break;
        }

        return layout;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int section, View view) {
        // Uses the same ordinal-to-enum mapping as getLayoutForType, so each holder class is
        // paired with the layout inflated for it.
        MyAccountItem.MyAccountType type = MyAccountItem.MyAccountType.values()[section];
        RecyclerView.ViewHolder holder;

        switch (type) {
            case BalanceInfo:
                holder = new BalanceViewHolder(view);
                break;
            case ClientInfo:
                holder = new ClientInfoViewHolder(view);
                break;
            default:
                holder = new ServiceViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    protected void bindItem(int section, RecyclerView.ViewHolder holder, int position) {
        // The type is read from values() at the position argument and the item from the section
        // argument; each branch casts the holder to the class that createItemHolder builds for
        // that type.
        MyAccountItem.MyAccountType type = MyAccountItem.MyAccountType.values()[position];

        switch (type) {
            case BalanceInfo:
                bindBalanceRow(section, (BalanceViewHolder) holder);
                break;
            case ClientInfo:
                bindClientInfoRow(section, (ClientInfoViewHolder) holder);
                break;
            default:
                bindItemRow(section, (ServiceViewHolder) holder);
                break;
        }
    }

    /**
     * Every unpaid class becomes a "name date" label, and the first three labels also form the
     * preview; for example, five unpaid classes give five labels and three preview lines, while
     * none gives an empty preview and the "none" text.
     */
    private void bindBalanceRow (int section, BalanceViewHolder holder) {
        ClientBalanceItem data = (ClientBalanceItem) getItem(section).getData();

        List<Visit> unpaidClasses = data.getUnpaidClasses();

        // Final because the click listener below captures it and hands it to the listener.
        final String[] names = new String[unpaidClasses.size()];
        String[] previews = new String[Math.min(unpaidClasses.size(), 3)];

        for (int i = 0; i < names.length; i++) {
            Visit visit = unpaidClasses.get(i);
            // The start time is passed straight to the formatter, so each unpaid visit needs one
            // here.
            names[i] = String.format("%s %s", visit.getName(), this.dateFormat.format(visit.getStartDateTime()));

            if (i < previews.length) {
                previews[i] = names[i];
            }
        }

        holder.balanceView.setText(this.currencyFormat.format(data.getBalance()));
        // The preview shows up to three labels, one per line, but a tap passes every label to the
        // listener, not only the ones previewed.
        if (previews.length > 0) {

            String previewStrings = StringUtils.join(previews, "\n");
            holder.unpaidClassesView.setText(previewStrings);

            holder.unpaidClassesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener2 != null) {
                        listener2.onUnpaidClassesClick(names);
                    }
                }
            });
        } else {
            holder.unpaidClassesView.setText(getContext().getString(R.string.profile_myaccount_none).toUpperCase());
            // The listener is dropped so a recycled holder stops reporting classes that belonged
            // to an earlier row.
            holder.unpaidClassesView.setOnClickListener(null);
        }
    }

    private void bindClientInfoRow (int section, final ClientInfoViewHolder holder) {
        final Resources resources = getContext().getResources();

        MyAccountItem myAccountItem = getItem(section);
        ClientAccountItem data = (ClientAccountItem) myAccountItem.getData();

        User user = data.getMboUser();

        // First and last name are joined with a single space; a null part would appear as the text
        // "null".
        holder.nameView.setText(user.getFirstname() + " " + user.getLastname());
        holder.mailView.setText(user.getUsername());
        holder.addressView.setText(user.getAddress());
        holder.cityView.setText(user.getCity());
        holder.countryView.setText(user.getCountry());

        // A region with a non-empty name wins; otherwise the user's own state is used.
        String state;
        if(null != region && null != region.getName() && !region.getName().isEmpty()){
            state = region.getName();
        } else {
            state = user.getState();
        }
        String zip = user.getZip();

        // With both zip and state the text is "zip, state" (zip Z and state S give "Z, S"); with
        // only a state it is the state; otherwise it is the zip, which may itself be null or
        // empty.
        if (state != null && !"".equals(state) && zip != null && !"".equals(zip)) {
            holder.stateView.setText(String.format("%1$s, %2$s", zip, state));
        } else if (state != null && !"".equals(state)) {
            holder.stateView.setText(state);
        } else {
            holder.stateView.setText(zip);
        }

        holder.phoneView.setText(user.getMobilePhone());

        // GONE removes the picture from layout entirely when photos are hidden, which is why the
        // edit button is re-anchored below.
        holder.profilePic.setVisibility(hidePhotos ? View.GONE : View.VISIBLE);
        holder.profilePic.setFillColorResource(R.color.menuPrimaryText);
        holder.profilePic.setBorderColorResource(R.color.menuPrimaryText);
        holder.profilePic.setDefaultImageResId(R.drawable.staff_profile);

        // The URL cached on the session user covers three cases: null means not fetched yet, so it
        // is requested; a non-empty value is loaded directly; the empty string, which the error
        // path below sets, falls back to the client's photo URL.
        String profileImageUrl = UserSession.getUser() != null ? UserSession.getUser().profileImageUrl : null;
        if(profileImageUrl == null){
            ApiManager.getInstance().getUserService().getProfileImage(new Response.Listener<ProfileImageResponse>() {
                @Override
                public void onResponse(ProfileImageResponse response) {
                    // The fetched URL is stored on the session user and the user is written back,
                    // so later binds skip the request.
                    String url = response.getUrl();
                    UserSession.getUser().profileImageUrl = url;
                    UserSession.setUser(UserSession.getUser());
                    loadProfileImage(url,holder,hidePhotos);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Setting the empty string makes later binds go straight to the client's photo
                    // URL; here that URL is loaded only when it is non-empty.
                    UserSession.getUser().profileImageUrl = "";
                    Client client = Application.getInstance().getSessionManager().getClient();

                    if (client != null) {
                        String photoURL= client.getPhotoURL();
                        if (!StringUtils.isEmpty(photoURL)) {
                            loadProfileImage(photoURL,holder,hidePhotos);
                        }
                    }
                }
            });
        }else if(!"".equals(profileImageUrl)){
            loadProfileImage(profileImageUrl,holder,hidePhotos);
        }else {
            Client client = Application.getInstance().getSessionManager().getClient();
            if (client != null) {
                loadProfileImage(client.getPhotoURL(),holder,hidePhotos);
            }
        }

        // INVISIBLE keeps the button's space in the layout, whereas GONE would remove it.
        holder.editButton.setVisibility(data.getClientEditOnClickListener() != null ? View.VISIBLE : View.INVISIBLE);

        // The edit button is re-anchored on every bind because holders are recycled: passing 0
        // clears the BELOW, RIGHT_OF and ALIGN_BOTTOM rules left by the other branch before new
        // ones are added. Without photos, the button sits next to the name, 10dp in.
        if (hidePhotos) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
            int leftMarginTextView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.client_name);
            // END_OF exists only from API 17, so older devices get RIGHT_OF instead.
            if (Build.VERSION.SDK_INT >= 17)
                params.addRule(RelativeLayout.END_OF, R.id.client_name);
            else
                params.addRule(RelativeLayout.RIGHT_OF, R.id.client_name);

            params.leftMargin = leftMarginTextView;
            params.topMargin = 0;

            holder.editButton.setLayoutParams(params);
        } else {
            // With photos shown, the button is anchored below and after the picture, then pulled
            // 35dp left and 15dp up by negative margins so it overlaps the picture's corner.
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, resources.getDisplayMetrics());
            int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -35, resources.getDisplayMetrics());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            params.addRule(RelativeLayout.BELOW, R.id.profile_pic);
            if (Build.VERSION.SDK_INT >= 17)
                params.addRule(RelativeLayout.END_OF, R.id.profile_pic);
            else
                params.addRule(RelativeLayout.RIGHT_OF, R.id.profile_pic);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            holder.editButton.setLayoutParams(params);
        }

        // The same listener, which may be null, serves both the picture and the edit button.
        holder.profilePic.setOnClickListener(data.getClientEditOnClickListener());
        holder.editButton.setOnClickListener(data.getClientEditOnClickListener());

        // The membership card button is hidden, keeping its space, when no listener is supplied.
        if (data.getMemberShipCardOnClickListener() == null) {
            holder.memberCardButton.setVisibility(View.INVISIBLE);
        } else {
            holder.memberCardButton.setVisibility(View.VISIBLE);
            holder.memberCardButton.setOnClickListener(data.getMemberShipCardOnClickListener());
        }

        holder.facebookButton.setOnClickListener(data.getSyncFacebookOnClickListener());
    }

    /**
     * Loads only when the URL is non-null and the adapter's hidePhotos field is false, using the
     * shared image loader from ApiManager.
     */
    protected void loadProfileImage(String imageUrl, ClientInfoViewHolder holder, boolean isPhotoHidden){

        if(imageUrl != null && !hidePhotos){
            holder.profilePic.setImageUrl(imageUrl, ApiManager.getInstance().getImageLoader());
        }
    }

    /**
     * Fills a service row; the expiration, payment and active dates are passed straight to
     * DateFormat.format, so they must be set for the items shown here.
     */
    protected void bindItemRow (int section, ServiceViewHolder holder) {
        Context context = getContext();
        ClientService data = (ClientService) getItem(section).getData();

        holder.nameView.setText(data.getName());
        Date purchased = data.getPaymentDate();
        Date expire = data.getExpirationDate();
        Date active = data.getActiveDate();

        holder.expiresView.setText(context.getString(R.string.profile_myaccount_item_expires, this.dateFormat.format(expire)));
        holder.purchasedView.setText(context.getString(R.string.profile_myaccount_item_purchased, this.dateFormat.format(purchased)));

        // The remaining-uses string receives the remaining count and the total count, for example
        // 3 and 10.
        String remaining = String.valueOf(data.getRemaining());
        String count = String.valueOf(data.getCount());
        holder.remainingView.setText(context.getString(R.string.profile_myaccount_item_remaining, remaining, count));


        // A service is active when it has not expired (expiring exactly now still counts) and is
        // flagged current. Active rows show the "since" line with the active date and use the
        // success color; all other rows show "inactive" in the cancel color and hide the "since"
        // line.
        if (!expire.before(Calendar.getInstance().getTime()) && data.getCurrent()) {
            holder.activeSinceView.setVisibility(View.VISIBLE);
            holder.activeSinceView.setText(context.getString(R.string.profile_myaccount_item_since, this.dateFormat.format(active)));
            holder.activeView.setText(R.string.profile_myaccount_item_active);
            holder.activeView.setTextColor(ContextCompat.getColor(context, R.color.successAction));
        } else {
            holder.activeView.setText(R.string.profile_myaccount_item_inactive);
            holder.activeView.setTextColor(ContextCompat.getColor(context, R.color.cancelAction));
            holder.activeSinceView.setVisibility(View.GONE);
        }
    }

    @Override
    protected CharSequence getEmptyText() {
        return getContext().getString(R.string.profile_myaccount_empty_section);
    }

    private class ServiceViewHolder extends SectionedAdapter<MyAccountItem<?>>.ItemViewHolder {

        TextView activeView;
        TextView activeSinceView;
        TextView nameView;
        TextView remainingView;
        TextView purchasedView;
        TextView expiresView;

        public ServiceViewHolder(View view) {
            super(view);

            this.activeView = (TextView) view.findViewById(R.id.item_active);
            this.activeSinceView = (TextView) view.findViewById(R.id.item_active_since);
            this.nameView = (TextView) view.findViewById(R.id.item_name);
            this.remainingView = (TextView) view.findViewById(R.id.item_remaining);
            this.purchasedView = (TextView) view.findViewById(R.id.item_purchased);
            this.expiresView = (TextView) view.findViewById(R.id.item_expires);

            Context context = getContext();
            Resources resources = context.getResources();
            View rowLeftView = view.findViewById(R.id.item_row_left);
            // The left part of the row gets a state-list background, and the layers of its enabled
            // state are recolored below.
            StateListDrawable rowLeftDrawable = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.row_left_bg);
            rowLeftView.setBackgroundDrawable(rowLeftDrawable);

            // The current state is saved, then the enabled state is forced so getCurrent returns
            // that state's layer; each drawable is mutated so the recoloring doesn't reach other
            // rows using the same resource, and the saved state is restored at the end.
            int[] stateSet = rowLeftDrawable.getState();
            rowLeftDrawable.setState(new int[] { android.R.attr.state_enabled });

            LayerDrawable animatableDrawable = (LayerDrawable) rowLeftDrawable.getCurrent().mutate();

            GradientDrawable borderDrawable =
                    (GradientDrawable) animatableDrawable.findDrawableByLayerId(R.id.border).mutate();

            GradientDrawable backgroundDrawable =
                    (GradientDrawable) animatableDrawable.findDrawableByLayerId(R.id.background).mutate();

            int color = ContextCompat.getColor(context, android.R.color.black);
            // Both colors are black with an alpha fraction derived from AppFlags.shadeFactor f:
            // the border uses 1 - 0.8f and the background 1 - f. For example, f = 0.5 gives 0.6
            // and 0.5, so for any positive f the border is the more opaque of the two.
            int borderColor = ColorUtils.withAlpha(color, 1.0F - (0.8F * AppFlags.shadeFactor));
            int bgColor = ColorUtils.withAlpha(color, 1.0F - AppFlags.shadeFactor);

            // Dashed border: the width, dash length and gap all come from dimension resources.
            borderDrawable.setStroke(
                    (int) resources.getDimension(R.dimen.schedule_time_border_width),
                    borderColor,
                    resources.getDimension(R.dimen.schedule_time_border_dash_width),
                    resources.getDimension(R.dimen.schedule_time_border_dash_gap));
            backgroundDrawable.setColor(bgColor);

            rowLeftDrawable.setState(stateSet);
        }
    }

    private class ClientInfoViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profilePic;
        TextView nameView;
        TextView mailView;
        TextView addressView;
        TextView cityView;
        TextView stateView;
        TextView countryView;
        TextView phoneView;
        ImageView editButton;
        IconButton facebookButton;
        Button memberCardButton;

        public ClientInfoViewHolder(View view) {
            super(view);

            this.profilePic = (CircleImageView) view.findViewById(R.id.profile_pic);
            this.nameView = (TextView) view.findViewById(R.id.client_name);
            this.addressView = (TextView) view.findViewById(R.id.client_address);
            this.cityView = (TextView) view.findViewById(R.id.client_city);
            this.stateView = (TextView) view.findViewById(R.id.client_state);
            this.countryView = (TextView) view.findViewById(R.id.client_country);
            this.phoneView = (TextView) view.findViewById(R.id.client_phone);
            this.mailView = (TextView) view.findViewById(R.id.client_mail);
            this.editButton = (ImageView) view.findViewById(R.id.profile_edit);
            this.memberCardButton = (Button) view.findViewById(R.id.member_card_button);
            this.facebookButton = (IconButton) view.findViewById(R.id.fb_button);

            // The Facebook button is tinted once per holder, when it is created.
            ViewStyler.setButtonColor(this.facebookButton, ContextCompat.getColor(getContext(), R.color.facebook));
        }
    }

    private class BalanceViewHolder extends RecyclerView.ViewHolder {

        TextView unpaidClassesView;
        TextView balanceView;

        public BalanceViewHolder(View view) {
            super(view);

            this.balanceView = (TextView) view.findViewById(R.id.user_balance);
            this.unpaidClassesView = (TextView) view.findViewById(R.id.unpaid_classes);
        }
    }

    /**
     * Called when the unpaid-classes preview is tapped, with every unpaid class label in list
     * order.
     */
    public interface UnpaidClassesListener {
        void onUnpaidClassesClick(String[] unpaidClasses);
    }
}
