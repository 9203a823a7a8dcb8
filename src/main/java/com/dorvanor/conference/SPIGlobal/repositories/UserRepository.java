/*
 * Reads user data from the Firebase Realtime Database: one user's profile, the list of all users
 * and the keys of a user's events, and it adds event networking and chosen keywords to a User
 * already held in a caller's MutableLiveData. The userId constructor resolves the per-user
 * references; getUserDetails and getUserEventsList replace them when given an id, and the new
 * reference stays in place for later calls. checkUserNetworking and getUserKeywords do nothing
 * unless the LiveData already holds a User, so a profile loaded through getUserDetails has to
 * arrive first. They change that User in place and post it again.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;
import java.util.List;

public class UserRepository {

    /**
     * Set by the userId constructor to the newest instance and exposed through getsInstance.
     */
    private static UserRepository sInstance;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference userListDatabaseReference;
    private DatabaseReference userEventsListDatabaseReference;
    private DatabaseReference userDetailsDatabaseReference;
    private String userId;

    /**
     * Method to get user repository instance
     *
     * @return the instance of user repository
     */
    public static UserRepository getsInstance() {
        // Returns null until the userId constructor has run once; the no-argument constructor does
        // not set it.
        return sInstance;
    }

    public UserRepository() {
    }

    /**
     * With a null userId only the all-users reference is set; the details and events references
     * stay unset until an id is passed to their getters.
     */
    public UserRepository(@Nullable String userId) {

        sInstance = this;

        firebaseDatabase = FirebaseDatabase.getInstance();
        userListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(firebaseDatabase.getReference());

        if (userId != null) {
            this.userId = userId;
            userDetailsDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(firebaseDatabase.getReference(), userId);
            userEventsListDatabaseReference = DatabaseTablesHelper.getUserEventsListDatabaseReference(firebaseDatabase.getReference(), userId);
        }
    }

    /**
     * <p>
     * Method to get user details from givenUserId
     *
     * @return the instance of user details
     */
    public LiveData<User> getUserDetails(final MutableLiveData<User> data, @Nullable String userId) {

        // A non-null id replaces the stored reference, so a later call with null reads this same
        // user again.
        if (userId != null)
            userDetailsDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(firebaseDatabase.getReference(), userId);

        userDetailsDatabaseReference.keepSynced(true);
        // The caller's LiveData is filled and also returned, so repeated calls with the same
        // object feed the same observers.
        userDetailsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    User user = dataSnapshot.getValue(User.class);
                    if (user != null) {
                        // The record's key is not in its value, so it is stored on the User for
                        // later lookups such as networking and keywords.
                        user.setUserKey(dataSnapshot.getKey());
                        data.postValue(user);
                    } else {
                        // Posts null when the snapshot cannot be mapped to a User.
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
     * Method to get all the users list
     *
     * @return the all the users list
     */
    public LiveData<List<User>> getListOfUsers() {

        // Each call makes a new LiveData that receives one value.
        final MutableLiveData<List<User>> data = new MutableLiveData<>();

        userListDatabaseReference.keepSynced(true);
        userListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<User> userList = new ArrayList<>();
                    for (DataSnapshot userSingleEvent : dataSnapshot.getChildren()) {
                        User user = userSingleEvent.getValue(User.class);
                        // Each user gets its key copied from its child snapshot.
                        user.setUserKey(userSingleEvent.getKey());
                        userList.add(user);
                    }

                    // An empty list is posted as null, matching the missing-data case.
                    if (userList.size() > 0) {
                        data.postValue(userList);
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
     * Method to check user networking details for any user
     */
    public void checkUserNetworking(final MutableLiveData<User> data, String userKey,
                                    String eventId) {

        // With no User loaded yet the method returns without reading or posting anything.
        if (data.getValue() != null) {

            // Reads the participant record stored under this event for this user key.
            Query getUserNetworking = DatabaseTablesHelper.getEventParticipantsDatabaseReference(firebaseDatabase.getReference(),
                    eventId).child(userKey);
            getUserNetworking.keepSynced(true);
            getUserNetworking.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        if (dataSnapshot.hasChild("networking")) {
                            // Builds EventNetworking from the "networking" child and attaches it
                            // to the User already held in the LiveData.
                            data.getValue().setEventNetworking(new EventNetworking(dataSnapshot.child("networking")));
                            // The same object is posted again so observers are told about the
                            // change made in place.
                            data.postValue(data.getValue());
                        } else {
                            // Networking is cleared here so the User does not keep a value set for
                            // an earlier event or read.
                            data.getValue().setEventNetworking(null);
                            data.postValue(data.getValue());
                        }
                    } else {
                        data.getValue().setEventNetworking(null);
                        data.postValue(data.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation only logs; nothing is posted, and the User keeps whatever
                    // networking it had.
                    Log.e("Networking", databaseError.getMessage());
                    Log.e("Networking", databaseError.getDetails());
                }
            });
        }
    }

    /**
     * <p>
     * Method to get user events list
     *
     * @return the instance of user events list
     */
    public LiveData<List<String>> getUserEventsList(@Nullable String uid) {

        // A non-null uid replaces the stored events reference for this and later calls.
        if (uid != null) {
            userEventsListDatabaseReference = DatabaseTablesHelper.getUserEventsListDatabaseReference(firebaseDatabase.getReference(), uid);
        }

        final MutableLiveData<List<String>> data = new MutableLiveData<>();

        userEventsListDatabaseReference.keepSynced(true);
        userEventsListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<String> eventlist = new ArrayList<>();
                    for (DataSnapshot singleEvent : dataSnapshot.getChildren()) {
                        // Only the child keys are collected as event ids; the child values are
                        // never read.
                        eventlist.add(singleEvent.getKey());
                    }
                    data.postValue(eventlist);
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
     * Method to get user keywords for any user
     */
    public void getUserKeywords(final MutableLiveData<User> data, String userKey,
                                String eventId) {

        // With no User loaded yet nothing is read or posted.
        if (data.getValue() != null) {

            Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(),
                    eventId, userKey);
            getUserKeywords.keepSynced(true);
            getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        ArrayList<Keyword> userChosenKeywords = new ArrayList<>();

                        // Each child key of the result is the id of a keyword the user picked.
                        for (DataSnapshot keywordDataSnapshot: dataSnapshot.getChildren()) {
                            String keywordIdChosen = keywordDataSnapshot.getKey();
                            // Chosen ids are matched against the keyword list of the application's
                            // current event; ids without a match there are dropped.
                            if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null &&
                                    ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {

                                for (Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                    if (keyword.getKeywordId().equals(keywordIdChosen)) {
                                        // The flag is set on the shared Keyword object from that
                                        // event list, so every holder of the list sees it as
                                        // checked; the loop stops at the first id that matches.
                                        keyword.setChecked(true);
                                        userChosenKeywords.add(keyword);
                                        break;
                                    }
                                }
                            }
                        }

                        // The User's chosen keywords are replaced by the matched list, which may
                        // be empty, and the same User is posted again.
                        data.getValue().setChosenKeywords(userChosenKeywords);
                        data.postValue(data.getValue());
                    } else {
                        // When the user has no keyword record, the chosen keywords are set to
                        // null.
                        data.getValue().setChosenKeywords(null);
                        data.postValue(data.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
