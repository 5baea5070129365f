/*
 * Handles the verify prompt's request button by switching to the settings tab and refreshing the
 * session on the visible activity's UI thread.
 */
package com.draritia.pppbase

import android.content.DialogInterface

// Request action of UserAccount.promptUserToGetVerified
internal object VerifyRequestAction : (DialogInterface, Int) -> Unit {
    private fun refresh(): Unit {
        Util.showSettingsTab()
        UserAccount.refreshSession()
    }

    override operator fun invoke(dialog: DialogInterface, which: Int): Unit {
        // The !! throws if no activity is visible when the button is pressed.
        val curActivity = DataManager.shared().visibleActivity!!
        curActivity.runOnUiThread { refresh() }
    }
}
