/*
 * A TabLayout that colors its selection indicator and tab labels from the ThemeUtil passed to
 * refreshTheme.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedTabLayout extends TabLayout implements Themed {
    private static final String TAG = ThemedTabLayout.class.getSimpleName();

    public ThemedTabLayout(Context context) {
        super(context);
    }

    public ThemedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        setSelectedTabIndicatorColor(themeUtil.getPrefsEventPrimaryColor());
        // The first argument is the normal text color and the second the selected one, so
        // unselected tabs use the accent color while the selected tab matches the primary-colored
        // indicator.
        setTabTextColors(themeUtil.getPrefsEventAccentColor(), themeUtil.getPrefsEventPrimaryColor());
    }
}
