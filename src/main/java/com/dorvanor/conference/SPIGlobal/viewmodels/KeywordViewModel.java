/*
 * Supplies keyword lists for an event and for one user from an injected repository, keeping the
 * LiveData so a screen can later detach its observers. The event list is fetched once and reused,
 * while the user list is fetched anew on each call and takes the event keyword list as input,
 * which the caller has to obtain first. init must run before either getter.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.repositories.KeywordRepository;

import java.util.List;

public class KeywordViewModel extends ViewModel {

    private KeywordRepository keywordRepository;
    private LiveData<List<Keyword>> eventKeywordList, userKeywordList;

    public void init(KeywordRepository keywordRepository) {
        this.keywordRepository = keywordRepository;
    }

    /**
     * The first call asks the repository; later calls return the same LiveData without going back
     * to it, even if init has since set a different repository.
     */
    public LiveData<List<Keyword>> getEventKeywordList () {
        if(eventKeywordList == null) {
            eventKeywordList = keywordRepository.getEventKeywordList();
        }
        return eventKeywordList;
    }

    public LiveData<List<Keyword>> getUserKeywordList(@NonNull String eventId,
                                                      @NonNull String uid,
                                                      @NonNull List<Keyword> eventKeywordList) {
        // Overwrites the previous reference, so removeAllObservers detaches only the latest user
        // list.
        userKeywordList = keywordRepository.getUserKeywordList(eventId, uid, eventKeywordList);
        return userKeywordList;
    }

    public void removeAllObservers(@NonNull LifecycleOwner lifecycleOwner) {
        if(eventKeywordList != null) {
            eventKeywordList.removeObservers(lifecycleOwner);}
        if(userKeywordList != null) {
            userKeywordList.removeObservers(lifecycleOwner); }
    }
}
