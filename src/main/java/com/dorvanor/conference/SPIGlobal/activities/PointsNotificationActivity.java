/*
 * Shows a snackbar when a points entry for the current event and user is added or changed in the
 * Firebase Realtime Database. startListeningForPoints builds the database reference and a child
 * listener, then reads once how many entries already exist. The listener is attached only when
 * that count arrives while the activity is started. onStart repeats the count read and onStop
 * removes the listener, so live updates arrive only between start and stop. Subclasses supply the
 * event id, user id and the view the snackbar attaches to.
 */
package com.dorvanor.conference.SPIGlobal.activities;

import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;

import java.util.Date;
import java.util.Locale;

public abstract class PointsNotificationActivity extends ThemedActivity {

    private static final String TAG = PointsNotificationActivity.class.getSimpleName();

    /**
     * Both startListeningForPoints and onStart trigger a count read whose callback tries to attach
     * the listener; this flag keeps the listener from being added twice.
     */
    private boolean isChildListenerAdded = false;
    /**
     * True between onStart and onStop; the asynchronous count callback checks it so a count
     * arriving after onStop does not attach the listener.
     */
    private boolean isStarted = false;

    // Database tables
    private DatabaseReference eventParticipantPointsDatabaseReference;

    // Event listeners
    private ChildEventListener eventParticipantPointsChildEventListener;

    // Points
    private long eventParticipantPointsInitialChildCount;
    /**
     * The initial count is the number of entries that existed before listening; the current count
     * is the number of onChildAdded calls since the last attach. Firebase first replays every
     * existing child through onChildAdded, so the first initial-count calls are old entries.
     */
    private long eventParticipantPointsCurrentChildCount;

    public void startListeningForPoints() {
        // Without both ids nothing is created, and the later count read in onStart only logs a
        // warning.
        if (getEventId() != null && getUserId_2() != null) {

            // Event participant points reference
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventUserPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    getEventId(),
                    getUserId_2());

            // Event participant listener
            eventParticipantPointsChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.i(TAG, "Child added: " + dataSnapshot.toString());
                    // Counts every callback, including the replay of existing entries.
                    eventParticipantPointsCurrentChildCount++;

                    // Stays 0 if the entry has no created_at_timestamp child, which falls inside
                    // the 10-second window below.
                    Long differenceBetweenNowAndSendingPoints = 0L;

                    Long createdAtTimestampPointsReceived = 0L;

                    // Get created at timestamp of the points received
                    for (DataSnapshot dataSnapshotPoints : dataSnapshot.getChildren()) {

                        // The key is matched case-insensitively, and the value is read as epoch
                        // milliseconds.
                        if (dataSnapshotPoints.getKey().equalsIgnoreCase("created_at_timestamp")) {

                            createdAtTimestampPointsReceived = dataSnapshotPoints.getValue(Long.class);
                            Date datePointsReceived = new Date(createdAtTimestampPointsReceived);

                            Date now = new Date();

                            long timeDifInMillis = now.getTime() - datePointsReceived.getTime();
                            // Integer division truncates to whole seconds, e.g. 12,500 ms becomes
                            // 12. The result is negative if the timestamp is ahead of the device
                            // clock.
                            differenceBetweenNowAndSendingPoints = timeDifInMillis / 1000;

                            Log.d(TAG, "Difference sent " + differenceBetweenNowAndSendingPoints + " secs ago");
                            Log.d(TAG, "Time span since points: " + DateUtils.getRelativeTimeSpanString(createdAtTimestampPointsReceived, now.getTime(), DateUtils.SECOND_IN_MILLIS));

                            Log.d(TAG, "Date points retrieved: " + datePointsReceived.toString());

                            break;
                        }

                    }

                    // If currentChildCount is greater than initialChildCount, evaluate the datasnapshot for the snackbar.
                    // Else, only evaluate it if the points were sent within the last 10 seconds
                    if (eventParticipantPointsCurrentChildCount > eventParticipantPointsInitialChildCount) {
                        Log.d(TAG, "Show snack bar for new data based on new child added: " + dataSnapshot.toString());
                        evaluateShowSnackbar(dataSnapshot);
                    } else {

                        // Example with an initial count of 3: calls 1 to 3 are replays and are
                        // shown only if they were sent 0 to 10 seconds ago, while call 4 exceeds 3
                        // and is always evaluated. Negative differences are excluded.
                        if (differenceBetweenNowAndSendingPoints <= 10 && differenceBetweenNowAndSendingPoints >= 0) {
                            Log.d(TAG, "Show snack bar for new data based on time difference: " + dataSnapshot.toString());
                            evaluateShowSnackbar(dataSnapshot);
                        }

                    }

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    Log.i(TAG, "Child changed: " + dataSnapshot.toString());

                    // Changed entries are always evaluated, whatever their timestamp.
                    evaluateShowSnackbar(dataSnapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Child removed: " + dataSnapshot.toString());

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    Log.i(TAG, "Child moved: " + dataSnapshot.toString());

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Child listener cancelled", databaseError.toException());
                }

            };

            // The listener is not attached here; the count callback attaches it once the initial
            // count is stored, so the comparison in onChildAdded has its baseline.
            getInitialEventParticipantPointsChildCount();

        } else {
            Log.w(TAG, "getEventId() and getUserId() still has no value. Cannot start listening for points.");
        }
    }

    /**
     * Reads the value child as an Integer. Only a positive value counts as earned; zero or
     * negative goes down the deducted path. If the entry has no value child, the points stay 0 and
     * showSnackBar shows nothing.
     */
    private void evaluateShowSnackbar(DataSnapshot dataSnapshot) {
        boolean isPointsEarned = false;
        Integer pointsEarnedOrDeducted = 0;

        // Get points value
        for (DataSnapshot dataSnapshotPoints : dataSnapshot.getChildren()) {

            if (dataSnapshotPoints.getKey().equalsIgnoreCase("value")) {

                pointsEarnedOrDeducted = dataSnapshotPoints.getValue(Integer.class);
                if (pointsEarnedOrDeducted > 0) {
                    isPointsEarned = true;
                }
                break;
            }

        }

        if (isPointsEarned) {
            Log.d(TAG, "Points were earned. Showing snackbar.");
        } else {
            Log.d(TAG, "Points were deducted. Showing snackbar prompt.");
        }

        // Show snackbar
        showSnackBar(isPointsEarned, pointsEarnedOrDeducted);
    }

    /**
     * keepSynced(true) keeps this node's local cache synced even while no listener is attached.
     * The count is stored before the attach call, so onChildAdded always compares against a filled
     * baseline.
     */
    private void getInitialEventParticipantPointsChildCount() {
        if (eventParticipantPointsDatabaseReference != null) {

            eventParticipantPointsDatabaseReference.keepSynced(true);
            eventParticipantPointsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Event participant points children count: " + dataSnapshot.getChildrenCount());
                    eventParticipantPointsInitialChildCount = dataSnapshot.getChildrenCount();
                    // A count arriving after onStop leaves the listener detached until the next
                    // onStart.
                    if (isStarted) {
                        addEventParticipantPointsListener();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error retrieving database table", databaseError.toException());
                }
            });

        } else {
            Log.w(TAG, "Failed to get initial children count for event participant points database. Variables aren't ready yet");
        }
    }

    private void addEventParticipantPointsListener() {
        if (eventParticipantPointsDatabaseReference != null
                && eventParticipantPointsChildEventListener != null) {
            if (!isChildListenerAdded) {
                // Firebase replays all existing children to a newly added child listener, so the
                // counter restarts at 0 to line up with the stored initial count.
                eventParticipantPointsCurrentChildCount = 0;
                eventParticipantPointsDatabaseReference.addChildEventListener(eventParticipantPointsChildEventListener);
                isChildListenerAdded = true;
            }
        } else {
            Log.w(TAG, "Failed to add event participant listener. Variables are not ready yet.");
        }
    }

    private void removeEventParticipantPointsListener() {
        if (eventParticipantPointsDatabaseReference != null
                && eventParticipantPointsChildEventListener != null) {
            eventParticipantPointsDatabaseReference.removeEventListener(eventParticipantPointsChildEventListener);
            // Clearing the flag lets the next onStart attach the listener again; the counts are
            // left as they are until then.
            isChildListenerAdded = false;
        } else {
            Log.w(TAG, "Failed to remove event participant listener.");
        }
    }

    /**
     * Nothing is shown while the points-notification preference is off. A deducted value is
     * negated for the point-lost message, e.g. -5 is shown as 5.
     */
    private void showSnackBar(boolean isPointsEarned, Integer pointsEarnedOrDeducted) {
        if (ConstantsHelper.isPrefsPointsNotificationOn(PointsNotificationActivity.this)) {
            Snackbar snackbar;

            if (isPointsEarned) {
                snackbar = Snackbar.make(getSnackBarParentView(),
                        String.format(Locale.getDefault(), getString(R.string.format_point_earned), pointsEarnedOrDeducted),
                        Snackbar.LENGTH_LONG);
            } else {
                pointsEarnedOrDeducted *= (-1); // Remove the negative sign
                snackbar = Snackbar.make(getSnackBarParentView(),
                        String.format(Locale.getDefault(), getString(R.string.format_point_lost), pointsEarnedOrDeducted),
                        Snackbar.LENGTH_LONG);
            }

            View snackBarView = snackbar.getView();

            // Change background color
            snackBarView.setBackgroundColor(ContextCompat.getColor(PointsNotificationActivity.this, R.color.colorPrimary));

            // Change snackbar text color
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE); // This sets the message's text color

            // Position the snackbar at the bottom, filling the width
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            snackBarView.setLayoutParams(layoutParams);

            // Show snackbar if points != 0 and the activity isn't finishing
            if (pointsEarnedOrDeducted != 0) {
                // A value of 0, which includes an entry with no value child, never shows. A
                // finishing activity skips the snackbar.
                if (!isFinishing()) {
                    snackbar.show();
                }
            }
        }
    }

    /* Life cycles
     ----------------------------------------------------------------------------------------- */
    @Override
    protected void onStart() {
        super.onStart();
        // Set before the count read so its callback is allowed to attach the listener.
        isStarted = true;

        getInitialEventParticipantPointsChildCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        // Detaches on every stop; the next onStart reads a fresh count before attaching again.
        removeEventParticipantPointsListener();
    }

    /* Abstract methods
     ----------------------------------------------------------------------------------------- */
    protected abstract String getEventId();

    // Id of the user whose points are listened to
    protected abstract String getUserId_2();

    // The reference to the parent view where the snackbar will be attached
    protected abstract View getSnackBarParentView();

}
