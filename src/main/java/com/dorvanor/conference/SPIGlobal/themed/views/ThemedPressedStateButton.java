/*
 * Gives the button a background tint that switches between two theme colors by press state, built
 * fresh from the ThemeUtil passed to refreshTheme.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class ThemedPressedStateButton extends AppCompatButton implements Themed{
    private static final String TAG = ThemedPressedStateButton.class.getSimpleName();

    public ThemedPressedStateButton(Context context) {
        super(context);
    }

    public ThemedPressedStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedPressedStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        // ColorStateList checks specs in order and uses the first match; a negative attribute
        // matches when that state is absent, so a released button hits row 0, while a pressed one
        // fails row 0 and hits row 1.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_pressed },  // not pressed
                new int[] { android.R.attr.state_pressed }, // pressed

        };

        // Colors pair with states by index, so both arrays must keep the same length and order:
        // primary for released, accent for pressed.
        int[] colors = new int[] {
                themeUtil.getPrefsEventPrimaryColor(), // Not pressed -> primary color
                themeUtil.getPrefsEventAccentColor() // Pressed -> accent color
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        setSupportBackgroundTintList(colorStateList);
    }
}
