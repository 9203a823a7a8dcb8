/*
 * Stores app state in one private SharedPreferences file named after the package. It holds the
 * login email and access code passed through EncryptionHelper, an Instagram token, track filters
 * as one comma-separated string, the current Event and User as Gson JSON, an event id, and
 * fourteen per-event feature flags. Each setter has a matching getter on the same key, and getters
 * return a fixed default when the key is absent. Most single-key setters write with apply, while
 * the removal and clear methods and the JSON, filter and token writers use commit.
 * clearEventFeatures resets only the flags, whereas clearCredentials empties the whole file.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;

public class ConstantsHelper {
    /**
     * Log tag for the filter methods; the Event and User methods log under the literal tag DEBUG
     * instead.
     */
    private static final String TAG = ConstantsHelper.class.getSimpleName();

    /**
     * These strings are the keys written to disk, so changing a value orphans data already saved
     * under the old key.
     */
    public static final String PREFS_USER_EMAIL = "digicon_constant_one";
    public static final String PREFS_USER_ACCESS = "digicon_constant_two";
    public static final String PREFS_SELECTED_FILTERS = "digicon_constant_three";
    public static final String PREFS_INSTAGRAM_ACCESS_TOKEN = "digicon_constant_four";
    public static final String PREFS_SKIP_WELCOME_PAGE = "digicon_constant_five";
    public static final String PREFS_USER_POINTS_NOTIFICATION = "digicon_constant_six";
    public static final String PREFS_EVENT = "digicon_constant_seven";
    public static final String PREFS_USER = "digicon_constant_eight";
    public static final String PREFS_ACTIVITY_AREA_URI = "activity_area";
    public static final String IS_FILTER_RECOMMENDED_ON = "isRecommended";
    public static final String PREFS_EVENT_ID = "prefs_event_id";

    /**
     * Per-event feature flags; each one also has to be listed in clearEventFeatures, or it
     * survives that reset.
     */
    public static final String PREFS_NETWORKING_ENABLED = "networking-enabled";
    public static final String PREFS_TRADE_X_ENABLED = "trade-x-enabled";
    public static final String PREFS_TICKET_ENABLED = "ticket-enabled";
    public static final String PREFS_MY_AGENDA_ENABLED = "my-agenda-enabled";
    public static final String PREFS_LEADERBOARD_ENABLED = "leaderboard-enabled";
    public static final String PREFS_FAQS_ENABLED = "faqs-enabled";
    public static final String PREFS_SPONSORS_ENABLED = "sponsors-enabled";
    public static final String PREFS_EXHIBITORS_ENABLED = "exhibitors-enabled";
    public static final String PREFS_DOCUMENT_ENABLED = "documents-enabled";
    public static final String PREFS_FEEDBACKFORM_ENABLED = "feedbackform-enabled";
    public static final String PREFS_NEWSFEED_ENABLED = "newsfeed-enabled";
    public static final String PREFS_SCHEDULE_ENABLED = "schedule-enabled";
    public static final String PREFS_SOCIAL_FEED_ENABLED = "socialfeed-enabled";
    public static final String PREFS_SPEAKERS_ENABLED = "speakers-enabled";


    /**
     * The context argument is not consulted: every call resolves the application instance and
     * opens the same file, named by the package name, in MODE_PRIVATE, so all helpers here share
     * one store.
     */
    public static SharedPreferences getPreference(Context context) {
        return ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * putBoolean takes a primitive, so passing a null Boolean here, or to any Boolean setter
     * below, throws a NullPointerException before anything is written.
     */
    public static void setPrefsSkipWelcomePage(Context context, Boolean shouldSkip) {
        getPreference(context).edit().putBoolean(PREFS_SKIP_WELCOME_PAGE, shouldSkip).apply();
    }

    /**
     * Returns false until the setter has stored true, so the welcome page is not skipped on a
     * fresh install.
     */
    public static Boolean getSkipWelcomePage(Context context) {
        return getPreference(context).getBoolean(PREFS_SKIP_WELCOME_PAGE, false);
    }

    public static void setPrefsPointsNotification(Context context, Boolean isOn) {
        getPreference(context).edit().putBoolean(PREFS_USER_POINTS_NOTIFICATION, isOn).apply();
    }

    /**
     * Defaults to true, so point notifications count as on until the setter stores false.
     */
    public static Boolean isPrefsPointsNotificationOn(Context context) {
        return getPreference(context).getBoolean(PREFS_USER_POINTS_NOTIFICATION, true);
    }

    /**
     * A null Uri is stored as an empty string, which the getter turns back into null; any other
     * Uri is kept as its string form.
     */
    public static void setPrefsActivityAreaUri(Context context, Uri uri) {
        String prefsUri = "";
        if (uri != null) {
            prefsUri = uri.toString();
        }

        getPreference(context).edit().putString(PREFS_ACTIVITY_AREA_URI, prefsUri).apply();
    }

    public static Uri getPrefsActivityAreaUri(Context context) {
        String prefsUri = getPreference(context).getString(PREFS_ACTIVITY_AREA_URI, "");

        // A missing key and a stored empty string both end as null, so callers can't tell a
        // cleared value from one never set.
        if (!prefsUri.isEmpty()) {
            return Uri.parse(prefsUri);
        } else {
            return null;
        }
    }

    /**
     * Uses commit, so the removal is on disk when this returns; afterwards getPrefsActivityAreaUri
     * returns null.
     */
    public static void removeActivityAreaUri() {
        SharedPreferences pref = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFS_ACTIVITY_AREA_URI);
        editor.commit();
    }

    public static void setPrefsUserEmail(Context context, String userEmail) {
        // Only the output of EncryptionHelper.encryptToken is stored; getPrefsUserEmail reverses
        // it with decryptToken, so the two calls must stay paired if either changes.
        getPreference(context).edit().putString(PREFS_USER_EMAIL, EncryptionHelper.encryptToken(userEmail)).apply();
    }

    public static String getPrefsUserEmail(Context context) {
        String userEmail = getPreference(context).getString(PREFS_USER_EMAIL, null);
        // A missing key returns null without calling decryptToken.
        if (userEmail != null) {
            return EncryptionHelper.decryptToken(userEmail);
        } else {
            return null;
        }
    }

    public static void setPrefsUserAccessCode(Context context, String accessCode) {
        // Stored through the same encryptToken and decryptToken pair as the email.
        getPreference(context).edit().putString(PREFS_USER_ACCESS, EncryptionHelper.encryptToken(accessCode)).apply();
    }

  public static String getPrefsUserAccessCode(Context context) {
    String accesscode = getPreference(context).getString(PREFS_USER_ACCESS, null);
    if (accesscode != null) {
      return EncryptionHelper.decryptToken(accesscode);
    } else {
      return null;
    }
  }

    //Instagram
    public static void setPrefsUserInstagramAccessToken(Context context, String accessToken) {
        // Unlike the email and access code, the token is stored as given, and written
        // synchronously with commit.
        getPreference(context).edit().putString(PREFS_INSTAGRAM_ACCESS_TOKEN, accessToken).commit();
    }

    public static String getPrefsUserInstagramAccessToken(Context context) {
        // A missing token yields the literal text invalidaccesstoken rather than null, so a null
        // check alone won't detect an absent token.
        return getPreference(context).getString(PREFS_INSTAGRAM_ACCESS_TOKEN, "invalidaccesstoken");
    }

    public static void setPrefsUserSelectedFilters(Context context, String selectedFilters) {
        // Calling toString on the argument means a null string throws here before the write; the
        // value should be comma-separated to match how the getter splits it.
        Log.d(TAG, "Tracks selected: " + selectedFilters.toString());
        getPreference(context).edit().putString(PREFS_SELECTED_FILTERS, selectedFilters).commit();
    }

    public static ArrayList<String> getPrefsUserSelectedFilters(Context context) {
        // Filters are stored as a single comma-separated string
        String result = getPreference(context).getString(PREFS_SELECTED_FILTERS, null);
        ArrayList<String> selectedFilters = new ArrayList<>();

        // A missing key leaves the list empty, so the result is an empty list, never null.
        if (result != null) {
            Log.d(TAG, "Filter has value: " + result.toString());
            // For stored text "Design, ,Dev,," split gives "Design", " ", "Dev" because trailing
            // empty pieces are dropped; the blank piece is skipped, giving [Design, Dev]. Only the
            // test trims, so "A, B" yields "A" and " B" with its leading space.
            String[] splitFilters = result.split(",");
            for (String filter : splitFilters) {
                if (!filter.trim().isEmpty()) {
                    selectedFilters.add(filter);
                }
            }
        }

        Log.d(TAG, "Returning selected filters: " + selectedFilters.toString());
        return selectedFilters;
    }

    public static void setEventSharedPreference(Context context, Event event) {

        // Gson serializes the Event through its fields; the full JSON is logged and then committed
        // synchronously.
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(event);
        Log.d("DEBUG", "Seting event to shared preference:\n" + json);

        getPreference(context).edit().putString(PREFS_EVENT, json).commit();
    }

    public static Event getEventSharedPreference(Context context) {
        Gson gson = new GsonBuilder().create();
        // A missing key falls back to {}, which Gson turns into an Event with default field values
        // rather than into null.
        String json = getPreference(context).getString(PREFS_EVENT, "{}");
        Log.d("DEBUG", "JSON String received: " + json);

        // If the stored text is the JSON literal null, as toJson writes for a null event, fromJson
        // returns null and the toString call on the next line throws.
        Event event = gson.fromJson(json, Event.class);
        Log.d("DEBUG", "Event from preference: " + event.toString());

        return event;
    }

    public static void setUserSharedPreference(Context context, User user) {

        // Same JSON round trip as the Event methods, under PREFS_USER.
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(user);
        Log.d("DEBUG", "Setting user to shared preference:\n" + json);

        getPreference(context).edit().putString(PREFS_USER, json).commit();
    }

    public static User getUserSharedPreference(Context context) {
        Gson gson = new GsonBuilder().create();
        // As with the Event, {} on a missing key gives a User with default fields, and a stored
        // null would make the toString log below throw.
        String json = getPreference(context).getString(PREFS_USER, "{}");
        Log.d("DEBUG", "User JSON String received: " + json);

        User user = gson.fromJson(json, User.class);
        Log.d("DEBUG", "User from preference: " + user.toString());

        return user;
    }

    /**
     * clear() removes every key in the shared file, not only the email and access code. Event,
     * user, filters, token, flags and the welcome-page choice all fall back to their getter
     * defaults.
     */
    public static void clearCredentials() {
        SharedPreferences pref = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    public static void setPrefsSingleEventOnly(Context context, Boolean isTrue) {
        // The key is an inline literal, not one of the constants above, so the getter must repeat
        // the same text; it defaults to false.
        getPreference(context).edit().putBoolean("is_single_event", isTrue).apply();
    }

    public static Boolean getPrefsSingleEventOnly(Context context) {
        return getPreference(context).getBoolean("is_single_event", false);
    }

    public static void setPrefsEventId(Context context, String eventId) {
        getPreference(context).edit().putString(PREFS_EVENT_ID, eventId).apply();
    }

    public static String getPrefsEventId(Context context) {
        // Returns an empty string, not null, when no event id is stored, including after
        // removeEventId.
        return getPreference(context).getString(PREFS_EVENT_ID, "");
    }

    //Does the user have notification
    public static Boolean getPrefsHasNotifs(Context context) {
        // Inline key has_notif, shared with the setter below; false when never set.
        return getPreference(context).getBoolean("has_notif", false);
    }

    public static void setPrefsHasNotifs(Context context, Boolean hasNotif) {
        getPreference(context).edit().putBoolean("has_notif", hasNotif).apply();
    }

    public static void setPrefsNetworkingEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_NETWORKING_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsNetworkingEnabled(Context context) {
        // Every feature-flag getter defaults to false, so a feature stays off until its setter
        // stores true.
        return getPreference(context).getBoolean(PREFS_NETWORKING_ENABLED, false);
    }

    public static void setPrefsTradeXEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_TRADE_X_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsTradeXEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_TRADE_X_ENABLED, false);
    }

    public static void setPrefsTicketEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_TICKET_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsTicketEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_TICKET_ENABLED, false);
    }

    public static void setPrefsMyAgendaEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_MY_AGENDA_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsMyAgendaEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_MY_AGENDA_ENABLED, false);
    }

    public static void setPrefsLeaderboardEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_LEADERBOARD_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsLeaderboardEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_LEADERBOARD_ENABLED, false);
    }

    public static void setPrefsFAQsEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_FAQS_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsFAQsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_FAQS_ENABLED, false);
    }

    public static void setPrefsSponsorsEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_SPONSORS_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsSponsorsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SPONSORS_ENABLED, false);
    }

    public static void setPrefsExhibitorsEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_EXHIBITORS_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsExhibitorsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_EXHIBITORS_ENABLED, false);
    }

    public static void setPrefsDocumentEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_DOCUMENT_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsDocumentEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_DOCUMENT_ENABLED, false);
    }

    public static void setPrefsFeedbackformEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_FEEDBACKFORM_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsFeedbackformEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_FEEDBACKFORM_ENABLED, false);
    }

    public static void setPrefsNewsfeedEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_NEWSFEED_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsNewsfeedEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_NEWSFEED_ENABLED, false);
    }

    public static void setPrefsScheduleEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_SCHEDULE_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsScheduleEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SCHEDULE_ENABLED, false);
    }

    public static void setPrefsSocialFeedEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_SOCIAL_FEED_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsSocialFeedEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SOCIAL_FEED_ENABLED, false);
    }

    public static void setPrefsSpeakersEnabled(Context context, Boolean isEnabled) {
        getPreference(context).edit().putBoolean(PREFS_SPEAKERS_ENABLED, isEnabled).apply();
    }

    public static Boolean getPrefsSpeakersEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SPEAKERS_ENABLED, false);
    }

    /**
     * Removes only the event id, synchronously; the stored Event JSON and the feature flags
     * remain.
     */
    public static void removeEventId() {
        SharedPreferences pref = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFS_EVENT_ID);
        editor.commit();
    }

    /**
     * Removes all fourteen flag keys in one commit, after which every flag getter returns false; a
     * flag added above but not listed here would keep its old value.
     */
    public static void clearEventFeatures() {
        SharedPreferences pref = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFS_NETWORKING_ENABLED);
        editor.remove(PREFS_DOCUMENT_ENABLED);
        editor.remove(PREFS_FEEDBACKFORM_ENABLED);
        editor.remove(PREFS_NEWSFEED_ENABLED);
        editor.remove(PREFS_SPONSORS_ENABLED);
        editor.remove(PREFS_FAQS_ENABLED);
        editor.remove(PREFS_LEADERBOARD_ENABLED);
        editor.remove(PREFS_MY_AGENDA_ENABLED);
        editor.remove(PREFS_TICKET_ENABLED);
        editor.remove(PREFS_TRADE_X_ENABLED);
        editor.remove(PREFS_EXHIBITORS_ENABLED);
        editor.remove(PREFS_SCHEDULE_ENABLED);
        editor.remove(PREFS_SOCIAL_FEED_ENABLED);
        editor.remove(PREFS_SPEAKERS_ENABLED);
        editor.commit();
    }
}
