/*
 * Drives a Robolectric start of the app: it runs a ServerReplacement over the stub data, writes
 * app.data pointing at it, clears the app's static singletons by reflection, and builds
 * TabsFragmentActivity. freshDevice needs startServer first, because it writes server.url into
 * app.data. Tests then use waitFor, idleFor or awaitAlert to pump the main looper while the app's
 * requests run on other threads. They use press to click alert buttons and downloadsIdle or
 * requestsIdle to see that no work outlives a test.
 */
package com.draritia.pppbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import com.draritia.pppbase.host.AndroidKeyStoreStandIn;
import com.draritia.pppbase.host.ServerReplacement;
import com.google.android.gms.auth.blockstore.Blockstore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start, as a device gives it: the server replacement on loopback, the
 * keystore stand-in, the server setting in app.data, a fresh process state, and the launcher.
 */
class AppHost {
    /**
     * Replaced by each startServer call, which stops the previous instance first.
     */
    static ServerReplacement server;

    // A server in the data's initial state.
    static void startServer() throws Exception {
        if (server != null) server.stop();
        server = new ServerReplacement(new File("stubs/server-data"));
        // The port comes from the port system property, or 0 when it is unset.
        server.start(Integer.getInteger("port", 0));
    }

    // A new process on a fresh device: no app state in memory, useServer pointing at the server,
    // plus any other app.data fields given as JSON members.
    static void freshDevice(String appDataFields) throws Exception {
        AndroidKeyStoreStandIn.install();
        Blockstore.reset();
        newProcess();
        File dataFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app.data");
        // Extra fields are spliced in as raw JSON members with no escaping. For example, "\"a\":1"
        // gives {"useServer":"<server url>","a":1}, and an empty string adds nothing.
        String json = "{\"useServer\":\"" + server.url() + "\"" + (appDataFields.isEmpty() ? "" : "," + appDataFields) + "}";
        Files.write(dataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    // The statics a process starts without.
    static void newProcess() throws Exception {
        // Each name must match a declared static of that class, or getDeclaredField throws.
        // pendingMessages gets a new empty list, not null.
        setStatic(DataManager.class, "_shared", null);
        setStatic(DataManager.class, "_tabActivity", null);
        setStatic(DownloadManager.class, "sharedInstance", null);
        setStatic(UserAccount.class, "account", null);
        setStatic(Util.class, "pendingMessages", new ArrayList<>());
        setStatic(Util.class, "pendingMessage", null);
        setStatic(Util.class, "currentDialog", null);
        setStatic(Util.class, "acceptListeners", null);
        setStatic(Util.class, "declineListeners", null);
        setStatic(Util.class, "targetVersion", null);
        setStatic(Util.class, "fatalErrorHandler", null);
    }

    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so this can be called inside lambdas and
            // conditions without handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // No index, verbose or file request of DownloadManager is running.
    static boolean downloadsIdle() {
        try {
            DownloadManager manager = DownloadManager.getInstance();
            Field session = DownloadManager.class.getDeclaredField("session");
            Field sessions = DownloadManager.class.getDeclaredField("downloadingSetManagers");
            session.setAccessible(true);
            sessions.setAccessible(true);
            // Idle means no session object and an empty downloadingSetManagers map.
            return session.get(manager) == null && ((java.util.Map<?, ?>) sessions.get(manager)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // No request of the app is running or waiting, so none outlives its process.
    static boolean requestsIdle() {
        // Reads JSONTask's static OkHttp client. Running and queued calls must both be zero, and
        // the downloads must be idle too.
        okhttp3.Dispatcher requests = ((okhttp3.OkHttpClient) getStatic(JSONTask.class, "client")).dispatcher();
        return requests.runningCallsCount() + requests.queuedCallsCount() == 0 && downloadsIdle();
    }

    static ActivityController<TabsFragmentActivity> launch() {
        return Robolectric.buildActivity(TabsFragmentActivity.class).setup();
    }

    // Runs the main looper until the condition holds; the app's requests run on other threads.
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 seconds of wall-clock time. Each round idles the looper, checks the
        // condition, and then sleeps 20 ms so that background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // The looper is idled once more, so main-thread work posted by whatever met the
                // condition runs before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder shown = new StringBuilder();
                // The predicate appends each showing alert's title and message and always yields
                // false, since append never returns null. findAlert therefore walks every showing
                // alert instead of stopping at the first.
                findAlert(dialog -> shown.append(" [").append(alertTitle(dialog)).append(": ").append(alertMessage(dialog)).append("]") == null);
                // Messages still queued behind the current dialog are listed by their
                // messageString data.
                for (Object queued : (java.util.List<?>) getStatic(Util.class, "pendingMessages")) {
                    shown.append(" [queued: ").append(((android.os.Message) queued).getData().getString("messageString")).append("]");
                }
                throw new AssertionError("Timed out waiting for " + what + "; showing:" + shown);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Unlike waitFor, this always runs the full time. It is used when the work has no observable
     * end.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // The most recent showing alert, or the most recent one that matches.
    static AlertDialog showingAlert() {
        return findAlert(dialog -> true);
    }

    static AlertDialog findAlert(java.util.function.Predicate<AlertDialog> matches) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The list is walked newest first, so when two alerts match, the later one is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing() && matches.test((AlertDialog) dialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static String alertTitle(AlertDialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        return title == null ? null : title.toString();
    }

    static String alertMessage(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    // Waits for a showing alert with this title and returns it.
    static AlertDialog awaitAlert(String title) throws InterruptedException {
        java.util.function.Predicate<AlertDialog> titled = dialog -> title.equals(alertTitle(dialog));
        waitFor("dialog \"" + title + "\"", () -> findAlert(titled) != null);
        return findAlert(titled);
    }

    static void press(AlertDialog dialog, int whichButton) {
        Button button = dialog.getButton(whichButton);
        // The button is enabled first so that a button the app disabled can still be clicked. The
        // looper is idled afterwards so the click's effects run before returning.
        button.setEnabled(true);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
