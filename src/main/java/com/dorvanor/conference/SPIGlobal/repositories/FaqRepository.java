/*
 * Loads an event's FAQ entries once from the Realtime Database and posts them as a LiveData list.
 * The constructor resolves the FAQ node. getFaqList converts every child into a Faq object with
 * the database's bean mapping, in the order the snapshot iterates them.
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
import com.dorvanor.conference.SPIGlobal.models.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqRepository {
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference faqDatabaseReference;

    /**
     * Leaves faqDatabaseReference null, so getFaqList needs an instance built with an event key.
     */
    public FaqRepository() {
    }

    public FaqRepository(String currentEventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        this.faqDatabaseReference = DatabaseTablesHelper.getEventFaqsDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
    }

    public LiveData<List<Faq>> getFaqList() {
        final MutableLiveData<List<Faq>> data = new MutableLiveData<>();
        faqDatabaseReference.keepSynced(true);
        faqDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A node holding a plain value with no children posts an empty list rather than
                // null. An absent node or a cancelled read posts null.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<Faq> faqList = new ArrayList<>();
                    for (DataSnapshot eventSubTracks : dataSnapshot.getChildren()) {
                        // getValue(Faq.class) maps the child's fields onto a Faq by property name.
                        faqList.add(eventSubTracks.getValue(Faq.class));
                    }
                    data.postValue(faqList);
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
