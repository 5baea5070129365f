/*
 * Every hook has a default, so a fragment overrides only what it uses. By default a fragment is a
 * tab root, is always ready, and ignores titles, tags, reselection and resets.
 */
package com.draritia.pppbase;

/**
 * Implemented by every fragment that sits in a tab, so TabsFragmentActivity and the tab's own
 * fragments can drive it.
 */
public interface TabFragment {
    default void setTabTitle(String title) {
    }

    // Called for every tab's fragment when the activity pauses.
    default void onTabReselected() {
    }

    // False for a fragment pushed above its tab's root.
    default boolean isTabRoot() {
        return true;
    }

    // Called when the tab's navigation is reset to its root.
    default void onReset() {
    }

    // The tag of the tab the fragment is pushed on.
    default void setTabTag(String tag) {
    }

    // Checked after a pushed fragment has been created, before it is left on screen.
    default boolean isReady() {
        // RootChapterFragment.openNode pops a pushed fragment that answers false.
        return true;
    }
}
