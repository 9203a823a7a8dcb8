package com.dorvanor.conference.SPIGlobal.camera;

import android.support.annotation.DrawableRes;

/**
 * One photo overlay: the button image shown in the filter list and the overlay drawn on the photo.
 */
public class Filter {

    private boolean selected;
    private String name;
    @DrawableRes
    private int drawableDisplay;
    @DrawableRes
    private int drawableOverlay;

    public Filter(boolean selected, String name, @DrawableRes int drawableDisplay, @DrawableRes int drawableOverlay) {
        this.selected = selected;
        this.name = name;
        this.drawableDisplay = drawableDisplay;
        this.drawableOverlay = drawableOverlay;
    }

    public String getName() {
        return name;
    }

    public int getDrawableDisplay() {
        return drawableDisplay;
    }
}
