/*
 * Builds the event info screen: the current event's tagline, description, date range and address,
 * its logo, buttons to the venue map, leaderboards, feedback form and activity area, and a list of
 * co-presenter sponsors. onCreateView wires the views from the event held by the application
 * singleton and prepares the database and storage references. onStart reloads sponsors with a
 * single-value read, then looks up each sponsor's image URL one at a time before handing the list
 * to the adapter. It also adds one to an Android view counter in a transaction, and attaches a
 * live listener on the event's party flag, which onStop removes. The sponsor list, progress bar
 * and empty-state text are shared between the read callback and the chained image lookups.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventFeatures;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;

import java.util.ArrayList;
import java.util.Date;

public class InfoFragment extends ThemedFragment {
    private static final String TAG = InfoFragment.class.getSimpleName();
    private LinearLayout layoutLeaderboard;
    private Button mViewLeaderboardsButton, mMapVenueButton, mFeedbackFormButton, mActivityAreaButton;
    private LinearLayout mFeedbackFormLinearLayout;
    private ImageView mEventLogo;
    private TextView mEventTimeLocationText, mAboutTheEventDescriptionText;
    private Activity mActivity;
    private FirebaseStorageImageViewModel mFirebaseStorageImageViewModel;
    private Event mEvent;
    private RecyclerView recyclerView;
    private SponsorsAdapter sponsorsAdapter;
    /**
     * One list instance, created in onCreateView and given to the adapter, is filled by the
     * sponsor listener and cleared at the start of each onStart so that a restart does not append
     * duplicate entries.
     */
    private ArrayList<EventPartners> sponsorsList;
    private DatabaseReference exhibitorsListDataReference, eventDatabaseReference;
    private Query getAllSponsorsQuery, partyFeatureQuery;
    /**
     * Despite its name this holds the value listener on the party flag; it is rebuilt in each
     * onStart and detached in onStop.
     */
    private ValueEventListener getAllSponsorsListener, childEventListener;
    private StorageReference exhibitorStorageReference;
    private ProgressBar progressBar;
    private TextView emptyStateText, textViewEventTagLine;
    private RelativeLayout layoutSponsors;
    private LinearLayout linearLayoutDetailsLayout;
    /**
     * Only ever set to 0 and then passed to the dashboard's startSequence.
     */
    private int whiteCtr = 0;
    /**
     * Seeded from the cached event in setPartyFeatureVariables, then overwritten by each Boolean
     * the live party-flag listener receives.
     */
    private Boolean isPartyFeatureOn = false;

    /**
     * Takes no arguments: everything the screen shows comes from the application singleton and
     * stored preferences.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu below would never be called for this fragment.
        setHasOptionsMenu(true);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_info), false);
        mEvent = ConferenceApplication.getInstance().getEvent();
        mActivity = getActivity();
        sponsorsList = new ArrayList<>();
        // Scoped to the hosting activity rather than the fragment, so the logo LiveData outlives
        // this fragment's view and is shared with other fragments of that activity.
        mFirebaseStorageImageViewModel = ViewModelProviders.of(getActivity()).get(FirebaseStorageImageViewModel.class);
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        textViewEventTagLine = rootView.findViewById(R.id.text_event_tagline);
        // The event may not be loaded yet; in that case the text views keep whatever the layout
        // gives them.
        if (mEvent != null) {
            textViewEventTagLine.setText(mEvent.getEventTagLine());
        }
        mEventTimeLocationText = (TextView) rootView.findViewById(R.id.text_digicon_time_location);

        mAboutTheEventDescriptionText = (TextView) rootView.findViewById(R.id.text_about_the_event_description);
        if (mEvent != null) {
            mAboutTheEventDescriptionText.setText(mEvent.getEventStringDescription());
        }
        mMapVenueButton = (Button) rootView.findViewById(R.id.button_map_to_venue);
        mMapVenueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapToVenueFragment mapToVenueFragment = MapToVenueFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mapToVenueFragment);
            }
        });
        mActivityAreaButton = rootView.findViewById(R.id.button_activity_area);
        mEventLogo = (ImageView) rootView.findViewById(R.id.image_event_logo);
        // Observed with the fragment as lifecycle owner; every emitted Uri, null included, is
        // passed to UiUtil along with a bundled logo drawable as the fallback image.
        mFirebaseStorageImageViewModel.getEventLogoImage().observe(this, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                Log.i(TAG, "Retrieved banner uri: " + uri);
                UiUtil.loadImageCenterInside(
                        mActivity, uri, R.drawable.img_digicon_logo_large, mEventLogo);
            }
        });
        layoutLeaderboard = (LinearLayout) rootView.findViewById(R.id.layout_leaderboards_info);
        mViewLeaderboardsButton = (Button) rootView.findViewById(R.id.button_view_leaderboards);
        mViewLeaderboardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptimizedLeaderboardsFragment leaderboardsFragment = OptimizedLeaderboardsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), leaderboardsFragment);
            }
        });
        mFeedbackFormLinearLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_feedback_form);
        // get button from view
        mFeedbackFormButton = (Button) rootView.findViewById(R.id.button_feedback_form);
        mFeedbackFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEvent != null) {
                    // The form opens only once the current time reaches the last timestamp in the
                    // event's list. With timestamps [1000, 2000, 3000], a tap at 2500 shows the
                    // toast and a tap at 3000 opens the form. With no event or an empty list the
                    // tap does nothing.
                    if (mEvent.getTimestampList().size() > 0) {
                        Date currentTime = new Date();
                        if (currentTime.getTime() >= mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1)) {
                            FragmentNavigationHelper.changeFragment(getActivity(), FeedbackFragment.newInstance());
                        } else {
                            // Any exception thrown while showing the toast is printed and
                            // swallowed so the click cannot crash the screen.
                            try {
                                UiUtil.showToastMessage(mActivity, "Feedback form will be available on the last day");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        layoutSponsors = rootView.findViewById(R.id.layout_sponsors);
        // These feature flags set the initial visibility of the leaderboard and sponsor sections;
        // onStart can still hide the sponsor section afterwards based on the stored sponsors
        // preference.
        EventFeatures eventFeatures = new EventFeatures(mActivity);
        layoutLeaderboard.setVisibility(eventFeatures.getLeaderboardEnabled() ? View.VISIBLE : View.GONE);
        layoutSponsors.setVisibility(eventFeatures.getSponsorsEnabled() ? View.VISIBLE : View.GONE);
        emptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Sponsors Found");
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // References are built only when an event is loaded. Otherwise they stay null: onStart
        // then finds no query and shows the empty state, and getImageUri skips the storage
        // lookups.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            try {
                exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        recyclerView = rootView.findViewById(R.id.recycler_view_list);
        // The adapter is handed the same list object that the database listener later fills.
        sponsorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sponsorsAdapter);
        // Must run before onStart, because readyPartyEventListener builds its query from
        // eventDatabaseReference. Note that the reference uses the event id stored in preferences,
        // not the loaded event's id.
        setPartyFeatureVariables();
        if (mEvent != null) {

            Log.d(TAG, "Event is not null");
            Log.d(TAG, "Details: " + mEvent.getEventStartTimestamp() + "|" + mEvent.getEventEndTimestamp() + "|" + mEvent.getEventAddress());
            // Formats start and end as one localized range that includes the year, then appends
            // the address after an at sign.
            String eventTime = DateUtils.formatDateRange(
                    mActivity, mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp(), DateUtils.FORMAT_SHOW_YEAR);
            mEventTimeLocationText.setText(eventTime + " @ " + mEvent.getEventAddress());
        }
        // Runs on each view creation, so the activity area button first reflects the stored Uri
        // and is then refreshed by the remote lookup.
        checkActivityArea();
        return rootView;
    }

    private void setPartyFeatureVariables() {
        eventDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConstantsHelper.getPrefsEventId(mActivity));
        // The flag starts from the cached event and stays false if no event is loaded; the live
        // listener replaces it later.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the stored sponsors preference is off, the whole sponsor section is hidden and no
        // read is made.
        if (ConstantsHelper.getPrefsSponsorsEnabled(mActivity)) {
            // On later starts the query and listener already exist: the list is cleared and the
            // listener is removed and re-added as a single-value read. keepSynced(true) keeps this
            // node cached locally.
            if (getAllSponsorsQuery != null && getAllSponsorsListener != null) {
                if (sponsorsList != null) {
                    sponsorsList.clear();
                }
                getAllSponsorsQuery.removeEventListener(getAllSponsorsListener);
                getAllSponsorsQuery.keepSynced(true);
                getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
            } else {
                if (sponsorsList != null) {
                    sponsorsList.clear();
                }
                // First start: build the query and listener; the query is null when no event was
                // loaded in onCreateView.
                setExhibitorListener();
                if (getAllSponsorsQuery != null) {
                    getAllSponsorsQuery.keepSynced(true);
                    getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
                } else {
                    // No query means no partner reference could be built, so the empty state is
                    // shown straight away.
                    progressBar.setVisibility(View.GONE);
                    emptyStateText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            layoutSponsors.setVisibility(View.GONE);
        }
        // Runs on every onStart, so the counter grows each time this screen becomes visible, not
        // once per creation.
        runTransaction();
        readyPartyEventListener();
    }

    private void runTransaction() {
        FirebaseDatabase.getInstance().getReference().child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("info-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Absent the node, getValue() is null and counting starts at 0; a stored
                        // 41 is written back as 42. The cast relies on the database returning
                        // whole numbers as Long, and the handler may run again if another client
                        // changes the value first.
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        } else {
                            long postViews = 0;
                            if (mutableData.getValue() != null) {
                                postViews = (long) mutableData.getValue();
                            }
                            postViews = postViews + 1;
                            Log.e(TAG, "Value is: " + postViews);
                            mutableData.setValue(postViews);
                            return Transaction.success(mutableData);
                        }
                    }

                    // The outcome is ignored, so a failed or aborted increment goes unreported.
                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b,
                                           DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Uses two sources for the activity area: a Uri stored in preferences shows the button at
     * once, then a remote lookup of the download URL replaces the click target and stored Uri on
     * success, or hides the button and clears the stored Uri on failure.
     */
    public void checkActivityArea() {
        try {
            // If no event is loaded, getEvent() returns null, the id lookup throws, and the catch
            // below hides the button and clears the stored Uri.
            StorageReference activityAreaReference = StorageHelper.getStorageRefForReadingActivityArea(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            Uri activityAreaUri = ConstantsHelper.getPrefsActivityAreaUri(mActivity);
            if (activityAreaUri != null) {
                mActivityAreaButton.setVisibility(View.VISIBLE);
                ActivityAreaFragment.newInstance(activityAreaUri);
                mActivityAreaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the stored Uri captured when this handler was set; a later
                        // successful lookup replaces the handler.
                        ActivityAreaFragment activityAreaFragment = ActivityAreaFragment.newInstance(activityAreaUri);
                        FragmentNavigationHelper.changeFragment(getActivity(), activityAreaFragment);
                    }
                });
            }
            // Runs asynchronously; until it finishes, the button keeps the state set from the
            // stored Uri.
            activityAreaReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(final Uri uri) {
                    mActivityAreaButton.setVisibility(View.VISIBLE);
                    mActivityAreaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityAreaFragment activityAreaFragment = ActivityAreaFragment.newInstance(uri);
                            FragmentNavigationHelper.changeFragment(getActivity(), activityAreaFragment);
                        }
                    });
                    // Saving the fresh Uri lets the next view creation show the button before the
                    // lookup completes.
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, uri);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e(TAG, "Failed to get activity area", exception);
                    mActivityAreaButton.setVisibility(View.GONE);
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mActivityAreaButton.setVisibility(View.GONE);
            ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
        }
    }

    @Override
    public void onStop() {
        // Only the live party listener needs detaching; the sponsor read is single-value and its
        // listener is detached after it fires once.
        super.onStop();
        if (partyFeatureQuery != null && childEventListener != null){
            partyFeatureQuery.removeEventListener(childEventListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_info_fragment, menu);
        // The menu is inflated before calling super so the super call sees the items this fragment
        // adds.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item_view_notifications:
                MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mainNotificationFragment);
                break;
            case R.id.item_view_profile:
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), profileFragment);
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                break;
        }
        // Returns false for every item, including the two it navigates for.
        return false;
    }

    private void setExhibitorListener() {
        // The query is the whole partner node with no ordering or filter, so every partner is read
        // and filtered on the client.
        getAllSponsorsQuery = exhibitorsListDataReference;
        getAllSponsorsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        EventPartners eventPartners = new EventPartners(postSnapshot);

                        // A partner is kept only when its trimmed type is "sponsor" or contains
                        // "sponsor", in any case, and its category is "co-presenter" in any case.
                        // Anything else, including a null category, is dropped.
                        if (eventPartners.getType().trim().equalsIgnoreCase("sponsor") || eventPartners.getType().trim().toLowerCase().contains("sponsor")) {
                            // A partner whose type matches and whose category is null or anything
                            // other than "co-presenter" is skipped.
                            if (eventPartners.getCategory() != null && eventPartners.getCategory().toLowerCase().equals("co-presenter")) {
                                // The kept entry is a fresh EventPartners built again from the
                                // same snapshot.
                                sponsorsList.add(new EventPartners(postSnapshot));
                            }
                        }
                    }
                    // With matches, the empty text is hidden but the progress bar stays until the
                    // image chain below ends; with none, the bar is hidden and the empty text
                    // shown.
                    if (sponsorsList.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.GONE);
                            }
                        });
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }

    /**
     * Looks up the image at storage path key + ".jpg" for the sponsor at count, and starts the
     * next index only after this one succeeds or fails. With three sponsors, lookups run for 0, 1
     * and 2 in turn; after index 2 completes, the progress bar is hidden and the adapter receives
     * the list once. A failed lookup leaves that sponsor without an image URL and moves on.
     */
    private void getImageUri(final int count) {
        try {
            if (exhibitorStorageReference != null) {
                exhibitorStorageReference.child(sponsorsList.get(count).getKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        try {
                            // The index is checked again because onStart may have cleared the list
                            // while this request was in flight.
                            if (uri != null && count < sponsorsList.size() && sponsorsList.get(count) != null) {
                                sponsorsList.get(count).setImageUrl(uri);
                            }
                            if ((count + 1) < sponsorsList.size()) {
                                getImageUri(count + 1);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                sponsorsAdapter.setData(sponsorsList);
                            }
                        } catch (NullPointerException e1) {
                            if ((count + 1) < sponsorsList.size()) {
                                getImageUri(count + 1);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                sponsorsAdapter.setData(sponsorsList);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if ((count + 1) < sponsorsList.size()) {
                            getImageUri(count + 1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            sponsorsAdapter.setData(sponsorsList);
                        }
                    }
                });
            } else {
                // Without a storage reference no lookups are made; the recursion walks the indices
                // straight to the end and then publishes the list unchanged.
                if ((count + 1) < sponsorsList.size()) {
                    getImageUri(count + 1);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    sponsorsAdapter.setData(sponsorsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new party-flag listener on each onStart and attaches it to the event's
     * is_party_feature_enabled child; the query is created on the first start and reused
     * afterwards.
     */
    private void readyPartyEventListener() {
        childEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only a Boolean value acts; a missing or non-Boolean value leaves the flag and
                // the dashboard unchanged.
                if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof Boolean) {
                    isPartyFeatureOn = (Boolean) dataSnapshot.getValue();
                    if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null){
                        // Writes the live value back into the cached event so later reads of the
                        // event see it.
                        ConferenceApplication.getInstance().getEvent().setEventIsPartyFeatureEnabled(isPartyFeatureOn);
                    }
                    // True starts the dashboard's sequence at 0 on the UI thread, false resets it.
                    // Both casts require the host activity to be a DashboardActivity.
                    if (isPartyFeatureOn) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                whiteCtr = 0;
                                ((DashboardActivity) getActivity()).startSequence(whiteCtr);
                            }
                        });
                    } else {
                        whiteCtr = 0;
                        ((DashboardActivity) getActivity()).resetPartyFeature();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged; the flag keeps its last value.
                Log.e("DS", databaseError.getMessage());
                Log.e("DS", databaseError.getDetails());
            }
        };
        if (partyFeatureQuery != null) {
            partyFeatureQuery.removeEventListener(childEventListener);
            partyFeatureQuery.addValueEventListener(childEventListener);
        } else {
            // Assumes setPartyFeatureVariables has already set eventDatabaseReference, which
            // onCreateView does before onStart.
            partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
            partyFeatureQuery.addValueEventListener(childEventListener);
        }
    }

}
