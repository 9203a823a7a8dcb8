/*
 * An image button whose icon color follows its selected state: setSelected tints the current image
 * with the event primary color when selected and the accent color when not. refreshTheme does
 * nothing here, so colors change only on selection changes, read each time from the shared
 * ThemeUtil instance for this context.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.Log;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedSelectedStateImageButton extends AppCompatImageButton implements Themed {
    private static final String TAG = ThemedSelectedStateImageButton.class.getSimpleName();

    public ThemedSelectedStateImageButton(Context context) {
        super(context);
    }

    public ThemedSelectedStateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedSelectedStateImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void refreshTheme(ThemeUtil themeUtil) {

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Logs every call, including repeated calls with the same value.
        Log.d(TAG, "Image button selected: " + selected);

        // A button with no image skips tinting.
        if (getDrawable() != null) {
            if (selected)
                ThemeUtil.tintDrawableColor(getDrawable(), ThemeUtil.getInstance(getContext()).getPrefsEventPrimaryColor());
            else
                ThemeUtil.tintDrawableColor(getDrawable(), ThemeUtil.getInstance(getContext()).getPrefsEventAccentColor());
        }
    }
}
