/*
 * Shows a two-button sheet and forwards taps to the host found at setup, the parent fragment if
 * there is one and otherwise the activity. Swiping the sheet away dismisses the dialog through a
 * BottomSheetBehavior callback registered at the end of setup.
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

/**
 * A bottom sheet offering to delete a post or cancel; both choices reach the host through
 * PostDeletionDialogCallbacks, which closes the sheet.
 */
public class PostDeletionDialog extends BottomSheetDialogFragment
{
    TextView deletePostButton;

    TextView cancelButton;

    private PostDeletionDialogCallbacks mListener;

    private static final String TAG = PostDeletionDialog.class.getSimpleName();


    public PostDeletionDialog()
    {
    }

    @Override
    public void setupDialog(Dialog dialog, int style)
    {
        super.setupDialog(dialog, style);

        // Inflated with a null parent because the dialog supplies its own container once
        // setContentView runs.
        View contentView = View.inflate(getContext(), R.layout.bottomsheet_dialog_post_options, null);

        dialog.setContentView(contentView);

        try
        {
            // Under a parent fragment that fragment is the host, otherwise the activity.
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
            // Failing at setup makes a host without the callbacks fail when the dialog opens
            // rather than at the first tap.
            throw new RuntimeException(getContext().getClass().toString() + " must implement PostDeletionDialogCallbacks");
        }

        deletePostButton = (TextView) contentView.findViewById(R.id.textview_delete_post_button);

        cancelButton = (TextView) contentView.findViewById(R.id.textview_cancel_button);

        deletePostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only forwards the tap; nothing here dismisses the sheet, so the host decides
                // when it closes.
                mListener.onDeletePressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onCancelPressed();
            }
        });

        // setContentView placed contentView inside the sheet container of the dialog's
        // CoordinatorLayout, so its parent holds CoordinatorLayout params that can carry the
        // sheet's behavior; this step must come after setContentView.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior)
        {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }

    /**
     * Created with the fragment, before setupDialog registers it, so it is never null at that
     * point.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
    {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            // A sheet swiped fully down also closes the dialog window.
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
            {
                // Other states, such as collapsed or expanded, are ignored.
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
        void onDeletePressed();

        void onCancelPressed();
    }
}
