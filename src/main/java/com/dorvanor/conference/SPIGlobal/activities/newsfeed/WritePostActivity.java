/*
 * Lets the signed-in user write a news-feed text post, optionally with one photo, for the current
 * event. The photo comes from the bottom-sheet dialog callbacks: permission checks open the camera
 * or gallery activity, and the image bytes come back through the static temporaryByte. Tapping the
 * post item writes the post under a freshly pushed key in the event's posts reference. If hasImage
 * is set, the photo is then uploaded as a JPEG under that same key, and the database entry is
 * removed if the upload fails. isWritingPost blocks repeat submissions while this async work is in
 * flight, and onCreate closes the screen if the app-level event, storage or database objects are
 * missing.
 */
package com.dorvanor.conference.SPIGlobal.activities.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.camera.GalleryActivity;
import com.dorvanor.conference.SPIGlobal.camera.NewCameraActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;
import com.dorvanor.conference.SPIGlobal.views.bottomsheetdialogs.ImageSelectionDialog;

import java.io.ByteArrayOutputStream;

public class WritePostActivity extends AppCompatActivity implements ImageSelectionDialog.PostDeletionDialogCallbacks {
    private static final String TAG = WritePostActivity.class.getSimpleName();

    // Context
    private Context mContext;

    // Toolbar
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, and the
     * camera result is forwarded to the gallery under REQUEST_CODE_CAMERA_ROLL.
     */
    public static int REQUEST_CODE_TAKE_PHOTO = 200;
    public static int REQUEST_CODE_CAMERA_ROLL = 201;

    private EditText editTextPost;
    private TextView textViewUsername;
    private ImageView imageViewProfilePhoto;
    private ImageView imageViewCameraButton;
    private ImageView imageViewPostPhoto;
    private ImageView imageViewRemovePhoto;
    private UploadTask uploadTask;
    private StorageReference photoStorageReference;

    //Progress Bar
    private ProgressBar progressBar;

    /**
     * A single dialog instance is reused for every tap; the isAdded checks elsewhere stop it from
     * being shown or dismissed in the wrong state.
     */
    private ImageSelectionDialog imageSelectionDialog;

    private Bitmap selectedImageBitmap;
    private ProgressDialog mUpdatingProfileProgressDialog;

    /**
     * Set when the post item is tapped. It is cleared on failed validation, on database or upload
     * failure, and after a successful finish; while it is true, further taps on the post item are
     * ignored.
     */
    private boolean isWritingPost = false;
    /**
     * Reference to the event's post list, assigned in onCreate; sendPost pushes new posts under it
     * and uploadPhoto removes an entry from it when the upload fails.
     */
    private DatabaseReference writePostDatabaseReference;

    // Permission
    private boolean isCameraRoll = false;
    /**
     * Public and static so image bytes can be picked up here after the camera or gallery activity
     * returns. This class only ever sets it to null, either after decoding it or when the photo is
     * removed.
     */
    public static byte[] temporaryByte;
    /**
     * True only after a gallery result has been decoded into imageViewPostPhoto, and cleared by
     * the remove button; sendPost's success handler uses it to decide whether uploadPhoto runs.
     */
    private boolean hasImage = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, WritePostActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);
        // Later callbacks cast mContext to Activity to call runOnUiThread, which works because it
        // is this activity.
        mContext = WritePostActivity.this;


        // Enables vectors for older versions
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        //Initialize Progress Dialog
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, "Posting Post");

        // Bottom sheet
        imageSelectionDialog = new ImageSelectionDialog();

        progressBar = findViewById(R.id.progress_bar);

        // Toolbar
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);

        // Places the title in the normal, left-aligned text view and clears the centred one.
        setToolbarTitle("Write a Post", false);

        editTextPost = findViewById(R.id.edit_text_post);
        textViewUsername = findViewById(R.id.textview_post_user_name);
        imageViewProfilePhoto = findViewById(R.id.image_person_profile_photo);
        imageViewCameraButton = findViewById(R.id.image_button_camera);
        imageViewPostPhoto = findViewById(R.id.image_post_photo);
        imageViewRemovePhoto = findViewById(R.id.image_remove_photo);

        imageViewCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing a fragment that is already added throws, so rapid double taps are
                // filtered out here.
                if (!imageSelectionDialog.isAdded()) {
                    imageSelectionDialog.show(getSupportFragmentManager(), imageSelectionDialog.getTag());
                }
            }
        });

        // The profile photo is loaded only when both the user and their image URL exist; otherwise
        // the image view keeps whatever the layout gives it.
        if (ConferenceApplication.getInstance().getCurrentUser() != null && ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {
            UiUtil.loadImageCircle(mContext, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(), R.drawable.img_placeholder_profile_photo_large, imageViewProfilePhoto, ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
        }

        imageViewRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing hasImage makes sendPost finish without uploading, and nulling
                // temporaryByte drops any leftover bytes.
                hasImage = false;
                temporaryByte = null;

                // Both branches clear and hide the photo and the remove button. The first also
                // frees an existing, unrecycled drawing cache, so a bitmap from an earlier build
                // is not kept.
                if (imageViewPostPhoto.getDrawingCache() != null && !imageViewPostPhoto.getDrawingCache().isRecycled()) {
                    imageViewPostPhoto.destroyDrawingCache();
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                } else {
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                }
            }
        });


        // This replaces new lines and tabs in the concatenated string with spaces
        if (ConferenceApplication.getInstance().getCurrentUser() != null) {
            String fullName = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
            // Collapses each run of tabs, carriage returns or newlines into one space. For
            // example, "Ann\r\nMarie" + " " + "Lee" becomes "Ann Marie Lee".
            textViewUsername.setText(fullName.replaceAll("[\\t\\n\\r]+", " "));
        }

        // All four app-level objects must exist before the references can be built; if any is
        // missing, the user gets a toast and the activity closes.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null && ConferenceApplication.getInstance().getRootFirebaseStorage() != null && ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {
            try {
                writePostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

                // The storage reference is set only when a Firebase user exists. uploadPhoto
                // uploads only when this reference is non-null.
                if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                    // if a user logged in
                    photoStorageReference = StorageHelper.getStorageRefWriteForUserPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
                }
            } catch (Exception e) {
                // Any exception while building the references ends the screen instead of leaving
                // it half set up.
                e.printStackTrace();
                ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
                finish();
            }
        } else {
            ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both dialogs are dismissed when the activity stops, so neither stays attached to a
        // screen that is no longer visible.
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }

        if (mUpdatingProfileProgressDialog != null) {
            mUpdatingProfileProgressDialog.dismiss();
        }
    }

    /**
     * Exactly one of the two toolbar text views shows the title and the other is blanked, so the
     * two never show text at once.
     */
    public void setToolbarTitle(String title, boolean shouldPlaceCentre) {
        if (shouldPlaceCentre) {
            // Shift title to centre for menus like this
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returned to the framework: true for the home and post items, false for any other item.
        boolean flag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.item_write_post:
                // this prevents a user from tapping the post button repeatedly
                if (!isWritingPost) {
                    isWritingPost = true;

                    if (validationCheck()) {
                        sendPost();
                    } else {
                        isWritingPost = false;
                        ToastUtil.makeToast(mContext, "Please input valid content");
                    }
                }
                break;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + item.getItemId());
                flag = false;
                break;
        }
        return flag;
    }

    /**
     * Only the trimmed text counts. For example, "  \n " trims to length 0 and fails, and an
     * attached photo with no text also fails.
     */
    private boolean validationCheck() {
        return editTextPost.getText().toString().trim().length() > 0;
    }

    /**
     * Shows the progress dialog, builds the post from the trimmed text and the Firebase user's
     * uid, then writes it asynchronously. The success and failure listeners carry the flow on,
     * either finishing here or handing off to uploadPhoto.
     */
    private void sendPost() {
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdatingProfileProgressDialog.show();
                }
            });

            NewsFeedPosts newsFeedPosts = new NewsFeedPosts();
            newsFeedPosts.setContent(editTextPost.getText().toString().trim());
            // A null Firebase user throws a NullPointerException here, which is caught at the
            // bottom of this method.
            newsFeedPosts.setAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            // push() creates a new unique child key on the client. The same key names the database
            // entry and the photo file, which lets uploadPhoto remove the entry if the upload
            // fails.
            final String mGroupId = writePostDatabaseReference.push().getKey();

            writePostDatabaseReference.child(mGroupId).setValue(newsFeedPosts.toMapPost()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Without an image the post is complete, so the screen closes now. With an
                    // image the progress dialog stays up, and uploadPhoto's listeners finish the
                    // flow.
                    if (!hasImage) {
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

                        ToastUtil.makeToast(mContext, "Successfully written a post!");

                        // RESULT_OK with an empty intent tells the caller a post was written.
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                        isWritingPost = false;
                    } else {
                        uploadPhoto(mGroupId);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    // Clearing the flag lets the user tap post again after the error toast.
                    isWritingPost = false;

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

                    ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            isWritingPost = false;
            mUpdatingProfileProgressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
        }

    }

    /**
     * Re-encodes what imageViewPostPhoto currently shows rather than the original bytes, because
     * temporaryByte was cleared after loading. The height and width metadata come from the same
     * cached bitmap.
     */
    private void uploadPhoto(final String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The drawing cache renders the view into a bitmap at its displayed size. For example, a
        // view laid out at 1080 by 600 pixels stores width "1080" and height "600" in the
        // metadata.
        imageViewPostPhoto.buildDrawingCache();

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCustomMetadata("height", Integer.toString(imageViewPostPhoto.getDrawingCache().getHeight()))
                .setCustomMetadata("width", Integer.toString(imageViewPostPhoto.getDrawingCache().getWidth()))
                .build();

        // JPEG at quality 100, written into the in-memory stream that becomes the upload payload.
        imageViewPostPhoto.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        // The cache is freed once its bytes are copied into the data array.
        imageViewPostPhoto.destroyDrawingCache();

        if (photoStorageReference != null) {
            // The file is named after the database key, so key K is stored as K.jpg under the
            // event's user-posts folder.
            uploadTask = photoStorageReference.child(key + ".jpg").putBytes(data, metadata);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    Log.e("Upload", "Upload Failure");
                    exception.printStackTrace();
                    // Removes the already written post so no entry is left pointing to a photo
                    // that was never uploaded.
                    writePostDatabaseReference.child(key).removeValue();
                    isWritingPost = false;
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
                    Log.e("Upload", "Upload Success");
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

                    ToastUtil.makeToast(mContext, "Successfully written a post!");

                    Intent i = new Intent();
                    setResult(RESULT_OK, i);
                    // Closes the screen only after both the database write and the upload have
                    // succeeded.
                    finish();
                    isWritingPost = false;
                }
            });
        }
    }

    @Override
    public void onTakePhotoPressed() {
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }

        isCameraRoll = false;

        PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        // The camera opens only when read storage, write storage and camera permissions are all
        // already granted; otherwise this method starts nothing itself.
        if (readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted() && cameraPermissionUtil.isPermissionGranted()) {
            Intent intent = new Intent(mContext, NewCameraActivity.class);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public void onCameraRollPressed() {
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()) {
            imageSelectionDialog.dismiss();
        }

        // Same as onTakePhotoPressed, except it records the gallery choice and opens
        // GalleryActivity under the camera-roll request code.
        isCameraRoll = true;

        PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        if (readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted() && cameraPermissionUtil.isPermissionGranted()) {
            Intent intent = new Intent(mContext, GalleryActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Result for taking a photo through the camera
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Only a non-null temporaryByte counts as a photo. A RESULT_OK with no bytes
                // leaves the screen unchanged.
                if (temporaryByte != null) {
                    // if data from camera is not null
                    Log.e(TAG, "Data is not null");
                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    intent.putExtra("camera_bytes", true);
                    // Reusing the camera-roll code means the gallery's answer is handled by the
                    // branch below, the same way as a direct gallery pick.
                    startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                }
            } else {
                Log.i(TAG, "Something went wrong in post result");
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_ROLL) {
            if (resultCode == RESULT_OK) {
                if (temporaryByte != null) {
                    // if data from gallery activity is not null
                    imageViewPostPhoto.setVisibility(View.VISIBLE);
                    imageViewRemovePhoto.setVisibility(View.VISIBLE);
                    hasImage = true;
                    // The bytes are decoded into a bitmap and loaded into the post image view,
                    // which uploadPhoto later reads through its drawing cache.
                    UiUtil.loadImageNewsFeedPost(mContext, BitmapFactory.decodeByteArray(temporaryByte, 0, temporaryByte.length), R.drawable.img_transparent_placeholder, imageViewPostPhoto);
                    // Cleared so the same bytes are not picked up again by a later result.
                    temporaryByte = null;
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    boolean isCamera = data.getBooleanExtra("go_to_camera", false);
                    if (isCamera) {
                        // Starts the intent the gallery returned, as given, under the take-photo
                        // code, so its result comes back through the camera branch above.
                        startActivityForResult(data, REQUEST_CODE_TAKE_PHOTO);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The camera case does not re-check the storage permissions; a grant here opens the
            // camera or gallery straight away, as isCameraRoll says.
            case PermissionUtil.PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed the permission
                    if (!isCameraRoll) {
                        Intent intent = new Intent(mContext, NewCameraActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                    } else {
                        Intent intent = new Intent(mContext, GalleryActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                    }
                } else {
                    // User did not allow the permission to this app
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }

            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed the permission

                    // check for next permission
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (writeExternalStoragePermissionUtil.isPermissionGranted() && cameraPermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent intent = new Intent(mContext, NewCameraActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                        } else {
                            Intent intent = new Intent(mContext, GalleryActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                        }
                    }
                } else {
                    // User did not allow the permission to this app
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }

            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed the permission

                    // check for next permission
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    // With write storage just granted, only the camera permission is left to check
                    // before opening the chosen screen.
                    if (cameraPermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent intent = new Intent(mContext, NewCameraActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                        } else {
                            Intent intent = new Intent(mContext, GalleryActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                        }
                    }
                } else {
                    // User did not allow the permission to this app
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }
}
