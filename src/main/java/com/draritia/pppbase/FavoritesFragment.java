/*
 * Shows the favourites stored in the user-supplied data of the set given through updateSetManager,
 * as node rows with names and icons. The list is rebuilt on the UI thread when the view is
 * created, when the fragment is shown again and when the set changes.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the active set's favourite nodes; a tap opens one as the Protocols tab does.
 */
public class FavoritesFragment extends ListFragment implements TabFragment {
    private SetManager setManager;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadFavorites();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadFavorites();
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Passes this tab's tag, so a chapter or PDF opened here is pushed on the Favorites tab.
        RootChapterFragment.openNode((Node) l.getItemAtPosition(position), "Favorites");
    }

    public void updateSetManager(SetManager set) {
        setManager = set;
        reloadFavorites();
    }

    public void reloadFavorites() {
        runOnUiThread(() -> {
            // Before the view exists, or after it is gone, nothing is built; onViewCreated builds
            // the list later.
            if (getView() == null) {
                return;
            }
            List<Node> favorites = new ArrayList<>();
            SetMetaManager.UserSuppliedData data = setManager == null ? null : setManager.getSetMetaManager().getUserSuppliedData();
            if (data != null) {
                // Favourites are uids kept in their saved order. A uid with no node in the set is
                // skipped, and with no set or no user data the list is empty.
                for (int uid : data.getFavorites()) {
                    Node node = setManager.getNode(uid);
                    if (node != null) {
                        favorites.add(node);
                    }
                }
            }
            setListAdapter(RootChapterFragment.nodeAdapter(requireContext(), favorites));
        });
    }

    // Views are touched on the UI thread only, whichever thread updated the set.
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
