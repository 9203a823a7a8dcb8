/*
 * Loads an event's feedback questions once from the Realtime Database, ordered by creation
 * timestamp, and posts them as a LiveData list. The constructor resolves the event's question node
 * through DatabaseTablesHelper. getFeedbackQuestions then attaches a single-value listener to an
 * ordered query on that node and converts each child into an EventFeedbackQuestion. Null is posted
 * for an absent node, a node with no children, or a cancelled read.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.EventFeedbackQuestion;

import java.util.ArrayList;
import java.util.List;

public class EventFeedbackQuestionsRepository {

    private static EventFeedbackQuestionsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference feedbackQuestionsDatabaseReference;

    /**
     * Leaves the reference null, so getFeedbackQuestions needs an instance built with an event
     * key.
     */
    public EventFeedbackQuestionsRepository() {
    }

    public EventFeedbackQuestionsRepository(String currentEventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        this.feedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(firebaseDatabase.getReference(), currentEventKey);
    }


    public LiveData<List<EventFeedbackQuestion>> getFeedbackQuestions() {
        final MutableLiveData<List<EventFeedbackQuestion>> data = new MutableLiveData<>();
        feedbackQuestionsDatabaseReference.keepSynced(true);
        // Ordering by created_at_timestamp makes getChildren iterate in ascending order of that
        // field. Under Realtime Database ordering rules, children that lack the field sort before
        // all others.
        feedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            // Catches a node that holds a plain value with no children, so callers
                            // never receive an empty list.
                            if (dataSnapshot.getChildrenCount() <= 0) {
                                data.postValue(null);
                            } else {
                                List<EventFeedbackQuestion> mEventFeedbackQuestions = new ArrayList<>();
                                for (DataSnapshot eventQuestionDataSnapshot : dataSnapshot.getChildren()) {
                                    EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(eventQuestionDataSnapshot);
                                    mEventFeedbackQuestions.add(eventFeedbackQuestion);
                                }
                                // The list keeps the query order, so position 0 holds the question
                                // with the smallest timestamp.
                                data.postValue(mEventFeedbackQuestions);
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
}
