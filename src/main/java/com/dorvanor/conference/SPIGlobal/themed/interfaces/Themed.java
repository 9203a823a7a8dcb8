package com.dorvanor.conference.SPIGlobal.themed.interfaces;

import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

/**
 * For components that need to have their theme refreshed
 */
public interface Themed {
    /**
     * Receives a ThemeUtil so implementers can read the stored event primary and accent colors.
     */
    void refreshTheme(ThemeUtil themeUtil);
}
