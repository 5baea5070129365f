/*
 * Ties a DocumentSet to its directories in internal storage and to the node tree read from the
 * server or from set.data. parseNodeTree must run before parseVerboseData, which derives the file
 * maps from the nodes. load runs both over the saved file, and saveVerboseData writes the file
 * they read. unload drops only the in-memory tree. cleanUp and reset also delete files, and
 * cleanUp spares a directory still used by the installed manager of the same set id.
 */
package com.draritia.pppbase

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.draritia.pppbase.models.BaseFile
import com.draritia.pppbase.models.ContentFile
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.Node
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

/**
 * One version of a protocol set: its files on disk and, once loaded, its chapter tree. Saved in
 * app.data with only what must persist; the loaded content is read back from set.data in
 * storeDirectory.
 */
class SetManager(var documentSet: DocumentSet) {
    /**
     * Set by parseNodeTree and, unlike the tree, kept when the set is saved, so they are known
     * without loading the set.
     */
    var hasRestrictedContent: Boolean = false
    var hasStrippedContent: Boolean = false
    // Set once the set's content was installed and read back from storeDirectory.
    var downloaded: Boolean = false
    // Set once the user acknowledged receipt of this set on the device.
    var acknowledged: Boolean = false

    /**
     * Transient fields are left out when the set is serialized; load rebuilds them from set.data.
     */
    @Transient
    var rootNode: Node? = null
    @Transient
    var nodes: MutableMap<Int, Node> = mutableMapOf()
    @Transient
    var contentFiles: MutableMap<String, ContentFile> = mutableMapOf()
    @Transient
    var supportFiles: MutableMap<String, BaseFile> = mutableMapOf()

    /**
     * Looked up again on every read, through the set meta id that the DocumentSet carries.
     */
    val setMetaManager: SetMetaManager
        get() = DataManager.shared().getSetMetaManager(documentSet.setMeta)

    val storeDirectory: File
        get() = Util.getFile("sets/${documentSet.id}", Util.StorageLocation.Internal)

    val tmpDirectory: File
        get() = Util.getFile("downloads/${documentSet.id}", Util.StorageLocation.Internal)

    val isDownloaded: Boolean
        get() = downloaded && File(storeDirectory, DATA_FILE).exists()

    val isLoaded: Boolean
        get() = rootNode != null

    // Nothing in the set or its contacts is restricted, so there is nothing to unlock.
    val isUnlocked: Boolean
        get() = !hasRestrictedContent && !setMetaManager.hasRestrictedContacts

    fun updateSet(set: DocumentSet) {
        documentSet = set
    }

    fun getVersion(): String {
        return "${documentSet.majorVersion}.${documentSet.minorVersion}.${documentSet.revisionVersion}"
    }

    fun getNode(uid: Int): Node? = nodes[uid]

    /**
     * Shortcut nodes are left out here and make up linkedDocumentMap instead.
     */
    fun documentMap(): Map<Int, Node> = nodes.filterValues { it.isDocument && !it.isShortcut }

    fun linkedDocumentMap(): Map<Int, Node> = nodes.filterValues { it.isShortcut }

    // A set's region that the index no longer lists is disabled.
    fun isRegionDisabled(): Boolean {
        // getRegion throwing for the region id counts as disabled; any value it returns counts as
        // enabled.
        return runCatching { DataManager.shared().getRegion(setMetaManager.setMeta.region) }.isFailure
    }

    /**
     * Builds the chapter tree from the server's nodeTree and indexes every node by uid. Throws on
     * a malformed tree.
     */
    fun parseNodeTree(map: Map<*, *>) {
        // The untyped map is written back to JSON and read as a Node tree, so Moshi's Node adapter
        // does the field mapping.
        val root = nodeAdapter.fromJson(anyAdapter.toJson(map)) ?: throw IOException("Empty nodeTree")
        val allNodes = mutableMapOf<Int, Node>()
        // A breadth-first walk over the whole tree; a uid seen twice keeps the node reached last.
        val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            val node = pending.removeFirst()
            allNodes[node.uid] = node
            node.children?.let { pending.addAll(it) }
        }
        // The tree and the index are replaced only after the conversion succeeded, so a malformed
        // tree leaves the previous ones in place.
        rootNode = root
        nodes = allNodes
        hasRestrictedContent = allNodes.values.any { it.restricted }
        hasStrippedContent = allNodes.values.any { it.isStripped }
    }

    /**
     * Collects the files of the parsed tree: the nodes' PDFs as content files, their icons and the
     * answer's supportFiles as support files. False when no tree was parsed or a file is malformed.
     */
    fun parseVerboseData(map: Map<String, Any>): Boolean {
        if (rootNode == null) return false
        return try {
            // A file name shared by several nodes keeps the last node's file. Support files listed
            // in the answer replace icons of the same name.
            contentFiles = nodes.values.mapNotNull { it.file }.associateBy { it.name }.toMutableMap()
            supportFiles = nodes.values.mapNotNull { it.icon }.associateBy<BaseFile, String> { it.name }.toMutableMap()
            (map["supportFiles"] as? List<*>)?.forEach {
                // A null entry makes fromJson return null and !! throw, which is caught and turned
                // into false.
                val file = fileAdapter.fromJson(anyAdapter.toJson(it))!!
                supportFiles[file.name] = file
            }
            true
        } catch (e: Exception) {
            Util.logDebug("Malformed verbose data: " + e.localizedMessage)
            false
        }
    }

    // Writes what load reads back: the tree with the files' final names, and the support files.
    fun saveVerboseData(dir: File): Boolean {
        val root = rootNode ?: return false
        return try {
            dir.mkdirs()
            // Content files are not written, because parseVerboseData rebuilds them from the
            // nodes' file fields when load reads this back.
            val json = "{\"nodeTree\":" + nodeAdapter.toJson(root) +
                    ",\"supportFiles\":" + fileListAdapter.toJson(supportFiles.values.toList()) + "}"
            FileUtils.writeStringToFile(File(dir, DATA_FILE), json, Charsets.UTF_8)
            true
        } catch (e: IOException) {
            Util.logError(e.localizedMessage)
            false
        }
    }

    /**
     * Reads the saved content of a downloaded set back into memory. Throws when the file is
     * missing or corrupt.
     */
    fun load(listener: ProgressListener?) {
        val json = FileUtils.readFileToString(File(storeDirectory, DATA_FILE), Charsets.UTF_8)
        val map = mapAdapter.fromJson(json) ?: throw IOException("Empty set data")
        // The tree is parsed first because parseVerboseData returns false while rootNode is null.
        parseNodeTree(map["nodeTree"] as? Map<*, *> ?: throw IOException("Set data has no nodeTree"))
        if (!parseVerboseData(map)) throw IOException("Corrupt set data")
        // Set only after both parts were read; a throw above leaves the flag as it was.
        downloaded = true
        listener?.onProgress("Loaded set ${documentSet.id}", 1, 1, false)
    }

    fun unload() {
        rootNode = null
        nodes = mutableMapOf()
        contentFiles = mutableMapOf()
        supportFiles = mutableMapOf()
    }

    // Rewrites the saved data of a downloaded set in the current form.
    fun saveInNewFormat() {
        load(null)
        if (!saveVerboseData(storeDirectory)) throw IOException("Unable to save set ${documentSet.id}")
        // The set always ends unloaded, even if it was loaded before the call. A failing load
        // throws before anything is written.
        unload()
    }

    /**
     * Removes this version's files: a failed download, or an older version once the new one is
     * installed. An installed copy of the same set id stays.
     */
    fun cleanUp() {
        unload()
        tmpDirectory.deleteRecursively()
        val installed = setMetaManager.singularSetManager
        // storeDirectory is deleted unless a different, downloaded manager with the same set id is
        // installed, since that manager uses the same directory. The temporary downloads are
        // always deleted.
        if (installed == null || installed === this || installed.documentSet.id != documentSet.id || !installed.isDownloaded) {
            downloaded = false
            storeDirectory.deleteRecursively()
        }
    }

    // Deletes the downloaded set; it is no longer downloaded, nor active.
    fun reset() {
        unload()
        tmpDirectory.deleteRecursively()
        storeDirectory.deleteRecursively()
        hasRestrictedContent = false
        hasStrippedContent = false
        downloaded = false
        acknowledged = false
        // A deleted set cannot stay active, so it is cleared as the active set.
        if (DataManager.getActiveSet() === this) {
            DataManager.setActiveSet(null, false)
        }
    }

    fun acknowledge(completion: ((Boolean) -> Unit)?) {
        // Marks the receipt locally and reports success at once; nothing is sent to the server
        // here.
        acknowledged = true
        completion?.invoke(true)
    }

    /**
     * The fragment that shows a node on the tab tabTag: a chapter for a group, the PDF view for a
     * document, null for an unknown uid.
     */
    fun createFragment(uid: Int, tabTag: String?): Fragment? {
        val node = getNode(uid) ?: return null
        // A node that is a group and also has a file opens as a chapter; a node with neither gives
        // null.
        val fragment = when {
            node.isGroup -> RootChapterFragment()
            node.file != null -> PdfViewFragment()
            else -> return null
        }
        // RootChapterFragment reads the uid back under chapter, and its isTabRoot is false because
        // that key is present.
        fragment.arguments = Bundle().apply { putInt(if (node.isGroup) "chapter" else "protocol", uid) }
        (fragment as TabFragment).setTabTag(tabTag)
        return fragment
    }

    companion object {
        private const val DATA_FILE = "set.data"
        private val moshi = Moshi.Builder().build()
        private val mapAdapter = moshi.adapter<Map<String, Any>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        private val anyAdapter = moshi.adapter(Any::class.java)
        private val nodeAdapter = moshi.adapter(Node::class.java)
        private val fileAdapter = moshi.adapter(BaseFile::class.java)
        private val fileListAdapter = moshi.adapter<List<BaseFile>>(
            Types.newParameterizedType(List::class.java, BaseFile::class.java))

        /**
         * The old state's protocol entry to its set: "pk" is the set id and "ID" its set meta.
         * Null for an entry without a set.
         */
        fun fromPlist(protocolEntry: Map<String, Any>): DocumentSet? {
            val id = protocolEntry["pk"] as? Int ?: return null
            return DocumentSet(id, protocolEntry["ID"] as Int)
        }
    }
}
