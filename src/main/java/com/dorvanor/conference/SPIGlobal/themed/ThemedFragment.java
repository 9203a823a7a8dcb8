/*
 * Base fragment that applies the app's theme through ThemeUtil. onCreate takes the ThemeUtil from
 * the host activity, onResume re-themes every view under the fragment's root, and
 * onPrepareOptionsMenu tints the menu items each time the menu is prepared.
 */
package com.dorvanor.conference.SPIGlobal.themed;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;
import com.dorvanor.conference.SPIGlobal.themed.utils.ViewUtil;

public abstract class ThemedFragment extends Fragment implements UpdateUIElements {

    private static final String TAG = ThemedFragment.class.getSimpleName();
    protected ThemeUtil mThemeUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on getActivity(), which is why this happens in onCreate once the fragment is
        // attached; before that, mThemeUtil is null.
        mThemeUtil = ThemeUtil.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUIElements();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after super, so the tint applies to the items as prepared, each time the menu is
        // about to be shown.
        ThemeUtil.tintFragmentToolbarMenu(mThemeUtil, menu);
    }

    @CallSuper
    public void updateUIElements() {
        Log.d(TAG, "In updateUIElements()");
        // getView() is null before onCreateView and after the view is destroyed; the refresh is
        // skipped then instead of failing.
        if (getView() != null) {
            ViewUtil.refreshAllChildren(getView(), mThemeUtil);
        }
    }

}
