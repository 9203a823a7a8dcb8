/*
 * Shows the live questions of one conference session and lets the signed-in user like, unlike or
 * ask them, backed by the Firebase Realtime Database. onCreateView builds references for the
 * session's questions, the per-user like flags and the current user's participant node. It also
 * builds the listeners, which onStart attaches and onStop removes. Each added or changed question
 * is read twice more, first its like flag for this user (checkLikedStatus) and then its author
 * (callUserDetailsListener). Only then is it put into the shared eventSessionQuestions list, which
 * is re-sorted by likes and handed to the adapter. The participation flag set by the participant
 * listener gates liking, unliking and asking, and is copied to a parent SessionDetailsFragment.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SessionLiveQuestionsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventSessionQuestion;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class SessionLiveQaFragment extends ThemedFragment implements SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks {

    private static final String TAG = SessionLiveQaFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when the write-question button opens
     * WriteQuestionActivity.
     */
    public static final int REQUEST_CODE_WRITE_QUESTION = 1;

    private TextView writeQuestionButtonText;

    private Session session;
    private static final String ARG_SESSION = "session";

    private Event event;
    private DatabaseReference eventSessionQuestionsDatabaseReference;
    private DatabaseReference eventSessionQuestionLikesDatabaseReference;
    private DatabaseReference eventSessionParticipantsDatabaseReference;

    /**
     * Shared by all callbacks and rebuilt empty on each onCreateView. A question enters it only
     * after its like and author reads complete, and callUserDetailsListener removes an earlier
     * entry with the same id first, so it holds one copy per question id.
     */
    private ArrayList<EventSessionQuestion> eventSessionQuestions;

    private ChildEventListener eventSessionQuestionLikesChildListener;
    private ChildEventListener eventSessionParticipantsChildListener;
    private ChildEventListener eventSessionQuestionsChildListener;

    private RecyclerView sessionQuestionsRecyclerView;
    private SessionLiveQuestionsAdapter eventSessionAdapter;
    /**
     * Starts true, so liking and asking work until the participant listener reports the "logs"
     * child removed. It is set true again when "logs" is added or changed.
     */
    private boolean isUserParticipating = true;

    public SessionLiveQaFragment() {

    }

    /**
     * The session travels as a Parcelable under ARG_SESSION and is read back in onCreate. A
     * fragment built without these arguments keeps session null, and onCreateView then fails at
     * session.getSessionId().
     */
    public static SessionLiveQaFragment newInstance(Session session) {
        SessionLiveQaFragment fragment = new SessionLiveQaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is recreated here, so a recreated view starts empty. Attaching the questions
        // listener in onStart replays every existing question through onChildAdded, which refills
        // it.
        event = ConferenceApplication.getInstance().getEvent();
        eventSessionQuestions = new ArrayList<>();

        // The path ends in the current user's uid, so every child event below describes this
        // user's participation in this session.
        eventSessionParticipantsDatabaseReference =
                DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        event.getEventId(),
                        session.getSessionId(),
                        ConferenceApplication.getInstance().getFirebaseUser().getUid()
                );

        eventSessionParticipantsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child added: " + dataSnapshot.toString());

                // Only the "logs" child decides participation; any other child is logged and
                // ignored.
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child changed: " + dataSnapshot.toString());

                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());

                // Losing the "logs" child revokes participation locally and in the parent
                // fragment, so later like, unlike and ask taps show the prohibition toast.
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = false;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //Do nothing
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        };

        eventSessionQuestionsDatabaseReference
                = DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        event.getEventId(),
                        session.getSessionId()
        );

        // keepSynced(true) keeps the local Firebase cache of this path current even while no
        // listener is attached.
        eventSessionQuestionsDatabaseReference.keepSynced(true);

        eventSessionQuestionsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child added: " + dataSnapshot.toString());
                // The key is not part of the stored value, so the question id is copied from the
                // snapshot key. The question is not listed yet; checkLikedStatus starts the reads
                // that add it.
                EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A change runs the same chain as an add. callUserDetailsListener replaces the old
                // entry by id, so an updated like count moves the question to its new sorted
                // position instead of duplicating it.
                EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());
                EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                //remove the question from the local list
                for (int index = 0; index < eventSessionQuestions.size(); index++) {
                    EventSessionQuestion questionFromList = eventSessionQuestions.get(index);

                    if (eventSessionQuestion.getQuestionId().equals(questionFromList.getQuestionId())) {
                        eventSessionQuestions.remove(index);
                        break;
                    }
                }

                eventSessionAdapter.removeData(eventSessionQuestion);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //Do nothing
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        };

        eventSessionQuestionLikesDatabaseReference
                = DatabaseTablesHelper.getEventSessionQuestionLikesDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        event.getEventId(),
                        session.getSessionId()
        );

        eventSessionQuestionLikesDatabaseReference.keepSynced(true);

        View rootView = inflater.inflate(R.layout.fragment_session_live_qa, container, false);

        writeQuestionButtonText = rootView.findViewById(R.id.text_write_question_button);
        writeQuestionButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A toast is shown unless the user participates or the session is both open to all
                // and ratable. For example, not participating with openToAll true and ratable
                // false shows the toast; not participating with both true opens the question
                // screen.
                if (!isUserParticipating && (!session.isOpenToAll() || !session.isRatable())) {
                    // getString needs the fragment to be attached to a context; catching here
                    // keeps a late click from crashing.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_prohibited_interaction_session));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Intent writeQuestionActivityIntent = WriteQuestionActivity.newIntent(getContext(), session);
                    startActivityForResult(writeQuestionActivityIntent, REQUEST_CODE_WRITE_QUESTION);

                    // The cast requires the host activity to be an AppCompatActivity.
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) getActivity());
                }
            }
        });

        sessionQuestionsRecyclerView = rootView.findViewById(R.id.recycler_view_session_questions);
        sessionQuestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passing this as the interaction callbacks routes like and unlike taps in the list to
        // likeQuestion and unlikeQuestion below.
        eventSessionAdapter = new SessionLiveQuestionsAdapter(getContext(), getParentFragment(), this, mThemeUtil);
        sessionQuestionsRecyclerView.setAdapter(eventSessionAdapter);

        checkIfUserIsParticipating();

        return rootView;
    }

    private void checkIfUserIsParticipating() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners run only between onStart and onStop. The null checks skip attaching if
        // onCreateView never assigned the references. The likes reference gets no listener; it is
        // read once per question and written on like or unlike.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.addChildEventListener(eventSessionQuestionsChildListener);
        }

        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.addChildEventListener(eventSessionParticipantsChildListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The same listener instances added in onStart must be removed here. Otherwise each stop
        // and start would stack another listener and deliver every event more than once.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.removeEventListener(eventSessionQuestionsChildListener);
        }


        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.removeEventListener(eventSessionParticipantsChildListener);
        }
    }

    /**
     * Reads likes/{questionId}/{uid} once. Any stored Boolean counts as liked and a missing node
     * as not liked. likeQuestion writes true, and unlikeQuestion writes null, which deletes the
     * node. The author read is chained inside the callback, so it always runs after the like flag
     * is set.
     */
    private void checkLikedStatus(final EventSessionQuestion eventSessionQuestion) {

        Query checkLikedStatusQuery = eventSessionQuestionLikesDatabaseReference
                .child(eventSessionQuestion.getQuestionId())
                .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

        // Keeping the per-question like node synced lets repeated reads for the same question be
        // answered from the local cache.
        checkLikedStatusQuery.keepSynced(true);
        checkLikedStatusQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Log.d(TAG, "Received like list: " + dataSnapshot.toString());
                    if (dataSnapshot.getValue(Boolean.class) != null) {
                        //User liked
                        Log.d(TAG, "User liked");
                        eventSessionQuestion.setLiked(true);
                    } else {
                        Log.d(TAG, "User did not like");
                    eventSessionQuestion.setLiked(false);

                    }

                    callUserDetailsListener(eventSessionQuestion);

                } else {
                    // With no snapshot the author read is never started, so this question does not
                    // reach the list or the adapter.
                    Log.w(TAG, "event-session-question-likes datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation the chain stops here as well, and the question is not shown.
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the asker's User record once, then replaces any earlier copy of the question, appends
     * it, sorts and pushes the whole list to the adapter. Example: list [A(5 likes), B(2)]; B
     * changes to 7, giving [A(5), B(7)] after the append and [B(7), A(5)] after sorting.
     */
    private void callUserDetailsListener(final EventSessionQuestion eventSessionQuestion) {

        Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                eventSessionQuestion.getAskedBy()
        );

        getUserDetailsQuery.keepSynced(true);

        getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // If no user record exists at askedBy, getValue returns null and the question
                    // is listed with a null author.
                    eventSessionQuestion.setAuthor(dataSnapshot.getValue(User.class));

                    //drop any earlier copy of this question from the list
                    for (int index = 0; index < eventSessionQuestions.size(); index++) {
                        EventSessionQuestion questionFromList = eventSessionQuestions.get(index);

                        if (questionFromList.getQuestionId().equals(eventSessionQuestion.getQuestionId())) {
                            eventSessionQuestions.remove(index);
                            break;
                        }
                    }

                    eventSessionQuestions.add(eventSessionQuestion);

                    sortByNumberOfLikes();
                    // The adapter receives the full sorted list on every arrival or change, not
                    // just the single question.
                    eventSessionAdapter.setData(eventSessionQuestions);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Orders newest first by comparing B to A, so timestamps 100 and 200 come out as 200, 100. A
     * pair where either question or timestamp is null compares as equal and keeps its relative
     * order.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                @Override
                public int compare(EventSessionQuestion eventSessionQuestionA, EventSessionQuestion eventSessionQuestionB) {
                    if (eventSessionQuestionA != null && eventSessionQuestionB != null &&
                            eventSessionQuestionA.getCreatedAtTimestamp() != null &&
                            eventSessionQuestionB.getCreatedAtTimestamp() != null) {

                        return eventSessionQuestionB.getCreatedAtTimestamp().compareTo(eventSessionQuestionA.getCreatedAtTimestamp());
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException cmx) {
            cmx.printStackTrace();
        }
    }

    /**
     * Orders by total likes, highest first, so counts 3, 10 and 7 become 10, 7, 3.
     * Collections.sort is stable, so ties keep list order and a just-appended question lands after
     * others with the same count.
     */
    private void sortByNumberOfLikes() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                @Override
                public int compare(EventSessionQuestion eventSessionQuestionA, EventSessionQuestion eventSessionQuestionB) {
                    Integer sessionLikeCountsA = eventSessionQuestionA.getTotalLikes();
                    Integer sessionLikeCountsB = eventSessionQuestionB.getTotalLikes();
                    return sessionLikeCountsB.compareTo(sessionLikeCountsA);
                }
            });
        } catch (ConcurrentModificationException cmx) {
            cmx.printStackTrace();
        }
    }

    @Override
    public void likeQuestion(EventSessionQuestion eventSessionQuestion) {
        // Writes true at likes/{questionId}/{uid}. The fragment's list and the question's liked
        // flag are not changed here, and the completion listener only logs success or failure.
        if (isUserParticipating) {
            eventSessionQuestionLikesDatabaseReference
                    .child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(true, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully liked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void unlikeQuestion(EventSessionQuestion eventSessionQuestion) {
        // Same gate as likeQuestion. Writing null deletes the user's like node, which
        // checkLikedStatus then reads as not liked.
        if (isUserParticipating) {
            eventSessionQuestionLikesDatabaseReference
                    .child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(null, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully unliked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the flag straight into the parent SessionDetailsFragment's field. If the parent is
     * any other fragment or there is none, only a warning is logged and the parent keeps its old
     * value.
     */
    private void updateUserParticipationState(boolean participationStatus) {
        Fragment parentFragment = getParentFragment();

        if (parentFragment instanceof SessionDetailsFragment) {
            ((SessionDetailsFragment) parentFragment).isUserParticipating = participationStatus;
        } else {
            Log.w(TAG, "Failed to update parent fragment isUserParticipating field");
        }
    }
}
