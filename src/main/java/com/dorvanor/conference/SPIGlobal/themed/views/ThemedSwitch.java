/*
 * A switch whose thumb and track take theme colors. refreshTheme stores the ThemeUtil, tints the
 * thumb at once through drawableStateChanged and tints the track with the primary color; later
 * state changes retint the thumb from the stored instance, primary when checked and accent when
 * not.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedSwitch extends SwitchCompat implements Themed {
    private static final String TAG = ThemedSwitch.class.getSimpleName();
    /**
     * Stays null until refreshTheme runs; while it is null, drawableStateChanged leaves the thumb
     * untouched.
     */
    private ThemeUtil mThemeUtil;

    public ThemedSwitch(Context context) {
        super(context);
    }

    public ThemedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        mThemeUtil = themeUtil;

        // Called by hand so the thumb picks up its colors straight away instead of at the next
        // state change.
        drawableStateChanged();

        Drawable trackDrawable = getTrackDrawable();

        if (trackDrawable != null) {
            // Tinting goes through DrawableCompat.wrap so it also works on older platforms that
            // lack native drawable tinting.
            Drawable wrappedDrawable = DrawableCompat.wrap(trackDrawable);
            DrawableCompat.setTint(wrappedDrawable, mThemeUtil.getPrefsEventPrimaryColor());

            invalidateDrawable(trackDrawable);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable thumbDrawable = getThumbDrawable();
        if (thumbDrawable != null && mThemeUtil != null) {
            if (isChecked())
                mThemeUtil.tintDrawableColor(thumbDrawable, mThemeUtil.getPrefsEventPrimaryColor());
            else
                mThemeUtil.tintDrawableColor(thumbDrawable, mThemeUtil.getPrefsEventAccentColor());

            invalidateDrawable(getThumbDrawable());
        }
    }
}
