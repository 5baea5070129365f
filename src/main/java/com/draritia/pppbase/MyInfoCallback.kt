/*
 * Turns a token validity check into a continuation result. An invalid token clears the shared
 * account state and resumes with false and "Revoked token"; a valid one resumes with true.
 */
package com.draritia.pppbase

// Completion handler used by UserAccount.getMyInfoFromServer
internal class MyInfoCallback(
    private val completion: ContinuationUtil.Completion
) : (Boolean) -> Unit {
    override fun invoke(valid: Boolean): Unit {
        if (!valid) {
            UserAccount.shared().clearState()
            ContinuationUtil.resume(completion, false, "Revoked token")
        } else {
            ContinuationUtil.resume(completion, true, null)
        }
    }
}
