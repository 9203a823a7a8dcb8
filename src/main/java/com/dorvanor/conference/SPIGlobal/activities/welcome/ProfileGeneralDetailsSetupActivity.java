/*
 * Runs the first profile set-up screen. It loads the signed-in user's details into a form, lets
 * them change name, company, position and photo, then saves and opens the contact-details step.
 * onCreate scopes view models to this activity and starts a chain of one-shot LiveData reads:
 * event, tracks, event keywords, user, profile image URI and the user's chosen keywords. Each read
 * is launched from the previous observer, and the chain jumps straight to the user read when no
 * event id is stored. Next writes non-empty fields first and uploads the chosen photo only after
 * that write succeeds. Photo picking shares selectedImageBitmap and isCameraRoll across the bottom
 * sheet, permission results and onActivityResult.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ExifUtil;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Track;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.SPIGlobal.repositories.KeywordRepository;
import com.dorvanor.conference.SPIGlobal.repositories.TracksRepository;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.KeywordViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.TracksViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileGeneralDetailsSetupActivity extends AppCompatActivity {
    private static final String TAG = ProfileGeneralDetailsSetupActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to tell a
     * camera thumbnail from a picked image URI. REQUEST_CODE_READ_EXTERNAL_STORAGE tags the
     * gallery picker result, not a permission request.
     */
    public static final int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;

    /**
     * This activity, cast back to Activity or AppCompatActivity where runOnUiThread, the toolbar
     * set-up and the slide transition need it.
     */
    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarCenterTitleText;
    /**
     * Two separate dialogs: the retrieving one covers the load chain started in onCreate, and the
     * updating one covers the save and the photo upload.
     */
    private ProgressDialog mUpdatingProfileProgressDialog;
    private ProgressDialog mRetrievingUserDetailsProgressDialog;

    private ImageView mProfileImage;
    private Button mChangeProfileImageButton;
    private EditText mFirstNameEditText;
    private EditText mLastNmaeEditText;
    private EditText mCompanyEditText;
    private EditText mPositionEditText;
    private Button mSkipButton;
    private Button mNextButton;
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;

    private DatabaseReference mUserDatabaseReference;
    /**
     * Destination in Firebase Storage for the profile photo. It stays null if building it throws
     * in onCreate.
     */
    private StorageReference profilePhotoReference;
    private UploadTask uploadTask;
    /**
     * Set to true when the gallery option is tapped and false for take picture. The permission
     * callbacks read it to decide whether a grant should open the picker or the camera.
     */
    private Boolean isCameraRoll = false;
    /**
     * The photo chosen on this screen, recycled before each replacement to release its pixels.
     * When it is non-null at save time, updateUserQuery uploads it.
     */
    private Bitmap selectedImageBitmap;
    /**
     * Set by the load chain in getUserLoggedInDetails. updateUserQuery edits and writes this same
     * object, so Next expects the load to have produced a user.
     */
    private User mUser;
    /**
     * Set only when an event id is stored and the event read returns non-null.
     * getUserProfilePicture uses its presence to decide whether to read the user's chosen
     * keywords.
     */
    private Event mEvent;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    private KeywordViewModel keywordViewModel;

    private EventsViewModel eventsViewModel;
    private UserViewmodel userViewmodel;
    private TracksViewModel eventTracksViewModel;


    /**
     * The activity itself, kept so the anonymous observers can pass it to observe and
     * removeObservers.
     */
    private LifecycleOwner lifecycleOwner;

    /**
     * NEW_TASK with CLEAR_TASK clears the existing task so this screen becomes its root, and Back
     * does not return to the screen that started it.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ProfileGeneralDetailsSetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_general_details_setup);
        // Requires a signed-in Firebase user. The uid names the database node that updateUserQuery
        // later writes.
        mUserDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // Prefers the application's configured storage root and falls back to the default
        // FirebaseStorage instance. Any exception is only printed, leaving profilePhotoReference
        // null.
        try {
            if (ConferenceApplication.getInstance() != null &&
                    ConferenceApplication.getInstance().getRootFirebaseStorage() != null) {
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(ConferenceApplication.getInstance().getRootFirebaseStorage());
            } else {
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(FirebaseStorage.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = this;
        lifecycleOwner = this;
        // ViewModelProviders.of(activity) with no factory returns view models scoped to this
        // activity, so the same instances survive a configuration change.
        eventsViewModel = getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel = getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel = getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel = getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);

        // Every repository except the user one is keyed by the event id held in preferences. The
        // user repository is keyed by the signed-in uid.
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(
                ConstantsHelper.getPrefsEventId(mContext), null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));

        mRetrievingUserDetailsProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_retrieving_user_details));
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));
        // Built before the change-photo button is wired, because that button's click shows the
        // bottom sheet directly.
        setupChangeProfilePictureDialog();
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, false);
        mToolbarCenterTitleText = (TextView) findViewById(R.id.text_toolbar_center_title);
        // Fills the welcome format string with the app name taken from resources.
        mToolbarCenterTitleText.setText(String.format(getString(R.string.format_welcome_profile_set_up), getString(R.string.app_name)));


        mProfileImage = (ImageView) findViewById(R.id.image_profile);
        mChangeProfileImageButton = (Button) findViewById(R.id.button_change_profile_photo);
        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });
        mFirstNameEditText = (EditText) findViewById(R.id.edit_text_first_name);
        mLastNmaeEditText = (EditText) findViewById(R.id.edit_text_last_name);
        mCompanyEditText = (EditText) findViewById(R.id.edit_text_company);
        mPositionEditText = (EditText) findViewById(R.id.edit_text_position);
        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the welcome flow as skipped, then opens the dashboard when the app is set
                // to a single event, otherwise the event list. Nothing typed in the form is saved
                // on this path.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                    Intent intent = DashboardActivity.newIntent(mContext);
                    startActivity(intent);
                } else {
                    Intent intent = EventsListActivity.newIntent(mContext);
                    startActivity(intent);
                }
            }
        });
        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving reads mUser, which the load chain started at the end of onCreate sets.
                updateUserQuery();
            }
        });
        // Loads the event with its tracks and keywords, then the user that fills the form.
        getEventQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isChangingConfigurations is true during a rotation, so the cache is wiped only when the
        // activity is really going away, not when it is recreated.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    /**
     * A non-null factory would build the view models with it. Every call in this class passes
     * null, so the default factory is used.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory viewModelProviderFactory) {
        return (viewModelProviderFactory != null ? ViewModelProviders.of(activity, viewModelProviderFactory)
                : ViewModelProviders.of(activity));
    }

    /**
     * Depth-first delete: files and subdirectories are removed before their parent, because
     * File.delete fails on a non-empty directory. The directory passed in, here the cache
     * directory itself, is deleted last and only its result is returned; inner results are
     * ignored. listFiles returns null on an I/O error, which skips the loop.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }

        return file.delete();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from the camera or picker, so the flag is
        // rewritten each time with the same value.
        writeLoginStatus();
    }

    private void writeLoginStatus() {
        try {
            // Sets event-participants/<event id>/<uid>/has_logged_in to true. The completion
            // result is only logged, and exceptions thrown while building the path are caught and
            // logged.
            FirebaseDatabase.getInstance().getReference().child("event-participants")
                    .child(ConstantsHelper.getPrefsEventId(mContext)).child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("has_logged_in").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.v(TAG, "Task successful");
                    } else {
                        Log.e(TAG, "Task not successful", task.getException());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Login Status Exception", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of the camera or picker,
        // leaves the current photo unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The capture intent carries no output URI, so the camera app returns a small
                // thumbnail Bitmap under the "data" extra, and that thumbnail becomes the photo to
                // upload.
                case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    Bundle extras = data.getExtras();
                    // The previous bitmap is recycled before the field is replaced so its pixel
                    // memory is released at once rather than waiting for garbage collection.
                    if (selectedImageBitmap != null) {
                        selectedImageBitmap.recycle();
                        selectedImageBitmap = null;
                    }
                    selectedImageBitmap = (Bitmap) extras.get("data");
                    UiUtil.loadImageCircle(mContext, selectedImageBitmap, R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                    break;
                case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {
                        // The picked image is decoded in full from the content resolver stream and
                        // passed with its uri to ExifUtil.rotateBitmap before display. The stream
                        // is closed afterwards. An IOException is only logged, and no new photo is
                        // shown.
                        Uri mediaUri = data.getData();
                        InputStream fileStream = getContentResolver().openInputStream(mediaUri);
                        if (mediaUri.toString().contains("files")) {
                            if (selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }
                            selectedImageBitmap = ExifUtil.rotateBitmap(mContext, mediaUri, BitmapFactory.decodeStream(fileStream));
                            UiUtil.loadImageCircle(mContext, selectedImageBitmap, R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                        } else {
                            if (selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }

                            selectedImageBitmap = ExifUtil.rotateBitmap(mContext, mediaUri, BitmapFactory.decodeStream(fileStream));
                            UiUtil.loadImageCircle(mContext, selectedImageBitmap,
                                    R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                        }
                        if (fileStream != null) {
                            fileStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error in retrieving photo", e);
                    }
                    break;
            }
        } else {
            Log.w(TAG, "User cancelled request");
        }

    }

    /**
     * Uploads the photo as JPEG at quality 100 to profilePhotoReference and opens the
     * contact-details step on success. On failure it toasts and stays on this screen so the user
     * can press Next again. Compressing a full-size picked image can exhaust memory, which the
     * catch turns into a toast asking for a smaller photo.
     */
    private void uploadPhoto() {
        try {
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Normal path: the picked or captured bitmap is used, unless it has already been
            // recycled.
            if (selectedImageBitmap != null && !selectedImageBitmap.isRecycled()) {
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                // putBytes starts the upload immediately. Listeners attached afterwards still
                // receive the outcome, because a Task also delivers to listeners added after it
                // completes.
                uploadTask = profilePhotoReference.putBytes(data, metadata);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e("Upload", "Upload Failure");
                        exception.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissing the progress dialog makes the form usable again.
                                // Exceptions from the toast or the dismiss are swallowed so the
                                // callback cannot crash.
                                try {
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.e("Upload", "Upload Success");
                        try {
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Navigates only after the upload has finished, so the next step starts
                        // with the photo already stored.
                        Intent intent = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(intent);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                });
            } else {
                // Fallback when the bitmap is null or recycled: the photo comes from the profile
                // ImageView's drawing cache, which is built on demand. Whatever the view currently
                // shows is uploaded.
                if (selectedImageBitmap != null) {
                    selectedImageBitmap = null;
                }
                if (mProfileImage.getDrawingCache() == null) {
                    mProfileImage.buildDrawingCache();
                }
                mProfileImage.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, baos);

                byte[] data = baos.toByteArray();
                uploadTask = profilePhotoReference.putBytes(data, metadata);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e("Upload", "Upload Failure");
                        exception.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Intent intent = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(intent);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            Log.e("OOM", "OOM HAS OCCURRED", e);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mUpdatingProfileProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower resolution photo");
        }
    }

    /**
     * The bottom sheet is built once in onCreate and reused. Each option first records its source
     * in isCameraRoll, so a later permission grant can resume the same choice.
     */
    private void setupChangeProfilePictureDialog() {
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_profile_photo,
                null, false);

        Button galleryButton = (Button) view.findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                // Opens the picker only when the read permission is already granted. Otherwise
                // this handler does nothing more, and onRequestPermissionsResult resumes the
                // choice if a grant arrives.
                PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readExternalStoragePermissionUtil.isPermissionGranted()) {
                    // ACTION_PICK on the external images collection, wrapped in a chooser. The
                    // result arrives in onActivityResult under REQUEST_CODE_READ_EXTERNAL_STORAGE.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        Button takePictureButton = (Button) view.findViewById(R.id.button_take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                // Launching the camera needs the camera permission only on this path. The
                // permission callbacks below may add a write-storage check.
                PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                if (cameraPermissionUtil.isPermissionGranted()) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no app can handle the capture intent, in
                    // which case nothing starts.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });
        mChangeProfilePhotoBottomSheetDialog.setContentView(view);
    }

    /**
     * Copies the loaded user into the form. When there is an image URL, the remote image is loaded
     * as a circle using the stored orientation. With a null user the method only logs.
     */
    private void updateUI() {
        if (mUser != null) {
            Log.d(TAG, "User retrieved: " + mUser.toString());
            if (mUser.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, mUser.getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mProfileImage, mUser.getImageOrientation());
            }
            mFirstNameEditText.setText(mUser.getFirstName());
            mLastNmaeEditText.setText(mUser.getLastName());
            mCompanyEditText.setText(mUser.getCompany());
            mPositionEditText.setText(mUser.getPosition());
        } else {
            Log.e(TAG, "User is null. Cannot update UI");
        }
    }

    /**
     * Shows the loading dialog that later steps of the chain dismiss. With an event id, the chain
     * continues only if the main event arrives non-null.
     */
    private void getEventQuery() {
        mRetrievingUserDetailsProgressDialog.show();
        // No event is chosen yet after a QR sign-in or with several events: only the user loads.
        if (ConstantsHelper.getPrefsEventId(mContext).isEmpty()) {
            getUserLoggedInDetails();
            return;
        }

        eventsViewModel.getMainEvent().observe(ProfileGeneralDetailsSetupActivity.this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if (event != null) {
                    mEvent = event;
                    getEventTracksList();
                }
                // Removing every eventsViewModel observer after the first callback makes this a
                // one-shot read, so later changes to the event do not restart the chain.
                eventsViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventTracksList() {
        // mEvent is non-null here, because this step is only reached after it is set. A copy of
        // the tracks replaces the event's track list. A null list keeps whatever the event already
        // holds, and the chain moves on to keywords either way.
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {
                if (tracks != null) {
                    mEvent.setEventTracks(new ArrayList<Track>(tracks));
                    getEventKeywordsList();
                } else {
                    getEventKeywordsList();
                }
                eventTracksViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventKeywordsList() {
        // A copy of the keywords goes into mEvent when present. In both cases the event is then
        // published to ConferenceApplication and the user is loaded.
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    mEvent.setEventKeywords(new ArrayList<Keyword>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                }
                keywordViewModel.removeAllObservers(lifecycleOwner);
            }
        });
    }

    /**
     * A one-shot read: the observer removes every userViewmodel observer after the first callback.
     * A null user dismisses the progress dialog and offers a retry.
     */
    private void getUserLoggedInDetails() {
        userViewmodel.getUserData(null).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                if (user != null) {
                    mUser = user;
                    getUserProfilePicture();
                } else {
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
                userViewmodel.removeObservers(lifecycleOwner);
            }
        });
    }

    /**
     * A non-null uri replaces the user's image URL; a null uri keeps the existing one. Either way
     * the user's topics are read next.
     */
    private void getUserProfilePicture() {
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey()).observe(lifecycleOwner, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) {
                    mUser.setImageUrl(uri);
                }
                // With no event loaded the chain ends here: the dialog is dismissed, the user is
                // published to ConferenceApplication and the form is filled.
                if (mEvent != null) {
                    getEventUserSelectedKeywordsList();
                } else {
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    updateUI();
                }
                firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventUserSelectedKeywordsList() {

        // The event keyword list loaded earlier in the chain is read synchronously through
        // getValue and passed in with the event id and user key. Whatever comes back, the dialog
        // is dismissed, the user is published and the form is filled. A non-null list also becomes
        // the user's chosen keywords.
        keywordViewModel.getUserKeywordList(ConstantsHelper.getPrefsEventId(mContext),
                mUser.getUserKey(), keywordViewModel.getEventKeywordList().getValue()).observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    mUser.setChosenKeywords(new ArrayList<Keyword>(keywords));
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    updateUI();
                } else {
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    updateUI();
                }
                keywordViewModel.removeAllObservers(lifecycleOwner);
            }
        });

    }

    /**
     * Empty fields never overwrite stored values. For example, with a typed first name and an
     * empty position box, only the first name changes in mUser and the old position is kept.
     */
    private void updateUserQuery() {
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNmaeEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();

        if (!TextUtils.isEmpty(firstName)) {
            mUser.setFirstName(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            mUser.setLastName(lastName);
        }

        if (!TextUtils.isEmpty(company)) {
            mUser.setCompany(company);
        }

        if (!TextUtils.isEmpty(position)) {
            mUser.setPosition(position);
        }

        Log.d(TAG, "Updated user: " + mUser.toString());
        // The application's current user is updated before the database write, so it already holds
        // the edits even if the write later fails.
        ConferenceApplication.getInstance().setCurrentUser(mUser);

        mUpdatingProfileProgressDialog.show();

        // updateChildren writes only the keys in mUser.toMapDetails() and leaves the node's other
        // children untouched. The photo upload is chained inside this completion callback, so it
        // starts only after the details are saved. On error the dialog closes and a network toast
        // shows, keeping the user on this screen.
        mUserDatabaseReference.updateChildren(mUser.toMapDetails(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated user details");
                    if (selectedImageBitmap != null) {
                        uploadPhoto();
                    } else {
                        try {
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(intent);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                } else {
                    Log.e(TAG, "Error in updating user", databaseError.toException());

                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                        mUpdatingProfileProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Cancels any onDisconnect operations queued at the user's node.
        mUserDatabaseReference.onDisconnect().cancel();
    }

    private void handleDatabaseError(DatabaseError databaseError) {
        if (mRetrievingUserDetailsProgressDialog != null && mRetrievingUserDetailsProgressDialog.isShowing()) {
            try {
                mRetrievingUserDetailsProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    /**
     * Reconnect retries only the user read, not the event, tracks or keywords, and the loading
     * dialog is not shown again.
     */
    private void showRetryConnectionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("Network Error")
                .setMessage("Unable to connect to the internet. Please try again later.")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUserLoggedInDetails();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Resumes the photo choice after a permission result, guided by isCameraRoll. A denial or an
     * empty result array, which occurs when the request is interrupted, shows a denial toast
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_CAMERA:
                // Camera grant: the gallery choice opens the picker at once, while taking a
                // picture also requires write storage before the camera launches.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCameraRoll) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    } else {
                        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                // Read grant: nothing proceeds unless write storage is also granted. After that,
                // the camera choice still needs the camera permission, while the gallery choice
                // opens the picker directly.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            if (cameraPermissionUtil.isPermissionGranted()) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Write grant: both choices proceed only when the camera permission is also held,
                // and this includes the gallery picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (cameraPermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
        }
    }
}
