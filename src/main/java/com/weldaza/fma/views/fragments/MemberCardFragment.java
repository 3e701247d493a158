/*
 * Shows the signed-in client's member card: name, contact details, a member ID with a barcode of
 * that ID, and a profile photo. onCreate takes the client from the session manager, onCreateView
 * inflates the layout and looks up the views, and refresh fills them through bindProfile, which
 * relies on both earlier steps having run. Gym settings from the session pick the barcode format,
 * Code 39 by default, and decide whether the photo and contact details are hidden. The barcode is
 * drawn on a background thread and posted to the UI thread; a missing photo URL is fetched from
 * the user service and stored back in UserSession.
 */
package com.weldaza.fma.views.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ProfileImageResponse;
import com.mindbodyonline.domain.User;

import java.util.Locale;

import timber.log.Timber;

public class MemberCardFragment extends BaseFragment {
	private CircleImageView profilePhoto;
	private TextView nameView;
	private TextView emailView;
	private TextView phoneView;
	private TextView addressView;
	private TextView cityView;
	private TextView countryView;
	private TextView memberIdView;
	private ProgressBar barcodeProgress;
	private ImageView barcodeView;
	/**
	 * Read once in onCreate; bindProfile and the photo fallback both use it.
	 */
	private Client client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = getApp().getSessionManager().getClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		SessionManager session = getApp().getSessionManager();
		GymSettings gymSettings = null;
		if (session.getGymInfo() != null) {
			gymSettings = session.getGymInfo().getSettings();
		}

		View view = inflater.inflate(R.layout.fragment_profile_member_card,
				container, false);

		profilePhoto = (CircleImageView) view.findViewById(R.id.profile_pic);
		nameView = (TextView) view.findViewById(R.id.profile_client_name);
		emailView = (TextView) view.findViewById(R.id.profile_client_mail);
		phoneView = (TextView) view.findViewById(R.id.profile_client_phone);
		addressView = (TextView) view.findViewById(R.id.profile_client_address);
		cityView = (TextView) view.findViewById(R.id.profile_client_city);
		countryView = (TextView) view.findViewById(R.id.profile_client_country);
		memberIdView = (TextView) view.findViewById(R.id.member_card_id);
		barcodeProgress = (ProgressBar) view.findViewById(R.id.member_card_loading);
		barcodeView = (ImageView) view.findViewById(R.id.member_card_barcode);

		// The photo stays visible unless settings exist and ask to hide it.
		profilePhoto.setVisibility((gymSettings == null || !gymSettings.getHideUserPhoto()) ? View.VISIBLE : View.GONE);

		return view;
	}

	@Override
	public void refresh() {
		bindProfile();
	}

	protected void bindProfile() {
		final User user = UserSession.getUser();

		String mobilePhone;
		// Takes the first non-empty of mobile, home and work, e.g. empty mobile and a filled home
		// number give the home number; the work number is taken even when empty. length() is
		// called, so the mobile and home getters must not return null.
		if (client.getMobilePhone().length() > 0) {
			mobilePhone = client.getMobilePhone();
		} else if (client.getHomePhone().length() > 0) {
			mobilePhone = client.getHomePhone();
		} else {
			mobilePhone = client.getWorkPhone();
		}

		SessionManager session = getApp().getSessionManager();
        // Format the number for the location's country, or the device locale's
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberObj = null;
        // With the flag set, parsing is skipped and the raw string is shown.
        if (!AppFlags.disablePhoneFormatting){
            LocationMBOSettings locationSettings = session.getLocationSettings();
            // The region is the location's country code, else the country of the device's default
            // locale.
            String locationCountryCode = locationSettings == null ? Locale.getDefault().getCountry() :
                    locationSettings.getLocationCountryCode();
            try {
                // A parse failure is swallowed; phoneNumberObj stays null and the raw string is
                // kept.
                phoneNumberObj = phoneUtil.parse(mobilePhone, locationCountryCode);
            } catch (NumberParseException e) {
            }
        }
        if (phoneNumberObj != null) {
            // NATIONAL format writes the number as dialled within its own region, without the
            // international prefix.
            mobilePhone = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }

		GymSettings gymSettings = null;
		if (session.getGymInfo() != null) {
			gymSettings = session.getGymInfo().getSettings();
		}

		BarcodeFormat barcodeFormat = gymSettings == null ? BarcodeFormat.CODE_39 : gymSettings.getBarcodeType();

		nameView.setText(client.getFirstName() + " " + client.getLastName());

		emailView.setText(client.getEmail());

		// Each field is shown only when non-null and non-empty.
		if (mobilePhone != null && !"".equals(mobilePhone)) {
			phoneView.setVisibility(View.VISIBLE);
			phoneView.setText(mobilePhone);
		} else {
			phoneView.setVisibility(View.GONE);
		}

		String address = client.getAddressLine1();
		if (address != null && !"".equals(address)) {
			addressView.setVisibility(View.VISIBLE);
			addressView.setText(client.getAddressLine1());
		} else {
			addressView.setVisibility(View.GONE);
		}

		String city = client.getCity();
		if (city != null && !"".equals(city)) {
			cityView.setVisibility(View.VISIBLE);
			cityView.setText(client.getCity());
		} else {
			cityView.setVisibility(View.GONE);
		}
		
		String country = client.getCountry();
		if (country != null && !"".equals(country)) {
			countryView.setVisibility(View.VISIBLE);
			countryView.setText(client.getCountry());
		} else {
			countryView.setVisibility(View.GONE);
		}

		// Hidden only when gym settings exist and ask for it.
		boolean hideContactInfo = gymSettings != null && gymSettings.getHideMembershipProfileInfo();
		// Runs after the per-field checks, so for these five views the visibility it sets is the
		// one that remains.
		setContactInfoHidden(hideContactInfo);

		String barcodeId = client.getId();
		// The padded ID is both encoded and shown as text under the barcode.
		barcodeId = padBarcodeId(barcodeId, barcodeFormat);

		loadBarcode(barcodeId, barcodeView, barcodeFormat);
		memberIdView.setText(barcodeId);

		// The URL stored on the session user drives which branch loadProfileImage takes.
		loadProfileImage(user.profileImageUrl);
	}

	/**
	 * Sets all five contact views together to GONE or VISIBLE.
	 */
	private void setContactInfoHidden(boolean hidden){
		emailView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		phoneView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		addressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		cityView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		countryView.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	private void loadProfileImage(String profileImageUrl) {
		profilePhoto.setFillColorResource(R.color.classDetailTextColor);
		profilePhoto.setBorderColorResource(R.color.classDetailTextColor);
		// The default image is shown until a URL loads, or when none does.
		profilePhoto.setDefaultImageResId(R.drawable.staff_profile);

		// A URL that StringUtils.isEmpty accepts loads directly; otherwise a null URL triggers a
		// fetch and any other value falls back to the client's photo.
		if (!StringUtils.isEmpty(profileImageUrl)) {
			profilePhoto.setImageUrl(profileImageUrl, ApiManager.getInstance().getImageLoader());
		} else if (profileImageUrl == null) {
			// On success the URL is stored on the session user, saved with setUser, and
			// loadProfileImage runs again with it.
			ApiManager.getInstance().getUserService()
					.getProfileImage(new Response.Listener() {
						@Override
						public void onResponse(Object response) {
							handleProfileImage((ProfileImageResponse) response);
						}

						public void handleProfileImage(
								ProfileImageResponse response) {
							String profileUrl = response.getUrl();
							UserSession.getUser().profileImageUrl = profileUrl;
							UserSession.setUser(UserSession.getUser());
							loadProfileImage(profileUrl);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// An empty string, not null, is stored, so later calls never take the
							// fetch branch again.
							UserSession.getUser().profileImageUrl = "";
							if (client != null) {
								String imageUrl = client.getPhotoURL();
								profilePhoto.setImageUrl(imageUrl, ApiManager.getInstance().getImageLoader());
							}
						}
					});
		} else {
			if (client != null) {
				String imageUrl = client.getPhotoURL();
				profilePhoto.setImageUrl(imageUrl, ApiManager.getInstance().getImageLoader());
			}
		}
	}
	
	/**
	 * Same padding rule as for vouchers: the last 8 or 13 characters of a zero prefix plus the ID,
	 * e.g. "42" under EAN_13 becomes "0000000000042".
	 */
	private String padBarcodeId(String barcodeId, BarcodeFormat format) {
		switch (format) {
		case CODE_39:
			break;
		case EAN_8:
			int idLength = barcodeId.length();
			barcodeId = ("00000000" + barcodeId).substring(idLength).substring(0, 8);
			break;
		case EAN_13:
			idLength = barcodeId.length();
			barcodeId = ("0000000000000" + barcodeId).substring(idLength).substring(0, 13);
			break;
		default:
			break;
		}
		
		return barcodeId;
	}

	public void loadBarcode(final String barcodeId, final ImageView imageView, final BarcodeFormat format) {
		Timber.d("Generating code for ID %s", barcodeId);
		new Thread(new Runnable() {
			public void run() {
				int width;
				int height;
				Bitmap bitmap = null;
				// Resources and the activity are read on the worker thread, so the fragment must
				// still be attached.
				final Resources res = getResources();
				final Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Width is the display width in pixels minus 20; height comes from a dimension
				// resource.
				width = (int) size.x - 20;
				height = res
						.getDimensionPixelSize(R.dimen.member_card_barcode_height);
				MultiFormatWriter writer = new MultiFormatWriter();
				try {
					BitMatrix result = writer.encode(
							barcodeId.toUpperCase(Locale.US), format, width, height);
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					for (int i = 0; i < height; i++) {
						for (int j = 0; j < width; j++) {
							bitmap.setPixel(j, i,
									result.get(j, i) ? 0xFF000000 : 0xFFFFFFFF);
						}
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
				// Posts only while the fragment is visible; otherwise, or when encoding failed,
				// the progress bar stays shown.
				if (bitmap != null && isVisible()) {
					final Bitmap barcodeBitmap = bitmap;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							imageView.setImageBitmap(barcodeBitmap);
							// The progress bar is hidden only here, after the barcode is set.
							barcodeProgress.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}
}
