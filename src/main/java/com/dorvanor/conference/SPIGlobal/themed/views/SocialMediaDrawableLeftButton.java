/*
 * Tints the button's left compound drawable with the event primary color whenever the activated
 * state is set, then puts the image back so the new tint shows.
 */
package com.dorvanor.conference.SPIGlobal.themed.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class SocialMediaDrawableLeftButton extends Button{
    public SocialMediaDrawableLeftButton(Context context) {
        super(context);
    }

    public SocialMediaDrawableLeftButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialMediaDrawableLeftButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SocialMediaDrawableLeftButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // getCompoundDrawables returns four slots in left, top, right, bottom order, so index 0 is
        // the left image; the other three slots are set to null when the image is put back below.
        Drawable[] myImageList = getCompoundDrawables();
        Drawable leftImage = myImageList[0];
        // With no left image nothing is tinted or reset; when there is one, the tint is applied
        // for both true and false.
        if (leftImage != null) {
            ThemeUtil.tintDrawableColor(leftImage, ThemeUtil.getInstance(getContext()).getPrefsEventPrimaryColor());
            // Above API 16 the image goes into the start slot and gets its intrinsic size;
            // otherwise setCompoundDrawables keeps whatever bounds the drawable already has.
            if (android.os.Build.VERSION.SDK_INT > 16) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(leftImage, null, null, null);
            } else {
                setCompoundDrawables(leftImage, null, null, null);
            }
        }
    }
}
