/*
 * Converts SetMeta to and from JSON with Moshi, one key per property. fromJson matches each key by
 * index against the options table, reads it through one of four shared value adapters, and
 * collects the values in locals. After the object closes, it constructs SetMeta from the required
 * id and region, then copies over only the other properties the JSON actually supplied, so absent
 * keys keep the class defaults. Non-null properties reject an explicit JSON null, while the
 * nullable strings accept it and use a separate Set flag to tell an explicit null apart from an
 * absent key. writeSetMeta writes every property in the order of the options table.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "unused")
class SetMetaJsonAdapter(moshi: Moshi) : JsonAdapter<SetMeta>() {
  /**
   * The position of each name must match the when branch indices 0 through 16 in fromJson;
   * reordering this list without updating those branches would route values into the wrong
   * properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "region",
      "setName",
      "displayName",
      "isOffline",
      "offlineReason",
      "discontinued",
      "invisible",
      "isSponsored",
      "enforcesEnterpriseSecurity",
      "companyNumberLabel",
      "customBundleId",
      "restrictedMD5",
      "restrictedSHA256",
      "betaEnabled",
      "requiresAccount",
      "hasTerms"
  )

  /**
   * Shared by id and region.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "id")

  /**
   * Used only for setName, which must not be null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "setName")

  /**
   * Serves the six optional strings and returns null for a JSON null instead of throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "displayName")

  /**
   * Serves all eight Boolean flags; an explicit JSON null throws for each of them.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isOffline")

  override fun toJson(writer: JsonWriter, value: SetMeta?) {
    writeSetMeta(writer, value)
  }

  override fun fromJson(reader: JsonReader): SetMeta {
    reader.beginObject()
    var id: Int? = null
    var region: Int? = null
    var setName: String? = null
    var displayName: String? = null
    // These Set flags are needed because null alone cannot separate an absent key from an explicit
    // null; {"displayName":null} sets the flag and clears the property, while omitting the key
    // leaves the default untouched.
    var displayNameSet = false
    var isOffline: Boolean? = null
    var offlineReason: String? = null
    var offlineReasonSet = false
    var discontinued: Boolean? = null
    var invisible: Boolean? = null
    var isSponsored: Boolean? = null
    var enforcesEnterpriseSecurity: Boolean? = null
    var companyNumberLabel: String? = null
    var companyNumberLabelSet = false
    var customBundleId: String? = null
    var customBundleIdSet = false
    var restrictedMD5: String? = null
    var restrictedMD5Set = false
    var restrictedSHA256: String? = null
    var restrictedSHA256Set = false
    var betaEnabled: Boolean? = null
    var requiresAccount: Boolean? = null
    var hasTerms: Boolean? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped too, or it would be read as the next name.
          reader.skipValue()
        }

        0 -> {
          // A JSON null throws here, while a missing id is reported later by missingProperty.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }

        1 -> {
          region = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("region", "region",
              reader)
        }

        2 -> {
          setName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("setName",
              "setName", reader)
        }

        3 -> {
          // No null check: a JSON null is stored as-is, and the flag records that the key
          // appeared.
          displayName = nullableStringAdapter.fromJson(reader)
          displayNameSet = true
        }

        4 -> {
          // An absent key leaves isOffline null, so the class default false is kept; only an
          // explicit null fails.
          isOffline = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isOffline",
              "isOffline", reader)
        }

        5 -> {
          offlineReason = nullableStringAdapter.fromJson(reader)
          offlineReasonSet = true
        }

        6 -> {
          discontinued = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("discontinued",
              "discontinued", reader)
        }

        7 -> {
          invisible = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("invisible",
              "invisible", reader)
        }

        8 -> {
          isSponsored = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSponsored",
              "isSponsored", reader)
        }

        9 -> {
          enforcesEnterpriseSecurity = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("enforcesEnterpriseSecurity", "enforcesEnterpriseSecurity",
                  reader)
        }

        10 -> {
          companyNumberLabel = nullableStringAdapter.fromJson(reader)
          companyNumberLabelSet = true
        }

        11 -> {
          customBundleId = nullableStringAdapter.fromJson(reader)
          customBundleIdSet = true
        }

        12 -> {
          restrictedMD5 = nullableStringAdapter.fromJson(reader)
          restrictedMD5Set = true
        }

        13 -> {
          restrictedSHA256 = nullableStringAdapter.fromJson(reader)
          restrictedSHA256Set = true
        }

        14 -> {
          betaEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("betaEnabled",
              "betaEnabled", reader)
        }

        15 -> {
          requiresAccount = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("requiresAccount", "requiresAccount", reader)
        }

        16 -> {
          hasTerms = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("hasTerms", "hasTerms", reader)
        }
      }
    }
    // The object is consumed completely before construction, so later duplicate keys have already
    // overwritten earlier ones.
    reader.endObject()

    // Only id and region are constructor parameters; {"region":1} throws missingProperty for id.
    return SetMeta(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        region = region ?: throw Util.missingProperty("region", "region", reader)
    ).apply {
      // The Elvis operator keeps the constructor default when the key was absent; a null here can
      // only mean absent, since explicit nulls threw during reading.
      this.setName = setName ?: this.setName
      // Assigned only when the key appeared, so an explicit null overwrites the property while an
      // absent key keeps its default.
      if (displayNameSet) {
        this.displayName = displayName
      }
      this.isOffline = isOffline ?: this.isOffline
      if (offlineReasonSet) {
        this.offlineReason = offlineReason
      }
      this.discontinued = discontinued ?: this.discontinued
      this.invisible = invisible ?: this.invisible
      this.isSponsored = isSponsored ?: this.isSponsored
      // The same absent-means-default rule applies to each remaining Boolean flag.
      this.enforcesEnterpriseSecurity = enforcesEnterpriseSecurity ?: this.enforcesEnterpriseSecurity
      if (companyNumberLabelSet) {
        this.companyNumberLabel = companyNumberLabel
      }
      if (customBundleIdSet) {
        this.customBundleId = customBundleId
      }
      if (restrictedMD5Set) {
        this.restrictedMD5 = restrictedMD5
      }
      if (restrictedSHA256Set) {
        this.restrictedSHA256 = restrictedSHA256
      }
      this.betaEnabled = betaEnabled ?: this.betaEnabled
      this.requiresAccount = requiresAccount ?: this.requiresAccount
      this.hasTerms = hasTerms ?: this.hasTerms
    }
  }

  fun writeSetMeta(writer: JsonWriter, value: SetMeta?) {
    // Null is rejected; wrapping with nullSafe() is required to write a nullable SetMeta.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table, with nullable strings going through
    // the nullable adapter.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("region")
    intAdapter.toJson(writer, value.region)
    writer.name("setName")
    stringAdapter.toJson(writer, value.setName)
    writer.name("displayName")
    nullableStringAdapter.toJson(writer, value.displayName)
    writer.name("isOffline")
    booleanAdapter.toJson(writer, value.isOffline)
    writer.name("offlineReason")
    nullableStringAdapter.toJson(writer, value.offlineReason)
    writer.name("discontinued")
    booleanAdapter.toJson(writer, value.discontinued)
    writer.name("invisible")
    booleanAdapter.toJson(writer, value.invisible)
    writer.name("isSponsored")
    booleanAdapter.toJson(writer, value.isSponsored)
    writer.name("enforcesEnterpriseSecurity")
    booleanAdapter.toJson(writer, value.enforcesEnterpriseSecurity)
    writer.name("companyNumberLabel")
    nullableStringAdapter.toJson(writer, value.companyNumberLabel)
    writer.name("customBundleId")
    nullableStringAdapter.toJson(writer, value.customBundleId)
    writer.name("restrictedMD5")
    nullableStringAdapter.toJson(writer, value.restrictedMD5)
    writer.name("restrictedSHA256")
    nullableStringAdapter.toJson(writer, value.restrictedSHA256)
    writer.name("betaEnabled")
    booleanAdapter.toJson(writer, value.betaEnabled)
    writer.name("requiresAccount")
    booleanAdapter.toJson(writer, value.requiresAccount)
    writer.name("hasTerms")
    booleanAdapter.toJson(writer, value.hasTerms)
    writer.endObject()
  }

  override fun toString(): String {
    // 29 is the exact length of the returned name, so the builder is allocated once.
    return (29).let { size ->
      StringBuilder(size).apply {
        append("GeneratedJsonAdapter(").append("SetMeta").append(')')
      }
    }.toString()
  }
}
