/*
 * onCreate wires the shared filter pager and the buttons. It then either decodes the bytes already
 * waiting in WritePostActivity.temporaryByte or launches the picker. The picker's answer arrives
 * in onActivityResult, which decodes the image, rotates it and passes it to showPhoto.
 * selectedPhoto is the state shared between loading and usePhoto, and usePhoto does nothing until
 * a photo has been shown. Filter setup, frame fitting and JPEG rendering are done by
 * NewCameraActivity's static helpers.
 */
package com.dorvanor.conference.SPIGlobal.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.SPIGlobal.camera.filteradapters.FilterForegroundRecyclerAdapter;
import com.dorvanor.conference.SPIGlobal.camera.filteradapters.FilterPagerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ExifUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Puts a swipeable overlay on a photo: one picked from the system gallery, or, when started with
 * "camera_bytes", the camera's photo in WritePostActivity.temporaryByte. The photo with the
 * overlay drawn in goes back in WritePostActivity.temporaryByte with RESULT_OK. The camera button
 * answers RESULT_CANCELED with an Intent for NewCameraActivity carrying "go_to_camera".
 */
public class GalleryActivity extends AppCompatActivity implements FilterForegroundRecyclerAdapter.OnSwipe {

    private static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Marks the picker's answer; onActivityResult ignores results carrying any other code.
     */
    private static final int REQUEST_CODE_PICK_PHOTO = 400;

    private Bitmap selectedPhoto;
    private View layoutPhotoFrame;
    private ImageView imageViewPhoto;
    private ViewPager viewPagerFilters;
    private FilterPagerAdapter filterPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        layoutPhotoFrame = findViewById(R.id.layout_photo_frame);
        imageViewPhoto = findViewById(R.id.image_selected_photo);

        viewPagerFilters = findViewById(R.id.view_pager_filters);
        // The returned adapter is kept so usePhoto can turn the visible page into its overlay
        // drawable.
        filterPagerAdapter = NewCameraActivity.setUpFilters(this, viewPagerFilters);

        findViewById(R.id.button_use_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usePhoto();
            }
        });

        findViewById(R.id.button_back_to_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GalleryActivity.this, NewCameraActivity.class);
                intent.putExtra("go_to_camera", true);
                // NewCameraActivity acts only on RESULT_OK, so this answer leaves the camera
                // screen open instead of closing it.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // If the bytes fail to decode, showPhoto gets null and shows a toast. When the activity is
        // recreated without camera bytes, the picker is not launched again because its pending
        // answer is still delivered.
        if (getIntent().getBooleanExtra("camera_bytes", false) && WritePostActivity.temporaryByte != null) {
            showPhoto(BitmapFactory.decodeByteArray(WritePostActivity.temporaryByte, 0, WritePostActivity.temporaryByte.length));
        } else if (savedInstanceState == null) {
            // The gallery is another program; its answer comes back in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PICK_PHOTO) {
            return;
        }

        Bitmap photo = null;
        // A cancelled pick or an empty answer leaves photo null with no toast, so the screen
        // simply closes.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri photoUri = data.getData();
            try (InputStream photoStream = getContentResolver().openInputStream(photoUri)) {
                // Try-with-resources closes the stream even on failure. decodeStream yields null
                // for data it cannot decode, which the check below turns into a toast.
                photo = ExifUtil.rotateBitmap(this, photoUri, BitmapFactory.decodeStream(photoStream));
            } catch (IOException e) {
                Log.e(TAG, "Error in retrieving photo", e);
            }
            if (photo == null) {
                ToastUtil.makeToast(this, "Sorry, this photo could not be opened");
            }
        }

        // Without a photo there is nothing to edit, so the screen closes.
        if (photo == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showPhoto(photo);
        }
    }

    @Override
    public void swiped(int position) {
        // Negative positions from the filter row are ignored.
        if (position >= 0) {
            viewPagerFilters.setCurrentItem(position);
        }
    }

    private void showPhoto(Bitmap photo) {
        if (photo == null) {
            ToastUtil.makeToast(this, "Sorry, this photo could not be opened");
            return;
        }
        selectedPhoto = photo;
        imageViewPhoto.setImageBitmap(photo);
        // The frame takes the photo's proportions so the overlay page lines up with the area
        // toJpegWithOverlay will cover.
        NewCameraActivity.fitFrameToPhoto(layoutPhotoFrame, photo.getWidth(), photo.getHeight());
    }

    private void usePhoto() {
        if (selectedPhoto == null) {
            return;
        }
        // The overlay of the page showing when the button is tapped is the one drawn into the
        // saved photo.
        int overlayDrawableId = filterPagerAdapter.getFilterDrawableId(viewPagerFilters.getCurrentItem());
        WritePostActivity.temporaryByte = NewCameraActivity.toJpegWithOverlay(this, selectedPhoto, overlayDrawableId);
        setResult(RESULT_OK);
        finish();
    }
}
