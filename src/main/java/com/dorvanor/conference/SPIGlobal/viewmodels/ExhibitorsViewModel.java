/*
 * Provides the partner list as LiveData, filtered by the isExhibitor flag, which is passed
 * straight to the repository set in init.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.repositories.ExhibitorsRepository;

import java.util.List;

public class ExhibitorsViewModel extends ViewModel {
    private LiveData<List<EventPartners>> exhibitorsLiveData;

    private ExhibitorsRepository exhibitorsRepository;

    public void init(ExhibitorsRepository exhibitorsRepository) {
        this.exhibitorsRepository = exhibitorsRepository;
    }

    public LiveData<List<EventPartners>> getExhibitorsList(Boolean isExhibitor) {
        // Each call asks the repository again and overwrites the field, so removeObservers acts
        // only on the most recent list.
        exhibitorsLiveData = exhibitorsRepository.getExhibitorsList(isExhibitor);

        return exhibitorsLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (exhibitorsLiveData != null) exhibitorsLiveData.removeObservers(lifecycleOwner);
    }
}
