/*
 * Reads an event's track list once from the Firebase Realtime Database, turns each child into a
 * Track whose id is the child's key, and delivers the list through LiveData. The eventId
 * constructor resolves the location through DatabaseTablesHelper, and getTrackList reads from it.
 * Each call returns a new LiveData that gets the list, or null when the location is empty or the
 * read is cancelled.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.Track;

import java.util.ArrayList;
import java.util.List;

public class TracksRepository {

    /**
     * Overwritten by each eventId construction with the newest instance.
     */
    private static TracksRepository sInstance;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference tracksDatabaseReference;

    public TracksRepository() {
    }

    public TracksRepository(String eventId) {

        sInstance = this;

        firebaseDatabase = FirebaseDatabase.getInstance();
        tracksDatabaseReference = DatabaseTablesHelper.getEventTracksListDatabaseReference(firebaseDatabase.getReference(), eventId);
    }

    /**
     * <p>
     * Method to get tracks list
     *
     * @return the list of tracks
     */
    public LiveData<List<Track>> getTrackList() {

        final MutableLiveData<List<Track>> data = new MutableLiveData<>();

        // Keeping the location synced lets the single read below be answered from a locally
        // mirrored copy; repeating this call on every fetch has no extra effect.
        tracksDatabaseReference.keepSynced(true);
        // The listener fires once and is then removed, so track edits made afterwards are not
        // delivered to this LiveData.
        tracksDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    ArrayList<Track> tracks = new ArrayList<>();
                    for (DataSnapshot trackDataSnapshot : dataSnapshot.getChildren()) {
                        // Firebase maps the child's fields onto Track by property name.
                        Track track = trackDataSnapshot.getValue(Track.class);
                        // The child's key is not part of its value, so it is copied into the track
                        // as its id.
                        track.setTrackId(trackDataSnapshot.getKey());
                        tracks.add(track);
                    }
                    // Tracks are posted in the order the snapshot yields its children.
                    data.postValue(tracks);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation posts null, the same signal as an empty location.
                data.postValue(null);

            }
        });

        return data;
    }
}
