/*
 * Reads a single event node from the Realtime Database and posts it as an Event through LiveData.
 * Both getters share eventsDatabaseReference. The constructor sets it only for a non-null key,
 * getEventDetail replaces it with the node for the key it is given, and getMainEvent reads
 * whatever it currently points to. Calling getMainEvent therefore requires either a non-null
 * constructor key or an earlier getEventDetail call.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.Event;

public class EventsRepository {
    private static EventsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventsDatabaseReference;

    /**
     * Leaves every field null, including firebaseDatabase, which getEventDetail needs to build its
     * reference.
     */
    public EventsRepository() {
    }

    public EventsRepository(@Nullable String currentEventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        // With a null key the reference stays unset until getEventDetail assigns one.
        if (currentEventKey != null) {
            this.eventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
        }
    }

    public LiveData<Event> getEventDetail(String eventKey) {
        final MutableLiveData<Event> data = new MutableLiveData<>();
        // Because this overwrites the shared field, a later getMainEvent on this instance reads
        // eventKey's node, not the one given to the constructor.
        this.eventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(firebaseDatabase.getReference(), eventKey);
        eventsDatabaseReference.keepSynced(true);
        eventsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null snapshot, an absent node and a cancelled read all post null.
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Event mEvent = new Event(dataSnapshot);
                        data.postValue(mEvent);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(null);
            }
        });

        return data;
    }

    /**
     * Posts the Event at the current reference, or null if the node is absent or the read is
     * cancelled.
     */
    public LiveData<Event> getMainEvent() {
        final MutableLiveData<Event> data = new MutableLiveData<>();

        // Keeps the event node cached locally, so the single read can be served offline.
        eventsDatabaseReference.keepSynced(true);
        eventsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Event mEvent = new Event(dataSnapshot);
                        data.postValue(mEvent);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(null);
            }
        });

        return data;
    }
}
