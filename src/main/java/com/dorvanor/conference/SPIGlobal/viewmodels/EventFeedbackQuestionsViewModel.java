/*
 * Supplies feedback questions as LiveData from the repository passed to init, requesting them once
 * and reusing the result.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.EventFeedbackQuestion;
import com.dorvanor.conference.SPIGlobal.repositories.EventFeedbackQuestionsRepository;

import java.util.List;

public class EventFeedbackQuestionsViewModel extends ViewModel {
    private LiveData<List<EventFeedbackQuestion>> eventFeedbackQuestionsList;

    private EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository;

    /**
     * Has to run before getEventFeedbackQuestionsList, since the repository field starts null.
     */
    public void init(EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository) {
        this.eventFeedbackQuestionsRepository = eventFeedbackQuestionsRepository;
    }

    public LiveData<List<EventFeedbackQuestion>> getEventFeedbackQuestionsList() {
        if (eventFeedbackQuestionsList == null) {
            eventFeedbackQuestionsList = eventFeedbackQuestionsRepository.getFeedbackQuestions();
        }
        return eventFeedbackQuestionsList;
    }

    /**
     * Drops every observer tied to the given owner on the cached list, and does nothing if the
     * list was never requested.
     */
    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (eventFeedbackQuestionsList != null)
            eventFeedbackQuestionsList.removeObservers(lifecycleOwner);
    }
}
