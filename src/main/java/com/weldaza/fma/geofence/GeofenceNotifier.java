/*
 * Posts and cancels system notifications for geofence visits and review prompts. notifyVisit picks
 * an action by NotificationType: new and failed check-ins build a notification, and other types
 * cancel the visit's existing one. Visit notifications, their PendingIntent request codes and
 * their cancellation all share getVisitNotificationId, so each visit has one slot that can be
 * replaced or removed. Review notifications are keyed by the event's hashCode. Both builders catch
 * any exception and log it rather than propagating it.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.data.services.UserSession;
import util.log.Logger;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class GeofenceNotifier {
	
	public static void notifyVisit(Context context, @NonNull Visit visit, NotificationType notificationType) {
		switch (notificationType) {
		case NEW_CHECKIN:
		case CHECKIN_FAILED:
			buildCheckinNotification(context, visit, notificationType);
			break;
		// Do not display notifications on successful check-ins or visit review
		default:
			// CHECKIN_SUCCEED and VISIT_REVIEW land here. They remove the visit's notification
			// using the same id that buildCheckinNotification posts under.
			cancelVisitNotification(context, visit);
			break;
		}
	}
	
	/**
	 * name() of each constant is also sent as the ActionType analytics parameter.
	 */
	public enum NotificationType {
		NEW_CHECKIN,
		CHECKIN_SUCCEED,
		CHECKIN_FAILED,
		VISIT_REVIEW,
	}
	
	/**
	 * Can be called directly with any type. For CHECKIN_SUCCEED or VISIT_REVIEW, buttonText stays
	 * null and the notification is posted without an action button.
	 */
	public static void buildCheckinNotification(Context context, Visit visit, NotificationType notificationType) {
		try {
			DateFormat dateFormat = DateFormats.getDateFormat();
			// The visit name is HTML-decoded to plain text, and the start time is formatted with
			// the app's shared date format.
			String message = context.getString(R.string.geofence_notification_detail_class, 
					Html.fromHtml(visit.getName()).toString(),
					dateFormat.format(visit.getStartDateTime()));
			
			// Get shared preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// When the preference is unset, this falls back to the system default notification sound.
			Uri soundUri = Uri.parse(preferences.getString(
					context.getString(R.string.preference_key_notification_sound), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
			
			// quick checkin intent: this is the intent we send when the action button in the notification is tapped
			Intent quickCheckinIntent = new Intent(QuickCheckinReceiver.ACTION_QUICK_CHECKIN);
			// Visit must be Parcelable at runtime. Otherwise the cast throws, the catch below logs
			// it, and no notification appears.
			quickCheckinIntent.putExtra(QuickCheckinReceiver.EXTRA_VISIT, (Parcelable) visit);
			// The per-visit request code keeps different visits' broadcasts apart.
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing one, so the button carries
			// the latest Visit.
			PendingIntent quickCheckinPendingIntent = PendingIntent.getBroadcast(context, getVisitNotificationId(visit), quickCheckinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String buttonText = null;
			if (notificationType == NotificationType.CHECKIN_FAILED) {
				// A failed check-in gets the retry label, and a new check-in gets the plain quick
				// check-in label.
				buttonText = context.getString(R.string.geofence_notification_quick_checkin_retry);
			} else if (notificationType == NotificationType.NEW_CHECKIN) {
				buttonText = context.getString(R.string.geofence_notification_quick_checkin);
			}
			
			// build tap intent: this is the intent we start when the notification is tapped
			Intent mainIntent = new Intent(context, SplashActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN", (Parcelable) visit);
			
			// The back stack follows SplashActivity's declared parent chain, so back navigation
			// from the tapped notification behaves like normal app navigation.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
				.addParentStack(SplashActivity.class)
				.addNextIntent(mainIntent);
			PendingIntent mainPendingIntent = stackBuilder.getPendingIntent(
				getVisitNotificationId(visit),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// build notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSound(soundUri)
				.setAutoCancel(true)
				.setContentIntent(mainPendingIntent);
			
			if (buttonText != null) {
				// Icon 0 means the action button is shown without an icon.
				builder.addAction(0, buttonText, quickCheckinPendingIntent);
			}
			
			// bundle parameters for geofence notification event
			Map<String, String> params = new HashMap<String, String>();
			SessionManager sessionManager = SessionManager.getInstance(context);
			// Falls back to the literal "Annonymous" when there is no session manager or no client
			// id.
			String clientId = (sessionManager != null && sessionManager.getClientId()!=null) ?
					sessionManager.getClientId() : "Annonymous";
			params.put("ClientID", clientId);
			params.put("ActionType", notificationType.name());
			AnalyticsTracker.getInstance().trackEventWithParams("GeofenceNotificationReceived", params);
	
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting again for the same visit replaces its earlier notification, because the id
			// is the same one cancelVisitNotification uses.
			notificationManager.notify(getVisitNotificationId(visit), builder.build());
		} catch (Exception ex) {
			Logger.error(ex, "Geofence Alarm Notification failed");
		}
	}
	
	// A convenience method to show review notification
	
	public static void notifyReviewRequest(Context context, @NonNull ReviewEvent reviewEvent) {
		// Returns silently unless a user is logged in and both the user id and the master location
		// id match the event. This prevents prompting a different account or site.
		if (UserSession.getUser() == null
				|| UserSession.getUser().getId() != reviewEvent.getUserId()
				|| Application.getInstance().getSessionManager().getMasterLocationId() != reviewEvent.getMasterLocationId()) {
			return;
		}
		
		try {
			String className = context.getString(R.string.class_text);
			// The first format argument is the appointment text for appointment events and the
			// class text otherwise. The second is the location name.
			String message = context.getString(
					R.string.review_notification_text,
					reviewEvent.getType() == ReviewEvent.ReviewEventType.APPOINTMENT ?
							context.getString(R.string.appointment_text) : className,
					reviewEvent.getLocationName());
			
			// Get shared preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			Uri soundUri = Uri.parse(preferences.getString(
					context.getString(R.string.preference_key_notification_sound), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
			
			Intent mainIntent = new Intent(context, SplashActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("StartAction", "visitReview")
				.putExtra("ReviewEvent", EventSerializer.serialize(reviewEvent));
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
					.addParentStack(SplashActivity.class)
					.addNextIntent(mainIntent);
			// hashCode serves as both the request code and the notification id. A later event with
			// the same hash code replaces the earlier notification.
			PendingIntent mainPendingIntent = stackBuilder.getPendingIntent(
					reviewEvent.hashCode(),
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// build notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSound(soundUri)
				.setAutoCancel(true)
				.setContentIntent(mainPendingIntent);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(reviewEvent.hashCode(), builder.build());
			
			// Analytics are recorded only after notify succeeds. A failure skips straight to the
			// log.
			AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Rate and Review) | Notification received");
		} catch (Exception ex) {
			Logger.error(ex, "Review Alarm Notification failed");
		}
	}
	
	public static void cancelVisitNotification(Context context, Visit visit) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getVisitNotificationId(visit));
	}
	
	private static int getVisitNotificationId(Visit visit) {
		// The id is derived only from the visit's hashCode. For example, a hashCode of 100 gives
		// 112, and the addition wraps on int overflow. Visits with equal hash codes share one
		// notification slot.
		return visit.hashCode() + 12;
	}
	
	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app posted, including push-message and review
		// notifications.
		notificationManager.cancelAll();
	}
}
