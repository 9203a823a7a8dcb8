/*
 * Serves user data from a repository: one user's details, the full user list and the event ids
 * tied to a user. getUserData creates a fresh MutableLiveData and lets the repository fill it;
 * getUserKeywords and checkUserNetworking then pass that same holder back to the repository, so
 * getUserData must be called first or they pass null. The list getters take their LiveData
 * straight from the repository, and removeObservers detaches an owner from the latest instance of
 * each of the three fields.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;

import java.util.List;

public class UserViewmodel extends ViewModel {

    private MutableLiveData<User> userLiveData;
    private LiveData<List<User>> userListLiveData;
    private UserRepository userRepository;
    private LiveData<List<String>> userEvents; // list of eventIds associated with a user

    public void init(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public LiveData<User> getUserData( @NonNull String uid) {
        // A new holder on each call; the earlier one is dropped and removeObservers no longer
        // reaches it.
        userLiveData = new MutableLiveData<>();
        userRepository.getUserDetails(userLiveData, uid);
        return userLiveData;
    }

    public LiveData<List<User>> getUserList() {
        userListLiveData = userRepository.getListOfUsers();
        return userListLiveData;
    }

    public LiveData<User> getUserKeywords(@NonNull String uid, @NonNull String eventId) {
        // Returns the same instance that getUserData returned, so observers added through either
        // method share one stream of values.
        userRepository.getUserKeywords(userLiveData, uid, eventId);
        return userLiveData;
    }

    public LiveData<User> checkUserNetworking(@NonNull String uid, @NonNull String eventId) {
        // Again fills the shared holder rather than creating one, and so depends on getUserData
        // having run.
        userRepository.checkUserNetworking(userLiveData, uid, eventId);
        return userLiveData;
    }

    public LiveData<List<String>> getUserEventsId(@NonNull String uid) {
        userEvents = userRepository.getUserEventsList(uid);
        return userEvents;
    }

    public void removeObservers(@NonNull LifecycleOwner lifecycleOwner) {
        if(userLiveData != null)
            userLiveData.removeObservers(lifecycleOwner);
        if(userListLiveData != null)
            userListLiveData.removeObservers(lifecycleOwner);
        if (userEvents != null)
            userEvents.removeObservers(lifecycleOwner);
    }
}
