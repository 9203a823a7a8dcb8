/*
 * Looks up a user's rating of an exhibitor, speaker or session, keeping one LiveData per kind in
 * fields so removeAllObservers can detach a lifecycle owner from all three. Each getter replaces
 * its field on every call, so that cleanup reaches only the latest LiveData of each kind.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.EventRatings;
import com.dorvanor.conference.SPIGlobal.repositories.EventRatingsRepository;

public class EventRatingsViewModel extends ViewModel {
    private static final String TAG = EventRatingsViewModel.class.getSimpleName();

    private EventRatingsRepository eventRatingsRepository;

    private LiveData<EventRatings> exhibitorEventRating;
    private MutableLiveData<EventRatings> speakerEventRating;
    private LiveData<EventRatings> sessionEventRating;

    public void init(EventRatingsRepository eventRatingsRepository) {
        this.eventRatingsRepository = eventRatingsRepository;
    }

    public LiveData<EventRatings> getExhibitorEventRating(String exhibitorKey, String userKey) {
        exhibitorEventRating = eventRatingsRepository.getExhibitorRating(exhibitorKey, userKey);

        return exhibitorEventRating;
    }

    public LiveData<EventRatings> getSpeakerEventRating(String speakerKey, String userKey) {
        // Unlike the other two getters, the speaker rating LiveData is created here and handed to
        // the repository as the target it fills.
        speakerEventRating = new MutableLiveData<>();

        eventRatingsRepository.getSpeakerRating(speakerKey, userKey, speakerEventRating);

        return speakerEventRating;
    }

    public LiveData<EventRatings> getSessionEventRating(String sessionKey, String userKey) {
        sessionEventRating = eventRatingsRepository.getSessionRating(sessionKey, userKey);

        return sessionEventRating;
    }

    /**
     * Each field is checked for null because any of the getters may not have been called yet.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (exhibitorEventRating != null)
            exhibitorEventRating.removeObservers(lifecycleOwner);

        if (speakerEventRating != null)
            speakerEventRating.removeObservers(lifecycleOwner);

        if (sessionEventRating != null)
            sessionEventRating.removeObservers(lifecycleOwner);
    }
}
