/*
 * Applies fixed enter and exit animation pairs to an activity's next transition; call right after
 * startActivity or finish.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.support.v7.app.AppCompatActivity;

import com.dorvanor.conference.SPIGlobal.R;

public class AnimationUtil {

    /**
     * The enter animation is the first argument: the right and bottom variants animate the leaving
     * screen, and the left and top variants animate the arriving one.
     */
    public static void slideToRightTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.no_change, R.anim.slide_right);
    }

    public static void slideToLeftTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.slide_left, R.anim.no_change);
    }

    public static void slideToTopTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    public static void slideToBottomTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
}
