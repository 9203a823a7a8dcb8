/*
 * Receives Firebase Cloud Messaging messages and turns the notification body into either a refresh
 * of an open notifications screen or a system notification. onMessageReceived takes the body from
 * the message's notification part, whether or not a data payload is present. sendNotification then
 * branches on API level: below 26 it builds the notification itself, and from 26 on it hands off
 * to initChannels, which first registers a "default" channel. Both paths check, in the same order,
 * the static weak references to the notifications fragment, the notifications activity and the
 * dashboard activity to pick what happens. UI work is posted to the main looper because this
 * callback does not run on the main thread.
 */
package com.dorvanor.conference.SPIGlobal.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.SplashActivity;
import com.dorvanor.conference.SPIGlobal.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

public class NotificationMessagingService extends FirebaseMessagingService {

    private static final String TAG = NotificationMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // A data payload does not change what is shown: the data entries are only logged, and the
        // body still comes from the notification part.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "With Data");
            Log.d(TAG, remoteMessage.toString());
            sendNotifWithData(remoteMessage);

        } else if (remoteMessage.getNotification() != null) {

            String message = remoteMessage.getNotification().getBody();

            // A notification without a body is dropped without any log entry.
            if (message != null) {
                sendNotification(message);
            }

        } else {
            Log.e(TAG, "Error on notification body");
        }
    }

    /**
     * Unlike the notification-only path, the body is passed on here without a null check.
     */
    private void sendNotifWithData(RemoteMessage remoteMessage) {

        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            sendNotification(message);

        } else {
            Log.e(TAG, "Error on notification body");
        }
    }

    private void sendNotification(final String messageBody) {
        // 26 is Build.VERSION_CODES.O, the level from which a notification must name a registered
        // channel.
        if (Build.VERSION.SDK_INT < 26) {
            // The fragment counts as on screen only if the reference exists, still points at a
            // fragment, and that fragment is added and not being removed; each check guards the
            // next call.
            if (MainNotificationFragment.mainNotificationFragmentWeakReference != null && MainNotificationFragment.mainNotificationFragmentWeakReference.get() != null && MainNotificationFragment.mainNotificationFragmentWeakReference.get().isAdded() && !MainNotificationFragment.mainNotificationFragmentWeakReference.get().isRemoving()) {
                Log.i(TAG, "Received notification while notifications fragment is opened. Refreshing notifications fragment.");

                // A new instance is used so the list reloads: onBackPressed first leaves the
                // current screen, then changeFragment shows the new instance in the dashboard.
                final MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();

                // Fragment changes and activity calls must run on the main thread, so they are
                // posted rather than called directly from this service thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DashboardActivity.dashboardActivityWeakReference.get().onBackPressed();
                        DashboardActivity.dashboardActivityWeakReference.get().changeFragment(mainNotificationFragment, mainNotificationFragment.getTag(), true);
                    }
                });
            } else if (MainNotificationActivity.mainNotificationActivityWeakReference != null && MainNotificationActivity.mainNotificationActivityWeakReference.get() != null && !MainNotificationActivity.mainNotificationActivityWeakReference.get().isFinishing()) {
                // The notifications activity is open and not finishing, so recreating it reloads
                // its contents and no system notification is shown.
                Log.i(TAG, "Received while notifications activity is opened. Recreating notifications activity");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainNotificationActivity.mainNotificationActivityWeakReference.get().recreate();
                    }
                });
            } else if (DashboardActivity.dashboardActivityWeakReference != null && DashboardActivity.dashboardActivityWeakReference.get() != null && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {
                // The dashboard is alive but no notifications screen is showing, so a notification
                // is posted whose tap opens MainNotificationActivity directly; the
                // has-notifications preference is not set here.
                Log.i(TAG, "Received while app is opened. Opening notifications activity");

                Intent intent = new Intent(this, MainNotificationActivity.class);
                // The current time in milliseconds is cast to int, which keeps only the low 32
                // bits. The result is both the PendingIntent request code and the notification id,
                // so each message gets its own entry instead of replacing the last one.
                int requestID = (int) System.currentTimeMillis();
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The "default" channel id is passed here too, but it has no effect below API 26.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(requestID, notificationBuilder.build());
            } else {
                // No screen is alive. The has-notifications flag is stored, and tapping opens the
                // app through SplashActivity.
                Log.i(TAG, "Received notif while app is closed");

                ConstantsHelper.setPrefsHasNotifs(this, true);

                Intent intent = new Intent(this, SplashActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP means that if SplashActivity is already in the task, the
                // activities above it are closed instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int requestID = (int) System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(requestID, notificationBuilder.build());
            }
        } else {
            // From API 26 on, the work moves to initChannels, which registers the channel before
            // notifying.
            initChannels(this, messageBody);
        }
    }

    /**
     * Makes the same four-way decision as the pre-26 path, but registers the "default" channel
     * before each notify. The outer version check makes this method do nothing if it is called
     * below API 26.
     */
    public void initChannels(Context context, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (MainNotificationFragment.mainNotificationFragmentWeakReference != null && MainNotificationFragment.mainNotificationFragmentWeakReference.get() != null && MainNotificationFragment.mainNotificationFragmentWeakReference.get().isAdded() && !MainNotificationFragment.mainNotificationFragmentWeakReference.get().isRemoving()) {
                Log.i(TAG, "Received notification while notifications fragment is opened. Refreshing notifications fragment.");

                final MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DashboardActivity.dashboardActivityWeakReference.get().onBackPressed();
                        DashboardActivity.dashboardActivityWeakReference.get().changeFragment(mainNotificationFragment, mainNotificationFragment.getTag(), true);
                    }
                });
            } else if (MainNotificationActivity.mainNotificationActivityWeakReference != null && MainNotificationActivity.mainNotificationActivityWeakReference.get() != null && !MainNotificationActivity.mainNotificationActivityWeakReference.get().isFinishing()) {
                Log.i(TAG, "Received while notifications activity is opened. Recreating notifications activity");

                // As in the pre-26 path, recreate is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainNotificationActivity.mainNotificationActivityWeakReference.get().recreate();
                    }
                });
            } else if (DashboardActivity.dashboardActivityWeakReference != null && DashboardActivity.dashboardActivityWeakReference.get() != null && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {
                Log.i(TAG, "Received while app is opened. Opening notifications activity");

                // The Intent is built with this service and the PendingIntent with context;
                // sendNotification passes this as context, so both are the same object.
                Intent intent = new Intent(this, MainNotificationActivity.class);
                int requestID = (int) System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Registering "default" on every message is allowed. For a channel that already
                // exists, the system only updates its name and description, so the channel
                // description ends up holding the latest message body.
                NotificationChannel notificationChannel = new NotificationChannel("default",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(message);
                notificationManager.createNotificationChannel(notificationChannel);
                // On API 26 and later, the channel's settings decide the sound and importance, so
                // setSound on the builder has no effect there.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                notificationManager.notify(requestID, notificationBuilder.build());
            } else {
                Log.i(TAG, "Received notif while app is closed");

                // As in the pre-26 closed-app branch, the flag is stored before the notification
                // that opens SplashActivity is built.
                ConstantsHelper.setPrefsHasNotifs(this, true);

                Intent intent = new Intent(context, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int requestID = (int) System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("default",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(message);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                // requestID again serves as both the notification id and the request code, keeping
                // separate messages as separate entries.
                notificationManager.notify(requestID, notificationBuilder.build());
            }
        }
    }
}
