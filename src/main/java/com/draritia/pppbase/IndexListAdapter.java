/*
 * Filters and sorts the set metas once, in the constructor, for an ArrayAdapter whose rows use the
 * given layout resource.
 */
package com.draritia.pppbase;

import android.content.Context;

import androidx.annotation.NonNull;

import android.widget.ArrayAdapter;

import com.draritia.pppbase.models.Region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of set metas (each naming its region and set), ordered by region and then by name.
 */
public class IndexListAdapter extends ArrayAdapter<SetMetaManager> {
    public enum IndexListFlags {
        // Set metas whose set is downloaded.
        SHOW_DOWNLOADED,
        // Set metas that can be downloaded and are not yet.
        SHOW_DOWNLOADABLE
    }

    public IndexListAdapter(@NonNull Context context, int resource, List<SetMetaManager> setMetaManagers,
                            List<Region> sortedRegions, IndexListFlags flags) {
        super(context, resource, select(setMetaManagers, sortedRegions, flags));
    }

    private static List<SetMetaManager> select(List<SetMetaManager> setMetaManagers, List<Region> sortedRegions,
                                               IndexListFlags flags) {
        List<SetMetaManager> selected = new ArrayList<>();
        for (SetMetaManager manager : setMetaManagers) {
            SetManager set = manager.getSingularSetManager();
            boolean downloaded = set != null && set.isDownloaded();
            // SHOW_DOWNLOADED keeps set metas whose singular set manager is downloaded. Otherwise
            // a set meta must be both not downloaded and downloadable.
            if (flags == IndexListFlags.SHOW_DOWNLOADED ? downloaded : !downloaded && manager.canBeDownloaded()) {
                selected.add(manager);
            }
        }
        List<Integer> regionOrder = new ArrayList<>();
        for (Region region : sortedRegions) {
            regionOrder.add(region.getId());
        }
        // A region missing from sortedRegions gets index -1 and sorts first. With sortedRegions 5
        // then 2, region 9 comes before 5, then 2; names break ties.
        selected.sort(Comparator.comparingInt((SetMetaManager m) -> regionOrder.indexOf(m.getSetMeta().getRegion()))
                .thenComparing(SetMetaManager::getDisplayName));
        return selected;
    }

    public int positionOf(SetMetaManager manager) {
        // ArrayAdapter.getPosition compares with equals and gives -1 for a set meta that is not in
        // the filtered list.
        return getPosition(manager);
    }
}
