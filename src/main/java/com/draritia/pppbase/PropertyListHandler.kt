/*
 * Parses a property-list file with the platform's DOM parser and converts its single top-level
 * value recursively. value maps each element to a Kotlin value and throws on anything it cannot
 * read. parse catches every such throw and returns false, so one bad element fails the whole file.
 */
package com.draritia.pppbase

import android.util.Base64
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.File
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads an XML property list into root: dict becomes Map<String, Any>, array List<Any>, string
 * String, integer Int, real Double, true and false Boolean, date Date and data ByteArray.
 */
class PropertyListHandler(var root: Any?) {

    /**
     * Returns false for a missing or malformed file; root is then left as it was.
     */
    fun parse(file: File): Boolean {
        return try {
            val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            // The DOCTYPE of a plist names an external DTD, which is not fetched.
            builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            val document = builder.parse(file)
            val plist = document.documentElement
            if (plist.tagName != "plist") return false
            // The plist element must hold exactly one element. Zero or several leave root
            // unchanged and return false.
            root = childElements(plist).singleOrNull()?.let { value(it) } ?: return false
            true
        } catch (e: Exception) {
            Util.logDebug("Unable to parse property list: " + e.localizedMessage)
            false
        }
    }

    private fun childElements(element: Element): List<Element> {
        val nodes = element.childNodes
        // Only element nodes count, so whitespace and comments between elements are skipped.
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    private fun value(element: Element): Any {
        val text = element.textContent.trim()
        // Numbers and dates are read from the trimmed text, while string and key keep theirs
        // untrimmed. An integer beyond Int's range, such as 3000000000, throws
        // NumberFormatException.
        return when (element.tagName) {
            "dict" -> {
                val map = LinkedHashMap<String, Any>()
                val children = childElements(element)
                // Children must alternate key and value; an odd count, or a value where a key
                // belongs, throws. A repeated key keeps its last value at its first-seen position.
                if (children.size % 2 != 0) throw IllegalArgumentException("dict without a value")
                for (i in children.indices step 2) {
                    if (children[i].tagName != "key") throw IllegalArgumentException("dict entry without a key")
                    map[children[i].textContent] = value(children[i + 1])
                }
                map
            }
            "array" -> childElements(element).map { value(it) }
            "string" -> element.textContent
            "integer" -> text.toInt()
            "real" -> text.toDouble()
            "true" -> true
            "false" -> false
            "date" -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!
            "data" -> Base64.decode(text, Base64.DEFAULT)
            else -> throw IllegalArgumentException("Unknown property list element " + element.tagName)
        }
    }
}
