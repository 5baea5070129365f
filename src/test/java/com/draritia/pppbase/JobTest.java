package com.draritia.pppbase;

import static com.draritia.pppbase.AppHost.awaitAlert;
import static com.draritia.pppbase.AppHost.press;
import static com.draritia.pppbase.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One short test a job, each from the app's start (TabsFragmentActivity, as the manifest launches
 * it) against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class JobTest {
    private ActivityController<TabsFragmentActivity> controller;
    private TabsFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.freshDevice("");
    }

    // Launches the app and accepts the server's terms once the index is there.
    private void start() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
    }

    // Add, pick the set meta on the add screen, accept its prompts, and wait for the download.
    private void download(int setMetaId) throws Exception {
        DataManager.getSettingsFragment().requireView().findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<AddProtocolActivity> add = Robolectric.buildActivity(AddProtocolActivity.class, intent).setup();
        ListView list = add.get().getListView();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((SetMetaManager) list.getItemAtPosition(i)).getId() == setMetaId) position = i;
        }
        list.performItemClick(null, position, 0);
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        press(AppHost.showingAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();
        controller.pause().resume();
        waitFor("the download of set meta " + setMetaId, () -> {
            SetManager set = DataManager.shared().getSetMetaManager(setMetaId).getSingularSetManager();
            return set != null && set.isDownloaded() && AppHost.downloadsIdle();
        });
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    @Test
    public void startShowsSettingsWithFirstDownloadPromptThenTerms() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        assertEquals("Settings", activity.tabHost.getCurrentTabTag());
        assertEquals("You have not added any protocols yet. Would you like to add a protocol set now?",
                AppHost.alertMessage(AppHost.showingAlert()));
        AlertDialog terms = awaitAlert("Terms of Service");
        assertTrue(AppHost.alertMessage(terms).contains("https://www.vendor.example/terms"));
        press(terms, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2026-01-01", DataManager.shared().acceptedTOSVersion);
        controller.pause();
        AppHost.newProcess();
        controller = AppHost.launch();
        assertEquals("2026-01-01", DataManager.shared().acceptedTOSVersion);
    }

    @Test
    public void addDownloadsSetAndMakesItActive() throws Exception {
        start();
        download(1);
        SetManager set = DataManager.getActiveSet();
        assertEquals(1, set.getDocumentSet().getId());
        assertTrue(new File(set.getStoreDirectory(), "cardiac-arrest-3.pdf").exists());
        assertTrue(Util.getFile("setMetas/1/contacts.data", Util.StorageLocation.Internal).exists());
        activity.selectTab("Protocols");
        List<String> rows = rows(DataManager.getRootChapterFragment().getListView());
        assertEquals(2, rows.size());
    }
}
