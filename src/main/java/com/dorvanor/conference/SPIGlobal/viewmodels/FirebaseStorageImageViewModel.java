/*
 * Hands out image Uri LiveData from an injected repository for speakers, newsfeed posts, the event
 * logo, sponsors and users, and lets a screen detach its observers from the last one handed out.
 * init must run before any getter, because every getter dereferences the repository field and
 * would throw NullPointerException otherwise. Each getter overwrites the single imageUri field, so
 * removeObservers reaches only the most recently requested image, while observers on earlier
 * returned LiveData stay attached.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;

public class FirebaseStorageImageViewModel extends ViewModel {

    private FirebaseStorageImageRepository imageRepository;
    /**
     * Shared by all five getters and holding whichever LiveData was requested last.
     */
    private LiveData<Uri> imageUri;

    public void init(FirebaseStorageImageRepository firebaseStorageImageRepository) {
        this.imageRepository = firebaseStorageImageRepository;
    }

    public LiveData<Uri> getSpeakerProfileUri(@NonNull String speakerId) {
        imageUri = imageRepository.getSpeakerProfilePicture(speakerId);
        return imageUri;
    }

    public LiveData<Uri> getNewsfeedPostImage(@NonNull String newsFeedKey) {
        imageUri = imageRepository.getNewsFeedPostPicture(newsFeedKey);
        return imageUri;
    }

    public LiveData<Uri> getEventLogoImage() {
        imageUri = imageRepository.getEventLogoImage();
        return imageUri;
    }

    public LiveData<Uri> getSponsorImage(@NonNull String sponsorKey) {
        imageUri = imageRepository.getSponsorPicture(sponsorKey);
        return imageUri;
    }

    public LiveData<Uri> getUserProfileUri(@NonNull String uid) {
        imageUri = imageRepository.getUserProfilePicture(uid);
        return imageUri;
    }

    public void removeObservers(@NonNull LifecycleOwner lifecycleOwner) {
        if(imageUri != null)
            imageUri.removeObservers(lifecycleOwner);
    }

}
