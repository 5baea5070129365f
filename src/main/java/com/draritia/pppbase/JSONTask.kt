/*
 * Builds one OkHttp request per execute call, runs it asynchronously and keeps the Call so cancel
 * can abort it. Both callbacks check the cancelled flag, so neither a failure caused by cancelling
 * nor an answer that arrives afterwards reaches anyone. Answers outside 2xx come back with their
 * body and status, plus an error text from errorText.
 */
package com.draritia.pppbase

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * One request to the app's server at DataManager.useServer, with the signed-in user's token. The
 * answer reaches the request's callback on OkHttp's thread, never after cancel.
 */
class JSONTask {
    @Volatile
    private var call: Call? = null
    @Volatile
    private var cancelled = false

    /**
     * path is relative to useServer; a null body makes a GET, otherwise the JSON body is POSTed.
     * The callback gets the answer's text and status, or an error text when the request failed.
     */
    class ApiRequest(
        val path: String,
        val body: String?,
        val callback: (jsonData: String?, statusCode: Int, error: String?) -> Unit
    )

    fun execute(request: ApiRequest) {
        /**
         * The path is appended to useServer as plain text, with no separator added.
         */
        val builder = Request.Builder().url(DataManager.shared().useServer + request.path)
        if (request.body != null) {
            builder.post(request.body.toRequestBody("application/json".toMediaType()))
        }
        // The signed-in user's token lets the server answer with what the user may access.
        UserAccount.authTokenFromKeychain()?.let { builder.header("Authorization", "Token $it") }
        val newCall = client.newCall(builder.build())
        /**
         * Volatile, so a cancel on another thread sees the call enqueued here.
         */
        call = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!cancelled) request.callback(null, 0, e.localizedMessage ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, before the cancelled check, so the response is
                // closed on every path.
                val text = response.use { it.body?.string() }
                if (cancelled) return
                if (response.isSuccessful) {
                    request.callback(text, response.code, null)
                } else {
                    request.callback(text, response.code, errorText(text, response.code))
                }
            }
        })
    }

    fun cancel(mayInterruptIfRunning: Boolean) {
        cancelled = true
        call?.cancel()
    }

    companion object {
        /**
         * One client serves all tasks, so OkHttp shares its connection pool and threads between
         * requests.
         */
        private val client = OkHttpClient()

        // The server's "detail" message when it sent one, else its plain text or the status.
        private fun errorText(text: String?, statusCode: Int): String {
            // A 401 answer {"detail":"Invalid token."} gives Invalid token., and an empty body
            // gives HTTP error 401. A JSON array or other text is returned as it is.
            if (text.isNullOrBlank()) return "HTTP error $statusCode"
            return try {
                val map = Moshi.Builder().build().adapter<Map<String, Any>>(Types.newParameterizedType(
                    Map::class.java, String::class.java, Any::class.java)).fromJson(text)
                map?.get("detail") as? String ?: text
            } catch (e: Exception) {
                text
            }
        }
    }
}
