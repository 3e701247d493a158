/*
 * Receives push-messaging broadcasts and dispatches them by intent action. Registration results
 * are only logged. Incoming messages become a system notification that opens SplashActivity when
 * tapped. Any other action is classified by the GCM client's message type. Before posting a
 * notification, handleMessage sets the shared AppVisibility pending flag, reads the chosen sound
 * from default shared preferences, and records two analytics events.
 */
package com.weldaza.fma.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.realfc.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import util.log.Logger;

import java.util.HashMap;

public class GCMCustomBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			handleRegistration(context, intent);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			handleMessage(context, intent);
		} else {
			// Actions other than the two string-matched ones are classified by the GCM client's
			// message type and compared with the send-error and deleted constants.
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			}
		}
		// This runs on every path, including unknown actions, so the broadcast result code reports
		// OK whatever happened above.
		setResultCode(Activity.RESULT_OK);
	}
	
	/**
	 * The branches are checked in order: error, then unregistered, then registration id. An error
	 * extra wins even when a registration_id is also present, and only one branch logs.
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			// Registration failed, should try again later.
			Logger.info("registration failed");
			// Known error codes are logged by name. An unknown code gets only the "registration
			// failed" line above.
			String error = intent.getStringExtra("error");
			if (error.equals("SERVICE_NOT_AVAILABLE")) {
				Logger.info("SERVICE_NOT_AVAILABLE");
			} else if (error.equals("ACCOUNT_MISSING")) {
				Logger.info("ACCOUNT_MISSING");
			} else if (error.equals("AUTHENTICATION_FAILED")) {
				Logger.info("AUTHENTICATION_FAILED");
			} else if (error.equals("TOO_MANY_REGISTRATIONS")) {
				Logger.info("TOO_MANY_REGISTRATIONS");
			} else if (error.equals("INVALID_SENDER")) {
				Logger.info("INVALID_SENDER");
			} else if (error.equals("PHONE_REGISTRATION_ERROR")) {
				Logger.info("PHONE_REGISTRATION_ERROR");
			}
		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration done
			Logger.info("Device Unregistered");

		} else if (registration != null) {
			// The registration id is only logged here. Nothing in this class stores it.
			Logger.info(registration);
		}
	}

	/**
	 * Returns without posting anything when the intent has no extras or no "message" string.
	 */
	private void handleMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String message = extras.getString("message");
			if (message == null) {
				return;
			}
			
			// Get shared preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	
			// The pending flag is raised before the notification is built, so it stays set even if
			// a later step throws.
			AppVisibility.setPending(true);

			// fall back to the system notification sound when none was chosen
			String soundPath = preferences.getString(context.getString(R.string.preference_key_notification_sound), null);
			// A stored preference string is parsed as a URI. Null means the user never chose a
			// sound, so the system default is used.
			Uri soundUri = soundPath == null ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(soundPath);
			
			// build tap intent: this is the intent we start when the notification is tapped
			Intent mainIntent = new Intent(context, SplashActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
			// brings an existing SplashActivity forward and removes the activities above it.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The message text travels to SplashActivity under this extra key.
			mainIntent.putExtra("com.weldaza.fma.GCM.EXTRA_MESSAGE", message);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(SplashActivity.class);
			stackBuilder.addNextIntent(mainIntent);
			// The request code is always 0, so every push message addresses the same PendingIntent
			// slot.
			PendingIntent mainPendingIntent = stackBuilder.getPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// build notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.icon)
								.setContentTitle(context.getString(R.string.app_name))
								.setContentText(message)
								.setDefaults(Notification.DEFAULT_VIBRATE)
								.setSound(soundUri)
								.setAutoCancel(true)
								.setContentIntent(mainPendingIntent);
			
			// bundle parameters for notification event and track
			final HashMap<String, String> params = new HashMap<String, String>();
			// The params map is never filled, so the event is recorded without parameters.
			AnalyticsTracker.getInstance().trackEventWithParams("NotificationReceived", params);
	
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is a fixed resource id, so each new push message replaces the
			// previous notification instead of stacking.
			notificationManager.notify(R.string.app_name, builder.build());
			boolean error = false;
			// The error flag is always false here, because this line is reached only after the
			// notification was posted.
			AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Push) | Notification received", "Error", error);
		}

	}
}
