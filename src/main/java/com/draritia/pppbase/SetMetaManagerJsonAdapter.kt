/*
 * Converts SetMetaManager to and from a JSON object with seven keys: setMeta, singularSetManager,
 * the two entered hash strings and three booleans. The constructor fetches the delegate adapters
 * once from Moshi. fromJson matches each name by its index in a prebuilt options table and skips
 * unknown keys. Only after the object closes does it build the manager from setMeta and assign the
 * other values, so contacts and user data always start out empty. toJson writes every key in a
 * fixed order.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util as JsonErrors

class SetMetaManagerJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SetMetaManager>() {
    /**
     * The index of each name here must match the branch numbers in fromJson, from 0 for setMeta to
     * 6 for hasStrippedContacts.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "setMeta",
        "singularSetManager",
        "restrictedMD5Entered",
        "restrictedSHA256Entered",
        "needsUpdate",
        "hasRestrictedContacts",
        "hasStrippedContacts"
    )

    private val setMetaAdapter: JsonAdapter<SetMeta> = moshi.adapter(SetMeta::class.java, emptySet(),
        "setMeta"
    )

    private val singularSetManagerAdapter: JsonAdapter<SetManager?> = moshi.adapter(SetManager::class.java,
        emptySet(), "singularSetManager")

    /**
     * One nullable string adapter serves both hash fields; its name argument only labels the
     * adapter.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "restrictedMD5Entered")

    /**
     * One primitive boolean adapter serves all three flags.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!,
        emptySet(), "needsUpdate")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("SetMetaManager").append(')')
    }

    override fun fromJson(reader: JsonReader): SetMetaManager {
        var setMeta: SetMeta? = null
        var singularSetManager: SetManager? = null
        var restrictedMD5Entered: String? = null
        var restrictedSHA256Entered: String? = null
        var needsUpdate: Boolean? = null
        var hasRestrictedContacts: Boolean? = null
        var hasStrippedContacts: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key that is not in options, and both the name and its
            // value are then skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    setMeta = setMetaAdapter.fromJson(reader)
                    // An explicit null for setMeta or for any boolean is rejected, while an absent
                    // boolean simply keeps the class default.
                    if (setMeta == null) {
                        throw JsonErrors.unexpectedNull("setMeta", "setMeta", reader)
                    }
                }
                1 -> singularSetManager = singularSetManagerAdapter.fromJson(reader)
                2 -> restrictedMD5Entered = stringAdapter.fromJson(reader)
                3 -> restrictedSHA256Entered = stringAdapter.fromJson(reader)
                4 -> {
                    needsUpdate = booleanAdapter.fromJson(reader)
                    if (needsUpdate == null) {
                        throw JsonErrors.unexpectedNull("needsUpdate", "needsUpdate", reader)
                    }
                }
                5 -> {
                    hasRestrictedContacts = booleanAdapter.fromJson(reader)
                    if (hasRestrictedContacts == null) {
                        throw JsonErrors.unexpectedNull("hasRestrictedContacts", "hasRestrictedContacts", reader)
                    }
                }
                6 -> {
                    hasStrippedContacts = booleanAdapter.fromJson(reader)
                    if (hasStrippedContacts == null) {
                        throw JsonErrors.unexpectedNull("hasStrippedContacts", "hasStrippedContacts", reader)
                    }
                }
            }
        }
        reader.endObject()
        // setMeta is the only required key, because the manager cannot be constructed without it.
        if (setMeta == null) {
            throw JsonErrors.missingProperty("setMeta", "setMeta", reader)
        }
        // For input like {"setMeta":{...}}, the result has a null singularSetManager, null hashes
        // and all three flags false.
        return SetMetaManager(setMeta).apply {
            this.singularSetManager = singularSetManager
            this.restrictedMD5Entered = restrictedMD5Entered
            this.restrictedSHA256Entered = restrictedSHA256Entered
            this.needsUpdate = needsUpdate ?: this.needsUpdate
            this.hasRestrictedContacts = hasRestrictedContacts ?: this.hasRestrictedContacts
            this.hasStrippedContacts = hasStrippedContacts ?: this.hasStrippedContacts
        }
    }

    override fun toJson(writer: JsonWriter, value: SetMetaManager?) {
        // A null value is rejected here; nullable values have to go through nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("setMeta")
        setMetaAdapter.toJson(writer, value.setMeta)
        writer.name("singularSetManager")
        singularSetManagerAdapter.toJson(writer, value.singularSetManager)
        writer.name("restrictedMD5Entered")
        stringAdapter.toJson(writer, value.restrictedMD5Entered)
        writer.name("restrictedSHA256Entered")
        stringAdapter.toJson(writer, value.restrictedSHA256Entered)
        writer.name("needsUpdate")
        booleanAdapter.toJson(writer, value.needsUpdate)
        writer.name("hasRestrictedContacts")
        booleanAdapter.toJson(writer, value.hasRestrictedContacts)
        writer.name("hasStrippedContacts")
        booleanAdapter.toJson(writer, value.hasStrippedContacts)
        writer.endObject()
    }
}
