/*
 * Presents a bottom sheet offering to take a photo, pick from the camera roll or cancel, and
 * forwards the first two choices to the host through PostDeletionDialogCallbacks. setupDialog
 * inflates the layout, makes it the dialog content, resolves the host listener, wires the three
 * buttons and then registers a sheet callback. That callback dismisses the fragment once the sheet
 * is swiped to hidden.
 */
package com.dorvanor.conference.SPIGlobal.views.bottomsheetdialogs;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;

public class ImageSelectionDialog extends BottomSheetDialogFragment
{
    TextView cameraRollButton;

    TextView takePhotoButton;

    TextView cancelPostButton;

    private PostDeletionDialogCallbacks mListener;

    private static final String TAG = ImageSelectionDialog.class.getSimpleName();


    public ImageSelectionDialog()
    {
    }

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.bottomsheet_dialog_image_options, null);

        // Setting the content is what gives contentView a parent. That parent is read further down
        // to reach the sheet's CoordinatorLayout params, so doing that lookup before this call
        // would find no parent.
        dialog.setContentView(contentView);

        try
        {
            // The parent fragment takes precedence over the activity. A host lacking
            // PostDeletionDialogCallbacks causes a RuntimeException during setup.
            if (getParentFragment() != null)
            {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (PostDeletionDialogCallbacks) getParentFragment();
            } else
            {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (PostDeletionDialogCallbacks) getContext();
            }
        } catch (ClassCastException e)
        {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement NegativeCustomDialogCallbacks");
        }

        takePhotoButton = (TextView) contentView.findViewById(R.id.textview_take_photo_button);

        cancelPostButton = (TextView) contentView.findViewById(R.id.textview_cancel_button);

        cameraRollButton = (TextView) contentView.findViewById(R.id.textview_open_camera_roll_button);

        cancelPostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // The photo and camera roll presses only notify the host and leave the sheet open. Closing
        // is left to the host or to the cancel button and the hidden-state callback.
        takePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onTakePhotoPressed();
            }
        });

        cameraRollButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onCameraRollPressed();
            }
        });

        // The parent view is laid out inside a CoordinatorLayout, so its params carry the attached
        // behavior. The instanceof check only registers the callback when that behavior is a
        // BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior)
        {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }

    /**
     * Initialized with the fragment, so it exists before setupDialog registers it. Only
     * STATE_HIDDEN dismisses; other states keep the fragment, and slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
    {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
            {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    //----------------------------------------
    // Event Listeners
    //----------------------------------------
    public interface PostDeletionDialogCallbacks
    {
        void onTakePhotoPressed();

        void onCameraRollPressed();
    }
}
