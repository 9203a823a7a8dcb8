/*
 * A LinearLayout that takes part in the Themed refresh by painting its whole background with the
 * event primary color each time refreshTheme is called.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedLinearLayout extends LinearLayout implements Themed{

    public ThemedLinearLayout(Context context) {
        super(context);
    }

    public ThemedLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any background drawable set in XML with a plain color fill; until refreshTheme
     * runs, the layout keeps its inflated background.
     */
    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        setBackgroundColor(themeUtil.getPrefsEventPrimaryColor());
    }
}
