package com.draritia.pppbase

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build
import android.os.ParcelFileDescriptor
import com.draritia.pppbase.models.BaseFile
import com.draritia.pppbase.models.DocumentSet
import com.shockwave.pdfium.PdfiumCore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import org.apache.commons.io.FileExistsException
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * The [DownloadManager] deals with downloading requested Sets via an index
 * update and verbose set download.
 */
class DownloadManager private constructor() {
    @Transient
    private var progressDialog: ProgressDialog? = null

    /**
     * The current api session
     */
    @Transient
    private var session: JSONTask? = null

    /**
     * Completion handler.
     */
    @Transient
    private var completion: ((Boolean, SetManager?) -> Unit)? = null

    /**
     * Session identifiers mapped to their download clients.
     */
    private val sessions: MutableMap<String, OkHttpClient> = LinkedHashMap()
    /**
     * All these maps are keyed by the session identifier, which is the set id plus "__" plus the
     * start time in milliseconds. The inner maps of fileSizes and fileProgress are keyed by
     * download URL and hold byte counts.
     */
    private val downloadingSetManagers: MutableMap<String, SetManager> = LinkedHashMap()
    @Transient
    private var downloadingSetMetaManager: SetMetaManager? = null
    private val sessionProgress: MutableMap<String, Long> = LinkedHashMap()
    private val fileSizes: MutableMap<String, MutableMap<String?, Long>> = LinkedHashMap()
    private val fileProgress: MutableMap<String, MutableMap<String?, Long>> = LinkedHashMap()

    @Transient
    private var lastRefreshTime: Long = 0

    /**
     * Helper method to determine if this instance of the Download Manager
     * has any active download sessions.
     *
     * @return True if there are active download sessions.
     */
    private fun hasActiveDownloads(): Boolean {
        // Entries exist from cacheSession until invalidateSession, so this covers sessions that
        // are still copying files as well as ones downloading.
        return downloadingSetManagers.isNotEmpty()
    }

    /**
     * Resolves `name` against `base` and returns the resulting file only
     * if it lies within `base`.
     *
     * @param base The directory the file has to stay in.
     * @param name The relative file name.
     * @return The resolved file, or null if it would lie outside of `base`.
     */
    private fun resolveInside(base: File, name: String): File? {
        // Canonical paths collapse ".." segments and symlinks, so a name like "../x" is rejected
        // even though File(base, name) alone would accept it. A name that resolves to base itself,
        // such as ".", is rejected too, because it has no trailing separator.
        val target = File(base, name)
        return try {
            val basePath = base.canonicalPath
            // The separator is appended so a sibling directory that shares the prefix is rejected.
            // With base "/data/cache", a name resolving to "/data/cache2/x" must not pass, and
            // only "/data/cache/" matches.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            if (target.canonicalPath.startsWith(prefix)) target else null
        } catch (e: IOException) {
            // canonicalPath can throw IOException. Any such failure is treated as outside base, so
            // callers never receive an unchecked path.
            null
        }
    }

    /**
     * If a prior version of the Set is already downloaded, this
     * method will copy the necessary files matching `file`
     * into the temporary tmpDirectory being used for this download task.
     *
     * @param file Match against this BaseFile.
     * @param existingSetManagers SetMangers whose directories should be searched.
     * @param tmpDirectory The directory on the filesystem to copy the old file to.
     * @return True if a matching file was found and copied.
     */
    private fun copyExistingFile(
        file: BaseFile,
        existingSetManagers: List<SetManager>,
        tmpDirectory: File
    ): Boolean {
        for (setManager in existingSetManagers) {
            val bf = setManager.contentFiles[file.name]
                ?: setManager.supportFiles[file.name]
            if (bf != null) {
                // A hash counts only when it is present on the existing file. Either an MD5 or a
                // SHA-256 match is enough to reuse the file.
                if ((bf.md5 != null && bf.md5 == file.md5) ||
                    (bf.sha256 != null && bf.sha256 == file.sha256)
                ) {
                    Util.logDebug("Copying file: " + file.name + " from set id " + setManager.documentSet.id)
                    try {
                        val source = resolveInside(setManager.storeDirectory, file.name)
                        val dest = resolveInside(tmpDirectory, file.name)
                        if (source == null || dest == null) {
                            // Returning false here stops the search at the first matching name, so
                            // the file is downloaded rather than taken from a later SetManager.
                            return false
                        }
                        FileUtils.copyFile(source, dest)
                    } catch (e: IOException) {
                        Util.logDebug("Failed to copy " + file.name + " from set " + setManager.documentSet.id + ".")
                        return false
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Downloads the file associated with this instance of BaseFile.
     *
     * @param file Download directDownloadURI for this BaseFile.
     * @param sessionIdentifier SetManager id and current time.
     * @param session Download session (OkHttp client).
     * @return Download task that has been enqueued.
     */
    private fun downloadFile(
        file: BaseFile,
        sessionIdentifier: String,
        session: OkHttpClient
    ): Call {
        val request: Request = Request.Builder()
            .url(file.downloadURL)
            .build()
        Util.logDebug(file.name + ": downloading " + file.downloadURL)

        val call = session.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A call cancelled with its session finds the session gone and reports nothing.
                failDownload(sessionIdentifier, false, null, e, false)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // response.use closes the body on every return path. A missing SetManager means
                // the session was already invalidated, and the response is then ignored.
                response.use {
                    val sessionRef = downloadingSetManagers[sessionIdentifier] ?: return

                    val statusCode = response.code
                    // Any non-200 status fails the whole session, not just this file. A 403 is
                    // reported as a timeout and shown as a plain message.
                    if (statusCode != 200) {
                        when (statusCode) {
                            403 -> {
                                // timed out
                                failDownload(
                                    sessionIdentifier, false,
                                    null,
                                    SocketTimeoutException("The download has timed out."),
                                    false,
                                )
                                return
                            }
                            else -> {
                                failDownload(
                                    sessionIdentifier,
                                    false,
                                    "Failed to download ${file.name}: statusCode is $statusCode for session. " +
                                            "Error is ${response.body?.string()}.",
                                    null,
                                    false,
                                )
                                return
                            }
                        }
                    }

                    // The body is first written into the activity cache directory.
                    // finishFileDownload then moves it into the set's tmpDirectory.
                    val destinationFile = resolveInside(
                        DataManager.getTabActivity()!!.cacheDir, file.name)
                    if (destinationFile == null) {
                        failDownload(
                            sessionIdentifier,
                            false,
                            "Failed to download ${file.name}: invalid file name.",
                            null,
                            false,
                        )
                        return
                    }
                    try {
                        destinationFile.sink().buffer().use { it.writeAll(response.body!!.source()) }
                    } catch (e: IOException) {
                        failDownload(sessionIdentifier, false, null, e, false)
                        return
                    }

                    finishFileDownload(file.name, sessionIdentifier,
                        destinationFile, sessionRef)
                }
            }
        })
        return call
    }

    /**
     * Creates and configures a new ProgressDialog.
     *
     * @param style Corresponds to what the type argument of setProgressStyle()
     * accepts, for example ProgressDialog.STYLE_SPINNER or ProgressDialog.STYLE_HORIZONTAL.
     * @return Configured ProgressDialog, or null if there is no visible activity.
     */
    private fun createProgressDialog(style: Int) : ProgressDialog? {
        val visibleActivity = DataManager.shared().visibleActivity ?: return null
        return ProgressDialog(visibleActivity).apply {
            setProgressStyle(style)
            setCancelable(true)
            setMessage("Downloading...")
            setCanceledOnTouchOutside(false)
            // Back cancels the dialog but a touch outside does not. Cancelling fails every running
            // session.
            setOnCancelListener {
                Util.logCaller()
                cancelAll()
            }
        }
    }

    /**
     * Prior to downloading files, we check other sources for
     * existing copies of the to-be-downloaded Set files and
     * copy them instead of downloading them. After all files
     * are accounted for (that is, after they've been downloaded
     * and/or copied), `completeDownload()` is invoked
     * via `finishFileDownload()`.
     *
     * @param manager SetManager whose BaseFiles should be downloaded.
     *
     * @param existingSetManagers List of other SetManagers
     * whose archived files can be copied instead of downloading.
     */
    private fun downloadFiles(manager: SetManager,
                              existingSetManagers: List<SetManager>) {
        val identifier: String =manager.documentSet.id.toString() +
                "__" + System.currentTimeMillis()
        val progressListener: ProgressListener = object : ProgressListener {
            override fun onProgress(
                url: String, bytesRead: Long, contentLength: Long,
                done: Boolean
            ) {
                var countedBytes = bytesRead
                // The DownloadManager's lock, which invalidateSession runs under, so the session's
                // maps do not change while progress is counted.
                synchronized(this@DownloadManager) {
                    val sessionFileProgress =
                        fileProgress[identifier] ?: return
                    var progress = sessionFileProgress[url]
                    if (progress != null) {
                        // On the final callback the reported byte count is replaced by what
                        // remains of the declared size. This makes each file end exactly at
                        // fileSize. For example, with a size of 5000 and 4200 already counted, 800
                        // is added.
                        if (done) {
                            val size = fileSizes[identifier]!![url]
                            countedBytes = size!! - progress
                        }
                        progress += countedBytes
                        sessionFileProgress[url] = progress
                        sessionProgress[identifier] = sessionProgress[identifier]!! + countedBytes
                        progressDialog?.progress = (sessionProgress[identifier]!! / 1024).toInt()
                    }
                }
            }
        }
        val session: OkHttpClient =
            OkHttpClient.Builder()
                // One file at a time, so the last response alone sees itself as the only call left.
                .dispatcher(Dispatcher().apply { maxRequestsPerHost = 1 })
                .addInterceptor { chain ->
                    val originalResponse = chain.proceed(chain.request())
                    val builder = originalResponse.newBuilder()
                    val body = originalResponse.body!!
                    // Progress is reported under the request URL string, and the listener looks it
                    // up in fileSizes and fileProgress, which are keyed by directDownloadUri.
                    val key = originalResponse.request.url.toString()
                    builder.body(
                        ProgressResponseBody(
                            body,
                            key, progressListener
                        )
                    ).build()
                }
                .build()
        // The session must be registered before any call is enqueued. onResponse and
        // finishFileDownload look it up by identifier and return silently if it is absent.
        cacheSession(identifier, session, manager)
        Util.logDebug("Creating tasks for session $identifier")
        var totalSize: Long = 0
        val pendingTasks =
            ArrayList<Call>()

        // Migrate files from old Set directories.
        progressDialog?.setMessage("Copying old files...")
        // Skip source SetManagers that fail to load.
        val safeSetManagers: MutableList<SetManager> = ArrayList()
        // Each source is loaded so its file lists can be searched. A source that throws while
        // loading is dropped instead of failing the download.
        for (setManager in existingSetManagers) {
            var safeSetManager: SetManager? = setManager
            try {
                setManager.load(null)
            } catch (e: Exception) {
                Util.logDebug(
                    "Bad source SetManager " + setManager.documentSet.id +
                            ". Skipping."
                )
                safeSetManager = null
            }
            if (safeSetManager != null) {
                safeSetManagers.add(safeSetManager)
            }
        }
        // Start setup of this Download session, actually kicking off enqueued tasks at the end.
        sessionProgress[identifier] = 0L
        // These must exist before the first call is enqueued, because progress callbacks return
        // early when the session's entry is absent.
        fileSizes[identifier] = LinkedHashMap()
        fileProgress[identifier] = LinkedHashMap()

        val filesToDownload =
            manager.contentFiles.values + manager.supportFiles.values
        // Now we build our actual pending tasks list.
        for (file in filesToDownload) {
            // Copy over files from existing sets instead of downloading them.
            if (copyExistingFile(file, safeSetManagers, manager.tmpDirectory)) {
                // Copied files get no size or progress entry, so the progress bar counts
                // downloaded bytes only.
                continue
            }

            try {
                // The call is enqueued right away, so transfers start while the remaining files
                // are still being examined.
                val call = downloadFile(file, identifier, session)
                pendingTasks.add(call)
                fileSizes[identifier]!![file.downloadURL] = file.fileSize.toLong()
                fileProgress[identifier]!![file.downloadURL] = 0
                totalSize += file.fileSize.toLong()
            } catch (e: IllegalArgumentException) {
                // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed
                // URL. Such a URL aborts the whole session.
                failDownload(
                    identifier, false,
                    "Invalid URL: " + file.downloadURL,
                    null, false
                )
                return
            } catch (e: Exception) {
                failDownload(identifier, false, null, e, false)
                return
            }
        }

        // Free up preexisting SetManager blobs
        for (setManager in safeSetManagers) {
            // Sources are unloaded only after every file has been matched, since copyExistingFile
            // reads their file maps.
            setManager.unload()
        }

        // When every file was copied, no callback will ever call completeDownload, so it is called
        // here directly.
        if (pendingTasks.isEmpty()) {
            try {
                completeDownload(identifier, manager)
            } catch (e: Exception) {
                failDownload(identifier, false, null, e, false)
            }
        } else {
            val tabActivity: Activity = DataManager.getTabActivity()!!

            tabActivity.runOnUiThread { synchronized(this) {
                // A session that has already ended shows no progress: its end closed the last
                // dialog.
                if (!sessions.containsKey(identifier)) return@runOnUiThread
                progressDialog?.dismiss()
                progressDialog = createProgressDialog(
                    ProgressDialog.STYLE_HORIZONTAL)
                // The dialog counts kilobytes, so both the maximum and the progress are divided by
                // 1024. For example, 3,145,728 bytes shows as 3072 KB.
                progressDialog?.max = (totalSize / 1024).toInt()
                progressDialog?.setProgressNumberFormat("%1d KB/%2d KB")
                progressDialog?.show()
                val plural = if (pendingTasks.size == 1) "file" else "files"
                progressDialog?.setMessage(
                    "Downloading " + pendingTasks.size + " " + plural + "..."
                )
            } }
        }
    }

    /**
     * Helper method called by `downloadFile` to wrap up the
     * download of a single file. The just-downloaded file is moved
     * into the temporary directory of the SetManager; PDF files are
     * checked to be openable.
     *
     * If this *is* the last remaining file being downloaded for an
     * SetManager, this method completes the download via `completeDownload()`.
     *
     * @param filename BaseFile name of the just-downloaded file.
     * @param sessionIdentifier Corresponding SetManager id and current time.
     * @param location The on-disk location of the just-downloaded file
     *                 in its temporary destination.
     * @param downloadingSetManager The SetManager being downloaded.
     */
    private fun finishFileDownload(
        filename: String,
        sessionIdentifier: String,
        location: File,
        downloadingSetManager: SetManager
    ) {
        Util.logDebug("Finished downloading $filename from session $sessionIdentifier.")

        val destination = resolveInside(downloadingSetManager.tmpDirectory, filename)
        if (destination == null) {
            failDownload(
                sessionIdentifier,
                false,
                "Failed to download $filename: invalid file name.",
                null,
                false
            )
            return
        }

        val client: OkHttpClient?
        var dispatcher: Dispatcher
        synchronized(this) {
            client = sessions[sessionIdentifier]
            // The session is gone when it was cancelled or already failed. The downloaded file is
            // then left where it is.
            if (client == null) return
            dispatcher = client.dispatcher ?: return

            try {
                // The move runs under the lock that also guards the sessions lookup, so a session
                // invalidated concurrently is not written into.
                FileUtils.moveFile(location, destination)
            } catch (e: Exception) {
                // If the file already exists where it's supposed to, the failure is ignored.
                if (!destination.exists()) {
                    failDownload(
                        sessionIdentifier,
                        false,
                        "Failed to download $filename: Unable to move temporary " +
                                "file to tmpDirectory.",
                        null,
                        false
                    )
                    return
                } else {
                    Util.logError(
                        "It seems that didFinishDownloadingTo was called twice. " +
                                "Ignoring."
                    )
                }
            }
        }

        // If we're downloading a PDF, we can verify that it appears to not be corrupt.
        if (filename.endsWith(".pdf")) {
            try {
                // Any exception while opening the file with Pdfium fails the entire session, not
                // only this file.
                val pdfCore = PdfiumCore(DataManager.getTabActivity()!!)
                pdfCore.closeDocument(pdfCore.newDocument(
                    ParcelFileDescriptor.open(
                        destination,
                        ParcelFileDescriptor.MODE_READ_ONLY
                    )
                ))
            } catch (e: Exception) {
                failDownload(
                    sessionIdentifier,
                    false,
                    "Downloaded file $filename ($destination) " +
                            "cannot be opened as a PDF.",
                    null, false
                )
                return
            }
        }

        // OkHttp keeps this call counted as running until its onResponse returns. A total of 1
        // therefore means no other call of this session is queued or running, and this file is the
        // last one.
        if (dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() == 1) {
            // last one
            try {
                completeDownload(sessionIdentifier, downloadingSetManager)
            } catch (e: Exception) {
                failDownload(sessionIdentifier, false, null, e, false)
            }
        }
    }

    /**
     * Download verbose data for an accessible Set.
     * The completion handler calls another private method,
     * `DownloadManager.downloadFiles()`, to kick off the
     * actual file downloads.
     */
    private fun downloadVerboseData(manager: SetManager) {
        val setMetaManager = manager.setMetaManager

        if (!setMetaManager.isAccessible()) {
            Util.queueMessage(
                R.string.setNotPurchasedTitle,
                Util.getFormattedText(
                    R.string.setNotPurchasedMessageFormat,
                    setMetaManager.offlineMessage
                ),
                null, false, false, false, false
            )
            failDownload(null, false, null, null, false)
            return
        }

        // Make sure we aren't already downloading this Set.
        val searchTuple = downloadingSetManagers.entries.firstOrNull {
            it.value.documentSet.id == manager.documentSet.id
        }
        // Only one session per set id may run. The in-progress session is failed, and this request
        // is dropped.
        if (searchTuple != null) {
            failDownload(
                searchTuple.key, false,
                "Attempt to download files for documentSet " +
                        manager.documentSet.id + " which already has a download in progress (session " +
                        searchTuple.key + ".",
                null, false
            )
            return
        }

        // Ensure tmpDirectory and store directory exist
        try {
            // Any partial files from an earlier attempt are removed, so the temporary directory
            // holds only this download's files and copies.
            manager.tmpDirectory.deleteRecursively()
            manager.tmpDirectory.mkdirs()

            // Only the parent is created. storeDirectory itself has to be absent for the later
            // moveDirectory in completeDownload.
            manager.storeDirectory.parentFile?.mkdirs()
        } catch (e: Exception) {
            failDownload(null, false, null, e, false)
            return
        }

        // Get old file references
        val existingSetManager = setMetaManager.singularSetManager
        var existingSetManagers: List<SetManager> = emptyList()
        var updating = false
        if (existingSetManager != null) {
            // The files of a downloaded earlier version become copy sources, and the server is
            // told this is an update.
            if (existingSetManager.isDownloaded) {
                // Reuse files from the already downloaded Set.
                existingSetManagers = listOf(existingSetManager)
                updating = true
            }
        }

        val debugVersionString = if (Util.getBuildTypeCode() == Util.getDebugVersionCode()) {
            "true"
        } else {
            "false"
        }

        val path = "api/v1/set/" + manager.documentSet.id +
                "/?appVerbose=true&debug=" + debugVersionString +
                "&updating=" + (if (updating) "true" else "false")
        Util.logDebug("Downloading $path")
        synchronized(this) {
            // This runs inside the index callback while session still holds the index task. A null
            // value means cancelAll or failDownload cleared it in the meantime.
            if (session == null) {
                Util.logDebug(
                    "No ephemeral session prior to downloadVerboseData task, " +
                            "indicating the download was cancelled."
                )
                return
            }

            // The verbose request replaces the index task as the current session, so cancelAll can
            // cancel it.
            session = JSONTask()
            val request =
                JSONTask.ApiRequest(path,null) {
                        jsonData, statusCode, error ->

                    if (error != null) {
                        // For a 503 the server's error text is shown in its own alert.
                        // failDownload gets no details, so no second alert appears.
                        if (statusCode == 503) {
                            Util.queueMessage(
                                R.string.alertBrokenDocTitle, error, null,
                                false, false, false, false
                            )
                            failDownload(null, false, null,
                                null, false)
                        } else {
                            Util.logDebug("Error in downloadVerboseData:")
                            failDownload(null, false, error, null,
                                false)
                        }
                        // We can skip further processing on fail.
                        return@ApiRequest
                    }

                    when (statusCode) {
                        200 -> {
                            val moshi = Moshi.Builder().build()
                            val mapAdapter = moshi.adapter<Map<String, Any>>(
                                Types.newParameterizedType(Map::class.java,
                                    String::class.java, Any::class.java)
                            )
                            val map = mapAdapter.fromJson(jsonData)
                            if (map == null) {
                                failDownload(null, false,
                                    "Unexpected response from verbose set", null, false)
                                return@ApiRequest
                            }
                            // The safe cast turns a missing or non-object nodeTree into a reported
                            // failure instead of an exception.
                            val nodeTree = map["nodeTree"] as? MutableMap<*,*>
                            if (nodeTree == null) {
                                failDownload(
                                    null, false,
                                    "Missing or malformed nodeTree in downloadVerboseData response.",
                                    null, false
                                )
                                return@ApiRequest
                            }

                            try {
                                manager.parseNodeTree(nodeTree)
                            } catch (e: Exception) {
                                failDownload(null, false,
                                    null, e, false)
                                return@ApiRequest
                            }

                            if (!manager.parseVerboseData(map)) {
                                failDownload(null, false,
                                    null, null, false)
                                return@ApiRequest
                            }

                            // If necessary, have the user accept the terms first.
                            if (setMetaManager.setMeta.hasTerms &&
                                !UserAccount.hasAcceptedTerms(manager.documentSet.setMeta)
                            ) {
                                // Returning here leaves session set. When the terms are accepted
                                // and downloadVerboseData is re-entered, the null check above
                                // therefore passes.
                                val tabActivity = DataManager.getTabActivity()!!
                                tabActivity.runOnUiThread {
                                    UserAccount.promptForTerms(manager.documentSet.setMeta, R.string.tosNeedsUpdateTitle, R.string.tosNeedsUpdateMessage,
                                        Pair<String, () -> Unit>("Cancel",
                                            { failDownload(null, false, null, null, false) }),
                                    ) { b -> if (b) downloadVerboseData(manager) else failDownload(null, false, null, null, false) }
                                }
                                // We've ceded control back to the UI, so there's no point in
                                // continuing this method.
                                return@ApiRequest
                            }

                            // Each node's file is renamed to name-key.ext and re-keyed, so a file
                            // shared by several nodes gets distinct names. For example,
                            // "guide.pdf" under node key "7" becomes "guide-7.pdf".
                            for (d in manager.nodes.entries) {
                                val file = d.value.file ?: continue
                                manager.contentFiles.remove(file.name)
                                file.name = File(file.name).nameWithoutExtension +
                                        "-" + d.key + "." +
                                        File(file.name).extension
                                manager.contentFiles[file.name] = file
                            }

                            // The renaming has to happen before saving and downloading. The saved
                            // data, the downloaded files and the copy matching in copyExistingFile
                            // all use the new names.
                            if (!manager.saveVerboseData(manager.tmpDirectory)) {
                                failDownload(null, false, "Unable to save verbose data.", null, false)
                                return@ApiRequest
                            }

                            synchronized(this) {
                                if (session == null) {
                                    Util.logDebug(
                                        "Ephemeral session is nil prior to calling " +
                                                "downloadFiles, indicating the download was cancelled."
                                    )
                                } else {
                                    downloadFiles(manager, existingSetManagers)

                                    // Start with fresh state after this Set download session.
                                    downloadingSetMetaManager = null
                                    // Clearing these lets a later refreshIndex start while the
                                    // file downloads continue. refreshIndex is still blocked by
                                    // hasActiveDownloads until every session is invalidated.
                                    session = null
                                }
                            }
                            // This unload happens after downloadFiles has enumerated the files,
                            // and the file callbacks keep their own reference to the manager. A set
                            // that completeDownload already made active stays loaded.
                            if (DataManager.getActiveSet() !== manager) manager.unload()
                        }
                        else -> {
                            failDownload(null, false,
                                "downloadVerboseData received http code $statusCode",
                                null, false)
                        }
                    }
                }


            session!!.execute(request)
        }

    }

    /**
     * Installs a fully downloaded SetManager: moves its files from the
     * temporary directory into the store directory, registers it with its
     * SetMetaManager, activates it when appropriate and notifies the
     * completion handler. Finally the download session is invalidated.
     *
     * @param sessionIdentifier SetManager id and current time.
     * @param downloadingSetManager The SetManager that was downloaded.
     */
    @Throws(FileNotFoundException::class, FileExistsException::class)
    private fun completeDownload(sessionIdentifier: String, downloadingSetManager: SetManager) {
        Util.logDebug("Completed full download of SetManager " +
                downloadingSetManager.documentSet.id +
                " (" + downloadingSetManager.setMetaManager
            .displayName + ")")

        // FileUtils.moveDirectory throws FileExistsException when the destination exists, so the
        // old store directory is deleted first.
        downloadingSetManager.storeDirectory.deleteRecursively()

        FileUtils.moveDirectory(
            downloadingSetManager.tmpDirectory,
            downloadingSetManager.storeDirectory
        )

        val setMetaManager = downloadingSetManager.setMetaManager

        var existingSetManager = setMetaManager.singularSetManager
        val wasActiveSet = DataManager.getActiveSet() == existingSetManager
        if (existingSetManager != null) {
            val existingSet = existingSetManager.documentSet
            if (existingSet != null) {
                // A registered SetManager with the same set id is not treated as a predecessor: it
                // shares the new set's store directory, so it is never cleaned up. When it was the
                // active set, the new set still replaces it as the active set.
                if (existingSet.id == downloadingSetManager.documentSet.id) {
                    // The same Set is already registered, so treat this one as new.
                    existingSetManager = null
                }
            }
        }

        downloadingSetManager.load(null)
        // The contacts answer may still be on its way or its file half written; when it comes it
        // loads them itself.
        try {
            setMetaManager.loadContacts(null)
        } catch (e: IOException) {
            Util.logDebug("Contacts not saved yet: " + e.localizedMessage)
        }
        setMetaManager.singularSetManager = downloadingSetManager
        setMetaManager.needsUpdate = false

        DataManager.shared().saveState()

        // The new set is activated in a debug build, when it replaces the active set, or when no
        // set is active. Otherwise it is unloaded and its contact and user data are cleared to
        // keep only the active set in memory.
        if (Util.isDebugBuild() || wasActiveSet || DataManager.getActiveSet() == null) {
            setMetaManager.loadUserSuppliedData()

            Util.addRandomFavorites(downloadingSetManager)
            DataManager.setActiveSet(downloadingSetManager, false)

            existingSetManager?.cleanUp()
        } else {
            downloadingSetManager.unload()
            setMetaManager.clearContactData()
            setMetaManager.clearUserSuppliedData()
        }

        if (UserAccount.isSignedIn()) {
            UserAccount.registerSet(downloadingSetManager, true) { _, _ -> }
        }

        val tabActivity = DataManager.getTabActivity()!!
        tabActivity.runOnUiThread {
            UserAccount.refreshUserData(downloadingSetManager) { }
        }

        // The completion is cleared after use, so a later failDownload on this manager does not
        // invoke it a second time.
        completion?.invoke(true, downloadingSetManager)
        completion = null

        synchronized(this) {
            val tabActivity = DataManager.getTabActivity()!!
            tabActivity.runOnUiThread {
                progressDialog?.dismiss()
                progressDialog = null
            }

            Util.logDebug("Download is finished. Sending invalidateAndClear for session $sessionIdentifier")

            // Invalidating removes every map entry for the session. Any late callback for it then
            // finds nothing and returns.
            invalidateSession(sessionIdentifier)
        }
    }

    /**
     * Invalidate an active API session and clean up (removing) all
     * associated data structures (except the appropriate SetManager,
     * which should already have been installed).
     *
     * @param sessionIdentifier The index key identifier of the data
     * structures to invalidate.
     */
    private fun invalidateSession(sessionIdentifier: String) {
        Util.logDebug("Invalidating session $sessionIdentifier")
        downloadingSetManagers.remove(sessionIdentifier)
        sessionProgress.remove(sessionIdentifier)
        fileProgress.remove(sessionIdentifier)
        fileSizes.remove(sessionIdentifier)
        val client = sessions.remove(sessionIdentifier)
        if (client != null) {
            client.dispatcher.cancelAll()
        } else {
            Util.logError(
                "No session for identifier $sessionIdentifier, can't invalidate."
            )
        }
    }

    /**
     * Implementation helper for failed downloads, invoked from
     * the general shutdown and state tracking methods.
     *
     * @param sessionIdentifier SetManager id and timestamp as a string.
     * @param silent If True, no alert is shown to the user.
     * @param statusText The text to use in the alert (if any).
     * @param exception If statusText is nil, this error will be used to provide
     * the alert body.
     * @param isNoSpaceIssue If True, statusText is shown as is instead of
     * within the download error format.
     */
    private fun failDownload(
        sessionIdentifier: String?, silent: Boolean, statusText: String?,
        exception: Exception?, isNoSpaceIssue: Boolean
    ) {
        synchronized(this) {
            var details = statusText

            var plainMessage = isNoSpaceIssue
            var downloadingSetManager: SetManager? = null

            progressDialog?.dismiss()
            progressDialog = null

            if (details == null && exception != null) {
                details = when (exception) {
                    is SocketTimeoutException -> {
                        plainMessage = true
                        Util.getFormattedText(R.string.requestSlow)
                    }
                    is SocketException -> {
                        plainMessage = true
                        Util.getFormattedText(
                            R.string.unexpectedError, "Exception: " +
                                    exception.localizedMessage
                        )
                    }
                    else -> {
                        plainMessage = false
                       exception.localizedMessage
                    }
                }
                if (details == null) details = "Unexpected exception occurred."
            }

            if (sessionIdentifier != null) {
                val client = sessions[sessionIdentifier]
                // An identifier that is no longer registered returns here, before the alert and
                // the completion. A second failure for an already invalidated session therefore
                // reports nothing.
                if (client == null) {
                    Util.logError(
                        "Failed to retrieve session for session " +
                                "$sessionIdentifier in failDownload."
                    )
                    return
                }

                downloadingSetManager = downloadingSetManagers[sessionIdentifier]
                if (downloadingSetManager == null) {
                    Util.logError(
                        "Failed to retrieve " +
                                "downloadingSetManager for session $sessionIdentifier in " +
                                "failDownload."
                    )
                    return
                }
                downloadingSetManager.cleanUp()

                Util.logDebug("Failed download for session $sessionIdentifier ($client)")
                invalidateSession(sessionIdentifier)
            } else {
                // Without an identifier, the failure concerns the index or verbose request, so
                // that task is cancelled instead of a file session.
                session?.cancel(true)
                session = null
            }

            // When there is neither statusText nor exception, details stay null and only the
            // completion is called. A user cancel stays silent this way.
            if (details != null && !silent) {
                if (plainMessage) {
                    Util.queueMessage(
                        R.string.alertDownloadErrorTitle, details,
                        null,
                        false,
                        false,
                        false,
                        false
                    )
                } else {
                    // displayName is null when no session identifier was given, as in failures of
                    // the index or verbose request.
                    val displayName = downloadingSetManager?.setMetaManager?.displayName
                    Util.queueMessage(
                        R.string.alertDownloadErrorTitle,
                        Util.getFormattedText(R.string.alertDownloadErrorFormat, details, displayName),
                        null,
                        false,
                        false,
                        false,
                        false
                    )
                }
            }

            completion?.invoke(false,null)
            completion = null
        }
    }

    /**
     * Cancels the pending index or verbose data task, if any, and fails
     * every active download session.
     */
    private fun cancelAll() {
        synchronized(this) {
            // A pending JSON task is cancelled first, and then every file session is failed in
            // turn.
            if (session != null) {
                session!!.cancel(true)
                failDownload(null, false, null, null, false)
            }

            session = null

            for (kvp in sessions) {
                failDownload(kvp.key, false, null, null, false)
            }
        }
    }

    /**
     * Prompts the app to update the index. If the download request
     * is successful and a setMetaManager is waiting for download, the
     * Contact Data for it is downloaded and the latest Set of that
     * SetMeta is installed.
     *
     * @param setMetaManager The setMetaManager whose latest Set should be
     * downloaded, if any.
     * @param showProgressHUD Whether the download spinner should be shown.
     * @param closure Completion callback. First parameter is the success flag,
     * second parameter is the installed SetManager, if any.
     */
    fun refreshIndex(
        setMetaManager: SetMetaManager?,
        showProgressHUD: Boolean,
        closure: ((Boolean, SetManager?) -> Unit)?
    ) {
        val dm = DataManager.shared()
        // new stays true until one index request has succeeded. reportedOS is then set and saved.
        val newParam = if (dm.reportedOS) {
            "false"
        } else {
            "true"
        }

        val debugVersionString = if (
            (Util.getBuildTypeCode() == Util.getDebugVersionCode())
        ) {
            "true"
        } else {
            "false"
        }

        var path = "api/v1/index/?device=android&os=" + Build.VERSION.SDK_INT +
                "&new=" + newParam + "&debug=" + debugVersionString

        if (Util.hasTargetVersion()) {
            val targetVersion = Util.getTargetVersion()
            path = "$path&setMeta=$targetVersion"
        }

        synchronized(this) {
            if (session == null) {
                // An index refresh is refused while file sessions exist. The closure is not
                // stored, so the caller gets no callback.
                if (hasActiveDownloads()) {
                    Util.logDebug(
                        "There is a download in progress, not beginning " +
                                "an index refresh."
                    )
                    return
                }

                // Store completion and download refresh
                downloadingSetMetaManager = setMetaManager
                completion = closure

                // With no connection the failure is silent when no HUD was requested.
                if (!Util.isNetworkConnected()) {
                    val error = ConnectException("No Internet connection")
                    failDownload(null, !showProgressHUD, null, error, false)
                    return
                }

                if (progressDialog == null && showProgressHUD) {
                   progressDialog = createProgressDialog(ProgressDialog.STYLE_SPINNER)
                    progressDialog?.show()
                }

                Util.logDebug("Downloading $path")
                session = JSONTask()

                val request =
                    JSONTask.ApiRequest(path,null) {
                            jsonData,
                            statusCode,
                            error ->

                        if (error != null) {
                            if (statusCode == 503) {
                                // Without a HUD the 503 text is not shown. failDownload has no
                                // details either, so the failure stays silent.
                                if (showProgressHUD) {
                                    Util.queueMessage(
                                        R.string.alertBrokenDocTitle, error, null,
                                        false, false, false, false
                                    )
                                }
                                failDownload(null, false, null, null, false)
                            } else {
                                Util.logDebug("Error in refreshIndex:")
                                failDownload(null, !showProgressHUD, error, null, false)
                            }
                            // We can skip further processing on fail.
                            return@ApiRequest
                        }

                        when (statusCode) {
                            200 -> { /* fall through success */ }
                            else -> {
                                failDownload(null, !showProgressHUD,
                                    "refreshIndex received HTTP code $statusCode",
                                    null, false)
                                return@ApiRequest
                            }
                        }

                        if (jsonData == null) {
                            failDownload(null, !showProgressHUD, "refreshIndex received null jsonData",
                                null, false)
                            return@ApiRequest
                        }

                        if (!dm.reportedOS) {
                            dm.reportedOS = true
                            dm.saveState()
                        }

                        val moshi = Moshi.Builder()
                            .add(DocumentSet.PubLevelJsonAdapter())
                            .build()
                        val mapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
                            Types.newParameterizedType(Map::class.java,
                                String::class.java, Any::class.java)
                        )
                        val map = mapAdapter.fromJson(jsonData)
                        if (map == null) {
                            failDownload(null, !showProgressHUD, "Unexpected response from index",
                                null, false)
                            return@ApiRequest
                        }

                        val globalData = map["globalData"] as? Map<*,*>
                        if (globalData == null) {
                            failDownload(null, !showProgressHUD,
                                "Missing or malformed globalData from index response",
                                null, false)
                            return@ApiRequest
                        }

                        // lastRefreshTime starts at 0, so isRefreshStale is true until the first
                        // index with globalData is parsed. Stale means more than 300,000 ms, that
                        // is five minutes.
                        lastRefreshTime = System.currentTimeMillis()

                        // Handle any app-wide system messages that may have been piggybacked.
                        val messages = map["messages"] as? List<Map<String, Any>>
                        messages?.let {
                            dm.loadAppMessages(it)
                        }

                        val termsOfService = globalData["tosText"] as? String
                        if (termsOfService != null) {
                            val appName = Util.getDebugHeader()
                            val formattedName = termsOfService.replace("{name}", appName)
                            val tosLocation = Util.getTosLocation()
                            val formattedLocation = formattedName.replace("{location}", tosLocation)

                            var result = formattedLocation
                            val prefixFormat = Util.getTOSPreface()
                            if (prefixFormat != null) {
                                result = "\n$prefixFormat\n$formattedLocation"
                            }

                            val tos = Util.getTOSOverride()
                            // An override replaces the whole text, including any preface.
                            if (tos != null) {
                                result = "\n$tos"
                            }

                            dm.termsOfService = result
                            dm.termsOfServiceVersion = globalData["tosDate"] as String

                            // Parse the index
                            val sets = map["sets"] as List<Map<String, Any>>
                            val setMetas = map["setMetas"] as List<Map<String, Any>>
                            val regions = map["regions"] as List<Map<String, Any>>

                            dm.updateFromNewIndex(setMetas, sets, regions)

                            // downloadingSetMetaManager is read under the lock, so a
                            // SetMetaManager piggybacked by a later refreshIndex call while this
                            // request ran is still used.
                            val setMetaID = synchronized(this) {
                                val interestingSetMetaManager = downloadingSetMetaManager
                                // Without a target set the index refresh ends here. session is
                                // cleared first so new requests can start, and the completion runs
                                // on the UI thread after any terms prompt and user data refresh.
                                if (interestingSetMetaManager == null) {
                                    session = null
                                    progressDialog?.dismiss()
                                    progressDialog = null
                                    val tabActivity: Activity = DataManager.getTabActivity()!!
                                    tabActivity.runOnUiThread {
                                        Util.logDebug("Finished refreshIndex.")

                                        DataManager.shared().saveState()

                                        val tosVersion = dm.termsOfServiceVersion
                                        val userVersion = dm.acceptedTOSVersion ?: ""
                                        val promptBlock = {
                                            val activeDocumentSet = DataManager.getActiveSet()
                                            if (activeDocumentSet != null) {
                                                UserAccount.refreshUserData(activeDocumentSet) {
                                                    completion?.invoke(true, null)
                                                    completion = null

                                                    DataManager.shared().showAppMessages()
                                                }
                                            } else {
                                                completion?.invoke(true, null)
                                                completion = null

                                                DataManager.shared().showAppMessages()
                                            }
                                        }
                                        if (tosVersion != userVersion) {
                                            Util.showTermsOfService(
                                                { _: DialogInterface, _: Int ->
                                                    promptBlock()
                                                },
                                                null
                                            )
                                        } else {
                                            promptBlock()
                                        }
                                    }
                                    // We've ceded control back to the UI, so there's no point in continuing.
                                    return@ApiRequest
                                }
                                interestingSetMetaManager.id
                            }

                            // Contacts are fetched regardless of whether the set download below
                            // succeeds.
                            downloadContacts(setMetaID)

                            // Moshi reads untyped JSON numbers as Double, hence the cast. The last
                            // matching entry in the index is taken as the latest set.
                            val latestSet =
                                sets.reversed().firstOrNull {
                                    (it["setMeta"] as Double).toInt() == setMetaID
                                }

                            if (latestSet == null) {
                                failDownload(null, false,
                                    "No Set found for SetMeta $setMetaID", null, false)
                                return@ApiRequest
                            }

                            // Round-trip the Set's map through JSON to build a DocumentSet.
                            val setJson = mapAdapter.toJson(latestSet)

                            // The same Moshi instance as the map adapter is used, so the
                            // DocumentSet is parsed with the adapter registered above.
                            val adapter = moshi.adapter(DocumentSet::class.java)
                            val documentSet = adapter.fromJson(setJson)
                            if (documentSet == null) {
                                failDownload(null, false,
                                    "Invalid JSON for Set matching SetMeta $setMetaID",
                                    null, false)
                                return@ApiRequest
                            }

                            // Fail if we can't store the Set
                            if (Util.chooseStorageLocation(
                                    documentSet.cumulativeFileSize.toLong()) ==
                                Util.StorageLocation.None
                            ) {
                                // The size is shown in whole megabytes rounded up. For example,
                                // 5,000,000 bytes gives 4 + 1 = 5. isNoSpaceIssue makes the text
                                // appear as is.
                                failDownload(null, false,
                                    Util.getFormattedText(
                                        R.string.cannotInstallSetFormat,
                                        (documentSet.cumulativeFileSize / 1024 / 1024 + 1)
                                    ),
                                    null, true)
                                return@ApiRequest
                            }

                            downloadVerboseData(SetManager(documentSet))
                        } else {
                            failDownload(null, !showProgressHUD,
                                "Missing/unexpected tosText from index response",
                                null, false)
                        }
                    }
                session!!.execute(request)
            } else {
                // A request is already in flight. Its callback will use this SetMetaManager and
                // closure, and only the most recently stored closure is invoked.
                if (setMetaManager != null) {
                    downloadingSetMetaManager = setMetaManager

                    Util.logDebug(
                        "Ephemeral session exists in refreshIndex, piggybacking" +
                                " downloadingSetMetaManager."
                    )
                }

                if (closure != null) {
                    completion = closure

                    Util.logDebug(
                        "Ephemeral session exists in refreshIndex, piggybacking " +
                                "completion."
                    )
                }

                if (progressDialog == null && showProgressHUD) {
                    progressDialog =
                        createProgressDialog(ProgressDialog.STYLE_SPINNER)
                    progressDialog?.show()
                }
            }
        }

    }

    /**
     * @return True if the index was last refreshed more than five minutes ago.
     */
    fun isRefreshStale() = System.currentTimeMillis() - lastRefreshTime > 5 * 60 * 1000

    /**
     * Store a currently active API session and its SetManager
     * into the download manager's cache.
     *
     * @param sessionIdentifier SetManager id and current time.
     * @param session The API download session.
     * @param setManager The SetManager for this session.
     */
    private fun cacheSession(sessionIdentifier: String, session: OkHttpClient,
                             setManager: SetManager) {
        Util.logDebug("Cached session $sessionIdentifier")

        sessions[sessionIdentifier] = session

        downloadingSetManagers[sessionIdentifier] = setManager
    }

    companion object {
        private var sharedInstance: DownloadManager? = null

        /**
         * This is a singleton, this accessor needs
         * to be used rather than initializing the class.
         */
        @JvmStatic
        val instance: DownloadManager
            get() {
                // Created on first access and reused afterwards. The constructor is private, so
                // this is the only instance.
                if (sharedInstance == null) {
                    sharedInstance = DownloadManager()
                }
                return sharedInstance!!
            }

        /**
         * Begin download of contact information for an SetMeta.
         *
         * @param id SetMeta id.
         */
        fun downloadContacts(id: Int) {
            val path = "api/v1/contact/?setMeta=$id"
            Util.logDebug("Downloading $path")

            val request =
                JSONTask.ApiRequest(
                    path,
                    null,
                ) { jsonData, statusCode, error ->
                    if (error != null) {
                        Util.logDebug("Error in downloadContactData: $error")
                    } else when (statusCode) {
                        200 -> {
                            val manager = DataManager.shared().getSetMetaManager(id)
                            try {
                                manager.loadContacts(jsonData)
                                manager.saveContacts()
                            } catch (e: Exception) {
                                Util.logError("Error processing contacts: ${e.message}.")
                            }
                        }
                        else -> {
                            Util.logDebug("downloadContactData received http code $statusCode")
                        }
                    }
                }

            // The contacts request gets its own JSONTask that is not stored in session, so
            // cancelAll does not stop it and failures are only logged.
            JSONTask().execute(request)
        }
    }
}
