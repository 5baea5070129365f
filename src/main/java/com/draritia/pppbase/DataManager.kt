/*
 * Holds the app's persisted state in one process-wide instance: set metadata managers, set
 * managers, regions, server and terms settings, and app messages and ignored ones. Moshi
 * serializes it to JSON in "app.data", and fields marked @Transient are skipped and rebuilt each
 * launch. setup() must run first with the tab activity and four fragments, because shared(), the
 * init block and the fragment getters all dereference them. setup then runs the version migration
 * and restores the active set through setActiveSet, which drives the fragments. updateFromNewIndex
 * merges a downloaded index into the maps, and most mutators end with saveState.
 */
package com.draritia.pppbase

import android.app.Activity
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import androidx.core.util.AtomicFile
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.Message
import com.draritia.pppbase.models.Region
import com.draritia.pppbase.models.SetMeta
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Locale

/**
 * Constructing an instance needs getTabActivity() to be non-null, because init reads the package
 * manager from it; shared() checks this before it ever builds one.
 */
class DataManager {
    /**
     * Keyed by DocumentSet id. Entries that are not downloaded are dropped when a new index no
     * longer lists them.
     */
    private var _setManagers: MutableMap<Int, SetManager> = mutableMapOf()
    /**
     * Keyed by SetMeta id. getSetMetaManager throws for an unknown key instead of returning null.
     */
    private var _setMetaManagers: MutableMap<Int, SetMetaManager> = mutableMapOf()
    /**
     * Keyed by region id and replaced as a whole on each index update; sortOrder, not the key,
     * decides display order.
     */
    private var _regions: MutableMap<Int, Region> = mutableMapOf()
    /**
     * Not serialized. After a restart, setup rebuilds it from _activeSetMeta__id, which is
     * persisted.
     */
    @Transient
    private var _activeSet: SetManager? = null
    private var _activeSetMeta__id: Int? = null
    /**
     * Survives restarts through saveState, while _ignoredMessagesTransient lasts only as long as
     * the process.
     */
    private var _ignoredMessages: MutableList<String> = mutableListOf()
    @Transient
    private val _ignoredMessagesTransient: MutableList<String> = mutableListOf()
    /**
     * The fragments are assigned only in setup; the companion getters throw if they are read
     * before that.
     */
    @Transient
    private var _rootChapterFragment: RootChapterFragment? = null
    @Transient
    private var _favoritesFragment: FavoritesFragment? = null
    @Transient
    private var _contactsFragment: ContactsFragment? = null
    @Transient
    private var _settingsFragment: ProtocolListFragment? = null

    @JvmField
    var useServer: String = "https://api.protocols.example/"
    @JvmField
    var usePortal: String = "https://portal.protocols.example/"
    /**
     * This is the version code of the app that last saved this state. For a fresh instance, init
     * sets it to the installed code, so no migration runs; a saved value from JSON replaces it
     * after construction.
     */
    var appVersionCode: Int = 0
    /**
     * Has no initializer; init assigns it, and a value from saved JSON or the legacy import
     * replaces that.
     */
    @JvmField
    var acceptedTOSVersion: String?
    @JvmField
    var termsOfService: String? = null
    @JvmField
    var termsOfServiceVersion: String? = null
    @JvmField
    var showUserAccount: Boolean = false
    var reportedOS: Boolean = false
    @Transient
    @JvmField
    var visibleActivity: Activity? = null
    /**
     * Filled by loadAppMessages and filtered in showAppMessages; it is serialized with the rest of
     * the state.
     */
    var appMessages: List<Message>? = null
    companion object {
        /**
         * Companion fields belong to the class rather than the instance, so they are never written
         * to app.data.
         */
        private var _tabActivity: TabsFragmentActivity? = null
        private var _shared: DataManager? = null

        var licenseManager: LicenseManager? = null

        fun getTabActivity(): TabsFragmentActivity? {
            return _tabActivity
        }

        fun setTabActivity(value: TabsFragmentActivity?) {
            _tabActivity = value
        }

        /**
         * Lazily creates the singleton. The first call reads app.data, and a missing file, a JSON
         * null or a parse failure all end with a fresh instance. Later calls return the cached
         * object until migration code replaces _shared.
         */
        @JvmStatic
        fun shared(): DataManager {
            if (_tabActivity == null)
                throw IllegalStateException("No activity set for DataManager")
            if (_shared == null) {
                val file = File(_tabActivity!!.filesDir, "app.data")
                if (file.exists())
                    try {
                        val json = file.readText()
                        val moshi = Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                        val jsonAdapter = moshi.adapter(DataManager::class.java)
                        _shared = jsonAdapter.fromJson(json)
                    } catch (e: Exception) {
                        _shared = DataManager()
                        Util.logError("State is corrupted. Resetting app data:\n" + e.localizedMessage)
                        // Wipes every file in filesDir, including the unreadable state file, so
                        // the next launch does not hit the same parse error.
                        _tabActivity!!.filesDir.deleteRecursively()
                    }
            }
            if (_shared == null) {
                _shared = DataManager()
            }

            return _shared!!
        }

        /**
         * Does not create the singleton; returns null both when shared() was never called and when
         * no set is active.
         */
        @JvmStatic
        fun getActiveSet(): SetManager? {
            return _shared?._activeSet
        }
        @JvmStatic
        fun requireActiveSet(): SetManager {
            return getActiveSet()!!
        }

        @JvmStatic
        fun requireTabActivity(): TabsFragmentActivity {
            return getTabActivity()!!
        }

        @JvmStatic
        fun setActiveSet(set: SetManager?, launch: Boolean) {
            DataManager.shared()._activeSet = set
            DataManager.shared()._activeSetMeta__id = set?.setMetaManager?.id
            DataManager.getRootChapterFragment().updateSetManager(set)
            DataManager.getFavoritesFragment().updateSetManager(set)
            DataManager.getContactsFragment().updateSetMetaManager(set?.setMetaManager)
            if (set == null) {
                Util.showSettingsTab()
            } else {
                val root = set.rootNode
                if (root == null) {
                    setActiveSet(null, launch)
                } else {
                    getRootChapterFragment().resetNavigation()
                    getContactsFragment().reloadContacts()
                    getRootChapterFragment().showChapter(root)
                    getFavoritesFragment().reloadFavorites()
                    // The tab check is posted to the UI thread because it touches the TabHost.
                    _tabActivity?.runOnUiThread {
                        checkCurrentTab()
                    }
                    if (set.setMetaManager.setMeta.discontinued) {
                        set.setMetaManager.promptReset(false)
                    }
                    // When launch is false, a set flagged as outdated also prompts for removal
                    // after the discontinued check.
                    if (set.setMetaManager.needsUpdate && !launch) {
                        set.setMetaManager.promptRemove(false)
                    }
                    DataManager.shared().saveState()

                    DownloadManager.downloadContacts(set.setMetaManager.id)
                }
            }
        }

        private fun checkCurrentTab() {
            // Leaves the user on the settings tab if that is the current one; from any other tab
            // it switches to protocols.
            if (_tabActivity!!.tabHost.currentTabTag != getSettingsFragment().tag) {
                Util.showProtocolsTab()
            }
        }

        @JvmStatic
        fun getRootChapterFragment(): RootChapterFragment {
            return _shared!!._rootChapterFragment!!
        }
        @JvmStatic
        fun getFavoritesFragment(): FavoritesFragment {
            return _shared!!._favoritesFragment!!
        }
        @JvmStatic
        fun getContactsFragment(): ContactsFragment {
            return _shared!!._contactsFragment!!
        }
        @JvmStatic
        fun getSettingsFragment(): ProtocolListFragment {
            return _shared!!._settingsFragment!!
        }

        /**
         * The activity must be set first, because shared() and init need it. Migration runs before
         * the fragments are attached because it may replace _shared with a new instance, and later
         * shared() calls then attach the fragments to that replacement.
         */
        @JvmStatic
        fun setup(
            activity: TabsFragmentActivity,
            rootChapterFragment: RootChapterFragment,
            favoritesFragment: FavoritesFragment,
            contactsFragment: ContactsFragment,
            settingsFragment: ProtocolListFragment
        ) {
            DataManager.setTabActivity(activity)

            shared().updateStateToCurrentVersion()

            shared()._rootChapterFragment = rootChapterFragment
            shared()._favoritesFragment = favoritesFragment
            shared()._contactsFragment = contactsFragment
            shared()._settingsFragment = settingsFragment

            Util.setBuildType(Util.getBuildTypeCode())

            if (shared()._activeSetMeta__id != null) {
                val set = shared().getSetManager(shared()._activeSetMeta__id!!)
                if (set == null) {
                    shared()._activeSetMeta__id = null
                    shared().saveState()
                    Util.showSettingsTab()
                } else {
                    // The id is cleared and saved before loading. If loading crashes the process,
                    // the next start finds no active set and shows settings instead of retrying
                    // the same set.
                    shared()._activeSetMeta__id = null
                    shared().saveState()
                    try {
                        set.load(null)
                        set.setMetaManager.loadUserSuppliedData()
                    } catch (e: Exception) {
                        Util.logError("Protocol is corrupted. Please delete it and " +
                                "downloaded again. ERROR: " + e.localizedMessage)
                        // On a load failure, setup returns with no active set and without
                        // switching tabs.
                        return
                    }
                    // setActiveSet records the id again, so the state saved afterwards points to
                    // this set.
                    setActiveSet(set, false)
                    shared().saveState()
                }
            } else
                Util.showSettingsTab()
        }
    }

    init {
        val packageManager = DataManager.getTabActivity()!!.packageManager
        // If the package cannot be found, the code falls back to 0 after logging.
        appVersionCode = try {
            packageManager.getPackageInfo(DataManager.getTabActivity()!!.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Util.logException(e)
            0
        }
        acceptedTOSVersion = "0001-01-01"
    }

    /**
     * Imports the legacy property-list state. Regions come from two parallel name lists, set
     * managers are keyed by set id, and each set meta manager is linked to a set manager through
     * the protocol's "pk" value. A parse or cast failure wipes filesDir and replaces _shared with
     * a fresh instance.
     */
    private fun importOldState(stateFile: File) {
        val plistHandler = PropertyListHandler(null)
        if (!plistHandler.parse(stateFile)) {
            Util.logError("State is corrupted. Resetting app data.")
            DataManager.getTabActivity()!!.filesDir.deleteRecursively()
            _shared = DataManager()
        } else {
            try {
                val pList = plistHandler.root as Map<String, Any>
                val protocolList = pList["protocolList"] as List<Map<String, Any>>

                val categoriesShort = pList["categories"] as List<String>
                val categoriesLong = pList["categoriesLong"] as List<String>

                // The list index serves as id, short and long name position, and sortOrder. For
                // example, ["A","B"] gives regions 0 and 1 in that order. categoriesLong needs at
                // least as many entries, or the lookup throws and the catch resets the state.
                for ((i, value) in categoriesShort.withIndex()) {
                    _regions[i] = Region(i, value, categoriesLong[i], i)
                }

                val setsList : MutableList<DocumentSet> = mutableListOf()
                for (protocol in protocolList) {
                    // Protocols for which fromPlist yields null are skipped, so the "pk" lookup
                    // below finds no set manager for them.
                    SetManager.fromPlist(protocol)?.let { setsList.add(it) }
                }

                _setManagers = setsList.associate { it.id to SetManager(it) }.toMutableMap()
                _setMetaManagers = protocolList.associate { protocol ->
                    val setMeta = SetMetaManager.fromDictionary(protocol)
                    setMeta.id to SetMetaManager(setMeta, _setManagers[protocol["pk"] as Int])
                }.toMutableMap()

                // A key that is missing or has another type keeps the value the field already had.
                useServer = (pList["useServer"] as? String) ?: useServer
                usePortal = (pList["usePortal"] as? String) ?: usePortal
                showUserAccount = (pList["showUserAccount"] as? Boolean) ?: showUserAccount
                reportedOS = (pList["reportedOS"] as? Boolean) ?: reportedOS
                acceptedTOSVersion = (pList["acceptedTOSVersion"] as? String) ?: acceptedTOSVersion
                termsOfService = (pList["TOS"] as? String) ?: termsOfService
                termsOfServiceVersion = (pList["TOSVersion"] as? String) ?: termsOfServiceVersion
                appVersionCode = (pList["appVersionCode"] as? Int) ?: appVersionCode

                // A "chosen" value of -1 means no active set; any other value is used as a SetMeta
                // id.
                val chosenIndex = pList["chosen"] as Int
                if (chosenIndex != -1) {
                    _activeSetMeta__id = chosenIndex
                    _activeSet = getSetManager(_activeSetMeta__id!!)
                }
            } catch (e: Exception) {
                Util.logError("State is corrupted. Resetting app data.")
                DataManager.getTabActivity()!!.filesDir.deleteRecursively()
                _shared = DataManager()
            }
        }
    }

    /**
     * Brings stored state up to the installed version. The legacy import runs first, then a
     * target-version check, then each migration block whose threshold exceeds the stored code. For
     * example, a stored code of 20600 on a newer install runs only the 20700 and 30000 blocks,
     * then stamps the current code. Paths that reset state return early, and the fresh instance
     * already carries the current code.
     */
    fun updateStateToCurrentVersion() {
        val importFile = Util.getFile("state.plist", Util.StorageLocation.Internal)
        if (importFile.exists()) {
            importOldState(importFile)
            shared().saveState()
            // The legacy file is deleted after the save, so the import runs only once.
            importFile.delete()
            // A failed import replaced _shared with fresh state, which needs no further steps.
            if (_shared !== this) return
        }

        // In a build with a target version, an active set whose set meta differs from that target
        // causes a full reset.
        if (_activeSet != null && Util.hasTargetVersion() &&
            Util.getTargetVersion() != _activeSet!!.documentSet.setMeta) {
            DataManager.getTabActivity()!!.filesDir.deleteRecursively()
            _shared = DataManager()
            Util.showMessage(R.string.msgTitle_dataResetAfterUpgrade, R.string.msg_dataResetAfterUpgrade,
                null, false, false,
                false, false)
            return
        }

        if (appVersionCode < Util.getPackageInfo().versionCode) {
            // A stored code below this threshold is not migrated; all data is wiped and the user
            // is told.
            if (appVersionCode < 20400) {
                DataManager.getTabActivity()!!.filesDir.deleteRecursively()
                _shared = DataManager()
                Util.showMessage(R.string.msgTitle_dataResetAfterUpgrade, R.string.msg_dataResetAfterUpgrade,
                    null, false, false,
                    false, false)
                return
            }
            // Moves preferences into SecureStorage. The stored token has the form "name:refresh":
            // the part before the first ':' becomes the username, and the part after it becomes
            // the refresh token.
            if (appVersionCode < 20500) {
                SecureStorage.migratePreferences("shared_preferences.xml")
                Util.getAppContext().deleteSharedPreferences("shared_preferences.xml")
                val storedToken = UserAccount.getStoredToken()
                if (storedToken != null) {
                    UserAccount.shared()._username = storedToken.split(":")[0]

                    UserAccount.shared().saveState()

                    val refreshToken = storedToken.split(":")[1]
                    // The storage failure listener stays silent only for an ApiException with
                    // status API_NOT_CONNECTED; it logs every other failure.
                    SecureStorage.storeBytes(refreshToken).addOnFailureListener { e ->
                        if (e.javaClass != ApiException::class.java ||
                            (e as ApiException).statusCode != CommonStatusCodes.API_NOT_CONNECTED) {
                            Util.logError(Util.getFormattedText(R.string.refreshToken_error_migration, e.localizedMessage))
                        }
                    }

                    UserAccount.storeRefreshToken(refreshToken)
                }
            }

            if (appVersionCode < 20700) {
                val storedToken = UserAccount.getStoredToken()
                if (storedToken != null) {
                    SecureStorage.storeBytes(storedToken)
                }
            }

            // For each downloaded set, a set with id 0 is reset and its name is collected. Any
            // other set is rewritten in the new format, and if that throws, it is reported and
            // reset instead of having its custom data loaded.
            if (appVersionCode < 30000) {
                val resetProtocols = mutableListOf<String>()
                for (manager in getSetMetaManagers().values) {
                    val setManager = manager.singularSetManager
                    if (setManager == null || !setManager.isDownloaded) {
                        continue
                    }
                    if (setManager.documentSet.id == 0) {
                        manager.reset()
                        resetProtocols += manager.displayName
                    } else {
                        try {
                            setManager.saveInNewFormat()
                        } catch (e: Exception) {
                            Util.reportError("Error saving data in new format for " +
                                    "${manager.displayName}. A fresh download of your protocols " +
                                    "will be required", manager.id)
                            manager.reset()
                            continue
                        }
                        manager.loadCustomData()
                    }
                }
                // The collected names appear in the message only when the build has no target
                // version.
                if (resetProtocols.isNotEmpty()) {
                    Util.queueMessage(R.string.msgTitle_dataResetAfterUpgrade,
                        Util.getFormattedText(R.string.msg_protocolsResetAfterUpgrade,
                            if (Util.hasTargetVersion()) null else resetProtocols.joinToString(", ")),
                            null, true, true, false, false)
                }
            }

            // Stamping the code last means a crash partway through repeats the pending blocks on
            // the next start.
            appVersionCode = Util.getPackageInfo().versionCode
            saveState()
        }
    }

    /**
     * Orders region entries by sortOrder alone. Because sortedWith is stable, entries with equal
     * sortOrder keep the map's iteration order.
     */
    private class RegionComparator : Comparator<MutableMap.MutableEntry<Int, Region>> {
        override fun compare(
            a: MutableMap.MutableEntry<Int, Region>,
            b: MutableMap.MutableEntry<Int, Region>
        ): Int {
            return a.value.sortOrder.compareTo(b.value.sortOrder)
        }
    }

    /**
     * Resets a manager in two cases. The first is a manager with no set manager, which is reset
     * unconditionally. The second is downloaded restricted content or contacts that were not
     * stripped, where the user lacks access and the set meta carries neither unlock hash. Only the
     * second case can queue a warning.
     */
    fun deleteRestrictedDataIfNeeded(warning: Boolean) {
        for (manager in _setMetaManagers.values) {
            val setManager = manager.singularSetManager
            if (setManager == null) {
                manager.reset()
                continue
            }
            // Downloaded restricted content the user may no longer access and that is not unlocked by a code
            if (setManager.isDownloaded && !UserAccount.hasAccess(manager.id) &&
                (setManager.hasRestrictedContent && !setManager.hasStrippedContent ||
                        manager.hasRestrictedContacts && !manager.hasStrippedContacts) &&
                manager.setMeta.restrictedMD5 == null && manager.setMeta.restrictedSHA256 == null) {
                if (warning) {
                    Util.queueMessage(R.string.msgTitle_restrictedDataRemoved,
                        Util.getFormattedText(R.string.msg_restrictedDataRemoved, manager.displayName),
                        null, false, false, false, false)
                }
                manager.reset()
            }
        }
        _settingsFragment?.reloadList()
    }

    fun getRegion(id: Int): Region {
        return _regions[id] ?: throw NoSuchElementException("Region with ID $id not found.")
    }

    /**
     * When several regions share the short name, the first one in map iteration order wins.
     */
    fun getRegionID(short: String): Int {
        return _regions.values.firstOrNull { it.shortName == short }?.id ?: throw NoSuchElementException("Region with short name $short not found.")
    }

    /**
     * Throws for an unknown SetMeta id, and returns null when the meta is known but has no set
     * manager.
     */
    fun getSetManager(setMetaID: Int): SetManager? {
        return getSetMetaManager(setMetaID).singularSetManager
    }

    fun getSetMetaManager(id: Int): SetMetaManager {
        // Locks on this, the same monitor that updateFromNewIndex holds while it mutates the maps.
        synchronized(this) {
            return _setMetaManagers[id] ?: throw NoSuchElementException("SetMetaManager not found for ID: $id")
        }
    }

    fun getSetMetaManagers(): Map<Int, SetMetaManager> {
        synchronized(this) {
            // Returns a copy, so callers can iterate it while an index update changes the live
            // map.
            return _setMetaManagers.toMap()
        }
    }

    fun getSortedRegions(): List<Region> {
        synchronized(this) {
            return _regions.entries.sortedWith(RegionComparator()).map { (_, value) -> value }
        }
    }

    fun isMessageIgnored(message: String): Boolean {
        return _ignoredMessages.contains(message) || _ignoredMessagesTransient.contains(message)
    }

    /**
     * Encodes the raw maps back to JSON and parses that with the Message list adapter, which
     * converts untyped index data into Message objects.
     */
    fun loadAppMessages(messages: List<Map<String, Any>>) {
        val moshi = Moshi.Builder().build()
        val messageType = Types.newParameterizedType(
            List::class.java,
            Message::class.java
        )
        val jsonType = Types.newParameterizedType(
            List::class.java,
            Map::class.java,
            String::class.java,
            Any::class.java
        )

        val jsonAdapter = moshi.adapter<Any>(jsonType)
        val messageAdapter = moshi.adapter<List<Message>>(messageType)

        appMessages = messageAdapter.fromJson(jsonAdapter.toJson(messages))
    }

    fun resetIgnoredMessages() {
        _ignoredMessages.clear()
        _ignoredMessagesTransient.clear()
        saveState()
    }

    /**
     * Serializes every non-transient field. AtomicFile writes to a side file and swaps it in only
     * on finishWrite, and failWrite discards it, so a failed write leaves the previous app.data in
     * place.
     */
    fun saveState() {
        val dataFile = Util.getFile(
            "app.data",
            Util.StorageLocation.Internal
        )
        val dataAtomicFile = AtomicFile(dataFile)

        val dataJson: String = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(DataManager::class.java).toJson(this)

        var fileOutputStream: java.io.FileOutputStream? = null
        try {
            Util.logDebug("Starting write for data AtomicFile")
            fileOutputStream = dataAtomicFile.startWrite()
            fileOutputStream.write(dataJson.toByteArray())
            dataAtomicFile.finishWrite(fileOutputStream)
        } catch (e: IOException) {
            dataAtomicFile.failWrite(fileOutputStream)
            Util.logDebug("FAILED write for data AtomicFile")
            Util.logException(e)
        }
        Util.logDebug("Finished write for data AtomicFile")
    }

    /**
     * shortTerm picks the in-memory list. Adding the same message twice stores it twice, and
     * removal deletes every copy. State is saved even when only the transient list changed.
     */
    fun setMessageIgnored(message: String, ignored: Boolean, shortTerm: Boolean) {
        if (ignored) {
            if (shortTerm) {
                _ignoredMessagesTransient += message
            } else {
                _ignoredMessages += message
            }
        } else {
            if (shortTerm) {
                _ignoredMessagesTransient.removeAll { it == message }
            } else {
                _ignoredMessages.removeAll { it == message }
            }
        }
        saveState()
    }

    /**
     * expireOn is compared as a string against the current UTC time formatted with the same
     * fixed-width pattern. For that pattern, string order matches time order.
     */
    fun showAppMessages(): Boolean {
        var atLeastOneMessage = false
        val currentDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        // A message is queued only if it has not expired, is flagged for Android, has a version
        // range that includes appVersionCode, and is not ignored. Both range bounds are inclusive
        // and may be null. For example, a min of 30000 and a max of null pass with an
        // appVersionCode of 30100.
        appMessages?.forEach { message ->
            if (message.expireOn > currentDate &&
                message.androidMessage &&
                (message.minAppVersionCodeAndroid == null ||
                        appVersionCode >= message.minAppVersionCodeAndroid) &&
                (message.maxAppVersionCodeAndroid == null ||
                        appVersionCode <= message.maxAppVersionCodeAndroid) &&
                !isMessageIgnored(message.message)) {

                val setMetaID = message.targetSetMeta
                if (setMetaID != null) {
                    // A targetSetMeta that is not in _setMetaManagers makes getSetMetaManager
                    // throw.
                    val setManager = getSetMetaManager(setMetaID).singularSetManager
                    // Messages for a set that is known but not downloaded only show for the targeted set
                    if (setManager != null && !setManager.isDownloaded &&
                        Util.getTargetVersion() != message.targetSetMeta) {
                        return@forEach
                    }
                }
                atLeastOneMessage = true
                // Messages are queued rather than shown directly, and the return value tells the
                // caller whether any message was queued.
                Util.queueMessage(R.string.msgTitle_message, message.message,
                    null, false, false, true, false)
            }
        }

        return atLeastOneMessage
    }

    /**
     * Merges a new index. Every existing id starts as an orphan candidate and is crossed off when
     * the index lists it. Remaining downloaded entries are kept but marked discontinued, and the
     * rest are removed. needsUpdate is then recomputed from the set comparison, state is saved,
     * and the UI is refreshed.
     */
    fun updateFromNewIndex(setMetas: List<Map<String, Any>>, sets: List<Map<String, Any>>, regions: List<Map<String, Any>>) {
        val orphanedSetMetaIDs: MutableSet<Int>
        val orphanedSetIDs: MutableSet<Int>
        synchronized(this) {
            orphanedSetMetaIDs = _setMetaManagers.keys.toMutableSet()
            orphanedSetIDs = _setManagers.keys.toMutableSet()
        }

        // Each raw map is re-encoded to JSON and decoded into its model; the extra adapter handles
        // DocumentSet's publication level.
        val moshi = Moshi.Builder().add(DocumentSet.PubLevelJsonAdapter()).build()
        val anyMapJsonAdapter = moshi.adapter<Any>(Types.newParameterizedType(
                MutableMap::class.java, String::class.java, Any::class.java))

        // Regions are replaced as a whole and are not merged, under the lock that
        // getSortedRegions reads them with.
        synchronized(this) {
            _regions.clear()
            val regionJsonAdapter = moshi.adapter(Region::class.java)
            regions.forEach {
                val region = regionJsonAdapter.fromJson(anyMapJsonAdapter.toJson(it))!!
                _regions[region.id] = region
            }
        }

        val setMetaJsonAdapter = moshi.adapter(SetMeta::class.java)
        setMetas.forEach {
            val setMeta = setMetaJsonAdapter.fromJson(anyMapJsonAdapter.toJson(it))!!
            orphanedSetMetaIDs.remove(setMeta.id)

            if (Util.hasTargetVersion() && Util.getTargetVersion() == setMeta.id &&
                setMeta.betaEnabled) {
                showUserAccount = true
            }

            synchronized(this) {
                val manager = _setMetaManagers[setMeta.id]
                if (manager == null) {
                    _setMetaManagers[setMeta.id] = SetMetaManager(setMeta)
                } else {
                    val managedSetMeta = manager.setMeta
                    manager.setMeta = setMeta

                    // If the entered MD5 matches the new one, ignoring case, and no SHA-256 was
                    // entered yet, the index's SHA-256 is copied over.
                    if (setMeta.restrictedMD5 != null &&
                        setMeta.restrictedMD5!!.equals(manager.restrictedMD5Entered, true) &&
                        manager.restrictedSHA256Entered == null) {
                        manager.restrictedSHA256Entered = setMeta.restrictedSHA256
                    }

                    // The reset prompt fires only when a downloaded set first changes to
                    // discontinued. needsUpdate is cleared because a reset replaces any update.
                    if (!managedSetMeta.discontinued && setMeta.discontinued) {
                        val singularSetManager = manager.singularSetManager
                        if (singularSetManager != null && singularSetManager.isDownloaded) {
                            manager.needsUpdate = false
                            manager.promptReset(true)
                        }
                    }
                }
            }
        }

        orphanedSetMetaIDs.forEach {
            synchronized(this) {
                val manager = _setMetaManagers[it]!!
                val singularSetManager = manager.singularSetManager
                // Its downloaded set's id is crossed off the orphan set, so the set loop below
                // does not handle the same set a second time.
                if (singularSetManager != null && singularSetManager.isDownloaded) {
                            manager.setMeta.discontinued = true
                            manager.needsUpdate = false

                            orphanedSetIDs.remove(singularSetManager.documentSet.id)
                            manager.promptReset(false)
                } else {
                    _setMetaManagers.remove(it)
                }
            }
        }

        val setJsonAdapter = moshi.adapter(DocumentSet::class.java)
        val setsNeedOutdatedIndication = mutableSetOf<Int>()
        sets.forEach {
            val set = setJsonAdapter.fromJson(anyMapJsonAdapter.toJson(it))!!
            orphanedSetIDs.remove(set.id)

            run {
                synchronized(this) {
                    // Each set in the index must refer to a set meta that is still in
                    // _setMetaManagers after the orphan pass.
                    val setMetaManager = _setMetaManagers[set.setMeta]!!
                    val singularSetManager = setMetaManager.singularSetManager
                    // A set that is not downloaded is simply replaced by the index version and
                    // attached to its meta manager.
                    if (singularSetManager == null || !singularSetManager.isDownloaded) {
                        _setManagers[set.id] = SetManager(set)
                        setMetaManager.singularSetManager = _setManagers[set.id]
                        return@run
                    }
                    // The downloaded set's id is never treated as an orphan, even when the index
                    // now lists a different set id for that meta.
                    orphanedSetIDs.remove(singularSetManager.documentSet.id)
                    // With a new id, the new set is registered but the downloaded one stays
                    // attached, and the code falls through to mark it outdated if it is
                    // accessible. With the same id, it is updated in place and counts as outdated
                    // only if its content was stripped and the user now has access.
                    if (singularSetManager.documentSet.id != set.id) {
                        _setManagers[set.id] = SetManager(set)
                    } else {
                        singularSetManager.updateSet(set)
                        if (!UserAccount.hasAccess(set.setMeta)) {
                            setsNeedOutdatedIndication.remove(set.setMeta)
                            return@run
                        }
                        val contentStripped = singularSetManager.hasStrippedContent
                        if (setMetaManager.hasStrippedContacts) {
                            DownloadManager.downloadContacts(setMetaManager.id)
                        }
                        if (!contentStripped) {
                            setsNeedOutdatedIndication.remove(set.setMeta)
                            return@run
                        }
                    }
                    if (setMetaManager.isAccessible()) {
                        setsNeedOutdatedIndication.add(set.setMeta)
                    } else {
                        setsNeedOutdatedIndication.remove(set.setMeta)
                    }
                }
            }
        }

        // A set missing from the index is kept and marked discontinued if it is downloaded;
        // otherwise it is removed.
        orphanedSetIDs.forEach {
            synchronized(this) {
                val manager = _setManagers[it]!!
                if (manager.isDownloaded) {
                    val setMetaManager = manager.setMetaManager
                    setMetaManager.setMeta.discontinued = true
                    setMetaManager.needsUpdate = false

                    setMetaManager.promptReset(false)
                } else {
                    _setManagers.remove(it)
                }
            }
        }

        // setsUpdateNeeded becomes true only when needsUpdate changes from false to true. A set
        // that was already outdated therefore does not show the "updates available" message again,
        // and sets not in the collection are cleared.
        var setsUpdateNeeded = false
        synchronized(this) {
            for (manager in _setMetaManagers.values) {
                if (setsNeedOutdatedIndication.contains(manager.id)) {
                    if (!manager.needsUpdate) {
                        setsUpdateNeeded = true
                        manager.needsUpdate = true
                    }
                } else {
                    manager.needsUpdate = false
                }
            }
        }
        saveState()
        // The refresh and message are posted to the UI thread because this method may run on a
        // background thread.
        getTabActivity()!!.runOnUiThread {
            DataManager.getRootChapterFragment().refresh()
        }

        if (setsUpdateNeeded) {
            getTabActivity()!!.runOnUiThread {
                Util.showMessage(R.string.msgTitle_updatesAvailable, R.string.msg_updatesAvailable,
                    null, false, false, true, true)
                (_settingsFragment?.listAdapter as? IndexListAdapter)?.notifyDataSetChanged()
            }
        }
    }
}
