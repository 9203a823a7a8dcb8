/*
 * Reads one event's documents from the Firebase Realtime Database and hands them to callers as
 * LiveData. The constructor resolves the event's documents node once. Each getter attaches a
 * one-shot listener to that node, or to one child of it, converts the snapshot into EventDocuments
 * and posts the result. Every outcome posts exactly one value: the converted data, or null when
 * the node is absent or empty or the read is cancelled. Callers therefore cannot tell a missing
 * document from a failed read.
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
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;

public class EventDocumentsRepository {
    private static EventDocumentsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference documentsDatabaseReference;

    /**
     * Leaves documentsDatabaseReference null, so the getters work only on instances built with an
     * event key.
     */
    public EventDocumentsRepository() {
    }

    public EventDocumentsRepository(String currentEventKey) {
        // The static field ends up pointing at whichever instance was constructed last.
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        this.documentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
    }

    public LiveData<EventDocuments> getEventDocument(String eventDocumentKey) {
        final MutableLiveData<EventDocuments> data = new MutableLiveData<>();
        // keepSynced(true) keeps the whole documents node mirrored in the local cache, so this
        // read and later single reads can be answered while offline.
        documentsDatabaseReference.keepSynced(true);
        documentsDatabaseReference.child(eventDocumentKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            EventDocuments eventDocuments = new EventDocuments(dataSnapshot);
                            data.postValue(eventDocuments);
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
     * Children are converted in the order the snapshot iterates them. A node holding a plain value
     * rather than children yields an empty list, which is posted as null, the same as a missing
     * node.
     */
    public LiveData<List<EventDocuments>> getEventDocumentsList() {
        final MutableLiveData<List<EventDocuments>> data = new MutableLiveData<>();
        documentsDatabaseReference.keepSynced(true);
        documentsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            List<EventDocuments> eventDocumentsList = new ArrayList<>();
                            for (DataSnapshot eventDocumentDataSnapshot : dataSnapshot.getChildren()) {
                                EventDocuments eventDocuments = new EventDocuments(eventDocumentDataSnapshot);
                                eventDocumentsList.add(eventDocuments);
                            }
                            if (eventDocumentsList.size() > 0) {
                                data.postValue(eventDocumentsList);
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
