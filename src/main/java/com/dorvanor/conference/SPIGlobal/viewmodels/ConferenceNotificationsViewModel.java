/*
 * Holds the notifications list for a screen across configuration changes, fetched once from the
 * repository given to init.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.ConferenceNotifications;
import com.dorvanor.conference.SPIGlobal.repositories.ConferenceNotificationsRepository;

import java.util.List;

public class ConferenceNotificationsViewModel extends ViewModel {
    private LiveData<List<ConferenceNotifications>> conferenceDocumentsList;
    private ConferenceNotificationsRepository conferenceNotificationsRepository;

    /**
     * Must be called before getNotificationsList, which otherwise dereferences a null repository.
     */
    public void init(ConferenceNotificationsRepository notificationsRepository) {
        this.conferenceNotificationsRepository = notificationsRepository;
    }

    public LiveData<List<ConferenceNotifications>> getNotificationsList(Boolean isAnnouncement) {
        // The list is fetched on the first call only; later calls return that same LiveData even
        // if isAnnouncement differs, so one instance serves one kind of list.
        if (conferenceDocumentsList == null) {
            conferenceDocumentsList = conferenceNotificationsRepository.getNotificationsList(isAnnouncement);
        }
        return conferenceDocumentsList;
    }

}
