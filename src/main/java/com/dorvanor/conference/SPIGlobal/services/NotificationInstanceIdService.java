package com.dorvanor.conference.SPIGlobal.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "Digicon FirebaseID";

    /**
     * Runs when the Firebase registration token changes; it only requests the new token and keeps
     * nothing.
     */
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

}
