/*
 * Wraps a repository's speaker list as LiveData and lets a screen detach its observers from it.
 * init must run before getSpeakersList, which asks the repository again on every call and keeps
 * only the latest result for removeObservers.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.repositories.SpeakerRepository;

import java.util.List;

public class SpeakerViewModel extends ViewModel {

    private SpeakerRepository speakerRepository;
    private LiveData<List<Speaker>> speakersList;

    public void init(SpeakerRepository speakerRepository) {
        this.speakerRepository = speakerRepository;
    }

    public LiveData<List<Speaker>> getSpeakersList() {
        speakersList = speakerRepository.getListOfSpeakers();
        return speakersList;
    }

    /**
     * The null check lets this be called before the list was ever requested.
     */
    public void removeObservers(@NonNull LifecycleOwner lifecycleOwner) {
            if(speakersList != null)
                speakersList.removeObservers(lifecycleOwner);
    }
}
