/*
 * Fetches the FAQ list as LiveData through the repository given to init and keeps the latest
 * result so a lifecycle owner can later be detached from it.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.SPIGlobal.models.Faq;
import com.dorvanor.conference.SPIGlobal.repositories.FaqRepository;

import java.util.List;

public class FaqViewModel extends ViewModel {
    private LiveData<List<Faq>> faqLiveData;

    private FaqRepository faqRepository;

    public void init(FaqRepository faqRepository) {
        this.faqRepository = faqRepository;
    }

    public LiveData<List<Faq>> getFaqList() {
        // Not cached: every call requests a new LiveData.
        faqLiveData = faqRepository.getFaqList();

        return faqLiveData;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (faqLiveData != null) faqLiveData.removeObservers(lifecycleOwner);
    }
}
