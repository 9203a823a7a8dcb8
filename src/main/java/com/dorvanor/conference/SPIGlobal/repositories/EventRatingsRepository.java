/*
 * Fetches a single user's rating of an exhibitor, session or speaker from the Realtime Database.
 * The constructor resolves three rating nodes for the event, each laid out as rated item key, then
 * user UID, then the rating data. Each getter reads that one leaf with a single-value listener and
 * wraps it in EventRatings together with the rated key. The exhibitor and session reads create
 * their own LiveData, while the speaker read posts into a LiveData supplied by the caller.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;

public class EventRatingsRepository {
    private static EventRatingsRepository sInstance;
    private static final String TAG = EventRatingsRepository.class.getSimpleName();

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference exhibitorsRatingsDatabseReference, sessionsRatingsDatabaseReference, speakerRatingsDatabaseReference;

    /**
     * Leaves all three references null, so every getter needs an instance built with an event key.
     */
    public EventRatingsRepository() {
    }

    public EventRatingsRepository(String currentEventKey) {
        // The static field ends up referring to the most recently constructed repository.
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        this.exhibitorsRatingsDatabseReference = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
        this.sessionsRatingsDatabaseReference = DatabaseTablesHelper.getEventSessionRatingsListDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
        this.speakerRatingsDatabaseReference = DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
    }

    /**
     * Posts the user's rating for ratingsforKey, or null when the user has not rated it or the
     * read is cancelled. A cancellation is also logged at debug level.
     */
    public LiveData<EventRatings> getExhibitorRating(String ratingsforKey, String userUID) {
        final MutableLiveData<EventRatings> data = new MutableLiveData<>();

        // keepSynced(true) applies to the whole exhibitor ratings node, not only this user's
        // entry, so all of it stays cached locally.
        exhibitorsRatingsDatabseReference.keepSynced(true);
        exhibitorsRatingsDatabseReference
                .child(ratingsforKey)
                .child(userUID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            // The rated key is passed along because this snapshot sits at the user
                            // UID, so its own key identifies the user, not the exhibitor.
                            EventRatings eventRatings = new EventRatings(dataSnapshot, ratingsforKey);
                            data.postValue(eventRatings);
                        } else {
                            data.postValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "Error getting exhibitor ratings database", databaseError.toException());
                        data.postValue(null);
                    }
                });

        return data;
    }

    /**
     * Writes into the caller's LiveData and returns that same object, so one observer can follow
     * successive speaker lookups. A missing rating posts null, but a cancelled read only logs and
     * leaves the previous value in place.
     */
    public LiveData<EventRatings> getSpeakerRating(String ratingsforKey, String userUID, MutableLiveData<EventRatings> data) {
        speakerRatingsDatabaseReference.keepSynced(true);
        speakerRatingsDatabaseReference
                .child(ratingsforKey)
                .child(userUID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            EventRatings eventRatings = new EventRatings(dataSnapshot, ratingsforKey);
                            data.postValue(eventRatings);

                        } else {
                            Log.d(TAG, "No speaker ratings founds");
                            data.postValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "Error getting speaker ratings database", databaseError.toException());
                    }
                });

        return data;
    }

    /**
     * Follows the same flow as the exhibitor lookup, against the session ratings node: it posts
     * the rating or null, and logs cancellations.
     */
    public LiveData<EventRatings> getSessionRating(String ratingForKey, String userUID) {
        final MutableLiveData<EventRatings> data = new MutableLiveData<>();

        sessionsRatingsDatabaseReference.keepSynced(true);
        sessionsRatingsDatabaseReference
                .child(ratingForKey)
                .child(userUID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            EventRatings eventRatings = new EventRatings(dataSnapshot, ratingForKey);
                            data.postValue(eventRatings);
                        } else {
                            data.postValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "Error getting session ratings database", databaseError.toException());
                        data.postValue(null);
                    }
                });

        return data;
    }
}
