package com.dorvanor.conference.SPIGlobal.themed.utils;

import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.themed.interfaces.Themed;

/**
 * Walks a view tree for themed views.
 */
public class ViewUtil {

    /**
     * Calls refreshTheme on the view and on every Themed view below it. A null view is skipped.
     */
    public static void refreshAllChildren(View view, ThemeUtil themeUtil) {
        if (view instanceof Themed) {
            ((Themed) view).refreshTheme(themeUtil);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshAllChildren(group.getChildAt(i), themeUtil);
            }
        }
    }
}
