/*
 * Shows the event's speakers in a vertical list, keeping only speakers matched to a user record
 * and ordering them by first name, then last name. onCreateView sets up the views, the adapter and
 * three activity-scoped view models keyed by the stored event id. onStart observes the speaker
 * list and increments a per-event view counter. Each emitted speaker list starts a chain of paged
 * user reads that attaches users to speakers, then a chain that fills in images, first from
 * speaker profile images and then from user profile images for speakers still without one. Every
 * step of these chains reads and writes the shared speakerList and speakerUserCount, and pushes a
 * filtered, sorted copy to the adapter.
 */
package com.dorvanor.conference.SPIGlobal.fragments.speaker;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SpeakerRepository;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * This fragment displays the speaker list
 */
public class SpeakerListFragment extends ThemedFragment {
    /**
     * Name of the class, in the form commonly used as a log tag.
     */
    private static final String TAG = SpeakerListFragment.class.getSimpleName();
    /**
     * Textview to display label when empty list
     */
    private TextView emptyStateText;
    /**
     * Our recyclerview for displaying the list
     */
    private RecyclerView recyclerView;
    /**
     * User viewmodel
     */
    private UserViewmodel userViewmodel;
    /**
     * List of speakers
     */
    private ArrayList<Speaker> speakerList;
    /**
     * Firebase images
     */
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    /**
     * Speaker viewmodel
     */
    private SpeakerViewModel speakerViewModel;
    /**
     * Counter for speaker member
     */
    private int speakerUserCount = 0;
    /**
     * Parent activity
     */
    private Activity mActivity;
    /**
     * Progressar for data load
     */
    private ProgressBar progressBar;
    /**
     * Our adapter
     */
    private SpeakerAdapter speakerAdapter;
    /**
     * Life cycle owner used for the observers
     */
    private LifecycleOwner lifecycleOwner;

    /**
     * The system recreates fragments through a public no-argument constructor, so this one must
     * stay; newInstance is the usual way to create one.
     */
    public SpeakerListFragment() {}

    /**
     * Takes no arguments, so no argument bundle is attached to the fragment.
     */
    public static SpeakerListFragment newInstance() {

        return new SpeakerListFragment();
    }

    /**
     * Builds the list screen and its data sources but starts no loading; onStart relies on the
     * view models, views and adapter assigned here.
     */
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        emptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Speakers Found");

        // Initialize progressbar data load
        progressBar = rootView.findViewById(R.id.progress_bar);
        // The bar stays visible until one of the chains below reaches its finishing step or a user
        // read is cancelled.
        progressBar.setVisibility(View.VISIBLE);

        // Every observer in this class is tied to the fragment's own lifecycle rather than to its
        // view's lifecycle.
        lifecycleOwner = this;

        // Initialize viewmodels
        speakerViewModel =
                getViewModelProvider(getActivity(), null).get(SpeakerViewModel.class);
        // Passing the activity with a null factory scopes each view model to the activity, so
        // fragments in the same activity share these instances; init runs again each time the view
        // is created.
        firebaseStorageImageViewModel =
                getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        userViewmodel =
                getViewModelProvider(getActivity(), null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(null));

        // Speakers and their stored images are read for the event id kept in preferences; the same
        // id keys the analytics counter in runTransaction.
        speakerViewModel.init(new SpeakerRepository(ConstantsHelper.getPrefsEventId(mActivity)));
        firebaseStorageImageViewModel.init(
                new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mActivity), null));
        // The adapter is built around this initial empty list. Later results reach it only through
        // setData, because onStart's observer replaces speakerList with a new list.
        speakerList = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.recycler_view_list);
        speakerAdapter = new SpeakerAdapter(mActivity, speakerList);
        // A LinearLayoutManager with no orientation argument lays the rows out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(speakerAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getResources().getString(R.string.label_speakers), false);
        return rootView;
    }

    /**
     * Runs on every start, so each return to the screen re-registers the speaker observer and adds
     * one more view to the analytics counter.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Removing first leaves a single observer in place. Without it, each restart would add
        // another anonymous observer, and each emission would start one paging chain per observer.
        speakerViewModel.getSpeakersList().removeObservers(lifecycleOwner);
        speakerViewModel.getSpeakersList().observe(
                lifecycleOwner,
                new Observer<List<Speaker>>() {
                    @Override
                    public void onChanged(@Nullable List<Speaker> speakers) {
                        // A null list and an empty list both end loading and show the empty-state
                        // label, without touching the adapter.
                        if (speakers != null) {
                            // Copying gives each emission its own list object, which
                            // callSpeakersList compares against to drop replies that belong to an
                            // earlier emission. The match counter restarts at zero along with it.
                            speakerList = new ArrayList<>(speakers);
                            speakerUserCount = 0;
                            if (speakerList.size() > 0) {
                                // The first page of users starts at the first speaker's key and
                                // holds at most 100 users.
                                callSpeakersList(0, 100, speakerList.get(0).getSpeakerKey());
                            } else {
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }

                    }
                });
        // Counted once per start, whether or not the speaker list loads.
        runTransaction();
    }

    /**
     * A null factory gives the activity's default provider; every call in this class passes null.
     */
    private ViewModelProvider getViewModelProvider(
            FragmentActivity activity,
            @Nullable ViewModelProvider.Factory viewModelProviderFactory) {
        return viewModelProviderFactory != null
                ? ViewModelProviders.of(activity, viewModelProviderFactory)
                : ViewModelProviders.of(activity);
    }

    /**
     * Increments the Android speaker-view counter for the current event under event-analytics.
     * Because this is a transaction and not a plain write, the database retries concurrent
     * increments from several clients against the latest value, so no increment overwrites
     * another.
     */
    private void runTransaction() {

        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("speakers-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {

                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // With nothing to work on, the data is returned unchanged and no count is
                        // written.
                        if (mutableData == null)
                            return Transaction.success(mutableData);

                        // An absent node counts as zero, so the first view writes 1, and a stored
                        // 41 becomes 42. The cast expects a whole number, which the database hands
                        // back as a Long.
                        long value = 0;
                        if (mutableData.getValue() != null)
                            value = (long) mutableData.getValue();

                        mutableData.setValue(++value);

                        return Transaction.success(mutableData);
                    }

                    // The result is not used. A failed or aborted increment is neither retried nor
                    // shown to the user.
                    @Override
                    public void onComplete(
                            DatabaseError databaseError,
                            boolean b,
                            DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Pages through the user list ordered by key, starting at dataKey, with at most maxCount users
     * per page. Each user whose key equals a speaker key is attached to that speaker and counted
     * in speakerUserCount. A null dataKey reads from the first user key onward. Paging continues
     * from the last user key of a full page while fewer speakers have been matched than the list
     * holds. count is the number of pages read before this one.
     */
    private void callSpeakersList(final int count, final int maxCount, @Nullable final String dataKey) {
        // pagedList records which emission started this chain. onStart assigns a new list for
        // every emission, so a reply whose captured list differs from the current field is
        // returned from at once, before it changes speakerUserCount or any speaker.
        final ArrayList<Speaker> pagedList = speakerList;
        if (dataKey != null) {
            // startAt is inclusive, so the user stored under dataKey itself is part of this page.
            // On later pages it was already read as the last user of the previous page and is
            // skipped here.
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .startAt(dataKey)
                    .limitToFirst(maxCount);
            getUserListDatabaseReference
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (pagedList != speakerList) {
                                return;
                            }
                            // A null snapshot or an empty page ends the chain and displays
                            // whatever matches were found so far.
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                String lastUserKey = null;
                                for (DataSnapshot value : dataSnapshot.getChildren()) {
                                    lastUserKey = value.getKey();
                                    if (count > 0 && dataKey.equals(lastUserKey)) {
                                        continue;
                                    }
                                    // A child that doesn't map to a User is skipped, but it has
                                    // already moved lastUserKey forward, so paging still advances
                                    // past it.
                                    User user = value.getValue(User.class);
                                    if (user != null) {
                                        user.setUserKey(value.getKey());
                                        // This is a linear scan for each user: a page of 100 users
                                        // against 250 speakers can take up to 25,000 key
                                        // comparisons. The break stops at the first speaker with a
                                        // matching key, so a speaker further down with the same
                                        // key is never matched.
                                        for (int i = 0; i < speakerList.size(); i++) {
                                            if (speakerList.get(i) != null) {
                                                if (speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                    // The paging decision below depends on this counter,
                                                    // so it must count matches from the current emission
                                                    // only; onStart resets it to zero for that reason.
                                                    speakerUserCount = speakerUserCount + 1;
                                                    speakerList.get(i).setSpeakerUserObject(user);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Example: with 250 speakers and 90 matched so far after a full
                                // page, the next page starts at the last user key read and asks
                                // for 100 more users.
                                int tempCount = speakerUserCount;
                                // Two tests end paging: every speaker now has a user, or the page
                                // came back short, which means no users remain. With 250 speakers
                                // and a page of 73 users, reading stops even if only 60 speakers
                                // matched.
                                if (tempCount < speakerList.size() && dataSnapshot.getChildrenCount() >= maxCount) {
                                    // Later pages always ask for 100 users, whatever maxCount this
                                    // call received. count only serves to skip the boundary user
                                    // that both pages contain.
                                    callSpeakersList(count + 1, 100, lastUserKey);
                                } else {
                                    // Finishing step: the progress bar is hidden, speakers without
                                    // a user are left out of the display, and the first image pass
                                    // starts at index 0.
                                    try {
                                        // The visibility change is posted to the main thread
                                        // through runOnUiThread.
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        // Clears the user observers registered by
                                        // callSpeakerDetailsListener, so none of them can still
                                        // write into the list after paging has ended.
                                        userViewmodel.removeObservers(lifecycleOwner);

                                        // Kept as a separate list so that speakerList still holds
                                        // every speaker, matched or not, at the indexes that
                                        // getImageUri and getUserProfilePicture walk.
                                        ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                        for (Speaker speaker : speakerList) {
                                            if (speaker.getSpeakerUserObject() != null) {
                                                filteredSpeakersList.add(speaker);
                                            }
                                        }

                                        sortAlphabetically(filteredSpeakersList);
                                        // The filtered list holds the same Speaker objects as
                                        // speakerList. The image passes later change these objects
                                        // and call setData again with fresh sorted copies.
                                        speakerAdapter.setData(filteredSpeakersList);

                                        getImageUri(0);
                                    } catch (IndexOutOfBoundsException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            } else {
                                // An empty page takes the same finishing steps as the end of
                                // paging, so speakers matched on earlier pages are still shown.
                                try {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);

                                    ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null) {
                                            filteredSpeakersList.add(speaker);
                                        }
                                    }

                                    sortAlphabetically(filteredSpeakersList);
                                    speakerAdapter.setData(filteredSpeakersList);

                                    getImageUri(0);
                                } catch (IndexOutOfBoundsException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                        }

                        // A failed or denied read hides the bar and shows the empty-state label,
                        // even if earlier pages matched speakers. The adapter is not updated here.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Without a start key, the read begins at the lowest user key. This is the first page,
            // so no boundary user needs to be skipped.
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .limitToFirst(maxCount);
            getUserListDatabaseReference
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (pagedList != speakerList) {
                                return;
                            }
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                String lastUserKey = null;
                                for (DataSnapshot value : dataSnapshot.getChildren()) {
                                    lastUserKey = value.getKey();
                                    User user = value.getValue(User.class);
                                    if (user != null) {
                                        user.setUserKey(value.getKey());

                                        for (int i = 0; i < speakerList.size(); i++) {
                                            if (speakerList.get(i) != null) {
                                                if (speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                    speakerUserCount = speakerUserCount + 1;
                                                    speakerList.get(i).setSpeakerUserObject(user);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Same paging rule as the keyed branch. Here too the next page
                                // starts at the last user key read.
                                int tempCount = speakerUserCount;
                                // When this first page is full, the next page goes through the
                                // keyed branch with count 1, so the repeated boundary user at the
                                // start of that page is skipped.
                                if (tempCount < speakerList.size() && dataSnapshot.getChildrenCount() >= maxCount) {
                                    callSpeakersList(count + 1, 100, lastUserKey);
                                } else {
                                    // Same finishing steps as the keyed branch: hide the bar, drop
                                    // speakers without a user, sort, show, then start the speaker
                                    // image pass.
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);

                                    ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null) {
                                            filteredSpeakersList.add(speaker);
                                        }
                                    }

                                    sortAlphabetically(filteredSpeakersList);
                                    speakerAdapter.setData(filteredSpeakersList);

                                    getImageUri(0);
                                }
                            } else {
                                try {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    userViewmodel.removeObservers(lifecycleOwner);

                                    ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                    for (Speaker speaker : speakerList) {
                                        if (speaker.getSpeakerUserObject() != null) {
                                            filteredSpeakersList.add(speaker);
                                        }
                                    }

                                    sortAlphabetically(filteredSpeakersList);
                                    speakerAdapter.setData(filteredSpeakersList);

                                    getImageUri(0);
                                } catch (IndexOutOfBoundsException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Walks speakerList by index and observes one user record at a time, keyed by the speaker key.
     * The next lookup starts only from inside the current callback, so the lookups run strictly in
     * order with one user observer at a time. After the last index it runs the same finishing
     * steps as callSpeakersList.
     */
    private void callSpeakerDetailsListener(final int count) {
        try {
            // Removes the observer left by the previous index, so it cannot fire again and restart
            // the chain from an older position.
            userViewmodel.removeObservers(lifecycleOwner);
            userViewmodel.getUserData(speakerList.get(count).getSpeakerKey())
                    .observe(
                            lifecycleOwner,
                            new Observer<User>() {
                                @Override
                                public void onChanged(@Nullable User user) {
                                    // A null user leaves the speaker unmatched but still advances
                                    // the chain, so one missing record does not stop the walk.
                                    if (user != null) {
                                        if (speakerList.get(count) != null) {
                                            speakerList.get(count).setSpeakerUserObject(user);
                                        }
                                    }
                                    // With 3 speakers, indexes 0, 1 and 2 are read in turn.
                                    // tempCount reaching 3 runs the finishing step.
                                    int tempCount = count + 1;
                                    if (tempCount < speakerList.size()) {
                                        callSpeakerDetailsListener(tempCount);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        userViewmodel.removeObservers(lifecycleOwner);

                                        ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                        for (Speaker speaker : speakerList) {
                                            if (speaker.getSpeakerUserObject() != null) {
                                                filteredSpeakersList.add(speaker);
                                            }
                                        }

                                        sortAlphabetically(filteredSpeakersList);
                                        speakerAdapter.setData(filteredSpeakersList);

                                        getImageUri(0);
                                    }
                                }
                            });
        } catch (IndexOutOfBoundsException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * First image pass: walks speakerList in index order, and for each speaker that has a user,
     * observes the speaker profile image URI and stores it on that user. Speakers without a user
     * are stepped over without a request. Each request first removes the earlier image observers,
     * so only the current index is observed, and the next index starts from inside its callback.
     */
    private void getImageUri(final int count) {
        try {
            // An index past the end does nothing, so an empty list ends the pass without reaching
            // the second image pass.
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                    firebaseStorageImageViewModel
                            .getSpeakerProfileUri(speakerList.get(count).getSpeakerKey())
                            .observe(
                                    lifecycleOwner,
                                    new Observer<Uri>() {
                                        @Override
                                        public void onChanged(@Nullable Uri imageUri) {
                                            // A null URI leaves the user's image unset. The second
                                            // pass then looks for a user profile image for this
                                            // speaker.
                                            if (imageUri != null) {
                                                // The bounds and null checks run again because
                                                // onStart may have replaced speakerList with a
                                                // shorter list while the request was pending.
                                                if (count < speakerList.size()) {
                                                    if (speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                                        speakerList
                                                                .get(count).getSpeakerUserObject()
                                                                .setImageUrl(imageUri);
                                                    }
                                                }
                                            }

                                            // Every step before the last index refreshes the
                                            // adapter with a new filtered, sorted list, so images
                                            // appear one at a time. With 20 matched speakers, this
                                            // pass makes up to 19 refreshes.
                                            int tempCount = count + 1;
                                            if (tempCount < speakerList.size()) {
                                                mActivity.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });

                                                ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                                for (Speaker speaker : speakerList) {
                                                    if (speaker.getSpeakerUserObject() != null) {
                                                        filteredSpeakersList.add(speaker);
                                                    }
                                                }

                                                sortAlphabetically(filteredSpeakersList);
                                                speakerAdapter.setData(filteredSpeakersList);

                                                // Recursion happens inside the observer callback, so
                                                // each index waits for the previous image lookup to
                                                // answer.
                                                getImageUri(tempCount);
                                            } else {
                                                // After the last index, control passes to the
                                                // user-profile pass, which starts again at index 0
                                                // and makes the final adapter refresh.
                                                firebaseStorageImageViewModel.removeObservers(
                                                        lifecycleOwner);

                                                getUserProfilePicture(0);
                                            }
                                        }
                                    });
                } else {
                    // A speaker without a user moves straight to the next index, or to the second
                    // pass if it was the last one.
                    int tempCount = count + 1;
                    if (tempCount < speakerList.size()) {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getImageUri(tempCount);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getUserProfilePicture(0);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Second image pass: for each speaker that has a user but still no image, observes the user
     * profile image URI keyed by the speaker key and stores it. Speakers that already have an
     * image, or have no user, are stepped over without a request. In every branch, reaching the
     * last index hides the progress bar and pushes the final filtered, sorted list to the adapter.
     */
    private void getUserProfilePicture(final int count) {
        try {
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    // An image already set by getImageUri is kept; the user profile image is only
                    // a fallback for speakers still without one.
                    if (speakerList
                            .get(count).getSpeakerUserObject() != null
                            && speakerList
                            .get(count).getSpeakerUserObject().getImageUrl()
                            != null) {
                        int tempCount = count + 1;
                        if (tempCount < speakerList.size()) {
                            // Skipping recurses directly rather than through an observer, so each
                            // speaker that already has an image adds one stack frame before the
                            // next lookup or the finish.
                            getUserProfilePicture(tempCount);
                        } else {
                            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                            ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                            for (Speaker speaker : speakerList) {
                                if (speaker.getSpeakerUserObject() != null) {
                                    filteredSpeakersList.add(speaker);
                                }
                            }

                            sortAlphabetically(filteredSpeakersList);
                            speakerAdapter.setData(filteredSpeakersList);

                        }
                    } else {
                        // As in getImageUri, only one image observer is kept at a time, so a late
                        // answer for an earlier index cannot restart the chain.
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        firebaseStorageImageViewModel
                                .getUserProfileUri(speakerList.get(count).getSpeakerKey())
                                .observe(
                                        lifecycleOwner,
                                        new Observer<Uri>() {
                                            @Override
                                            public void onChanged(@Nullable Uri uri) {
                                                // A null URI leaves the user without an image; the
                                                // adapter shows the speaker anyway.
                                                if (uri != null) {
                                                    if (count < speakerList.size()) {
                                                        if (speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                                            speakerList
                                                                    .get(count).getSpeakerUserObject()
                                                                    .setImageUrl(uri);
                                                        }
                                                    }
                                                }
                                                // The chain advances whether or not a URI came back,
                                                // so a missing picture never stalls the rest of the
                                                // list.
                                                int tempCount = count + 1;
                                                if (tempCount < speakerList.size()) {
                                                    getUserProfilePicture(tempCount);
                                                } else {
                                                    // The pass is done, so the last image observer is
                                                    // removed before the final display.
                                                    firebaseStorageImageViewModel.removeObservers(
                                                            lifecycleOwner);
                                                    mActivity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    });

                                                    ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                                                    for (Speaker speaker : speakerList) {
                                                        if (speaker.getSpeakerUserObject() != null) {
                                                            filteredSpeakersList.add(speaker);
                                                        }
                                                    }

                                                    sortAlphabetically(filteredSpeakersList);
                                                    speakerAdapter.setData(filteredSpeakersList);

                                                }
                                            }
                                        });
                    }
                } else {
                    // A speaker without a user needs no picture. It is stepped over here and is
                    // also left out of the filtered list below.
                    int tempCount = count + 1;
                    if (tempCount < speakerList.size()) {
                        getUserProfilePicture(tempCount);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
                        for (Speaker speaker : speakerList) {
                            if (speaker.getSpeakerUserObject() != null) {
                                filteredSpeakersList.add(speaker);
                            }
                        }

                        sortAlphabetically(filteredSpeakersList);
                        speakerAdapter.setData(filteredSpeakersList);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Sorts in place by first name, then by last name when first names are equal. It uses
     * String.compareTo, so ordering is case-sensitive: "Zoe" sorts before "adam".
     */
    private void sortAlphabetically(ArrayList<Speaker> speakerList) {
        try {
            // The parameter shadows the field, so only the filtered copy is reordered, and
            // speakerList keeps the index order the image passes depend on.
            Collections.sort(
                    speakerList,
                    new Comparator<Speaker>() {
                        @Override
                        public int compare(Speaker o1, Speaker o2) {
                            // A pair with a null speaker or a missing user compares as equal.
                            // Every caller passes a list filtered to speakers with a user, so they
                            // never reach this case.
                            if (o1 != null
                                    && o2 != null
                                    && o1.getSpeakerUserObject() != null
                                    && o2.getSpeakerUserObject() != null) {
                                if (o1.getSpeakerUserObject()
                                        .getFirstName()
                                        .equals(o2.getSpeakerUserObject().getFirstName())) {
                                    return o1.getSpeakerUserObject()
                                            .getLastName()
                                            .compareTo(o2.getSpeakerUserObject().getLastName());
                                } else {
                                    return o1.getSpeakerUserObject()
                                            .getFirstName()
                                            .compareTo(o2.getSpeakerUserObject().getFirstName());
                                }
                            }
                            return 0;
                        }
                    });
        } catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
        }
    }

    /**
     * Nothing is unregistered here. LiveData stops delivering to observers whose lifecycle owner
     * is stopped and resumes delivery on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
    }



}
