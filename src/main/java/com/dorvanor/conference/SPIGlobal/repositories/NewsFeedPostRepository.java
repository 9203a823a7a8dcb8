/*
 * Reads an event's news feed posts from the Realtime Database and exposes them as LiveData of
 * single NewsFeedPosts. The constructor points at the event's posts node and keeps it synced. One
 * getter reads a single post once by key. Another attaches a child listener that posts each added,
 * changed or removed post, one at a time, to the same LiveData, and it first replaces any listener
 * it attached before. checkIfUserLikedNewsFeedPost takes a LiveData that already holds a post,
 * reads that post's likes node once, and re-posts the post with its liked flag set when the
 * signed-in user's uid is among the likers.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;

public class NewsFeedPostRepository {

    private DatabaseReference newsFeedPostDatabaseReference;
    private FirebaseDatabase firebaseDatabase;
    /**
     * This holds the one child listener the repository keeps attached, so the next
     * getListOfNewsfeedPosts call can detach it.
     */
    private ChildEventListener newsFeedPostListChildEventListener;
    private static NewsFeedPostRepository sInstance;

    public NewsFeedPostRepository() {
    }

    public NewsFeedPostRepository(String eventId) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        newsFeedPostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(firebaseDatabase.getReference(), eventId);
        newsFeedPostDatabaseReference.keepSynced(true);
    }

    /**
     * get Single News Feed Post without listening to data change
     *
     * @param newsFeedKey get data using newsfeed key
     * @return LiveData of NewsFeedPosts
     */
    public LiveData<NewsFeedPosts> getSingleNewsFeedPostSingleValueListener(String newsFeedKey) {
        MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();

        // The post is built from the whole child snapshot stored under the key.
        newsFeedPostDatabaseReference.child(newsFeedKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing key gives a snapshot with no value, so null is posted.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    data.postValue(newsFeedPosts);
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
     * get News Feed Posts one by one
     * with listening to data change
     */
    public LiveData<NewsFeedPosts> getListOfNewsfeedPosts() {
        MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();
        // Detaching first keeps a single listener per repository; otherwise each earlier listener
        // would stay attached and keep posting to its own LiveData.
        if (newsFeedPostListChildEventListener != null) {
            newsFeedPostDatabaseReference.removeEventListener(newsFeedPostListChildEventListener);
        }
        // Each event overwrites the LiveData value. Because postValue can merge rapid updates,
        // observers may see only the latest post of a burst.
        newsFeedPostListChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    data.postValue(newsFeedPosts);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    data.postValue(newsFeedPosts);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removed child is delivered the same way as an added one, built from its last
                // value.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    data.postValue(newsFeedPosts);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        newsFeedPostDatabaseReference.addChildEventListener(newsFeedPostListChildEventListener);
        return data;
    }

    public LiveData<NewsFeedPosts> checkIfUserLikedNewsFeedPost(MutableLiveData<NewsFeedPosts> data, String eventId) {
        // If the LiveData holds no post yet, nothing is read and it is returned unchanged.
        if (data.getValue() != null) {
            // The likes node is keyed by post key, and its children are keyed by the uid of each
            // user who liked the post.
            Query getUserPostsLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(firebaseDatabase.getReference(), eventId).child((data.getValue()).getNewsFeedKey());
            getUserPostsLiked.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getChildrenCount() > 0) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // With no signed-in user, nothing is compared and the post keeps its
                            // current liked state.
                            if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null)
                                try {
                                    if (snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid()))
                                        data.getValue().setLiked(true);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                        }

                    }
                    // The post is re-posted even when no like matched, so observers are notified
                    // after every completed read.
                    data.postValue(data.getValue());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // This is returned before the read completes, and the updated post arrives later through
        // postValue.
        return data;
    }


}
