package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Scroller;

import java.security.InvalidParameterException;

public class ZoomableLinearLayout extends ViewGroup{

    // these matrices will be used to scale points of the image
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Every change to zoomMatrix must be followed by invert() into this matrix, because all
     * screen-to-canvas mapping reads inverseMatrix. If zoomMatrix cannot be inverted,
     * inverseMatrix keeps its previous value.
     */
    private final Matrix inverseMatrix = new Matrix();

    // the active pointer is the one currently moving our object
    private int activePointerId = 1;

    // width and height of the entire canvas
    private int canvasWidth, canvasHeight;

    /**
     * Tracks the total scale of zoomMatrix. It is kept in step by hand, because the clamps and
     * double-tap logic read it and not the matrix.
     */
    private float scaleFactor = 1.f;
    private ScaleGestureDetector scaleDetector;
    private boolean isScaling;

    private GestureDetector gestureDetector;

    private float lastX, lastY;

    // a double tap doesn't occur until these gestures have been performed: DOWN, UP, DOWN
    // so we have to wait for the 2nd UP to know that we should zoom right then and there
    private boolean doubleTapZoomPending;

    private boolean needsMeasure,
            needsLayout;

    private Scroller scroller;

    /**
     * Read and cleared by the next onLayout.
     */
    public Integer pendingScrollIndex = null ;
    private boolean isTablet;

    public interface OnMatrixChangedListener {
        public void onMatrixChanged(Matrix zoomMatrix, int firstVisiblePageIndex, int lastVisiblePageIndex);
    }

    private OnMatrixChangedListener matrixListener;

    public interface OnSingleTapListener{
        public void onPageTapped(PointF pdfLoc, int pageIndex);
    }

    private OnSingleTapListener singleTapListener;

    public ZoomableLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        initGestures(context);
    }

    private float getMaxScale()
    {
        return isTablet ? 2.f : 4.f;
    }

    private float getMinScale()
    {
        // When the content is narrower than the view, the minimum zoom makes it fill the width.
        // Example: view 1080, canvas 540 gives min 2; canvas 2160 gives 0.5, raised to 1. With
        // canvasWidth 0 the float division yields Infinity.
        return Math.max(1.f, (float) getWidth() / canvasWidth);
    }

    // return the index of the page at y coordinate y
    // if none, return null
    private Integer pageIndexAt(int y)
    {
        // convert this coordinate to canvas coordinates by applying the inverse of the zoom matrix
        float[] coords = {0, y};
        // The inverse mapping runs before the range check, and only the raw screen y is checked.
        coords = applyInverseZoom(coords);
        if (y < 0)
            throw new InvalidParameterException("y value cannot be less than 0");

        // find the page this coordinate is over, allowing for float rounding
        for (int pageIndex=0; pageIndex<getChildCount(); pageIndex++)
        {
            View child = getChildAt(pageIndex);
            // The tolerance applies on both edges, so a y lying exactly on a shared boundary
            // matches the earlier page first, because the loop runs in index order.
            if (child.getTop() <= coords[1] + 1.19e-07F && child.getBottom() > coords[1] - 1.19e-07F)
            {
                return pageIndex;
            }
        }

        return null;
    }

    private void initGestures(Context ctx)
    {
        // create the scale gesture detector
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        // create the double-tap gesture detector
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        // create the scroller
        scroller = new Scroller( Util.getAppContext());
        // determine if this is a tablet layout
        isTablet = Util.isTabletLayout();

        // set this to false to call onDraw(Canvas) on this viewgroup as well as its children!!!
        this.setWillNotDraw(false);
    }

    private void notifyScrollStarted()
    {
        // A null matrix with indexes 0, 0 signals that a scroll has started, so listeners must
        // accept null.
        if (matrixListener != null)
            matrixListener.onMatrixChanged(null,0,0);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float focusX, focusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

        	    if( detector.getScaleFactor() < 0 ){
        	        return true;
        	    }

            // record old scale factor so we can transform relative to that
            float oldFactor = scaleFactor;

            // set new scale factor and clamp to [minScale, maxScale]
            scaleFactor *= detector.getScaleFactor();
            // The matrix is scaled by the ratio of new to old factor, so scaleFactor stays equal
            // to the matrix's total scale. Example: at 2 with a gesture factor of 1.5 the result
            // is 3, a ratio of 1.5; at max 4 any further growth gives a ratio of 1, so nothing
            // changes.
            scaleFactor = Math.max(getMinScale(), Math.min(scaleFactor, getMaxScale()));

            // apply scale about the point of rotation
            zoomMatrix.postScale(scaleFactor / oldFactor, scaleFactor / oldFactor, focusX, focusY);
            zoomMatrix.invert(inverseMatrix);

            // if we are zoomed out to below actual size
            // move content back to the top/left
            clampToBounds();

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            // A pinch cancels any pending double-tap zoom so the finger lifting does not also
            // zoom.
            doubleTapZoomPending = false;

            // record focus of scale gesture
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
            notifyVisiblePagesChanged();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // we can't just zoom here because a double tap is really 4 events occurring in sequence,
            // so we will have to wait for the following ACTION_UP event before we perform the zoom
            doubleTapZoomPending = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // create animation based on the velocity provided
            Animation flingAnim = new FlingAnimation(velocityX, velocityY);
            // The animation lasts 1000 ms however long the scroller's fling would run; it ends
            // early if the scroller finishes or the bounds stop it.
            flingAnim.setDuration(1000);
            ZoomableLinearLayout.this.startAnimation(flingAnim);
            return true;
        }

        @Override
        public  boolean onSingleTapConfirmed (MotionEvent e)
        {
            // e is in screen coordinates here, and pageIndexAt applies the inverse zoom itself.
            Integer pageIndex = pageIndexAt((int)e.getY());
            if (pageIndex == null)
            {
                Util.logDebug("y beyond PDF, probably in dead space below only page");
                return false;
            }

            PointF pdfPoint;
            try
            {
                pdfPoint = screenToPdfPoint(e.getX(), e.getY(), pageIndex);
            }
            catch(InvalidParameterException ex)
            {
                Util.logException(ex);
                return false;
            }

            // notify listener of the tap location converted to PDF coordinates
            if (singleTapListener != null)
                singleTapListener.onPageTapped(pdfPoint, pageIndex);
            return true;
        }
    }

    private class ZoomAnimation extends Animation
    {
        private final float startScale, endScale;
        private final float pivotX, pivotY;
        private boolean finished = false;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {

            if (finished)
                return;

            // Interpolates the absolute scale and applies only the step from the current factor.
            // Example: start 1, end 2, t 0.5 gives 1.5; if scaleFactor is 1.2, the matrix is
            // scaled by 1.25.
            float newScale = (startScale + (interpolatedTime * (endScale - startScale)));
            // scale relative to the current scale factor
            float newScaleNormalized =  newScale / scaleFactor;
            // and record new intermediate scale
            scaleFactor *= newScaleNormalized;

            // apply new linear scale to matrix
            zoomMatrix.postScale(newScaleNormalized, newScaleNormalized, pivotX, pivotY);
            zoomMatrix.invert(inverseMatrix);

            // force screen update
            clampToBounds();
            invalidate();
        }

        private ZoomAnimation(float startScale, float endScale, float pivotX, float pivotY)
        {
            this.startScale = startScale;
            this.endScale = endScale;
            this.pivotY = pivotY;
            this.pivotX = pivotX;

            this.setAnimationListener(
                    new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            finished = true;
                            notifyVisiblePagesChanged();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    }
            );
        }
    }

    // animates a fling
    private class FlingAnimation extends Animation
    {
        private Integer lastX=null, lastY=null;
        private boolean finished = false;

        @Override
        protected void applyTransformation (float interpolatedTime, Transformation t)
        {
            if (finished)
                return;

            // keep the last position
            if (lastX==null)
            {
                // The first frame seeds the previous position from the scroller, so the first
                // delta is measured from the fling's start.
                lastX = scroller.getStartX();
                lastY = scroller.getStartY();
            }

            // get next position from scroller animator
            if (! scroller.computeScrollOffset())
            {
                // no more components of the animation
                // update the textures before we finish
                notifyVisiblePagesChanged();
                return;
            }

            // apply translation based on scroller change from before
            int dx = scroller.getCurrX() - lastX;
            int dy = scroller.getCurrY() - lastY;

            // record last position
            lastX = scroller.getCurrX();
            lastY = scroller.getCurrY();

            // apply difference as a translation (not pre-translation) on zoomMatrix
            zoomMatrix.postTranslate(dx, dy);
            zoomMatrix.invert(inverseMatrix);

            // if we reach the perimeter of the content, stop!
            if (clampToBounds()) {
                // Stops as soon as the content hits bounds on both axes at once; hitting a single
                // edge keeps the fling going.
                scroller.forceFinished(true);
                notifyVisiblePagesChanged();
                cancel();
            }

            // show scrollbars
            awakenScrollBars(getScrollBarDefaultDelayBeforeFade(), false);

            // view receives this invalidate() and updates the screen
            invalidate();
        }

        private FlingAnimation (float velx, float vely)
        {
            this.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // when the animation ends, notify listeners of the visible pages
                        finished = true;
                        notifyVisiblePagesChanged();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Any earlier fling is stopped first so its position does not leak into
                        // this one.
                        scroller.forceFinished(true);

                        int minX = -(100 * 1000), maxX = 100 * 1000;
                        int minY = -(100 * 1000), maxY = 100 * 1000;

                        // The fling starts at the origin with wide bounds; only the deltas between
                        // frames are used, so the absolute position never matters.
                        scroller.fling(0, 0, (int) velx, (int) vely, minX, maxX, minY, maxY);
                        awakenScrollBars(getScrollBarDefaultDelayBeforeFade(), false);
                    }
                }
            );
        }
    }

    /**
     * pageIndex must be a current child index, or getChildAt returns null.
     */
    private void scrollToPage(int pageIndex)
    {
        // translate y coordinate to match the top of that page
        float pt[] = {0, getChildAt(pageIndex).getTop()};
        pt = this.applyZoom(pt);
        zoomMatrix.postTranslate(0, -pt[1]);
        zoomMatrix.invert(inverseMatrix);
    }

    public void replaceView(View view, int index)
    {
        removeViewAt(index);
        // add the view to this ViewGroup
        addView(view, index);
        // addView set needsLayout; it is cleared so a replacement is not treated as a pending
        // scroll. needsMeasure stays set so the canvas size is recomputed.
        needsLayout = false;

        requestLayout();
        invalidate();

        Util.logDebug("Replaced view at index " + index);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save/restore keeps the zoom from applying to anything drawn after the children.
        canvas.save();
        canvas.concat(zoomMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Transform the coordinates using the inverse scale to keep them in-line with the contents of this ViewGroup
        float[] pt = {ev.getX(), ev.getY()};
        pt = applyInverseZoom(pt);
        // Children receive the event in canvas coordinates. onTouchEvent maps the same event back
        // to screen coordinates before the detectors see it, so the two mappings must stay paired.
        ev.setLocation(pt[0], pt[1]);
        return super.dispatchTouchEvent(ev);
    }

    public float[] getMatrixValues()
    {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values;
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    // apply zoomMatrix to the given array of coordinates
    private float[] applyZoom(float[] pts){
        // Copies first so the caller's array is left unchanged.
        pts = pts.clone();
        zoomMatrix.mapPoints(pts);
        return pts;
    }

    // apply inverseMatrix to the given array of coordinates
    private float[] applyInverseZoom(float[] pts){
        pts = pts.clone();
        inverseMatrix.mapPoints(pts);
        return pts;
    }

    // shift the canvas back into a visible format if possible
    // returns true if the canvas had to be shifted both horizontally and vertically
    private boolean clampToBounds()
    {
        // get canvas coordinates of the top left and bottom right points of this ViewGroup
        float ml = 0, mt = 0, mr = this.getWidth(), mb = this.getHeight();
        float[] applied = applyInverseZoom(new float[]{ml, mt, mr, mb});

        ml = applied[0];
        mt = applied[1];
        mr = applied[2];
        mb = applied[3];

        // store our translation values in these variables
        float sendBackX = 0, sendBackY = 0;
        boolean gapX = false;
        boolean gapY = false;

        if (ml < 0) {
            // canvas overflows the left edge of the screen, so send it back right
            gapX = true;
            sendBackX = ml;
        }

        if (mt < 0) {
            // canvas overflows the top edge of the screen, so send it back down
            gapY = true;
            sendBackY = mt;
        }

        // now we have to account for when we check the right or bottom edge against the screen

        if (mr > canvasWidth) {
            // canvas overflows the right edge of the screen, so send it back leftward
            gapX = true;
            // Checked after the left edge, so if both edges overflow, the right edge wins.
            sendBackX = mr - canvasWidth;
        }

        if (mb > canvasHeight) {
            // canvas overflows the bottom edge of the screen, so send it back up
            gapY = true;

            // mb - mt is the visible height in canvas units. Example: with canvasHeight 1000 and a
            // visible span of -100..1400 (1500 tall), the content is pinned to the top and the gap
            // is left below it.
            if (canvasHeight > mb - mt)
                // larger: bring bottom back to screen
                sendBackY = mb - canvasHeight;
            else
                // canvas is smaller than the screen, so send it back up to Y=0
                sendBackY = mt;
        }

        // preTranslate works in canvas units, so after this the screen edge maps exactly onto the
        // canvas edge. Example: if ml is -30, the screen's left edge maps to canvas x 0
        // afterwards.
        zoomMatrix.preTranslate(sendBackX, sendBackY);
        zoomMatrix.invert(inverseMatrix);
        invalidate();
        // Both matrices and a redraw are refreshed even when nothing moved. Only an overflow on
        // both axes returns true, which is what stops a fling.
        return gapX && gapY;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();

        int curTop = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Children are stacked top to bottom in index order at their measured sizes, from
                // this view's own top left; GONE children take no space.
                child.layout(0, curTop, childWidth, curTop + childHeight);
                curTop += childHeight;
            }
        }

        if (needsLayout){
            Util.logDebug("width = " + getWidth() + ", canvasWidth = " + canvasWidth);
        }

        // Unlike getMinScale this is not floored at 1, and it only ever zooms in, about the
        // origin, so the content width reaches the view width. Without pages there is no width.
        float newMinScale = (float)getWidth() / canvasWidth;
        if (canvasWidth > 0 && scaleFactor < newMinScale)
        {
            zoomMatrix.postScale(newMinScale / scaleFactor, newMinScale / scaleFactor, 0, 0);
            zoomMatrix.invert(inverseMatrix);
            scaleFactor = newMinScale;
            invalidate();
        }

        // if we are zoomed out to below actual size, move content back to the top/left
        clampToBounds();

        // Applied after clampToBounds, so the scrolled position is not clamped here. The index is
        // consumed once.
        if (pendingScrollIndex != null)
        {
            scrollToPage(pendingScrollIndex);
            pendingScrollIndex = null;
        }

        notifyVisiblePagesChanged();
        needsLayout = false;
    }

    @Override
    protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // let the parent finish measuring
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // if no views were added since the last measure, don't measure children
        if (!needsMeasure)
            return;

        needsMeasure = false;

        // measure ourself as the sum of our children's heights
        int count = getChildCount();

        // The canvas is as wide as the widest child and as tall as all visible children stacked.
        canvasHeight = canvasWidth = 0;

        for (int i = 0; i < count; i++) {
            // Every child must be a ZoomableImageView; any other view fails this cast. Each is
            // measured at its exact bitmap size.
            ZoomableImageView child = (ZoomableImageView)getChildAt(i);
            if (child.getVisibility() != GONE) {
                int widthSpec = MeasureSpec.makeMeasureSpec(child.viewWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(child.viewHeight, MeasureSpec.EXACTLY);
                measureChild(child, widthSpec, heightSpec);

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                canvasHeight += childHeight;
                canvasWidth = Math.max(canvasWidth, childWidth);
            }
        }

        if (needsLayout) {
            Util.logDebug("onMeasure: " + canvasWidth + "/" + canvasHeight);
            Util.logDebug("getWidth/Height: " + getWidth() + "/" + getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){

        // show scrollbars
        awakenScrollBars(getScrollBarDefaultDelayBeforeFade(), false);

        // map the coordinates back to screen space, undoing the inverse zoom applied in dispatchTouchEvent
        float[] pt = applyZoom(new float[]{ev.getX(), ev.getY()});
        // From here on, ev is in screen coordinates again, so the gesture detectors and the
        // double-tap pivot work in screen space.
        ev.setLocation(pt[0], pt[1]);

        // Let the gesture detector and the ScaleGestureDetector inspect all events.
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);

        // the action is the phase the finger is in: down, up, moving, etc
        final int action = ev.getAction();

        // the low 8 bits of action are the values of the action (up,down,etc)
        // the next 8 bits are used as a pointer index
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:{

                // determine at what location the user made contact with the surface
                final float x = ev.getX();
                final float y = ev.getY();

                // if the user is clicking the screen while it's scrolling, we want to stop the scroll!
                scroller.forceFinished(true);

                lastX = x;
                lastY = y;
                activePointerId = ev.getPointerId(0);

                // indicate scrolling to listener
                notifyScrollStarted();

                break;
            }

            case MotionEvent.ACTION_MOVE:{

                final int pointerIndex  = ev.findPointerIndex(activePointerId);
                final float x = ev.getX(pointerIndex );
                final float y = ev.getY(pointerIndex);

                // if we are scaling but the gesture detector didn't pick it up, sync lastX/Y
                if (isScaling && ev.getPointerCount() == 1){
                    // While pinching with one finger left, only the position is tracked, so the
                    // next pan does not jump.
                    lastX = x; // sync
                    lastY = y;
                    break;
                }

                // compute finger delta for this movement
                float dx = x - lastX;
                float dy = y - lastY;

                // the mouse will call MOVE when it's stationary
                // so this condition is important not only to save time, but to allow MotionEvent.ACTION_UP to execute
                if (Math.abs(dx) < 3 && Math.abs(dy) < 3 ) {
                    // lastX and lastY are not updated on small moves, so slow drift builds up
                    // until one axis exceeds 3 pixels and is then applied all at once.
                    break;
                }

                // canvas coordinates of the bottom right corner of the screen
                float[] rt = {this.getWidth(), this.getHeight()};

                rt = applyInverseZoom(rt);

                float[] diff = {0.0f, 0.0f};
                diff = applyInverseZoom(diff);

                float fixedX = diff[0];
                float fixedY = diff[1];

                // clamp the bottom right of the canvas to the bottom right corner of the screen
                dx = Math.max(dx, rt[0] - canvasWidth);
                // rt is the canvas point under the screen's bottom-right corner; diff is the
                // canvas point under its top-left.
                dy = Math.max(dy, rt[1] - canvasHeight);

                // clamp the top and left of the canvas to the top and left of the screen
                // i.e. use these as maximum values
                dx = Math.min(dx, fixedX);
                dy = Math.min(dy, fixedY);

                // move the camera across the matrix
                zoomMatrix.postTranslate(dx, dy);
                zoomMatrix.invert(inverseMatrix);

                // record new touch location
                lastX = x;
                lastY = y;

                invalidate();

                // recalculate the textures once scrolling has stopped
                // this improves the drawing when touch first starts
                needsLayout = true;

                // one finger has been dragged, so we know touch is never a double-tap
                doubleTapZoomPending = false;
                break;
            }

            case MotionEvent.ACTION_UP: {

                // perform the zoom (if applicable)
                if (doubleTapZoomPending){
                    // double tap is successful after these 4 sequential events:
                    // DOWN(first) - UP(first) - DOWN(second) - UP(second)!
                    float startScale = scaleFactor, endScale = scaleFactor;
                    // This exact float comparison works because clamping assigns getMaxScale()
                    // itself. Example on a phone: 1 → 2 → 4 → back to the minimum.
                    if (startScale == getMaxScale())
                        // zoom out instead of in
                        endScale = getMinScale();

                    else
                        endScale = Math.min(scaleFactor * 2.0f, getMaxScale());
                    // The pivot is the release point in screen coordinates, matching postScale,
                    // which works in screen space.
                    Animation anim = new ZoomAnimation(startScale, endScale, pt[0], pt[1]);
                    anim.setDuration(250);
                    this.startAnimation(anim);
                    invalidate();
                }

                // reset the active pointer id so it doesn't interfere with the next touch event
                activePointerId = 1;

                // the touch has ended, so no double-tap zoom is pending any more
                doubleTapZoomPending = false;

                if (needsLayout) {
                    notifyVisiblePagesChanged();
                    needsLayout = false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = 1;
                doubleTapZoomPending = false;

                // recalculate the textures once scrolling has stopped
                // this improves the drawing when touch first starts
                if (needsLayout){
                    notifyVisiblePagesChanged();
                    needsLayout = false;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                // extract the index of the pointer that left the touch sensor
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // this was our active pointer going up. we have to choose a new active pointer and adjust accordingly.

                    // This is a simple way to pick which pointer to go to next.

                    // We will record the post-lift position of the chosen pointer and use it as the latest coordinates seen in a MOTION event
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // Only indexes 0 and 1 are considered, so with three or more fingers the
                    // replacement is whichever of those two remains.
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }

                // a second finger was involved, so we know touch is never a double-tap
                doubleTapZoomPending = false;
                break;

            }
        }

        return true;
    }

    // notifies listeners that the matrix has changed
    public void notifyVisiblePagesChanged()
    {
        int scrollHeight = getHeight();
        // get the first and the last visible page

        Integer firstVisiblePageIndex  = pageIndexAt(0);
        // Falls back to the first and last child when an edge is over empty space. With no
        // children, the last index becomes -1.
        Integer lastVisiblePageIndex = pageIndexAt(scrollHeight);
        if (firstVisiblePageIndex == null)
            firstVisiblePageIndex = 0;
        if (lastVisiblePageIndex == null)
            lastVisiblePageIndex = getChildCount()-1;

        if (matrixListener != null)
            matrixListener.onMatrixChanged(zoomMatrix, firstVisiblePageIndex, lastVisiblePageIndex);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        needsMeasure = needsLayout = true;
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        needsMeasure = needsLayout = true;
    }

    /*
     * do NOT call this without knowing what you're doing!
     */
    public void setMatrixValues(float[] matrixValues, float scaleFactor)
    {
        // scaleFactor must agree with the scale stored in matrixValues, or the zoom limits and
        // double-tap steps go off. There is no bounds clamp or redraw here.
        this.scaleFactor = scaleFactor;
        zoomMatrix.setValues(matrixValues);
        zoomMatrix.invert(inverseMatrix);
    }

    /**
     * Scrollbar offset, extent and range are all in canvas units, so the bars reflect zoom as well
     * as pan.
     */
    @Override
    protected int computeVerticalScrollOffset()
    {
        // y coordinate of top screen edge in canvas coordinates
        float[] screenTopLeft = new float[]{0,0,this.getWidth(),this.getHeight()};
        screenTopLeft = applyInverseZoom(screenTopLeft);
        return (int)screenTopLeft[1];
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return canvasHeight;
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        // height of the screen in canvas coordinates
        float[] screenTopLeft = new float[]{0,0,this.getWidth(),this.getHeight()};
        screenTopLeft = applyInverseZoom(screenTopLeft);
        int height = (int)(screenTopLeft[3]-screenTopLeft[1]);
        return height;
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        // x coordinate of left screen edge in canvas coordinates
        float[] screenTopLeft = new float[]{0,0,this.getWidth(),this.getHeight()};
        screenTopLeft = applyInverseZoom(screenTopLeft);
        return (int)screenTopLeft[0];
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return canvasWidth;
    }

    @Override
    protected int computeHorizontalScrollExtent()
    {
        // width of the screen in canvas coordinates
        float[] screenTopLeft = new float[]{0,0,this.getWidth(),this.getHeight()};
        screenTopLeft = applyInverseZoom(screenTopLeft);
        int width =  (int)(screenTopLeft[2]-screenTopLeft[0]);
        return width;
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener)
    {
        matrixListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {

        this.singleTapListener = singleTapListener;
    }

    /*
     * converts a point on the screen into a point within the given page
     * effectively discards page offsets, leaving only the in-page coordinates of the point in question
     * note that the input point (screenX, screenY) may still be invalid if the point would fall within the margin of a page
     */
    public PointF screenToPdfPoint(float screenX, float screenY, int pageIndex)
    {
        // apply the inverse zoom to convert to canvas coordinates
        float[] canvaspt = applyInverseZoom(new float[]{screenX, screenY});
        // find the requested page to get its scale factor
        ZoomableImageView page = (ZoomableImageView)getChildAt(pageIndex);
        // get scale used to go from PDF points to pixels in the bitmap layer
        float bmpPdfScale = (float) page.viewWidth / page.pdfPageWidth;
        // convert canvas coordinates to PDF coordinates
        float pdfx = canvaspt[0] / bmpPdfScale;
        // Page y is flipped so the PDF origin sits at the page's bottom edge, and one scale, taken
        // from the widths, is used for both axes. Example: viewWidth 1224 over pdfPageWidth 612
        // gives scale 2; for a page with top 0 and viewHeight 1584, canvas point (200, 84)
        // becomes PDF (100, 750).
        float pdfy = (page.getTop() + page.viewHeight - canvaspt[1]) / bmpPdfScale;
        // Points outside [0, pdfPageWidth) or [0, pdfPageHeight) throw InvalidParameterException instead
        // of being clamped, so callers must catch it.
        if (pdfx < 0 || pdfx >= page.pdfPageWidth)
            throw new InvalidParameterException("pdfX (" + pdfx + ") is out of range (0-" + page.pdfPageWidth+")");
        if (pdfy < 0 || pdfy >= page.pdfPageHeight)
            throw new InvalidParameterException("pdfY (" + pdfy + ") is out of range (0-" + page.pdfPageHeight+")");

        return new PointF(pdfx, pdfy);
    }
}
