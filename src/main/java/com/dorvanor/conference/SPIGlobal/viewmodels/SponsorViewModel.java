/*
 * Holds the event partners list fetched from a repository as LiveData so a screen can observe it
 * and later detach. getSponsorsList needs init to have set the repository, and it requests a new
 * LiveData on every call; removeObservers reaches only the one from the latest call.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.repositories.SponsorRepository;

import java.util.List;

public class SponsorViewModel extends ViewModel {

    private SponsorRepository sponsorRepository;
    private LiveData<List<EventPartners>> eventPartnersList;

    public void init(SponsorRepository sponsorRepository) {
    this.sponsorRepository = sponsorRepository;
}

    public LiveData<List<EventPartners>> getSponsorsList() {
        eventPartnersList = sponsorRepository.getSponsorsList();
        return eventPartnersList;
    }

    /**
     * Does nothing if getSponsorsList has never been called.
     */
    public void removeObservers(@NonNull LifecycleOwner lifecycleOwner) {
        if(eventPartnersList != null)
            eventPartnersList.removeObservers(lifecycleOwner);
    }
}
