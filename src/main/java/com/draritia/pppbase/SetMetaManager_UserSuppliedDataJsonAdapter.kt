/*
 * Converts UserSuppliedData, the favorites, contact notes and notes record stored in
 * user_supplied_data.data, to and from JSON. The constructor fetches the list and map adapters
 * once from Moshi, and fromJson dispatches each known key by its options index while skipping
 * unknown ones. All three keys must be present and non-null, otherwise reading throws.
 * loadUserSuppliedData catches that failure and starts a new empty record.
 */
package com.draritia.pppbase

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util as JsonErrors

class SetMetaManager_UserSuppliedDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SetMetaManager.UserSuppliedData>() {
    /**
     * The positions 0 to 2 here must match the branch numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("favorites", "contactNotes", "notes")

    /**
     * The boxed Integer type is used because a generic list can only hold objects.
     */
    private val favoritesAdapter: JsonAdapter<MutableList<Int>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java,
        Int::class.javaObjectType), emptySet(), "favorites")

    private val contactNotesAdapter: JsonAdapter<MutableMap<String, String>> = moshi.adapter(
        Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java), emptySet(),
        "contactNotes")

    /**
     * The notes map has Int keys, which are read and written as JSON object names.
     */
    private val notesAdapter: JsonAdapter<MutableMap<Int, String>> = moshi.adapter(
        Types.newParameterizedType(MutableMap::class.java, Int::class.javaObjectType, String::class.java), emptySet(),
        "notes")

    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("SetMetaManager.UserSuppliedData").append(')')
    }

    /**
     * An explicit null throws at once, and a missing key throws after the object ends. For
     * example, {"favorites":[1],"contactNotes":{}} fails on notes.
     */
    override fun fromJson(reader: JsonReader): SetMetaManager.UserSuppliedData {
        var favorites: MutableList<Int>? = null
        var contactNotes: MutableMap<String, String>? = null
        var notes: MutableMap<Int, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    favorites = favoritesAdapter.fromJson(reader)
                    if (favorites == null) {
                        throw JsonErrors.unexpectedNull("favorites", "favorites", reader)
                    }
                }
                1 -> {
                    contactNotes = contactNotesAdapter.fromJson(reader)
                    if (contactNotes == null) {
                        throw JsonErrors.unexpectedNull("contactNotes", "contactNotes", reader)
                    }
                }
                2 -> {
                    notes = notesAdapter.fromJson(reader)
                    if (notes == null) {
                        throw JsonErrors.unexpectedNull("notes", "notes", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (favorites == null) {
            throw JsonErrors.missingProperty("favorites", "favorites", reader)
        }
        if (contactNotes == null) {
            throw JsonErrors.missingProperty("contactNotes", "contactNotes", reader)
        }
        if (notes == null) {
            throw JsonErrors.missingProperty("notes", "notes", reader)
        }
        return SetMetaManager.UserSuppliedData(
            favorites = favorites,
            contactNotes = contactNotes,
            notes = notes
        )
    }

    /**
     * A null value is rejected. Otherwise all three keys are written in a fixed order, so anything
     * this adapter writes can be read back by fromJson.
     */
    override fun toJson(writer: JsonWriter, value: SetMetaManager.UserSuppliedData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("favorites")
        favoritesAdapter.toJson(writer, value.favorites)
        writer.name("contactNotes")
        contactNotesAdapter.toJson(writer, value.contactNotes)
        writer.name("notes")
        notesAdapter.toJson(writer, value.notes)
        writer.endObject()
    }
}
