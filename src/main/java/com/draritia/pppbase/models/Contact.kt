/*
 * Holds a contact entry with a required set id, name and sort order plus mutable optional details,
 * and can build one from a table-of-contents map. The map constructor copies the two flags, email,
 * notes, url, the labelled numbers and the address parts. It leaves organization, title, type,
 * isHospital and capability at their defaults.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Contact(
    val setMeta: Int,
    val name: String,
    val sortOrder: Int
) {
    /**
     * Address keys are matched against these constant names through valueOf, so map keys must be
     * spelled exactly Street, City, State, Country or ZIP.
     */
    @JsonClass(generateAdapter = false)
    enum class AddressPart(private val value: String) {
        Street("Street"),
        City("City"),
        State("State"),
        Country("Country"),
        ZIP("ZIP");
    }

    @JsonClass(generateAdapter = true)
    data class Capability(
        val name: String,
        val category: String
    )

    @JsonClass(generateAdapter = true)
    data class ContactNumber(
        val label: String,
        val number: String,
        val sortOrder: Int
    )

        var organization: String? = null
        var title: String? = null
        var email: String? = null
        var isHospital: Boolean = false
        var capability: List<Capability> = ArrayList()

        /**
         * Simple address data pulled from `address` in JSON/dictionary
         */
        var city: String? = null
        var country: String? = null
        var state: String? = null
        var street: String? = null
        var zip: String? = null

        var notes: String? = null
        var url: String? = null
        var type: String? = null
        var restricted: Boolean = false
        var isStripped: Boolean = false
        var number: List<ContactNumber> = ArrayList()

    /**
     * Initializer to normalize data from Table of Contents dictionary
     */
    constructor(tocDict: Map<String, Any?>, setMetaID: Int) : this(
        setMeta = setMetaID,
        name = tocDict["name"] as String,
        sortOrder = tocDict["sortOrder"] as Int
    ) {
        // Flags default to false when missing or not a Boolean
        restricted = (tocDict["restricted"] as? Boolean) ?: false
        isStripped = (tocDict["isStripped"] as? Boolean) ?: false

        // Missing or non-String values leave these fields null, whereas a missing or mistyped name
        // or sortOrder makes the cast in the constructor call fail.
        email = tocDict["email"] as? String
        notes = tocDict["notes"] as? String
        url = tocDict["url"] as? String

        // A number's position in numbers becomes its sortOrder, and numbersMap supplies its label,
        // keyed by the number string itself.
        val numberArray = (tocDict["numbers"] as? List<String>) ?: emptyList()
        val numberLabelMap = (tocDict["numbersMap"] as? Map<String, String>) ?: emptyMap()

        // Populate numbers array from JSON/dictionary
        this.number = mutableListOf<ContactNumber>().apply {
            // For numbers ["555","911"] with labels {"555":"Home","911":"Work"}, this yields Home
            // at sortOrder 0 and Work at 1; a number without a label aborts construction with
            // NoSuchElementException.
            numberArray.forEachIndexed { index, number ->
                val label = numberLabelMap[number]
                    ?: throw NoSuchElementException("No label for number $number")
                add(ContactNumber(label = label, number = number, sortOrder = index))
            }
        }

        // Explode `address` from JSON/dictionary
        val addressParts =
            tocDict["address"] as? Map<String, String>
        // valueOf throws IllegalArgumentException for any key that is not a constant name; a
        // missing or non-map address leaves all five parts null.
        addressParts?.forEach { (key, value) ->
            when (AddressPart.valueOf(key)) {
                AddressPart.Street -> street = value
                AddressPart.City -> city = value
                AddressPart.State -> state = value
                AddressPart.Country -> country = value
                AddressPart.ZIP -> zip = value
            }
        }
    }


}
