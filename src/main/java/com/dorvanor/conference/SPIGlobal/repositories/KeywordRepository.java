/*
 * Loads an event's keyword list from the Realtime Database and marks which of those keywords a
 * given user has chosen. getEventKeywordList reads the keyword node once and turns each child into
 * a Keyword. getUserKeywordList takes that list, reads the user's chosen-keyword node once, and
 * sets the checked flag on each entry whose id matches a chosen key. Both results come back
 * through LiveData posted from the database callback, so the event list has to be loaded before it
 * can be passed into the user lookup.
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
import com.dorvanor.conference.SPIGlobal.models.Keyword;

import java.util.ArrayList;
import java.util.List;

public class KeywordRepository {
    private FirebaseDatabase firebaseDatabase;
    /**
     * This is built on each getUserKeywordList call because it depends on the user, and it stays
     * null until the first such call.
     */
    private DatabaseReference eventUserKeywordDatabaseReference;
    private DatabaseReference eventKeywordDatabaseReference;
    private static KeywordRepository sInstance;

    public KeywordRepository() {
    }

    public KeywordRepository(String eventId) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Only the event keyword reference is built here; the user reference needs a user id and
        // is built on each call.
        eventKeywordDatabaseReference = DatabaseTablesHelper.getEventKeywordsListDatabaseReference(firebaseDatabase.getReference(), eventId);

    }

    public LiveData<List<Keyword>> getEventKeywordList() {
        MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        // keepSynced keeps a local copy of the node current, so the single read can be answered
        // from the cache.
        eventKeywordDatabaseReference.keepSynced(true);
        eventKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        ArrayList<Keyword> keyword = new ArrayList<>();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            // The child key becomes the keyword id and the string value the second
                            // argument: child "k3" with value "AI" gives Keyword("k3", "AI").
                            Keyword keywords = new Keyword(data.getKey(), data.getValue(String.class));
                            keyword.add(keywords);
                        }
                        data.postValue(keyword);
                    } else {
                        // A missing node has no value, so null is posted rather than an empty
                        // list.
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

    public LiveData<List<Keyword>> getUserKeywordList(String eventId, String uId, List<Keyword> eventKeywords) {
        MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        eventUserKeywordDatabaseReference = DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(), eventId, uId);
        eventUserKeywordDatabaseReference.keepSynced(true);
        eventUserKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(eventKeywords!= null) {
                    // The new list holds the same Keyword objects as the caller's list, so
                    // setChecked below also changes the caller's entries.
                    ArrayList<Keyword> userChosenKeywords = new ArrayList<>(eventKeywords);
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        for (DataSnapshot keywordDataSnapshot : dataSnapshot.getChildren()) {
                            if (keywordDataSnapshot != null) {
                                String keywordIdChosen = keywordDataSnapshot.getKey();
                                // Each chosen key costs one pass over the list, and chosen keys
                                // that match no event keyword are ignored.
                                for (Keyword keyword : userChosenKeywords) {
                                    if (keyword.getKeywordId().equals(keywordIdChosen)) {
                                        keyword.setChecked(true);
                                    }
                                }
                            }
                        }
                    }
                    // The list is posted even when the user chose nothing; entries then keep
                    // whatever checked state they already had.
                    data.postValue(userChosenKeywords);
                }else{
                    // With no event list there is nothing to mark, so null is posted.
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
