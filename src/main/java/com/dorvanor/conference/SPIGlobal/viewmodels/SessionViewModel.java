/*
 * Exposes a repository's session data as LiveData: the event's session list, a single session, the
 * sessions a user joined, keyword data for all sessions or for one, and a user's attendance record
 * for a session. Each getter forwards its arguments to the repository on every call and stores the
 * result in a field of its own, so six separate sources can be live at once. removeAllObservers
 * walks all six fields and detaches the given owner from each one that has been requested. init
 * must be called first, or any getter throws NullPointerException.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;

import java.util.List;

public class SessionViewModel extends ViewModel{

    private SessionsRepository sessionsRepository;
    private LiveData<List<Session>> sessionsList;
    private LiveData<Session> sessionLiveData;
    private LiveData<List<String>> joinedSessionsIdList;
    private LiveData<List<String>> singleSessionKeywordList;
    /**
     * These two stay raw Firebase DataSnapshot objects, so the observer does the parsing.
     */
    private LiveData<DataSnapshot> allSessionKeywordSnapshot, sessionAttendanceSnapshot;

    public void init(SessionsRepository repository) {
        this.sessionsRepository = repository;
    }

    /**
     * No caching: each call gets a new LiveData and drops the reference to the previous one, after
     * which removeAllObservers can no longer reach observers added to it. The same holds for every
     * getter below.
     */
    public LiveData<List<Session>> getSessionsList() {
        sessionsList = sessionsRepository.getEventsSessionList();
        return sessionsList;
    }

    public LiveData<Session> getSession(@NonNull String sessionKey) {
        sessionLiveData = sessionsRepository.getEventSession(sessionKey);
        return sessionLiveData;
    }

    public LiveData<List<String>> getJoinedSessionsId(@NonNull String uid, @NonNull String eventId) {
        joinedSessionsIdList = sessionsRepository.getJoinedSessionsIds(uid, eventId);
        return joinedSessionsIdList;
    }

    /**
     * Covers all sessions of the event as one snapshot, unlike getSingleSessionKeywordList, which
     * yields a List of strings for a single session.
     */
    public LiveData<DataSnapshot> getAllSessionKeywords(@NonNull String eventId) {
        allSessionKeywordSnapshot = sessionsRepository.getAllSessionKeywords(eventId);
        return allSessionKeywordSnapshot;
    }

    public LiveData<List<String>> getSingleSessionKeywordList(@NonNull String sessionId, @NonNull String eventId) {
        singleSessionKeywordList = sessionsRepository.getSessionKeywords(sessionId, eventId);
        return singleSessionKeywordList;
    }

    /**
     * Arguments run eventId, sessionId, uid, whereas getSingleSessionKeywordList takes sessionId
     * before eventId; swapping two Strings still compiles.
     */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(@NonNull String eventId,
                                                                     @NonNull String sessionId,
                                                                     @NonNull String uid) {
        sessionAttendanceSnapshot = sessionsRepository.getSessionAttendanceDetails(eventId, sessionId, uid);
        return sessionAttendanceSnapshot;
    }

    /**
     * Only the owner passed in is detached; observers registered on the same LiveData under other
     * lifecycle owners remain.
     */
    public void removeAllObservers(@NonNull LifecycleOwner lifecycleOwner) {
        if(singleSessionKeywordList != null)
            singleSessionKeywordList.removeObservers(lifecycleOwner);
        if(allSessionKeywordSnapshot != null)
            allSessionKeywordSnapshot.removeObservers(lifecycleOwner);
        if(joinedSessionsIdList != null)
            joinedSessionsIdList.removeObservers(lifecycleOwner);
        if(sessionLiveData != null)
            sessionLiveData.removeObservers(lifecycleOwner);
        if(sessionsList != null)
            sessionsList.removeObservers(lifecycleOwner);
        if(sessionAttendanceSnapshot != null)
            sessionAttendanceSnapshot.removeObservers(lifecycleOwner);
    }

}
