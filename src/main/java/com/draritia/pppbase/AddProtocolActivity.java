/*
 * Shows every set meta that can be downloaded but is not yet, sorted by region and then name, and
 * turns a tap into a download. A pick first runs the set meta's own prompt, then the terms of
 * service, then the protocol list fragment's download size warning. Only after all three does
 * download close this screen and hand the set to that fragment; declining the terms goes to
 * onDownloadDeclined.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the set metas that can be downloaded; a pick goes through the download prompts and
 * starts the download, then returns to the protocol list.
 */
public class AddProtocolActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add Protocol");
        DataManager data = DataManager.shared();
        setListAdapter(new IndexListAdapter(this, R.layout.listitem_protocol_index,
                new ArrayList<>(data.getSetMetaManagers().values()), data.getSortedRegions(),
                IndexListAdapter.IndexListFlags.SHOW_DOWNLOADABLE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.setVisibleActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while this screen is still the registered one, so a screen that has already
        // registered itself keeps its place.
        if (Util.getVisibleActivity() == this) {
            Util.setVisibleActivity(null);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds the filtered and sorted list, so position indexes that list, not the
        // unfiltered map values.
        SetMetaManager metaManager = ((IndexListAdapter) getListAdapter()).getItem(position);
        // A set that needs another app shows where to get it instead.
        if (!metaManager.promptDownload()) {
            return;
        }
        ProtocolListFragment list = DataManager.getSettingsFragment();
        Util.showTermsOfService((dialog, which) -> list.showDownloadSizeWarning(metaManager,
                () -> download(list, metaManager), dialog, which), list::onDownloadDeclined);
    }

    private void download(ProtocolListFragment list, SetMetaManager metaManager) {
        // The download's dialogs and messages go to the protocol list, which this screen returns to.
        Util.setVisibleActivity(null);
        finish();
        list.downloadSet(DownloadManager.getInstance(), metaManager);
    }
}
