/*
 * Declares a repository for conference notifications with a static instance slot, a database
 * handle and a reference. Neither constructor assigns any of them.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.SPIGlobal.models.ConferenceNotifications;

import java.util.List;

public class ConferenceNotificationsRepository {
    private static ConferenceNotificationsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference conferenceNotificationsDatabaseReference;

    public ConferenceNotificationsRepository() {
    }

    public ConferenceNotificationsRepository(String currentEventKey) {
    }

    /**
     * Returns a fresh MutableLiveData that nothing is ever posted to, so its observers are never
     * called, whatever isAnnouncements holds.
     */
    public LiveData<List<ConferenceNotifications>> getNotificationsList(Boolean isAnnouncements) {
        final MutableLiveData<List<ConferenceNotifications>> data = new MutableLiveData<>();

        if (isAnnouncements) {
        }

        return data;
    }


}
