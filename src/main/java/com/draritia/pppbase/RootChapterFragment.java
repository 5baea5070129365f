/*
 * Shows the children of one chapter node as rows and opens a tapped row through openNode, which
 * builds the fragment from the active set and pushes it on the tab named by tabTag. A pushed copy
 * reads its chapter from its arguments when its view is created. The tab's root gets its set and
 * chapter from updateSetManager and showChapter. refresh rebuilds the rows on the UI thread, and
 * resetNavigation pops this tab back to its root.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the children of a chapter node of the active set: the Protocols tab's root, and each
 * chapter pushed above it (argument "chapter" = the group's uid).
 */
public class RootChapterFragment extends ListFragment implements TabFragment {
    /**
     * Replaced through setTabTag, which createFragment calls for every pushed chapter.
     */
    private String tabTag = "Protocols";
    private SetManager setManager;
    private Node chapter;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Only a pushed copy has this argument. The root keeps what updateSetManager and
        // showChapter gave it.
        if (arguments != null && arguments.containsKey("chapter")) {
            setManager = DataManager.getActiveSet();
            chapter = setManager == null ? null : setManager.getNode(arguments.getInt("chapter"));
        }
        refresh();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        openNode((Node) l.getItemAtPosition(position), tabTag);
    }

    // A group opens its chapter and a document its PDF, pushed on the tab tabTag.
    static void openNode(Node node, String tabTag) {
        SetManager set = DataManager.getActiveSet();
        Fragment fragment = set == null ? null : set.createFragment(node.getUid(), tabTag);
        if (fragment == null) {
            return;
        }
        TabsFragmentActivity activity = DataManager.requireTabActivity();
        activity.pushFragment(fragment, tabTag);
        // A fragment that reports it is not ready is popped straight off the back stack again, so
        // it does not stay on screen.
        if (!((TabFragment) fragment).isReady()) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    // Rows with a node's short and long names and its icon, where the set has them.
    static ArrayAdapter<Node> nodeAdapter(Context context, List<Node> nodes) {
        return new ArrayAdapter<Node>(context, android.R.layout.simple_list_item_1, nodes) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Node node = getItem(position);
                // With a short name the row reads short name, two spaces, long name; without one
                // it shows the long name alone.
                view.setText(node.getShortName() == null ? node.getLongName() : node.getShortName() + "  " + node.getLongName());
                // Sizes follow the row's line height: a 40-pixel line passes 80 to loadDrawable
                // and pads the icon by 20.
                Drawable icon = node.getIcon() == null ? null : Util.loadDrawable(node.getIcon().getName(), view.getLineHeight() * 2);
                // Set for every row, null included, because convertView may be a recycled row
                // still showing another node's icon. setCompoundDrawables draws the icon at the
                // bounds the drawable already has.
                view.setCompoundDrawables(icon, null, null, null);
                view.setCompoundDrawablePadding(icon == null ? 0 : view.getLineHeight() / 2);
                return view;
            }
        };
    }

    public void updateSetManager(SetManager set) {
        setManager = set;
        // The old chapter belongs to the old tree, so it is dropped and the rows stay empty until
        // showChapter.
        chapter = null;
        refresh();
    }

    public void showChapter(Node node) {
        chapter = node;
        refresh();
    }

    public void refresh() {
        runOnUiThread(() -> {
            if (getView() == null) {
                return;
            }
            List<Node> children = new ArrayList<>();
            // No set, no chapter, or a chapter without children all give an empty list.
            if (setManager != null && chapter != null && chapter.getChildren() != null) {
                children.addAll(chapter.getChildren());
            }
            setListAdapter(nodeAdapter(requireContext(), children));
        });
    }

    // Pops the chapters and documents pushed on this tab, back to its root.
    public void resetNavigation() {
        DataManager.requireTabActivity().runOnUiThread(() -> {
            TabsFragmentActivity activity = DataManager.requireTabActivity();
            FragmentManager fm = activity.getSupportFragmentManager();
            // Popping from the first entry inclusive empties the whole back stack, and this is
            // done only while this tab is shown.
            if (tabTag.equals(activity.tabHost.getCurrentTabTag()) && fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            activity.clearTabStack(tabTag);
            onReset();
        });
    }

    @Override
    public void setTabTag(String tag) {
        tabTag = tag;
    }

    @Override
    public boolean isTabRoot() {
        return getArguments() == null || !getArguments().containsKey("chapter");
    }

    // Views are touched on the UI thread only, whichever thread updated the set.
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
