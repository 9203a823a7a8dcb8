/*
 * Loads a conference event's networking participants from Firebase Realtime Database and shows
 * them as an alphabetically indexed list, either every participant or only the signed-in user's
 * favorites. On each start, when the favorites reference was built, the fragment runs one chain of
 * single-value reads: favorites with their notes, then participants that have networking data,
 * then user records paged by key, then keyword entries paged by key, and last each user's profile
 * picture download URL from Firebase Storage. The lists and note map held in fields are shared by
 * every step, and each step reads what earlier steps stored. The list is sorted and its adapter
 * rebuilt once keywords are in and again after the last picture. A failed favorites or
 * participants read, or no matching participant, shows the empty state instead.
 */
package com.dorvanor.conference.SPIGlobal.fragments.networking;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.NetworkingUsersAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class NetworkingUserListFragment extends ThemedFragment {
    /**
     * Built in onCreateView from the event id and, for favorites, the signed-in user's uid; both
     * stay null if building them throws.
     */
    private DatabaseReference eventParticipantsDatabaseReference, eventParticipantFavoritesDatabaseReference;
    /**
     * Kept so asynchronous callbacks can post view updates with runOnUiThread and onStop can reach
     * the cache directory.
     */
    private Activity mActivity;
    private TextView emptyStateText;
    private ProgressBar progressBar;
    private NetworkingUsersAdapter networkingUserAdapter;
    private IndexFastScrollRecyclerView recyclerViewUserList;
    /**
     * Keys of the keyword entries read so far; its last element is the start key of the next
     * keyword page, and an entry read twice at a page edge appears twice.
     */
    private ArrayList<String> userKeyList;
    /**
     * Users that matched a participant, in user-key order until sortAlphabetically reorders them;
     * the adapter is built over this list, and the keyword and picture steps address users by
     * their index in it.
     */
    private ArrayList<User> userList;
    /**
     * Participants with a networking child, other than the signed-in user, in the key order the
     * participants query returns; in favorites mode only favorites are kept.
     */
    private ArrayList<EventNetworking> eventNetworkingArrayList;

    public static final String TAG = NetworkingUserListFragment.class.getSimpleName();
    private ArrayList<String> favoriteKeysList;
    private static final String IS_FAVORITE = "is_favorite_indicator";
    /**
     * Chooses favorites mode; set from the fragment arguments in onCreate and read by the
     * empty-state text and the participant filter.
     */
    private Boolean isFavoriteUsers = false;
    /**
     * Maps each favorite participant key to its note, or to an empty string when the favorite has
     * no note; the presence of a key is what marks a participant as favorite.
     */
    private HashMap<String, String> userNotesHashMap = null;
    /**
     * getEventParticipants orders the participants by key and is null when its reference is null;
     * getEventParticipantFavorites is the favorites reference unchanged.
     */
    private Query getEventParticipants, getEventParticipantFavorites;
    /**
     * Built once in onCreateView and attached as single-value listeners, so each attach delivers
     * one snapshot.
     */
    private ValueEventListener eventParticipantsValueListener, eventParticipantFavoritesValueListener;

    public NetworkingUserListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NetworkingUserListFragment.
     */
    public static NetworkingUserListFragment newInstance(Boolean isFavorite) {
        // The flag travels in the arguments bundle, which Android restores when it recreates the
        // fragment, so the mode survives that recreation.
        NetworkingUserListFragment fragment = new NetworkingUserListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAVORITE, isFavorite);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the mode stays false and the fragment lists all participants.
        if (getArguments() != null) {
            isFavoriteUsers = getArguments().getBoolean(IS_FAVORITE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored here and used later from database callbacks, which run after this method has
        // returned.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_networking_users, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);

        // A failure here is only printed; with a null favorites reference onStart attaches nothing
        // and the progress bar stays shown.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        userKeyList = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        recyclerViewUserList = (IndexFastScrollRecyclerView) view.findViewById(R.id.recycler_user_list);
        // The empty-state text is chosen now by mode, although it stays hidden until
        // showEmptyState runs.
        if(isFavoriteUsers)
            emptyStateText.setText("No Favorite Users");
        else
            emptyStateText.setText("No Users Available");
        // The collections are created anew with each view; onStart clears them again before every
        // load.
        userNotesHashMap = new HashMap<>();
        userList = new ArrayList<>();
        eventNetworkingArrayList = new ArrayList<>();
        favoriteKeysList = new ArrayList<>();
        // Both listeners and their queries must exist before any read starts, because the
        // favorites callback goes on to attach the participants listener; nothing is attached
        // until onStart.
        setEventParticipantListener();
        setParticipantFavoritesListener();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "On Start Is Called");
        // Only the favorites read is started here; the participants read and every later step
        // follow from its callback, so one start drives the whole load.
        if(getEventParticipantFavorites != null && eventParticipantFavoritesValueListener != null) {
            Log.e(TAG, "Set Event Participant Favorite Listener");
            // Removing the listener first keeps a read still pending from an earlier start from
            // running the chain a second time over the cleared lists.
            getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
            // Lists filled by an earlier run are emptied so that the rerun does not append to them.
            userNotesHashMap.clear();
            eventNetworkingArrayList.clear();
            userList.clear();
            userKeyList.clear();
            if(networkingUserAdapter != null)
                networkingUserAdapter.notifyDataSetChanged();
            // keepSynced keeps this location's data cached and synced on the device, so the
            // single-value read that follows sees current data.
            getEventParticipantFavorites.keepSynced(true);
            getEventParticipantFavorites.addListenerForSingleValueEvent(eventParticipantFavoritesValueListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here stops a favorites or participants read that is still pending from calling
        // back after destruction.
        if(getEventParticipants != null && eventParticipantsValueListener != null)
            getEventParticipants.removeEventListener(eventParticipantsValueListener);
        if(getEventParticipantFavorites != null && eventParticipantFavoritesValueListener != null)
            getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
    }

    /**
     * Builds the favorites listener, whose callback fills userNotesHashMap and then decides
     * whether the participants read is needed.
     */
    private void setParticipantFavoritesListener() {
        getEventParticipantFavorites = eventParticipantFavoritesDatabaseReference;
        eventParticipantFavoritesValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue is null when the favorites node does not exist, which is handled like
                // an empty node below.
                if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.e(TAG, "Getting Event Participant Favorites");
                    for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        // Each favorite child's key is a participant key; its optional note child
                        // becomes the map value.
                        if(snapshot.hasChild("note"))
                            userNotesHashMap.put(snapshot.getKey(), (String)snapshot.child("note").getValue());
                        else
                            userNotesHashMap.put(snapshot.getKey(), "");
                    }
                    // With favorites present, the participants are read in either mode, since
                    // all-users mode also flags favorites.
                    if(userNotesHashMap.size() > 0) {
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    }
                    else {
                        // With no favorites, favorites mode has nothing to show, while all-users
                        // mode still reads every participant.
                        if(isFavoriteUsers) {
                            showEmptyState();

                        } else {
                            getEventParticipants.removeEventListener(eventParticipantsValueListener);
                            getEventParticipants.keepSynced(true);
                            getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                        }
                    }
                } else {
                    if(isFavoriteUsers) {
                        showEmptyState();

                    } else {
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    }
                }
            }

            // A failed favorites read shows the empty state in both modes, so all-users mode does
            // not go on to read participants.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("EFavorites", databaseError.getDetails());
                Log.e("EFavorites", databaseError.getMessage());
                showEmptyState();
            }
        };
    }

    /**
     * Builds the participants query and listener; the callback builds eventNetworkingArrayList and
     * starts the user paging at its first key.
     */
    private void setEventParticipantListener() {
        // Ordering by key gives eventNetworkingArrayList the same key order as the user records
        // read later, which the start key chosen below relies on.
        getEventParticipants = eventParticipantsDatabaseReference != null ? eventParticipantsDatabaseReference.orderByKey() : null;
        eventParticipantsValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.e(TAG, "Getting Event Participants");
                    for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        // Entries with no networking child and the signed-in user's own entry are
                        // skipped. For children A with networking, B without it and the signed-in
                        // user with it, only A is kept.
                        if(snapshot.hasChild("networking") && !snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                            EventNetworking eventNetworking = new EventNetworking(snapshot.child("networking"));
                            eventNetworking.setParticipantKey(snapshot.getKey());
                            // In favorites mode a participant is kept only if its key is in the
                            // notes map; in the other mode every participant is kept and favorites
                            // are flagged with their notes.
                            if(isFavoriteUsers) {
                                if(userNotesHashMap.containsKey(snapshot.getKey())) {
                                    eventNetworking.setUserIsFavorite(true);
                                    eventNetworking.setUserNetworkingNotes(userNotesHashMap.get(snapshot.getKey()));
                                    eventNetworkingArrayList.add(eventNetworking);
                                }
                            } else {
                                if(userNotesHashMap.containsKey(snapshot.getKey())) {
                                    eventNetworking.setUserIsFavorite(true);
                                    eventNetworking.setUserNetworkingNotes(userNotesHashMap.get(snapshot.getKey()));
                                }
                                eventNetworkingArrayList.add(eventNetworking);
                            }
                        }
                    }
                    // User paging begins only when at least one participant survived the filtering
                    // above.
                    if(eventNetworkingArrayList.size() > 0) {
                        Log.e(TAG, "Call User Details");
                        Log.e(TAG, "Networking List Is: " + eventNetworkingArrayList.size());
                        // Both modes start the user paging at the first participant key with pages
                        // of 100; user records with smaller keys cannot match any participant, so
                        // they are never read.
                        if(isFavoriteUsers)
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                        else
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                    }
                    else
                        showEmptyState();
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("EParticipants", databaseError.getDetails());
                Log.e("EParticipants", databaseError.getMessage());
                showEmptyState();
            }
        };
    }

    /**
     * Reads the event's user keyword entries in key-ordered pages, attaches each entry's keywords
     * to the user with the same key, then shows the list and starts the picture chain; count is
     * read only by the log in the keyless branch.
     */
    private void getUserKeywordsList(final int count, final int maxCount, @Nullable String dataKey) {
        if(dataKey != null) {
            if(!isFavoriteUsers)
                Log.e(TAG, "Received user keywords #: " + userList.size());
            // Paging begins at the key of userList's first user, which is the smallest user key
            // because userList is still in key order at this point.
            Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId())
                    .orderByKey().startAt(dataKey).limitToFirst(maxCount);
            getUserKeywords.keepSynced(true);
            getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot mainSnapshot) {
                    if(mainSnapshot != null && mainSnapshot.getValue() != null) {
                        for(DataSnapshot dataSnapshot : mainSnapshot.getChildren()) {
                            if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                                // Every entry read is recorded, even one whose key matches no
                                // user, because the list's size and last element drive the paging
                                // below.
                                userKeyList.add(dataSnapshot.getKey());
                                // The chosen keyword ids are the child keys; each is looked up in
                                // the event's keyword list, so ids with no matching event keyword
                                // are dropped and the result follows the order of the entry's
                                // children.
                                ArrayList<Keyword> userChosenKeywords = new ArrayList<>();
                                for(DataSnapshot keywordDataSnapshot: dataSnapshot.getChildren()) {
                                    String keywordIdChosen = keywordDataSnapshot.getKey();
                                    if(ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                        for(Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                            if(keyword.getKeywordId().equals(keywordIdChosen)) {
                                                userChosenKeywords.add(keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    // A linear search finds the user whose key equals the entry
                                    // key; an entry with no matching user changes nothing.
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i < userList.size()) {
                                            if (userList.get(i) != null && dataSnapshot.getKey().equals(userList.get(i).getUserKey())) {
                                                userList.get(i).setChosenKeywords(userChosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The size is passed on as the next count, though the keyed branch does
                        // not read it.
                        int nextCount = userKeyList.size();
                        // Another page is read only while a page returns at least maxCount
                        // entries, and callers pass 50. A page below 50 entries has reached the
                        // end of the keyword list, so it ends the loop.
                        if(mainSnapshot.getChildrenCount() >= maxCount) {
                            // The next page starts at the last keyword key read. startAt includes
                            // that key, so its entry is read again.
                            getUserKeywordsList(nextCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            // The list is shown before any picture arrives. Firebase calls back on
                            // the main thread, so runOnUiThread runs this block at once and the
                            // sort is finished before getUserProfilePicture starts indexing into
                            // userList.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    } else {
                        // An empty page, or a cancelled read routed here, ends the paging and
                        // shows what has been gathered.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled keyword read shows the users loaded so far, as an empty page does.
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.getDetails());
                    onDataChange(null);
                }
            });
        } else {
            // This branch reads the first page of the keyword list from its very beginning.
            if(!isFavoriteUsers)
                Log.e(TAG, "Received user keywords #: " + (count + maxCount));
            Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId())
                    .orderByKey().limitToFirst(maxCount);
            getUserKeywords.keepSynced(true);
            getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot mainSnapshot) {
                    Log.e(TAG, "Received On Data Changed");
                    if(mainSnapshot != null && mainSnapshot.getValue() != null) {
                        Log.e(TAG, "Main SnapShot Received: " + mainSnapshot.toString());
                        for(DataSnapshot dataSnapshot : mainSnapshot.getChildren()) {
                            if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                                userKeyList.add(dataSnapshot.getKey());
                                ArrayList<Keyword> userChosenKeywords = new ArrayList<>();
                                for(DataSnapshot keywordDataSnapshot: dataSnapshot.getChildren()) {
                                    String keywordIdChosen = keywordDataSnapshot.getKey();
                                    if(ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                        for(Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                            if(keyword.getKeywordId().equals(keywordIdChosen)) {
                                                userChosenKeywords.add(keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i < userList.size()) {
                                            if (userList.get(i) != null && dataSnapshot.getKey().equals(userList.get(i).getUserKey())) {
                                                userList.get(i).setChosenKeywords(userChosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.e(TAG, "Go to Next");
                        int nextCount = userKeyList.size();
                        // Paging goes on while fewer keyword entries than users have been read,
                        // and then continues through the keyed branch from the last key read.
                        if(nextCount < userList.size()) {
                            getUserKeywordsList(nextCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    }
                }

                // A cancelled read in this branch only logs; the views are left as they are.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.toException().getMessage());
                }
            });
        }
    }

    /**
     * Pages through user records in key order, keeping those whose key matches a participant and
     * attaching that participant's networking data; once paging stops it hands off to
     * getUserKeywordsList, or shows the empty state if no user matched.
     */
    private void callUsersList(final int count, final int maxCount, @Nullable String dataKey) {
        if(dataKey != null) {
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey().startAt(dataKey).limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A page with no value ends the chain at this point and leaves the views
                    // unchanged.
                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if(!isFavoriteUsers)
                            Log.e(TAG, "Received user information #: " + (count + maxCount));
                        // After the loop lastKey holds the key of the page's last record, whether
                        // or not that record matched, and it becomes the next page's start.
                        String lastKey = dataKey;
                        for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            User user = snapshot.getValue(User.class);
                            if(user != null) {
                                user.setUserKey(snapshot.getKey());
                                // Each user is checked against every participant, so a page costs
                                // its size times the number of participants in comparisons.
                                for (int i = 0; i < eventNetworkingArrayList.size(); i++) {
                                    if(eventNetworkingArrayList.get(i) != null && eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())) {
                                        // startAt includes its key, so a later page begins with the
                                        // last record of the page before.
                                        if(userList.isEmpty() || !userList.get(userList.size() - 1).getUserKey().equals(user.getUserKey())) {
                                            // For example, if page one ends with user k7, which
                                            // matched, page two starts at k7; k7 equals the last
                                            // user in userList and is not added again.
                                            user.setEventNetworking(eventNetworkingArrayList.get(i));
                                            userList.add(user);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Worked example: with 250 participants, a first page of 100 user records
                        // might match 60 of them. Since 60 < 250, the next page starts at the
                        // last user record read. Paging stops once userList holds at least as many
                        // users as there are participants, or a page comes back short.
                        int nextCount = userList.size();
                        // Paging stops when userList holds at least as many users as there are
                        // participants, or when a page returns fewer than maxCount records, which
                        // means the user list has ended.
                        if(nextCount < eventNetworkingArrayList.size() && dataSnapshot.getChildrenCount() >= maxCount)
                            callUsersList(nextCount, 100, lastKey);
                        else if(nextCount > 0)
                            getUserKeywordsList(0, 50, userList.get(0).getUserKey());
                        else
                            showEmptyState();
                    }
                }

                // A cancelled page shows the users loaded so far, or the empty state.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(userList.size() > 0)
                        getUserKeywordsList(0, 50, userList.get(0).getUserKey());
                    else
                        showEmptyState();
                }
            });
        } else {
            // Without a start key the read begins at the first user record; later pages go through
            // the keyed branch, starting at the key of the participant at index nextCount - 1.
            Log.e(TAG, "Networking List Here");
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey().limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if(!isFavoriteUsers)
                            Log.e(TAG, "Received user information #: " + (count + maxCount));
                        for(DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            User user = snapshot.getValue(User.class);
                            if(user != null) {
                                user.setUserKey(snapshot.getKey());
                                for (int i = 0; i < eventNetworkingArrayList.size(); i++) {
                                    if(eventNetworkingArrayList.get(i) != null && eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())) {
                                        user.setEventNetworking(eventNetworkingArrayList.get(i));
                                        userList.add(user);
                                        break;
                                    }
                                }
                            }
                        }
                        int nextCount = userList.size();
                        if(nextCount < eventNetworkingArrayList.size())
                            callUsersList(nextCount, 100, eventNetworkingArrayList.get(nextCount - 1).getParticipantKey());
                        else {
                            Log.e(TAG, "Getting User Keywords");
                            getUserKeywordsList(0, 50, userList.get(0).getUserKey());
                        }
                    }
                }

                // A cancelled read in this branch does nothing, leaving the views as they are.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Reads one participant's user record by its index in eventNetworkingArrayList, appends it to
     * userList with that participant's networking data, and recurses to the next index; after the
     * last it starts getUserKeywords at index 0.
     */
    private void callUserDetailsListener(final int count) {
        try {
            if (count < eventNetworkingArrayList.size()) {
                Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventNetworkingArrayList.get(count).getParticipantKey());
                getUserDetailsQuery.keepSynced(true);
                getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            User user = dataSnapshot.getValue(User.class);
                            if (user != null) {
                                user.setUserKey(dataSnapshot.getKey());
                                if (count < eventNetworkingArrayList.size() && eventNetworkingArrayList.get(count) != null)
                                    user.setEventNetworking(eventNetworkingArrayList.get(count));
                                userList.add(user);
                                int nextCount = count + 1;
                                if (nextCount < eventNetworkingArrayList.size())
                                    callUserDetailsListener(nextCount);
                                else
                                    getUserKeywords(0);
                            }
                        } else {
                            // A missing record is skipped and the chain moves on to the next
                            // participant.
                            int nextCount = count + 1;
                            if (nextCount < eventNetworkingArrayList.size())
                                callUserDetailsListener(nextCount);
                            else
                                getUserKeywords(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
                        // A failed read is also skipped; after the last participant the keyword
                        // step runs only if some user was gathered, otherwise the empty state
                        // shows.
                        int nextCount = count + 1;
                        if (nextCount < eventNetworkingArrayList.size())
                            callUserDetailsListener(nextCount);
                        else {
                            if (userList.size() > 0)
                                getUserKeywords(0);
                            else
                                showEmptyState();
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the keywords of the user at index count in userList, one user per read, then recurses
     * to the next index; after the last user it shows the list and starts the picture chain.
     */
    private void getUserKeywords(final int count) {
        try {
            // userList.get throws when count is out of range, as on an empty list; the catch below
            // then prints it and no further step runs.
            Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), userList.get(count).getUserKey());
            getUserKeywords.keepSynced(true);
            getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        ArrayList<Keyword> userChosenKeywords = new ArrayList<>();
                        for(DataSnapshot keywordDataSnapshot: dataSnapshot.getChildren()) {
                            String keywordIdChosen = keywordDataSnapshot.getKey();
                            if(ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                for(Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                    if(keyword.getKeywordId().equals(keywordIdChosen)) {
                                        userChosenKeywords.add(keyword);
                                        break;
                                    }
                                }
                            }
                        }
                        try {
                            if (count < userList.size() && userList.get(count) != null)
                                userList.get(count).setChosenKeywords(userChosenKeywords);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int nextCount = count + 1;
                        if (nextCount < userList.size())
                            getUserKeywords(nextCount);
                        else {
                            Log.e(TAG, "Setup Recycler");
                            // The same display step as in getUserKeywordsList: the list is shown
                            // first, then the picture chain begins at index 0.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    } else {
                        // A user with no keyword data keeps the keywords it already had, and the
                        // chain moves on.
                        Log.e(TAG, "Setup Recycler");
                        int nextCount = count + 1;
                        if (nextCount < userList.size())
                            getUserKeywords(nextCount);
                        else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                            getUserProfilePicture(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Keywords", databaseError.getMessage());
                    Log.e("Keywords", databaseError.getDetails());
                    // A failed read is skipped like an empty one, so one failing user does not
                    // stop the others.
                    int nextCount = count + 1;
                    if (nextCount < userList.size())
                        getUserKeywords(nextCount);
                    else {
                        Log.e(TAG, "Setup Recycler");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortAlphabetically();
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.GONE);
                                recyclerViewUserList.setVisibility(View.VISIBLE);
                                recyclerSetUp();
                            }
                        });
                        getUserProfilePicture(0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the download URL of each user's picture from Firebase Storage one at a time, by
     * index in userList, and stores it on the user; after the last index, on success or failure,
     * the list is sorted and the adapter rebuilt so the pictures show.
     */
    private void getUserProfilePicture(final int count) {
        // An index past the end does nothing, so an empty userList ends the chain here.
        if(count < userList.size()) {
            try {
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), userList.get(count).getUserKey()).getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                if (downloadUrl != null) {
                                    if (count < userList.size() && userList.get(count) != null)
                                        userList.get(count).setImageUrl(downloadUrl);
                                }
                                int nextCount = count + 1;
                                if (nextCount < userList.size()) {
                                    getUserProfilePicture(nextCount);
                                } else {
                                    // The list is rebuilt here so the image URLs set above appear;
                                    // the sort keeps the order of the earlier display.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sortAlphabetically();
                                            progressBar.setVisibility(View.GONE);
                                            emptyStateText.setVisibility(View.GONE);
                                            recyclerViewUserList.setVisibility(View.VISIBLE);
                                            recyclerSetUp();
                                        }
                                    });
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed lookup, such as for a user with no stored picture, leaves that
                        // user's image unset and moves on.
                        int nextCount = count + 1;
                        if (nextCount < userList.size()) {
                            getUserProfilePicture(nextCount);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortAlphabetically();
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    recyclerViewUserList.setVisibility(View.VISIBLE);
                                    recyclerSetUp();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting a request is printed and ends the chain for
                // the remaining users.
                e.printStackTrace();
            }
        }
    }

    // Hides the list and the progress bar and shows the empty state, from any thread.
    private void showEmptyState() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyStateText.setVisibility(View.VISIBLE);
                recyclerViewUserList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a new adapter over userList on each call, so calling it again after sorting or after
     * pictures arrive redraws the whole list.
     */
    private void recyclerSetUp() {
        // Callbacks can arrive after the fragment has left its activity; getContext and
        // getResources need it attached, so the whole setup is skipped then.
        if(isAdded() && !isDetached()) {
            networkingUserAdapter = new NetworkingUsersAdapter(getContext(), userList);
            recyclerViewUserList.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewUserList.setAdapter(networkingUserAdapter);
            recyclerViewUserList.setIndexTextSize(10);
            // getColor with a theme argument exists from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(isAdded() && !isDetached()) {
                    // Integer.toHexString writes the ARGB int without leading zeros, so an opaque
                    // color such as 0xFF336699 becomes #ff336699.
                    recyclerViewUserList.setIndexBarTextColor("#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color, null)));
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            } else {
                if(isAdded() && !isDetached()) {
                    recyclerViewUserList.setIndexBarTextColor("#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color)));
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            }
        }
    }

    /**
     * Sorts userList in place by first name; it is called on the main thread just before each
     * adapter rebuild.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    // The comparison is case-sensitive, so uppercase initials sort before
                    // lowercase ones: "Zoe" comes before "adam". A null user or a null first name
                    // sorts after every named user.
                    if(o1 != null && o2 != null && o1.getFirstName() != null && o2.getFirstName() != null)
                        return o1.getFirstName().compareTo(o2.getFirstName());
                    else
                        return Boolean.valueOf(o1 == null || o1.getFirstName() == null).compareTo(o2 == null || o2.getFirstName() == null);
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A configuration change such as rotation also stops the activity; skipping that case
        // keeps the cache files for the recreated activity.
        if(!mActivity.isChangingConfigurations())
            deleteTempFiles(mActivity.getCacheDir());
    }

    /**
     * Deletes a file, or a directory with everything in it, depth first; it returns whether the
     * final delete of the given file succeeded.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and then only the final
            // delete is tried.
            if(files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        // Results of single deletes are ignored; a directory that still holds a
                        // file that could not be deleted fails its own delete.
                        f.delete();
                    }
                }
            }
        }
        // The cache directory passed from onStop is itself removed last, once it is empty.
        return file.delete();
    }
}
