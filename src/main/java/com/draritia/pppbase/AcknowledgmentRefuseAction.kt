/*
 * When the acknowledgment prompt is refused, re-sets the current active set with a false flag,
 * then saves the shared state.
 */
package com.draritia.pppbase

// Refuse action of UserAccount.promptForAcknowledgment
internal class AcknowledgmentRefuseAction(
    private val setManager: SetManager
) : () -> Unit {
    override operator fun invoke(): Unit {
        DataManager.setActiveSet(DataManager.getActiveSet(), false)
        DataManager.shared().saveState()
    }
}
