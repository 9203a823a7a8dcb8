// Stand-in for bottom-bar's BottomBar (the library is not served): a row whose child views are the tabs; a tap selects one and tells the listener its id.
package com.roughike.bottombar;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private OnTabSelectListener listener;
    private int currentTabId = View.NO_ID;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final View tab = getChildAt(i);
            tab.setClickable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() != currentTabId) {
                        selectTabWithId(v.getId());
                    }
                }
            });
        }
        if (currentTabId == View.NO_ID && getChildCount() > 0) {
            setDefaultTab(getChildAt(0).getId());
        }
    }

    /** Selects the tab without telling the listener; the listener hears it when it is set. */
    private void setDefaultTab(@IdRes int tabId) {
        markSelected(tabId);
    }

    /** Like the library, the listener is told the current tab as soon as it is set, unless {@code shouldFireInitially} is false. */
    public void setOnTabSelectListener(OnTabSelectListener listener, boolean shouldFireInitially) {
        this.listener = listener;
        if (shouldFireInitially && listener != null && currentTabId != View.NO_ID) {
            listener.onTabSelected(currentTabId);
        }
    }

    private void selectTabWithId(@IdRes int tabId) {
        markSelected(tabId);
        if (listener != null) {
            listener.onTabSelected(tabId);
        }
    }

    private void markSelected(int tabId) {
        if (findViewById(tabId) == null) {
            throw new IllegalArgumentException("No tab with id " + tabId);
        }
        currentTabId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i).getId() == tabId);
        }
    }
}
