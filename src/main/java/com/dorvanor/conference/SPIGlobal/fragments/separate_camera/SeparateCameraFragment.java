/*
 * Inflates the separate camera layout into this fragment's container and does nothing else; there
 * are no fields, arguments or listeners.
 */
package com.dorvanor.conference.SPIGlobal.fragments.separate_camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;

public class SeparateCameraFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_separate_camera, container, false);
    }

}
