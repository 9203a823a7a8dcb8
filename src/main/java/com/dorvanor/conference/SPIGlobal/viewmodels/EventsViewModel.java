/*
 * Serves either the main event or one event's details as LiveData from the repository set by init.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;

public class EventsViewModel extends ViewModel {
    /**
     * Shared by both getters, so it holds whichever was requested last; removeObservers detaches
     * only from that one.
     */
    private LiveData<Event> eventLiveData;

    private EventsRepository eventsRepository;

    public void init(EventsRepository eventsRepository) {
        this.eventsRepository = eventsRepository;
    }

    public LiveData<Event> getMainEvent() {
        eventLiveData = eventsRepository.getMainEvent();
        return eventLiveData;
    }

    /**
     * Fetches anew on every call rather than caching.
     */
    public LiveData<Event> getEventDetails(String eventKey) {
        eventLiveData = eventsRepository.getEventDetail(eventKey);
        return eventLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (eventLiveData != null) eventLiveData.removeObservers(lifecycleOwner);
    }
}
