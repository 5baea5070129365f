/*
 * Keeps the signed-in user's server-side state and runs the account dialogs and server calls.
 * shared loads one UserAccount lazily from account.data and caches it. Its lists hold set meta and
 * acknowledgment ids, which applyInfo replaces from each user info answer and then saves. Server
 * calls go through call, which wraps JSONTask and parses the answer into a map on OkHttp's thread;
 * anything that touches views, or completions the UI expects, is posted with runOnUi. The tokens
 * are read and written only through SecureStorage.
 */
package com.draritia.pppbase

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.apache.commons.io.FileUtils

/**
 * The user signed in against the app's server. Its tokens live in SecureStorage, backed up in the
 * block store; what the server said of the user is saved in account.data.
 */
class UserAccount {
    /**
     * The fields below are what saveState writes to account.data and what shared reads back.
     */
    var _username: String? = null
    /**
     * Set meta ids the server grants access to. verifiedSetMetas lists those whose restricted
     * content the user may see.
     */
    var accessibleSetMetas: MutableList<Int> = mutableListOf()
    var verifiedSetMetas: MutableList<Int> = mutableListOf()
    /**
     * Acknowledgment set ids, which requiresAck compares with DocumentSet.acknowledgmentSetID.
     */
    var acknowledgedSets: MutableList<Int> = mutableListOf()
    var appReview: Boolean = false
    // Set metas whose own terms were accepted before their download.
    var acceptedTerms: MutableList<Int> = mutableListOf()

    fun saveState() {
        // Overwrites the whole file with this instance; a write failure throws to the caller.
        FileUtils.writeStringToFile(Util.getFile(STATE_FILE, Util.StorageLocation.Internal),
            stateAdapter.toJson(this), Charsets.UTF_8)
    }

    /**
     * Signs the user out: the tokens, their backup and what the server said of the user go.
     */
    fun clearState() {
        SecureStorage.remove(AUTH_TOKEN)
        SecureStorage.remove(REFRESH_TOKEN)
        SecureStorage.storeBytes("")
        _username = null
        accessibleSetMetas.clear()
        verifiedSetMetas.clear()
        acknowledgedSets.clear()
        appReview = false
        // acceptedTerms is not cleared, so terms accepted before signing out stay accepted
        // afterwards.
        saveState()
        // Signed out, the user has access to no restricted data.
        DataManager.shared().deleteRestrictedDataIfNeeded(true)
        refreshAccountControls()
    }

    companion object {
        private const val STATE_FILE = "account.data"
        private const val AUTH_TOKEN = "authToken"
        private const val REFRESH_TOKEN = "refreshToken"
        // The token stored before version 20500, as "username:refreshToken".
        private const val LEGACY_TOKEN = "token"

        /**
         * KotlinJsonAdapterFactory lets Moshi build UserAccount through Kotlin reflection, and
         * fields missing from the file keep their initial values.
         */
        private val stateAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(UserAccount::class.java)
        private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        private var account: UserAccount? = null

        @JvmStatic
        fun shared(): UserAccount {
            // Loaded once and cached, so later calls return the same instance.
            account?.let { return it }
            val file = Util.getFile(STATE_FILE, Util.StorageLocation.Internal)
            val loaded = try {
                if (file.exists()) stateAdapter.fromJson(file.readText()) else null
            } catch (e: Exception) {
                Util.logDebug("Account state is corrupted: " + e.localizedMessage)
                null
            }
            // A missing or unreadable file gives a fresh account, which is written only at the
            // next saveState.
            return (loaded ?: UserAccount()).also { account = it }
        }

        @JvmStatic
        fun saveAuthTokenToKeychain(token: String) {
            SecureStorage.putValue(AUTH_TOKEN, token)
        }

        @JvmStatic
        fun authTokenFromKeychain(): String? = SecureStorage.getValue(AUTH_TOKEN)

        @JvmStatic
        fun getStoredToken(): String? = SecureStorage.getValue(LEGACY_TOKEN)

        @JvmStatic
        fun storeRefreshToken(rt: String) {
            SecureStorage.putValue(REFRESH_TOKEN, rt)
        }

        @JvmStatic
        fun isSignedIn(): Boolean = authTokenFromKeychain() != null

        @JvmStatic
        fun hasAccess(setMetaId: Int): Boolean =
            shared().accessibleSetMetas.contains(setMetaId) || isUserVerified(setMetaId)

        @JvmStatic
        fun isUserVerified(setMetaId: Int): Boolean = shared().verifiedSetMetas.contains(setMetaId)

        @JvmStatic
        fun isAppReview(): Boolean = shared().appReview

        // A set with an acknowledgment whose receipt was acknowledged neither here nor on the server.
        @JvmStatic
        fun requiresAck(set: SetManager?): Boolean {
            // No set, or no acknowledgment set id, means there is nothing to acknowledge.
            val ackId = set?.documentSet?.acknowledgmentSetID ?: return false
            return !set.acknowledged && !shared().acknowledgedSets.contains(ackId)
        }

        @JvmStatic
        fun hasAcceptedTerms(setMetaId: Int): Boolean = shared().acceptedTerms.contains(setMetaId)

        // Calls the server; the answer's map is null when it failed.
        private fun call(path: String, body: Map<String, Any?>?,
                         callback: (Map<String, Any>?, Int, String?) -> Unit) {
            // A null body stays null, so JSONTask sends a GET.
            val json = body?.let { Moshi.Builder().build().adapter(Any::class.java).toJson(it) }
            JSONTask().execute(JSONTask.ApiRequest(path, json) { jsonData, statusCode, error ->
                val answer = if (error == null) {
                    // Parsed only when there is no error. An empty body, JSON that is not an
                    // object, or malformed text all give a null map.
                    try { jsonData?.let { mapAdapter.fromJson(it) } } catch (e: Exception) { null }
                } else null
                // JSONTask always gives an answer outside 2xx an error, so its map is null and
                // only statusCode tells a 401 apart. A 2xx answer that does not parse gets a
                // generic message.
                callback(answer, statusCode, error ?: if (answer == null) "Unexpected answer from server" else null)
            })
        }

        private fun runOnUi(block: () -> Unit) {
            // Needs the tab activity; the calls' answers arrive on OkHttp's thread.
            DataManager.requireTabActivity().runOnUiThread(block)
        }

        private fun refreshAccountControls() {
            runOnUi { DataManager.getSettingsFragment().refreshAccountFragment() }
        }

        // Takes what the server said of the signed-in user.
        private fun applyInfo(info: Map<String, Any>) {
            val account = shared()
            // Moshi reads JSON numbers as Double, so each id goes through Number: [3.0, 7.0]
            // becomes [3, 7]. A missing key gives an empty list.
            fun ids(key: String) = (info[key] as? List<*>)?.map { (it as Number).toInt() }?.toMutableList()
                ?: mutableListOf()
            // A missing username keeps the saved one, and a missing isAppReview turns app review
            // off.
            account._username = info["username"] as? String ?: account._username
            account.accessibleSetMetas = ids("accessibleSetMetas")
            account.verifiedSetMetas = ids("verifiedSetMetas")
            account.acknowledgedSets = ids("acknowledgedSets")
            account.appReview = info["isAppReview"] as? Boolean ?: false
            // Both callers post applyInfo through runOnUi, so it always runs on the UI thread.
            account.saveState()
            // Access may have been withdrawn from restricted data already on the device.
            DataManager.shared().deleteRestrictedDataIfNeeded(true)
            refreshAccountControls()
        }

        /**
         * Reads the signed-in user's info. A refused token signs the user out through
         * MyInfoCallback; other failures resume the completion with the error.
         */
        @JvmStatic
        fun getMyInfoFromServer(completion: ContinuationUtil.Completion) {
            if (!isSignedIn()) {
                // Without a token no request is made, and the callback runs at once on the
                // caller's thread.
                MyInfoCallback(completion).invoke(false)
                return
            }
            // The answer is handled on the UI thread, where applyInfo and the completion run.
            call("api/v1/user/me/", null) { info, statusCode, error ->
                runOnUi {
                    when {
                        info != null -> {
                            applyInfo(info)
                            MyInfoCallback(completion).invoke(true)
                        }
                        // Only status 401 takes this path; a network failure has status 0 and goes
                        // to the last branch.
                        statusCode == 401 -> MyInfoCallback(completion).invoke(false)
                        else -> ContinuationUtil.resume(completion, false, error)
                    }
                }
            }
        }

        @JvmStatic
        fun refreshSession() {
            // Runs the user info request for its side effects; its outcome is ignored.
            getMyInfoFromServer { _, _ -> }
        }

        @JvmStatic
        fun refreshUserData(set: SetManager, completion: () -> Unit) {
            if (!isSignedIn()) {
                // When signed out, nothing is fetched and the completion runs at once.
                completion()
                return
            }
            getMyInfoFromServer { _, _ ->
                // The server withheld the set's restricted content from a user not verified for it.
                if (isSignedIn() && set.hasStrippedContent && !isUserVerified(set.documentSet.setMeta)) {
                    promptUserToGetVerified(null)
                }
                completion()
            }
        }

        /**
         * Signs in and reads the user's info; the completion gets the outcome and the server's
         * message on the UI thread.
         */
        @JvmStatic
        fun signIn(username: String, password: String, completion: (Boolean, String?) -> Unit) {
            // The credentials go as a JSON body, so this is a POST. The callback runs on OkHttp's
            // thread until the UI work is posted.
            call("api/v1/auth/login/", mapOf("username" to username, "password" to password)) { answer, _, error ->
                val token = answer?.get("token") as? String
                // No token means the call failed or the answer lacked one; in the second case
                // error is null.
                if (token == null) {
                    runOnUi { completion(false, error) }
                    return@call
                }
                // The token is stored before the info request, which needs it both for isSignedIn
                // and for JSONTask's Authorization header.
                saveAuthTokenToKeychain(token)
                (answer["refreshToken"] as? String)?.let { storeRefreshToken(it) }
                // Also kept as the block store backup, which clearState overwrites.
                SecureStorage.storeBytes(token)
                shared()._username = username
                shared().saveState()
                // signIn succeeds only when the info request succeeds; a token alone does not
                // count as success.
                getMyInfoFromServer { success, message -> completion(success, message) }
            }
        }

        private fun credentialsLayout(username: String?, password: String?): Pair<LinearLayout, Pair<EditText, EditText>> {
            // Throws when no activity is visible, so the callers check visibleActivity first.
            val activity = DataManager.shared().visibleActivity!!
            val usernameText = EditText(activity)
            usernameText.hint = "Username"
            // Without a given username, the saved one is filled in.
            usernameText.setText(username ?: shared()._username)
            val passwordText = EditText(activity)
            passwordText.hint = "Password"
            // The password variation masks the typed text.
            passwordText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            passwordText.setText(password)
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(usernameText)
            layout.addView(passwordText)
            return Pair(layout, Pair(usernameText, passwordText))
        }

        private fun showError(title: String, message: String?) {
            // Without a visible activity the error is not shown.
            val activity = DataManager.shared().visibleActivity ?: return
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
        }

        /**
         * Asks for the credentials and signs in. With verify, the completion tells whether the user
         * is verified for the active set's restricted content.
         */
        @JvmStatic
        fun signInInteractive(username: String?, password: String?, verify: Boolean, completion: (Boolean) -> Unit) {
            // With no visible activity the completion gets false at once.
            val activity = DataManager.shared().visibleActivity ?: return completion(false)
            val (layout, fields) = credentialsLayout(username, password)
            AlertDialog.Builder(activity).setTitle("Sign In").setView(layout).setCancelable(true)
                .setNegativeButton("Cancel") { _, _ -> completion(false) }
                .setPositiveButton("Sign In") { _, _ ->
                    signIn(fields.first.text.toString(), fields.second.text.toString()) { signedIn, error ->
                        if (!signedIn) {
                            // The server's message, or none, is shown before the completion gets
                            // false.
                            showError("Sign In Failed", error)
                            completion(false)
                        } else {
                            val active = DataManager.getActiveSet()
                            // Without verify, or with no active set, a successful sign-in is
                            // enough.
                            completion(!verify || active == null || isUserVerified(active.setMetaManager.id))
                        }
                    }
                }
                .show()
        }

        // Asks for the credentials to submit the set's acknowledgment of receipt, or to refuse it.
        @JvmStatic
        fun promptForAcknowledgment(set: SetManager?, completion: ((Boolean) -> Unit)?) {
            val activity = DataManager.shared().visibleActivity ?: return
            // Without a visible activity or an acknowledgment set id, nothing is shown and the
            // completion is not called.
            val setPK = set?.documentSet?.acknowledgmentSetID ?: return
            val (layout, fields) = credentialsLayout(null, null)
            val submit = AcknowledgmentSubmitAction(fields.first, fields.second, setPK, set, completion)
            // Not cancelable, so the dialog ends only through Submit or Refuse.
            AlertDialog.Builder(activity).setTitle(R.string.msg_confirm_receipt)
                .setMessage(set.documentSet.receiptAckText).setView(layout).setCancelable(false)
                .setPositiveButton("Submit") { dialog, which -> submit(dialog, which) }
                .setNegativeButton("Refuse") { _, _ -> AcknowledgmentRefuseAction(set)() }
                .show()
        }

        @JvmStatic
        fun submitAcknowledgment(setPK: Int, callback: (Boolean, String?) -> Unit) {
            call("api/v1/user/acknowledge/", mapOf("acknowledgmentSetID" to setPK)) { info, _, error ->
                runOnUi {
                    if (info != null) {
                        // The answer is taken as user info. applyInfo replaces all the lists from
                        // it, so a set whose acknowledgment set id the answer lists no longer
                        // requires acknowledgment.
                        applyInfo(info)
                        callback(true, null)
                    } else {
                        callback(false, error)
                    }
                }
            }
        }

        // Shows why the acknowledgment was not submitted, with the choice to try again.
        @JvmStatic
        fun handleLoginFailure(setManager: SetManager, errorMessage: String?, completion: ((Boolean) -> Unit)?) {
            // Without a visible activity the completion, when given, gets false; the elvis with
            // Unit covers a null completion.
            val activity = DataManager.shared().visibleActivity ?: return completion?.invoke(false) ?: Unit
            // Try Again reopens the acknowledgment prompt with the same completion, so the prompt
            // can repeat until the user cancels.
            AlertDialog.Builder(activity).setTitle("Acknowledgment Not Submitted")
                .setMessage(errorMessage ?: "Unable to sign in.").setCancelable(false)
                .setPositiveButton("Try Again") { _, _ -> promptForAcknowledgment(setManager, completion) }
                .setNegativeButton("Cancel") { _, _ -> completion?.invoke(false) }
                .show()
        }

        // Shown when the signed-in user is not verified for a set's restricted content.
        @JvmStatic
        fun promptUserToGetVerified(completion: ((Boolean) -> Unit)?) {
            // Without a visible activity nothing is shown. Neither a missing activity nor Cancel
            // calls the completion.
            val activity = DataManager.shared().visibleActivity ?: return
            AlertDialog.Builder(activity).setTitle("Verification Required")
                .setMessage("Your account is not verified for the restricted content of this protocol set. " +
                        "Ask your agency to verify it, then tap Request, or sign in with a verified account.")
                .setPositiveButton("Sign In") { dialog, which -> VerifySignInAction(completion)(dialog, which) }
                .setNeutralButton("Request") { dialog, which -> VerifyRequestAction(dialog, which) }
                .setNegativeButton("Cancel", null)
                .show()
        }

        /**
         * Asks to accept a set meta's own terms before its download. The cancel button runs its
         * action; accepting is remembered.
         */
        @JvmStatic
        fun promptForTerms(setMetaId: Int, titleRes: Int, messageRes: Int,
                           cancelButton: Pair<String, () -> Unit>, completion: (Boolean) -> Unit) {
            // With no visible activity the completion gets false at once.
            val activity = DataManager.shared().visibleActivity ?: return completion(false)
            // Not cancelable. Accepting saves the id and then calls the completion with true. The
            // cancel button runs only its own action and leaves the completion uncalled. Accepting
            // twice adds the id twice, which hasAcceptedTerms still reads as accepted.
            AlertDialog.Builder(activity).setTitle(titleRes).setMessage(Util.getFormattedText(messageRes))
                .setCancelable(false)
                .setPositiveButton("I Accept") { _, _ ->
                    shared().acceptedTerms.add(setMetaId)
                    shared().saveState()
                    completion(true)
                }
                .setNegativeButton(cancelButton.first) { _, _ -> cancelButton.second() }
                .show()
        }

        @JvmStatic
        fun postDownloadSetLog(set: SetManager, updating: Boolean, completion: (Boolean, String?) -> Unit) {
            // The completion runs on OkHttp's thread, not the UI thread. It succeeds only for a
            // 2xx answer whose body is a JSON object.
            call("api/v1/user/download-log/", mapOf("set" to set.documentSet.id,
                "setMeta" to set.documentSet.setMeta, "updating" to updating)) { answer, _, error ->
                completion(answer != null, error)
            }
        }

        @JvmStatic
        fun registerSet(set: SetManager, newDownload: Boolean, completion: (Boolean, String?) -> Unit) {
            // Same contract as postDownloadSetLog: success means a parsed 2xx answer, reported on
            // OkHttp's thread.
            call("api/v1/user/register-set/", mapOf("set" to set.documentSet.id,
                "setMeta" to set.documentSet.setMeta, "newDownload" to newDownload)) { answer, _, error ->
                completion(answer != null, error)
            }
        }
    }
}
