/*
 * Shows a non-cancelable dialog with an optional title and a message, then closes itself on a
 * timer and tells its host. newInstance stores the texts in the arguments Bundle, and
 * onCreateDialog resolves the listener, reads those arguments and binds them to the inflated
 * layout. onResume starts the delayed close and onPause cancels it, and onCreateDialog runs before
 * onResume, so the listener is set before the timer can fire.
 */
package com.dorvanor.conference.SPIGlobal.views;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;

public class CountdownDialog extends DialogFragment
{

    private static final String TAG = CountdownDialog.class.getSimpleName();

    private CountdownDialogCallbacks mListener;

    private Handler mHandler;

    private TextView mTitleText;

    private TextView mMessageText;

    private static final String ARG_TITLE = "title";

    private static final String ARG_MESSAGE = "message";

    private String mTitle;

    private String mMessage;


    /**
     * The texts travel through setArguments, so the framework can rebuild the fragment with its
     * empty constructor and still find them; setCancelable(false) leaves the timer as the only
     * close path here.
     */
    public static CountdownDialog newInstance(String title, String message)
    {
        CountdownDialog customDialog = new CountdownDialog();

        customDialog.setCancelable(false);

        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        customDialog.setArguments(args);

        return customDialog;
    }

    public CountdownDialog() {}

    //----------------------------------------
    // Lifecycle
    //----------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_countdown, null);

        try
        {
            // A parent fragment takes precedence over the activity, and whichever is chosen must
            // implement CountdownDialogCallbacks; otherwise the cast fails and dialog creation
            // aborts with a RuntimeException naming the host class.
            if (getParentFragment() != null)
            {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CountdownDialogCallbacks) getParentFragment();
            } else
            {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CountdownDialogCallbacks) getContext();
            }
        } catch (ClassCastException e)
        {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement CountdownDialogCallbacks");
        }

        initializeVariables(dialogContentView);

        setOnClickListeners();

        updateUi();

        builder.setView(dialogContentView);

        return builder.create();
    }

    @Override
    public void onResume()
    {
        // onResume runs each time the dialog returns to the foreground, and each run posts a fresh
        // timer; onPause cancels the pending one.
        super.onResume();

        // Close the dialog automatically after three seconds
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Dismissing first means the host sees the dialog already gone when
                    // onCountdownFinish runs, and dismissAllowingStateLoss lets the close proceed
                    // even if the host has already saved its state.
                    dismissAllowingStateLoss();
                    mListener.onCountdownFinish();
                } catch (NullPointerException e)
                {
                    // A NullPointerException from the dismiss or the callback is printed and
                    // swallowed, not rethrown from the handler.
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    @Override
    public void onPause()
    {
        if (mHandler != null)
        {
            // Passing null removes every pending message on this handler, so a dialog paused
            // before three seconds stays open in the background; the next onResume restarts the
            // full delay.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    //----------------------------------------
    // Initializiation
    //----------------------------------------

    private void initializeVariables(View dialogContentView)
    {
        Bundle bundle = getArguments();

        mTitle = bundle.getString(ARG_TITLE);

        mMessage = bundle.getString(ARG_MESSAGE);

        mTitleText = (TextView) dialogContentView.findViewById(R.id.text_title);

        mMessageText = (TextView) dialogContentView.findViewById(R.id.text_message);
    }

    private void setOnClickListeners()
    {
    }

    private void updateUi()
    {
        // The title is hidden when missing or blank: "  " trims to "" and is hidden. The message
        // is set as given.
        if (mTitleText == null || mTitle == null || mTitle.trim().isEmpty())
        {
            mTitleText.setVisibility(View.GONE);
        } else
        {
            mTitleText.setText(mTitle);
        }

        mMessageText.setText(mMessage);
    }

    //----------------------------------------
    // Event Listeners
    //----------------------------------------
    public interface CountdownDialogCallbacks
    {
       void onCountdownFinish();
    }
}
