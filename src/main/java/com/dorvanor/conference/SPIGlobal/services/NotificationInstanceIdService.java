package com.dorvanor.conference.SPIGlobal.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "Digicon FirebaseID";

    /**
     * Runs when the Firebase registration token changes. With a user signed in, the new token is
     * stored where sign-in stores it (user-company-registration-tokens/<uid>/<company id>/<device
     * id>, the device id as SignInActivity.writePushNotifTokenToFirebaseNew picks it); with nobody
     * signed in, the next sign-in stores it.
     */
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        FirebaseUser user = ConferenceApplication.getInstance().getFirebaseUser();
        if (user == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        String deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        if (deviceId == null || deviceId.equals("null") || Build.UNKNOWN.equals(deviceId)) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                .child(user.getUid()).child(ConferenceApplication.COMPANY_ID).child(deviceId).setValue(token);
    }

}
