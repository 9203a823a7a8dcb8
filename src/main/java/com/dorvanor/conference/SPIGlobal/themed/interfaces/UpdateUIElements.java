package com.dorvanor.conference.SPIGlobal.themed.interfaces;

/**
 * For components that need to have their UI elements updated
 * e.g., icon colors
 */

public interface UpdateUIElements {
    /**
     * Takes no arguments, so implementers look up any colors or resources themselves.
     */
    void updateUIElements();
}
