/*
 * A ProgressBar whose indeterminate drawable is tinted with the event primary color when
 * refreshTheme runs; the determinate progress drawable is not touched.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedProgressBar extends ProgressBar implements Themed {
    private static final String TAG = ThemedProgressBar.class.getSimpleName();

    public ThemedProgressBar(Context context) {
        super(context);
    }

    public ThemedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        Drawable progressDrawable = getIndeterminateDrawable();

        // With no indeterminate drawable the call does nothing.
        if (progressDrawable != null) {
            DrawableCompat.setTint(progressDrawable, themeUtil.getPrefsEventPrimaryColor());

            // Requests a redraw of the drawable so the new tint is shown.
            invalidateDrawable(progressDrawable);
        }
    }
}
