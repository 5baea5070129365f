/*
 * Tests the PDF view's geometry. It reaches PdfViewFragment's private toPageRect by reflection,
 * with a PageState given a crop box and rotation. It runs ZoomableLinearLayout.screenToPdfPoint on
 * laid-out letter pages and DownloadManager's private resolveInside on names a download may write.
 * Pages are 612 by 792 points shown at 1224 by 1584 pixels, a scale of 2.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.lowagie.text.Rectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

/**
 * Where a tap lands: link rectangles per page rotation, the screen-to-PDF mapping, and the file
 * names a download may write.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryRulesTest {

    private static RectF pageRect(String rect, int rotation, Rectangle cropBox) throws Exception {
        // PageState is a private nested class, so it is built and filled by reflection, with only
        // cropBox and rotation set.
        Class<?> stateClass = Class.forName("com.draritia.pppbase.PdfViewFragment$PageState");
        Constructor<?> constructor = stateClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object state = constructor.newInstance();
        Field crop = stateClass.getDeclaredField("cropBox");
        crop.setAccessible(true);
        crop.set(state, cropBox);
        Field rotationField = stateClass.getDeclaredField("rotation");
        rotationField.setAccessible(true);
        rotationField.setInt(state, rotation);
        Method toPageRect = PdfViewFragment.class.getDeclaredMethod("toPageRect", String.class, stateClass);
        toPageRect.setAccessible(true);
        return (RectF) toPageRect.invoke(new PdfViewFragment(), rect, state);
    }

    @Test
    public void linkRectanglesFollowThePageRotation() throws Exception {
        Rectangle letter = new Rectangle(0, 0, 612, 792);
        String rect = "{{100,200},{50,20}}";
        // The string is {{x,y},{width,height}}. Right is x+width-1 = 149 and bottom is y+height-1
        // = 219.
        assertEquals(new RectF(100, 200, 149, 219), pageRect(rect, 0, letter));
        // A crop box whose origin is 10,10 shifts both axes by -10.
        assertEquals(new RectF(90, 190, 139, 209), pageRect(rect, 0, new Rectangle(10, 10, 622, 802)));
        // At 90 degrees the axes swap and the x range is mirrored against the 612-point width:
        // 612-150 = 462 and 612-101 = 511.
        assertEquals(new RectF(200, 462, 219, 511), pageRect(rect, 90, letter));
        // At 180 degrees both ranges are mirrored: 612-150 = 462 and 792-220 = 572.
        assertEquals(new RectF(462, 572, 511, 591), pageRect(rect, 180, letter));
        // At 270 degrees the y range is mirrored against the 792-point height onto x (792-220 =
        // 572), and x maps straight to y.
        assertEquals(new RectF(572, 100, 591, 149), pageRect(rect, 270, letter));
    }

    // A letter page at 1224 pixels wide, as the PDF view adds it.
    private static ZoomableImageView letterPage() {
        ZoomableImageView page = new ZoomableImageView(RuntimeEnvironment.getApplication());
        page.setMinimumWidth(1224);
        page.setMinimumHeight(1584);
        page.viewWidth = 1224;
        page.viewHeight = 1584;
        page.pdfPageWidth = 612;
        page.pdfPageHeight = 792;
        return page;
    }

    // A layout one page high placed at top, as the PDF view fills it.
    private static void layoutAt(View layout, int top, int width) {
        // The layout is measured exactly at the given width and one page high, then placed at top,
        // as a layout pass would do.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1584, View.MeasureSpec.EXACTLY));
        layout.layout(0, top, width, top + 1584);
    }

    @Test
    public void screenPointMapsToPdfPointsWithTheYAxisFlipped() {
        // A tab activity, created but not set up, is registered with DataManager before the layout
        // is built.
        DataManager.Companion.setTabActivity(org.robolectric.Robolectric.buildActivity(TabsFragmentActivity.class).get());
        ZoomableLinearLayout layout = new ZoomableLinearLayout(RuntimeEnvironment.getApplication(), null);
        layout.addView(letterPage());
        layoutAt(layout, 0, 1224);
        // Screen point 200,84 at scale 2 is 100,42 points from the top-left, and flipping y gives
        // 792-42 = 750.
        assertEquals(new PointF(100, 750), layout.screenToPdfPoint(200, 84, 0));
        // x 1300 lies right of the 1224-pixel page and y -10 lies above it, so both are rejected.
        assertThrows(InvalidParameterException.class, () -> layout.screenToPdfPoint(1300, 84, 0));
        assertThrows(InvalidParameterException.class, () -> layout.screenToPdfPoint(200, -10, 0));
    }

    @Test
    public void pagesStackFromTheLayoutsTopAndALinkedPageOpensAtItsTopWhenZoomed() {
        DataManager.Companion.setTabActivity(org.robolectric.Robolectric.buildActivity(TabsFragmentActivity.class).get());
        ZoomableLinearLayout layout = new ZoomableLinearLayout(RuntimeEnvironment.getApplication(), null);
        // A pass before the pages are added, with the layout below other views.
        layoutAt(layout, 300, 1224);
        layout.addView(letterPage());
        layout.addView(letterPage());
        layoutAt(layout, 300, 1224);
        // The result matches the layout placed at 0, so screen y counts from the layout's own top,
        // not from its place in its parent.
        assertEquals(new PointF(100, 750), layout.screenToPdfPoint(200, 84, 0));
        // Twice the pages' width (landscape) zooms them to 2 before the linked page is scrolled to.
        layout.pendingScrollIndex = 1;
        layoutAt(layout, 0, 2448);
        // At zoom 2 there are 4 pixels per point, so 200,84 is 50,21 points into page 1, and
        // 792-21 = 771.
        assertEquals(new PointF(50, 771), layout.screenToPdfPoint(200, 84, 1));
    }

    @Test
    public void downloadsMayOnlyWriteInsideTheirDirectory() throws Exception {
        // resolveInside is private, so it is reached by reflection. It returns the resolved file,
        // or null when refused.
        Method resolveInside = DownloadManager.class.getDeclaredMethod("resolveInside", File.class, String.class);
        resolveInside.setAccessible(true);
        DownloadManager manager = DownloadManager.getInstance();
        File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cache");
        // Paths are compared in canonical form, so dot segments and links do not affect the match.
        assertEquals(new File(base, "a.pdf").getCanonicalPath(), ((File) resolveInside.invoke(manager, base, "a.pdf")).getCanonicalPath());
        assertNull(resolveInside.invoke(manager, base, "../x.pdf"));
        // A sibling whose name only begins with "cache" is refused too, so a plain string-prefix
        // test would not pass this case.
        assertNull(resolveInside.invoke(manager, base, "../cache2/x.pdf"));
        // The directory itself is refused, not just paths leading out of it.
        assertNull(resolveInside.invoke(manager, base, "."));
    }
}
