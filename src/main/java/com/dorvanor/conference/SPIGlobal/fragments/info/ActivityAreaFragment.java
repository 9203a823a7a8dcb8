/*
 * Displays a zoomable map image of the event's activity area. newInstance stores the image URI as
 * a string argument, onCreate parses it back, and onCreateView inflates the view, resolves a
 * Firebase Storage reference for the current event, sets the toolbar title and starts the Picasso
 * load. The progress bar shows while loading, and the empty-state text appears only when the load
 * fails.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import uk.co.senab.photoview.PhotoView;

/**
 * Simple fragment to view the activity area of a conference
 */
public class ActivityAreaFragment extends ThemedFragment {

    private static final String TAG = ActivityAreaFragment.class.getSimpleName();

    /**
     * Bundle key for the URI text, written by newInstance and read back in onCreate.
     */
    private static final String ARG_URI = "uri";

    /**
     * Stays null when the fragment is created without arguments, since onCreate only parses when a
     * bundle exists.
     */
    private Uri activityAreaUri;


    private StorageReference activityAreaReference;
    private PhotoView mActivityAreaMapPhotoView;
    private ProgressBar progressBar;
    private TextView textViewEmptyStateText;

    public ActivityAreaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param activityAreaMapUri Location of the activity area map image
     * @return A new instance of fragment ActivityAreaFragment.
     */
    public static ActivityAreaFragment newInstance(Uri activityAreaMapUri) {
        ActivityAreaFragment fragment = new ActivityAreaFragment();
        Bundle args = new Bundle();
        // activityAreaMapUri must be non-null, because toString is called on it directly; the Uri
        // travels as plain text and is rebuilt with Uri.parse.
        args.putString(ARG_URI, activityAreaMapUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // newInstance always writes ARG_URI, so a bundle that exists holds the URI text to
            // parse here.
            activityAreaUri = Uri.parse(args.getString(ARG_URI));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_area, container, false);

        mActivityAreaMapPhotoView = view.findViewById(R.id.photo_view_activity_area_map);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        progressBar = view.findViewById(R.id.progress_bar);

        // If the application has no current event or storage root, the exception is printed and
        // swallowed, so the view still builds and the image load still runs.
        try {
            activityAreaReference = StorageHelper.getStorageRefForReadingActivityArea(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_activity_area), false);

        // Must run after the three findViewById calls, because the load uses both the progress bar
        // and the photo view.
        getImageUri();

        return view;
    }

    /**
     * Loads the activity area image into the photo view
     * Uses the Picasso Image library
     */
    private void getImageUri() {
        // Both the success and error callbacks hide the progress bar.
        progressBar.setVisibility(View.VISIBLE);

        // fit() waits for the photo view's measured size and scales to it, centerInside keeps the
        // whole map visible without cropping, and the placeholder is shown until the load settles.
        ConferenceApplication.sPicasso
                .load(activityAreaUri)
                .fit()
                .centerInside()
                .placeholder(R.drawable.img_placeholder_activity_area)
                .into(mActivityAreaMapPhotoView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        try {
                            // getActivity() returns null once the fragment is detached, so a
                            // callback that lands after that throws the NullPointerException
                            // caught below instead of updating views.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "Image loading failed");
                        // Unlike onSuccess, this path updates the views directly without going
                        // through the activity.
                        progressBar.setVisibility(View.GONE);
                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                    }
                });
    }
}
