/*
 * Handles the verify prompt's sign-in button by showing the settings tab and starting interactive
 * sign-in on the visible activity's UI thread. The verified result is passed to the optional
 * completion.
 */
package com.draritia.pppbase

import android.content.DialogInterface

// Sign in action of UserAccount.promptUserToGetVerified
internal class VerifySignInAction(
    private val verifiedCompletion: ((Boolean) -> Unit)?
) : (DialogInterface, Int) -> Unit {
    private fun signIn(completion: ((Boolean) -> Unit)?): Unit {
        Util.showSettingsTab()
        // The sign-in's verified flag is passed straight to the completion; when the completion is
        // null the result is dropped.
        UserAccount.signInInteractive(null, null, true) { verified ->
            completion?.invoke(verified)
        }
    }

    override operator fun invoke(dialog: DialogInterface, which: Int): Unit {
        // The !! throws if no activity is visible when the button is pressed.
        val curActivity = DataManager.shared().visibleActivity!!
        curActivity.runOnUiThread { signIn(verifiedCompletion) }
    }
}
