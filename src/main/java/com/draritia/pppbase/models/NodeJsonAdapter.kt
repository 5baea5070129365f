/*
 * Reads and writes Node trees as JSON for Moshi. fromJson collects the object's values into
 * locals, builds the Node from uid alone, then copies each other value onto its mutable
 * properties. Non-null fields absent from the JSON keep the defaults Node declares, and nullable
 * fields change only when their key appears. children is a list of nested Node objects handled
 * through a Moshi list adapter, so a whole tree reads or writes in one call. toJson writes all
 * twelve keys.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

class NodeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Node>() {
  /**
   * Index order drives the when branches in fromJson: 0 is uid, 9 is children and 11 is isGroup.
   * isDocument and isGroup sit last here even though Node declares them first.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uid", "longName", "shortName",
      "isRoot", "icon", "file", "restricted", "isStripped", "isShortcut", "children", "isDocument",
      "isGroup")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "uid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "longName")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "shortName")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isRoot")

  private val nullableIconFileAdapter: JsonAdapter<IconFile?> = moshi.adapter(IconFile::class.java,
      emptySet(), "icon")

  private val nullableContentFileAdapter: JsonAdapter<ContentFile?> = moshi.adapter(ContentFile::class.java,
      emptySet(), "file")

  /**
   * This adapter is built from the parameterized type List<Node>, so each element goes through the
   * adapter Moshi supplies for Node, and a JSON null yields a null list.
   */
  private val childrenAdapter: JsonAdapter<List<Node>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Node::class.java), emptySet(), "children")

  override fun fromJson(reader: JsonReader): Node {
    var uid: Int? = null
    var longName: String? = null
    var shortName: String? = null
    // Set flags separate an explicit null from a missing key for the four nullable properties.
    var shortNameSet = false
    var isRoot: Boolean? = null
    var icon: IconFile? = null
    var iconSet = false
    var file: ContentFile? = null
    var fileSet = false
    var restricted: Boolean? = null
    var isStripped: Boolean? = null
    var isShortcut: Boolean? = null
    var children: List<Node>? = null
    var childrenSet = false
    var isDocument: Boolean? = null
    var isGroup: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key keeps its last value, and -1 means a key not in options.
      when (reader.selectName(options)) {
        0 -> uid = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid",
            reader)
        1 -> longName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longName",
            "longName", reader)
        2 -> {
          shortName = nullableStringAdapter.fromJson(reader)
          shortNameSet = true
        }
        3 -> isRoot = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRoot",
            "isRoot", reader)
        4 -> {
          icon = nullableIconFileAdapter.fromJson(reader)
          iconSet = true
        }
        5 -> {
          file = nullableContentFileAdapter.fromJson(reader)
          fileSet = true
        }
        6 -> restricted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "restricted", "restricted", reader)
        7 -> isStripped = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isStripped",
            "isStripped", reader)
        8 -> isShortcut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isShortcut",
            "isShortcut", reader)
        9 -> {
          children = childrenAdapter.fromJson(reader)
          childrenSet = true
        }
        10 -> isDocument = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDocument",
            "isDocument", reader)
        11 -> isGroup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isGroup",
            "isGroup", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only a missing uid fails, because uid is the sole constructor argument.
    return Node(
        uid = uid ?: throw Util.missingProperty("uid", "uid", reader)
    ).apply {
      // The elvis falls back to the property's current value, so an absent longName or boolean
      // keeps the default Node declares.
      this.longName = longName ?: this.longName
      // Because the write sits under the flag, a key that is present overwrites even when its
      // value is null, and an absent key skips the write.
      if (shortNameSet) {
        this.shortName = shortName
      }
      this.isRoot = isRoot ?: this.isRoot
      if (iconSet) {
        this.icon = icon
      }
      if (fileSet) {
        this.file = file
      }
      this.restricted = restricted ?: this.restricted
      this.isStripped = isStripped ?: this.isStripped
      this.isShortcut = isShortcut ?: this.isShortcut
      if (childrenSet) {
        this.children = children
      }
      this.isDocument = isDocument ?: this.isDocument
      this.isGroup = isGroup ?: this.isGroup
    }
  }

  /**
   * Nested children are written through childrenAdapter, so the whole subtree below value_ is
   * emitted.
   */
  override fun toJson(writer: JsonWriter, value_: Node?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uid")
    intAdapter.toJson(writer, value_.uid)
    writer.name("longName")
    stringAdapter.toJson(writer, value_.longName)
    writer.name("shortName")
    nullableStringAdapter.toJson(writer, value_.shortName)
    writer.name("isRoot")
    booleanAdapter.toJson(writer, value_.isRoot)
    writer.name("icon")
    nullableIconFileAdapter.toJson(writer, value_.icon)
    writer.name("file")
    nullableContentFileAdapter.toJson(writer, value_.file)
    writer.name("restricted")
    booleanAdapter.toJson(writer, value_.restricted)
    writer.name("isStripped")
    booleanAdapter.toJson(writer, value_.isStripped)
    writer.name("isShortcut")
    booleanAdapter.toJson(writer, value_.isShortcut)
    writer.name("children")
    childrenAdapter.toJson(writer, value_.children)
    writer.name("isDocument")
    booleanAdapter.toJson(writer, value_.isDocument)
    writer.name("isGroup")
    booleanAdapter.toJson(writer, value_.isGroup)
    writer.endObject()
  }

  /**
   * 26 matches the length of GeneratedJsonAdapter(Node): 21 + 4 + 1.
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Node").append(')')
  }
}
