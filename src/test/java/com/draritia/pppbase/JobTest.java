/*
 * Drives the app end to end under Robolectric. Each test starts the test server and a fresh device
 * state, launches TabsFragmentActivity through AppHost, and then steers it by clicking views,
 * pressing buttons on alert dialogs found by title or message, and polling with waitFor until
 * requests and downloads settle. Private helpers build the common paths: start clears the launch
 * dialogs, pick and download go through the add screen, restart relaunches on the same files, and
 * topFragment finds what the current tab shows. Shared state is the controller and activity
 * fields, replaced on every launch, and the app's static singletons such as DataManager and
 * UserAccount that the assertions read.
 */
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

import org.junit.After;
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
    /**
     * The current launch. tearDown destroys it, so a test that destroys it itself sets it to null
     * first, as rotationSettingIsWatchedUntilTheActivityEnds does, to avoid a second destroy.
     */
    private ActivityController<TabsFragmentActivity> controller;
    /**
     * Activity of the current controller. Every launch and restart replaces it, so helpers read
     * views from it fresh rather than keeping them across a restart.
     */
    private TabsFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server runs before any launch, because the first dialogs the tests await (terms,
        // message, set list) come from its replies.
        AppHost.startServer();
        // Tests that need the account controls call freshDevice again with a showUserAccount
        // setting before their first launch, which replaces this default.
        AppHost.freshDevice("");
    }

    // The app's background work (the PDF view's renders) ends with its activity, not the test.
    @After
    public void tearDown() {
        // controller is null when a test never launched or has already destroyed its activity
        // itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    // Launches the app, accepts the server's terms and reads the app message that follows.
    private void start() throws Exception {
        // The terms and the message appear one after the other, so the message is awaited only
        // after the terms are accepted.
        controller = AppHost.launch();
        activity = controller.get();
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert("Message"), AlertDialog.BUTTON_POSITIVE);
    }

    // A new process on the same files, then the app's start.
    private void restart() throws Exception {
        // Waiting first keeps a reply for the old process from arriving after its activity is
        // destroyed.
        waitFor("the app's requests", AppHost::requestsIdle);
        controller.pause().stop().destroy();
        // Called between destroy and the next launch, so the new launch has to build the app's
        // state from the files written so far.
        AppHost.newProcess();
        controller = AppHost.launch();
        activity = controller.get();
    }

    // Add, then pick the set meta on the add screen and accept the terms and the size warning.
    private void pick(int setMetaId) throws Exception {
        // Robolectric records the add screen's intent instead of starting it, so the next two
        // lines build AddProtocolActivity by hand from that recorded intent.
        DataManager.getSettingsFragment().requireView().findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<AddProtocolActivity> add = Robolectric.buildActivity(AddProtocolActivity.class, intent).setup();
        ListView list = add.get().getListView();
        // Rows are found by set meta id, not by fixed position, because their order follows the
        // server's list; if no row matches, position stays -1.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((SetMetaManager) list.getItemAtPosition(i)).getId() == setMetaId) position = i;
        }
        // Clicking the row starts the download flow: the server's terms and then the size warning,
        // awaited in that order.
        list.performItemClick(null, position, 0);
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert("Large Download"), AlertDialog.BUTTON_POSITIVE);
        // Accepting the warning finishes the add screen. The test then destroys it and pauses and
        // resumes the tabs activity, replaying the return to it so its resume work runs.
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();
        controller.pause().resume();
    }

    /**
     * Expects success. Failure tests call pick alone and await the error dialog instead.
     */
    private void download(int setMetaId) throws Exception {
        pick(setMetaId);
        awaitDownload(setMetaId);
    }

    /**
     * Polls until the set meta has a singular set manager, that set reports downloaded, and no
     * downloads remain. The manager is null before the download creates it, hence the null check.
     */
    private static void awaitDownload(int setMetaId) throws InterruptedException {
        waitFor("the download of set meta " + setMetaId, () -> {
            SetManager set = DataManager.shared().getSetMetaManager(setMetaId).getSingularSetManager();
            return set != null && set.isDownloaded() && AppHost.downloadsIdle();
        });
    }

    // Answers Yes on the update prompt for the set meta.
    private void acceptUpdate(int setMetaId) throws Exception {
        // Builds the expected prompt from the same string resource and display name the app uses.
        // The match is by prefix, so text after the prompt does not matter.
        String prompt = activity.getString(R.string.prompt_update, DataManager.shared().getSetMetaManager(setMetaId).getDisplayName());
        java.util.function.Predicate<AlertDialog> isPrompt = dialog -> String.valueOf(AppHost.alertMessage(dialog)).startsWith(prompt);
        // findAlert is evaluated anew on each poll. Once it finds the prompt, a second lookup
        // returns that dialog to press.
        waitFor("the update prompt", () -> AppHost.findAlert(isPrompt) != null);
        press(AppHost.findAlert(isPrompt), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Resolves through the current activity field, so after a restart it uses the new activity.
     */
    private String string(int id) {
        return activity.getString(id);
    }

    // Signs in through the account controls of the Settings tab.
    private void signIn(String username, String password) throws Exception {
        // The account button opens the "Sign In" dialog. The credentials are typed into it before
        // the positive button is pressed.
        DataManager.getSettingsFragment().requireView().findViewById(R.id.accountButton).performClick();
        AlertDialog dialog = awaitAlert("Sign In");
        enterCredentials(dialog, username, password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Relies on the dialog's view being a ViewGroup whose first child is the username field and
     * second the password field.
     */
    private static void enterCredentials(AlertDialog dialog, String username, String password) {
        android.view.ViewGroup fields = (android.view.ViewGroup) shadowOf(dialog).getView();
        ((android.widget.EditText) fields.getChildAt(0)).setText(username);
        ((android.widget.EditText) fields.getChildAt(1)).setText(password);
    }

    /**
     * Opens the help list and clicks the row whose label equals item; indexOf gives -1 when no row
     * has that label.
     */
    private void helpItem(String item) {
        DataManager.getSettingsFragment().requireView().findViewById(R.id.helpButton).performClick();
        AlertDialog help = AppHost.showingAlert();
        shadowOf(help).clickOnItem(rows(help.getListView()).indexOf(item));
        // Idling the main looper lets the item's action (a started activity, a toast or a dialog)
        // finish before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Each adapter item is turned into text with String.valueOf, so rows hold the items' toString
     * text, and "null" for a null item.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    @Test
    public void startShowsSettingsWithFirstDownloadPromptThenTerms() throws Exception {
        // Launches without start(), because this test looks at the state before the terms are
        // accepted.
        controller = AppHost.launch();
        activity = controller.get();
        assertEquals("Settings", activity.tabHost.getCurrentTabTag());
        // The first-download prompt is already present while the terms are pending, so it is
        // looked up at once rather than awaited.
        assertNotNull(AppHost.findAlert(dialog -> "You have not added any protocols yet. Would you like to add a protocol set now?"
                .equals(AppHost.alertMessage(dialog))));
        AlertDialog terms = awaitAlert("Terms of Service");
        assertTrue(AppHost.alertMessage(terms).contains("https://www.vendor.example/terms"));
        press(terms, AlertDialog.BUTTON_POSITIVE);
        // Accepting records the terms version. The second launch, in a new process, must read the
        // same value back from storage.
        assertEquals("2026-01-01", DataManager.shared().acceptedTOSVersion);
        // Only paused here. The field is then replaced by the second launch, which is the one
        // tearDown destroys.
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
        // The document lands in the set's store directory, and the contacts file goes under the
        // set meta's folder in internal storage, so both places are checked.
        assertTrue(new File(set.getStoreDirectory(), "cardiac-arrest-3.pdf").exists());
        assertTrue(Util.getFile("setMetas/1/contacts.data", Util.StorageLocation.Internal).exists());
        activity.selectTab("Protocols");
        // Two rows in the root chapter list and one row in the settings list, for the single
        // downloaded set.
        assertEquals(2, DataManager.getRootChapterFragment().getListView().getCount());
        assertEquals(1, DataManager.getSettingsFragment().getListView().getCount());
    }

    @Test
    public void downloadFailuresShowTheirMessageAndInstallNothing() throws Exception {
        start();
        // pick rather than download, since set metas 4, 5 and 6 are each expected to fail with
        // their own title and message. Each failure dialog is dismissed before the next pick.
        pick(4);
        AlertDialog failure = awaitAlert(string(R.string.alertBrokenDocTitle));
        assertEquals("This protocol set is being repaired. Please try again later.", AppHost.alertMessage(failure));
        press(failure, AlertDialog.BUTTON_POSITIVE);
        pick(5);
        failure = awaitAlert(string(R.string.setNotPurchasedTitle));
        assertTrue(AppHost.alertMessage(failure).contains("South Rural Protocols are under review."));
        press(failure, AlertDialog.BUTTON_POSITIVE);
        pick(6);
        failure = awaitAlert(string(R.string.alertDownloadErrorTitle));
        assertTrue(AppHost.alertMessage(failure).contains("cannot be opened as a PDF"));
        press(failure, AlertDialog.BUTTON_POSITIVE);
        // Letting the previous failure settle first keeps its cleanup apart from the next attempt.
        waitFor("the failure to settle", AppHost::downloadsIdle);
        // With this flag set, the same pick of set meta 1 that succeeds in other tests has to end
        // in the download error dialog.
        AppHost.server.dropFileConnections = true;
        pick(1);
        awaitAlert(string(R.string.alertDownloadErrorTitle));
        waitFor("the failures to settle", AppHost::downloadsIdle);
        // None of the failures may leave an active set or a progress dialog behind.
        assertNull(DataManager.getActiveSet());
        assertNull(AppHost.findAlert(dialog -> dialog instanceof android.app.ProgressDialog));
        // Each directory is passed as the assertion message, so a failure names the one that still
        // exists.
        for (String dir : new String[] {"sets/4", "sets/6", "sets/7", "downloads/7", "sets/1"}) {
            assertFalse(dir, Util.getFile(dir, Util.StorageLocation.Internal).exists());
        }
    }

    @Test
    public void restartRestoresActiveSetWithContent() throws Exception {
        start();
        download(1);
        restart();
        SetManager set = DataManager.getActiveSet();
        assertEquals(1, set.getDocumentSet().getId());
        // The restored set has to be loaded, not only listed.
        assertTrue(set.isLoaded());
        // The app switches to the Protocols tab after loading, so the main looper runs for a while
        // before the tab is checked.
        AppHost.idleFor(200);
        assertEquals("Protocols", activity.tabHost.getCurrentTabTag());
        assertEquals(2, DataManager.getRootChapterFragment().getListView().getCount());
        assertEquals(1, DataManager.getSettingsFragment().getListView().getCount());
    }

    @Test
    public void selectAnotherSetThenDeleteOne() throws Exception {
        start();
        download(1);
        download(2);
        ProtocolListFragment settings = DataManager.getSettingsFragment();
        ListView list = settings.getListView();
        assertEquals(2, list.getCount());
        // Row 0 belongs to set meta 2, so clicking it makes document set 2 the active set in place
        // of set 1.
        assertEquals("Northern County EMS: North Advanced Protocols", String.valueOf(list.getItemAtPosition(0)));
        list.performItemClick(null, 0, 0);
        assertEquals(2, DataManager.getActiveSet().getDocumentSet().getId());

        // The fake menu item reports position 1, which is set meta 1's row once set meta 2 is
        // first, so the inactive set is deleted.
        org.robolectric.fakes.RoboMenuItem delete = new org.robolectric.fakes.RoboMenuItem(R.id.menu_delete_set) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        };
        assertTrue(settings.onContextItemSelected(delete));
        AppHost.idleFor(100);
        // The delete removes set 1's files, shrinks the list to one row and keeps set 2 active.
        assertFalse(Util.getFile("sets/1/set.data", Util.StorageLocation.Internal).exists());
        assertEquals(1, settings.getListView().getCount());
        assertEquals(2, DataManager.getActiveSet().getDocumentSet().getId());
    }

    @Test
    public void updateOffersNewerVersionThenNoUpdates() throws Exception {
        start();
        download(1);
        // From here on the server offers document set 5, newer than set 1.
        AppHost.server.publish(5);
        DataManager.getSettingsFragment().requireView().findViewById(R.id.updateButton).performClick();
        acceptUpdate(1);
        // The update is done when the active set has become document set 5 and downloads are idle.
        // The old set's folder must then be gone and no further update flagged.
        waitFor("the update", () -> DataManager.getActiveSet().getDocumentSet().getId() == 5 && AppHost.downloadsIdle());
        assertFalse(Util.getFile("sets/1", Util.StorageLocation.Internal).exists());
        assertFalse(DataManager.shared().getSetMetaManager(1).getNeedsUpdate());

        // Messages queue one behind the other: the update notice first.
        press(awaitAlert(string(R.string.msgTitle_updatesAvailable)), AlertDialog.BUTTON_POSITIVE);
        // Pressing Update a second time must report that there are no updates.
        DataManager.getSettingsFragment().requireView().findViewById(R.id.updateButton).performClick();
        awaitAlert(string(R.string.dialog_msg_no_updates_available));
    }

    @Test
    public void updateWithEveryFileCopiedStaysOpen() throws Exception {
        start();
        download(1);
        // The server now offers document set 8. The active set must switch to it while staying
        // loaded and browsable.
        AppHost.server.publish(8);
        DataManager.getSettingsFragment().requireView().findViewById(R.id.updateButton).performClick();
        acceptUpdate(1);
        waitFor("the update", () -> DataManager.getActiveSet().getDocumentSet().getId() == 8 && AppHost.downloadsIdle());
        assertTrue(DataManager.getActiveSet().isLoaded());
        activity.selectTab("Protocols");
        assertEquals(2, DataManager.getRootChapterFragment().getListView().getCount());
    }

    @Test
    public void restrictedSetAsksPasswordUntilRight() throws Exception {
        start();
        download(2);
        // The restricted prompt follows the download of set meta 2, and its dialog view is the
        // password field itself.
        AlertDialog prompt = awaitAlert(string(R.string.restrictedDialogTitle));
        ((android.widget.EditText) shadowOf(prompt).getView()).setText("wrong");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        // A wrong password brings the prompt back with the bad-password message. It is looked up
        // at once because it replaces the first prompt synchronously.
        AlertDialog again = AppHost.findAlert(dialog -> string(R.string.badRestrictedPassword).equals(AppHost.alertMessage(dialog)));
        ((android.widget.EditText) shadowOf(again).getView()).setText("paramedic2026");
        press(again, AlertDialog.BUTTON_POSITIVE);
        // The unlock is confirmed by a toast, and then the second contact row shows the restricted
        // entry.
        assertEquals(string(R.string.restrictedUnlocked), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        activity.selectTab("Contacts");
        AppHost.idleFor(100);
        assertTrue(rows(DataManager.getContactsFragment().getListView()).get(1).startsWith("Online Medical Control"));
    }

    @Test
    public void browseChapterDocumentAndLinks() throws Exception {
        start();
        download(1);
        activity.selectTab("Protocols");
        ListView root = DataManager.getRootChapterFragment().getListView();
        root.performItemClick(null, 0, 0);
        // Row 0 of the root list is a chapter, which opens on the Protocols tab's stack. The tab
        // switch below must leave that chapter on top.
        RootChapterFragment chapter = (RootChapterFragment) topFragment();
        assertEquals(2, chapter.getListView().getCount());
        activity.selectTab("Favorites");
        activity.selectTab("Protocols");
        assertEquals(chapter, topFragment());
        // The back press is queued, so the looper is idled before checking that the root list is
        // on top again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DataManager.getRootChapterFragment(), topFragment());

        root.performItemClick(null, 0, 0);
        ((RootChapterFragment) topFragment()).getListView().performItemClick(null, 0, 0);
        // Row 0 of the chapter is a document, node 3, with three page views.
        PdfViewFragment document = (PdfViewFragment) topFragment();
        assertEquals(3, document.node.getUid());
        ZoomableLinearLayout pages = document.requireView().findViewById(R.id.pdfLinearLayout);
        assertEquals(3, pages.getChildCount());

        for (com.draritia.pppbase.models.ContentFile.Hyperlink link : document.node.requireFile().getHyperlinks()) {
            // A link rect is text in the form "{x,y,w,h}". Braces are stripped and the values
            // split, and the tap goes to the centre, so "{10,20,30,40}" taps (25, 40).
            String[] r = link.getRect().replaceAll("[{}]", "").split(",");
            float x = Float.parseFloat(r[0]) + Float.parseFloat(r[2]) / 2, y = Float.parseFloat(r[1]) + Float.parseFloat(r[3]) / 2;
            document.onPageTapped(new android.graphics.PointF(x, y), link.getPageNumber());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // A link with a target node must open node 4 at page 2. Any other link must start a
            // browser intent for the website.
            if (link.getTargetUID() != null) {
                PdfViewFragment target = (PdfViewFragment) topFragment();
                assertEquals(4, target.node.getUid());
                assertEquals(2, target.requireArguments().getInt("page"));
            } else {
                assertEquals("https://www.vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
            }
        }
    }

    // A phone at 640 dpi, 1644 pixels wide: 200 letter pages need more than 2 GB as whole-page bitmaps.
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxxhdpi")
    public void longDocumentsDrawOffScreenPagesSmallerAndAFileThatFailsToOpenStillCloses() throws Exception {
        start();
        download(1);
        SetManager set = DataManager.getActiveSet();
        // Node 5's file is overwritten with bytes that are not a PDF. The document view must still
        // open and then close on back.
        File document = new File(set.getStoreDirectory(), set.getNode(5).requireFile().getName());
        java.nio.file.Files.write(document.toPath(), "not a PDF".getBytes("UTF-8"));
        activity.selectTab("Protocols");
        DataManager.getRootChapterFragment().getListView().performItemClick(null, 1, 0);
        assertTrue(topFragment() instanceof PdfViewFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DataManager.getRootChapterFragment(), topFragment());

        // Writes a 200-page letter-size PDF with com.lowagie in place of the broken file, then
        // opens it again.
        com.lowagie.text.Document pdf = new com.lowagie.text.Document(com.lowagie.text.PageSize.LETTER);
        com.lowagie.text.pdf.PdfWriter.getInstance(pdf, new java.io.FileOutputStream(document));
        pdf.open();
        for (int page = 1; page <= 200; page++) {
            pdf.add(new com.lowagie.text.Paragraph("Page " + page));
            pdf.newPage();
        }
        pdf.close();
        DataManager.getRootChapterFragment().getListView().performItemClick(null, 1, 0);
        // poorDpi is private, so it is read by reflection. It must be below the screen density,
        // meaning off-screen pages are drawn at a lower resolution.
        java.lang.reflect.Field poorDpi = PdfViewFragment.class.getDeclaredField("poorDpi");
        poorDpi.setAccessible(true);
        assertTrue(poorDpi.getInt(topFragment()) < Util.getScreenDensity());
    }

    @Test
    public void rotationSettingIsWatchedUntilTheActivityEnds() {
        // Launched without start(), since only the rotation observer is checked. After destroy the
        // field is cleared so tearDown skips it.
        controller = AppHost.launch();
        android.net.Uri rotation = android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION);
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        assertEquals(1, resolver.getContentObservers(rotation).size());
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(resolver.getContentObservers(rotation).isEmpty());
    }

    /**
     * Returns the first visible fragment whose tag begins with the current tab's tag. A fragment
     * tagged exactly like the tab, the tab's root, counts only when the manager's back stack is
     * empty, so a pushed fragment on that tab wins. Returns null when nothing matches.
     */
    private androidx.fragment.app.Fragment topFragment() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getTag() != null && f.getTag().startsWith(activity.tabHost.getCurrentTabTag())) {
                if (!f.getTag().equals(activity.tabHost.getCurrentTabTag()) || activity.getSupportFragmentManager().getBackStackEntryCount() == 0) return f;
            }
        }
        return null;
    }

    @Test
    public void favoritesAndContactsListActiveSet() throws Exception {
        // Turns on the account controls before the first launch, so signIn can use them.
        AppHost.freshDevice("\"showUserAccount\":true");
        start();
        signIn("reviewer", "review-pass-2");
        // The reviewer account marks the app as in review once sign-in completes.
        waitFor("the sign-in", () -> UserAccount.isAppReview());
        download(1);
        activity.selectTab("Favorites");
        AppHost.idleFor(100);
        ListView favorites = DataManager.getFavoritesFragment().getListView();
        // The favorites count comes from the set meta's user data. The list must match it exactly
        // and hold at least three entries.
        int count = DataManager.getActiveSet().getSetMetaManager().getUserSuppliedData().getFavorites().size();
        assertTrue(count >= 3);
        assertEquals(count, favorites.getCount());
        // Each tab keeps its stack: a chapter open on Protocols outlasts a favorite opened on Favorites.
        activity.selectTab("Protocols");
        DataManager.getRootChapterFragment().getListView().performItemClick(null, 0, 0);
        androidx.fragment.app.Fragment chapter = topFragment();
        activity.selectTab("Favorites");
        favorites.performItemClick(null, 0, 0);
        activity.selectTab("Protocols");
        // Opening a favorite on its own tab must not replace the chapter on the Protocols stack.
        assertEquals(chapter, topFragment());
        restart();
        // Favorites must survive a new process unchanged.
        assertEquals(count, DataManager.getActiveSet().getSetMetaManager().getUserSuppliedData().getFavorites().size());
        activity.selectTab("Contacts");
        AppHost.idleFor(100);
        List<String> contacts = rows(DataManager.getContactsFragment().getListView());
        assertEquals(2, contacts.size());
        assertTrue(contacts.get(0).startsWith("North County Dispatch\nNorthern County EMS"));
    }

    @Test
    public void appMessageShownOnceIgnoredThenReadAgain() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog message = awaitAlert("Message");
        assertEquals("Welcome to the protocol test server.", AppHost.alertMessage(message));
        // The neutral button dismisses the message so that it does not come back on the next
        // start. Only the help item shows it again.
        press(message, AlertDialog.BUTTON_NEUTRAL);
        restart();
        // A full second of idling gives a returning message time to appear before its absence is
        // asserted.
        AppHost.idleFor(1000);
        assertNull(AppHost.findAlert(dialog -> "Message".equals(AppHost.alertTitle(dialog))));
        helpItem("Read App Messages");
        assertEquals("Welcome to the protocol test server.", AppHost.alertMessage(awaitAlert("Message")));
    }

    @Test
    public void signInRefusedThenAcceptedAndRevokedTokenSignsOut() throws Exception {
        AppHost.freshDevice("\"showUserAccount\":true");
        start();
        signIn("medic", "wrong");
        // A wrong password yields the "Sign In Failed" alert with the server's message.
        assertEquals("Invalid username or password.", AppHost.alertMessage(awaitAlert("Sign In Failed")));
        signIn("medic", "medic-pass-1");
        android.widget.TextView account = DataManager.getSettingsFragment().requireView().findViewById(R.id.accountText);
        // The account label changes once the sign-in reply has been handled, so the test polls for
        // it.
        waitFor("the signed-in account", () -> account.getText().toString().equals("Signed in as medic"));
        assertTrue(UserAccount.isUserVerified(1));

        // With the user's tokens revoked, the next start must sign out and drop the user's
        // verification.
        AppHost.server.revokeTokens("medic");
        restart();
        waitFor("the sign-out", () -> !UserAccount.isSignedIn());
        assertFalse(UserAccount.isUserVerified(1));
    }

    @Test
    public void acknowledgeReceiptSignsInAndSubmits() throws Exception {
        // Sets Util's targetVersion to 1 before launch. The first-download prompt is then accepted
        // and the set downloads directly, without the add screen.
        AppHost.setStatic(Util.class, "targetVersion", 1);
        controller = AppHost.launch();
        activity = controller.get();
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert("Message"), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert(string(R.string.prompt_first_protocol_download_header)), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert("Terms of Service"), AlertDialog.BUTTON_POSITIVE);
        press(awaitAlert("Large Download"), AlertDialog.BUTTON_POSITIVE);
        awaitDownload(1);
        // The downloaded set needs an acknowledgment of receipt before the help item is used.
        assertTrue(UserAccount.requiresAck(DataManager.getActiveSet()));

        helpItem(string(R.string.msg_confirm_receipt));
        AlertDialog prompt = awaitAlert(string(R.string.msg_confirm_receipt));
        // The receipt prompt has the same two-field layout as the sign-in dialog, so
        // enterCredentials fills it.
        enterCredentials(prompt, "medic", "medic-pass-1");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        awaitAlert(string(R.string.ackReceivedTitle));
        // Once the acknowledgment is accepted, set meta 1 counts as acknowledged and no longer
        // needs one.
        assertTrue(UserAccount.shared().getAcknowledgedSets().contains(1));
        assertFalse(UserAccount.requiresAck(DataManager.getActiveSet()));
    }

    @Test
    public void setWithOwnTermsDownloadsOnlyAfterAccepting() throws Exception {
        start();
        pick(3);
        // Set meta 3 brings its own terms, shown with the tosNeedsUpdateMessage text rather than a
        // title.
        java.util.function.Predicate<AlertDialog> isTerms = dialog -> string(R.string.tosNeedsUpdateMessage).equals(AppHost.alertMessage(dialog));
        waitFor("the set's terms", () -> AppHost.findAlert(isTerms) != null);
        press(AppHost.findAlert(isTerms), AlertDialog.BUTTON_NEGATIVE);
        waitFor("the cancel", AppHost::downloadsIdle);
        SetManager declined = DataManager.shared().getSetMetaManager(3).getSingularSetManager();
        // Declining cancels the download: either no set manager exists or it is not downloaded.
        assertFalse(declined != null && declined.isDownloaded());

        pick(3);
        waitFor("the set's terms", () -> AppHost.findAlert(isTerms) != null);
        press(AppHost.findAlert(isTerms), AlertDialog.BUTTON_POSITIVE);
        awaitDownload(3);
        // The second pick accepts the set's terms, which allows the download and records the
        // acceptance.
        assertTrue(UserAccount.hasAcceptedTerms(3));
    }

    @Test
    public void oldStatePlistIsImportedOnStart() throws Exception {
        // State in the older property-list format: two regions, two protocol entries, a chosen id
        // of 3, an app version code and a terms version.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>"
                + "<key>categories</key><array><string>NO</string><string>SO</string></array>"
                + "<key>categoriesLong</key><array><string>North</string><string>South</string></array>"
                + "<key>protocolList</key><array>"
                + "<dict><key>ID</key><integer>1</integer><key>pk</key><integer>1</integer><key>category</key><string>NO</string>"
                + "<key>county</key><string>Basic</string></dict>"
                + "<dict><key>ID</key><integer>3</integer><key>pk</key><integer>3</integer><key>category</key><string>SO</string>"
                + "<key>county</key><string>Valley</string><key>discontinued</key><false/></dict>"
                + "</array><key>chosen</key><integer>3</integer><key>appVersionCode</key><integer>30000</integer>"
                + "<key>TOSVersion</key><string>2020-01-01</string></dict></plist>";
        // The file goes in the app's files directory, where launch looks for it.
        File stateFile = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "state.plist");
        // The server is not reached, so the imported index stays as it was.
        AppHost.server.stop();
        java.nio.file.Files.write(stateFile.toPath(), plist.getBytes("UTF-8"));
        controller = AppHost.launch();
        activity = controller.get();
        // The import consumes the state file.
        assertFalse(stateFile.exists());
        DataManager data = DataManager.shared();
        // Region index 1 is the second category, whose long name comes from categoriesLong.
        assertEquals("South", data.getRegion(1).getLongName());
        assertEquals("2020-01-01", data.termsOfServiceVersion);
        // The display name joins the county and the region's long name.
        assertEquals("Valley, South", data.getSetMetaManager(3).getDisplayName());
        assertEquals(3, data.getSetManager(3).getDocumentSet().getId());
        // The chosen set was imported without content in the current form, so loading it fails.
        assertTrue(AppHost.alertMessage(awaitAlert(string(R.string.errorMessage))).contains("Protocol is corrupted"));
    }

    @Test
    public void unverifiedUserIsAskedToGetVerifiedAndBothButtonsWork() throws Exception {
        // The reviewer gets set meta 3 with stripped content. Opening Protocols then asks for
        // verification, and the neutral button stays on Settings.
        AppHost.freshDevice("\"showUserAccount\":true");
        start();
        signIn("reviewer", "review-pass-2");
        waitFor("the sign-in", UserAccount::isAppReview);
        pick(3);
        java.util.function.Predicate<AlertDialog> isTerms = dialog -> string(R.string.tosNeedsUpdateMessage).equals(AppHost.alertMessage(dialog));
        waitFor("the set's terms", () -> AppHost.findAlert(isTerms) != null);
        press(AppHost.findAlert(isTerms), AlertDialog.BUTTON_POSITIVE);
        awaitDownload(3);
        assertTrue(DataManager.getActiveSet().getHasStrippedContent());
        activity.selectTab("Protocols");
        press(awaitAlert("Verification Required"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Settings", activity.tabHost.getCurrentTabTag());

        restart();
        // After the restart the prompt appears again. Its positive button leads to sign-in, which
        // verifies the user for set meta 3.
        press(awaitAlert("Verification Required"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog signIn = awaitAlert("Sign In");
        enterCredentials(signIn, "medic", "medic-pass-1");
        press(signIn, AlertDialog.BUTTON_POSITIVE);
        waitFor("the verified user", () -> UserAccount.isUserVerified(3));

        // The whole set replaces the active stripped one: Burns opens and the contacts stay, with no restart.
        press(awaitAlert(string(R.string.msgTitle_updatesAvailable)), AlertDialog.BUTTON_POSITIVE);
        DataManager.getSettingsFragment().requireView().findViewById(R.id.updateButton).performClick();
        acceptUpdate(3);
        // Done when set meta 3 no longer needs an update and downloads are idle. Node 15 must then
        // open from the root's second row.
        waitFor("the update", () -> !DataManager.shared().getSetMetaManager(3).getNeedsUpdate() && AppHost.downloadsIdle());
        activity.selectTab("Protocols");
        DataManager.getRootChapterFragment().getListView().performItemClick(null, 1, 0);
        assertEquals(15, ((PdfViewFragment) topFragment()).node.getUid());
        activity.selectTab("Contacts");
        AppHost.idleFor(100);
        assertTrue(rows(DataManager.getContactsFragment().getListView()).get(0).startsWith("South Valley Dispatch"));
    }

    /**
     * Opens the share list, clicks the named row and unwraps the chooser's EXTRA_INTENT. Returns
     * null when the item started no activity.
     */
    private Intent email(String item) {
        DataManager.getSettingsFragment().requireView().findViewById(R.id.webButton).performClick();
        AlertDialog send = AppHost.showingAlert();
        shadowOf(send).clickOnItem(rows(send.getListView()).indexOf(item));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void helpAndEmailItemsDoWhatTheySay() throws Exception {
        start();
        helpItem("Visit Website");
        // Each website item must start a view intent with the expected address. The text items
        // must show a toast.
        assertEquals("https://www.vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
        helpItem("Terms of Service (Website)");
        assertEquals(string(R.string.tosLocation), shadowOf(activity).getNextStartedActivity().getDataString());
        helpItem("Copyright Notices (Website)");
        assertEquals(string(R.string.supportText), shadowOf(activity).getNextStartedActivity().getDataString());
        helpItem("Downloading Updates");
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Tap the Update button"));
        helpItem("Requesting Protocols");
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("To request a protocol"));
        helpItem("Deleting Protocols");
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("To delete a protocol"));

        Intent share = email("Share This App");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Protocol Provider app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent question = email("Ask a Question");
        assertEquals("support@vendor.example", question.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(question.getStringExtra(Intent.EXTRA_TEXT).contains("Please leave the following debug information"));
        assertTrue(email("Report a Bug").getStringExtra(Intent.EXTRA_SUBJECT).endsWith("bug report"));
        // Reporting an outdated protocol starts no chooser. It shows a dialog instead.
        assertNull(email("Report Outdated Protocol"));
        awaitAlert(string(R.string.dialog_report_outdated));
    }
}
