/*
 * Shows the sessions of the speaker passed in through the fragment arguments, loading their data
 * through an ordered chain of LiveData observations. onStart starts the chain at getSessionList,
 * which fetches each session by id in turn. After that, retrieveJoinedSessions flags the sessions
 * the signed-in user joined and retrieveSessionKeywords attaches keywords. retrieveSessionSpeakers
 * then collects the speakers of those sessions, callSpeakerDetailsListener attaches each speaker's
 * User, and getImageUri and getUserProfilePicture fill in image URLs. Each step starts the next
 * only from its observer callback, so the steps run one after another on the shared fields
 * sessionArrayList and mSpeakerList. The last step gives each session its speakers and hands
 * sessionArrayList to the adapter, whose clicks open SessionDetailsFragment.
 */
package com.dorvanor.conference.SPIGlobal.fragments.speaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SpeakerSessionAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SpeakerRepository;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SessionViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeakerSessionsListFragment extends ThemedFragment {
    public static final String TAG = SpeakerSessionsListFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the Speaker parcelable and onCreate reads it back.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    private RecyclerView recyclerView;
    private SpeakerSessionAdapter speakerSessionAdapter;

    private Activity mActivity;

    private Query mEventSessionSpeakersQuery;

    private ValueEventListener mGetAllSpeakerEventListener;

    private ProgressDialog mLoadingScheduleProgressDialog;

    /**
     * Speakers of the loaded sessions, each stored once, built by retrieveSessionSpeakers and then
     * changed in place by index in the user and image steps.
     */
    private ArrayList<Speaker> mSpeakerList;

    /**
     * Ids of the sessions the signed-in user joined for the current event; it is replaced, not
     * appended to, on each emission.
     */
    private ArrayList<String> mSessionsJoined;

    private DatabaseReference mSpeakerListDatabaseReference;
    private DatabaseReference mSessionParticipantsDatabaseReference;

    private ProgressBar progressBar;
    private UserViewmodel userViewmodel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;

    private StorageReference speakerStorageReference;

    private Speaker speaker;
    private SpeakerViewModel speakerViewModel;
    private SessionViewModel sessionViewModel;

    /**
     * Sessions of this speaker. The same list object is bound to the adapter and passed to
     * SessionDetailsFragment, so changes to its Session objects show up there.
     */
    private ArrayList<Session> sessionArrayList;
    /**
     * Session ids taken from the speaker's session map; getSessionList walks this list by index.
     */
    private List<String> sessionIdList;
    /**
     * Set to this fragment; every observation in the loading chain is tied to it, and the
     * removeObservers calls detach by this owner.
     */
    private LifecycleOwner lifecycleOwner;

    public SpeakerSessionsListFragment() {
    }

    /**
     * The speaker must be non-null, because onCreateView reads its session id map without a check.
     */
    public static SpeakerSessionsListFragment newInstance(Speaker speaker) {
        SpeakerSessionsListFragment fragment = new SpeakerSessionsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // All four view models come from a provider built on the host activity. Each is then given
        // a repository, and three of those repositories get the event id stored in preferences.
        speakerViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SpeakerViewModel.class);
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        userViewmodel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(UserViewmodel.class);
        firebaseStorageImageViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
        userViewmodel.init(new UserRepository(null));
        speakerViewModel.init(new SpeakerRepository(ConstantsHelper.getPrefsEventId(getActivity())));
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaker_sessions_list, container, false);
        lifecycleOwner = this;
        mActivity = getActivity();
        // Fresh lists are made each time the view is created, and the adapter below is bound to
        // this sessionArrayList instance.
        mSpeakerList = new ArrayList<>();
        mSessionsJoined = new ArrayList<>();

        sessionArrayList = new ArrayList<>();
        sessionIdList = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.progress_bar);

        mLoadingScheduleProgressDialog = UiUtil.initializeProgressDialog(getContext(), getString(R.string.prompt_loading_schedules));

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Session List", false);

        /**
         * Initialize recycler view
         */

        recyclerView = rootView.findViewById(R.id.recycler_view_sessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter takes the event tracks from the application's current event. A click opens
        // details for that session together with the whole session list.
        speakerSessionAdapter = new SpeakerSessionAdapter(getContext(), sessionArrayList,ConferenceApplication.getInstance().getEvent().getEventTracks(),null, new SpeakerSessionAdapter.SessionAdapterCallbacks() {
            @Override
            public void onSessionClicked(Session session) {
               SessionDetailsFragment sessionDetailsFragment = SessionDetailsFragment.newInstance(session,sessionArrayList);
               FragmentNavigationHelper.changeFragment(getActivity(),sessionDetailsFragment);
            }
        })
                ;
        recyclerView.setAdapter(speakerSessionAdapter);

        // Copies the keys of the speaker's session map, so the initial order follows that map's
        // key set. getSessionList later sorts the loaded sessions by day and time.
        sessionIdList = new ArrayList<>(speaker.getSessionIdList().keySet());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The lists are cleared before the chain restarts, so returning to the fragment reloads
        // everything instead of appending to earlier results.
        if (mSpeakerList != null) {
            mSpeakerList.clear();
        }
        if (mSessionsJoined != null) {
            mSessionsJoined.clear();
        }
        if (sessionArrayList != null) {
            sessionArrayList.clear();
        }

        // Starts at index 0, which requires the speaker to have at least one session id, since
        // get(0) is called without a size check.
        getSessionList(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mLoadingScheduleProgressDialog != null) {
            mLoadingScheduleProgressDialog.dismiss();
        }
    }

    /**
     * Get the speaker's sessions one by one, starting at the given index
     */

    private void getSessionList(int count) {
        // The progress bar stays visible for the whole chain and is hidden when the chain finishes
        // or stops on missing data.
        progressBar.setVisibility(View.VISIBLE);
        sessionViewModel.removeAllObservers(lifecycleOwner);
        // Loads one session per call and recurses from the callback. For example, with ids [a, b,
        // c], index 0 adds a and calls index 1, and index 1 adds b and calls index 2. Because 3 is
        // not less than 3, the last call sorts the list and moves on to joined sessions.
        sessionViewModel.getSession(sessionIdList.get(count)).observe(lifecycleOwner, new Observer<Session>() {
            @Override
            public void onChanged(@Nullable Session session) {
                if (session != null) {
                    sessionArrayList.add(session);

                    if ((count + 1) < sessionIdList.size()) {
                        Log.e(TAG, "Getting next session");
                        getSessionList(count + 1);
                    } else {
                        sessionViewModel.removeAllObservers(lifecycleOwner);
                        Log.e(TAG, "retrieve joined sessions");
                        // Sorting waits until every session is loaded, so the joined, keyword and
                        // speaker steps all work on the final order.
                        Session.arrangeSessionsByDayAndTime(sessionArrayList, ConferenceApplication.getInstance().getEvent());

                        Log.d(TAG, "Retrieved sessions: " + sessionArrayList.toString());
                        retrieveJoinedSessions();
                    }
                } else {
                    // A missing session stops the chain here: the later steps never run and
                    // updateSessionList is not called.
                    progressBar.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Get all joined session by user on this event
     */

    private void retrieveJoinedSessions() {
        sessionViewModel.removeAllObservers(lifecycleOwner);
        // Asks for the joined session ids of the signed-in Firebase user under the event id stored
        // in preferences.
        sessionViewModel.getJoinedSessionsId(ConferenceApplication.getInstance().getFirebaseUser().getUid(), ConstantsHelper.getPrefsEventId(mActivity)).observe(lifecycleOwner, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> strings) {
                if (strings != null) {
                    mSessionsJoined = new ArrayList<>();
                    mSessionsJoined.addAll(strings);

                    // Each joined id marks the first session with that id as joined, and break
                    // ends the inner search. Sessions whose ids are absent are left as they were,
                    // not set to false.
                    for (String session : mSessionsJoined) {
                        for (Session _session : sessionArrayList) {
                            if (session.equals(_session.getSessionId())) {
                                _session.setJoined(true);
                                break;
                            }
                        }
                    }
                    retrieveSessionKeywords();
                } else {
                    // With no joined ids the chain still continues, using an empty joined list.
                    mSessionsJoined = new ArrayList<>();
                    retrieveSessionKeywords();
                }
            }
        });
    }

    /**
     * Setup event session keywords from the event keywords list
     */
    private void retrieveSessionKeywords() {
        sessionViewModel.removeAllObservers(lifecycleOwner);
        sessionViewModel.getAllSessionKeywords(ConstantsHelper.getPrefsEventId(mActivity)).observe(lifecycleOwner, new Observer<DataSnapshot>() {
            @Override
            public void onChanged(@Nullable DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {

                    // Each child of the snapshot is keyed by session id, and its own children's
                    // keys are the keywords. For example, child s1 with children ai and ml gives
                    // session s1 the keywords [ai, ml]. Sessions without a child keep their
                    // current keywords.
                    for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {
                        for (Session session : sessionArrayList) {
                            if (postSnapShot.getKey().equals(session.getSessionId())) {
                                ArrayList<String> keywords = new ArrayList<>();

                                for (DataSnapshot sessionKeyword : postSnapShot.getChildren()) {
                                    keywords.add(sessionKeyword.getKey());
                                }
                                session.setKeywords(keywords);
                            }
                        }
                    }
                    retrieveSessionSpeakers();
                } else {

                    sessionViewModel.removeAllObservers(lifecycleOwner);
                    // Missing keyword data does not stop the chain; speakers are loaded anyway.
                    retrieveSessionSpeakers();

                }
            }
        });
    }

    private void retrieveSessionSpeakers() {
        speakerViewModel.removeObservers(lifecycleOwner);
        speakerViewModel.getSpeakersList().observe(lifecycleOwner, new Observer<List<Speaker>>() {
            @Override
            public void onChanged(@Nullable List<Speaker> speakers) {
                speakerViewModel.removeObservers(lifecycleOwner);
                if (speakers != null) {

                    if (speakers.size() > 0) {

                        // Speakers of the loaded sessions, keyed by speaker key to avoid duplicates
                        HashMap<String, Speaker> hashMap = new HashMap<>();

                        // Collects each speaker whose session map holds any loaded session id,
                        // which can include co-speakers as well as this fragment's speaker. Keying
                        // by speaker key stores a speaker who appears in two sessions only once.
                        // The loop variable shadows the speaker field.
                        for (Session session : sessionArrayList) {

                            for (Speaker speaker : speakers) {
                                if (speaker.getSessionIdList() != null) {
                                    if (speaker.getSessionIdList().get(session.getSessionId()) != null) {

                                        hashMap.put(speaker.getSpeakerKey(), speaker);

                                    }
                                }

                            }
                        }

                        // HashMap order is unspecified, so the order of mSpeakerList is arbitrary.
                        // The later steps address speakers only by their index in this list.
                        mSpeakerList = new ArrayList<>(hashMap.values());
                        callSpeakerDetailsListener(0);
                    } else {

                        // An empty speaker list ends the chain without calling updateSessionList.
                        progressBar.setVisibility(View.GONE);
                    }
                } else {

                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fetches the User record for each speaker key in turn and attaches it to that speaker. A
     * missing user leaves that speaker without one, and the walk still moves to the next index.
     * After the last speaker, image lookup starts at index 0.
     */
    private void callSpeakerDetailsListener(int count) {
        userViewmodel.removeObservers(lifecycleOwner);
        userViewmodel.getUserData(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {

                if (user != null) {
                    mSpeakerList.get(count).setSpeakerUserObject(user);
                }
                if ((count + 1) < mSpeakerList.size()) {
                    callSpeakerDetailsListener(count + 1);

                } else {
                    userViewmodel.removeObservers(lifecycleOwner);
                    getImageUri(0);
                }
            }
        });


    }

    /**
     * Looks up each speaker's profile image by speaker key and stores it on the attached User. A
     * URI for a speaker with no User is dropped, since there is nowhere to keep it. If
     * mSpeakerList.get(count) throws IndexOutOfBoundsException, the exception is caught, the
     * observers are detached and the chain ends there.
     */
    private void getImageUri(int count) {

        try {
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            firebaseStorageImageViewModel.getSpeakerProfileUri(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<Uri>() {
                @Override
                public void onChanged(@Nullable Uri uri) {
                    if (uri != null) {
                        // The size check protects the get call in case mSpeakerList has been
                        // replaced by a newer load before this callback arrives.
                        if (count < mSpeakerList.size() && mSpeakerList.get(count).getSpeakerUserObject() != null) {
                            mSpeakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                        }

                    }
                    // The walk advances whether or not a URI arrived, so one speaker without an
                    // image does not stall the others.
                    if ((count + 1) < mSpeakerList.size()) {
                        getImageUri(count + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getUserProfilePicture(0);
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            e.printStackTrace();
        }
    }

    /**
     * Gives an image to speakers whose User still has none, using the user profile URI. Speakers
     * with no User, or with an image already set, are skipped through a direct recursive call. The
     * others wait for their URI callback before the walk moves on. At the last index, speakers are
     * assigned to sessions and the list is shown.
     */
    private void getUserProfilePicture(int count) {

        try {

            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            if (mSpeakerList.get(count) != null && mSpeakerList.get(count).getSpeakerUserObject() != null) {

                if (mSpeakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                    if ((count + 1) < mSpeakerList.size()) {
                        getUserProfilePicture(count + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);

                        // Runs the final step on the UI thread; all three branches end with the
                        // same step. Each session gets the speakers from mSpeakerList whose
                        // session map contains its id. For example, speaker A with s1 and s2 and
                        // speaker B with s2 give s1 [A] and s2 [A, B]. updateSessionList then
                        // refreshes the adapter.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);

                                for (Session session : sessionArrayList) {

                                    ArrayList<Speaker> speakers = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null) {
                                            if (speaker.getSessionIdList().get(session.getSessionId()) != null) {

                                                speakers.add(speaker);

                                            }
                                        }

                                    }
                                    session.setSpeakers(speakers);
                                }

                                speakerSessionAdapter.updateSessionList(sessionArrayList);

                            }
                        });


                    }
                } else {
                    // Only reached when the speaker has a User with no image yet, so the
                    // setImageUrl call below has a User to write to.
                    firebaseStorageImageViewModel.getUserProfileUri(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<Uri>() {
                        @Override
                        public void onChanged(@Nullable Uri uri) {
                            if (uri != null) {
                                // Same guard as in getImageUri, in case the list has been replaced
                                // before the URI arrives.
                                if (count < mSpeakerList.size()) {
                                    mSpeakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                }

                            }

                            if ((count + 1) < mSpeakerList.size()) {
                                getUserProfilePicture(count + 1);
                            } else {
                                // Last speaker reached through the asynchronous branch; the UI
                                // step hides the progress bar and builds the per-session speaker
                                // lists as in the first branch.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);

                                        if ((count + 1) < mSpeakerList.size()) {
                                            getUserProfilePicture(count + 1);
                                        } else {


                                            for (Session session : sessionArrayList) {

                                                ArrayList<Speaker> speakers = new ArrayList<>();
                                                for (Speaker speaker : mSpeakerList) {
                                                    if (speaker.getSessionIdList() != null) {
                                                        if (speaker.getSessionIdList().get(session.getSessionId()) != null) {

                                                            speakers.add(speaker);

                                                        }
                                                    }

                                                }
                                                session.setSpeakers(speakers);

                                            }

                                            speakerSessionAdapter.updateSessionList(sessionArrayList);


                                        }


                                    }
                                });


                            }
                        }
                    });


                }

            } else {

                // A speaker without a User gets no image lookup, and the walk moves straight to
                // the next index.
                if ((count + 1) < mSpeakerList.size()) {
                    getUserProfilePicture(count + 1);
                } else {


                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            if ((count + 1) < mSpeakerList.size()) {
                                getUserProfilePicture(count + 1);
                            } else {


                                for (Session session : sessionArrayList) {

                                    ArrayList<Speaker> speakers = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null) {
                                            if (speaker.getSessionIdList().get(session.getSessionId()) != null) {

                                                speakers.add(speaker);

                                            }
                                        }

                                    }
                                    session.setSpeakers(speakers);

                                }

                                speakerSessionAdapter.updateSessionList(sessionArrayList);


                            }


                        }
                    });

                }

            }

        } catch (IndexOutOfBoundsException e) {
            // An out-of-range index ends the chain here, and the progress bar is left as it was.
            e.printStackTrace();

        }
    }
}
