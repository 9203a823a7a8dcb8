/*
 * Keeps the event documents list and one selected document as LiveData from the repository set by
 * init, fetching each lazily on first request.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.EventDocuments;
import com.dorvanor.conference.SPIGlobal.repositories.EventDocumentsRepository;

import java.util.List;

public class EventDocumentsViewModel extends ViewModel {
    private LiveData<List<EventDocuments>> eventDocumentsList;
    private LiveData<EventDocuments> eventDocument;

    private EventDocumentsRepository eventDocumentsRepository;

    public void init(EventDocumentsRepository eventDocumentsRepository) {
        this.eventDocumentsRepository = eventDocumentsRepository;
    }

    public LiveData<List<EventDocuments>> getEventDocumentList() {
        if (eventDocumentsList == null) {
            eventDocumentsList = eventDocumentsRepository.getEventDocumentsList();
        }
        return eventDocumentsList;
    }

    public LiveData<EventDocuments> getEventDocument(@NonNull String eventDocumentKey) {
        // Only the first key is used: after the first call the cached LiveData is returned for any
        // key, so showing another document needs a new ViewModel.
        if (eventDocument == null) {
            eventDocument = eventDocumentsRepository.getEventDocument(eventDocumentKey);
        }

        return eventDocument;
    }

    /**
     * Detaches the owner from the single document only; observers on the list stay attached.
     */
    public void removeAllObservers(LifecycleOwner lifecycleOwner) {
        if (eventDocument != null)
            eventDocument.removeObservers(lifecycleOwner);
    }
}
