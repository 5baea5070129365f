/*
 * Describes a downloadable file with optional extracted text, page count and hyperlinks. It can be
 * built by Moshi from JSON or from a loosely typed map. The map constructor casts each entry and
 * passes the nested link lists to parseHyperlinks, which flattens them into Hyperlink values
 * tagged with their page.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ContentFile(
    override var name: String,
    @Json(name = "directDownloadUri") override val downloadURL: String,
    override val fileSize: Int
) : BaseFile(name, downloadURL, fileSize) {

    /**
     * These stay null until they are set after construction, and the map constructor never sets
     * them.
     */
    var extractedText: String? = null
    var pages: Int? = null

    @Json(name = "hyperlinkFile")
    var hyperlinks: List<Hyperlink> = emptyList()

    /**
     * file, url, size and md5 must be present with these types, or the casts throw. size and the
     * hyperlinks' targetUID and targetUIDPage may be any Number, so 1024.0 becomes 1024.
     */
    constructor(tocDict: Map<String, Any>) : this(
        name = tocDict["file"] as String,
        downloadURL = tocDict["url"] as String,
        fileSize = (tocDict["size"] as Number).toInt()
    ) {
        md5 = tocDict["md5"] as String

        // A hyperlinks entry that is missing or is not a list leaves the list empty. The safe cast
        // only checks the outer List, so inner items with the wrong shape throw later.
        @Suppress("UNCHECKED_CAST")
        hyperlinks = parseHyperlinks(tocDict["hyperlinks"] as? List<List<Map<String, Any>>>) ?: emptyList()
    }

    /**
     * The outer index is the page number. For example, [[a, b], [c]] gives a and b page 0 and
     * gives c page 1.
     */
    private fun parseHyperlinks(parsed: List<List<Map<String, Any>>>?): List<Hyperlink>? =
        parsed?.flatMapIndexed { idx, links ->
            links.map { link ->
                if (link["targetUID"] != null) {
                    // A non-null targetUID selects the UID constructor; otherwise targetURI must
                    // be a String, or the cast throws.
                    Hyperlink(rect = link["rect"] as String, targetUID = (link["targetUID"] as Number).toInt(), targetUIDPage = (link["targetUIDPage"] as? Number)?.toInt(), pageNumber = idx)
                }
                else {
                    Hyperlink(rect = link["rect"] as String, targetURI = link["targetURI"] as String, targetUIDPage = (link["targetUIDPage"] as? Number)?.toInt(), pageNumber = idx)
                }
            }
        }

    @JsonClass(generateAdapter = true)
    class Hyperlink(
        val rect: String,
        val targetURI: String?,
        val targetUID: Int?,
        val targetUIDPage: Int?,
        val pageNumber: Int,
        val isStripped: Boolean = false
    ) {

        /**
         * Each of these constructors fills exactly one of targetURI and targetUID, leaves the
         * other null and keeps isStripped false.
         */
        constructor(rect: String, targetURI: String, targetUIDPage: Int?, pageNumber: Int) :
            this(rect, targetURI, null, targetUIDPage, pageNumber)

        constructor(rect: String, targetUID: Int, targetUIDPage: Int?, pageNumber: Int) :
            this(rect, null, targetUID, targetUIDPage, pageNumber)
    }
}
