/*
 * Carries a page view's size in screen pixels, its size in PDF points and its page index alongside
 * the image. The copy constructor builds a fresh view with the same sizes, minimum dimensions and
 * index, but with no image.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.widget.ImageView;

/**
 * One PDF page in ZoomableLinearLayout: its size on screen in pixels and the page's size in PDF
 * points.
 */
public class ZoomableImageView extends ImageView {
    /**
     * Screen pixels, while pdfPageWidth and pdfPageHeight are points. For example, a 612-point
     * page shown 1224 pixels wide is at scale 2.
     */
    int viewWidth;
    int viewHeight;
    int pdfPageWidth;
    int pdfPageHeight;
    int pageIndex;

    public ZoomableImageView(Context context) {
        super(context);
    }

    // A new view for the same page, so a render can swap the page's view whole.
    public ZoomableImageView(ZoomableImageView other) {
        super(other.getContext());
        setMinimumWidth(other.getMinimumWidth());
        setMinimumHeight(other.getMinimumHeight());
        viewWidth = other.viewWidth;
        viewHeight = other.viewHeight;
        pdfPageWidth = other.pdfPageWidth;
        pdfPageHeight = other.pdfPageHeight;
        pageIndex = other.pageIndex;
    }
}
