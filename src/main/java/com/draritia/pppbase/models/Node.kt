/*
 * Tree node identified by uid alone. All its other properties are mutable and set after
 * construction, and equals, hashCode and toString use only uid.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Node(
  val uid: Int,
) {
  var isDocument: Boolean = false
  var isGroup: Boolean = false
  var longName: String = ""

  var shortName: String? = null
  var isRoot: Boolean = false

  var icon: IconFile? = null
  var file: ContentFile? = null

  var restricted: Boolean = false
  var isStripped: Boolean = false
  var isShortcut: Boolean = false

  var children: List<Node>? = null

  /**
   * Throws NullPointerException when file is null.
   */
  fun requireFile() = file!!

  override fun equals(other: Any?): Boolean {
    return when {
      this === other -> true
      other !is Node -> false
      else -> uid == other.uid
    }
  }

  override fun hashCode(): Int {
    return uid.hashCode()
  }

  override fun toString() = "Node(uid=$uid)"
}
