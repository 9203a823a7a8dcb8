package com.dorvanor.conference.SPIGlobal.helpers;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;

/**
 * Builds Firebase Storage references only and never fetches anything. Reads live under
 * events/{eventId}, and user writes live under users/{uid}/uploads.
 */
public class StorageHelper {

    /**
     * Returns a valid storage reference to get event documents
     * @param rootFirebaseStorage
     * @return
     */
    public static StorageReference getStorageRefForReadingDocuments(FirebaseStorage rootFirebaseStorage, String eventId){
        // For example, eventId "e1" gives events/e1/documents.
        return rootFirebaseStorage.getReference().child("events").child(eventId).child("documents");
    }

    /**
     * Returns a valid storage reference to get event posts
     * @param rootFirebaseStorage
     * @return
     */
    public static StorageReference getStorageRefForReadingPosts(FirebaseStorage rootFirebaseStorage, String eventId){
        return rootFirebaseStorage.getReference().child("events").child(eventId).child("posts");
    }


    /**
     * Returns a valid storage reference to get speaker images profiles
     * @param rootFirebaseStorage
     * @return
     */
    public static StorageReference getStorageRefForReadingSpeakers(FirebaseStorage rootFirebaseStorage, String eventId){
        return rootFirebaseStorage.getReference().child("events").child(eventId).child("speakers");
    }
    /**
     * Returns a valid storage reference for the event activity area
     * @param rootFirebaseStorage
     * @param eventId
     * @return
     */
    public static StorageReference getStorageRefForReadingActivityArea(FirebaseStorage rootFirebaseStorage, String eventId){
        // Points at a single file rather than a folder, e.g. events/e1/activity-area.jpg.
        return rootFirebaseStorage.getReference().child("events").child(eventId).child("activity-area.jpg");
    }

    /**
     * Returns a valid storage reference for the event partners
     * IF AN EVENT ID IS PROVIDED IT RETURNS ACCORDING TO EACH EVENT
     * OTHERWISE RETURNS THE MAIN LOCATION
     * @param rootFirebaseStorage
     * @param eventId
     * @return
     */
    public static StorageReference getStorageRefForEventPartners(FirebaseStorage rootFirebaseStorage, String eventId){
        // A null eventId selects the shared events/partners folder instead of a per-event one.
        return eventId != null ?
                rootFirebaseStorage.getReference().child("events").child(eventId).child("partners") :
                rootFirebaseStorage.getReference().child("events").child("partners");
    }

    /**
     * Returns a valid storage reference to get user images profiles
     * @param rootFirebaseStorage
     * @param uid
     * @return
     */
    public static StorageReference getStorageRefForUsers(FirebaseStorage rootFirebaseStorage, String uid){
        // Read path is users/{uid}/profile.jpg, which differs from the upload path built by
        // getStorageRefWriteForUserProfile.
        return rootFirebaseStorage.getReference().child("users").child(uid).child("profile.jpg");
    }

    /**
     * Returns a valid storage reference to get event banner
     * @param rootFirebaseStorage
     * @param eventId
     * @return
     */
    public static StorageReference getStorageRefForEventBanner(FirebaseStorage rootFirebaseStorage, String eventId){
        return rootFirebaseStorage.getReference().child("events").child(eventId).child("banner.jpg");
    }
    /**
     * Returns a valid storage reference to store posts in feed
     * @param rootFirebaseStorage
     * @return
     */
    public static StorageReference getStorageRefWriteForUserPosts(FirebaseStorage rootFirebaseStorage, String eventId){
        // The path depends on the user signed in at call time. For example, uid "u1" and event
        // "e1" give users/u1/uploads/events/e1/posts.
        return ConferenceApplication.getInstance().getFirebaseUser() != null ?
                rootFirebaseStorage.getReference().child("users").child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("uploads").child("events").child(eventId).child("posts") :
                rootFirebaseStorage.getReference().child("users").child("uploads").child("events").child(eventId).child("posts");
    }

    /**
     * Returns a valid storage reference to store the user profile image
     * @param rootFirebaseStorage
     * @return
     */
    public static StorageReference getStorageRefWriteForUserProfile(FirebaseStorage rootFirebaseStorage){
        // The uid appears twice, as in users/u1/uploads/users/u1/profile.jpg. getFirebaseUser() is
        // called again for each segment.
        return ConferenceApplication.getInstance().getFirebaseUser() != null ?
                rootFirebaseStorage.getReference().child("users").child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("uploads").child("users").child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("profile.jpg") :
                rootFirebaseStorage.getReference().child("users").child("uploads").child("users").child("profile.jpg");
    }
}
