/*
 * Base activity that applies the app's theme through ThemeUtil. onCreate fetches the ThemeUtil
 * instance, and onResume repaints every view under the content root through updateUIElements.
 * onPrepareOptionsMenu tints the toolbar menu when a subclass has set mToolbar.
 */
package com.dorvanor.conference.SPIGlobal.themed;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;
import com.dorvanor.conference.SPIGlobal.themed.utils.ViewUtil;

public abstract class ThemedActivity extends AppCompatActivity implements UpdateUIElements {

    private static final String TAG = ThemedActivity.class.getSimpleName();
    protected ThemeUtil mThemeUtil;
    /**
     * Stays null unless a subclass assigns it; while it is null, no menu tinting happens.
     */
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThemeUtil = ThemeUtil.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUIElements();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is shown, but any items come from
        // subclasses.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mToolbar != null) {
            ThemeUtil.tintActivityToolbarMenu(this, mThemeUtil, mToolbar);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Overrides must call super, otherwise the content views are no longer re-themed on each
     * resume.
     */
    @CallSuper
    public void updateUIElements() {
        ViewUtil.refreshAllChildren(findViewById(android.R.id.content), mThemeUtil);
    }


}
