// Stand-in for bottom-bar's OnTabSelectListener (the library is not served).
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
