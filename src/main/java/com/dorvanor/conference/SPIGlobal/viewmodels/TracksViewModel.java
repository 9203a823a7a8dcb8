/*
 * Fetches the track list from a repository as LiveData for screens to observe, and keeps the
 * reference so a given owner's observers can be removed. init supplies the repository and must
 * come before getTrackList, and every call to getTrackList replaces the stored LiveData.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.Track;
import com.dorvanor.conference.SPIGlobal.repositories.TracksRepository;

import java.util.List;

public class TracksViewModel extends ViewModel {

    private LiveData<List<Track>> trackList;
    private TracksRepository tracksRepository;

    public void init(TracksRepository tracksRepository) {
        this.tracksRepository = tracksRepository;
    }

    public LiveData<List<Track>> getTrackList() {
        trackList = tracksRepository.getTrackList();
        return trackList;
    }

    public void removeObservers(@NonNull LifecycleOwner lifecycleOwner) {
        // Skipped when getTrackList has not run yet.
        if(trackList != null)
            trackList.removeObservers(lifecycleOwner);
    }
}
