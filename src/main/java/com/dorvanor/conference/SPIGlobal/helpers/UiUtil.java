/*
 * Static UI helpers for dialogs, snackbars, toasts, hiding the soft keyboard, color lookup, and
 * image display through the shared Picasso instance in ConferenceApplication. Bitmaps are shown by
 * writing them into the MediaStore with getImageUri and loading the returned content URI. The
 * saved file is then deleted with removeSaveUri, which finds the file path through
 * getRealPathFromURI and broadcasts a media scan. The image loaders differ only in scaling
 * (centerCrop or centerInside), an optional CircleTransform, an optional rotation, and whether the
 * source is deleted after loading. Each loader only logs success or failure and returns nothing to
 * the caller.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UiUtil {


    private static final String TAG = UiUtil.class.getSimpleName();

    /**
     * Builds the dialog but does not show it. Both cancel flags are off, so back presses and
     * outside taps cannot close it, and the caller must dismiss it.
     */
    public static ProgressDialog initializeProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    /**
     * Long-duration snackbar with a colorPrimary background. Its text turns white by finding the
     * support library's snackbar_text view inside the snackbar's layout.
     */
    public static void showSnackBar(String msg, CoordinatorLayout coordinatorLayout, Context context) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Shows a short toast message
     * @param context
     * @param message
     */
    public static void showToastMessage(final Context context, final String message){
        // A null context skips the toast instead of throwing.
        if (context != null){
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        }
    }

    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns the new entry's content URI as a string, or null when the insert
        // fails; that null is returned to the caller.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path != null) return Uri.parse(path);
        else return null;
    }

    /**
     * Deletes the file behind a MediaStore URI, such as one from getImageUri, then asks the media
     * scanner to rescan that path so the gallery drops the entry. Any exception is logged, not
     * thrown. This includes a null URI, and an unresolvable path that leaves File with a null
     * argument.
     */
    public static void removeSaveUri(Context context, Uri photoUri){
        try {
            Log.d(TAG, "Removing photo uri: " + photoUri.toString() +"-----" + photoUri.getPath());
            File file = new File(getRealPathFromURI(context, photoUri));
            if (file.exists()){
                boolean isDeleted = file.delete();
                if (isDeleted){
                    Log.i(TAG, "File's deleted");
                }else{
                    Log.w(TAG, "File was not deleted");
                }
            }
            else
                Log.w(TAG, "File does not exist");

            //Telling system the files has been deleted
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        }catch (Exception e){
            Log.e(TAG, "Error removing image Uri", e);
        }
    }

    /**
     * Turns a content URI into a file-system path. A query that returns no cursor means a plain
     * file URI, whose own path is used. Otherwise the DATA column of the first row is read. The
     * cursor is closed in finally even if reading throws, and the declared Exception lets
     * removeSaveUri's catch handle any failure.
     */
    public static String getRealPathFromURI(Context context, Uri contentURI) throws Exception{
        String result;
        Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // Source is a plain local file path
            result = contentURI.getPath();
        } else {
            try {
                // Only the first row is read; a URI for a single image yields one row.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        Log.d(TAG, "Real Uri Path: " + result);
        return result;
    }

    /**
     * fit() resizes to the ImageView's measured size and centerCrop fills it, then CircleTransform
     * cuts the circle. The placeholder resource shows until loading ends.
     */
    public static void loadImageCircle(Context context, File file, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(file)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Saves the bitmap to the MediaStore so Picasso can load it by URI. The temporary entry is
     * deleted in onSuccess after the image is displayed.
     */
    public static void loadImageCircle(Context context, Bitmap image, int placeHolder, ImageView imageView){
        final Uri uri = getImageUri(context, image);
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        removeSaveUri(context, uri);
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * The string may be a remote URL or a local path, and Picasso loads either one.
     */
    public static void loadImageCircle(Context context, String url, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(url)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * imageRotation is unboxed into the degrees that Picasso's rotate takes, so it must not be
     * null.
     */
    public static void loadImageCircle(Context context, Uri uri, int placeHolder, ImageView imageView, Integer imageRotation){
            ConferenceApplication.sPicasso.load(uri)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransform())
                    .placeholder(placeHolder)
                    .rotate(imageRotation)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Image loading successful");
                        }

                        @Override
                        public void onError() {
                            Log.d(TAG, "Image loading failed");
                        }
                    });

    }

    /**
     * Same as the rotating overload but with no rotate step; the URI's file is left in place.
     */
    public static void loadImageCircle(Context context, Uri uri, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * centerInside scales the whole image to fit within the view without cropping, unlike the
     * circle loaders.
     */
    public static void loadImageCenterInside(Context context, String imagePath, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(imagePath)
                .fit()
                .centerInside()
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }
    public static void loadImageCenterInside(Context context, Uri imagePath, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(imagePath)
                .fit()
                .centerInside()
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Crops to fill the view, with no circle transform.
     */
    public static void loadImageCenterCrop(Context context, Uri imagePath, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(imagePath)
                .fit()
                .centerCrop()
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Created specially for load as the post from the user will be on the center Inside variable
     * @param context
     * @param image
     * @param placeHolder
     * @param imageView
     */
    public static void loadImageNewsFeedPost(Context context, Bitmap image, int placeHolder, ImageView imageView){
        // Same save-then-load path as the circular bitmap loader, but scaled with centerInside so
        // the whole post image stays visible; the saved entry is removed after it loads.
        final Uri uri = getImageUri(context, image);
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerInside()
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        removeSaveUri(context, uri);
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }


    /**
     * Created specially for load as the post from the user will be on the center Inside variable
     * @param context
     * @param imageUri
     * @param placeHolder
     * @param imageView
     */
    public static void loadImageNewsFeedPost(Context context, Uri imageUri, int placeHolder, ImageView imageView, Integer imageRotation){
        // imageRotation must not be null, because it is unboxed for rotate().
        ConferenceApplication.sPicasso.load(imageUri)
                .fit()
                .centerInside()
                .placeholder(placeHolder)
                .rotate(imageRotation)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Treats the URI as temporary: the file behind it is deleted whether loading succeeds or
     * fails. Pass only a URI the caller no longer needs, such as one from getImageUri.
     */
    public static void loadImageUri(final Context context, final Uri imageUri, int placeHolder, ImageView imageView){
        ConferenceApplication.sPicasso.load(imageUri)
                .fit()
                .centerInside()
                .placeholder(placeHolder)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        //Removing file once is loaded
                        removeSaveUri(context, imageUri);
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                        removeSaveUri(context, imageUri);
                    }
                });
    }
    /**
     * Hides the keyboard using the focused view's window token. With nothing focused there is no
     * token to pass, so it only logs.
     */
    public static void closeSoftKeyboardActivity(Activity activity){

        View currentView = activity.getCurrentFocus();
        if (currentView != null){
            Log.d(TAG, "View is not null");

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        } else{
            Log.d(TAG, "View is null");
        }
    }

    /**
     * Uses the window token of the fragment view's root, so it works whichever child has focus.
     * getView is null before onCreateView and after the view is destroyed, and then nothing
     * happens.
     */
    public static void closeSoftKeyboardFragment(Fragment fragment){
        View rootView = fragment.getView();
        if (rootView != null){
            View view = rootView.getRootView();
            Log.d(TAG, "View is not null");
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else{
            Log.d(TAG, "View is null");
        }
    }

    /**
     * On API 23 and above this calls the theme-aware getColor with a null theme, which resolves
     * the plain resource. Older versions use the single-argument form, which newer APIs deprecate.
     */
    public static int getColorResource(int colorId, Context context) {

        int colorResource;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorResource = context.getResources().getColor(colorId, null);
        } else{
            colorResource = context.getResources().getColor(colorId);
        }

        return colorResource;
    }
}
