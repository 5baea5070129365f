/*
 * Gathers app-wide static helpers for resource and build-type lookups, file locations and zipping,
 * dialogs, e-mail, network checks and logging. User messages pass through a shared queue.
 * queueMessage either sends a message straight to messageHandler or appends it to pendingMessages,
 * and the handler keeps a copy in pendingMessage while its dialog shows. Each dialog button then
 * sends the next queued message or clears pendingMessage, and setVisibleActivity requeues a
 * showing message when the activity changes. reportFatalError builds a debug zip and shows a final
 * dialog through its own handler, and showTermsOfService collects listeners so that overlapping
 * callers share one dialog.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.draritia.pppbase.models.Node;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Being abstract, it cannot be instantiated, and every member is static. Most methods reach
 * resources through getAppContext, which goes through DataManager.requireTabActivity.
 */
public abstract class Util {
    /**
     * Where getFile resolves a relative name. None is what chooseStorageLocation returns when
     * internal space is short, and getFile logs an error and returns null for it.
     */
    enum StorageLocation {
        None,
        Internal,
        External,
        LegacyExternal,
        Cache
    }

    /**
     * Set by registerStorageReceiver and passed to unregisterStorageReceiver. It refreshes
     * storageReadable on media events.
     */
    private static BroadcastReceiver mediaReceiver;
    /**
     * Accept callbacks from every showTermsOfService call made while one terms dialog is pending.
     * The dialog runs them all, then clears both lists.
     */
    private static List<DialogInterface.OnClickListener> acceptListeners;
    /**
     * The message dialog currently showing, kept so that setVisibleActivity can dismiss it before
     * requeueing its message.
     */
    private static Dialog currentDialog;
    /**
     * Decline callbacks paired with acceptListeners, one per showTermsOfService call.
     */
    private static List<DialogInterface.OnClickListener> declineListeners;
    /**
     * Cache for getFlavorName. While it is being computed, it briefly holds the full package name.
     */
    private static String flavorName;
    /**
     * Delivers queued messages to showMessageDialog. Every message sent to it carries what 0, the
     * value Message.obtain starts with, which queueMessage checks through hasMessages(0).
     */
    private static Handler messageHandler;
    /**
     * Messages waiting for a dialog, oldest first. Index 0 is the next one to show, and requeued
     * messages are inserted there.
     */
    private static ArrayList<Message> pendingMessages;
    /**
     * Copy of the message whose dialog is showing, null when there is none. A non-null value
     * blocks sending the next message to the handler.
     */
    private static Message pendingMessage;
    /**
     * Created by the first reportFatalError call and never cleared, so it also marks that a fatal
     * error is already being reported.
     */
    private static Handler fatalErrorHandler;
    /**
     * Cached result of getTargetVersion: null before the first lookup, -1 when no target resource
     * exists.
     */
    private static Integer targetVersion;
    /**
     * Build type set through setBuildType and compared by isDevBuild and isDebugBuild. It stays 0
     * until set.
     */
    private static int buildType;
    /**
     * True when external storage is mounted, read-only or not. It is false until
     * updateExternalStorageState first runs, so getLegacyExternalFile returns null before
     * registerStorageReceiver is called.
     */
    static boolean storageReadable;

    static {
        // The no-argument Handler constructor binds to the current thread's Looper, so the thread
        // that first uses this class decides where message dialogs are handled.
        Util.targetVersion = null;
        Util.pendingMessages = new ArrayList<>();
        Util.messageHandler = new MessageQueueHandler();
    }

    /**
     * Null while no activity is visible. The dialog methods check this and either queue the
     * message or fall back.
     */
    static Activity getVisibleActivity() {
        return DataManager.shared().visibleActivity;
    }

    /**
     * Every resource and file lookup in this class passes through here.
     */
    static Context getAppContext() {
        return DataManager.requireTabActivity().getApplicationContext();
    }

    static String getAppTitle() {
        return getResources().getText(R.string.appTitle).toString();
    }

    static Resources getResources() {
        return getAppContext().getResources();
    }

    static String getSupportText() {
        return getResources().getText(R.string.supportText).toString();
    }

    // The terms of service's web address, the "{location}" of the server's terms text.
    static String getTosLocation() {
        return getResources().getText(R.string.tosLocation).toString();
    }

    /**
     * Click handler for the link button: opens the link first, then dismisses the dialog.
     */
    private static void openUrlAndDismiss(String url, DialogInterface dialog, int which) {
        Util.openUrl(url);
        dialog.dismiss();
    }

    static ActivityManager getActivityManager() {
        return (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deletes depth first, children before their directory, because File.delete removes only empty
     * directories. The result of each delete is not checked. quiet picks logDebug over
     * logDebugMessage, which in dev builds also queues a dialog.
     */
    static void deleteRecursively(final File dir, final boolean quiet) {
        if (dir == null || !dir.exists()) {
            if (!quiet) {
                logDebugMessage("Called delete on non-existent file or directory.");
            }
            else {
                logDebug("Called delete on non-existent file or directory.");
            }
            return;
        }
        // listFiles returns null for an unreadable directory. In that case only the directory
        // itself is tried.
        if (dir.isDirectory() && dir.listFiles() != null) {
            File[] listFiles;
            for (int length = (listFiles = dir.listFiles()).length, i = 0; i < length; ++i) {
                deleteRecursively(listFiles[i], quiet);
            }
        }
        dir.delete();
    }

    static String getDebugHeader() {
        return getResources().getText(R.string.debugHeader).toString();
    }

    /**
     * False only when no integer resource named target exists.
     */
    static boolean hasTargetVersion() {
        return getTargetVersion() != -1;
    }

    /**
     * Computed once and cached. A package name with no dot yields the whole name, since
     * lastIndexOf then returns -1 and substring starts at 0.
     */
    static String getFlavorName() {
        if (Util.flavorName == null) {
            Util.flavorName = getAppContext().getPackageName();
            // The last package segment is used, or the one before it when the last is "beta". For
            // example, "a.b.app.beta" gives "app".
            final int lastIndex = Util.flavorName.lastIndexOf('.');
            String flavorName = Util.flavorName.substring(lastIndex + 1);
            if (flavorName.equalsIgnoreCase("beta")) {
                final int lastIndex2 = Util.flavorName.lastIndexOf('.', lastIndex - 1);
                flavorName = Util.flavorName.substring(lastIndex2 + 1, lastIndex);
            }
            Util.flavorName = flavorName;
        }
        return Util.flavorName;
    }

    static int getColorById(final int colorResId) {
        return ResourcesCompat.getColor(getResources(), colorResId, null);
    }

    private static void showDialog(final AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * Builds a path from the shared storage root plus getLegacySubdirectory. Returns null for a
     * null name, when storageReadable is false, or when the platform gives no storage directory.
     */
    private static File getLegacyExternalFile(final String name) {
        if (name == null) {
            return null;
        }
        if (!Util.storageReadable) {
            logDebug("No external storage available.");
            return null;
        }
        if (Environment.getExternalStorageDirectory() == null) {
            logDebug("No external files dir.");
            return null;
        }
        final String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getLegacySubdirectory();
        return new File(directory, name);
    }

    /**
     * Compares the resource build type, not the buildType field, with the beta and debug codes.
     * For versionName 2.1 in a beta build, the result is 2.1 beta.
     */
    static String getVersionString() {
        final String versionName = getPackageInfo().versionName;
        if (getBuildTypeCode() == getBetaVersionCode()) {
            return versionName + " beta";
        }
        if (getBuildTypeCode() == getDebugVersionCode()) {
            return versionName + " debug";
        }
        return versionName;
    }

    /**
     * On lookup failure, logs the exception and returns an empty PackageInfo whose versionName is
     * null.
     */
    static PackageInfo getPackageInfo() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            logException(ex);
            return new PackageInfo();
        }
    }

    /**
     * Looks the integer resource up by name, so an app without one still runs. getIdentifier
     * returns 0 when the resource is missing, which caches -1.
     */
    static int getTargetVersion() {
        if (Util.targetVersion == null) {
            final int identifier = getResources().getIdentifier("target", "integer", getAppContext().getPackageName());
            if (identifier == 0) {
                Util.targetVersion = -1;
            }
            else {
                Util.targetVersion = getResources().getInteger(identifier);
            }
        }
        return Util.targetVersion;
    }

    /**
     * Text that sendEmail appends to support mail: app title, version, the active protocol set's
     * display name and version, then the OS level and device fields.
     */
    static String buildDebugInfo() {
        String info = "Please leave the following debug information:\n" + getAppTitle() + "\n" + "VERSION: " + getVersionString() + " \n"
                + "Active Protocol: ";
        if (DataManager.getActiveSet() != null) {
            info += DataManager.getActiveSet().getSetMetaManager().getDisplayName() + " (" + DataManager.getActiveSet().getVersion() + ")\n";
        }
        else {
            info += "None.\n";
        }
        return info + "OS: " + Build.VERSION.SDK_INT + "\n"
                + "MODEL: " + Build.MODEL + "\n"
                + "MANUFACTURER: " + Build.MANUFACTURER + "\n"
                + "PRODUCT: " + Build.PRODUCT + "\n";
    }

    /**
     * Optional string resource, looked up by name. Returns null when the app defines none.
     */
    static String getTOSOverride() {
        final int identifier = getResources().getIdentifier("TOSOverride", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            return null;
        }
        return getResources().getString(identifier);
    }

    /**
     * Optional string resource, looked up by name the same way. Returns null when absent.
     */
    static String getTOSPreface() {
        final int identifier = getResources().getIdentifier("TOSPreface", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            return null;
        }
        return getResources().getString(identifier);
    }

    /**
     * A name starting with '/' is treated as absolute and ignores storageLocation. Otherwise the
     * name is resolved inside the chosen directory. LegacyExternal may yield null, and None logs
     * an error and yields null.
     */
    static File getFile(final String name, final StorageLocation storageLocation) {
        if (name == null) {
            return null;
        }
        if (name.length() > 0 && name.charAt(0) == '/') {
            return new File(name);
        }
        File file = null;
        switch (storageLocation) {
            case Internal: {
                file = new File(getAppContext().getFilesDir(), name);
                break;
            }
            case External: {
                file = new File(getAppContext().getExternalFilesDir(null), name);
                break;
            }
            case LegacyExternal: {
                file = getLegacyExternalFile(name);
                break;
            }
            case Cache: {
                file = new File(getAppContext().getCacheDir(), name);
                break;
            }
            case None: {
                Util.logError("Attempting to get file with storage location None.");
                break;
            }
        }
        return file;
    }

    /**
     * Returns null when the file is null, missing or cannot be opened. The caller owns a returned
     * stream and must close it.
     */
    static FileInputStream openInputStream(final File file) {
        FileInputStream fileInputStream = null;
        if (file != null && file.exists()) {
            try {
                fileInputStream = new FileInputStream(file);
            }
            catch (IOException ex) {
                logException(ex);
            }
        }
        return fileInputStream;
    }

    /**
     * Usable bytes on the volume that holds the internal files directory. chooseStorageLocation
     * compares this with the data size.
     */
    static long getFreeInternalSpace() {
        return getAppContext().getFilesDir().getUsableSpace();
    }

    /**
     * Loads an image from the active set's store directory and caps its height at maxHeight,
     * keeping the aspect ratio. Smaller images keep their intrinsic size. For a 400x200 image and
     * maxHeight 100, scale is 0.5 and the bounds become 200x100. Returns null when the file cannot
     * be decoded.
     */
    static Drawable loadDrawable(final String name, final int maxHeight) {
        final Drawable drawable = Drawable.createFromPath(new File(DataManager.getActiveSet().getStoreDirectory(), name).getAbsolutePath());
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (drawable.getIntrinsicHeight() > maxHeight) {
            final float scale = maxHeight / (float)drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, (int)(scale * drawable.getIntrinsicWidth()), (int)(scale * drawable.getIntrinsicHeight()));
        }
        return drawable;
    }

    /**
     * getRealMetrics includes the areas used by system bars, and taking the maximum gives the same
     * result in either orientation.
     */
    static int getLargestDisplayDimension() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Same measurement as getLargestDisplayDimension, taking the shorter side, so it too is
     * independent of orientation.
     */
    static int getSmallestDisplayDimension() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The resource text is used as a format pattern, so a literal percent sign in it must be
     * written %% even when args is empty.
     */
    static String getFormattedText(final int resId, final Object... args) {
        return String.format(getResources().getText(resId).toString(), args);
    }

    // Splits the input into quoted phrases (whitespace collapsed) and single words.
    public static ArrayList<String> parseSearchTerms(final String query) {
        final ArrayList<String> list = new ArrayList<>();
        // An opening straight or curly quote starts a phrase that ends at the next quote of any
        // kind, or at the end of input if none follows. For example, foo "bar  baz" qux gives foo,
        // bar baz and qux, and an unclosed "a b gives a b.
        final Matcher matcher = Pattern.compile("[\"\u201c\u201d]([^\"\u201c\u201d]*)[\"\u201c\u201d]?|(\\S+)").matcher(query);
        while (matcher.find()) {
            final String term;
            if (matcher.group(1) != null) {
                term = matcher.group(1).trim().replaceAll("\\s+", " ");
            }
            else {
                term = matcher.group(2).trim();
            }
            // Empty phrases are dropped, such as a pair of quotes holding only spaces.
            if (!term.isEmpty()) {
                list.add(term);
            }
        }
        return list;
    }

    /**
     * Starts a VIEW intent from the visible activity. When no app can handle the link, a short
     * toast shows instead.
     */
    static void openUrl(final CharSequence url) {
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.toString()));
        try {
            getVisibleActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            showToast("Invalid URL in link.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds the dialog on the caller's thread but shows it on the tab activity's UI thread. The
     * positive button opens url, and the negative one only dismisses.
     */
    static void showGooglePlayDialog(final int titleResId, final String message, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        builder.setMessage(message).setTitle(titleResId).setCancelable(true)
                .setPositiveButton("Google Play", (dialog, which) -> openUrlAndDismiss(url, dialog, which))
                .setNegativeButton("OK", (dialog, which) -> dismissDialog(dialog, which));
        DataManager.requireTabActivity().runOnUiThread(() -> showDialog(builder));
    }

    /**
     * Shows one queued message as a modal dialog. With no visible activity, a copy goes back to
     * the head of the queue and pendingMessage is cleared, so that setVisibleActivity can show it
     * later. Each button either hands the next queued message to messageHandler or clears
     * pendingMessage, which is what lets the queue advance.
     */
    private static void showMessageDialog(final Message pendingMessage) {
        final Activity visibleActivity = getVisibleActivity();
        if (visibleActivity == null) {
            // A copy is queued because the handler recycles the message it delivered once handling
            // returns.
            Util.pendingMessages.add(0, Message.obtain(pendingMessage));
            Util.pendingMessage = null;
            return;
        }
        final Bundle data = pendingMessage.getData();
        // The subject resource goes through String.format with no arguments.
        final String subject = getFormattedText(data.getInt("subjectResId"));
        final String text = data.getString("messageString");
        final boolean ignoreOption = data.getBoolean("ignoreOption");
        final boolean email = data.getBoolean("email");
        final String debugArchivePath = data.getString("debugArchivePath");
        final DataManager shared = DataManager.shared();
        // setMessageIgnored is called as soon as a dialog with the ignore option shows. The Ignore
        // button calls it again later with a different last argument.
        if (ignoreOption) {
            shared.setMessageIgnored(text, true, true);
        }
        final CheckBox checkBox = new CheckBox(visibleActivity);
        checkBox.setChecked(false);
        LinearLayout view = null;
        // The attach checkbox appears only when a debug archive path is present. Otherwise setView
        // gets null and the dialog has no extra view.
        if (debugArchivePath != null) {
            final TextView textView = new TextView(visibleActivity);
            textView.setText(R.string.attachDebugInfo);
            view = new LinearLayout(visibleActivity);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.addView(checkBox);
            view.addView(textView);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(visibleActivity);
        // The dialog is not cancelable, so it can only close through a button, and each button
        // advances the queue. OK deletes any debug archive first.
        builder.setMessage(text).setTitle(subject).setCancelable(false).setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                if (debugArchivePath != null) {
                    Util.deleteRecursively(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                if (getPendingMessages().size() > 0) {
                    Util.messageHandler.sendMessage(getPendingMessages().remove(0));
                }
                else {
                    setPendingMessage(null);
                }
            }
        });
        if (ignoreOption) {
            builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    if (debugArchivePath != null) {
                        Util.deleteRecursively(new File(debugArchivePath), true);
                    }
                    shared.setMessageIgnored(text, true, false);
                    if (getPendingMessages().size() > 0) {
                        Util.messageHandler.sendMessage(getPendingMessages().remove(0));
                    }
                    else {
                        setPendingMessage(null);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        // E-Mail sends the text with debug info and attaches the archive only when the box is
        // ticked. An unticked archive is deleted, while a ticked one is left for the mail to use.
        if (email) {
            builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    sendEmail("support@helpdesk.example", subject, text,  true, (checkBox.isChecked() ? debugArchivePath : null));
                    if (getPendingMessages().size() > 0) {
                        Util.messageHandler.sendMessage(getPendingMessages().remove(0));
                    }
                    else {
                        setPendingMessage(null);
                    }
                    if (debugArchivePath != null && !checkBox.isChecked()) {
                        deleteRecursively(new File(debugArchivePath), true);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        // Kept so that setVisibleActivity can dismiss it when the activity changes.
        Util.currentDialog = builder.create();
        Util.currentDialog.show();
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 and lets the user pick the mail app.
     * Problems with the attachment become notes in the body rather than errors.
     */
    static void sendEmail(final String address, final String subject, String body, final boolean includeDebugInfo, final String attachmentPath) {
        final Intent intent = new Intent("android.intent.action.SEND");
        if (includeDebugInfo) {
            body = body + "\n\n" + buildDebugInfo();
        }
        intent.setType("message/rfc822");
        if (address != null) {
            intent.putExtra("android.intent.extra.EMAIL", new String[] { address });
        }
        if (attachmentPath != null) {
            // The attachment is copied into the cache directory under its own name and shared
            // through a FileProvider URI whose authority is the package name plus .fileprovider. A
            // missing file or a failed copy is noted in the body instead.
            final File file = new File(attachmentPath);
            final String authority = getVisibleActivity().getPackageName() + ".fileprovider";
            if (!file.exists()) {
                body = body + "\n\nAttachment does not exist: " + file.getAbsolutePath();
            }
            else {
                try {
                    final File cachedFile = getFile(file.getName(), StorageLocation.Cache);
                    FileUtils.copyFile(file, cachedFile);
                    intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(getAppContext(), authority, cachedFile));
                }
                catch (IOException ex) {
                    body = body + "\n\nIOException attaching file: " + ex.getMessage();
                }
            }
        }
        if (subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (body != null) {
            intent.putExtra("android.intent.extra.TEXT", body);
        }
        try {
            // createChooser always shows the app picker. If no app handles the intent, a toast
            // replaces it.
            getVisibleActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex2) {
            Toast.makeText(getAppContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    static void setPendingMessage(final Message pendingMessage) {
        Util.pendingMessage = pendingMessage;
    }

    /**
     * Lists plain files. A file that is not a directory lists itself; a directory lists its
     * children, descending into subdirectories only when recursive is true. Returns null when file
     * is null or missing, and an empty list for an unreadable directory.
     */
    static ArrayList<File> listFilesRecursive(final File file, final Boolean recursive) {
        final ArrayList<File> list = new ArrayList<>();
        if (file == null || !file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            if (file.listFiles() != null) {
                File[] children;
                for (int length = (children = file.listFiles()).length, i = 0; i < length; ++i) {
                    final File child = children[i];
                    if (child.isDirectory()) {
                        if (recursive) {
                            list.addAll(listFilesRecursive(child, true));
                        }
                    }
                    else {
                        list.add(child);
                    }
                }
            }
        }
        else {
            list.add(file);
        }
        return list;
    }

    /**
     * True when the active network is connected. A missing connectivity service is reported as a
     * fatal error and gives false.
     */
    static boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            reportFatalError("CONNECTIVITY_SERVICE is null");
            return false;
        }
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Like isNetworkConnected, but it also requires isAvailable, and a missing service just gives
     * false.
     */
    public static boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Must be called before isDevBuild or isDebugBuild can give a meaningful answer.
     */
    static void setBuildType(final int buildType) {
        Util.buildType = buildType;
    }

    /**
     * Formats the message resource with no arguments and queues it. Returns false when that text
     * is currently ignored.
     */
    static boolean showMessage(final int subjectResId, final int messageResId, final Integer protocolId, final boolean email, final boolean isError, final boolean ignoreOption, final boolean resetIgnored) {
        return queueMessage(subjectResId, getFormattedText(messageResId), protocolId, email, isError, ignoreOption, resetIgnored);
    }

    /**
     * Logs the method, file and line of stack frame 3, which is used as the site that called this
     * method.
     */
    static void logCaller() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        logLine("d", "PPP", "LOG: " + ("(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName()) + "\n");
    }

    /**
     * Entry point used by MessageQueueHandler.
     */
    static void showQueuedMessage(final Message message) {
        showMessageDialog(message);
    }

    /**
     * Entry point used by FatalErrorHandler.
     */
    static void handleFatalMessage(final Message message) {
        showFatalErrorDialog(message);
    }

    /**
     * Returns true when no password is needed: no stored hash differs from the entered one, the
     * user is verified for this set, or the set is unlocked or has stripped contacts. Otherwise it
     * shows a password dialog and returns false at once. The outcome arrives later through the
     * entered hash saved on the set. It also returns false with no active set or no visible
     * activity.
     */
    static boolean promptPassword(final int messageResId) {
        final SetManager activeSet = DataManager.getActiveSet();
        if (activeSet == null) {
            Util.logError("Prompting for restricted password without an active set.");
            return false;
        }
        if (!isPasswordChanged(activeSet.getSetMetaManager())) {
            return true;
        }
        if (UserAccount.isUserVerified(activeSet.getSetMetaManager().getId())) {
            return true;
        }
        if (activeSet.isUnlocked() || activeSet.getSetMetaManager().getHasStrippedContacts()) {
            return true;
        }
        if (getVisibleActivity() == null) {
            return false;
        }
        final EditText editText = new EditText(getVisibleActivity());
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        builder.setMessage(messageResId).setTitle(R.string.restrictedDialogTitle).setCancelable(true).setView(editText).setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The entered hash is stored before comparing, so isPasswordChanged sees the new
                // entry on its next call. A wrong entry reopens the prompt with the bad-password
                // message, and saveState runs after either outcome.
                final String hashSha256 = Util.hashSha256(editText.getText().toString());
                activeSet.getSetMetaManager().setRestrictedSHA256Entered(hashSha256);
                final String restrictedSHA256 = activeSet.getSetMetaManager().getSetMeta().getRestrictedSHA256();
                // With no SHA-256 hash stored for the set, the entry cannot be checked. Only a
                // toast shows, and state is not saved.
                if (restrictedSHA256 == null) {
                    Util.showToast(getFormattedText(R.string.noRestrictedMD5), Toast.LENGTH_LONG);
                    return;
                }
                if (!hashSha256.equalsIgnoreCase(restrictedSHA256)) {
                    promptPassword(R.string.badRestrictedPassword);
                }
                else {
                    Util.showToast(getFormattedText(R.string.restrictedUnlocked), Toast.LENGTH_LONG);
                }
                DataManager.shared().saveState();
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
        // Resize mode keeps the field and buttons above the soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return false;
    }

    static int getBuildTypeCode() {
        return getAppContext().getResources().getInteger(R.integer.buildType);
    }

    /**
     * Returns false without queueing when the text is ignored. resetIgnored clears that flag
     * first, so the message shows again. protocolId is put in the bundle only when given.
     */
    static boolean queueMessage(final int subjectResId, final String message, final Integer protocolId, final boolean email, final boolean isError, final boolean ignoreOption, final boolean resetIgnored) {
        final DataManager shared = DataManager.shared();
        if (resetIgnored) {
            shared.setMessageIgnored(message, false, false);
        }
        if (shared.isMessageIgnored(message)) {
            return false;
        }
        final Message queuedMessage = Message.obtain();
        final Bundle data = new Bundle();
        data.putString("messageString", message);
        data.putInt("subjectResId", subjectResId);
        data.putBoolean("email", email);
        data.putBoolean("ignoreOption", ignoreOption);
        if (protocolId != null) {
            data.putInt("protocolId", protocolId);
        }
        queuedMessage.setData(data);
        // Messages go straight to the handler only when nothing is queued, nothing is showing or
        // on its way to the handler, and an activity is visible. Otherwise they join the back of
        // the queue, so dialogs appear one at a time in arrival order.
        if (Util.pendingMessages.size() != 0 || getVisibleActivity() == null || Util.pendingMessage != null
                || Util.messageHandler.hasMessages(0)) {
            Util.pendingMessages.add(queuedMessage);
        }
        else {
            Util.messageHandler.sendMessage(queuedMessage);
        }
        return true;
    }

    /**
     * When a message dialog is showing, its message goes back to the head of the queue and the
     * dialog is dismissed, so the new activity shows it again. With a null activity the queue
     * waits; otherwise the head is sent at once. For example, a dialog showing on activity A when
     * B becomes visible is dismissed and then reshown on B.
     */
    static void setVisibleActivity(final Activity visibleActivity) {
        logDebug("Activity = " + visibleActivity);
        if (Util.pendingMessage != null) {
            Util.pendingMessages.add(0, Util.pendingMessage);
            Util.pendingMessage = null;
            if (Util.currentDialog != null) {
                Util.currentDialog.dismiss();
                Util.currentDialog = null;
            }
        }
        DataManager.shared().visibleActivity = visibleActivity;
        if (visibleActivity == null) {
            return;
        }
        if (Util.pendingMessages.size() > 0 && Util.pendingMessage == null) {
            Util.messageHandler.sendMessage(Util.pendingMessages.remove(0));
        }
    }

    // Shows the head of the queue now, unless a message dialog is already showing.
    static void dispatchQueuedMessages() {
        if (Util.pendingMessages.size() > 0 && Util.pendingMessage == null) {
            Util.messageHandler.sendMessage(Util.pendingMessages.remove(0));
        }
    }

    /**
     * Every call adds its pair of listeners, but only the first call while none are pending shows
     * the dialog; later calls wait on that one. A null decline listener becomes one that exits the
     * process. With no visible activity, every decline listener runs at once with a null dialog
     * and which -1, and both lists are cleared.
     */
    static void showTermsOfService(final DialogInterface.OnClickListener acceptListener, final DialogInterface.OnClickListener declineListener) {
        final DataManager shared = DataManager.shared();
        if (Util.acceptListeners == null) {
            Util.acceptListeners = new ArrayList<>();
        }
        if (Util.declineListeners == null) {
            Util.declineListeners = new ArrayList<>();
        }
        DialogInterface.OnClickListener decline;
        if (declineListener == null) {
            decline = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    System.exit(0);
                }
            };
        } else {
            decline = declineListener;
        }
        Util.acceptListeners.add(acceptListener);
        Util.declineListeners.add(decline);
        // A dialog is already pending for an earlier call, and its buttons will run this call's
        // listeners too.
        if (Util.acceptListeners.size() > 1) {
            return;
        }
        final Activity visibleActivity = getVisibleActivity();
        int i = 0;
        if (visibleActivity == null) {
            while (i < Util.declineListeners.size()) {
                final DialogInterface.OnClickListener listener = Util.declineListeners.get(i);
                if (listener != null) {
                    listener.onClick(null, -1);
                }
                ++i;
            }
            Util.acceptListeners.clear();
            Util.declineListeners.clear();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        // Captured now so that accepting records the version the user saw, even if
        // shared.termsOfServiceVersion changes while the dialog is open.
        final String termsOfServiceVersion = shared.termsOfServiceVersion;
        builder.setMessage("Effective " + shared.termsOfServiceVersion + "\n\n" + shared.termsOfService).setTitle("Terms of Service").setCancelable(false).setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                shared.acceptedTOSVersion = termsOfServiceVersion;
                for (int i = 0; i < getAcceptListeners().size(); ++i) {
                    final DialogInterface.OnClickListener listener = getAcceptListeners().get(i);
                    if (listener != null) {
                        listener.onClick(dialogInterface, which);
                    }
                }
                getAcceptListeners().clear();
                getDeclineListeners().clear();
            }
        }).setNegativeButton(shared.acceptedTOSVersion.equals(shared.termsOfServiceVersion) ? "Cancel" : "I Don't Accept", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                for (int i = 0; i < getDeclineListeners().size(); ++i) {
                    final DialogInterface.OnClickListener listener = getDeclineListeners().get(i);
                    if (listener != null) {
                        listener.onClick(dialogInterface, which);
                    }
                }
                getAcceptListeners().clear();
                getDeclineListeners().clear();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // For a version not yet accepted, the accept button stays disabled for 3000 ms. The
        // Handler posts the re-enable on the current thread's Looper.
        if (!shared.acceptedTOSVersion.equals(shared.termsOfServiceVersion)) {
            final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            }, 3000L);
        }
    }

    public static void showProtocolsTab() {
        DataManager.requireTabActivity().tabHost.setCurrentTabByTag("Protocols");
    }

    public static void showSettingsTab() {
        DataManager.requireTabActivity().tabHost.setCurrentTabByTag("Settings");
    }

    /**
     * Optional string resource naming the legacy folder, formatted with no arguments. Returns null
     * and logs an error when it is absent.
     */
    static String getLegacySubdirectory() {
        final int identifier = getResources().getIdentifier("appSubdirectory", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            Util.logError("Attempting to get app subdirectory for legacy external memory in an app that lacks the string.");
            return null;
        }
        return getFormattedText(identifier);
    }

    /**
     * Zips the top-level files of each directory whose absolute path contains any of the patterns.
     * Other files are listed, one absolute path per line, in an extra exclusionsList.txt entry.
     * Entry names are relative to the internal files directory. Every directory must exist, or the
     * whole call fails.
     */
    static void zipFiles(final File zipFile, final File[] directories, final String[] patterns) throws IOException {
        final StringBuilder sb = new StringBuilder();
        ZipOutputStream zipOutputStream = null;
        try {
            final ArrayList<File> list = new ArrayList<>();
            for (int length = directories.length, i = 0; i < length; ++i) {
                final File directory = directories[i];
                if (!directory.exists() || !directory.isDirectory()) {
                    throw new IOException("Invalid input directory: " + directory);
                }
                list.addAll(listFilesRecursive(directory, false));
            }
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            for (final File file : list) {
                final String absolutePath = file.getAbsolutePath();
                boolean matched = false;
                for (int length = patterns.length, k = 0; k < length; ++k) {
                    // This is a substring match, not a suffix match, so the pattern .txt also
                    // matches notes.txt.bak.
                    if (absolutePath.contains(patterns[k])) {
                        matched = true;
                    }
                }
                if (matched) {
                    // Canonical paths, as the files folder given as "." lists its files under "files/./".
                    final String relativePath = file.getCanonicalPath().substring(1 + getFile(".", StorageLocation.Internal).getCanonicalPath().length());
                    // Zip entry names use forward slashes. The +1 in the line above skips the
                    // separator, so a file state.xml directly in the files directory becomes the
                    // entry state.xml.
                    final ZipEntry entry = new ZipEntry(relativePath.replace('\\', '/'));
                    // Keeps each file's modification time in the archive.
                    entry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(entry);
                    FileUtils.copyFile(file, zipOutputStream);
                    zipOutputStream.closeEntry();
                }
                else {
                    sb.append(absolutePath).append("\n");
                }
            }
            // Written even when nothing was excluded, in which case the entry is empty.
            zipOutputStream.putNextEntry(new ZipEntry("exclusionsList.txt"));
            zipOutputStream.write(sb.toString().getBytes());
            zipOutputStream.closeEntry();
            zipOutputStream.close();
        }
        catch (Exception cause) {
            // Any failure, including an invalid input directory, is rethrown as a single
            // IOException naming the target zip, once the zip file is closed.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw new IOException("Unable to compress zip file: " + zipFile, cause);
        }
    }

    /**
     * Without a visible activity, the process exits at once with status 1. Otherwise it shows a
     * non-cancelable dialog on the tab activity whose two buttons both end the process. Quit
     * deletes the debug archive; E-Mail sends the report first and keeps the archive only when the
     * box is ticked.
     */
    private static void showFatalErrorDialog(final Message message) {
        if (getVisibleActivity() == null) {
            System.exit(1);
        }
        final String text = message.getData().getString("messageString");
        final String debugArchivePath = message.getData().getString("debugArchivePath");
        // Only dev builds pass the report text to logLine.
        if (isDevBuild()) {
            logLine("e", "PPP", text);
        }
        final TabsFragmentActivity tabActivity = DataManager.requireTabActivity();
        final CheckBox checkBox = new CheckBox(tabActivity);
        checkBox.setChecked(false);
        final TextView textView = new TextView(tabActivity);
        textView.setText(R.string.attachDebugInfo);
        final LinearLayout linearLayout = new LinearLayout(tabActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(checkBox);
        linearLayout.addView(textView);
        final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity);
        builder.setMessage(text).setTitle("Fatal Error").setCancelable(false).setPositiveButton("Quit", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                if (debugArchivePath != null) {
                    deleteRecursively(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                System.exit(1);
            }
        }).setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                sendEmail("support@helpdesk.example", "Fatal Error", text,  true, (checkBox.isChecked() ? debugArchivePath : null));
                if (debugArchivePath != null && !checkBox.isChecked()) {
                    deleteRecursively(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                System.exit(1);
            }
        });
        builder.create().show();
    }

    public static void logLine(final String level, final String tag, final String message) {
        level.hashCode();
    }

    /**
     * The location is the method, file and line of stack frame 3. Only dev builds log it and queue
     * it as a dialog with the e-mail option.
     */
    static void logDebugMessage(final String message) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String located = "" + stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")" + ":" + message;
        if (!isDevBuild()) {
            return;
        }
        logLine("i", "PPP", "DEBUG: " + located + "\n");
        queueMessage(R.string.debugMessage, located, null, true, false, false, false);
    }

    static int getSecondaryBuildCode() {
        return getAppContext().getResources().getInteger(R.integer.secondaryBuildType);
    }

    /**
     * Tags the report with the active set's id when a set is active.
     */
    static void logError(final String message) {
        final SetManager activeSet = DataManager.getActiveSet();
        reportError(message, (activeSet != null) ? Integer.valueOf(activeSet.getSetMetaManager().getId()) : null);
    }

    /**
     * Prefixes the message with the file, line and method of stack frame 3.
     */
    static void logDebug(final String message) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String location = "(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName();
        logLine("d", "PPP", "LOG: " + location + ": " + message + "\n");
    }

    /**
     * Starts at frame 3 and walks outward past frames whose file name contains Util, so the
     * location names the first caller outside this file. The message is queued as an error dialog
     * with e-mail in every build type; logging through logLine happens only in dev builds.
     */
    static void reportError(final String message, final Integer protocolId) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame = 3;
        while (stackTrace[frame].getFileName().contains("Util")) {
            ++frame;
        }
        final String located = "" + stackTrace[frame].getMethodName() + " (" + stackTrace[frame].getFileName() + ":" + stackTrace[frame].getLineNumber() + ")" + ":" + message;
        if (isDevBuild()) {
            logLine("e", "PPP", "ERROR: " + located + "\n");
        }
        queueMessage(R.string.errorMessage, located, protocolId, true, true, false, false);
    }

    /**
     * Routed through logError, so it also queues an error dialog. Frame 3 supplies the location in
     * the text.
     */
    static void logException(final Exception ex) {
        logError("Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() + ":\n" + ex.toString());
        ex.printStackTrace();
    }

    public static int getScreenDensity() {
        return DataManager.requireTabActivity().getResources().getDisplayMetrics().densityDpi;
    }

    static boolean isFeatureEnabled() {
        return getAppContext().getResources().getInteger(R.integer.featureFlag) != 0;
    }

    /**
     * True for beta or debug builds, comparing the field set by setBuildType with the resource
     * codes.
     */
    static boolean isDevBuild() {
        return Util.buildType == getBetaVersionCode() || Util.buildType == getDebugVersionCode();
    }

    static boolean isDebugBuild() {
        return Util.buildType == getDebugVersionCode();
    }

    static boolean isTabletLayout() {
        // The large and xlarge size classes.
        return (DataManager.requireTabActivity().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Replaces mediaReceiver with a new receiver and reads the current state at once, so
     * storageReadable is valid before any broadcast arrives. The file data scheme is added because
     * these media broadcasts carry file URIs, and a filter without it would not match them.
     */
    static void registerStorageReceiver() {
        logCaller();
        Util.mediaReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                logDebug("Storage: " + intent.getData());
                refreshStorageState();
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SHARED");
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addDataScheme("file");
        getAppContext().registerReceiver(Util.mediaReceiver, intentFilter);
        updateExternalStorageState();
    }

    /**
     * mounted and mounted_ro are the values of Environment.MEDIA_MOUNTED and
     * MEDIA_MOUNTED_READ_ONLY. Any other state counts as unavailable.
     */
    private static void updateExternalStorageState() {
        final String externalStorageState = Environment.getExternalStorageState();
        Util.storageReadable = (externalStorageState.equals("mounted") || externalStorageState.equals("mounted_ro"));
        logDebug("External Storage = " + (Util.storageReadable ? "Readable" : "Unavailable"));
    }

    static void refreshStorageState() {
        updateExternalStorageState();
    }

    /**
     * Returns the digest as 64 uppercase hex digits. OR-ing 0x100 forces three hex digits, so
     * substring(1, 3) keeps a leading zero: byte 0x0A becomes hex 10a, then 0a. The text is
     * encoded with the platform default charset.
     */
    static String hashSha256(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString().toUpperCase();
        }
        catch (NoSuchAlgorithmException cause) {
            logException(cause);
            return "";
        }
    }

    /**
     * SHA-256 takes precedence. When a SHA-256 hash is stored, only it is compared with the
     * entered one, ignoring case; otherwise the MD5 pair is compared. Returns false when neither
     * hash is stored, so no password is required.
     */
    static boolean isPasswordChanged(final SetMetaManager setMetaManager) {
        final String restrictedMD5 = setMetaManager.getSetMeta().getRestrictedMD5();
        final String restrictedSHA256 = setMetaManager.getSetMeta().getRestrictedSHA256();
        if (restrictedSHA256 != null) {
            return !restrictedSHA256.equalsIgnoreCase(setMetaManager.getRestrictedSHA256Entered());
        }
        if (restrictedMD5 != null) {
            return !restrictedMD5.equalsIgnoreCase(setMetaManager.getRestrictedMD5Entered());
        }
        return false;
    }

    /**
     * Runs once: the first call creates fatalErrorHandler, and any later call returns immediately.
     * The report holds the location from frame 3 and every frame from 4 on. It then tries to zip
     * data files into a temporary debugArchive file in the internal files directory. On success
     * the archive path goes into the message; on failure the reason is appended to the report.
     */
    static void reportFatalError(final String message) {
        if (Util.fatalErrorHandler != null) {
            return;
        }
        // The new Handler binds to the Looper of the thread that makes the first report, and the
        // fatal dialog is shown from that Looper.
        Util.fatalErrorHandler = new FatalErrorHandler();
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String location = stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")";
        final StringBuilder sb = new StringBuilder("FATAL ERROR: " + location + ":" + message + "\n");
        for (int i = 4; i < stackTrace.length; ++i) {
            sb.append(stackTrace[i].toString());
            sb.append("\n");
        }
        String report = sb.toString();
        final Message fatalMessage = Message.obtain();
        final Bundle data = new Bundle();
        try {
            final File file = File.createTempFile("debugArchive", ".zip", getFile(".", StorageLocation.Internal));
            final String name = file.getName();
            // createTempFile names the file debugArchive, then a generated middle part, then .zip.
            // substring(12, length - 4) cuts off the 12-character prefix and the 4-character
            // suffix, so debugArchive123.zip gives logcat123.txt.
            final File logcatFile = getFile("logcat" + name.substring(12, name.length() - 4) + ".txt", StorageLocation.Internal);
                final File[] files;
                if (DataManager.getActiveSet() != null) {
                    files = new File[]{getFile(".", StorageLocation.Internal), DataManager.getActiveSet().getStoreDirectory()};
                } else {
                    files = new File[]{getFile(".", StorageLocation.Internal)};
                }
                // Only paths containing one of these four extensions are archived; the rest appear
                // in exclusionsList.txt.
                zipFiles(file, files, new String[]{".plist", ".xml", ".txt", ".dat"});
            logcatFile.delete();
            data.putString("debugArchivePath", file.getAbsolutePath());
        }
        catch (Exception ex) {
            report = report + "\n\nUnable to generate debug archive due to exception: " + ex.getMessage();
        }
        data.putString("messageString", report);
        fatalMessage.setData(data);
        Util.fatalErrorHandler.sendMessage(fatalMessage);
    }

    static ArrayList<Message> getPendingMessages() {
        return Util.pendingMessages;
    }

    static List<DialogInterface.OnClickListener> getDeclineListeners() {
        return Util.declineListeners;
    }

    static List<DialogInterface.OnClickListener> getAcceptListeners() {
        return Util.acceptListeners;
    }

    static int getBetaVersionCode() {
        return getAppContext().getResources().getInteger(R.integer.betaType);
    }

    /**
     * logCaller records who unregisters. A failure, for example with a receiver that was never
     * registered, is only logged.
     */
    static void unregisterStorageReceiver() {
        logCaller();
        try {
            getAppContext().unregisterReceiver(Util.mediaReceiver);
        }
        catch (Exception ex) {
            logDebug("Exception: " + ex.getMessage());
        }
    }

    static Handler getMessageHandler() {
        return Util.messageHandler;
    }

    /**
     * Picks internal storage only when its usable space is strictly greater than dataSize, so 500
     * MB free with 500 MB of data gives None. The log shows whole megabytes, rounded down.
     */
    static StorageLocation chooseStorageLocation(final long dataSize) {
        logDebug("dataSize: " + dataSize / 1024L / 1024L + "MB\nInternal storage available: " + getFreeInternalSpace() / 1024L / 1024L + "MB\n");
        if (getFreeInternalSpace() > dataSize) {
            return StorageLocation.Internal;
        }
        return StorageLocation.None;
    }

    static int getDebugVersionCode() {
        return getAppContext().getResources().getInteger(R.integer.debugType);
    }

    static void showToast(final String text, final int duration) {
        Toast.makeText(getAppContext(), text, duration).show();
    }

    /**
     * Runs only for a signed-in app-review account whose set has no favorites yet. The generator
     * is seeded with the document set id, so the same set always gets the same picks. The count
     * lies between min(3, size) and min(6, size): 3 to 6 for ten nodes, exactly 2 for two nodes,
     * none for an empty set. A uid already chosen is drawn again.
     */
    public static void addRandomFavorites(final SetManager setManager) {
        if (!UserAccount.isSignedIn() || !UserAccount.isAppReview()) {
            return;
        }
        if (!setManager.getSetMetaManager().getUserSuppliedData().getFavorites().isEmpty()) {
            return;
        }
        final Random random = new Random(setManager.getDocumentSet().getId());
        final ArrayList<Node> list = new ArrayList<>(setManager.getNodes().values());
        final int size = list.size();
        final int min = Math.min(3, size);
        for (int i = min + random.nextInt(Math.min(6, size) - min + 1); i > 0; --i) {
            int uid;
            do {
                uid = list.get(random.nextInt(size)).getUid();
            } while (setManager.getSetMetaManager().getUserSuppliedData().getFavorites().contains(uid));
            setManager.getSetMetaManager().getUserSuppliedData().getFavorites().add(uid);
        }
        setManager.getSetMetaManager().saveUserSuppliedData();
        DataManager.getFavoritesFragment().reloadFavorites();
    }

    /**
     * Forwards each fatal message to showFatalErrorDialog on the Looper it was created on.
     */
    private static class FatalErrorHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
            Util.handleFatalMessage(message);
        }
    }

    /**
     * Stores a copy as pendingMessage before showing, because the delivered message is recycled
     * after handleMessage returns. The non-null pendingMessage keeps queueMessage and
     * dispatchQueuedMessages from sending another dialog meanwhile.
     */
    private static class MessageQueueHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
            Util.setPendingMessage(Message.obtain(message));
            Util.showQueuedMessage(message);
        }
    }
}
