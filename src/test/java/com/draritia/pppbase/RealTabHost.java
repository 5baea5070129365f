/*
 * Shadows with no methods of their own for TabHost and TabSpec; beyond these, TabHost has only
 * what ShadowViewGroup shadows.
 */
package com.draritia.pppbase;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows keep tabs in a list and add no tab views; the app's
 * TabsFragmentActivity needs the real TabHost and TabSpec, so these shadows call through to them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
