/*
 * Shows one conference session: its date and time, its venue with the duration in minutes, its
 * description, the names of its related topics looked up in the current event's keywords, and its
 * speakers. Speaker images are resolved in two passes over the speaker list. The first pass looks
 * in the event's speaker folder in Firebase Storage, and the second looks in a per-user location
 * for speakers still without an image. Each pass moves one index at a time from success or failure
 * callbacks, so only one download URL request is pending at once. When the second pass ends,
 * publishSpeakers sorts the speakers and gives them to the adapter, and onCreateView needs the
 * session argument that newInstance sets.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;

public class SessionInnerDetailsFragment extends Fragment {

    private static final String TAG = SessionInnerDetailsFragment.class.getSimpleName();
    /**
     * Bundle key shared by newInstance, which writes the session, and onCreate, which reads it
     * back.
     */
    private static final String ARG_SESSION = "session";

    /**
     * Kept so publishSpeakers can post the progress bar change to the UI thread from storage
     * callbacks.
     */
    private Activity mActivity;
    /**
     * Folder holding speaker images as files named after the speaker key; it stays null if
     * StorageHelper rejects the arguments.
     */
    private StorageReference speakerStorageReference;
    private Session session;
    private Event event;

    private TextView sessionDateTimeText, sessionVenueDurationText, sessionSummaryText,
            sessionRelatedTopicsText;
    private RecyclerView sessionSpeakersRecyclerView;
    private LinearLayout sessionSummaryLinearLayout, sessionRelatedTopicsLinearLayout,
            sessionSpeakersLinearLayout;
    private ProgressBar progressBar;
    /**
     * Starts as an empty list handed to the adapter, then points to the session's speakers; both
     * image passes index into it and write URIs into its speakers' user objects.
     */
    private ArrayList<Speaker> speakerList;
    private SpeakerAdapter speakerAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * travels in the arguments instead.
     */
    public SessionInnerDetailsFragment() { }

    /**
     * Packs the session as a Parcelable into the arguments, so it survives recreation and reaches
     * onCreate.
     */
    public static SessionInnerDetailsFragment newInstance(Session session) {
        SessionInnerDetailsFragment fragment = new SessionInnerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // On recreation the framework restores the same arguments, so the session is read back
            // here each time.
            session = getArguments().getParcelable(ARG_SESSION);
            Log.d(TAG, "Session received: " + session.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity = getActivity();
        // The application's current event supplies the keyword list used to turn session keyword
        // ids into names.
        event = ConferenceApplication.getInstance().getEvent();
        View view = inflater.inflate(R.layout.fragment_session_inner_details, container, false);

        sessionDateTimeText = (TextView) view.findViewById(R.id.text_session_date_time);
        // The timestamps are milliseconds, matching the Date constructor used for the duration
        // below.
        sessionDateTimeText.setText(DateUtil.getSessionDetailsDateTime(getContext(),
                session.getStartTimestamp(), session.getEndTimestamp()));
        sessionVenueDurationText = (TextView) view.findViewById(R.id.text_session_venue_duration);
        // The text is the venue, then " - ", then DateUtil's minute difference between start and
        // end, then " mins".
        sessionVenueDurationText.setText(session.getVenue() + " - " +
                DateUtil.retrieveTimeDifferenceInMins(new Date(session.getStartTimestamp()),
                        new Date(session.getEndTimestamp())) + " mins");

        sessionSummaryLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_summary);
        sessionSummaryText = (TextView) view.findViewById(R.id.text_session_summary);
        // A description that is null or only whitespace hides the whole summary section instead of
        // showing an empty box.
        if (session.getDescription() != null && !session.getDescription().trim().isEmpty()) {
            sessionSummaryText.setText(session.getDescription());
        }
        else {
            sessionSummaryLinearLayout.setVisibility(View.GONE);
        }

        sessionRelatedTopicsLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_related_topics);
        sessionRelatedTopicsText = (TextView) view.findViewById(R.id.text_session_related_topics);
        if (session.getKeywords() != null && !session.getKeywords().isEmpty()) {
            StringBuilder relatedTopicsStringBuilder = new StringBuilder();
            // Each session keyword id is matched against the event keywords, and the break keeps
            // only the first match. Ids with no match add nothing, so their topics are dropped.
            for (String sessionKeyword : session.getKeywords()) {
                for (Keyword eventKeyword : event.getEventKeywords()) {
                    if (sessionKeyword.equals(eventKeyword.getKeywordId())) {
                        relatedTopicsStringBuilder.append(eventKeyword.getName() + ", ");
                        break;
                    }
                }
            }
            String relatedTopicsString = relatedTopicsStringBuilder.toString();
            if (!relatedTopicsString.isEmpty()) {
                // Each name was appended with a trailing ", ", so the last two characters are cut;
                // for example, "AI, Cloud, " becomes "AI, Cloud".
                sessionRelatedTopicsText.setText(relatedTopicsString.substring(0,
                        relatedTopicsString.length() - 2));
            }
        }
        else {
            sessionRelatedTopicsLinearLayout.setVisibility(View.GONE);
        }

        sessionSpeakersLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_speakers);
        sessionSpeakersRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_session_speakers);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        try {
            // On IllegalArgumentException the reference stays null, and the first image pass skips
            // its lookups.
            speakerStorageReference = StorageHelper.getStorageRefForReadingSpeakers(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        speakerList = new ArrayList<>();
        // Only a session with speakers shows the progress bar and starts the image passes;
        // otherwise the speaker section and the bar are hidden.
        if (session.getSpeakers() != null && !session.getSpeakers().isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            speakerAdapter = new SpeakerAdapter(getContext(), speakerList);
            sessionSpeakersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            sessionSpeakersRecyclerView.setAdapter(speakerAdapter);

            // From here on, the passes read and modify the list returned by session.getSpeakers();
            // the adapter only receives data through setData in publishSpeakers.
            speakerList = session.getSpeakers();

            // Starts the first pass at index 0; control then runs through getImageUri,
            // getUserProfilePicture and publishSpeakers.
            getImageUri(0);
        } else {
            sessionSpeakersLinearLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * First pass: for speaker count, requests a download URL from the speaker folder, then
     * continues with count + 1 or, after the last index, starts getUserProfilePicture(0). Skipped
     * speakers recurse directly, so a run of skips nests calls on the stack.
     */
    private void getImageUri(int count) {
        try {
            // An index past the end does nothing, so the chain stops there.
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    if (speakerList.get(count).getSpeakerUserObject().getImageUrl() != null
                            || speakerStorageReference == null) {
                        // Speakers that already have an image are not fetched again, and without
                        // the speaker folder there is nothing to fetch from.
                        if ((count + 1) < speakerList.size()) {
                            getImageUri(count + 1);
                        } else {
                            getUserProfilePicture(0);
                        }
                    }
                    else {
                        // Speakers with a user object but no image are looked up as
                        // "<speakerKey>.jpg" in the event's speaker folder.
                        speakerStorageReference.child(speakerList.get(count).getSpeakerKey() + ".jpg")
                                .getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // The callback runs later, so the index is checked again
                                        // against the current list before it is used.
                                        if (count < speakerList.size()) {
                                            try {
                                                if (uri != null && count < speakerList.size()) {
                                                    if (speakerList.get(count) != null &&
                                                            speakerList.get(count).getSpeakerUserObject() != null) {
                                                        speakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                                    }
                                                }
                                                if ((count + 1) < speakerList.size()) {
                                                    getImageUri(count + 1);
                                                } else {
                                                    getUserProfilePicture(0);
                                                }
                                            } catch (NullPointerException e) {
                                                // A null met while storing the URI is logged, and
                                                // the chain still moves on so later speakers are
                                                // processed.
                                                e.printStackTrace();
                                                if ((count + 1) < speakerList.size()) {
                                                    getImageUri(count + 1);
                                                } else {
                                                    getUserProfilePicture(0);
                                                }
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // A failed lookup, such as a missing file, leaves this
                                        // speaker without an image and moves to the next index or
                                        // to the second pass.
                                        if ((count + 1) < speakerList.size()) {
                                            getImageUri(count + 1);
                                        } else {
                                            getUserProfilePicture(0);
                                        }
                                    }
                                });
                    }
                } else {
                    // Speakers without a user object are skipped here and are later left out by
                    // publishSpeakers.
                    if ((count + 1) < speakerList.size()) {
                        getImageUri(count + 1);
                    } else {
                        getUserProfilePicture(0);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception ends the chain early and publishes whatever images were gathered
            // so far.
            e.printStackTrace();
            publishSpeakers();
        }
    }

    /**
     * Second pass, with the same index-by-index structure as getImageUri: it asks the per-user
     * storage location for any speaker still without an image, and after the last index it calls
     * publishSpeakers.
     */
    private void getUserProfilePicture(int count) {
        try {
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    // Images found in the first pass or already present are kept, and no request
                    // is made for them.
                    if (speakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                        if ((count + 1) < speakerList.size()) {
                            getUserProfilePicture(count + 1);
                        } else {
                            publishSpeakers();
                        }
                    }
                    else {
                        // The reference comes from StorageHelper, built from the root storage and
                        // the speaker key.
                        StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), speakerList.get(count).getSpeakerKey())
                                .getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        if (count < speakerList.size()) {
                                            if (uri != null && count < speakerList.size()) {
                                                if (speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                                    speakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                                }
                                            }
                                            if ((count + 1) < speakerList.size()) {
                                                // A successful lookup stores the URI on the user
                                                // object, which publishSpeakers then passes to the
                                                // adapter.
                                                getUserProfilePicture(count + 1);
                                            } else {
                                                publishSpeakers();
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        if ((count + 1) < speakerList.size()) {
                                            getUserProfilePicture(count + 1);
                                        } else {
                                            publishSpeakers();
                                        }
                                    }
                                });
                    }
                }
                else {
                    if ((count + 1) < speakerList.size()) {
                        getUserProfilePicture(count + 1);
                    } else {
                        publishSpeakers();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // As in the first pass, an unexpected exception publishes the list rather than leaving
            // the progress bar spinning.
            publishSpeakers();
        }
    }

    /**
     * Publishes the list: hides the progress bar on the UI thread, since callbacks and catch
     * blocks may run after the view was built, keeps only speakers with a user object and gives
     * them to the adapter ordered by first name, then last name, for example "Ann Lee" before
     * "Ann Moore" before "Bob Adams".
     */
    private void publishSpeakers() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        // The new list holds the speakers to show, so the adapter never receives entries without a
        // user object.
        ArrayList<Speaker> filteredSpeakersList = new ArrayList<>();
        for(Speaker speaker : speakerList) {
            if (speaker.getSpeakerUserObject() != null) {
                filteredSpeakersList.add(speaker);
            }
        }

        sortAlphabetically(filteredSpeakersList);
        // setData replaces the adapter's empty starting list with the sorted speakers.
        speakerAdapter.setData(filteredSpeakersList);
    }

    private void sortAlphabetically(ArrayList<Speaker> speakerList) {
        try {
            // String.compareTo is case-sensitive, so uppercase sorts first; for example, "Bob"
            // comes before "ann".
            Collections.sort(speakerList, new Comparator<Speaker>() {
                public int compare(Speaker s1, Speaker s2) {
                    if (s1 == null || s2 == null || s1.getSpeakerUserObject() == null ||
                            s2.getSpeakerUserObject() == null) {
                        // A pair with a missing speaker or user object counts as equal, so that
                        // pair keeps its relative order in the stable sort.
                        return 0;
                    }
                    // Last names decide only when first names match exactly; otherwise the first
                    // names alone set the order.
                    if (s1.getSpeakerUserObject().getFirstName().equals(s2.getSpeakerUserObject().getFirstName())) {
                        return s1.getSpeakerUserObject().getLastName().compareTo(s2.getSpeakerUserObject().getLastName());
                    }
                    else {
                        return s1.getSpeakerUserObject().getFirstName().compareTo(s2.getSpeakerUserObject().getFirstName());
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
