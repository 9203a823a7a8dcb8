/*
 * Resolves download URLs for images kept in Firebase Storage and hands each one back as LiveData
 * that is filled once the asynchronous lookup completes. The two-argument constructor opens the
 * storage bucket and builds one folder reference per event image kind from the event id, plus one
 * reference for the user from the user id. It also records itself in a static field that
 * getsInstance reads. The getters ask these references for a download URL, attach a completion
 * listener and return the LiveData at once. The listener later posts the URL on success, or null
 * on failure or an empty result, so callers must observe the LiveData rather than read it
 * immediately.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;

public class FirebaseStorageImageRepository {
    private FirebaseStorage firebaseStorage;

    /**
     * Event folder references are built once in the constructor and stay null when the event id is
     * null or empty, so the event image getters need an instance built with a non-empty event id.
     */
    private StorageReference speakerStorageReference;
    private StorageReference newsfeedStorageReference;
    private StorageReference sponsorsStorageReference;
    private StorageReference eventBannerStorageReference;
    private StorageReference userProfileStorageReference;

    /**
     * Only the two-argument constructor sets this; the no-argument constructor leaves it as it
     * was, so getsInstance returns the last instance built with arguments, or null if there is
     * none.
     */
    private static FirebaseStorageImageRepository sInstance;


    public static FirebaseStorageImageRepository getsInstance() {
        return sInstance;
    }

    public FirebaseStorageImageRepository() {
    }


    public FirebaseStorageImageRepository(@Nullable String eventId, @Nullable String uId) {
        sInstance = this;
        firebaseStorage = FirebaseStorage.getInstance("gs://storage-bucket.example");
        // The length check treats an empty event id like a null one, so no event reference is
        // built from it.
        if (eventId != null && eventId.length() > 0) {
            speakerStorageReference = StorageHelper.getStorageRefForReadingSpeakers(firebaseStorage, eventId);
            newsfeedStorageReference = StorageHelper.getStorageRefForReadingPosts(firebaseStorage, eventId);
            sponsorsStorageReference = StorageHelper.getStorageRefForEventPartners(firebaseStorage, eventId);
            eventBannerStorageReference = StorageHelper.getStorageRefForEventBanner(firebaseStorage, eventId);
        }
        // Only null is excluded here; an empty user id is still passed on to build the user
        // reference.
        if (uId != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, uId);
        }
    }

    public LiveData<Uri> getSpeakerProfilePicture(String speakerId) {
        MutableLiveData<Uri> data = new MutableLiveData<>();
        // The file name is the speaker id plus ".jpg": id "s12" reads "s12.jpg" inside the speaker
        // folder. The call returns at once, and the URL arrives later on the listener.
        speakerStorageReference.child(speakerId + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // A failed task and a successful task with no result both post null, so observers
                // always get a value and must treat null as "no picture".
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });

        // This is returned before the listener fires, so its value stays unset until the lookup
        // completes.
        return data;
    }

    public LiveData<Uri> getNewsFeedPostPicture(String newsfeedKey) {
        MutableLiveData<Uri> data = new MutableLiveData<>();
        // Posts follow the same naming rule as speakers: key "k1" is read as "k1.jpg" under the
        // posts folder.
        newsfeedStorageReference.child(newsfeedKey + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }


    public LiveData<Uri> getUserProfilePicture(@Nullable String uId) {
        MutableLiveData<Uri> data = new MutableLiveData<>();
        // A non-null id replaces the stored user reference, so a later call with a null id reuses
        // the last user asked for.
        if (uId != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, uId);
        }
        // If there is no id now and none from the constructor, no lookup starts and the returned
        // LiveData never receives a value.
        if (userProfileStorageReference != null) {

            // The user reference points at the image itself, so no file name is appended, unlike
            // the keyed getters.
            userProfileStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            data.postValue(task.getResult());
                        } else {
                            data.postValue(null);
                        }
                    } else {
                        data.postValue(null);
                    }
                }
            });
        }


        return data;
    }

    public LiveData<Uri> getSponsorPicture(String sponsorKey) {
        MutableLiveData<Uri> data = new MutableLiveData<>();
        // Sponsor images follow the same "<key>.jpg" rule under the partners folder.
        sponsorsStorageReference.child(sponsorKey + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

    public LiveData<Uri> getEventLogoImage() {
        MutableLiveData<Uri> data = new MutableLiveData<>();

        // The banner reference is used directly with no child name, so each event resolves a
        // single image.
        eventBannerStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });

        return data;
    }


}
