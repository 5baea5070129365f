/*
 * Gives Java callers static entry points that pass a step's success and message to a Completion or
 * signal a Cancellation; fun interface lets lambdas implement both.
 */
package com.draritia.pppbase

// Callbacks that hand a finished or cancelled step back to its caller.
object ContinuationUtil {
    fun interface Completion {
        fun invoke(success: Boolean, message: String?)
    }

    fun interface Cancellation {
        fun invoke()
    }

    @JvmStatic
    fun resume(completion: Completion, success: Boolean, message: String?) {
        completion.invoke(success, message)
    }

    @JvmStatic
    fun cancel(cancellation: Cancellation) {
        cancellation.invoke()
    }
}
