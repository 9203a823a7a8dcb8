/*
 * Reads an event's sessions, a user's attendance and joined sessions, and session keywords from
 * the Realtime Database, returning each result as LiveData filled by a single-value read. The
 * constructor fixes the sessions list reference for the event. Methods that take an event id build
 * their own references per call, and two of them store those references in fields. Every read
 * turns on keepSynced for its node first, so the node stays cached for later reads. Most methods
 * post null when the node is missing or the read is cancelled, so observers must treat null as
 * "nothing found".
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
import com.dorvanor.conference.SPIGlobal.models.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionsRepository {
    private DatabaseReference sessionsDatabaseReference;
    /**
     * This is overwritten on each getJoinedSessionsIds call with the reference for that user and
     * event.
     */
    private DatabaseReference sesssionsJoinedDatabaseReference;
    /**
     * This is overwritten on each getSessionAttendanceDetails call, so only the latest reference
     * is kept.
     */
    private DatabaseReference sessionAttendanceDatabaseReference;
    private static SessionsRepository sInstance;


    private FirebaseDatabase firebaseDatabase;

    public SessionsRepository() {
    }

    public SessionsRepository(String eventId) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        sessionsDatabaseReference = DatabaseTablesHelper.getEventSessionsListDatabaseReference(firebaseDatabase.getReference(), eventId);
    }


    /**
     * @param eventId   current event id
     * @param sessionId session key
     * @param uId       this user
     * @return attendance snapshot of this user for the session, or null if there is none
     */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(String eventId, String sessionId, String uId) {
        MutableLiveData<DataSnapshot> data = new MutableLiveData<>();
        sessionAttendanceDatabaseReference = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(firebaseDatabase.getReference(), eventId, sessionId, uId);
        sessionAttendanceDatabaseReference.keepSynced(true);
        sessionAttendanceDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The raw snapshot is passed on for the caller to read, rather than mapped to a
                // model.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    data.postValue(dataSnapshot);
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


    public LiveData<List<Session>> getEventsSessionList() {
        MutableLiveData<List<Session>> data = new MutableLiveData<>();
        sessionsDatabaseReference.keepSynced(true);
        sessionsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node has no value, so null is posted instead of a list.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<Session> sessionList = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Children that map to null are skipped, so the list can be shorter than
                        // the child count.
                        Session session = snapshot.getValue(Session.class);
                        if (session != null) {
                            // The key is not part of the mapped value, so it is copied in as the
                            // session id: child "s7" gives a Session with id "s7".
                            session.setSessionId(snapshot.getKey());
                            sessionList.add(session);
                        }
                    }
                    data.postValue(sessionList);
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

    public LiveData<Session> getEventSession(String sessionKey) {
        MutableLiveData<Session> data = new MutableLiveData<>();
        // A child of the sessions list is also a Query, so keepSynced and a single read work on it
        // as they do on the list.
        Query sessionListQuery = sessionsDatabaseReference.child(sessionKey);

        sessionListQuery.keepSynced(true);
        sessionListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Session session = dataSnapshot.getValue(Session.class);
                    // As in the list read, the snapshot key becomes the session id.
                    session.setSessionId(dataSnapshot.getKey());
                    data.postValue(session);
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
     *
     * @param uId      firebase Id
     * @param eventId  current event id
     * @return all sessions that the user with this uid has joined, or null if none
     */
    public LiveData<List<String>> getJoinedSessionsIds(String uId, String eventId) {
        MutableLiveData<List<String>> data = new MutableLiveData<>();
        sesssionsJoinedDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(firebaseDatabase.getReference(), eventId, uId);
        sesssionsJoinedDatabaseReference.keepSynced(true);
        sesssionsJoinedDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> mSessionsJoined = new ArrayList<>();
                // Only the keys of the joined-sessions node are used, and their values are
                // ignored.
                for (DataSnapshot s : dataSnapshot.getChildren()) {
                    mSessionsJoined.add(s.getKey());
                }

                // An empty result posts null, so observers never get an empty list from this
                // method.
                if (mSessionsJoined.size() > 0) {
                    data.postValue(mSessionsJoined);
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

    public LiveData<DataSnapshot> getAllSessionKeywords(String eventId) {
        MutableLiveData<DataSnapshot> data = new MutableLiveData<>();

        // Reads the event's session keyword node and posts the raw snapshot. The caller parses it.
        Query eventSessionKeywordsQuery = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(firebaseDatabase.getReference(), eventId);
        eventSessionKeywordsQuery.keepSynced(true);
        eventSessionKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    data.postValue(dataSnapshot);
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

    public LiveData<List<String>> getSessionKeywords(String sessionKey, String eventId) {
        MutableLiveData<List<String>> data = new MutableLiveData<>();

        // Reads the child of the session keyword node named by the session key and returns that
        // child's own keys. If the node is absent, nothing is posted.
        Query eventSessionKeywordsQuery = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(firebaseDatabase.getReference(), eventId).child(sessionKey);
        eventSessionKeywordsQuery.keepSynced(true);
        eventSessionKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<String> sessionKeywords = new ArrayList<>();

                    for (DataSnapshot s : dataSnapshot.getChildren()) {
                        sessionKeywords.add(s.getKey());
                    }

                    // An empty key list posts null, as in getJoinedSessionsIds.
                    if (sessionKeywords.size() > 0) {
                        data.postValue(sessionKeywords);
                    } else {
                        data.postValue(null);
                    }


                }
            }

            // A cancelled read also leaves the LiveData unset, unlike the other reads in this
            // class.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return data;
    }

}
