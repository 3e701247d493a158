/*
 * Keeps its fence list in SharedPreferences rather than in memory, so every method reads and
 * rewrites the stored list. setGeofences builds the list from the studio's coordinates and
 * registers one location-update PendingIntent. onLocationChanged handles each delivered fix: it
 * notifies, prunes and saves. removeAllGeofences stops the updates and wipes the list. These
 * methods are synchronized on the singleton, so their load-modify-save steps never interleave.
 */
package com.weldaza.fma.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Visit;

import java.util.ArrayList;
import java.util.List;

import util.log.Logger;

/**
 * Geofences of the signed-in client's upcoming visits: a circle around the studio, live while
 * the visit's check-in is open. The fences are kept in the app (preferences); the device's
 * location updates are delivered to AlarmReceiver, which hands them to onLocationChanged. Being
 * inside a fence while its check-in is open raises the quick check-in notification once.
 */
public class GeofenceManager {

    /** Radius around the studio, in meters. */
    static final float RADIUS = 200f;
    /** Check-in opens this long before a visit starts. */
    static final long CHECK_IN_LEAD = 60 * 60 * 1000L;
    /**
     * Minimum time and distance between fixes passed to requestLocationUpdates: at most one fix a
     * minute, and only after moving 50 m.
     */
    private static final long UPDATE_INTERVAL = 60 * 1000L;
    private static final float UPDATE_DISTANCE = 50f;

    private static final String PREFS = "GeofenceManager";
    private static final String KEY_FENCES = "fences";

    /**
     * Created on first use and kept for the life of the process. It holds only the application
     * context, so it retains no activity.
     */
    private static GeofenceManager instance;

    private final Context context;

    /** One watched visit. */
    static class Fence {
        Visit visit;
        double latitude;
        double longitude;
        /**
         * Stored with the fence, so the check-in notification is raised at most once per visit
         * across updates and reloads from preferences.
         */
        boolean notified;
    }

    private GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /** Replaces the fences with one per visit that has not ended and is not checked in yet. */
    public synchronized void setGeofences(List<Visit> visits) {
        // Clearing first means a call that finds no eligible visit leaves no fences and no updates
        // behind.
        removeAllGeofences();
        GymInfo info = SessionManager.getInstance(context).getGymInfo();
        Contact studio = info != null ? info.getContact() : null;
        // Every fence uses the studio coordinates from the current gym info. Without those
        // coordinates, or without visits, the fences just removed stay removed.
        if (studio == null || studio.getLatitude() == null || studio.getLongitude() == null || visits == null) {
            return;
        }
        List<Fence> fences = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Visit visit : visits) {
            // With now at 10:00, a visit ending at 10:30 gets a fence. One that ended at 9:59, or
            // is already signed in, does not.
            if (!visit.isSignedIn() && visit.getEndDateTime() != null && visit.getEndDateTime().getTime() > now) {
                Fence fence = new Fence();
                fence.visit = visit;
                fence.latitude = studio.getLatitude();
                fence.longitude = studio.getLongitude();
                fences.add(fence);
            }
        }
        if (fences.isEmpty()) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only an enabled provider is chosen. With none, no updates are requested and nothing is
        // saved.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        try {
            // Fences are saved only after updates were registered, so a missing permission leaves
            // neither updates nor stored fences.
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, updates());
            save(fences);
        } catch (SecurityException e) {
            Logger.error(e, "No location permission for geofences");
        }
    }

    public synchronized void removeAllGeofences() {
        PendingIntent updates = updates();
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
        } catch (SecurityException e) {
            Logger.error(e, "No location permission for geofences");
        }
        // Runs even when removeUpdates threw, so the broadcast intent is cancelled either way.
        updates.cancel();
        prefs().edit().remove(KEY_FENCES).apply();
    }

    /** A new device position: offers check-in for the open fences it lies in, drops ended ones. */
    synchronized void onLocationChanged(Location location) {
        List<Fence> fences = load();
        long now = System.currentTimeMillis();
        List<Fence> kept = new ArrayList<>();
        for (Fence fence : fences) {
            Visit visit = fence.visit;
            // Ended visits are dropped without a notification. Their end time was checked to be
            // non-null when the fence was made.
            if (visit.getEndDateTime().getTime() <= now) {
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
            // Check-in opens CHECK_IN_LEAD before the start. For a 10:00 visit, a fix at 9:15 is
            // open and one at 8:45 is not. A visit with no start never opens.
            boolean open = visit.getStartDateTime() != null && now >= visit.getStartDateTime().getTime() - CHECK_IN_LEAD;
            // A fix 150 m from the studio at 9:15 for that visit notifies once. Later fixes skip
            // it because notified is now true.
            if (!fence.notified && open && distance[0] <= RADIUS) {
                GeofenceNotifier.notifyVisit(context, visit, GeofenceNotifier.NotificationType.NEW_CHECKIN);
                fence.notified = true;
            }
            kept.add(fence);
        }
        // When every fence has ended, the updates are stopped as well as the list cleared.
        if (kept.isEmpty()) {
            removeAllGeofences();
        } else {
            // Saving writes back the notified flags set above; without it the next fix would
            // notify again.
            save(kept);
        }
    }

    private PendingIntent updates() {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_LOCATION_UPDATE);
        // The same request code and action always yield the same PendingIntent, which lets
        // removeAllGeofences remove the one registered. Mutability lets the location service add
        // its fix to the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void save(List<Fence> fences) {
        // The whole Visit is stored inside each fence, so a notification can be built from
        // preferences alone.
        prefs().edit().putString(KEY_FENCES, PendingRequest.GSON.toJson(fences)).apply();
    }

    private List<Fence> load() {
        String json = prefs().getString(KEY_FENCES, null);
        List<Fence> fences = json != null
                ? PendingRequest.GSON.<List<Fence>>fromJson(json, new TypeToken<List<Fence>>() {}.getType()) : null;
        // No stored list, or one that parses to null, reads as an empty list.
        return fences != null ? fences : new ArrayList<Fence>();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
