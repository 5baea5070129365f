/*
 * Converts Contact to and from Moshi JSON streams. fromJson gathers every key into a local
 * variable and calls the primary constructor with setMeta, name and sortOrder. It then assigns the
 * remaining properties inside apply, because they are mutable fields rather than constructor
 * parameters. Each optional field keeps the value the class starts with when its key is absent.
 * toJson writes all nineteen keys in one fixed order, reusing the nested list adapters; the
 * table-of-contents map constructor plays no part in either direction.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```kotlin
 * // A (succinct) JSON representation of this data class
 * {
 *     val setMeta: Int,
 *     val name: String,
 *     val sortOrder: Int,
 *     val organization: String?,
 *     val title: String?,
 *     val email: String?,
 *     val capability: List<Capability>,
 *     val city: String?,
 *     val country: String?,
 *     val state: String?,
 *     val street: String?,
 *     val zip: String?,
 *     val notes: String?,
 *     val url: String?,
 *     val type: String?,
 *     val isHospital: Boolean,
 *     val restricted: Boolean,
 *     val isStripped: Boolean,
 *     val number: List<ContactNumber>
 * }
 * ```
 */
class ContactJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Contact>() {
    /**
     * selectName returns a key's position in this list, so each index in the when of fromJson must
     * match it; -1 marks an unlisted key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("setMeta", "name",
            "sortOrder", "organization", "title", "email", "capability", "street", "city", "state",
            "country", "zip", "notes", "url", "type", "isHospital", "restricted", "isStripped",
            "number")

    /**
     * One int adapter serves both setMeta and sortOrder.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "setMeta")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    /**
     * Shared by all eleven nullable text fields, from organization through type.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "organization")

    /**
     * List elements are decoded by whatever adapter this Moshi instance supplies for Capability,
     * and below for ContactNumber.
     */
    private val capabilitiesAdapter: JsonAdapter<List<Contact.Capability>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Contact.Capability::class.java),
            emptySet(), "capability")

    /**
     * Primitive boolean adapter shared by isHospital, restricted and isStripped.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isHospital")

    private val numbersAdapter: JsonAdapter<List<Contact.ContactNumber>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Contact.ContactNumber::class.java),
            emptySet(), "number")

    /**
     * Keys may arrive in any order and unknown ones are skipped; a repeated key overwrites its
     * local, so the last occurrence wins.
     */
    override fun fromJson(reader: JsonReader): Contact {
        var setMeta: Int? = null
        var name: String? = null
        var sortOrder: Int? = null
        var organization: String? = null
        // A set flag marks that a nullable key appeared, even with an explicit JSON null; only
        // then is the property assigned after construction.
        var organizationSet = false
        var title: String? = null
        var titleSet = false
        var email: String? = null
        var emailSet = false
        var capabilities: List<Contact.Capability>? = null
        var street: String? = null
        var streetSet = false
        var city: String? = null
        var citySet = false
        var state: String? = null
        var stateSet = false
        var country: String? = null
        var countrySet = false
        var zip: String? = null
        var zipSet = false
        var notes: String? = null
        var notesSet = false
        var url: String? = null
        var urlSet = false
        var type: String? = null
        var typeSet = false
        // Non-null optional fields need no flag: a null local can only mean the key was absent,
        // because an explicit null for them throws inside the loop.
        var isHospital: Boolean? = null
        var isRestricted: Boolean? = null
        var isStripped: Boolean? = null
        var numbers: List<Contact.ContactNumber>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Map-style keys such as address or numbers are not in the table, so they fall to -1
            // and are skipped; this format uses number and the five flat address fields instead.
            when (reader.selectName(options)) {
                0 -> setMeta = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("setMeta",
                        "setMeta", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                2 -> sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
                        "sortOrder", reader)
                3 -> {
                    organization = nullableStringAdapter.fromJson(reader)
                    organizationSet = true

                }
                4 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    titleSet = true

                }
                5 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    emailSet = true

                }
                // capability and number reject an explicit JSON null with unexpectedNull, even
                // though omitting them altogether is allowed.
                6 -> capabilities = capabilitiesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("capability",
                        "capability", reader)
                7 -> {
                    street = nullableStringAdapter.fromJson(reader)
                    streetSet = true

                }
                8 -> {
                    city = nullableStringAdapter.fromJson(reader)
                    citySet = true

                }
                9 -> {
                    state = nullableStringAdapter.fromJson(reader)
                    stateSet = true

                }
                10 -> {
                    country = nullableStringAdapter.fromJson(reader)
                    countrySet = true

                }
                11 -> {
                    zip = nullableStringAdapter.fromJson(reader)
                    zipSet = true

                }
                12 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    notesSet = true

                }
                13 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    urlSet = true

                }
                14 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    typeSet = true

                }
                // Booleans must be JSON true or false; a null here throws instead of falling back
                // to false.
                15 -> isHospital = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isHospital",
                        "isHospital", reader)
                // The JSON key restricted fills the local isRestricted, which is copied to the
                // restricted property after construction.
                16 -> isRestricted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restricted",
                        "restricted", reader)
                17 -> isStripped = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isStripped",
                        "isStripped", reader)
                18 -> numbers = numbersAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number",
                        "number", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The whole object is consumed before any missing required key is reported.
        reader.endObject()
        // For example {"name":"A","sortOrder":1} fails on setMeta with missingProperty.
        return Contact(
                setMeta = setMeta ?: throw Util.missingProperty("setMeta", "setMeta", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader)

            ).apply {
            // Skipping the assignment for an absent key keeps the null the class starts with.
            if (organizationSet) {
                this.organization = organization
            }
            if (titleSet) {
                this.title = title
            }
            if (emailSet) {
                this.email = email
            }
            // An absent capability key leaves the empty list the class starts with.
            this.capability = capabilities ?: this.capability
            if (streetSet) {
                this.street = street
            }
            if (citySet) {
                this.city = city
            }
            if (stateSet) {
                this.state = state
            }
            if (countrySet) {
                this.country = country
            }
            if (zipSet) {
                this.zip = zip
            }
            if (notesSet) {
                this.notes = notes
            }
            if (urlSet) {
                this.url = url
            }
            if (typeSet) {
                this.type = type
            }
            // Absent booleans keep false; JSON carrying only the three required keys yields
            // isHospital, restricted and isStripped all false and an empty number list.
            this.isHospital = isHospital ?: this.isHospital
            this.restricted = isRestricted ?: this.restricted
            this.isStripped = isStripped ?: this.isStripped
            this.number = numbers ?: this.number
        }
    }

    /**
     * A null Contact is refused; the adapter has to be wrapped with nullSafe to write JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: Contact?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Properties are written in the same order as the options table, and both lists go through
        // the adapters shared with fromJson, so the output reads back through this adapter.
        writer.beginObject()
        writer.name("setMeta")
        intAdapter.toJson(writer, value_.setMeta)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("sortOrder")
        intAdapter.toJson(writer, value_.sortOrder)
        writer.name("organization")
        nullableStringAdapter.toJson(writer, value_.organization)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("capability")
        capabilitiesAdapter.toJson(writer, value_.capability)
        writer.name("street")
        nullableStringAdapter.toJson(writer, value_.street)
        writer.name("city")
        nullableStringAdapter.toJson(writer, value_.city)
        writer.name("state")
        nullableStringAdapter.toJson(writer, value_.state)
        writer.name("country")
        nullableStringAdapter.toJson(writer, value_.country)
        writer.name("zip")
        nullableStringAdapter.toJson(writer, value_.zip)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("isHospital")
        booleanAdapter.toJson(writer, value_.isHospital)
        writer.name("restricted")
        booleanAdapter.toJson(writer, value_.restricted)
        writer.name("isStripped")
        booleanAdapter.toJson(writer, value_.isStripped)
        writer.name("number")
        numbersAdapter.toJson(writer, value_.number)
        writer.endObject()
    }


    /**
     * Capacity 29 fits the result exactly: 21 characters of prefix, 7 for Contact and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(")
        append("Contact")
        append(')')
    }
}
