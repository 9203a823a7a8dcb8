/*
 * Loads an event's speaker list from the Realtime Database once, in key order, and hands it back
 * as LiveData. The event constructor points at the speakers node, keeps it synced and records
 * itself in a static field that getsInstance reads. The no-argument constructor also records
 * itself but opens no reference, so only instances built with an event id can load speakers.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.Speaker;

import java.util.ArrayList;
import java.util.List;

public class SpeakerRepository {
    private DatabaseReference speakersDatabaseReference;

    private FirebaseDatabase firebaseDatabase;

    /**
     * Both constructors set this, so getsInstance returns the repository built most recently.
     */
    private static SpeakerRepository sInstance;


    public SpeakerRepository() {
        sInstance = this;
    }

    public SpeakerRepository(String eventId) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        speakersDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(firebaseDatabase.getReference(), eventId);
        speakersDatabaseReference.keepSynced(true);
    }



    public LiveData<List<Speaker>> getListOfSpeakers() {
        MutableLiveData<List<Speaker>> data = new MutableLiveData<>();
        // orderByKey makes getChildren return speakers sorted by key, so "a1" comes before "b2".
        Query speakerDataQuery = speakersDatabaseReference.orderByKey();
        speakerDataQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<Speaker> speakerList = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Each child snapshot is handed whole to the Speaker constructor.
                        speakerList.add(new Speaker(snapshot));
                    }
                    // An empty list posts null, so null stands for "no speakers" as well as for a
                    // missing node or a cancelled read.
                    if (speakerList.size() > 0) {
                        data.postValue(speakerList);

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

    public static SpeakerRepository getsInstance() {
        return sInstance;
    }

}
