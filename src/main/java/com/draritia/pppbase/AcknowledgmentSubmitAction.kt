/*
 * Handles the prompt's submit button by signing in with the typed username and password, then
 * submitting the acknowledgment for setPK only if sign-in worked. A successful submission is
 * handled by AcknowledgmentSubmitCallback. A failed sign-in goes to UserAccount.handleLoginFailure
 * with its error message and the same completion handler. The two calls run in order, because the
 * submission is made inside the sign-in callback.
 */
package com.draritia.pppbase

import android.content.DialogInterface
import android.widget.EditText

// Submit action of UserAccount.promptForAcknowledgment: signs in, then submits the acknowledgment for the set
internal class AcknowledgmentSubmitAction(
    private val usernameText: EditText,
    private val passwordText: EditText,
    private val setPK: Int,
    private val setManager: SetManager,
    private val completionHandler: ((Boolean) -> Unit)?
) : (DialogInterface, Int) -> Unit {
    /**
     * Receives the sign-in outcome from invoke and decides between the submission and the
     * login-failure path.
     */
    private fun submit(setPK: Int, setManager: SetManager, completionHandler: ((Boolean) -> Unit)?, couldSignIn: Boolean, errorMessage: String?) {
        if (couldSignIn) {
            UserAccount.submitAcknowledgment(setPK, AcknowledgmentSubmitCallback(completionHandler, setManager))
        } else {
            UserAccount.handleLoginFailure(setManager, errorMessage, completionHandler)
        }
    }

    override operator fun invoke(dialog: DialogInterface, which: Int): Unit {
        // The fields are read when the button is pressed, not when the action is built, so they
        // hold what the user typed.
        val username = usernameText.text.toString()
        val password = passwordText.text.toString()
        UserAccount.signIn(username, password) { couldSignIn, errorMessage ->
            submit(setPK, setManager, completionHandler, couldSignIn, errorMessage)
        }
    }
}
