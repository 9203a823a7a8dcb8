/*
 * Shows a non-cancelable dialog with a title, a message and up to two buttons, and reports which
 * button was pressed to its host. newInstance packs the four strings into the arguments Bundle.
 * onCreateDialog resolves the host listener, copies the arguments into fields, finds the views in
 * dialog_neutral_custom, wires the buttons and then fills or hides each view. The views must be
 * found before listeners and texts are applied to them, which fixes the order of those calls.
 */
package com.dorvanor.conference.SPIGlobal.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;

public class CustomDialog extends DialogFragment
{

    private static final String TAG = CustomDialog.class.getSimpleName();

    private CustomDialogCallbacks mListener;

    private TextView mTitleText;

    private TextView mMessageText;

    private TextView mPositiveButtonText;

    private TextView mNegativeButtonText;

    private static final String ARG_TITLE = "title";

    private static final String ARG_MESSAGE = "message";

    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";

    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    private String mTitle;

    private String mMessage;

    private String mNegativeButtonMessage;

    private String mPositiveButtonMessage;

    /**
     * Any string may be null. A null title or button label hides that view, so a null
     * negativeButtonMessage gives a single-button dialog. Because the dialog is non-cancelable, it
     * closes only through a button.
     */
    public static CustomDialog newInstance(String title,
                                           String message,
                                           String negativeButtonMessage,
                                           String positiveButtonMessage)
    {
        CustomDialog customDialog = new CustomDialog();

        customDialog.setCancelable(false);

        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);

        customDialog.setArguments(args);

        return customDialog;
    }

    public CustomDialog() {}

    //----------------------------------------
    // Lifecycle
    //----------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null);

        try
        {
            // The parent fragment is checked first, then the activity context. A host that does
            // not implement CustomDialogCallbacks makes the cast fail, and creation ends with a
            // RuntimeException.
            if (getParentFragment() != null)
            {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CustomDialogCallbacks) getParentFragment();
            } else
            {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CustomDialogCallbacks) getContext();
            }
        } catch (ClassCastException e)
        {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement NegativeCustomDialogCallbacks");
        }

        initializeVariables(dialogContentView);

        setOnClickListeners();

        updateUi();

        builder.setView(dialogContentView);

        return builder.create();
    }

    //----------------------------------------
    // Initializiation
    //----------------------------------------

    private void initializeVariables(View dialogContentView)
    {
        // Relies on the Bundle that newInstance attached; the four keys match those written there,
        // and an absent key yields null, which updateUi treats as hidden.
        Bundle bundle = getArguments();

        mTitle = bundle.getString(ARG_TITLE);

        mMessage = bundle.getString(ARG_MESSAGE);

        mPositiveButtonMessage = bundle.getString(ARG_POSITIVE_BUTTON_MESSAGE);

        mNegativeButtonMessage = bundle.getString(ARG_NEGATIVE_BUTTON_MESSAGE);

        mTitleText = (TextView) dialogContentView.findViewById(R.id.text_title);

        mMessageText = (TextView) dialogContentView.findViewById(R.id.text_message);

        mPositiveButtonText = (TextView) dialogContentView.findViewById(R.id.text_button_positive);

        mNegativeButtonText = (TextView) dialogContentView.findViewById(R.id.text_button_negative);
    }

    private void setOnClickListeners()
    {
        // Each button notifies the host first and then dismisses, so the host's handler runs while
        // the dialog is still attached. dismissAllowingStateLoss lets the close go through even
        // after the host has saved its state.
        mNegativeButtonText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onNegativePressed();

                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onPositivePressed();

                dismissAllowingStateLoss();
            }
        });
    }

    private void updateUi()
    {
        // Only null hides a view here. An empty string still shows it, unlike the trimmed blank
        // check in CountdownDialog.
        if (mTitle != null)
        {
            mTitleText.setText(mTitle);
        } else
        {
            mTitleText.setVisibility(View.GONE);
        }

        // The message has no hide path and is always shown with whatever value arrived, including
        // null.
        mMessageText.setText(mMessage);

        // Each button is decided on its own, so any mix of zero, one or two visible buttons is
        // possible; with both hidden nothing can close the dialog.
        if (mPositiveButtonMessage != null)
        {
            mPositiveButtonText.setText(mPositiveButtonMessage);
        } else
        {
            mPositiveButtonText.setVisibility(View.GONE);
        }

        if (mNegativeButtonMessage != null)
        {
            mNegativeButtonText.setText(mNegativeButtonMessage);
        } else
        {
            mNegativeButtonText.setVisibility(View.GONE);
        }

    }

    //----------------------------------------
    // Event Listeners
    //----------------------------------------
    public interface CustomDialogCallbacks
    {
        void onNegativePressed();

        void onPositivePressed();
    }
}
