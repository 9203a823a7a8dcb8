package com.dorvanor.conference.SPIGlobal.qr.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.qr.camera.CameraSource;
import com.dorvanor.conference.SPIGlobal.qr.camera.CameraSourcePreview;
import com.dorvanor.conference.SPIGlobal.views.CountdownDialog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a camera preview and handles scanned QR codes.
 */
public final class ScanQrActivity extends AppCompatActivity implements
        BarcodeTracker.BarcodeGraphicTrackerCallback, CountdownDialog.CountdownDialogCallbacks {

    public static final String EXTRA_BARCODE = "Barcode";
    public static final String EXTRA_QR_CODE_TYPE = "qrCodeType";

    public static final int TYPE_QR_LOGIN = 1;
    public static final int TYPE_QR_NETWORKING = 3;
    public static final int TYPE_QR_EXHIBITOR = 4;

    /**
     * SOURCE retention means only lint checks these values at compile time. Nothing is checked at
     * run time.
     */
    @IntDef({TYPE_QR_LOGIN, TYPE_QR_NETWORKING, TYPE_QR_EXHIBITOR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QrCodeType {}

    private static final String TAG = ScanQrActivity.class.getSimpleName();

    /**
     * Passed to the Play services error dialog as its request code.
     */
    private static final int REQUEST_CODE_HANDLE_GMS = 2;

    @ScanQrActivity.QrCodeType
    private int mQrCodeType;
    private boolean mIsProcessingQrCode;

    private Button mCancelScanButton;

    private Context mContext;

    private CountdownDialog mCountdownDialog;
    private PermissionUtil mCameraPermissionUtil;
    private ProgressDialog mSigningInProgressDialog;
    private ProgressBar progressBar;

    private DatabaseReference userFavoritesDatabaseReference;
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    private CameraSourcePreview mPreview;
    private CameraSource mCameraSource;

    public static Intent newIntent(@NonNull Context context, @QrCodeType int qrCodeType) {
        Intent intent = new Intent(context, ScanQrActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        return intent;
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_scan_qr);

        // Expects to be started through newIntent, since getExtras() must not be null here. The
        // fallback of -1 matches none of the QR types.
        mQrCodeType = getIntent().getExtras().getInt(EXTRA_QR_CODE_TYPE, -1);

        // The favorites reference is built only if a user is already signed in when the activity
        // is created. Networking scans write through it, so that type needs a signed-in user at
        // creation time.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
             eventParticipantFavoritesDatabaseReference
                     = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(
                     ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                     ConferenceApplication.getInstance().getEvent().getEventId(),
                     ConferenceApplication.getInstance().getFirebaseUser().getUid()
             );
        }
        mContext = this;
        mCameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.message_signing_in));

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mCancelScanButton = (Button) findViewById(R.id.button_cancel_scan);
        mCancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The camera source is only created here if the camera permission is already granted.
        mIsProcessingQrCode = false;
        boolean autoFocus = true;
        boolean useFlash = false;
        if (mCameraPermissionUtil.isPermissionGranted()) {
            createCameraSource(autoFocus, useFlash);
        }
    }

    /**
     * Called when a barcode/qr /text has been successfully scanned
     * @param qrCode
     */
    @Override
    public void onDetectedQrCode(Barcode qrCode) {
        // Only one scan is handled at a time; detections that arrive while this flag is set are
        // dropped. Every failure path clears it, but after a successful login or favorite write it
        // stays set until onCountdownFinish clears it.
        if (mIsProcessingQrCode) {
            return;
        }
        mIsProcessingQrCode = true;

        if (qrCode != null) {
            Log.d(TAG, "Detected QR code of type: " + mQrCodeType);
            switch (mQrCodeType) {
                case TYPE_QR_LOGIN:
                    if (isOnline()) {
                        try {
                            JSONObject jsonObject = new JSONObject(qrCode.displayValue);

                            // The login code is a JSON object whose "e" field is used as the email
                            // and "p" field as the access code. A missing field becomes an empty
                            // string rather than failing the parse.
                            String[] loginCredentials = new String[] {
                                    jsonObject.optString("e", ""),
                                    jsonObject.optString("p", "")
                            };
                            if (loginCredentials != null && loginCredentials.length > 1) {
                                loginFunction(loginCredentials);
                            }
                            else {
                                mIsProcessingQrCode = false;
                                ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Login QR code could not be parsed");
                            ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                            mIsProcessingQrCode = false;
                        }
                    }
                     else {
                            mIsProcessingQrCode = false;
                            ToastUtil.makeToast(mContext, "Sorry! Please check your internet connection and try again");
                        }
                    // Returning here keeps login scans away from the warning log below the switch.
                    return;

                case TYPE_QR_NETWORKING:
                    if (Pattern.compile("[.#$\\[\\]/]").matcher(qrCode.displayValue).find()) {
                        mIsProcessingQrCode = false;
                        ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                        break;
                    }
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // The scanned text is used as the child key under the participant's favorites,
                    // so scanning the same code again overwrites the earlier entry.
                    writeToFavoritesFunction(qrCode.displayValue);
                    break;
                default:
                    mIsProcessingQrCode = false;
                    break;
            }
            Log.w(TAG, "No implementation yet for qr code type: " + mQrCodeType);
        }
        else {
            mIsProcessingQrCode = false;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network or a network that is not connected counts as offline. Being
        // connected does not guarantee the backend can be reached.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Creates the camera source with a QR code detector, using the screen size as the
     * requested preview size.
     *
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // Camera setup continues even when the detector is not operational. The preview runs, but
        // no codes are reported until the library becomes available.
        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the current sticky broadcast for the
            // filter. A non-null result means the low-storage broadcast is active, and the
            // detector's native library will then not download.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low storage");
            }
        }

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedFps(24.0f);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Requests a preview matching the screen size in pixels for the current orientation, for
        // example 1080 x 1920 on a portrait phone.
        builder = builder.setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Torch mode is used only when useFlash is true. Both callers pass false.
        mCameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping only pauses the preview. The camera source is kept so onResume can start it
        // again.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            // Releasing the preview in onDestroy frees the camera source and detector pipeline
            // built in createCameraSource.
            mPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission request
            case PermissionUtil.PERMISSION_REQUEST_CAMERA:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted - initialize the camera source");
                    // we have permission, so create the camerasource
                    boolean autoFocus = true;
                    boolean useFlash = false;

                    createCameraSource(autoFocus, useFlash);
                    return;
                }
                Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Camera Permission")
                        .setMessage("Scanning of QR codes is disabled")
                        .setPositiveButton("Ok", listener)
                        .setCancelable(false)
                        .show();
                break;

            // phone state permission request
            case PermissionUtil.PERMISSION_REQUEST_READ_PHONE_STATE:

                // The token is written only when the permission is granted and a user is signed
                // in.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ConferenceApplication.getInstance() != null
                        && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                    writePushNotifTokenToFirebase(FirebaseInstanceId.getInstance().getToken(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
                }
                // todo handle when the user refuses to give permission
                break;

            default:
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play services is unavailable, an error dialog is shown and cancelling it closes the
        // activity. The camera start below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_CODE_HANDLE_GMS);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dlg.show();
        }

        // The camera source is null until the camera permission is granted. After a start failure
        // it is released and set to null, so later resumes skip starting it.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onCountdownFinish() {
        Log.d(TAG, "Countdown finished");
        // Only the profile-setup path finishes this activity. After the dashboard is started, this
        // activity stays on the back stack.
        switch (mQrCodeType) {
            case TYPE_QR_LOGIN:
                if (ConstantsHelper.getSkipWelcomePage(mContext)) {
                    Intent intent = DashboardActivity.newIntent(mContext);
                    startActivity(intent);
                } else {
                    goToProfileSetup();
                }
                break;
            case TYPE_QR_NETWORKING:
                onBackPressed();
                break;
            default:
                Log.w(TAG, "No implementation yet for QR type: " + mQrCodeType);
                break;
        }
        // enable processing any qr codes from QR device
        mIsProcessingQrCode = false;
    }

    private void loginFunction(String[] loginCredentials) {
        // Any exception thrown while building the credential or starting sign-in is shown as an
        // invalid QR code, and scanning is re-enabled.
        try {
            final String email = loginCredentials[0];
            final String accessCode = loginCredentials[1];
            // the final variables email and accessCode are put here so that they can be
            // used inside of the anonymous class

            AuthCredential credential = EmailAuthProvider.getCredential(
                    loginCredentials[0],
                    loginCredentials[1]);

            final FirebaseAuth firebaseAuth
                    = FirebaseAuth.getInstance();
            firebaseAuth
                    .signInWithCredential(credential)
                    .addOnCompleteListener((Activity) mContext, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // On success the processing flag is left set. It is cleared only when
                            // the countdown dialog, shown by writePushNotifTokenToFirebase,
                            // finishes.
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "signInWithCredential:success");
                                FirebaseUser user = firebaseAuth.getCurrentUser();
                                ConstantsHelper.setPrefsUserAccessCode(mContext, accessCode);
                                ConstantsHelper.setPrefsUserEmail(mContext, email);
                                ConferenceApplication.getInstance().setFirebaseUser(user);

                                if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                    writePushNotifTokenToFirebase(
                                            FirebaseInstanceId.getInstance().getToken(),
                                            ConferenceApplication.getInstance().getFirebaseUser().getUid(),
                                            mContext);
                                }

                            } else {
                                // If sign in fails, display a message to the user.
                                Log.d(TAG, "signInWithCredential:failure", task.getException());
                                UiUtil.showToastMessage(mContext, "Authentication failed.");
                                ConferenceApplication.getInstance().setFirebaseUser(null);
                                    mIsProcessingQrCode = false;
                            }
                        }
                    });
        }
        catch (Exception e) {
            e.printStackTrace();
            mIsProcessingQrCode = false;
            ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
        }
    }

    /**
     * Stores the push token at user-company-registration-tokens/<uid>/<company id>/<device id>, so
     * each device of a user has its own entry and a later write from the same device replaces it.
     * A null freshToken falls back to the current instance-ID token. Every path ends by showing the
     * countdown dialog, which is what moves a login scan on to the next screen.
     */
    public void writePushNotifTokenToFirebase(@Nullable String freshToken,
                                               final String userUid,
                                               final Context context) {
        // From Android O, Build.getSerial() needs READ_PHONE_STATE. Without that permission no
        // token is written, but the success dialog is still shown so the login flow still
        // completes.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(
                    ScanQrActivity.this, Manifest.permission.READ_PHONE_STATE);
                if (readPhoneStatePermissionUtil.isPermissionGranted()) {
                    String userDeviceId = Build.getSerial();
                    // fall back to the Android ID when no serial is available
                    if (userDeviceId == null || userDeviceId.equals("null") || Build.UNKNOWN.equals(userDeviceId)) {
                        userDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (freshToken != null) {
                            FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(freshToken);
                        } else {
                            FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(FirebaseInstanceId.getInstance().getToken());
                        }
                    } else {
                        if (freshToken != null) {
                            FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(freshToken);
                        } else {
                            FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(FirebaseInstanceId.getInstance().getToken());
                        }
                    }
                    mCountdownDialog = CountdownDialog.newInstance(
                            "Success!",
                            "You may now use the app");
                    mCountdownDialog.show(
                            getSupportFragmentManager(), mCountdownDialog.getTag());
                } else {
                    mCountdownDialog = CountdownDialog.newInstance(
                            "Success!",
                            "You may now use the app");
                    mCountdownDialog.show(
                            getSupportFragmentManager(), mCountdownDialog.getTag());
                }
            }

        else {
            // Below Android O the serial is read from the Build.SERIAL field, which needs no
            // runtime permission.
            String userDeviceId = Build.SERIAL;
            if ( userDeviceId == null || userDeviceId.equals("null") || Build.UNKNOWN.equals(userDeviceId)) {
                userDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (freshToken!=null) {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(freshToken);
                }
                else {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(FirebaseInstanceId.getInstance().getToken());
                }
            }
            else {
                if (freshToken!=null) {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(freshToken);
                }
                else {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userUid).child(ConferenceApplication.COMPANY_ID).child(userDeviceId).setValue(FirebaseInstanceId.getInstance().getToken());
                }
            }
            mCountdownDialog = CountdownDialog.newInstance(
                    "Success!",
                    "You may now use the app");
            mCountdownDialog.show(
                    getSupportFragmentManager(), mCountdownDialog.getTag());
        }
    }

    private void goToProfileSetup() {
        Intent intent = ProfileGeneralDetailsSetupActivity.newIntent(mContext);
        startActivity(intent);
        // Finishing removes the scanner from the back stack, so Back from profile setup does not
        // return here.
        finish();
    }

    private void writeToFavoritesFunction(String objectFirebaseUid) {
        eventParticipantFavoritesDatabaseReference.child(objectFirebaseUid)
                .setValue(
                        toWriteFavorites())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCountdownDialog = CountdownDialog.newInstance(
                                        "Success!",
                                        "You have added this user to your favorites list");
                                mCountdownDialog.show(
                                        getSupportFragmentManager(), mCountdownDialog.getTag());
                                // The progress bar shown when the scan started is hidden on both
                                // success and failure.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Error on Write", e);

                        // Clearing the flag lets the user scan again after a failed write. On
                        // success the flag stays set until the countdown finishes.
                        UiUtil.showToastMessage(mContext, "Oops, something went wrong please try again!");
                        // scan again please after the failure came when trying to write to the backend
                        mIsProcessingQrCode = false;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }


    @Exclude
    public Map<String, Object> toWriteFavorites() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("method", "scanned");
        // ServerValue.TIMESTAMP is replaced by the database server's time when the write is
        // applied, not by the device clock.
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;
    }
}
