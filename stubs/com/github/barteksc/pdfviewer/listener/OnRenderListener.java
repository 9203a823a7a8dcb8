// Stand-in for android-pdf-viewer's OnRenderListener (the library is not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
