/*
 * Reads and writes DocumentSet as a flat JSON object through Moshi, with a shared delegate adapter
 * for each value type. fromJson scans the object once, holds each known field in a local and skips
 * unknown names. It then builds the instance from id and setMeta, which must both be present and
 * non-null. The other fields are copied onto the new object afterwards, so any field that is
 * absent keeps the value the class starts it with. writeDocumentSet emits all twelve names in one
 * fixed order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DocumentSetJsonAdapter(moshi: Moshi) : JsonAdapter<DocumentSet>() {
    /**
     * The position of each name in this list is what selectName returns below: 0 is id, 11 is
     * cumulativeFileSize, and -1 is an unlisted name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "setMeta", "originSetNotDeleted", "majorVersion", "minorVersion", "revisionVersion", "acknowledgmentSetID", "receiptAckText", "pubLevel", "qaDate", "publishedDate", "cumulativeFileSize")

    /**
     * One adapter per value type serves every field of that type; for example, intAdapter reads
     * id, setMeta and cumulativeFileSize.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "originSetNotDeleted")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "majorVersion")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "receiptAckText")
    private val pubLevelAdapter: JsonAdapter<DocumentSet.PubLevel> = moshi.adapter(DocumentSet.PubLevel::class.java, emptySet(), "pubLevel")

    override fun toJson(writer: JsonWriter, value: DocumentSet?) {
        writeDocumentSet(writer, value)
    }

    override fun fromJson(reader: JsonReader): DocumentSet {
        reader.beginObject()

        // Variables to hold optional values and flags to check if they were set
        var id: Int? = null
        var setMeta: Int? = null
        var originSetNotDeleted: Int? = null
        // For the nullable fields, the ...Set flags tell an explicit JSON null apart from a name
        // that is absent.
        var originSetNotDeletedSet = false
        var majorVersion: String? = null
        var minorVersion: String? = null
        var revisionVersion: String? = null
        var acknowledgmentSetID: Int? = null
        var acknowledgmentSetIDSet = false
        var receiptAckText: String? = null
        var receiptAckTextSet = false
        var pubLevel: DocumentSet.PubLevel? = null
        var qaDate: String? = null
        var publishedDate: String? = null
        var publishedDateSet = false
        var cumulativeFileSize: Int? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // Non-null fields reject a JSON null here with unexpectedNull, even though every
                // name except id and setMeta may be left out.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> setMeta = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("setMeta", "setMeta", reader)
                2 -> {
                    originSetNotDeletedSet = true
                    originSetNotDeleted = nullableIntAdapter.fromJson(reader) // Allow null
                }
                3 -> majorVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("majorVersion", "majorVersion", reader)
                4 -> minorVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minorVersion", "minorVersion", reader)
                5 -> revisionVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("revisionVersion", "revisionVersion", reader)
                6 -> {
                    acknowledgmentSetIDSet = true
                    acknowledgmentSetID = nullableIntAdapter.fromJson(reader)
                }
                7 -> {
                    receiptAckTextSet = true
                    receiptAckText = nullableStringAdapter.fromJson(reader)
                }
                // Any null that pubLevelAdapter returns throws, so pubLevel is either absent,
                // which keeps the class default, or a real level.
                8 -> pubLevel = pubLevelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pubLevel", "pubLevel", reader)
                9 -> qaDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qaDate", "qaDate", reader)
                10 -> {
                    publishedDateSet = true
                    publishedDate = nullableStringAdapter.fromJson(reader)
                }
                11 -> cumulativeFileSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cumulativeFileSize", "cumulativeFileSize", reader)
            }
        }

        reader.endObject()

        // Create DocumentSet object
        val result = DocumentSet(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            setMeta = setMeta ?: throw Util.missingProperty("setMeta", "setMeta", reader)
        )

        // Only set the nullable fields if they were provided in the JSON
        if (originSetNotDeletedSet) {
            result.originSetNotDeleted = originSetNotDeleted
        }

        // The elvis keeps whatever the class set the property to when the name was absent; a JSON
        // null never gets here, because it already threw in the loop.
        result.majorVersion = majorVersion ?: result.majorVersion
        result.minorVersion = minorVersion ?: result.minorVersion
        result.revisionVersion = revisionVersion ?: result.revisionVersion

        // Only set acknowledgmentSetID and receiptAckText if they were provided in the JSON
        if (acknowledgmentSetIDSet) {
            result.acknowledgmentSetID = acknowledgmentSetID
        }
        if (receiptAckTextSet) {
            result.receiptAckText = receiptAckText
        }

        result.pubLevel = pubLevel ?: result.pubLevel
        result.qaDate = qaDate ?: result.qaDate

        // Only set publishedDate if it was provided in the JSON
        if (publishedDateSet) {
            result.publishedDate = publishedDate
        }

        result.cumulativeFileSize = cumulativeFileSize ?: result.cumulativeFileSize

        return result
    }

    /**
     * This throws on a null value instead of writing null; wrap the adapter with nullSafe() for
     * nullable output. Nullable fields that hold null are passed to the writer as nulls, and the
     * writer drops or keeps them according to its serializeNulls setting.
     */
    fun writeDocumentSet(writer: JsonWriter, value: DocumentSet?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("setMeta")
        intAdapter.toJson(writer, value.setMeta)
        writer.name("originSetNotDeleted")
        nullableIntAdapter.toJson(writer, value.originSetNotDeleted)
        writer.name("majorVersion")
        stringAdapter.toJson(writer, value.majorVersion)
        writer.name("minorVersion")
        stringAdapter.toJson(writer, value.minorVersion)
        writer.name("revisionVersion")
        stringAdapter.toJson(writer, value.revisionVersion)
        writer.name("acknowledgmentSetID")
        nullableIntAdapter.toJson(writer, value.acknowledgmentSetID)
        writer.name("receiptAckText")
        nullableStringAdapter.toJson(writer, value.receiptAckText)
        writer.name("pubLevel")
        // This delegates to whatever adapter Moshi resolved for PubLevel, so the written form
        // depends on the adapters registered with that Moshi.
        pubLevelAdapter.toJson(writer, value.pubLevel)
        writer.name("qaDate")
        stringAdapter.toJson(writer, value.qaDate)
        writer.name("publishedDate")
        nullableStringAdapter.toJson(writer, value.publishedDate)
        writer.name("cumulativeFileSize")
        intAdapter.toJson(writer, value.cumulativeFileSize)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(33).append("GeneratedJsonAdapter(").append("DocumentSet").append(')').toString()
    }
}
