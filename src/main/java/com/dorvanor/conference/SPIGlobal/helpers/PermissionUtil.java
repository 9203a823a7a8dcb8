/*
 * Checks one runtime permission from a fixed set and, when it is missing, runs the Android request
 * flow for it. The constructor maps the permission string to a request code. isPermissionGranted
 * checks the current state and, on denial, calls evaluatePermission. That method either shows a
 * rationale dialog whose positive button calls askPermission, or calls askPermission directly.
 * Requests cast the stored Context to AppCompatActivity, so the instance must be built with such
 * an activity. The user's answer arrives later at that activity's permission result callback,
 * tagged with the request code.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.StringDef;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionUtil {

    private static final String TAG = PermissionUtil.class.getSimpleName();
    /**
     * Passed to requestPermissions so the host activity's result callback can tell which
     * permission answered; set once in the constructor.
     */
    private int mPermissionRequestCode;
    /**
     * Used both for permission checks and, cast to AppCompatActivity, as the activity that shows
     * dialogs and requests permissions.
     */
    private Context mContext;
    private String mPermission;

    //Available permissions in the app
    public static final int PERMISSION_REQUEST_CAMERA = 1;
    /**
     * Codes 1 to 4 are distinct so each permission's result can be told apart; a string outside
     * the constructor's cases leaves the code at its default 0.
     */
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE= 3;
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE = 4;


    /**
     * Source-only String annotation that restricts callers, through lint, to the four listed
     * permissions. A permission added here also needs a case in the constructor switch and in
     * evaluatePermission's dialog switch.
     */
    @Retention(value= RetentionPolicy.SOURCE)
    @AppPermissionsUsed
    @StringDef(value = {

            //Always include permissions that are used within the app
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    })
    public @interface AppPermissionsUsed{ }

    /**
     * The permission must not be null, because a switch on a null String throws
     * NullPointerException. Example: READ_PHONE_STATE sets the request code to 4.
     */
    public PermissionUtil(Context context, @AppPermissionsUsed String permission){
        mContext = context;
        mPermission = permission;

        //Map the permission request to an identifier code and assign it to the field
        switch (mPermission){

            case Manifest.permission.CAMERA : mPermissionRequestCode = PERMISSION_REQUEST_CAMERA;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE : mPermissionRequestCode = PERMISSION_REQUEST_READ_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE : mPermissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.READ_PHONE_STATE : mPermissionRequestCode = PERMISSION_REQUEST_READ_PHONE_STATE;
                break;
        }

    }

    /**
     * Returns the state at the moment of the call, so true only if the permission is already
     * granted. On denial it returns false even though the request flow has just started. The
     * user's answer comes later through the activity's callback, so callers should check again
     * there.
     */
    public boolean isPermissionGranted(){
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(mContext, mPermission) == PackageManager.PERMISSION_GRANTED){
            granted = true;
        }else {
            Log.d(TAG, "Permission " + mPermission + " isn't granted yet");
            evaluatePermission();

        }
        return granted;
    }

    /**
     * Re-checks the grant before asking, so a call made after the permission was granted does
     * nothing.
     */
    private void evaluatePermission(){

        if (mPermission != null){
            if (ContextCompat.checkSelfPermission(mContext, mPermission) != PackageManager.PERMISSION_GRANTED) {

                // A Context that is not an AppCompatActivity makes the casts below throw
                // ClassCastException; the catch swallows it, so no dialog and no request appear.
                try {
                    if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) mContext, mPermission)) {

                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" checkbox.

                        Log.i(TAG, mPermission + " has been denied before. Showing explanation to user.");

                        // Each case fills the builder with its own title and message.
                        // setCancelable(false) means the dialog closes only through one of its two
                        // buttons.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                        switch (mPermission){

                            case Manifest.permission.CAMERA :
                                alertDialogBuilder.setTitle("Camera Permission")
                                        .setCancelable(false)
                                        .setMessage("Permission to use your camera is needed to use this")
                                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                askPermission();
                                            }
                                        })
                                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                            // Empty handler: the button only dismisses the dialog,
                                            // leaving the permission denied and making no request.
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                break;

                            case Manifest.permission.READ_EXTERNAL_STORAGE :
                                alertDialogBuilder.setTitle("Read External Storage Permission")
                                        .setCancelable(false)
                                        .setMessage("Permission is needed to use this")
                                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                askPermission();
                                            }
                                        })
                                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                break;

                            case Manifest.permission.WRITE_EXTERNAL_STORAGE :
                                alertDialogBuilder.setTitle("Write External Storage Permission")
                                        .setCancelable(false)
                                        .setMessage("Permission is needed to use this")
                                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                askPermission();
                                            }
                                        })
                                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                break;

                            case Manifest.permission.READ_PHONE_STATE :
                                alertDialogBuilder.setTitle("Read Phone State Permission")
                                        .setCancelable(false)
                                        .setMessage("Permission is needed to use for app notifications")
                                        .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                askPermission();
                                            }
                                        })
                                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                break;

                            default: Log.w(TAG, "There's no implementation yet for permission " + mPermission);
                                break;
                        }

                        // show() returns at once; the request happens only later, if the user taps
                        // the positive button.
                        alertDialogBuilder.show();
                    } else {

                        // Permission has not been granted yet. Request it directly.
                        Log.d(TAG, "No explanations needed. Asking permission");
                        askPermission();
                    }
                } catch (Exception e) {
                    // Errors while asking are ignored
                }
            }
        }



    }

    /**
     * Asks the system for just this one permission, using the request code chosen in the
     * constructor. The result is delivered asynchronously to the activity's
     * onRequestPermissionsResult.
     */
    private void askPermission(){
        ActivityCompat.requestPermissions((AppCompatActivity) mContext, new String[]{mPermission},
                mPermissionRequestCode);
    }
}
