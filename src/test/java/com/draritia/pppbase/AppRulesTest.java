/*
 * Checks app rules on a started app whose server cannot be reached, so only indexes fed through
 * updateFromNewIndex shape the data. Helpers build set-meta and set JSON, parse it with Moshi into
 * lists of maps, and mark a set downloaded on disk. Tests cover withdrawn and discontinued set
 * metas, the needs-update flag, the one-at-a-time message queue, the debug archive, search-term
 * parsing and password checks.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.draritia.pppbase.models.SetMeta;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The rules the jobs rest on, in the started app: the index update, the message queue, and Util's
 * search terms and password checks. The server is unreachable, so only the given index counts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * This is the single region, id 1, that every meta(...) refers to. Its long name is why the
     * reset prompt reads "Set 1, North".
     */
    private static final String REGIONS = "[{\"id\":1,\"shortName\":\"N\",\"longName\":\"North\",\"sortOrder\":0}]";
    private DataManager data;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.freshDevice("");
        // The server is stopped after freshDevice has written its URL, so the app launches
        // pointing at a server it cannot reach.
        AppHost.server.stop();
        AppHost.launch();
        data = DataManager.shared();
    }

    private static List<Map<String, Object>> list(String json) throws Exception {
        // The result is a list of string-keyed maps, as updateFromNewIndex is handed here. Moshi
        // reads the JSON numbers into these maps as Double.
        return new Moshi.Builder().build().<List<Map<String, Object>>>adapter(Types.newParameterizedType(List.class,
                Types.newParameterizedType(Map.class, String.class, Object.class))).fromJson(json);
    }

    private void index(String setMetas, String sets) throws Exception {
        data.updateFromNewIndex(list(setMetas), list(sets), list(REGIONS));
        // A short idle lets dialogs and messages posted by the update appear before the assertions
        // run.
        AppHost.idleFor(50);
    }

    private static String meta(int id, boolean discontinued) {
        return "{\"id\":" + id + ",\"region\":1,\"setName\":\"Set " + id + "\",\"discontinued\":" + discontinued + "}";
    }

    private static String set(int id, int setMeta) {
        return "{\"id\":" + id + ",\"setMeta\":" + setMeta + "}";
    }

    // As a completed download leaves it: content saved and read back.
    private void markDownloaded(int setMetaId) throws Exception {
        SetManager set = data.getSetManager(setMetaId);
        set.getStoreDirectory().mkdirs();
        // Wrapped in assertTrue, so the test fails if set.data already exists.
        assertTrue(new File(set.getStoreDirectory(), "set.data").createNewFile());
        set.setDownloaded(true);
    }

    private static boolean shown(String message) {
        return AppHost.findAlert(dialog -> message.equals(AppHost.alertMessage(dialog))) != null;
    }

    @Test
    public void withdrawnSetMetasAreDroppedUnlessDownloaded() throws Exception {
        // Set meta 2 is never downloaded, so dropping it from the index removes it entirely. Meta
        // 1 is downloaded, so it stays, now discontinued, with no update pending and still holding
        // set 10.
        index("[" + meta(1, false) + "," + meta(2, false) + "]", "[" + set(10, 1) + "," + set(20, 2) + "]");
        markDownloaded(1);
        index("[]", "[]");
        assertThrows(NoSuchElementException.class, () -> data.getSetMetaManager(2));
        SetMetaManager kept = data.getSetMetaManager(1);
        assertTrue(kept.getSetMeta().getDiscontinued());
        assertFalse(kept.getNeedsUpdate());
        assertEquals(10, kept.getSingularSetManager().getDocumentSet().getId());
    }

    @Test
    public void discontinuingADownloadedSetPromptsItsReset() throws Exception {
        index("[" + meta(1, false) + "]", "[" + set(10, 1) + "]");
        markDownloaded(1);
        // The set stays 10 and only the discontinued flag flips. For a downloaded meta, that shows
        // the reset query for "Set 1, North".
        index("[" + meta(1, true) + "]", "[" + set(10, 1) + "]");
        assertTrue(shown(Util.getFormattedText(R.string.reset_query, "Set 1, North")));
    }

    @Test
    public void needsUpdateFollowsANewerSetOfADownloadedSetMeta() throws Exception {
        index("[" + meta(1, false) + "]", "[" + set(10, 1) + "]");
        markDownloaded(1);
        assertFalse(data.getSetMetaManager(1).getNeedsUpdate());
        // Set 11 replaces 10 for meta 1, so needsUpdate turns on and an updates-available alert
        // follows. Going back to set 10 turns it off again.
        index("[" + meta(1, false) + "]", "[" + set(11, 1) + "]");
        assertTrue(data.getSetMetaManager(1).getNeedsUpdate());
        assertNotNull(AppHost.awaitAlert(Util.getFormattedText(R.string.msgTitle_updatesAvailable)));
        index("[" + meta(1, false) + "]", "[" + set(10, 1) + "]");
        assertFalse(data.getSetMetaManager(1).getNeedsUpdate());
    }

    @Test
    public void messagesShowOneAtATimeInArrivalOrderAndIgnoredOnesNever() throws Exception {
        // Start-up messages settle first, so the queue under test starts from what the launch
        // left.
        AppHost.idleFor(100);
        assertTrue(Util.queueMessage(R.string.msgTitle_message, "first", null, false, false, false, false));
        assertTrue(Util.queueMessage(R.string.msgTitle_message, "second", null, false, false, false, false));
        // "third" is marked ignored before it is queued, so queueMessage returns false for it and
        // it never shows, even once "second" is up.
        data.setMessageIgnored("third", true, false);
        assertFalse(Util.queueMessage(R.string.msgTitle_message, "third", null, false, false, false, false));
        AppHost.idleFor(50);
        assertTrue(shown("first"));
        assertFalse(shown("second"));
        // Pressing the positive button on the first message lets the next queued one show.
        AppHost.press(AppHost.findAlert(dialog -> "first".equals(AppHost.alertMessage(dialog))), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown("second"));
        assertFalse(shown("third"));
    }

    @Test
    public void debugArchiveNamesFilesFromTheFilesFolder() throws Exception {
        // The folders a fatal error archives: the files folder and the active set's.
        File files = Util.getFile(".", Util.StorageLocation.Internal);
        File set = Util.getFile("sets/9", Util.StorageLocation.Internal);
        assertTrue(set.mkdirs());
        assertTrue(new File(files, "notes.txt").createNewFile());
        assertTrue(new File(set, "log.txt").createNewFile());
        File zip = Util.getFile("debug.zip", Util.StorageLocation.Cache);
        // Only .txt files are taken. Names are relative to the files folder, so the set's log
        // becomes sets/9/log.txt and appears once, although its folder is also passed on its own.
        // exclusionsList.txt is never created here, so zipFiles adds it itself, last.
        Util.zipFiles(zip, new File[] {files, set}, new String[] {".txt"});
        List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip)) {
            archive.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertEquals(Arrays.asList("notes.txt", "sets/9/log.txt", "exclusionsList.txt"), names);
    }

    @Test
    public void searchTermsKeepQuotedPhrasesTogether() {
        // A curly opening quote pairs with a straight closing one, and the double space inside the
        // phrase becomes one. An unclosed quote runs to the end of the input, and an empty pair
        // with spaces yields no terms.
        assertEquals(Arrays.asList("foo", "bar baz", "qux"), Util.parseSearchTerms("foo \u201cbar  baz\" qux"));
        assertEquals(Arrays.asList("cardiac", "chest pain"), Util.parseSearchTerms("cardiac \"chest pain"));
        assertTrue(Util.parseSearchTerms("\"\"  ").isEmpty());
    }

    @Test
    public void passwordChecksPreferSha256AndIgnoreCase() {
        // The hash is expected as upper-case hex.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Util.hashSha256("abc"));
        SetMeta setMeta = new SetMeta(1, 1);
        SetMetaManager manager = new SetMetaManager(setMeta, null);
        // With no stored hash, nothing counts as changed. A matching MD5 compares without regard
        // to case. Once a SHA-256 is stored it is checked instead, so the password counts as
        // changed until the entered SHA-256 matches, also without regard to case.
        assertFalse(Util.isPasswordChanged(manager));
        setMeta.setRestrictedMD5("ABCDEF");
        manager.setRestrictedMD5Entered("abcdef");
        assertFalse(Util.isPasswordChanged(manager));
        setMeta.setRestrictedSHA256(Util.hashSha256("pw"));
        assertTrue(Util.isPasswordChanged(manager));
        manager.setRestrictedSHA256Entered(Util.hashSha256("pw").toLowerCase());
        assertFalse(Util.isPasswordChanged(manager));
    }
}
