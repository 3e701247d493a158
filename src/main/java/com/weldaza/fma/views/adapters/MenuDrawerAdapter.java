/*
 * Feeds an expandable navigation drawer from a list of MenuDrawerItem: each top-level item is a
 * group and its submenu supplies that group's children. Group rows are inflated by type in
 * createGroupView (header and section rows, a logo, or a user card) and filled in getGroupView;
 * child rows always use menu_row and go through bindItemView. Group and child type counts are both
 * the number of item types, so a recycled view returns only to a row of its own type, together
 * with the matching holder in its tag. The user card takes its photo from a URL cached on the
 * session user, fetches it from the API when none has been cached, or falls back to the subscriber
 * client's photo.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.ColorLayerDrawable;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ProfileImageResponse;
import com.mindbodyonline.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class MenuDrawerAdapter extends BaseExpandableListAdapter {
	private ArrayList<MenuDrawerItem> items;
	private Context context;

	public MenuDrawerAdapter(Context context, ArrayList<MenuDrawerItem> items) {
		// The caller's list is stored as given, so addItems and clearItems change that same list.
		this.items = items;
		this.context = context;
	}

	public void addItems(Collection<MenuDrawerItem> items) {
		this.items.addAll(items);
		// Notifying makes the list view ask for counts and views again after the change.
		notifyDataSetChanged();
	}

	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
	}
	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An item with a null submenu has no children, which keeps getChild and getChildId from
		// being called for it.
		return items.get(groupPosition).getSubmenu() == null ? 0 : items.get(groupPosition).getSubmenu().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).getSubmenu() == null ? null : items.get(groupPosition).getSubmenu().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return items.get(groupPosition).getMenuID();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getMenuID();
	}

	@Override
	public int getChildTypeCount() {
		return MenuDrawerItem.MenuDrawerItemType.values().length;
	}

	@Override
    public int getChildType(int groupPosition, int childPosition) {
        // Child types use the same enum ordinals as groups.
        return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getType().ordinal();
    }

    @Override
    public int getGroupTypeCount() {
        return MenuDrawerItem.MenuDrawerItemType.values().length;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return ((MenuDrawerItem) getGroup(groupPosition)).getType().ordinal();
	}
    
    @Override
    public boolean hasStableIds() {
        // Menu ids are not declared stable, so the list does not rely on them to keep rows across
        // data changes.
        return false;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = createGroupView(groupPosition, isExpanded, parent);
		} else {
			v = convertView;
		}
		
		MenuDrawerItem item = items.get(groupPosition);
        // The type ordinal is turned back into the enum; logo rows need no binding beyond their
        // layout.
        switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]) {
            case header:
            case section:
                bindItemView(item, false, isExpanded, v, parent);
                break;
            case user:
            	// Items of type user must be MenuDrawerItemClient instances for this cast to
            	// succeed.
            	MenuDrawerItemClient clientItem = (MenuDrawerItemClient)item;
            	bindClientRow(clientItem, v, parent);
                break;
            default:
                break;
        }
		
		return v;
	}
	
	/**
	 * Header and section icons use the header label color and all other items use the primary menu
	 * text color; this is applied to image-resource icons in bindItemView.
	 */
	private int getTextColor(Context context, MenuDrawerItem dataObject) {
    	int color = ContextCompat.getColor(context, R.color.menuPrimaryText);
    	
    	switch(dataObject.getType()) {
    	case header:
    	case section:
    		color = ContextCompat.getColor(context, R.color.menuHeaderLabel);
    		break;
		default:
    		break;
    	}
    	return color;
    }
	
	private View createGroupView(int groupPosition, boolean isExpanded, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = null;
		switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]) {
			case header:
			case section: {
				ItemViewHolder holder = new ItemViewHolder();
				v = inflater.inflate(R.layout.menu_row, parent, false);
				holder.rightIcon = (IconTextView) v.findViewById(R.id.rightIcon);
				holder.menuNameText = (TextView) v.findViewById(R.id.menuName);
                holder.leftIcon = (IconTextView) v.findViewById(R.id.leftIcon);

				// bindItemView and bindClientRow cast the tag to ItemViewHolder and
				// ClientViewHolder, so each layout must carry the holder type its binder expects.
				v.setTag(holder);
				break;
			}
			case logo: {
				v = inflater.inflate(R.layout.menu_item_logo, parent, false);
				break;
			}
			
			case user: {
				ClientViewHolder holder = new ClientViewHolder();
				v = inflater.inflate(R.layout.menu_client, parent, false);
				holder.profileImage = (CircleImageView) v.findViewById(R.id.profile_pic);
				holder.clientNameText = (TextView) v.findViewById(R.id.client_name);
				holder.clientEmailText = (TextView) v.findViewById(R.id.client_mail);
				holder.membershipButton = (Button) v.findViewById(R.id.member_card_button);
				
				v.setTag(holder);
				break;
			}
		}
		
		return v;
	}

	private class ClientViewHolder {
		CircleImageView profileImage;
		TextView clientNameText;
		TextView clientEmailText;
		Button membershipButton;
	}

	private class ItemViewHolder {
		IconTextView rightIcon;
		TextView menuNameText;
        IconTextView leftIcon;
	}

	private void bindClientRow(final MenuDrawerItemClient dataObject, View v, ViewGroup parent) {
		final ClientViewHolder holder = (ClientViewHolder)v.getTag();
		User user = dataObject.getMboClient();
		
		holder.clientNameText.setText(user.getFirstname() + " " + user.getLastname());
		holder.clientEmailText.setText(user.getUsername());
		holder.profileImage.setFillColorResource(R.color.menuPrimaryText);
		holder.profileImage.setBorderColorResource(R.color.menuPrimaryText);
		holder.profileImage.setDefaultImageResId(R.drawable.staff_profile);
		
		// The image is reset with a null URL first, so a reused row does not keep another user's
		// photo while a new one loads or if none is found.
		holder.profileImage.setVisibility(dataObject.hideUserPhoto() ? View.GONE : View.VISIBLE);
	    loadProfileImage(null, holder);

		if (!dataObject.hideUserPhoto()) {
			// A non-empty cached URL is loaded directly. A null URL means no fetch has been tried,
			// so the API is called. An empty URL means an earlier fetch failed, so the subscriber
			// client's photo is used.
			String cachedProfileImageUrl = UserSession.getUser().profileImageUrl;
			if (!StringUtils.isEmpty(cachedProfileImageUrl)) {
				loadProfileImage(cachedProfileImageUrl, holder);
			} else if (cachedProfileImageUrl == null) {
			    Response.Listener<ProfileImageResponse> successListener = new Response.Listener<ProfileImageResponse>() {
                    @Override
                    public void onResponse(ProfileImageResponse response) {
                        String profileImageUrl = response.getUrl();
                        // The URL is cached on the session user and written back through setUser,
                        // so later binds take the direct-load path.
                        UserSession.getUser().profileImageUrl = profileImageUrl;
                        UserSession.setUser(UserSession.getUser());
                        loadProfileImage(profileImageUrl, holder);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // set profileImageUrl to empty string so we don't call the API again.
                        UserSession.getUser().profileImageUrl = "";

                        // fall back to the subscriber client's photo
                        if (dataObject.getSubscriberClient() != null) {
                            // The fallback photo is loaded only when it has a non-empty URL.
                            String staffPhotoUrl = dataObject.getSubscriberClient().getPhotoURL();
                            if (!StringUtils.isEmpty(staffPhotoUrl)) {
                                loadProfileImage(staffPhotoUrl, holder);
                            }
                        }
                    }
                };
				ApiManager.getInstance().getUserService()
                        .getProfileImage(successListener, errorListener);
			} else if (dataObject.getSubscriberClient() != null){
				// This call also runs when the subscriber's photo URL is empty.
				loadProfileImage(dataObject.getSubscriberClient().getPhotoURL(), holder);
			}
		}
		
		// Visibility and click handling both come from the item, so a reused row takes on the
		// current item's settings.
		holder.membershipButton.setVisibility(dataObject.hideMembershipCard() ? View.GONE : View.VISIBLE);
		holder.membershipButton.setOnClickListener(dataObject.getMembershipCardOnClickListener());
	}

	private void loadProfileImage(String url, ClientViewHolder holder) {
		// Images come through the shared loader from ApiManager.
		holder.profileImage.setImageUrl(url, ApiManager.getInstance().getImageLoader());
	}
    
    private ColorStateList getTextColorStateList(Context context, MenuDrawerItem dataObject) {
        ColorStateList colors =  ContextCompat.getColorStateList(context, R.color.menu_row_text);
        switch(dataObject.getType()) {
        case header:
        case section:
            colors =  ContextCompat.getColorStateList(context, R.color.menu_header_row_text);
            break;
        default:
            break;
        }
        return colors;
    }
    
    private Drawable getBackgroundDrawable(Context context, MenuDrawerItem dataObject) {
        Drawable drawable =  ContextCompat.getDrawable(context, R.drawable.menu_row_bg);
        switch(dataObject.getType()) {
        case header:
        case section:
            drawable =  ContextCompat.getDrawable(context, R.drawable.menu_row_header_bg);
            break;
        default:
            break;
        }
        return drawable;
    }

    private ColorStateList getIconColorStateList(final Context context, final MenuDrawerItem dataObject) {
        // With its own icon color, the item's icon shows menuSelectedText when pressed and the
        // item's color otherwise; pressed is listed first because ColorStateList takes the first
        // matching state set. Without its own color, the icon uses the same color list as the
        // row's text.
        if (dataObject.getIconColor() != MenuDrawerItem.NO_COLOR) {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] { android.R.attr.state_enabled}, // enabled
            };

            int pressedColor = ContextCompat.getColor(context, R.color.menuSelectedText);
            int enabledColor = dataObject.getIconColor();

            int[] colors = new int[] {
                    pressedColor,
                    enabledColor
            };
            return new ColorStateList(states, colors);
        } else {
            return getTextColorStateList(context, dataObject);
        }
    }

    private void bindItemView(MenuDrawerItem dataObject, boolean isLastChild, boolean isExpanded, View convertView, ViewGroup parent) {
        Resources res = context.getResources();
        ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
        FontAwesomeIcons icon = dataObject.getAwesomeIcon();

        // Icons come in three forms, checked in order. A positive drawable resource id becomes a
        // tinted background with empty text. Otherwise a FontAwesome icon is drawn as a glyph
        // colored by state. With neither, the icon is hidden. An item that has both uses the
        // drawable.
        if (dataObject.getIconResource() > 0) {
            int color = getTextColor(context, dataObject);

            ColorLayerDrawable drawable = new ColorLayerDrawable(new Drawable[] {
				res.getDrawable(dataObject.getIconResource())
            });

            if (dataObject.getIconColor() != MenuDrawerItem.NO_COLOR) {
                color = dataObject.getIconColor();
                // mutate() keeps the custom color from reaching, through shared drawable state,
                // other drawables loaded from the same resource.
                drawable.mutate();
            }

            drawable.setNormalColor(color);
            drawable.setSelectedColor(res.getColor(R.color.menuSelectedText));
            // Pressed uses the same color as normal, so only the selected state changes the tint.
            drawable.setPressedColor(getTextColor(context, dataObject));

            holder.leftIcon.setText("");
            holder.leftIcon.setBackgroundDrawable(drawable);
            holder.leftIcon.setVisibility(View.VISIBLE);
        }
        else if (icon != null) {
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.leftIcon.setBackgroundDrawable(null);
            holder.leftIcon.setTextColor(getIconColorStateList(context, dataObject));
            holder.leftIcon.setText("{" + icon.key() + "}");
        } else {
            holder.leftIcon.setVisibility(View.GONE);
        }

		// The row background and name color also depend on the type, so recycled rows are restyled
		// for the item being bound.
		convertView.setBackgroundDrawable(getBackgroundDrawable(context, dataObject));
		holder.menuNameText.setText(dataObject.getTitle());
        holder.menuNameText.setTextColor(getTextColorStateList(context, dataObject));
        convertView.setContentDescription(dataObject.getMenuItemDescription());
		
		switch (dataObject.getType()) {
		case header: {
			// A header shows its arrow only when it can collapse, pointing up when expanded and
			// down when collapsed.
			holder.rightIcon.setVisibility(dataObject.canCollapse() ? View.VISIBLE : View.GONE);
            holder.rightIcon.setTextColor(getTextColorStateList(context, dataObject));

            FontAwesomeIcons arrow = (isExpanded) ? FontAwesomeIcons.fa_arrow_up : FontAwesomeIcons.fa_arrow_down;
			holder.rightIcon.setText("{" + arrow.key() + "}");
			break;
		}

        default:
            // All other types show a chevron facing the reading direction: left in right-to-left
            // locales and right otherwise.
            boolean showAsRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
            holder.rightIcon.setTextColor(getTextColorStateList(context, dataObject));
            icon = showAsRtl ? FontAwesomeIcons.fa_chevron_left : FontAwesomeIcons.fa_chevron_right;
            holder.rightIcon.setText("{" + icon.key() + "}");
            break;
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			ItemViewHolder holder = new ItemViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.menu_row, parent, false);
			holder.rightIcon = (IconTextView) v.findViewById(R.id.rightIcon);
			holder.menuNameText = (TextView) v.findViewById(R.id.menuName);
            holder.leftIcon = (IconTextView) v.findViewById(R.id.leftIcon);
			v.setTag(holder);
		} else {
			v = convertView;
		}
		
        // Children are always bound as not expanded, so a child header would show the down arrow.
        bindItemView((MenuDrawerItem) getChild(groupPosition, childPosition), isLastChild, false, v, parent);
		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected, whatever its type.
		return true;
	}

}
