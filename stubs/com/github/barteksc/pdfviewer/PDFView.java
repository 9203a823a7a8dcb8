// Stand-in for android-pdf-viewer's PDFView (the library is not served): opens a PDF, reports its pages and shows them stacked, fitted to the width.
package com.github.barteksc.pdfviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> rendered = new HashMap<>();
    private PdfRenderer renderer;
    private Configurator config;
    private int pageCount;
    /** Page size in PDF points (of the first page). */
    private float pageWidth;
    private float pageHeight;
    private boolean renderReported;
    private float lastY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final Uri uri;
        private boolean enableSwipe = true;
        private int defaultPage;
        private int spacingDp;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /** Pages are always stacked vertically here. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            // The flag is ignored here and a double tap does nothing, unlike the library, where
            // enabling it makes a double tap zoom.
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        public Configurator onRender(OnRenderListener onRender) {
            this.onRender = onRender;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is ignored in this stub, unlike the library, where it switches the drawing
            // of annotations and form fields on or off.
            return this;
        }

        public Configurator scrollHandle(View scrollHandle) {
            // The given handle is ignored and no scroll handle is attached or shown, unlike the
            // library, which places the handle beside the pages.
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            paint.setFilterBitmap(antialiasing);
            return this;
        }

        public Configurator spacing(int spacingDp) {
            this.spacingDp = spacingDp;
            return this;
        }

        /** Opens the document off the main thread, then reports it there, like the library. */
        public void load() {
            recycle();
            config = this;
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                final Document doc;
                try {
                    doc = open(uri);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot open " + uri, e);
                    return;
                }
                main.post(() -> {
                    if (config != Configurator.this) {
                        if (doc.renderer != null) {
                            doc.renderer.close();
                        }
                        return;
                    }
                    renderer = doc.renderer;
                    pageCount = doc.pageCount;
                    pageWidth = doc.pageWidth;
                    pageHeight = doc.pageHeight;
                    if (onLoad != null) {
                        onLoad.loadComplete(pageCount);
                    }
                    scrollTo(0, Math.round(pageTop(Math.min(defaultPage, Math.max(pageCount - 1, 0)))));
                    reportRender();
                    invalidate();
                });
            }, "PDFView-load").start();
        }
    }

    private static class Document {
        PdfRenderer renderer;
        int pageCount;
        float pageWidth;
        float pageHeight;
    }

    private Document open(Uri uri) throws Exception {
        Document doc = new Document();
        ContentResolver resolver = getContext().getContentResolver();
        boolean isFile = uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        ParcelFileDescriptor fd = null;
        try {
            fd = isFile ? ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY)
                    : resolver.openFileDescriptor(uri, "r");
            PdfRenderer r = new PdfRenderer(fd);
            PdfRenderer.Page first = r.openPage(0);
            doc.pageWidth = first.getWidth();
            doc.pageHeight = first.getHeight();
            first.close();
            doc.pageCount = r.getPageCount();
            doc.renderer = r;
            return doc;
        } catch (Exception | LinkageError e) {
            if (fd != null) {
                fd.close();
            }
            Log.w(TAG, "PdfRenderer unavailable, reading the page tree instead: " + e);
        }
        // Without PdfRenderer the pages are counted from their "/Type /Page" objects and sized by the first MediaBox.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = isFile ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) {
            throw new IllegalArgumentException("Not a PDF file");
        }
        Matcher pages = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(pdf);
        boolean hasBox = box.find();
        doc.pageWidth = hasBox ? Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)) : 612;
        doc.pageHeight = hasBox ? Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)) : 792;
        doc.pageCount = count;
        return doc;
    }

    private float scale() {
        return pageWidth > 0 ? getWidth() / pageWidth : 0;
    }

    private float pageTop(int page) {
        return page * (pageHeight * scale() + config.spacingDp * getResources().getDisplayMetrics().density);
    }

    /** The first render needs the view's width, so it is reported once both the document and the size are known. */
    private void reportRender() {
        if (!renderReported && config != null && pageCount > 0 && getWidth() > 0) {
            renderReported = true;
            if (config.onRender != null) {
                config.onRender.onInitiallyRendered(pageCount, getWidth(), pageHeight * scale());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rendered.clear();
        reportRender();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (config == null || pageCount == 0 || getWidth() == 0) {
            return;
        }
        int pageH = Math.round(pageHeight * scale());
        for (int i = 0; i < pageCount; i++) {
            int top = Math.round(pageTop(i));
            if (top + pageH < getScrollY() || top > getScrollY() + getHeight()) {
                continue;
            }
            Rect dst = new Rect(0, top, getWidth(), top + pageH);
            Bitmap bitmap = page(i, pageH);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, dst, paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawRect(dst, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(16 * getResources().getDisplayMetrics().density);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Page " + (i + 1), dst.centerX(), dst.centerY(), paint);
            }
        }
    }

    private Bitmap page(int index, int height) {
        if (renderer == null) {
            return null;
        }
        Bitmap bitmap = rendered.get(index);
        if (bitmap == null) {
            if (rendered.size() > 4) {
                rendered.clear();
            }
            bitmap = Bitmap.createBitmap(getWidth(), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = renderer.openPage(index);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            rendered.put(index, bitmap);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (config == null || !config.enableSwipe || pageCount == 0) {
            return super.onTouchEvent(e);
        }
        // Only a one-finger drag scrolls here, with no fling and no pinch zoom, both of which the
        // library's view supports.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float max = Math.max(0, pageTop(pageCount - 1) + pageHeight * scale() - getHeight());
            scrollTo(0, Math.round(Math.max(0, Math.min(max, getScrollY() + lastY - e.getY()))));
        }
        lastY = e.getY();
        return true;
    }

    public void recycle() {
        config = null;
        renderReported = false;
        rendered.clear();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        pageCount = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}
