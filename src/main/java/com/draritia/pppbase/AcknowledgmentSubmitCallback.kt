/*
 * Handles the submission outcome. On success it shows the acknowledgment-received message and
 * reports true to the optional completion handler. On failure it passes the error message and
 * handler to UserAccount.handleLoginFailure.
 */
package com.draritia.pppbase

// Result of submitting an acknowledgment from AcknowledgmentSubmitAction
internal class AcknowledgmentSubmitCallback(
    private val completionHandler: ((Boolean) -> Unit)?,
    private val setManager: SetManager
) : (Boolean, String?) -> Unit {
    override fun invoke(succeeded: Boolean, errorMessage: String?): Unit {
        if (succeeded) {
            Util.showMessage(R.string.ackReceivedTitle, R.string.ackReceivedMessage, null, false, false, false, false)
            completionHandler?.invoke(true)
        } else {
            UserAccount.handleLoginFailure(setManager, errorMessage, completionHandler)
        }
    }
}
