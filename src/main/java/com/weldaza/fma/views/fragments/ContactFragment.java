/*
 * Shows a gym's contact details (address, opening hours, comments, phone, email, website and extra
 * links) as a stacked list, optionally above a Google map with a marker for the gym. onCreateView
 * picks a layout. Without Google Play services, or when the gym settings hide the map, it loads
 * the contact at once; otherwise it embeds a map fragment and loads once onMapReady fires.
 * loadContact first draws any contact cached in the session, then requests fresh gym info, and the
 * response redraws the list through addContactViews. Building the items also places the map
 * marker, and the address item's button toggles the map between its default height and nearly the
 * full view.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.model.views.ContactInfo.ContactInfoType;
import com.weldaza.fma.model.views.ContactInfo.ContactItemActionClickListener;
import com.weldaza.fma.server.api.request.GymInfoRequest;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.ContactInfoAdapter;
import com.weldaza.fma.views.detail.DetailTableFactory;
import com.weldaza.fma.views.widgets.LockableParallaxScrollView;
import com.weldaza.realfc.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class ContactFragment
  extends BaseFragment
  implements OnMapReadyCallback
{
  /**
   * Holds the gym info request while it is in flight; both callbacks reset it to null, so a
   * non-null value means no callback has run yet.
   */
  private GymInfoRequest infoRequest;
  private LockableParallaxScrollView scrollView;
  private GoogleMap map;
  private SupportMapFragment mapFragment;
  private ViewGroup mapContainer;
  /**
   * True while the map fills the view; toggleMap reads it before flipping it.
   */
  private boolean mapExpanded;
  /**
   * Set once in onCreateView; when true no map fragment is created, map stays null and
   * mapContainer is never assigned.
   */
  private boolean mapUnavailable;
  /**
   * Collapsed map height in pixels, restored when toggleMap shrinks the map.
   */
  private int defaultMapHeight;
  private ViewGroup infoContainer;
  /**
   * View of the first list item, which is the address row because the address is always built
   * first; toggleMap subtracts its height so that row stays visible above the expanded map.
   */
  private View firstInfoView;
  protected Handler handler = new Handler();
  
  public ContactFragment() {}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SessionManager sessionManager = getApp().getSessionManager();
    // Null-safe chain: a missing session manager, gym info or settings leaves gymCustomizations
    // null, which keeps the map shown.
    GymSettings gymCustomizations = sessionManager == null ? null : sessionManager.getGymInfo() == null ? null : sessionManager.getGymInfo().getSettings();
    boolean hideMap = false;
    if ((gymCustomizations != null) && (gymCustomizations.getHideMap() != null)) {
      hideMap = gymCustomizations.getHideMap().booleanValue();
    }
    // Any result other than 0 (ConnectionResult.SUCCESS) means Play services cannot serve a map,
    // so the map-less layout is used, just as when the gym hides the map.
    mapUnavailable = ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != 0) || (hideMap));
    defaultMapHeight = getResources().getDimensionPixelSize(R.dimen.contact_map_default_height);
    
    if (mapUnavailable) {
      View contactView = inflater.inflate(R.layout.fragment_contact_no_map, container, false);
      infoContainer = ((ViewGroup)contactView.findViewById(android.R.id.list));
      scrollView = ((LockableParallaxScrollView)contactView.findViewById(R.id.contactScrollView));
      // With no map there is no onMapReady callback, so the contact must be loaded here directly.
      loadContact();
      return contactView;
    }
    
    View contactView = inflater.inflate(R.layout.fragment_contact, container, false);
    infoContainer = ((ViewGroup)contactView.findViewById(android.R.id.list));
    scrollView = ((LockableParallaxScrollView)contactView.findViewById(R.id.contactScrollView));
    mapContainer = ((ViewGroup)contactView.findViewById(R.id.mapContainer));
    
    mapFragment = SupportMapFragment.newInstance();
    
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.mapContainer, mapFragment);
    fragmentTransaction.commit();
    // The contact is loaded once the map is ready
    mapFragment.getMapAsync(this);
    
    return contactView;
  }
  
  private void loadContact()
  {
    SessionManager sessionManager = getApp().getSessionManager();
    // A cached contact is drawn right away so the list is not empty while the request runs; the
    // request below is sent either way.
    Contact contact = sessionManager.getGymInfo() == null ? null : sessionManager.getGymInfo().getContact();
    
    if (contact != null) {
      addContactViews(contact);
    }
    
    loadGymInfo(sessionManager);
  }
  
  private void addContactViews(Contact contact) {
    // Item order comes from buildContactItems; the adapter is used only to create each row view
    // and report its type.
    List<ContactInfo> infos = buildContactItems(contact);
    ContactInfoAdapter infoAdapter = new ContactInfoAdapter(getActivity(), infos);
    
    // Clearing first lets the later server response replace the cached rows instead of appending a
    // second copy.
    infoContainer.removeAllViews();
    for (int i = 0; i < infoAdapter.getCount(); i++) {
      // The hours item carries no data of its own; its slot is filled with a table built from the
      // contact's day fields, or left out entirely when no day has hours.
      if (infoAdapter.getItemViewType(i) == ContactInfoType.ContactHours.ordinal()) {
        HashMap<String, String> hours = buildHoursMap(contact);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!hours.isEmpty()) {
          View hoursTable = DetailTableFactory.createDetailView(getActivity(), getString(R.string.contact_title_hours), hours);
          infoContainer.addView(hoursTable, layoutParams);
        }
      }
      else {
        View itemView = infoAdapter.getView(i, null, infoContainer);
        infoContainer.addView(itemView);
        // Only index 0 is recorded; because the address is built first, this is the row that
        // toggleMap keeps on screen.
        if (i == 0) {
          firstInfoView = itemView;
        }
      }
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Cancelling a pending request also means its callback will not dismiss the loading dialog, so
    // it is dismissed here.
    if (infoRequest != null) {
      infoRequest.cancel();
      getDialogHelper().dismissProgressDialog();
    }
  }
  
  protected void loadGymInfo(SessionManager sessionManager)
  {
    // On success the navigation menu is rebuilt and the list is redrawn from the fresh contact,
    // replacing any cached rows.
    infoRequest = new GymInfoRequest(sessionManager.getGymId(), sessionManager, new Response.Listener() {
      @Override
      public void onResponse(Object response) {
        handleGymInfo((GymInfo)response);
      }
      
      public void handleGymInfo(GymInfo info) {
        infoRequest = null;
        ((MainNavigationActivity)getActivity()).populateMenu();
        addContactViews(info.getContact());
        getDialogHelper().dismissProgressDialog();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Clearing the field marks the request finished, so onPause will not cancel it again.
        infoRequest = null;
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
      }
    });
    infoRequest.execute();
    getDialogHelper().showLoadingDialog();
  }
  
  private void addMapMarker(final String address, final String name, final Double latitude, final Double longitude)
  {
    // Without a map (the map-less layout) no marker is placed; the contact list is still built.
    if (map == null) {
      return;
    }
    
    map.a();
    // Created on the calling main thread, so runnables posted to it from the worker run on the
    // main thread, where the map may be changed.
    final Handler handler = new Handler();
    // Taken before the thread starts, so the worker never touches the fragment's activity.
    final Context appContext = getActivity().getApplicationContext();
    
    // Resolve the location off the main thread, then add the marker and move the camera on the main thread
    new Thread(new Runnable()
    {
      @Override
      public void run() {
        Bitmap iconBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon);
        // The marker icon is the app icon scaled to half its size in each dimension, e.g. 96x96
        // pixels becomes 48x48; false turns off filtering.
        BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(iconBitmap, iconBitmap.getWidth() / 2, iconBitmap.getHeight() / 2, false));
        LatLng latLng;
        // Coordinates are used only when both are present; if either is missing the code falls
        // back to geocoding the address.
        if ((latitude != null) && (longitude != null)) {
          latLng = new LatLng(latitude.doubleValue(), longitude.doubleValue());
          Timber.d("Using Lat/Long From WAP: %s", latLng);
        }
        else {
          // No coordinates given, look the address up instead
          Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
          
          List<Address> addressArray = null;
          try {
            // Asks for at most one match; an IOException is printed and leaves addressArray null,
            // so no marker is placed.
            addressArray = geocoder.getFromLocationName(address, 1);
            Timber.d("GeoCoder Addresses: %s", String.valueOf(addressArray));
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          
          // A null or empty result likewise leaves latLng null and skips the marker.
          if ((addressArray != null) && (addressArray.size() > 0)) {
            Address addr = addressArray.get(0);
            latLng = new LatLng(addr.getLatitude(), addr.getLongitude());
          }
          else {
            latLng = null;
          }
        }
        
        if (latLng != null) {
          // The camera update and marker options are built on the worker thread and applied only
          // inside the posted runnable.
          final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 14.0F);
          final MarkerOptions mo = new MarkerOptions().position(latLng).a(name).icon(bmd);
          
          handler.post(new Runnable() {
            @Override
            public void run() {
              map.addMarker(mo);
              map.a(cu);
            }
          });
        }
      }
    }).start();
  }
  
  private HashMap<String, String> buildHoursMap(Contact contact)
  {
    // A LinkedHashMap keeps insertion order, so the table lists the days in the order they are
    // added below even though the declared type is HashMap.
    HashMap<String, String> hoursMap = new LinkedHashMap<>();
    
    String workingHour = contact.getMonday();
    // Null or empty day strings are left out, so a contact with no hours yields an empty map and
    // no hours table.
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(2).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getTuesday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(3).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getWednesday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(4).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getThursday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(5).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getFriday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(6).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getSaturday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      hoursMap.put(DateFormats.getDayOfWeekName(7).toUpperCase(), workingHour);
    }
    
    workingHour = contact.getSunday();
    if ((workingHour != null) && (!"".equals(workingHour))) {
      // Sunday is passed 1 and Monday to Saturday 2 to 7, yet Sunday is added last, so the week
      // reads from Monday.
      hoursMap.put(DateFormats.getDayOfWeekName(1).toUpperCase(), workingHour);
    }
    
    return hoursMap;
  }
  
  private List<ContactInfo> buildContactItems(Contact contact) {
    // The order of adds here is the order on screen: address, hours, then the optional comments,
    // phone, email, website and extra links.
    List<ContactInfo> contactItems = new ArrayList();
    
    // One listener shared by the phone, email, website and extra-link items; it branches on the
    // item type.
    ContactItemActionClickListener actionListener = new ContactItemActionClickListener()
    {
      @Override
      public void onContactItemActionClick(View view, ContactInfo info) {
        ContactInfoType type = info.getType();
        String info1;
        // Null or empty info becomes an empty string and other values are trimmed, so the Uri
        // parsing below never gets null.
        if (StringUtils.isEmpty(info.getInfo())) {
            info1 = "";
        } else {
            info1 = info.getInfo().trim();
        }
        // The host is used only in the analytics event; for a value with no scheme, such as a
        // phone number, getHost returns null.
        String host = Uri.parse(info1).getHost();
        
        Intent intent;
        if (type == ContactInfoType.ContactEmail) {
          intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse("mailto:" + info1));
        }
        else if (type == ContactInfoType.ContactPhone) {
          intent = new Intent("android.intent.action.DIAL");
          intent.setData(Uri.parse("tel:" + info1));
        }
        else {
          // Website and extra-link values are parsed as given, with no scheme added.
          intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(info1));
        }
        
        PackageManager packageManager = getActivity().getPackageManager();
        // startActivity is called only when at least one activity matches, and the chooser is
        // titled with the app name; with no match an error message is shown instead.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if ((activities != null) && (activities.size() > 0)) {
          getActivity().startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
        }
        else {
          getDialogHelper().showErrorDialog(new MessageDialog(getString(R.string.contact_invalid_intent_action)));
        }
        
        // The tap is tracked whether or not an app was launched.
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Contact) | Button tapped", new Object[] { "Button type", String.valueOf(type), "Extra action type", host });
      }
    };
    
    String address = contact.getAddress();
    // The marker uses only the first address line because address2 is appended afterwards, and it
    // is placed again each time the list is rebuilt.
    addMapMarker(address, contact.getTitle(), contact.getLatitude(), contact.getLongitude());
    
    if (contact.getAddress2() != null) {
      address = address + "\n" + contact.getAddress2();
    }
    ContactInfo addressItem = new ContactInfo();
    addressItem.setInfo(address);
    addressItem.setTitle(getString(R.string.contact_title_address));
    addressItem.setType(ContactInfoType.ContactLogo);
    // The expand button is attached only when a map exists, since toggleMap needs mapContainer and
    // map.
    if (!mapUnavailable) {
      addressItem.setActionListener(new ContactItemActionClickListener()
      {
        @Override
        public void onContactItemActionClick(View view, ContactInfo info) {
          ((IconButton)view).setText("{" + (mapExpanded ? FontAwesomeIcons.fa_chevron_circle_down : FontAwesomeIcons.fa_chevron_circle_up).key() + "}");
          // The icon above was chosen from the state before this toggle: collapsing shows a down
          // chevron, expanding an up chevron.
          toggleMap();
          // Read after toggleMap, so mapExpanded here is the new state.
          AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Contact) | Button tapped", new Object[] { "Button type", "MapExpand", "Extra action type", mapExpanded ? "Map expanded" : "Map contracted" });
        }
      });
    }
    contactItems.add(addressItem);
    
    ContactInfo hoursItem = new ContactInfo();
    // Placeholder with no info; addContactViews swaps it for the hours table.
    hoursItem.setType(ContactInfoType.ContactHours);
    contactItems.add(hoursItem);
    
    String comments = contact.getComments();
    if ((comments != null) && (!"".equals(comments))) {
      ContactInfo commentsItem = new ContactInfo();
      commentsItem.setType(ContactInfoType.ContactNormal);
      commentsItem.setInfo(comments);
      commentsItem.setTitle(getString(R.string.contact_title_comments));
      contactItems.add(commentsItem);
    }
    
    String phone = contact.getPhone();
    if ((phone != null) && (!"".equals(phone))) {
      ContactInfo phoneItem = new ContactInfo();
      phoneItem.setType(ContactInfoType.ContactPhone);
      phoneItem.setInfo(phone);
      // The phone number is passed as the format argument of the title string.
      phoneItem.setTitle(getString(R.string.contact_title_phone, new Object[] { phone }));
      phoneItem.setActionListener(actionListener);
      contactItems.add(phoneItem);
    }
    
    String email = contact.getEmail();
    if ((email != null) && (!"".equals(email))) {
      ContactInfo emailItem = new ContactInfo();
      emailItem.setType(ContactInfoType.ContactEmail);
      emailItem.setInfo(email);
      emailItem.setTitle(getString(R.string.contact_title_email));
      emailItem.setActionListener(actionListener);
      contactItems.add(emailItem);
    }
    
    String website = contact.getWebsite();
    if ((website != null) && (!"".equals(website))) {
      ContactInfo websiteItem = new ContactInfo();
      websiteItem.setType(ContactInfoType.ContactButton);
      websiteItem.setInfo(website);
      websiteItem.setTitle(getString(R.string.contact_title_website));
      websiteItem.setActionListener(actionListener);
      contactItems.add(websiteItem);
    }
    
    List<ExtraLink> links = contact.getExtraLinks();
    if ((links != null) && (links.size() > 0)) {
      // Each extra link becomes its own button, with its label as the title and its URL as the
      // value opened on tap.
      for (ExtraLink link : links) {
        ContactInfo linkItem = new ContactInfo();
        linkItem.setType(ContactInfoType.ContactButton);
        linkItem.setInfo(link.getUrl());
        linkItem.setTitle(link.getLabel());
        linkItem.setActionListener(actionListener);
        contactItems.add(linkItem);
      }
    }
    
    return contactItems;
  }
  
  @Override
  public void onMapReady(GoogleMap googleMap)
  {
    map = googleMap;
    // All six UI settings are called with false at start; toggleMap later sets c and d to the
    // expanded state.
    UiSettings mapSettings = map.b();
    mapSettings.c(false);
    mapSettings.d(false);
    mapSettings.e(false);
    mapSettings.b(false);
    mapSettings.f(false);
    mapSettings.a(false);
    // Loading waits until now so that addMapMarker finds a non-null map.
    loadContact();
  }
  
  // Expands the map to fill the view below the first item, or shrinks it back to its default height
  private void toggleMap()
  {
    // For example, a 1600-pixel fragment view with a 200-pixel address row gives a 1400-pixel
    // expanded map.
    int infoHeight = getView().getHeight() - firstInfoView.getHeight();
    
    ViewGroup.LayoutParams mapParams = mapContainer.getLayoutParams();
    // These two settings become true when expanding and false when collapsing.
    map.b().c(!mapExpanded);
    map.b().d(!mapExpanded);
    
    if (scrollView != null) {
      // Page scrolling is turned off while the map is expanded and back on when it collapses.
      scrollView.setScrollingEnabled(mapExpanded);
    }
    mapParams.height = (mapExpanded ? defaultMapHeight : infoHeight);
    mapContainer.setLayoutParams(mapParams);
    
    // Flipped last, so every line above sees the state before the toggle.
    mapExpanded = (!mapExpanded);
  }
  
}
