/*
 * Loads an event's partners once from the Firebase Realtime Database, keeps those whose type names
 * a sponsor, sorts them by category order and hands them out through LiveData. The eventId
 * constructor resolves the partners location with DatabaseTablesHelper and keeps it synced;
 * getSponsorsList reads from that reference, which the no-argument constructor leaves unset. Each
 * call returns a new LiveData that receives one value: the sorted list, or null when the location
 * is empty, nothing matches or the read is cancelled.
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
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SponsorRepository {

    /**
     * Static slot that each eventId construction overwrites with the newest instance.
     */
    private static SponsorRepository sInstance;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference sponsorsDatabaseReference;

    public SponsorRepository() {
    }

    public SponsorRepository(String eventId) {

        sInstance = this;

        firebaseDatabase = FirebaseDatabase.getInstance();
        sponsorsDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), eventId);
        // keepSynced(true) makes the Firebase client keep this location mirrored in its local
        // cache, so later single-value reads see current data even with no listener attached.
        sponsorsDatabaseReference.keepSynced(true);
    }

    /**
     * <p>
     * Method to get sponsors list
     *
     * @return the list of sponsors
     */
    public LiveData<List<EventPartners>> getSponsorsList() {

        // A fresh LiveData per call, so observers of an earlier call never receive this result.
        final MutableLiveData<List<EventPartners>> data = new MutableLiveData<>();

        // A single-value listener fires once with the current data and is then removed, so later
        // edits to the partners do not reach this LiveData.
        sponsorsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the location does not exist or holds nothing.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<EventPartners> sponsorsList = new ArrayList<>();
                    for (DataSnapshot sponsorSingleEvent : dataSnapshot.getChildren()) {
                        // Each child snapshot is turned into one EventPartners from its own
                        // fields.
                        EventPartners eventPartners = new EventPartners(sponsorSingleEvent);
                        // Matches "Sponsor" through the case-insensitive test and "Gold sponsor"
                        // or "Gold Sponsor" through contains on the lower-cased type.
                        if (eventPartners.getType().trim().equalsIgnoreCase("sponsor")
                                || eventPartners.getType().trim().toLowerCase().contains("sponsor")) {
                            sponsorsList.add(eventPartners);
                        }
                    }

                    // Sorting happens before posting, so observers only ever see the ordered list.
                    sortByCategoryOrder(sponsorsList);

                    // An empty result is posted as null, giving observers the same signal as
                    // missing data.
                    if (sponsorsList.size() > 0) {
                        data.postValue(sponsorsList);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read also posts null, so observers cannot tell a failure from an
                // empty result.
                data.postValue(null);
            }
        });

        return data;
    }

    /**
     * Method to sort given Sponsors List by category order
     *
     * @param sponsorsList list of sponsors
     */
    private void sortByCategoryOrder(List<EventPartners> sponsorsList) {

        try {
            // Collections.sort is stable, so partners that compare equal keep the order the
            // database returned; pairs with a null partner or null category order compare as 0 and
            // keep their relative order. For example, orders 3, 1, 2 come out as 1, 2, 3.
            Collections.sort(sponsorsList, new Comparator<EventPartners>() {
                @Override
                public int compare(EventPartners o1, EventPartners o2) {
                    return (o1 == null || o2 == null || o1.getOrderByCategory() == null || o2.getOrderByCategory() == null)
                            ? 0 : o1.getOrderByCategory().compareTo(o2.getOrderByCategory());
                }
            });
        } catch (ConcurrentModificationException e) {
            // If sorting throws here, the trace is printed and the list is posted in whatever
            // order it then holds.
            e.printStackTrace();
        }
    }

}
