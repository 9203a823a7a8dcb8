/*
 * An AppCompat button whose label is recolored with the event primary color each time refreshTheme
 * is called.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedTextButton extends AppCompatButton implements Themed {
    private static final String TAG = ThemedTextButton.class.getSimpleName();

    public ThemedTextButton(Context context) {
        super(context);
    }

    public ThemedTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        // Sets one color for every state, so pressed or disabled text no longer differs in color
        // from the normal text.
        setTextColor(themeUtil.getPrefsEventPrimaryColor());
    }
}
