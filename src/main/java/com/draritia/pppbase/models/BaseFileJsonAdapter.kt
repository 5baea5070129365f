/*
 * Converts BaseFile to and from Moshi JSON streams. fromJson reads each key into a local variable,
 * matching names through the options table. It then builds the object from the three constructor
 * values and assigns the two digests afterwards, because they are mutable fields rather than
 * constructor parameters. toJson writes the same five keys in a fixed order, and the JSON key
 * directDownloadUri carries the downloadURL property in both directions.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```kotlin
 * // A (succinct) JSON representation of this data class
 * {
 *     val name: String,
 *     val directDownloadUri: String,
 *     val fileSize: Int,
 *     val md5: String?,
 *     val sha256: String?
 * }
 * ```
 */
class BaseFileJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BaseFile>() {
    /**
     * selectName returns a key's position in this list, so the indexes in the when of fromJson
     * must follow this exact order; an unlisted key yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name",
            "directDownloadUri", "fileSize", "md5", "sha256")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "fileSize")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "md5")


    override fun fromJson(reader: JsonReader): BaseFile {
        var name: String? = null
        var downloadURL: String? = null
        var fileSize: Int? = null
        var md5: String? = null
        // The flags record that a digest key appeared, even with an explicit JSON null, and only
        // then is the property assigned after construction; either way an absent key leaves the
        // digest null.
        var md5Set = false
        var sha256: String? = null
        var sha256Set = false

        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order, and a repeated key overwrites its local, so the last
            // occurrence wins.
            when (reader.selectName(options)) {
                // name, directDownloadUri and fileSize reject an explicit JSON null through
                // unexpectedNull, which names both the Kotlin property and its JSON key.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                1 -> downloadURL = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("downloadURL", "directDownloadUri", reader)
                2 -> fileSize = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("fileSize", "fileSize", reader)
                3 -> {
                    md5 = nullableStringAdapter.fromJson(reader)
                    md5Set = true
                }

                4 -> {
                    sha256 = nullableStringAdapter.fromJson(reader)
                    sha256Set = true
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys are caught only here, after the whole object has been consumed;
        // for example {"name":"a","fileSize":3} fails on downloadURL with missingProperty.
        return BaseFile(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                downloadURL = downloadURL ?:
                        throw Util.missingProperty("downloadURL", "directDownloadUri",
                                reader),
                fileSize = fileSize ?: throw Util.missingProperty("fileSize", "fileSize",
                        reader)

            ).apply {
                if (md5Set) {
                    this.md5 = md5
                }
                if (sha256Set) {
                    this.sha256 = sha256
                }
            }
    }

    /**
     * Writes all five keys on every call; a null BaseFile is refused rather than written as JSON
     * null.
     */
    override fun toJson(writer: JsonWriter, value_: BaseFile?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("directDownloadUri")
        stringAdapter.toJson(writer, value_.downloadURL)
        writer.name("fileSize")
        intAdapter.toJson(writer, value_.fileSize)
        writer.name("md5")
        nullableStringAdapter.toJson(writer, value_.md5)
        writer.name("sha256")
        nullableStringAdapter.toJson(writer, value_.sha256)
        writer.endObject()
    }


    /**
     * Capacity 30 fits the result exactly: 21 characters of prefix, 8 for BaseFile and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(")
        append("BaseFile")
        append(')')
    }
}
