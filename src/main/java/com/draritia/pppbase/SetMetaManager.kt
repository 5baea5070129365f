/*
 * Keeps one set's metadata together with that set's files in an internal directory named by the
 * set id: a contacts list and a user-supplied data record of favorites, contact notes and notes,
 * both stored as JSON through Moshi. Contacts and user data live only in memory until a load
 * method fills them, and the matching save method writes them back. The two contact flags are
 * recomputed on every contact load and cleared along with the contacts. Download and access checks
 * combine SetMeta fields with Util build and feature checks, and an optional SetManager supplies
 * region state, reset and the document maps used to prune favorites.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream

import org.apache.commons.io.FileUtils

/**
 * SetMetaManagerJsonAdapter serializes only setMeta, singularSetManager, the two entered hashes
 * and the three flags, so contacts and user data are never part of that JSON.
 */
@JsonClass(generateAdapter = true)
class SetMetaManager(var setMeta: SetMeta, singularSetManager: SetManager? = null) {
    /**
     * This is a property as well as a constructor parameter because the JSON adapter builds the
     * object from setMeta alone and assigns this afterwards.
     */
    var singularSetManager: SetManager? = singularSetManager

    /**
     * It is excluded from serialization and builds the adapters for the contacts and user-data
     * files.
     */
    @Transient
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /*
     Entered Restricted Contact MD5
    */
    var restrictedMD5Entered: String? = null

    /*
     Entered Restricted Contact SHA-256
    */
    var restrictedSHA256Entered: String? = null

    var needsUpdate: Boolean = false

    /**
     * loadContacts sets this to true when any loaded contact is restricted, and clearContactData
     * resets it.
     */
    var hasRestrictedContacts: Boolean = false
    var hasStrippedContacts: Boolean = false

    /**
     * A null value means the contacts have not been loaded or were cleared; only loadContacts
     * fills this list.
     */
    @Transient
    var contacts: MutableList<Contact>? = null

    /**
     * The value is assigned only inside this class and stays null until a load method runs, or
     * after clearUserSuppliedData; while it is null, saveUserSuppliedData writes nothing.
     */
    @Transient
    var userSuppliedData: UserSuppliedData? = null
        private set

    /**
     * The directory is recomputed from setMeta.id on each access and holds contacts.data and
     * user_supplied_data.data.
     */
    @Json(ignore = true)
    private val directory: File
        get() {
            return Util.getFile("setMetas/${setMeta.id}", Util.StorageLocation.Internal)
        }

    /**
     * A null result means no download prompt is shown. The first block returns null for a target
     * version with a custom bundle id, for an enabled feature on a sponsored set, and, when both
     * checks are off, for a set that has no custom id or is sponsored. Otherwise a custom id gives
     * the custom-app link, a sponsored set gives the agency store link, and any other set gives
     * the standard link.
     */
    private val downloadUrl: String?
        get() {
            // No download prompt applies to these sets in this build
            if (Util.hasTargetVersion() && setMeta.customBundleId != null) {
                return null
            } else if (Util.isFeatureEnabled() && setMeta.isSponsored) {
                return null
            } else if (!Util.hasTargetVersion() && !Util.isFeatureEnabled()) {
                if (setMeta.customBundleId == null || setMeta.isSponsored) {
                    return null
                }
            }

            // With both checks off, only a non-sponsored set with a custom id reaches this line,
            // and in a debug build it still gets no link.
            if (!Util.hasTargetVersion() && !Util.isFeatureEnabled() && Util.isDebugBuild()) {
                return null
            } else if (setMeta.customBundleId != null) {
                return "https://apps.example/customAppDownload.php?platform=android&bundleID=${setMeta.customBundleId!!}"
            } else if (setMeta.isSponsored) {
                return "https://play.google.com/store/apps/details?id=com.example.protocolapp.agency"
            } else {
                return "https://play.google.com/store/apps/details?id=com.example.protocolapp"
            }
        }

    val displayName: String
        get() {
            // Without a stored display name, a set named "North" in a region whose long name is
            // "East" shows as "North, East".
            return setMeta.displayName ?: "${setMeta.setName}, $regionName"
        }

    val id: Int
        get() {
            return setMeta.id
        }

    val regionName: String
        get() {
            return DataManager.shared().getRegion(setMeta.region).longName
        }

    val offlineMessage: String
        get() {
            return setMeta.offlineReason ?: "Please try again later."
        }

    /**
     * The message is queued under the set id but is not dispatched here, unlike promptRemove.
     */
    fun promptReset(resetIgnored: Boolean) {
        Util.queueMessage(R.string.reset_set, Util.getFormattedText(R.string.reset_query, displayName), setMeta.id, true, false, true, resetIgnored)
    }

    fun promptRemove(resetIgnored: Boolean) {
        Util.queueMessage(
            R.string.remove,
            Util.getFormattedText(R.string.remove_set, displayName),
            setMeta.id,
            false,
            false,
            true,
            resetIgnored)

        // Dispatching at once makes the remove prompt appear now rather than with the next batch
        // of queued messages.
        Util.dispatchQueuedMessages()
    }

    /**
     * Show a dialog prompting that the user should download the app before
     * they can use this set.
     * Returns true when no download URL applies, in which case nothing is shown.
     */
    fun promptDownload(): Boolean {
        // Returning true lets the caller go on, because no download is needed.
        val url = downloadUrl ?: return true

        // The text is chosen by comparing the URL with the two fixed store links: the agency link
        // gives purchase_agency, the standard link gives purchase_standard, and any custom-app
        // link gives download_custom.
        Util.showGooglePlayDialog(
            R.string.download,
            Util.getFormattedText(
                if (url == "https://play.google.com/store/apps/details?id=com.example.protocolapp.agency") {
                    R.string.purchase_agency
                } else if (url == "https://play.google.com/store/apps/details?id=com.example.protocolapp") {
                    R.string.purchase_standard
                } else {
                    R.string.download_custom
                },
                displayName
            ),
            url
        )
        return false
    }

    /**
     * The order matters. User data is loaded before the directory is deleted and saved after it,
     * so favorites and notes survive the reset while contacts.data is removed for good.
     */
    fun reset() {
        singularSetManager?.reset()
        clearContactData()
        loadUserSuppliedData() // This will create user data if it doesn't exist

        // Delete the downloaded meta directory
        val metaDirectory = directory
        // deleteQuietly does not throw if the directory is missing or cannot be deleted.
        FileUtils.deleteQuietly(metaDirectory)

        // Save user supplied data.
        saveUserSuppliedData()
    }

    /**
     * Only the in-memory state is cleared; contacts.data stays on disk.
     */
    fun clearContactData() {
        contacts = null
        hasRestrictedContacts = false
        hasStrippedContacts = false
    }

    fun clearUserSuppliedData() {
        userSuppliedData = null
    }

    /*
  Load the custom data file for certain custom sets.
  */
    fun loadCustomData() {
        // The id is zero-padded to six digits, so id 42 reads custom/000042/custom.dat.
        val id = setMeta.id.toString()
        val customFile = Util.getFile(
            "custom/" + id.padStart(6, '0') + "/custom.dat",
            Util.StorageLocation.Internal
        )

                val customData = Util.openInputStream(customFile)
                // The method returns without changing anything when the file or its stream is
                // missing.
                if (!customFile.exists() || customData == null) {
                    return
                }

                var objectStream: ObjectInputStream? = null
                try {
                    objectStream = ObjectInputStream(customData)
                    // The map comes from Java object serialization, and each entry that is missing
                    // or of another type becomes an empty collection.
                    var data = objectStream.readObject() as HashMap<String, Any>
                    userSuppliedData = UserSuppliedData(
                        data["favorites"] as? MutableList<Int> ?: mutableListOf(),
                        data["contactNotes"] as? MutableMap<String, String> ?: mutableMapOf(),
                        data["notes"] as? MutableMap<Int, String> ?: mutableMapOf()
                    )
                    // Only the MD5 hash is restored from this file; restrictedSHA256Entered is
                    // left as it was.
                    restrictedMD5Entered = data["restrictedMD5entered"] as? String
                } finally {
                    (objectStream ?: customData).close()
                    // This runs in finally, so a failed read still closes the stream and saves
                    // whatever userSuppliedData holds before the exception propagates.
                    saveUserSuppliedData() // Re-Save + Update user supplied data
                }
    }

    /**
     * A discontinued set is always blocked, even with a target version. A target version then
     * allows the set whatever its invisible or region state. A missing SetManager does not block.
     */
    fun canBeDownloaded(): Boolean {
        // Do not allow download of discontinued sets
        if (setMeta.discontinued) {
            return false
        } else if (Util.hasTargetVersion()) {
            return true
        }

        if (setMeta.invisible && !Util.isDebugBuild()) {
            return false
        }

        // Do not allow download of disabled region sets
        if (singularSetManager?.isRegionDisabled() == true) {
            return false
        }

        return true
    }

    override fun toString(): String {
        return "$regionName: ${setMeta.setName}"
    }

    fun isAccessible(): Boolean {
        // Debug builds bypass both the discontinued and the offline checks.
        if (Util.isDebugBuild()) {
            return true
        }

        return !setMeta.discontinued && !setMeta.isOffline
    }

    @Throws(FileNotFoundException::class)
    fun loadContacts(contactsJson: String?) {
        val type = Types.newParameterizedType(MutableList::class.java, Contact::class.java)
        val jsonAdapter = moshi.adapter<MutableList<Contact>>(type)
        val json = contactsJson ?: FileUtils.readFileToString(File(directory, "contacts.data"), Charsets.UTF_8)
        contacts = jsonAdapter.fromJson(json)?.toMutableList()
        hasRestrictedContacts = false
        hasStrippedContacts = false

        contacts?.forEach {
            if (it.restricted) hasRestrictedContacts = true
            if (it.isStripped) hasStrippedContacts = true
        }
    }

    fun loadUserSuppliedData() {

        val jsonAdapter = moshi.adapter<UserSuppliedData>(UserSuppliedData::class.java)
        // Any failure to read or parse the file, such as a missing file or malformed JSON,
        // replaces the data with an empty record, saves it and returns before pruning.
        try {
            val json = FileUtils.readFileToString(File(directory, "user_supplied_data.data"), Charsets.UTF_8)
            userSuppliedData = jsonAdapter.fromJson(json)
        } catch (error: Exception) {
            Util.logDebug(
                error.localizedMessage)

            // If there is an error, just create the file
            userSuppliedData = UserSuppliedData(mutableListOf(), mutableMapOf(), mutableMapOf())
            saveUserSuppliedData()

            return
        }

        // Remove favorites whose IDs appear in neither of the loaded set manager's document maps
        val loadedSet = singularSetManager?.takeIf { it.isLoaded } ?: return
        userSuppliedData?.favorites?.removeAll { id ->
            !loadedSet.documentMap().containsKey(id) && !loadedSet.linkedDocumentMap().containsKey(id)
        }
    }

    @Throws(FileNotFoundException::class)
    fun saveContacts() {
        // The directory is created before writing. When contacts is null nothing is written and
        // any existing contacts.data is kept.
        directory.mkdirs()
        val type = Types.newParameterizedType(MutableList::class.java, Contact::class.java)
        val jsonAdapter = moshi.adapter<MutableList<Contact>>(type)
        contacts?.let {
            val json = jsonAdapter.toJson(it)
            val contactsFile = File(directory, "contacts.data")
            FileUtils.writeStringToFile(contactsFile, json, Charsets.UTF_8)
        }
    }

    /**
     * The method returns true only after the file is written; a null record and an IOException
     * both give false.
     */
    fun saveUserSuppliedData(): Boolean {
        directory.mkdirs()
        val jsonAdapter = moshi.adapter(UserSuppliedData::class.java)
        userSuppliedData?.let {
            try {
                val json = jsonAdapter.toJson(it)
                val userSuppliedDataFile = File(directory, "user_supplied_data.data")
                FileUtils.writeStringToFile(userSuppliedDataFile, json, Charsets.UTF_8)
                return true
            } catch (e: IOException) {
                Util.logError(e.localizedMessage)
                return false
            }
        }
        return false
    }

    /**
     * The collections are mutable so callers can edit them in place and then call
     * saveUserSuppliedData.
     */
    @JsonClass(generateAdapter = true)
    data class UserSuppliedData(
        val favorites: MutableList<Int>,
        val contactNotes: MutableMap<String, String>,
        val notes: MutableMap<Int, String>
    )

    companion object {
        /**
         * ID, category and county are cast without a fallback, so a missing or mistyped value
         * throws. The optional keys default to null or false.
         */
        fun fromDictionary(oldDictionary: Map<String, Any>): SetMeta {
            val setMeta = SetMeta(
                oldDictionary["ID"] as Int,
                DataManager.shared().getRegionID(oldDictionary["category"] as String)
            )

            setMeta.setName = oldDictionary["county"] as String
            setMeta.displayName = oldDictionary["display"] as? String
            setMeta.isOffline = oldDictionary["offline"] as? Boolean ?: false
            setMeta.offlineReason = oldDictionary["offlineReason"] as? String
            setMeta.discontinued = oldDictionary["discontinued"] as? Boolean ?: false
            setMeta.invisible = oldDictionary["invisible"] as? Boolean ?: false
            setMeta.isSponsored = oldDictionary["agency"] as? Boolean ?: false
            setMeta.customBundleId = oldDictionary["customBundleID"] as? String

            // An empty bundle id is normalized to null so downloadUrl treats the set as having no
            // custom app.
            if (setMeta.customBundleId != null && setMeta.customBundleId!!.isEmpty()) {
                setMeta.customBundleId = null
            }

            return setMeta
        }
    }
}
