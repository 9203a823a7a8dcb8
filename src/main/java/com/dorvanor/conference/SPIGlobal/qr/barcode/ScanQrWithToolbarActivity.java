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
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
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

@SuppressWarnings({"TryWithIdenticalCatches", "StatementWithEmptyBody"})
public final class ScanQrWithToolbarActivity extends AppCompatActivity implements BarcodeTracker.BarcodeGraphicTrackerCallback, CountdownDialog.CountdownDialogCallbacks {


    // Request code for the Play Services error dialog.
    private static final int REQUEST_CODE_HANDLE_GMS = 2;
    private static final String TAG = ScanQrWithToolbarActivity.class.getSimpleName();

    public static final String EXTRA_QR_CODE_TYPE = "qrCodeType";
    public static final String EXTRA_BARCODE = "Barcode";
    // The booth uid the user started scanning with
    public static final String EXTRA_BOOTH_UID = "boothUID";

    public static final int TYPE_QR_LOGIN = 1;
    public static final int TYPE_QR_NETWORKING = 3;
    public static final int TYPE_QR_EXHIBITOR = 4;

    /** Type of qr code to scan - for this instance */
    private int mQrCodeType;
    private PermissionUtil mCameraPermissionUtil;

    private Context mContext;

    /** Whether a scanned qr code is currently being processed */
    private boolean mIsProcessingQrCode;
    /** The dialog to show for some time */
    private CountdownDialog mCountdownDialog;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;

    private Button mCancelScanButton;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    private ProgressDialog mSigningInProgressDialog;
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    private DatabaseReference userFavoritesDatabaseReference;
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;
    private ProgressBar progressBar;
    private String boothUid="";



    // The type should be one of the QrCodeType constants. Any other value reaches only the default
    // branches.
    public static Intent newIntent(Context packageContext, @QrCodeType int qrCodeType) {
        Intent intent = new Intent(packageContext, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        return intent;
    }

    // The uid given here is the only value the exhibitor scan accepts as a match.
    public static Intent newIntentBooth(Context packageContext, @QrCodeType int qrCodeType,String uid) {
        Intent intent = new Intent(packageContext, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        intent.putExtra(EXTRA_BOOTH_UID,uid);
        return intent;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_scan_qr_with_toolbar);

        final Bundle extras = getIntent().getExtras();

        // Extras must be present, so the activity is expected to be started through newIntent or
        // newIntentBooth. A missing type gives -1, which matches no case and is only logged on
        // detection.
        mQrCodeType = extras.getInt(EXTRA_QR_CODE_TYPE, -1);
        boothUid = extras.getString(EXTRA_BOOTH_UID,"");
        // The favorites and exhibitor references are built only when a Firebase user exists at
        // creation time. The networking and exhibitor types therefore require a signed-in user
        // before this activity starts.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());

            eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantExhibitorsDatabaseRefernece(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }
        mContext = this;
        mCameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.message_signing_in));


        // Set up the toolbar for this activity.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Scan QR Code", false);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);

        mIsProcessingQrCode = false;

        if (mCameraPermissionUtil.isPermissionGranted()) {
            // Without the permission no camera source exists yet. It is created in
            // onRequestPermissionsResult once the permission is granted.
            createCameraSource(true, false);
        }
    }

    /**
     *
     * @param title The text to show in title
     * @param isCenter Whether the text should be shown center or at the left, next to the back
     *                 arrow

     */
    public void setToolbarTitle(String title, boolean isCenter) {

        // The text not in use is cleared so that only one of the two title views ever shows a
        // title.
        if (isCenter) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        }
        else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     *
     * @param barcode The detected Barcode object
     *
     * The callback listeners to take an action based in a Barcode
     *
     */
    @Override
    public void onDetectedQrCode(Barcode barcode) {
        // This flag lets only one scan through at a time, because the detector keeps reporting the
        // same code on every frame while it stays in view. It is cleared again by
        // onCountdownFinish, by the failure paths of the login and write calls, and here when the
        // barcode is null or its content is invalid.
        if (!mIsProcessingQrCode) {
            mIsProcessingQrCode = true;
            if (barcode != null) {
                Log.d(TAG, "Detected QR code: " + barcode.displayValue);

                switch (mQrCodeType) {
                    case TYPE_QR_LOGIN:{
                        String [] loginCredentials =  barcode.displayValue.split(":");

                        // Expected format is "email:accessCode"
                        if (loginCredentials.length < 2) {
                            ToastUtil.makeToast(mContext, "Sorry, this is an invalid QR Code");
                            mIsProcessingQrCode = false;
                            break;
                        }

                        // Only the first two parts are read, so a code with extra separators still
                        // signs in with the text before the second ':'.
                        loginFunction(loginCredentials);

                        break;

                    }
                    case TYPE_QR_NETWORKING: {
                    /*When scanned, add participant to the favorites list! Then
                    go back automatically back to the previous screen*/

                        ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });

                        String uid = barcode.displayValue;

                        // An empty display value, or one with a path separator, writes nothing.
                        // Any other value is used directly as a child key under the favorites
                        // reference.
                        if (uid != null && uid.length() > 0 && !uid.contains("/")) {
                            Log.e("QR", "UID: " + uid);
                            //write favorites
                            writeToFavoritesFunction(uid);
                        } else {
                            ToastUtil.makeToast(mContext, "Sorry, this is an invalid QR Code");
                            mIsProcessingQrCode = false;
                            ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                        break;
                    }
                    case TYPE_QR_EXHIBITOR: {
                    /*When scanned, add exhibitor to the visited list! Then
                    go back automatically back to the previous screen*/

                        ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });

                        String uid = barcode.displayValue;
                        // Only an exact match with the booth uid passed through newIntentBooth is
                        // recorded. Any other scanned value, including another real booth, ends in
                        // the "wrong booth" dialog and RESULT_CANCELED.
                        if(uid.equals(boothUid)){
                            writeToEventParticipantExhibitors(uid);
                        }else{
                            ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                                @Override
                                public void run() {
                                    // The result is set before the dialog so it is already in
                                    // place when onCountdownFinish calls finish() for the
                                    // exhibitor type.
                                    setResult(RESULT_CANCELED);
                                    mCountdownDialog = CountdownDialog.newInstance("Sorry!", "You scanned the wrong booth");
                                    try {
                                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());

                                    } catch (IllegalStateException illegalException) {
                                        Log.e(TAG, "Failed to show countdown dialog", illegalException);
                                        if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                            mCountdownDialog.dismissAllowingStateLoss();
                                        }

                                        onCountdownFinish();
                                    }

                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                        break;
                    }

                    default: {
                        Log.w(TAG, "No implementation yet for qr code type: " + mQrCodeType);
                    }
                }

            }
            else {
                mIsProcessingQrCode = false;
            }

        }
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {

        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // The factory gets this activity so each barcode tracker can report back through
        // onDetectedQrCode.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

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
            // Passing a null receiver does not register anything. It only returns the current
            // sticky low-storage broadcast, and a non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low storage");
            }
        }

        // On a 1080x1920 screen the preview is requested at 1080x1920 and 24 fps. The higher
        // resolution helps detect small or distant codes.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the back-facing camera (0) at the full screen resolution.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(24.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // A null flash mode leaves the flash unchanged. The torch is used only when useFlash is
        // true.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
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
        if (mPreview != null) {
            // The preview is stopped but not released, so onResume can start the same camera
            // source again.
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            // Release happens only here, which frees the camera and the detector pipeline for
            // good.
            mPreview.release();
        }
    }
    /**
     * No menu items are added; returns true so the menu is displayed.
     *
     * @param menu     The options menu in which you place your items.
     *
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Handles the toolbar's home (back) button.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();
        boolean wasItemSelected;
        switch (menuItemId) {
            case android.R.id.home:
                onBackPressed();
                wasItemSelected = true;
                break;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + menuItemId);
                wasItemSelected = false;
        }

        return wasItemSelected;
    }

    /**
     *
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission request code
            case PermissionUtil.PERMISSION_REQUEST_CAMERA: {
                // An empty results array means the request was interrupted. It is treated as a
                // denial, and the dialog then finishes the activity.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted - initialize the camera source");
                    // The permission result arrives before onResume, so the source created here is
                    // started by startCameraSource when the activity resumes.
                    createCameraSource(true, false);
                }
                else {
                    Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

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

                }
                break;
            }
            default: {
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } // switch
    } // onRequestPermissionsResult

    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // If Play Services is missing or outdated, an error dialog is shown and cancelling it
        // closes the scanner. The code still goes on to try to start the preview.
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

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start the source is released and dropped, so later resumes skip
                // starting it instead of retrying with a broken camera.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }


    @Override
    public void onCountdownFinish() {
        Log.d(TAG, "Countdown finished");
        // Networking goes back with onBackPressed while exhibitor calls finish(), which keeps the
        // RESULT_OK or RESULT_CANCELED set earlier.
        switch (mQrCodeType) {
            case TYPE_QR_LOGIN: {
                goToProfileSetup();
                break;
            }
            case TYPE_QR_NETWORKING: {
                onBackPressed();
                break;
            }
            case TYPE_QR_EXHIBITOR: {
                finish();
                break;
            }
            default: {
                Log.w(TAG, "No implementation yet for QR type: " + mQrCodeType);
            }
        }
        // Clearing the flag only after the follow-up action lets a later scan be handled when the
        // activity stays open. It also covers the case where the dialog could not be shown,
        // because that path calls this method directly.
        mIsProcessingQrCode = false;
    }


    /*To Firebase functions*/
    private void loginFunction(String [] loginCredentials) {
        final String email = loginCredentials[0];
        //Saved into SharedPreferences upon successful auth.
        final String accessCode = loginCredentials[1];

        AuthCredential credential = EmailAuthProvider.getCredential(loginCredentials[0], loginCredentials[1]);
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Because the listener is tied to this activity, it is removed when the activity stops, so
        // a late result does not touch a stopped screen.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener((Activity) mContext, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // On success the flag stays set. The countdown then leads to profile setup
                        // and this activity finishes, so no further scans are handled.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            //Successful sign-in. Save the access code and email into shared preferences.
                            ConstantsHelper.setPrefsUserAccessCode(mContext, accessCode);
                            ConstantsHelper.setPrefsUserEmail(mContext, email);

                            //Also save into conferenceApplication the firebase user.
                            ConferenceApplication.getInstance().setFirebaseUser(user);

                            // A failed show, such as after state is saved, lands in the catch
                            // block. That block calls onCountdownFinish so the flow still moves on
                            // to profile setup.
                            mCountdownDialog = CountdownDialog.newInstance("Success!",
                                    "You may now use the app");
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(),
                                        mCountdownDialog.getTag());
                            }
                            catch (IllegalStateException illegalException) {
                                Log.e(TAG, "Failed to show countdown dialog", illegalException);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }

                        }
                        else {
                            // If sign in fails, display a message to the user.
                            Log.d(TAG, "signInWithCredential:failure", task.getException());
                            UiUtil.showToastMessage(mContext, "Authentication failed.");

                            //Clear the firebase user in conferenceApplication.
                            ConferenceApplication.getInstance().setFirebaseUser(null);

                            // Clearing the stored user on failure means a rejected scan never
                            // leaves an earlier session in the application object.
                            mIsProcessingQrCode = false;
                        }
                    }
                });
    }

    /*
    * Moves the user from this current activity to the edit general information of the user.
    * */
    private void goToProfileSetup() {


        Intent intent = ProfileGeneralDetailsSetupActivity.newIntent(mContext);
        startActivity(intent);
        // Finishing keeps the scanner off the back stack, so back from profile setup does not
        // return here.
        finish();
    }


    private void writeToEventParticipantExhibitors(String uid){

        try {
            // child() throws DatabaseException for a uid that is not a valid path segment, such as
            // one containing '.', '#', '$', '[' or ']'. The catch below reports that as an invalid
            // QR code rather than a write failure.
            eventParticipantExhibitorsDatabaseReference
                    .child(uid)
                    .child("scanned_at_timestamp")
                    .setValue(ServerValue.TIMESTAMP).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            // RESULT_OK tells the caller the booth visit was recorded.
                            // onCountdownFinish then finishes the activity with that result.
                            setResult(RESULT_OK);
                            mCountdownDialog = CountdownDialog.newInstance("Success!", "You have successfully scanned this booth!");
                            progressBar.setVisibility(View.GONE);
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException illegalException) {
                                Log.e(TAG, "Error in showing dialog");
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }
                                onCountdownFinish();
                            }
                        }
                    });

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "Error on Write", e);
                    UiUtil.showToastMessage(mContext, "Oops, something went wrong please try again!");
                    // Failure listeners reset the flag so the user can retry by pointing the
                    // camera at the code again. The progress bar is hidden on the UI thread.
                    mIsProcessingQrCode = false;
                    ((Activity)mContext).runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });

        }catch (DatabaseException e){
            // This is reached synchronously from child() before any write starts, so neither the
            // success listener nor the failure listener runs for such a code.
            Log.e(TAG, "Error on Write",e);
            ToastUtil.makeToast(mContext,"Sorry! This is an invalid QR Code");
            mIsProcessingQrCode = false;
            ((Activity)mContext).runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }


    private void writeToFavoritesFunction(String uid) {
        try {
            // The favorite is stored under the scanned uid, so scanning the same person twice
            // replaces the entry and refreshes its timestamp rather than adding a second one.
            eventParticipantFavoritesDatabaseReference
                    .child(uid)
                    .setValue(toWriteFavorites()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ((Activity) mContext).runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            mCountdownDialog = CountdownDialog.newInstance("Success!", "You have added this user to your favorites list");
                            progressBar.setVisibility(View.GONE);
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException illegalException) {
                                Log.e(TAG, "Failed to show countdown dialog", illegalException);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }

                        }
                    });

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "Error on Write", e);
                    UiUtil.showToastMessage(mContext, "Oops, something went wrong please try again!");
                    mIsProcessingQrCode = false;
                    ((Activity)mContext).runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });

        }catch (DatabaseException e){
            Log.e(TAG, "Error on Write",e);
            ToastUtil.makeToast(mContext,"Sorry! This is an invalid QR Code");
            mIsProcessingQrCode = false;
            ((Activity)mContext).runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The data to write to firebase when a scanned participant is added to the favorites.
     *
     * @return A map of key-value pairs to write to firebase
     */
    @Exclude
    public Map<String, Object> toWriteFavorites() {

        // Each favorite entry holds exactly these two keys. A reader that expects other fields
        // will find them absent.
        HashMap<String, Object> result = new HashMap<>();
        result.put("method", "scanned");
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
        // when the write lands, so device clock skew does not affect the stored time.
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);

        return result;
    }

    /** The types of qr codes that can be scanned. */
    @IntDef({TYPE_QR_LOGIN, TYPE_QR_NETWORKING, TYPE_QR_EXHIBITOR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QrCodeType {}
}
