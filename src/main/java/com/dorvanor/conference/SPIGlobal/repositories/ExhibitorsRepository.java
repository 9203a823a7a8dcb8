/*
 * Builds the alphabetised list of an event's exhibitors or installations and marks those the
 * current user has scanned. getExhibitorsList reads the partners node once, keeps the partners
 * whose type matches the requested kind and sorts them. If any remain, it hands the list and its
 * LiveData to getScannedExhibitorsList, which reads the user's scanned entries and posts the list
 * with scan flags set. The LiveData thus receives one value: null when nothing matches or the
 * partners read fails, otherwise the list, marked or not.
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
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ExhibitorsRepository {
    private static ExhibitorsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference exhibitorsDatabaseReference, eventParticipantExhibitorsDatabaseReference;

    public ExhibitorsRepository() {
    }

    /**
     * Both references are fixed here: the event's partners node, and the node of exhibitors
     * recorded for userUid in that event.
     */
    public ExhibitorsRepository(String currentEventKey, String userUid) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        this.exhibitorsDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
        this.eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseRefernece(firebaseDatabase.getReference(), currentEventKey, userUid);

    }

    /**
     * isExhibitors true selects exhibitor partners and false selects installations. Partners of
     * any other type are dropped in both cases.
     */
    public LiveData<List<EventPartners>> getExhibitorsList(Boolean isExhibitors) {
        final MutableLiveData<List<EventPartners>> data = new MutableLiveData<>();

        exhibitorsDatabaseReference.keepSynced(true);
        exhibitorsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<EventPartners> exhibitorsList = new ArrayList<>();
                    for (DataSnapshot eventSubTracks : dataSnapshot.getChildren()) {
                        EventPartners eventPartners = new EventPartners(eventSubTracks);
                        // exhibitors go to the exhibitors list, installations to the other one
                        if (eventPartners.getType().trim().equalsIgnoreCase("exhibitor") || eventPartners.getType().trim().contains("exhibitor")) {
                            if (isExhibitors) {
                                exhibitorsList.add(new EventPartners(eventSubTracks));
                            }
                        } else if (eventPartners.getType().trim().toLowerCase().contains("installation")) {
                            if (!isExhibitors) {
                                exhibitorsList.add(new EventPartners(eventSubTracks));
                            }
                        }
                    }
                    // Sorting happens before the scan lookup, so the posted order is alphabetical
                    // whether or not any scan data is found.
                    sortAlphabetically(exhibitorsList);
                    if (exhibitorsList.size() > 0) {
                        getScannedExhibitorsList(exhibitorsList, data);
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
     * A partner counts as scanned when its key appears among the child keys of the user's scanned
     * node; the child values are not read. Every outcome, including cancellation, posts the list,
     * so the scan read can only add flags.
     */
    private void getScannedExhibitorsList(final List<EventPartners> exhibitorsList, final MutableLiveData<List<EventPartners>> data) {
        Query getAllScannedBooths = eventParticipantExhibitorsDatabaseReference;
        getAllScannedBooths.keepSynced(true);
        getAllScannedBooths.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    ArrayList<String> dataKeys = new ArrayList<>();
                    for (DataSnapshot eventSubTracks : dataSnapshot.getChildren()) {
                        dataKeys.add(eventSubTracks.getKey());
                    }
                    for (EventPartners eventPartners: exhibitorsList) {
                        if (dataKeys.contains(eventPartners.getKey())) {
                            eventPartners.setScanned(true);
                        }
                    }
                    data.postValue(exhibitorsList);
                } else {
                    // nothing scanned yet: show the list unmarked
                    data.postValue(exhibitorsList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(exhibitorsList);
            }
        });

    }

    private void sortAlphabetically(List<EventPartners> exhibitorsList){
        try {
        Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
            @Override
            public int compare(EventPartners o1, EventPartners o2) {
                // Null partners or null names sort after every named partner; names compare after
                // lower-casing.
                boolean named1 = o1 != null && o1.getName() != null;
                boolean named2 = o2 != null && o2.getName() != null;
                // For example, Beta, a null name and alpha sort to alpha, Beta, null, since alpha
                // precedes beta after lower-casing. Equal names return 0 and keep their order,
                // because Collections.sort is stable.
                return named1 && named2 ? o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()) : (named1 == named2 ? 0 : (named1 ? -1 : 1));
            }
        });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
