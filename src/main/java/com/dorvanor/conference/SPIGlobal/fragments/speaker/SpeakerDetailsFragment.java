/*
 * Shows one speaker's profile: a header with the name, average rating, review count and photo,
 * above a two-tab pager holding the details and my-review child fragments. The speaker comes in as
 * a parcelable argument, read in onCreate, where a session view model is also prepared for the
 * current event. onCreateView fills the header and starts a session-by-session attendance walk.
 * Every onStart rebuilds the pager and adds one to an Android view counter for the speaker in the
 * Realtime Database.
 */
package com.dorvanor.conference.SPIGlobal.fragments.speaker;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.SpeakerDetailsPageAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.SessionViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

import java.util.Set;

public class SpeakerDetailsFragment extends ThemedFragment {
    /**
     * Bundle key shared by newInstance and onCreate. The inner details fragment uses the same
     * string for its own arguments.
     */
    private static final String SPEAKER_TAG = "speaker_object";
    /**
     * Simple class name, used as the log tag for the attendance walk.
     */
    public static final String SPEAKER_FRAG_TAG = SpeakerDetailsFragment.class.getSimpleName();
    private Speaker speaker;
    private FragmentActivity fragmentActivity;
    private TextView mPersonName;
    private ImageView mPersonProfilePhoto;
    private RatingBar mPersonRatingBar;
    private TextView mPersonRatingCountText;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SpeakerDetailsPageAdapter speakerDetailsPageAdapter;
    /**
     * Set to this fragment in onCreateView and passed to observe, so LiveData delivery follows
     * this fragment's lifecycle.
     */
    private LifecycleOwner lifecycleOwner;

    private SessionViewModel sessionViewModel;
    private ChildEventListener eventSessionParticipantsChildListener;
    private DatabaseReference eventSessionParticipantsDatabaseReference;
    private DatabaseReference eventSessionDatabaseReference;

    // starts as true, which skips the per-session attendance checks
    public boolean isUserParticipating = true;
    public SpeakerDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the speaker in the arguments bundle rather than a field, so a fragment the system
     * recreates still has it when onCreate reads it back.
     */
    public static SpeakerDetailsFragment newInstance(Speaker speaker) {
        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A speaker argument is required: without one, speaker stays null and onCreateView reads
        // it without a check.
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // The view model is bound to a repository for the event id kept in preferences. It must be
        // ready before onCreateView starts the attendance walk.
        sessionViewModel = ViewModelHelper.getViewModelProvider(this.getActivity(), null).get(SessionViewModel.class);
        // initialize
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(this.getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speaker_details, container, false);
        fragmentActivity = getActivity();

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);
        mPersonProfilePhoto = view.findViewById(R.id.image_person_profile_photo);
        mPersonName = view.findViewById(R.id.text_person_name);
        mPersonRatingBar = view.findViewById(R.id.rating_bar_person);
        mPersonRatingCountText = view.findViewById(R.id.text_person_ratings_count);

        // The toolbar title is left empty; the name is shown in the header below.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        mPersonName.setText((speaker.getSpeakerUserObject().getFirstName()) + " " + speaker.getSpeakerUserObject().getLastName());
        mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
        // The review count is shown in brackets, so 12 reviews gives "(12)".
        mPersonRatingCountText.setText("(" + speaker.getTotalReviews() + ")");


        lifecycleOwner = this;
        // With no image URL the large placeholder is set directly. Otherwise the same placeholder
        // is given to the loader, along with the stored orientation.
        if(speaker.getSpeakerUserObject().getImageUrl() != null) {
            UiUtil.loadImageCircle(getContext(),
                    speaker.getSpeakerUserObject().getImageUrl(),
                    R.drawable.img_placeholder_profile_photo_large,
                    mPersonProfilePhoto, speaker.getSpeakerUserObject().getImageOrientation());
        } else {
            mPersonProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
        }
        // Starts the attendance walk at the first session index. While isUserParticipating is
        // still true, the walk logs and returns at once.
        determineSpeakerSessionsAttending(0);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this fragment builds a fresh adapter and child
        // pages and counts another view.
        setupViewPager(viewPager);
        runTransaction();
    }

    /**
     * Atomically increments event-speakers/<event>/<speaker>/views/android. Firebase can call
     * doTransaction more than once if the value changes concurrently, so the handler only reads
     * and writes mutableData. The completion result is ignored. Exceptions thrown while building
     * the path or starting the transaction are printed and swallowed.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("event-speakers")
                    .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                    .child(speaker.getSpeakerKey())
                    .child("views")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            }
                            // A missing node counts as zero, so null becomes 1 and an existing 5
                            // becomes 6. The value is cast to long, the type the database returns
                            // for whole numbers.
                            long value = 0;
                            if (mutableData.getValue() != null) {
                                value = (long) mutableData.getValue();
                            }

                            value++;
                            mutableData.setValue(value);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is built on the child fragment manager, so its pages belong to this fragment.
     * Both pages are added before setAdapter, and setupWithViewPager then creates one tab per
     * page.
     */
    private void setupViewPager(ViewPager viewPager) {
        SpeakerDetailsPageAdapter adapter = new SpeakerDetailsPageAdapter(getChildFragmentManager());
        speakerDetailsPageAdapter = adapter;

        adapter.addFragment(SpeakerInnerDetailsFragment.newInstance(speaker), "Details");
        adapter.addFragment(SpeakerMyReviewFragment.newInstance(speaker), "My Review");
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Walks the speaker's session ids one per call, with count as the index to check. For that
     * index it observes the user's attendance record for the session. When a snapshot arrives, the
     * flag becomes true if the session is open to all and ratable, and the method recurses with
     * count + 1. The walk ends when count equals the number of ids, when the picked id is blank,
     * or once isUserParticipating is true, because no observer is registered in those cases.
     * Exceptions are printed and swallowed.
     */
    private void determineSpeakerSessionsAttending(int count){
        try {
            if (speaker.getSessionIdList() != null) {
                Set<String> speakerSessionIdSet = speaker.getSessionIdList().keySet();
                if (speakerSessionIdSet.size() == count) {
                    Log.d(SPEAKER_FRAG_TAG, "Count has already exceeded session list size. Ending.");
                } else {
                    // Doing this to get session id using index and not hash.
                    int ctr = 0;
                    String currentSessionId = "";
                    for (String sessionId : speakerSessionIdSet) {
                        if(ctr == count){
                            currentSessionId = sessionId;
                        }
                        ctr++;
                    }

                    Log.d(SPEAKER_FRAG_TAG, "Processing session for count " + count + ": " + currentSessionId);

                    // An id made only of whitespace leaves this check false and ends the walk
                    // without observing anything.
                    if(!currentSessionId.trim().isEmpty()) {
                        String sessionIdToBeChecked = currentSessionId;
                        if(!isUserParticipating) {   // if user is not yet recorded as a participant to session
                            sessionViewModel.removeAllObservers(lifecycleOwner);
                            // Needs a signed-in Firebase user. The observer calls back into this
                            // method, so each delivered snapshot advances the walk by one session.
                            sessionViewModel.getSessionAttendanceDetails(ConstantsHelper.getPrefsEventId(fragmentActivity), sessionIdToBeChecked, ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<DataSnapshot>() {
                                @Override
                                public void onChanged(@Nullable DataSnapshot dataSnapshot) {
                                    if (dataSnapshot != null) {
                                        Session session = dataSnapshot.getValue(Session.class);
                                        if (session != null && session.isOpenToAll() && session.isRatable()) {
                                            isUserParticipating = true;
                                        }
                                    }
                                    // until all session is determined.
                                    determineSpeakerSessionsAttending(count + 1);
                                }
                            });
                        } else {
                            Log.d(SPEAKER_FRAG_TAG, "User is already participating. Ignoring check on session " + currentSessionId);
                        }
                    } else {
                        Log.d(SPEAKER_FRAG_TAG, "Session is empty. Doing nothing.");
                    }
                }
            } else {
                Log.w(SPEAKER_FRAG_TAG,"Speaker list is null. Unable to determine speaker session attendance");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
