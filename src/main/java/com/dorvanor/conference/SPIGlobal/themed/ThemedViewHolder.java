/*
 * RecyclerView holder base that re-themes its whole item view through ViewUtil each time an item
 * is bound. The item view must be a ViewGroup, and the ThemeUtil is passed in by the adapter that
 * creates the holder.
 */
package com.dorvanor.conference.SPIGlobal.themed;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;
import com.dorvanor.conference.SPIGlobal.themed.utils.ViewUtil;

public abstract class ThemedViewHolder extends RecyclerView.ViewHolder implements UpdateUIElements{
    
    private static final String TAG = ThemedViewHolder.class.getSimpleName();
    private ViewGroup mRootView;
    private ThemeUtil mThemeUtil;
    
    public ThemedViewHolder(View itemView, ThemeUtil themeUtil) {
        super(itemView);
        // A root that is not a ViewGroup fails the cast, and that failure is rethrown as a
        // RuntimeException naming the requirement, so it shows up when the holder is created.
        try {
            mRootView = (ViewGroup) itemView;
        } catch (ClassCastException e) {
            throw new RuntimeException("Child extending " + ThemedViewHolder.class.getSimpleName() + " should use a ViewGroup as its root view");
        }
        mThemeUtil = themeUtil;
    }

    /**
     * Subclasses bind their data and call super, so recycled views get the current theme reapplied
     * after each bind.
     */
    @CallSuper
    protected <T> void bindViewHolderItem(T object) {
        updateUIElements();
    }
    
    public void updateUIElements() {
        ViewUtil.refreshAllChildren(mRootView, mThemeUtil);
    }
    
}
