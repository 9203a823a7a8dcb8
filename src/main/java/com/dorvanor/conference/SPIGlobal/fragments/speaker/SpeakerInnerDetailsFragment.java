/*
 * Shows the biography of the speaker passed as a parcelable argument and wires up a go-to-session
 * button. When the speaker has at least one session id, the button opens the speaker's session
 * list fragment; otherwise it shows a toast saying the speaker has no sessions. It is created as
 * the Details page of the speaker details pager.
 */
package com.dorvanor.conference.SPIGlobal.fragments.speaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

public class SpeakerInnerDetailsFragment extends ThemedFragment {
    /**
     * Must match the key used by newInstance; it has the same value as the key in the parent
     * details fragment.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    private Speaker speaker;
    /**
     * Captured in onCreateView and used only by the no-sessions toast.
     */
    private Activity mActivity;

    public SpeakerInnerDetailsFragment() {
        // Required empty public constructor
    }

    /* Bundle Arguments:
     * speaker: Speaker object
     * */
    public static SpeakerInnerDetailsFragment newInstance(Speaker speaker) {
        SpeakerInnerDetailsFragment fragment = new SpeakerInnerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument leaves speaker null. onCreateView then leaves the biography empty and
        // the button without a listener.
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speaker_inner_details, container, false);
        mActivity = getActivity();
        TextView textViewGoToSession = view.findViewById(R.id.textview_go_to_session_button);
        TextView textViewBiography = view.findViewById(R.id.textview_speaker_biography);

        if (speaker != null) {
            textViewBiography.setText(speaker.getBiography());
            // A null session id map and an empty one both count as no sessions and take the toast
            // branch.
            if (speaker.getSessionIdList() != null && speaker.getSessionIdList().size() > 0) {
                textViewGoToSession.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getActivity() is read at click time, and the same speaker object is
                        // handed on to the session list.
                        FragmentNavigationHelper.changeFragment(getActivity(), SpeakerSessionsListFragment.newInstance(speaker));
                    }
                });
            } else {
                textViewGoToSession.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtil.makeToast(mActivity, "Sorry, this speaker has no sessions");
                    }
                });
            }
        }


        return view;
    }
}
