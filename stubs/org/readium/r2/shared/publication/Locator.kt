// Stand-in for Readium kotlin-toolkit's Locator (org.readium.r2.shared.publication): a position
// in a publication, saved and read as Readium's Locator JSON
// ({"href", "type", "title", "locations": {...}, "text": {...}}).
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text()
) {

    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            putOpt("progression", progression)
            putOpt("position", position)
            putOpt("totalProgression", totalProgression)
        }

        companion object {
            /**
             * Readium drops a position below 1 and a progression or totalProgression outside 0 to
             * 1, and keeps unknown keys in otherLocations; this parser keeps position 0 and any
             * progression, and drops every other key.
             */
            fun fromJSON(json: JSONObject?): Locations {
                val fragments = json?.optJSONArray("fragments")
                return Locations(
                    fragments = (0 until (fragments?.length() ?: 0)).map { fragments!!.getString(it) },
                    progression = json?.optDouble("progression")?.takeUnless { it.isNaN() },
                    position = json?.optInt("position", -1)?.takeIf { it >= 0 },
                    totalProgression = json?.optDouble("totalProgression")?.takeUnless { it.isNaN() }
                )
            }
        }
    }

    data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            putOpt("before", before)
            putOpt("highlight", highlight)
            putOpt("after", after)
        }

        companion object {
            fun fromJSON(json: JSONObject?): Text = Text(
                before = json?.optString("before")?.takeIf { json.has("before") },
                highlight = json?.optString("highlight")?.takeIf { json.has("highlight") },
                after = json?.optString("after")?.takeIf { json.has("after") }
            )
        }
    }

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        putOpt("title", title)
        put("locations", locations.toJSON())
        put("text", text.toJSON())
    }

    companion object {
        /** Null when [json] lacks a valid href or type. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href")?.takeIf { it.isNotEmpty() }?.let { Url(it) } ?: return null
            val type = json.optString("type").let { MediaType(it) } ?: return null
            return Locator(
                href = href,
                mediaType = type,
                title = json.optString("title").takeIf { json.has("title") },
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text"))
            )
        }
    }
}
