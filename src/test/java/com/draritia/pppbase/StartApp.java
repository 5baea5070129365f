/*
 * Runs the app's first launch under Robolectric with native graphics and reports what ends up on
 * screen. The steps run in a fixed order: server up, fresh device state, activity launch, a wait
 * for DataManager to hold a terms-of-service version, then an idle span. Only then are the current
 * tab, the settings rows and each showing dialog's title, message and visible buttons printed.
 * Last, the activity's window and its dialogs are drawn into one bitmap and written as a PNG.
 */
package com.draritia.pppbase;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: the server replacement on a loopback port, useServer pointing at
 * it, and TabsFragmentActivity launched as a device would. Prints what the screen shows and saves
 * it as a PNG (target/start-screen.png, or -Dscreenshot=path). Run with `mvn -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startServer();
        System.out.println("Server replacement at " + AppHost.server.url());
        AppHost.freshDevice("");
        TabsFragmentActivity activity = AppHost.launch().get();
        // The index loads in the background; its terms of service come up when it is there.
        AppHost.waitFor("the index", () -> DataManager.shared().termsOfServiceVersion != null);
        // Idles for a further span taken from the settle system property, 1000 when unset, before
        // anything is read from the screen.
        AppHost.idleFor(Long.getLong("settle", 1000));

        System.out.println("Current tab: " + activity.tabHost.getCurrentTabTag());
        ListView list = DataManager.getSettingsFragment().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Settings row: " + list.getItemAtPosition(i));
        }
        // getShownDialogs can still list dialogs that were shown and later dismissed, so only
        // those still showing are reported.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
            if (dialog instanceof android.app.AlertDialog) {
                android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
                System.out.println("  Message: " + AppHost.alertMessage(alert));
                for (int which : new int[] {android.app.AlertDialog.BUTTON_POSITIVE,
                        android.app.AlertDialog.BUTTON_NEUTRAL, android.app.AlertDialog.BUTTON_NEGATIVE}) {
                    // A button that is absent or not visible is skipped, so only buttons a user
                    // could press are printed.
                    if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
                        System.out.println("  Button: " + alert.getButton(which).getText());
                    }
                }
            }
        }
        saveScreen(activity, new File(System.getProperty("screenshot", "target/start-screen.png")));
    }

    // The activity's window with each showing dialog drawn over its centre.
    private static void saveScreen(TabsFragmentActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so layout must already have run; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is centred: a 900-wide dialog in a 1080-wide window is shifted (1080 -
            // 900) / 2 = 90. The save and restore around it keep that shift from carrying into the
            // next dialog.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
